/*
 * Tests TenantRegistry's slug generation, lifecycle rules and Kubernetes namespace naming, and
 * per-tenant topic isolation. TenantTopicResolver prefixes topic names with the tenant id held in
 * TenantContext. TenantIsolationEnforcer checks access, filters topic lists and validates topic
 * creation against the registry. TenantContext is thread-bound state, so it is cleared in finally.
 */
package com.cydato.common.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.common.event.TopicAccessRequest;

import java.util.List;

import org.junit.jupiter.api.Test;

class TenantIsolationTest {

    @Test
    void registryKeepsSlugsUniqueAndEnforcesLifecycle() {
        TenantRegistry registry = new TenantRegistry();
        Tenant first = registry.create("Acme Corp", Tenant.Plan.FREE, "u1");
        // A repeated name gets a numeric suffix on its slug, so "acme-corp" becomes "acme-corp-1".
        Tenant second = registry.create("Acme Corp", Tenant.Plan.PRO, "u2");
        assertEquals("acme-corp", first.slug());
        assertEquals("acme-corp-1", second.slug());

        // A new tenant starts out provisioning, and suspend needs an active tenant. The order is
        // activate, suspend, terminate, delete, and deleting before terminating throws.
        assertThrows(IllegalStateException.class, () -> registry.suspend(first.id()), "still provisioning");
        registry.activate(first.id());
        registry.suspend(first.id());
        assertThrows(IllegalStateException.class, () -> registry.delete(first.id()));
        registry.terminate(first.id());
        // Delete returns the tenant marked DELETED, frees its slug and drops it from the count,
        // leaving only the second tenant.
        assertEquals(Tenant.Status.DELETED, registry.delete(first.id()).status());
        assertTrue(registry.getBySlug("acme-corp").isEmpty());
        assertEquals(1, registry.size());
    }

    @Test
    void longNamesGiveNamespacesWithinTheK8sLimit() {
        TenantRegistry registry = new TenantRegistry();
        String name = "Northwind Traders International Logistics and Supply Chain Holdings";
        // The result is 63 characters: "sf-" plus the slug cut short. For the duplicate, the slug
        // is cut to 61 characters and "-1" appended, so it stays at 63 and differs from the first
        // only in its last character.
        assertEquals("sf-northwind-traders-international-logistics-and-supply-chain-h",
                registry.create(name, Tenant.Plan.FREE, "u1").k8sNamespace());
        assertEquals("sf-northwind-traders-international-logistics-and-supply-chain-1",
                registry.create(name, Tenant.Plan.FREE, "u2").k8sNamespace());
    }

    @Test
    void tenantsSeeOnlyTheirOwnTopics() {
        TenantRegistry registry = new TenantRegistry();
        Tenant acme = registry.create("acme", Tenant.Plan.FREE, "u1");
        TenantTopicResolver resolver = new TenantTopicResolver();
        TenantIsolationEnforcer enforcer = new TenantIsolationEnforcer(resolver, registry);
        String a = acme.id();

        TenantContext.set(a);
        try {
            // The resolver prefixes names with "<tenant id>/", leaves already-prefixed names alone
            // and leaves "__" names unprefixed.
            String own = resolver.resolve("orders");
            assertEquals(a + "/orders", own);
            assertEquals(own, resolver.resolve(own), "already prefixed");
            assertEquals("__schema", resolver.resolve("__schema"));

            var policy = enforcer.asTopicAccessPolicy();
            // The request carries no namespace or roles, and the decision rests on the topic
            // prefix alone.
            assertTrue(policy.evaluate(new TopicAccessRequest("c", own, TopicAccessRequest.Action.PUBLISH, null, null)).allowed());
            assertFalse(policy.evaluate(new TopicAccessRequest("c", "other/orders", TopicAccessRequest.Action.SUBSCRIBE, null, null)).allowed());
        } finally {
            TenantContext.clear();
        }

        // "__" topics are readable only by SYSTEM_TENANT, while an unprefixed ordinary name like
        // "shared" is writable.
        assertFalse(enforcer.checkTopicAccess(a, "__consumer_offsets", TenantIsolationEnforcer.Action.READ));
        assertTrue(enforcer.checkTopicAccess(TenantIsolationEnforcer.SYSTEM_TENANT, "__consumer_offsets", TenantIsolationEnforcer.Action.READ));
        assertTrue(enforcer.checkTopicAccess(a, "shared", TenantIsolationEnforcer.Action.WRITE));
        assertThrows(TenantIsolationEnforcer.TenantAccessDeniedException.class,
                () -> enforcer.enforceOnRequest(a, "other/orders", TenantIsolationEnforcer.Action.DELETE));
        // Filtering keeps only the tenant's own prefixed topics and drops "__" topics too.
        assertEquals(List.of(a + "/x"), enforcer.filterTopics(a, List.of(a + "/x", "other/y", "__z")));

        assertFalse(enforcer.validateTopicCreation(a, "other/new"));
        assertTrue(enforcer.validateTopicCreation(a, a + "/new"));
        // After ten topics are counted, creation is refused even under the tenant's own prefix.
        for (int i = 0; i < 10; i++) registry.incrementTopicCount(a);
        assertFalse(enforcer.validateTopicCreation(a, a + "/new"), "FREE allows 10 topics");
    }
}
