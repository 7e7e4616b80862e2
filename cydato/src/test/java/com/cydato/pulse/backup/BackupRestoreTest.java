/*
 * Covers backup and restore for file-based H2 databases, and the signed backup manifest check. One
 * test takes a snapshot, empties the table, stages the snapshot with strict options and applies
 * it, expecting the rows back. Another shows that a run in which every registered database fails
 * leaves nothing in the backup list. The third signs a manifest of SHA-256 digests with Ed25519,
 * checks that verification passes, and then checks that it fails once an artefact changes.
 */
package com.cydato.pulse.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupRestoreTest {

    @TempDir
    Path dir;

    /**
     * Opens a new connection for each call and returns the row count of table t in the database
     * the URL names.
     */
    private static long count(String url) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM t")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void snapshotIsStagedAndAppliedBackOverTheLiveDatabase() throws Exception {
        String h2Path = dir.resolve("db/main").toString();
        // DB_CLOSE_DELAY=-1 keeps the database open after its last connection closes, and
        // FILE_LOCK=NO turns off H2's file lock for this database.
        String url = "jdbc:h2:" + h2Path + ";DB_CLOSE_DELAY=-1;FILE_LOCK=NO";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE t (id INT PRIMARY KEY)");
            st.execute("INSERT INTO t VALUES (1), (2)");
        }
        // The same registration list goes to staging and to applying, so restore knows where each
        // named database lives.
        List<BackupService.DatabaseRegistration> dbs = List.of(new BackupService.DatabaseRegistration("main", h2Path));
        Path snapshot;
        try (BackupService backups = new BackupService(dir, 3)) {
            backups.register("main", h2Path);
            snapshot = backups.backup();
        }
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("DELETE FROM t");
            // SHUTDOWN closes the database, which DB_CLOSE_DELAY=-1 would otherwise keep open,
            // before the snapshot is applied over its files.
            st.execute("SHUTDOWN");
        }

        RestoreService restore = new RestoreService(dir.resolve("backups"));
        restore.stageFromLocalSnapshot(snapshot, dbs, "test", RestoreService.StageOptions.strict());
        assertTrue(restore.pending().isPresent());
        // The rows deleted after the backup are back: a fresh connection counts two.
        assertTrue(restore.applyPending(dbs).applied());
        assertEquals(2, count(url));
    }

    @Test
    void aRunWhereEveryDatabaseFailsLeavesNoSnapshotToCountTowardRetention() throws Exception {
        try (BackupService backups = new BackupService(dir, 3)) {
            // The path names no existing database, so the run throws and must leave no snapshot
            // behind that retention would count.
            backups.register("main", dir.resolve("db/missing").toString());
            assertThrows(SQLException.class, backups::backup);
            assertTrue(backups.listBackups().isEmpty());
        }
    }

    @Test
    void signedManifestGuardsEveryArtefact() throws Exception {
        Path art = Files.writeString(dir.resolve("main.zip"), "data");
        // The manifest maps the artefact's file name to the lowercase hex SHA-256 of its bytes;
        // the signature covers the manifest file's exact bytes.
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("data".getBytes(StandardCharsets.UTF_8)));
        Path manifest = Files.writeString(dir.resolve("manifest.json"), "{\"artefacts\":{\"main.zip\":\"" + hex + "\"}}");
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(kp.getPrivate());
        s.update(Files.readAllBytes(manifest));
        Path sig = Files.write(dir.resolve("manifest.sig"), s.sign());
        // The public key is written as PEM: MIME base64 of its X.509 encoding between the standard
        // markers.
        Path pem = Files.writeString(dir.resolve("pub.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");

        assertEquals(hex, BackupManifestVerifier.verify(manifest, sig, pem, dir).artefacts().get("main.zip"));
        // Changing the artefact after signing leaves the manifest and signature intact but breaks
        // the digest match, so verification must throw.
        Files.writeString(art, "tampered");
        assertThrows(BackupManifestVerifier.BackupVerificationException.class,
                () -> BackupManifestVerifier.verify(manifest, sig, pem, dir));
    }
}
