package com.cydato.mcp.policy;

import com.cydato.common.namespace.AclEvaluator;
import com.cydato.common.namespace.AclResource;
import com.cydato.common.namespace.AclVerb;
import com.cydato.common.namespace.NamespaceContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Namespace-aware ACL policy for MCP gateway tool access.
 *
 * <p>Wraps an {@link AclEvaluator} so the gateway checks tool execution
 * grants against the ACL store. The ACL check is scoped to the
 * {@link NamespaceContext#current()} namespace.</p>
 *
 * <p>Composes naturally with {@link CompositePolicy}: chain {@code RbacPolicy}
 * (role-permission mapping) before {@code NamespaceAclPolicy} (resource-level
 * grant required). Both must allow for the request to proceed.</p>
 */
public class NamespaceAclPolicy implements AccessPolicy {

    private static final Logger log = LoggerFactory.getLogger(NamespaceAclPolicy.class);

    private final AclEvaluator evaluator;

    public NamespaceAclPolicy(AclEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public PolicyDecision evaluate(AccessRequest request) {
        String namespace = NamespaceContext.current();
        List<String> subjects = new ArrayList<>();
        subjects.add("client:" + request.graphId());
        if (request.callerRoles() != null) {
            for (String role : request.callerRoles()) {
                subjects.add(role.startsWith("role:") || role.startsWith("principal:") ? role : "role:" + role);
            }
        }

        AclEvaluator.AclDecision decision = evaluator.evaluate(
                subjects, namespace, AclResource.TOOLS, request.toolName(), AclVerb.EXECUTE);
        if (decision.allowed()) {
            return PolicyDecision.allow();
        }
        log.info("Namespace ACL denied {} access to tool '{}' in namespace '{}': {}",
                request.graphId(), request.toolName(), namespace, decision.reason());
        return PolicyDecision.deny(
                "Namespace ACL: " + decision.reason());
    }

    /** Returns the underlying ACL evaluator. */
    public AclEvaluator evaluator() {
        return evaluator;
    }
}
