/*
 * Assembles an MCP server from a builder, then routes each incoming JSON-RPC message by method
 * name to one of a fixed set of handler objects built once in the constructor. The constructor
 * supplies default registries, metrics, audit log and notification manager wherever the builder
 * left them null. It shares one tracer over metrics and audit log with the tool-call handler, and
 * attaches the transport's notification sender to the notification manager for the two known
 * transport types. start() sets the running flag, initializes active tool adapters and passes
 * handleMessage to the transport as its callback; stop() reverses these steps. Capability flags
 * fixed at construction decide what the initialize reply advertises.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.observability.ToolCallAuditLog;
import com.cydato.mcp.observability.ToolCallMetrics;
import com.cydato.mcp.observability.ToolCallTracer;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The StreamFlow MCP server, an implementation of the Model Context Protocol.
 *
 * <p>Manages tool registration, resource/prompt registries, transport lifecycle,
 * request dispatch, and protocol compliance.
 *
 * <p>Supports capabilities: {@code tools}, {@code resources}, {@code prompts},
 * {@code sampling}, {@code logging}, and {@code roots}.
 *
 * <p>Use {@link #builder()} to construct an instance.
 */
public class McpServer {

    private static final Logger log = LoggerFactory.getLogger(McpServer.class);

    /** MCP protocol version supported by this server. */
    private static final String PROTOCOL_VERSION = "2025-03-26";

    private final String serverName;
    private final String serverVersion;
    private final VersionedToolRegistry toolRegistry;
    private final ResourceRegistry resourceRegistry;
    private final PromptRegistry promptRegistry;
    private final com.cydato.mcp.server.handler.ToolsListHandler toolsListHandler;
    private final com.cydato.mcp.server.handler.ToolsCallHandler toolsCallHandler;
    private final com.cydato.mcp.server.handler.ResourcesListHandler resourcesListHandler;
    private final com.cydato.mcp.server.handler.ResourcesReadHandler resourcesReadHandler;
    private final com.cydato.mcp.server.handler.ResourcesTemplatesListHandler resourcesTemplatesListHandler;
    private final com.cydato.mcp.server.handler.ResourcesSubscribeHandler resourcesSubscribeHandler;
    private final com.cydato.mcp.server.handler.PromptsListHandler promptsListHandler;
    private final com.cydato.mcp.server.handler.PromptsGetHandler promptsGetHandler;
    private final com.cydato.mcp.server.handler.SamplingHandler samplingHandler;
    private final com.cydato.mcp.server.handler.LoggingHandler loggingHandler;
    private final com.cydato.mcp.server.handler.RootsListHandler rootsListHandler;
    private final com.cydato.mcp.server.handler.CompletionHandler completionHandler;
    private final com.cydato.mcp.server.notification.NotificationManager notifications;
    private final ToolCallMetrics metrics;
    private final ToolCallAuditLog auditLog;
    private final com.cydato.mcp.server.transport.McpTransport transport;
    /**
     * Guards start and stop: only the caller that wins compareAndSet proceeds, so two concurrent
     * start calls cannot both initialize adapters or start the transport.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /** Whether resources capability is enabled. */
    private final boolean hasResources;

    /** Whether prompts capability is enabled. */
    private final boolean hasPrompts;

    /** Whether sampling capability is enabled. */
    private final boolean hasSampling;

    /** Whether logging capability is enabled. */
    private final boolean hasLogging;

    /** Whether roots capability is enabled. */
    private final boolean hasRoots;

