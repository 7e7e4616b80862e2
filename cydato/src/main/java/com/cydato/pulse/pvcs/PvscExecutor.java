package com.cydato.pulse.pvcs;

/**
 * Functional interface for PVSC command execution.
 *
 * <p>The executor receives a {@link ContextPassport} and produces
 * the output payload.
 */
@FunctionalInterface
public interface PvscExecutor {

    /**
     * Result of an execution.
     *
     * @param outputPayload the execution output
     * @param reasoning     human-readable description of what was executed
     * @param intentSummary concise intent statement
     */
    record ExecutionResult(
            byte[] outputPayload,
            String reasoning,
            String intentSummary
    ) {
        /** Convenience factory; the reasoning doubles as the intent summary. */
        public static ExecutionResult of(String output, String reasoning) {
            // Output is encoded as UTF-8, and the reasoning is also used as the intent summary.
            return new ExecutionResult(output.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    reasoning, reasoning);
        }

        /** Convenience factory with explicit intent. */
        public static ExecutionResult withIntent(String output, String reasoning, String intent) {
            return new ExecutionResult(output.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                    reasoning, intent);
        }
    }

    /**
     * Executes the passport and produces an output.
     *
     * @param committedPassport the passport to execute
     * @return the execution result containing the output payload and metadata
     */
    ExecutionResult execute(ContextPassport committedPassport);

    /**
     * Creates a passthrough executor that returns the input payload unchanged,
     * also using it as the reasoning.
     */
    static PvscExecutor passthrough() {
        // The snapshot is decoded as UTF-8 and encoded again by of(), so the output bytes match
        // the input only when the snapshot is valid UTF-8; invalid sequences are replaced.
        return passport -> ExecutionResult.of(
                new String(passport.stateSnapshot(), java.nio.charset.StandardCharsets.UTF_8),
                new String(passport.stateSnapshot(), java.nio.charset.StandardCharsets.UTF_8)
        );
    }
}
