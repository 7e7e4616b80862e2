package com.cydato.pulse.event;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.dataplane.DataPlaneRuntime;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;
import com.cydato.pulse.dataplane.topic.PulseTopicMappingStore;
import com.cydato.pulse.persistence.h2.H2PulseStore;
import com.cydato.pulse.security.OrgContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeshSubscriptionTest {

    private static PulseEventBus node(DataPlaneTransport transport, PulseTopicMapper mapper) throws Exception {
        PulseEventBus bus = new PulseEventBus(DriverManager.getConnection(
                "jdbc:h2:mem:mesh-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"));
        bus.setDataPlaneTransportSupplier(() -> transport);
        bus.setTopicMapper(mapper);
        return bus;
    }

    @Test
    void eventsPublishedOnOneNodeReachSubscribersOfAnotherOnceAndLocalOnesAreNotRedelivered(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            // The embedded data plane, as PULSE_DATAPLANE_MODE=embedded selects it at boot.
            System.setProperty("pulse.dataplane.mode", "embedded");
            System.setProperty("pulse.data.dir", dir.toString());
            System.setProperty("pulse.dataplane.embedded.data.dir", dir.resolve("dataplane").toString());
            DataPlaneRuntime.reset();
            DataPlaneTransport transport = DataPlaneRuntime.ensureInstalled().transport();
            assertTrue(transport.supportsMeshPublish(), "the embedded data plane carries the mesh");
            PulseTopicMapper mapper = new PulseTopicMapper(new PulseTopicMappingStore(db.pipelineDataSource()));
            mapper.setPhysicalTopicAdmin(transport::physicalTopicAdmin);
            PulseEventBus nodeA = node(transport, mapper);
            PulseEventBus nodeB = node(transport, mapper);

            LinkedBlockingQueue<StreamEvent> onA = new LinkedBlockingQueue<>();
            nodeA.subscribe("orders", onA::add);
            try (MeshSubscriptionManager mesh = new MeshSubscriptionManager(nodeA, () -> transport, mapper,
                    UUID.fromString(OrgContext.DEFAULT_ORG_ID), "test-mesh-" + UUID.randomUUID())) {
                mesh.reconcile();
                assertEquals(1, mesh.liveConsumerCount());

                StreamEvent sent = nodeB.publish(OrgContext.DEFAULT_ORG_ID, "orders", "o1", "{\"n\":1}");
                StreamEvent got = onA.poll(15, TimeUnit.SECONDS);
                assertNotNull(got, "node A receives node B's event through the mesh");
                assertEquals(sent.getId(), got.getId());
                assertEquals("{\"n\":1}", new String(got.getPayload(), StandardCharsets.UTF_8));

                StreamEvent local = nodeA.publish(OrgContext.DEFAULT_ORG_ID, "orders", "o2", "{\"n\":2}");
                assertEquals(local.getId(), onA.poll(5, TimeUnit.SECONDS).getId());
                assertNull(onA.poll(2, TimeUnit.SECONDS), "a node's own event coming back from the mesh is skipped");
                assertFalse(nodeA.dispatchFromMesh("orders", local.getId(), "o2", new byte[0], 0));
            } finally {
                System.clearProperty("pulse.dataplane.mode");
                System.clearProperty("pulse.data.dir");
                System.clearProperty("pulse.dataplane.embedded.data.dir");
                DataPlaneRuntime.reset();
            }
        }
    }

    @Test
    void twoOrgsKeepTheirOwnOffsetForTheSameAgentAndTopic() throws Exception {
        try (PulseEventBus bus = node(null, null)) {
            String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString();
            OrgContext.set(a);
            bus.setConsumerOffset("agent-1", "orders", 100L, "e1");
            OrgContext.set(b);
            bus.setConsumerOffset("agent-1", "orders", 200L, "e2");
            assertEquals(200L, bus.getConsumerOffset("agent-1", "orders"));
            OrgContext.set(a);
            assertEquals(100L, bus.getConsumerOffset("agent-1", "orders"));
        } finally {
            OrgContext.clear();
        }
    }
}
