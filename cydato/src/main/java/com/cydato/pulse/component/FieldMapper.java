package com.cydato.pulse.component;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves field-mapping expressions against an inbound payload (as a
 * {@link Map}).
 *
 * <p>A {@code fieldMapping} is a {@link Map Map&lt;String,String&gt;} from a
 * variable name to an <em>expression string</em> pulled from the payload.
 *
 * <p><strong>Expression grammar</strong>:
 *
 * <ul>
 *   <li><strong>JSON-path</strong> ({@code $.…}) — walks the payload map by
 *       {@code .} segments. Each segment is a map key or {@code key[N]} array
 *       index. Examples: {@code $.service}, {@code $.order.items[0].sku},
 *       {@code $.a.b.c}.</li>
 *   <li><strong>Literal</strong> ({@code 'value'}) — single-quoted constant
 *       returned without its quotes. Example: {@code 'production'}.</li>
 *   <li><strong>Fallback chain</strong> ({@code A | B | 'lit'}) — pipe-splits;
 *       tries each segment in order, returns the first non-null, non-empty
 *       result. Pipes inside single quotes are treated as literal characters.</li>
 *   <li><strong>{@code {{path}} …}</strong> — Mustache substitution inside a
 *       larger string; the path inside the braces has no {@code $.} prefix.</li>
 * </ul>
 *
 * <p>The mapper performs no validation of the expression grammar — malformed
 * paths simply resolve to {@code null}; the caller decides whether a null
 * value is fatal. The mapper is stateless and thread-safe.
 */
public final class FieldMapper {

    /** Single shared {@link ObjectMapper} — its bean-introspection cache is
     *  expensive to rebuild per call and the mapper is thread-safe. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static utility; not instantiable.
     */
    private FieldMapper() {}

    /**
     * Resolves a single expression against {@code payload} and returns the
     * stringified result.
     *
     * <p>{@code expression} supports the full grammar described in the class
     * Javadoc — JSON-path, literal, fallback chain, and Mustache
     * substitution. Returns {@code null} when no branch yields a value
     * (path missing, fallback chain exhausted, …).
     *
     * <p>JSON-path scalar values (strings, numbers, booleans) are stringified
     * via {@link JsonNode#asText()}. {@code null} JSON values return
     * {@code null}; arrays and objects return their JSON representation.
     *
     * @param expression the expression to resolve; {@code null} or
     *                   whitespace-only returns {@code null}
     * @param payload    the inbound payload map — never {@code null}
     * @return the resolved (stringified) value, or {@code null} if no branch
     *         produced one
     */
    public static String resolve(String expression, Map<String, Object> payload) {
        // Null and blank expressions both resolve to null, never to "".
        if (expression == null) {
            return null;
        }
        String trimmed = expression.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Mustache substitution takes priority — it's an opt-in inside a
        // larger expression and the fallback-chain pipes inside it must NOT
        // trigger a split.
        if (trimmed.contains("{{")) {
            return renderMustache(trimmed, payload);
        }
        // Any pipe makes this a fallback chain. Example: "$.env | 'dev'" yields the env value when
        // present and non-empty, otherwise "dev".
        if (trimmed.contains("|")) {
            for (String segment : splitFallback(trimmed)) {
                String s = resolveOne(segment.trim(), payload);
                // Empty results are skipped like nulls, so a '' segment never wins.
                if (s != null && !s.isEmpty()) {
                    return s;
                }
            }
            return null;
        }
        // Without a pipe an empty result, such as from '', comes back as "" rather than null.
        return resolveOne(trimmed, payload);
    }

    /**
     * Substitutes every {@code {{path}}} occurrence inside {@code template}
     * with its JSON-path value and returns the rendered string. JSON paths
     * that fail to resolve substitute the empty string — the same convention
     * Mustache uses for missing keys.
     */
    static String renderMustache(String template, Map<String, Object> payload) {
        // The 32 extra chars are only a starting capacity; the builder grows as needed.
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        final int len = template.length();
        while (i < len) {
            int start = template.indexOf("{{", i);
            if (start < 0) {
                out.append(template, i, len);
                break;
            }
            out.append(template, i, start);
            // Searching from start + 2 keeps "{{}}" a complete empty token.
            int end = template.indexOf("}}", start + 2);
            if (end < 0) {
                // Unterminated token — emit literally and finish.
                out.append(template, start, len);
                break;
            }
            // Whitespace inside the braces is ignored and an empty token renders as nothing.
            // Example: "Hi {{name}}!" with name missing renders "Hi !".
            String path = template.substring(start + 2, end).trim();
            if (!path.isEmpty()) {
                String resolved = walkJsonPath(path, payload);
                if (resolved != null) {
                    out.append(resolved);
                }
            }
            // Resume after the closing braces; the next pass copies the text up to the following
            // token verbatim.
            i = end + 2;
        }
        return out.toString();
    }

