package com.cydato.pulse.bridge.connector.mqtt;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.cydato.connect.mqtt.MqttSourceConnector;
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
 * Bridges {@link MqttSourceConnector} to the {@link SourceConnector} component
 * interface: a virtual-thread loop polls the subscription, publishes each message
 * as a JSON envelope and acknowledges it by committing its offset.
 */
public final class MqttSourceBridge implements SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(MqttSourceBridge.class);

    public static final String TYPE = "mqtt-stream";

        private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);

        private static final long IDLE_BACKOFF_MS = 50L;

        private static final ObjectMapper MAPPER = buildMapper();

    private SourceContext ctx;
    private MqttSourceConnector delegate;
    private String connectorId;
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private volatile Thread pollThread;


    @Override public String connectorType() { return "mqtt-stream"; }

    @Override public String displayName() { return "MQTT Subscribe"; }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                text("mqtt.broker.url", "Broker URL", "tcp://localhost:1883"),
                text("mqtt.topics", "Topic filters", "sensors/+/temperature,alerts/#"),
                number("mqtt.qos", "QoS", "1", "0, 1 or 2"),
                optionalText("mqtt.client.id", "Client ID", "(random when blank)"),
                toggle("mqtt.clean.session", "Clean session", true, null),
                optionalText("mqtt.username", "Username", "(broker user)"),
                secret("mqtt.password", "Password", "(or MQTT_PASSWORD env)").asOptional()
        );
    }

    @Override
    public void initialize(SourceContext ctx, Map<String, Object> config) {
        this.ctx = Objects.requireNonNull(ctx, "ctx");
        Objects.requireNonNull(config, "config");
        closeDelegateQuietly();
        this.connectorId = "mqtt-source-" + UUID.randomUUID();
        final ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        final MqttSourceConnector d = new MqttSourceConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("MqttSourceBridge initialised (connectorId={}, mountId={}, outputTopic={})",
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
                    "MqttSourceBridge: start() called before initialize()");
        }
        this.pollThread = Thread.ofVirtual()
                .name("mqtt-stream-bridge-" + ctx.mountId())
                .start(this::runPollLoop);
        log.info("MqttSourceBridge started (mountId={})", ctx.mountId());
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
        log.info("MqttSourceBridge stopped (mountId={})", ctx == null ? "?" : ctx.mountId());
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
                log.warn("MqttSourceBridge: poll error on mount {}: {}",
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
            if (!consumedOffsets.isEmpty()) {
                try {
                    delegate.commit(consumedOffsets);
                } catch (Exception ex) {
                    log.warn("MqttSourceBridge: commit failed on mount {}: {}",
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
            String json = MAPPER.writeValueAsString(buildEventMap(record));
            ctx.publish(record.key(), json);
        } catch (Exception ex) {
            log.warn("MqttSourceBridge: failed to serialise/publish event (topic={}): {}",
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

    private void closeDelegateQuietly() {
        if (delegate == null) return;
        try { delegate.stop(); }
        catch (Exception e) { log.warn("MqttSourceBridge: error stopping delegate: {}", e.getMessage()); }
        try { delegate.close(); }
        catch (Exception e) { log.warn("MqttSourceBridge: error closing delegate: {}", e.getMessage()); }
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
