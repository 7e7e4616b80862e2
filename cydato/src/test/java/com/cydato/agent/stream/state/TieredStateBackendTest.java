/*
 * Checks that two disk-backed state backends give back their checkpointed contents after being
 * closed and reopened on the same directory. Both run one scenario through a supplier that opens a
 * fresh instance each time it is called.
 */
package com.cydato.agent.stream.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TieredStateBackendTest {

    /**
     * Keys are zero-padded to three digits, so string order matches numeric order for the range
     * scan. The instance must be closed before the supplier reopens the directory.
     */
    private static void checkpointSurvivesReopen(Supplier<StateBackend> open) {
        StateBackend backend = open.get();
        for (int i = 0; i < 500; i++) backend.put(String.format("key-%03d", i), "value-" + i);
        backend.delete("key-007");
        backend.markCheckpoint(3);
        backend.close();

        StateBackend reopened = open.get();
        try {
            assertEquals(3, reopened.lastCheckpointId());
            assertEquals("value-499", reopened.get("key-499"));
            assertNull(reopened.get("key-007"));
            int inRange = 0;
            try (StateBackend.ScanIterator it = reopened.scan("key-010", "key-020")) {
                while (it.hasNext()) {
                    it.next();
                    inRange++;
                }
            }
            // The scan from key-010 to key-020 yields ten keys, key-010 through key-019, so the
            // start is inclusive and the end exclusive.
            assertEquals(10, inRange);
        } finally {
            reopened.close();
        }
    }

    @Test
    void tieredBackendRestoresCheckpointedState(@TempDir Path dir) {
        checkpointSurvivesReopen(() -> new TieredStateBackend("agent", dir, 4 * 1024));
    }

    @Test
    void offHeapBackendRestoresCheckpointedState(@TempDir Path dir) {
        checkpointSurvivesReopen(() -> new OffHeapTieredStateBackend("agent", dir, 4 * 1024));
    }
}
