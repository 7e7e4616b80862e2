package com.cydato.mcp.server.protocol;

import java.util.List;
import java.util.Map;

/**
 * A prompt template served by prompts/list and prompts/get. The template names its
 * arguments as {@code {{name}}}.
 */
public record McpPrompt(String name, String description, List<Argument> arguments, String template) {

    public McpPrompt {
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
    }

    /** The template with each {@code {{name}}} replaced by its argument value. */
    public String render(Map<String, Object> values) {
        String text = template == null ? "" : template;
        for (Argument a : arguments) {
            Object v = values == null ? null : values.get(a.name());
            text = text.replace("{{" + a.name() + "}}", v == null ? "" : v.toString());
        }
        return text;
    }

    /** A prompt argument. */
    public record Argument(String name, String description, boolean required) {
    }
}
