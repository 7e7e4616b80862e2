/*
 * Drives the CLI against one dev server shared by every test in the class. startServer redirects
 * user.home to a temp folder, turns off the update check through a config file in the data
 * directory, picks a free port and starts the server through the CLI; stopServer stops it and
 * restores user.home. The static fields carry the home, data folder, port and base URL from setup
 * into the tests. Commands run in-process through CliRun, mostly through ok, which fails on any
 * nonzero exit and shows stderr. Tests share server state, so each uses its own names for what it
 * creates; one test starts a separate server in a child process.
 */
package com.cydato.pulse.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The `pulse` command groups against a real Pulse server, started (and stopped) by the CLI's own
 * `server start --dev` / `server stop`, which also logs the CLI in. Credentials land in a
 * temporary user.home.
 */
class PulseCliServerTest {

    /**
     * Saved so that stopServer can restore the real home after the class.
     */
    static String previousHome;
    static Path home;
    static Path data;
    /**
     * The dev server's URL, which profile, env and login checks compare against.
     */
    static String base;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        previousHome = System.getProperty("user.home");
        home = Files.createTempDirectory("pulse-cli-home");
        System.setProperty("user.home", home.toString());
        // The data folder sits inside the temp home; devPassword and the logs and backup tests
        // read files from it.
        data = home.resolve("data");
        // No update check against the public release feed from a test.
        Files.createDirectories(data);
        Files.writeString(data.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        // Binding port 0 and closing the socket yields a free port number to give the server.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        base = "http://localhost:" + port;
        CliRun start = CliRun.of("server", "start", "--dev", "--port", String.valueOf(port),
                "--data-dir", data.toString(), "--timeout", "180");
        assertEquals(0, start.code(), start.err());
    }

    @AfterAll
    static void stopServer() {
        try {
            // Stopping the server is asserted, but the finally block still restores user.home if
            // that assertion fails.
            assertEquals(0, CliRun.of("server", "stop", "--data-dir", data.toString()).code());
        } finally {
            System.setProperty("user.home", previousHome);
        }
    }

    /**
     * Runs a command and fails the test on any nonzero exit, naming the command and its stderr.
     */
    static CliRun ok(String... args) {
        CliRun r = CliRun.of(args);
        assertEquals(0, r.code(), "pulse " + String.join(" ", args) + ": " + r.err());
        return r;
    }

    @Test
    void loginProfilesOrgsWhoamiAndLogout() throws Exception {
        // Starting the dev server logged the CLI in, so whoami reports a local user, a stored
        // token and the same remote user.
        CliRun who = ok("whoami", "-o", "json");
        assertTrue(who.out().contains("\"localUsername\" : \"dev\""), who.out());
        assertTrue(who.out().contains("\"hasToken\" : true"), who.out());
        assertTrue(who.out().contains("\"remoteUsername\" : \"dev\""), who.out());
        assertTrue(ok("profiles", "list").out().contains(base), "profile points at the dev server");
        ok("orgs", "list");
        assertTrue(ok("env").out().contains(base));

        // A wrong password exits 1; the correct one, read from the data folder's file, adds a
        // second profile.
        assertEquals(1, CliRun.of("login", "--server", base, "-u", "dev", "-p", "wrong", "--profile", "second").code());
        ok("login", "--server", base, "-u", "dev", "-p", devPassword(), "--profile", "second");
        assertTrue(ok("profiles", "list").out().contains("second"));
        // Switching back to the default profile before logging out of the second keeps later
        // commands on the default profile.
        ok("profiles", "use", "default");
        assertTrue(ok("logout", "--profile", "second").out().contains("Logged out from profile second"));
        assertFalse(ok("profiles", "list").out().contains("second"));
    }

