/*
 * Tests EnterpriseClusterCoordinator in two ways. The first is leader election between two nodes
 * through a lock held in PostgreSQL. The second is how its KeyPartitioner divides an engine's
 * partitions among members. Each election run uses a random lock name, so runs never share a
 * leader. The partition test configures no data source, so the single coordinator leads alone. It
 * is bound to an embedded engine with 6 default partitions, and a member-list override decides
 * each node's share.
 */
package com.cydato.pulse.bridge.cluster;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.pulse.bridge.dataplane.EmbeddedStreamFlowEngine;
import com.cydato.pulse.bridge.dataplane.EnterpriseDataPlaneConfig;
import com.cydato.pulse.cluster.ClusterRole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Leader election needs PostgreSQL at PULSE_TEST_PG_URL (default localhost:5432, postgres/postgres). */
class EnterpriseClusterCoordinatorTest {

    @TempDir
    Path dir;

    private static PGSimpleDataSource dataSource() {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(System.getenv().getOrDefault("PULSE_TEST_PG_URL", "jdbc:postgresql://localhost:5432/postgres"));
        ds.setUser(System.getenv().getOrDefault("PULSE_TEST_PG_USER", "postgres"));
        ds.setPassword(System.getenv().getOrDefault("PULSE_TEST_PG_PASSWORD", "postgres"));
        ds.setConnectTimeout(2);
        return ds;
    }

    /**
     * The port is 9100 plus the id length: "node-a" gives 9106 and "node-bb" gives 9107, so the
     * two addresses differ.
     */
    private static EnterpriseClusterCoordinator node(PGSimpleDataSource ds, String id, String lock) {
        EnterpriseClusterCoordinator c = new EnterpriseClusterCoordinator();
        c.configure(EnterpriseClusterConfig.builder()
                .nodeId(id).address("127.0.0.1:" + (9100 + id.length())).regionId("eu")
                .dataSource(ds).lockName(lock)
                .leaseHeartbeat(Duration.ofMillis(100)).peerHeartbeatTimeout(Duration.ofSeconds(1))
                .build());
        return c;
    }

    /**
     * Checks the condition every 50 ms, up to 100 times (about 5 seconds).
     */
    private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    void exactlyOneNodeLeadsAndLeadershipMovesOnShutdown() throws Exception {
        PGSimpleDataSource ds = dataSource();
        // The test is skipped when PostgreSQL cannot be reached.
        try (Connection c = ds.getConnection()) {
            assumeTrue(c.isValid(2));
        } catch (Exception e) {
            assumeTrue(false, "PostgreSQL not reachable: " + e.getMessage());
        }
        String lock = "pulse-test-" + UUID.randomUUID();
        EnterpriseClusterCoordinator a = node(ds, "node-a", lock);
        EnterpriseClusterCoordinator b = node(ds, "node-bb", lock);
        a.start();
        b.start();
        try {
            await(() -> a.isLeader() || b.isLeader());
            // This allows several 100 ms heartbeats after the first leader appears, so a second
            // node claiming leadership would show up before the check.
            Thread.sleep(300);
            // Two booleans that differ mean exactly one node leads.
            assertNotEquals(a.isLeader(), b.isLeader(), "exactly one leader");
            EnterpriseClusterCoordinator leader = a.isLeader() ? a : b;
            EnterpriseClusterCoordinator follower = leader == a ? b : a;
            assertEquals(ClusterRole.FOLLOWER, follower.self().role());
            // The first leadership term has epoch 1.
            assertEquals(1, leader.currentEpoch());

            // Once the leader shuts down, the follower must take over within the wait, and the old
            // leader reports UNAVAILABLE.
            leader.shutdown();
            await(follower::isLeader);
            assertTrue(follower.isLeader());
            assertEquals(ClusterRole.UNAVAILABLE, leader.self().role());
        } finally {
            // Both nodes are shut down in finally, including a leader that was already shut down
            // above.
            a.shutdown();
            b.shutdown();
        }
    }

    @Test
    void keyPartitionerSplitsPartitionsAcrossMembers() {
        EmbeddedStreamFlowEngine engine = new EmbeddedStreamFlowEngine(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED).embeddedDataDir(dir)
                .embeddedDefaultPartitions(6).minimumHeapBytes(0).build());
        engine.start();
        try {
            EnterpriseClusterCoordinator c = new EnterpriseClusterCoordinator();
            c.start(); // passive: sole leader
            c.bindDataPlaneEngine(engine);
            String self = c.self().nodeId();
            // With two members, this node owns 3 of the 6 partitions.
            c.setMembersOverride(() -> List.of(self, "zz-other"));
            KeyPartitioner kp = c.keyPartitioner();
            // The same key and topic always map to the same partition.
            assertEquals(kp.partitionFor("customer-9", "orders"), kp.partitionFor("customer-9", "orders"));
            Set<Integer> mine = ((BridgeKeyPartitioner) kp).shardsForThisNode("orders");
            assertEquals(3, mine.size());
            // As the only member, this node owns all partitions 0 to 5.
            c.setMembersOverride(() -> List.of(self));
            assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)),
                    ((BridgeKeyPartitioner) c.keyPartitioner()).shardsForThisNode("orders"));
            c.shutdown();
        } finally {
            engine.close();
        }
    }
}
