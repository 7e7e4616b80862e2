package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.appdata.AppDataStore;
import com.cydato.pulse.apps.AppStore;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.CsrfFilter;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PasswordHasher;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.RefreshTokenStore;
import com.cydato.pulse.security.TokenRevocationStore;
import com.cydato.pulse.security.TotpService;
import com.cydato.pulse.security.rbac.RoleBootstrap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API handler for authentication endpoints.
 * Handles login, user registration, refresh token, and organization listing.
 */
public class AuthHandler {

    private static final Logger log = LoggerFactory.getLogger(AuthHandler.class);

    private final UserStore userStore;
    private final JwtService jwtService;
    private final AuditStore auditLog;
    private final OrganizationStore orgStore; // nullable
    private final CsrfFilter csrfFilter;
    private final TotpService totpService; // nullable if 2FA not configured
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Optional license {@link FeatureGate} used to enforce the user-seat cap on
     * register and the multi-workspace cap on create-org.
     */
    private volatile FeatureGate featureGate;

    /**
     * Main {@link DataSource}. Used for the race-safe bootstrap-admin insert and
     * for granting RBAC roles at login. Optional.
     */
    private volatile DataSource mainPool;

    /**
     * Token revocation store. Optional; the session-revoke endpoints answer 501
     * when it is null.
     */
    private volatile TokenRevocationStore tokenRevocationStore;

    /**
     * Refresh-token ledger. When non-null, each issued refresh JTI is recorded
     * here and {@code handleRefresh} consults the ledger to detect reuse and
     * cascade-revoke the whole family.
     */
    private volatile RefreshTokenStore refreshTokenStore;

    /**
     * Setter-injected fields are volatile, and handlers copy them into a local before use. A
     * setter called while requests are running is then seen consistently within one request.
     */
    public void setFeatureGate(FeatureGate featureGate) {
        this.featureGate = featureGate;
    }

    public void setMainPool(DataSource mainPool) {
        this.mainPool = mainPool;
    }

    public void setTokenRevocationStore(TokenRevocationStore store) {
        this.tokenRevocationStore = store;
    }

    public void setRefreshTokenStore(RefreshTokenStore store) {
        this.refreshTokenStore = store;
    }

    /**
     * Self-serve tenant provisioning. Disabled by default; the public signup
     * endpoint is only open when the operator opts in via
     * {@code PULSE_SIGNUP_ENABLED=true}. When a shared secret token is
     * configured, signups must instead carry a matching
     * {@code X-Signup-Token} header.
     */
    private volatile boolean selfServeSignupOpen;
    private volatile String selfServeSignupToken;

    /** Resolved from env at construction so it can be overridden at runtime/tests. */
    {
        // Only the word true, in any letter case, opens signup. Unset, "1" or "yes" leave it
        // closed.
        selfServeSignupOpen = "true".equalsIgnoreCase(System.getenv("PULSE_SIGNUP_ENABLED"));
        // Blank values count as unset and other values are trimmed, so stray whitespace in the
        // variable does not have to be repeated in the header.
        selfServeSignupToken = blankToNull(System.getenv("PULSE_SIGNUP_TOKEN"));
    }

    /** Explicitly set the signup gate (overrides env; used by tests/config). */
    public void configureSelfServeSignup(boolean open, String token) {
        this.selfServeSignupOpen = open;
        this.selfServeSignupToken = blankToNull(token);
    }

    private static String blankToNull(String v) {
        return (v == null || v.isBlank()) ? null : v.trim();
    }

    /**
     * Cross-tenant control-plane stores. Optional; may be null in
     * light-wired tests.
     */
    private volatile AppStore appRegistry;
    private volatile AppDataStore appData;

    public void setAppRegistry(AppStore registry) {
        this.appRegistry = registry;
    }

    public void setAppData(AppDataStore store) {
        this.appData = store;
    }

    public AuthHandler(UserStore userStore, JwtService jwtService, AuditStore auditLog,
                       OrganizationStore orgStore, CsrfFilter csrfFilter,
                       TotpService totpService) {
        this.userStore = userStore;
        this.jwtService = jwtService;
        this.auditLog = auditLog;
        this.orgStore = orgStore;
        this.csrfFilter = csrfFilter;
        this.totpService = totpService;
    }

    public AuthHandler(UserStore userStore, JwtService jwtService, AuditStore auditLog,
                       OrganizationStore orgStore, CsrfFilter csrfFilter) {
        // Without a TotpService, login skips the 2FA step. The setup, verify-setup, disable and
        // validate endpoints answer 501, while status reports false.
        this(userStore, jwtService, auditLog, orgStore, csrfFilter, null);
    }

    public AuthHandler(UserStore userStore, JwtService jwtService, AuditStore auditLog,
                       OrganizationStore orgStore) {
        this(userStore, jwtService, auditLog, orgStore, new CsrfFilter(), null);
    }

    public AuthHandler(UserStore userStore, JwtService jwtService, AuditStore auditLog) {
        // Without an OrganizationStore, tokens carry no active org. The org endpoints answer 400,
        // 501 or an empty list depending on the route.
        this(userStore, jwtService, auditLog, null, new CsrfFilter(), null);
    }

    /**
     * Registers all auth routes on the given server.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/auth/login", this::handleLogin);
        server.addRoute("/api/auth/register", this::handleRegister);
        server.addRoute("/api/auth/refresh", this::handleRefresh);
        server.addRoute("/api/auth/users-exist", this::handleUsersExist);
        server.addRoute("/api/auth/whoami", this::handleWhoami);
        server.addRoute("/api/auth/switch-org", this::handleSwitchOrg);
        server.addRoute("/api/auth/organizations", this::handleListOrgs);
        server.addRoute("/api/auth/organizations/", this::handleOrgByIdRoute);
        server.addRoute("/api/auth/create-org", this::handleCreateOrg);
        // Self-serve tenant provisioning. POST = public signup
        // (gated); GET = platform-admin tenant list (the control-plane root).
        server.addRoute("/api/pulse/tenants", this::handleTenants);
        // Cross-tenant fleet control-plane overview.
        server.addRoute("/api/pulse/fleet", this::handleFleet);
        // Fleet usage metering — per-tenant apps/pipelines/records.
        server.addRoute("/api/pulse/fleet/usage", this::handleFleetUsage);
        // Per-tenant billing roll-up — usage × operator rate card.
        server.addRoute("/api/pulse/fleet/billing", this::handleFleetBilling);

        // 2FA routes
        server.addRoute("/api/auth/2fa/setup", this::handle2faSetup);
        server.addRoute("/api/auth/2fa/verify-setup", this::handle2faVerifySetup);
        server.addRoute("/api/auth/2fa/disable", this::handle2faDisable);
        server.addRoute("/api/auth/2fa/validate", this::handle2faValidate);
        server.addRoute("/api/auth/2fa/status", this::handle2faStatus);

        // Server-side session revocation.
        server.addRoute("/api/pulse/auth/sessions/", this::handleSessionRevoke);
        server.addRoute("/api/pulse/auth/sessions/me", this::handleSignOutEverywhere);
    }

    /**
     * GET /api/auth/users-exist
     * Public endpoint that tells the frontend whether any users exist yet.
     */
    private void handleUsersExist(HttpExchange exchange) throws IOException {
        // This endpoint needs no token and reveals only whether the user store is empty.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        boolean exists = !userStore.isEmpty();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("exists", exists));
    }

