package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus eventBus;

    private final AuditStore auditLog;

    /** ROAS-driven budget allocator. */
    private final RoasBudgetAllocator adAllocator = new RoasBudgetAllocator();
    /** Funnel-strategy planner — spreads a budget across networks by funnel stage. */
    private final FunnelStrategyPlanner funnelPlanner = new FunnelStrategyPlanner();

    /** Per-channel running totals ({spend, revenue, count}), channel kinds and the total spend. */
    private record ChannelPool(Map<String, double[]> acc, Map<String, String> kind, double totalSpend) {}

    /**
     * <b>Growth Agent allocation simulator</b> — read-only "what-if". Computes the
     * ROAS-driven baseline plan, then applies the operator's <b>budget pins</b>
     * ({@code {platform: budget}}) and re-runs the {@link RoasBudgetAllocator} on the
     * remaining budget, returning the adjusted mix + projected revenue/ROAS next to the
     * baseline. With no measured channel data it returns an empty state.
     *
     * <p>Body: {@code {budget:double, niche?:string, pins?:{network:budget}}}.</p>
     */
    void handleGrowthSimulate(HttpExchange exchange) throws IOException {
        // Authentication is checked before the method. An unauthenticated request with the wrong
        // method gets 401, not 405.
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try {
            req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
        } catch (IOException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String niche = req.path("niche").asText("");
        // A blank niche is passed on as null.
        if (niche.isBlank()) niche = null;
        // A missing or non-numeric budget reads as 0 and is rejected with 400.
        double budget = req.path("budget").asDouble(0.0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "budget must be > 0"));
            return;
        }
        Map<String, Double> pins = new LinkedHashMap<>();
        JsonNode pinsNode = req.path("pins");
        if (pinsNode.isObject()) {
            // Pins that are zero, negative or non-numeric are dropped. LinkedHashMap keeps the
            // request order for the pinned rows.
            pinsNode.fields().forEachRemaining(e -> {
                double amt = e.getValue().asDouble(0.0);
                if (amt > 0) pins.put(e.getKey(), amt);
            });
        }

        // If no channel has pooled stats, the response is an inactive state and no baseline is
        // computed.
        ChannelPool pool = poolChannelStats(orgId, niche);
        if (pool.acc().isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "active", false, "message", "No channel performance data yet to simulate."));
            return;
        }

        Map<String, Object> baseline = growthAllocation(orgId, niche, budget);
        Map<String, Object> scenario = simulateAllocation(pool, budget, pins);

        // The baseline may lack these fields, so it falls back to 0. The scenario map always sets
        // them.
        double baseRev = ((Number) baseline.getOrDefault("projectedRevenue", 0)).doubleValue();
        double scenRev = ((Number) scenario.get("projectedRevenue")).doubleValue();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", true);
        out.put("budget", budget);
        out.put("baseline", Map.of("projectedRevenue", baseRev,
                "projectedRoas", baseline.getOrDefault("projectedRoas", 0)));
        out.put("scenario", scenario);
        out.put("deltaRevenue", round2(scenRev - baseRev));
        out.put("deltaRoas", round2(((Number) scenario.get("projectedRoas")).doubleValue()
                - ((Number) baseline.getOrDefault("projectedRoas", 0)).doubleValue()));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /**
     * Apply {@code pins} as fixed budgets and allocate the remaining budget
     * across the other measured channels by ROAS.
     */
    private Map<String, Object> simulateAllocation(ChannelPool pool, double budget, Map<String, Double> pins) {
        Map<String, double[]> acc = pool.acc();
        double pinnedTotal = pins.values().stream().mapToDouble(Double::doubleValue).sum();
        // If the pins add up to more than the budget, nothing is left for the unpinned channels
        // and the allocator step below is skipped. The projected ROAS is still divided by the
        // requested budget, not by the pinned total.
        double remaining = Math.max(0.0, budget - pinnedTotal);
        List<String> rest = new ArrayList<>();
        for (String id : acc.keySet()) {
            if (!pins.containsKey(id)) rest.add(id);
        }

        List<Map<String, Object>> allocations = new ArrayList<>();
        double projectedRevenue = 0.0;
        for (Map.Entry<String, Double> p : pins.entrySet()) {
            // A pin may name a channel that has no pooled stats. In that case acc.get returns null
            // and that null is what channelRoas receives.
            double roas = channelRoas(acc.get(p.getKey()));
            double rev = p.getValue() * roas;
            projectedRevenue += rev;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("channel", p.getKey());
            row.put("kind", pool.kind().getOrDefault(p.getKey(), "network"));
            // Pinned rows and allocator rows both store "budget" as a double. The largest-first
            // sort casts each value to Double, so a different numeric type here would make it
            // throw.
            row.put("budget", round2(p.getValue()));
            row.put("roas", round2(roas));
            row.put("pinned", true);
            allocations.add(row);
        }

        // The allocator runs only when there are unpinned channels and budget left over. Otherwise
        // the plan holds only pinned rows.
        if (!rest.isEmpty() && remaining > 0) {
            Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
            for (String id : rest) {
                double[] a = acc.get(id);
                // acc arrays hold {spend, revenue, count}. The count is stored as a double so it
                // can be summed, and it is cast back to int here.
                stats.put(id, new RoasBudgetAllocator.PlatformStat(id, a[0], a[1], (int) a[2]));
            }
            RoasBudgetAllocator.Plan plan = adAllocator.allocate(rest, stats, remaining, 0.02, 0.6);
            projectedRevenue += plan.projectedRevenue();
            for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("channel", a.platform());
                row.put("kind", pool.kind().getOrDefault(a.platform(), "network"));
                row.put("budget", a.budget());
                row.put("roas", a.roasEstimate());
                row.put("pinned", false);
                allocations.add(row);
            }
        }

        // Largest budget first.
        allocations.sort((x, y) -> Double.compare((Double) y.get("budget"), (Double) x.get("budget")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("budget", budget);
        out.put("allocations", allocations);
        out.put("projectedRevenue", round2(projectedRevenue));
        // The budget was already checked to be positive, so this guard only protects direct
        // callers.
        out.put("projectedRoas", budget > 0 ? round2(projectedRevenue / budget) : 0.0);
        return out;
    }

    /**
     * Build the funnel-strategy campaign plan and (optionally) launch it.
     *
     * <p>Body: {@code {name?, totalBudget, niche?, minShare?, maxShare?,
     * horizonDays?, minRoas?, stages:[{stage, objective?, audience?, weight?,
     * networks:[…], audiences?:[…]}]}}. Stages without networks are skipped.
     * For each stage the planner scores its channels by measured ROAS
     * ({@code ad-insights}) and allocates the stage's budget slice within
     * {@code [minShare,maxShare]}. {@code launch=true} publishes every campaign
     * with a positive budget on {@code campaign-intents} and records an audit entry.</p>
     */
    void handleStrategy(HttpExchange exchange, boolean launch) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try {
            req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
        } catch (IOException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        double budget = req.path("totalBudget").asDouble(0.0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "totalBudget must be > 0"));
            return;
        }

        List<FunnelStrategyPlanner.Stage> stages = new ArrayList<>();
        for (JsonNode st : req.path("stages")) {
            List<String> networks = stringList(st.get("networks"));
            // A stage without networks is skipped. If every stage is skipped, the request fails
            // with 400.
            if (networks.isEmpty()) continue;
            List<String> audiences = stringList(st.get("audiences"));
            stages.add(new FunnelStrategyPlanner.Stage(
                    st.path("stage").asText(""), st.path("objective").asText(""),
                    st.path("audience").asText(""),
                    st.has("weight") ? st.path("weight").asDouble() : 0.0, networks, audiences));
        }
        if (stages.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "stages[] is required (each with networks[])"));
            return;
        }

        // Here a blank niche stays an empty string rather than becoming null. adStatsBySegment
        // calls isBlank on it, so it must not be null.
        String niche = req.path("niche").asText("");
        // Defaults apply only when the field is absent. An explicit value is used as given, with
        // no range check.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;
        // horizonDays is at least 1. For example, 0 or -3 becomes 1.
        int horizonDays = Math.max(1, req.path("horizonDays").asInt(1));
        double minRoas = req.path("minRoas").asDouble(0.0);
        String orgId = OrgContext.currentOrDefault();

        FunnelStrategyPlanner.Strategy strategy = new FunnelStrategyPlanner.Strategy(
                req.path("name").asText(""), budget, stages);
        FunnelStrategyPlanner.Plan plan = funnelPlanner.plan(strategy,
                st -> adStatsBySegment(orgId, niche, st), minShare, maxShare, horizonDays, minRoas);

        int launched = 0;
        List<Map<String, Object>> campaigns = new ArrayList<>();
        for (FunnelStrategyPlanner.Campaign c : plan.campaigns()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("adNetwork", c.network());
            m.put("stage", c.stage());
            m.put("objective", c.objective());
            m.put("audience", c.audience());
            // For example, stage "awareness", audience "new" and a blank plan name give "awareness
            // · new · resonance".
            m.put("campaignName", c.stage() + " · " + c.audience() + " · "
                    + (plan.name().isBlank() ? "resonance" : plan.name()));
            m.put("budget", c.budget());
            m.put("share", c.share());
            m.put("roasEstimate", c.roasEstimate());
            m.put("expectedRevenue", c.expectedRevenue());
            m.put("exploring", c.exploring());
            if (!niche.isBlank()) m.put("niche", niche);
            campaigns.add(m);

            // Only campaigns with a positive budget are published. A failed publish is logged and
            // left out of the launched count, and the loop goes on to the next campaign.
            if (launch && c.budget() > 0) {
                try {
                    eventBus.publish(orgId, "campaign-intents",
                            "campaign:" + c.network() + ":" + c.stage(), MAPPER.writeValueAsString(m));
                    launched++;
                } catch (RuntimeException pub) {
                    log.warn("Resonance strategy: campaign publish failed for {}/{}: {}",
                            c.network(), c.stage(), pub.toString());
                }
            }
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", plan.name());
        out.put("totalBudget", plan.totalBudget());
        out.put("dailyBudget", plan.dailyBudget());
        out.put("paused", plan.paused());
        out.put("campaigns", campaigns);
        out.put("projectedRevenue", plan.projectedRevenue());
        out.put("projectedRoas", plan.projectedRoas());
        // A preview (launch=false) always reports 0 launched.
        out.put("launched", launch ? launched : 0);
        // The audit entry is written on every launch request, even when no campaign was published.
        // It records the count that actually went out.
        if (launch) auditLog.record(user.userId(), "RESONANCE_STRATEGY_LAUNCH",
                "name=" + plan.name() + " budget=" + budget + " campaigns=" + launched, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** Pool {@code ad-insights} into {@code network} (or
     * {@code network ␟ audience} when the stage names more than one audience) → measured stats,
     * narrowed to the stage's networks, the selected niche and the stage when given
     * (rows without niche/stage still count). Rows with negative spend or revenue are skipped. */
    private Map<String, RoasBudgetAllocator.PlatformStat> adStatsBySegment(String orgId, String niche,
            FunnelStrategyPlanner.Stage stage) {
        Set<String> nets = new HashSet<>(stage.networks());
        List<String> auds = FunnelStrategyPlanner.audiencesOf(stage);
        boolean perSegment = auds.size() > 1;
        Set<String> wantedAuds = new HashSet<>(auds);
        String stg = stage.stage();
        Map<String, double[]> acc = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // "platform" wins over "adNetwork". The second name is read only when the first is
                // absent.
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                if (net.isBlank() || !nets.contains(net)) continue;
                // A row is excluded only when it carries a niche that differs. Rows with no niche
                // still count, and the stage check below works the same way.
                if (!niche.isBlank() && n.hasNonNull("niche") && !niche.equals(n.path("niche").asText(""))) continue;
                if (!stg.isBlank() && n.hasNonNull("stage") && !stg.equals(n.path("stage").asText(""))) continue;
                String key = net;
                // Rows are split by audience only when the stage names more than one audience. In
                // that mode, rows with no audience or an unlisted audience are dropped.
                if (perSegment) {
                    String aud = n.path("audience").asText("");
                    if (aud.isBlank() || !wantedAuds.contains(aud)) continue;
                    // The U+241F separator keeps per-segment keys apart from plain network keys.
                    // It is not the " · " used by the analytics rollup, so keys from the two
                    // methods do not match.
                    key = net + "\u241f" + aud;
                }
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
                // A negative spend or revenue discards the whole row.
                if (spend < 0 || revenue < 0) continue;
                double[] a = acc.computeIfAbsent(key, k -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1.0;
            } catch (IOException ignored) {
            }
        }
        Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            stats.put(e.getKey(), new RoasBudgetAllocator.PlatformStat(e.getKey(), a[0], a[1], (int) a[2]));
        }
        return stats;
    }

    /**
     * ROAS rollup from {@code ad-insights} — overall plus per-network /
     * per-funnel-stage / per-audience / per-segment
     * (network · audience) breakdowns.
     */
    void handleAdsAnalytics(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        Map<String, double[]> byNetwork = new LinkedHashMap<>();
        Map<String, double[]> byStage = new LinkedHashMap<>();
        Map<String, double[]> byAudience = new LinkedHashMap<>();
        Map<String, double[]> bySegment = new LinkedHashMap<>();
        double[] overall = new double[3];
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
                // Negative values reject the whole row; empty rows are skipped.
                if (spend < 0 || revenue < 0) continue;
                // Rows with no network still count toward overall, stage and audience totals, as
                // long as spend or revenue is non-zero.
                if (net.isBlank() && spend == 0 && revenue == 0) continue;
                accumulateRoas(overall, spend, revenue);
                if (!net.isBlank()) accumulateRoas(byNetwork.computeIfAbsent(net, k -> new double[3]), spend, revenue);
                String stage = n.path("stage").asText("");
                if (!stage.isBlank()) accumulateRoas(byStage.computeIfAbsent(stage, k -> new double[3]), spend, revenue);
                String audience = n.path("audience").asText("");
                if (!audience.isBlank()) {
                    accumulateRoas(byAudience.computeIfAbsent(audience, k -> new double[3]), spend, revenue);
                    // Segments need both a network and an audience. The key joins them with " · ".
                    if (!net.isBlank()) accumulateRoas(
                            bySegment.computeIfAbsent(net + " · " + audience, k -> new double[3]), spend, revenue);
                }
            } catch (IOException ignored) {
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("overall", roasRow(overall));
        out.put("byNetwork", roasRows(byNetwork, "network"));
        out.put("byStage", roasRows(byStage, "stage"));
        out.put("byAudience", roasRows(byAudience, "audience"));
        out.put("bySegment", roasRows(bySegment, "segment"));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

}
