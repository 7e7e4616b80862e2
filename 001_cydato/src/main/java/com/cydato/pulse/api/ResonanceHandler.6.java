package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated HTTP handlers for funnel pacing, signed redirect links with click counts, and
 * influencer ranking. Every handler except the redirect requires an authenticated user. Tenant
 * data is read from and written to the event bus under the current org.
 */
@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    /**
     * One shared mapper serves all requests. Jackson's ObjectMapper is thread-safe once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus eventBus;

    private final FunnelStrategyPlanner funnelPlanner = new FunnelStrategyPlanner();

    /**
     * The tracking secret file is resolved and loaded once, when the handler is constructed.
     */
    private final TrackedLinkService tracker =
            TrackedLinkService.fromFile(trackingSecretPath());

    /** POST — compare each funnel segment's real spend-to-date against the pro-rated plan. */
    void handlePacing(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        // The authentication check runs before the method check, so an unauthenticated caller gets
        // 401 even when the method is wrong.
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
        catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }

        // `elapsedDays` lets the caller pace mid-flight.
        double budget = req.path("totalBudget").asDouble(0);
        // A missing or non-numeric totalBudget reads as 0 and is rejected here.
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "totalBudget must be > 0"));
            return;
        }
        List<FunnelStrategyPlanner.Stage> stages = new ArrayList<>();
        for (JsonNode st : req.path("stages")) {
            List<String> networks = stringList(st.get("networks"));
            // A stage without networks is dropped silently. If every stage is dropped, the request
            // fails with 400 below.
            if (networks.isEmpty()) continue;
            List<String> audiences = stringList(st.get("audiences")); // scalar "audience" still accepted
            stages.add(new FunnelStrategyPlanner.Stage(
                    st.path("stage").asText(""), st.path("objective").asText(""),
                    st.path("audience").asText(""), st.has("weight") ? st.path("weight").asDouble() : 0,
                    networks, audiences));
        }
        if (stages.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "stages[] is required (each with networks[])"));
            return;
        }
        String niche = req.path("niche").asText("");
        // The share bounds default to 0.05 and 0.80 and are passed to the planner unchanged.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;
        // horizonDays is at least 1, and defaults to 1 when absent.
        int horizonDays = Math.max(1, req.path("horizonDays").asInt(1));
        double minRoas = req.path("minRoas").asDouble(0);
        // elapsedDays is clamped to [1, horizonDays]. With horizonDays 30, a value of 45 becomes
        // 30, and 0 or a missing value becomes 1.
        int elapsedDays = Math.min(horizonDays, Math.max(1, req.path("elapsedDays").asInt(1)));

        String orgId = OrgContext.currentOrDefault();
        FunnelStrategyPlanner.Strategy strategy =
                new FunnelStrategyPlanner.Strategy(req.path("name").asText(""), budget, stages);
        FunnelStrategyPlanner.Plan plan = funnelPlanner.plan(strategy,
                s -> adStatsBySegment(orgId, niche, s), minShare, maxShare, horizonDays, minRoas);

        Map<String, double[]> realised = new LinkedHashMap<>(); // key -> [spend, revenue, observations]
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // "platform" wins over "adNetwork". Records with neither are skipped.
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                if (net.isBlank()) continue;
                // The niche filter applies only when both the request and the record name a niche.
                // Records without a niche count toward every niche.
                if (!niche.isBlank() && n.hasNonNull("niche") && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0);
                double revenue = n.path("revenue").asDouble(0);
                // Skip negative (bogus) records rather than letting them cancel real spend.
                if (spend < 0 || revenue < 0) continue;
                // This stage|network|audience key must match the keys built from plan campaigns
                // and config stages below, or realised data will not join. A missing field becomes
                // an empty part.
                String key = n.path("stage").asText("") + "|" + net + "|" + n.path("audience").asText("");
                double[] a = realised.computeIfAbsent(key, k -> new double[3]);
                a[0] += spend; a[1] += revenue; a[2] += 1;
            } catch (IOException ignored) { /* skip malformed */ }
        }

        // For example, elapsedDays 10 of 30 gives 0.333…, reported as 0.33.
        double horizonFraction = (double) elapsedDays / horizonDays;
        List<Map<String, Object>> segments = new ArrayList<>();
        // Track which planned (active) segments we rendered, so the second pass only adds segments the plan left out.
        Set<String> activeKeys = new java.util.HashSet<>();
        double totalExpected = 0, totalSpend = 0, totalRevenue = 0;
        for (FunnelStrategyPlanner.Campaign c : plan.campaigns()) {
            activeKeys.add(c.stage() + "|" + c.network() + "|" + c.audience());
            // The campaign budget is treated as a daily amount. At 50 per day over 30 days with 10
            // elapsed, the plan is 1500 and 500 is expected so far.
            double daily = c.budget();
            double plannedHorizon = daily * horizonDays;
            double expectedToDate = daily * elapsedDays;
            // A segment with no realised data gets zeros, so it shows spend 0 and status UNDER
            // when expectation is positive.
            double[] r = realised.getOrDefault(c.stage() + "|" + c.network() + "|" + c.audience(), new double[3]);
            double spend = r[0], revenue = r[1];
            int observations = (int) r[2];
            // ROAS is rounded to 4 decimals and is 0 when nothing was spent. For example, revenue
            // 900 on spend 400 gives 2.25.
            double roas = spend > 0 ? Math.round((revenue / spend) * 10000.0) / 10000.0 : 0.0;
            // This linear projection extends the run rate to date over the full horizon. Spend 400
            // after 10 of 30 days projects to 1200.
            double projected = elapsedDays > 0 ? (spend / elapsedDays) * horizonDays : 0.0;

            // Maintain the stop-loss: a positive ROAS floor that real data has breached.
            boolean stopLossBreached = minRoas > 0 && observations > 0 && roas < minRoas;

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("network", c.network());
            row.put("stage", c.stage());
            row.put("audience", c.audience());
            row.put("segment", c.network() + " · " + c.audience());
            row.put("dailyBudget", round2(daily));
            row.put("plannedHorizonBudget", round2(plannedHorizon));
            row.put("expectedSpendToDate", round2(expectedToDate));
            row.put("spend", round2(spend));
            row.put("revenue", round2(revenue));
            row.put("roas", roas);
            // Spend divided by expected, rounded to 2 decimals. 380 against 500 gives 0.76.
            row.put("paceRatio", expectedToDate > 0 ? Math.round((spend / expectedToDate) * 100.0) / 100.0 : 0.0);
            row.put("status", paceStatus(expectedToDate, spend));
            row.put("projectedHorizonSpend", round2(projected));
            row.put("observations", observations);
            row.put("stopLossBreached", stopLossBreached);
            row.put("exploring", c.exploring());
            segments.add(row);
            totalExpected += expectedToDate; totalSpend += spend; totalRevenue += revenue;
        }
        // Segments the plan left out: paused ones, and ones that still saw real data. A paused segment still
        // reports its real spend so the operator sees the spend being cut off, not a silently missing campaign.
        // Keyed by "network/audience" when a network has multiple audiences (matching the plan's pause label),
        // else just the network.
        Set<String> pausedLabels = new HashSet<>(plan.paused());
        for (FunnelStrategyPlanner.Stage st : stages) {
            List<String> auds = FunnelStrategyPlanner.audiencesOf(st);
            boolean perSegment = auds.size() > 1;
            for (String net : st.networks()) {
                for (String aud : auds) {
                    String key = st.stage() + "|" + net + "|" + aud;
                    if (activeKeys.contains(key)) continue; // already rendered as an active segment
                    String label = perSegment ? net + "/" + aud : net;
                    boolean stopLossPaused = pausedLabels.contains(label);
                    double[] r = realised.getOrDefault(key, new double[3]);
                    double spend = r[0], revenue = r[1];
                    int observations = (int) r[2];
                    // Only surface paused segments or ones that actually delivered (spend/observations), not every idle config.
                    if (!stopLossPaused && spend <= 0 && observations == 0) continue;
                    double roas = spend > 0 ? Math.round((revenue / spend) * 10000.0) / 10000.0 : 0.0;
                    double projected = elapsedDays > 0 ? (spend / elapsedDays) * horizonDays : 0.0;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("network", net);
                    row.put("stage", st.stage());
                    row.put("audience", aud);
                    row.put("segment", net + " · " + aud);
                    row.put("dailyBudget", 0.0);
                    row.put("plannedHorizonBudget", 0.0);
                    row.put("expectedSpendToDate", 0.0);
                    row.put("spend", round2(spend));
                    row.put("revenue", round2(revenue));
                    row.put("roas", roas);
                    row.put("paceRatio", 0.0);
                    row.put("status", stopLossPaused ? "PAUSED" : "INACTIVE");
                    row.put("projectedHorizonSpend", round2(projected));
                    row.put("observations", observations);
                    row.put("stopLossBreached", stopLossPaused);
                    row.put("exploring", false);
                    segments.add(row);
                    // Off-plan rows add spend and revenue to the totals but nothing to the
                    // expected amount. Their spend therefore pushes the overall status toward
                    // OVER.
                    totalSpend += spend; totalRevenue += revenue;
                }
            }
        }
        // Highest real spend first.
        segments.sort((x, y) -> Double.compare((Double) y.get("spend"), (Double) x.get("spend")));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", plan.name());
        out.put("totalBudget", plan.totalBudget());
        out.put("dailyBudget", plan.dailyBudget());
        out.put("horizonDays", horizonDays);
        out.put("elapsedDays", elapsedDays);
        out.put("horizonFraction", Math.round(horizonFraction * 100.0) / 100.0);
        out.put("minRoas", minRoas);
        out.put("paused", plan.paused());
        out.put("segments", segments);

        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("expectedSpendToDate", round2(totalExpected));
        totals.put("spend", round2(totalSpend));
        totals.put("revenue", round2(totalRevenue));
        totals.put("roas", totalSpend > 0 ? Math.round((totalRevenue / totalSpend) * 10000.0) / 10000.0 : 0.0);
        totals.put("status", paceStatus(totalExpected, totalSpend));
        out.put("totals", totals);

        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** Pacing verdict comparing realised spend against the pro-rated expectation. */
    static String paceStatus(double expectedToDate, double realisedSpend) {
        // With nothing expected, any real spend is OVER. Otherwise the band is 0.80 to 1.20
        // inclusive. Against 500 expected, 380 is UNDER, 600 is ON_TRACK and 601 is OVER.
        if (expectedToDate <= 0) return realisedSpend > 0 ? "OVER" : "ON_TRACK";
        double ratio = realisedSpend / expectedToDate;
        if (ratio < 0.80) return "UNDER";
        if (ratio > 1.20) return "OVER";
        return "ON_TRACK";
    }

    /**
     * Uses the same [spend, revenue, observations] layout as the realised map in handlePacing.
     */
    private static void accumulateRoas(double[] acc, double spend, double revenue) {
        acc[0] += spend; acc[1] += revenue; acc[2] += 1;
    }

    private static Map<String, Object> roasRow(double[] a) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Spend and revenue are rounded before dividing, so ROAS is computed from the rounded
        // figures.
        double spend = round2(a[0]), revenue = round2(a[1]);
        m.put("spend", spend);
        m.put("revenue", revenue);
        m.put("roas", spend > 0 ? Math.round((revenue / spend) * 10000.0) / 10000.0 : 0.0);
        m.put("observations", (int) a[2]);
        return m;
    }

    private static List<Map<String, Object>> roasRows(Map<String, double[]> grouped, String keyName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        grouped.entrySet().stream()
                .sorted((x, y) -> Double.compare(y.getValue()[1], x.getValue()[1])) // by revenue desc
                .forEach(e -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put(keyName, e.getKey());
                    row.putAll(roasRow(e.getValue()));
                    rows.add(row);
                });
        return rows;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** ---------- trust: tracked redirect links ---------- */

    private static Path trackingSecretPath() {
        String dir = System.getenv("PULSE_DATA_DIR");
        // Without PULSE_DATA_DIR, the secret file lives in the process working directory.
        if (dir == null || dir.isBlank()) dir = System.getProperty("user.dir", ".");
        return Path.of(dir, ".resonance-tracking-secret");
    }

    /**
     * POST — mint a signed redirect link for a landing URL, tagged with the post /
     * segment / angle / platform. Returns the opaque short path (served from /r/{token}) plus a ready-
     * to-share absolute URL. Body:
     * {@code { "url": "https://…", "postId": "…", "segment": "SMB", "angle": "save", "platform": "twitter" }}.
     */
    void handleMintLink(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
        catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
        String url = req.path("url").asText("");
        if (url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "url must be an http(s) URL"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String path = tracker.mintPath(url,
                req.path("postId").asText(""), req.path("segment").asText(""),
                req.path("angle").asText(""), req.path("platform").asText(""), orgId);
        // Taking everything after the first three characters relies on the minted path beginning
        // with "/r/".
        String token = path.substring("/r/".length());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", token);
        out.put("path", path);
        String base = publicBase(exchange);
        // When the request has no Host header, the base is empty and trackedUrl is just the
        // relative path.
        out.put("trackedUrl", base + path);
        PulseHttpServer.sendJsonResponse(exchange, 201, out);
    }

    /**
     * GET /r/{token} — resolve a signed link, log the click (on the owning tenant), and 302 to the
     * UTM-tagged destination. The click itself is not authenticated here — the signed token is the
     * authority.
     */
    void handleRedirect(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            // A length of -1 tells HttpExchange there is no response body.
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String p = exchange.getRequestURI().getPath(); // e.g. /r/{token}
        // "/r/" alone, or anything shorter, yields an empty token, which is still passed to
        // resolve.
        String token = p.length() > "/r/".length() ? p.substring("/r/".length()) : "";
        Optional<TrackedLinkService.Resolved> resolved = tracker.resolve(token);
        if (resolved.isEmpty()) {
            byte[] body = "Unknown or expired link".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
            return;
        }
        TrackedLinkService.Resolved r = resolved.get();
        // Log the click on the tenant that minted the link (carried in the token). Best-effort —
        // a logging failure must never block the visitor from reaching their destination.
        try {
            // A token that carries no org logs the click under the current context org.
            String org = r.orgId().isBlank() ? OrgContext.currentOrDefault() : r.orgId();
            ObjectNode click = MAPPER.createObjectNode();
            click.put("postId", r.postId());
            click.put("segment", r.segment());
            click.put("angle", r.angle());
            click.put("platform", r.platform());
            click.put("clickedAt", System.currentTimeMillis());
            eventBus.publish(org, "link-clicks", "click:" + r.postId(), MAPPER.writeValueAsString(click));
        } catch (RuntimeException logFail) {
            log.warn("Resonance tracked-link click log failed: {}", logFail.toString());
        }
        exchange.getResponseHeaders().set("Location", TrackedLinkService.withUtm(r));
        // no-store keeps clients from caching the redirect, so repeat clicks come back here and
        // are logged.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(302, -1); // no body
        exchange.close();
    }

    /** GET — click counts by post / segment / angle, from logged redirect clicks. */
    void handleClicks(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        Map<String, Integer> byPost = new LinkedHashMap<>();
        Map<String, Integer> bySegment = new LinkedHashMap<>();
        Map<String, Integer> byAngle = new LinkedHashMap<>();
        int total = 0;
        for (StreamEvent ev : recent(orgId, "link-clicks")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // total counts every parsed click. bump skips blank fields, so a group's counts
                // can add up to less than total.
                total++;
                bump(byPost, n.path("postId").asText(""));
                bump(bySegment, n.path("segment").asText(""));
                bump(byAngle, n.path("angle").asText(""));
            } catch (IOException ignored) { /* skip malformed */ }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("byPost", countRows(byPost, "postId"));
        out.put("bySegment", countRows(bySegment, "segment"));
        out.put("byAngle", countRows(byAngle, "angle"));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    private static void bump(Map<String, Integer> m, String key) {
        if (key == null || key.isBlank()) return;
        m.merge(key, 1, Integer::sum);
    }

    private static List<Map<String, Object>> countRows(Map<String, Integer> m, String keyName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        m.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put(keyName, e.getKey());
                    row.put("clicks", e.getValue());
                    rows.add(row);
                });
        return rows;
    }

    /** Absolute origin of this request (scheme://host), from the front Host header. Empty if absent. */
    private static String publicBase(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) return "";
        String proto = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
        // Without X-Forwarded-Proto, the scheme is assumed to be plain http.
        if (proto == null || proto.isBlank()) proto = "http";
        return proto + "://" + host;
    }

    /** ---------- influencer discovery + ranking ---------- */

    /**
     * GET  — ranked influencer candidates for the tenant.
     *   ?market=BR — tune the scoring to a target market.
     * POST — ingest candidates, either as { "candidates": [ { "handle"|"username": "…", ... } ] }
     *   or as a single candidate object. Each candidate is published keyed by its handle (or username).
     */
    void handleInfluencers(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String orgId = OrgContext.currentOrDefault();

        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            // A body with a "candidates" key uses that value. Otherwise the whole body is treated
            // as one candidate. A scalar or null yields 0 ingested.
            JsonNode arr = req.has("candidates") ? req.path("candidates") : req;
            int n = 0;
            if (arr.isArray()) {
                // n counts attempts. A publish failure is only logged inside ingestInfluencer, so
                // the reply still counts that candidate.
                for (JsonNode c : arr) { ingestInfluencer(orgId, c); n++; }
            } else if (arr.isObject()) {
                ingestInfluencer(orgId, arr);
                n = 1;
            }
            PulseHttpServer.sendJsonResponse(exchange, 201, Map.of("ingested", n));
            return;
        }

        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String market = queryParam(exchange, "market");
        List<Map<String, Object>> ranked = new ArrayList<>();
        for (StreamEvent ev : recent(orgId, "influencer-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                ranked.add(InfluencerScorer.normalize(n, market));
            } catch (IOException ignored) { /* skip malformed */ }
        }
        // Requires normalize to put a Double under "score". Any other type fails the cast here.
        ranked.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
        Map<String, Object> out = new LinkedHashMap<>();
        // The market is uppercased only in the response. The scorer receives it as given.
        if (market != null && !market.isBlank()) out.put("market", market.toUpperCase(Locale.ROOT));
        out.put("count", ranked.size());
        out.put("influencers", ranked);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /**
     * POST — stateless rank. The caller passes the candidates and gets the same ranked result as the
     * GET above, without touching the event bus.
     *   Body: { "market":"BR", "candidates":[{ ... }] }
     */
    void handleScoreInfluencers(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
        catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
        String market = req.path("market").asText("");
        List<Map<String, Object>> ranked = new ArrayList<>();
        // A blank market is passed as null, which the scorer treats as no market.
        for (JsonNode c : req.path("candidates")) ranked.add(InfluencerScorer.normalize(c, market.isBlank() ? null : market));
        ranked.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
        Map<String, Object> out = new LinkedHashMap<>();
        if (!market.isBlank()) out.put("market", market.toUpperCase(Locale.ROOT));
        out.put("count", ranked.size());
        out.put("influencers", ranked);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    private void ingestInfluencer(String orgId, JsonNode candidate) {
        try {
            // The handle falls back to username. With neither present, the event key is just
            // "influencer:".
            String handle = candidate.path("handle").asText(candidate.path("username").asText(""));
            eventBus.publish(orgId, "influencer-candidates", "influencer:" + handle,
                    MAPPER.writeValueAsString(candidate));
        } catch (Exception pub) {
            log.warn("Resonance influencer ingest failed: {}", pub.toString());
        }
    }

}
