package com.cydato.pulse.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent blocklist backed by the {@code pulse_token_revocations} table plus a
 * bounded in-memory LRU.
 *
 * <h3>Semantics</h3>
 * <ul>
 *   <li>Blocklist only — never grants access on its own.</li>
 *   <li>Stores the {@code jti} together with the token's original expiry epoch,
 *       so {@code purgeExpired} can delete rows once a revoked token would have
 *       expired anyway.</li>
 *   <li>Lookups are cached in a bounded LRU (default 50k entries, configurable)
 *       so repeat isRevoked() checks do not hit the DB.</li>
 *   <li>Writes (revoke) update both the DB and the in-memory cache.</li>
 * </ul>
 *
 * <h3>Error handling</h3>
 * <ul>
 *   <li>{@link #isRevoked} never throws — on SQL failure it logs and returns
 *       {@code false} (fail-open).</li>
 *   <li>{@link #revoke} throws on blank jti and on SQL failure so callers know
 *       when the revocation didn't reach storage.</li>
 * </ul>
 */
public final class TokenRevocationStore {

    private static final Logger log = LoggerFactory.getLogger(TokenRevocationStore.class);

    private static final int DEFAULT_CACHE_CAPACITY = 50_000;

    private final DataSource dataSource;
    private final int cacheCapacity;
    /** Bounded LRU of revocation lookup results. Guarded by the synchronized wrapper. */
    private final Map<String, Boolean> cache;

    public TokenRevocationStore(final DataSource dataSource) {
        this(dataSource, DEFAULT_CACHE_CAPACITY);
    }

    public TokenRevocationStore(final DataSource dataSource, final int cacheCapacity) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        if (cacheCapacity < 16) {
            throw new IllegalArgumentException("cacheCapacity too small: " + cacheCapacity);
        }
        this.cacheCapacity = cacheCapacity;
        this.cache = Collections.synchronizedMap(
                new LinkedHashMap<String, Boolean>(cacheCapacity, 0.75f, /* accessOrder = */ true) {
                    @Override
                    protected boolean removeEldestEntry(final Map.Entry<String, Boolean> eldest) {
                        return size() > TokenRevocationStore.this.cacheCapacity;
                    }
                });
    }

    /**
     * @return true if the given jti is in the blocklist. Never throws; fail-open
     *         on DB error. Blank / null jti returns false.
     */
    public boolean isRevoked(final String jti) {
        if (jti == null || jti.isBlank()) return false;
        Boolean cached = cache.get(jti);
        if (cached != null) return cached;
        final boolean revoked;
        try {
            revoked = queryDb(jti);
        } catch (SQLException e) {
            // A failed lookup is not cached, so the next check goes to the DB again.
            log.warn("TokenRevocationStore DB lookup failed for jti={}: {}", jti, e.getMessage());
            return false;
        }
        // Cache both positive AND negative lookups — negative is the common case
        // and saves a DB roundtrip per check.
        cache.put(jti, revoked);
        return revoked;
    }

    private boolean lookupDb(final String jti) {
        try {
            return queryDb(jti);
        } catch (SQLException e) {
            log.warn("TokenRevocationStore DB lookup failed for jti={}: {}", jti, e.getMessage());
            return false;
        }
    }

    private boolean queryDb(final String jti) throws SQLException {
        final String sql = "SELECT 1 FROM pulse_token_revocations WHERE jti = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, jti);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Adds {@code jti} to the blocklist. Idempotent — revoking the same jti twice
     * is a no-op (uses unique PK collision to detect the race).
     *
     * @param jti              the JWT ID claim on the token being revoked (required)
     * @param userId           user of the subject, for audit; nullable (stored as empty)
     * @param expiresAtEpoch   the token's original expiry epoch, used by
     *                         {@link #purgeExpired(long)}
     * @param reason           short reason string; {@code "REVOKED"} when null
     * @throws IllegalArgumentException if {@code jti} is null or blank
     * @throws RuntimeException if the write cannot be persisted
     */
    public void revoke(final String jti, final String userId,
                       final long expiresAtEpoch, final String reason) {
        if (jti == null || jti.isBlank()) {
            throw new IllegalArgumentException("jti must not be blank");
        }
        final long now = System.currentTimeMillis();
        final String sql =
                "INSERT INTO pulse_token_revocations (jti, user_id, revoked_at_epoch, expires_at_epoch, reason) "
                + "VALUES (?, ?, ?, ?, ?)";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, jti);
            ps.setString(2, userId == null ? "" : userId);
            ps.setLong(3, now);
            ps.setLong(4, expiresAtEpoch);
            ps.setString(5, reason == null ? "REVOKED" : reason);
            ps.executeUpdate();
            cache.put(jti, Boolean.TRUE);
        } catch (SQLException e) {
            // Already-revoked collision — treat as success.
            final String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            if (msg.contains("primary key") || msg.contains("duplicate") || msg.contains("unique")) {
                cache.put(jti, Boolean.TRUE);
                return;
            }
            throw new RuntimeException("Failed to revoke jti " + jti, e);
        }
    }

    /**
     * Bulk-revokes {@code jtis} against {@code userId}. Null / blank entries are
     * skipped; per-row failures are logged and do not abort the batch.
     *
     * @return number of jtis successfully revoked
     */
    public int revokeAll(final Collection<String> jtis, final String userId,
                         final long expiresAtEpoch, final String reason) {
        if (jtis == null || jtis.isEmpty()) return 0;
        int written = 0;
        for (String jti : jtis) {
            if (jti == null || jti.isBlank()) continue;
            try {
                revoke(jti, userId, expiresAtEpoch, reason);
                written++;
            } catch (RuntimeException e) {
                log.warn("revokeAll: failed to revoke jti {} for user {}: {}", jti, userId, e.getMessage());
            }
        }
        return written;
    }

    public void invalidate(final String jti) {
        if (jti == null) return;
        cache.remove(jti);
    }

    /** Clears the in-memory cache without touching the DB. */
    public void clearCache() {
        cache.clear();
    }

    /** @return current in-memory cache size. */
    public int cacheSize() {
        return cache.size();
    }

    /**
     * Delete rows whose token expired before {@code cutoffEpoch}. Returns the number
     * of deleted rows, or 0 on failure.
     */
    public int purgeExpired(final long cutoffEpoch) {
        final String sql = "DELETE FROM pulse_token_revocations WHERE expires_at_epoch < ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, cutoffEpoch);
            int deleted = ps.executeUpdate();
            if (deleted > 0) {
                log.info("TokenRevocationStore.purgeExpired: deleted {} expired rows", deleted);
            }
            return deleted;
        } catch (SQLException e) {
            log.warn("TokenRevocationStore.purgeExpired failed: {}", e.getMessage());
            return 0;
        }
    }
}
