package com.cydato.mcp.registry;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import java.time.Instant;

/**
 * A tool adapter in the registry with its lifecycle state and timestamps.
 */
public record ToolRegistration(
        McpToolAdapter adapter,
        ToolDescriptor descriptor,
        ToolLifecycle lifecycle,
        Instant registeredAt,
        Instant updatedAt
) {

    /** A copy in the given lifecycle state, stamped with the time of the change. */
    public ToolRegistration withLifecycle(ToolLifecycle target) {
        return new ToolRegistration(adapter, descriptor, target, registeredAt, Instant.now());
    }
}
