package com.cydato.common.event;

import java.util.List;

/**
 * Normalized authorization request for topic operations.
 *
 * @param clientId  authenticated client identifier
 * @param topic     target topic
 * @param action    publish or subscribe
 * @param namespace tenant namespace
 * @param roles     roles attached to the authenticated identity
 */
public record TopicAccessRequest(
        String clientId,
        String topic,
        Action action,
        String namespace,
        List<String> roles
) {

    /** Operation type for authorization. */
    public enum Action { PUBLISH, SUBSCRIBE }
}
