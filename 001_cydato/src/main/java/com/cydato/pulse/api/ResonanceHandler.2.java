package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.HumanApprovalPlugin;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.resonance.ResonanceSubmission;
import com.cydato.pulse.resonance.ResonanceSubmissionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ResonanceSubmissionStore store;
    private final PulseEventBus eventBus;

    private final AuditStore auditLog;

    /** {@code null} means the human-approval gate is disabled. */
    private final HumanApprovalPlugin humanApproval;

    /** Post ids already funneled to Human Approval, so a re-published ready post isn't doubled. */
    private final java.util.Set<String> approvalRequested =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Resubmit a stored post. The original post is recovered from the submission store; the
     * request body may supply fields that override or extend it. The merged request is handed
     * to {@code submit}.
     */
    private void resubmit(HttpExchange exchange, JwtClaims user, String orgId, String id) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing submission id"));
            return;
        }
        // The lookup is scoped to the caller's org, so an id from another org answers 404 like an
        // unknown one.
        Optional<ResonanceSubmission> found = store.findById(orgId, id);
        if (found.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown submission: " + id));
            return;
        }
        ResonanceSubmission o = found.get();

        // Start from the original post, then overlay any edits the body supplies.
        ObjectNode merged = MAPPER.createObjectNode();
        merged.put("niche", o.niche());
        merged.put("text", o.text());
        merged.put("format", o.format());
        merged.put("durationSec", o.durationSec());
        merged.put("hasCallToAction", o.hasCta());
        merged.set("hashtags", MAPPER.valueToTree(o.hashtags()));
        merged.set("targetPlatforms", MAPPER.valueToTree(o.targetPlatforms()));

        String body = PulseHttpServer.readRequestBody(exchange);
        if (body != null && !body.isBlank()) {
            JsonNode edits;
            try {
                edits = MAPPER.readTree(body);
            } catch (IOException bad) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
                return;
            }
            // A body that parses to a non-object (array, number, string) is ignored, and the
            // stored post is resubmitted unchanged.
            if (edits.isObject()) {
                // setAll replaces whole values, so a supplied hashtags or targetPlatforms array
                // replaces the stored list rather than extending it.
                merged.setAll((ObjectNode) edits);   // body fields take precedence
            }
        }
        // Written after the overlay, so a body field of the same name can't replace the source id.
        merged.put("resubmittedFrom", id);

        // Recorded before submit runs, so the audit entry exists whatever submit responds.
        auditLog.record(user.userId(), "RESONANCE_RESUBMIT", "from=" + id, true);
        submit(exchange, user, orgId, merged);
    }

    /**
     * Handles a ready-for-approval event: one approval is requested per post, and the submission
     * parks in AWAITING_APPROVAL until a human decides.
     */
    private void onReadyForApproval(StreamEvent ev) {
        onReady(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Request human approval for one "ready for approval" post payload. */
    void onReady(String payload) {
        if (humanApproval == null) {
            return; // human-approval gate not configured
        }
        try {
            JsonNode node = MAPPER.readTree(payload);
            String postId = node.path("postId").asText("");
            // Set.add returns false when the id is already present, and the set is concurrent, so
            // of two deliveries of the same post only one gets past here. A blank or missing
            // postId is never recorded.
            if (postId.isBlank() || !approvalRequested.add(postId)) {
                return; // no post id, or already routed to approval
            }
            // The id is marked before this call, so if the request throws, the post stays marked
            // and a later ready event for it is ignored.
            humanApproval.requestApproval(payload, null, null, null,
                    "Resonance: review post for niche " + node.path("niche").asText("?"));
            store.updateStatusById(postId, "AWAITING_APPROVAL", System.currentTimeMillis());
        } catch (Exception e) {
            // Any failure, including unparseable payload JSON, is only logged, so a bad event
            // never propagates to the event bus caller.
            log.warn("Resonance approval request failed for a ready post: {}", e.toString());
        }
    }

    /** The pending approvals that belong to Resonance posts, enriched with the post's niche and text. */
    void handleApprovals(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (humanApproval == null) {
            // A disabled gate is reported as an empty list, not as an error.
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("approvals", List.of()));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        List<Map<String, Object>> out = new ArrayList<>();
        // Only the first 500 pending approvals are examined, and approvals for other features are
        // filtered out below.
        for (Map<String, Object> a : humanApproval.listApprovals("pending", 500)) {
            String postId = draftPostId(a.get("draftJson"));
            if (postId == null) continue;
            Optional<ResonanceSubmission> sub = store.findById(orgId, postId);
            // Also drops posts that exist only in another org, because the lookup uses the current
            // org.
            if (sub.isEmpty()) continue;   // not a Resonance post
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("approvalId", a.get("id"));
            m.put("submissionId", postId);
            m.put("niche", sub.get().niche());
            m.put("text", sub.get().text());
            m.put("requestedAt", a.get("requestedAt"));
            out.add(m);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("approvals", out));
    }

    /** Allocates a spend budget across ad platforms by observed ROAS, within share floors and caps. */
    private final RoasBudgetAllocator adAllocator = new RoasBudgetAllocator();

    void handleAdAllocate(HttpExchange exchange) throws IOException {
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
        double budget = req.path("budget").asDouble(0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "budget must be > 0"));
            return;
        }
        List<String> platforms = stringList(req.get("platforms"));
        if (platforms.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "platforms[] is required"));
            return;
        }
        String niche = req.path("niche").asText("");
        // Caller-supplied floors and caps are passed to the allocator without being checked here.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;

        String orgId = OrgContext.currentOrDefault();
        Map<String, RoasBudgetAllocator.PlatformStat> stats = adStats(orgId, niche, platforms);
        RoasBudgetAllocator.Plan plan =
                adAllocator.allocate(platforms, stats, budget, minShare, maxShare);

        List<Map<String, Object>> allocations = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("platform", a.platform());
            m.put("budget", a.budget());
            m.put("share", a.share());
            m.put("roasEstimate", a.roasEstimate());
            m.put("expectedRevenue", a.expectedRevenue());
            m.put("exploring", a.exploring());
            allocations.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("niche", niche);
        out.put("totalBudget", plan.totalBudget());
        out.put("allocations", allocations);
        out.put("projectedRevenue", plan.projectedRevenue());
        out.put("projectedRoas", plan.projectedRoas());
        auditLog.record(user.userId(), "RESONANCE_AD_ALLOCATE",
                "niche=" + niche + " budget=" + budget + " platforms=" + platforms.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /**
     * Aggregate retained {@code ad-insights} into per-platform spend/revenue. Filtered to the
     * requested niche (or all niches when niche is blank).
     */
    private Map<String, RoasBudgetAllocator.PlatformStat> adStats(
            String orgId, String niche, List<String> platforms) {
        java.util.Set<String> wanted = new java.util.HashSet<>(platforms);
        // The sample count is kept as a double alongside the sums and narrowed to int when the
        // stat is built.
        Map<String, double[]> acc = new LinkedHashMap<>();   // platform -> [spend, revenue, samples]
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(),
                        java.nio.charset.StandardCharsets.UTF_8)));
                String plat = n.path("platform").asText("");
                // Only requested platforms are counted. A requested platform with no usable
                // insights has no entry in the returned map.
                if (plat.isBlank() || !wanted.contains(plat)) continue;
                if (!niche.isBlank() && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0), revenue = n.path("revenue").asDouble(0);
                // Zero spend or revenue is kept. Only negative values are skipped, along with
                // unparseable events.
                if (spend < 0 || revenue < 0) continue;   // skip malformed rows
                double[] a = acc.computeIfAbsent(plat, k -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1;
            } catch (IOException ignored) { /* skip malformed */ }
        }
        Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            stats.put(e.getKey(), new RoasBudgetAllocator.PlatformStat(
                    e.getKey(), a[0], a[1], (int) a[2]));
        }
        return stats;
    }

    /** Returns the current reallocation recommendation for the active paid funnel, if any. */
    void handleReallocation(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, Object> reco = recomputeReallocation(OrgContext.currentOrDefault());
        if (reco == null) {
            PulseHttpServer.sendJsonResponse(exchange, 200,
                    Map.of("active", false, "message",
                           "No active paid funnel with networks + budget to reallocate."));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, reco);
    }

    /**
     * Recomputes the budget plan from the active paid funnel's networks and total budget and the
     * retained ad-insights, then diffs it against the last published reallocation. Publishes the
     * first plan and any plan that materially changed. Returns the freshly computed view, or
     * {@code null} when there's no active funnel with networks and a budget.
     */
    Map<String, Object> recomputeReallocation(String orgId) {
        Map<String, Object> funnel = activePaidFunnel(orgId);
        if (funnel == null) return null;
        // A funnel without settings yields a missing node, so the lookups below fall back to an
        // empty list, 0 and blank, and the method returns null.
        JsonNode settings = MAPPER.valueToTree(funnel).path("settings");
        List<String> platforms = stringList(settings.get("networks"));
        double budget = settings.path("totalBudget").asDouble(0);
        // No networks or a non-positive budget means there is nothing to reallocate, and nothing
        // is published.
        if (platforms.isEmpty() || budget <= 0) return null;   // nothing to reallocate yet
        String niche = settings.path("niche").asText("");
        double minShare = settings.has("minShare") ? settings.path("minShare").asDouble() : 0.05;
        double maxShare = settings.has("maxShare") ? settings.path("maxShare").asDouble() : 0.80;

        Map<String, RoasBudgetAllocator.PlatformStat> stats = adStats(orgId, niche, platforms);
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(
                platforms, stats, budget, minShare, maxShare);

        Map<String, Double> newShares = new LinkedHashMap<>();
        List<Map<String, Object>> allocations = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            newShares.put(a.platform(), a.share());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("platform", a.platform());
            m.put("share", a.share());
            m.put("budget", a.budget());
            m.put("roasEstimate", a.roasEstimate());
            m.put("exploring", a.exploring());
            allocations.add(m);
        }

        Map<String, Double> lastShares = lastReallocationShares(orgId);
        // Gate on the largest per-platform share move, not on a signed total.
        List<String> drivers = new ArrayList<>();
        double maxDrift = 0;
        for (Map.Entry<String, Double> e : newShares.entrySet()) {
            // With no prior plan, old equals the new share, so every delta is 0. With a prior
            // plan, a platform new to it starts from 0 and its whole share counts as drift. A
            // platform in the last plan but missing from the new one is not compared.
            double old = lastShares.getOrDefault(e.getKey(),
                    lastShares.isEmpty() ? e.getValue() : 0.0);
            // Example: last {A: 0.50, B: 0.50}, new {A: 0.58, B: 0.42}. The deltas are +0.08 and
            // -0.08, maxDrift is 0.08, both platforms become drivers, and the plan counts as
            // changed.
            double delta = e.getValue() - old;
            if (Math.abs(delta) > maxDrift) {
                maxDrift = Math.abs(delta);
            }
            // Same 0.05 threshold as the changed gate, so a changed plan always lists at least one
            // driver.
            if (Math.abs(delta) >= 0.05) {
                drivers.add(e.getKey() + " " + (delta >= 0 ? "+" : "") + round2(delta));
            }
        }
        // A change is only material vs a prior baseline — the first recompute establishes it.
        boolean changed = !lastShares.isEmpty() && maxDrift >= 0.05;

        Map<String, Object> reco = new LinkedHashMap<>();
        reco.put("active", true);
        // lastReallocationShares keeps the event with the largest generatedAt, so this value has
        // to grow from one published plan to the next, or a stale plan could stay the baseline.
        reco.put("generatedAt", nextConfigVersion());
        reco.put("niche", niche);
        reco.put("totalBudget", plan.totalBudget());
        reco.put("allocations", allocations);
        reco.put("projectedRoas", plan.projectedRoas());
        reco.put("projectedRevenue", plan.projectedRevenue());
        reco.put("changed", changed);
        reco.put("drivers", drivers);

        // Emit on the first recompute (baseline) or whenever the allocation materially changed.
        if (lastShares.isEmpty() || changed) {
            try {
                eventBus.publish(orgId, "ad-reallocation", "reco", MAPPER.writeValueAsString(reco));
            } catch (Exception pub) {
                log.warn("Resonance reallocation emit failed: {}", pub.toString());
            }
        }
        return reco;
    }

    /** The org's first active paid-funnel config, or {@code null}. */
    private Map<String, Object> activePaidFunnel(String orgId) {
        // The first active paid funnel in the iteration order of loadConfigs wins. Any others are
        // not considered.
        for (Map<String, Object> c : loadConfigs(orgId).values()) {
            if ("paid-funnel".equals(String.valueOf(c.get("type")))
                    && "active".equals(String.valueOf(c.get("status")))) {
                return c;
            }
        }
        return null;
    }

    /** Per-platform shares of the newest emitted reallocation (empty when none yet). */
    private Map<String, Double> lastReallocationShares(String orgId) {
        Map<String, Double> shares = new LinkedHashMap<>();
        long newest = -1;
        for (StreamEvent ev : recent(orgId, "ad-reallocation")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(),
                        java.nio.charset.StandardCharsets.UTF_8)));
                long ts = n.path("generatedAt").asLong(0);
                // Ties go to the later event in iteration order. A missing generatedAt reads as 0,
                // which still beats the initial -1, so such an event can serve as the baseline.
                if (ts < newest) continue;
                newest = ts;
                shares.clear();
                for (JsonNode a : n.path("allocations")) {
                    // Each newer event replaces the whole map, so shares never mix two plans.
                    shares.put(a.path("platform").asText(""), a.path("share").asDouble(0));
                }
            } catch (IOException ignored) { /* skip malformed */ }
        }
        return shares;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Multi-channel growth allocation
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Query parameters {@code niche} and {@code budget}; when no positive budget is given, the
     * active paid funnel's total budget is used.
     */
    void handleGrowthAllocate(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String niche = queryParam(exchange, "niche");
        double budget = parseDouble(queryParam(exchange, "budget"), 0.0);
        // Fall back to an active paid funnel's totalBudget when no explicit budget is given.
        if (budget <= 0) {
            Map<String, Object> funnel = activePaidFunnel(orgId);
            // Reads the same settings.totalBudget that recomputeReallocation uses. A funnel
            // without one leaves budget at 0 and leads to the 400 below.
            if (funnel != null) budget = MAPPER.valueToTree(funnel).path("settings").path("totalBudget").asDouble(0);
        }
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "budget is required (or set a total budget on an active paid funnel)"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, growthAllocation(orgId, niche, budget));
    }

    /** Pooled per-channel spend/revenue stats from retained {@code ad-insights}, plus each channel's kind. */
    private record ChannelPool(Map<String, double[]> acc, Map<String, String> kind, double totalSpend) {}

    /**
     * Aggregate retained {@code ad-insights} per channel ([spend, revenue, samples]), filtered to
     * the niche when one is given.
     */
    private ChannelPool poolChannelStats(String orgId, String niche) {
        Map<String, double[]> acc = new LinkedHashMap<>();
        Map<String, String> kind = new LinkedHashMap<>();
        double totalSpend = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // niche may be null here, since it comes straight from the query string. Null or
                // blank pools every niche.
                if (niche != null && !niche.isBlank() && !niche.equals(n.path("niche").asText(""))) continue;
                String[] c = channelOf(n);
                if (c == null) continue;
                double spend = n.path("spend").asDouble(0), revenue = n.path("revenue").asDouble(0);
                if (spend < 0 || revenue < 0) continue;   // skip malformed rows
                // Rows are pooled under the name from channelOf, so an influencer and a platform
                // with the same name share one accumulator.
                double[] a = acc.computeIfAbsent(c[0], x -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1;
                // The first kind seen for a channel is kept, and later rows with a different kind
                // don't change it.
                kind.putIfAbsent(c[0], c[1]);
                // Covers only rows that passed the niche and channel filters.
                totalSpend += spend;
            } catch (IOException ignored) { /* skip malformed */ }
        }
        return new ChannelPool(acc, kind, totalSpend);
    }

    /**
     * The event's channel name and kind: an explicit {@code channel} (kind defaults to "channel"),
     * else an {@code influencer}, else a {@code platform} (kind "network"); {@code null} when none.
     */
    private static String[] channelOf(JsonNode n) {
        // Precedence is channel, then influencer, then platform. Example:
        // {"channel":"x","platform":"y"} yields ["x","channel"].
        String ch = n.path("channel").asText("");
        if (!ch.isBlank()) {
            String k = n.path("kind").asText("");
            return new String[] {ch, k.isBlank() ? "channel" : k};
        }
        String inf = n.path("influencer").asText("");
        if (!inf.isBlank()) return new String[] {inf, "influencer"};
        String plat = n.path("platform").asText("");
        if (!plat.isBlank()) return new String[] {plat, "network"};
        return null;
    }

    /** Revenue over spend for a [spend, revenue, samples] stat; 0 without spend. */
    private static double channelRoas(double[] stat) {
        // Zero spend gives 0 even when revenue was reported. Example: spend 200, revenue 500 gives
        // 2.5.
        return stat != null && stat[0] > 0 ? stat[1] / stat[0] : 0.0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Creative insights into the ad-insights pool
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Records a creative's reported spend/revenue as an {@code ad-insights} event. Body:
     * {@code {creative, channel?, kind?, spend, revenue, niche?, adId?}}. When {@code adId} is
     * given, the creative-to-ad link is also published on {@code creative-ads}.
     */
    void handleCreativeInsight(HttpExchange exchange) throws IOException {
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
        String creative = req.path("creative").asText("");
        if (creative.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "creative is required"));
            return;
        }
        // Missing spend or revenue is recorded as 0.
        double spend = req.path("spend").asDouble(0);
        double revenue = req.path("revenue").asDouble(0);
        if (spend < 0 || revenue < 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "spend/revenue must be ≥ 0"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();

        ObjectNode ev = MAPPER.createObjectNode();
        ev.put("creative", creative);
        String channel = req.path("channel").asText("");
        // Without a channel, this event has no channel, influencer or platform field, so channelOf
        // and adStats both skip it.
        if (!channel.isBlank()) ev.put("channel", channel);
        String kind = req.path("kind").asText("");
        if (!kind.isBlank()) ev.put("kind", kind);
        ev.put("spend", spend);
        ev.put("revenue", revenue);
        String niche = req.path("niche").asText("");
        if (!niche.isBlank()) ev.put("niche", niche);
        String adId = req.path("adId").asText("");
        try {
            // Key includes the time so every creative observation is kept as its own event.
            eventBus.publish(orgId, "ad-insights",
                    "creative:" + creative + ":" + System.nanoTime(),
                    MAPPER.writeValueAsString(ev));
            // Link the creative to its ad, keyed by the creative.
            if (!adId.isBlank()) {
                ObjectNode link = MAPPER.createObjectNode();
                link.put("creative", creative);
                link.put("adId", adId);
                if (!channel.isBlank()) link.put("channel", channel);
                // Published only after the ad-insights event succeeded. A failure here still
                // answers 502 and skips the audit, even though the insight is already recorded.
                eventBus.publish(orgId, "creative-ads", creative,
                        MAPPER.writeValueAsString(link));
            }
        } catch (Exception pub) {
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not record creative event"));
            return;
        }
        auditLog.record(user.userId(), "RESONANCE_CREATIVE_INSIGHT",
                "creative=" + creative, true);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("creative", creative);
        resp.put("recorded", true);
        if (!adId.isBlank()) resp.put("adTracked", true);
        PulseHttpServer.sendJsonResponse(exchange, 201, resp);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Creative-asset capture
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Pull asset URLs out of an action's output. Handles a bare URL, and objects/arrays carrying
     * {@code url}/{@code imageUrl}/{@code videoUrl}/{@code audioUrl}/{@code asset}/{@code assetUrl}/
     * {@code output_url}, nested under {@code data}/{@code results}/{@code outputs}/{@code assets}.
     * Returns URLs in the order found.
     */
    public static java.util.List<String> extractAssetUrls(String output) {
        java.util.List<String> urls = new java.util.ArrayList<>();
        if (output == null || output.isBlank()) return urls;
        String t = output.trim();
        // Any other non-blank text is returned trimmed as the single entry. Text starting with a
        // brace or bracket that doesn't parse yields an empty list.
        if (!t.startsWith("{") && !t.startsWith("[")) { urls.add(t); return urls; }   // bare URL
        try {
            collectUrls(MAPPER.readTree(t), urls);
        } catch (java.io.IOException ignored) { /* unparseable → no assets */ }
        return urls;
    }

    private static void collectUrls(JsonNode n, java.util.List<String> out) {
        if (n == null) return;
        if (n.isArray()) {
            for (JsonNode e : n) collectUrls(e, out);
            return;
        }
        if (n.isObject()) {
            // Every matching key at this level is added, so one object can contribute several
            // URLs, possibly duplicates.
            for (String key : new String[] {"url", "imageUrl", "videoUrl", "audioUrl",
                                            "asset", "assetUrl", "output_url"}) {
                JsonNode v = n.get(key);
                // Non-text values (numbers, objects) under a URL key are ignored.
                if (v != null && v.isTextual() && !v.asText().isBlank()) out.add(v.asText());
            }
            // Direct keys are collected before nested containers. Example:
            // {"url":"a","data":{"url":"b"}} gives [a, b]. Other keys are not searched.
            for (String key : new String[] {"data", "results", "outputs", "assets"}) {
                if (n.has(key)) collectUrls(n.get(key), out);
            }
        }
    }
}
