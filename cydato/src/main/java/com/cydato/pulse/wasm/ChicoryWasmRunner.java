package com.cydato.pulse.wasm;

import com.dylibso.chicory.runtime.ExecutionListener;
import com.dylibso.chicory.runtime.ExportFunction;
import com.dylibso.chicory.runtime.ImportValues;
import com.dylibso.chicory.runtime.Instance;
import com.dylibso.chicory.runtime.Memory;
import com.dylibso.chicory.wasi.WasiExitException;
import com.dylibso.chicory.wasi.WasiOptions;
import com.dylibso.chicory.wasi.WasiPreview1;
import com.dylibso.chicory.wasm.Parser;
import com.dylibso.chicory.wasm.WasmModule;
import com.dylibso.chicory.wasm.types.ExportSection;
import com.dylibso.chicory.wasm.types.MemoryLimits;
import com.dylibso.chicory.wasm.types.MemorySection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes handler modules inside Chicory's WebAssembly interpreter.
 *
 * <h3>Two ABIs, one sandbox</h3>
 * Two module shapes are runnable; a module that imports host functions
 * beyond WASI {@code wasi_snapshot_preview1} is refused:
 * <ul>
 *   <li><b>alloc + process</b> (in-memory, no imports): exports {@code memory},
 *       {@code alloc(len: i32) -> ptr: i32} and
 *       {@code process(ptr, len) -> packed: i64} where the return packs
 *       {@code (out_ptr << 32) | out_len}. A {@code 0} result (or
 *       zero-length response) means "dropped".</li>
 *   <li><b>wasi-stdio _start</b> (WASIp1 command): exports {@code _start}
 *       and declares linear {@code memory}. The record payload is delivered
 *       over <b>stdin</b>; the transformed payload is read from
 *       <b>stdout</b>. Empty stdout means "dropped". A non-zero
 *       {@code proc_exit} or a trap surfaces as {@link WasmFaultException}.
 *       <p>WASI stdio needs no allocator: the payload is wired directly
 *       as stdin and the reply read off stdout, so the
 *       {@code alloc}/{@code process} exports are not required.</p></li>
 * </ul>
 *
 * <h3>Resource limits</h3>
 * <ul>
 *   <li><b>Fuel ceiling</b>: a per-instance execution-listener budget (default
 *       50M instructions) aborts runaway modules with
 *       {@link WasmFuelExceededException}. {@code 0} disables.</li>
 *   <li><b>Memory ceiling</b>: the module's declared memory max is capped at
 *       {@code pulse.wasm.max.memory.pages} (default 256 = 16 MiB).</li>
 * </ul>
 *
 * <h3>Compilation cache</h3>
 * WasmModule instances are cached per <code>(orgId, name)</code> keyed by
 * the SHA-256 of the {@code .wasm} bytes — repeated invocations reuse
 * the parsed bytecode and only re-allocate the instance.
 */
public final class ChicoryWasmRunner {

    private static final Logger log = LoggerFactory.getLogger(ChicoryWasmRunner.class);

    /** Thrown when a module exceeds its execution fuel budget. */
    public static final class WasmFuelExceededException extends RuntimeException {
        public WasmFuelExceededException(long budget) {
            super("WASM module exceeded its execution budget of " + budget
                    + " instructions (possible infinite loop) — aborted");
        }
    }

    private final WasmModuleStore store;
    /** Per-instance fuel budget in instructions. {@code 0} = disabled. */
    private final long maxFuel;
    /** Max linear-memory pages a module may grow to (1 page = 64 KiB). */
    private final int maxMemoryPages;
    /**
     * Keyed "orgId/name", the same format evict uses. An entry is replaced when the stored digest
     * changes and is removed only by evict.
     */
    private final ConcurrentHashMap<String, Compiled> compiled = new ConcurrentHashMap<>();

    private record Compiled(String sha256, WasmModule module) {}

