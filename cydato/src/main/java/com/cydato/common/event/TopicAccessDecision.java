package com.cydato.common.event;

/**
 * Access decision for a topic operation.
 *
 * @param allowed whether operation is permitted
 * @param reason decision reason ("allowed" when allowed)
 */
public record TopicAccessDecision(boolean allowed, String reason) {

    /**
     * Returns an allow decision.
     *
     * @return allowed decision
     */
    public static TopicAccessDecision allow() {
        return new TopicAccessDecision(true, "allowed");
    }

    /**
     * Returns a deny decision with reason.
     *
     * @param reason denial reason
     * @return denied decision
     */
    public static TopicAccessDecision deny(String reason) {
        // The reason is stored exactly as given, and null is not rejected.
        return new TopicAccessDecision(false, reason);
    }
}
