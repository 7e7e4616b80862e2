/*
 * Checks the pending-event count of GeoReplicationManager as remote regions and modes change. It
 * also checks how RegionRegistry tracks nodes, the primary region and listener callbacks. Pending
 * events are counted per remote region, so three events in the local log with two remote regions
 * gives 6. The test re-applies ACTIVE_ACTIVE after adding regions and before reading the count
 * again.
 */
package com.cydato.core.geo;

import com.cydato.common.event.StreamEvent;
import com.cydato.core.storage.DirectIOSegmentedLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeoReplicationManagerTest {

    @TempDir
    Path dir;

    @Test
    void pendingEventsCountPerRemoteRegionOnceEnabled() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64)) {
            // "eu" is the local region, so node n1 adds no remote region and the first count is 0.
            RegionRegistry regions = new RegionRegistry("eu");
            regions.registerNode("n1", "eu", "localhost", 9001);
            GeoReplicationManager manager = new GeoReplicationManager(log, regions, GeoReplicationConfig.disabled());
            try {
                for (int i = 0; i < 3; i++) {
                    // Events are appended while the manager was built with a disabled config; they
                    // still count once replication is enabled.
                    log.append("orders", 0, StreamEvent.builder().topic("orders").type("t").build());
                }
                manager.setMode(GeoReplicationMode.ACTIVE_ACTIVE);
                assertEquals(0, manager.getTotalPendingEvents(), "no remote region yet");

                regions.registerNode("n2", "us", "localhost", 9002);
                regions.registerNode("n3", "ap", "localhost", 9003);
                manager.setMode(GeoReplicationMode.ACTIVE_ACTIVE);
                // 3 logged events times 2 remote regions ("us" and "ap") gives 6.
                assertEquals(6, manager.getTotalPendingEvents());
                assertTrue(manager.getMaxReplicationLagMs() >= 0);

                manager.setMode(GeoReplicationMode.DISABLED);
                // Switching to DISABLED brings the pending count back to 0.
                assertEquals(0, manager.getTotalPendingEvents());
            } finally {
                // The manager is shut down before try-with-resources closes the log it reads from.
                manager.shutdown();
            }
        }
    }

    @Test
    void registryTracksRegionsPrimaryAndListeners() {
        RegionRegistry regions = new RegionRegistry("eu");
        List<String> seen = new ArrayList<>();
        // The listener records "+" for each discovered region and "-" for each removed one, in
        // call order.
        regions.addListener(new RegionRegistry.RegionChangeListener() {
            @Override public void onRegionDiscovered(String regionId) { seen.add("+" + regionId); }
            @Override public void onRegionRemoved(String regionId) { seen.add("-" + regionId); }
        });
        regions.registerNode("n1", "eu", "h1", 1);
        regions.registerNode("n2", "us", "h2", 2);
        // A second node in "us" fires no second discovery, so "+us" appears only once in seen.
        regions.registerNode("n3", "us", "h3", 3);
        regions.setPrimaryRegion("us");
        assertEquals(2, regions.getRegion("us").size());
        assertTrue(regions.getPrimaryRegion().isPrimary());
        // The endpoint reported for "us" is that of n2, the first node registered there.
        assertEquals("h2", regions.getRegionEndpoint("us").host());

        // Removing n2 leaves n3 in "us", so the primary stays. Removing n3 empties the region,
        // which fires "-us" and clears the primary to null.
        regions.deregisterNode("n2");
        assertEquals("us", regions.getPrimaryRegion().getRegionId());
        regions.deregisterNode("n3");
        assertNull(regions.getPrimaryRegion());
        assertEquals(List.of("+eu", "+us", "-us"), seen);
        // Only the local "eu" is left, so there are no remote region ids.
        assertEquals(java.util.Set.of(), regions.getRemoteRegionIds());
    }
}
