package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Email → Telegram MCP bridge.
 *
 * <p>Takes a structured email triage envelope —
 * {@code {priority, team, summary, draft_reply}} — formats it into a
 * human-readable message and delivers it via the Telegram Bot API. Returns a
 * reasoning envelope with an {@code emit_event} action describing the
 * delivery outcome.
 *
 * <p>Bot token, chat id and API base are supplied through the plugin config.
 */
public final class EmailTelegramBridgePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(EmailTelegramBridgePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** Telegram's public Bot API base. Override via {@link #apiBase} for tests / self-hosted. */
    private static final String DEFAULT_API_BASE = "https://api.telegram.org/bot";

    private HttpClient client;
    private String botToken;
    private String chatId;

    /** Base URL for Bot API calls. Always ends with "/bot" so the token segment appends directly. */
    private String apiBase;

    @Override public String pluginId()      { return "email-telegram-bridge"; }
    @Override public String displayName()   { return "Email → Telegram bridge"; }
    @Override
    public String description() {
        return "Formats an email triage envelope (priority, team, summary, draft_reply) "
                + "into a Telegram message and sends it. Exposes the MCP tool "
                + "'email.notify_via_telegram' which returns a structured reasoning envelope "
                + "so a downstream agent can consume the delivery outcome.";
    }
    /**
     * Both client and token must be set. shutdown clears both, so this returns false afterwards.
     */
    @Override public boolean isConnected()  { return client != null && botToken != null && !botToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("botToken", "Telegram Bot Token (from @BotFather)"),
            ConfigField.text("chatId", "Telegram Chat ID",
                "User, group or channel id (integer as string)"),
            ConfigField.text("apiBase", "Telegram Bot API base (optional)",
                "Default: https://api.telegram.org/bot. Override for self-hosted Bot API servers "
                + "or stubbed CI environments.")
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.botToken = config.getOrDefault("botToken", "").trim();
        this.chatId   = config.getOrDefault("chatId", "").trim();
        String base = config.getOrDefault("apiBase", "").trim();
        // A blank or missing apiBase falls back to the default without normalising. Any other
        // value is normalised to end in "/bot".
        this.apiBase  = base.isBlank() ? DEFAULT_API_BASE : normaliseApiBase(base);
        if (botToken.isBlank()) throw new IllegalArgumentException("botToken is required");
        if (chatId.isBlank())   throw new IllegalArgumentException("chatId is required");
        // The client is built only after both required checks pass. A failed initialise on a fresh
        // instance therefore leaves client null, and isConnected stays false.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // The log records the token's length, never the token itself. The default base is logged
        // as "official".
        log.info("email-telegram-bridge initialised (chatId={}, apiBase={}, tokenLen={})",
                 chatId, DEFAULT_API_BASE.equals(apiBase) ? "official" : apiBase, botToken.length());
    }

    /**
     * Tolerate common ways operators write the base URL:
     *   https://api.telegram.org/bot
     *   https://api.telegram.org/bot/        ← with trailing slash
     *   https://api.telegram.org             ← host only; infer /bot prefix
     * All three produce the same canonical form.
     */
    static String normaliseApiBase(String raw) {
        String s = raw.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.endsWith("/bot")) s = s + "/bot";
        return s;
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new NotifyTool());
    }

    @Override
    public void shutdown() { this.client = null; this.botToken = null; }

    /* ============================================================ */

    private final class NotifyTool implements McpTool {
        @Override public String name()        { return "email.notify_via_telegram"; }
        @Override
        public String description() {
            return "Format the upstream email triage envelope (priority, team, summary, draft_reply) "
                 + "and send it to the configured Telegram chat. Returns a reasoning envelope with "
                 + "an emit_event action carrying the outcome.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("context", "object",
                    "MCP reasoning context: {event_payload, payload_json, ...}", true)
            );
        }
        @Override
        @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> params) {
            Object ctxObj = params.get("context");
            // The pattern match rejects both a missing context and a context that is not a map.
            if (!(ctxObj instanceof Map<?, ?> ctxRaw)) {
                return ToolResult.fail("context is required and must be an object");
            }
            Map<String, Object> ctx = (Map<String, Object>) ctxRaw;

            // payload_json may arrive as an already parsed Map; otherwise fall
            // back to parsing the raw JSON string in "payload".
            Map<String, Object> envelope = null;
            Object pj = ctx.get("payload_json");
            // A parsed payload_json map takes precedence over the raw payload string. A payload
            // that fails to parse is ignored here and reported by the null check below.
            if (pj instanceof Map<?, ?> m) {
                envelope = (Map<String, Object>) m;
            }
            if (envelope == null) {
                Object payload = ctx.get("payload");
                if (payload instanceof String s) {
                    try { envelope = MAPPER.readValue(s,
                        new TypeReference<Map<String, Object>>() {}); }
                    catch (Exception ignored) { /* fall through */ }
                }
            }
            if (envelope == null) {
                return ToolResult.fail("upstream payload is not a JSON object");
            }

            // The triage JSON may be nested inside an "event_payload" string:
            //   (a) envelope = {..., event_payload=<triage JSON>}
            //       → unwrap event_payload and use THAT as the triage envelope
            //   (b) envelope = <triage JSON> directly
            //       → use it as-is
            // Unwrap up to three levels until priority and summary are present.
            Map<String, Object> triage = envelope;
            // At most three unwrap hops. The loop stops early once both priority and summary are
            // present, when event_payload is not a non-blank string, or when it fails to parse. A
            // nested event_payload given as a map is not unwrapped. If the keys are still absent
            // after the last hop, the check below rejects the envelope.
            for (int hop = 0; hop < 3
                 && !(triage.containsKey("priority") && triage.containsKey("summary")); hop++) {
                Object nested = triage.get("event_payload");
                if (!(nested instanceof String ns) || ns.isBlank()) break;
                try { triage = MAPPER.readValue(ns,
                    new TypeReference<Map<String, Object>>() {}); }
                catch (Exception ignored) { break; }
            }

            String priority   = String.valueOf(triage.getOrDefault("priority", "")).trim();
            String team       = String.valueOf(triage.getOrDefault("team", "other")).trim();
            String summary    = String.valueOf(triage.getOrDefault("summary", "")).trim();
            String draftReply = String.valueOf(triage.getOrDefault("draft_reply", "")).trim();
            // Only priority and summary are required. A missing team becomes "other" and a missing
            // draft_reply becomes empty.
            if (priority.isEmpty() || summary.isEmpty()) {
                return ToolResult.fail("upstream envelope missing 'priority' or 'summary'");
            }

            String message = formatMessage(priority, team, summary, draftReply);

            // The body is built by hand. The message is HTML-escaped first in formatMessage and
            // then JSON-escaped here, so both layers apply in that order. chat_id is always sent
            // as a JSON string.
            String json = "{\"chat_id\":\"" + escape(chatId)
                    + "\",\"text\":\"" + escape(message)
                    + "\",\"parse_mode\":\"HTML\"}";

            String url = apiBase + botToken + "/sendMessage";
            try {
                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Failure is either an HTTP status of 400 or above, or a body that reports
                // "ok":false. Both go to the same error path.
                if (res.statusCode() >= 400 || res.body().contains("\"ok\":false")) {
                    // Log the URL (with token masked to prefix) + full body so
                    // the operator can see BOTH what we called and the exact
                    // Telegram error string.
                    log.warn("email.notify_via_telegram HTTP {} — url={} body={}",
                        res.statusCode(), maskTokenInUrl(url), res.body());
                    // The hint depends only on the status code. A failure with status below 400
                    // gets an empty hint.
                    String hint = switch (res.statusCode()) {
                        case 404 -> " (bot token likely invalid — verify with GET /bot<token>/getMe, "
                                  + "re-issue from @BotFather if needed)";
                        case 401 -> " (bot token unauthorised — regenerate via @BotFather)";
                        case 403 -> " (bot blocked by the chat — recipient removed or blocked it)";
                        case 400 -> " (chat_id likely wrong or user has never messaged the bot "
                                  + "— have the recipient send /start to the bot first)";
                        default  -> "";
                    };
                    return ToolResult.fail("Telegram API error " + res.statusCode() + hint + ": " + res.body());
                }
                // The result is 0 when the response carries no message_id.
                long messageId = extractMessageId(res.body());

                // Reasoning envelope with the keys reasoning, confidence,
                // tool_calls and actions; the emit_event action carries the
                // delivery outcome.
                Map<String, Object> reasoningEnvelope = new LinkedHashMap<>();
                reasoningEnvelope.put("reasoning", "Sent Telegram notification to chat " + chatId
                    + " for priority=" + priority + " team=" + team);
                reasoningEnvelope.put("confidence", 1.0);
                reasoningEnvelope.put("tool_calls", List.of());
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("type", "emit_event");
                Map<String, Object> parameters = new LinkedHashMap<>();
                parameters.put("channel", "telegram");
                parameters.put("chat_id", chatId);
                parameters.put("message_id", messageId);
                parameters.put("priority", priority);
                parameters.put("team", team);
                parameters.put("delivered", true);
                action.put("parameters", parameters);
                action.put("reason", "Telegram delivery succeeded");
                reasoningEnvelope.put("actions", List.of(action));

                log.info("email.notify_via_telegram: chat={} priority={} message_id={}",
                         chatId, priority, messageId);
                return ToolResult.ok(MAPPER.writeValueAsString(reasoningEnvelope));
            } catch (Exception e) {
                return ToolResult.fail("Telegram send failed: " + e.getMessage());
            }
        }
    }

    /* ============================================================ */

    /**
     * Formats the human-readable Telegram message. Priority gets an emoji
     * prefix; draft_reply is italicised so it reads like a suggestion, not a
     * direct incoming message.
     */
    static String formatMessage(String priority, String team, String summary, String draftReply) {
        // Priority matching ignores case. Any value other than urgent, normal or low gets the info
        // emoji.
        String emoji = switch (priority == null ? "" : priority.toLowerCase()) {
            case "urgent" -> "\uD83D\uDEA8"; // 🚨
            case "normal" -> "\u26A0\uFE0F";   // ⚠️
            case "low"    -> "\u2705";         // ✅
            default       -> "\u2139\uFE0F";   // ℹ️
        };
        // The priority is upper-cased before escaping. A null priority renders as an empty bold
        // label.
        String safePriority = priority == null ? "" : escapeHtml(priority.toUpperCase());
        String safeTeam     = team == null ? "other" : escapeHtml(team);
        StringBuilder sb = new StringBuilder();
        sb.append(emoji).append(" <b>").append(safePriority).append("</b>")
          .append(" · #").append(safeTeam).append("\n\n");
        // A blank summary adds no paragraph at all, not even an empty line.
        if (summary != null && !summary.isBlank()) sb.append(escapeHtml(summary)).append("\n\n");
        if (draftReply != null && !draftReply.isBlank()) {
            sb.append("<i>Draft reply:</i>\n").append(escapeHtml(draftReply));
        }
        return sb.toString();
    }

    /** Escapes the characters Telegram's HTML parse mode treats as markup. */
    private static String escapeHtml(String s) {
        // The ampersand must be replaced first. Otherwise the entities produced by the later
        // replacements would be escaped a second time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /** Minimal JSON string escape (handles the shapes Telegram body needs). */
    private static String escape(String s) {
        // The backslash is replaced first, so the backslashes added by the later replacements are
        // not doubled again.
        String r = s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        StringBuilder sb = new StringBuilder(r.length());
        for (char c : r.toCharArray()) {
            if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Scrub the bot token out of an URL before it lands in a log. The token
     * follows the {@code /bot} segment in the path — everything between
     * {@code /bot} and the next {@code /} is replaced by its first six
     * characters plus an ellipsis, or by {@code ***} if it is six characters
     * or shorter.
     */
    static String maskTokenInUrl(String url) {
        // The token is taken to start at the last "/bot" in the URL. A URL without "/bot" is
        // returned unchanged.
        int botIdx = url.lastIndexOf("/bot");
        if (botIdx < 0) return url;
        int tokenStart = botIdx + 4;
        int tokenEnd = url.indexOf('/', tokenStart);
        // With no slash after the token, everything to the end of the URL is masked.
        if (tokenEnd < 0) tokenEnd = url.length();
        String token = url.substring(tokenStart, tokenEnd);
        // Example: the token "123456:ABC" becomes "123456…", and a token of six characters or
        // fewer becomes "***".
        String masked = token.length() <= 6 ? "***" : (token.substring(0, 6) + "…");
        return url.substring(0, tokenStart) + masked + url.substring(tokenEnd);
    }

    /** Extracts {@code "message_id":NNN} from the Telegram response — 0 if missing. */
    private static long extractMessageId(String telegramResponse) {
        Matcher m = Pattern
            .compile("\"message_id\"\\s*:\\s*(\\d+)")
            .matcher(telegramResponse);
        // Only the first message_id in the body is taken.
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }
}
