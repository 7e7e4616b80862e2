/*
 * Builds tool descriptors through a Builder that starts with an empty description, version 1.0.0
 * and an input schema holding only type object. Any of these can be overridden before build.
 */
package com.cydato.mcp.sdk.model;

import java.util.Map;

/**
 * Describes a tool: name, description, version and JSON input schema.
 */
public record ToolDescriptor(String name, String description, String version, Map<String, Object> inputSchema) {

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String name;
        private String description = "";
        private String version = "1.0.0";
        private Map<String, Object> inputSchema = Map.of("type", "object");

        private Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) { this.description = description; return this; }
        public Builder version(String version) { this.version = version; return this; }
        public Builder inputSchema(Map<String, Object> inputSchema) { this.inputSchema = inputSchema; return this; }

        public ToolDescriptor build() {
            // The name is checked only here, not in builder(name), so setters can run before a
            // null or blank name is refused with IllegalArgumentException.
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("tool name must not be blank");
            }
            return new ToolDescriptor(name, description, version, inputSchema);
        }
    }
}
