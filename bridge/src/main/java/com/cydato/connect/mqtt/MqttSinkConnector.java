/*
 * Publishes records to an MQTT broker through a Paho client. initialize reads the settings and
 * builds connect options with the same helper as the source connector. start creates a client with
 * in-memory persistence and connects it; if connecting fails, the client is closed and start
 * throws. put publishes each record with the configured QoS and retained flag. flush and stop do
 * nothing.
 */
package com.cydato.connect.mqtt;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Publishes records to an MQTT broker (Eclipse Paho v3): to the configured topic, else the record's topic. */
public class MqttSinkConnector {

    private String brokerUrl;
    private String topic;
    private int qos;
    private boolean retained;
    private MqttConnectOptions options;
    private String clientId;
    private MqttClient client;

    public void initialize(ConnectorConfig c) {
        brokerUrl = c.getString("mqtt.broker.url", "tcp://localhost:1883");
        topic = c.getString("mqtt.topic");
        qos = c.getInt("mqtt.qos", 1);
        // MQTT defines only QoS levels 0, 1 and 2.
        if (qos < 0 || qos > 2) throw new IllegalArgumentException("MQTT sink: qos must be 0, 1 or 2");
        retained = c.getBoolean("mqtt.retained", false);
        // Without a configured id, each initialize draws a new random client id.
        clientId = c.getString("mqtt.client.id", "pulse-sink-" + UUID.randomUUID());
        options = MqttSourceConnector.options(c);
    }

    public synchronized void start() {
        try {
            client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
            client.connect(options);
        } catch (MqttException e) {
            // The failed client is closed and cleared, so put reports "not started" instead of
            // using a half-open client.
            MqttSourceConnector.closeQuietly(client);
            client = null;
            throw new IllegalStateException("MQTT sink: cannot connect to " + brokerUrl + ": " + e.getMessage(), e);
        }
    }

    public synchronized void put(Collection<SinkRecord> records) throws MqttException {
        if (client == null) throw new IllegalStateException("MqttSinkConnector is not started");
        for (SinkRecord r : records) {
            // A null value is published as an empty payload. Under MQTT, an empty retained message
            // clears the topic's retained message.
            MqttMessage m = new MqttMessage(r.value() == null ? new byte[0] : r.value());
            m.setQos(qos);
            m.setRetained(retained);
            // The configured topic, when set, takes precedence over each record's own topic.
            client.publish(topic != null ? topic : r.topic(), m);
        }
    }

    public void flush(Map<String, Object> offsets) {
    }

    public void stop() {
    }

    public synchronized void close() {
        // closeQuietly accepts null, so close before start or after a failed start is harmless.
        MqttSourceConnector.closeQuietly(client);
        client = null;
    }
}