    /**
     * Reads system properties. Math.toIntExact throws ArithmeticException if the page count
     * exceeds int range. The default of 256 pages × 64 KiB is 16 MiB.
     */
    public ChicoryWasmRunner(WasmModuleStore store) {
        this(store,
                Long.getLong("pulse.wasm.max.fuel", 50_000_000L),
                Math.toIntExact(Long.getLong("pulse.wasm.max.memory.pages", 256L)));
    }

    /**
     * This constructor fixes the page cap at 256 and ignores the system property.
     */
    public ChicoryWasmRunner(WasmModuleStore store, long maxFuel) {
        this(store, maxFuel, 256);
    }

    public ChicoryWasmRunner(WasmModuleStore store, long maxFuel, int maxMemoryPages) {
        this.store = Objects.requireNonNull(store, "store");
        this.maxFuel = maxFuel;
        this.maxMemoryPages = maxMemoryPages;
    }

    /**
     * Transform a single record payload through the handler registered
     * under <code>(orgId, name)</code>.
     *
     * @return transformed bytes, or {@code null} to drop
     * @throws IllegalArgumentException if the module doesn't exist
     * @throws Exception propagates whatever the WASM module threw
     */
    public byte[] process(String orgId, String name, byte[] input) throws Exception {
        // store.get rejects malformed orgId or name with IllegalArgumentException before any
        // lookup, and returns null for a missing or unreadable .json.
        WasmModuleStore.ModuleMetadata meta = store.get(orgId, name);
        if (meta == null) {
            throw new IllegalArgumentException("WASM module not found for org: " + name);
        }
        // Reuses the parsed module while the metadata digest is unchanged.
        WasmModule wasm = compiledFor(orgId, name, meta);
        return runModule(wasm, name, input);
    }

    /**
     * Transform a single record payload through a WASM module supplied as
     * raw bytes, without resolving it through {@link WasmModuleStore}.
     * The bytes are parsed fresh on each call.
     *
     * @param wasmBytes the module bytes to test
     * @param input     payload to feed through the module
     * @return transformed bytes, or {@code null} to drop
     * @throws IllegalArgumentException if the bytes are empty
     * @throws Exception                 propagates whatever parsing or the WASM module threw
     */
    public byte[] processBytes(byte[] wasmBytes, byte[] input) throws Exception {
        if (wasmBytes == null || wasmBytes.length == 0) {
            throw new IllegalArgumentException("module bytes are empty");
        }
        // Not cached; "dev" is only the label that appears in fault messages.
        WasmModule wasm = Parser.parse(wasmBytes);
        return runModule(wasm, "dev", input);
    }

    /** Runs {@code payload} through an already-parsed module; the shared body of {@link #process} and {@link #processBytes}. */
    private byte[] runModule(WasmModule wasm, String name, byte[] payload) throws Exception {
        // moduleKind throws IllegalArgumentException for non-WASI imports before any instance is
        // built.
        if (moduleKind(wasm) == ModuleKind.WASI_STDIO) {
            return processWasi(wasm, name, payload);
        }

        // A fresh instance per record, so guest memory and globals never carry over between
        // records. Its fuel counter is shared by the alloc and process calls below.
        Instance instance = newInstance(wasm);

        ExportFunction alloc = instance.export("alloc");
        ExportFunction process = instance.export("process");
        Memory memory = instance.memory();
        if (memory == null) {
            throw new IllegalStateException("WASM module '" + name + "' exports no memory");
        }

        long[] ret;
        try {
            // alloc is called even for an empty payload; only the zero-length write is skipped.
            int ptr = (int) alloc.apply(payload.length)[0];
            if (payload.length > 0) {
                memory.write(ptr, payload);
            }
            // WasmFuelExceededException is a RuntimeException, so running out of fuel also
            // surfaces here as a WasmFaultException cause.
            ret = process.apply(ptr, payload.length);
        } catch (RuntimeException trap) {
            // A trap or abort inside alloc/process is reported as a guest fault.
            throw new WasmFaultException(name, "alloc-process", null, null, null, trap);
        }
        if (ret.length == 0) {
            throw new IllegalStateException("WASM module '" + name + "' process() returned no value");
        }
        // Only the first return value is used.
        long result = ret[0];
        if (result == 0L) {
            // Explicit drop signal.
            return null;
        }

        // (out_ptr << 32) | out_len
        int outPtr = (int) (result >>> 32);
        // Example: 0x00001000_00000020 unpacks to outPtr 4096 and outLen 32. A low word of 2^31 or
        // more casts to a negative int and is rejected below.
        int outLen = (int) (result & 0xFFFFFFFFL);
        if (outLen == 0) {
            return null;
        }
        if (outLen < 0) {
            throw new IllegalStateException(
                "WASM module '" + name + "' returned negative length " + outLen);
        }
        return memory.readBytes(outPtr, outLen);
    }

