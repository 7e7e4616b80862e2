package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles a JavaScript / TypeScript operator to a WASM module using {@code esbuild} (bundling)
 * and {@code javy} (compilation).
 *
 * <ol>
 *   <li>The user's entry must export a symbol named {@code process}.</li>
 *   <li>A synthesized shim reads all of stdin, JSON-parses it to {@code event}, calls
 *       {@code process(event)}, and writes {@code JSON.stringify(result)} to stdout only if the
 *       result is not null/undefined.</li>
 *   <li>{@code esbuild} bundles the shim and the user entry into one ESM file, then
 *       {@code javy build bundle.js -o out.wasm} compiles it.</li>
 * </ol>
 *
 * <p>Callers gate on {@link #isAvailable()} before building.</p>
 */
public final class JsToolchainBuilder implements ToolchainBuilder {

    /**
     * Shared by the version probe and by the post-build cleanup in this class.
     */
    private static final Logger log = LoggerFactory.getLogger(JsToolchainBuilder.class);

    /** 3 min cap on each toolchain step. */
    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(3);

    /**
     * Synthesized stdin→call→stdout entry. Reads ALL stdin via {@code Javy.IO.readSync(0, buf)} until
     * EOF, parses JSON → {@code event}, calls the imported {@code process}. Result
     * → {@code JSON.stringify} → stdout; {@code null}/{@code undefined} → drop.
     */
    private static final String SHIM = """
            import { process as __pulseUserProcess } from './__entry__';

            // Read all of stdin (the event bytes).
            const __chunks = [];
            const __buf = new Uint8Array(4096);
            while (true) {
              const n = Javy.IO.readSync(0, __buf);
              if (n === 0) break;
              __chunks.push(__buf.slice(0, n));
            }
            let __len = 0;
            for (const c of __chunks) __len += c.length;
            const __input = new Uint8Array(__len);
            { let o = 0; for (const c of __chunks) { __input.set(c, o); o += c.length; } }

            const __event = __len ? JSON.parse(new TextDecoder().decode(__input)) : null;
            const __result = __pulseUserProcess(__event);

            // null/undefined ⇒ drop (empty stdout); otherwise emit JSON.
            if (__result !== null && __result !== undefined) {
              const __out = new TextEncoder().encode(JSON.stringify(__result));
              Javy.IO.writeSync(1, __out);
            }
            """;

    private final String javy;
    private final String esbuild;
    private final SandboxedProcessRunner runner;
    private final Duration buildTimeout;

    /** Default: system properties {@code pulse.wasm.javy.path} / {@code pulse.wasm.esbuild.path} (else PATH). */
    public JsToolchainBuilder() {
        this(System.getProperty("pulse.wasm.javy.path", "javy"),
                System.getProperty("pulse.wasm.esbuild.path", "esbuild"),
             new SandboxedProcessRunner(), BUILD_TIMEOUT);
    }

    public JsToolchainBuilder(String javyCommand, String esbuildCommand,
                              SandboxedProcessRunner runner, Duration buildTimeout) {
        // A null or blank command falls back to the bare tool name, looked up through the PATH
        // passed in the runner's filtered environment.
        this.javy = (javyCommand == null || javyCommand.isBlank()) ? "javy" : javyCommand;
        this.esbuild = (esbuildCommand == null || esbuildCommand.isBlank()) ? "esbuild" : esbuildCommand;
        this.runner = runner;
        // A null timeout falls back to the 3-minute default, which then applies to esbuild and
        // javy separately.
        this.buildTimeout = buildTimeout != null ? buildTimeout : BUILD_TIMEOUT;
    }

    @Override
    public String language() { return "javascript"; }

    @Override
    public boolean isAvailable() {
        try {
            // There is no project directory yet, so the probe runs in the JVM temp dir (or /tmp if
            // that property is unset) with its own 30 s cap. A launch failure means "not
            // available" rather than an exception.
            SandboxedProcessRunner.Result r =
                    runner.run(List.of(javy, "--version"), Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                            Duration.ofSeconds(30));
            return r.success();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toolchainVersion() {
        try {
            SandboxedProcessRunner.Result r =
                    runner.run(List.of(javy, "--version"), Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                            Duration.ofSeconds(30));
            if (!r.success()) return "unknown";
            // The outer strip only matters when the tool prints nothing: "javy " + "" becomes
            // "javy". Output "X\n" gives "javy X".
            return ("javy " + r.log().strip()).strip();
        } catch (IOException e) {
            log.debug("javy version probe failed", e);
            return "unknown";
        }
    }

    @Override
    public BuildOutput build(Path sourceDir, String moduleName) throws BuildException {
        // The entry is located before the temp dir is created, so a project with no entry leaves
        // no scratch directory behind.
        String entry = locateEntry(sourceDir);
        StringBuilder buildLog = new StringBuilder();

        Path work;
        try {
            work = Files.createTempDirectory("pulse-js-");
        } catch (IOException e) {
            throw new BuildException("could not create JS build dir: " + e.getMessage(), "", e);
        }
        try {
            // 1. Synthesize the shim that imports the user entry + drives stdin/call/stdout.
            Path shim = work.resolve("__pulse_main.js");
            Path bundle = work.resolve("__bundle.js");
            Path outWasm = work.resolve("out.wasm");

            // The shim imports the user entry by absolute path; esbuild resolves it.
            String entryImport = sourceDir.toAbsolutePath().resolve(entry).toString();
            // The shim is written to the temp dir, never into the user's project.
            String shimSrc = SHIM.replace("'./__entry__'", jsString(entryImport));
            Files.writeString(shim, shimSrc);

            // 2. esbuild bundle: resolves the import and inlines everything into one ESM file.
            SandboxedProcessRunner.Result bundleRes;
            try {
                // --bundle inlines every import into one ESM file, because javy compiles a single
                // input file.
                bundleRes = runner.run(List.of(esbuild, shim.toString(),
                        "--bundle", "--format=esm", "--platform=neutral", "--outfile=" + bundle),
                        sourceDir, buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch esbuild: " + e.getMessage(),
                        buildLog.toString(), e);
            }
            // The log is appended before the success check so a failure exception carries
            // esbuild's output.
            buildLog.append(bundleRes.log());
            if (!bundleRes.success()) {
                throw new BuildException(bundleRes.timedOut() ? "esbuild timed out"
                        : "esbuild bundling failed (exit " + bundleRes.exitCode() + ")", buildLog.toString());
            }

            // 3. javy compile bundle → wasm module.
            SandboxedProcessRunner.Result javyRes;
            try {
                javyRes = runner.run(List.of(javy, "build", bundle.toString(), "-o", outWasm.toString()),
                        sourceDir, buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch javy: " + e.getMessage(),
                        buildLog.toString(), e);
            }
            // The newline keeps javy's output from running on from esbuild's last line.
            buildLog.append('\n').append(javyRes.log());
            if (!javyRes.success()) {
                throw new BuildException(javyRes.timedOut() ? "javy build timed out"
                        : "javy build failed (exit " + javyRes.exitCode() + ")", buildLog.toString());
            }

            try {
                byte[] bytes = Files.readAllBytes(outWasm);
                // An exit code of 0 is not enough: a zero-byte module is also rejected.
                if (bytes.length == 0) {
                    throw new BuildException("javy produced an empty module", buildLog.toString());
                }
                log.info("js (javy) build ok: {} -> {} bytes", moduleName, bytes.length);
                return new BuildOutput(bytes, buildLog.toString());
            } catch (IOException e) {
                throw new BuildException("could not read javy output: " + e.getMessage(),
                        buildLog.toString(), e);
            }
        } catch (IOException e) {
            throw new BuildException("JS build I/O error: " + e.getMessage(), buildLog.toString(), e);
        } finally {
            // This runs on success and on every failure. The module bytes are already in memory
            // before the directory goes.
            deleteRecursively(work);
        }
    }

    /**
     * Picks the user's operator entry within the project: {@code index.ts}/{@code index.js}/
     * {@code src/index.ts}/{@code src/index.js}, else the single root-level {@code *.ts}/{@code *.js}.
     * Relative to {@code sourceDir}.
     */
    private String locateEntry(Path sourceDir) throws BuildException {
        // Order decides ties: index.ts wins over index.js, and the root wins over src/.
        for (String candidate : List.of("index.ts", "index.js", "src/index.ts", "src/index.js")) {
            if (Files.isRegularFile(sourceDir.resolve(candidate))) return candidate;
        }
        try (Stream<Path> stream = Files.list(sourceDir)) {
            List<Path> js = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString();
                        return n.endsWith(".js") || n.endsWith(".ts");
                    })
                    .sorted()
                    .toList();
            // The fallback applies only with exactly one match; zero or several fall through to
            // the error below. A declaration file such as types.d.ts also counts as a .ts match.
            if (js.size() == 1) return sourceDir.relativize(js.get(0)).toString();
        } catch (IOException e) {
            throw new BuildException("could not scan source dir: " + e.getMessage(), "", e);
        }
        throw new BuildException("no JS/TS entry found (expected index.ts/js, src/index.ts/js, "
                + "or exactly one .ts/.js at the root)", "");
    }

    /** Quotes a path as a single-quoted JS string literal (escapes backslashes and quotes). */
    private static String jsString(String path) {
        // Backslashes are escaped before quotes so the added escape backslashes are not doubled.
        // Example: C:\a'b becomes 'C:\\a\'b'.
        return "'" + path.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static void deleteRecursively(Path dir) {
        if (dir == null) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order lists children before their parents, so each directory is already
            // empty when it is deleted. Failures are skipped per entry.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) { /* best effort */ }
            });
        } catch (IOException e) {
            log.debug("js build cleanup failed for {}: {}", dir, e.getMessage());
        }
    }
}
