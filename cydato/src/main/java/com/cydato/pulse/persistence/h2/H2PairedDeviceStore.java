/*
 * Keeps a registry of paired remote devices in the paired_devices table, one row per device keyed
 * by a random UUID string. create inserts a device with only its add time set; touchLastSeen and
 * revoke later fill in last_seen_at and revoked_at. Revocation is a soft delete, and nothing here
 * removes a row. Listing and counting treat a null revoked_at as active, and read maps each row
 * back to a PairedDevice whose later timestamps may be null.
 */
package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.remote.PairedDevice;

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

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 implementation of {@link PairedDeviceStore}. The {@code paired_devices}
 * table is created by {@link #initSchema(DataSource)}.
 */
public final class H2PairedDeviceStore implements PairedDeviceStore {

    private static final Logger log = LoggerFactory.getLogger(H2PairedDeviceStore.class);

    private final DataSource dataSource;

    /**
     * @param dataSource JDBC pool to draw connections from
     */
    public H2PairedDeviceStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /**
     * Idempotent schema bootstrap.
     *
     * @param dataSource the same pool the store is built with
     */
    static void initSchema(DataSource dataSource) {
        // Unlike the organization tables, these timestamps are real TIMESTAMP columns, so ORDER BY
        // added_at sorts chronologically without a cast.
        try (Connection conn = dataSource.getConnection();
             Statement  st   = conn.createStatement()) {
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
            // The index on revoked_at backs the revoked_at IS NULL filter used by listAll and
            // countActive.
            st.execute("CREATE INDEX IF NOT EXISTS idx_paired_devices_active ON paired_devices(revoked_at)");
        } catch (SQLException e) {
            throw new IllegalStateException("failed to init paired_devices schema", e);
        }
    }

    @Override
    public PairedDevice create(String name, String userAgent, String pubkeyFingerprint) {
        // The row is written without last_seen_at or revoked_at, and the returned PairedDevice
        // mirrors this with two nulls.
        String id = UUID.randomUUID().toString();
        Instant now = Instant.now();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO paired_devices (id, name, user_agent, pubkey_fingerprint, added_at) "
                             + "VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            // safeName is applied again for the log and for the returned object. It depends only
            // on its input, so all three match the stored value.
            ps.setString(2, safeName(name));
            ps.setString(3, userAgent);
            ps.setString(4, pubkeyFingerprint);
            ps.setTimestamp(5, Timestamp.from(now));
            ps.executeUpdate();
            log.info("paired device registered id={} name={}", id, safeName(name));
            return new PairedDevice(id, safeName(name), userAgent, pubkeyFingerprint, now, null, null);
        } catch (SQLException e) {
            throw new IllegalStateException("failed to insert paired device", e);
        }
    }

    @Override
    public Optional<PairedDevice> findById(String id) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, name, user_agent, pubkey_fingerprint, added_at, last_seen_at, revoked_at "
                             + "FROM paired_devices WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(read(rs));
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query failed", e);
        }
    }

    @Override
    public List<PairedDevice> listAll(boolean includeRevoked) {
        // The SQL is built only from constant fragments, so includeRevoked switches the filter on
        // or off without binding a parameter. Results come newest first.
        String sql = "SELECT id, name, user_agent, pubkey_fingerprint, added_at, last_seen_at, revoked_at "
                + "FROM paired_devices "
                + (includeRevoked ? "" : "WHERE revoked_at IS NULL ")
                + "ORDER BY added_at DESC";
        List<PairedDevice> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(read(rs));
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException("list failed", e);
        }
    }

    @Override
    public void revoke(String id) {
        // The revoked_at IS NULL guard keeps the first revocation time. A second call, or an
        // unknown id, updates zero rows and logs nothing.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE paired_devices SET revoked_at = ? WHERE id = ? AND revoked_at IS NULL")) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            ps.setString(2, id);
            int updated = ps.executeUpdate();
            if (updated > 0) {
                log.info("paired device revoked id={}", id);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("revoke failed", e);
        }
    }

    @Override
    public void touchLastSeen(String id) {
        // Matches on id alone, so an unknown id is a silent no-op. Each call replaces the previous
        // value with the current time.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE paired_devices SET last_seen_at = ? WHERE id = ?")) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("touchLastSeen failed", e);
        }
    }

    @Override
    public int countActive() {
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM paired_devices WHERE revoked_at IS NULL")) {
            // COUNT(*) yields one row, so the 0 fallback applies only if the driver returns none.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("count failed", e);
        }
    }

    /* ---- internal -------------------------------------------------- */

    private static PairedDevice read(ResultSet rs) throws SQLException {
        // Columns are read by name, so each SELECT feeding this must list all seven columns.
        return new PairedDevice(
                rs.getString("id"),
                rs.getString("name"),
                rs.getString("user_agent"),
                rs.getString("pubkey_fingerprint"),
                toInstant(rs.getTimestamp("added_at")),
                toInstant(rs.getTimestamp("last_seen_at")),
                toInstant(rs.getTimestamp("revoked_at")));
    }

    private static Instant toInstant(Timestamp ts) {
        // Keeps SQL NULL as a Java null, since last_seen_at and revoked_at are nullable and
        // toInstant cannot be called on a null Timestamp.
        return ts == null ? null : ts.toInstant();
    }

    private static String safeName(String raw) {
        // Null or blank input becomes a fixed placeholder. Otherwise the name is trimmed and cut
        // to 255 chars to fit the VARCHAR(255) column, so "  Kitchen tablet " is stored as
        // "Kitchen tablet".
        if (raw == null || raw.isBlank()) return "Unnamed device";
        String trimmed = raw.trim();
        if (trimmed.length() > 255) trimmed = trimmed.substring(0, 255);
        return trimmed;
    }
}
