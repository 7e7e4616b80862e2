package com.cydato.agent.reasoning.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningAuthorizer;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import com.cydato.common.model.ToolResult;
import com.cydato.mcp.gateway.ToolGateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP-delegated reasoning engine.
 * Delegates reasoning to an external MCP tool. The agent passes its
 * context and tool schemas, and the MCP tool returns a structured
 * reasoning decision.
 *
 * <h3>Resource Protection Features</h3>
 * <ul>
 *   <li><b>Configurable timeout</b> — MCP calls are bounded by a timeout
 *       (default 30 seconds).</li>
 *   <li><b>System agent scope</b> — MCP tools are invoked under a
 *       configurable system agent name (default "_system") instead of
 *       the delegating agent's name.</li>
 *   <li><b>Cancellation on timeout</b> — if the MCP call exceeds the
 *       timeout, the future is cancelled.</li>
 * </ul>
 */
public class McpReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(McpReasoningEngine.class);
    /**
     * One shared mapper is used for all string payloads returned by the tool.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Default agent name for MCP tool invocations. */
    public static final String DEFAULT_MCP_AGENT = "_system";

    /** Default MCP call timeout. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final ToolGateway toolGateway;
    private final String mcpToolName;
    private final String mcpAgent;
    private final Duration timeout;
    /**
     * The field is volatile so that a setAuthorizer call from another thread is seen by later
     * reason calls. By default every agent is permitted.
     */
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;

    /**
     * Creates an MCP reasoning engine with full configuration.
     *
     * @param toolGateway the MCP tool gateway for invoking the reasoning tool
     * @param mcpToolName the name of the MCP tool to use for reasoning
     * @param mcpAgent    the agent name used for MCP tool invocations
     *                    (defaults to "_system" if null)
     * @param timeout     maximum duration to wait for the MCP reasoning call
     *                    (defaults to 30s if null)
     */
    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName,
                               String mcpAgent, Duration timeout) {
        this.toolGateway = Objects.requireNonNull(toolGateway, "toolGateway");
        this.mcpToolName = Objects.requireNonNull(mcpToolName, "mcpToolName");
        // A null agent name or timeout falls back to "_system" or 30 seconds. Null gateway or tool
        // names fail immediately.
        this.mcpAgent = mcpAgent != null ? mcpAgent : DEFAULT_MCP_AGENT;
        this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
    }

    /**
     * Creates an MCP reasoning engine with a custom agent name.
     *
     * @param toolGateway the MCP tool gateway for invoking the reasoning tool
     * @param mcpToolName the name of the MCP tool to use for reasoning
     * @param mcpAgent    the agent name used for MCP tool invocations
     */
    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName, String mcpAgent) {
        this(toolGateway, mcpToolName, mcpAgent, DEFAULT_TIMEOUT);
    }

    /**
     * Creates an MCP reasoning engine with default settings.
     * Uses "_system" agent and 30-second timeout.
     *
     * @param toolGateway the MCP tool gateway for invoking the reasoning tool
     * @param mcpToolName the name of the MCP tool to use for reasoning
     */
    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName) {
        this(toolGateway, mcpToolName, DEFAULT_MCP_AGENT, DEFAULT_TIMEOUT);
    }

    /**
     * Sets the reasoning authorizer for this engine.
     *
     * @param authorizer the authorizer (null defaults to PERMIT_ALL)
     */
    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        this.authorizer = authorizer != null ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        log.debug("Agent '{}' delegating reasoning to MCP tool '{}'", agentName, mcpToolName);

        // Check authorization before MCP reasoning call
        authorizer.authorize(agentName, "mcp");

        try {
            // Build the MCP tool input
            Map<String, Object> toolInput = buildToolInput(definition, context);

            // Invoke the MCP tool with timeout protection
            CompletableFuture<ToolResult> future = toolGateway.executeAsync(
                    mcpAgent, mcpToolName, toolInput);

            ToolResult result;
            try {
                // The calling thread blocks for at most the configured timeout.
                result = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancel the future on timeout
                future.cancel(true);
                log.error("Agent '{}' MCP reasoning tool '{}' timed out after {}ms",
                        agentName, mcpToolName, timeout.toMillis());
                return fallbackResult(agentName, "MCP tool '%s' timed out after %dms"
                        .formatted(mcpToolName, timeout.toMillis()));
            }

            // A failed tool result is reported the same way as a timeout: a fallback result with
            // confidence 0.
            if (!result.success()) {
                log.error("Agent '{}' MCP reasoning tool '{}' failed: {}",
                        agentName, mcpToolName, result.errorMessage());
                return fallbackResult(agentName, "MCP tool '%s' failed: %s"
                        .formatted(mcpToolName, result.errorMessage()));
            }

            log.debug("Agent '{}' MCP reasoning tool '{}' returned successfully ({}ms)",
                    agentName, mcpToolName, result.executionTime().toMillis());
            return parseToolResult(result);

        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return fallbackResult(agentName, "Interrupted during MCP tool execution");
        } catch (ExecutionException e) {
            // The underlying cause is reported rather than the ExecutionException wrapper. The
            // wrapper itself is used only when it has no cause.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("Agent '{}' MCP reasoning error: {}", agentName, cause.getMessage(), cause);
            return fallbackResult(agentName, cause.getMessage());
        } catch (Exception e) {
            log.error("Agent '{}' MCP reasoning error: {}", agentName, e.getMessage(), e);
            return fallbackResult(agentName, e.getMessage());
        }
    }

    /**
     * Builds the input map for the MCP reasoning tool.
     * Passes agent context, available tools, and schemas to the MCP tool.
     *
     * @param definition the agent definition
     * @param context    the current event context
     * @return the tool input map
     */
    Map<String, Object> buildToolInput(AgentDefinition definition, Map<String, Object> context) {
        // The map keeps the keys in the order they are inserted below.
        Map<String, Object> input = new LinkedHashMap<>();

        // Agent identity and configuration
        input.put("agent_name", definition.getName());
        input.put("agent_description", definition.getDescription());
        input.put("available_tools", definition.getTools());
        input.put("available_actions", definition.getActions());

        // Tool schemas
        if (definition.getToolSchemas() != null && !definition.getToolSchemas().isEmpty()) {
            input.put("tool_schemas", definition.getToolSchemas());
        }

        // Event context
        input.put("context", context);

        return input;
    }

    /**
     * Parses the MCP tool result into a ReasoningResult.
     * Expected MCP tool output format:
     * <pre>{@code
     * {
     *   "reasoning": "...",
     *   "confidence": 0.85,
     *   "tool_calls": [{"tool": "name", "input": {...}}],
     *   "actions": [{"type": "...", "target": "...", "parameters": {...}, "reason": "..."}]
     * }
     * }</pre>
     *
     * @param result the MCP tool execution result
     * @return the parsed reasoning result
     */
    ReasoningResult parseToolResult(ToolResult result) {
        Object data = result.data();
        // Missing data gives a zero-confidence result with no tool calls or actions.
        if (data == null) {
            return new ReasoningResult("MCP tool returned no data", List.of(), List.of(), 0.0);
        }

        try {
            // A Map payload is used directly. Any other payload is parsed from its string form as
            // a JSON object.
            Map<String, Object> parsed = data instanceof Map<?, ?> mapData
                    ? (Map<String, Object>) mapData
                    : MAPPER.readValue(data.toString(), new TypeReference<Map<String, Object>>() {});

            String reasoning = parsed.getOrDefault("reasoning", "").toString();

            // When the key is absent, confidence defaults to 0.8. A non-numeric value fails the
            // cast, and the whole response falls into the catch below.
            double confidence = 0.8;
            if (parsed.containsKey("confidence")) {
                confidence = ((Number) parsed.get("confidence")).doubleValue();
            }

            List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
            if (parsed.containsKey("tool_calls")) {
                List<Map<String, Object>> tcList = (List<Map<String, Object>>) parsed.get("tool_calls");
                for (Map<String, Object> tc : tcList) {
                    String toolName = (String) tc.get("tool");
                    // Entries without a tool name are dropped. The remaining entries keep their
                    // original order.
                    if (toolName == null || toolName.isBlank()) {
                        log.warn("Skipping tool_call with null/blank tool name in MCP response");
                        continue;
                    }
                    Map<String, Object> input = tc.containsKey("input")
                            ? (Map<String, Object>) tc.get("input") : Map.of();
                    toolCalls.add(new ReasoningResult.ToolCall(toolName, input));
                }
            }

            List<AgentAction> actions = new ArrayList<>();
            if (parsed.containsKey("actions")) {
                List<Map<String, Object>> actionList = (List<Map<String, Object>>) parsed.get("actions");
                for (Map<String, Object> action : actionList) {
                    // Missing fields get these defaults: type "emit_event", target "", empty
                    // parameters, and reason "MCP decision".
                    String type = (String) action.getOrDefault("type", "emit_event");
                    String target = (String) action.getOrDefault("target", "");
                    Map<String, Object> params = action.containsKey("parameters")
                            ? (Map<String, Object>) action.get("parameters") : Map.of();
                    String reason = (String) action.getOrDefault("reason", "MCP decision");
                    actions.add(new AgentAction(type, target, params, reason));
                }
            }

            return new ReasoningResult(reasoning, toolCalls, actions, confidence);

        } catch (Exception e) {
            // A malformed response shape is turned into a zero-confidence result rather than an
            // exception.
            log.warn("Failed to parse MCP tool response: {}", e.getMessage());
            return new ReasoningResult(
                    "MCP tool response parsing failed: " + e.getMessage(),
                    List.of(), List.of(), 0.0);
        }
    }

    /**
     * Every fallback has confidence 0.0 and no tool calls or actions, and its message names the
     * agent.
     */
    private ReasoningResult fallbackResult(String agentName, String error) {
        return new ReasoningResult(
                "MCP reasoning failed for agent '" + agentName + "': " + error,
                List.of(), List.of(), 0.0);
    }

    /**
     * Returns the MCP tool name used for reasoning.
     *
     * @return the reasoning tool name
     */
    public String getMcpToolName() {
        return mcpToolName;
    }

    /**
     * Returns the agent name used for MCP tool invocations.
     *
     * @return the system agent name
     */
    public String getMcpAgent() {
        return mcpAgent;
    }

    /**
     * Returns the timeout for MCP reasoning calls.
     *
     * @return the timeout duration
     */
    public Duration getTimeout() {
        return timeout;
    }
}
