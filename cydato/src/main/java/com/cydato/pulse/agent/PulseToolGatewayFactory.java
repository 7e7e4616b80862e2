package com.cydato.pulse.agent;

import com.cydato.mcp.config.McpConfig;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.ToolRegistry;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpTool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a full {@link ToolGateway} backed by the in-process pulse {@link EmbeddedMcpServer}.
 *
 * <p>This factory wires:
 * <ul>
 *   <li>{@link ToolRegistry} populated from {@link EmbeddedMcpServer#allTools()}
 *       (each pulse {@code McpTool} wrapped in {@link PulseMcpToolAdapter}).</li>
 *   <li>A default {@link RbacManager} (no custom rules).</li>
 *   <li>{@link McpConfig} supplied by the caller, or defaults with RBAC disabled and a
 *       30s async timeout.</li>
 * </ul>
 *
 * <p>Stateless; all methods are static.
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * ToolGateway gateway = PulseToolGatewayFactory.build(server);
 * }</pre>
 */
public final class PulseToolGatewayFactory {

    private static final Logger log = LoggerFactory.getLogger(PulseToolGatewayFactory.class);

    /** Default per-call timeout for pulse-backed tool dispatch. */
    public static final java.time.Duration DEFAULT_TIMEOUT = java.time.Duration.ofSeconds(30);

    private PulseToolGatewayFactory() {}

    /**
     * Convenience overload — builds a gateway with defaults
     * (RBAC disabled, 30s async timeout).
     *
     * <p>To override defaults, use {@link #build(EmbeddedMcpServer, McpConfig)}.
     *
     * @param mcpServer the embedded pulse MCP server (non-null)
     * @return a fully-wired {@link ToolGateway}
     * @throws IllegalArgumentException if {@code mcpServer} is null
     */
    public static ToolGateway build(EmbeddedMcpServer mcpServer) {
        // The one-argument build disables RBAC and uses DEFAULT_TIMEOUT as the async timeout, that
        // is 30000 ms.
        McpConfig cfg = new McpConfig();
        cfg.setRbacEnabled(false);
        cfg.setAsyncTimeoutMs(DEFAULT_TIMEOUT.toMillis());
        return build(mcpServer, cfg);
    }

    /**
     * Build a gateway with custom config. Populates the registry from the
     * server's current {@link EmbeddedMcpServer#allTools()} snapshot — tools
     * registered AFTER this call are NOT picked up automatically. Use
     * {@link #syncFrom(ToolGateway, EmbeddedMcpServer)} to pick up newly added
     * pulse tools later if needed.
     *
     * @param mcpServer the embedded pulse MCP server (non-null)
     * @param config    gateway config (timeout, RBAC, etc.) (non-null)
     * @return a fully-wired {@link ToolGateway}
     * @throws IllegalArgumentException if either argument is null
     */
    public static ToolGateway build(EmbeddedMcpServer mcpServer, McpConfig config) {
        if (mcpServer == null) throw new IllegalArgumentException("mcpServer must not be null");
        if (config == null) throw new IllegalArgumentException("config must not be null");

        ToolRegistry registry = new ToolRegistry();
        // registered counts the tools handed to the registry from the server's tool set as it
        // stands at this call.
        int registered = populate(registry, mcpServer);
        // This is a fresh RbacManager with no custom rules. Whether it is consulted depends on the
        // config's RBAC flag.
        RbacManager rbac = new RbacManager();

        ToolGateway gateway = new ToolGateway(registry, rbac, config);
        log.info("Pulse ToolGateway built from EmbeddedMcpServer: {} tool(s) registered, "
                        + "rbacEnabled={}, asyncTimeoutMs={}",
                registered, config.isRbacEnabled(), config.getAsyncTimeoutMs());
        return gateway;
    }

    /**
     * Registers the current set of pulse tools into an existing gateway's
     * registry — useful when new tools were registered on the
     * {@link EmbeddedMcpServer} after build time.
     *
     * @param gateway   the gateway to update
     * @param mcpServer the server holding the latest tool set
     * @return growth in the registry's tool count (never negative)
     */
    public static int syncFrom(ToolGateway gateway, EmbeddedMcpServer mcpServer) {
        if (gateway == null) throw new IllegalArgumentException("gateway must not be null");
        if (mcpServer == null) throw new IllegalArgumentException("mcpServer must not be null");

        ToolRegistry registry = extractRegistry(gateway);
        if (registry == null) {
            log.warn("Cannot sync tools: gateway does not expose its registry");
            return 0;
        }
        // Growth is measured from the registry's size rather than populate's count, because
        // populate passes every server tool again, including ones already registered. A drop in
        // size is reported as 0.
        int before = registry.getAllTools().size();
        populate(registry, mcpServer);
        int after = registry.getAllTools().size();
        return Math.max(0, after - before);
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private static int populate(ToolRegistry registry, EmbeddedMcpServer mcpServer) {
        int count = 0;
        // The map keys are not used; each adapter reports the wrapped tool's own name().
        for (Map.Entry<String, McpTool> e : mcpServer.allTools().entrySet()) {
            registry.register(new PulseMcpToolAdapter(e.getValue()));
            count++;
        }
        return count;
    }

    /**
     * Reach into the gateway for its registry. {@link ToolGateway} doesn't
     * expose this publicly, so it is read reflectively; returns {@code null}
     * if the {@code registry} field is missing or inaccessible.
     */
    private static ToolRegistry extractRegistry(ToolGateway gateway) {
        try {
            // This depends on ToolGateway declaring a field named exactly registry. If that field
            // is absent, syncFrom logs a warning and returns 0 instead of throwing.
            java.lang.reflect.Field field = ToolGateway.class.getDeclaredField("registry");
            field.setAccessible(true);
            Object value = field.get(gateway);
            // A field holding any other type also yields null.
            return value instanceof ToolRegistry r ? r : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
