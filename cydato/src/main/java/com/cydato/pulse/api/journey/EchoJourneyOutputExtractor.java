/*
 * Builds a placeholder output map from a step's output definition, without reading the resolved
 * config: each string key of its schema map gets a text naming the template and the key.
 */
package com.cydato.pulse.api.journey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Zero-cost extractor that returns sentinel placeholder values keyed by the schema's field names.
 */
public final class EchoJourneyOutputExtractor implements JourneyOutputExtractor {

    @Override
    public Map<String, Object> extract(String templateId,
                                       Map<String, Object> resolvedConfig,
                                       Map<String, Object> journeyOutputDef) {
        Object schemaObj = journeyOutputDef.get("schema");
        // An absent, non-map or empty schema gives an empty map, and keys that are not strings are
        // skipped; e.g. with templateId "brief", schema {headline: …, 7: …} yields only headline →
        // "<echo from brief: headline>".
        if (schemaObj instanceof Map<?, ?> schemaMap && !schemaMap.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>(schemaMap.size());
            for (Map.Entry<?, ?> e : schemaMap.entrySet()) {
                if (e.getKey() instanceof String key) {
                    out.put(key, "<echo from " + templateId + ": " + key + ">");
                }
            }
            return out;
        }
        return Map.of();
    }
}
