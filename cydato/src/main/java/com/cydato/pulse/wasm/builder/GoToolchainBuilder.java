package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ToolchainBuilder} that drives the TinyGo compiler to turn a Go project into a WebAssembly binary.
 *
 * <p>The developer's project is not rewritten; the compiler is invoked as a fixed argument list that
 * builds the package in the project directory. The {@code -no-debug} flag strips debug information.
 */
public final class GoToolchainBuilder implements ToolchainBuilder {

    private static final Logger log = LoggerFactory.getLogger(GoToolchainBuilder.class);

    /** The TinyGo build target. */
    private static final String TARGET = "wasm-unknown";

    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(5);

    private final String tinygo;

    private final SandboxedProcessRunner runner;

    private final Duration buildTimeout;

    /** Default wiring: TinyGo from {@code pulse.wasm.tinygo.path} (default {@code tinygo} on the PATH). */
    public GoToolchainBuilder() {
        // The property is read once here; later changes do not affect this instance.
        this(System.getProperty("pulse.wasm.tinygo.path", "tinygo"), new SandboxedProcessRunner(), BUILD_TIMEOUT);
    }

    public GoToolchainBuilder(String tinygoCommand, SandboxedProcessRunner runner, Duration buildTimeout) {
        // A null or blank command falls back to tinygo on the PATH, and a null timeout to the
        // five-minute default.
        this.tinygo = (tinygoCommand == null || tinygoCommand.isBlank()) ? "tinygo" : tinygoCommand;
        this.runner = runner;
        this.buildTimeout = buildTimeout == null ? BUILD_TIMEOUT : buildTimeout;
    }

    @Override
    public String language() {
        return "go";
    }

    /** Probes that {@code tinygo} is reachable and runnable on this host. */
    @Override
    public boolean isAvailable() {
        try {
            // TinyGo takes the version subcommand, not --version. Runs in the temp dir with a
            // 30-second cap; a launch failure or non-zero exit means unavailable.
            var r = runner.run(
                    List.of(tinygo, "version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            return r.success();
        } catch (IOException e) {
            return false;
        }
    }

    /** Captures {@code tinygo version} for build provenance, or {@code unknown} on failure. */
    @Override
    public String toolchainVersion() {
        try {
            var r = runner.run(
                    List.of(tinygo, "version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            if (!r.success()) {
                return "unknown";
            }
            // The whole stripped output is kept, unlike the C builder's first line only; an empty
            // log yields an empty string.
            return r.log().strip();
        } catch (IOException e) {
            log.debug("tinygo version probe failed", e);
            return "unknown";
        }
    }

    @Override
    public BuildOutput build(Path sourceDir, String moduleName) throws BuildException {
        // Checked before the temp file is made, so this failure leaves nothing behind.
        if (!hasGoSource(sourceDir)) {
            throw new BuildException("no Go source (.go) found in the project", "");
        }

        Path outFile;
        try {
            // createTempFile leaves a zero-length file, which the empty-module check below relies
            // on.
            outFile = Files.createTempFile("pulse-tinygo-", ".wasm");
        } catch (IOException e) {
            throw new BuildException("could not create tinygo output file: " + e.getMessage(), "", e);
        }

        try {
            SandboxedProcessRunner.Result result;
            // GOFLAGS=-mod=mod lets the go command update go.mod as needed and ignores any vendor
            // directory during this build.
            try {
                // Builds the package in the working directory ("."); -gc=leaking uses TinyGo's leaking
                // allocator and -no-debug strips debug information.
                result = runner.run(
                        List.of(
                                tinygo,
                                "build",
                                "-target=" + TARGET,
                                "-gc=leaking",
                                "-no-debug",
                                "-o", outFile.toString(),
                                "."),
                        sourceDir,
                        Map.of("GOFLAGS", "-mod=mod"),
                        buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch tinygo: " + e.getMessage(), "", e);
            }
            // A timeout is reported apart from a plain non-zero exit; both carry the compiler log.
            if (!result.success()) {
                throw new BuildException(
                        result.timedOut()
                                ? "tinygo build timed out"
                                : ("tinygo build failed (exit " + result.exitCode() + ")"),
                        result.log());
            }
            try {
                byte[] bytes = Files.readAllBytes(outFile);
                if (bytes.length == 0) {
                    // A zero exit that never wrote the output leaves the zero-length temp file,
                    // which is reported here.
                    throw new BuildException("tinygo produced an empty module", result.log());
                }
                log.info("go (tinygo) build ok: {} -> {} bytes", moduleName, bytes.length);
                return new BuildOutput(bytes, result.log());
            } catch (IOException e) {
                throw new BuildException("could not read tinygo output: " + e.getMessage(), result.log(), e);
            }
        } finally {
            try {
                Files.deleteIfExists(outFile);
            } catch (IOException ignored) {
                // Best-effort cleanup of the per-build temp output.
            }
        }
    }

    /** True when the tree carries any {@code .go} source. */
    private boolean hasGoSource(Path sourceDir) throws BuildException {
        // Recursive: a .go file at any depth passes this check, while the build itself targets the
        // package at the root.
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // anyMatch stops the walk at the first .go file found.
            return walk.filter(Files::isRegularFile)
                    .anyMatch(p -> p.getFileName().toString().endsWith(".go"));
        } catch (IOException e) {
            throw new BuildException("could not scan source dir: " + e.getMessage(), "", e);
        }
    }
}
