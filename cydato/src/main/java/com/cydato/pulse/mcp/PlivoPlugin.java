/*
 * Exposes Plivo messaging and voice as a plugin of six tools: five turn a parameter map into one
 * HTTP call to Plivo's REST API, and one builds voice XML locally; each wraps its outcome in a
 * JSON envelope. initialize must run first. It validates the config, derives the Basic auth header
 * and creates the HttpClient, and isConnected gates the network tools on that state. The network
 * tools share the same helpers: req for the URL and headers, formEncode for POST bodies, exec for
 * status handling and parseJson for replies. They then copy selected reply fields into
 * buildEnvelope. shutdown clears the client and token, so later network calls return a failure
 * without sending anything.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS / WhatsApp / outbound voice via the Plivo REST API.
 *
 * <p><b>Tools:</b>
 * <ul>
 *   <li>{@code plivo.send_sms} — outbound SMS</li>
 *   <li>{@code plivo.send_whatsapp} — outbound WhatsApp Business</li>
 *   <li>{@code plivo.dial_outbound} — outbound voice call, returns
 *       the Plivo call_uuid</li>
 *   <li>{@code plivo.build_voice_xml} — generate Plivo XML for
 *       inbound-voice responses (Play / Speak / GetSpeech / Hangup / Dial)</li>
 *   <li>{@code plivo.lookup_number} — number validation + carrier</li>
 *   <li>{@code plivo.recording_url} — fetch a call recording's public URL</li>
 * </ul>
 *
 * <p><b>Auth:</b> HTTP Basic with {@code Auth ID : Auth Token} on
 * every request.
 */
