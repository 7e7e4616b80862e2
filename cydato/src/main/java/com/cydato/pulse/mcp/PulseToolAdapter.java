package com.cydato.pulse.mcp;

import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.pulse.cost.CostMeter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges one {@link McpTool} to the {@link McpToolAdapter} contract.
 *
 * <p>The descriptor is synthesized once from the tool's name, description
 * and parameter list. {@link McpTool.ParameterDef} only carries name +
 * type + description + required, which maps to a JSON Schema object with
 * {@code {"type":"..."}} (and an optional description) per property.</p>
 */
public final class PulseToolAdapter implements McpToolAdapter {

    /**
     * Debug-level only, so failures in cost accounting never show up at default log levels.
     */
    private static final Logger log = LoggerFactory.getLogger(PulseToolAdapter.class);

    private final McpTool tool;
    private final ToolDescriptor descriptor;
    /**
     * Optional cost meter — when set, every successful {@code execute} call
     * records one estimated signal via {@link EmbeddedMcpServer#inferQuantity}.
     */
    private volatile CostMeter costMeter;

    public PulseToolAdapter(McpTool tool) {
        this.tool = Objects.requireNonNull(tool, "tool");
        this.descriptor = buildDescriptor(tool);
    }

    /** Wire a CostMeter so each successful call records an estimated signal. Idempotent. */
    public void setCostMeter(CostMeter meter) {
        // Passing null turns metering off for later calls.
        this.costMeter = meter;
    }

    @Override
    public ToolDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public ToolCallResponse execute(ToolCallRequest request) {
        Instant start = Instant.now();
        // Tools always receive a non-null map; a request with no arguments looks the same as one
        // with an empty object.
        Map<String, Object> args = request.arguments() == null ? Map.of() : request.arguments();

        McpTool.ToolResult result;
        // Only RuntimeException is turned into an error response; Errors and other Throwables
        // still propagate to the caller.
        try {
            result = tool.execute(args);
        } catch (RuntimeException e) {
            // A leaked exception is still turned into a single error response.
            return ToolCallResponse.error(
                    request.callId(),
                    tool.name(),
                    "Adapter failure: execute() threw: " + e.getMessage(),
                    Duration.between(start, Instant.now()));
        }

        // Elapsed time is taken before metering, so cost-accounting work never inflates the
        // reported duration.
        Duration elapsed = Duration.between(start, Instant.now());
        if (result == null) {
            return ToolCallResponse.error(
                    request.callId(),
                    tool.name(),
                    "Adapter failure: tool returned null",
                    elapsed);
        }
        if (!result.success()) {
            return ToolCallResponse.error(
                    request.callId(),
                    tool.name(),
                    result.error() == null ? "unknown error" : result.error(),
                    elapsed);
        }
        // Every successful call records a coarse, heuristic estimated signal
        // when a meter is configured.
        CostMeter meter = costMeter;
        if (meter != null) {
            try {
                // The vendor and operation for the meter both come from the tool name.
                String[] split = EmbeddedMcpServer.splitVendorOperation(tool.name());
                long quantity = EmbeddedMcpServer.inferQuantity(args, result);
                String unit = EmbeddedMcpServer.inferUnit(split[1]);
                meter.recordEstimated(split[0], split[1], unit, quantity);
            } catch (Throwable t) {
                // Cost accounting must never break the user-facing call.
                log.debug("CostMeter.recordEstimated failed for {}: {}", tool.name(), t.getMessage());
            }
        }
        return ToolCallResponse.success(
                request.callId(),
                tool.name(),
                List.of(ToolCallResponse.ContentBlock.text(
                        result.output() == null ? "" : result.output())),
                elapsed);
    }

    /**
     * Synthesize a {@link ToolDescriptor} from the tool's name, description,
     * and parameter list. Each {@link McpTool.ParameterDef} becomes one
     * JSON-Schema property whose {@code type} field is the Pulse type mapped
     * by {@link #mapType} (anything not recognised becomes {@code "string"}).
     * Parameters land on the {@code required} array iff their
     * {@link McpTool.ParameterDef#required()} flag is true.
     */
    private static ToolDescriptor buildDescriptor(McpTool tool) {
        // LinkedHashMap keeps properties in parameter order. A repeated parameter name overwrites
        // the earlier property but is still added to required a second time.
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        if (tool.parameters() != null) {
            for (McpTool.ParameterDef p : tool.parameters()) {
                Map<String, Object> prop = new LinkedHashMap<>();
                prop.put("type", mapType(p.type()));
                if (p.description() != null && !p.description().isBlank()) {
                    prop.put("description", p.description());
                }
                properties.put(p.name(), prop);
                if (p.required()) {
                    required.add(p.name());
                }
            }
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // The required key is left out entirely when no parameter is required, rather than sent as
        // an empty array.
        if (!required.isEmpty()) {
            schema.put("required", required);
        }

        return ToolDescriptor.builder(tool.name())
                .description(tool.description() == null ? "" : tool.description())
                .version("1.0.0")
                .inputSchema(schema)
                .build();
    }

    /** Map Pulse param types to JSON Schema primitives (best-effort). */
    private static String mapType(String pulseType) {
        if (pulseType == null) return "string";
        // Matching ignores case and surrounding spaces, so " Long " maps to "integer" and "Map" to
        // "object".
        return switch (pulseType.trim().toLowerCase()) {
            case "number", "float", "double" -> "number";
            case "int", "integer", "long" -> "integer";
            case "bool", "boolean" -> "boolean";
            case "array", "list" -> "array";
            case "object", "map" -> "object";
            default -> "string";
        };
    }

    /** Surfaces the wrapped tool. */
    public McpTool underlying() {
        return tool;
    }
}
