/*
 * Exercises the embedded data plane: publishing through a dedup wrapper, consumer groups that
 * resume from their stored position, publishing after shutdown, and the file store that keeps
 * group state. Tests point group state at a temp folder through the pulse.data.dir system
 * property. tearDown shuts the transport down and clears that property.
 */
package com.cydato.pulse.bridge.dataplane;

import com.cydato.core.cluster.ControllerState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbeddedDataPlaneTest {

    @TempDir
    Path dir;

    private EnterpriseDataPlaneTransport transport;

    @AfterEach
    void tearDown() {
        if (transport != null) transport.shutdownDataPath();
        System.clearProperty("pulse.data.dir");
    }

    /**
     * Headers carrying a fixed agent id and the given sequence number; publishing the same pair
     * twice is treated as a replay below.
     */
    private static Map<String, String> seq(long n) {
        return Map.of("agentId", "agent-1", "sequenceNumber", Long.toString(n));
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds. It returns the UTF-8 values whether or
     * not n arrived, so a short list shows up in the assertion message.
     */
    private static List<String> awaitValues(List<ConsumedRecord> got, int n) throws InterruptedException {
        for (int i = 0; i < 200 && got.size() < n; i++) Thread.sleep(10);
        return got.stream().map(r -> new String(r.value(), StandardCharsets.UTF_8)).toList();
    }

    @Test
    void publishesDedupsAndResumesConsumerGroup() throws Exception {
        System.setProperty("pulse.data.dir", dir.resolve("groups").toString());
        transport = new EnterpriseDataPlaneTransport(new ControllerState());
        transport.activate(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED)
                .embeddedDataDir(dir.resolve("log"))
                .embeddedShardCount(2)
                .embeddedDefaultPartitions(3)
                .minimumHeapBytes(0)
                .build());
        DedupingDataPlaneTransport dedup = new DedupingDataPlaneTransport(new BridgeEventDedup(), transport);

        PublishedRecord first = dedup.publish("orders", "k1", "one".getBytes(), seq(1)).join();
        // Same agent id and sequence as the first publish, so the wrapper returns REPLAY_OFFSET
        // instead of writing the record again.
        PublishedRecord replay = dedup.publish("orders", "k1", "one".getBytes(), seq(1)).join();
        dedup.publish("orders", "k2", "two".getBytes(), seq(2)).join();
        assertTrue(first.offset() >= 0);
        assertEquals(DedupingDataPlaneTransport.REPLAY_OFFSET, replay.offset());

        List<ConsumedRecord> got = new CopyOnWriteArrayList<>();
        SubscriptionHandle h = dedup.subscribe("billing", List.of("orders"), got::add, null);
        // Sorted because, with three partitions, k1 and k2 may land in different partitions whose
        // records arrive in no fixed order.
        assertEquals(List.of("one", "two"), awaitValues(got, 2).stream().sorted().toList());
        assertEquals("1", got.stream().filter(r -> r.key().equals("k1")).findFirst().orElseThrow()
                .headers().get("sequenceNumber"));
        h.close();

        dedup.publish("orders", "k3", "three".getBytes(), seq(3)).join();
        List<ConsumedRecord> resumed = new CopyOnWriteArrayList<>();
        // Same group id as before, so this subscription starts after what the first one consumed
        // and gets only three.
        SubscriptionHandle h2 = dedup.subscribe("billing", List.of("orders"), resumed::add, null);
        assertEquals(List.of("three"), awaitValues(resumed, 1));
        // Gives any redelivered older record time to arrive before checking that exactly one came.
        Thread.sleep(50);
        assertEquals(1, resumed.size(), "the group resumes past what it already consumed");
        h2.close();

        transport.shutdownDataPath();
        assertThrows(RuntimeException.class, () -> transport.publish("orders", "k", new byte[0], Map.of()));
    }

    @Test
    void aRetryWithTheSequenceOfAFailedPublishIsDelivered() {
        System.setProperty("pulse.data.dir", dir.resolve("groups").toString());
        transport = new EnterpriseDataPlaneTransport(new ControllerState());
        DedupingDataPlaneTransport dedup = new DedupingDataPlaneTransport(new BridgeEventDedup(), transport);
        // No data path yet, so the delegate publish fails.
        assertThrows(RuntimeException.class, () -> dedup.publish("orders", "k1", "one".getBytes(), seq(1)));
        transport.activate(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED)
                .embeddedDataDir(dir.resolve("log"))
                .minimumHeapBytes(0)
                .build());
        // Sequence 1 is accepted after its earlier failure, so the wrapper did not record it as
        // seen when the delegate threw.
        assertTrue(dedup.publish("orders", "k1", "one".getBytes(), seq(1)).join().offset() >= 0);
    }

    @Test
    void groupIdsDifferingOnlyInReplacedCharactersKeepTheirOwnState() {
        // The two ids differ only in / and :, which the test name says the store replaces, yet
        // each must load its own snapshot. Opening a second store on the same dir makes the loads
        // come from what was saved.
        FileConsumerGroupStateStore store = new FileConsumerGroupStateStore(dir);
        store.save("team/a", ConsumerGroupSnapshot.fresh("team/a", "m1", Set.of("orders")));
        store.save("team:a", ConsumerGroupSnapshot.fresh("team:a", "m2", Set.of("billing")));
        FileConsumerGroupStateStore reopened = new FileConsumerGroupStateStore(dir);
        assertEquals("m1", reopened.load("team/a").orElseThrow().memberId());
        assertEquals("m2", reopened.load("team:a").orElseThrow().memberId());
    }
}
