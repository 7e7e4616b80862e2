package com.cydato.pulse.bridge.dataplane;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.pulse.dataplane.DataPlaneConfig;
import com.cydato.pulse.dataplane.DataPlaneException;
import com.cydato.pulse.dataplane.DataPlaneSession;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator over {@link DataPlaneTransport} that wraps every publish with
 * {@link BridgeEventDedup} (sequence stamp + replay short-circuit), keyed
 * per (agentId, sequenceNumber), and hands the stamped record to the
 * delegate's {@link BridgePublishApi}.
 *
 * <h3>Routing</h3>
 *
 * <ul>
 *   <li>{@code publish}, {@code publishBatch}, {@code subscribe} → require
 *       a delegate implementing {@link BridgePublishApi}; otherwise a
 *       {@link DataPlaneException} is thrown.</li>
 *   <li>{@code info}, {@code name}, {@code isInProcess}, {@code open} →
 *       forwarded.</li>
 *   <li>{@code publishToMesh}, {@code activateRemote},
 *       {@code subscribeMesh}, {@code subscribeGroup},
 *       {@code physicalTopicAdmin}, {@code subscribeCdcStream} → always
 *       forwarded unchanged.</li>
 * </ul>
 */
public final class DedupingDataPlaneTransport implements DataPlaneTransport {

    private static final Logger LOG = LoggerFactory.getLogger(DedupingDataPlaneTransport.class);

    private static final String IMPLEMENTATION_NAME = "dedup-bridge";

    /** {@link PublishedRecord} sentinel returned when a publish is short-circuited as a replay. */
    static final long REPLAY_OFFSET = -1L;
    /** {@link PublishedRecord} sentinel for partition on the replay short-circuit. */
    static final int REPLAY_PARTITION = -1;

    private final BridgeEventDedup dedup;
    private final DataPlaneTransport delegate;
    private final AtomicLong publishCount = new AtomicLong();
    private final AtomicLong replayDropCount = new AtomicLong();

    /**
     * No-arg constructor — discovers the highest-priority non-deduping
     * {@link DataPlaneTransport} currently on the ServiceLoader and
     * wraps it.
     *
     * <p>If no other delegate is registered, falls back to
     * {@link EnterpriseDataPlaneTransport}.
     */
    public DedupingDataPlaneTransport() {
        // discoverDelegate never returns a DedupingDataPlaneTransport, so this path always passes
        // the self-wrap check in the two-argument constructor.
        this(new BridgeEventDedup(), discoverDelegate());
    }

    public DedupingDataPlaneTransport(BridgeEventDedup dedup, DataPlaneTransport delegate) {
        this.dedup = Objects.requireNonNull(dedup, "dedup");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // Only the immediate delegate is checked. A deduping transport nested deeper inside
        // another wrapper is not detected.
        if (delegate instanceof DedupingDataPlaneTransport) {
            throw new IllegalArgumentException(
                    "DedupingDataPlaneTransport must not wrap itself — pick a non-deduping delegate");
        }
    }

