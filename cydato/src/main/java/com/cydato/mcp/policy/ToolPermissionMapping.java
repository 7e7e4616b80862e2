package com.cydato.mcp.policy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a tool name to the permission needed to call it (null when none is mapped, which no role
 * grants).
 */
@FunctionalInterface
public interface ToolPermissionMapping {

    Permission requiredPermission(String toolName);

    static Builder builder() {
        return new Builder();
    }

    /** A mapping from a tool-name table, with a default for unmapped tools. */
    class Builder {
        private final Map<String, Permission> mappings = new LinkedHashMap<>();
        private Permission defaultPermission;

        public Builder map(String toolName, String permission) {
            mappings.put(toolName, Permission.parse(permission));
            return this;
        }

        public Builder defaultPermission(String permission) {
            this.defaultPermission = permission == null || permission.isBlank() ? null : Permission.parse(permission);
            return this;
        }

        public ToolPermissionMapping build() {
            Map<String, Permission> table = Map.copyOf(mappings);
            Permission fallback = defaultPermission;
            return toolName -> table.getOrDefault(toolName, fallback);
        }
    }
}
