/*
 * Exposes an agent's learned knowledge facts, detected patterns, profiles, suggestions and
 * style-based content generation as JSON over HTTP. One route prefix is registered, and
 * handleLearningRoutes checks for a signed-in user, splits the path into agentId and resource,
 * then hands the request to one handler per resource. Each handler checks the HTTP method, parses
 * query parameters or a JSON body into a map, calls KnowledgeStore, SuggestionEngine or
 * ContentGenerator, and replies through PulseHttpServer.sendJsonResponse. Export and import share
 * one envelope shape, so a dump from the export handler can be posted back to the import handler.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.learning.ContentGenerator;
import com.cydato.pulse.learning.GeneratedContent;
import com.cydato.pulse.learning.Suggestion;
import com.cydato.pulse.learning.SuggestionEngine;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for the learning endpoints.
 *
 * <p>Serves:
 * <ul>
 *   <li>{@code GET /api/pulse/learning/{agentId}/knowledge} — list knowledge facts</li>
 *   <li>{@code GET /api/pulse/learning/{agentId}/knowledge/categories} — list categories</li>
 *   <li>{@code DELETE /api/pulse/learning/{agentId}/knowledge/{factId}} — forget a fact</li>
 *   <li>{@code POST /api/pulse/learning/{agentId}/knowledge} — store a fact (manual write)</li>
 *   <li>{@code GET /api/pulse/learning/{agentId}/patterns} — list detected patterns</li>
 *   <li>{@code GET /api/pulse/learning/{agentId}/suggestions} — generate suggestions</li>
 *   <li>{@code POST /api/pulse/learning/{agentId}/suggestions/{id}/feedback} — record feedback</li>
 *   <li>{@code GET /api/pulse/learning/{agentId}/profile} — get style/topic profiles + feedback stats</li>
 *   <li>{@code POST /api/pulse/learning/{agentId}/generate} — generate content using learned style</li>
 *   <li>{@code GET /api/pulse/learning/{agentId}/export} — dump knowledge, patterns and profiles</li>
 *   <li>{@code POST /api/pulse/learning/{agentId}/import} — import a previous dump</li>
 * </ul>
 *
 * <p>Uses {@link PulseHttpServer#currentUser()} for authentication; returns 401 if not authenticated.
 */
public class LearningHandler {

    private static final Logger log = LoggerFactory.getLogger(LearningHandler.class);

    /**
     * One shared mapper reads every JSON request body in this class into a plain Map, so each
     * handler checks field types itself.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The three collaborators are set once in the constructor and never reassigned, and every
     * request handler reads them.
     */
    private final KnowledgeStore knowledgeStore;
    private final SuggestionEngine suggestionEngine;
    private final ContentGenerator contentGenerator;

    public LearningHandler(KnowledgeStore knowledgeStore,
                           SuggestionEngine suggestionEngine,
                           ContentGenerator contentGenerator) {
        // A null collaborator fails here with a NullPointerException that names the argument, not
        // later inside a request.
        this.knowledgeStore = Objects.requireNonNull(knowledgeStore, "knowledgeStore");
        this.suggestionEngine = Objects.requireNonNull(suggestionEngine, "suggestionEngine");
        this.contentGenerator = Objects.requireNonNull(contentGenerator, "contentGenerator");
    }

    /**
     * Register all learning-related HTTP routes on the given server.
     *
     * @param server the Pulse HTTP server to mount routes onto
     */
    public void registerRoutes(PulseHttpServer server) {
        // Only this one prefix is registered, so every learning subpath arrives at
        // handleLearningRoutes and is split there.
        server.addRoute("/api/pulse/learning/", this::handleLearningRoutes);
    }

