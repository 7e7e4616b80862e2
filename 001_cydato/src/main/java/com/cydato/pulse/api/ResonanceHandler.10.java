package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ResonanceSubmissionStore store;
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    private final HumanApprovalPlugin humanApproval;
    // ── Human-in-the-loop review ────────────────────────────────────────────
    // Submissions awaiting review are held as PENDING approvals in the HumanApprovalPlugin; approving
    // re-publishes the held payload, rejecting marks the submission REJECTED. Without the plugin the
    // approve/reject endpoints answer 409.

    /** Shared approve/reject: resume (publish) or abort (terminal reject + audit). */
    private void decide(HttpExchange exchange, JwtClaims user, String orgId, String id,
                        boolean approve) throws IOException {
        // The method is checked first, so a wrong verb gets 405 even when approval is disabled.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A disabled approval feature answers 409, not 404, so clients can tell it apart from an
        // unknown submission.
        if (humanApproval == null) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "Human approval is not enabled on this install"));
            return;
        }
        // The lookup is scoped to the caller's org, so an id from another org answers 404.
        java.util.Optional<ResonanceSubmission> sub = store.findById(orgId, id);
        if (sub.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown submission: " + id));
            return;
        }
        // The pending approval for this post — needed both to resolve it and (on approve) to read the
        // frozen draftJson (the exact held payload). Without a pending row the decision is stale.
        String approvalId = pendingApprovalIdFor(id);
        // With no pending row, nothing is resolved and the stored status stays as it was, so
        // repeating an approve or reject on a decided submission is refused here.
        if (approvalId == null) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "No pending approval for submission " + id));
            return;
        }
        String feedback = "";
        // A blank or unparsable body is not an error: feedback stays empty and the decision still
        // goes ahead.
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            if (body != null && !body.isBlank()) {
                feedback = MAPPER.readTree(body).path("feedback").asText("");
            }
        } catch (IOException ignored) {}

        // Resolve the approval row, then act on its result.
        java.util.Map<String, Object> row = humanApproval.resolve(approvalId, approve, user.userId(), feedback);
        long now = System.currentTimeMillis();
        if (approve) {
            // Resume publish: re-publish the held payload (the approval's frozen draftJson) onto
            // reallocation-in, and record APPROVED for audit.
            Object draft = row == null ? null : row.get("draftJson");
            // A missing or blank draft skips the publish, but the submission is still marked
            // APPROVED and audited below.
            if (draft != null && !((String) draft).isBlank()) {
                eventBus.publish(orgId, "reallocation-in", "submission:" + id, (String) draft);
            }
            // The status is written after the publish. If publish throws, the submission is not
            // marked APPROVED and no audit entry is recorded.
            store.updateStatus(orgId, id, "APPROVED", now);
            auditLog.record(user.userId(), "RESONANCE_APPROVED", "id=" + id, true);
        } else {
            store.updateStatus(orgId, id, "REJECTED", now);
            auditLog.record(user.userId(), "RESONANCE_REJECTED", "id=" + id, true);
        }
        // Echo the updated submission with a live derived status (one bounded pass).
        DerivedState derived = reconstructState(orgId, java.util.List.of(id));
        // If the re-read finds nothing, the response falls back to the snapshot taken before the
        // decision.
        ResonanceSubmission updated = store.findById(orgId, id).orElse(sub.get());
        PulseHttpServer.sendJsonResponse(exchange, 200, view(updated, derived));
    }

    /** The id of the PENDING approval mirroring a submission, or null. Matches by the frozen draftJson's
     *  {@code postId} — linear on the bounded pending queue. Null when approval is off or no such pending row. */
    private String pendingApprovalIdFor(String postId) {
        if (humanApproval == null) return null;
        // Only the first 500 pending approvals are scanned, so a submission whose row lies beyond
        // them answers 409 in decide. If several pending rows carry the same postId, the first one
        // listed is the one resolved.
        for (java.util.Map<String, Object> a : humanApproval.listApprovals("pending", 500)) {
            if (postId.equals(draftPostId(a.get("draftJson")))) return (String) a.get("id");
        }
        return null;
    }

    /** The {@code postId} embedded in a held approval's frozen draftJson, or null if absent/malformed. */
    private static String draftPostId(Object draftJson) {
        // Non-string or blank values return null, so rows without a usable draft never match.
        if (!(draftJson instanceof String s) || s.isBlank()) return null;
        try {
            String pid = MAPPER.readTree(s).path("postId").asText("");
            return pid.isBlank() ? null : pid;
        } catch (IOException e) { return null; }
    }

    // ── Analytics ───────────────────────────────────────────────────────────
    // Read-only aggregates recomputed per request from the store and the event log, capped to the
    // most-recent bounded window so a single view cannot scan unboundedly.

    /** Pipeline funnel, platform allocations, and engagement-by-label. */
    void handleAnalytics(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        // The funnel and allocations cover at most these 500 submissions.
        java.util.List<ResonanceSubmission> subs = store.listByOrg(orgId, 500);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());

        // Pipeline funnel — count submissions per fixed-vocabulary status; status derives dynamically
        // from the reconstructed state.
        java.util.Map<String, Integer> funnel = new java.util.LinkedHashMap<>();
        // Every status is pre-seeded at zero so the funnel always lists all ten in this fixed
        // order, even when a count is empty.
        for (String st : new String[]{"SUBMITTED", "SCORED", "OPTIMIZED", "READY", "HELD",
                "AWAITING_APPROVAL", "APPROVED", "ROUTED", "PUBLISHED", "REJECTED"}) funnel.put(st, 0);
        for (ResonanceSubmission s : subs) funnel.merge(effectiveStatus(s, derived), 1, Integer::sum);

        // Platform routing mix, from the derived routes.
        java.util.Map<String, Integer> allocations = new java.util.LinkedHashMap<>();
        // Counts posts by routed platform, only among the submissions listed above.
        for (String plat : derived.routedPlatform().values()) allocations.merge(plat, 1, Integer::sum);

        // Engagement-by-label — average engagement rate & views per platform / per niche, folded from the
        // bounded recent insights-in window.
        java.util.Map<String, double[]> perPlatform = new java.util.LinkedHashMap<>();
        java.util.Map<String, double[]> perNiche = new java.util.LinkedHashMap<>();
        // Insights are not filtered to the listed submissions. They cover whatever the 2000-event
        // window holds, and each payload is unwrapped when nested under "payload".
        for (com.cydato.common.event.StreamEvent ev : recent(orgId, "insights-in")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                // An insight with a blank platform or niche is left out of that grouping only.
                accumulate(perPlatform, n.path("platform").asText(""), n);
                accumulate(perNiche, n.path("niche").asText(""), n);
            } catch (IOException e) { /* skip malformed insight */ }
        }

        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("funnel", funnel);
        out.put("allocations", allocations);
        out.put("byPlatform", engagementRows(perPlatform, "platform", allocations));
        // An empty allocations map means niche rows never carry a "routed" field.
        out.put("byNiche", engagementRows(perNiche, "niche", java.util.Map.of()));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** acc[key] += {count, Σengagement, Σviews}. No-op for a blank key. */
    private static void accumulate(java.util.Map<String, double[]> acc, String key, JsonNode n) {
        if (key == null || key.isBlank()) return;
        // The slots are: [0] event count, [1] sum of engagementRate, [2] sum of views. Missing
        // numbers add 0 but still count as an event.
        double[] a = acc.computeIfAbsent(key, k -> new double[3]);
        a[0] += 1;
        a[1] += n.path("engagementRate").asDouble(0);
        a[2] += n.path("views").asDouble(0);
    }

    /** Render an accumulator as sorted rows (highest avg-engagement first), merging routed counts for the
     *  platform view. Average engagement is the observed mean engagementRate over the sample. */
    private static java.util.List<java.util.Map<String, Object>> engagementRows(
            java.util.Map<String, double[]> acc, String keyName, java.util.Map<String, Integer> allocations) {
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, double[]> e : acc.entrySet()) {
            double[] a = e.getValue();
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put(keyName, e.getKey());
            m.put("engagementEvents", (int) a[0]);
            // For example, three events with rates 0.02, 0.05 and 0.08 give 0.15 / 3 = 0.05. Any
            // entry created by accumulate has a count of at least 1.
            m.put("avgEngagementRate", a[0] == 0 ? 0.0 : a[1] / a[0]);
            // The cast truncates any fractional part of the summed views.
            m.put("totalViews", (long) a[2]);
            if (allocations.containsKey(e.getKey())) m.put("routed", allocations.get(e.getKey()));
            rows.add(m);
        }
        // Rows are sorted in descending order of average. Because List.sort is stable, ties keep
        // the order in which keys were first seen.
        rows.sort((x, y) -> Double.compare(((Number) y.get("avgEngagementRate")).doubleValue(),
                ((Number) x.get("avgEngagementRate")).doubleValue()));
        return rows;
    }

    /** Per-post and per-variant state reconstructed from the event log for the requested ids. */
    private record DerivedState(Map<String, Double> score,
                                Map<String, JsonNode> optimization,
                                Set<String> ready,
                                Set<String> held,
                                Map<String, String> routedPlatform,
                                Set<String> published,
                                Map<String, Map<String, JsonNode>> optimizedBySeg,
                                Map<String, Map<String, String>> routedBySeg,
                                Map<String, Set<String>> publishedBySeg,
                                Map<String, String> media,
                                Map<String, JsonNode> analysis) {
        static final DerivedState EMPTY = new DerivedState(Map.of(), Map.of(), Set.of(), Set.of(),
                Map.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    /** Reconstruct per-post state from a single bounded recent window per derived topic. `published`
     *  checks, for each routed platform, whether a `publish-{platform}-result` event exists. */
    private DerivedState reconstructState(String orgId, java.util.List<String> ids) {
        // With no ids there are no bus reads at all, and every view sees empty state.
        if (ids.isEmpty()) return DerivedState.EMPTY;
        Set<String> wanted = new HashSet<>(ids);
        // Each call reads its own recent window. A post whose events fell outside the 2000 most
        // recent of a topic simply lacks that stage.
        Map<String, JsonNode> scored = indexByPostId(orgId, "posts-scored", wanted);
        Map<String, JsonNode> optimized = indexByPostId(orgId, "posts-optimized", wanted);
        Map<String, JsonNode> ready = indexByPostId(orgId, "ready-to-publish", wanted);
        Map<String, JsonNode> held = indexByPostId(orgId, "held-for-improvement", wanted);
        Map<String, JsonNode> routed = indexByPostId(orgId, "routed-publish", wanted);

        Map<String, Double> score = new LinkedHashMap<>();
        Map<String, String> media = new LinkedHashMap<>();
        Map<String, JsonNode> analysis = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : scored.entrySet()) {
            JsonNode n = e.getValue();
            JsonNode v = n.path("virality").path("viralityScore");
            // A non-numeric viralityScore records no score, so the post is not counted as SCORED
            // on that basis.
            if (v.isNumber()) score.put(e.getKey(), v.asDouble());
            String url = n.path("mediaUrl").asText("");
            if (!url.isBlank()) media.put(e.getKey(), url);
            // Keep the scored node as the analysis source when it carries any of the content or media
            // signals (overallContentScore, hookStrength, thumbStopPower); both analysis views read it.
            if (n.hasNonNull("overallContentScore") || n.hasNonNull("hookStrength")
                    || n.hasNonNull("thumbStopPower")) {
                analysis.put(e.getKey(), n);
            }
        }

        Map<String, String> routedPlatform = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : routed.entrySet()) {
            String plat = e.getValue().path("recommendedPlatform").asText("");
            if (!plat.isBlank()) routedPlatform.put(e.getKey(), plat);
        }

        // Per-segment structures for the multi-variant fan-out. An event with no audienceSegment
        // keys as "general".
        Map<String, Map<String, JsonNode>> optimizedBySeg = indexBySegment(orgId, "posts-optimized", wanted);
        Map<String, Map<String, JsonNode>> routedNodesBySeg = indexBySegment(orgId, "routed-publish", wanted);
        Map<String, Map<String, String>> routedBySeg = new LinkedHashMap<>();
        // Gather every platform that has a routed variant so the per-platform publish-result lookups
        // below (aggregate + per-variant) cover the full fan-out.
        Set<String> platforms = new LinkedHashSet<>(routedPlatform.values());
        for (Map.Entry<String, Map<String, JsonNode>> e : routedNodesBySeg.entrySet()) {
            Map<String, String> perSeg = new LinkedHashMap<>();
            for (Map.Entry<String, JsonNode> s : e.getValue().entrySet()) {
                String plat = s.getValue().path("recommendedPlatform").asText("");
                if (!plat.isBlank()) { perSeg.put(s.getKey(), plat); platforms.add(plat); }
            }
            if (!perSeg.isEmpty()) routedBySeg.put(e.getKey(), perSeg);
        }

        Set<String> published = new HashSet<>();
        Map<String, Set<String>> publishedBySeg = new LinkedHashMap<>();
        for (String plat : platforms) {
            // The topic name is built from the platform string exactly as it appears in the route
            // event.
            Map<String, JsonNode> res = indexByPostId(orgId, "publish-" + plat + "-result", wanted);
            // Aggregate check: the post's routed platform has a result.
            for (Map.Entry<String, String> e : routedPlatform.entrySet()) {
                // A post counts as published only when a result carries its postId on the same
                // platform it was routed to.
                if (plat.equals(e.getValue()) && res.containsKey(e.getKey())) published.add(e.getKey());
            }
            // Per-variant check: a variant's routed platform has a result for its segment.
            Map<String, Map<String, JsonNode>> resSeg =
                    indexBySegment(orgId, "publish-" + plat + "-result", wanted);
            for (Map.Entry<String, Map<String, String>> e : routedBySeg.entrySet()) {
                for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                    // A result event without an audienceSegment matches only the "general"
                    // variant.
                    if (plat.equals(s.getValue()) && resSeg.getOrDefault(e.getKey(), Map.of()).containsKey(s.getKey())) {
                        publishedBySeg.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(s.getKey());
                    }
                }
            }
        }
        return new DerivedState(score, optimized, ready.keySet(), held.keySet(), routedPlatform, published, optimizedBySeg, routedBySeg, publishedBySeg, media, analysis);
    }

    /** Like {@link #indexByPostId} but keyed {@code postId -> audienceSegment -> node} (first wins
     *  per post+segment). Segmentless events index under {@code "general"}. */
    private Map<String, Map<String, JsonNode>> indexBySegment(String orgId, String topic, Set<String> wanted) {
        Map<String, Map<String, JsonNode>> out = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, topic)) {
            try {
                JsonNode n = MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                String postId = n.path("postId").asText("");
                if (postId.isBlank() || !wanted.contains(postId)) continue;
                // An event without audienceSegment is indexed under "general".
                String seg = n.path("audienceSegment").asText("general");
                // putIfAbsent keeps the first event the bus returns for each post and segment
                // pair.
                out.computeIfAbsent(postId, k -> new LinkedHashMap<>()).putIfAbsent(seg, n);
            } catch (IOException e) { /* skip malformed event */ }
        }
        return out;
    }

    /** Index a topic's recent window by {@code postId}, keeping the first node per id. */
    private Map<String, JsonNode> indexByPostId(String orgId, String topic, Set<String> wanted) {
        Map<String, JsonNode> byId = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, topic)) {
            try {
                JsonNode n = MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                String postId = n.path("postId").asText("");
                // The first event returned for a postId wins; later ones for the same id are
                // ignored.
                if (!postId.isBlank() && wanted.contains(postId) && !byId.containsKey(postId)) {
                    byId.put(postId, n);
                }
            } catch (IOException e) { /* skip malformed event */ }
        }
        return byId;
    }

    /** Unwrap the nested {@code payload} object when present, otherwise return the node itself. */
    private static JsonNode payloadOf(JsonNode n) {
        JsonNode p = n.get("payload");
        return (p != null && p.isObject()) ? p : n;
    }

    /** A single bounded recent window for a derived topic; empty when the bus fails. */
    private java.util.List<StreamEvent> recent(String orgId, String topic) {
        try {
            // Any runtime failure of the bus yields an empty window. Views then fall back to
            // earlier statuses instead of failing the request.
            return eventBus.getRecentEvents(orgId, topic, 2000, 0L);
        } catch (RuntimeException e) {
            return java.util.List.of();
        }
    }

    // ── Response view ────────────────────────────────────────────────────────

    /** The single status derivation shared by the list view and the analytics funnel: a terminal REJECTED
     *  wins, then PUBLISHED, ROUTED, APPROVED / AWAITING_APPROVAL, then enrichment progress. Recomputed
     *  per request. */
    private static String effectiveStatus(ResonanceSubmission s, DerivedState d) {
        String id = s.id();
        // A stored REJECTED is checked before any event-derived state, so a later publish or route
        // event never shows a rejected post as live.
        if ("REJECTED".equals(s.status())) return "REJECTED";
        if (d.published().contains(id)) return "PUBLISHED";
        // Routing outranks the stored APPROVED and AWAITING_APPROVAL, so an approved post moves to
        // ROUTED once its route event appears.
        if (d.routedPlatform().containsKey(id)) return "ROUTED";
        if ("APPROVED".equals(s.status())) return "APPROVED";
        if ("AWAITING_APPROVAL".equals(s.status())) return "AWAITING_APPROVAL";
        // When a post is both ready and held, READY wins here.
        if (d.ready().contains(id)) return "READY";
        if (d.held().contains(id)) return "HELD";
        if (d.optimization().containsKey(id)) return "OPTIMIZED";
        if (d.score().containsKey(id)) return "SCORED";
        return "SUBMITTED";
    }

    private Map<String, Object> view(ResonanceSubmission s, DerivedState d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id());
        m.put("creatorId", s.creatorId());
        m.put("niche", s.niche());
        m.put("text", s.text());
        m.put("format", s.format());
        m.put("durationSec", s.durationSec());
        m.put("hashtags", s.hashtags());
        m.put("hasCallToAction", s.hasCta());
        m.put("targetPlatforms", s.targetPlatforms());
        m.put("createdAt", s.createdAt());
        m.put("status", effectiveStatus(s, d));
        m.put("viralityScore", d.score().get(s.id()));
        JsonNode opt = d.optimization().get(s.id());
        m.put("optimization", opt == null ? null : optimizationView(opt));
        m.put("recommendedPlatform", d.routedPlatform().get(s.id()));
        m.put("mediaUrl", d.media().get(s.id()));
        m.put("contentAnalysis", contentAnalysisView(d.analysis().get(s.id())));
        m.put("mediaAnalysis", mediaAnalysisView(d.analysis().get(s.id())));
        m.put("variants", variantsView(s, d));
        return m;
    }

    /** Per-variant projection for the multi-variant fan-out: one entry per audience segment, with its
     *  adapted optimization + chosen platform + per-variant status. Empty when no per-segment
     *  optimization or route exists. */
    private java.util.List<Map<String, Object>> variantsView(ResonanceSubmission s, DerivedState d) {
        String id = s.id();
        // The insertion order lists optimized segments first, then segments that are only routed.
        java.util.LinkedHashSet<String> segs = new java.util.LinkedHashSet<>();
        segs.addAll(d.optimizedBySeg().getOrDefault(id, Map.of()).keySet());
        segs.addAll(d.routedBySeg().getOrDefault(id, Map.of()).keySet());
        // This returns an empty list rather than null, so the response always carries a "variants"
        // array.
        if (segs.isEmpty()) return java.util.List.of();
        java.util.List<Map<String, Object>> out = new java.util.ArrayList<>();
        for (String seg : segs) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("audienceSegment", seg);
            JsonNode vopt = d.optimizedBySeg().getOrDefault(id, Map.of()).get(seg);
            v.put("optimization", vopt == null ? null : optimizationView(vopt));
            String plat = d.routedBySeg().getOrDefault(id, Map.of()).get(seg);
            v.put("recommendedPlatform", plat);
            v.put("status", variantStatus(s, d, seg, plat));
            out.add(v);
        }
        return out;
    }

    /** Per-variant status: published (its result landed on ITS platform) > routed > held/ready (segment-agnostic,
     *  carried by the aggregate decision) > its own optimized > scored. */
    private static String variantStatus(ResonanceSubmission s, DerivedState d, String seg, String plat) {
        String id = s.id();
        Set<String> pub = d.publishedBySeg().getOrDefault(id, Set.of());
        // Only a result for this variant's own segment counts. A result for another segment of the
        // same post does not.
        if (pub.contains(seg)) return "PUBLISHED";
        if (plat != null) return "ROUTED";
        // Held is checked before ready here, the reverse of effectiveStatus, so a variant and its
        // post can report different states.
        if (d.held().contains(id)) return "HELD";
        if (d.ready().contains(id)) return "READY";
        if (d.optimizedBySeg().getOrDefault(id, Map.of()).containsKey(seg)) return "OPTIMIZED";
        // A variant with no other signal reports SCORED, never SUBMITTED, even when no score
        // exists.
        return "SCORED";
    }

    /** The scoring signals surfaced in the content analysis view. */
    private static final String[] ANALYSIS_SIGNALS;

    /** The content analysis projection for the UI: the scored signals + the overall critique. Returns
     *  {@code null} when none of those signals is present, so the view degrades cleanly instead of
     *  rendering empty bars. */
    private static Map<String, Object> contentAnalysisView(JsonNode scored) {
        if (scored == null) return null;
        Map<String, Object> signals = new LinkedHashMap<>();
        for (String sig : ANALYSIS_SIGNALS) {
            if (scored.hasNonNull(sig) && scored.get(sig).isNumber()) {
                signals.put(sig, scored.get(sig).asDouble());
            }
        }
        // The method returns null when no listed signal is numeric, even if a critique is present.
        if (signals.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("signals", signals);
        if (scored.hasNonNull("critique")) m.put("critique", scored.get("critique").asText());
        return m;
    }

    /** The media analysis projection, or {@code null} when no numeric {@code thumbStopPower} is present.
     *  Only present fields are projected (no invented defaults). */
    private static Map<String, Object> mediaAnalysisView(JsonNode scored) {
        // A numeric thumbStopPower is required. The other media fields are optional and are added
        // only when numeric.
        if (scored == null || !scored.hasNonNull("thumbStopPower")
                || !scored.get("thumbStopPower").isNumber()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        if (scored.path("visualAppeal").isNumber()) m.put("visualAppeal", scored.get("visualAppeal").asDouble());
        m.put("thumbStopPower", scored.get("thumbStopPower").asDouble());
        if (scored.path("brandSafety").isNumber()) m.put("brandSafety", scored.get("brandSafety").asDouble());
        if (scored.hasNonNull("visionNote")) m.put("note", scored.get("visionNote").asText());
        return m;
    }

    /** Render an optimized-content node as the human-facing optimization block. */
    private static Map<String, Object> optimizationView(JsonNode node) {
        // This accepts either a node wrapping an "optimization" object or a flat node holding the
        // fields directly.
        JsonNode opt = node.has("optimization") ? node.get("optimization") : node;
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : new String[]{"hook", "hashtags", "bestFormat", "bestTimeUtc", "rationale"}) {
            // convertValue turns each JSON field into plain maps, lists and scalars for the
            // response serializer. A JSON null is kept as a null entry.
            if (opt.has(f)) m.put(f, MAPPER.convertValue(opt.get(f), Object.class));
        }
        return m;
    }

    private static List<String> stringList(JsonNode arr) {
        List<String> out = new ArrayList<>();
        if (arr != null && arr.isArray()) for (JsonNode n : arr) out.add(n.asText());
        return out;
    }

}
