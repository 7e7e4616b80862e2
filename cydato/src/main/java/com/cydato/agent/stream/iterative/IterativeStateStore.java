package com.cydato.agent.stream.iterative;

import com.cydato.agent.stream.state.StateBackend;

import java.io.Serializable;

/** Keeps each iteration's value and the loop's progress so an iterative loop can be inspected or resumed. */
public interface IterativeStateStore {

    void putMeta(String eventId, IterationMeta meta);

    void putIterationValue(String eventId, int iteration, IterativeReasoningEngine.IterationCheckpoint value);

    /** Progress of one event's loop; finishedAtMillis is 0 while it runs. */
    record IterationMeta(String eventId, int iterations, boolean converged, int maxIterations,
                         double finalDelta, long finishedAtMillis) implements Serializable {}

    /** Store kept in a state backend under {@code iter/<eventId>/...} keys. */
    static IterativeStateStore onBackend(StateBackend backend) {
        return new IterativeStateStore() {
            @Override
            public void putMeta(String eventId, IterationMeta meta) {
                backend.put("iter/" + eventId + "/meta", meta);
            }

            @Override
            public void putIterationValue(String eventId, int iteration,
                                          IterativeReasoningEngine.IterationCheckpoint value) {
                backend.put("iter/" + eventId + "/" + iteration, value);
            }
        };
    }
}
