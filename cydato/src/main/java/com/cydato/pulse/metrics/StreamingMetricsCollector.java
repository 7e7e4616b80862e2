package com.cydato.pulse.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-field time-series aggregates backed by fixed-size per-agent ring buffers.
 *
 * <p>Each registered streaming agent gets:
 * <ul>
 *   <li>A subscriber on its {@code outputTopic()} from {@link PulseEventBus}.</li>
 *   <li>One ring buffer of {@link #BUCKET_COUNT} per-minute buckets per tracked field, plus one
 *       for the per-event count series, i.e. memory is bounded by {@code (#fields + 1) * BUCKET_COUNT}.</li>
 *   <li>A key-frequency counter, trimmed to keep it small, for the "top keys" hint.</li>
 * </ul>
 *
 * <p><b>Memory bound:</b> tracked fields are capped at {@value #MAX_FIELDS_PER_AGENT} per agent;
 * once the cap is reached, only already tracked fields keep receiving values.
 *
 * <p><b>Thread safety:</b> the ring buffers are guarded by a per-agent {@link ReentrantLock}.
 * The {@link #snapshotFor(String, RangeMinutes)} call acquires the same lock, so readers
 * see consistent slot data (no half-written minute).
 */
public final class StreamingMetricsCollector {

    private static final Logger LOG = LoggerFactory.getLogger(StreamingMetricsCollector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One day of per-minute buckets. */
    static final int BUCKET_COUNT = 1440;
    /** Default top-K for key hint exposure. */
    static final int DEFAULT_TOP_K = 20;
    /** Cap on tracked fields per agent. Keeps memory bounded. */
    static final int MAX_FIELDS_PER_AGENT = 32;

    private final PulseEventBus eventBus;
    private final ConcurrentHashMap<String, AgentState> states = new ConcurrentHashMap<>();

    public StreamingMetricsCollector(PulseEventBus eventBus) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    // ==================== Registration ====================

    /**
     * Subscribe to the agent's output topic. Only streaming agents are tracked; registering
     * an id that is already tracked keeps the existing subscription.
     *
     * @param agentId  Agent id
     * @param config   The agent config
     */
    public void registerAgent(String agentId, PulseAgentConfig config) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(config, "config");
        // A null engine matches neither literal, so the agent is not tracked.
        if (!"streaming".equals(config.engine()) && !"stream".equals(config.engine())) {
            return; // not a streaming agent
        }
        // The mapping function runs at most once per id, so concurrent registrations of the same
        // agent subscribe only once. The handler is stored before subscribing so unregisterAgent
        // can remove that exact instance.
        states.computeIfAbsent(agentId, id -> {
            AgentState state = new AgentState(agentId, config.name(), config.outputTopic(),
                    extractFieldProvenance(config));
            Consumer<StreamEvent> handler = event -> ingestEvent(state, event);
            state.handler = handler;
            eventBus.subscribe(config.outputTopic(), handler);
            LOG.info("metrics: registered streaming agent '{}' (id={}, topic={})",
                    config.name(), agentId, config.outputTopic());
            return state;
        });
    }

    /**
     * Unsubscribe and drop all in-memory state for the agent. Idempotent — an unknown
     * agentId is a silent no-op.
     */
    public void unregisterAgent(String agentId) {
        if (agentId == null) return;
        AgentState state = states.remove(agentId);
        if (state == null) return;
        if (state.handler != null) {
            // Unsubscribing needs the same handler instance that was subscribed, which is why it
            // is kept on the state.
            eventBus.unsubscribe(state.outputTopic, state.handler);
        }
        LOG.info("metrics: unregistered agent {}", agentId);
    }

    /** Test/diagnostic helper — number of agents currently tracked. */
    public int trackedAgentCount() {
        return states.size();
    }

    // ==================== Queries ====================

    /**
     * @param agentId       Registration id
     * @param range         Range bracket (see {@link RangeMinutes#parse(String)}); null means last hour
     * @return Snapshot, or {@code null} if the agent is not tracked
     */
    public AgentMetricsSnapshot snapshotFor(String agentId, RangeMinutes range) {
        if (agentId == null) return null;
        AgentState state = states.get(agentId);
        if (state == null) return null;
        return state.buildSnapshot(range == null ? RangeMinutes.LAST_HOUR : range);
    }

    /** Index of all tracked agents (counts only), sorted by agent name. */
    public List<AgentMetricsIndex> indexAll() {
        List<AgentMetricsIndex> out = new ArrayList<>(states.size());
        for (AgentState state : states.values()) {
            out.add(state.buildIndex());
        }
        out.sort(Comparator.comparing(AgentMetricsIndex::agentName));
        return out;
    }

    // ==================== Ingestion ====================

    private void ingestEvent(AgentState state, StreamEvent event) {
        long ts = event.getTimestampEpochMillis();
        // A timestamp of zero or less is treated as missing and replaced by the wall clock. That
        // keeps minutes non-negative, so they never match the -1 sentinel.
        if (ts <= 0) ts = System.currentTimeMillis();
        int bucketIdx = bucketIndex(ts);

        // 1. Per-minute event count — always written, even if payload is empty.
        state.lock.lock();
        try {
            FieldBucket b = state.eventCountBuckets[bucketIdx];
            state.totalEvents.incrementAndGet();
            // A slot is reused every 1440 minutes. When its stored minute is older than this
            // event's minute, the slot is cleared before counting; an event older than the slot's
            // minute counts in the total only, so it cannot overwrite newer data.
            if (b.timestampMinute > minuteOf(ts)) return;
            if (b.timestampMinute != minuteOf(ts)) {
                b.reset(minuteOf(ts));
            }
            b.count++;

            // 2. Numeric payload → ring buffers. Skipped for empty or non-JSON payloads.
            String payloadStr = decodePayload(event);
            // Returning here still releases the lock in finally, and the event count written above
            // stays recorded.
            if (payloadStr == null) return;
            JsonNumericExtractor.NumericExtraction extracted =
                    JsonNumericExtractor.extract(payloadStr, MAPPER, MAX_FIELDS_PER_AGENT);
            if (extracted == null) return; // payload was not JSON

            for (var e : extracted.fields().entrySet()) {
                String field = e.getKey();
                double v = e.getValue();
                if (!state.fieldRings.containsKey(field) && state.numericFieldLimit() == 0) continue;
                FieldRing ring = state.fieldRings.computeIfAbsent(field, k -> {
                    FieldRing r = new FieldRing();
                    // Mark provenance on first sight.
                    String tag = state.provenance.getOrDefault(field, "pass-through");
                    r.provenance = tag;
                    return r;
                });
                FieldBucket slot = ring.buckets[bucketIdx];
                if (slot.timestampMinute != minuteOf(ts)) {
                    slot.reset(minuteOf(ts));
                }
                slot.count++;
                slot.sum += v;
                // After reset, min and max start at the infinities, so the first value sets both.
                if (v < slot.min) slot.min = v;
                if (v > slot.max) slot.max = v;
            }

            // 3. Key frequency hint (cheap top-K).
            String key = event.getKey();
            if (key != null && !key.isBlank()) {
                state.keyCounts.compute(key, (k, prev) -> (prev == null ? 0L : prev) + 1);
                // Trimming starts when the table passes 8 * DEFAULT_TOP_K = 160 keys and cuts it
                // back to 4 * DEFAULT_TOP_K = 80. The 161st distinct key triggers it, and a new
                // key with count 1 is likely to be among those dropped.
                if (state.keyCounts.size() > 8 * DEFAULT_TOP_K) {
                    trimKeyCounts(state);
                }
            }
        } finally {
            state.lock.unlock();
        }
    }

    /** UTF-8 decode; null for a missing or empty payload. */
    private static String decodePayload(StreamEvent event) {
        byte[] payload = event.getPayload();
        if (payload == null || payload.length == 0) return null;
        try {
            // The UTF-8 String constructor replaces malformed bytes instead of throwing. A
            // non-JSON result is rejected by the extractor.
            return new String(payload, StandardCharsets.UTF_8);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Keep the per-agent key-frequency table bounded. */
    private static void trimKeyCounts(AgentState state) {
        if (state.keyCounts.size() <= 4 * DEFAULT_TOP_K) return;
        // Sort all entries desc, keep top 4*DEFAULT_TOP_K, replace the map.
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(state.keyCounts.entrySet());
        // Equal counts keep map iteration order, which is arbitrary, so ties at the cutoff drop
        // arbitrary keys.
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        state.keyCounts.clear();
        int keep = Math.min(4 * DEFAULT_TOP_K, sorted.size());
        for (int i = 0; i < keep; i++) {
            state.keyCounts.put(sorted.get(i).getKey(), sorted.get(i).getValue());
        }
    }

    private static long minuteOf(long epochMillis) {
        return epochMillis / 60_000L;
    }

    /**
     * Maps an epoch minute to its ring slot. floorMod keeps the index in 0..1439 even for a
     * negative minute. Example: ts 90_000 ms is minute 1, slot 1; minute 1441 also lands in slot
     * 1, so each slot records which minute it holds.
     */
    private static int bucketIndex(long epochMillis) {
        long minute = minuteOf(epochMillis);
        return Math.floorMod(minute, BUCKET_COUNT);
    }

    // ==================== Provenance extraction from agent config ====================

    /**
     * Best-effort mapping of "field" → provenance tag from the agent's operators:
     * window and aggregate outputs are tagged "aggregation:&lt;function&gt;", map fields
     * "pass-through". Fields not declared here default to "pass-through".
     */
    private static Map<String, String> extractFieldProvenance(PulseAgentConfig config) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Object operators = config.config().get("operators");
            if (!(operators instanceof List<?> opList)) return out;
            for (Object op : opList) {
                if (!(op instanceof Map<?, ?> opMap)) continue;
                // A missing type becomes the string "null" and falls through to the default
                // branch.
                String type = String.valueOf(opMap.get("type"));
                switch (type) {
                    case "window" -> {
                        Object aggs = opMap.get("aggregations");
                        if (aggs instanceof Map<?, ?> aggMap) {
                            for (var e : aggMap.entrySet()) {
                                String field = String.valueOf(e.getKey());
                                String agg = String.valueOf(e.getValue());
                                // "avg(value)" → "aggregation:avg"; "count()" → "aggregation:count"
                                String tag = "aggregation:" + agg.replaceAll("\\(.*\\)", "")
                                        .replaceAll(":.*", ":").trim();
                                // This also turns an empty agg, "aggregation:", into
                                // "aggregation".
                                if (tag.endsWith(":")) tag = tag.substring(0, tag.length() - 1);
                                out.put(field, tag);
                            }
                        }
                    }
                    case "aggregate" -> {
                        Object funcs = opMap.get("functions");
                        if (funcs instanceof Map<?, ?> fnMap) {
                            for (var e : fnMap.entrySet()) {
                                String field = String.valueOf(e.getKey());
                                String fn = String.valueOf(e.getValue());
                                out.put(field, "aggregation:" + fn);
                            }
                        }
                    }
                    case "map" -> {
                        Object fields = opMap.get("fields");
                        if (fields instanceof Map<?, ?> fieldMap) {
                            for (var e : fieldMap.entrySet()) {
                                // putIfAbsent lets a map operator leave an earlier aggregation tag
                                // in place. Window and aggregate use put, so the last declaring
                                // operator wins for them.
                                out.putIfAbsent(String.valueOf(e.getKey()), "pass-through");
                            }
                        }
                    }
                    default -> { /* other operator types declare no provenance */ }
                }
            }
        } catch (RuntimeException ex) {
            // Whatever was collected before the failure is still returned.
            LOG.warn("Could not extract field provenance for agent '{}': {}",
                    config.name(), ex.getMessage());
        }
        return out;
    }

    // ==================== Internal state types ====================

    /** All per-agent state held in-memory. Ring sizes are pre-allocated so memory is bounded. */
    private static final class AgentState {
        final String agentId;
        final String agentName;
        final String outputTopic;
        final Map<String, String> provenance;

        /** ReentrantLock so time-series snapshot reads see consistent slot data. */
        final ReentrantLock lock = new ReentrantLock();

        /** Per-minute event count ring. */
        final FieldBucket[] eventCountBuckets;

        /** One ring per field. */
        final ConcurrentHashMap<String, FieldRing> fieldRings = new ConcurrentHashMap<>();

        /** Key-frequency hint. Trimmed opportunistically. */
        final ConcurrentHashMap<String, Long> keyCounts = new ConcurrentHashMap<>();

        /**
         * This is atomic so buildIndex can read it without taking the lock.
         */
        final AtomicLong totalEvents = new AtomicLong(0);
        volatile Consumer<StreamEvent> handler;

        AgentState(String agentId, String agentName, String outputTopic,
                   Map<String, String> provenance) {
            this.agentId = agentId;
            this.agentName = agentName;
            this.outputTopic = outputTopic;
            // This is an immutable copy, so the tags cannot change after registration.
            this.provenance = Map.copyOf(provenance);
            this.eventCountBuckets = newBucketArray();
        }

        /** Remaining numeric-field capacity before tracked-fields cap kicks in. */
        int numericFieldLimit() {
            int currentSize = fieldRings.size();
            // The result is never negative. 0 means the cap of 32 tracked fields is reached.
            return Math.max(0, MAX_FIELDS_PER_AGENT - currentSize);
        }

        AgentMetricsIndex buildIndex() {
            return new AgentMetricsIndex(agentId, agentName, outputTopic, totalEvents.get(),
                    fieldRings.size(), keyCounts.size());
        }

        /** Build the snapshot under the lock so concurrent ingestion can't slip slot data in mid-build. */
        AgentMetricsSnapshot buildSnapshot(RangeMinutes range) {
            lock.lock();
            try {
                long now = System.currentTimeMillis();
                long endMinute = minuteOf(now);
                // The range is inclusive at both ends. Example: endMinute 1000 with LAST_HOUR
                // gives startMinute 941, which is 60 minutes. LAST_24H equals BUCKET_COUNT, so the
                // largest range covers the whole ring exactly once.
                long startMinute = endMinute - range.minutes + 1;

                List<FieldTimeSeries> series = new ArrayList<>(fieldRings.size());
                for (var e : fieldRings.entrySet()) {
                    series.add(buildFieldSeries(e.getKey(), e.getValue(), startMinute, endMinute));
                }
                // Stable order: alphabetical by field.
                series.sort(Comparator.comparing(FieldTimeSeries::field));

                long eventsInRange = 0;
                int eventsPerMinute = 0;
                long currentMinute = endMinute;
                for (long m = startMinute; m <= endMinute; m++) {
                    int idx = Math.floorMod(m, BUCKET_COUNT);
                    FieldBucket b = eventCountBuckets[idx];
                    // Only slots stamped with exactly minute m are counted. A slot still holding
                    // data from 1440 minutes earlier is skipped rather than read as this minute.
                    if (b.timestampMinute == m) {
                        eventsInRange += b.count;
                        // This is the count for the current, still incomplete minute.
                        if (m == currentMinute) eventsPerMinute = (int) b.count;
                    }
                }

                List<TopKey> topK = topKeys(DEFAULT_TOP_K);
                // The end is the last millisecond of endMinute. Example: endMinute 1000 gives
                // 60_059_999.
                return new AgentMetricsSnapshot(agentId, agentName, outputTopic,
                        startMinute * 60_000L, (endMinute + 1) * 60_000L - 1,
                        range.minutes, eventsInRange, totalEvents.get(), series, topK,
                        keyCounts.size(), eventsPerMinute);
            } finally {
                lock.unlock();
            }
        }

        private FieldTimeSeries buildFieldSeries(String field, FieldRing ring,
                                                 long startMinute, long endMinute) {
            // There is one point per minute in the range, including empty minutes, so every series
            // has range.minutes points.
            List<FieldPoint> points = new ArrayList<>((int) (endMinute - startMinute + 1));
            double sum = 0, max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;
            long count = 0;
            for (long m = startMinute; m <= endMinute; m++) {
                int idx = Math.floorMod(m, BUCKET_COUNT);
                FieldBucket b = ring.buckets[idx];
                if (b.timestampMinute == m && b.count > 0) {
                    points.add(new FieldPoint(m * 60_000L, b.sum, b.min, b.max, b.count));
                    sum += b.sum;
                    if (b.max > max) max = b.max;
                    if (b.min < min) min = b.min;
                    count += b.count;
                } else {
                    // Missing minute — still consume a slot so the series lines up with the
                    // event-count series.
                    points.add(new FieldPoint(m * 60_000L, 0, 0, 0, 0));
                }
            }
            // With no data in range, max and min are reported as 0. Use countOverRange to tell an
            // empty range from real zeros.
            return new FieldTimeSeries(field, ring.provenance == null ? "pass-through" : ring.provenance,
                    points, sum, max == Double.NEGATIVE_INFINITY ? 0 : max,
                    min == Double.POSITIVE_INFINITY ? 0 : min, count);
        }

        private List<TopKey> topKeys(int k) {
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(keyCounts.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            List<TopKey> out = new ArrayList<>(Math.min(k, sorted.size()));
            for (int i = 0; i < Math.min(k, sorted.size()); i++) {
                out.add(new TopKey(sorted.get(i).getKey(), sorted.get(i).getValue()));
            }
            return out;
        }
    }

    /** A field's per-minute slot array. */
    private static final class FieldRing {
        final FieldBucket[] buckets = newBucketArray();
        /**
         * Set once, when the ring is created under the agent lock.
         */
        volatile String provenance;
    }

    private static FieldBucket[] newBucketArray() {
        FieldBucket[] arr = new FieldBucket[BUCKET_COUNT];
        for (int i = 0; i < BUCKET_COUNT; i++) {
            arr[i] = new FieldBucket();
        }
        return arr;
    }

    private static final class FieldBucket {
        /**
         * -1 never equals a real minute, so a fresh slot is always reset on first use.
         */
        long timestampMinute = -1;
        long count;
        double sum;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        void reset(long minute) {
            this.timestampMinute = minute;
            this.count = 0;
            this.sum = 0;
            this.min = Double.POSITIVE_INFINITY;
            this.max = Double.NEGATIVE_INFINITY;
        }
    }

    // ==================== Public value types ====================

    /** Supported ranges. Anything outside this set falls back to LAST_HOUR. */
    public enum RangeMinutes {
        LAST_15M(15),
        LAST_HOUR(60),
        LAST_6H(360),
        LAST_24H(1440);

        public final int minutes;
        RangeMinutes(int minutes) { this.minutes = minutes; }

        /** Translate a query-string token into a bucket. */
        public static RangeMinutes parse(String raw) {
            if (raw == null) return LAST_HOUR;
            // Matching ignores case and surrounding spaces. Unknown tokens fall back to LAST_HOUR,
            // just as null does.
            return switch (raw.trim().toLowerCase()) {
                case "15m", "15", "15min"         -> LAST_15M;
                case "1h", "60m", "60", "hour"    -> LAST_HOUR;
                case "6h", "360m"                 -> LAST_6H;
                case "24h", "1d", "day"           -> LAST_24H;
                default                           -> LAST_HOUR;
            };
        }
    }

    public record AgentMetricsIndex(
            String agentId, String agentName, String outputTopic,
            long totalEvents, int distinctFieldCount, int distinctKeyCount
    ) {}

    public record AgentMetricsSnapshot(
            String agentId,
            String agentName,
            String outputTopic,
            long rangeStartMs,
            long rangeEndMs,
            int rangeMinutes,
            long totalEventsInRange,
            long totalEventsAllTime,
            List<FieldTimeSeries> fields,
            List<TopKey> topKeys,
            int trackedKeyCount,
            int eventsPerMinute
    ) {}

    /** One (field, range) time series with per-minute slots. */
    public record FieldTimeSeries(
            String field,
            /** Provenance tag of the field ("aggregation:avg", "pass-through", ...). */
            String provenance,
            List<FieldPoint> points,
            double sumOverRange,
            double maxOverRange,
            double minOverRange,
            long countOverRange
    ) {}

    public record FieldPoint(
            long epochMs,
            double sum,
            double min,
            double max,
            long count
    ) {}

    public record TopKey(String key, long count) {}
}
