/*
 * Issues, resolves, lists and revokes bearer tokens for audit-stream access, storing only the
 * SHA-256 hex digest of each token in pulse_audit_stream_tokens. The constructor creates the table
 * and index before any other call, so the shared connection must already be usable. issue
 * generates cleartext, hashes it with sha256Hex, inserts the row and hands the cleartext back once
 * inside Issued. resolve rehashes whatever a client presents, looks the digest up, rejects revoked
 * rows and stamps last_used_at through touch. revoke sets revoked_at once, after which resolve
 * returns empty while list still shows the row.
 */
package com.cydato.pulse.security;

import com.cydato.pulse.exception.PulseConfigException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent store for opaque bearer tokens granting audit-stream access.
 *
 * <p>Cleartext token shape: 32 random bytes, base64url-encoded (no padding).
 * The cleartext is returned once at creation; only the SHA-256 hex hash is
 * persisted.
 *
 * <p>Lifecycle: rows have nullable {@code revoked_at}. Revoked tokens are
 * rejected when resolving.
 */
public final class AuditStreamTokenStore {

    private static final Logger log = LoggerFactory.getLogger(AuditStreamTokenStore.class);
    /**
     * One static generator is shared by every instance and every issue call.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * The connection is borrowed; nothing in this class closes it.
     */
    private final Connection connection;

    public AuditStreamTokenStore(Connection connection) {
        this.connection = connection;
        initSchema();
    }

