/*
 * Counts tool calls by tool and outcome and times finished calls, writing each to an OpenTelemetry
 * counter and histogram from the global meter. It also keeps an in-memory tally that getCount
 * reads back. Start and denied outcomes are only counted, while success, failure and timeout are
 * also timed.
 */
package com.cydato.mcp.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * Tool-call counters and durations, per tool and outcome ("started", "success", "failure",
 * "timeout", "denied"), recorded to OpenTelemetry and kept in memory.
 */
public class ToolCallMetrics {

    private static final AttributeKey<String> TOOL = AttributeKey.stringKey("mcp.tool_name");
    private static final AttributeKey<String> OUTCOME = AttributeKey.stringKey("mcp.outcome");

    /**
     * The meter comes from whatever provider is registered globally when this instance is created;
     * with none registered the instruments do nothing, but the in-memory counts still work.
     */
    private final Meter meter = GlobalOpenTelemetry.getMeter("streamflow-mcp");
    private final LongCounter calls = meter.counterBuilder("mcp.tool.calls").build();
    private final DoubleHistogram durations = meter.histogramBuilder("mcp.tool.duration").setUnit("ms").build();
    private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();

    /** Publishes the number of active tools as a gauge. */
    public void registerActiveToolCount(Supplier<Integer> activeTools) {
        // The supplier runs on each metric collection rather than now, so it must stay callable
        // for as long as the meter is in use.
        meter.gaugeBuilder("mcp.tools.active").ofLongs()
                .buildWithCallback(m -> m.record(activeTools.get()));
    }

    public void recordCallStart(String toolName) {
        count(toolName, "started");
    }

    public void recordCallSuccess(String toolName, Duration duration) {
        count(toolName, "success");
        time(toolName, "success", duration);
    }

    public void recordCallFailure(String toolName, Duration duration) {
        count(toolName, "failure");
        time(toolName, "failure", duration);
    }

    public void recordCallTimeout(String toolName, Duration duration) {
        count(toolName, "timeout");
        time(toolName, "timeout", duration);
    }

    public void recordCallDenied(String toolName) {
        count(toolName, "denied");
    }

    /** How many calls of the tool ended with the outcome. */
    public long getCount(String toolName, String outcome) {
        // Keys join tool and outcome with a pipe, so getCount("search", "success") reads
        // "search|success"; a pair never recorded returns 0.
        LongAdder adder = counts.get(toolName + "|" + outcome);
        return adder == null ? 0 : adder.sum();
    }

    private void count(String toolName, String outcome) {
        counts.computeIfAbsent(toolName + "|" + outcome, k -> new LongAdder()).increment();
        calls.add(1, Attributes.of(TOOL, toolName, OUTCOME, outcome));
    }

    private void time(String toolName, String outcome, Duration duration) {
        // Dividing nanoseconds by one million keeps sub-millisecond precision, so 1,500,000 ns is
        // recorded as 1.5 ms.
        durations.record(duration.toNanos() / 1_000_000.0, Attributes.of(TOOL, toolName, OUTCOME, outcome));
    }
}
