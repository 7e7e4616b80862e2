/*
 * Wraps a KafkaProducer configured from NativeMetadataProvider and adapts its callback-based send
 * into a CompletableFuture of RecordMetadata. No partition is given, so the Kafka partitioner
 * chooses one from the key.
 */
package com.cydato.sdk.nativeclient;

import com.cydato.sdk.RecordMetadata;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Produces to the cluster named by a {@link NativeMetadataProvider}; thread-safe. */
public final class NativeClusterProducer implements AutoCloseable {

    private final KafkaProducer<String, byte[]> producer;

    /**
     * @param metadata       cluster bootstrap
     * @param partitionsHint expected partitions per topic (batches are sized for it)
     * @param authToken      bearer token, or {@code null}; the provider already carries it
     */
    public NativeClusterProducer(NativeMetadataProvider metadata, int partitionsHint, String authToken) {
        Properties props = metadata.clientProperties();
        props.put(ProducerConfig.CLIENT_ID_CONFIG, "streamflow-native-producer-" + UUID.randomUUID());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        // The broker acknowledges only after all in-sync replicas hold the record.
        props.put(ProducerConfig.ACKS_CONFIG, "all");
        // Records go out as soon as possible instead of waiting to batch more.
        props.put(ProducerConfig.LINGER_MS_CONFIG, "0");
        // Allows 2 MiB of buffer per hinted partition, with at least one partition. A hint of 8
        // gives 16,777,216 bytes, and 0 or a negative hint gives 2,097,152. Long arithmetic keeps
        // large hints from overflowing int.
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG,
                String.valueOf(Math.max(1, partitionsHint) * 2L * 1024 * 1024));
        this.producer = new KafkaProducer<>(props);
    }

    public CompletableFuture<RecordMetadata> send(String topic, String key, byte[] value) {
        CompletableFuture<RecordMetadata> f = new CompletableFuture<>();
        // The callback runs on the producer's I/O thread, so stages chained onto f without an
        // executor also run there.
        producer.send(new ProducerRecord<>(topic, key, value), (md, ex) -> {
            if (ex != null) {
                f.completeExceptionally(ex);
            } else {
                // The timestamp is the one in the metadata the send callback receives.
                f.complete(new RecordMetadata(md.topic(), md.partition(), md.offset(), md.timestamp()));
            }
        });
        return f;
    }

    @Override
    public void close() {
        // Blocks until records already handed to send have completed.
        producer.close();
    }
}
