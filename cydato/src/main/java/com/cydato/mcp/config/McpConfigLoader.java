package com.cydato.mcp.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.cydato.mcp.vault.CachingSecretProvider;
import com.cydato.mcp.vault.SecretProvider;
import com.cydato.mcp.vault.SecretProviderRegistry;
import com.cydato.mcp.vault.SecretResolver;
import com.cydato.mcp.vault.VaultConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads {@link McpServerConfig} from YAML files on disk or the classpath.
 *
 * <pre>{@code
 * // From a filesystem path
 * McpServerConfig config = McpConfigLoader.loadFromFile(Path.of("config/mcp-tools.yaml"));
 *
 * // From a classpath resource
 * McpServerConfig config = McpConfigLoader.loadFromClasspath("mcp-tools.yaml");
 *
 * // Programmatic (no file needed)
 * McpServerConfig config = McpConfigLoader.defaultConfig();
 * }</pre>
 *
 */
public final class McpConfigLoader {

    private static final Logger log = LoggerFactory.getLogger(McpConfigLoader.class);
    /**
     * Unknown YAML keys are ignored rather than failing the load. One mapper serves all loads;
     * Jackson mappers can be used concurrently once configured.
     */
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private McpConfigLoader() {} // static utility

    /**
     * Load config from a YAML file on the filesystem.
     */
    public static McpServerConfig loadFromFile(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            McpServerConfig config = yamlMapper.readValue(is, McpServerConfig.class);
            log.info("Loaded MCP config from file: {} ({} tool(s), {} policy/ies, rbac={}, namespace-acl={})",
                    path, config.getTools().size(), config.getPolicies().size(),
                    config.getRbac().isEnabled() ? "enabled" : "disabled",
                    config.getNamespaceAcl().isEnabled() ? "enabled (" + config.getNamespaceAcl().getRules().size() + " rule(s))" : "disabled");
            return config;
        } catch (IOException e) {
            // Wraps the checked IOException, which covers a missing file as well as malformed
            // YAML, so callers get an unchecked failure naming the path.
            throw new RuntimeException("Failed to load MCP config from " + path, e);
        }
    }

    /**
     * Load config from a YAML resource on the classpath.
     */
    public static McpServerConfig loadFromClasspath(String resourcePath) {
        // getResourceAsStream returns null for a missing resource; try-with-resources accepts a
        // null resource and skips closing it.
        try (InputStream is = McpConfigLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                // Thrown inside the try but not an IOException, so it propagates unchanged past
                // the catch below.
                throw new RuntimeException("MCP config resource not found: " + resourcePath);
            }
            McpServerConfig config = yamlMapper.readValue(is, McpServerConfig.class);
            log.info("Loaded MCP config from classpath: {} ({} tool(s))", resourcePath, config.getTools().size());
            return config;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load MCP config from classpath: " + resourcePath, e);
        }
    }

    /**
     * Return a default config.
     * Useful for programmatic configuration without YAML files.
     */
    public static McpServerConfig defaultConfig() {
        return new McpServerConfig();
    }

    /**
     * Resolve all {@code vault://} references in the config's tool adapter
     * configs and client token hashes.
     *
     * <p>Call this once after loading the config and before passing it to the
     * MCP server. All secret resolution happens eagerly, so the config returned
     * by this method is fully resolved — adapters never see {@code vault://} URIs.</p>
     *
     * @param config the config loaded from YAML
     * @return the same config instance with all vault refs replaced by actual values
     */
    public static McpServerConfig resolveSecrets(McpServerConfig config) {
        VaultConfig vaultConfig = config.getVault();
        if (vaultConfig == null || "none".equalsIgnoreCase(vaultConfig.getProvider())) {
            log.debug("No vault provider configured — skipping secret resolution");
            return config;
        }

        SecretProvider provider = SecretProviderRegistry.create(
                vaultConfig.getProvider(),
                vaultConfig.getConfig());

        // Optional caching
        if (vaultConfig.getCacheTtlSeconds() > 0) {
            // Wrapped only for a positive TTL; zero or less sends every lookup straight to the
            // provider.
            provider = new CachingSecretProvider(provider,
                    Duration.ofSeconds(vaultConfig.getCacheTtlSeconds()));
        }

        SecretResolver resolver = new SecretResolver(provider);

        // Resolve secrets in tool adapter configs
        for (McpServerConfig.ToolConfig tool : config.getTools()) {
            // Null or empty adapter configs are left untouched rather than replaced.
            if (tool.getAdapterConfig() != null && !tool.getAdapterConfig().isEmpty()) {
                tool.setAdapterConfig(resolver.resolveMap(tool.getAdapterConfig()));
            }
        }

        // Resolve secrets in client token hashes
        for (var cred : config.getAuth().getAllowedClients()) {
            // Only hashes containing a vault reference are rewritten; plain hashes keep their
            // value.
            if (SecretResolver.containsVaultRef(cred.getTokenHash())) {
                cred.setTokenHash(resolver.resolveString(cred.getTokenHash()));
            }
        }

        log.info("Vault secret resolution complete (provider={})", vaultConfig.getProvider());
        return config;
    }
}
