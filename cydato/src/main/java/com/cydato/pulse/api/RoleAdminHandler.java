/*
 * Serves admin HTTP endpoints that read and rewrite an org's role definitions and per-user role
 * grants, kept in the SQL tables pulse_role_definitions and pulse_user_roles. registerRoutes hooks
 * dispatch onto the org-prefixed path and a separate catalog handler onto its own path. dispatch
 * splits the path, checks the caller's identity, org and org.set_role permission, then routes by
 * path shape and HTTP method to one private handler. Handlers parse JSON bodies through shared
 * helpers and validate against Permissions.ALL and the default-role names; the two replace
 * handlers delete and reinsert rows in one transaction. After each successful write a handler
 * calls enforcer.invalidate for the org and records an audit event before replying.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.rbac.PermissionEnforcer;
import com.cydato.pulse.security.rbac.Permissions;
import com.cydato.pulse.security.rbac.RoleBootstrap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin CRUD for per-org RBAC.
 *
 * Routes:
 *   GET    /api/admin/rbac/orgs/{orgId}/roles                     list roles + permissions + member counts
 *   POST   /api/admin/rbac/orgs/{orgId}/roles                     create custom role (must have ≥ one permission)
 *   PUT    /api/admin/rbac/orgs/{orgId}/roles/{name}              replace permission set wholesale
 *   DELETE /api/admin/rbac/orgs/{orgId}/roles/{name}              drop role; refused if users still hold it
 *   GET    /api/admin/rbac/orgs/{orgId}/users/{userId}/roles      list roles granted to user
 *   PUT    /api/admin/rbac/orgs/{orgId}/users/{userId}/roles      replace role grant set wholesale
 *   GET    /api/admin/rbac/permissions                            known permission catalog
 *
 * Authorization model:
 *   - Caller must hold org.set_role to call any of the org-scoped endpoints (admin CRUD).
 *   - Caller's JWT orgId must match the path's orgId — no cross-org admin.
 *   - Every successful mutation records an AuditStore event.
 *
 * Default roles (Owner / Admin / PipelineDeveloper / Operator / Auditor) are seeded by
 * {@link RoleBootstrap}. This handler can edit them but not rename or delete them.
 */
public final class RoleAdminHandler {

  /**
   * Used only by the two read helpers, which log an SQL failure here and then return null instead
   * of throwing.
   */
  private static final Logger log = LoggerFactory.getLogger(RoleAdminHandler.class);
  /**
   * One shared mapper for all requests; readBody uses it to parse each body into a generic
   * String-to-Object map.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * createRole refuses these names, deleteRole refuses them, and listRoles marks them isDefault;
   * the catalog endpoint repeats the same five names in its own literal list.
   */
  private static final Set<String> DEFAULT_ROLE_NAMES = Set.of(
      "Owner", "Admin", "PipelineDeveloper",
      "Operator", "Auditor");

  private final DataSource mainPool;
  private final PermissionEnforcer enforcer;
  private final AuditStore audit;
  /**
   * Assigned in registerRoutes and used by dispatch for the org.set_role permission check.
   */
  private PulseHttpServer server;

  /**
   * All three collaborators are required; a null argument throws NullPointerException naming the
   * parameter.
   */
  public RoleAdminHandler(DataSource mainPool, PermissionEnforcer enforcer, AuditStore audit) {
    this.mainPool = Objects.requireNonNull(mainPool, "mainPool");
    this.enforcer = Objects.requireNonNull(enforcer, "enforcer");
    this.audit    = Objects.requireNonNull(audit, "audit");
  }

  public void registerRoutes(PulseHttpServer server) {
    // dispatch strips the org prefix by its length without checking it, so it relies on only
    // receiving paths under that prefix.
    this.server = server;
    server.addRoute("/api/admin/rbac/orgs/", this::dispatch);
    server.addRoute("/api/admin/rbac/permissions", this::handlePermissionsCatalog);
  }

  // ── Top-level dispatcher ──────────────────────────────────────────────

