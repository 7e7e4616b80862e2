/*
 * Supplies an in-process MCP plugin with one tool that routes an event by fixed rules instead of
 * calling an external service. The tool unwraps the event payload from its parameters and picks a
 * target and a fixed confidence from the payload's severity and retries fields. It then serializes
 * to JSON a reasoning envelope holding one emit_event action. The plugin needs no configuration,
 * and its lifecycle methods do nothing.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo MCP plugin exposing a single `demo.classifier` tool that classifies an
 * event into one of a fixed set of targets based on simple rules over the
 * payload fields. Returns the {reasoning, actions} envelope expected by
 * the MCP reasoning engine.
 *
 * Intended for end-to-end testing of engineType=mcp without depending on any
 * external service. NOT a production LLM — it is a deterministic rule pack
 * that mimics the shape an LLM agent produces.
 *
 * Rules:
 *   - severity == "critical"                  → emit to demo.critical
 *   - severity == "warning" AND retries > 3   → emit to demo.escalate
 *   - default                                 → emit to demo.default
 */
public final class DemoMcpReasonerPlugin implements McpPlugin {

    private static final Logger       log  = LoggerFactory.getLogger(DemoMcpReasonerPlugin.class);
    /**
     * One shared Jackson mapper serves both payload parsing and envelope serialization.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override public String pluginId()    { return "demo-reasoner"; }
    @Override public String displayName() { return "Demo MCP Reasoner"; }
    @Override public String description() {
        return "In-process reasoner exposing a `demo.classifier` tool that emits the "
             + "{reasoning, actions} envelope expected by the MCP reasoning engine. "
             + "Used to prove engineType=mcp works end-to-end without an external "
             + "Drools / OPA / LLM service.";
    }

    /**
     * Reports connected unconditionally, since the tool depends on no external service or
     * configuration.
     */
    @Override public boolean isConnected() { return true; }
    @Override public java.util.List<ConfigField> getConfigFields() { return List.of(); }
    @Override public void initialize(Map<String, String> config) { /* no-op */ }
    @Override public void shutdown() { /* no-op */ }

    @Override
    public List<McpTool> getTools() {
        return List.of(new Classifier());
    }

    // ── Tool implementation ───────────────────────────────────────────────

    static final class Classifier implements McpTool {

        @Override public String name()        { return "demo.classifier"; }
        @Override public String description() {
            return "Reasons over the event payload and returns a {reasoning, actions} envelope. "
                 + "Matches severity=critical, severity=warning with retries>3, "
                 + "or falls back to default routing.";
        }

        @Override public List<ParameterDef> parameters() {
            // Marked required, but execute also accepts a flat map with no context entry.
            return List.of(new ParameterDef("context", "object",
                "Full agent context map as built by the MCP engine", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Severity is normalized to trimmed lowercase and retries to an int, so {severity:
                // " Warning ", retries: "5"} yields "warning" and 5 and routes to demo.escalate.
                Map<String, Object> payload = extractPayload(params);
                String severity = str(payload.get("severity"));
                int    retries  = intOrZero(payload.get("retries"));

                String  target;
                String  rule;
                double  confidence;
                // Rules are checked in order, so a critical event is never escalated regardless of
                // retries; retries must exceed 3, so a warning with retries=3 falls to
                // demo.default.
                if ("critical".equalsIgnoreCase(severity)) {
                    target     = "demo.critical";
                    rule       = "severity == critical";
                    confidence = 0.99;
                } else if ("warning".equalsIgnoreCase(severity) && retries > 3) {
                    target     = "demo.escalate";
                    rule       = "severity == warning AND retries > 3 (retries=" + retries + ")";
                    confidence = 0.97;
                } else {
                    target     = "demo.default";
                    rule       = "no higher-priority rule matched (severity=" + severity + ", retries=" + retries + ")";
                    confidence = 0.85;
                }

                Map<String, Object> action = new LinkedHashMap<>();
                action.put("type",   "emit_event");
                action.put("target", target);
                // Copies the payload into a new map before adding classified_by, so the caller's
                // payload map is not changed.
                Map<String, Object> actionParams = new LinkedHashMap<>(payload);
                actionParams.put("classified_by", name());
                action.put("parameters", actionParams);

                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("reasoning",  "Matched: " + rule + " → " + target);
                envelope.put("confidence", confidence);
                // tool_calls is always empty; the envelope carries only its single action.
                envelope.put("tool_calls", List.of());
                envelope.put("actions",    List.of(action));

                // Any exception, including a malformed JSON payload string, is logged and turned
                // into a failed ToolResult instead of propagating.
                return ToolResult.ok(MAPPER.writeValueAsString(envelope));
            } catch (Exception e) {
                log.warn("demo.classifier failed: {}", e.getMessage(), e);
                return ToolResult.fail("reasoning error: " + e.getMessage());
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> extractPayload(Map<String, Object> params) throws Exception {
            // Lookup order: a Map under context becomes the context, otherwise the whole params
            // map is used. Within that context, a Map or non-blank JSON string under payload
            // becomes the payload, otherwise the context itself is used. For example, params
            // {severity: critical} with neither key is classified as critical.
            Object ctxObj = params == null ? null : params.get("context");
            Map<String, Object> ctx = ctxObj instanceof Map<?, ?> m
                ? (Map<String, Object>) m
                : (params == null) ? Map.of() : params;

            Object payload = ctx.get("payload");
            if (payload instanceof Map<?, ?> pm) return (Map<String, Object>) pm;
            if (payload instanceof String ps && !ps.isBlank()) {
                return MAPPER.readValue(ps, Map.class);
            }
            return ctx;
        }

        private static String str(Object o) { return o == null ? "" : String.valueOf(o).trim().toLowerCase(Locale.ROOT); }

        private static int intOrZero(Object o) {
            // Numbers are truncated by intValue, so 4.9 becomes 4 and still passes retries > 3;
            // unparsable strings such as "many" become 0.
            if (o instanceof Number n) return n.intValue();
            if (o == null) return 0;
            try { return Integer.parseInt(String.valueOf(o).trim()); }
            catch (NumberFormatException e) { return 0; }
        }
    }
}
