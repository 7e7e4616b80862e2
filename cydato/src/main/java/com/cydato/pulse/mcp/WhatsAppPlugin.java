/*
 * Exposes the WhatsApp Business Cloud API to agents as a plugin with eight tools: send text,
 * template, media, voice and audio messages, download inbound media, read the business profile and
 * list message templates. initialize must run first. It reads the access token, phone number ID
 * and optional account ID from the config map, rejects a blank token or phone number ID, and
 * builds the shared HttpClient. Every tool calls the API through the private waGet, waPost and
 * waGetBytes helpers. Each tool builds its JSON body by hand with esc and reads single values back
 * from the reply with the regex helpers j and jStr, not with a JSON parser. Missing parameters and
 * exceptions raised inside a tool's try block become a failed ToolResult. shutdown clears the
 * client and token, so isConnected then reports false.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WhatsApp Business Cloud API plugin — send text, template, and media
 * messages, manage profile, and list approved templates.
 *
 * <p>Uses the WhatsApp Business Cloud API (Meta Graph API v19.0) over plain HttpClient.
 *
 * <p>Auth: Bearer access token from Meta Business Suite.
 * Endpoint: {@code https://graph.facebook.com/v19.0/{phone-number-id}/messages}
 */
public final class WhatsAppPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(WhatsAppPlugin.class);
    /**
     * Used both as the client's connect timeout and as the per-request timeout in every helper, so
     * one call can wait this long to connect and again for the response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Has no trailing slash, because every URL is built as apiBase + "/" + id;
     * setApiBaseForTesting strips a trailing slash to keep the same form.
     */
    private static final String DEFAULT_API_BASE = "https://graph.facebook.com/v19.0";

    /**
     * API base. Defaults to the Meta Graph API; tests can override it
     * via {@link #setApiBaseForTesting} to exercise the real request paths.
     */
    private String apiBase = DEFAULT_API_BASE;

    /**
     * Null until initialize succeeds and null again after shutdown. The helpers dereference it
     * without a check, so a tool run in either state fails inside its try block and returns a
     * failure result.
     */
    private HttpClient client;
    /**
     * Sent as the Bearer header on every request, including the binary media download. It is null
     * after shutdown.
     */
    private String accessToken;
    /**
     * Path segment for the send and profile endpoints, joined to the base by phoneUrl.
     */
    private String phoneNumberId;
    /**
     * Optional, and stored as the empty string when not configured. Only ListTemplatesTool reads
     * it, and it refuses to run when the value is blank.
     */
    private String wabaId;

    /**
     * Matches the "whatsapp." prefix used by every tool name below.
     */
    @Override public String pluginId()   { return "whatsapp"; }
    @Override public String displayName() { return "WhatsApp Business"; }
    @Override public String description() {
        return "Send text, template, and media messages via WhatsApp Business Cloud API. "
                + "Agents can communicate with customers, send notifications, and manage the business profile.";
    }
    /**
     * Checks only the client and token. phoneNumberId need not be checked, because initialize
     * throws before building the client when it is blank.
     */
    @Override public boolean isConnected() {
        return client != null && accessToken != null && !accessToken.isBlank();
    }

    /**
     * The keys here must match the keys initialize reads from its config map: accessToken,
     * phoneNumberId and wabaId.
     */
    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessToken",
                        "WhatsApp Business API Access Token (from Meta Business Suite)",
                        "https://developers.facebook.com/docs/whatsapp/cloud-api/get-started"),
                ConfigField.text("phoneNumberId", "Phone Number ID",
                        "Phone Number ID from WhatsApp Business settings",
                        "https://developers.facebook.com/docs/whatsapp/cloud-api/reference/phone-numbers"),
                ConfigField.text("wabaId", "WhatsApp Business Account ID (optional)",
                        "WABA ID for template management"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys default to the empty string, so the isBlank checks below catch both an
        // absent key and a blank value. The fields are assigned before the checks, so a rejected
        // config still replaces the stored values. The client is built only once both checks pass.
        this.accessToken = config.getOrDefault("accessToken", "");
        this.phoneNumberId = config.getOrDefault("phoneNumberId", "");
        this.wabaId = config.getOrDefault("wabaId", "");
        if (accessToken.isBlank()) {
            throw new IllegalArgumentException("WhatsApp requires an access token from Meta Business Suite.");
        }
        if (phoneNumberId.isBlank()) {
            throw new IllegalArgumentException("WhatsApp requires a Phone Number ID.");
        }

        // NORMAL redirect handling follows redirects except from HTTPS to HTTP. This matters for
        // the media download, whose URL comes from the API reply.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Logs the phone number ID only, never the token.
        log.info("WhatsApp plugin initialized (phoneNumberId: {})", phoneNumberId);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds new tool instances on each call. They are inner classes, so all of them share
        // this plugin's client, token and IDs.
        return List.of(
                new SendMessageTool(),
                new SendTemplateTool(),
                new SendMediaTool(),
                new SendVoiceTool(),
                new SendAudioTool(),
                new GetMediaTool(),
                new GetProfileTool(),
                new ListTemplatesTool()
        );
    }

    /**
     * Test-only hook: swap the API base to a stub URL so
     * {@link #waGet}/{@link #waPost} hit the stub instead of Meta.
     */
    void setApiBaseForTesting(String base) {
        this.apiBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    @Override public void shutdown() {
        // Clearing the client and token makes isConnected false. phoneNumberId and wabaId are
        // kept, and calling initialize again rebuilds everything.
        client = null;
        accessToken = null;
        log.info("WhatsApp plugin shut down");
    }

    // ─────────────────────────────────────────────────────────
    // HTTP helpers
    // ─────────────────────────────────────────────────────────

    private String waGet(String url) throws Exception {
        // Any status of 400 or above becomes a RuntimeException carrying the status and the
        // response body. The tools put that message straight into their failure text. Redirects
        // are followed by the client, and the body of any final status below 400 is returned.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("WhatsApp API " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    private String waPost(String url, String json) throws Exception {
        // Same error handling as waGet. The JSON string is sent as a UTF-8 body with an explicit
        // application/json content type, which the messages endpoint needs.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("WhatsApp API " + res.statusCode() + ": " + res.body());
        }
        return res.body();
    }

    private static String esc(String s) {
        // Backslashes are replaced first; otherwise the backslashes added in front of quotes would
        // be doubled again. For example, a"b\ becomes a\"b\\ and a newline becomes the two
        // characters \n, so the value can sit inside a JSON string literal.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    private static String j(String json, String field) {
        // Finds the first occurrence of the field anywhere in the text, at any nesting level, and
        // does not check that the value belongs to the expected object. The quotes around the
        // value are optional, so numbers such as file_size also match. The value stops at a quote,
        // whitespace, comma, } or ]. For example, "about":"Open daily" yields only "Open". An
        // absent field yields "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Like {@link #j}, but for quoted string values that may contain whitespace or commas.
     * Escape sequences inside the value are kept as is.
     */
    private static String jStr(String json, String field) {
        // The value group accepts any non-quote, non-backslash character or any backslash pair, so
        // an escaped quote does not end it. For example, "about":"Open daily, 9 to 5" yields the
        // whole text, where j would stop at "Open". Only quoted values match, and an absent field
        // yields "".
        Matcher m = Pattern.compile(
                "\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Raw-bytes variant of {@link #waGet}. Required for media download
     * where the response body is binary (audio, image, video, document)
     * rather than JSON — UTF-8 string decoding would corrupt every
     * non-ASCII byte.
     */
    private byte[] waGetBytes(String url) throws Exception {
        // The body is buffered whole into memory as a byte array, so the largest payload the API
        // serves is held in full here.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() >= 400) {
            // The error body is decoded only to build the exception message. The null check keeps
            // the message from reading "null".
            String body = res.body() == null ? "" : new String(res.body(), StandardCharsets.UTF_8);
            throw new RuntimeException("WhatsApp API " + res.statusCode() + ": " + body);
        }
        return res.body();
    }

    private String phoneUrl() {
        return apiBase + "/" + phoneNumberId;
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Send Text Message
    // ─────────────────────────────────────────────────────────

    private class SendMessageTool implements McpTool {
        @Override public String name() { return "whatsapp.send_message"; }
        @Override public String description() {
            return "Send a text message to a phone number via WhatsApp. "
                    + "Phone number must be in international format (e.g. 14155552671).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string",
                            "Recipient phone number in international format (no + prefix)", true),
                    new ParameterDef("text", "string",
                            "Message text", true),
                    new ParameterDef("preview_url", "boolean",
                            "Enable URL preview in the message (default: true)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing or null parameter into the text "null", which is why
            // every required check below also rejects that literal. A real message whose text is
            // exactly "null" is rejected as well.
            String to = String.valueOf(params.get("to"));
            String text = String.valueOf(params.get("text"));
            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            // An absent preview_url defaults to true. When it is present, only a case-insensitive
            // "true" enables the preview, so "yes", "1" or a null value all give false.
            boolean previewUrl = !params.containsKey("preview_url")
                    || Boolean.parseBoolean(String.valueOf(params.get("preview_url")));

            try {
                // previewUrl is written as a bare JSON boolean. Only to and text need esc, because
                // they come from the caller.
                String body = "{\"messaging_product\":\"whatsapp\",\"recipient_type\":\"individual\",\"to\":\""
                        + esc(to) + "\",\"type\":\"text\",\"text\":{\"preview_url\":" + previewUrl + ",\"body\":\""
                        + esc(text) + "\"}}";

                String json = waPost(phoneUrl() + "/messages", body);
                // j returns the first "id" in the reply. The ID is only logged and not returned to
                // the agent. A reply without one logs an empty ID but still reports success, since
                // the HTTP status was below 400.
                String msgId = j(json, "id");

                log.info("whatsapp.send_message: to={}, id={}", to, msgId);
                return ToolResult.ok("Message sent to **" + to + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send message: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Send Template Message
    // ─────────────────────────────────────────────────────────

    private class SendTemplateTool implements McpTool {
        @Override public String name() { return "whatsapp.send_template"; }
        @Override public String description() {
            return "Send a pre-approved template message via WhatsApp. "
                    + "Templates are required for initiating conversations outside the 24-hour window. "
                    + "Parameters map to {{1}}, {{2}}, etc. placeholders in the template.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string", "Recipient phone number in international format", true),
                    new ParameterDef("template_name", "string",
                            "Template name (e.g. hello_world, order_confirmation)", true),
                    new ParameterDef("language", "string",
                            "Template language code (e.g. en_US, fr, es). Default: en_US", false),
                    new ParameterDef("parameters", "string",
                            "Comma-separated template parameter values (e.g. 'John,ORD-123,tomorrow')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String templateName = String.valueOf(params.get("template_name"));
            // An absent, null or blank language all fall back to en_US.
            String language = params.containsKey("language") ? String.valueOf(params.get("language")) : "en_US";
            if ("null".equals(language) || language.isBlank()) language = "en_US";
            // A present parameters key with a null value becomes "null", which the check further
            // down treats as no parameters.
            String paramStr = params.containsKey("parameters") ? String.valueOf(params.get("parameters")) : "";

            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (templateName.isBlank() || "null".equals(templateName)) return ToolResult.fail("template_name is required");

            try {
                StringBuilder body = new StringBuilder();
                body.append("{\"messaging_product\":\"whatsapp\",\"recipient_type\":\"individual\",");
                body.append("\"to\":\"").append(esc(to)).append("\",");
                body.append("\"type\":\"template\",");
                body.append("\"template\":{\"name\":\"").append(esc(templateName)).append("\",");
                body.append("\"language\":{\"code\":\"").append(esc(language)).append("\"}");

                // Without parameters, the template object carries only name and language and no
                // components array.
                if (!paramStr.isBlank() && !"null".equals(paramStr)) {
                    // Values cannot contain commas. Each piece is trimmed and maps to {{1}}, {{2}}
                    // and so on in order. For example, "John, ORD-123 ,tomorrow" gives John,
                    // ORD-123 and tomorrow. "a,,b" gives three values with an empty middle one.
                    // "a,b," gives two values, because split drops trailing empty strings.
                    String[] paramValues = paramStr.split(",");
                    body.append(",\"components\":[{\"type\":\"body\",\"parameters\":[");
                    for (int i = 0; i < paramValues.length; i++) {
                        if (i > 0) body.append(",");
                        body.append("{\"type\":\"text\",\"text\":\"").append(esc(paramValues[i].trim())).append("\"}");
                    }
                    body.append("]}]");
                }
                // The first brace closes the template object and the second closes the root
                // object. The components array, when present, was already closed above.
                body.append("}}");

                String json = waPost(phoneUrl() + "/messages", body.toString());
                String msgId = j(json, "id");

                log.info("whatsapp.send_template: to={}, template={}, id={}", to, templateName, msgId);
                return ToolResult.ok("Template **" + templateName + "** sent to **" + to + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send template: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Send Media Message
    // ─────────────────────────────────────────────────────────

    private class SendMediaTool implements McpTool {
        @Override public String name() { return "whatsapp.send_media"; }
        @Override public String description() {
            return "Send an image, video, or document via WhatsApp. "
                    + "The media must be accessible via a public URL.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string",
                            "Recipient phone number in international format", true),
                    new ParameterDef("media_type", "string",
                            "Media type: image, video, or document", true),
                    new ParameterDef("url", "string",
                            "Public URL of the media file", true),
                    new ParameterDef("caption", "string",
                            "Caption for the media (optional, not supported for document)", false),
                    new ParameterDef("filename", "string",
                            "Filename for document type (optional, e.g. report.pdf)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String mediaType = String.valueOf(params.get("media_type"));
            String url = String.valueOf(params.get("url"));
            String caption = params.containsKey("caption") ? String.valueOf(params.get("caption")) : "";
            String filename = params.containsKey("filename") ? String.valueOf(params.get("filename")) : "";

            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (mediaType.isBlank() || "null".equals(mediaType)) return ToolResult.fail("media_type is required");
            if (url.isBlank() || "null".equals(url)) return ToolResult.fail("url is required");

            Set<String> validTypes = Set.of("image", "video", "document");
            // The check ignores case, so "IMAGE" passes and is lowercased on the next line.
            // Because only these three words get through, mediaType is written below without esc.
            if (!validTypes.contains(mediaType.toLowerCase())) {
                return ToolResult.fail("media_type must be one of: image, video, document");
            }
            mediaType = mediaType.toLowerCase();

            try {
                StringBuilder body = new StringBuilder();
                body.append("{\"messaging_product\":\"whatsapp\",\"recipient_type\":\"individual\",");
                body.append("\"to\":\"").append(esc(to)).append("\",");
                body.append("\"type\":\"").append(mediaType).append("\",");
                // The media object is keyed by the type itself. For example, a video produces
                // "type":"video","video":{"link":"..."}.
                body.append("\"").append(mediaType).append("\":{\"link\":\"").append(esc(url)).append("\"");

                // Caption is not supported for document type
                if (!caption.isBlank() && !"null".equals(caption)
                        && ("image".equals(mediaType) || "video".equals(mediaType))) {
                    body.append(",\"caption\":\"").append(esc(caption)).append("\"");
                }

                if (!filename.isBlank() && !"null".equals(filename) && "document".equals(mediaType)) {
                    body.append(",\"filename\":\"").append(esc(filename)).append("\"");
                }
                body.append("}}");

                String json = waPost(phoneUrl() + "/messages", body.toString());
                String msgId = j(json, "id");

                log.info("whatsapp.send_media: to={}, type={}, id={}", to, mediaType, msgId);
                // Capitalises the type for the reply. For example, "video" becomes "Video sent to
                // **...**".
                return ToolResult.ok(mediaType.substring(0, 1).toUpperCase() + mediaType.substring(1)
                        + " sent to **" + to + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send media: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Send Voice Message (push-to-talk)
    // ─────────────────────────────────────────────────────────

    private class SendVoiceTool implements McpTool {
        @Override public String name() { return "whatsapp.send_voice"; }
        @Override public String description() {
            return "Send a push-to-talk voice note via WhatsApp. "
                    + "Audio file (MP3 / OGG / AAC) must be reachable at a public URL. "
                    + "Caps at 16 MB per Meta Cloud API limits. "
                    + "Renders with the waveform voice-note UI on the recipient's WhatsApp client.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string",
                            "Recipient phone number in international format (no + prefix)", true),
                    new ParameterDef("url", "string",
                            "Public URL of the audio file (MP3, OGG, or AAC)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String url = String.valueOf(params.get("url"));
            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (url.isBlank() || "null".equals(url)) return ToolResult.fail("url is required");
            try {
                // Uses the same audio message type as SendAudioTool. The only difference is
                // voice:true, which selects the voice-note form instead of a plain audio clip.
                String body = "{\"messaging_product\":\"whatsapp\",\"recipient_type\":\"individual\","
                        + "\"to\":\"" + esc(to) + "\","
                        + "\"type\":\"audio\","
                        + "\"audio\":{\"link\":\"" + esc(url) + "\",\"voice\":true}}";
                String json = waPost(phoneUrl() + "/messages", body);
                String msgId = j(json, "id");
                log.info("whatsapp.send_voice: to={}, id={}", to, msgId);
                return ToolResult.ok("Voice note sent to **" + to + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send voice note: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Send Audio Message (regular shareable clip)
    // ─────────────────────────────────────────────────────────

    private class SendAudioTool implements McpTool {
        @Override public String name() { return "whatsapp.send_audio"; }
        @Override public String description() {
            return "Send a regular audio clip via WhatsApp (not a voice note). "
                    + "Audio file (MP3 / OGG / AAC) must be reachable at a public URL. "
                    + "Caps at 16 MB. "
                    + "Renders with the shareable-audio UI — use whatsapp.send_voice "
                    + "for push-to-talk voice memos.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string",
                            "Recipient phone number in international format (no + prefix)", true),
                    new ParameterDef("url", "string",
                            "Public URL of the audio file (MP3, OGG, or AAC)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String url = String.valueOf(params.get("url"));
            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (url.isBlank() || "null".equals(url)) return ToolResult.fail("url is required");
            try {
                // Identical to the SendVoiceTool body except for voice:false.
                String body = "{\"messaging_product\":\"whatsapp\",\"recipient_type\":\"individual\","
                        + "\"to\":\"" + esc(to) + "\","
                        + "\"type\":\"audio\","
                        + "\"audio\":{\"link\":\"" + esc(url) + "\",\"voice\":false}}";
                String json = waPost(phoneUrl() + "/messages", body);
                String msgId = j(json, "id");
                log.info("whatsapp.send_audio: to={}, id={}", to, msgId);
                return ToolResult.ok("Audio sent to **" + to + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send audio: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Inbound Media Download (voice / image / document / etc.)
    // ─────────────────────────────────────────────────────────

    private class GetMediaTool implements McpTool {
        @Override public String name() { return "whatsapp.get_media"; }
        @Override public String description() {
            return "Download an inbound media payload (voice note, audio, image, video, document) "
                    + "by its media_id from a WhatsApp webhook. Two-step: resolve the signed "
                    + "download URL, then fetch the bytes. Returns base64 (default) for direct "
                    + "piping into STT, or a temp file path when mode=file.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("media_id", "string",
                            "Media ID from the webhook payload (entry[].changes[].value.messages[].audio.id, image.id, etc.)", true),
                    new ParameterDef("mode", "string",
                            "Output mode: 'base64' (default, returns the bytes inline) or "
                                    + "'file' (writes to a temp file, returns the path)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String mediaId = String.valueOf(params.get("media_id"));
            if (mediaId.isBlank() || "null".equals(mediaId)) return ToolResult.fail("media_id is required");
            // An absent, null or blank mode means base64. Lowercasing lets "FILE" pass the check
            // that follows.
            String mode = params.containsKey("mode") ? String.valueOf(params.get("mode")) : "base64";
            if ("null".equals(mode) || mode.isBlank()) mode = "base64";
            mode = mode.toLowerCase();
            if (!"base64".equals(mode) && !"file".equals(mode)) {
                return ToolResult.fail("mode must be 'base64' or 'file'");
            }

            try {
                // Step 1: resolve media metadata (download URL + content-type + sha256)
                String metaJson = waGet(apiBase + "/" + mediaId);
                // The reply escapes slashes as \/, and j keeps escape sequences, so they are
                // turned back into plain slashes before the URL is used.
                String url = j(metaJson, "url").replace("\\/", "/");
                String mime = j(metaJson, "mime_type");
                String sha = j(metaJson, "sha256");
                // file_size comes back as an unquoted number, which j's optional quotes allow.
                String size = j(metaJson, "file_size");
                // An empty URL ends the call with a failure that includes the raw metadata JSON,
                // so the caller can see what came back.
                if (url.isBlank()) {
                    return ToolResult.fail("Media URL missing from Graph response — media_id may be expired or invalid: " + metaJson);
                }

                // Step 2: fetch the bytes (Bearer auth still required)
                byte[] bytes = waGetBytes(url);

                StringBuilder sb = new StringBuilder();
                sb.append("**Media downloaded**\n\n");
                if (!mime.isBlank()) sb.append("**Content-Type**: ").append(mime).append("\n");
                // Shows the size the API reported next to the actual byte count on the following
                // line, so a mismatch is visible.
                if (!size.isBlank()) sb.append("**Size**: ").append(size).append(" bytes (advertised)\n");
                sb.append("**Bytes**: ").append(bytes.length).append("\n");
                if (!sha.isBlank()) sb.append("**SHA-256**: ").append(sha).append("\n");

                if ("file".equals(mode)) {
                    String ext = guessExt(mime);
                    // The file goes to the default temp directory with a "wa-media-" prefix and
                    // the guessed extension. Nothing here deletes it, so the caller owns its
                    // cleanup.
                    Path tmp = Files.createTempFile("wa-media-", ext);
                    Files.write(tmp, bytes);
                    sb.append("**File**: ").append(tmp.toAbsolutePath()).append("\n");
                } else {
                    // The whole payload is inlined into the result text, which grows to about four
                    // thirds of the byte count.
                    String b64 = Base64.getEncoder().encodeToString(bytes);
                    sb.append("**Base64**: ").append(b64).append("\n");
                }

                log.info("whatsapp.get_media: id={}, bytes={}, mode={}", mediaId, bytes.length, mode);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get media: " + e.getMessage());
            }
        }

        /**
         * Matches by prefix, so parameters after the type still match. For example, "audio/ogg;
         * codecs=opus" gives ".ogg". The specific audio types are tested before the general
         * "audio/" fallback, and any other unknown type gives ".bin".
         */
        private String guessExt(String mime) {
            if (mime == null || mime.isBlank()) return ".bin";
            String m = mime.toLowerCase();
            if (m.startsWith("audio/ogg")) return ".ogg";
            if (m.startsWith("audio/mpeg") || m.startsWith("audio/mp3")) return ".mp3";
            if (m.startsWith("audio/wav") || m.startsWith("audio/x-wav")) return ".wav";
            if (m.startsWith("audio/aac")) return ".aac";
            if (m.startsWith("audio/")) return ".audio";
            if (m.startsWith("image/jpeg")) return ".jpg";
            if (m.startsWith("image/png")) return ".png";
            if (m.startsWith("video/mp4")) return ".mp4";
            if (m.startsWith("application/pdf")) return ".pdf";
            return ".bin";
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: Get Business Profile
    // ─────────────────────────────────────────────────────────

    private class GetProfileTool implements McpTool {
        @Override public String name() { return "whatsapp.get_profile"; }
        @Override public String description() {
            return "Get the WhatsApp Business profile information including name, about text, address, description, and email.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Fetches the profile fields in one GET under the phone number path.
                String json = waGet(phoneUrl() + "/whatsapp_business_profile?fields=about,address,description,email,profile_picture_url,websites,vertical");
                StringBuilder sb = new StringBuilder("**WhatsApp Business Profile**\n\n");

                // Free-text fields use jStr so spaces and commas survive. email and vertical are
                // single tokens, so j is enough for them.
                String about = jStr(json, "about");
                String address = jStr(json, "address");
                String description = jStr(json, "description");
                String email = j(json, "email");
                String vertical = j(json, "vertical");

                if (!about.isBlank())       sb.append("**About**: ").append(about).append("\n");
                if (!address.isBlank())     sb.append("**Address**: ").append(address).append("\n");
                if (!description.isBlank()) sb.append("**Description**: ").append(description).append("\n");
                if (!email.isBlank())       sb.append("**Email**: ").append(email).append("\n");
                if (!vertical.isBlank())    sb.append("**Vertical**: ").append(vertical).append("\n");
                // Always appended, so the result is never just the heading, even when every
                // profile field is empty.
                sb.append("**Phone Number ID**: ").append(phoneNumberId).append("\n");

                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get profile: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Tool: List Templates
    // ─────────────────────────────────────────────────────────

    private class ListTemplatesTool implements McpTool {
        @Override public String name() { return "whatsapp.list_templates"; }
        @Override public String description() {
            return "List approved WhatsApp message templates with name, status, category, and language. "
                    + "Requires the WhatsApp Business Account ID (WABA ID) to be configured.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("max_results", "number", "Max templates to return (default: 20)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // An unconfigured account ID is stored as "" by initialize, so this check stops the
            // tool before any request is made.
            if (wabaId == null || wabaId.isBlank()) {
                return ToolResult.fail("WABA ID is required for template listing. Configure it in the plugin settings.");
            }
            try {
                // max_results must arrive as a java.lang.Number; a string value returns a failure.
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                // max is used both as the API's page limit and, in the loop below, as a cap on how
                // many templates are printed.
                String json = waGet(apiBase + "/" + wabaId
                        + "/message_templates?limit=" + max + "&fields=name,status,category,language");

                StringBuilder sb = new StringBuilder();
                // Parse template objects: {"name":"...","status":"...","category":"...","language":"..."}
                java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                        "\"name\"\\s*:\\s*\"([^\"]+)\".*?\"status\"\\s*:\\s*\"([^\"]+)\".*?\"category\"\\s*:\\s*\"([^\"]+)\".*?\"language\"\\s*:\\s*\"([^\"]+)\"",
                        java.util.regex.Pattern.DOTALL);
                java.util.regex.Matcher m = p.matcher(json);
                int count = 0;
                // find runs before the count check. A max of zero or less prints nothing and falls
                // through to "No templates found."
                while (m.find() && count < max) {
                    count++;
                    String status = m.group(2);
                    // Known and unknown statuses both end up as the uppercased status in brackets.
                    // For example, "approved" becomes "[APPROVED]" and "paused" becomes
                    // "[PAUSED]".
                    String statusIcon = switch (status.toUpperCase()) {
                        case "APPROVED" -> "[APPROVED]";
                        case "PENDING" -> "[PENDING]";
                        case "REJECTED" -> "[REJECTED]";
                        default -> "[" + status.toUpperCase() + "]";
                    };
                    // Entries are numbered from 1, using the same counter that caps the loop.
                    sb.append(count).append(". **").append(m.group(1)).append("** ")
                            .append(statusIcon).append("\n");
                    sb.append("   Category: ").append(m.group(3)).append(" | Language: ").append(m.group(4)).append("\n\n");
                }

                if (count == 0) return ToolResult.ok("No templates found.");
                // The header count is the number of entries printed, which is at most max.
                return ToolResult.ok(count + " template(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list templates: " + e.getMessage());
            }
        }
    }
}
