/*
 * Checks a dry-run against its expected outcomes and builds a pass or fail report. evaluate
 * indexes the traces by node label. For each node that has expectations, it flattens that node's
 * trace into a map-based surface. Each JSON path is resolved on that surface with resolvePath and
 * checked by evaluateOne, which picks an operator from the expectation's shape. Per-assertion
 * results roll up into a node verdict, and node verdicts roll up into an overall verdict through
 * computeOverall. No state is kept between calls apart from the shared ObjectMapper, so each call
 * is independent.
 */
package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Pure, side-effect-free evaluator of a template's per-node
 * {@code expectedReasoning} block against the {@link DryRunExecutor.NodeTrace}
 * captured from a dry-run.
 *
 * <h2>Expectation DSL</h2>
 * {@code expectedReasoning: { nodeLabel: { jsonPath: expectation } } } where
 * {@code expectation} is one of:
 * <ul>
 *   <li>A concrete value &mdash; "equals" check.</li>
 *   <li>A map with an {@code op} key and a {@code value} key.</li>
 *   <li>A map with exactly one operator key:
 *     <ul>
 *       <li>{@code equals} &mdash; equality (numbers compared as doubles).</li>
 *       <li>{@code notEquals} &mdash; inverse of {@code equals}.</li>
 *       <li>{@code matches} &mdash; regex via {@link java.util.regex.Matcher#find()}.</li>
 *       <li>{@code contains} &mdash; string substring, list membership or map key.</li>
 *       <li>{@code gt}/{@code gte}/{@code lt}/{@code lte} &mdash; numeric compares.</li>
 *       <li>{@code in} &mdash; value must equal any of the listed candidates.</li>
 *       <li>{@code exists} &mdash; path must resolve (not null).</li>
 *     </ul>
 *   </li>
 * </ul>
 *
 * <h2>JSON path dialect</h2>
 * Minimal: dot-separated keys plus {@code [N]} array indexes. Examples:
 * - {@code confidence}                        &rarr; root field
 * - {@code risk.band}                         &rarr; nested
 * - {@code entities[0].name}                  &rarr; indexed array
 * - {@code toolCalls[0].toolSlug}             &rarr; first tool call's slug
 *
 * <p>No wildcards, no filters, no recursive descent.
 */
public final class ExpectationEvaluator {

    /**
     * Used only by buildNodeSurface, to parse an output payload that looks like a JSON object into
     * a map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only static methods are exposed, so there are no instances.
     */
    private ExpectationEvaluator() {}

    // -----------------------------------------------------------------------
    // Verdict primitives
    // -----------------------------------------------------------------------

    /** Per-node verdict. */
    public enum NodeVerdict {
        PASS,
        /**
         * Set when at least one assertion on a node passed and at least one failed.
         */
        PARTIAL,
        FAIL,
        /**
         * Set when a label in the expectations has no matching trace.
         */
        MISSING_NODE
    }

    /**
     * Per-assertion result.
     *
     * @param path      the JSON path evaluated
     * @param expected  the expectation object (operator-map or concrete)
     * @param actual    the value actually resolved (may be null)
     * @param passed    whether the assertion succeeded
     * @param message   optional human-readable explanation
     */
    public record AssertionResult(
            String path,
            Object expected,
            Object actual,
            boolean passed,
            String message) {

        /**
         * The message key is left out when it is null, and LinkedHashMap keeps the keys in the
         * order they are put.
         */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("path", path);
            m.put("expected", expected);
            m.put("actual", actual);
            m.put("passed", passed);
            if (message != null) m.put("message", message);
            return m;
        }
    }

    /**
     * Per-node report: verdict + per-assertion detail.
     */
    public record NodeReport(
            String nodeLabel,
            NodeVerdict verdict,
            List<AssertionResult> assertions) {

        public NodeReport {
            // A null list becomes empty, and List.copyOf stores an unmodifiable copy that rejects
            // null elements.
            assertions = List.copyOf(Objects.requireNonNullElse(assertions, List.of()));
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeLabel", nodeLabel);
            // The verdict is written as its enum constant name, for example "PARTIAL".
            m.put("verdict", verdict.name());
            List<Map<String, Object>> arr = new ArrayList<>(assertions.size());
            for (AssertionResult a : assertions) arr.add(a.toJson());
            m.put("assertions", arr);
            return m;
        }
    }

    /**
     * Whole-template report.
     */
    public record Report(
            NodeVerdict overallVerdict,
            List<NodeReport> perNode) {

        public Report {
            // As in NodeReport, null becomes an empty list and an unmodifiable copy is stored.
            perNode = List.copyOf(Objects.requireNonNullElse(perNode, List.of()));
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("overallVerdict", overallVerdict.name());
            List<Map<String, Object>> arr = new ArrayList<>(perNode.size());
            for (NodeReport n : perNode) arr.add(n.toJson());
            m.put("perNode", arr);
            return m;
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Evaluate per-node expectations against a dry-run trace.
     *
     * @param traces               per-node traces from {@link DryRunExecutor}
     * @param expectationsByNode   nodeLabel &rarr; (JSON path &rarr; expectation)
     * @return full report (never null)
     */
    public static Report evaluate(List<DryRunExecutor.NodeTrace> traces,
                                  Map<String, Map<String, Object>> expectationsByNode) {
        // Both arguments are required, so a null fails fast with the parameter name instead of
        // failing inside the loops.
        Objects.requireNonNull(traces, "traces");
        Objects.requireNonNull(expectationsByNode, "expectationsByNode");

        Map<String, DryRunExecutor.NodeTrace> byLabel = new LinkedHashMap<>();
        // putIfAbsent keeps the first trace for each label, so later traces with a duplicate label
        // are ignored.
        for (DryRunExecutor.NodeTrace t : traces) byLabel.putIfAbsent(t.nodeLabel(), t);

        List<NodeReport> reports = new ArrayList<>(expectationsByNode.size());
        for (Map.Entry<String, Map<String, Object>> entry : expectationsByNode.entrySet()) {
            String label = entry.getKey();
            Map<String, Object> paths = entry.getValue();
            DryRunExecutor.NodeTrace trace = byLabel.get(label);
            if (trace == null) {
                // A node that was never reached gets a single failed assertion with path "*",
                // which carries the node's whole path map as the expected value.
                reports.add(new NodeReport(label, NodeVerdict.MISSING_NODE,
                        List.of(new AssertionResult("*", paths, null, false,
                                "Node '" + label + "' was not reached during dry-run"))));
                continue;
            }
            // The surface is built once per node and shared by all of that node's path checks.
            Map<String, Object> surface = buildNodeSurface(trace);
            List<AssertionResult> results = new ArrayList<>(paths.size());
            int pass = 0;
            for (Map.Entry<String, Object> pe : paths.entrySet()) {
                results.add(evaluateOne(pe.getKey(), pe.getValue(), surface));
                // Reads back the result just added, so the pass count stays in step with the
                // results list.
                if (results.get(results.size() - 1).passed()) pass++;
            }
            NodeVerdict v;
            // A node with an empty path map passes. Otherwise, with three assertions, three passes
            // give PASS, two give PARTIAL and zero give FAIL.
            if (results.isEmpty()) {
                v = NodeVerdict.PASS;
            } else if (pass == results.size()) {
                v = NodeVerdict.PASS;
            } else if (pass == 0) {
                v = NodeVerdict.FAIL;
            } else {
                v = NodeVerdict.PARTIAL;
            }
            reports.add(new NodeReport(label, v, results));
        }

        NodeVerdict overall = computeOverall(reports);
        return new Report(overall, reports);
    }

    /**
     * Folds node verdicts into flags. PARTIAL sets both the pass and the fail flag, so it always
     * yields an overall PARTIAL. A missing node only decides the result when no node passed or
     * failed: [PASS, MISSING_NODE] gives PASS, [FAIL, MISSING_NODE] gives FAIL, and [MISSING_NODE]
     * alone gives MISSING_NODE.
     */
    private static NodeVerdict computeOverall(List<NodeReport> reports) {
        // With no node expectations at all, the overall result passes.
        if (reports.isEmpty()) return NodeVerdict.PASS;
        boolean anyFail = false;
        boolean anyPass = false;
        boolean anyMissing = false;
        for (NodeReport r : reports) {
            switch (r.verdict()) {
                case PASS -> anyPass = true;
                case PARTIAL -> { anyFail = true; anyPass = true; }
                case FAIL -> anyFail = true;
                case MISSING_NODE -> anyMissing = true;
            }
        }
        if (anyMissing && !anyPass && !anyFail) return NodeVerdict.MISSING_NODE;
        if (anyFail && anyPass) return NodeVerdict.PARTIAL;
        if (anyFail) return NodeVerdict.FAIL;
        return NodeVerdict.PASS;
    }

    // -----------------------------------------------------------------------
    // Node surface and evaluation primitive
    // -----------------------------------------------------------------------

    /**
     * Build a JSON-like surface the path evaluator walks.
     */
    private static Map<String, Object> buildNodeSurface(DryRunExecutor.NodeTrace trace) {
        // Key order matters here. Parsed payload fields go in first, then the raw output, then the
        // trace fields. The trace fields use put, so they overwrite any payload key with the same
        // name, such as a payload "confidence".
        Map<String, Object> surface = new LinkedHashMap<>();
        if (trace.outputPayload() != null) {
            String s = trace.outputPayload().trim();
            // Only a trimmed payload wrapped in braces is parsed. Any parse failure is swallowed,
            // and the node is still evaluated on the trace fields.
            if (s.startsWith("{") && s.endsWith("}")) {
                try {
                    surface.putAll(MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {}));
                } catch (Exception ignored) {
                    // keep the trace surface only
                }
            }
            // The raw payload string is exposed as "output" unless the parsed JSON already had an
            // "output" key.
            surface.putIfAbsent("output", trace.outputPayload());
        }
        surface.put("reasoning", trace.reasoning());
        surface.put("actions", trace.actions());
        surface.put("toolCalls", trace.toolCalls());
        surface.put("confidence", trace.confidence());
        surface.put("durationMs", trace.durationMs());
        surface.put("status", trace.status());
        return surface;
    }

    /**
     * Resolves the path before reading the expectation, so a malformed path fails the assertion
     * with the parser's message and never throws. An expectation map with an "op" key uses that op
     * and its "value" entry. A one-key map whose key is a known op uses that key, for example
     * {"gte": 0.8} gives op "gte" and value 0.8. Anything else is compared with equals as a whole,
     * so {"band": "high"} must equal the resolved value.
     */
    private static AssertionResult evaluateOne(String path, Object expected, Map<String, Object> surface) {
        Object actual;
        try {
            actual = resolvePath(surface, path);
        } catch (IllegalArgumentException e) {
            return new AssertionResult(path, expected, null, false,
                    "Invalid path: " + e.getMessage());
        }
        String op;
        Object expectedValue;
        // An "op" key takes precedence even when the map has other keys, and any key other than
        // "value" is ignored.
        if (expected instanceof Map<?, ?> m && m.containsKey("op")) {
            // Lowercasing lets "notEquals" reach the "notequals" case. String.valueOf turns a null
            // op into "null", which falls to the unknown-operator branch.
            op = String.valueOf(m.get("op")).toLowerCase(Locale.ROOT);
            expectedValue = m.get("value");
        } else if (expected instanceof Map<?, ?> mm && mm.size() == 1) {
            Map<String, Object> em = (Map<String, Object>) mm;
            String soleKey = em.keySet().iterator().next().toLowerCase(Locale.ROOT);
            if (isKnownOp(soleKey)) {
                op = soleKey;
                // The value is fetched with the original key, because soleKey was lowercased and
                // may differ in case.
                expectedValue = em.get(em.keySet().iterator().next());
            } else {
                op = "equals";
                expectedValue = expected;
            }
        } else {
            op = "equals";
            expectedValue = expected;
        }
        AssertionResult result;
        switch (op) {
            case "equals" -> result = check(path, expectedValue, actual, valuesEqual(actual, expectedValue), null);
            case "notequals" -> result = check(path, expectedValue, actual, !valuesEqual(actual, expectedValue), null);
            case "contains" -> result = check(path, expectedValue, actual,
                    contains(actual, expectedValue), null);
            case "matches" -> result = matches(path, expectedValue, actual);
            case "gt" -> result = numericCompareGt(path, expectedValue, actual);
            case "gte" -> result = numericCompareGte(path, expectedValue, actual);
            case "lt" -> result = numericCompareLt(path, expectedValue, actual);
            case "lte" -> result = numericCompareLte(path, expectedValue, actual);
            // A non-list value always fails, with an explanatory message. A list passes when any
            // element equals the actual value under valuesEqual.
            case "in" -> result = check(path, expectedValue, actual,
                    expectedValue instanceof List<?> list && containsMember(list, actual),
                    expectedValue instanceof List ? null : "Expected 'in' value must be a list");
            // exists ignores the expected value and only requires the path to resolve to a
            // non-null value.
            case "exists" -> result = check(path, expectedValue, actual, actual != null, null);
            // Reached only through the "op" form, because the one-key form already filtered out
            // unknown keys. The original expectation object is reported here.
            default -> result = new AssertionResult(path, expected, actual, false,
                    "Unknown operator: " + op);
        }
        return result;
    }

    private static AssertionResult check(String path, Object expected, Object actual, boolean passed, String msg) {
        return new AssertionResult(path, expected, actual, passed, msg);
    }

    /**
     * Names are in lowercase because callers lowercase the key before the lookup.
     */
    private static boolean isKnownOp(String op) {
        return switch (op) {
            case "equals", "notequals", "contains", "matches", "gt", "gte",
                    "lt", "lte", "in", "exists" -> true;
            default -> false;
        };
    }

    /**
     * Uses find, so the regex can match anywhere in the value. "high" matches "very high", and
     * anchors are needed for a full match. Non-string values are compared through String.valueOf,
     * so the number 42 is tested as "42". The pattern is compiled on every call.
     */
    private static AssertionResult matches(String path, Object expected, Object actual) {
        if (!(expected instanceof String regex)) {
            return new AssertionResult(path, expected, actual, false,
                    "'matches' expects a regex string");
        }
        if (actual == null) {
            return new AssertionResult(path, expected, null, false, "Path resolved to null");
        }
        try {
            boolean ok = Pattern.compile(regex).matcher(String.valueOf(actual)).find();
            return new AssertionResult(path, expected, actual, ok, null);
        } catch (PatternSyntaxException e) {
            return new AssertionResult(path, expected, actual, false,
                    "Invalid regex: " + e.getMessage());
        }
    }

    private static AssertionResult numericCompareGt(String path, Object expected, Object actual) {
        return numericCompareCmp(path, expected, actual, 1);
    }

    private static AssertionResult numericCompareGte(String path, Object expected, Object actual) {
        return numericCompareCmp(path, expected, actual, 2);
    }

    private static AssertionResult numericCompareLt(String path, Object expected, Object actual) {
        return numericCompareCmp(path, expected, actual, -1);
    }

    private static AssertionResult numericCompareLte(String path, Object expected, Object actual) {
        return numericCompareCmp(path, expected, actual, -2);
    }

    /**
     * The mode encodes the operator: 1 is gt, 2 is gte, -1 is lt and -2 is lte. The actual value
     * is on the left, so for actual 0.9 and expected "0.8" both sides parse to doubles, cmp is
     * positive, and gt passes.
     */
    private static AssertionResult numericCompareCmp(String path, Object expected, Object actual, int mode) {
        Double a = toDouble(actual);
        Double e = toDouble(expected);
        if (a == null || e == null) {
            return new AssertionResult(path, expected, actual, false,
                    "Both sides must be numeric");
        }
        int cmp = Double.compare(a, e);
        boolean ok = switch (mode) {
            case 1 -> cmp > 0;
            case 2 -> cmp >= 0;
            case -1 -> cmp < 0;
            case -2 -> cmp <= 0;
            default -> false;
        };
        return new AssertionResult(path, expected, actual, ok, null);
    }

    /**
     * Numbers are widened to double and strings are parsed after trimming. Any other type, or a
     * non-numeric string, gives null, which the comparison reports as non-numeric.
     */
    private static Double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Two numbers compare as doubles, so Integer 1 equals Double 1.0. A number against a string
     * compares the string with String.valueOf of the number, so "1" equals Integer 1 but not
     * Double 1.0, whose text is "1.0". All other pairs use equals.
     */
    private static boolean valuesEqual(Object a, Object b) {
        if (a == null) return b == null;
        if (b == null) return false;
        // Numeric equality across Long/Integer/Double via double comparison
        if (a instanceof Number an && b instanceof Number bn) {
            return Double.compare(an.doubleValue(), bn.doubleValue()) == 0;
        }
        if (a instanceof String as && b instanceof Number bn) {
            return as.equals(String.valueOf(bn));
        }
        if (a instanceof Number an && b instanceof String bs) {
            return bs.equals(String.valueOf(an));
        }
        return a.equals(b);
    }

    /**
     * The semantics depend on the actual value's type. For a string, the needle's text is searched
     * as a substring. For a list, an element must equal the needle under valuesEqual. For a map,
     * the needle's text must be a key. Any other type, or a null on either side, gives false.
     */
    private static boolean contains(Object actual, Object needle) {
        if (actual == null || needle == null) return false;
        if (actual instanceof String s) return s.contains(String.valueOf(needle));
        if (actual instanceof List<?> list) {
            for (Object o : list) if (valuesEqual(o, needle)) return true;
            return false;
        }
        if (actual instanceof Map<?, ?> m) {
            return m.containsKey(String.valueOf(needle));
        }
        return false;
    }

    /**
     * Compares with valuesEqual, so an "in" list of [1, 2] accepts the numbers 1 or 1.0.
     */
    private static boolean containsMember(List<?> list, Object actual) {
        for (Object o : list) if (valuesEqual(o, actual)) return true;
        return false;
    }

    // -----------------------------------------------------------------------
    // JSON path resolution
    // -----------------------------------------------------------------------

    /**
     * Resolve a JSON path against a JSON-like root map / list tree.
     * Supported tokens:
     *   - keys separated by '.'  (e.g. {@code risk.band})
     *   - array indexes in square brackets (e.g. {@code entities[0].name}).
     *
     * Returns the root for a null or blank path, null for any missing segment;
     * throws {@link IllegalArgumentException} for malformed paths.
     */
    static Object resolvePath(Object root, String path) {
        // A blank path returns the whole root, so an assertion on "" compares against the entire
        // node surface.
        if (path == null || path.isBlank()) return root;
        Object cur = root;
        int i = 0;
        int n = path.length();
        while (i < n) {
            // skip '.' separators
            if (path.charAt(i) == '.') {
                i++;
                continue;
            }
            // array index
            if (path.charAt(i) == '[') {
                // Any text up to the next ']' is taken as the index, so "[ 1]" or "[x]" fails
                // integer parsing and throws.
                int close = path.indexOf(']', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Unclosed '[' at " + i);
                }
                String idxStr = path.substring(i + 1, close);
                int idx;
                try {
                    idx = Integer.parseInt(idxStr);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(
                            "Expected integer index in brackets, got '" + idxStr + "'");
                }
                if (cur instanceof List<?> list) {
                    // A negative index or one past the end resolves to null and does not throw.
                    if (idx < 0 || idx >= list.size()) return null;
                    cur = list.get(idx);
                } else {
                    // Indexing anything other than a list resolves to null.
                    return null;
                }
                i = close + 1;
                continue;
            }
            // key segment up to next delimiter
            int end = i;
            while (end < n && path.charAt(end) != '.' && path.charAt(end) != '[') end++;
            String key = path.substring(i, end);
            if (key.isEmpty()) {
                throw new IllegalArgumentException("Empty segment at " + i);
            }
            if (cur instanceof Map<?, ?> m) {
                // A missing key gives null, and any later segment then finds a non-container and
                // returns null. For "toolCalls[0].toolSlug", "toolCalls" must be a list, element 0
                // must be a map, and its "toolSlug" entry is returned.
                cur = m.get(key);
            } else {
                return null;
            }
            i = end;
        }
        return cur;
    }
}
