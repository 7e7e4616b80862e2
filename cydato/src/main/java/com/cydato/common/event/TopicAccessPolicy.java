package com.cydato.common.event;

/**
 * Pluggable authorization policy for topic-level publish/subscribe operations.
 */
public interface TopicAccessPolicy {

    /**
     * Evaluates whether the requested action is permitted.
     *
     * @param request access request context
     * @return decision with optional denial reason
     */
    TopicAccessDecision evaluate(TopicAccessRequest request);

    /** Default policy that allows every operation. */
    TopicAccessPolicy ALLOW_ALL = request -> TopicAccessDecision.allow();
}
