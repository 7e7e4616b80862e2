/*
 * Turns a language name and a source directory into a checked wasm module, then either saves it
 * for an org or runs it once on one event. Both public paths go through compile. compile looks up
 * the builder by lowercased language and builds a cache key from the source-tree digest, the
 * language and the toolchain version. It then takes the bytes from the cache or from a fresh build
 * and checks them against the operator ABI with the runner. Only fresh builds that pass the check
 * are written to the cache. buildAndRegister then saves the module and evicts the runner's hot
 * instance, while buildAndRun hands the bytes straight to the runner.
 */
package com.cydato.pulse.wasm.builder;

import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.wasm.WasmModuleStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates source -> wasm -> runnable module for the wasm code operator. Given a
 * language + source tree it picks the matching {@link ToolchainBuilder}, consults the
 * {@link BuildCache}, and on a miss compiles via the builder. It then either stores the
 * resulting module or runs it once over a sample event through the {@link ChicoryWasmRunner}.
 */
public final class WasmBuildService {

  private static final Logger log = LoggerFactory.getLogger(WasmBuildService.class);

  /**
   * Keyed by lowercased language. The TreeMap keeps keys sorted, so the "have:" list in the
   * unsupported-language error is alphabetical.
   */
  private final Map<String, ToolchainBuilder> builders = new TreeMap<>();
  private final WasmModuleStore store;
  private final ChicoryWasmRunner runner;
  private final BuildCache cache;

  /**
   * @param builders  all registered per-language builders (availability filtering happens per call)
   * @param store     where built modules are persisted for a tenant
   * @param runner    runner used to validate modules and for the run preview
   * @param cache     content-addressed build cache
   */
  public WasmBuildService(
      List<ToolchainBuilder> builders,
      WasmModuleStore store,
      ChicoryWasmRunner runner,
      BuildCache cache) {
    // Each builder is registered under its lowercased language(). If two builders report the same
    // language, the later one in the list replaces the earlier.
    Objects.requireNonNull(builders, "builders");
    for (ToolchainBuilder b : builders) {
      this.builders.put(b.language().toLowerCase(), b);
    }
    this.store = Objects.requireNonNull(store, "store");
    this.runner = Objects.requireNonNull(runner, "runner");
    this.cache = Objects.requireNonNull(cache, "cache");
  }

  /** Languages whose toolchain is actually usable on this host, sorted. */
  public List<String> availableLanguages() {
    // isAvailable is checked again on every call, so a toolchain installed or removed after
    // startup shows up here. Names are returned as each builder reports them, not lowercased.
    return builders.values().stream()
        .filter(ToolchainBuilder::isAvailable)
        .map(ToolchainBuilder::language)
        .sorted()
        .toList();
  }

  /** Whether {@code language} has a registered builder AND its toolchain is installed. */
  public boolean supports(String language) {
    // A null language is looked up as an empty string instead of throwing. It is lowercased the
    // same way as the registration keys, so "Rust" and "rust" find the same builder.
    ToolchainBuilder b = builders.get(language == null ? "" : language.toLowerCase());
    return b != null && b.isAvailable();
  }

  /** Result of a build+store: the persisted module metadata plus whether the cache was hit. */
  public record BuildResult(WasmModuleStore.ModuleMetadata module, boolean cached, String log) {}

  /**
   * Build from source and register the result as a stored wasm module.
   *
   * @return the registered module metadata
   * @throws BuildException if the toolchain is missing/fails or the output is not a valid module
   */
  public BuildResult buildAndRegister(String orgId, String moduleName, String language,
      Path sourceDir) throws BuildException {
    // Any failure while resolving, hashing, building or validating is thrown from here, before
    // anything is saved or evicted.
    Compiled c = compile(moduleName, language, sourceDir);

    WasmModuleStore.ModuleMetadata meta;
    try {
      // For example, language "go" served from the cache with version "v1" gives "built from go
      // source (cached); v1".
      String desc = "built from " + c.lang() + " source"
          + (c.cached() ? " (cached)" : "") + "; " + c.builderVersion();
      meta = store.save(orgId, moduleName, c.wasmBytes(), desc);
    } catch (IOException e) {
      // The build log is attached so the caller still sees the compiler output when only the save
      // failed.
      throw new BuildException("failed to store built module: " + e.getMessage(), c.log(), e);
    }
    // Evict any hot instance of an older version so the next run picks up the new build.
    runner.evict(orgId, moduleName);
    log.info("registered wasm module '{}' for org {} (v{}, {} bytes, cached={})",
        moduleName, orgId, meta.version(), meta.sizeBytes(), c.cached());
    return new BuildResult(meta, c.cached(), c.log());
  }

  /** Result of a single preview run through the runner. */
  public record RunResult(byte[] output, boolean dropped, boolean cached, String log) {}