    /**
     * Route dispatcher for all {@code /api/pulse/learning/**} paths.
     * Extracts {@code agentId} and sub-path, then delegates to sub-handlers.
     */
    private void handleLearningRoutes(HttpExchange exchange) throws IOException {
        // ── Auth: require authenticated user ────────────────────────────────
        JwtClaims user = PulseHttpServer.currentUser();
        // Authentication is checked before the path is parsed, so an unauthenticated request gets
        // 401 even when its path is malformed.
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/learning/";
        // Strips the fixed prefix, e.g. "/api/pulse/learning/a1/knowledge/f9" leaves
        // "a1/knowledge/f9".
        String remainder = path.substring(prefix.length());
        // Upper-casing lets a lowercase method such as "get" match the "GET" comparisons in the
        // handlers.
        String method = exchange.getRequestMethod().toUpperCase();

        // Route: /{agentId}/{resource}  or  /{agentId}/{resource}/{id}
        String[] parts = remainder.split("/");
        // String.split drops trailing empty strings, so "a1/" gives one part and is rejected here,
        // while "/knowledge" gives a blank first part and is also rejected.
        if (parts.length < 2 || parts[0].isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Path format: /api/pulse/learning/{agentId}/{resource}"));
            return;
        }

        String agentId = parts[0];
        String resource = parts[1];

        // Only knowledge and suggestions receive the full parts array; the other handlers ignore
        // extra segments, so "a1/profile/x" is still served as the profile resource.
        switch (resource) {
            case "knowledge" -> handleKnowledge(exchange, method, agentId, parts);
            case "patterns" -> handlePatterns(exchange, method, agentId);
            case "suggestions" -> handleSuggestions(exchange, method, agentId, parts);
            case "profile" -> handleProfile(exchange, method, agentId);
            case "generate" -> handleGenerate(exchange, method, agentId);
            case "export" -> handleExport(exchange, method, agentId);
            case "import" -> handleImport(exchange, method, agentId);
            default -> PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown resource: " + resource));
        }
    }

    // ── Knowledge ───────────────────────────────────────────────────────────

