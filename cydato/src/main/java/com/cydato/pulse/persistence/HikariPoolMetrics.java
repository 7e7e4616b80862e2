package com.cydato.pulse.persistence;

import com.zaxxer.hikari.HikariConfig;

/**
 * Helpers for the Hikari connection-pool layer.
 *
 * <p><strong>JMX toggle.</strong> The toggle reads
 * {@code pulse.db.jmx.enabled} first, then the {@code PULSE_DB_JMX_ENABLED}
 * env var; {@code "true"} (any case) or {@code "1"} enables it, anything
 * else leaves it off.
 *
 * <p>{@code setRegisterMbeans} only affects pools built from the
 * configured {@link HikariConfig}.
 */
public final class HikariPoolMetrics {

    /** System property that toggles Hikari JMX registration. */
    public static final String SYS_PROP = "pulse.db.jmx.enabled";

    /** Environment variable that toggles Hikari JMX registration. */
    public static final String ENV_VAR = "PULSE_DB_JMX_ENABLED";

    private HikariPoolMetrics() {}

    /**
     * Resolve the effective JMX flag from the system property/env var,
     * defaulting to {@code false}.
     */
    public static boolean jmxEnabled() {
        String value = System.getProperty(SYS_PROP);
        // The environment variable is read only when the property is absent. A property of "false"
        // wins over an env value of "1".
        if (value == null) {
            value = System.getenv(ENV_VAR);
        }
        // null, "yes" or "on" all leave JMX off. The literal "1" is compared case-sensitively,
        // trivially.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Configure a {@link HikariConfig} so it registers JMX MBeans only when
     * the operator has explicitly opted in.
     */
    public static void configureJmx(HikariConfig cfg) {
        // The flag is read again on every call, so a change to the property affects later configs
        // only.
        cfg.setRegisterMbeans(jmxEnabled());
    }
}
