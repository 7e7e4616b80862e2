/*
 * Replicates agent state records through the embedded stream engine. A publisher writes records
 * for one agent and origin node, and a consumer for a named node replays them into an in-memory
 * state backend. The publisher and consumer are built without a reference to the engine, so each
 * test starts the engine first and closes it last. Values are Java-serialized with ser, and
 * replayFromBootstrap returns the number of records applied.
 */
package com.cydato.pulse.bridge.state;

import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateBackends;
import com.cydato.agent.stream.state.StateReplicationRecord;
import com.cydato.pulse.bridge.dataplane.EmbeddedStreamFlowEngine;
import com.cydato.pulse.bridge.dataplane.EnterpriseDataPlaneConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MeshStateReplicationTest {

    @TempDir
    Path dir;

    private static byte[] ser(Object o) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(b)) {
            out.writeObject(o);
        }
        return b.toByteArray();
    }

    /**
     * Every record has agent agent-x and origin node-a; only type, sequence, key and value vary.
     */
    private static StateReplicationRecord rec(StateReplicationRecord.Type type, long seq, String key, byte[] v) {
        return new StateReplicationRecord(type, "agent-x", seq, "node-a", System.currentTimeMillis(), key, v);
    }

    @Test
    void stateWrittenOnOneNodeIsReplayedOnAnother() throws Exception {
        EmbeddedStreamFlowEngine engine = new EmbeddedStreamFlowEngine(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED).embeddedDataDir(dir).minimumHeapBytes(0).build());
        engine.start();
        try (MeshStateReplicationPublisher publisher = new MeshStateReplicationPublisher("agent-x", "node-a")) {
            publisher.publish(rec(StateReplicationRecord.Type.PUT, 1, "count", ser(42)));
            publisher.publish(rec(StateReplicationRecord.Type.PUT, 2, "tmp", ser("t")));
            publisher.publish(rec(StateReplicationRecord.Type.DELETE, 3, "tmp", null));
            // Reuses sequence 2, so replay must skip it as a duplicate; otherwise tmp would end up
            // holding replayed.
            publisher.publish(rec(StateReplicationRecord.Type.PUT, 2, "tmp", ser("replayed")));

            StateBackend remote = StateBackends.inMemory();
            try (MeshStateReplicationConsumer consumer = new MeshStateReplicationConsumer("agent-x", "node-b", remote)) {
                // Three are applied: PUT 1, PUT 2 and DELETE 3; the second PUT with sequence 2 is
                // skipped.
                assertEquals(3, consumer.replayFromBootstrap());
            }
            assertEquals(42, remote.get("count"));
            assertNull(remote.get("tmp"), "delete applied, duplicate opSeq skipped");

            StateBackend own = StateBackends.inMemory();
            try (MeshStateReplicationConsumer consumer = new MeshStateReplicationConsumer("agent-x", "node-a", own)) {
                assertEquals(0, consumer.replayFromBootstrap(), "own-origin records are not re-applied");
            }
        } finally {
            engine.close();
        }
    }

    @Test
    void replicatedValueOfATypeTheStateEngineNeverWritesIsNotApplied() throws Exception {
        EmbeddedStreamFlowEngine engine = new EmbeddedStreamFlowEngine(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED).embeddedDataDir(dir).minimumHeapBytes(0).build());
        engine.start();
        try (MeshStateReplicationPublisher publisher = new MeshStateReplicationPublisher("agent-x", "node-a")) {
            // A map holding a list of BigDecimal is applied, while the URI value below is not.
            // Replay therefore reports one applied and one apply failure, and the backend ends
            // with window set and link absent.
            LinkedHashMap<String, Object> window = new LinkedHashMap<>(Map.of("values", List.of(new BigDecimal("2.5"))));
            publisher.publish(rec(StateReplicationRecord.Type.PUT, 1, "window", ser(window)));
            publisher.publish(rec(StateReplicationRecord.Type.PUT, 2, "link", ser(URI.create("http://example.com/"))));

            StateBackend remote = StateBackends.inMemory();
            try (MeshStateReplicationConsumer consumer = new MeshStateReplicationConsumer("agent-x", "node-b", remote)) {
                assertEquals(1, consumer.replayFromBootstrap());
                assertEquals(1, consumer.applyFailureCount());
            }
            assertEquals(window, remote.get("window"));
            assertNull(remote.get("link"));
        } finally {
            engine.close();
        }
    }
}