    /** Detected shape of a module, by its imports. */
    private enum ModuleKind { ALLOC_PROCESS, WASI_STDIO }

    /**
     * Invokes a WASIp1 stdio module: the record payload is piped to the WASM
     * program's stdin, and the bytes it prints to stdout are read back.
     *
     * <p>The module runs its {@code _start} command entrypoint and does I/O over
     * stdio — so no allocator or payload-pointer wiring is needed. WASI is
     * backed by in-memory streams ({@link WasiOptions}) with no preopened
     * directories, and randomness comes from a fixed seed.</p>
     *
     * <p>stdout empty = drop ({@code null}); stdout bytes = transformed payload.
     * Each instance is fresh, so module statics do not leak across records.</p>
     */
    private byte[] processWasi(WasmModule wasm, String name, byte[] payload) {
        // stdout is kept whole because it becomes the result; only stderr is bounded.
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        BoundedByteStream stderr = new BoundedByteStream(64 * 1024);
        // No stdin beyond the payload and no preopened directories. Seed 0 makes the guest's
        // randomness repeat, so the same input gives the same output.
        WasiOptions wasiOpts = WasiOptions.builder()
                .withStdin(new ByteArrayInputStream(payload))
                .withStdout(stdout)
                .withStderr(stderr)
                .withRandom(new Random(0L))
                .build();
        // Closed after every record, so no WASI state outlives one call.
        try (WasiPreview1 wasi = WasiPreview1.builder().withOptions(wasiOpts).build()) {
            ImportValues imports = ImportValues.builder()
                    .addFunction(wasi.toHostFunctions())
                    .build();
            Instance instance = newInstance(wasm, imports);
            try {
                // proc_exit(0) ends _start with WasiExitException. That counts as success, and
                // stdout is still read.
                instance.export("_start").apply();
            } catch (WasiExitException exit) {
                if (exit.exitCode() != 0) {
                    throw wasiFault(name, exit.exitCode(), stderr.toUtf8(), exit);
                }
            }
            byte[] out = stdout.toByteArray();
            return out.length == 0 ? null : out;
        } catch (WasmFaultException wfe) {
            throw wfe;
        } catch (RuntimeException trap) {
            throw wasiFault(name, null, stderr.toUtf8(), trap);
        }
    }

    /** Build a source-attributed {@link WasmFaultException} from captured stderr. */
    private static WasmFaultException wasiFault(String module, Integer exitCode, String stderr, Throwable cause) {
        // A null location lets WasmFaultException fall back to the last stderr line or the cause's
        // message.
        String loc = WasmStackParser.sourceLocation(stderr).orElse(null);
        return new WasmFaultException(module, "wasi-stdio", exitCode, loc, stderr, cause);
    }

    /**
     * Bounded stderr capture for WASI modules. Keeps the first {@code cap} bytes
     * and drops the rest, so a runaway module spamming stderr cannot exhaust memory.
     */
    private static final class BoundedByteStream extends OutputStream {
        private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        private final int cap;
        private boolean truncated;

        BoundedByteStream(int cap) { this.cap = cap; }

        @Override public void write(int b) {
            if (buf.size() < cap) buf.write(b); else truncated = true;
        }

