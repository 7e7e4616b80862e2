/*
 * Tests write replication between nodes. Each node wraps an in-memory backend and publishes every
 * local write, with a vector-clock header, to a recording Wire. A VectorClockResolver decides
 * whether an incoming record may be applied. The first test plays the transport's part by hand,
 * moving A's record to B. The other two tests check per-sender sequence dedup, and that two
 * concurrent writes pick the same winner whichever node decides.
 */
package com.cydato.agent.stream.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ReplicatedStateBackendTest {

    /** Records what a node publishes, as a transport would carry it. */
    private static final class Wire implements StateReplicationPublisher {
        final List<StateReplicationRecord> records = new CopyOnWriteArrayList<>();
        final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();

        @Override public void publish(StateReplicationRecord record) { publish(record, Map.of()); }
        @Override public void publish(StateReplicationRecord record, Map<String, String> extra) {
            records.add(record);
            headers.add(extra);
        }
        @Override public long publishedCount() { return records.size(); }
        @Override public long droppedCount() { return 0; }
        @Override public String name() { return "wire"; }
        @Override public void close() { }
    }

    /**
     * The resolver is set before the node is returned, so even its first put already carries a
     * clock header.
     */
    private static ReplicatedStateBackend node(String id, Wire wire, VectorClockResolver resolver) {
        ReplicatedStateBackend backend = new ReplicatedStateBackend(new InMemoryStateBackend(), wire, "agent", id);
        backend.setConflictResolver(resolver);
        return backend;
    }

    @Test
    void vectorClocksKeepNewerWritesAndDropStaleOnes() {
        Wire wireA = new Wire(), wireB = new Wire();
        VectorClockResolver resolverA = new VectorClockResolver(new VectorClockState("A"));
        VectorClockResolver resolverB = new VectorClockResolver(new VectorClockState("B"));
        ReplicatedStateBackend a = node("A", wireA, resolverA);
        ReplicatedStateBackend b = node("B", wireB, resolverB);

        // A's first write bumps only A's own entry, giving {A=1}.
        a.put("stock", 5);
        StateReplicationRecord fromA = wireA.records.get(0);
        Map<String, Long> vcA = VectorClockCodec.decode(wireA.headers.get(0).get("x-replication-vc"));
        assertEquals(Map.of("A", 1L), vcA);

        // B receives A's write, then overwrites the key itself.
        assertTrue(resolverB.shouldApply(fromA, vcA));
        // Writing to B's inner store applies A's value without republishing it, since wireB stays
        // empty until B's own put. Recording A's clock then merges A=1 into B's clock.
        b.delegate().put("stock", 5);
        resolverB.recordLocalWrite("stock", fromA.timestamp(), vcA);
        // B's own write keeps the merged A=1 and increments B, giving {A=1, B=1}.
        b.put("stock", 7);
        assertEquals(Map.of("A", 1L, "B", 1L),
                VectorClockCodec.decode(wireB.headers.get(0).get("x-replication-vc")));

        // A redelivered copy of A's older write must not undo B's newer one.
        assertFalse(resolverB.shouldApply(fromA, vcA));
        assertEquals(7, b.get("stock"));
        // {A=1} is strictly before {A=1, B=1}, so the redelivery is rejected and counted once. The
        // earlier accepted check added nothing to this count.
        assertEquals(1, resolverB.skippedBeforeCount());
    }

    @Test
    void dedupDropsRepeatedOpSequencePerSender() {
        // Keys combine node and agent. Each (sender, sequence) pair reads as new only the first
        // time. Sequences are tracked per sender, so B's 1 is still new after A's 1.
        IdempotentEventDedup dedup = new IdempotentEventDedup(new InMemoryStateBackend());
        assertFalse(dedup.seenBefore("A:agent", 0));
        assertFalse(dedup.seenBefore("A:agent", 1));
        assertTrue(dedup.seenBefore("A:agent", 1));
        assertFalse(dedup.seenBefore("B:agent", 1));
    }

    @Test
    void concurrentWritesResolveTheSameWayOnBothNodes() {
        ConcurrentConflictPolicy policy = ConcurrentConflictPolicy.lexicographicOriginWins();
        // Each clock has one entry larger than the other's (A: 2>1, B: 1<2), so neither precedes
        // the other and the writes are concurrent.
        Map<String, Long> vcA = Map.of("A", 2L, "B", 1L), vcB = Map.of("A", 1L, "B", 2L);
        // The two records differ only in origin node, so the policy can only break the tie on
        // origin. The assertion requires the two calls to return opposite answers.
        StateReplicationRecord recA = new StateReplicationRecord(StateReplicationRecord.Type.PUT, "agent", 1, "A", 1, "k", null);
        StateReplicationRecord recB = new StateReplicationRecord(StateReplicationRecord.Type.PUT, "agent", 1, "B", 1, "k", null);
        // Exactly one side wins, whichever node decides.
        assertTrue(policy.resolveConcurrent(recB, vcB, vcA) != policy.resolveConcurrent(recA, vcA, vcB));
    }
}
