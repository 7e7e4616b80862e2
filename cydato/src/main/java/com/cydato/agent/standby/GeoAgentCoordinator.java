/*
 * Decides for each locally deployed agent whether it runs active or as a standby, and keeps the
 * region registry's primary in step with promotions and demotions. The Builder checks its
 * dependencies and creates the StandbyAgentManager that the coordinator then owns and closes. The
 * constructor starts a fixed-rate heartbeat task when standby is enabled and registers a listener,
 * so manager promotions and demotions reach the two private callbacks. deployAgent compares the
 * local region with the current primary to pick a role. onPrimaryRegionRecovered moves agents back
 * to the recovered region, getStatus snapshots the manager's view, and close stops heartbeats
 * before closing the manager.
 */
package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.core.geo.GeoRegion;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationMode;
import com.cydato.core.geo.RegionRegistry;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates standby agent replicas across geographic regions.
 *
 * <p>Works in conjunction with {@link com.cydato.core.geo.GeoReplicationManager}
 * to manage agent state replication for geo-distributed warm standby.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Deploy agents as active in the primary region and standbys in secondary regions</li>
 *   <li>Emit periodic heartbeats from active agent instances</li>
 *   <li>Coordinate failback when primary region recovers</li>
 *   <li>Expose aggregated standby status for monitoring</li>
 * </ul>
 */
