package com.cydato.pulse.bridge.connector.kafka;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.kafka.KafkaSourceConnector;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cydato.pulse.component.ConnectorField.number;
import static com.cydato.pulse.component.ConnectorField.optionalText;
import static com.cydato.pulse.component.ConnectorField.secret;
import static com.cydato.pulse.component.ConnectorField.select;
import static com.cydato.pulse.component.ConnectorField.text;
import static com.cydato.pulse.component.ConnectorField.toggle;

/**
 * Bridges {@link KafkaSourceConnector} to the {@link SourceConnector} component
 * interface: a virtual-thread loop polls the consumer, publishes each record as
 * a JSON envelope and commits its offset. With end-to-end exactly-once enabled
 * the source-offset markers travel in the envelope headers and the offsets are
 * committed by the transactional Kafka sink instead.
 */
public final class KafkaSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(KafkaSourceBridge.class);

    public static final String TYPE = "kafka-source";

        private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

        private static final long IDLE_BACKOFF_MS = 50L;

        private static final ObjectMapper MAPPER = buildMapper();

    private SourceContext ctx;
    private KafkaSourceConnector delegate;
    private String connectorId;
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private volatile Thread pollThread;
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

    @Override
    public void start() {
        if (!started.compareAndSet(false, true)) return;
        if (delegate == null) {
            started.set(false);
            throw new IllegalStateException(
                    "KafkaSourceBridge: start() called before initialize()");
        }
        this.pollThread = Thread.ofVirtual()
                .name("kafka-source-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("KafkaSourceBridge started (mountId={})", ctx.mountId());
    }

    @Override
    public void stop() {
        if (!started.compareAndSet(true, false)) return;
        Thread pt = pollThread;
        if (pt != null) {
            try {
                pt.join(5_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        log.info("KafkaSourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        stop();
        closeDelegateQuietly();
    }


    private void runPollLoop() {
        while (started.get() && !closed.get()) {
            List<SourceRecord> batch;
            try {
                batch = delegate.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                log.warn("KafkaSourceBridge: poll error on mount {}: {}",
                         ctx.mountId(), ex.getMessage());
                sleepBackoff();
                continue;
            }
            if (batch == null || batch.isEmpty()) {
                sleepBackoff();
                continue;
            }
            List<SourceOffset> consumedOffsets = new ArrayList<>(batch.size());
            for (SourceRecord record : batch) {
                if (closed.get() || !started.get()) break;
                publishOne(record);
                consumedOffsets.add(new SourceOffset(record.sourcePartition(), record.sourceOffset()));
            }
            if (!consumedOffsets.isEmpty() && !eosEndToEnd) {
                try {
                    delegate.commit(consumedOffsets);
                } catch (Exception ex) {
                    log.warn("KafkaSourceBridge: commit failed on mount {}: {}",
                             ctx.mountId(), ex.getMessage());
                }
            }
        }
    }

    private void sleepBackoff() {
        try {
            Thread.sleep(IDLE_BACKOFF_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private void publishOne(SourceRecord record) {
        try {
            String json = MAPPER.writeValueAsString(buildEventMap(eosEndToEnd ? withEosMarkers(record) : record));
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("KafkaSourceBridge: failed to serialise/publish event (topic={}): {}",
                     record.topic(), ex.getMessage());
        }
    }

    static Map<String, Object> buildEventMap(SourceRecord record) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("topic", record.topic());
        if (record.key() != null) event.put("key", record.key());
        if (record.value() != null) {
            event.put("payload", new String(record.value(), StandardCharsets.UTF_8));
        }
        if (record.headers() != null && !record.headers().isEmpty()) {
            event.put("headers", record.headers());
        }
        event.put("ts", record.timestamp());
        return event;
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

    private void closeDelegateQuietly() {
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

    private static ObjectMapper buildMapper() {
        ObjectMapper m = new ObjectMapper();
        SimpleModule mod = new SimpleModule();
        mod.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public void serialize(byte[] v,
                                  JsonGenerator g,
                                  SerializerProvider s)
                    throws IOException {
                g.writeString(new String(v, StandardCharsets.UTF_8));
            }
        });
        m.registerModule(mod);
        return m;
    }
}
