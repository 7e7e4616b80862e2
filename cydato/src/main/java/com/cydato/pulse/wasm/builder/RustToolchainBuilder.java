/*
 * Builds a Rust crate into WASM bytes by running cargo for the wasm32-unknown-unknown target
 * through a SandboxedProcessRunner, offline and with a fresh temporary target directory for each
 * build. build checks for Cargo.toml, creates the scratch directory and runs cargo. locateArtifact
 * then finds the .wasm under <target>/wasm32-unknown-unknown/release, and the bytes are read
 * before the finally block deletes the directory. isAvailable and toolchainVersion both probe
 * "cargo --version" from the system temp dir with a 20 second limit. Failures surface as
 * BuildException, carrying cargo's captured log where one exists.
 */
package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rust→WASM builder: shells out to
 * {@code cargo build --release --offline --target wasm32-unknown-unknown} via {@link SandboxedProcessRunner},
 * with {@code CARGO_NET_OFFLINE=true} (no registry fetch) and a scratch {@code CARGO_TARGET_DIR},
 * locates the produced {@code .wasm} and reads its bytes.
 *
 * <p>{@link #isAvailable()} checks that {@code cargo --version} runs.
 *
 * <p>The crate must be {@code crate-type = ["cdylib"]} so cargo emits a bare {@code .wasm}.
 */
public final class RustToolchainBuilder implements ToolchainBuilder {

    private static final Logger log = LoggerFactory.getLogger(RustToolchainBuilder.class);

    /**
     * Used both as the cargo --target argument and as the subdirectory cargo writes into, so
     * locateArtifact relies on the two staying identical.
     */
    private static final String TARGET = "wasm32-unknown-unknown";

    /** 5 min cap on the cargo build. */
    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(5);

    private final SandboxedProcessRunner runner;
    private final Duration buildTimeout;

    public RustToolchainBuilder() {
        this(new SandboxedProcessRunner(), BUILD_TIMEOUT);
    }

    /**
     * A null buildTimeout falls back to the 5 minute default; the runner is stored as given.
     */
    public RustToolchainBuilder(SandboxedProcessRunner runner, Duration buildTimeout) {
        this.runner = runner;
        this.buildTimeout = buildTimeout != null ? buildTimeout : BUILD_TIMEOUT;
    }

    @Override
    public String language() {
        return "rust";
    }

    @Override
    public boolean isAvailable() {
        try {
            SandboxedProcessRunner.Result r =
                    runner.run(List.of("cargo", "--version"), Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                            Duration.ofSeconds(20));
            return r.success();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toolchainVersion() {
        try {
            SandboxedProcessRunner.Result r =
                    runner.run(List.of("cargo", "--version"), Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                            Duration.ofSeconds(20));
            if (!r.success()) return "unknown";
            // Returns cargo's captured output with surrounding whitespace stripped; a non-zero
            // exit, a timeout or a launch IOException all yield "unknown".
            return r.log().strip();
        } catch (IOException e) {
            log.debug("cargo version probe failed", e);
            return "unknown";
        }
    }

    @Override
    public BuildOutput build(Path sourceDir, String moduleName) throws BuildException {
        // Checked before any temp directory exists, so a missing manifest fails with nothing to
        // clean up.
        if (!Files.exists(sourceDir.resolve("Cargo.toml"))) {
            throw new BuildException("Rust project has no Cargo.toml at its root", "");
        }

        Path targetDir;
        try {
            // Each call gets its own directory from createTempDirectory, so separate builds never
            // write into the same target tree; the finally block below removes it on success and
            // on every thrown exception.
            targetDir = Files.createTempDirectory("pulse-cargo-target-");
        } catch (IOException e) {
            throw new BuildException("could not create build target dir: " + e.getMessage(), "", e);
        }

        try {
            SandboxedProcessRunner.Result result;
            try {
                // The runner keeps only its allow-listed server variables and merges these two on
                // top. CARGO_TARGET_DIR sends cargo's output into targetDir instead of the crate's
                // own target folder.
                result = runner.run(
                        List.of("cargo", "build", "--release", "--offline", "--target", TARGET),
                        sourceDir,
                        Map.of(
                                "CARGO_NET_OFFLINE", "true",
                                "CARGO_TARGET_DIR", targetDir.toString()),
                        buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch cargo: " + e.getMessage(), "", e);
            }

            // success() is false on a non-zero exit or a timeout; a timed-out run reports exit
            // code -1, so the timeout message is chosen first.
            if (!result.success()) {
                throw new BuildException(
                        result.timedOut()
                                ? "cargo build timed out"
                                : "cargo build failed (exit " + result.exitCode() + ")",
                        result.log());
            }

            // The artifact must be read inside this try, because the finally block deletes
            // targetDir and everything in it.
            Path artifact = locateArtifact(targetDir, result.log());
            try {
                byte[] bytes = Files.readAllBytes(artifact);
                log.info("rust build ok: {} -> {} bytes", moduleName, bytes.length);
                return new BuildOutput(bytes, result.log());
            } catch (IOException e) {
                throw new BuildException("could not read built wasm at " + artifact, result.log(), e);
            }
        } finally {
            deleteRecursively(targetDir);
        }
    }

    private Path locateArtifact(Path targetDir, String buildLog) throws BuildException {
        Path releaseDir = targetDir.resolve(TARGET).resolve("release");
        if (!Files.isDirectory(releaseDir)) {
            throw new BuildException("build produced no " + TARGET + " release directory", buildLog);
        }
        try (Stream<Path> stream = Files.list(releaseDir)) {
            List<Path> wasms =
                    stream.filter(p -> p.getFileName().toString().endsWith(".wasm"))
                            .filter(Files::isRegularFile)
                            .toList();
            if (wasms.isEmpty()) {
                throw new BuildException("build produced no .wasm artifact (is crate-type = [\"cdylib\"] set?)", buildLog);
            }
            // Files.list gives no fixed order, so sorting makes the pick repeatable: with a.wasm
            // and b.wasm present, a.wasm is returned every time.
            if (wasms.size() > 1) {
                wasms = wasms.stream().sorted().toList();
                log.warn("multiple .wasm artifacts found, picking {}", wasms.get(0).getFileName());
            }
            return wasms.get(0);
        } catch (IOException e) {
            throw new BuildException("could not scan release directory: " + e.getMessage(), buildLog, e);
        }
    }

    private static void deleteRecursively(Path dir) {
        // Skips a missing directory so that Files.walk does not throw for it.
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parent, so each directory is already
            // empty when deleteIfExists reaches it.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(
                            p -> {
                                try {
                                    Files.deleteIfExists(p);
                                } catch (IOException ignored) {
                                    // best-effort cleanup of a scratch dir — nothing to do on failure
                                }
                            });
        } catch (IOException e) {
            log.debug("cargo target cleanup failed for {}: {}", dir, e.getMessage());
        }
    }
}
