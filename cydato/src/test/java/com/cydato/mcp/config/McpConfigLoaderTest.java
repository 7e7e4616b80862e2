/*
 * Checks configuration loading end to end. A YAML text with a file-backed vault is written to a
 * temporary directory, parsed, and then run through secret resolution. The result is checked
 * directly and is also used to build a server whose initialize and tools/call answers follow the
 * configured identity and RBAC. A second test expects settings that the builder or resolver cannot
 * use to raise exceptions. Parsing and resolution are separate calls, and the server is built only
 * from the resolved object.
 */
package com.cydato.mcp.config;

import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.McpServer;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.transport.McpTransport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class McpConfigLoaderTest {

    /**
     * Template with one %s placeholder, filled by formatted() with the vault file path. Only one
     * principal is mapped to OPERATOR, and only OPERATOR holds the permission the crm tool mapping
     * requires, so any other principal is refused. Vault references appear both as whole values
     * and inside a list element, so whole and embedded substitution are both exercised.
     */
    private static final String YAML = """
            server:
              name: test-mcp
              version: 2.1.0
            tools:
              - name: crm
                adapter-config:
                  url: https://crm.local
                  api-key: vault://crm/key
                  headers: ["Bearer vault://crm/token"]
            rbac:
              enabled: true
              role-provider:
                type: inline
              principals:
                alice: [OPERATOR]
              roles:
                OPERATOR: ["tools.crm:EXECUTE"]
              tool-permissions:
                crm: tools.crm:EXECUTE
              default-permission: tools.admin:EXECUTE
            vault:
              provider: file
              cache-ttl-seconds: 60
              config:
                path: %s
            auth:
              allowed-clients:
                - client-id: ci
                  token-hash: vault://clients/ci
            """;

    @Test
    void loadsYamlResolvesSecretsAndWiresRbac(@TempDir Path dir) throws Exception {
        Path secrets = dir.resolve("secrets.properties");
        Files.writeString(secrets, "crm/key=k-123\ncrm/token=t-456\nclients/ci=sha256:abc\n");
        Path yaml = dir.resolve("mcp.yaml");
        Files.writeString(yaml, YAML.formatted(secrets));

        // Resolution is a second pass over the parsed config; the assertions below read the
        // resolved object it returns.
        McpServerConfig config = McpConfigLoader.resolveSecrets(McpConfigLoader.loadFromFile(yaml));

        Map<String, Object> adapterConfig = config.getTools().getFirst().getAdapterConfig();
        assertEquals("k-123", adapterConfig.get("api-key"));
        // The list element keeps its "Bearer " prefix, so only the reference part of the string is
        // replaced.
        assertEquals(List.of("Bearer t-456"), adapterConfig.get("headers"));
        assertEquals("sha256:abc", config.getAuth().getAllowedClients().getFirst().getTokenHash());

        VersionedToolRegistry registry = new VersionedToolRegistry();
        // The adapter always succeeds, so a refused call below can only come from the RBAC policy
        // and not from the tool.
        registry.register(new McpToolAdapter() {
            public ToolDescriptor descriptor() { return ToolDescriptor.builder("crm").build(); }
            public ToolCallResponse execute(ToolCallRequest r) {
                return ToolCallResponse.success(r.callId(), "crm", List.of(ToolCallResponse.ContentBlock.text("ok")), Duration.ZERO);
            }
        });
        // fromConfig applies the server identity and RBAC settings from the config; the transport
        // does nothing because messages are passed straight to handleMessage.
        McpServer server = McpServer.builder().registry(registry).fromConfig(config)
                .transport(new McpTransport() {
                    public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) { }
                    public void stop() { }
                }).build();

        JsonRpcMessage init = server.handleMessage(JsonRpcMessage.request(1, "initialize", Map.of()));
        // serverInfo repeats the name and version from the server section of the YAML.
        assertEquals(Map.of("name", "test-mcp", "version", "2.1.0"), ((Map<?, ?>) init.getResult()).get("serverInfo"));
        JsonRpcMessage allowed = server.handleMessage(JsonRpcMessage.request(2, "tools/call",
                Map.of("name", "crm", "_meta", Map.of("principalId", "alice"))));
        assertNull(allowed.getError());
        // This principal is not in the principals map, so it has no roles and the call is refused
        // with POLICY_DENIED.
        JsonRpcMessage denied = server.handleMessage(JsonRpcMessage.request(3, "tools/call",
                Map.of("name", "crm", "_meta", Map.of("principalId", "mallory"))));
        assertEquals(McpErrorCode.POLICY_DENIED.code(), denied.getError().code());
    }

    @Test
    void rejectsUnusableRbacAndVaultSettings(@TempDir Path dir) throws Exception {
        Path yaml = dir.resolve("bad.yaml");
        // RBAC is enabled with a jdbc role provider but no connection settings, and the builder is
        // expected to reject this as soon as fromConfig runs.
        Files.writeString(yaml, "rbac:\n  enabled: true\n  role-provider:\n    type: jdbc\n  roles:\n    R: [\"a:READ\"]\n");
        McpServerConfig config = McpConfigLoader.loadFromFile(yaml);
        assertThrows(IllegalArgumentException.class, () -> McpServer.builder().fromConfig(config));

        Path missing = dir.resolve("vault.yaml");
        // The env provider has no value for this reference, so resolution throws
        // IllegalStateException.
        Files.writeString(missing, "vault:\n  provider: env\ntools:\n  - name: t\n    adapter-config:\n      k: vault://no/such/secret/xyz\n");
        assertThrows(IllegalStateException.class,
                () -> McpConfigLoader.resolveSecrets(McpConfigLoader.loadFromFile(missing)));
        // A config built without a vault section uses the provider "none".
        assertEquals("none", McpConfigLoader.defaultConfig().getVault().getProvider());
        assertFalse(PolicyDecision.deny("x").allowed());
    }
}
