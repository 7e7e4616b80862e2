/*
 * Covers the chat layer over in-memory H2 databases: the conversation engine's sessions and
 * history per owner, and the chat tool executor creating, stopping and listing agents and listing
 * only the caller's org's pipelines. With a default config the engine replies with the message
 * prefixed by "Echo: ", and the first test relies on that reply.
 */
package com.cydato.pulse.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.pvcs.DomainRegistry;
import com.cydato.pulse.pvcs.PvscConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConversationEngineTest {

    private static Connection h2(String name) throws Exception {
        // A random suffix gives each call its own database, and DB_CLOSE_DELAY=-1 keeps it alive
        // after its connection closes.
        return DriverManager.getConnection("jdbc:h2:mem:" + name + "-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    }

    @Test
    void sessionsKeepHistoryPerOwner() throws Exception {
        PulseConversationEngine engine = new PulseConversationEngine(h2("chat"), h2("agents"), new PulseConfig());

        // A null session id starts a new session, and the reply carries that session's id.
        Map<String, Object> first = engine.chat("alice", null, "hello there", null);
        String sessionId = (String) first.get("sessionId");
        assertEquals("Echo: hello there", first.get("content"));
        engine.chat("alice", sessionId, "second", null);

        List<Map<String, Object>> history = engine.getHistory("alice", sessionId);
        // Each chat stores the user message and the reply, so two chats give four entries in that
        // order.
        assertEquals(List.of("USER", "ASSISTANT", "USER", "ASSISTANT"),
                history.stream().map(m -> m.get("role")).toList());
        assertEquals("second", history.get(2).get("content"));
        assertEquals(1, engine.getSessions("alice").size());

        // A different owner using the same session id is refused both for chatting and for reading
        // history.
        assertThrows(IllegalArgumentException.class, () -> engine.chat("bob", sessionId, "let me in", null));
        assertThrows(IllegalArgumentException.class, () -> engine.getHistory("bob", sessionId));
        engine.deleteSession("alice", sessionId);
        assertTrue(engine.getSessions("alice").isEmpty());
        engine.close();
    }

    @Test
    void chatToolsCreateStopAndListAgents() throws Exception {
        PulseEventBus bus = new PulseEventBus(h2("bus"));
        PulseAgentManager agents = new PulseAgentManager(bus, h2("agents"), new PulseConfig());
        // Only the agent manager and event bus are supplied; the other collaborators are null.
        ChatToolExecutor tools = new ChatToolExecutor(new PvscConfig(), new DomainRegistry(), null, null,
                agents, bus, null);
        assertTrue(tools.getToolNames().contains("create_agent"));

        String created = tools.execute("create_agent", Map.of("name", "watcher", "inputTopic", "in", "outputTopic", "out"));
        assertTrue(created.contains("running"), created);
        assertTrue(agents.isLiveInMemory((String) agents.getAgentByName("watcher").get("id")));

        // stop_agent accepts the agent's name in its agentId argument.
        tools.execute("stop_agent", Map.of("agentId", "watcher"));
        assertEquals("stopped", agents.list().get(0).get("status"));
        assertTrue(tools.execute("list_agents", Map.of()).contains("**watcher** — stopped"));
        // Missing required arguments produce an error string rather than an exception.
        assertTrue(tools.execute("create_agent", Map.of()).startsWith("Error"));
        agents.close();
        bus.close();
    }

    @Test
    void listPipelinesShowsOnlyTheCallersOrg() throws Exception {
        Connection db = h2("pipelines");
        try (var st = db.createStatement()) {
            // The pipelines table is created by hand with an org_id column: one row belongs to the
            // default org and one to another org.
            st.execute("CREATE TABLE pulse_pipelines (id VARCHAR(64), name VARCHAR(255), description VARCHAR(255), "
                    + "agent_ids VARCHAR(255), created_at VARCHAR(64), org_id VARCHAR(64))");
            st.execute("INSERT INTO pulse_pipelines VALUES ('p1', 'mine', '', '[]', '1', '"
                    + com.cydato.pulse.security.OrgContext.DEFAULT_ORG_ID + "'), ('p2', 'theirs', '', '[]', '2', 'other-org')");
        }
        // The connection is the eighth argument here, so this uses a different constructor from
        // the seven-argument one above.
        ChatToolExecutor tools = new ChatToolExecutor(new PvscConfig(), new DomainRegistry(), null, null,
                null, null, null, db);
        // No org is set in this test; the default-org row is listed and the other org's row is
        // not.
        String listed = tools.execute("list_pipelines", Map.of());
        assertTrue(listed.contains("**mine**"), listed);
        assertFalse(listed.contains("theirs"), listed);
        db.close();
    }
}
