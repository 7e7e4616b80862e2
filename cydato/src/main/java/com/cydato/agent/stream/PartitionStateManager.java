package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-partition state isolation.
 * <p>
 * An agent may consume from multiple topics/partitions simultaneously. Each partition's
 * state is managed independently so that it can be restored, flushed or discarded
 * when partitions are assigned, revoked or lost.
 * </p>
 *
 * <h3>Architecture</h3>
 * <pre>
 * ┌─────────────────────────────────────────────────────────────────────────┐
 * │                    PartitionStateManager (per agent)                     │
 * │                                                                          │
 * │  partitionStates: Map&lt;"topic:partition", ConcurrentHashMap&lt;String, Object&gt;&gt; │
 * │                                                                          │
 * │  ┌─ order-topic:0 ──→ { order_counts: {...}, last_order: {...} }       │
 * │  ├─ order-topic:1 ──→ { order_counts: {...}, last_order: {...} }       │
 * │  ├─ inventory-topic:0 ──→ { stock_levels: {...}, restock_alerts: [...] }│
 * │  └─ payment-topic:3 ──→ { pending_payments: {...} }                    │
 * │                                                                          │
 * │  onPartitionsAssigned()  ← restore state from Agent_State_Store        │
 * │  onPartitionsRevoked()   ← flush accumulated state to local store      │
 * │  onPartitionsLost()      ← discard state                                │
 * └─────────────────────────────────────────────────────────────────────────┘
 * </pre>
 *
 * <h3>State Lifecycle</h3>
 * <ol>
 *   <li><b>Assignment</b>: Restore partition state from local snapshot + changelog replay</li>
 *   <li><b>Processing</b>: Keyed state writes go to the partition-scoped state map</li>
 *   <li><b>Revocation</b>: Flush all in-memory state for revoked partitions to changelog and local snapshot</li>
 *   <li><b>Lost</b>: Local state is discarded without flushing</li>
 * </ol>
 *
 * <h3>Design Constraints</h3>
 * <ul>
 *   <li>Thread-safe: all state mutations use ConcurrentHashMap</li>
 *   <li>Flush operations are called from rebalance callbacks (must complete synchronously)</li>
 * </ul>
 *
 * @see StateChangelogWriter Changelog writer for durability
 * @see StateChangelogReader Changelog reader for recovery
 * @see AgentStateStore Embedded state store for local persistence
 */
public final class PartitionStateManager {

    private static final Logger log = LoggerFactory.getLogger(PartitionStateManager.class);

    /** Agent that owns this partition state manager. */
    private final String agentName;

    /** Agent state store for local persistence. */
    private final AgentStateStore stateStore;

    /** Per-partition in-memory state: "topic:partition" → { key → value }. */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> partitionStates = new ConcurrentHashMap<>();

    /** Partitions currently owned by this worker. */
    private final Set<String> ownedPartitions = ConcurrentHashMap.newKeySet();

    /** Changelog writer for flushing state to durable storage. */
    private volatile StateChangelogWriter changelogWriter;

    /** Changelog reader for restoring state on partition assignment. */
    private volatile StateChangelogReader changelogReader;

    /**
     * Functional interface for writing state changelog entries.
     */
    @FunctionalInterface
    public interface StateChangelogWriter {
        /**
         * In this class the key is the UTF-8 text "topic:partition:stateKey" and the value is the
         * Jackson JSON encoding of the state value. Every partition of an agent writes to the one
         * topic "__agent/{agent}/partition-state".
         */
        void write(String topic, byte[] key, byte[] value);
    }

    /**
     * Functional interface for reading state changelog entries.
     */
    @FunctionalInterface
    public interface StateChangelogReader {
        /**
         * Each returned event's key becomes the state key unchanged. Its payload is JSON text or
         * the marker "__tombstone__". A null or empty list means there is nothing to replay.
         */
        List<StreamEvent> readPartitionState(String agentName, String topic, int partition);
    }

    /**
     * Writer and reader start null. Until they are set, assignment restores only from the local
     * store and revocation flushes only to it.
     */
    public PartitionStateManager(String agentName, AgentStateStore stateStore) {
        this.agentName = Objects.requireNonNull(agentName);
        this.stateStore = Objects.requireNonNull(stateStore);
    }

    // ── Changelog Integration ───────────────────────────────────────────────

