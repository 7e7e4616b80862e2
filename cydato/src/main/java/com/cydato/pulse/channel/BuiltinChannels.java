/*
 * Builds ready-made PulseChannel adapters for chat, messaging and HTTP services, each as an
 * anonymous HttpPollChannel subclass that only overrides send(). The base class holds the id,
 * display name, admin config fields, a connected flag and an inbound callback, and start/stop only
 * flip that flag. Most sends build a JSON body with esc() and hand it to post(), which logs an
 * error status instead of throwing; the Matrix and SMS sends build their own requests and throw on
 * any status of 400 or above. createAll() turns a per-service config map into a channel list,
 * always putting CLI, REST and WebSocket first.
 */
package com.cydato.pulse.channel;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge Pulse — Built-in channel implementations.
 * Provides 14 platform channel adapters.
 */
public final class BuiltinChannels {

    private static final Logger log = LoggerFactory.getLogger(BuiltinChannels.class);
    /**
     * One client serves every outbound request in this class, so the 10-second connect timeout
     * applies to all channels; post() adds its own 10-second timeout for the whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Only static factories live here, so instances are never needed.
     */
    private BuiltinChannels() {}

    // ── Slack ──────────────────────────────────────────────────────────────

    public static PulseChannel slack(String botToken, String defaultChannel) {
        // The ConfigField map only describes what an admin may set; send() uses the captured
        // constructor arguments, not values read from this map.
        return new HttpPollChannel("slack", "Slack", Map.of(
                "botToken", PulseChannel.ConfigField.secret("Bot Token", "xoxb-..."),
                "defaultChannel", PulseChannel.ConfigField.text("Default Channel", "#general")
        )) {
            @Override
            public void send(String channelId, String message) throws Exception {
                // For channelId "#ops" and message "hi" the body is
                // {"channel":"#ops","text":"hi"}; both values pass through esc(), so quotes and
                // newlines in the message cannot break the JSON.
                String body = "{\"channel\":" + esc(channelId) + ",\"text\":" + esc(message) + "}";
                // post() logs error statuses without throwing, so a rejected Slack call still
                // returns normally to the caller.
                post("https://slack.com/api/chat.postMessage", body,
                        Map.of("Authorization", "Bearer " + botToken));
            }
        };
    }

    // ── Discord ───────────────────────────────────────────────────────────

    public static PulseChannel discord(String botToken) {
        return new HttpPollChannel("discord", "Discord", Map.of(
                "botToken", PulseChannel.ConfigField.secret("Bot Token", "MTIz...")
        )) {
            @Override
            public void send(String channelId, String message) throws Exception {
                // Discord takes the target channel from the URL path, so only the text goes in the
                // body.
                String body = "{\"content\":" + esc(message) + "}";
                // channelId is joined into the path as given, with no encoding, so it must already
                // be a plain Discord channel ID.
                post("https://discord.com/api/v10/channels/" + channelId + "/messages", body,
                        Map.of("Authorization", "Bot " + botToken));
            }
        };
    }

    // ── WhatsApp ──────────────────────────────────────────────────────────

    public static PulseChannel whatsapp(String phoneNumberId, String accessToken) {
        return new HttpPollChannel("whatsapp", "WhatsApp", Map.of(
                "phoneNumberId", PulseChannel.ConfigField.text("Phone Number ID", "123456789"),
                "accessToken", PulseChannel.ConfigField.secret("Access Token", "EAAG...")
        )) {
            @Override
            public void send(String recipientPhone, String message) throws Exception {
                // For recipient "15551234567" and text "hi" this produces
                // {"messaging_product":"whatsapp","to":"15551234567","type":"text","text":{"body":"hi"}}.
                String body = "{\"messaging_product\":\"whatsapp\",\"to\":" + esc(recipientPhone)
                        + ",\"type\":\"text\",\"text\":{\"body\":" + esc(message) + "}}";
                // The sender is fixed by phoneNumberId in the path; the recipient travels only in
                // the body.
                post("https://graph.facebook.com/v18.0/" + phoneNumberId + "/messages", body,
                        Map.of("Authorization", "Bearer " + accessToken));
            }
        };
    }

