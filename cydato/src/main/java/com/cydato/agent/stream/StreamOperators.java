package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.operators.BroadcastJoinOperator;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream operator framework — filters, maps, flatmaps, key-bys, and a composable pipeline engine.
 *
 * <p>All operators implement {@link StreamOperator} and are chained via
 * {@link StreamPipeline}. The pipeline processes each {@link StreamEvent} through
 * the operator chain in sequence; operators may transform, filter, or split events.</p>
 *
 * <pre>{@code
 * StreamPipeline pipeline = new StreamOperators.StreamPipeline(List.of(
 *     StreamOperators.filter(e -> e.getType().equals("order")),
 *     StreamOperators.map(e -> new StreamEvent(...)),
 *     StreamOperators.keyByField("region")
 * ));
 * List<StreamEvent> results = pipeline.execute(event);
 * }</pre>
 */
public final class StreamOperators {

    private static final Logger log = LoggerFactory.getLogger(StreamOperators.class);

    private StreamOperators() {}

    // ── Operator Interface ──────────────────────────────────────────────────

    /**
     * A stream operator processes a {@link StreamEvent} and may produce zero,
     * one, or many output events.
     */
    @FunctionalInterface
    public interface StreamOperator {
        List<StreamEvent> process(StreamEvent event);
    }

    // ── StreamPipeline ──────────────────────────────────────────────────────

    /**
     * Composable pipeline of {@link StreamOperator} instances.
     *
     * <p>Events flow through operators in order. A filter returning empty
     * stops the event; a map transforms it; a flatmap may split it.</p>
     */
    public static final class StreamPipeline {

        private final List<StreamOperator> operators;

        public StreamPipeline(List<StreamOperator> operators) {
            this.operators = List.copyOf(operators);
        }

        /**
         * Execute the pipeline on a single event, propagating through all operators.
         *
         * @return the resulting list of events after all operators are applied
         */
        public List<StreamEvent> execute(StreamEvent event) {
            List<StreamEvent> current = List.of(event);
            for (StreamOperator op : operators) {
                if (current.isEmpty()) break;
                List<StreamEvent> next = new ArrayList<>();
                for (StreamEvent e : current) {
                    next.addAll(op.process(e));
                }
                current = next;
            }
            return current;
        }

        public List<StreamOperator> getOperators() {
            return operators;
        }

        public int size() {
            return operators.size();
        }
    }

    // ── FilterOperator ──────────────────────────────────────────────────────

    /** Filters events based on a predicate. */
    public static final class FilterOperator implements StreamOperator {
        private final Predicate<StreamEvent> predicate;

        public FilterOperator(Predicate<StreamEvent> predicate) {
            this.predicate = Objects.requireNonNull(predicate);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            return predicate.test(event) ? List.of(event) : List.of();
        }
    }

    // ── MapOperator ─────────────────────────────────────────────────────────

    /** Transforms each event via a mapper function. */
    public static final class MapOperator implements StreamOperator {
        private final Function<StreamEvent, StreamEvent> mapper;

        public MapOperator(Function<StreamEvent, StreamEvent> mapper) {
            this.mapper = Objects.requireNonNull(mapper);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            StreamEvent result = mapper.apply(event);
            return result != null ? List.of(result) : List.of();
        }
    }

    // ── FlatMapOperator ─────────────────────────────────────────────────────

    /** Splits or expands each event into zero or more output events. */
    public static final class FlatMapOperator implements StreamOperator {
        private final Function<StreamEvent, List<StreamEvent>> flatMapper;

        public FlatMapOperator(Function<StreamEvent, List<StreamEvent>> flatMapper) {
            this.flatMapper = Objects.requireNonNull(flatMapper);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            List<StreamEvent> result = flatMapper.apply(event);
            return result != null ? result : List.of();
        }
    }

    // ── KeyByOperator ───────────────────────────────────────────────────────

    /**
     * Re-keys events by extracting a field from the payload and updating the key.
     *
     * <p>When used with {@link KeyPartitioner}, the event is also re-partitioned
     * based on the new key.</p>
     */
    public static final class KeyByOperator implements StreamOperator {
        private final Function<StreamEvent, String> keyExtractor;
        private final String fieldName;
        private volatile KeyPartitioner partitioner;
        private volatile String targetTopic;

        public KeyByOperator(Function<StreamEvent, String> keyExtractor) {
            this(keyExtractor, null);
        }

        public KeyByOperator(Function<StreamEvent, String> keyExtractor, String fieldName) {
            this.keyExtractor = Objects.requireNonNull(keyExtractor);
            this.fieldName = fieldName;
        }

