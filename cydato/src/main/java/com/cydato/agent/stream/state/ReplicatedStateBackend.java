package com.cydato.agent.stream.state;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replication-aware {@link StateBackend} decorator.
 *
 * <p>Wraps a concrete {@code StateBackend} and forwards every mutation
 * also to a {@link StateReplicationPublisher}:</p>
 *
 * <ul>
 *   <li>{@link #put(String, Object)} → delegate, then publish a
 *       {@link StateReplicationRecord.Type#PUT} carrying the
 *       serialised value bytes.</li>
 *   <li>{@link #delete(String)} → delegate, then publish a
 *       {@link StateReplicationRecord.Type#DELETE}.</li>
 *   <li>{@link #markCheckpoint(long)} → delegate, then publish a
 *       {@link StateReplicationRecord.Type#CHECKPOINT}.</li>
 *   <li>{@link #get(String)} → delegate (no replication).</li>
 * </ul>
 *
 * <p><b>Op-sequence.</b> Each wrapper instance maintains a
 * monotonic {@link #opSeq}, starting at 0, that is stamped onto every
 * published record.</p>
 *
 * <p><b>Failure semantics.</b> Publishing is wrapped in a try/catch;
 * failures increment the {@link #publishFailures()} counter and are
 * logged at WARN but never propagated.</p>
 *
 * <p>The {@link #opSeq} is an {@link AtomicLong}, but the delegate
 * write + publish sequence is not atomic across concurrent
 * {@code put()} callers.</p>
 */
public final class ReplicatedStateBackend implements StateBackend {

    private static final Logger log = LoggerFactory.getLogger(ReplicatedStateBackend.class);

    private final StateBackend delegate;
    private final StateReplicationPublisher publisher;
    private final String agentId;
    private final String originNodeId;
    /**
     * The first record gets 0; getAndIncrement hands each record a distinct number.
     */
    private final AtomicLong opSeq = new AtomicLong(0);
    private final AtomicLong publishFailures = new AtomicLong(0);
    /** Resolver whose vector-clock tick is stamped onto every outbound
     * record and which records local writes. Defaults to
     * {@link ArrivalOrderResolver}. */
    private volatile StateConflictResolver conflictResolver = ArrivalOrderResolver.INSTANCE;

    /** Override the conflict resolver used to stamp outbound
     * records. {@code null} restores the default. */
    public void setConflictResolver(StateConflictResolver resolver) {
        // A null argument restores ArrivalOrderResolver, so the field is never null.
        this.conflictResolver = (resolver == null) ? ArrivalOrderResolver.INSTANCE : resolver;
    }

    public ReplicatedStateBackend(
            StateBackend delegate,
            StateReplicationPublisher publisher,
            String agentId,
            String originNodeId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.agentId = Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        this.originNodeId = Objects.requireNonNull(originNodeId, "originNodeId");
        if (originNodeId.isBlank()) {
            throw new IllegalArgumentException("originNodeId must not be blank");
        }
    }

    @Override
    public void put(String key, Object value) {
        // Routes to delete, so a null value publishes DELETE and never PUT.
        if (value == null) {
            // A put with a null value is semantically a delete.
            // Publish a DELETE so peers converge on the same state.
            delete(key);
            return;
        }
        // Delegate first: if it throws, nothing is published and no opSeq number is used.
        delegate.put(key, value);
        // Serialised again here, separately from any serialisation inside the delegate.
        byte[] payload = TieredStateBackend.serialize(value);
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.PUT,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                key,
                payload));
    }

    @Override
    public void delete(String key) {
        // The delegate sees the call even for a null key; only publishing is skipped, and no opSeq
        // number is used.
        delegate.delete(key);
        if (key == null) return;
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.DELETE,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                key,
                null));
    }

    @Override
    public void markCheckpoint(long snapshotId) {
        delegate.markCheckpoint(snapshotId);
        // The key carries the snapshot id as a decimal string, e.g. 42 becomes "42", with no
        // payload.
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.CHECKPOINT,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                Long.toString(snapshotId),
                null));
    }

    /** Best-effort publish. Failures are logged + counted but
     * never thrown back to the caller — losing replication
     * should not fail the checkpoint OR the local put.
     *
     * <p>Asks the configured {@link #conflictResolver} for its outbound
     * vector-clock contribution and stamps the encoded view as the
     * {@code x-replication-vc} header. An empty contribution omits the
     * header entirely. */
    private void publish(StateReplicationRecord record) {
        // Ask the resolver for its outbound contribution. An empty map
        // results in no header rather than an empty one.
        java.util.Map<String, Long> outboundVc = conflictResolver.tickLocalForOutbound();
        // Map.of gives immutable header maps; the header appears only when the resolver returned
        // entries.
        java.util.Map<String, String> extraHeaders = outboundVc.isEmpty()
                ? java.util.Map.of()
                : java.util.Map.of("x-replication-vc", VectorClockCodec.encode(outboundVc));

        // Record the local write BEFORE the publish so a failure on the
        // publish path still leaves the resolver aware of it.
        // CHECKPOINT records are excluded — they don't mutate per-key
        // state.
        if (record.type() != StateReplicationRecord.Type.CHECKPOINT) {
            // The same vector clock that was encoded into the header is recorded with the write.
            conflictResolver.recordLocalWrite(record.key(), record.timestamp(), outboundVc);
        }

        try {
            publisher.publish(record, extraHeaders);
        } catch (RuntimeException ex) {
            // A failed record has already used its opSeq number, so the published numbers then
            // skip one. Only RuntimeException is caught; Errors still propagate.
            publishFailures.incrementAndGet();
            log.warn("Failed to publish replication record for agent {} key {}: {}",
                    agentId, record.key(), ex.toString());
        }
    }

    // Pure delegation for non-mutating ops.
    @Override
    public Object get(String key) {
        // Reads are not replicated.
        return delegate.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return delegate.containsKey(key);
    }

    @Override
    public ScanIterator scan(String start, String end) {
        return delegate.scan(start, end);
    }

    @Override
    public ScanIterator iterator() {
        return delegate.iterator();
    }

    @Override
    public long lastCheckpointId() {
        return delegate.lastCheckpointId();
    }

    @Override
    public void flush() {
        // Flush is not replicated.
        delegate.flush();
    }

    @Override
    public long hotSize() {
        return delegate.hotSize();
    }

    @Override
    public long hotSizeBytes() {
        return delegate.hotSizeBytes();
    }

    @Override
    public long coldSize() {
        return delegate.coldSize();
    }

    @Override
    public long coldSizeBytes() {
        return delegate.coldSizeBytes();
    }

    @Override
    public void close() {
        try {
            // The delegate is still closed when publisher close throws a RuntimeException.
            publisher.close();
        } catch (RuntimeException ex) {
            log.warn("Replication publisher close failed for agent {}: {}",
                    agentId, ex.toString());
        }
        delegate.close();
    }

    /** Op-seq that the next replicated record will carry. {@code 0}
     * means nothing has been published yet. */
    public long nextOpSeq() {
        // Equals the number of records built so far, including ones that failed to publish.
        return opSeq.get();
    }

    /** How many records failed to publish. 0 is steady state. Non-zero
     * means the replication mesh is inconsistent with local state in
     * some window. */
    public long publishFailures() {
        return publishFailures.get();
    }

    /** Current conflict resolver; {@link ArrivalOrderResolver} unless
     * overridden. */
    public StateConflictResolver conflictResolver() {
        return conflictResolver;
    }

    public StateReplicationPublisher publisher() {
        return publisher;
    }

    public String agentId() {
        return agentId;
    }

    public String originNodeId() {
        return originNodeId;
    }

    public StateBackend delegate() {
        return delegate;
    }

    /**
     * Best-effort snapshot of the delegate's contents, in iteration
     * order of the delegate's {@link #iterator()}.
     */
    java.util.Map<String, Object> snapshotForReplay() {
        // LinkedHashMap keeps the delegate's iteration order; a repeated key overwrites the
        // earlier value.
        java.util.LinkedHashMap<String, Object> out = new java.util.LinkedHashMap<>();
        // try-with-resources closes the iterator even if next throws.
        try (StateBackend.ScanIterator it = delegate.iterator()) {
            while (it.hasNext()) {
                java.util.Map.Entry<String, Object> e = it.next();
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
