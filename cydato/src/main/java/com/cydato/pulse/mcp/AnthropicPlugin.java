package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anthropic MCP plugin — Claude chat completions through the Messages API
 * ({@code POST /v1/messages}). The result carries {@code model} and {@code usage} so the
 * MCP server's cost meter records the tokens.
 */
public final class AnthropicPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AnthropicPlugin.class);
    private static final String DEFAULT_BASE = "https://api.anthropic.com";
    private static final String DEFAULT_MODEL = "claude-sonnet-4-5";
    private static final String API_VERSION = "2023-06-01";

    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    private String defaultModel;

    @Override public String pluginId()    { return "anthropic"; }
    @Override public String displayName() { return "Anthropic Claude"; }
    @Override public String description() {
        return "Chat with Anthropic Claude models (Messages API) for drafting, summarising and reasoning.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("apiKey", "API key (sk-ant-…)", "https://console.anthropic.com/settings/keys"),
                new ConfigField("defaultModel", "Default model (optional)", "text", false, DEFAULT_MODEL),
                new ConfigField("baseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.apiKey = PluginHttp.require(config, "apiKey");
        this.baseUrl = PluginHttp.baseUrl(config, "baseUrl", DEFAULT_BASE);
        String m = config.getOrDefault("defaultModel", "");
        this.defaultModel = m == null || m.isBlank() ? DEFAULT_MODEL : m.trim();
        this.client = PluginHttp.newClient();
        log.info("Anthropic plugin initialized (baseUrl={}, defaultModel={})", baseUrl, defaultModel);
    }

    @Override public List<McpTool> getTools() { return List.of(new ChatTool()); }

    @Override
    public void shutdown() {
        client = null;
        apiKey = null;
        log.info("Anthropic plugin shut down");
    }

    private final class ChatTool implements McpTool {
        @Override public String name() { return "anthropic.chat"; }
        @Override public String description() {
            return "Chat completion with a Claude model. Give either a prompt or a messages array "
                    + "[{role:user|assistant, content}]; an optional system prompt. Returns {model, text, stop_reason, usage}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("prompt", "string", "User prompt (when no messages are given)", false),
                    new ParameterDef("messages", "array", "Conversation [{role, content}]", false),
                    new ParameterDef("system", "string", "System prompt", false),
                    new ParameterDef("model", "string", "Model id (default: the configured default)", false),
                    new ParameterDef("max_tokens", "integer", "Output cap (default 1024)", false),
                    new ParameterDef("temperature", "number", "0..1", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            Object messages = params.get("messages");
            String prompt = PluginHttp.str(params, "prompt");
            if (!(messages instanceof List<?> l && !l.isEmpty())) {
                if (prompt.isEmpty()) return ToolResult.fail("prompt or messages is required");
                messages = List.of(Map.of("role", "user", "content", prompt));
            }
            String model = PluginHttp.str(params, "model");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("model", model.isEmpty() ? defaultModel : model);
            body.put("max_tokens", PluginHttp.intParam(params, "max_tokens", 1024));
            String system = PluginHttp.str(params, "system");
            if (!system.isEmpty()) body.put("system", system);
            if (params.get("temperature") != null) body.put("temperature", PluginHttp.doubleParam(params, "temperature", 1.0));
            body.put("messages", messages);
            try {
                JsonNode n = PluginHttp.tree(PluginHttp.send(client, PluginHttp.json("POST", baseUrl + "/v1/messages", body)
                        .header("x-api-key", apiKey).header("anthropic-version", API_VERSION).build(), "Anthropic"));
                StringBuilder text = new StringBuilder();
                for (JsonNode c : n.path("content")) {
                    if ("text".equals(c.path("type").asText())) text.append(c.path("text").asText());
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("model", n.path("model").asText(String.valueOf(body.get("model"))));
                out.put("text", text.toString());
                out.put("stop_reason", n.path("stop_reason").asText(""));
                out.put("usage", n.has("usage") ? PluginHttp.MAPPER.convertValue(n.get("usage"), Map.class) : Map.of());
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