    /**
     * Reads builder fields directly and relies on build() having checked toolRegistry, policy and
     * transport; the null-defaults below cover only the optional pieces. Handlers are created
     * after those defaults so they receive the final registries and notification manager.
     */
    private McpServer(Builder builder) {
        this.serverName = builder.serverName;
        this.serverVersion = builder.serverVersion;
        this.toolRegistry = builder.toolRegistry;
        this.resourceRegistry = builder.resourceRegistry != null ? builder.resourceRegistry : new ResourceRegistry();
        this.promptRegistry = builder.promptRegistry != null ? builder.promptRegistry : new PromptRegistry();
        this.metrics = builder.metrics != null ? builder.metrics : new ToolCallMetrics();
        this.auditLog = builder.auditLog != null ? builder.auditLog : new ToolCallAuditLog();
        this.transport = builder.transport;
        this.notifications = builder.notifications != null ? builder.notifications : new com.cydato.mcp.server.notification.NotificationManager();

        // Register active tool count in metrics
        metrics.registerActiveToolCount(() -> toolRegistry.listActive().size());

        // A single tracer feeds the same metrics and audit log instances that getMetrics and
        // getAuditLog return.
        var tracer = new ToolCallTracer(metrics, auditLog);

        // Build handlers
        this.toolsListHandler = new com.cydato.mcp.server.handler.ToolsListHandler(toolRegistry);
        // Tool calls receive the access policy, the error publisher and the default timeout and
        // retry counts from the builder; build() does not check errorPublisher, so it may be null
        // here.
        this.toolsCallHandler = new com.cydato.mcp.server.handler.ToolsCallHandler(
                toolRegistry, builder.policy, tracer, builder.errorPublisher,
                builder.defaultTimeoutSeconds, builder.defaultMaxRetries);
        this.resourcesListHandler = new com.cydato.mcp.server.handler.ResourcesListHandler(resourceRegistry);
        this.resourcesReadHandler = new com.cydato.mcp.server.handler.ResourcesReadHandler(resourceRegistry);
        this.resourcesTemplatesListHandler = new com.cydato.mcp.server.handler.ResourcesTemplatesListHandler(resourceRegistry);
        // Subscriptions and logging share the notification manager that the transport sender is
        // attached to at the end of the constructor.
        this.resourcesSubscribeHandler = new com.cydato.mcp.server.handler.ResourcesSubscribeHandler(notifications);
        this.promptsListHandler = new com.cydato.mcp.server.handler.PromptsListHandler(promptRegistry);
        this.promptsGetHandler = new com.cydato.mcp.server.handler.PromptsGetHandler(promptRegistry);
        // Without a sampling function the handler gets the default one, but hasSampling stays
        // false, so sampling/createMessage is still dispatched while initialize does not advertise
        // sampling.
        this.samplingHandler = builder.samplingFunction != null
                ? new com.cydato.mcp.server.handler.SamplingHandler(builder.samplingFunction)
                : new com.cydato.mcp.server.handler.SamplingHandler(
                    com.cydato.mcp.server.handler.SamplingHandler.defaultSamplingFunction());
        this.loggingHandler = new com.cydato.mcp.server.handler.LoggingHandler(notifications);
        // A caller-supplied roots handler is kept as the same instance and returned by
        // getRootsHandler, so the caller can keep working with that object.
        this.rootsListHandler = builder.rootsListHandler != null
                ? builder.rootsListHandler
                : new com.cydato.mcp.server.handler.RootsListHandler();
        this.completionHandler = new com.cydato.mcp.server.handler.CompletionHandler(promptRegistry, resourceRegistry);

        // Track enabled capabilities
        this.hasResources = builder.resourceRegistry != null;
        this.hasPrompts = builder.promptRegistry != null;
        this.hasSampling = builder.samplingFunction != null;
        this.hasLogging = true; // logging/setLevel is always registered
        this.hasRoots = true;   // roots/list is always registered

        // Wire transport notification sender to the notification manager
        if (transport instanceof com.cydato.mcp.server.transport.StreamableHttpTransport httpTransport) {
            notifications.addListener(httpTransport.notificationSender());
        } else if (transport instanceof com.cydato.mcp.server.transport.StdioTransport stdioTransport) {
            notifications.addListener(stdioTransport.notificationSender());
        }
    }

