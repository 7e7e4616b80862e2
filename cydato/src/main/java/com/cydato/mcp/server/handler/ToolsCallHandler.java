package com.cydato.mcp.server.handler;

import com.cydato.mcp.observability.ToolCallTracer;
import com.cydato.mcp.policy.AccessPolicy;
import com.cydato.mcp.policy.AccessRequest;
import com.cydato.mcp.policy.BackendUnavailableException;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.registry.ToolRegistration;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.McpToolError;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.server.error.McpErrorEvent;
import com.cydato.mcp.server.error.McpErrorPublisher;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles tools/call JSON-RPC requests.
 *
 * <p>Data flow:</p>
 * <ol>
 *   <li>Extract toolName + arguments from JSON-RPC params</li>
 *   <li>Look up ToolRegistration (active, else by lifecycle) — reject if not found, inactive or retired</li>
 *   <li>Evaluate AccessPolicy — reject if denied</li>
 *   <li>Execute via McpToolAdapter within timeout, with retries</li>
 *   <li>Map error responses to typed errors, otherwise return the content blocks</li>
 * </ol>
 */
public class ToolsCallHandler {

    private static final Logger log = LoggerFactory.getLogger(ToolsCallHandler.class);

    private final VersionedToolRegistry registry;
    private final AccessPolicy policy;
    private final ToolCallTracer tracer;
    private final McpErrorPublisher errorPublisher;
    private final ExecutorService executor;
    private final int defaultTimeoutSeconds;
    private final int defaultMaxRetries;

    public ToolsCallHandler(VersionedToolRegistry registry, AccessPolicy policy,
                             ToolCallTracer tracer, int defaultTimeoutSeconds, int defaultMaxRetries) {
        this(registry, policy, tracer, null, defaultTimeoutSeconds, defaultMaxRetries);
    }

    public ToolsCallHandler(VersionedToolRegistry registry, AccessPolicy policy,
                             ToolCallTracer tracer, McpErrorPublisher errorPublisher,
                             int defaultTimeoutSeconds, int defaultMaxRetries) {
        this.registry = registry;
        this.policy = policy;
        this.tracer = tracer;
        this.errorPublisher = errorPublisher;
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
        this.defaultMaxRetries = defaultMaxRetries;
    }

    /**
     * Handles a tools/call request and returns a JSON-RPC response.
     */
    public JsonRpcMessage handle(JsonRpcMessage request) {
        var params = request.getParams();
        if (params == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing params");
        }

        String toolName = (String) params.get("name");
        Map<String, Object> arguments = params.get("arguments") instanceof Map
                ? (Map<String, Object>) params.get("arguments") : Map.of();

        if (toolName == null || toolName.isBlank()) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing tool name");
        }

        // Extract context from _meta if present (workflow-aware extensions)
        Map<String, Object> meta = params.get("_meta") instanceof Map ? (Map<String, Object>) params.get("_meta") : Map.of();
        String callerGraph = Objects.toString(meta.getOrDefault("graphId", "unknown"), "unknown");
        String executionId = Objects.toString(meta.getOrDefault("executionId", "unknown"), "unknown");
        String environment = Objects.toString(meta.getOrDefault("environment", "default"), "default");

        String nodeId = Objects.toString(meta.getOrDefault("nodeId", "unknown"), "unknown");
        String correlationId = Objects.toString(meta.getOrDefault("correlationId", "unknown"), "unknown");

        // Build caller roles from _meta principalId and callerRoles
        java.util.List<String> callerRoles = new java.util.ArrayList<>();
        Object principalId = meta.get("principalId");
        if (principalId != null && !principalId.toString().isBlank()) {
            callerRoles.add("principal:" + principalId);
        }
        Object metaRoles = meta.get("callerRoles");
        if (metaRoles instanceof java.util.List<?> roleList) {
            for (Object role : roleList) {
                if (role != null && !role.toString().isBlank()) {
                    callerRoles.add(role.toString());
                }
            }
        }

        // Step 0: Build tool call request (needed for error reporting context)
        String callId = UUID.randomUUID().toString();
        ToolCallRequest callRequest = new ToolCallRequest(callId, toolName, arguments,
                callerGraph, executionId, environment, nodeId, correlationId);

