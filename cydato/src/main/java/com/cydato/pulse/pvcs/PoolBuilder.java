package com.cydato.pulse.pvcs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3-Pool Builder
 *
 * Construit et sélectionne les Guardians :
 *
 *   Pool 1 (pair)        — agents même sub_domain, pas même agent_id
 *   Pool 2 (cross_domain) — top-N agents par affinité sémantique > 0
 *   Pool 3 (compliance)  — agents des domaines compliance du DomainRegistry
 *
 * Sélection déterministe VRF-like : même seed → même résultat.
 */
public final class PoolBuilder {

    private static final Logger log = LoggerFactory.getLogger(PoolBuilder.class);

    private final DomainRegistry         domainRegistry;
    private final AffinityScorer         affinityScorer;
    private final CircularDependencyDetector cycleDetector;

    /** Nombre max de candidats cross-domain retenus (Top-N). */
    private int topN = 5;

    public PoolBuilder(
        DomainRegistry domainRegistry,
        AffinityScorer affinityScorer,
        CircularDependencyDetector cycleDetector
    ) {
        this.domainRegistry  = Objects.requireNonNull(domainRegistry);
        this.affinityScorer  = Objects.requireNonNull(affinityScorer);
        this.cycleDetector   = Objects.requireNonNull(cycleDetector);
    }

    /**
     * No range check here. A negative value makes buildPoolCrossDomain throw, because Stream.limit
     * rejects it, and zero always leaves the cross pool empty.
     */
    public void setTopN(int topN) { this.topN = topN; }

    // =========================================================================
    // API principale
    // =========================================================================

    /**
     * Construit les 3 pools de Guardians et sélectionne les Guardians actifs.
     *
     * @param executor   AgentInfo de l'agent exécuteur
     * @param allAgents  Tous les agents candidats dans le StreamFlow
     * @param vrfSeed    Seed VRF pour sélection déterministe
     * @return           Résultat avec les 3 pools et les guardians sélectionnés
     */
    public SelectionResult selectGuardians(
        AgentInfo executor,
        Collection<AgentInfo> allAgents,
        String vrfSeed
    ) {
        String execDomain    = executor.domain();
        String execSubDomain = executor.subDomain();
        String execAgentId   = executor.agentId();
        String execContractHash = executor.contractHash();

        // ── Pool 1 : agents pair (même sub_domain, pas même agent_id) ────────
        List<AgentInfo> poolPair = buildPoolPair(execAgentId, execContractHash, execDomain, execSubDomain, allAgents);

        // ── Pool 2 : agents cross-domain (top-N affinité sémantique) ─────────
        List<AgentInfo> poolCross = buildPoolCrossDomain(executor, allAgents);

        // ── Pool 3 : agents compliance ───────────────────────────────────────
        List<AgentInfo> poolCompliance = buildPoolCompliance(execAgentId, allAgents);

        // ── Filtrage dépendances cycliques ───────────────────────────────────
        poolPair = removeCyclic(execAgentId, poolPair);
        // Cycle filtering runs after the top-N cut, so the cross pool can end up smaller than topN
        // even when more positive-affinity candidates existed.
        poolCross = removeCyclic(execAgentId, poolCross);
        poolCompliance = removeCyclic(execAgentId, poolCompliance);

        // ── Sélection VRF-like déterministe ──────────────────────────────────
        AgentInfo pairGuardian = selectFromPool(poolPair,       vrfSeed, "pair");
        AgentInfo crossGuardian = selectFromPool(poolCross,      vrfSeed, "cross");
        AgentInfo complianceGuardian = selectFromPool(poolCompliance, vrfSeed, "compliance");

        // Order is pair, cross, compliance, and empty pools are skipped, so a position in this
        // list does not identify the pool. The per-pool guardian fields do.
        List<AgentInfo> selected = new ArrayList<>();
        if (pairGuardian != null) selected.add(pairGuardian);
        if (crossGuardian != null) selected.add(crossGuardian);
        if (complianceGuardian != null) selected.add(complianceGuardian);

        // ── Bootstrap level ───────────────────────────────────────────────────
        BootstrapLevel level = computeBootstrapLevel(poolPair, poolCross, poolCompliance, allAgents);

        log.debug("3-pool selection for executor {}: pair={}/{} cross={}/{} compliance={}/{} level={}",
            execAgentId,
            pairGuardian != null ? pairGuardian.agentId() : "NONE", poolPair.size(),
            crossGuardian != null ? crossGuardian.agentId() : "NONE", poolCross.size(),
            complianceGuardian != null ? complianceGuardian.agentId() : "NONE", poolCompliance.size(),
            level);

        return new SelectionResult(selected, poolPair, poolCross, poolCompliance,
            pairGuardian, crossGuardian, complianceGuardian, level);
    }

