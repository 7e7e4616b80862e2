package com.cydato.pulse.channel;

import java.util.Map;

/**
 * Forge Pulse — PulseChannel interface.
 *
 * Every communication channel implements this interface:
 * Telegram, Slack, Discord, WhatsApp, Teams, GitHub, Matrix, WeChat,
 * SMS, Email, CLI, Webhook, WebSocket, REST API.
 *
 * Inbound messages publish to `pulse.channel.<id>`.
 * Outbound responses are consumed from `pulse.channel.<id>.out`.
 */
public interface PulseChannel extends AutoCloseable {

    /** Unique channel identifier (e.g. "telegram", "slack"). */
    String channelId();

    /** Human-readable display name. */
    String displayName();

    /** True if the channel is currently connected/listening. */
    boolean isConnected();

    /** Start listening for messages. */
    void start() throws Exception;

    /** Stop listening gracefully. */
    void stop();

    /**
     * Send an outbound message to the user.
     * @param recipientId the user/chat/room identifier
     * @param message the response text
     */
    void send(String recipientId, String message) throws Exception;

    /** Register a callback for inbound messages. */
    void onMessage(MessageCallback callback);

    /** Optional: list of config fields the admin can set for this channel. */
    default Map<String, ConfigField> getConfigFields() { return Map.of(); }

    /**
     * metadata may be null. The router replaces null with an empty map before publishing.
     */
    @FunctionalInterface
    interface MessageCallback {
        void onMessage(String channelId, String senderId, String senderName,
                       String text, Map<String, String> metadata);
    }

    /**
     * secret() differs from text() only by the type "password". Only optional() yields required =
     * false.
     */
    record ConfigField(String label, String type, boolean required, String placeholder) {
        public static ConfigField text(String label, String placeholder) {
            return new ConfigField(label, "text", true, placeholder);
        }
        public static ConfigField secret(String label, String placeholder) {
            return new ConfigField(label, "password", true, placeholder);
        }
        public static ConfigField optional(String label, String placeholder) {
            return new ConfigField(label, "text", false, placeholder);
        }
    }
}
