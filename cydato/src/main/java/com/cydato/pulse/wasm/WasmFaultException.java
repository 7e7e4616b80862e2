package com.cydato.pulse.wasm;

import java.util.Optional;

/**
 * A sandboxed handler module aborted mid-execution (a guest panic,
 * {@code proc_exit}, or machine-level trap) while processing a record.
 *
 * <p>Carries enough detail to name the offending source line instead of a
 * bare runtime exit code: language runtimes print their traceback to stderr
 * before terminating, and {@link WasmStackParser} recovers the innermost
 * {@code (module:line)} frame from it. The message is a single line, e.g.:
 *
 * <pre>
 * WASM handler 'orders_python' faulted at handler.py:6 (exit 1) [abi=wasi-stdio]
 * </pre>
 */
public final class WasmFaultException extends RuntimeException {

    private final String module;
    private final String abi;
    private final Integer exitCode;
    private final String sourceLocation;
    private final String stderr;

    public WasmFaultException(String module, String abi, Integer exitCode,
                              String sourceLocation, String stderr, Throwable cause) {
        // The message is fixed at construction from the cause's message; the fields set below do
        // not change it.
        super(buildMessage(module, abi, exitCode, sourceLocation, stderr,
                cause == null ? null : cause.getMessage()), cause);
        this.module = module;
        this.abi = abi;
        this.exitCode = exitCode;
        this.sourceLocation = sourceLocation;
        this.stderr = stderr;
    }

    public String module() { return module; }

    public String abi() { return abi; }

    /**
     * Empty for alloc-process faults and for traps without proc_exit.
     */
    public Optional<Integer> exitCode() { return Optional.ofNullable(exitCode); }

    public Optional<String> sourceLocation() { return Optional.ofNullable(sourceLocation); }

    /** Captured guest stderr, if any. */
    public Optional<String> stderr() { return Optional.ofNullable(stderr); }

    private static String buildMessage(String module, String abi, Integer exitCode,
                                       String sourceLocation, String stderr, String causeMessage) {
        StringBuilder b = new StringBuilder("WASM handler '").append(module).append("' faulted");
        // A blank location counts as absent.
        if (sourceLocation != null && !sourceLocation.isBlank()) {
            b.append(" at ").append(sourceLocation);
        }
        if (exitCode != null) {
            b.append(" (exit ").append(exitCode).append(')');
        }
        b.append(" [abi=").append(abi).append(']');
        // No recoverable source frame — fall back to the last stderr line,
        // or the trap cause, so the operator still sees the error message.
        if (sourceLocation == null || sourceLocation.isBlank()) {
            String detail = null;
            if (stderr != null && !stderr.isBlank()) {
                // Last line of the stripped stderr, e.g. "ValueError: bad" after a traceback. If
                // the runner cut stderr short, this is its truncation marker.
                String[] lines = stderr.strip().split("\\R");
                detail = lines[lines.length - 1].strip();
            } else if (causeMessage != null && !causeMessage.isBlank()) {
                detail = causeMessage.strip();
            }
            if (detail != null && !detail.isBlank()) {
                b.append(" — ").append(detail);
            }
        }
        return b.toString();
    }
}