    @Test
    void agentsCreateListGetStopStartDelete() throws Exception {
        Path spec = home.resolve("agent.yaml");
        // A minimal agent spec: a name and a rule-based engine.
        Files.writeString(spec, "name: cli-agent\nengineType: rule-based\n");
        ok("agents", "create", "-f", spec.toString());
        assertTrue(ok("agents", "list").out().contains("cli-agent"));
        assertTrue(ok("agents", "get", "cli-agent", "-o", "json").out().contains("cli-agent"));
        ok("agents", "stop", "cli-agent");
        ok("agents", "start", "cli-agent");
        ok("agents", "delete", "cli-agent", "--yes");
        assertFalse(ok("agents", "list").out().contains("cli-agent"));
        // A missing spec file is a usage error and exits 2.
        assertEquals(2, CliRun.of("agents", "create", "-f", home.resolve("none.yaml").toString()).code());
    }

    @Test
    void metricsListAndAgentShowARunningStreamingAgent() throws Exception {
        Path spec = home.resolve("stream-agent.yaml");
        // A streaming agent with a single filter whose condition is always true, so one published
        // event should be counted once.
        Files.writeString(spec, "name: cli-stream\nengineType: stream\ninputTopic: cs-in\noutputTopic: cs-out\n"
                + "config:\n  operators:\n    - type: filter\n      condition: \"true\"\n");
        ok("agents", "create", "-f", spec.toString());
        ok("agents", "start", "cli-stream");
        ok("events", "publish", "--topic", "cs-in", "--value", "{\"id\":\"a\"}");
        // The loop polls the agent's metrics every 200 ms for up to 15 seconds until the all-time
        // count reaches 1; if it times out, the assertion after the loop reports the last output.
        long end = System.currentTimeMillis() + 15_000;
        String agent;
        do {
            Thread.sleep(200);
            agent = CliRun.of("metrics", "agent", "cli-stream", "-o", "json").out();
        } while (!agent.contains("\"totalEventsAllTime\" : 1") && System.currentTimeMillis() < end);
        assertTrue(agent.contains("\"totalEventsAllTime\" : 1"), agent);
        String list = ok("metrics", "list").out();
        // The metrics list must show the agent and its output topic.
        assertTrue(list.contains("cli-stream") && list.contains("cs-out"), list);
    }

    @Test
    void pipelinesDeployListGetDelete() throws Exception {
        Path spec = home.resolve("pipeline.yaml");
        // A one-node pipeline with a single rule-based agent step.
        Files.writeString(spec, "name: cli-pipe\nnodes:\n  - type: agent\n    subType: rule-based\n    label: step1\n");
        ok("pipelines", "deploy", "-f", spec.toString());
        assertTrue(ok("pipelines", "list").out().contains("cli-pipe"));
        ok("pipelines", "get", "cli-pipe");
        ok("pipelines", "delete", "cli-pipe", "--yes");
        assertFalse(ok("pipelines", "list").out().contains("cli-pipe"));
    }

    /**
     * Reads the password field from .pulse-dev.json in the shared data folder.
     */
    static String devPassword() throws Exception {
        return (String) new ObjectMapper().readValue(data.resolve(".pulse-dev.json").toFile(), Map.class).get("password");
    }

    @Test
    void usersAndRoles() throws Exception {
        // a password login stores the active org, which the role commands address
        ok("login", "--server", base, "-u", "dev", "-p", devPassword());
        ok("users", "create", "--username", "carol", "--password", "Carol-pass-123");
        assertTrue(ok("users", "list").out().contains("carol"));
        assertTrue(ok("roles", "list").out().contains("Owner"));
        ok("users", "get-roles", "dev");
        Path idp = home.resolve("idp.yaml");
        Files.writeString(idp, "protocol: OIDC\nissuerUrl: http://localhost:1/issuer\nclientId: cli-client\nclientSecret: s3cret\n");
        ok("sso", "set", "-f", idp.toString());
        String sso = ok("sso", "get").out();
        // sso get must show the client id but not the stored client secret.
        assertTrue(sso.contains("cli-client") && !sso.contains("s3cret"), sso);
        ok("sso", "delete", "--yes");
        // Once the provider is deleted, get exits 4.
        assertEquals(4, CliRun.of("sso", "get").code());
        ok("users", "delete", "carol", "--yes");
        assertFalse(ok("users", "list").out().contains("carol"));
    }

