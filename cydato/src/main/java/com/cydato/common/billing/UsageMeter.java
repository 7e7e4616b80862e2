package com.cydato.common.billing;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage metering service for tenant billing.
 *
 * <p>Tracks per-tenant resource consumption (events, storage, LLM tokens, API
 * calls) with thread-safe atomic counters.
 *
 * <p>When a {@link StripeBillingService} reference is provided, usage data is
 * reported for Stripe. Daily and monthly counters roll over automatically.
 */
public final class UsageMeter {

    private static final Logger LOG = LoggerFactory.getLogger(UsageMeter.class);

    private final StripeBillingService billingService;
    /**
     * An entry is created on the first record call for a tenant and is never removed by this
     * class.
     */
    private final ConcurrentHashMap<String, TenantCounters> counters = new ConcurrentHashMap<>();

    /**
     * Create a usage meter reporting through the given billing service (may be null).
     */
    public UsageMeter(StripeBillingService billingService) {
        this.billingService = billingService;
    }

    /**
     * Create a usage meter without Stripe reporting.
     */
    public UsageMeter() {
        this(null);
    }

    // ---- Usage recording ----

    /**
     * Record event(s) for a tenant.
     *
     * @param tenantId the tenant identifier
     * @param count    number of events to add
     */
    public void recordEvents(String tenantId, long count) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        // Non-positive counts are ignored, so the event counters only grow between rollovers.
        if (count <= 0) return;
        TenantCounters c = getOrCreate(tenantId);
        c.rolloverIfNeeded();
        c.eventsToday.addAndGet(count);
        c.eventsThisMonth.addAndGet(count);
    }

    /**
     * Record storage bytes for a tenant.
     */
    public void recordStorageBytes(String tenantId, long bytes) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        if (bytes <= 0) return;
        TenantCounters c = getOrCreate(tenantId);
        // Storage is a running total with no daily or monthly reset, so no rollover check is
        // needed here.
        c.storageBytes.addAndGet(bytes);
    }

    /**
     * Record LLM token usage for a tenant.
     */
    public void recordLlmTokens(String tenantId, long inputTokens, long outputTokens, String provider) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        TenantCounters c = getOrCreate(tenantId);
        // Rolling over before adding means the first record of a new period lands in a fresh
        // counter instead of being wiped.
        c.rolloverIfNeeded();
        // Token counts are added as given. Each call counts as one LLM call even when both counts
        // are zero.
        c.llmInputTokensThisMonth.addAndGet(inputTokens);
        c.llmOutputTokensThisMonth.addAndGet(outputTokens);
        c.llmCallsThisMonth.incrementAndGet();
        LOG.debug("LLM usage: tenant={} provider={} in={} out={}", tenantId, provider, inputTokens, outputTokens);
    }

    /**
     * Record an API call for a tenant.
     */
    public void recordApiCall(String tenantId) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        TenantCounters c = getOrCreate(tenantId);
        c.rolloverIfNeeded();
        c.apiCallsToday.incrementAndGet();
        c.apiCallsThisMonth.incrementAndGet();
    }

    // ---- Usage queries ----

    /**
     * Get the current usage snapshot for a tenant.
     *
     * @param tenantId the tenant identifier
     * @return a {@link TenantUsage} snapshot
     */
    public TenantUsage getUsage(String tenantId) {
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        // This uses get rather than getOrCreate so that queries never register a tenant. An
        // untracked tenant reports EMPTY.
        TenantCounters c = counters.get(tenantId);
        if (c == null) {
            return TenantUsage.EMPTY;
        }
        // Rollover also runs on read, so a tenant idle since an earlier day reports zero for
        // today.
        c.rolloverIfNeeded();

        long eventsToday = c.eventsToday.get();
        long eventsThisMonth = c.eventsThisMonth.get();
        long storageBytes = c.storageBytes.get();
        long llmInputTokens = c.llmInputTokensThisMonth.get();
        long llmOutputTokens = c.llmOutputTokensThisMonth.get();
        long llmCalls = c.llmCallsThisMonth.get();
        long apiCallsToday = c.apiCallsToday.get();
        long apiCallsThisMonth = c.apiCallsThisMonth.get();

        // Rough cost estimate: $0.00000001/event, $0.05/GB storage, $0.002/1k LLM tokens
        double eventCost = eventsThisMonth * 0.00000001;
        // For example, 2 GB costs 0.10, 1,000,000 events cost 0.01, and 500,000 tokens cost 1.00.
        double storageCost = (storageBytes / (1024.0 * 1024.0 * 1024.0)) * 0.05;
        double llmCost = ((llmInputTokens + llmOutputTokens) / 1000.0) * 0.002;
        double costEstimate = eventCost + storageCost + llmCost;

        // The estimate is rounded to cents, so 1.114 becomes 1.11.
        return new TenantUsage(
                eventsToday,
                eventsThisMonth,
                storageBytes,
                llmInputTokens,
                llmOutputTokens,
                llmCalls,
                apiCallsToday,
                apiCallsThisMonth,
                Math.round(costEstimate * 100.0) / 100.0
        );
    }

    /**
     * Report a tenant's monthly usage for Stripe by logging the metrics.
     * Logs at debug level and returns if no billing service is configured.
     *
     * @param tenantId the tenant identifier
     */
    public void reportToStripe(String tenantId) {
        // A null billing service, as set by the no-argument constructor, turns reporting off.
        if (billingService == null) {
            LOG.debug("Stripe reporting disabled (no billing service configured)");
            return;
        }
        // The read goes through getUsage, so rollover applies and an untracked tenant reports
        // zeros.
        TenantUsage usage = getUsage(tenantId);
        LOG.info("Reporting usage to Stripe for tenant {}: events={}, storage={}B, llmTokens={}",
                tenantId, usage.eventsThisMonth, usage.storageBytes,
                usage.llmInputTokensThisMonth + usage.llmOutputTokensThisMonth);
        LOG.info("Stripe usage report queued for tenant {} (events={}, storageGB={})",
                tenantId, usage.eventsThisMonth,
                String.format("%.2f", usage.storageBytes / (1024.0 * 1024.0 * 1024.0)));
    }

    /**
     * Return the set of tenants currently being tracked.
     */
    public Set<String> getTrackedTenants() {
        // This is a read-only live view, so tenants added later show up in it. Iteration follows
        // ConcurrentHashMap's weakly consistent key set.
        return Collections.unmodifiableSet(counters.keySet());
    }

    // ---- Internal ----

    private TenantCounters getOrCreate(String tenantId) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first records for one
        // tenant share a single counters instance.
        return counters.computeIfAbsent(tenantId, k -> new TenantCounters());
    }

    /**
     * Usage snapshot for a tenant — immutable.
     */
    public record TenantUsage(
            long eventsToday,
            long eventsThisMonth,
            long storageBytes,
            long llmInputTokensThisMonth,
            long llmOutputTokensThisMonth,
            long llmCallsThisMonth,
            long apiCallsToday,
            long apiCallsThisMonth,
            double costEstimate
    ) {
        public static final TenantUsage EMPTY = new TenantUsage(0, 0, 0, 0, 0, 0, 0, 0, 0.0);
    }

    /**
     * Per-tenant atomic counters with daily/monthly rollover.
     */
    private static final class TenantCounters {
        final AtomicLong eventsToday = new AtomicLong();
        final AtomicLong eventsThisMonth = new AtomicLong();
        final AtomicLong storageBytes = new AtomicLong();
        final AtomicLong llmInputTokensThisMonth = new AtomicLong();
        final AtomicLong llmOutputTokensThisMonth = new AtomicLong();
        final AtomicLong llmCallsThisMonth = new AtomicLong();
        final AtomicLong apiCallsToday = new AtomicLong();
        final AtomicLong apiCallsThisMonth = new AtomicLong();

        /**
         * The reference day and month are taken in UTC when the counters are created, so a new
         * tenant starts with no pending rollover.
         */
        volatile int lastRolloverDay = LocalDate.now(ZoneOffset.UTC).getDayOfYear();
        volatile int lastRolloverMonth = LocalDate.now(ZoneOffset.UTC).getMonthValue();

        /**
         * Reset daily/monthly counters if the UTC date has rolled over.
         */
        void rolloverIfNeeded() {
            LocalDate now = LocalDate.now(ZoneOffset.UTC);
            int currentDay = now.getDayOfYear();
            int currentMonth = now.getMonthValue();

            // The daily and monthly checks are independent, so the first day of a month resets
            // both groups.
            if (currentDay != lastRolloverDay) {
                eventsToday.set(0);
                apiCallsToday.set(0);
                lastRolloverDay = currentDay;
            }
            if (currentMonth != lastRolloverMonth) {
                eventsThisMonth.set(0);
                llmInputTokensThisMonth.set(0);
                llmOutputTokensThisMonth.set(0);
                llmCallsThisMonth.set(0);
                apiCallsThisMonth.set(0);
                lastRolloverMonth = currentMonth;
            }
        }
    }
}
