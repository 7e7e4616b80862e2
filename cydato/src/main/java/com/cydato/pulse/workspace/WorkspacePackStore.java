package com.cydato.pulse.workspace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Per-user activation state of workspace packs, one row per (user, pack) in
 * pulse_workspace_packs: whether the pack is active, when it was activated and when a pipeline
 * that uses one of its plugins last ran. A deactivated pack keeps its row, so it stays in the
 * user's history.
 */
public final class WorkspacePackStore {

    /** One pack in a user's history, newest use first. */
    public record HistoryEntry(String packId, Instant activatedAt, Instant lastUsedAt, boolean isActive) {}

    private final Connection connection;

    public WorkspacePackStore(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        try (Statement st = connection.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_workspace_packs (
                  user_id VARCHAR(128) NOT NULL,
                  pack_id VARCHAR(256) NOT NULL,
                  active BOOLEAN NOT NULL,
                  activated_at TIMESTAMP NOT NULL,
                  last_used_at TIMESTAMP NOT NULL,
                  PRIMARY KEY (user_id, pack_id)
                )""");
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialise pulse_workspace_packs schema", e);
        }
    }

    /** Marks the pack active for the user; a re-activation restarts its activation time. */
    public synchronized void activate(String userId, String packId) {
        Timestamp now = Timestamp.from(Instant.now());
        if (update("UPDATE pulse_workspace_packs SET active = TRUE, activated_at = ?, last_used_at = ? "
                + "WHERE user_id = ? AND pack_id = ?", now, now, userId, packId) == 0) {
            update("INSERT INTO pulse_workspace_packs (user_id, pack_id, active, activated_at, last_used_at) "
                    + "VALUES (?, ?, TRUE, ?, ?)", userId, packId, now, now);
        }
    }

    public synchronized void deactivate(String userId, String packId) {
        update("UPDATE pulse_workspace_packs SET active = FALSE WHERE user_id = ? AND pack_id = ?", userId, packId);
    }

    /** Deactivates a pack for every user, e.g. when the pack itself is deleted. */
    public synchronized void deactivateForAllUsers(String packId) {
        update("UPDATE pulse_workspace_packs SET active = FALSE WHERE pack_id = ?", packId);
    }

    public synchronized void touchLastUsed(String userId, String packId) {
        update("UPDATE pulse_workspace_packs SET last_used_at = ? WHERE user_id = ? AND pack_id = ?",
                Timestamp.from(Instant.now()), userId, packId);
    }

    public synchronized boolean isActive(String userId, String packId) {
        return !query("SELECT pack_id, activated_at, last_used_at, active FROM pulse_workspace_packs "
                + "WHERE user_id = ? AND pack_id = ? AND active = TRUE", Integer.MAX_VALUE, userId, packId).isEmpty();
    }

    /** The user's active pack ids, in activation order. */
    public synchronized List<String> activePacks(String userId) {
        List<String> ids = new ArrayList<>();
        for (HistoryEntry e : query("SELECT pack_id, activated_at, last_used_at, active FROM pulse_workspace_packs "
                + "WHERE user_id = ? AND active = TRUE ORDER BY activated_at", Integer.MAX_VALUE, userId)) {
            ids.add(e.packId());
        }
        return ids;
    }

    public synchronized List<HistoryEntry> history(String userId, int limit) {
        return query("SELECT pack_id, activated_at, last_used_at, active FROM pulse_workspace_packs "
                + "WHERE user_id = ? ORDER BY last_used_at DESC", limit, userId);
    }

    private int update(String sql, Object... args) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("workspace pack store: " + e.getMessage(), e);
        }
    }

    private List<HistoryEntry> query(String sql, int limit, Object... args) {
        List<HistoryEntry> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && out.size() < limit) {
                    out.add(new HistoryEntry(rs.getString(1), rs.getTimestamp(2).toInstant(),
                            rs.getTimestamp(3).toInstant(), rs.getBoolean(4)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("workspace pack store: " + e.getMessage(), e);
        }
        return out;
    }
}
