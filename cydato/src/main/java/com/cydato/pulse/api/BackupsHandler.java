/*
 * Serves the backup management REST routes: listing, creating, inspecting, downloading and
 * deleting backup folders under BackupService's backup directory, and staging restores through an
 * optional RestoreService. Each entry handler first requires a logged-in user from
 * PulseHttpServer. Calls that change state then pass a permission check on the server captured by
 * registerRoutes. Per-id requests are split into an id and an optional action, resolved to a
 * folder inside the backup directory, and dispatched. folderMetadata builds the same JSON row for
 * list, create and single-item reads, and most operations write an AuditStore record before
 * responding.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.backup.BackupService;
import com.cydato.pulse.backup.RestoreService;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST surface for the backup management UI.
 *
 *   GET    /api/pulse/backups              — list backup folders with timestamp + manifest + size
 *   POST   /api/pulse/backups              — kick off a backup-now and return the new backup info
 *   GET    /api/pulse/backups/{id}         — single backup metadata
 *   GET    /api/pulse/backups/{id}/download — stream a zipped backup folder
 *   DELETE /api/pulse/backups/{id}         — delete a backup folder (after auth)
 *   GET    /api/pulse/backups/restore/pending — view pending restore marker
 *   POST   /api/pulse/backups/restore/upload  — upload a backup zip and stage it for the next boot
 *   POST   /api/pulse/backups/{id}/restore    — stage an in-place backup folder for the next boot
 *   DELETE /api/pulse/backups/restore/pending — discard a pending marker
 *
 * Permission contract:
 *   - All endpoints require a logged-in user.
 *   - "Backup now" / "delete backup" require the "backup.run" permission (or legacy admin);
 *     staging or cancelling a restore requires "backup.restore" (or legacy admin).
 *
 * When a {@link RestoreService} is wired (via {@link #BackupsHandler(BackupService,
 * RestoreService, AuditStore)}) the restore routes are registered automatically.
 * Without it, those routes are not registered and the local restore action returns
 * 503 "not enabled".
 */
public final class BackupsHandler {

    private static final Logger log = LoggerFactory.getLogger(BackupsHandler.class);

    /** Cap on multipart upload bodies. */
    private static final long MAX_UPLOAD_BYTES = 2L * 1024L * 1024L * 1024L;

    private final BackupService  backupService;
    /**
     * Besides leaving the restore routes unregistered, a null here makes handlePending,
     * handleUpload and stageFromLocal each answer 503.
     */
    private final RestoreService restoreService;   // null = restore endpoints disabled
    private final AuditStore     auditLog;
    /**
     * Set by registerRoutes and volatile so request threads see it. While it is null, every
     * permission check in this class is skipped and only the login check applies.
     */
    private volatile PulseHttpServer server;

    public BackupsHandler(BackupService backupService,
                          AuditStore auditLog) {
        // Delegates with a null RestoreService, so the restore routes are never registered.
        this(backupService, null, auditLog);
    }

    public BackupsHandler(BackupService backupService,
                          RestoreService restoreService,
                          AuditStore auditLog) {
        this.backupService  = Objects.requireNonNull(backupService, "backupService");
        this.restoreService = restoreService;
        this.auditLog       = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Both the exact collection path and the trailing-slash prefix are registered; handleItem
     * parses whatever follows the slash. The server reference is kept because the permission
     * checks call back into it.
     */
    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/backups",  this::handleCollection);
        server.addRoute("/api/pulse/backups/", this::handleItem);
        if (restoreService != null) {
            server.addRoute("/api/pulse/backups/restore/pending", this::handlePending);
            server.addRoute("/api/pulse/backups/restore/upload",  this::handleUpload);
        }
    }

    // ── Collection ──────────────────────────────────────────────────────────

