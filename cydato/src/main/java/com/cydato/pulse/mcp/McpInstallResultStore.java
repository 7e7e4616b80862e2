package com.cydato.pulse.mcp;

import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-(org, plugin) install-probe outcome store.
 *
 * <p>Each row records whether the probe after a plugin install succeeded,
 * how many tools the plugin registered, a short message and when the
 * probe ran. Rows are keyed by the current org so one org never sees
 * another org's outcome.
 */
public final class McpInstallResultStore {

    private static final Logger log = LoggerFactory.getLogger(McpInstallResultStore.class);

    private final DataSource dataSource;

    /**
     * The schema is created eagerly. initSchema only logs SQL failures, so construction succeeds
     * even when the database is unavailable, and each later call logs its own warning.
     */
    public McpInstallResultStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement s = conn.createStatement()) {
            // Keyed (org_id, plugin_id): each org has at most one outcome
            // per plugin. PK is composite so the same plugin id can repeat
            // across orgs.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_mcp_install_result (
                        org_id     VARCHAR(64)  NOT NULL DEFAULT 'default',
                        plugin_id  VARCHAR(128) NOT NULL,
                        ok         BOOLEAN      NOT NULL,
                        tool_count INT          NOT NULL,
                        message    VARCHAR(2048),
                        probed_at  VARCHAR(64) NOT NULL,
                        PRIMARY KEY (org_id, plugin_id)
                    )
                    """);
            // Add org_id to a pre-existing table that lacks it.
            if (!columnExists(conn, "PULSE_MCP_INSTALL_RESULT", "ORG_ID")) {
                try (Statement add = conn.createStatement()) {
                    // Existing rows receive 'default' through the column default, since NOT NULL
                    // requires a value for them.
                    add.execute(
                            "ALTER TABLE pulse_mcp_install_result "
                          + "ADD COLUMN org_id VARCHAR(64) NOT NULL DEFAULT 'default'");
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to initialise pulse_mcp_install_result schema: {}", e.getMessage());
        }
    }

    /**
     * Names are passed upper-case because metadata lookup matches stored identifiers exactly, and
     * unquoted names are stored upper-case here. A metadata error reads as "absent", so the ALTER
     * then runs, and a failure there is caught and logged by initSchema.
     */
    private static boolean columnExists(Connection conn, String table, String column) {
        try (ResultSet rs = conn.getMetaData()
                .getColumns(null, null, table, column)) {
            return rs.next();
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Stamp the probe outcome for {@code pluginId} in the current
     * org context. Overwrites any prior row for the same
     * (org, plugin) pair.
     *
     * @param ok        true if the probe call succeeded
     * @param toolCount number of tools the plugin registered after init
     * @param message   short human-readable result, truncated to 2048 chars
     */
    public void record(String pluginId, boolean ok, int toolCount, String message) {
        // A null or blank plugin id is silently ignored, as are get and delete with one.
        if (pluginId == null || pluginId.isBlank()) return;
        // The org is resolved from the caller's context at call time. get and delete must run
        // under the same context to see this row.
        String orgId = OrgContext.currentOrDefault();
        // The cap matches the VARCHAR(2048) column. A null message is stored as "", so get never
        // returns null for a recorded message.
        String trimmedMessage = message == null ? "" : (message.length() > 2048
                ? message.substring(0, 2048)
                : message);
        // MERGE with KEY is an upsert: it inserts a new row or replaces the existing row for the
        // same (org, plugin) pair.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     MERGE INTO pulse_mcp_install_result
                         (org_id, plugin_id, ok, tool_count, message, probed_at)
                     KEY(org_id, plugin_id) VALUES (?, ?, ?, ?, ?, ?)
                     """)) {
            ps.setString(1, orgId);
            ps.setString(2, pluginId);
            ps.setBoolean(3, ok);
            ps.setInt(4, toolCount);
            ps.setString(5, trimmedMessage);
            // Stored as ISO-8601 text in UTC, which Result exposes unparsed.
            ps.setString(6, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to record install-result for org={} plugin={}: {}",
                    orgId, pluginId, e.getMessage());
        }
    }

    /**
     * Look up the per-org install-probe outcome for {@code pluginId}.
     * Empty Optional → no probe recorded for this plugin in the
     * current org, or the lookup failed.
     */
    public Optional<Result> get(String pluginId) {
        if (pluginId == null || pluginId.isBlank()) return Optional.empty();
        String orgId = OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT ok, tool_count, message, probed_at
                     FROM pulse_mcp_install_result
                     WHERE org_id = ? AND plugin_id = ?
                     """)) {
            ps.setString(1, orgId);
            ps.setString(2, pluginId);
            try (ResultSet rs = ps.executeQuery()) {
                // The composite primary key guarantees at most one matching row.
                if (!rs.next()) return Optional.empty();
                return Optional.of(new Result(
                        pluginId,
                        rs.getBoolean(1),
                        rs.getInt(2),
                        rs.getString(3),
                        rs.getString(4)));
            }
        } catch (SQLException e) {
            log.warn("Failed to read install-result for org={} plugin={}: {}",
                    orgId, pluginId, e.getMessage());
            // A read failure is logged and then reported like a missing row, so callers cannot
            // tell the two apart.
            return Optional.empty();
        }
    }

    /**
     * Drop the per-org install-probe row for {@code pluginId}.
     * No-op when nothing exists.
     */
    public void delete(String pluginId) {
        if (pluginId == null || pluginId.isBlank()) return;
        String orgId = OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                     DELETE FROM pulse_mcp_install_result
                     WHERE org_id = ? AND plugin_id = ?
                     """)) {
            ps.setString(1, orgId);
            ps.setString(2, pluginId);
            // Deleting zero rows is not an error.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to delete install-result for org={} plugin={}: {}",
                    orgId, pluginId, e.getMessage());
        }
    }

    /** Snapshot of one probe outcome. */
    public record Result(
            String pluginId,
            boolean ok,
            int toolCount,
            String message,
            String probedAt
    ) {}
}
