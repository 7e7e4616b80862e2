/*
 * Runs the data plane strategies against one in-process Kafka broker, started before the first
 * test and closed after the last. Topics named with a random UUID keep the tests from seeing each
 * other's records; the batch test uses the fixed topic orders. The two mid-batch tests share a
 * helper and differ in what a closed subscription leaves for the next group member. The native
 * strategy leaves the whole batch, while the remote one commits only the record it delivered.
 */
package com.cydato.pulse.bridge.dataplane;

import com.cydato.core.cluster.ControllerState;
import com.cydato.pulse.mcp.EmbeddedKafkaBroker;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Remote (kafka-clients) and native strategies against a real single-node Kafka broker run in-process. */
class RemoteDataPlaneTest {

    private static EmbeddedKafkaBroker broker;
    private EnterpriseDataPlaneTransport transport;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = EmbeddedKafkaBroker.start();
    }

    @AfterAll
    static void stopBroker() {
        if (broker != null) broker.close();
    }

    @AfterEach
    void tearDown() {
        if (transport != null) transport.shutdownDataPath();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void publishesAndConsumesThroughBroker(boolean nativeProtocol) throws Exception {
        String bootstrap = broker.bootstrapServers();
        // The native port is the number after the last colon of the bootstrap string; for example,
        // host:9092 gives 9092.
        int port = Integer.parseInt(bootstrap.substring(bootstrap.lastIndexOf(':') + 1));
        transport = new EnterpriseDataPlaneTransport(new ControllerState());
        transport.activate(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.REMOTE)
                .remoteBootstrap(bootstrap)
                .remoteNative(nativeProtocol)
                .remoteNativePort(port)
                .build());
        String topic = "pulse-test-" + UUID.randomUUID();
        PublishedRecord rec = transport.publish(topic, "k", "hello".getBytes(), Map.of()).get();
        assertEquals(topic, rec.topic());

        List<ConsumedRecord> got = new CopyOnWriteArrayList<>();
        // A fresh group id has no committed position, yet the record published before subscribing
        // must still arrive.
        SubscriptionHandle h = transport.subscribe("g-" + UUID.randomUUID(), List.of(topic), got::add, null);
        // Up to 300 polls of 100 ms, about thirty seconds, for the group to get its assignment and
        // fetch.
        for (int i = 0; i < 300 && got.isEmpty(); i++) Thread.sleep(100);
        h.close();
        assertEquals("hello", new String(got.get(0).value(), StandardCharsets.UTF_8));
        assertEquals("k", got.get(0).key());
    }

    @Test
    void batchPublishedWithHeadersIsConsumedInOrderByTheGroup() throws Exception {
        RemoteStreamFlowConnection connection =
                new RemoteStreamFlowConnection(EnterpriseDataPlaneConfig.remote(broker.bootstrapServers()));
        // Resources close in reverse order, so the strategy closes before the connection.
        try (connection; RemoteDataPlaneStrategy strategy = new RemoteDataPlaneStrategy(connection)) {
            List<PublishedRecord> published = strategy.publishBatch("orders", List.of(
                    new DataPlaneStrategy.Record("k", "first".getBytes(StandardCharsets.UTF_8), Map.of("trace", "t-1")),
                    new DataPlaneStrategy.Record("k", "second".getBytes(StandardCharsets.UTF_8), Map.of())))
                    .get(30, TimeUnit.SECONDS);
            // Both records use key k, and the test expects consecutive offsets, which requires
            // them to share a partition.
            assertEquals(published.get(0).offset() + 1, published.get(1).offset());

            List<ConsumedRecord> got = new CopyOnWriteArrayList<>();
            List<Collection<String>> assigned = new CopyOnWriteArrayList<>();
            // The last argument receives each assignment; the first one must list exactly the
            // orders topic.
            SubscriptionHandle handle = strategy.subscribe("billing", List.of("orders"), got::add, assigned::add);
            for (int i = 0; i < 300 && got.size() < 2; i++) Thread.sleep(100);
            handle.close();

            assertEquals(2, got.size());
            assertEquals("first", new String(got.get(0).value(), StandardCharsets.UTF_8));
            assertEquals(Map.of("trace", "t-1"), got.get(0).headers());
            assertEquals("second", new String(got.get(1).value(), StandardCharsets.UTF_8));
            assertEquals(List.of("orders"), List.copyOf(assigned.get(0)));
        }
    }

    @Test
    void nativeSubscriptionClosedMidBatchLeavesTheBatchToTheGroup() throws Exception {
        String bootstrap = broker.bootstrapServers();
        EnterpriseDataPlaneConfig config = EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.REMOTE)
                .remoteBootstrap(bootstrap)
                .remoteNative(true)
                .remoteNativePort(Integer.parseInt(bootstrap.substring(bootstrap.lastIndexOf(':') + 1)))
                .build();
        String topic = "pulse-test-" + UUID.randomUUID();
        try (NativeStreamFlowConnection connection = new NativeStreamFlowConnection(config);
             NativeDataPlaneStrategy strategy = new NativeDataPlaneStrategy(connection)) {
            List<String> rest = restAfterClosingMidBatch(strategy, topic);
            assertEquals(List.of("one", "two", "three"), rest, "nothing of the batch was committed on close");
        }
    }

    @Test
    void remoteSubscriptionClosedMidBatchLeavesTheRestToTheGroup() throws Exception {
        String topic = "pulse-test-" + UUID.randomUUID();
        RemoteStreamFlowConnection connection =
                new RemoteStreamFlowConnection(EnterpriseDataPlaneConfig.remote(broker.bootstrapServers()));
        try (connection; RemoteDataPlaneStrategy strategy = new RemoteDataPlaneStrategy(connection)) {
            List<String> rest = restAfterClosingMidBatch(strategy, topic);
            assertEquals(List.of("two", "three"), rest, "only the delivered record was committed on close");
        }
    }

    /** Publishes one, two, three; a first subscriber closes itself on "one"; returns what a second one in the group gets. */
    private static List<String> restAfterClosingMidBatch(DataPlaneStrategy strategy, String topic) throws Exception {
        // Each publish waits up to 30 seconds, so all three records are written before any
        // subscriber joins.
        for (String v : List.of("one", "two", "three")) {
            strategy.publish(topic, "k", v.getBytes(StandardCharsets.UTF_8), Map.of()).get(30, TimeUnit.SECONDS);
        }
        List<String> first = new CopyOnWriteArrayList<>();
        // The callback needs its own handle, which exists only once subscribe returns. The future
        // lets the callback wait in join until the handle is completed just below.
        CompletableFuture<SubscriptionHandle> handle = new CompletableFuture<>();
        handle.complete(strategy.subscribe("billing-" + topic, List.of(topic), r -> {
            first.add(new String(r.value(), StandardCharsets.UTF_8));
            // Closing from inside the callback stops the subscription while two and three are
            // still pending in the same batch.
            handle.join().close();
        }, null));
        for (int i = 0; i < 300 && first.isEmpty(); i++) Thread.sleep(100);
        assertEquals(List.of("one"), first);
        // Gives the closed subscription time to finish closing before a second member joins with
        // the same group id.
        Thread.sleep(500);

        List<String> rest = new CopyOnWriteArrayList<>();
        SubscriptionHandle next = strategy.subscribe("billing-" + topic, List.of(topic),
                r -> rest.add(new String(r.value(), StandardCharsets.UTF_8)), null);
        // Stops once three, the last value published, arrives; rest then holds everything the
        // group had not committed.
        for (int i = 0; i < 300 && !rest.contains("three"); i++) Thread.sleep(100);
        next.close();
        return rest;
    }
}