        // Step 1: Look up active tool registration
        Optional<ToolRegistration> regOpt = registry.getActive(toolName);
        if (regOpt.isEmpty()) {
            // Check if the tool exists but is not active
            regOpt = registry.get(toolName);
            if (regOpt.isEmpty()) {
                return reportError(request.getId(), callRequest,
                        new McpToolError.ToolNotFound(toolName, toolName));
            }
            // Tool registered but not active — check lifecycle
            ToolRegistration found = regOpt.get();
            switch (found.lifecycle()) {
                case INACTIVE -> {
                    return reportError(request.getId(), callRequest,
                            new McpToolError.ToolInactive(toolName,
                                    "'%s' is registered but not yet activated".formatted(toolName)));
                }
                case DEPRECATED -> {
                    // Allow with deprecation warning
                    log.warn("Tool '{}' is deprecated — allowing call with warning", toolName);
                }
                case RETIRED -> {
                    return reportError(request.getId(), callRequest,
                            new McpToolError.ToolRetired(toolName,
                                    "'%s' has been retired and no longer accepts calls".formatted(toolName)));
                }
                default -> { /* Should not reach here */ }
            }
        }

        ToolRegistration registration = regOpt.get();


        // Step 2: Policy check
        PolicyDecision decision;
        try {
            decision = policy.evaluate(
                    new AccessRequest(callerGraph, toolName, environment, callerRoles));
        } catch (BackendUnavailableException e) {
            log.error("Backend unavailable during policy evaluation for tool '{}': {}", toolName, e.getMessage());
            return reportError(request.getId(), callRequest,
                    new McpToolError.BackendDown(toolName, e.backend() + ": " + e.getMessage(), e.backend()));
        }
        if (!decision.allowed()) {
            tracer.traceDenied(callRequest, decision.reason());
            return reportError(request.getId(), callRequest,
                    new McpToolError.PolicyDenied(toolName, decision.reason(), decision.reason()));
        }

        // Step 3: Execute via adapter within timeout + retry
        Instant start = tracer.traceStart(callRequest);

        ToolCallResponse response;
        try {
            response = executeWithRetry(registration.adapter(), callRequest);
        } catch (BackendUnavailableException e) {
            log.error("Backend unavailable during tool execution '{}': {}", toolName, e.getMessage());
            tracer.traceEnd(callRequest,
                    ToolCallResponse.error(callRequest.callId(), toolName,
                            "Backend unavailable: " + e.getMessage(), Duration.ZERO), start);
            return reportError(request.getId(), callRequest,
                    new McpToolError.BackendDown(toolName, e.backend() + ": " + e.getMessage(), e.backend()));
        }
        tracer.traceEnd(callRequest, response, start);

        // Step 4: Handle response — publish typed error event if tool execution failed
        if (response.isError()) {
            String errorText = extractErrorText(response);
            // Map raw error text to typed McpToolError for error event publishing
            McpToolError error = classifyToSealed(toolName, errorText);
            return reportError(request.getId(), callRequest, error);
        }

        // Step 5: Build success response
        Map<String, Object> result = new LinkedHashMap<>();
        java.util.List<Map<String, Object>> contentList = new java.util.ArrayList<>();
        for (ToolCallResponse.ContentBlock block : response.content()) {
            Map<String, Object> cb = new LinkedHashMap<>();
            cb.put("type", block.type());
            cb.put(block.type(), block.data());
            contentList.add(cb);
        }
        result.put("content", contentList);
        result.put("isError", response.isError());

