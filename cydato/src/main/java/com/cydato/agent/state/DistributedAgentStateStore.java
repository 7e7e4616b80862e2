package com.cydato.agent.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.replication.RaftLogEntry;
import com.cydato.core.replication.RaftTransport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A distributed agent state store that replicates all checkpoint and memory
 * operations through a Raft-based state machine before acknowledging.
 * <p>
 * When replication is enabled, every write goes through Raft consensus:
 * the command is replicated to a majority of nodes before the write is
 * applied and acknowledged to the caller.
 * <p>
 * When replication is disabled, commands are applied directly to the
 * in-memory state machine without any replication.
 *
 * <h3>Network partition behavior:</h3>
 * If a leader is partitioned from the majority:
 * <ul>
 *   <li>It cannot commit new entries (majority unreachable)</li>
 *   <li>Its in-flight proposals time out and are NOT acknowledged</li>
 * </ul>
 *
 * <h3>Thread safety:</h3>
 * Reads delegate to {@link AgentStateRaftStateMachine}, which uses
 * {@code ConcurrentHashMap} for state storage.
 *
 * @see AgentStateRaftStateMachine
 */
public class DistributedAgentStateStore implements AgentStateStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DistributedAgentStateStore.class);

    /** The Raft state machine that replicates operations. */
    private final AgentStateRaftStateMachine stateMachine;

    /** Replication configuration. */
    private final AgentStateReplicationConfig config;

    /** Registered followers for replication. */
    private final List<FollowerPeer> peers = new CopyOnWriteArrayList<>();

    /** The current Raft term of the leader. */
    private final AtomicLong currentTerm = new AtomicLong(1);

    /** The next log index to propose. */
    private final AtomicLong nextLogIndex = new AtomicLong(0);

    /** Whether this instance considers itself the leader. */
    private volatile boolean isLeader = false;

    /** Periodic snapshot timer for state machine compaction. */
    private final ScheduledExecutorService snapshotTimer;

    /** Last periodic snapshot taken. */
    private volatile AgentStateSnapshot lastSnapshot;

    /**
     * Optional Write-Ahead Log for durable command persistence.
     * When enabled, all committed commands are appended to the WAL
     * before being applied to the state machine.
     */
    private volatile WriteAheadLog wal;

    /**
     * Optional persistence for state machine snapshots.
     * When enabled, periodic snapshots are also written to disk.
     */
    private volatile SnapshotPersistence snapshotPersistence;

    /** Total commands proposed (for metrics). */
    private final AtomicLong totalCommandsProposed = new AtomicLong(0);

    /** Total commands committed (for metrics). */
    private final AtomicLong totalCommandsCommitted = new AtomicLong(0);

    // --- Constructor ---

    /**
     * Creates a new distributed agent state store with the given configuration.
     *
     * @param config the replication configuration
     */
    public DistributedAgentStateStore(AgentStateReplicationConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // The state machine is created here and only mutated through proposeAndWait, which makes
        // this store the sole writer.
        this.stateMachine = new AgentStateRaftStateMachine();

        // Start periodic snapshot timer
        this.snapshotTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-state-snapshot-timer");
            t.setDaemon(true);
            return t;
        });

        // An interval of zero or less turns off periodic snapshots. close() still takes one final
        // snapshot.
        if (config.snapshotIntervalMs() > 0) {
            snapshotTimer.scheduleAtFixedRate(
                    this::takeSnapshot,
                    config.snapshotIntervalMs(),
                    config.snapshotIntervalMs(),
                    TimeUnit.MILLISECONDS);
        }

        log.info("DistributedAgentStateStore initialized (RF={}, snapshotInterval={}ms, timeout={}ms)",
                config.replicationFactor(),
                config.snapshotIntervalMs(),
                config.replicationTimeoutMs());
    }

    // --- WAL and snapshot persistence setup ---

    /**
     * Enables Write-Ahead Logging for durable command persistence.
     * <p>
     * When enabled, all committed commands are appended to the WAL
     * before being applied to the state machine.
     *
     * @param walDir      the directory to store WAL files
     * @param fsyncEnabled whether to fsync after each write
     * @throws IOException if the WAL directory cannot be created
     */
    public void enableWal(java.nio.file.Path walDir, boolean fsyncEnabled) throws IOException {
        this.wal = new WriteAheadLog(walDir, fsyncEnabled);
        log.info("WAL enabled at {}", walDir);
    }

    /**
     * Returns the WAL instance, or null if WAL is not enabled.
     *
     * @return the WAL, or null
     */
    public WriteAheadLog getWal() {
        return wal;
    }

    /**
     * Enables snapshot persistence to disk.
     * <p>
     * When enabled, periodic snapshots are written to disk.
     *
     * @param dataDir the directory for snapshot files
     * @throws IOException if the directory cannot be created
     */
    public void enableSnapshotPersistence(java.nio.file.Path dataDir) throws IOException {
        this.snapshotPersistence = new SnapshotPersistence(dataDir);
        log.info("Snapshot persistence enabled at {}", dataDir);
    }

    /**
     * Returns the snapshot persistence instance, or null if not enabled.
     *
     * @return the snapshot persistence, or null
     */
    public SnapshotPersistence getSnapshotPersistence() {
        return snapshotPersistence;
    }

    // --- AgentStateStore implementation (delegating with replication) ---

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions) {
        AgentStateCommand command = new AgentStateCommand.Checkpoint(
                agentName,
                lastEvent.getId(),
                lastEvent.getOffset(),
                actions
        );

        // lastEvent must not be null; its id and offset are read before anything is proposed.
        proposeAndWait(command);
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return stateMachine.getCheckpoint(agentName);
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // This returns the state machine's live map, not a replicated copy.
        return stateMachine.getMemory(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        AgentStateCommand command = new AgentStateCommand.PutMemory(agentName, key, value);
        proposeAndWait(command);
    }

    @Override
    public void clearMemory(String agentName) {
        AgentStateCommand command = new AgentStateCommand.ClearMemory(agentName);
        proposeAndWait(command);
    }

    @Override
    public AgentStateSnapshot snapshot() {
        // This only reads local state; nothing is proposed or replicated.
        return stateMachine.snapshot();
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        AgentStateCommand command = new AgentStateCommand.Restore(snapshot);
        // A restore is replicated like any other write. The whole snapshot is serialized into the
        // entry sent to each peer.
        proposeAndWait(command);
    }

    // --- Replication management ---

    /**
     * Marks this store as the leader for the given term.
     * <p>
     * After becoming leader, all writes go through Raft replication.
     *
     * @param term the Raft term this node leads
     */
    public void becomeLeader(long term) {
        // The term is taken as given; nothing checks that it is higher than the current one.
        currentTerm.set(term);
        isLeader = true;

        // Initialize follower state for nextIndex tracking
        long nextIdx = nextLogIndex.get();
        for (FollowerPeer peer : peers) {
            // Every peer restarts from this node's next index, whatever it had acknowledged
            // before.
            peer.nextIndex.set(nextIdx);
        }

        log.info("Agent state store became leader (term={}, peers={})", term, peers.size());
    }

    /**
     * Marks this store as a follower (steps down from leader).
     */
    public void stepDown() {
        // Stepping down leaves nextLogIndex and the term unchanged. Only the write fence in
        // proposeAndWait changes behaviour.
        isLeader = false;
        log.info("Agent state store stepped down from leader");
    }

    /**
     * Adds a peer for replication.
     * <p>
     * Each peer uses a {@link RaftTransport} for network communication.
     * <p>
     * The peer configuration is persisted to disk (if snapshot persistence
     * is enabled).
     *
     * @param peerId    the peer's node ID
     * @param transport the transport for sending messages to this peer
     */
    public void addPeer(String peerId, RaftTransport transport) {
        // A new peer starts at the current next index, so it is only sent entries proposed after
        // it joins.
        peers.add(new FollowerPeer(peerId, transport, nextLogIndex.get(), config.compressionEnabled()));
        log.info("Added agent state peer {} (total peers: {})", peerId, peers.size());

        // Persist the updated peer list
        persistPeerConfig();
    }

    /**
     * Removes a peer from replication.
     * <p>
     * The peer configuration change is persisted to disk.
     *
     * @param peerId the peer's node ID
     * @return true if the peer was found and removed
     */
    public boolean removePeer(String peerId) {
        // Every peer with this id is removed, not just the first one.
        boolean removed = peers.removeIf(p -> p.peerId.equals(peerId));
        if (removed) {
            log.info("Removed agent state peer {} (total peers: {})", peerId, peers.size());
            persistPeerConfig();
        }
        return removed;
    }

    /**
     * Returns the persisted peer configuration from disk.
     * <p>
     * Returns an empty list if snapshot persistence is not enabled or
     * the peers cannot be loaded.
     *
     * @return list of persisted peer IDs
     */
    public List<String> getPersistedPeerIds() {
        // The volatile field is read once, so the null check and the call use the same instance
        // even if persistence is enabled concurrently.
        SnapshotPersistence sp = snapshotPersistence;
        if (sp != null) {
            try {
                return sp.loadPeers();
            } catch (IOException e) {
                log.warn("Failed to load persisted peers: {}", e.getMessage());
            }
        }
        return List.of();
    }

    /**
     * Persists the current peer configuration to disk.
     * Called automatically after addPeer/removePeer.
     */
    private void persistPeerConfig() {
        SnapshotPersistence sp = snapshotPersistence;
        if (sp != null) {
            try {
                List<String> peerIds = peers.stream().map(p -> p.peerId).toList();
                sp.savePeers(peerIds);
            } catch (IOException e) {
                log.warn("Failed to persist peer configuration: {}", e.getMessage());
            }
        }
    }

    /**
     * Returns the current resume offsets for all agents, taken from the
     * last replicated checkpoint of each agent.
     *
     * @return map of agent name → last consumed offset
     */
    public Map<String, Long> getResumeOffsets() {
        Map<String, Long> offsets = new HashMap<>();
        for (String agent : stateMachine.getCheckpointedAgents()) {
            // A restore can clear checkpoints between listing the names and looking them up, so a
            // missing checkpoint is skipped rather than failing.
            stateMachine.getCheckpoint(agent).ifPresent(cp ->
                    offsets.put(agent, cp.lastOffset()));
        }
        return offsets;
    }

    /**
     * Returns the set of checkpointed agent names.
     *
     * @return the set of agent names
     */
    public Set<String> getCheckpointedAgents() {
        return stateMachine.getCheckpointedAgents();
    }

    // --- Snapshot management ---

    /**
     * Takes a snapshot of the state machine, persists it if enabled and
     * truncates the WAL if enabled.
     */
    public synchronized void takeSnapshot() {
        try {
            // The snapshot is persisted first and the WAL is truncated afterwards. If the snapshot
            // is not persisted the WAL is kept; a failed truncation is logged.
            AgentStateSnapshot snap = stateMachine.snapshot();
            this.lastSnapshot = snap;

            // Persist snapshot to disk if enabled
            SnapshotPersistence sp = snapshotPersistence;
            boolean persisted = false;
            if (sp != null) {
                try {
                    sp.saveSnapshot(snap);
                    persisted = true;
                } catch (IOException e) {
                    log.warn("Failed to persist snapshot to disk: {}", e.getMessage());
                }
            }

            // Truncate WAL after snapshot (all entries up to this point
            // are now covered by the snapshot, so they can be deleted)
            WriteAheadLog walRef = wal;
            if (walRef != null && persisted) {
                try {
                    walRef.truncate();
                } catch (IOException e) {
                    log.warn("Failed to truncate WAL after snapshot: {}", e.getMessage());
                }
            }

            log.debug("Agent state snapshot taken: version={}, agents={}",
                    snap.version(), snap.agentCount());
        } catch (Exception e) {
            log.error("Failed to take agent state snapshot", e);
        }
    }

    /**
     * Returns the last snapshot taken, or null if none has been taken.
     *
     * @return the last snapshot, or null
     */
    public AgentStateSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    // --- Accessors ---

    /**
     * Returns whether this store is currently the leader.
     *
     * @return true if this node is the leader
     */
    public boolean isLeader() {
        return isLeader;
    }

    /**
     * Returns the current Raft term.
     *
     * @return the current term
     */
    public long getCurrentTerm() {
        return currentTerm.get();
    }

    /**
     * Returns the total number of commands proposed (for metrics).
     *
     * @return the total commands proposed
     */
    public long getTotalCommandsProposed() {
        return totalCommandsProposed.get();
    }

    /**
     * Returns the total number of commands committed (for metrics).
     *
     * @return the total commands committed
     */
    public long getTotalCommandsCommitted() {
        return totalCommandsCommitted.get();
    }

    /**
     * Returns the current replication configuration.
     *
     * @return the config
     */
    public AgentStateReplicationConfig getConfig() {
        return config;
    }

    /**
     * Returns the underlying state machine for direct queries.
     *
     * @return the state machine
     */
    public AgentStateRaftStateMachine getStateMachine() {
        return stateMachine;
    }

    /**
     * Takes a final snapshot, stops the snapshot timer and closes the WAL.
     */
    @Override
    public void close() {
        // Take a final snapshot before closing
        takeSnapshot();

        // The final snapshot above runs before shutdown, so it may overlap a timer run that is
        // already in progress.
        snapshotTimer.shutdown();
        try {
            // Waits up to 5 seconds for a running snapshot to finish before interrupting it.
            if (!snapshotTimer.awaitTermination(5, TimeUnit.SECONDS)) {
                snapshotTimer.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees the interrupt after cleanup.
            snapshotTimer.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // Close WAL if enabled
        WriteAheadLog walRef = wal;
        if (walRef != null) {
            try {
                walRef.close();
            } catch (java.io.IOException e) {
                log.warn("Failed to close WAL: {}", e.getMessage());
            }
        }

        log.info("DistributedAgentStateStore closed. Commands proposed: {}, committed: {}, agents: {}",
                totalCommandsProposed.get(),
                totalCommandsCommitted.get(),
                stateMachine.getAgentCount());
    }

    // --- Private replication logic ---

    /**
     * Proposes a command through the Raft protocol and waits for commit.
     * <p>
     * If replication is disabled, the command is applied without replication.
     * <p>
     * If replication is enabled and this node is not the leader, an
     * exception is thrown.
     *
     * @param command the command to propose
     * @throws AgentStateReplicationException if the command cannot be committed
     */
    private synchronized void proposeAndWait(AgentStateCommand command) {
        // Fail loudly if this replicated node has lost leadership. Without
        // this fence a demoted/follower node would keep mutating its in-memory
        // state machine with no replication at all — a split-brain write.
        if (config.isReplicationEnabled() && !isLeader) {
            // This fence only applies with replication on. With replication off, any node applies
            // writes directly, leader or not.
            throw new AgentStateReplicationException(
                    "not leader — refusing agent state write "
                            + "(a demoted/follower node must not commit)");
        }

        // The index is taken before replication. A rejected write still uses it up, so after a
        // failed write at 4 the next one gets 5 and lastAppliedIndex jumps from 3 to 5.
        long logIndex = nextLogIndex.getAndIncrement();
        long term = currentTerm.get();

        // Every attempt is counted here, but only applied writes are counted as committed. The gap
        // between the two counters is the number of rejected writes.
        totalCommandsProposed.incrementAndGet();

        // Replication is enabled: replicate to followers and wait for majority.
        // An entry that cannot reach quorum is never applied; the failure is
        // surfaced to the caller so the write is never acknowledged.
        if (config.isReplicationEnabled() && !replicateToFollowers(logIndex, term, command)) {
            // A rejected write is never added to the WAL or applied, though followers that acked
            // it may already hold the entry.
            throw new AgentStateReplicationException(
                    "agent state write at index " + logIndex + " did not reach a majority quorum "
                            + "(RF=" + config.replicationFactor()
                            + ", peers=" + peers.size() + ")");
        }

        // Append to WAL before applying (write-ahead guarantee)
        WriteAheadLog walRef = wal;
        // The WAL is written after quorum and before apply. A WAL failure throws, so the write is
        // not applied locally even if followers already accepted it.
        if (walRef != null) {
            try {
                walRef.append(logIndex, term, command);
            } catch (java.io.IOException e) {
                log.error("WAL write failed at index {}: {}", logIndex, e.getMessage());
                throw new AgentStateReplicationException("WAL write failed", e);
            }
        }

        stateMachine.apply(logIndex, term, command);
        totalCommandsCommitted.incrementAndGet();
    }

    /**
     * Replicates a command to followers and waits for a majority to acknowledge.
     * <p>
     * Sends AppendEntries RPCs to all followers in parallel. The command is
     * considered committed when a majority (including the leader) have
     * acknowledged replication.
     * <p>
     * <strong>Timeout handling:</strong> If the replication timeout expires
     * before a majority is reached, the command is NOT committed and the
     * method returns false.
     * <p>
     * <strong>Network partition behavior:</strong> If the leader is partitioned
     * from the majority, no acks will be received and the method will timeout.
     *
     * @param logIndex the log index of the command
     * @param term     the term of the command
     * @param command  the command to replicate
     * @return true if committed to a majority, false otherwise
     */
    private boolean replicateToFollowers(long logIndex, long term, AgentStateCommand command) {
        // This is a strict majority of the replication factor: RF 3 needs 2, RF 4 needs 3, RF 1
        // needs 1.
        int requiredAcks = config.replicationFactor() / 2 + 1;
        int leaderAck = 1; // Leader is always self-ack

        // This path is taken when RF is 1 or less. The write succeeds without waiting for any
        // follower.
        if (leaderAck >= requiredAcks) {
            // The leader alone is a majority — still send to followers,
            // but do not wait for their acks
            for (FollowerPeer peer : peers) {
                // These futures are not awaited; failures only show up through the warning logged
                // in replicateAsync.
                peer.replicateAsync(logIndex, term, command);
            }
            return true;
        }

        // Calculate how many follower acks we need
        int additionalAcksNeeded = requiredAcks - leaderAck;

        // Send to all followers and wait for the required number of follower acks
        long deadline = System.currentTimeMillis() + config.replicationTimeoutMs();
        // Acks are awaited in peer order. A slow peer early in the list holds up the loop even if
        // later peers have already acked, but the shared deadline bounds the total wait.
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(peers.size());

        for (FollowerPeer peer : peers) {
            CompletableFuture<Boolean> future = peer.replicateAsync(logIndex, term, command);
            futures.add(future);
        }

        // Wait for enough acks or timeout
        int acksReceived = 0;
        for (CompletableFuture<Boolean> future : futures) {
            long remaining = deadline - System.currentTimeMillis();
            // The deadline covers all peers together, not each one separately.
            if (remaining <= 0) break;

            try {
                Boolean ack = future.get(remaining, TimeUnit.MILLISECONDS);
                if (Boolean.TRUE.equals(ack)) {
                    acksReceived++;
                    if (acksReceived >= additionalAcksNeeded) {
                        return true; // Majority reached
                    }
                }
            } catch (TimeoutException e) {
                log.warn("Agent state replication timeout at index {}", logIndex);
                // A single timeout ends the wait for all remaining peers, even ones that may
                // already have acked.
                break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AgentStateReplicationException("Interrupted during agent state replication at index " + logIndex, e);
            } catch (ExecutionException e) {
                // replicateAsync already turns transport failures into false, so this mainly
                // catches failures raised outside that chain.
                log.warn("Agent state replication failed for index {}: {}",
                        logIndex, e.getCause().getMessage());
                // Continue with other followers
            }
        }

        // No quorum → the write is NOT acknowledged. Proceeding on the
        // leader alone would let an isolated leader acknowledge writes
        // that a majority will never contain — a split-brain violation.
        boolean quorum = acksReceived >= additionalAcksNeeded;
        if (!quorum) {
            log.warn("Agent state replication: only {}/{} acks for index {} — REJECTING write (no quorum)",
                    acksReceived + leaderAck, requiredAcks, logIndex);
        }
        return quorum;
    }

    // --- Nested types ---

    /**
     * Represents a peer (follower) in the replication cluster.
     * <p>
     * Uses a {@link RaftTransport} for sending messages.
     */
    static class FollowerPeer {
        final String peerId;
        final RaftTransport transport;
        /**
         * nextIndex only moves forward on success. It is reset by becomeLeader.
         */
        final AtomicLong nextIndex;

        /** Whether replicated command payloads are compressed with GZIP. */
        final boolean compressionEnabled;

        FollowerPeer(String peerId, RaftTransport transport, long nextIndex, boolean compressionEnabled) {
            this.peerId = peerId;
            this.transport = transport;
            this.nextIndex = new AtomicLong(nextIndex);
            this.compressionEnabled = compressionEnabled;
        }

        FollowerPeer(String peerId, RaftTransport transport, long nextIndex) {
            this(peerId, transport, nextIndex, false);
        }

        /**
         * Sends an AppendEntries RPC with the command payload.
         * <p>
         * The command is serialized as the payload of a RaftLogEntry.
         *
         * @param logIndex the log index of the command
         * @param term     the term of the command
         * @param command  the command to replicate
         * @return a future that completes with true if the follower acknowledged
         */
        CompletableFuture<Boolean> replicateAsync(long logIndex, long term, AgentStateCommand command) {
            // Create a synthetic RaftLogEntry that carries the serialized command
            // as the JSON payload of a single event.
            StreamEvent stateEvent = StreamEvent.builder()
                    .id("agent-state-" + logIndex)
                    .topic("__agent_state")
                    .type(command.getClass().getSimpleName())
                    .key(extractAgentName(command))
                    .payload(compressIfEnabled(serializeCommand(command), compressionEnabled))
                    .build();

            RaftLogEntry entry = RaftLogEntry.of(
                    term,
                    logIndex,
                    "__agent_state",
                    0,
                    List.of(stateEvent)
            );

            return transport.appendEntries(peerId, term, "leader",
                            nextIndex.get() - 1, 0, List.of(entry), logIndex)
                    .thenApply(response -> {
                        if (response != null && response.success()) {
                            // Taking the max keeps nextIndex from moving backwards when an ack for
                            // an earlier index arrives after a later one.
                            nextIndex.updateAndGet(cur -> Math.max(cur, logIndex + 1));
                            return true;
                        }
                        return false;
                    })
                    .exceptionally(ex -> {
                        log.warn("Failed to replicate agent state to peer {}: {}",
                                peerId, ex.getMessage());
                        return false;
                    });
        }

        private static String extractAgentName(AgentStateCommand command) {
            return switch (command) {
                case AgentStateCommand.Checkpoint c -> c.agentName();
                case AgentStateCommand.PutMemory pm -> pm.agentName();
                case AgentStateCommand.ClearMemory cm -> cm.agentName();
                // A restore is not tied to one agent, so it gets a fixed key.
                case AgentStateCommand.Restore r -> "__restore__";
            };
        }

        /** Jackson mapper for command serialization. */
        private static final ObjectMapper CMD_MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        /**
         * Compresses a byte array using GZIP if compression is enabled
         * and the payload is at least 1024 bytes.
         * <p>
         * When compression is disabled or the payload is small, the
         * original data is returned unchanged.
         *
         * @param data            the raw payload
         * @param compressionEnabled whether compression is active
         * @return the compressed payload, or the original if compression
         *         is disabled or didn't help
         */
        private static byte[] compressIfEnabled(byte[] data, boolean compressionEnabled) {
            // Payloads under 1024 bytes are never compressed, so one peer can receive both raw and
            // GZIP payloads depending on size.
            if (!compressionEnabled || data.length < 1024) {
                // Skip compression for small payloads — overhead isn't worth it
                return data;
            }

            try {
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(data.length);
                // The GZIP stream has to be closed before the buffer is read, because closing
                // writes the trailer; reading it inside the try would give a truncated stream.
                try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(baos)) {
                    gzip.write(data);
                }
                byte[] compressed = baos.toByteArray();

                // Only use compressed output if it's actually smaller
                if (compressed.length >= data.length) {
                    return data;
                }
                return compressed;
            } catch (java.io.IOException e) {
                // Compression failed — return uncompressed as fallback
                return data;
            }
        }

        /**
         * Serializes an AgentStateCommand to JSON bytes using a
         * "version" + "type" envelope format.
         */
        private static byte[] serializeCommand(AgentStateCommand command) {
            try {
                Map<String, Object> envelope = new java.util.LinkedHashMap<>();
                // A LinkedHashMap keeps version and type first in the JSON output.
                envelope.put("version", 1);
                switch (command) {
                    case AgentStateCommand.Checkpoint c -> {
                        envelope.put("type", "Checkpoint");
                        envelope.put("agentName", c.agentName());
                        envelope.put("lastEventId", c.lastEventId());
                        envelope.put("lastOffset", c.lastOffset());
                        envelope.put("actions", c.actions());
                    }
                    case AgentStateCommand.PutMemory pm -> {
                        envelope.put("type", "PutMemory");
                        envelope.put("agentName", pm.agentName());
                        envelope.put("key", pm.key());
                        envelope.put("value", pm.value());
                    }
                    case AgentStateCommand.ClearMemory cm -> {
                        envelope.put("type", "ClearMemory");
                        envelope.put("agentName", cm.agentName());
                    }
                    case AgentStateCommand.Restore r -> {
                        envelope.put("type", "Restore");
                        envelope.put("snapshot", r.snapshot());
                    }
                }
                return CMD_MAPPER.writeValueAsBytes(envelope);
            } catch (Exception e) {
                // This is thrown synchronously from replicateAsync, so it escapes proposeAndWait
                // after the log index has already been used up.
                throw new AgentStateReplicationException(
                        "Failed to serialize agent state command: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Exception thrown when agent state replication fails.
     */
    public static class AgentStateReplicationException extends RuntimeException {
        public AgentStateReplicationException(String message) {
            super(message);
        }

        public AgentStateReplicationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
