package com.cydato.pulse.notification;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.channel.BuiltinChannels;
import com.cydato.pulse.channel.PulseChannel;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards what agents and PVCS publish on {@code pulse.notifications} to the operator's
 * configured notification channel (the webhook URL of the notifications settings), while
 * notifications are enabled, and counts what it sent.
 */
public class PulseNotificationHub implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseNotificationHub.class);
    public static final String TOPIC = "pulse.notifications";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseConfig config;
    private final PulseEventBus eventBus;
    private final AtomicLong sent = new AtomicLong();
    private final Consumer<StreamEvent> handler = this::onNotification;

    public PulseNotificationHub(PulseConfig config, PulseEventBus eventBus) {
        this.config = config;
        this.eventBus = eventBus;
    }

    public void start() {
        eventBus.subscribe(TOPIC, handler);
    }

    public long getNotificationsSentCount() {
        return sent.get();
    }

    private void onNotification(StreamEvent event) {
        String url = config.getWebhookUrl();
        if (!config.isNotificationsEnabled() || url == null || url.isBlank()) return;
        String payload = new String(event.getPayload(), StandardCharsets.UTF_8);
        String text = payload;
        try {
            JsonNode n = MAPPER.readTree(payload);
            String title = n.path("title").asText(n.path("subject").asText(""));
            String message = n.path("message").asText(n.path("body").asText(""));
            if (!title.isEmpty() || !message.isEmpty()) text = title.isEmpty() ? message : title + ": " + message;
        } catch (Exception ignored) {
            // Not JSON: the payload is sent as it is.
        }
        try {
            PulseChannel webhook = BuiltinChannels.webhook(url, Map.of());
            webhook.send(event.getKey() == null ? "all" : event.getKey(), text);
            sent.incrementAndGet();
        } catch (Exception e) {
            log.warn("Notification delivery failed: {}", e.getMessage());
        }
    }

    @Override
    public void close() {
        eventBus.unsubscribe(TOPIC, handler);
    }
}
