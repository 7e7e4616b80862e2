/*
 * Tests namespace-scoped topic ACLs and the namespace registry and publisher. AclEvaluator holds
 * allow and deny rules, and TopicAclPolicy turns each TopicAccessRequest into a decision from
 * them. When a request names no namespace, NamespaceContext supplies the current thread's
 * namespace. NamespacedEventPublisher prefixes topics with that namespace before passing events to
 * its sink.
 */
package com.cydato.common.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.EventPublisher;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.event.TopicAccessRequest;
import com.cydato.common.event.TopicAccessRequest.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class NamespaceAclTest {

    @Test
    void topicAclDenyWinsAndRulesAreScopedToTheirNamespace() {
        AclEvaluator acl = new AclEvaluator();
        // The allow rule is limited to role analyst, namespace fraud, topics matching alerts-*,
        // and the subscribe and publish verbs.
        acl.addRule(AclRule.builder().subject("role:analyst").namespace("fraud").resource(AclResource.TOPICS)
                .resourceNames(List.of("alerts-*")).verbs(Set.of(AclVerb.SUBSCRIBE, AclVerb.PUBLISH)).allow().build());
        // This deny rule covers client intern in every namespace for publishing on any resource.
        acl.addRule(AclRule.deny("client:intern", "*", AclResource.ALL, Set.of(AclVerb.PUBLISH)));
        TopicAclPolicy policy = new TopicAclPolicy(acl);

        // Roles match with or without the "role:" prefix, as the call at the end of this test
        // shows.
        assertTrue(policy.evaluate(new TopicAccessRequest("bob", "alerts-eu", Action.SUBSCRIBE, "fraud", List.of("analyst"))).allowed());
        // payments does not match alerts-*, and the ops request is outside the rule's fraud
        // namespace, so both are refused.
        assertFalse(policy.evaluate(new TopicAccessRequest("bob", "payments", Action.SUBSCRIBE, "fraud", List.of("analyst"))).allowed());
        assertFalse(policy.evaluate(new TopicAccessRequest("bob", "alerts-eu", Action.SUBSCRIBE, "ops", List.of("analyst"))).allowed());
        // This request is allowed by the analyst role but denied by the intern rule. Deny wins,
        // and the reason names the deny rule.
        var denied = policy.evaluate(new TopicAccessRequest("intern", "alerts-eu", Action.PUBLISH, "fraud", List.of("analyst")));
        assertFalse(denied.allowed());
        assertTrue(denied.reason().startsWith("Topic ACL: Denied by ACL rule"), denied.reason());

        // Without a namespace in the request, the thread's namespace applies.
        NamespaceContext.runIn("fraud", () -> assertTrue(policy.evaluate(
                new TopicAccessRequest("bob", "alerts-us", Action.PUBLISH, null, List.of("role:analyst"))).allowed()));
        // After runIn returns, the thread's namespace is back to "default".
        assertEquals("default", NamespaceContext.current());
    }

    @Test
    void namespacesQualifyTopicsAndGuardTheirLifecycle() {
        NamespaceRegistry registry = new NamespaceRegistry();
        // Names are unique, and Namespace.of rejects a trailing hyphen.
        registry.create(Namespace.of("fraud"));
        assertThrows(IllegalArgumentException.class, () -> registry.create(Namespace.of("fraud")));
        assertThrows(IllegalArgumentException.class, () -> Namespace.of("fraud-"));
        // Unknown names resolve to the default namespace, and the default namespace cannot be
        // suspended.
        assertEquals("default", registry.resolve("unknown").name());
        assertThrows(IllegalArgumentException.class, () -> registry.suspend("default"));
        // A namespace must be terminated before it can be deleted.
        assertThrows(IllegalStateException.class, () -> registry.delete("fraud"));
        registry.terminate("fraud");
        assertFalse(registry.isActive("fraud"));
        assertTrue(registry.delete("fraud"));

        List<StreamEvent> sent = new ArrayList<>();
        // The sink records each event and returns already-completed metadata with fixed zeros.
        EventPublisher sink = e -> {
            sent.add(e);
            return CompletableFuture.completedFuture(new EventPublisher.EventMetadata(e.getTopic(), 0, 0));
        };
        NamespacedEventPublisher publisher = new NamespacedEventPublisher(sink);
        StreamEvent event = StreamEvent.builder().topic("tx").type("t").build();
        // Inside runIn the topic becomes "fraud.tx". Outside it, under the default namespace, the
        // topic is sent unchanged.
        NamespaceContext.runIn("fraud", () -> publisher.publish(event));
        publisher.publish(event);
        assertEquals("fraud.tx", sent.get(0).getTopic());
        assertEquals("fraud", NamespacedEventPublisher.extractNamespace(sent.get(0)));
        assertEquals("tx", sent.get(1).getTopic());
    }
}
