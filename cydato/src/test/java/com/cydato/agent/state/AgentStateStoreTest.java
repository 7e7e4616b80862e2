/*
 * Tests the agent state stores. The durable store survives a restart. The distributed store writes
 * ahead to a WAL and persists snapshots. The WAL recovers from a torn tail, and writes are refused
 * without leadership or quorum. Stores run on temporary directories and are checked by reopening
 * them or reading their WAL and snapshots.
 */
package com.cydato.agent.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentStateStoreTest {

    /**
     * The offset given here becomes the checkpoint's lastOffset.
     */
    private static StreamEvent event(String id, long offset) {
        return StreamEvent.builder().id(id).topic("t").type("x").offset(offset).build();
    }

    @Test
    void durableStoreSurvivesRestart(@TempDir Path dir) {
        DurableAgentStateStore store = new DurableAgentStateStore(dir);
        store.putMemory("agent", "seen", 3);
        store.checkpoint("agent", event("e9", 9), List.of(AgentAction.emitEvent("out", "alert", Map.of("a", 1), "r")));
        // Closing and reopening on the same directory proves the checkpoint, its actions and the
        // memory were persisted.
        store.close();

        DurableAgentStateStore reopened = new DurableAgentStateStore(dir);
        AgentCheckpoint cp = reopened.getCheckpoint("agent").orElseThrow();
        assertEquals(9, cp.lastOffset());
        assertEquals("out", cp.lastActions().get(0).target());
        // The value is read as a Number and compared by intValue, so the test does not depend on
        // the numeric type it reloads as.
        assertEquals(3, ((Number) reopened.getMemory("agent").get("seen")).intValue());
    }

    @Test
    void replicatedStoreLogsAheadThenSnapshotsToDisk(@TempDir Path dir) throws Exception {
        // With 1 as the first value, writes commit without any peers; the quorum test below passes
        // 3 and is refused.
        DistributedAgentStateStore store = new DistributedAgentStateStore(
                new AgentStateReplicationConfig(1, 0, 1_000, false));
        store.enableWal(dir.resolve("wal"), true);
        store.enableSnapshotPersistence(dir.resolve("snap"));
        store.checkpoint("agent", event("e1", 1), List.of());
        store.putMemory("agent", "k", "v");
        // One checkpoint and one memory put give two WAL entries.
        assertEquals(2, store.getWal().readAll().size());

        store.takeSnapshot();
        // Once the snapshot is persisted, the WAL entries it covers are gone.
        assertTrue(store.getWal().readAll().isEmpty(), "the snapshot covers the log");
        AgentStateSnapshot onDisk = store.getSnapshotPersistence().loadSnapshot();
        assertEquals(1, onDisk.checkpoints().get("agent").lastOffset());
        assertEquals("v", onDisk.memories().get("agent").get("k"));

        // Restoring into a separate in-memory store shows the snapshot alone holds the checkpoint.
        InMemoryStateStore restored = new InMemoryStateStore();
        restored.restore(onDisk);
        assertEquals("e1", restored.getCheckpoint("agent").orElseThrow().lastEventId());
        store.close();
    }

    @Test
    void walKeepsEntriesAppendedAfterATornTail(@TempDir Path dir) throws Exception {
        try (WriteAheadLog wal = new WriteAheadLog(dir, true)) {
            wal.append(1, 1, new AgentStateCommand.PutMemory("agent", "k", "v1"));
        }
        // Appends five bytes that do not form a complete entry, like a write cut off in the middle
        // of a record.
        Files.write(dir.resolve("agent-state.wal"), new byte[] {0, 0, 0, 50, '{'}, StandardOpenOption.APPEND);
        try (WriteAheadLog wal = new WriteAheadLog(dir, true)) {
            wal.append(2, 1, new AgentStateCommand.PutMemory("agent", "k", "v2"));
            // The torn bytes must not hide the next append: indices 1 and 2 both read back.
            assertEquals(List.of(1L, 2L), wal.readAll().stream().map(WriteAheadLog.WalEntry::logIndex).toList());
        }
    }

    @Test
    void snapshotKeepsTheWalWhenNotPersisted(@TempDir Path dir) throws Exception {
        DistributedAgentStateStore store = new DistributedAgentStateStore(
                new AgentStateReplicationConfig(1, 0, 1_000, false));
        store.enableWal(dir.resolve("wal"), true);
        store.putMemory("agent", "k", "v");
        store.takeSnapshot();
        assertEquals(1, store.getWal().readAll().size());
        store.close();
    }

    @Test
    void replicatedStoreRefusesWritesWithoutQuorum() {
        // Three members and no peers: no majority can ever be reached.
        DistributedAgentStateStore store = new DistributedAgentStateStore(
                new AgentStateReplicationConfig(3, 0, 200, false));
        try {
            // Not the leader: the write is fenced.
            assertThrowsReplication(() -> store.putMemory("agent", "k", "v"));
            store.becomeLeader(2);
            // Leader without followers cannot reach a majority of three.
            assertThrowsReplication(() -> store.putMemory("agent", "k", "v"));
            // Neither refused write reached memory.
            assertTrue(store.getMemory("agent") == null);
        } finally {
            store.close();
        }
    }

    /**
     * Passes when the write throws a RuntimeException whose class name contains "Replication", and
     * fails the test when the write is accepted.
     */
    private static void assertThrowsReplication(Runnable write) {
        try {
            write.run();
        } catch (RuntimeException e) {
            assertTrue(e.getClass().getSimpleName().contains("Replication"), e.toString());
            return;
        }
        throw new AssertionError("write was accepted");
    }
}
