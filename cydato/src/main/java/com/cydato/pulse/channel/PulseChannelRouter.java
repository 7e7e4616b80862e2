/*
 * Connects channels to the event broker in both directions: for each registered channel, inbound
 * callbacks become JSON InboundMessage records published to pulse.channel.<id>, and JSON events on
 * pulse.channel.<id>.out are parsed into recipientId and message and passed to that channel's
 * send(). Channels and their outbound handlers are kept in two maps keyed by channel ID, so
 * registering the same ID again replaces both and drops the old subscription. Starting and
 * stopping fan out to every channel one at a time, and close() stops them and removes every
 * subscription.
 */
package com.cydato.pulse.channel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge Pulse — Channel Router.
 * Publishes messages from any channel to its pulse.channel.&lt;id&gt; topic,
 * and delivers messages from pulse.channel.&lt;id&gt;.out back to that channel.
 *
 * Flow:
 *   Channel → PulseChannelRouter → pulse.channel.<id> → Broker
 *   Broker → pulse.channel.<id>.out → PulseChannelRouter → Channel.send()
 */
public final class PulseChannelRouter implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseChannelRouter.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by every channel: inbound publishes and outbound subscriptions both go through this
     * one event log.
     */
    private final LiteEventLog broker;
    private final Map<String, PulseChannel> channels = new ConcurrentHashMap<>();
    /**
     * Never written in the code shown here.
     */
    private final Map<String, ChannelConfig> configs = new ConcurrentHashMap<>();
    /**
     * Kept per channel ID so the exact handler object can be passed to unsubscribe later, on
     * re-registration or close().
     */
    private final Map<String, BiConsumer<String, LiteSegment.LiteEvent>> outboundHandlers = new ConcurrentHashMap<>();

    /** Per-channel configuration. */
    public record ChannelConfig(
        String channelId,
        boolean enabled,
        Map<String, String> properties
    ) {}

    /** Structured inbound message from a channel. */
    public record InboundMessage(
        String channelId, String senderId, String senderName,
        String message, long timestamp, Map<String, String> metadata
    ) {}

    public PulseChannelRouter(LiteEventLog broker) {
        this.broker = Objects.requireNonNull(broker);
    }

    /** Register a channel and wire its inbound and outbound topics. */
    public void register(PulseChannel channel) {
        // A second channel with the same ID replaces the first here.
        channels.put(channel.channelId(), channel);
        // Replaces any callback the channel had before; each channel keeps only the last one set.
        channel.onMessage((channelId, senderId, senderName, message, metadata) -> {
            try {
                // The timestamp is taken when the router receives the message, and null metadata
                // becomes an empty map so the serialized record always has an object there.
                var inbound = new InboundMessage(channelId, senderId, senderName, message,
                        System.currentTimeMillis(), metadata != null ? metadata : Map.of());
                // Publish to pulse.channel.<id>
                broker.publish("pulse.channel." + channelId, MAPPER.writeValueAsBytes(inbound));
                log.debug("Inbound: {}:{} → pulse.channel.{}", channelId, senderId, channelId);
            } catch (Exception e) {
                // Serialization or publish errors are logged and swallowed, so a failed publish
                // never throws back into the channel's receive code.
                log.error("Failed to publish inbound message from {}: {}", channelId, e.getMessage());
            }
        });

        // Subscribe to outbound responses for this channel
        String outTopic = "pulse.channel." + channel.channelId() + ".out";
        BiConsumer<String, LiteSegment.LiteEvent> handler = (topic, event) -> {
            try {
                var response = MAPPER.readTree(event.payload());
                // asText() turns any JSON value into text, so {"recipientId":123,"message":"hi"}
                // sends "hi" to recipient "123".
                String recipientId = response.has("recipientId") ? response.get("recipientId").asText() : null;
                String message = response.has("message") ? response.get("message").asText() : null;
                // Events missing either field are skipped silently, with no log line.
                if (recipientId != null && message != null) {
                    channel.send(recipientId, message);
                    log.debug("Outbound: {} → {}:{}", topic, channel.channelId(), recipientId);
                }
            } catch (Exception e) {
                // Errors from parsing or from send() are caught here, so one bad event does not
                // stop delivery of later events on the topic.
                log.error("Failed to deliver outbound to {}: {}", channel.channelId(), e.getMessage());
            }
        };
        // put() returns the handler registered under this ID before, which still points at the old
        // channel object.
        var previous = outboundHandlers.put(channel.channelId(), handler);
        // Without this, a re-registered channel would receive each outbound event twice, once
        // through the stale handler.
        if (previous != null) broker.unsubscribe(outTopic, previous);
        broker.subscribe(outTopic, handler);

        log.info("Channel registered: {} ({})", channel.channelId(), channel.displayName());
    }

    /** Start all registered channels. */
    public void startAll() {
        // Each channel starts in its own try block, so one failure is logged and the rest still
        // start.
        for (var channel : channels.values()) {
            try {
                channel.start();
                log.info("Channel started: {} ({})", channel.channelId(), channel.displayName());
            } catch (Exception e) {
                log.error("Failed to start channel {}: {}", channel.channelId(), e.getMessage());
            }
        }
    }

    /** Stop all channels. */
    public void stopAll() {
        for (var channel : channels.values()) {
            try { channel.stop(); } catch (Exception e) {
                log.warn("Error stopping channel {}: {}", channel.channelId(), e.getMessage());
            }
        }
    }

    /** Get all registered channels. */
    public Collection<PulseChannel> getChannels() {
        // A read-only live view: channels registered or removed later show up in it.
        return Collections.unmodifiableCollection(channels.values());
    }

    /** Get a specific channel by ID. */
    public Optional<PulseChannel> getChannel(String channelId) {
        return Optional.ofNullable(channels.get(channelId));
    }

    /** Get channel status. */
    public List<Map<String, Object>> getStatus() {
        var statuses = new ArrayList<Map<String, Object>>();
        for (var ch : channels.values()) {
            var status = new LinkedHashMap<String, Object>();
            status.put("channelId", ch.channelId());
            status.put("displayName", ch.displayName());
            status.put("connected", ch.isConnected());
            // Only the config field names are reported, never labels or values.
            status.put("configFields", ch.getConfigFields().keySet());
            statuses.add(status);
        }
        return statuses;
    }

    @Override
    public void close() {
        // Channels are stopped before the maps are cleared, because stopAll() walks the channel
        // map.
        stopAll();
        channels.clear();
        // Topic names are rebuilt from the handler map's keys, since the channel map was cleared
        // on the line above.
        outboundHandlers.forEach((id, h) -> broker.unsubscribe("pulse.channel." + id + ".out", h));
        outboundHandlers.clear();
    }
}
