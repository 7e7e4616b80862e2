/*
 * Drives the studio's HTTP routes on a fully booted server that every test in the class shares. A
 * local HTTP server records each request as method, path and body, and answers all of them with
 * the same JSON image list. Tests that need an objective call activateDistribution, which creates
 * and activates it on the first call and caches the result, so test order does not matter. Work
 * the server finishes in the background is checked with await, which polls a condition instead of
 * asserting at once.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.BootedServer;
import com.cydato.pulse.PulseApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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

    /**
     * Because the extension sits on a static field, JUnit registers it once for the whole class,
     * and every test talks to the same booted server.
     */
    @RegisterExtension
    static final BootedServer server = new BootedServer("pulse-resonance");

    /**
     * The host's handler adds to this list on the HTTP server's dispatcher thread while tests
     * stream over it, hence a copy-on-write list.
     */
    private static final List<String> hostCalls = new CopyOnWriteArrayList<>();
    private static HttpServer host;
    private static String hostUrl;
    private static JsonNode distribution;

    @BeforeAll
    static void startServer() throws Exception {
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context at the root catches every path, so the ad-network calls and the image
        // generation calls all reach this recorder.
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
    }

    @AfterAll
    static void stopServer() {
        if (host != null) host.stop(0);
    }

    /**
     * Polls up to 100 times at 100 ms apart, about ten seconds, then asserts once more so that the
     * failure message shows what never happened.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean(), what);
    }

    /**
     * Returns the exception text instead of throwing, so await keeps polling and the text appears
     * in the failure message.
     */
    private static String status(String submissionId) {
        try {
            return server.ok("GET", "/api/resonance/submissions/" + submissionId, null).path("status").asText();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Activates one content-distribution objective (once); returns the activated config. */
    private static synchronized JsonNode activateDistribution() throws Exception {
        if (distribution != null) return distribution;
        String id = server.ok("POST", "/api/resonance/config/pipelines",
                "{\"type\":\"content-distribution\",\"settings\":{\"platforms\":[\"instagram\"]}}").path("id").asText();
        distribution = server.ok("POST", "/api/resonance/config/pipelines/" + id + "/activate", null);
        return distribution;
    }

    /**
     * Submissions need the active distribution objective, so it is activated first. The text is
     * pasted into the JSON by hand, so it must not contain quotes.
     */
    private static String submit(String text) throws Exception {
        activateDistribution();
        return server.ok("POST", "/api/resonance/submissions",
                "{\"niche\":\"fitness\",\"text\":\"" + text + "\",\"targetPlatforms\":[\"instagram\"]}").path("id").asText();
    }

    @Test
    void activatedObjectiveDeploysItsPipelineAndASubmissionReachesApproval() throws Exception {
        JsonNode activated = activateDistribution();
        String pipelineId = activated.path("pipelineId").asText();
        assertFalse(pipelineId.isBlank(), String.valueOf(activated));
        assertTrue(server.ok("GET", "/api/pulse/pipelines", null).toString().contains(pipelineId));
        String id = submit("Ten squats a day");
        // The submission is processed in the background, so the test waits for AWAITING_APPROVAL
        // instead of checking the status once.
        await(() -> "AWAITING_APPROVAL".equals(status(id)), "submission awaits approval: " + status(id));
    }

    @Test
    void approvedPostGoesToTheRouter() throws Exception {
        String id = submit("Stretch before you run");
        await(() -> "AWAITING_APPROVAL".equals(status(id)), "submission awaits approval: " + status(id));
        server.ok("POST", "/api/resonance/submissions/" + id + "/approve", "{}");
        // After approval, the test waits until the submission id shows up among the last 50
        // routed-publish events. Request errors count as not yet.
        await(() -> {
            try {
                return server.ok("GET", "/api/pulse/events/routed-publish?limit=50", null).toString().contains(id);
            } catch (Exception e) {
                return false;
            }
        }, "the router publishes the approved post");
    }

    @Test
    void pluginsConnectThroughTheMatrixAndOnlyConnectedOnesCount() throws Exception {
        // Before the connect call, the provider row reports not connected. Afterwards both the
        // plugin matrix and the AI provider list report it connected, and the matrix lists apiKey
        // first in secretsSet.
        assertFalse(row(server.ok("GET", "/api/resonance/ai/providers", null).path("providers"), "openai").path("connected").asBoolean());
        JsonNode connect = server.ok("POST", "/api/resonance/plugins/openai/connect", "{\"config\":{\"apiKey\":\"sk-test\"}}");
        assertTrue(connect.path("connected").asBoolean(), connect.toString());
        JsonNode openai = row(server.ok("GET", "/api/resonance/plugins", null).path("plugins"), "openai");
        assertTrue(openai.path("connected").asBoolean(), openai.toString());
        assertEquals("apiKey", openai.path("secretsSet").path(0).asText(), openai.toString());
        assertTrue(row(server.ok("GET", "/api/resonance/ai/providers", null).path("providers"), "openai").path("connected").asBoolean());
    }

    @Test
    void pluginMatrixListsOnlyPluginsTheFactoryBuilds() throws Exception {
        JsonNode plugins = server.ok("GET", "/api/resonance/plugins", null).path("plugins");
        assertTrue(row(plugins, "meta").isMissingNode() && row(plugins, "x").isMissingNode(), plugins.toString());
        assertFalse(row(plugins, "meta-ads").isMissingNode() || row(plugins, "twitter").isMissingNode(), plugins.toString());
    }

    private static JsonNode row(JsonNode rows, String pluginId) {
        // Returns the row whose pluginId matches, or a MissingNode, so callers can chain path
        // calls or test isMissingNode without null checks.
        for (JsonNode r : rows) if (pluginId.equals(r.path("pluginId").asText())) return r;
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    @Test
    void agencyClientSessionIsScopedToTheClientOrg() throws Exception {
        String client = server.ok("POST", "/api/resonance/agency/clients", "{\"name\":\"Client One\"}").path("clientOrgId").asText();
        String session = server.ok("POST", "/api/resonance/agency/clients/" + client + "/session", null).path("accessToken").asText();
        HttpResponse<String> me = server.send("GET", "/api/resonance/me", null, session);
        assertEquals(client, JSON.readTree(me.body()).path("orgId").asText(), me.body());
    }

    @Test
    void creativeKillPausesTheLiveAd() throws Exception {
        server.ok("POST", "/api/resonance/plugins/meta-ads/connect", "{\"config\":{\"ad_account_id\":\"123\","
                + "\"access_token\":\"t\",\"api_base_url\":\"" + hostUrl + "\"}}");
        // Execute mode without approval lets the autopilot act on its own. The niche keeps this
        // test's insights apart from those of the capped raise test.
        server.ok("PUT", "/api/resonance/growth/autopilot", "{\"enabled\":true,\"mode\":\"execute\",\"requireApproval\":false,"
                + "\"budget\":1000,\"niche\":\"kill-test\",\"maxRaiseShare\":0.25}");
        // cr-bad returns 10 on a spend of 100 and carries the live ad id, while cr-good returns
        // 500 on 100. The test expects ad-42 of the weaker creative to be paused through a POST to
        // the host.
        server.ok("POST", "/api/resonance/creatives/insight", "{\"creative\":\"cr-bad\",\"channel\":\"meta\",\"spend\":100,"
                + "\"revenue\":10,\"adId\":\"ad-42\",\"niche\":\"kill-test\"}");
        server.ok("POST", "/api/resonance/creatives/insight", "{\"creative\":\"cr-good\",\"channel\":\"meta\",\"spend\":100,"
                + "\"revenue\":500,\"niche\":\"kill-test\"}");
        await(() -> hostCalls.stream().anyMatch(c -> c.startsWith("POST /v18.0/ad-42 status=PAUSED")),
                "pause_ad reached the ad network: " + hostCalls);
    }

    @Test
    void autopilotActsOnTheCappedRaise() throws Exception {
        server.ok("PUT", "/api/resonance/growth/autopilot", "{\"enabled\":true,\"mode\":\"execute\",\"requireApproval\":false,"
                + "\"budget\":1000,\"niche\":\"cap-test\",\"maxRaiseShare\":0.1}");
        // Radio earns 900 on a spend of 900, a ROAS of 1.0, and newsletter earns 1000 on 100, a
        // ROAS of 10.0, so newsletter is the channel the autopilot raises.
        server.ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"radio\",\"kind\":\"radio\",\"spend\":900,"
                + "\"revenue\":900,\"niche\":\"cap-test\"}");
        server.ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"newsletter\",\"kind\":\"email\",\"spend\":100,"
                + "\"revenue\":1000,\"niche\":\"cap-test\"}");
        await(() -> raise() != null, "the autopilot ran on both channels");
        JsonNode alloc = server.ok("GET", "/api/resonance/growth/allocate?niche=cap-test&budget=1000", null);
        double currentShare = 0;
        for (JsonNode a : alloc.path("allocations")) {
            if ("newsletter".equals(a.path("channel").asText())) currentShare = a.path("currentShare").asDouble();
        }
        JsonNode raise = raise();
        // With maxRaiseShare 0.1, cappedDeltaShare must be exactly 0.1. The new budget may not
        // exceed 1000 times the current share plus that cap, plus 1 of slack, so a current share
        // of 0.1 allows at most 201.
        assertEquals(0.1, raise.path("cappedDeltaShare").asDouble(), 1e-9, raise.toString());
        assertTrue(raise.path("toBudget").asDouble() <= 1000 * (currentShare + 0.1) + 1, raise.toString());
    }

    /** The newsletter raise of the last autopilot run, or null. */
    private static JsonNode raise() {
        try {
            // Scans the actions applied in lastRun. Any error counts as no run yet, so await keeps
            // polling.
            for (JsonNode a : server.ok("GET", "/api/resonance/growth/autopilot", null).path("lastRun").path("applied")) {
                if ("newsletter".equals(a.path("channel").asText()) && "raise".equals(a.path("action").asText())) return a;
            }
        } catch (Exception ignored) { }
        return null;
    }

    @Test
    void influencerResultCountsInInfluencerRoas() throws Exception {
        // A spend of 100 and revenue of 400 give a ROAS of 4.0, and this influencer must be the
        // first entry in byInfluencer.
        server.ok("POST", "/api/resonance/channels/insight", "{\"channel\":\"@anna\",\"kind\":\"influencer\",\"spend\":100,\"revenue\":400}");
        JsonNode roas = server.ok("GET", "/api/resonance/influencers/roas", null);
        assertEquals("@anna", roas.path("byInfluencer").path(0).path("influencer").asText(), roas.toString());
        assertEquals(4.0, roas.path("byInfluencer").path(0).path("roas").asDouble(), 1e-9, roas.toString());
    }

    @Test
    void fluxProSourceGeneratesACandidate() throws Exception {
        // Registers the image plugin with its base URL on the local host. Generation then returns
        // the URL from the host's fixed body as the first candidate's asset.
        server.ok("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"flux-pro\",\"apiKey\":\"k\",\"baseUrl\":\"" + hostUrl + "\"}");
        JsonNode out = server.ok("POST", "/api/resonance/creatives/generate", "{\"source\":\"flux-pro\",\"prompt\":\"a red shoe\"}");
        assertEquals("https://cdn.test/shoe.jpg", out.path("candidates").path(0).path("asset").asText(), out.toString());
    }
}
