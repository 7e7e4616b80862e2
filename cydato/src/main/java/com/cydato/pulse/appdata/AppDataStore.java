/*
 * Stores JSON documents keyed by org, app, collection and id in one table, with a version-checked
 * upsert, point get and delete, a per-org count, and a query that loads up to 5000 of the most
 * recently updated rows and then filters, sorts and pages them in memory. Each data method first
 * resolves the org from OrgContext and binds it into its SQL as org_id. put runs selectVersion and
 * then update or insert in a single transaction, and restores the connection's previous autocommit
 * mode afterwards. query takes its equality clauses, ordering and paging from AppDataFilter;
 * matches and comparator both parse doc with the shared mapper and resolve paths through
 * textAtPath.
 */
package com.cydato.pulse.appdata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Tenant-scoped JSON store backing the managed app-data plane.
 *
 * <p>Schema-on-write: a record's body is an opaque JSON {@code doc} field; it
 * is never shredded into columns. Optimistic concurrency is a per-record
 * integer version, with a last-write-wins default — callers that want strict
 * CAS pass the version they last read. All reads and writes are scoped to the
 * request's current {@link OrgContext#requireCurrent() org}.
 */
public final class AppDataStore {

    /** Hard ceiling on a single query's in-memory scan. */
    private static final int SCAN_CAP = 5000;

    private final DataSource ds;
    /**
     * Used only for readTree in matches and comparator, and never reconfigured after construction.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public AppDataStore(DataSource ds) {
        if (ds == null) throw new IllegalArgumentException("ds must not be null");
        this.ds = ds;
    }

    /**
     * Creates or updates a record.
     *
     * @param expectedVersion {@code null} for last-write-wins; otherwise the
     *                        version the caller last read — a mismatch on an
     *                        existing record, or any value against a record
     *                        that does not exist, raises {@link ConflictException}.
     */
    public AppRecord put(String app, String collection, String id, String docJson, Long expectedVersion) {
        // Runs before the org lookup and before any connection is opened, so a blank app or
        // collection never reaches SQL; id is not validated here or in get and delete.
        validateKey(app, collection);
        if (docJson == null || docJson.isBlank()) {
            throw new IllegalArgumentException("doc must not be empty");
        }
        String org = OrgContext.requireCurrent();
        // A blank id gets a fresh UUID, so such a put normally takes the insert path, and with a
        // non-null expectedVersion it ends in a ConflictException.
        String recordId = (id == null || id.isBlank()) ? UUID.randomUUID().toString() : id;
        String now = Instant.now().toString();
        try (Connection conn = ds.getConnection()) {
            boolean prevAutoCommit = conn.getAutoCommit();
            // Autocommit is off so the version read and the following write commit or roll back
            // together.
            conn.setAutoCommit(false);
            try {
                Long current = selectVersion(conn, org, app, collection, recordId);
                if (current != null) {
                    // Strict CAS: expected 3 against a stored 4 fails here, before any write.
                    if (expectedVersion != null && !expectedVersion.equals(current)) {
                        throw new ConflictException(
                                "version mismatch: expected " + expectedVersion + " but stored version is " + current);
                    }
                    // The stored version 4 becomes 5.
                    long next = current + 1;
                    // The UPDATE checks the expected version again, so a put or delete that
                    // committed since the read above leaves no row to change: a conflict.
                    if (update(conn, org, app, collection, recordId, docJson, next, expectedVersion, now) == 0) {
                        // With last-write-wins the WHERE has no version term, so zero rows here
                        // means the row was deleted after selectVersion.
                        throw new ConflictException("record " + recordId + " was changed or removed concurrently");
                    }
                    conn.commit();
                    // createdAt is null because the update path never reads the stored created_at.
                    return new AppRecord(app, collection, recordId, docJson, next, null, now);
                }
                // With no row, any non-null expected version is a conflict, 0 included.
                if (expectedVersion != null) {
                    throw new ConflictException("expected an existing record (version " + expectedVersion
                            + ") but none exists");
                }
                // The new row starts at version 1, the literal in the insert SQL and the value
                // returned below.
                insert(conn, org, app, collection, recordId, docJson, now);
                conn.commit();
                return new AppRecord(app, collection, recordId, docJson, 1L, now, now);
            } catch (RuntimeException | SQLException e) {
                // Rolls back on every failure, ConflictException included. A ConflictException
                // then passes the outer catch unchanged, while a SQLException is wrapped below.
                conn.rollback();
                throw e;
            } finally {
                // Restores the caller's mode before the try-with-resources closes the connection.
                conn.setAutoCommit(prevAutoCommit);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app-data put failed", e);
        }
    }

    /** Fetches one record by id, or empty if absent. */
    public Optional<AppRecord> get(String app, String collection, String id) {
        validateKey(app, collection);
        String org = OrgContext.requireCurrent();
        String sql = "SELECT app, collection, id, doc, version, created_at, updated_at "
                + "FROM pulse_app_records WHERE org_id = ? AND app = ? AND collection = ? AND id = ?";
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, app);
            ps.setString(3, collection);
            ps.setString(4, id);
            try (ResultSet rs = ps.executeQuery()) {
                // The four key columns identify one record, so only the first row is read.
                return rs.next() ? Optional.of(read(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app-data get failed", e);
        }
    }

    /**
     * The number of app-data records owned by the current org, across every
     * app and collection.
     */
    public long count() {
        String org = OrgContext.requireCurrent();
        String sql = "SELECT COUNT(*) FROM pulse_app_records WHERE org_id = ?";
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) yields one row even for an org with no records; the 0L branch is a
                // fallback.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app-data count failed", e);
        }
    }

