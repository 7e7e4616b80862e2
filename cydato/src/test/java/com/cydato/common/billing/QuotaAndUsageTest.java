/*
 * Checks QuotaEnforcer limits, which depend on the tenant's plan, counts and status held in
 * TenantRegistry. It also checks that UsageMeter adds recorded usage into totals and a cost
 * estimate. The enforcer reads the registry on each call, so a plan or status change takes effect
 * on the next check.
 */
package com.cydato.common.billing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydato.common.tenant.Tenant;
import com.cydato.common.tenant.TenantRegistry;

import org.junit.jupiter.api.Test;

class QuotaAndUsageTest {

    @Test
    void quotaFollowsPlanCountsAndStatus() {
        TenantRegistry registry = new TenantRegistry();
        QuotaEnforcer quotas = new QuotaEnforcer(registry);
        String id = registry.create("Acme", Tenant.Plan.FREE, "owner").id();
        registry.activate(id);
        // Each pass checks and then increments, so five agents are admitted and the sixth check
        // sees 5/5.
        for (int i = 0; i < 5; i++) {
            quotas.enforceAgentQuota(id);
            registry.incrementAgentCount(id);
        }

        var e = assertThrows(QuotaEnforcer.QuotaExceededException.class, () -> quotas.enforceAgentQuota(id));
        assertEquals("Quota exceeded: 5/5 agents on FREE plan. Upgrade to PRO for 50 agents.", e.getMessage());

        // Moving to PRO raises the agent limit to the 50 named in the message above, so the same
        // count passes.
        registry.changePlan(id, Tenant.Plan.PRO);
        assertDoesNotThrow(() -> quotas.enforceAgentQuota(id));
        assertDoesNotThrow(() -> quotas.enforceNodeScaling(id, 5));
        assertThrows(QuotaEnforcer.QuotaExceededException.class, () -> quotas.enforceNodeScaling(id, 6));
        // 10.0 matches the 5 agents used out of PRO's 50.
        assertEquals(10.0, quotas.getUsage(id).usagePct(), 1e-9);

        // A suspended tenant fails any quota check whatever its counts, and the error names the
        // resource "account".
        registry.suspend(id);
        assertEquals("account", assertThrows(QuotaEnforcer.QuotaExceededException.class,
                () -> quotas.enforceTopicQuota(id)).getResource());
        // An unknown tenant raises IllegalArgumentException rather than a quota error.
        assertThrows(IllegalArgumentException.class, () -> quotas.enforceAgentQuota("nobody"));
    }

    @Test
    void meterSumsUsageIntoACostEstimate() {
        UsageMeter meter = new UsageMeter();
        meter.recordEvents("t1", 1_000_000);
        // A negative count is ignored, so the day's total stays at 1,000,000.
        meter.recordEvents("t1", -5);
        meter.recordStorageBytes("t1", 2L * 1024 * 1024 * 1024);
        meter.recordLlmTokens("t1", 300_000, 200_000, "ollama");
        meter.recordApiCall("t1");

        UsageMeter.TenantUsage usage = meter.getUsage("t1");
        assertEquals(1_000_000, usage.eventsToday());
        assertEquals(1, usage.llmCallsThisMonth());
        assertEquals(1, usage.apiCallsThisMonth());
        assertEquals(1.11, usage.costEstimate(), 1e-9);
        // A tenant with no recorded usage gets the shared EMPTY value.
        assertEquals(UsageMeter.TenantUsage.EMPTY, meter.getUsage("t2"));
    }
}
