package com.cydato.pulse.api.template;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Scopes a {@code PipelineTemplate}'s topic references with the
 * {@code <templateId>-<deployId>} prefix so two deployments of the
 * <em>same</em> template never share a Kafka topic.
 *
 * <p>The helper is idempotent: passing an already-scoped name
 * returns it unchanged, so callers can invoke {@link #scope}
 * repeatedly without double-prefixing.
 */
public final class TopicNamer {

    /** Maximum length of a scoped topic name; longer names are truncated. */
    public static final int MAX_LENGTH = 220;

    private static final Pattern NON_KEBAB =
            Pattern.compile("[^a-z0-9]+");

    private TopicNamer() {}

    /**
     * Scope a single topic name with {@code <templateId>-<deployId>} —
     * idempotent: a name already starting with that prefix is not
     * prefixed again. All three inputs are sanitised (lower-cased,
     * runs of characters outside [a-z0-9] replaced by a dash,
     * leading/trailing dashes stripped).
     *
     * @throws IllegalArgumentException when any of the inputs is
     *                                  null/blank or sanitises to an
     *                                  empty string
     */
    public static String scope(String templateId, String deployId, String declared) {
        // All three inputs are sanitised before anything else, so a blank or all-symbol name
        // throws even when it already carries the prefix.
        String t = sanitise(templateId, "templateId");
        String d = sanitise(deployId, "deployId");
        String s = sanitise(declared, "declared");
        // Example: ("Orders", "Dep 1", "Inbox / New!") gives prefix "orders-dep-1-" and result
        // "orders-dep-1-inbox-new".
        String prefix = t + "-" + d + "-";
        // Idempotency: a name that already carries the
        // {templateId}-{deployId}- prefix is not prefixed again.
        if (declared.startsWith(prefix)) {
            // The sanitised name is returned here with only the length clamp applied.
            return clamp(s);
        }
        // Sanitise first, then check the prefix — a name like
        // "Inbox / New!" sanitises to "inbox-new" — re-prefixing the
        // raw string would skip the kebab conversion.
        if (s.startsWith(prefix)) return clamp(s);
        // Truncation keeps the first MAX_LENGTH characters, so a long declared name loses its end
        // while the prefix stays intact.
        return clamp(prefix + s);
    }

    /**
     * Rewrite the {@code declaredByKey} map's values so every node
     * key maps to a {@code <templateId>-<deployId>} scoped variant.
     *
     * <p>The result drops nothing — keys that receive a {@code null}
     * value pass through as {@code null} (callers can decide whether
     * to filter or fail). A {@code null} map yields an empty map.
     */
    public static Map<String, String> scopeAll(String templateId, String deployId,
                                                Map<String, String> declaredByKey) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>(
                declaredByKey == null ? 0 : declaredByKey.size());
        if (declaredByKey == null) return out;
        for (var e : declaredByKey.entrySet()) {
            String v = e.getValue();
            // Null values stay null, but a blank non-null value makes scope throw and aborts the
            // whole map.
            out.put(e.getKey(), v == null ? null : scope(templateId, deployId, v));
        }
        return out;
    }

    private static String sanitise(String raw, String label) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        // Kafka accepts [a-zA-Z0-9._-]; we narrow to lowercase kebab.
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        // Runs of any other characters, dots and underscores included, collapse to a single dash.
        String kebab = NON_KEBAB.matcher(lower).replaceAll("-");
        // Trim leading + trailing dashes.
        int start = 0, end = kebab.length();
        while (start < end && kebab.charAt(start) == '-') start++;
        while (end > start && kebab.charAt(end - 1) == '-') end--;
        String trimmed = kebab.substring(start, end);
        // Reached when the input holds no [a-z0-9] characters at all, e.g. "___".
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(label + " sanitises to empty: \"" + raw + "\"");
        }
        return trimmed;
    }

    private static String clamp(String s) {
        return s.length() <= MAX_LENGTH ? s : s.substring(0, MAX_LENGTH);
    }
}
