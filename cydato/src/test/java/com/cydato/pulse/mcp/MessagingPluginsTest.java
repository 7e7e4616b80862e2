/*
 * Exercises the messaging plug-ins end to end. Most tests register canned HTTP answers on a local
 * StandInHttpServer, install a plug-in made by DefaultMcpPluginFactory into an EmbeddedMcpServer
 * with its base URL aimed at that server, and run a tool by its dotted name. Each then checks both
 * the ToolResult and the request the plug-in sent, read back with last(path). The SMTP test
 * instead scripts a raw socket conversation, and the approval tests add an in-memory H2 database.
 * The last two tests drive OrgScopedMcpRuntime, which keeps each organisation's plug-ins apart
 * through an McpPluginStore and evicts one organisation's plug-ins when another's must be loaded.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Slack, Telegram, Vonage, WhatsApp, Zendesk, Jira and SMTP plug-ins, created by the factory and called through the MCP server. */
class MessagingPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own HTTP
     * server, MCP server and factory, and no routes or installed plug-ins leak between tests.
     */
    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    /**
     * The factory is handed the same MCP server the tests install into, so a plug-in it creates
     * can reach tools installed there, as the Slack notice in the approval test shows.
     */
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        // A field initializer cannot throw a checked exception, so a failure to open the server is
        // rethrown unchecked and fails the test class at construction.
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Closing the server after each test frees its port, since every test opens a new one.
     */
    @AfterEach void stop() { api.close(); }

    @Test
    void slackSendMessagePostsWithBotTokenAndReportsSlackErrors() throws Exception {
        // The reply depends on the request body: a message to #nowhere gets ok:false with an error
        // code, and any other channel gets ok:true with a ts of 171.5.
        api.on("POST", "/chat.postMessage", r -> r.body().contains("\"channel\":\"#nowhere\"")
                ? StandInHttpServer.Response.json("{\"ok\":false,\"error\":\"channel_not_found\"}")
                : StandInHttpServer.Response.json("{\"ok\":true,\"channel\":\"C1\",\"ts\":\"171.5\"}"));
        // apiBaseUrl aims the plug-in at the local server, and botToken is what must come back as
        // the bearer credential.
        server.installPlugin(factory.create("slack"), Map.of("botToken", "xoxb-1", "apiBaseUrl", api.url()));

        McpTool.ToolResult ok = server.executeTool("slack.send_message", Map.of("channel", "#ops", "text", "hello"));
        assertTrue(ok.success(), ok.error());
        // The tool's output is JSON that carries the ts field taken from the answer.
        assertEquals("171.5", MAPPER.readTree(ok.output()).path("ts").asText());
        StandInHttpServer.Request req = api.last("/chat.postMessage");
        assertEquals("Bearer xoxb-1", req.header("Authorization"));
        assertEquals("hello", MAPPER.readTree(req.body()).path("text").asText());

        // This answer still parses as JSON but reports ok:false, so the tool must read the ok flag
        // and turn it into a failure whose error names the returned code.
        McpTool.ToolResult bad = server.executeTool("slack.send_message", Map.of("channel", "#nowhere", "text", "x"));
        assertFalse(bad.success());
        assertTrue(bad.error().contains("channel_not_found"));
    }

    @Test
    void humanApprovalNotifiesTheReviewerThroughSlack() throws Exception {
        api.json("POST", "/chat.postMessage", "{\"ok\":true,\"ts\":\"1\"}");
        server.installPlugin(factory.create("slack"), Map.of("botToken", "xoxb-1", "apiBaseUrl", api.url()));
        // The cast is needed because create returns the general McpPlugin type, and the approval
        // calls are specific to this plug-in.
        HumanApprovalPlugin approvals = (HumanApprovalPlugin) factory.create("human-approval");
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        // nanoTime makes the database name unique per run, and DB_CLOSE_DELAY=-1 keeps the
        // in-memory H2 database alive after its last connection closes, so data survives between
        // the plug-in's separate connections.
        ds.setURL("jdbc:h2:mem:approvals-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        approvals.setDataSource(ds);

        // Naming slack and #review as the notice target makes the plug-in post through the
        // installed Slack plug-in. The posted text must carry the /approvals/ path with the
        // returned id.
        String id = approvals.requestApproval("{\"post\":\"hi\"}", "pulse.review.out", "slack", "#review", "check tone");
        JsonNode sent = MAPPER.readTree(api.last("/chat.postMessage").body());
        assertEquals("#review", sent.path("channel").asText());
        assertTrue(sent.path("text").asText().contains("/approvals/" + id));
    }

    @Test
    void approvalWhoseDraftCannotBePublishedStaysPending() {
        // The factory here has no event bus, so an approved draft cannot reach its topic.
        HumanApprovalPlugin approvals = (HumanApprovalPlugin) factory.create("human-approval");
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL("jdbc:h2:mem:approvals-retry-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        approvals.setDataSource(ds);

        // With no notice type, target or note, no reviewer message is sent, so this test needs no
        // HTTP route.
        String id = approvals.requestApproval("{\"post\":\"hi\"}", "pulse.review.out", null, null, null);
        // Approving tries to publish the draft to pulse.review.out, and that fails here. The
        // failure must surface as an exception, and the next line checks that the status stays
        // pending so the approval can be resolved again later.
        assertThrows(RuntimeException.class, () -> approvals.resolve(id, true, "reviewer", null));
        assertEquals(HumanApprovalPlugin.STATUS_PENDING, approvals.getApproval(id).get("status"));
    }

    @Test
    void telegramUpdatesPairEachTextWithItsOwnSender() throws Exception {
        // The route is /bott-1/getUpdates because the plug-in appends the token t-1 to the apiBase
        // ending in /bot. The first update carries only a photo and no text, while the second
        // carries text, so pairing texts with senders by position would attach the wrong sender.
        api.json("GET", "/bott-1/getUpdates", "{\"ok\":true,\"result\":["
                + "{\"update_id\":1,\"message\":{\"from\":{\"id\":7,\"first_name\":\"Ann\"},\"chat\":{\"id\":7},\"photo\":[{\"file_id\":\"p1\"}]}},"
                + "{\"update_id\":2,\"message\":{\"from\":{\"id\":8,\"first_name\":\"Bob\"},\"chat\":{\"id\":8},\"text\":\"see you at noon\"}}]}");
        server.installPlugin(factory.create("telegram-bot"), Map.of("botToken", "t-1", "apiBase", api.url() + "/bot"));

        McpTool.ToolResult r = server.executeTool("telegram.get_updates", Map.of());
        assertTrue(r.success(), r.error());
        // Each text is shown as the bold sender's first name, the chat id and the text, and the
        // next line checks that the photo-only sender is left out.
        assertTrue(r.output().contains("**Bob** (chat: 8): see you at noon"), r.output());
        assertFalse(r.output().contains("Ann"), r.output());
    }

    @Test
    void whatsappGetMediaDownloadsFromTheSignedUrlInTheGraphAnswer() throws Exception {
        // The metadata answer gives a download url back on the local server, with every slash
        // written as \/. The plug-in must therefore decode the JSON string to follow it, so a url
        // of server address + /files/m-1 is fetched.
        api.json("GET", "/m-1", "{\"url\":\"" + api.url().replace("/", "\\/") + "\\/files\\/m-1\",\"id\":\"m-1\"}");
        // A non-JSON reply with an audio content type makes the download step return raw media
        // bytes.
        api.on("GET", "/files/m-1", r -> new StandInHttpServer.Response(200, "audio/ogg", "OggS-voice"));
        WhatsAppPlugin whatsapp = (WhatsAppPlugin) factory.create("whatsapp");
        // The WhatsApp config keys used here carry no base URL, so the API base is set through
        // this separate setter before installing.
        whatsapp.setApiBaseForTesting(api.url());
        server.installPlugin(whatsapp, Map.of("accessToken", "wa-1", "phoneNumberId", "100"));

        McpTool.ToolResult r = server.executeTool("whatsapp.get_media", Map.of("media_id", "m-1"));
        assertTrue(r.success(), r.error());
        // The signed media URL is fetched with the same bearer access token as the metadata call.
        assertEquals("Bearer wa-1", api.last("/files/m-1").header("Authorization"));
    }

    @Test
    void vonageSmsUsesKeyAndSecretAndDefaultSender() throws Exception {
        api.json("POST", "/v1/messages", "{\"message_uuid\":\"m-1\"}");
        server.installPlugin(factory.create("vonage"), Map.of("api_key", "k", "api_secret", "s",
                "from_number", "+14155550100", "apiBaseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("vonage.send_sms", Map.of("to", "+33600000000", "body", "code 42"));
        assertTrue(r.success(), r.error());
        StandInHttpServer.Request req = api.last("/v1/messages");
        // Vonage's basic credential is the Base64 of key:secret, here of k:s.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("k:s".getBytes(StandardCharsets.UTF_8)),
                req.header("Authorization"));
        JsonNode body = MAPPER.readTree(req.body());
        // No from is passed to the tool, so the sender comes from the from_number config, and both
        // numbers are sent without their leading plus sign.
        assertEquals("14155550100", body.path("from").asText());
        assertEquals("33600000000", body.path("to").asText());
        // No route is registered for calls, and the config lacks the voice fields, so this tool
        // must fail before or without a successful request.
        assertFalse(server.executeTool("vonage.make_call", Map.of("to", "+1", "text", "hi")).success(),
                "voice calls need application_id and private_key");
    }

    @Test
    void zendeskCreateTicketUsesApiTokenAuth() throws Exception {
        api.json("POST", "/tickets.json", "{\"ticket\":{\"id\":77,\"subject\":\"Refund\",\"status\":\"new\"}}");
        // apiBaseUrl sends the ticket calls to the local server, while email and apiToken form the
        // credential checked below.
        server.installPlugin(factory.create("zendesk"), Map.of("subdomain", "acme", "email", "a@acme.com",
                "apiToken", "t0k", "apiBaseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("zendesk.create_ticket", Map.of("subject", "Refund", "body", "Order 5"));
        assertTrue(r.success(), r.error());
        // The tool returns the inner ticket object, so id sits at the top level of the output
        // rather than under ticket.
        assertEquals(77, MAPPER.readTree(r.output()).path("id").asInt());
        StandInHttpServer.Request req = api.last("/tickets.json");
        assertEquals("Basic " + Base64.getEncoder().encodeToString("a@acme.com/token:t0k".getBytes(StandardCharsets.UTF_8)),
                req.header("Authorization"));
        // The tool's body parameter becomes the ticket's first comment, nested as
        // ticket.comment.body.
        assertEquals("Order 5", MAPPER.readTree(req.body()).path("ticket").path("comment").path("body").asText());
    }

    @Test
    void jiraTransitionPostsTheTransitionIdNotItsTargetStatusId() throws Exception {
        // The transition id 31 and its target status id 10001 differ, so the test can tell which
        // of the two the plug-in posts.
        api.json("GET", "/rest/api/3/issue/PROJ-1/transitions", "{\"transitions\":[{\"id\":\"31\",\"name\":\"Done\",\"to\":"
                + "{\"name\":\"Done\",\"id\":\"10001\",\"statusCategory\":{\"id\":3,\"key\":\"done\",\"name\":\"Done\"}}}]}");
        // An empty 204 reply must count as success, since Jira returns no body for a transition.
        api.on("POST", "/rest/api/3/issue/PROJ-1/transitions", r -> new StandInHttpServer.Response(204, "application/json", ""));
        server.installPlugin(factory.create("jira"), Map.of("baseUrl", api.url(), "email", "a@acme.com", "apiToken", "t0k"));

        McpTool.ToolResult r = server.executeTool("jira.transition_issue", Map.of("issue_key", "PROJ-1", "transition_name", "Done"));
        assertTrue(r.success(), r.error());
        // The GET and the POST share this path, and last returns the later request, the POST,
        // whose transition.id must be 31.
        assertEquals("31", MAPPER.readTree(api.last("/rest/api/3/issue/PROJ-1/transitions").body()).path("transition").path("id").asText());
    }

    @Test
    void jiraGetIssueShowsTheAssigneeWhoseAvatarsComeBeforeTheName() throws Exception {
        // The assignee holds a nested avatarUrls object ahead of displayName, so the name must
        // still be read correctly after that inner object closes.
        api.json("GET", "/rest/api/3/issue/PROJ-2", "{\"key\":\"PROJ-2\",\"fields\":{\"summary\":\"Fix the login bug\","
                + "\"assignee\":{\"accountId\":\"5b10\",\"avatarUrls\":{\"48x48\":\"https://a/48.png\"},\"displayName\":\"Jane Doe\"},"
                + "\"status\":{\"name\":\"In Progress\"},\"issuetype\":{\"name\":\"Bug\"}}}");
        server.installPlugin(factory.create("jira"), Map.of("baseUrl", api.url(), "email", "a@acme.com", "apiToken", "t0k"));

        McpTool.ToolResult r = server.executeTool("jira.get_issue", Map.of("issue_key", "PROJ-2"));
        assertTrue(r.success(), r.error());
        assertTrue(r.output().contains("**PROJ-2** — Fix the login bug") && r.output().contains("Assignee: Jane Doe"), r.output());
    }

    @Test
    void smtpWithSecurityTlsAsksForStartTlsBeforeLoggingIn() throws Exception {
        // Port 0 picks a free port, the backlog of 1 allows the single client, and binding to
        // loopback keeps the socket local.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A background thread plays a one-connection SMTP server. It sends the greeting and a
            // 250 line ahead of time as the answer to the client's greeting, skips the client's
            // first line, and returns its second command.
            CompletableFuture<String> afterEhlo = CompletableFuture.supplyAsync(() -> {
                try (Socket s = smtp.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 stand-in\r\n250 stand-in\r\n");
                    out.flush();
                    in.readLine();
                    return in.readLine();
                } catch (Exception e) {
                    // Any socket error becomes the returned text, so the assertion shows it
                    // instead of the future failing with a wrapped exception.
                    return "ERROR " + e;
                }
            });
            server.installPlugin(factory.create("smtp"), Map.of("host", "127.0.0.1", "port", String.valueOf(smtp.getLocalPort()),
                    "username", "me@example.com", "password", "pw", "security", "tls"));

            // The result is ignored because the scripted server never completes TLS or delivery;
            // only the command sent after the greeting matters.
            server.executeTool("smtp.send_email", Map.of("to", "a@example.com", "body", "hi"));
            // The wait is bounded so a client that never sends a second line fails the test after
            // ten seconds instead of hanging it.
            assertEquals("STARTTLS", afterEhlo.get(10, TimeUnit.SECONDS), "the login waits for TLS");
        }
    }

    @Test
    void orgScopedRuntimeRunsAnOrgsPinnedPluginAndHidesItFromOtherOrgs() throws Exception {
        api.json("GET", "/tickets/5.json", "{\"ticket\":{\"id\":5,\"subject\":\"Printer\",\"status\":\"open\"}}");
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL("jdbc:h2:mem:mcp-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        var encryption = new com.cydato.pulse.security.EncryptionService(
                Base64.getEncoder().encodeToString(new byte[32]));
        // The runtime keeps organisation plug-ins through the store built on the H2 data source,
        // and try-with-resources closes it at the end of the test.
        try (OrgScopedMcpRuntime runtime = new OrgScopedMcpRuntime(new McpPluginStore(ds, encryption), factory)) {
            // Only org-a gets the Zendesk plug-in, so its tools must be visible to org-a alone.
            runtime.installPluginForOrg("org-a", "zendesk", Map.of("subdomain", "acme", "email", "a@acme.com",
                    "apiToken", "t0k", "apiBaseUrl", api.url()));

            McpTool.ToolResult r = runtime.executeTool("org-a", "zendesk.get_ticket", Map.of("ticket_id", "5"));
            assertTrue(r.success(), r.error());
            assertEquals("Printer", MAPPER.readTree(r.output()).path("subject").asText());
            // org-b has nothing installed, so the same tool call fails for it even though the
            // route answers.
            assertFalse(runtime.executeTool("org-b", "zendesk.get_ticket", Map.of("ticket_id", "5")).success());
        }
    }

    @Test
    void orgScopedRuntimeShutsAnEvictedPluginDownOnlyAfterItsRunningToolCall() throws Exception {
        // inCall signals that the tool has entered execute, finish holds it there until the test
        // releases it, and shutDown records whether the plug-in's shutdown ran.
        var inCall = new java.util.concurrent.CountDownLatch(1);
        var finish = new java.util.concurrent.CountDownLatch(1);
        var shutDown = new java.util.concurrent.atomic.AtomicBoolean();
        McpTool slow = new McpTool() {
            public String name() { return "slow.run"; }
            public String description() { return "Waits, then reports whether its plug-in was shut down."; }
            public java.util.List<ParameterDef> parameters() { return java.util.List.of(); }
            public ToolResult execute(Map<String, Object> params) {
                inCall.countDown();
                try { finish.await(); } catch (InterruptedException e) { return ToolResult.fail("interrupted"); }
                // The result reveals the ordering: it fails if shutdown already happened while the
                // call was still in progress.
                return shutDown.get() ? ToolResult.fail("plug-in shut down mid-call") : ToolResult.ok("done");
            }
        };
        McpPlugin slowPlugin = new McpPlugin() {
            public String pluginId() { return "slow"; }
            public String displayName() { return "Slow"; }
            public String description() { return "One slow tool."; }
            public void initialize(Map<String, String> config) { }
            public java.util.List<McpTool> getTools() { return java.util.List.of(slow); }
            public boolean isConnected() { return true; }
            public java.util.List<ConfigField> getConfigFields() { return java.util.List.of(); }
            public void shutdown() { shutDown.set(true); }
        };
        org.h2.jdbcx.JdbcDataSource ds = new org.h2.jdbcx.JdbcDataSource();
        ds.setURL("jdbc:h2:mem:mcp-lru-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        var encryption = new com.cydato.pulse.security.EncryptionService(
                Base64.getEncoder().encodeToString(new byte[32]));
        // The factory lambda hands back the slow plug-in for its id and delegates every other id
        // to the real factory.
        McpPluginFactory plugins = id -> "slow".equals(id) ? slowPlugin : factory.create(id);
        // With 1 as the limit, loading org-b's plug-ins below must evict org-a's while org-a's
        // call is still running.
        try (OrgScopedMcpRuntime runtime = new OrgScopedMcpRuntime(new McpPluginStore(ds, encryption), plugins, 1)) {
            runtime.installPluginForOrg("org-a", "slow", Map.of());
            runtime.installPluginForOrg("org-b", "zendesk", Map.of("subdomain", "acme", "email", "a@acme.com",
                    "apiToken", "t0k", "apiBaseUrl", api.url()));
            var call = java.util.concurrent.CompletableFuture.supplyAsync(
                    () -> runtime.executeTool("org-a", "slow.run", Map.of()));
            // Waiting here guarantees the eviction below happens during the tool call, not before
            // it starts.
            inCall.await();

            // Listing org-b's tools loads them, which evicts org-a's plug-in, as the eviction
            // count confirms.
            runtime.listToolsForOrg("org-b");
            assertEquals(1, runtime.totalEvictions());
            // Releasing the tool lets it finish. Its success shows that shutdown had not run
            // during the call, and the final check shows that shutdown ran once the call ended.
            finish.countDown();
            McpTool.ToolResult r = call.get(10, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(r.success(), r.error());
            assertTrue(shutDown.get(), "the evicted plug-in is shut down once its call ends");
        }
    }
}
