package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.StateReplicationPublisher;
import com.cydato.agent.stream.state.StateReplicationRecord;
import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowProducer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link StateReplicationPublisher} that publishes every
 * state-mutation record to a per-agent topic via the
 * StreamFlow Java SDK.
 *
 * <h3>Topic contract</h3>
 *
 * <p>Each record is keyed by its state key, and the topic name is
 * {@code __streamflow.state.<agentId>}.
 *
 * <p>The SDK ack is awaited for up to the publish timeout; only then is
 * {@link #publishedCount()} incremented. A failed publish logs at
 * {@code warn} and bumps {@link #droppedCount()}.
 *
 * <h3>Headers</h3>
 *
 * <p>Per-record headers carried alongside the body:
 *
 * <ul>
 *   <li>{@code x-replication-origin-node} — identifies who wrote it
 *       (consumer-side loop guard)</li>
 *   <li>{@code x-replication-op-seq} — op seq for the dedup
 *       layer</li>
 *   <li>{@code x-replication-type} — {@link StateReplicationRecord.Type}
 *       name</li>
 *   <li>{@code x-replication-ts} — record timestamp</li>
 *   <li>{@code x-replication-agent-id} — explicit agent identifier</li>
 * </ul>
 *
 * <h3>SDK-client injection</h3>
 *
 * <p>The constructor takes a
 * {@link java.util.function.Supplier Supplier&lt;StreamFlowProducer&gt;}
 * that provides a producer from whatever StreamFlow client is
 * attached. The producer is acquired lazily on first publish.
 *
 * <h3>Thread safety</h3>
 *
 * <p>The injected supplier is called under a {@code synchronized} guard
 * until it returns a producer, so two callers don't open two producers.
 * Counter updates use {@link AtomicLong}.
 */
public final class MeshStateReplicationPublisher implements StateReplicationPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(MeshStateReplicationPublisher.class);

    /** Topic prefix that keeps replication traffic in a reserved namespace. */
    private static final String TOPIC_PREFIX = "__streamflow.state.";

    /** Per-publish wall-clock timeout. */
    private static final long DEFAULT_PUBLISH_TIMEOUT_MS = 5_000L;

    private final String agentId;
    private final String originNodeId;
    private final String topic;
    private final long publishTimeoutMs;

    private final Supplier<StreamFlowProducer> producerSupplier;
    private final AtomicLong published = new AtomicLong(0);
    private final AtomicLong dropped = new AtomicLong(0);

    /**
     * Lazily-opened producer. {@code null} until the first
     * successful acquisition. Set under synchronization on {@code this};
     * reads are volatile for visibility from other threads (close, etc.).
     */
    private volatile StreamFlowProducer producer;

    private volatile boolean closed = false;

    /**
     * Build a publisher with the default {@code TOPIC_PREFIX} +
     * {@code agentId} topic name, the default publish timeout and a
     * producer supplier that pulls from
     * {@link StateReplicationBridgeBootstrap#currentClient()}.
     */
    public MeshStateReplicationPublisher(String agentId, String originNodeId) {
        this(agentId, originNodeId, DEFAULT_PUBLISH_TIMEOUT_MS,
                MeshStateReplicationPublisher::defaultProducerSupplier);
    }

    /** Package-private constructor that takes a pre-built supplier. */
    MeshStateReplicationPublisher(
            String agentId,
            String originNodeId,
            long publishTimeoutMs,
            Supplier<StreamFlowProducer> producerSupplier) {
        if (Objects.requireNonNull(agentId, "agentId").isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        this.agentId = agentId;
        if (Objects.requireNonNull(originNodeId, "originNodeId").isBlank()) {
            throw new IllegalArgumentException("originNodeId must not be blank");
        }
        this.originNodeId = originNodeId;
        this.topic = TOPIC_PREFIX + agentId;
        if (publishTimeoutMs < 1) {
            throw new IllegalArgumentException("publishTimeoutMs must be >= 1");
        }
        this.publishTimeoutMs = publishTimeoutMs;
        this.producerSupplier = Objects.requireNonNull(producerSupplier, "producerSupplier");
    }

    private static StreamFlowProducer defaultProducerSupplier() {
        StreamFlowClient client = StateReplicationBridgeBootstrap.currentClient();
        return client == null ? null : client.producer();
    }

    @Override
    public void publish(StateReplicationRecord record) {
        publish(record, Map.of());
    }

    @Override
    public void publish(StateReplicationRecord record, Map<String, String> extraHeaders) {
        if (record == null) {
            return;
        }
        if (closed) {
            dropped.incrementAndGet();
            return;
        }
        StreamFlowProducer p = producer();
        if (p == null) {
            // No SDK client attached — drop loud, but never block the caller.
            dropped.incrementAndGet();
            LOG.warn("StreamFlow client not yet attached — dropping {} replication record for agent {} key {}",
                     record.type(), agentId, record.key());
            return;
        }

        byte[] payload;
        try {
            payload = serializeRecord(record);
        } catch (IOException e) {
            dropped.incrementAndGet();
            LOG.warn("Failed to serialise replication record for agent {} key {}: {}",
                     agentId, record.key(), e.toString());
            return;
        }

        Map<String, String> headers = new LinkedHashMap<>(8);
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        headers.put("x-replication-origin-node", originNodeId);
        headers.put("x-replication-agent-id", agentId);
        headers.put("x-replication-op-seq", Long.toString(record.opSeq()));
        headers.put("x-replication-type", record.type().name());
        headers.put("x-replication-ts", Long.toString(record.timestamp()));

        try {
            CompletableFuture<?> ack = p.send(topic, record.key(), payload, headers);
            ack.get(publishTimeoutMs, TimeUnit.MILLISECONDS);
            published.incrementAndGet();
        } catch (TimeoutException timeout) {
            dropped.incrementAndGet();
            LOG.warn("Replication publish timed out after {} ms for agent {} key {}",
                     publishTimeoutMs, agentId, record.key());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            dropped.incrementAndGet();
        } catch (Exception ex) {
            dropped.incrementAndGet();
            LOG.warn("Replication publish failed for agent {} key {}: {}",
                     agentId, record.key(), ex.toString());
        }
    }

    /** Lazy producer accessor — keeps asking the supplier until it returns a producer. */
    private StreamFlowProducer producer() {
        StreamFlowProducer p = producer;
        if (p != null) return p;
        synchronized (this) {
            if (closed || producer != null) return producer;
            StreamFlowProducer fresh = producerSupplier.get();
            if (fresh == null) {
                return null;  // not yet attached — caller logs + drops
            }
            producer = fresh;
            return producer;
        }
    }

    @Override
    public long publishedCount() {
        return published.get();
    }

    @Override
    public long droppedCount() {
        return dropped.get();
    }

    @Override
    public String name() {
        return "mesh-compacted";
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        StreamFlowProducer p;
        synchronized (this) {
            p = producer;
            producer = null;
        }
        if (p == null) {
            return;
        }
        try {
            p.flush();
        } catch (RuntimeException ex) {
            LOG.warn("Producer flush threw on close for agent {}: {}", agentId, ex.toString());
        }
        try {
            p.close();
        } catch (Exception ex) {
            LOG.warn("Producer close threw for agent {}: {}", agentId, ex.toString());
        }
    }

    /** Topic this publisher writes to. */
    public String topic() {
        return topic;
    }

    public String agentId() {
        return agentId;
    }

    public String originNodeId() {
        return originNodeId;
    }

    /**
     * Serialise the {@link StateReplicationRecord} as a single
     * Java-serialised body.
     */
    private static byte[] serializeRecord(StateReplicationRecord record) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            oos.writeObject(record);
        }
        return bytes.toByteArray();
    }
}
