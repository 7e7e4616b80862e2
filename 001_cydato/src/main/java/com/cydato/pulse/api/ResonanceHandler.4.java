package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.HumanApprovalPlugin;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

    /** Optional human-approval registry; used when an autopilot run in execute mode requires approval. */
    private final HumanApprovalPlugin humanApproval;

    /** Optional channel actuator. When set, approved autopilot actions are applied through it;
     *  when null they are published on the "growth-actions" stream instead. */
    private volatile ChannelActuator channelActuator;

    // ── Growth insight / diagnosis ──────────────
    // Diagnose what is driving growth across the connected channels from paid ad-insights, and
    // surface ROAS movements of at least 15%. Compares the most recent window to the prior equal
    // window. Deterministic (no LLM).
    Map<String, Object> growthDiagnosis(String orgId, String niche, int windowDays) {
        long now = System.currentTimeMillis();
        long win = windowDays * 86_400_000L;
        long recentFrom = now - win;
        long priorFrom = now - 2 * win;

        Map<String, double[]> full = new LinkedHashMap<>();    // all events → best / worst
        Map<String, double[]> recent = new LinkedHashMap<>();
        Map<String, double[]> prior = new LinkedHashMap<>();
        Map<String, String> kind = new LinkedHashMap<>();

        for (var ev : recent(orgId, "ad-insights")) {
            try {
                var n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                if (niche != null && !niche.isBlank() && !niche.equals(n.path("niche").asText(""))) continue;
                String[] c = channelOf(n);
                if (c == null) continue;
                String id = c[0];
                double spend = n.path("spend").asDouble(0), revenue = n.path("revenue").asDouble(0);
                if (spend < 0 || revenue < 0) continue;
                kind.putIfAbsent(id, c[1]);
                bump(full, id, spend, revenue);
                long ts = ev.getTimestampEpochMillis();
                if (ts >= recentFrom) bump(recent, id, spend, revenue);
                else if (ts >= priorFrom) bump(prior, id, spend, revenue);
            } catch (IOException ignored) {}
        }
        if (full.isEmpty()) {
            return Map.of("summary", "Pas encore de données de canal — connectez vos canaux et laissez la dépense/le revenu remonter.",
                "findings", java.util.List.of());
        }

        // Best / worst channel overall (need spend > 0).
        String best = null, worst = null; double bestRoas = -1, worstRoas = Double.MAX_VALUE;
        for (var e : full.entrySet()) {
            double r = channelRoas(new double[]{e.getValue()[0], e.getValue()[1], 0});
            if (e.getValue()[0] <= 0) continue;  // no spend → it can't be "worst performing"
            if (r > bestRoas) { bestRoas = r; best = e.getKey(); }
            if (r < worstRoas) { worstRoas = r; worst = e.getKey(); }
        }

        // Per-channel change findings recent vs prior.
        List<Map<String, Object>> findings = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>(recent.keySet());
        seen.addAll(prior.keySet());
        for (String id : seen) {
            double rr = recent.containsKey(id) ? channelRoas(new double[]{recent.get(id)[0], recent.get(id)[1], 0}) : 0;
            double rp = prior.containsKey(id) ? channelRoas(new double[]{prior.get(id)[0], prior.get(id)[1], 0}) : 0;
            boolean quiet = prior.containsKey(id) && prior.get(id)[0] > 0 && (!recent.containsKey(id) || recent.get(id)[0] <= 0);
            if (quiet) {
                findings.add(finding(id, kind, "went_quiet", 0, "actif la période précédente, plus de dépense récemment"));
                continue;
            }
            if (rp > 0 && recent.containsKey(id)) {
                double pct = (rr - rp) / rp;
                if (Math.abs(pct) >= 0.15) {
                    findings.add(finding(id, kind, pct >= 0 ? "roas_up" : "roas_down", round2(pct),
                        "ROAS " + round2(rp) + "x → " + round2(rr) + "x"));
                }
            }
        }

        StringBuilder s = new StringBuilder();
        if (best != null) s.append("Meilleur canal : ").append(best).append(" (")
            .append(round2(bestRoas)).append("x). ");
        if (worst != null && !worst.equals(best))
            s.append("À surveiller : ").append(worst).append(" (").append(round2(worstRoas)).append("x). ");
        for (var f : findings) {
            String ch = String.valueOf(f.get("channel"));
            switch (String.valueOf(f.get("type"))) {
                case "roas_up" -> s.append("Le ROAS ").append(ch).append(" a progressé de ")
                    .append(Math.round(((double) f.get("changePct")) * 100)).append("%. ");
                case "roas_down" -> s.append("Le ROAS ").append(ch).append(" a baissé de ")
                    .append(Math.round(Math.abs((double) f.get("changePct")) * 100)).append("%. ");
                case "went_quiet" -> s.append(ch).append(" a cessé de produire de la dépense. ");
                default -> {}
            }
        }
        if (findings.isEmpty()) s.append("Aucun mouvement significatif sur la fenêtre.");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("windowDays", windowDays);
        if (best != null) out.put("bestChannel", Map.of("channel", best, "kind", kind.getOrDefault(best, "network"), "roas", round2(bestRoas)));
        if (worst != null) out.put("worstChannel", Map.of("channel", worst, "kind", kind.getOrDefault(worst, "network"), "roas", round2(worstRoas)));
        out.put("findings", findings);
        out.put("summary", s.toString().trim());
        return out;
    }

    private static void bump(Map<String, double[]> m, String id, double spend, double revenue) {
        double[] a = m.computeIfAbsent(id, x -> new double[2]);
        a[0] += spend; a[1] += revenue;
    }

    private static Map<String, Object> finding(String channel, Map<String, String> kind, String type, double changePct, String detail) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("channel", channel); f.put("kind", kind.getOrDefault(channel, "network"));
        f.put("type", type); f.put("changePct", changePct); f.put("detail", detail); return f;
    }

    // ── Growth Autopilot ─────
    // Per-org autopilot config is persisted as events on the stream "growth-autopilot" (newest
    // updatedAt wins); each run is recorded on "growth-autopilot-runs" (newest ranAt is the last run).

    private static final Map<String, Object> AUTOPILOT_DEFAULTS = new LinkedHashMap<>();
    //  mode       recommend | execute
    //  budget     total budget to allocate (0 → use the paid-funnel budget)
    //  niche      optional niche scope
    //  goal       free-text growth goal stored alongside the plan
    //  minRoas    only start/raise channels whose ROAS ≥ this (0 = no floor)
    //  maxRaiseShare  cap on a single channel's share raise per run
    //  requireApproval  when mode=execute, route actions through human approval instead of applying directly
    static {
        AUTOPILOT_DEFAULTS.put("enabled", false);
        AUTOPILOT_DEFAULTS.put("mode", "recommend");
        AUTOPILOT_DEFAULTS.put("budget", 0.0);
        AUTOPILOT_DEFAULTS.put("niche", "");
        AUTOPILOT_DEFAULTS.put("goal", "");
        AUTOPILOT_DEFAULTS.put("minRoas", 0.0);
        AUTOPILOT_DEFAULTS.put("maxRaiseShare", 0.25);
        AUTOPILOT_DEFAULTS.put("requireApproval", true);
    }

    private static final long HEALTH_FRESH_WINDOW_MS = 86_400_000L;

    /** Default brand settings. */
    private static final Map<String, String> BRAND_DEFAULTS = new LinkedHashMap<>();
    static {
        BRAND_DEFAULTS.put("brandName", "Resonance");
        BRAND_DEFAULTS.put("productName", "Resonance");
        BRAND_DEFAULTS.put("logoUrl", "");
        BRAND_DEFAULTS.put("primaryColor", "#6D28D9");
        BRAND_DEFAULTS.put("accentColor", "#22D3EE");
        BRAND_DEFAULTS.put("supportEmail", "");
        BRAND_DEFAULTS.put("websiteUrl", "");
        BRAND_DEFAULTS.put("footerText", "");
    }

    private static final String[] BRAND_PROMPT_FIELDS = {"brandName", "productName", "supportEmail", "websiteUrl"};

    private static final String[] ANALYSIS_SIGNALS = {"hookStrength", "emotionalArousal", "clarity", "novelty", "relatability",
        "trendFit", "ctaStrength", "shareability", "storytelling", "controversy", "timeliness", "authenticity",
        "visualAppeal", "overallContentScore"};

    /** GET returns the autopilot config and last run; PUT updates the config. */
    void handleAutopilot(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("PUT".equalsIgnoreCase(method)) {
            JsonNode req;
            try {
                req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
            } catch (IOException bad) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
                return;
            }
            Map<String, Object> cfg = loadAutopilotConfig(orgId);
            if (req.has("enabled")) cfg.put("enabled", req.path("enabled").asBoolean(false));
            if (req.has("mode")) cfg.put("mode", "execute".equals(req.path("mode").asText()) ? "execute" : "recommend");
            if (req.has("budget")) cfg.put("budget", req.path("budget").asDouble(0.0));
            if (req.has("niche")) cfg.put("niche", req.path("niche").asText(""));
            if (req.has("goal")) cfg.put("goal", req.path("goal").asText(""));
            if (req.has("minRoas")) cfg.put("minRoas", req.path("minRoas").asDouble(0.0));
            if (req.has("maxRaiseShare")) cfg.put("maxRaiseShare", req.path("maxRaiseShare").asDouble(0.25));
            if (req.has("requireApproval")) cfg.put("requireApproval", req.path("requireApproval").asBoolean(true));
            ObjectNode rec = (ObjectNode) MAPPER.valueToTree(cfg);
            rec.put("updatedAt", nextConfigVersion());
            try {
                eventBus.publish(orgId, "growth-autopilot", "config", MAPPER.writeValueAsString(rec));
            } catch (Exception pub) {
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not save autopilot config"));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AUTOPILOT_CONFIG",
                "org=" + orgId + " enabled=" + cfg.get("enabled") + " mode=" + cfg.get("mode"), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, autopilotState(orgId));
            return;
        }
        if (!"GET".equalsIgnoreCase(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, autopilotState(orgId));
    }

    private Map<String, Object> autopilotState(String orgId) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("config", loadAutopilotConfig(orgId));
        Map<String, Object> last = lastAutopilotRun(orgId);
        if (last != null) out.put("lastRun", last);
        return out;
    }

    /**
     * Runs one autopilot pass for the org: filters the growth allocation's actions by the config,
     * collects creative actions, and depending on mode and approval either records them, submits
     * them for human approval, or applies them. Returns the run record, or null when the autopilot
     * is disabled, has no budget, or the allocation is inactive.
     */
    Map<String, Object> runAutopilot(String orgId) {
        Map<String, Object> cfg = loadAutopilotConfig(orgId);
        if (!Boolean.TRUE.equals(cfg.get("enabled"))) return null;
        String niche = String.valueOf(cfg.getOrDefault("niche", ""));
        if (niche.isBlank()) niche = null;
        double budget = ((Number) cfg.getOrDefault("budget", 0)).doubleValue();
        if (budget <= 0) {
            Map<String, Object> funnel = activePaidFunnel(orgId);
            if (funnel != null) budget = MAPPER.valueToTree(funnel).path("settings").path("totalBudget").asDouble(0.0);
        }
        if (budget <= 0) return null;
        double minRoas = ((Number) cfg.getOrDefault("minRoas", 0)).doubleValue();
        double maxRaise = ((Number) cfg.getOrDefault("maxRaiseShare", 0.25)).doubleValue();
        String mode = String.valueOf(cfg.getOrDefault("mode", "recommend"));

        Map<String, Object> alloc = growthAllocation(orgId, niche, budget);
        if (!Boolean.TRUE.equals(alloc.get("active"))) return null;

        List<Map<String, Object>> applied = new ArrayList<>();
        List<Map<String, Object>> skipped = new ArrayList<>();
        List<Map<String, Object>> actions = (List<Map<String, Object>>) alloc.getOrDefault("actions", List.of());
        for (var act : actions) {
            String action = String.valueOf(act.get("action"));
            double roas = ((Number) act.getOrDefault("roas", 0)).doubleValue();
            double delta = ((Number) act.getOrDefault("deltaShare", 0)).doubleValue();
            // Only start/raise actions are subject to the ROAS floor and the raise cap.
            if (!"start".equals(action) && !"raise".equals(action)) {
                applied.add(new LinkedHashMap<>(act));
                continue;
            }
            if (roas < minRoas) {
                skipped.add(reason(act, "below minRoas (" + round2(roas) + " < " + round2(minRoas) + ")"));
                continue;
            }
            Map<String, Object> a = new LinkedHashMap<>(act);
            a.put("cappedDeltaShare", round2(Math.min(delta, maxRaise)));
            applied.add(a);
        }

        List<Map<String, Object>> creativeActions = new ArrayList<>();
        Map<String, Object> creativeRank = creativeRanking(orgId, niche, null, budget);
        if (Boolean.TRUE.equals(creativeRank.get("active"))) {
            List<Map<String, Object>> ca = (List<Map<String, Object>>) creativeRank.getOrDefault("actions", List.of());
            for (var a : ca) creativeActions.add(new LinkedHashMap<>(a));
        }

        boolean requireApproval = !Boolean.FALSE.equals(cfg.get("requireApproval"));
        String execution = "recommend";
        if ("execute".equals(mode)) {
            if (requireApproval) {
                execution = "pending_approval";
                for (var a : applied) a.put("execution", "pending_approval");
                for (var a : creativeActions) a.put("execution", "pending_approval");
                if (humanApproval != null && (!applied.isEmpty() || !creativeActions.isEmpty())) {
                    try {
                        humanApproval.requestApproval(MAPPER.writeValueAsString(Map.of("goal",
                                cfg.getOrDefault("goal", ""), "budgetActions", applied, "creativeActions",
                                creativeActions)), null, null, null,
                            "Growth Autopilot: approve " + (applied.size() + creativeActions.size()) + " action(s)");
                    } catch (Exception ignored) {}
                }
            } else {
                execution = "executed";
                ChannelActuator actuator = channelActuator;
                for (var a : creativeActions) {
                    String creativeId = String.valueOf(a.get("creative"));
                    String status;
                    if (actuator != null) {
                        try {
                            status = actuator.apply(orgId, creativeId, "creative", String.valueOf(a.get("action")),
                                ((Number) a.getOrDefault("toBudget", 0)).doubleValue());
                        } catch (RuntimeException e) {
                            status = "failed:" + e.getMessage();
                        }
                    } else {
                        try {
                            eventBus.publish(orgId, "growth-actions", "creative:" + creativeId, MAPPER.writeValueAsString(a));
                            status = "emitted";
                        } catch (Exception e) {
                            status = "failed:emit";
                        }
                    }
                    a.put("execution", status == null ? "unknown" : status);
                }
                for (var a : applied) {
                    String channel = String.valueOf(a.get("channel"));
                    String status;
                    if (actuator != null) {
                        try {
                            status = actuator.apply(orgId, channel, String.valueOf(a.get("kind")),
                                String.valueOf(a.get("action")),
                                ((Number) a.getOrDefault("toBudget", 0)).doubleValue());
                        } catch (RuntimeException e) {
                            status = "failed:" + e.getMessage();
                        }
                    } else {
                        try {
                            eventBus.publish(orgId, "growth-actions", "action:" + channel, MAPPER.writeValueAsString(a));
                            status = "emitted";
                        } catch (Exception e) {
                            status = "failed:emit";
                        }
                    }
                    a.put("execution", status == null ? "unknown" : status);
                }
            }
        }

        Map<String, Object> run = new LinkedHashMap<>();
        run.put("ranAt", nextConfigVersion());
        run.put("mode", mode);
        run.put("execution", execution);
        run.put("goal", cfg.getOrDefault("goal", ""));
        run.put("budget", budget);
        run.put("applied", applied);
        run.put("skipped", skipped);
        run.put("creativeActions", creativeActions);
        run.put("projectedRoas", alloc.getOrDefault("projectedRoas", 0));
        try {
            eventBus.publish(orgId, "growth-autopilot-runs", "run", MAPPER.writeValueAsString(run));
        } catch (Exception pub) {
            log.warn("Resonance autopilot run record failed for org {}: {}", orgId, pub.toString());
        }
        return run;
    }

    /** Copy of the action annotated with why it was skipped. */
    private static Map<String, Object> reason(Map<String, Object> act, String why) {
        Map<String, Object> s = new LinkedHashMap<>(act);
        s.put("skippedReason", why);
        return s;
    }

    /** Defaults overlaid with the known keys of the config event with the newest updatedAt. */
    private Map<String, Object> loadAutopilotConfig(String orgId) {
        Map<String, Object> cfg = new LinkedHashMap<>(AUTOPILOT_DEFAULTS);
        long newest = -1L;
        for (var ev : recent(orgId, "growth-autopilot")) {
            try {
                var n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                long ts = n.path("updatedAt").asLong(0L);
                if (ts < newest) continue;
                newest = ts;
                for (String k : AUTOPILOT_DEFAULTS.keySet()) {
                    if (n.has(k)) cfg.put(k, MAPPER.convertValue(n.get(k), Object.class));
                }
            } catch (IOException ignored) {}
        }
        return cfg;
    }

    /** The run record with the newest ranAt, or null when none exists. */
    private Map<String, Object> lastAutopilotRun(String orgId) {
        Map<String, Object> latest = null;
        long newest = -1L;
        for (var ev : recent(orgId, "growth-autopilot-runs")) {
            try {
                var n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                long ts = n.path("ranAt").asLong(0L);
                if (ts < newest) continue;
                newest = ts;
                latest = MAPPER.convertValue(n, Map.class);
            } catch (IOException ignored) {}
        }
        return latest;
    }
}
