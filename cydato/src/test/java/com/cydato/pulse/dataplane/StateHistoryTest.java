/*
 * Checks that a state backend wrapped for history capture writes each put and delete to a history
 * store, which can then answer what a key held at an earlier time, per organization and store
 * name. The second test checks that closing the history store writes rows still queued from
 * submit.
 */
package com.cydato.pulse.dataplane;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.agent.stream.state.StateBackend;
import com.cydato.pulse.dataplane.state.HistoryCapturingStateBackend;
import com.cydato.pulse.dataplane.state.StateBackendFactory;
import com.cydato.pulse.dataplane.state.StateHistoryStore;
import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;
import com.cydato.pulse.persistence.h2.H2PulseStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateHistoryTest {

    @Test
    void agentStateWritesAreReadableAsOfEarlierInstants(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            StateHistoryStore history = new StateHistoryStore(db.agentDataSource());
            StateBackend backend = new HistoryCapturingStateBackend(
                    StateBackendFactory.load().create("fraud", 16L * 1024 * 1024), history, "org-a", "fraud");
            StreamingStateBackendRegistry registry = new StreamingStateBackendRegistry();
            registry.register("fraud", backend, "history");
            assertSame(backend, registry.backendFor("fraud"));

            // Each flush makes the write visible to the store, and the sleeps put each sampled
            // instant strictly between two changes, since timestamps have millisecond resolution.
            backend.put("limit", 100);
            history.flush();
            Thread.sleep(5);
            long afterFirst = System.currentTimeMillis();
            Thread.sleep(5);
            backend.put("limit", 250);
            history.flush();
            Thread.sleep(5);
            long afterSecond = System.currentTimeMillis();
            Thread.sleep(5);
            backend.delete("limit");
            history.flush();

            // After the delete the key reads as absent now, while earlier instants still return
            // 100 and 250 as strings.
            assertNull(backend.get("limit"));
            assertEquals("100", history.valueAsOf("org-a", "fraud", "limit", afterFirst));
            assertEquals("250", history.valueAsOf("org-a", "fraud", "limit", afterSecond));
            assertFalse(history.existedAsOf("org-a", "fraud", "limit", System.currentTimeMillis()));
            // History is kept per organization, so org-b never had the key.
            assertFalse(history.existedAsOf("org-b", "fraud", "limit", afterSecond));
            // Three rows: two puts and one delete.
            assertEquals(3, history.count());
            history.close();
        }
    }

    @Test
    void closeWritesTheRowsStillQueued(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            StateHistoryStore history = new StateHistoryStore(db.agentDataSource());
            // Rows are only submitted and never flushed, so the count after close shows that close
            // wrote them.
            for (int i = 0; i < 100; i++) {
                history.submit("org-a", "fraud", "limit", i, String.valueOf(i), StateHistoryStore.CHANGE_PUT, null);
            }
            history.close();
            assertEquals(100, history.count());
        }
    }
}
