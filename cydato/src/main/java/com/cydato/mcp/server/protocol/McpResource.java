package com.cydato.mcp.server.protocol;

/**
 * A resource listed by resources/list.
 */
public record McpResource(String uri, String name, String description, String mimeType) {
}
