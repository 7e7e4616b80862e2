/*
 * Serves upload requests over the JDK HTTP server and stores each accepted file under a random
 * UUID. That UUID keys the file on disk, its index chunks and its table row. An accepted POST runs
 * in a fixed order: content-type and quota checks, multipart parsing capped at maxBytes, writing
 * the first file part, extraction, indexing and then the row insert. A failure after the write
 * removes what the earlier steps created. Reads, searches and deletes first look up the row by id,
 * caller user id and the org from OrgContext, so a foreign id answers the same as a missing one.
 * The constructor creates the table and directory, and the quota check only runs once
 * registerRoutes has been called.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.mcp.spi.ContentExtractor;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.rag.LightRagIndex;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.quota.QuotaDimension;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for file uploads.
 * <pre>
 *   POST   /api/pulse/uploads          — multipart/form-data, first file part
 *   GET    /api/pulse/uploads          — list the current user's uploads
 *   GET    /api/pulse/uploads/{id}     — fetch metadata + full extracted text
 *   DELETE /api/pulse/uploads/{id}     — remove upload + its RAG chunks
 *   POST   /api/pulse/uploads/{id}/search  — search within this upload
 * </pre>
 *
 * On POST the raw bytes are saved to {@code uploadsDir/<uuid>}, the content is
 * extracted by the {@link ContentExtractor} and indexed in the
 * {@link LightRagIndex}. The {@code pulse_uploads} table stores the metadata
 * and the extracted text; rows, RAG chunks and files are keyed by the upload
 * id so {@code DELETE} drops all of them.
 *
 * <p>Every route requires authentication via
 * {@link PulseHttpServer#currentUser()}. Ownership is scoped by user id and
 * organisation.
 */
public final class UploadsHandler {

    private static final Logger log = LoggerFactory.getLogger(UploadsHandler.class);
    /**
     * A single shared Jackson mapper writes metadata JSON on insert, parses it back in loadRow and
     * reads search request bodies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Every query opens and closes its own connection from here inside try-with-resources, so no
     * connection is held between requests.
     */
    private final DataSource dataSource;
    private final AuditStore auditLog;
    private final ContentExtractor extractor;
    private final LightRagIndex rag;
    /**
     * Raw bytes sit here under their upload id with no extension, so uploadsDir.resolve(id) finds
     * an upload's file from its id alone.
     */
    private final Path uploadsDir;
    /**
     * Serves three roles: the read cap passed to MultipartParser, the limit handed to the storage
     * quota check, and the value reported in list and 413 responses.
     */
    private final long maxBytes;
    /** Set by {@link #registerRoutes}; while null the STORAGE_BYTES quota
     *  check is skipped. */
    private PulseHttpServer server;

    public UploadsHandler(Connection conn, AuditStore auditLog, ContentExtractor extractor,
                          LightRagIndex rag, Path uploadsDir, long maxBytes) {
        // Wraps the one connection via SingleConnectionDataSource and delegates; a null conn fails
        // with NullPointerException before delegation.
        this(SingleConnectionDataSource.of(Objects.requireNonNull(conn, "conn")),
                auditLog, extractor, rag, uploadsDir, maxBytes);
    }

    public UploadsHandler(DataSource dataSource, AuditStore auditLog, ContentExtractor extractor,
                          LightRagIndex rag, Path uploadsDir, long maxBytes) {
        // Every collaborator is null-checked but maxBytes is not range-checked; construction
        // throws RuntimeException if either the DDL or directory creation fails.
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.extractor = Objects.requireNonNull(extractor, "extractor");
        this.rag = Objects.requireNonNull(rag, "rag");
        this.uploadsDir = Objects.requireNonNull(uploadsDir, "uploadsDir");
        this.maxBytes = maxBytes;
        initSchema();
        try {
            Files.createDirectories(uploadsDir);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create uploadsDir " + uploadsDir, e);
        }
    }

