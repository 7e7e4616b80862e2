package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    /**
     * One shared mapper serves all requests. Jackson's ObjectMapper is thread-safe once
     * configured, and nothing here reconfigures it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus eventBus;
    private final AuditStore auditLog;

    // Splits a budget across candidates by observed ROAS plus exploration.
    private final RoasBudgetAllocator adAllocator = new RoasBudgetAllocator();
    // Plugin connection state; when null every source counts as connected.
    private volatile PluginConnectivity pluginConnectivity;
    // Creative generation backend; when null the generate route answers 501.
    private volatile CreativeGenerator creativeGenerator;

    /** Per-channel {@code [spend, revenue, count]}, channel kinds and total spend. */
    private record ChannelPool(Map<String, double[]> acc, Map<String, String> kind, double totalSpend) {}

    // ── Resonance: creative sources ───────────────────────────────────────

    /**
     * Lists the creative sources, each annotated with whether its plugin is
     * currently connected.
     */
    void handleCreativeSources(HttpExchange exchange) throws IOException {
        // Authentication is checked before the method, so an unauthenticated caller gets 401
        // whatever the method.
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read the volatile field once so every source in this response is judged against the same
        // connectivity state.
        PluginConnectivity conn = pluginConnectivity;
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> s : ResonancePipelineCatalog.creativeSources()) {
            Map<String, Object> row = new LinkedHashMap<>(s);
            // With no connectivity wired, every source reports connected=true.
            row.put("connected", conn == null || conn.isConnected(String.valueOf(s.get("pluginId"))));
            sources.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sources", sources);
        out.put("generationWired", creativeGenerator != null);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /**
     * {@code {source, tool?, params?, prompt?}} — runs the source's tool through
     * the wired {@link CreativeGenerator} and publishes each produced asset as a
     * candidate to {@code creative-candidates}. Answers 501 when no generator is
     * wired.
     */
    void handleCreativeGenerate(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read the volatile field once so the null check and the generate call below use the same
        // instance, even if the generator is replaced or cleared concurrently.
        CreativeGenerator gen = creativeGenerator;
        if (gen == null) {
            PulseHttpServer.sendJsonResponse(exchange, 501, Map.of(
                    "error", "Creative generation is not wired on this install."));
            return;
        }
        JsonNode req;
        try {
            req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
        } catch (IOException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        String source = req.path("source").asText("");
        if (source.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "source (plugin id) is required"));
            return;
        }
        // Default to the plugin's default tool when no sub-tool is given.
        String tool = req.path("tool").asText("");
        if (tool.isBlank()) {
            for (Map<String, Object> s : ResonancePipelineCatalog.creativeSources()) {
                if (source.equals(s.get("pluginId"))) { tool = String.valueOf(s.get("defaultTool")); break; }
            }
        }
        // Reached when the source is not in the catalog and no tool was given.
        if (tool.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "no tool for source " + source));
            return;
        }
        // Build params: explicit "params" object wins; prompt is added only when params has none.
        Map<String, Object> params = new LinkedHashMap<>();
        // A "params" value that is not a JSON object is ignored without error.
        if (req.path("params").isObject()) params.putAll(MAPPER.convertValue(req.get("params"), Map.class));
        if (req.has("prompt")) params.putIfAbsent("prompt", req.path("prompt").asText(""));

        String orgId = OrgContext.currentOrDefault();
        List<String> assets;
        try {
            assets = gen.generate(orgId, tool, params);
        } catch (RuntimeException e) {
            // Only runtime failures from the generator are mapped to 502.
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Generation failed: " + e.getMessage()));
            return;
        }
        // Each produced asset becomes a board candidate.
        List<Map<String, Object>> candidates = new ArrayList<>();
        // A null asset list counts as empty. The request still answers 201 with zero candidates
        // and is still audited.
        for (String asset : (assets == null ? List.<String>of() : assets)) {
            if (asset == null || asset.isBlank()) continue;
            // Ids are the first 8 hex characters of a random UUID, for example "cand-1b4e28ba".
            String creativeId = "cand-" + UUID.randomUUID().toString().substring(0, 8);
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("creativeId", creativeId);
            rec.put("source", source);
            rec.put("asset", asset);             // the generated media
            rec.put("createdAt", nextConfigVersion());
            try {
                // The candidates listing dedupes on creativeId, so this key only needs to be
                // unique per candidate.
                eventBus.publish(orgId, "creative-candidates", "cand:" + creativeId,
                        MAPPER.writeValueAsString(rec));
            } catch (Exception e) {
                // publish failure is ignored; the candidate is still returned
            }
            // The response row is built from the same node that was published, so both carry
            // identical fields.
            candidates.add(MAPPER.convertValue(rec, Map.class));
        }
        // The audit always records success, even when some or all publishes failed.
        auditLog.record(user.userId(), "RESONANCE_CREATIVE_GENERATE",
                "source=" + source + " produced=" + candidates.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 201,
                Map.of("source", source, "candidates", candidates));
    }

    /** Lists the creative candidates published to {@code creative-candidates}. */
    void handleCreativeCandidates(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();

        // Latest candidate per id.
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        // A re-published id overwrites the earlier payload but keeps its first position in the
        // LinkedHashMap. The list therefore shows the last-seen payload in first-seen order.
        for (StreamEvent ev : recent(orgId, "creative-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String id = n.path("creativeId").asText("");
                // Payloads without a creativeId are dropped, not listed.
                if (!id.isBlank()) byId.put(id, MAPPER.convertValue(n, Map.class));
            } catch (IOException skip) { /* malformed — omit */ }
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("candidates", new ArrayList<>(byId.values())));
    }

    /**
     * Creative performance ranking. Optional {@code ?niche=}, {@code ?channel=}
     * and {@code ?budget=} (else the active paid funnel's total budget, else
     * 1000) drive the allocation.
     */
    void handleGrowthCreatives(HttpExchange exchange) throws IOException {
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
        String channelFilter = queryParam(exchange, "channel");

        // A missing, malformed, zero or negative ?budget= falls through to the funnel budget, then
        // to 1000.
        double budget = parseDouble(queryParam(exchange, "budget"), 0.0);
        if (budget <= 0.0) {
            Map<String, Object> funnel = activePaidFunnel(orgId);
            if (funnel != null) {
                // A funnel without settings.totalBudget yields 0.0, which then falls through to
                // the 1000 default.
                budget = MAPPER.valueToTree(funnel).path("settings").path("totalBudget").asDouble(0.0);
            }
        }
        if (budget <= 0.0) budget = 1000.0;

        PulseHttpServer.sendJsonResponse(exchange, 200,
                creativeRanking(orgId, niche, channelFilter, budget));
    }

    /**
     * Aggregates {@code ad-insights} per creative (spend, revenue, event count),
     * allocates the budget with the shared {@link RoasBudgetAllocator} and
     * ranks the creatives by ROAS with a kill/scale/keep action each.
     */
    Map<String, Object> creativeRanking(String orgId, String niche, String channelFilter, double budget) {
        Map<String, double[]> acc = new LinkedHashMap<>();
        Map<String, String> chan = new LinkedHashMap<>();
        double totalSpend = 0.0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String cid = n.path("creative").asText("");
                // The niche filter applies only when it is non-blank. Events without a creative id
                // are always skipped.
                if (cid.isBlank() || (niche != null && !niche.isBlank() && !niche.equals(n.path("niche").asText("")))) {
                    continue;
                }
                // Falls back to "platform" only when "channel" is absent. A present but empty
                // "channel" stays "".
                String channel = n.path("channel").asText(n.path("platform").asText(""));
                if (channelFilter != null && !channelFilter.isBlank() && !channelFilter.equals(channel)) {
                    continue;
                }
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
                // An event with a negative spend or revenue is dropped whole, not clamped to zero.
                if (spend < 0.0 || revenue < 0.0) continue;
                // Each entry holds [spend, revenue, event count], in the layout PlatformStat is
                // built from below.
                double[] a = acc.computeIfAbsent(cid, x -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1.0;
                // A creative's channel is the one on its first accepted event.
                chan.putIfAbsent(cid, channel);
                // Only accepted events are summed, so the current shares computed below add up to
                // 1 across creatives.
                totalSpend += spend;
            } catch (IOException skip) { /* malformed — omit */ }
        }
        if (acc.isEmpty()) {
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("active", false);
            empty.put("message", "No creative performance yet \u2014 run creatives and let results flow in.");
            return empty;
        }
        List<String> creatives = new ArrayList<>(acc.keySet());
        Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            stats.put(e.getKey(), new RoasBudgetAllocator.PlatformStat(e.getKey(), a[0], a[1], (int) a[2]));
        }
        // Uses the same allocator arguments as growthAllocation.
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(creatives, stats, budget, 0.02, 0.6);

        String best = null;
        String worst = null;
        double bestRoas = -1.0;
        double worstRoas = Double.MAX_VALUE;
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> actions = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            double roas = channelRoas(acc.get(a.platform()));
            // Example: 300 of 1200 total spend gives a current share of 0.25. An allocated share
            // of 0.32 gives delta 0.07, which is "scale" when ROAS is at least 1.
            double cur = totalSpend > 0.0 ? acc.get(a.platform())[0] / totalSpend : 0.0;
            double delta = a.share() - cur;
            // Below break-even is killed; a clearly larger allocated share is scaled.
            String action = roas < 1.0 ? "kill" : delta >= 0.05 ? "scale" : "keep";
            // Strict comparisons keep the earlier creative on ties. With one creative, best and
            // worst are the same.
            if (roas > bestRoas) { bestRoas = roas; best = a.platform(); }
            if (roas < worstRoas) { worstRoas = roas; worst = a.platform(); }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("creative", a.platform());
            row.put("channel", chan.getOrDefault(a.platform(), ""));
            row.put("roas", round2(roas));
            row.put("budget", a.budget());
            row.put("share", a.share());
            row.put("exploring", a.exploring());
            row.put("action", action);
            rows.add(row);
            if (!"keep".equals(action)) {
                Map<String, Object> act = new LinkedHashMap<>();
                act.put("creative", a.platform());
                act.put("channel", chan.getOrDefault(a.platform(), ""));
                act.put("action", action);
                act.put("roas", round2(roas));
                act.put("toBudget", a.budget());
                actions.add(act);
            }
        }
        // Rows are sorted by rounded ROAS, descending. Actions keep the allocator's order.
        rows.sort((x, y) -> Double.compare((Double) y.get("roas"), (Double) x.get("roas")));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", true);
        if (channelFilter != null && !channelFilter.isBlank()) out.put("channel", channelFilter);
        // Counts only creatives that had accepted events.
        out.put("creativeCount", creatives.size());
        out.put("creatives", rows);
        out.put("actions", actions);
        if (best != null) out.put("bestCreative", Map.of("creative", best, "roas", round2(bestRoas)));
        if (worst != null) out.put("worstCreative", Map.of("creative", worst, "roas", round2(worstRoas)));
        out.put("projectedRoas", plan.projectedRoas());
        return out;
    }

    /**
     * Per-channel budget allocation from the shared channel pool, with a
     * start/raise/cut/hold action for each channel.
     */
    Map<String, Object> growthAllocation(String orgId, String niche, double budget) {
        ChannelPool pool = poolChannelStats(orgId, niche);
        Map<String, double[]> acc = pool.acc();
        Map<String, String> kind = pool.kind();
        double totalSpend = pool.totalSpend();
        if (acc.isEmpty()) {
            Map<String, Object> empty = new LinkedHashMap<>();
            empty.put("active", false);
            empty.put("message",
                    "No channel performance data yet \u2014 connect channels and let spend/revenue flow in.");
            return empty;
        }
        List<String> channels = new ArrayList<>(acc.keySet());
        Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            stats.put(e.getKey(), new RoasBudgetAllocator.PlatformStat(e.getKey(), a[0], a[1], (int) a[2]));
        }
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(channels, stats, budget, 0.02, 0.6);

        List<Map<String, Object>> allocations = new ArrayList<>();
        List<Map<String, Object>> actions = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            double curShare = totalSpend > 0.0 ? acc.get(a.platform())[0] / totalSpend : 0.0;
            double delta = a.share() - curShare;
            // "start" takes precedence: a channel with essentially no current spend (share ≤
            // 0.0001) that is given budget. When total spend is 0, every funded channel is
            // "start".
            String action = curShare <= 0.0001 && a.budget() > 0.0 ? "start"
                    : delta >= 0.05 ? "raise" : delta <= -0.05 ? "cut" : "hold";
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("channel", a.platform());
            row.put("kind", kind.getOrDefault(a.platform(), "network"));
            row.put("budget", a.budget());
            row.put("share", a.share());
            row.put("currentShare", round2(curShare));
            // This is the allocator's ROAS estimate, unlike creativeRanking, which reports the
            // observed ROAS.
            row.put("roas", a.roasEstimate());
            row.put("exploring", a.exploring());
            row.put("action", action);
            allocations.add(row);
            if (!"hold".equals(action)) {
                Map<String, Object> act = new LinkedHashMap<>();
                act.put("channel", a.platform());
                act.put("kind", row.get("kind"));
                act.put("action", action);
                act.put("deltaShare", round2(delta));
                act.put("toBudget", a.budget());
                act.put("roas", a.roasEstimate());
                actions.add(act);
            }
        }
        // Allocations are ordered by budget, largest first.
        allocations.sort((x, y) -> Double.compare((Double) y.get("budget"), (Double) x.get("budget")));
        // Actions are ordered by the size of the share change. Small-delta "start" actions land
        // last.
        actions.sort((x, y) -> Double.compare(Math.abs((Double) y.get("deltaShare")),
                Math.abs((Double) x.get("deltaShare"))));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", true);
        out.put("totalBudget", plan.totalBudget());
        out.put("channelCount", channels.size());
        out.put("allocations", allocations);
        out.put("actions", actions);
        out.put("projectedRevenue", plan.projectedRevenue());
        out.put("projectedRoas", plan.projectedRoas());
        return out;
    }

    /**
     * Parses a number, defaulting to {@code dflt} on absent or malformed input.
     */
    private static double parseDouble(String s, double dflt) {
        // Null, blank and unparseable input all fall back to dflt.
        if (s == null || s.isBlank()) return dflt;
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException nfe) { return dflt; }
    }

    /** Serves the channel catalog. */
    void handleChannelCatalog(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("channels", ResonancePipelineCatalog.channelCatalog()));
    }

    /**
     * {@code {channel, kind?, spend, revenue, niche?}} — records a channel
     * result, published to {@code ad-insights}.
     */
    void handleChannelInsight(HttpExchange exchange) throws IOException {
        ingestChannelEvent(exchange, false);
    }

    /**
     * {@code {channel, kind?, spend?, revenue, source?, ref?, niche?}} — records
     * an attribution callback to {@code ad-insights}, tagged
     * {@code attribution:true}.
     */
    void handleAttribution(HttpExchange exchange) throws IOException {
        ingestChannelEvent(exchange, true);
    }

    /** Shared ingest: publish a channel result {spend, revenue} to ad-insights. */
    private void ingestChannelEvent(HttpExchange exchange, boolean attribution) throws IOException {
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
        String channel = req.path("channel").asText("");
        if (channel.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "channel is required"));
            return;
        }
        // Missing spend or revenue counts as 0, so a call may carry revenue alone.
        double revenue = req.path("revenue").asDouble(0.0);
        double spend = req.path("spend").asDouble(0.0);
        // Rejected here with 400. The ranking side also skips negative values on events it reads.
        if (revenue < 0 || spend < 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "spend/revenue must be \u2265 0"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        ObjectNode ev = MAPPER.createObjectNode();
        ev.put("channel", channel);
        String kind = req.path("kind").asText("");
        if (!kind.isBlank()) ev.put("kind", kind);
        ev.put("spend", spend);
        ev.put("revenue", revenue);
        String niche = req.path("niche").asText("");
        if (!niche.isBlank()) ev.put("niche", niche);
        if (attribution) {
            ev.put("attribution", true);
            String source = req.path("source").asText("");
            if (!source.isBlank()) ev.put("source", source);
            String ref = req.path("ref").asText("");
            if (!ref.isBlank()) ev.put("ref", ref);
        }
        try {
            // nanoTime makes repeated results for the same channel publish under distinct keys.
            eventBus.publish(orgId, "ad-insights", "channel:" + channel + ":" + System.nanoTime(),
                    MAPPER.writeValueAsString(ev));
        } catch (Exception pub) {
            log.warn("Resonance channel insight publish failed: {}", pub.toString());
            // Unlike creative generation, a failed publish fails the request and skips the audit.
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not record channel event"));
            return;
        }
        // The audit is written only after a successful publish. A blank kind is recorded as
        // "kind=".
        auditLog.record(user.userId(), attribution ? "RESONANCE_CHANNEL_ATTRIBUTION" : "RESONANCE_CHANNEL_INSIGHT",
                "channel=" + channel + " kind=" + kind, true);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("channel", channel);
        out.put("recorded", true);
        PulseHttpServer.sendJsonResponse(exchange, 201, out);
    }

    /**
     * {@code ?niche=&windowDays=} — serves {@link #growthDiagnosis}; the window
     * defaults to 7 days and is at least 1.
     */
    void handleGrowthDiagnose(HttpExchange exchange) throws IOException {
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
        // The window is truncated and floored at 1: "2.9" gives 2, and "0" or a missing value
        // gives 1 or 7 respectively.
        int windowDays = (int) Math.max(1.0, parseDouble(queryParam(exchange, "windowDays"), 7.0));
        PulseHttpServer.sendJsonResponse(exchange, 200, growthDiagnosis(orgId, niche, windowDays));
    }
}
