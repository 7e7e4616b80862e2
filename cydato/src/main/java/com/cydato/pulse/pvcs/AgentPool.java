package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of HOT/COLD agents.
 *
 * <h3>Hydration = opening a TelaSlot</h3>
 * When an agent pair is selected for a message:
 * <ol>
 *   <li>The executor and each guardian get a
 *       {@link TelaSlot} (Phase 1: open tela)</li>
 *   <li>The message is published (Phase 2: ignite)</li>
 *   <li>Agents in the slot trigger on the broker</li>
 *   <li>Each agent publishes on its destination topic (Phase 3: publish result)</li>
 *   <li>The slot is closed (Phase 4: close tela)</li>
 * </ol>
 */
public final class AgentPool {

    private static final Logger log = LoggerFactory.getLogger(AgentPool.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // ═══════════════════════════════════════════════════════════════
    // Types
    // ═══════════════════════════════════════════════════════════════

    public enum AgentState { COLD, HOT_EXECUTOR, HOT_GUARDIAN }

    /**
     * Snapshot of one registered agent. contractHash comes from inputSchema, outputSchema and
     * logicId only, so agents sharing those three values share a hash and are revoked together by
     * revoke().
     */
    public record PooledAgent(
            String agentId, String contractHash, String domain,
            String subDomain,
            String inputSchema, String outputSchema, String logicId,
            Set<String> topics, PvscExecutor executor,
            GuardianConsensus.Guardian guardian) {

        /**
         * Topics, executor and guardian are left out, so results from PoolBuilder must be mapped
         * back to PooledAgent by agentId, as hydrate does.
         */
        public PoolBuilder.AgentInfo toAgentInfo() {
            return new PoolBuilder.AgentInfo(agentId, contractHash,
                    domain, subDomain, inputSchema, outputSchema, logicId);
        }
    }

    /**
     * Hydration result — includes the TelaSlot references.
     */
    public record HydrationResult(
            PooledAgent executor,
            List<PooledAgent> guardians,
            TelaSlot executorSlot,
            List<TelaSlot> guardianSlots,
            String resultTopic,
            String votesTopic) {

        /**
         * Executor first, then guardians in selection order. dehydrate uses this list to decide
         * which ids return to cold.
         */
        public List<String> allAgentIds() {
            var ids = new ArrayList<String>();
            ids.add(executor.agentId());
            for (var g : guardians) ids.add(g.agentId());
            return ids;
        }

        /**
         * Same order as allAgentIds: the executor slot first, then one slot per guardian.
         */
        public List<TelaSlot> allSlots() {
            var slots = new ArrayList<TelaSlot>();
            slots.add(executorSlot);
            slots.addAll(guardianSlots);
            return slots;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════════════════════════

    private final ConcurrentHashMap<String, PooledAgent> agents = new ConcurrentHashMap<>();
    /**
     * Lists are created by computeIfAbsent and then changed in place by register, unregister and
     * revoke. getAgentsForTopic hands out the same list object.
     */
    private final ConcurrentHashMap<String, List<PooledAgent>> agentsByTopic = new ConcurrentHashMap<>();
    /**
     * Ids currently held by a slot. An id here is skipped as a guardian and refused as an executor
     * until dehydrate, excludeAgent, unregister or revoke removes it.
     */
    private final Set<String> hydrated = ConcurrentHashMap.newKeySet();
    /**
     * Read by the slot handlers when they fire, not at hydrate time. A message with no entry here
     * gets no executor result and no votes.
     */
    private final ConcurrentHashMap<String, ContextPassport> passportByMessage = new ConcurrentHashMap<>();
    private final Set<String> revokedContracts = ConcurrentHashMap.newKeySet();

    /**
     * Agents excluded from guardian selection.
     * Excluded agents are never selected as guardians. Re-enabled only via {@link #reinstateAgent}.
     */
    private final Set<String> excludedAgents = ConcurrentHashMap.newKeySet();

    private final LiteEventLog broker;
    /**
     * Volatile so a builder set after construction is seen by hydrating threads. hydrate reads it
     * once into a local, so one call never mixes both selection paths.
     */
    private volatile PoolBuilder poolBuilder;

    /**
     * Number of guardians to select. Default is 3.
     * The majority threshold is computed as quorumSize/2 + 1.
     */
    private final int quorumSize;

    private final AtomicLong totalHydrations = new AtomicLong();
    private final AtomicLong totalDehydrations = new AtomicLong();
    private final AtomicLong totalBackpressureEvents = new AtomicLong();

    // ═══════════════════════════════════════════════════════════════
    // Constructor
    // ═══════════════════════════════════════════════════════════════

    /**
     * Create an AgentPool with default quorum size of 3.
     */
    public AgentPool(LiteEventLog broker) {
        // Quorum 3 gives a majority threshold of 2.
        this(broker, 3);
    }

    /**
     * Create an AgentPool with configurable quorum size.
     *
     * @param broker     event broker for TelaSlot channels
     * @param quorumSize number of guardians to select (must be >= 1)
     */
    public AgentPool(LiteEventLog broker, int quorumSize) {
        // At least one guardian is always required. With quorum 1 the majority threshold is also
        // 1.
        if (quorumSize < 1) throw new IllegalArgumentException(
                "quorumSize must be >= 1, got " + quorumSize);
        this.broker = broker;
        this.quorumSize = quorumSize;
    }

    /** Returns the effective quorum size. */
    public int getQuorumSize() { return quorumSize; }

    /** Returns the majority threshold (quorumSize / 2 + 1). */
    public int getMajorityThreshold() { return quorumSize / 2 + 1; }

    public void setPoolBuilder(PoolBuilder builder) { this.poolBuilder = builder; }

    // ═══════════════════════════════════════════════════════════════
    // Agent registration
    // ═══════════════════════════════════════════════════════════════

    /**
     * Register an agent for a specific domain.
     *
     * @param agentId         unique agent identifier
     * @param domain       first-level domain (e.g., "ecommerce", "banking")
     * @param subDomain    second-level subdomain (e.g., "orders", "risk", "payments")
     * @param inputSchema     input <I>
     * @param outputSchema    output <O>
     * @param logicId         behavioral description L
     * @param topics          topics the agent listens on
     * @param executor        executor implementation
     * @param guardian        guardian implementation
     */
    public void register(String agentId,
                          String domain, String subDomain,
                          String inputSchema, String outputSchema,
                          String logicId,
                          Set<String> topics,
                          PvscExecutor executor,
                          GuardianConsensus.Guardian guardian) {
        // topics is not checked here, but Set.copyOf throws NullPointerException on a null set or
        // a null element.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(executor, "executor");
        Objects.requireNonNull(guardian, "guardian");

        var contractHash = ContextPassport.contractHash(inputSchema, outputSchema, logicId);
        var agent = new PooledAgent(agentId, contractHash,
                domain, subDomain,
                inputSchema, outputSchema, logicId, Set.copyOf(topics), executor, guardian);

        var previous = agents.put(agentId, agent);
        if (previous != null) {
            agentsByTopic.values().forEach(list -> list.removeIf(a -> a == previous));
        }

        for (var topic : topics) {
            agentsByTopic.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(agent);
        }

        log.info("Agent registered in pool: {} (domain: {}.{}, contract: {}..., topics: {})",
                agentId, domain, subDomain, contractHash.substring(0, 12), topics);
    }

    /** Overload: domain defaults to "default", subDomain = null. */
    public void register(String agentId, String inputSchema, String outputSchema,
                          String logicId, Set<String> topics,
                          PvscExecutor executor, GuardianConsensus.Guardian guardian) {
        // Registers under domain "default" with a null subDomain.
        register(agentId, "default", null, inputSchema, outputSchema, logicId, topics, executor, guardian);
    }

    /**
     * Removes the id from every index and from the hydrated set. Slots already opened for it are
     * not deallocated here; that stays with dehydrate.
     */
    public void unregister(String agentId) {
        agents.remove(agentId);
        agentsByTopic.values().forEach(list -> list.removeIf(a -> a.agentId().equals(agentId)));
        hydrated.remove(agentId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Hydration = Slot open
    // ═══════════════════════════════════════════════════════════════

    /**
     * Open a slot: create TelaSlots for the executor and guardians.
     *
     * <p>The message is published AFTER the slots are open
     * (Phase 2: ignite). Agents are already listening when the message flows.</p>
     *
     * @param executorId    the agent selected for execution
     * @param vrfSeed       VRF seed for selection
     * @param messageId  message identifier (used for slot topic naming)
     * @return HydrationResult with open slots, or empty if backpressure
     */
    public synchronized Optional<HydrationResult> hydrate(String executorId, String vrfSeed, String messageId) {
        // Returns empty for an unknown executor, a busy executor, an empty PoolBuilder result, too
        // few cold candidates on the seed path, or fewer guardians than a majority. Every case
        // except the unknown executor counts a backpressure event.
        var executorAgent = agents.get(executorId);
        if (executorAgent == null) {
            log.warn("Executor {} not found in pool", executorId);
            return Optional.empty();
        }

        // This is the only check applied to the executor. Exclusion and revocation filter guardian
        // candidates only.
        if (hydrated.contains(executorId)) {
            totalBackpressureEvents.incrementAndGet();
            log.warn("Backpressure: executor {} is busy for message {}", executorId, messageId);
            return Optional.empty();
        }

        // Hydrated, revoked and excluded agents are not cold candidates
        var coldCandidates = agents.values().stream()
                .filter(a -> !hydrated.contains(a.agentId()))
                .filter(a -> !revokedContracts.contains(a.contractHash()))
                .filter(a -> !excludedAgents.contains(a.agentId()))
                .filter(a -> !a.agentId().equals(executorId))
                .toList();

        // Single read of the volatile field, so a concurrent setPoolBuilder cannot switch paths in
        // the middle of this call.
        var pb = poolBuilder;
        List<PooledAgent> selectedGuardians;

        if (pb != null) {
            // 3-pool selection: POOL_PAIR + POOL_CROSS + POOL_COMPLIANCE
            var executorInfo = executorAgent.toAgentInfo();
            var coldInfos = coldCandidates.stream().map(PooledAgent::toAgentInfo).toList();

            var result = pb.selectGuardians(executorInfo, coldInfos, vrfSeed);

            // Resolve AgentInfos back to PooledAgents
            var guardianInfos = result.selectedGuardians();
            // An empty builder result ends hydration even when enough cold candidates exist. The
            // cold-candidate fill below only runs after the builder returned at least one
            // guardian.
            if (guardianInfos.isEmpty()) {
                totalBackpressureEvents.incrementAndGet();
                log.warn("3-pool selection: no guardians available for message {} " +
                                "(pair={}, cross={}, compliance={})",
                        messageId, result.poolPair().size(),
                        result.poolCross().size(), result.poolCompliance().size());
                return Optional.empty();
            }

            // Map the AgentInfos returned by PoolBuilder back to PooledAgents
            selectedGuardians = new ArrayList<>();
            var seen = new HashSet<String>();
            for (var ginfo : guardianInfos) {
                // Ids the builder returns that are no longer in agents are dropped. If the builder
                // returns more than quorumSize, the extra guardians are kept as they are.
                var pa = agents.get(ginfo.agentId());
                if (pa != null) {
                    selectedGuardians.add(pa);
                    seen.add(pa.agentId());
                }
            }

            // Fill from coldCandidates only if the pool selection is below quorum
            if (selectedGuardians.size() < quorumSize) {
                // Tops up in coldCandidates order until quorumSize is reached. For example,
                // builder returns 1 and quorum is 3: two fill-ins, logged as fallback=2.
                for (var pa : coldCandidates) {
                    if (selectedGuardians.size() >= quorumSize) break;
                    if (!seen.contains(pa.agentId())) {
                        selectedGuardians.add(pa);
                        seen.add(pa.agentId());
                    }
                }
            }

            log.info("3-pool guardians for message {}: {} (pair={}, cross={}, compliance={}, fallback={})",
                    messageId, selectedGuardians.stream().map(PooledAgent::agentId).toList(),
                    result.pairGuardian() != null ? result.pairGuardian().agentId() : "NONE",
                    result.crossGuardian() != null ? result.crossGuardian().agentId() : "NONE",
                    result.complianceGuardian() != null ? result.complianceGuardian().agentId() : "NONE",
                    selectedGuardians.size() - guardianInfos.size());
        } else {
            // Fallback: seed-based deterministic selection
            if (coldCandidates.size() < quorumSize) {
                // The seed path needs a full quorum up front. The builder path can go ahead with
                // only a majority.
                totalBackpressureEvents.incrementAndGet();
                log.warn("Backpressure: only {} COLD guardians available (need {}) for message {}",
                        coldCandidates.size(), quorumSize, messageId);
                return Optional.empty();
            }
            // Exactly quorumSize guardians come back here, because candidates outnumber or equal
            // count.
            selectedGuardians = selectGuardians(coldCandidates, vrfSeed, quorumSize);
        }

        // Majority check
        int majorityThreshold = quorumSize / 2 + 1;
        // Threshold examples: quorum 3 needs 2, quorum 4 needs 3, quorum 5 needs 3. On the seed
        // path this always passes, since a full quorum was already ensured.
        if (selectedGuardians.size() < majorityThreshold) {
            totalBackpressureEvents.incrementAndGet();
            log.warn("Backpressure: only {} guardians available (need majority {} of quorum {}) for message {}",
                    selectedGuardians.size(), majorityThreshold, quorumSize, messageId);
            return Optional.empty();
        }

        // Mark all agents as hydrated
        hydrated.add(executorId);
        // Agents are marked busy before any slot opens. They stay busy until dehydrate releases
        // them, whatever happens to the message.
        for (var g : selectedGuardians) hydrated.add(g.agentId());

        // ═══ PHASE 1: OPEN TELA SLOTS ═══
        // Unique topic names for this realization
        var execTopic = "pvsc.exec." + messageId;
        // Names come straight from messageId. For example, "m1" gives pvsc.exec.m1, pvsc.guard.m1,
        // pvsc.result.m1 and pvsc.votes.m1, so two hydrations with the same messageId share these
        // topics.
        var guardTopic = "pvsc.guard." + messageId;
        var resultTopic = "pvsc.result." + messageId;
        var votesTopic = "pvsc.votes." + messageId;

        // Executor TelaSlot: triggers on execTopic → responds on resultTopic
        var executorSlot = TelaSlot.allocate(
                executorId, execTopic, resultTopic, broker,
                (topic, event) -> {
                    // The passport is looked up when the event arrives. storePassport must run
                    // before anything is published on execTopic, or this handler returns without
                    // replying.
                    var passport = passportByMessage.get(messageId);
                    if (passport == null) return;
                    try {
                        var result = executorAgent.executor().execute(passport);
                        var agentId = executorAgent.agentId();
                        // Null fields become "" because Map.of throws NullPointerException on null
                        // values.
                        broker.publish(resultTopic, MAPPER.writeValueAsBytes(Map.of(
                                "agentId", agentId,
                                "outputPayload", result.outputPayload() != null
                                        ? new String(result.outputPayload(), StandardCharsets.UTF_8) : "",
                                "reasoning", result.reasoning() != null ? result.reasoning() : "",
                                "intentSummary", result.intentSummary() != null ? result.intentSummary() : ""
                        )));
                    } catch (Exception e) {
                        try {
                            // On failure the executor still answers on resultTopic, with an
                            // "error" field in place of the output fields, so readers of
                            // resultTopic still get a reply.
                            broker.publish(resultTopic, MAPPER.writeValueAsBytes(Map.of(
                                    "agentId", executorAgent.agentId(),
                                    "error", e.getMessage() != null ? e.getMessage() : "unknown"
                            )));
                        } catch (Exception pubEx) {
                            // If even the error record cannot be published, only a log line
                            // remains and no reply is sent for this message.
                            log.error("Executor {} publish error: {}", executorAgent.agentId(), pubEx.getMessage());
                        }
                    }
                }
        );

        // Guardian TelaSlots: each triggers on guardTopic → responds on votesTopic
        var guardianSlots = new ArrayList<TelaSlot>();
        for (var guardian : selectedGuardians) {
            // All guardians trigger on the same guardTopic and publish to the same votesTopic.
            // Votes are told apart by guardianId.
            var guardSlot = TelaSlot.allocate(
                    guardian.agentId(), guardTopic, votesTopic, broker,
                    (topic, event) -> {
                        // Same passport lookup as the executor slot. A missing passport means no
                        // vote is published.
                        var passport = passportByMessage.get(messageId);
                        if (passport == null) return;
                        try {
                            var vote = guardian.guardian().validate(passport);
                            // A null reason or voteHash makes Map.of throw. That lands in the
                            // catch below and is published as a guardian error.
                            broker.publish(votesTopic, MAPPER.writeValueAsBytes(Map.of(
                                    "guardianId", vote.guardianId(),
                                    "contractHash", vote.contractHash() != null ? vote.contractHash() : "",
                                    "accept", vote.accept(),
                                    "reason", vote.reason(),
                                    "voteHash", vote.voteHash()
                            )));
                        } catch (Exception e) {
                            try {
                                // A failing guardian publishes a rejecting vote with voteHash
                                // "error", so its failure counts as a reject rather than no vote.
                                broker.publish(votesTopic, MAPPER.writeValueAsBytes(Map.of(
                                        "guardianId", guardian.agentId(),
                                        "accept", false,
                                        "reason", "Guardian error: " + (e.getMessage() != null ? e.getMessage() : "unknown"),
                                        "voteHash", "error"
                                )));
                            } catch (Exception pubEx) {
                                log.error("Guardian {} publish error: {}", guardian.agentId(), pubEx.getMessage());
                            }
                        }
                    }
            );
            guardianSlots.add(guardSlot);
        }

        // Counted only once all slots are allocated. Early returns above never reach this counter.
        totalHydrations.incrementAndGet();

        // Publish hydration event
        publishHydrationEvent(executorAgent, selectedGuardians, messageId);

        if (log.isDebugEnabled()) {
            log.debug("Hydrated via TelaSlots: exec={}[{}→{}] guards=[{}][{}→{}] msg={}",
                    executorId, execTopic, resultTopic,
                    String.join(",", selectedGuardians.stream().map(PooledAgent::agentId).toList()),
                    guardTopic, votesTopic, messageId);
        }

        // The caller owns the result and must pass it to dehydrate, both to close the slots and to
        // return the agents to cold.
        return Optional.of(new HydrationResult(
                executorAgent, selectedGuardians,
                executorSlot, guardianSlots,
                resultTopic, votesTopic));
    }

    // ═══════════════════════════════════════════════════════════════
    // Passport management (for slots)
    // ═══════════════════════════════════════════════════════════════

    /** Store a passport so agents in the slot can read it when triggered. */
    public void storePassport(String messageId, ContextPassport passport) {
        Objects.requireNonNull(messageId, "messageId");
        Objects.requireNonNull(passport, "passport");
        // Replaces any passport already stored under the same messageId.
        passportByMessage.put(messageId, passport);
    }

    /**
     * Remove the passport for a message without
     * touching agent state (hydrated set).
     * Does NOT dehydrate agents — use {@link #dehydrate} for that.
     */
    public void removePassport(String messageId) {
        // A null messageId is ignored, because ConcurrentHashMap.remove(null) would throw
        // NullPointerException.
        if (messageId != null) {
            passportByMessage.remove(messageId);
        }
    }

    /** Peek at the passport without removing (for replay). */
    ContextPassport peekPassport(String messageId) {
        return passportByMessage.get(messageId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Desprovision = Slot close (Phase 4)
    // ═══════════════════════════════════════════════════════════════

    /**
     * Close a slot: deallocate all TelaSlots and clean up.
     *
     * @param hydration result from a previous hydrate()
     * @param messageId messageId for passport cleanup
     */
    public void dehydrate(HydrationResult hydration, String messageId) {
        // Deallocate all slots
        for (var slot : hydration.allSlots()) {
            // Slots close before the passport is removed and the agents are freed.
            slot.deallocate();
        }

        // A handler that fires late finds no passport and returns without publishing.
        passportByMessage.remove(messageId);
        for (var id : hydration.allAgentIds()) {
            hydrated.remove(id);
        }

        totalDehydrations.incrementAndGet();

        // The lifecycle event reports coldCount after these agents have been released.
        publishDehydrationEvent(hydration.allAgentIds(), messageId);

        if (log.isDebugEnabled()) {
            log.debug("Dehydrated: [{}] after message {} (slots deallocated)",
                    String.join(",", hydration.allAgentIds()), messageId);
        }
    }

    /** Dehydrate agents by ID without slots. */
    public void dehydrate(List<String> agentIds, String messageId) {
        // Releases ids only. No slot is deallocated and no passport is removed, yet it still
        // counts as a dehydration.
        for (var id : agentIds) hydrated.remove(id);
        totalDehydrations.incrementAndGet();
        publishDehydrationEvent(agentIds, messageId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Exclusion
    // ═══════════════════════════════════════════════════════════════

    /**
     * Exclude an agent from future guardian selection.
     * The agent is marked as excluded and removed from the hydrated set.
     */
    public void excludeAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        excludedAgents.add(agentId);
        // This frees the id at once, even if a slot holding it is still open. The agent can still
        // be chosen as an executor.
        hydrated.remove(agentId); // immediately remove from active pool
        log.warn("Agent EXCLUDED from guardian selection: {}", agentId);
    }

    /**
     * Check if an agent is excluded from guardian selection.
     */
    public boolean isExcluded(String agentId) {
        return excludedAgents.contains(agentId);
    }

    /**
     * Get the set of excluded agent IDs.
     */
    public Set<String> getExcludedAgents() {
        // Read-only live view; later exclusions and reinstatements show through it.
        return java.util.Collections.unmodifiableSet(excludedAgents);
    }

    /**
     * Re-enable a previously excluded agent. Explicit opt-in only — the agent
     * remains unhydrated until it is selected.
     */
    public void reinstateAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Only lifts the exclusion. The hydrated set is not touched.
        excludedAgents.remove(agentId);
        log.info("Agent REINSTATED for guardian selection: {}", agentId);
    }

    // ═══════════════════════════════════════════════════════════════
    // Revocation
    // ═══════════════════════════════════════════════════════════════

    public void revoke(String contractHash) {
        // Recorded first and kept. Agents registered later with this hash stay in the pool, but
        // are filtered out of guardian candidates and getColdCount.
        revokedContracts.add(contractHash);
        // Removing from agents while streaming its values is allowed. ConcurrentHashMap iterators
        // are weakly consistent and never throw ConcurrentModificationException.
        agents.values().stream()
                .filter(a -> a.contractHash().equals(contractHash))
                .map(PooledAgent::agentId)
                .forEach(id -> {
                    agents.remove(id);
                    hydrated.remove(id);
                    agentsByTopic.values().forEach(
                            list -> list.removeIf(a -> a.agentId().equals(id)));
                });
    }

    public boolean isRevoked(String contractHash) { return revokedContracts.contains(contractHash); }
    public Set<String> getRevokedContracts() { return Collections.unmodifiableSet(revokedContracts); }

    // ═══════════════════════════════════════════════════════════════
    // Queries
    // ═══════════════════════════════════════════════════════════════

    public Collection<PooledAgent> getAllAgents() { return Collections.unmodifiableCollection(agents.values()); }
    /**
     * Returns the shared list when the topic is known, or an immutable empty list otherwise.
     */
    public List<PooledAgent> getAgentsForTopic(String topic) { return agentsByTopic.getOrDefault(topic, List.of()); }
    public PooledAgent getAgent(String agentId) { return agents.get(agentId); }

    public int getColdCount() {
        // Uses the same filters as the cold candidates in hydrate, minus the per-call executor
        // exclusion.
        return (int) agents.values().stream()
                .filter(a -> !hydrated.contains(a.agentId()))
                .filter(a -> !revokedContracts.contains(a.contractHash()))
                .filter(a -> !excludedAgents.contains(a.agentId()))
                .count();
    }

    public int getHydratedCount() { return hydrated.size(); }
    public int size() { return agents.size(); }

    public AgentState getState(String agentId) {
        // Unknown ids give null. Any hydrated agent reports HOT_EXECUTOR; HOT_GUARDIAN is never
        // returned here.
        if (!agents.containsKey(agentId)) return null;
        return hydrated.contains(agentId) ? AgentState.HOT_EXECUTOR : AgentState.COLD;
    }

    // ═══════════════════════════════════════════════════════════════
    // Deterministic guardian selection
    // ═══════════════════════════════════════════════════════════════

    List<PooledAgent> selectGuardians(List<PooledAgent> candidates, String seed, int count) {
        // With no more candidates than count, all of them are returned as an immutable copy.
        if (candidates.size() <= count) return List.copyOf(candidates);
        // Keeps the first-seen order of indices and ignores repeats, so the same seed and the same
        // candidate order give the same selection.
        var indices = new LinkedHashSet<Integer>();
        var seedBytes = seed.getBytes(StandardCharsets.UTF_8);
        int si = 0;
        while (indices.size() < count && si < seedBytes.length) {
            // Java bytes are signed, so % can be negative and abs brings it back into range. For
            // example, with 5 candidates seed "ab" gives 97%5=2 and 98%5=3; a byte of -61 gives
            // |-1| = 1.
            indices.add(Math.abs(seedBytes[si] % candidates.size()));
            si++;
        }
        int attempt = 0;
        // Fills from index 0 upward. The 2*count attempts always cover more than count distinct
        // indices, because candidates outnumber count. For example, {2,3} plus attempt 0 gives
        // {2,3,0}; an empty seed gives 0..count-1.
        while (indices.size() < count && attempt < count * 2) {
            indices.add(attempt % candidates.size());
            attempt++;
        }
        var selected = new ArrayList<PooledAgent>();
        for (var idx : indices) selected.add(candidates.get(idx));
        return selected;
    }

    // ═══════════════════════════════════════════════════════════════
    // Coordination events
    // ═══════════════════════════════════════════════════════════════

    private void publishHydrationEvent(PooledAgent executor, List<PooledAgent> guardians, String messageId) {
        // Failures are logged at debug and swallowed, so hydration succeeds even if the lifecycle
        // event is lost.
        try {
            broker.publish("pvsc.lifecycle", MAPPER.writeValueAsBytes(Map.of(
                    "event", "HYDRATE", "messageId", messageId,
                    "executor", executor.agentId(),
                    "guardians", guardians.stream().map(PooledAgent::agentId).toList(),
                    "poolSize", agents.size(), "coldCount", getColdCount(),
                    "timestamp", System.currentTimeMillis())));
        } catch (Exception e) { log.debug("Failed to publish hydration event: {}", e.getMessage()); }
    }

    private void publishDehydrationEvent(List<String> agentIds, String messageId) {
        try {
            broker.publish("pvsc.lifecycle", MAPPER.writeValueAsBytes(Map.of(
                    "event", "DEHYDRATE", "messageId", messageId,
                    "agents", agentIds, "poolSize", agents.size(), "coldCount", getColdCount(),
                    "timestamp", System.currentTimeMillis())));
        } catch (Exception e) { log.debug("Failed to publish dehydration event: {}", e.getMessage()); }
    }

    // ═══════════════════════════════════════════════════════════════
    // Metrics
    // ═══════════════════════════════════════════════════════════════

    public long getTotalHydrations() { return totalHydrations.get(); }
    public long getTotalDehydrations() { return totalDehydrations.get(); }
    public long getTotalBackpressureEvents() { return totalBackpressureEvents.get(); }
}