        @Override public void write(byte[] b, int off, int len) {
            // Example: cap 65536, 65500 bytes held, a 100-byte write keeps 36 and marks the stream
            // truncated.
            int room = cap - buf.size();
            if (room <= 0) { truncated = true; return; }
            int n = Math.min(room, len);
            buf.write(b, off, n);
            if (n < len) truncated = true;
        }

        String toUtf8() {
            // A cut at the cap can split a multi-byte character; the decoder replaces the broken
            // sequence.
            String s = buf.toString(java.nio.charset.StandardCharsets.UTF_8);
            return truncated ? s + "\n…(stderr truncated)" : s;
        }
    }

    /** alloc/process shape iff there are no imports; WASI shape iff every import is wasi_snapshot_preview1. */
    private static ModuleKind moduleKind(WasmModule wasm) {
        // With no imports the module is classed alloc/process whatever it exports; missing exports
        // show up later.
        int imports = wasm.importSection().importCount();
        if (imports == 0) return ModuleKind.ALLOC_PROCESS;

        boolean allWasi = wasm.importSection().stream()
                .allMatch(i -> WASI_NAMESPACE.equals(i.module()));
        if (allWasi) return ModuleKind.WASI_STDIO;

        throw new IllegalArgumentException(
                "module imports host functions outside " + WASI_NAMESPACE + " — not runnable in the sandbox");
    }

    private static final String WASI_NAMESPACE = "wasi_snapshot_preview1";

    /** True if the module exports something named {@code name}. */
    private static boolean exports(WasmModule wasm, String name) {
        ExportSection exports = wasm.exportSection();
        for (int i = 0; i < exports.exportCount(); i++) {
            if (name.equals(exports.getExport(i).name())) return true;
        }
        return false;
    }

