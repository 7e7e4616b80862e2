package com.cydato.pulse.bridge.dataplane;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>The bridge-side reader for the {@code PULSE_DATAPLANE_*} env vars.</b>
 *
 * <p>Reads the enterprise data-plane env vars ({@code PULSE_DATAPLANE_MODE},
 * {@code PULSE_DATAPLANE_REMOTE_*}, {@code PULSE_DATAPLANE_EMBEDDED_DATA_DIR}) and produces
 * an {@link EnterpriseDataPlaneConfig}.</p>
 *
 * <h2>Mapping</h2>
 * <pre>
 *   PULSE_DATAPLANE_MODE=remote
 *     → EnterpriseDataPlaneConfig.Mode.REMOTE
 *     → requires PULSE_DATAPLANE_REMOTE_BOOTSTRAP; otherwise warns + returns empty
 *     → PULSE_DATAPLANE_REMOTE_TLS=true|1|yes|on
 *     → PULSE_DATAPLANE_REMOTE_SASL_MECHANISM=&lt;SaslMechanism name&gt; (+ user/pass)
 *     → PULSE_DATAPLANE_REMOTE_NATIVE=true (+ PORT, AUTH_TOKEN)
 *
 *   PULSE_DATAPLANE_MODE=embedded
 *     → EnterpriseDataPlaneConfig.Mode.EMBEDDED
 *     → PULSE_DATAPLANE_EMBEDDED_DATA_DIR (defaults to ${PULSE_HOME}/dataplane,
 *       then ${pulse.data.dir}/dataplane, then ./dataplane)
 *
 *   PULSE_DATAPLANE_MODE unset / blank
 *     → {@link Optional#empty()} — caller keeps the transport passive.
 *
 *   PULSE_DATAPLANE_MODE=garbage
 *     → warn + return empty. Never crash startup for a typo'd env var.
 * </pre>
 *
 * <p>A missing required var (remote mode without a bootstrap) or any other invalid value is a
 * warn + empty rather than a thrown exception. The operator still sees the warning in startup
 * logs and can correct the env.</p>
 */
public final class BridgeDataPlaneEnv {

    private static final Logger LOG = LoggerFactory.getLogger(BridgeDataPlaneEnv.class);

    static final String KEY_MODE = "PULSE_DATAPLANE_MODE";
    static final String KEY_REMOTE_BOOTSTRAP = "PULSE_DATAPLANE_REMOTE_BOOTSTRAP";
    static final String KEY_REMOTE_TLS = "PULSE_DATAPLANE_REMOTE_TLS";
    static final String KEY_REMOTE_SASL_MECHANISM = "PULSE_DATAPLANE_REMOTE_SASL_MECHANISM";
    static final String KEY_REMOTE_SASL_USERNAME = "PULSE_DATAPLANE_REMOTE_SASL_USERNAME";
    static final String KEY_REMOTE_SASL_PASSWORD = "PULSE_DATAPLANE_REMOTE_SASL_PASSWORD";
    static final String KEY_EMBEDDED_DATA_DIR = "PULSE_DATAPLANE_EMBEDDED_DATA_DIR";
    static final String KEY_REMOTE_NATIVE = "PULSE_DATAPLANE_REMOTE_NATIVE";
    static final String KEY_REMOTE_NATIVE_PORT = "PULSE_DATAPLANE_REMOTE_NATIVE_PORT";
    static final String KEY_REMOTE_NATIVE_AUTH_TOKEN = "PULSE_DATAPLANE_REMOTE_NATIVE_AUTH_TOKEN";

    private BridgeDataPlaneEnv() {}

    /**
     * Read {@code PULSE_DATAPLANE_*} env (with system-property fallback) and return
     * the corresponding enterprise config, or {@link Optional#empty()} when the env is
     * unconfigured / malformed.
     */
    public static Optional<EnterpriseDataPlaneConfig> fromEnvironment() {
        // Production entry point: a non-blank environment variable wins, otherwise the dotted
        // system property is used (see lookupEnvOrProperty).
        return from(BridgeDataPlaneEnv::lookupEnvOrProperty);
    }

    /**
     * Parse the env (or its surrogate) via the supplied lookup. Public so tests can drive
     * arbitrary scenarios without polluting the real process environment.
     */
    public static Optional<EnterpriseDataPlaneConfig> from(Function<String, String> lookup) {
        // Unset or whitespace-only mode is the normal "dataplane off" case, so it returns empty
        // without logging a warning.
        String mode = trimToNull(lookup.apply(KEY_MODE));
        if (mode == null) {
            return Optional.empty();
        }
        // The catch below turns every RuntimeException from remote()/embedded() into warn + empty.
        // That covers an unknown SASL name from valueOf, a non-numeric port, SASL set without
        // credentials, and builder validation.
        try {
            // Lower-cased with Locale.ROOT so "REMOTE" or "Embedded" match regardless of the JVM
            // default locale.
            return switch (mode.toLowerCase(Locale.ROOT)) {
                case "remote"   -> remote(lookup);
                case "embedded" -> embedded(lookup);
                default -> {
                    LOG.warn("{}='{}' is not a recognised data-plane mode (remote|embedded) "
                            + "— leaving the transport passive.", KEY_MODE, mode);
                    yield Optional.empty();
                }
            };
        } catch (RuntimeException e) {
            // WARN, never crash startup over bad env.
            LOG.warn("Data-plane config from env is invalid; leaving the transport passive: {}",
                    e.getMessage());
            return Optional.empty();
        }
    }

    private static Optional<EnterpriseDataPlaneConfig> remote(Function<String, String> lookup) {
        String bootstrap = trimToNull(lookup.apply(KEY_REMOTE_BOOTSTRAP));
        if (bootstrap == null) {
            // Warn + empty rather than throw, so the operator can fix the env.
            LOG.warn("{}=remote but {} is not set — cannot reach a StreamFlow cluster, "
                    + "leaving the transport passive.", KEY_MODE, KEY_REMOTE_BOOTSTRAP);
            return Optional.empty();
        }
        EnterpriseDataPlaneConfig.Builder b = EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.REMOTE)
                .remoteBootstrap(bootstrap);

        // Only a truthy value sets TLS. "false", a typo, or unset all leave the builder default
        // untouched.
        if (parseBool(lookup.apply(KEY_REMOTE_TLS))) {
            b.remoteTls(true);
        }
        String mechRaw = trimToNull(lookup.apply(KEY_REMOTE_SASL_MECHANISM));
        if (mechRaw != null) {
            // valueOf throws IllegalArgumentException for a name outside SaslMechanism, which
            // from() reports as warn + empty.
            EnterpriseDataPlaneConfig.SaslMechanism mech = EnterpriseDataPlaneConfig.SaslMechanism.valueOf(
                    mechRaw.trim().toUpperCase(Locale.ROOT));
            String user = trimToNull(lookup.apply(KEY_REMOTE_SASL_USERNAME));
            String pass = trimToNull(lookup.apply(KEY_REMOTE_SASL_PASSWORD));
            // Both credentials are required once a mechanism is named. Missing either drops the
            // whole remote config instead of connecting without auth.
            if (user == null || pass == null) {
                throw new IllegalArgumentException(
                        KEY_REMOTE_SASL_MECHANISM + " is set but " + KEY_REMOTE_SASL_USERNAME
                                + " / " + KEY_REMOTE_SASL_PASSWORD + " are missing");
            }
            b.remoteSasl(mech, user, pass);
        }

        // Port and auth token are read only when native is enabled; otherwise they are ignored
        // even if set.
        if (parseBool(lookup.apply(KEY_REMOTE_NATIVE))) {
            b.remoteNative(true);
            String portRaw = trimToNull(lookup.apply(KEY_REMOTE_NATIVE_PORT));
            if (portRaw != null) {
                // No range check here. A non-numeric value throws NumberFormatException, so the
                // whole config becomes empty.
                b.remoteNativePort(Integer.parseInt(portRaw.trim()));
            }
            String token = trimToNull(lookup.apply(KEY_REMOTE_NATIVE_AUTH_TOKEN));
            if (token != null) {
                b.remoteNativeAuthToken(token);
            }
        }
        return Optional.of(b.build());
    }

    private static Optional<EnterpriseDataPlaneConfig> embedded(Function<String, String> lookup) {
        // An explicit data dir always beats the PULSE_HOME / pulse.data.dir defaults.
        String dir = trimToNull(lookup.apply(KEY_EMBEDDED_DATA_DIR));
        if (dir == null) {
            // No explicit dir: fall back to a conventional location under the Pulse root.
            dir = defaultEmbeddedDir(lookup);
        }
        return Optional.of(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED)
                .embeddedDataDir(Path.of(dir))
                .build());
    }

    private static String defaultEmbeddedDir(Function<String, String> lookup) {
        // ${PULSE_HOME}/dataplane, else ${pulse.data.dir}/dataplane, else ./dataplane.
        String home = trimToNull(lookup.apply("PULSE_HOME"));
        if (home == null) {
            // Read straight from system properties, not through lookup, so a test-supplied lookup
            // cannot override this fallback.
            home = trimToNull(System.getProperty("pulse.data.dir"));
        }
        // E.g. PULSE_HOME=/opt/pulse gives /opt/pulse/dataplane. With neither set the result is
        // ./dataplane, relative to the working directory.
        return (home == null ? "." : home) + "/dataplane";
    }

    /**
     * Read the env var; when unset or blank, fall back to the system property whose name is
     * the key lower-cased with {@code _} replaced by {@code .}, so tests can set values
     * without mutating the OS environment.
     */
    private static String lookupEnvOrProperty(String envKey) {
        String v = System.getenv(envKey);
        if (v != null && !v.isBlank()) {
            return v;
        }
        // E.g. PULSE_DATAPLANE_MODE becomes pulse.dataplane.mode. A blank env value also falls
        // through to the property.
        String propKey = envKey.toLowerCase(Locale.ROOT).replace('_', '.');
        return System.getProperty(propKey);
    }

    private static boolean parseBool(String v) {
        if (v == null) {
            return false;
        }
        String s = v.trim().toLowerCase(Locale.ROOT);
        // Case-insensitive, trimmed. Any other value, e.g. "y" or "enabled", reads as false.
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
    }

    private static String trimToNull(String v) {
        if (v == null) {
            return null;
        }
        String t = v.trim();
        // Whitespace-only counts as absent, so every null check above also rejects blank values.
        return t.isEmpty() ? null : t;
    }
}
