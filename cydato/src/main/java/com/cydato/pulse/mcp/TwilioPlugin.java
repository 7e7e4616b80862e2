/*
 * Exposes Twilio messaging, number lookup and voice operations as MCP tools. initialize checks the
 * account settings and builds a Basic auth header and an HttpClient, and each tool's execute reads
 * that shared state when it runs. Tool parameters arrive as a loosely typed map and are coerced to
 * text, lists, booleans or ints before validation. Requests go out through exec, which turns any
 * status of 400 or above into an exception with a hint. A successful reply is cut down to a few
 * fields and wrapped by buildEnvelope into a JSON envelope, and tool errors come back as
 * ToolResult.fail messages.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Twilio plugin.
 *
 * <p>Tools:
 * <ul>
 *   <li>{@code twilio.send_sms} — POST to {@code /2010-04-01/Accounts/{Sid}/Messages.json}
 *       with {@code From}/{@code To}/{@code Body}. Basic Auth = Account SID + Auth Token.</li>
 *   <li>{@code twilio.send_whatsapp} — same endpoint, with the
 *       {@code whatsapp:} prefix on both from + to.</li>
 *   <li>{@code twilio.lookup_number} — GET
 *       {@code https://lookups.twilio.com/v2/PhoneNumbers/{number}} → validity,
 *       country code and, optionally, line type intelligence.</li>
 *   <li>{@code twilio.build_voice_twiml} — renders a TwiML voice response.</li>
 *   <li>{@code twilio.dial_outbound} — POST to {@code /2010-04-01/Accounts/{Sid}/Calls.json}.</li>
 *   <li>{@code twilio.recording_url} — GET a recording's metadata and playable URL.</li>
 * </ul>
 *
 * <p>Config:
 * <ul>
 *   <li>{@code accountSid} — required — starts with {@code AC}</li>
 *   <li>{@code authToken} — required — server-side secret</li>
 *   <li>{@code defaultFrom} — sender number in E.164, e.g. {@code +15551234567}.
 *       Used when a tool call doesn't pass {@code from}.</li>
 *   <li>{@code baseUrl} — default {@code https://api.twilio.com}. Override for
 *       regional endpoints (e.g. {@code https://api.ie1.twilio.com}).</li>
 * </ul>
 *
 * <p>Every tool returns an envelope-shaped JSON string with a single
 * {@code emit_event} action carrying the result payload.
 */
