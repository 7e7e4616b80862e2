/*
 * Answers GET requests with two model lists for a UI: models already pulled into the local Ollama
 * server, read from its /api/tags endpoint, and entries from the fixed POPULAR_MODELS catalog that
 * are not among them. Each installed entry is reshaped into a flat map, and its full name plus its
 * untagged base name go into a set that filters the catalog. The reply always carries HTTP 200,
 * and the status field tells the three outcomes apart: connected, error when Ollama answers with a
 * non-200 code, and offline when the call or the parsing throws.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns available Ollama models - both installed (pulled) and recommended.
 */
public class OllamaModelsHandler implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(OllamaModelsHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String OLLAMA_BASE = "http://localhost:11434";

    /**
     * Entries are immutable Map.of maps, so any code that needs to add keys must copy them first,
     * as the available-list loop does; catalog order is kept in the reply.
     */
    private static final List<Map<String, Object>> POPULAR_MODELS = List.of(
        Map.of("name", "llama3.1:8b", "family", "llama", "parameter_size", "8B", "description", "Best general-purpose model, multilingual"),
        Map.of("name", "llama3.1:70b", "family", "llama", "parameter_size", "70B", "description", "Most capable open model (needs 40GB+ RAM)"),
        Map.of("name", "gemma2:9b", "family", "gemma", "parameter_size", "9B", "description", "Google Gemma 2 — fast and efficient"),
        Map.of("name", "gemma2:27b", "family", "gemma", "parameter_size", "27B", "description", "Google Gemma 2 large — high quality"),
        Map.of("name", "mistral:7b", "family", "mistral", "parameter_size", "7B", "description", "Fast and lightweight, good for simple tasks"),
        Map.of("name", "mixtral:8x7b", "family", "mistral", "parameter_size", "47B", "description", "MoE architecture, strong reasoning"),
        Map.of("name", "codellama:7b", "family", "llama", "parameter_size", "7B", "description", "Optimized for code understanding and generation"),
        Map.of("name", "codellama:34b", "family", "llama", "parameter_size", "34B", "description", "Best code model (needs 20GB+ RAM)"),
        Map.of("name", "phi3:mini", "family", "phi", "parameter_size", "3.8B", "description", "Microsoft Phi-3 — tiny but capable"),
        Map.of("name", "qwen2:7b", "family", "qwen", "parameter_size", "7B", "description", "Alibaba Qwen 2 — strong multilingual"),
        Map.of("name", "deepseek-coder:6.7b", "family", "deepseek", "parameter_size", "6.7B", "description", "Specialized for code tasks"),
        Map.of("name", "nomic-embed-text", "family", "nomic", "parameter_size", "137M", "description", "Text embeddings for RAG/search")
    );

    /**
     * Reused {@link HttpClient} so connections are shared across requests.
     */
    private final HttpClient http;

    /** Default constructor — creates a per-instance {@link HttpClient}. */
    public OllamaModelsHandler() {
        // Connection attempts give up after 3 seconds; the per-request timeout set in handle
        // bounds the whole exchange at 5 seconds.
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();
    }

    /** Package-private constructor — inject a pre-built {@link HttpClient}. */
    OllamaModelsHandler(HttpClient http) {
        // Lets tests substitute a client; null is refused at construction rather than at the first
        // request.
        this.http = Objects.requireNonNull(http, "http");
    }

    /** Package-private accessor for the client in use. */
    HttpClient httpClient() {
        return http;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        try {
            // Try to get installed models from Ollama
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(OLLAMA_BASE + "/api/tags"))
                .GET()
                .timeout(Duration.ofSeconds(5))
                .build();

            // Any failure here, such as a refused connection, a timeout or an interrupt, goes to
            // the catch at the end and yields the offline reply.
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

            if (resp.statusCode() == 200) {
                // A JSON body of literal null yields null here, and a models value that is not a
                // list fails the cast below; both end up in the catch as offline rather than
                // error.
                Map body = MAPPER.readValue(resp.body(), Map.class);
                List<Map<String, Object>> models = (List<Map<String, Object>>) body.get("models");

                // Merge installed models with available list
                List<Map<String, Object>> installed = new java.util.ArrayList<>();
                java.util.Set<String> installedNames = new java.util.HashSet<>();

                if (models != null) {
                    for (Map<String, Object> m : models) {
                        // A LinkedHashMap keeps key order stable in the output; keys Ollama
                        // omitted are stored with null values rather than dropped.
                        Map<String, Object> info = new java.util.LinkedHashMap<>();
                        String name = (String) m.get("name");
                        info.put("name", name);
                        info.put("model", m.get("model"));
                        info.put("size", m.get("size"));
                        info.put("modified_at", m.get("modified_at"));
                        // When details is absent or not an object, family, parameter_size and
                        // quantization are left out entirely; Ollama's quantization_level is
                        // renamed to quantization.
                        if (m.get("details") instanceof Map<?, ?> details) {
                            info.put("family", details.get("family"));
                            info.put("parameter_size", details.get("parameter_size"));
                            info.put("quantization", details.get("quantization_level"));
                        }
                        info.put("installed", true);
                        installed.add(info);
                        // For an installed "llama3.1:8b" the set gains "llama3.1:8b" and
                        // "llama3.1"; split keeps everything before the first colon, and an
                        // untagged name is added twice, which the set absorbs.
                        if (name != null) {
                            installedNames.add(name);
                            // Also add without tag for matching
                            installedNames.add(name.split(":")[0]);
                        }
                    }
                }

                // Build available list (popular models not yet installed)
                List<Map<String, Object>> available = new java.util.ArrayList<>();
                for (Map<String, Object> pm : POPULAR_MODELS) {
                    String pmName = (String) pm.get("name");
                    // Matching is on the full name: with "llama3.1:8b" installed, "llama3.1:70b"
                    // is still offered. An untagged entry like "nomic-embed-text" matches an
                    // installed "nomic-embed-text:latest" through its recorded base name.
                    if (!installedNames.contains(pmName)) {
                        // Copied because the catalog maps are immutable and put would throw; the
                        // copy keeps the catalog keys and appends installed=false.
                        Map<String, Object> entry = new java.util.LinkedHashMap<>(pm);
                        entry.put("installed", false);
                        available.add(entry);
                    }
                }

                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "installed", installed,
                    "available", available,
                    "status", "connected"
                ));
            } else {
                // Unlike the connected branch, these catalog entries are sent as they are, without
                // an installed flag.
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "installed", List.of(),
                    "available", POPULAR_MODELS,
                    "status", "error"
                ));
            }

        } catch (Exception e) {
            // Ollama not running - show all popular models as available
            log.debug("Ollama not reachable: {}", e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "installed", List.of(),
                "available", POPULAR_MODELS,
                "status", "offline",
                "message", "Ollama not running. Install from https://ollama.com"
            ));
        }
    }
}
