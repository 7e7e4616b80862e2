package com.cydato.mcp.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that reads role assignments from a JSON configuration file.
 *
 * <p>Roles are externalized from code but don't require an external backend.</p>
 *
 * <h3>Expected JSON format</h3>
 * <pre>{@code
 * {
 *   "principals": {
 *     "graph-a": ["WORKFLOW_EXECUTOR", "MONITORING_READER"],
 *     "admin-user": ["ADMIN"],
 *     "auditor": ["AUDIT_READER"]
 *   }
 * }
 * }</pre>
 *
 * <p>The file is read once at construction time.</p>
 *
 * <h3>Configuration</h3>
 * <p>The file path can be set:</p>
 * <ul>
 *   <li>Via constructor parameter</li>
 *   <li>On the classpath (use {@link #FileRoleProvider(String)} with a resource name)</li>
 * </ul>
 */
public class FileRoleProvider implements RoleProvider {

    private static final Logger log = LoggerFactory.getLogger(FileRoleProvider.class);

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final InMemoryRoleProvider delegate;

    /**
     * Load roles from a file on the filesystem.
     *
     * @param filePath path to the JSON configuration file
     * @throws RuntimeException if the file cannot be read or parsed
     */
    public FileRoleProvider(Path filePath) {
        try (InputStream is = Files.newInputStream(filePath)) {
            this.delegate = parse(is);
            log.info("Loaded RBAC config from file: {}", filePath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load RBAC config from " + filePath, e);
        }
    }

    /**
     * Load roles from a resource on the classpath.
     *
     * @param classpathResource resource path (e.g. "rbac-config.json")
     * @throws RuntimeException if the resource cannot be found or parsed
     */
    public FileRoleProvider(String classpathResource) {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(classpathResource)) {
            if (is == null) {
                throw new RuntimeException("RBAC config resource not found: " + classpathResource);
            }
            this.delegate = parse(is);
            log.info("Loaded RBAC config from classpath: {}", classpathResource);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load RBAC config from classpath: " + classpathResource, e);
        }
    }

    @Override
    public Set<String> resolveRoles(String principalId) {
        return delegate.resolveRoles(principalId);
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private static InMemoryRoleProvider parse(InputStream is) throws IOException {
        RbacConfig config = mapper.readValue(is, RbacConfig.class);
        InMemoryRoleProvider.Builder builder = InMemoryRoleProvider.builder();
        if (config.principals != null) {
            for (Map.Entry<String, List<String>> entry : config.principals.entrySet()) {
                builder.assign(entry.getKey(), entry.getValue().toArray(String[]::new));
            }
        }
        return builder.build();
    }

    /**
     * Jackson deserialization target for the RBAC config file.
     */
    static class RbacConfig {
        @JsonProperty("principals")
        Map<String, List<String>> principals = Map.of();
    }
}
