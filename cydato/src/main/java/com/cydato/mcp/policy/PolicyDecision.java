package com.cydato.mcp.policy;

/**
 * The outcome of an {@link AccessPolicy}: allowed, or denied with a reason.
 */
public record PolicyDecision(boolean allowed, String reason) {

    public static PolicyDecision allow() {
        return new PolicyDecision(true, "allowed");
    }

    public static PolicyDecision deny(String reason) {
        return new PolicyDecision(false, reason);
    }
}
