package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Anthropic, OpenAI, Ideogram and Runway plug-ins, created by the factory and called through the MCP server. */
class AiPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @AfterEach void stop() {
        api.close();
        System.clearProperty(HttpSsrfGuard.ALLOW_PRIVATE_PROP);
    }

    @Test
    void anthropicChatSendsPromptAndReturnsTextWithUsage() throws Exception {
        api.json("POST", "/v1/messages", "{\"model\":\"claude-x\",\"stop_reason\":\"end_turn\","
                + "\"content\":[{\"type\":\"text\",\"text\":\"Bonjour\"}],"
                + "\"usage\":{\"input_tokens\":12,\"output_tokens\":3}}");
        server.installPlugin(factory.create("anthropic"), Map.of("apiKey", "sk-ant-1", "baseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("anthropic.chat", Map.of("prompt", "Say hello in French", "system", "Be brief"));
        assertTrue(r.success(), r.error());
        JsonNode out = MAPPER.readTree(r.output());
        assertEquals("Bonjour", out.path("text").asText());
        assertEquals(12, out.path("usage").path("input_tokens").asInt());
        assertNotNull(EmbeddedMcpServer.tryExtractLlmUsage(r.output()), "cost meter can read the usage");

        StandInHttpServer.Request req = api.last("/v1/messages");
        assertEquals("sk-ant-1", req.header("x-api-key"));
        JsonNode body = MAPPER.readTree(req.body());
        assertEquals("Be brief", body.path("system").asText());
        assertEquals("Say hello in French", body.path("messages").path(0).path("content").asText());
        assertFalse(server.executeTool("anthropic.chat", Map.of()).success());
    }

    @Test
    void openaiTranscribeReturnsTheDecodedTranscript() throws Exception {
        System.setProperty(HttpSsrfGuard.ALLOW_PRIVATE_PROP, "true");
        api.on("GET", "/clip.mp3", r -> new StandInHttpServer.Response(200, "audio/mpeg", "ID3 audio"))
           .json("POST", "/audio/transcriptions", "{\"text\":\"She said \\\"hi\\\".\\nThen she left.\"}");
        server.installPlugin(factory.create("openai"), Map.of("apiKey", "sk-1", "baseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("openai.transcribe", Map.of("audio_url", api.url() + "/clip.mp3"));
        assertTrue(r.success(), r.error());
        assertEquals("**Transcription**:\n\nShe said \"hi\".\nThen she left.", r.output());
    }

    @Test
    void openaiTextToSpeechReturnsTheAudioAsBase64() throws Exception {
        api.on("POST", "/audio/speech", r -> new StandInHttpServer.Response(200, "audio/mpeg", "ID3 audio"));
        server.installPlugin(factory.create("openai"), Map.of("apiKey", "sk-1", "baseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("openai.text_to_speech", Map.of("input", "Hello"));
        assertTrue(r.success(), r.error());
        assertTrue(r.output().contains("**Base64**: SUQzIGF1ZGlv"), r.output());
    }

    @Test
    void ideogramSafetyFlagsLineUpWithTheReturnedUrls() throws Exception {
        api.json("POST", "/generate", "{\"data\":[{\"url\":null,\"is_image_safe\":false},"
                + "{\"url\":\"https://cdn.example/b.png\",\"is_image_safe\":true}]}");
        server.installPlugin(factory.create("ideogram"), Map.of("apiKey", "ig", "baseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("ideogram.generate_image", Map.of("prompt", "a red fox", "variantCount", 2));
        assertTrue(r.success(), r.error());
        JsonNode out = MAPPER.readTree(r.output());
        assertEquals("[\"https://cdn.example/b.png\"]", out.path("urls").toString());
        assertEquals("[true]", out.path("isImageSafe").toString());
    }

    @Test
    void runwayGenerateVideoPollsTheTaskUntilItSucceeds() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        api.json("POST", "/text_to_video", "{\"id\":\"task-1\"}")
           .on("GET", "/tasks/task-1", r -> StandInHttpServer.Response.json(polls.incrementAndGet() < 3
                   ? "{\"status\":\"RUNNING\"}"
                   : "{\"status\":\"SUCCEEDED\",\"output\":[\"https://cdn.example/v.mp4\"]}"));
        server.installPlugin(factory.create("runway"), Map.of("apiKey", "rw", "apiBaseUrl", api.url(), "pollIntervalMs", "10"));

        McpTool.ToolResult r = server.executeTool("runway.generate_video",
                Map.of("prompt", "a fox in snow", "durationSeconds", 10, "aspectRatio", "9:16"));
        assertTrue(r.success(), r.error());
        assertEquals("https://cdn.example/v.mp4", MAPPER.readTree(r.output()).path("output").path(0).asText());
        assertEquals(3, polls.get());
        JsonNode submitted = MAPPER.readTree(api.last("/text_to_video").body());
        assertEquals("720:1280", submitted.path("ratio").asText());
        assertEquals(10, submitted.path("duration").asInt());
    }
}
