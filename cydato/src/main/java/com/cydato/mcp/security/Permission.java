package com.cydato.mcp.security;

/**
 * An action on a resource held by an agent, e.g. {@code execute} on tool {@code web.search}.
 * Resource {@code *}, or a resource ending in {@code *}, covers every resource with that prefix;
 * action {@code *} covers every action.
 */
public record Permission(String action, String resource) {

    public Permission {
        if (action == null || action.isBlank() || resource == null || resource.isBlank()) {
            throw new IllegalArgumentException("action and resource must not be null or blank");
        }
    }

    /** The permission to execute the named tool. */
    public static Permission execute(String toolName) {
        return new Permission("execute", toolName);
    }

    /** Whether holding this permission also grants the other one. */
    public boolean implies(Permission other) {
        if (other == null) {
            return false;
        }
        boolean actionOk = action.equals("*") || action.equals(other.action);
        boolean resourceOk = resource.endsWith("*")
                ? other.resource.startsWith(resource.substring(0, resource.length() - 1))
                : resource.equals(other.resource);
        return actionOk && resourceOk;
    }
}