  void dispatch(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod().toUpperCase();
    // Example: "/api/admin/rbac/orgs/o1/roles/Ops" gives tail "o1/roles/Ops", so orgId becomes
    // "o1" and remainder "roles/Ops".
    String tail = path.substring("/api/admin/rbac/orgs/".length());
    int slash = tail.indexOf('/');
    // slash is -1 when the path stops after the org id and 0 when the org id is empty; both cases
    // answer 404.
    if (slash <= 0) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found")); return; }
    String orgId = tail.substring(0, slash);
    String remainder = tail.substring(slash + 1);

    // The identity check comes before the org comparison, so an unauthenticated request gets 401
    // rather than 403.
    JwtClaims caller = PulseHttpServer.currentUser();
    if (caller == null) {
      PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
      return;
    }
    if (!orgId.equals(caller.orgId())) {
      // The refused cross-org attempt is audited with success false, and this happens before any
      // permission check.
      audit.record(caller.userId(), "ADMIN_CROSS_ORG_DENIED",
          "org:" + orgId, false);
      PulseHttpServer.sendJsonResponse(exchange, 403,
          Map.of("error", "Caller can only administrate their own org"));
      return;
    }
    // When requirePermission returns false, dispatch returns without writing a response of its
    // own.
    if (server != null && !server.requirePermission(exchange, "org.set_role", "org:" + orgId)) return;

    // /roles  →  GET list, POST create
    if ("roles".equals(remainder)) {
      // method was upper-cased above, so a lowercase "get" still matches these cases.
      switch (method) {
        case "GET"  -> listRoles(exchange, orgId);
        case "POST" -> createRole(exchange, orgId, caller);
        default     -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      }
      return;
    }

    // /roles/{name}  →  PUT replace, DELETE delete
    if (remainder.startsWith("roles/")) {
      String roleName = remainder.substring("roles/".length());
      // Only one path segment may follow "roles/"; for example "roles/a/b" answers 404.
      if (roleName.contains("/")) {
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found")); return;
      }
      switch (method) {
        case "PUT"    -> replaceRole(exchange, orgId, roleName, caller);
        case "DELETE" -> deleteRole(exchange, orgId, roleName, caller);
        default       -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      }
      return;
    }

    // /users/{userId}/roles  →  GET list, PUT replace
    if (remainder.startsWith("users/") && remainder.endsWith("/roles")) {
      // Cuts the middle segment out, for example "users/u7/roles" yields "u7"; "users//roles"
      // yields an empty id and answers 404.
      String userId = remainder.substring("users/".length(), remainder.length() - "/roles".length());
      if (userId.isEmpty() || userId.contains("/")) {
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found")); return;
      }
      switch (method) {
        case "GET" -> listUserRoles(exchange, orgId, userId);
        case "PUT" -> replaceUserRoles(exchange, orgId, userId, caller);
        default    -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      }
      return;
    }

    // Any other remainder, such as "groups" or "roles/x/extra" already handled above, ends here.
    PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
  }

  // ── Catalog endpoint ──────────────────────────────────────────────────

