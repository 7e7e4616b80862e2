package com.cydato.pulse.broker;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edge-optimised event log.
 *
 * Architecture:
 * ┌────────────────────────────────────────────┐
 * │                LiteEventLog                 │
 * │  ┌──────────┐  ┌──────────────────────┐   │
 * │  │ LiteWal  │  │ topic→segment map    │   │
 * │  │ (crash   │  │  "orders" → Segment  │   │
 * │  │  safety) │  │  "events" → Segment  │   │
 * │  └──────────┘  └──────────────────────┘   │
 * │                                            │
 * │  publish(topic, payload)                   │
 * │    1. Append to WAL (durability)           │
 * │    2. Append to topic Segment              │
 * │    3. Dispatch to subscribers              │
 * │    4. Return offset                        │
 * │  read(topic, offset, max)                  │
 * │    1. Read from Segment at offset          │
 * └────────────────────────────────────────────┘
 *
 * No cluster, no coordination: one instance = one data directory.
 */
public final class LiteEventLog implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(LiteEventLog.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Defaults for edge devices
    private static final long   DEFAULT_MAX_SEGMENT_BYTES = 64L * 1024 * 1024;  // 64 MB
    /**
     * 7 days is 604,800,000 ms.
     */
    private static final long   DEFAULT_RETENTION_MS      = 7L * 24 * 3600_000; // 7 days
    private static final int    GROUP_COMMIT_INTERVAL     = 10;

    private final Path dataDir;
    private final LiteWal wal;
    private final Map<String, LiteSegment> topicSegments = new ConcurrentHashMap<>();
    private final Map<String, List<BiConsumer<String, LiteSegment.LiteEvent>>> subscribers = new ConcurrentHashMap<>();
    private final AtomicLong totalPublished = new AtomicLong();
    private final AtomicLong totalConsumed  = new AtomicLong();
    private final long maxSegmentBytes;
    /**
     * Volatile so a setRetentionMs call from another thread is seen by enforceRetention.
     */
    private volatile long retentionMs;
    private final AtomicInteger pendingSinceFlush = new AtomicInteger(0);
    private final java.util.concurrent.ExecutorService dispatcher;
    private volatile boolean closed;

    public LiteEventLog(Path dataDir) throws IOException {
        this(dataDir, DEFAULT_MAX_SEGMENT_BYTES, DEFAULT_RETENTION_MS);
    }

    public LiteEventLog(Path dataDir, long maxSegmentBytes, long retentionMs) throws IOException {
        this.dataDir = dataDir;
        this.maxSegmentBytes = maxSegmentBytes;
        this.retentionMs = retentionMs;

        java.nio.file.Files.createDirectories(dataDir);
        this.wal = new LiteWal(dataDir.resolve("wal"));
        this.dispatcher = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor();
        pendingSinceFlush.set(0);

        // Recover existing topics from their directories, then replay the WAL
        try {
            recoverTopics();
            // Topics are opened from disk first, so entries whose record is already present are
            // skipped and the rest are appended after them. getOrCreateSegment then only creates
            // segments for topics with no directory yet.
            replayWal();
        } catch (IOException | RuntimeException e) {
            dispatcher.shutdownNow();
            for (var s : topicSegments.values()) {
                try { s.close(); } catch (Exception ce) { e.addSuppressed(ce); }
            }
            try { wal.close(); } catch (Exception ce) { e.addSuppressed(ce); }
            throw e;
        }

        log.info("LiteEventLog started: dir={}, topics={}, maxSegment={}MB, retention={}d",
                 dataDir, topicSegments.size(), maxSegmentBytes / (1024 * 1024),
                 retentionMs > 0 ? retentionMs / (24 * 3600_000) : "infinite");
    }

    // ── Publish API ───────────────────────────────────────────────────────

    /**
     * Publish raw bytes to a topic. Synchronous WAL write, async consumer dispatch.
     *
     * @return the offset within the topic's segment
     */
    public synchronized long publish(String topic, byte[] payload) throws IOException {
        if (closed) throw new IllegalStateException("Broker is closed");
        long timestamp = System.currentTimeMillis();

        // 1. Write to WAL, with the offset the segment append below assigns
        byte[] walPayload = buildWalPayload(topic, payload, timestamp, getOrCreateSegment(topic).getNextOffset());
        // The WAL entry is written before the segment append so that, once it reaches disk,
        // replayWal can re-apply an event whose segment write was lost. The WAL is not forced
        // here; that waits for the group commit below.
        wal.append(walPayload, 1);

        // 2. Write to topic segment
        LiteSegment segment = getOrCreateSegment(topic);
        // segment.append returns -1 when the record would exceed maxSegmentBytes; publish then
        // fails with an IOException.
        long offset = segment.append(topic, payload, timestamp);
        if (offset < 0) throw new IOException("Segment full for topic '" + topic + "'");

        // 3. Group-commit WAL flush
        if (pendingSinceFlush.incrementAndGet() >= GROUP_COMMIT_INTERVAL) {
            // Order matters here. Every topic's segment is forced to disk before the WAL is
            // emptied, so entries are not discarded while their segment copy is still only in
            // memory. The counter is shared by all topics, so with an interval of 10 this runs on
            // every tenth publish overall.
            for (var s : topicSegments.values()) s.flush();
            wal.flush();
            wal.truncate();  // WAL has served its purpose after segment flush
            pendingSinceFlush.set(0);
        }

        // Counted only after the WAL and segment writes succeed; an IOException leaves it
        // unchanged.
        totalPublished.incrementAndGet();

        // 4. Dispatch to subscribers (non-blocking)
        var event = new LiteSegment.LiteEvent(offset, topic, payload, timestamp);
        // Callbacks are only submitted here, each as its own virtual-thread task. Delivery order
        // between events is therefore not fixed, and a slow subscriber does not hold the publish
        // lock.
        dispatchToSubscribers(topic, event);

        return offset;
    }

    /**
     * Serialisation runs outside the publish lock. A Jackson failure throws before anything is
     * written.
     */
    public long publish(String topic, Object value) throws IOException {
        byte[] payload = MAPPER.writeValueAsBytes(value);
        return publish(topic, payload);
    }

    // ── Subscribe API ────────────────────────────────────────────────────

    /**
     * Subscribe to a topic. Callback receives (topic, event) on a virtual thread.
     */
    public void subscribe(String topic, BiConsumer<String, LiteSegment.LiteEvent> callback) {
        // CopyOnWriteArrayList lets dispatch iterate while callbacks are added or removed. A
        // callback added twice is called twice. Callbacks registered under "*" receive every
        // topic's events.
        subscribers.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(callback);
        log.debug("Subscribed to topic '{}' (total subscribers: {})", topic, subscribers.get(topic).size());
    }

    /**
     * Remove a previously registered callback from a topic.
     */
    public void unsubscribe(String topic, BiConsumer<String, LiteSegment.LiteEvent> callback) {
        var subs = subscribers.get(topic);
        // Removes one matching entry by equals; a lambda only equals itself, so the same instance
        // that was subscribed must be passed.
        if (subs != null) subs.remove(callback);
    }

    // ── Read API ─────────────────────────────────────────────────────────

    /**
     * Read events from a topic starting from a given offset.
     */
    public List<LiteSegment.LiteEvent> read(String topic, long fromOffset, int maxEvents) throws IOException {
        LiteSegment segment = topicSegments.get(topic);
        // An unknown topic yields an empty list and creates no segment.
        if (segment == null) return List.of();
        return segment.read(fromOffset, maxEvents);
    }

    /**
     * Get the current offset (last written) for a topic.
     */
    public long getLatestOffset(String topic) {
        LiteSegment segment = topicSegments.get(topic);
        // -1 for an unknown topic and for an empty one, since offsets start at 0. Example: after
        // three appends nextOffset is 3 and this returns 2.
        return segment != null ? segment.getNextOffset() - 1 : -1;
    }

    /**
     * List all known topics.
     */
    public Set<String> getTopics() {
        // Read-only live view; topics created later appear in it.
        return Collections.unmodifiableSet(topicSegments.keySet());
    }

    // ── Retention ────────────────────────────────────────────────────────

    /**
     * Update retention window in milliseconds.
     */
    public void setRetentionMs(long retentionMs) {
        this.retentionMs = retentionMs;
    }

    /**
     * Enforce retention: evict events older than the retention window.
     */
    public int enforceRetention() throws IOException {
        // A retention of zero or less disables eviction.
        if (retentionMs <= 0) return 0;
        long cutoff = System.currentTimeMillis() - retentionMs;
        int totalEvicted = 0;
        for (var entry : topicSegments.entrySet()) {
            LiteSegment segment = entry.getValue();
            // Only the first 1000 events of each topic are examined per call. The scan stops at
            // the first event inside the window, relying on timestamps rising with offset.
            List<LiteSegment.LiteEvent> events = segment.read(0, 1000);
            long evictBefore = -1;
            for (var e : events) {
                // Example: offsets 0 and 1 older than the cutoff and 2 newer gives evictBefore =
                // 2.
                if (e.timestamp() < cutoff) evictBefore = e.offset() + 1;
                else break;
            }
            if (evictBefore > 0) {
                totalEvicted += segment.evict(evictBefore);
            }
        }
        return totalEvicted;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    public long getTotalPublished() { return totalPublished.get(); }
    public long getTotalConsumed() { return totalConsumed.get(); }
    public int  getTopicCount() { return topicSegments.size(); }
    /**
     * Includes callbacks registered under "*".
     */
    public int  getSubscriberCount() { return subscribers.values().stream().mapToInt(List::size).sum(); }

    @Override
    public synchronized void close() throws IOException {
        // Set first so publish rejects new calls. shutdown lets already submitted callbacks finish
        // but accepts no new ones.
        closed = true;
        dispatcher.shutdown();
        // Segments are forced and closed before the WAL is truncated, so WAL entries are dropped
        // only after their segment copies were forced.
        for (var segment : topicSegments.values()) {
            segment.flush();
            segment.close();
        }
        try {
            wal.flush();
            wal.truncate();
        } catch (java.nio.channels.ClosedChannelException e) {
            // Already closed — safe to ignore during shutdown
            log.debug("WAL channel already closed during shutdown: {}", e.getMessage());
        }
        wal.close();
        log.info("LiteEventLog closed: published={}, consumed={}, topics={}",
                 totalPublished.get(), totalConsumed.get(), topicSegments.size());
    }

    // ── Private helpers ──────────────────────────────────────────────────

    private LiteSegment getOrCreateSegment(String topic) throws IOException {
        // computeIfAbsent keeps one LiteSegment per topic. The mapping function cannot throw a
        // checked exception, so an IOException leaves publish as UncheckedIOException.
        return topicSegments.computeIfAbsent(topic, t -> {
            try {
                Path topicDir = dataDir.resolve("topics").resolve(sanitize(t));
                // The base offset is always 0, so each topic lives in a single segment file.
                return new LiteSegment(topicDir, 0, maxSegmentBytes);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    private void dispatchToSubscribers(String topic, LiteSegment.LiteEvent event) {
        List<BiConsumer<String, LiteSegment.LiteEvent>> direct = subscribers.get(topic);
        if (direct != null) {
            for (var cb : direct) {
                // All subscribers receive the same event object, including the same payload array.
                dispatcher.submit(() -> {
                    try {
                        cb.accept(topic, event);
                        totalConsumed.incrementAndGet();
                    } catch (Exception e) {
                        // Exceptions are logged and swallowed, so totalConsumed counts only
                        // callbacks that returned normally.
                        log.error("Subscriber error on topic '{}': {}", topic, e.getMessage());
                    }
                });
            }
        }
        // Wildcard subscribers
        var wildcards = subscribers.get("*");
        if (wildcards != null) {
            for (var cb : wildcards) {
                dispatcher.submit(() -> {
                    try {
                        cb.accept(topic, event);
                        totalConsumed.incrementAndGet();
                    } catch (Exception e) {
                        log.error("Wildcard subscriber error: {}", e.getMessage());
                    }
                });
            }
        }
    }

    private byte[] buildWalPayload(String topic, byte[] payload, long timestamp, long offset) throws IOException {
        byte[] topicBytes = topic.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Sized exactly, so array() returns the whole entry with no slack. Example: topic "orders"
        // (6 bytes) and a 100-byte payload give 2 + 6 + 8 + 4 + 100 + 8 = 128 bytes.
        var buf = ByteBuffer.allocate(2 + topicBytes.length + 8 + 4 + payload.length + 8);
        buf.putShort((short) topicBytes.length);
        buf.put(topicBytes);
        buf.putLong(timestamp);
        buf.putInt(payload.length);
        buf.put(payload);
        buf.putLong(offset);
        return buf.array();
    }

    private void recoverTopics() throws IOException {
        Path topicsDir = dataDir.resolve("topics");
        if (!java.nio.file.Files.exists(topicsDir)) return;

        try (var dirs = java.nio.file.Files.list(topicsDir)) {
            dirs.filter(java.nio.file.Files::isDirectory)
                .forEach(topicDir -> {
                    try {
                        // The directory name, encoded by sanitize when created, is decoded back to
                        // the topic name.
                        String topic = java.net.URLDecoder.decode(topicDir.getFileName().toString(),
                                java.nio.charset.StandardCharsets.UTF_8);
                        try (var files = java.nio.file.Files.list(topicDir)) {
                            // Only directories holding a .seg file are registered as topics.
                            if (files.anyMatch(f -> f.toString().endsWith(".seg"))) {
                                topicSegments.put(topic, new LiteSegment(topicDir, 0, maxSegmentBytes));
                                log.debug("Recovered topic: {}", topic);
                            }
                        }
                    } catch (IOException e) {
                        // A topic that fails to open is logged and skipped; startup continues.
                        log.error("Failed to recover topic from {}: {}", topicDir, e.getMessage());
                    }
                });
        }
    }

    private void replayWal() throws IOException {
        // The WAL is truncated after each segment flush.
        // Any entries present were written after the last flush — replay to segments.
        List<LiteWal.WalEntry> entries = wal.recover();
        if (entries.isEmpty()) return;

        int replayed = 0;
        for (LiteWal.WalEntry entry : entries) {
            try {
                // Parse WAL entry back to topic + payload
                var buf = ByteBuffer.wrap(entry.payload());
                // Fields are read in the same order buildWalPayload writes them: topic length,
                // topic, timestamp, payload length, payload, offset.
                int topicLen = buf.getShort() & 0xFFFF;
                byte[] topicBytes = new byte[topicLen];
                buf.get(topicBytes);
                String topic = new String(topicBytes, java.nio.charset.StandardCharsets.UTF_8);
                long timestamp = buf.getLong();
                int payloadLen = buf.getInt();
                byte[] payload = new byte[payloadLen];
                buf.get(payload);

                // Re-append to segment
                LiteSegment segment = getOrCreateSegment(topic);
                // An entry whose offset the segment already holds reached the segment before the
                // crash and is not appended again. Others are given a fresh offset by the segment;
                // an entry written without an offset is always re-appended.
                if (buf.remaining() < Long.BYTES || buf.getLong() >= segment.getNextOffset()) {
                    segment.append(topic, payload, timestamp);
                }
                replayed++;
            } catch (Exception e) {
                // A malformed entry is logged and skipped; later entries are still replayed.
                log.warn("Failed to replay WAL entry seq={}: {}", entry.sequence(), e.getMessage());
            }
        }

        // Flush replayed segments and WAL
        if (replayed > 0) {
            // Every segment is forced before the WAL is emptied. If no entry replayed, the WAL is
            // left as it was.
            for (var s : topicSegments.values()) s.flush();
            wal.truncate();
            log.info("Replayed {} WAL entries after recovery", replayed);
        }
    }

    private static String sanitize(String name) {
        // Every character outside a-z, A-Z, 0-9, '.', '_' and '-' is percent-encoded (a space
        // becomes '+'), so distinct names get distinct directories and names made only of those
        // characters keep theirs. Example: "orders/eu" becomes "orders%2Feu".
        return java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8).replace("*", "%2A");
    }
}