public final class TwilioPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TwilioPlugin.class);
    /**
     * Shared Jackson mapper used to serialise envelopes and to parse response bodies and context
     * payloads; it is static, so every plugin instance uses the same one.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice: as the HttpClient connect timeout and as the per-request timeout set in req and
     * in the lookup request, so a stalled call fails after about 30 seconds at each stage.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Fallback for baseUrl when the config leaves it blank; it has no trailing slash, which
     * matches what stripTrailingSlash produces for overrides.
     */
    private static final String DEFAULT_BASE = "https://api.twilio.com";

    /**
     * Built only by initialize and set back to null by shutdown; isConnected treats a null client
     * as not ready, which is why each API tool refuses calls before setup.
     */
    private HttpClient client;
    private String accountSid;
    private String authToken;
    private String defaultFrom;
    private String baseUrl;
    /**
     * Basic credential computed once in initialize from accountSid and authToken, so a token
     * change takes effect only after initialize runs again.
     */
    private String authHeader;

    @Override public String pluginId()    { return "twilio"; }
    @Override public String displayName() { return "Twilio (SMS / WhatsApp)"; }
    @Override public String description() {
        return "Send SMS or WhatsApp messages and validate phone numbers via the Twilio REST API. "
             + "Dominant customer-support push channel in North America; complements the existing "
             + "WhatsApp and SendGrid plugins.";
    }

    @Override
    public boolean isConnected() {
        // Only the client and token are checked; accountSid is not, because initialize throws
        // before it creates the client when the SID is missing or malformed.
        return client != null && authToken != null && !authToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The baseUrl entry is built with the explicit constructor and DEFAULT_BASE; initialize
        // also falls back to DEFAULT_BASE on a blank value, so leaving the field empty gives the
        // same result.
        return List.of(
                ConfigField.text(
                        "accountSid", "Account SID",
                        "Starts with 'AC' — find it on console.twilio.com (top-right)",
                        "https://console.twilio.com/"
                ),
                ConfigField.password(
                        "authToken", "Auth Token",
                        "https://console.twilio.com/"
                ),
                ConfigField.text(
                        "defaultFrom", "Default 'From' number",
                        "E.164 format: +15551234567 — used when a tool call omits 'from'",
                        "https://console.twilio.com/us1/develop/phone-numbers/manage/incoming"
                ),
                new ConfigField(
                        "baseUrl",
                        "API base URL (optional — override for regional endpoints: api.ie1.twilio.com, api.au1.twilio.com)",
                        "text",
                        false,
                        DEFAULT_BASE
                )
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // trim maps null to an empty string, so the checks below only need isEmpty.
        accountSid  = trim(config.get("accountSid"));
        authToken   = config.getOrDefault("authToken", "").trim();
        defaultFrom = trim(config.get("defaultFrom"));
        String base = trim(config.get("baseUrl"));
        baseUrl = base.isEmpty() ? DEFAULT_BASE : stripTrailingSlash(base);

        // Validation runs after the fields are assigned but before the client is built, so on a
        // first initialization a rejected config leaves client null and isConnected false.
        if (accountSid.isEmpty()) {
            throw new IllegalArgumentException("accountSid is required");
        }
        if (!accountSid.startsWith("AC")) {
            throw new IllegalArgumentException(
                    "accountSid looks wrong — Twilio SIDs start with 'AC'. Got: " + accountSid
            );
        }
        if (authToken.isEmpty()) {
            throw new IllegalArgumentException("authToken is required");
        }

        // Basic auth is the Base64 of 'sid:token' in UTF-8; for SID AC1 and token t, the header is
        // 'Basic ' followed by the encoding of 'AC1:t'.
        String credentials = accountSid + ":" + authToken;
        authHeader = "Basic " + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        // Built last, after every check passes; the NORMAL redirect policy follows redirects
        // except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Logs the base URL, SID and sender but neither the token nor the header.
        log.info("Twilio plugin initialised (base={}, accountSid={}, defaultFrom={})",
                baseUrl, accountSid, defaultFrom.isEmpty() ? "(none)" : defaultFrom);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are returned on each call; they are inner classes that read the
        // plugin's fields when executed, so they see whatever state initialize or shutdown last
        // left.
        return List.of(
                new SendSmsTool(),
                new SendWhatsAppTool(),
                new LookupNumberTool(),
                // ─── voice tools ─────────────────────────────────────────────────────────
                // build_voice_twiml renders a TwiML string, dial_outbound originates a
                // call, and recording_url resolves a RecordingSid into playable metadata.
                new BuildVoiceTwimlTool(),
                new DialOutboundTool(),
                new RecordingUrlTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing the client and token makes isConnected false, so the tools that check it fail
        // at once; accountSid, defaultFrom and baseUrl stay set until the next initialize.
        this.client = null;
        this.authToken = null;
        this.authHeader = null;
        log.info("Twilio plugin shut down");
    }

    // ─── Tool implementations ────────────────────────────────────────────────────

    /**
     * Twilio's API takes {@code application/x-www-form-urlencoded} bodies.
     * Builds the body by hand, skipping null or empty values.
     */
    private static String formEncode(Map<String, String> params) {
        // Entries are joined in the map's iteration order, so the LinkedHashMaps passed by callers
        // give a stable body; {From=+1555, To=+1666, Body=hi there} becomes
        // 'From=%2B1555&To=%2B1666&Body=hi+there'.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // An empty value is skipped rather than sent as 'Key=', so optional fields can be put
            // without a check; a map holding only empty values gives an empty string.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /**
     * Joins baseUrl and an absolute path and adds the shared auth header, the JSON Accept header
     * and the request timeout; callers still pick the method and any Content-Type.
     */
    private HttpRequest.Builder req(String path) {
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /** Send the request; on a status of 400 or above raise an actionable error. */
    private String exec(HttpRequest request) throws Exception {
        // The whole body is read as a string before the status check, so the error message can
        // include Twilio's error JSON.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Callers catch this exception and return a fail result prefixed with the tool name, so
        // the hint and the raw body reach the tool caller.
        if (res.statusCode() >= 400) {
            // The switch key mixes HTTP statuses and Twilio error codes: for status 400 with body
            // {"code":21211}, hintCode returns 21211 and the invalid-To hint is added; for status
            // 401 the body is not consulted.
            String hint = switch (hintCode(res.statusCode(), res.body())) {
                case 401 -> " (wrong Account SID or Auth Token — re-check both on console.twilio.com)";
                case 403 -> " (account suspended or the number doesn't support this channel)";
                case 404 -> " (phone number not found — Twilio only looks up numbers routable on its network)";
                case 429 -> " (rate limit — back off; Twilio enforces per-second and per-minute)";
                case 21211 -> " (invalid 'To' number — must be E.164: +15551234567)";
                case 21608 -> " (trial account — 'To' must be a verified number; upgrade or verify in console)";
                case 21614 -> " (trial account — SMS limit reached for the month)";
                default -> "";
            };
            throw new RuntimeException("Twilio API error " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /** Picks the HTTP status for the status hints, otherwise the numeric "code" from the error body. */
    private static int hintCode(int status, String body) {
        // These four statuses map straight to their own hints; a code in the body does not
        // override them.
        if (status == 401 || status == 403 || status == 404 || status == 429) return status;
        Map<String, Object> parsed = parseJson(body);
        // The null check covers a body that is the JSON literal null, which Jackson reads as a
        // null map; an unparseable body already comes back as an empty map.
        Object code = parsed == null ? null : parsed.get("code");
        // A missing or non-numeric code falls back to the status, which for values such as 400 or
        // 500 matches no case and gives an empty hint.
        return code instanceof Number n ? n.intValue() : status;
    }

    private static String buildEnvelope(String reasoning, String reason,
                                        Map<String, Object> payload) throws Exception {
        // Key order is fixed by LinkedHashMap, so the envelope serialises as reasoning,
        // confidence, tool_calls, actions.
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("reasoning", reasoning);
        // Confidence is a constant 1.0 and tool_calls is empty; the result travels only in the
        // single emit_event action.
        envelope.put("confidence", 1.0);
        envelope.put("tool_calls", List.of());

        Map<String, Object> action = new LinkedHashMap<>();
        action.put("type", "emit_event");
        action.put("parameters", payload);
        action.put("reason", reason);
        envelope.put("actions", List.of(action));

        return MAPPER.writeValueAsString(envelope);
    }

    private static Map<String, Object> parseJson(String body) {
        try {
            // Any parse failure, including a null or non-JSON body, gives an empty immutable map,
            // so callers read fields that are then null.
            return MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * Maps null to an empty string so config lookups need no separate null check.
     */
    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static String stripTrailingSlash(String s) {
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Turns any parameter value into trimmed text, so the number 5 becomes '5' and a missing value
     * becomes an empty string rather than null.
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v).trim(); }

    private static List<String> asStringList(Object v) {
        if (v == null) return List.of();
        // A real list keeps its elements as strings and drops null entries but not blank ones;
        // doSend skips the blank URLs later.
        if (v instanceof List<?> l) {
            return l.stream().filter(o -> o != null).map(Object::toString).toList();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) return List.of();
        // A plain string is split on commas with the whitespace around them removed, so 'a.png ,
        // b.png' gives [a.png, b.png], while 'a,,b' keeps an empty middle entry.
        return List.of(s.split("\\s*,\\s*"));
    }

    /**
     * Extracts the nested {@code context.payload_json} map (given either as a map
     * or as a JSON string); empty when absent or unparseable.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> nestedPayload(Map<String, Object> params) {
        // Only a map-valued context is inspected; a context passed as a string or any other type
        // gives an empty map.
        Object ctx = params.get("context");
        if (ctx instanceof Map<?, ?> ctxMap) {
            Object payload = ((Map<String, Object>) ctxMap).get("payload_json");
            if (payload instanceof Map<?, ?> m) return (Map<String, Object>) m;
            // A string payload_json is parsed as a JSON object; a parse failure gives an empty map
            // instead of failing the tool call.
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

    // ─── send_sms ───────────────────────────────────────────────────────────────

    final class SendSmsTool implements McpTool {
        @Override public String name()        { return "twilio.send_sms"; }
        @Override public String description() {
            return "Send an SMS (or MMS if media_urls is set). 'to' must be E.164 (+15551234567). 'from' falls back to the plugin's defaultFrom when omitted.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",        "string", "Recipient in E.164 format",          false),
                    new ParameterDef("body",      "string", "Message body",                       false),
                    new ParameterDef("from",      "string", "Sender number (falls back to plugin defaultFrom)", false),
                    new ParameterDef("media_urls","array",  "URLs to attach as MMS — string[] or comma-separated string", false),
                    new ParameterDef("context",   "object", "Upstream MCP context — auto-extracts 'to' from context.payload_json.phone / to / recipient when not set directly. Direct params win.", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Shares doSend with the WhatsApp tool; the flag changes only the address prefix and
            // the reported channel.
            return doSend(params, /* whatsapp */ false);
        }
    }

    // ─── send_whatsapp ──────────────────────────────────────────────────────────

    final class SendWhatsAppTool implements McpTool {
        @Override public String name()        { return "twilio.send_whatsapp"; }
        @Override public String description() {
            return "Send a WhatsApp message via the Twilio WhatsApp channel. "
                 + "'to' must be E.164; the 'whatsapp:' prefix is added automatically. "
                 + "'from' must be a Twilio-registered WhatsApp sender.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",        "string", "Recipient E.164", false),
                    new ParameterDef("body",      "string", "Message body",    false),
                    new ParameterDef("from",      "string", "Twilio WhatsApp sender (falls back to plugin defaultFrom)", false),
                    new ParameterDef("media_urls","array",  "URLs to attach (media messages)", false),
                    new ParameterDef("context",   "object", "Upstream MCP context — same extraction rules as send_sms.", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            return doSend(params, /* whatsapp */ true);
        }
    }

    /**
     * Resolves recipient, text, sender and media from the call parameters, checks them, builds the
     * form body and hands it to send for the HTTP call; a failed check returns a fail result
     * before any request is made.
     */
    private McpTool.ToolResult doSend(Map<String, Object> params, boolean whatsapp) {
        if (!isConnected()) return McpTool.ToolResult.fail("Twilio plugin not initialised");
        Map<String, Object> ctx = nestedPayload(params);

        // Precedence for the recipient is the direct 'to', then the payload_json keys phone, to
        // and recipient; with no 'to' parameter and payload {recipient:+1666}, the result is
        // +1666.
        String to    = firstNonBlank(asString(params.get("to")),
                                     asString(ctx.get("phone")),
                                     asString(ctx.get("to")),
                                     asString(ctx.get("recipient")));
        String body  = asString(params.get("body"));
        // A per-call 'from' wins over the configured defaultFrom; if both are blank, the check
        // below fails.
        String from  = firstNonBlank(asString(params.get("from")), defaultFrom);
        List<String> mediaUrls = asStringList(params.get("media_urls"));

        if (to.isEmpty())   return McpTool.ToolResult.fail("'to' is required (E.164 format, or nested context.payload_json.phone)");
        // A message needs text or at least one media entry; media alone is allowed and produces a
        // request without Body.
        if (body.isEmpty() && mediaUrls.isEmpty())
                            return McpTool.ToolResult.fail("'body' or 'media_urls' is required");
        if (from.isEmpty()) return McpTool.ToolResult.fail("'from' is required — set plugin defaultFrom or pass 'from' per call");

        // Twilio's WhatsApp channel takes the literal prefix 'whatsapp:' on both
        // From and To; the caller passes plain E.164.
        String effectiveTo   = whatsapp ? "whatsapp:" + to   : to;
        // With whatsapp true, a sender +1555 becomes 'whatsapp:+1555', which formEncode then
        // writes as 'whatsapp%3A%2B1555'.
        String effectiveFrom = whatsapp ? "whatsapp:" + from : from;

        Map<String, String> form = new LinkedHashMap<>();
        form.put("From", effectiveFrom);
        form.put("To",   effectiveTo);
        // Body goes into the map only when present; formEncode would skip it anyway, so the map
        // holds only fields that are sent.
        if (!body.isEmpty()) form.put("Body", body);

        // MediaUrl is repeated per attachment — built raw to keep the
        // duplicate-key shape.
        if (!mediaUrls.isEmpty()) {
            // Each URL becomes its own MediaUrl pair because a map cannot hold the repeated key;
            // blank entries are skipped and 'first' tracks whether an '&' is needed, so [x, y]
            // gives 'MediaUrl=x&MediaUrl=y'.
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String url : mediaUrls) {
                if (url.isBlank()) continue;
                if (!first) sb.append('&');
                sb.append("MediaUrl=").append(URLEncoder.encode(url, StandardCharsets.UTF_8));
                first = false;
            }
            // Append as raw pairs to preserve duplicate keys.
            String baseForm = formEncode(form);
            // If every URL was blank, the pairs string is empty and only the base form is sent,
            // with no dangling '&'.
            String fullForm = sb.length() == 0 ? baseForm : baseForm + "&" + sb;
            return send(fullForm, whatsapp);
        }

        return send(formEncode(form), whatsapp);
    }

    /**
     * Posts an already encoded form to the account's Messages resource and cuts Twilio's reply
     * down to a fixed set of fields; any exception from the request, the status check or
     * serialisation becomes a fail result.
     */
    private McpTool.ToolResult send(String formBody, boolean whatsapp) {
        try {
            // The path is relative to baseUrl, so a regional override in config also moves message
            // sends.
            String path = "/2010-04-01/Accounts/" + accountSid + "/Messages.json";
            String response = exec(req(path)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formBody))
                    .build());
            Map<String, Object> parsed = parseJson(response);

            Map<String, Object> payload = new LinkedHashMap<>();
            // Fields absent from the response are stored as null values; channel is set locally
            // from the flag.
            payload.put("sid",          parsed.get("sid"));
            payload.put("status",       parsed.get("status"));
            payload.put("to",           parsed.get("to"));
            payload.put("from",         parsed.get("from"));
            payload.put("channel",      whatsapp ? "whatsapp" : "sms");
            payload.put("date_created", parsed.get("date_created"));

            log.info("twilio.send_{}: sid={} status={} to={}",
                    whatsapp ? "whatsapp" : "sms",
                    parsed.get("sid"), parsed.get("status"), parsed.get("to"));

            return McpTool.ToolResult.ok(buildEnvelope(
                    "Twilio " + (whatsapp ? "WhatsApp" : "SMS") + " dispatched",
                    "Twilio delivery queued",
                    payload
            ));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("Twilio send failed: " + e.getMessage());
        }
    }

    // ─── lookup_number ──────────────────────────────────────────────────────────

    final class LookupNumberTool implements McpTool {
        @Override public String name()        { return "twilio.lookup_number"; }
        @Override public String description() {
            return "Validate and enrich a phone number. Returns the canonical E.164 form "
                 + "and (when Fields=line_type_intelligence is enabled on your account) "
                 + "the line type (mobile / landline / voip) and carrier.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("phone", "string",
                            "Phone number — any format, the lookup API normalises it", true),
                    new ParameterDef("country_code", "string",
                            "ISO country code (US / FR / GB) — required if 'phone' is not already E.164",
                            false),
                    new ParameterDef("fields", "string",
                            "'line_type_intelligence' to add line type + carrier (extra cost per Twilio's pricing). Default: none.",
                            false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Needs initialize because the request reuses the shared authHeader and client.
            if (!TwilioPlugin.this.isConnected()) return ToolResult.fail("Twilio plugin not initialised");
            String phone       = asString(params.get("phone"));
            // Checked before the URL is built, so a request with an empty path segment is never
            // sent.
            if (phone.isEmpty()) return ToolResult.fail("'phone' is required");
            String countryCode = asString(params.get("country_code"));
            String fields      = asString(params.get("fields"));

            try {
                // The lookup host is absolute and does not use baseUrl, so a regional baseUrl
                // override does not change where lookups go.
                StringBuilder url = new StringBuilder("https://lookups.twilio.com/v2/PhoneNumbers/");
                // URLEncoder writes spaces as '+', which in a path reads as a literal plus, so
                // they are turned into %20 after encoding; a real leading '+' was already encoded
                // as %2B and is unaffected, so '+1 555' becomes '%2B1%20555'.
                url.append(URLEncoder.encode(phone, StandardCharsets.UTF_8).replace("+", "%20"));
                List<String> q = new ArrayList<>();
                if (!countryCode.isEmpty()) q.add("CountryCode=" + URLEncoder.encode(countryCode, StandardCharsets.UTF_8));
                if (!fields.isEmpty())      q.add("Fields=" + URLEncoder.encode(fields, StandardCharsets.UTF_8));
                // Query parameters are added only when given, so a bare call has no '?'; with both
                // set the URL ends '?CountryCode=US&Fields=line_type_intelligence'.
                if (!q.isEmpty()) url.append('?').append(String.join("&", q));

                // Built directly instead of through req, since req prefixes baseUrl; the headers
                // and timeout are the same as req's.
                HttpRequest r = HttpRequest.newBuilder()
                        .uri(URI.create(url.toString()))
                        .header("Authorization", authHeader)
                        .header("Accept", "application/json")
                        .timeout(TIMEOUT)
                        .GET()
                        .build();
                String response = exec(r);
                Map<String, Object> parsed = parseJson(response);

                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("phone_number",   parsed.get("phone_number"));
                payload.put("country_code",   parsed.get("country_code"));
                payload.put("valid",          parsed.get("valid"));
                // The key is copied only when the response has it, so it is absent from the
                // payload when Twilio did not return it.
                if (parsed.containsKey("line_type_intelligence")) {
                    payload.put("line_type_intelligence", parsed.get("line_type_intelligence"));
                }

                log.info("twilio.lookup_number: phone={} valid={}", phone, parsed.get("valid"));
                return ToolResult.ok(buildEnvelope(
                        "Twilio lookup: " + phone,
                        "Twilio number lookup",
                        payload
                ));
            } catch (Exception e) {
                return ToolResult.fail("Twilio lookup_number failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the first candidate that is non-null and not blank, unchanged, or an empty string
     * when none qualify; ('', '  ', '+1555') gives '+1555'.
     */
    private static String firstNonBlank(String... candidates) {
        for (String c : candidates) if (c != null && !c.isBlank()) return c;
        return "";
    }

    // ─── build_voice_twiml ──────────────────────────────────────────────────────
    // No plugin state needed — every field is in the tool call. The TwiML is
    // rendered locally; no Twilio API round-trip is made.

    final class BuildVoiceTwimlTool implements McpTool {
        @Override public String name()        { return "twilio.build_voice_twiml"; }
        @Override public String description() {
            return "Build the TwiML XML response for a Twilio inbound-voice webhook. "
                 + "Plays an audio URL, optionally <Gather>s the next speech segment OR "
                 + "<Hangup>s OR <Dial>s a human transfer number. Used as the sink stage "
                 + "of voice-customer-support pipelines.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("audio_url",      "string",  "Public-fetch HTTPS URL of the synthesized response (MP3 / WAV). Twilio fetches this server-side, so it must NOT be behind auth. Skip when 'transfer_to' is set.", false),
                    new ParameterDef("end_call",       "boolean", "true → append <Hangup/> after the audio plays; false → <Gather/> the next customer speech segment. Default false.", false),
                    new ParameterDef("transfer_to",    "string",  "If set, generate a <Dial> instead of <Play>+<Gather> — transfers the live call to this E.164 number (escalation path).", false),
                    new ParameterDef("language",       "string",  "BCP-47 locale for <Gather> speech recognition (en-US default; fr-FR / es-ES / de-DE / etc.).", false),
                    new ParameterDef("gather_timeout", "number",  "Seconds to wait for a customer reply before hanging up. Default 10. Twilio caps at 30.",        false),
                    new ParameterDef("speech_hints",   "string",  "Comma-separated phrases to bias Twilio's speech recognition (product names, common requests). Helps with uncommon vocabulary.", false),
                    new ParameterDef("intro_text",     "string",  "Plain-text fallback spoken by Twilio's native voice if audio_url is omitted. Useful for the call's first turn (greeting before TTS spins up).", false),
                    new ParameterDef("voice",          "string",  "Native Twilio voice for intro_text — Polly.Joanna (default) / Polly.Mathieu / Polly.Conchita / etc. Ignored when audio_url is set.", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // No isConnected check: the XML is built from parameters alone, so this tool works
            // before initialize and after shutdown.
            String audioUrl     = asString(params.get("audio_url"));
            String transferTo   = asString(params.get("transfer_to"));
            String introText    = asString(params.get("intro_text"));
            boolean endCall     = asBool(params.get("end_call"), false);
            // language and voice default to en-US and Polly.Joanna when blank; both are written
            // into Say attributes, and language also into Gather.
            String language     = firstNonBlank(asString(params.get("language")), "en-US");
            String voice        = firstNonBlank(asString(params.get("voice")), "Polly.Joanna");
            String hints        = asString(params.get("speech_hints"));
            // Clamped into 1 to 30 after parsing: 0 becomes 1 and 45 becomes 30; the string '12.5'
            // fails to parse and gives the default 10, while the number 12.5 truncates to 12.
            int gatherTimeout   = asInt(params.get("gather_timeout"), 10);
            if (gatherTimeout < 1) gatherTimeout = 1;
            if (gatherTimeout > 30) gatherTimeout = 30;

            StringBuilder xml = new StringBuilder(256);
            // The XML declaration is followed by a newline; every element after it is appended
            // without whitespace.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>");

            // Two operational modes:
            //   1. Transfer mode (transfer_to set) — optional intro, then <Dial>.
            //   2. Conversation mode (audio_url or intro_text) — <Play>/<Say> + <Gather>/<Hangup>.
            if (!transferTo.isEmpty()) {
                // In transfer mode audio_url and end_call are ignored; intro_text, if any, is
                // spoken before the Dial.
                if (!introText.isEmpty()) {
                    xml.append("<Say voice=\"").append(xmlEscape(voice))
                       .append("\" language=\"").append(xmlEscape(language))
                       .append("\">").append(xmlEscape(introText)).append("</Say>");
                }
                // The number is escaped like all other inserted text because it becomes element
                // content.
                xml.append("<Dial>").append(xmlEscape(transferTo)).append("</Dial>");
            } else {
                // audio_url wins over intro_text when both are given, so voice matters only in the
                // Say branch here.
                if (!audioUrl.isEmpty()) {
                    xml.append("<Play>").append(xmlEscape(audioUrl)).append("</Play>");
                } else if (!introText.isEmpty()) {
                    xml.append("<Say voice=\"").append(xmlEscape(voice))
                       .append("\" language=\"").append(xmlEscape(language))
                       .append("\">").append(xmlEscape(introText)).append("</Say>");
                } else {
                    // Returns before the payload is built, so no partial TwiML is emitted.
                    return ToolResult.fail("Need audio_url or intro_text — TwiML must speak something before gathering / hanging up.");
                }
                if (endCall) {
                    xml.append("<Hangup/>");
                } else {
                    // Speech-only Gather with the clamped timeout and automatic end-of-speech
                    // detection; the hints attribute is added only when speech_hints is non-empty,
                    // escaped for attribute use.
                    xml.append("<Gather input=\"speech\" timeout=\"").append(gatherTimeout)
                       .append("\" language=\"").append(xmlEscape(language))
                       .append("\" speechTimeout=\"auto\"");
                    if (!hints.isEmpty()) {
                        xml.append(" hints=\"").append(xmlEscape(hints)).append("\"");
                    }
                    xml.append("/>");
                    // If the gather falls through (timeout), say a short
                    // 'we didn't catch that' before hanging up.
                    xml.append("<Say voice=\"").append(xmlEscape(voice))
                       .append("\" language=\"").append(xmlEscape(language))
                       .append("\">").append(xmlEscape("Sorry, we didn't catch that. Please call again."))
                       .append("</Say>");
                    xml.append("<Hangup/>");
                }
            }
            xml.append("</Response>");

            String twiml = xml.toString();
            try {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("twiml",       twiml);
                payload.put("contentType", "application/xml");
                // mode mirrors the branch taken above: transfer takes priority, then end_call
                // picks play_and_hangup over play_and_gather.
                payload.put("mode", !transferTo.isEmpty() ? "transfer"
                                  : endCall ? "play_and_hangup" : "play_and_gather");
                // Logs only whether audio was set, while a transfer number is logged in full.
                log.info("twilio.build_voice_twiml: mode={}, language={}, audio={}, transfer={}",
                        payload.get("mode"), language, audioUrl.isEmpty() ? "(intro)" : "set",
                        transferTo.isEmpty() ? "(none)" : transferTo);
                // buildEnvelope declares a checked exception from JSON serialisation, which is why
                // this block sits in a try.
                return ToolResult.ok(buildEnvelope(
                        "Built TwiML for " + payload.get("mode"),
                        "Twilio voice TwiML response",
                        payload
                ));
            } catch (Exception e) {
                return ToolResult.fail("twilio.build_voice_twiml failed: " + e.getMessage());
            }
        }

        /**
         * Accepts a Boolean or the case-insensitive strings true/yes/1 and false/no/0; anything
         * else, such as 'maybe', gives the fallback rather than an error.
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
         * A Number is truncated by intValue, so 12.9 gives 12; a string must be a whole integer,
         * otherwise the fallback is returned.
         */
        private int asInt(Object v, int fallback) {
            if (v == null) return fallback;
            if (v instanceof Number n) return n.intValue();
            try { return Integer.parseInt(String.valueOf(v).trim()); } catch (Exception ignored) { return fallback; }
        }

        /**
         * Escapes the five XML special characters, so the result is valid both as element text and
         * inside double-quoted attributes; 'A&B <x>' becomes 'A&amp;B &lt;x&gt;'.
         */
        private String xmlEscape(String s) {
            if (s == null) return "";
            // The initial capacity allows a little headroom; the builder grows as entities
            // lengthen the text.
            StringBuilder out = new StringBuilder(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&'  -> out.append("&amp;");
                    case '<'  -> out.append("&lt;");
                    case '>'  -> out.append("&gt;");
                    case '"'  -> out.append("&quot;");
                    case '\'' -> out.append("&apos;");
                    default   -> out.append(c);
                }
            }
            return out.toString();
        }
    }

    // ─── dial_outbound ──────────────────────────────────────────────────────────

    final class DialOutboundTool implements McpTool {
        @Override public String name()        { return "twilio.dial_outbound"; }
        @Override public String description() {
            return "Originate an outbound voice call via Twilio Programmable Voice. "
                 + "Either 'url' (TwiML URL Twilio fetches when the callee answers) OR "
                 + "'twiml' (inline TwiML body) is required. 'to' must be E.164. "
                 + "Returns the call sid for downstream status / recording lookup.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to",   "string", "Callee in E.164 (+15551234567)", true),
                    new ParameterDef("from", "string", "Caller-ID number (falls back to plugin defaultFrom). Must be a Twilio-verified number on trial accounts.", false),
                    new ParameterDef("url",  "string", "TwiML URL Twilio fetches when the call connects — server-side HTTP GET, must be public. Mutually exclusive with 'twiml'.", false),
                    new ParameterDef("twiml","string", "Inline TwiML XML body (e.g. '<Response><Say>Hi</Say></Response>'). Mutually exclusive with 'url'.", false),
                    new ParameterDef("status_callback","string", "Optional webhook URL Twilio POSTs to as the call progresses (initiated / ringing / answered / completed).", false),
                    new ParameterDef("record", "boolean", "true → record the call (recording fetchable via twilio.recording_url). Default false.", false),
                    new ParameterDef("machine_detection", "string", "'Enable' or 'DetectMessageEnd' to detect answering machines. Default unset (no detection).", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Checks run in order: to, from, then exactly one of url and twiml; the first failure
            // is returned without any request.
            if (!TwilioPlugin.this.isConnected()) return ToolResult.fail("Twilio plugin not initialised");
            String to     = asString(params.get("to"));
            String from   = firstNonBlank(asString(params.get("from")), defaultFrom);
            String url    = asString(params.get("url"));
            String twiml  = asString(params.get("twiml"));
            String cb     = asString(params.get("status_callback"));
            String md     = asString(params.get("machine_detection"));
            // Parsed with the same lenient rules as the TwiML tool, so 'yes' or 1 also turn
            // recording on.
            boolean record = asBool(params.get("record"), false);

            if (to.isEmpty())   return ToolResult.fail("'to' is required (E.164 format)");
            if (from.isEmpty()) return ToolResult.fail("'from' is required — set plugin defaultFrom or pass 'from' per call");
            if (url.isEmpty() && twiml.isEmpty())
                return ToolResult.fail("Either 'url' (TwiML URL) or 'twiml' (inline body) is required — Twilio needs to know what to play when the callee answers.");
            if (!url.isEmpty() && !twiml.isEmpty()) {
                return ToolResult.fail("'url' and 'twiml' are mutually exclusive — pick one");
            }

            // Optional keys are added only when set, so Twilio receives Record only as 'true' and
            // never as 'false'.
            Map<String, String> form = new LinkedHashMap<>();
            form.put("From", from);
            form.put("To",   to);
            if (!url.isEmpty())   form.put("Url", url);
            // twiml is sent as a form field, so formEncode percent-encodes its angle brackets and
            // quotes; it is not XML-escaped here.
            if (!twiml.isEmpty()) form.put("Twiml", twiml);
            if (!cb.isEmpty())    form.put("StatusCallback", cb);
            if (record)           form.put("Record", "true");
            if (!md.isEmpty())    form.put("MachineDetection", md);

            try {
                // Same account-scoped path scheme as for messages but on the Calls resource, also
                // relative to baseUrl.
                String path = "/2010-04-01/Accounts/" + accountSid + "/Calls.json";
                String response = exec(req(path)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
                        .build());
                Map<String, Object> parsed = parseJson(response);

                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("sid",          parsed.get("sid"));
                payload.put("status",       parsed.get("status"));
                payload.put("to",           parsed.get("to"));
                payload.put("from",         parsed.get("from"));
                // direction is copied from the response alongside the identity fields that the
                // message tools also return.
                payload.put("direction",    parsed.get("direction"));
                payload.put("date_created", parsed.get("date_created"));

                log.info("twilio.dial_outbound: sid={} status={} to={}",
                        parsed.get("sid"), parsed.get("status"), parsed.get("to"));
                return ToolResult.ok(buildEnvelope(
                        "Twilio outbound call queued",
                        "Twilio call originated",
                        payload
                ));
            } catch (Exception e) {
                return ToolResult.fail("twilio.dial_outbound failed: " + e.getMessage());
            }
        }

        /**
         * Same parsing rules as the asBool in the TwiML tool; each inner class has its own private
         * copy.
         */
        private boolean asBool(Object v, boolean fallback) {
            if (v == null) return fallback;
            if (v instanceof Boolean b) return b;
            String s = String.valueOf(v).trim().toLowerCase();
            if (s.equals("true") || s.equals("yes") || s.equals("1")) return true;
            if (s.equals("false") || s.equals("no") || s.equals("0")) return false;
            return fallback;
        }
    }

    // ─── recording_url ──────────────────────────────────────────────────────────

    final class RecordingUrlTool implements McpTool {
        @Override public String name()        { return "twilio.recording_url"; }
        @Override public String description() {
            return "Fetch metadata for a Twilio call recording — playback URL, "
                 + "duration, channels, status. Given a RecordingSid (Twilio assigns "
                 + "one when a call completes with Record=true). Returns a directly-playable "
                 + "mediaUrl + the raw JSON.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("recording_sid", "string",
                            "RecordingSid from the call's status callback or the Recordings list API (starts with 'RE').", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!TwilioPlugin.this.isConnected()) return ToolResult.fail("Twilio plugin not initialised");
            String sid = asString(params.get("recording_sid"));
            if (sid.isEmpty()) return ToolResult.fail("'recording_sid' is required");
            // Only the 'RE' prefix is checked locally; other malformed SIDs reach Twilio, and exec
            // reports whatever status comes back.
            if (!sid.startsWith("RE")) {
                return ToolResult.fail("'recording_sid' should start with 'RE' — got: " + sid);
            }

            try {
                // The SID is URL-encoded into the path, and this same path is reused below to
                // derive the media URL.
                String path = "/2010-04-01/Accounts/" + accountSid
                        + "/Recordings/" + URLEncoder.encode(sid, StandardCharsets.UTF_8) + ".json";
                String response = exec(req(path).GET().build());
                Map<String, Object> parsed = parseJson(response);

                // Playable media URL: the recording resource path with .mp3 instead of .json.
                String mediaUrl = baseUrl + path.replace(".json", "") + ".mp3";

                // mediaUrl is built locally rather than read from the response: path
                // '/2010-04-01/Accounts/AC1/Recordings/RE9.json' becomes baseUrl plus
                // '/2010-04-01/Accounts/AC1/Recordings/RE9.mp3', so it follows any regional
                // baseUrl.
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("sid",          parsed.get("sid"));
                payload.put("call_sid",     parsed.get("call_sid"));
                payload.put("status",       parsed.get("status"));
                payload.put("duration",     parsed.get("duration"));
                payload.put("channels",     parsed.get("channels"));
                payload.put("date_created", parsed.get("date_created"));
                payload.put("mediaUrl",     mediaUrl);
                // uri is Twilio's own resource reference, returned alongside the locally built
                // mediaUrl.
                payload.put("uri",          parsed.get("uri"));

                log.info("twilio.recording_url: sid={} status={} duration={}",
                        parsed.get("sid"), parsed.get("status"), parsed.get("duration"));
                return ToolResult.ok(buildEnvelope(
                        "Twilio recording resolved",
                        "Twilio recording metadata",
                        payload
                ));
            } catch (Exception e) {
                return ToolResult.fail("twilio.recording_url failed: " + e.getMessage());
            }
        }
    }
}
