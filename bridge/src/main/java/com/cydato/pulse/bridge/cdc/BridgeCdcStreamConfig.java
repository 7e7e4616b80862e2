package com.cydato.pulse.bridge.cdc;

import com.cydato.connect.cdc.CdcConnectorConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Single-subscription CDC config. Carries the mode +
 * connector config + per-mode extras the matching
 * {@link CdcStreamStrategy} needs to construct a
 * {@code CdcStreamSource}.
 *
 * <p>Mode-specific extras live in the {@link #extras()} map.</p>
 */
public record BridgeCdcStreamConfig(
        String subscriptionId,
        Mode mode,
        CdcConnectorConfig connectorConfig,
        Map<String, String> extras) {

    /** CDC integration mode. */
    public enum Mode {
        EMBEDDED,
        REMOTE,
        LITE
    }

    /**
     * Compact constructor — normalises null {@code extras} to
     * an empty immutable map.
     *
     * @throws NullPointerException if {@code subscriptionId},
     *         {@code mode}, or {@code connectorConfig} is null
     */
    public BridgeCdcStreamConfig {
        // All three are required. Only extras may be null.
        Objects.requireNonNull(subscriptionId, "subscriptionId");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(connectorConfig, "connectorConfig");
        // Map.copyOf detaches the record from the caller's map and throws NullPointerException on
        // null keys or values. The copy's iteration order is unspecified.
        extras = extras == null ? Map.of() : Map.copyOf(extras);
    }

    /**
     * Helper — constructs a config for the EMBEDDED mode.
     *
     * @param subscriptionId stable subscription id
     * @param cfg            JDBC connector config
     * @return immutable config
     */
    public static BridgeCdcStreamConfig embedded(String subscriptionId, CdcConnectorConfig cfg) {
        // The factory helpers always pass empty extras. Mode-specific extras come only from the
        // canonical constructor or from withJdbcUrlOverride.
        return new BridgeCdcStreamConfig(subscriptionId, Mode.EMBEDDED, cfg, Map.of());
    }

    /**
     * Helper — constructs a config for the REMOTE mode.
     *
     * @param subscriptionId stable subscription id
     * @param cfg            JDBC connector config
     * @return immutable config
     */
    public static BridgeCdcStreamConfig remote(String subscriptionId, CdcConnectorConfig cfg) {
        return new BridgeCdcStreamConfig(subscriptionId, Mode.REMOTE, cfg, Map.of());
    }

    /**
     * Helper — constructs a config for the LITE mode.
     *
     * @param subscriptionId stable subscription id
     * @param cfg            JDBC connector config
     * @return immutable config
     */
    public static BridgeCdcStreamConfig lite(String subscriptionId, CdcConnectorConfig cfg) {
        return new BridgeCdcStreamConfig(subscriptionId, Mode.LITE, cfg, Map.of());
    }

    /**
     * Convenience accessor for the table list.
     *
     * @return the configured table list
     */
    public List<String> tables() { return connectorConfig.tables(); }

    /**
     * Builder hook for the JDBC URL override — sets the
     * override on a copy of the {@link CdcConnectorConfig} and
     * records it in the extras of the returned copy.
     *
     * @param url JDBC URL override
     * @return a copy of this config carrying the override
     */
    public BridgeCdcStreamConfig withJdbcUrlOverride(String url) {
        // The override goes on a copy of connectorConfig only, so other configs keep their URL. A
        // null url makes Map.copyOf in the constructor throw NullPointerException.
        CdcConnectorConfig overridden = connectorConfig.withJdbcUrlOverride(url);
        // extras is immutable, so it is copied into a mutable map first. The constructor turns the
        // copy back into an immutable map.
        Map<String, String> next = new java.util.LinkedHashMap<>(extras);
        // Calling this twice replaces the earlier override entry.
        next.put("jdbcUrlOverride", url);
        return new BridgeCdcStreamConfig(subscriptionId, mode, overridden, next);
    }
}
