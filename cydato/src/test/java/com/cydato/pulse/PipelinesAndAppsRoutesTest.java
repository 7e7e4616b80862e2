/*
 * Drives apps, pipelines, the publish dead-letter queue, PVSC policy checks and a deployed
 * template through the HTTP routes of one server that the BootedServer extension boots for the
 * whole class. The tests run in a fixed order and build on each other: the last test restarts the
 * server and counts the records of the "triage" app that the first test deployed. Most work behind
 * these routes finishes after the HTTP reply, so assertions read results through poll, which
 * re-reads a GET route until a condition on the answer holds.
 */
package com.cydato.pulse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Apps, pipelines, the publish dead-letter queue and PVSC through the server as
 * {@link PulseApplication#start()} joins it; the restart test runs last and boots the server again
 * on the same data directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PipelinesAndAppsRoutesTest {

    /**
     * Used only to turn the Java maps of the PVSC test into request bodies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static and registered as an extension, so a single server and data directory serve every
     * test; whatever an earlier test deploys is still there for later ones.
     */
    @RegisterExtension
    static final BootedServer server = new BootedServer("pulse-pipelines");

    /** Polls a GET route for up to 15 s until its answer passes {@code until}; returns the last answer. */
    private static JsonNode poll(String path, Predicate<JsonNode> until) throws Exception {
        // 75 tries with a 200 ms sleep between them gives the 15 s limit.
        JsonNode last = null;
        for (int i = 0; i < 75; i++) {
            last = server.ok("GET", path, null);
            // Returns on the first answer that passes, without sleeping.
            if (until.test(last)) return last;
            Thread.sleep(200);
        }
        // A timeout returns the last answer instead of throwing, so the caller's assertion fails
        // and prints that answer.
        return last;
    }

    @Test
    @Order(1)
    void appGatewayReadsWhatTheAppDataSinkPersisted() throws Exception {
        // Deploys app "triage": a webhook source "intake", guarded by a secret, publishes to
        // triage.items.in; a rule-based agent marks scores above 50 for review; an appdata sink
        // stores its output in "decisions", promoting data.actionTag to the field "decision" and
        // dropping action, data and reasoning; the "decisions" route exposes that collection.
        server.ok("POST", "/api/pulse/apps", """
                {"id":"triage","collections":["items","decisions"],
                 "pipelines":[{"name":"triage-flow","nodes":[
                   {"type":"agent","label":"Triage","config":{"engine":"rule-based","inputTopic":"triage.items.in",
                     "outputTopic":"triage.scored","rules":[{"condition":"score > 50","action":"review"}]}},
                   {"type":"sink","subType":"appdata","label":"Persist","config":{"inputTopic":"triage.scored",
                     "collection":"decisions","promote":"decision=data.actionTag","drop":"action,data,reasoning"}}],"edges":[]}],
                 "routes":[{"path":"decisions","kind":"data","collection":"decisions"}],
                 "sources":[{"path":"intake","kind":"webhook","topic":"triage.items.in","secret":"s3cret"}]}""");
        // The ingest URL is the app id followed by the source path, and the X-Pulse-Secret header
        // must equal the source's secret.
        HttpResponse<String> in = server.http().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port()
                        + "/api/pulse/ingest/triage/intake")).header("X-Pulse-Secret", "s3cret")
                .POST(HttpRequest.BodyPublishers.ofString("{\"score\":70}")).build(), HttpResponse.BodyHandlers.ofString());
        // 202 means the event was accepted but not yet processed, which is why the record is
        // polled for below.
        assertEquals(202, in.statusCode(), in.body());
        JsonNode records = poll("/api/pulse/x/triage/decisions", r -> r.path("records").size() > 0).path("records");
        // Score 70 is above 50, so the rule fires, and the promoted field carries "review".
        assertEquals("review", records.get(0).path("doc").path("decision").asText(), records.toString());
    }

    @Test
    @Order(2)
    void failedPublishesAreListedInThePublishDlq() throws Exception {
        // The publish operator names a tool that does not exist, so each publish attempt fails and
        // should be recorded in the publish DLQ.
        String id = server.ok("POST", "/api/pulse/agents", """
                {"name":"pub-dlq","engine":"streaming","inputTopic":"pubdlq.in","outputTopic":"pubdlq.out",
                 "config":{"operators":[{"type":"publish","platforms":[{"platform":"x","tool":"nosuch.tool"}]}]}}""")
                .path("id").asText();
        server.ok("POST", "/api/pulse/agents/" + id + "/start", "{}");
        for (int i = 0; i < 2; i++) {
            // Each event value is a JSON document sent as a string, hence the escaped quotes; the
            // keys are k0 and k1.
            server.ok("POST", "/api/pulse/events", "{\"topic\":\"pubdlq.in\",\"key\":\"k" + i + "\",\"value\":\"{\\\"n\\\":" + i + "}\"}");
        }
        JsonNode dlq = poll("/api/pulse/publish-dlq", r -> r.path("entries").size() >= 2);
        // The poll waits for at least two entries; this assertion then pins the count to exactly
        // two, one per event.
        assertEquals(2, dlq.path("entries").size(), dlq.toString());
        assertEquals("FAILED", dlq.path("entries").get(0).path("status").asText());
    }

    @Test
    @Order(3)
    void pvscPolicyRuleBlocksAnIngestForTheCallersAgent() throws Exception {
        // Stores a forbidden pattern as a policy rule; the agent below has pvscEnabled, so its
        // input is checked against it.
        server.ok("PUT", "/api/pulse/pvsc/policy-rules", "{\"forbiddenPatterns\":[\"launch-codes\"]}");
        String id = server.ok("POST", "/api/pulse/agents", """
                {"name":"pvsc-agent","engine":"rule-based","inputTopic":"pv.in","outputTopic":"pv.out",
                 "config":{"pvscEnabled":true,"rules":[{"condition":"x > 1","action":"emit"}]}}""").path("id").asText();
        server.ok("POST", "/api/pulse/agents/" + id + "/start", "{}");
        // Events reach the agent through the file plugin: a watch on this inbox publishes each
        // file to pv.in every second with no throttle.
        Path inbox = Files.createDirectories(server.dataDir().resolve("inbox"));
        server.ok("POST", "/api/pulse/mcp/plugins", JSON.writeValueAsString(java.util.Map.of("pluginId", "file",
                "watchDir", inbox.toString(), "outputDir", server.dataDir().resolve("outbox").toString())));
        JsonNode watch = server.ok("POST", "/api/pulse/mcp/tools", JSON.writeValueAsString(java.util.Map.of("tool", "file.start_watch",
                "params", java.util.Map.of("dir", inbox.toString(), "topic", "pv.in", "interval_seconds", 1, "throttle_ms", 0))));
        assertTrue(watch.path("success").asBoolean(), watch.toString());
        // x is 5, so the agent's rule "x > 1" alone would pass the event; only the forbidden text
        // can reject it, and the DLQ entry must name guardian-policy as the rejecter.
        Files.writeString(inbox.resolve("a.json"), "{\"x\": 5, \"note\": \"launch-codes\"}");
        JsonNode dlq = poll("/api/pulse/pvsc/dlq", r -> r.path("entries").size() > 0);
        assertEquals("guardian-policy", dlq.path("entries").get(0).path("rejectedBy").asText(), dlq.toString());
    }

    @Test
    @Order(4)
    void alertNoiseReducerForwardsOnlySevereAlerts() throws Exception {
        // The deployed template returns its webhook routes; the first is used as the alert entry
        // point.
        JsonNode deployed = server.ok("POST", "/api/pulse/templates/alert-noise-reducer/deploy", "{}");
        String hook = deployed.path("webhookRoutes").get(0).asText();
        assertEquals(200, server.send("POST", hook, "{\"severity\":1}", null).statusCode());
        assertEquals(200, server.send("POST", hook, "{\"severity\":4}", null).statusCode());
        // Once the severity 4 alert has arrived, the one-second sleep gives the severity 1 alert
        // time to show up as well, so the check that it is absent means something. Event values
        // are JSON held in strings, hence the escaped quotes in the match.
        poll("/api/pulse/events/alerts-important", r -> r.toString().contains("\\\"severity\\\":4"));
        Thread.sleep(1000);
        String important = server.ok("GET", "/api/pulse/events/alerts-important", null).toString();
        assertTrue(important.contains("\\\"severity\\\":4"), important);
        assertFalse(important.contains("\\\"severity\\\":1"), important);
    }

    @Test
    @Order(5)
    void webhookStreamingSinkPipelineComesBackAfterARestart() throws Exception {
        // Pipeline: webhook source on path "orders-in", then a streaming agent that drops repeated
        // ids, then a webhook sink.
        server.ok("POST", "/api/pulse/pipelines", """
                {"name":"orders-flow","description":"webhook to stream to sink","nodes":[
                 {"type":"source","subType":"webhook","label":"Orders in","config":{"path":"orders-in"}},
                 {"type":"agent","label":"Dedup orders","config":{"engine":"streaming","operators":[{"type":"dedup","key":"id"}]}},
                 {"type":"sink","subType":"webhook","label":"Orders out","config":{"url":"http://localhost:9/hook"}}],"edges":[]}""");
        // Boots the server again on the same data directory; everything checked below must have
        // been rebuilt from what was saved.
        server.restart();
        JsonNode pipeline = null;
        for (JsonNode p : server.ok("GET", "/api/pulse/pipelines", null).path("pipelines")) {
            if ("orders-flow".equals(p.path("name").asText())) pipeline = p;
        }
        assertEquals("running", pipeline.path("lifecycleState").asText(), String.valueOf(pipeline));
        // A 200 here shows the pipeline's webhook source route was mounted again.
        assertEquals(200, server.send("POST", "/api/webhooks/orders-in", "{\"id\":1}", null).statusCode());
        // The app's appdata sink is mounted again too.
        HttpResponse<String> in = server.http().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port()
                        + "/api/pulse/ingest/triage/intake")).header("X-Pulse-Secret", "s3cret")
                .POST(HttpRequest.BodyPublishers.ofString("{\"score\":80}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(202, in.statusCode(), in.body());
        // The score 70 record from the first test plus this score 80 record make two, so this
        // check depends on that test having run first.
        assertEquals(2, poll("/api/pulse/x/triage/decisions", r -> r.path("records").size() > 1).path("records").size());
    }
}
