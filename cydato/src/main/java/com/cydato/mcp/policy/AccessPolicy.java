package com.cydato.mcp.policy;

/**
 * Decides whether a caller may invoke a tool.
 */
@FunctionalInterface
public interface AccessPolicy {

    /**
     * @throws BackendUnavailableException when a backend the decision needs (role store) is down
     */
    PolicyDecision evaluate(AccessRequest request);
}
