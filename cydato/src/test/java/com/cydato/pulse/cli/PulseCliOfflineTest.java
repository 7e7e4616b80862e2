/*
 * Runs the CLI command groups that need no server, mostly in-process through CliRun and once as a
 * child JVM. It checks help grouping and exit codes, scaffolding an app and then explaining or
 * exporting its plan, and secret storage under a redirected home directory. It also checks shell
 * completion, WASM scaffolding, a migration between two H2 file databases, and the upgrade check
 * against a local HTTP feed. The last test checks that stopping the server leaves alone a process
 * whose pid was recorded but is not the server. Exit code 2 marks a usage error throughout.
 */
package com.cydato.pulse.cli;

import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.cli.commands.UpgradeCommand;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command groups that work without a server: help, new, explain, manifest, completion, wasm, db, upgrade, server stop. */
class PulseCliOfflineTest {

    @TempDir
    Path tmp;

    @Test
    void helpListsEveryGroupedCommand() {
        CliRun help = CliRun.of("--help");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("Development loop:"), help.out());
        assertTrue(help.out().contains("  explain "), help.out());
        assertTrue(help.out().contains("  dev "), help.out());
        // every registered command sits in a group
        assertTrue(!help.out().contains("Ungrouped:"), help.out());
        // An unknown command exits with 2, the usage-error code.
        assertEquals(2, CliRun.of("no-such-command").code());
        CliRun helpAgents = CliRun.of("help", "agents");
        assertEquals(0, helpAgents.code());
        assertTrue(helpAgents.out().contains("create"), helpAgents.out());
        // every command takes --help, and a ${...} in a description is printed as written
        CliRun agentsHelp = CliRun.of("agents", "list", "--help");
        assertEquals(0, agentsHelp.code(), agentsHelp.err());
        assertTrue(agentsHelp.out().contains("Usage: pulse agents list"), agentsHelp.out());
        assertTrue(CliRun.of("secret", "--help").out().contains("referenced as ${secret:NAME}"));
    }

    @Test
    void newThenExplainAndManifestExportDescribeTheSamePlan() throws Exception {
        Path app = tmp.resolve("orders");
        // new writes pulse.yaml into the given folder; explain and manifest export then read that
        // same folder.
        assertEquals(0, CliRun.of("new", "orders", "--dir", app.toString()).code());
        assertTrue(Files.exists(app.resolve("pulse.yaml")));

        CliRun explain = CliRun.of("explain", app.toString());
        assertEquals(0, explain.code(), explain.err());
        assertTrue(explain.out().startsWith("App orders"), explain.out());
        // The explained plan must include the app's ingest endpoint path.
        assertTrue(explain.out().contains("/api/pulse/ingest/orders/in"), explain.out());

        CliRun json = CliRun.of("explain", app.toString(), "-o", "json");
        // -o json switches the output format; the expected text assumes pretty-printed JSON with "
        // : " between key and value.
        assertTrue(json.out().contains("\"app\" : \"orders\""), json.out());

        CliRun manifest = CliRun.of("manifest", "export", app.toString());
        assertEquals(0, manifest.code());
        assertTrue(manifest.out().contains("orders"), manifest.out());

        // not a directory: a usage error
        assertEquals(2, CliRun.of("explain", tmp.resolve("missing").toString()).code());
    }

    @Test
    void explainRejectsADeclaredStageWithoutEngine() throws Exception {
        // The stage has only a name, so explain must fail as a usage error and say that an engine
        // is needed.
        Files.writeString(tmp.resolve("pulse.yaml"), "name: bad\nstages:\n  - name: enrich\n");
        CliRun r = CliRun.of("explain", tmp.toString());
        assertEquals(2, r.code());
        assertTrue(r.err().contains("needs an 'engine'"), r.err());
    }

    @Test
    void secretsStayLocalAndCompletionCoversTheTree() {
        String home = System.getProperty("user.home");
        // Pointing user.home at the temp dir keeps the secrets file out of the real home; the
        // finally block restores it for later tests.
        System.setProperty("user.home", tmp.toString());
        try {
            assertEquals(0, CliRun.of("secret", "set", "DB_PASS", "s3cret").code());
            CliRun list = CliRun.of("secret", "list");
            // The listing shows the secret's name but never its stored value.
            assertTrue(list.out().contains("DB_PASS") && !list.out().contains("s3cret"), list.out());
            // The secrets are kept in a file under .pulse in the redirected home.
            assertTrue(Files.exists(tmp.resolve(".pulse/secrets.json")));
            assertEquals(0, CliRun.of("secret", "rm", "DB_PASS").code());
            assertTrue(!CliRun.of("secret", "list").out().contains("DB_PASS"));
        } finally {
            System.setProperty("user.home", home);
        }
        CliRun bash = CliRun.of("completion", "bash");
        assertEquals(0, bash.code());
        // The bash completion script must name commands from different groups, such as explain and
        // dev.
        assertTrue(bash.out().contains("explain") && bash.out().contains("dev"), "completion lists every command");
    }

    @Test
    void wasmInitDbMigrateAndUpgradeCheck() throws Exception {
        Path op = tmp.resolve("op");
        // Scaffolds a C operator, whose source must define pulse_transform.
        assertEquals(0, CliRun.of("wasm", "init", "--lang", "c", "--name", "op", "--dir", op.toString()).code());
        assertTrue(Files.readString(op.resolve("op.c")).contains("pulse_transform"));

        // Source and target are separate H2 file databases under the temp dir, and the migration
        // must finish by printing "Done: ".
        String from = "jdbc:h2:file:" + tmp.resolve("a/pulse"), to = "jdbc:h2:file:" + tmp.resolve("b/pulse");
        CliRun migrate = CliRun.of("db", "migrate", "--from", from, "--to", to, "--yes");
        assertEquals(0, migrate.code(), migrate.err());
        assertTrue(migrate.out().contains("Done: "), migrate.out());

        // the release feed is a stand-in on localhost, named through PULSE_DL_BASE in a child `pulse`
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The feed answers the path the upgrade check requests with version 99.0.0.
        feed.createContext("/latest-pulse-cli", ex -> {
            byte[] body = "{\"version\":\"99.0.0\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        feed.start();
        try {
            // A child JVM on the same classpath runs the CLI's main class, because PULSE_DL_BASE
            // is read from the environment and Java can't change the current process's
            // environment.
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), PulseCli.class.getName(), "upgrade", "--check")
                    .redirectErrorStream(true);
            pb.environment().put("PULSE_DL_BASE", "http://localhost:" + feed.getAddress().getPort() + "/");
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A development build exits 0 even when the feed is newer, while a release build exits
            // with the update-available code; both print the feed's version.
            assertEquals(PulseVersion.isDev() ? 0 : UpgradeCommand.EXIT_UPDATE_AVAILABLE, p.waitFor(), out);
            assertTrue(out.contains("v99.0.0"), out);
        } finally {
            feed.stop(0);
        }
    }

    @Test
    void serverStopLeavesAProcessThatNowHoldsTheRecordedPid() throws Exception {
        // An unrelated sleep process whose pid is recorded as if it were the server on port 9090.
        Process other = new ProcessBuilder("sleep", "60").start();
        try {
            LocalDevServer.writePidFile(tmp, other.pid(), 9090);
            CliRun stop = CliRun.of("server", "stop", "--data-dir", tmp.toString());
            assertEquals(0, stop.code());
            // stop must leave that process running and only clear the stale pid record.
            assertTrue(other.isAlive(), stop.out());
            assertTrue(LocalDevServer.readPid(tmp).isEmpty(), "the stale record is cleared");
        } finally {
            // The sleep process is killed whatever the assertions did.
            other.destroyForcibly();
        }
    }
}
