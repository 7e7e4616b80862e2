package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.pvcs.GuardianConsensus.ConsensusOutcome;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PVSC Runtime — the dual-mode execution engine.
 *
 * <p>All agents (business + firewall) are registered in a unified agent pool.
 * The bootstrap level determines whether BFT consensus is available.
 *
 * <pre>
 *   process(topic, payload)
 *     ↓
 *   Matchmaker.route → RoutingDecision
 *     ↓  Graph Deterministic?
 *     │  ├─ YES → return graph-mode result (no consensus)
 *     │  └─ NO  → PVSC flexible path:
 *     ↓
 *   Wall 1 Firewall (blocked → DLQ + ledger)
 *     ↓
 *   PvscExecutor.execute()
 *     ↓
 *   SelfVerifier.verify()
 *     ↓
 *   No BFT at bootstrap level → COMMITTED_SELF_VERIFIED
 *   Otherwise hydrate guardians from the pool:
 *     ├─ hydrated     → Wall 2 consensus + semantic verification
 *     └─ not hydrated → COMMITTED_SELF_VERIFIED (degraded)
 * </pre>
 */
public final class PvscRuntime implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PvscRuntime.class);

    private final LiteEventLog broker;
    private final Matchmaker matchmaker;
    private final GuardianConsensus consensus;
    private final SentinelBridge sentinelBridge;
    private final AgentPool agentPool;
    /**
     * Executors are keyed by agent id. A missing key falls back to the passthrough executor at
     * execution time, so registering an executor is optional for each agent.
     */
    private final ConcurrentHashMap<String, PvscExecutor> executors = new ConcurrentHashMap<>();

    // BootstrapLevel + DomainRegistry + Ledger + FirewallGuard + DLQ
    private volatile BootstrapLevelManager bootstrapManager;
    private volatile DomainRegistry domainRegistry;
    private volatile PvscLedger ledger;
    private volatile FirewallGuard firewallGuard;
    private volatile FirewallDlq firewallDlq;

    // Self-verifying execution
    private volatile SelfVerifier ruleBasedVerifier;
    private volatile SelfVerifier llmVerifier;
    private volatile SelfVerifier mcpVerifier;
    /**
     * Starts at the defaults. Setting it to null turns off self-verification entirely, because
     * step ④ only runs when both a verifier and a config are present.
     */
    private volatile DecisionGuardConfig guardConfig = DecisionGuardConfig.defaults();

    // Metrics
    private final Object metricsLock = new Object();
    private volatile long graphModeCount = 0;
    /**
     * pvscModeCount is bumped before the firewall, so it also includes messages that are later
     * blocked or that fail verification. Unrouted topics are counted nowhere.
     */
    private volatile long pvscModeCount = 0;
    private volatile long firewallBlockedCount = 0;
    private volatile long selfVerifiedCount = 0;
    private volatile long selfVerifyFailedCount = 0;

    public PvscRuntime(LiteEventLog broker) {
        this(broker, null);
    }

    /**
     * Create PvscRuntime with optional VRF key pair for guardian selection.
     *
     * @param broker   the event broker
     * @param vrfKeys  VRF key pair (null = use HMAC fallback)
     */
    public PvscRuntime(LiteEventLog broker, VRF.KeyPair vrfKeys) {
        this.broker = broker;
        // Consensus is built first because the sentinel bridge and the matchmaker both take it.
        this.consensus = new GuardianConsensus(broker);
        this.sentinelBridge = new SentinelBridge(broker, consensus);
        this.matchmaker = new Matchmaker(broker, consensus);
        this.agentPool = new AgentPool(broker);
        // A null key pair leaves the matchmaker without a VRF key pair; only the log line changes
        // here.
        if (vrfKeys != null) {
            this.matchmaker.setVrfKeyPair(vrfKeys);
            log.info("PVSC Runtime initialized — VRF guardian selection enabled");
        } else {
            log.info("PVSC Runtime initialized — HMAC fallback (no VRF key pair)");
        }
        log.info("PVSC Runtime — unified pool + dual mode: Graph Deterministic + PVSC Flexible");
    }

    // ═══════════════════════════════════════════════════════════
    // Unified Pool Processing
    // ═══════════════════════════════════════════════════════════

    /**
     * Process a message through the unified agent pool as an LLM agent
     * with source {@code "unknown"}.
     *
     * @param topic   the event topic
     * @param payload the raw event payload (signals/features)
     * @return processing result
     */
    public ProcessingResult process(String topic, byte[] payload) {
        // Every message goes through as an LLM agent, so the LLM verifier applies and the audit
        // source is the literal "unknown".
        return process(topic, payload, AgentType.LLM, "unknown");
    }

    /**
     * Process a message through the unified agent pool with full self-verification.
     *
     * <p>Flow:
     * <pre>
     *   ① Route → passport
     *   ② Wall 1 Firewall
     *   ③ PvscExecutor.execute()
     *   ④ SelfVerifier.verify()
     *   ⑤ Wall 2 Consensus OR self-verify shortcut
     * </pre>
     *
     * @param topic     the event topic
     * @param payload   raw payload
     * @param agentType type of agent for self-verification dispatch
     * @param source    source identifier for audit trail
     * @return processing result
     */
    @SuppressWarnings("null")
    public ProcessingResult process(String topic, byte[] payload, AgentType agentType, String source) {
        // No route means no agent for the topic. The result carries a null mode and outcome, and
        // nothing is counted, recorded in the ledger or queued.
        // Routed in the caller's org, the org its agents registered under.
        Optional<Matchmaker.RoutingDecision> decision = matchmaker.route(
                com.cydato.pulse.security.OrgContext.currentOrDefault(), topic, payload);
        if (decision.isEmpty()) {
            return ProcessingResult.noHandler(topic);
        }

        Matchmaker.RoutingDecision routing = decision.get();

        // Graph mode returns at once, with no firewall, executor, self-verification, ledger entry
        // or consensus. The result still reports ACCEPTED, with zero duration.
        if (routing.mode() == Matchmaker.Mode.GRAPH_DETERMINISTIC) {
            synchronized (metricsLock) { graphModeCount++; }
            return ProcessingResult.graphMode(routing.executor().agentId(), routing.reason());
        }

        synchronized (metricsLock) { pvscModeCount++; }
        // All durations below run from here, so they include firewall and executor time. Dividing
        // nanos by 1_000_000 truncates: 2_999_999 ns reports 2 ms.
        long startNanos = System.nanoTime();
        String executorId = routing.executor().agentId();
        ContextPassport passport = routing.passport();

        // Wall 1: Firewall check before execution
        FirewallGuard fw = firewallGuard;
        // The volatile guard is read once into a local, so a concurrent setter cannot swap it
        // between the null check and the call. The DLQ below is read the same way.
        if (fw != null) {
            FirewallGuard.FirewallResult fwResult = fw.check(passport);
            if (!fwResult.passed()) {
                synchronized (metricsLock) { firewallBlockedCount++; }

                // Enqueue to DLQ
                FirewallDlq dlq = firewallDlq;
                // Without a DLQ the blocked payload is kept nowhere; only the ledger line and the
                // returned result remain.
                if (dlq != null) {
                    dlq.enqueue(FirewallDlqEntry.pending(
                            passport.messageId(), topic, payload,
                            fwResult.rejectedBy(), fwResult.reason(), source));
                }

                // The ledger entry has no hFinal and no executor, because the message never
                // reached one. It reads the clock separately from the returned result, so the two
                // durations can differ by a millisecond.
                recordInLedger(passport.messageId(), null,
                        ConsensusOutcome.FIREWALL_BLOCKED, topic,
                        null, null,
                        "Firewall: " + fwResult.rejectedBy() + " — " + fwResult.reason(),
                        (System.nanoTime() - startNanos) / 1_000_000);

                long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
                return ProcessingResult.firewallBlocked(topic, fwResult, durationMs);
            }
        }

        // An agent with no registered executor runs the passthrough executor instead of failing.
        PvscExecutor executorImpl = executors.getOrDefault(executorId, PvscExecutor.passthrough());

        // ③ Execute agent logic
        PvscExecutor.ExecutionResult execResult;
        // An executor exception ends processing as REJECTED and does not propagate. This path
        // writes no ledger entry and changes no counter.
        try {
            execResult = executorImpl.execute(passport);
        } catch (Exception e) {
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
            return new ProcessingResult(
                    routing.mode(), executorId,
                    ConsensusOutcome.REJECTED, null, null, durationMs, false,
                    "Executor failed: " + e.getMessage());
        }

        // ④ Self-verification for this agent type; only failures requiring escalation stop processing
        SelfVerifier verifier = selectVerifier(agentType);
        // Verification is skipped when this agent type has no verifier or the guard config is
        // null.
        DecisionGuardConfig gc = guardConfig;
        if (verifier != null && gc != null) {
            SelfVerifyResult svResult = verifier.verify(passport, execResult, gc);
            // A failed result that does not require escalation is let through to the bootstrap and
            // consensus steps.
            if (!svResult.passed() && svResult.requiresEscalation()) {
                synchronized (metricsLock) { selfVerifyFailedCount++; }
                recordInLedger(passport.messageId(), null,
                        ConsensusOutcome.SELF_VERIFY_FAILED, topic,
                        executorId, null, svResult.summary(),
                        (System.nanoTime() - startNanos) / 1_000_000);
                long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
                return ProcessingResult.selfVerifyFailed(executorId, svResult, durationMs);
            }
        }

        // ⑤ Bootstrap check — self-verification mode when BFT can't operate
        BootstrapLevel level = currentBootstrapLevel();
        // Without BFT at this level, the message commits on self-verification alone. hFinal
        // depends only on the message id: id "m-1" always hashes "m-1:SELF_VERIFIED". This branch
        // reports degraded=false.
        if (!level.hasBftConsensus()) {
            synchronized (metricsLock) { selfVerifiedCount++; }
            String hFinal = ContextPassport.sha256(
                    passport.messageId() + ":SELF_VERIFIED");
            recordInLedger(passport.messageId(), hFinal,
                    ConsensusOutcome.COMMITTED_SELF_VERIFIED, topic,
                    executorId, null, "Self-verified (no peers available)",
                    (System.nanoTime() - startNanos) / 1_000_000);
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
            return new ProcessingResult(
                    routing.mode(), executorId,
                    ConsensusOutcome.COMMITTED_SELF_VERIFIED, hFinal,
                    JCS.hashPassport(passport), durationMs, false,
                    "Self-verified (bootstrap=" + level + ")");
        }

        // ⑥ BFT consensus — hydrate pool guardians
        String vrfSeed = passport.guardianSeed() != null
                ? passport.guardianSeed()
                : ContextPassport.vrfConsensusSeed(
                passport.messageHash(), broker.getTotalPublished(), passport.messageId());

        // The passport's own guardian seed takes precedence. Otherwise the seed is derived from
        // the message hash, the broker's published count and the message id, so the same message
        // can draw different guardians as the count grows. The passport is stored before
        // hydration. It is removed just below when hydration fails; on success the hydration is
        // released through dehydrate.
        agentPool.storePassport(passport.messageId(), passport);
        Optional<AgentPool.HydrationResult> hydration =
                agentPool.hydrate(executorId, vrfSeed, passport.messageId());

        if (hydration.isPresent()) {
            return processWall2WithPool(routing, hydration.get(), execResult, startNanos);
        }

        // Insufficient guardians for BFT → fall back to self-verification
        agentPool.removePassport(passport.messageId());
        // This is the same commit as the bootstrap branch, but flagged degraded=true, so callers
        // can tell a missing quorum apart from a level without BFT.
        synchronized (metricsLock) { selfVerifiedCount++; }
        String hFinal = ContextPassport.sha256(
                passport.messageId() + ":SELF_VERIFIED");
        recordInLedger(passport.messageId(), hFinal,
                ConsensusOutcome.COMMITTED_SELF_VERIFIED, topic,
                executorId, null, "Self-verified (insufficient guardians for BFT)",
                (System.nanoTime() - startNanos) / 1_000_000);
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
        return new ProcessingResult(
                routing.mode(), executorId,
                ConsensusOutcome.COMMITTED_SELF_VERIFIED, hFinal,
                JCS.hashPassport(passport), durationMs, true,
                "Self-verified (insufficient guardians for BFT, degraded from " + level + ")");
    }

    /**
     * Runs consensus on the guardians already hydrated for this message. Every return path
     * releases the hydration, either through finalize or in the catch block.
     */
    private ProcessingResult processWall2WithPool(
            Matchmaker.RoutingDecision routing,
            AgentPool.HydrationResult hydration,
            PvscExecutor.ExecutionResult execResult, long startNanos) {

        // Taken from the hydration rather than from routing, so the result and the ledger name the
        // agent the pool hydrated.
        String executorId = hydration.executor().agentId();
        ContextPassport passport = routing.passport();
        String messageId = passport.messageId();

        try {
            // Convert pool agents to consensus guardian entries
            var guardianEntries = hydration.guardians().stream()
                    .map(pa -> new GuardianConsensus.GuardianEntry(
                            pa.agentId(), pa.contractHash(), pa.guardian()))
                    .toList();

            // ⑥ BFT consensus (uses pre-hydrated guardians)
            GuardianConsensus.ConsensusResult consensusResult =
                    consensus.validateWithGuardians(passport, guardianEntries);

            // ⑦ Semantic verification if consensus passed
            if (consensusResult.outcome() == GuardianConsensus.ConsensusOutcome.ACCEPTED
                    || consensusResult.outcome() == GuardianConsensus.ConsensusOutcome.DEGRADED_2OF2) {

                // Semantic verification runs only after ACCEPTED or DEGRADED_2OF2; any other
                // consensus outcome is finalized as it is.
                var embedSvc = matchmaker.getEmbeddingService();
                GuardianConsensus.ConsensusResult semanticResult =
                        consensus.semanticVerify(passport, execResult, embedSvc);
                if (semanticResult.outcome()
                        != GuardianConsensus.ConsensusOutcome.ACCEPTED) {
                    // A semantic failure overrides consensus as REJECTED. It keeps the consensus
                    // hFinal and drops the degraded flag.
                    return finalize(routing, hydration, executorId,
                            GuardianConsensus.ConsensusOutcome.REJECTED,
                            consensusResult.hFinal(), false, "Semantic verification failed",
                            startNanos, messageId);
                }
            }

            return finalize(routing, hydration, executorId,
                    consensusResult.outcome(), consensusResult.hFinal(),
                    consensusResult.degraded(), routing.reason(), startNanos, messageId);

        } catch (Exception e) {
            // Any exception from consensus or semantic verification is reported as REJECTED.
            // Unlike the finalize path, it writes no ledger entry.
            log.error("Wall 2 pipeline error for message {}: {}",
                    messageId, e.getMessage());
            agentPool.dehydrate(hydration, messageId);
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000;
            return new ProcessingResult(
                    routing.mode(), executorId,
                    GuardianConsensus.ConsensusOutcome.REJECTED, null, null,
                    durationMs, false, "Wall 2 error: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Legacy PVSC mode path
    // ═══════════════════════════════════════════════════════════

    @SuppressWarnings("unused")
    private ProcessingResult processWall2Legacy(
            Matchmaker.RoutingDecision routing,
            PvscExecutor.ExecutionResult execResult, long startNanos) {

        ContextPassport passport = routing.passport();
        String executorId = routing.executor().agentId();

        // BFT consensus (uses consensus guardian pool)
        GuardianConsensus.ConsensusResult consensusResult = consensus.validate(passport);

        if (consensusResult.outcome() == GuardianConsensus.ConsensusOutcome.ACCEPTED
                || consensusResult.outcome() == GuardianConsensus.ConsensusOutcome.DEGRADED_2OF2) {
            GuardianConsensus.ConsensusResult semanticResult =
                    consensus.semanticVerify(passport, execResult, matchmaker.getEmbeddingService());
            if (semanticResult.outcome() != GuardianConsensus.ConsensusOutcome.ACCEPTED) {
                long d = (System.nanoTime() - startNanos) / 1_000_000;
                return new ProcessingResult(
                        routing.mode(), executorId,
                        GuardianConsensus.ConsensusOutcome.REJECTED,
                        consensusResult.hFinal(), JCS.hashPassport(passport),
                        d, false, "Semantic verification failed");
            }
        }

        long durationMs = (System.nanoTime() - startNanos) / 1_000_000;

        recordInLedger(passport.messageId(), consensusResult.hFinal(),
                consensusResult.outcome(), passport.topic(), executorId,
                consensusResult, routing.reason(), durationMs);

        return new ProcessingResult(
                routing.mode(), executorId,
                consensusResult.outcome(), consensusResult.hFinal(),
                JCS.hashPassport(passport), durationMs,
                consensusResult.degraded(), routing.reason());
    }

    private SelfVerifier selectVerifier(AgentType type) {
        // A null agent type falls back to the LLM verifier. A null verifier for a type means that
        // type is not self-verified.
        if (type == null) return llmVerifier;
        // The switch expression has no default, so a new AgentType constant will not compile here
        // until it is handled.
        return switch (type) {
            case RULE_BASED -> ruleBasedVerifier;
            case LLM -> llmVerifier;
            case MCP -> mcpVerifier;
        };
    }

    private BootstrapLevel currentBootstrapLevel() {
        BootstrapLevelManager bm = bootstrapManager;
        // Without a bootstrap manager the level is DISABLED.
        return bm != null ? bm.getCurrentLevel() : BootstrapLevel.DISABLED;
    }

    private ProcessingResult finalize(
            Matchmaker.RoutingDecision routing,
            AgentPool.HydrationResult hydration,
            String executorId,
            GuardianConsensus.ConsensusOutcome outcome,
            String hFinal, boolean degraded, String reason,
            long startNanos, String messageId) {

        // The hydration is released before the ledger write. No ConsensusResult is passed, so the
        // entry carries no vote details.
        agentPool.dehydrate(hydration, messageId);

        String canonicalHash = JCS.hashPassport(routing.passport());
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000;

        recordInLedger(messageId, hFinal, outcome, routing.passport().topic(),
                executorId, null, reason, durationMs);

        return new ProcessingResult(
                routing.mode(), executorId, outcome,
                hFinal, canonicalHash, durationMs, degraded, reason);
    }

    @SuppressWarnings("unused")
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private java.util.Map<String, Object> passportToMap(ContextPassport p) {
        var map = new java.util.LinkedHashMap<String, Object>();
        map.put("messageId", p.messageId());
        map.put("sourceAgentHash", p.sourceAgentHash());
        map.put("contextStackHash", p.contextStackHash());
        map.put("topic", p.topic());
        map.put("timestamp", p.timestamp().toString());
        map.put("stateSnapshot", new String(p.stateSnapshot(), java.nio.charset.StandardCharsets.UTF_8));
        if (p.logicProof() != null) {
            map.put("logicProof", java.util.Map.of(
                    "codeHash", p.logicProof().codeHash() != null ? p.logicProof().codeHash() : "",
                    "modelId", p.logicProof().modelId() != null ? p.logicProof().modelId() : ""
            ));
        }
        if (p.guardianSeed() != null) {
            map.put("guardianSeed", p.guardianSeed());
        }
        return map;
    }

    // ═══════════════════════════════════════════════════════════
    // Component Access
    // ═══════════════════════════════════════════════════════════

    public Matchmaker getMatchmaker() {
        return matchmaker;
    }

    public GuardianConsensus getConsensus() {
        return consensus;
    }

    public SentinelBridge getSentinelBridge() {
        return sentinelBridge;
    }

    public AgentPool getAgentPool() {
        return agentPool;
    }

    // ═══════════════════════════════════════════════════════════
    // Configuration
    // ═══════════════════════════════════════════════════════════

    public void setEmbeddingService(EmbeddingService service) {
        matchmaker.setEmbeddingService(service);
    }

    public void setCriticalityEvaluator(Matchmaker.CriticalityEvaluator evaluator) {
        matchmaker.setCriticalityEvaluator(evaluator);
    }

    public void setDefaultMode(Matchmaker.Mode mode) {
        matchmaker.setDefaultMode(mode);
    }

    /**
     * Wire BootstrapLevelManager + DomainRegistry for dynamic level computation.
     * After setting, call {@link #recomputeBootstrap()} to initialize.
     */
    public void setBootstrapManager(BootstrapLevelManager manager, DomainRegistry registry) {
        this.bootstrapManager = manager;
        this.domainRegistry = registry;
    }

    /**
     * Wire PvscLedger for decision audit recording.
     * Every recorded decision is appended with its metadata.
     */
    public void setLedger(PvscLedger ledger) {
        this.ledger = ledger;
    }

    /**
     * Wire FirewallGuard for Wall 1 checks.
     * Messages are checked BEFORE execution and consensus.
     */
    public void setFirewallGuard(FirewallGuard guard) {
        this.firewallGuard = guard;
    }

    /**
     * Wire FirewallDlq as dead letter queue for firewall rejections.
     * Blocked messages are queued.
     */
    public void setFirewallDlq(FirewallDlq dlq) {
        this.firewallDlq = dlq;
    }

    /**
     * Wire DecisionGuardConfig for agent-type-specific self-verification.
     */
    public void setDecisionGuardConfig(DecisionGuardConfig config) {
        this.guardConfig = config;
    }

    /**
     * Register self-verifiers per agent type.
     */
    public void setSelfVerifiers(SelfVerifier ruleBased, SelfVerifier llm, SelfVerifier mcp) {
        this.ruleBasedVerifier = ruleBased;
        this.llmVerifier = llm;
        this.mcpVerifier = mcp;
    }

    public FirewallDlq getFirewallDlq() {
        return firewallDlq;
    }

    public FirewallGuard getFirewallGuard() {
        return firewallGuard;
    }

    public DecisionGuardConfig getDecisionGuardConfig() {
        return guardConfig;
    }

    /**
     * Record a decision in the ledger (no-op if not attached).
     */
    @SuppressWarnings("null")
    private void recordInLedger(
            String messageId, String hFinal, ConsensusOutcome outcome,
            String topic, String executorId,
            GuardianConsensus.ConsensusResult consensusResult,
            String reason, long durationMs) {
        PvscLedger l = ledger;
        // The volatile ledger is read once. Recording is skipped when no ledger is attached or the
        // message id or outcome is null.
        if (l == null || messageId == null || outcome == null) return;
        try {
            // Vote details come only from a ConsensusResult. Calls from process() and finalize
            // pass null, so their entries carry an empty list.
            List<PvscLedger.VoteDetail> voteDetails = List.of();
            if (consensusResult != null && consensusResult.votes() != null) {
                voteDetails = consensusResult.votes().stream()
                        .map(v -> new PvscLedger.VoteDetail(
                                v.guardianId(), v.accept(), v.reason()))
                        .toList();
            }
            l.appendDetailed(messageId, hFinal, outcome.name(),
                    topic, executorId, voteDetails, reason, durationMs);
        } catch (Exception e) {
            // Ledger failures are logged and swallowed, so they never change the processing
            // result.
            log.warn("Failed to record decision in ledger: {}", e.getMessage());
        }
    }

    /**
     * Recompute bootstrap level from current pool state.
     *
     * <p>Call after guardians join/leave (domain registration, agent activation).
     * Automatically sets Matchmaker's default mode based on PVSC viability.
     */
    public void recomputeBootstrap() {
        BootstrapLevelManager bm = bootstrapManager;
        DomainRegistry dr = domainRegistry;
        // Both volatile fields are read once. Without a manager nothing is recomputed and the
        // matchmaker's default mode is left as it is.
        if (bm == null) return;

        // Gather pool stats using DomainRegistry roles:
        // - EXCLUDED agents: skipped entirely (not counted as business or compliance).
        // - COMPLIANCE agents: counted as business and as compliance.
        // - STANDARD agents: counted as business.
        // Without a registry every agent is STANDARD.
        int businessTotal = 0;
        int compliance = 0;
        java.util.Collection<AgentPool.PooledAgent> allAgents = agentPool.getAllAgents();
        java.util.Set<String> domainSet = new java.util.HashSet<>();

        // Say the registry maps pay to STANDARD, audit to COMPLIANCE and ops to EXCLUDED, and the
        // agents sit in pay, pay, audit and ops. That gives businessTotal=3, compliance=1,
        // distinctDomains=2.
        for (AgentPool.PooledAgent agent : allAgents) {
            PvscRole role = dr != null ? dr.roleOf(agent.domain()) : PvscRole.STANDARD;
            if (role == PvscRole.EXCLUDED) continue;
            businessTotal++;
            if (role == PvscRole.COMPLIANCE) {
                compliance++;
            }
            // An agent with a null or blank domain still counts as business but adds no domain.
            if (agent.domain() != null && !agent.domain().isBlank()) {
                domainSet.add(agent.domain());
            }
        }

        int distinctDomains = domainSet.size();

        BootstrapLevel level = bm.recompute(
                businessTotal, compliance, businessTotal, distinctDomains);

        // Auto-configure Matchmaker default mode
        if (level.isPvscActive()) {
            // This overwrites any mode set through setDefaultMode, so each recompute decides the
            // default again.
            matchmaker.setDefaultMode(Matchmaker.Mode.PVSC_FLEXIBLE);
            log.info("Bootstrap {} — PVSC mode ACTIVE (business={}, excluded={})",
                    level, businessTotal, allAgents.size() - businessTotal);
        } else {
            matchmaker.setDefaultMode(Matchmaker.Mode.GRAPH_DETERMINISTIC);
            log.info("Bootstrap {} — PVSC mode DISABLED (business={}, need ≥1)",
                    level, businessTotal);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // Agent & Guardian Registration
    // ═══════════════════════════════════════════════════════════

    /**
     * Register a guardian agent with the consensus engine.
     */
    public void registerGuardian(String guardianId, String inputSchema,
                                  String outputSchema, String logicId,
                                  GuardianConsensus.Guardian guardian) {
        consensus.registerGuardian(guardianId, inputSchema, outputSchema, logicId, guardian);
    }

    /**
     * Register a routable agent topic handler (no executor logic).
     */
    public void registerAgent(String agentId, String inputSchema,
                               String outputSchema, String logicId,
                               java.util.Set<String> topics) {
        // The org is taken from the caller's current context at registration time, so the same
        // call from another context registers under another org.
        matchmaker.registerAgent(com.cydato.pulse.security.OrgContext.currentOrDefault(), agentId, inputSchema, outputSchema, logicId, topics);
    }

    /**
     * Register the executor used when the given agent handles a PVSC-mode message.
     * Agents without a registered executor use {@link PvscExecutor#passthrough()}.
     */
    public void registerExecutor(String agentId, PvscExecutor executor) {
        // Replaces any executor already registered for this agent id.
        executors.put(agentId, executor);
        log.info("Executor registered for agent: {}", agentId);
    }

    /**
     * Full agent registration — unified pool.
     *
     * <p>Registers the agent in the pool, the matchmaker and the
     * consensus guardian pool.
     */
    public void registerPoolAgent(
            String agentId, String inputSchema,
            String outputSchema, String logicId,
            java.util.Set<String> topics,
            PvscExecutor executor, GuardianConsensus.Guardian guardian) {
        // Register into pool
        agentPool.register(agentId, inputSchema, outputSchema, logicId, topics, executor, guardian);
        // Register in matchmaker
        matchmaker.registerAgent(com.cydato.pulse.security.OrgContext.currentOrDefault(), agentId, inputSchema, outputSchema, logicId, topics);
        // Also register in consensus guardian pool
        consensus.registerGuardian(agentId, inputSchema, outputSchema, logicId, guardian);
    }

    /**
     * Full agent registration — unified pool with domain/subdomain.
     */
    public void registerPoolAgent(
            String agentId, String domain, String subDomain,
            String inputSchema, String outputSchema, String logicId,
            java.util.Set<String> topics,
            PvscExecutor executor, GuardianConsensus.Guardian guardian) {
        // Register into pool with domain/subdomain
        agentPool.register(agentId, domain, subDomain, inputSchema, outputSchema, logicId, topics, executor, guardian);
        // Register in matchmaker
        matchmaker.registerAgent(com.cydato.pulse.security.OrgContext.currentOrDefault(), agentId, inputSchema, outputSchema, logicId, topics);
        // Also register in consensus guardian pool
        consensus.registerGuardian(agentId, inputSchema, outputSchema, logicId, guardian);
    }

    /**
     * Register a firewall agent in the unified pool.
     *
     * <p>Registered in pool/matchmaker but NOT in the BFT consensus guardian pool —
     * firewall does its own filtering (Wall 1), not consensus (Wall 2).
     */
    public void registerFirewallAgent(
            String agentId, String domain, String subDomain,
            String inputSchema, String outputSchema, String logicId,
            java.util.Set<String> topics,
            PvscExecutor executor, GuardianConsensus.Guardian guardian) {
        // Register into pool — domain/subdomain tracked
        agentPool.register(agentId, domain, subDomain,
                inputSchema, outputSchema, logicId, topics, executor, guardian);
        // Register in matchmaker for routing
        matchmaker.registerAgent(com.cydato.pulse.security.OrgContext.currentOrDefault(),
                agentId, inputSchema, outputSchema, logicId, topics);
        // NOTE: NOT registering in consensus guardian pool — firewall uses Wall 1, not BFT
        log.info("Firewall agent registered (Wall 1 only, no BFT): {}", agentId);
    }

    // ═══════════════════════════════════════════════════════════
    // Statistics
    // ═══════════════════════════════════════════════════════════

    public long getGraphModeCount() {
        return graphModeCount;
    }

    public long getPvscModeCount() {
        return pvscModeCount;
    }

    public Map<String, Object> getMetrics() {
        // A new map is built on every call. dlqPending appears only while a DLQ is attached.
        var m = new java.util.LinkedHashMap<String, Object>();
        m.put("graphModeCount", graphModeCount);
        m.put("pvscModeCount", pvscModeCount);
        m.put("totalValidations", consensus.getTotalValidations());
        m.put("accepted", consensus.getTotalAccepted());
        m.put("rejected", consensus.getTotalRejected());
        m.put("degraded", consensus.getTotalDegraded());
        m.put("escalated", consensus.getTotalEscalated());
        m.put("guardianPoolSize", consensus.getGuardianPoolSize());
        m.put("registeredAgents", matchmaker.getRegisteredAgentCount());
        m.put("escalations", sentinelBridge.getEscalationCount());
        m.put("firewallBlocked", firewallBlockedCount);
        m.put("selfVerified", selfVerifiedCount);
        m.put("selfVerifyFailed", selfVerifyFailedCount);
        FirewallDlq dlq = firewallDlq;
        if (dlq != null) {
            m.put("dlqPending", dlq.count());
        }
        return m;
    }

    @Override
    public void close() {
        // Only the consensus engine is closed here; other attached components are not.
        consensus.close();
        log.info("PVSC Runtime shutdown — graph={}, pvsc={}, escalations={}",
                graphModeCount, pvscModeCount, sentinelBridge.getEscalationCount());
    }

    // ═══════════════════════════════════════════════════════════
    // Result Type
    // ═══════════════════════════════════════════════════════════

    /**
     * Complete processing result with all metadata.
     */
    public record ProcessingResult(
            Matchmaker.Mode mode,
            String executorAgentId,
            ConsensusOutcome outcome,
            String hFinal,
            String canonicalHash,
            long consensusDurationMs,
            boolean degraded,
            String reason
    ) {
        static ProcessingResult noHandler(String topic) {
            // Mode, executor and outcome are all null, so callers must check them before switching
            // on them.
            return new ProcessingResult(null, null, null, null, null, 0, false,
                    "No agent registered for topic: " + topic);
        }

        static ProcessingResult graphMode(String agentId, String reason) {
            // Reported as ACCEPTED although no consensus ran; hashes are null and duration is
            // zero.
            return new ProcessingResult(Matchmaker.Mode.GRAPH_DETERMINISTIC,
                    agentId, GuardianConsensus.ConsensusOutcome.ACCEPTED,
                    null, null, 0, false, reason);
        }

        static ProcessingResult firewallBlocked(String topic,
                                                 FirewallGuard.FirewallResult fw, long durationMs) {
            // The executor is null because the block happens before execution. The reason text
            // matches the ledger entry.
            return new ProcessingResult(Matchmaker.Mode.PVSC_FLEXIBLE, null,
                    ConsensusOutcome.FIREWALL_BLOCKED, null, null, durationMs, false,
                    "Firewall: " + fw.rejectedBy() + " — " + fw.reason());
        }

        static ProcessingResult selfVerifyFailed(String agentId,
                                                  com.cydato.pulse.pvcs.SelfVerifyResult sv,
                                                  long durationMs) {
            // Hashes are null because nothing was committed.
            return new ProcessingResult(Matchmaker.Mode.PVSC_FLEXIBLE, agentId,
                    ConsensusOutcome.SELF_VERIFY_FAILED, null, null, durationMs, false,
                    sv.summary());
        }
    }
}
