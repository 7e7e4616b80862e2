package com.cydato.pulse.observability;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One platform-wide observability event.
 *
 * @param ts       epoch milliseconds when the event was created
 * @param category the discriminator
 * @param source   who emitted it (agent name, node id, tool name, ...)
 * @param data     free-form, insertion-ordered, read-only payload
 */
public record PlatformEvent(long ts, PlatformEventCategory category, String source, Map<String, Object> data) {

    public PlatformEvent {
        Objects.requireNonNull(category, "category");
        data = data == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** An event stamped with the current time. */
    public static PlatformEvent now(PlatformEventCategory category, String source, Map<String, Object> data) {
        return new PlatformEvent(System.currentTimeMillis(), category, source, data);
    }

    /** Starts an insertion-ordered payload. */
    public static DataBuilder dataBuilder() {
        return new DataBuilder();
    }

    /** Fluent builder of an event payload. */
    public static final class DataBuilder {
        private final Map<String, Object> data = new LinkedHashMap<>();

        private DataBuilder() {
        }

        public DataBuilder put(String key, Object value) {
            data.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(data));
        }
    }
}
