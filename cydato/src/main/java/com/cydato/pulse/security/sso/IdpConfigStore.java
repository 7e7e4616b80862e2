/*
 * Persists one SSO identity-provider configuration row per organization over plain JDBC,
 * encrypting the client secret on save and decrypting it when a row is read back. save checks the
 * fields the chosen protocol needs, then writes every column through a dialect-built upsert keyed
 * on org_id. findById and isSsoEnabled go through readRow, which rebuilds the record and so
 * reapplies its defaults for blank scopes and claim names. Read and delete failures are logged and
 * turned into empty or false, while save failures are thrown.
 */
package com.cydato.pulse.security.sso;

import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.security.EncryptionService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain JDBC store for {@link IdpConfig}.
 *
 * <p>The {@code client_secret} column is encrypted at rest via
 * {@link com.cydato.pulse.security.EncryptionService}.
 *
 */
public final class IdpConfigStore {

    private static final Logger log = LoggerFactory.getLogger(IdpConfigStore.class);

    private final DataSource dataSource;
    private final SqlDialect dialect;
    private final EncryptionService encryption;

    public IdpConfigStore(DataSource mainPool, EncryptionService encryption) {
        this.dataSource = Objects.requireNonNull(mainPool, "mainPool");
        this.encryption = Objects.requireNonNull(encryption, "encryption");
        // The dialect is derived once from the pool, so the upsert statement's shape is fixed for
        // the store's lifetime.
        this.dialect = SqlDialect.forDataSource(mainPool);
    }

    // ------------------------------------------------------------------
    // CRUD
    // ------------------------------------------------------------------

    /**
     * Insert or update the IdP config for an org. Plaintext
     * {@code clientSecret} is encrypted before storage.
     */
    public void save(IdpConfig config) {
        Objects.requireNonNull(config, "config");
        // Validation runs before any database work, so an OIDC config without issuerUrl or
        // clientId, or a SAML config without an SSO URL or certificate, throws
        // IllegalArgumentException and nothing is written.
        validate(config);

        final String now = Instant.now().toString();
        // Null and empty secrets are stored as SQL NULL instead of being encrypted; a
        // whitespace-only secret is not empty and is still encrypted.
        final String encSecret = (config.clientSecret() == null || config.clientSecret().isEmpty())
                ? null
                : encryption.encrypt(config.clientSecret());

        // The binds below follow this order with org_id first, twenty parameters in all, so a new
        // column needs a bind at the matching position.
        final String sql = dialect.upsert("pulse_org_idp_configs",
                List.of("org_id"),
                List.of(
                        "protocol", "enabled",
                        "issuer_url", "discovery_url", "client_id", "client_secret_enc", "scopes",
                        "saml_entity_id", "saml_sso_url", "saml_slo_url", "saml_idp_cert_pem",
                        "saml_sign_authn",
                        "groups_claim", "email_claim", "name_claim", "role_mapping_json",
                        "password_login_allowed", "created_at", "updated_at"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, config.orgId());
            // The protocol is stored lowercase, e.g. "oidc"; Protocol.parse in readRow matches
            // case-insensitively, so it reads back as OIDC.
            ps.setString(i++, config.protocol().name().toLowerCase());
            ps.setBoolean(i++, config.enabled());
            ps.setString(i++, config.issuerUrl());
            ps.setString(i++, config.discoveryUrl());
            ps.setString(i++, config.clientId());
            ps.setString(i++, encSecret);
            ps.setString(i++, config.scopes());
            ps.setString(i++, config.samlEntityId());
            ps.setString(i++, config.samlSsoUrl());
            ps.setString(i++, config.samlSloUrl());
            ps.setString(i++, config.samlIdpCertPem());
            ps.setBoolean(i++, config.samlSignAuthn());
            ps.setString(i++, config.groupsClaim());
            ps.setString(i++, config.emailClaim());
            ps.setString(i++, config.nameClaim());
            ps.setString(i++, config.roleMappingJson());
            ps.setBoolean(i++, config.passwordLoginAllowed());
            // When no ``createdAt`` is set, it defaults to ``now``.
            ps.setString(i++, config.createdAt() == null ? now : config.createdAt());
            // updated_at is always this save's time; i is not incremented because this is the last
            // parameter, number 20.
            ps.setString(i,    now);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Save failures surface as unchecked exceptions, unlike findById and delete, which log
            // and return a fallback.
            throw new RuntimeException("Failed to save IdP config for org " + config.orgId(), e);
        }
    }

