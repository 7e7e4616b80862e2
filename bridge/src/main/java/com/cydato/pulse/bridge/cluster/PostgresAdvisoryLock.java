package com.cydato.pulse.bridge.cluster;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper over Postgres {@code pg_try_advisory_lock} / {@code
 * pg_advisory_unlock}. Maps a logical lock name (e.g.
 * {@code "pulse-leader"}) to a stable 64-bit application-key via a
 * SHA-256 truncation so every holder using the same name targets the
 * same Postgres lock.
 *
 * <p>The lock is <b>session-level</b> in Postgres: the lock is released
 * automatically when the owning connection closes. We therefore pin a
 * single JDBC {@link Connection} for the lifetime of the lock and
 * release through that same connection.
 *
 * <h2>Thread-safety</h2>
 * The pinned connection is guarded by an {@link AtomicReference}. If
 * multiple callers race on the same instance, only one pinned connection
 * is kept; a loser that also obtained the Postgres lock releases it and
 * closes its connection, and still reports {@code true} since the
 * instance holds the lock.
 */
public final class PostgresAdvisoryLock implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PostgresAdvisoryLock.class);

    private final DataSource dataSource;
    private final long key;
    private final String name;
    /**
     * Non-null exactly while this instance considers the lock held. The referenced connection's
     * session owns the Postgres lock.
     */
    private final AtomicReference<Connection> heldConnection = new AtomicReference<>();

    /**
     * Creates an advisory-lock holder for the named lock. The SHA-256-derived
     * key of {@code name} becomes the Postgres lock key so cooperating Pulse
     * instances can target the same cluster-wide lock without coordinating
     * out-of-band.
     */
    public PostgresAdvisoryLock(DataSource dataSource, String name) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.name = Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("lock name must not be blank");
        }
        this.key = deriveKey(name);
    }

    /** The logical lock name as handed to the constructor. */
    public String name() { return name; }

    /** The 64-bit Postgres lock key derived from {@link #name()}. */
    public long key() { return key; }

    /**
     * Attempts to acquire the lock. Idempotent — a repeat call from the
     * current owner returns {@code true} without re-pinning a new
     * connection. Returns {@code false} if another session already
     * holds the lock.
     *
     * @throws SQLException on transport failure
     */
    public boolean tryAcquire() throws SQLException {
        // Answers from the pinned reference alone, without querying Postgres. A dead connection
        // therefore still reports true until release() clears it.
        if (heldConnection.get() != null) {
            return true;
        }
        Connection connection = dataSource.getConnection();
        // Autocommit keeps the SELECT from leaving an open transaction on a connection that may
        // stay pinned for a long time.
        try {
            connection.setAutoCommit(true);
        } catch (SQLException ex) {
            silentlyClose(connection);
            throw ex;
        }
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT pg_try_advisory_lock(?)")) {
            stmt.setLong(1, key);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    connection.close();
                    throw new SQLException("pg_try_advisory_lock returned no row");
                }
                boolean acquired = rs.getBoolean(1);
                if (!acquired) {
                    // A refused lock pins nothing, so the next attempt takes a fresh connection.
                    connection.close();
                    return false;
                }
            }
        } catch (SQLException ex) {
            // Any SQL failure closes the connection so it is not held open. On the no-row path it
            // was already closed just above.
            silentlyClose(connection);
            throw ex;
        }
        if (!heldConnection.compareAndSet(null, connection)) {
            // Race: another thread pinned its connection first. Release
            // the Postgres lock taken on this connection and close it.
            silentlyReleaseAndClose(connection);
            return true;
        }
        LOG.debug("Acquired advisory lock name={} key={}", name, key);
        return true;
    }

    /** Returns {@code true} if this instance currently holds the lock. */
    public boolean isHeld() {
        return heldConnection.get() != null;
    }

    /**
     * Releases the lock. Silent — failures are logged at DEBUG, not
     * raised. Also closes the pinned connection so subsequent acquire
     * attempts open a fresh one.
     */
    public void release() {
        // getAndSet makes release idempotent. Only one caller unlocks and closes, and later calls
        // return at once.
        Connection connection = heldConnection.getAndSet(null);
        if (connection == null) {
            return;
        }
        silentlyReleaseAndClose(connection);
        LOG.debug("Released advisory lock name={} key={}", name, key);
    }

    @Override
    public void close() {
        release();
    }

    /**
     * Checks that the pinned connection is still valid. A Postgres
     * advisory lock is released when its owning session closes; a
     * dropped connection therefore means we have silently lost the
     * lock. Callers (typically the heartbeat loop) call this every
     * tick to detect the silent-loss case.
     *
     * @return {@code true} if we hold a valid connection AND the
     *         connection is live; false if we have no lock held or
     *         the connection has closed / fails a {@code isValid}
     *         probe.
     */
    public boolean stillConnected() {
        Connection connection = heldConnection.get();
        if (connection == null) {
            return false;
        }
        try {
            // The isValid argument is in seconds, so a hung connection holds up a tick for about 1
            // s at most here.
            return connection.isValid(1); // 1 second timeout
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * The unlock is sent before closing because, with a pooled DataSource, close() may hand the
     * connection back to the pool with its session, and so the lock, still alive.
     */
    private void silentlyReleaseAndClose(Connection connection) {
        try {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT pg_advisory_unlock(?)")) {
                stmt.setLong(1, key);
                // The boolean result is discarded. false only means this session did not hold the
                // lock.
                stmt.executeQuery().close();
            }
        } catch (SQLException ex) {
            LOG.debug("Advisory unlock failed name={} — ignoring", name, ex);
        } finally {
            silentlyClose(connection);
        }
    }

    private static void silentlyClose(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ex) {
            LOG.debug("Connection close failed — ignoring", ex);
        }
    }

    /**
     * Deterministic 64-bit key derivation. SHA-256 truncated to the
     * first 8 bytes, interpreted as a big-endian signed long. Two
     * Pulse instances that both call {@code new PostgresAdvisoryLock(ds, "pulse-leader")}
     * will agree on the key → Postgres naturally serialises them.
     */
    static long deriveKey(String name) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 fixes the byte encoding, so every JVM derives the same key for the same name.
            byte[] hash = digest.digest(name.getBytes(StandardCharsets.UTF_8));
            // Big-endian first 8 bytes — the result may be negative,
            // which is fine since Postgres's bigint accepts the full
            // signed long range.
            long key = 0;
            for (int i = 0; i < 8; i++) {
                // The 0xFF mask stops sign extension: byte 0xFF adds 255 rather than -1, which
                // would set every higher bit. A first byte of 0x80 or above makes the key
                // negative.
                key = (key << 8) | (hash[i] & 0xFFL);
            }
            return key;
        } catch (NoSuchAlgorithmException ex) {
            // Every JVM ships SHA-256 — this is effectively unreachable.
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }
}
