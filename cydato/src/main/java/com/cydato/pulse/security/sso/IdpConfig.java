package com.cydato.pulse.security.sso;

import java.util.Arrays;
import java.util.Optional;

/**
 * Per-organization SSO configuration. One row per org in
 * {@code pulse_org_idp_configs}; the columns line up with the union of
 * {@link Protocol#OIDC} and {@link Protocol#SAML}. Unused fields for the
 * selected protocol are left {@code null}.
 *
 * <p><b>{@code clientSecret}</b> is stored encrypted via
 * {@link com.cydato.pulse.security.EncryptionService}; this record
 * always carries the {@code plaintext} value. The store layer is
 * responsible for encryption / decryption.
 *
 * @param orgId                unique identifier of the organization this
 *                              IdP serves; primary key
 * @param protocol             {@code oidc} or {@code saml}
 * @param enabled              soft-disable toggle; disabled configs
 *                              remain in the database
 * @param issuerUrl            OIDC: discovery issuer (e.g.
 *                              {@code https://idp.example/realms/main})
 * @param discoveryUrl         OIDC: explicit well-known URL; may be null
 *                              to use {@code issuerUrl/.well-known/openid-configuration}
 * @param clientId             OIDC: client identifier
 * @param clientSecret         OIDC: client secret (plaintext on the bean,
 *                              encrypted at rest)
 * @param scopes               OIDC: space-separated scope list; null
 *                              defaults to {@code openid email profile groups}
 * @param samlEntityId         SAML: IdP entity ID (= {@code <Issuer>} in
 *                              the assertion)
 * @param samlSsoUrl           SAML: IdP SSO redirect URL
 * @param samlSloUrl           SAML: IdP single-logout URL (optional)
 * @param samlIdpCertPem       SAML: PEM-encoded IdP signing certificate
 * @param samlSignAuthn        SAML: whether the SP must sign the AuthnRequest
 * @param groupsClaim          OIDC: claim name carrying the IdP group
 *                              memberships (default {@code groups})
 * @param emailClaim           OIDC: claim name carrying the user's email
 *                              (default {@code email})
 * @param nameClaim            OIDC: claim name carrying the user's
 *                              display name (default {@code name})
 * @param roleMappingJson      JSON object: {@code { "<idp-group>" : "<Pulse-role>" }}
 *                              drives JIT role assignment at sign-in time
 * @param passwordLoginAllowed {@code false} → SSO-only mode (see
 *                              {@link #ssoOnly()})
 * @param createdAt            {@link java.time.Instant#toString()}
 * @param updatedAt            {@link java.time.Instant#toString()}
 *
 */
public record IdpConfig(
        String orgId,
        Protocol protocol,
        boolean enabled,
        // OIDC fields
        String issuerUrl,
        String discoveryUrl,
        String clientId,
        String clientSecret,
        String scopes,
        // SAML fields
        String samlEntityId,
        String samlSsoUrl,
        String samlSloUrl,
        String samlIdpCertPem,
        boolean samlSignAuthn,
        // Common claim-mapping / role-mapping fields
        String groupsClaim,
        String emailClaim,
        String nameClaim,
        String roleMappingJson,
        boolean passwordLoginAllowed,
        String createdAt,
        String updatedAt) {

    /** Supported IdP wire protocol. */
    public enum Protocol {
        OIDC,
        SAML;

        /** Case-insensitive lookup; throws when the value is unknown. */
        public static Protocol parse(String s) {
            // Matching ignores case, so stored "oidc" and "OIDC" both resolve to OIDC. A null or
            // unknown value matches nothing and throws IllegalArgumentException naming the value.
            return Arrays.stream(values())
                    .filter(p -> p.name().equalsIgnoreCase(s))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Unknown IdP protocol: " + s + " (expected oidc or saml)"));
        }
    }

    /** Canonical constructor with shape validation. */
    public IdpConfig {
        // orgId is the table's primary key, so a blank value is rejected before any store or
        // upsert sees it.
        if (orgId == null || orgId.isBlank()) {
            throw new IllegalArgumentException("orgId must not be null/blank");
        }
        if (protocol == null) {
            throw new IllegalArgumentException("protocol must not be null");
        }
        // Defaults
        scopes = (scopes == null || scopes.isBlank()) ? "openid email profile groups" : scopes;
        // The claim defaults are applied whatever the protocol, so a SAML config also carries
        // "groups", "email" and "name".
        groupsClaim = (groupsClaim == null || groupsClaim.isBlank()) ? "groups" : groupsClaim;
        emailClaim = (emailClaim == null || emailClaim.isBlank()) ? "email" : emailClaim;
        nameClaim = (nameClaim == null || nameClaim.isBlank()) ? "name" : nameClaim;
    }

    /**
     * True when the org should refuse non-SSO sign-in.
     */
    public boolean ssoOnly() {
        // A disabled config never forces SSO-only, even when passwordLoginAllowed is false.
        return enabled && !passwordLoginAllowed;
    }
}
