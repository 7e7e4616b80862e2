package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads per-template sample events from {@code /template-samples/<id>.json}
 * on the classpath.
 *
 * <p>Each file is a single JSON object with the shape:</p>
 *
 * <pre>{@code
 * {
 *   "description": "Human-readable hint for the operator",
 *   "topic":       "optional-source-topic-override",
 *   "payload":     { ...raw event fields... }
 * }
 * }</pre>
 *
 * <p>When {@code topic} is omitted it is left null for the caller to
 * resolve. When {@code payload} is absent, the root object (minus
 * {@code topic}) is used as the payload. When no file exists,
 * {@link #getOrFallback} returns a generic "quick-start test" payload with
 * {@code fallback=true} so the UI can flag it as a generic sample rather
 * than a tailored one.</p>
 *
 * <p>Results are cached in-memory, so the hot-path lookup is a single
 * {@code ConcurrentHashMap} read. Absent files are cached as miss markers
 * so we don't repeatedly hit the classloader for templates without
 * samples.</p>
 */
public final class TemplateSampleStore {

    private static final Logger log = LoggerFactory.getLogger(TemplateSampleStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String RESOURCE_PREFIX = "/template-samples/";

    /**
     * Holds real samples and miss markers alike. Generic fallbacks are never stored here.
     */
    private final Map<String, Sample> cache = new ConcurrentHashMap<>();

    /**
     * Parsed sample event. {@code fallback=true} means the event came from
     * the generic fallback generator and the template actually has no
     * tailored sample file — the UI surfaces this so operators know the
     * payload won't feed the processor a realistic event. {@code missing}
     * is a sticky "always miss" marker so the absence of a file can be
     * cached.
     */
    public record Sample(
            String templateId,
            String topic,
            Map<String, Object> payload,
            String description,
            boolean fallback,
            boolean missing) {

        public Sample {
            Objects.requireNonNull(templateId, "templateId");
            // Map.copyOf rejects null keys and values. A sample whose top-level payload holds a
            // JSON null therefore throws here, and loadFromResource turns that into a cached miss.
            payload = payload == null ? Map.of() : Map.copyOf(payload);
            description = description == null ? "" : description;
        }

        /** Convenience ctor for samples that are not cached misses. */
        public Sample(String templateId, String topic, Map<String, Object> payload,
                      String description, boolean fallback) {
            this(templateId, topic, payload, description, fallback, false);
        }

        static Sample missing(String templateId) {
            // Misses carry fallback=true as well as missing=true.
            return new Sample(templateId, null, Map.of(), "", true, true);
        }

        public boolean isMissing() { return missing; }
    }

    /**
     * Fetch the tailored sample for {@code templateId}. Returns
     * {@link Optional#empty()} when no usable JSON file exists. Prefer
     * {@link #getOrFallback} on the operational path.
     */
    public Optional<Sample> get(String templateId) {
        Objects.requireNonNull(templateId, "templateId");
        // Concurrent first lookups for one id may both load the resource; the later put replaces
        // the earlier one.
        Sample cached = cache.get(templateId);
        if (cached != null) {
            return cached.isMissing() ? Optional.empty() : Optional.of(cached);
        }
        Sample loaded = loadFromResource(templateId);
        cache.put(templateId, loaded); // caches both real samples AND misses
        return loaded.isMissing() ? Optional.empty() : Optional.of(loaded);
    }

    /**
     * Return the tailored sample if one exists, otherwise a generic
     * fallback payload keyed to the template id. Never returns null.
     */
    public Sample getOrFallback(String templateId) {
        // The fallback is built fresh on every call and never cached, so its timestamp changes
        // from call to call.
        return get(templateId).orElseGet(() -> genericFallback(templateId));
    }

    /** Drop every cached sample to force a reload. */
    public void invalidateAll() {
        // This also drops cached misses, so absent or failed ids are looked up again.
        cache.clear();
    }

    private static Sample loadFromResource(String templateId) {
        // Reject ids with characters outside the allowed set (e.g. slashes)
        // before building a resource path from them.
        if (!templateId.matches("[a-zA-Z0-9._\\-]+")) {
            log.debug("Sample lookup rejected for malformed templateId '{}'", templateId);
            return Sample.missing(templateId);
        }
        String resource = RESOURCE_PREFIX + templateId + ".json";
        // A leading '/' resolves the name from the classpath root rather than from this class's
        // package.
        try (InputStream in = TemplateSampleStore.class.getResourceAsStream(resource)) {
            if (in == null) return Sample.missing(templateId);
            Map<String, Object> raw = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            // A blank topic counts as absent.
            String topic = raw.get("topic") instanceof String t && !t.isBlank() ? t : null;
            // Accept either {"payload": {...}} or a raw event at the root
            // (flattened mode — the sample IS the payload, minus "topic").
            // A non-object payload is wrapped under "value".
            Object payloadRaw = raw.get("payload");
            Map<String, Object> payload;
            if (payloadRaw instanceof Map<?, ?> pm) {
                @SuppressWarnings("unchecked")
                Map<String, Object> cast = (Map<String, Object>) pm;
                payload = cast;
            } else if (payloadRaw == null) {
                // An explicit JSON null payload also lands here. In this mode "description" stays
                // in the payload as well as filling the description field.
                Map<String, Object> flat = new LinkedHashMap<>(raw);
                flat.remove("topic");
                payload = flat;
            } else {
                // Arrays, strings and numbers end up here.
                payload = Map.of("value", payloadRaw);
            }
            String description = raw.get("description") instanceof String d ? d : "";
            return new Sample(templateId, topic, payload, description, false);
        } catch (Exception e) {
            log.warn("Failed to load sample for {}: {} — falling back to generic",
                    templateId, e.getMessage());
            return Sample.missing(templateId);
        }
    }

    private static Sample genericFallback(String templateId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("event", "quick-start-test");
        payload.put("templateId", templateId);
        payload.put("message",
                "Generic sample event — replace with a tailored /template-samples/"
                + templateId + ".json to customise.");
        payload.put("timestamp", System.currentTimeMillis());
        return new Sample(
                templateId,
                null, // topic left for the caller to resolve
                Map.copyOf(payload),
                "Generic sample (no tailored payload available)",
                true);
    }

}
