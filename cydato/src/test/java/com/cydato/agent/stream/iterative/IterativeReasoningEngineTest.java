/*
 * Drives the iterative engine with a Newton step towards the square root of 2, stored as decimal
 * text in the event payload. Default settings run to convergence and record per-event progress in
 * the backend under the event id. A two-iteration cap stops early with a MAX_ITERATIONS result.
 */
package com.cydato.agent.stream.iterative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IterativeReasoningEngineTest {

    /**
     * Payloads hold a plain decimal number as UTF-8 text, so parsing fails on any other body.
     */
    private static double value(StreamEvent e) {
        return Double.parseDouble(new String(e.getPayload(), StandardCharsets.UTF_8));
    }

    /**
     * Copies only id, topic and type; key and timestamp are not carried over.
     */
    private static StreamEvent withValue(StreamEvent e, double v) {
        return StreamEvent.builder().id(e.getId()).topic(e.getTopic()).type(e.getType())
                .payload(Double.toString(v).getBytes(StandardCharsets.UTF_8)).build();
    }

    /** Newton steps towards sqrt(2); converged when the step is below 1e-9. */
    private static final IterativeOperator SQRT2 = new IterativeOperator() {
        // From 1 the steps give 1.5, then about 1.41667, then about 1.414216, closing on sqrt(2).
        @Override public StreamEvent apply(StreamEvent current) {
            double x = value(current);
            return withValue(current, (x + 2 / x) / 2);
        }
        // Compares consecutive values, so it stops once a step changes x by less than 1e-9.
        @Override public boolean isConverged(StreamEvent previous, StreamEvent produced) {
            return Math.abs(value(previous) - value(produced)) < 1e-9;
        }
    };

    @Test
    void loopsUntilConvergedOrLimitAndRecordsProgress() {
        InMemoryStateBackend backend = new InMemoryStateBackend();
        StreamEvent start = StreamEvent.builder().id("e1").topic("t").type("x")
                .payload("1".getBytes(StandardCharsets.UTF_8)).build();

        var converged = new IterativeReasoningEngine(new StreamReasoningEngine(), SQRT2, IterationConfig.defaults(),
                IterativeStateStore.onBackend(backend), "sqrt").process(start);
        assertEquals(IterativeReasoningEngine.Termination.CONVERGED, converged.termination());
        assertEquals(Math.sqrt(2), value(converged.finalValue()), 1e-12);
        // Progress is stored under iter/ + event id + /meta, so the reused id e1 below writes to
        // the same key.
        var meta = (IterativeStateStore.IterationMeta) backend.get("iter/e1/meta");
        assertTrue(meta.converged());
        assertEquals(converged.iterations(), meta.iterations());

        // Two steps from 1 reach about 1.41667, and the last step changed x by about 0.083, so the
        // cap ends the run first.
        var capped = new IterativeReasoningEngine(new StreamReasoningEngine(), SQRT2, new IterationConfig(2, false),
                IterativeStateStore.onBackend(backend), "sqrt").process(start);
        assertEquals(IterativeReasoningEngine.Termination.MAX_ITERATIONS, capped.termination());
        assertEquals(2, capped.iterations());
    }
}