public class GeoAgentCoordinator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GeoAgentCoordinator.class);

    private final RegionRegistry regionRegistry;
    private final GeoReplicationManager geoReplicationManager;
    private final StandbyAgentManager standbyAgentManager;
    private final AgentStateStore stateStore;
    private final StandbyAgentConfig standbyConfig;

    /** Locally deployed agents that participate in standby replication. */
    private final ConcurrentHashMap<String, AgentInstance> deployedAgents = new ConcurrentHashMap<>();

    /** Heartbeat emitter for active agents. */
    private final ScheduledExecutorService heartbeatEmitter;

    /**
     * Written by close on the caller's thread and read by the heartbeat thread, so it is volatile;
     * once false, any tick that still runs returns without work.
     */
    private volatile boolean running = true;

    /**
     * Private, so instances come only from Builder.build, which creates the StandbyAgentManager
     * passed here; close shuts that manager down, so the coordinator owns it.
     */
    private GeoAgentCoordinator(RegionRegistry regionRegistry,
                                 GeoReplicationManager geoReplicationManager,
                                 StandbyAgentManager standbyAgentManager,
                                 AgentStateStore stateStore,
                                 StandbyAgentConfig standbyConfig) {
        this.regionRegistry = regionRegistry;
        this.geoReplicationManager = geoReplicationManager;
        this.standbyAgentManager = standbyAgentManager;
        this.stateStore = stateStore;
        this.standbyConfig = standbyConfig;

        // A single daemon thread means heartbeat ticks never overlap each other and the thread
        // does not keep the JVM alive on its own.
        this.heartbeatEmitter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "geo-agent-heartbeat");
            t.setDaemon(true);
            return t;
        });

        // When standby is disabled the executor is still created but nothing is scheduled, and
        // close shuts it down anyway. The interval serves as both initial delay and period, so a 5
        // s interval ticks at 5 s, 10 s, 15 s; a zero or negative interval makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        if (standbyConfig.isEnabled()) {
            long intervalMs = standbyConfig.heartbeatInterval().toMillis();
            heartbeatEmitter.scheduleAtFixedRate(
                    this::emitHeartbeats,
                    intervalMs, intervalMs, TimeUnit.MILLISECONDS
            );
        }

        // Register failover callback
        standbyAgentManager.addFailoverListener(new StandbyAgentManager.FailoverListener() {
            @Override
            public void onAgentPromoted(String agentName, String newActiveRegion,
                                        AgentCheckpoint checkpoint) {
                onFailoverCompleted(agentName, newActiveRegion, checkpoint);
            }

            @Override
            public void onAgentDemoted(String agentName, String demotedRegion, String newPrimaryRegion) {
                onDemotionCompleted(agentName, demotedRegion, newPrimaryRegion);
            }
        });

        log.info("GeoAgentCoordinator initialized: region={}, geoMode={}, standby={}",
                regionRegistry.getLocalRegionId(),
                geoReplicationManager.getMode(),
                standbyConfig.isEnabled() ? "enabled" : "disabled");
    }

    /**
     * Deploy an agent as active in the local region.
     * If this is not the primary region, the agent runs in standby mode.
     *
     * @param agentName the agent instance ID
     * @param instance  the agent instance
     */
    public void deployAgent(String agentName, AgentInstance instance) {
        // Deploying a name again replaces the stored instance and registers it with the manager a
        // second time.
        deployedAgents.put(agentName, instance);

        String localRegion = regionRegistry.getLocalRegionId();
        // The role is decided from the registry at call time, so after a failover has moved the
        // primary, a later deploy in the new primary region registers as active.
        boolean isPrimary = isPrimaryRegion(localRegion);

        if (isPrimary) {
            standbyAgentManager.registerActiveAgent(agentName, instance);
            log.info("Agent '{}' deployed as ACTIVE in primary region '{}'",
                    agentName, localRegion);
        } else {
            String primaryRegion = getPrimaryRegionId();
            standbyAgentManager.registerStandbyReplica(agentName, primaryRegion);
            log.info("Agent '{}' deployed as STANDBY in region '{}' (primary: '{}')",
                    agentName, localRegion, primaryRegion);
        }
    }

    /**
     * Undeploy an agent from the local region.
     *
     * @param agentName the agent instance ID
     */
    public void undeployAgent(String agentName) {
        // Only the local map and the manager registration are touched here.
        deployedAgents.remove(agentName);
        standbyAgentManager.unregisterAgent(agentName);
        log.info("Agent '{}' undeployed from all regions", agentName);
    }

    /**
     * Emit heartbeats for all locally active agents.
     */
    private void emitHeartbeats() {
        // Skips work for a tick that runs after close has begun.
        if (!running) return;

        // Catching every Exception keeps the fixed-rate task alive, because a scheduled task that
        // throws has all later runs suppressed.
        try {
            // The map size is taken as the count of active agents; an empty map means none are
            // active locally and nothing is logged.
            Map<String, Long> heartbeats = standbyAgentManager.emitHeartbeats();
            if (!heartbeats.isEmpty()) {
                log.debug("Emitted heartbeats for {} active agent(s)", heartbeats.size());
            }
        } catch (Exception e) {
            log.warn("Error emitting heartbeats: {}", e.getMessage());
        }
    }

    /**
     * Callback when failover completes successfully.
     */
    private void onFailoverCompleted(String agentName, String newActiveRegion,
                                      AgentCheckpoint checkpoint) {
        // The checkpoint may be null, in which case the offset is logged as N/A.
        log.info("Failover completed: agent '{}' now active in region '{}' (offset={})",
                agentName, newActiveRegion,
                checkpoint != null ? checkpoint.lastOffset() : "N/A");

        // Only in ACTIVE_PASSIVE mode does the registry's primary move; in other modes it stays,
        // so isPrimaryRegion keeps using the old primary for later deploys.
        if (geoReplicationManager.getMode() == GeoReplicationMode.ACTIVE_PASSIVE) {
            // Update the primary region in the registry
            regionRegistry.setPrimaryRegion(newActiveRegion);
            log.info("Updated primary region to '{}' after failover", newActiveRegion);
        }
    }

    /**
     * Callback when a demotion completes (primary returned).
     */
    private void onDemotionCompleted(String agentName, String demotedRegion, String newPrimaryRegion) {
        log.info("Demotion completed: agent '{}' demoted in '{}', primary restored in '{}'",
                agentName, demotedRegion, newPrimaryRegion);

        // Mirrors the failover callback: in ACTIVE_PASSIVE mode the returning region becomes
        // primary again, so deploys made after failback register there as active.
        if (geoReplicationManager.getMode() == GeoReplicationMode.ACTIVE_PASSIVE) {
            regionRegistry.setPrimaryRegion(newPrimaryRegion);
        }
    }

    /**
     * Initiate failback: demote any promoted standbys and restore primary active.
     * Call this when the original primary region has recovered.
     *
     * @param originalPrimaryRegion the region that should become active again
     */
    public void onPrimaryRegionRecovered(String originalPrimaryRegion) {
        log.info("Primary region '{}' recovered. Initiating demotion of promoted standbys.",
                originalPrimaryRegion);

        // An agent is demoted only when its active region is known and differs from the recovered
        // one. Example: active in eu-west, recovered us-east, so demoteAgent moves it to us-east.
        // Agents with no known active region, or already active in us-east, are skipped, so a
        // repeated call does not demote them again.
        for (String agentName : standbyAgentManager.getTrackedAgents()) {
            String currentActive = standbyAgentManager.getActiveRegion(agentName);
            if (currentActive != null && !currentActive.equals(originalPrimaryRegion)) {
                standbyAgentManager.demoteAgent(agentName, originalPrimaryRegion);
            }
        }
    }

    /**
     * Get the standby status for all tracked agents.
     *
     * @return map of agent name to its geo standby status
     */
    public Map<String, AgentGeoStatus> getStatus() {
        // LinkedHashMap keeps the iteration order of getTrackedAgents in the returned map.
        Map<String, AgentGeoStatus> status = new LinkedHashMap<>();
        for (String agentName : standbyAgentManager.getTrackedAgents()) {
            String activeRegion = standbyAgentManager.getActiveRegion(agentName);
            List<StandbyAgentReplica> replicas = standbyAgentManager.getReplicas(agentName);

            // Copies each replica's fields at call time; Stream.toList returns an unmodifiable
            // list, so callers get a read-only snapshot that later heartbeats do not change.
            List<ReplicaStatus> replicaStatuses = replicas.stream()
                    .map(r -> new ReplicaStatus(
                            r.getRegionId(),
                            r.getState(),
                            r.getReplicationLag(),
                            r.getLastHeartbeat()))
                    .toList();

            status.put(agentName, new AgentGeoStatus(agentName, activeRegion, replicaStatuses));
        }
        return status;
    }

    /**
     * Get the number of locally deployed agents.
     */
    public int getDeployedAgentCount() {
        // Counts only agents deployed through this coordinator, not every agent the manager
        // tracks.
        return deployedAgents.size();
    }

    private boolean isPrimaryRegion(String regionId) {
        // An explicitly set primary wins. Without one, the first id from getRegionIds is taken, so
        // the result depends on that collection's iteration order. With no registered regions at
        // all, orElse(true) treats the local region as primary and the agent deploys as active.
        GeoRegion primary = regionRegistry.getPrimaryRegion();
        if (primary != null) {
            return primary.getRegionId().equals(regionId);
        }
        // Fall back: assume the first registered region is primary
        return regionRegistry.getRegionIds().stream().findFirst()
                .map(id -> id.equals(regionId))
                .orElse(true);
    }

    private String getPrimaryRegionId() {
        // Uses the same fallback as isPrimaryRegion; with an empty region list it returns the
        // local region id, matching the case where that region was treated as primary.
        GeoRegion primary = regionRegistry.getPrimaryRegion();
        if (primary != null) {
            return primary.getRegionId();
        }
        return regionRegistry.getRegionIds().stream().findFirst()
                .orElse(regionRegistry.getLocalRegionId());
    }

    @Override
    public void close() {
        // running is cleared first so any later tick returns early, and shutdown stops new ticks.
        // The manager is closed before waiting up to 5 s for an in-flight tick; on timeout or
        // interrupt shutdownNow cancels it, and the interrupt flag is restored for the caller.
        running = false;
        heartbeatEmitter.shutdown();
        standbyAgentManager.close();
        try {
            if (!heartbeatEmitter.awaitTermination(5, TimeUnit.SECONDS)) {
                heartbeatEmitter.shutdownNow();
            }
        } catch (InterruptedException e) {
            heartbeatEmitter.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("GeoAgentCoordinator closed");
    }

    // --- Status Records ---

    /**
     * Aggregated geo-standby status for a single agent.
     */
    public record AgentGeoStatus(
            String agentName,
            String activeRegion,
            List<ReplicaStatus> replicas
    ) {}

    /**
     * Status of a single standby replica.
     */
    public record ReplicaStatus(
            String regionId,
            StandbyState state,
            long replicationLag,
            Instant lastHeartbeat
    ) {}

    /**
     * Builder for {@link GeoAgentCoordinator}.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private RegionRegistry regionRegistry;
        private GeoReplicationManager geoReplicationManager;
        private AgentStateStore stateStore;
        /**
         * Defaults to the warm-standby config, so build needs no explicit config.
         */
        private StandbyAgentConfig standbyConfig = StandbyAgentConfig.warmStandby();
        /**
         * Used only to construct the StandbyAgentManager in build; the coordinator keeps no
         * reference to it.
         */
        private TriggerManager triggerManager;

        public Builder regionRegistry(RegionRegistry regionRegistry) {
            this.regionRegistry = regionRegistry;
            return this;
        }

        public Builder geoReplicationManager(GeoReplicationManager geoReplicationManager) {
            this.geoReplicationManager = geoReplicationManager;
            return this;
        }

        public Builder stateStore(AgentStateStore stateStore) {
            this.stateStore = stateStore;
            return this;
        }

        public Builder standbyConfig(StandbyAgentConfig standbyConfig) {
            this.standbyConfig = standbyConfig;
            return this;
        }

        public Builder triggerManager(TriggerManager triggerManager) {
            this.triggerManager = triggerManager;
            return this;
        }

        /**
         * Four dependencies must be set, or requireNonNull throws NullPointerException naming the
         * missing one. Each call creates a new manager and coordinator with its own heartbeat
         * thread and listener, so each result must be closed separately.
         */
        public GeoAgentCoordinator build() {
            Objects.requireNonNull(regionRegistry, "regionRegistry");
            Objects.requireNonNull(geoReplicationManager, "geoReplicationManager");
            Objects.requireNonNull(stateStore, "stateStore");
            Objects.requireNonNull(triggerManager, "triggerManager");

            StandbyAgentManager standbyManager = new StandbyAgentManager(
                    regionRegistry, stateStore, triggerManager, standbyConfig
            );

            return new GeoAgentCoordinator(
                    regionRegistry, geoReplicationManager, standbyManager, stateStore, standbyConfig
            );
        }
    }
}
