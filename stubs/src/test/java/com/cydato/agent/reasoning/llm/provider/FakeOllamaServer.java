package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * TEST STAND-IN for an Ollama server: serves Ollama's native {@code POST /api/chat} on localhost.
 * It runs no model; the reply text comes from the responder the test gives it, computed from the
 * request. It counts prompt and reply tokens (whitespace-separated words) like Ollama reports
 * them, records every request body, and can answer with an HTTP error status instead.
 */
public final class FakeOllamaServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();
    private volatile Function<JsonNode, String> responder = req -> "";
    private volatile int errorStatus;

    public FakeOllamaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/chat", this::chat);
        server.start();
    }

    /** Base URL to configure as the provider's base URL. */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Computes the assistant's reply text from the request body. */
    public void respondWith(Function<JsonNode, String> responder) {
        this.responder = responder;
    }

    /** Answers every request with this HTTP status (0 to answer normally). */
    public void failWith(int status) {
        this.errorStatus = status;
    }

    public List<JsonNode> requests() {
        return requests;
    }

    private void chat(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            JsonNode req = MAPPER.readTree(ex.getRequestBody());
            requests.add(req);
            if (errorStatus != 0) {
                send(ex, errorStatus, "{\"error\":\"server error\"}");
                return;
            }
            String content = responder.apply(req);
            int promptTokens = 0;
            for (JsonNode m : req.path("messages")) promptTokens += words(m.path("content").asText());
            ObjectNode resp = MAPPER.createObjectNode();
            resp.put("model", req.path("model").asText());
            resp.putObject("message").put("role", "assistant").put("content", content);
            resp.put("done", true);
            resp.put("prompt_eval_count", promptTokens);
            resp.put("eval_count", words(content));
            send(ex, 200, MAPPER.writeValueAsString(resp));
        }
    }

    private static int words(String s) {
        String t = s.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
