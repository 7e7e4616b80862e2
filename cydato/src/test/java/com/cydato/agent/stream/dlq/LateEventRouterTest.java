/*
 * Checks that a late event whose sink throws is reported as not routed, and that it is left out of
 * the agent's late-routed count.
 */
package com.cydato.agent.stream.dlq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cydato.common.event.StreamEvent;

import org.junit.jupiter.api.Test;

class LateEventRouterTest {

    @Test
    void lateEventTheSinkFailsToTakeIsNotCountedAsRouted() {
        // A sink that throws on every call.
        LateEventRouter router = new LateEventRouter((topic, event, reason) -> {
            throw new IllegalStateException("topic unavailable");
        });
        StreamEvent late = StreamEvent.builder().id("e1").topic("orders").type("order").timestampEpochMillis(1_000).build();
        // The event's 1 s timestamp lies behind the 10 s value passed in, yet the call returns
        // false because the sink failed.
        assertFalse(router.classifyAndRoute("meter", late, 10_000));
        assertEquals(0, router.lateRoutedCount("meter"));
    }
}
