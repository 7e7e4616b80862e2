package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.nio.charset.StandardCharsets;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Matchmaker — agent discovery, capability matching, and routing.
 *
 * <p>The Matchmaker is itself a PVC agent with its own contract hash.
 * It holds a registry of agent capabilities and routes messages to
 * compatible executors.
 *
 * <h3>Two modes:</h3>
 * <ul>
 *   <li><strong>Graph-Deterministic</strong> — no guardians, direct execution (for known-safe paths)</li>
 *   <li><strong>PVSC-Flexible</strong> — guardian quorum validation (for emergent payloads)</li>
 * </ul>
 *
 * @see GuardianConsensus
 * @see ContextPassport
 */
public final class Matchmaker {

    private static final Logger log = LoggerFactory.getLogger(Matchmaker.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;

    /**
     * The PVSC consensus engine. Consulted on every route to discover
     * which contract hashes have been revoked. Revoked agents are excluded
     * from routing candidate lists.
     */
    private final GuardianConsensus consensus;

    /**
     * Immutable record of an agent's capabilities.
     *
     * @param agentId       the agent's unique identifier
     * @param contractHash  the contract hash for this agent
     * @param inputSchema   the expected input schema
     * @param outputSchema  the expected output schema
     * @param logicId       the logic identifier
     * @param topics        the broker topics this agent consumes
     * @param orgId         the organizational tenant this agent belongs to
     */
    public record AgentCapability(
            String agentId,
            String contractHash,
            String inputSchema,
            String outputSchema,
            String logicId,
            Set<String> topics,
            String orgId
    ) {
        /** Legacy constructor — assigned to default org for single-tenant deployments. */
        public AgentCapability(String agentId, String contractHash, String inputSchema,
                                String outputSchema, String logicId, Set<String> topics) {
            // This literal equals DEFAULT_ORG_ID, so records built without an org land in the same
            // tenant as agents registered without one.
            this(agentId, contractHash, inputSchema, outputSchema, logicId, topics,
                    "00000000-0000-0000-0000-000000000001");
        }
    }

    /**
     * The routing mode for a given message.
     */
    public enum Mode {
        /** Direct execution — no guardians, fastest path */
        GRAPH_DETERMINISTIC,
        /** Guardian quorum validation — for emergent payloads */
        PVSC_FLEXIBLE
    }

    /**
     * Result of a routing decision — includes the selected executor,
     * guardians (if PVSC mode), and the assembled passport.
     */
    public record RoutingDecision(
            Mode mode,
            AgentCapability executor,
            java.util.List<AgentCapability> guardians,
            ContextPassport passport,
            String reason
    ) {}

    /**
     * Functional interface for determining if a topic+payload is "critical"
     * and needs PVSC mode vs. graph-deterministic mode.
     */
    @FunctionalInterface
    public interface CriticalityEvaluator {
        /**
         * Called only when the default mode is GRAPH_DETERMINISTIC, and only after an executor has
         * been found. A true result switches that one message to PVSC_FLEXIBLE.
         */
        boolean isCritical(String topic, byte[] payload);
    }

    /**
     * One entry per contract hash. Agents with identical schemas and logicId share a hash, so the
     * last one registered replaces the earlier ones here.
     */
    private final Map<String, AgentCapability> agentsByContract = new ConcurrentHashMap<>();
    /**
     * Spans all orgs and is kept in step by register and unregister. The lists keep registration
     * order.
     */
    private final Map<String, List<AgentCapability>> agentsByTopic = new ConcurrentHashMap<>();

    /**
     * The default never marks a message critical, so until an evaluator is set every route runs in
     * graph mode unless defaultMode is PVSC_FLEXIBLE.
     */
    private volatile CriticalityEvaluator criticalityEvaluator = (topic, payload) -> false;
    private volatile Mode defaultMode = Mode.GRAPH_DETERMINISTIC;

    /** The contract hash for the Matchmaker itself — it's a PVC agent */
    private final String matchmakerContractHash;

    /**
     * VRF key pair for cryptographic leader election proofs.
     * <p>
     * When present, routing decisions include a VRF proof that this Matchmaker
     * derived the guardian selection seed legitimately. Anyone with the public key
     * can verify the proof.
     */
    private volatile VRF.KeyPair vrfKeyPair;

    /**
     * Optional embedding service for semantic routing.
     * When available, {@link #route} searches the org's vector index
     * before falling back to exact topic matching.
     */
    private volatile EmbeddingService embeddingService;

    /**
     * Brute-force vector index created when an embedding service is enabled.
     */
    private volatile BruteForceVectorIndex<AgentCapability> vectorIndex;

    /**
     * Per-organization vector indexes for tenant-scoped semantic routing.
     * Key: orgId. Only the caller's tenant index is searched, so the
     * knn() scan scales with org size, not total agents.
     */
    private final ConcurrentHashMap<String, VectorIndex<AgentCapability>> vectorIndexByOrg =
            new ConcurrentHashMap<>();

    /**
     * Per-organization agent registries for tenant-scoped topic routing.
     * Secondary indexes by org → topic → agents prevent cross-tenant leaks.
     */
    private final ConcurrentHashMap<String, Map<String, List<AgentCapability>>> agentsByTopicByOrg =
            new ConcurrentHashMap<>();
    /**
     * Maps org to contract hash to agent, and serves as the guardian pool for PVSC routes. It
     * holds one agent per contract hash, as the global map does.
     */
    private final ConcurrentHashMap<String, Map<String, AgentCapability>> agentsByContractByOrg =
            new ConcurrentHashMap<>();

    /** Default org ID for single-tenant / backward-compatible deployments. */
    private static final String DEFAULT_ORG_ID = "00000000-0000-0000-0000-000000000001";

    /**
     * Resolves a null/blank orgId to the default org ID.
     * Ensures backward compatibility when orgId is not supplied.
     */
    private static String safeOrg(String orgId) {
        // Whitespace-only ids also map to the default, e.g. "  " becomes the default org.
        return (orgId != null && !orgId.isBlank()) ? orgId : DEFAULT_ORG_ID;
    }

    public Matchmaker(LiteEventLog broker, GuardianConsensus consensus) {
        this.broker = broker;
        this.consensus = consensus;
        // The inputs are fixed strings, so every Matchmaker instance gets the same contract hash.
        this.matchmakerContractHash = ContextPassport.contractHash(
                "any", "routed_message", "matchmaker-v1");
        log.info("Matchmaker initialized (contract: {}...)", matchmakerContractHash.substring(0, 12));
    }

    /**
     * Sets the VRF key pair for cryptographic leader election proofs.
     * <p>
     * When set, all PVSC-mode routing decisions include VRF proofs that can be
     * verified against the public key.
     *
     * @param keyPair the VRF key pair
     */
    public void setVrfKeyPair(VRF.KeyPair keyPair) {
        this.vrfKeyPair = keyPair;
        log.info("Matchmaker VRF key pair set (public key available for proof verification)");
    }

    /**
     * Returns the VRF public key for external proof verification.
     *
     * @return the public key, or {@code null} if VRF is not configured
     */
    public ECPoint getVrfPublicKey() {
        VRF.KeyPair kp = this.vrfKeyPair;
        return kp != null ? kp.publicKey() : null;
    }

    /**
     * Sets the embedding service for semantic routing.
     * Rebuilds the vector indexes for all currently registered agents.
     */
    public void setEmbeddingService(EmbeddingService service) {
        this.embeddingService = service;
        // A null or unavailable service leaves the existing org indexes in place. route() still
        // skips them because it checks the service first.
        if (service != null && service.isAvailable()) {
            this.vectorIndex = new BruteForceVectorIndex<>(service.dimensions());
            // Each org index is recreated on demand with this service's dimensions. Vectors from a
            // previous service are dropped rather than mixed in.
            this.vectorIndexByOrg.clear();
            // Index all currently registered agents
            int indexed = 0;
            // This walks the contract map, so only the latest agent for each contract hash is
            // re-embedded.
            for (AgentCapability cap : agentsByContract.values()) {
                indexAgent(cap);
                indexed++;
            }
            log.info("Semantic routing enabled: {} ({} agents indexed across {} orgs)",
                    service.providerName(), indexed, vectorIndexByOrg.size());
        } else {
            log.info("Embedding service not available — topic routing only");
        }
    }

    /**
     * Returns the embedding service, or {@code null} if not configured.
     */
    public EmbeddingService getEmbeddingService() {
        return embeddingService;
    }

    /**
     * Registers an agent with its capabilities.
     * When an embedding service is available, the agent's capability text
     * is embedded and indexed for semantic routing.
     * Uses the default org (backward-compatible with single-tenant deployments).
     */
    public void registerAgent(String agentId, String inputSchema, String outputSchema,
                               String logicId, Set<String> topics) {
        registerAgent(DEFAULT_ORG_ID, agentId, inputSchema, outputSchema, logicId, topics);
    }

    /**
     * Registers an agent under a specific organization for tenant isolation.
     * Routing only considers agents from the caller's org.
     *
     * @param orgId       the organizational tenant this agent belongs to (null → default org)
     * @param agentId     the agent's unique identifier
     * @param inputSchema the expected input schema
     * @param outputSchema the expected output schema
     * @param logicId     the logic identifier
     * @param topics      the broker topics this agent consumes
     */
    public void registerAgent(String orgId, String agentId, String inputSchema, String outputSchema,
                               String logicId, Set<String> topics) {
        String org = safeOrg(orgId);
        // The hash depends only on the schemas and logicId, not on agentId or topics.
        String contractHash = ContextPassport.contractHash(inputSchema, outputSchema, logicId);
        AgentCapability cap = new AgentCapability(agentId, contractHash, inputSchema, outputSchema,
                logicId, topics, org);

        // Global registries (admin / cross-org lookups)
        agentsByContract.put(contractHash, cap);

        // Per-org registries (tenant-scoped routing)
        agentsByContractByOrg
                .computeIfAbsent(org, k -> new ConcurrentHashMap<>())
                .put(contractHash, cap);

        // Topic lists append without checking for duplicates, so registering the same agent twice
        // lists it twice. An agent with no topics can only be reached semantically or picked as a
        // guardian.
        for (String topic : topics) {
            agentsByTopic.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(cap);
            agentsByTopicByOrg
                    .computeIfAbsent(org, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>())
                    .add(cap);
        }

        // Index for semantic routing if available
        indexAgent(cap);

        log.info("Agent registered: {} (org={}, contract: {}..., topics: {})",
                agentId, org, contractHash.substring(0, 12), topics);
    }

    /**
     * Indexes an agent's capability embedding into the org-scoped vector index.
     */
    private void indexAgent(AgentCapability cap) {
        EmbeddingService svc = embeddingService;
        if (svc == null || !svc.isAvailable()) return;

        // An org gets its index on its first indexed agent, sized from the service's dimensions.
        VectorIndex<AgentCapability> idx = vectorIndexByOrg.computeIfAbsent(
                safeOrg(cap.orgId()),
                k -> VectorIndex.adaptive(svc.dimensions()));
        try {
            // Build a capability description for embedding
            String description = String.join(" ", cap.topics()) + " "
                    + cap.inputSchema() + " " + cap.outputSchema() + " "
                    + cap.logicId();
            float[] vector = svc.embed(description);
            idx.add(cap.agentId(), vector, cap);
        } catch (Exception e) {
            // An embedding failure is only logged; the agent stays routable by topic.
            log.debug("Failed to index agent {}: {}", cap.agentId(), e.getMessage());
        }
    }

    /**
     * Removes an agent from the registry and all vector indexes.
     */
    public void unregisterAgent(String agentId) {
        // Removal matches agentId across every contract hash and org. Emptied lists and org maps
        // are left in place.
        agentsByContract.values().removeIf(a -> a.agentId().equals(agentId));
        agentsByTopic.values().forEach(list -> list.removeIf(a -> a.agentId().equals(agentId)));
        agentsByContractByOrg.values().forEach(m -> m.values().removeIf(a -> a.agentId().equals(agentId)));
        agentsByTopicByOrg.values().forEach(m -> m.values().forEach(list -> list.removeIf(a -> a.agentId().equals(agentId))));
        for (VectorIndex<AgentCapability> idx : vectorIndexByOrg.values()) {
            idx.remove(agentId);
        }
    }

    /**
     * Sets the criticality evaluator that determines if a message needs PVSC mode.
     */
    public void setCriticalityEvaluator(CriticalityEvaluator evaluator) {
        this.criticalityEvaluator = evaluator;
    }

    /**
     * Sets the default routing mode.
     */
    public void setDefaultMode(Mode mode) {
        this.defaultMode = mode;
    }

    /**
     * Routes a message to appropriate agent(s).
     *
     * <p>Uses the default org for backward-compatible single-tenant routing.
     *
     * @param topic   the topic name
     * @param payload the payload bytes (for criticality evaluation)
     * @return routing decision, or empty if no agent can handle this topic
     */
    public Optional<RoutingDecision> route(String topic, byte[] payload) {
        return route(DEFAULT_ORG_ID, topic, payload);
    }

    /**
     * Routes a message to appropriate agent(s) within a specific organization.
     *
     * <p>Multi-tenant routing path:
     * <ol>
     *   <li>Look up agents for the topic <strong>within the org</strong> (tenant isolation)</li>
     *   <li>Determine routing mode (Graph-Deterministic vs PVSC-Flexible)</li>
     *   <li>If PVSC: assemble passport with guardian selection (scoped to org)</li>
     * </ol>
     *
     * @param orgId   the organizational tenant (only agents in this org are considered)
     * @param topic   the topic name
     * @param payload the payload bytes (for criticality evaluation)
     * @return routing decision, or empty if no agent can handle this topic in this org
     */
    public Optional<RoutingDecision> route(String orgId, String topic, byte[] payload) {
        String org = safeOrg(orgId);

        // Take the revoked-contract snapshot once per route() call so that
        // every candidate filter below sees the same consistent view of the revocation set.
        Set<String> revokedContracts = consensus.getRevokedContracts();

        AgentCapability executor = null;

        // ── Semantic routing (when embedding service is available) ──────────
        EmbeddingService svc = embeddingService;
        VectorIndex<AgentCapability> idx = vectorIndexByOrg.get(org);
        // Semantic search runs only when this org's index has entries and the service is available
        // at call time.
        if (svc != null && idx != null && idx.size() > 0 && svc.isAvailable()) {
            try {
                // The query text includes the payload decoded as UTF-8.
                String queryText = topic + " " + new String(payload, StandardCharsets.UTF_8);
                float[] queryVec = svc.embed(queryText);
                List<BruteForceVectorIndex.SearchResult<AgentCapability>> results =
                        idx.knn(queryVec, 5);
                // Takes the best-scoring non-revoked hit among the top 5. The hit need not list
                // this topic. If all five are revoked, or the search throws, executor stays null
                // and topic matching takes over.
                for (BruteForceVectorIndex.SearchResult<AgentCapability> result : results) {
                    if (!revokedContracts.contains(result.item().contractHash())) {
                        executor = result.item();
                        log.debug("Semantic routing (org={}): topic='{}' → agent={} (score={})",
                                org, topic, executor.agentId(), String.format("%.3f", result.score()));
                        break;
                    }
                }
            } catch (Exception e) {
                log.debug("Semantic routing failed, falling back to topic: {}", e.getMessage());
            }
        }

        // ── Fallback: exact topic matching (scoped to org) ────────────────
        if (executor == null) {
            // An unknown org or topic yields an empty list, and route returns empty.
            Map<String, List<AgentCapability>> orgTopicMap = agentsByTopicByOrg.getOrDefault(org, Map.of());
            List<AgentCapability> candidates = orgTopicMap.getOrDefault(topic, List.of());
            if (candidates.isEmpty()) {
                log.debug("No agents registered for topic '{}' in org {}", topic, org);
                return Optional.empty();
            }
            List<AgentCapability> eligible = candidates;
            // Filtering is skipped when nothing is revoked, so the registered list is used as is.
            if (!revokedContracts.isEmpty()) {
                eligible = candidates.stream()
                    .filter(a -> !revokedContracts.contains(a.contractHash()))
                    .toList();
                if (eligible.isEmpty()) {
                    log.warn("All agents for topic '{}' (org {}) are revoked", topic, org);
                    return Optional.empty();
                }
            }
            // The earliest registered eligible agent for the topic always wins.
            executor = eligible.get(0);
        }

        // Determine mode
        Mode mode;
        // A PVSC default forces every message into PVSC mode, and the evaluator is not called.
        if (defaultMode == Mode.PVSC_FLEXIBLE) {
            mode = Mode.PVSC_FLEXIBLE;
        } else {
            mode = criticalityEvaluator.isCritical(topic, payload)
                    ? Mode.PVSC_FLEXIBLE
                    : Mode.GRAPH_DETERMINISTIC;
        }

        // Graph decisions carry no passport and no guardians.
        if (mode == Mode.GRAPH_DETERMINISTIC) {
            return Optional.of(new RoutingDecision(mode, executor, List.of(), null,
                    "Graph mode: direct execution"));
        }

        // PVSC mode: assemble passport and select guardians (scoped to org)
        ContextPassport.LogicProof logicProof = ContextPassport.LogicProof.of(
                ContextPassport.sha256(executor.logicId()),
                executor.logicId());

        ContextPassport passport = ContextPassport.create(
                executor.agentId(),
                topic,
                payload,
                logicProof,
                null,
                ContextPassport.CognitiveTTL.defaults()
        );

        // Generate consensus seed with VRF proof if available.
        // When the Matchmaker has a VRF key pair, the seed is accompanied by a
        // cryptographic proof of correct derivation.
        // Without VRF, falls back to a plain consensus seed.
        long walOffset = broker.getTotalPublished();
        // The seed inputs include the broker's published count at routing time, so routing the
        // same message again later can give a different seed.
        String seed;
        final VRF.KeyPair kp = this.vrfKeyPair;
        // With a key pair, the seed is the proof's beta in hex, and the passport is replaced by a
        // copy carrying that proof. Without one, no proof is attached.
        if (kp != null) {
            VRF.Proof vrfProof = ContextPassport.vrfConsensusSeedProof(
                    kp, passport.messageHash(), walOffset, passport.messageId());
            seed = vrfProof.betaHex();
            passport = passport.withVrfProof(ContextPassport.VrfProofData.fromProof(vrfProof), seed);
        } else {
            seed = ContextPassport.vrfConsensusSeed(
                    passport.messageHash(), walOffset, passport.messageId());
        }

        // Select guardians from agents in the same org, excluding the executor
        final AgentCapability selectedExecutor = executor;
        // The pool is every non-revoked agent in the org's contract map except the executor,
        // matched by agentId.
        Map<String, AgentCapability> orgContracts = agentsByContractByOrg.getOrDefault(org, Map.of());
        List<AgentCapability> guardianCandidates = orgContracts.values().stream()
                .filter(a -> !a.agentId().equals(selectedExecutor.agentId()))
                .filter(a -> !revokedContracts.contains(a.contractHash()))
                .toList();

        // With three or fewer candidates, all are taken. The list is empty when the executor is
        // the org's only agent.
        List<AgentCapability> guardians = selectGuardians(guardianCandidates, seed, 3);

        return Optional.of(new RoutingDecision(mode, executor, guardians, passport,
                "PVSC mode: " + guardians.size() + " guardians selected"));
    }

    /**
     * Discovers an agent by contract hash.
     */
    public Optional<AgentCapability> findByContract(String contractHash) {
        // This lookup spans all orgs, not only one tenant.
        return Optional.ofNullable(agentsByContract.get(contractHash));
    }

    /**
     * Discovers agents by input schema.
     */
    public List<AgentCapability> findByCapability(String inputSchema) {
        // Requires exact string equality and searches across all orgs.
        return agentsByContract.values().stream()
                .filter(a -> a.inputSchema().equals(inputSchema))
                .toList();
    }

    /**
     * Returns all registered agents.
     */
    public Collection<AgentCapability> getAllAgents() {
        // A read-only view of the live map, holding one agent per contract hash.
        return Collections.unmodifiableCollection(agentsByContract.values());
    }

    /**
     * Returns the Matchmaker's own contract hash (it's a PVC agent).
     */
    public String getMatchmakerContractHash() {
        return matchmakerContractHash;
    }

    /**
     * Returns the count of registered agents.
     */
    public int getRegisteredAgentCount() {
        // Counts distinct contract hashes, not agent ids.
        return agentsByContract.size();
    }

    /**
     * Selects up to {@code count} guardian agents from candidates.
     *
     * <p>Each seed byte, taken modulo the candidate count, picks an index, so the
     * selection is reproducible: anyone with the seed can verify it. If the seed
     * yields too few distinct indices, the lowest indices fill the remaining slots.
     *
     * @param candidates eligible guardian candidates (non-revoked agents except the executor)
     * @param seed       VRF output when available, plain consensus seed otherwise
     * @param count      number of guardians to select
     * @return selected guardian committee
     */
    private List<AgentCapability> selectGuardians(List<AgentCapability> candidates,
                                                    String seed, int count) {
        // At or below count the seed is not used: every candidate is returned in map order.
        if (candidates.size() <= count) {
            return List.copyOf(candidates);
        }
        // Deterministic index selection using the seed
        Set<Integer> indices = new LinkedHashSet<>();
        byte[] seedBytes = seed.getBytes();
        for (int i = 0; indices.size() < count && i < seedBytes.length; i++) {
            // For example, byte 51 with 7 candidates gives 51 % 7 = 2. A negative byte gives -7 %
            // 5 = -2, which abs turns into 2. Repeated indices collapse in the set, and the loop
            // stops at count or at the end of the seed.
            int idx = Math.abs(seedBytes[i] % candidates.size());
            indices.add(idx);
        }
        // Fill remaining slots if needed
        for (int attempt = 0; indices.size() < count && attempt < count * 2; attempt++) {
            // Here size > count, so indices 0..count-1 are distinct and count attempts always fill
            // the set. For example, picks {2} with count 3 add 0, then 1.
            indices.add(attempt % candidates.size());
        }
        List<AgentCapability> selected = new ArrayList<>();
        // Guardians come out in first-seen order.
        for (int idx : indices) {
            selected.add(candidates.get(idx));
        }
        return selected;
    }
}
