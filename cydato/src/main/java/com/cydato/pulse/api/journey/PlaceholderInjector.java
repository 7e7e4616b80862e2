package com.cydato.pulse.api.journey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built-in {@link JourneyOutputExtractor} that performs <strong>literal
 * string substitution</strong> into a previously-extracted text target.
 * It is the JSON-declarative path for stitching together things extracted
 * separately — for example:
 *
 * <pre>
 * placeholderInjections: [
 *   {
 *     target:      "video_text",
 *     placeholder: "[EDIT] video URL (copy and paste when done)",
 *     value:       "$extracted.req_url"
 *   }
 * ]
 * </pre>
 *
 * <p>Here an earlier extractor has populated {@code video_text} with a
 * string containing the literal
 * {@code [EDIT] video URL (copy and paste when done)} token and a separate
 * {@code req_url} key with the real URL. This injector replaces the literal
 * token in {@code video_text} with that URL — no escape syntax required,
 * no template engine, just
 * {@link String#replace(CharSequence, CharSequence)}.
 *
 * <p>Value expressions supported:</p>
 * <ul>
 *   <li>{@code "$extracted.<key>"} — look up in {@code previouslyExtracted}.</li>
 *   <li>{@code "$config.<dotted.key>"} — look up in the resolved agent config.</li>
 *   <li>Anything else — used as the literal replacement string verbatim
 *       (so {@code value: "https://example.com"} just inserts that URL).</li>
 * </ul>
 *
 * <p>Bounds: {@code target} must be a string in the accumulator. If the
 * resolved {@code placeholder} substring is not present in the current
 * target text, the entry is treated as a no-op (no error).</p>
 *
 * <p>Failures inside an injection entry are absorbed — they leave the
 * placeholder intact rather than throwing — so a bad value expression
 * cannot take down the run.</p>
 */
public final class PlaceholderInjector implements JourneyOutputExtractor {

    private static final Logger log = LoggerFactory.getLogger(PlaceholderInjector.class);

    @Override
    public Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef) {
        return extract(templateId, resolvedConfig, journeyOutputDef, Map.of());
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef,
                                        Map<String, Object> previouslyExtracted) {
        Object injectionsObj = journeyOutputDef.get("placeholderInjections");
        if (!(injectionsObj instanceof List<?> list) || list.isEmpty()) {
            return Map.of();
        }

        // Track mutations to target keys. Multiple injections can target
        // the same key (each substitutes one placeholder); we apply them
        // sequentially.
        Map<String, String> rewrittenTargets = new LinkedHashMap<>();

        for (Object e : list) {
            if (!(e instanceof Map<?, ?> entry)) {
                continue;
            }
            try {
                applyOne((Map<String, Object>) entry, resolvedConfig,
                        previouslyExtracted, rewrittenTargets);
            } catch (Exception ex) {
                // Defensive — never tank the run over an injection bug.
                log.warn("Placeholder injection failed for '{}': {}",
                        templateId, ex.getMessage());
            }
        }

        // Return only the keys this injector touched.
        return new LinkedHashMap<>(rewrittenTargets);
    }

    @SuppressWarnings("unchecked")
    private void applyOne(Map<String, Object> entry,
                           Map<String, Object> resolvedConfig,
                           Map<String, Object> previouslyExtracted,
                           Map<String, String> rewrittenTargets) {
        String target = String.valueOf(entry.getOrDefault("target", ""));
        String placeholder = String.valueOf(entry.getOrDefault("placeholder", ""));
        String valueExpr = String.valueOf(entry.getOrDefault("value", ""));
        // A blank value is rejected, so an entry cannot replace a placeholder with "".
        if (target.isBlank() || placeholder.isBlank() || valueExpr.isBlank()) {
            log.warn("Skipping malformed placeholderInjection entry: "
                    + "target='{}' placeholder='{}' value='{}'",
                    target, placeholder, valueExpr);
            return;
        }

        // Rewrite a string field that already exists in either
        // rewrittenTargets (the working set) or previouslyExtracted.
        String currentText = rewrittenTargets.containsKey(target)
                ? rewrittenTargets.get(target)
                : (previouslyExtracted.get(target) instanceof String s
                        ? s : null);

        if (currentText == null) {
            log.debug("placeholderInjection target '{}' is not a string in "
                    + "the accumulator — skipping", target);
            return;
        }

        // Values resolve only against previouslyExtracted, so a rewrite made by one entry is never
        // visible as another entry's value.
        Object resolvedValue = resolve(valueExpr, resolvedConfig, previouslyExtracted);
        // An empty list becomes null here, and the null check below then leaves the placeholder
        // intact.
        if (resolvedValue instanceof java.util.List<?> list) {
            // Scalar semantics: use the first element of a list value.
            resolvedValue = list.isEmpty() ? null : list.get(0);
        }
        if (resolvedValue == null) {
            // No-op: leave the placeholder intact.
            log.debug("placeholderInjection value '{}' resolved to null — "
                    + "leaving placeholder '{}' intact", valueExpr, placeholder);
            return;
        }
        String replacement = String.valueOf(resolvedValue);
        // String.replace swaps every occurrence of the placeholder, not just the first.
        String rewritten = currentText.replace(placeholder, replacement);
        // Unchanged text is not recorded, so a target in which no placeholder was found is left
        // out of the result.
        if (rewritten.equals(currentText)) {
            log.debug("placeholderInjection placeholder '{}' not found in "
                    + "target '{}' — no change", placeholder, target);
            return;
        }
        rewrittenTargets.put(target, rewritten);
    }

    private Object resolve(String expr,
                            Map<String, Object> resolvedConfig,
                            Map<String, Object> extracted) {
        // An unknown "$" prefix also falls through below and is inserted verbatim as the
        // replacement.
        if (!expr.startsWith("$")) {
            // Literal value — use as-is.
            return expr;
        }
        if (expr.startsWith("$extracted.")) {
            return lookupDotted(expr.substring("$extracted.".length()), extracted);
        }
        if (expr.startsWith("$config.")) {
            return lookupDotted(expr.substring("$config.".length()), resolvedConfig);
        }
        // Unknown prefix — leave intact.
        return expr;
    }

    @SuppressWarnings("unchecked")
    private Object lookupDotted(String path, Map<String, Object> root) {
        if (path == null || path.isBlank()) return null;
        Object cur = root;
        for (String segment : path.split("\\.")) {
            if (cur instanceof Map<?, ?> m) {
                cur = ((Map<Object, Object>) m).get(segment);
            } else if (cur instanceof java.util.List<?> list) {
                // Allow indexed access so $extracted.urls.0 works when
                // the upstream extractor stored results as a list.
                try {
                    int idx = Integer.parseInt(segment);
                    // Example: "urls.1" on {urls: [a, b]} gives b. A negative or out-of-range
                    // index gives null, and so does a non-numeric segment on a list.
                    cur = (idx >= 0 && idx < list.size()) ? list.get(idx) : null;
                } catch (NumberFormatException nfe) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return cur;
    }
}