    /**
     * Validate that {@code wasmBytes} are a runnable handler module without
     * executing it. Accepts both the alloc/process shape and a WASI stdio
     * command (a {@code _start} export + linear memory, imports limited to
     * {@code wasi_snapshot_preview1}); rejects host imports beyond that, a
     * missing entrypoint, or a module that fails to instantiate.
     *
     * @throws IllegalArgumentException if the bytes don't parse, are empty, or
     *         fail instantiation
     */
    public void validateModule(byte[] wasmBytes) {
        if (wasmBytes == null || wasmBytes.length == 0) {
            throw new IllegalArgumentException("module bytes are empty");
        }
        try {
            WasmModule wasm = Parser.parse(wasmBytes);
            // Runs before instantiation, so a module with foreign imports is never instantiated.
            ModuleKind kind = moduleKind(wasm); // rejects host-import escape hatches

            if (kind == ModuleKind.WASI_STDIO) {
                // WASI command: need the _start entrypoint + linear memory. Build
                // it with WASI bound to discarded sinks so host imports resolve,
                // exercising the same resolution a runtime instantiation performs.
                if (!exports(wasm, "_start")) {
                    throw new IllegalArgumentException("WASI module exports no _start (not a runnable WASI command)");
                }
                // Checks the declared memory section, not the export list.
                if (wasm.memorySection().isEmpty()) {
                    throw new IllegalArgumentException("WASI module exports no linear memory");
                }
                try (WasiPreview1 wasi = WasiPreview1.builder()
                        .withOptions(WasiOptions.builder()
                                .withStdout(java.io.OutputStream.nullOutputStream())
                                .withStderr(java.io.OutputStream.nullOutputStream())
                                .build())
                        .build()) {
                    ImportValues imports = ImportValues.builder()
                            .addFunction(wasi.toHostFunctions())
                            .build();
                    // The instance is discarded; only success of instantiation and import
                    // resolution is checked.
                    newInstance(wasm, imports);
                }
                return;
            }

            // alloc/process shape: require both entrypoints + memory export.
            Instance instance = newInstance(wasm);
            // Results unused; any exception from either lookup reaches the generic catch below.
            instance.export("alloc");
            instance.export("process");
            if (instance.memory() == null) {
                throw new IllegalArgumentException("module exports no linear memory");
            }
        } catch (IllegalArgumentException iae) {
            // Rethrown unchanged so specific messages from moduleKind and the checks above are not
            // buried in the generic one.
            throw iae;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "not a valid sandboxed WASM module (must parse and either export alloc+process+memory with no imports,"
                            + " or be a WASI command importing only " + WASI_NAMESPACE + "): " + e.getMessage(), e);
        }
    }

    /** Drop the cached compiled bytecode for a module. */
    public void evict(String orgId, String name) {
        // The next process() call reloads and reparses from the store.
        compiled.remove(orgId + "/" + name);
    }

    /**
     * Builds an instance with the per-execution sandbox applied and no host
     * imports bound.
     */
    private Instance newInstance(WasmModule wasm) {
        return newInstance(wasm, null);
    }

    /**
     * Builds an instance with the per-execution sandbox applied: the module's
     * declared memory max capped at {@link #maxMemoryPages}, and a fuel
     * execution-listener installed when {@link #maxFuel} is positive.
     * {@code imports} carries resolved host imports (e.g. the WASI host
     * functions for a stdio module) and may be {@code null} for the
     * import-free alloc/process shape.
     */
    private Instance newInstance(WasmModule wasm, ImportValues imports) {
        Instance.Builder builder = Instance.builder(wasm);
        if (imports != null) {
            builder.withImportValues(imports);
        }
        MemoryLimits capped = cappedLimits(wasm);
        if (capped != null) {
            builder.withMemoryLimits(capped);
        }
        if (maxFuel > 0) {
            // One counter per instance, so the budget covers one record and not the runner's
            // lifetime.
            AtomicLong fuel = new AtomicLong();
            ExecutionListener guard = (instruction, stack) -> {
                // With the default 50,000,000, the 50,000,001st instruction throws.
                if (fuel.incrementAndGet() > maxFuel) {
                    throw new WasmFuelExceededException(maxFuel);
                }
            };
            builder.withUnsafeExecutionListener(guard);
        }
        return builder.build();
    }

    /**
     * The module's declared memory limits with the maximum clamped to
     * {@link #maxMemoryPages}. Returns {@code null} (leave module defaults)
     * when there is no memory section or no ceiling configured. The cap is
     * never set below the module's declared initial pages so instantiation
     * isn't made impossible.
     */
    private MemoryLimits cappedLimits(WasmModule wasm) {
        // Zero or negative means no cap.
        if (maxMemoryPages <= 0) return null;
        try {
            Optional<MemorySection> section = wasm.memorySection();
            // Only the first memory is capped.
            if (section.isEmpty() || section.get().memoryCount() == 0) return null;
            MemoryLimits declared = section.get().getMemory(0).limits();
            int initial = declared.initialPages();
            // Example: declared max 65536 with a 256 cap gives 256. With initial pages 300, the
            // max is raised back to 300.
            int cappedMax = Math.min(declared.maximumPages(), maxMemoryPages);
            if (cappedMax < initial) cappedMax = initial;
            return new MemoryLimits(initial, cappedMax);
        } catch (RuntimeException cannotCompute) {
            // Exotic / malformed memory section — don't cap, don't fail. A
            // genuinely broken module will surface its own error at instantiate.
            return null;
        }
    }

    private WasmModule compiledFor(String orgId, String name,
                                   WasmModuleStore.ModuleMetadata meta) throws IOException {
        String key = orgId + "/" + name;
        Compiled c = compiled.get(key);
        // Equal digests are trusted; the bytes are not rehashed.
        if (c != null && c.sha256().equals(meta.sha256())) {
            return c.module();
        }
        // Throws IOException if the .wasm is missing even though its .json exists.
        byte[] bytes = store.loadBytes(orgId, name);
        WasmModule parsed = Parser.parse(bytes);
        // The entry is tagged with the metadata digest, not a digest of the bytes just read.
        compiled.put(key, new Compiled(meta.sha256(), parsed));
        log.info("Compiled WASM module org={} name={} v={} sha={}…",
            orgId, name, meta.version(), meta.sha256().substring(0, Math.min(8, meta.sha256().length())));
        return parsed;
    }
}
