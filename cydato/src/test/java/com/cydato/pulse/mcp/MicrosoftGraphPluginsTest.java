/*
 * Checks the Outlook, Excel and OneDrive plug-ins against a local StandInHttpServer that answers
 * both the OAuth token endpoint and the Graph paths under /v1.0. Each plug-in is made by
 * DefaultMcpPluginFactory, installed into an EmbeddedMcpServer with client credentials and a
 * refresh token, and called by tool name. The tests cover a token refresh after a 401 with a
 * rotated refresh token, JSON text holding brackets or braces, nested facets in drive items, and
 * refusing an install with missing credentials.
 */
package com.cydato.pulse.mcp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Microsoft 365 plug-ins over the shared Graph client, created by the factory and called through the MCP server. */
class MicrosoftGraphPluginsTest {

    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @AfterEach void stop() { api.close(); }

    @Test
    void outlookListsMessagesAndRefreshesTheTokenOnceOn401() throws Exception {
        // tokens counts calls to the token endpoint and also numbers the access tokens it hands
        // out, while reads counts inbox requests.
        AtomicInteger tokens = new AtomicInteger();
        AtomicInteger reads = new AtomicInteger();
        // Every token answer carries the next numbered access token and the rotated refresh token
        // rt-2.
        api.on("POST", "/oauth2/token", r -> StandInHttpServer.Response.json(
                        "{\"access_token\":\"at-" + tokens.incrementAndGet() + "\",\"expires_in\":3600,\"refresh_token\":\"rt-2\"}"))
           .on("GET", "/v1.0/me/mailFolders/inbox/messages", r -> reads.incrementAndGet() == 1
                   ? new StandInHttpServer.Response(401, "application/json", "{\"error\":\"expired\"}")
                   : StandInHttpServer.Response.json("{\"value\":[{\"id\":\"m1\",\"subject\":\"Quarterly \\\"plan\\\"\","
                           + "\"from\":{\"emailAddress\":{\"address\":\"boss@corp.com\"}},\"isRead\":false}]}"));
        server.installPlugin(factory.create("outlook"), Map.of("clientId", "c", "clientSecret", "s",
                "refreshToken", "rt-1", "apiBaseUrl", api.url() + "/v1.0"));

        McpTool.ToolResult r = server.executeTool("outlook.list_messages", Map.of());
        assertTrue(r.success(), r.error());
        // The escaped quotes must appear unescaped in the bold subject.
        assertTrue(r.output().contains("**Quarterly \"plan\"**"), r.output());
        assertTrue(r.output().contains("From: boss@corp.com"));
        // The expected trace is sign-in for at-1, a read rejected with 401, one refresh for at-2,
        // then a read that succeeds, giving two token calls.
        assertEquals(2, tokens.get(), "one sign-in, one refresh after the 401");
        assertEquals("Bearer at-2", api.last("/v1.0/me/mailFolders/inbox/messages").header("Authorization"));
        // The refresh sends rt-2, the token returned by the first exchange, and not the configured
        // rt-1.
        assertTrue(api.last("/oauth2/token").body().contains("refresh_token=rt-2"), "a rotated refresh token is used next");
    }

    @Test
    void excelReadRangeKeepsACellHoldingABracket() throws Exception {
        // The string cell holds an unmatched [, so any reading of the values array that counts
        // brackets without regard to strings would cut it short.
        api.json("POST", "/oauth2/token", "{\"access_token\":\"at-1\",\"expires_in\":3600}")
           .json("GET", "/v1.0/me/drive/items/wb1/workbook/worksheets/", "{\"address\":\"Sheet1!A1:B1\","
                   + "\"values\":[[\"see [note\",2]],\"text\":[[\"see [note\",\"2\"]]}");
        server.installPlugin(factory.create("excel"), Map.of("clientId", "c", "clientSecret", "s",
                "refreshToken", "rt-1", "apiBaseUrl", api.url() + "/v1.0"));

        McpTool.ToolResult r = server.executeTool("excel.read_range",
                Map.of("workbook_id", "wb1", "worksheet", "Sheet1", "range", "A1:B1"));
        assertTrue(r.success(), r.error());
        // The raw values array must close the output after a blank line, unchanged.
        assertTrue(r.output().endsWith("\n\n[[\"see [note\",2]]"), r.output());
    }

    @Test
    void outlookSplitsItemsWhoseTextHoldsBraces() {
        // The first bodyPreview holds an unmatched {, so splitting must skip braces inside strings
        // to still yield two items.
        assertEquals(2, OutlookPlugin.splitObjects("{\"value\":[{\"id\":\"m1\",\"bodyPreview\":\"Try this: if (ok) {\"},"
                + "{\"id\":\"m2\",\"bodyPreview\":\"Thanks\"}]}").size());
    }

    @Test
    void oneDriveListsItemsWithNestedFacetsAndFullNames() throws Exception {
        // The folder item has a nested folder facet and the file has a comma in its name and a
        // file facet, so neither may cut an item short.
        api.json("POST", "/oauth2/token", "{\"access_token\":\"at-1\",\"expires_in\":3600}")
           .json("GET", "/v1.0/me/drive/root/children", "{\"value\":["
                   + "{\"id\":\"f1\",\"name\":\"Tax returns\",\"size\":0,\"folder\":{\"childCount\":2}},"
                   + "{\"id\":\"d1\",\"name\":\"Annual report, 2026.docx\",\"size\":2048,"
                   + "\"lastModifiedDateTime\":\"2026-12-01T10:00:00Z\",\"file\":{\"mimeType\":\"application/msword\"}}]}");
        server.installPlugin(factory.create("onedrive"), Map.of("clientId", "c", "clientSecret", "s",
                "refreshToken", "rt-1", "apiBaseUrl", api.url() + "/v1.0"));

        McpTool.ToolResult r = server.executeTool("onedrive.list_files", Map.of());
        assertTrue(r.success(), r.error());
        // The summary counts items by facet, here one folder and one file.
        assertTrue(r.output().startsWith("2 items (1 folders, 1 files)"), r.output());
        assertTrue(r.output().contains("📁 **Tax returns**"), r.output());
        // The size 2048 is shown as 2048 / 1024 = 2.0 KB, and the name keeps its comma.
        assertTrue(r.output().contains("📄 **Annual report, 2026.docx** (2.0 KB)"), r.output());
    }

    @Test
    void graphPluginsRefuseMissingCredentials() {
        // Only clientId is given, so the install must fail on the missing secret and refresh token
        // and leave none of the plug-in's tools registered.
        assertThrows(IllegalArgumentException.class,
                () -> server.installPlugin(factory.create("excel"), Map.of("clientId", "c")));
        assertFalse(server.hasTool("excel.list_worksheets"));
    }
}
