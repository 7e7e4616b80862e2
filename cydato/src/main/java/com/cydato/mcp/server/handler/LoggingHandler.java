/*
 * Checks the level in a logging/setLevel request against NotificationManager's level list and
 * stores it there. This changes which later log notifications reach the client.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.Map;

/**
 * Handles logging/setLevel: sets the lowest level of log messages sent to the client.
 */
public class LoggingHandler {

    private final NotificationManager notifications;

    public LoggingHandler(NotificationManager notifications) {
        this.notifications = notifications;
    }

    public JsonRpcMessage handle(JsonRpcMessage request) {
        // Missing params and a missing level both lead to the -32602 error. The match is
        // case-sensitive, so "INFO" is refused while "info" is accepted.
        Object level = request.getParams() == null ? null : request.getParams().get("level");
        if (level == null || !NotificationManager.LOG_LEVELS.contains(level.toString())) {
            return JsonRpcMessage.error(request.getId(), -32602,
                    "Invalid log level: " + level + " (expected one of " + NotificationManager.LOG_LEVELS + ")");
        }
        notifications.setLogLevel(level.toString());
        return JsonRpcMessage.response(request.getId(), Map.of());
    }
}
