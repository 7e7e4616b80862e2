/*
 * Boots one server for the whole class and drives agents, events, notifications, schedules, export
 * and import, streaming state and the agent WebSocket tunnel through its HTTP routes as the
 * signed-in admin. The helpers startAgent, publish, get and await wrap the server's ok call, so
 * each test reads as the sequence of calls a client makes. Every test shares the one server and
 * its data directory, which is why each test uses its own topic and agent names. Work that happens
 * after a call returns is checked by polling with await, or by blocking on a queue. This covers
 * event handling, escalation, schedule firing and webhook delivery.
 */
package com.cydato.pulse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Agents, events, schedules and streaming through the server as {@link PulseApplication#start()}
 * joins them: one boot, the calls the web UI and the CLI make.
 */
class AgentRuntimeRoutesTest {

    /**
     * Shared mapper that builds the event bodies in publish and parses raw import answers that do
     * not go through ok.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static BootedServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new BootedServer("pulse-agent-runtime");
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The null check keeps a failed boot from hiding the original error behind a
        // NullPointerException.
        if (server != null) server.shutdown();
        // The notification settings this test saved would change other test classes' answers.
        Files.deleteIfExists(Path.of("pulse-data/pulse-settings.yaml"));
    }

    /**
     * Creates the agent, then starts it. Both calls assert a 2xx answer, and the id comes from the
     * create answer.
     */
    private static String startAgent(String json) throws Exception {
        String id = server.ok("POST", "/api/pulse/agents", json).path("id").asText();
        server.ok("POST", "/api/pulse/agents/" + id + "/start", null);
        return id;
    }

    /**
     * The value is sent as a JSON string holding JSON text, not as a nested object. For example,
     * the body becomes {"topic":"careful-in","value":"{\"amount\":5}"}.
     */
    private static void publish(String topic, String value) throws Exception {
        server.ok("POST", "/api/pulse/events", JSON.writeValueAsString(java.util.Map.of("topic", topic, "value", value)));
    }

    /**
     * Checks the condition before each 200 ms sleep, so a condition that already holds returns at
     * once. After 15 s the test fails with "timed out: " plus the given description.
     */
    private static void await(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
            Thread.sleep(200);
        }
    }

    /**
     * Turns checked exceptions into IllegalStateException so the call can be used inside the
     * BooleanSupplier lambdas passed to await, which cannot throw checked exceptions.
     */
    private static JsonNode get(String path) {
        try {
            return server.ok("GET", path, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void mcpAgentCallsAPluginToolInstalledAtStartAndTopicsListIt() throws Exception {
        // An mcp-engine agent whose tool is the human-approval plugin's list_pending. The test run
        // passes only if the tool was found and the answer carries a positive confidence.
        String id = startAgent("{\"name\":\"inbox\",\"engine\":\"mcp\",\"inputTopic\":\"inbox-in\",\"outputTopic\":\"inbox-out\","
                + "\"config\":{\"mcpTool\":\"human-approval.list_pending\"}}");
        JsonNode run = server.ok("POST", "/api/pulse/agents/" + id + "/test", "{\"payload\":\"{}\"}");
        assertFalse(run.path("reasoning").asText().contains("not found"), run.toString());
        assertTrue(run.path("confidence").asDouble() > 0, run.toString());

        JsonNode topics = server.ok("GET", "/api/pulse/topics", null).path("topics");
        boolean listed = false;
        // Only the inbox-in entry decides the result, and it passes only if that entry's agents
        // list contains the new agent's id.
        for (JsonNode t : topics) {
            if ("inbox-in".equals(t.path("topic").asText())) listed = t.path("agents").toString().contains(id);
        }
        assertTrue(listed, topics.toString());
    }

    @Test
    void governanceEscalationViaHumanApprovalOpensAnApproval() throws Exception {
        // The rule emits when amount > 1. The minimum confidence of 1.5 is set so the resulting
        // decision counts as low confidence and goes to escalation through human-approval.
        startAgent("{\"name\":\"careful\",\"engine\":\"rule-based\",\"inputTopic\":\"careful-in\",\"outputTopic\":\"careful-out\","
                + "\"config\":{\"rules\":[{\"condition\":\"amount > 1\",\"actions\":[{\"type\":\"emit\"}]}],"
                + "\"conscienceMinConfidence\":1.5,\"conscienceOnLowConfidence\":\"escalate\","
                + "\"conscienceEscalateVia\":\"human-approval\"}}");
        publish("careful-in", "{\"amount\":5}");
        // Escalation happens after the event is handled, so the approvals list is polled until an
        // entry mentions "Governance escalation".
        await(() -> get("/api/pulse/approvals").toString().contains("Governance escalation"), "approval");
    }

    @Test
    void notificationsEnabledAfterBootReachTheWebhook() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the OS pick a free port. The handler runs on the hook server's own thread
        // and hands each request body to the queue.
        HttpServer hook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hook.createContext("/hook", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        hook.start();
        try {
            // Points notifications at the local hook, using the port it actually bound.
            server.ok("PUT", "/api/pulse/settings/notifications", "{\"enabled\":true,\"webhookUrl\":\"http://localhost:"
                    + hook.getAddress().getPort() + "/hook\"}");
            // Publishing on pulse.notifications is what triggers delivery. The webhook body is
            // expected to join title and message, as in "Disk: almost full".
            publish("pulse.notifications", "{\"title\":\"Disk\",\"message\":\"almost full\"}");
            // Waits up to 15 s for the first delivery. poll returns null on timeout, which the
            // next assertion reports.
            String body = received.poll(15, TimeUnit.SECONDS);
            assertNotNull(body, "webhook got nothing");
            assertTrue(body.contains("Disk: almost full"), body);
            assertTrue(server.ok("GET", "/api/pulse/stats", null).path("notificationsSent").asLong() >= 1);
        } finally {
            // Stopping in finally keeps the hook from holding its port if an assertion fails.
            hook.stop(0);
        }
    }

    @Test
    void firedScheduleIsStoredAndTimeOfDayIsReadInItsZone() throws Exception {
        // A ONCE schedule dated in the past is due immediately.
        String once = server.ok("POST", "/api/pulse/schedules", "{\"name\":\"once\",\"topic\":\"ticks\",\"kind\":\"ONCE\","
                + "\"expression\":\"2020-01-01T00:00\"}").path("id").asText();
        // lastRunAt stays null until a firing has been stored.
        await(() -> !get("/api/pulse/schedules/" + once).path("lastRunAt").isNull(), "fire stored");
        // A ONCE schedule that has fired is expected to be left paused.
        assertEquals("paused", get("/api/pulse/schedules/" + once).path("status").asText());

        JsonNode noon = server.ok("POST", "/api/pulse/schedules", "{\"name\":\"noon\",\"topic\":\"ticks\",\"kind\":\"DAILY\","
                + "\"expression\":\"12:00\",\"timezone\":\"Europe/Paris\"}");
        ZoneId paris = ZoneId.of("Europe/Paris");
        // The expected next run is today's noon in Paris, or tomorrow's if noon has passed. For
        // example, at 14:00 Paris time it is 12:00 Paris time the next day.
        ZonedDateTime next = ZonedDateTime.of(LocalDate.now(paris), LocalTime.NOON, paris);
        if (next.isBefore(ZonedDateTime.now(paris))) next = next.plusDays(1);
        long nextRun = noon.path("nextRunAt").asLong();
        // Up to 5 s of difference is allowed between the server's answer and the value computed
        // here.
        assertTrue(Math.abs(nextRun - next.toInstant().toEpochMilli()) < 5_000,
                Instant.ofEpochMilli(nextRun) + " vs " + next.toInstant());
        // the tenant's schedule is armed again after a restart
        server.restart();
        // After the restart the schedule is looked up through the MCP tool route, so its id must
        // appear in the scheduler's own listing.
        String armed = server.ok("POST", "/api/pulse/mcp/tools", "{\"tool\":\"scheduler.list\",\"params\":{}}").toString();
        assertTrue(armed.contains(noon.path("id").asText()), armed);
    }

    @Test
    void streamingAgentsExportAndImportBack() throws Exception {
        // Created but not started; only export and import are tested here.
        String id = server.ok("POST", "/api/pulse/agents", "{\"name\":\"counter\",\"engine\":\"stream\",\"inputTopic\":\"c-in\","
                + "\"outputTopic\":\"c-out\",\"config\":{\"operators\":[{\"type\":\"filter\",\"condition\":\"true\"}]}}")
                .path("id").asText();
        // send is used instead of ok because the export body is YAML, which ok would try to parse
        // as JSON.
        String agentYaml = server.send("GET", "/api/pulse/agents/" + id + "/export", null, server.token()).body();
        // Renamed so the imported agent does not share its name with counter, which still exists.
        HttpResponse<String> imported = server.send("POST", "/api/pulse/agents/import",
                agentYaml.replace("name: counter", "name: counter2"), server.token());
        // Integer division by 100 accepts any 2xx status.
        assertEquals(2, imported.statusCode() / 100, imported.body());

        // A one-node pipeline whose agent node uses the streaming engine with a single filter
        // operator and no edges.
        String pipelineId = server.ok("POST", "/api/pulse/pipelines", "{\"name\":\"flow\",\"nodes\":[{\"id\":\"n1\",\"type\":\"agent\","
                + "\"label\":\"flow-stream\",\"config\":{\"engine\":\"streaming\",\"operators\":[{\"type\":\"filter\","
                + "\"condition\":\"true\"}]}}],\"edges\":[]}").path("pipelineId").asText();
        String pipelineYaml = server.send("GET", "/api/pulse/pipelines/" + pipelineId + "/export", null, server.token()).body();
        // Both the pipeline name and the node label are renamed before the import.
        HttpResponse<String> again = server.send("POST", "/api/pulse/pipelines/import",
                pipelineYaml.replace("name: flow", "name: flow2").replace("label: flow-stream", "label: flow-stream2"), server.token());
        assertEquals(2, again.statusCode() / 100, again.body());
    }

    @Test
    void pipelineWithAWebhookSourceExportsAndImportsBackWithItsAgentPaired() throws Exception {
        // One webhook source node and one rule-based agent node.
        String pipelineId = server.ok("POST", "/api/pulse/pipelines", "{\"name\":\"hooked\",\"nodes\":[{\"id\":\"n1\","
                + "\"type\":\"source\",\"subType\":\"webhook\",\"label\":\"inbound\",\"config\":{}},{\"id\":\"n2\","
                + "\"type\":\"agent\",\"label\":\"classify\",\"config\":{\"engine\":\"rule-based\"}}],\"edges\":[]}")
                .path("pipelineId").asText();
        String yaml = server.send("GET", "/api/pulse/pipelines/" + pipelineId + "/export", null, server.token()).body();
        // The export must keep the source's subType.
        assertTrue(yaml.contains("subType: webhook"), yaml);
        HttpResponse<String> imported = server.send("POST", "/api/pulse/pipelines/import", yaml.replace("name: hooked",
                "name: hooked2").replace("inbound", "inbound2").replace("classify", "classify2"), server.token());
        assertEquals(201, imported.statusCode(), imported.body());
        // agentsByLabel maps node labels to agent ids. The agent node's label must lead to an
        // agent of that name, and the source node must have no entry.
        JsonNode byLabel = JSON.readTree(imported.body()).path("agentsByLabel");
        assertEquals("classify2", get("/api/pulse/agents/" + byLabel.path("classify2").asText()).path("name").asText(), byLabel.toString());
        assertFalse(byLabel.has("inbound2"), byLabel.toString());
    }

    @Test
    void statefulStreamingAgentRestartsSuperviseAndLeaveOnDelete() throws Exception {
        // A broadcastJoin keyed on id is stateful, so starting the agent creates a state file
        // named after the agent under the data directory.
        String id = startAgent("{\"name\":\"joiner\",\"engine\":\"stream\",\"inputTopic\":\"j-in\",\"outputTopic\":\"j-out\","
                + "\"config\":{\"operators\":[{\"type\":\"broadcastJoin\",\"name\":\"prices\",\"streamingTopic\":\"j-in\","
                + "\"joinKeyField\":\"id\"}]}}");
        assertTrue(Files.exists(server.dataDir().resolve("streaming-state/joiner.mv.db")), "state under the data dir");
        assertTrue(get("/api/pulse/streaming/metrics").path("agents").toString().contains(id));
        assertTrue(get("/api/pulse/streaming/metrics/" + id).path("running").asBoolean());
        // The restore request is only accepted, so the answer is 202 rather than 200.
        assertEquals(202, server.send("POST", "/api/pulse/streaming/" + id + "/restore", null, server.token()).statusCode());

        // Stopping and starting again checks that the agent comes back under supervision. Its test
        // run must then emit to j-out and not answer with an "Echo:" reasoning.
        server.ok("POST", "/api/pulse/agents/" + id + "/stop", null);
        server.ok("POST", "/api/pulse/agents/" + id + "/start", null);
        // The payload is escaped twice: a JSON string that itself holds the object {"id":"a"}.
        JsonNode run = server.ok("POST", "/api/pulse/agents/" + id + "/test", "{\"payload\":\"{\\\"id\\\":\\\"a\\\"}\"}");
        assertFalse(run.path("reasoning").asText().startsWith("Echo:"), run.toString());
        assertTrue(run.path("actions").toString().contains("j-out"), run.toString());

        // Deleting the agent must remove both its state diagnostics entry and its metrics entry.
        server.ok("DELETE", "/api/pulse/agents/" + id, null);
        assertFalse(get("/api/pulse/streaming/state/diagnostics").toString().contains("\"joiner\""));
        assertFalse(get("/api/pulse/streaming/metrics").toString().contains(id));
    }

    @Test
    void agentDuplexWebSocketTunnelsEventsThroughAnAgent() throws Exception {
        // A rule-based agent that emits to r-out when amount > 1; the duplex socket feeds it.
        String id = startAgent("{\"name\":\"relay\",\"engine\":\"rule-based\",\"inputTopic\":\"r-in\",\"outputTopic\":\"r-out\","
                + "\"config\":{\"rules\":[{\"condition\":\"amount > 1\",\"actions\":[{\"type\":\"emit\"}]}]}}");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // The duplex WebSocket is reached on the port after the HTTP port. The access token goes
        // in the query string.
        WebSocket ws = server.http().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + (server.port() + 1)
                + "/api/pulse/agents/" + id + "/duplex?token=" + server.token()), new WebSocket.Listener() {
                    // A text message can arrive in fragments. They are joined here and queued as
                    // one frame only when the last fragment arrives.
                    private final StringBuilder text = new StringBuilder();
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            frames.add(text.toString());
                            text.setLength(0);
                        }
                        // Asks the socket for the next message. Without this, no further onText
                        // call would be delivered.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            // The first frame is expected to be the "connected" greeting.
            assertTrue(frames.poll(10, TimeUnit.SECONDS).contains("\"connected\""));
            ws.sendText("{\"type\":\"send\",\"correlationId\":\"c1\",\"payload\":{\"amount\":5}}", true);
            String frame;
            // Skips any frames that are not output frames, allowing up to 15 s for each one.
            do {
                frame = frames.poll(15, TimeUnit.SECONDS);
                assertNotNull(frame, "no output frame");
            } while (!frame.contains("\"output\""));
            // The output frame must carry the send's correlation id c1 and the agent's output
            // topic.
            assertTrue(frame.contains("\"correlationId\":\"c1\"") && frame.contains("r-out"), frame);
        } finally {
            // abort closes the socket at once, with no closing handshake.
            ws.abort();
        }
    }
}
