package com.cydato.pulse.mcp;

import java.time.Duration;

/**
 * Default HTTP timeouts for outbound plugin calls.
 *
 * <h3>Resolution order (highest wins)</h3>
 * <ol>
 *   <li>JVM system property (e.g. {@code -Dpulse.plugin.request-timeout-ms=60000})</li>
 *   <li>Environment variable ({@code PULSE_PLUGIN_REQUEST_TIMEOUT_MS})</li>
 *   <li>Hard-coded fallback below</li>
 * </ol>
 *
 * <p>Non-positive or unparsable values are ignored. Callers should use
 * {@link #connectTimeout()} / {@link #requestTimeout()} when constructing
 * {@link java.net.http.HttpClient} / {@link java.net.http.HttpRequest} instances.
 */
public final class PulsePluginDefaults {

    /** Default connect timeout (ms). */
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 5_000;
    /** Default request timeout (ms). */
    public static final int DEFAULT_REQUEST_TIMEOUT_MS = 30_000;

    public static final String CONNECT_TIMEOUT_PROP = "pulse.plugin.connect-timeout-ms";
    public static final String REQUEST_TIMEOUT_PROP = "pulse.plugin.request-timeout-ms";
    public static final String CONNECT_TIMEOUT_ENV = "PULSE_PLUGIN_CONNECT_TIMEOUT_MS";
    public static final String REQUEST_TIMEOUT_ENV = "PULSE_PLUGIN_REQUEST_TIMEOUT_MS";

    /**
     * Holds static members only.
     */
    private PulsePluginDefaults() {
    }

    /** Resolved connect timeout in milliseconds. */
    public static int connectTimeoutMs() {
        return readPositiveInt(CONNECT_TIMEOUT_PROP, CONNECT_TIMEOUT_ENV, DEFAULT_CONNECT_TIMEOUT_MS);
    }

    /** Resolved request timeout in milliseconds. */
    public static int requestTimeoutMs() {
        return readPositiveInt(REQUEST_TIMEOUT_PROP, REQUEST_TIMEOUT_ENV, DEFAULT_REQUEST_TIMEOUT_MS);
    }

    /** Convenience: connect timeout as a {@link Duration}. */
    public static Duration connectTimeout() {
        return Duration.ofMillis(connectTimeoutMs());
    }

    /** Convenience: request timeout as a {@link Duration}. */
    public static Duration requestTimeout() {
        return Duration.ofMillis(requestTimeoutMs());
    }

    /**
     * The property wins only when it parses to a positive int; otherwise the environment variable
     * is consulted. Example: a property of "0" with an env of "45000" yields 45000.
     */
    private static int readPositiveInt(String propKey, String envKey, int fallback) {
        // Read on every call, so a changed system property applies from the next call on.
        String prop = System.getProperty(propKey);
        if (prop != null && !prop.isBlank()) {
            try {
                // Values beyond int range throw NumberFormatException and are skipped like any
                // other bad text.
                int v = Integer.parseInt(prop.trim());
                if (v > 0) return v;
            } catch (NumberFormatException ignored) {
                // Fall through to env var / default.
            }
        }
        String env = System.getenv(envKey);
        if (env != null && !env.isBlank()) {
            try {
                int v = Integer.parseInt(env.trim());
                // Unlike the property, a non-positive env value goes straight to the fallback.
                return v > 0 ? v : fallback;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }
}
