package com.cydato.pulse.cost;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit-time forecaster. Computes a per-event cost estimate for a proposed
 * pipeline graph.
 *
 * <ul>
 *   <li>{@code forecast(graph, anchorPipelineId)} — total + per-vendor + per-node
 *       breakdown plus a confidence score.</li>
 *   <li>{@link #forecastDeltaForNode} — what does adding ONE node cost?</li>
 *   <li>Conservative confidence heuristic:
 *       only fallback-priced tools and nothing priced → 0.1,
 *       {@code events >= highConfidenceEvents} → 1.0,
 *       {@code events >= mediumConfidenceEvents} → 0.6,
 *       any fallback-priced tool → 0.2,
 *       otherwise 0.3.</li>
 * </ul>
 *
 * <p>Stateless apart from {@link CostEventStore} reads — safe to share a single
 * instance across requests.
 */
public final class CostForecaster {

    private static final Logger log = LoggerFactory.getLogger(CostForecaster.class);

    /** Conservative-cost defaults for the per-node heuristics. Tunable. */
    public static final class Params {
        /** Typical user message token count added to the system prompt estimate. */
        public int typicalUserMessageTokens = 400;
        /** Typical output token count to forecast for an LLM node. */
        public int typicalOutputTokens = 200;
        /** Fallback per-call cost (cents) for unknown / custom MCP tools. */
        public long unknownToolFallbackCents = 1L;
        /** Confidence threshold: pipeline events ≥ this → high confidence. */
        public long highConfidenceEvents = 1_000L;
        /** Confidence threshold: pipeline events ≥ this → medium confidence. */
        public long mediumConfidenceEvents = 50L;
    }

    /** Forecast output for a single edit-time graph. */
    public record Forecast(
            /** Sum of per-event estimates across all nodes. */
            long perEventEstimatedUsdCents,
            /** Vendor key → sum of cents that vendor contributes to the per-event cost. */
            Map<String, Long> breakdownByVendor,
            /** Node id (or {@code name}) → cents that node contributes. */
            Map<String, Long> breakdownByNode,
            /** Range 0..1; lower when we lack historical context. */
            double confidence,
            /** If the pipeline already has running cost: historical actuals
             *  (cents/event). 0 when no history. */
            long perEventActualUsdCents,
            /** Sample size used to compute {@link #perEventActualUsdCents}. */
            long historicalEvents,
            /** Any heuristic warnings (e.g. "MCP node had no mcpTools"). */
            List<String> warnings) {

        public static Forecast empty() {
            return new Forecast(0L, Map.of(), Map.of(), 0.0, 0L, 0L, List.of());
        }
    }

    private final VendorPricingTable pricing;
    private final CostEventStore store;
    private final Params params;

    public CostForecaster(VendorPricingTable pricing, CostEventStore store) {
        this(pricing, store, new Params());
    }

    /**
     * Params is kept by reference and its fields are read on every forecast, so later changes to
     * it take effect.
     */
    public CostForecaster(VendorPricingTable pricing, CostEventStore store, Params params) {
        this.pricing = Objects.requireNonNull(pricing, "pricing");
        this.store   = Objects.requireNonNull(store,   "store");
        this.params  = Objects.requireNonNull(params,  "params");
    }

    /**
     * Forecast a full pipeline graph.
     *
     * @param graph           graph map exposing the nodes list under {@code nodes}.
     * @param anchorPipelineId pipeline id to use for the historical-actuals lookup.
     *                        Pass {@code null} when forecasting an unsaved draft,
     *                        in which case {@code confidence} is always low.
     */
    @SuppressWarnings("unchecked")
    public Forecast forecast(Map<String, Object> graph, String anchorPipelineId) {
        // A null graph, or one without a non-empty nodes list, gives the empty forecast with
        // confidence 0.0 and no warnings.
        if (graph == null) return Forecast.empty();
        Object nodesObj = graph.get("nodes");
        if (!(nodesObj instanceof List<?> nodes) || nodes.isEmpty()) {
            return Forecast.empty();
        }

        long total = 0L;
        Map<String, Long> byVendor = new LinkedHashMap<>();
        Map<String, Long> byNode   = new LinkedHashMap<>();
        List<String>      warnings = new ArrayList<>();
        boolean fellBackUnknown = false;
        boolean anyPriced       = false;

        for (Object o : nodes) {
            // Entries that are not maps are skipped and get no byNode entry.
            if (!(o instanceof Map<?, ?> raw)) continue;
            Map<String, Object> node = (Map<String, Object>) raw;
            // The node key falls back from id to name to "node-N", where N is the number of nodes
            // already recorded.
            String nodeId = String.valueOf(node.getOrDefault("id",
                    node.getOrDefault("name", "node-" + byNode.size())));
            // A missing engine becomes the empty string and lands in the default branch with a
            // warning.
            String engine = lower(String.valueOf(node.getOrDefault("engine", "")));

            long nodeCost = 0L;
            switch (engine) {
                case "llm" -> {
                    // A missing provider is priced as anthropic; the lowercased vendor is also the
                    // byVendor key.
                    String vendor = lower(String.valueOf(node.getOrDefault("provider", "anthropic")));
                    String model  = String.valueOf(node.getOrDefault("model", ""));
                    String systemPrompt = String.valueOf(node.getOrDefault("systemPrompt", ""));
                    // Only input tokens depend on the node; output always uses the configured
                    // typical count.
                    long inputTokens  = estimateInputTokens(systemPrompt);
                    long outputTokens = params.typicalOutputTokens;

                    // A missing price adds a warning and counts as 0 instead of failing the
                    // forecast.
                    long inCents  = pricing.price(vendor, "chat.completion",
                                         "input_tokens", model, null, inputTokens)
                            .orElseGet(() -> { warnings.add(
                                    "No pricing for vendor " + vendor + " input tokens — counted as $0");
                                return 0L; });
                    long outCents = pricing.price(vendor, "chat.completion",
                                         "output_tokens", model, null, outputTokens)
                            .orElseGet(() -> { warnings.add(
                                    "No pricing for vendor " + vendor + " output tokens — counted as $0");
                                return 0L; });
                    nodeCost = inCents + outCents;
                    // Only a cost above zero marks the graph as priced.
                    if (nodeCost > 0) anyPriced = true;
                    byVendor.merge(vendor, nodeCost, Long::sum);
                }
                case "mcp", "tool", "plugin" -> {
                    Object toolsObj = node.get("mcpTools");
                    List<String> tools = new ArrayList<>();
                    if (toolsObj instanceof List<?> tl) {
                        for (Object t : tl) tools.add(String.valueOf(t));
                    }
                    if (tools.isEmpty()) {
                        warnings.add("MCP node " + nodeId + " has no mcpTools — counted as $0");
                    }
                    // Each listed tool is priced separately, so a tool listed twice is charged
                    // twice.
                    for (String tool : tools) {
                        ToolBreakdown tb = priceMcpTool(tool);
                        nodeCost += tb.cents();
                        byVendor.merge(tb.vendor(), tb.cents(), Long::sum);
                        // Fallback cents still count toward the node and vendor totals but never
                        // set anyPriced.
                        if (tb.fellBack()) {
                            fellBackUnknown = true;
                            warnings.add("Unknown tool '" + tool + "' — used $"
                                    + String.format(Locale.ROOT, "%d.%02d",
                                            params.unknownToolFallbackCents / 100,
                                            params.unknownToolFallbackCents % 100)
                                    + " fallback");
                        } else if (tb.cents() > 0) {
                            anyPriced = true;
                        }
                    }
                }
                case "rules", "rule-based", "rule_based" -> {
                    // No vendor billing.
                }
                default -> {
                    warnings.add("Unknown engine '" + engine + "' on node " + nodeId
                            + " — counted as $0");
                }
            }
            // Every map node gets a byNode entry, including zero-cost ones.
            byNode.put(nodeId, nodeCost);
            total += nodeCost;
        }

        // Historical actuals + confidence.
        long historicalEvents = anchorPipelineId == null || anchorPipelineId.isBlank()
                ? 0L : store.eventsObserved(anchorPipelineId, 30);
        // Actuals use a fixed 30-day window ending now. historicalEvents counts distinct event
        // ids, so several cost rows for one event fold into one event's cost. For example, 900
        // cents over 4 events gives 225.
        long perEventActual = 0L;
        if (anchorPipelineId != null && historicalEvents > 0) {
            Instant to = Instant.now();
            Instant from = to.minusSeconds(30L * 86_400L);
            long sum = store.totalCents(anchorPipelineId, from, to);
            perEventActual = sum / Math.max(1L, historicalEvents);
        }

        double confidence;
        // Branch order matters: a graph priced only by fallbacks scores 0.1 whatever its history.
        // With default Params, 50 to 999 events give 0.6 and 1,000 or more give 1.0.
        if (fellBackUnknown && !anyPriced) {
            confidence = 0.1;
        } else if (historicalEvents >= params.highConfidenceEvents) {
            confidence = 1.0;
        } else if (historicalEvents >= params.mediumConfidenceEvents) {
            confidence = 0.6;
        } else if (fellBackUnknown) {
            confidence = 0.2;
        } else {
            confidence = 0.3;
        }

        return new Forecast(total, byVendor, byNode, confidence, perEventActual,
                historicalEvents, warnings);
    }

    /**
     * Marginal-cost forecast: how much more would this pipeline cost per event
     * if we added {@code candidateNode} to {@code currentGraph}. Convenience
     * wrapper around {@link #forecast}; never negative.
     */
    @SuppressWarnings("unchecked")
    public long forecastDeltaForNode(Map<String, Object> currentGraph,
                                     Map<String, Object> candidateNode) {
        if (candidateNode == null) return 0L;
        Map<String, Object> base = currentGraph == null
                ? Map.of("nodes", List.of()) : currentGraph;
        // Both forecasts use a null anchor, so there are no store reads and only per-event
        // estimates are compared.
        Forecast before = forecast(base, null);
        // The graph is copied so the caller's map and node list stay unchanged. Non-map entries
        // are dropped from the copy; forecast skips them anyway.
        Map<String, Object> withNode = new LinkedHashMap<>(base);
        List<Map<String, Object>> nodes = new ArrayList<>();
        Object existing = base.get("nodes");
        if (existing instanceof List<?> l) {
            for (Object o : l) if (o instanceof Map<?, ?> m) nodes.add((Map<String, Object>) m);
        }
        nodes.add(candidateNode);
        withNode.put("nodes", nodes);
        Forecast after = forecast(withNode, null);
        // The difference of the two totals, clamped so callers never see a negative delta.
        return Math.max(0L, after.perEventEstimatedUsdCents() - before.perEventEstimatedUsdCents());
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    /** Roughly 4 chars/token. Plus {@link Params#typicalUserMessageTokens}. */
    private long estimateInputTokens(String systemPrompt) {
        // For example, a 1,000-character prompt is 250 tokens; adding 400 with default Params
        // gives 650.
        long sp = systemPrompt == null ? 0 : systemPrompt.length() / 4L;
        return sp + params.typicalUserMessageTokens;
    }

    /**
     * Best-effort tool → vendor + cents call. Blank tools and tools the pricing
     * table doesn't know get the single-call fallback cost.
     */
    private ToolBreakdown priceMcpTool(String tool) {
        // Blank tools fall back under the vendor key "(unknown)".
        if (tool == null || tool.isBlank()) {
            return new ToolBreakdown("(unknown)", params.unknownToolFallbackCents, true);
        }
        // Only the first dot splits: 'x.send.v2' gives vendor 'x' and op 'send.v2'. With no dot,
        // or a leading dot, the whole name is the vendor and op is 'call'.
        String t = tool.trim().toLowerCase(Locale.ROOT);
        int dot = t.indexOf('.');
        String vendor = dot > 0 ? t.substring(0, dot) : t;
        String op     = dot > 0 ? t.substring(dot + 1) : "call";

        // Try a sequence of (quantity, unit) shapes the pricing table may
        // recognise for this (vendor, op) and return the first that matches.
        long[] tryQuantities = {1L, 60L, 100L};
        String[] tryUnits    = {"call", "message", "second", "char"};
        for (String unit : tryUnits) {
            // Units are tried in the order call, message, second, char, with quantities 1, 1, 60
            // and 100. The first unit the table prices wins, using an empty model and region "us".
            long qty = switch (unit) { case "second" -> 60L; case "char" -> 100L; default -> 1L; };
            OptionalLong c = pricing.price(vendor, op, unit, "", "us", qty);
            if (c.isPresent()) {
                return new ToolBreakdown(vendor, c.getAsLong(), false);
            }
        }
        // Unpriced tools keep their parsed vendor as the byVendor key.
        return new ToolBreakdown(vendor, params.unknownToolFallbackCents, true);
    }

    private record ToolBreakdown(String vendor, long cents, boolean fellBack) {}

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
