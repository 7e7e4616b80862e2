/*
 * Turns each sink event into one Telegram message. initialize reads the config map once: it
 * validates the bot token and the chat id and message mappings, fixes the parse mode and the
 * optional inline keyboard template, and builds the TelegramChannel that sends. deliver then
 * resolves those mappings and the button expressions against each event's payload, and passes the
 * text and an optional keyboard JSON to that channel. initialize must run before deliver, since
 * deliver only reads the fields it sets. When a keyboard is configured, the same channel instance
 * is also registered with TelegramBotRegistry.
 */
package com.cydato.pulse.component.sink.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.channel.TelegramBotRegistry;
import com.cydato.pulse.channel.TelegramChannel;
import com.cydato.pulse.component.FieldMapper;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers PULSE events as Telegram messages via the Bot API.
 *
 * <h2>Config schema</h2>
 * <pre>{@code
 * {
 *   "botToken":    "<bot-token>",                     // required — from @BotFather
 *   "apiBase":     "https://api.telegram.org/bot",    // optional — a custom base builds
 *                                                     // the channel against that base
 *   "parseMode":   "Markdown",                        // optional — Markdown | HTML | MarkdownV2
 *   "inlineKeyboard": [
 *     [ { "text": "✅ Park",
 *         "callbackData": "$.parkId:received_and_moving" } ],
 *     [ { "text": "❌ Reject",
 *         "callbackData": "$.parkId:no_shipment" } ]
 *   ],
 *   "fieldMapping": {
 *     "chatId":  "$.chatId",                          // required
 *     "message": "Origin Department: $.originDepartment" // required
 *   }
 * }
 * }</pre>
 *
 * <p>Inline keyboard button {@code text} and {@code callbackData} accept
 * {@code $.jsonPath} expressions, resolved against the event payload at
 * send time.
 *
 * <h2>Inbound</h2>
 * When an inline keyboard is configured, the connector registers its
 * {@link com.cydato.pulse.channel.TelegramChannel} in the global
 * {@link TelegramBotRegistry} at {@link #initialize}.
 */
public final class TelegramSinkConnector implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(TelegramSinkConnector.class);
    public static final String TYPE = "telegram";

    private String botToken;
    private String apiBase;
    private String parseMode;
    private Map<String, String> fieldMapping;
    /**
     * Keyboard template as rows of buttons; each button is an immutable map holding exactly "text"
     * and "callbackData" as written in config. It stays null when no keyboard is configured, and
     * deliver uses that null to send no keyboard.
     */
    private List<List<Map<String, String>>> inlineKeyboard;
    private TelegramChannel channel;

    private static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Telegram"; }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");

        Object tok = config.get("botToken");
        // Throws before any field is assigned. The bound token s is reused below to build the
        // channel.
        if (!(tok instanceof String s) || s.isBlank()) {
            throw new IllegalArgumentException("Telegram sink: required config 'botToken' is missing or blank");
        }
        this.botToken = s;

        Object base = config.get("apiBase");
        // A missing, non-string or blank value falls back to the standard base. For example,
        // "apiBase": "" behaves like leaving the key out.
        this.apiBase = (base instanceof String sb && !sb.isBlank())
                ? sb : "https://api.telegram.org/bot";

        // A missing mapping becomes an empty map, which then fails the chatId/message check below.
        Map<String, Object> rawMapping = (Map<String, Object>) config.getOrDefault("fieldMapping", Map.of());
        Map<String, String> mapping = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : rawMapping.entrySet()) {
            // Non-string values are dropped silently, so "chatId": 12345 given as a number is
            // discarded and the check below throws. LinkedHashMap keeps config order for the log
            // line.
            if (e.getValue() instanceof String str) mapping.put(e.getKey(), str);
        }
        // Extra keys are allowed and resolved in deliver, but only chatId and message are read
        // there.
        if (!mapping.containsKey("chatId") || !mapping.containsKey("message")) {
            throw new IllegalArgumentException(
                    "Telegram sink: fieldMapping must include 'chatId' and 'message'. Got keys: "
                            + mapping.keySet());
        }
        this.fieldMapping = mapping;

        // The standard API base uses the plain constructor; any other base
        // builds the channel against that custom base.
        this.channel = "https://api.telegram.org/bot".equals(this.apiBase)
                ? new TelegramChannel(s)
                : TelegramChannel.forApiBase(s, this.apiBase);

        Object parseModeObj = config.get("parseMode");
        // Missing or blank means Markdown. The value is not checked against the modes listed in
        // the schema.
        this.parseMode = (parseModeObj instanceof String pm && !pm.isBlank()) ? pm : "Markdown";

        Object kbObj = config.get("inlineKeyboard");
        // An absent, non-list or empty keyboard leaves inlineKeyboard null, so no buttons are sent
        // and the channel is not registered.
        if (kbObj instanceof List<?> rows && !rows.isEmpty()) {
            List<List<Map<String, String>>> parsed = new ArrayList<>(rows.size());
            for (Object rowObj : rows) {
                // Each row must itself be a list. An empty row is accepted and produces an empty
                // button row.
                if (!(rowObj instanceof List<?> rowEntries)) {
                    throw new IllegalArgumentException(
                            "Telegram sink: inlineKeyboard must be a list of lists (rows of buttons); "
                                    + "got non-list row");
                }
                List<Map<String, String>> rowParsed = new ArrayList<>(rowEntries.size());
                for (Object btnObj : rowEntries) {
                    if (!(btnObj instanceof Map<?, ?> btn)) {
                        throw new IllegalArgumentException(
                                "Telegram sink: inlineKeyboard button must be an object with "
                                        + "'text' and 'callbackData' fields");
                    }
                    Object text = btn.get("text");
                    Object cb   = btn.get("callbackData");
                    if (!(text instanceof String) || !(cb instanceof String)) {
                        throw new IllegalArgumentException(
                                "Telegram sink: inlineKeyboard button needs 'text' and 'callbackData' as strings "
                                        + "(got text=" + text + ", callbackData=" + cb + ")");
                    }
                    // Only text and callbackData are copied; any other keys on the config button
                    // are ignored.
                    rowParsed.add(Map.of("text", (String) text, "callbackData", (String) cb));
                }
                parsed.add(rowParsed);
            }
            this.inlineKeyboard = parsed;
            // Register the channel so button callbacks can be routed back to it.
            TelegramBotRegistry.getInstance().register(channel);
        }

        log.info("Telegram sink connector initialised " +
                        "(apiBase={}, fieldMapping={}, parseMode={}, inlineKeyboard={})",
                this.apiBase, this.fieldMapping.keySet(), this.parseMode,
                this.inlineKeyboard == null ? "none" : inlineKeyboard.size() + " row(s)");
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        // Every mapping entry is resolved, but only chatId and message are used below.
        Map<String, String> resolved = FieldMapper.resolveAll(fieldMapping, event.payload());
        String chatId  = resolved.get("chatId");
        String message = resolved.get("message");
        // Blank or unresolved values stop delivery before anything is sent. The exception names
        // the configured expression plus the event offset and topic so the failing event can be
        // found.
        if (chatId == null || chatId.isBlank()) {
            throw new IllegalStateException("Telegram sink: fieldMapping['chatId'] = '"
                    + fieldMapping.get("chatId") + "' did not resolve against event payload "
                    + "(offset=" + event.offset() + ", topic=" + event.topic() + ")");
        }
        if (message == null || message.isBlank()) {
            throw new IllegalStateException("Telegram sink: fieldMapping['message'] = '"
                    + fieldMapping.get("message") + "' did not resolve against event payload "
                    + "(offset=" + event.offset() + ", topic=" + event.topic() + ")");
        }
        // Resolve button text and callbackData $.jsonPath expressions against
        // the event payload; falls back to the raw expression when it
        // doesn't resolve.
        String keyboardJson = null;
        // Rebuilt for every event from the stored template, because button expressions depend on
        // the payload; the template itself is never modified.
        if (inlineKeyboard != null) {
            List<List<Map<String, String>>> rendered = new ArrayList<>(inlineKeyboard.size());
            for (List<Map<String, String>> row : inlineKeyboard) {
                List<Map<String, String>> renderedRow = new ArrayList<>(row.size());
                for (Map<String, String> btn : row) {
                    String rText = FieldMapper.resolve(btn.get("text"), event.payload());
                    String rCb   = FieldMapper.resolve(btn.get("callbackData"), event.payload());
                    if (rText == null) rText = btn.get("text");
                    if (rCb == null)   rCb   = btn.get("callbackData");
                    // The key changes from the config's camelCase callbackData to callback_data,
                    // the field name the Telegram Bot API uses for inline keyboard buttons.
                    renderedRow.add(Map.of("text", rText, "callback_data", rCb));
                }
                rendered.add(renderedRow);
            }
            try {
                // Yields a JSON array of rows, each row an array of objects with text and
                // callback_data.
                keyboardJson = JSON.writeValueAsString(rendered);
            } catch (Exception e) {
                log.warn("Telegram sink: failed to serialise inline keyboard, falling back "
                        + "to plain message: {}", e.getMessage());
            }
        }
        // keyboardJson is null when no keyboard is configured or serialisation failed; in both
        // cases the message is still sent.
        channel.send(chatId, message, parseMode, keyboardJson);
    }

    @Override
    public void close() {
        if (channel != null) {
            // Errors from the channel are ignored, and nulling the field makes a second close a
            // no-op.
            try { channel.close(); } catch (Exception ignored) {}
            channel = null;
        }
    }
}
