package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.resonance.ResonanceSubmission;
import com.cydato.pulse.resonance.ResonanceSubmissionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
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

    private final ResonanceSubmissionStore store;
    private final AuditStore auditLog;
    /** The influencer vertical's own (platform-typed) allocator. */
    private final RoasBudgetAllocator adAllocator = new RoasBudgetAllocator();

    /** Live plugin/connection reachability provider; null → treat all as connected. */
    private volatile PluginConnectivity pluginConnectivity;

    /** State rebuilt from an org's submissions and their events. */
    private record DerivedState(Map<String, Double> score, Map<String, JsonNode> optimization, Set<String> ready,
            Set<String> held, Map<String, String> routedPlatform, Set<String> published,
            Map<String, Map<String, JsonNode>> optimizedBySeg, Map<String, Map<String, String>> routedBySeg,
            Map<String, Set<String>> publishedBySeg, Map<String, String> media, Map<String, JsonNode> analysis) {
        /**
         * Shared empty state. All members are immutable, so it cannot be filled in by mistake.
         */
        static final DerivedState EMPTY = new DerivedState(Map.of(), Map.of(), Set.of(), Set.of(), Map.of(), Set.of(),
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /**
     * {@code POST} — the "Scout Influencers" action. Scores the pasted
     * candidates, drops those already known and returns the net-new ones
     * sorted by score. Request body: {@code {candidates: [...], market}}.
     */
    void handleScoutInfluencers(HttpExchange exchange) throws IOException {
        // Authentication is checked before the method, so an unauthenticated call gets 401
        // whatever its method.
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
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        String orgId = OrgContext.currentOrDefault();
        // A blank market is passed on as null, not as an empty string.
        String market = req.path("market").asText("");
        PulseHttpServer.sendJsonResponse(exchange, 200, scoutCycle(orgId,
                req.path("candidates"), market.isBlank() ? null : market));
    }

    /**
     * One Scout discovery cycle, shared by the manual scout action and the
     * automatic discovery feed. Scores each candidate, DROPS any already
     * present in the org's corpus (deduped by handle — re-discovering a known
     * influencer must not re-add it), and persists the net-new ones with the
     * score attached. The response carries {@code alreadyKnown} for the count
     * dropped.
     */
    Map<String, Object> scoutCycle(String orgId, JsonNode candidates, String market) {
        // This set is mutated during the loop. It starts as the corpus handles and grows with each
        // persisted candidate.
        Set<String> known = existingInfluencerHandles(orgId);

        List<Map<String, Object>> discovered = new ArrayList<>();
        int scanned = 0;
        int alreadyKnown = 0;
        // A null or non-array input scans nothing and returns zero counts with an empty list.
        if (candidates != null && candidates.isArray()) {
            for (JsonNode c : candidates) {
                scanned++;
                Map<String, Object> scored = InfluencerScorer.normalize(c, market);
                // Trimming makes whitespace-only handles blank, so they are skipped without
                // counting as scanned-new or known.
                String handle = String.valueOf(scored.getOrDefault("handle", "")).trim();
                if (handle.isBlank()) continue;
                // The set also gains each new handle, so a handle repeated within one batch is
                // persisted once and every later copy counts as alreadyKnown.
                if (!known.add(handle)) {
                    alreadyKnown++; // already in the corpus — never re-add
                    continue;
                }
                // Persist with the score attached.
                ingestInfluencer(orgId, MAPPER.valueToTree(scored));
                discovered.add(scored);
            }
        }
        // Sorted highest score first. A candidate with no score sorts as 0.
        discovered.sort((a, b) -> Double.compare(
                ((Number) b.getOrDefault("score", 0)).doubleValue(),
                ((Number) a.getOrDefault("score", 0)).doubleValue()));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("scanned", scanned);
        out.put("newlyDiscovered", discovered.size());
        out.put("alreadyKnown", alreadyKnown);
        out.put("discovered", discovered);
        return out;
    }

    /**
     * Automatic discovery feed: a message carrying candidates (a
     * {@code candidates} array, a bare array or a single candidate) runs the
     * SAME dedupe-first {@code scoutCycle}, so a resurfaced influencer never
     * re-enters the corpus. Failures are logged, never thrown.
     */
    void onDiscoveredCandidates(String orgId, String payload) {
        try {
            JsonNode n = payloadOf(MAPPER.readTree(payload));
            JsonNode candidates;
            if (n.has("candidates") && n.get("candidates").isArray()) {
                candidates = n.get("candidates");
            } else if (n.isArray()) {
                candidates = n;
            } else {
                // The market is read from the top-level node. A bare array carries none, so that
                // cycle runs with no market.
                candidates = MAPPER.createArrayNode().add(n); // single bare candidate
            }
            String market = n.path("market").asText("");
            scoutCycle(orgId, candidates, market.isBlank() ? null : market);
        } catch (Exception e) {
            // All exceptions are caught so a bad message cannot break the discovery feed. The
            // message is dropped after logging.
            log.warn("Resonance discovery bridge failed for org {}: {}", orgId, e.toString());
        }
    }

    /**
     * Handles of the org's existing influencer corpus, for Scout dedup.
     * Scans the recent {@code influencer-candidates} events and collects each
     * record's {@code handle} (falling back to {@code username}). This is the
     * deterministic identity check that stops a re-discovered influencer from
     * being re-added.
     */
    private Set<String> existingInfluencerHandles(String orgId) {
        Set<String> handles = new HashSet<>();
        for (StreamEvent ev : recent(orgId, "influencer-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // The handle field is used, falling back to username only when handle is absent or
                // null. A present but empty handle is skipped, not replaced.
                String h = n.path("handle").asText(n.path("username").asText(""));
                if (!h.isBlank()) handles.add(h);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }
        return handles;
    }

    /** Decoded value of the first query parameter named {@code key}, or null when absent. */
    private static String queryParam(HttpExchange exchange, String key) {
        String q = exchange.getRequestURI().getQuery();
        if (q != null && !q.isBlank()) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs with no '=' or an empty name, so a bare "niche" with no value
                // reads as absent. The first matching pair wins.
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * {@code GET ?niche=} — ROAS / profitability per influencer: spend,
     * revenue and revenue-per-dollar, ranked best-first, plus an org-wide
     * overall row. Measured from the same {@code ad-insights} events that
     * feed the influencer allocation.
     */
    void handleInfluencerRoas(HttpExchange exchange) throws IOException {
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
        // handle -> double[]{spend, revenue, event count}
        Map<String, double[]> acc = new LinkedHashMap<>();
        double[] overall = new double[]{0, 0, 0};
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String handle = n.path("influencer").asText("");
                if (handle.isBlank()) continue;
                // The niche filter only drops events that carry a different niche. Events with no
                // niche field count toward every niche.
                if (niche != null && !niche.isBlank() && n.hasNonNull("niche")
                        && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0); // negative ⇒ malformed, never folded in
                double revenue = n.path("revenue").asDouble(0);
                // A negative spend or revenue drops the whole event, not just that field.
                if (spend < 0 || revenue < 0) continue;
                double[] a = acc.computeIfAbsent(handle, k -> new double[]{0, 0, 0});
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1;
                accumulateRoas(overall, spend, revenue);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        acc.entrySet().stream()
            .sorted((x, y) -> {
                // ROAS is revenue per unit of spend, and zero spend scores 0 instead of dividing
                // by zero. For example, spend 200 and revenue 500 gives 2.5. Equal ROAS falls back
                // to higher total revenue first.
                double rx = x.getValue()[0] > 0 ? x.getValue()[1] / x.getValue()[0] : 0;
                double ry = y.getValue()[0] > 0 ? y.getValue()[1] / y.getValue()[0] : 0;
                return rx != ry ? Double.compare(ry, rx) : Double.compare(y.getValue()[1], x.getValue()[1]);
            })
            .forEach(e -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("influencer", e.getKey());
                row.putAll(roasRow(e.getValue()));
                rows.add(row);
            });

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("overall", roasRow(overall));
        out.put("byInfluencer", rows);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /**
     * {@code POST} — ROAS-weighted budget allocation across influencers.
     * Scores each candidate influencer from its measured ROAS
     * ({@code ad-insights} grouped by influencer handle — influencers reuse the
     * platform-keyed allocator under that key) and splits {@code budget} within
     * the {@code minShare}/{@code maxShare} bounds.
     * Request: {@code {budget, influencers:[handle...], niche?, minShare?, maxShare?}}.
     */
    void handleInfluencerAllocate(HttpExchange exchange) throws IOException {
        // The user is kept for the audit record.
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
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }

        // A missing or non-numeric budget reads as 0 and is rejected.
        double budget = req.path("budget").asDouble(0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "budget must be > 0"));
            return;
        }
        List<String> influencers = stringList(req.get("influencers"));
        if (influencers.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "influencers[] is required"));
            return;
        }
        String niche = req.path("niche").asText("");
        // Defaults are 5% and 80%. A present but non-numeric value reads as 0.0, and the bounds
        // are not checked here.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;

        String orgId = OrgContext.currentOrDefault();
        Map<String, RoasBudgetAllocator.PlatformStat> stats =
                adStatsByInfluencer(orgId, niche, influencers);
        RoasBudgetAllocator.Plan plan =
                adAllocator.allocate(influencers, stats, budget, minShare, maxShare);

        List<Map<String, Object>> allocations = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The allocator is keyed by platform, so its platform field carries the influencer
            // handle here.
            m.put("influencer", a.platform());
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

        // The audit is written only after a plan is built, and it always records success.
        auditLog.record(user.userId(), "RESONANCE_INFLUENCER_ALLOCATE",
                "niche=" + niche + " budget=" + budget + " influencers=" + influencers.size(), true);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** Aggregate attributed performance per named influencer from ad-insights. */
    private Map<String, RoasBudgetAllocator.PlatformStat> adStatsByInfluencer(
            String orgId, String niche, List<String> handles) {
        Set<String> wanted = new HashSet<>(handles);
        Map<String, double[]> acc = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String handle = n.path("influencer").asText("");
                if (handle.isBlank() || !wanted.contains(handle)) continue;
                // An empty niche means no filter. Events without a niche field pass whatever niche
                // is asked for, matching the ROAS view.
                if (!niche.isBlank() && n.hasNonNull("niche")
                        && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0);
                double revenue = n.path("revenue").asDouble(0);
                if (spend < 0 || revenue < 0) continue;
                double[] a = acc.computeIfAbsent(handle, k -> new double[]{0, 0, 0});
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1;
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }
        // Only handles with at least one qualifying event get a stat. Requested handles with no
        // events are absent from this map.
        Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            stats.put(e.getKey(), new RoasBudgetAllocator.PlatformStat(
                    e.getKey(), a[0], a[1], (int) a[2]));
        }
        return stats;
    }

    // ── onboarding ──────────────────────────────────

    /**
     * Computes the first-run checklist from existing per-tenant state — plugin
     * connections and saved pipelines. Each step carries its detail plus the
     * next-step key; completeness is derived, never stored, so it cannot drift
     * from reality.
     */
    void handleOnboarding(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        String orgId = OrgContext.currentOrDefault();
        // The volatile field is read once, so the whole request sees the same provider even if it
        // is swapped mid-request.
        PluginConnectivity conn = pluginConnectivity;

        // Step 1 — connect plugins. Lists every connectable plugin with its live
        // connection status. Completes when any core LLM is connected.
        List<Map<String, Object>> plugins = new ArrayList<>();
        List<String> connected = new ArrayList<>();
        for (String pid : ResonancePipelineCatalog.connectablePlugins()) {
            // With no provider, every plugin reports connected.
            boolean c = conn == null || conn.isConnected(pid);
            Map<String, Object> info = new LinkedHashMap<>(ResonancePipelineCatalog.pluginInfo(pid));
            info.put("connected", c);
            plugins.add(info);
            if (c) connected.add(pid);
        }
        // Step 1 completion rests only on an LLM being connected, not on the connected list built
        // above.
        boolean coreConnected = anyLlmConnected(conn);

        // Step 2/3 — pipelines: any created, and any active.
        Map<String, Map<String, Object>> configs = loadConfigs(orgId);
        int created = configs.size();
        // A missing status reads as "null", which never counts as active.
        long active = configs.values().stream()
                .filter(c -> "active".equals(String.valueOf(c.get("status")))).count();

        List<Map<String, Object>> steps = new ArrayList<>();
        steps.add(step("connect_plugins", "Connect your accounts",
                coreConnected, Map.of("connected", connected, "plugins", plugins)));
        steps.add(step("create_pipeline", "Configure a pipeline", created > 0,
                Map.of("count", created)));
        steps.add(step("activate_pipeline", "Activate it", active > 0, Map.of("activeCount", active)));

        // The next step is the first incomplete one, in order.
        String nextStep = null;
        long doneCount = 0;
        // doneCount counts every finished step, while nextStep is the first unfinished one, even
        // if later steps are already done.
        for (Map<String, Object> s : steps) {
            if (Boolean.TRUE.equals(s.get("done"))) { doneCount++; continue; }
            if (nextStep == null) nextStep = String.valueOf(s.get("key"));
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("steps", steps);
        out.put("complete", nextStep == null);
        out.put("nextStep", nextStep);
        // There are always three steps, so the divisor is never zero. With 2 done, 100 * 2 / 3 =
        // 66.67, which rounds to 67.
        out.put("percent", (int) Math.round(100.0 * doneCount / steps.size()));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    // ── usage ──────────────────────────────────────

    void handleUsage(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, usageSnapshot(OrgContext.currentOrDefault()));
    }

    /**
     * Per-tenant usage / activity counters scoped to the caller's org. Counts
     * come from the org's own topics (bounded to a recent window) plus the
     * submission store.
     */
    Map<String, Object> usageSnapshot(String orgId) {
        // 2000 is passed as the listing bound, and eventScanWindow reports the same figure.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 2000);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());
        int postsSubmitted = subs.size();
        // Published posts are counted from the rebuilt event state, not from the submissions
        // themselves.
        int postsPublished = derived.published().size();

        long linkClicks = 0;
        for (StreamEvent ev : recent(orgId, "link-clicks")) {
            // Only the count matters here, so payloads are not parsed.
            linkClicks++;
        }

        Set<String> influencers = new HashSet<>();
        for (StreamEvent ev : recent(orgId, "influencer-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // Unlike the Scout dedup, there is no username fallback here. Records with only a
                // username are not counted as discovered.
                String h = n.path("handle").asText("");
                if (!h.isBlank()) influencers.add(h);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }

        double adsSpend = 0;
        double adsRevenue = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // Every ad-insights event is summed here, including ones without an influencer and
                // ones with negative values, which the ROAS views skip.
                adsSpend += n.path("spend").asDouble(0);
                adsRevenue += n.path("revenue").asDouble(0);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }

        long activePipelines = loadConfigs(orgId).values().stream()
                .filter(c -> "active".equals(String.valueOf(c.get("status")))).count();

        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("postsSubmitted", postsSubmitted);
        usage.put("postsPublished", postsPublished);
        usage.put("linkClicks", linkClicks);
        usage.put("influencersDiscovered", influencers.size());
        // Rounds to two decimals. For example, 12.3456 becomes 1234.56, which rounds to 1235 and
        // gives 12.35.
        usage.put("adsSpend", Math.round(adsSpend * 100.0) / 100.0);
        usage.put("adsRevenue", Math.round(adsRevenue * 100.0) / 100.0);
        usage.put("activePipelines", activePipelines);
        usage.put("eventScanWindow", 2000);
        return usage;
    }

    /** Which topics a pipeline type writes to. */
    private static List<String> activityTopics(String type) {
        // A null or unknown type yields no topics. Such a pipeline never sees events and is idle
        // when active.
        return switch (type == null ? "" : type) {
            case "influencer-discovery" -> List.of("influencer-candidates");
            // Both paid pipeline types write to the same topics, so their health reads the same
            // events.
            case "influencer-campaign"  -> List.of("campaign-intents", "ad-insights");
            case "paid-funnel"          -> List.of("campaign-intents", "ad-insights");
            case "content-distribution" -> List.of("posts-scored", "routed-publish");
            default                     -> List.of();
        };
    }

    // ── health ──────────────────────────────────────

    /**
     * Per-pipeline health. A pipeline is scored from the most recent event on
     * any of the topics it produces: {@code running} when it is active and
     * produced something in the last 24 hours, {@code idle} when active but
     * quiet, {@code paused} when not active. Scores only pipelines the org has
     * configured, over the recent event window.
     */
    void handleHealth(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                healthSnapshot(OrgContext.currentOrDefault()));
    }

    private Map<String, Object> healthSnapshot(String orgId) {
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        final long DAY_MS = 24L * 60 * 60 * 1000;
        List<Map<String, Object>> rows = new ArrayList<>();
        int activeCount = 0, runningCount = 0, idleCount = 0;

        for (Map<String, Object> cfg : loadConfigs(orgId).values()) {
            // A missing type becomes the text "null", which maps to no topics.
            String type = String.valueOf(cfg.get("type"));
            // A pipeline with no status defaults to draft, so it reports as paused.
            String status = String.valueOf(cfg.getOrDefault("status", "draft"));
            boolean active = "active".equals(status);

            // Freshest event across this pipeline's output topics.
            long lastEventAt = 0;
            long recentCount = 0;
            for (String topic : activityTopics(type)) {
                for (StreamEvent ev : recent(orgId, topic)) {
                    recentCount++;
                    long ts = ev.getTimestampEpochMillis();
                    if (ts > lastEventAt) lastEventAt = ts;
                }
            }

            String health;
            if (!active) {
                health = "paused";
            } else if (lastEventAt > 0 && now - lastEventAt <= DAY_MS) {
                health = "running";
                runningCount++;
            } else {
                health = "idle";
                idleCount++;
            }
            // Paused pipelines count toward neither running nor idle. When none are active, the
            // roll-up is "none".
            if (active) activeCount++;

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", cfg.get("id"));
            // The name falls back to the pipeline type.
            row.put("name", cfg.getOrDefault("name", type));
            row.put("type", type);
            row.put("status", status);
            if (cfg.containsKey("pipelineId")) row.put("pipelineId", cfg.get("pipelineId"));
            row.put("health", health);
            // 0 means no event was seen on any of the pipeline's topics.
            row.put("lastEventAt", lastEventAt);
            row.put("recentEvents", recentCount);
            rows.add(row);
        }

        // Roll-up: healthy = active pipelines all running; idle = none running;
        // degraded = some running, some idle.
        String overall = activeCount == 0 ? "none"
                : idleCount == 0 ? "healthy"
                : runningCount == 0 ? "idle" : "degraded";

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("pipelines", rows);
        out.put("overall", overall);
        out.put("activeCount", activeCount);
        out.put("runningCount", runningCount);
        out.put("idleCount", idleCount);
        return out;
    }
}
