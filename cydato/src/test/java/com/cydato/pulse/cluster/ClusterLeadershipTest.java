/*
 * Checks that a standalone coordinator leads only between start and shutdown, and that a
 * LeaderGate over it reports each change to its listeners in order. While the coordinator is
 * started, a topology snapshot built from it shows a one-node mesh with this node as leader and
 * green health. After shutdown the node is unavailable and cannot be started again.
 */
package com.cydato.pulse.cluster;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterLeadershipTest {

    @Test
    void standaloneNodeLeadsWhileStartedAndTopologyReportsIt() {
        StandaloneCoordinator coordinator = new StandaloneCoordinator();
        LeaderGate gate = LeaderGate.over(coordinator);
        List<String> transitions = new ArrayList<>();
        gate.addListener(new LeaderGate.Listener() {
            @Override public void onAcquireLeadership() { transitions.add("acquire"); }
            @Override public void onLoseLeadership() { transitions.add("lose"); }
        });
        // Before start the gate reports no leadership and no listener has fired yet.
        assertFalse(gate.getAsBoolean());

        coordinator.start();
        assertTrue(gate.isLeader());
        assertEquals(List.of("acquire"), transitions);

        ClusterTopologyAggregator.TopologySnapshot snap =
                new ClusterTopologyAggregator(coordinator, new StreamingStateBackendRegistry()).snapshot();
        assertTrue(snap.mesh().isLeader());
        assertEquals(ClusterRole.LEADER.name(), snap.mesh().self().role());
        assertEquals(1, snap.mesh().nodeCount());
        assertTrue(snap.mesh().peers().isEmpty());
        assertEquals("GREEN", snap.health().level());

        coordinator.shutdown();
        assertFalse(gate.isLeader());
        assertEquals(List.of("acquire", "lose"), transitions);
        assertEquals(ClusterRole.UNAVAILABLE, coordinator.self().role());
        // A shut-down coordinator cannot be restarted: start throws instead of regaining
        // leadership.
        assertThrows(IllegalStateException.class, coordinator::start);
        gate.close();
    }
}
