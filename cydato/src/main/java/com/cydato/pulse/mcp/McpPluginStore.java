package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.security.EncryptionService;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database-backed, per-org MCP plugin installation store.
 *
 * <p>Installed MCP plugins {@code (plugin_id, config)} are persisted to the
 * {@code pulse_mcp_installations} table. Secrets inside {@code config}
 * (keys containing token / password / secret / key / credential) are
 * encrypted at rest via {@link EncryptionService} when one is configured.
 */
public final class McpPluginStore {

    private static final Logger log = LoggerFactory.getLogger(McpPluginStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Prefix marker on encrypted secret values so the read path can tell
     *  ciphertext from a plain value. */
    private static final String ENC_PREFIX = "enc:";

    private final DataSource dataSource;
    private final EncryptionService encryption;
    private final SqlDialect dialect;

    /** Test/single-connection seam — wraps the connection automatically. */
    public McpPluginStore(Connection connection, EncryptionService encryption) {
        // Every statement below goes through dataSource.getConnection(), so a single connection
        // has to be wrapped before use.
        this(SingleConnectionDataSource.of(connection), encryption);
    }

    public McpPluginStore(DataSource dataSource, EncryptionService encryption) {
        this.dataSource = dataSource;
        this.encryption = encryption;
        this.dialect = SqlDialect.forDataSource(dataSource);
        // Runs on construction, so a store whose table cannot be created is never built. IF NOT
        // EXISTS makes repeated construction harmless.
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            // org_id scopes every row to a tenant (row-level multi-org).
            st.execute(
                "    CREATE TABLE IF NOT EXISTS pulse_mcp_installations (\n" +
                "        plugin_id VARCHAR(128) NOT NULL,\n" +
                "        config CLOB NOT NULL,\n" +
                "        created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                "        org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',\n" +
                "        PRIMARY KEY (org_id, plugin_id)\n" +
                "    )\n");
        } catch (SQLException e) {
            throw new RuntimeException("Failed to initialise pulse_mcp_installations schema", e);
        }
    }

