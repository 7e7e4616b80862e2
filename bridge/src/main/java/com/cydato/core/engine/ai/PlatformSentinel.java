/*
 * Samples process and engine health on a fixed-delay schedule and keeps the most recent reports.
 * observeNow reads heap, thread count and disk from the JVM and the file store. When a watched
 * engine is present, it also derives throughput from the change in the engine's appended count
 * since the previous sample, average latency and error rate from its running counters, and
 * consumer lag from committed group offsets. Heap and disk samples feed the predictor, and a fixed
 * order of checks picks one status and diagnosis. All sampling state is guarded by the object's
 * lock.
 */
package com.cydato.core.engine.ai;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.partition.ConsumerGroupManager;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the running platform: every {@code ai.sentinel.interval.ms} it samples JVM heap, thread
 * count and disk usage, the watched engine's throughput, append latency, error rate, consumer lag
 * and replication lag, diagnoses the worst issue it sees, asks the {@link SentinelPredictor} for
 * trend-based failure predictions, and keeps the last reports.
 */
public final class PlatformSentinel {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformSentinel.class);
    /**
     * Caps the report history and both sample deques; at the default 30 s interval, 100 entries
     * span 50 minutes.
     */
    private static final int HISTORY = 100;

    /** Overall health. */
    public enum Status { HEALTHY, DEGRADED, CRITICAL }

    /** How serious a diagnosis is. */
    public enum Severity { INFO, WARNING, CRITICAL }

    /**
     * heapUsagePercent is on a 0–100 scale, while errorRate is a fraction from 0 to 1.
     */
    public record PlatformMetrics(long heapUsedBytes, long heapMaxBytes, double heapUsagePercent,
                                  int activeThreads, double throughputEventsPerSec, double avgLatencyMs,
                                  long consumerLag, double errorRate, long replicationLagMs,
                                  long diskUsedBytes) {}

    public record Diagnosis(String issue, String description, Severity severity, double confidence,
                            String recommendation) {}

    public record HealthReport(Instant timestamp, Status status, PlatformMetrics metrics,
                               Diagnosis diagnosis, List<SentinelPredictor.Prediction> predictions) {}

    private final long intervalMs;
    private final double heapWarnPercent;
    private final double heapCriticalPercent;
    private final double diskWarnPercent;
    private final SentinelPredictor predictor = new SentinelPredictor();
    private final Deque<HealthReport> history = new ArrayDeque<>();
    private final Deque<SentinelPredictor.Sample> heapSamples = new ArrayDeque<>();
    private final Deque<SentinelPredictor.Sample> diskSamples = new ArrayDeque<>();
    private ScheduledExecutorService scheduler;
    /**
     * The defaults give no engine, no groups and zero replication lag, so observeNow works before
     * watch is called.
     */
    private volatile Supplier<ShardedEventEngine> engine = () -> null;
    private volatile Supplier<ConsumerGroupManager> consumerGroups = () -> null;
    private volatile LongSupplier replicationLagMs = () -> 0L;
    /**
     * Appended count and time of the previous engine sample, used for throughput; lastSampledAt
     * stays 0 until an engine has been sampled once.
     */
    private long lastAppended;
    private long lastSampledAt;

    public PlatformSentinel(StreamFlowConfig config) {
        // The interval has a floor of 100 ms, so a configured 50 becomes 100.
        this.intervalMs = Math.max(100, config.getLong("ai.sentinel.interval.ms", 30_000L));
        this.heapWarnPercent = config.getLong("ai.sentinel.heap.warn.percent", 80L);
        this.heapCriticalPercent = config.getLong("ai.sentinel.heap.critical.percent", 95L);
        this.diskWarnPercent = config.getLong("ai.sentinel.disk.warn.percent", 90L);
    }

    /** The engine to watch (null while none runs), its consumer groups and its replication lag. */
    public void watch(Supplier<ShardedEventEngine> engine, Supplier<ConsumerGroupManager> consumerGroups,
                      LongSupplier replicationLagMs) {
        this.engine = engine;
        this.consumerGroups = consumerGroups;
        this.replicationLagMs = replicationLagMs;
    }

    public synchronized void start() {
        // Calling start again is a no-op once the scheduler exists.
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "platform-sentinel");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay keeps runs from overlapping, and the first run starts at once.
        // RuntimeExceptions are caught because an exception escaping a scheduled task cancels its
        // later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                observeNow();
            } catch (RuntimeException ex) {
                LOG.warn("PlatformSentinel observation failed: {}", ex.getMessage());
            }
        }, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    /** Takes one observation now, records it and returns the report. */
    public synchronized HealthReport observeNow() {
        long now = System.currentTimeMillis();
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        long heapUsed = mem.getHeapMemoryUsage().getUsed();
        // getMax returns -1 when the heap has no defined maximum, so Runtime.maxMemory is used
        // then.
        long heapMax = mem.getHeapMemoryUsage().getMax() > 0
                ? mem.getHeapMemoryUsage().getMax() : Runtime.getRuntime().maxMemory();
        double heapPct = heapMax > 0 ? 100.0 * heapUsed / heapMax : 0.0;
        int threads = ManagementFactory.getThreadMXBean().getThreadCount();
        long diskUsed = 0;
        long diskTotal = 0;
        try {
            // Measures the file store of the working directory, with used space taken as total
            // minus unallocated. If this throws, both stay 0, diskPct is 0 and the disk check
            // cannot fire.
            FileStore store = Files.getFileStore(Path.of("").toAbsolutePath());
            diskTotal = store.getTotalSpace();
            diskUsed = diskTotal - store.getUnallocatedSpace();
        } catch (IOException ex) {
            LOG.debug("disk usage unavailable: {}", ex.getMessage());
        }
        double throughput = 0.0;
        double latencyMs = 0.0;
        double errorRate = 0.0;
        long consumerLag = 0L;
        ShardedEventEngine eng = engine.get();
        if (eng != null) {
            long appended = eng.appendedCount();
            long failed = eng.failedCount();
            // The first engine sample reports 0. Later, going from 5000 to 8000 appended over
            // 30000 ms gives 3000 * 1000 / 30000 = 100 events/s, and a count lower than last time
            // gives 0.
            if (lastSampledAt > 0 && now > lastSampledAt) {
                throughput = Math.max(0, appended - lastAppended) * 1000.0 / (now - lastSampledAt);
            }
            lastAppended = appended;
            lastSampledAt = now;
            // The average runs over all appends since start, not over the interval: 2 s of summed
            // time over 1000 appends gives 2 ms.
            latencyMs = appended > 0 ? eng.appendNanos() / 1_000_000.0 / appended : 0.0;
            // Failures are counted over all attempts: 5 failed and 95 appended gives 0.05.
            errorRate = appended + failed > 0 ? (double) failed / (appended + failed) : 0.0;
            consumerLag = consumerLag(eng.eventLog(), consumerGroups.get());
        }
        PlatformMetrics metrics = new PlatformMetrics(heapUsed, heapMax, heapPct, threads,
                throughput, latencyMs, consumerLag, errorRate, replicationLagMs.getAsLong(), diskUsed);

        // Samples are pushed even when no engine is watched, so the heap and disk trends keep
        // growing.
        push(heapSamples, new SentinelPredictor.Sample(now, heapUsed, heapMax));
        push(diskSamples, new SentinelPredictor.Sample(now, diskUsed, diskTotal));
        // The predictor receives copies of the deques as they are at this moment.
        List<SentinelPredictor.Prediction> predictions =
                predictor.predict(new ArrayList<>(heapSamples), new ArrayList<>(diskSamples));

        double diskPct = diskTotal > 0 ? 100.0 * diskUsed / diskTotal : 0.0;
        Diagnosis diagnosis;
        Status status;
        // Checks run in order, so only the first condition met is reported. With heap at 85% and
        // disk at 95%, the result is a heap warning and the disk is not mentioned. Predictions
        // only lower the status to DEGRADED when no threshold was crossed.
        if (heapPct >= heapCriticalPercent) {
            status = Status.CRITICAL;
            diagnosis = new Diagnosis("heap-pressure", String.format("Heap at %.1f%% of max", heapPct),
                    Severity.CRITICAL, 0.9, "Raise -Xmx or reduce in-memory state");
        } else if (heapPct >= heapWarnPercent) {
            status = Status.DEGRADED;
            diagnosis = new Diagnosis("heap-pressure", String.format("Heap at %.1f%% of max", heapPct),
                    Severity.WARNING, 0.7, "Watch heap growth; consider raising -Xmx");
        } else if (diskPct >= diskWarnPercent) {
            status = Status.DEGRADED;
            diagnosis = new Diagnosis("disk-pressure", String.format("Disk at %.1f%% of capacity", diskPct),
                    Severity.WARNING, 0.7, "Add disk capacity or shorten retention");
        } else {
            status = predictions.isEmpty() ? Status.HEALTHY : Status.DEGRADED;
            diagnosis = new Diagnosis("none", "No issue detected", Severity.INFO, 1.0, "");
        }
        HealthReport report = new HealthReport(Instant.ofEpochMilli(now), status, metrics, diagnosis,
                List.copyOf(predictions));
        history.addLast(report);
        while (history.size() > HISTORY) history.removeFirst();
        return report;
    }

    /** Events behind the committed offsets, summed over every group and partition it committed on. */
    private static long consumerLag(EventLog log, ConsumerGroupManager groups) {
        // Without consumer groups, lag is reported as 0.
        if (groups == null) return 0L;
        long lag = 0;
        for (String group : groups.getGroups()) {
            for (var topic : log.getTopicPartitions().entrySet()) {
                for (int p = 0; p < topic.getValue(); p++) {
                    long committed = groups.getCommittedOffset(group, topic.getKey(), p);
                    // The committed offset counts as the next offset to read, so a latest offset
                    // of 99 and a committed offset of 90 add 10. Negative values mean nothing was
                    // committed and are skipped, and each term is clamped at 0.
                    if (committed >= 0) lag += Math.max(0, log.getLatestOffset(topic.getKey(), p) + 1 - committed);
                }
            }
        }
        return lag;
    }

    private static void push(Deque<SentinelPredictor.Sample> samples, SentinelPredictor.Sample s) {
        samples.addLast(s);
        while (samples.size() > HISTORY) samples.removeFirst();
    }

    /** The newest report, or {@code null} before the first observation. */
    public synchronized HealthReport getLatestReport() {
        return history.peekLast();
    }

    /** Reports oldest first. */
    public synchronized List<HealthReport> getReportHistory() {
        // Returns a copy, so callers can iterate it while the scheduler keeps adding reports.
        return new ArrayList<>(history);
    }
}
