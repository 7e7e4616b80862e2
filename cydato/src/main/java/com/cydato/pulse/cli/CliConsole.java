package com.cydato.pulse.cli;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Terminal messages of the CLI: {@link #println} to stdout, {@link #errln} to stderr. When the
 * console can't show Unicode, the glyphs the commands use (✓, →, ·, emoji) are printed in ASCII.
 */
public final class CliConsole {

    private static final Map<String, String> ASCII = Map.of(
            "✓", "OK", "✗", "X", "→", "->", "·", "|", "—", "-", "…", "...", "👉", "->");

    private CliConsole() {}

    public static void println() { System.out.println(); }

    public static void println(String line) { System.out.println(render(line)); }

    public static void errln(String line) { System.err.println(render(line)); }

    /** Whether stdout's charset can show non-ASCII glyphs. */
    public static boolean unicode() {
        String enc = System.getProperty("stdout.encoding", Charset.defaultCharset().name());
        return enc.toUpperCase(java.util.Locale.ROOT).startsWith("UTF");
    }

    private static String render(String line) {
        if (line == null || unicode()) return line;
        for (Map.Entry<String, String> e : ASCII.entrySet()) line = line.replace(e.getKey(), e.getValue());
        // Any other non-ASCII code point (mostly emoji) is dropped.
        return line.codePoints().filter(cp -> cp < 128)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}
