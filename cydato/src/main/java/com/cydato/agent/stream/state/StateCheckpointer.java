package com.cydato.agent.stream.state;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background checkpointer for a {@link StateBackend}.
 *
 * <p>Runs a single virtual-thread scheduler that fires
 * {@link StateBackend#markCheckpoint} on a fixed interval. The default
 * interval is 30 seconds, configurable via the system property
 * {@code streaming.state.snapshot.interval.seconds}.
 *
 * <p>Backends expose {@link StateBackend#markCheckpoint(long)} as the
 * checkpoint primitive; this class only decides <i>when</i> to call it.
 *
 * <p><b>Lifecycle.</b> Call {@link #start} after the backend is open. The
 * checkpointer does NOT own the backend's lifecycle — the caller is
 * responsible for closing the backend.
 *
 * <p><b>Thread-safety.</b> Start/stop are synchronised via
 * {@code synchronized}. Periodic checkpoints are driven from a
 * single-threaded {@link ScheduledExecutorService} whose thread is
 * created with {@code Thread.ofVirtual().unstarted(...)}.
 */
public final class StateCheckpointer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StateCheckpointer.class);

    /** System property controlling the snapshot interval in seconds. */
    public static final String SNAPSHOT_INTERVAL_PROPERTY =
            "streaming.state.snapshot.interval.seconds";

    /** Default cadence — 30 s unless the system property overrides it. */
    public static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(30);

    private final String agentId;
    private final StateBackend backend;
    private final Duration interval;
    private final ScheduledExecutorService scheduler;
    private final AtomicLong nextSnapshotId;
    private final AtomicLong lastSuccessMillis = new AtomicLong(0L);
    private final AtomicLong checkpointCount = new AtomicLong(0L);
    private final AtomicLong checkpointFailures = new AtomicLong(0L);

    private volatile ScheduledFuture<?> scheduledTask;
    private volatile boolean running = false;

    public StateCheckpointer(String agentId, StateBackend backend) {
        this(agentId, backend, resolveInterval(null));
    }

    public StateCheckpointer(String agentId, StateBackend backend, Duration interval) {
        this.agentId = Objects.requireNonNull(agentId);
        this.backend = Objects.requireNonNull(backend);
        this.interval = resolveInterval(interval);

        // The backend reports -1 when nothing has been committed, so the clamp makes the first id
        // 1; a backend reopened at checkpoint 7 continues with 8.
        long startId = Math.max(0L, backend.lastCheckpointId()) + 1L;
        this.nextSnapshotId = new AtomicLong(startId);
        // A single worker thread means periodic checkpoints never overlap; a slow one delays the
        // next run instead of running alongside it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                r -> {
                    Thread t = Thread.ofVirtual().unstarted(r);
                    t.setName("state-checkpointer-" + agentId);
                    return t;
                });
    }

    /**
     * An explicit non-positive interval is rejected, but a non-positive or unparsable system
     * property falls back to 30 s without an error. For example, "120" gives 120 s, while "0" or
     * "abc" gives 30 s.
     */
    private static Duration resolveInterval(Duration explicit) {
        if (explicit != null) {
            if (explicit.isZero() || explicit.isNegative()) {
                throw new IllegalArgumentException("snapshot interval must be positive: " + explicit);
            }
            return explicit;
        }
        String prop = System.getProperty(SNAPSHOT_INTERVAL_PROPERTY);
        if (prop != null && !prop.isBlank()) {
            try {
                long seconds = Long.parseLong(prop.trim());
                if (seconds > 0) {
                    return Duration.ofSeconds(seconds);
                }
            } catch (NumberFormatException ignored) {
                // Fall through to default.
            }
        }
        return DEFAULT_INTERVAL;
    }

    /**
     * Start the periodic checkpoint loop. Safe to call multiple times; the
     * second call is a no-op.
     */
    public synchronized void start() {
        if (running) return;
        // The first checkpoint fires one full interval after start, not immediately.
        long millis = interval.toMillis();
        scheduledTask = scheduler.scheduleAtFixedRate(
                this::checkpointOnce, millis, millis, TimeUnit.MILLISECONDS);
        running = true;
        log.info("StateCheckpointer started for agent {} (interval {} ms)",
                agentId, millis);
    }

    /**
     * Force a single checkpoint right now — also invoked by
     * {@link #close()} for a final flush.
     *
     * @return the snapshot id that was written, or {@code -1} if the
     *         checkpoint failed.
     */
    public long checkpointOnce() {
        // The id is taken before the attempt, so a failed checkpoint still uses it up and
        // committed ids can have gaps.
        long id = nextSnapshotId.getAndIncrement();
        try {
            backend.markCheckpoint(id);
            lastSuccessMillis.set(System.currentTimeMillis());
            checkpointCount.incrementAndGet();
            return id;
        } catch (Exception e) {
            checkpointFailures.incrementAndGet();
            log.warn("Checkpoint {} failed for agent {}: {}",
                    id, agentId, e.toString());
            return -1L;
        }
    }

    /** Total successful checkpoints since start. */
    public long checkpointCount() {
        return checkpointCount.get();
    }

    /** Total failed checkpoints since start. */
    public long checkpointFailures() {
        return checkpointFailures.get();
    }

    /** Wall-clock time of the most recent successful checkpoint. */
    public long lastSuccessMillis() {
        return lastSuccessMillis.get();
    }

    /** Configured cadence. */
    public Duration interval() {
        return interval;
    }

    /**
     * Approximate "snapshot lag" in milliseconds — time since the last
     * successful checkpoint, or {@code -1} if none has landed yet.
     */
    public long snapshotLagMillis() {
        long last = lastSuccessMillis.get();
        // Zero doubles as "no successful checkpoint yet".
        if (last == 0L) return -1L;
        return System.currentTimeMillis() - last;
    }

    @Override
    public synchronized void close() {
        // Never started, so there is no task to cancel and no final checkpoint is taken.
        if (!running && scheduledTask == null) {
            scheduler.shutdownNow();
            return;
        }
        running = false;
        if (scheduledTask != null) {
            // Passing false lets a checkpoint that is already running finish rather than
            // interrupting it.
            scheduledTask.cancel(false);
        }
        // Final flush — force one last checkpoint before shutting down. It runs on the worker
        // thread, after any checkpoint already in progress there.
        try {
            scheduler.submit(this::checkpointOnce).get();
        } catch (Exception e) {
            log.warn("Final checkpoint on close failed: {}", e.toString());
        }
        scheduler.shutdown();
        try {
            // Waits at most 5 s for the worker before forcing shutdown.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