  /**
   * Build from source, then run the module once over {@code event} through the
   * {@link ChicoryWasmRunner} without persisting it.
   *
   * @return the handler's output bytes (null = dropped) plus the build log
   * @throws BuildException if the toolchain is missing/fails or the handler faults
   */
  public RunResult buildAndRun(String moduleName, String language, Path sourceDir, byte[] event)
      throws BuildException {
    // Compiles or reuses a cached build exactly as buildAndRegister does, but nothing goes to the
    // store and no hot instance is evicted.
    Compiled c = compile(moduleName, language, sourceDir);
    try {
      // A null event is sent as an empty byte array. A null return from the runner means the
      // handler dropped the event, and RunResult.dropped reports it.
      byte[] out = runner.processBytes(c.wasmBytes(), event == null ? new byte[0] : event);
      return new RunResult(out, out == null, c.cached(), c.log());
    } catch (BuildException be) {
      // Rethrown unchanged so the generic catch below does not wrap it as a handler fault.
      throw be;
    } catch (Exception e) {
      throw new BuildException("handler threw while processing the event: " + e.getMessage(),
          c.log(), e);
    }
  }

  /** Intermediate compile result shared by build-and-store / build-and-run. */
  private record Compiled(
      byte[] wasmBytes, String log, boolean cached, String lang, String builderVersion) {}

  /** Resolve builder, consult the cache, compile on a miss, and validate the wasm ABI. */
  private Compiled compile(String moduleName, String language, Path sourceDir)
      throws BuildException {
    // Lowercased exactly as in the constructor, so the lookup matches the registration key.
    String lang = language == null ? "" : language.toLowerCase();
    ToolchainBuilder builder = builders.get(lang);
    if (builder == null) {
      // Lists every registered language, including ones whose toolchain is missing. The build log
      // is empty because no build ran.
      throw new BuildException(
          "unsupported language '" + language + "' (have: "
              + String.join(", ", builders.keySet()) + ")", "");
    }
    // A registered language without an installed toolchain fails here with its own message, before
    // any hashing.
    if (!builder.isAvailable()) {
      throw new BuildException(
          "toolchain for '" + lang + "' is not installed on this host", "");
    }

    String cacheKey;
    try {
      // The key changes whenever the source contents, the language or the toolchain version
      // changes. This call to toolchainVersion is not guarded, so a RuntimeException from it
      // propagates, unlike the call in builderVersion.
      String sourceDigest = BuildCache.hashSourceTree(sourceDir);
      cacheKey = BuildCache.key(sourceDigest, lang, builder.toolchainVersion());
    } catch (IOException e) {
      // Hashing happens before any compile, so this failure carries an empty log.
      throw new BuildException("could not hash source tree: " + e.getMessage(), "", e);
    }

    // A hit skips the builder completely.
    Optional<byte[]> cached = cache.get(cacheKey);
    byte[] wasmBytes;
    String buildLog;
    boolean fromCache;
    if (cached.isPresent()) {
      wasmBytes = cached.get();
      // A hit has no compiler output, so the log is only a marker carrying the first 12 characters
      // of the cache key.
      buildLog = "[cache hit " + cacheKey.substring(0, 12) + "]";
      fromCache = true;
      log.info("build cache hit for {} ({} bytes)", moduleName, wasmBytes.length);
    } else {
      // A failed build throws BuildException out of compile, so nothing is cached for this key.
      ToolchainBuilder.BuildOutput out = builder.build(sourceDir, moduleName); // throws on failure
      wasmBytes = out.wasmBytes();
      buildLog = out.log();
      fromCache = false;
    }

    // Validate the artifact satisfies the operator ABI before it is stored/run, so a build
    // that compiled but did not export the operator entrypoints fails here.
    try {
      // Cached bytes are validated too, so a module from the cache is never stored or run without
      // passing this check.
      runner.validateModule(wasmBytes);
    } catch (RuntimeException e) {
      throw new BuildException(
          "built module does not satisfy the wasm operator ABI: " + e.getMessage()
              + " (expected exports memory/alloc/process)", buildLog, e);
    }

    // Written only after validation passes, so bytes that fail the ABI check never enter the
    // cache. Cache hits are not rewritten.
    if (!fromCache) {
      cache.put(cacheKey, wasmBytes);
    }
    // The version is fetched again through builderVersion. At this point it is used only for the
    // module description.
    return new Compiled(wasmBytes, buildLog, fromCache, lang, builderVersion(builder));
  }

  /**
   * Falls back to "unknown" so a failing version lookup cannot fail a build that has already
   * succeeded.
   */
  private static String builderVersion(ToolchainBuilder b) {
    try {
      return b.toolchainVersion();
    } catch (RuntimeException e) {
      return "unknown";
    }
  }
}