    // =========================================================================
    // Construction des pools
    // =========================================================================

    /**
     * Pool 1 — Agents pair :
     *   1. Même domain et même sub_domain, agent_id ≠ exécuteur, contract_hash différent
     *   2. Fallback : même domain si aucun candidat de même sub_domain
     */
    List<AgentInfo> buildPoolPair(
        String execAgentId,
        String execContractHash,
        String execDomain,
        String execSubDomain,
        Collection<AgentInfo> allAgents
    ) {
        // Filtre par sub_domain d'abord
        List<AgentInfo> sameSubDomain = allAgents.stream()
            .filter(a -> !a.agentId().equals(execAgentId))
            .filter(a -> !a.contractHash().equals(execContractHash))  // contract_hash différent
            .filter(a -> execDomain.equals(a.domain()))
            .filter(a -> execSubDomain != null && execSubDomain.equals(a.subDomain()))
            .toList();

        // The fallback to the whole domain happens only when the sub-domain match is empty. A null
        // executor sub-domain matches nothing and always takes the fallback.
        if (!sameSubDomain.isEmpty()) return sameSubDomain;

        // Fallback : même domain
        return allAgents.stream()
            .filter(a -> !a.agentId().equals(execAgentId))
            .filter(a -> !a.contractHash().equals(execContractHash))
            .filter(a -> execDomain.equals(a.domain()))
            .toList();
    }

    /**
     * Pool 2 — Agents cross-domain :
     *   domain ≠ exécuteur, rôle non EXCLUDED, score affinité sémantique > 0
     *   Top-N par score descendant.
     */
    List<AgentInfo> buildPoolCrossDomain(AgentInfo executor, Collection<AgentInfo> allAgents) {
        String execDomain = executor.domain();
        List<ScoredAgent> scored = new ArrayList<>();

        for (AgentInfo candidate : allAgents) {
            // Unlike the pair pool, agents sharing the executor's contract hash are not excluded
            // here. Only the same agent id and the same domain are.
            if (candidate.agentId().equals(executor.agentId())) continue;
            if (execDomain.equals(candidate.domain())) continue;

            // Rôle DomainRegistry : EXCLUDED → jamais
            PvscRole role = domainRegistry.roleOf(candidate.domain());
            if (role == PvscRole.EXCLUDED) continue;

            // Score affinité sémantique
            double affinity = affinityScorer.computeAffinity(
                executor.outputSchema(),
                candidate.inputSchema(),
                executor.logicId(),
                candidate.agentId()
            );

            // Zero or negative affinity never enters the pool, so an executor with no positive
            // score gets an empty cross pool.
            if (affinity > 0.0) {
                scored.add(new ScoredAgent(candidate, affinity));
            }
        }

        // Top-N par affinité descendante
        scored.sort(Comparator.comparingDouble(ScoredAgent::score).reversed());
        // List.sort is stable, so agents with equal scores keep the iteration order of allAgents.
        // The top-N cut is reproducible only if that order is.
        return scored.stream()
            .limit(topN)
            .map(ScoredAgent::agent)
            .toList();
    }

    /**
     * Pool 3 — Agents compliance :
     *   Agents des domaines compliance, hors exécuteur.
     *   Si aucun domaine compliance n'existe → Pool 3 vide.
     */
    List<AgentInfo> buildPoolCompliance(String execAgentId, Collection<AgentInfo> allAgents) {
        List<String> complianceDomains = domainRegistry.complianceDomains();
        if (complianceDomains.isEmpty()) return List.of();

        // Compliance agents are matched by domain only. Sub-domain and contract hash play no part.
        return allAgents.stream()
            .filter(a -> !a.agentId().equals(execAgentId))
            .filter(a -> complianceDomains.contains(a.domain()))
            .toList();
    }