    /** Deletes a record. @return {@code true} if a row was removed. */
    public boolean delete(String app, String collection, String id) {
        validateKey(app, collection);
        String org = OrgContext.requireCurrent();
        String sql = "DELETE FROM pulse_app_records WHERE org_id = ? AND app = ? AND collection = ? AND id = ?";
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, app);
            ps.setString(3, collection);
            ps.setString(4, id);
            // Has no version check, so a delete removes the row whatever its current version.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("app-data delete failed", e);
        }
    }

    /**
     * Queries a collection by simple field equality on dot-separated paths plus
     * ordering and paging. Scans a capped window of the collection and
     * filters/sorts in memory, so it is an in-process query engine (no
     * per-backend JSON functions), suitable for moderate collection sizes.
     */
    public List<AppRecord> query(String app, String collection, AppDataFilter filter) {
        validateKey(app, collection);
        String org = OrgContext.requireCurrent();
        String sql = "SELECT app, collection, id, doc, version, created_at, updated_at "
                + "FROM pulse_app_records WHERE org_id = ? AND app = ? AND collection = ? "
                + "ORDER BY updated_at DESC";
        List<AppRecord> rows = new ArrayList<>();
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, app);
            ps.setString(3, collection);
            ps.setFetchSize(512);
            // The scan cap; rows beyond it are dropped by the driver and never reach the filter.
            ps.setMaxRows(SCAN_CAP);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(read(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("app-data query failed", e);
        }

        List<AppRecord> filtered = new ArrayList<>(rows.size());
        for (AppRecord r : rows) {
            // Only rows inside the capped window are tested, so matching records outside it are
            // never returned.
            if (matches(r, filter.whereClauses())) filtered.add(r);
        }
        // List.sort is stable, so records that compare equal keep the updated_at DESC order of the
        // SQL.
        filtered.sort(comparator(filter));
        // With 12 matches, offset 10 and limit 5, from is 10 and to is 12, so 2 records come back.
        // With offset 20 both bounds clamp to 12 and the result is empty.
        int from = Math.min(filter.offsetValue(), filtered.size());
        int to = Math.min(from + filter.limitValue(), filtered.size());
        // Copies the page so the returned list is not a view over filtered.
        return new ArrayList<>(filtered.subList(from, to));
    }

    // ---- helpers ----

    private Long selectVersion(Connection conn, String org, String app, String collection, String id) throws SQLException {
        String sql = "SELECT version FROM pulse_app_records WHERE org_id = ? AND app = ? AND collection = ? AND id = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, app);
            ps.setString(3, collection);
            ps.setString(4, id);
            try (ResultSet rs = ps.executeQuery()) {
                // A null return is how put tells an absent record from version 0.
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private void insert(Connection conn, String org, String app, String collection, String id,
                        String doc, String now) throws SQLException {
        // created_at and updated_at are both set to the same timestamp.
        String sql = "INSERT INTO pulse_app_records "
                + "(org_id, app, collection, id, doc, version, created_at, updated_at) VALUES (?, ?, ?, ?, ?, 1, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, app);
            ps.setString(3, collection);
            ps.setString(4, id);
            ps.setString(5, doc);
            ps.setString(6, now);
            ps.setString(7, now);
            ps.executeUpdate();
        }
    }

    private int update(Connection conn, String org, String app, String collection, String id,
                       String doc, long newVersion, Long expectedVersion, String now) throws SQLException {
        // With an expected version the row only matches while it still holds that version.
        String sql = "UPDATE pulse_app_records SET doc = ?, version = ?, updated_at = ? "
                + "WHERE org_id = ? AND app = ? AND collection = ? AND id = ?"
                + (expectedVersion != null ? " AND version = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, doc);
            ps.setLong(2, newVersion);
            ps.setString(3, now);
            ps.setString(4, org);
            ps.setString(5, app);
            ps.setString(6, collection);
            ps.setString(7, id);
            // Parameter 8 is bound only when the SQL carries the extra version term, so the
            // placeholder count and the bindings stay in step.
            if (expectedVersion != null) ps.setLong(8, expectedVersion);
            return ps.executeUpdate();
        }
    }

    /**
     * Columns are read by name, so their order in the SELECT lists does not matter.
     */
    private AppRecord read(ResultSet rs) throws SQLException {
        return new AppRecord(
                rs.getString("app"),
                rs.getString("collection"),
                rs.getString("id"),
                rs.getString("doc"),
                rs.getLong("version"),
                rs.getString("created_at"),
                rs.getString("updated_at"));
    }

    private boolean matches(AppRecord r, Map<String, String> where) {
        // With no clauses the doc is not parsed, so even malformed documents are included.
        if (where.isEmpty()) return true;
        JsonNode root;
        try {
            root = mapper.readTree(r.doc());
        } catch (Exception e) {
            // When any clause is present, a document that fails to parse is treated as a
            // non-match.
            return false;
        }
        for (Map.Entry<String, String> e : where.entrySet()) {
            String actual = textAtPath(root, e.getKey());
            // Compares text: the number 5 matches "5" and true matches "true". Missing fields,
            // JSON null, objects and arrays give null, so they never match.
            if (actual == null || !actual.equals(e.getValue())) return false;
        }
        return true;
    }

    /** Resolves a dot-separated path against a JSON tree, as text (or {@code null}). */
    private String textAtPath(JsonNode root, String path) {
        JsonNode node = root;
        // The path is split on literal dots, so "a.b" reads field b of object a; a missing segment
        // makes node null, and the next step returns null.
        for (String seg : path.split("\\.")) {
            if (node == null) return null;
            node = node.get(seg);
        }
        // Containers and JSON null resolve to null, so they cannot be compared by equality.
        if (node == null || node.isNull() || node.isContainerNode()) return null;
        return node.asText();
    }

    private Comparator<AppRecord> comparator(AppDataFilter filter) {
        String field = filter.orderField();
        Comparator<AppRecord> base;
        switch (field) {
            // Timestamps are compared as strings.
            case "updated_at" -> base = Comparator.comparing(AppRecord::updatedAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case "created_at" -> base = Comparator.comparing(AppRecord::createdAt, Comparator.nullsLast(Comparator.naturalOrder()));
            case "id" -> base = Comparator.comparing(AppRecord::id, Comparator.nullsLast(Comparator.naturalOrder()));
            // A document path is compared as text, so "10" sorts before "9". Every comparison
            // parses both documents again.
            default -> base = Comparator.comparing(
                    r -> {
                        try {
                            return textAtPath(mapper.readTree(r.doc()), field);
                        } catch (Exception e) {
                            return null;
                        }
                    },
                    Comparator.nullsLast(Comparator.naturalOrder()));
        }
        // reversed() also flips nullsLast, so in descending order records lacking the field come
        // first.
        return filter.isDescending() ? base.reversed() : base;
    }

    private void validateKey(String app, String collection) {
        // Blank means null, empty, or whitespace only.
        if (app == null || app.isBlank()) throw new IllegalArgumentException("app must not be blank");
        if (collection == null || collection.isBlank()) throw new IllegalArgumentException("collection must not be blank");
    }
}
