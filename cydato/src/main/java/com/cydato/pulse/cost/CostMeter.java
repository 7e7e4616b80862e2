package com.cydato.pulse.cost;

import java.time.Clock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-event cost meter.
 *
 * <p>The meter records vendor work units for the {@link Context} bound to the
 * calling thread. It maps a vendor + operation + quantity to a USD cost using
 * {@link VendorPricingTable} and writes a {@link CostEvent} through the
 * {@link CostEventStore}.
 *
 * <p>The intended call-flow is:
 * <ol>
 *   <li>{@link #setContext} is called before the work of an event starts.</li>
 *   <li>Each vendor operation calls {@link #recordEstimated} or
 *       {@link #recordAuthoritative}.</li>
 *   <li>{@link #clearContext} is called when the event is done.</li>
 * </ol>
 *
 * <p>{@code recordEstimated} uses the pricing table.
 * {@code recordAuthoritative} records a cost given by the caller instead of the
 * table estimate.
 *
 * <p>Context is bound to the calling thread.
 */
public final class CostMeter {

    private static final Logger log = LoggerFactory.getLogger(CostMeter.class);

    /** Per-thread context bag. Cleared by {@link #clearContext}. */
    private static final ThreadLocal<Context> CTX = new ThreadLocal<>();

    private final VendorPricingTable pricing;
    private final CostEventStore store;
    private final Clock clock;

    /** Context of the current event; blank ids fall back to "(none)". */
    public record Context(String pipelineId, String eventId, String nodeId) {
        public Context {
            // Blank pipeline and event ids become "(none)". For nodeId only null is replaced, and
            // a blank nodeId is kept.
            pipelineId = pipelineId == null || pipelineId.isBlank() ? "(none)" : pipelineId;
            eventId = eventId == null || eventId.isBlank() ? "(none)" : eventId;
            nodeId = nodeId == null ? "" : nodeId;
        }
    }

    /** In-memory ring of the most recent events, newest first, capped at 256. */
    private final Deque<CostEvent> recentForTests = new ArrayDeque<>();
    private final int recentCap = 256;

    public CostMeter(VendorPricingTable pricing, CostEventStore store) {
        this(pricing, store, Clock.systemUTC());
    }

    public CostMeter(VendorPricingTable pricing, CostEventStore store, Clock clock) {
        this.pricing = Objects.requireNonNull(pricing, "pricing");
        this.store = Objects.requireNonNull(store, "store");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Bind the per-event context to the current thread. */
    public static void setContext(Context ctx) { CTX.set(ctx); }

    /** Clear the per-event context of the current thread. */
    public static void clearContext() { CTX.remove(); }

    /** Returns the current context (or {@code null} if unset). Test-friendly. */
    public static Context currentContext() { return CTX.get(); }

    /** Record a cost using the pricing table. {@code model} / {@code region}
     *  are optional and passed to the price lookup. */
    public CostEvent recordEstimated(String vendor,
                                     String operation,
                                     String unit,
                                     long quantity,
                                     String model,
                                     String region) {
        Context ctx = effectiveContext();
        OptionalLong c = pricing.price(vendor, operation, unit, model, region, quantity);
        // An operation with no price is still recorded, at 0 cents and marked as estimated.
        long costCents = c.orElse(0L);
        CostEvent ev = new CostEvent(
                ctx.pipelineId(), ctx.eventId(), ctx.nodeId(),
                lower(vendor), lower(operation), quantity, lower(unit),
                costCents, /* costEstimate */ true, clock.instant());
        emit(ev);
        return ev;
    }

    /** Convenience overload — no model / region. */
    public CostEvent recordEstimated(String vendor, String operation, String unit, long quantity) {
        return recordEstimated(vendor, operation, unit, quantity, null, null);
    }

    /** Record a cost given by the caller. The pricing table is not consulted;
     *  {@code authoritativeCostUsdCents} is recorded directly with
     *  {@code costEstimate=false}. */
    public CostEvent recordAuthoritative(String vendor,
                                         String operation,
                                         String unit,
                                         long quantity,
                                         long authoritativeCostUsdCents) {
        Context ctx = effectiveContext();
        // Negative cost and quantity are clamped to 0.
        long c = Math.max(0L, authoritativeCostUsdCents);
        CostEvent ev = new CostEvent(
                ctx.pipelineId(), ctx.eventId(), ctx.nodeId(),
                lower(vendor), lower(operation), Math.max(0L, quantity), lower(unit),
                c, /* costEstimate */ false, clock.instant());
        emit(ev);
        return ev;
    }

    /**
     * Convenience for LLM-token pairs of a chat completion. Writes one event per
     * token class; zero-quantity classes are skipped.
     */
    public void recordLlmChat(String vendor, String model, long inputTokens, long outputTokens) {
        // Zero or negative token counts write no event.
        if (inputTokens > 0) {
            recordEstimated(vendor, "chat.completion", "input_tokens", inputTokens, model, null);
        }
        if (outputTokens > 0) {
            recordEstimated(vendor, "chat.completion", "output_tokens", outputTokens, model, null);
        }
    }

    /** Sum of the costs of the recent events still held in memory. */
    public synchronized long totalEmittedCents() {
        // Covers at most the 256 most recent events, not everything emitted.
        long total = 0L;
        for (CostEvent e : recentForTests) total += e.costUsdCents();
        return total;
    }

    public synchronized List<CostEvent> recentForTests() {
        return new ArrayList<>(recentForTests);
    }

    public VendorPricingTable pricing() { return pricing; }
    public CostEventStore store() { return store; }

    // ------------------------------------------------------------------
    // Internals

    private void emit(CostEvent ev) {
        // A store failure is logged and swallowed. The event is still kept in memory and returned,
        // so callers never see store errors.
        try {
            store.record(ev);
        } catch (RuntimeException e) {
            log.warn("Cost store rejected event for {}/{}: {}", ev.vendor(), ev.operation(), e.getMessage());
        }
        // The store write happens outside this monitor, so concurrent emits only contend for the
        // in-memory ring.
        synchronized (this) {
            // The newest event sits at the head, so dropping the tail evicts the oldest once 256
            // are held.
            if (recentForTests.size() >= recentCap) recentForTests.pollLast();
            recentForTests.addFirst(ev);
        }
    }

    private static Context effectiveContext() {
        Context ctx = CTX.get();
        // With no bound context, events are recorded under "(none)" ids and an empty node.
        return ctx == null ? new Context(null, null, null) : ctx;
    }

    private static String lower(String s) {
        // Null becomes "" and values are trimmed and lower-cased, so "Foo " and "foo" share one
        // key.
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * Convenience: parse a free-form usage map into a record call.
     * Recognised keys: {@code vendor}, {@code operation}, {@code unit}, {@code quantity},
     * {@code model}, {@code region}.
     */
    public void recordFromMap(Map<String, Object> usage) {
        if (usage == null) return;
        // A key present with a null value becomes the string "null", which is not blank and so is
        // not skipped.
        String vendor = String.valueOf(usage.getOrDefault("vendor", ""));
        String operation = String.valueOf(usage.getOrDefault("operation", ""));
        String unit = String.valueOf(usage.getOrDefault("unit", ""));
        Object qty = usage.get("quantity");
        // Quantity is parsed before the blank check, so a non-numeric quantity throws even for a
        // map that would be skipped.
        long quantity = qty instanceof Number n ? n.longValue() : qty == null ? 0L : Long.parseLong(qty.toString());
        if (vendor.isBlank() || operation.isBlank() || unit.isBlank()) {
            return;  // skip silently
        }
        String model = usage.containsKey("model") ? String.valueOf(usage.get("model")) : null;
        String region = usage.containsKey("region") ? String.valueOf(usage.get("region")) : null;
        recordEstimated(vendor, operation, unit, quantity, model, region);
    }

    /** Snapshot of the current thread's context as a map; empty when unset. */
    public static Map<String, String> snapshotContext() {
        Context c = CTX.get();
        if (c == null) return Map.of();
        // Values are never null here, because Context normalizes its fields.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("pipelineId", c.pipelineId());
        m.put("eventId", c.eventId());
        m.put("nodeId", c.nodeId());
        return m;
    }
}
