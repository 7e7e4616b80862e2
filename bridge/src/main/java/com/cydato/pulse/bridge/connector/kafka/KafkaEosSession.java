package com.cydato.pulse.bridge.connector.kafka;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-pipeline Kafka exactly-once session, keyed by pipelineId. Holds the
 * source-side consumer group under which the sink commits upstream offsets,
 * plus commit/abort counters.
 *
 * <h3>Header namespace — {@code x-pulse-kafka-eos.*}</h3>
 *
 * <p>The source offset markers travel in event headers under the
 * {@code x-pulse-kafka-eos.} prefix ({@link #HEADER_SOURCE_TOPIC},
 * {@link #HEADER_SOURCE_PARTITION}, {@link #HEADER_SOURCE_OFFSET},
 * {@link #HEADER_SOURCE_CONSUMER_GROUP}) together with
 * {@link #HEADER_PIPELINE_ID}. The prefix is namespaced so it cannot collide
 * with user-defined headers. {@link #readSourceMarker} extracts them.
 *
 * <h3>Lifecycle</h3>
 *
 * <p>Sessions are added with {@link #register}, found with {@link #lookup}
 * and removed with {@link #deregister}.
 */
public final class KafkaEosSession {

    private static final Logger log = LoggerFactory.getLogger(KafkaEosSession.class);

    /**
     * Reserved headers carrying the source offset markers. Namespaced under
     * {@code x-pulse-kafka-eos.} so they cannot collide with any
     * user-supplied header name.
     */
    public static final String HEADER_SOURCE_TOPIC = "x-pulse-kafka-eos.source.topic";
    public static final String HEADER_SOURCE_PARTITION = "x-pulse-kafka-eos.source.partition";
    public static final String HEADER_SOURCE_OFFSET = "x-pulse-kafka-eos.source.offset";
    public static final String HEADER_SOURCE_CONSUMER_GROUP = "x-pulse-kafka-eos.source.group";
    /**
     * readSourceMarker neither reads nor requires this header.
     */
    public static final String HEADER_PIPELINE_ID = "x-pulse-kafka-eos.pipeline.id";

    /**
     * This is a JVM-wide registry shared by every caller, keyed by pipelineId. Entries live until
     * deregister or clearAll.
     */
    private static final ConcurrentMap<String, KafkaEosSession> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Register a Kafka EOS session for {@code pipelineId}. Re-entrant —
     * registering again with the same key keeps the existing session and
     * rebinds it to the given consumer group.
     *
     * @param pipelineId       the pipeline this session is bound to
     * @param consumerGroupId  the source connector's consumer group — the
     *                         sink's {@code sendOffsetsToTransaction}
     *                         target is that group
     * @return the registered session
     */
    public static KafkaEosSession register(String pipelineId, String consumerGroupId) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(consumerGroupId, "consumerGroupId");
        // Blank ids are rejected because lookup treats blank as absent, so a blank registration
        // could never be found.
        if (pipelineId.isBlank()) {
            throw new IllegalArgumentException("pipelineId must not be blank");
        }
        if (consumerGroupId.isBlank()) {
            throw new IllegalArgumentException("consumerGroupId must not be blank");
        }
        // compute runs atomically per key, so concurrent registrations for one pipeline end with a
        // single session. Re-registration keeps the existing counters and only swaps the group.
        KafkaEosSession session = SESSIONS.compute(pipelineId, (k, existing) -> {
            if (existing != null) {
                existing.rebindConsumerGroup(consumerGroupId);
                return existing;
            }
            return new KafkaEosSession(k, consumerGroupId);
        });
        log.info("KafkaEosSession: registered pipelineId={} consumerGroupId={} (active={})",
                pipelineId, consumerGroupId, SESSIONS.size());
        return session;
    }

    /** Look up a pipeline's session, or null when none is registered for this pipeline. */
    public static KafkaEosSession lookup(String pipelineId) {
        // This guard is needed because ConcurrentHashMap.get throws on a null key. A blank id
        // returns null without a lookup.
        if (pipelineId == null || pipelineId.isBlank()) return null;
        return SESSIONS.get(pipelineId);
    }

    /** De-register a pipeline's session. Idempotent. */
    public static void deregister(String pipelineId) {
        // ConcurrentHashMap.remove throws on a null key. A blank id is passed through and finds
        // nothing, since register never stores one.
        if (pipelineId == null) return;
        KafkaEosSession removed = SESSIONS.remove(pipelineId);
        if (removed != null) {
            log.info("KafkaEosSession: deregistered pipelineId={} (commits={}, aborts={}, active={})",
                    pipelineId, removed.txCommits.get(), removed.txAborts.get(), SESSIONS.size());
        }
    }

    /**
     * Test-only reset — wipes every session. Production code MUST NOT
     * call this; the test suite uses it to keep cases independent.
     */
    static void clearAll() {
        SESSIONS.clear();
    }

    /** Test-only — count of currently-registered sessions. */
    static int activeSessions() {
        return SESSIONS.size();
    }

    // ── Instance state ────────────────────────────────────────────

    private final String pipelineId;
    /**
     * volatile because a rebind on one thread must be visible to threads reading consumerGroupId.
     */
    private volatile String consumerGroupId;
    /**
     * Counters reset only when a fresh session is created after deregister.
     */
    private final AtomicLong txCommits = new AtomicLong(0);
    private final AtomicLong txAborts = new AtomicLong(0);
    private final AtomicLong eventsCommitted = new AtomicLong(0);

    private KafkaEosSession(String pipelineId, String consumerGroupId) {
        this.pipelineId = pipelineId;
        this.consumerGroupId = consumerGroupId;
    }

    /**
     * Re-bind the consumer-group on re-registration, so a re-registered
     * pipeline can pick up a different consumer group.
     */
    private void rebindConsumerGroup(String newConsumerGroupId) {
        String prev = this.consumerGroupId;
        // This logs and writes only on a real change, so re-registering with the same group is
        // silent.
        if (!java.util.Objects.equals(prev, newConsumerGroupId)) {
            log.info("KafkaEosSession: rebinding consumerGroupId for pipelineId={} (prev={}, new={})",
                    pipelineId, prev, newConsumerGroupId);
            this.consumerGroupId = newConsumerGroupId;
        }
    }

    public String pipelineId() { return pipelineId; }

    /** The source-side group.id — the sink commits upstream offsets under this group. */
    public String consumerGroupId() { return consumerGroupId; }

    public long txCommits() { return txCommits.get(); }
    public long txAborts() { return txAborts.get(); }
    public long eventsCommitted() { return eventsCommitted.get(); }

    /** Record one successful tx commit. */
    void recordCommit(int eventsInBatch) {
        txCommits.incrementAndGet();
        // eventsCommitted sums batch sizes, e.g. commits of 10, 5 and 0 events give txCommits 3
        // and eventsCommitted 15.
        eventsCommitted.addAndGet(eventsInBatch);
    }

    /** Record one aborted tx (produce or commit failed). */
    void recordAbort() {
        txAborts.incrementAndGet();
    }

    // ── Header helpers used by source/sink connectors ────────────

    /**
     * Read the source-half offset markers from the headers of an inbound
     * event. Returns null when any required header is absent or the
     * partition/offset values are not numbers.
     */
    public static SourceOffsetMarker readSourceMarker(Map<String, String> headers) {
        if (headers == null) return null;
        String topic = headers.get(HEADER_SOURCE_TOPIC);
        String partStr = headers.get(HEADER_SOURCE_PARTITION);
        String offStr = headers.get(HEADER_SOURCE_OFFSET);
        String group = headers.get(HEADER_SOURCE_CONSUMER_GROUP);
        // All four source headers are required. The group comes from the header, not from a
        // registered session.
        if (topic == null || partStr == null || offStr == null || group == null) {
            return null;
        }
        int partition;
        long offset;
        try {
            // Non-numeric text returns null here. A negative number parses, but the record
            // constructor then throws IllegalArgumentException.
            partition = Integer.parseInt(partStr);
            offset = Long.parseLong(offStr);
        } catch (NumberFormatException nfe) {
            log.warn("KafkaEosSession: malformed source offset headers — partition='{}', offset='{}'",
                    partStr, offStr);
            return null;
        }
        return new SourceOffsetMarker(topic, partition, offset, group);
    }

    /**
     * The source-half marker extracted from an inbound event's headers —
     * everything the sink needs to call
     * {@code TransactionalKafkaProducer.sendOffsetsToTransaction}.
     */
    public record SourceOffsetMarker(
            String sourceTopic,
            int sourcePartition,
            long sourceOffset,
            String consumerGroupId
    ) {
        /**
         * Compact constructor: the checks run before the fields are assigned. Partition 0 and
         * offset 0 are valid; -1 is rejected.
         */
        public SourceOffsetMarker {
            Objects.requireNonNull(sourceTopic, "sourceTopic");
            Objects.requireNonNull(consumerGroupId, "consumerGroupId");
            if (sourcePartition < 0) {
                throw new IllegalArgumentException("sourcePartition must be >= 0: " + sourcePartition);
            }
            if (sourceOffset < 0) {
                throw new IllegalArgumentException("sourceOffset must be >= 0: " + sourceOffset);
            }
        }
    }
}
