package com.cydato.pulse.api.journey;

/**
 * Bridge interface for feeding agent step output through StreamFlow's
 * PVSC consensus runtime. A bridge accepts an agent id, topic and payload,
 * runs it through whatever consensus machinery the implementation wires up,
 * and returns the validation outcome so a downstream validator can accept
 * or reject the agent's run.
 *
 * <p>Implementations are expected to be thread-safe. The production
 * implementation is {@link PvscRuntimePvscBridge}, which delegates to
 * {@link com.cydato.pulse.pvcs.PvscRuntime#process(String, byte[])}.</p>
 */
public interface PvscBridge {

    /**
     * Run a message through the PVSC consensus runtime and
     * report whether the agent's step is considered valid.
     *
     * @param agentId  agent identifier — e.g.
     *                 {@code journey:<journeyId>:<stepId>}
     * @param topic    the logical agent topic — e.g.
     *                 {@code pulse.journey.<journeyId>.<stepId>}
     * @param outputBytes the step's serialised output map, as bytes
     * @return {@link Result} with {@code accept=true} when the validator
     *         can commit the step
     */
    Result validate(String agentId, String topic, byte[] outputBytes);

    /**
     * @param accept   true when the validator may commit the agent's result
     * @param outcome  the raw PVSC outcome name, kept as a string
     * @param reason   human-readable explanation, used for operator audit
     * @param durationMs call wall time
     */
    record Result(boolean accept, String outcome, String reason, long durationMs) {
        /**
         * The factories only fix the accept flag. Outcome, reason and duration are stored as
         * given, with no check of the outcome name.
         */
        public static Result accepted(String outcome, String reason, long durationMs) {
            return new Result(true, outcome, reason, durationMs);
        }
        /**
         * Also used for failures outside the runtime itself, e.g. the bridge's "BRIDGE_ERROR"
         * result with a zero duration.
         */
        public static Result rejected(String outcome, String reason, long durationMs) {
            return new Result(false, outcome, reason, durationMs);
        }
    }
}
