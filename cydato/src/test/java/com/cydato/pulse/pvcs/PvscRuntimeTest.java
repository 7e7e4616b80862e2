/*
 * Drives the PVSC runtime end to end over a temporary pulse store and a file-backed event log:
 * firewall, self-verification, guardian consensus, sentinel escalation and the hash-chained
 * ledger. Tests register pool agents through the agent helper, which gives each agent a
 * passthrough executor and the supplied guardian, then call recomputeBootstrap before processing.
 * Guardians are plain lambdas from passport to vote, and shared flags or sleeps inside them steer
 * each consensus round.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.pvcs.GuardianConsensus.ConsensusOutcome;
import com.cydato.pulse.pvcs.GuardianConsensus.Vote;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PVCS runtime wired as PulseApplication.start() wires it. */
class PvscRuntimeTest {

    @TempDir
    Path dir;

    private PulseStore store;
    private LiteEventLog broker;
    private PvscRuntime rt;
    private PvscLedger ledger;

    /**
     * Wires the runtime in order: keys, embeddings, firewall and its DLQ, ledger, bootstrap
     * manager, self-verifiers sharing one common verifier, and the pool builder.
     */
    @BeforeEach
    void wire() throws Exception {
        store = PulseStore.open(dir.resolve("pulse").toString());
        broker = new LiteEventLog(dir.resolve("pvsc-broker"));
        // loadOrGenerate supplies the key pair from vrf-key.json inside the temp dir.
        rt = new PvscRuntime(broker, VrfKeyStore.loadOrGenerate(dir.resolve("vrf-key.json")).getKeyPair());
        DomainRegistry domains = new DomainRegistry();
        EmbeddingService embedder = new HashBowEmbeddingService(256);
        rt.setEmbeddingService(embedder);
        rt.setFirewallDlq(new FirewallDlq(store.dlqDataSource()));
        rt.setFirewallGuard(new FirewallGuard());
        ledger = new PvscLedger(broker);
        rt.setLedger(ledger);
        rt.setBootstrapManager(new BootstrapLevelManager(broker), domains);
        rt.recomputeBootstrap();
        CommonSelfVerifier common = new CommonSelfVerifier();
        rt.setSelfVerifiers(new RuleBasedSelfVerifier(common), new LlmSelfVerifier(common, embedder),
                new McpSelfVerifier(common));
        rt.getAgentPool().setPoolBuilder(new PoolBuilder(domains, new AffinityScorer(), new CircularDependencyDetector()));
    }

    /**
     * Closes in reverse order of opening so the runtime stops before the broker and store it uses.
     */
    @AfterEach
    void close() throws Exception {
        rt.close();
        broker.close();
        store.close();
    }

