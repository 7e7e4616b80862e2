/*
 * Builds a pipeline whose only operator is a tumbling 10 s window, switches its engine to event
 * time and attaches a late-data side output with 5 s allowed lateness. Watermarks go straight into
 * the engine, while events run through the pipeline. The same collector then backs a router that
 * diverts fraud events out of the main output.
 */
package com.cydato.agent.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SideOutputTest {

    private static StreamEvent event(String id, String type, long ts) {
        return StreamEvent.builder().id(id).topic("sensors").type(type).key("s1").timestampEpochMillis(ts).build();
    }

    @Test
    void eventsBeyondAllowedLatenessGoToTheLateDataSideOutput() {
        StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore());
        var pipeline = loader.buildPipeline(loader.loadStreamConfig(Map.of("operators",
                List.of(Map.of("type", "window", "spec", "tumbling(10s)")))), "sensors");
        // The engine is reached by casting the first operator, so the config must keep the window
        // as its first operator.
        WindowEngine engine = ((StreamOperators.WindowOperator) pipeline.getOperators().get(0)).engine();
        engine.enableEventTime(new WindowEngine.WatermarkTracker());
        SideOutput.SideOutputCollector collector = SideOutput.collector();
        SideOutput.LateDataSideOutput late = SideOutput.lateDataOutput(collector, Duration.ofSeconds(5));
        engine.setLateDataSideOutput(late);

        // An event at 2 s falls in the 0–10 s window, and 10 s plus 5 s grace is 15 s, which a 12
        // s watermark has not passed.
        engine.onWatermark(new WindowEngine.Watermark(12_000, "src"));
        assertTrue(pipeline.execute(event("within-lateness", "reading", 2_000)).isEmpty());
        assertTrue(collector.peek(SideOutput.LATE_DATA_TAG).isEmpty(), "still inside the 5 s grace period");

        // A 20 s watermark is past 15 s, so the event at 3 s leaves the main output and lands in
        // the side output.
        engine.onWatermark(new WindowEngine.Watermark(20_000, "src"));
        assertTrue(pipeline.execute(event("too-late", "reading", 3_000)).isEmpty());
        // An event at 25 s is ahead of the watermark, so the drain below holds only the too-late
        // one.
        pipeline.execute(event("on-time", "reading", 25_000));
        assertEquals(List.of("too-late"), late.drainLateEvents().stream().map(StreamEvent::getId).toList());
        assertTrue(late.drainLateEvents().isEmpty(), "draining empties the side output");

        var fraud = SideOutput.tag("fraud");
        // A route whose predicate holds takes the event off the main output, and every other event
        // passes through.
        var router = new StreamOperators.SideOutputRouterOperator(new SideOutput.SideOutputOperator(
                List.of(new SideOutput.SideOutputOperator.Route(fraud, e -> "fraud".equals(e.getType()))), collector));
        var routed = new StreamOperators.StreamPipeline(List.of(router));
        assertTrue(routed.execute(event("f1", "fraud", 1)).isEmpty());
        assertEquals(1, routed.execute(event("r1", "reading", 1)).size());
        assertEquals(List.of("f1"), router.getCollector().drain(fraud).stream().map(StreamEvent::getId).toList());
    }
}