    /** Start the MCP server and begin accepting requests. */
    public void start() {
        // A second start returns after a warning, so adapters are not initialized twice and the
        // transport is not restarted.
        if (!running.compareAndSet(false, true)) {
            log.warn("MCP server already running");
            return;
        }

        log.info("Starting StreamFlow MCP server '{}' v{} [protocol {}] with {} tool(s), {} resource(s), {} prompt(s)",
                serverName, serverVersion, PROTOCOL_VERSION,
                toolRegistry.listActive().size(),
                resourceRegistry.size(),
                promptRegistry.size());

        // Initialize all tool adapters
        for (var reg : toolRegistry.listActive()) {
            // A failing adapter is logged and skipped so that one bad tool does not prevent
            // startup; it remains registered and listed.
            try {
                reg.adapter().initialize();
            } catch (Exception e) {
                log.error("Failed to initialize tool adapter '{}'", reg.descriptor().name(), e);
            }
        }

        // The transport starts last, after every adapter has had its initialize call, and it
        // receives handleMessage as its message callback.
        transport.start(this::handleMessage);
        log.info("MCP server started on transport: {}", transport.getClass().getSimpleName());
    }

    /** Stop the MCP server and release all resources. */
    public void stop() {
        // Does nothing if the server is not running, so repeated stop calls are harmless no-ops.
        if (!running.compareAndSet(true, false)) return;

        log.info("Stopping MCP server '{}'", serverName);
        // The transport stops before adapters shut down, so adapters are not shut down while the
        // transport is still accepting requests.
        transport.stop();

        // Shutdown all tool adapters
        for (var reg : toolRegistry.listAll()) {
            try {
                reg.adapter().shutdown();
            } catch (Exception e) {
                log.error("Error shutting down tool adapter '{}'", reg.descriptor().name(), e);
            }
        }

        log.info("MCP server stopped");
    }

    /**
     * Handle an incoming JSON-RPC message and produce a response.
     * This is the main request dispatch method.
     */
    public JsonRpcMessage handleMessage(JsonRpcMessage message) {
        // Notifications (no id) don't produce responses
        if (message.isNotification()) {
            handleNotification(message);
            return null;
        }

        if (!message.isRequest() && !message.isNotification()) {
            return JsonRpcMessage.error(message.getId(),
                    -32600, "Expected a request");
        }

        // Dispatch is an exact string match, and every listed method is routed whether or not
        // initialize has arrived or the matching capability was advertised.
        return switch (message.getMethod()) {
            // Lifecycle
            case "initialize" -> handleInitialize(message);
            // Ping is answered inline with an empty result object.
            case "ping" -> JsonRpcMessage.response(message.getId(), Map.of());

            // Tools
            case "tools/list" -> toolsListHandler.handle(message);
            case "tools/call" -> toolsCallHandler.handle(message);

            // Resources
            case "resources/list" -> resourcesListHandler.handle(message);
            case "resources/read" -> resourcesReadHandler.handle(message);
            case "resources/templates/list" -> resourcesTemplatesListHandler.handle(message);
            case "resources/subscribe" -> resourcesSubscribeHandler.handleSubscribe(message);
            case "resources/unsubscribe" -> resourcesSubscribeHandler.handleUnsubscribe(message);

            // Prompts
            case "prompts/list" -> promptsListHandler.handle(message);
            case "prompts/get" -> promptsGetHandler.handle(message);

            // Advanced
            case "sampling/createMessage" -> samplingHandler.handle(message);
            case "logging/setLevel" -> loggingHandler.handle(message);
            case "roots/list" -> rootsListHandler.handle(message);
            case "completion/complete" -> completionHandler.handle(message);

            default -> JsonRpcMessage.error(message.getId(),
                    -32601,
                    "Unknown method: " + message.getMethod());
        };
    }