    /**
     * Schema and logic strings are derived from the id and topic so each agent's contract differs.
     */
    private void agent(String id, String topic, GuardianConsensus.Guardian guardian) {
        rt.registerPoolAgent(id, "in-" + id, "out-" + id, "logic " + topic, Set.of(topic),
                PvscExecutor.passthrough(), guardian);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void passBlocksAtTheFirewallStopsOnAFailedSelfCheckAndOtherwiseCommits() {
        agent("exec", "orders", p -> Vote.accept("exec", "", "ok"));
        rt.recomputeBootstrap();

        // Text that is not JSON is blocked at the firewall and parked, which shows up as one
        // pending DLQ entry in the metrics.
        var blocked = rt.process("orders", bytes("not json{"));
        assertEquals(ConsensusOutcome.FIREWALL_BLOCKED, blocked.outcome());
        assertEquals(1L, ((Number) rt.getMetrics().get("dlqPending")).longValue());

        // The reject rule has no topic, so it is not limited to one topic; amount 5000 exceeds
        // 1000 and the self-check fails.
        rt.setDecisionGuardConfig(DecisionGuardConfig.fromMap(Map.of("outputRules", List.of(
                Map.of("name", "big", "condition", "amount > 1000", "action", "reject")))));
        var failed = rt.process("orders", bytes("{\"amount\":5000}"));
        assertEquals(ConsensusOutcome.SELF_VERIFY_FAILED, failed.outcome());

        // Amount 5 passes the rule and, with only the executor agent registered, commits as
        // self-verified; the DLQ count stays at 1 because neither this nor the failed self-check
        // parks an event.
        var committed = rt.process("orders", bytes("{\"amount\":5}"));
        assertEquals(ConsensusOutcome.COMMITTED_SELF_VERIFIED, committed.outcome());
        assertNotNull(committed.hFinal());
        assertEquals(1L, ((Number) rt.getMetrics().get("dlqPending")).longValue());
    }

    @Test
    void consensusCommitsWhenGuardiansAgreeAndRejectsWhenAMajorityDissents() {
        // Read by g2 and g3 at vote time, so flipping it turns two of the three audit guardians
        // into dissenters between rounds.
        AtomicBoolean dissent = new AtomicBoolean();
        agent("exec", "orders", p -> Vote.accept("exec", "", "ok"));
        agent("g1", "audit", p -> Vote.accept("g1", "", "ok"));
        for (String id : List.of("g2", "g3")) {
            agent(id, "audit", p -> dissent.get() ? Vote.reject(id, "", "amount mismatch") : Vote.accept(id, "", "ok"));
        }
        rt.recomputeBootstrap();

        // All guardians accept, so the round is ACCEPTED and executed by the only orders agent.
        var accepted = rt.process("orders", bytes("{\"qty\":1,\"sku\":\"A-100\"}"));
        assertEquals(ConsensusOutcome.ACCEPTED, accepted.outcome());
        assertEquals("exec", accepted.executorAgentId());
        assertNotNull(accepted.hFinal());

        dissent.set(true);
        // Two rejects out of three is a majority, so the round is rejected, escalated once to the
        // sentinel with a Consensus failed reason, and written to the ledger as REJECTED.
        var rejected = rt.process("orders", bytes("{\"qty\":2,\"sku\":\"A-100\"}"));
        assertEquals(ConsensusOutcome.REJECTED, rejected.outcome());
        assertEquals(1, rt.getSentinelBridge().getEscalationCount());
        assertTrue(rt.getSentinelBridge().getRecentEscalations(1).get(0).reason().startsWith("Consensus failed"));
        assertEquals("REJECTED", ledger.getRecentEntries(1).get(0).outcome());
    }

    @Test
    void timedOutGuardiansAreNamedByTheirOwnIdsInTheEscalation() {
        agent("exec", "orders", p -> Vote.accept("exec", "", "ok"));
        agent("g1", "audit", p -> Vote.accept("g1", "", "ok"));
        for (String id : List.of("g2", "g3")) {
            // Each slow guardian sleeps a second before voting; the test expects consensus to stop
            // waiting first, record TIMEOUT votes and escalate to a human.
            agent(id, "audit", p -> {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Vote.accept(id, "", "ok");
            });
        }
        rt.recomputeBootstrap();

        assertEquals(ConsensusOutcome.ESCALATED_HUMAN,
                rt.process("orders", bytes("{\"qty\":1,\"sku\":\"A-100\"}")).outcome());
        // Filtering the escalation's votes by the TIMEOUT reason must give exactly the slow
        // guardians' ids, not g1's.
        assertEquals(List.of("g2", "g3"), rt.getSentinelBridge().getRecentEscalations(1).get(0).votes().stream()
                .filter(v -> "TIMEOUT".equals(v.reason())).map(Vote::guardianId).sorted().toList());
    }

    @Test
    void consensusSelectsGuardiansByThePassportsVrfSeed() throws Exception {
        // Uses a standalone consensus with six accepting guardians so each guardian call can be
        // recorded and counted.
        GuardianConsensus consensus = new GuardianConsensus(broker);
        Set<String> called = ConcurrentHashMap.newKeySet();
        // Three votes are awaited because three guardians are selected.
        CountDownLatch votes = new CountDownLatch(3);
        for (int i = 0; i < 6; i++) {
            String id = "g" + i;
            consensus.registerGuardian(id, "in", "out", id, p -> {
                called.add(id);
                votes.countDown();
                return Vote.accept(id, "", "ok");
            });
        }
        VRF.KeyPair keys = VRF.KeyPair.generate();
        var pool = consensus.getGuardianEntries();
        ContextPassport passport;
        VRF.Proof proof;
        // Regenerates passports until the guardians chosen by the VRF proof's beta differ from
        // those chosen by the seed derived from message hash, published count and message id, so
        // the final check can tell which seed validate used.
        do {
            passport = ContextPassport.create("exec", "orders", bytes("{}"), ContextPassport.LogicProof.of("c", "m"),
                    null, ContextPassport.CognitiveTTL.defaults());
            proof = ContextPassport.vrfConsensusSeedProof(keys, passport.messageHash(), 0, passport.messageId());
        } while (Set.copyOf(consensus.selectGuardians(pool, proof.betaHex(), 3)).equals(Set.copyOf(consensus.selectGuardians(
                pool, ContextPassport.vrfConsensusSeed(passport.messageHash(), broker.getTotalPublished(), passport.messageId()), 3))));

        // validate receives the passport with the proof attached; the latch then confirms three
        // guardians voted within five seconds.
        consensus.validate(passport.withVrfProof(ContextPassport.VrfProofData.fromProof(proof), proof.betaHex()));

        assertTrue(votes.await(5, TimeUnit.SECONDS));
        // The guardians actually called must be exactly the ones selected by the proof's beta.
        assertEquals(Set.copyOf(consensus.selectGuardians(pool, proof.betaHex(), 3).stream()
                .map(GuardianConsensus.GuardianEntry::guardianId).toList()), called);
    }

    @Test
    void sentinelExcludesAGuardianThatAlwaysVotesInTheMinority() {
        GuardianConsensus consensus = new GuardianConsensus(broker);
        SentinelBridge sentinel = new SentinelBridge(broker, consensus);
        ContextPassport passport = ContextPassport.create("exec", "orders", bytes("{}"),
                ContextPassport.LogicProof.of("c", "m"), null, ContextPassport.CognitiveTTL.defaults());
        // Ten escalations in which g3 alone rejects while g1 and g2 accept.
        for (int i = 0; i < 10; i++) {
            sentinel.escalate(passport, List.of(Vote.accept("g1", "", "ok"), Vote.accept("g2", "", "ok"),
                    Vote.reject("g3", "", "amount mismatch")), "Consensus failed");
        }
        // The sentinel excludes g3 and passes the exclusion on to the consensus it was built with.
        assertEquals(Set.of("g3"), sentinel.getAutoExcludedGuardians());
        assertEquals(Set.of("g3"), consensus.getExcludedGuardians());
    }

    @Test
    void ledgerChainsEveryRecordedDecisionButNotAFailedExecution() throws Exception {
        agent("exec", "orders", p -> Vote.accept("exec", "", "ok"));
        rt.recomputeBootstrap();

        // The firewall block and the commit are recorded; the throwing executor then yields
        // REJECTED but adds no ledger entry.
        rt.process("orders", bytes("not json{"));
        var committed = rt.process("orders", bytes("{\"qty\":1,\"sku\":\"A-100\"}"));
        rt.registerExecutor("exec", p -> {
            throw new IllegalStateException("boom");
        });
        assertEquals(ConsensusOutcome.REJECTED, rt.process("orders", bytes("{\"qty\":3,\"sku\":\"A-100\"}")).outcome());

        var entries = ledger.getAllEntries();
        // Only two entries exist, in processing order.
        assertEquals(List.of("FIREWALL_BLOCKED", "COMMITTED_SELF_VERIFIED"),
                entries.stream().map(PvscLedger.LedgerEntry::outcome).toList());
        // A blocked event has no final hash, while the committed entry stores the same hFinal the
        // process call returned.
        assertNull(entries.get(0).hFinal());
        assertEquals(committed.hFinal(), entries.get(1).hFinal());
        // Each entry links to the previous one's chain hash, and the whole chain verifies.
        assertEquals(entries.get(0).chainHash(), entries.get(1).previousChainHash());
        assertTrue(ledger.verifyChain().valid());
        // Each ledger entry is also published to the pvsc.ledger topic.
        assertEquals(2, broker.read("pvsc.ledger", 0, 10).size());
    }
}