    private void initSchema() {
        try (Statement stmt = connection.createStatement()) {
            // CHAR(64) fits the 32-byte digest written as two hex characters per byte. Because the
            // column is UNIQUE, a duplicate digest makes the insert in issue fail with a
            // RuntimeException.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_audit_stream_tokens (
                        id VARCHAR(36) PRIMARY KEY,
                        org_id VARCHAR(36),
                        label VARCHAR(255) NOT NULL,
                        token_hash CHAR(64) NOT NULL UNIQUE,
                        created_at VARCHAR(64) NOT NULL,
                        created_by VARCHAR(36),
                        revoked_at VARCHAR(64),
                        last_used_at VARCHAR(64)
                    )
                    """);
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_audit_stream_tokens_hash "
                    + "ON pulse_audit_stream_tokens (token_hash)");
        } catch (SQLException e) {
            // A schema failure escapes the constructor, so no store object is ever returned
            // without its table.
            throw new PulseConfigException("Failed to initialize audit-stream token schema", e);
        }
    }

    /** Operator-facing descriptor of a token. */
    public record TokenDescriptor(
            String id,
            String orgId,
            String label,
            String createdAt,
            String createdBy,
            String revokedAt,
            String lastUsedAt
    ) {
        public boolean isRevoked() { return revokedAt != null; }
    }

    /** Returned by {@link #issue}; carries the cleartext token (one-time disclosure). */
    public record Issued(TokenDescriptor descriptor, String cleartextToken) {}

    /** Issue a new token and persist its hash. Returns the cleartext once. */
    public Issued issue(String label, String createdBy) {
        // The schema declares label NOT NULL, and blank labels are rejected here too; createdBy
        // may be null.
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException("label is required");
        }
        byte[] secret = new byte[32];
        RNG.nextBytes(secret);
        // 32 bytes encode to 43 base64url characters, since 256 bits / 6 rounds up to 43 and
        // padding is dropped.
        String cleartext = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        // The digest covers the UTF-8 bytes of the encoded string, not the raw secret, so resolve
        // must hash exactly the string the client sends.
        String hash = sha256Hex(cleartext);
        String id = UUID.randomUUID().toString();
        String createdAt = Instant.now().toString();

        String sql = "INSERT INTO pulse_audit_stream_tokens "
                + "(id, org_id, label, token_hash, created_at, created_by) "
                + "VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            // org_id is always stored as NULL here.
            ps.setString(2, null);
            ps.setString(3, label);
            ps.setString(4, hash);
            ps.setString(5, createdAt);
            ps.setString(6, createdBy);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to issue audit-stream token", e);
        }
        // The descriptor is built from local values with null revokedAt and lastUsedAt, so
        // isRevoked is false; the cleartext exists nowhere else after this return.
        return new Issued(new TokenDescriptor(id, null, label, createdAt, createdBy, null, null), cleartext);
    }

    /**
     * Look up a non-revoked token by its cleartext value and return its
     * descriptor. Updates {@code last_used_at} on hit.
     */
    public Optional<TokenDescriptor> resolve(String cleartextToken) {
        // Null or blank input returns empty without touching the database.
        if (cleartextToken == null || cleartextToken.isBlank()) {
            return Optional.empty();
        }
        String hash = sha256Hex(cleartextToken);
        String sql = "SELECT id, org_id, label, created_at, created_by, revoked_at, last_used_at "
                + "FROM pulse_audit_stream_tokens WHERE token_hash = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, hash);
            try (ResultSet rs = ps.executeQuery()) {
                // token_hash is UNIQUE, so at most one row can match.
                if (!rs.next()) return Optional.empty();
                String revokedAt = rs.getString("revoked_at");
                // A revoked token yields the same empty result as an unknown one.
                if (revokedAt != null) return Optional.empty();
                // last_used_at is read before touch runs, so the descriptor reports the previous
                // use, or null on first use, not this one.
                TokenDescriptor d = new TokenDescriptor(
                        rs.getString("id"),
                        rs.getString("org_id"),
                        rs.getString("label"),
                        rs.getString("created_at"),
                        rs.getString("created_by"),
                        revokedAt,
                        rs.getString("last_used_at"));
                // A touch failure is logged at debug only and the descriptor is still returned.
                touch(d.id());
                return Optional.of(d);
            }
        } catch (SQLException e) {
            log.warn("Failed to resolve audit-stream token", e);
            // Database errors also map to empty, so callers see them as an unknown token.
            return Optional.empty();
        }
    }

    private void touch(String id) {
        String sql = "UPDATE pulse_audit_stream_tokens SET last_used_at = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, Instant.now().toString());
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.debug("Failed to touch audit-stream token {}", id);
        }
    }

    /** Return all tokens (including revoked) for admin listing. */
    public List<TokenDescriptor> list() {
        // Rows are ordered by the stored timestamp text, newest first.
        String sql = "SELECT id, org_id, label, created_at, created_by, revoked_at, last_used_at "
                + "FROM pulse_audit_stream_tokens ORDER BY created_at DESC";
        List<TokenDescriptor> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(new TokenDescriptor(
                        rs.getString("id"),
                        rs.getString("org_id"),
                        rs.getString("label"),
                        rs.getString("created_at"),
                        rs.getString("created_by"),
                        rs.getString("revoked_at"),
                        rs.getString("last_used_at")));
            }
        } catch (SQLException e) {
            // On an SQL error the rows gathered so far, possibly none, are returned instead of
            // throwing.
            log.warn("Failed to list audit-stream tokens", e);
        }
        return out;
    }

    /** Mark the token revoked. Returns true if a row was revoked, false if not found / already revoked. */
    public boolean revoke(String id, String revokedBy) {
        // The IS NULL condition keeps the first revocation time; a second call updates zero rows
        // and returns false. revokedBy appears only in the log, not in the table.
        String sql = "UPDATE pulse_audit_stream_tokens SET revoked_at = ? WHERE id = ? AND revoked_at IS NULL";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, Instant.now().toString());
            ps.setString(2, id);
            int updated = ps.executeUpdate();
            if (updated > 0) {
                log.info("Audit-stream token {} revoked by {}", id, revokedBy);
                return true;
            }
            return false;
        } catch (SQLException e) {
            // Unlike resolve and list, revoke propagates database errors.
            throw new RuntimeException("Failed to revoke audit-stream token " + id, e);
        }
    }

    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(out.length * 2);
            for (byte b : out) {
                // Masking with 0xff turns a signed byte such as -1 into 255, printed "ff"; %02x
                // pads 10 to "0a", giving exactly 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this branch is not expected in
            // practice.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