    public void setChangelogWriter(StateChangelogWriter writer) {
        // A null writer turns off changelog flushing. The field is volatile, and each flush reads
        // it once, so one flush uses a single writer throughout.
        this.changelogWriter = writer;
    }

    public void setChangelogReader(StateChangelogReader reader) {
        this.changelogReader = reader;
    }

    // ── Rebalance Lifecycle ─────────────────────────────────────────────────

    /**
     * Called when partitions are assigned to this worker.
     * Restores state for each new partition from the local Agent_State_Store snapshot,
     * then replays any records from the changelog.
     *
     * @param assignedPartitions the list of newly assigned topic-partitions
     */
    public void onPartitionsAssigned(List<TopicPartition> assignedPartitions) {
        // Per partition, the snapshot is restored first and the changelog second, so a changelog
        // value replaces a snapshot value under the same key. A failure in either phase is logged,
        // and the partition stays owned with whatever was restored.
        for (TopicPartition tp : assignedPartitions) {
            String partKey = partitionKey(tp.topic(), tp.partition());

            // Skip if already owned (rebalance reassignment to same worker)
            if (ownedPartitions.contains(partKey)) {
                // The existing map is kept and nothing is restored, so writes not yet flushed are
                // not overwritten by older persisted values.
                log.debug("Partition {}/{} already owned by '{}', state preserved",
                        tp.topic(), tp.partition(), agentName);
                continue;
            }

            // The map is registered before the restore phases fill this same instance. A read from
            // another thread during restore can see only part of the state.
            ownedPartitions.add(partKey);
            ConcurrentHashMap<String, Object> state =
                    partitionStates.computeIfAbsent(partKey, k -> new ConcurrentHashMap<>());

            // Phase 1: Restore from local Agent_State_Store snapshot
            int restoredFromStore = restoreFromStateStore(tp, state);

            // Phase 2: Replay from changelog
            int restoredFromChangelog = 0;
            StateChangelogReader reader = this.changelogReader;
            if (reader != null) {
                try {
                    List<StreamEvent> changelog = reader.readPartitionState(
                            agentName, tp.topic(), tp.partition());
                    restoredFromChangelog = restoreFromChangelog(partKey, state, changelog);
                } catch (Exception e) {
                    log.warn("Failed to restore state from changelog for {}/{}: {}",
                            tp.topic(), tp.partition(), e.getMessage());
                }
            }

            // Counts are puts, not distinct keys, and tombstones are not counted. Example: 3
            // entries from the store plus 2 from the changelog, one sharing a key, logs 5 while
            // the map holds 4.
            int total = restoredFromStore + restoredFromChangelog;
            if (total > 0) {
                log.info("Partition {}/{} assigned to '{}': restored {} entries " +
                                "({}  from local store, {} from changelog)",
                        tp.topic(), tp.partition(), agentName, total,
                        restoredFromStore, restoredFromChangelog);
            } else {
                log.debug("Partition {}/{} assigned to '{}': no state to restore, starting fresh",
                        tp.topic(), tp.partition(), agentName);
            }
        }
    }

    /**
     * Called when partitions are revoked from this worker (rebalance in progress).
     * Flushes all accumulated state for revoked partitions to the changelog
     * and to the local Agent_State_Store.
     *
     * @param revokedPartitions the list of topic-partitions being revoked
     */
    public void onPartitionsRevoked(List<TopicPartition> revokedPartitions) {
        for (TopicPartition tp : revokedPartitions) {
            String partKey = partitionKey(tp.topic(), tp.partition());

            // The map is detached before flushing, so the flush works on a map that getState no
            // longer reaches.
            ConcurrentHashMap<String, Object> state = partitionStates.remove(partKey);
            ownedPartitions.remove(partKey);

            // An unknown partition loses ownership, and nothing is written for it. An empty one is
            // still flushed, so keys removed since the last flush are dropped from the stores.
            if (state == null) continue;

            // Flush to changelog
            flushToChangelog(tp, state);

            // Flush to local Agent_State_Store
            flushToStateStore(tp, state);

            // The size is that of the detached map, so later puts to this partition are not
            // included.
            log.info("Partition {}/{} revoked from '{}': flushed {} state entries",
                    tp.topic(), tp.partition(), agentName, state.size());
        }
    }

