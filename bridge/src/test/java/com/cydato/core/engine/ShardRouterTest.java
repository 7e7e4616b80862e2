/*
 * Exercises ShardRouter over a ShardedEventEngine backed by a DirectIOSegmentedLog in a temporary
 * directory. An event with partition -1 is placed by hashing its key with PartitionManager, on a
 * topic that is created with 4 partitions on first publish. An explicit partition is kept when it
 * is in range and rejected otherwise. Reads and latest offsets are then checked through the
 * router.
 */
package com.cydato.core.engine;

import com.cydato.common.event.EventPublisher.EventMetadata;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.partition.PartitionManager;
import com.cydato.core.storage.DirectIOSegmentedLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ShardRouterTest {

    @TempDir
    Path dir;

    /**
     * Passing -1 as the partition leaves the choice of partition to the router.
     */
    private static StreamEvent event(String key, int partition) {
        return StreamEvent.builder().topic("orders").type("t").key(key).partition(partition).build();
    }

    @Test
    void routesByKeyOnAutoCreatedTopicAndReadsBack() throws Exception {
        try (DirectIOSegmentedLog log = new DirectIOSegmentedLog(dir, 1 << 20, 4096, 64);
             ShardedEventEngine engine = new ShardedEventEngine(log, null, 2)) {
            engine.start();
            ShardRouter router = new ShardRouter(engine, new PartitionManager(4), 4);
            // Before the topic exists, the latest offset is -1.
            assertEquals(-1, router.getLatestOffset("orders", 0));

            EventMetadata a = router.publish(event("customer-7", -1)).join();
            EventMetadata b = router.publish(event("customer-7", -1)).join();
            assertEquals(4, router.partitionCount("orders"));
            // A fresh PartitionManager(4) gives the same partition for the key, so key routing is
            // deterministic. Two publishes with one key land together at consecutive offsets.
            assertEquals(new PartitionManager(4).partitionForKey("customer-7", 4), a.partition());
            assertEquals(a.partition(), b.partition());
            assertEquals(a.offset() + 1, b.offset());
            assertEquals(b.offset(), router.getLatestOffset("orders", a.partition()));
            // This picks the next partition modulo 4, for example 3 becomes 0, which holds no
            // events. Once the topic exists, an empty partition reports 0 rather than -1.
            int empty = (a.partition() + 1) % 4;
            assertEquals(0, router.getLatestOffset("orders", empty));
            assertEquals(0, router.read("orders", empty, 0, 10).size());
            assertEquals("customer-7", router.read("orders", a.partition(), 0, 10).get(1).getKey());

            // Partition 3 is valid for a 4-partition topic. Partition 4 is out of range, and join
            // wraps the IllegalArgumentException in a CompletionException.
            assertEquals(3, router.publish(event("x", 3)).join().partition());
            CompletionException ex = assertThrows(CompletionException.class,
                    () -> router.publish(event("x", 4)).join());
            assertInstanceOf(IllegalArgumentException.class, ex.getCause());
        }
    }
}
