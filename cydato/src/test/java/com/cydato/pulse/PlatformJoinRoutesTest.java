/*
 * Boots one server whose saved deployment config already switches HA on, with the embedded
 * StreamFlow data plane, and checks platform jobs through its routes. The config file has to exist
 * in the data directory before boot, so the server is created and started by hand in a @BeforeAll
 * hook rather than by a registered extension. The HA peer list names only the server's own port.
 * The tests share the server and run in no fixed order.
 */
package com.cydato.pulse;

import com.cydato.pulse.dataplane.DataPlaneRuntime;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boots the server as {@link PulseApplication#start()} joins it, with HA switched on in the saved
 * deployment config and the embedded StreamFlow data plane, and follows the platform jobs (HA
 * activation, the data-plane switch, the platform sentinel, pool metrics, paired devices, maintenance)
 * through its routes.
 */
class PlatformJoinRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Created and started in startServer, shut down in stopServer.
     */
    private static BootedServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new BootedServer("pulse-platform");
        // Written before start so the server finds it at boot; the only peer is this server's own
        // address.
        Files.createDirectories(server.dataDir().resolve("deployment"));
        Files.writeString(server.dataDir().resolve("deployment/deployment-config.json"),
                "{\"mode\":\"ALL_LOCAL\",\"haEnabled\":true,\"peers\":[\"localhost:" + server.port() + "\"]}");
        // DataPlaneRuntime is reached through static calls, so it is reset before the start and
        // after the shutdown to keep runtime state from other test classes out of this one and
        // this class's state out of theirs.
        DataPlaneRuntime.reset();
        server.start(Map.of("pulse.dataplane.mode", "embedded"));
    }

    @AfterAll
    static void stopServer() {
        // Null when the server constructor threw, in which case there is nothing to shut down.
        if (server != null) server.shutdown();
        DataPlaneRuntime.reset();
    }

    @Test
    void clusterSelfCarriesTheServersPort() throws Exception {
        String address = server.ok("GET", "/api/admin/deployment/status", null).path("runtime").path("self").path("address").asText();
        // The cluster's self address comes from the server's own port, as named in the peer list.
        assertTrue(address.endsWith(":" + server.port()), address);
    }

    @Test
    void haActivationReachesTheLoadBalancerStageWhoseHealthCheckIsServed() throws Exception {
        // The activation is walked stage by stage: start, then confirm license-check, then confirm
        // storage-backend.
        server.ok("POST", "/api/admin/deployment/ha-activate/start", "{}");
        server.ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"license-check\"}");
        JsonNode state = server.ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"storage-backend\"}").path("state");
        // On H2 there is no PostgreSQL pool to probe: the stage waits for the operator instead of failing.
        assertEquals("advisory-lock-probe", state.path("currentStageId").asText(), state.toString());
        assertEquals("BLOCKED", state.path("completed").get(state.path("completed").size() - 1).path("verdict").asText());
        // Confirming the probe moves activation to the load-balancer stage, whose latest completed
        // entry carries a generated Caddyfile in its details.
        JsonNode lb = server.ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"advisory-lock-probe\"}").path("state");
        String caddyfile = lb.path("completed").get(lb.path("completed").size() - 1).path("details").path("caddyfile").asText();
        // Keeps the token after "health_uri ", with dot-all so the pattern spans lines; if the
        // Caddyfile lacks one, the whole text is returned, the request fails and the Caddyfile is
        // printed.
        String healthUri = caddyfile.replaceAll("(?s).*health_uri (\\S+).*", "$1");
        assertEquals(200, server.send("GET", healthUri, null, null).statusCode(), caddyfile);
    }

    @Test
    void switchingBackToStreamflowRestoresTheEngine() throws Exception {
        // Switches the data plane to lite and back; the status must then show the embedded engine
        // again with one node.
        var switcher = DataPlaneRuntime.get().switcher();
        assertTrue(switcher.switchTo("lite", "admin").isSuccess());
        assertTrue(switcher.switchTo("streamflow", "admin").isSuccess());
        JsonNode status = server.ok("GET", "/api/pulse/admin/data-plane/status", null);
        assertEquals("embedded", status.path("mode").asText(), status.toString());
        assertEquals(1, status.path("nodes").asInt());
    }

    @Test
    void sentinelMeasuresTheEngineItWatches() throws Exception {
        // A first observation before the loop; each loop pass then publishes one event, waits 100
        // ms and observes again, for at most 50 passes, until throughput is above zero.
        server.ok("POST", "/api/pulse/cluster/self-healing/observe", "{}");
        JsonNode metrics = null;
        for (int i = 0; i < 50 && (metrics == null || metrics.path("throughputEventsPerSec").asDouble() == 0); i++) {
            server.ok("POST", "/api/pulse/events", "{\"topic\":\"sentinel\",\"value\":\"x\"}");
            Thread.sleep(100);
            metrics = server.ok("POST", "/api/pulse/cluster/self-healing/observe", "{}").path("report").path("metrics");
        }
        assertTrue(metrics.path("throughputEventsPerSec").asDouble() > 0, metrics.toString());
        assertTrue(metrics.path("avgLatencyMs").asDouble() > 0, metrics.toString());
    }

    @Test
    void metricsCarryThePerPoolGauges() throws Exception {
        // Prometheus text exposition, read with the admin token.
        String metrics = server.send("GET", "/metrics", null, server.token()).body();
        assertTrue(metrics.contains("pulse_db_pool_active{concern=\"main\"}"), metrics);
        // A limit of -1 keeps trailing empty parts, so the number of parts minus one is the number
        // of TYPE lines: one line gives two parts, giving 1. The gauge family must be declared
        // once even though it carries a per-pool label.
        assertEquals(1, metrics.split("# TYPE pulse_db_pool_active ", -1).length - 1, metrics);
    }

    @Test
    void revokedDeviceTokenIsRefused() throws Exception {
        String pairingUrl = server.ok("POST", "/api/pulse/remote-access/pair", "{}").path("pairingUrl").asText();
        // The pairing token is the value of query parameter t in the pairing URL.
        String pairingToken = pairingUrl.replaceAll(".*[?&]t=([^&]+).*", "$1");
        JsonNode device = JSON.readTree(server.send("POST", "/api/pulse/remote-access/redeem",
                "{\"pairingToken\":\"" + pairingToken + "\",\"deviceName\":\"phone\"}", null).body());
        String deviceJwt = device.path("deviceJwt").asText();
        // The device JWT is accepted before the device is deleted and refused with 401 after.
        assertEquals(200, server.send("GET", "/api/pulse/stats", null, deviceJwt).statusCode());
        server.ok("DELETE", "/api/pulse/remote-access/devices/" + device.path("deviceId").asText(), null);
        assertEquals(401, server.send("GET", "/api/pulse/stats", null, deviceJwt).statusCode());
    }

    @Test
    void maintenancePrunesOldStateHistory() throws Exception {
        // Reflection reaches the manager's private history store so that a row can be seeded
        // directly.
        var field = server.app().getAgentManager().getClass().getDeclaredField("stateHistoryStore");
        field.setAccessible(true);
        var history = (com.cydato.pulse.dataplane.state.StateHistoryStore) field.get(server.app().getAgentManager());
        // The row is stamped 1 000 ms after the epoch, so the maintenance run is expected to count
        // exactly one removal in its lifetime totals.
        history.append("org", "a1", "k", 1_000L, "1", "PUT", null);
        JsonNode run = server.ok("POST", "/api/pulse/maintenance", "{}");
        assertEquals(1, run.path("status").path("lifetime").path("stateHistoryRemoved").asInt(), run.toString());
    }
}
