/*
 * Checks replay of a recorded event trajectory: mocked replay copies each recorded hop into a new
 * trajectory that succeeds, while live replay runs each node through an executor and stops at the
 * first node that fails. Each replay is stored with a link to the original and can be diffed
 * against it, and a replay started in the background can be read back under the id it returns.
 */
package com.cydato.pulse.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReplayEngineTest {

    /**
     * Builds a hop that uses the node id as its name, with fixed timing and empty lists; only
     * input, output and error vary.
     */
    private static NodeHop hop(String node, String in, String out, String error) {
        return new NodeHop(node, node, "rules", 1_000, 1_005, 5, in, out, List.of(), List.of(), null, error);
    }

    @Test
    void mockedReplayCopiesOutputsAndLiveReplayStopsAtTheFirstError() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:trajectories")) {
            EventTrajectoryStore store = new EventTrajectoryStore(c);
            ReplayEngine engine = new ReplayEngine(store);
            String original = store.record("p1", "e1", "u1",
                    List.of(hop("n1", "a", "A", null), hop("n2", "A", "AB", "boom"), hop("n3", "AB", "ABC", null)), "error");

            Trajectory mocked = store.get(engine.replaySync(original, ReplayEngine.Mode.MOCKED, null));
            assertEquals("ok", mocked.outcome());
            assertEquals(original, mocked.originalTrajectoryId());
            assertEquals("mocked", mocked.replayMode());
            // Mocked replay keeps the recorded inputs and drops the error recorded on n2.
            assertEquals(List.of("a", "A", "AB"), mocked.hops().stream().map(NodeHop::inputSnapshot).toList());
            assertNull(mocked.hops().get(1).error());

            // The live executor appends ! to each input and fails on n2.
            ReplayEngine.NodeExecutor live = ReplayEngine.fromFunction(k -> {
                if (k.nodeId().equals("n2")) throw new IllegalStateException("down");
                return k.input() + "!";
            });
            String liveId = engine.replayAsync(original, ReplayEngine.Mode.LIVE, live).get();
            Trajectory replayed = store.get(liveId);
            assertEquals("error", replayed.outcome());
            // n1 turns a into a!, which n2 receives and fails on, so replay stops after two hops
            // with the exception's simple class name and message as the error.
            assertEquals(2, replayed.hops().size());
            assertEquals("a!", replayed.hops().get(1).inputSnapshot());
            assertEquals("IllegalStateException: down", replayed.hops().get(1).error());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rows = (List<Map<String, Object>>) store.diff(original, liveId).get("rows");
            // Every row diverges: n1's output differs, n2's input differs, and n3 is missing from
            // the replay.
            assertEquals(List.of(true, true, true), rows.stream().map(r -> r.get("diverges")).toList());
            assertEquals(Boolean.TRUE, store.diff(original, "tj-none").get("missingB"));

            // Live mode needs an executor, and an unknown trajectory id is rejected.
            assertThrows(IllegalArgumentException.class, () -> engine.startReplay(original, ReplayEngine.Mode.LIVE, null));
            assertThrows(IllegalArgumentException.class, () -> engine.replaySync("tj-none", ReplayEngine.Mode.MOCKED, null));
            assertTrue(store.recent("p1", 10).size() >= 3);
            engine.close();
        }
    }

    @Test
    void startedReplayIsStoredUnderTheIdItReturns() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:startedReplay")) {
            EventTrajectoryStore store = new EventTrajectoryStore(c);
            ReplayEngine engine = new ReplayEngine(store);
            String original = store.record("p1", "e1", "u1", List.of(hop("n1", "a", "A", null)), "ok");

            String replayId = engine.startReplay(original, ReplayEngine.Mode.MOCKED, null);
            // Polls for up to about five seconds until both the original and the replay are listed
            // for p1.
            for (int i = 0; i < 500 && store.recent("p1", 10).size() < 2; i++) {
                Thread.sleep(10);
            }
            Trajectory replayed = store.get(replayId);
            assertNotNull(replayed);
            assertEquals(original, replayed.originalTrajectoryId());
            engine.close();
        }
    }
}