    /**
     * Bulk-resolves a {@code fieldMapping} through the same dispatch
     * {@link #resolve(String, Map)} uses, returning the successful resolutions
     * keyed by variable name. Variables that resolve to {@code null} are
     * omitted from the result.
     *
     * @param fieldMapping  the variable →
     *                      expression map; {@code null} rejected by
     *                      {@link Objects#requireNonNull}
     * @param payload       the inbound payload
     * @return a fresh, insertion-ordered {@link Map} containing only the
     *         variables that resolved to a non-null value
     */
    public static Map<String, String> resolveAll(Map<String, String> fieldMapping,
                                                  Map<String, Object> payload) {
        Objects.requireNonNull(fieldMapping, "fieldMapping");
        Objects.requireNonNull(payload, "payload");
        // Result order follows the iteration order of fieldMapping.
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fieldMapping.entrySet()) {
            String v = resolve(e.getValue(), payload);
            // Only null is dropped; an empty result, e.g. from a '' literal, is kept.
            if (v != null) {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    /** Resolves a single non-fallback, non-Mustache expression. */
    private static String resolveOne(String expr, Map<String, Object> payload) {
        if (expr.isEmpty()) {
            return null;
        }
        // A literal needs a quote at both ends, so a lone {@code '} is not one.
        if (expr.length() >= 2 && expr.charAt(0) == '\'' && expr.charAt(expr.length() - 1) == '\'') {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.startsWith("$.")) {
            return walkJsonPath(expr.substring(2), payload);
        }
        // Bare token — treated as a literal.
        return expr;
    }

    /** Walks {@code path} (without the leading {@code $.}) against
     *  {@code payload}, returning the stringified terminal value — or
     *  {@code null} if any segment is missing. */
    private static String walkJsonPath(String path, Map<String, Object> payload) {
        // The whole payload is converted to a tree on every call, so each Mustache token pays for
        // that conversion again.
        JsonNode node = MAPPER.valueToTree(payload);
        // Keys are split on every dot, so a key containing a dot cannot be addressed; "a..b" gives
        // an empty segment and resolves to null.
        for (String segment : path.split("\\.")) {
            if (segment.isEmpty()) {
                return null;
            }
            // Array index — {@code key[N]}.
            int bracket = segment.indexOf('[');
            if (bracket >= 0 && segment.endsWith("]")) {
                // For "items[0]" key is "items" and idx is 0; a non-integer index such as
                // "items[x]" resolves to null.
                String key = segment.substring(0, bracket);
                int idx;
                try {
                    idx = Integer.parseInt(segment.substring(bracket + 1, segment.length() - 1));
                }
                catch (NumberFormatException nfe) {
                    return null;
                }
                node = node.get(key);
                // Negative or past-the-end indexes and non-array values give null rather than
                // throwing.
                if (node == null || !node.isArray() || idx < 0 || idx >= node.size()) {
                    return null;
                }
                node = node.get(idx);
            }
            else {
                node = node.get(segment);
            }
            if (node == null) {
                return null;
            }
        }
        // JSON null is reported the same way as a missing value.
        if (node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.asText();
        }
        // Numbers and booleans become their text form, e.g. 3 becomes "3" and true becomes "true".
        if (node.isValueNode()) {
            return node.asText();
        }
        // Object or array — emit compact JSON.
        try {
            // Objects and arrays come back as compact JSON, e.g. {"a":1}.
            return MAPPER.writeValueAsString(node);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /** Pipe-splits {@code expr} while honouring single-quoted literals so a
     *  {@code |} inside {@code '…'} is not treated as a fallback separator. */
    private static List<String> splitFallback(String expr) {
        ArrayList<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            // Quotes toggle and cannot be escaped; an unmatched quote makes every later pipe
            // literal.
            if (c == '\'') {
                inQuote = !inQuote;
                cur.append(c);
            }
            else if (c == '|' && !inQuote) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            else {
                cur.append(c);
            }
        }
        // A trailing pipe adds no empty last segment; empty middle segments, as in "a||b", are
        // kept and resolve to null.
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
