/*
 * Wraps a KafkaConsumer that joins the given group on the cluster described by
 * NativeMetadataProvider's properties, with String keys and byte[] values. Auto-commit is off, so
 * the group's offsets move only when commitSync runs after poll. poll turns each Kafka record into
 * a StreamFlowRecord, decoding header values as UTF-8.
 */
package com.cydato.sdk.nativeclient;

import com.cydato.sdk.StreamFlowRecord;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * One member of a consumer group on the cluster named by a {@link NativeMetadataProvider}. Offsets
 * are committed explicitly with {@link #commitSync()}; a group without committed offsets starts at
 * the beginning. Not thread-safe.
 */
public final class NativeClusterGroupConsumer implements AutoCloseable {

    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);

    private final KafkaConsumer<String, byte[]> consumer;

    public NativeClusterGroupConsumer(NativeMetadataProvider metadata, String groupId, int maxRecordsPerFetch,
                                      String authToken) {
        Properties props = metadata.clientProperties();
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        // The random UUID suffix gives every instance its own client id, even within one group.
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, "streamflow-native-consumer-" + UUID.randomUUID());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        // "earliest" applies only to partitions for which the group has no committed offset.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Clamped to at least 1, so 0 or a negative value becomes 1.
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, String.valueOf(Math.max(1, maxRecordsPerFetch)));
        this.consumer = new KafkaConsumer<>(props);
    }

    public void subscribe(String... topics) {
        consumer.subscribe(List.of(topics));
    }

    /** Fetches what is available, waiting at most 100 ms. */
    public List<StreamFlowRecord> poll() {
        List<StreamFlowRecord> out = new ArrayList<>();
        // The Kafka consumer also keeps group membership alive through poll, so it must be called
        // regularly, not only when records are wanted.
        for (ConsumerRecord<String, byte[]> r : consumer.poll(POLL_TIMEOUT)) {
            Map<String, String> headers = new HashMap<>();
            for (Header h : r.headers()) {
                // Header keys may repeat, and a later header overwrites an earlier one with the
                // same key. A null value stays null.
                headers.put(h.key(), h.value() == null ? null : new String(h.value(), StandardCharsets.UTF_8));
            }
            out.add(new StreamFlowRecord(r.topic(), r.partition(), r.offset(), r.key(), r.value(), headers,
                    r.timestamp()));
        }
        return out;
    }

    public void commitSync() {
        // Commits the offsets of the records returned by the last poll, blocking until the cluster
        // answers.
        consumer.commitSync();
    }

    /** The partitions this member owns now, each as {@code {partition}}. */
    public List<int[]> assignedPartitions() {
        List<int[]> out = new ArrayList<>();
        for (TopicPartition tp : consumer.assignment()) {
            // Only the partition number is kept and the topic is dropped, so with several
            // subscribed topics, entries from different topics are indistinguishable.
            out.add(new int[] {tp.partition()});
        }
        return out;
    }

    @Override
    public void close() {
        // Closing leaves the group, which triggers a rebalance among the remaining members.
        consumer.close();
    }
}
