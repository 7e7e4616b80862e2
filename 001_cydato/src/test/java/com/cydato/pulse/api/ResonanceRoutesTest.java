package com.cydato.pulse.api;

import com.cydato.pulse.PulseApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Resonance studio through the server as {@link PulseApplication#start()} joins it: pipeline
 * activation, plug-in connections, agency workspace sessions and the growth actions. Ad-network and
 * image hosts are one local server that records what it is sent.
 */
class ResonanceRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final List<String> hostCalls = new CopyOnWriteArrayList<>();
    private static PulseApplication app;
    private static HttpServer host;
    private static String hostUrl;
    private static int port;
    private static String token;
    private static JsonNode distribution;

    @BeforeAll
    static void startServer() throws Exception {
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            hostCalls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"success\":true,\"images\":[{\"url\":\"https://cdn.test/shoe.jpg\"}]}".getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        host.start();
        hostUrl = "http://127.0.0.1:" + host.getAddress().getPort();

        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dataDir = Files.createTempDirectory("pulse-resonance");
        Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        Files.deleteIfExists(Path.of("pulse-data/pulse-settings.yaml"));
        System.setProperty("pulse.port", String.valueOf(port));
        System.setProperty("pulse.data.dir", dataDir.toString());
        System.setProperty("pulse.headless", "true");
        app = new PulseApplication();
        app.start();

        String creds = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
        assertEquals(201, send("POST", "/api/auth/register", creds, null).statusCode());
        HttpResponse<String> login = send("POST", "/api/auth/login", creds, null);
        token = JSON.readTree(login.body()).path("accessToken").asText();
    }

    @AfterAll
    static void stopServer() {
        if (app != null) app.shutdown();
        if (host != null) host.stop(0);
        System.clearProperty("pulse.port");
        System.clearProperty("pulse.data.dir");
        System.clearProperty("pulse.headless");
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

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), what);
    }

    private static String status(String submissionId) {
        try {
            return ok("GET", "/api/resonance/submissions/" + submissionId, null).path("status").asText();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Activates one content-distribution objective (once); returns the activated config. */
    private static synchronized JsonNode activateDistribution() throws Exception {
        if (distribution != null) return distribution;
        String id = ok("POST", "/api/resonance/config/pipelines",
                "{\"type\":\"content-distribution\",\"settings\":{\"platforms\":[\"instagram\"]}}").path("id").asText();
        distribution = ok("POST", "/api/resonance/config/pipelines/" + id + "/activate", null);
        return distribution;
    }

    private static String submit(String text) throws Exception {
        activateDistribution();
        return ok("POST", "/api/resonance/submissions",
                "{\"niche\":\"fitness\",\"text\":\"" + text + "\",\"targetPlatforms\":[\"instagram\"]}").path("id").asText();
    }

    @Test
    void activatedObjectiveDeploysItsPipelineAndASubmissionReachesApproval() throws Exception {
        JsonNode activated = activateDistribution();
        String pipelineId = activated.path("pipelineId").asText();
        assertFalse(pipelineId.isBlank(), String.valueOf(activated));
        assertTrue(ok("GET", "/api/pulse/pipelines", null).toString().contains(pipelineId));
        String id = submit("Ten squats a day");
        await(() -> "AWAITING_APPROVAL".equals(status(id)), "submission awaits approval: " + status(id));
    }

    @Test
    void approvedPostGoesToTheRouter() throws Exception {
        String id = submit("Stretch before you run");
        await(() -> "AWAITING_APPROVAL".equals(status(id)), "submission awaits approval: " + status(id));
        ok("POST", "/api/resonance/submissions/" + id + "/approve", "{}");
        await(() -> {
            try {
                return ok("GET", "/api/pulse/events/routed-publish?limit=50", null).toString().contains(id);
            } catch (Exception e) {
                return false;
            }
        }, "the router publishes the approved post");
    }

    @Test
    void pluginsConnectThroughTheMatrixAndOnlyConnectedOnesCount() throws Exception {
        assertFalse(row(ok("GET", "/api/resonance/ai/providers", null).path("providers"), "openai").path("connected").asBoolean());
        JsonNode connect = ok("POST", "/api/resonance/plugins/openai/connect", "{\"config\":{\"apiKey\":\"sk-test\"}}");
        assertTrue(connect.path("connected").asBoolean(), connect.toString());
        JsonNode openai = row(ok("GET", "/api/resonance/plugins", null).path("plugins"), "openai");
        assertTrue(openai.path("connected").asBoolean(), openai.toString());
        assertEquals("apiKey", openai.path("secretsSet").path(0).asText(), openai.toString());
        assertTrue(row(ok("GET", "/api/resonance/ai/providers", null).path("providers"), "openai").path("connected").asBoolean());
    }

    @Test
    void pluginMatrixListsOnlyPluginsTheFactoryBuilds() throws Exception {
        JsonNode plugins = ok("GET", "/api/resonance/plugins", null).path("plugins");
        assertTrue(row(plugins, "meta").isMissingNode() && row(plugins, "x").isMissingNode(), plugins.toString());
        assertFalse(row(plugins, "meta-ads").isMissingNode() || row(plugins, "twitter").isMissingNode(), plugins.toString());
    }

    private static JsonNode row(JsonNode rows, String pluginId) {
        for (JsonNode r : rows) if (pluginId.equals(r.path("pluginId").asText())) return r;
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    @Test
    void agencyClientSessionIsScopedToTheClientOrg() throws Exception {
        String client = ok("POST", "/api/resonance/agency/clients", "{\"name\":\"Client One\"}").path("clientOrgId").asText();
        String session = ok("POST", "/api/resonance/agency/clients/" + client + "/session", null).path("accessToken").asText();
        HttpResponse<String> me = send("GET", "/api/resonance/me", null, session);
        assertEquals(client, JSON.readTree(me.body()).path("orgId").asText(), me.body());
    }

    @Test
    void creativeKillPausesTheLiveAd() throws Exception {
        ok("POST", "/api/resonance/plugins/meta-ads/connect", "{\"config\":{\"ad_account_id\":\"123\","
                + "\"access_token\":\"t\",\"api_base_url\":\"" + hostUrl + "\"}}");
        ok("PUT", "/api/resonance/growth/autopilot", "{\"enabled\":true,\"mode\":\"execute\",\"requireApproval\":false,"
                + "\"budget\":1000,\"niche\":\"kill-test\",\"maxRaiseShare\":0.25}");
        ok("POST", "/api/resonance/creatives/insight", "{\"creative\":\"cr-bad\",\"channel\":\"meta\",\"spend\":100,"
                + "\"revenue\":10,\"adId\":\"ad-42\",\"niche\":\"kill-test\"}");
        ok("POST", "/api/resonance/creatives/insight", "{\"creative\":\"cr-good\",\"channel\":\"meta\",\"spend\":100,"
                + "\"revenue\":500,\"niche\":\"kill-test\"}");
        await(() -> hostCalls.stream().anyMatch(c -> c.startsWith("POST /v18.0/ad-42 status=PAUSED")),
                "pause_ad reached the ad network: " + hostCalls);
    }

    @Test
    void autopilotActsOnTheCappedRaise() throws Exception {
        ok("PUT", "/api/resonance/growth/autopilot", "{\"enabled\":true,\"mode\":\"execute\",\"requireApproval\":false,"
                + "\"budget\":1000,\"niche\":\"cap-test\",\"maxRaiseShare\":0.1}");
        ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"radio\",\"kind\":\"radio\",\"spend\":900,"
                + "\"revenue\":900,\"niche\":\"cap-test\"}");
        ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"newsletter\",\"kind\":\"email\",\"spend\":100,"
                + "\"revenue\":1000,\"niche\":\"cap-test\"}");
        await(() -> raise() != null, "the autopilot ran on both channels");
        JsonNode alloc = ok("GET", "/api/resonance/growth/allocate?niche=cap-test&budget=1000", null);
        double currentShare = 0;
        for (JsonNode a : alloc.path("allocations")) {
            if ("newsletter".equals(a.path("channel").asText())) currentShare = a.path("currentShare").asDouble();
        }
        JsonNode raise = raise();
        assertEquals(0.1, raise.path("cappedDeltaShare").asDouble(), 1e-9, raise.toString());
        assertTrue(raise.path("toBudget").asDouble() <= 1000 * (currentShare + 0.1) + 1, raise.toString());
    }

    /** The newsletter raise of the last autopilot run, or null. */
    private static JsonNode raise() {
        try {
            for (JsonNode a : ok("GET", "/api/resonance/growth/autopilot", null).path("lastRun").path("applied")) {
                if ("newsletter".equals(a.path("channel").asText()) && "raise".equals(a.path("action").asText())) return a;
            }
        } catch (Exception ignored) { }
        return null;
    }

    @Test
    void influencerResultCountsInInfluencerRoas() throws Exception {
        ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"@anna\",\"kind\":\"influencer\",\"spend\":100,\"revenue\":400}");
        JsonNode roas = ok("GET", "/api/resonance/influencers/roas", null);
        assertEquals("@anna", roas.path("byInfluencer").path(0).path("influencer").asText(), roas.toString());
        assertEquals(4.0, roas.path("byInfluencer").path(0).path("roas").asDouble(), 1e-9, roas.toString());
    }

    @Test
    void fluxProSourceGeneratesACandidate() throws Exception {
        ok("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"flux-pro\",\"apiKey\":\"k\",\"baseUrl\":\"" + hostUrl + "\"}");
        JsonNode out = ok("POST", "/api/resonance/creatives/generate", "{\"source\":\"flux-pro\",\"prompt\":\"a red shoe\"}");
        assertEquals("https://cdn.test/shoe.jpg", out.path("candidates").path(0).path("asset").asText(), out.toString());
    }
}
