/*
 * Boots the whole server once, with a YAML config that sets server.publicUrl, and checks routes
 * with the bootstrap admin's token and org id. A table-driven test sends one request per row and
 * checks the status and a fragment of the body, error answers included. The other tests share that
 * server: a raw WebSocket upgrade on the next port, SAML metadata built from the public URL, a
 * Telegram callback without the bot's secret, knowledge facts kept under their agent, and round
 * trips for agents, settings, apps and backups.
 */
package com.cydato.pulse;

import com.cydato.pulse.channel.TelegramBotRegistry;
import com.cydato.pulse.channel.TelegramChannel;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the whole server as {@link PulseApplication#start()} joins it, signs up the first user
 * (the bootstrap admin) and signs in, then reads one main route of every handler that start()
 * registers.
 */
class PulseApplicationRoutesTest {

    /**
     * The second argument is the YAML server config; its publicUrl is what the SAML metadata test
     * expects to see.
     */
    @RegisterExtension
    static final BootedServer server = new BootedServer("pulse-routes", "server:\n  publicUrl: https://pulse.example.test/\n");

    /** One main route a handler: method, path ({org} = the admin's org), status, a fragment of the answer. */
    @ParameterizedTest(name = "{0} {1}")
    @CsvSource(delimiter = '|', textBlock = """
            GET  | /health                                     | 200 | "database"
            GET  | /api/auth/organizations                     | 200 | My Organization
            GET  | /api/pulse/approvals                        | 200 | "approvals"
            GET  | /api/admin/audit/stream-tokens              | 200 | "tokens"
            GET  | /api/pulse/catalog                          | 200 | passthrough-v1
            GET  | /api/pulse/chat/sessions                    | 200 | "sessions"
            GET  | /api/pulse/admin/data-plane/status          | 200 | "backend"
            GET  | /api/admin/deployment/status                | 200 | "desired"
            GET  | /api/pulse/developers                       | 200 | rest-api
            GET  | /api/admin/deployment/ha-activate           | 200 | license-check
            GET  | /api/admin/sso/idp                          | 404 | No IdP configured
            GET  | /api/pulse/journeys/catalog                 | 200 | brand-watch
            GET  | /api/pulse/learning/a1/knowledge            | 200 | "knowledge"
            GET  | /api/pulse/license                          | 200 | anonymous-free
            GET  | /api/pulse/maintenance                      | 200 | "retention"
            GET  | /metrics                                    | 200 | pulse_up 1
            GET  | /api/pulse/ml-models                        | 200 | "models"
            GET  | /api/admin/namespaces                       | 500 | StreamFlow engine is not running
            POST | /mcp                                        | 200 | scheduler.list
            GET  | /api/auth/sso/oidc/login?org={org}          | 402 | license_required
            POST | /api/pulse/admin/migrate-legacy-data        | 200 | "targetOrgId"
            GET  | /api/admin/license/orgs/{org}               | 200 | "instancePlan"
            GET  | /api/pulse/pipelines                        | 200 | "pipelines"
            GET  | /api/pulse/templates                        | 200 | alert-noise-reducer
            GET  | /api/pulse/publish-dlq                      | 200 | "entries"
            GET  | /api/pulse/admin/quota/usage                | 200 | "dimensions"
            GET  | /api/pulse/remote-access/devices            | 200 | "activePairingSessions"
            GET  | /api/resonance/me                           | 200 | "orgName":"My Organization"
            GET  | /api/resonance/oauth/providers              | 200 | "connected":false
            GET  | /api/admin/rbac/orgs/{org}/roles            | 200 | "Owner"
            GET  | /api/auth/sso/saml/metadata                 | 200 | EntityDescriptor
            GET  | /api/pulse/schedules                        | 200 | "schedules"
            GET  | /scim/v2/ServiceProviderConfig              | 200 | ServiceProviderConfig
            GET  | /api/pulse/stats                            | 200 | "eventsToday"
            GET  | /api/pulse/studio/intent/missing            | 404 | Proposal not found
            POST | /api/pulse/studio/preview-run               | 400 | proposedGraph is required
            POST | /api/pulse/telegram-webhook/missing         | 404 | Bot not registered
            GET  | /api/pulse/topics/config                    | 200 | "orgId"
            GET  | /api/pulse/version                          | 200 | "buildTimestamp"
            GET  | /api/pulse/uploads                          | 200 | "uploads"
            GET  | /api/pulse/user-guide                       | 200 | getting-started
            GET  | /api/pulse/wasm-builds                      | 200 | "languages"
            GET  | /api/pulse/wasm-modules                     | 200 | "modules"
            POST | /api/pulse/workspace/chat/sessions          | 409 | no_provider_configured
            GET  | /api/pulse/credentials/playbooks            | 200 | "pluginId":"slack"
            GET  | /api/pulse/iq/agents/a1/state               | 200 | "queryable"
            GET  | /openapi.json                               | 200 | "openapi"
            GET  | /api/pulse/cluster/brokers                  | 200 | "reachable"
            GET  | /api/pulse/cluster/topology                 | 200 | "mesh"
            GET  | /api/pulse/geo/status                       | 200 | "localRegionId"
            GET  | /api/pulse/streaming/state/diagnostics      | 200 | tiered-offheap
            GET  | /api/pulse/tenant/status                    | 200 | "implementation"
            GET  | /api/pulse/cluster/self-healing/activity    | 200 | "providerName"
            GET  | /api/pulse/streaming/agents/metrics         | 200 | "agents"
            GET  | /api/pulse/streaming/metrics                | 200 | "orgId"
            GET  | /api/pulse/streaming/config/a1              | 200 | "hotBudgetMb"
            GET  | /api/pulse/tunnel                           | 200 | "state":"STOPPED"
            GET  | /api/pulse/cost/dashboard                   | 200 | "grandTotalUsdCents"
            GET  | /api/pulse/workspace/packs                  | 200 | "active"
            GET  | /api/pulse/connectors/catalog               | 200 | "sinks"
            GET  | /api/pulse/pvsc/schemas                     | 200 | "schemas"
            GET  | /api/pulse/mcp/plugins                      | 200 | human-approval
            GET  | /api/pulse/pvsc/dlq                         | 200 | "totalEnqueued"
            GET  | /api/pulse/pvsc/safety-guards               | 200 | "minOutputBytes"
            GET  | /api/pulse/ollama/models                    | 200 | "available"
            POST | /api/pulse/ollama/pull                      | 400 | model is required
            """)
    void everyHandlerAnswersItsMainRoute(String method, String path, int status, String fragment) throws Exception {
        // /mcp gets a JSON-RPC tools/list request, which is why its row expects a tool name; other
        // POSTs get an empty object and GETs no body.
        String body = path.equals("/mcp") ? "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}"
                : method.equals("POST") ? "{}" : null;
        // "{org}" in a path is replaced by the admin's org id; every row is sent with the admin
        // token.
        HttpResponse<String> r = server.send(method, path.replace("{org}", server.orgId()), body, server.token());
        assertEquals(status, r.statusCode(), r.body());
        // Error rows (400, 402, 404, 409, 500) are checked the same way, so their error texts are
        // pinned as well.
        assertTrue(r.body().contains(fragment), r.body());
    }

    @Test
    void liveStreamUpgradesOnTheNextPortWithAToken() throws Exception {
        // A raw socket is used so the test sees the HTTP status line of the upgrade itself; the
        // token goes in the query string.
        try (java.net.Socket ws = new java.net.Socket("localhost", server.port() + 1)) {
            // A hand-written WebSocket handshake with a fixed key; only the status line is read,
            // so the server's accept header is not checked.
            ws.getOutputStream().write(("GET /?token=" + server.token() + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            String status = new java.io.BufferedReader(new java.io.InputStreamReader(ws.getInputStream())).readLine();
            assertEquals("HTTP/1.1 101 Switching Protocols", status);
        }
    }

    @Test
    void ssoCallbackIsOnTheConfiguredPublicUrl() throws Exception {
        // Sent without a token; the expected location shows that the trailing slash of the
        // configured publicUrl is not doubled in the ACS path.
        String metadata = server.send("GET", "/api/auth/sso/saml/metadata", null, null).body();
        assertTrue(metadata.contains("Location=\"https://pulse.example.test/api/auth/sso/saml/acs\""), metadata);
    }

    @Test
    void telegramCallbackWithoutTheBotsSecretIsRefused() throws Exception {
        // The registry is a singleton, so the bot stays registered beyond this server; the test
        // addresses and deregisters it as 123456.
        TelegramBotRegistry.getInstance().register(TelegramChannel.forApiBase("123456:ABC", "http://127.0.0.1:1/bot"));
        try {
            // The admin token is present but the bot's secret is not, and that alone must get the
            // callback refused with 401.
            HttpResponse<String> r = server.send("POST", "/api/pulse/telegram-webhook/123456",
                    "{\"callback_query\":{\"id\":\"1\",\"data\":\"approve:a1\"}}", server.token());
            assertEquals(401, r.statusCode(), r.body());
        } finally {
            TelegramBotRegistry.getInstance().deregister("123456");
        }
    }

    @Test
    void factIsForgottenOnlyUnderItsOwnAgent() throws Exception {
        // The fact is stored under agent fa; deleting it through agent fb must give 404 and leave
        // fa's count at one.
        String id = server.ok("POST", "/api/pulse/learning/fa/knowledge", "{\"category\":\"c\",\"key\":\"k\",\"value\":\"v\"}").path("id").asText();
        assertEquals(404, server.send("DELETE", "/api/pulse/learning/fb/knowledge/" + id, null, server.token()).statusCode());
        assertEquals(1, server.ok("GET", "/api/pulse/learning/fa/knowledge", null).path("count").asInt());
        // Cleans up so the fact does not remain on the shared server.
        server.ok("DELETE", "/api/pulse/learning/fa/knowledge/" + id, null);
    }

    @Test
    void deployedAgentIsListed() throws Exception {
        // A minimal agent body with only a name and a topic.
        server.ok("POST", "/api/pulse/agents", "{\"name\":\"routes-agent\",\"topic\":\"t1\"}");
        assertTrue(server.ok("GET", "/api/pulse/agents", null).toString().contains("\"name\":\"routes-agent\""));
    }

    @Test
    void settingsUpdateIsReadBack() throws Exception {
        server.ok("PUT", "/api/pulse/settings/general", "{\"language\":\"de\"}");
        assertEquals("de", server.ok("GET", "/api/pulse/settings/general", null).path("language").asText());
        // The first user listed is the bootstrap admin created when the server was booted.
        assertEquals("admin", server.ok("GET", "/api/pulse/users", null).path("users").get(0).path("username").asText());
    }

    @Test
    void deployedAppStoresAndReturnsRecords() throws Exception {
        server.ok("POST", "/api/pulse/apps", "{\"id\":\"shop\",\"collections\":[\"orders\"]}");
        // The record id is set through the id query parameter and read back under o1.
        server.ok("POST", "/api/pulse/apps/shop/collections/orders/records?id=o1", "{\"total\":5}");
        assertEquals(5, server.ok("GET", "/api/pulse/apps/shop/collections/orders/records/o1", null).path("doc").path("total").asInt());
        // This holds only while "shop" is the first app that the list returns on this server.
        assertEquals("shop", server.ok("GET", "/api/pulse/apps", null).path("apps").get(0).path("appId").asText());
    }

    @Test
    void backupHoldsTheDatabasesAndIsListed() throws Exception {
        // The manifest is returned as a JSON string, so the check looks for the quoted database
        // name inside it.
        JsonNode created = server.ok("POST", "/api/pulse/backups", "{}");
        assertTrue(created.path("manifest").asText().contains("\"pulse-audit\""), created.toString());
        // The backup just created must be the first one listed.
        assertEquals(created.path("id").asText(), server.ok("GET", "/api/pulse/backups", null).path("backups").get(0).path("id").asText());
    }
}
