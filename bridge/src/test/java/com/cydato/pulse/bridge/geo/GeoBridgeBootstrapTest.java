/*
 * Checks that the geo bridge becomes enabled only after both the event log and the region registry
 * are reported ready to the bootstrap. The test then drives region registration, primary promotion
 * and reset. tearDown resets the static bootstrap state so it does not carry into other tests.
 */
package com.cydato.pulse.bridge.geo;

import com.cydato.core.geo.RegionRegistry;
import com.cydato.core.storage.DirectIOSegmentedLog;
import com.cydato.pulse.dataplane.geo.GeoBridge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeoBridgeBootstrapTest {

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        GeoBridgeBootstrap.reset();
    }

    @Test
    void bridgeAttachesOnceLogAndRegistryAreReady() throws Exception {
        EnterpriseGeoBridge bridge = new EnterpriseGeoBridge();
        // Before either dependency is ready, changing the mode fails.
        assertThrows(IllegalStateException.class, () -> bridge.setMode(GeoBridge.Mode.ACTIVE_ACTIVE));
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64)) {
            GeoBridgeBootstrap.onEventLogReady(log);
            assertFalse(bridge.isEnabled());
            RegionRegistry regions = new RegionRegistry("eu");
            regions.registerNode("n1", "eu", "localhost", 9001);
            GeoBridgeBootstrap.onRegionRegistryReady(regions);
            assertTrue(bridge.isEnabled());

            bridge.registerRegion("us", "localhost", 9002);
            // Two regions: eu from the registry, plus the newly registered us.
            assertEquals(2, bridge.listRegions().size());
            assertTrue(bridge.isActiveRegionForAgents("a"));
            bridge.promotePrimary("us");
            // Promoting a primary switches the mode to active-passive, and agents are then served
            // only from that primary.
            assertEquals(GeoBridge.Mode.ACTIVE_PASSIVE, bridge.getMode());
            assertFalse(bridge.isActiveRegionForAgents("a"), "only the primary serves agents");
            assertThrows(IllegalArgumentException.class, () -> bridge.promotePrimary("mars"));

            bridge.unregisterRegion("us");
            assertEquals(1, bridge.listRegions().size());
            // Reset disables a bridge instance created earlier, so the enabled state lives in the
            // static bootstrap rather than in each instance.
            GeoBridgeBootstrap.reset();
            assertFalse(bridge.isEnabled());
        }
    }
}