    // ── Microsoft Teams ───────────────────────────────────────────────────

    public static PulseChannel teams(String webhookUrl) {
        return new HttpPollChannel("teams", "Microsoft Teams", Map.of(
                "webhookUrl", PulseChannel.ConfigField.text("Webhook URL", "https://outlook.office.com/webhook/...")
        )) {
            @Override
            public void send(String recipientId, String message) throws Exception {
                // The webhook URL alone fixes where the message lands, so recipientId plays no
                // part in the request.
                String body = "{\"text\":" + esc(message) + "}";
                // No extra headers are passed, so the request carries only the Content-Type that
                // post() always sets.
                post(webhookUrl, body, Map.of());
            }
        };
    }

    // ── GitHub ─────────────────────────────────────────────────────────────

    public static PulseChannel github(String token, String repo) {
        return new HttpPollChannel("github", "GitHub", Map.of(
                "token", PulseChannel.ConfigField.secret("Personal Access Token", "ghp_..."),
                "repo", PulseChannel.ConfigField.text("Repository", "owner/repo")
        )) {
            @Override
            public void send(String issueNumber, String message) throws Exception {
                // The recipient argument is treated as an issue number, and the message becomes a
                // comment on that issue.
                String body = "{\"body\":" + esc(message) + "}";
                post("https://api.github.com/repos/" + repo + "/issues/" + issueNumber + "/comments",
                        body, Map.of("Authorization", "Bearer " + token,
                                "Accept", "application/vnd.github.v3+json"));
            }
        };
    }

    // ── Matrix ─────────────────────────────────────────────────────────────

