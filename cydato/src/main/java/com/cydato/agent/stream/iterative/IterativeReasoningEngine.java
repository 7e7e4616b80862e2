package com.cydato.agent.stream.iterative;

import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.common.event.StreamEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterative wrapper around a {@link StreamReasoningEngine}.
 *
 * <p>This class does <b>not</b> subclass the core engine; it composes:
 * <pre>
 *   IterationConfig cfg = IterationConfig.defaults();
 *   IterativeReasoningEngine ite = new IterativeReasoningEngine(base,
 *           myOperator, cfg, stateStore, "my-operator");
 *   IterativeReasoningEngine.Result r = ite.process(event);
 * </pre>
 *
 * <p>Per-event iteration is single-threaded: each {@link #process} call
 * runs the operator loop to completion synchronously on the caller's
 * thread.
 *
 * <p>Concurrency: {@link #signalExternalStop} is thread-safe and may be
 * called from any thread. Signals are honored only when the config has
 * an external signal ({@link IterationConfig#hasExternalSignal()}).
 */
public final class IterativeReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(IterativeReasoningEngine.class);

    /** Reason a particular iterative loop ended. */
    public enum Termination {
        CONVERGED,
        MAX_ITERATIONS,
        EXTERNAL_SIGNAL,
        OPERATOR_ABORT
    }

    /**
     * Outcome record returned by {@link #process}. Carries the final value,
     * iteration count, termination reason, last delta and duration.
     */
    public record Result(
            String eventId,
            StreamEvent finalValue,
            int iterations,
            Termination termination,
            double finalDelta,
            long durationNanos) {
    }

    private final StreamReasoningEngine delegate;
    private final IterativeOperator operator;
    private final IterationConfig config;
    private final IterativeStateStore stateStore;
    private final String operatorId;

    private final ConcurrentLinkedQueue<String> externalSignals = new ConcurrentLinkedQueue<>();
    private final AtomicLong totalIterationsObserved = new AtomicLong();
    private final AtomicLong totalLoopsExecuted = new AtomicLong();

    /** Per-event synchronized monitor used to serialize loops for the same id. */
    private final ConcurrentHashMap<String, Object> perEventLocks = new ConcurrentHashMap<>();

    public IterativeReasoningEngine(
            StreamReasoningEngine delegate,
            IterativeOperator operator,
            IterationConfig config,
            IterativeStateStore stateStore,
            String operatorId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.operator = Objects.requireNonNull(operator, "operator");
        this.config = Objects.requireNonNull(config, "config");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.operatorId = Objects.requireNonNull(operatorId, "operatorId");
        if (operatorId.isBlank()) {
            throw new IllegalArgumentException("operatorId must be non-blank");
        }
    }

    public IterationConfig config() {
        return config;
    }

    public String operatorId() {
        return operatorId;
    }

    public StreamReasoningEngine delegate() {
        return delegate;
    }

    public IterativeStateStore stateStore() {
        return stateStore;
    }

    /** For external observers: total iterations across every event. */
    public long totalIterationsObserved() {
        return totalIterationsObserved.get();
    }

    /** Total number of {@link #process} calls since construction. */
    public long totalLoopsExecuted() {
        return totalLoopsExecuted.get();
    }

    /**
     * Signal an immediate stop for the given event id. The next loop boundary
     * observed for that event will terminate as {@link Termination#EXTERNAL_SIGNAL}.
     * Calls for unknown event ids are silently queued. Only honored if the
     * config has an external signal; otherwise the signal is silently dropped.
     */
    public void signalExternalStop(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        if (!config.hasExternalSignal()) {
            return;
        }
        externalSignals.offer(eventId);
    }

    /**
     * Run the operator loop for one input event. Returns the final iterated
     * value, the number of iterations, and the termination reason.
     *
     * <p>A call from another thread on the same event-id while the first is
     * still running will block on the per-event monitor and then run
     * sequentially.
     */
    public Result process(StreamEvent input) {
        Objects.requireNonNull(input, "input");
        String eventId = input.getId();
        // Each id-less event gets a fresh nanoTime-based id. It therefore gets its own lock and
        // checkpoint key, and no caller can target it with signalExternalStop.
        if (eventId == null || eventId.isEmpty()) {
            // Ensure we can key on something stable for checkpoints.
            eventId = "iter-" + System.nanoTime();
        }

        // Entries exist only while a process call for that id is running.
        final Object lock = perEventLocks.compute(eventId, (k, v) -> {
            AtomicInteger c = v == null ? new AtomicInteger() : (AtomicInteger) v;
            c.incrementAndGet();
            return c;
        });
        try {
            synchronized (lock) {
                return runLoop(input, eventId);
            }
        } finally {
            // The per-id count drops the entry only when no other call for this id still holds
            // or awaits the monitor.
            perEventLocks.computeIfPresent(eventId,
                    (k, v) -> ((AtomicInteger) v).decrementAndGet() == 0 ? null : v);
        }
    }

    private Result runLoop(StreamEvent input, String eventId) {
        long startNanos = System.nanoTime();
        operator.beginIteration(input);

        StreamEvent current = input;
        StreamEvent previous = null;
        // Stays MAX_ITERATIONS only if the loop ends without any break.
        Termination termination = Termination.MAX_ITERATIONS;
        boolean converged = false;
        double finalDelta = Double.NaN;
        int iteration = 0;

        // With maxIterations of 0 or less the body never runs: the input comes back unchanged with
        // MAX_ITERATIONS and a NaN delta.
        for (iteration = 1; iteration <= config.maxIterations(); iteration++) {
            StreamEvent produced;
            try {
                produced = operator.apply(current);
            } catch (RuntimeException e) {
                log.error("Iterative operator '{}' threw on iteration {} for event {}: {}",
                        operatorId, iteration, eventId, e.toString());
                termination = Termination.OPERATOR_ABORT;
                // current remains the last value that passed; the failed iteration still counts in
                // the returned iteration number.
                break;
            }
            if (produced == null) {
                termination = Termination.OPERATOR_ABORT;
                break;
            }

            // Checkpoint after every successful apply.
            checkpoint(eventId, iteration, produced);
            // The checkpoint and this meta are written before the convergence check, so they exist
            // even if that check throws. converged=false, a NaN delta and finish time 0 mark the
            // loop as in progress until the final putMeta overwrites it.
            stateStore.putMeta(eventId, new IterativeStateStore.IterationMeta(
                    eventId, iteration, false,
                    config.maxIterations(), Double.NaN, 0L));

            boolean done;
            try {
                done = operator.isConverged(current, produced);
            } catch (RuntimeException e) {
                log.error("Iterative operator '{}' isConverged threw on iteration {} for event {}: {}",
                        operatorId, iteration, eventId, e.toString());
                termination = Termination.OPERATOR_ABORT;
                // produced is kept as the result, but finalDelta still holds the previous
                // iteration's value, or NaN on the first.
                previous = current;
                current = produced;
                break;
            }

            previous = current;
            current = produced;
            finalDelta = computeDelta(previous, current);

            // Convergence is checked before signals, so a converging iteration reports CONVERGED
            // even when a stop is queued.
            if (done) {
                converged = true;
                termination = Termination.CONVERGED;
                break;
            }

            // Signals are read only after a non-converging iteration, so at least one apply always
            // runs even if a stop was queued beforehand.
            if (drainExternalSignalFor(eventId)) {
                termination = Termination.EXTERNAL_SIGNAL;
                break;
            }
        }
        // A loop that runs to the limit leaves iteration at maxIterations + 1; this clamps it to
        // the number actually applied. Example: a max of 5 exits with 6, which is reported as 5.
        if (iteration > config.maxIterations()) {
            iteration = config.maxIterations();
        }

        // Wall-clock time, unlike the nanoTime readings used for the duration.
        long finishedAt = System.currentTimeMillis();
        stateStore.putMeta(eventId, new IterativeStateStore.IterationMeta(
                eventId, iteration, converged,
                config.maxIterations(), finalDelta, finishedAt));
        totalIterationsObserved.addAndGet(iteration);
        totalLoopsExecuted.incrementAndGet();

        long elapsedNanos = System.nanoTime() - startNanos;
        Result result = new Result(eventId, current, iteration, termination, finalDelta, elapsedNanos);
        log.debug("Iterative loop '{}' for event {} terminated: {} after {} iterations in {} ms",
                operatorId, eventId, termination, iteration, elapsedNanos / 1_000_000L);
        return result;
    }

    private void checkpoint(String eventId, int iteration, StreamEvent value) {
        try {
            stateStore.putIterationValue(eventId, iteration,
                    new IterationCheckpoint(
                            value.getTopic(),
                            value.getType(),
                            value.getKey(),
                            value.getPayload(),
                            value.getTimestampEpochMillis(),
                            value.getPartition(),
                            value.getOffset()));
        } catch (RuntimeException e) {
            log.warn("Iteration checkpoint failed for {}@{}: {}",
                    eventId, iteration, e.toString());
        }
    }

    private boolean drainExternalSignalFor(String eventId) {
        if (!config.hasExternalSignal()) {
            // Without an external signal, signalExternalStop never queues anything, so clearing
            // only discards leftovers.
            externalSignals.clear();
            return false;
        }
        // Consume every signal for this event and requeue the rest.
        boolean found = false;
        java.util.List<String> kept = new java.util.ArrayList<>();
        String s;
        // Every copy of this id is consumed. A stop queued after this loop ends will stop the next
        // process call for the same id at its first boundary. Other ids are requeued at the tail,
        // keeping their relative order.
        while ((s = externalSignals.poll()) != null) {
            if (s.equals(eventId)) {
                found = true;
            } else {
                kept.add(s);
            }
        }
        externalSignals.addAll(kept);
        return found;
    }

    /**
     * Compute the root-mean-square byte difference between the previous and
     * current value payloads. If either event is null returns NaN. Handles
     * unequal-length payloads by returning 1.0.
     */
    private static double computeDelta(StreamEvent previous, StreamEvent current) {
        if (previous == null || current == null) {
            return Double.NaN;
        }
        int pl = previous.payloadLength();
        int cl = current.payloadLength();
        if (pl == 0 && cl == 0) {
            return 0.0;
        }
        // Any length change yields 1.0 whatever the content, while equal-length deltas range from
        // 0 to 255.
        if (pl != cl) {
            return 1.0;
        }
        byte[] pp = previous.payloadDirect();
        byte[] cp = current.payloadDirect();
        long sumSq = 0;
        for (int i = 0; i < pl; i++) {
            // Bytes compare as unsigned 0..255, so -1 counts as 255. Per-byte squares reach
            // 65_025, hence the long sum. Example: [10, 20] vs [13, 16] differ by 3 and 4, giving
            // sqrt((9 + 16) / 2) ≈ 3.54.
            int d = (pp[i] & 0xFF) - (cp[i] & 0xFF);
            sumSq += (long) d * d;
        }
        return Math.sqrt((double) sumSq / pl);
    }

    /** Serializable snapshot of a single checkpointed iteration value. */
    public record IterationCheckpoint(
            String topic,
            String type,
            String key,
            byte[] payload,
            long timestampEpochMillis,
            int partition,
            long offset) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /** Rebuild a {@link StreamEvent} from a checkpoint. */
    public static StreamEvent fromCheckpoint(IterationCheckpoint cp) {
        Objects.requireNonNull(cp, "cp");
        // The checkpoint holds no event id, so the rebuilt event gets none from it; a null payload
        // becomes an empty array.
        return StreamEvent.builder()
                .topic(cp.topic())
                .type(cp.type())
                .key(cp.key())
                .payload(cp.payload() != null ? cp.payload() : new byte[0])
                .timestampEpochMillis(cp.timestampEpochMillis())
                .partition(cp.partition())
                .offset(cp.offset())
                .build();
    }

    /**
     * Wrap the iterative engine as a plain {@link StreamOperators.StreamOperator}.
     * Each input event emits the iteration's final value, or nothing if
     * there is none.
     */
    public StreamOperators.StreamOperator asPipelineOperator() {
        return event -> {
            Result r = process(event);
            return r.finalValue() == null ? java.util.List.<StreamEvent>of() : java.util.List.of(r.finalValue());
        };
    }
}
