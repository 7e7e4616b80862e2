package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ToolchainBuilder} that drives clang to compile the project's {@code .c} sources to a freestanding
 * {@code wasm32} binary.
 *
 * <p><b>Project layout.</b> This builder does not rewrite the developer's project. It locates every
 * {@code *.c} under the project root and compiles them together; everything else is left untouched. The
 * compiler is invoked as an argv array.
 *
 * <p>The build is freestanding: {@code -nostdlib -Wl,--no-entry} emits a module with no libc and no
 * {@code _start}, and {@code -Wl,--export-memory} exports the linear memory.
 */
public final class CToolchainBuilder implements ToolchainBuilder {

    private static final Logger log = LoggerFactory.getLogger(CToolchainBuilder.class);

    private static final Duration BUILD_TIMEOUT = Duration.ofMinutes(3);

    private final String clang;

    private final SandboxedProcessRunner runner;

    private final Duration buildTimeout;

    /** Default wiring: clang from {@code pulse.wasm.clang.path} (default {@code clang} on the PATH). */
    public CToolchainBuilder() {
        // The property is read once here; later changes do not affect this instance.
        this(System.getProperty("pulse.wasm.clang.path", "clang"), new SandboxedProcessRunner(), BUILD_TIMEOUT);
    }

    public CToolchainBuilder(String clangCommand, SandboxedProcessRunner runner, Duration buildTimeout) {
        // A null or blank command falls back to clang on the PATH, and a null timeout to the
        // three-minute default.
        this.clang = (clangCommand == null || clangCommand.isBlank()) ? "clang" : clangCommand;
        this.runner = runner;
        this.buildTimeout = buildTimeout == null ? BUILD_TIMEOUT : buildTimeout;
    }

    @Override
    public String language() {
        return "c";
    }

    /** Probes that {@code clang} is reachable and runnable on this host. */
    @Override
    public boolean isAvailable() {
        try {
            // Runs in the temp dir with a 30-second cap, independent of any project. A launch
            // failure and a non-zero exit both count as unavailable.
            var r = runner.run(
                    List.of(clang, "--version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            return r.success();
        } catch (IOException e) {
            return false;
        }
    }

    /** Captures {@code clang --version} (first line) for build provenance, or {@code unknown} on failure. */
    @Override
    public String toolchainVersion() {
        try {
            var r = runner.run(
                    List.of(clang, "--version"),
                    Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                    Duration.ofSeconds(30));
            if (!r.success()) {
                return "unknown";
            }
            // Only the first line of --version is kept; an empty log or a blank first line yields
            // plain "clang".
            String first = r.log().lines().findFirst().orElse("clang").strip();
            return first.isBlank() ? "clang" : first;
        } catch (IOException e) {
            log.debug("clang version probe failed", e);
            return "unknown";
        }
    }

    @Override
    public BuildOutput build(Path sourceDir, String moduleName) throws BuildException {
        // Source discovery runs first, so a project with no .c files fails before any temp file is
        // created.
        List<String> cFiles = locateSources(sourceDir);

        Path outFile;
        try {
            // createTempFile leaves a zero-length file, which the empty-module check below relies
            // on.
            outFile = Files.createTempFile("pulse-clang-", ".wasm");
        } catch (IOException e) {
            throw new BuildException("could not create clang output file: " + e.getMessage(), "", e);
        }

        try {
            // -nostdlib + --no-entry: freestanding module, no libc, no _start. --export-memory exposes
            // linear memory; --export-dynamic keeps exported symbols visible.
            List<String> cmd = new ArrayList<>(List.of(
                    clang,
                    "--target=wasm32",
                    "-nostdlib",
                    "-O2",
                    "-Wl,--no-entry",
                    "-Wl,--export-dynamic",
                    "-Wl,--export-memory",
                    "-o", outFile.toString()));
            // Copied into an ArrayList because List.of is immutable; the sources go last, after
            // -o.
            cmd.addAll(cFiles);

            SandboxedProcessRunner.Result result;
            try {
                // The sources are relative paths, so the run must use sourceDir as its working
                // directory.
                result = runner.run(cmd, sourceDir, buildTimeout);
            } catch (IOException e) {
                throw new BuildException("failed to launch clang: " + e.getMessage(), "", e);
            }
            if (!result.success()) {
                throw new BuildException(
                        result.timedOut()
                                ? "clang build timed out"
                                : ("clang build failed (exit " + result.exitCode() + ")"),
                        result.log());
            }
            try {
                byte[] bytes = Files.readAllBytes(outFile);
                // A zero exit that never wrote the output leaves the zero-length temp file, which
                // is reported here.
                if (bytes.length == 0) {
                    throw new BuildException("clang produced an empty module", result.log());
                }
                log.info("c build ok: {} -> {} bytes", moduleName, bytes.length);
                return new BuildOutput(bytes, result.log());
            } catch (IOException e) {
                throw new BuildException("could not read clang output: " + e.getMessage(), result.log(), e);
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
     * Walks the tree for {@code *.c} files, as paths relative to {@code sourceDir} with forward slashes.
     * Sorted for a deterministic command line. Fails with an actionable error when there is nothing to
     * compile.
     */
    private List<String> locateSources(Path sourceDir) throws BuildException {
        // Absolute and normalized so relativize works whether sourceDir was given relative,
        // absolute or with .. segments.
        Path base = sourceDir.toAbsolutePath().normalize();
        // Files.walk is recursive: every .c at any depth is compiled into the one module.
        try (Stream<Path> walk = Files.walk(base)) {
            List<String> sources = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".c"))
                    .map(base::relativize)
                    .map(p -> p.toString().replace('\\', '/'))
                    .sorted()
                    .toList();
            // An empty list would give clang no input, so it is rejected with a clear message.
            if (sources.isEmpty()) {
                throw new BuildException("no .c source files found in the project", "");
            }
            return sources;
        } catch (IOException e) {
            throw new BuildException("could not scan source dir: " + e.getMessage(), "", e);
        }
    }
}
