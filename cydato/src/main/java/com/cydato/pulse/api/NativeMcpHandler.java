package com.cydato.pulse.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.mcp.observability.ToolCallAuditLog;
import com.cydato.mcp.observability.ToolCallMetrics;
import com.cydato.mcp.policy.AccessPolicy;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.server.McpServer;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.transport.McpTransport;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.PulseToolAdapter;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native-Java MCP endpoint.
 *
 * <p>Hosts {@code pulse-mcp}'s {@link McpServer} in-process and serves
 * JSON-RPC 2.0 over HTTP POST on {@code /mcp}. A standard MCP client
 * points at {@code /mcp} and discovers + invokes every Pulse tool.
 *
 * <h3>Transport</h3>
 *
 * <p>Pure HTTP POST, one JSON-RPC message per request, one response
 * per reply. GET (SSE) and DELETE are answered with 405.
 *
 * <h3>Authentication</h3>
 *
 * <p>The resolved {@link JwtClaims} is read via
 * {@link PulseHttpServer#currentUser()}; requests without a user get 401.
 *
 * <h3>Lifecycle</h3>
 *
 * <p>The embedded server's tools are copied into the pulse-mcp
 * {@link VersionedToolRegistry} at construction; {@link #syncFromEmbedded()}
 * can be called again to re-pull them.
 */
public final class NativeMcpHandler {

    private static final Logger log = LoggerFactory.getLogger(NativeMcpHandler.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String MCP_PATH = "/mcp";

    private final EmbeddedMcpServer embedded;
    private final AuditStore auditLog;
    private final VersionedToolRegistry toolRegistry;
    private final McpServer server;

    public NativeMcpHandler(EmbeddedMcpServer embedded, AuditStore auditLog) {
        this.embedded = Objects.requireNonNull(embedded, "embedded");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");

        this.toolRegistry = new VersionedToolRegistry();
        // Allow-authenticated: unauthenticated requests are rejected in
        // handle() before they reach the MCP server.
        AccessPolicy allowAuthenticated = req -> PolicyDecision.allow();

        this.server = McpServer.builder()
                .serverName("streamflow-pulse")
                .serverVersion(PulseVersion.current())
                .registry(toolRegistry)
                .policy(allowAuthenticated)
                .metrics(new ToolCallMetrics())
                .auditLog(new ToolCallAuditLog())
                .transport(new InProcessTransport())
                .build();
        // The server is started before tools are synced, so the registry is filled after start.
        this.server.start();

        syncFromEmbedded();
    }

    public void registerRoutes(PulseHttpServer httpServer) {
        // The router dispatches on path only; the HTTP verb is checked in handle().
        httpServer.addRoute(MCP_PATH, this::handle);
    }

    /**
     * Pass-through to the wrapped pulse-mcp {@link McpServer}, driving the
     * JSON-RPC dispatcher without an HTTP round-trip.
     */
    public JsonRpcMessage handleJsonRpc(JsonRpcMessage request) {
        // This goes straight to the server, bypassing the authentication check and the audit
        // records in handle().
        return server.handleMessage(request);
    }

    /** Number of tools currently in the registry. */
    public int registeredToolCount() {
        return toolRegistry.listAll().size();
    }

    /**
     * Re-pull the embedded server's tool catalogue into the pulse-mcp
     * registry. Called at construction and after each plug-in install,
     * reconfigure and uninstall; tools the embedded server no longer has are dropped.
     */
    public synchronized void syncFromEmbedded() {
        // synchronized serialises concurrent re-syncs into the same registry.
        Map<String, McpTool> tools = embedded.allTools();
        for (var reg : java.util.List.copyOf(toolRegistry.listAll())) {
            if (!tools.containsKey(reg.descriptor().name())) toolRegistry.unregister(reg.descriptor().name());
        }
        int registered = 0;
        for (Map.Entry<String, McpTool> e : tools.entrySet()) {
            // Entries with a null or blank key, or a null tool, are skipped and not counted.
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) continue;
            try {
                PulseToolAdapter adapter = new PulseToolAdapter(e.getValue());
                adapter.setCostMeter(embedded.getCostMeter());
                toolRegistry.register(adapter);
                registered++;
            } catch (RuntimeException ex) {
                // Defensive: a malformed tool should not block the rest.
                log.debug("Skipping tool {}: {}", e.getKey(), ex.getMessage());
            }
        }
        log.info("Native MCP endpoint ready at {} — {} tool(s) registered",
                MCP_PATH, registered);
    }

    // ─── HTTP dispatcher ───────────────────────────────────────

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // OPTIONS is answered before the user check, so a preflight without credentials still gets
        // 204.
        if ("OPTIONS".equalsIgnoreCase(method)) {
            // Answer preflight with an empty 204.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            // The id is null because no request has been parsed yet, so there is nothing to echo.
            writeError(exchange, 401, null, McpErrorCode.POLICY_DENIED.code(), "Not authenticated");
            return;
        }

        switch (method.toUpperCase()) {
            case "POST" -> handlePost(exchange, user);
            // -32601 is the JSON-RPC "method not found" code. It is reused here for unsupported
            // HTTP verbs.
            case "GET" -> writeError(exchange, 405, null, -32601,
                    "MCP streamable HTTP (GET for SSE) is not yet implemented — use POST for JSON-RPC requests.");
            case "DELETE" -> writeError(exchange, 405, null, -32601,
                    "MCP session termination is not applicable — this endpoint is stateless, each POST is an independent call.");
            default -> writeError(exchange, 405, null, -32601, "Method not allowed");
        }
    }

    private void handlePost(HttpExchange exchange, JwtClaims user) throws IOException {
        byte[] bodyBytes = exchange.getRequestBody().readAllBytes();
        JsonRpcMessage request;
        try {
            request = JSON.readValue(bodyBytes, JsonRpcMessage.class);
        } catch (IOException parseError) {
            // -32700 is the JSON-RPC parse-error code. The id is null because it could not be
            // read.
            writeError(exchange, 400, null, -32700, "Parse error: " + parseError.getMessage());
            return;
        }

        // Audit-log tool invocations before dispatch so a failed call
        // still shows up.
        if ("tools/call".equalsIgnoreCase(request.getMethod())) {
            // Missing params or a missing name are logged as "tool=null".
            Object toolName = request.getParams() != null ? request.getParams().get("name") : null;
            auditLog.record(user.userId(), "MCP_NATIVE_TOOL_CALL",
                    "tool=" + toolName, true);
        } else if ("initialize".equalsIgnoreCase(request.getMethod())) {
            auditLog.record(user.userId(), "MCP_NATIVE_INITIALIZE",
                    "client=" + clientNameFrom(request), true);
        }

        JsonRpcMessage response = server.handleMessage(request);
        // A null response means the message was a notification.
        if (response == null) {
            // Notification — no reply expected. Return 204 so the
            // client knows the request landed but does not wait for a
            // body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        // JSON-RPC level errors in the response still travel with HTTP 200.
        writeJsonRpc(exchange, 200, response);
    }

    private static String clientNameFrom(JsonRpcMessage request) {
        if (request == null || request.getParams() == null) return "unknown";
        Object info = request.getParams().get("clientInfo");
        if (info instanceof Map<?, ?> m) {
            Object n = m.get("name");
            return n == null ? "unknown" : n.toString();
        }
        return "unknown";
    }

    // ─── helpers ──────────────────────────────────────────────

    private static void writeJsonRpc(HttpExchange exchange, int status, JsonRpcMessage response) throws IOException {
        byte[] bytes;
        try {
            bytes = JSON.writeValueAsBytes(response);
        } catch (JsonProcessingException e) {
            // Never leak a stack to the wire.
            bytes = ("{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":\"Internal error serialising response\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response body also completes the exchange.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void writeError(HttpExchange exchange, int httpStatus, Object rpcId, int rpcCode, String message) throws IOException {
        writeJsonRpc(exchange, httpStatus, JsonRpcMessage.error(rpcId, rpcCode, message));
    }

    /* ─── Trivial pass-through transport ────────────────────────
     *
     * The pulse-mcp McpServer requires a transport in its builder.
     * Here the HTTP handler feeds requests to the server directly,
     * so the transport's start/stop are no-ops.
     */
    private static final class InProcessTransport implements McpTransport {
        /**
         * Both methods do nothing, so start and stop on the McpServer have no transport side
         * effects.
         */
        @Override
        public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) {
            // No-op. The HTTP handler dispatches requests directly.
        }

        @Override
        public void stop() {
            // No-op.
        }
    }
}
