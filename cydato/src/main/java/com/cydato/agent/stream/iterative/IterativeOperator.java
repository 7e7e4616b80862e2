package com.cydato.agent.stream.iterative;

import com.cydato.common.event.StreamEvent;

/** One refinement step applied repeatedly to an event until it converges. */
public interface IterativeOperator {

    /** Called once before the first iteration of an input. */
    default void beginIteration(StreamEvent input) {
    }

    /** Produces the next value; null aborts the loop. */
    StreamEvent apply(StreamEvent current);

    /** True when {@code produced} no longer differs enough from {@code previous}. */
    boolean isConverged(StreamEvent previous, StreamEvent produced);
}
