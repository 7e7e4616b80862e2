package com.cydato.pulse;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.pvcs.GuardianRulesStore;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseApplication {
    private static final Logger log = LoggerFactory.getLogger(PulseApplication.class);

    private PulseConfig config;

    /**
     * Registers REST endpoints for PVSC guardian rules management.
     */
    private void registerGuardianRulesEndpoints(PulseHttpServer httpServer, GuardianRulesStore store) {
        var mapper = new com.fasterxml.jackson.databind.ObjectMapper();

        // ─── Schemas CRUD ───
        httpServer.addRoute("/api/pulse/pvsc/schemas", exchange -> {
            // Upper-casing makes the method match regardless of case.
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                var schemas = store.getAllSchemas().stream()
                    .map(s -> {
                        // A LinkedHashMap keeps the JSON keys in this insertion order.
                        var map = new java.util.LinkedHashMap<String, Object>();
                        map.put("topic", s.topic());
                        map.put("requiredFields", s.requiredFields());
                        map.put("optionalFields", s.optionalFields());
                        map.put("allowExtraFields", s.allowExtraFields());
                        if (s.keyPolicy() != null) {
                            // This is a LinkedHashMap rather than Map.of because pattern and
                            // description may be null, and Map.of rejects null values.
                            var kp = new java.util.LinkedHashMap<String, Object>();
                            kp.put("required", s.keyPolicy().required());
                            kp.put("pattern", s.keyPolicy().pattern());
                            kp.put("description", s.keyPolicy().description());
                            map.put("keyPolicy", kp);
                        }
                        return map;
                    }).toList();
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "schemas", schemas,
                    "count", schemas.size()));

            } else if ("PUT".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    String topic = (String) data.get("topic");
                    // A blank topic is rejected before any field rules are parsed, so nothing is
                    // saved.
                    if (topic == null || topic.isBlank()) {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "topic is required"));
                        return;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> requiredRaw = (Map<String, Map<String, Object>>) data.getOrDefault("requiredFields", Map.of());
                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> optionalRaw = (Map<String, Map<String, Object>>) data.getOrDefault("optionalFields", Map.of());

                    // When allowExtraFields is absent, extra fields are allowed. When it is
                    // present, only a JSON boolean true allows them, so false, null or the string
                    // "true" all disallow them.
                    boolean allowExtra = !data.containsKey("allowExtraFields") || Boolean.TRUE.equals(data.get("allowExtraFields"));

                    var required = parseFieldRules(requiredRaw);
                    var optional = parseFieldRules(optionalRaw);

                    // Parse optional keyPolicy
                    GuardianRulesStore.KeyPolicy keyPolicy = null;
                    Object kpRaw = data.get("keyPolicy");
                    if (kpRaw instanceof Map<?, ?> kpMap) {
                        // Only a JSON boolean true makes the key required. Values of the wrong
                        // type for pattern and description are treated as null.
                        boolean kpRequired = Boolean.TRUE.equals(kpMap.get("required"));
                        Object patternValue = kpMap.get("pattern");
                        String kpPattern = patternValue instanceof String p ? p : null;
                        Object descriptionValue = kpMap.get("description");
                        String kpDesc = descriptionValue instanceof String d ? d : null;
                        // A key policy is stored only if it is required or has a non-blank
                        // pattern. A body with just a description is dropped, and the response
                        // then reports keyPolicy as false.
                        if (kpRequired || (kpPattern != null && !kpPattern.isBlank())) {
                            keyPolicy = new GuardianRulesStore.KeyPolicy(kpRequired, kpPattern, kpDesc);
                        }
                    }

                    store.saveSchema(new GuardianRulesStore.TopicSchema(
                        topic, required, optional, allowExtra, keyPolicy));

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                        "status", "saved",
                        "topic", topic,
                        "requiredFields", required.size(),
                        "optionalFields", optional.size(),
                        "keyPolicy", keyPolicy != null));
                } catch (Exception e) {
                    // Any JSON parse error, failed cast or store failure is answered with 400 and
                    // the exception message.
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    String topic = (String) data.get("topic");
                    // Only a null topic is rejected here. A blank topic is passed to deleteSchema,
                    // unlike in PUT.
                    if (topic != null) {
                        store.deleteSchema(topic);
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "deleted", "topic", topic));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "topic is required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                // Only GET, PUT and DELETE are supported. Any other method gets 405.
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ─── Global policy rules ───
        httpServer.addRoute("/api/pulse/pvsc/policy-rules", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                var ruleSet = store.getPolicyRuleSet();
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "forbiddenPatterns", ruleSet.forbiddenPatterns(),
                    "maxPayloadBytes", ruleSet.maxPayloadBytes(),
                    "rules", ruleSet.rules().stream()
                        .map(r -> Map.of(
                            "id", r.id(), "name", r.name(), "topic", r.topic(),
                            "condition", r.condition(), "action", r.action(), "message", r.message()))
                        .toList()));

            } else if ("PUT".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    // Update forbidden patterns if provided
                    if (data.containsKey("forbiddenPatterns")) {
                        @SuppressWarnings("unchecked")
                        var patterns = (java.util.List<String>) data.get("forbiddenPatterns");
                        store.setForbiddenPatterns(patterns);
                    }
                    if (data.containsKey("maxPayloadBytes")) {
                        // intValue drops any fraction, so 1024.9 is stored as 1024.
                        store.setMaxPayloadBytes(((Number) data.get("maxPayloadBytes")).intValue());
                    }
                    // Add/update a rule if provided
                    if (data.containsKey("name")) {
                        // Without an id, the rule is saved under a fresh random UUID. With an id,
                        // it is saved under that id.
                        String id = (String) data.getOrDefault("id", java.util.UUID.randomUUID().toString());
                        // Missing fields default to topic "*", an empty condition, action "reject"
                        // and an empty message.
                        store.savePolicyRule(new GuardianRulesStore.PolicyRule(
                            id,
                            (String) data.get("name"),
                            (String) data.getOrDefault("topic", "*"),
                            (String) data.getOrDefault("condition", ""),
                            (String) data.getOrDefault("action", "reject"),
                            (String) data.getOrDefault("message", "")));
                    }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "updated"));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    String ruleId = (String) data.get("id");
                    if (ruleId != null) {
                        store.deletePolicyRule(ruleId);
                        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "deleted", "id", ruleId));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "id is required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        // ─── Rate limit rules ───
        httpServer.addRoute("/api/pulse/pvsc/rate-limits", exchange -> {
            String method = exchange.getRequestMethod().toUpperCase();

            if ("GET".equals(method)) {
                var config = store.getRateLimitConfig();
                var perTopic = new java.util.LinkedHashMap<String, Object>();
                config.perTopic().forEach((topic, limits) -> {
                    var fieldMap = new java.util.LinkedHashMap<String, Object>();
                    limits.fieldLimits().forEach((field, limit) ->
                        fieldMap.put(field, Map.of("min", limit.min(), "max", limit.max())));
                    perTopic.put(topic, fieldMap);
                });
                PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "globalMaxAmount", config.globalMaxAmount(),
                    "rejectNegatives", config.rejectNegatives(),
                    "perTopic", perTopic));

            } else if ("PUT".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);

                    // Each setting is applied only if its key is in the body, so one PUT can
                    // change any subset. Settings applied before a later failing cast stay
                    // applied.
                    if (data.containsKey("globalMaxAmount")) {
                        store.setGlobalMaxAmount(((Number) data.get("globalMaxAmount")).doubleValue());
                    }
                    if (data.containsKey("rejectNegatives")) {
                        // Any value other than a JSON boolean true turns rejectNegatives off.
                        store.setRejectNegatives(Boolean.TRUE.equals(data.get("rejectNegatives")));
                    }
                    // Per-topic, per-field rate limit
                    if (data.containsKey("topic") && data.containsKey("field")) {
                        String topic = (String) data.get("topic");
                        String field = (String) data.get("field");
                        // min defaults to 0, but max has no default. If max is absent, the cast
                        // throws before setRateLimit and nothing is stored for this pair.
                        double min = data.containsKey("min") ? ((Number) data.get("min")).doubleValue() : 0;
                        double max = ((Number) data.get("max")).doubleValue();
                        store.setRateLimit(topic, field, min, max);
                    }

                    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("status", "updated"));
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else if ("DELETE".equals(method)) {
                try {
                    String body = PulseHttpServer.readRequestBody(exchange);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = mapper.readValue(body, Map.class);
                    String topic = (String) data.get("topic");
                    String field = (String) data.get("field");
                    if (topic != null && field != null) {
                        store.deleteRateLimit(topic, field);
                        PulseHttpServer.sendJsonResponse(exchange, 200,
                            Map.of("status", "deleted", "topic", topic, "field", field));
                    } else {
                        PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "topic and field are required"));
                    }
                } catch (Exception e) {
                    PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
                }

            } else {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            }
        });

        log.info("Guardian rules REST endpoints registered: /api/pulse/pvsc/{schemas,policy-rules,rate-limits}");
    }

    /**
     * Converts the raw JSON field rules into FieldRule values and keeps the input order. A null
     * map gives an empty result. Type defaults to "string". Numeric bounds and allowedValues stay
     * null when absent. min and max become doubles, and minLength and maxLength become ints, so
     * 3.7 becomes 3.
     */
    @SuppressWarnings("unchecked")
    private Map<String, GuardianRulesStore.FieldRule> parseFieldRules(Map<String, Map<String, Object>> raw) {
        var result = new java.util.LinkedHashMap<String, GuardianRulesStore.FieldRule>();
        if (raw == null) return result;
        for (var entry : raw.entrySet()) {
            var props = entry.getValue();
            // A field whose rule object is null, or a value of the wrong type, throws here. The
            // calling PUT then answers 400.
            result.put(entry.getKey(), new GuardianRulesStore.FieldRule(
                (String) props.getOrDefault("type", "string"),
                props.get("min") != null ? ((Number) props.get("min")).doubleValue() : null,
                props.get("max") != null ? ((Number) props.get("max")).doubleValue() : null,
                props.get("minLength") != null ? ((Number) props.get("minLength")).intValue() : null,
                props.get("maxLength") != null ? ((Number) props.get("maxLength")).intValue() : null,
                (List<String>) props.get("allowedValues") != null ? List.copyOf((List<String>) props.get("allowedValues")) : null));
        }
        return result;
    }

}
