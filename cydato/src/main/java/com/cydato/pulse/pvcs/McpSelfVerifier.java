/*
 * Runs the shared checks from CommonSelfVerifier, then parses the decision's output payload as
 * JSON to find tool calls and adds three MCP checks: whitelist membership, a call-count limit and
 * a match against destructive-name patterns. All results go into one list in that order and are
 * wrapped with AgentType.MCP and the elapsed time. Tool-call extraction catches every exception,
 * so empty, non-JSON or unrecognised output yields no tool calls, and the whitelist and
 * destructive checks then pass. reset only delegates to the common verifier, which holds any
 * state.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP-specific decision guard for agents that use Model Context Protocol tools.
 *
 * <p>Extends common checks with MCP-specific validation:
 * <ol>
 *   <li><strong>Tool whitelist</strong> — only tools from the configured whitelist are allowed</li>
 *   <li><strong>Call frequency</strong> — enforces maxToolCallsPerDecision</li>
 *   <li><strong>Destructive tool gating</strong> — requires confirmation for destructive ops</li>
 * </ol>
 *
 * @see SelfVerifier
 * @see CommonSelfVerifier
 */
public final class McpSelfVerifier implements SelfVerifier {

    private static final Logger log = LoggerFactory.getLogger(McpSelfVerifier.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CommonSelfVerifier common;

    public McpSelfVerifier(CommonSelfVerifier common) {
        this.common = common;
    }

    @Override
    public SelfVerifyResult verify(ContextPassport passport,
                                    PvscExecutor.ExecutionResult decision,
                                    DecisionGuardConfig config) {
        // The timer starts before the common checks, so the reported duration covers them as well
        // as the MCP checks.
        long startNanos = System.nanoTime();

        // Copied into a new ArrayList so the three MCP results can be appended whether or not the
        // list returned by runCommonChecks is mutable.
        List<SelfVerifyResult.CheckResult> checks = new ArrayList<>(
                common.runCommonChecks(passport, decision, config));

        // MCP-specific: extract and validate tool calls from output
        byte[] output = decision.outputPayload();
        // A null or empty payload is handled inside extractToolCalls and gives an empty list.
        List<ToolCall> toolCalls = extractToolCalls(output);

        checks.add(checkToolWhitelist(toolCalls, config));
        checks.add(checkCallFrequency(toolCalls, config));
        checks.add(checkDestructiveTools(toolCalls, config));

        long durationNanos = System.nanoTime() - startNanos;
        return SelfVerifyResult.withFailures(checks, AgentType.MCP, durationNanos);
    }

    /**
     * Verifies that all tool calls in the output are whitelisted.
     */
    private SelfVerifyResult.CheckResult checkToolWhitelist(List<ToolCall> toolCalls,
                                                              DecisionGuardConfig config) {
        // An empty whitelist passes rather than denying every tool, so enforcement needs both the
        // flag and at least one allowed name.
        if (!config.toolWhitelistEnforced() || config.toolWhitelist().isEmpty()) {
            return SelfVerifyResult.CheckResult.pass("tool_whitelist",
                    "Whitelist not enforced or empty");
        }

        if (toolCalls.isEmpty()) {
            return SelfVerifyResult.CheckResult.pass("tool_whitelist", "No tool calls detected");
        }

        Set<String> whitelist = config.toolWhitelist();
        List<String> unauthorized = new ArrayList<>();

        // Names are matched exactly and case-sensitively, and duplicates are kept, so two calls to
        // the same unlisted tool appear twice in the failure message.
        for (ToolCall call : toolCalls) {
            if (!whitelist.contains(call.name())) {
                unauthorized.add(call.name());
            }
        }

        if (!unauthorized.isEmpty()) {
            return SelfVerifyResult.CheckResult.fail("tool_whitelist",
                    "Unauthorized tool(s): " + String.join(", ", unauthorized)
                            + " (allowed: " + String.join(", ", whitelist) + ")");
        }

        return SelfVerifyResult.CheckResult.pass("tool_whitelist",
                "All " + toolCalls.size() + " tool calls authorized");
    }

    /**
     * Verifies that the number of tool calls does not exceed the configured maximum.
     */
    private SelfVerifyResult.CheckResult checkCallFrequency(List<ToolCall> toolCalls,
                                                              DecisionGuardConfig config) {
        int max = config.maxToolCallsPerDecision();
        // The limit is inclusive: with max=3, three calls pass and four fail.
        if (toolCalls.size() > max) {
            return SelfVerifyResult.CheckResult.fail("call_frequency",
                    "Too many tool calls: " + toolCalls.size() + " (max=" + max + ")");
        }
        return SelfVerifyResult.CheckResult.pass("call_frequency",
                "Tool calls: " + toolCalls.size() + "/" + max);
    }

    /**
     * Checks whether any tool calls match destructive patterns and require confirmation.
     */
    private SelfVerifyResult.CheckResult checkDestructiveTools(List<ToolCall> toolCalls,
                                                                 DecisionGuardConfig config) {
        if (!config.confirmDestructiveTools()) {
            return SelfVerifyResult.CheckResult.pass("destructive_tools", "Check disabled");
        }

        if (toolCalls.isEmpty()) {
            return SelfVerifyResult.CheckResult.pass("destructive_tools", "No tool calls");
        }

        // An empty pattern set matches nothing, so the check then passes even when confirmation is
        // enabled.
        Set<String> patterns = config.destructiveToolPatterns();
        List<String> destructive = new ArrayList<>();

        for (ToolCall call : toolCalls) {
            // Matching is a case-insensitive substring test, so a pattern "delete" flags a tool
            // named "bulkDelete_files".
            String lowerName = call.name().toLowerCase();
            for (String pattern : patterns) {
                if (lowerName.contains(pattern.toLowerCase())) {
                    destructive.add(call.name());
                    // Stops at the first matching pattern so each call is listed once even when
                    // several patterns match it.
                    break;
                }
            }
        }

        if (!destructive.isEmpty()) {
            return SelfVerifyResult.CheckResult.fail("destructive_tools",
                    "Destructive tool(s) require confirmation: "
                            + String.join(", ", destructive));
        }

        return SelfVerifyResult.CheckResult.pass("destructive_tools", "No destructive tools detected");
    }

    /**
     * Simple tool call extracted from output payload.
     */
    record ToolCall(String name, String arguments) {}

    /**
     * Extracts tool call names and arguments from the agent's output JSON.
     * <p>
     * Looks for common patterns:
     * <ul>
     *   <li>{@code {"tool_calls": [{"name": "...", "arguments": {...}}]}}</li>
     *   <li>{@code {"tool": "...", "arguments": {...}}}</li>
     *   <li>{@code {"tool_name": "..."}}</li>
     * </ul>
     */
    static List<ToolCall> extractToolCalls(byte[] output) {
        List<ToolCall> calls = new ArrayList<>();
        if (output == null || output.length == 0) {
            return calls;
        }

        try {
            String json = new String(output, StandardCharsets.UTF_8);
            JsonNode root = MAPPER.readTree(json);

            // Pattern 1: {"tool_calls": [{"name": "...", "arguments": {...}}]}
            JsonNode toolCallsNode = root.get("tool_calls");
            // This form takes priority and returns even for an empty array, so "tool" and
            // "tool_name" keys beside "tool_calls" are ignored. A missing name becomes "unknown",
            // which the whitelist check judges like any other name.
            if (toolCallsNode != null && toolCallsNode.isArray()) {
                for (JsonNode callNode : toolCallsNode) {
                    String name = callNode.has("name") ? callNode.get("name").asText() : "unknown";
                    // Arguments are kept as their JSON text, and "{}" stands in when absent.
                    String args = callNode.has("arguments") ? callNode.get("arguments").toString() : "{}";
                    calls.add(new ToolCall(name, args));
                }
                return calls;
            }

            // Pattern 2: {"tool": "...", "arguments": {...}}
            JsonNode toolNode = root.get("tool");
            // "tool" must be a JSON string; any other type falls through to the "tool_name" form.
            if (toolNode != null && toolNode.isTextual()) {
                String name = toolNode.asText();
                String args = root.has("arguments") ? root.get("arguments").toString() : "{}";
                calls.add(new ToolCall(name, args));
                return calls;
            }

            // Pattern 3: {"tool_name": "..."}
            JsonNode toolNameNode = root.get("tool_name");
            if (toolNameNode != null && toolNameNode.isTextual()) {
                // This form carries no arguments, so "{}" is recorded.
                calls.add(new ToolCall(toolNameNode.asText(), "{}"));
            }

        } catch (Exception e) {
            // A parse failure is logged only at debug level, and whatever calls were collected
            // before it are still returned.
            log.debug("No tool calls extracted from output: {}", e.getMessage());
        }

        return calls;
    }

    /**
     * Clears state only through the shared verifier; this class keeps none of its own between
     * calls.
     */
    public void reset() {
        common.reset();
    }
}