    void handleCollection(HttpExchange exchange) throws IOException {
        // Login is checked before the method, so an unauthenticated request with any method gets
        // 401 rather than 405.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // The method name is upper-cased before matching, so "get" is accepted as GET; anything
        // other than GET or POST gets 405.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> list(exchange, user);
            case "POST" -> takeNow(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    private void list(HttpExchange exchange, JwtClaims user) throws IOException {
        // Rows keep the order in which listBackups returns the folders.
        List<Path> folders = backupService.listBackups();
        List<Map<String, Object>> rows = folders.stream()
                .map(this::folderMetadata)
                .toList();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("count", rows.size());
        out.put("backups", rows);
        // retainCount and the absolute backupDir let the UI show the pruning limit and where the
        // folders live on disk.
        out.put("retainCount", backupService.retainCount());
        out.put("backupDir", backupService.backupDir().toAbsolutePath().toString());
        // Even the read-only listing is audited, with the row count as detail.
        auditLog.record(user.userId(), "BACKUP_LIST", "count=" + rows.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    private void takeNow(HttpExchange exchange, JwtClaims user) throws IOException {
        // Requires backup.run or legacy admin; when the check fails this method returns without
        // sending a response of its own.
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "backup.run", "/api/pulse/backups")) return;
        try {
            // An optional {"label": "..."} body names the backup in its manifest.
            byte[] raw = exchange.getRequestBody().readAllBytes();
            // An empty body gives a null label. A body without a text "label" field also gives
            // null, because path() yields a missing node and textValue() returns null for missing
            // or non-text nodes. Malformed JSON throws and ends in the 500 branch below.
            String label = raw.length == 0 ? null
                    : new com.fasterxml.jackson.databind.ObjectMapper().readTree(raw).path("label").textValue();
            Path folder = backupService.backup(label);
            // Pruning runs only after the new backup folder exists; the number of folders it
            // removed is audited and returned as "pruned".
            int pruned = backupService.retainOnly(backupService.retainCount());
            auditLog.record(user.userId(), "BACKUP_CREATE",
                    folder.getFileName().toString() + " pruned=" + pruned, true);
            // folderMetadata returns a mutable LinkedHashMap, so "pruned" can be appended; the 201
            // body is the new folder's row plus that count.
            Map<String, Object> meta = folderMetadata(folder);
            meta.put("pruned", pruned);
            PulseHttpServer.sendJsonResponse(exchange, 201, meta);
        } catch (Exception e) {
            log.error("Manual backup failed", e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Backup failed: " + e.getMessage()));
        }
    }

    // ── Per-id endpoints ────────────────────────────────────────────────────

    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Example: /api/pulse/backups/pulse-backup-x/download gives tail
        // "pulse-backup-x/download", id "pulse-backup-x" and action "download"; with no second
        // slash the action is empty. Only the first slash splits, so a tail of "a/b/c" gives
        // action "b/c", which falls to the unknown-action 404.
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/backups/";
        // Rejects the bare prefix "/api/pulse/backups/" with nothing after the slash.
        if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Backup id required"));
            return;
        }
        String tail = path.substring(prefix.length());
        int slash = tail.indexOf('/');
        String id;
        String action;
        if (slash < 0) {
            id = tail;
            action = "";
        } else {
            id = tail.substring(0, slash);
            action = tail.substring(slash + 1);
        }
        // The id ends at the first slash, so it cannot contain one; rejecting blanks, "." and any
        // ".." keeps the id from naming the backup directory itself or its parent.
        if (id.isBlank() || id.contains("..") || id.equals(".")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid backup id"));
            return;
        }
        Path folder = backupService.backupDir().resolve(id);
        // The folder must exist as a directory and, once normalized, still lie under the
        // normalized backup directory. Both failures give the same 404, so a missing id and an id
        // pointing outside look alike to the caller.
        if (!Files.isDirectory(folder) || !folder.normalize().startsWith(backupService.backupDir().normalize())) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Backup not found"));
            return;
        }
        // download and restore check their own HTTP method; an empty action serves metadata on GET
        // and removes the folder on DELETE.
        switch (action) {
            case "download" -> downloadZip(exchange, user, folder, id);
            case "restore"  -> stageFromLocal(exchange, user, folder, id);
            case "" -> {
                switch (exchange.getRequestMethod().toUpperCase()) {
                    case "GET"    -> PulseHttpServer.sendJsonResponse(exchange, 200, folderMetadata(folder));
                    case "DELETE" -> deleteFolder(exchange, user, folder, id);
                    default       -> PulseHttpServer.sendJsonResponse(exchange, 405,
                            Map.of("error", "Method not allowed"));
                }
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown action: " + action));
        }
    }

    // ── Restore routes ──────────────────────────────────────────────────────

    /**
     * GET    /restore/pending — current marker (or none).
     * DELETE /restore/pending — discard the marker (cancels a pending restore).
     */
    void handlePending(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (restoreService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Restore service not enabled"));
            return;
        }
        switch (exchange.getRequestMethod().toUpperCase()) {
            // Reading the marker needs only a login; no permission check runs for GET.
            case "GET" -> {
                Optional<RestoreService.RestoreMarker> pending = restoreService.pending();
                Map<String, Object> body = new LinkedHashMap<>();
                // "pending" is always present as a boolean. The snapshot fields appear only when a
                // marker exists, and databaseCount gives the size of the marker's database list,
                // not the list itself.
                body.put("pending", pending.isPresent());
                pending.ifPresent(m -> {
                    body.put("snapshotId",      m.snapshotId());
                    body.put("triggeredBy",     m.triggeredBy());
                    body.put("triggeredAt",     m.triggeredAt().toString());
                    body.put("snapshotVersion", m.snapshotVersion());
                    body.put("sourceType",      m.sourceType());
                    body.put("databaseCount",   m.databases().size());
                });
                PulseHttpServer.sendJsonResponse(exchange, 200, body);
            }
            case "DELETE" -> {
                // Cancelling requires backup.restore. The audit detail holds the boolean that
                // cancelPending returned, and the response is 200 either way.
                if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "backup.restore",
                        "/api/pulse/backups/restore/pending")) return;
                boolean cancelled = restoreService.cancelPending();
                auditLog.record(user.userId(), "RESTORE_CANCEL",
                        "cancelled=" + cancelled, true);
                PulseHttpServer.sendJsonResponse(exchange, 200,
                        Map.of("cancelled", cancelled));
            }
            default -> PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
        }
    }

    /**
     * POST /restore/upload — multipart upload of a backup zip (or a raw zip
     * body when the request isn't multipart), staged through the restore
     * service. The caller must restart Pulse to actually apply the restore.
     */
    void handleUpload(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (restoreService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Restore service not enabled"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "backup.restore",
                "/api/pulse/backups/restore/upload")) return;

        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Multipart bodies are parsed in memory, capped at MAX_UPLOAD_BYTES.
        try (InputStream body = exchange.getRequestBody()) {
            // Requests that are not multipart, including those with no Content-Type header, pass
            // the request body straight through as the zip stream.
            InputStream zipStream = body;
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                List<MultipartParser.Part> parts =
                        MultipartParser.parse(contentType, body, MAX_UPLOAD_BYTES);
                MultipartParser.Part filePart = null;
                // Only the first part flagged as a file is used; form fields and any later file
                // parts are ignored.
                for (MultipartParser.Part p : parts) {
                    if (p.isFile()) { filePart = p; break; }
                }
                if (filePart == null) {
                    PulseHttpServer.sendJsonResponse(exchange, 400,
                            Map.of("error", "No file part in upload"));
                    return;
                }
                // The chosen part's bytes are wrapped in memory, so the whole uploaded file sits
                // in the heap before staging starts.
                zipStream = new ByteArrayInputStream(filePart.body());
            }
            // The databases registered with BackupService are what the upload is staged against;
            // the response echoes both stagedDatabases and missingDatabases from the StageResult.
            RestoreService.StageResult result = restoreService.stageFromUploadedZip(
                    zipStream,
                    backupService.registeredDatabases(),
                    user.userId(),
                    RestoreService.StageOptions.strict());
            auditLog.record(user.userId(), "RESTORE_UPLOAD_STAGED",
                    "snapshot=" + result.snapshotId() + " dbs=" + result.stagedDatabases().size(),
                    true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("staged", true);
            out.put("snapshotId", result.snapshotId());
            out.put("stagedDatabases", result.stagedDatabases());
            out.put("missingDatabases", result.missingDatabases());
            out.put("snapshotVersion", result.snapshotVersion());
            out.put("stagedAt", result.stagedAt().toString());
            out.put("message", "Restore staged. Restart Pulse to apply.");
            // 202 because staging only prepares the restore; it takes effect when Pulse next
            // starts.
            PulseHttpServer.sendJsonResponse(exchange, 202, out);
        } catch (IOException e) {
            log.warn("Upload restore staging failed for user {}: {}", user.userId(), e.getMessage());
            auditLog.record(user.userId(), "RESTORE_UPLOAD_FAILED", e.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        }
    }

    /** POST /{id}/restore — stage an in-place backup folder for the next boot. */
    private void stageFromLocal(HttpExchange exchange, JwtClaims user,
                                Path folder, String id) throws IOException {
        // The method is checked before the service and the permission, so a GET on /{id}/restore
        // gets 405 even when restore is disabled.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (restoreService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Restore service not enabled"));
            return;
        }
        // The permission resource is "backup:" plus the folder id, unlike the fixed route path
        // used for uploads.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "backup.restore",
                "backup:" + id)) return;
        try {
            // The folder has already been checked by handleItem to be a directory under the backup
            // directory.
            RestoreService.StageResult result = restoreService.stageFromLocalSnapshot(folder,
                    backupService.registeredDatabases(),
                    user.userId(),
                    RestoreService.StageOptions.strict());
            // The audit detail uses the id from the URL, while the response carries
            // result.snapshotId().
            auditLog.record(user.userId(), "RESTORE_STAGE",
                    "snapshot=" + id + " dbs=" + result.stagedDatabases().size(), true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("staged", true);
            out.put("snapshotId", result.snapshotId());
            out.put("stagedDatabases", result.stagedDatabases());
            out.put("missingDatabases", result.missingDatabases());
            out.put("snapshotVersion", result.snapshotVersion());
            out.put("stagedAt", result.stagedAt().toString());
            out.put("message", "Restore staged. Restart Pulse to apply.");
            PulseHttpServer.sendJsonResponse(exchange, 202, out);
        } catch (IOException e) {
            log.warn("Local restore staging failed for user {} snapshot {}: {}",
                    user.userId(), id, e.getMessage());
            auditLog.record(user.userId(), "RESTORE_STAGE_FAILED", id + " " + e.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        }
    }

    // ── Download ────────────────────────────────────────────────────────────

    private void downloadZip(HttpExchange exchange, JwtClaims user, Path folder, String id) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // The download is audited before any bytes are written, so it is recorded even if
        // streaming later fails.
        auditLog.record(user.userId(), "BACKUP_DOWNLOAD", id, true);
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
        // A length of 0 makes HttpServer use chunked encoding, so the zip is streamed without
        // knowing its size in advance. Once headers are sent, no JSON error response can follow.
        exchange.sendResponseHeaders(200, 0);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            BackupService.writeZipTo(folder, out);
        }
    }

    // ── Delete ──────────────────────────────────────────────────────────────

    private void deleteFolder(HttpExchange exchange, JwtClaims user, Path folder, String id) throws IOException {
        // Deleting requires backup.run, the same permission as creating a backup.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange, "backup.run",
                "backup:" + id)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            // In reverse path order, entries below a directory come before the directory itself,
            // so files go first and the backup folder last.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        // deleteIfExists runs inside a lambda, so its IOException is wrapped. The
                        // RuntimeException leaves this method before the audit record and the
                        // response, and anything already deleted stays deleted.
                        try { Files.deleteIfExists(p); } catch (IOException e) { throw new RuntimeException(e); }
                    });
        }
        auditLog.record(user.userId(), "BACKUP_DELETE", id, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", true, "id", id));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private Map<String, Object> folderMetadata(Path folder) {
        // LinkedHashMap keeps the field order in the JSON and stays mutable so takeNow can add
        // "pruned".
        Map<String, Object> row = new LinkedHashMap<>();
        String id = folder.getFileName().toString();
        row.put("id", id);
        long sizeBytes = folderSize(folder);
        row.put("sizeBytes", sizeBytes);
        row.put("sizeLabel", humanSize(sizeBytes));
        // A folder named "pulse-backup-abc" gets timestamp "abc"; any other name gets an empty
        // string.
        row.put("timestamp", id.startsWith("pulse-backup-")
                ? id.substring("pulse-backup-".length())
                : "");
        Path manifest = folder.resolve("manifest.json");
        // The manifest text is embedded as a string, not parsed; if it can't be read, the
        // "manifest" key is simply left out.
        if (Files.isRegularFile(manifest)) {
            try { row.put("manifest", Files.readString(manifest)); }
            catch (IOException ignored) { /* manifest is optional */ }
        }
        // createdAt is the folder's last-modified time in ISO-8601; if that can't be read, the
        // current time is used instead.
        row.put("createdAt", folderMtimeIso(folder));
        return row;
    }

    private static long folderSize(Path folder) {
        try (Stream<Path> walk = Files.walk(folder)) {
            // Sums regular files at every depth. A file whose size can't be read counts as 0, and
            // a walk that fails to open yields 0 for the whole folder.
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> { try { return Files.size(p); } catch (IOException e) { return 0L; } })
                    .sum();
        } catch (IOException e) {
            return 0L;
        }
    }

    private static String folderMtimeIso(Path folder) {
        try {
            return Files.getLastModifiedTime(folder).toInstant().toString();
        } catch (IOException e) {
            return Instant.now().toString();
        }
    }

    /**
     * Thresholds are binary: 1023 gives "1023 B", 1536 gives "1.5 KB" (1536 / 1024), 5 × 1024²
     * gives "5.0 MB", and gigabytes use two decimals. String.format uses the default locale, so
     * the decimal separator follows it.
     */
    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
