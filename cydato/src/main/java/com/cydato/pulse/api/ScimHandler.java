/*
 * Serves the SCIM 2.0 user and group endpoints over the JDK HTTP server. Three discovery endpoints
 * answer fixed documents without authentication. Every /Users and /Groups request first resolves
 * its bearer token to an org id, then splits the rest of the path and dispatches on the HTTP
 * method. Accounts are read and saved through UserStore, while org membership lives only in
 * pulse_user_roles grant rows, which are queried with JDBC on the "main" data source. A user
 * counts as part of an org only while it holds at least one grant there. All responses go through
 * sendScim as application/scim+json.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.sso.scim.ScimResources;
import com.cydato.pulse.security.sso.scim.ScimTokenStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM 2.0 user/group provisioning endpoints, mounted at
 * {@code /scim/v2/}.
 *
 * <p>Supports the IdP-driven user lifecycle:
 * <ul>
 *   <li>{@code POST   /scim/v2/Users}  — provision (creates local
 *       Pulse user grant for the caller's org)</li>
 *   <li>{@code GET    /scim/v2/Users/{id}} — read</li>
 *   <li>{@code GET    /scim/v2/Users} — list the org's users</li>
 *   <li>{@code PUT    /scim/v2/Users/{id}} — replace (full update)</li>
 *   <li>{@code PATCH  /scim/v2/Users/{id}} — returns 501</li>
 *   <li>{@code DELETE /scim/v2/Users/{id}} — deprovision (REVOKES
 *       the org grant; the local {@code pulse_users} row stays)</li>
 *   <li>{@code GET    /scim/v2/Groups} and {@code /scim/v2/Groups/{name}}
 *       — read-only group-to-role mapping. A group maps to a Pulse
 *       role name; membership is the org's grants of that role.</li>
 *   <li>{@code GET    /scim/v2/ServiceProviderConfig},
 *       {@code /ResourceTypes}, {@code /Schemas} — static
 *       discovery docs</li>
 * </ul>
 *
 * <p>Authentication: bearer token issued via {@link ScimTokenStore}.
 * The token resolves to an org_id; every operation is scoped to that
 * org.
 */
public final class ScimHandler {

