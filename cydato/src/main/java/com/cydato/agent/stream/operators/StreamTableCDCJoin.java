package com.cydato.agent.stream.operators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.common.event.StreamEvent;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Stream-Table Join with CDC (Change-Data-Capture)</b>
 *
 * <p>Joins a live event stream against a dimension table whose rows mutate in
 * place. Unlike {@link BroadcastJoinOperator}, the dim table here is maintained
 * from a change feed: (INSERT | UPDATE | DELETE) records keyed by the table's
 * primary key.</p>
 *
 * <h2>Semantics</h2>
 * <ul>
 *   <li><b>CDC-as-truth:</b> the table state is fully determined by the ordered sequence
 *       of CDC records. Every operator instance that replays the same change log
 *       will converge to the same table.</li>
 *   <li><b>Enrichment join (not matching):</b> streaming events that reference a
 *       deleted or unknown key are forwarded unchanged, mirroring
 *       {@link BroadcastJoinOperator}'s miss semantics.</li>
 *   <li><b>DELETE:</b> a DELETE removes the key from the in-memory
 *       table <em>and</em> deletes it from the state backend so a
 *       restart doesn't resurrect the row.</li>
 * </ul>
 *
 * <h2>Recovery</h2>
 * <p>On {@link #start()} the operator scans the attached {@link StateBackend} under
 * the {@code cdc-table/<table>/} namespace and rehydrates the in-memory table
 * before subscribing to the CDC source.</p>
 *
 * <h2>Thread-safety</h2>
 * <ul>
 *   <li>The in-memory table is a {@link ConcurrentHashMap} — lock-free reads.</li>
 *   <li>{@code applyCdcRecord} updates the table and then the state backend,
 *       without holding a lock.</li>
 *   <li>{@code process(StreamEvent)} is the hot path — no locks held.</li>
 * </ul>
 */
public final class StreamTableCDCJoin implements StreamOperators.StreamOperator, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StreamTableCDCJoin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Namespace for CDC rows inside the state backend. */
    public static final String STATE_NAMESPACE = "cdc-table";

    private final String operatorName;
    private final String tableName;
    private final String joinKeyField;
    private final CdcStreamSource source;
    private final StateBackend stateBackend;

    // Table state
    private final ConcurrentHashMap<String, Map<String, Object>> table = new ConcurrentHashMap<>();

    // Metrics
    private final AtomicLong recordsAbsorbed = new AtomicLong();
    private final AtomicLong joinsAttempted  = new AtomicLong();
    private final AtomicLong joinsMatched    = new AtomicLong();
    private final AtomicLong tombstonesApplied = new AtomicLong();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public StreamTableCDCJoin(String operatorName,
                              String tableName,
                              String joinKeyField,
                              CdcStreamSource source,
                              StateBackend stateBackend) {
        this.operatorName = Objects.requireNonNull(operatorName, "operatorName");
        // tableName may be null. In that case records of every table are applied, and all their
        // rows share one in-memory key space.
        this.tableName = tableName;
        this.joinKeyField = Objects.requireNonNull(joinKeyField, "joinKeyField");
        this.source = Objects.requireNonNull(source, "source");
        this.stateBackend = Objects.requireNonNull(stateBackend, "stateBackend");
    }

    /**
     * Rehydrate the table from the state backend, then subscribe to the CDC feed.
     * May be called only once; a second call throws {@link IllegalStateException}.
     */
    public synchronized void start() {
        // The flag is set before rehydration, so a start that fails partway cannot be retried.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("CDC join operator " + operatorName + " already started");
        }
        final long startNanos = System.nanoTime();
        // Rehydration comes before subscribe, so live changes land on top of restored rows instead
        // of being overwritten by older stored ones.
        int restored = rehydrateFromBackend();
        long restoreMs = (System.nanoTime() - startNanos) / 1_000_000;
        log.info("CDC join [{}] rehydrated {} entries from state backend in {} ms",
                operatorName, restored, restoreMs);

        source.subscribe(this::applyCdcRecord);
    }

    /** Walk the state backend and rebuild {@link #table}. Called from {@link #start()}. */
    int rehydrateFromBackend() {
        int restored = 0;
        // With no table name the scan covers the whole namespace, from "cdc-table/" to
        // "cdc-table/" followed by U+FFFF. With "customers" it runs from "cdc-table/customers/" to
        // that string followed by U+FFFF.
        String start = STATE_NAMESPACE + "/" + (tableName == null ? "" : tableName + "/");
        String end = STATE_NAMESPACE + "/" + (tableName == null
                ? Character.MAX_VALUE
                : tableName + "/" + Character.MAX_VALUE);
        try (StateBackend.ScanIterator it = stateBackend.scan(start, end)) {
            while (it.hasNext()) {
                var e = it.next();
                String storedKey = e.getKey();
                // Stored key format: cdc-table/<tableName>/<actualRowKey>
                int slash = tableName == null
                        ? storedKey.indexOf('/', start.length())
                        : start.length() - 1;
                // The row key is the text after the table segment, so "cdc-table/customers/42" gives
                // "42" and "cdc-table/customers/a/b" gives "a/b". Entries ending in a slash are skipped.
                if (slash < 0 || slash + 1 >= storedKey.length()) continue;
                String key = storedKey.substring(slash + 1);
                Object val = e.getValue();
                if (val instanceof TableRow row) {
                    table.put(key, row.data);
                    restored++;
                } else if (val instanceof Map<?, ?> map) {
                    Map<String, Object> typed = new LinkedHashMap<>();
                    for (var entry : map.entrySet()) {
                        typed.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    table.put(key, typed);
                    restored++;
                }
            }
        }
        return restored;
    }

    /* ── CDC absorb path ────────────────────────────────────────── */

    /**
     * Apply a single CDC event to the in-memory table and the state backend.
     * Called by the source-subscription thread (or directly from tests).
     */
    public void applyCdcRecord(CdcStreamRecord record) {
        if (record == null) return;
        // Records for other tables return before recordsAbsorbed is incremented.
        if (tableName != null && !tableName.equals(record.table())) return;

        String key = record.key();
        switch (record.op()) {
            case INSERT, UPDATE -> {
                Map<String, Object> after = record.after();
                // A missing or empty after-image leaves any existing row unchanged and is not
                // counted as absorbed.
                if (after == null || after.isEmpty()) return;
                // Copy to a LinkedHashMap for stable iteration
                Map<String, Object> snapshot = new LinkedHashMap<>(after);
                // The in-memory table is updated before the state backend, so a lookup can see a
                // row before it is persisted.
                table.put(key, snapshot);
                String storeKey = buildStateKey(record.table(), key);
                stateBackend.put(storeKey, new TableRow(snapshot));
            }
            case DELETE -> {
                // Deleting an unknown key still deletes it from the backend and counts as a
                // tombstone.
                table.remove(key);
                String storeKey = buildStateKey(record.table(), key);
                stateBackend.delete(storeKey);
                tombstonesApplied.incrementAndGet();
            }
            // Other operations change nothing but still count as absorbed.
            default -> { }
        }
        recordsAbsorbed.incrementAndGet();
    }

    private String buildStateKey(String tableName, String key) {
        // The STATE_NAMESPACE prefix keeps multiple tables separated in the backend.
        return STATE_NAMESPACE + "/" + tableName + "/" + key;
    }

    /* ── Event path ─────────────────────────────────────────────── */

    @Override
    public List<StreamEvent> process(StreamEvent event) {
        // This is counted for every event, including those passed through because the key is
        // missing or unmatched.
        joinsAttempted.incrementAndGet();
        String key = extractJoinKey(event);
        if (key == null) {
            return List.of(event);
        }
        Map<String, Object> row = table.get(key);
        if (row == null) {
            // Stream-table left semantics: enrichment miss still passes the event.
            return List.of(event);
        }
        joinsMatched.incrementAndGet();
        Map<String, Object> merged = mergePayload(event, row);
        byte[] payload;
        try {
            payload = MAPPER.writeValueAsBytes(merged);
        } catch (JsonProcessingException e) {
            log.warn("CDC join [{}] payload encode failed for key={}: {}", operatorName, key, e.toString());
            return List.of(event);
        }
        return List.of(StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(event.getType())
                .key(event.getKey())
                .payloadDirect(payload)
                .headers(event.getHeaders())
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .build());
    }

    private String extractJoinKey(StreamEvent event) {
        // A JSON field takes priority over the event's routing key. An empty routing key is
        // treated as no key.
        if (event.payloadLength() > 0) {
            try {
                Map<String, Object> fields = MAPPER.readValue(event.payloadDirect(), Map.class);
                Object v = fields.get(joinKeyField);
                if (v != null) return String.valueOf(v);
            } catch (Exception ignored) {
                // non-JSON payload — fall through to the stream key
            }
        }
        String k = event.getKey();
        return (k == null || k.isEmpty()) ? null : k;
    }

    private Map<String, Object> mergePayload(StreamEvent event, Map<String, Object> row) {
        Map<String, Object> merged = new LinkedHashMap<>();
        if (event.payloadLength() > 0) {
            try {
                Map<String, Object> original = MAPPER.readValue(event.payloadDirect(), Map.class);
                merged.putAll(original);
            } catch (Exception ignored) {
                merged.put("_original", new String(event.payloadDirect(),
                        StandardCharsets.UTF_8));
            }
        }
        for (var col : row.entrySet()) {
            // Row columns are written after the event fields, so a "_table_..." field already in
            // the payload is overwritten. For example, column "tier" becomes "_table_tier".
            merged.put("_table_" + col.getKey(), col.getValue());
        }
        return merged;
    }

    /* ── Metrics + accessors ────────────────────────────────────── */

    public long recordsAbsorbed()   { return recordsAbsorbed.get(); }
    public long joinsAttempted()    { return joinsAttempted.get(); }
    public long joinsMatched()      { return joinsMatched.get(); }
    public long tombstonesApplied() { return tombstonesApplied.get(); }
    public long tableSize()         { return table.size(); }
    public String operatorName()    { return operatorName; }
    public String tableName()       { return tableName; }
    public String joinKeyField()    { return joinKeyField; }

    /** For tests / ops introspection. */
    public Map<String, Object> lookup(String key) {
        // This returns a read-only copy, so later CDC updates do not change a map already handed
        // out.
        Map<String, Object> row = table.get(key);
        // Column values may be null, which Map.copyOf rejects.
        return row == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(row));
    }

    /* ── Lifecycle ──────────────────────────────────────────────── */

    @Override
    public void close() {
        // Only the first call closes the source and flushes. The started flag stays set, so the
        // operator cannot be started again.
        if (!closed.compareAndSet(false, true)) return;
        try {
            source.close();
        } catch (Exception e) {
            log.warn("CDC join [{}] closing source failed: {}", operatorName, e.toString());
        }
        // The flush runs even if closing the source failed.
        try {
            stateBackend.flush();
        } catch (Exception e) {
            log.warn("CDC join [{}] state flush on close failed: {}", operatorName, e.toString());
        }
    }

    /* ── Internal types ─────────────────────────────────────────── */

    /** Wrapper saved into the state backend for a table row. */
    record TableRow(Map<String, Object> data) implements Serializable {
        /**
         * Copying into a LinkedHashMap keeps column order and allows null values. A null map
         * becomes an empty one.
         */
        public TableRow {
            // Column values may be null, which Map.copyOf rejects.
            data = (data == null) ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        }
    }
}
