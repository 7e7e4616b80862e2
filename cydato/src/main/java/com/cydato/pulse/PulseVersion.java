package com.cydato.pulse;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The running build's version and build time, as the build writes them into
 * {@code pulse-version.properties}.
 */
public final class PulseVersion {

    private static final Properties PROPS = load();

    private PulseVersion() {}

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = PulseVersion.class.getResourceAsStream("pulse-version.properties")) {
            if (in != null) p.load(in);
        } catch (Exception ignored) {
            // No version file: the build is reported as "dev".
        }
        return p;
    }

    private static String prop(String key) {
        String v = PROPS.getProperty(key);
        // An unfiltered placeholder counts as absent.
        return (v == null || v.isBlank() || v.startsWith("${")) ? null : v.trim();
    }

    /** The version, or "dev" when the build set none. */
    public static String current() {
        String v = prop("version");
        return v == null ? "dev" : v;
    }

    /** The build time (ISO-8601), or "unknown". */
    public static String buildTimestamp() {
        String v = prop("buildTimestamp");
        return v == null ? "unknown" : v;
    }

    /** A dev build: no version, "dev", or a snapshot. */
    public static boolean isDev() {
        String c = current().toLowerCase(Locale.ROOT);
        return c.equals("dev") || c.contains("snapshot");
    }

    /**
     * Compares two versions such as "1.4.2" and "v1.10.0" part by part, numerically; a missing
     * part counts as 0 and a qualifier after '-' is ignored. Negative, zero or positive as a is
     * older, equal or newer than b.
     */
    public static int compare(String a, String b) {
        int[] x = parts(a);
        int[] y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int[] parts(String v) {
        if (v == null) return new int[0];
        String s = v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int dash = s.indexOf('-');
        if (dash >= 0) s = s.substring(0, dash);
        String[] raw = s.split("\\.");
        int[] out = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            String digits = raw[i].replaceAll("\\D.*$", "");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return out;
    }
}
