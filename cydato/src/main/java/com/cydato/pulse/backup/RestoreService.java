package com.cydato.pulse.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.PulseVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-flight restore of H2 database files.
 *
 * <p>Lifecycle of a restore:
 * <ol>
 *   <li>{@link #stageFromLocalSnapshot} or {@link #stageFromUploadedZip}
 *       extracts the snapshot's per-DB H2 backup zips to
 *       {@code <backupDir>/.pending-restore/stage/<dbName>/<dbName>.mv.db}
 *       and writes {@code .pending-restore/marker.json}.</li>
 *   <li>{@link #applyPending} asserts version compatibility (snapshot's
 *       pulseVersion ≤ runtime), moves each staged file into place via
 *       atomic rename, and clears the pending directory.</li>
 * </ol>
 *
 * <p>A snapshot taken by a newer Pulse than the runtime is refused.
 * Staged databases that are not registered, whose staged file is
 * missing, or whose target path changed are skipped and reported in
 * {@link ApplyResult#skippedDatabases()}.
 */
public final class RestoreService {

    private static final Logger log = LoggerFactory.getLogger(RestoreService.class);
    private static final String PENDING_DIR = ".pending-restore";
    private static final String MARKER_FILE = "marker.json";
    private static final String STAGE_DIR = "stage";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path backupDir;
    private final Path pendingDir;

    public RestoreService(Path backupDir) {
        // The path is made absolute so that every staged and target path stored in the marker is
        // absolute and can be compared at apply.
        this.backupDir = Objects.requireNonNull(backupDir, "backupDir").toAbsolutePath();
        this.pendingDir = this.backupDir.resolve(PENDING_DIR);
    }

    /** Options for a stage call — whether a partial restore is allowed. */
    public record StageOptions(boolean allowPartial) {
        public static StageOptions strict() { return new StageOptions(false); }
    }

    public record StageResult(
        String snapshotId,
        List<String> stagedDatabases,
        List<String> missingDatabases,
        String snapshotVersion,
        Instant stagedAt) {}

    public record ApplyResult(
        boolean applied,
        String snapshotId,
        List<String> restoredDatabases,
        List<String> skippedDatabases,
        String error,
        Instant appliedAt) {

        public static ApplyResult noop() {
            // Not applied and no error: this is how "nothing pending" is told apart from a refused
            // apply.
            return new ApplyResult(false, null, List.of(), List.of(), null, null);
        }
    }

    /** What the .pending-restore/marker.json carries. */
    public record RestoreMarker(
        String snapshotId,
        String triggeredBy,
        Instant triggeredAt,
        String snapshotVersion,
        String sourceType,
        List<StagedDatabase> databases) {}

    public record StagedDatabase(
        String name,
        String stagedMvDbPath,
        String targetMvDbPath) {}

    // ─── Stage from local snapshot ───────────────────────────────────

    /**
     * Stages a snapshot that already lives on the local filesystem.
     * Extracts the {@code .mv.db} entry of each per-DB H2 backup zip
     * and writes a marker file.
     *
     * @param snapshotFolder path of the snapshot folder
     * @param triggeredBy user identifier recorded in the marker
     * @param options strict {@link StageOptions#strict()} fails the stage
     *                if any registered DB lacks a backup zip in the
     *                snapshot. With {@code allowPartial} the stage goes on
     *                and reports the missing DBs in
     *                {@link StageResult#missingDatabases()}.
     * @return the snapshotId plus stage outcome
     */
    public synchronized StageResult stageFromLocalSnapshot(
            Path snapshotFolder,
            List<BackupService.DatabaseRegistration> targets,
            String triggeredBy,
            StageOptions options) throws IOException {
        Objects.requireNonNull(snapshotFolder, "snapshotFolder");
        Objects.requireNonNull(targets, "targets");
        Objects.requireNonNull(options, "options");
        if (!Files.isDirectory(snapshotFolder)) {
            throw new IOException("Snapshot folder not found: " + snapshotFolder);
        }
        Path manifest = snapshotFolder.resolve("manifest.json");
        String snapshotVersion = readManifestVersion(manifest);
        assertVersionCompatible(snapshotVersion);

        // Wipe any previous staged work — single restore at a time.
        clearPendingStaging();
        Files.createDirectories(stageRoot());

        List<StagedDatabase> staged = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (BackupService.DatabaseRegistration db : targets) {
            Path zipPath = snapshotFolder.resolve(db.name() + ".zip");
            if (!Files.isRegularFile(zipPath)) {
                missing.add(db.name());
                continue;
            }
            Path targetDir = stageRoot().resolve(db.name());
            Files.createDirectories(targetDir);
            Path stagedFile = extractH2BackupZip(zipPath, targetDir, db.name());
            Path targetMvDb = resolveTargetMvDbPath(db);
            staged.add(new StagedDatabase(
                db.name(),
                stagedFile.toAbsolutePath().toString(),
                targetMvDb.toAbsolutePath().toString()));
        }

        // Strict mode: any missing DB → refuse unless partial is allowed.
        if (!missing.isEmpty() && !options.allowPartial()) {
            // The staging is cleared on refusal, so a failed strict stage leaves no marker and no
            // files behind.
            clearPendingStaging();
            throw new IOException("Snapshot is missing " + missing.size()
                + " database(s) required by this install: " + missing
                + ". Refuse partial restore (use allowPartial to override).");
        }

        if (staged.isEmpty()) {
            clearPendingStaging();
            throw new IOException("Snapshot contains no matching database files.");
        }

        // For uploads this is the name of the temp folder or of its single subfolder, not a name
        // chosen by the caller.
        String snapshotId = snapshotFolder.getFileName().toString();
        writeMarker(new RestoreMarker(
            snapshotId, triggeredBy, Instant.now(), snapshotVersion,
            "local", staged));
        log.info("Restore staged from {} — {} database(s) ready (pending next startup)",
            snapshotId, staged.size());
        // stagedAt comes from a separate Instant.now() call, so it can differ slightly from the
        // triggeredAt stored in the marker.
        return new StageResult(snapshotId,
            staged.stream().map(StagedDatabase::name).toList(),
            missing, snapshotVersion, Instant.now());
    }

    // ─── Stage from uploaded zip ────────────────────────────────────

    /**
     * Same as {@link #stageFromLocalSnapshot} but treats {@code zipStream}
     * as a snapshot bundle. Extracts to a tempdir under backupDir then
     * defers to the local-snapshot path.
     */
    public synchronized StageResult stageFromUploadedZip(
            InputStream zipStream,
            List<BackupService.DatabaseRegistration> targets,
            String triggeredBy,
            StageOptions options) throws IOException {
        Objects.requireNonNull(zipStream, "zipStream");
        Files.createDirectories(backupDir);
        // The temp folder is a sibling of pendingDir rather than inside it, so the
        // clearPendingStaging call in stageFromLocalSnapshot does not delete the upload while it
        // is being staged.
        Path tempSnapshotRoot = Files.createTempDirectory(backupDir, ".upload-");
        try {
            try (ZipInputStream zis = new ZipInputStream(zipStream)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName().replace('\\', '/');
                    // Any name containing "..", even "a..b", is refused. The normalize and
                    // startsWith check below is a second guard.
                    if (name.contains("..") || name.startsWith("/")) {
                        throw new IOException("Upload zip contains unsafe path: " + name);
                    }
                    Path target = tempSnapshotRoot.resolve(name).normalize();
                    if (!target.startsWith(tempSnapshotRoot)) {
                        throw new IOException("Zip entry escapes staging root: " + name);
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        // Copying from zis reads only the current entry. If an entry name repeats,
                        // the later copy overwrites the earlier one.
                        Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    zis.closeEntry();
                }
            }
            // The zip may either contain the snapshot directly at root,
            // or a single snapshot subfolder. Resolve.
            Path root = tempSnapshotRoot;
            // Two layouts are accepted: manifest.json at the zip root, or exactly one top-level
            // folder that holds it. Anything else is rejected, including two folders or a lone
            // folder without a manifest.
            if (!Files.isRegularFile(root.resolve("manifest.json"))) {
                try (Stream<Path> children = Files.list(tempSnapshotRoot)) {
                    List<Path> dirs = children.filter(Files::isDirectory).toList();
                    if (dirs.size() == 1 && Files.isRegularFile(dirs.get(0).resolve("manifest.json"))) {
                        root = dirs.get(0);
                    } else {
                        throw new IOException("Uploaded zip has no manifest.json at root");
                    }
                }
            }
            // Calling this synchronized method from inside another synchronized method on the same
            // instance works because Java monitors are reentrant.
            return stageFromLocalSnapshot(root, targets, triggeredBy, options);
        } finally {
            // Stage has extracted the per-DB files — clean up the temp.
            try { deleteTree(tempSnapshotRoot); } catch (IOException e) {
                log.debug("Failed to clean upload temp {}: {}", tempSnapshotRoot, e.getMessage());
            }
        }
    }

    // ─── Marker introspection ───────────────────────────────────────

    public synchronized Optional<RestoreMarker> pending() {
        Path marker = pendingDir.resolve(MARKER_FILE);
        if (!Files.isRegularFile(marker)) return Optional.empty();
        try {
            return Optional.of(readMarker(marker));
        } catch (IOException e) {
            log.warn("Ignoring unreadable restore marker at {}: {}", marker, e.getMessage());
            return Optional.empty();
        }
    }

    public synchronized boolean cancelPending() {
        // Returns true whenever the directory exists, even if it holds no marker.
        if (!Files.isDirectory(pendingDir)) return false;
        try {
            deleteTree(pendingDir);
            return true;
        } catch (IOException e) {
            log.warn("Failed to cancel pending restore: {}", e.getMessage());
            return false;
        }
    }

    // ─── Apply pending ──────────────────────────────────────────────

    /**
     * Moves each staged DB file to its target location (atomic rename).
     * After the moves, deletes the pending-restore directory.
     *
     * <p>An {@link IOException} from a move leaves the marker in place.
     */
    public synchronized ApplyResult applyPending(List<BackupService.DatabaseRegistration> targets) throws IOException {
        Objects.requireNonNull(targets, "targets");
        Path marker = pendingDir.resolve(MARKER_FILE);
        // Without a marker nothing is applied, even if staged files exist.
        if (!Files.isRegularFile(marker)) return ApplyResult.noop();
        RestoreMarker rm;
        try {
            rm = readMarker(marker);
        } catch (IOException e) {
            // Malformed marker == untrustworthy state. Don't apply.
            log.error("Refusing to apply a malformed restore marker: {}", e.getMessage());
            // The pending directory is left in place here. It stays until cancelPending or a new
            // stage replaces it, and every later apply returns this same error.
            return new ApplyResult(false, null, List.of(), List.of(),
                "malformed marker: " + e.getMessage(), Instant.now());
        }

        // Re-assert version compatibility — if the runtime got
        // downgraded between stage and apply, refuse.
        assertVersionCompatible(rm.snapshotVersion());

        // Build target-by-name lookup so we can verify the registered
        // DB still exists at the expected path.
        java.util.Map<String, Path> expectedTargets = new java.util.LinkedHashMap<>();
        for (BackupService.DatabaseRegistration db : targets) {
            expectedTargets.put(db.name(), resolveTargetMvDbPath(db).toAbsolutePath());
        }

        List<String> restored = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (StagedDatabase sd : rm.databases()) {
            Path expected = expectedTargets.get(sd.name());
            Path stagedFile = Path.of(sd.stagedMvDbPath());
            // The staged-file check runs before the registration check. A name that is both
            // unregistered and missing its file is reported as a missing file.
            if (!Files.isRegularFile(stagedFile)) {
                skipped.add(sd.name() + " (staged file missing)");
                continue;
            }
            if (expected == null) {
                skipped.add(sd.name() + " (not registered on this install)");
                continue;
            }
            // This compares the string forms of absolute paths without normalizing them. Two
            // spellings of the same location count as drift.
            if (!expected.toString().equals(Path.of(sd.targetMvDbPath()).toAbsolutePath().toString())) {
                // Path drift between stage and apply: the staged file
                // is for a different target.
                skipped.add(sd.name() + " (target path drifted — safer to abort)");
                continue;
            }
            Files.createDirectories(expected.getParent());
            // With ATOMIC_MOVE the move throws if an atomic rename is not possible, for example
            // when stage and target are on different file stores. Databases moved before such a
            // failure stay moved. A later apply reports them as "staged file missing".
            Files.move(stagedFile, expected,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            restored.add(sd.name());
            log.info("Restored database file: {} → {}", sd.name(), expected);
        }

        // Clean up the staging dir — the marker is consumed.
        deleteTree(pendingDir);

        if (restored.isEmpty()) {
            return new ApplyResult(false, rm.snapshotId(), restored, skipped,
                "no database files restored — marker skipped or invalid",
                Instant.now());
        }
        log.info("Restore applied: snapshot={} restored={} skipped={}",
            rm.snapshotId(), restored, skipped);
        return new ApplyResult(true, rm.snapshotId(), restored, skipped, null, Instant.now());
    }

    // ─── Helpers ──────────────────────────────────────────────────────

    private Path stageRoot() {
        return pendingDir.resolve(STAGE_DIR);
    }

    private void writeMarker(RestoreMarker rm) throws IOException {
        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("snapshotId", rm.snapshotId());
        out.put("triggeredBy", rm.triggeredBy());
        out.put("triggeredAt", rm.triggeredAt().toString());
        out.put("snapshotVersion", rm.snapshotVersion());
        out.put("sourceType", rm.sourceType());
        List<java.util.Map<String, Object>> dbs = new ArrayList<>();
        for (StagedDatabase sd : rm.databases()) {
            java.util.Map<String, Object> e = new java.util.LinkedHashMap<>();
            e.put("name", sd.name());
            e.put("stagedMvDbPath", sd.stagedMvDbPath());
            e.put("targetMvDbPath", sd.targetMvDbPath());
            dbs.add(e);
        }
        out.put("databases", dbs);
        Files.writeString(pendingDir.resolve(MARKER_FILE),
            JSON.writerWithDefaultPrettyPrinter().writeValueAsString(out),
            StandardCharsets.UTF_8);
    }

    private RestoreMarker readMarker(Path file) throws IOException {
        JsonNode root = JSON.readTree(Files.readString(file, StandardCharsets.UTF_8));
        // Missing fields fall back to defaults. An absent snapshotId is rejected below,
        // triggeredBy may be null, triggeredAt defaults to now, a blank version passes the
        // compatibility check, and sourceType defaults to "local".
        String id = root.path("snapshotId").asText("");
        String by = root.path("triggeredBy").asText(null);
        String at = root.path("triggeredAt").asText(null);
        String ver = root.path("snapshotVersion").asText("");
        String src = root.path("sourceType").asText("local");
        List<StagedDatabase> dbs = new ArrayList<>();
        JsonNode arr = root.path("databases");
        if (arr.isArray()) {
            for (JsonNode n : arr) {
                dbs.add(new StagedDatabase(
                    n.path("name").asText(""),
                    n.path("stagedMvDbPath").asText(""),
                    n.path("targetMvDbPath").asText("")));
            }
        }
        if (id.isBlank()) throw new IOException("marker missing snapshotId");
        if (dbs.isEmpty()) throw new IOException("marker has no databases");
        Instant triggeredAt = at == null ? Instant.now() : Instant.parse(at);
        return new RestoreMarker(id, by, triggeredAt, ver, src, dbs);
    }

    private String readManifestVersion(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) {
            throw new IOException("Snapshot manifest not found at " + manifest);
        }
        JsonNode root = JSON.readTree(Files.readString(manifest, StandardCharsets.UTF_8));
        String v = root.path("pulseVersion").asText("");
        // A manifest with no pulseVersion is recorded as the runtime's own version. That value is
        // written into the marker and checked again at apply.
        return v.isBlank() ? PulseVersion.current() : v;
    }

    /**
     * Refuse to restore a snapshot taken by a NEWER Pulse onto an OLDER
     * runtime. Equal versions and older-snapshot/newer-runtime are both
     * allowed.
     */
    private void assertVersionCompatible(String snapshotVersion) throws IOException {
        String current = PulseVersion.current();
        // Dev builds return before any other test, so a snapshot of any version is accepted.
        if (PulseVersion.isDev()) return; // dev builds: no enforcement
        if (snapshotVersion == null || snapshotVersion.isBlank()) {
            // No version to compare against — allow.
            return;
        }
        if (PulseVersion.compare(snapshotVersion, current) > 0) {
            throw new IOException("Snapshot was taken by Pulse " + snapshotVersion
                + " — refuse to restore into the older runtime " + current
                + ". Upgrade Pulse first, then restore.");
        }
    }

    /** Finds the first {@code .mv.db} entry in the zip and writes it to
     *  {@code targetDir/<name>.mv.db}. */
    private Path extractH2BackupZip(Path zipPath, Path targetDir, String name) throws IOException {
        Path output = targetDir.resolve(name + ".mv.db");
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) { zis.closeEntry(); continue; }
                String entryName = entry.getName().replace('\\', '/');
                // Only the first .mv.db entry is used. Any later ones in the same zip are ignored.
                if (entryName.endsWith(".mv.db")) {
                    Files.copy(zis, output, StandardCopyOption.REPLACE_EXISTING);
                    zis.closeEntry();
                    return output;
                }
                zis.closeEntry();
            }
        }
        throw new IOException("H2 backup zip " + zipPath + " does not contain a .mv.db file");
    }

    /** Where the MVStore file of this DB registration lives on disk:
     *  the registered H2 path is the base, the file is {@code <path>.mv.db}. */
    static Path resolveTargetMvDbPath(BackupService.DatabaseRegistration db) {
        // For example, h2Path "data/pulse" with the working directory /opt/app resolves to
        // /opt/app/data/pulse.mv.db.
        Path h2 = Path.of(db.h2Path()).toAbsolutePath();
        String fileName = h2.getFileName().toString() + ".mv.db";
        Path parent = h2.getParent();
        return (parent == null ? Path.of(".").toAbsolutePath() : parent).resolve(fileName);
    }

    private void clearPendingStaging() throws IOException {
        if (Files.isDirectory(pendingDir)) deleteTree(pendingDir);
        // After a failed stage this leaves an empty pendingDir with no marker. In that state
        // pending() is empty but cancelPending() returns true.
        Files.createDirectories(pendingDir);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted. An IOException from a single delete reaches the caller as an
            // IOException.
            try {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try { Files.deleteIfExists(p); }
                    catch (IOException e) { throw new java.io.UncheckedIOException(e); }
                });
            } catch (java.io.UncheckedIOException e) {
                throw e.getCause();
            }
        }
    }

    public Path pendingDir() { return pendingDir; }
    public Path backupDir() { return backupDir; }
}
