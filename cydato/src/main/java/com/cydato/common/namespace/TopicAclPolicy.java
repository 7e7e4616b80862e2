package com.cydato.common.namespace;

import com.cydato.common.event.TopicAccessDecision;
import com.cydato.common.event.TopicAccessPolicy;
import com.cydato.common.event.TopicAccessRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TopicAccessPolicy} implementation that delegates to {@link AclEvaluator}
 * for namespace-aware topic ACL checks.
 *
 * <p>Supports:
 * <ul>
 *   <li>Per-namespace topic isolation</li>
 *   <li>Role-based topic permissions via {@code role:} subjects</li>
 *   <li>Client-specific topic permissions via {@code client:} subjects</li>
 *   <li>DENY rules that override any matching ALLOW rules</li>
 * </ul>
 *
 * <h3>ACL -> Action Mapping</h3>
 * <ul>
 *   <li>{@code PUBLISH} -> {@link AclVerb#PUBLISH}</li>
 *   <li>{@code SUBSCRIBE} -> {@link AclVerb#SUBSCRIBE}</li>
 * </ul>
 */
public class TopicAclPolicy implements TopicAccessPolicy {

    private static final Logger log = LoggerFactory.getLogger(TopicAclPolicy.class);

    private final AclEvaluator evaluator;

    public TopicAclPolicy(AclEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public TopicAccessDecision evaluate(TopicAccessRequest request) {
        // Determine namespace from request or fall back to thread-local context
        String namespace = request.namespace() != null
                ? request.namespace()
                : NamespaceContext.current();

        // A switch expression over an enum must be exhaustive, so a new action constant will not
        // compile here until it is mapped to a verb.
        AclVerb verb = switch (request.action()) {
            case PUBLISH -> AclVerb.PUBLISH;
            case SUBSCRIBE -> AclVerb.SUBSCRIBE;
        };

        // Build subjects list: client ID + roles
        List<String> subjects = new ArrayList<>();
        // Same subject form as AclEvaluator's convenience overload; keep the two in step. A
        // request with no client ID and no roles matches no rule and falls to the default policy.
        if (request.clientId() != null) {
            subjects.add("client:" + request.clientId());
        }
        if (request.roles() != null) {
            for (var role : request.roles()) {
                subjects.add(role.startsWith("role:") ? role : "role:" + role);
            }
        }

        // The topic is passed as the resource name, so rules listing topic names or globs such as
        // "fraud-*" restrict which topics apply.
        var decision = evaluator.evaluate(
                subjects,
                namespace,
                AclResource.TOPICS,
                request.topic(),
                verb
        );

        if (decision.allowed()) {
            return TopicAccessDecision.allow();
        }

        // Only denials are logged, at info level.
        log.info("Topic ACL denied {} {} on topic '{}' in namespace '{}': {}",
                request.clientId(), request.action(), request.topic(),
                namespace, decision.reason());

        return TopicAccessDecision.deny(
                "Topic ACL: " + decision.reason()
        );
    }

    /**
     * Returns the underlying evaluator.
     */
    public AclEvaluator evaluator() {
        return evaluator;
    }
}
