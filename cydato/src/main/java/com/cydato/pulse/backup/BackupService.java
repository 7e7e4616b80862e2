package com.cydato.pulse.backup;

import com.cydato.pulse.PulseVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hot, in-process database backup service.
 * <p>
 * Uses {@code BACKUP TO '<path>'} via a scratch H2 connection that is opened
 * with {@code IFEXISTS=TRUE;DB_CLOSE_DELAY=-1;FILE_LOCK=NO}.
 * <p>
 * Each backup lands in a timestamped sub-folder under {@code <dataDir>/backups/}
 * and contains a {@code manifest.json} plus one zip per database. Retention
 * keeps the most recent {@code retainCount} backup folders.
 */
public final class BackupService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    /**
     * Fixed-width stamps sort by name in time order, which listBackups relies on. With one-second
     * resolution, two backups in the same second resolve to the same folder.
     */
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    public record DatabaseRegistration(String name, String h2Path) {
        public DatabaseRegistration {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(h2Path, "h2Path");
        }
    }

    private final Path backupDir;
    private final int retainCount;
    private final List<DatabaseRegistration> databases = new ArrayList<>();
    private final ScheduledExecutorService scheduler;
    private volatile ScheduledFuture<?> scheduled;

    public BackupService(Path dataDir, int retainCount) {
        Objects.requireNonNull(dataDir, "dataDir");
        // Must be positive; retention keeps this many newest folders.
        if (retainCount <= 0) {
            throw new IllegalArgumentException("retainCount must be > 0");
        }
        this.backupDir = dataDir.resolve("backups");
        this.retainCount = retainCount;
        try {
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create backup directory " + backupDir, e);
        }
        // A single thread means scheduled runs never overlap. As a daemon it does not keep the JVM
        // alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-backup");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Registers a single H2 database for inclusion in backups, replacing any
     * earlier registration with the same name.
     *
     * @param name   logical name — used inside manifest.json and as the zip file name
     * @param h2Path H2 URL path — JDBC URL is formed
     *               via {@code jdbc:h2:<path>;IFEXISTS=TRUE;DB_CLOSE_DELAY=-1;FILE_LOCK=NO}
     */
    public synchronized void register(String name, String h2Path) {
        // Keeps names unique, so two databases never write the same "<name>.zip".
        databases.removeIf(d -> d.name().equals(name));
        databases.add(new DatabaseRegistration(name, h2Path));
    }

    /** Starts auto-backup scheduling with the given interval (raised to at least 60 seconds). */
    public synchronized void scheduleRecurring(Duration interval) {
        // Re-arming cancels the previous schedule. Passing false lets a backup already in progress
        // finish.
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        // E.g. 30s → 60s. The first run comes one interval after arming, and each later delay
        // counts from the end of the previous run.
        long seconds = Math.max(60L, interval.toSeconds());
        this.scheduled = scheduler.scheduleWithFixedDelay(this::safeRun, seconds, seconds, TimeUnit.SECONDS);
        log.info("Backup scheduler armed — next snapshot in {}s, retain {}", seconds, retainCount);
    }

    /**
     * Catches everything because a task that throws from scheduleWithFixedDelay gets no further
     * runs. If the backup throws, pruning is skipped.
     */
    private void safeRun() {
        try {
            Path snapshot = backup();
            log.info("Backup complete: {}", snapshot);
            int pruned = retainOnly(retainCount);
            if (pruned > 0) {
                log.info("Pruned {} old backup(s)", pruned);
            }
        } catch (Exception e) {
            log.warn("Scheduled backup failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Takes a hot backup of every registered database. Databases whose
     * {@code BACKUP TO} fails are logged and left out of the manifest.
     *
     * @return path to the snapshot folder that was just created
     * @throws IOException if local file system ops fail
     */
    public synchronized Path backup() throws IOException, SQLException {
        return backup(null);
    }

    /** As {@link #backup()}, with a human label written into the manifest (null for none). */
    public synchronized Path backup(String label) throws IOException, SQLException {
        // Formatted in UTC so the literal 'Z' is accurate and ordering is not shifted by local
        // clock changes.
        String stamp = LocalDateTime.ofInstant(Instant.now(), ZoneId.of("UTC")).format(TS);
        Path folder = backupDir.resolve("pulse-backup-" + stamp);
        Files.createDirectories(folder);

        List<String> dumped = new ArrayList<>();
        for (DatabaseRegistration db : List.copyOf(databases)) {
            Path dest = folder.resolve(db.name() + ".zip");
            String url = "jdbc:h2:" + db.h2Path() + ";IFEXISTS=TRUE;DB_CLOSE_DELAY=-1;FILE_LOCK=NO";
            // IFEXISTS=TRUE makes a missing database fail instead of being created empty; it is
            // then left out of the manifest.
            try (Connection c = DriverManager.getConnection(url, "sa", "");
                 Statement st = c.createStatement()) {
                // Single quotes are doubled for the SQL string literal, e.g. a path containing
                // it's becomes it''s.
                String escaped = dest.toAbsolutePath().toString().replace("'", "''");
                st.execute("BACKUP TO '" + escaped + "'");
                dumped.add(db.name());
            } catch (SQLException e) {
                log.warn("Backup failed for database {}: {}", db.name(), e.getMessage());
                // Don't abort — collect what we can.
            }
        }

        // If every registered database failed, the folder is removed so it never counts toward
        // retention.
        if (dumped.isEmpty() && !databases.isEmpty()) {
            deleteTree(folder);
            throw new SQLException("Backup failed for every registered database");
        }
        writeManifest(folder, stamp, dumped, label);
        return folder;
    }

    /**
     * Prunes backups older than the most recent {@code retain} snapshots
     * (by folder timestamp). Returns the number of snapshots removed.
     */
    public synchronized int retainOnly(int retain) throws IOException {
        // Non-positive values delete nothing rather than everything.
        if (retain <= 0) {
            return 0;
        }
        List<Path> folders = listBackups();
        if (folders.size() <= retain) {
            return 0;
        }
        int removed = 0;
        // The list is newest-first, so the tail is the oldest. E.g. 7 folders with retain 5
        // removes indices 5 and 6 and returns 2.
        for (Path p : folders.subList(retain, folders.size())) {
            deleteTree(p);
            removed++;
        }
        return removed;
    }

    /** Returns backup folders sorted newest-first. */
    public synchronized List<Path> listBackups() throws IOException {
        // No backups directory means no backups, not an error.
        if (!Files.isDirectory(backupDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(backupDir)) {
            // Sorting by name is chronological because of the fixed-width stamp; reversing it puts
            // the newest first.
            return stream
                    .filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().startsWith("pulse-backup-"))
                    .sorted(Comparator.comparing(Path::getFileName).reversed())
                    .toList();
        }
    }

    /**
     * Streams the given snapshot folder as a single zip. Pass the folder
     * returned by {@link #backup()} or obtained from {@link #listBackups()}.
     */
    public static void writeZipTo(Path folder, OutputStream out) throws IOException {
        Objects.requireNonNull(folder, "folder");
        Objects.requireNonNull(out, "out");
        // Closing the ZipOutputStream also closes the caller's stream.
        try (ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(folder)) {
            // The IOException is wrapped because the lambda cannot throw checked exceptions. It
            // leaves writeZipTo unchecked.
            walk.filter(Files::isRegularFile).forEach(p -> {
                // Entries are relative to the folder and use '/' separators, as zip names require
                // on any platform.
                String entryName = folder.relativize(p).toString().replace('\\', '/');
                try {
                    zip.putNextEntry(new ZipEntry(entryName));
                    Files.copy(p, zip);
                    zip.closeEntry();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to add " + p + " to zip", e);
                }
            });
        }
    }

    /**
     * Recursively copies {@code src} into {@code dst}, creating directories
     * as needed and replacing existing files.
     */
    public static void copyFolder(Path src, Path dst) throws IOException {
        Objects.requireNonNull(src, "src");
        Objects.requireNonNull(dst, "dst");
        // Files.walk yields src first and parents before children, so each directory exists before
        // its files are copied.
        Files.createDirectories(dst);
        try (Stream<Path> walk = Files.walk(src)) {
            walk.forEach(p -> {
                try {
                    Path rel = src.relativize(p);
                    // Resolving by string also works when src and dst belong to different file
                    // system providers.
                    Path target = dst.resolve(rel.toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Copy failed for " + p, e);
                }
            });
        }
    }

    public Path backupDir() {
        return backupDir;
    }

    public int retainCount() {
        return retainCount;
    }

    public synchronized List<DatabaseRegistration> registeredDatabases() {
        return List.copyOf(databases);
    }

    /**
     * Convenience: builds the default list of databases from a resolved H2
     * path, each suffixed variant derived from the base path.
     */
    public static List<DatabaseRegistration> defaultDatabases(String resolvedDb) {
        Objects.requireNonNull(resolvedDb, "resolvedDb");
        // Only the base entry uses resolvedDb unchanged; the others append a suffix, e.g.
        // "data/pulse" → "data/pulse-audit".
        return List.of(
                new DatabaseRegistration("pulse", resolvedDb),
                new DatabaseRegistration("pulse-audit", resolvedDb + "-audit"),
                new DatabaseRegistration("pulse-events", resolvedDb + "-events"),
                new DatabaseRegistration("pulse-agents", resolvedDb + "-agents"),
                new DatabaseRegistration("pulse-chat", resolvedDb + "-chat"),
                new DatabaseRegistration("pulse-knowledge", resolvedDb + "-knowledge"),
                new DatabaseRegistration("pulse-config-store", resolvedDb + "-config-store"),
                new DatabaseRegistration("pulse-guardian-rules", resolvedDb + "-guardian-rules"),
                new DatabaseRegistration("pulse-dlq", resolvedDb + "-dlq"),
                new DatabaseRegistration("pulse-pipelines", resolvedDb + "-pipelines"),
                new DatabaseRegistration("pulse-uploads", resolvedDb + "-uploads"),
                new DatabaseRegistration("pulse-remote-access", resolvedDb + "-remote-access"),
                new DatabaseRegistration("pulse-schedules", resolvedDb + "-schedules"),
                new DatabaseRegistration("pulse-journey-runs", resolvedDb + "-journey-runs"),
                new DatabaseRegistration("pulse-mcp-installs", resolvedDb + "-mcp-installs"),
                new DatabaseRegistration("pulse-content-sources", resolvedDb + "-content-sources"),
                new DatabaseRegistration("pulse-approvals", resolvedDb + "-approvals"),
                new DatabaseRegistration("pulse-publish-analytics", resolvedDb + "-publish-analytics"),
                new DatabaseRegistration("pulse-resonance", resolvedDb + "-resonance"),
                new DatabaseRegistration("pulse-auth", resolvedDb + "-auth"),
                new DatabaseRegistration("pulse-appdata", resolvedDb + "-appdata"),
                new DatabaseRegistration("pulse-apps", resolvedDb + "-apps"),
                new DatabaseRegistration("pulse-cost", resolvedDb + "-cost"),
                new DatabaseRegistration("pulse-trajectories", resolvedDb + "-trajectories"),
                new DatabaseRegistration("pulse-credential-vault", resolvedDb + "-credential-vault"),
                new DatabaseRegistration("pulse-workspaces", resolvedDb + "-workspaces"));
    }

    @Override
    public synchronized void close() {
        // Cancelling first stops re-arming; shutdownNow then interrupts a backup in progress.
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
        scheduler.shutdownNow();
    }

    // --- internals ----------------------------------------------------

    private void writeManifest(Path folder, String stamp, List<String> dumped, String label) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"timestamp\":\"").append(stamp).append("\",");
        if (label != null) {
            sb.append("\"label\":").append(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(label)).append(',');
        }
        // Taken at write time, so it can be later than the folder stamp after slow dumps.
        sb.append("\"timestampEpoch\":").append(Instant.now().getEpochSecond()).append(',');
        sb.append("\"databases\":[");
        for (int i = 0; i < dumped.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(dumped.get(i)).append('"');
        }
        sb.append("],");
        sb.append("\"pulseVersion\":\"").append(PulseVersion.current()).append("\"");
        sb.append('}');
        Files.writeString(folder.resolve("manifest.json"), sb.toString());
    }

    private static void deleteTree(Path dir) throws IOException {
        // A missing folder is a no-op.
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes children before their parents, e.g. dir/a.zip before dir.
            walk.sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    try { Files.deleteIfExists(p); }
                    catch (IOException e) { throw new RuntimeException(e); }
                });
        }
    }
}
