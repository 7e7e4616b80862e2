package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.resonance.ResonanceSubmission;
import com.cydato.pulse.resonance.ResonanceSubmissionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoints under {@code /api/resonance/*}: digest, AI providers, pipeline
 * configs and branding.
 *
 * <p>State is event-sourced: every write is published as an event on a
 * Resonance topic and reconstructed on read (newest {@code updatedAt} wins).</p>
 */
@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ResonanceSubmissionStore store;
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    // Monotonic updatedAt for config/brand writes. Wall-clock millis alone
    // can collide (sub-ms appends), and a tie makes readers' "newest wins"
    // pick whichever topic event arrived later instead of the later write.
    // Anchored at construction time so versions stay millis-scale.
    private final java.util.concurrent.atomic.AtomicLong configVersion =
            new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    private long nextConfigVersion() {
        // Strictly increasing even within one millisecond or after the clock steps back. For
        // example, prev=1000 and now=1000 gives 1001, and prev=1001 and now=900 gives 1002. Every
        // write stamped here therefore sorts after all earlier writes from this instance.
        return configVersion.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
    }

    /** Optional live deps; {@code null} when not wired, which the handlers below tolerate. */
    private volatile PipelineProvisioner provisioner;
    private volatile PluginConnectivity pluginConnectivity;

    /** Every brand field this handler reads/writes, with its default. */
    private static final Map<String, String> BRAND_DEFAULTS;

    /** State folded from an org's submission events. */
    private record DerivedState(Map<String, Double> score, Map<String, JsonNode> optimization, Set<String> ready,
            Set<String> held, Map<String, String> routedPlatform, Set<String> published,
            Map<String, Map<String, JsonNode>> optimizedBySeg, Map<String, Map<String, String>> routedBySeg,
            Map<String, Set<String>> publishedBySeg, Map<String, String> media, Map<String, JsonNode> analysis) {
        /**
         * Immutable empty collections; a caller must copy before adding to any of them.
         */
        static final DerivedState EMPTY = new DerivedState(Map.of(), Map.of(), Set.of(), Set.of(), Map.of(), Set.of(),
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    void handleDigest(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        // At most 2000 submissions feed the derived state, so postsPublished counts only within
        // that window.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 2000);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());
        int published = derived.published().size();

        Map<String, Object> topPost = topPostByVirality(orgId);

        double adsSpend = 0, adsRevenue = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                // Payloads that fail to parse are skipped. A missing spend or revenue field counts
                // as 0.
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                adsSpend += n.path("spend").asDouble(0);
                adsRevenue += n.path("revenue").asDouble(0);
            } catch (IOException ignored) {}
        }
        // Rounded to two decimals. Revenue 250 on spend 100 gives 2.5, and revenue 1 on spend 3
        // gives 0.33. Zero spend yields 0.0 instead of dividing by zero.
        double roas = adsSpend > 0 ? Math.round((adsRevenue / adsSpend) * 100.0) / 100.0 : 0.0;

        // A set, so the digest counts distinct handles; blank handles are left out.
        Set<String> influencers = new java.util.HashSet<>();
        for (StreamEvent ev : recent(orgId, "influencer-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                String h = n.path("handle").asText("");
                if (!h.isBlank()) influencers.add(h);
            } catch (IOException ignored) {}
        }

        Map<String, Object> health = healthSnapshot(orgId);
        String overall = String.valueOf(health.get("overall"));
        String brandName = String.valueOf(loadBrand(orgId).getOrDefault("brandName", "Resonance"));

        StringBuilder summary = new StringBuilder();
        // Example summary: "1 post published, $120.5 ad spend at 2.5x ROAS, 3 influencers
        // discovered. Pipelines: healthy (2 active)."
        summary.append(published).append(published == 1 ? " post" : " posts").append(" published");
        if (adsSpend > 0) {
            // The spend and influencer clauses appear only when non-zero; posts and pipelines are
            // always reported.
            summary.append(", $").append(round2(adsSpend)).append(" ad spend at ").append(roas).append("x ROAS");
        }
        if (!influencers.isEmpty()) {
            summary.append(", ").append(influencers.size()).append(influencers.size() == 1 ? " influencer" : " influencers").append(" discovered");
        }
        summary.append(". Pipelines: ").append(overall).append(" (").append(health.get("activeCount")).append(" active).");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("brandName", brandName);
        out.put("generatedAt", System.currentTimeMillis());
        out.put("postsPublished", published);
        if (topPost != null) out.put("topPost", topPost);
        out.put("adsSpend", round2(adsSpend));
        out.put("adsRevenue", round2(adsRevenue));
        out.put("adsRoas", roas);
        out.put("influencersDiscovered", influencers.size());
        out.put("pipelineHealth", overall);
        out.put("activePipelines", health.get("activeCount"));
        out.put("summary", summary.toString());
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    private Map<String, Object> topPostByVirality(String orgId) {
        Map<String, Object> best = null;
        // Starting at -1 lets any score of -1 or above win. The strict comparison keeps the first
        // post read on ties.
        double bestScore = -1;
        for (StreamEvent ev : recent(orgId, "posts-scored")) {
            try {
                JsonNode n = MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                JsonNode v = n.path("virality").path("viralityScore");
                // Posts with a missing or non-numeric viralityScore never qualify. With none left,
                // the method returns null and the digest omits topPost.
                if (!v.isNumber()) continue;
                double score = v.asDouble();
                if (score > bestScore) {
                    bestScore = score;
                    String text = n.path("text").asText("");
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("postId", n.path("postId").asText(""));
                    p.put("viralityScore", Math.round(score * 100.0) / 100.0);
                    p.put("niche", n.path("niche").asText(""));
                    // Text longer than 100 characters is cut to its first 100 followed by "…";
                    // shorter text is kept whole.
                    p.put("snippet", text.length() > 100 ? text.substring(0, 100) + "…" : text);
                    best = p;
                }
            } catch (IOException ignored) {}
        }
        return best;
    }

    /** True when any LLM provider is connected, or when no connectivity probe
     *  is wired (fails open). */
    private boolean anyLlmConnected(PluginConnectivity conn) {
        if (conn == null) return true;
        for (String pid : ResonancePipelineCatalog.LLM_PROVIDERS) {
            if (conn.isConnected(pid)) return true;
        }
        return false;
    }

    /**
     * Readiness of a pipeline type: each plugin it requires is checked for a
     * connection, with all LLM providers collapsed into ONE {@code llm}
     * requirement that is met when any of them is connected. Unmet
     * requirements are listed under {@code missing}.
     */
    Map<String, Object> evaluateReadiness(String type, PluginConnectivity conn) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        boolean ready = true;
        boolean llmHandled = false;
        for (String pid : ResonancePipelineCatalog.requiredPlugins(type)) {
            if (ResonancePipelineCatalog.isLlmProvider(pid)) {
                // Only the first LLM provider in requiredPlugins produces a row; later ones are
                // skipped. missing therefore lists "llm" at most once.
                if (llmHandled) continue; // collapse all LLM providers into one row
                llmHandled = true;
                boolean connected = anyLlmConnected(conn);
                Map<String, Object> info = new LinkedHashMap<>(ResonancePipelineCatalog.llmRequirementInfo());
                info.put("connected", connected);
                rows.add(info);
                if (!connected) { ready = false; missing.add("llm"); }
                continue;
            }
            // No probe wired means every plugin counts as connected, matching anyLlmConnected.
            boolean connected = conn == null || conn.isConnected(pid);
            Map<String, Object> info = new LinkedHashMap<>(ResonancePipelineCatalog.pluginInfo(pid));
            info.put("connected", connected);
            rows.add(info);
            if (!connected) { ready = false; missing.add(pid); }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ready", ready);
        out.put("requiredPlugins", rows);
        out.put("missing", missing);
        return out;
    }

    private static Map<String, Object> step(String key, String label, boolean done, Map<String, Object> detail) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("key", key); s.put("label", label); s.put("done", done); s.put("detail", detail);
        return s;
    }

    void handleAiProviders(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read once so every row in this response uses the same connectivity probe.
        PluginConnectivity conn = pluginConnectivity;
        List<Map<String, Object>> providers = new ArrayList<>();
        for (Map<String, Object> p : ResonancePipelineCatalog.llmProviders()) {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("connected", conn == null || conn.isConnected(String.valueOf(p.get("pluginId"))));
            providers.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("defaultProvider", "ollama");
        out.put("note", "Ollama tourne en local, sans coût par token, et c'est l'option par défaut. "
                + "Les modèles cloud (OpenAI, Anthropic, Google) sont facturés au token — des coûts "
                + "d'usage supplémentaires s'appliquent dès que vous en connectez et utilisez un.");
        out.put("providers", providers);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    void handleConfigCatalog(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("pipelines", ResonancePipelineCatalog.catalog()));
    }

    /** GET lists configs; POST creates a draft config. */
    void handleConfigPipelines(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        if ("GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("pipelines", new ArrayList<>(loadConfigs(orgId).values())));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
        catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }

        String type = req.path("type").asText("");
        if (!ResonancePipelineCatalog.types().contains(type)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "type must be one of " + ResonancePipelineCatalog.types()));
            return;
        }
        String name = req.path("name").asText(type);
        // A config with the same type and name already exists → 409 with its
        // id instead of creating a duplicate.
        for (Map<String, Object> ex : loadConfigs(orgId).values()) {
            // Matches on type and name together. Since name defaults to the type, a second unnamed
            // POST of the same type returns 409.
            if (type.equals(ex.get("type")) && name.equals(ex.get("name"))) {
                PulseHttpServer.sendJsonResponse(exchange, 409,
                        Map.of("error", "A '" + type + "' pipeline named '" + name + "' already exists",
                                "id", String.valueOf(ex.get("id"))));
                return;
            }
        }
        ObjectNode cfg = MAPPER.createObjectNode();
        cfg.put("id", UUID.randomUUID().toString());
        cfg.put("type", type);
        cfg.put("name", name);
        // Settings are stored exactly as sent; an absent field becomes an empty object.
        cfg.set("settings", req.has("settings") ? req.get("settings") : MAPPER.createObjectNode());
        cfg.put("status", "draft");
        cfg.put("updatedAt", nextConfigVersion());
        saveConfig(orgId, cfg);
        auditLog.record(user.userId(), "RESONANCE_CONFIG_CREATE", "type=" + type, true);
        // New configs always start as draft; activation goes through POST {id}/activate.
        PulseHttpServer.sendJsonResponse(exchange, 201, MAPPER.convertValue(cfg, java.util.Map.class));
    }

    /** GET/PUT/DELETE one config; GET {id}/readiness probes its dependencies;
     *  POST {id}/activate flips it to active (deploying a pipeline through the
     *  provisioner when it has none yet), POST {id}/pause deactivates its
     *  pipeline and keeps the config. */
    void handleConfigPipelineItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        // Splits the path after the prefix at the first slash. "abc/activate" gives id "abc" and
        // action "activate", while "abc" gives action "". Everything after the first slash is the
        // action, so "abc/x/y" gives action "x/y", which falls through to 405.
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/config/pipelines/".length());
        String id = tail;
        String action = "";
        int slash = tail.indexOf('/');
        if (slash >= 0) { id = tail.substring(0, slash); action = tail.substring(slash + 1); }
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing config id"));
            return;
        }
        Map<String, Map<String, Object>> configs = loadConfigs(orgId);
        Map<String, Object> existing = configs.get(id);
        if (existing == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown config: " + id));
            return;
        }
        String method = exchange.getRequestMethod();
        // ── activate / pause ────────────────────────────────────────────────
        if ("POST".equalsIgnoreCase(method) && (action.equals("activate") || action.equals("pause"))) {
            ObjectNode cfg = MAPPER.valueToTree(existing);
            boolean activating = action.equals("activate");
            // The volatile field is read once, so the whole request sees the same provisioner even
            // if it is rewired meanwhile.
            PipelineProvisioner p = provisioner;
            if (activating) {
                // Deploys only when the config has no pipelineId yet. Re-activating an active
                // config keeps its pipeline. With no provisioner wired, only the status flips.
                if (p != null && !cfg.has("pipelineId")) {
                    try {
                        String type = cfg.path("type").asText("");
                        JsonNode settings = cfg.has("settings") ? cfg.get("settings") : MAPPER.createObjectNode();
                        settings = withBrand(settings, orgId);
                        String pipelineId = p.activate(type, cfg.path("name").asText(type), settings, user);
                        // A null or blank id from the provisioner still leaves the config saved as
                        // active, just without a pipelineId.
                        if (pipelineId != null && !pipelineId.isBlank()) cfg.put("pipelineId", pipelineId);
                    } catch (RuntimeException deployFail) {
                        // Surface the deploy failure instead of flipping the
                        // config to 'active'; nothing is saved.
                        log.warn("Resonance config activate: pipeline deploy failed for {}: {}", id, deployFail.toString());
                        // Returns before status or updatedAt change, so the config stays as it
                        // was.
                        PulseHttpServer.sendJsonResponse(exchange, 502,
                                Map.of("error", "Could not deploy the pipeline: " + deployFail.getMessage()));
                        return;
                    }
                }
            } else { // pause
                if (p != null && cfg.has("pipelineId")) {
                    try { p.deactivate(cfg.path("pipelineId").asText(""), user); }
                    catch (RuntimeException ignored) { /* deactivate failure is non-fatal for config state */ }
                    // The pipelineId is dropped even when deactivate threw. The next activate then
                    // deploys a new pipeline rather than reusing the old one.
                    cfg.remove("pipelineId");
                }
            }
            cfg.put("status", activating ? "active" : "paused");
            cfg.put("updatedAt", nextConfigVersion());
            saveConfig(orgId, cfg);
            // The audit action is derived from the path, giving RESONANCE_CONFIG_ACTIVATE or
            // RESONANCE_CONFIG_PAUSE.
            auditLog.record(user.userId(), "RESONANCE_CONFIG_" + action.toUpperCase(Locale.ROOT),
                    "id=" + id + (cfg.has("pipelineId") ? " pipeline=" + cfg.path("pipelineId").asText() : ""), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, MAPPER.convertValue(cfg, java.util.Map.class));
            return;
        }
        // ── readiness (live dependency probe) ───────────────────────────────
        if ("GET".equalsIgnoreCase(method) && action.equals("readiness")) {
            String type = String.valueOf(existing.get("type"));
            PulseHttpServer.sendJsonResponse(exchange, 200, evaluateReadiness(type, pluginConnectivity));
            return;
        }
        // ── get / update / delete ───────────────────────────────────────────
        if ("GET".equalsIgnoreCase(method)) { PulseHttpServer.sendJsonResponse(exchange, 200, existing); return; }
        if ("PUT".equalsIgnoreCase(method)) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            ObjectNode cfg = MAPPER.valueToTree(existing);
            // Only name, settings and status can change; id, type and pipelineId carry over
            // unchanged. A status set here is written as given, and the provisioner is not called.
            if (req.has("name")) cfg.put("name", req.path("name").asText());
            if (req.has("settings")) cfg.set("settings", req.get("settings"));
            if (req.has("status")) cfg.put("status", req.path("status").asText());
            cfg.put("updatedAt", nextConfigVersion());
            saveConfig(orgId, cfg);
            PulseHttpServer.sendJsonResponse(exchange, 200, MAPPER.convertValue(cfg, java.util.Map.class));
            return;
        }
        if ("DELETE".equalsIgnoreCase(method)) {
            // Tombstone = a config event with deleted:true; reconstruction drops the id.
            ObjectNode tomb = MAPPER.valueToTree(existing);
            // Deactivate the live pipeline first, best-effort: the tombstone
            // lands regardless and a teardown failure is ignored.
            PipelineProvisioner p = provisioner;
            // The pipeline is torn down before the tombstone is published. A throw from deactivate
            // is swallowed, so the delete always completes.
            if (p != null && tomb.has("pipelineId")) {
                try { p.deactivate(tomb.path("pipelineId").asText(""), user); }
                catch (RuntimeException ignored) {}
            }
            // The tombstone carries every field of the last state plus deleted:true, under the
            // same id and so the same event key.
            tomb.put("deleted", true);
            tomb.put("updatedAt", nextConfigVersion());
            saveConfig(orgId, tomb);
            auditLog.record(user.userId(), "RESONANCE_CONFIG_DELETE", "id=" + id, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("id", id, "deleted", true));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    private Map<String, Map<String, Object>> loadConfigs(String orgId) {
        // Tracks the winning updatedAt per id separately from the state map, so tombstoned ids
        // still block older events.
        Map<String, long[]> seenAt = new LinkedHashMap<>();
        Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
        Set<String> deleted = new HashSet<>();
        for (StreamEvent ev : recent(orgId, "resonance-pipeline-config")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                String id = n.path("id").asText("");
                if (id.isBlank()) continue;
                long ts = n.path("updatedAt").asLong(0);
                long[] prev = seenAt.get(id);
                // Only strictly older events are skipped, so on an equal updatedAt the event read
                // later from recent() wins. An event without updatedAt reads as 0 and loses to any
                // stamped event for the same id.
                if (prev != null && ts < prev[0]) continue;
                seenAt.put(id, new long[] { ts });
                // The newest event decides: a tombstone hides the id, and a later non-deleted
                // event with an equal or greater updatedAt brings it back. The result holds only
                // ids whose winning event is not a tombstone.
                if (n.path("deleted").asBoolean(false)) { deleted.add(id); latest.remove(id); continue; }
                deleted.remove(id);
                latest.put(id, MAPPER.convertValue(n, java.util.Map.class));
            } catch (IOException ignored) {}
        }
        for (String d : deleted) latest.remove(d);
        return latest;
    }

    /**
     * A publish failure is only logged. Callers still answer 200/201 with the record they built,
     * unlike handleBrand, which answers 502.
     */
    private void saveConfig(String orgId, JsonNode cfg) {
        try {
            // Events are keyed "config:<id>", so all writes for one config share a key.
            eventBus.publish(orgId, "resonance-pipeline-config", "config:" + cfg.path("id").asText(""), MAPPER.writeValueAsString(cfg));
        } catch (Exception pub) {
            log.warn("Resonance config save failed: {}", pub.toString());
        }
    }

    // ---- branding ----------------------------------------------------------

    /**
     * GET returns the org's brand (every field defaulted when unset); PUT
     * upserts the supplied fields and returns the merged record. The record
     * carries a stable id so newest-wins event-sourced reconstruction
     * behaves like a row update.
     */
    void handleBrand(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("GET".equalsIgnoreCase(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 200, loadBrand(orgId));
            return;
        }
        if (!"PUT".equalsIgnoreCase(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JsonNode req;
        try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
        catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }

        Map<String, Object> current = loadBrand(orgId);
        // Only keys present in BRAND_DEFAULTS are read from the body; any other field is ignored.
        // The first invalid field rejects the whole request before anything is published, even
        // when earlier fields were valid.
        for (String key : BRAND_DEFAULTS.keySet()) {
            if (!req.has(key)) continue;
            // Values are trimmed before validation and storage, so "  Acme " is stored as "Acme".
            String value = req.path(key).asText("").trim();
            String error = validateBrandField(key, value);
            if (error != null) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", error)); return; }
            current.put(key, value);
        }
        ObjectNode rec = MAPPER.valueToTree(current);
        // The fixed id and key "brand" make every write replace the one brand record on read.
        rec.put("id", "brand");
        rec.put("updatedAt", nextConfigVersion());
        try {
            eventBus.publish(orgId, "resonance-branding", "brand", MAPPER.writeValueAsString(rec));
        } catch (Exception pub) {
            log.warn("Resonance brand save failed: {}", pub.toString());
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not save branding"));
            return;
        }
        auditLog.record(user.userId(), "RESONANCE_BRAND_UPDATE", "org=" + orgId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, loadBrand(orgId));
    }

    /** The org's brand: defaults overlaid with the fields of the newest brand record. */
    Map<String, Object> loadBrand(String orgId) {
        // Starts from the defaults so every brand key is present even with no records.
        Map<String, Object> brand = new LinkedHashMap<>(BRAND_DEFAULTS);
        long newest = -1;
        for (StreamEvent ev : recent(orgId, "resonance-branding")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                // A record with no id counts as a brand record; only an explicit id other than
                // "brand" is skipped.
                if (!"brand".equals(n.path("id").asText("brand"))) continue;
                long ts = n.path("updatedAt").asLong(0);
                // Records are overlaid in read order rather than replaced, so a key absent from
                // the newest record keeps its value from an older one. Ties on updatedAt go to the
                // later event. newest starts at -1, so a record without updatedAt (read as 0)
                // still applies when nothing newer came first.
                if (ts < newest) continue;
                newest = ts;
                for (String key : BRAND_DEFAULTS.keySet()) {
                    if (n.has(key)) brand.put(key, n.path(key).asText(""));
                }
            } catch (IOException ignored) {}
        }
        return brand;
    }
}