        /** Create a key-by that reads the named JSON field from the payload. */
        public static KeyByOperator fromField(String fieldName) {
            return new KeyByOperator(event -> {
                if (event.payloadLength() == 0) {
                    return event.getKey();
                }
                try {
                    String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                    ObjectMapper mapper = new ObjectMapper();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> fields = mapper.readValue(payload, Map.class);
                    Object value = fields.get(fieldName);
                    return value != null ? String.valueOf(value) : event.getKey();
                } catch (Exception e) {
                    return event.getKey();
                }
            }, fieldName);
        }

        /** Attach a partitioner so the output event is routed to the correct partition. */
        public void setPartitioner(KeyPartitioner partitioner) {
            this.partitioner = partitioner;
        }

        /** Set the topic used for partitioning. Defaults to the event's current topic. */
        public void setTargetTopic(String topic) {
            this.targetTopic = topic;
        }

        public String getFieldName() { return fieldName; }
        public KeyPartitioner getPartitioner() { return partitioner; }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            String newKey = keyExtractor.apply(event);

            // Re-partition by the new key when a partitioner is attached
            int partition = event.getPartition();
            KeyPartitioner p = partitioner;
            if (p != null) {
                String topic = targetTopic != null ? targetTopic : event.getTopic();
                if (topic != null) {
                    partition = p.partitionFor(newKey != null ? newKey : "", topic);
                }
            }

            StreamEvent rekeyed = StreamEvent.builder()
                    .id(event.getId())
                    .topic(event.getTopic())
                    .type(event.getType())
                    .key(newKey)
                    .payloadDirect(event.payloadDirect())
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(partition)
                    .offset(event.getOffset())
                    .build();

