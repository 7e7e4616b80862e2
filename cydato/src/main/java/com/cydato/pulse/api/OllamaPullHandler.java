/*
 * Accepts a POST whose JSON body names a model and asks the local Ollama server to download it,
 * blocking the request thread until Ollama finishes or the 30-minute timeout expires. The body is
 * validated first, so a bad request gets a 400 without contacting Ollama. Ollama's answer is
 * mapped to a JSON reply: 200 with success true on a 200 from Ollama, 200 with success false and
 * the upstream code otherwise, and 500 when the call itself throws.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls (downloads) an Ollama model on demand.
 */
public class OllamaPullHandler implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(OllamaPullHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String OLLAMA_BASE = "http://localhost:11434";

    /**
     * Reused {@link HttpClient}, shared across pull requests.
     */
    private final HttpClient http;

    /** Default constructor — creates a per-instance {@link HttpClient}. */
    public OllamaPullHandler() {
        // The 5-second connect timeout only covers reaching Ollama; the long download is bounded
        // separately by the request timeout in handle.
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    /** Package-private constructor — inject a pre-built {@link HttpClient}. */
    OllamaPullHandler(HttpClient http) {
        this.http = Objects.requireNonNull(http, "http");
    }

    /** Package-private accessor for the client in use. */
    HttpClient httpClient() {
        return http;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        // Malformed JSON, a null body or a non-text model produce a 400 JSON reply.
        String modelName;
        try {
            // Valid JSON that is not an object, such as an array or a string, fails to map and
            // takes the Invalid JSON path; a literal null leaves parsed null and falls through to
            // model is required.
            Map<String, Object> parsed = MAPPER.readValue(body, Map.class);
            Object model = parsed == null ? null : parsed.get("model");
            // A missing key passes this check as null and is rejected by the blank test below; a
            // number or object is refused here.
            if (model != null && !(model instanceof String)) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "model must be a string"));
                return;
            }
            modelName = (String) model;
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        if (modelName == null || modelName.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "model is required"));
            return;
        }

        log.info("Pulling Ollama model: {}", modelName);

        try {
            // Use non-streaming pull - Ollama will download and wait
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(OLLAMA_BASE + "/api/pull"))
                .POST(HttpRequest.BodyPublishers.ofString(
                    MAPPER.writeValueAsString(Map.of("name", modelName, "stream", false))))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMinutes(30)) // Large models take time
                .build();

            // Blocks this handler thread for the whole download; only the status code of Ollama's
            // reply is used, and its body is discarded.
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

            if (resp.statusCode() == 200) {
                log.info("Successfully pulled model: {}", modelName);
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "success", true,
                    "model", modelName,
                    "status", "pulled"
                ));
            } else {
                log.warn("Failed to pull model {}: HTTP {}", modelName, resp.statusCode());
                // Upstream failures are still sent as HTTP 200, so callers must check success; for
                // example a 404 from Ollama becomes status failed with error "Ollama returned HTTP
                // 404".
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "success", false,
                    "model", modelName,
                    "status", "failed",
                    "error", "Ollama returned HTTP " + resp.statusCode()
                ));
            }

        } catch (Exception e) {
            log.error("Error pulling model {}: {}", modelName, e.getMessage());
            // Reached on connection failures, the 30-minute timeout or an interrupt; the exception
            // message is passed on to the caller.
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of(
                "success", false,
                "model", modelName,
                "error", "Pull failed: " + e.getMessage()
            ));
        }
    }
}