    @Test
    void deployAndDevShipAppsFromTheirFoldersThenAppListShowsThem() throws Exception {
        Path scorer = app("scorer");
        ok("deploy", scorer.toString(), "--no-sdk", "--no-openapi");
        assertTrue(ok("app", "gen-client", "--app", "scorer", "--lang", "ts").out().contains("class ScorerClient"));
        // Deploy records the app's ingress details in .pulse/ingress.json inside the app folder.
        assertTrue(Files.readString(scorer.resolve(".pulse/ingress.json")).contains("\"app\" : \"scorer\""));
        // dev reuses the running server (re-logging in), deploys once and stops: --no-watch
        ok("dev", app("tagger").toString(), "--no-watch", "--port", String.valueOf(port),
                "--data-dir", data.toString());
        String apps = ok("app", "list").out();
        assertTrue(apps.contains("scorer") && apps.contains("tagger"), apps);
        // the deployed app's ingress takes events with its secret and refuses a wrong one
        Path event = home.resolve("event.json");
        Files.writeString(event, "{\"text\":\"hi\"}");
        // events send takes the event file and the app folder; with the folder's own secret the
        // ingress accepts the event, and a wrong secret exits 1.
        assertTrue(ok("events", "send", event.toString(), scorer.toString()).out().contains("\"accepted\":true"));
        assertEquals(1, CliRun.of("events", "send", event.toString(), scorer.toString(), "--secret", "wrong").code());
    }

    @Test
    void aStreamingStageScaffoldedByNewDeploysWithItsAggregations() throws Exception {
        Path dir = home.resolve("shop");
        // Scaffolds an app with a streaming stage named totals; its pulse.yaml holds the operators
        // block that is lifted out below.
        ok("new", "shop", "--stage", "streaming:totals", "--dir", dir.toString());
        String yaml = Files.readString(dir.resolve("pulse.yaml"));
        String operators = yaml.substring(yaml.indexOf("    operators:"));
        assertTrue(operators.contains("countWhere("), operators);
        Path spec = home.resolve("totals.yaml");
        // The operators block is taken from its header to the end of the file, and every line
        // starting with four spaces loses two of them. This moves "    operators:" to "
        // operators:" so it nests under config in a standalone agent spec.
        Files.writeString(spec, "name: totals\nengineType: streaming\nconfig:\n" + operators.replaceAll("(?m)^    ", "  "));
        ok("agents", "create", "-f", spec.toString());
        ok("deploy", dir.toString(), "--no-sdk", "--no-openapi");
    }

    @Test
    void legacyServerModeKeepsServingUntilStopped() throws Exception {
        // Uses its own data folder and port, apart from the shared server.
        Path dir = Files.createTempDirectory("pulse-legacy");
        Files.writeString(dir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        int legacyPort;
        try (ServerSocket s = new ServerSocket(0)) { legacyPort = s.getLocalPort(); }
        // Runs the plain server command in a child JVM with output sent to server.out, to check
        // that it keeps serving instead of exiting once started.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PulseCli.class.getName(), "server",
                "--port", String.valueOf(legacyPort), "--data-dir", dir.toString(), "--headless")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
        try {
            long deadline = System.currentTimeMillis() + 180_000;
            // Waits up to 180 seconds for the server to answer, failing early with its output if
            // the process dies.
            while (!LocalDevServer.isRunning("http://localhost:" + legacyPort) && System.currentTimeMillis() < deadline) {
                assertTrue(server.isAlive(), Files.readString(dir.resolve("server.out")));
                Thread.sleep(500);
            }
            // Three seconds after it first answers, the server must still be alive and answering.
            Thread.sleep(3000);
            assertTrue(server.isAlive(), "the server stopped after start: " + Files.readString(dir.resolve("server.out")));
            assertTrue(LocalDevServer.isRunning("http://localhost:" + legacyPort));
        } finally {
            server.destroy();
            // Waiting for the child to exit after destroy makes sure it is gone before the test
            // returns.
            server.waitFor();
        }
    }

