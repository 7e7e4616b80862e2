package com.cydato.pulse;

import com.cydato.pulse.dataplane.DataPlaneRuntime;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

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
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static PulseApplication app;
    private static int port;
    private static String token;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dataDir = Files.createTempDirectory("pulse-platform");
        Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        Files.createDirectories(dataDir.resolve("deployment"));
        Files.writeString(dataDir.resolve("deployment/deployment-config.json"),
                "{\"mode\":\"ALL_LOCAL\",\"haEnabled\":true,\"peers\":[\"localhost:" + port + "\"]}");
        Files.deleteIfExists(Path.of("pulse-data/pulse-settings.yaml"));
        System.setProperty("pulse.port", String.valueOf(port));
        System.setProperty("pulse.data.dir", dataDir.toString());
        System.setProperty("pulse.headless", "true");
        System.setProperty("pulse.dataplane.mode", "embedded");
        DataPlaneRuntime.reset();
        app = new PulseApplication();
        app.start();

        String creds = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
        assertEquals(201, send("POST", "/api/auth/register", creds, null).statusCode());
        token = JSON.readTree(send("POST", "/api/auth/login", creds, null).body()).path("accessToken").asText();
    }

    @AfterAll
    static void stopServer() {
        if (app != null) app.shutdown();
        DataPlaneRuntime.reset();
        System.clearProperty("pulse.port");
        System.clearProperty("pulse.data.dir");
        System.clearProperty("pulse.headless");
        System.clearProperty("pulse.dataplane.mode");
    }

    private static HttpResponse<String> send(String method, String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode ok(String method, String path, String body) throws Exception {
        HttpResponse<String> r = send(method, path, body, token);
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + " -> " + r.statusCode() + " " + r.body());
        return JSON.readTree(r.body());
    }

    @Test
    void clusterSelfCarriesTheServersPort() throws Exception {
        String address = ok("GET", "/api/admin/deployment/status", null).path("runtime").path("self").path("address").asText();
        assertTrue(address.endsWith(":" + port), address);
    }

    @Test
    void haActivationReachesTheLoadBalancerStageWhoseHealthCheckIsServed() throws Exception {
        ok("POST", "/api/admin/deployment/ha-activate/start", "{}");
        ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"license-check\"}");
        JsonNode state = ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"storage-backend\"}").path("state");
        // On H2 there is no PostgreSQL pool to probe: the stage waits for the operator instead of failing.
        assertEquals("advisory-lock-probe", state.path("currentStageId").asText(), state.toString());
        assertEquals("BLOCKED", state.path("completed").get(state.path("completed").size() - 1).path("verdict").asText());
        JsonNode lb = ok("POST", "/api/admin/deployment/ha-activate/confirm", "{\"stageId\":\"advisory-lock-probe\"}").path("state");
        String caddyfile = lb.path("completed").get(lb.path("completed").size() - 1).path("details").path("caddyfile").asText();
        String healthUri = caddyfile.replaceAll("(?s).*health_uri (\\S+).*", "$1");
        assertEquals(200, send("GET", healthUri, null, null).statusCode(), caddyfile);
    }

    @Test
    void switchingBackToStreamflowRestoresTheEngine() throws Exception {
        var switcher = DataPlaneRuntime.get().switcher();
        assertTrue(switcher.switchTo("lite", "admin").isSuccess());
        assertTrue(switcher.switchTo("streamflow", "admin").isSuccess());
        JsonNode status = ok("GET", "/api/pulse/admin/data-plane/status", null);
        assertEquals("embedded", status.path("mode").asText(), status.toString());
        assertEquals(1, status.path("nodes").asInt());
    }

    @Test
    void sentinelMeasuresTheEngineItWatches() throws Exception {
        ok("POST", "/api/pulse/cluster/self-healing/observe", "{}");
        JsonNode metrics = null;
        for (int i = 0; i < 50 && (metrics == null || metrics.path("throughputEventsPerSec").asDouble() == 0); i++) {
            ok("POST", "/api/pulse/events", "{\"topic\":\"sentinel\",\"value\":\"x\"}");
            Thread.sleep(100);
            metrics = ok("POST", "/api/pulse/cluster/self-healing/observe", "{}").path("report").path("metrics");
        }
        assertTrue(metrics.path("throughputEventsPerSec").asDouble() > 0, metrics.toString());
        assertTrue(metrics.path("avgLatencyMs").asDouble() > 0, metrics.toString());
    }

    @Test
    void metricsCarryThePerPoolGauges() throws Exception {
        String metrics = send("GET", "/metrics", null, token).body();
        assertTrue(metrics.contains("pulse_db_pool_active{concern=\"main\"}"), metrics);
    }

    @Test
    void revokedDeviceTokenIsRefused() throws Exception {
        String pairingUrl = ok("POST", "/api/pulse/remote-access/pair", "{}").path("pairingUrl").asText();
        String pairingToken = pairingUrl.replaceAll(".*[?&]t=([^&]+).*", "$1");
        JsonNode device = JSON.readTree(send("POST", "/api/pulse/remote-access/redeem",
                "{\"pairingToken\":\"" + pairingToken + "\",\"deviceName\":\"phone\"}", null).body());
        String deviceJwt = device.path("deviceJwt").asText();
        assertEquals(200, send("GET", "/api/pulse/stats", null, deviceJwt).statusCode());
        ok("DELETE", "/api/pulse/remote-access/devices/" + device.path("deviceId").asText(), null);
        assertEquals(401, send("GET", "/api/pulse/stats", null, deviceJwt).statusCode());
    }

    @Test
    void maintenancePrunesOldStateHistory() throws Exception {
        var field = app.getAgentManager().getClass().getDeclaredField("stateHistoryStore");
        field.setAccessible(true);
        var history = (com.cydato.pulse.dataplane.state.StateHistoryStore) field.get(app.getAgentManager());
        history.append("org", "a1", "k", 1_000L, "1", "PUT", null);
        JsonNode run = ok("POST", "/api/pulse/maintenance", "{}");
        assertEquals(1, run.path("status").path("lifetime").path("stateHistoryRemoved").asInt(), run.toString());
    }
}
