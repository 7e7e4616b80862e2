/*
 * Checks the access policies. An RBAC policy maps tools to permissions and takes roles from a JSON
 * file, and a JDBC role provider reads roles from an in-memory H2 table. A pattern policy lets
 * deny rules win and refuses anything unmatched. A composite policy stops at the first deny before
 * a namespace ACL that reads the namespace set in NamespaceContext. Each check builds an
 * AccessRequest from a graph id, tool name, environment and role strings.
 */
package com.cydato.mcp.policy;

import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.AclResource;
import com.cydato.common.namespace.AclRule;
import com.cydato.common.namespace.AclVerb;
import com.cydato.common.namespace.NamespaceContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AccessPolicyTest {

    /**
     * Roles are passed as varargs; a "principal:" prefix marks an entry as a principal id rather
     * than a role name.
     */
    private static AccessRequest request(String graph, String tool, String env, String... roles) {
        return new AccessRequest(graph, tool, env, List.of(roles));
    }

    @Test
    void rbacPolicyWithRolesFromFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("rbac.json");
        // The file maps both a principal and a graph id to roles, so a request without a principal
        // still gets roles through its graph id: graph-a gets READER.
        Files.writeString(file, "{\"principals\":{\"alice\":[\"OPERATOR\"],\"graph-a\":[\"READER\"]}}");
        RbacPolicy policy = RbacPolicy.builder()
                .roleProvider(new FileRoleProvider(file))
                .grantRole("OPERATOR", "streamflow.*:RUN", "streamflow.config:RW")
                .grantRole("READER", "streamflow.config:READ")
                .toolPermissions(ToolPermissionMapping.builder()
                        .map("run_workflow", "streamflow.workflow:RUN")
                        .map("read_config", "streamflow.config:READ")
                        .build())
                .build();

        assertTrue(policy.evaluate(request("g", "run_workflow", "prod", "principal:alice")).allowed());
        assertTrue(policy.evaluate(request("g", "read_config", "prod", "principal:alice")).allowed());
        assertTrue(policy.evaluate(request("graph-a", "read_config", "prod")).allowed());
        // READER holds only config READ, so running a workflow is refused and the reason names the
        // missing permission.
        PolicyDecision denied = policy.evaluate(request("graph-a", "run_workflow", "prod"));
        assertFalse(denied.allowed());
        assertTrue(denied.reason().contains("streamflow.workflow:RUN"));
        // A tool with no entry in the mapping is refused even for a graph that has roles.
        assertFalse(policy.evaluate(request("graph-a", "unmapped", "prod")).allowed());
        // A principal not listed in the file gets this exact reason instead of a permission
        // message.
        assertEquals("Principal 'bob' has no roles assigned",
                policy.evaluate(request("g", "read_config", "prod", "principal:bob")).reason());
    }

    @Test
    void jdbcRoleProviderReadsRolesAndReportsBackendFailure() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
        // so the provider can still read it.
        ds.setURL("jdbc:h2:mem:roles;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE principal_roles (principal_id VARCHAR(255), role_name VARCHAR(255))");
            c.createStatement().execute("INSERT INTO principal_roles VALUES ('alice','ADMIN'),('alice','AUDITOR'),('bob','READER')");
        }
        // No query is set here, and the provider reads the principal_roles table created above;
        // the two rows for the first principal give two roles.
        JdbcRoleProvider provider = JdbcRoleProvider.builder().dataSource(ds).build();
        assertEquals(Set.of("ADMIN", "AUDITOR"), provider.resolveRoles("alice"));
        // An unknown principal yields an empty set, not an error.
        assertEquals(Set.of(), provider.resolveRoles("carol"));

        // The query names a table that does not exist; the SQL failure surfaces as
        // BackendUnavailableException tagged "JDBC".
        JdbcRoleProvider broken = JdbcRoleProvider.builder().dataSource(ds).query("SELECT role FROM missing WHERE id = ?").build();
        BackendUnavailableException e = assertThrows(BackendUnavailableException.class, () -> broken.resolveRoles("alice"));
        assertEquals("JDBC", e.backend());
    }

    @Test
    void patternPolicyDenyWinsAndDefaultsToDeny() {
        // One rule applies to graphs matching billing-*: it allows db.* tools, denies db.drop*
        // tools and applies only in prod.
        PatternBasedPolicy policy = new PatternBasedPolicy(List.of(
                new PatternBasedPolicy.PolicyRule("billing-*", List.of("db.*"), List.of("db.drop*"), List.of("prod"))));

        assertTrue(policy.evaluate(request("billing-1", "db.query", "prod")).allowed());
        // db.drop_table matches both the allow and the deny pattern, and the deny wins.
        assertFalse(policy.evaluate(request("billing-1", "db.drop_table", "prod")).allowed());
        // The tool is allowed, but the dev environment is not listed; the next line uses a graph
        // that matches no rule, so both are refused by default.
        assertFalse(policy.evaluate(request("billing-1", "db.query", "dev")).allowed());
        assertFalse(policy.evaluate(request("other", "db.query", "prod")).allowed());
    }

    @Test
    void compositeStopsAtFirstDenyAndNamespaceAclChecksCurrentNamespace() {
        AclEvaluator acl = new AclEvaluator();
        acl.addRule(AclRule.allow("role:analyst", "team-a", AclResource.TOOLS, Set.of(AclVerb.EXECUTE)));
        acl.addRule(AclRule.allow("principal:alice", "team-a", AclResource.TOOLS, Set.of(AclVerb.EXECUTE)));
        // The first policy refuses admin.* tools before the ACL is consulted, so its reason comes
        // back unchanged.
        AccessPolicy composite = new CompositePolicy(List.of(
                r -> r.toolName().startsWith("admin.") ? PolicyDecision.deny("admin tools blocked") : PolicyDecision.allow(),
                new NamespaceAclPolicy(acl)));

        // Both ACL rules are scoped to team-a. The namespace is set before evaluation and cleared
        // in finally so it does not carry into later checks.
        NamespaceContext.set("team-a");
        try {
            assertTrue(composite.evaluate(request("g", "search", "prod", "analyst")).allowed());
            assertEquals("admin tools blocked", composite.evaluate(request("g", "admin.reset", "prod", "analyst")).reason());
            assertFalse(composite.evaluate(request("g", "search", "prod", "guest")).allowed());
            assertTrue(composite.evaluate(request("g", "search", "prod", "principal:alice")).allowed());
            assertFalse(composite.evaluate(request("g", "search", "prod", "alice")).allowed(), "a role is not a principal");
        } finally {
            NamespaceContext.clear();
        }
        NamespaceContext.set("team-b");
        try {
            // The same role under team-b matches no rule, so the request is refused.
            assertFalse(composite.evaluate(request("g", "search", "prod", "analyst")).allowed());
        } finally {
            NamespaceContext.clear();
        }
    }
}
