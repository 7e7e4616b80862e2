package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a tenant's pipeline settings to a template. For each LLM node the
 * tenant's settings are appended to the node's prompt. When approval is turned
 * off, it also strips the human-approval gates and re-wires their neighbours.
 *
 * <p>Settings are read from the node shape only, not from template or node names.
 */
public final class ResonancePipelineParameterizer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Flow-control settings - they shape the FLOW, never the prompt. */
    private static final Set<String> STRUCTURAL = Set.of("requireApproval");

    /** Prompt fields looked up on an LLM node, in order; the first non-blank one is used. */
    private static final String[] PROMPT_KEYS = { "systemPrompt", "instructions", "llmInstructions" };

    /** Humanised labels for the well-known setting keys (any key has a fallback). */
    private static final Map<String, String> LABELS = Map.ofEntries(
        Map.entry("niche", "Niche"),
        Map.entry("market", "Target market"),
        Map.entry("platforms", "Target platforms"),
        Map.entry("networks", "Ad networks"),
        Map.entry("totalBudget", "Total budget"),
        Map.entry("budget", "Campaign budget"),
        Map.entry("targetRoas", "Target ROAS"),
        Map.entry("horizonDays", "Pace over (days)"),
        Map.entry("minRoas", "Stop-loss min ROAS"),
        Map.entry("stages", "Funnel stages"),
        Map.entry("brandName", "Brand name"),
        Map.entry("productName", "Product name"),
        Map.entry("supportEmail", "Support email"),
        Map.entry("websiteUrl", "Website"));

    private ResonancePipelineParameterizer() {}

    /**
     * Apply the user's chosen settings to a copy of the template.
     * Without settings the copy is returned unchanged.
     */
    public static Map<String, Object> parameterize(Map<String, Object> template, JsonNode settings) {
        // convertValue rebuilds the template as new maps and lists, so stripping gates and editing
        // prompts leave the caller's template as is. Even the no-settings path returns a separate
        // copy.
        Map<String, Object> tpl = MAPPER.convertValue(template,
            new TypeReference<Map<String, Object>>() {});
        if (settings == null || tpl.get("nodes") == null) return tpl;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nodes = (List<Map<String, Object>>) tpl.get("nodes");

        // STRUCTURAL: no human approval -> drop the gate, re-wire the draft -> publisher edge.
        if (!settings.path("requireApproval").asBoolean(true)) {
            // A missing requireApproval defaults to true and keeps the gates.
            stripApprovalGates(nodes);
        }

        // PROMPT: append the user's parameters to each LLM node's prompt.
        String block = settingsBlock(settings);
        if (!block.isEmpty()) injectPromptContext(nodes, block);
        return tpl;
    }

    /** The operating-parameters block appended to the LLM prompt; empty if no settings. */
    private static String settingsBlock(JsonNode settings) {
        if (settings == null || !settings.isObject()) return "";
        List<String> lines = new ArrayList<>();
        // Lines follow the settings' field order. For example,
        // {"niche":"fitness","platforms":["instagram","tiktok"],"requireApproval":false} yields "-
        // Niche: fitness" and "- Target platforms: instagram, tiktok".
        Iterator<String> it = settings.fieldNames();
        while (it.hasNext()) {
            String key = it.next();
            if (STRUCTURAL.contains(key)) continue;
            String val = renderValue(settings.get(key));
            // Null, blank or object-valued settings add no line.
            if (val.isBlank()) continue;
            lines.add("- " + LABELS.getOrDefault(key, humanise(key)) + ": " + val);
        }
        if (lines.isEmpty()) return "";
        return "\n\n--- Tenant configuration (Resonance) ---\n"
            + "Operate strictly within this tenant's configuration; do not deviate from it.\n"
            + String.join("\n", lines);
    }

    /**
     * Renders a setting value to text: scalars to trimmed text, arrays to a
     * comma-joined list (objects by their name/label/title/stage), anything else to empty.
     */
    private static String renderValue(JsonNode v) {
        if (v == null || v.isNull()) return "";
        if (v.isArray()) {
            List<String> parts = new ArrayList<>();
            for (JsonNode e : v) {
                if (e.isValueNode()) {
                    // Array scalars are kept untrimmed; only a top-level scalar is trimmed.
                    if (!e.asText().isBlank()) parts.add(e.asText());
                } else if (e.isObject()) {
                    // a funnel stage / object: prefer a name or stage label
                    for (String nk : new String[] { "name", "label", "title", "stage" }) {
                        // Only the first non-blank of name, label, title, stage is used. Objects
                        // with none of them, and nested arrays, are dropped.
                        JsonNode nv = e.get(nk);
                        if (nv != null && nv.isValueNode() && !nv.asText().isBlank()) {
                            parts.add(nv.asText());
                            break;
                        }
                    }
                }
            }
            return String.join(", ", parts);
        }
        return v.isValueNode() ? v.asText().trim() : "";
    }

    /** camelCase -> "Camel case" label. */
    private static String humanise(String key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // "horizonDays" becomes "Horizon days". Each capital after the first character starts
            // a new word, so "siteURL" becomes "Site u r l". An empty key yields an empty label.
            if (Character.isUpperCase(c) && i > 0) {
                b.append(' ').append(Character.toLowerCase(c));
            } else if (i == 0) {
                b.append(Character.toUpperCase(c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Append {@code block} to the prompt of every LLM-engine node. */
    private static void injectPromptContext(List<Map<String, Object>> nodes, String block) {
        for (Map<String, Object> n : nodes) {
            Map<String, Object> cfg = config(n);
            // A node without a config map gets the empty map from config(). That map has no
            // engine, so the node is skipped before any put.
            if (!"llm".equals(cfg.get("engine")) || cfg == (Map<?, ?>) Map.of()) continue;
            for (String key : PROMPT_KEYS) {
                Object p = cfg.get(key);
                if (p instanceof String s && !s.isBlank()) {
                    // Only the first non-blank prompt key receives the block; an LLM node with
                    // none is left unchanged.
                    cfg.put(key, s + block);
                    break;
                }
            }
        }
    }

    // ── Approval gate removal ────────────────────────────────────────────────

    /** Remove every human-approval gate, re-wiring the drafter's edge past it. */
    private static void stripApprovalGates(List<Map<String, Object>> nodes) {
        List<Map<String, Object>> gates = new ArrayList<>();
        // Gates are collected first and removed after the loop, since removing while iterating
        // nodes would throw ConcurrentModificationException.
        for (Map<String, Object> n : nodes) if (isApprovalGate(n)) gates.add(n);
        for (Map<String, Object> g : gates) {
            Map<String, Object> cfg = config(g);
            // Topics are re-read on each pass, so chained gates collapse in either order. For
            // example: draft writes "a", gate1 maps "a" to "b", gate2 maps "b" to "c", and the
            // publisher reads "c". After both passes the publisher reads "a".
            String in = str(cfg.get("inputTopic"));
            String out = str(cfg.get("outputTopic"));
            // Re-wire: whoever consumed the gate's output now consumes its input.
            if (!in.isBlank() && !out.isBlank()) {
                for (Map<String, Object> n : nodes) {
                    if (n == g) continue;
                    Map<String, Object> nc = config(n);
                    // Nodes without config get the immutable empty map, but its absent inputTopic
                    // never equals a non-blank out, so put is never reached on it.
                    if (out.equals(str(nc.get("inputTopic")))) nc.put("inputTopic", in);
                }
            }
        }
        nodes.removeAll(gates);
    }

    private static boolean isApprovalGate(Map<String, Object> node) {
        Map<String, Object> cfg = config(node);
        // Only mcp nodes whose mcpTools list names the approval tool count; a non-list mcpTools
        // never matches.
        if (!"mcp".equals(cfg.get("engine"))) return false;
        Object tools = cfg.get("mcpTools");
        if (tools instanceof List<?> list) {
            for (Object t : list) {
                if ("human-approval.request_approval".equals(String.valueOf(t))) return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(Map<String, Object> node) {
        Object c = node.get("config");
        // Returns an immutable empty map for a missing or non-map config, so callers must not
        // write into it.
        return (c instanceof Map) ? (Map<String, Object>) c : Map.of();
    }

    /**
     * Non-string topics compare by their text form.
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v); }
}
