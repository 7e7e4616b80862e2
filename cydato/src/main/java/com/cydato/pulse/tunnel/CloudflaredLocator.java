package com.cydato.pulse.tunnel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the {@code cloudflared} binary on the host filesystem.
 *
 * <p>Lookup order:
 * <ol>
 *   <li>System property {@code pulse.tunnel.cloudflared.path}</li>
 *   <li>Env var {@code CLOUDFLARED_PATH}</li>
 *   <li>Each {@code PATH} entry, checking for an executable
 *       {@code cloudflared} (or {@code cloudflared.exe} on Windows)</li>
 *   <li>Shell probe ({@code where} on Windows, {@code command -v} on
 *       POSIX)</li>
 *   <li>Well-known install locations (WinGet packages, Program Files,
 *       Homebrew, /usr/local/bin, /usr/bin)</li>
 * </ol>
 *
 * <p>Returns the first usable hit, or {@code null} if nothing is
 * found. A successful result is cached for the JVM — call
 * {@link #clearCache()} if the filesystem changes at runtime.
 */
public final class CloudflaredLocator {

    private static final Logger log = LoggerFactory.getLogger(CloudflaredLocator.class);

    /** Cached resolved path. {@code null} means nothing has been found yet. */
    private static volatile String cached;

    private CloudflaredLocator() {}

    /**
     * @return path of {@code cloudflared}, or {@code null} if
     *         the binary cannot be located.
     */
    public static String locate() {
        // Fast path reads the volatile once without locking. Only a hit is cached, so after a miss
        // every call probes again.
        String c = cached;
        if (c != null) return c;
        synchronized (CloudflaredLocator.class) {
            // Re-check under the lock so a caller that waited reuses a result another thread found
            // meanwhile.
            if (cached != null) return cached;
            String found = doLocate();
            if (found != null) {
                cached = found;
                log.info("Located cloudflared at {}", found);
            } else {
                // Logged on every missed call, because a miss is never cached.
                log.warn("cloudflared not found via PATH, shell, or any known install location");
            }
            return found;
        }
    }

    /** Drop the cached result; the next {@link #locate()} re-probes. */
    public static void clearCache() {
        synchronized (CloudflaredLocator.class) {
            // Taking the lock waits for any probe in progress, so a result it just cached is
            // cleared as well.
            cached = null;
        }
    }

    private static String doLocate() {
        // 1. System property
        String p = blankToNull(System.getProperty("pulse.tunnel.cloudflared.path"));
        // An override that is not an executable regular file is skipped silently, and the search
        // continues.
        if (p != null && isUsable(p)) return p;

        // 2. Env var
        p = blankToNull(System.getenv("CLOUDFLARED_PATH"));
        if (p != null && isUsable(p)) return p;

        // 3. PATH scan
        p = scanPathEnv();
        if (p != null) return p;

        // 4. Shell probe
        p = askShell();
        if (p != null) return p;

        // 5. Well-known locations
        for (String candidate : wellKnownPaths()) {
            if (isUsable(candidate)) return candidate;
        }

        return null;
    }

    private static String scanPathEnv() {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isBlank()) return null;
        String exe = isWindows() ? "cloudflared.exe" : "cloudflared";
        for (String dir : pathEnv.split(File.pathSeparator)) {
            // An empty entry (e.g. from "a::b") would resolve to a bare relative name in the
            // working directory, so it is skipped.
            if (dir.isBlank()) continue;
            try {
                Path candidate = Paths.get(dir, exe);
                if (isUsable(candidate.toString())) {
                    return candidate.toString();
                }
            } catch (InvalidPathException ignored) {
                // Skip malformed PATH entries
            }
        }
        return null;
    }

    private static String askShell() {
        // Runs through a shell because "command -v" is a shell builtin and "where" is reached
        // through cmd.exe.
        ProcessBuilder pb = isWindows()
                ? new ProcessBuilder("cmd.exe", "/c", "where", "cloudflared")
                : new ProcessBuilder("sh", "-c", "command -v cloudflared");
        try {
            Process proc = pb.start();
            String first;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is used; "where" can print several matches.
                first = br.readLine();
            }
            // Drain stderr to avoid blocking the child process on the pipe.
            try (InputStream err = proc.getErrorStream()) {
                err.readAllBytes();
            }
            // Waits at most 3 seconds after the streams are drained. A process still alive is
            // killed and treated as not found.
            if (!proc.waitFor(3, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return null;
            }
            // exitValue is only read after waitFor returned true, so it cannot throw
            // IllegalThreadStateException.
            if (proc.exitValue() != 0 || first == null) return null;
            String trimmed = first.trim();
            // The shell output is still checked, so text that is not a path to an executable file,
            // such as an alias definition, is rejected.
            return isUsable(trimmed) ? trimmed : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Order matters because doLocate takes the first usable entry. A missing environment variable
     * just drops its candidates.
     */
    static List<String> wellKnownPaths() {
        if (isWindows()) {
            List<String> out = new ArrayList<>();
            String pf86 = System.getenv("ProgramFiles(x86)");
            String pf   = System.getenv("ProgramFiles");
            String localApp = System.getenv("LOCALAPPDATA");
            if (pf86 != null) out.add(pf86 + "\\cloudflared\\cloudflared.exe");
            if (pf   != null) out.add(pf   + "\\cloudflared\\cloudflared.exe");
            if (localApp != null) {
                // WinGet shim location.
                out.add(localApp + "\\Microsoft\\WinGet\\Links\\cloudflared.exe");
                // Versioned WinGet package directories.
                Path wingetPkgs = Paths.get(localApp, "Microsoft", "WinGet", "Packages");
                if (Files.isDirectory(wingetPkgs)) {
                    // The glob matches versioned package directories. The exe inside is added
                    // unchecked and filtered later by isUsable.
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(wingetPkgs, "Cloudflare.cloudflared*")) {
                        for (Path pkg : ds) {
                            Path exe = pkg.resolve("cloudflared.exe");
                            out.add(exe.toString());
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            return out;
        }
        if (isMac()) {
            return List.of(
                    "/opt/homebrew/bin/cloudflared",
                    "/usr/local/bin/cloudflared",
                    "/opt/local/bin/cloudflared"
            );
        }
        return List.of(
                "/usr/bin/cloudflared",
                "/usr/local/bin/cloudflared",
                "/snap/bin/cloudflared",
                "/opt/cloudflared/cloudflared"
        );
    }

    static boolean isUsable(String path) {
        if (path == null || path.isBlank()) return false;
        try {
            Path p = Paths.get(path);
            return Files.isRegularFile(p) && Files.isExecutable(p);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    private static boolean isWindows() {
        // Case-insensitive substring test on os.name; an absent property reads as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static boolean isMac() {
        String os = System.getProperty("os.name", "").toLowerCase();
        return os.contains("mac") || os.contains("darwin");
    }
}
