package com.cydato.pulse.debug;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replays a previously captured {@link Trajectory} in one of two modes:
 *
 * <ul>
 *   <li>{@link Mode#MOCKED} — feed each node the input recorded on the original run and
 *       copy the original output forward without invoking any adapter. Cheap, fast,
 *       deterministic.</li>
 *   <li>{@link Mode#LIVE} — re-execute every node via the wired {@link NodeExecutor},
 *       recording fresh hops. The new trajectory is linked back to the original via
 *       {@code originalTrajectoryId} + {@code replayMode=live}.</li>
 * </ul>
 */
public final class ReplayEngine {

    private static final Logger log = LoggerFactory.getLogger(ReplayEngine.class);

    public enum Mode { MOCKED, LIVE }

    /** Executes a single node in LIVE mode. Null in MOCKED mode. */
    @FunctionalInterface
    public interface NodeExecutor {
        /**
         * @return the {@link NodeHop} reflecting what actually happened. Should return
         *         an error hop rather than throw.
         */
        NodeHop execute(String nodeId, String label, String engine, String inputSnapshot);
    }

    private final EventTrajectoryStore store;
    /**
     * Cached pool with no upper bound: each started replay gets its own daemon thread, and close()
     * interrupts them.
     */
    private final ExecutorService executor;

    public ReplayEngine(EventTrajectoryStore store) {
        this.store = Objects.requireNonNull(store, "store");
        // Daemon threads so pending replays never keep the JVM alive.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pulse-replay");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Kick off a replay on the executor. Returns the replay id immediately; the hops
     * land in the store once the replay completes. Use
     * {@link #replayAsync(String, Mode, NodeExecutor)} to wait on the result.
     */
    public String startReplay(String originalTrajectoryId, Mode mode, NodeExecutor liveExecutor) {
        Objects.requireNonNull(originalTrajectoryId, "originalTrajectoryId");
        Objects.requireNonNull(mode, "mode");
        if (mode == Mode.LIVE && liveExecutor == null) {
            throw new IllegalArgumentException("LIVE mode requires a live executor");
        }

        Trajectory original = store.get(originalTrajectoryId);
        if (original == null) {
            throw new IllegalArgumentException("Original trajectory not found: " + originalTrajectoryId);
        }

        // The id is generated and returned before the replay runs, so a caller can hold on to it
        // straight away.
        String replayId = "tj-" + UUID.randomUUID();
        executor.submit(() -> {
            try {
                runReplay(replayId, original, mode, liveExecutor);
            } catch (RuntimeException e) {
                log.error("Replay {} failed to record for original={}", replayId, originalTrajectoryId, e);
            }
        });
        return replayId;
    }

    /**
     * Runs on the caller's thread and returns the id that recordReplay hands back.
     */
    public String replaySync(String originalTrajectoryId, Mode mode, NodeExecutor liveExecutor) {
        Trajectory original = store.get(originalTrajectoryId);
        if (original == null) {
            throw new IllegalArgumentException("Original trajectory not found: " + originalTrajectoryId);
        }
        if (mode == Mode.LIVE && liveExecutor == null) {
            throw new IllegalArgumentException("LIVE mode requires a live executor");
        }
        String replayId = "tj-" + UUID.randomUUID();
        return runReplay(replayId, original, mode, liveExecutor);
    }

    /* ----------------------------- internal ----------------------------- */

    private String runReplay(String replayId, Trajectory original, Mode mode, NodeExecutor liveExecutor) {
        // Collects the replay's hops in order, including the hop that stopped the run, so a
        // partial replay is still recorded.
        List<NodeHop> hops = new ArrayList<>();
        String outcome = "ok";

        // Walk the original hops in order. The first hop's input is the original
        // hop's inputSnapshot; subsequent hops chain off the previous hop's outputSnapshot.
        String runningInput = null;
        try {
            // An original with no hops records an empty replay with outcome "ok".
            for (int i = 0; i < original.hops().size(); i++) {
                NodeHop originalHop = original.hops().get(i);
                // Only the first hop reuses the recorded input. Later hops take the previous
                // replay hop's output, so in LIVE mode a changed output flows downstream. In
                // MOCKED mode this is the previous original output.
                String input = (i == 0) ? originalHop.inputSnapshot() : runningInput;
                NodeHop replayHop = (mode == Mode.MOCKED)
                        ? mockHop(originalHop, input)
                        : liveExecutor.execute(originalHop.nodeId(), originalHop.label(),
                                originalHop.engine(), input);
                hops.add(replayHop);
                // Stops at the first error hop. Later nodes are never run, and the error hop is
                // already in the list.
                if (replayHop.error() != null) {
                    outcome = "error";
                    break;
                }
                runningInput = replayHop.outputSnapshot();
            }
        } catch (RuntimeException e) {
            log.error("Replay {} crashed while running original={}", replayId, original.trajectoryId(), e);
            outcome = "error";
            // Synthetic hop with zero duration. Its input is the last successful output, or null
            // if the first hop crashed.
            hops.add(new NodeHop("replay-error", "Replay crashed", "replay",
                    Instant.now().toEpochMilli(), Instant.now().toEpochMilli(), 0,
                    runningInput, null, List.of(), List.of(), null,
                    e.getClass().getSimpleName() + ": " + e.getMessage()));
        }

        // Lower-case values stored with the new trajectory, alongside the original id, to link it
        // back.
        String replayMode = (mode == Mode.MOCKED) ? "mocked" : "live";
        return store.recordReplay(replayId, original.pipelineId(), original.eventId(),
                original.userId(), hops, outcome, original.trajectoryId(), replayMode);
    }

    /**
     * The error is always null, so a mocked replay runs past a hop that failed originally. The
     * output and recorded LLM/MCP calls are copied unchanged.
     */
    private static NodeHop mockHop(NodeHop original, String input) {
        long started = Instant.now().toEpochMilli();
        // Mocked replays are instant by definition. We deliberately overwrite the
        // timing so they show as "0 ms" rather than copying the original
        // duration (which would falsely imply work happened).
        return new NodeHop(
                original.nodeId(),
                original.label(),
                original.engine(),
                started,
                started,
                0,
                input,
                original.outputSnapshot(),
                original.llmCalls(),
                original.mcpCalls(),
                original.pvscConsensus(),
                null);
    }

    /**
     * Helper for tests + downstream wiring: builds a NodeExecutor that calls a
     * function with the (nodeId, input) key and returns the raw output as a
     * single-string NodeHop. Throws inside are caught + reported as error hops.
     */
    public static NodeExecutor fromFunction(Function<NodeKey, String> fn) {
        // Only RuntimeException is turned into an error hop; Errors still propagate. Duration is
        // wall-clock millis, e.g. start 1000, end 1012 gives 12. Call lists are empty and
        // consensus is null.
        return (nodeId, label, engine, input) -> {
            long start = Instant.now().toEpochMilli();
            String error = null;
            String output;
            try {
                output = fn.apply(new NodeKey(nodeId, input));
            } catch (RuntimeException e) {
                output = null;
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
            long end = Instant.now().toEpochMilli();
            return new NodeHop(nodeId, label, engine, start, end, end - start,
                    input, output, List.of(), List.of(), null, error);
        };
    }

    /** Test/typed key for {@link #fromFunction(Function)}. */
    public record NodeKey(String nodeId, String input) {}

    /** Async variant — kicks the replay onto the executor and returns a future. */
    public CompletableFuture<String> replayAsync(String originalTrajectoryId, Mode mode, NodeExecutor liveExecutor) {
        // Validation errors from replaySync (unknown trajectory, LIVE without executor) surface
        // through the future, not as an exception from this call.
        return CompletableFuture.supplyAsync(
                () -> replaySync(originalTrajectoryId, mode, liveExecutor), executor);
    }

    public void close() {
        // Interrupts running replays; a replay interrupted mid-node may never reach recordReplay.
        executor.shutdownNow();
    }
}
