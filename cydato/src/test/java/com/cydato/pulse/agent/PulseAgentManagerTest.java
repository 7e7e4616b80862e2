/*
 * Tests PulseAgentManager on top of PulseEventBus, each backed by its own fresh in-memory H2
 * database for every test. Tests publish on the bus, collect an agent's output topic into a queue
 * and wait on it with a timeout, so each assertion covers the full path from bus to agent and
 * back. They cover the agent lifecycle, revisions and rollback, restoring running agents and their
 * state into a second manager, dropping extra input topics on stop, resuming from a stored
 * consumer offset, closing CDC sources opened by a test run, and the system flag in listings.
 */
package com.cydato.pulse.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.agent.builtin.AlertAgent;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.dataplane.DataPlaneConfig;
import com.cydato.pulse.dataplane.DataPlaneSession;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PulseAgentManagerTest {

    private Connection busDb;
    private Connection agentDb;
    private PulseEventBus bus;
    private PulseAgentManager manager;

    @BeforeEach
    void setUp() throws Exception {
        // A random name gives each test its own databases; DB_CLOSE_DELAY=-1 keeps an in-memory
        // database alive for the JVM's lifetime instead of dropping it when its last connection
        // closes.
        String db = UUID.randomUUID().toString();
        busDb = DriverManager.getConnection("jdbc:h2:mem:bus-" + db + ";DB_CLOSE_DELAY=-1");
        agentDb = DriverManager.getConnection("jdbc:h2:mem:agents-" + db + ";DB_CLOSE_DELAY=-1");
        bus = new PulseEventBus(busDb);
        manager = new PulseAgentManager(bus, agentDb, new PulseConfig());
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closed in reverse order of creation: the manager uses the bus, and both use the
        // connections.
        manager.close();
        bus.close();
        busDb.close();
        agentDb.close();
    }

    @Test
    void builtInAlertAgentDeploysStartsAlertsStopsAndIsRemoved() throws Exception {
        // A deployed agent starts out stopped and can be found by its built-in name; deploying the
        // same agent again must fail with a name conflict.
        String id = manager.deploy(AlertAgent.create());
        assertEquals("stopped", manager.getAgent(id).get("status"));
        assertEquals(id, manager.getAgentByName("pulse-alert").get("id"));
        assertThrows(PulseAgentManager.AgentNameConflictException.class, () -> manager.deploy(AlertAgent.create()));

        LinkedBlockingQueue<StreamEvent> alerts = new LinkedBlockingQueue<>();
        // Subscribing before start makes sure no output is missed.
        bus.subscribe("pulse.alerts", alerts::add);
        manager.start(id);
        assertTrue(manager.isLiveInMemory(id));
        assertEquals("running", manager.list().get(0).get("status"));

        bus.publish("pulse.monitoring", "disk", "{\"level\":\"info\",\"msg\":\"ok\"}");
        bus.publish("pulse.monitoring", "disk", "{\"level\":\"error\",\"msg\":\"disk full\"}");
        // Every event yields an output on pulse.alerts; only the error one carries a rule_alert.
        List<String> outputs = new java.util.ArrayList<>();
        // Exactly two outputs are taken, one per published event, each within 10 s.
        for (int i = 0; i < 2; i++) {
            StreamEvent out = alerts.poll(10, TimeUnit.SECONDS);
            assertNotNull(out);
            outputs.add(new String(out.getPayload(), StandardCharsets.UTF_8));
        }
        List<String> ruleAlerts = outputs.stream().filter(o -> o.contains("\"event_type\":\"rule_alert\"")).toList();
        assertEquals(1, ruleAlerts.size());
        assertTrue(ruleAlerts.get(0).contains("disk full"));

        manager.stop(id);
        assertFalse(manager.isLiveInMemory(id));
        manager.remove(id);
        assertNull(manager.getAgent(id));
        assertTrue(manager.list().isEmpty());
    }

    @Test
    void updatesRecordRevisionsRestoreRollsBackAndStateActionsPersist() throws Exception {
        // Deploying records revision 1 with description v1; the update records revision 2, and
        // revisions list newest first, giving [2, 1].
        String id = manager.deploy(new PulseAgentConfig("counter", "rule-based", "orders", "orders.out",
                "v1", 1, 0, Map.of()));
        manager.update(id, new PulseAgentConfig("counter", "rule-based", "orders", "orders.out", "v2", 1, 0,
                Map.of("rules", List.of(Map.of("condition", "amount > 100", "actions", List.of(
                        Map.of("type", "set_state", "key", "big", "operation", "increment"),
                        Map.of("type", "emit")))))));
        assertEquals(List.of(2, 1), manager.listRevisions(id).stream().map(PulseAgentManager.Revision::revision).toList());

        LinkedBlockingQueue<StreamEvent> out = new LinkedBlockingQueue<>();
        bus.subscribe("orders.out", out::add);
        manager.start(id);
        // 500 is above 100, so one output arrives and "big" becomes 1.
        bus.publish("orders", "o1", "{\"amount\":500}");
        assertNotNull(out.poll(10, TimeUnit.SECONDS));
        assertEquals(1L, ((Number) manager.getAgentState(id).get("big")).longValue());

        // A restarted manager brings back the agents persisted as running, with their state.
        PulseAgentManager reopened = new PulseAgentManager(bus, agentDb, new PulseConfig());
        reopened.restoreRunningAgents();
        assertTrue(reopened.isLiveInMemory(id));
        assertEquals(1L, ((Number) reopened.getAgentState(id).get("big")).longValue(), "state survives a restart");
        reopened.stop(id);
        manager.stop(id);

        // A rollback does not rewrite history: it adds revision 3 with the note "rollback to 1"
        // and brings back the v1 description. An unknown revision number throws
        // IllegalArgumentException.
        manager.restoreRevision(id, 1);
        List<PulseAgentManager.Revision> revisions = manager.listRevisions(id);
        assertEquals(3, revisions.get(0).revision());
        assertEquals("rollback to 1", revisions.get(0).note());
        assertEquals("v1", manager.getAgent(id).get("description"));
        assertThrows(IllegalArgumentException.class, () -> manager.restoreRevision(id, 9));
    }

    @Test
    void stoppedAgentNoLongerReadsItsExtraInputTopics() throws Exception {
        // The agent reads "orders.eu" as an extra input topic next to its main topic "orders".
        String id = manager.deploy(new PulseAgentConfig("union", "rule-based", "orders", "orders.out", "", 1, 0,
                Map.of("inputTopics", List.of("orders.eu"))));
        LinkedBlockingQueue<StreamEvent> out = new LinkedBlockingQueue<>();
        bus.subscribe("orders.out", out::add);
        manager.start(id);
        bus.publish("orders.eu", "o1", "{\"amount\":1}");
        assertNotNull(out.poll(10, TimeUnit.SECONDS));

        manager.stop(id);
        bus.publish("orders.eu", "o2", "{\"amount\":2}");
        // After stop, nothing may arrive within 2 s from the extra topic.
        assertNull(out.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void aStartedAgentReplaysAnEventFromTheMillisecondOfItsOffsetButNotTheOffsetsOwnEvent() throws Exception {
        String id = manager.deploy(new PulseAgentConfig("same-ms", "rule-based", "orders", "orders.out", "", 1, 0,
                Map.of()));
        // The agent's stored offset points at this event's timestamp and id.
        StreamEvent consumed = bus.publish("orders", "o1", "{\"amount\":1}");
        bus.setConsumerOffset(id, "orders", consumed.getTimestampEpochMillis(), consumed.getId());
        // A second event stored in the same millisecond, after the agent's offset was recorded.
        try (var ps = busDb.prepareStatement("INSERT INTO pulse_events (id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\") "
                + "VALUES ('00000000-0000-0000-0000-000000000000', 'orders', 'o2', '{\"amount\":2}', ?)")) {
            // Inserted with SQL, bypassing publish, with the same millisecond as the event at the
            // offset.
            ps.setLong(1, consumed.getTimestampEpochMillis());
            ps.executeUpdate();
        }
        LinkedBlockingQueue<StreamEvent> out = new LinkedBlockingQueue<>();
        bus.subscribe("orders.out", out::add);
        manager.start(id);
        // Exactly one output is expected: the event stored in the offset's millisecond is replayed
        // and the offset's own event is not, so no second output may follow within 1 s.
        assertNotNull(out.poll(10, TimeUnit.SECONDS));
        assertNull(out.poll(1, TimeUnit.SECONDS));
    }

    /** A CDC source that only records whether it was closed. */
    private static final class RecordingCdcSource implements CdcStreamSource {
        /**
         * Volatile so the test thread sees a close made on another thread.
         */
        volatile boolean closed;
        @Override public void subscribe(Consumer<CdcStreamRecord> handler) {}
        @Override public boolean isRunning() { return !closed; }
        @Override public long deliveredCount() { return 0; }
        @Override public String subscriptionId() { return "orders-cdc"; }
        @Override public String modeLabel() { return "test"; }
        @Override public void close() { closed = true; }
    }

    @Test
    void aTestRunClosesTheCdcSourcesItOpensAndLeavesTheLiveAgentsOpen() throws Exception {
        // A thread-safe list, as sources may be opened from threads other than the test's; index 0
        // is the live agent's, index 1 the test run's.
        List<RecordingCdcSource> opened = new java.util.concurrent.CopyOnWriteArrayList<>();
        // An in-process transport stub whose only job is to hand out and record CDC sources;
        // opening a session throws.
        manager.setDataPlaneTransport(new DataPlaneTransport() {
            @Override public String name() { return "test"; }
            @Override public boolean isInProcess() { return true; }
            @Override public DataPlaneSession open(DataPlaneConfig config) { throw new UnsupportedOperationException(); }
            @Override public CdcStreamSource subscribeCdcStream(CdcStreamRequest request) {
                RecordingCdcSource source = new RecordingCdcSource();
                opened.add(source);
                return source;
            }
        });
        PulseAgentConfig config = new PulseAgentConfig("cdc", "streaming", "orders", "orders.out", "", 1, 0,
                Map.of("cdcSources", List.of(Map.of("id", "orders-cdc")), "operators", List.of()));
        String id = manager.deploy(config);
        manager.start(id);

        // A test run of the same config opens its own source and must close it when done, leaving
        // the live agent's source open.
        manager.testRunEphemeral(config, "{}");
        assertEquals(2, opened.size());
        assertFalse(opened.get(0).closed, "the live agent's source stays open");
        assertTrue(opened.get(1).closed, "the test run's source is closed");
        manager.stop(id);
        assertTrue(opened.get(0).closed, "a stop still closes the live agent's source");
    }

    @Test
    void listReportsSystemAgents() {
        // A system deployment is the only agent here, so it is the first entry in the list.
        manager.deploySystem(AlertAgent.create());
        assertEquals(true, manager.list().get(0).get("system"));
    }
}
