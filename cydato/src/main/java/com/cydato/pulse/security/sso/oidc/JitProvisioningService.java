package com.cydato.pulse.security.sso.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.license.LicenseFeature;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.rbac.PermissionEnforcer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Just-In-Time provisioner. Ensures a Pulse {@link PulseUser} exists for
 * the principal asserted by the IdP and grants roles per the org's
 * role-mapping policy.
 *
 * <p><b>Lifecycle</b> per SSO login:
 *
 * <ol>
 *   <li>Find-or-create {@link PulseUser} keyed by {@code email} (used
 *       as the Pulse username).</li>
 *   <li>Find-or-create the org membership linking the user to the
 *       IdP-claimed org.</li>
 *   <li>Compute the role assignments from the IdP groups via the org's
 *       {@code roleMappingJson}, falling back to a default role.</li>
 *   <li>Persist the assignments in {@code pulse_user_roles}; grants are
 *       idempotent (no-op when the row already exists).</li>
 *   <li>Audit the JIT event ({@code SSO_USER_CREATED} for new users,
 *       {@code SSO_JIT_PROVISION} on every login).</li>
 * </ol>
 *
 * <p>SSO-provisioned users carry a non-password sentinel hash
 * ({@code sso:no-password}) instead of a real password hash.
 *
 */
public final class JitProvisioningService {

