/*
 * Consumes one existing AMQP queue with manual acknowledgement and hands the messages out as
 * source records. The consumer registered in start runs on the client library's thread and only
 * appends each delivery to deliveries. poll drains that queue on the caller's thread and turns
 * each delivery into a record whose offset is its delivery tag. commit acknowledges cumulatively
 * up to the highest tag it receives, so messages stay unacknowledged, counting against the
 * prefetch window, until their offsets come back. The static factory builder also supplies the
 * sink's connection settings.
 */
package com.cydato.connect.amqp;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Consumes an AMQP queue with manual acknowledgement: deliveries wait in a local
 * queue for {@link #poll}, and {@link #commit} acknowledges up to the highest
 * delivery tag committed. The prefetch count bounds the unacknowledged window.
 */
public class AmqpSourceConnector {

    private ConnectionFactory factory;
    private String queue;
    private int prefetch;
    private Connection connection;
    private Channel channel;
    /**
     * Thread-safe hand-off between the consumer callback and poll; unbounded, but the broker sends
     * no more than prefetch unacknowledged messages.
     */
    private final LinkedBlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();
    private Map<String, Object> partition;

    /** Builds the connection factory from the host / port / vhost / credentials / TLS settings under {@code prefix}. */
    static ConnectionFactory factory(ConnectorConfig c, String prefix) {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost(c.getString(prefix + "host", "localhost"));
        boolean ssl = c.getBoolean(prefix + "ssl.enabled", false);
        // The default port follows the TLS flag: 5671 with TLS, 5672 without.
        f.setPort(c.getInt(prefix + "port", ssl ? 5671 : 5672));
        f.setVirtualHost(c.getString(prefix + "virtual.host", "/"));
        f.setUsername(c.getString(prefix + "username", "guest"));
        // A null secret falls back to the guest password; otherwise getSecret is called a second
        // time to fetch the value.
        f.setPassword(c.getSecret(prefix + "password", "AMQP_PASSWORD") == null ? "guest" : c.getSecret(prefix + "password", "AMQP_PASSWORD"));
        f.setAutomaticRecoveryEnabled(true);
        if (ssl) {
            try {
                // Uses the JVM's default SSL context, so trust material comes from the JVM's
                // default settings.
                f.useSslProtocol(javax.net.ssl.SSLContext.getDefault());
                f.enableHostnameVerification();
            } catch (Exception e) {
                throw new IllegalArgumentException("AMQP: cannot enable TLS: " + e.getMessage(), e);
            }
        }
        return f;
    }

    public void initialize(ConnectorConfig c) {
        factory = factory(c, "amqp.");
        queue = c.require("amqp.queue");
        // Clamped to at least 1; it is also the upper bound on records returned by one poll.
        prefetch = Math.max(1, c.getInt("amqp.prefetch.count", 250));
        partition = Map.of("queue", queue);
    }

    public synchronized void start() {
        try {
            connection = factory.newConnection("pulse-amqp-source");
            channel = connection.createChannel();
            channel.basicQos(prefetch);
            // A passive declare only checks that the queue exists and fails otherwise; it never
            // creates it.
            channel.queueDeclarePassive(queue);
            // autoAck is false, so messages are acknowledged only through commit; the cancel
            // callback does nothing.
            channel.basicConsume(queue, false, (tag, delivery) -> deliveries.add(delivery), tag -> { });
        } catch (Exception e) {
            // Releases whatever was opened before the failure, then reports it.
            close();
            throw new IllegalStateException("AMQP source: cannot consume queue '" + queue + "': " + e.getMessage(), e);
        }
    }

    public List<SourceRecord> poll(Duration timeout) throws InterruptedException {
        List<SourceRecord> out = new ArrayList<>();
        // Blocks up to the timeout for the first delivery and returns an empty list if none
        // arrives.
        Delivery first = deliveries.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
        if (first == null) return out;
        List<Delivery> batch = new ArrayList<>();
        batch.add(first);
        // Takes only what is already waiting, at most prefetch - 1 more, so a batch holds at most
        // prefetch deliveries (250 by default).
        deliveries.drainTo(batch, prefetch - 1);
        for (Delivery d : batch) {
            Map<String, String> headers = new LinkedHashMap<>();
            if (d.getProperties().getHeaders() != null) {
                // Null header values are dropped; the others are stored as their toString text.
                d.getProperties().getHeaders().forEach((k, v) -> { if (v != null) headers.put(k, v.toString()); });
            }
            // Without a message timestamp the record gets the current wall-clock time.
            long ts = d.getProperties().getTimestamp() != null ? d.getProperties().getTimestamp().getTime()
                    : System.currentTimeMillis();
            out.add(new SourceRecord(partition, Map.of("deliveryTag", d.getEnvelope().getDeliveryTag()), queue,
                    d.getEnvelope().getRoutingKey(), d.getBody(), headers, ts));
        }
        return out;
    }

    public synchronized void commit(List<SourceOffset> offsets) throws Exception {
        long max = -1;
        for (SourceOffset o : offsets) {
            Object tag = o.offset().get("deliveryTag");
            // Offsets without a numeric deliveryTag are skipped; the highest tag wins regardless
            // of list order.
            if (tag instanceof Number n) max = Math.max(max, n.longValue());
        }
        // multiple=true acknowledges every outstanding delivery up to max on this channel; nothing
        // is acked if no tag was found or the channel is gone.
        if (max >= 0 && channel != null) channel.basicAck(max, true);
    }

    public void stop() {
    }

    public synchronized void close() {
        try { if (channel != null && channel.isOpen()) channel.close(); } catch (Exception ignored) { /* closing */ }
        try { if (connection != null && connection.isOpen()) connection.close(); } catch (Exception ignored) { /* closing */ }
        channel = null;
        connection = null;
        // Deliveries not yet polled are dropped locally; being unacknowledged, the broker can
        // redeliver them once the channel has closed.
        deliveries.clear();
    }
}
