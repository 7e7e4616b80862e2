package com.cydato.pulse.agent;

import com.cydato.agent.stream.operators.IdempotencyGuard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Durable</b> {@link IdempotencyGuard} backed by a DB dedup table, keyed on
 * {@code (idem_key PRIMARY KEY, state)} rows so every process sharing the database
 * shares the same claims.
 *
 * <ul>
 *   <li>{@link #begin} claims a key with a single {@code INSERT} guarded by the primary-key
 *       constraint. The first inserter wins; a concurrent or repeated {@code begin} hits a
 *       key-violation and gets {@code false} — no read-then-write race window.</li>
 *   <li>{@link #complete} promotes the row to {@code DONE} (terminal; never reset).</li>
 *   <li>{@link #fail} <b>deletes</b> a still-{@code PENDING} row so the next caller can
 *       reclaim the key after a failed attempt.</li>
 *   <li><b>Stale-pending release</b>: a crash between {@code begin} and {@code complete}
 *       would strand the row as {@code PENDING}. {@link #begin} reclaims a {@code PENDING}
 *       row whose {@code updated_at} is older than the configured TTL.</li>
 * </ul>
 *
 * <p>{@link #stateOf} is a package-private inspector (not part of the {@link IdempotencyGuard} SPI).
 */
public final class JdbcIdempotencyGuard implements IdempotencyGuard {

    private static final Logger log = LoggerFactory.getLogger(JdbcIdempotencyGuard.class);

    private static final String PENDING = "PENDING";
    private static final String DONE = "DONE";

    /** Default TTL after which a never-finished {@code PENDING} claim is reclaimable. */
    private static final long DEFAULT_STALE_PENDING_MS = 15 * 60_000L;

    private final DataSource ds;
    private final long stalePendingMs;

    public JdbcIdempotencyGuard(DataSource ds) {
        // The TTL can be overridden with the pulse.idempotency.pendingTtlMs system property. The
        // default is 900,000 ms (15 minutes).
        this(ds, Long.getLong("pulse.idempotency.pendingTtlMs", DEFAULT_STALE_PENDING_MS));
    }

    public JdbcIdempotencyGuard(DataSource ds, long stalePendingMs) {
        this.ds = Objects.requireNonNull(ds, "ds");
        // A negative TTL is clamped to 0. That makes any PENDING row whose updated_at is earlier
        // than the current millisecond reclaimable.
        this.stalePendingMs = Math.max(0, stalePendingMs);
        initSchema();
    }

    private void initSchema() {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_publish_dedup (
                        idem_key   VARCHAR(512) PRIMARY KEY,
                        state      VARCHAR(16)  NOT NULL,
                        created_at BIGINT       NOT NULL,
                        updated_at BIGINT       NOT NULL
                    )
                    """);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to init pulse_publish_dedup", e);
        }
    }

    @Override
    public boolean begin(String key) {
        // One timestamp both stamps a new claim and sets the stale cutoff if the insert collides.
        long now = System.currentTimeMillis();
        try (Connection c = ds.getConnection();
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO pulse_publish_dedup (idem_key, state, created_at, updated_at) "
                             + "VALUES (?, ?, ?, ?)")) {
            ins.setString(1, key);
            ins.setString(2, PENDING);
            ins.setLong(3, now);
            ins.setLong(4, now);
            ins.executeUpdate();
            return true; // claimed
        } catch (SQLException dup) {
            // Integrity-constraint (23xxx) = key already present. Anything else is errored — fail CLOSED.
            if (!isIntegrityViolation(dup)) {
                log.warn("idempotency begin('{}') errored; treating as not-claimable: {}", key, dup.getMessage());
                return false;
            }
        }
        // Key exists. Reclaim only if it's a STALE PENDING (crashed mid-flight); never reset DONE.
        return reclaimStalePending(key, now);
    }

    private boolean reclaimStalePending(String key, long now) {
        // Example: with the default 900,000 ms TTL and now = 1,000,000, cutoff is 100,000. A
        // PENDING row last updated at 50,000 is reclaimed; one at 200,000 is not.
        long cutoff = now - stalePendingMs;
        // The conditional UPDATE performs the reclaim. It moves updated_at to now, so a second
        // contender running the same statement no longer matches updated_at < cutoff and gets 0
        // rows. Only the caller whose update hits exactly one row owns the key.
        try (Connection c = ds.getConnection();
             PreparedStatement up = c.prepareStatement(
                     "UPDATE pulse_publish_dedup SET updated_at = ? "
                             + "WHERE idem_key = ? AND state = ? AND updated_at < ?")) {
            up.setLong(1, now);
            up.setString(2, key);
            up.setString(3, PENDING);
            up.setLong(4, cutoff);
            int reclaimed = up.executeUpdate();
            if (reclaimed == 1) {
                log.info("idempotency: reclaimed stale PENDING claim for '{}' (crashed mid-flight)", key);
                return true;
            }
            return false; // DONE, or a young PENDING still in flight
        } catch (SQLException e) {
            log.warn("idempotency reclaim('{}') failed; skipping to avoid double-publish: {}",
                    key, e.getMessage());
            return false;
        }
    }

    @Override
    public void complete(String key) {
        // There is no state filter. A missing row, for instance one already released by fail,
        // updates nothing, and the row count is not checked.
        try (Connection c = ds.getConnection();
             PreparedStatement up = c.prepareStatement(
                     "UPDATE pulse_publish_dedup SET state = ?, updated_at = ? WHERE idem_key = ?")) {
            up.setString(1, DONE);
            up.setLong(2, System.currentTimeMillis());
            up.setString(3, key);
            up.executeUpdate();
        } catch (SQLException e) {
            log.warn("idempotency complete('{}') failed: {}", key, e.getMessage());
        }
    }

    @Override
    public void fail(String key) {
        // Only release a still-PENDING claim — never delete a DONE row (would re-enable duplicates).
        try (Connection c = ds.getConnection();
             PreparedStatement del = c.prepareStatement(
                     "DELETE FROM pulse_publish_dedup WHERE idem_key = ? AND state = ?")) {
            del.setString(1, key);
            del.setString(2, PENDING);
            del.executeUpdate();
        } catch (SQLException e) {
            log.warn("idempotency fail('{}') release failed: {}", key, e.getMessage());
        }
    }

    /** The recorded state for {@code key} ("PENDING"/"DONE"), or {@code null} if absent or on a DB fault. */
    String stateOf(String key) {
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT state FROM pulse_publish_dedup WHERE idem_key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    private static boolean isIntegrityViolation(SQLException e) {
        // SQLState class 23 is the SQL-standard integrity-constraint-violation class. A null state
        // counts as some other error, so begin fails closed.
        String s = e.getSQLState();
        return s != null && s.startsWith("23");
    }
}
