package com.cydato.mcp.server.error;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes {@link McpErrorEvent} instances to an event-driven messaging topic.
 *
 * <p>Error events are published asynchronously via {@link EventPublisher}.
 * Publishing failures are captured as warnings (fire-and-forget) — error
 * event publishing must never block or fail the tool call response.</p>
 *
 * <p>By default, events are published to {@value DEFAULT_ERROR_TOPIC}.
 * The topic can be customized via the constructor.</p>
 *
 * @see McpErrorEvent
 * @see EventPublisher
 */
public class McpErrorPublisher {

    private static final Logger log = LoggerFactory.getLogger(McpErrorPublisher.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** Default topic for MCP error events. */
    public static final String DEFAULT_ERROR_TOPIC = "mcp-tool-errors";

    private final EventPublisher eventPublisher;
    private final String errorTopic;

    /**
     * Creates a new error publisher with the default topic.
     *
     * @param eventPublisher the event publisher to delegate to
     */
    public McpErrorPublisher(EventPublisher eventPublisher) {
        this(eventPublisher, DEFAULT_ERROR_TOPIC);
    }

    /**
     * Creates a new error publisher with a custom topic.
     *
     * @param eventPublisher the event publisher to delegate to
     * @param errorTopic     the topic to publish error events to
     */
    public McpErrorPublisher(EventPublisher eventPublisher, String errorTopic) {
        this.eventPublisher = eventPublisher;
        this.errorTopic = errorTopic;
    }

    /**
     * Publishes an error event to the configured topic.
     *
     * <p>The event is published as a {@link StreamEvent} with:
     * <ul>
     *   <li>Topic: the configured error topic</li>
     *   <li>Type: {@code "mcp.tool.error.{errorCode_lowercase}"}</li>
     *   <li>Key: tool name (for partition affinity)</li>
     *   <li>Payload: JSON-serialized error context map</li>
     *   <li>Headers: tool_name, error_code, correlation_id, graph_id, etc.</li>
     * </ul>
     *
     * <p>This method is fire-and-forget — failures are logged as warnings
     * but do not propagate to the caller.</p>
     *
     * @param errorEvent the error event to publish
     */
    public void publish(McpErrorEvent errorEvent) {
        try {
            byte[] payload = objectMapper.writeValueAsBytes(errorEvent.toMap());

            StreamEvent event = StreamEvent.builder()
                    .topic(errorTopic)
                    .type("mcp.tool.error." + errorEvent.errorCode().name().toLowerCase())
                    .key(errorEvent.toolName())
                    .payload(payload)
                    .header("mcp.error_code", String.valueOf(errorEvent.errorCode().code()))
                    .header("mcp.tool_name", errorEvent.toolName())
                    .header("mcp.graph_id", errorEvent.graphId())
                    .header("mcp.execution_id", errorEvent.executionId())
                    .header("mcp.node_id", errorEvent.nodeId())
                    .header("mcp.correlation_id", errorEvent.correlationId())
                    .header("mcp.retryable", String.valueOf(errorEvent.retryable()))
                    .build();

            eventPublisher.publish(event)
                    .thenAccept(meta -> log.debug(
                            "Published error event for tool '{}' (code={}) to {}/{}",
                            errorEvent.toolName(), errorEvent.errorCode().code(),
                            meta.topic(), meta.partition()))
                    .exceptionally(ex -> {
                        log.warn("Failed to publish error event for tool '{}': {}",
                                errorEvent.toolName(), ex.getMessage());
                        return null;
                    });

        } catch (JsonProcessingException e) {
            log.warn("Failed to serialize error event for tool '{}': {}",
                    errorEvent.toolName(), e.getMessage());
        }
    }
}
