package com.cydato.agent.reasoning;

import com.cydato.agent.reasoning.llm.FallbackLlmClient;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.reasoning.mcp.McpReasoningEngine;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.mcp.gateway.ToolGateway;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating {@link ReasoningEngine} instances.
 *
 * <p>Selects between three modes based on config:
 * <ul>
 *   <li><b>rule-based</b> — zero external deps, deterministic {@link RuleBasedReasoningEngine} (default)</li>
 *   <li><b>llm</b> — delegates decisions to a large language model via {@link LlmReasoningEngine}</li>
 *   <li><b>mcp</b> — delegates decisions to a remote agent via MCP tool call</li>
 * </ul>
 *
 * <p>The rule-based engine is used unless another engine is explicitly configured.
 */
public final class ReasoningEngineFactory {

    private static final Logger log = LoggerFactory.getLogger(ReasoningEngineFactory.class);

    private ReasoningEngineFactory() {}

    /**
     * Create a reasoning engine from standalone pipeline config.
     *
     * @param config Full config with agent.reasoning.engine key
     * @return Configured ReasoningEngine
     */
    public static ReasoningEngine create(StreamFlowConfig config) {
        // With a null gateway, a config selecting mcp always throws in createMcpEngine.
        return create(config, null);
    }

    /**
     * Create a reasoning engine from standalone pipeline config, with optional ToolGateway
     * for MCP-based reasoning.
     */
    public static ReasoningEngine create(StreamFlowConfig config, ToolGateway toolGateway) {
        // A missing key means rule-based. Any value other than llm or mcp, compared
        // case-insensitively, also yields rule-based, and this path logs no warning about it.
        String engineType = config.get("agent.reasoning.engine", "rule-based");

        if ("llm".equalsIgnoreCase(engineType)) {
            String provider = config.get("langgraph.default.llm.provider", "anthropic");
            String model = config.get("langgraph.default.llm.model", "claude-sonnet-4-20250514");
            // Both may be null; they are passed to HttpLlmClient.fromEnv as they are.
            String apiKeyEnv = config.get("langgraph.default.llm.api.key.env");
            String baseUrl = config.get("langgraph.default.llm.base.url");
            double temp = config.getDouble("langgraph.default.llm.temperature", 0.0);
            // The builders replace non-positive values with 4096.
            int maxTokens = config.getInt("agent.llm.max.tokens", 4096);
            String fallbackProviders = config.get("agent.reasoning.llm.fallback_providers");

            // A blank fallback list counts as none and takes the single-provider path.
            if (fallbackProviders != null && !fallbackProviders.isBlank()) {
                return createLlmEngineWithFallback(provider, model, apiKeyEnv, baseUrl, temp, maxTokens, fallbackProviders);
            }
            return createLlmEngine(provider, model, apiKeyEnv, baseUrl, temp, maxTokens);
        }

        if ("mcp".equalsIgnoreCase(engineType)) {
            String mcpTool = config.get("agent.reasoning.mcp.tool");
            // The tool name is required and checked in createMcpEngine; the agent defaults to
            // _system.
            String mcpAgent = config.get("agent.reasoning.mcp.agent", "_system");
            return createMcpEngine(toolGateway, mcpTool, mcpAgent);
        }

        log.info("Creating rule-based reasoning engine");
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create a reasoning engine from explicit parameters.
     *
     * @param engineType "rule-based" or "llm"; anything else falls back to rule-based
     * @param provider   LLM provider (only used when engineType = "llm"): "anthropic", "openai"
     * @param model      Model name (only used when engineType = "llm")
     * @param apiKeyEnv  Environment variable for API key (only used when engineType = "llm")
     * @param baseUrl    LLM base URL (only used when engineType = "llm"). Overrides provider default.
     * @param temp       Temperature (only used when engineType = "llm")
     * @param maxTokens  Max tokens (only used when engineType = "llm")
     * @return Configured ReasoningEngine
     */
    public static ReasoningEngine create(String engineType,
                                          String provider, String model, String apiKeyEnv, String baseUrl,
                                          double temp, int maxTokens) {
        if ("llm".equalsIgnoreCase(engineType)) {
            return createLlmEngine(provider, model, apiKeyEnv, baseUrl, temp, maxTokens);
        }
        // Unlike the config path, an unknown type warns before falling back. Null and "mcp" also
        // land here, since this overload takes no gateway.
        if (!"rule-based".equalsIgnoreCase(engineType)) {
            log.warn("Unknown reasoning engine type '{}', falling back to rule-based", engineType);
        }
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create a reasoning engine from a simple type string (convenience for tests/defaults).
     *
     * @param engineType "rule-based", "llm", or "mcp" ("mcp" is rejected, as it needs a ToolGateway)
     * @return Configured ReasoningEngine
     */
    public static ReasoningEngine create(String engineType) {
        if ("llm".equalsIgnoreCase(engineType)) {
            // Fixed defaults with no base URL override.
            return createLlmEngine("anthropic", "claude-sonnet-4-20250514", "ANTHROPIC_API_KEY",
                    null, 0.0, 4096);
        }
        if ("mcp".equalsIgnoreCase(engineType)) {
            throw new IllegalArgumentException(
                    "MCP reasoning engine requires a ToolGateway. Use ReasoningEngineFactory.createMcp(toolGateway, toolName, agent) instead.");
        }
        // Any other value, including null and unknown strings, returns rule-based without a
        // warning.
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create an LLM-based reasoning engine with a pre-built LlmClient.
     *
     * <p>Used when an {@code LlmClient} has already been created, so no
     * HttpLlmClient instance is built here.
     *
     * @param client      Pre-configured LlmClient
     * @param model       LLM model name
     * @param temperature LLM temperature
     * @param maxTokens   Maximum tokens per response
     * @return Configured LlmReasoningEngine backed by the given client
     */
    public static ReasoningEngine createLlm(LlmClient client, String model,
                                             double temperature, int maxTokens) {
        log.info("Creating LLM reasoning engine (model: {}, temp: {})", model, temperature);
        // maxTokens is passed unchanged here; the 4096 substitute for non-positive values applies
        // only in the private builders.
        return new LlmReasoningEngine(client, model, temperature, maxTokens);
    }

    /**
     * Create an MCP-based reasoning engine with a ToolGateway reference.
     *
     * <p>Static convenience method for callers who have a ToolGateway
     * but don't want to construct an McpReasoningEngine directly.
     *
     * @param toolGateway The MCP tool gateway
     * @param mcpToolName Name of the MCP tool implementing reasoning logic
     * @param mcpAgent    Agent name to route the tool call to
     * @return Configured McpReasoningEngine
     */
    public static ReasoningEngine createMcp(ToolGateway toolGateway, String mcpToolName, String mcpAgent) {
        return createMcpEngine(toolGateway, mcpToolName, mcpAgent);
    }

    // ── Private builders ──────────────────────────────────────────────────

    /**
     * Create an LLM engine with ordered fallback providers.
     *
     * @param primaryProvider Primary LLM provider name
     * @param model      Model name
     * @param apiKeyEnv  API key env var for the primary provider
     * @param baseUrl    LLM base URL
     * @param temp       Temperature
     * @param maxTokens  Max tokens
     * @param fallbackProviders Comma-separated fallback provider names (e.g., "openai,mistral")
     * @return Configured LlmReasoningEngine, using a FallbackLlmClient when fallbacks are present
     */
    private static ReasoningEngine createLlmEngineWithFallback(String primaryProvider, String model,
                                                                String apiKeyEnv, String baseUrl, double temp,
                                                                int maxTokens, String fallbackProviders) {
        log.info("Creating LLM reasoning engine with fallback providers: {}", fallbackProviders);

        // List order is priority order: the primary first, then the fallbacks in the order listed.
        List<LlmClient> clients = new ArrayList<>();

        // Primary provider
        LlmClient primary = HttpLlmClient.fromEnv(primaryProvider, apiKeyEnv, baseUrl);
        clients.add(primary);

        // Fallback providers — API key taken from the <PROVIDER>_API_KEY env var
        for (String fallback : fallbackProviders.split(",")) {
            // Empty entries, such as those from "openai,,mistral" or a trailing comma, are
            // skipped.
            String name = fallback.strip();
            if (!name.isEmpty()) {
                // " openai " becomes OPENAI_API_KEY. Fallbacks get no base URL, so the primary's
                // baseUrl override does not carry over to them.
                String envVar = name.toUpperCase() + "_API_KEY";
                LlmClient client = HttpLlmClient.fromEnv(name, envVar, null);
                clients.add(client);
                log.info("Added fallback LLM provider: {} (key env: {})", name, envVar);
            }
        }

        // If every listed fallback was empty, as with ",", the primary client is used directly
        // without a FallbackLlmClient wrapper.
        LlmClient client = clients.size() > 1 ? new FallbackLlmClient(clients) : primary;
        // All clients share one model name, temperature and token limit.
        return new LlmReasoningEngine(client, model, temp, maxTokens > 0 ? maxTokens : 4096);
    }

    private static ReasoningEngine createLlmEngine(String provider, String model,
                                                     String apiKeyEnv, String baseUrl, double temp, int maxTokens) {
        log.info("Creating LLM reasoning engine (provider: {}, model: {}, temp: {})",
                provider, model, temp);

        LlmClient client = HttpLlmClient.fromEnv(provider, apiKeyEnv, baseUrl);
        return new LlmReasoningEngine(client, model, temp, maxTokens > 0 ? maxTokens : 4096);
    }

    private static ReasoningEngine createMcpEngine(ToolGateway toolGateway,
                                                     String mcpToolName, String mcpAgent) {
        // Throws when the engine is built rather than on first use.
        if (toolGateway == null) {
            throw new IllegalStateException(
                    "MCP reasoning engine requires a ToolGateway, but none was provided. " +
                    "Ensure ToolGateway is initialized before creating the reasoning engine.");
        }
        // A blank tool name is rejected the same way as a missing one.
        if (mcpToolName == null || mcpToolName.isBlank()) {
            throw new IllegalStateException(
                    "MCP reasoning engine requires 'agent.reasoning.mcp.tool' to be configured. " +
                    "Set it to the name of the MCP tool that implements reasoning logic.");
        }
        log.info("Creating MCP reasoning engine (tool: {}, agent: {})", mcpToolName, mcpAgent);
        return new McpReasoningEngine(toolGateway, mcpToolName, mcpAgent);
    }
}
