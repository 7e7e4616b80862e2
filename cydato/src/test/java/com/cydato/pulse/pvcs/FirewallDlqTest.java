/*
 * Parks one rejected event in the firewall dead-letter queue backed by the store's DLQ data
 * source, then reinjects it.
 */
package com.cydato.pulse.pvcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirewallDlqTest {

    @TempDir
    Path dir;

    @Test
    void rejectedEventIsParkedThenReinjected() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            FirewallDlq dlq = new FirewallDlq(store.dlqDataSource());
            // The entry is keyed by event id ev-1, which the later calls use to find it.
            dlq.enqueue(FirewallDlqEntry.pending("ev-1", "payments",
                    "{\"amount\":1}".getBytes(StandardCharsets.UTF_8), "firewall", "schema violation", "test"));
            assertEquals(1, dlq.listPending(10).size());
            // markReinjected returns true for the pending id and moves the entry out of the
            // pending list while it stays retrievable by id.
            assertTrue(dlq.markReinjected("ev-1"));
            assertEquals(0, dlq.listPending(10).size());
            assertEquals(FirewallDlqEntry.STATUS_REINJECTED, dlq.get("ev-1").orElseThrow().status());
        }
    }
}
