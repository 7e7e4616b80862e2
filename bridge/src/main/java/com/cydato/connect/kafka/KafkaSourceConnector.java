/*
 * Reads Kafka topics as a consumer group and commits offsets only on request. initialize builds
 * the consumer properties: bootstrap servers and a comma-separated topic list are required, and
 * the group id defaults from the connector id. Other kafka.* settings pass through with the prefix
 * removed. start creates and subscribes the consumer. poll turns records into SourceRecords whose
 * partition map holds topic and partition and whose offset map holds the offset, and commit reads
 * those same keys back. stop wakes a blocked poll and close shuts the consumer down.
 */
package com.cydato.connect.kafka;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Consumes Kafka topics in a consumer group with auto-commit off: each record's
 * offset is committed only when {@link #commit(List)} is called for it. Every
 * {@code kafka.*} setting that is not the connector's own passes to the consumer.
 */
public class KafkaSourceConnector {

    private Properties props;
    private List<String> topics;
    private String groupId;
    private KafkaConsumer<String, byte[]> consumer;

    public void initialize(ConnectorConfig c) {
        props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, c.require("kafka.bootstrap.servers"));
        // Entries are trimmed and blanks are dropped, so "a, b,,c" subscribes to a, b and c.
        topics = Arrays.stream(c.require("kafka.topics").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        groupId = c.getString("kafka.group.id", "pulse-" + c.connectorId());
        c.props().forEach((k, v) -> {
            if (v == null || !k.startsWith("kafka.")) return;
            String key = k.substring("kafka.".length());
            // These keys are not passed through: the first three are set explicitly, and the other
            // two are kept out of the consumer properties. Any other key keeps its suffix, so
            // kafka.max.poll.records becomes max.poll.records.
            if (!List.of("topics", "group.id", "bootstrap.servers", "eos.end.to.end.enabled", "max.retries").contains(key)) {
                props.put(key, v.toString());
            }
        });
        // These puts come after the pass-through, so user settings cannot override the group id,
        // the commit mode or the deserializers. Only auto.offset.reset is defaulted with
        // putIfAbsent and stays configurable.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        // With auto-commit off, offsets advance only through commit.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.putIfAbsent(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
    }

    public String groupId() {
        return groupId;
    }

    public synchronized void start() {
        consumer = new KafkaConsumer<>(props);
        consumer.subscribe(topics);
    }

    public List<SourceRecord> poll(Duration timeout) {
        List<SourceRecord> out = new ArrayList<>();
        try {
            for (ConsumerRecord<String, byte[]> r : consumer.poll(timeout)) {
                Map<String, String> headers = new LinkedHashMap<>();
                for (Header h : r.headers()) {
                    // Headers with null values are skipped and the others are decoded as UTF-8. A
                    // later header with the same key overwrites an earlier one.
                    if (h.value() != null) headers.put(h.key(), new String(h.value(), StandardCharsets.UTF_8));
                }
                Map<String, Object> partition = new LinkedHashMap<>();
                partition.put("topic", r.topic());
                partition.put("partition", r.partition());
                // The key names "topic", "partition" and "offset" are the ones commit looks up.
                out.add(new SourceRecord(partition, Map.of("offset", r.offset()), r.topic(), r.key(), r.value(),
                        headers, r.timestamp()));
            }
        } catch (WakeupException e) {
            // stop() interrupted the poll
        }
        // After a wakeup the list is empty, because poll threw before returning records.
        return out;
    }

    public void commit(List<SourceOffset> offsets) {
        Map<org.apache.kafka.common.TopicPartition, OffsetAndMetadata> commits = new HashMap<>();
        for (SourceOffset o : offsets) {
            Object topic = o.partition().get("topic");
            Object part = o.partition().get("partition");
            Object off = o.offset().get("offset");
            // Offsets that lack any of the three keys are skipped.
            if (topic == null || part == null || off == null) continue;
            // The committed position is the next record to read, so offset 41 is stored as 42. For
            // the same partition, a later entry in the list replaces an earlier one.
            commits.put(new org.apache.kafka.common.TopicPartition(topic.toString(), ((Number) part).intValue()),
                    new OffsetAndMetadata(((Number) off).longValue() + 1));
        }
        // commitSync blocks until the commit completes or throws.
        if (!commits.isEmpty()) consumer.commitSync(commits);
    }

    public void stop() {
        // This method is not synchronized, so it can run while another thread is blocked in poll.
        // wakeup makes that poll throw WakeupException.
        if (consumer != null) consumer.wakeup();
    }

    public synchronized void close() {
        if (consumer != null) {
            // Waits up to 5 s for the consumer to close.
            consumer.close(Duration.ofSeconds(5));
            consumer = null;
        }
    }
}