    /**
     * GET /api/auth/whoami
     * The caller's identity as its access token carries it: username, roles and active org.
     */
    private void handleWhoami(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("userId", claims.userId());
        response.put("username", claims.username());
        response.put("roles", claims.roles() == null ? List.of() : claims.roles().stream().map(Enum::name).toList());
        if (claims.orgId() != null) {
            Map<String, Object> org = new LinkedHashMap<>();
            org.put("id", claims.orgId());
            org.put("name", claims.orgName());
            response.put("activeOrg", org);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * POST /api/auth/login
     * Authenticates user and returns access token + active org context.
     */
    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        // Malformed JSON makes readValue throw, and the error leaves the handler as an
        // IOException.
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String username = request.get("username");
        String password = request.get("password");

        // Whitespace-only values count as missing.
        if (username == null || password == null || username.isBlank() || password.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Username and password are required"));
            return;
        }

        Optional<PulseUser> userOpt = userStore.findByUsername(username);
        if (userOpt.isEmpty()) {
            auditLog.record(null, "LOGIN_FAILED", "user:" + username, false);
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid credentials"));
            return;
        }

        PulseUser user = userOpt.get();
        // Disabled accounts are rejected before the password is checked, with their own audit
        // action.
        if (!user.enabled()) {
            auditLog.record(user.id(), "LOGIN_DISABLED", "user:" + username, false);
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Account is disabled"));
            return;
        }

        if (!PasswordHasher.verify(password, user.passwordHash())) {
            auditLog.record(user.id(), "LOGIN_FAILED", "user:" + username, false);
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid credentials"));
            return;
        }

        // Check if user has 2FA enabled
        if (totpService != null && userStore.isTotpEnabled(user.id())) {
            // This branch returns before any org lookup, refresh family or CSRF token is created.
            // The partial token is exchanged at /2fa/validate for the full pair. When totpService
            // is null, the whole 2FA step is skipped even for users who have a secret stored.
            String partialToken = jwtService.generatePartialToken(user);
            auditLog.record(user.id(), "LOGIN_2FA_REQUIRED", "user:" + username, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "requires2FA", true,
                    "partialToken", partialToken,
                    "userId", user.id(),
                    "username", user.username()
            ));
            return;
        }

        // Fetch user's organizations
        String activeOrgId = null;
        String activeOrgName = null;
        List<Map<String, Object>> orgsList = List.of();

        if (orgStore != null) {
            List<OrganizationStore.OrgSummary> orgs = orgStore.getOrganizationsForUser(user.id());

            // Legacy safety net: an admin user with no org is attached to the global
            // sentinel org as Owner so org-scoped data doesn't lock them out.
            // The audit row makes the join visible to operators.
            if (orgs.isEmpty() && user.roles().contains(PulseUser.PulseRole.ADMIN)) {
                // mainPool is read once so that the null check and the grant below see the same
                // pool.
                DataSource pool = this.mainPool;
                try {
                    // Membership is written with the ADMIN member role first. The RBAC Owner grant
                    // follows only when a pool is wired; without one the user gets the membership
                    // alone.
                    orgStore.addMember(
                            "00000000-0000-0000-0000-000000000001",
                            user.id(),
                            "ADMIN");
                    if (pool != null) {
                        RoleBootstrap.grantRole(
                                pool,
                                "00000000-0000-0000-0000-000000000001",
                                user.id(),
                                "Owner",
                                user.id());
                    }
                    log.info("AuthHandler: 1.x → 2.0.0 legacy user '{}' auto-attached to "
                            + "sentinel org as Owner", user.username());
                    auditLog.record(user.id(), "LOGIN_LEGACY_ORG_ATTACH",
                            "org:00000000-0000-0000-0000-000000000001",
                            true);
                    // Re-fetch so the JWT carries the sentinel org.
                    orgs = orgStore.getOrganizationsForUser(user.id());
                } catch (RuntimeException e) {
                    // On failure orgs stays empty, so login continues and issues tokens with no
                    // active org.
                    log.warn("AuthHandler: legacy auto-attach failed for user '{}': {}",
                            user.username(), e.getMessage());
                }
            }

            if (!orgs.isEmpty()) {
                // The first org returned becomes the active org, so the store's ordering decides
                // the default workspace.
                activeOrgId = orgs.getFirst().id();
                activeOrgName = orgs.getFirst().name();
                orgsList = orgs.stream().map(org -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", org.id());
                    m.put("name", org.name());
                    m.put("slug", org.slug());
                    m.put("role", org.role());
                    m.put("memberCount", org.memberCount());
                    return m;
                }).toList();
            }
        }

        // Self-heal RBAC for legacy admins whose pulse_user_roles row is missing:
        // if the ADMIN/OWNER membership has no matching pulse_user_roles row,
        // backfill the Owner grant.
        ensureRbacRoleForLegacyAdmin(user, activeOrgId, orgsList);

        // Generate JWT token pair and CSRF token
        String familyId = UUID.randomUUID().toString();
        // Each login starts a new refresh family, so a reuse cascade on another session's family
        // leaves this one untouched. The access token carries the same family id as the refresh
        // token.
        JwtService.IssuedRefreshToken refreshIssue =
                jwtService.generateRefreshTokenWithMeta(user, familyId);
        JwtService.IssuedAccessToken accessIssue =
                jwtService.generateAccessTokenWithMeta(user, activeOrgId, activeOrgName, familyId);
        // The ledger row is written only after both tokens are built. A failure here is only
        // logged, so login still succeeds. When a store is wired, a jti the ledger doesn't know is
        // answered 401 as UNKNOWN at refresh.
        recordRefresh(refreshIssue);

        auditLog.record(user.id(), "LOGIN_SUCCESS", "user:" + username, true);

        // A CSRF token is issued only on a full sign-in, here and in /2fa/validate. It goes out
        // both in the body and in the X-CSRF-Token header.
        String csrfToken = csrfFilter.generateToken(user.id());

        var response = new LinkedHashMap<String, Object>();
        response.put("accessToken", accessIssue.token());
        response.put("refreshToken", refreshIssue.token());
        response.put("csrfToken", csrfToken);
        response.put("userId", user.id());
        response.put("username", user.username());
        response.put("roles", user.roles().stream().map(Enum::name).toList());
        // Surface the access-token JTI so clients can identify and revoke the session.
        response.put("sessionId", accessIssue.jti());
        if (activeOrgId != null) {
            response.put("activeOrg", Map.of("id", activeOrgId, "name", activeOrgName));
        }
        response.put("organizations", orgsList);

        // Include CSRF token in the X-CSRF-Token response header as well.
        exchange.getResponseHeaders().set("X-CSRF-Token", csrfToken);

        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Self-heal: ensure every effective-admin has a {@code pulse_user_roles}
     * row with role 'Owner' on the active org. The existence check is the only
     * DB read in the steady state; the grant only fires when the row is missing.
     */
    void ensureRbacRoleForLegacyAdmin(
            PulseUser user,
            String activeOrgId,
            List<Map<String, Object>> orgsList) {
        // Without an active org or a pool there is nothing to check against, so the heal is
        // skipped.
        if (activeOrgId == null) return;
        DataSource pool = this.mainPool;
        if (pool == null) return;

        // Find the legacy member_role from the orgs list. Only ADMIN/OWNER
        // members qualify for the Owner self-heal.
        String legacyRole = null;
        for (Map<String, Object> orgEntry : orgsList) {
            // This matches the maps built by handleLogin. A role value that isn't a String is
            // treated as absent.
            if (activeOrgId.equals(orgEntry.get("id"))) {
                Object r = orgEntry.get("role");
                if (r instanceof String s) legacyRole = s;
                break;
            }
        }
        if (legacyRole == null) return;
        // Locale.ROOT keeps the comparison independent of the server locale, for example the
        // Turkish dotless i.
        String legacyUpper = legacyRole.toUpperCase(Locale.ROOT);
        if (!"ADMIN".equals(legacyUpper) && !"OWNER".equals(legacyUpper)) return;

        // Existence check — bail early if any pulse_user_roles row exists.
        try (Connection conn = pool.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT 1 FROM pulse_user_roles WHERE org_id = ? AND user_id = ? LIMIT 1")) {
            // Any role row for this user in this org counts, not only Owner. A user who already
            // holds some other RBAC role is left alone.
            ps.setString(1, activeOrgId);
            ps.setString(2, user.id());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return;
            }
        } catch (SQLException e) {
            // A failed check skips the grant, and login goes on.
            log.warn("B-067 self-heal: pulse_user_roles existence check failed for (org={}, user={}); "
                    + "skipping heal. Cause: {}", activeOrgId, user.id(), e.getMessage());
            return;
        }

