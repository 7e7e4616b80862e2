package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks replication of the local {@link EventLog} to every remote region of the
 * {@link RegionRegistry}. Each remote region has a cursor per (topic, partition): the next offset it
 * has acknowledged. While the mode is not {@link GeoReplicationMode#DISABLED} a background task
 * recomputes how many events each region still lacks and how old the oldest of them is.
 * No inter-region shipper runs in this process, so cursors stay at the start of each log.
 */
public final class GeoReplicationManager {

    private static final Logger LOG = LoggerFactory.getLogger(GeoReplicationManager.class);

    private final EventLog eventLog;
    private final RegionRegistry registry;
    private volatile GeoReplicationMode mode;
    private volatile ConflictStrategy conflictStrategy;
    /** region → "topic/partition" → next offset the region holds. */
    private final Map<String, Map<String, Long>> cursors = new ConcurrentHashMap<>();
    private final AtomicLong pending = new AtomicLong();
    private final AtomicLong maxLagMs = new AtomicLong();
    private final AtomicLong conflicts = new AtomicLong();
    private final ScheduledExecutorService scheduler;

    public GeoReplicationManager(EventLog eventLog, RegionRegistry registry, GeoReplicationConfig config) {
        this.eventLog = Objects.requireNonNull(eventLog, "eventLog");
        this.registry = Objects.requireNonNull(registry, "registry");
        this.mode = config.mode();
        this.conflictStrategy = config.conflictStrategy();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "geo-replication");
            t.setDaemon(true);
            return t;
        });
        long ms = Math.max(10, config.pollInterval().toMillis());
        scheduler.scheduleWithFixedDelay(this::refreshSafely, ms, ms, TimeUnit.MILLISECONDS);
    }

    public GeoReplicationMode getMode() {
        return mode;
    }

    public void setMode(GeoReplicationMode mode) {
        this.mode = Objects.requireNonNull(mode, "mode");
        LOG.info("Geo replication mode set to {}", mode);
        refresh();
    }

    public void setConflictStrategy(ConflictStrategy strategy) {
        this.conflictStrategy = Objects.requireNonNull(strategy, "strategy");
    }

    public long getTotalPendingEvents() {
        return pending.get();
    }

    public long getMaxReplicationLagMs() {
        return maxLagMs.get();
    }

    public long getTotalConflicts() {
        return conflicts.get();
    }

    private void refreshSafely() {
        try {
            refresh();
        } catch (RuntimeException ex) {
            LOG.debug("Geo replication refresh failed: {}", ex.getMessage());
        }
    }

    /** Recomputes pending events and the oldest unreplicated event's age over all remote regions. */
    synchronized void refresh() {
        if (mode == GeoReplicationMode.DISABLED) {
            pending.set(0);
            maxLagMs.set(0);
            return;
        }
        long total = 0;
        long lag = 0;
        long now = System.currentTimeMillis();
        Map<String, Integer> topics = eventLog.getTopicPartitions();
        for (String region : registry.getRemoteRegionIds()) {
            Map<String, Long> regionCursors = cursors.getOrDefault(region, Map.of());
            for (Map.Entry<String, Integer> t : topics.entrySet()) {
                for (int p = 0; p < t.getValue(); p++) {
                    long next = eventLog.getLatestOffset(t.getKey(), p) + 1;
                    long acked = regionCursors.getOrDefault(t.getKey() + "/" + p, 0L);
                    if (next > acked) {
                        total += next - acked;
                        List<StreamEvent> oldest = eventLog.read(t.getKey(), p, acked, 1);
                        if (!oldest.isEmpty()) {
                            lag = Math.max(lag, now - oldest.get(0).getTimestampEpochMillis());
                        }
                    }
                }
            }
        }
        pending.set(total);
        maxLagMs.set(lag);
    }

    public void shutdown() {
        scheduler.shutdownNow();
    }
}
