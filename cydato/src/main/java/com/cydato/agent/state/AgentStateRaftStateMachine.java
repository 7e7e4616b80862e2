package com.cydato.agent.state;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state machine for agent state Raft consensus.
 * <p>
 * Applies agent state commands (Checkpoint, PutMemory, ClearMemory, Restore)
 * to maintain a replicated view of all agent state.
 * <p>
 * <strong>Determinism guarantee:</strong> Given the same log, all replicas
 * produce identical state. The apply operation is deterministic — it only
 * modifies in-memory data structures based on the command content.
 * <p>
 * <strong>Thread safety:</strong> Uses {@code ConcurrentHashMap} for
 * lock-free reads.
 *
 * @see AgentStateCommand
 */
public class AgentStateRaftStateMachine {

    private static final Logger log = LoggerFactory.getLogger(AgentStateRaftStateMachine.class);

    /**
     * Replicated agent checkpoints: agentName → AgentCheckpoint.
     * Thread-safe for concurrent reads from query threads.
     */
    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();

    /**
     * Replicated agent memory: agentName → (key → value).
     * Outer map: agent name → inner map.
     * Inner map: memory key → memory value.
     */
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();

    /**
     * The last log index that was applied to this state machine.
     * Entries at or before this index have been applied.
     */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);

    /**
     * The Raft term of the last applied log entry.
     */
    private final AtomicLong lastAppliedTerm = new AtomicLong(0);

    /**
     * The current state machine version (epoch). Incremented on every
     * successful apply and set to the snapshot version on restore.
     */
    private final AtomicLong epoch = new AtomicLong(0);

    /**
     * Total number of commands successfully applied to this state machine.
     */
    private final AtomicLong totalCommandsApplied = new AtomicLong(0);

    /**
     * Applies an agent state command to the state machine.
     * <p>
     * <strong>Determinism:</strong> Given the same command, always produces
     * the same state mutation. No timestamps are used — the commit index is
     * the logical clock.
     * <p>
     * <strong>Idempotency:</strong> Entries at or below the last applied
     * index are skipped, so re-delivering an entry has no effect.
     *
     * @param index   the Raft log index of this command
     * @param term    the Raft term in which this command was proposed
     * @param command the agent state command to apply
     */
    public void apply(long index, long term, AgentStateCommand command) {
        // A null command is rejected before the index check, so it fails even when its index would
        // have been skipped.
        Objects.requireNonNull(command, "command must not be null");

        // Skip if already applied (idempotency guard)
        if (index <= lastAppliedIndex.get()) {
            // lastAppliedIndex starts at -1, so index 0 is the first entry accepted. Any index at
            // or below the last applied one returns here without touching the maps, the term, the
            // epoch or the counters.
            log.debug("Skipping already-applied entry at index {} (last applied: {})",
                    index, lastAppliedIndex.get());
            return;
        }

        // This switch has no default branch, so a new AgentStateCommand type has to get its own
        // case here.
        switch (command) {
            case AgentStateCommand.Checkpoint c -> applyCheckpoint(c);
            case AgentStateCommand.PutMemory pm -> applyPutMemory(pm);
            case AgentStateCommand.ClearMemory cm -> applyClearMemory(cm);
            // Restore replaces both maps and sets epoch to the snapshot version. The increment
            // below then adds one, so restoring a version-7 snapshot leaves epoch at 8.
            case AgentStateCommand.Restore r -> applyRestore(r);
        }

        // The index and term advance only after the mutation returns. If an apply method throws,
        // they stay put and the counters are not bumped, so the same index can be applied again.
        lastAppliedIndex.set(index);
        lastAppliedTerm.set(term);
        epoch.incrementAndGet();
        totalCommandsApplied.incrementAndGet();

        log.debug("Applied agent state command at index {} (term={}, type={}, epoch={})",
                index, term, command.getClass().getSimpleName(), epoch.get());
    }

    /**
     * Returns the checkpoint for the given agent name, if it exists.
     *
     * @param agentName the agent name
     * @return the checkpoint, or {@code Optional.empty()}
     */
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    /**
     * Returns the memory map for the given agent name.
     *
     * @param agentName the agent name
     * @return the memory map, or {@code null} if none exists
     */
    public Map<String, Object> getMemory(String agentName) {
        // This is the live inner map, not a copy, so later applies show through it. It is null
        // when the agent never had memory or after a ClearMemory.
        return memories.get(agentName);
    }

    /**
     * Returns all agent names that have checkpoints.
     *
     * @return the set of agent names
     */
    public Set<String> getCheckpointedAgents() {
        // This is a read-only view over the live key set, so it reflects checkpoints added or
        // restored later.
        return Collections.unmodifiableSet(checkpoints.keySet());
    }

    /**
     * Takes a point-in-time copy of the entire state.
     * <p>
     * The snapshot can be restored via {@link #restore(AgentStateSnapshot)}.
     *
     * @return a snapshot of all checkpoints and memories
     */
    public AgentStateSnapshot snapshot() {
        Map<String, Map<String, Object>> memoriesCopy = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : memories.entrySet()) {
            // Each inner map is copied so later PutMemory calls do not change the snapshot. The
            // memory values themselves are shared with the live state.
            memoriesCopy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }

        // The version is the epoch at the moment of the copy. restore() and apply(Restore) rely on
        // it to set the epoch.
        return new AgentStateSnapshot(
                epoch.get(),
                new HashMap<>(checkpoints),
                memoriesCopy,
                Instant.now()
        );
    }

    /**
     * Restores the state machine from a snapshot.
     * <p>
     * This replaces the entire current state with the data from the snapshot.
     *
     * @param snapshot the snapshot to restore from
     */
    public void restore(AgentStateSnapshot snapshot) {
        // Only the maps and the epoch are replaced. lastAppliedIndex and lastAppliedTerm keep
        // their values. Between clear and putAll, readers can briefly see no checkpoints.
        checkpoints.clear();
        checkpoints.putAll(snapshot.checkpoints());

        memories.clear();
        for (Map.Entry<String, Map<String, Object>> entry : snapshot.memories().entrySet()) {
            // Inner maps are rebuilt as ConcurrentHashMap so later PutMemory calls keep concurrent
            // reads working and do not write into the snapshot's maps.
            memories.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
        }

        epoch.set(snapshot.version());
        log.info("Restored agent state from snapshot: version={}, agents={}",
                snapshot.version(), snapshot.agentCount());
    }

    /**
     * Returns the last applied log index.
     *
     * @return the last applied index
     */
    public long getLastAppliedIndex() {
        return lastAppliedIndex.get();
    }

    /**
     * Returns the term of the last applied entry.
     *
     * @return the last applied term
     */
    public long getLastAppliedTerm() {
        return lastAppliedTerm.get();
    }

    /**
     * Returns the current state machine version (epoch).
     *
     * @return the epoch counter
     */
    public long getEpoch() {
        return epoch.get();
    }

    /**
     * Returns the total number of commands applied.
     *
     * @return the total commands applied
     */
    public long getTotalCommandsApplied() {
        return totalCommandsApplied.get();
    }

    /**
     * Returns the number of agents with checkpoints.
     *
     * @return the number of checkpointed agents
     */
    public int getAgentCount() {
        return checkpoints.size();
    }

    // --- Private apply methods ---

    private void applyCheckpoint(AgentStateCommand.Checkpoint c) {
        // A new checkpoint replaces the agent's previous one outright; nothing from the old one is
        // merged in.
        AgentCheckpoint checkpoint = AgentCheckpoint.of(
                c.agentName(), c.lastEventId(), c.lastOffset(), c.actions());
        checkpoints.put(c.agentName(), checkpoint);
        log.debug("Checkpoint applied for agent '{}' at offset {}",
                c.agentName(), c.lastOffset());
    }

    private void applyPutMemory(AgentStateCommand.PutMemory pm) {
        // The inner map is created on the first put for an agent. ConcurrentHashMap rejects null
        // keys and values, so a PutMemory carrying either throws here.
        memories.computeIfAbsent(pm.agentName(), k -> new ConcurrentHashMap<>())
                .put(pm.key(), pm.value());
    }

    private void applyClearMemory(AgentStateCommand.ClearMemory cm) {
        // This drops the whole inner map rather than emptying it. Clearing an agent with no memory
        // does nothing.
        memories.remove(cm.agentName());
    }

    private void applyRestore(AgentStateCommand.Restore r) {
        restore(r.snapshot());
    }
}