    private void handleKnowledge(HttpExchange exchange, String method, String agentId, String[] parts) throws IOException {
        // parts[2] could be "categories", a factId, or missing (for list/store)
        if (parts.length >= 3 && "categories".equals(parts[2])) {
            // This check comes before the generic id branch below, so DELETE on
            // ".../knowledge/categories" gets 405 here and is never treated as a fact id.
            if (!"GET".equals(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            List<String> cats = knowledgeStore.listCategories(agentId);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("agentId", agentId, "categories", cats, "count", cats.size()));
            return;
        }
        if (parts.length >= 3) {
            // Any third segment other than "categories" is taken as a fact id, and segments after
            // it are ignored.
            String factId = parts[2];
            if (!"DELETE".equals(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            // The store deletes by id alone, so the fact must first be found under this agent.
            boolean removed = knowledgeStore.getKnowledge(agentId, null).stream().anyMatch(f -> f.id().equals(factId))
                    && knowledgeStore.deleteKnowledge(factId);
            // Because of the short-circuit &&, deleteKnowledge runs only when the id appears in
            // this agent's list; a fact missing from that list and a false result from the store
            // both end as 404.
            if (!removed) {
                PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Knowledge fact not found: " + factId));
                return;
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("ok", true, "id", factId));
            return;
        }

        // No fact id: POST stores, GET lists
        if ("POST".equals(method)) {
            // A POST to the bare knowledge path stores one fact built from the JSON body.
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> req;
            try {
                req = MAPPER.readValue(body, new TypeReference<>() {});
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
                return;
            }
            String category = (String) req.get("category");
            String key = (String) req.get("key");
            String value = (String) req.get("value");
            // Blank strings count as missing, so {"category":" "} is rejected with 400 like an
            // absent field.
            if (category == null || category.isBlank() || key == null || key.isBlank()
                    || value == null || value.isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "category, key, value are all required"));
                return;
            }
            // Only a JSON number is used; a quoted "0.8" or a missing field falls back to full
            // confidence 1.0.
            double confidence = req.get("confidence") instanceof Number n ? n.doubleValue() : 1.0;
            // Source defaults to "manual" here; the import path uses "imported" instead.
            String source = (req.get("source") instanceof String s && !s.isBlank()) ? s : "manual";
            String id = knowledgeStore.store(agentId, category, key, value, confidence, source);
            // Re-read to return the stored record
            List<KnowledgeStore.KnowledgeFact> fresh = knowledgeStore.getKnowledge(agentId, category);
            // The stored record is found again by id within its category; if the re-read misses
            // it, the reply is still 201 but carries only the id.
            var stored = fresh.stream().filter(f -> f.id().equals(id)).findFirst().orElse(null);
            PulseHttpServer.sendJsonResponse(exchange, 201,
                    stored != null ? stored.toMap() : Map.of("id", id));
            return;
        }

        // From here on the request is a list request, and any method other than GET or POST is
        // refused.
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // No factId: list knowledge
        String queryString = exchange.getRequestURI().getRawQuery();
        // The list is shaped by six optional query parameters: category, query, minConfidence,
        // since, limit and offset.
        Map<String, String> params = parseQueryParams(queryString);
        String category = params.get("category");
        String searchQuery = params.get("query");
        // A missing or malformed minConfidence means 0.0, which the search branch below treats as
        // "no confidence filter".
        double minConfidence = parseDouble(params.get("minConfidence"), 0.0);
        Instant since = null;
        String sinceStr = params.get("since");
        if (sinceStr != null && !sinceStr.isBlank()) {
            try {
                // Instant.parse needs a full instant with a zone, such as the Z-suffixed form; a
                // bare date fails and yields 400.
                since = Instant.parse(sinceStr);
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid 'since' — expected ISO-8601 instant"));
                return;
            }
        }
        int limit = parseInt(params.get("limit"), 100);
        int offset = parseInt(params.get("offset"), 0);
        // An out-of-range limit is reset to the default rather than clamped, so limit=5000 becomes
        // 100, not 1000.
        if (limit < 1 || limit > 1000) limit = 100;
        if (offset < 0) offset = 0;

        List<KnowledgeStore.KnowledgeFact> facts;
        long total;
        // A text query goes through the store's search, and any other filters are then applied in
        // memory by intersecting ids with an unpaged filtered listing.
        if (searchQuery != null && !searchQuery.isBlank()) {
            facts = knowledgeStore.search(agentId, searchQuery);
            // The intersection is skipped when no filter is set, which avoids a second full read
            // of the agent's facts.
            if (category != null || minConfidence != 0.0 || since != null) {
                Set<String> allowed = knowledgeStore.getKnowledge(agentId, category, minConfidence, since, Integer.MAX_VALUE, 0)
                        .stream().map(KnowledgeStore.KnowledgeFact::id).collect(Collectors.toSet());
                facts = facts.stream().filter(f -> allowed.contains(f.id())).collect(Collectors.toList());
            }
            // Total is counted after filtering but before paging, so a client can page through all
            // matches.
            total = facts.size();
            // Paging is done on the in-memory list. With size 120, offset 150 and limit 100, from
            // = min(150,120) = 120 and to = min(250,120) = 120, so the page is empty. The long sum
            // keeps offset+limit from overflowing, since offset is only reset when negative.
            facts = facts.subList(Math.min(offset, facts.size()),
                    (int) Math.min((long) offset + limit, facts.size()));
        } else {
            // Without a text query, the store pages the results itself and counts the total with
            // the same filters.
            facts = knowledgeStore.getKnowledge(agentId, category, minConfidence, since, limit, offset);
            total = knowledgeStore.countKnowledge(agentId, category, minConfidence, since);
        }

        List<Map<String, Object>> factMaps = facts.stream()
                .map(KnowledgeStore.KnowledgeFact::toMap)
                .collect(Collectors.toList());

        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("agentId", agentId, "knowledge", factMaps, "count", factMaps.size(),
                       "total", total, "limit", limit, "offset", offset));
    }