    // =========================================================================
    // Dépendances cycliques
    // =========================================================================

    /**
     * Retire du pool les agents formant une dépendance cyclique avec l'exécuteur.
     * Sans cycle actif, le pool est rendu tel quel.
     */
    private List<AgentInfo> removeCyclic(String executorId, List<AgentInfo> pool) {
        // With no active cycle the detector is not asked, and the same list instance is returned.
        if (cycleDetector.activeCycleCount() == 0) return pool;

        List<String> candidateIds = pool.stream().map(AgentInfo::agentId).toList();
        List<String> safeIds = cycleDetector.removeCyclicDependencies(executorId, candidateIds);

        // Equal size is taken to mean nothing was removed, so the original list is kept.
        if (safeIds.size() == candidateIds.size()) return pool;

        Set<String> safeSet = new HashSet<>(safeIds);
        // Filtering the original list keeps the pool order, so the index chosen by selectFromPool
        // does not depend on the order in which the detector returns ids.
        return pool.stream().filter(a -> safeSet.contains(a.agentId())).toList();
    }

    // =========================================================================
    // Sélection VRF-like déterministe
    // =========================================================================

    /**
     * Sélection déterministe depuis un pool — VRF-like.
     * Utilise le seed VRF pour choisir l'indice de façon reproductible.
     * Même seed → même guardian sélectionné, toujours.
     */
    AgentInfo selectFromPool(List<AgentInfo> pool, String seed, String poolName) {
        if (pool.isEmpty()) {
            log.debug("Pool_{} is empty \u2014 no guardian available", poolName);
            return null;
        }
        if (pool.size() == 1) return pool.get(0);

        // Index déterministe depuis le seed + nom du pool (différencie les pools)
        byte[] seedBytes = seed.getBytes(StandardCharsets.UTF_8);
        // Utilise le nom du pool comme autre dimension de différenciation
        int poolOffset = poolName.equals("pair") ? 0
            : poolName.equals("cross") ? (seedBytes.length / 3)
                : poolName.equals("compliance") ? (2 * seedBytes.length / 3)
                    : 0;

        // Only one seed byte picks the index. Pair, cross and compliance read bytes 0, length/3
        // and 2*length/3, so a 9-byte seed reads bytes 0, 3 and 6, and any other pool name reads
        // byte 0. Bytes are signed, so the remainder can be negative and Math.abs folds it back:
        // byte -7 in a pool of 4 gives -7 % 4 = -3, which becomes index 3.
        int idx = Math.abs(seedBytes[poolOffset % seedBytes.length] % pool.size());
        return pool.get(idx);
    }

    // =========================================================================
    // Bootstrap level
    // =========================================================================

    private BootstrapLevel computeBootstrapLevel(
        List<AgentInfo> poolPair,
        List<AgentInfo> poolCross,
        List<AgentInfo> poolCompliance,
        Collection<AgentInfo> allAgents
    ) {
        // Sizes go in as total, compliance, pair, cross, which is not the parameter order of this
        // method. This order must match BootstrapLevel.compute.
        return BootstrapLevel.compute(
            allAgents.size(),
            poolCompliance.size(),
            poolPair.size(),
            poolCross.size()
        );
    }

    // =========================================================================
    // Types
    // =========================================================================

    public record AgentInfo(
        String agentId,
        String contractHash,
        String domain,
        String subDomain,
        String inputSchema,
        String outputSchema,
        String logicId
    ) {}

    public record SelectionResult(
        List<AgentInfo>  selectedGuardians,
        List<AgentInfo>  poolPair,
        List<AgentInfo>  poolCross,
        List<AgentInfo>  poolCompliance,
        AgentInfo        pairGuardian,
        AgentInfo        crossGuardian,
        AgentInfo        complianceGuardian,
        BootstrapLevel   bootstrapLevel
    ) {
        /**
         * This is true only when every pool yielded a guardian, in which case guardianCount() is
         * 3. Otherwise the count is between 0 and 2.
         */
        public boolean isComplete() {
            return pairGuardian != null && crossGuardian != null && complianceGuardian != null;
        }
        public int guardianCount() { return selectedGuardians.size(); }
    }

    private record ScoredAgent(AgentInfo agent, double score) {}
}
