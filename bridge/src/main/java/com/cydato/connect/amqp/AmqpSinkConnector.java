/*
 * Buffers sink records in memory and publishes them to an AMQP exchange with publisher confirms.
 * put appends to the shared buffer and publishes once it holds batchSize records. flush publishes
 * whatever is left, and stop does the same when a connection exists. publish reopens the channel
 * if needed, sends every buffered record and waits for the broker's confirms. It clears the buffer
 * only after they arrive, so a failed attempt resends the whole batch. Call initialize, then
 * start, before put; the public methods that touch the buffer or channel are synchronized on the
 * instance.
 */
package com.cydato.connect.amqp;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes records to an AMQP 0-9-1 broker (RabbitMQ client) with publisher
 * confirms: records are buffered and published on a full batch or a flush, which
 * waits until the broker confirmed them, retrying the batch on failure.
 */
public class AmqpSinkConnector {

    private static final Logger log = LoggerFactory.getLogger(AmqpSinkConnector.class);

    /**
     * Prepended to every config key, so the default constructor reads amqp.host, amqp.exchange and
     * so on.
     */
    private final String prefix;
    private ConnectionFactory factory;
    private String exchange;
    private String exchangeType;
    private String routingKey;
    private int batchSize;
    private int deliveryMode;
    private int maxRetries;
    private Connection connection;
    private Channel channel;
    /**
     * Records not yet confirmed by the broker; they survive failed attempts and are cleared only
     * on success or by close.
     */
    private final List<SinkRecord> buffer = new ArrayList<>();

    public AmqpSinkConnector() {
        this("amqp.");
    }

    /** For brokers configured under another key prefix (such as {@code rabbitmq.}). */
    protected AmqpSinkConnector(String prefix) {
        this.prefix = prefix;
    }

    public void initialize(ConnectorConfig c) {
        factory = AmqpSourceConnector.factory(c, prefix);
        exchange = c.getString(prefix + "exchange", "");
        exchangeType = c.getString(prefix + "exchange.type", "direct");
        routingKey = c.getString(prefix + "routing.key");
        // At least one is required; with an exchange but no routing key, each record's topic
        // becomes its routing key in publish.
        if (exchange.isEmpty() && routingKey == null) {
            throw new IllegalArgumentException("AMQP sink: '" + prefix + "exchange' or '" + prefix + "routing.key' is required");
        }
        // Clamped to at least 1, so a zero or negative size publishes on every put.
        batchSize = Math.max(1, c.getInt(prefix + "batch.size", 100));
        deliveryMode = c.getInt(prefix + "delivery.mode", 2);
        // Clamped to 0 or more; it counts extra attempts, so the default 5 allows six tries of one
        // batch.
        maxRetries = Math.max(0, c.getInt(prefix + "max.retries", 5));
    }

    public synchronized void start() {
        try {
            open();
        } catch (Exception e) {
            throw new IllegalStateException("AMQP sink: cannot connect to " + factory.getHost() + ":" + factory.getPort()
                    + ": " + e.getMessage(), e);
        }
    }

    private void open() throws Exception {
        // Called before every publish attempt; an open channel is reused, anything else is torn
        // down and rebuilt.
        if (channel != null && channel.isOpen()) return;
        closeQuietly();
        connection = factory.newConnection("pulse-amqp-sink");
        channel = connection.createChannel();
        // Confirm mode is what waitForConfirmsOrDie in publish depends on, so it is set on every
        // new channel.
        channel.confirmSelect();
        // Declared durable; with an empty name the broker's default exchange is used and nothing
        // is declared.
        if (!exchange.isEmpty()) channel.exchangeDeclare(exchange, exchangeType, true);
    }

    public synchronized void put(Collection<SinkRecord> records) throws Exception {
        // connection is null before start, after close, and after a failed publish attempt has
        // reset it.
        if (factory == null || connection == null) throw new IllegalStateException("AmqpSinkConnector is not started");
        buffer.addAll(records);
        if (buffer.size() >= batchSize) publish();
    }

    public synchronized void flush(Map<String, Object> offsets) throws Exception {
        publish();
    }

    private void publish() throws Exception {
        if (buffer.isEmpty()) return;
        for (int attempt = 0; ; attempt++) {
            try {
                open();
                for (SinkRecord r : buffer) {
                    Map<String, Object> headers = new HashMap<>(r.headers());
                    AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                            .contentType("application/json").deliveryMode(deliveryMode)
                            .timestamp(new java.util.Date(r.timestamp())).headers(headers).build();
                    // The configured routing key wins; without one the record's topic is used.
                    channel.basicPublish(exchange, routingKey != null ? routingKey : r.topic(), props, r.value());
                }
                // Throws if any message is nacked or the confirms take longer than 30 000 ms,
                // sending control to the retry branch.
                channel.waitForConfirmsOrDie(Duration.ofSeconds(30).toMillis());
                buffer.clear();
                return;
            } catch (Exception e) {
                // Drops the channel so the next attempt's open() reconnects from scratch.
                closeQuietly();
                if (attempt >= maxRetries) throw e;
                log.warn("AMQP sink: publish failed (attempt {}), retrying: {}", attempt + 1, e.getMessage());
                // Backoff doubles from 200 ms: 200, 400, 800, 1600, 3200, then 200 << 5 = 6400 is
                // capped at 5000 ms.
                Thread.sleep(Math.min(5_000L, 200L << attempt));
            }
        }
    }

    public synchronized void stop() throws Exception {
        if (connection != null) publish();
    }

    public synchronized void close() {
        // Buffered records are discarded, not published; stop must run first to deliver them.
        buffer.clear();
        closeQuietly();
    }

    private void closeQuietly() {
        try { if (channel != null && channel.isOpen()) channel.close(); } catch (Exception ignored) { /* closing */ }
        try { if (connection != null && connection.isOpen()) connection.close(); } catch (Exception ignored) { /* closing */ }
        channel = null;
        connection = null;
    }
}
