/*
 * Exposes the Telegram Bot API as a set of MCP tools, each an inner class whose execute checks its
 * parameters, builds a JSON body or query string by hand, and calls the shared tgGet, tgPost or
 * tgGetFileBytes helpers. Those helpers all use the HttpClient, bot token and API base that
 * initialize sets, so initialize must succeed before any tool runs; after shutdown the client and
 * token are null and calls end in failures. Responses are read with regular expressions (j and
 * GetUpdatesTool's pattern), not a JSON parser. Each tool catches exceptions from its API calls
 * and returns them as ToolResult.fail text. Downloads take two steps: getFile yields a file_path,
 * then the bytes come from a file base derived from the API base.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.channel.TelegramBotRegistry;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telegram Bot MCP Plugin — send messages, photos, documents, and manage
 * Telegram bots via the Bot API.
 *
 * <p>Setup: Create a bot via @BotFather on Telegram, get the token.
 * Add the bot to your group/channel to receive messages.</p>
 */
public final class TelegramBotPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TelegramBotPlugin.class);
    /**
     * Used both as the connect timeout on the client and as the per-request timeout on every
     * request, so each call waits at most 15 seconds for a response.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /** Default Telegram Bot API base — overridden via config for self-hosted endpoints or tests. */
    private static final String DEFAULT_API_BASE = "https://api.telegram.org/bot";

    /**
     * Null until initialize succeeds and again after shutdown; isConnected checks it.
     */
    private HttpClient client;
    /**
     * botToken is appended directly after apiBase in every URL, defaultChatId is what
     * resolveChatId falls back to, and apiBase keeps its value across shutdown.
     */
    private String botToken, defaultChatId, apiBase;

    @Override public String pluginId() { return "telegram-bot"; }
    @Override public String displayName() { return "Telegram Bot"; }
    @Override public String description() { return "Send messages, photos, documents, and manage Telegram bots. Agents can communicate via Telegram chats, groups, and channels."; }
    /**
     * True only between a successful initialize and shutdown, because shutdown nulls both the
     * client and the token.
     */
    @Override public boolean isConnected() { return client != null && botToken != null && !botToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The keys here are the same keys initialize reads, so renaming one means changing both
        // places.
        return List.of(
                ConfigField.password("botToken", "Telegram Bot Token (from @BotFather)", "https://core.telegram.org/bots#how-do-i-create-a-bot"),
                ConfigField.text("defaultChatId", "Default Chat ID (optional)", "Chat/group/channel ID for default message target"),
                ConfigField.text("apiBase", "API base URL (optional)", "Override the Telegram Bot API base. Leave empty for the official https://api.telegram.org/bot endpoint. Useful for self-hosted Telegram Bot API servers and for CI/test environments."));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys become empty strings, so none of these three fields is null after
        // initialize runs.
        this.botToken = config.getOrDefault("botToken", "");
        this.defaultChatId = config.getOrDefault("defaultChatId", "");
        String configuredBase = config.getOrDefault("apiBase", "");
        this.apiBase = configuredBase.isBlank() ? DEFAULT_API_BASE : configuredBase;
        // The fields above are assigned before this check, so with a blank token they are set but
        // the client is not built; isConnected then stays false because the token is blank.
        if (botToken.isBlank()) throw new IllegalArgumentException("Telegram requires a bot token from @BotFather.");
        // The connect timeout covers only opening the connection; each request sets its own
        // timeout as well. NORMAL redirects are followed except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        // The token is never logged; the base is shown as "official" only when it equals the
        // default exactly.
        log.info("Telegram Bot plugin initialized (default chat: {}, apiBase: {})",
                defaultChatId.isBlank() ? "not set" : defaultChatId,
                DEFAULT_API_BASE.equals(apiBase) ? "official" : apiBase);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds new tool instances on each call; as inner classes they read the plugin's current
        // client, token and default chat, not a copy.
        return List.of(new SendMessageTool(), new SendPhotoTool(), new SendDocumentTool(),
                new SendVoiceTool(), new SendAudioTool(), new GetFileTool(),
                new GetUpdatesTool(), new GetChatTool(), new SetWebhookTool());
    }

    /**
     * Only the client and token are cleared; apiBase and defaultChatId keep their values for a
     * later initialize.
     */
    @Override public void shutdown() { this.client = null; this.botToken = null; log.info("Telegram Bot plugin shut down"); }

    // ── API helpers ──

    private String apiUrl() { return apiBase + botToken; }

    /**
     * Build the Telegram file-download base from the configured API base.
     * Official: {@code https://api.telegram.org/bot} → {@code https://api.telegram.org/file/bot}.
     * Self-hosted override like {@code http://host:port/bot} → {@code http://host:port/file/bot}.
     */
    private String fileApiBase() {
        // Cutting four characters removes the trailing "/bot" before adding "/file/bot", so the
        // file base stays on the same host and path prefix as the API base.
        if (apiBase.endsWith("/bot")) {
            return apiBase.substring(0, apiBase.length() - 4) + "/file/bot";
        }
        return apiBase + "/file/bot";
    }

    /**
     * The query must already be URL-encoded; callers pass values through enc. A blank query leaves
     * out the "?" entirely.
     */
    private String tgGet(String method, String query) throws Exception {
        String url = apiUrl() + "/" + method + (query.isBlank() ? "" : "?" + query);
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Failure means an HTTP status of 400 or more, or a body containing the exact text
        // "ok":false with no space after the colon. The whole body goes into the exception
        // message, which the tools then copy into their failure text.
        if (res.statusCode() >= 400 || res.body().contains("\"ok\":false")) throw new RuntimeException("Telegram API error: " + res.body());
        return res.body();
    }

    /**
     * The json argument must be a complete JSON object; callers build it with every string value
     * passed through esc.
     */
    private String tgPost(String method, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(apiUrl() + "/" + method))
                .header("Content-Type", "application/json").timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Same failure rule as tgGet, so both helpers report API errors in the same form.
        if (res.statusCode() >= 400 || res.body().contains("\"ok\":false")) throw new RuntimeException("Telegram API error: " + res.body());
        return res.body();
    }

    private static String esc(String s) { return Pattern.compile("[\\x00-\\x1f]").matcher(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0))); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String j(String json, String field) {
        // Returns the first occurrence of the field anywhere in the text, at any nesting depth,
        // without its surrounding quotes. A quoted value runs to its closing quote; a bare value
        // ends at the first whitespace, comma, '}' or ']'; for example {"ok":true,"result":5}
        // gives "5" for "result". Returns "" when the field is absent, and callers treat blank as
        // missing.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // Group 1 holds a quoted value and group 2 a bare one; escape sequences inside a quoted
        // value are returned as they stand, not unescaped.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    /**
     * An explicit chat_id wins; a numeric value such as -1001234 becomes the string "-1001234". A
     * missing key, a blank value or a null value (which String.valueOf turns into "null") falls
     * back to the default chat.
     */
    private String resolveChatId(Map<String, Object> params) {
        String id = params.containsKey("chat_id") ? String.valueOf(params.get("chat_id")) : "";
        if (id.isBlank() || "null".equals(id)) id = defaultChatId;
        // defaultChatId is null only if initialize has never run; callers then receive "" and
        // report that chat_id is required.
        return id != null ? id : "";
    }

    // ── Tools ──

    private class SendMessageTool implements McpTool {
        @Override public String name() { return "telegram.send_message"; }
        @Override public String description() { return "Send a text message to a Telegram chat. Supports HTML and MarkdownV2 formatting."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("text", "string", "Message text", true),
                new ParameterDef("chat_id", "string", "Chat/group/channel ID", false),
                new ParameterDef("parse_mode", "string", "HTML or MarkdownV2 (default: HTML)", false)); }
        /**
         * The chat is resolved before the checks, so a call with no chat_id still succeeds when a
         * default chat was configured.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing text key gives the string "null" rather than null, which is why the check
            // below compares against "null" as well as blank.
            String text = String.valueOf(params.get("text"));
            String chatId = resolveChatId(params);
            if (text.isBlank() || "null".equals(text)) return ToolResult.fail("text is required");
            if (chatId.isBlank()) return ToolResult.fail("chat_id is required (or set a default chat)");
            // parse_mode defaults to HTML when missing, blank or null; any other value is sent on
            // unchanged without a local check.
            String pm = params.containsKey("parse_mode") ? String.valueOf(params.get("parse_mode")) : "HTML";
            if ("null".equals(pm) || pm.isBlank()) pm = "HTML";
            try {
                // chat_id is always sent as a JSON string, even when it holds a numeric id.
                tgPost("sendMessage", "{\"chat_id\":\"" + esc(chatId) + "\",\"text\":\"" + esc(text) + "\",\"parse_mode\":\"" + esc(pm) + "\"}");
                log.info("telegram.send_message: chat={}", chatId);
                return ToolResult.ok("Message sent to chat `" + chatId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to send message: " + e.getMessage()); }
        }
    }

    /**
     * Follows the same flow as SendMessageTool, but sends the photo URL or file_id in the "photo"
     * field and has no parse mode.
     */
    private class SendPhotoTool implements McpTool {
        @Override public String name() { return "telegram.send_photo"; }
        @Override public String description() { return "Send a photo to a Telegram chat via URL or file_id."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("photo_url", "string", "Photo URL or file_id", true),
                new ParameterDef("chat_id", "string", "Chat/group/channel ID", false),
                new ParameterDef("caption", "string", "Photo caption (optional)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String photo = String.valueOf(params.get("photo_url"));
            String chatId = resolveChatId(params);
            if (photo.isBlank() || "null".equals(photo)) return ToolResult.fail("photo_url is required");
            if (chatId.isBlank()) return ToolResult.fail("chat_id is required (or set a default chat)");
            String caption = params.containsKey("caption") ? String.valueOf(params.get("caption")) : "";
            try {
                StringBuilder body = new StringBuilder("{\"chat_id\":\"" + esc(chatId) + "\",\"photo\":\"" + esc(photo) + "\"");
                // The caption is added only when it is present, not blank and not "null", so the
                // body never carries an empty caption field.
                if (!caption.isBlank() && !"null".equals(caption)) body.append(",\"caption\":\"").append(esc(caption)).append("\"");
                body.append("}");
                tgPost("sendPhoto", body.toString());
                log.info("telegram.send_photo: chat={}", chatId);
                return ToolResult.ok("Photo sent to chat `" + chatId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to send photo: " + e.getMessage()); }
        }
    }

    /**
     * Identical in shape to SendPhotoTool, sending the URL or file_id in the "document" field to
     * sendDocument.
     */
    private class SendDocumentTool implements McpTool {
        @Override public String name() { return "telegram.send_document"; }
        @Override public String description() { return "Send a document/file to a Telegram chat via URL or file_id."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("document_url", "string", "Document URL or file_id", true),
                new ParameterDef("chat_id", "string", "Chat/group/channel ID", false),
                new ParameterDef("caption", "string", "Document caption (optional)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String doc = String.valueOf(params.get("document_url"));
            String chatId = resolveChatId(params);
            if (doc.isBlank() || "null".equals(doc)) return ToolResult.fail("document_url is required");
            if (chatId.isBlank()) return ToolResult.fail("chat_id is required (or set a default chat)");
            String caption = params.containsKey("caption") ? String.valueOf(params.get("caption")) : "";
            try {
                StringBuilder body = new StringBuilder("{\"chat_id\":\"" + esc(chatId) + "\",\"document\":\"" + esc(doc) + "\"");
                // Same caption rule as the photo tool: missing, blank or "null" captions are left
                // out of the body.
                if (!caption.isBlank() && !"null".equals(caption)) body.append(",\"caption\":\"").append(esc(caption)).append("\"");
                body.append("}");
                tgPost("sendDocument", body.toString());
                log.info("telegram.send_document: chat={}", chatId);
                return ToolResult.ok("Document sent to chat `" + chatId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to send document: " + e.getMessage()); }
        }
    }

    private class GetUpdatesTool implements McpTool {
        @Override public String name() { return "telegram.get_updates"; }
        @Override public String description() { return "Get recent messages and commands sent to the bot."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("limit", "number", "Max updates (default: 10, max: 100)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // limit must arrive as a Number; any other type returns a failure. Values above 100
                // are cut to 100 (250 becomes 100), and no lower bound is applied here.
                int max = params.containsKey("limit") ? Math.min(((Number) params.get("limit")).intValue(), 100) : 10;
                // Only limit is sent, with no offset, so this call does not mark any updates as
                // handled.
                String json = tgGet("getUpdates", "limit=" + max);
                StringBuilder sb = new StringBuilder();
                // Parse update_id and message fields
                Pattern p = Pattern.compile("\"update_id\"\\s*:\\s*(\\d+).*?\"from\"\\s*:\\s*\\{[^}]*\"first_name\"\\s*:\\s*\"([^\"]+)\".*?\"chat\"\\s*:\\s*\\{[^}]*\"id\"\\s*:\\s*(-?\\d+).*?\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL);
                int count = 0;
                // The lookahead split keeps "update_id" at the start of each piece, so each search
                // stays within one update. The leading piece before the first update_id has no
                // match and is skipped.
                for (String part : json.split("(?=\"update_id\")")) {
                    if (count >= max) break;
                    Matcher m = p.matcher(part);
                    if (!m.find()) continue;
                    count++;
                    // Escaped newlines become spaces so each update stays on one output line;
                    // other escape sequences are left as they are.
                    String text = m.group(4).replace("\\n", " ");
                    // A 200-character text keeps its first 150 characters plus "...", giving 153
                    // characters.
                    if (text.length() > 150) text = text.substring(0, 150) + "...";
                    // Each entry reads "**first_name** (chat: id): text" followed by the update_id
                    // on an indented line.
                    sb.append("**").append(m.group(2)).append("** (chat: ").append(m.group(3)).append("): ")
                            .append(text).append("\n  _update_id: ").append(m.group(1)).append("_\n\n");
                }
                // Also reached when updates were returned but none matched the pattern.
                if (count == 0) return ToolResult.ok("No new updates.");
                return ToolResult.ok(count + " update(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed to get updates: " + e.getMessage()); }
        }
    }

    private class GetChatTool implements McpTool {
        @Override public String name() { return "telegram.get_chat"; }
        @Override public String description() { return "Get information about a Telegram chat (type, title, members)."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("chat_id", "string", "Chat/group/channel ID or @username", true)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Unlike the send tools this one does not fall back to the default chat; chat_id is
            // required.
            String chatId = String.valueOf(params.get("chat_id"));
            if (chatId.isBlank() || "null".equals(chatId)) return ToolResult.fail("chat_id is required");
            try {
                // Encoding lets an @username through, e.g. "@name" is sent as "chat_id=%40name".
                String json = tgGet("getChat", "chat_id=" + enc(chatId));
                StringBuilder sb = new StringBuilder("**Chat Info**\n\n");
                // j returns the first "id" anywhere in the response, and "type" likewise, so these
                // show the first matching field in the text.
                sb.append("**ID**: ").append(j(json, "id")).append("\n");
                sb.append("**Type**: ").append(j(json, "type")).append("\n");
                var title = j(json, "title");
                var username = j(json, "username");
                // Title and username are shown only when the response has them; j returns a blank
                // string when a field is absent.
                if (!title.isBlank()) sb.append("**Title**: ").append(title).append("\n");
                if (!username.isBlank()) sb.append("**Username**: @").append(username).append("\n");
                // Try to get member count
                try {
                    // The member count needs a second call, and its failure is swallowed so the
                    // chat info above is still returned. A response like {"ok":true,"result":42}
                    // yields "42".
                    String mc = j(tgGet("getChatMemberCount", "chat_id=" + enc(chatId)), "result");
                    if (!mc.isBlank()) sb.append("**Members**: ").append(mc).append("\n");
                } catch (Exception ignored) {}
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to get chat info: " + e.getMessage()); }
        }
    }

    /**
     * Sends a push-to-talk voice note via Bot API sendVoice. Per the
     * Telegram Bot API spec, audio must be OGG/Opus to render as
     * "voice" (otherwise it falls back to a regular audio attachment).
     * This tool just forwards the file URL or file_id.
     */
    private class SendVoiceTool implements McpTool {
        @Override public String name() { return "telegram.send_voice"; }
        @Override public String description() { return "Send a push-to-talk voice note to a Telegram chat. Audio MUST be OGG/Opus per Bot API spec — other formats render as audio instead of voice. Accepts a public URL or a Telegram file_id (no multipart upload)."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("voice", "string", "Voice file URL (OGG/Opus) or file_id from a prior upload", true),
                new ParameterDef("chat_id", "string", "Chat/group/channel ID", false),
                new ParameterDef("caption", "string", "Caption rendered under the voice note", false),
                new ParameterDef("duration", "number", "Voice duration in seconds (client UI hint, optional)", false)); }
        /**
         * Same checks and chat fallback as the other send tools, with voice as the required media
         * field.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String voice = String.valueOf(params.get("voice"));
            String chatId = resolveChatId(params);
            if (voice.isBlank() || "null".equals(voice)) return ToolResult.fail("voice is required");
            if (chatId.isBlank()) return ToolResult.fail("chat_id is required (or set a default chat)");
            String caption = params.containsKey("caption") ? String.valueOf(params.get("caption")) : "";
            // Read as a raw object because only a Number is used; a string such as "12" is dropped
            // without notice.
            Object dur = params.get("duration");
            try {
                StringBuilder body = new StringBuilder("{\"chat_id\":\"" + esc(chatId) + "\",\"voice\":\"" + esc(voice) + "\"");
                if (!caption.isBlank() && !"null".equals(caption)) body.append(",\"caption\":\"").append(esc(caption)).append("\"");
                // intValue truncates, so a duration of 12.7 is sent as 12; no quotes are added
                // because the field is numeric.
                if (dur instanceof Number n) body.append(",\"duration\":").append(n.intValue());
                body.append("}");
                tgPost("sendVoice", body.toString());
                log.info("telegram.send_voice: chat={}", chatId);
                return ToolResult.ok("Voice note sent to chat `" + chatId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to send voice: " + e.getMessage()); }
        }
    }

    /**
     * Sends a regular audio clip via Bot API sendAudio. Unlike sendVoice,
     * this renders a track-style UI (with title/performer scrubber) and
     * accepts MP3 / M4A / etc. Use sendVoice for push-to-talk voice notes
     * — those must be OGG/Opus per spec.
     */
    private class SendAudioTool implements McpTool {
        @Override public String name() { return "telegram.send_audio"; }
        @Override public String description() { return "Send a regular audio clip to a Telegram chat. Accepts MP3 / M4A / other client-renderable formats. Renders with track title + scrubber UI — use telegram.send_voice for push-to-talk voice notes."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("audio", "string", "Audio file URL or file_id from a prior upload", true),
                new ParameterDef("chat_id", "string", "Chat/group/channel ID", false),
                new ParameterDef("caption", "string", "Caption shown under the audio", false),
                new ParameterDef("title", "string", "Track title shown in the UI", false),
                new ParameterDef("performer", "string", "Track artist shown in the UI", false),
                new ParameterDef("duration", "number", "Audio duration in seconds (client UI hint, optional)", false)); }
        /**
         * Title, performer and caption are each optional and follow the same rule: missing, blank
         * or "null" leaves the field out of the body.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String audio = String.valueOf(params.get("audio"));
            String chatId = resolveChatId(params);
            if (audio.isBlank() || "null".equals(audio)) return ToolResult.fail("audio is required");
            if (chatId.isBlank()) return ToolResult.fail("chat_id is required (or set a default chat)");
            String caption = params.containsKey("caption") ? String.valueOf(params.get("caption")) : "";
            String title = params.containsKey("title") ? String.valueOf(params.get("title")) : "";
            String performer = params.containsKey("performer") ? String.valueOf(params.get("performer")) : "";
            // As in the voice tool, duration is sent only when it arrives as a Number, truncated
            // to an int.
            Object dur = params.get("duration");
            try {
                StringBuilder body = new StringBuilder("{\"chat_id\":\"" + esc(chatId) + "\",\"audio\":\"" + esc(audio) + "\"");
                if (!caption.isBlank() && !"null".equals(caption)) body.append(",\"caption\":\"").append(esc(caption)).append("\"");
                if (!title.isBlank() && !"null".equals(title)) body.append(",\"title\":\"").append(esc(title)).append("\"");
                if (!performer.isBlank() && !"null".equals(performer)) body.append(",\"performer\":\"").append(esc(performer)).append("\"");
                if (dur instanceof Number n) body.append(",\"duration\":").append(n.intValue());
                body.append("}");
                tgPost("sendAudio", body.toString());
                log.info("telegram.send_audio: chat={}", chatId);
                return ToolResult.ok("Audio sent to chat `" + chatId + "`.");
            } catch (Exception e) { return ToolResult.fail("Failed to send audio: " + e.getMessage()); }
        }
    }

    /**
     * Downloads an inbound file (voice/audio/document/photo) by file_id.
     *
     * <p>Telegram's file pipeline is two-step: {@code getFile(file_id)} resolves
     * to a {@code file_path} on the CDN, then the actual bytes are fetched from
     * {@code https://api.telegram.org/file/bot&lt;token&gt;/&lt;file_path&gt;}.</p>
     *
     * <p>Returns either base64-encoded bytes inline, or a temporary file path
     * (caller picks via {@code mode} parameter). Defaults to {@code base64}.</p>
     */
    private class GetFileTool implements McpTool {
        @Override public String name() { return "telegram.get_file"; }
        @Override public String description() { return "Download an inbound file (voice / audio / document / photo) by file_id from a Telegram webhook. Two-step: resolve the file_path via getFile, then fetch the bytes from the file CDN. Returns base64 (default) or a temp file path. Bot API caps downloads at 20 MB."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("file_id", "string", "Telegram file_id from the webhook payload (message.voice.file_id, message.audio.file_id, etc.)", true),
                new ParameterDef("mode", "string", "Output mode: 'base64' (default, returns the bytes inline) or 'file' (writes to a temp file, returns the path)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String fileId = String.valueOf(params.get("file_id"));
            if (fileId.isBlank() || "null".equals(fileId)) return ToolResult.fail("file_id is required");
            // Mode is case-insensitive, so "FILE" is accepted; a missing, blank or null mode means
            // base64, and any other value fails before any network call.
            String mode = params.containsKey("mode") ? String.valueOf(params.get("mode")) : "base64";
            if ("null".equals(mode) || mode.isBlank()) mode = "base64";
            mode = mode.toLowerCase();
            if (!"base64".equals(mode) && !"file".equals(mode)) return ToolResult.fail("mode must be 'base64' or 'file'");
            try {
                // The first step resolves the file_id to a file_path; tgGet throws if the API
                // reports an error.
                String metaJson = tgGet("getFile", "file_id=" + enc(fileId));
                String filePath = j(metaJson, "file_path");
                // file_size and file_unique_id are optional in the output and shown only when the
                // response includes them.
                String fileSize = j(metaJson, "file_size");
                String fileUniqueId = j(metaJson, "file_unique_id");
                // Without a file_path there is nothing to download, so the raw response is
                // returned in the failure text.
                if (filePath.isBlank()) return ToolResult.fail("file_path missing from getFile response — file_id may be expired or invalid: " + metaJson);
                byte[] bytes = tgGetFileBytes(filePath);
                StringBuilder sb = new StringBuilder();
                sb.append("**File downloaded**\n\n");
                sb.append("**Path**: ").append(filePath).append("\n");
                if (!fileUniqueId.isBlank()) sb.append("**Unique ID**: ").append(fileUniqueId).append("\n");
                // The advertised size and the actual byte count are both reported so a difference
                // between them is visible.
                if (!fileSize.isBlank()) sb.append("**Size**: ").append(fileSize).append(" bytes (advertised)\n");
                sb.append("**Bytes**: ").append(bytes.length).append("\n");
                if ("file".equals(mode)) {
                    String ext = extractExt(filePath);
                    // The extension comes from the remote path; the temp file is not deleted by
                    // this code, so whoever reads the returned path owns it.
                    var tmp = Files.createTempFile("tg-file-", ext);
                    Files.write(tmp, bytes);
                    sb.append("**File**: ").append(tmp.toAbsolutePath()).append("\n");
                } else {
                    // Base64 grows the output by a third, e.g. 30000 bytes become 40000 characters
                    // inline in the result.
                    String b64 = Base64.getEncoder().encodeToString(bytes);
                    sb.append("**Base64**: ").append(b64).append("\n");
                }
                log.info("telegram.get_file: id={}, path={}, bytes={}, mode={}", fileId, filePath, bytes.length, mode);
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed to get file: " + e.getMessage()); }
        }

        /** Pulls an extension from a Telegram file path (e.g. {@code voice/file_42.oga} → {@code .oga}). Defaults to {@code .bin}. */
        private String extractExt(String filePath) {
            // The last dot in the whole path is used, so "documents/report.pdf" gives ".pdf".
            int dot = filePath.lastIndexOf('.');
            // A path with no dot, like "photos/file_7", or one ending in a dot, like "file.",
            // falls through to ".bin".
            if (dot >= 0 && dot < filePath.length() - 1) {
                String ext = filePath.substring(dot);
                // The length includes the dot, so at most five characters may follow it;
                // ".verylong" is rejected and ".bin" is used instead.
                if (ext.length() <= 6) return ext;
            }
            return ".bin";
        }
    }

    /**
     * Fetches bytes from the Telegram file CDN. Uses a separate URL namespace
     * ({@code /file/bot...}) that doesn't fit tgGet's string-only contract.
     * Error responses are surfaced verbatim in the thrown message.
     */
    private byte[] tgGetFileBytes(String filePath) throws Exception {
        // filePath is appended as returned by getFile, without encoding, after the file base and
        // the token.
        String url = fileApiBase() + botToken + "/" + filePath;
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).timeout(TIMEOUT).GET().build();
        // The whole body is read into memory before it is returned.
        HttpResponse<byte[]> res = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Only the status is checked, since the body is binary and has no "ok" field to test.
        if (res.statusCode() >= 400) {
            // A null body is reported as empty, so the message always has the status code.
            String body = res.body() == null ? "" : new String(res.body(), StandardCharsets.UTF_8);
            throw new RuntimeException("Telegram file CDN error " + res.statusCode() + ": " + body);
        }
        return res.body();
    }

    /**
     * Sets or clears the bot's webhook, always sending a secret_token taken from
     * TelegramBotRegistry for this bot's token.
     */
    private class SetWebhookTool implements McpTool {
        @Override public String name() { return "telegram.set_webhook"; }
        @Override public String description() { return "Configure a webhook URL for the bot. URL must be HTTPS. Empty URL removes webhook."; }
        @Override public List<ParameterDef> parameters() { return List.of(
                new ParameterDef("url", "string", "HTTPS webhook URL (empty to remove)", true)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing url becomes the string "null", and then an empty string, which the tool
            // treats as a request to remove the webhook.
            String url = String.valueOf(params.get("url"));
            if ("null".equals(url)) url = "";
            try {
                // The secret is inserted between quotes without esc, unlike the url.
                tgPost("setWebhook", "{\"url\":\"" + esc(url) + "\",\"secret_token\":\""
                        + TelegramBotRegistry.getInstance().webhookSecretFor(botToken) + "\"}");
                // Logs "(removed)" for an empty url, matching the wording of the result text
                // below.
                log.info("telegram.set_webhook: url={}", url.isBlank() ? "(removed)" : url);
                return ToolResult.ok(url.isBlank() ? "Webhook removed. Use telegram.get_updates for polling." : "Webhook set to: " + url);
            } catch (Exception e) { return ToolResult.fail("Failed to set webhook: " + e.getMessage()); }
        }
    }
}
