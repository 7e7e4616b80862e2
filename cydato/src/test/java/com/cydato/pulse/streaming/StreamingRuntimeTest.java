/*
 * Covers three streaming pieces. StreamingConfigStore keeps per-org, per-agent overrides with
 * upsert, find, list and delete. StreamingAgentSupervisor routes restore requests to hooks
 * registered per org and agent, and records when a restore ran. StreamingMetricsRegistry keeps
 * snapshots keyed exactly by org and agent, so an org id that only shares a prefix sees nothing.
 */
package com.cydato.pulse.streaming;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.pulse.persistence.h2.H2PulseStore;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamingRuntimeTest {

    @Test
    void configOverridesAreValidatedPersistedAndScopedPerOrg(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            StreamingConfigStore store = new StreamingConfigStore(db.agentDataSource());
            assertTrue(store.find("org-a", "fraud").isEmpty());

            StreamingConfig created = store.upsert("org-a", "fraud", 128, 3600, 10, 4);
            // A second upsert for the same org and name updates the row in place, keeping its id;
            // the null last value clears the stored 4 instead of keeping it.
            StreamingConfig updated = store.upsert("org-a", "fraud", 256, 3600, 10, null);
            assertEquals(created.id(), updated.id());
            assertEquals(256, store.find("org-a", "fraud").orElseThrow().hotBudgetMb());
            assertNull(store.find("org-a", "fraud").orElseThrow().parallelism());
            // Overrides are scoped per org, so the same name under another org is absent.
            assertTrue(store.find("org-b", "fraud").isEmpty());
            // A budget of 8 is refused while 128 and 256 pass, and lowering the third numeric
            // value from 10 to 1 is also refused.
            assertThrows(IllegalArgumentException.class, () -> store.upsert("org-a", "fraud", 8, 3600, 10, null));
            assertThrows(IllegalArgumentException.class, () -> store.upsert("org-a", "fraud", 64, 3600, 1, null));

            assertEquals(1, store.listForOrg("org-a").size());
            assertTrue(store.delete("org-a", "fraud"));
            // delete returns true once, then false when the row is already gone.
            assertFalse(store.delete("org-a", "fraud"));
        }
    }

    @Test
    void supervisorRestoresThroughHooksAndMetricsStayPerOrg() throws Exception {
        StreamingAgentSupervisor supervisor = new StreamingAgentSupervisor();
        // With no hook registered, a restore request reports NOT_RUNNING instead of failing.
        assertEquals(StreamingAgentSupervisor.RestoreOutcome.NOT_RUNNING, supervisor.requestRestore("org-a", "fraud"));

        AtomicInteger restores = new AtomicInteger();
        supervisor.registerRestoreHook("org-a", "fraud", () -> {
            restores.incrementAndGet();
            return StreamingAgentSupervisor.RestoreOutcome.OK;
        });
        assertEquals(StreamingAgentSupervisor.RestoreOutcome.OK, supervisor.requestRestore("org-a", "fraud"));
        assertEquals(1, restores.get());
        // After a restore through the hook, a timestamp is recorded; an org that never restored
        // reads 0.
        assertTrue(supervisor.lastRestoreEpochMillis("org-a", "fraud") > 0);
        assertEquals(0, supervisor.lastRestoreEpochMillis("org-b", "fraud"));

        StreamingMetricsRegistry metrics = new StreamingMetricsRegistry();
        metrics.publish("org-a", "fraud", new StreamingMetricsRegistry.Snapshot(10, 20, 3, 0, 2));
        // The fifth Snapshot value is read back as activeShards.
        assertEquals(2, metrics.snapshot("org-a", "fraud").activeShards());
        // Lookups are exact: org-ab gets the shared EMPTY instance, and a prefix query for org
        // returns nothing even though org-a starts with it.
        assertSame(StreamingMetricsRegistry.Snapshot.EMPTY, metrics.snapshot("org-ab", "fraud"));
        assertTrue(metrics.snapshotsForOrg("org").isEmpty());
        assertEquals(1, metrics.snapshotsForOrg("org-a").size());
    }
}