  void handlePermissionsCatalog(HttpExchange exchange) throws IOException {
    // Registered on its own route, so it is not reached through dispatch and none of dispatch's
    // checks run before it.
    if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
      PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      return;
    }
    // Sorted so the catalog order stays the same from call to call regardless of the iteration
    // order of Permissions.ALL.
    List<String> sorted = Permissions.ALL.stream().sorted().toList();
    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
        "permissions", sorted,
        "defaultRoles", List.of(
            "Owner", "Admin", "PipelineDeveloper",
            "Operator", "Auditor")));
  }

  // ── Handlers ──────────────────────────────────────────────────────────

  private void listRoles(HttpExchange exchange, String orgId) throws IOException {
    // Insertion-ordered maps keep roles in the role_name order returned by the first query.
    Map<String, Set<String>> rolePerms = new LinkedHashMap<>();
    Map<String, Integer> roleMembers = new LinkedHashMap<>();
    try (Connection conn = mainPool.getConnection()) {
      try (var ps = conn.prepareStatement(
          "SELECT role_name, permission FROM pulse_role_definitions WHERE org_id = ? ORDER BY role_name, permission")) {
        ps.setString(1, orgId);
        try (var rs = ps.executeQuery()) {
          while (rs.next()) {
            // Each row is one (role, permission) pair; rows are grouped under their role name,
            // creating the set on a role's first row.
            rolePerms.computeIfAbsent(rs.getString(1), k -> new LinkedHashSet<>()).add(rs.getString(2));
          }
        }
      }
      // Counts grants per role; a role whose name appears only in pulse_user_roles is not listed,
      // since output iterates rolePerms only.
      try (var ps = conn.prepareStatement(
          "SELECT role_name, COUNT(*) FROM pulse_user_roles WHERE org_id = ? GROUP BY role_name")) {
        ps.setString(1, orgId);
        try (var rs = ps.executeQuery()) {
          while (rs.next()) roleMembers.put(rs.getString(1), rs.getInt(2));
        }
      }
    } catch (SQLException e) {
      // A failure in either query answers 500 with no partial listing.
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    List<Map<String, Object>> roles = new ArrayList<>();
    for (var e : rolePerms.entrySet()) {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("name", e.getKey());
      // Re-sorted in Java by String natural order, which can differ from the database's ORDER BY
      // collation.
      r.put("permissions", e.getValue().stream().sorted().toList());
      // Roles with no grants produce no GROUP BY row, so they default to a count of 0.
      r.put("memberCount", roleMembers.getOrDefault(e.getKey(), 0));
      r.put("isDefault", DEFAULT_ROLE_NAMES.contains(e.getKey()));
      roles.add(r);
    }
    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("roles", roles));
  }

  /**
   * Checks run in a fixed order: body, name present, not a default name, name pattern, permissions
   * plus optional clone seed, non-empty, all known, then the role must not already exist before
   * rows are written.
   */
  private void createRole(HttpExchange exchange, String orgId, JwtClaims caller) throws IOException {
    Map<String, Object> body = readBody(exchange);
    if (body == null) return;
    String name = stringField(body, "name");
    if (name == null || name.isBlank()) {
      PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "name is required")); return;
    }
    // Tested before the pattern, so a request naming "Owner" gets 409 rather than a pattern error.
    if (DEFAULT_ROLE_NAMES.contains(name)) {
      PulseHttpServer.sendJsonResponse(exchange, 409,
          Map.of("error", "Cannot redefine a default role; use PUT to edit")); return;
    }
    // One letter followed by 1 to 63 of letters, digits, underscore or hyphen gives 2 to 64
    // characters; "A" fails, "Ops" and "ops-2" pass.
    if (!name.matches("[A-Za-z][A-Za-z0-9_-]{1,63}")) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "Role name must start with a letter, then [A-Za-z0-9_-], 2-64 chars")); return;
    }
    // A mutable insertion-ordered set, so cloned permissions can be merged into it below.
    Set<String> perms = readPermissions(body);
    String cloneFrom = stringField(body, "cloneFrom");
    if (cloneFrom != null && !cloneFrom.isBlank()) {
      // Reads the seed from the same org by the trimmed cloneFrom name; null signals a database
      // failure.
      Set<String> seed = readRolePermissions(orgId, cloneFrom);
      if (seed == null) {
        PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
      }
      // An empty seed is an error only for custom names. A default role name with no rows passes
      // here, and the empty-permission check below then catches it. A database failure was
      // answered with 500 above.
      if (seed.isEmpty() && !DEFAULT_ROLE_NAMES.contains(cloneFrom)) {
        PulseHttpServer.sendJsonResponse(exchange, 400,
            Map.of("error", "cloneFrom role '" + cloneFrom + "' does not exist")); return;
      }
      // Union of request and seed: permissions ["a"] cloned from a role holding {b, c} give {a, b,
      // c}, with duplicates merged.
      perms.addAll(seed);
    }
    if (perms.isEmpty()) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "Role must have at least one permission")); return;
    }
    // Runs after the merge, so permissions that came from the cloned role are validated too.
    if (!validatePermissions(perms)) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "One or more permissions are unknown",
              "knownPermissions", Permissions.ALL)); return;
    }
    // A role counts as existing when it has at least one definition row; the empty set means the
    // name is free.
    Set<String> current = readRolePermissions(orgId, name);
    if (current == null) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    if (!current.isEmpty()) {
      PulseHttpServer.sendJsonResponse(exchange, 409,
          Map.of("error", "Role already exists; use PUT to edit")); return;
    }
    // A write failure surfaces as a RuntimeException that this method does not catch, so the
    // invalidate, audit and 201 below are skipped.
    writeRolePermissions(orgId, name, perms);
    // Clears the enforcer's data for this org after the rows are written, so later checks see the
    // new role.
    enforcer.invalidate(orgId);
    audit.record(caller.userId(), "ROLE_CREATED",
        "org:" + orgId + " role:" + name, true, "permissions=" + perms);
    // memberCount is fixed at 0 because the role had no definition rows a moment earlier.
    PulseHttpServer.sendJsonResponse(exchange, 201,
        Map.of("name", name, "permissions", perms.stream().sorted().toList(),
               "memberCount", 0, "isDefault", false));
  }

  /**
   * Replaces a role's permission set wholesale; default roles may be edited here, with only Owner
   * held to a minimum set.
   */
  private void replaceRole(HttpExchange exchange, String orgId, String roleName, JwtClaims caller) throws IOException {
    Map<String, Object> body = readBody(exchange);
    if (body == null) return;
    Set<String> perms = readPermissions(body);
    if (perms.isEmpty()) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "Role must have at least one permission")); return;
    }
    if (!validatePermissions(perms)) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "One or more permissions are unknown",
              "knownPermissions", Permissions.ALL)); return;
    }
    // Owner must retain org.set_role, idp.configure and quota.bump.
    if ("Owner".equals(roleName) && !perms.containsAll(
        Set.of("org.set_role", "idp.configure", "quota.bump"))) {
      // The name comparison is exact and case-sensitive, so the minimum set applies only to the
      // role named exactly "Owner".
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "Owner must retain org.set_role + idp.configure + quota.bump"));
      return;
    }
    try (Connection conn = mainPool.getConnection()) {
      // Auto-commit is off so the delete and the inserts commit together; on failure the rollback
      // restores the previous set and the rethrow reaches the outer catch for 500.
      conn.setAutoCommit(false);
      try {
        try (var del = conn.prepareStatement(
            "DELETE FROM pulse_role_definitions WHERE org_id = ? AND role_name = ?")) {
          del.setString(1, orgId); del.setString(2, roleName);
          // The number of deleted rows is not used; the inserts below define the new set either
          // way.
          del.executeUpdate();
        }
        try (var ins = conn.prepareStatement(
            "INSERT INTO pulse_role_definitions (org_id, role_name, permission) VALUES (?, ?, ?)")) {
          for (String p : perms) {
            ins.setString(1, orgId); ins.setString(2, roleName); ins.setString(3, p);
            ins.addBatch();
          }
          // All permission rows go in one batch, one row per permission.
          ins.executeBatch();
        }
        conn.commit();
      } catch (SQLException ex) { conn.rollback(); throw ex; }
    } catch (SQLException e) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    enforcer.invalidate(orgId);
    audit.record(caller.userId(), "ROLE_REPLACED",
        "org:" + orgId + " role:" + roleName, true, "permissions=" + perms);
    PulseHttpServer.sendJsonResponse(exchange, 200,
        Map.of("name", roleName, "permissions", perms.stream().sorted().toList()));
  }

  /**
   * Order: refuse default names, refuse while any user holds the role, then delete the definition
   * rows.
   */
  private void deleteRole(HttpExchange exchange, String orgId, String roleName, JwtClaims caller) throws IOException {
    if (DEFAULT_ROLE_NAMES.contains(roleName)) {
      PulseHttpServer.sendJsonResponse(exchange, 409,
          Map.of("error", "Cannot delete a default role; edit its permissions instead")); return;
    }
    int members = 0;
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "SELECT COUNT(*) FROM pulse_user_roles WHERE org_id = ? AND role_name = ?")) {
      ps.setString(1, orgId); ps.setString(2, roleName);
      // COUNT(*) always returns exactly one row, so the result of next() is not checked.
      try (var rs = ps.executeQuery()) { rs.next(); members = rs.getInt(1); }
    } catch (SQLException e) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    if (members > 0) {
      PulseHttpServer.sendJsonResponse(exchange, 409,
          Map.of("error", "Role still assigned to " + members + " user(s); re-assign them before deleting"));
      return;
    }
    int deleted;
    // Uses a fresh connection, separate from the one used for the member count.
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "DELETE FROM pulse_role_definitions WHERE org_id = ? AND role_name = ?")) {
      ps.setString(1, orgId); ps.setString(2, roleName);
      // The count is the number of permission rows removed; 0 means the role had no definition in
      // this org.
      deleted = ps.executeUpdate();
    } catch (SQLException e) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    if (deleted == 0) {
      PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Role not found")); return;
    }
    enforcer.invalidate(orgId);
    audit.record(caller.userId(), "ROLE_DELETED",
        "org:" + orgId + " role:" + roleName, true, null);
    // Length -1 sends 204 with no response body, and close ends the exchange since no JSON helper
    // is used on this path.
    exchange.sendResponseHeaders(204, -1);
    exchange.close();
  }

  /**
   * Does not check that the user exists; an unknown user id returns 200 with an empty role list.
   */
  private void listUserRoles(HttpExchange exchange, String orgId, String userId) throws IOException {
    List<String> roles = new ArrayList<>();
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "SELECT role_name FROM pulse_user_roles WHERE org_id = ? AND user_id = ? ORDER BY role_name")) {
      ps.setString(1, orgId); ps.setString(2, userId);
      try (var rs = ps.executeQuery()) { while (rs.next()) roles.add(rs.getString(1)); }
    } catch (SQLException e) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("userId", userId, "roles", roles));
  }

  /**
   * Order: parse role names, require at least one, check each exists in the org, apply the Owner
   * guard, then swap the grants in one transaction.
   */
  private void replaceUserRoles(HttpExchange exchange, String orgId, String userId, JwtClaims caller) throws IOException {
    Map<String, Object> body = readBody(exchange);
    if (body == null) return;
    Set<String> roles = readRoleNames(body);
    if (roles.isEmpty()) {
      PulseHttpServer.sendJsonResponse(exchange, 400,
          Map.of("error", "User must be granted at least one role")); return;
    }
    // Validate every role exists in this org's pulse_role_definitions table.
    Set<String> existing = readAllRoleNames(orgId);
    // null means the name lookup failed in the database, not that the org has no roles.
    if (existing == null) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    // Stops at the first unknown name and returns the org's full role list so the caller can
    // correct the request.
    for (String r : roles) {
      if (!existing.contains(r)) {
        PulseHttpServer.sendJsonResponse(exchange, 400,
            Map.of("error", "Unknown role: " + r, "availableRoles", existing));
        return;
      }
    }
    // Owner-lockout guard: if removing Owner from a user, ensure at least one other user
    // in the org still has Owner. Else refuse.
    if (!roles.contains("Owner")) {
      // The count excludes the target user, so it runs whenever the new set lacks Owner, whether
      // or not the user held Owner before; in an org with no Owner grants at all, every such
      // request is refused.
      try (Connection conn = mainPool.getConnection();
           var ps = conn.prepareStatement(
               "SELECT COUNT(*) FROM pulse_user_roles WHERE org_id = ? AND role_name = 'Owner' AND user_id <> ?")) {
        ps.setString(1, orgId); ps.setString(2, userId);
        // COUNT(*) always yields one row, so next() is called without a check.
        try (var rs = ps.executeQuery()) { rs.next();
          if (rs.getInt(1) == 0) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                Map.of("error", "Refusing to remove the last Owner of the org")); return;
          }
        }
      } catch (SQLException e) {
        PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
      }
    }
    // One timestamp for every row in this grant, in ISO-8601 UTC form from Instant.toString.
    String now = Instant.now().toString();
    try (Connection conn = mainPool.getConnection()) {
      // Same delete-then-insert transaction pattern as replaceRole; a failure rolls back so the
      // user keeps the previous grants.
      conn.setAutoCommit(false);
      try {
        try (var del = conn.prepareStatement(
            "DELETE FROM pulse_user_roles WHERE org_id = ? AND user_id = ?")) {
          del.setString(1, orgId); del.setString(2, userId);
          del.executeUpdate();
        }
        try (var ins = conn.prepareStatement(
            "INSERT INTO pulse_user_roles (org_id, user_id, role_name, granted_by, granted_at) VALUES (?, ?, ?, ?, ?)")) {
          for (String r : roles) {
            ins.setString(1, orgId); ins.setString(2, userId); ins.setString(3, r);
            // granted_by records the admin making the request, not the user receiving the roles.
            ins.setString(4, caller.userId()); ins.setString(5, now);
            ins.addBatch();
          }
          ins.executeBatch();
        }
        conn.commit();
      } catch (SQLException ex) { conn.rollback(); throw ex; }
    } catch (SQLException e) {
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal error")); return;
    }
    // Grants feed permission checks, so the org's cached enforcer data is cleared after the
    // commit.
    enforcer.invalidate(orgId);
    audit.record(caller.userId(), "USER_ROLES_REPLACED",
        "org:" + orgId + " user:" + userId, true, "roles=" + roles);
    PulseHttpServer.sendJsonResponse(exchange, 200,
        Map.of("userId", userId, "roles", roles.stream().sorted().toList()));
  }

  // ── Helpers ───────────────────────────────────────────────────────────

  private Map<String, Object> readBody(HttpExchange ex) throws IOException {
    // Returns null after already sending 400, so callers only need to return; any read or parse
    // failure lands in the catch.
    try (InputStream in = ex.getRequestBody()) {
      byte[] body = in.readAllBytes();
      if (body.length == 0) {
        PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Empty request body"));
        return null;
      }
      // A body of JSON null makes requireNonNull throw, which the catch turns into a 400 carrying
      // the "body is JSON null" message; a JSON array fails mapping the same way.
      return Objects.requireNonNull(MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {}), "body is JSON null");
    } catch (Exception e) {
      PulseHttpServer.sendJsonResponse(ex, 400, Map.of("error", "Malformed JSON: " + e.getMessage()));
      return null;
    }
  }

  /**
   * Returns the trimmed value only for a JSON string; a missing key, number or object gives null.
   */
  private static String stringField(Map<String, Object> body, String key) {
    Object v = body.get(key);
    return v instanceof String s ? s.trim() : null;
  }

  /**
   * A missing or non-list field gives an empty set; blank and non-string items are dropped and the
   * rest trimmed, so [" a", "a", 5, ""] yields {a}.
   */
  private static Set<String> readPermissions(Map<String, Object> body) {
    Set<String> out = new LinkedHashSet<>();
    Object v = body.get("permissions");
    if (v instanceof List<?> list) {
      for (Object o : list) if (o instanceof String s && !s.isBlank()) out.add(s.trim());
    }
    return out;
  }

  /**
   * Same rules as readPermissions, applied to the "roles" field.
   */
  private static Set<String> readRoleNames(Map<String, Object> body) {
    Set<String> out = new LinkedHashSet<>();
    Object v = body.get("roles");
    if (v instanceof List<?> list) {
      for (Object o : list) if (o instanceof String s && !s.isBlank()) out.add(s.trim());
    }
    return out;
  }

  /**
   * Exact, case-sensitive membership in Permissions.ALL; an empty set passes, so callers test for
   * emptiness first.
   */
  private static boolean validatePermissions(Set<String> perms) {
    for (String p : perms) if (!Permissions.ALL.contains(p)) return false;
    return true;
  }

  /**
   * Three outcomes callers tell apart: a filled set, an empty set when the role has no rows, and
   * null on a database error.
   */
  private Set<String> readRolePermissions(String orgId, String roleName) {
    Set<String> out = new LinkedHashSet<>();
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "SELECT permission FROM pulse_role_definitions WHERE org_id = ? AND role_name = ?")) {
      ps.setString(1, orgId); ps.setString(2, roleName);
      try (var rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
    } catch (SQLException e) { log.warn("Failed to read role permissions", e); return null; }
    return out;
  }

  private Set<String> readAllRoleNames(String orgId) {
    Set<String> out = new LinkedHashSet<>();
    // DISTINCT collapses the one-row-per-permission layout to one entry per role name; null again
    // signals a failure.
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "SELECT DISTINCT role_name FROM pulse_role_definitions WHERE org_id = ?")) {
      ps.setString(1, orgId);
      try (var rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString(1)); }
    } catch (SQLException e) { log.warn("Failed to read role names", e); return null; }
    return out;
  }

  private void writeRolePermissions(String orgId, String roleName, Set<String> perms) {
    // Inserts one row per permission as a single batch on its own connection, separate from the
    // reads createRole made before it.
    try (Connection conn = mainPool.getConnection();
         var ps = conn.prepareStatement(
             "INSERT INTO pulse_role_definitions (org_id, role_name, permission) VALUES (?, ?, ?)")) {
      for (String p : perms) {
        ps.setString(1, orgId); ps.setString(2, roleName); ps.setString(3, p);
        ps.addBatch();
      }
      ps.executeBatch();
    } catch (SQLException e) {
      throw new RuntimeException("Failed to write role permissions", e);
    }
  }

  /**
   * Seeds the default roles for the given org via {@link RoleBootstrap}.
   */
  public void ensureSeedFor(String orgId) {
    // Delegates to RoleBootstrap using this handler's connection pool; nothing in this class calls
    // it.
    RoleBootstrap.ensureSeedRoles(mainPool, orgId);
  }
}
