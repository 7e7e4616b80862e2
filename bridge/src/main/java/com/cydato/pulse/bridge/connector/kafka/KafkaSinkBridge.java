package com.cydato.pulse.bridge.connector.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.kafka.DefaultKafkaProducer;
import com.cydato.connect.kafka.KafkaProducerAdapter;
import com.cydato.connect.kafka.KafkaSinkConnector;
import com.cydato.connect.kafka.ProduceResult;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge exposing the {@code kafka} sink as a Pulse {@link SinkConnector}.
 *
 * <ol>
 *   <li>{@link #initialize(Map)} builds a {@link KafkaSinkConnector} with a
 *       {@link DefaultKafkaProducer} backed by an Apache {@link KafkaProducer},
 *       then starts the connector.</li>
 *   <li>{@link #deliver(SinkEvent)} serialises the payload map via Jackson and
 *       hands the resulting {@link SinkRecord} to the delegate.</li>
 *   <li>{@link #close()} tears down the delegate and underlying producer.</li>
 * </ol>
 */
public final class KafkaSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(KafkaSinkBridge.class);

    /**
     * A single shared mapper serialises payloads for both delivery paths.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type key. */
    public static final String TYPE = "kafka";

    private KafkaSinkConnector delegate;
    private String connectorId;
    /** Optional fixed topic set via {@code topic} config. */
    private String fixedTopic;

    /**
     * Transactional dispatcher for end-to-end EOS. {@code null}
     * for non-EOS pipelines (the path via {@link #delegate} is
     * used). Non-{@code null} ONLY when the operator opted in to
     * end-to-end EOS via config flag {@link #KAFKA_EOS_END_TO_END_KEY}.
     */
    private KafkaEosTransactionalDispatcher eosDispatcher;

    /** Marks whether end-to-end EOS mode is on for this task. */
    private boolean eosEndToEndEnabled;

    /**
     * Config key that opts the Kafka sink into end-to-end EOS mode.
     * Default {@code false}: the bridge runs as a plain DefaultKafkaProducer.
     * Set to {@code "true"} paired with an upstream source that has the same
     * flag enabled, plus a non-blank {@code kafka.transactional.id}
     * (the sink-side EOS producer uses {@code transactional.id + "-eos"}
     * so the two producers don't share a transactional.id).
     */
    public static final String KAFKA_EOS_END_TO_END_KEY = "kafka.eos.end.to.end.enabled";

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Kafka Producer";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                ConnectorField.text(
                                "kafka.bootstrap.servers",
                                "Bootstrap servers",
                                "broker1:9092,broker2:9092"),
                ConnectorField.optionalText(
                                "kafka.topic",
                                "Topic",
                                "(falls back to the Pulse input topic name when blank)"),
                ConnectorField.select(
                                "kafka.acks",
                                "Acks",
                                "all",
                                List.of(
                                        new ConnectorField.Option("0",    "0 — fire-and-forget"),
                                        new ConnectorField.Option("1",    "1 — leader ack"),
                                        new ConnectorField.Option("all",  "all — full ISR (recommended)")),
                                null),
                ConnectorField.number(
                        "kafka.batch.size", "Batch size (bytes)", "16384",
                        "Producer batching window in bytes"),
                ConnectorField.select(
                        "kafka.compression.type", "Compression", "none",
                        List.of(new ConnectorField.Option("none", "none"),
                                new ConnectorField.Option("gzip", "gzip"),
                                new ConnectorField.Option("snappy", "snappy"),
                                new ConnectorField.Option("lz4", "lz4"),
                                new ConnectorField.Option("zstd", "zstd")),
                        null),
                ConnectorField.optionalText(
                                "kafka.security.protocol",
                                "Security protocol",
                                "PLAINTEXT (or SSL / SASL_PLAINTEXT / SASL_SSL)")
                        .withHelp("Match your broker config. SASL/SSL credentials go in the keys below."),
                ConnectorField.optionalText("kafka.sasl.mechanism", "SASL mechanism", "PLAIN / SCRAM-SHA-256 / SCRAM-SHA-512 / OAUTHBEARER"),
                ConnectorField.optionalText("kafka.sasl.username", "SASL username", "(broker user)"),
                ConnectorField.secret(
                                "kafka.sasl.password", "SASL password", "(broker password)")
                        .asOptional(),
                ConnectorField.optionalText(
                                "kafka.transactional.id",
                                "Transactional ID (EOS)",
                                "pulse-pipeline-<id>-producer")
                        .withHelp("Set to enable producer-side exactly-once. Must be unique per producer instance."),
                ConnectorField.number("kafka.max.retries", "Max retries", "3", null),
                ConnectorField.toggle("kafka.dlq.enabled", "Enable DLQ", false,
                        "Send unsendable records to a dead-letter topic"),
                ConnectorField.optionalText(
                        "kafka.dlq.topic", "DLQ topic", "(required when DLQ enabled)")
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");

        // Idempotent: if initialize() is called twice, close
        // any existing delegate first so we never leak Kafka connections.
        closeDelegateQuietly();

        Map<String, Object> normalised = normaliseConfig(config);

        // fixedTopic is internal-only; remove it from the passthrough map so
        // it doesn't end up in the Kafka producer config.
        fixedTopic = (String) normalised.remove(BridgeKeys.FIXED_TOPIC_INTERNAL);

        // The end-to-end EOS flag drives whether deliver() routes through
        // the transactional dispatcher or the plain DefaultKafkaProducer.
        eosEndToEndEnabled = readEosEndToEndFlag(normalised);

        if (eosEndToEndEnabled) {
            // E2E EOS requires transactional.id — the dispatcher's sink-side
            // producer uses txid + "-eos".
            Object txid = normalised.get("kafka.transactional.id");
            if (!(txid instanceof String s) || s.isBlank()) {
                // This check runs before any connector or producer is built, so a misconfigured
                // EOS pipeline fails without opening Kafka connections.
                throw new IllegalArgumentException(
                        "Kafka sink: '" + KAFKA_EOS_END_TO_END_KEY + "=true' requires 'kafka.transactional.id' "
                                + "to be set");
            }
        }

        // Unique id per instance.
        this.connectorId = "kafka-sink-" + UUID.randomUUID();

        // The connector id is a fresh UUID on every initialize() call, so re-initialising never
        // reuses an earlier id.
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);

        KafkaSinkConnector connector = new KafkaSinkConnector(props -> buildProducerAdapter(props));
        try {
            connector.initialize(connectCfg);
            connector.start();
            this.delegate = connector;

            if (eosEndToEndEnabled) {
                // Build a SEPARATE producer with `transactional.id = base + "-eos"`
                // so it doesn't collide with the connect-side producer.
                // Reuse the same `kafka.*` config keys this bridge consumed but
                // suffix the txid.
                Map<String, String> propsForKafka = new HashMap<>();
                // buildKafkaProperties takes strings only, so null values are dropped and Booleans
                // or numbers become their String.valueOf form, e.g. Boolean.TRUE becomes "true".
                // The fixed-topic entry was removed earlier, so it is not copied.
                for (Map.Entry<String, Object> e : normalised.entrySet()) {
                    if (e.getValue() != null) {
                        propsForKafka.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                Properties kProps = buildKafkaProperties(propsForKafka);
                Object base = kProps.get("transactional.id");
                // The Apache key carries the bridge's transactional id with the "kafka." prefix
                // already stripped, so the sink-side id differs from the connect-side one by a
                // suffix only: "pulse-pipeline-7-producer" becomes
                // "pulse-pipeline-7-producer-eos". The check in initialize() has already ensured
                // the base is a non-blank string.
                kProps.put("transactional.id", base + "-eos");
                this.eosDispatcher = new KafkaEosTransactionalDispatcher(kProps);
            }

            log.info("KafkaSinkBridge initialised (connectorId={}, bootstrap={}, "
                            + "fixedTopic={}, transactional.id={}, eosEndToEnd={})",
                    connectorId,
                    normalised.get("kafka.bootstrap.servers"),
                    fixedTopic,
                    normalised.get("kafka.transactional.id"),
                    eosEndToEndEnabled);
        } catch (RuntimeException ex) {
            // Don't leak the partially-initialised delegate or producer.
            try { connector.close(); } catch (Exception ignore) { /* swallow */ }
            delegate = null;
            // The dispatcher is non-null here only if it was built and a later step threw. The
            // field is cleared so a later close() does not close it twice.
            if (eosDispatcher != null) {
                try { eosDispatcher.close(); } catch (Exception ignore) { /* swallow */ }
                eosDispatcher = null;
            }
            throw ex;
        }
    }

    /**
     * Reads the {@link #KAFKA_EOS_END_TO_END_KEY} flag (Boolean / String
     * {@code "true"}) from the normalised config map. Returns {@code false}
     * when no flag is present.
     */
    static boolean readEosEndToEndFlag(Map<String, Object> normalisedConfig) {
        // Only Boolean true or a case-insensitive "true", with surrounding whitespace trimmed,
        // enables EOS. Any other type, such as Integer 1, reads as false.
        Object v = normalisedConfig.get(KAFKA_EOS_END_TO_END_KEY);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean flag) {
            return flag;
        }
        if (v instanceof String s) {
            return "true".equalsIgnoreCase(s.trim());
        }
        return false;
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        // The field is read once into a local, so a concurrent close() nulling it does not change
        // which connector this call uses.
        KafkaSinkConnector connector = this.delegate;
        if (connector == null) {
            throw new IllegalStateException(
                    "KafkaSinkBridge: deliver() called before initialize()");
        }

        // End-to-end EOS path. Every event must carry the source-offset
        // markers on its headers; the record and the marker are handed to
        // the transactional dispatcher together.
        //
        // The non-EOS pipeline uses the DefaultKafkaProducer + delegate.put/flush flow.
        if (eosEndToEndEnabled && eosDispatcher != null) {
            // The header map is checked first. The payload's "headers" subtree is only a fallback,
            // and a missing marker on both is fatal rather than silently using the non-EOS path.
            KafkaEosSession.SourceOffsetMarker marker = KafkaEosSession.readSourceMarker(event.headers());
            if (marker == null) {
                // Try one more time from the inner payload, in case the
                // headers were copied into payload["headers"].
                marker = KafkaEosSession.readSourceMarker(payloadHeaders(event));
            }
            if (marker == null) {
                throw new IllegalStateException(
                        "KafkaSinkBridge: end-to-end EOS enabled but event carries no "
                                + "source-offset markers (event topic=" + event.topic()
                                + ", offset=" + event.offset()
                                + "). Upstream source must enable '" + KAFKA_EOS_END_TO_END_KEY
                                + "=true'.");
            }
            // The pipeline id follows the same lookup order as the marker: event headers first,
            // then payload headers. It may stay null; the session is then used only if lookup
            // returns one.
            String pipelineId = event.headers().get("x-pulse-kafka-eos.pipeline.id");
            if (pipelineId == null) {
                Map<String, String> payloadHdrs = payloadHeaders(event);
                if (payloadHdrs != null) {
                    pipelineId = payloadHdrs.get("x-pulse-kafka-eos.pipeline.id");
                }
            }
            KafkaEosSession session = KafkaEosSession.lookup(pipelineId);
            // The fixed topic, when set, overrides the event topic on this path as well, matching
            // toSinkRecord.
            String destTopic = fixedTopic != null ? fixedTopic : event.topic();
            byte[] value = MAPPER.writeValueAsBytes(event.payload());
            try {
                // The record key comes from the "source_key" header, and the full event header map
                // travels with the record. This path passes no partition.
                eosDispatcher.deliverInTransaction(destTopic, event.headers().get("source_key"),
                        value, event.headers(), marker);
                if (session != null) {
                    // Each call is one transaction holding one record, so the commit counter grows
                    // by exactly 1.
                    session.recordCommit(1);
                }
                return;
            } catch (Exception ex) {
                // The abort is counted before the exception propagates, so the session tally
                // matches the failure the caller sees.
                if (session != null) {
                    session.recordAbort();
                }
                throw ex;
            }
        }

        SinkRecord record = toSinkRecord(event, fixedTopic);
        connector.put(List.of(record));
        // Every event is put and flushed on its own. The empty map passes no offsets to flush.
        connector.flush(java.util.Map.of());
    }

    /**
     * Reads the {@code headers} subtree of the event payload as a
     * {@code Map<String,String>}. Returns {@code null} when the payload
     * doesn't carry headers.
     */
    static java.util.Map<String, String> payloadHeaders(SinkEvent event) {
        Object raw = event.payload().get("headers");
        if (raw instanceof java.util.Map<?, ?> map) {
            java.util.Map<String, String> out = new HashMap<>(map.size());
            for (var e : map.entrySet()) {
                // Entries with a null key or value are skipped. Other values are stringified, so a
                // numeric header 42 becomes "42".
                if (e.getKey() != null && e.getValue() != null) {
                    out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            return out;
        }
        return null;
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    // ── Internal helpers (package-private for unit testing) ────────────

    /**
     * Convert a framework {@link SinkEvent} into a connect-module
     * {@link SinkRecord}. Pure function — no I/O.
     *
     * <p>The payload Map is JSON-serialised; the resulting bytes become
     * the record's value. If {@code fixedTopic} is non-null, the
     * destination topic is overridden to that value (otherwise the framework
     * topic is reused verbatim).</p>
     */
    static SinkRecord toSinkRecord(SinkEvent event, String fixedTopic) throws Exception {
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());
        // The copy keeps the record's headers separate from the event's map.
        Map<String, String> headers = new HashMap<>(event.headers());
        String topic = (fixedTopic != null) ? fixedTopic : event.topic();
        // Partition is always 0 and the key always null on this path. Only the topic can be
        // overridden, and only by fixedTopic.
        return new SinkRecord(
                topic,
                0,
                /* key */ null,
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    /**
     * Translate the framework's free-form config Map into the dotted
     * {@code kafka.*} namespace.
     *
     * <p>Pass-through rules:</p>
     * <ul>
     *   <li>Keys already starting with {@code kafka.} pass through verbatim.</li>
     *   <li>Bare keys {@code bootstrapServers}, {@code acks},
     *       {@code transactionalId} are mapped to their dotted equivalents.</li>
     *   <li>{@code topic} is captured into the internal
     *       {@link BridgeKeys#FIXED_TOPIC_INTERNAL} entry — it's not a real
     *       Kafka producer property.</li>
     * </ul>
     *
     * <p>If {@code kafka.bootstrap.servers} is missing after normalisation,
     * throws {@link IllegalArgumentException}.</p>
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new HashMap<>();

        for (Map.Entry<String, Object> e : in.entrySet()) {
            // Only "kafka."-prefixed keys survive, plus the four aliases below. Everything else in
            // the framework config is dropped.
            if (e.getKey().startsWith("kafka.")) {
                out.put(e.getKey(), e.getValue());
            }
        }

        // Bare-key → dotted key aliases.
        Object bs = in.get("bootstrapServers");
        // A dotted key that is already present wins over its bare alias. The same rule applies to
        // acks and transactionalId.
        if (bs instanceof String s && !s.isBlank() && !out.containsKey("kafka.bootstrap.servers")) {
            out.put("kafka.bootstrap.servers", s);
        }
        Object topic = in.get("topic");
        // The fixed topic is stored under an internal key without the "kafka." prefix, so
        // buildKafkaProperties would never forward it even if it remained in the map.
        if (topic instanceof String t && !t.isBlank()) {
            out.put(BridgeKeys.FIXED_TOPIC_INTERNAL, t);
        }
        Object acks = in.get("acks");
        if (acks instanceof String a && !a.isBlank() && !out.containsKey("kafka.acks")) {
            out.put("kafka.acks", a);
        }
        Object txid = in.get("transactionalId");
        if (txid instanceof String tx && !tx.isBlank() && !out.containsKey("kafka.transactional.id")) {
            out.put("kafka.transactional.id", tx);
            // Framework transactionalId implies EOS intent.
            out.putIfAbsent("kafka.exactly.once.enabled", "true");
        }

        // Validate required keys AFTER all aliases have been resolved. The
        // dotted form takes precedence if both are present.
        if (!(out.containsKey("kafka.bootstrap.servers")
                && out.get("kafka.bootstrap.servers") instanceof String bootstrap
                && !bootstrap.isBlank())) {
            throw new IllegalArgumentException(
                    "Kafka sink: required config 'bootstrapServers' (or 'kafka.bootstrap.servers') "
                            + "is missing or blank");
        }
        return out;
    }

    /**
     * Build a {@link KafkaProducerAdapter} backed by a real
     * {@link KafkaProducer}: a {@link DefaultKafkaProducer} whose delegate
     * talks to the Apache producer.
     */
    private static KafkaProducerAdapter buildProducerAdapter(Map<String, String> props) {
        Properties kafkaProps = buildKafkaProperties(props);
        KafkaProducer<String, byte[]> producer = new KafkaProducer<>(kafkaProps);
        // A transactional.id makes the producer transactional: it is initialised once here, and
        // each batch of sends runs in a transaction that the next flush commits.
        boolean transactional = kafkaProps.containsKey(
                org.apache.kafka.clients.producer.ProducerConfig.TRANSACTIONAL_ID_CONFIG);
        if (transactional) {
            try {
                producer.initTransactions();
            } catch (RuntimeException ex) {
                producer.close();
                throw ex;
            }
        }

        DefaultKafkaProducer.KafkaProducerDelegate delegate =
                new DefaultKafkaProducer.KafkaProducerDelegate() {
                    private boolean inTransaction;

                    @Override
                    public CompletableFuture<ProduceResult> send(
                            String topic, String key, byte[] value, Map<String, String> headers) {
                        if (transactional && !inTransaction) {
                            producer.beginTransaction();
                            inTransaction = true;
                        }
                        ProducerRecord<String, byte[]> rec = new ProducerRecord<>(topic, key, value);
                        if (headers != null) {
                            for (Map.Entry<String, String> h : headers.entrySet()) {
                                if (h.getValue() != null) {
                                    rec.headers().add(new RecordHeader(
                                            h.getKey(), h.getValue().getBytes(StandardCharsets.UTF_8)));
                                }
                            }
                        }
                        CompletableFuture<ProduceResult> result = new CompletableFuture<>();
                        // The send callback runs on the producer's I/O thread and completes the
                        // future exactly once, either exceptionally or with the record metadata.
                        producer.send(rec, (metadata, exception) -> {
                            if (exception != null) {
                                result.completeExceptionally(exception);
                            } else {
                                // When the broker metadata has no timestamp, the local wall-clock
                                // time at completion is used instead.
                                result.complete(new ProduceResult(
                                        metadata.topic(),
                                        metadata.partition(),
                                        metadata.offset(),
                                        metadata.hasTimestamp()
                                                ? metadata.timestamp()
                                                : System.currentTimeMillis()));
                            }
                        });
                        return result;
                    }

                    @Override
                    public void flush() {
                        producer.flush();
                        if (inTransaction) {
                            // A failed commit is aborted, so the next send can begin a new one.
                            inTransaction = false;
                            try {
                                producer.commitTransaction();
                            } catch (RuntimeException ex) {
                                producer.abortTransaction();
                                throw ex;
                            }
                        }
                    }

                    @Override
                    public void close() {
                        producer.close();
                    }
                };

        return new DefaultKafkaProducer(
                null,
                delegate,
                null,
                null,
                null);
    }

    /**
     * Translate the bridge's dotted {@code kafka.*} keys to Apache
     * {@link org.apache.kafka.clients.producer.ProducerConfig} keys, plus
     * the always-required byte[] value + String key serialisers.
     */
    static Properties buildKafkaProperties(Map<String, String> props) {
        Properties kafkaProps = new Properties();
        // The serialisers are set first, so a "kafka.key.serializer" or "kafka.value.serializer"
        // entry in the loop below overwrites them.
        kafkaProps.put(
                org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
                StringSerializer.class.getName());
        kafkaProps.put(
                org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
                ByteArraySerializer.class.getName());

        for (Map.Entry<String, String> e : props.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            if (v == null || !k.startsWith("kafka.")) {
                continue;
            }
            // Strip the bridge namespace prefix, leaving a clean Apache key.
            String apacheKey = k.substring("kafka.".length());

            // Skip connector-only keys we don't want forwarded to the
            // Apache producer.
            if (isConnectorOnlyKey(apacheKey)) {
                continue;
            }
            kafkaProps.put(apacheKey, v);
        }

        // SASL username/password become a JAAS login config unless one is given explicitly.
        String saslUser = props.get("kafka.sasl.username");
        String saslPass = props.get("kafka.sasl.password");
        if (saslUser != null && saslPass != null && !saslUser.isBlank()) {
            kafkaProps.putIfAbsent("sasl.jaas.config",
                    saslJaasConfig(props.get("kafka.sasl.mechanism"), saslUser, saslPass));
        }

        // A transactional.id implies idempotence + acks=all.
        if (kafkaProps.containsKey(
                org.apache.kafka.clients.producer.ProducerConfig.TRANSACTIONAL_ID_CONFIG)) {
            // putIfAbsent keeps any explicit enable.idempotence or acks value. The defaults apply
            // only when the config left them unset.
            kafkaProps.putIfAbsent(
                    org.apache.kafka.clients.producer.ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG,
                    "true");
            kafkaProps.putIfAbsent(
                    org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG,
                    "all");
        }

        return kafkaProps;
    }

    private static boolean isConnectorOnlyKey(String apacheKey) {
        // These keys are consumed by the connector or the bridge and are not Apache producer
        // settings, so they are never forwarded.
        return switch (apacheKey) {
            case "topics",
                 "topic.mappings",
                 "send.timeout.ms",
                 "poll.timeout.ms",
                 "max.retries",
                 "retry.backoff.ms",
                 "rebalance.strategy",
                 "offset.mapping.strategy",
                 "offset.mapping.max.entries",
                 "bridge.enabled",
                 "bridge.max.batch.size",
                 "exactly.once.enabled",
                 // The end-to-end EOS flag is bridge-only and is stripped here.
                 "eos.end.to.end.enabled",
                 "dlq.enabled",
                 "dlq.topic",
                 "sasl.username",
                 "sasl.password",
                 "schema.validation.enabled",
                 "schema.registry.url" -> true;
            default -> false;
        };
    }

    private static String saslJaasConfig(String mechanism, String username, String password) {
        String module = mechanism != null && mechanism.trim().toUpperCase().startsWith("SCRAM")
                ? "org.apache.kafka.common.security.scram.ScramLoginModule"
                : "org.apache.kafka.common.security.plain.PlainLoginModule";
        return module + " required username=\""
                + username.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\" password=\""
                + password.replace("\\", "\\\\").replace("\"", "\\\"") + "\";";
    }

    private void closeDelegateQuietly() {
        // The dispatcher is closed before the delegate. Each step swallows its own failure so the
        // later steps still run. Nulling the fields makes a repeated call a no-op.
        if (eosDispatcher != null) {
            try {
                eosDispatcher.close();
            } catch (Exception e) {
                log.warn("KafkaSinkBridge: error closing EOS dispatcher: {}", e.getMessage());
            }
            eosDispatcher = null;
        }
        if (delegate == null) {
            return;
        }
        try {
            // stop() is called before close(). A failure in stop() is only logged, so close() is
            // still attempted.
            delegate.stop();
        } catch (Exception e) {
            log.warn("KafkaSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("KafkaSinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }

    /** Internal-only constants. NOT part of the public config surface. */
    static final class BridgeKeys {
        /**
         * The "__pulse." prefix keeps this key outside the "kafka." namespace, so no normalisation
         * or property-building step treats it as a producer setting.
         */
        static final String FIXED_TOPIC_INTERNAL = "__pulse.kafka.bridge.fixedTopic";

        private BridgeKeys() {}
    }
}
