/*
 * Boots one server with its Ollama base URL set to a FakeOllamaServer, then saves ollama as the
 * LLM provider so every LLM-backed route reaches the fake. This covers chat, studio, workspace
 * chat, gen-ui, llm agents and search embedding. The fake picks its canned answer by looking for a
 * keyword in the request text. Each test's prompt carries one such keyword to get a graph,
 * generated code or a specific tool call, while any other prompt gets a plain fake-reply. All
 * tests share the one server, and the settings file it writes is removed after the class.
 */
package com.cydato.pulse;

import com.cydato.agent.reasoning.llm.provider.FakeOllamaServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Chat, studio and LLM settings through the server as {@link PulseApplication#start()} joins it. The
 * LLM provider is a {@link FakeOllamaServer} set as the Ollama base URL; the admin switches the
 * provider to it through the settings, as the web UI and {@code pulse llm set} do.
 */
class ChatStudioSettingsRoutesTest {

    /**
     * Settings saved through the routes land here in the working directory, shared with other test
     * classes.
     */
    private static final Path SETTINGS = Path.of("pulse-data/pulse-settings.yaml");
    private static FakeOllamaServer ollama;
    private static BootedServer server;

    @BeforeAll
    static void startServer() throws Exception {
        ollama = new FakeOllamaServer();
        // The checks run in order and the first match wins. For example, "studio-graph please"
        // gets the graph JSON, and "say hello" falls through to fake-reply.
        ollama.respondWith(req -> {
            String text = req.toString();
            if (text.contains("gen-ui-screen")) {
                return "import { ShopClient } from './api/client';\nexport default function App() { return null; }";
            }
            if (text.contains("studio-graph")) {
                return "{\"nodes\":[{\"id\":\"s\",\"type\":\"source\",\"config\":{\"outputTopic\":\"t1\"}}],\"edges\":[],\"summary\":\"fake graph\"}";
            }
            if (text.contains("make-an-agent")) {
                return "{\"reasoning\":\"ok\",\"tool_calls\":[{\"tool\":\"create_agent\",\"input\":{\"name\":\"chat-made\"}}]}";
            }
            // The trajectory tool call is returned only while the request lacks the tool's "No
            // trajectory found" result. Once that result is sent back, the next round gets
            // fake-reply and the tool loop ends.
            if (text.contains("inspect-trajectory") && !text.contains("No trajectory found")) {
                return "{\"reasoning\":\"ok\",\"tool_calls\":[{\"tool\":\"inspect_event_trajectory\",\"input\":{\"trajectoryId\":\"t-none\"}}]}";
            }
            if (text.contains("deploy-two")) {
                return "{\"reasoning\":\"ok\",\"tool_calls\":[{\"tool\":\"deploy_pipeline\",\"input\":"
                        + "{\"template_ids\":[\"alert-noise-reducer\",\"brand-monitoring\"],\"pipeline_name\":\"from-chat\"}}]}";
            }
            return "{\"reasoning\":\"fake-reply\"}";
        });
        // The extra config YAML sets the Ollama base URL before boot. start then registers the
        // admin and signs in.
        server = new BootedServer("pulse-chat-studio", "ollama:\n  baseUrl: " + ollama.baseUrl() + "\n");
        server.start();
        // The provider switch happens after boot, through the same settings route the web UI uses.
        server.ok("PUT", "/api/pulse/settings/llm", "{\"provider\":\"ollama\",\"model\":\"fake-model\"}");
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (server != null) server.shutdown();
        if (ollama != null) ollama.close();
        Files.deleteIfExists(SETTINGS);
    }

    @Test
    void savedProviderAnswersTheAssistantAndTheStudio() throws Exception {
        // A prompt with no keyword gets the fallback reply, whose reasoning text becomes the chat
        // content.
        assertEquals("fake-reply", server.ok("POST", "/api/pulse/chat", "{\"message\":\"say hello\"}").path("content").asText());
        assertEquals("fake graph", server.ok("POST", "/api/pulse/studio/intent", "{\"intent\":\"studio-graph please\"}")
                .path("summary").asText());
    }

    @Test
    void chatToolCallIsConfirmedAndRuns() throws Exception {
        // A tool call from the LLM comes back as a pending action with an actionId. It runs only
        // after the confirm call with confirmed true.
        JsonNode chat = server.ok("POST", "/api/pulse/chat", "{\"message\":\"make-an-agent\"}");
        JsonNode done = server.ok("POST", "/api/pulse/chat/confirm",
                "{\"actionId\":\"" + chat.path("actionId").asText() + "\",\"confirmed\":true}");
        assertEquals("executed", done.path("status").asText(), done.toString());
    }

    @Test
    void chatTimeTravelToolReadsTheTrajectoryStore() throws Exception {
        server.ok("POST", "/api/pulse/chat", "{\"message\":\"inspect-trajectory\"}");
        // The fake records every request, so finding the tool's result text in a later LLM request
        // shows that the tool queried the trajectory store for t-none.
        assertTrue(ollama.requests().stream().anyMatch(r -> r.toString().contains("No trajectory found for id t-none")));
    }

    @Test
    void workspaceChatDeployCarriesTheCaller() throws Exception {
        // A workspace session bound to the ollama provider. The deploy-two message yields a
        // pendingAction for deploy_pipeline with two template ids.
        String session = server.ok("POST", "/api/pulse/workspace/chat/sessions", "{\"provider\":\"ollama\"}").path("id").asText();
        JsonNode msg = server.ok("POST", "/api/pulse/workspace/chat/sessions/" + session + "/messages", "{\"content\":\"deploy-two\"}");
        JsonNode done = server.ok("POST", "/api/pulse/workspace/chat/sessions/" + session + "/confirm",
                "{\"actionId\":\"" + msg.path("pendingAction").path("actionId").asText() + "\",\"confirmed\":true}");
        assertEquals("executed", done.path("status").asText(), done.toString());
    }

    @Test
    void genUiUsesTheSavedProvider() throws Exception {
        // An app with one collection must exist before gen-ui can run for it. An llm of true in
        // the answer shows the saved provider produced the code.
        server.ok("POST", "/api/pulse/apps", "{\"id\":\"shop\",\"collections\":[\"orders\"]}");
        assertTrue(server.ok("POST", "/api/pulse/apps/shop/gen-ui", "{\"prompt\":\"gen-ui-screen\"}").path("llm").asBoolean());
    }

    @Test
    void previewRunStreamsTheSample() throws Exception {
        // Built by hand rather than through ok because the answer is a server-sent event stream,
        // not a single JSON body.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port() + "/api/pulse/studio/preview-run"))
                .header("Authorization", "Bearer " + server.token())
                .POST(HttpRequest.BodyPublishers.ofString("{\"proposedGraph\":{\"nodes\":[{\"id\":\"s\",\"type\":\"source\","
                        + "\"config\":{\"outputTopic\":\"preview-t\"}}],\"edges\":[]}}")).build();
        try (Stream<String> lines = server.http().send(req, HttpResponse.BodyHandlers.ofLines()).body()) {
            // anyMatch stops reading at the first matching line, and the try block closes the
            // stream.
            assertTrue(lines.anyMatch("event: sample-published"::equals));
        }
    }

    @Test
    void mcpToolCallIsMetered() throws Exception {
        // A JSON-RPC tools/call on the /mcp endpoint. A call made outside any pipeline is metered
        // under the "(none)" pipeline with the vendor scheduler.
        server.ok("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"scheduler.list\",\"arguments\":{}}}");
        assertTrue(server.ok("GET", "/api/pulse/cost/pipelines/(none)", null).path("byVendor").has("scheduler"));
    }

    @Test
    void llmCallEventsNameTheProvider() throws Exception {
        String id = server.ok("POST", "/api/pulse/agents", "{\"name\":\"llm-tagged\",\"engine\":\"llm\",\"inputTopic\":\"llm-in\","
                + "\"outputTopic\":\"llm-out\",\"config\":{\"provider\":\"ollama\",\"model\":\"fake-model\"}}").path("id").asText();
        // Starts the agent with an empty body.
        server.ok("POST", "/api/pulse/agents/" + id + "/start", "");
        server.ok("POST", "/api/pulse/events", "{\"topic\":\"llm-in\",\"value\":{\"x\":1}}");
        JsonNode events = null;
        // Polls every 200 ms for up to 50 tries, about 10 s, until at least one LLM_CALL event
        // from the last hour appears.
        for (int i = 0; i < 50 && (events == null || events.isEmpty()); i++) {
            Thread.sleep(200);
            events = server.ok("GET", "/api/pulse/observability/events/LLM_CALL?range=1h", null).path("events");
        }
        assertEquals("ollama", events.get(0).path("data").path("provider").asText(), events.toString());
    }

    @Test
    void searchSettingsReloadTheEmbedder() throws Exception {
        // Before any change, the search backend is hash-bow.
        assertEquals("hash-bow", server.ok("GET", "/api/pulse/settings/search", null).path("activeBackend").asText());
        // A local embedder: /api/tags answers an empty model list, and every other path answers a
        // 256-value embedding made of 255 "0.5," entries plus a final 0.5.
        HttpServer embed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        embed.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().equals("/api/tags") ? "{\"models\":[]}"
                    : "{\"embedding\":[" + "0.5,".repeat(255) + "0.5]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        embed.start();
        String base = "http://localhost:" + embed.getAddress().getPort();
        try {
            // Pointing search at the embedder is expected to reload it and switch the active
            // backend to ollama:gemma4.
            assertEquals("ollama:gemma4", server.ok("PUT", "/api/pulse/settings/search", "{\"ollamaBaseUrl\":\"" + base + "\"}")
                    .path("search").path("activeBackend").asText());
        } finally {
            // Restores the base URL to the fake Ollama even on failure, so later tests see the
            // search settings they started with.
            server.ok("PUT", "/api/pulse/settings/search", "{\"ollamaBaseUrl\":\"" + ollama.baseUrl() + "\"}");
            embed.stop(0);
        }
    }
}
