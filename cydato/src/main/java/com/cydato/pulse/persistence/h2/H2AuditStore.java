package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.AuditEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of {@link AuditStore} over the {@code pulse_audit_log}
 * table of the audit concern (created by its migration). Same row layout as
 * {@link com.cydato.pulse.security.AuditLog}, but borrows a pooled connection
 * per call.
 */
public final class H2AuditStore implements AuditStore {

    private static final Logger log = LoggerFactory.getLogger(H2AuditStore.class);
    private static final String COLUMNS = "id, user_id, action, resource, outcome, created_at, detail";

    private final DataSource dataSource;
    private final List<Consumer<AuditEntry>> liveListeners = new CopyOnWriteArrayList<>();

    public H2AuditStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    @Override
    public void record(String actor, String action, String resource, boolean allowed) {
        record(actor, action, resource, allowed, null);
    }

    @Override
    public void record(String actor, String action, String resource, boolean allowed, String details) {
        String id = UUID.randomUUID().toString();
        String timestamp = Instant.now().toString();
        if (details != null && details.length() > 2048) details = details.substring(0, 2048);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_audit_log (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, actor);
            ps.setString(3, action);
            ps.setString(4, resource);
            ps.setBoolean(5, allowed);
            ps.setString(6, timestamp);
            ps.setString(7, details);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to record audit entry: action={}, resource={}", action, resource, e);
            return;
        }
        AuditEntry entry = new AuditEntry(id, actor, action, resource, allowed, timestamp, details);
        for (var l : liveListeners) {
            try {
                l.accept(entry);
            } catch (Throwable t) {
                log.warn("Audit listener threw — removing", t);
                liveListeners.remove(l);
            }
        }
    }

    @Override
    public AutoCloseable addLiveListener(Consumer<AuditEntry> listener) {
        liveListeners.add(listener);
        return () -> liveListeners.remove(listener);
    }

    @Override
    public List<AuditEntry> getRecent(int limit) {
        return query("SELECT " + COLUMNS + " FROM pulse_audit_log ORDER BY created_at DESC LIMIT ?", null, limit);
    }

    @Override
    public List<AuditEntry> getByResource(String resource, int limit) {
        if (resource == null || resource.isBlank()) return List.of();
        return query("SELECT " + COLUMNS + " FROM pulse_audit_log WHERE resource LIKE ? ESCAPE '\\' "
                + "ORDER BY created_at DESC LIMIT ?", escape(resource) + "%", limit);
    }

    @Override
    public List<AuditEntry> getByActionPrefix(String actionPrefix, int limit) {
        if (actionPrefix == null || actionPrefix.isBlank()) return List.of();
        return query("SELECT " + COLUMNS + " FROM pulse_audit_log WHERE action LIKE ? ESCAPE '\\' "
                + "ORDER BY created_at DESC LIMIT ?", escape(actionPrefix) + "%", limit);
    }

    private static String escape(String prefix) {
        return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private List<AuditEntry> query(String sql, String pattern, int limit) {
        List<AuditEntry> entries = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            if (pattern != null) ps.setString(i++, pattern);
            ps.setInt(i, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(new AuditEntry(rs.getString("id"), rs.getString("user_id"),
                            rs.getString("action"), rs.getString("resource"), rs.getBoolean("outcome"),
                            rs.getString("created_at"), rs.getString("detail")));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to query audit entries", e);
        }
        return entries;
    }
}
