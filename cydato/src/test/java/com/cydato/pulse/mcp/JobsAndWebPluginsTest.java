/*
 * Tests the RSS jobs, web-content and job-apply e-mail plug-ins, each built by
 * DefaultMcpPluginFactory, installed into an EmbeddedMcpServer and invoked by tool name through
 * executeTool. HTTP-backed tools are pointed at a loopback StandInHttpServer whose routes are
 * registered per test. HttpSsrfGuard refuses loopback until the ALLOW_PRIVATE_PROP system property
 * is set. stop() closes the server and clears that property after each test. The e-mail test
 * instead scripts a single SMTP session on an ephemeral port and asserts on the raw text the
 * client sent.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** RSS jobs, job-apply e-mail and web-content plug-ins, created by the factory and called through the MCP server. */
class JobsAndWebPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * An instance field, so JUnit builds a fresh HTTP server for each test method; newServer
     * exists because a field initializer cannot throw a checked exception.
     */
    private final StandInHttpServer web = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    /**
     * The factory gets the same server the plug-ins are installed into; its other three
     * dependencies are left null here.
     */
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @AfterEach void stop() {
        web.close();
        // System properties are JVM-wide, so a leftover "true" would make the loopback-refusal
        // assertion in the RSS test fail if that test ran later.
        System.clearProperty(HttpSsrfGuard.ALLOW_PRIVATE_PROP);
    }

    @Test
    void rssJobsListsNewPostingsMatchingKeywords() throws Exception {
        // Of the three items only the first should be returned: the second matches "java" but is
        // older than sinceIso, and the third is recent but matches neither keyword. The first
        // description is escaped HTML, so its expected summary is the tag-stripped "Kafka + Java".
        web.on("GET", "/jobs.rss", r -> new StandInHttpServer.Response(200, "application/rss+xml", """
                <?xml version="1.0"?><rss version="2.0"><channel><title>Jobs</title>
                <item><title>Senior Java Engineer</title><link>https://jobs.example/1</link>
                  <pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate><description>&lt;p&gt;Kafka + Java&lt;/p&gt;</description></item>
                <item><title>Java Intern</title><link>https://jobs.example/2</link>
                  <pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate><description>old</description></item>
                <item><title>Designer</title><link>https://jobs.example/3</link>
                  <pubDate>Tue, 15 Dec 2026 11:00:00 GMT</pubDate><description>Figma</description></item>
                </channel></rss>"""));
        server.installPlugin(factory.create("rss-jobs"), Map.of());

        Map<String, Object> params = Map.of("feedUrl", web.url() + "/jobs.rss",
                "sinceIso", "2026-12-10T00:00:00Z", "keywords", "java,kotlin");
        // Runs before the property is set, so the guard must refuse; the refusal is read from the
        // errors array inside the output JSON rather than from error().
        McpTool.ToolResult refused = server.executeTool("rss-jobs.list_new_jobs", params);
        assertTrue(MAPPER.readTree(refused.output()).path("errors").path(0).asText().contains("SSRF"),
                "a loopback feed is refused unless private ranges are allowed");

        // Set after installation, so the second call succeeding shows the guard reads the property
        // when a call is made, not at install time.
        System.setProperty(HttpSsrfGuard.ALLOW_PRIVATE_PROP, "true");
        McpTool.ToolResult r = server.executeTool("rss-jobs.list_new_jobs", params);
        assertTrue(r.success(), r.error());
        JsonNode jobs = MAPPER.readTree(r.output()).path("jobs");
        assertEquals(1, jobs.size());
        assertEquals("https://jobs.example/1", jobs.path(0).path("link").asText());
        assertEquals("Kafka + Java", jobs.path(0).path("summary").asText());
    }

    @Test
    void webContentFetchReturnsTitleAndReadableText() throws Exception {
        System.setProperty(HttpSsrfGuard.ALLOW_PRIVATE_PROP, "true");
        // The page mixes entities, a style block and a script. Expected text: &amp; and &nbsp;
        // decoded, style and script bodies dropped, and the h1 and p blocks joined by newlines,
        // giving "News\nFirst line\nSecond".
        web.on("GET", "/article", r -> new StandInHttpServer.Response(200, "text/html; charset=utf-8",
                "<html><head><title>Hello &amp; welcome</title><style>p{}</style></head>"
                        + "<body><script>var x=1;</script><h1>News</h1><p>First&nbsp;line</p><p>Second</p></body></html>"));
        server.installPlugin(factory.create("web-content"), Map.of());

        McpTool.ToolResult r = server.executeTool("web-content.fetch", Map.of("url", web.url() + "/article"));
        assertTrue(r.success(), r.error());
        JsonNode out = MAPPER.readTree(r.output());
        assertEquals("Hello & welcome", out.path("title").asText());
        assertEquals("News\nFirst line\nSecond", out.path("text").asText());
    }

    @Test
    void jobApplyEmailSendsTheCoverLetterWithTheCvAttached(@TempDir Path dir) throws Exception {
        Path cv = dir.resolve("cv.pdf");
        Files.writeString(cv, "%PDF-1.4 my cv");
        // Port 0 picks a free port, the backlog is 1 and the socket binds to loopback only;
        // try-with-resources closes it even if assertions fail.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // executeTool blocks the test thread while it sends, so the SMTP side must be served
            // on another thread.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneMessage(smtp));
            // Config values are all strings, so the port is converted. Security "none" means a
            // plain socket, and the username and password must match those serveOneMessage
            // compares against.
            server.installPlugin(factory.create("job-apply-email"), Map.of("host", "127.0.0.1",
                    "port", String.valueOf(smtp.getLocalPort()), "username", "me@example.com", "password", "pw",
                    "fromName", "Ada", "security", "none"));

            McpTool.ToolResult r = server.executeTool("jobApply.submit_email", Map.of("to", "jobs@acme.com",
                    "subject", "Application", "body", "Dear team", "cvPath", cv.toString()));
            assertTrue(r.success(), r.error());
            // A bounded wait, so a stuck session fails the test instead of hanging it.
            String data = received.get(10, TimeUnit.SECONDS);
            assertTrue(data.contains("RCPT TO:<jobs@acme.com>"));
            // MIME parts are base64-encoded, so the attachment and body are checked in encoded
            // form; both strings are short enough that their encodings stay on one line.
            assertTrue(data.contains("Content-Type: application/pdf; name=\"cv.pdf\""));
            assertTrue(data.contains(Base64.getEncoder().encodeToString("%PDF-1.4 my cv".getBytes(StandardCharsets.UTF_8))));
            assertTrue(data.contains(Base64.getEncoder().encodeToString("Dear team".getBytes(StandardCharsets.UTF_8))));
        }
    }

    /** Test-only SMTP stand-in: accepts one session and returns everything the client sent. */
    private static String serveOneMessage(ServerSocket smtp) {
        StringBuilder log = new StringBuilder();
        try (Socket s = smtp.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // SMTP servers speak first; the client waits for the 220 greeting before sending EHLO.
            out.print("220 stand-in\r\n");
            out.flush();
            boolean inData = false;
            String line;
            while ((line = in.readLine()) != null) {
                log.append(line).append('\n');
                String reply;
                if (inData) {
                    // Inside DATA, lines are logged but not answered until the lone "." that ends
                    // the message.
                    if (!line.equals(".")) continue;
                    inData = false;
                    reply = "250 queued";
                } else if (line.startsWith("EHLO")) reply = "250-stand-in\r\n250 AUTH LOGIN";
                else if (line.equals("AUTH LOGIN")) reply = "334 VXNlcm5hbWU6";
                else if (line.equals(Base64.getEncoder().encodeToString("me@example.com".getBytes()))) reply = "334 UGFzc3dvcmQ6";
                else if (line.equals(Base64.getEncoder().encodeToString("pw".getBytes()))) reply = "235 ok";
                else if (line.equals("DATA")) { inData = true; reply = "354 go"; }
                else if (line.equals("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
                else reply = "250 ok";
                // The EHLO reply already embeds a CRLF between its two lines. The two credential
                // lines match only the base64 forms of the configured username and password. Any
                // other command, such as MAIL FROM or RCPT TO, gets "250 ok". QUIT answers and
                // breaks out before reaching here.
                out.print(reply + "\r\n");
                out.flush();
            }
        } catch (Exception e) {
            // A failure is recorded in the log rather than thrown, so the future always completes
            // and the content assertions report the problem.
            log.append("ERROR ").append(e);
        }
        return log.toString();
    }
}