        // Missing — backfill the Owner grant.
        try {
            boolean granted = RoleBootstrap.grantRole(
                    pool, activeOrgId, user.id(), "Owner", user.id());
            // When grantRole returns false, neither a log line nor an audit row is written.
            if (granted) {
                log.warn("B-067 self-heal: granted RBAC role 'Owner' to user {} on org {} at "
                        + "login (no prior pulse_user_roles row existed; legacy member_role={}). "
                        + "This usually means the org's initial Owner INSERT in "
                        + "H2OrganizationStore.create failed silently — check earlier logs "
                        + "for 'Failed to grant Owner role to creator of org'.",
                        user.id(), activeOrgId, legacyRole);
                auditLog.record(user.id(), "B067_RBAC_SELF_HEAL",
                        "org:" + activeOrgId + " role:Owner", true);
            }
        } catch (RuntimeException e) {
            // Log and continue so login isn't blocked.
            log.warn("B-067 self-heal: grantRole('Owner') failed for (org={}, user={}); "
                    + "login continues. Cause: {}",
                    activeOrgId, user.id(), e.getMessage());
        }
    }

    /**
     * Records the refresh-token jti in the ledger when the store is wired.
     * No-op when {@link #refreshTokenStore} is null; refresh-token reuse
     * can't be detected in that mode.
     */
    private void recordRefresh(JwtService.IssuedRefreshToken issue) {
        // The volatile field is read once so that a concurrent setter cannot swap it between the
        // null check and record().
        RefreshTokenStore store = this.refreshTokenStore;
        if (store == null) return;
        try {
            String userIdForRow = currentRefreshUserId(issue);
            store.record(issue.jti(), userIdForRow, issue.familyId(),
                    issue.issuedAtEpoch(), issue.expiresAtEpoch());
        } catch (RuntimeException e) {
            log.warn("Failed to record refresh token jti={}: {}", issue.jti(), e.getMessage());
        }
    }

    /**
     * Reads the userId for a ledger row back out of the issued refresh token;
     * returns an empty string when the token can't be decoded.
     */
    private String currentRefreshUserId(JwtService.IssuedRefreshToken issue) {
        JwtService.RefreshTokenMeta meta =
                jwtService.extractRefreshTokenMeta(issue.token());
        // An undecodable token yields an empty userId rather than null, so the ledger row is still
        // written.
        return meta == null ? "" : meta.userId();
    }

    /**
     * POST /api/auth/register
     * First user can register without authentication (bootstrap admin).
     * Subsequent users require admin authentication and license seat capacity.
     */
    private void handleRegister(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // This is decided once, before the body is read, and an empty store lets the request
        // through without a token. When mainPool is set, the insert below re-checks inside a
        // transaction.
        boolean isBootstrap = userStore.isEmpty();

        if (!isBootstrap) {
            // Non-bootstrap registration requires admin authentication plus a
            // capacity check against the licensed seat count.
            String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
                return;
            }

            try {
                // substring(7) drops the "Bearer " prefix checked above. Any validation failure,
                // not only a bad signature, ends in 401.
                JwtClaims claims = jwtService.validateAccessToken(authHeader.substring(7));
                if (!claims.roles().contains(PulseUser.PulseRole.ADMIN)) {
                    auditLog.record(claims.userId(), "REGISTER_DENIED", "insufficient_role", false);
                    PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Admin role required"));
                    return;
                }
            } catch (Exception e) {
                PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid token"));
                return;
            }

            // License seat gate: adding a user beyond the licensed count returns 402.
            // Skipped when no FeatureGate is wired.
            FeatureGate gate = this.featureGate;
            if (gate != null) {
                // This is the number of existing users before this one is added; canAddUser
                // decides whether one more fits.
                int currentCount = userStore.listAll().size();
                if (!gate.canAddUser(currentCount)) {
                    auditLog.record(null, "REGISTER_DENIED_SEATS", "currentUsers=" + currentCount, false);
                    // Integer.MAX_VALUE from the snapshot is reported to clients as -1.
                    int max = gate.snapshot().userSeatsMax();
                    PulseHttpServer.sendJsonResponse(exchange, 402, Map.of(
                        "error", "Your plan's user seat limit is reached. Upgrade to add more users.",
                        "feature", "USER_SEATS",
                        "currentUsers", currentCount,
                        "maxUsers", max == Integer.MAX_VALUE ? -1 : max
                    ));
                    return;
                }
            }
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, Object> request = objectMapper.readValue(body, Map.class);

        String username = (String) request.get("username");
        String password = (String) request.get("password");
        String orgName = (String) request.get("organizationName");

        if (username == null || password == null || username.isBlank() || password.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Username and password are required"));
            return;
        }

        // Length is counted on the untrimmed password, so spaces count toward the 8.
        if (password.length() < 8) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Password must be at least 8 characters"));
            return;
        }

        // Check if username already exists
        if (userStore.findByUsername(username).isPresent()) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", "Username already exists"));
            return;
        }

        Set<PulseUser.PulseRole> roles;

        if (isBootstrap) {
            // First user is always admin
            roles = EnumSet.of(PulseUser.PulseRole.ADMIN);
        } else {
            Object rolesObj = request.get("roles");
            if (rolesObj instanceof List<?> rolesList) {
                EnumSet<PulseUser.PulseRole> parsed = EnumSet.noneOf(PulseUser.PulseRole.class);
                // Unknown names are dropped. For example, ["admin", "bogus"] gives {ADMIN}, and
                // when nothing valid remains the user falls back to MEMBER.
                for (Object r : rolesList) {
                    try {
                        parsed.add(PulseUser.PulseRole.valueOf(r.toString().toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        // Skip invalid role names
                    }
                }
                roles = parsed.isEmpty() ? EnumSet.of(PulseUser.PulseRole.MEMBER) : parsed;
            } else {
                roles = EnumSet.of(PulseUser.PulseRole.MEMBER);
            }
        }

        // Hash password and save user
        String userId = UUID.randomUUID().toString();
        String passwordHash = PasswordHasher.hash(password);
        PulseUser newUser = new PulseUser(userId, username, passwordHash, roles,
            Instant.now().toString(), true);

        if (isBootstrap) {
            // Insert the bootstrap admin in a serializable transaction so two
            // concurrent bootstrap requests can't both pass the isEmpty() check
            // above and create two admins.
            boolean inserted = insertBootstrapAdminIfFirst(newUser);
            if (!inserted) {
                // Lost the race — the OTHER request created the admin. Reject.
                auditLog.record(null, "REGISTER_RACE_LOST", "user:" + username, false);
                PulseHttpServer.sendJsonResponse(exchange, 409,
                        Map.of("error", "Another admin already bootstrapped this install. "
                                + "Sign in as the existing admin to create more users."));
                return;
            }
        } else {
            userStore.save(newUser);
        }

        // Bootstrap only: create a default organization for the first admin user.
        String activeOrgId = null;
        String activeOrgName = null;
        // Only the bootstrap user gets a default org, and it is created after the user row has
        // been written. A blank organizationName falls back to the default name.
        if (isBootstrap && orgStore != null) {
            String name = (orgName != null && !orgName.isBlank()) ? orgName : "My Organization";
            OrganizationStore.Organization org = orgStore.create(name, userId);
            activeOrgId = org.id();
            activeOrgName = org.name();
            log.info("Bootstrap: default org created '{}' (id={})", org.name(), org.id());
        }

        auditLog.record(userId, "USER_REGISTERED", "user:" + username, true);
        log.info("User registered: {} (roles: {}, bootstrap: {})", username, roles, isBootstrap);

        var response = new LinkedHashMap<String, Object>();
        response.put("userId", userId);
        response.put("username", username);
        response.put("roles", roles.stream().map(Enum::name).toList());
        if (activeOrgId != null) {
            response.put("activeOrg", Map.of("id", activeOrgId, "name", activeOrgName));
        }
        response.put("message", isBootstrap
            ? "Admin user created (first user bootstrap)"
            : "User created");

        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * POST /api/auth/refresh
     * Exchanges a valid refresh token for a new access+refresh token pair.
     */
    private void handleRefresh(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String refreshToken = request.get("refreshToken");
        if (refreshToken == null || refreshToken.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Refresh token is required"));
            return;
        }

        // Single JWT parse extracts userId + familyId + jti.
        var meta = jwtService.extractRefreshTokenMeta(refreshToken);
        // Null covers any parse or validation failure, and it gets the same 401 body as an UNKNOWN
        // jti below.
        if (meta == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Invalid or expired refresh token"));
            return;
        }

        String userId = meta.userId();

        // Ledger check: an unknown jti is rejected; an already-used jti is reuse
        // and triggers a family-wide cascade. Without a store, no ledger check.
        RefreshTokenStore refreshStore =
                this.refreshTokenStore;
        if (refreshStore != null) {
            // The old jti is redeemed before the user is looked up, so a refresh for a user who
            // turns out to be missing or disabled still uses up the token. No replacement jti is
            // passed because the new refresh token is minted further down.
            RefreshTokenStore.RedeemResult redeem =
                    refreshStore.attemptRedeem(meta.jti(), /*replacementJti=*/null);
            switch (redeem) {
                case UNKNOWN -> {
                    auditLog.record(userId, "TOKEN_REFRESH_UNKNOWN",
                            "jti:" + meta.jti(), false);
                    PulseHttpServer.sendJsonResponse(exchange, 401,
                            Map.of("error", "Invalid or expired refresh token"));
                    return;
                }
                case REUSED -> {
                    // Detected refresh-token reuse — burn the family.
                    handleRefreshReuse(meta);
                    PulseHttpServer.sendJsonResponse(exchange, 401,
                            Map.of("error", "Refresh token reuse detected; all sessions revoked. "
                                    + "Please sign in again.",
                                    "errorCode", "REFRESH_REUSED"));
                    return;
                }
                // OK and any other result proceed to issuance.
                default -> { /* OK — fall through to issuance */ }
            }
        }

        Optional<PulseUser> userOpt = userStore.findById(userId);
        if (userOpt.isEmpty() || !userOpt.get().enabled()) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "User not found or disabled"));
            return;
        }

        PulseUser user = userOpt.get();

        // Determine active org for the new access token
        String orgId = null;
        String orgNameVal = null;
        if (orgStore != null) {
            // The new access token is scoped to the user's first org, not to the org of the token
            // being replaced. An org picked through switch-org therefore falls back to the first
            // org on every refresh.
            List<OrganizationStore.OrgSummary> orgs = orgStore.getOrganizationsForUser(userId);
            if (!orgs.isEmpty()) {
                orgId = orgs.getFirst().id();
                orgNameVal = orgs.getFirst().name();
            }
        }

        // Rotate tokens — new access token AND new refresh token in the same
        // family (so a chain of rotations stays under one cascade umbrella).
        String familyId = meta.familyId();
        // Keeping the family id means the reuse cascade covers every token that descends from the
        // original sign-in.
        var newAccessIssue =
                jwtService.generateAccessTokenWithMeta(user, orgId, orgNameVal, familyId);
        var newRefreshIssue = jwtService.generateRefreshTokenWithMeta(user, familyId);
        recordRefresh(newRefreshIssue);

        auditLog.record(userId, "TOKEN_REFRESH", "user:" + user.username()
                + " family:" + familyId, true);

        var response = new LinkedHashMap<String, Object>();
        response.put("accessToken", newAccessIssue.token());
        response.put("refreshToken", newRefreshIssue.token());
        // Surface the rotated access-token jti as the session id.
        response.put("sessionId", newAccessIssue.jti());

        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * Cascade for refresh-token reuse. Marks the row family as revoked,
     * blacklists every jti in the family, and records a
     * {@code REFRESH_REUSE_CASCADE} audit row. The route handler still returns
     * 401 to the caller — the family is the unit of compromise response
     * because we cannot tell which sibling in the chain is the attacker's.
     *
     * <p>No-op when the refresh-token store isn't wired.</p>
     */
    private void handleRefreshReuse(JwtService.RefreshTokenMeta meta) {
        RefreshTokenStore refreshStore = this.refreshTokenStore;
        TokenRevocationStore revStore = this.tokenRevocationStore;
        // Without the ledger there is no family to walk. Without the revocation store, the family
        // rows are still revoked and blacklisted stays 0.
        if (refreshStore == null) return;
        long now = System.currentTimeMillis();
        try {
            int revoked = refreshStore.revokeFamily(meta.familyId(), now);
            List<String> familyJtis = refreshStore.listFamilyJtis(meta.familyId());
            int blacklisted = 0;
            if (revStore != null) {
                // Every jti listed for the family is blacklisted with the expiry of the presented
                // refresh token.
                blacklisted = revStore.revokeAll(familyJtis, meta.userId(),
                        meta.expiresAtEpoch(), "REFRESH_REUSE_DETECTED");
            }
            auditLog.record(meta.userId(), "REFRESH_REUSE_CASCADE",
                    "family:" + meta.familyId()
                            + " revokedFamily=" + revoked
                            + " blacklisted=" + blacklisted,
                    false);
            log.warn("Refresh-token reuse detected for user={} family={} — "
                    + "revoked {} family rows + blacklisted {} jtis",
                    meta.userId(), meta.familyId(), revoked, blacklisted);
        } catch (RuntimeException e) {
            // Failures are only logged, and the caller still answers 401 with REFRESH_REUSED.
            log.error("handleRefreshReuse cleanup failed for family={}: {}",
                    meta.familyId(), e.getMessage());
        }
    }

    // ========================================================================
    // Session revoke
    // ========================================================================

    /**
     * POST /api/pulse/auth/sessions/{id}/revoke — sign out a single session.
     *
     * <p>The {@code {id}} is the access-token jti that the login handler
     * surfaced as {@code sessionId}. Authorization:</p>
     * <ul>
     *   <li>An ADMIN may revoke any session in the system.</li>
     *   <li>A non-admin user may revoke only their own current session
     *       ({@code jti} matches the token in the Authorization header).</li>
     *   <li>Anyone else gets 403.</li>
     * </ul>
     *
     * <p>Returns 501 when no TokenRevocationStore is wired.</p>
     */
    private void handleSessionRevoke(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Special-case the me-endpoint (DELETE) so it doesn't collide with this POST route.
        if (path.equals("/api/pulse/auth/sessions/me")) {
            handleSignOutEverywhere(exchange);
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // /api/pulse/auth/sessions/{id}/revoke
        String tail = path.substring("/api/pulse/auth/sessions/".length());
        // The id is everything between the prefix and /revoke. For example, abc/revoke gives abc,
        // and a path ending //revoke gives a blank id and 400.
        if (!tail.endsWith("/revoke")) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        String targetJti = tail.substring(0, tail.length() - "/revoke".length());
        if (targetJti.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing session id"));
            return;
        }
        var claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        TokenRevocationStore revStore = this.tokenRevocationStore;
        if (revStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501,
                    Map.of("error", "Token revocation store not configured"));
            return;
        }

        // Null roles count as non-admin.
        boolean isAdmin = claims.roles() != null
                && claims.roles().contains(PulseUser.PulseRole.ADMIN);
        if (!isAdmin) {
            // Non-admin may only revoke their own session — match current jti.
            String currentJti = currentAccessTokenJti(exchange);
            // A non-admin must present the target session's own access token. A missing or
            // non-Bearer header yields a null jti and a 403.
            if (currentJti == null || !currentJti.equals(targetJti)) {
                auditLog.record(claims.userId(), "SESSION_REVOKE_DENIED",
                        "jti:" + targetJti, false);
                PulseHttpServer.sendJsonResponse(exchange, 403,
                        Map.of("error", "Not allowed to revoke this session"));
                return;
            }
        }

        // Revoke. expiresAt is "now + access-token TTL" (at least one minute)
        // because the original `exp` isn't read from the JWT here;
        // over-estimating just keeps a deny-list row a little longer.
        long expiresAt = System.currentTimeMillis()
                + Math.max(60_000L, (long) jwtService.accessTokenExpiryMinutes() * 60_000L);
        // For a 15-minute TTL the expiry is now + 900,000 ms, and a TTL of 0 gives the 60,000 ms
        // floor. The cast to long comes before the multiplication, so large TTLs don't wrap at int
        // range.
        try {
            revStore.revoke(targetJti, claims.userId(), expiresAt, "USER_SIGN_OUT");
            auditLog.record(claims.userId(), "SESSION_REVOKED",
                    "jti:" + targetJti, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "revoked", true, "sessionId", targetJti));
        } catch (RuntimeException e) {
            log.error("Session revoke failed for jti={}: {}", targetJti, e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Failed to revoke session"));
        }
    }

    /**
     * DELETE /api/pulse/auth/sessions/me — sign out everywhere. Walks every
     * refresh-token family for the caller, revokes them all, and blacklists
     * every jti. Fails closed (501) when no {@link TokenRevocationStore} is
     * configured.
     *
     * <p>The current device's access token is also blacklisted, so this
     * call logs the caller out entirely. The client should drop its tokens
     * after receiving a 200.</p>
     */
    private void handleSignOutEverywhere(HttpExchange exchange) throws IOException {
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        var claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        TokenRevocationStore revStore = this.tokenRevocationStore;
        RefreshTokenStore refreshStore = this.refreshTokenStore;
        if (revStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501,
                    Map.of("error", "Token revocation store not configured"));
            return;
        }
        long now = System.currentTimeMillis();
        // The same access-TTL-based expiry is used for every family jti and for the current token.
        long accessExpires = now +
                Math.max(60_000L, (long) jwtService.accessTokenExpiryMinutes() * 60_000L);
        int familiesRevoked = 0;
        int jtisBlacklisted = 0;
        if (refreshStore != null) {
            List<String> families = refreshStore.listFamiliesForUser(claims.userId());
            // Store exceptions in this loop are not caught. They leave the handler before the
            // current token is revoked and before the audit row is written.
            for (String family : families) {
                familiesRevoked += refreshStore.revokeFamily(family, now);
                List<String> jtis = refreshStore.listFamilyJtis(family);
                jtisBlacklisted += revStore.revokeAll(jtis, claims.userId(),
                        accessExpires, "SIGN_OUT_EVERYWHERE");
            }
        }
        // Also blacklist the caller's current access token so the current
        // session ends too.
        String currentJti = currentAccessTokenJti(exchange);
        // currentJti is null when the Authorization header is absent or not Bearer. In that case
        // only the families are revoked.
        if (currentJti != null) {
            try {
                revStore.revoke(currentJti, claims.userId(),
                        accessExpires, "SIGN_OUT_EVERYWHERE");
            } catch (RuntimeException ignored) {
                // best-effort
            }
        }
        auditLog.record(claims.userId(), "SIGN_OUT_EVERYWHERE",
                "families=" + familiesRevoked + " jtis=" + jtisBlacklisted, true);
        // familiesRevoked sums the row counts returned by revokeFamily, not the number of families
        // walked.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "revoked", true,
                "familiesRevoked", familiesRevoked,
                "sessionsBlacklisted", jtisBlacklisted));
    }

    /** Pulls the access-token jti from the Authorization header. */
    private String currentAccessTokenJti(HttpExchange exchange) {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return jwtService.extractAccessTokenJti(authHeader.substring(7));
        }
        return null;
    }

    /**
     * Inserts {@code user} as the bootstrap admin atomically relative to other
     * concurrent bootstrap attempts. Inside a SERIALIZABLE JDBC transaction it
     * checks that no ADMIN row exists yet and inserts in the same tx; a
     * concurrent request that already created an admin, or a conflict on
     * commit, makes this call lose and the caller answers 409.
     *
     * <p>Returns true if the insert succeeded (the calling request won), false
     * otherwise.</p>
     */
    boolean insertBootstrapAdminIfFirst(PulseUser user) {
        DataSource pool = this.mainPool;
        if (pool == null) {
            // No pool wired (e.g. in-memory UserStore). Fall back to the
            // plain non-transactional save.
            try {
                userStore.save(user);
                return true;
            } catch (RuntimeException e) {
                // Any runtime failure from save counts as losing, so the caller answers 409.
                return false;
            }
        }
        // Comma-separated role names for the roles column.
        String rolesCsv = user.roles().stream().map(Enum::name)
                .reduce((a, b) -> a + "," + b).orElse("");
        try (Connection c = pool.getConnection()) {
            // The old isolation level is saved so the finally block can return the pooled
            // connection as it was found. Isolation is raised before autocommit is turned off, so
            // the check and the insert run in one serializable transaction.
            int oldIso = c.getTransactionIsolation();
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            c.setAutoCommit(false);
            try {
                // Re-check under the tx before inserting.
                String checkSql = "SELECT 1 FROM pulse_users WHERE roles LIKE '%ADMIN%'";
                try (PreparedStatement ps = c.prepareStatement(checkSql)) {
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            // Someone won the race.
                            c.rollback();
                            return false;
                        }
                    }
                }
                String insertSql = "INSERT INTO pulse_users "
                        + "(id, username, password_hash, roles, created_at, enabled) "
                        + "VALUES (?, ?, ?, ?, ?, TRUE)";
                try (PreparedStatement ps = c.prepareStatement(insertSql)) {
                    ps.setString(1, user.id());
                    ps.setString(2, user.username());
                    ps.setString(3, user.passwordHash());
                    ps.setString(4, rolesCsv);
                    ps.setString(5, user.createdAt());
                    ps.executeUpdate();
                }
                // A serialization conflict raised at commit goes to the catch below and is
                // reported as a lost race.
                c.commit();
                return true;
            } catch (SQLException e) {
                // If rollback itself throws, the outer catch takes over. It still returns false
                // but logs the error as a connection-acquire failure.
                c.rollback();
                log.warn("Bootstrap admin insert lost race or hit conflict: {}", e.getMessage());
                return false;
            } finally {
                // Both restores also run on the early-return path. Each has its own try so that a
                // failure in one doesn't skip the other.
                try { c.setTransactionIsolation(oldIso); } catch (SQLException ignored) { }
                try { c.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        } catch (SQLException e) {
            log.error("Bootstrap admin insert failed at connection-acquire: {}", e.getMessage());
            return false;
        }
    }

    /**
     * POST /api/auth/switch-org
     * Issues a new access token scoped to the requested organization.
     */
    private void handleSwitchOrg(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        JwtClaims claims;
        try {
            claims = jwtService.validateAccessToken(authHeader.substring(7));
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid token"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String targetOrgId = request.get("orgId");
        if (targetOrgId == null || targetOrgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "orgId is required"));
            return;
        }

        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Organizations not enabled"));
            return;
        }

        // Verify user is a member of the requested org
        Optional<String> roleOpt = orgStore.getMemberRole(targetOrgId, claims.userId());
        // Membership is checked before the org is looked up, so a non-member gets 403 whether or
        // not the org exists.
        if (roleOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "Not a member of this organization"));
            return;
        }

        Optional<OrganizationStore.Organization> orgOpt = orgStore.findById(targetOrgId);
        // A disabled org answers 404, the same as a missing one.
        if (orgOpt.isEmpty() || !orgOpt.get().enabled()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Organization not found"));
            return;
        }

        OrganizationStore.Organization org = orgOpt.get();

        // Find user to generate new token
        Optional<PulseUser> userOpt = userStore.findById(claims.userId());
        if (userOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "User not found"));
            return;
        }

        // This uses generateAccessToken rather than the WithMeta variant. No familyId is passed,
        // no sessionId is returned and no refresh token is issued. The caller's existing refresh
        // token is unchanged, and its next rotation rescopes to the first org.
        String newToken = jwtService.generateAccessToken(userOpt.get(), org.id(), org.name());
        auditLog.record(claims.userId(), "SWITCH_ORG", "org:" + org.name(), true);

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "accessToken", newToken,
                "activeOrg", Map.of("id", org.id(), "name", org.name(), "slug", org.slug())
        ));
    }

    /**
     * GET /api/auth/organizations
     * Lists organizations the authenticated user belongs to.
     */
    private void handleListOrgs(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        JwtClaims claims;
        try {
            claims = jwtService.validateAccessToken(authHeader.substring(7));
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid token"));
            return;
        }

        if (orgStore == null) {
            // Without orgStore the answer is an empty list rather than an error.
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("organizations", List.of()));
            return;
        }

        List<OrganizationStore.OrgSummary> orgs = orgStore.getOrganizationsForUser(claims.userId());
        List<Map<String, Object>> orgList = orgs.stream().map(org -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", org.id());
            m.put("name", org.name());
            m.put("slug", org.slug());
            m.put("role", org.role());
            m.put("memberCount", org.memberCount());
            // Hierarchy field — omitted for top-level workspaces.
            if (org.parentOrgId() != null) {
                m.put("parentOrgId", org.parentOrgId());
            }
            return m;
        }).toList();

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("organizations", orgList));
    }

    // ========================================================================
    // Self-serve tenant provisioning
    // ========================================================================

    /**
     * {@code /api/pulse/tenants} — POST dispatches to {@link #handleProvisionTenant}
     * (public, gated by {@link #signupAllowed}); GET dispatches to
     * {@link #handleListTenants} (platform-admin only).
     */
    private void handleTenants(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method)) {
            handleProvisionTenant(exchange);
        } else if ("GET".equalsIgnoreCase(method)) {
            handleListTenants(exchange);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /** True when self-serve signup is open for the supplied request. */
    private boolean signupAllowed(HttpExchange exchange) {
        String tok = selfServeSignupToken;
        if (tok != null) {
            // A configured token takes precedence over the open flag. With a token set, only a
            // request whose X-Signup-Token header equals it passes, whatever PULSE_SIGNUP_ENABLED
            // says. An absent header never matches.
            return tok.equals(exchange.getRequestHeaders().getFirst("X-Signup-Token"));
        }
        return selfServeSignupOpen;
    }

    /**
     * POST /api/pulse/tenants — self-serve tenant provisioning.
     * Creates an isolated workspace (organization) plus its first admin user,
     * and returns an access token scoped to the new tenant.
     *
     * <p>Body: {@code { "tenant": "<name>", "username": "<admin>",
     * "password": "<pw>" }}.
     */
    private void handleProvisionTenant(HttpExchange exchange) throws IOException {
        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "Organizations not enabled"));
            return;
        }
        if (!signupAllowed(exchange)) {
            auditLog.record(null, "TENANT_SIGNUP_DENIED", "self-serve signup disabled or bad token", false);
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "self-serve tenant signup is disabled on this install"));
            return;
        }

        Map<String, Object> request;
        try {
            // Unlike login and register, a malformed body here is answered 400 instead of
            // propagating.
            request = objectMapper.readValue(PulseHttpServer.readRequestBody(exchange), Map.class);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        // String.valueOf also accepts non-string JSON values, so a numeric tenant or username
        // becomes its text form. Tenant and username are trimmed, while the password is kept
        // exactly as sent, spaces included.
        String tenant = request.get("tenant") == null ? null : String.valueOf(request.get("tenant")).trim();
        String username = request.get("username") == null ? null : String.valueOf(request.get("username")).trim();
        String password = request.get("password") == null ? null : String.valueOf(request.get("password"));

        if (tenant == null || tenant.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "tenant name is required"));
            return;
        }
        // The limit is checked after trimming and counts UTF-16 chars. A character outside the
        // Basic Multilingual Plane therefore uses two of the 120.
        if (tenant.length() > 120) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "tenant name is too long (max 120)"));
            return;
        }
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "username and password are required"));
            return;
        }
        if (password.length() < 8) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "password must be at least 8 characters"));
            return;
        }
        // The username check comes before both writes, so a clash creates neither the user nor the
        // org.
        if (userStore.findByUsername(username).isPresent()) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", "username already exists"));
            return;
        }

        // Create the admin user for the new tenant. Tenant admins manage their
        // own org's apps/members; platform-admin capabilities are reserved for
        // the root bootstrap admin.
        String userId = UUID.randomUUID().toString();
        // The global role is MEMBER, so this user fails the ADMIN checks on register, on the
        // tenant listing and on the fleet endpoints.
        PulseUser admin = new PulseUser(userId, username, PasswordHasher.hash(password),
                EnumSet.of(PulseUser.PulseRole.MEMBER), Instant.now().toString(), true);
        userStore.save(admin);

        // Create the tenant (workspace) with the admin as its creator.
        OrganizationStore.Organization org = orgStore.create(tenant, userId);

        // Issue an access token scoped to the new tenant.
        String familyId = UUID.randomUUID().toString();
        // Only an access token is returned. No refresh token is minted, so nothing is recorded in
        // the ledger for this family.
        var accessIssue = jwtService.generateAccessTokenWithMeta(admin, org.id(), org.name(), familyId);

        auditLog.record(userId, "TENANT_PROVISIONED", "tenant:" + org.slug() + " org:" + org.id(), true);
        log.info("Tenant provisioned: '{}' (org={}, slug={}, admin={})", org.name(), org.id(), org.slug(), username);

        var response = new LinkedHashMap<String, Object>();
        response.put("tenantId", org.id());
        response.put("slug", org.slug());
        response.put("name", org.name());
        response.put("adminUser", username);
        response.put("accessToken", accessIssue.token());
        response.put("activeOrg", Map.of("id", org.id(), "name", org.name()));
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * GET /api/pulse/tenants — platform-admin lists all tenants.
     * The control plane's root is ADMIN-gated; a tenant cannot enumerate other
     * tenants.
     */
    private void handleListTenants(HttpExchange exchange) throws IOException {
        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "Organizations not enabled"));
            return;
        }
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (!claims.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "platform admin required"));
            return;
        }
        List<Map<String, Object>> tenants = new ArrayList<>();
        for (OrganizationStore.Organization org : orgStore.listAll()) {
            int members;
            try {
                members = orgStore.getMembers(org.id()).size();
            } catch (Exception e) {
                // A value of -1 marks a tenant whose member count could not be read. The listing
                // carries on with the remaining tenants.
                members = -1;
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("tenantId", org.id());
            t.put("slug", org.slug());
            t.put("name", org.name());
            t.put("members", members);
            t.put("createdAt", org.createdAt());
            tenants.add(t);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("tenants", tenants, "count", tenants.size()));
    }

    // ========================================================================
    // Fleet control plane
    // ========================================================================

    /**
     * GET /api/pulse/fleet — cross-tenant operational overview.
     * ADMIN-gated. Aggregates every tenant (org) with its registered apps and
     * each app's {@code placement} (compute/data), giving the platform admin a
     * single-pane view of the whole fleet across tenants.
     */
    private void handleFleet(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (!claims.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "platform admin required"));
            return;
        }
        AppStore reg = appRegistry;
        // Missing stores yield an empty but well-formed overview with 200, where the tenant
        // endpoints answer 501.
        if (orgStore == null || reg == null) {
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("tenants", List.of(), "tenantCount", 0, "appCount", 0, "remoteApps", 0));
            return;
        }

        // Group registered apps by org and surface each app's placement.
        Map<String, List<Map<String, Object>>> appsByOrg = new LinkedHashMap<>();
        int appCount = 0;
        // appCount counts every registry entry, including any whose orgId matches no org from
        // orgStore.listAll(). It can therefore exceed the sum of the per-tenant appCount values.
        for (AppStore.OrgApp oa : reg.listAll()) {
            String compute = "embedded";
            String data = "h2";
            try {
                // An unparsable manifest lands in the catch and keeps both defaults. A manifest
                // without placement, or missing one key, gets the default from asText's fallback.
                JsonNode pl = objectMapper.readTree(oa.app().manifest()).path("placement");
                compute = pl.path("compute").asText("embedded");
                data = pl.path("data").asText("h2");
            } catch (Exception ignored) {
                // unparsable manifest → default local/embedded
            }
            Map<String, Object> appEntry = new LinkedHashMap<>();
            appEntry.put("appId", oa.app().appId());
            appEntry.put("version", oa.app().version());
            appEntry.put("compute", compute);
            appEntry.put("data", data);
            appsByOrg.computeIfAbsent(oa.orgId(), k -> new ArrayList<>()).add(appEntry);
            appCount++;
        }

        List<Map<String, Object>> tenants = new ArrayList<>();
        int remoteTotal = 0;
        for (OrganizationStore.Organization org : orgStore.listAll()) {
            List<Map<String, Object>> apps = appsByOrg.getOrDefault(org.id(), List.of());
            // Only the exact lowercase value remote is counted.
            long remote = apps.stream().filter(a -> "remote".equals(a.get("compute"))).count();
            // The compound assignment narrows the long count to int implicitly.
            remoteTotal += remote;
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("tenantId", org.id());
            t.put("slug", org.slug());
            t.put("name", org.name());
            t.put("appCount", apps.size());
            t.put("remoteApps", remote);
            t.put("apps", apps);
            tenants.add(t);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "tenants", tenants,
                "tenantCount", tenants.size(),
                "appCount", appCount,
                "remoteApps", remoteTotal));
    }

    // ========================================================================
    // Fleet usage metering
    // ========================================================================

    /**
     * GET /api/pulse/fleet/usage — per-tenant usage metering. ADMIN
     * gated. Rolls up, for every tenant, the apps it has registered, the
     * integration pipelines those apps run, and the app records persisted in
     * its workspace scope. Platform-admin only; this is the raw measurement
     * layer that billing sits on top of.
     */
    private void handleFleetUsage(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (!claims.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "platform admin required"));
            return;
        }
        List<Map<String, Object>> tenants = fleetUsageRows();
        long totalRecords = 0;
        int totalApps = 0;
        int totalPipelines = 0;
        // Totals are summed from the same rows that are returned as tenants, so they always agree
        // with the listed tenants.
        for (Map<String, Object> t : tenants) {
            totalApps += ((Number) t.get("appCount")).intValue();
            totalPipelines += ((Number) t.get("pipelineCount")).intValue();
            totalRecords += ((Number) t.get("recordCount")).longValue();
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "tenants", tenants,
                "tenantCount", tenants.size(),
                "totals", Map.of("apps", totalApps, "pipelines", totalPipelines, "records", totalRecords)));
    }

    /**
     * Per-tenant usage rows — shared by the fleet usage view and the billing
     * roll-up. Each row carries appCount / pipelineCount / recordCount for one
     * org, aggregated app→pipelines (registry) → records (workspace-scoped data).
     */
    private List<Map<String, Object>> fleetUsageRows() {
        AppStore reg = appRegistry;
        AppDataStore ad = appData;
        List<Map<String, Object>> rows = new ArrayList<>();
        if (orgStore == null || reg == null) return rows;

        // Per-org app + pipeline counts from the registry.
        Map<String, int[]> byOrg = new LinkedHashMap<>(); // [0]=appCount,[1]=pipelineCount
        for (AppStore.OrgApp oa : reg.listAll()) {
            // Index 0 counts apps and index 1 sums their pipeline ids. For example, two apps with
            // 3 and 2 pipelines give [2, 5].
            int[] c = byOrg.computeIfAbsent(oa.orgId(), k -> new int[2]);
            c[0]++;
            // A null pipelineIds list adds nothing.
            c[1] += oa.app().pipelineIds() == null ? 0 : oa.app().pipelineIds().size();
        }
        // Per-tenant record count from its workspace-scoped app data. Scope the
        // count to the tenant's org so it counts only that tenant's records.
        for (OrganizationStore.Organization org : orgStore.listAll()) {
            // An org with no registered apps gets a fresh zeroed pair, which is not stored back
            // into the map. Registry apps whose orgId matches no listed org are counted in byOrg
            // but produce no row, so usage and billing totals leave them out.
            int[] c = byOrg.getOrDefault(org.id(), new int[2]);
            long recs = 0;
            if (ad != null) {
                // A one-element array lets the lambda pass the count out, because a captured local
                // must be effectively final. If the scoped call throws before count() returns, the
                // slot stays 0.
                final long[] holder = {0};
                try {
                    // count() runs with this org's id in OrgContext, so it sees only this tenant's
                    // records.
                    OrgContext.scoped(org.id(), () -> holder[0] = ad.count());
                } catch (Exception ignored) {
                    // metering is best-effort; a scope error yields 0 for the tenant
                }
                recs = holder[0];
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("tenantId", org.id());
            t.put("slug", org.slug());
            t.put("name", org.name());
            t.put("appCount", c[0]);
            t.put("pipelineCount", c[1]);
            t.put("recordCount", recs);
            rows.add(t);
        }
        return rows;
    }

    // ========================================================================
    // Per-tenant billing roll-up
    // ========================================================================

    /**
     * GET /api/pulse/fleet/billing — per-tenant billing roll-up.
     * ADMIN-gated. Takes each tenant's usage (apps / pipelines / records) and
     * applies an operator-configurable rate card to produce an estimated charge
     * per tenant. This does NOT integrate payment processing — the output is
     * the metered charge that an external biller would act on.
     *
     * <p>Rates are read from env (cents): {@code PULSE_BILLING_CENTS_PER_APP}
     * (default 1000), {@code PULSE_BILLING_CENTS_PER_PIPELINE} (default 200),
     * {@code PULSE_BILLING_CENTS_PER_1K_RECORDS} (default 50).
     */
    private void handleFleetBilling(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (!claims.roles().contains(PulseUser.PulseRole.ADMIN)) {
            PulseHttpServer.sendJsonResponse(exchange, 403, Map.of("error", "platform admin required"));
            return;
        }
        long perApp = billingCents("PULSE_BILLING_CENTS_PER_APP", 1000);
        long perPipeline = billingCents("PULSE_BILLING_CENTS_PER_PIPELINE", 200);
        long per1k = billingCents("PULSE_BILLING_CENTS_PER_1K_RECORDS", 50);

        List<Map<String, Object>> bills = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> r : fleetUsageRows()) {
            int apps = ((Number) r.get("appCount")).intValue();
            int pipes = ((Number) r.get("pipelineCount")).intValue();
            long recs = ((Number) r.get("recordCount")).longValue();
            // Records are billed per started block of 1,000, rounded up. 0 records cost nothing, 1
            // to 1,000 cost one block and 1,001 costs two. At the default rates, 2 apps, 3
            // pipelines and 1,500 records give 2×1000 + 3×200 + 2×50 = 2,700 cents. The int counts
            // are multiplied by long rates, so the products are computed in long and don't wrap at
            // int range.
            long cents = apps * perApp + pipes * perPipeline + ((recs + 999) / 1000) * per1k;
            total += cents;
            Map<String, Object> b = new LinkedHashMap<>(r);
            b.put("estimatedCents", cents);
            bills.add(b);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "currency", "USD",
                "rateCard", Map.of(
                        "centsPerApp", perApp,
                        "centsPerPipeline", perPipeline,
                        "centsPer1kRecords", per1k),
                "tenants", bills,
                "tenantCount", bills.size(),
                "totalCents", total));
    }

    /**
     * Falls back to the default when the variable is unset, blank or not a whole number.
     * Surrounding spaces are trimmed before parsing, and a parsed negative value is returned as
     * is.
     */
    private static long billingCents(String envKey, long def) {
        String v = System.getenv(envKey);
        try {
            return (v == null || v.isBlank()) ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * POST /api/auth/create-org
     * Creates a new organization and makes the authenticated user the admin.
     */
    private void handleCreateOrg(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        JwtClaims claims;
        try {
            claims = jwtService.validateAccessToken(authHeader.substring(7));
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid token"));
            return;
        }

        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "Organizations not enabled"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> request;
        try {
            request = objectMapper.readValue(body, Map.class);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        String name = request.get("name") == null ? null : String.valueOf(request.get("name")).trim();
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Workspace name is required"));
            return;
        }
        if (name.length() > 120) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Workspace name is too long (max 120)"));
            return;
        }

        // Enforce the feature-gated multi-workspace cap before provisioning,
        // counted per user via OrganizationStore.
        // This gate fires AFTER the auth + body checks above so 401/400
        // responses precede the license layer.
        FeatureGate fg = this.featureGate;
        if (fg != null) {
            int currentOrgCount;
            try {
                currentOrgCount = orgStore.getOrganizationsForUser(claims.userId()).size();
            } catch (Exception e) {
                // If the count fails (transient DB issue), default to 0 so we
                // don't hard-block on infrastructure errors.
                log.warn("Could not count orgs for user {} during multi-org gate; defaulting to 0: {}",
                        claims.userId(), e.getMessage());
                currentOrgCount = 0;
            }
            try {
                // The count passed in is the number of orgs the user has before this one is
                // created.
                fg.requireMultiOrg(currentOrgCount);
            } catch (FeatureGate.FeatureLockedException e) {
                auditLog.record(claims.userId(), "ORG_CREATE_LICENSE_DENIED",
                        "feature:" + e.feature().name() + " currentOrgCount=" + currentOrgCount, false);
                Map<String, Object> licenseError = new LinkedHashMap<>();
                licenseError.put("error", "license_required");
                licenseError.put("feature", e.feature().name());
                licenseError.put("required_tier", "PRO");
                licenseError.put("upgrade_url", "https://vendor.example/pricing?feature=" + e.feature().name());
                licenseError.put("message", e.getMessage());
                PulseHttpServer.sendJsonResponse(exchange, 402, licenseError);
                return;
            }
        }

        // Sub-workspace creation: if the client supplies a parentId the new org
        // is nested under it. The caller must be a member of the parent.
        String parentId = request.get("parentId") == null
                ? null : String.valueOf(request.get("parentId")).trim();
        // A blank parentId is treated as absent and creates a top-level workspace.
        if (parentId != null && parentId.isBlank()) parentId = null;
        if (parentId != null) {
            // Any membership role in the parent suffices.
            Optional<String> parentRole = orgStore.getMemberRole(parentId, claims.userId());
            if (parentRole.isEmpty()) {
                PulseHttpServer.sendJsonResponse(exchange, 403,
                        Map.of("error", "Not a member of the parent organization"));
                return;
            }
        }

        OrganizationStore.Organization org = orgStore.create(name, claims.userId(), parentId);
        auditLog.record(claims.userId(), "ORG_CREATED",
                "org:" + org.name() + (parentId != null ? " parent:" + parentId : ""), true);
        log.info("Workspace created '{}' (id={}, parent={}) by user {}",
                org.name(), org.id(), parentId, claims.userId());

        var response = new LinkedHashMap<String, Object>();
        response.put("id", org.id());
        response.put("name", org.name());
        response.put("slug", org.slug());
        // role and memberCount are fixed values, not read back from the store.
        response.put("role", "admin"); // creator is always admin
        response.put("memberCount", 1);
        if (org.parentOrgId() != null) {
            response.put("parentOrgId", org.parentOrgId());
        }
        PulseHttpServer.sendJsonResponse(exchange, 201, response);
    }

    /**
     * Dispatches {@code /api/auth/organizations/<id>} mutations:
     * {@code PUT} renames the workspace, {@code DELETE} deletes it. The id is
     * read from the request path.
     */
    private void handleOrgByIdRoute(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("PUT".equalsIgnoreCase(method)) {
            handleRenameOrg(exchange);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            handleDeleteOrg(exchange);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /** Extract the trailing {@code {id}} from {@code /api/auth/organizations/<id>}. */
    private static String orgIdFromPath(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/auth/organizations/";
        if (!path.startsWith(prefix)) return null;
        // Trailing slashes are stripped, so abc/ and abc// both give abc. Deeper paths such as
        // abc/x are kept whole.
        String id = path.substring(prefix.length());
        while (id.endsWith("/")) id = id.substring(0, id.length() - 1);
        return id.isBlank() ? null : id;
    }

    /** Authenticate the request, writing a 401 and returning null on failure. */
    private JwtClaims authClaimsOrReject(HttpExchange exchange) throws IOException {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        if (authHeader == null || !authHeader.startsWith("Bearer ")) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return null;
        }
        try {
            return jwtService.validateAccessToken(authHeader.substring(7));
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid token"));
            return null;
        }
    }

    /** True when the user holds an admin/owner-level role in the given org. */
    private boolean isOrgAdmin(String orgId, String userId) {
        // Role names compare case-insensitively, and a non-member yields false.
        return orgStore.getMemberRole(orgId, userId)
                .map(r -> "ADMIN".equalsIgnoreCase(r) || "OWNER".equalsIgnoreCase(r))
                .orElse(false);
    }

    /**
     * PUT /api/auth/organizations/{id} — rename a workspace. The
     * caller must be an admin/owner of the org. Only the name is updated.
     *
     * <p>Body: {@code { "name": "<new name>" }}.
     */
    private void handleRenameOrg(HttpExchange exchange) throws IOException {
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "Organizations not enabled"));
            return;
        }
        String orgId = orgIdFromPath(exchange);
        if (orgId == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing organization id"));
            return;
        }
        // Existence is checked before admin rights, so an unknown id answers 404 before any role
        // check.
        Optional<OrganizationStore.Organization> orgOpt = orgStore.findById(orgId);
        if (orgOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Organization not found"));
            return;
        }
        if (!isOrgAdmin(orgId, claims.userId())) {
            auditLog.record(claims.userId(), "ORG_RENAME_DENIED", "org:" + orgId, false);
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Admin role required to rename this organization"));
            return;
        }

        Map<String, Object> request;
        try {
            request = objectMapper.readValue(PulseHttpServer.readRequestBody(exchange), Map.class);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        String name = request.get("name") == null ? null : String.valueOf(request.get("name")).trim();
        if (name == null || name.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Workspace name is required"));
            return;
        }
        if (name.length() > 120) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Workspace name is too long (max 120)"));
            return;
        }

        orgStore.updateName(orgId, name);
        auditLog.record(claims.userId(), "ORG_RENAMED", "org:" + orgId + " name:" + name, true);
        log.info("Workspace {} renamed to '{}' by user {}", orgId, name, claims.userId());

        // The org is re-read so the response carries the stored name and slug. orElseThrow throws
        // if the org disappeared after the update.
        OrganizationStore.Organization updated = orgStore.findById(orgId).orElseThrow();
        var response = new LinkedHashMap<String, Object>();
        response.put("id", updated.id());
        response.put("name", updated.name());
        response.put("slug", updated.slug());
        if (updated.parentOrgId() != null) response.put("parentOrgId", updated.parentOrgId());
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * DELETE /api/auth/organizations/{id} — delete a workspace. Only
     * the organization's owner may delete it. The client must have switched off
     * the org first (it cannot delete its current active org), and a user
     * cannot delete their last organization — every account must keep at least
     * one workspace. Sub-organizations must be deleted or moved first.
     */
    private void handleDeleteOrg(HttpExchange exchange) throws IOException {
        JwtClaims claims = authClaimsOrReject(exchange);
        if (claims == null) return;
        if (orgStore == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "Organizations not enabled"));
            return;
        }
        String orgId = orgIdFromPath(exchange);
        if (orgId == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Missing organization id"));
            return;
        }
        Optional<OrganizationStore.Organization> orgOpt = orgStore.findById(orgId);
        if (orgOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Organization not found"));
            return;
        }
        // Owner-only deletion.
        if (!orgOpt.get().ownerId().equals(claims.userId())) {
            auditLog.record(claims.userId(), "ORG_DELETE_DENIED", "org:" + orgId, false);
            PulseHttpServer.sendJsonResponse(exchange, 403,
                    Map.of("error", "Only the organization owner can delete it"));
            return;
        }
        // Cannot delete the organization the caller is currently acting in.
        if (orgId.equals(claims.orgId())) {
            // claims.orgId() is the active org carried in the caller's access token.
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "Cannot delete the active organization; switch to another first"));
            return;
        }
        // A user must keep at least one workspace.
        int mine = orgStore.getOrganizationsForUser(claims.userId()).size();
        // The count includes the org being deleted. A member of two orgs may delete one; a member
        // of only this one may not.
        if (mine <= 1) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "Cannot delete your only organization"));
            return;
        }
        // Sub-organizations must be removed first.
        if (!orgStore.findChildren(orgId).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "Delete or move the sub-organizations first"));
            return;
        }

        orgStore.delete(orgId);
        auditLog.record(claims.userId(), "ORG_DELETED", "org:" + orgId, true);
        log.info("Workspace {} deleted by owner {}", orgId, claims.userId());
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", true, "id", orgId));
    }

    // ========================================================================
    // 2FA Endpoints
    // ========================================================================

    /**
     * POST /api/auth/2fa/setup
     * Generates a TOTP secret for the authenticated user and returns the provisioning URI.
     */
    private void handle2faSetup(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        if (totpService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "2FA not configured on this server"));
            return;
        }

        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // Check if 2FA is already enabled
        if (userStore.isTotpEnabled(claims.userId())) {
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of("error", "2FA is already enabled"));
            return;
        }

        // The secret is not stored here. The client must send it back with a valid code to
        // verify-setup, which encrypts and saves it. Calling setup again simply yields a new
        // unsaved secret.
        String secret = totpService.generateSecret();
        String provisioningUri = totpService.buildProvisioningUri(claims.username(), secret);

        auditLog.record(claims.userId(), "2FA_SETUP_INITIATED", "user:" + claims.username(), true);

        var response = new LinkedHashMap<String, Object>();
        response.put("secret", secret);
        response.put("provisioningUri", provisioningUri);

        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * POST /api/auth/2fa/verify-setup
     * Verifies a TOTP code against the provided secret and enables 2FA on the user.
     */
    private void handle2faVerifySetup(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        if (totpService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "2FA not configured on this server"));
            return;
        }

        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String secret = request.get("secret");
        String code = request.get("code");

        if (secret == null || secret.isBlank() || code == null || code.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Secret and code are required"));
            return;
        }

        // The code is checked against the client-supplied secret, so 2FA is switched on only after
        // the authenticator proves it holds that secret.
        if (!totpService.validateCode(secret, code)) {
            auditLog.record(claims.userId(), "2FA_SETUP_FAILED", "invalid_code", false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid verification code"));
            return;
        }

        // Encrypt the secret before storage
        String encryptedSecret = totpService.encryptSecret(secret);

        // Mark 2FA as enabled
        userStore.enableTotp(claims.userId(), encryptedSecret);

        auditLog.record(claims.userId(), "2FA_ENABLED", "user:" + claims.username(), true);

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "message", "Two-factor authentication enabled successfully",
                "totpEnabled", true
        ));
    }

    /**
     * POST /api/auth/2fa/disable
     * Disables 2FA for the authenticated user after verifying their current TOTP code.
     */
    private void handle2faDisable(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        if (totpService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "2FA not configured on this server"));
            return;
        }

        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String code = request.get("code");
        if (code == null || code.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Current TOTP code is required"));
            return;
        }

        // Get the stored (encrypted) secret and decrypt it
        Optional<String> encryptedSecretOpt = userStore.getTotpSecret(claims.userId());
        // A user with no stored secret gets 400 here instead of a silent success.
        if (encryptedSecretOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "2FA is not enabled"));
            return;
        }

        String decryptedSecret = totpService.decryptSecret(encryptedSecretOpt.get());

        if (!totpService.validateCode(decryptedSecret, code)) {
            auditLog.record(claims.userId(), "2FA_DISABLE_FAILED", "invalid_code", false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid verification code"));
            return;
        }

        userStore.disableTotp(claims.userId());

        auditLog.record(claims.userId(), "2FA_DISABLED", "user:" + claims.username(), true);

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "message", "Two-factor authentication disabled",
                "totpEnabled", false
        ));
    }

    /**
     * POST /api/auth/2fa/validate
     * Validates a TOTP code after partial authentication, issues full JWT tokens.
     */
    private void handle2faValidate(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        if (totpService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of("error", "2FA not configured on this server"));
            return;
        }

        String body = PulseHttpServer.readRequestBody(exchange);
        @SuppressWarnings("unchecked")
        Map<String, String> request = objectMapper.readValue(body, Map.class);

        String partialToken = request.get("partialToken");
        String code = request.get("code");

        if (partialToken == null || partialToken.isBlank() || code == null || code.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Partial token and code are required"));
            return;
        }

        // Validate the partial token
        String userId;
        try {
            // The partial token yields only the user id. The user is re-read and re-checked
            // because the account may have been disabled between the two steps.
            userId = jwtService.validatePartialToken(partialToken);
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid or expired partial token"));
            return;
        }

        Optional<PulseUser> userOpt = userStore.findById(userId);
        if (userOpt.isEmpty() || !userOpt.get().enabled()) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "User not found or disabled"));
            return;
        }

        PulseUser user = userOpt.get();

        // Get the encrypted secret, decrypt, and validate the TOTP code
        Optional<String> encryptedSecretOpt = userStore.getTotpSecret(userId);
        if (encryptedSecretOpt.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "2FA is not enabled for this user"));
            return;
        }

        String decryptedSecret = totpService.decryptSecret(encryptedSecretOpt.get());
        if (!totpService.validateCode(decryptedSecret, code)) {
            auditLog.record(userId, "2FA_VALIDATE_FAILED", "user:" + user.username(), false);
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Invalid verification code"));
            return;
        }

        // 2FA verified -- generate full token pair with a fresh refresh family.
        String activeOrgId = null;
        String activeOrgName = null;
        List<Map<String, Object>> orgsList = List.of();

        if (orgStore != null) {
            List<OrganizationStore.OrgSummary> orgs = orgStore.getOrganizationsForUser(user.id());
            if (!orgs.isEmpty()) {
                activeOrgId = orgs.getFirst().id();
                activeOrgName = orgs.getFirst().name();
                orgsList = orgs.stream().map(org -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", org.id());
                    m.put("name", org.name());
                    m.put("slug", org.slug());
                    m.put("role", org.role());
                    m.put("memberCount", org.memberCount());
                    return m;
                }).toList();
            }
        }

        // Mint a brand-new refresh family — 2FA validation is a fresh sign-in,
        // not a refresh of an existing session. The family ties every
        // descendant refresh token back to this issuance for cascade-revoke
        // on reuse.
        String familyId = UUID.randomUUID().toString();
        var refreshIssue = jwtService.generateRefreshTokenWithMeta(user, familyId);
        var accessIssue = jwtService.generateAccessTokenWithMeta(user, activeOrgId, activeOrgName, familyId);
        recordRefresh(refreshIssue);

        auditLog.record(userId, "LOGIN_2FA_SUCCESS", "user:" + user.username(), true);

        String csrfToken = csrfFilter.generateToken(userId);

        var response = new LinkedHashMap<String, Object>();
        response.put("accessToken", accessIssue.token());
        response.put("refreshToken", refreshIssue.token());
        response.put("csrfToken", csrfToken);
        response.put("userId", user.id());
        response.put("username", user.username());
        response.put("roles", user.roles().stream().map(Enum::name).toList());
        // Access-token jti as the session id.
        response.put("sessionId", accessIssue.jti());
        if (activeOrgId != null) {
            response.put("activeOrg", Map.of("id", activeOrgId, "name", activeOrgName));
        }
        response.put("organizations", orgsList);

        // Include CSRF token in response header
        exchange.getResponseHeaders().set("X-CSRF-Token", csrfToken);

        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * GET /api/auth/2fa/status
     * Returns whether 2FA is enabled for the authenticated user.
     */
    private void handle2faStatus(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims claims = PulseHttpServer.currentUser();
        if (claims == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }

        // With no totpService the answer is false, even if a secret is stored.
        boolean enabled = totpService != null && userStore.isTotpEnabled(claims.userId());

        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("totpEnabled", enabled));
    }
}
