package com.cydato.mcp.server.protocol;

/**
 * A parameterised resource URI listed by resources/templates/list.
 */
public record McpResourceTemplate(String uriTemplate, String name, String description, String mimeType) {
}
