package com.cydato.pulse.cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command groups that work without a server: help, new, explain, manifest, completion. */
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
        assertEquals(2, CliRun.of("no-such-command").code());
    }

    @Test
    void newThenExplainAndManifestExportDescribeTheSamePlan() throws Exception {
        Path app = tmp.resolve("orders");
        assertEquals(0, CliRun.of("new", "orders", "--dir", app.toString()).code());
        assertTrue(Files.exists(app.resolve("pulse.yaml")));

        CliRun explain = CliRun.of("explain", app.toString());
        assertEquals(0, explain.code(), explain.err());
        assertTrue(explain.out().startsWith("App orders"), explain.out());
        assertTrue(explain.out().contains("/api/pulse/ingest/orders/in"), explain.out());

        CliRun json = CliRun.of("explain", app.toString(), "-o", "json");
        assertTrue(json.out().contains("\"app\" : \"orders\""), json.out());

        CliRun manifest = CliRun.of("manifest", "export", app.toString());
        assertEquals(0, manifest.code());
        assertTrue(manifest.out().contains("orders"), manifest.out());

        // not a directory: a usage error
        assertEquals(2, CliRun.of("explain", tmp.resolve("missing").toString()).code());
    }

    @Test
    void explainRejectsADeclaredStageWithoutEngine() throws Exception {
        Files.writeString(tmp.resolve("pulse.yaml"), "name: bad\nstages:\n  - name: enrich\n");
        CliRun r = CliRun.of("explain", tmp.toString());
        assertEquals(2, r.code());
        assertTrue(r.err().contains("needs an 'engine'"), r.err());
    }

    @Test
    void secretsStayLocalAndCompletionCoversTheTree() {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.toString());
        try {
            assertEquals(0, CliRun.of("secret", "set", "DB_PASS", "s3cret").code());
            CliRun list = CliRun.of("secret", "list");
            assertTrue(list.out().contains("DB_PASS") && !list.out().contains("s3cret"), list.out());
            assertTrue(Files.exists(tmp.resolve(".pulse/secrets.json")));
            assertEquals(0, CliRun.of("secret", "rm", "DB_PASS").code());
            assertTrue(!CliRun.of("secret", "list").out().contains("DB_PASS"));
        } finally {
            System.setProperty("user.home", home);
        }
        CliRun bash = CliRun.of("completion", "bash");
        assertEquals(0, bash.code());
        assertTrue(bash.out().contains("explain") && bash.out().contains("dev"), "completion lists every command");
    }
}
