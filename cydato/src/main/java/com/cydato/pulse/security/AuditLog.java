package com.cydato.pulse.security;

import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and queries audit log entries.
 *
 * <p>Schema: {@code pulse_audit_log(id, user_id, action, resource, outcome, created_at, detail)}
 */
public class AuditLog implements AutoCloseable, AuditStore {

    private static final Logger log = LoggerFactory.getLogger(AuditLog.class);
    private final Connection connection;
    /** Live-tail listeners invoked on every {@code record()} call. */
    private final List<Consumer<AuditEntry>> liveListeners = new CopyOnWriteArrayList<>();

    /**
     * Schema setup runs here, so construction throws PulseConfigException if it fails.
     */
    public AuditLog(Connection connection) {
        this.connection = connection;
        initSchema();
    }

    /**
     * The table is created without detail, and the later ALTER adds it. The ALTER must run after
     * CREATE so that both new and older tables end up with the column.
     */
    private void initSchema() {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_audit_log (
                        id VARCHAR(36) PRIMARY KEY,
                        user_id VARCHAR(36),
                        action VARCHAR(255) NOT NULL,
                        resource VARCHAR(512),
                        outcome BOOLEAN NOT NULL,
                        created_at VARCHAR(64) NOT NULL
                    )
                    """);
            // Backs the newest-first ORDER BY on created_at used by every query here.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON pulse_audit_log (created_at DESC)
                    """);
            // Optional free-text detail column, added to existing tables if missing.
            stmt.execute("ALTER TABLE pulse_audit_log ADD COLUMN IF NOT EXISTS detail VARCHAR(2048)");
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize audit log schema", e);
        }
    }

    /**
     * Record an audit entry without an attached detail blob. Equivalent to
     * {@code record(userId, action, resource, success, null)}.
     */
    @Override
    public void record(String userId, String action, String resource, boolean success) {
        record(userId, action, resource, success, null);
    }

    /**
     * Record an audit entry with an optional detail blob. Detail is
     * truncated to 2048 characters.
     */
    @Override
    public void record(String userId, String action, String resource, boolean success, String detail) {
        String sql = "INSERT INTO pulse_audit_log (id, user_id, action, resource, outcome, created_at, detail) VALUES (?, ?, ?, ?, ?, ?, ?)";
        String id = UUID.randomUUID().toString();
        // created_at is ISO-8601 text, and all ordering here compares that text.
        String timestamp = Instant.now().toString();
        // Truncation keeps detail within the VARCHAR(2048) column. A null detail is stored as SQL
        // NULL.
        if (detail != null && detail.length() > 2048) {
            detail = detail.substring(0, 2048);
        }
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, userId);
            ps.setString(3, action);
            ps.setString(4, resource);
            ps.setBoolean(5, success);
            ps.setString(6, timestamp);
            ps.setString(7, detail);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert is logged and swallowed, and listeners are not notified, so they
            // only ever see entries that were persisted.
            log.error("Failed to record audit entry: action={}, resource={}", action, resource, e);
            return;
        }

        // Fan-out to live-tail listeners. One entry is built and shared by all
        // listeners. A listener that throws is logged and removed; the
        // exception never propagates to the caller.
        if (!liveListeners.isEmpty()) {
            AuditEntry entry = new AuditEntry(id, userId, action, resource, success, timestamp, detail);
            // Iteration runs over a copy-on-write snapshot. Removing a failing listener inside the
            // loop is therefore allowed, and listeners added meanwhile miss this entry.
            for (var l : liveListeners) {
                try {
                    l.accept(entry);
                } catch (Throwable t) {
                    log.warn("Audit listener threw — removing", t);
                    liveListeners.remove(l);
                }
            }
        }
    }

    /**
     * Register a live-tail listener that receives every newly-recorded audit
     * entry. Returns a {@link AutoCloseable} the caller must invoke (or use
     * try-with-resources) to unregister; otherwise the listener stays
     * registered.
     */
    @Override
    public AutoCloseable addLiveListener(Consumer<AuditEntry> listener) {
        // Adding the same listener twice registers it twice. Each returned handle removes one
        // occurrence.
        liveListeners.add(listener);
        return () -> liveListeners.remove(listener);
    }

    /**
     * @return current number of active live-tail listeners — exposed for
     *         diagnostics and tests. Not part of the {@link AuditStore} interface.
     */
    public int liveListenerCount() {
        return liveListeners.size();
    }

    /**
     * Retrieve the most recent audit entries.
     *
     * @param limit maximum number of entries to return
     * @return list of audit entries, newest first
     */
    @Override
    public List<AuditEntry> getRecent(int limit) {
        String sql = "SELECT id, user_id, action, resource, outcome, created_at, detail FROM pulse_audit_log ORDER BY created_at DESC LIMIT ?";
        List<AuditEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(readEntry(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to retrieve recent audit entries", e);
        }
        return entries;
    }

    /**
     * Retrieve audit entries whose resource starts with the given prefix,
     * newest first. Returns an empty list for a null or blank prefix.
     */
    @Override
    public List<AuditEntry> getByResource(String resourcePrefix, int limit) {
        if (resourcePrefix == null || resourcePrefix.isBlank()) {
            return List.of();
        }
        String sql = "SELECT id, user_id, action, resource, outcome, created_at, detail "
                + "FROM pulse_audit_log WHERE resource LIKE ? ESCAPE '\\' "
                + "ORDER BY created_at DESC LIMIT ?";
        List<AuditEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Escape LIKE wildcards in the caller-supplied prefix so a "_" or
            // "%" inside a resource name is matched literally.
            String safe = resourcePrefix.replace("\\", "\\\\")
                    .replace("%", "\\%")
                    .replace("_", "\\_");
            ps.setString(1, safe + "%");
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(readEntry(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to retrieve audit entries for resource " + resourcePrefix, e);
        }
        return entries;
    }

    /**
     * Retrieve audit entries whose action starts with the given prefix,
     * newest first. Returns an empty list for a null or blank prefix.
     */
    @Override
    public List<AuditEntry> getByActionPrefix(String actionPrefix, int limit) {
        if (actionPrefix == null || actionPrefix.isBlank()) {
            return List.of();
        }
        String sql = "SELECT id, user_id, action, resource, outcome, created_at, detail "
                + "FROM pulse_audit_log WHERE action LIKE ? ESCAPE '\\' "
                + "ORDER BY created_at DESC LIMIT ?";
        List<AuditEntry> entries = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Same escaping and ordering rule as getByResource.
            String safe = actionPrefix.replace("\\", "\\\\")
                    .replace("%", "\\%")
                    .replace("_", "\\_");
            ps.setString(1, safe + "%");
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(readEntry(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to retrieve audit entries for action prefix " + actionPrefix, e);
        }
        return entries;
    }

    private static AuditEntry readEntry(ResultSet rs) throws SQLException {
        // detail is optional — a schema without the column yields null
        // rather than an SQLException.
        String detail;
        try {
            detail = rs.getString("detail");
        } catch (SQLException e) {
            detail = null;
        }
        return new AuditEntry(
                rs.getString("id"),
                rs.getString("user_id"),
                rs.getString("action"),
                rs.getString("resource"),
                rs.getBoolean("outcome"),
                rs.getString("created_at"),
                detail);
    }

    /**
     * Closing leaves both the caller-owned connection and any registered listeners in place.
     */
    @Override
    public void close() {
        // no-op — the connection is not closed by this store
    }
}
