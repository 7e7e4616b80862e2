package com.cydato.pulse.bridge.connector.redis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.redis.RedisSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge that lets pulse-server use {@code streamflow-connect-redis}'s
 * {@link RedisSinkConnector} unchanged.
 *
 * <h3>Lifecycle</h3>
 *
 * <ol>
 *   <li>{@code new RedisSinkBridge()}.
 *   <li>{@code connector.initialize(config)} — config keys mirror the
 *       declared {@link #configFields()}; an internal {@link ConnectorConfig} is built
 *       with a generated connector ID and the connect-redis sink is
 *       initialized and started.
 *   <li>{@code connector.deliver(event)} for each consumed record;
 *       forwarded to {@link RedisSinkConnector#put(java.util.Collection)}
 *       wrapped in a single-element list.
 *   <li>{@code connector.close()} stops and closes the delegate.
 * </ol>
 *
 * <h3>Translation</h3>
 *
 * <p>The bridge serialises {@link SinkEvent#payload()} to a UTF-8 JSON byte
 * array (via an internal {@link ObjectMapper}) before constructing
 * {@link SinkRecord}.
 * <ul>
 *   <li>{@code topic} ← {@link SinkEvent#topic()}
 *   <li>{@code partition} ← {@code 0}
 *   <li>{@code key} ← {@code null}
 *   <li>{@code value} ← UTF-8 JSON bytes of {@link SinkEvent#payload()}
 *   <li>{@code headers} ← {@link SinkEvent#headers()}
 *   <li>{@code offset} ← {@link SinkEvent#offset()}
 *   <li>{@code timestamp} ← {@link SinkEvent#timestamp()}
 * </ul>
 */
public final class RedisSinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(RedisSinkBridge.class);
    /**
     * Shared by all instances; a configured Jackson ObjectMapper can be used from many threads at
     * once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type code for redis. */
    public static final String TYPE = "redis";

    private RedisSinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "Redis Set";
    }

    /**
     * These keys reach RedisSinkConnector unchanged through ConnectorConfig. Host and port are
     * labelled for standalone, nodes for cluster and sentinel.
     */
    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                // ── Topology ─────────────────────────────────────────────────
                ConnectorField.select("redis.topology", "Topology", "standalone", List.of(
                        new ConnectorField.Option("standalone", "Standalone (single node)"),
                        new ConnectorField.Option("cluster",    "Cluster"),
                        new ConnectorField.Option("sentinel",   "Sentinel")
                ), null),
                // ── Standalone fields ────────────────────────────────────────
                ConnectorField.optionalText("redis.host", "Host (standalone)", "localhost")
                        .withDefault("localhost"),
                ConnectorField.number("redis.port", "Port (standalone)", "6379", null),
                // ── Cluster + Sentinel share redis.nodes ─────────────────────
                ConnectorField.optionalText("redis.nodes",
                        "Nodes (cluster / sentinel)",
                        "host1:6379,host2:6379,host3:6379"),
                ConnectorField.optionalText("redis.sentinel.master",
                        "Sentinel master name",
                        "mymaster   (required when topology = sentinel)"),
                // ── Mode ─────────────────────────────────────────────────────
                ConnectorField.select("redis.mode", "Write mode", "kv", List.of(
                        new ConnectorField.Option("kv",     "KV (SET key value)"),
                        new ConnectorField.Option("stream", "Stream (XADD)"),
                        new ConnectorField.Option("list",   "List (RPUSH)"),
                        new ConnectorField.Option("hash",   "Hash (HSET)"),
                        new ConnectorField.Option("pubsub", "Pub/Sub (PUBLISH)")
                ), null),
                // ── Auth ─────────────────────────────────────────────────────
                ConnectorField.optionalText("redis.username", "Username (ACL)",
                        "default (Redis 6+ ACL user)"),
                ConnectorField.secret("redis.password", "Password",
                        "(or REDIS_PASSWORD env)").asOptional(),
                // ── TLS ──────────────────────────────────────────────────────
                ConnectorField.toggle("redis.ssl.enabled", "Enable TLS", false, null),
                // ── Batch tuning ─────────────────────────────────────────────
                ConnectorField.number("batch.size", "Batch size", "500", null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Any delegate left from an earlier initialize() is stopped and closed first, so calling
        // initialize() twice never leaves two connect-redis sinks running.
        closeDelegateQuietly();

        // Each initialize() makes a new ID from the prefix and a random UUID, so a re-initialised
        // bridge never reuses the previous delegate's ID.
        this.connectorId = "redis-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, config);
        RedisSinkConnector d = new RedisSinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            // The field is assigned only after start() returns, so if initialize() or start()
            // throws, deliver() keeps failing with IllegalStateException instead of reaching a
            // half-started sink.
            this.delegate = d;
            log.info("RedisSinkBridge initialised (connectorId={})", connectorId);
        } catch (RuntimeException ex) {
            // Errors from close() are dropped so the caller sees the original startup exception,
            // not a secondary one.
            try {
                d.close();
            } catch (Exception ignored) {
                // best-effort close after failed initialize
            }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "RedisSinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Single-record batch per deliver() call.
        delegate.put(List.of(record));
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Translates a {@link SinkEvent} into a {@link SinkRecord}, serialising
     * the {@code payload} to a UTF-8 JSON byte array.
     *
     * <p>Package-private for unit tests.
     *
     * @throws Exception if the payload cannot be serialised
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // A null payload still serialises (Jackson writes it as the JSON literal null), so the
        // record value is never a null array. Serialisation errors propagate out of deliver().
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());

        // The copy constructor requires a non-null header map; an event with null headers fails
        // here with NullPointerException.
        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(),
                0,                     // partition
                null,                  // key
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    /**
     * Can be called any number of times. stop() and close() are in separate try blocks so a
     * failing stop() still lets close() run, and failures are only logged.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("RedisSinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("RedisSinkBridge: error closing delegate: {}", e.getMessage());
        }
        // Cleared even when stop or close failed, so the bridge is back in its pre-initialize
        // state and deliver() rejects calls.
        delegate = null;
    }
}
