/*
 * Holds the self-verifier thresholds as an immutable record built either from fixed defaults or
 * from a loosely typed map such as parsed JSON. fromMap starts from defaults() and replaces only
 * the keys present, coercing numbers, numeric strings and boolean strings through small helpers.
 * toMap writes every setting back under the same keys, with rules as nested maps and sets as
 * lists. The compact constructor copies the three collections, so a config does not share mutable
 * lists or sets with its caller.
 */
package com.cydato.pulse.pvcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thresholds of the self-verifiers (common, LLM, rule-based, MCP) that
 * {@link PvscRuntime} runs on each decision. Immutable; the safety-guards
 * endpoint replaces it as a whole through {@link #fromMap(Map)}, and
 * {@link #toMap()} gives the same keys back.
 */
public record DecisionGuardConfig(
        int minOutputBytes,
        double outputSizeRatioAlert,
        int maxConsecutiveSameOutcome,
        int divergenceWindow,
        double divergenceThreshold,
        List<OutputRule> outputRules,
        boolean detectContradiction,
        double cosineThreshold,
        double minConfidence,
        int reasoningLengthMin,
        int reasoningLengthMax,
        boolean alertNoRuleMatch,
        double dominantRuleThreshold,
        boolean verifyDeterminism,
        boolean toolWhitelistEnforced,
        Set<String> toolWhitelist,
        int maxToolCallsPerDecision,
        boolean confirmDestructiveTools,
        Set<String> destructiveToolPatterns) {

    /**
     * Null collections become empty ones; List.copyOf and Set.copyOf give unmodifiable copies,
     * drop duplicate set entries, and throw NullPointerException if any element is null.
     */
    public DecisionGuardConfig {
        outputRules = outputRules == null ? List.of() : List.copyOf(outputRules);
        toolWhitelist = toolWhitelist == null ? Set.of() : Set.copyOf(toolWhitelist);
        destructiveToolPatterns = destructiveToolPatterns == null ? Set.of() : Set.copyOf(destructiveToolPatterns);
    }

    /** The built-in thresholds. */
    public static DecisionGuardConfig defaults() {
        // Arguments are positional and must follow the record component order, e.g. 2 is
        // minOutputBytes, 10_000 is reasoningLengthMax and the final set is
        // destructiveToolPatterns; the whitelist starts empty and unenforced.
        return new DecisionGuardConfig(
                2, 10.0, 20, 100, 0.3, List.of(),
                true, 0.3, 0.5, 10, 10_000,
                true, 0.9, true,
                false, Set.of(), 10, true,
                Set.of("delete", "drop", "truncate", "remove", "destroy", "purge"));
    }

    /** Defaults overridden by the keys present in {@code m} (same names as {@link #toMap()}). */
    public static DecisionGuardConfig fromMap(Map<String, Object> m) {
        DecisionGuardConfig d = defaults();
        // A null map simply yields the defaults.
        if (m == null) return d;
        // Scalar keys fall back to the default when absent or mapped to null. Collection keys are
        // tested with containsKey instead, so a key present with a null or non-iterable value
        // gives an empty collection, not the default.
        return new DecisionGuardConfig(
                intOf(m, "minOutputBytes", d.minOutputBytes),
                dblOf(m, "outputSizeRatioAlert", d.outputSizeRatioAlert),
                intOf(m, "maxConsecutiveSameOutcome", d.maxConsecutiveSameOutcome),
                intOf(m, "divergenceWindow", d.divergenceWindow),
                dblOf(m, "divergenceThreshold", d.divergenceThreshold),
                m.containsKey("outputRules") ? rulesOf(m.get("outputRules")) : d.outputRules,
                boolOf(m, "detectContradiction", d.detectContradiction),
                dblOf(m, "cosineThreshold", d.cosineThreshold),
                dblOf(m, "minConfidence", d.minConfidence),
                intOf(m, "reasoningLengthMin", d.reasoningLengthMin),
                intOf(m, "reasoningLengthMax", d.reasoningLengthMax),
                boolOf(m, "alertNoRuleMatch", d.alertNoRuleMatch),
                dblOf(m, "dominantRuleThreshold", d.dominantRuleThreshold),
                boolOf(m, "verifyDeterminism", d.verifyDeterminism),
                boolOf(m, "toolWhitelistEnforced", d.toolWhitelistEnforced),
                m.containsKey("toolWhitelist") ? setOf(m.get("toolWhitelist")) : d.toolWhitelist,
                intOf(m, "maxToolCallsPerDecision", d.maxToolCallsPerDecision),
                boolOf(m, "confirmDestructiveTools", d.confirmDestructiveTools),
                m.containsKey("destructiveToolPatterns") ? setOf(m.get("destructiveToolPatterns")) : d.destructiveToolPatterns);
    }

    /** All settings as a JSON-ready map. */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so serialised output lists keys in record order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("minOutputBytes", minOutputBytes);
        m.put("outputSizeRatioAlert", outputSizeRatioAlert);
        m.put("maxConsecutiveSameOutcome", maxConsecutiveSameOutcome);
        m.put("divergenceWindow", divergenceWindow);
        m.put("divergenceThreshold", divergenceThreshold);
        // Rules are flattened into maps with the keys rulesOf reads back; a rule with a null topic
        // or action returns through fromMap as "*" or "warn".
        List<Map<String, Object>> rules = new ArrayList<>();
        for (OutputRule r : outputRules) {
            Map<String, Object> rm = new LinkedHashMap<>();
            rm.put("id", r.id());
            rm.put("name", r.name());
            rm.put("topic", r.topic());
            rm.put("condition", r.condition());
            rm.put("action", r.action());
            rm.put("message", r.message());
            rules.add(rm);
        }
        m.put("outputRules", rules);
        m.put("detectContradiction", detectContradiction);
        m.put("cosineThreshold", cosineThreshold);
        m.put("minConfidence", minConfidence);
        m.put("reasoningLengthMin", reasoningLengthMin);
        m.put("reasoningLengthMax", reasoningLengthMax);
        m.put("alertNoRuleMatch", alertNoRuleMatch);
        m.put("dominantRuleThreshold", dominantRuleThreshold);
        m.put("verifyDeterminism", verifyDeterminism);
        m.put("toolWhitelistEnforced", toolWhitelistEnforced);
        // Set.copyOf has no defined iteration order, so this list's order may differ from the
        // order the set was supplied in.
        m.put("toolWhitelist", List.copyOf(toolWhitelist));
        m.put("maxToolCallsPerDecision", maxToolCallsPerDecision);
        m.put("confirmDestructiveTools", confirmDestructiveTools);
        m.put("destructiveToolPatterns", List.copyOf(destructiveToolPatterns));
        return m;
    }

    private static int intOf(Map<String, Object> m, String k, int def) {
        Object v = m.get(k);
        // Numbers are truncated by intValue, e.g. 2.9 gives 2; strings are trimmed and parsed, so
        // " 15 " gives 15, while an unparsable string throws NumberFormatException out of fromMap.
        if (v instanceof Number n) return n.intValue();
        return v == null ? def : Integer.parseInt(String.valueOf(v).trim());
    }

    private static double dblOf(Map<String, Object> m, String k, double def) {
        Object v = m.get(k);
        if (v instanceof Number n) return n.doubleValue();
        // Same coercion as intOf for doubles; "0.25" parses to 0.25 and a bad string throws.
        return v == null ? def : Double.parseDouble(String.valueOf(v).trim());
    }

    private static boolean boolOf(Map<String, Object> m, String k, boolean def) {
        Object v = m.get(k);
        // For strings only "true" in any case yields true, so "yes" or "1" becomes false rather
        // than failing.
        if (v instanceof Boolean b) return b;
        return v == null ? def : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    private static Set<String> setOf(Object v) {
        Set<String> out = new LinkedHashSet<>();
        // A non-iterable value such as a single string yields an empty set; null elements are
        // skipped and others are stringified, e.g. 5 becomes "5".
        if (v instanceof Iterable<?> it) {
            for (Object o : it) if (o != null) out.add(String.valueOf(o));
        }
        return out;
    }

    private static List<OutputRule> rulesOf(Object v) {
        List<OutputRule> out = new ArrayList<>();
        if (v instanceof Iterable<?> it) {
            for (Object o : it) {
                // Entries that are not maps or lack a condition are dropped silently; id, name and
                // message may stay null.
                if (!(o instanceof Map<?, ?> rm) || rm.get("condition") == null) continue;
                out.add(new OutputRule(str(rm.get("id")), str(rm.get("name")),
                        rm.get("topic") == null ? "*" : String.valueOf(rm.get("topic")),
                        String.valueOf(rm.get("condition")),
                        rm.get("action") == null ? "warn" : String.valueOf(rm.get("action")),
                        str(rm.get("message"))));
            }
        }
        return out;
    }

    private static String str(Object o) {
        // Keeps null as null, where String.valueOf would give the text "null".
        return o == null ? null : String.valueOf(o);
    }
}
