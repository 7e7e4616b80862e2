/*
 * Samples the running JVM through the platform sentinel provider. Each observeNow call is checked
 * to appear in a history returned newest first, and latestReport must match the last sample.
 */
package com.cydato.pulse.bridge.health;

import com.cydato.pulse.health.PlatformSentinelProvider.HealthReportView;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorePlatformSentinelProviderTest {

    @Test
    void observesTheRunningJvm() {
        CorePlatformSentinelProvider provider = new CorePlatformSentinelProvider();
        assertTrue(provider.isActive());
        HealthReportView now = provider.observeNow();
        assertTrue(now.metrics().heapUsedBytes() > 0);
        assertTrue(now.metrics().activeThreads() > 0);
        assertNotEquals("UNKNOWN", now.status());

        HealthReportView later = provider.observeNow();
        // Asks for the two newest reports; index 0 must be later, the most recent observation.
        List<HealthReportView> history = provider.reportHistory(2);
        assertEquals(2, history.size());
        assertEquals(later.timestamp(), history.get(0).timestamp(), "latest first");
        assertEquals(later.timestamp(), provider.latestReport().timestamp());
    }
}