        return JsonRpcMessage.response(request.getId(), result);
    }

    /**
     * Executes the tool call with retry support.
     * Retries on error responses, TimeoutException or ExecutionException up to the configured max retries.
     * A BackendUnavailableException thrown by the adapter is rethrown at once, without retry.
     */
    private ToolCallResponse executeWithRetry(McpToolAdapter adapter,
                                                ToolCallRequest request) {
        int maxRetries = defaultMaxRetries;
        int attempt = 0;
        while (true) {
            Future<ToolCallResponse> future = executor.submit(() -> adapter.execute(request));
            try {
                ToolCallResponse response = future.get(defaultTimeoutSeconds, TimeUnit.SECONDS);
                // If the adapter returned an error response and we have retries, retry
                if (response.isError() && attempt < maxRetries) {
                    attempt++;
                    log.info("Retrying tool '{}' call '{}' (attempt {}/{})",
                            request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
                    continue;
                }
                return response;
            } catch (TimeoutException e) {
                future.cancel(true);
                log.warn("Tool '{}' call '{}' timed out (attempt {}/{})",
                        request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
                if (attempt < maxRetries) {
                    attempt++;
                    log.info("Retrying tool '{}' call '{}' (attempt {}/{})",
                            request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
                    continue;
                }
                return ToolCallResponse.error(request.callId(), request.toolName(),
                        "Tool execution timed out after %ds".formatted(defaultTimeoutSeconds),
                        Duration.ofSeconds(defaultTimeoutSeconds));
            } catch (ExecutionException e) {
                if (e.getCause() instanceof BackendUnavailableException bue) {
                    throw bue;
                }
                log.error("Tool '{}' call '{}' failed (attempt {}/{}): {}",
                        request.toolName(), request.callId(), attempt + 1, maxRetries + 1,
                        e.getCause().getMessage());
                if (attempt < maxRetries) {
                    attempt++;
                    log.info("Retrying tool '{}' call '{}' (attempt {}/{})",
                            request.toolName(), request.callId(), attempt + 1, maxRetries + 1);
                    continue;
                }
                return ToolCallResponse.error(request.callId(), request.toolName(),
                        "Execution error: " + e.getCause().getMessage(),
                        Duration.ZERO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ToolCallResponse.error(request.callId(), request.toolName(),
                        "Interrupted", Duration.ZERO);
            }
        }
    }

    /** Extracts error text from a ToolCallResponse content list. */
    private static String extractErrorText(ToolCallResponse response) {
        return response.content().stream()
                .filter(b -> "text".equals(b.type()))
                .map(b -> b.data().toString())
                .findFirst()
                .orElse("unknown error");
    }

    /** Maps raw error text to typed McpToolError for error event publishing. */
    private static McpToolError classifyToSealed(String toolName, String errorText) {
        if (errorText == null) {
            return new McpToolError.AdapterFailure(toolName, "unknown error");
        }
        if (errorText.contains("timed out")) {
            return new McpToolError.Timeout(toolName, errorText, 0L);
        }
        if (errorText.startsWith("Input validation failed")) {
            return new McpToolError.InvalidInput(toolName, errorText);
        }
        if (errorText.startsWith("Output validation failed")) {
            return new McpToolError.InvalidOutput(toolName, errorText);
        }
        if (errorText.contains("Backend unavailable") || errorText.contains("backend unavailable")) {
            return new McpToolError.BackendDown(toolName, errorText, "unknown");
        }
        return new McpToolError.AdapterFailure(toolName, errorText);
    }

    /**
     * Builds a typed JSON-RPC error response from a sealed McpToolError
     * and optionally publishes an error event to the event-driven messaging topic.
     *
     * <p>Includes structured error data with retryable flag and context identifiers
     * for observability.</p>
     *
     * @param requestId   the JSON-RPC request ID
     * @param callRequest the tool call request for context
     * @param error       the typed sealed error
     * @return the JSON-RPC error response message
     */
    private JsonRpcMessage reportError(Object requestId, ToolCallRequest callRequest, McpToolError error) {
        McpErrorCode errorCode = McpErrorEvent.mapErrorCode(error);

        // Publish error event to the error topic (fire-and-forget)
        if (errorPublisher != null) {
            McpErrorEvent event = McpErrorEvent.from(
                    error,
                    callRequest.callId(),
                    callRequest.callerGraph(),
                    callRequest.executionId(),
                    callRequest.nodeId(),
                    callRequest.correlationId(),
                    callRequest.environment()
            );
            errorPublisher.publish(event);
        }

        // Build structured JSON-RPC error response
        Map<String, Object> errorData = Map.of(
                "toolName", error.toolName(),
                "errorCode", errorCode.name(),
                "retryable", error.retryable(),
                "graphId", callRequest.callerGraph(),
                "executionId", callRequest.executionId(),
                "nodeId", callRequest.nodeId(),
                "correlationId", callRequest.correlationId()
        );

        return errorCode.toError(requestId, error.message(), errorData);
    }
}
