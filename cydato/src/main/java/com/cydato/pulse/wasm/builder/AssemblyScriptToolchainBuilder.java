package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ToolchainBuilder} that drives the AssemblyScript compiler (asc) to turn a TypeScript project
 * into a WebAssembly binary.
 *
 * <p><b>Project layout.</b> This builder does not rewrite the developer's project. It locates an entry
 * file in this order and compiles a single entry:
 *
 * <ol>
 *   <li>{@code assembly/index.ts} &mdash; the canonical AssemblyScript layout;</li>
 *   <li>{@code index.ts} at the project root;</li>
 *   <li>the unique top-level {@code *.ts} file &mdash; only when exactly one exists.</li>
 * </ol>
 *
 * <p>The compiler resolves the entry's imports itself and is invoked as an argv array.
 *
 * <p>A single build emits one {@code .wasm}, built with {@code --optimize}, {@code --runtime stub} and
 * {@code --use abort=}.
 */
public final class AssemblyScriptToolchainBuilder implements ToolchainBuilder {

    private static final Logger log = LoggerFactory.getLogger(AssemblyScriptToolchainBuilder.class);

    /**
     * Shared default for the no-arg constructor and for a null timeout passed to the other
     * constructor.
     */
    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(3);

    private final String asc;

    private final SandboxedProcessRunner runner;

    private final Duration buildTimeout;

    public AssemblyScriptToolchainBuilder() {
        // The asc command comes from the pulse.wasm.asc.path system property, read once here;
        // later changes to the property do not affect this instance.
        this(System.getProperty("pulse.wasm.asc.path", "asc"), new SandboxedProcessRunner(), BUILD_TIMEOUT);
    }

    public AssemblyScriptToolchainBuilder(String ascCommand, SandboxedProcessRunner runner, Duration buildTimeout) {
        // A null or blank command falls back to asc on the PATH, and a null timeout to the
        // three-minute default.
        this.asc = (ascCommand == null || ascCommand.isBlank()) ? "asc" : ascCommand;
        this.runner = runner;
        this.buildTimeout = buildTimeout == null ? BUILD_TIMEOUT : buildTimeout;
    }

    @Override
    public String language() {
        return "assemblyscript";
    }

    /** Probes that {@code asc} is reachable and runnable on this host. */
    @Override
    public boolean isAvailable() {
        try {
            // Runs in the temp dir so the probe does not depend on any project directory, with its
            // own 30-second cap. A launch failure and a non-zero exit both count as unavailable.
            var r = runner.run(
                    List.of(asc, "--version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            return r.success();
        } catch (IOException e) {
            return false;
        }
    }

    /** Captures {@code asc --version} for build provenance, or {@code unknown}. */
    @Override
    public String toolchainVersion() {
        try {
            var r = runner.run(
                    List.of(asc, "--version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            if (!r.success()) {
                return "unknown";
            }
            // The outer strip covers an empty log: "asc " becomes "asc" instead of keeping a
            // trailing space.
            return ("asc " + r.log().strip()).strip();
        } catch (IOException e) {
            log.debug("asc version probe failed", e);
            return "unknown";
        }
    }

    @Override
    public BuildOutput build(Path sourceDir, String moduleName) throws BuildException {
        // Resolved before the temp file exists, so a project without an entry fails with nothing
        // to clean up.
        Path entry = locateEntry(sourceDir);

        Path outFile;
        try {
            // The binary goes to a fresh temp file, not into sourceDir.
            outFile = Files.createTempFile("pulse-asc-", ".wasm");
        } catch (IOException e) {
            throw new BuildException("could not create asc output file: " + e.getMessage(), "", e);
        }

        // The finally below deletes the temp output on every path, including each BuildException
        // thrown inside.
        try {
            SandboxedProcessRunner.Result result;
            try {
                // Entry is passed relative to the build cwd.
                result = runner.run(
                        List.of(
                                asc,
                                sourceDir.relativize(entry).toString(),
                                "--outFile", outFile.toString(),
                                "--optimize",
                                "--runtime", "stub",
                                "--use", "abort="),
                        sourceDir,
                        buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch asc: " + e.getMessage(), "", e);
            }
            // A timeout is reported apart from a plain non-zero exit; both carry the compiler log.
            if (!result.success()) {
                throw new BuildException(
                        result.timedOut()
                                ? "asc build timed out"
                                : ("asc build failed (exit " + result.exitCode() + ")"),
                        result.log());
            }
            try {
                byte[] bytes = Files.readAllBytes(outFile);
                // createTempFile leaves a zero-length file, so a compiler that exits 0 without
                // writing output lands here instead of failing the read.
                if (bytes.length == 0) {
                    throw new BuildException("asc produced an empty module", result.log());
                }
                log.info("assemblyscript build ok: {} -> {} bytes", moduleName, bytes.length);
                return new BuildOutput(bytes, result.log());
            } catch (IOException e) {
                throw new BuildException("could not read asc output: " + e.getMessage(), result.log(), e);
            }
        } finally {
            try {
                Files.deleteIfExists(outFile);
            } catch (IOException ignored) {
                // Best-effort cleanup of the per-build temp output.
            }
        }
    }

    /**
     * Locates the AssemblyScript entry file by the documented precedence, failing with an actionable error
     * when the project does not declare one unambiguously.
     */
    private Path locateEntry(Path sourceDir) throws BuildException {
        // assembly/index.ts wins even when a root index.ts also exists.
        Path conv = sourceDir.resolve("assembly").resolve("index.ts");
        if (Files.isRegularFile(conv)) {
            return conv;
        }
        Path idx = sourceDir.resolve("index.ts");
        if (Files.isRegularFile(idx)) {
            return idx;
        }
        // Fall back to the unique top-level .ts file so a flat single-file layout still builds.
        try (Stream<Path> stream = Files.list(sourceDir)) {
            // Files.list is not recursive, so only files directly under sourceDir count; none, or
            // two or more, fall through to the error below.
            List<Path> ts = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".ts"))
                    .sorted()
                    .toList();
            if (ts.size() == 1) {
                return ts.get(0);
            }
        } catch (IOException e) {
            throw new BuildException("could not scan source dir: " + e.getMessage(), "", e);
        }
        throw new BuildException(
                "no AssemblyScript entry found (expected assembly/index.ts, index.ts, or exactly one .ts at the root)",
                "");
    }
}
