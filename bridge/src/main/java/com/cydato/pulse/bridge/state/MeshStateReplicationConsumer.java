package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.ArrivalOrderResolver;
import com.cydato.agent.stream.state.IdempotentEventDedup;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateConflictResolver;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.agent.stream.state.StateReplicationRecord;
import com.cydato.agent.stream.state.VectorClockCodec;
import com.cydato.sdk.StreamFlowClient;
import com.cydato.sdk.StreamFlowConsumer;
import com.cydato.sdk.StreamFlowRecord;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise {@link StateReplicationConsumer} that subscribes to a
 * per-agent state topic via the StreamFlow Java SDK,
 * dedups replays by composite identity (origin-node + op-seq), and
 * applies each {@link StateReplicationRecord} to a local
 * {@link StateBackend}.
 *
 * <h3>Topic + bootstrap-replay contract</h3>
 *
 * <p>Like the publisher, the consumer uses the topic
 * {@code __streamflow.state.<agentId>}. {@link #replayFromBootstrap()}
 * replays it from the earliest offset up to the tail seen at the start
 * of the replay.
 *
 * <h3>Loop + dedup safety</h3>
 *
 * <ol>
 *   <li><strong>Origin check.</strong> Every record's
 *       {@link StateReplicationRecord#originNodeId()} is compared to
 *       this consumer's local origin node id. Records originating
 *       here are silently skipped.</li>
 *   <li><strong>Idempotent dedup.</strong> Surviving records pass
 *       through {@link IdempotentEventDedup#seenBefore(String, long)}
 *       so a replayed or duplicate write doesn't double-apply.</li>
 * </ol>
 *
 * <h3>Polling</h3>
 *
 * <p>The worker thread polls continuously; poll errors
 * inside {@link #pollLoop()} are logged and swallowed so they don't
 * kill the consumer. The short poll timeout keeps the close-latency bounded.
 *
 * <p>Concurrency: state kept lock-free except a synchronized block in
 * {@link #acquireConsumer()} for lazy connect. {@link #close()} signals
 * stop then joins the worker thread.
 */
public final class MeshStateReplicationConsumer implements StateReplicationConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(MeshStateReplicationConsumer.class);

    /** Topic prefix that keeps replication traffic in a reserved namespace. */
    private static final String TOPIC_PREFIX = "__streamflow.state.";

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(250);
    private static final long CLOSE_JOIN_TIMEOUT_MS = 5_000L;

    /** Classes permitted when reading a replication record envelope. */
    private static final ObjectInputFilter RECORD_FILTER = ObjectInputFilter.Config.createFilter(
            "com.cydato.agent.stream.state.*;java.lang.*;java.util.*;java.time.*;!*");

    /** Classes permitted in a PUT value: the stream engine's own state types and the JDK value types they hold. */
    private static final ObjectInputFilter VALUE_FILTER = ObjectInputFilter.Config.createFilter(
            "com.cydato.agent.stream.**;java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    private final String agentId;
    private final String localOriginNodeId;
    private final StateBackend localBackend;
    private final IdempotentEventDedup dedup;
    private final String topic;

    private final Supplier<StreamFlowConsumer> consumerSupplier;

    /**
     * Conflict resolver. Defaults to
     * {@link ArrivalOrderResolver#INSTANCE}.
     */
    private volatile StateConflictResolver conflictResolver =
            ArrivalOrderResolver.INSTANCE;

    /**
     * Replace the conflict resolver. {@code null} resets to the
     * arrival-order default.
     */
    public void setConflictResolver(StateConflictResolver resolver) {
        this.conflictResolver =
                resolver == null ? ArrivalOrderResolver.INSTANCE : resolver;
    }

    /** Apply outcome counters. */
    private final AtomicLong applied = new AtomicLong(0);
    private final AtomicLong skippedOwn = new AtomicLong(0);
    private final AtomicLong skippedDedup = new AtomicLong(0);
    private final AtomicLong skippedConflict = new AtomicLong(0);
    private final AtomicLong applyFailures = new AtomicLong(0);

    private final AtomicBoolean running = new AtomicBoolean(false);

    /** Consumer is acquired lazily on first use. */
    private volatile StreamFlowConsumer consumer;
    private volatile Thread workerThread;

    public MeshStateReplicationConsumer(
            String agentId,
            String localOriginNodeId,
            StateBackend localBackend) {
        this(agentId, localOriginNodeId, localBackend, MeshStateReplicationConsumer::defaultConsumerSupplier);
    }

    /** Package-private constructor that takes a pre-built supplier. */
    MeshStateReplicationConsumer(
            String agentId,
            String localOriginNodeId,
            StateBackend localBackend,
            Supplier<StreamFlowConsumer> consumerSupplier) {
        if (Objects.requireNonNull(agentId, "agentId").isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        this.agentId = agentId;
        if (Objects.requireNonNull(localOriginNodeId, "localOriginNodeId").isBlank()) {
            throw new IllegalArgumentException("localOriginNodeId must not be blank");
        }
        this.localOriginNodeId = localOriginNodeId;
        this.localBackend = Objects.requireNonNull(localBackend, "localBackend");
        this.dedup = new IdempotentEventDedup(localBackend);
        this.topic = TOPIC_PREFIX + agentId;
        this.consumerSupplier = Objects.requireNonNull(consumerSupplier, "consumerSupplier");
    }

    private static StreamFlowConsumer defaultConsumerSupplier() {
        StreamFlowClient client = StateReplicationBridgeBootstrap.currentClient();
        return client == null ? null : client.consumer();
    }

    /** Connect lazily + subscribe to the topic on first use. Synchronized for safe lazy bind. */
    private StreamFlowConsumer acquireConsumer() {
        StreamFlowConsumer c = consumer;
        if (c != null) return c;
        synchronized (this) {
            if (consumer != null) return consumer;
            StreamFlowConsumer fresh = consumerSupplier.get();
            if (fresh == null) {
                return null;
            }
            fresh.subscribe(topic);
            consumer = fresh;
            return consumer;
        }
    }

    /**
     * Catch-up replay from the earliest offset to the tail seen at the
     * start of the replay. Called at startup before {@link #start()} so
     * the local backend is bootstrapped with the committed state.
     *
     * @return number of records successfully applied (post-dedup)
     */
    public long replayFromBootstrap() {
        StreamFlowConsumer c = acquireConsumer();
        if (c == null) {
            LOG.warn("Replay skipped — StreamFlow client not yet attached for agent {}", agentId);
            return 0L;
        }
        long startTail = c.latestOffset(topic, 0);
        long earliest = c.earliestOffset(topic, 0);
        c.seek(topic, 0, earliest);
        long applied = 0;
        // Poll until empty *or* we've caught up past startTail. The
        // catch-up case prevents an infinite loop when the producer
        // keeps writing.
        while (true) {
            List<StreamFlowRecord> batch = c.poll(POLL_TIMEOUT);
            if (batch.isEmpty()) {
                break;
            }
            for (StreamFlowRecord r : batch) {
                if (apply(r)) {
                    applied++;
                }
                if (r.offset() >= startTail) {
                    return applied;
                }
            }
        }
        return applied;
    }

    /** Start the live polling loop in a background daemon thread. Idempotent. */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        StreamFlowConsumer c = acquireConsumer();
        if (c == null) {
            running.set(false);
            LOG.warn("Cannot start consumer — StreamFlow client not yet attached for agent {}", agentId);
            return;
        }
        workerThread = new Thread(this::pollLoop, "state-repl-consumer-" + agentId);
        workerThread.setDaemon(true);
        workerThread.start();
    }

    private void pollLoop() {
        while (running.get()) {
            // Re-read inside the loop — close() may null this out from
            // another thread.
            StreamFlowConsumer c = this.consumer;
            if (c == null) {
                return;
            }
            List<StreamFlowRecord> batch;
            try {
                batch = c.poll(POLL_TIMEOUT);
            } catch (Exception ex) {
                // Poll errors must not kill the worker thread.
                // Log + retry on the next loop iteration.
                LOG.warn("Poll failed for agent {}: {}", agentId, ex.toString());
                continue;
            }
            for (StreamFlowRecord r : batch) {
                if (!running.get()) {
                    return;
                }
                apply(r);
            }
        }
    }

    /**
     * Deserialise + dedup-check + apply a single record. Returns
     * {@code true} if applied, {@code false} if skipped or failed for any
     * reason (own-origin, dedup, conflict, deserialisation or apply failure).
     */
    private boolean apply(StreamFlowRecord record) {
        StateReplicationRecord rec;
        try {
            rec = deserialize(record.value());
        } catch (Exception ex) {
            applyFailures.incrementAndGet();
            LOG.warn("Failed to deserialise replication record for agent {} at offset {}: {}",
                    agentId, record.offset(), ex.toString());
            return false;
        }
        if (localOriginNodeId.equals(rec.originNodeId())) {
            skippedOwn.incrementAndGet();
            return false;
        }
        String dedupAgentKey = rec.originNodeId() + ":" + agentId;
        if (dedup.seenBefore(dedupAgentKey, rec.opSeq())) {
            skippedDedup.incrementAndGet();
            return false;
        }
        // Conflict resolution — optional vector-clock header on the SDK
        // record, decoded and handed to the resolver.
        String vcHeader = record.headers() == null
                ? null
                : record.headers().get(
                        "x-replication-vc");
        Map<String, Long> remoteVc =
                VectorClockCodec.decode(vcHeader);
        if (!conflictResolver.shouldApply(rec, remoteVc)) {
            skippedConflict.incrementAndGet();
            return false;
        }
        // Honour the record's type. CHECKPOINT records carry the
        // checkpoint id as their key.
        try {
            switch (rec.type()) {
                case PUT -> {
                    Object value = deserializeValue(rec.value());
                    localBackend.put(rec.key(), value);
                }
                case DELETE -> localBackend.delete(rec.key());
                case CHECKPOINT -> {
                    long id = Long.parseLong(rec.key());
                    localBackend.markCheckpoint(id);
                }
            }
            // Record the write in the conflict resolver's clock so
            // future concurrent re-writes compare correctly.
            if (rec.type() != StateReplicationRecord.Type.CHECKPOINT) {
                conflictResolver.recordLocalWrite(
                        rec.key(), rec.timestamp(), remoteVc);
            }
            applied.incrementAndGet();
            return true;
        } catch (Exception ex) {
            applyFailures.incrementAndGet();
            LOG.warn("Failed to apply replication record for agent {} key {}: {}",
                    agentId, rec.key(), ex.toString());
            return false;
        }
    }

    @Override public String name() { return "mesh-compacted"; }
    @Override public String agentId() { return agentId; }

    public long appliedCount() { return applied.get(); }
    public long skippedOwnOriginCount() { return skippedOwn.get(); }
    public long skippedDedupCount() { return skippedDedup.get(); }
    public long skippedConflictCount() { return skippedConflict.get(); }
    public long applyFailureCount() { return applyFailures.get(); }

    @Override
    public void close() {
        if (!running.compareAndSet(true, false)) {
            // Idempotent on close-without-start too — still tear down the
            // consumer if it was lazily acquired.
            closeConsumer();
            return;
        }
        Thread t = workerThread;
        if (t != null) {
            try {
                t.join(CLOSE_JOIN_TIMEOUT_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            if (t.isAlive()) {
                LOG.warn("Consumer worker thread for agent {} did not stop within {} ms; abandoning",
                        agentId, CLOSE_JOIN_TIMEOUT_MS);
            }
        }
        closeConsumer();
    }

    private void closeConsumer() {
        StreamFlowConsumer c = consumer;
        consumer = null;
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ex) {
            LOG.warn("Consumer close threw for agent {}: {}", agentId, ex.toString());
        }
    }

    private static StateReplicationRecord deserialize(byte[] data) throws Exception {
        try (ObjectInputStream ois =
                     new ObjectInputStream(new ByteArrayInputStream(data))) {
            ois.setObjectInputFilter(RECORD_FILTER);
            Object o = ois.readObject();
            if (!(o instanceof StateReplicationRecord rec)) {
                throw new IllegalStateException(
                        "Expected StateReplicationRecord, got " + o.getClass().getName());
            }
            return rec;
        }
    }

    private static Object deserializeValue(byte[] data) throws Exception {
        if (data == null) return null;
        try (ObjectInputStream ois =
                     new ObjectInputStream(new ByteArrayInputStream(data))) {
            ois.setObjectInputFilter(VALUE_FILTER);
            return ois.readObject();
        }
    }

    /** Topic this consumer reads from. */
    public String topic() {
        return topic;
    }
}