    /**
     * Malformed input falls back quietly, so "?minConfidence=abc" behaves like an absent
     * parameter.
     */
    private static double parseDouble(String s, double fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Same quiet fallback for integers: "limit=abc" yields the caller's default and "offset=1.5"
     * yields 0.
     */
    private static int parseInt(String s, int fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    // ── Patterns ────────────────────────────────────────────────────────────

    private void handlePatterns(HttpExchange exchange, String method, String agentId) throws IOException {
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // Patterns are listed read-only with no paging or filters, and only GET reaches this call.
        List<KnowledgeStore.DetectedPattern> patterns = knowledgeStore.getPatterns(agentId);
        List<Map<String, Object>> patternMaps = patterns.stream()
                .map(KnowledgeStore.DetectedPattern::toMap)
                .collect(Collectors.toList());

        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("agentId", agentId, "patterns", patternMaps, "count", patternMaps.size()));
    }

    // ── Suggestions ─────────────────────────────────────────────────────────

    private void handleSuggestions(HttpExchange exchange, String method, String agentId, String[] pathParts) throws IOException {
        // GET /suggestions → generate suggestions
        if ("GET".equals(method) && pathParts.length == 2) {
            // Only the bare ".../suggestions" path with GET generates suggestions; they are
            // produced by the engine on each call, not read from a stored list.
            List<Suggestion> suggestions = suggestionEngine.generateSuggestions(agentId);
            List<Map<String, Object>> suggestionMaps = suggestions.stream()
                    .map(Suggestion::toMap)
                    .collect(Collectors.toList());

            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("agentId", agentId, "suggestions", suggestionMaps, "count", suggestionMaps.size()));
            return;
        }

        // POST /suggestions/{id}/feedback → record feedback
        if ("POST".equals(method) && pathParts.length == 4 && "feedback".equals(pathParts[3])) {
            // The id comes from the path segment before "feedback", e.g.
            // ".../suggestions/s7/feedback" gives "s7".
            String suggestionId = pathParts[2];
            String body = PulseHttpServer.readRequestBody(exchange);
            Map<String, Object> request;
            try {
                request = MAPPER.readValue(body, new TypeReference<>() {});
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
                return;
            }

            // Only a JSON boolean is accepted; the string "true" or a number yields 400.
            Boolean accepted = request.get("accepted") instanceof Boolean b ? b : null;
            if (accepted == null) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "'accepted' field is required (boolean)"));
                return;
            }

            // A present key is converted with String.valueOf, so 5 becomes "5" and a JSON null
            // becomes the text "null"; only an absent key passes a Java null.
            String feedbackText = request.containsKey("feedbackText") ? String.valueOf(request.get("feedbackText")) : null;

            // The reply states only that feedback was recorded, and it echoes the request's own
            // values rather than anything returned by the engine.
            suggestionEngine.feedback(agentId, suggestionId, accepted, feedbackText);

            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("message", "Feedback recorded", "agentId", agentId,
                           "suggestionId", suggestionId, "accepted", accepted));
            return;
        }

        // Every other method and path shape under suggestions, including GET with an id, ends here
        // as 404 rather than 405.
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
    }

    // ── Profile ─────────────────────────────────────────────────────────────

    private void handleProfile(HttpExchange exchange, String method, String agentId) throws IOException {
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String queryString = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQueryParams(queryString);
        // With no "type" parameter the reply holds all profiles plus feedback statistics; with one
        // it holds that single profile or 404.
        String profileType = params.get("type");

        if (profileType != null && !profileType.isBlank()) {
            // Return a specific profile by type
            KnowledgeStore.Profile profile = knowledgeStore.getProfile(agentId, profileType);
            if (profile == null) {
                PulseHttpServer.sendJsonResponse(exchange, 404,
                        Map.of("error", "Profile not found for type: " + profileType));
                return;
            }
            // A single profile is returned as its own map, without the agentId and count wrapper
            // used for the full listing.
            PulseHttpServer.sendJsonResponse(exchange, 200, profile.toMap());
        } else {
            // Return all profiles + feedback stats
            List<KnowledgeStore.Profile> profiles = knowledgeStore.getAllProfiles(agentId);
            List<Map<String, Object>> profileMaps = profiles.stream()
                    .map(KnowledgeStore.Profile::toMap)
                    .collect(Collectors.toList());

            // Feedback statistics are only included in the all-profiles reply.
            KnowledgeStore.FeedbackStats feedbackStats = knowledgeStore.getFeedbackStats(agentId);

            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "agentId", agentId,
                    "profiles", profileMaps,
                    "feedbackStats", feedbackStats.toMap(),
                    "count", profileMaps.size()
            ));
        }
    }

    // ── Generate ────────────────────────────────────────────────────────────

    private void handleGenerate(HttpExchange exchange, String method, String agentId) throws IOException {
        // Generation takes a POST body because the prompt travels as JSON.
        if (!"POST".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        // A non-string prompt such as a number is not handled by the 400 check below; the cast
        // itself throws.
        String prompt = (String) request.get("prompt");
        if (prompt == null || prompt.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "'prompt' field is required"));
            return;
        }

        // Any exception from the generator becomes a logged 500 whose error text includes the
        // exception message.
        try {
            GeneratedContent content = contentGenerator.generate(agentId, prompt);
            PulseHttpServer.sendJsonResponse(exchange, 200, content.toMap());
        } catch (Exception e) {
            log.error("Content generation failed for agent {}: {}", agentId, e.getMessage(), e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Content generation failed: " + e.getMessage()));
        }
    }

    // ── Export / import ─────────────────────────────────────────────────────

    /**
     * Dump all knowledge facts, detected patterns, and profiles for an agent
     * in a versioned JSON envelope.
     */
    private void handleExport(HttpExchange exchange, String method, String agentId) throws IOException {
        if (!"GET".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A LinkedHashMap keeps insertion order, so the envelope fields are written in the order
        // they are put.
        Map<String, Object> payload = new LinkedHashMap<>();
        // Version 1 is also the highest value handleImport accepts, so a fresh export always
        // re-imports.
        payload.put("schemaVersion", 1);
        payload.put("exportedAt", Instant.now().toString());
        payload.put("agentId", agentId);
        // Knowledge is read with a null category, the same call the fact delete path uses to list
        // this agent's facts.
        payload.put("knowledge", knowledgeStore.getKnowledge(agentId, null)
                .stream().map(KnowledgeStore.KnowledgeFact::toMap).collect(Collectors.toList()));
        payload.put("patterns", knowledgeStore.getPatterns(agentId)
                .stream().map(KnowledgeStore.DetectedPattern::toMap).collect(Collectors.toList()));
        payload.put("profiles", knowledgeStore.getAllProfiles(agentId)
                .stream().map(KnowledgeStore.Profile::toMap).collect(Collectors.toList()));
        // All three collections are read in full with no paging, so the reply grows with the
        // agent's data.
        PulseHttpServer.sendJsonResponse(exchange, 200, payload);
    }

    /**
     * Import a previously exported dump back into this agent's store. Existing
     * rows are not removed — import is additive. Returns counts of what was
     * inserted. Any payload tagged with a higher schemaVersion than this
     * server understands yields a 400.
     */
    @SuppressWarnings("unchecked")
    private void handleImport(HttpExchange exchange, String method, String agentId) throws IOException {
        // Import writes only through store, storePattern and storeProfile; nothing is deleted
        // first.
        if (!"POST".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> dump;
        try {
            dump = MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }
        // A missing or non-numeric schemaVersion is treated as 1. intValue truncates, so 1.9 is
        // accepted as 1 while 2 is rejected; zero and negative values also pass.
        int version = dump.get("schemaVersion") instanceof Number n ? n.intValue() : 1;
        if (version > 1) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Unsupported schemaVersion: " + version + " (this server understands up to 1)"));
            return;
        }
        // The counts record calls made to the store, one per accepted entry, not rows proven to be
        // new.
        int factsImported = 0, patternsImported = 0, profilesImported = 0;
        // Any section that is absent or not a JSON array is skipped silently, and its count stays
        // 0.
        if (dump.get("knowledge") instanceof List<?> knowledge) {
            for (Object raw : knowledge) {
                // Entries that are not JSON objects are skipped without counting.
                if (!(raw instanceof Map<?, ?> m)) continue;
                Map<String, Object> fact = (Map<String, Object>) m;
                // asStringOrNull turns non-string values into text, so a numeric key 42 is stored
                // as "42". Only null is rejected here; blank strings pass, unlike the manual POST.
                String category = asStringOrNull(fact.get("category"));
                String key = asStringOrNull(fact.get("key"));
                String value = asStringOrNull(fact.get("value"));
                if (category == null || key == null || value == null) continue;
                // As with the manual POST, a non-numeric confidence falls back to 1.0.
                double confidence = fact.get("confidence") instanceof Number num ? num.doubleValue() : 1.0;
                String source = asStringOrNull(fact.get("source"));
                if (source == null || source.isBlank()) source = "imported";
                knowledgeStore.store(agentId, category, key, value, confidence, source);
                factsImported++;
            }
        }
        if (dump.get("patterns") instanceof List<?> patterns) {
            for (Object raw : patterns) {
                if (!(raw instanceof Map<?, ?> m)) continue;
                Map<String, Object> p = (Map<String, Object>) m;
                // Patterns are read by the field names patternType and description; an entry
                // missing either one is skipped.
                String type = asStringOrNull(p.get("patternType"));
                String desc = asStringOrNull(p.get("description"));
                if (type == null || desc == null) continue;
                String data = asStringOrNull(p.get("data"));
                double confidence = p.get("confidence") instanceof Number num ? num.doubleValue() : 1.0;
                // A missing data field is stored as the empty JSON object text "{}".
                knowledgeStore.storePattern(agentId, type, desc, data == null ? "{}" : data, confidence);
                patternsImported++;
            }
        }
        if (dump.get("profiles") instanceof List<?> profiles) {
            for (Object raw : profiles) {
                if (!(raw instanceof Map<?, ?> m)) continue;
                Map<String, Object> pr = (Map<String, Object>) m;
                // Profiles need both profileType and name, and data defaults to "{}" in the same
                // way as for patterns.
                String type = asStringOrNull(pr.get("profileType"));
                String name = asStringOrNull(pr.get("name"));
                if (type == null || name == null) continue;
                String data = asStringOrNull(pr.get("data"));
                knowledgeStore.storeProfile(agentId, type, name, data == null ? "{}" : data);
                profilesImported++;
            }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("ok", true, "imported", Map.of(
                        "knowledge", factsImported, "patterns", patternsImported, "profiles", profilesImported)));
    }

    /**
     * Keeps null as null, so callers can tell a missing field apart; any other value becomes text
     * through String.valueOf.
     */
    private static String asStringOrNull(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    // ── Utilities ───────────────────────────────────────────────────────────

    /**
     * Parse a query string into a key-value map.
     */
    private Map<String, String> parseQueryParams(String queryString) {
        // Takes the raw, still-encoded query, so values are decoded here as UTF-8 while keys are
        // used as they arrive.
        if (queryString == null || queryString.isBlank()) {
            return Map.of();
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : queryString.split("&")) {
            // The split limit of 2 keeps any later '=' inside the value, so "q=a=b" gives q ->
            // "a=b".
            String[] kv = param.split("=", 2);
            if (kv.length == 2) {
                // A repeated key keeps its last value, e.g. "a=1&a=2" gives a -> "2".
                params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            } else if (kv.length == 1) {
                // A bare key such as "flag" maps to the empty string, which the handlers treat
                // like an absent value because they check isBlank.
                params.put(kv[0], "");
            }
        }
        return params;
    }
}
