package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.core.geo.RegionRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages standby agent replicas and automatic failover across regions.
 * <p>
 * Explicit standby replicas with configurable replication factor and
 * promotion strategy.
 *
 * <b>Failover sequence:</b>
 * <ol>
 *   <li>A local standby replica misses heartbeats for longer than {@code failoverTimeout}</li>
 *   <li>A fencing token is acquired from the state store (STANDBY → FENCING)</li>
 *   <li>After half the failover timeout the replica is promoted (FENCING → PROMOTING → ACTIVE)</li>
 *   <li>The promoted instance is registered with the trigger manager</li>
 * </ol>
 *
 * <b>Split-brain prevention:</b>
 * <ul>
 *   <li>Failover uses monotonic fencing tokens from {@link com.cydato.agent.state.AgentStateStore}</li>
 *   <li>A replica whose token was superseded before promotion aborts and returns to STANDBY</li>
 *   <li>If the old region recovers while another is active, it self-demotes
 *       (see {@link #checkHeartbeats()} and {@code selfDemoteFenced})</li>
 * </ul>
 */
public class StandbyAgentManager implements RegionRegistry.RegionChangeListener, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(StandbyAgentManager.class);

    private final RegionRegistry regionRegistry;
    private final AgentStateStore stateStore;
    private final TriggerManager triggerManager;
    private final StandbyAgentConfig config;

    /** agentName → list of standby replicas across regions. */
    private final ConcurrentHashMap<String, List<StandbyAgentReplica>> standbyReplicas = new ConcurrentHashMap<>();

    /** Active agent tracking: agentName → current primary region. */
    private final ConcurrentHashMap<String, String> activeRegions = new ConcurrentHashMap<>();

    /** Fencing: agentName → current fencing token holder. */
    private final ConcurrentHashMap<String, String> fencingTokens = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;
    private final List<FailoverListener> failoverListeners = new CopyOnWriteArrayList<>();
    private final AtomicLong totalFailovers = new AtomicLong(0);
    private final AtomicLong totalPromotions = new AtomicLong(0);
    private final AtomicLong totalDemotions = new AtomicLong(0);
    private volatile boolean running = true;

    public StandbyAgentManager(RegionRegistry regionRegistry, AgentStateStore stateStore,
                                TriggerManager triggerManager, StandbyAgentConfig config) {
        this.regionRegistry = Objects.requireNonNull(regionRegistry);
        this.stateStore = Objects.requireNonNull(stateStore);
        this.triggerManager = Objects.requireNonNull(triggerManager);
        this.config = Objects.requireNonNull(config);

        // Two threads let a delayed completeFailover run while a heartbeat check is in progress.
        // Both threads share one name, and as daemons they do not keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            var t = new Thread(r, "standby-agent-mgr");
            t.setDaemon(true);
            return t;
        });

        if (config.isEnabled()) {
            long checkIntervalMs = config.heartbeatInterval().toMillis();
            // The first check runs one interval after start. A timeout is noticed up to one
            // interval late: with a 5s interval and 30s timeout, fencing starts 30–35s after the
            // last heartbeat.
            scheduler.scheduleAtFixedRate(this::checkHeartbeats,
                    checkIntervalMs, checkIntervalMs, TimeUnit.MILLISECONDS);

            regionRegistry.addListener(this);

            log.info("StandbyAgentManager started: replicas={}, heartbeat={}s, failoverTimeout={}s, mode={}, warmUp={}",
                    config.replicaCount(), config.heartbeatInterval().getSeconds(),
                    config.failoverTimeout().getSeconds(), config.stateReplicationMode(),
                    config.warmUpOnStandby());
        } else {
            log.info("StandbyAgentManager disabled (replicaCount=0)");
        }
    }

    // ================================================================
    // Agent Standby Registration
    // ================================================================

    /**
     * Register a new active agent and create standby replicas in up to
     * {@code replicaCount} remote regions.
     *
     * @param agentName      globally unique agent name (e.g., "sg1-sensor-processor")
     * @param activeInstance the agent's runtime instance in the local region
     */
    public void registerActiveAgent(String agentName, AgentInstance activeInstance) {
        if (!config.isEnabled()) return;

        String localRegion = regionRegistry.getLocalRegionId();
        // Any earlier replica list for this agent is replaced, not merged.
        activeRegions.put(agentName, localRegion);

        // Create standby replicas in remote regions
        List<StandbyAgentReplica> replicas = createStandbyReplicas(agentName);
        standbyReplicas.put(agentName, replicas);

        log.info("Registered active agent '{}' in region '{}' with {} standby replica(s)",
                agentName, localRegion, replicas.size());
    }

    /**
     * Register a standby replica in the local region for an agent running elsewhere.
     *
     * @param agentName    the agent name
     * @param activeRegion the region where the agent is currently primary
     */
    public void registerStandbyReplica(String agentName, String activeRegion) {
        if (!config.isEnabled()) return;

        String localRegion = regionRegistry.getLocalRegionId();
        if (localRegion.equals(activeRegion)) return; // Don't standby our own agent

        activeRegions.put(agentName, activeRegion);

        // A region the registry does not know gets the bare region id as its node id.
        String localNodeId = regionRegistry.getRegion(localRegion) != null
                ? localRegion + "-standby-0" : localRegion;
        var replica = new StandbyAgentReplica(
                agentName, localRegion, localNodeId, computePriority(localRegion));

        // The list is copy-on-write so checkHeartbeats and onRegionRemoved can iterate or remove
        // while this adds. Calling this twice for one agent adds a second local replica.
        standbyReplicas.computeIfAbsent(agentName, k -> new CopyOnWriteArrayList<>()).add(replica);

        // Initialize replica state: warm up and start monitoring
        if (config.warmUpOnStandby()) {
            // Warm-up runs while the replica is still INITIALIZING, before it is exposed as
            // STANDBY.
            warmUpReplica(replica);
        }
        replica.transitionTo(StandbyState.STANDBY);

        log.info("Registered standby replica for agent '{}' in region '{}' (active in '{}')",
                agentName, localRegion, activeRegion);
    }

    /**
     * Remove an agent and all its standby replicas.
     */
    public void unregisterAgent(String agentName) {
        activeRegions.remove(agentName);
        standbyReplicas.remove(agentName);
        fencingTokens.remove(agentName);
        log.info("Unregistered agent '{}' and all standby replicas", agentName);
    }

    // ================================================================
    // Heartbeat & Failover Detection
    // ================================================================

    /**
     * Process a heartbeat from a primary agent. Updates standby replica status.
     *
     * @param agentName         agent sending the heartbeat
     * @param fromRegion        region the heartbeat originates from
     * @param currentOffset     the agent's current processing offset
     */
    public void onHeartbeatReceived(String agentName, String fromRegion, long currentOffset) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        for (var replica : replicas) {
            // Only STANDBY and FENCING replicas record heartbeats. fromRegion is only logged, so
            // any heartbeat for the agent refreshes every listening replica.
            if (replica.getState() == StandbyState.STANDBY || replica.getState() == StandbyState.FENCING) {
                replica.onHeartbeat(currentOffset);
                /*
                 * A new heartbeat arriving while we are FENCING means the primary
                 * came back within the fencing window. Cancel the failover and
                 * replace the replica with a fresh STANDBY one.
                 */
                if (replica.getState() == StandbyState.FENCING) {
                    log.info("Heartbeat resumed for agent '{}' from region '{}', canceling fencing",
                            agentName, fromRegion);
                    // FAILED is valid from any state, so FENCING is checked again under the
                    // replica's lock, which completeFailover also holds when moving to PROMOTING.
                    // Gating the cleanup on it means only one caller removes the token and
                    // reinitializes. The pending completeFailover for the old replica then sees
                    // FAILED and stops.
                    boolean canceled;
                    synchronized (replica) {
                        canceled = replica.getState() == StandbyState.FENCING
                                && replica.transitionTo(StandbyState.FAILED);
                    }
                    if (canceled) {
                        fencingTokens.remove(agentName);
                        reinitializeReplica(agentName, replica);
                    }
                }
            }
        }
    }

    /**
     * Emit heartbeats for all agents whose primary is this region.
     *
     * @return map of agentName → last checkpoint offset (0 if none)
     */
    public Map<String, Long> emitHeartbeats() {
        String localRegion = regionRegistry.getLocalRegionId();
        Map<String, Long> heartbeats = new HashMap<>();

        for (var entry : activeRegions.entrySet()) {
            String agentName = entry.getKey();
            String activeRegion = entry.getValue();

            if (localRegion.equals(activeRegion)) {
                // This region is the primary for this agent — emit heartbeat
                var checkpoint = stateStore.getCheckpoint(agentName);
                // An agent with no checkpoint reports 0, the same as a checkpoint at offset 0.
                long offset = checkpoint.map(AgentCheckpoint::lastOffset).orElse(0L);
                heartbeats.put(agentName, offset);
            }
        }

        return heartbeats;
    }

    /**
     * Runs on the scheduler. It only looks at replicas in the local region, so each region decides
     * failover for its own replicas.
     */
    void checkHeartbeats() {
        if (!running) return;

        String localRegion = regionRegistry.getLocalRegionId();
        Instant now = Instant.now();

        for (var entry : standbyReplicas.entrySet()) {
            String agentName = entry.getKey();
            List<StandbyAgentReplica> replicas = entry.getValue();

            for (var replica : replicas) {
                if (!replica.getRegionId().equals(localRegion)) continue;

                /*
                 * Local ACTIVE replica: verify our fencing token is still the latest.
                 * If another region acquired a newer token (because it declared us dead
                 * and took over during a transient partition), we MUST self-demote —
                 * otherwise both regions consume and the downstream sees duplicate events.
                 */
                if (replica.getState() == StandbyState.ACTIVE) {
                    long current = stateStore.currentFencingToken(agentName);
                    // A token of 0 means this replica never fenced, so there is nothing to
                    // compare. Only a strictly newer token triggers demotion.
                    if (replica.getFencingToken() != 0 && current > replica.getFencingToken()) {
                        log.warn("Agent '{}': ACTIVE replica in region '{}' fenced (held token={}, current={}) \u2014 self-demoting to avoid split-brain",
                                agentName, replica.getRegionId(), replica.getFencingToken(), current);
                        selfDemoteFenced(agentName, replica);
                    }
                    continue;
                }

                // FENCING, PROMOTING, DEMOTED and FAILED replicas are skipped, so a replica
                // already waiting on promotion is not fenced twice.
                if (replica.getState() != StandbyState.STANDBY) continue;

                // lastHeartbeat starts at construction time, so a new replica gets a full timeout
                // before it can start failover.
                Duration sinceLastHeartbeat = Duration.between(replica.getLastHeartbeat(), now);
                if (sinceLastHeartbeat.compareTo(config.failoverTimeout()) > 0) {
                    log.warn("Agent '{}': heartbeat timeout ({}s > {}s) from active region '{}'. Initiating fencing.",
                            agentName, sinceLastHeartbeat.getSeconds(), config.failoverTimeout().getSeconds(),
                            activeRegions.get(agentName));

                    initiateFailover(agentName, replica);
                }
            }
        }
    }

    /**
     * A replica we believed was ACTIVE has been fenced by another region. We stop
     * the running instance, unregister from the trigger manager, drop our fencing
     * entry and demote the replica to DEMOTED state.
     */
    private void selfDemoteFenced(String agentName, StandbyAgentReplica replica) {
        // Errors are logged and swallowed so one agent cannot stop the check loop; the demotion
        // counter then stays unchanged.
        try {
            AgentInstance instance = replica.getLocalInstance();
            if (instance != null) {
                instance.demoteToStandby(config.failoverTimeout().toMillis());
                triggerManager.unregisterAgent(agentName);
            }
            // The replica ends in DEMOTED, not STANDBY, so later checks skip it and it cannot
            // start another failover.
            replica.demote();
            // The two-argument remove clears entries only if they still name this region, leaving
            // a newer primary or holder untouched.
            activeRegions.remove(agentName, replica.getRegionId());
            fencingTokens.remove(agentName, replica.getRegionId());
            totalDemotions.incrementAndGet();
        } catch (Exception e) {
            log.error("Agent '{}': self-demote after fencing failed: {}",
                    agentName, e.getMessage(), e);
        }
    }

    // ================================================================
    // Failover / Promotion
    // ================================================================

    private void initiateFailover(String agentName, StandbyAgentReplica replica) {
        // Check if another local replica is already fencing for this agent
        String existing = fencingTokens.putIfAbsent(agentName, replica.getRegionId());
        // The failover proceeds when no entry exists or when the entry already names this
        // replica's region.
        if (existing != null && !existing.equals(replica.getRegionId())) {
            log.info("Agent '{}': another local replica '{}' is already fencing, deferring",
                    agentName, existing);
            return;
        }

        // Acquire cross-region fencing lock via state store
        long token = stateStore.acquireFencingToken(agentName);
        replica.setFencingToken(token);

        if (!replica.transitionTo(StandbyState.FENCING)) {
            // The local entry is dropped so a later check can try again.
            fencingTokens.remove(agentName);
            return;
        }

        totalFailovers.incrementAndGet();

        // Fire promotion after a short fencing window
        long fencingMs = config.failoverTimeout().toMillis() / 2;
        scheduler.schedule(() -> completeFailover(agentName, replica),
                fencingMs, TimeUnit.MILLISECONDS);
    }

    private void completeFailover(String agentName, StandbyAgentReplica replica) {
        if (!running) return;
        // A heartbeat during the wait may have moved the replica to FAILED, so the state is
        // checked again.
        if (replica.getState() != StandbyState.FENCING) {
            log.info("Agent '{}': fencing canceled (state={})", agentName, replica.getState());
            fencingTokens.remove(agentName);
            return;
        }

        /*
         * Fencing-token validation against the token held by the state store.
         * The fencingTokens map is only a local coordination helper.
         * If another region has since acquired a higher token, we lost the race and must
         * NOT promote, otherwise we'd split-brain with the other region.
         */
        long currentToken = stateStore.currentFencingToken(agentName);
        // Equality is required: any token acquired after ours, in any region, means we lost.
        if (replica.getFencingToken() != currentToken) {
            log.warn("Agent '{}': fencing token superseded (held={}, current={}) \u2014 another region won the failover, aborting promotion in region '{}'",
                    agentName, replica.getFencingToken(), currentToken, replica.getRegionId());
            // FENCING → STANDBY is allowed for this path. lastHeartbeat is untouched, so the next
            // check can fence again at once if heartbeats are still missing.
            replica.transitionTo(StandbyState.STANDBY);
            fencingTokens.remove(agentName);
            return;
        }

        boolean promoting;
        synchronized (replica) {
            promoting = replica.transitionTo(StandbyState.PROMOTING);
        }
        if (!promoting) {
            fencingTokens.remove(agentName);
            return;
        }

        try {
            // Restore from checkpoint
            var checkpoint = stateStore.getCheckpoint(agentName);

            // Promote the local agent instance and register with trigger manager
            AgentInstance promotedInstance = replica.getLocalInstance();
            if (promotedInstance != null) {
                // A missing checkpoint is passed as null, which the replica logs as a cold start.
                replica.promote(promotedInstance, checkpoint.orElse(null));
                triggerManager.registerAgent(promotedInstance);
            }

            replica.transitionTo(StandbyState.ACTIVE);
            activeRegions.put(agentName, replica.getRegionId());
            fencingTokens.remove(agentName);
            totalPromotions.incrementAndGet();

            log.info("Agent '{}' PROMOTED in region '{}' (checkpoint offset={}, lag={})",
                    agentName, replica.getRegionId(),
                    checkpoint.map(AgentCheckpoint::lastOffset).orElse(-1L),
                    replica.getReplicationLag());

            // Listener failures are logged per listener so one cannot block the others or undo the
            // promotion.
            for (var listener : failoverListeners) {
                try {
                    listener.onAgentPromoted(agentName, replica.getRegionId(), checkpoint.orElse(null));
                } catch (Exception e) {
                    log.warn("Failover listener error: {}", e.getMessage());
                }
            }

        } catch (Exception e) {
            log.error("Failed to promote agent '{}' in region '{}'", agentName, replica.getRegionId(), e);
            // No transition leads out of FAILED except to FAILED again, so this replica is no
            // longer monitored.
            replica.transitionTo(StandbyState.FAILED);
            fencingTokens.remove(agentName);
        }
    }

    /**
     * Demote the current active agent when the original primary region recovers.
     *
     * @param agentName         agent to demote
     * @param originalPrimaryRegion region that has recovered
     */
    public void demoteAgent(String agentName, String originalPrimaryRegion) {
        // Find the current active replica and demote it
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        for (var replica : replicas) {
            // Every ACTIVE replica outside the recovered region is demoted, not just the first.
            if (replica.getState() == StandbyState.ACTIVE && !replica.getRegionId().equals(originalPrimaryRegion)) {
                triggerManager.unregisterAgent(agentName);
                // demote() must come first: STANDBY is reachable from DEMOTED but not from ACTIVE.
                replica.demote();
                replica.transitionTo(StandbyState.STANDBY);
                activeRegions.put(agentName, originalPrimaryRegion);
                totalDemotions.incrementAndGet();

                log.info("Agent '{}' demoted in region '{}', primary restored in '{}'",
                        agentName, replica.getRegionId(), originalPrimaryRegion);

                for (var listener : failoverListeners) {
                    try {
                        listener.onAgentDemoted(agentName, replica.getRegionId(), originalPrimaryRegion);
                    } catch (Exception e) {
                        log.warn("Failover listener error: {}", e.getMessage());
                    }
                }
            }
        }
    }

    // ================================================================
    // RegionChangeListener callbacks
    // ================================================================

    public void onRegionDiscovered(String regionId) {
        if (!config.isEnabled()) return;
        log.info("New region '{}' discovered \u2014 creating standby replicas for existing agents", regionId);

        String localRegion = regionRegistry.getLocalRegionId();
        for (var entry : activeRegions.entrySet()) {
            String agentName = entry.getKey();
            String activeRegion = entry.getValue();

            // Only agents this region owns get a replica in the new region. No warm-up or
            // replicaCount cap applies here.
            if (localRegion.equals(activeRegion)) {
                // Add replica in the new region for agents we own
                var replica = new StandbyAgentReplica(
                        agentName, regionId, regionId + "-standby-0", computePriority(regionId));
                replica.transitionTo(StandbyState.STANDBY);
                standbyReplicas.computeIfAbsent(agentName, k -> new CopyOnWriteArrayList<>()).add(replica);
                log.info("Created standby replica for agent '{}' in new region '{}'", agentName, regionId);
            }
        }
    }

    public void onRegionRemoved(String regionId) {
        log.info("Region '{}' removed \u2014 cleaning up standby replicas", regionId);
        // Remove replicas in the removed region
        for (var entry : standbyReplicas.entrySet()) {
            // Every list here is copy-on-write, so removeIf is safe during iteration. Agents whose
            // list becomes empty stay tracked.
            entry.getValue().removeIf(r -> r.getRegionId().equals(regionId));
        }
        // Agents whose primary was in the removed region need failover decisions
        // (handled by heartbeat timeout in checkHeartbeats)
    }

    // ================================================================
    // Helpers
    // ================================================================

    private List<StandbyAgentReplica> createStandbyReplicas(String agentName) {
        List<StandbyAgentReplica> replicas = new CopyOnWriteArrayList<>();
        Set<String> remoteRegions = regionRegistry.getRemoteRegionIds();

        int created = 0;
        // Regions are taken in the set's iteration order until replicaCount is reached. Fewer
        // remote regions yield fewer replicas; a count of 0 yields none.
        for (String regionId : remoteRegions) {
            if (created >= config.replicaCount()) break;

            var replica = new StandbyAgentReplica(
                    agentName, regionId, regionId + "-standby-0", computePriority(regionId));

            if (config.warmUpOnStandby()) {
                warmUpReplica(replica);
            }

            replica.transitionTo(StandbyState.STANDBY);
            replicas.add(replica);
            created++;
        }

        return replicas;
    }

    /**
     * Replace a replica that was moved to FAILED after a canceled fencing with a
     * fresh replica in STANDBY state on the same region and node.
     */
    private void reinitializeReplica(String agentName, StandbyAgentReplica failedReplica) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        // The fresh replica keeps region, node and priority. Its fencing token and offsets start
        // at 0, and its heartbeat timestamp is now.
        var fresh = new StandbyAgentReplica(
                agentName, failedReplica.getRegionId(),
                failedReplica.getNodeId(), failedReplica.getPriority());
        fresh.transitionTo(StandbyState.STANDBY);

        // Replace in list (CopyOnWriteArrayList — safe for concurrent iteration)
        replicas.remove(failedReplica);
        replicas.add(fresh);
        log.info("Reinitialized standby replica [{}/{}] after fencing cancel",
                agentName, failedReplica.getRegionId());
    }

    private void warmUpReplica(StandbyAgentReplica replica) {
        // Without a checkpoint the replica's replicated offset stays 0.
        var checkpoint = stateStore.getCheckpoint(replica.getAgentName());
        checkpoint.ifPresent(cp -> {
            replica.onStateReplicated(cp.lastOffset());
            log.debug("Warmed up standby replica [{}/{}] with checkpoint offset={}",
                    replica.getAgentName(), replica.getRegionId(), cp.lastOffset());
        });
    }

    /**
     * Priority is the region's position in registry order, lower first. With regions [a, b, c], b
     * gets 1; an unknown region gets 3, after every known one.
     */
    private int computePriority(String regionId) {
        int index = 0;
        for (String id : regionRegistry.getRegionIds()) {
            if (id.equals(regionId)) return index;
            index++;
        }
        return index;
    }

    // ================================================================
    // Queries
    // ================================================================

    /**
     * Select the best standby replica for promotion based on the configured strategy.
     */
    public Optional<StandbyAgentReplica> selectReplicaForPromotion(String agentName) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null || replicas.isEmpty()) return Optional.empty();

        var candidates = replicas.stream()
                .filter(r -> r.getState() == StandbyState.STANDBY || r.getState() == StandbyState.FENCING)
                .toList();

        if (candidates.isEmpty()) return Optional.empty();

        // CLOSEST_REGION and PRIORITY_BASED both pick the lowest priority. Ties go to the earliest
        // candidate in list order. The orElse branches cannot be taken because candidates is
        // non-empty.
        return Optional.of(switch (config.promotionStrategy()) {
            case CLOSEST_REGION -> candidates.stream()
                    .min(Comparator.comparingInt(StandbyAgentReplica::getPriority))
                    .orElse(candidates.getFirst());
            case LOWEST_LAG -> candidates.stream()
                    .min(Comparator.comparingLong(StandbyAgentReplica::getReplicationLag))
                    .orElse(candidates.getFirst());
            case PRIORITY_BASED -> candidates.stream()
                    .min(Comparator.comparingInt(StandbyAgentReplica::getPriority))
                    .orElse(candidates.getFirst());
        });
    }

    public void addFailoverListener(FailoverListener listener) {
        failoverListeners.add(listener);
    }

    public void removeFailoverListener(FailoverListener listener) {
        failoverListeners.remove(listener);
    }

    public StandbyAgentConfig getConfig() { return config; }

    public List<StandbyAgentReplica> getReplicas(String agentName) {
        // The manager's own list is returned, so changes by the caller alter tracked replicas. An
        // unknown agent gets an immutable empty list.
        return standbyReplicas.getOrDefault(agentName, List.of());
    }

    public String getActiveRegion(String agentName) {
        return activeRegions.get(agentName);
    }

    public Set<String> getTrackedAgents() {
        // A read-only but live view: agents added or removed later show through.
        return Collections.unmodifiableSet(standbyReplicas.keySet());
    }

    public long getTotalFailovers() { return totalFailovers.get(); }
    public long getTotalPromotions() { return totalPromotions.get(); }
    public long getTotalDemotions() { return totalDemotions.get(); }

    @Override
    public void close() {
        // Cleared first so tasks that still run during shutdown return early.
        running = false;
        regionRegistry.removeListener(this);

        // Periodic checks stop on shutdown, but already-scheduled completeFailover tasks may still
        // fire. Any still pending after 5s are cancelled by shutdownNow.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }

        log.info("StandbyAgentManager closed. Failovers: {}, promotions: {}, demotions: {}",
                totalFailovers.get(), totalPromotions.get(), totalDemotions.get());
    }

    // ================================================================
    // Listener interface
    // ================================================================

    public interface FailoverListener {
        void onAgentPromoted(String agentName, String regionId, AgentCheckpoint checkpoint);
        void onAgentDemoted(String agentName, String regionId, String primaryRegion);
    }
}
