package com.cydato.pulse.api.journey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chain multiple {@link JourneyOutputExtractor}s. Each runs in order; their contributions merge
 * into the final output, where later extractors <b>override</b> earlier ones for the same key.
 * <p>
 * Failures of any one extractor are logged and skipped — the chain still returns the values
 * collected so far.
 */
public final class CompositeJourneyOutputExtractor implements JourneyOutputExtractor {

    private static final Logger log = LoggerFactory.getLogger(CompositeJourneyOutputExtractor.class);

    private final List<JourneyOutputExtractor> extractors;

    public CompositeJourneyOutputExtractor(List<JourneyOutputExtractor> extractors) {
        // List.copyOf also rejects null elements, so a null inner extractor fails here rather than
        // during extraction.
        this.extractors = List.copyOf(Objects.requireNonNull(extractors, "extractors"));
    }

    public static CompositeJourneyOutputExtractor of(JourneyOutputExtractor... extractors) {
        return new CompositeJourneyOutputExtractor(List.of(extractors));
    }

    @Override
    public Map<String, Object> extract(String templateId,
                                       Map<String, Object> resolvedConfig,
                                       Map<String, Object> journeyOutputDef) {
        // Starts from an empty prior map, so this behaves like the chain-aware call with no
        // context.
        return extract(templateId, resolvedConfig, journeyOutputDef, Map.of());
    }

    /**
     * Chain-aware variant: each inner extractor sees the accumulated map of prior values,
     * including what earlier extractors in the chain contributed.
     */
    @Override
    public Map<String, Object> extract(String templateId,
                                       Map<String, Object> resolvedConfig,
                                       Map<String, Object> journeyOutputDef,
                                       Map<String, Object> previouslyExtracted) {
        // The caller's map is copied, not mutated. The returned map contains the prior values plus
        // everything the chain added.
        Map<String, Object> accumulator = new LinkedHashMap<>(previouslyExtracted);
        for (JourneyOutputExtractor inner : extractors) {
            try {
                // Each inner extractor gets the live accumulator, so it sees what earlier
                // extractors produced. A later putAll overwrites the same keys.
                Map<String, Object> step = inner.extract(
                    templateId, resolvedConfig, journeyOutputDef, accumulator);
                // A null or empty result contributes nothing.
                if (step != null && !step.isEmpty()) {
                    accumulator.putAll(step);
                }
            } catch (Exception e) {
                // Only Exceptions are caught, and they are logged at debug level. The failing
                // extractor adds nothing and the remaining extractors still run.
                log.debug("Composite extractor inner failed for '{}': {}", templateId, e.getMessage());
            }
        }
        return accumulator;
    }
}
