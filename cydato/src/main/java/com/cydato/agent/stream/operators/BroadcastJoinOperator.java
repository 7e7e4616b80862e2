package com.cydato.agent.stream.operators;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.common.event.StreamEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Broadcast Join (Small Dimension Table Pattern)</b>
 *
 * <p>A streaming join optimised for the case where one side is a small, slowly-changing
 * dimension table — country codes, client tiers, product catalogs, feature flags, the
 * classic <em>dimension-join</em> pattern from Kimball-style warehousing.</p>
 *
 * <h2>When to use which join</h2>
 * <ul>
 *   <li><b>Broadcast join (this class)</b> — dim table is small and slowly
 *       changing. Keep it in every operator instance and do a local hash lookup.</li>
 *   <li><b>{@link StreamTableCDCJoin}</b> — dim table is mutated in place via
 *       change-data-capture.</li>
 * </ul>
 *
 * <h2>Two modes, one API</h2>
 * <ul>
 *   <li><b>Explicit</b> — the caller pushes records via {@link #reload(java.util.Collection)}
 *       or individual {@link #applyRecord(BroadcastRefreshSource.BroadcastRecord) applyRecord}
 *       calls.</li>
 *   <li><b>Streaming refresh</b> — wire a {@link BroadcastRefreshSource}
 *       at {@link Builder#refreshSource(BroadcastRefreshSource) build time} and the dim
 *       table is updated as the source delivers records.</li>
 * </ul>
 *
 * <h2>Bounded size enforcement</h2>
 * <p>The table is capped at {@value #DEFAULT_MAX_BYTES} bytes by default (configurable via
 * {@link Builder#maxBytes(long)}). Any upsert that would push the table past the cap is
 * <b>refused</b>: the operator keeps serving the previous contents, throws a
 * {@link BoundedSizeExceededException}, and increments
 * {@link #reloadAlertCount() reloadAlertCount}.</p>
 *
 * <h2>State backend integration</h2>
 * <p>On construction the operator scans {@link StateBackend} for rows under a namespace
 * prefix and materialises them into the in-memory table, so a restart warms up the
 * dimension table before the first event is processed. Every accepted upsert writes
 * through to the state backend, and every tombstone removes the entry.</p>
 *
 * <h2>Thread safety</h2>
 * <ul>
 *   <li>The backing {@link ConcurrentHashMap} is lock-free for reads and bucket-level
 *       locked for writes.</li>
 *   <li>{@link #reload(java.util.Collection) reload} stages all changes first and checks
 *       the size budget before applying any of them to the live table.</li>
 *   <li>{@link #applyRecord(BroadcastRefreshSource.BroadcastRecord)} is a single
 *       {@code put} / {@code remove} — safe to call from the refresh source
 *       listener thread while the hot path keeps serving lookups.</li>
 * </ul>
 */
public final class BroadcastJoinOperator implements StreamOperators.StreamOperator, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BroadcastJoinOperator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default heap cap: 1 GiB. Override per-operator via {@link Builder#maxBytes}. */
    public static final long DEFAULT_MAX_BYTES = 1L << 30;

    /** State store prefix — all persisted rows live under {@code __broadcast_join/&lt;name&gt;/...}. */
    static final String STATE_PREFIX = "__broadcast_join/";

    /* ── Immutable config ────────────────────────────────────── */

    private final String agentId;
    private final String name;
    private final String streamingTopic;
    private final Function<StreamEvent, String> joinKeyExtractor;
    private final StateBackend stateBackend;
    private final BroadcastRefreshSource refreshSource;
    private final long maxBytes;
    private final String prefix;

    /* ── Mutable state ───────────────────────────────────────── */

    private final ConcurrentHashMap<String, byte[]> table = new ConcurrentHashMap<>();
    private final AtomicLong currentBytes = new AtomicLong(0L);

    private final AtomicLong lookups        = new AtomicLong(0L);
    private final AtomicLong lookupHits     = new AtomicLong(0L);
    private final AtomicLong lookupMisses   = new AtomicLong(0L);
    private final AtomicLong upserts        = new AtomicLong(0L);
    private final AtomicLong tombstones     = new AtomicLong(0L);
    private final AtomicLong reloadAlerts   = new AtomicLong(0L);

    private volatile boolean closed = false;

    /* ── Construction ────────────────────────────────────────── */

    public static Builder builder() { return new Builder(); }

    /**
     * Recovery runs before the refresh source starts, so streamed records are applied on top of
     * persisted rows instead of being overwritten by them.
     */
    private BroadcastJoinOperator(Builder b) {
        this.agentId = Objects.requireNonNull(b.agentId, "agentId");
        this.name = Objects.requireNonNull(b.name, "name");
        // streamingTopic may be null, in which case process enriches events from every topic.
        this.streamingTopic = b.streamingTopic;
        this.joinKeyExtractor = Objects.requireNonNull(b.joinKeyExtractor, "joinKeyExtractor");
        this.stateBackend = Objects.requireNonNull(b.stateBackend, "stateBackend");
        // A missing refresh source is replaced by BroadcastRefreshSource.explicit(), so
        // refreshSource is never null.
        this.refreshSource = b.refreshSource != null ? b.refreshSource : BroadcastRefreshSource.explicit();
        // Values below 1 KiB are rejected. The default is 1 GiB (1,073,741,824 bytes).
        if (b.maxBytes < 1024) {
            throw new IllegalArgumentException("maxBytes must be >= 1 KiB");
        }
        this.maxBytes = b.maxBytes;
        // For example, name "dims" gives the prefix "__broadcast_join/dims/", and key "US" is
        // persisted as "__broadcast_join/dims/US".
        this.prefix = STATE_PREFIX + name + "/";

        // Warm up any persisted state from a previous run.
        recover();

        // Hook up the streaming refresh channel (if any).
        refreshSource.start(this::applyRecord);

        // Registration happens only after recovery and refresh-source start succeed, so a
        // constructor that throws leaves nothing registered.
        BroadcastJoinRegistry.getInstance().register(agentId, this);
        log.info("BroadcastJoinOperator[{}/{}] started — mode={}, maxBytes={}, recovered={} keys",
                agentId, name, refreshSource.mode(), maxBytes, table.size());
    }

    /* ── Accessors ───────────────────────────────────────────── */

    public String agentId() { return agentId; }
    public String name() { return name; }
    public BroadcastRefreshSource.Mode refreshMode() { return refreshSource.mode(); }
    public int size() { return table.size(); }
    public long sizeBytes() { return currentBytes.get(); }
    public long maxBytes() { return maxBytes; }

    /* ── Lookups ─────────────────────────────────────────────── */

    /**
     * Fast O(1) lookup. Returns the (deserialized) dimension value or {@code null} on miss.
     */
    @SuppressWarnings("unchecked")
    public <V> V lookup(String key) {
        // A null key returns before any counter moves, so it is not included in the lookup, hit or
        // miss counts.
        if (key == null) return null;
        byte[] raw = table.get(key);
        lookups.incrementAndGet();
        if (raw == null) {
            lookupMisses.incrementAndGet();
            return null;
        }
        lookupHits.incrementAndGet();
        // A payload that fails to deserialize counts as a hit but returns null, so process treats
        // it as a miss.
        try {
            return (V) deserialize(raw);
        } catch (Exception e) {
            log.warn("Broadcast lookup deserialization failed for key={}", key, e);
            return null;
        }
    }

    public boolean contains(String key) {
        return key != null && table.containsKey(key);
    }

    /** Checks whether raw payload bytes are stored for the key, without deserializing them. */
    public boolean lookupRaw(String key) {
        // A ConcurrentHashMap never holds null values, so this gives the same answer as contains.
        return key != null && table.get(key) != null;
    }

    /* ── Mutations ───────────────────────────────────────────── */

    /**
     * Apply a single broadcast record (upsert or tombstone). Used internally by the
     * streaming refresh source but also available to callers that want to pump records
     * from their own transport.
     *
     * <p>Enforces the size cap: if an upsert would push the table past {@link #maxBytes},
     * the operation is refused and a {@link BoundedSizeExceededException} is thrown.
     * Tombstones are always accepted (they can only shrink the footprint).</p>
     */
    public synchronized void applyRecord(BroadcastRefreshSource.BroadcastRecord rec) {
        if (rec == null) return;
        // After close, records from the refresh source are dropped silently. reload throws in the
        // same situation.
        if (closed) return;
        if (rec.tombstone()) {
            // Tombstone path — always permitted, can only reclaim bytes.
            byte[] removed = table.remove(rec.key());
            if (removed != null) {
                // Bytes are subtracted only when the key was present. Deleting an absent key
                // leaves the byte count unchanged, but it still deletes from the backend and
                // counts as a tombstone.
                currentBytes.addAndGet(-entryBytes(rec.key(), removed));
            }
            stateBackend.delete(prefix + rec.key());
            tombstones.incrementAndGet();
            return;
        }
        // A null value serializes to zero bytes. lookup then returns null for it, while contains
        // and lookupRaw still report the key as present.
        byte[] payload = serialize(rec.value());
        long deltaIfNew = entryBytes(rec.key(), payload);
        byte[] previous = table.get(rec.key());
        // A replaced key keeps its key string and entry overhead, so only the payload difference
        // counts. For example, a 100-byte payload replaced by 150 bytes adds 50, while a new key
        // "US" with 100 bytes adds 64 + 4 + 100 = 168.
        long delta = (previous == null) ? deltaIfNew : (payload.length - previous.length);
        long projected = currentBytes.get() + delta;
        // On refusal nothing reaches the table or the state backend, so lookups keep seeing the
        // previous value for the key.
        if (projected > maxBytes) {
            reloadAlerts.incrementAndGet();
            log.error("BroadcastJoinOperator[{}/{}] refused upsert key={} — would exceed budget ({} > {} bytes)",
                    agentId, name, rec.key(), projected, maxBytes);
            throw new BoundedSizeExceededException(name, projected, maxBytes);
        }
        table.put(rec.key(), payload);
        currentBytes.addAndGet(delta);
        stateBackend.put(prefix + rec.key(), new PersistedEntry(payload));
        upserts.incrementAndGet();
    }

    /**
     * Apply a batch of records (upserts and tombstones) to the dimension table.
     *
     * <p>All records are staged first and the resulting size is validated before any of
     * them touches the live table. If the batch would exceed the size budget the entire
     * reload is <b>refused</b> and the current contents remain intact (all-or-nothing
     * semantics). Keys not mentioned in the batch are left unchanged.</p>
     *
     * @param records records to apply; must not be {@code null}.
     * @throws BoundedSizeExceededException if the batch would exceed {@link #maxBytes}.
     */
    public synchronized void reload(Collection<BroadcastRefreshSource.BroadcastRecord> records) {
        Objects.requireNonNull(records, "records");
        if (closed) {
            throw new IllegalStateException("BroadcastJoinOperator[" + name + "] is closed");
        }

        // Stage all changes, validate size, THEN apply.
        long projected = currentBytes.get();
        Map<String, byte[]> staged = new LinkedHashMap<>(records.size());
        for (BroadcastRefreshSource.BroadcastRecord rec : records) {
            if (rec == null) continue;
            if (rec.tombstone()) {
                // Tombstones stage a removal of the key.
                byte[] existing = staged.containsKey(rec.key()) ? staged.get(rec.key()) : table.get(rec.key());
                if (existing != null) projected -= entryBytes(rec.key(), existing);
                // A null map value marks a removal for the commit loop. A later record for the
                // same key replaces the earlier staged one, so only the last record per key is
                // applied.
                staged.put(rec.key(), null); // sentinel = remove
                continue;
            }
            byte[] payload = serialize(rec.value());
            byte[] existing = staged.containsKey(rec.key()) ? staged.get(rec.key()) : table.get(rec.key());
            if (existing == null) {
                projected += entryBytes(rec.key(), payload);
            } else {
                projected += (payload.length - existing.length);
            }
            staged.put(rec.key(), payload);
        }
        // Refusal happens before any change, so neither the table nor the state backend sees part
        // of the batch.
        if (projected > maxBytes) {
            reloadAlerts.incrementAndGet();
            log.error("BroadcastJoinOperator[{}/{}] reload REFUSED — {} records would push to {} bytes (> {} budget)",
                    agentId, name, records.size(), projected, maxBytes);
            throw new BoundedSizeExceededException(name, projected, maxBytes);
        }

        // Commit — apply each staged change to the live table.
        for (var e : staged.entrySet()) {
            String key = e.getKey();
            byte[] payload = e.getValue();
            if (payload == null) {
                byte[] removed = table.remove(key);
                if (removed != null) currentBytes.addAndGet(-entryBytes(key, removed));
                stateBackend.delete(prefix + key);
                tombstones.incrementAndGet();
                continue;
            }
            // The delta is recomputed from the value actually replaced at commit time, not reused
            // from staging.
            byte[] previous = table.put(key, payload);
            long delta = (previous == null) ? entryBytes(key, payload) : (payload.length - previous.length);
            currentBytes.addAndGet(delta);
            stateBackend.put(prefix + key, new PersistedEntry(payload));
            upserts.incrementAndGet();
        }
        // The backend is flushed once per batch, after all puts and deletes. Single applyRecord
        // calls do not flush.
        stateBackend.flush();
        log.info("BroadcastJoinOperator[{}/{}] reload committed: {} records → tableSize={} keys, {} bytes",
                agentId, name, records.size(), table.size(), currentBytes.get());
    }

    /**
     * Load into the in-memory table whatever is currently in the state backend under
     * this operator's prefix. Called from the constructor; also callable manually after
     * the backend is mutated out-of-band.
     */
    public synchronized void recover() {
        long start = System.nanoTime();
        int n = 0;
        // The scan runs from the prefix to the prefix followed by U+FFFF, which bounds it to keys
        // that begin with the prefix.
        try (StateBackend.ScanIterator it = stateBackend.scan(prefix, prefix + "\uFFFF")) {
            while (it.hasNext()) {
                var entry = it.next();
                String stateKey = entry.getKey();
                // This skips any backend entry in the range that does not carry the prefix.
                if (!stateKey.startsWith(prefix)) continue;
                String key = stateKey.substring(prefix.length());
                Object value = entry.getValue();
                byte[] payload;
                if (value instanceof PersistedEntry persisted) {
                    payload = persisted.bytes();
                } else {
                    // Values not wrapped in a PersistedEntry are re-serialized.
                    payload = serialize((Serializable) value);
                }
                // Recovered entries replace any existing entry for the key and are counted
                // without checking the budget.
                byte[] replaced = table.put(key, payload);
                currentBytes.addAndGet(entryBytes(key, payload)
                        - (replaced == null ? 0L : entryBytes(key, replaced)));
                n++;
            }
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        log.info("BroadcastJoinOperator[{}/{}] recovered {} keys ({} bytes) in {}ms",
                agentId, name, n, currentBytes.get(), ms);
    }

    /* ── StreamOperator interface — enrichment path ──────────── */

    /**
     * Enrich an incoming streaming event with a dimension lookup.
     *
     * <p>Behaviour:</p>
     * <ul>
     *   <li>Extract the join key via the configured {@code joinKeyExtractor}.</li>
     *   <li>If present in the dim table, merge the deserialized dimension into the event's
     *       JSON payload (one {@code _dim_<field>} entry per key if the value is a Map, or
     *       a single {@code _dim} field otherwise).</li>
     *   <li>If absent, the event is passed through unchanged — standard broadcast-join
     *       semantics.</li>
     *   <li>Events from a topic other than the configured streaming topic (if one is set)
     *       are passed through untouched.</li>
     * </ul>
     */
    @Override
    public List<StreamEvent> process(StreamEvent event) {
        // A null event yields no output at all rather than a pass-through.
        if (event == null) return List.of();
        // Only apply to the configured streaming topic (if one was set at build time).
        if (streamingTopic != null && !streamingTopic.equals(event.getTopic())) {
            return List.of(event);
        }
        String joinKey = joinKeyExtractor.apply(event);
        if (joinKey == null) return List.of(event);
        Object dimension = lookup(joinKey);
        if (dimension == null) {
            return List.of(event);
        }
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            if (event.payloadLength() > 0) {
                String body = new String(event.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8);
                try {
                    // A body that is not a JSON object, such as an array or plain text, is kept as
                    // a string under "_original".
                    Map<String, Object> existing = MAPPER.readValue(body, Map.class);
                    payload.putAll(existing);
                } catch (Exception ignore) {
                    payload.put("_original", body);
                }
            }
            // Dimension fields are written after the event's own fields, so an existing "_dim_..."
            // field is overwritten. For example, {"tier":"gold"} adds "_dim_tier":"gold".
            if (dimension instanceof Map<?, ?> dimMap) {
                for (var e : dimMap.entrySet()) {
                    payload.put("_dim_" + e.getKey(), e.getValue());
                }
            } else {
                payload.put("_dim", dimension);
            }
            byte[] enriched = MAPPER.writeValueAsBytes(payload);
            // Only the payload changes. The id, key, headers, timestamp, partition and offset are
            // carried over unchanged.
            return List.of(StreamEvent.builder()
                    .id(event.getId())
                    .topic(event.getTopic())
                    .type(event.getType())
                    .key(event.getKey())
                    .payloadDirect(enriched)
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(event.getPartition())
                    .offset(event.getOffset())
                    .build());
        } catch (Exception e) {
            // Any enrichment failure forwards the original event unchanged.
            log.warn("Broadcast enrichment failed for event {} key={}", event.getId(), joinKey, e);
            return List.of(event);
        }
    }

    /* ── Metrics ─────────────────────────────────────────────── */

    public long lookupCount() { return lookups.get(); }
    public long lookupHitCount() { return lookupHits.get(); }
    public long lookupMissCount() { return lookupMisses.get(); }
    public long upsertCount() { return upserts.get(); }
    public long tombstoneCount() { return tombstones.get(); }
    public long reloadAlertCount() { return reloadAlerts.get(); }

    /* ── Lifecycle ───────────────────────────────────────────── */

    @Override
    public void close() {
        // Repeat calls do nothing. Lookups and process keep working after close, and only
        // mutations stop.
        if (closed) return;
        closed = true;
        try {
            refreshSource.close();
        } catch (Exception e) {
            log.warn("BroadcastJoinOperator[{}/{}] refresh source close failed: {}",
                    agentId, name, e.toString());
        }
        BroadcastJoinRegistry.getInstance().unregister(agentId, name);
        log.info("BroadcastJoinOperator[{}/{}] closed", agentId, name);
    }

    /* ── Internals ───────────────────────────────────────────── */

    private static long entryBytes(String key, byte[] value) {
        // Approximate heap: key String (2 bytes/char + header) + value byte[] + entry overhead.
        return 64L
                + (key == null ? 0L : (long) key.length() * 2L)
                + (value == null ? 0L : value.length);
    }

    /** Serialize a dimension value into bytes. Uses Java serialization for simplicity. */
    static byte[] serialize(Serializable value) {
        // An empty array is the stored form of null, and deserialize reads it back as null.
        if (value == null) return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Broadcast serialization failed", e);
        }
        return baos.toByteArray();
    }

    /** Deserialize bytes produced by {@link #serialize(Serializable)}. */
    static Object deserialize(byte[] data) {
        if (data == null || data.length == 0) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Broadcast deserialization failed", e);
        }
    }

    /* ══════════════════════════════════════════════════════════
       Nested types
       ══════════════════════════════════════════════════════════ */

    /**
     * Thrown when an upsert or reload would push the dimension table beyond its configured
     * budget. The previous contents remain live — the failing change is all-or-nothing.
     */
    public static final class BoundedSizeExceededException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final long attemptedBytes;
        private final long maxBytes;
        public BoundedSizeExceededException(String name, long attempted, long max) {
            super("BroadcastJoinOperator[" + name + "] would exceed " + max
                    + " byte budget (attempted " + attempted + ")");
            this.attemptedBytes = attempted;
            this.maxBytes = max;
        }
        public long attemptedBytes() { return attemptedBytes; }
        public long maxBytesAllowed() { return maxBytes; }
    }

    /**
     * Wrapper for the serialized payload bytes stored in the {@link StateBackend}.
     * Serializable so backends can store it.
     */
    record PersistedEntry(byte[] bytes) implements Serializable {
        private static final long serialVersionUID = 1L;
        PersistedEntry {
            // A null array becomes an empty one, which deserialize reads back as null.
            bytes = (bytes == null) ? new byte[0] : bytes;
        }
    }

    public static final class Builder {
        private String agentId;
        private String name;
        private String streamingTopic;
        private Function<StreamEvent, String> joinKeyExtractor;
        private StateBackend stateBackend;
        private BroadcastRefreshSource refreshSource;
        private long maxBytes = DEFAULT_MAX_BYTES;

        private Builder() { }

        public Builder agentId(String agentId) { this.agentId = agentId; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder streamingTopic(String topic) { this.streamingTopic = topic; return this; }
        public Builder stateBackend(StateBackend backend) { this.stateBackend = backend; return this; }
        public Builder refreshSource(BroadcastRefreshSource source) { this.refreshSource = source; return this; }
        public Builder maxBytes(long bytes) { this.maxBytes = bytes; return this; }

        /** Preferred: lambda that pulls the join key from the incoming streaming event. */
        public Builder joinKey(Function<StreamEvent, String> extractor) {
            this.joinKeyExtractor = extractor;
            return this;
        }

        /**
         * Convenience: extract the join key from a top-level JSON field.
         * Assumes the payload is a JSON object. Falls back to the event's
         * {@link StreamEvent#getKey() routing key} when the payload is empty,
         * not parseable, or the field is missing.
         */
        public Builder joinKeyField(String field) {
            Objects.requireNonNull(field, "field");
            this.joinKeyExtractor = (StreamEvent event) -> {
                // The routing key is used when the payload is empty, the body is not a JSON object
                // (a body of JSON null makes fields null and the get throws), or the field is
                // absent.
                if (event.payloadLength() == 0) return event.getKey();
                try {
                    String body = new String(event.payloadDirect(),
                            java.nio.charset.StandardCharsets.UTF_8);
                    Map<String, Object> fields = MAPPER.readValue(body, Map.class);
                    Object v = fields.get(field);
                    // Non-string values are stringified, so a numeric field 42 joins on "42".
                    return (v != null) ? String.valueOf(v) : event.getKey();
                } catch (Exception e) {
                    return event.getKey();
                }
            };
            return this;
        }

        public BroadcastJoinOperator build() {
            return new BroadcastJoinOperator(this);
        }
    }
}