    /**
     * Called when partitions are lost.
     * Discards local state without flushing.
     *
     * @param lostPartitions the list of topic-partitions that were lost
     */
    public void onPartitionsLost(List<TopicPartition> lostPartitions) {
        for (TopicPartition tp : lostPartitions) {
            String partKey = partitionKey(tp.topic(), tp.partition());
            // Nothing in the local store is cleared, so the last flushed snapshot is what a later
            // assignment restores.
            partitionStates.remove(partKey);
            ownedPartitions.remove(partKey);

            log.warn("Partition {}/{} lost from '{}': local state discarded (no flush possible)",
                    tp.topic(), tp.partition(), agentName);
        }
    }

    // ── State Access (per-partition) ────────────────────────────────────────

    /**
     * Puts a state value scoped to a specific topic-partition.
     *
     * @param topic     the topic containing the partition
     * @param partition the partition number
     * @param key       the state key (e.g., "order_counts", "customer:C-001")
     * @param value     the state value
     */
    public void putState(String topic, int partition, String key, Object value) {
        // A map is created here without adding the partition to ownedPartitions. ConcurrentHashMap
        // throws NullPointerException for a null key or value.
        String partKey = partitionKey(topic, partition);
        // Auto-initialize if no state map exists for this partition yet
        ConcurrentHashMap<String, Object> state =
                partitionStates.computeIfAbsent(partKey, k -> new ConcurrentHashMap<>());

        state.put(key, value);
    }

