package com.cydato.agent.stream.cluster;

import com.cydato.common.event.StreamEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates the materialization of ephemeral shuffle topics for cross-shard
 * joins. Each {@link #open(String, String, int, long)} call creates a fresh
 * {@code <topicPrefix><joinName>-<uuid>} topic through the {@link KeyPartitioner}
 * and returns a {@link Session} the caller routes re-keyed events into.
 * {@link Session#close()} drops the topic eagerly (best-effort) and unregisters
 * the session, with the retention TTL as the safety net.
 *
 * <p>Topic lifecycle and partition selection live in {@link KeyPartitioner};
 * the orchestration is kept here so that join operators have a single surface.
 */
public final class CrossShardJoinCoordinator {

    private static final Logger log = LoggerFactory.getLogger(CrossShardJoinCoordinator.class);

    private final KeyPartitioner partitioner;
    /**
     * Keyed by the topic name the partitioner returns, which is also the key close() removes by.
     */
    private final ConcurrentMap<String, Session> openSessions = new ConcurrentHashMap<>();
    private final AtomicLong openedCount = new AtomicLong();
    private final AtomicLong closedCount = new AtomicLong();

    public CrossShardJoinCoordinator(KeyPartitioner partitioner) {
        this.partitioner = Objects.requireNonNull(partitioner, "partitioner");
    }

    /**
     * Open a new shuffle session for {@code joinName}. A unique session ID
     * is generated so concurrent sessions for the same join don't collide.
     *
     * @return an active session; close it when the join concludes
     */
    public Session open(String joinName, String topicPrefix, int partitions, long retentionMs) {
        Objects.requireNonNull(joinName, "joinName");
        Objects.requireNonNull(topicPrefix, "topicPrefix");
        // The random UUID suffix gives every call its own topic, so two sessions for the same join
        // never share a topic name.
        String name = topicPrefix + joinName + "-" + UUID.randomUUID();
        // If topic creation throws, nothing is registered and neither counter moves.
        String created = partitioner.createShuffleTopic(name, partitions, retentionMs);
        Session s = new Session(created, joinName);
        // Registration and counting happen only after the topic exists.
        openSessions.put(created, s);
        openedCount.incrementAndGet();
        log.info("CrossShardJoinCoordinator opened session join='{}' topic='{}' partitions={}",
                joinName, created, partitions);
        return s;
    }

    public int openSessionCount() {
        return openSessions.size();
    }

    /**
     * openedCount and closedCount only ever grow; nothing in this class resets them.
     */
    public long openedSessions() {
        return openedCount.get();
    }

    public long closedSessions() {
        return closedCount.get();
    }

    /**
     * A live shuffle session: a single ephemeral topic plus the state
     * needed to route re-keyed events into it. Closing the session deletes
     * the topic (best-effort) and unregisters itself from the coordinator.
     */
    public final class Session implements AutoCloseable {
        private final String topic;
        private final String joinName;
        private final AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * Unset until publisher(...) is called, and publish fails until then. It is volatile so
         * that a publisher set on one thread is seen by publishing threads.
         */
        private volatile java.util.function.BiConsumer<StreamEvent, Integer> publisher;
        private final AtomicLong shuffled = new AtomicLong();

        Session(String topic, String joinName) {
            this.topic = topic;
            this.joinName = joinName;
        }

        public String topic() {
            return topic;
        }

        public String joinName() {
            return joinName;
        }

        public long shuffledCount() {
            return shuffled.get();
        }

        public void publisher(java.util.function.BiConsumer<StreamEvent, Integer> publisher) {
            this.publisher = Objects.requireNonNull(publisher, "publisher");
        }

        /**
         * Re-key {@code event} by {@code newKey}, route to the shuffle
         * partition matching the new key, and publish. The returned int is
         * the partition assigned.
         */
        public int publish(StreamEvent event, String newKey) {
            if (closed.get()) {
                throw new IllegalStateException("Shuffle session " + topic + " already closed");
            }
            // Read once so the null check and the call use the same publisher even if it is
            // replaced concurrently.
            java.util.function.BiConsumer<StreamEvent, Integer> p = publisher;
            if (p == null) {
                throw new IllegalStateException("Shuffle session publisher not configured for " + topic);
            }
            // The partition follows the new key, so events sharing newKey land on one partition of
            // this session's topic.
            int partition = partitioner.partitionFor(newKey, topic);
            // Only topic, key and partition change. Id, type, headers, timestamp and offset are
            // carried over from the source event.
            StreamEvent rekeyed = StreamEvent.builder()
                    .id(event.getId())
                    .topic(topic)
                    .type(event.getType())
                    .key(newKey)
                    .payloadDirect(event.payloadDirect())
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(partition)
                    .offset(event.getOffset())
                    .build();
            p.accept(rekeyed, partition);
            // Counted only after the publisher returns, so an event whose publisher call throws is
            // not counted.
            shuffled.incrementAndGet();
            return partition;
        }

        /**
         * Publish a list of events re-keyed via the supplied function. Returns
         * the per-event partition assignment, in input order.
         */
        public List<Integer> publishAll(List<StreamEvent> events, Function<StreamEvent, String> keyExtractor) {
            Objects.requireNonNull(keyExtractor, "keyExtractor");
            // An empty list returns an empty list without touching the publisher.
            List<Integer> out = new ArrayList<>(events.size());
            for (StreamEvent e : events) {
                String key = keyExtractor.apply(e);
                // A null extracted key becomes the empty string so partitionFor never receives
                // null. If a publish throws, earlier events stay published and no list is
                // returned.
                out.add(publish(e, key != null ? key : ""));
            }
            return out;
        }

        /**
         * Close the session: best-effort delete the topic and unregister.
         * Idempotent — a second close is a no-op.
         */
        @Override
        public void close() {
            // Only the first caller passes; later or concurrent callers return at once, so
            // teardown and counting happen once per session.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            try {
                partitioner.deleteShuffleTopic(topic);
            } catch (RuntimeException ex) {
                log.warn("Failed to delete shuffle topic {} (will rely on TTL)", topic, ex);
            }
            // The session is unregistered even when deletion failed; the topic then lives until
            // its retention expires.
            openSessions.remove(topic);
            closedCount.incrementAndGet();
            log.info("CrossShardJoinCoordinator closed session join='{}' topic='{}' shuffled={}",
                    joinName, topic, shuffled.get());
        }
    }
}