    /**
     * Resolve the highest-priority non-deduping {@link DataPlaneTransport}
     * registered on the current ServiceLoader, falling back to
     * {@link EnterpriseDataPlaneTransport} when none is available.
     * Excludes self (no-self-wrap rule) by matching on the provider type.
     */
    private static DataPlaneTransport discoverDelegate() {
        // The filter reads p.type() before Provider.get, so this class is never instantiated here;
        // instantiating it would re-enter this method through the no-arg constructor. Every other
        // provider is instantiated before the priority comparison. On equal priority, Stream.max
        // keeps the provider that comes first in ServiceLoader order.
        return ServiceLoader.load(DataPlaneTransport.class)
                .stream()
                .filter(p -> !DedupingDataPlaneTransport.class.equals(p.type()))
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(DataPlaneTransport::priority))
                .orElseGet(EnterpriseDataPlaneTransport::new);
    }

    /** Wrapped delegate. */
    public DataPlaneTransport underlying() {
        return delegate;
    }

    /** Per-process dedup state. */
    public BridgeEventDedup dedup() {
        return dedup;
    }

    /** Total published records (forwarded + replay-skipped). */
    public long publishCount() {
        return publishCount.get();
    }

    /** Count of records short-circuited as replays. */
    public long replayDropCount() {
        return replayDropCount.get();
    }

    // -------------------------------------------------------------------
    // Identity / config plumbing — forwarded.
    // -------------------------------------------------------------------

    @Override
    public int priority() {
        // Fixed value, not derived from the delegate's own priority.
        return 200;
    }

    @Override
    public String name() {
        return "dedup-bridge(" + delegate.name() + ")";
    }

    @Override
    public boolean isInProcess() {
        return delegate.isInProcess();
    }

    @Override
    public DataPlaneSession open(DataPlaneConfig config) throws DataPlaneException {
        return delegate.open(config);
    }

    @Override
    public PhysicalTopicAdmin physicalTopicAdmin() {
        return delegate.physicalTopicAdmin();
    }

    @Override
    public boolean supportsMeshPublish() {
        return delegate.supportsMeshPublish();
    }

    @Override
    public MeshPublishResult publishToMesh(MeshRecord record) {
        // Mesh records are not deduplicated here; forward unchanged.
        return delegate.publishToMesh(record);
    }

    @Override
    public MeshSubscription subscribeMesh(String physicalTopic, String groupId, Consumer<MeshRecord> handler) {
        return delegate.subscribeMesh(physicalTopic, groupId, handler);
    }

    @Override
    public MeshSubscription subscribeGroup(
            Set<String> physicalTopics, String groupId, int poolSize, Consumer<MeshRecord> handler) {
        return delegate.subscribeGroup(physicalTopics, groupId, poolSize, handler);
    }

    @Override
    public boolean activateRemote(RemoteMeshActivation activation) {
        return delegate.activateRemote(activation);
    }

    @Override
    public DataPlaneInfo info() {
        return delegate.info();
    }

    @Override
    public void setKeyPartitioner(KeyPartitioner partitioner) {
        delegate.setKeyPartitioner(partitioner);
    }

    // -------------------------------------------------------------------
    // Stream subscription — forwarded.
    // -------------------------------------------------------------------

    @Override
    public CdcStreamSource subscribeCdcStream(CdcStreamRequest request) {
        return delegate.subscribeCdcStream(request);
    }

    // -------------------------------------------------------------------
    // Publish — dedup wrap; requires a BridgePublishApi delegate.
    // -------------------------------------------------------------------

    public CompletableFuture<PublishedRecord> publish(
            String topic, String key, byte[] value, Map<String, String> headers) {
        // Counted before the delegate check, so a call that then throws DataPlaneException is
        // still included in publishCount.
        publishCount.incrementAndGet();
        BridgePublishApi ent = requireEnterpriseDelegate();
        String agentId = resolveAgentId(headers, topic);
        // A missing or non-numeric sequenceNumber header is treated as absent, and a sequence is
        // generated for the agent instead.
        Long callerSeq = parseLong(headers, "sequenceNumber");
        long seq = (callerSeq != null) ? callerSeq : dedup.nextSequence(agentId);

        // A replay never reaches the delegate. The caller gets an already-completed future holding
        // the -1 partition and offset sentinels, not an exception.
        if (!dedup.observe(agentId, seq)) {
            replayDropCount.incrementAndGet();
            LOG.debug("Replay short-circuited: agentId={}, seq={}, topic={}", agentId, seq, topic);
            return CompletableFuture.completedFuture(new PublishedRecord(topic, REPLAY_PARTITION, REPLAY_OFFSET));
        }
        Map<String, String> stamped = dedup.stamp(agentId, seq, headers);
        // A failed publish gives the sequence back, so the caller's retry with it is delivered.
        CompletableFuture<PublishedRecord> sent;
        try {
            sent = ent.publish(topic, key, value, stamped);
        } catch (RuntimeException e) {
            dedup.release(agentId, seq, seq);
            throw e;
        }
        return sent.whenComplete((r, ex) -> {
            if (ex != null) dedup.release(agentId, seq, seq);
        });
    }

    public CompletableFuture<List<PublishedRecord>> publishBatch(String topic, List<DataPlaneStrategy.Record> records) {
        BridgePublishApi ent = requireEnterpriseDelegate();
        List<DataPlaneStrategy.Record> stampedRecords = new ArrayList<>(records.size());
        // One entry per input record, in input order. The merge below uses it to put results back
        // at their original positions.
        List<Boolean> replayMask = new ArrayList<>(records.size());
        for (DataPlaneStrategy.Record r : records) {
            publishCount.incrementAndGet();
            String agentId = resolveAgentId(r.headers(), topic);
            Long callerSeq = parseLong(r.headers(), "sequenceNumber");
            long seq = (callerSeq != null) ? callerSeq : dedup.nextSequence(agentId);
            boolean fresh = dedup.observe(agentId, seq);
            if (!fresh) {
                replayDropCount.incrementAndGet();
                replayMask.add(true);
                continue;
            }
            replayMask.add(false);
            stampedRecords.add(new DataPlaneStrategy.Record(r.key(), r.value(), dedup.stamp(agentId, seq, r.headers())));
        }
        // An empty input list also lands here and returns an empty list without contacting the
        // delegate.
        if (stampedRecords.isEmpty()) {
            // Whole batch was replays; emit sentinels in input order.
            List<PublishedRecord> all = new ArrayList<>(records.size());
            for (int i = 0; i < records.size(); i++) {
                all.add(new PublishedRecord(topic, REPLAY_PARTITION, REPLAY_OFFSET));
            }
            return CompletableFuture.completedFuture(all);
        }
        // A failed batch gives its sequences back, so the caller's retry with them is delivered.
        CompletableFuture<List<PublishedRecord>> sent;
        try {
            sent = ent.publishBatch(topic, stampedRecords);
        } catch (RuntimeException e) {
            release(stampedRecords);
            throw e;
        }
        // The merge assumes the delegate returns exactly one PublishedRecord per submitted record,
        // in submission order. Example: inputs [A, B(replay), C] send [A, C]; results [a, c] merge
        // to [a, sentinel, c].
        return sent.whenComplete((published, ex) -> {
            if (ex != null) release(stampedRecords);
        }).thenApply(published -> {
            // Re-interleave with replay sentinels at original input positions.
            List<PublishedRecord> merged = new ArrayList<>(records.size());
            int cursor = 0;
            for (Boolean b : replayMask) {
                boolean wasReplay = b;
                if (wasReplay) {
                    merged.add(new PublishedRecord(topic, REPLAY_PARTITION, REPLAY_OFFSET));
                } else {
                    merged.add(published.get(cursor++));
                }
            }
            return merged;
        });
    }

    /**
     * Forwards subscribe through {@link BridgePublishApi} when the delegate
     * supports it; throws otherwise. The bridge does not synthesize
     * subscriptions on top of an opaque delegate.
     */
    public SubscriptionHandle subscribe(
            String groupId, java.util.Collection<String> topics,
            Consumer<ConsumedRecord> recordHandler,
            Consumer<java.util.Collection<String>> rebalanceCallback) {
        return requireEnterpriseDelegate().subscribe(groupId, topics, recordHandler, rebalanceCallback);
    }

    // -------------------------------------------------------------------
    // Internal helpers.
    // -------------------------------------------------------------------

    /**
     * Release the stamped sequences per agent. An agent's admitted sequences rise through the
     * batch, so its first and last record span them.
     */
    private void release(List<DataPlaneStrategy.Record> stampedRecords) {
        Map<String, long[]> spans = new java.util.LinkedHashMap<>();
        for (DataPlaneStrategy.Record r : stampedRecords) {
            long seq = Long.parseLong(r.headers().get(BridgeEventDedup.HEADER_SEQUENCE_NUMBER));
            spans.computeIfAbsent(r.headers().get(BridgeEventDedup.HEADER_AGENT_ID), a -> new long[] {seq, seq})[1] = seq;
        }
        spans.forEach((agentId, span) -> dedup.release(agentId, span[0], span[1]));
    }

    private BridgePublishApi requireEnterpriseDelegate() {
        if (delegate instanceof BridgePublishApi ent) {
            return ent;
        }
        throw new DataPlaneException(
                "DedupingDataPlaneTransport requires a BridgePublishApi-capable delegate; got "
                        + delegate.getClass().getName());
    }

    /**
     * Precedence is agentId, then agent_id, then agentName, and blank values count as absent.
     * Without any of them the key is per topic: topic orders gives topic:orders, so all unlabelled
     * records on one topic share a sequence space. A null topic maps to topic:_unspecified.
     */
    private static String resolveAgentId(Map<String, String> headers, String topic) {
        if (headers != null) {
            String h = headers.get("agentId");
            if (h != null && !h.isBlank()) {
                return h;
            }
            String alt = headers.get("agent_id");
            if (alt != null && !alt.isBlank()) {
                return alt;
            }
            String name = headers.get("agentName");
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return "topic:" + (topic == null ? "_unspecified" : topic);
    }

    /**
     * Returns null and never throws for a null map, a missing key, or a value Long.parseLong
     * rejects, such as "12a" or a number outside the long range.
     */
    private static Long parseLong(Map<String, String> headers, String key) {
        if (headers == null) {
            return null;
        }
        String raw = headers.get(key);
        if (raw == null) {
            return null;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
