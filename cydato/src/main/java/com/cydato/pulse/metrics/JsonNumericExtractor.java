package com.cydato.pulse.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-time numeric field walker.
 *
 * <p>Walks the top level of a small JSON object payload and returns
 * every numeric leaf, plus the numeric leaves of a top-level
 * {@code data} object (as {@code data.<name>}).
 *
 * <p>Strict projection (no semantic inference). Booleans, arrays and
 * other nested objects are skipped to keep the cost bounded per event.
 *
 * <p>The extractor never throws on malformed JSON; it returns null instead.
 */
final class JsonNumericExtractor {

    private JsonNumericExtractor() {}

    /** Result: dot-flattened numeric paths. */
    record NumericExtraction(Map<String, Double> fields) {}

    /**
     * Parse {@code payloadStr} as JSON object and walk its top level.
     *
     * @param payloadStr raw JSON payload \u2014 may be null/empty
     * @param mapper     {@link ObjectMapper} instance
     * @param fieldLimit hard cap on the number of fields to capture per event
     * @return numeric extraction, or null on empty input, parse failure, non-object payload
     *         or when no numeric field was found
     */
    static NumericExtraction extract(String payloadStr, ObjectMapper mapper, int fieldLimit) {
        // A fieldLimit of zero or less returns null before any parsing.
        if (payloadStr == null || payloadStr.isBlank() || fieldLimit <= 0) return null;
        JsonNode root;
        try {
            root = mapper.readTree(payloadStr);
        } catch (Exception ignored) {
            return null;
        }
        // Array and scalar roots return null; only an object's fields are walked.
        if (root == null || !root.isObject()) return null;

        Map<String, Double> fields = new LinkedHashMap<>();
        walkObject(root, "", fields, fieldLimit);
        return fields.isEmpty() ? null : new NumericExtraction(fields);
    }

    private static void walkObject(JsonNode node, String prefix,
                                   Map<String, Double> out, int limit) {
        // The cap is shared between the top level and data, and fields are kept in payload order.
        // With limit 2, {"a":1,"b":2,"data":{"c":3}} yields only a and b.
        if (out.size() >= limit) return;
        Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
        while (iter.hasNext() && out.size() < limit) {
            Map.Entry<String, JsonNode> entry = iter.next();
            String name = entry.getKey();
            JsonNode child = entry.getValue();
            String fullName = prefix.isEmpty() ? name : prefix + "." + name;
            if (child.isNumber()) {
                double v = child.asDouble();
                // Numbers too large for a double become infinite and are dropped, as is NaN.
                if (isFinite(v)) out.put(fullName, v);
            } else if (child.isTextual()) {
                // Numbers sent as strings are parsed when they look numeric.
                String txt = child.asText();
                // The gate stops parseDouble from accepting text like "NaN", "Infinity", hex
                // forms, "1d" or padded whitespace.
                if (looksNumeric(txt)) {
                    try {
                        double v = Double.parseDouble(txt);
                        if (isFinite(v)) out.put(fullName, v);
                    } catch (NumberFormatException ignored) {}
                }
            } else if (child.isObject() && "data".equals(name) && prefix.isEmpty()) {
                // Descend into the top-level "data" object under the "data." prefix.
                walkObject(child, "data", out, limit);
            }
        }
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static boolean looksNumeric(String txt) {
        if (txt == null || txt.isEmpty()) return false;
        int i = 0;
        if (txt.charAt(0) == '-' || txt.charAt(0) == '+') i++;
        boolean hasDigit = false;
        boolean dotSeen = false;
        for (; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (c >= '0' && c <= '9') { hasDigit = true; continue; }
            if (c == '.' && !dotSeen) { dotSeen = true; continue; }
            // An exponent is accepted once a digit has been seen and the rest is left to
            // parseDouble. "1e" passes here, then throws, and is ignored.
            if (c == 'e' || c == 'E') return hasDigit;
            return false;
        }
        return hasDigit;
    }
}
