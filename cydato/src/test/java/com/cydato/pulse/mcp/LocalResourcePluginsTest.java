/*
 * Tests the file, database, docker and text plug-ins, each installed into a fresh
 * EmbeddedMcpServer with a config map and called through executeTool. File tests work in a JUnit
 * temp directory. The watch tests give the factory a LiteEventLog, and one of them also a
 * TelaIngress, so that watched files are published. They poll with deadlines because the watcher
 * runs on its own schedule. The database test uses a private in-memory H2 database, and the docker
 * test points the plug-in at a StandInHttpServer answering engine API paths.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.pvcs.TelaIngress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** File, database, text-chunking and Docker plug-ins, created by the factory and called through the MCP server. */
class LocalResourcePluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);

    @Test
    void fileReadsTheInboxAndWritesTheOutbox(@TempDir Path dir) throws Exception {
        // Neither directory exists beforehand; the write into "in" only succeeds because
        // installing the plug-in creates watchDir.
        server.installPlugin(factory.create("file"), Map.of("watchDir", dir.resolve("in").toString(),
                "outputDir", dir.resolve("out").toString()));
        Files.writeString(dir.resolve("in/note.txt"), "hello file");
        // Read names resolve against watchDir and write names against outputDir.
        McpTool.ToolResult r = server.executeTool("file.read", Map.of("file", "note.txt"));
        assertTrue(r.success(), r.error());
        assertTrue(r.output().contains("hello file"), r.output());
        assertTrue(server.executeTool("file.write", Map.of("file", "reply.txt", "content", "done")).success());
        assertEquals("done", Files.readString(dir.resolve("out/reply.txt")));
        // "../x.txt" would land outside outputDir, so the write is refused.
        assertFalse(server.executeTool("file.write", Map.of("file", "../x.txt", "content", "no")).success());
    }

    @Test
    void fileWatchStoppedWhileACsvIsPublishedLeavesTheFileInTheInbox(@TempDir Path dir) throws Exception {
        LiteEventLog broker = new LiteEventLog(dir.resolve("log"));
        TelaIngress ingress = new TelaIngress(broker, null);
        server.installPlugin(new DefaultMcpPluginFactory(broker, ingress, null, server).create("file"),
                Map.of("watchDir", dir.resolve("in").toString(), "outputDir", dir.resolve("out").toString()));
        Files.writeString(dir.resolve("in/rows.csv"), "n\n1\n2\n3\n");
        // throttle_ms slows publishing so that stop_watch arrives while the three rows of rows.csv
        // are only partly published.
        assertTrue(server.executeTool("file.start_watch", Map.of("interval_seconds", 1, "throttle_ms", 2000)).success());
        long deadline = System.currentTimeMillis() + 5_000;
        while (broker.getTotalPublished() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(server.executeTool("file.stop_watch", Map.of()).success());
        // Gives the watcher time to wind down; the file must then still be in the inbox rather
        // than moved away.
        Thread.sleep(500);
        assertTrue(Files.exists(dir.resolve("in/rows.csv")), "the rows not yet published stay in the inbox");
        ingress.close();
        broker.close();
    }

    @Test
    void fileWatchLeavesMalformedJsonAndNonUtf8FilesInTheInbox(@TempDir Path dir) throws Exception {
        LiteEventLog broker = new LiteEventLog(dir.resolve("log"));
        server.installPlugin(new DefaultMcpPluginFactory(broker, null, null, server).create("file"),
                Map.of("watchDir", dir.resolve("in").toString(), "outputDir", dir.resolve("out").toString()));
        // a.json is a truncated array, and a.txt holds 0xFF 0xFE, which is not valid UTF-8; b.json
        // is the only well-formed file.
        Files.writeString(dir.resolve("in/a.json"), "[{\"n\":1},");
        Files.write(dir.resolve("in/a.txt"), new byte[] {(byte) 0xFF, (byte) 0xFE});
        Files.writeString(dir.resolve("in/b.json"), "[{\"n\":2}]");
        assertTrue(server.executeTool("file.start_watch", Map.of("interval_seconds", 1)).success());
        long deadline = System.currentTimeMillis() + 5_000;
        while (!Files.exists(dir.resolve("in/.processed/b.json")) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(server.executeTool("file.stop_watch", Map.of()).success());
        assertTrue(Files.exists(dir.resolve("in/.processed/b.json")), "the good file is processed");
        assertTrue(Files.exists(dir.resolve("in/a.json")), "the malformed file stays in the inbox");
        assertTrue(Files.exists(dir.resolve("in/a.txt")), "the file that is not UTF-8 stays in the inbox");
        broker.close();
    }

    @Test
    void databaseExecutesAndQueriesThroughJdbc() throws Exception {
        // The nanoTime suffix keeps each run's database private. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive after the setup connection closes; otherwise the table would
        // vanish before the plug-in connects.
        String url = "jdbc:h2:mem:db-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (var c = DriverManager.getConnection(url); var st = c.createStatement()) {
            st.execute("CREATE TABLE jobs(id INT PRIMARY KEY, title VARCHAR(40))");
        }
        server.installPlugin(factory.create("database"), Map.of("jdbcUrl", url));
        // DDL is refused, so the table survives for the INSERT and SELECT that follow.
        assertFalse(server.executeTool("db.execute", Map.of("sql", "DROP TABLE jobs")).success(), "DDL is blocked");
        assertTrue(server.executeTool("db.execute", Map.of("sql", "INSERT INTO jobs VALUES (1, 'Engineer')")).success());
        McpTool.ToolResult r = server.executeTool("db.query", Map.of("sql", "SELECT title FROM jobs"));
        assertTrue(r.success(), r.error());
        assertTrue(r.output().contains("Engineer"), r.output());
    }

    @Test
    void dockerListsAnImageCarryingTwoTags() throws Exception {
        try (StandInHttpServer engine = new StandInHttpServer()) {
            // json() returns the server, so routes chain. The engine lists two images, the first
            // with two tags; the output counts images, not tags, so it begins "2 image(s)".
            engine.json("GET", "/version", "{\"Version\":\"27.0\"}").json("GET", "/images/json",
                    "[{\"RepoTags\":[\"app:1.2\",\"app:latest\"],\"Size\":2048},{\"RepoTags\":[\"db:16\"],\"Size\":1024}]");
            server.installPlugin(factory.create("docker"), Map.of("dockerHost", engine.url()));
            McpTool.ToolResult r = server.executeTool("docker.list_images", Map.of());
            assertTrue(r.output().startsWith("2 image(s)") && r.output().contains("app:1.2"), r.output());
        }
    }

    @Test
    void textChunkerSplitsWithOverlap() throws Exception {
        server.installPlugin(factory.create("text"), Map.of());
        // A 300-character text with target 100 and overlap 10; only the presence of the repeating
        // pattern in the output is asserted.
        String text = "abcdefghij".repeat(30);
        McpTool.ToolResult r = server.executeTool("text.fixed_size_chunk", Map.of("text", text, "targetChars", 100, "overlapChars", 10));
        assertTrue(r.success(), r.error());
        assertTrue(MAPPER.readTree(r.output()).toString().contains("abcdefghij"), r.output());
    }

    @Test
    void textChunkerReportsEachChunksOffsetsWithAnOverlapAboveTheDefault() throws Exception {
        server.installPlugin(factory.create("text"), Map.of());
        StringBuilder words = new StringBuilder();
        // Builds 400 words of 6 to 8 characters each, 3,090 characters in all, so a 1000-character
        // target with a 300-character overlap yields several overlapping chunks.
        for (int i = 0; i < 400; i++) words.append("word").append(i).append(' ');
        String text = words.toString();
        McpTool.ToolResult r = server.executeTool("text.fixed_size_chunk", Map.of("text", text, "targetChars", 1000, "overlapChars", 300));
        assertTrue(r.success(), r.error());
        // Each chunk's text must equal the source substring at its startChar and endChar, proving
        // the offsets are exact even where chunks overlap.
        for (JsonNode c : MAPPER.readTree(r.output()).path("chunks")) {
            assertEquals(c.path("text").asText(), text.substring(c.path("startChar").asInt(), c.path("endChar").asInt()));
        }
    }

    @Test
    void textChunkerReportsTheSourceOffsetsOfMarkdownSections() throws Exception {
        server.installPlugin(factory.create("text"), Map.of());
        // An intro followed by two "##" sections; each chunk's offsets must slice its exact text
        // back out of the source, so chunks are not rewritten.
        String md = "Intro line.\n\n## Setup\nInstall it.\n\n## Use\nRun it.\n";
        McpTool.ToolResult r = server.executeTool("text.recursive_markdown_chunk", Map.of("markdown", md));
        assertTrue(r.success(), r.error());
        for (JsonNode c : MAPPER.readTree(r.output()).path("chunks")) {
            assertEquals(c.path("text").asText(), md.substring(c.path("startChar").asInt(), c.path("endChar").asInt()));
        }
    }
}
