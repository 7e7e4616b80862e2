package com.cydato.pulse.agent;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.tool.Tool;
import com.cydato.pulse.mcp.McpTool;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Adapts a Pulse {@link McpTool} to the {@link Tool} interface, translating its result
 * into a {@link ToolResult} with the elapsed execution time.
 */
public final class PulseMcpToolAdapter implements Tool {

    private final McpTool delegate;

    /**
     * Wrap a Pulse MCP tool.
     *
     * @param delegate the Pulse tool to wrap
     */
    public PulseMcpToolAdapter(McpTool delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public String getName() {
        return delegate.name();
    }

    @Override
    public String getDescription() {
        return delegate.description();
    }

    @Override
    public ToolResult execute(Map<String, Object> input) {
        Instant start = Instant.now();
        // A null input is treated as empty. The delegate always receives a new LinkedHashMap copy,
        // so its changes to the argument never reach the caller's map.
        Map<String, Object> safe = input == null ? Map.of() : input;

        try {
            McpTool.ToolResult pulseResult = delegate.execute(new LinkedHashMap<>(safe));
            // Elapsed time is taken before the result is inspected, so null, failed and successful
            // results all report the call's duration.
            Duration elapsed = Duration.between(start, Instant.now());

            if (pulseResult == null) {
                // Report a null result as a contract violation instead of failing later with an NPE.
                return ToolResult.failure(getName(),
                        "Tool returned a null result (contract violation)", elapsed);
            }
            if (pulseResult.success()) {
                return ToolResult.success(getName(), pulseResult.output(), elapsed);
            }
            return ToolResult.failure(getName(),
                    pulseResult.error() != null ? pulseResult.error() : "unspecified error", elapsed);
        } catch (Exception e) {
            // Any exception from the tool becomes a failure result carrying its message, which
            // reads "Execution error: null" when the exception has none.
            Duration elapsed = Duration.between(start, Instant.now());
            return ToolResult.failure(getName(), "Execution error: " + e.getMessage(), elapsed);
        }
    }

    // ---------------------------------------------------------------------
    // Introspection helpers
    // ---------------------------------------------------------------------

    /**
     * Returns the wrapped Pulse tool.
     *
     * @return the delegate
     */
    public McpTool getDelegate() {
        return delegate;
    }

}
