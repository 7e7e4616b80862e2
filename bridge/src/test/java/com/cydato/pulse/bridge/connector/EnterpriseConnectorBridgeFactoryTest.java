/*
 * Finds EnterpriseConnectorBridgeFactory through ServiceLoader and checks that every sink and
 * source type it advertises builds a connector with a non-empty list of config fields. It also
 * checks that "kafka-consumer" yields KafkaSourceBridge and that sink type "Redis" is rejected
 * with IllegalArgumentException.
 */
package com.cydato.pulse.bridge.connector;

import com.cydato.pulse.component.bridge.ConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.SourceConnector;
import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnterpriseConnectorBridgeFactoryTest {

    @Test
    void serviceLoaderFindsTheFactoryAndEveryAdvertisedTypeBuildsABridge() {
        // Other factories may be registered, so providers are filtered by type. orElseThrow fails
        // the test if this factory is not registered.
        ConnectorBridgeFactory factory = ServiceLoader.load(ConnectorBridgeFactory.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(f -> f instanceof EnterpriseConnectorBridgeFactory)
                .findFirst().orElseThrow();
        for (String type : factory.supportedSinkTypes()) {
            SinkConnector sink = factory.createSink(type);
            // The type name is the assertion message, so a failure names the connector type.
            assertFalse(sink.configFields().isEmpty(), type);
        }
        for (String type : factory.supportedSourceTypes()) {
            SourceConnector source = factory.createSource(type);
            assertFalse(source.configFields().isEmpty(), type);
        }
        assertTrue(factory.createSource("kafka-consumer") instanceof com.cydato.pulse.bridge.connector.kafka.KafkaSourceBridge);
        assertThrows(IllegalArgumentException.class, () -> factory.createSink("Redis"));
    }
}
