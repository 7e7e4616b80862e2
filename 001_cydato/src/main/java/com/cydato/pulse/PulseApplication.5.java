package com.cydato.pulse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.pvcs.EmbeddingService;
import com.cydato.pulse.pvcs.FirewallDlq;
import com.cydato.pulse.pvcs.HashBowEmbeddingService;
import com.cydato.pulse.pvcs.PvscRuntime;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseApplication {
    private static final Logger log = LoggerFactory.getLogger(PulseApplication.class);

    private PulseConfig config;
    private PvscRuntime pvscRuntime;
    private void registerDlqEndpoints(PulseHttpServer httpServer, FirewallDlq dlq) {
        ObjectMapper mapper = new ObjectMapper();

        // GET /api/pulse/pvsc/dlq — list entries
        httpServer.addRoute("/api/pulse/pvsc/dlq", exchange -> {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            var entries = dlq.list(null, 100);
            var result = entries.stream().map(e -> {
                var m = new java.util.LinkedHashMap<String, Object>();
                m.put("eventId", e.eventId());
                m.put("topic", e.topic());
                m.put("rejectedBy", e.rejectedBy());
                m.put("reason", e.reason());
                m.put("source", e.source());
                m.put("timestamp", e.timestamp());
                m.put("status", e.status());
                if (e.payload() != null) {
                    String preview = new String(e.payload(), StandardCharsets.UTF_8);
                    m.put("payloadPreview", preview.substring(0, Math.min(200, preview.length())));
                }
                return m;
            }).toList();
            var counts = dlq.countByStatus();
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "entries", result, "counts", counts,
                    "totalEnqueued", dlq.totalEnqueued(),
                    "totalReinjected", dlq.totalReinjected(),
                    "totalDiscarded", dlq.totalDiscarded()));
        });

        // POST /api/pulse/pvsc/dlq/reinject — re-inject an entry
        httpServer.addRoute("/api/pulse/pvsc/dlq/reinject", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> parsed = mapper.readValue(body, Map.class);
            String eventId = (String) parsed.get("eventId");
            if (eventId == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "eventId required"));
                return;
            }
            // Look up the entry, mark reinjected, and re-process through PVSC
            var entry = dlq.get(eventId);
            if (entry.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Entry not found"));
                return;
            }
            dlq.markReinjected(eventId);
            // Re-process through PVSC
            var result = pvscRuntime.process(entry.get().topic(), entry.get().payload());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "eventId", eventId, "reinjected", true,
                    "outcome", result.outcome() != null ? result.outcome().name() : "null",
                    "reason", result.reason() != null ? result.reason() : ""));
        });

        // POST /api/pulse/pvsc/dlq/discard — mark as discarded
        httpServer.addRoute("/api/pulse/pvsc/dlq/discard", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> parsed = mapper.readValue(body, Map.class);
            String eventId = (String) parsed.get("eventId");
            if (eventId == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "eventId required"));
                return;
            }
            boolean discarded = dlq.markDiscarded(eventId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("eventId", eventId, "discarded", discarded));
        });

        log.info("DLQ endpoints registered: /api/pulse/pvsc/dlq, /dlq/reinject, /dlq/discard");
    }

    /**
     * REST endpoint for safety guards configuration.
     */
    @SuppressWarnings("unchecked")
    private void registerSafetyGuardsEndpoints(PulseHttpServer httpServer, PvscRuntime runtime) {
        ObjectMapper mapper = new ObjectMapper();

        httpServer.addRoute("/api/pulse/pvsc/safety-guards", exchange -> {
            String method = exchange.getRequestMethod();

            if ("GET".equalsIgnoreCase(method)) {
                // Return current guard configuration
                var config = runtime.getDecisionGuardConfig();
                PulseHttpServer.sendJsonResponse(exchange, 200, config != null ? config.toMap() : Map.of());

            } else if ("PUT".equalsIgnoreCase(method)) {
                // Update guard configuration
                String body = PulseHttpServer.readRequestBody(exchange);
                Map<String, Object> parsed = mapper.readValue(body, Map.class);

                var newConfig = com.cydato.pulse.pvcs.DecisionGuardConfig.fromMap(parsed);
                runtime.setDecisionGuardConfig(newConfig);

                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "status", "updated",
                        "config", newConfig.toMap()));

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        log.info("Safety guards endpoint registered: /api/pulse/pvsc/safety-guards");
    }

    /**
     * Validates that all numeric fields in a PVSC config update map are within
     * acceptable ranges. Throws {@link IllegalArgumentException} on violation.
     */
    static void validatePvscConfigUpdate(Map<?, ?> updates) {
        // guardianCount: 1-101
        requireRange(updates, "guardianCount", 1, 101);
        // threshold: 0.0-1.0
        requireUnitInterval(updates, "threshold");
        // ttlPerGuardianMs: 1-600000 (1ms to 10min)
        requireRange(updates, "ttlPerGuardianMs", 1, 600_000);
        // autoResolveMinConfidence: 0.0-1.0
        requireUnitInterval(updates, "autoResolveMinConfidence");
        // minorityRateWarning: 0.0-1.0
        requireUnitInterval(updates, "minorityRateWarning");
        // minorityRateCritical: 0.0-1.0
        requireUnitInterval(updates, "minorityRateCritical");
        // minVotesForAnalysis: 1-1000
        requireRange(updates, "minVotesForAnalysis", 1, 1000);
        // humanDeadlineMinutes: 0-10080 (max 7 days)
        requireRange(updates, "humanDeadlineMinutes", 0, 10_080);
        // humanReminderMinutes: 0-10080
        requireRange(updates, "humanReminderMinutes", 0, 10_080);
        // splitBrainMinSlotRatio: 0.0-1.0
        requireUnitInterval(updates, "splitBrainMinSlotRatio");
        // poolExhaustionWaitSeconds: 0-3600 (max 1h)
        requireRange(updates, "poolExhaustionWaitSeconds", 0, 3_600);
        // degradationMode: enum
        requireEnum(updates, "degradationMode", "conditional_commit", "always_escalate", "always_commit");
        // concurrencyStrategy: enum
        requireEnum(updates, "concurrencyStrategy", "serialize", "optimistic");
        // ttlCognitif*: bounds for hops/time/agents
        requireRange(updates, "ttlCognitifMaxHops", 1, 100);
        requireRange(updates, "ttlCognitifMaxTimeMs", 1, 60_000);
        requireRange(updates, "ttlCognitifMaxAgents", 1, 100);
        // contract hash manager fields
        requireRange(updates, "contractHashGracePeriodMs", 0, 86_400_000); // 0..24h
        requireNonEmptyString(updates, "contractHashDrainBehavior");
        requireNonEmptyString(updates, "contractHashBreakingChange");
        // bootstrapMode (string, max 64 chars)
        requireNonEmptyString(updates, "bootstrapMode");
    }

    /**
     * Masks the value of a password= parameter for log display.
     */
    private static String redactPulseDbUrl(String url) {
        if (url == null)
            return "(default)";
        return url.replaceAll("password=[^&]*", "password=***");
    }

    private static int intFromEnv(String name, int def) {
        String raw = System.getenv(name);
        if (raw == null || raw.isBlank())
            return def;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            log.warn("env {}='{}' is not an integer; using default {}", name, raw, def);
            return def;
        }
    }

    private static DataSource firstConcernDataSource(PulseStore store) {
        if (store == null)
            return null;
        Map<String, DataSource> ds = store.concernDataSources();
        if (ds == null || ds.isEmpty())
            return null;
        return ds.values().iterator().next();
    }

    private static String haNodeId() {
        String env = System.getenv("PULSE_NODE_ID");
        if (env != null && !env.isBlank())
            return env;
        try {
            return "pulse-" + java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException ex) {
            return "pulse-" + java.util.UUID.randomUUID();
        }
    }

    private static String haBindAddress(PulseConfig config) {
        String envHost = System.getenv("PULSE_BIND_HOST");
        String host = (envHost != null && !envHost.isBlank()) ? envHost : "0.0.0.0";
        return host + ":" + config.getServerPort();
    }

    /**
     * Derives a stable, non-reversible install fingerprint from the H2 path:
     * the first 8 bytes of its SHA-256 digest, as hex.
     */
    private static String computeInstallFingerprint(String dbPath) {
        try {
            var md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(dbPath.getBytes(StandardCharsets.UTF_8));
            var sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i] & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /* ---- validation helpers ---- */

    private static void requireNonEmptyString(Map<?, ?> m, String key) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof String s) || s.isBlank()) {
            throw new IllegalArgumentException(key + " must be a non-empty string");
        }
        if (s.length() > 64) {
            throw new IllegalArgumentException(key + " must be 64 characters or less");
        }
    }

    private static void requireRange(Map<?, ?> m, String key, long min, long max) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof Number n)) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        long v = n.longValue();
        if (v < min || v > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max + " (got " + v + ")");
        }
    }

    private static void requireUnitInterval(Map<?, ?> m, String key) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof Number n)) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        double v = n.doubleValue();
        if (v < 0.0 || v > 1.0) {
            throw new IllegalArgumentException(key + " must be between 0.0 and 1.0 (got " + v + ")");
        }
    }

    private static void requireEnum(Map<?, ?> m, String key, String... allowed) {
        if (!m.containsKey(key))
            return;
        Object raw = m.get(key);
        if (!(raw instanceof String s)) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        for (String a : allowed) {
            if (a.equals(s))
                return;
        }
        throw new IllegalArgumentException(
                key + " must be one of " + java.util.Arrays.toString(allowed) + " (got '" + s + "')");
    }

    /**
     * Tests a specific LLM provider by performing a live probe.
     * <ul>
     *   <li>{@code openai} / {@code anthropic} / {@code google}: real REST GET to
     *       the provider's "list models" endpoint with the saved API key.</li>
     *   <li>{@code ollama}: HTTP GET to {@code /api/tags} on the Ollama base URL.</li>
     *   <li>{@code echo} / {@code local-gemma4} / {@code local}: no remote probe;
     *       always considered reachable.</li>
     * </ul>
     * Throws on any failure (missing key, non-2xx, network error, timeout).
     */
    static Map<String, Object> testLlmProvider(String provider, String apiKey, String ollamaBaseUrl) {
        if (provider == null || provider.isBlank()) {
            throw new IllegalStateException("LLM provider is not configured");
        }
        String normalized = provider.toLowerCase().trim();

        // No-op providers — always reachable
        if ("echo".equals(normalized) || "local-gemma4".equals(normalized) || "local".equals(normalized)) {
            return Map.of(
                "ok", true,
                "latencyMs", 0,
                "detail", "Local provider — no remote reachability check."
            );
        }

        String url;
        String authHeader = null;
        String authValue   = null;
        String extraHeader = null;
        String extraValue  = null;

        switch (normalized) {
            case "ollama" -> {
                String base = (ollamaBaseUrl == null || ollamaBaseUrl.isBlank())
                        ? "http://localhost:11434" : ollamaBaseUrl;
                url = base.replaceAll("/+$", "") + "/api/tags";
            }
            case "openai" -> {
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("OpenAI API key is not set (save before testing)");
                }
                url = "https://api.openai.com/v1/models";
                authHeader = "Authorization";
                authValue  = "Bearer " + apiKey;
            }
            case "anthropic" -> {
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("Anthropic API key is not set (save before testing)");
                }
                url = "https://api.anthropic.com/v1/models";
                authHeader = "x-api-key";
                authValue  = apiKey;
                extraHeader = "anthropic-version";
                extraValue  = "2023-06-01";
            }
            case "google" -> {
                if (apiKey == null || apiKey.isBlank() || apiKey.contains("****")) {
                    throw new IllegalStateException("Google API key is not set (save before testing)");
                }
                url = "https://generativelanguage.googleapis.com/v1beta/models?key="
                        + java.net.URLEncoder.encode(apiKey, java.nio.charset.StandardCharsets.UTF_8);
            }
            default -> throw new IllegalArgumentException(
                    "Unsupported provider '" + provider + "' (expected: openai, anthropic, google, ollama, echo, local-gemma4)");
        }

        long start = System.nanoTime();
        try {
            java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(5))
                    .build();
            var rb = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create(url))
                    .GET()
                    .timeout(java.time.Duration.ofSeconds(10));
            if (authHeader != null) rb.header(authHeader, authValue);
            if (extraHeader != null) rb.header(extraHeader, extraValue);

            var response = client.send(rb.build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            long latencyMs = (System.nanoTime() - start) / 1_000_000L;

            int status = response.statusCode();
            if (status == 401 || status == 403) {
                throw new RuntimeException("Authentication failed (HTTP " + status + ") — check API key");
            }
            if (status < 200 || status >= 300) {
                String body = response.body();
                if (body != null && body.length() > 200) body = body.substring(0, 200) + "…";
                throw new RuntimeException("HTTP " + status + (body != null && !body.isBlank() ? ": " + body : ""));
            }
            String detail = switch (normalized) {
                case "ollama"    -> "Ollama reachable at " + url.replace("/api/tags", "");
                case "openai"    -> "OpenAI API reachable, key authenticates";
                case "anthropic" -> "Anthropic API reachable, key authenticates";
                case "google"    -> "Google Generative Language API reachable, key authenticates";
                default          -> "Reachable";
            };
            return Map.of("ok", true, "latencyMs", latencyMs, "detail", detail);
        } catch (IllegalStateException | IllegalArgumentException ie) {
            throw ie;
        } catch (Exception e) {
            throw new RuntimeException("LLM test failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the cosine similarity between the agent's reasoning output and the
     * context entries (excluding keys starting with {@code _cognitive}, {@code _cog}
     * or {@code __}), clamped to {@code [0.0, 1.0]}. Returns null when either side
     * is empty or embedding fails.
     */
    private static Double coherenceCritic(EmbeddingService embedder,
                                          com.cydato.agent.reasoning.ReasoningResult result,
                                          Map<String, Object> ctx) {
        try {
            String output = result == null ? null : result.getReasoning();
            if (output == null || output.isBlank()) return null;
            StringBuilder intent = new StringBuilder();
            if (ctx != null) {
                for (var e : ctx.entrySet()) {
                    String k = e.getKey();
                    if (k == null) continue;
                    if (k.startsWith("_cognitive") || k.startsWith("_cog") || k.startsWith("__")) continue;
                    Object v = e.getValue();
                    if (v == null) continue;
                    intent.append(k).append(": ").append(v).append('\n');
                }
            }
            if (intent.isEmpty()) return null;
            float[] iv = embedder.embed(intent.toString());
            float[] ov = embedder.embed(output);
            double sim = com.cydato.pulse.pvcs.HashBowEmbeddingService.cosineSimilarity(iv, ov);
            return Math.max(0.0, Math.min(1.0, sim));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the semantic-search embedder:
     * <ol>
     *   <li>Iterate configured Ollama endpoints (the base URL split on commas)
     *       in order and pick the first one that is available and embeds a probe.</li>
     *   <li>If none is usable, fall back to {@link HashBowEmbeddingService}.</li>
     * </ol>
     */
    private static EmbeddingService resolveSearchEmbedder(PulseConfig config) {
        java.util.List<String> urls = parseOllamaBaseUrls(config.getOllamaBaseUrl());
        for (String url : urls) {
            com.cydato.pulse.pvcs.OllamaEmbeddingService ollama =
                new com.cydato.pulse.pvcs.OllamaEmbeddingService(
                    url,
                    config.getOllamaEmbeddingModel(),
                    config.getOllamaEmbeddingDimensions());
            if (!ollama.isAvailable()) continue;
            try {
                ollama.embed("probe");
                if (urls.size() > 1) {
                    log.info("Embeddings: using Ollama at {} (model {}).",
                        url, config.getOllamaEmbeddingModel());
                }
                return ollama;
            } catch (Exception e) {
                log.info("Ollama reachable at {} but embed failed for model {} ({}). Trying next endpoint.",
                    url, config.getOllamaEmbeddingModel(), e.getMessage());
            }
        }
        log.info("No Ollama endpoint usable from {} — falling back to local HashBow embeddings.", urls);
        return new HashBowEmbeddingService(256);
    }

    /**
     * Splits the raw Ollama base URL value on commas, trims whitespace,
     * preserves order, and deduplicates. Falls back to
     * {@code http://localhost:11434} when nothing is left.
     */
    static java.util.List<String> parseOllamaBaseUrls(String raw) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                String u = part.trim();
                if (!u.isEmpty() && !out.contains(u)) out.add(u);
            }
        }
        if (out.isEmpty()) out.add("http://localhost:11434");
        return out;
    }

    /**
     * Resolves the configured dbPath via H2PathResolver.
     */
    static String resolveH2Path(String dbPath) {
        return com.cydato.pulse.util.H2PathResolver.resolve(dbPath);
    }
}
