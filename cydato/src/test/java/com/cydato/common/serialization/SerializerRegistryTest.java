/*
 * Round-trips one event through both the default and the v2 serializer registries, and checks that
 * truncated or empty input raises EventSerializationException. It also checks that the default
 * format carries a header value of 40,000 characters intact.
 */
package com.cydato.common.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SerializerRegistryTest {

    @Test
    void eventsRoundTripAndDamagedBytesAreRejected() {
        StreamEvent event = StreamEvent.builder().id("e1").topic("orders").type("created").key("k")
                .header("h", "v").payload("{\"a\":1}".getBytes(StandardCharsets.UTF_8)).build();
        for (SerializerRegistry registry : new SerializerRegistry[] {
                SerializerRegistry.defaultRegistry(), SerializerRegistry.v2Registry()}) {
            byte[] bytes = registry.serialize(event);
            StreamEvent back = registry.deserialize(bytes);
            assertEquals("e1", back.getId());
            assertEquals("orders", back.getTopic());
            assertEquals("v", back.getHeaders().get("h"));
            assertArrayEquals(event.getPayload(), back.getPayload());
            // Half of a valid encoding must be rejected rather than decoded into a partial event.
            assertThrows(EventSerializationException.class,
                    () -> registry.deserialize(Arrays.copyOf(bytes, bytes.length / 2)));
        }
        assertThrows(EventSerializationException.class, () -> SerializerRegistry.defaultRegistry().deserialize(new byte[0]));

        // The large-header case is checked only on the default registry.
        StreamEvent big = StreamEvent.builder().id("e2").topic("orders").type("created")
                .header("h", "x".repeat(40_000)).payload(new byte[0]).build();
        SerializerRegistry v1 = SerializerRegistry.defaultRegistry();
        assertEquals(40_000, v1.deserialize(v1.serialize(big)).getHeaders().get("h").length());
    }
}