    private static final Logger log = LoggerFactory.getLogger(JitProvisioningService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Sentinel password hash marking a user as SSO-provisioned.
     */
    private static final String SSO_SENTINEL_HASH = "sso:no-password";

    private final UserStore users;
    private final OrganizationStore orgs;
    private final AuditStore audit;
    private final PermissionEnforcer enforcer;
    private final DataSource mainPool;
    /**
     * Optional license gate, wired after construction via
     * {@link #setFeatureGate(FeatureGate)}. Null = gate disabled.
     */
    private volatile FeatureGate featureGate;

    /** Setter for the optional {@link FeatureGate}; safe to call after construction. */
    public void setFeatureGate(FeatureGate featureGate) {
        // The field is volatile, so a gate set after construction is seen by threads already
        // calling provision. Passing null turns the licence check off.
        this.featureGate = featureGate;
    }

    /**
     * Thrown by {@link #provision} when a licence is required to perform
     * a JIT-SSO operation but no active licence covers it.
     */
    public static final class SsoLicenseException extends RuntimeException {
        private final LicenseFeature feature;
        public SsoLicenseException(String message, LicenseFeature feature) {
            super(message);
            this.feature = feature;
        }
        public LicenseFeature feature() { return feature; }
    }

    public JitProvisioningService(UserStore users,
                                  OrganizationStore orgs,
                                  AuditStore audit,
                                  PermissionEnforcer enforcer,
                                  DataSource mainPool) {
        this.users      = Objects.requireNonNull(users, "users");
        this.orgs       = Objects.requireNonNull(orgs, "orgs");
        this.audit      = Objects.requireNonNull(audit, "audit");
        this.enforcer   = Objects.requireNonNull(enforcer, "enforcer");
        this.mainPool   = Objects.requireNonNull(mainPool, "mainPool");
    }

    /**
     * Provision / refresh the local Pulse account for the asserted
     * principal. Idempotent: re-running with the same inputs is a no-op
     * apart from the audit row.
     *
     * @param orgId          the org the IdP claims the user belongs to
     * @param email          the user's email — Pulse usernames are emails on the OIDC path
     * @param displayName    optional friendly name (typically the {@code name} claim)
     * @param idpGroups      raw groups claim values
     * @param roleMappingJson the org's mapping JSON ({@code null} = use the default role only)
     * @return the resolved user
     */
    public PulseUser provision(String orgId,
                               String email,
                               String displayName,
                               List<String> idpGroups,
                               String roleMappingJson) {
        Objects.requireNonNull(orgId, "orgId");
        // A blank email is rejected before the licence check, so such a call leaves no audit row.
        if (email == null || email.isBlank()) {
            throw new IllegalArgumentException("OIDC email claim is required for JIT provisioning");
        }

        // 0) License gate. FeatureGate.requireSso() throws when the
        //    active licence doesn't cover SSO. Recorded as a denied
        //    audit event so operators can see who tried to sign in.
        FeatureGate fg = featureGate;
        // The gate is read once into a local, so a concurrent setFeatureGate cannot swap it
        // between the null check and the call.
        if (fg != null) {
            try {
                fg.requireSso();
            } catch (FeatureGate.FeatureLockedException e) {
                // No user has been resolved yet, so the denial is audited with a null user id
                // before the exception is thrown.
                audit.record(null, "SSO_JIT_LICENSE_DENIED",
                        "org:" + orgId + " user:" + email, false,
                        "feature=" + e.feature().name());
                // The exception is rethrown as this service's own type, keeping the locked feature
                // for the caller.
                throw new SsoLicenseException(e.getMessage(), e.feature());
            }
        }

        // 1) Find or create the user.
        PulseUser user = users.findByUsername(email).orElseGet(() -> createSsoUser(email, displayName));

        // 2) Find or create the org membership. New members get the
        //    MEMBER role on first login.
        ensureOrgMembership(orgId, user.id());

        // 3) Compute role assignments from groups + role-mapping-json.
        Set<String> assignedRoles = computeRoleAssignments(idpGroups, roleMappingJson);

        // 4) Persist assignments + invalidate the enforcer cache for the
        //    org.
        grantRoles(orgId, user.id(), assignedRoles);
        // The cache is invalidated after the grants so the enforcer sees the new rows. Grants only
        // ever add: a role that a later login no longer maps stays granted.
        enforcer.invalidate(orgId);

        // 5) Audit.
        audit.record(user.id(), "SSO_JIT_PROVISION",
                "org:" + orgId + " user:" + email, true,
                "groups=" + (idpGroups == null ? "[]" : idpGroups)
                        + " roles=" + assignedRoles);

        // The returned user is as loaded or created. The org role grants live only in
        // pulse_user_roles and are not reflected on this object.
        return user;
    }

    /**
     * Creates the {@link PulseUser} for a first SSO login. The account
     * carries the SSO sentinel instead of a password hash.
     */
    private PulseUser createSsoUser(String email, String displayName) {
        // A new account gets only the VIEWER role on the user itself. Org roles come later through
        // grantRoles.
        String id = UUID.randomUUID().toString();
        PulseUser fresh = new PulseUser(
                id,
                email,
                SSO_SENTINEL_HASH,
                EnumSet.of(PulseUser.PulseRole.VIEWER),
                Instant.now().toString(),
                true);
        // The user row is saved before the SSO_USER_CREATED audit, so the audit never refers to an
        // unsaved id.
        users.save(fresh);
        log.info("JIT-created SSO user id={} email={} displayName={}",
                id, email, displayName);
        audit.record(id, "SSO_USER_CREATED", "user:" + email, true,
                "displayName=" + (displayName == null ? "" : displayName));
        return fresh;
    }

    private void ensureOrgMembership(String orgId, String userId) {
        // An existing membership keeps its current role. "MEMBER" is written only when no
        // membership exists.
        Optional<String> existing = orgs.getMemberRole(orgId, userId);
        if (existing.isPresent()) return;
        orgs.addMember(orgId, userId, "MEMBER");
    }

    /**
     * Compute the role-name set for one login. Visible for testing — the
     * concrete role-grant calls are isolated in
     * {@link #grantRoles(String,String,Set)}.
     */
    Set<String> computeRoleAssignments(List<String> idpGroups, String roleMappingJson) {
        // The LinkedHashSet drops duplicates and keeps first-mapped order. For example, groups
        // ["eng","ops"] both mapped to "Editor" yield {"Editor"}.
        Set<String> roles = new LinkedHashSet<>();
        if (idpGroups != null && !idpGroups.isEmpty()
                && roleMappingJson != null && !roleMappingJson.isBlank()) {
            try {
                JsonNode root = MAPPER.readTree(roleMappingJson);
                if (root.isObject()) {
                    for (String g : idpGroups) {
                        // Group names are looked up as exact object keys. Unmapped groups are
                        // ignored, and so are non-string values such as arrays or numbers.
                        JsonNode mapped = root.get(g);
                        if (mapped != null && mapped.isTextual()) {
                            roles.add(mapped.asText());
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON in the org's role_mapping_json is a
                // misconfiguration, not a hard error — log and fall
                // through to the default-role path so the user still
                // gets a usable identity.
                log.warn("role_mapping_json is not parseable: {} — falling back to default role",
                        e.getMessage());
            }
        }
        // "Auditor" is used whenever nothing mapped: null or empty groups, a blank mapping,
        // malformed JSON, a non-object root, or no matching keys.
        if (roles.isEmpty()) {
            roles.add("Auditor");
        }
        return roles;
    }

    /** Persist the computed role set in {@code pulse_user_roles}. */
    private void grantRoles(String orgId, String userId, Set<String> roleNames) {
        // All roles granted in one call share this timestamp.
        String now = Instant.now().toString();
        // Insert each role only when the grant doesn't already exist.
        String sql = "INSERT INTO pulse_user_roles "
                + "(org_id, user_id, role_name, granted_by, granted_at) "
                + "SELECT ?, ?, ?, ?, ? WHERE NOT EXISTS ("
                + "  SELECT 1 FROM pulse_user_roles "
                + "  WHERE org_id = ? AND user_id = ? AND role_name = ?)";
        // One statement is reused for every role, with no transaction. Rows inserted before a
        // failing role stay in place.
        try (Connection conn = mainPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (String role : roleNames) {
                ps.setString(1, orgId);
                ps.setString(2, userId);
                ps.setString(3, role);
                // granted_by "sso" marks these rows as written by JIT provisioning.
                ps.setString(4, "sso");
                ps.setString(5, now);
                // Parameters 6-8 repeat 1-3 for the NOT EXISTS check, which makes a repeat grant
                // insert nothing.
                ps.setString(6, orgId);
                ps.setString(7, userId);
                ps.setString(8, role);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to grant SSO roles for user " + userId
                    + " in org " + orgId, e);
        }
    }
}