    /**
     * Handle incoming client notifications (no response expected).
     */
    private void handleNotification(JsonRpcMessage notification) {
        // Notifications are only logged here; a cancellation does not interrupt any in-flight call
        // within this method.
        switch (notification.getMethod()) {
            case "notifications/initialized" ->
                    log.info("Client sent initialized notification");

            case "notifications/cancelled" -> {
                Map<String, Object> params = notification.getParams();
                if (params != null) {
                    // Logs the requestId from params; a cancellation without params is silently
                    // ignored.
                    log.info("Client cancelled request: {}", params.get("requestId"));
                }
            }

            case "notifications/roots/list_changed" ->
                    log.info("Client roots list changed");

            default ->
                    log.debug("Received unknown notification: {}", notification.getMethod());
        }
    }

    /**
     * Builds the reply from flags fixed at construction. Tools are always advertised with
     * listChanged, which registerTool supports by sending a tools list-changed notification.
     * LinkedHashMap keeps the capability keys in insertion order.
     */
    private JsonRpcMessage handleInitialize(JsonRpcMessage request) {
        // Build dynamic capabilities based on what's registered
        var capabilities = new java.util.LinkedHashMap<String, Object>();
        capabilities.put("tools", Map.of("listChanged", true));
        if (hasResources) {
            capabilities.put("resources", Map.of("subscribe", true, "listChanged", true));
        }
        if (hasPrompts) {
            capabilities.put("prompts", Map.of("listChanged", true));
        }
        if (hasSampling) {
            capabilities.put("sampling", Map.of());
        }
        if (hasLogging) {
            capabilities.put("logging", Map.of());
        }

        // Map.of rejects null values, so a null serverName or serverVersion set on the builder
        // makes initialize throw NullPointerException.
        var result = Map.of(
                "protocolVersion", PROTOCOL_VERSION,
                "capabilities", capabilities,
                "serverInfo", Map.of(
                        "name", serverName,
                        "version", serverVersion
                )
        );

        // Parse client info from params
        Map<String, Object> params = request.getParams();
        // Client info and capabilities are only logged; nothing read from them changes the reply
        // or later dispatch.
        if (params != null) {
            Object clientInfo = params.get("clientInfo");
            // The pattern match skips a clientInfo that is missing or is not a map, instead of
            // failing.
            if (clientInfo instanceof Map<?,?> ci) {
                log.info("MCP initialize: client '{}' v{} connected",
                        ci.get("name"), ci.get("version"));
            }

            Object clientCaps = params.get("capabilities");
            if (clientCaps instanceof Map<?,?> cc) {
                log.info("Client capabilities: {}", cc.keySet());
            }
        } else {
            log.info("MCP initialize: client connected");
        }

        return JsonRpcMessage.response(request.getId(), result);
    }

    /** Register a tool adapter dynamically. */
    public void registerTool(com.cydato.mcp.sdk.McpToolAdapter adapter) {
        toolRegistry.register(adapter);
        adapter.initialize();
        log.info("Dynamically registered tool: {}", adapter.descriptor().name());

        // Notify connected clients that tools have changed
        notifications.notifyToolsListChanged();
    }

    /** Get the notification manager for external notification triggering. */
    public com.cydato.mcp.server.notification.NotificationManager getNotifications() {
        return notifications;
    }

    /** Get the resource registry. */
    public ResourceRegistry getResourceRegistry() { return resourceRegistry; }

    /** Get the prompt registry. */
    public PromptRegistry getPromptRegistry() { return promptRegistry; }

    /** Get the roots handler. */
    public com.cydato.mcp.server.handler.RootsListHandler getRootsHandler() {
        return rootsListHandler;
    }

    /** Get the logging handler. */
    public com.cydato.mcp.server.handler.LoggingHandler getLoggingHandler() {
        return loggingHandler;
    }

    public boolean isRunning() { return running.get(); }
    public VersionedToolRegistry getToolRegistry() { return toolRegistry; }
    public ToolCallMetrics getMetrics() { return metrics; }
    public ToolCallAuditLog getAuditLog() { return auditLog; }

    public static Builder builder() { return new Builder(); }

