/*
 * Runs the IMAP poller against a local fake server over TLS and checks which messages reach the
 * default email topic. The fake server's client SSL context is installed as the JVM default and
 * restored in finally, so later tests keep the context they had. Both unseen messages must be
 * published as JSON with sender, subject and body, and published mail must then be marked seen.
 * The already seen message is never published. A poller with the wrong password must publish
 * nothing and leave new mail unseen.
 */
package com.cydato.pulse.agent.builtin;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImapPollerTest {

    @Test
    void unseenMailIsPublishedOnceAndMarkedSeen(@TempDir Path dir) throws Exception {
        // Saved so the finally block can put it back even if an assertion fails.
        SSLContext previous = SSLContext.getDefault();
        // The password contains a double quote, which the login has to carry to the server intact
        // for authentication to succeed.
        try (FakeImapServer server = new FakeImapServer("ada", "s3\"cret", dir)) {
            SSLContext.setDefault(server.clientContext());
            FakeImapServer.Message invoice = server.deliver("bob@example.org", "ada@example.org",
                    "Invoice overdue", "Tue, 15 Dec 2026 09:00:00 +0000", "Please pay\n  by Friday");
            // Lines ending in OK look like the server's tagged completion reply, yet the body must
            // still come through whole.
            server.deliver("bob@example.org", "ada@example.org", "Plan", "", "Fine, all OK by me\nSee you, OK then\nBob");
            FakeImapServer.Message old = server.deliver("eve@example.org", "ada@example.org", "Old", "", "read already");
            // Marked seen before polling starts, so it stands for mail that was read earlier.
            old.seen = true;

            PulseEventBus bus = new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:imap-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"));
            LinkedBlockingQueue<StreamEvent> mail = new LinkedBlockingQueue<>();
            bus.subscribe(ImapPoller.DEFAULT_EMAIL_TOPIC, mail::add);
            try (ImapPoller poller = new ImapPoller("localhost", server.port(), "ada", "s3\"cret", 1, bus)) {
                poller.start();
                StreamEvent event = mail.poll(15, TimeUnit.SECONDS);
                assertNotNull(event, "the unseen message is published");
                JsonNode json = new ObjectMapper().readTree(event.getPayload());
                assertEquals("bob@example.org", json.get("from").asText());
                assertEquals("Invoice overdue", json.get("subject").asText());
                assertEquals("Please pay\n  by Friday", json.get("body").asText());
                // The event key is the sender's address prefixed with "email:".
                assertEquals("email:bob@example.org", event.getKey());
                StreamEvent plan = mail.poll(15, TimeUnit.SECONDS);
                assertNotNull(plan);
                assertEquals("Fine, all OK by me\nSee you, OK then\nBob", new ObjectMapper().readTree(plan.getPayload()).get("body").asText(),
                        "body lines that end in OK are not taken for the server's tagged reply");
                // A 2.5-second wait with no third event shows that neither the old message nor the
                // two already published ones are sent again.
                assertNull(mail.poll(2500, TimeUnit.MILLISECONDS), "seen mail is not published again");
                assertTrue(invoice.seen());
            }

            // Delivered after the first poller is closed, so only the second poller could pick it
            // up.
            FakeImapServer.Message late = server.deliver("carl@example.org", "ada@example.org", "Hi", "", "hello");
            try (ImapPoller wrongPassword = new ImapPoller("localhost", server.port(), "ada", "nope", 1, bus)) {
                wrongPassword.start();
                // Login fails, so nothing arrives within two seconds and the message stays unseen.
                assertNull(mail.poll(2, TimeUnit.SECONDS));
                assertFalse(late.seen());
            }
        } finally {
            SSLContext.setDefault(previous);
        }
    }
}
