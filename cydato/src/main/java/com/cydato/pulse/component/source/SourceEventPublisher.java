package com.cydato.pulse.component.source;

/**
 * Function the {@link SourceContext} closes over so connectors can
 * emit events without learning anything about the host server's event
 * bus. {@link PulseSourceMountManager} provides a lambda that forwards to
 * {@code eventBus.publish(orgId, topic, key, json)}.
 */
@FunctionalInterface
public interface SourceEventPublisher {

    /**
     * Publish a JSON event onto the source's output topic.
     *
     * @param topic       the target topic.
     * @param key         the partition key.
     * @param payloadJson the JSON-encoded body.
     */
    void publish(String topic, String key, String payloadJson);
}
