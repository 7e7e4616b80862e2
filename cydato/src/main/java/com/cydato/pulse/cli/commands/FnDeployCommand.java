package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse fn deploy <dir> --lang <lang>} — bundle a WASM operator's source
 * directory and POST it to {@code POST /api/pulse/wasm-builds}, which builds and
 * registers the module.
 *
 * <ul>
 *   <li>The source bundle is the directory's files, capped at 8 MiB total so an
 *       accidentally included build dir is rejected before it is sent.</li>
 *   <li>any non-2xx surfaces as a {@link CliHttpException}.</li>
 * </ul>
 */
@Command(name = "deploy",
         description = "Build + register a WASM operator from source (POST /api/pulse/wasm-builds).")
public final class FnDeployCommand implements Callable<Integer> {

    /** Directories never packaged — build output and dependency caches. */
    private static final Set<String> SKIP_DIRS =
            Set.of("target", "node_modules", ".git", "dist", "build", ".cargo");

    /** Aggregate source-bundle ceiling. */
    private static final long MAX_TOTAL_BYTES = 8L * 1024 * 1024;

    /** Per-file ceiling; larger files are skipped. */
    private static final long MAX_FILE_BYTES = 1024 * 1024;

    @Parameters(index = "0", description = "Source project directory")
    String dir;

    @Option(names = {"--lang", "-l"},
            required = true,
            description = "Source language: rust | js | go | ... (server must have the toolchain)")
    String lang;

    @Option(names = {"--name", "-n"}, description = "Module name (default: the directory name)")
    String name;

    @Option(names = {"--description", "-d"}, description = "Optional module description")
    String description;

    @Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Path root = Path.of(dir);
        if (!Files.isDirectory(root)) {
            System.err.println("Not a directory: " + dir);
            return 2;
        }
        // The name comes from the absolute, normalized path, so "." yields the current directory's
        // name rather than ".".
        String moduleName = (name == null || name.isBlank())
                ? root.toAbsolutePath().normalize().getFileName().toString()
                : name;

        Map<String, String> files;
        try {
            // SourceTooLargeException is an IOException subtype, so it must be caught before
            // IOException.
            files = collectSource(root, MAX_TOTAL_BYTES, MAX_FILE_BYTES);
        } catch (SourceTooLargeException tooBig) {
            System.err.println(tooBig.getMessage());
            return 2;
        } catch (IOException e) {
            System.err.println("Could not read source: " + e.getMessage());
            return 2;
        }
        // Nothing survived the skip rules, so exit 2 before any network call.
        if (files.isEmpty()) {
            System.err.println("No source files found under " + dir);
            return 2;
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", moduleName);
        body.put("lang", lang);
        body.put("files", files);
        // A blank description is left out of the body.
        if (description != null && !description.isBlank()) {
            body.put("description", description);
        }

        CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
        try {
            Map<String, Object> result = client.post("/api/pulse/wasm-builds", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), result, System.out);
            Object cached = result.get("cached");
            // "(from cache)" is shown only when "cached" is exactly Boolean true.
            System.out.println("Built + registered module '" + moduleName + "'"
                    + (Boolean.TRUE.equals(cached) ? " (from cache)." : "."));
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Build failed: " + e.getMessage());
            // Exit 1 for an auth failure and 3 for any other build or HTTP error.
            return e.status() == 401 ? 1 : 3;
        }
    }

    /**
     * Walks {@code root} collecting source files (path relative to
     * {@code root}, POSIX-style separators, mapped to UTF-8 content). Skips build
     * directories ({@link #SKIP_DIRS}) and any file above {@code maxFile}; throws
     * {@link SourceTooLargeException} once the running {@code maxTotal} is
     * exceeded.
     */
    static Map<String, String> collectSource(Path root, long maxTotal, long maxFile) throws IOException {
        // A TreeMap keeps paths sorted, so the same tree always yields the same bundle order.
        Map<String, String> out = new TreeMap<>();
        long[] total = {0};
        Path base = root.toAbsolutePath().normalize();
        // try-with-resources closes the directory stream that Files.walk holds open.
        try (Stream<Path> walk = Files.walk(base)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isDirectory(p)) continue;
                Path rel = base.relativize(p);
                // Skip anything under a build/vendor directory.
                if (isUnderSkippedDir(rel)) continue;
                long size = Files.size(p);
                // Oversized files are skipped with a notice and never count toward the total.
                if (size > maxFile) {
                    System.err.println("skip (>" + maxFile + " B): " + rel);
                    continue;
                }
                // The total is checked after adding, so exactly maxTotal passes. Nine 1 MiB files
                // reach 9 MiB and throw on the ninth.
                total[0] += size;
                if (total[0] > maxTotal) {
                    throw new SourceTooLargeException(
                            "Source exceeds " + maxTotal + " bytes — is a build dir being included?");
                }
                // Backslashes become "/" so keys match across platforms. Files.readString throws
                // on malformed UTF-8, which surfaces as "Could not read source".
                out.put(rel.toString().replace('\\', '/'), Files.readString(p, StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static boolean isUnderSkippedDir(Path rel) {
        // Iterating a Path yields its name elements, so any matching segment, as in
        // src/build/x.rs, excludes the file.
        for (Path seg : rel) {
            if (SKIP_DIRS.contains(seg.toString())) return true;
        }
        return false;
    }

    /** Thrown when a source bundle exceeds the aggregate size ceiling. */
    static final class SourceTooLargeException extends IOException {
        /**
         * Extends IOException so collectSource's throws clause covers it.
         */
        SourceTooLargeException(String message) { super(message); }
    }
}
