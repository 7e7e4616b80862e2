package com.cydato.pulse.api.journey;

import java.util.Map;

/**
 * Pluggable extractor that distills a tool's resolved config into the journey-output map the
 * next step needs.
 */
@FunctionalInterface
public interface JourneyOutputExtractor {

    /**
     * Distill a step's resolved config into an output map keyed by entries in the
     * {@code journeyOutputDef}. Implementations may return a partial map.
     *
     * @param templateId        the template just executed
     * @param resolvedConfig    the template's resolved config
     * @param journeyOutputDef  the journey step's output definition (e.g. with a {@code schema})
     * @return                  best-effort map of {@code <outputKey> → value}
     */
    Map<String, Object> extract(String templateId,
                                Map<String, Object> resolvedConfig,
                                Map<String, Object> journeyOutputDef);

    /**
     * Chain-aware variant: receives the running map of prior journey-outputs so the extractor
     * can build context-sensitive output. The default defers to the 3-arg overload — override
     * only when prior-step context matters.
     */
    default Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef,
                                        Map<String, Object> previouslyExtracted) {
        // The default ignores previouslyExtracted, so lambdas and simple extractors can join a
        // chain unchanged.
        return extract(templateId, resolvedConfig, journeyOutputDef);
    }

    /** Extractor that always returns an empty map. */
    JourneyOutputExtractor NO_OP = (id, cfg, def) -> Map.of();
}
