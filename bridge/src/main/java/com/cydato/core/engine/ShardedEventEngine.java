package com.cydato.core.engine;

import com.cydato.common.event.EventPublisher.EventMetadata;
import com.cydato.common.event.StreamEvent;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partition-aware ingest over an {@link EventLog}. Every (topic, partition) maps to one of
 * {@code shardCount} single-threaded shards, so appends to one partition are applied in order
 * while different partitions proceed in parallel.
 */
public final class ShardedEventEngine implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ShardedEventEngine.class);

    private final EventLog eventLog;
    private final int shardCount;
    private final Map<String, Set<Integer>> assigned = new ConcurrentHashMap<>();
    private volatile ExecutorService[] shards;
    private final AtomicLong appended = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong appendNanos = new AtomicLong();

    /**
     * @param eventLog   the storage
     * @param metrics    optional metrics sink; may be {@code null}
     * @param shardCount number of ingest shards (at least 1)
     */
    public ShardedEventEngine(EventLog eventLog, Object metrics, int shardCount) {
        this.eventLog = Objects.requireNonNull(eventLog, "eventLog");
        this.shardCount = Math.max(1, shardCount);
    }

    public synchronized void start() {
        if (shards != null) return;
        ExecutorService[] s = new ExecutorService[shardCount];
        for (int i = 0; i < shardCount; i++) {
            String name = "streamflow-shard-" + i;
            s[i] = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
        shards = s;
        LOG.info("ShardedEventEngine started shards={}", shardCount);
    }

    /** Partition count per topic known to the log, including recovered topics. */
    public Map<String, Integer> getTopicPartitions() {
        return eventLog.getTopicPartitions();
    }

    /** Takes ownership of a partition, creating it in the log when missing. */
    public void assignPartition(String topic, int partition) {
        eventLog.ensurePartition(topic, partition);
        assigned.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(partition);
    }

    /** Appends on the partition's shard. */
    public CompletableFuture<EventMetadata> append(String topic, int partition, StreamEvent event) {
        ExecutorService[] s = shards;
        if (s == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("ShardedEventEngine is not running"));
        }
        ExecutorService shard = s[Math.floorMod(Objects.hash(topic, partition), s.length)];
        long submitted = System.nanoTime();
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    EventMetadata stored = new EventMetadata(topic, partition, eventLog.append(topic, partition, event));
                    appendNanos.addAndGet(System.nanoTime() - submitted);
                    appended.incrementAndGet();
                    return stored;
                } catch (RuntimeException ex) {
                    failed.incrementAndGet();
                    throw ex;
                }
            }, shard);
        } catch (RejectedExecutionException ex) {
            return CompletableFuture.failedFuture(new IllegalStateException("ShardedEventEngine is not running", ex));
        }
    }

    /** Events stored since start. */
    public long appendedCount() {
        return appended.get();
    }

    /** Appends that failed in the log. */
    public long failedCount() {
        return failed.get();
    }

    /** Summed time from submit to stored over the stored events, in nanoseconds. */
    public long appendNanos() {
        return appendNanos.get();
    }

    public EventLog eventLog() {
        return eventLog;
    }

    @Override
    public synchronized void close() {
        ExecutorService[] s = shards;
        shards = null;
        if (s == null) return;
        for (ExecutorService e : s) e.shutdown();
        for (ExecutorService e : s) {
            try {
                if (!e.awaitTermination(5, TimeUnit.SECONDS)) e.shutdownNow();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                e.shutdownNow();
            }
        }
        LOG.info("ShardedEventEngine stopped");
    }
}