public final class PlivoPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PlivoPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout in initialize and as the per-request timeout that
     * req sets on every request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final String DEFAULT_BASE = "https://api.plivo.com";

    /**
     * Null until initialize succeeds and null again after shutdown; isConnected tests it, so the
     * network tools refuse to run outside that window.
     */
    private HttpClient client;
    private String authId;
    private String authToken;
    /**
     * Used whenever a tool call omits 'from'; initialize rejects an empty value.
     */
    private String defaultFrom;
    /**
     * Kept without a trailing slash, because every request path appended to it starts with '/'.
     */
    private String baseUrl;
    /**
     * Built once in initialize, sent by req on every request and cleared by shutdown.
     */
    private String authHeader; // "Basic " + base64(authId:authToken)

    @Override public String pluginId()    { return "plivo"; }
    @Override public String displayName() { return "Plivo (SMS / Voice / WhatsApp)"; }

    @Override
    public String description() {
        return "Send SMS / WhatsApp, dial outbound calls, build inbound-voice XML responses, "
             + "and look up phone numbers via the Plivo REST API. Drop-in alternative to Twilio "
             + "with very similar XML semantics and lower per-message pricing at scale.";
    }

    @Override
    public boolean isConnected() {
        // Both checks matter: if a later initialize fails validation, authToken has already been
        // overwritten while the earlier client survives, and the blank check then reports not
        // connected.
        return client != null && authToken != null && !authToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // api_base_url uses the explicit constructor with false and DEFAULT_BASE; initialize
        // separately falls back to DEFAULT_BASE when the value is blank.
        return List.of(
                ConfigField.text("auth_id",     "Auth ID",
                        "From console.plivo.com → Dashboard → Account → Auth ID"),
                ConfigField.password("auth_token", "Auth Token"),
                ConfigField.text("from_number", "Default 'From' number",
                        "E.164 format: +15551234567 — your Plivo number, used when a tool call omits 'from'"),
                new ConfigField("api_base_url", "API base URL (optional — override for tests / regional endpoints)",
                        "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // trim maps a missing key or null to "", so the checks below compare against empty strings
        // rather than null.
        this.authId        = trim(config.get("auth_id"));
        this.authToken     = config.getOrDefault("auth_token", "").trim();
        this.defaultFrom   = trim(config.get("from_number"));
        String base        = trim(config.get("api_base_url"));
        this.baseUrl       = base.isEmpty() ? DEFAULT_BASE : stripTrailingSlash(base);

        // The fields are assigned before these checks, so a failing call still overwrites them;
        // the header and client are only built once all three checks pass.
        if (authId.isEmpty())    throw new IllegalArgumentException("auth_id is required");
        if (authToken.isEmpty()) throw new IllegalArgumentException("auth_token is required");
        if (defaultFrom.isEmpty()) throw new IllegalArgumentException(
                "from_number is required — your Plivo phone number in E.164 format");

        // HTTP Basic with authId:authToken.
        this.authHeader = "Basic " + Base64.getEncoder()
                .encodeToString((authId + ":" + authToken).getBytes(StandardCharsets.UTF_8));

        // NORMAL follows redirects except from HTTPS to HTTP; connectTimeout bounds only opening
        // the connection, while req sets the timeout for the whole exchange.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Logs the base URL, ID and number but neither the token nor the header.
        log.info("Plivo plugin initialised (base={}, authId={}, from={})",
                baseUrl, authId, defaultFrom);
    }

    @Override
    public List<McpTool> getTools() {
        // Each call builds fresh tool objects; as inner classes they read the plugin's current
        // fields (client, authId, defaultFrom) at execute time, so a re-initialize is seen by
        // tools obtained earlier.
        return List.of(new SendSmsTool(),
                       new SendWhatsAppTool(),
                       new DialOutboundTool(),
                       new BuildVoiceXmlTool(),
                       new LookupNumberTool(),
                       new RecordingUrlTool());
    }

    @Override
    public void shutdown() {
        // Clearing the token makes isConnected false, so the network tools return a failure
        // instead of calling send on a null client; build_voice_xml has no such check and keeps
        // working.
        this.client = null;
        this.authToken = null;
        this.authHeader = null;
        log.info("Plivo plugin shut down");
    }

    // ── HTTP helpers ─────────────────────────────────────────────────

    private HttpRequest.Builder req(String path) {
        // Every path passed in starts with "/v1/Account/", which relies on baseUrl having no
        // trailing slash; callers add the method, the body and any Content-Type before build().
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /**
     * Sends synchronously and returns the raw body for any status below 400. For 400 and above it
     * throws a RuntimeException that joins the status, a hint for known codes, and either the
     * upstream error text or the whole body. Each tool's catch turns that message into a failed
     * ToolResult.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // e.g. a 422 whose JSON has error "invalid dst" gives "Plivo API error 422 (validation
            // error — check src / dst are E.164 numbers): invalid dst"; a code with no case, such
            // as 500, gets an empty hint.
            String hint = switch (res.statusCode()) {
                case 401, 403 -> " (wrong Auth ID or Auth Token — re-check both on console.plivo.com)";
                case 404      -> " (resource not found — number, recording or account path is wrong)";
                case 422      -> " (validation error — check src / dst are E.164 numbers)";
                case 429      -> " (rate limited — Plivo enforces per-second + per-minute caps)";
                case 405      -> " (method not allowed — likely sub_account / billing constraint)";
                default -> "";
            };
            String upstream = extractError(res.body());
            throw new RuntimeException("Plivo API error " + res.statusCode() + hint + ": "
                    + (upstream.isEmpty() ? res.body() : upstream));
        }
        return res.body();
    }

    /**
     * Parses the body as a JSON object and returns the first non-blank string among error, message
     * and api_id, in that order. A non-JSON body, a JSON array, or values that aren't strings all
     * yield "", which makes exec fall back to the raw body.
     */
    private static String extractError(String body) {
        try {
            Map<String, Object> parsed = MAPPER.readValue(body, new TypeReference<>() {});
            for (String key : new String[]{"error", "message", "api_id"}) {
                Object v = parsed.get(key);
                if (v instanceof String s && !s.isBlank()) return s;
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Compose an {@code application/x-www-form-urlencoded} body,
     * skipping null or empty values.
     */
    private static String formEncode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Skipping empty values lets callers put optional fields without checking them, e.g.
            // {src=+1555, dst=a<b, note=""} encodes to src=%2B1555&dst=a%3Cb.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            // The separator is only written once a pair has been emitted, so a skipped leading
            // entry leaves no stray '&'.
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Wraps a tool result in the fixed shape every tool returns: the reasoning text, confidence
     * 1.0, an empty tool_calls list and exactly one emit_event action carrying the payload and
     * reason. LinkedHashMap keeps keys in insertion order in the JSON, and payload values may be
     * null.
     */
    private static String buildEnvelope(String reasoning, String reason,
                                          Map<String, Object> payload) throws Exception {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("reasoning", reasoning);
        envelope.put("confidence", 1.0);
        envelope.put("tool_calls", List.of());
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "emit_event");
        action.put("parameters", payload);
        action.put("reason", reason);
        envelope.put("actions", List.of(action));
        return MAPPER.writeValueAsString(envelope);
    }

    /**
     * Any parse failure becomes an empty map, so callers' parsed.get calls return null. The
     * payload then carries null fields instead of the tool failing after Plivo has already
     * answered with a success status.
     */
    private static Map<String, Object> parseJson(String body) {
        try {
            return MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }
    /**
     * Loops, so any number of trailing slashes is removed, e.g. "a//" becomes "a".
     */
    private static String stripTrailingSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Any value goes through String.valueOf and is trimmed, so the number 42 becomes "42" and null
     * becomes "".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v).trim(); }

    @SuppressWarnings("unchecked")
    private static List<String> asStringList(Object v) {
        if (v == null) return List.of();
        if (v instanceof List<?> l) {
            return l.stream().filter(Objects::nonNull).map(Object::toString).toList();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) return List.of();
        return List.of(s.split("\\s*,\\s*"));
    }

    /**
     * Precedence is argument order; returns "" when nothing qualifies, which the tools then treat
     * as a missing value.
     */
    private static String firstNonBlank(String... candidates) {
        for (String c : candidates) if (c != null && !c.isBlank()) return c;
        return "";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> nestedPayload(Map<String, Object> params) {
        Object ctx = params.get("context");
        if (ctx instanceof Map<?, ?> ctxMap) {
            Object payload = ctxMap.get("payload_json");
            // The cast is unchecked: keys are taken to be strings, and callers only call get with
            // string keys.
            if (payload instanceof Map<?, ?> m) return (Map<String, Object>) m;
            if (payload instanceof String s) {
                try {
                    return MAPPER.readValue(s, new TypeReference<>() {});
                } catch (Exception ignored) {
                    return Map.of();
                }
            }
        }
        return Map.of();
    }

    // ── Tool: plivo.send_sms ─────────────────────────────────────────

    final class SendSmsTool implements McpTool {
        @Override public String name()        { return "plivo.send_sms"; }
        @Override public String description() {
            return "Send an SMS via Plivo. 'to' must be E.164 (+15551234567); multiple recipients "
                 + "can be passed as a comma-separated string and the plugin joins them with '<' "
                 + "(Plivo's batch separator, max 25 per call). 'from' falls back to the plugin's "
                 + "from_number when omitted.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",   "string",
                            "Recipient E.164, or comma-separated list of up to 25 E.164 numbers (Plivo's batch limit per call)", false),
                    new ParameterDef("body", "string",
                            "Message body (max 1600 chars)", false),
                    new ParameterDef("from", "string",
                            "Sender number (falls back to plugin from_number)", false),
                    new ParameterDef("context", "object",
                            "Upstream MCP context — auto-extracts 'to' from context.payload_json.phone / to / recipient when not set directly. Direct params win.",
                            false));
        }
        /**
         * Shares doSend with the WhatsApp tool; false selects the SMS channel.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            return doSend(params, false);
        }
    }

    // ── Tool: plivo.send_whatsapp ────────────────────────────────────

    final class SendWhatsAppTool implements McpTool {
        @Override public String name()        { return "plivo.send_whatsapp"; }
        @Override public String description() {
            return "Send a WhatsApp message via Plivo's WhatsApp Business channel. Pre-req: the "
                 + "from_number must be registered with Plivo + Meta as a WhatsApp Business sender "
                 + "(separate onboarding from SMS — see Plivo's WhatsApp activation guide).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",   "string", "Recipient E.164", false),
                    new ParameterDef("body", "string", "Message body",    false),
                    new ParameterDef("from", "string",
                            "WhatsApp-registered Plivo number (falls back to from_number)", false),
                    new ParameterDef("context", "object",
                            "Upstream MCP context — same extraction rules as send_sms.", false));
        }
        /**
         * true makes doSend add type=whatsapp to the form and label the result's channel as
         * whatsapp.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            return doSend(params, true);
        }
    }

    /**
     * Resolves recipient, body and sender, form-encodes them, POSTs to the account's Message
     * endpoint and returns Plivo's identifiers in an envelope. Validation failures return a fail
     * result without any HTTP call. Transport errors and error statuses are caught and returned as
     * fail results carrying exec's message.
     */
    private McpTool.ToolResult doSend(Map<String, Object> params, boolean whatsapp) {
        if (!isConnected()) return McpTool.ToolResult.fail("Plivo plugin not initialised");

        // 'to' precedence is the direct param, then payload phone, to and recipient, e.g. a
        // context payload of {to:+1666} with no direct 'to' resolves to +1666.
        Map<String, Object> ctx = nestedPayload(params);
        String to   = firstNonBlank(asString(params.get("to")),
                asString(ctx.get("phone")), asString(ctx.get("to")), asString(ctx.get("recipient")));
        String body = asString(params.get("body"));
        // A per-call 'from' overrides the configured number.
        String from = firstNonBlank(asString(params.get("from")), defaultFrom);
        if (to.isEmpty())   return McpTool.ToolResult.fail("'to' is required (E.164, or nested context.payload_json.phone)");
        if (body.isEmpty()) return McpTool.ToolResult.fail("'body' is required");
        if (from.isEmpty()) return McpTool.ToolResult.fail(
                "'from' is required — set plugin from_number or pass 'from' per call");

        // Multiple recipients are joined with '<' on `dst`.
        List<String> recipients = asStringList(to);
        // e.g. "+1555, +1666" becomes dst "+1555<+1666"; if splitting yields nothing, as for an
        // input made only of commas, the raw string is sent as given.
        String dst = recipients.isEmpty() ? to : String.join("<", recipients);
        // The cap is checked on the parsed count and also applies to WhatsApp sends, since both
        // tools share this path.
        if (recipients.size() > 25) {
            return McpTool.ToolResult.fail("Plivo allows at most 25 recipients per send_sms call; got "
                    + recipients.size());
        }

        // Insertion order fixes the field order in the body; src, dst and text are the names sent
        // to Plivo, distinct from the tool's from, to and body.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("src", from);
        form.put("dst", dst);
        form.put("text", body);
        if (whatsapp) form.put("type", "whatsapp");

        try {
            // authId is URL-encoded so that its characters stay within a single path segment.
            String path = "/v1/Account/"
                    + URLEncoder.encode(authId, StandardCharsets.UTF_8) + "/Message/";
            String response = exec(req(path)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
                    .build());

            // The payload combines fields read from Plivo's reply with the values actually sent;
            // 'to' is the joined dst, not the caller's original string.
            Map<String, Object> parsed = parseJson(response);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("message_uuid", parsed.get("message_uuid"));
            payload.put("api_id",       parsed.get("api_id"));
            payload.put("message",      parsed.get("message"));
            payload.put("to",           dst);
            payload.put("from",         from);
            payload.put("channel",      whatsapp ? "whatsapp" : "sms");

            log.info("plivo.send_{}: api_id={} to={}",
                    whatsapp ? "whatsapp" : "sms", parsed.get("api_id"), dst);
            return McpTool.ToolResult.ok(buildEnvelope(
                    "Plivo " + (whatsapp ? "WhatsApp" : "SMS") + " dispatched",
                    "Plivo delivery queued", payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("Plivo send failed: " + e.getMessage());
        }
    }

    // ── Tool: plivo.dial_outbound ────────────────────────────────────

    final class DialOutboundTool implements McpTool {
        @Override public String name()        { return "plivo.dial_outbound"; }
        @Override public String description() {
            return "Place an outbound voice call via Plivo. When the callee answers, Plivo fetches "
                 + "the answer_url and follows the Plivo XML returned (use plivo.build_voice_xml to "
                 + "generate it). 'from' falls back to the plugin's from_number when omitted.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",      "string", "Destination E.164 number", true),
                    new ParameterDef("answer_url", "string",
                            "HTTPS URL Plivo fetches on answer — must return Plivo XML", true),
                    new ParameterDef("from",    "string",
                            "Caller ID (falls back to plugin from_number); must be a verified Plivo number or one of your rented numbers", false),
                    new ParameterDef("answer_method", "string",
                            "HTTP verb Plivo uses to fetch answer_url — GET (default) or POST", false),
                    new ParameterDef("hangup_url", "string",
                            "URL Plivo POSTs to after call completion (CDR webhook)", false),
                    new ParameterDef("ring_timeout", "number",
                            "Seconds Plivo rings before giving up (default 45, max 120)", false),
                    new ParameterDef("context", "object",
                            "Upstream MCP context — auto-extracts 'to' from context.payload_json.phone when not set directly.", false));
        }
        /**
         * Follows the same resolve-then-validate pattern as doSend, but requires answer_url, sends
         * a single 'to' without splitting it, POSTs to the Call endpoint, and adds optional
         * settings only when they are supplied.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Plivo plugin not initialised");

            Map<String, Object> ctx = nestedPayload(params);
            String to   = firstNonBlank(asString(params.get("to")),
                    asString(ctx.get("phone")), asString(ctx.get("to")), asString(ctx.get("recipient")));
            String answerUrl = asString(params.get("answer_url"));
            String from = firstNonBlank(asString(params.get("from")), defaultFrom);
            if (to.isEmpty())       return ToolResult.fail("'to' is required");
            if (answerUrl.isEmpty()) return ToolResult.fail("'answer_url' is required");
            if (from.isEmpty())     return ToolResult.fail(
                    "'from' is required — set plugin from_number or pass 'from' per call");

            Map<String, String> form = new LinkedHashMap<>();
            form.put("from", from);
            form.put("to",   to);
            form.put("answer_url", answerUrl);

            String method = asString(params.get("answer_method"));
            // Uppercased, so "post" is sent as POST; no other check of the verb happens here.
            if (!method.isEmpty()) form.put("answer_method", method.toUpperCase());
            String hangupUrl = asString(params.get("hangup_url"));
            if (!hangupUrl.isEmpty()) form.put("hangup_url", hangupUrl);
            Object ringTimeout = params.get("ring_timeout");
            // A numeric value is truncated, e.g. 30.9 becomes "30". A string is passed on trimmed
            // with no range check, and any other type is dropped, so no ring_timeout field is
            // sent.
            if (ringTimeout instanceof Number n) form.put("ring_timeout", String.valueOf(n.intValue()));
            else if (ringTimeout instanceof String s && !s.isBlank()) form.put("ring_timeout", s.trim());

            try {
                String path = "/v1/Account/"
                        + URLEncoder.encode(authId, StandardCharsets.UTF_8) + "/Call/";
                String response = exec(req(path)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
                        .build());

                // request_uuid and call_uuid are copied straight from the reply; absent keys or an
                // unparsable body leave them null.
                Map<String, Object> parsed = parseJson(response);
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("request_uuid", parsed.get("request_uuid"));
                payload.put("call_uuid",    parsed.get("call_uuid"));
                payload.put("api_id",       parsed.get("api_id"));
                payload.put("message",      parsed.get("message"));
                payload.put("from",         from);
                payload.put("to",           to);

                log.info("plivo.dial_outbound: request_uuid={} to={} answer_url={}",
                        parsed.get("request_uuid"), to, answerUrl);
                return ToolResult.ok(buildEnvelope(
                        "Plivo outbound call placed to " + to, "Plivo dial queued", payload));
            } catch (Exception e) {
                return ToolResult.fail("Plivo dial_outbound failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: plivo.build_voice_xml (Plivo XML response helper) ──────

    /**
     * Builds Plivo XML using {@code <Speak>} and {@code <GetSpeech>}
     * (Plivo's counterparts to Twilio's {@code <Say>} and {@code <Gather>}).
     */
    final class BuildVoiceXmlTool implements McpTool {
        @Override public String name()        { return "plivo.build_voice_xml"; }
        @Override public String description() {
            return "Build the Plivo XML response for an inbound voice webhook. Plays an audio URL, "
                 + "optionally <GetSpeech>s the next caller utterance OR <Hangup>s OR <Dial>s a "
                 + "human transfer number. Same modes as twilio.build_voice_twiml with Plivo's "
                 + "verb names (<Speak> instead of <Say>, <GetSpeech> instead of <Gather>).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("audio_url", "string",
                            "Public-fetch HTTPS URL of the synthesized response. Plivo fetches "
                          + "server-side, so it must not be behind auth. Skip when 'transfer_to' is set.", false),
                    new ParameterDef("end_call", "boolean",
                            "true → append <Hangup/> after the audio plays; false → <GetSpeech/> "
                          + "the next caller utterance. Default false.", false),
                    new ParameterDef("transfer_to", "string",
                            "If set, generate a <Dial> instead of <Play>+<GetSpeech> — transfers "
                          + "the live call to this E.164 number (escalation path).", false),
                    new ParameterDef("language", "string",
                            "BCP-47 locale for <GetSpeech> speech recognition (en-US default; "
                          + "fr-FR / es-ES / de-DE / etc.).", false),
                    new ParameterDef("gather_timeout", "number",
                            "Seconds to wait for a caller reply before hanging up. Default 10. "
                          + "Plivo caps at 30.", false),
                    new ParameterDef("speech_hints", "string",
                            "Comma-separated phrases to bias Plivo's speech recognition (product "
                          + "names, jargon).", false),
                    new ParameterDef("intro_text", "string",
                            "Plain-text fallback spoken by Plivo's native voice if audio_url is "
                          + "omitted. Useful for the call's first turn (greeting before TTS spins up).", false),
                    new ParameterDef("voice", "string",
                            "Plivo voice for intro_text — WOMAN (default) / MAN / Polly.* for "
                          + "Amazon Polly voices. Ignored when audio_url is set.", false));
        }
        /**
         * Pure string assembly with no HTTP call and no isConnected check, so it works before
         * initialize. There are three modes: transfer (optional Speak, then Dial), play_and_hangup
         * (Play or Speak, then Hangup) and play_and_gather (Play or Speak, GetSpeech, an apology
         * Speak, then Hangup).
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String audioUrl     = asString(params.get("audio_url"));
            String transferTo   = asString(params.get("transfer_to"));
            String introText    = asString(params.get("intro_text"));
            boolean endCall     = asBool(params.get("end_call"), false);
            String language     = firstNonBlank(asString(params.get("language")), "en-US");
            String voice        = firstNonBlank(asString(params.get("voice")), "WOMAN");
            String hints        = asString(params.get("speech_hints"));
            // Clamped to 1..30: e.g. 45 becomes 30, 0 or a negative becomes 1, and a non-numeric
            // string falls back to 10.
            int gatherTimeout   = asInt(params.get("gather_timeout"), 10);
            if (gatherTimeout < 1)  gatherTimeout = 1;
            if (gatherTimeout > 30) gatherTimeout = 30;

            StringBuilder xml = new StringBuilder(256);
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>");

            // Transfer takes precedence: audio_url, end_call, speech_hints and the gather timeout
            // are ignored in this branch, and only intro_text may come before the Dial.
            if (!transferTo.isEmpty()) {
                if (!introText.isEmpty()) {
                    xml.append("<Speak voice=\"").append(xmlEscape(voice))
                            .append("\" language=\"").append(xmlEscape(language))
                            .append("\">").append(xmlEscape(introText)).append("</Speak>");
                }
                xml.append("<Dial>").append(xmlEscape(transferTo)).append("</Dial>");
            } else {
                // audio_url wins over intro_text; with neither, the tool returns a failure and
                // discards the partial XML.
                if (!audioUrl.isEmpty()) {
                    xml.append("<Play>").append(xmlEscape(audioUrl)).append("</Play>");
                } else if (!introText.isEmpty()) {
                    xml.append("<Speak voice=\"").append(xmlEscape(voice))
                            .append("\" language=\"").append(xmlEscape(language))
                            .append("\">").append(xmlEscape(introText)).append("</Speak>");
                } else {
                    return ToolResult.fail(
                            "Need audio_url or intro_text — Plivo XML must speak something before "
                          + "gathering / hanging up.");
                }

                if (endCall) {
                    xml.append("<Hangup/>");
                } else {
                    // GetSpeech is written self-closing, so nothing is nested in it; the apology
                    // Speak and the Hangup are the verbs that follow it in the document.
                    xml.append("<GetSpeech timeout=\"").append(gatherTimeout)
                            .append("\" language=\"").append(xmlEscape(language))
                            .append("\"");
                    if (!hints.isEmpty()) {
                        xml.append(" hints=\"").append(xmlEscape(hints)).append("\"");
                    }
                    xml.append("/>");
                    // The apology uses the same voice and language attributes that intro_text
                    // would get.
                    xml.append("<Speak voice=\"").append(xmlEscape(voice))
                            .append("\" language=\"").append(xmlEscape(language))
                            .append("\">")
                            .append(xmlEscape("Sorry, we didn't catch that. Please call again."))
                            .append("</Speak>");
                    xml.append("<Hangup/>");
                }
            }
            xml.append("</Response>");

            // Every interpolated value except the int gatherTimeout went through xmlEscape, so
            // intro_text "a&b" appears as a&amp;b inside the element.
            String plivoXml = xml.toString();
            // Only the JSON serialization in buildEnvelope can throw inside this block.
            try {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("xml",         plivoXml);
                payload.put("contentType", "application/xml");
                // The mode mirrors the branch taken: transfer whenever transfer_to is set,
                // otherwise end_call chooses between hangup and gather.
                payload.put("mode",        !transferTo.isEmpty() ? "transfer"
                        : endCall ? "play_and_hangup" : "play_and_gather");

                log.info("plivo.build_voice_xml: mode={}, language={}, transfer={}",
                        payload.get("mode"), language, transferTo.isEmpty() ? "(none)" : transferTo);
                return ToolResult.ok(buildEnvelope(
                        "Built Plivo XML for " + payload.get("mode"),
                        "Plivo voice XML response", payload));
            } catch (Exception e) {
                return ToolResult.fail("plivo.build_voice_xml failed: " + e.getMessage());
            }
        }

        /**
         * Accepts a real Boolean, or case-insensitive true/yes/1 and false/no/0; anything else,
         * such as "maybe", returns the fallback rather than failing.
         */
        private boolean asBool(Object v, boolean fallback) {
            if (v == null) return fallback;
            if (v instanceof Boolean b) return b;
            String s = String.valueOf(v).trim().toLowerCase();
            if (s.equals("true") || s.equals("yes") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("no") || s.equals("0")) return false;
            return fallback;
        }

        /**
         * Numbers are truncated through intValue (12.7 gives 12); strings that Integer.parseInt
         * rejects, such as "ten" or "12.5", return the fallback.
         */
        private int asInt(Object v, int fallback) {
            if (v == null) return fallback;
            if (v instanceof Number n) return n.intValue();
            try { return Integer.parseInt(String.valueOf(v).trim()); }
            catch (Exception ignored) { return fallback; }
        }

        /**
         * Replaces the five XML special characters, so the text can sit in element content or a
         * double-quoted attribute without ending it, e.g. Tom & "Jerry" becomes Tom &amp;
         * &quot;Jerry&quot;.
         */
        private String xmlEscape(String s) {
            if (s == null) return "";
            StringBuilder out = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<' -> out.append("&lt;");
                    case '>' -> out.append("&gt;");
                    case '&' -> out.append("&amp;");
                    case '"' -> out.append("&quot;");
                    case '\'' -> out.append("&apos;");
                    default   -> out.append(c);
                }
            }
            return out.toString();
        }
    }

    // ── Tool: plivo.lookup_number ────────────────────────────────────

    final class LookupNumberTool implements McpTool {
        @Override public String name()        { return "plivo.lookup_number"; }
        @Override public String description() {
            return "Validate and enrich a phone number via Plivo's Lookup API. Returns the canonical "
                 + "E.164 form, country, carrier and line type (mobile / landline / voip).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("phone", "string",
                    "Phone number in E.164 (+15551234567) — Plivo's Lookup endpoint requires E.164.", true));
        }
        /**
         * GETs the account's Number/{phone}/Lookup/ path and copies five reply fields; the phone
         * is only checked for being non-blank, and any format problem comes back from Plivo as an
         * error status.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Plivo plugin not initialised");
            String phone = asString(params.get("phone"));
            if (phone.isEmpty()) return ToolResult.fail("'phone' is required");

            try {
                String path = "/v1/Account/"
                        + URLEncoder.encode(authId, StandardCharsets.UTF_8)
                        + "/Number/" + URLEncoder.encode(phone, StandardCharsets.UTF_8).replace("+", "%20") + "/Lookup/";
                // exec throws on any status of 400 or above, so an error surfaces as a fail result
                // carrying the status and hint rather than as an empty payload.
                String response = exec(req(path).GET().build());
                Map<String, Object> parsed = parseJson(response);

                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("phone_number", parsed.get("phone_number"));
                payload.put("country",      parsed.get("country"));
                payload.put("carrier",      parsed.get("carrier"));
                payload.put("type",         parsed.get("type"));
                payload.put("format",       parsed.get("format"));

                log.info("plivo.lookup_number: phone={} carrier={} type={}",
                        phone, parsed.get("carrier"), parsed.get("type"));
                return ToolResult.ok(buildEnvelope(
                        "Plivo lookup: " + phone, "Plivo number lookup", payload));
            } catch (Exception e) {
                return ToolResult.fail("Plivo lookup_number failed: " + e.getMessage());
            }
        }
    }

    // ── Tool: plivo.recording_url ────────────────────────────────────

    final class RecordingUrlTool implements McpTool {
        @Override public String name()        { return "plivo.recording_url"; }
        @Override public String description() {
            return "Fetch metadata for a Plivo call recording — returns the public recording_url, "
                 + "duration_ms, and call_uuid. Use after a call that included <Record> to retrieve "
                 + "the audio for transcription or storage.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("recording_id", "string",
                    "Recording UUID returned by Plivo on call completion", true));
        }
        /**
         * GETs Recording/{id}/ under the account, with the id URL-encoded as a single path
         * segment, and returns the recording's id, URL, format, duration and call_uuid.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!isConnected()) return ToolResult.fail("Plivo plugin not initialised");
            String recordingId = asString(params.get("recording_id"));
            if (recordingId.isEmpty()) return ToolResult.fail("'recording_id' is required");

            try {
                String path = "/v1/Account/"
                        + URLEncoder.encode(authId, StandardCharsets.UTF_8)
                        + "/Recording/" + URLEncoder.encode(recordingId, StandardCharsets.UTF_8) + "/";
                String response = exec(req(path).GET().build());
                Map<String, Object> parsed = parseJson(response);

                Map<String, Object> payload = new LinkedHashMap<>();
                // The payload's recording_id is the value from Plivo's reply and is null if the
                // reply lacks it, while the log line below uses the id that was requested.
                payload.put("recording_id",          parsed.get("recording_id"));
                payload.put("recording_url",         parsed.get("recording_url"));
                payload.put("recording_format",      parsed.get("recording_format"));
                payload.put("recording_duration_ms", parsed.get("recording_duration_ms"));
                payload.put("call_uuid",             parsed.get("call_uuid"));

                log.info("plivo.recording_url: recording_id={} url={}",
                        recordingId, parsed.get("recording_url"));
                return ToolResult.ok(buildEnvelope(
                        "Plivo recording fetched: " + recordingId,
                        "Plivo recording metadata", payload));
            } catch (Exception e) {
                return ToolResult.fail("Plivo recording_url failed: " + e.getMessage());
            }
        }
    }
}
