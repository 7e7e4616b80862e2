package com.cydato.pulse.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Normalises H2 database-path configuration values into a single canonical form.
 *
 * <p>Cross-platform behaviour:</p>
 * <ul>
 *   <li><b>Windows</b> — accepts {@code C:\path\db}, {@code C:/path/db},
 *       UNC ({@code \\server\share\db}) and forward-slash equivalents.
 *       Backslashes are converted to forward slashes for H2's JDBC URL.</li>
 *   <li><b>macOS</b> — accepts absolute {@code /path/to/db} and
 *       tilde {@code ~/.streamflow-pulse/db}.</li>
 *   <li><b>Linux</b> — same as macOS.</li>
 * </ul>
 *
 * <p>Anything that isn't already absolute or tilde is treated as relative
 * to the working directory and prefixed with {@code ./} for URL clarity.</p>
 */
public final class H2PathResolver {

    private H2PathResolver() {}

    public static final String DEFAULT_PATH = "./pulse-data/pulse";

    /**
     * Normalise a raw H2 database-path string. Empty / null falls back to
     * {@value #DEFAULT_PATH}.
     */
    public static String resolve(String dbPath) {
        if (dbPath == null || dbPath.isEmpty()) {
            return DEFAULT_PATH;
        }
        // The drive-letter test is on the string alone, so "C:\data\pulse" is kept as absolute on
        // every OS and becomes "C:/data/pulse", even where Path.of would call it relative.
        boolean isWinDrive = dbPath.length() >= 3
                && Character.isLetter(dbPath.charAt(0))
                && dbPath.charAt(1) == ':'
                && (dbPath.charAt(2) == '\\' || dbPath.charAt(2) == '/');

        // Path.of can throw InvalidPathException for characters the platform rejects; the catch
        // below then decides by string prefixes only.
        try {
            // Path.of throws InvalidPathException on malformed input.
            if (dbPath.startsWith("./") || dbPath.startsWith("~") || isWinDrive) {
                return dbPath.replace('\\', '/');
            }
            if (Path.of(dbPath).isAbsolute()) {
                return dbPath.replace('\\', '/');
            }
            // Anything else is relative to the working directory, e.g. "data\pulse" becomes
            // "./data/pulse".
            return "./" + dbPath.replace('\\', '/');
        } catch (InvalidPathException ipe) {
            // Fall back to string heuristics if Path.of chokes.
            if (isWinDrive || dbPath.startsWith("/") || dbPath.startsWith("~") || dbPath.startsWith("./")) {
                return dbPath.replace('\\', '/');
            }
            return "./" + dbPath;
        }
    }
}