    /** Load the IdP config for a given org. Empty when not configured. */
    public Optional<IdpConfig> findById(String orgId) {
        final String sql = "SELECT * FROM pulse_org_idp_configs WHERE org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read; with no row the result is empty.
                if (!rs.next()) return Optional.empty();
                return Optional.of(readRow(rs));
            }
        } catch (SQLException e) {
            // A database error yields the same empty result as an org with no config, so only the
            // log tells the two apart.
            log.error("Failed to load IdP config for org {}", orgId, e);
            return Optional.empty();
        }
    }

    /** Delete the IdP config — SSO is removed for that org. */
    public boolean delete(String orgId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_org_idp_configs WHERE org_id = ?")) {
            ps.setString(1, orgId);
            // True only when at least one row was removed; an unknown org or a SQL error gives
            // false.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Failed to delete IdP config for org {}", orgId, e);
            return false;
        }
    }

    /**
     * Convenience: true when the org has a config and it's enabled.
     */
    public boolean isSsoEnabled(String orgId) {
        // Since findById returns empty on error, a failed lookup reports SSO as not enabled.
        return findById(orgId).filter(IdpConfig::enabled).isPresent();
    }

    // ------------------------------------------------------------------
    // Validation + row reading
    // ------------------------------------------------------------------

    private void validate(IdpConfig c) {
        // Only the fields the selected protocol needs are checked; the other protocol's fields may
        // hold anything, including null.
        switch (c.protocol()) {
            case OIDC -> {
                if (isBlank(c.issuerUrl())) {
                    throw new IllegalArgumentException("OIDC config requires a non-blank issuerUrl");
                }
                if (isBlank(c.clientId())) {
                    throw new IllegalArgumentException("OIDC config requires a non-blank clientId");
                }
            }
            case SAML -> {
                if (isBlank(c.samlSsoUrl())) {
                    throw new IllegalArgumentException("SAML config requires a non-blank samlSsoUrl");
                }
                if (isBlank(c.samlIdpCertPem())) {
                    throw new IllegalArgumentException("SAML config requires the IdP signing certificate");
                }
            }
        }
    }

    private IdpConfig readRow(ResultSet rs) throws SQLException {
        final String encSecret = rs.getString("client_secret_enc");
        // A NULL column, as save writes for an absent secret, comes back as a null clientSecret
        // without calling decrypt.
        final String decSecret = encSecret == null ? null : encryption.decrypt(encSecret);
        // Going through the canonical constructor reapplies its defaults, so a stored NULL scopes
        // becomes "openid email profile groups"; an unknown protocol string makes Protocol.parse
        // throw IllegalArgumentException, which findById's SQLException handler does not catch.
        return new IdpConfig(
                rs.getString("org_id"),
                IdpConfig.Protocol.parse(rs.getString("protocol")),
                rs.getBoolean("enabled"),
                rs.getString("issuer_url"),
                rs.getString("discovery_url"),
                rs.getString("client_id"),
                decSecret,
                rs.getString("scopes"),
                rs.getString("saml_entity_id"),
                rs.getString("saml_sso_url"),
                rs.getString("saml_slo_url"),
                rs.getString("saml_idp_cert_pem"),
                rs.getBoolean("saml_sign_authn"),
                rs.getString("groups_claim"),
                rs.getString("email_claim"),
                rs.getString("name_claim"),
                rs.getString("role_mapping_json"),
                rs.getBoolean("password_login_allowed"),
                rs.getString("created_at"),
                rs.getString("updated_at"));
    }

    private static boolean isBlank(String s) {
        // Null counts as blank, so validate treats missing and whitespace-only values the same
        // way.
        return s == null || s.isBlank();
    }
}
