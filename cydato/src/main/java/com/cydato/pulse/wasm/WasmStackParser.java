package com.cydato.pulse.wasm;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the innermost source location from a guest language's error output
 * (stderr / traceback). Pure string parsing — no WASM, no filesystem, no
 * runtime involvement — so it is unit-testable in isolation.
 *
 * <p>Recognises two traceback styles:
 *
 * <ul>
 *   <li><b>Python</b>:
 *       {@code   File "handler.py", line 6, in transform}
 *       — the last such line is the faulting frame.</li>
 *   <li><b>JavaScript / TypeScript</b>:
 *       {@code     at transform (handler.js:6:18)} or, stripped,
 *       {@code     at handler.js:6:18} — the first such line is the faulting frame.</li>
 * </ul>
 *
 * <p>Returns the <em>innermost</em> frame because operators want the line that
 * actually raised, which is where the code needs fixing.
 */
public final class WasmStackParser {

    private WasmStackParser() {}

    // Python: File "handler.py", line 6, in transform
    private static final Pattern PY_FRAME =
            Pattern.compile("File \"([^\"]+)\", line (\\d+)(?:, in (\\w+))?");

    // JS named frame: at transform (handler.js:6:18)
    private static final Pattern JS_FRAME_NAMED =
            Pattern.compile("at (\\w+) \\(([^):]+):(\\d+)(?::\\d+)?\\)");

    // JS bare frame (stripped build): at handler.js:6:18
    private static final Pattern JS_FRAME_BARE =
            Pattern.compile("at ([^\\s():]+\\.\\w+):(\\d+)(?::\\d+)?");

    /**
     * The innermost {@code (module:line[ in func])} located in {@code stderr},
     * or empty if no recognisable frame is present.
     */
    public static Optional<String> sourceLocation(String stderr) {
        if (stderr == null || stderr.isBlank()) return Optional.empty();
        // Splits on any line break, including \r\n.
        String[] lines = stderr.split("\\R");

        // Python — scan all File frames; the LAST one is the exception site.
        String pyLoc = null;
        // Python prints the outermost frame first, so each match overwrites the last and the
        // innermost one wins.
        for (String line : lines) {
            Matcher m = PY_FRAME.matcher(line);
            if (m.find()) {
                pyLoc = m.group(3) != null
                        ? m.group(1) + ":" + m.group(2) + " in " + m.group(3)
                        : m.group(1) + ":" + m.group(2);
            }
        }
        // A Python frame anywhere wins; JS patterns are tried only when none matched.
        if (pyLoc != null) return Optional.of(pyLoc);

        // JS — the FIRST "at" frame is the throw site.
        for (String line : lines) {
            // The named form is tried first on each line so the function name is kept when
            // present.
            Matcher named = JS_FRAME_NAMED.matcher(line);
            if (named.find()) {
                // Example: "at transform (handler.js:6:18)" gives "handler.js:6 in transform"; the
                // column is dropped.
                return Optional.of(named.group(2) + ":" + named.group(3)
                        + " in " + named.group(1));
            }
            Matcher bare = JS_FRAME_BARE.matcher(line);
            if (bare.find()) {
                // Example: "at handler.js:6:18" gives "handler.js:6".
                return Optional.of(bare.group(1) + ":" + bare.group(2));
            }
        }
        return Optional.empty();
    }

    /**
     * A best-effort one-line error description: the source location if known,
     * else the last stderr line (the exception message), else empty.
     */
    public static Optional<String> summary(String stderr) {
        Optional<String> loc = sourceLocation(stderr);
        if (loc.isPresent()) return loc;
        if (stderr == null || stderr.isBlank()) return Optional.empty();
        // The last line of a traceback usually holds the exception message, e.g. "TypeError: x is
        // undefined".
        String[] lines = stderr.strip().split("\\R");
        return Optional.of(lines[lines.length - 1].strip());
    }
}
