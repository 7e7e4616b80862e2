package com.cydato.pulse.mcp;

import com.cydato.pulse.PulseApplication;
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
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MCP plug-in routes through the server as {@link PulseApplication#start()} joins it, called
 * by the signed-in bootstrap admin: install, reconfigure, uninstall, connection test, the native
 * /mcp endpoint, pack installs and a restart.
 */
class McpPluginRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String CREDS = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
    private static PulseApplication app;
    private static int port;
    private static String token;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dataDir = Files.createTempDirectory("pulse-mcp-routes");
        // No update check against the public release feed from a test.
        Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        System.setProperty("pulse.port", String.valueOf(port));
        System.setProperty("pulse.data.dir", dataDir.toString());
        System.setProperty("pulse.headless", "true");
        app = new PulseApplication();
        app.start();
        HttpResponse<String> register = send("POST", "/api/auth/register", CREDS, null);
        assertEquals(201, register.statusCode(), register.body());
        login();
    }

    @AfterAll
    static void stopServer() {
        if (app != null) app.shutdown();
        System.clearProperty("pulse.port");
        System.clearProperty("pulse.data.dir");
        System.clearProperty("pulse.headless");
    }

    private static void login() throws Exception {
        HttpResponse<String> login = send("POST", "/api/auth/login", CREDS, null);
        assertEquals(200, login.statusCode(), login.body());
        token = JSON.readTree(login.body()).path("accessToken").asText();
    }

    private static HttpResponse<String> send(String method, String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode call(String method, String path, String body) throws Exception {
        HttpResponse<String> r = send(method, path, body, token);
        return JSON.readTree(r.body());
    }

    private static JsonNode tool(String name) throws Exception {
        return call("POST", "/api/pulse/mcp/tools", "{\"tool\":\"" + name + "\",\"params\":{}}");
    }

    private static int webhook(String path) throws Exception {
        return send("POST", "/api/webhooks/" + path, "{\"a\":1}", null).statusCode();
    }

    @Test
    void reconfiguredPluginServesSignedInToolCallsWithTheNewConfig() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"http\",\"baseUrl\":\"http://localhost:1/a\"}");
        assertTrue(tool("http.status").path("output").asText().contains("http://localhost:1/a"));
        call("PUT", "/api/pulse/mcp/plugins/http", "{\"baseUrl\":\"http://localhost:1/b\"}");
        JsonNode after = tool("http.status");
        assertTrue(after.path("output").asText().contains("http://localhost:1/b"), after.toString());
    }

    @Test
    void rejectedReconfigureKeepsThePluginWorking() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"webhook-source\",\"path\":\"keep\",\"topic\":\"t1\"}");
        JsonNode put = call("PUT", "/api/pulse/mcp/plugins/webhook-source",
                "{\"path\":\"keep\",\"topic\":\"t1\",\"authType\":\"hmac\"}");
        assertTrue(put.path("error").asText().contains("secret is required"), put.toString());
        assertTrue(call("GET", "/api/pulse/mcp/plugins/webhook-source", null).path("connected").asBoolean());
        assertEquals(200, webhook("keep"));
    }

    @Test
    void connectionTestLeavesTheInstalledWebhookLive() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"webhook-source\",\"path\":\"probe\",\"topic\":\"t2\"}");
        assertEquals(200, webhook("probe"));
        JsonNode probe = call("POST", "/api/pulse/mcp/plugins/test-connection",
                "{\"pluginId\":\"webhook-source\",\"path\":\"probe\",\"topic\":\"t2\"}");
        assertTrue(probe.path("success").asBoolean(), probe.toString());
        assertEquals(200, webhook("probe"));
    }

    @Test
    void nativeMcpEndpointCallsAnInstalledPluginsTool() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"text\"}");
        JsonNode r = call("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"text.fixed_size_chunk\",\"arguments\":{\"text\":\"abcdef\"}}}");
        assertFalse(r.has("error"), r.toString());
        assertTrue(r.path("result").toString().contains("abcdef"), r.toString());
    }

    @Test
    void builtInPluginToolsAnswerSignedInCallers() throws Exception {
        JsonNode r = tool("scheduler.list");
        assertTrue(r.path("success").asBoolean(), r.toString());
    }

    @Test
    void catalogueListsWhatTheFactoryBuildsAndContentSourcesHasItsStore() throws Exception {
        List<String> available = new ArrayList<>();
        for (JsonNode a : call("GET", "/api/pulse/mcp/plugins", null).path("available")) {
            available.add(a.path("pluginId").asText());
        }
        assertTrue(available.contains("publish-analytics"), available.toString());
        assertFalse(available.contains("mistral"), available.toString());
        JsonNode install = call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"content-sources\"}");
        assertTrue(install.path("connected").asBoolean(), install.toString());
        JsonNode list = tool("content-sources.list");
        assertTrue(list.path("success").asBoolean(), list.toString());
    }

    @Test
    void packInstallUsesCredentialsStoredThroughThePlaybook() throws Exception {
        call("POST", "/api/pulse/credentials/playbooks/slack/submit",
                "{\"captured\":{\"botToken\":\"xoxb-1-test\"},\"runVerify\":false}");
        JsonNode r = call("POST", "/api/pulse/templates/mcp-packs/marketing-essentials/install", "{}");
        JsonNode slack = null;
        for (JsonNode p : r.path("plugins")) if ("slack".equals(p.path("pluginId").asText())) slack = p;
        assertTrue(slack != null && slack.path("installed").asBoolean(), r.toString());
    }

    @Test
    void installedPluginsComeBackAfterRestart() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"text\"}");
        app.shutdown();
        app = new PulseApplication();
        app.start();
        login();
        JsonNode text = call("GET", "/api/pulse/mcp/plugins/text", null);
        assertTrue(text.path("connected").asBoolean(), text.toString());
        JsonNode list = call("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}");
        assertTrue(list.toString().contains("text.fixed_size_chunk"), list.toString());
    }
}
