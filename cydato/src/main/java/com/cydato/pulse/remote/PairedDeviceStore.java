/*
 * Stores paired mobile devices in a JDBC table, which the constructor creates if it is absent, and
 * maps its rows back to PairedDevice records. DevicePairingService.redeem calls create once it
 * claims a pairing token, so each successful redemption adds one row with a fresh random UUID id.
 * Revocation is a soft delete: the row stays, revoked_at is set, and the active-only queries
 * filter on revoked_at IS NULL. All methods share the one connection passed in, and each wraps
 * SQLException in IllegalStateException.
 */
package com.cydato.pulse.remote;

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
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed store for {@link PairedDevice}s. Every operation writes
 * immediately through the given connection.
 */
public final class PairedDeviceStore implements com.cydato.pulse.persistence.stores.PairedDeviceStore {

    private static final Logger log = LoggerFactory.getLogger(PairedDeviceStore.class);

    private final Connection connection;

    /**
     * Schema setup runs on every construction. The IF NOT EXISTS clauses turn repeat runs against
     * an existing table into no-ops, and a failure surfaces as IllegalStateException from the
     * constructor.
     */
    public PairedDeviceStore(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        initSchema();
    }

    private void initSchema() {
        try (Statement st = connection.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS paired_devices (
                    id VARCHAR(64) PRIMARY KEY,
                    name VARCHAR(255) NOT NULL,
                    user_agent VARCHAR(512),
                    pubkey_fingerprint VARCHAR(128),
                    added_at TIMESTAMP NOT NULL,
                    last_seen_at TIMESTAMP,
                    revoked_at TIMESTAMP
                )
                """);
            // Index for filtering by active state.
            st.execute("CREATE INDEX IF NOT EXISTS idx_paired_devices_active ON paired_devices(revoked_at)");
        } catch (SQLException e) {
            throw new IllegalStateException("failed to init paired_devices schema", e);
        }
    }

    @Override
    public PairedDevice create(String name, String userAgent, String pubkeyFingerprint) {
        // The id is generated here rather than by the database, so the returned record can carry
        // it without reading the row back.
        String id = UUID.randomUUID().toString();
        // This one instant is both written as added_at and returned. last_seen_at and revoked_at
        // stay null, so the new device reports isActive() as true.
        Instant now = Instant.now();
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO paired_devices (id, name, user_agent, pubkey_fingerprint, added_at) " +
                "VALUES (?, ?, ?, ?, ?)"
        )) {
            ps.setString(1, id);
            ps.setString(2, safeName(name));
            ps.setString(3, userAgent);
            ps.setString(4, pubkeyFingerprint);
            ps.setTimestamp(5, Timestamp.from(now));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("failed to insert paired device", e);
        }
        log.info("paired device registered id={} name={}", id, safeName(name));
        return new PairedDevice(id, safeName(name), userAgent, pubkeyFingerprint, now, null, null);
    }

    @Override
    public Optional<PairedDevice> findById(String id) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, name, user_agent, pubkey_fingerprint, added_at, last_seen_at, revoked_at " +
                "FROM paired_devices WHERE id = ?"
        )) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // id is the primary key, so at most one row can match. An unknown id gives an
                // empty Optional rather than an exception.
                if (rs.next()) return Optional.of(read(rs));
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query failed", e);
        }
    }

    @Override
    public List<PairedDevice> listAll(boolean includeRevoked) {
        // With includeRevoked false the middle part becomes "WHERE revoked_at IS NULL "; with true
        // it is empty. Either way rows come back newest first by added_at.
        String sql = "SELECT id, name, user_agent, pubkey_fingerprint, added_at, last_seen_at, revoked_at " +
                     "FROM paired_devices " +
                     (includeRevoked ? "" : "WHERE revoked_at IS NULL ") +
                     "ORDER BY added_at DESC";
        List<PairedDevice> devices = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) devices.add(read(rs));
        } catch (SQLException e) {
            throw new IllegalStateException("list failed", e);
        }
        return devices;
    }

    @Override
    public void revoke(String id) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE paired_devices SET revoked_at = ? WHERE id = ? AND revoked_at IS NULL"
        )) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            ps.setString(2, id);
            // The revoked_at IS NULL guard keeps the first revocation time. Revoking an already
            // revoked or unknown id updates zero rows, logs nothing and does not throw.
            int updated = ps.executeUpdate();
            if (updated > 0) log.info("paired device revoked id={}", id);
        } catch (SQLException e) {
            throw new IllegalStateException("revoke failed", e);
        }
    }

    @Override
    public void touchLastSeen(String id) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE paired_devices SET last_seen_at = ? WHERE id = ?"
        )) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("touchLastSeen failed", e);
        }
    }

    @Override
    public int countActive() {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM paired_devices WHERE revoked_at IS NULL")) {
            // COUNT(*) without GROUP BY yields one row, so the 0 fallback is reached only if the
            // driver returns none.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("count failed", e);
        }
    }

    /**
     * Columns are read by name, so the SELECT lists in findById and listAll must keep these names.
     * The nullable timestamps pass through toInstant, which maps SQL NULL to a null Instant.
     */
    private static PairedDevice read(ResultSet rs) throws SQLException {
        return new PairedDevice(
                rs.getString("id"),
                rs.getString("name"),
                rs.getString("user_agent"),
                rs.getString("pubkey_fingerprint"),
                toInstant(rs.getTimestamp("added_at")),
                toInstant(rs.getTimestamp("last_seen_at")),
                toInstant(rs.getTimestamp("revoked_at"))
        );
    }

    private static Instant toInstant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }

    /**
     * Null or blank input becomes the fixed label "Unnamed device". Otherwise the name is trimmed
     * and then cut. For example, "  Pixel  " becomes "Pixel", and a 300-char name keeps only its
     * first 255 chars. create calls this for the insert, the log line and the returned record, so
     * all three carry the same value.
     */
    private static String safeName(String raw) {
        if (raw == null || raw.isBlank()) return "Unnamed device";
        // Cap the length at the width of the name column.
        String trimmed = raw.trim();
        return trimmed.length() > 255 ? trimmed.substring(0, 255) : trimmed;
    }
}
