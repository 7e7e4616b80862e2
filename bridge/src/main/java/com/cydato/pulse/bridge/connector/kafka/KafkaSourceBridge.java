package com.cydato.pulse.bridge.connector.kafka;

import com.cydato.connect.kafka.KafkaSourceConnector;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.bridge.connector.PollingSourceBridge;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceContext;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import static com.cydato.pulse.component.ConnectorField.optionalText;
import static com.cydato.pulse.component.ConnectorField.secret;
import static com.cydato.pulse.component.ConnectorField.select;
import static com.cydato.pulse.component.ConnectorField.text;
import static com.cydato.pulse.component.ConnectorField.toggle;

/**
 * Bridges {@link KafkaSourceConnector} to the {@link com.cydato.pulse.component.source.SourceConnector} component
 * interface: a virtual-thread loop polls the consumer, publishes each record as
 * a JSON envelope and commits its offset. With end-to-end exactly-once enabled
 * the source-offset markers travel in the envelope headers and the offsets are
 * committed by the transactional Kafka sink instead.
 */
public final class KafkaSourceBridge extends PollingSourceBridge {

    public static final String TYPE = "kafka-source";

    private KafkaSourceConnector delegate;
    private String connectorId;
    /** When set, offsets travel to the transactional sink in the event headers instead of being committed here. */
    private boolean eosEndToEnd;

    @Override public String connectorType() { return "kafka-source"; }

    @Override public String displayName() { return "Kafka Consumer"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                text("kafka.bootstrap.servers", "Bootstrap servers", "broker1:9092,broker2:9092"),
                text("kafka.topics", "Topics", "orders,payments"),
                optionalText("kafka.group.id", "Consumer group", "pulse-<mount>"),
                select("kafka.auto.offset.reset", "Start from", "earliest", List.of(
                        new ConnectorField.Option("earliest", "earliest"),
                        new ConnectorField.Option("latest", "latest")), null),
                optionalText("kafka.security.protocol", "Security protocol", "PLAINTEXT (or SSL / SASL_PLAINTEXT / SASL_SSL)"),
                optionalText("kafka.sasl.mechanism", "SASL mechanism", "PLAIN / SCRAM-SHA-256 / SCRAM-SHA-512"),
                secret("kafka.sasl.jaas.config", "SASL JAAS config", "(broker credentials)").asOptional(),
                toggle("kafka.eos.end.to.end.enabled", "End-to-end exactly-once", false,
                        "Stamp source offsets on each event so a transactional Kafka sink commits them")
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "kafka-source-" + UUID.randomUUID();
        final Map<String, Object> normalised = normaliseConfig(config);
        this.eosEndToEnd = KafkaSinkBridge.readEosEndToEndFlag(normalised);
        if (eosEndToEnd && (ctx.pipelineId() == null || ctx.pipelineId().isBlank())) {
            throw new IllegalArgumentException("Kafka source: '" + KafkaSinkBridge.KAFKA_EOS_END_TO_END_KEY
                    + "=true' needs a pipeline-bound mount");
        }
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);
        final KafkaSourceConnector d = new KafkaSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            if (eosEndToEnd) {
                KafkaEosSession.register(ctx.pipelineId(), d.groupId());
            }
            log.info("KafkaSourceBridge initialised (connectorId={}, mountId={}, outputTopic={})",
                     connectorId, ctx.mountId(), ctx.outputTopic());
        } catch (RuntimeException ex) {
            try { d.close(); } catch (Exception ignore) { /* best-effort */ }
            throw ex;
        }
    }

    /** Adds the source-offset markers the transactional Kafka sink reads ({@link KafkaEosSession#readSourceMarker}). */
    private SourceRecord withEosMarkers(SourceRecord record) {
        Map<String, String> headers = new LinkedHashMap<>(record.headers());
        headers.put(KafkaEosSession.HEADER_SOURCE_TOPIC, record.topic());
        headers.put(KafkaEosSession.HEADER_SOURCE_PARTITION, String.valueOf(record.sourcePartition().get("partition")));
        headers.put(KafkaEosSession.HEADER_SOURCE_OFFSET, String.valueOf(record.sourceOffset().get("offset")));
        headers.put(KafkaEosSession.HEADER_SOURCE_CONSUMER_GROUP, delegate.groupId());
        headers.put(KafkaEosSession.HEADER_PIPELINE_ID, ctx.pipelineId());
        return new SourceRecord(record.sourcePartition(), record.sourceOffset(), record.topic(), record.key(),
                record.value(), headers, record.timestamp());
    }

    /** Maps the short keys ({@code bootstrapServers}, {@code topic(s)}, {@code groupId}) onto the {@code kafka.*} keys. */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        in.forEach((k, v) -> { if (k.startsWith("kafka.")) out.put(k, v); });
        if (in.get("bootstrapServers") instanceof String s && !s.isBlank()) out.putIfAbsent("kafka.bootstrap.servers", s);
        Object topics = in.get("topics") != null ? in.get("topics") : in.get("topic");
        if (topics instanceof String t && !t.isBlank()) out.putIfAbsent("kafka.topics", t);
        if (in.get("groupId") instanceof String g && !g.isBlank()) out.putIfAbsent("kafka.group.id", g);
        return out;
    }

    @Override
    protected boolean initialised() {
        return delegate != null;
    }

    @Override
    protected List<SourceRecord> poll(Duration timeout) throws Exception {
        return delegate.poll(timeout);
    }

    @Override
    protected void commit(List<SourceOffset> offsets) throws Exception {
        delegate.commit(offsets);
    }

    @Override
    protected boolean commitsOffsets() {
        return !eosEndToEnd;
    }

    @Override
    protected SourceRecord toPublish(SourceRecord record) {
        return eosEndToEnd ? withEosMarkers(record) : record;
    }

    @Override
    protected void closeDelegateQuietly() {
        if (eosEndToEnd && ctx != null) {
            KafkaEosSession.deregister(ctx.pipelineId());
        }
        if (delegate == null) return;
        try { delegate.stop(); }
        catch (Exception e) { log.warn("KafkaSourceBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); }
        catch (Exception e) { log.warn("KafkaSourceBridge: error closing delegate: {}", e.getMessage()); }
        delegate = null;
    }
}
