/*
 * Feeds dimension-table changes to a sink in one of three modes chosen by factory method. start
 * launches a single daemon worker for the periodic or CDC mode, and close stops it; explicit mode
 * starts nothing. Both methods are synchronized on the instance, and the volatile closed flag both
 * blocks later starts and ends the CDC loop.
 */
package com.cydato.agent.stream.operators;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a broadcast join's dimension table gets its changes: pushed explicitly (API reload),
 * polled periodically from a supplier, or streamed one change at a time from a CDC feed.
 */
public final class BroadcastRefreshSource implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BroadcastRefreshSource.class);

    public enum Mode { EXPLICIT, PERIODIC, CDC }

    private final Mode mode;
    /**
     * Set only in periodic mode; null otherwise.
     */
    private final Supplier<? extends Collection<BroadcastRecord>> snapshot;
    /**
     * Set only in CDC mode; null otherwise.
     */
    private final Supplier<BroadcastRecord> changes;
    private final long intervalMs;
    private volatile ScheduledExecutorService scheduler;
    private volatile Thread cdcThread;
    /**
     * Once true it never resets, so a closed source cannot be started again.
     */
    private volatile boolean closed;

    private BroadcastRefreshSource(Mode mode, Supplier<? extends Collection<BroadcastRecord>> snapshot,
                                   Supplier<BroadcastRecord> changes, long intervalMs) {
        this.mode = mode;
        this.snapshot = snapshot;
        this.changes = changes;
        this.intervalMs = intervalMs;
    }

    /** Changes arrive only through explicit reloads. */
    public static BroadcastRefreshSource explicit() {
        return new BroadcastRefreshSource(Mode.EXPLICIT, null, null, 0);
    }

    /** Every {@code intervalMs}, the supplier's records are applied. */
    public static BroadcastRefreshSource periodic(Supplier<? extends Collection<BroadcastRecord>> supplier, long intervalMs) {
        if (intervalMs <= 0) throw new IllegalArgumentException("intervalMs must be > 0");
        return new BroadcastRefreshSource(Mode.PERIODIC, Objects.requireNonNull(supplier, "supplier"), null, intervalMs);
    }

    /** The supplier blocks until the next change and returns it (null for none). */
    public static BroadcastRefreshSource cdc(Supplier<BroadcastRecord> nextChange) {
        return new BroadcastRefreshSource(Mode.CDC, null, Objects.requireNonNull(nextChange, "nextChange"), 0);
    }

    public Mode mode() {
        return mode;
    }

    /** Starts feeding changes to {@code sink}. */
    public synchronized void start(Consumer<BroadcastRecord> sink) {
        // Repeated starts create no second worker; the sink passed to a later call is ignored.
        if (closed) return;
        if (mode == Mode.PERIODIC && scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "broadcast-refresh");
                t.setDaemon(true);
                return t;
            });
            // Initial delay zero, so the first poll runs at once and then every intervalMs.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    Collection<BroadcastRecord> records = snapshot.get();
                    if (records != null) records.forEach(sink);
                } catch (RuntimeException e) {
                    log.warn("Periodic broadcast refresh failed: {}", e.toString());
                }
            }, 0, intervalMs, TimeUnit.MILLISECONDS);
        } else if (mode == Mode.CDC && cdcThread == null) {
            // The loop ends when close sets the flag or interrupts the thread while the supplier
            // blocks.
            cdcThread = new Thread(() -> {
                while (!closed && !Thread.currentThread().isInterrupted()) {
                    try {
                        BroadcastRecord rec = changes.get();
                        if (rec != null) sink.accept(rec);
                    } catch (RuntimeException e) {
                        log.warn("CDC broadcast refresh failed: {}", e.toString());
                    }
                }
            }, "broadcast-cdc");
            // Daemon workers do not keep the JVM alive after the rest of the program ends.
            cdcThread.setDaemon(true);
            cdcThread.start();
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        // shutdownNow also interrupts a refresh already running.
        if (scheduler != null) scheduler.shutdownNow();
        if (cdcThread != null) cdcThread.interrupt();
    }

    /** An upsert of a key's value, or a tombstone deleting the key. */
    public record BroadcastRecord(String key, Serializable value, boolean tombstone) {

        public static BroadcastRecord upsert(String key, Serializable value) {
            return new BroadcastRecord(key, value, false);
        }

        public static BroadcastRecord delete(String key) {
            // A tombstone always has a null value; sinks are expected to check the flag to tell a
            // delete from an upsert.
            return new BroadcastRecord(key, null, true);
        }
    }
}
