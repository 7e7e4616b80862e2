package com.cydato.pulse.bridge.dataplane;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <b>Persisted shape of one {@code (groupId, memberId)} consumer-group state row.</b>
 *
 * <p>Lets a restarted consumer reconstruct its consumer-group state — not just
 * per-partition high-water offsets, but also its subscription and generation.</p>
 *
 * <h2>Shape</h2>
 * <ul>
 *   <li>{@code groupId} — the consumer's group id.</li>
 *   <li>{@code memberId} — the member's id within the group.</li>
 *   <li>{@code topics} — the topic subscription set, stored verbatim.</li>
 *   <li>{@code partitionOffsets} — the per-{@code (topic, partition)} high-water offset,
 *       stored as a flat map keyed by {@link TopicPartitionKey}.</li>
 *   <li>{@code generation} — bumped on each rebalance; zero for a fresh snapshot.</li>
 *   <li>{@code lastUpdatedMs} — wall-clock ms at the previous save; observability only.</li>
 * </ul>
 *
 * @param groupId the consumer group id
 * @param memberId the member id
 * @param topics topic subscription set
 * @param partitionOffsets per-partition high-water offsets
 * @param generation last-observed generation
 * @param lastUpdatedMs wall-clock ms of the last save
 */
public record ConsumerGroupSnapshot(
        String groupId,
        String memberId,
        Set<String> topics,
        Map<ConsumerGroupSnapshot.TopicPartitionKey, Long> partitionOffsets,
        long generation,
        long lastUpdatedMs
) {

    public ConsumerGroupSnapshot {
        Objects.requireNonNull(groupId, "groupId");
        Objects.requireNonNull(memberId, "memberId");
        // Defensive copies keep insertion order and stop later caller mutations leaking in. Null
        // becomes empty.
        topics = topics == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        partitionOffsets = partitionOffsets == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(partitionOffsets));
        // withRebalance past Long.MAX_VALUE would wrap negative and be rejected here.
        if (generation < 0) {
            throw new IllegalArgumentException("generation must be >= 0, got " + generation);
        }
    }

    /** Build a fresh snapshot for a member that has not committed any offsets yet. */
    public static ConsumerGroupSnapshot fresh(String groupId, String memberId, Set<String> topics) {
        return new ConsumerGroupSnapshot(groupId, memberId, topics, Map.of(), 0L, System.currentTimeMillis());
    }

    /**
     * Return a new snapshot with the partition-offset map replaced (the typical
     * advance-after-commit step). Other fields carry forward unchanged; lastUpdatedMs
     * is refreshed to wall-clock now.
     */
    public ConsumerGroupSnapshot withOffsets(Map<TopicPartitionKey, Long> newOffsets) {
        // Passing null clears the offsets to an empty map.
        return new ConsumerGroupSnapshot(groupId, memberId, topics, newOffsets, generation,
                System.currentTimeMillis());
    }

    /** Return a new snapshot bumped to a new generation (after a rebalance). */
    public ConsumerGroupSnapshot withRebalance(Set<String> newTopics) {
        // Offsets are carried over unchanged, including those for topics dropped from newTopics.
        return new ConsumerGroupSnapshot(groupId, memberId, newTopics, partitionOffsets,
                generation + 1, System.currentTimeMillis());
    }

    /**
     * Composite key for one (topic, partition), serialised as
     * {@code "<topic>#<partition>"}; deserialise via {@link #decode(String)}.
     */
    public record TopicPartitionKey(String topic, int partition) {
        public TopicPartitionKey {
            Objects.requireNonNull(topic, "topic");
            if (partition < 0) {
                throw new IllegalArgumentException("partition must be >= 0, got " + partition);
            }
        }

        public String encode() {
            // E.g. ("orders", 3) encodes to "orders#3".
            return topic + "#" + partition;
        }

        public static TopicPartitionKey decode(String encoded) {
            // The last '#' is used, so topics containing '#' round-trip: "a#b#2" gives topic
            // "a#b", partition 2.
            int hash = encoded.lastIndexOf('#');
            // No '#' or a trailing '#' is rejected. "#2" yields an empty topic, which is accepted;
            // "t#-1" parses but the constructor throws.
            if (hash < 0 || hash == encoded.length() - 1) {
                throw new IllegalArgumentException("malformed TopicPartitionKey: " + encoded);
            }
            String topic = encoded.substring(0, hash);
            int partition;
            try {
                partition = Integer.parseInt(encoded.substring(hash + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("malformed TopicPartitionKey (partition not int): "
                        + encoded, ex);
            }
            return new TopicPartitionKey(topic, partition);
        }
    }
}
