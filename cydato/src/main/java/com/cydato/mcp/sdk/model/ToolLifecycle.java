package com.cydato.mcp.sdk.model;

/**
 * Lifecycle state of a registered tool. Only ACTIVE tools are listed; DEPRECATED tools are still
 * callable; INACTIVE and RETIRED tools refuse calls.
 */
public enum ToolLifecycle {
    INACTIVE,
    ACTIVE,
    DEPRECATED,
    RETIRED
}
