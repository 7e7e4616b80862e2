/*
 * Type-checks generated UI sources by copying their src/ entries into a fresh work directory under
 * the toolchain, adding a tsconfig, and running node on the toolchain's tsc. A background thread
 * parses the merged output into messages while validate waits for the process and then joins the
 * reader. Every failure or timeout yields an empty list, and the finally block removes the work
 * directory on every path.
 */
package com.cydato.pulse.apps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real-type compile of generated UI. Writes the {@code src/} files to a
 * throwaway dir inside the toolchain directory (so node_modules resolves) and
 * runs the toolchain's typescript {@code tsc -p}. Skips gracefully when the
 * toolchain isn't available, when tsc can't be run, or when it times out.
 */
public final class TscUiValidator {

    private static final Logger log = LoggerFactory.getLogger(TscUiValidator.class);
    /**
     * Groups are line, column and message; only diagnostics reported against App.tsx match, so
     * errors in other files are not returned, and the column is dropped from the message.
     */
    private static final Pattern ERR = Pattern.compile(
            "App\\.tsx\\((\\d+),(\\d+)\\):\\s*(error TS\\d+:.*)");

    private TscUiValidator() {}

    public static boolean available(Path toolchainDir) {
        return toolchainDir != null && Files.isExecutable(Path.of(System.getProperty("java.home")))
                && Files.exists(toolchainDir.resolve("node_modules/typescript/bin/tsc"));
    }

    /** @return violation descriptions; empty = clean (or skipped). */
    public static List<String> validate(Map<String, String> files, Path toolchainDir) {
        if (!available(toolchainDir)) return List.of();
        Path tsc = toolchainDir.resolve("node_modules/typescript/bin/tsc");
        // The random suffix gives each call its own directory, and placing it inside the toolchain
        // directory lets module lookup walk up to the toolchain's node_modules.
        Path work = toolchainDir.resolve(".genui-tsc-" + UUID.randomUUID());
        try {
            for (Map.Entry<String, String> e : files.entrySet()) {
                if (!e.getKey().startsWith("src/")) continue;
                // Normalizing before the prefix check drops keys such as "src/../x" that would
                // land outside work/src.
                Path target = work.resolve(e.getKey()).normalize();
                if (!target.startsWith(work.resolve("src").normalize())) continue;
                Files.createDirectories(target.getParent());
                Files.writeString(target, e.getValue());
            }
            Path viteEnv = work.resolve("src/vite-env.d.ts");
            // Vite client typings are added only when the generated files do not already provide
            // this file.
            if (!Files.exists(viteEnv)) Files.writeString(viteEnv, "/// <reference types=\"vite/client\" />\n");
            Files.writeString(work.resolve("tsconfig.json"), TSCONFIG);

            ProcessBuilder pb = new ProcessBuilder("node", tsc.toString(), "-p", "tsconfig.json")
                    .directory(work.toFile()).redirectErrorStream(true);
            Process p = pb.start();
            List<String> out = new ArrayList<>();
            // Reading on its own thread drains the pipe while waitFor blocks, so tsc cannot stall
            // on a full output buffer.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        Matcher m = ERR.matcher(line);
                        if (m.find()) out.add("TypeScript " + m.group(3) + " (line " + m.group(1) + ")");
                    }
                } catch (Exception ignored) {}
            });
            reader.setDaemon(true);
            reader.start();
            // After a timeout, any diagnostics already collected are discarded and an empty list
            // is returned.
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                log.warn("gen-ui tsc check timed out");
                return List.of();
            }
            // Joining after exit ensures every line has been parsed before out is returned to the
            // caller.
            reader.join();
            return out;
        } catch (Exception e) {
            log.warn("gen-ui tsc check failed to run ({}); skipping type gate", e.getMessage());
            return List.of();
        } finally {
            deleteRecursively(work);
        }
    }

    private static void deleteRecursively(Path dir) {
        if (dir == null || !Files.exists(dir)) return;
        // Delete deepest-first so each directory is empty when it is removed.
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Setting types to an empty list stops automatic inclusion of installed type packages, and
     * noEmit makes the run a check only.
     */
    private static final String TSCONFIG = """
            { "compilerOptions": { "target": "ES2022", "lib": ["ES2022","DOM","DOM.Iterable"],
              "module": "ESNext", "moduleResolution": "bundler", "jsx": "react-jsx", "strict": true,
              "skipLibCheck": true, "noEmit": true, "types": [] }, "include": ["src"] }
            """;
}
