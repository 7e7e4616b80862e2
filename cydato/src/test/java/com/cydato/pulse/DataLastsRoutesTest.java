/*
 * Each test launches the server as a separate process using LocalDevServer's launch command, on a
 * free port and a temporary data directory. It then signs in over HTTP, writes data and stops the
 * process with SIGTERM. After that, the test either reads the H2 files directly or boots again on
 * the same directory. The fields port and token hold the current process's address and login, and
 * start and login overwrite them. The servers list lets the after-each step stop every process a
 * test started. PostgreSQL tests create a database named per test and are skipped when it cannot
 * be reached. Those databases are dropped after all tests.
 */
package com.cydato.pulse;

import com.cydato.pulse.cli.LocalDevServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Data that must last, through the server as the launcher starts it in its own process and a
 * SIGTERM stops it: answered writes, a restore staged for the next start, and the stores on
 * PostgreSQL (skipped when PostgreSQL is not reachable).
 */
class DataLastsRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String CREDS = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
    /**
     * The admin connection URL can be overridden through the PULSE_TEST_PG_URL environment
     * variable.
     */
    private static final String PG_ADMIN_URL = System.getenv().getOrDefault("PULSE_TEST_PG_URL",
            "jdbc:postgresql://localhost:5432/postgres?user=postgres&password=postgres");

    /**
     * Every process a test launched. Each is destroyed and waited for after the test, including
     * ones the test already stopped.
     */
    private final List<Process> servers = new ArrayList<>();
    private int port;
    private String token;
    /**
     * Static so the after-all step can drop every database created across all tests.
     */
    private static final List<String> pgDatabases = new ArrayList<>();

    @AfterEach
    void stopServers() throws Exception {
        for (Process p : servers) {
            p.destroy();
            p.waitFor();
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        for (String db : pgDatabases) {
            try (Connection c = DriverManager.getConnection(PG_ADMIN_URL); Statement st = c.createStatement()) {
                // WITH (FORCE) drops the database even while sessions are still connected.
                st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            }
        }
    }

    private Process start(Path dataDir, Map<String, String> env) throws Exception {
        // Takes a free port and releases it so the server process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // No update check against the public release feed from a test.
        Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        ProcessBuilder pb = new ProcessBuilder(LocalDevServer.buildLaunchCommand(LocalDevServer.javaBinary(),
                System.getProperty("java.class.path"), port, dataDir.toString()));
        pb.environment().putAll(env);
        // Output and errors are merged and appended to server.log. The log serves as the failure
        // message and as the record of shutdown-hook order.
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dataDir.resolve("server.log").toFile()));
        Process p = pb.start();
        servers.add(p);
        // Waits up to 60 s for the server to report healthy, printing the log if it does not.
        assertTrue(LocalDevServer.waitForHealthy("http://localhost:" + port, Duration.ofSeconds(60)),
                Files.readString(dataDir.resolve("server.log")));
        return p;
    }

    private static void sigterm(Process p) throws Exception {
        // destroy sends SIGTERM. An exit code of 143, which is 128 plus 15, shows the JVM ended on
        // that signal.
        p.destroy();
        assertEquals(143, p.waitFor());
    }

    /**
     * Register is asserted only on a first start; a restarted server on the same data directory
     * already has the admin.
     */
    private void login(boolean register) throws Exception {
        if (register) assertEquals(201, send("POST", "/api/auth/register", CREDS, null).statusCode());
        HttpResponse<byte[]> login = send("POST", "/api/auth/login", CREDS, null);
        assertEquals(200, login.statusCode());
        token = JSON.readTree(login.body()).path("accessToken").asText();
    }

    private HttpResponse<byte[]> send(String method, String path, Object body, String contentType) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // token is null until the first login, so register and login go out without an
        // Authorization header.
        if (token != null) b.header("Authorization", "Bearer " + token);
        if (contentType != null) b.header("Content-Type", contentType);
        // Byte arrays such as the backup zip are sent raw. Any other body is sent as its toString
        // text.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : body instanceof byte[] bytes
                ? HttpRequest.BodyPublishers.ofByteArray(bytes) : HttpRequest.BodyPublishers.ofString(body.toString()));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private JsonNode ok(String method, String path, String body) throws Exception {
        HttpResponse<byte[]> r = send(method, path, body, "application/json");
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + " -> " + r.statusCode() + " " + new String(r.body()));
        return JSON.readTree(r.body());
    }

    private String agentNames() throws Exception {
        // findValuesAsText collects every "name" field anywhere in the answer, including nested
        // ones.
        return ok("GET", "/api/pulse/agents", null).findValuesAsText("name").toString();
    }

    private static long rows(Path dataDir, String database, String table) throws Exception {
        // IFEXISTS=TRUE makes a missing database file fail instead of creating an empty one. The
        // table argument may carry a WHERE clause, which is appended to the count query.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + dataDir.resolve(database) + ";IFEXISTS=TRUE", "sa", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void answeredWritesAreInTheFilesAfterSigterm() throws Exception {
        Path dataDir = Files.createTempDirectory("pulse-durable");
        Process server = start(dataDir, Map.of());
        login(true);
        ok("POST", "/api/pulse/mcp/plugins", "{\"pluginId\":\"http\"}");
        assertTrue(ok("GET", "/api/pulse/mcp/plugins/http", null).path("persisted").asBoolean());
        ok("POST", "/api/pulse/agents", "{\"name\":\"durable-agent\",\"topic\":\"t1\"}");
        sigterm(server);
        String log = Files.readString(dataDir.resolve("server.log"));
        // The http-server hook must finish before the pulse-store hook, so every answered write
        // reaches the store before it closes. If either line is missing, the comparison fails.
        int httpStopped = log.indexOf("Shutdown hook 'http-server' done");
        assertTrue(httpStopped >= 0 && httpStopped < log.indexOf("Shutdown hook 'pulse-store' done"), log);
        // Rows are counted straight from the H2 files after the process has exited.
        assertEquals(1, rows(dataDir, "pulse-mcp-installs", "pulse_mcp_installations"));
        assertEquals(1, rows(dataDir, "pulse-agents", "pulse_agents WHERE name = 'durable-agent'"));
    }

    @Test
    void uploadedBackupOfEveryDatabaseIsRestoredAtTheNextStart() throws Exception {
        Path dataDir = Files.createTempDirectory("pulse-restore");
        Process server = start(dataDir, Map.of());
        login(true);
        ok("POST", "/api/pulse/agents", "{\"name\":\"before-backup\",\"topic\":\"t1\"}");
        JsonNode backup = ok("POST", "/api/pulse/backups", "{}");
        // The backup manifest must name each of these eight databases.
        for (String db : List.of("pulse-schedules", "pulse-apps", "pulse-appdata", "pulse-mcp-installs",
                "pulse-credential-vault", "pulse-workspaces", "pulse-approvals", "pulse-auth")) {
            assertTrue(backup.path("manifest").asText().contains("\"" + db + "\""), db + " in " + backup);
        }
        // An agent written after the backup must be gone once the backup is restored.
        ok("POST", "/api/pulse/agents", "{\"name\":\"after-backup\",\"topic\":\"t1\"}");
        HttpResponse<byte[]> zip = send("GET", "/api/pulse/backups/" + backup.path("id").asText() + "/download", null, null);
        assertEquals(200, zip.statusCode());
        // The upload only stages the restore and answers 202; the restore is applied at the next
        // start.
        assertEquals(202, send("POST", "/api/pulse/backups/restore/upload", zip.body(), "application/zip").statusCode());
        sigterm(server);

        // Boots again on the same data directory, signing in without registering.
        start(dataDir, Map.of());
        login(false);
        assertTrue(agentNames().contains("before-backup"));
        assertFalse(agentNames().contains("after-backup"));
        // Once the restore has been applied, no restore is left pending.
        assertFalse(ok("GET", "/api/pulse/backups/restore/pending", null).path("pending").asBoolean());
    }

    @Test
    void onPostgresUsersAgentsAndPipelinesRoundTrip() throws Exception {
        // PULSE_DB_URL points the server's stores at the newly created database.
        start(Files.createTempDirectory("pulse-pg"), Map.of("PULSE_DB_URL", newPostgresDatabase()));
        login(true);
        ok("POST", "/api/pulse/agents", "{\"name\":\"pg-agent\",\"topic\":\"t1\"}");
        String pipelineId = ok("POST", "/api/pulse/templates/alert-noise-reducer/deploy", "{}").path("pipelineId").asText();
        assertTrue(agentNames().contains("pg-agent"));
        assertTrue(ok("GET", "/api/pulse/pipelines", null).toString().contains(pipelineId));
    }

    @Test
    void haSavedOnPostgresLeadsAtStartAndServesGeo() throws Exception {
        Path dataDir = Files.createTempDirectory("pulse-ha");
        Files.createDirectories(dataDir.resolve("deployment"));
        // Written before start so the server reads HA as enabled when it boots.
        Files.writeString(dataDir.resolve("deployment/deployment-config.json"), "{\"mode\":\"ALL_LOCAL\",\"haEnabled\":true}");
        start(dataDir, Map.of("PULSE_DB_URL", newPostgresDatabase(), "PULSE_DATAPLANE_MODE", "embedded"));
        login(true);
        // Switching the geo mode to ACTIVE_PASSIVE is expected to answer with the outcome OK.
        assertEquals("OK", ok("PUT", "/api/pulse/geo/mode", "{\"mode\":\"ACTIVE_PASSIVE\"}").path("outcome").asText());
    }

    /** A new PostgreSQL database's URL; the test is skipped when PostgreSQL is not reachable. */
    private static String newPostgresDatabase() {
        // Twelve lowercase hex characters from a UUID give a name that is valid unquoted in SQL
        // and unlikely to clash.
        String db = "pulse_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        try (Connection c = DriverManager.getConnection(PG_ADMIN_URL); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + db);
            pgDatabases.add(db);
        } catch (Exception e) {
            // assumeTrue(false) aborts the test as skipped rather than failed.
            assumeTrue(false, "PostgreSQL not reachable at " + PG_ADMIN_URL);
        }
        int q = PG_ADMIN_URL.indexOf('?');
        String base = q < 0 ? PG_ADMIN_URL : PG_ADMIN_URL.substring(0, q);
        return base.substring(0, base.lastIndexOf('/') + 1) + db + (q < 0 ? "" : PG_ADMIN_URL.substring(q));
    }
}
