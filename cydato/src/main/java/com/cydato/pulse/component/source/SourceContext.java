package com.cydato.pulse.component.source;

import java.util.Objects;

/**
 * Per-mount context handed to a {@link SourceConnector} during
 * {@code initialize()}. A {@code SourceContext} is the seam through which
 * source connectors emit events: they call {@link #publish(String, String)}
 * with a JSON payload, and the context forwards it to the shared
 * {@link SourceEventPublisher} on the mount's output topic.
 *
 * <p>The context also carries the mount, pipeline and org identity, so
 * connectors don't have to track it themselves.
 */
public final class SourceContext {

    private final String mountId;
    private final String pipelineId;
    private final String orgId;
    private final String outputTopic;
    private final SourceEventPublisher publisher;

    public SourceContext(String mountId, String pipelineId, String orgId,
                         String outputTopic, SourceEventPublisher publisher) {
        this.mountId     = Objects.requireNonNull(mountId,     "mountId");
        // pipelineId and orgId may be null, as for mounts not tied to a pipeline.
        this.pipelineId   = pipelineId;
        this.orgId        = orgId;
        this.outputTopic  = Objects.requireNonNull(outputTopic,  "outputTopic");
        // The publisher is required because publish calls it without a check.
        this.publisher   = Objects.requireNonNull(publisher,   "publisher");
    }

    public String mountId()     { return mountId; }
    public String pipelineId()   { return pipelineId; }
    public String orgId()         { return orgId; }
    public String outputTopic()  { return outputTopic; }

    /**
     * Emit a JSON event on the output topic.
     *
     * @param key         partition key.
     * @param payloadJson the JSON-encoded payload.
     */
    public void publish(String key, String payloadJson) {
        // The topic is always this mount's outputTopic, so a connector cannot publish anywhere
        // else.
        publisher.publish(outputTopic, key, payloadJson);
    }
}
