package com.cydato.mcp.policy;

import java.util.Locale;
import java.util.Set;

/**
 * A permission in {@code resource:ACTION} form, e.g. {@code streamflow.workflow:RUN}.
 * A resource ending in {@code *} covers every resource with that prefix; action {@code *}
 * covers every action and {@code RW} covers {@code READ} and {@code WRITE}.
 */
public record Permission(String resource, String action) {

    private static final Set<String> RW_ACTIONS = Set.of("RW", "READ", "WRITE", "R", "W");

    public static Permission parse(String spec) {
        if (spec == null) {
            throw new IllegalArgumentException("Permission must not be null");
        }
        int idx = spec.lastIndexOf(':');
        if (idx <= 0 || idx == spec.length() - 1) {
            throw new IllegalArgumentException(
                    "Invalid permission '" + spec + "': expected format 'resource:ACTION'");
        }
        return new Permission(spec.substring(0, idx).strip(), spec.substring(idx + 1).strip().toUpperCase(Locale.ROOT));
    }

    /** Whether holding this permission satisfies the required one; nothing satisfies null. */
    public boolean grants(Permission required) {
        if (required == null) {
            return false;
        }
        boolean resourceOk = resource.endsWith("*")
                ? required.resource.startsWith(resource.substring(0, resource.length() - 1))
                : resource.equals(required.resource);
        boolean actionOk = action.equals("*") || action.equals(required.action)
                || (action.equals("RW") && RW_ACTIONS.contains(required.action));
        return resourceOk && actionOk;
    }

    @Override
    public String toString() {
        return resource + ":" + action;
    }
}
