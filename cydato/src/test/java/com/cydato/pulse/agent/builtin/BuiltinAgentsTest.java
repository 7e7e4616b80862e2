/*
 * Exercises the two built-in agents end to end against in-memory H2 databases. A system chat agent
 * deployed through the agent manager must answer a conversation. An email triage agent must
 * consume a message published on the default email topic and answer on pulse.email.actions. The
 * bus, the agent manager and the conversation engine each get their own database, all named with
 * one random UUID.
 */
package com.cydato.pulse.agent.builtin;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BuiltinAgentsTest {

    @Test
    void systemChatAgentAnswersChatsAndEmailTriageRoutesIncomingMail() throws Exception {
        // One random suffix shared by every database name keeps this test's H2 stores apart from
        // other tests in the same JVM. DB_CLOSE_DELAY=-1 keeps each in-memory database alive until
        // the JVM exits.
        String db = UUID.randomUUID().toString();
        Connection agentDb = DriverManager.getConnection("jdbc:h2:mem:builtin-agents-" + db + ";DB_CLOSE_DELAY=-1");
        PulseConfig config = new PulseConfig();
        PulseEventBus bus = new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:builtin-bus-" + db + ";DB_CLOSE_DELAY=-1"));
        PulseAgentManager manager = new PulseAgentManager(bus, agentDb, config);

        // deploySystem deploys the agent as a system agent, and the assertion below reads that
        // back as the "system" flag.
        String chatId = manager.deploySystem(ChatAgent.create(config));
        manager.start(chatId);
        assertEquals(Boolean.TRUE, manager.getAgent(chatId).get("system"));
        PulseConversationEngine conversations = new PulseConversationEngine(
                DriverManager.getConnection("jdbc:h2:mem:builtin-chat-" + db + ";DB_CLOSE_DELAY=-1"), agentDb, config);
        // The expected reply is the question echoed back with an "Echo: " prefix.
        Map<String, Object> reply = conversations.chat("alice", null, "what is PVSC?", chatId);
        assertEquals("Echo: what is PVSC?", reply.get("content"));

        String emailId = manager.deploy(EmailTriageAgent.create(config));
        // Subscribing before the agent starts means its action cannot be published before the
        // queue is listening. The queue lets the test thread block for the event with a timeout.
        LinkedBlockingQueue<StreamEvent> actions = new LinkedBlockingQueue<>();
        bus.subscribe("pulse.email.actions", actions::add);
        manager.start(emailId);
        bus.publish(ImapPoller.DEFAULT_EMAIL_TOPIC, "m1",
                "{\"from\":\"ada@example.org\",\"subject\":\"Invoice overdue\",\"body\":\"Please pay\"}");
        // poll returns null if nothing arrives within ten seconds, which the next assertion turns
        // into a failure message rather than a hang.
        StreamEvent action = actions.poll(10, TimeUnit.SECONDS);
        assertNotNull(action, "the triage agent answers on pulse.email.actions");
        assertTrue(new String(action.getPayload(), StandardCharsets.UTF_8).contains("Invoice overdue"));
        // The manager is closed before the bus it was built on.
        manager.close();
        bus.close();
    }
}
