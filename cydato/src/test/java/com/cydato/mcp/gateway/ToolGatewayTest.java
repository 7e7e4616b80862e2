/*
 * Checks the tool gateway, which runs registered tools for an agent after an RBAC check and counts
 * denied and timed-out calls. The first test drives a database connector through an insert and a
 * filtered query. The second checks wildcard and expiring grants on the RBAC manager alone. The
 * third runs a batch asynchronously against a local HTTP server and a slow tool. Gateways are
 * closed by try-with-resources, and the HTTP server is stopped in finally so its port is released
 * even when an assertion fails.
 */
package com.cydato.mcp.gateway;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.config.McpConfig;
import com.cydato.mcp.connector.DatabaseConnector;
import com.cydato.mcp.connector.RestApiConnector;
import com.cydato.mcp.security.Permission;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.Tool;
import com.cydato.mcp.tool.ToolRegistry;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ToolGatewayTest {

    @Test
    void runsDatabaseConnectorUnderRbac() {
        ToolRegistry registry = new ToolRegistry();
        registry.register(new DatabaseConnector("db", "users", "jdbc:none"));
        RbacManager rbac = new RbacManager();
        // Only agent-1 receives the writer role, which holds execute on "db", so agent-2 has no
        // grant and is refused.
        rbac.defineRole("writer", Set.of(Permission.execute("db")));
        rbac.assignRole("agent-1", "writer");

        try (ToolGateway gateway = new ToolGateway(registry, rbac)) {
            assertTrue(gateway.execute("agent-1", "db", Map.of("operation", "insert", "table", "users",
                    "data", Map.of("name", "ada", "status", "active"))).success());
            // This call has no operation key; the test expects it to act as a read filtered on
            // status that returns the row inserted just above.
            ToolResult query = gateway.execute("agent-1", "db",
                    Map.of("table", "users", "filters", Map.of("status", "active")));
            assertEquals(List.of(Map.of("name", "ada", "status", "active")), query.data());

            ToolResult denied = gateway.execute("agent-2", "db", Map.of("table", "users"));
            assertFalse(denied.success());
            assertTrue(denied.errorMessage().startsWith("Access denied"));
            // Exactly one denial is counted, from the agent-2 call.
            assertEquals(1, gateway.getMetrics().deniedExecutions());
        }
    }

    @Test
    void rbacWildcardsAndExpiringGrants() throws Exception {
        RbacManager rbac = new RbacManager();
        // The "web.*" pattern matches web.search but not mail.send.
        rbac.grant("a", new Permission("execute", "web.*"));
        // The test expects this grant to have lapsed after the 5 ms sleep below, while the
        // wildcard grant has no expiry.
        rbac.grantWithTtl("a", Permission.execute("db"), 1);
        assertTrue(rbac.canExecuteTool("a", "web.search"));
        assertFalse(rbac.canExecuteTool("a", "mail.send"));
        Thread.sleep(5);
        assertFalse(rbac.canExecuteTool("a", "db"));
    }

    @Test
    void batchRunsRestApiConnectorAndTimesOut() throws Exception {
        // Port 0 lets the system choose a free port; the connector is given the actual bound port
        // afterwards.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/ok", ex -> {
            byte[] body = "{\"status\":\"up\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        // A response length of -1 sends no body, so the connector sees only the 500 status.
        http.createContext("/bad", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        http.start();
        ToolRegistry registry = new ToolRegistry();
        registry.register(new RestApiConnector("api", "local", "http://localhost:" + http.getAddress().getPort()));
        registry.register(new Tool() {
            public String getName() { return "slow"; }
            public String getDescription() { return "sleeps"; }
            public ToolResult execute(Map<String, Object> input) {
                // Sleeps 2.5 s, longer than the 1000 ms async timeout set below, so its result
                // arrives too late to be used.
                try { Thread.sleep(2500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return ToolResult.success("slow", "late", Duration.ofSeconds(2));
            }
        });
        McpConfig config = new McpConfig();
        // RBAC is switched off so the empty RbacManager does not refuse the "agent" caller.
        config.setRbacEnabled(false);
        config.setAsyncTimeoutMs(1000);
        try (ToolGateway gateway = new ToolGateway(registry, new RbacManager(), config)) {
            // Results come back in call order: index 0 holds the /ok body, 1 the HTTP 500 error
            // and 2 the timed-out slow call.
            List<ToolResult> results = gateway.executeBatchAsync("agent", List.of(
                    new ToolGateway.ToolCall("api", Map.of("path", "/ok")),
                    new ToolGateway.ToolCall("api", Map.of("path", "/bad")),
                    new ToolGateway.ToolCall("slow", Map.of()))).get();

            assertEquals("{\"status\":\"up\"}", results.get(0).data());
            assertTrue(results.get(1).errorMessage().startsWith("HTTP 500"));
            assertTrue(results.get(2).errorMessage().startsWith("Async execution failed"));
            // Only the slow call counts as a timeout; the HTTP 500 is an ordinary failure.
            assertEquals(1, gateway.getMetrics().timeoutExecutions());
        } finally {
            http.stop(0);
        }
    }
}
