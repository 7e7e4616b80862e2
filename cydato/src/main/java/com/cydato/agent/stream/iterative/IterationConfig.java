package com.cydato.agent.stream.iterative;

/** Limits of an iterative loop: at most {@code maxIterations}, optionally stoppable from outside. */
public record IterationConfig(int maxIterations, boolean hasExternalSignal) {

    private static final int DEFAULT_MAX_ITERATIONS = 10;

    /** Ten iterations, no external stop signal. */
    public static IterationConfig defaults() {
        return new IterationConfig(DEFAULT_MAX_ITERATIONS, false);
    }
}
