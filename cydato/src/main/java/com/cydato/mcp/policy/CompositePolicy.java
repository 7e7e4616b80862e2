package com.cydato.mcp.policy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AND-semantics composite policy that chains multiple {@link AccessPolicy} instances.
 *
 * <p>Policies are evaluated in the order they were registered. If any policy
 * returns a DENY decision, the composite policy immediately returns that DENY
 * (short-circuit). A request is only allowed if <strong>all</strong> policies
 * return ALLOW.</p>
 */
public class CompositePolicy implements AccessPolicy {

    private static final Logger log = LoggerFactory.getLogger(CompositePolicy.class);

    private final List<AccessPolicy> policies;

    /**
     * Create a composite policy from an ordered list of sub-policies.
     *
     * @param policies the policies to evaluate in order (must not be null)
     */
    public CompositePolicy(List<AccessPolicy> policies) {
        this.policies = List.copyOf(policies);
    }

    @Override
    public PolicyDecision evaluate(AccessRequest request) {
        log.debug("Evaluating composite policy with {} sub-policies for graph='{}', tool='{}'",
                policies.size(), request.graphId(), request.toolName());

        for (AccessPolicy policy : policies) {
            PolicyDecision decision = policy.evaluate(request);
            if (!decision.allowed()) {
                log.info("Composite policy DENY from {}: {}",
                        policy.getClass().getSimpleName(), decision.reason());
                return decision;
            }
        }

        log.info("Composite policy ALLOW: all {} sub-policies allowed", policies.size());
        return PolicyDecision.allow();
    }
}