    /**
     * Upsert the operator's chosen config for {@code pluginId}. Sensitive keys
     * are encrypted before they hit disk; non-sensitive keys are stored in the
     * clear. Per-org id is derived from {@link OrgContext#currentOrDefault()}.
     */
    public void save(String pluginId, Map<String, String> config) {
        // Secrets are encrypted before serialisation, so plaintext never reaches the JSON column.
        // A null config is stored as "{}".
        Map<String, String> toStore = encryptSensitive(config);
        String json;
        try {
            json = MAPPER.writeValueAsString(toStore);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialise plugin config for " + pluginId, e);
        }
        String orgId = OrgContext.currentOrDefault();
        // Single cross-dialect upsert statement.
        String sql = dialect.upsert("pulse_mcp_installations",
                List.of("org_id", "plugin_id"),
                List.of("config", "created_at"));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, pluginId);
            ps.setString(3, json);
            // created_at is bound to the time of this save, the same as the config value.
            ps.setTimestamp(4, Timestamp.from(Instant.now()));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to persist plugin install " + pluginId, e);
        }
    }

    /**
     * Never throws: a missing row deletes nothing, and a SQL failure is only logged.
     */
    public void delete(String pluginId) {
        String orgId = OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM pulse_mcp_installations WHERE plugin_id = ? AND org_id = ?")) {
            ps.setString(1, pluginId);
            ps.setString(2, orgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Idempotent — a missing row is fine; only a failed statement
            // is logged.
            log.warn("Failed to delete plugin install {}: {}", pluginId, e.getMessage());
        }
    }

    /**
     * Returns every install for the current org, sorted by plugin id (or for
     * all orgs when the org scope is bypassed). Config values are returned
     * decrypted.
     */
    public List<Entry> listAll() {
        ArrayList<Entry> out = new ArrayList<>();
        // In bypass mode rows from every org come back, and Entry carries no org_id. Two orgs with
        // the same plugin_id then yield two indistinguishable entries.
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT plugin_id, config FROM pulse_mcp_installations ORDER BY org_id, plugin_id"
                : "SELECT plugin_id, config FROM pulse_mcp_installations WHERE org_id = ? ORDER BY plugin_id";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Only the org-scoped query has a placeholder to bind.
            if (!bypass) ps.setString(1, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString("plugin_id");
                    String json = rs.getString("config");
                    try {
                        // A row that fails to parse or decrypt-map is skipped, so one bad row
                        // never hides the rest. A SQL failure returns whatever was read so far,
                        // possibly an empty list.
                        Map<String, String> stored = MAPPER.readValue(json,
                            new TypeReference<Map<String, String>>() {});
                        out.add(new Entry(id, decryptSensitive(stored)));
                    } catch (Exception e) {
                        log.warn("Skipping malformed install row for {}: {}", id, e.getMessage());
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to list plugin installations: {}", e.getMessage());
        }
        return out;
    }

    /** The orgs that have installs, so start() can load each org's installs back. */
    public List<String> orgIds() {
        ArrayList<String> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT org_id FROM pulse_mcp_installations ORDER BY org_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException e) {
            log.warn("Failed to list plugin installation orgs: {}", e.getMessage());
        }
        return out;
    }

    public record Entry(String pluginId, Map<String, String> config) {}

    // ── Encryption helpers ──────────────────────────────────────────────────

    /** Substring keys that mark a config field as a secret. */
    private static boolean isSensitive(String key) {
        // Plain substring match on the lower-cased key. "apiKey" matches, and so do "monkey" and
        // "keyboard" because "key" is checked on its own.
        if (key == null) return false;
        String k = key.toLowerCase();
        return k.contains("token") || k.contains("password")
            || k.contains("secret") || k.contains("apikey") || k.contains("api_key")
            || k.contains("key") || k.contains("credential");
    }

    private Map<String, String> encryptSensitive(Map<String, String> raw) {
        if (raw == null) return Map.of();
        // With no EncryptionService, every value, sensitive or not, is stored as given.
        if (encryption == null) return new LinkedHashMap<>(raw);
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            String v = e.getValue();
            // Null and empty values are never encrypted. Null is stored as "" so the JSON map has
            // no null values.
            if (v == null || v.isEmpty() || !isSensitive(e.getKey())) {
                out.put(e.getKey(), v == null ? "" : v);
                continue;
            }
            // The ENC_PREFIX marker is the only thing the read path uses to recognise ciphertext.
            out.put(e.getKey(), ENC_PREFIX + encryption.encrypt(v));
        }
        return out;
    }

    private Map<String, String> decryptSensitive(Map<String, String> stored) {
        if (stored == null) return Map.of();
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : stored.entrySet()) {
            String v = e.getValue();
            // Unprefixed values pass through even under sensitive keys, so plain values stored
            // while no EncryptionService was configured still load. Without a service, prefixed
            // values come back with "enc:" intact.
            if (encryption == null || v == null || !v.startsWith(ENC_PREFIX)) {
                out.put(e.getKey(), v == null ? "" : v);
                continue;
            }
            try {
                // Strips the 4-character "enc:" marker before decrypting.
                out.put(e.getKey(), encryption.decrypt(v.substring(ENC_PREFIX.length())));
            } catch (Exception ex) {
                // Encryption key lost / rotated — the value is blanked but the
                // key still surfaces so the operator can see what to re-enter.
                log.warn("Failed to decrypt {} (key rotated or encryption-key file lost): "
                    + "operator must re-enter this secret via the UI. Cause: {}",
                    e.getKey(), ex.getMessage());
                // Blanked rather than dropped, so the key stays visible with an empty value.
                out.put(e.getKey(), "");
            }
        }
        return out;
    }
}
