package com.cydato.pulse.bridge.dataplane;

import com.cydato.core.cluster.ControllerState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Remote and native strategies against a Kafka-protocol broker named by PULSE_TEST_KAFKA_BOOTSTRAP
 * (default localhost:9092); skipped when none listens there.
 */
class RemoteDataPlaneTest {

    private static final String BOOTSTRAP =
            System.getenv().getOrDefault("PULSE_TEST_KAFKA_BOOTSTRAP", "localhost:9092");

    private EnterpriseDataPlaneTransport transport;

    @AfterEach
    void tearDown() {
        if (transport != null) transport.shutdownDataPath();
    }

    private static boolean reachable() {
        String[] hp = BOOTSTRAP.split(",")[0].trim().split(":");
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void publishesAndConsumesThroughBroker(boolean nativeProtocol) throws Exception {
        assumeTrue(reachable(), "no Kafka-protocol broker at " + BOOTSTRAP);
        int port = Integer.parseInt(BOOTSTRAP.split(",")[0].trim().split(":")[1]);
        transport = new EnterpriseDataPlaneTransport(new ControllerState());
        transport.activate(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.REMOTE)
                .remoteBootstrap(BOOTSTRAP)
                .remoteNative(nativeProtocol)
                .remoteNativePort(port)
                .build());
        String topic = "pulse-test-" + UUID.randomUUID();
        PublishedRecord rec = transport.publish(topic, "k", "hello".getBytes(), Map.of()).get();
        assertEquals(topic, rec.topic());

        List<ConsumedRecord> got = new CopyOnWriteArrayList<>();
        SubscriptionHandle h = transport.subscribe("g-" + UUID.randomUUID(), List.of(topic), got::add, null);
        for (int i = 0; i < 300 && got.isEmpty(); i++) Thread.sleep(100);
        h.close();
        assertEquals("hello", new String(got.get(0).value(), StandardCharsets.UTF_8));
    }
}
