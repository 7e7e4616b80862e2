package com.cydato.pulse.mcp;

import java.util.List;
import java.util.Map;

/**
 * A single tool exposed by an {@link McpPlugin}: a name, a description, its parameters and
 * the call that runs it.
 */
public interface McpTool {

    /** Unique tool name, conventionally {@code vendor.operation}. */
    String name();

    /** What the tool does, shown to agents. */
    String description();

    /** The parameters the tool accepts. */
    List<ParameterDef> parameters();

    /** Run the tool with the given parameters. */
    ToolResult execute(Map<String, Object> params);

    /**
     * One parameter of a tool.
     *
     * @param name        parameter name
     * @param type        JSON type ("string", "integer", "number", "boolean", "array", "object")
     * @param description what the parameter means
     * @param required    whether a call must supply it
     */
    record ParameterDef(String name, String type, String description, boolean required) {
    }

    /**
     * The outcome of a tool call: success with its output text, or failure with an error.
     *
     * @param success whether the call succeeded
     * @param output  the output (usually JSON) on success
     * @param error   the error message on failure
     */
    record ToolResult(boolean success, String output, String error) {

        public static ToolResult ok(String output) {
            return new ToolResult(true, output, null);
        }

        public static ToolResult fail(String error) {
            return new ToolResult(false, null, error);
        }
    }
}