    /**
     * Gets a state value scoped to a specific topic-partition.
     *
     * @param topic     the topic containing the partition
     * @param partition the partition number
     * @param key       the state key
     * @return the state value, or null if not present
     */
    @SuppressWarnings("unchecked")
    public <T> T getState(String topic, int partition, String key) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        // The cast is unchecked, so a type mismatch shows up as ClassCastException at the caller.
        // Values replayed from the changelog are Jackson's generic types, not their original
        // classes.
        return state != null ? (T) state.get(key) : null;
    }

    /**
     * Removes a state entry scoped to a specific topic-partition.
     *
     * @param topic     the topic containing the partition
     * @param partition the partition number
     * @param key       the state key to remove
     */
    public void removeState(String topic, int partition, String key) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        if (state != null) {
            state.remove(key);
        }
    }

    /**
     * Returns all state keys for a specific partition.
     *
     * @param topic     the topic
     * @param partition the partition number
     * @return unmodifiable set of state keys
     */
    public Set<String> stateKeys(String topic, int partition) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        // This is a live read-only view. It keeps pointing at the old map after the partition is
        // revoked or lost.
        return state != null ? Collections.unmodifiableSet(state.keySet()) : Set.of();
    }

    /**
     * Returns the total number of state entries across all partitions.
     */
    public int totalStateEntries() {
        int total = 0;
        // Concurrent writes can make the sum a mix of before and after states.
        for (ConcurrentHashMap<String, Object> state : partitionStates.values()) {
            total += state.size();
        }
        return total;
    }

    /**
     * Returns the set of partition keys currently owned by this worker.
     *
     * @return unmodifiable set of "topic:partition" keys
     */
    public Set<String> ownedPartitions() {
        // This is a live view that follows later assignments and revocations.
        return Collections.unmodifiableSet(ownedPartitions);
    }

    // ── Internal Methods ────────────────────────────────────────────────────

    /**
     * Restores partition state from the local Agent_State_Store snapshot.
     * State keys are prefixed with "__partition/{agent}/{topic}/{partition}/" in the store.
     */
    private int restoreFromStateStore(TopicPartition tp, ConcurrentHashMap<String, Object> state) {
        // The trailing slash keeps partition 1 from matching partition 10: "__partition/a/t/1/" is
        // not a prefix of "__partition/a/t/10/x". The format must match the keys built in
        // flushToStateStore.
        String prefix = "__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/";
        try {
            // The agent's whole memory is scanned for every assigned partition, so the cost grows
            // with the agent's total entry count.
            Map<String, Object> agentMemory = stateStore.getMemory(agentName);
            if (agentMemory == null || agentMemory.isEmpty()) return 0;

            int count = 0;
            for (Map.Entry<String, Object> entry : agentMemory.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    String localKey = entry.getKey().substring(prefix.length());
                    state.put(localKey, entry.getValue());
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            log.warn("Failed to restore from local state store for {}/{}: {}",
                    tp.topic(), tp.partition(), e.getMessage());
            return 0;
        }
    }

    /**
     * Restores partition state from changelog records.
     * Each record contains key=stateKey, value=JSON-encoded state value.
     * Later records override earlier ones.
     */
    private int restoreFromChangelog(String partKey, ConcurrentHashMap<String, Object> state,
                                      List<StreamEvent> changelog) {
        // A null or empty changelog restores nothing.
        if (changelog == null || changelog.isEmpty()) return 0;

        int count = 0;
        for (StreamEvent event : changelog) {
            try {
                // Events with a null key or an empty payload are skipped without counting. A
                // tombstone also removes keys restored from the snapshot.
                if (event.getKey() != null && event.payloadLength() > 0) {
                    String stateKey = event.getKey();
                    String payload = new String(event.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8);

                    // Tombstone marker payload → remove key
                    if (payload.equals("__tombstone__")) {
                        state.remove(stateKey);
                    } else {
                        // Reading into Object.class gives Jackson's default types: LinkedHashMap
                        // for objects, ArrayList for arrays, and Integer, Long or Double for
                        // numbers.
                        ObjectMapper mapper = new ObjectMapper();
                        Object value = mapper.readValue(payload, Object.class);
                        state.put(stateKey, value);
                        count++;
                    }
                }
            } catch (Exception e) {
                // One unreadable entry does not stop the replay of the entries after it.
                log.debug("Skipping unreadable changelog entry for {}: {}", partKey, e.getMessage());
            }
        }
        return count;
    }

    /**
     * Flushes all partition state to the changelog.
     */
    private void flushToChangelog(TopicPartition tp, Map<String, Object> state) {
        StateChangelogWriter writer = this.changelogWriter;
        if (writer == null) return;

        try {
            String stateTopicName = "__agent/" + agentName + "/partition-state";
            ObjectMapper mapper = new ObjectMapper();

            // A key removed since the last flush gets a tombstone, so a replay does not restore it.
            for (String removed : removedSinceLastFlush(tp, state)) {
                String removedKey = tp.topic() + ":" + tp.partition() + ":" + removed;
                writer.write(stateTopicName, removedKey.getBytes(StandardCharsets.UTF_8), "__tombstone__".getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, Object> entry : state.entrySet()) {
                // Example: topic "orders", partition 2, key "order_counts" gives
                // "orders:2:order_counts".
                String compositeKey = tp.topic() + ":" + tp.partition() + ":" + entry.getKey();
                byte[] keyBytes = compositeKey.getBytes(java.nio.charset.StandardCharsets.UTF_8);

                // The try block covers the whole loop. A serialization or write failure stops the
                // remaining entries of this partition, while entries already written stay written.
                byte[] valueBytes = mapper.writeValueAsBytes(entry.getValue());

                writer.write(stateTopicName, keyBytes, valueBytes);
            }
        } catch (Exception e) {
            log.error("Failed to flush partition state to changelog for {}/{}: {}",
                    tp.topic(), tp.partition(), e.getMessage());
        }
    }

    /**
     * Flushes partition state to the local Agent_State_Store.
     */
    private void flushToStateStore(TopicPartition tp, Map<String, Object> state) {
        // Exceptions from putMemory are not caught here. They leave onPartitionsRevoked before
        // later partitions in the list are handled. A key removed since the last flush is dropped
        // from the store first, so a later assignment does not restore it.
        Map<String, Object> agentMemory = stateStore.getMemory(agentName);
        for (String removed : removedSinceLastFlush(tp, state)) {
            agentMemory.remove("__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/" + removed);
        }
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            // This must produce the same prefix that restoreFromStateStore looks for.
            String fullKey = "__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/" + entry.getKey();
            stateStore.putMemory(agentName, fullKey, entry.getValue());
        }
    }

    /**
     * Keys of this partition in the local store that its state no longer holds.
     */
    private List<String> removedSinceLastFlush(TopicPartition tp, Map<String, Object> state) {
        String prefix = "__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/";
        Map<String, Object> agentMemory = stateStore.getMemory(agentName);
        if (agentMemory == null) return List.of();
        return agentMemory.keySet().stream().filter(k -> k.startsWith(prefix))
                .map(k -> k.substring(prefix.length())).filter(k -> !state.containsKey(k)).toList();
    }

    /**
     * Example: "order-topic" and 0 give "order-topic:0".
     */
    private static String partitionKey(String topic, int partition) {
        return topic + ":" + partition;
    }

    // ── Inner Types ─────────────────────────────────────────────────────────

    /**
     * Represents a topic-partition pair.
     */
    public record TopicPartition(String topic, int partition) {}
}
