/*
 * Wraps one connector's id and an unmodifiable copy of its settings, and reads them through typed
 * getters. Every getter goes through getString, which trims values and treats blank ones as
 * absent, so require, the defaults and the environment fallback in getSecret all apply to blank
 * values as well as to missing ones.
 */
package com.cydato.connect.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Settings of one connector instance: its id plus the loose key/value map the
 * bridge hands over. Typed getters accept strings as well as numbers and booleans.
 */
public class ConnectorConfig {

    private final String connectorId;
    private final Map<String, Object> props;

    public ConnectorConfig(String connectorId, Map<String, Object> props) {
        this.connectorId = Objects.requireNonNull(connectorId, "connectorId");
        // The copy keeps insertion order, and later changes to the caller's map do not show here;
        // a null id or null map throws a NullPointerException.
        this.props = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(props, "props")));
    }

    public String connectorId() { return connectorId; }

    public Map<String, Object> props() { return props; }

    public String getString(String key) {
        Object v = props.get(key);
        if (v == null) return null;
        String s = v.toString();
        // Whitespace-only values count as missing, so the defaults and require treat them the same
        // as an absent key.
        return s.isBlank() ? null : s.trim();
    }

    public String getString(String key, String defaultValue) {
        String s = getString(key);
        return s == null ? defaultValue : s;
    }

    /** The value of {@code key}; when blank, the value of the environment variable {@code env}. */
    public String getSecret(String key, String env) {
        String s = getString(key);
        // The environment is consulted only when the key is blank and an environment variable name
        // was given.
        return s != null || env == null ? s : System.getenv(env);
    }

    public String require(String key) {
        String s = getString(key);
        if (s == null) {
            throw new IllegalArgumentException(connectorId + ": required config '" + key + "' is missing or blank");
        }
        return s;
    }

    public int getInt(String key, int defaultValue) {
        // The long is cast to int, so a value such as 3000000000 wraps to -1294967296.
        return (int) getLong(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object v = props.get(key);
        // Number values are taken directly; a Double such as 2.9 becomes 2 through longValue.
        if (v instanceof Number n) return n.longValue();
        String s = getString(key);
        if (s == null) return defaultValue;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(connectorId + ": config '" + key + "' is not a number: " + s);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = props.get(key);
        if (v instanceof Boolean b) return b;
        String s = getString(key);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
        // "yes" reads as false.
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }
}
