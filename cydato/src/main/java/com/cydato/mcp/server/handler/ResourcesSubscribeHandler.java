/*
 * Adds and removes resource subscriptions in NotificationManager, which sends resources/updated
 * only for subscribed URIs. Both handlers use the same URI extraction and reply with an empty
 * result.
 */
package com.cydato.mcp.server.handler;

import com.cydato.mcp.server.notification.NotificationManager;
import com.cydato.mcp.server.protocol.JsonRpcMessage;

import java.util.Map;

/**
 * Handles resources/subscribe and resources/unsubscribe.
 */
public class ResourcesSubscribeHandler {

    private final NotificationManager notifications;

    public ResourcesSubscribeHandler(NotificationManager notifications) {
        this.notifications = notifications;
    }

    public JsonRpcMessage handleSubscribe(JsonRpcMessage request) {
        String uri = uri(request);
        if (uri == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'uri' in params");
        }
        // Subscriptions are held in a set, so subscribing twice has no extra effect. Unsubscribing
        // a URI that was never subscribed also succeeds.
        notifications.subscribe(uri);
        return JsonRpcMessage.response(request.getId(), Map.of());
    }

    public JsonRpcMessage handleUnsubscribe(JsonRpcMessage request) {
        String uri = uri(request);
        if (uri == null) {
            return JsonRpcMessage.error(request.getId(), -32602, "Missing 'uri' in params");
        }
        notifications.unsubscribe(uri);
        return JsonRpcMessage.response(request.getId(), Map.of());
    }

    private static String uri(JsonRpcMessage request) {
        // Any non-null uri value is converted with toString, so a number is accepted as a URI
        // string.
        Object uri = request.getParams() == null ? null : request.getParams().get("uri");
        return uri == null ? null : uri.toString();
    }
}
