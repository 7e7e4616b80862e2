package com.cydato.pulse.wasm.builder;

/**
 * A compilation failure, carrying the captured compiler output alongside a short summary.
 *
 * <p>The message is a short, human-readable summary; {@link #buildLog()} holds the full compiler log.
 */
public final class BuildException extends Exception {

    private final String buildLog;

    /**
     * @param message  short human-readable summary of the failure.
     * @param buildLog the full compiler output (may be {@code null}/empty when the failure happened before the
     *                 compiler ran).
     */
    public BuildException(String message, String buildLog) {
        super(message);
        // Null is stored as empty, so buildLog() never returns null and callers can print it
        // without a check.
        this.buildLog = buildLog == null ? "" : buildLog;
    }

    public BuildException(String message, String buildLog, Throwable cause) {
        // Same as the two-argument form, keeping the underlying cause for the stack trace.
        super(message, cause);
        this.buildLog = buildLog == null ? "" : buildLog;
    }

    /**
     * @return the captured compiler output, or an empty string when none was given.
     */
    public String buildLog() {
        return buildLog;
    }
}
