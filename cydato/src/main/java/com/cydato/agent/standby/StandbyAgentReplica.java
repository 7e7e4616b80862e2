package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a standby (replica) agent instance ready to be promoted
 * to active processing if the primary agent fails.
 * <p>
 * Standby replicas track the primary's heartbeats and replicated checkpoint
 * offsets, from which the replication lag is derived.
 */
public class StandbyAgentReplica {
    private static final Logger log = LoggerFactory.getLogger(StandbyAgentReplica.class);

    private final String agentName;
    private final String regionId;
    private final String nodeId;
    private final int priority;
    /**
     * Every replica starts INITIALIZING and must move to STANDBY before the manager records
     * heartbeats or considers failover.
     */
    private final AtomicReference<StandbyState> state = new AtomicReference<>(StandbyState.INITIALIZING);
    private volatile Instant lastHeartbeat = Instant.now();
    private volatile long replicationOffset = 0;
    private volatile long primaryOffset = 0;
    private volatile AgentInstance localInstance;
    /**
     * 0 means no token is held; the manager skips the fencing check for it.
     */
    private volatile long fencingToken = 0;

    public StandbyAgentReplica(String agentName, String regionId, String nodeId, int priority) {
        this.agentName = Objects.requireNonNull(agentName);
        this.regionId = Objects.requireNonNull(regionId);
        this.nodeId = Objects.requireNonNull(nodeId);
        this.priority = priority;
    }

    /**
     * Receive a heartbeat from the primary agent indicating its current offset.
     */
    public void onHeartbeat(long primaryCurrentOffset) {
        this.lastHeartbeat = Instant.now();
        this.primaryOffset = primaryCurrentOffset;
    }

    /**
     * Receive checkpoint replication from the primary.
     */
    public void onStateReplicated(long offset) {
        this.replicationOffset = offset;
    }

    /**
     * Get the replication lag (offsets behind the primary).
     */
    public long getReplicationLag() {
        // Primary at 1200 with 1000 replicated gives a lag of 200. The result goes negative if
        // replication runs ahead of the last heartbeat.
        return primaryOffset - replicationOffset;
    }

    /**
     * Attempt a state transition. Returns true if the transition succeeded.
     */
    public boolean transitionTo(StandbyState newState) {
        // State is read, checked, then compare-and-set. If another thread changes it in between,
        // this returns false without retrying.
        StandbyState current = state.get();
        boolean valid = switch (newState) {
            case INITIALIZING -> false; // Cannot transition back
            case STANDBY -> current == StandbyState.INITIALIZING
                    || current == StandbyState.DEMOTED
                    || current == StandbyState.FENCING; // cancel-fencing path
            case FENCING -> current == StandbyState.STANDBY;
            case PROMOTING -> current == StandbyState.FENCING;
            case ACTIVE -> current == StandbyState.PROMOTING;
            case DEMOTED -> current == StandbyState.ACTIVE;
            // FAILED → FAILED is also valid; nothing leaves FAILED.
            case FAILED -> true; // Can fail from any state
        };

        if (valid && state.compareAndSet(current, newState)) {
            log.info("Standby replica [{}/{}@{}]: {} \u2192 {}",
                    agentName, nodeId, regionId, current, newState);
            return true;
        }
        return false;
    }

    /**
     * Promote this standby, attaching the local instance and logging the
     * checkpoint it resumes from.
     */
    public void promote(AgentInstance instance, AgentCheckpoint checkpoint) {
        // The state is not changed here; the caller moves PROMOTING → ACTIVE.
        this.localInstance = instance;
        if (checkpoint != null) {
            log.info("Standby replica [{}/{}@{}] promoted with checkpoint offset={}",
                    agentName, nodeId, regionId, checkpoint.lastOffset());
        } else {
            log.info("Standby replica [{}/{}@{}] promoted (cold start, no checkpoint)",
                    agentName, nodeId, regionId);
        }
    }

    /**
     * Demote this replica, releasing its local instance.
     */
    public void demote() {
        // The instance is cleared even when the replica is not ACTIVE; then the transition fails
        // and the state stays as it was.
        this.localInstance = null;
        transitionTo(StandbyState.DEMOTED);
    }

    // -- Getters --

    public String getAgentName() { return agentName; }
    public String getRegionId() { return regionId; }
    public String getNodeId() { return nodeId; }
    public int getPriority() { return priority; }
    public StandbyState getState() { return state.get(); }
    public Instant getLastHeartbeat() { return lastHeartbeat; }
    public long getReplicationOffset() { return replicationOffset; }
    public AgentInstance getLocalInstance() { return localInstance; }
    public long getFencingToken() { return fencingToken; }
    public void setFencingToken(long token) { this.fencingToken = token; }

    @Override
    public String toString() {
        return "StandbyAgentReplica{agent=%s, region=%s, node=%s, state=%s, lag=%d}"
                .formatted(agentName, regionId, nodeId, state.get(), getReplicationLag());
    }
}
