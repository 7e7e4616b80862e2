package com.cydato.pulse.dataplane;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Free-form backend configuration as an immutable string map.
 *
 * @param properties never {@code null}; can be empty
 */
public record DataPlaneConfig(Map<String, String> properties) {

    public DataPlaneConfig {
        // A null map becomes empty. Map.copyOf detaches the record from the caller's map and
        // throws NullPointerException on null keys or values.
        properties = properties == null ? Map.of() : Map.copyOf(properties);
    }

    /** Empty config. */
    public static DataPlaneConfig empty() {
        return new DataPlaneConfig(Map.of());
    }

    public Optional<String> get(String key) {
        Objects.requireNonNull(key, "key");
        return Optional.ofNullable(properties.get(key));
    }

    public String getOrDefault(String key, String fallback) {
        return get(key).orElse(fallback);
    }
}