    /**
     * Resolves a {@code fileId} owned by {@code userId} back to its on-disk
     * path.
     *
     * <p>Ownership check: only files whose {@code user_id} and organisation
     * match the caller resolve here. Unknown / foreign fileIds, lookup errors
     * and missing files return {@code null}.
     *
     * @param userId the requesting user
     * @param uploadId the upload id
     * @return absolute path on disk, or {@code null} if no match
     */
    public String resolvePathFor(String userId, String uploadId) {
        // Null or blank arguments return null without touching the database.
        if (userId == null || userId.isBlank() || uploadId == null || uploadId.isBlank()) return null;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT 1 FROM pulse_uploads WHERE id = ? AND user_id = ? AND org_id = ?")) {
            ps.setString(1, uploadId);
            ps.setString(2, userId);
            // The org is read from OrgContext for the current thread, the same scoping loadRow,
            // listUploads and deleteUpload use.
            ps.setString(3, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
            }
        } catch (SQLException e) {
            // A database error is reported as no match, so callers cannot tell a failed lookup
            // from a foreign or unknown id.
            return null;
        }
        // Only an id whose row matched reaches the filesystem; a row whose file has since vanished
        // still yields null.
        Path file = uploadsDir.resolve(uploadId);
        if (!Files.isRegularFile(file)) return null;
        return file.toAbsolutePath().toString();
    }

    private void initSchema() {
        try (Connection c = dataSource.getConnection();
             Statement st = c.createStatement()) {
            // IF NOT EXISTS makes this DDL idempotent, so it can run on every construction against
            // an existing database.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_uploads (
                        id            VARCHAR(36) PRIMARY KEY,
                        user_id       VARCHAR(64) NOT NULL,
                        filename      VARCHAR(255) NOT NULL,
                        mime          VARCHAR(128),
                        size_bytes    BIGINT NOT NULL,
                        source_type   VARCHAR(32),
                        title         VARCHAR(512),
                        author        VARCHAR(512),
                        word_count    INT,
                        extracted     CLOB,
                        metadata_json CLOB,
                        created_at    BIGINT NOT NULL,
                        org_id        VARCHAR(64)
                    )
                """);
            // Matches listUploads, which filters on user_id and orders by created_at newest first.
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_uploads_user
                    ON pulse_uploads (user_id, created_at DESC)
                """);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to init pulse_uploads", e);
        }
    }

    // ── Routes ─────────────────────────────────────────────────────────────

    public void registerRoutes(PulseHttpServer server) {
        // Storing the server is what enables the STORAGE_BYTES quota check in acceptUpload.
        this.server = server;
        // The exact collection path and the trailing-slash prefix are registered separately;
        // handleItem assumes its request path starts with the latter.
        server.addRoute("/api/pulse/uploads", this::handleCollection);
        server.addRoute("/api/pulse/uploads/", this::handleItem);
    }

    void handleCollection(HttpExchange exchange) throws IOException {
        // Authentication is checked before method dispatch, so an unauthenticated request gets 401
        // even for an unsupported method.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // The method is uppercased, so lowercase verbs such as get are accepted.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> listUploads(exchange, user);
            case "POST" -> acceptUpload(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        // Strips the fixed prefix; for /api/pulse/uploads/abc/search the tail is abc/search,
        // giving id abc and action search.
        String tail = path.substring("/api/pulse/uploads/".length());
        // Split the tail into an id and an optional action.
        String id;
        String action = null;
        int slash = tail.indexOf('/');
        if (slash < 0) {
            // Only the id is URL-decoded; the action is compared as sent.
            id = URLDecoder.decode(tail, StandardCharsets.UTF_8);
        } else {
            id = URLDecoder.decode(tail.substring(0, slash), StandardCharsets.UTF_8);
            action = tail.substring(slash + 1);
        }
        // A request to /api/pulse/uploads/ leaves an empty tail, hence a blank id and a 400.
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing upload id"));
            return;
        }

        String method = exchange.getRequestMethod().toUpperCase();
        // Any action other than search, such as abc/foo, falls through to the switch below and is
        // handled as a plain item request for id abc.
        if ("search".equalsIgnoreCase(action)) {
            if (!"POST".equals(method)) {
                PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
                return;
            }
            searchUpload(exchange, user, id);
            return;
        }
        switch (method) {
            case "GET" -> getUpload(exchange, user, id);
            case "DELETE" -> deleteUpload(exchange, user, id);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    // ── Handlers ───────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private void acceptUpload(HttpExchange exchange, JwtClaims user) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Only the media-type prefix is checked here; the boundary is left to MultipartParser.
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            PulseHttpServer.sendJsonResponse(exchange, 415, Map.of("error", "Content-Type must be multipart/form-data"));
            return;
        }

        // Storage quota check against the org's current total upload size.
        if (server != null) {
            // Current usage is summed for the org id carried in the JWT claims.
            long currentStorage = sumStorageBytesForOrg(user.orgId());
            // When this returns false the handler stops without sending a response of its own.
            if (!server.requireQuotaCounter(exchange, QuotaDimension.STORAGE_BYTES,
                    currentStorage, maxBytes)) return;
        }

        List<MultipartParser.Part> parts;
        try {
            // Reading stops at maxBytes; going over raises PayloadTooLargeException, which is
            // audited as a failed event and answered with 413.
            parts = MultipartParser.parse(contentType, exchange.getRequestBody(), maxBytes);
        } catch (MultipartParser.PayloadTooLargeException tooBig) {
            auditLog.record(user.userId(), "UPLOAD_REJECTED_TOO_LARGE",
                    "limit=" + maxBytes, false);
            PulseHttpServer.sendJsonResponse(exchange, 413,
                    Map.of("error", "File exceeds limit", "maxBytes", maxBytes));
            return;
        } catch (MultipartParser.MalformedMultipartException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Malformed multipart: " + bad.getMessage()));
            return;
        }

        // Only the first part flagged as a file is used; later file parts and plain form fields
        // are ignored.
        MultipartParser.Part file = parts.stream()
                .filter(MultipartParser.Part::isFile)
                .findFirst()
                .orElse(null);
        if (file == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Multipart must include a file part"));
            return;
        }
        // A zero-byte file is refused before anything is written to disk.
        if (file.body().length == 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Uploaded file is empty"));
            return;
        }

        // Save the bytes first; the extractor is handed the new file id.
        String fileId = UUID.randomUUID().toString();
        Path dest = uploadsDir.resolve(fileId);
        // CREATE_NEW makes the write fail rather than overwrite if a file with this name already
        // exists.
        Files.write(dest, file.body(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);

        Map<String, Object> envelope;
        try {
            // Any exception, checked or unchecked, becomes a 422 carrying the exception message,
            // after the saved file is removed.
            envelope = extractor.extractFromFile(fileId, file.filename(), file.contentType());
        } catch (Exception e) {
            // Remove the file we just wrote.
            try { Files.deleteIfExists(dest); } catch (IOException ignore) { }
            log.warn("Content extraction failed for {} ({}): {}",
                    file.filename(), file.contentType(), e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 422,
                    Map.of("error", "Could not extract content: " + e.getMessage()));
            return;
        }

        // Envelope values are cast directly. Missing keys fall back to empty content, zero words,
        // sourceType text and an empty metadata map, while title and author may stay null.
        String extracted = (String) envelope.getOrDefault("content", "");
        Integer wordCount = (Integer) envelope.getOrDefault("wordCount", 0);
        String sourceType = (String) envelope.getOrDefault("sourceType", "text");
        String title = (String) envelope.get("title");
        String author = (String) envelope.get("author");
        Map<String, Object> metadata = (Map<String, Object>) envelope.getOrDefault("metadata", Map.of());

        int chunkCount;
        try {
            // Chunks are keyed by fileId, the same key DELETE later passes to rag.delete. An index
            // failure removes the saved file and any chunks, then is rethrown as an IOException.
            chunkCount = rag.index(fileId, extracted);
        } catch (SQLException e) {
            discardUpload(fileId, dest);
            throw new IOException("Failed to index upload", e);
        }

        // The timestamp is taken once and used for both the stored created_at and the response
        // createdAt.
        long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO pulse_uploads ("
                             + "id, user_id, filename, mime, size_bytes, source_type, "
                             + "title, author, word_count, extracted, metadata_json, created_at, org_id"
                             + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ins.setString(1, fileId);
            ins.setString(2, user.userId());
            ins.setString(3, file.filename());
            ins.setString(4, file.contentType());
            // size_bytes records the part body length, which sumStorageBytesForOrg later adds up
            // for the quota.
            ins.setLong(5, file.body().length);
            ins.setString(6, sourceType);
            // Title and author are cut to 500 characters by clip, which passes null through
            // unchanged.
            ins.setString(7, clip(title, 500));
            ins.setString(8, clip(author, 500));
            ins.setInt(9, wordCount);
            ins.setString(10, extracted);
            // Metadata is stored as JSON text and parsed back by loadRow when content is
            // requested.
            ins.setString(11, MAPPER.writeValueAsString(metadata));
            ins.setLong(12, now);
            ins.setString(13, OrgContext.currentOrDefault());
            ins.executeUpdate();
        } catch (SQLException e) {
            // A failed insert removes the chunks and file already created, so neither is left
            // behind without a row.
            discardUpload(fileId, dest);
            throw new IOException("Failed to persist upload row", e);
        }

        // The audit entry is written only after the row exists.
        auditLog.record(user.userId(), "UPLOAD_CREATED",
                "id=" + fileId + " filename=" + file.filename() + " bytes=" + file.body().length, true);

        // A LinkedHashMap keeps field order and accepts the possibly null title, which Map.of
        // would reject with NullPointerException.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("fileId", fileId);
        response.put("filename", file.filename());
        response.put("sizeBytes", file.body().length);
        response.put("sourceType", sourceType);
        response.put("title", title);
        response.put("wordCount", wordCount);
        response.put("chunkCount", chunkCount);
        response.put("createdAt", now);
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    private void listUploads(HttpExchange exchange, JwtClaims user) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Returns metadata only, without extracted text, for the caller's user id in the current
        // org; no rows gives an empty uploads array, not 404.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT id, filename, mime, size_bytes, source_type, title, author, word_count, created_at "
                             + "FROM pulse_uploads WHERE user_id = ? AND org_id = ? ORDER BY created_at DESC")) {
            ps.setString(1, user.userId());
            ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("fileId", rs.getString(1));
                    r.put("filename", rs.getString(2));
                    r.put("mime", rs.getString(3));
                    r.put("sizeBytes", rs.getLong(4));
                    r.put("sourceType", rs.getString(5));
                    r.put("title", rs.getString(6));
                    r.put("author", rs.getString(7));
                    r.put("wordCount", rs.getInt(8));
                    r.put("createdAt", rs.getLong(9));
                    rows.add(r);
                }
            }
        } catch (SQLException e) {
            throw new IOException("Failed to list uploads", e);
        }
        // maxBytes is returned with the list so clients can learn the size limit.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("uploads", rows, "maxBytes", maxBytes));
    }

    private void getUpload(HttpExchange exchange, JwtClaims user, String id) throws IOException {
        // Includes the extracted text and parsed metadata; a missing or foreign id gives 404.
        Map<String, Object> row = loadRow(user.userId(), id, /*includeContent*/ true);
        if (row == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Upload not found"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, row);
    }

    private void deleteUpload(HttpExchange exchange, JwtClaims user, String id) throws IOException {
        // Ownership is confirmed first, so a foreign id gets 404 before rag.delete or any file
        // removal runs.
        Map<String, Object> row = loadRow(user.userId(), id, /*includeContent*/ false);
        if (row == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Upload not found"));
            return;
        }
        // The row is deleted first. Later failures to drop chunks or the file are only logged or
        // ignored, and the request still returns 200.
        try (Connection c = dataSource.getConnection();
             PreparedStatement del = c.prepareStatement(
                     "DELETE FROM pulse_uploads WHERE id = ? AND user_id = ? AND org_id = ?")) {
            del.setString(1, id);
            del.setString(2, user.userId());
            del.setString(3, OrgContext.currentOrDefault());
            del.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Failed to delete upload", e);
        }
        try {
            rag.delete(id);
        } catch (SQLException e) {
            log.warn("Failed to drop RAG chunks for {}: {}", id, e.getMessage());
        }
        try { Files.deleteIfExists(uploadsDir.resolve(id)); } catch (IOException ignore) { }
        auditLog.record(user.userId(), "UPLOAD_DELETED", "id=" + id, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", id));
    }

    @SuppressWarnings("unchecked")
    private void searchUpload(HttpExchange exchange, JwtClaims user, String id) throws IOException {
        // Scope check: the upload must belong to the caller.
        if (loadRow(user.userId(), id, /*includeContent*/ false) == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Upload not found"));
            return;
        }
        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            // A body that is valid JSON but not an object, such as an array, fails this read and
            // gets 400.
            req = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        // A missing or non-string q becomes empty and gets 400. k defaults to 5 and is clamped to
        // 1..20, so 50 becomes 20, 0 becomes 1 and 3.9 truncates to 3.
        String q = req.get("q") instanceof String s ? s : "";
        int k = req.get("k") instanceof Number n ? Math.max(1, Math.min(20, n.intValue())) : 5;
        if (q.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing query 'q'"));
            return;
        }
        // Passing the upload id limits the search to this upload's chunks.
        List<LightRagIndex.Hit> hits = rag.search(id, q, k);
        List<Map<String, Object>> shaped = new ArrayList<>(hits.size());
        for (LightRagIndex.Hit h : hits) {
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("chunkIndex", h.chunkIndex());
            hit.put("score", h.score());
            hit.put("text", h.text());
            shaped.add(hit);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("fileId", id, "q", q, "hits", shaped));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadRow(String userId, String id, boolean includeContent) throws IOException {
        // Column positions are fixed; indexes 10 and 11 exist only when includeContent appends
        // extracted and metadata_json.
        String sql = "SELECT id, filename, mime, size_bytes, source_type, title, author, word_count, created_at"
                + (includeContent ? ", extracted, metadata_json" : "")
                + " FROM pulse_uploads WHERE id = ? AND user_id = ? AND org_id = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, userId);
            ps.setString(3, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("fileId", rs.getString(1));
                r.put("filename", rs.getString(2));
                r.put("mime", rs.getString(3));
                r.put("sizeBytes", rs.getLong(4));
                r.put("sourceType", rs.getString(5));
                r.put("title", rs.getString(6));
                r.put("author", rs.getString(7));
                r.put("wordCount", rs.getInt(8));
                r.put("createdAt", rs.getLong(9));
                if (includeContent) {
                    // Content is returned as stored, so it may be null when the column is null.
                    r.put("content", rs.getString(10));
                    String metaJson = rs.getString(11);
                    if (metaJson != null && !metaJson.isBlank()) {
                        try {
                            // Metadata JSON that fails to parse is dropped, and the response then
                            // has no metadata key.
                            r.put("metadata", MAPPER.readValue(metaJson, new TypeReference<Map<String, Object>>() {}));
                        } catch (Exception ignore) { /* leave metadata off */ }
                    }
                }
                return r;
            }
        } catch (SQLException e) {
            throw new IOException("Failed to load upload row", e);
        }
    }

    private static String clip(String s, int max) {
        if (s == null) return null;
        // Truncates by character count; a 600-character title keeps its first 500.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Removes the RAG chunks and the saved file of an upload that has no row. */
    private void discardUpload(String fileId, Path dest) {
        try {
            // A chunk-removal failure is only logged, so the file deletion below still runs.
            rag.delete(fileId);
        } catch (SQLException e) {
            log.warn("Failed to drop RAG chunks for {}: {}", fileId, e.getMessage());
        }
        try { Files.deleteIfExists(dest); } catch (IOException ignore) { }
    }

    /** Upload size limit in bytes. */
    public long maxBytes() {
        return maxBytes;
    }

    /**
     * Sum the declared {@code size_bytes} for every upload owned by
     * {@code orgId}. Drives the STORAGE_BYTES quota counter. Returns 0 when
     * there are no uploads, when {@code orgId} is null or when the query fails.
     */
    private long sumStorageBytesForOrg(String orgId) {
        if (orgId == null) return 0L;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT COALESCE(SUM(size_bytes), 0) FROM pulse_uploads WHERE org_id = ?")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            return 0L;
        }
    }
}
