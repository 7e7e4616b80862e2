package com.cydato.mcp.config;

import com.cydato.mcp.vault.VaultConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MCP server's settings as read from YAML by {@link McpConfigLoader}. Every section has a
 * default, so an empty file yields a working config.
 */
public class McpServerConfig {

    @JsonProperty("server")
    private ServerInfo server = new ServerInfo();
    @JsonProperty("tools")
    private List<ToolConfig> tools = new ArrayList<>();
    @JsonProperty("policies")
    private List<Map<String, Object>> policies = new ArrayList<>();
    @JsonProperty("rbac")
    private RbacConfig rbac = new RbacConfig();
    @JsonProperty("namespace-acl")
    private NamespaceAclConfig namespaceAcl = new NamespaceAclConfig();
    @JsonProperty("vault")
    private VaultConfig vault = new VaultConfig();
    @JsonProperty("auth")
    private AuthConfig auth = new AuthConfig();

    public ServerInfo getServer() { return server; }
    public List<ToolConfig> getTools() { return tools; }
    public List<Map<String, Object>> getPolicies() { return policies; }
    public RbacConfig getRbac() { return rbac; }
    public NamespaceAclConfig getNamespaceAcl() { return namespaceAcl; }
    public VaultConfig getVault() { return vault; }
    public AuthConfig getAuth() { return auth; }

    /** Server name and version reported in initialize. */
    public static class ServerInfo {
        @JsonProperty("name")
        private String name = "streamflow-mcp";
        @JsonProperty("version")
        private String version = "1.0.0";

        public String getName() { return name; }
        public String getVersion() { return version; }
    }

    /** A configured tool and its adapter settings (which may hold vault:// references). */
    public static class ToolConfig {
        @JsonProperty("name")
        private String name;
        @JsonProperty("adapter-config")
        private Map<String, Object> adapterConfig = new LinkedHashMap<>();

        public String getName() { return name; }
        public Map<String, Object> getAdapterConfig() { return adapterConfig; }
        public void setAdapterConfig(Map<String, Object> adapterConfig) { this.adapterConfig = adapterConfig; }
    }

    /** Role-based access control: who has which roles, what each role grants, what each tool needs. */
    public static class RbacConfig {
        @JsonProperty("enabled")
        private boolean enabled;
        @JsonProperty("role-provider")
        private RoleProviderConfig roleProvider = new RoleProviderConfig();
        @JsonProperty("principals")
        private Map<String, List<String>> principals = new LinkedHashMap<>();
        @JsonProperty("roles")
        private Map<String, List<String>> roles = new LinkedHashMap<>();
        @JsonProperty("tool-permissions")
        private Map<String, String> toolPermissions = new LinkedHashMap<>();
        @JsonProperty("default-permission")
        private String defaultPermission;

        public boolean isEnabled() { return enabled; }
        public RoleProviderConfig getRoleProvider() { return roleProvider; }
        public Map<String, List<String>> getPrincipals() { return principals; }
        public Map<String, List<String>> getRoles() { return roles; }
        public Map<String, String> getToolPermissions() { return toolPermissions; }
        public String getDefaultPermission() { return defaultPermission; }
    }

    /** Where roles come from: inline, file, jdbc or ldap, with that provider's settings. */
    public static class RoleProviderConfig {
        @JsonProperty("type")
        private String type = "inline";
        @JsonProperty("config")
        private Map<String, Object> config = new LinkedHashMap<>();

        public String getType() { return type; }
        public Map<String, Object> getConfig() { return config; }
    }

    /** Namespace ACL rules for tool access. */
    public static class NamespaceAclConfig {
        @JsonProperty("enabled")
        private boolean enabled;
        @JsonProperty("rules")
        private List<Map<String, Object>> rules = new ArrayList<>();

        public boolean isEnabled() { return enabled; }
        public List<Map<String, Object>> getRules() { return rules; }
    }

    /** Clients allowed to connect. */
    public static class AuthConfig {
        @JsonProperty("allowed-clients")
        private List<ClientCredential> allowedClients = new ArrayList<>();

        public List<ClientCredential> getAllowedClients() { return allowedClients; }
    }

    /** A client id and the hash of its token (may be a vault:// reference). */
    public static class ClientCredential {
        @JsonProperty("client-id")
        private String clientId;
        @JsonProperty("token-hash")
        private String tokenHash;

        public String getClientId() { return clientId; }
        public String getTokenHash() { return tokenHash; }
        public void setTokenHash(String tokenHash) { this.tokenHash = tokenHash; }
    }
}
