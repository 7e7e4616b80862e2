/*
 * Turns Paho callbacks into polled batches. start turns on manual acknowledgement, connects, and
 * subscribes every filter with one listener that queues each message. poll waits for the first
 * message up to the timeout, then drains more without waiting. Each record's offset carries the
 * message id and QoS. commit reads those back and calls messageArrivedComplete, which acknowledges
 * the message. close disconnects and discards any messages still queued.
 */
package com.cydato.connect.mqtt;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Subscribes to MQTT topic filters (Eclipse Paho v3) with manual acknowledgement:
 * a QoS 1/2 message is acknowledged to the broker only when its offset is committed.
 */
public class MqttSourceConnector {

    /**
     * A snapshot of one delivery, with its receipt time taken when the listener runs.
     */
    private record Arrived(String topic, int id, int qos, byte[] payload, long ts) { }

    private String brokerUrl;
    private String[] filters;
    private int qos;
    private String clientId;
    private MqttConnectOptions options;
    private MqttClient client;
    /**
     * Holds up to 10,000 messages. When it is full, the listener's put blocks the callback until
     * poll frees room, so messages wait rather than being dropped.
     */
    private final LinkedBlockingQueue<Arrived> arrived = new LinkedBlockingQueue<>(10_000);

    /**
     * Connect options shared by source and sink: automatic reconnect is on, clean session defaults
     * to true, and credentials are set only when they are present.
     */
    static MqttConnectOptions options(ConnectorConfig c) {
        MqttConnectOptions o = new MqttConnectOptions();
        o.setAutomaticReconnect(true);
        o.setCleanSession(c.getBoolean("mqtt.clean.session", true));
        String user = c.getString("mqtt.username");
        String password = c.getSecret("mqtt.password", "MQTT_PASSWORD");
        if (user != null) o.setUserName(user);
        if (password != null) o.setPassword(password.toCharArray());
        return o;
    }

    static void closeQuietly(MqttClient client) {
        if (client == null) return;
        // Disconnects only a connected client and swallows errors from each step, so close is
        // always attempted.
        try { if (client.isConnected()) client.disconnect(); } catch (MqttException ignored) { /* closing */ }
        try { client.close(); } catch (MqttException ignored) { /* closing */ }
    }

    public void initialize(ConnectorConfig c) {
        brokerUrl = c.getString("mqtt.broker.url", "tcp://localhost:1883");
        filters = Arrays.stream(c.require("mqtt.topics").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
        qos = c.getInt("mqtt.qos", 1);
        if (qos < 0 || qos > 2) throw new IllegalArgumentException("MQTT source: qos must be 0, 1 or 2");
        clientId = c.getString("mqtt.client.id", "pulse-source-" + UUID.randomUUID());
        options = options(c);
    }

    public synchronized void start() {
        try {
            client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
            // Manual acknowledgement is set before connecting, so no delivery is acknowledged
            // automatically.
            client.setManualAcks(true);
            client.connect(options);
            int[] qosArr = new int[filters.length];
            Arrays.fill(qosArr, qos);
            IMqttMessageListener[] listeners = new IMqttMessageListener[filters.length];
            // Every filter gets the same QoS and the same listener, which feeds the shared queue.
            Arrays.fill(listeners, (IMqttMessageListener) (topic, msg) -> arrived.put(
                    new Arrived(topic, msg.getId(), msg.getQos(), msg.getPayload(), System.currentTimeMillis())));
            client.subscribe(filters, qosArr, listeners);
        } catch (MqttException e) {
            closeQuietly(client);
            client = null;
            throw new IllegalStateException("MQTT source: cannot subscribe at " + brokerUrl + ": " + e.getMessage(), e);
        }
    }

    public List<SourceRecord> poll(Duration timeout) throws InterruptedException {
        List<SourceRecord> out = new ArrayList<>();
        Arrived first = arrived.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        if (first == null) return out;
        List<Arrived> batch = new ArrayList<>();
        batch.add(first);
        // The first message plus at most 499 drained ones caps a batch at 500.
        arrived.drainTo(batch, 499);
        for (Arrived a : batch) {
            // The partition map holds only the broker URL, so all records share one partition. The
            // key is null, and the topic is also kept as the mqtt.topic header.
            out.add(new SourceRecord(Map.of("broker", brokerUrl), Map.of("messageId", a.id(), "qos", a.qos()),
                    a.topic(), null, a.payload(), Map.of("mqtt.topic", a.topic()), a.ts()));
        }
        return out;
    }

    public synchronized void commit(List<SourceOffset> offsets) throws MqttException {
        if (client == null) return;
        for (SourceOffset o : offsets) {
            Object id = o.offset().get("messageId");
            Object q = o.offset().get("qos");
            // QoS 0 messages have no acknowledgement and are skipped, as are offsets without
            // numeric messageId and qos.
            if (id instanceof Number n && q instanceof Number qn && qn.intValue() > 0) {
                client.messageArrivedComplete(n.intValue(), qn.intValue());
            }
        }
    }

    /**
     * Does nothing: poll returns on its own timeout.
     */
    public void stop() {
    }

    public synchronized void close() {
        closeQuietly(client);
        client = null;
        // Messages queued but not yet polled are discarded.
        arrived.clear();
    }
}
