package com.cydato.pulse.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks <em>issued</em> refresh tokens so single-use enforcement and revocation
 * cascades have state to operate on.
 *
 * <p>A "refresh family" groups related refresh tokens under one {@code family_id};
 * tokens can be listed and revoked per family or per user.
 */
public final class RefreshTokenStore {

    private static final Logger log = LoggerFactory.getLogger(RefreshTokenStore.class);

    public enum RedeemResult { OK, UNKNOWN, REUSED }

    private final DataSource dataSource;

    public RefreshTokenStore(final DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /** Record a newly-minted refresh token against a family. */
    public void record(final String jti, final String userId, final String familyId,
                       final long issuedAtEpoch, final long expiresAtEpoch) {
        Objects.requireNonNull(jti, "jti");
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(familyId, "familyId");
        final String sql =
                "INSERT INTO pulse_refresh_tokens "
                + "(jti, user_id, family_id, issued_at_epoch, expires_at_epoch) "
                + "VALUES (?, ?, ?, ?, ?)";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, jti);
            ps.setString(2, userId);
            ps.setString(3, familyId);
            ps.setLong(4, issuedAtEpoch);
            ps.setLong(5, expiresAtEpoch);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to record refresh token " + jti, e);
        }
    }

    /**
     * Atomically check-and-mark a refresh jti as used.
     *
     * @return
     *   <ul>
     *     <li>{@link RedeemResult#OK} — token exists, was unused, is now marked used;</li>
     *     <li>{@link RedeemResult#UNKNOWN} — no usable row found (jti was never issued,
     *         was pruned, is revoked or expired, or the lookup failed); caller should
     *         fail the refresh;</li>
     *     <li>{@link RedeemResult#REUSED} — token was already used once. Caller should
     *         {@link #revokeFamily revoke the family} and treat this as a strong
     *         reuse-detection signal.</li>
     *   </ul>
     */
    public RedeemResult attemptRedeem(final String jti, final Consumer<RedeemSuccess> onOk) {
        if (jti == null || jti.isBlank()) return RedeemResult.UNKNOWN;
        final long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection()) {
            c.setAutoCommit(false);
            try {
                final String fetch =
                        "SELECT user_id, family_id, issued_at_epoch, expires_at_epoch, used_at_epoch, revoked_at_epoch "
                        + "FROM pulse_refresh_tokens WHERE jti = ?";
                String userId, familyId;
                long issuedAt, expiresAt;
                Long usedAt, revokedAt;
                try (PreparedStatement ps = c.prepareStatement(fetch)) {
                    ps.setString(1, jti);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            c.commit();
                            return RedeemResult.UNKNOWN;
                        }
                        userId = rs.getString(1);
                        familyId = rs.getString(2);
                        issuedAt = rs.getLong(3);
                        expiresAt = rs.getLong(4);
                        final long u = rs.getLong(5);
                        usedAt = rs.wasNull() ? null : u;
                        final long r = rs.getLong(6);
                        revokedAt = rs.wasNull() ? null : r;
                    }
                }
                if (revokedAt != null) {
                    c.commit();
                    return RedeemResult.UNKNOWN;
                }
                if (expiresAt < now) {
                    c.commit();
                    return RedeemResult.UNKNOWN;
                }
                if (usedAt != null) {
                    c.commit();
                    return RedeemResult.REUSED;
                }
                final String mark = "UPDATE pulse_refresh_tokens SET used_at_epoch = ? "
                        + "WHERE jti = ? AND used_at_epoch IS NULL";
                final int rows;
                try (PreparedStatement ps = c.prepareStatement(mark)) {
                    ps.setLong(1, now);
                    ps.setString(2, jti);
                    rows = ps.executeUpdate();
                }
                if (rows == 0) {
                    // Concurrent redeem race — treat as reuse.
                    c.commit();
                    return RedeemResult.REUSED;
                }
                c.commit();
                if (onOk != null) {
                    onOk.accept(new RedeemSuccess(userId, familyId, issuedAt));
                }
                return RedeemResult.OK;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            log.warn("attemptRedeem failed for jti={}: {}", jti, e.getMessage());
            return RedeemResult.UNKNOWN;
        }
    }

    /** @return the recorded metadata for a jti, or empty if unknown or the lookup failed. */
    public Optional<RedeemSuccess> peek(final String jti) {
        if (jti == null || jti.isBlank()) return Optional.empty();
        final String sql = "SELECT user_id, family_id, issued_at_epoch FROM pulse_refresh_tokens WHERE jti = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, jti);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new RedeemSuccess(rs.getString(1), rs.getString(2), rs.getLong(3)));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            log.warn("peek failed for jti={}: {}", jti, e.getMessage());
            return Optional.empty();
        }
    }

    /** @return every jti currently recorded in a family (used, unused, or already marked revoked). */
    public List<String> listFamilyJtis(final String familyId) {
        if (familyId == null || familyId.isBlank()) return List.of();
        final String sql = "SELECT jti FROM pulse_refresh_tokens WHERE family_id = ?";
        final List<String> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, familyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list refresh tokens for family " + familyId, e);
        }
        return out;
    }

    /** @return every non-revoked family_id recorded for a given user. */
    public List<String> listFamiliesForUser(final String userId) {
        if (userId == null || userId.isBlank()) return List.of();
        final String sql = "SELECT DISTINCT family_id FROM pulse_refresh_tokens "
                + "WHERE user_id = ? AND revoked_at_epoch IS NULL";
        final List<String> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list refresh token families for user " + userId, e);
        }
        return out;
    }

    /** Revoke every unrevoked token in a family. Returns number of rows updated. */
    public int revokeFamily(final String familyId, final long nowEpoch) {
        if (familyId == null || familyId.isBlank()) return 0;
        final String sql = "UPDATE pulse_refresh_tokens SET revoked_at_epoch = ? "
                + "WHERE family_id = ? AND revoked_at_epoch IS NULL";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, nowEpoch);
            ps.setString(2, familyId);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to revoke family " + familyId, e);
        }
    }

    /** Revoke every refresh token for a user (logout-everywhere). */
    public int revokeAllForUser(final String userId, final long nowEpoch) {
        if (userId == null || userId.isBlank()) return 0;
        final String sql = "UPDATE pulse_refresh_tokens SET revoked_at_epoch = ? "
                + "WHERE user_id = ? AND revoked_at_epoch IS NULL";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, nowEpoch);
            ps.setString(2, userId);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to revoke refresh tokens for user " + userId, e);
        }
    }

    /** Delete rows that expired before {@code cutoffEpoch}. Returns 0 on failure. */
    public int purgeExpired(final long cutoffEpoch) {
        final String sql = "DELETE FROM pulse_refresh_tokens WHERE expires_at_epoch < ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, cutoffEpoch);
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("purgeExpired failed: {}", e.getMessage());
            return 0;
        }
    }

    /** Minimal record of a successfully redeemed refresh token. */
    public record RedeemSuccess(String userId, String familyId, long issuedAtEpoch) { }
}
