package com.cydato.mcp.server.notification;

import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends server-initiated MCP notifications to every registered listener (usually a transport's
 * sender). Keeps the resource subscriptions and the client's log level.
 */
public class NotificationManager {

    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    /** MCP log levels, lowest first. */
    public static final List<String> LOG_LEVELS =
            List.of("debug", "info", "notice", "warning", "error", "critical", "alert", "emergency");

    private final List<Consumer<JsonRpcMessage>> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private volatile String logLevel = "info";

    public void addListener(Consumer<JsonRpcMessage> listener) {
        listeners.add(listener);
    }

    public void notifyToolsListChanged() {
        send(JsonRpcMessage.notification("notifications/tools/list_changed", Map.of()));
    }

    public void subscribe(String uri) {
        subscriptions.add(uri);
    }

    public void unsubscribe(String uri) {
        subscriptions.remove(uri);
    }

    public boolean isSubscribed(String uri) {
        return subscriptions.contains(uri);
    }

    /** Tells subscribed clients that a resource changed; URIs nobody subscribed to are skipped. */
    public void notifyResourceUpdated(String uri) {
        if (subscriptions.contains(uri)) {
            send(JsonRpcMessage.notification("notifications/resources/updated", Map.of("uri", uri)));
        }
    }

    public void setLogLevel(String level) {
        this.logLevel = level;
    }

    public String getLogLevel() {
        return logLevel;
    }

    /** Sends a log message to the client when its level is at or above the level the client set. */
    public void notifyLogMessage(String level, String logger, Object data) {
        if (LOG_LEVELS.indexOf(level) < LOG_LEVELS.indexOf(logLevel)) {
            return;
        }
        send(JsonRpcMessage.notification("notifications/message",
                Map.of("level", level, "logger", logger, "data", data)));
    }

    private void send(JsonRpcMessage notification) {
        for (Consumer<JsonRpcMessage> listener : listeners) {
            try {
                listener.accept(notification);
            } catch (RuntimeException e) {
                log.warn("Notification listener failed for {}: {}", notification.getMethod(), e.getMessage());
            }
        }
    }
}
