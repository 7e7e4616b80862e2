package com.cydato.pulse.channel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Telegram bot channel: sends messages (optionally with an inline keyboard) and answers callback
 * queries through the Bot API at {@code <apiBase><botToken>/<method>}. Inbound updates arrive
 * through the webhook route, which finds this channel in {@link TelegramBotRegistry}.
 */
public class TelegramChannel extends BuiltinChannels.HttpPollChannel {

    static final String DEFAULT_API_BASE = "https://api.telegram.org/bot";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String botToken;
    private final String apiBase;

    public TelegramChannel(String botToken) {
        this(botToken, DEFAULT_API_BASE);
    }

    private TelegramChannel(String botToken, String apiBase) {
        super("telegram", "Telegram", Map.of(
                "botToken", PulseChannel.ConfigField.secret("Bot Token", "123456:ABC-DEF...")));
        this.botToken = botToken;
        this.apiBase = apiBase;
    }

    /** A channel against another Bot API base, such as a self-hosted server or a test stand-in. */
    public static TelegramChannel forApiBase(String botToken, String apiBase) {
        return new TelegramChannel(botToken, apiBase);
    }

    public String botToken() { return botToken; }

    @Override
    public void send(String recipientId, String message) throws Exception {
        send(recipientId, message, null, null);
    }

    /** sendMessage with an optional parse mode and inline keyboard (JSON rows of buttons). */
    public void send(String chatId, String message, String parseMode, String keyboardJson) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id", chatId);
        body.put("text", message);
        if (parseMode != null) body.put("parse_mode", parseMode);
        if (keyboardJson != null) {
            body.put("reply_markup", Map.of("inline_keyboard", MAPPER.readTree(keyboardJson)));
        }
        call("sendMessage", body);
    }

    /** Acknowledges a button press so the client stops its spinner, showing text as a toast. */
    public void answerCallbackQuery(String callbackQueryId, String text) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("callback_query_id", callbackQueryId);
        if (text != null) body.put("text", text);
        call("answerCallbackQuery", body);
    }

    private void call(String method, Map<String, Object> body) throws Exception {
        post(apiBase + botToken + "/" + method, MAPPER.writeValueAsString(body), Map.of());
    }
}