    private static final Logger log = LoggerFactory.getLogger(ScimHandler.class);
    /**
     * One shared mapper serves every request; Jackson's ObjectMapper may be used from many threads
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BASE_PATH = "/scim/v2";
    private static final String CONTENT_TYPE = "application/scim+json; charset=utf-8";

    private final PulseStore pulseStore;
    private final UserStore users;
    private final ScimTokenStore tokens;
    private final AuditStore audit;

    public ScimHandler(PulseStore pulseStore, ScimTokenStore tokens, AuditStore audit) {
        this.pulseStore = java.util.Objects.requireNonNull(pulseStore, "pulseStore");
        // Called only after pulseStore has passed the null check on the line above, so a null
        // store fails with its own message instead of a bare NullPointerException.
        this.users      = pulseStore.users();
        this.tokens     = java.util.Objects.requireNonNull(tokens, "tokens");
        this.audit      = java.util.Objects.requireNonNull(audit, "audit");
    }

    /** Register every SCIM endpoint on the given HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute(BASE_PATH + "/ServiceProviderConfig",   this::handleServiceProviderConfig);
        server.addRoute(BASE_PATH + "/ResourceTypes",            this::handleResourceTypes);
        server.addRoute(BASE_PATH + "/Schemas",                  this::handleSchemas);
        // Each resource is registered both bare and with a trailing slash. handleUsers and
        // handleGroups cut off the prefix and read the remaining trail themselves, so both forms
        // reach the same dispatcher.
        server.addRoute(BASE_PATH + "/Users",                    this::handleUsers);
        server.addRoute(BASE_PATH + "/Users/",                   this::handleUsers);
        server.addRoute(BASE_PATH + "/Groups",                   this::handleGroups);
        server.addRoute(BASE_PATH + "/Groups/",                  this::handleGroups);
    }

    // ─── Discovery endpoints (no auth) ─────────────────────────

    private void handleServiceProviderConfig(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            sendScim(ex, 405, ScimResources.errorResponse(405, "Method not allowed", null));
            return;
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemas", List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"));
        doc.put("documentationUri", "https://docs.example/PHASE-8-2-SSO-DESIGN.md");
        // Patch is declared unsupported, which matches PATCH on /Users/{id} answering 501.
        doc.put("patch",           Map.of("supported", false));
        doc.put("bulk",            Map.of("supported", false));
        doc.put("filter",          Map.of("supported", true, "maxResults", 200));
        doc.put("changePassword",  Map.of("supported", false));
        doc.put("sort",            Map.of("supported", false));
        doc.put("etag",            Map.of("supported", false));
        doc.put("authenticationSchemes", List.of(Map.of(
            "name", "OAuth Bearer Token",
            "description", "Authentication via Pulse-issued bearer token",
            "specUri", "https://www.rfc-editor.org/rfc/rfc6750",
            "type", "oauthbearertoken",
            "primary", true)));
        sendScim(ex, 200, doc);
    }

    private void handleResourceTypes(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            sendScim(ex, 405, ScimResources.errorResponse(405, "Method not allowed", null));
            return;
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("schemas", List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"));
        user.put("id", "User");
        user.put("name", "User");
        user.put("endpoint", "/Users");
        user.put("schema", "urn:ietf:params:scim:schemas:core:2.0:User");
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("schemas", List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType"));
        group.put("id", "Group");
        group.put("name", "Group");
        group.put("endpoint", "/Groups");
        group.put("schema", "urn:ietf:params:scim:schemas:core:2.0:Group");
        sendScim(ex, 200, ScimResources.listResponse(List.of(user, group)));
    }

    private void handleSchemas(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            sendScim(ex, 405, ScimResources.errorResponse(405, "Method not allowed", null));
            return;
        }
        // Full RFC schema documents are not published; expose the URN list only.
        sendScim(ex, 200, ScimResources.listResponse(List.of(
            Map.of("id", "urn:ietf:params:scim:schemas:core:2.0:User",
                   "name", "User", "description", "SCIM User"),
            Map.of("id", "urn:ietf:params:scim:schemas:core:2.0:Group",
                   "name", "Group", "description", "SCIM Group"))));
    }

    // ─── /Users endpoints ──────────────────────────────────────

    private void handleUsers(HttpExchange ex) throws IOException {
        // Authentication comes before anything else, so an unauthenticated caller never reaches
        // any path or method checks.
        String orgId = authenticate(ex);
        if (orgId == null) return;     // authenticate already wrote response

        // Bind the request-thread org scope resolved from the SCIM bearer,
        // so downstream paths see it via OrgContext. Cleared in finally so
        // thread reuse can't carry the value to the next request.
        OrgContext.set(orgId);
        try {
        String path   = ex.getRequestURI().getPath();
        // The method is upper-cased so that the switch below accepts any letter case, for example
        // "delete".
        String method = ex.getRequestMethod().toUpperCase();

        // path = /scim/v2/Users or /scim/v2/Users/{id}
        String trail = path.substring(BASE_PATH.length() + "/Users".length());
        if (trail.isEmpty() || trail.equals("/")) {
            switch (method) {
                case "GET"  -> listUsers(ex, orgId);
                case "POST" -> createUser(ex, orgId);
                default     -> sendScim(ex, 405, ScimResources.errorResponse(405, "Method not allowed", null));
            }
            return;
        }
        // Only the leading slash is dropped. Any further slashes stay part of the id, so
        // /Users/a/b looks up the id "a/b".
        String userId = trail.substring(1);
        switch (method) {
            case "GET"    -> getUser(ex, orgId, userId);
            case "PUT"    -> replaceUser(ex, orgId, userId);
            case "DELETE" -> deleteUser(ex, orgId, userId);
            case "PATCH"  -> sendScim(ex, 501, ScimResources.errorResponse(501,
                                "PATCH not yet implemented", null));
            default       -> sendScim(ex, 405, ScimResources.errorResponse(405,
                                "Method not allowed", null));
        }
        } finally {
            OrgContext.clear();
        }
    }

    private void listUsers(HttpExchange ex, String orgId) throws IOException {
        // Only users with a role grant in this org are returned — other
        // orgs' users are invisible.
        List<com.cydato.pulse.security.PulseUser> hits = new ArrayList<>();
        // DISTINCT is needed because the join yields one row per role grant. A user holding two
        // roles in the org would otherwise be listed twice.
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                SELECT DISTINCT u.id, u.username, u.password_hash, u.roles, u.created_at, u.enabled
                FROM pulse_users u
                JOIN pulse_user_roles ur ON ur.user_id = u.id
                WHERE ur.org_id = ?
                ORDER BY u.username""")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) hits.add(rowToUser(rs));
            }
        } catch (SQLException e) {
            log.warn("SCIM /Users list failed: {}", e.getMessage());
            sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
            return;
        }

        // A userName eq filter narrows the list; any other filter expression is rejected.
        String filter = filterParam(ex);
        if (filter != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)\\s*userName\\s+eq\\s+\"(.*)\"\\s*").matcher(filter);
            // The whole expression must match. A filter such as userName eq "Bob" matches and
            // captures Bob, while userName sw "B" or emails eq "x" gets 400 invalidFilter.
            if (!m.matches()) {
                sendScim(ex, 400, ScimResources.errorResponse(400, "Unsupported filter", "invalidFilter"));
                return;
            }
            // The comparison ignores case, so the filter userName eq "ALICE" keeps a stored
            // username of alice.
            hits.removeIf(u -> !u.username().equalsIgnoreCase(m.group(1)));
        }

        // Look up each user's role grants in this org so toScimUser can
        // report them as groups.
        List<Map<String, Object>> resources = new ArrayList<>();
        // One grant lookup per listed user. A failed lookup answers 500 rather than an empty
        // group list.
        for (var u : hits) {
            // rolesFor returns null only on a SQL failure. An empty list would just mean no
            // grants, which the query above has already ruled out for these users.
            List<String> roles = rolesFor(orgId, u.id());
            if (roles == null) {
                sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
                return;
            }
            resources.add(ScimResources.toScimUser(u, roles, null, BASE_PATH));
        }
        sendScim(ex, 200, ScimResources.listResponse(resources));
    }

    private void createUser(HttpExchange ex, String orgId) throws IOException {
        // readBody has already written a 400 response whenever it returns null.
        Map<String, Object> body = readBody(ex);
        if (body == null) return;
        String userName = stringField(body, "userName");
        if (userName == null || userName.isBlank()) {
            sendScim(ex, 400, ScimResources.errorResponse(400, "userName is required", "invalidValue"));
            return;
        }

        // An existing user with this username is reported as a 409 conflict, unless it is a
        // SCIM-created row left without any grant by deprovisioning.
        Optional<com.cydato.pulse.security.PulseUser> existing =
            users.findByUsername(userName);
        if (existing.isPresent()) {
            var prior = existing.get();
            // Grants are checked in this org first. A lookup failure answers 500 so that it is not
            // taken for an ungranted row.
            List<String> held = rolesFor(orgId, prior.id());
            if (held == null) {
                sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
                return;
            }
            // An existing row is reused only when all three hold: it carries the SCIM placeholder
            // hash, it has no grant in this org, and it has no grant in any other org. Any other
            // match, including a locally created account with a real password, is a 409.
            if (!"scim:no-password".equals(prior.passwordHash()) || !held.isEmpty()
                    || grantedOutsideOrg(orgId, prior.id())) {
                sendScim(ex, 409, ScimResources.errorResponse(409,
                    "userName already exists", "uniqueness"));
                return;
            }
        }

        // SSO users authenticate via the IdP; the row carries a fixed
        // placeholder instead of a real password hash.
        String id = existing.isPresent() ? existing.get().id() : UUID.randomUUID().toString();
        var fresh = new com.cydato.pulse.security.PulseUser(
            id, userName, "scim:no-password",
            EnumSet.of(com.cydato.pulse.security.PulseUser.PulseRole.VIEWER),
            existing.isPresent() ? existing.get().createdAt() : java.time.Instant.now().toString(),
            Boolean.TRUE.equals(body.get("active")) || body.get("active") == null);
        // The account row is saved before any grant is written. A 500 from the grant check below
        // therefore still leaves the saved row in place.
        users.save(fresh);
        // Map groups -> org-scoped roles
        Set<String> roleNames = extractGroupRoles(body);
        // With no groups in the body, no grant is written. The new user then has no grant in this
        // org, so GET /Users/{id} answers 404 and the list omits it until roles are granted.
        if (!roleNames.isEmpty()) {
            grantRoles(orgId, id, roleNames);
            List<String> stored = rolesFor(orgId, id);
            // grantRoles only logs its failures, so the stored grants are read back. The create
            // succeeds only if every requested role is present.
            if (stored == null || !stored.containsAll(roleNames)) {
                sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
                return;
            }
        }
        audit.record(id, "SCIM_USER_CREATED", "user:" + userName,
                     true, "org:" + orgId + " roles=" + roleNames);

        // The header has to be added before sendScim, because sendScim calls sendResponseHeaders,
        // after which headers can no longer change.
        ex.getResponseHeaders().add("Location", BASE_PATH + "/Users/" + id);
        sendScim(ex, 201, ScimResources.toScimUser(fresh,
            new ArrayList<>(roleNames), null, BASE_PATH));
    }

    private void getUser(HttpExchange ex, String orgId, String userId) throws IOException {
        Optional<com.cydato.pulse.security.PulseUser> u = users.findById(userId);
        if (u.isEmpty()) {
            sendScim(ex, 404, ScimResources.errorResponse(404, "User not found", null));
            return;
        }
        // Tenant scope — only return users with at least one role grant in this org.
        List<String> roleNames = rolesFor(orgId, userId);
        if (roleNames == null) {
            sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
            return;
        }
        if (roleNames.isEmpty()) {
            sendScim(ex, 404, ScimResources.errorResponse(404, "User not in this organisation", null));
            return;
        }
        sendScim(ex, 200, ScimResources.toScimUser(u.get(), roleNames, null, BASE_PATH));
    }

    private void replaceUser(HttpExchange ex, String orgId, String userId) throws IOException {
        Map<String, Object> body = readBody(ex);
        if (body == null) return;
        Optional<com.cydato.pulse.security.PulseUser> existing = users.findById(userId);
        // Grants are looked up only for an existing user. A missing user gets an empty list and
        // falls through to the 404 below.
        List<String> held = existing.isEmpty() ? List.of() : rolesFor(orgId, userId);
        if (held == null) {
            sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
            return;
        }
        if (existing.isEmpty() || held.isEmpty()) {
            sendScim(ex, 404, ScimResources.errorResponse(404, "User not found", null));
            return;
        }
        // Update userName and active when given; groups add role grants.
        var u = existing.get();
        String newName = stringField(body, "userName");
        Object activeValue = body.get("active");
        // The type is checked before the cast on the next line, so a string or number answers 400
        // instead of throwing ClassCastException.
        if (activeValue != null && !(activeValue instanceof Boolean)) {
            sendScim(ex, 400, ScimResources.errorResponse(400,
                "active must be a boolean", "invalidValue"));
            return;
        }
        Boolean active = (Boolean) activeValue;
        // A rename is detected by exact, case-sensitive comparison. The uniqueness check below
        // allows the username to be held by this same user.
        boolean renames = newName != null && !newName.equals(u.username());
        if (renames) {
            Optional<com.cydato.pulse.security.PulseUser> holder = users.findByUsername(newName);
            if (holder.isPresent() && !holder.get().id().equals(userId)) {
                sendScim(ex, 409, ScimResources.errorResponse(409,
                    "userName already exists", "uniqueness"));
                return;
            }
        }
        boolean toggles = active != null && active.booleanValue() != u.enabled();
        // pulse_users rows are shared across orgs, so a rename or an enable/disable from this org
        // would also affect the other orgs. The change is refused when another grant exists. A
        // failed lookup in grantedOutsideOrg counts as such a grant.
        if ((renames || toggles) && grantedOutsideOrg(orgId, userId)) {
            sendScim(ex, 403, ScimResources.errorResponse(403,
                "User belongs to other organisations; userName and active cannot be changed", null));
            return;
        }
        // passwordHash, the global role set and createdAt are carried over unchanged. Only
        // username and enabled come from the body.
        var updated = new com.cydato.pulse.security.PulseUser(
            u.id(), newName == null ? u.username() : newName,
            u.passwordHash(), u.roles(), u.createdAt(),
            active == null ? u.enabled() : active);
        users.save(updated);
        Set<String> roleNames = extractGroupRoles(body);
        // Groups only add grants. Roles the user already holds in this org but that are missing
        // from the body are not revoked.
        if (!roleNames.isEmpty()) grantRoles(orgId, userId, roleNames);
        audit.record(userId, "SCIM_USER_REPLACED", "user:" + updated.username(),
                     true, "org:" + orgId);
        // The response reports the grants as read back after the update, so it includes any roles
        // held before and the roles just added.
        List<String> stored = rolesFor(orgId, userId);
        if (stored == null) {
            sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
            return;
        }
        sendScim(ex, 200, ScimResources.toScimUser(updated,
            stored, null, BASE_PATH));
    }

    private void deleteUser(HttpExchange ex, String orgId, String userId) throws IOException {
        // SCIM DELETE = revoke from THIS org, not delete the local account.
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM pulse_user_roles WHERE org_id = ? AND user_id = ?")) {
            ps.setString(1, orgId);
            ps.setString(2, userId);
            // n counts the deleted grant rows. Zero covers both an unknown id and a user with no
            // grant in this org, and both answer 404.
            int n = ps.executeUpdate();
            if (n == 0) {
                sendScim(ex, 404, ScimResources.errorResponse(404, "User not in this organisation", null));
                return;
            }
        } catch (SQLException e) {
            log.warn("SCIM /Users delete failed: {}", e.getMessage());
            sendScim(ex, 500, ScimResources.errorResponse(500, "Internal error", null));
            return;
        }
        // The audit target records the id, not the username, because the user row is never loaded
        // here.
        audit.record(userId, "SCIM_USER_DEPROVISIONED", "user:" + userId,
                     true, "org:" + orgId);
        // A length of -1 sends 204 with no body. The exchange is closed explicitly because no
        // response stream is opened and closed here.
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    // ─── /Groups endpoints ─────────────────────────────────────

    /**
     * SCIM groups map to Pulse roles. The group is the role name;
     * membership is derived from the role grants for the org. Only
     * GET is supported; other methods get a 405.
     */
    private void handleGroups(HttpExchange ex) throws IOException {
        String orgId = authenticate(ex);
        if (orgId == null) return;
        // Authentication runs before the method check, so a non-GET request without a valid token
        // gets 401, not 405.
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            // Group create/replace/delete are managed inside Pulse.
            sendScim(ex, 405, ScimResources.errorResponse(405,
                "Groups are managed inside Pulse — read-only over SCIM", null));
            return;
        }
        String path = ex.getRequestURI().getPath();
        String trail = path.substring(BASE_PATH.length() + "/Groups".length());
        if (trail.isEmpty() || trail.equals("/")) {
            listGroups(ex, orgId);
        } else {
            // The path from getPath is already decoded, so the role name is compared as plain text
            // against the org's role definitions.
            getGroup(ex, orgId, trail.substring(1));
        }
    }

    private void listGroups(HttpExchange ex, String orgId) throws IOException {
        List<String> roleNames = roleNamesForOrg(orgId);
        List<Map<String, Object>> resources = new ArrayList<>();
        for (String role : roleNames) {
            resources.add(groupResource(orgId, role));
        }
        sendScim(ex, 200, ScimResources.listResponse(resources));
    }

    private void getGroup(HttpExchange ex, String orgId, String roleName) throws IOException {
        // A role counts as a group only if the org defines it in pulse_role_definitions, even when
        // nobody holds it. If that lookup fails it returns an empty list, so every group answers
        // 404.
        if (!roleNamesForOrg(orgId).contains(roleName)) {
            sendScim(ex, 404, ScimResources.errorResponse(404, "Group not found", null));
            return;
        }
        sendScim(ex, 200, groupResource(orgId, roleName));
    }

    private Map<String, Object> groupResource(String orgId, String roleName) {
        List<String> userIds   = new ArrayList<>();
        List<String> userNames = new ArrayList<>();
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                SELECT u.id, u.username FROM pulse_users u
                JOIN pulse_user_roles ur ON ur.user_id = u.id
                WHERE ur.org_id = ? AND ur.role_name = ?
                ORDER BY u.username""")) {
            ps.setString(1, orgId);
            ps.setString(2, roleName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    userIds.add(rs.getString(1));
                    userNames.add(rs.getString(2));
                }
            }
        } catch (SQLException e) { log.warn("SCIM /Groups read failed: {}", e.getMessage()); }
        return ScimResources.toScimGroup(orgId, roleName, userIds, userNames, BASE_PATH);
    }

    // ─── Internals ─────────────────────────────────────────────

    /**
     * Pull the bearer token from the Authorization header, look up
     * the org, return it. Writes the 401 response itself on failure
     * so callers can just bail on null.
     */
    private String authenticate(HttpExchange ex) throws IOException {
        String authz = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme prefix is matched case-sensitively and with exactly one space, so "bearer
        // abc" gets 401. Surrounding whitespace in the token itself is trimmed.
        if (authz == null || !authz.startsWith("Bearer ")) {
            sendScim(ex, 401, ScimResources.errorResponse(401,
                "Bearer token required", null));
            return null;
        }
        String token = authz.substring("Bearer ".length()).trim();
        Optional<String> orgId = tokens.resolveOrg(token);
        if (orgId.isEmpty()) {
            sendScim(ex, 401, ScimResources.errorResponse(401,
                "Invalid bearer token", null));
            return null;
        }
        return orgId.get();
    }

    private Map<String, Object> readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (body.length == 0) {
                sendScim(ex, 400, ScimResources.errorResponse(400, "Empty request body", null));
                return null;
            }
            // JSON that is not an object (JSON null included) fails the binding and is reported as malformed.
            return java.util.Objects.requireNonNull(MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {}), "body is JSON null");
        } catch (Exception e) {
            sendScim(ex, 400, ScimResources.errorResponse(400,
                "Malformed JSON: " + e.getMessage(), "invalidSyntax"));
            return null;
        }
    }

    /** The decoded {@code filter} query parameter, or null when absent. */
    private static String filterParam(HttpExchange ex) {
        // The raw query is split before decoding, so an encoded & inside the filter value stays
        // inside it. Only the first filter= pair is used, and for example
        // filter=userName%20eq%20%22bob%22 decodes to userName eq "bob".
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith("filter=")) {
                return java.net.URLDecoder.decode(pair.substring("filter=".length()),
                    java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String stringField(Map<String, Object> body, String key) {
        Object v = body.get(key);
        // Non-string values count as absent, so a numeric userName gives null and is then treated
        // as missing.
        return (v instanceof String s) ? s : null;
    }

    /** Extract role names from {@code groups[]} on the user payload. */
    private Set<String> extractGroupRoles(Map<String, Object> body) {
        Set<String> out = new LinkedHashSet<>();
        Object groupsObj = body.get("groups");
        // For each map entry a non-blank value wins over display. Plain string entries are taken
        // as they are. The LinkedHashSet removes duplicates while keeping first-seen order, so
        // [{"value":"admin"},{"display":"ops"},"admin"] gives [admin, ops].
        if (!(groupsObj instanceof List<?> list)) return out;
        for (Object g : list) {
            if (g instanceof Map<?, ?> gm) {
                Object v = gm.get("value");
                if (v instanceof String s && !s.isBlank()) { out.add(s); continue; }
                Object d = gm.get("display");
                if (d instanceof String ds && !ds.isBlank()) out.add(ds);
            } else if (g instanceof String s) {
                out.add(s);
            }
        }
        return out;
    }

    private void grantRoles(String orgId, String userId, Set<String> roleNames) {
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO pulse_user_roles (org_id, user_id, role_name, granted_by, granted_at)
                SELECT ?, ?, ?, 'scim', ? WHERE NOT EXISTS (SELECT 1 FROM pulse_user_roles
                 WHERE org_id = ? AND user_id = ? AND role_name = ?)""")) {
            String now = java.time.Instant.now().toString();
            for (String r : roleNames) {
                ps.setString(1, orgId); ps.setString(2, userId); ps.setString(3, r);
                ps.setString(4, now);
                ps.setString(5, orgId); ps.setString(6, userId); ps.setString(7, r);
                // One prepared statement is reused for every role. An exception on one role stops
                // the loop, and the remaining roles are not attempted.
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // A failure is only logged; callers reread the grants to learn what was stored.
            log.warn("SCIM role grant failed: {}", e.getMessage());
        }
    }

    /**
     * On a SQL failure this returns null, so callers can answer 500 instead of reading it as the
     * user having no grant in this org.
     */
    private List<String> rolesFor(String orgId, String userId) {
        List<String> out = new ArrayList<>();
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT role_name FROM pulse_user_roles WHERE org_id = ? AND user_id = ? ORDER BY role_name")) {
            ps.setString(1, orgId); ps.setString(2, userId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        } catch (SQLException e) {
            log.warn("SCIM role lookup failed: {}", e.getMessage());
            return null;
        }
        return out;
    }

    /** True when the user holds role grants in any org other than {@code orgId}. */
    private boolean grantedOutsideOrg(String orgId, String userId) {
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM pulse_user_roles WHERE user_id = ? AND org_id <> ?")) {
            ps.setString(1, userId); ps.setString(2, orgId);
            // Any single row is enough, so the query stops after the first match.
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        } catch (SQLException e) {
            log.warn("SCIM org membership check failed: {}", e.getMessage());
            // A failure is answered with true, so callers treat an unknown membership as belonging
            // to another org and refuse the change.
            return true;
        }
    }

    private List<String> roleNamesForOrg(String orgId) {
        List<String> out = new ArrayList<>();
        try (Connection conn = pulseStore.concernDataSources().get("main").getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT role_name FROM pulse_role_definitions WHERE org_id = ? ORDER BY role_name")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
        } catch (SQLException e) { /* best effort */ }
        return out;
    }

    private static com.cydato.pulse.security.PulseUser rowToUser(ResultSet rs) throws SQLException {
        String rolesStr = rs.getString("roles");
        Set<com.cydato.pulse.security.PulseUser.PulseRole> roles = EnumSet.noneOf(
            com.cydato.pulse.security.PulseUser.PulseRole.class);
        if (rolesStr != null && !rolesStr.isBlank()) {
            // The roles column holds comma-separated enum names. Names that valueOf does not know
            // are dropped, so "VIEWER, bogus" yields {VIEWER}.
            for (String r : rolesStr.split(",")) {
                try { roles.add(com.cydato.pulse.security.PulseUser.PulseRole.valueOf(r.trim())); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        return new com.cydato.pulse.security.PulseUser(
            rs.getString("id"), rs.getString("username"),
            rs.getString("password_hash"), roles,
            rs.getString("created_at"), rs.getBoolean("enabled"));
    }

    private static void sendScim(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        // The body is serialized first so its exact byte length can be declared in
        // sendResponseHeaders. Closing the response stream then completes the exchange.
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
