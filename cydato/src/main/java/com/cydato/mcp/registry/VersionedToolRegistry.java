package com.cydato.mcp.registry;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolLifecycle;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe registry of MCP tools with version tracking and lifecycle
 * management.
 *
 * <p>
 * Each tool is identified by a unique name. The registry supports:
 * <ul>
 * <li><strong>Registration</strong> with explicit lifecycle state</li>
 * <li><strong>Deprecation</strong> — mark tools as deprecated without removing
 * them</li>
 * <li><strong>Retirement</strong> — prevent new callers from discovering the
 * tool</li>
 * <li><strong>Activation</strong> — transition from any state back to
 * active</li>
 * <li><strong>Listing</strong> — all tools or active-only</li>
 * </ul>
 *
 * <p>
 * The registry uses {@link ConcurrentHashMap} for lock-free reads and
 * thread-safe writes, making it suitable for high-concurrency environments
 * where many agents discover and invoke tools simultaneously.
 *
 * <p>
 * <strong>Usage:</strong>
 * 
 * <pre>{@code
 * VersionedToolRegistry registry = new VersionedToolRegistry();
 *
 * registry.register(mcpToolAdapter, ToolLifecycle.ACTIVE);
 * registry.deprecate("legacyTool");
 * registry.retire("oldTool");
 *
 * Collection<ToolRegistration> activeTools = registry.listActive();
 * Optional<ToolRegistration> tool = registry.getActive("calculator");
 * }</pre>
 */
public class VersionedToolRegistry {

    private static final Logger log = LoggerFactory.getLogger(VersionedToolRegistry.class);

    private final ConcurrentHashMap<String, ToolRegistration> tools = new ConcurrentHashMap<>();

    /**
     * Register a tool from its adapter with the {@link ToolLifecycle#ACTIVE}
     * lifecycle.
     *
     * @param adapter the tool adapter to register (must not be null)
     * @throws IllegalArgumentException if the adapter is null
     */
    public void register(McpToolAdapter adapter) {
        // Delegates so that the null checks and overwrite logging live in one place.
        register(adapter, ToolLifecycle.ACTIVE);
    }

    /**
     * Register a tool from its adapter with a specific lifecycle state.
     *
     * @param adapter   the tool adapter (must not be null)
     * @param lifecycle the initial lifecycle state (must not be null)
     * @throws IllegalArgumentException if adapter or lifecycle is null
     */
    public void register(McpToolAdapter adapter, ToolLifecycle lifecycle) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter must not be null");
        }
        if (lifecycle == null) {
            throw new IllegalArgumentException("lifecycle must not be null");
        }

        // The descriptor name is the map key, so registering a second adapter with the same name
        // replaces the first one and its lifecycle.
        String name = adapter.descriptor().name();
        // One Instant is passed for both timestamps, so a new registration starts with equal
        // values.
        Instant now = Instant.now();
        ToolRegistration registration = new ToolRegistration(
                adapter, adapter.descriptor(), lifecycle, now, now);

        // put is atomic per key; under concurrent registers of one name, the last put wins and the
        // others are logged as overwritten.
        ToolRegistration previous = tools.put(name, registration);
        if (previous != null) {
            log.info("Overwrote existing registration for tool '{}' (previous lifecycle={})",
                    name, previous.lifecycle());
        } else {
            log.info("Registered tool '{}' with lifecycle {}", name, lifecycle);
        }
    }

    /**
     * Unregister a tool by name.
     *
     * @param toolName the name of the tool to remove
     */
    public void unregister(String toolName) {
        ToolRegistration removed = tools.remove(toolName);
        if (removed != null) {
            log.info("Unregistered tool '{}'", toolName);
        } else {
            log.warn("Attempted to unregister unknown tool '{}'", toolName);
        }
    }

    /**
     * Look up a tool registration by name.
     *
     * <p>
     * This method returns the registration regardless of lifecycle state,
     * including {@link ToolLifecycle#RETIRED} entries. To exclude retired
     * tools, use {@link #getActive(String)} instead.
     *
     * @param toolName the tool name to look up
     * @return the registration, or {@link Optional#empty()} if not found
     */
    public Optional<ToolRegistration> get(String toolName) {
        ToolRegistration reg = tools.get(toolName);
        // Only DEPRECATED entries log a warning here; RETIRED entries are returned without one.
        if (reg != null && reg.lifecycle() == ToolLifecycle.DEPRECATED) {
            log.warn("Tool '{}' is deprecated; consider migrating to a replacement", toolName);
        }
        return Optional.ofNullable(reg);
    }

    /**
     * Look up an active tool registration by name. Returns empty if the tool
     * is not registered or not in the {@link ToolLifecycle#ACTIVE} state.
     *
     * @param toolName the tool name to look up
     * @return the active registration, or empty
     */
    public Optional<ToolRegistration> getActive(String toolName) {
        // Anything other than ACTIVE is filtered out, including DEPRECATED, not only RETIRED.
        return Optional.ofNullable(tools.get(toolName))
                .filter(reg -> reg.lifecycle() == ToolLifecycle.ACTIVE);
    }

    /**
     * List all registered tools regardless of lifecycle state.
     *
     * @return live view of all registrations
     */
    public Collection<ToolRegistration> listAll() {
        // Live, weakly consistent view: later registrations and transitions show through, and
        // iterating never throws ConcurrentModificationException.
        return tools.values();
    }

    /**
     * List only active tools.
     *
     * @return all registrations with {@link ToolLifecycle#ACTIVE}
     */
    public Collection<ToolRegistration> listActive() {
        // toList makes an unmodifiable snapshot that does not follow later changes, unlike
        // listAll.
        return tools.values().stream()
                .filter(reg -> reg.lifecycle() == ToolLifecycle.ACTIVE)
                .toList();
    }

    /**
     * Mark a tool as deprecated. Deprecated tools remain discoverable but
     * callers should migrate to a replacement.
     *
     * <p>
     * No-op if the tool is unknown.
     *
     * @param toolName the tool to deprecate
     */
    public void deprecate(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.DEPRECATED);
    }

    /**
     * Retire a tool, removing it from discovery.
     *
     * <p>
     * Retired tools are not returned by {@link #listActive()} or
     * {@link #getActive(String)}.
     *
     * @param toolName the tool to retire
     */
    public void retire(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.RETIRED);
    }

    /**
     * Restore a tool to the active state.
     *
     * @param toolName the tool to activate
     */
    public void activate(String toolName) {
        transitionLifecycle(toolName, ToolLifecycle.ACTIVE);
    }

    /**
     * Return the total number of registered tools (active + deprecated +
     * retired).
     *
     * @return registration count
     */
    public int size() {
        // Counts every state, so it can exceed listActive().size().
        return tools.size();
    }

    /**
     * Transition the lifecycle state of a tool if it exists.
     */
    private void transitionLifecycle(String toolName, ToolLifecycle target) {
        // computeIfPresent swaps the record atomically for this key and does nothing for an
        // unknown name. The record is replaced by the one from withLifecycle, and logging runs
        // inside the atomic update. The unknown-name check below is a separate lookup made
        // afterwards.
        tools.computeIfPresent(toolName, (name, existing) -> {
            ToolLifecycle previous = existing.lifecycle();
            ToolRegistration updated = existing.withLifecycle(target);
            log.info("Tool '{}' lifecycle changed: {} -> {}", name, previous, target);
            return updated;
        });
        // Warn if tool was unknown
        if (!tools.containsKey(toolName)) {
            log.warn("Cannot change lifecycle for unknown tool '{}'", toolName);
        }
    }
}