            return List.of(rekeyed);
        }
    }

    // ── WindowOperator ──────────────────────────────────────────────────────

    /**
     * Wraps a {@link WindowEngine} as a stream operator.
     *
     * <p>Feeds the processed event into the window engine and emits a windowed
     * aggregation event when a window closes.</p>
     */
    public static final class WindowOperator implements StreamOperator {

        private final WindowEngine windowEngine;
        private final WindowEngine.WindowSpec spec;
        private final String outputTopic;

        public WindowOperator(WindowEngine windowEngine, WindowEngine.WindowSpec spec, String outputTopic) {
            this.windowEngine = Objects.requireNonNull(windowEngine);
            this.spec = Objects.requireNonNull(spec);
            this.outputTopic = outputTopic;
        }

        public WindowEngine engine() { return windowEngine; }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            String key = event.getKey() != null ? event.getKey() : "__default__";
            List<WindowEngine.WindowResult> results = windowEngine.advance(key, event, spec);

            if (results.isEmpty()) {
                return List.of();
            }

            List<StreamEvent> output = new ArrayList<>();
            for (WindowEngine.WindowResult result : results) {
                String topic = outputTopic != null ? outputTopic : event.getTopic() + "-windowed";
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> payload = new java.util.LinkedHashMap<>();
                    payload.put("windowStart", result.windowStart());
                    payload.put("windowEnd", result.windowEnd());
                    payload.put("key", result.key());
                    payload.put("eventCount", result.eventCount());
                    payload.putAll(result.aggregatedState());
                    byte[] payloadBytes = mapper.writeValueAsBytes(payload);

                    output.add(StreamEvent.builder()
                            .topic(topic)
                            .type("window_result")
                            .key(result.key())
                            .payloadDirect(payloadBytes)
                            .timestampEpochMillis(result.windowEnd())
                            .build());
                } catch (Exception e) {
                    log.error("Failed to serialize window result", e);
                }
            }
            return output;
        }
    }

    // ── CEPOperator ─────────────────────────────────────────────────────────

    /**
     * Wraps a {@link CEPEngine} as a stream operator.
     *
     * <p>Processes each event through the CEP engine and emits a pattern-match
     * event when a complete sequence is detected.</p>
     */
    public static final class CEPOperator implements StreamOperator {

        private final CEPEngine cepEngine;

        public CEPOperator(CEPEngine cepEngine) {
            this.cepEngine = Objects.requireNonNull(cepEngine);
        }

        /** Convenience constructor — auto-creates a CEP engine with the given pattern. */
        public CEPOperator(CEPEngine.Pattern pattern) {
            this.cepEngine = new CEPEngine();
            this.cepEngine.addPattern(pattern);
        }

        public CEPEngine engine() { return cepEngine; }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            List<CEPEngine.PatternMatch> matches = cepEngine.processEvent(event);

            if (matches.isEmpty()) {
                return List.of();
            }

            List<StreamEvent> output = new ArrayList<>();
            for (CEPEngine.PatternMatch match : matches) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, Object> payload = new java.util.LinkedHashMap<>();
                    payload.put("patternName", match.patternName());
                    payload.put("matchTime", match.matchTime());
                    Map<String, String> matchedEventIds = new java.util.LinkedHashMap<>();
                    for (Map.Entry<String, StreamEvent> entry : match.matchedEvents().entrySet()) {
                        matchedEventIds.put(entry.getKey(), entry.getValue().getId());
                    }
                    payload.put("matchedEvents", matchedEventIds);
                    byte[] payloadBytes = mapper.writeValueAsBytes(payload);

                    output.add(StreamEvent.builder()
                            .topic(event.getTopic() + "-cep")
                            .type("pattern_match")
                            .key(event.getKey())
                            .payloadDirect(payloadBytes)
                            .timestampEpochMillis(match.matchTime())
                            .build());
                } catch (Exception e) {
                    log.error("Failed to serialize pattern match", e);
                }
            }
            return output;
        }
    }

    // ── EnrichOperator ──────────────────────────────────────────────────────

    /**
     * Joins side data from the agent's {@link AgentStateStore} into the event payload.
     *
     * <p>Looks up enrichment data by a configured key field and merges
     * the enrichment map into the event payload.</p>
     *
     * <pre>{@code
     * StreamOperator enrich = new EnrichOperator("userProfile", "userId", stateStore, agentName);
     * // Looks up user profile by userId field in payload and merges into event
     * }</pre>
     */
    public static final class EnrichOperator implements StreamOperator {

        private final String lookupTopic;
        private final String keyField;
        private final AgentStateStore stateStore;
        private final String agentName;

        public EnrichOperator(String lookupTopic, String keyField, AgentStateStore stateStore, String agentName) {
            this.lookupTopic = Objects.requireNonNull(lookupTopic);
            this.keyField = Objects.requireNonNull(keyField);
            this.stateStore = Objects.requireNonNull(stateStore);
            this.agentName = Objects.requireNonNull(agentName);
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<StreamEvent> process(StreamEvent event) {
            String lookupKey = extractLookupKey(event);
            if (lookupKey == null) {
                return List.of(event);
            }

            String storeKey = "__enrich/" + lookupTopic + "/" + lookupKey;
            Map<String, Object> memory = stateStore.getMemory(agentName);
            Object enrichData = memory != null ? memory.get(storeKey) : null;

            if (enrichData == null) {
                return List.of(event);
            }

            // Merge enrichment data into event payload
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> eventPayload = new LinkedHashMap<>();

                // Parse existing payload
                if (event.payloadLength() > 0) {
                    String payloadStr = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                    try {
                        Map<String, Object> existing = mapper.readValue(payloadStr, Map.class);
                        eventPayload.putAll(existing);
                    } catch (Exception e) {
                        eventPayload.put("_original", payloadStr);
                    }
                }

                // Merge enrichment
                if (enrichData instanceof Map<?, ?> enrichMap) {
                    for (Map.Entry<?, ?> entry : enrichMap.entrySet()) {
                        eventPayload.put("_enriched_" + entry.getKey(), entry.getValue());
                    }
                } else {
                    eventPayload.put("_enriched", enrichData);
                }

                byte[] enrichedPayload = mapper.writeValueAsBytes(eventPayload);

                return List.of(StreamEvent.builder()
                        .id(event.getId())
                        .topic(event.getTopic())
                        .type(event.getType())
                        .key(event.getKey())
                        .payloadDirect(enrichedPayload)
                        .headers(event.getHeaders())
                        .timestampEpochMillis(event.getTimestampEpochMillis())
                        .partition(event.getPartition())
                        .offset(event.getOffset())
                        .build());

            } catch (Exception e) {
                log.error("Enrichment failed for event {}", event.getId(), e);
                return List.of(event);
            }
        }

        private String extractLookupKey(StreamEvent event) {
            if (event.payloadLength() == 0) {
                return event.getKey();
            }
            try {
                String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                ObjectMapper mapper = new ObjectMapper();
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = mapper.readValue(payload, Map.class);
                Object value = fields.get(keyField);
                return value != null ? String.valueOf(value) : event.getKey();
            } catch (Exception e) {
                return event.getKey();
            }
        }

        /** Update the enrichment cache entry for a key. */
        public void updateCache(String key, Map<String, Object> data) {
            String storeKey = "__enrich/" + lookupTopic + "/" + key;
            stateStore.putMemory(agentName, storeKey, data);
        }
    }

    // ── BranchOperator ──────────────────────────────────────────────────────

    /**
     * Splits a stream into multiple output topics based on predicates.
     *
     * <p>Each predicate corresponds to an output topic. A copy of the event is
     * emitted to the topic of every matching predicate. Events that match no
     * predicate are dropped.</p>
     *
     * <pre>{@code
     * StreamOperator branch = new BranchOperator(List.of(
     *     e -> e.getType().equals("order"),
     *     e -> e.getType().equals("payment")
     * ), List.of("orders-topic", "payments-topic"));
     * }</pre>
     */
    public static final class BranchOperator implements StreamOperator {

        private final List<Predicate<StreamEvent>> conditions;
        private final List<String> outputTopics;

        public BranchOperator(List<Predicate<StreamEvent>> conditions, List<String> outputTopics) {
            if (conditions.size() != outputTopics.size()) {
                throw new IllegalArgumentException("Conditions and output topics must have same size");
            }
            this.conditions = List.copyOf(conditions);
            this.outputTopics = List.copyOf(outputTopics);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            List<StreamEvent> results = new ArrayList<>();
            for (int i = 0; i < conditions.size(); i++) {
                if (conditions.get(i).test(event)) {
                    results.add(StreamEvent.builder()
                            .id(event.getId())
                            .topic(outputTopics.get(i))
                            .type(event.getType())
                            .key(event.getKey())
                            .payloadDirect(event.payloadDirect())
                            .headers(event.getHeaders())
                            .timestampEpochMillis(event.getTimestampEpochMillis())
                            .partition(event.getPartition())
                            .offset(event.getOffset())
                            .build());
                }
            }
            return results;
        }
    }

    // ── UnionOperator ───────────────────────────────────────────────────────

    /**
     * Merges two or more input streams into a single output stream.
     *
     * <p>Every incoming event passes through unchanged, whether or not its
     * topic is among the declared topics.</p>
     */
    public static final class UnionOperator implements StreamOperator {

        private final Set<String> topics;

        public UnionOperator(Set<String> topics) {
            this.topics = Set.copyOf(Objects.requireNonNull(topics, "topics"));
        }

        public UnionOperator(String... topics) {
            this(Set.of(topics));
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            if (!topics.isEmpty() && !topics.contains(event.getTopic())) {
                return List.of(event);
            }
            return List.of(event);
        }

        public Set<String> getTopics() {
            return topics;
        }
    }

    // ── ConnectOperator ─────────────────────────────────────────────────────

    /**
     * Two-stream co-processing function. Processes events from two different
     * topics independently with a {@link CoProcessFunction}.
     */
    public static final class ConnectOperator implements StreamOperator {

        private final String leftTopic;
        private final String rightTopic;
        private final CoProcessFunction coProcessFunction;

        public ConnectOperator(String leftTopic, String rightTopic,
                               CoProcessFunction coProcessFunction) {
            this.leftTopic = Objects.requireNonNull(leftTopic, "leftTopic");
            this.rightTopic = Objects.requireNonNull(rightTopic, "rightTopic");
            this.coProcessFunction = Objects.requireNonNull(coProcessFunction, "coProcessFunction");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            if (leftTopic.equals(event.getTopic())) {
                return coProcessFunction.processLeft(event);
            }
            if (rightTopic.equals(event.getTopic())) {
                return coProcessFunction.processRight(event);
            }
            // Events from other topics pass through
            return List.of(event);
        }
    }

    /** Callback interface for two-stream co-processing. */
    public interface CoProcessFunction {
        List<StreamEvent> processLeft(StreamEvent left);
        List<StreamEvent> processRight(StreamEvent right);
    }

    // ── SideOutputRouterOperator ────────────────────────────────────────────

    /**
     * Wraps a {@link SideOutput.SideOutputOperator} as a stream operator
     * for integration into the pipeline chain.
     */
    public static final class SideOutputRouterOperator implements StreamOperator {

        private final SideOutput.SideOutputOperator delegate;

        public SideOutputRouterOperator(SideOutput.SideOutputOperator delegate) {
            this.delegate = Objects.requireNonNull(delegate);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            return delegate.process(event);
        }

        public SideOutput.SideOutputCollector getCollector() {
            return delegate.getCollector();
        }
    }

    // ── Static Factory Helpers ──────────────────────────────────────────────

    public static FilterOperator filter(Predicate<StreamEvent> predicate) {
        return new FilterOperator(predicate);
    }

    public static MapOperator map(Function<StreamEvent, StreamEvent> mapper) {
        return new MapOperator(mapper);
    }

    public static FlatMapOperator flatMap(Function<StreamEvent, List<StreamEvent>> flatMapper) {
        return new FlatMapOperator(flatMapper);
    }

    public static KeyByOperator keyBy(Function<StreamEvent, String> keyExtractor) {
        return new KeyByOperator(keyExtractor);
    }

    public static KeyByOperator keyByField(String fieldName) {
        return KeyByOperator.fromField(fieldName);
    }

    public static CEPOperator cep(CEPEngine.Pattern pattern) {
        return new CEPOperator(pattern);
    }

    public static BranchOperator branch(List<Predicate<StreamEvent>> conditions,
                                         List<String> outputTopics) {
        return new BranchOperator(conditions, outputTopics);
    }

    public static UnionOperator union(String... topics) {
        return new UnionOperator(topics);
    }

    public static ConnectOperator connect(String leftTopic, String rightTopic,
                                           CoProcessFunction coProcessFunction) {
        return new ConnectOperator(leftTopic, rightTopic, coProcessFunction);
    }

    // ── StreamJoin Operators ────────────────────────────────────────────────

    /**
     * Creates a join operator for stream-stream joins.
     * <p>Joins events from two topics within a configurable time window,
     * producing joined event payloads.</p>
     */
    public static StreamJoin.JoinOperator join(
            String leftTopic, String rightTopic,
            StreamJoin.JoinType joinType,
            StreamJoin.JoinCondition condition, StreamJoin.JoinWindow window) {
        return new StreamJoin.JoinOperator(
                leftTopic, rightTopic, joinType, condition, window, null);
    }

    // ── BroadcastState Operators ─────────────────────────────────────────────

    /**
     * Creates a broadcast operator for the given broadcast topic and state descriptors.
     */
    public static BroadcastState.BroadcastOperator broadcast(
            String broadcastTopic,
            BroadcastState.BroadcastProcessFunction processFunction,
            AgentStateStore stateStore, String agentName,
            java.util.List<BroadcastState.BroadcastStateDescriptor<?, ?>> descriptors) {
        return new BroadcastState.BroadcastOperator(
                broadcastTopic, processFunction, stateStore, agentName, descriptors);
    }

    // ── AsyncIO Operators ────────────────────────────────────────────────────

    /**
     * Creates an async I/O operator that emits results in input order.
     */
    public static com.cydato.agent.stream.operators.AsyncIOOperator async(
            com.cydato.agent.stream.operators.AsyncIOOperator.AsyncLookup asyncFunction, Duration timeout, int capacity) {
        return new com.cydato.agent.stream.operators.AsyncIOOperator(asyncFunction,
                com.cydato.agent.stream.operators.AsyncIOOperator.Config.builder()
                        .requestTimeout(timeout).queueSize(capacity)
                        .ordering(com.cydato.agent.stream.operators.AsyncIOOperator.Ordering.PRESERVE_INPUT).build());
    }

    // ── BroadcastJoinOperator ────────────────────────────────────────────────

    /**
     * Creates a broadcast join builder for enriching stream events with
     * data from a broadcast side topic.
     */
    public static BroadcastJoinOperator.Builder broadcastJoin() {
        return BroadcastJoinOperator.builder();
    }

    // ── Built-in operators for streaming pipelines ──────────────────────────
    //
    // All stateful operators are keyed by a `keyField` (default: event key)
    // and keep their state in instance fields so they are safe to use as
    // single-instance StreamOperators in a StreamPipeline.

    /** JSON object mapper for payload field access (thread-safe for reads). */
    private static final ObjectMapper KEYED_MAPPER = new ObjectMapper();

    private static Map<String, Object> parseFields(StreamEvent event) {
        if (event.payloadLength() == 0) {
            return new LinkedHashMap<>();
        }
        try {
            Map<?, ?> m = KEYED_MAPPER.readValue(
                    new String(event.payloadDirect(), StandardCharsets.UTF_8), Map.class);
            return new LinkedHashMap<>((Map<String, Object>) m);
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /** Return a copy of the event with its payload replaced by the given fields. */
    private static StreamEvent emitWith(StreamEvent event, Map<String, Object> fields) {
        byte[] payload;
        try {
            payload = KEYED_MAPPER.writeValueAsBytes(fields);
        } catch (Exception e) {
            return event;
        }
        return StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(event.getType())
                .key(event.getKey())
                .payloadDirect(payload)
                .headers(event.getHeaders())
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .build();
    }

    /** Resolve the group/state key: explicit keyField (payload) or the event key. */
    private static String groupKey(StreamEvent event, Map<String, Object> fields, String keyField) {
        if (keyField != null && !keyField.isBlank()) {
            Object v = fields.get(keyField);
            if (v != null) {
                return String.valueOf(v);
            }
        }
        String k = event.getKey();
        return k != null ? k : "";
    }

    /**
     * Reduce operator — keyed stateful reduction of a payload field with a
     * configurable function (sum/min/max/count/first/last/concat).
     *
     * <p>State is held per group key in {@link #state}; each incoming event
     * updates the accumulator and a copy of the event carrying the reduced
     * value in the output field is emitted.</p>
     */
    public static final class ReduceOperator implements StreamOperator {

        /** Supported reduction functions. */
        public enum Fn { SUM, MIN, MAX, FIRST, LAST, COUNT, CONCAT }

        private final String field;
        private final Fn fn;
        private final String keyField;
        private final String outputField;
        private final String separator;

        /** Keyed state: groupKey -> accumulator value. */
        private final Map<String, Object> state = new ConcurrentHashMap<>();

        public ReduceOperator(String field, Fn fn, String keyField, String outputField, String separator) {
            this.field = field;
            this.fn = Objects.requireNonNull(fn, "fn");
            this.keyField = keyField;
            this.outputField = outputField != null && !outputField.isBlank()
                    ? outputField : (field == null ? "reduced" : field);
            this.separator = separator == null ? "," : separator;
            if (fn != Fn.COUNT && (field == null || field.isBlank())) {
                throw new IllegalArgumentException("reduce function " + fn + " requires a 'field'");
            }
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            Map<String, Object> fields = parseFields(event);
            String key = groupKey(event, fields, keyField);
            Object incoming = field == null ? null : fields.get(field);
            Object reduced = state.compute(key, (k, acc) -> combine(acc, incoming));
            fields.put(outputField, reduced);
            return List.of(emitWith(event, fields));
        }

        private Object combine(Object acc, Object v) {
            switch (fn) {
                case SUM:    return Aggregators.toDouble(acc) + Aggregators.toDouble(v);
                case MIN:    return acc == null ? Aggregators.toDouble(v) : Math.min(Aggregators.toDouble(acc), Aggregators.toDouble(v));
                case MAX:    return acc == null ? Aggregators.toDouble(v) : Math.max(Aggregators.toDouble(acc), Aggregators.toDouble(v));
                case FIRST:  return acc != null ? acc : v;
                case LAST:   return v != null ? v : acc;
                case COUNT:  return (acc == null ? 0L : ((Number) acc).longValue()) + 1L;
                case CONCAT: {
                    if (v == null) return acc;
                    return acc == null ? String.valueOf(v) : acc + separator + v;
                }
                default:     return v;
            }
        }
    }

    /**
     * Aggregate operator — keyed running aggregation driven by a map of
     * output name to aggregation spec (parsed by {@link Aggregators}).
     *
     * <p>Maintains one {@link Aggregators.CompositeAggregator} per group key in
     * {@link #state}; every event updates the aggregate and emits an event whose
     * payload carries the running result fields for that key.</p>
     */
    public static final class AggregateOperator implements StreamOperator {

        private final Map<String, String> specs;
        private final String keyField;
        private final Map<String, Aggregators.CompositeAggregator> state = new ConcurrentHashMap<>();

        public AggregateOperator(Map<String, String> specs, String keyField) {
            if (specs == null || specs.isEmpty()) {
                throw new IllegalArgumentException("aggregate requires a non-empty 'aggregations' map");
            }
            // Validate every spec up front (fail fast at build time).
            for (String spec : specs.values()) {
                Aggregators.parse(spec);
            }
            this.specs = new LinkedHashMap<>(specs);
            this.keyField = keyField;
        }

        private Aggregators.CompositeAggregator fresh() {
            Aggregators.CompositeAggregator c = Aggregators.composite();
            for (Map.Entry<String, String> e : specs.entrySet()) {
                c.add(e.getKey(), Aggregators.parse(e.getValue()));
            }
            return c;
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            Map<String, Object> fields = parseFields(event);
            String key = groupKey(event, fields, keyField);
            Aggregators.CompositeAggregator agg = state.computeIfAbsent(key, k -> fresh());
            synchronized (agg) {
                agg.addEvent(fields);
                Object ref = agg.result();
                if (ref instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> result = (Map<String, Object>) ref;
                    fields.putAll(result);
                }
            }
            return List.of(emitWith(event, fields));
        }
    }

    /**
     * Dedup operator — drops repeated events based on a composite key within a
     * time window.
     *
     * <p>Each event's key fields are combined into a dedup key; if that key was
     * seen within {@code windowMillis} (or ever, when the window is 0) the event
     * is dropped, otherwise it is emitted. The last-seen time is recorded either way.</p>
     */
    public static final class DedupOperator implements StreamOperator {

        private final List<String> keyFields;
        private final long windowMillis;
        /** dedupKey -> lastSeenMillis. */
        private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

        public DedupOperator(List<String> keyFields, long windowMillis) {
            if (keyFields == null || keyFields.isEmpty()) {
                throw new IllegalArgumentException("dedup requires a non-empty 'key'");
            }
            this.keyFields = List.copyOf(keyFields);
            this.windowMillis = Math.max(0L, windowMillis);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            Map<String, Object> fields = parseFields(event);
            StringBuilder sb = new StringBuilder();
            for (String kf : keyFields) {
                Object v = fields.containsKey(kf) ? fields.get(kf)
                        : (kf.equals("key") ? event.getKey() : null);
                sb.append(v).append('\u0001');
            }
            String dedupKey = sb.toString();
            long now = event.getTimestampEpochMillis() > 0
                    ? event.getTimestampEpochMillis() : System.currentTimeMillis();

            // Opportunistically evict expired entries (bounded memory).
            if (windowMillis > 0 && lastSeen.size() > 0) {
                long cutoff = now - windowMillis;
                lastSeen.entrySet().removeIf(e -> e.getValue() < cutoff);
            }

            Long prev = lastSeen.get(dedupKey);
            boolean duplicate = prev != null && (windowMillis == 0 || (now - prev) < windowMillis);
            lastSeen.put(dedupKey, now);
            return duplicate ? List.of() : List.of(event);
        }
    }

    /**
     * Process operator — keyed process function with timer callbacks,
     * supporting both <b>processing-time</b> and <b>event-time</b> timers.
     *
     * <p>Per group key, state (configured state fields + count + last
     * timestamp) is kept in {@link #state}. A timer is armed for
     * {@code eventTime + timeoutMillis} (EVENT domain) or
     * {@code processingTime + timeoutMillis} (PROCESSING domain). When the timer
     * fires for a key, the key's state is cleared and, if enabled, a "timeout"
     * event is emitted.</p>
     *
     * <ul>
     *   <li><b>PROCESSING</b> — timers fire off a single-thread
     *       {@link ScheduledExecutorService}, so a key that goes silent still
     *       times out even with no further events; the timeout event is
     *       delivered via the registered {@link TimerCallback}.</li>
     *   <li><b>EVENT</b> — timers are evaluated against incoming event
     *       timestamps: on each event, any key whose armed fire-time the event
     *       time has reached or passed is timed out, and the timeout event is
     *       returned in the operator's output.</li>
     * </ul>
     */
    public static final class ProcessOperator implements StreamOperator, AutoCloseable {

        /** Time domain a timer is anchored to. */
        public enum TimerDomain { PROCESSING, EVENT }

        /** Callback invoked when a key's timer fires (emits the timeout event). */
        @FunctionalInterface
        public interface TimerCallback {
            void onTimer(StreamEvent timeoutEvent);
        }

        /** Per-key state: received fields + count + last timestamp. */
        private static final class KeyState {
            long eventCount;
            long lastTs;
            final Map<String, Object> last = new LinkedHashMap<>();
            long fireAt;          // absolute fire time in the operator's domain
        }

        private final String keyField;
        private final TimerDomain domain;
        private final long timeoutMillis;
        private final boolean reset;
        private final boolean passThrough;
        private final boolean emitOnTimeout;
        private final String outputType;
        private final List<String> stateFields;
        private final String outputTopic;

        /** key -> mutable state (fields + count + timer fire-time). */
        private final Map<String, KeyState> state = new ConcurrentHashMap<>();

        /** Null for EVENT domain; created in the constructor for PROCESSING. */
        private final ScheduledExecutorService scheduler;
        /** key -> pending ScheduledFuture (PROCESSING domain only). */
        private final Map<String, ScheduledFuture<?>> pending = new ConcurrentHashMap<>();
        private volatile TimerCallback timerCallback;

        public ProcessOperator(String keyField, TimerDomain domain, long timeoutMillis,
                               boolean reset, boolean passThrough, boolean emitOnTimeout,
                               String outputType, List<String> stateFields, String outputTopic) {
            if (timeoutMillis <= 0) {
                throw new IllegalArgumentException("process requires a positive 'timeout'");
            }
            this.keyField = keyField;
            this.domain = Objects.requireNonNull(domain, "domain");
            this.timeoutMillis = timeoutMillis;
            this.reset = reset;
            this.passThrough = passThrough;
            this.emitOnTimeout = emitOnTimeout;
            this.outputType = outputType == null || outputType.isBlank()
                    ? "process_timeout" : outputType;
            this.stateFields = stateFields == null ? List.of() : List.copyOf(stateFields);
            this.outputTopic = outputTopic;
            this.scheduler = domain == TimerDomain.PROCESSING
                    ? Executors.newSingleThreadScheduledExecutor(r -> {
                            Thread t = new Thread(r, "process-timer");
                            t.setDaemon(true);
                            return t;
                        })
                    : null;
        }

        /** Set the callback that receives expired-timer events. */
        public void setTimerCallback(TimerCallback callback) {
            this.timerCallback = callback;
        }

        public TimerDomain domain() { return domain; }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            Map<String, Object> fields = parseFields(event);
            String key = groupKey(event, fields, keyField);
            long eventTs = event.getTimestampEpochMillis() > 0
                    ? event.getTimestampEpochMillis() : System.currentTimeMillis();

            List<StreamEvent> out = new ArrayList<>();

            // EVENT domain: fire any keys whose event-time timer has lapsed
            // before folding this event into state (event-time semantics).
            if (domain == TimerDomain.EVENT) {
                for (Iterator<Map.Entry<String, KeyState>> it =
                         state.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, KeyState> e = it.next();
                    KeyState ks = e.getValue();
                    long fireAt;
                    synchronized (ks) { fireAt = ks.fireAt; }
                    if (fireAt > 0 && fireAt <= eventTs) {
                        StreamEvent fired = emitOnTimeout
                                ? buildTimeout(e.getKey(), ks, fireAt) : null;
                        it.remove();
                        if (fired != null) out.add(fired);
                    }
                }
            }

            while (true) {
                KeyState ks = state.computeIfAbsent(key, k -> new KeyState());
                synchronized (ks) {
                    if (state.get(key) != ks) continue;
                    ks.eventCount += 1;
                    ks.lastTs = eventTs;
                    for (String f : stateFields) {
                        if (fields.containsKey(f)) ks.last.put(f, fields.get(f));
                    }
                    // First event for a key arms the timer; reset re-arms it on every event.
                    boolean firstSeen = ks.fireAt == 0L;
                    if (reset || firstSeen) {
                        long base = domain == TimerDomain.EVENT ? eventTs : System.currentTimeMillis();
                        ks.fireAt = base + timeoutMillis;
                        if (domain == TimerDomain.PROCESSING) {
                            scheduleProcessingTimer(key, ks.fireAt);
                        }
                    }
                }
                break;
            }

            if (passThrough) {
                out.add(event);
            }
            return out;
        }

        private void scheduleProcessingTimer(String key, long fireAt) {
            long delay = Math.max(0L, fireAt - System.currentTimeMillis());
            // Cancel a previously-armed timer for this key (reset semantics).
            ScheduledFuture<?> prev = pending.remove(key);
            if (prev != null) prev.cancel(false);
            ScheduledFuture<?> f = scheduler.schedule(() -> fireProcessingTimer(key),
                    delay, TimeUnit.MILLISECONDS);
            pending.put(key, f);
        }

        private void fireProcessingTimer(String key) {
            pending.remove(key);
            KeyState ks = state.get(key);
            if (ks == null) return; // already fired / cleared
            synchronized (ks) {
                if (!state.remove(key, ks)) return;
            }
            TimerCallback cb = this.timerCallback;
            if (emitOnTimeout && cb != null) {
                StreamEvent fired = buildTimeout(key, ks, System.currentTimeMillis());
                if (fired != null) cb.onTimer(fired);
            }
        }

        private StreamEvent buildTimeout(String key, KeyState ks, long firedAt) {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("key", key);
            payload.put("reason", "timeout");
            payload.put("timerDomain", domain.name().toLowerCase(Locale.ROOT));
            long count;
            long lastTs;
            synchronized (ks) {
                count = ks.eventCount;
                lastTs = ks.lastTs;
                payload.putAll(ks.last);
            }
            payload.put("eventCount", count);
            payload.put("lastTimestamp", lastTs);
            payload.put("firedAt", firedAt);
            try {
                byte[] bytes = KEYED_MAPPER.writeValueAsBytes(payload);
                String topic = outputTopic != null ? outputTopic : "process-timers";
                return StreamEvent.builder()
                        .topic(topic)
                        .type(outputType)
                        .key(key)
                        .payloadDirect(bytes)
                        .timestampEpochMillis(firedAt)
                        .build();
            } catch (Exception e) {
                log.error("Failed to serialize process-timer result for key '{}'", key, e);
                return null;
            }
        }

        /** Number of keys currently holding pending state. */
        public int trackedKeys() { return state.size(); }

        @Override
        public void close() {
            if (scheduler != null) scheduler.shutdownNow();
            pending.clear();
            state.clear();
        }
    }
}