    @Test
    void quickstartReusesTheServerAndLogsShowIt() throws Exception {
        // an existing app folder skips the scaffold (whose JS handler needs the javy toolchain to build)
        Path dir = app("qs");
        Files.writeString(dir.resolve("sample.json"), "{\"text\":\"hi\"}");
        // quickstart, given the shared server's port and data folder, must reuse that server and
        // process sample.json.
        CliRun qs = ok("quickstart", "qs", "--dir", dir.toString(), "--port", String.valueOf(port),
                "--data-dir", data.toString());
        assertTrue(qs.out().contains("Reusing the Pulse already running") && qs.out().contains("processed the sample event"), qs.out());
        // -n 100000 reads far enough back in the server log to reach the startup line about the
        // instance lock.
        assertTrue(ok("logs", "--data-dir", data.toString(), "-n", "100000").out().contains("Acquired instance lock"));
    }

    /**
     * Writes a minimal app folder under the temp home, with one rule-based stage named tag.
     */
    static Path app(String name) throws Exception {
        Path dir = home.resolve(name);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("pulse.yaml"),
                "name: " + name + "\nstages:\n  - name: tag\n    engine: rule-based\n");
        return dir;
    }

    @Test
    void eventsAuditConnectorsToolsAndRestoreUpload() throws Exception {
        ok("events", "publish", "--topic", "cli-topic", "--key", "k1", "--value", "hello");
        // tail prints each event as "[key] value".
        assertTrue(ok("events", "tail", "--topic", "cli-topic").out().contains("[k1] hello"));
        assertTrue(ok("connectors", "list", "--kind", "sink").out().contains("webhook"));
        ok("connectors", "get", "webhook");
        assertTrue(ok("plugins", "tools").out().length() > 0);
        // An unknown category exits 4.
        assertEquals(4, CliRun.of("observability", "events", "NO_SUCH_CATEGORY").code());
        assertTrue(ok("observability", "events").out().contains("AGENT_LIFECYCLE"));

        // The JSON output carries the label inside an escaped string, so the expected keys are
        // backslash-quoted.
        assertTrue(ok("backup", "create", "--label", "nightly", "-o", "json").out().contains("\\\"label\\\":\\\"nightly\\\""));
        CliRun list = ok("backup", "list", "-o", "json");
        // The size field must start with a nonzero digit, so the listed backup is not empty.
        assertTrue(list.out().matches("(?s).*\"size\" : [1-9].*"), list.out());
        assertTrue(ok("audit", "--action", "BACKUP_CREATE", "--user", "dev").out().contains("BACKUP_CREATE"));
        Path manifest;
        try (var files = Files.walk(data)) {
            // Searches the whole data folder for the manifest.json whose parent folder name starts
            // with "pulse-backup-".
            manifest = files.filter(p -> p.endsWith("manifest.json")
                    && p.getParent().getFileName().toString().startsWith("pulse-backup-")).findFirst().orElseThrow();
        }
        // A signature file with arbitrary content is written next to the manifest, and upload must
        // still report the backup as staged.
        Files.writeString(Path.of(manifest + ".sig"), "sig");
        assertTrue(ok("restore", "upload", manifest.toString()).out().contains("staged"));
    }

    @Test
    void settingsAndOperations() {
        ok("llm", "set", "--provider", "ollama", "--model", "cli-test-model");
        // After setting the provider and model, show must report the model.
        assertTrue(ok("llm", "show").out().contains("cli-test-model"));
        assertTrue(ok("fn", "languages").out().length() > 0);
        ok("backup", "list");
        ok("metrics", "list");
        ok("plugins", "list");
        ok("credentials", "list");
        ok("dataplane", "status");
        ok("cluster", "status");
        ok("observability", "cluster");
        // Filtering templates by the streaming engine must include alert-noise-reducer.
        assertTrue(ok("templates", "list", "--engine", "streaming").out().contains("alert-noise-reducer"));
        ok("packs", "list");
        // Only doctor's report is checked, for its Pulse Server section; its exit code is not
        // asserted.
        assertTrue(CliRun.of("doctor").out().contains("Pulse Server"));
    }
}
