/*
 * Drives an embedded client end to end against a single-shard engine over a segmented log in a
 * temporary directory. A producer sends two keyed records to one topic, and a subscribed consumer
 * reads them back in send order with headers intact. A repeat poll finds nothing new, and a seek
 * rewinds the consumer to replay the second record. Closing the client makes later polls and
 * producer creation throw IllegalStateException.
 */
package com.cydato.sdk;

import com.cydato.core.engine.ShardRouter;
import com.cydato.core.engine.ShardedEventEngine;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.storage.DirectIOSegmentedLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StreamFlowClientTest {

    @TempDir
    Path dir;

    @Test
    void producerRecordsReachConsumerAndSeekReplays() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64);
             ShardedEventEngine engine = new ShardedEventEngine(log, null, 1)) {
            engine.start();
            ShardRouter router = new ShardRouter(engine, new PartitionManager(1), 1);
            StreamFlowClient client = StreamFlowClient.embedded(router, router, log);

            StreamFlowProducer producer = client.producer();
            RecordMetadata m0 = producer.send("state", "a", new byte[] {1}, Map.of("x", "1")).join();
            producer.send("state", "b", new byte[] {2}, Map.of()).join();
            assertEquals(0, m0.offset());

            StreamFlowConsumer consumer = client.consumer();
            consumer.subscribe("state");
            List<StreamFlowRecord> first = consumer.poll(Duration.ofMillis(200));
            assertEquals(List.of("a", "b"), first.stream().map(StreamFlowRecord::key).toList());
            assertEquals("1", first.get(0).headers().get("x"));
            // The first poll moved the consumer past both records, so a second poll returns none.
            assertEquals(0, consumer.poll(Duration.ofMillis(20)).size());
            assertEquals(1, consumer.latestOffset("state", 0));

            // Offsets run 0 and 1 here, so seeking partition 0 to offset 1 replays only "b".
            consumer.seek("state", 0, 1);
            assertEquals("b", consumer.poll(Duration.ofMillis(200)).get(0).key());

            client.close();
            assertThrows(IllegalStateException.class, () -> consumer.poll(Duration.ZERO));
            assertThrows(IllegalStateException.class, client::producer);
        }
    }
}
