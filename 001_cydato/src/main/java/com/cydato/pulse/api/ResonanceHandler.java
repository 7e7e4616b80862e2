package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.HumanApprovalPlugin;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.pvcs.EmbeddingService;
import com.cydato.pulse.pvcs.HashBowEmbeddingService;
import com.cydato.pulse.resonance.ResonanceSubmission;
import com.cydato.pulse.resonance.ResonanceSubmissionStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated(since = "2.0.0", forRemoval = true)
public final class ResonanceHandler {

    /** The derived pipeline state of posts: scoring, optimization, ready /
     *  held, and the routed destination, rebuilt from the downstream topics. */
    private record DerivedState(Map<String, Double> score,
                                Map<String, JsonNode> optimization,
                                Set<String> ready,
                                Set<String> held,
                                Map<String, String> routedPlatform,
                                Set<String> published,
                                // Per-audience-segment copies of the same.
                                Map<String, Map<String, JsonNode>> optimizedBySeg,
                                Map<String, Map<String, String>> routedBySeg,
                                Map<String, Set<String>> publishedBySeg,
                                // Media per post.
                                Map<String, String> media,
                                // Content analysis per post.
                                Map<String, JsonNode> analysis) {
        /**
         * Shared empty state for posts with no downstream events. submit renders a just-created
         * post with it.
         */
        static final DerivedState EMPTY = new DerivedState(Map.of(), Map.of(), Set.of(),
                Set.of(), Map.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The user's own submissions, handed to the pipeline. */
    static final String INGRESS_TOPIC = "submissions-in";
    /** The user's ad-spend + revenue outcomes for reallocation. */
    static final String REALLOCATION_TOPIC = "reallocation-in";
    /** Downstream pipeline topics. */
    static final String SCORED = "posts-scored";
    static final String OPTIMIZED = "posts-optimized";
    static final String READY = "ready-to-publish";
    static final String HELD = "held-for-improvement";
    static final String ROUTED = "routed-publish";
    /** The user's reported post performance. */
    static final String INSIGHTS = "insights-in";
    /** Outcomes reported by the platform ads APIs. */
    static final String AD_INSIGHTS = "ad-insights";
    /** A user's campaign intent. */
    static final String CAMPAIGN_INTENTS = "campaign-intents";
    /** Click events from tracked links. */
    static final String CLICKS = "link-clicks";
    /** The influencer roster. */
    static final String INFLUENCERS = "influencer-candidates";
    /** Pipeline-config revisions. */
    static final String CONFIG = "resonance-pipeline-config";
    /** Per-org branding. */
    static final String BRANDING = "resonance-branding";
    /** Per-org agency client roster. */
    static final String AGENCY_CLIENTS = "resonance-agency-clients";
    /** Ad-budget reallocation proposals. */
    static final String AD_REALLOCATION = "ad-reallocation";
    /** Per-org account settings. */
    static final String ACCOUNT = "resonance-account";
    /** Growth-autopilot config. */
    static final String GROWTH_AUTOPILOT = "growth-autopilot";
    /** One record per autopilot run. */
    static final String GROWTH_AUTOPILOT_RUNS = "growth-autopilot-runs";
    /** Individual autopilot actions. */
    static final String GROWTH_ACTIONS = "growth-actions";
    /** Generated ad creatives. */
    static final String CREATIVE_CANDIDATES = "creative-candidates";
    /** Ad creatives launched on a channel. */
    static final String CREATIVE_ADS = "creative-ads";
    /** Scored influencer-discovery candidates. */
    static final String DISCOVERY_SCORED = "scored-candidates";

    /** Replay scan cap per topic. */
    private static final int SCAN_LIMIT = 2000;

    private final ResonanceSubmissionStore store;
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    private final HumanApprovalPlugin humanApproval;
    private final boolean hitlEnabled;

    /** In-memory dedupe of posts already handed to the approval plugin. */
    private final Set<String> approvalRequested = ConcurrentHashMap.newKeySet();

    /** Finds the closest scored neighbors of a post. */
    private final SimilarPostFinder similarFinder;

    /** Media vision grading; {@link MediaVisionAnalyzer#UNAVAILABLE} until one
     *  is set via {@link #withVision}. */
    private volatile MediaVisionAnalyzer vision = MediaVisionAnalyzer.UNAVAILABLE;

    /** Cross-platform ad budget allocator. */
    private final RoasBudgetAllocator adAllocator = new RoasBudgetAllocator();
    private final FunnelStrategyPlanner funnelPlanner = new FunnelStrategyPlanner();

    /** Tracked-link mint/resolve. */
    private final TrackedLinkService tracker =
            TrackedLinkService.fromFile(trackingSecretPath());

    /** The effective-config version, seeded from the clock. */
    private final AtomicLong configVersion = new AtomicLong(System.currentTimeMillis());

    /** Optional capabilities, installed via the {@code with...} methods. */
    private volatile PipelineProvisioner provisioner;
    /**
     * Volatile, so a capability installed after routes are registered is seen by request and
     * consumer threads. Each may still be null.
     */
    private volatile PluginConnectivity pluginConnectivity;
    private volatile PluginAdmin pluginAdmin;
    private volatile WorkspaceSession workspaceSession;
    private volatile ChannelActuator channelActuator;
    private volatile CreativeGenerator creativeGenerator;

    /** Number of closest neighbors considered per post. */
    private static final int SIMILAR_K = 4;

    private static final double REALLOC_DRIFT = 0.05;
    private static final double GROWTH_ACTION_THRESHOLD = 0.05;
    private static final double CREATIVE_KILL_ROAS = 1.0;

    public ResonanceHandler(ResonanceSubmissionStore store, PulseEventBus eventBus,
                            AuditStore auditLog, HumanApprovalPlugin humanApproval,
                            boolean hitlEnabled) {
        this(store, eventBus, auditLog, humanApproval, hitlEnabled,
                new HashBowEmbeddingService(256));
    }

    /** Full constructor with an explicit embedder for the similar-post search. */
    public ResonanceHandler(ResonanceSubmissionStore store, PulseEventBus eventBus,
                            AuditStore auditLog, HumanApprovalPlugin humanApproval,
                            boolean hitlEnabled,
                            EmbeddingService embedder) {
        this.store = Objects.requireNonNull(store, "store");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // May be null. Only hitlEnabled guards its use.
        this.humanApproval = humanApproval;
        // HITL needs a bound approval plugin.
        this.hitlEnabled = hitlEnabled && humanApproval != null;
        this.similarFinder = new SimilarPostFinder(embedder);
    }

    /** Set the media vision analyzer; null leaves the feature unavailable.
     *  Returns this for chaining. */
    public ResonanceHandler withVision(MediaVisionAnalyzer analyzer) {
        // Null falls back to UNAVAILABLE, so submit can call vision.isAvailable() without a null
        // check.
        this.vision = analyzer != null ? analyzer : MediaVisionAnalyzer.UNAVAILABLE;
        return this;
    }

    /** Install the pipeline provisioner. Returns this for chaining. */
    public ResonanceHandler withProvisioner(PipelineProvisioner p) {
        this.provisioner = p;
        return this;
    }

    /** Install the plugin connectivity checks. Returns this for chaining. */
    public ResonanceHandler withPluginConnectivity(PluginConnectivity c) {
        this.pluginConnectivity = c;
        return this;
    }

    /** Install the plugin admin. Returns this for chaining. */
    public ResonanceHandler withPluginAdmin(PluginAdmin a) {
        this.pluginAdmin = a;
        return this;
    }

    /** Install the workspace session. Returns this for chaining. */
    public ResonanceHandler withWorkspaceSession(WorkspaceSession ws) {
        this.workspaceSession = ws;
        return this;
    }

    /** Install the channel actuator. Returns this for chaining. */
    public ResonanceHandler withChannelActuator(ChannelActuator a) {
        this.channelActuator = a;
        return this;
    }

    /** Install the creative generator. Returns this for chaining. */
    public ResonanceHandler withCreativeGenerator(CreativeGenerator g) {
        this.creativeGenerator = g;
        return this;
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/resonance/me", this::handleMe);
        server.addRoute("/api/resonance/submissions", this::handleCollection);
        // The trailing-slash path serves single items, and handleItem strips exactly this prefix
        // to get the id and action.
        server.addRoute("/api/resonance/submissions/", this::handleItem);
        server.addRoute("/api/resonance/approvals", this::handleApprovals);
        server.addRoute("/api/resonance/analytics", this::handleAnalytics);
        server.addRoute("/api/resonance/ads/allocate", this::handleAdAllocate);
        server.addRoute("/api/resonance/ads/analytics", this::handleAdsAnalytics);
        server.addRoute("/api/resonance/ads/pacing", this::handlePacing);
        server.addRoute("/api/resonance/ads/reallocation", this::handleReallocation);
        // Growth allocation and creatives.
        server.addRoute("/api/resonance/growth/allocate", this::handleGrowthAllocate);
        server.addRoute("/api/resonance/growth/creatives", this::handleGrowthCreatives);
        // Creative insight, sources, generation and candidates.
        server.addRoute("/api/resonance/creatives/insight", this::handleCreativeInsight);
        server.addRoute("/api/resonance/creatives/sources", this::handleCreativeSources);
        server.addRoute("/api/resonance/creatives/generate", this::handleCreativeGenerate);
        server.addRoute("/api/resonance/creatives/candidates", this::handleCreativeCandidates);
        server.addRoute("/api/resonance/growth/simulate", this::handleGrowthSimulate);
        server.addRoute("/api/resonance/growth/diagnose", this::handleGrowthDiagnose);
        server.addRoute("/api/resonance/growth/autopilot", this::handleAutopilot);
        // Channel catalog, insight, attribution and strategy plan/launch.
        server.addRoute("/api/resonance/channels/catalog", this::handleChannelCatalog);
        server.addRoute("/api/resonance/channels/insight", this::handleChannelInsight);
        server.addRoute("/api/resonance/channels/attribution", this::handleAttribution);
        server.addRoute("/api/resonance/strategy/plan", e -> handleStrategy(e, false));
        server.addRoute("/api/resonance/strategy/launch", e -> handleStrategy(e, true));
        // Tracked links: mint, clicks, and the public redirect.
        server.addRoute("/api/resonance/track/link", this::handleMintLink);
        server.addRoute("/api/resonance/track/clicks", this::handleClicks);
        server.addRoute("/r/", this::handleRedirect);
        // Influencer roster.
        server.addRoute("/api/resonance/influencers/score", this::handleScoreInfluencers);
        server.addRoute("/api/resonance/influencers/scout", this::handleScoutInfluencers);
        server.addRoute("/api/resonance/influencers/roas", this::handleInfluencerRoas);
        server.addRoute("/api/resonance/influencers/allocate", this::handleInfluencerAllocate);
        server.addRoute("/api/resonance/influencers", this::handleInfluencers);
        // Onboarding progress.
        server.addRoute("/api/resonance/onboarding", this::handleOnboarding);
        server.addRoute("/api/resonance/usage", this::handleUsage);
        server.addRoute("/api/resonance/health", this::handleHealth);
        server.addRoute("/api/resonance/digest", this::handleDigest);
        // Pipeline config: catalog + per-tenant pipelines.
        server.addRoute("/api/resonance/config/catalog", this::handleConfigCatalog);
        server.addRoute("/api/resonance/config/pipelines/", this::handleConfigPipelineItem);
        server.addRoute("/api/resonance/config/pipelines", this::handleConfigPipelines);
        // Plugin management.
        server.addRoute("/api/resonance/plugins/", this::handlePluginItem);
        server.addRoute("/api/resonance/plugins", this::handlePlugins);
        // AI provider catalog.
        server.addRoute("/api/resonance/ai/providers", this::handleAiProviders);
        // Per-org branding config.
        server.addRoute("/api/resonance/brand", this::handleBrand);
        // Agency client roster.
        server.addRoute("/api/resonance/agency/clients/", this::handleAgencyClientItem);
        server.addRoute("/api/resonance/agency/clients", this::handleAgencyClients);
        // Agency rollups.
        server.addRoute("/api/resonance/agency/rollup", this::handleAgencyRollup);
        // The per-client view.
        server.addRoute("/api/resonance/view/", this::handleClientView);
        // Ready posts go through the human approval plugin.
        if (hitlEnabled) {
            // Subscribed only when HITL is on. Otherwise READY posts get no approval step from
            // this handler.
            eventBus.subscribe(READY, this::onReadyForApproval);
            log.info("Resonance HITL enabled — approvals gate the publish path");
        }
        // Recompute the ad reallocation on every ad outcome.
        eventBus.subscribeWithOrg(AD_INSIGHTS, (org, ev) -> {
            try {
                recomputeReallocation(org);
            } catch (RuntimeException e) {
                // One malformed outcome must not wedge the consumer thread.
                log.warn("Resonance event-driven reallocation failed for org {}: {}",
                        org, e.toString());
            }
        });
        // Run the growth autopilot on every ad outcome.
        eventBus.subscribeWithOrg(AD_INSIGHTS, (org, ev) -> {
            try {
                runAutopilot(org);
            } catch (RuntimeException e) {
                log.warn("Resonance autopilot run failed for org {}: {}", org, e.toString());
            }
        });
        // Scored influencer-discovery candidates.
        eventBus.subscribeWithOrg(DISCOVERY_SCORED, (org, ev) ->
                onDiscoveredCandidates(org, new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
    }

    /**
     * Serves the submission collection: {@code POST} creates, {@code GET}
     * lists. Authenticated and org-scoped.
     */
    void handleCollection(HttpExchange exchange) throws IOException {
        // Authentication is checked before the org is resolved or the method is looked at.
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        // Every read and write below is scoped to this org.
        String orgId = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method)) {
            createSubmission(exchange, user, orgId);
        } else if ("GET".equalsIgnoreCase(method)) {
            listSubmissions(exchange, orgId);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    /**
     * Serves one submission and its actions:
     * {@code GET /api/resonance/submissions/{id}} returns that post's current
     * state, {@code .../{id}/approve} and {@code .../{id}/reject} decide it,
     * and {@code .../{id}/resubmit} re-submits it.
     */
    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Decoding runs before the suffix checks below, so "abc%2Fapprove" is routed exactly like
        // "abc/approve", to approve id "abc".
        String tail = URLDecoder.decode(
                exchange.getRequestURI().getPath()
                        .substring("/api/resonance/submissions/".length()),
                StandardCharsets.UTF_8);
        String orgId = OrgContext.currentOrDefault();
        // Matching is by suffix on the decoded tail. "/approve" alone yields an empty id for
        // decide.
        if (tail.endsWith("/approve")) {
            decide(exchange, user, orgId,
                    tail.substring(0, tail.length() - "/approve".length()), true);
        } else if (tail.endsWith("/reject")) {
            decide(exchange, user, orgId,
                    tail.substring(0, tail.length() - "/reject".length()), false);
        } else if (tail.endsWith("/resubmit")) {
            resubmit(exchange, user, orgId,
                    tail.substring(0, tail.length() - "/resubmit".length()));
        } else {
            // Any other tail is taken whole as the id, including an empty one.
            getSubmission(exchange, orgId, tail);
        }
    }

    /**
     * {@code GET /api/resonance/submissions/{id}} — one submission's current
     * derived view plus its similar posts. Absent ⇒ 404.
     */
    private void getSubmission(HttpExchange exchange, String orgId, String id)
            throws IOException {
        // The plain item path only answers GET. Other methods get 405.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A bare ".../submissions/" reaches here with an empty id and gets 404, not 400.
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing submission id"));
            return;
        }
        Optional<ResonanceSubmission> found = store.findById(orgId, id);
        if (found.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown submission: " + id));
            return;
        }
        // Rebuilt for this single id only, not for the whole org.
        DerivedState derived = reconstructState(orgId, List.of(found.get().id()));
        Map<String, Object> body = new LinkedHashMap<>(view(found.get(), derived));
        body.put("similarPosts", similarPostsView(orgId, found.get()));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * The closest scored neighbors of a post. Empty when no similarity engine
     * is available or the post has no text.
     */
    private List<Map<String, Object>> similarPostsView(String orgId,
                                                       ResonanceSubmission current) {
        // Returns before any corpus scan when similarity is unavailable or there is no text to
        // compare.
        if (!similarFinder.isAvailable() || current.text() == null
                || current.text().isBlank()) {
            return List.of();
        }
        List<SimilarPostFinder.Corpus> corpus = buildCorpus(orgId);
        List<Map<String, Object>> out = new ArrayList<>();
        for (SimilarPostFinder.Similar s : similarFinder.similar(
                current.id(), current.text(), corpus, SIMILAR_K)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("postId", s.postId());
            m.put("niche", s.niche());
            m.put("snippet", s.snippet());
            m.put("similarity", s.similarity());
            m.put("viralityScore", s.viralityScore());
            m.put("engagementRate", s.engagementRate());
            out.add(m);
        }
        return out;
    }

    /** The recency-weighted engagement of a new post's closest scored
     *  neighbors; 0 when unavailable. */
    private double neighborEngagementPrior(String orgId, String queryPostId, String text) {
        // Same guard as similarPostsView. A blank text or no engine gives a prior of exactly 0.0.
        if (!similarFinder.isAvailable() || text == null || text.isBlank()) {
            return 0.0;
        }
        List<SimilarPostFinder.Corpus> corpus = buildCorpus(orgId);
        List<SimilarPostFinder.Similar> neighbors = similarFinder.similar(
                queryPostId, text, corpus, SIMILAR_K);
        // The current clock is the reference point for the recency weighting.
        return SimilarPostFinder.weightedNeighborEngagement(neighbors, System.currentTimeMillis());
    }

    /** Build the neighbor corpus: each scored post (text + niche + virality)
     *  joined to its latest reported engagement and its timestamp. */
    private List<SimilarPostFinder.Corpus> buildCorpus(String orgId) {
        // put overwrites, so when a post has several insights, the last one read wins. Insertion
        // order keeps the position of the first.
        Map<String, Double> engagement = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, INSIGHTS)) {
            try {
                // Insight payloads are unwrapped through payloadOf, while scored payloads below
                // are read as they stand. The two topics are parsed differently on purpose.
                JsonNode n = payloadOf(MAPPER.readTree(
                        new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String pid = n.path("postId").asText("");
                // A missing or non-numeric engagementRate leaves the post out of the map, so its
                // corpus entry gets null rather than 0.
                if (!pid.isBlank() && n.path("engagementRate").isNumber()) {
                    engagement.put(pid, n.path("engagementRate").asDouble());
                }
            } catch (IOException ignored) {
                // Malformed outcome event — skip.
            }
        }
        List<SimilarPostFinder.Corpus> corpus = new ArrayList<>();
        for (StreamEvent ev : recent(orgId, SCORED)) {
            try {
                JsonNode n = MAPPER.readTree(
                        new String(ev.payloadDirect(), StandardCharsets.UTF_8));
                String pid = n.path("postId").asText("");
                String text = n.path("text").asText("");
                // Scored events without a postId or text cannot be matched or compared, so they
                // are dropped.
                if (pid.isBlank() || text.isBlank()) {
                    continue;
                }
                JsonNode v = n.path("virality").path("viralityScore");
                long ts = ev.getTimestampEpochMillis();
                // Missing values stay null rather than 0: no numeric viralityScore, no insight for
                // the post, or a timestamp of 0 or less each arrive as null.
                corpus.add(new SimilarPostFinder.Corpus(pid, text,
                        n.path("niche").asText(""),
                        v.isNumber() ? (Double) v.asDouble() : null,
                        engagement.get(pid),
                        ts > 0 ? (Long) ts : null));
            } catch (IOException ignored) {
                // Malformed scored event — skip.
            }
        }
        return corpus;
    }

    /** {@code POST /api/resonance/submissions} — parses the JSON body and submits it. */
    private void createSubmission(HttpExchange exchange, JwtClaims user, String orgId)
            throws IOException {
        JsonNode req;
        try {
            req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
        } catch (IOException bad) {
            // Unparseable JSON ends the request with 400 before anything is stored.
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
            return;
        }
        submit(exchange, user, orgId, req);
    }

    /**
     * Stores a new submission and publishes it to {@link #INGRESS_TOPIC},
     * with the neighbor-engagement prior and, when media is attached and a
     * vision analyzer is available, the vision grades.
     */
    private void submit(HttpExchange exchange, JwtClaims user, String orgId, JsonNode req)
            throws IOException {
        String text = req.path("text").asText("");
        if (text.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "text is required"));
            return;
        }
        // The id is always minted here. Any id in the request body is ignored.
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        List<String> hashtags = stringList(req.get("hashtags"));
        List<String> targets = stringList(req.get("targetPlatforms"));
        ResonanceSubmission sub = new ResonanceSubmission(id, orgId, user.userId(),
                req.path("niche").asText(""), text,
                req.path("format").asText("text"), req.path("durationSec").asInt(0), hashtags,
                req.path("hasCallToAction").asBoolean(false), targets, "SUBMITTED", now, now);
        // Stored before the event is built and published. Nothing is stored when text is blank or
        // the body is not JSON.
        store.create(sub);
        // Segments: the list, else the single segment, else "general".
        List<String> audienceSegments = stringList(req.get("audienceSegments"));
        if (audienceSegments.isEmpty()) {
            String single = req.path("audienceSegment").asText("");
            if (!single.isBlank()) {
                audienceSegments = List.of(single);
            }
        }
        if (audienceSegments.isEmpty()) {
            audienceSegments = List.of("general");
        }
        String mediaUrl = req.path("mediaUrl").asText("");
        String mediaB64 = req.path("mediaB64").asText("");
        ObjectNode event = MAPPER.createObjectNode();
        event.put("postId", id);
        event.put("creatorId", user.userId());
        event.put("niche", sub.niche());
        event.set("audienceSegments", MAPPER.valueToTree(audienceSegments));
        // Safe because the segment list is never empty here. It always holds at least "general".
        event.put("audienceSegment", audienceSegments.get(0));
        event.put("text", text);
        event.put("format", sub.format());
        event.put("durationSec", sub.durationSec());
        event.put("hasCallToAction", sub.hasCta());
        event.put("mediaUrl", mediaUrl);
        event.put("mediaB64", mediaB64);
        event.set("hashtags", MAPPER.valueToTree(hashtags));
        event.set("targetPlatforms", MAPPER.valueToTree(targets));
        // Computed before the ingress publish, while the new post cannot yet be in the scored
        // corpus, so it is never counted as its own neighbor.
        event.put("neighborEngagement", neighborEngagementPrior(orgId, id, text));
        // A post counts as video if it has a positive duration, its format contains "video" or
        // "reel", or its format is exactly "short". For example, format "text" with durationSec 30
        // is treated as video.
        boolean isVideo = sub.durationSec() > 0 || sub.format().toLowerCase().contains("video")
                || sub.format().toLowerCase().contains("reel")
                || sub.format().equalsIgnoreCase("short");
        // Vision runs only when some media is attached and an analyzer is installed. If analyze
        // returns empty, the event carries none of the vision fields, not zeros.
        if ((!mediaUrl.isBlank() || !mediaB64.isBlank()) && vision.isAvailable()) {
            vision.analyze(orgId, mediaUrl, mediaB64, sub.niche()).ifPresent(vr -> {
                event.put("visualAppeal", MediaVisionAnalyzer.weightedVisualAppeal(vr, isVideo));
                event.put("thumbStopPower", vr.thumbStopPower());
                event.put("brandSafety", vr.brandSafety());
                if (vr.note() != null && !vr.note().isBlank()) {
                    event.put("visionNote", vr.note());
                }
            });
        }
        // The submission is already stored by this point, so a failed publish is not rolled back.
        // The caller gets 502 with the id and status SUBMITTED, and no audit record is written.
        try {
            eventBus.publish(orgId, INGRESS_TOPIC, "submission:" + id,
                    MAPPER.writeValueAsString(event));
        } catch (RuntimeException pub) {
            log.warn("Resonance submission {} stored but ingress publish failed: {}",
                    id, pub.toString());
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("id", id, "status", "SUBMITTED",
                    "warning", "stored but not yet dispatched to the pipeline"));
            return;
        }
        // The audit record is written only after a successful publish.
        auditLog.record(user.userId(), "RESONANCE_SUBMITTED", "id=" + id, true);
        // The pipeline has produced nothing yet for a new post, so the view is rendered with the
        // empty derived state.
        PulseHttpServer.sendJsonResponse(exchange, 201, view(sub, DerivedState.EMPTY));
    }

    /** {@code GET /api/resonance/submissions} — the org's submissions, optionally
     *  filtered by the {@code status} query parameter. */
    private void listSubmissions(HttpExchange exchange, String orgId) throws IOException {
        // The 200-row cap applies before the status filter, so a filtered list can come back
        // shorter than the number of matching posts.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 200);
        DerivedState derived = reconstructState(orgId,
                subs.stream().map(ResonanceSubmission::id).toList());
        String statusFilter = queryParam(exchange, "status");
        List<Map<String, Object>> out = new ArrayList<>(subs.size());
        for (ResonanceSubmission s : subs) {
            Map<String, Object> v = view(s, derived);
            // A missing or blank status parameter means no filtering. Matching ignores case.
            if (statusFilter != null && !statusFilter.isBlank()
                    && !statusFilter.equalsIgnoreCase(String.valueOf(v.get("status")))) {
                continue;
            }
            out.add(v);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("submissions", out));
    }

}
