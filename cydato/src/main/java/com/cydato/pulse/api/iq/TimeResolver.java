package com.cydato.pulse.api.iq;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the time-spec strings the time-travel HTTP endpoints
 * accept. The supported forms are:
 *
 * <ul>
 *   <li>{@code "now"} (or null/blank) — resolves to {@code nowEpochMillis}.</li>
 *   <li>{@code "+N&lt;unit&gt;"} or {@code "-N&lt;unit&gt;"} — relative offset
 *       from now. Units: {@code s} (seconds), {@code m} (minutes),
 *       {@code h} (hours), {@code d} (days), {@code w} (weeks).</li>
 *   <li>Anything else — first tries a raw epoch-millis long, then an
 *       ISO-8601 instant ({@link Instant#parse(CharSequence)}). When both
 *       fail, a single uniform error message lists every accepted form.</li>
 * </ul>
 *
 * <p>Out-of-bounds times are not clamped here.
 */
public final class TimeResolver {

    private TimeResolver() {}

    /**
     * matches() is used, so the whole string must fit. The sign is required ("5m" is not relative)
     * and units are lowercase only ("-1H" fails here).
     */
    private static final Pattern RELATIVE =
            Pattern.compile("([+-])(\\d+)([smhdw])");

    /**
     * Resolve a time-spec string against {@code nowEpochMillis}.
     *
     * @param spec              the caller's time string; null/blank/"now" → now
     * @param nowEpochMillis    anchor instant — usually {@link System#currentTimeMillis()}
     * @return the resolved instant in epoch-millis
     * @throws IllegalArgumentException if the spec is structurally invalid
     */
    public static long resolve(String spec, long nowEpochMillis) {
        // The "now" comparison is trimmed and case-insensitive, so " NOW " resolves to the anchor.
        if (spec == null || spec.isBlank() || "now".equalsIgnoreCase(spec.trim())) {
            return nowEpochMillis;
        }
        String s = spec.trim();

        Matcher m = RELATIVE.matcher(s);
        if (m.matches()) {
            long sign = "-".equals(m.group(1)) ? -1L : 1L;
            // A digit run too large for a long throws NumberFormatException. That is an
            // IllegalArgumentException, so callers still answer it with 400.
            long n = Long.parseLong(m.group(2));
            long unitMs = switch (m.group(3).toLowerCase(Locale.ROOT)) {
                case "s" -> 1_000L;
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> 86_400_000L;
                // 7 × 24 × 3,600,000 = 604,800,000 ms.
                case "w" -> 7L * 24 * 3_600_000L;
                // The regex restricts the unit to [smhdw], so this branch is
                // unreachable in practice.
                default -> throw new IllegalArgumentException(
                        "unknown time unit in '" + spec + "'");
            };
            // Example: with now = 10,000,000 and "-5m", the result is 10,000,000 − 300,000 =
            // 9,700,000.
            return nowEpochMillis + sign * n * unitMs;
        }

        // Bare integer literal → epoch millis. The strict "digits-only"
        // gate excludes Instant-shaped strings.
        if (s.matches("[+-]?\\d{1,19}")) {
            // A leading '+' or '-' is accepted. "+1700" is read as epoch millis 1700 because it
            // has no unit.
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException ignored) {
                // Out of long range: fall through to Instant.parse, which
                // reports the uniform error message.
            }
        }

        try {
            // Requires a full instant with a zone designator. A bare date or a local date-time
            // without a zone falls into the uniform error.
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            // The parse exception is kept as the cause. Callers surface only this message.
            throw new IllegalArgumentException(
                    "unparseable time spec '" + spec + "' — expected 'now', a relative "
                            + "offset (e.g. -1h, -30m, -7d), an ISO-8601 instant, or epoch millis",
                    e);
        }
    }

    /** Convenience overload that resolves against the wall-clock. */
    public static long resolve(String spec) {
        // Each call reads the clock separately, so two calls can resolve against different
        // anchors.
        return resolve(spec, System.currentTimeMillis());
    }
}
