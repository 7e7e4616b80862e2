/*
 * Exposes two tools over one Vonage account: an SMS sender and a text-to-speech caller. initialize
 * reads the configuration once into fields that both tool classes read on every call, so it must
 * run before any tool executes. After shutdown drops the HTTP client, isConnected reports false.
 * SMS requests authenticate with the stored basic credentials, while calls sign a fresh
 * short-lived JWT per request from the application id and RSA key. Both tools share the sender
 * fallback in from and the '+' stripping in number, then post JSON under the configured base URL
 * and map the reply into a small result.
 */
package com.cydato.pulse.mcp;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vonage (Nexmo) MCP plugin — SMS through the Messages API ({@code POST /v1/messages}, API key
 * and secret as basic auth) and text-to-speech phone calls through the Voice API
 * ({@code POST /v1/calls}, a JWT signed with the application's private key).
 */
public final class VonagePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(VonagePlugin.class);
    private static final String DEFAULT_BASE = "https://api.nexmo.com";

    /**
     * Null until initialize runs and again after shutdown; isConnected tests only this field.
     */
    private HttpClient client;
    private String basicAuth;
    /**
     * Starts as an empty string rather than null, so the isEmpty checks in the tools also hold
     * when the value was never configured.
     */
    private String applicationId = "";
    /**
     * Null when no PEM is configured; MakeCallTool then refuses every call while SMS keeps
     * working.
     */
    private RSAPrivateKey privateKey;
    private String fromNumber = "";
    private String baseUrl;

    @Override public String pluginId()    { return "vonage"; }
    @Override public String displayName() { return "Vonage"; }
    @Override public String description() {
        return "Send SMS and place text-to-speech voice calls through Vonage (Nexmo).";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("api_key", "API key", "from the Vonage dashboard", "https://dashboard.nexmo.com/"),
                ConfigField.password("api_secret", "API secret", "https://dashboard.nexmo.com/"),
                new ConfigField("application_id", "Application id (voice calls)", "text", false, "uuid"),
                new ConfigField("private_key", "Application private key PEM (voice calls)", "password", false, ""),
                ConfigField.text("from_number", "Default sender number / id", "E.164, e.g. 14155550100"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String key = PluginHttp.require(config, "api_key");
        String secret = PluginHttp.require(config, "api_secret");
        // The key and secret are required; the application id and private key below are optional
        // and only gate the voice tool.
        this.basicAuth = PluginHttp.basicAuth(key, secret);
        this.applicationId = config.getOrDefault("application_id", "").trim();
        String pem = config.getOrDefault("private_key", "");
        // A blank or absent PEM leaves the key null instead of being parsed, so an SMS-only setup
        // initializes without one.
        this.privateKey = pem == null || pem.isBlank() ? null : PluginHttp.rsaPrivateKey(pem);
        this.fromNumber = config.getOrDefault("from_number", "").trim();
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        this.client = PluginHttp.newClient();
        log.info("Vonage plugin initialized (baseUrl={}, voice={})", baseUrl, privateKey != null);
    }

    @Override public List<McpTool> getTools() { return List.of(new SendSmsTool(), new MakeCallTool()); }

    @Override
    public void shutdown() {
        client = null;
        log.info("Vonage plugin shut down");
    }

    /**
     * A non-empty 'from' parameter wins. An empty or missing one falls back to from_number, which
     * may itself be empty, so both tools still check the result.
     */
    private String from(Map<String, Object> params) {
        String from = PluginHttp.str(params, "from");
        return from.isEmpty() ? fromNumber : from;
    }

    /** Vonage numbers are E.164 without the leading '+'. */
    private static String number(String n) { return n.startsWith("+") ? n.substring(1) : n; }

    private final class SendSmsTool implements McpTool {
        @Override public String name() { return "vonage.send_sms"; }
        @Override public String description() { return "Send an SMS. 'from' falls back to the plugin's from_number."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string", "Recipient number, E.164", true),
                    new ParameterDef("body", "string", "Message text", true),
                    new ParameterDef("from", "string", "Sender number or alphanumeric id", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = PluginHttp.str(params, "to");
            String text = PluginHttp.str(params, "body");
            // 'text' is read as an alias only when 'body' is empty, so callers using the voice
            // tool's parameter name are accepted here too.
            if (text.isEmpty()) text = PluginHttp.str(params, "text");
            String from = from(params);
            // The recipient and text are validated before the sender, and a missing sender gets
            // its own message because it can also be supplied through from_number.
            if (to.isEmpty() || text.isEmpty()) return ToolResult.fail("to and body are required");
            if (from.isEmpty()) return ToolResult.fail("from is required (or configure from_number)");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("message_type", "text");
            body.put("channel", "sms");
            // Both numbers lose a single leading '+', e.g. '+14155550100' becomes '14155550100';
            // an alphanumeric sender id passes through unchanged.
            body.put("to", number(to));
            body.put("from", number(from));
            body.put("text", text);
            try {
                JsonNode n = PluginHttp.tree(PluginHttp.send(client, PluginHttp.json("POST", baseUrl + "/v1/messages", body)
                        .header("Authorization", basicAuth).build(), "Vonage"));
                // A missing message_uuid in the reply becomes an empty string, and 'to' echoes the
                // caller's value, still with any '+'.
                return PluginHttp.okJson(Map.of("message_uuid", n.path("message_uuid").asText(""), "to", to));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class MakeCallTool implements McpTool {
        @Override public String name() { return "vonage.make_call"; }
        @Override public String description() {
            return "Call a phone number and read a message aloud (text-to-speech). Needs application_id and private_key.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string", "Number to call, E.164", true),
                    new ParameterDef("text", "string", "Message to speak", true),
                    new ParameterDef("from", "string", "Caller number (default from_number)", false),
                    new ParameterDef("language", "string", "TTS language (default en-US)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Configuration is checked before any parameter, so without voice credentials every
            // call is refused whatever its input.
            if (privateKey == null || applicationId.isEmpty()) {
                return ToolResult.fail("vonage.make_call needs application_id and private_key in the plugin config");
            }
            String to = PluginHttp.str(params, "to");
            String text = PluginHttp.str(params, "text");
            String from = from(params);
            if (to.isEmpty() || text.isEmpty() || from.isEmpty()) return ToolResult.fail("to, text and from are required");
            String language = PluginHttp.str(params, "language");
            Map<String, Object> talk = new LinkedHashMap<>();
            talk.put("action", "talk");
            talk.put("text", text);
            // An empty or missing language falls back to en-US.
            talk.put("language", language.isEmpty() ? "en-US" : language);
            Map<String, Object> body = new LinkedHashMap<>();
            // 'to' is a one-element list of phone endpoints, while 'from' is a single endpoint
            // object. The NCCO holds only the talk action built above.
            body.put("to", List.of(Map.of("type", "phone", "number", number(to))));
            body.put("from", Map.of("type", "phone", "number", number(from)));
            body.put("ncco", List.of(talk));
            try {
                Instant now = Instant.now();
                // A new token is signed for each call: issued now, valid for 300 seconds, with a
                // random UUID as its id. RSA256 gets only the private key because this side signs
                // and never verifies.
                String jwt = JWT.create().withClaim("application_id", applicationId)
                        .withIssuedAt(now).withExpiresAt(now.plusSeconds(300))
                        .withJWTId(UUID.randomUUID().toString()).sign(Algorithm.RSA256(null, privateKey));
                JsonNode n = PluginHttp.tree(PluginHttp.send(client, PluginHttp.json("POST", baseUrl + "/v1/calls", body)
                        .header("Authorization", "Bearer " + jwt).build(), "Vonage"));
                // uuid and status fall back to empty strings when the reply lacks them.
                return PluginHttp.okJson(Map.of("uuid", n.path("uuid").asText(""), "status", n.path("status").asText("")));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
