package com.cydato.pulse.license;

import com.cydato.pulse.security.quota.QuotaDimension;
import com.cydato.pulse.security.quota.QuotaService;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Single source of truth for which {@link QuotaDimension} caps apply on each
 * {@link LicensePlan}, plus the per-plan event-mesh entitlement.
 *
 * <p>Plans without an entry fall back to the FREE caps via
 * {@link #capsFor(LicensePlan)}, or to {@link QuotaDimension#defaultLimit()}
 * via {@link #capFor(LicensePlan, QuotaDimension)}.
 */
public final class LicenseTierQuotas {

    private LicenseTierQuotas() {}

    /**
     * Per-plan default quota caps. Plans not present fall through to the FREE
     * numbers via {@link #capsFor(LicensePlan)}.
     */
    private static final Map<LicensePlan, Map<QuotaDimension, Long>> DEFAULTS;

    /**
     * Per-plan server-enforced event-mesh gate. Absent plans default to
     * {@code false} (safe-deny).
     */
    private static final Map<LicensePlan, Boolean> EVENT_MESH_ENABLED;

    static {
        // EnumMap iterates in QuotaDimension declaration order, so apply() issues its bumpLimit
        // calls in that order for every plan.
        Map<LicensePlan, Map<QuotaDimension, Long>> m = new EnumMap<>(LicensePlan.class);

        // ── FREE ────────────────────────────────────────────────────────────
        Map<QuotaDimension, Long> free = new EnumMap<>(QuotaDimension.class);
        free.put(QuotaDimension.PIPELINES,                   5L);
        free.put(QuotaDimension.AGENTS,                      3L);
        free.put(QuotaDimension.MCP_INSTALLS,                5L);
        // Byte caps are binary multiples: 5 × 1024³ = 5_368_709_120 here; PRO uses 10 × 1024³ and
        // ENTERPRISE 1024⁴.
        free.put(QuotaDimension.STORAGE_BYTES,               5_368_709_120L);   // 5 GiB
        free.put(QuotaDimension.EVENTS_PER_MINUTE,           1_000L);
        free.put(QuotaDimension.WEBHOOK_RPS,                 50L);
        free.put(QuotaDimension.AGENT_INVOCATIONS_PER_MINUTE, 200L);
        free.put(QuotaDimension.AUDIT_ROWS_PER_DAY,          500_000L);
        // An explicit 0 is needed: a dimension left out of a plan's map would make capFor fall
        // back to defaultLimit() instead.
        free.put(QuotaDimension.PAID_ADS_USD_CENTS_PER_MONTH, 0L);              // FREE can't spend
        m.put(LicensePlan.FREE, Collections.unmodifiableMap(free));

        // ── PRO ─────────────────────────────────────────────────────────────
        Map<QuotaDimension, Long> pro = new EnumMap<>(QuotaDimension.class);
        pro.put(QuotaDimension.PIPELINES,                       100L);
        pro.put(QuotaDimension.AGENTS,                          50L);
        pro.put(QuotaDimension.MCP_INSTALLS,                    30L);
        pro.put(QuotaDimension.STORAGE_BYTES,                   10_737_418_240L);    // 10 GiB
        pro.put(QuotaDimension.EVENTS_PER_MINUTE,               10_000L);
        pro.put(QuotaDimension.WEBHOOK_RPS,                     100L);
        pro.put(QuotaDimension.AGENT_INVOCATIONS_PER_MINUTE,    1_000L);
        pro.put(QuotaDimension.AUDIT_ROWS_PER_DAY,              1_000_000L);
        // $2000/mo cap.
        pro.put(QuotaDimension.PAID_ADS_USD_CENTS_PER_MONTH,    200_000L);
        m.put(LicensePlan.PRO, Collections.unmodifiableMap(pro));

        // ── ENTERPRISE ─────────────────────────────────────────────────────
        // MAX_VALUE means effectively unbounded.
        Map<QuotaDimension, Long> ent = new EnumMap<>(QuotaDimension.class);
        // Long.MAX_VALUE works as "unbounded" only while callers compare against it; adding
        // anything to it wraps to a negative long.
        ent.put(QuotaDimension.PIPELINES,                       Long.MAX_VALUE);
        ent.put(QuotaDimension.AGENTS,                          Long.MAX_VALUE);
        ent.put(QuotaDimension.MCP_INSTALLS,                    Long.MAX_VALUE);
        ent.put(QuotaDimension.STORAGE_BYTES,                   1_099_511_627_776L); // 1 TiB
        ent.put(QuotaDimension.EVENTS_PER_MINUTE,               100_000L);
        ent.put(QuotaDimension.WEBHOOK_RPS,                     1_000L);
        ent.put(QuotaDimension.AGENT_INVOCATIONS_PER_MINUTE,    10_000L);
        ent.put(QuotaDimension.AUDIT_ROWS_PER_DAY,              10_000_000L);
        ent.put(QuotaDimension.PAID_ADS_USD_CENTS_PER_MONTH,    Long.MAX_VALUE);
        m.put(LicensePlan.ENTERPRISE, Collections.unmodifiableMap(ent));

        // Both the outer map and each per-plan map are unmodifiable, so defaults() and capsFor()
        // can hand out the shared instances without copying.
        DEFAULTS = Collections.unmodifiableMap(m);

        // Event-mesh entitlement: FREE / PRO are OFF, ENTERPRISE is ON.
        Map<LicensePlan, Boolean> em = new EnumMap<>(LicensePlan.class);
        // Every plan is listed explicitly; a plan left out of this map is denied through
        // getOrDefault in eventMeshEnabled.
        em.put(LicensePlan.FREE,       Boolean.FALSE);
        em.put(LicensePlan.PRO,        Boolean.FALSE);
        em.put(LicensePlan.ENTERPRISE, Boolean.TRUE);
        EVENT_MESH_ENABLED = Collections.unmodifiableMap(em);
    }

    /**
     * Server-enforced event-mesh entitlement gate. Returns true iff the
     * given plan grants the event mesh; unknown plans are denied.
     */
    public static boolean eventMeshEnabled(LicensePlan plan) {
        Objects.requireNonNull(plan, "plan");
        return EVENT_MESH_ENABLED.getOrDefault(plan, Boolean.FALSE);
    }

    /**
     * Resolves to the cap for {@code (plan, dim)}. Unknown plans or dimensions
     * not declared in {@link #DEFAULTS} fall through to
     * {@link QuotaDimension#defaultLimit()}.
     */
    public static long capFor(LicensePlan plan, QuotaDimension dim) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(dim, "dim");
        Map<QuotaDimension, Long> perPlan = DEFAULTS.get(plan);
        // Unknown plans resolve differently in the two lookups: capFor uses dim.defaultLimit(),
        // while capsFor (and so apply) uses the FREE caps.
        if (perPlan == null) return dim.defaultLimit();
        Long v = perPlan.get(dim);
        return v == null ? dim.defaultLimit() : v;
    }

    /** Read-only view of the full matrix. */
    public static Map<LicensePlan, Map<QuotaDimension, Long>> defaults() {
        // Returns the shared matrix itself, and any put on it or on an inner map throws
        // UnsupportedOperationException.
        return DEFAULTS;
    }

    /**
     * Resolves the per-dimension cap map for {@code plan}. Plans without an
     * entry fall back to the FREE caps (or an empty map if FREE is absent).
     */
    public static Map<QuotaDimension, Long> capsFor(LicensePlan plan) {
        Objects.requireNonNull(plan, "plan");
        Map<QuotaDimension, Long> perPlan = DEFAULTS.get(plan);
        if (perPlan != null) return perPlan;
        // Map.of() is reached only if FREE itself has no entry; apply would then make no bumpLimit
        // calls.
        return DEFAULTS.getOrDefault(LicensePlan.FREE, Map.of());
    }

    /**
     * Applies the full per-plan cap set for {@code orgId} via
     * {@link QuotaService#bumpLimit}, one call per dimension, attributed to
     * {@code actorId}.
     */
    public static void apply(QuotaService quotas, String orgId, LicensePlan plan, String actorId) {
        Objects.requireNonNull(quotas, "quotas");
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(actorId, "actorId");
        // Only dimensions present in the plan's map are pushed; a dimension missing from it keeps
        // whatever limit the org already had.
        Map<QuotaDimension, Long> caps = capsFor(plan);
        for (Map.Entry<QuotaDimension, Long> e : caps.entrySet()) {
            // One call per dimension with no rollback: if bumpLimit throws partway, the earlier
            // dimensions stay at their new caps.
            quotas.bumpLimit(orgId, e.getKey(), e.getValue(), actorId);
        }
    }
}
