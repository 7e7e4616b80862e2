/*
 * Drives the MCP plug-in HTTP routes of a server booted by the BootedServer extension, which is
 * shared by the whole class. Plug-ins installed by one test therefore stay installed for the
 * others, and the webhook tests use distinct paths and topics. call() sends with the admin token
 * and parses the body. tool() posts a tool name with empty params. webhook() posts without a token
 * and returns only the status code. The last test restarts the server to check that installs
 * persist.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.BootedServer;
import com.cydato.pulse.PulseApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

    @RegisterExtension
    static final BootedServer server = new BootedServer("pulse-mcp-routes");

    private static JsonNode call(String method, String path, String body) throws Exception {
        // The body is parsed whatever the status code, so tests detect failures through fields
        // such as error or success.
        return JSON.readTree(server.send(method, path, body, server.token()).body());
    }

    private static JsonNode tool(String name) throws Exception {
        return call("POST", "/api/pulse/mcp/tools", "{\"tool\":\"" + name + "\",\"params\":{}}");
    }

    private static int webhook(String path) throws Exception {
        // The token is null, so a 200 shows the webhook route accepts unauthenticated posts on an
        // installed path.
        return server.send("POST", "/api/webhooks/" + path, "{\"a\":1}", null).statusCode();
    }

    @Test
    void reconfiguredPluginServesSignedInToolCallsWithTheNewConfig() throws Exception {
        // Nothing listens on port 1; the test checks only that http.status reports the configured
        // URL.
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"http\",\"baseUrl\":\"http://localhost:1/a\"}");
        assertTrue(tool("http.status").path("output").asText().contains("http://localhost:1/a"));
        // The PUT reconfigures in place, and the very next tool call must already see the new
        // baseUrl.
        call("PUT", "/api/pulse/mcp/plugins/http", "{\"baseUrl\":\"http://localhost:1/b\"}");
        JsonNode after = tool("http.status");
        assertTrue(after.path("output").asText().contains("http://localhost:1/b"), after.toString());
    }

    @Test
    void rejectedReconfigureKeepsThePluginWorking() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"webhook-source\",\"path\":\"keep\",\"topic\":\"t1\"}");
        // hmac without a secret is rejected. The plug-in must keep its previous config, so it
        // stays connected and the "keep" path still answers 200.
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
        // Testing a connection with the same config as the installed plug-in must not replace or
        // tear down the live route.
        JsonNode probe = call("POST", "/api/pulse/mcp/plugins/test-connection",
                "{\"pluginId\":\"webhook-source\",\"path\":\"probe\",\"topic\":\"t2\"}");
        assertTrue(probe.path("success").asBoolean(), probe.toString());
        assertEquals(200, webhook("probe"));
    }

    @Test
    void hmacWebhookAcceptsAStripeStyleTimestampedSignature() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"webhook-source\",\"path\":\"stripe-in\",\"topic\":\"t3\","
                + "\"authType\":\"hmac\",\"secret\":\"whsec_1\",\"signatureHeader\":\"Stripe-Signature\"}");
        String body = "{\"id\":\"evt_1\"}";
        long t = System.currentTimeMillis() / 1000;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("whsec_1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed payload is the Unix timestamp in seconds, a dot, and the raw body, hashed
        // with HMAC-SHA256 and hex-encoded; the header carries it as "t=<seconds>,v1=<hex>".
        String v1 = HexFormat.of().formatHex(mac.doFinal((t + "." + body).getBytes(StandardCharsets.UTF_8)));
        // Sent through the raw HTTP client to set the signature header and send no admin token.
        HttpResponse<String> r = server.http().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + server.port() + "/api/webhooks/stripe-in"))
                .header("Stripe-Signature", "t=" + t + ",v1=" + v1)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
    }

    @Test
    void nativeMcpEndpointCallsAnInstalledPluginsTool() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"text\"}");
        // A JSON-RPC 2.0 tools/call passing only the text argument; success is shown by the
        // absence of an error and a result echoing the chunk text.
        JsonNode r = call("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"text.fixed_size_chunk\",\"arguments\":{\"text\":\"abcdef\"}}}");
        assertFalse(r.has("error"), r.toString());
        assertTrue(r.path("result").toString().contains("abcdef"), r.toString());
    }

    @Test
    void builtInPluginToolsAnswerSignedInCallers() throws Exception {
        // scheduler is built in, so its tool answers without any install step.
        JsonNode r = tool("scheduler.list");
        assertTrue(r.path("success").asBoolean(), r.toString());
    }

    @Test
    void catalogueListsWhatTheFactoryBuildsAndContentSourcesHasItsStore() throws Exception {
        List<String> available = new ArrayList<>();
        for (JsonNode a : call("GET", "/api/pulse/mcp/plugins", null).path("available")) {
            available.add(a.path("pluginId").asText());
        }
        // The available list must include an id the factory builds and exclude one it does not.
        assertTrue(available.contains("publish-analytics"), available.toString());
        assertFalse(available.contains("mistral"), available.toString());
        // Installing content-sources must report connected, after which its list tool works.
        JsonNode install = call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"content-sources\"}");
        assertTrue(install.path("connected").asBoolean(), install.toString());
        JsonNode list = tool("content-sources.list");
        assertTrue(list.path("success").asBoolean(), list.toString());
    }

    @Test
    void packInstallUsesCredentialsStoredThroughThePlaybook() throws Exception {
        // Stores the captured bot token with runVerify false, so nothing is checked remotely; the
        // pack install then must pick up that stored credential.
        call("POST", "/api/pulse/credentials/playbooks/slack/submit",
                "{\"captured\":{\"botToken\":\"xoxb-1-test\"},\"runVerify\":false}");
        JsonNode r = call("POST", "/api/pulse/templates/mcp-packs/marketing-essentials/install", "{}");
        JsonNode slack = null;
        // Finds the pack's plugin entry whose pluginId matches the playbook's; it must exist and
        // report installed.
        for (JsonNode p : r.path("plugins")) if ("slack".equals(p.path("pluginId").asText())) slack = p;
        assertTrue(slack != null && slack.path("installed").asBoolean(), r.toString());
    }

    @Test
    void installedPluginsComeBackAfterRestart() throws Exception {
        call("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"text\"}");
        // After the restart, the earlier install must be reloaded without being posted again.
        server.restart();
        JsonNode text = call("GET", "/api/pulse/mcp/plugins/text", null);
        assertTrue(text.path("connected").asBoolean(), text.toString());
        // tools/list on the native endpoint must again include the reinstalled plug-in's tool.
        JsonNode list = call("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}");
        assertTrue(list.toString().contains("text.fixed_size_chunk"), list.toString());
    }
}