    /**
     * Holds settings with defaults. build() requires a registry, a policy and a transport, so
     * either call policy() or call fromConfig with RBAC enabled before build.
     */
    public static class Builder {
        private String serverName = "streamflow-mcp";
        private String serverVersion = "1.0.0";
        private VersionedToolRegistry toolRegistry;
        private com.cydato.mcp.server.registry.ResourceRegistry resourceRegistry;
        private com.cydato.mcp.server.registry.PromptRegistry promptRegistry;
        private com.cydato.mcp.policy.AccessPolicy policy;
        private ToolCallMetrics metrics;
        private ToolCallAuditLog auditLog;
        private com.cydato.mcp.server.error.McpErrorPublisher errorPublisher;
        private com.cydato.mcp.server.notification.NotificationManager notifications;
        private com.cydato.mcp.server.transport.McpTransport transport;
        private com.cydato.mcp.server.handler.RootsListHandler rootsListHandler;
        private java.util.function.Function<Map<String, Object>, Map<String, Object>> samplingFunction;
        /**
         * Both values are passed unchanged to the tool-call handler: 30 seconds and zero retries
         * unless set.
         */
        private int defaultTimeoutSeconds = 30;
        private int defaultMaxRetries = 0;

        public Builder serverName(String name) { this.serverName = name; return this; }
        public Builder serverVersion(String version) { this.serverVersion = version; return this; }
        public Builder registry(VersionedToolRegistry registry) { this.toolRegistry = registry; return this; }
        public Builder resourceRegistry(com.cydato.mcp.server.registry.ResourceRegistry registry) { this.resourceRegistry = registry; return this; }
        public Builder promptRegistry(com.cydato.mcp.server.registry.PromptRegistry registry) { this.promptRegistry = registry; return this; }
        public Builder policy(com.cydato.mcp.policy.AccessPolicy policy) { this.policy = policy; return this; }
        public Builder metrics(ToolCallMetrics metrics) { this.metrics = metrics; return this; }
        public Builder auditLog(ToolCallAuditLog auditLog) { this.auditLog = auditLog; return this; }
        public Builder errorPublisher(com.cydato.mcp.server.error.McpErrorPublisher publisher) { this.errorPublisher = publisher; return this; }
        public Builder notifications(com.cydato.mcp.server.notification.NotificationManager notifications) { this.notifications = notifications; return this; }
        public Builder transport(com.cydato.mcp.server.transport.McpTransport transport) { this.transport = transport; return this; }
        public Builder rootsHandler(com.cydato.mcp.server.handler.RootsListHandler handler) { this.rootsListHandler = handler; return this; }
        public Builder samplingFunction(java.util.function.Function<Map<String, Object>, Map<String, Object>> fn) { this.samplingFunction = fn; return this; }
        public Builder defaultTimeoutSeconds(int seconds) { this.defaultTimeoutSeconds = seconds; return this; }
        public Builder defaultMaxRetries(int retries) { this.defaultMaxRetries = retries; return this; }

        /** Apply configuration from McpServerConfig. */
        public Builder fromConfig(com.cydato.mcp.config.McpServerConfig config) {
            this.serverName = config.getServer().getName();
            this.serverVersion = config.getServer().getVersion();

            // Wire RBAC policy from config if enabled
            if (config.getRbac().isEnabled()) {
                // Invalid RBAC settings throw IllegalArgumentException here, before this.policy is
                // touched, so the builder keeps its previous policy.
                var rbacPolicy = com.cydato.mcp.server.RbacPolicyFactory.create(config.getRbac());
                if (this.policy != null) {
                    // Combine with any explicitly set policy
                    this.policy = new com.cydato.mcp.policy.CompositePolicy(
                            java.util.List.of(this.policy, rbacPolicy));
                } else {
                    this.policy = rbacPolicy;
                }
            }

            return this;
        }

        /**
         * Checks only these three fields; every other field is either defaulted in the constructor
         * or passed through as is.
         */
        public McpServer build() {
            if (toolRegistry == null) throw new IllegalStateException("tool registry is required");
            if (policy == null) throw new IllegalStateException("policy is required");
            if (transport == null) throw new IllegalStateException("transport is required");
            return new McpServer(this);
        }
    }
}
