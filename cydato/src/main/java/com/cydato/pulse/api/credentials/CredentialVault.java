package com.cydato.pulse.api.credentials;

import com.cydato.pulse.persistence.H2Dialect;
import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.security.EncryptionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Typesafe store of plugin credentials:
 * <ul>
 *   <li>Backed by {@code credential_vault}, encrypted via the supplied
 *       {@link EncryptionService}.</li>
 *   <li>Rows are scoped to the current org.</li>
 *   <li>Each row also tracks {@code plugin_id} for the "delete this plugin's
 *       credentials" cleanup path and a {@code verify_status} for the
 *       verification result.</li>
 * </ul>
 *
 * <p>The class owns its own {@link SqlDialect} so the upsert SQL works on H2
 * and Postgres without callers knowing.</p>
 */
public final class CredentialVault {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialVault.class);

    /** Org id used when no org context is available. */
    public static final String DEFAULT_ORG_ID = "00000000-0000-0000-0000-000000000001";

    /** Coarse verification status of a vaulted credential. */
    public enum VerifyStatus { UNVERIFIED, VERIFIED, FAILED }

    /** A row of vault metadata, with no plaintext value. */
    public record Entry(
            String envVar,
            String pluginId,
            VerifyStatus verifyStatus,
            String verifyMessage,
            Instant updatedAt,
            Instant verifiedAt) {}

    private final Connection conn;
    private final EncryptionService crypto;
    private final SqlDialect dialect;

    /**
     * Constructing a vault detects the dialect once from the connection and then runs
     * ensureSchema, so a failed migration surfaces here as IllegalStateException.
     */
    public CredentialVault(Connection conn, EncryptionService crypto) {
        this.conn = Objects.requireNonNull(conn, "conn");
        this.crypto = Objects.requireNonNull(crypto, "crypto");
        this.dialect = detectDialect(conn);
        ensureSchema();
    }

    /**
     * Any failure while reading metadata or resolving the product name falls back to H2, so
     * building a vault does not fail on an unavailable metadata call.
     */
    private static SqlDialect detectDialect(Connection c) {
        try {
            return SqlDialect.forProduct(c.getMetaData().getDatabaseProductName());
        } catch (Exception e) {
            return H2Dialect.INSTANCE;
        }
    }

    /** Defensive: create the table if a test bootstraps without running migrations. */
    private void ensureSchema() {
        // On Postgres the schema is left to migrations; other backends are
        // migrated here on construction.
        if ("postgresql".equals(dialect.backend())) return;
        // Order matters: the table must exist before org_id is added, and org_id must exist before
        // it can be part of the new primary key.
        try (Statement st = conn.createStatement()) {
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS credential_vault ("
                    + "  env_var         VARCHAR(255) PRIMARY KEY, "
                    + "  plugin_id       VARCHAR(255) NOT NULL, "
                    + "  ciphertext      CLOB         NOT NULL, "
                    + "  verify_status   VARCHAR(32)  NOT NULL DEFAULT 'UNVERIFIED', "
                    + "  verify_message  VARCHAR(1024), "
                    + "  updated_at      TIMESTAMP    NOT NULL, "
                    + "  verified_at     TIMESTAMP"
                    + ")");
            // Add the org_id column for tables created before it existed and
            // switch the primary key to (org_id, env_var).
            st.executeUpdate("ALTER TABLE credential_vault ADD COLUMN IF NOT EXISTS org_id "
                + "VARCHAR(36) NOT NULL DEFAULT '" + DEFAULT_ORG_ID + "'");
            // On a table that is already migrated, this drops the (org_id, env_var) key and the
            // next statement re-creates it. A failure here is swallowed so the ADD below still
            // runs.
            try { st.executeUpdate("ALTER TABLE credential_vault DROP PRIMARY KEY"); }
            catch (SQLException ignored) { /* best effort */ }
            // This fails while any primary key remains, for example when the DROP above did not
            // succeed. The error is swallowed, and the table keeps whatever key it had.
            try { st.executeUpdate("ALTER TABLE credential_vault ADD PRIMARY KEY (org_id, env_var)"); }
            catch (SQLException ignored) { /* already migrated */ }
            try { st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_credential_vault_org_plugin "
                + "ON credential_vault (org_id, plugin_id)"); }
            catch (SQLException ignored) { /* best effort */ }
        } catch (SQLException e) {
            // Only failures from CREATE TABLE or the org_id column reach here; the key and index
            // steps never abort construction.
            throw new IllegalStateException("credential_vault schema migration failed", e);
        }
    }

    /** Returns the current org id. Tolerates OrgContext not being linked. */
    private static String currentOrg() {
        // OrgContext is looked up reflectively on every call, so this class loads without it. A
        // missing class or method, any exception from currentOrDefault, or a null result all yield
        // DEFAULT_ORG_ID.
        try {
            Class<?> ctx = Class.forName("com.cydato.pulse.security.OrgContext");
            Object val = ctx.getMethod("currentOrDefault").invoke(null);
            return val == null ? DEFAULT_ORG_ID : val.toString();
        } catch (Throwable t) {
            return DEFAULT_ORG_ID;
        }
    }

    /**
     * Upsert a single credential. The plaintext value is encrypted with the
     * vault's {@link EncryptionService} before it lands in the database.
     */
    public void put(String envVar, String pluginId, String value) {
        // Validation runs before encryption, so rejected input never reaches crypto. Only envVar
        // must be non-blank; an empty pluginId or value is stored.
        Objects.requireNonNull(envVar, "envVar");
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(value, "value");
        if (envVar.isBlank()) throw new IllegalArgumentException("envVar must be non-blank");
        String ct = crypto.encrypt(value);
        Timestamp now = Timestamp.from(Instant.now());
        String org = currentOrg();

        // The conflict key is (org_id, env_var). The parameter indexes below assume the key
        // columns first, then the update columns in list order. Reordering either list means
        // renumbering the set calls.
        String sql = dialect.upsert("credential_vault",
                List.of("org_id", "env_var"),
                List.of("plugin_id", "ciphertext",
                        "verify_status", "verify_message",
                        "updated_at", "verified_at"));
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, org);
            ps.setString(2, envVar);
            ps.setString(3, pluginId);
            ps.setString(4, ct);
            // Every put resets verification: status becomes UNVERIFIED and message and verified_at
            // become null. A replaced value therefore never carries the old value's result.
            ps.setString(5, VerifyStatus.UNVERIFIED.name());
            ps.setString(6, null);
            ps.setTimestamp(7, now);
            ps.setTimestamp(8, null);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("put(" + envVar + ") failed", e);
        }
    }

    /** Fetch a single decrypted credential, or empty if not present. */
    public Optional<String> get(String envVar) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ciphertext FROM credential_vault WHERE org_id = ? AND env_var = ?")) {
            ps.setString(1, currentOrg());
            ps.setString(2, envVar);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String ct = rs.getString(1);
                    return Optional.of(crypto.decrypt(ct));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("get(" + envVar + ") failed", e);
        }
    }

    /** Cheap existence check (no decryption). */
    public boolean has(String envVar) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM credential_vault WHERE org_id = ? AND env_var = ?")) {
            ps.setString(1, currentOrg());
            ps.setString(2, envVar);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("has(" + envVar + ") failed", e);
        }
    }

    /** Update verify-status / message / verified-at for an existing row. */
    public void markVerifyResult(String envVar, VerifyStatus status, String message) {
        Objects.requireNonNull(envVar, "envVar");
        Objects.requireNonNull(status, "status");
        Timestamp now = Timestamp.from(Instant.now());
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE credential_vault "
                + "SET verify_status = ?, verify_message = ?, verified_at = ? "
                + "WHERE org_id = ? AND env_var = ?")) {
            ps.setString(1, status.name());
            ps.setString(2, message);
            ps.setTimestamp(3, now);
            ps.setString(4, currentOrg());
            ps.setString(5, envVar);
            int updated = ps.executeUpdate();
            // The UPDATE never inserts. A result recorded before any put for this org is dropped
            // with only this warning.
            if (updated == 0) {
                LOG.warn("markVerifyResult: no row for env_var={}", envVar);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("markVerifyResult(" + envVar + ") failed", e);
        }
    }

    /** Delete a single credential. Returns true iff a row was removed. */
    public boolean delete(String envVar) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM credential_vault WHERE org_id = ? AND env_var = ?")) {
            ps.setString(1, currentOrg());
            ps.setString(2, envVar);
            // True only when the row existed under the current org; a row of the same name in
            // another org is untouched.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("delete(" + envVar + ") failed", e);
        }
    }

    /** Delete every credential belonging to a plugin. Returns rows removed. */
    public int deleteByPlugin(String pluginId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM credential_vault WHERE org_id = ? AND plugin_id = ?")) {
            ps.setString(1, currentOrg());
            ps.setString(2, pluginId);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("deleteByPlugin(" + pluginId + ") failed", e);
        }
    }

    /** Metadata of a single stored credential, value OMITTED. */
    public Optional<Entry> getEntry(String envVar) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT env_var, plugin_id, verify_status, verify_message, "
                + " updated_at, verified_at "
                + "FROM credential_vault WHERE org_id = ? AND env_var = ?")) {
            ps.setString(1, currentOrg());
            ps.setString(2, envVar);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(rowToEntry(rs));
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("getEntry(" + envVar + ") failed", e);
        }
    }

    /**
     * Snapshot all stored credentials of the current org as a plaintext map.
     * Caller MUST treat the result as a secret.
     */
    public Map<String, String> snapshot() {
        // Insertion order follows the result set. The query has no ORDER BY, so key order is
        // whatever the database returns.
        Map<String, String> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT env_var, ciphertext FROM credential_vault WHERE org_id = ?")) {
            ps.setString(1, currentOrg());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), crypto.decrypt(rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("snapshot() failed", e);
        }
        return out;
    }

    /** Cheap count of the current org's credentials. */
    public int size() {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM credential_vault WHERE org_id = ?")) {
            ps.setString(1, currentOrg());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row, so the 0 branch only guards an empty result set.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("size() failed", e);
        }
    }

    /**
     * valueOf throws IllegalArgumentException for a stored status that is not a VerifyStatus name.
     * Both timestamps are null-checked even though updated_at is NOT NULL in the schema created
     * here.
     */
    private static Entry rowToEntry(ResultSet rs) throws SQLException {
        Timestamp updated  = rs.getTimestamp("updated_at");
        Timestamp verified = rs.getTimestamp("verified_at");
        return new Entry(
                rs.getString("env_var"),
                rs.getString("plugin_id"),
                VerifyStatus.valueOf(rs.getString("verify_status")),
                rs.getString("verify_message"),
                updated   == null ? null : updated.toInstant(),
                verified  == null ? null : verified.toInstant());
    }
}
