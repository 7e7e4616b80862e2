package com.cydato.pulse.wasm.builder;

import java.nio.file.Path;

/**
 * Compiles a source tree into a WebAssembly module for one language. The service
 * ({@link WasmBuildService}) picks the builder matching the requested language and chains the
 * result into the module store + runner.
 *
 * <p>A builder is responsible for producing a module whose exports match the Pulse wasm operator
 * ABI: {@code memory}, {@code alloc}, {@code process}.
 */
public interface ToolchainBuilder {

  /** Language key this builder handles. */
  String language();

  /** Whether the toolchain this builder needs is installed/usable on this host. */
  boolean isAvailable();

  /** Toolchain version string, used in the build cache key and module descriptions. */
  String toolchainVersion();

  /**
   * Build {@code sourceDir} into wasm bytes.
   *
   * @param sourceDir  root of the user's source tree (already written to disk)
   * @param moduleName used to name the output artifact / log lines
   * @return the compiled wasm bytes plus the build log
   * @throws BuildException on a compile failure
   */
  BuildOutput build(Path sourceDir, String moduleName) throws BuildException;

  /** Compiled wasm plus the captured build output. */
  record BuildOutput(byte[] wasmBytes, String log) {}
}