    public static PulseChannel matrix(String homeserver, String accessToken) {
        return new HttpPollChannel("matrix", "Matrix/Element", Map.of(
                "homeserver", PulseChannel.ConfigField.text("Homeserver", "https://matrix.org"),
                "accessToken", PulseChannel.ConfigField.secret("Access Token", "syt_...")
        )) {
            @Override
            public void send(String roomId, String message) throws Exception {
                // A fresh random transaction ID on every call makes each call a distinct event to
                // the homeserver, so calling send() twice posts the message twice.
                String txnId = UUID.randomUUID().toString();
                String body = "{\"msgtype\":\"m.text\",\"body\":" + esc(message) + "}";
                // This request bypasses post(), so its status code is checked here and an error
                // status is thrown.
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(homeserver + "/_matrix/client/v3/rooms/" + roomId
                                + "/send/m.room.message/" + txnId))
                        .PUT(HttpRequest.BodyPublishers.ofString(body))
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Content-Type", "application/json")
                        .build();
                // Unlike post(), this request sets no per-request timeout, so only the client's
                // connect timeout limits it.
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() >= 400) {
                    throw new IOException("Matrix send failed: status=" + resp.statusCode());
                }
            }
        };
    }

    // ── WeChat ─────────────────────────────────────────────────────────────

    public static PulseChannel wechat(String corpId, String agentId, String secret) {
        return new HttpPollChannel("wechat", "WeChat Enterprise", Map.of(
                "corpId", PulseChannel.ConfigField.text("Corp ID", "ww..."),
                "agentId", PulseChannel.ConfigField.text("Agent ID", "1000001"),
                "secret", PulseChannel.ConfigField.secret("Secret", "...")
        )) {
            @Override
            public void send(String userId, String message) throws Exception {
                // Get access token first
                String tokenUrl = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=" + corpId + "&corpsecret=" + secret;
                // A new access token is fetched on every send, so each message costs two HTTP
                // calls and fails if the token call fails.
                HttpResponse<String> tokenResp = HTTP.send(HttpRequest.newBuilder().uri(URI.create(tokenUrl)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Simple JSON extraction
                String tokenBody = tokenResp.body();
                int idx = tokenBody.indexOf("\"access_token\":\"");
                // If the reply has no access_token, the send fails with an exception.
                if (idx < 0) {
                    throw new IOException("WeChat token request failed: status=" + tokenResp.statusCode());
                }
                // 16 is the length of the search text "access_token":" (quote, 12 letters, quote,
                // colon, quote), so the token starts right after it and runs to the next quote;
                // for {"access_token":"abc"} this yields abc.
                String accessToken = tokenBody.substring(idx + 16, tokenBody.indexOf('"', idx + 16));

                // agentId is inserted without quotes, so it must be numeric text such as 1000001
                // for the body to stay valid JSON.
                String body = "{\"touser\":" + esc(userId) + ",\"msgtype\":\"text\",\"agentid\":" + agentId
                        + ",\"text\":{\"content\":" + esc(message) + "}}";
                // post() uses no headers here because the token travels as a query parameter in
                // the URL.
                post("https://qyapi.weixin.qq.com/cgi-bin/message/send?access_token=" + accessToken, body, Map.of());
            }
        };
    }

    // ── SMS (Twilio) ──────────────────────────────────────────────────────

    public static PulseChannel sms(String accountSid, String authToken, String fromNumber) {
        return new HttpPollChannel("sms", "SMS (Twilio)", Map.of(
                "accountSid", PulseChannel.ConfigField.text("Account SID", "AC..."),
                "authToken", PulseChannel.ConfigField.secret("Auth Token", "..."),
                "fromNumber", PulseChannel.ConfigField.text("From Number", "+1234567890")
        )) {
            @Override
            public void send(String toNumber, String message) throws Exception {
                // Each value is form-encoded on its own; "+1 555" becomes %2B1+555, since
                // URLEncoder writes a plus sign as %2B and a space as +.
                String body = "To=" + URLEncoder.encode(toNumber, StandardCharsets.UTF_8)
                        + "&From=" + URLEncoder.encode(fromNumber, StandardCharsets.UTF_8)
                        + "&Body=" + URLEncoder.encode(message, StandardCharsets.UTF_8);
                // HTTP Basic auth: the Base64 form of "accountSid:authToken" goes after "Basic ".
                String auth = Base64.getEncoder().encodeToString((accountSid + ":" + authToken).getBytes());
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create("https://api.twilio.com/2010-04-01/Accounts/" + accountSid + "/Messages.json"))
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .header("Authorization", "Basic " + auth)
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .build();
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                // Any 4xx or 5xx reply throws, so the router logs a failed SMS as a delivery
                // error.
                if (resp.statusCode() >= 400) {
                    throw new IOException("Twilio send failed: status=" + resp.statusCode());
                }
            }
        };
    }

    // ── Email (SMTP) ──────────────────────────────────────────────────────

    public static PulseChannel email(String smtpHost, int smtpPort, String user, String password, String from) {
        return new HttpPollChannel("email", "Email (SMTP)", Map.of(
                "smtpHost", PulseChannel.ConfigField.text("SMTP Host", "smtp.gmail.com"),
                "smtpPort", PulseChannel.ConfigField.text("SMTP Port", "587"),
                "user", PulseChannel.ConfigField.text("Username", "user@gmail.com"),
                "password", PulseChannel.ConfigField.secret("Password", "app-password"),
                "from", PulseChannel.ConfigField.text("From Address", "pulse@example.com")
        )) {
            @Override
            public void send(String toAddress, String message) throws Exception {
                // Simplified — only logs the first 50 characters, no mail is sent
                log.info("Email send to {}: {}", toAddress, message.substring(0, Math.min(50, message.length())));
            }
        };
    }

    // ── CLI (local) ───────────────────────────────────────────────────────

    public static PulseChannel cli() {
        return new HttpPollChannel("cli", "Local CLI", Map.of()) {
            @Override
            public void send(String recipientId, String message) {
                // Writes to standard output; recipientId is ignored because there is only one
                // local console.
                System.out.println("[Pulse] " + message);
            }
        };
    }

    // ── Webhook ───────────────────────────────────────────────────────────

    public static PulseChannel webhook(String webhookUrl, Map<String, String> headers) {
        return new HttpPollChannel("webhook", "Webhook (HTTP POST)", Map.of(
                "webhookUrl", PulseChannel.ConfigField.text("Webhook URL", "https://example.com/webhook"),
                "headers", PulseChannel.ConfigField.optional("Custom Headers", "X-Api-Key: ...")
        )) {
            @Override
            public void send(String recipientId, String message) throws Exception {
                // For recipient "u1" and message "hi" the body is
                // {"recipient":"u1","message":"hi"}.
                String body = "{\"recipient\":" + esc(recipientId) + ",\"message\":" + esc(message) + "}";
                // A null header map is treated as empty, and copying it gives post() a map of its
                // own for each send.
                Map<String, String> allHeaders = new HashMap<>(headers != null ? headers : Map.of());
                post(webhookUrl, body, allHeaders);
            }
        };
    }

    // ── WebSocket ─────────────────────────────────────────────────────────

    public static PulseChannel websocket(int port) {
        // The port only appears in the display name and the config placeholder; for 9090 the name
        // is "WebSocket (Port 9090)".
        return new HttpPollChannel("websocket", "WebSocket (Port " + port + ")", Map.of(
                "port", PulseChannel.ConfigField.text("Port", String.valueOf(port))
        )) {
            @Override
            public void send(String sessionId, String message) {
                // Only logs; nothing is pushed to a session
                log.debug("WS send to {}: {}", sessionId, message);
            }
        };
    }

    // ── REST API ──────────────────────────────────────────────────────────

    public static PulseChannel rest(int port) {
        // As with the WebSocket channel, the port shows up only in the display name and the config
        // placeholder.
        return new HttpPollChannel("rest", "REST API (Port " + port + ")", Map.of(
                "port", PulseChannel.ConfigField.text("Port", String.valueOf(port))
        )) {
            @Override
            public void send(String sessionId, String message) {
                // Only logs; no HTTP response is completed
                log.debug("REST response to {}: {}", sessionId, message);
            }
        };
    }

    // ── Base class for HTTP-polling channels ───────────────────────────────

    abstract static class HttpPollChannel implements PulseChannel {
        /**
         * Fixed per instance: id is the routing key the router uses in topic names, and name
         * appears in logs and status.
         */
        private final String id;
        private final String name;
        private final Map<String, ConfigField> configFields;
        /**
         * Atomic so start/stop from one thread are seen by isConnected() on another.
         */
        private final AtomicBoolean connected = new AtomicBoolean(false);
        /**
         * Volatile so a callback set through onMessage() is visible to whichever thread later
         * reads it through getCallback().
         */
        private volatile MessageCallback callback;

        HttpPollChannel(String id, String name, Map<String, ConfigField> configFields) {
            this.id = id; this.name = name; this.configFields = configFields;
        }

        @Override public String channelId() { return id; }
        @Override public String displayName() { return name; }
        @Override public boolean isConnected() { return connected.get(); }
        @Override public void onMessage(MessageCallback cb) { this.callback = cb; }
        @Override public Map<String, ConfigField> getConfigFields() { return configFields; }
        /**
         * No socket or poll loop is opened; start() and stop() only change what isConnected()
         * reports.
         */
        @Override public void start() { connected.set(true); }
        @Override public void stop() { connected.set(false); }
        /**
         * close() just stops, so a channel used in try-with-resources ends up reporting
         * disconnected.
         */
        @Override public void close() { stop(); }

        /**
         * Lets subclasses reach the callback the router registered, to hand it inbound messages.
         */
        protected MessageCallback getCallback() { return callback; }

        /**
         * headers must not be null, because forEach is called on it directly.
         */
        protected void post(String url, String body, Map<String, String> headers) throws Exception {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(10));
            // Caller headers are added after Content-Type, so each one becomes an extra header
            // line on the request.
            headers.forEach(builder::header);
            HttpResponse<String> resp = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // Error statuses are only logged, never thrown, so callers of post() cannot tell a 4xx
            // or 5xx reply from success.
            if (resp.statusCode() >= 400) {
                log.warn("{} API error: status={}", name, resp.statusCode());
            }
        }

        /** Quotes a string as a JSON string literal. */
        protected static String esc(String s) {
            // Backslashes are escaped first so the backslashes added by later replaces are not
            // doubled; a"b plus a newline plus c becomes "a\"b\nc" with the quotes added around
            // it. A null argument throws NullPointerException.
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    .replace("\r", "\\r").replace("\t", "\\t") + "\"";
        }
    }

    /** Create all available channels from config. */
    public static List<PulseChannel> createAll(Map<String, Map<String, String>> config) {
        // List order is fixed by the code below, not by the config map's order: CLI, REST,
        // WebSocket, then each configured service in the order checked here.
        List<PulseChannel> channels = new ArrayList<>();

        // Always include CLI, REST and WebSocket
        channels.add(cli());
        // REST and WebSocket are both built with port 9090, which here only affects their names
        // and placeholders.
        channels.add(rest(9090));
        channels.add(websocket(9090));

        // A service is added only when its key is present; keys that match no check below are
        // ignored.
        if (config.containsKey("telegram")) {
            Map<String, String> c = config.get("telegram");
            channels.add(new TelegramChannel(c.get("botToken")));
        }
        if (config.containsKey("slack")) {
            Map<String, String> c = config.get("slack");
            // A missing defaultChannel falls back to "#general"; the other fields are passed on as
            // they are, null if absent.
            channels.add(slack(c.get("botToken"), c.getOrDefault("defaultChannel", "#general")));
        }
        if (config.containsKey("discord")) {
            Map<String, String> c = config.get("discord");
            channels.add(discord(c.get("botToken")));
        }
        if (config.containsKey("whatsapp")) {
            Map<String, String> c = config.get("whatsapp");
            channels.add(whatsapp(c.get("phoneNumberId"), c.get("accessToken")));
        }
        if (config.containsKey("teams")) {
            Map<String, String> c = config.get("teams");
            channels.add(teams(c.get("webhookUrl")));
        }
        if (config.containsKey("github")) {
            Map<String, String> c = config.get("github");
            channels.add(github(c.get("token"), c.get("repo")));
        }
        if (config.containsKey("matrix")) {
            Map<String, String> c = config.get("matrix");
            channels.add(matrix(c.get("homeserver"), c.get("accessToken")));
        }
        if (config.containsKey("wechat")) {
            Map<String, String> c = config.get("wechat");
            channels.add(wechat(c.get("corpId"), c.get("agentId"), c.get("secret")));
        }
        if (config.containsKey("sms")) {
            Map<String, String> c = config.get("sms");
            channels.add(sms(c.get("accountSid"), c.get("authToken"), c.get("fromNumber")));
        }
        if (config.containsKey("email")) {
            Map<String, String> c = config.get("email");
            // The port defaults to "587"; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which aborts the whole createAll call.
            channels.add(email(c.get("smtpHost"), Integer.parseInt(c.getOrDefault("smtpPort", "587")),
                    c.get("user"), c.get("password"), c.get("from")));
        }
        if (config.containsKey("webhook")) {
            Map<String, String> c = config.get("webhook");
            // Custom headers are set one "Name: value" per line, as the field's placeholder shows.
            Map<String, String> headers = new HashMap<>();
            String rawHeaders = c.get("headers");
            // Each line splits at its first colon, so "X-Api-Key: abc" gives X-Api-Key → abc and
            // "Auth: a:b" gives Auth → a:b; lines with no colon or a colon at position 0 are
            // skipped, and a repeated name keeps its last value.
            for (String line : rawHeaders == null ? new String[0] : rawHeaders.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            channels.add(webhook(c.get("webhookUrl"), headers));
        }

        // The caller gets a new mutable list; none of these channels has been started yet.
        return channels;
    }
}
