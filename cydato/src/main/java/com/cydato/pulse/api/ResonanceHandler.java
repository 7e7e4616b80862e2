/*
 * Serves the Resonance HTTP API. Almost every answer is rebuilt by replaying the org's recent
 * PulseEventBus events, at most SCAN_LIMIT per topic, rather than by reading tables; only
 * submissions live in the ResonanceSubmissionStore. Each write is an event published under the
 * caller's org. On replay, the record with the newest nextConfigVersion stamp wins and
 * deleted:true tombstones hide ids. ad-insights is the shared pool: channel, creative, influencer
 * and attribution ingests write to it, and allocation, reallocation, pacing, diagnosis and the
 * autopilot read it back through RoasBudgetAllocator or FunnelStrategyPlanner. registerRoutes must
 * run once to bind the routes and the bus subscriptions.
 */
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
import java.util.LinkedHashSet;
import java.util.HashSet;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Locale;
import com.cydato.pulse.security.PulseUser;

/**
 * State shared across requests is limited to the approval dedupe set, the atomic config-version
 * counter and the volatile optional collaborators. Everything else in an answer is recomputed per
 * call from the store and from bounded topic windows, so two requests never share intermediate
 * results.
 */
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
         * Used when no ids are requested, and as the derived state of a submission just created.
         * view() then reports SUBMITTED with null score, optimization, platform and analyses, and
         * an empty variants list.
         */
        static final DerivedState EMPTY = new DerivedState(Map.of(), Map.of(), Set.of(),
                Set.of(), Map.of(), Set.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    private static final Logger log = LoggerFactory.getLogger(ResonanceHandler.class);
    /**
     * One shared ObjectMapper parses request bodies and event payloads and serialises every
     * published record. It is never reconfigured after construction, so all threads see the same
     * default Jackson behaviour.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** The user's own submissions, handed to the pipeline. */
    static final String INGRESS_TOPIC = "submissions-in";
    /** The user's ad-spend + revenue outcomes for reallocation. */
    static final String REALLOCATION_TOPIC = "reallocation-in";
    /** Downstream pipeline topics. */
    static final String SCORED = "posts-scored";
    /**
     * reconstructState and topPostByVirality name these downstream topics as string literals,
     * while registerRoutes and buildCorpus use the constants. Renaming a topic therefore means
     * changing both the constant and every matching literal, or replays will silently read an
     * empty window.
     */
    static final String OPTIMIZED = "posts-optimized";
    static final String READY = "ready-to-publish";
    static final String HELD = "held-for-improvement";
    static final String ROUTED = "routed-publish";
    /** The routing stage's input: approved posts are re-published here. */
    static final String APPROVED = "approved-to-publish";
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

    /**
     * Holds submissions only. Within this class the stored status is written at creation
     * (SUBMITTED) and on approval transitions (AWAITING_APPROVAL, APPROVED, REJECTED); every
     * pipeline stage after that is derived from topics by reconstructState.
     */
    private final ResonanceSubmissionStore store;
    /**
     * Every read in this class goes through recent(), which caps each topic at SCAN_LIMIT events.
     * Every write is a publish keyed by a record-specific key under an explicit org id.
     */
    private final PulseEventBus eventBus;
    private final AuditStore auditLog;
    /**
     * May be null. onReady then returns at once, the approvals list answers an empty list, the
     * approve and reject actions answer 409, and the autopilot records pending_approval without
     * requesting anything.
     */
    private final HumanApprovalPlugin humanApproval;
    /**
     * True only when the flag was requested and a plugin is bound. It decides once, in
     * registerRoutes, whether ready posts are parked for review.
     */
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
    /**
     * Shared by handleStrategy and handlePacing. Both rebuild the plan from the request body on
     * every call and give the planner adStatsBySegment as its per-stage stats source, so pacing
     * compares against a freshly computed plan rather than a stored launch.
     */
    private final FunnelStrategyPlanner funnelPlanner = new FunnelStrategyPlanner();

    /** Tracked-link mint/resolve. */
    private final TrackedLinkService tracker =
            TrackedLinkService.fromFile(trackingSecretPath());

    /** The effective-config version, seeded from the clock. */
    private final AtomicLong configVersion = new AtomicLong(System.currentTimeMillis());

    /** Optional capabilities, installed via the {@code with...} methods. */
    private volatile PipelineProvisioner provisioner;
    /**
     * These collaborators, like provisioner, are volatile and may be null. Handlers copy each one
     * into a local once, so a concurrent with... call cannot swap it mid-request. Each feature
     * degrades when its collaborator is unset: connectivity reads as connected, sessions and
     * generation answer 501, plugin admin answers 503, and growth actions are published instead of
     * applied.
     */
    private volatile PluginConnectivity pluginConnectivity;
    private volatile PluginAdmin pluginAdmin;
    private volatile WorkspaceSession workspaceSession;
    private volatile ChannelActuator channelActuator;
    private volatile CreativeGenerator creativeGenerator;

    /** Number of closest neighbors considered per post. */
    private static final int SIMILAR_K = 4;

    /**
     * A per-platform share move of at least 0.05, i.e. five percentage points of the total budget,
     * names a driver and marks a reallocation as changed.
     */
    private static final double REALLOC_DRIFT = 0.05;
    /**
     * The gap between planned share and current spend share that turns hold into raise or cut in
     * growthAllocation, and keep into scale in creativeRanking; e.g. 0.40 planned against 0.34
     * current is a 0.06 gap, so the channel is raised.
     */
    private static final double GROWTH_ACTION_THRESHOLD = 0.05;
    /**
     * A creative whose measured revenue is below its spend (ROAS under 1.0) is marked kill. This
     * test runs before the scale test, so a losing creative is never scaled.
     */
    private static final double CREATIVE_KILL_ROAS = 1.0;

    /**
     * Convenience form: passes a HashBowEmbeddingService built with 256 as the embedder and leaves
     * all the wiring to the full constructor.
     */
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
        // Store, bus and audit log are mandatory. They are checked here, so a missing one fails at
        // construction with a named NullPointerException rather than on the first request.
        this.store = Objects.requireNonNull(store, "store");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        // Not null-checked: a null plugin is a supported setup that turns the review features off.
        this.humanApproval = humanApproval;
        // HITL needs a bound approval plugin.
        this.hitlEnabled = hitlEnabled && humanApproval != null;
        // The finder wraps the given embedder. Its isAvailable() decides whether similar posts and
        // the neighbour prior are computed at all.
        this.similarFinder = new SimilarPostFinder(embedder);
    }

    /** Set the media vision analyzer; null leaves the feature unavailable.
     *  Returns this for chaining. */
    public ResonanceHandler withVision(MediaVisionAnalyzer analyzer) {
        // Null becomes the UNAVAILABLE sentinel, so submit can call vision.isAvailable() without a
        // null check.
        this.vision = analyzer != null ? analyzer : MediaVisionAnalyzer.UNAVAILABLE;
        return this;
    }

    /** Install the pipeline provisioner. Returns this for chaining. */
    public ResonanceHandler withProvisioner(PipelineProvisioner p) {
        // The setters write volatile fields, so request threads see a new collaborator on their
        // next read. They can be called after registerRoutes because handlers look the fields up
        // per request.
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

    /**
     * Binds each path to its handler and subscribes this instance to the bus. How prefix routes
     * such as the trailing-slash ones are matched to longer URIs is decided by PulseHttpServer;
     * the item handlers assume the URI starts with exactly the registered prefix when they cut off
     * the tail.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/resonance/me", this::handleMe);
        server.addRoute("/api/resonance/submissions", this::handleCollection);
        // The trailing-slash form feeds handleItem, which strips this exact prefix and reads the
        // rest as an id plus an optional action suffix.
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
        // Plan and launch share one handler. The boolean only decides whether campaigns are
        // published to campaign-intents and whether an audit entry is written.
        server.addRoute("/api/resonance/strategy/plan", e -> handleStrategy(e, false));
        server.addRoute("/api/resonance/strategy/launch", e -> handleStrategy(e, true));
        // Tracked links: mint, clicks, and the public redirect.
        server.addRoute("/api/resonance/track/link", this::handleMintLink);
        server.addRoute("/api/resonance/track/clicks", this::handleClicks);
        // The public redirect: handleRedirect checks no user, and the signed token alone
        // identifies the link and its owning org.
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
            // Ready posts are parked for approval only when HITL is in effect. Otherwise this
            // instance never subscribes to the ready topic, so nothing here changes their status.
            eventBus.subscribe(READY, this::onReadyForApproval);
            log.info("Resonance HITL enabled — approvals gate the publish path");
        }
        // Recompute the ad reallocation on every ad outcome.
        eventBus.subscribeWithOrg(AD_INSIGHTS, (org, ev) -> {
            try {
                // The recompute ignores the triggering event and rebuilds from the whole recent
                // ad-insights window. A single outcome can therefore publish a new ad-reallocation
                // record whenever some share moved by REALLOC_DRIFT.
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
                // Every ad outcome triggers a full autopilot pass. A pass that gets past its
                // enabled, budget and active-allocation checks publishes a run record, and in
                // execute mode may call the actuator, publish growth-actions or request an
                // approval.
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
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        // Both branches use the org from OrgContext, so a user only creates into and lists from
        // the current org. Any method other than POST or GET gets 405, and only after
        // authentication has passed.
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
        // The tail after the prefix is URL-decoded before suffix matching. 'abc/approve' decides
        // abc, 'abc/resubmit' resubmits abc, and any other tail, including 'abc/other', is passed
        // whole to getSubmission as an id.
        String tail = URLDecoder.decode(
                exchange.getRequestURI().getPath()
                        .substring("/api/resonance/submissions/".length()),
                StandardCharsets.UTF_8);
        String orgId = OrgContext.currentOrDefault();
        // The suffix is cut off by length, leaving the id; an empty remainder such as '/approve'
        // alone reaches decide with a blank id, which then looks up a submission with that id.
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
            // No suffix matched, so this is a plain read; getSubmission enforces GET itself
            // because the action branches each enforce POST.
            getSubmission(exchange, orgId, tail);
        }
    }

    /**
     * {@code GET /api/resonance/submissions/{id}} — one submission's current
     * derived view plus its similar posts. Absent ⇒ 404.
     */
    private void getSubmission(HttpExchange exchange, String orgId, String id)
            throws IOException {
        // The method check lives here rather than in handleItem because the approve, reject and
        // resubmit branches each run their own POST check.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // A blank id comes from a URI that ends right after the prefix slash; it answers 404
        // without touching the store.
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing submission id"));
            return;
        }
        // The lookup is org-scoped, so an id belonging to another org answers 404 just like an
        // unknown id.
        Optional<ResonanceSubmission> found = store.findById(orgId, id);
        if (found.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Unknown submission: " + id));
            return;
        }
        // Derived state is rebuilt for this single id. That still scans every downstream topic
        // window in full, plus two windows per routed platform.
        DerivedState derived = reconstructState(orgId, List.of(found.get().id()));
        Map<String, Object> body = new LinkedHashMap<>(view(found.get(), derived));
        // Copied into a new map so similarPosts can be appended after the view fields without
        // changing what view() produced.
        body.put("similarPosts", similarPostsView(orgId, found.get()));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * The closest scored neighbors of a post. Empty when no similarity engine
     * is available or the post has no text.
     */
    private List<Map<String, Object>> similarPostsView(String orgId,
                                                       ResonanceSubmission current) {
        // The corpus scan is skipped entirely when the finder is unavailable or the post has no
        // text, since similarity is computed from the text.
        if (!similarFinder.isAvailable() || current.text() == null
                || current.text().isBlank()) {
            return List.of();
        }
        // The corpus is rebuilt from the insights and scored windows on every call. With SIMILAR_K
        // = 4, at most four neighbours are asked for.
        List<SimilarPostFinder.Corpus> corpus = buildCorpus(orgId);
        List<Map<String, Object>> out = new ArrayList<>();
        // The post's own id is passed so the finder can tell the query apart from corpus entries
        // with the same id.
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
        // Called from submit before the new post is published, so its fresh id cannot yet be in
        // the scored corpus. The prior is 0.0 without a usable finder or text.
        if (!similarFinder.isAvailable() || text == null || text.isBlank()) {
            return 0.0;
        }
        List<SimilarPostFinder.Corpus> corpus = buildCorpus(orgId);
        List<SimilarPostFinder.Similar> neighbors = similarFinder.similar(
                queryPostId, text, corpus, SIMILAR_K);
        // Weighting is done by SimilarPostFinder against the current clock; the corpus timestamps
        // let it age older neighbours.
        return SimilarPostFinder.weightedNeighborEngagement(neighbors, System.currentTimeMillis());
    }

    /** Build the neighbor corpus: each scored post (text + niche + virality)
     *  joined to its latest reported engagement and its timestamp. */
    private List<SimilarPostFinder.Corpus> buildCorpus(String orgId) {
        // First pass: maps postId to engagementRate from insights-in, unwrapping a nested payload.
        // When a post has several insight events, the one met last in the window wins, and
        // non-numeric rates are ignored.
        Map<String, Double> engagement = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, INSIGHTS)) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(
                        new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String pid = n.path("postId").asText("");
                if (!pid.isBlank() && n.path("engagementRate").isNumber()) {
                    engagement.put(pid, n.path("engagementRate").asDouble());
                }
            } catch (IOException ignored) {
                // Malformed outcome event — skip.
            }
        }
        List<SimilarPostFinder.Corpus> corpus = new ArrayList<>();
        // Second pass: reads scored events without payload unwrapping, matching how
        // reconstructState reads the same topic. Events with no id or no text are left out because
        // there is nothing to embed.
        for (StreamEvent ev : recent(orgId, SCORED)) {
            try {
                JsonNode n = MAPPER.readTree(
                        new String(ev.payloadDirect(), StandardCharsets.UTF_8));
                String pid = n.path("postId").asText("");
                String text = n.path("text").asText("");
                if (pid.isBlank() || text.isBlank()) {
                    continue;
                }
                // The score sits two levels down, under virality.viralityScore; a missing or
                // non-numeric value becomes null rather than 0.
                JsonNode v = n.path("virality").path("viralityScore");
                long ts = ev.getTimestampEpochMillis();
                // Virality, engagement and timestamp are boxed or null, so the finder can tell a
                // missing value from zero. For example, a scored post with no insight yet gets
                // engagement null, and an event with timestamp 0 gets a null time.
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
            // Any parse failure of the body answers 400 before anything is stored or published.
            req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
        } catch (IOException bad) {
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
        // Validation happens before anything else: a blank or missing text answers 400, and no id
        // is minted and nothing is stored.
        String text = req.path("text").asText("");
        if (text.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "text is required"));
            return;
        }
        // The id is a fresh random UUID, so every submit, including a resubmit of an existing
        // post, creates a new submission rather than updating one.
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // A missing or non-array field gives an empty list; array elements are taken with asText,
        // so numbers become their text and objects become empty strings.
        List<String> hashtags = stringList(req.get("hashtags"));
        List<String> targets = stringList(req.get("targetPlatforms"));
        // Defaults for absent fields: niche '', format 'text', durationSec 0, no call to action.
        // Status starts as SUBMITTED, and createdAt equals updatedAt.
        ResonanceSubmission sub = new ResonanceSubmission(id, orgId, user.userId(),
                req.path("niche").asText(""), text,
                req.path("format").asText("text"), req.path("durationSec").asInt(0), hashtags,
                req.path("hasCallToAction").asBoolean(false), targets, "SUBMITTED", now, now);
        // The store write comes before the publish. If publishing then fails, the submission stays
        // stored as SUBMITTED and the client gets 502 with the id, but no pipeline stage will see
        // it.
        store.create(sub);
        // Segments: the list, else the single segment, else "general".
        List<String> audienceSegments = stringList(req.get("audienceSegments"));
        // Example of the fallback: {audienceSegment:'SMB'} gives ['SMB'], an empty
        // audienceSegments array with no single segment gives ['general'], and ['A','B'] wins over
        // any single field.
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
        // The event repeats the first segment under audienceSegment, so a consumer that reads only
        // the single field still gets one. Media fields are always present, as empty strings when
        // not given.
        ObjectNode event = MAPPER.createObjectNode();
        event.put("postId", id);
        event.put("creatorId", user.userId());
        event.put("niche", sub.niche());
        event.set("audienceSegments", MAPPER.valueToTree(audienceSegments));
        event.put("audienceSegment", audienceSegments.get(0));
        event.put("text", text);
        event.put("format", sub.format());
        event.put("durationSec", sub.durationSec());
        event.put("hasCallToAction", sub.hasCta());
        event.put("mediaUrl", mediaUrl);
        event.put("mediaB64", mediaB64);
        event.set("hashtags", MAPPER.valueToTree(hashtags));
        event.set("targetPlatforms", MAPPER.valueToTree(targets));
        // The prior is computed synchronously, so every submit scans the insights and scored
        // windows before it answers.
        event.put("neighborEngagement", neighborEngagementPrior(orgId, id, text));
        // Video detection examples: any duration above 0, or a format containing 'video' or 'reel'
        // in any case, such as 'Reel' or 'short-video'. Only the exact format 'short', ignoring
        // case, also counts.
        boolean isVideo = sub.durationSec() > 0 || sub.format().toLowerCase().contains("video")
                || sub.format().toLowerCase().contains("reel")
                || sub.format().equalsIgnoreCase("short");
        // Vision runs only when some media is attached and the analyzer is available. An empty
        // Optional result leaves the vision fields off the event altogether instead of writing
        // zeros.
        if ((!mediaUrl.isBlank() || !mediaB64.isBlank()) && vision.isAvailable()) {
            vision.analyze(orgId, mediaUrl, mediaB64, sub.niche()).ifPresent(vr -> {
                // The weighting depends on isVideo, so the same grades can give a different
                // visualAppeal for a reel than for an image post.
                event.put("visualAppeal", MediaVisionAnalyzer.weightedVisualAppeal(vr, isVideo));
                event.put("thumbStopPower", vr.thumbStopPower());
                event.put("brandSafety", vr.brandSafety());
                // The note is added only when non-blank; mediaAnalysisView later exposes it as
                // 'note'.
                if (vr.note() != null && !vr.note().isBlank()) {
                    event.put("visionNote", vr.note());
                }
            });
        }
        try {
            // Keyed by 'submission:' plus the id, the same key decide() uses when it republishes
            // an approved draft onto the routing input.
            eventBus.publish(orgId, INGRESS_TOPIC, "submission:" + id,
                    MAPPER.writeValueAsString(event));
        } catch (RuntimeException pub) {
            log.warn("Resonance submission {} stored but ingress publish failed: {}",
                    id, pub.toString());
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("id", id, "status", "SUBMITTED",
                    "warning", "stored but not yet dispatched to the pipeline"));
            return;
        }
        // The audit entry is written only after a successful publish. The 201 body is built
        // against DerivedState.EMPTY, so the returned status is SUBMITTED.
        auditLog.record(user.userId(), "RESONANCE_SUBMITTED", "id=" + id, true);
        PulseHttpServer.sendJsonResponse(exchange, 201, view(sub, DerivedState.EMPTY));
    }

    /** {@code GET /api/resonance/submissions} — the org's submissions, optionally
     *  filtered by the {@code status} query parameter. */
    private void listSubmissions(HttpExchange exchange, String orgId) throws IOException {
        // Lists at most 200 of the org's submissions, in the store's order. Derived state is built
        // once for the whole batch, so each view adds no further scans.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 200);
        DerivedState derived = reconstructState(orgId,
                subs.stream().map(ResonanceSubmission::id).toList());
        // The filter compares against the derived status, ignoring case. For example,
        // ?status=published keeps posts that have a publish result in the window, even though the
        // store still says SUBMITTED or APPROVED.
        String statusFilter = queryParam(exchange, "status");
        List<Map<String, Object>> out = new ArrayList<>(subs.size());
        for (ResonanceSubmission s : subs) {
            Map<String, Object> v = view(s, derived);
            if (statusFilter != null && !statusFilter.isBlank()
                    && !statusFilter.equalsIgnoreCase(String.valueOf(v.get("status")))) {
                continue;
            }
            out.add(v);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("submissions", out));
    }


    /**
     * Resubmit a stored post. The original post is recovered from the submission store; the
     * request body may supply fields that override or extend it. The merged request is handed
     * to {@code submit}.
     */
    private void resubmit(HttpExchange exchange, JwtClaims user, String orgId, String id) throws IOException {
        // Only POST resubmits; the id must name a submission of the caller's org, else 404.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing submission id"));
            return;
        }
        Optional<ResonanceSubmission> found = store.findById(orgId, id);
        if (found.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown submission: " + id));
            return;
        }
        // The original is read only to seed the merged body; it is neither modified nor superseded
        // by the new submission.
        ResonanceSubmission o = found.get();

        // Start from the original post, then overlay any edits the body supplies.
        ObjectNode merged = MAPPER.createObjectNode();
        // The merged body carries the original's niche, text, format, duration, call-to-action
        // flag, hashtags and target platforms. Audience segments and media are not kept on a
        // submission, so they come only from the edit body.
        merged.put("niche", o.niche());
        merged.put("text", o.text());
        merged.put("format", o.format());
        merged.put("durationSec", o.durationSec());
        merged.put("hasCallToAction", o.hasCta());
        merged.set("hashtags", MAPPER.valueToTree(o.hashtags()));
        merged.set("targetPlatforms", MAPPER.valueToTree(o.targetPlatforms()));

        // A missing or blank body resubmits the original unchanged. Malformed JSON answers 400
        // before any audit or store write.
        String body = PulseHttpServer.readRequestBody(exchange);
        if (body != null && !body.isBlank()) {
            JsonNode edits;
            try {
                edits = MAPPER.readTree(body);
            } catch (IOException bad) {
                PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
                return;
            }
            // A JSON body that is valid but not an object, such as an array or a number, is
            // accepted and ignored.
            if (edits.isObject()) {
                merged.setAll((ObjectNode) edits);   // body fields take precedence
            }
        }
        // Set after the overlay, so a body field of the same name cannot replace it.
        merged.put("resubmittedFrom", id);

        auditLog.record(user.userId(), "RESONANCE_RESUBMIT", "from=" + id, true);
        submit(exchange, user, orgId, merged);
    }

    /**
     * Handles a ready-for-approval event: one approval is requested per post, and the submission
     * parks in AWAITING_APPROVAL until a human decides.
     */
    private void onReadyForApproval(StreamEvent ev) {
        // The payload bytes are decoded as UTF-8 and handed over as text, so onReady can also be
        // driven directly with a string.
        onReady(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Request human approval for one "ready for approval" post payload. */
    void onReady(String payload) {
        // Returns quietly without a plugin, so a call made when review is off changes no state.
        if (humanApproval == null) {
            return; // human-approval gate not configured
        }
        try {
            JsonNode node = MAPPER.readTree(payload);
            String postId = node.path("postId").asText("");
            // add() both tests and marks the id: false means this instance already requested
            // approval for the post, so a repeated ready event asks only once. The set lives in
            // memory, so it starts empty after a restart.
            if (postId.isBlank() || !approvalRequested.add(postId)) {
                return; // no post id, or already routed to approval
            }
            // The id is marked before this call and unmarked again if the request throws, so a
            // later ready event for it can request the approval again.
            try {
                // The whole ready payload becomes the approval's draft. decide() later reads
                // postId back from it and republishes it unchanged on approval, so the payload
                // must keep its postId.
                humanApproval.requestApproval(payload, null, null, null,
                        "Resonance: review post for niche " + node.path("niche").asText("?"));
            } catch (Exception e) {
                // Unmarking before rethrowing lets a later ready event for the same post request
                // approval again; the rethrow reaches the outer catch.
                approvalRequested.remove(postId);
                throw e;
            }
            // The status moves only after the request succeeded. This callback has no org at hand,
            // so the update goes by post id alone.
            store.updateStatusById(postId, "AWAITING_APPROVAL", System.currentTimeMillis());
        } catch (Exception e) {
            // Every failure, including a malformed payload and the rethrown request failure, ends
            // here as a warning; nothing propagates to the bus consumer.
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
        // Without the plugin there is nothing to list, so an empty list is a normal 200 rather
        // than an error.
        if (humanApproval == null) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("approvals", List.of()));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        List<Map<String, Object>> out = new ArrayList<>();
        // Reads up to 500 pending approvals, whatever feature they belong to. An approval is kept
        // only when its draft's postId is a submission of the caller's org; findById with the org
        // acts as the tenant filter.
        for (Map<String, Object> a : humanApproval.listApprovals("pending", 500)) {
            // Approvals whose draft is not JSON or has no postId are not Resonance posts and are
            // skipped.
            String postId = draftPostId(a.get("draftJson"));
            if (postId == null) continue;
            Optional<ResonanceSubmission> sub = store.findById(orgId, postId);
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
        // asDouble(0) also parses numeric strings, so '500' works; zero, negative, missing or
        // non-numeric budgets answer 400.
        double budget = req.path("budget").asDouble(0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "budget must be > 0"));
            return;
        }
        // Order is kept from the request and passed to the allocator as the list of candidates,
        // including platforms with no data yet.
        List<String> platforms = stringList(req.get("platforms"));
        if (platforms.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "platforms[] is required"));
            return;
        }
        String niche = req.path("niche").asText("");
        // The share bounds default to 5% and 80% only when absent. A present but non-numeric value
        // reads as 0.0, because asDouble() without a default returns 0.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;

        String orgId = OrgContext.currentOrDefault();
        // Stats cover only the requested platforms and niche. A platform with no matching events
        // is simply absent from the map, and the allocator decides how to treat it, reporting that
        // choice through the exploring flag.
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
        // Audits the request size and budget, not the resulting plan, so the audit line is the
        // same for any outcome.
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
        // Set lookup keeps the per-event platform filter constant-time however many platforms are
        // requested.
        java.util.Set<String> wanted = new java.util.HashSet<>(platforms);
        // Each accumulator slot is [spend, revenue, sample count], with the count kept as a double
        // for uniform updates.
        Map<String, double[]> acc = new LinkedHashMap<>();   // platform -> [spend, revenue, samples]
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(),
                        java.nio.charset.StandardCharsets.UTF_8)));
                String plat = n.path("platform").asText("");
                if (plat.isBlank() || !wanted.contains(plat)) continue;
                // Unlike adStatsBySegment, a non-blank niche here also drops rows that carry no
                // niche at all, because a missing niche reads as '' and fails the equality.
                if (!niche.isBlank() && !niche.equals(n.path("niche").asText(""))) continue;
                // A missing spend or revenue counts as 0. For example, {platform:'x', spend:100}
                // adds 100 spend, 0 revenue and one sample to x.
                double spend = n.path("spend").asDouble(0), revenue = n.path("revenue").asDouble(0);
                // A negative value in either field drops the whole row instead of letting it
                // cancel real spend.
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
            // The sample count is narrowed back to int for PlatformStat; spend and revenue stay
            // unrounded.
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
        // A GET has a side effect: the recompute publishes to ad-reallocation when no record
        // exists yet or when shares moved by REALLOC_DRIFT, so the first GET for an org sets the
        // baseline.
        Map<String, Object> reco = recomputeReallocation(OrgContext.currentOrDefault());
        // Null means there is no active paid funnel with networks and a positive budget, which is
        // answered as active:false, not as an error.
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
        // Returns null when there is no active paid-funnel config. handleReallocation then reports
        // active:false, and the event subscriber does nothing.
        Map<String, Object> funnel = activePaidFunnel(orgId);
        if (funnel == null) return null;
        // The funnel map is turned back into a tree so settings can be read with path() defaults;
        // a funnel without settings yields empty networks and a zero budget.
        JsonNode settings = MAPPER.valueToTree(funnel).path("settings");
        List<String> platforms = stringList(settings.get("networks"));
        double budget = settings.path("totalBudget").asDouble(0);
        // Both conditions are required, so a funnel still being configured never publishes a
        // reallocation.
        if (platforms.isEmpty() || budget <= 0) return null;   // nothing to reallocate yet
        String niche = settings.path("niche").asText("");
        double minShare = settings.has("minShare") ? settings.path("minShare").asDouble() : 0.05;
        double maxShare = settings.has("maxShare") ? settings.path("maxShare").asDouble() : 0.80;

        // Uses the same niche rule as adStats: a set niche excludes rows without one.
        Map<String, RoasBudgetAllocator.PlatformStat> stats = adStats(orgId, niche, platforms);
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(
                platforms, stats, budget, minShare, maxShare);

        // newShares keeps allocator order, which decides the order of drivers in the output.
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

        // The baseline is the newest published record's shares; an empty map means none was ever
        // published.
        Map<String, Double> lastShares = lastReallocationShares(orgId);
        // Gate on the largest per-platform share move, not on a signed total.
        List<String> drivers = new ArrayList<>();
        double maxDrift = 0;
        for (Map.Entry<String, Double> e : newShares.entrySet()) {
            // With no baseline, each platform is compared with itself, giving a delta of 0. With a
            // baseline, a platform new to the plan compares against 0. Example: baseline {a:0.5,
            // b:0.5} and new {a:0.58, b:0.42} give drivers 'a +0.08' and 'b -0.08', maxDrift 0.08,
            // and changed true.
            double old = lastShares.getOrDefault(e.getKey(),
                    lastShares.isEmpty() ? e.getValue() : 0.0);
            double delta = e.getValue() - old;
            if (Math.abs(delta) > maxDrift) {
                maxDrift = Math.abs(delta);
            }
            // The driver threshold equals the change threshold, so changed is true exactly when at
            // least one driver is listed and a baseline exists.
            if (Math.abs(delta) >= REALLOC_DRIFT) {
                drivers.add(e.getKey() + " " + (delta >= 0 ? "+" : "") + round2(delta));
            }
        }
        // A change is only material vs a prior baseline — the first recompute establishes it.
        boolean changed = !lastShares.isEmpty() && maxDrift >= REALLOC_DRIFT;

        Map<String, Object> reco = new LinkedHashMap<>();
        reco.put("active", true);
        // generatedAt comes from nextConfigVersion, so records published later by this process
        // sort after earlier ones in lastReallocationShares, even if the clock steps back.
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
            // A failed publish is only logged. The caller still gets the computed view, and the
            // next recompute compares against the older baseline and may publish again.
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
        // 'First' follows the order in which loadConfigs met the ids in the replayed window. With
        // two active paid funnels, reallocation, growth allocation and the autopilot all use only
        // that first one.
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
        // Keeps the record with the highest generatedAt. Using '<' rather than '<=' lets an equal
        // stamp met later replace the earlier one.
        long newest = -1;
        for (StreamEvent ev : recent(orgId, "ad-reallocation")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(),
                        java.nio.charset.StandardCharsets.UTF_8)));
                long ts = n.path("generatedAt").asLong(0);
                if (ts < newest) continue;
                newest = ts;
                // Each accepted record clears and refills the map, so the shares of two records
                // are never mixed.
                shares.clear();
                for (JsonNode a : n.path("allocations")) {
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
        // parseDouble gives 0 for an absent or malformed budget, which then falls through to the
        // funnel. For example, ?budget=abc with a funnel totalBudget of 2000 allocates 2000.
        double budget = parseDouble(queryParam(exchange, "budget"), 0.0);
        // Fall back to an active paid funnel's totalBudget when no explicit budget is given.
        if (budget <= 0) {
            // Only the first active paid funnel is consulted; its niche is not used here, only its
            // budget.
            Map<String, Object> funnel = activePaidFunnel(orgId);
            if (funnel != null) budget = MAPPER.valueToTree(funnel).path("settings").path("totalBudget").asDouble(0);
        }
        // Still no positive budget after the fallback answers 400 rather than allocating zero.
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
        // One pass builds three results: per-channel [spend, revenue, samples], the first kind
        // seen for each channel, and the total spend that growthAllocation uses as the denominator
        // of each channel's current share.
        Map<String, double[]> acc = new LinkedHashMap<>();
        Map<String, String> kind = new LinkedHashMap<>();
        double totalSpend = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // A null or blank niche means all niches. A set niche drops rows that carry none,
                // as in adStats.
                if (niche != null && !niche.isBlank() && !niche.equals(n.path("niche").asText(""))) continue;
                // channelOf decides the key. A creative insight posted without a channel,
                // influencer or platform field therefore never enters this pool, although it still
                // counts in creativeRanking.
                String[] c = channelOf(n);
                if (c == null) continue;
                double spend = n.path("spend").asDouble(0), revenue = n.path("revenue").asDouble(0);
                if (spend < 0 || revenue < 0) continue;   // skip malformed rows
                double[] a = acc.computeIfAbsent(c[0], x -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1;
                // The first event decides a channel's kind, so a later event giving another kind
                // for the same name does not change it.
                kind.putIfAbsent(c[0], c[1]);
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
        // Precedence is channel, then influencer, then platform. For example, {influencer:'@a',
        // platform:'x'} pools under '@a' with kind influencer.
        String ch = n.path("channel").asText("");
        if (!ch.isBlank()) {
            String k = n.path("kind").asText("");
            return new String[] {ch, k.isBlank() ? "channel" : k};
        }
        String inf = n.path("influencer").asText("");
        // Influencer events written by ingestChannelEvent land here, because it stores their
        // handle under 'influencer' rather than 'channel'.
        if (!inf.isBlank()) return new String[] {inf, "influencer"};
        String plat = n.path("platform").asText("");
        if (!plat.isBlank()) return new String[] {plat, "network"};
        return null;
    }

    /** Revenue over spend for a [spend, revenue, samples] stat; 0 without spend. */
    private static double channelRoas(double[] stat) {
        // Example: [200, 500, n] gives 2.5. A null stat, as for an unmeasured channel, or zero
        // spend gives 0, so callers never divide by zero.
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
        // The creative id is the join key: creativeRanking groups by it, and creative-ads links it
        // to an ad.
        String creative = req.path("creative").asText("");
        if (creative.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "creative is required"));
            return;
        }
        double spend = req.path("spend").asDouble(0);
        double revenue = req.path("revenue").asDouble(0);
        // Negative values are rejected here with 400, whereas the readers of ad-insights only skip
        // such rows silently.
        if (spend < 0 || revenue < 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "spend/revenue must be ≥ 0"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();

        // Only non-blank optional fields are written, so readers see them as absent and apply
        // their own fallbacks, such as channelOf or creativeRanking's platform fallback.
        ObjectNode ev = MAPPER.createObjectNode();
        ev.put("creative", creative);
        String channel = req.path("channel").asText("");
        if (!channel.isBlank()) ev.put("channel", channel);
        String kind = req.path("kind").asText("");
        if (!kind.isBlank()) ev.put("kind", kind);
        ev.put("spend", spend);
        ev.put("revenue", revenue);
        String niche = req.path("niche").asText("");
        if (!niche.isBlank()) ev.put("niche", niche);
        // adId is optional; when blank, no creative-ads link is published and the response omits
        // adTracked.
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
        // Never returns null: empty input gives an empty list, and unparseable JSON also gives an
        // empty list, since nothing is collected before the parse.
        java.util.List<String> urls = new java.util.ArrayList<>();
        if (output == null || output.isBlank()) return urls;
        String t = output.trim();
        // Any trimmed output not starting with '{' or '[' is taken whole as one URL, without
        // checking its form.
        if (!t.startsWith("{") && !t.startsWith("[")) { urls.add(t); return urls; }   // bare URL
        try {
            collectUrls(MAPPER.readTree(t), urls);
        } catch (java.io.IOException ignored) { /* unparseable → no assets */ }
        return urls;
    }

    private static void collectUrls(JsonNode n, java.util.List<String> out) {
        // Recursion depth follows the JSON nesting; only arrays and the four container keys are
        // descended, and scalars reached at the top level add nothing.
        if (n == null) return;
        if (n.isArray()) {
            for (JsonNode e : n) collectUrls(e, out);
            return;
        }
        if (n.isObject()) {
            // URL keys are read first, in list order, then the container keys are descended.
            // Example: {'url':'a','data':[{'imageUrl':'b'}]} yields ['a','b'], while
            // {'meta':{'url':'c'}} yields nothing because 'meta' is not a container key.
            for (String key : new String[] {"url", "imageUrl", "videoUrl", "audioUrl",
                                            "asset", "assetUrl", "output_url"}) {
                JsonNode v = n.get(key);
                // Only textual, non-blank values count; numbers and nested objects under a URL key
                // are ignored, and duplicates are kept.
                if (v != null && v.isTextual() && !v.asText().isBlank()) out.add(v.asText());
            }
            for (String key : new String[] {"data", "results", "outputs", "assets"}) {
                if (n.has(key)) collectUrls(n.get(key), out);
            }
        }
    }

    // ── Resonance: creative sources ───────────────────────────────────────

    /**
     * Lists the creative sources, each annotated with whether its plugin is
     * currently connected.
     */
    void handleCreativeSources(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read once. Without a connectivity probe, every source is reported connected, the same
        // fail-open rule as anyLlmConnected.
        PluginConnectivity conn = pluginConnectivity;
        List<Map<String, Object>> sources = new ArrayList<>();
        for (Map<String, Object> s : ResonancePipelineCatalog.creativeSources()) {
            Map<String, Object> row = new LinkedHashMap<>(s);
            row.put("connected", conn == null || conn.isConnected(String.valueOf(s.get("pluginId"))));
            sources.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sources", sources);
        // Tells the client in advance whether handleCreativeGenerate will answer 501.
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
        // Read once and checked before the body is parsed, so an install without a generator
        // answers 501 even for a malformed body.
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
        // Without a tool, the catalog's defaultTool for the matching pluginId is used. An unknown
        // source leaves the tool blank and answers 400.
        if (tool.isBlank()) {
            for (Map<String, Object> s : ResonancePipelineCatalog.creativeSources()) {
                if (source.equals(s.get("pluginId"))) { tool = String.valueOf(s.get("defaultTool")); break; }
            }
        }
        if (tool.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "no tool for source " + source));
            return;
        }
        // Build params: explicit "params" object wins; prompt is added only when params has none.
        Map<String, Object> params = new LinkedHashMap<>();
        // The params object from the body is copied as a plain map, so nested values stay
        // Jackson-converted maps and lists.
        if (req.path("params").isObject()) params.putAll(MAPPER.convertValue(req.get("params"), Map.class));
        // The prompt is added only when params has none; e.g. {params:{prompt:'a'}, prompt:'b'}
        // sends 'a'.
        if (req.has("prompt")) params.putIfAbsent("prompt", req.path("prompt").asText(""));

        String orgId = OrgContext.currentOrDefault();
        List<String> assets;
        try {
            // Any RuntimeException from the generator becomes 502 with its message; nothing is
            // published in that case.
            assets = gen.generate(orgId, tool, params);
        } catch (RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Generation failed: " + e.getMessage()));
            return;
        }
        // Each produced asset becomes a board candidate.
        List<Map<String, Object>> candidates = new ArrayList<>();
        // A null result counts as no assets, and null or blank entries are skipped, so a 201 can
        // carry an empty candidate list.
        for (String asset : (assets == null ? List.<String>of() : assets)) {
            if (asset == null || asset.isBlank()) continue;
            // Candidate ids are 'cand-' followed by the first eight characters of a random UUID,
            // which are hex digits.
            String creativeId = "cand-" + UUID.randomUUID().toString().substring(0, 8);
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("creativeId", creativeId);
            rec.put("source", source);
            rec.put("asset", asset);             // the generated media
            // createdAt uses nextConfigVersion, so candidates created in one run get strictly
            // increasing stamps.
            rec.put("createdAt", nextConfigVersion());
            try {
                // Each candidate has its own key, so each one is stored as a separate event.
                eventBus.publish(orgId, "creative-candidates", "cand:" + creativeId,
                        MAPPER.writeValueAsString(rec));
            } catch (Exception e) {
                // A candidate that could not be stored is not returned.
                log.warn("Resonance creative candidate {} publish failed: {}", creativeId, e.toString());
                continue;
            }
            candidates.add(MAPPER.convertValue(rec, Map.class));
        }
        // The audit counts only the candidates that were stored.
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
        for (StreamEvent ev : recent(orgId, "creative-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String id = n.path("creativeId").asText("");
                // put() replaces, so when an id appears more than once, the record met last in the
                // window is returned; malformed or id-less events are dropped.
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

        // The budget falls back from the query, to the active paid funnel's totalBudget, to a
        // fixed 1000, so this endpoint always produces a ranking when data exists.
        double budget = parseDouble(queryParam(exchange, "budget"), 0.0);
        if (budget <= 0.0) {
            Map<String, Object> funnel = activePaidFunnel(orgId);
            if (funnel != null) {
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
        // Aggregates per creative id over the ad-insights window, honouring the niche and channel
        // filters; rows without a creative id are ignored.
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String cid = n.path("creative").asText("");
                if (cid.isBlank() || (niche != null && !niche.isBlank() && !niche.equals(n.path("niche").asText("")))) {
                    continue;
                }
                // The channel is the channel field, else platform, else ''. A channelFilter
                // therefore never matches a row that has neither field.
                String channel = n.path("channel").asText(n.path("platform").asText(""));
                if (channelFilter != null && !channelFilter.isBlank() && !channelFilter.equals(channel)) {
                    continue;
                }
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
                // Rows with negative spend or revenue are skipped before they reach any total.
                if (spend < 0.0 || revenue < 0.0) continue;
                double[] a = acc.computeIfAbsent(cid, x -> new double[3]);
                a[0] += spend;
                a[1] += revenue;
                a[2] += 1.0;
                chan.putIfAbsent(cid, channel);
                totalSpend += spend;
            } catch (IOException skip) { /* malformed — omit */ }
        }
        // With no creative data, active:false is returned. runAutopilot checks that flag and then
        // adds no creative actions.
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
        // Creatives go through the same allocator as platforms, with tighter bounds of 2% to 60%
        // of the budget each.
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(creatives, stats, budget, 0.02, 0.6);

        String best = null;
        String worst = null;
        double bestRoas = -1.0;
        double worstRoas = Double.MAX_VALUE;
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> actions = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            double roas = channelRoas(acc.get(a.platform()));
            // The current share is the creative's part of all spend in the filtered window; e.g.
            // 300 of 1000 is 0.3.
            double cur = totalSpend > 0.0 ? acc.get(a.platform())[0] / totalSpend : 0.0;
            double delta = a.share() - cur;
            // Below break-even is killed; a clearly larger allocated share is scaled.
            String action = roas < CREATIVE_KILL_ROAS ? "kill" : delta >= GROWTH_ACTION_THRESHOLD ? "scale" : "keep";
            // Best and worst use unrounded ROAS with strict comparisons, so the first creative in
            // allocator order wins a tie; with one creative both name it.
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
        // Rows are sorted by rounded ROAS, best first, while actions stay in allocator order.
        rows.sort((x, y) -> Double.compare((Double) y.get("roas"), (Double) x.get("roas")));

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("active", true);
        // The filter is echoed only when set, so clients can tell a filtered ranking from an
        // unfiltered one.
        if (channelFilter != null && !channelFilter.isBlank()) out.put("channel", channelFilter);
        out.put("creativeCount", creatives.size());
        out.put("creatives", rows);
        out.put("actions", actions);
        // Both entries are present whenever there is at least one allocation, which holds once acc
        // is non-empty and the allocator returns rows.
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
        // The pool is rebuilt per call. growthAllocation, runAutopilot and the simulator baseline
        // each start their own scan.
        ChannelPool pool = poolChannelStats(orgId, niche);
        Map<String, double[]> acc = pool.acc();
        Map<String, String> kind = pool.kind();
        double totalSpend = pool.totalSpend();
        // With no data, active:false is returned; runAutopilot treats that as nothing to do and
        // records no run.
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
        // Channels share one set of bounds, 2% to 60% of the budget, whatever their kind.
        RoasBudgetAllocator.Plan plan = adAllocator.allocate(channels, stats, budget, 0.02, 0.6);

        List<Map<String, Object>> allocations = new ArrayList<>();
        List<Map<String, Object>> actions = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            // The current share is the channel's part of all pooled spend, so the pool's total
            // acts as a proxy for the present mix.
            double curShare = totalSpend > 0.0 ? acc.get(a.platform())[0] / totalSpend : 0.0;
            double delta = a.share() - curShare;
            // start is tested first: a channel with no recorded spend (share ≤ 0.0001) that gets
            // any budget starts. Otherwise +0.05 raises and −0.05 cuts. Example: current 0.30 and
            // planned 0.40 raise with deltaShare 0.1; planned 0.27 holds.
            String action = curShare <= 0.0001 && a.budget() > 0.0 ? "start"
                    : delta >= GROWTH_ACTION_THRESHOLD ? "raise" : delta <= -GROWTH_ACTION_THRESHOLD ? "cut" : "hold";
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("channel", a.platform());
            // Kind defaults to network for a channel whose kind was never recorded.
            row.put("kind", kind.getOrDefault(a.platform(), "network"));
            row.put("budget", a.budget());
            row.put("share", a.share());
            row.put("currentShare", round2(curShare));
            // Here roas is the allocator's estimate, not the measured ratio that creativeRanking
            // reports; the autopilot's minRoas floor is compared against this estimate.
            row.put("roas", a.roasEstimate());
            row.put("exploring", a.exploring());
            row.put("action", action);
            allocations.add(row);
            // hold is left out of actions, so runAutopilot only ever sees start, raise and cut.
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
        // Allocations are sorted by budget, largest first, and actions by the size of the share
        // move, so the biggest moves come first for the autopilot and the UI.
        allocations.sort((x, y) -> Double.compare((Double) y.get("budget"), (Double) x.get("budget")));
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
        // Blank and null both give the default. Surrounding spaces are trimmed before parsing, so
        // ' 2.5 ' reads as 2.5.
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
        // Static catalog data; the only checks are authentication and GET.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("channels", ResonancePipelineCatalog.channelCatalog()));
    }

    /**
     * {@code {channel, kind?, spend, revenue, niche?}} — records a channel
     * result, published to {@code ad-insights}.
     */
    void handleChannelInsight(HttpExchange exchange) throws IOException {
        // Same ingest path as attribution; the flag only adds the attribution tag and the optional
        // source and ref fields.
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
        // Both fields default to 0, so an attribution callback with revenue alone is valid;
        // negative values answer 400.
        double revenue = req.path("revenue").asDouble(0.0);
        double spend = req.path("spend").asDouble(0.0);
        if (revenue < 0 || spend < 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "spend/revenue must be \u2265 0"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        ObjectNode ev = MAPPER.createObjectNode();
        // kind is copied as given, except that 'influencer' also changes which field the name is
        // stored under.
        String kind = req.path("kind").asText("");
        // An influencer's result is keyed by its handle under "influencer", where the influencer
        // ROAS and allocation read it.
        ev.put("influencer".equals(kind) ? "influencer" : "channel", channel);
        if (!kind.isBlank()) ev.put("kind", kind);
        ev.put("spend", spend);
        ev.put("revenue", revenue);
        String niche = req.path("niche").asText("");
        if (!niche.isBlank()) ev.put("niche", niche);
        // Attribution events carry attribution:true plus source and ref when given; none of the
        // readers in this class filters on them, so they count like any other ad-insights row.
        if (attribution) {
            ev.put("attribution", true);
            String source = req.path("source").asText("");
            if (!source.isBlank()) ev.put("source", source);
            String ref = req.path("ref").asText("");
            if (!ref.isBlank()) ev.put("ref", ref);
        }
        try {
            // The nanosecond suffix gives every observation its own key, so two reports for the
            // same channel are kept as separate events.
            eventBus.publish(orgId, "ad-insights", "channel:" + channel + ":" + System.nanoTime(),
                    MAPPER.writeValueAsString(ev));
        } catch (Exception pub) {
            log.warn("Resonance channel insight publish failed: {}", pub.toString());
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not record channel event"));
            return;
        }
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
        // windowDays is parsed as a double and then truncated; e.g. '2.9' gives 2, '0' or '-3'
        // gives 1, and a missing value gives 7.
        int windowDays = (int) Math.max(1.0, parseDouble(queryParam(exchange, "windowDays"), 7.0));
        PulseHttpServer.sendJsonResponse(exchange, 200, growthDiagnosis(orgId, niche, windowDays));
    }

    // ── Growth insight / diagnosis ──────────────
    // Diagnose what is driving growth across the connected channels from paid ad-insights, and
    // surface ROAS movements of at least 15%. Compares the most recent window to the prior equal
    // window. Deterministic (no LLM).
    Map<String, Object> growthDiagnosis(String orgId, String niche, int windowDays) {
        long now = System.currentTimeMillis();
        // Windows are measured back from now in whole days. With windowDays 7, events from the
        // last 7 days are recent, days 7 to 14 are prior, and older events feed only the overall
        // best and worst.
        long win = windowDays * 86_400_000L;
        long recentFrom = now - win;
        long priorFrom = now - 2 * win;

        // full covers every event in the scan window regardless of age; recent and prior are the
        // two comparison windows.
        Map<String, double[]> full = new LinkedHashMap<>();    // all events → best / worst
        Map<String, double[]> recent = new LinkedHashMap<>();
        Map<String, double[]> prior = new LinkedHashMap<>();
        Map<String, String> kind = new LinkedHashMap<>();

        // The local map named recent does not hide the recent(...) method, because Java keeps
        // method names apart from variable names; this loop still calls the method.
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
                // Window membership uses the event's bus timestamp, not any time inside the
                // payload.
                long ts = ev.getTimestampEpochMillis();
                if (ts >= recentFrom) bump(recent, id, spend, revenue);
                else if (ts >= priorFrom) bump(prior, id, spend, revenue);
            } catch (IOException ignored) {}
        }
        // Without any channel data, only a French summary and empty findings are returned, with no
        // windowDays or best or worst fields.
        if (full.isEmpty()) {
            return Map.of("summary", "Pas encore de données de canal — connectez vos canaux et laissez la dépense/le revenu remonter.",
                "findings", java.util.List.of());
        }

        // Best / worst channel overall (need spend > 0).
        String best = null, worst = null; double bestRoas = -1, worstRoas = Double.MAX_VALUE;
        // Best and worst require spend above 0, and strict comparisons let the first channel in
        // map order win ties.
        for (var e : full.entrySet()) {
            double r = channelRoas(new double[]{e.getValue()[0], e.getValue()[1], 0});
            if (e.getValue()[0] <= 0) continue;  // no spend → it can't be "worst performing"
            if (r > bestRoas) { bestRoas = r; best = e.getKey(); }
            if (r < worstRoas) { worstRoas = r; worst = e.getKey(); }
        }

        // Per-channel change findings recent vs prior.
        List<Map<String, Object>> findings = new ArrayList<>();
        // Covers channels seen in either window, recent ones first, so a channel that stopped
        // spending is still examined.
        Set<String> seen = new LinkedHashSet<>(recent.keySet());
        seen.addAll(prior.keySet());
        for (String id : seen) {
            double rr = recent.containsKey(id) ? channelRoas(new double[]{recent.get(id)[0], recent.get(id)[1], 0}) : 0;
            double rp = prior.containsKey(id) ? channelRoas(new double[]{prior.get(id)[0], prior.get(id)[1], 0}) : 0;
            // went_quiet means the channel spent in the prior window but has no event, or no
            // spend, in the recent one; such a channel skips the ROAS comparison.
            boolean quiet = prior.containsKey(id) && prior.get(id)[0] > 0 && (!recent.containsKey(id) || recent.get(id)[0] <= 0);
            if (quiet) {
                findings.add(finding(id, kind, "went_quiet", 0, "actif la période précédente, plus de dépense récemment"));
                continue;
            }
            // A change is measured only against a prior ROAS above zero, and quiet channels were
            // handled above, so recent spend is positive here. Example: 2.0x to 2.5x gives +0.25
            // and a roas_up finding; 2.0x to 1.8x (−10%) stays silent.
            if (rp > 0 && recent.containsKey(id)) {
                double pct = (rr - rp) / rp;
                if (Math.abs(pct) >= 0.15) {
                    findings.add(finding(id, kind, pct >= 0 ? "roas_up" : "roas_down", round2(pct),
                        "ROAS " + round2(rp) + "x → " + round2(rr) + "x"));
                }
            }
        }

        // The summary is French, built from the best channel, the worst one when it differs, then
        // one sentence per finding.
        StringBuilder s = new StringBuilder();
        if (best != null) s.append("Meilleur canal : ").append(best).append(" (")
            .append(round2(bestRoas)).append("x). ");
        if (worst != null && !worst.equals(best))
            s.append("À surveiller : ").append(worst).append(" (").append(round2(worstRoas)).append("x). ");
        for (var f : findings) {
            String ch = String.valueOf(f.get("channel"));
            switch (String.valueOf(f.get("type"))) {
                // changePct was already rounded to two decimals, so the percentage is a whole
                // number: 0.25 prints 25%.
                case "roas_up" -> s.append("Le ROAS ").append(ch).append(" a progressé de ")
                    .append(Math.round(((double) f.get("changePct")) * 100)).append("%. ");
                case "roas_down" -> s.append("Le ROAS ").append(ch).append(" a baissé de ")
                    .append(Math.round(Math.abs((double) f.get("changePct")) * 100)).append("%. ");
                case "went_quiet" -> s.append(ch).append(" a cessé de produire de la dépense. ");
                default -> {}
            }
        }
        // The no-movement sentence is added only when there are no findings, so it can follow the
        // best and worst sentences.
        if (findings.isEmpty()) s.append("Aucun mouvement significatif sur la fenêtre.");

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("windowDays", windowDays);
        if (best != null) out.put("bestChannel", Map.of("channel", best, "kind", kind.getOrDefault(best, "network"), "roas", round2(bestRoas)));
        if (worst != null) out.put("worstChannel", Map.of("channel", worst, "kind", kind.getOrDefault(worst, "network"), "roas", round2(worstRoas)));
        out.put("findings", findings);
        out.put("summary", s.toString().trim());
        return out;
    }

    /**
     * A two-slot [spend, revenue] accumulator for growthDiagnosis, kept apart from the
     * click-counting overload of the same name.
     */
    private static void bump(Map<String, double[]> m, String id, double spend, double revenue) {
        double[] a = m.computeIfAbsent(id, x -> new double[2]);
        a[0] += spend; a[1] += revenue;
    }

    private static Map<String, Object> finding(String channel, Map<String, String> kind, String type, double changePct, String detail) {
        // kind falls back to network for channels whose kind was never recorded.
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
        // The key set also acts as a whitelist: loadAutopilotConfig copies only these keys from
        // stored events, and the PUT sets only these, so a new setting needs a default added here.
        AUTOPILOT_DEFAULTS.put("enabled", false);
        AUTOPILOT_DEFAULTS.put("mode", "recommend");
        AUTOPILOT_DEFAULTS.put("budget", 0.0);
        AUTOPILOT_DEFAULTS.put("niche", "");
        AUTOPILOT_DEFAULTS.put("goal", "");
        AUTOPILOT_DEFAULTS.put("minRoas", 0.0);
        AUTOPILOT_DEFAULTS.put("maxRaiseShare", 0.25);
        AUTOPILOT_DEFAULTS.put("requireApproval", true);
    }

    /**
     * Twenty-four hours in milliseconds: a pipeline with an event newer than this counts as
     * running.
     */
    private static final long HEALTH_FRESH_WINDOW_MS = 86_400_000L;

    /** Default brand settings. */
    private static final Map<String, String> BRAND_DEFAULTS = new LinkedHashMap<>();
    static {
        // The key set is the brand whitelist: handleBrand accepts and loadBrand replays only these
        // fields, and every field is a string.
        BRAND_DEFAULTS.put("brandName", "Resonance");
        BRAND_DEFAULTS.put("productName", "Resonance");
        BRAND_DEFAULTS.put("logoUrl", "");
        BRAND_DEFAULTS.put("primaryColor", "#6D28D9");
        BRAND_DEFAULTS.put("accentColor", "#22D3EE");
        BRAND_DEFAULTS.put("supportEmail", "");
        BRAND_DEFAULTS.put("websiteUrl", "");
        BRAND_DEFAULTS.put("footerText", "");
    }

    /**
     * Only these fields are merged into pipeline settings on activation; colours, logo and footer
     * are not sent.
     */
    private static final String[] BRAND_PROMPT_FIELDS = {"brandName", "productName", "supportEmail", "websiteUrl"};

    /**
     * Read in this order by contentAnalysisView; only numeric fields with these names make it into
     * the signals block.
     */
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
            // The PUT is a partial update: it starts from the current effective config, overwrites
            // only keys present in the body, and publishes the whole merged record, so replay
            // needs only the newest one.
            Map<String, Object> cfg = loadAutopilotConfig(orgId);
            if (req.has("enabled")) cfg.put("enabled", req.path("enabled").asBoolean(false));
            // Any mode other than 'execute' is stored as 'recommend'. Non-numeric budget or
            // minRoas values read as 0.
            if (req.has("mode")) cfg.put("mode", "execute".equals(req.path("mode").asText()) ? "execute" : "recommend");
            if (req.has("budget")) cfg.put("budget", req.path("budget").asDouble(0.0));
            if (req.has("niche")) cfg.put("niche", req.path("niche").asText(""));
            if (req.has("goal")) cfg.put("goal", req.path("goal").asText(""));
            if (req.has("minRoas")) cfg.put("minRoas", req.path("minRoas").asDouble(0.0));
            if (req.has("maxRaiseShare")) cfg.put("maxRaiseShare", req.path("maxRaiseShare").asDouble(0.25));
            if (req.has("requireApproval")) cfg.put("requireApproval", req.path("requireApproval").asBoolean(true));
            ObjectNode rec = MAPPER.valueToTree(cfg);
            // updatedAt from nextConfigVersion makes this record outrank all earlier ones in
            // loadAutopilotConfig.
            rec.put("updatedAt", nextConfigVersion());
            try {
                eventBus.publish(orgId, "growth-autopilot", "config", MAPPER.writeValueAsString(rec));
            } catch (Exception pub) {
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not save autopilot config"));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AUTOPILOT_CONFIG",
                "org=" + orgId + " enabled=" + cfg.get("enabled") + " mode=" + cfg.get("mode"), true);
            // The response re-reads the state from the bus rather than echoing cfg, so it also
            // carries the last run.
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
        // lastRun is present only when at least one run record exists in the window.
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
        // Returns null, recording nothing, unless enabled is exactly true, a positive budget comes
        // from the config or the active paid funnel, and growthAllocation finds channel data.
        Map<String, Object> cfg = loadAutopilotConfig(orgId);
        if (!Boolean.TRUE.equals(cfg.get("enabled"))) return null;
        String niche = String.valueOf(cfg.getOrDefault("niche", ""));
        if (niche.isBlank()) niche = null;
        // Values come back from convertValue as Integer or Double depending on the JSON, so they
        // are read through Number.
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
        // The cast matches how growthAllocation builds its actions list; any other shape would
        // fail here with a ClassCastException.
        List<Map<String, Object>> actions = (List<Map<String, Object>>) alloc.getOrDefault("actions", List.of());
        for (var act : actions) {
            String action = String.valueOf(act.get("action"));
            double roas = ((Number) act.getOrDefault("roas", 0)).doubleValue();
            double delta = ((Number) act.getOrDefault("deltaShare", 0)).doubleValue();
            // Only start/raise actions are subject to the ROAS floor and the raise cap.
            if (!"start".equals(action) && !"raise".equals(action)) {
                // Cut actions pass through unchanged: neither the ROAS floor nor the raise cap
                // applies to them.
                applied.add(new LinkedHashMap<>(act));
                continue;
            }
            // The floor uses the allocator's ROAS estimate carried on the action; e.g. minRoas 1.5
            // skips a start at 1.2 and records the reason.
            if (roas < minRoas) {
                skipped.add(reason(act, "below minRoas (" + round2(roas) + " < " + round2(minRoas) + ")"));
                continue;
            }
            Map<String, Object> a = new LinkedHashMap<>(act);
            // Example: deltaShare 0.40, maxRaiseShare 0.25 and budget 1000 give cappedDeltaShare
            // 0.25, and toBudget 600 becomes 600 − 0.15 × 1000 = 450. A start's delta is its whole
            // planned share, so the cap limits starts too.
            double capped = Math.min(delta, maxRaise);
            a.put("cappedDeltaShare", round2(capped));
            // The capped raise is what is acted on: the share above the cap comes off toBudget.
            if (capped < delta) {
                double toBudget = ((Number) act.getOrDefault("toBudget", 0)).doubleValue();
                a.put("toBudget", round2(toBudget - (delta - capped) * budget));
            }
            applied.add(a);
        }

        List<Map<String, Object>> creativeActions = new ArrayList<>();
        // Creative actions use the same niche and budget with no channel filter. Kill and scale
        // are taken as they are, without the floor or the cap.
        Map<String, Object> creativeRank = creativeRanking(orgId, niche, null, budget);
        if (Boolean.TRUE.equals(creativeRank.get("active"))) {
            List<Map<String, Object>> ca = (List<Map<String, Object>>) creativeRank.getOrDefault("actions", List.of());
            for (var a : ca) creativeActions.add(new LinkedHashMap<>(a));
        }

        // Approval is required unless the stored value is literally false, so a missing key means
        // approval.
        boolean requireApproval = !Boolean.FALSE.equals(cfg.get("requireApproval"));
        String execution = "recommend";
        if ("execute".equals(mode)) {
            // All budget and creative actions go into one approval request. Without a plugin, or
            // with no actions, execution still reads pending_approval but no request is made.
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
                    } catch (Exception e) {
                        log.warn("Resonance autopilot approval request failed for org {}: {}", orgId, e.toString());
                        execution = "failed:approval";
                        for (var a : applied) a.put("execution", "failed:approval");
                        for (var a : creativeActions) a.put("execution", "failed:approval");
                    }
                }
            } else {
                // Direct execution handles creative actions first, then budget actions, each one
                // independently. A failure marks only that action, as 'failed:' plus the message
                // or 'failed:emit'.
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
                    // An actuator that returns null is recorded as 'unknown' rather than leaving
                    // the field out.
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

        // The run record captures the decisions and their outcomes; in recommend mode the actions
        // carry no execution field.
        Map<String, Object> run = new LinkedHashMap<>();
        // ranAt from nextConfigVersion lets lastAutopilotRun pick the newest run even when runs
        // follow each other within a millisecond.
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
            // A failed publish is only logged; the caller still gets the run, but lastAutopilotRun
            // will not see it.
            eventBus.publish(orgId, "growth-autopilot-runs", "run", MAPPER.writeValueAsString(run));
        } catch (Exception pub) {
            log.warn("Resonance autopilot run record failed for org {}: {}", orgId, pub.toString());
        }
        return run;
    }

    /** Copy of the action annotated with why it was skipped. */
    private static Map<String, Object> reason(Map<String, Object> act, String why) {
        // Copies the action so the skip note does not alter the allocation's own map.
        Map<String, Object> s = new LinkedHashMap<>(act);
        s.put("skippedReason", why);
        return s;
    }

    /** Defaults overlaid with the known keys of the config event with the newest updatedAt. */
    private Map<String, Object> loadAutopilotConfig(String orgId) {
        // Starts from the defaults and overlays only whitelisted keys from the record with the
        // newest updatedAt; an equal stamp met later replaces the earlier one.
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
        // An equal ranAt met later replaces the earlier run, matching the other newest-wins
        // replays.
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
        if (niche.isBlank()) niche = null;
        double budget = req.path("budget").asDouble(0.0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "budget must be > 0"));
            return;
        }
        // Only positive pins are kept; e.g. {a:300, b:0, c:'x'} keeps only a, since a non-numeric
        // value reads as 0.
        Map<String, Double> pins = new LinkedHashMap<>();
        JsonNode pinsNode = req.path("pins");
        if (pinsNode.isObject()) {
            pinsNode.fields().forEachRemaining(e -> {
                double amt = e.getValue().asDouble(0.0);
                if (amt > 0) pins.put(e.getKey(), amt);
            });
        }

        // The pool's measured ROAS prices the pins, and the same data feeds the allocator for the
        // unpinned rest.
        ChannelPool pool = poolChannelStats(orgId, niche);
        if (pool.acc().isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "active", false, "message", "No channel performance data yet to simulate."));
            return;
        }

        // The baseline runs its own pool scan through growthAllocation, so it sees the same window
        // and niche as the scenario.
        Map<String, Object> baseline = growthAllocation(orgId, niche, budget);
        Map<String, Object> scenario = simulateAllocation(pool, budget, pins);

        // Both revenues are compared unrounded against each other, and only the deltas are
        // rounded.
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
        // Example: budget 1000 with pins {a:400} and a measured ROAS of 3 for a gives 1200
        // projected revenue, and the other 600 is split across unpinned channels. Pins summing
        // above the budget leave 0 for the rest.
        double pinnedTotal = pins.values().stream().mapToDouble(Double::doubleValue).sum();
        double remaining = Math.max(0.0, budget - pinnedTotal);
        List<String> rest = new ArrayList<>();
        for (String id : acc.keySet()) {
            if (!pins.containsKey(id)) rest.add(id);
        }

        List<Map<String, Object>> allocations = new ArrayList<>();
        double projectedRevenue = 0.0;
        for (Map.Entry<String, Double> p : pins.entrySet()) {
            // A pinned channel with no measured data prices at ROAS 0, so it adds budget but no
            // revenue.
            double roas = channelRoas(acc.get(p.getKey()));
            double rev = p.getValue() * roas;
            projectedRevenue += rev;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("channel", p.getKey());
            row.put("kind", pool.kind().getOrDefault(p.getKey(), "network"));
            row.put("budget", round2(p.getValue()));
            row.put("roas", round2(roas));
            row.put("pinned", true);
            allocations.add(row);
        }

        // The allocator runs only when there are unpinned measured channels and budget left over.
        if (!rest.isEmpty() && remaining > 0) {
            Map<String, RoasBudgetAllocator.PlatformStat> stats = new LinkedHashMap<>();
            for (String id : rest) {
                double[] a = acc.get(id);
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
        // Projected ROAS divides by the requested budget, not by pinned plus allocated, so
        // over-pinning or unspent budget shows up in the ratio.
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

        // Stage networks and audiences are read as string lists; a stage with no networks is
        // skipped, and weight defaults to 0.0.
        double budget = req.path("totalBudget").asDouble(0.0);
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "totalBudget must be > 0"));
            return;
        }

        List<FunnelStrategyPlanner.Stage> stages = new ArrayList<>();
        // Every stage object goes through FunnelStrategyPlanner.Stage, so its weight and audiences
        // reach the planner as given.
        for (JsonNode st : req.path("stages")) {
            List<String> networks = stringList(st.get("networks"));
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

        String niche = req.path("niche").asText("");
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;
        // horizonDays is at least 1, and minRoas defaults to 0, meaning no floor.
        int horizonDays = Math.max(1, req.path("horizonDays").asInt(1));
        double minRoas = req.path("minRoas").asDouble(0.0);
        String orgId = OrgContext.currentOrDefault();

        FunnelStrategyPlanner.Strategy strategy = new FunnelStrategyPlanner.Strategy(
                req.path("name").asText(""), budget, stages);
        // The planner asks for stats per stage; each call runs adStatsBySegment, which scans the
        // ad-insights window again.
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
            // The campaign name is 'stage · audience · name', with 'resonance' standing in for a
            // blank strategy name.
            m.put("campaignName", c.stage() + " · " + c.audience() + " · "
                    + (plan.name().isBlank() ? "resonance" : plan.name()));
            m.put("budget", c.budget());
            m.put("share", c.share());
            m.put("roasEstimate", c.roasEstimate());
            m.put("expectedRevenue", c.expectedRevenue());
            m.put("exploring", c.exploring());
            if (!niche.isBlank()) m.put("niche", niche);
            campaigns.add(m);

            // Only campaigns with a positive budget are launched. The key 'campaign:network:stage'
            // is shared by campaigns of the same network and stage with different audiences.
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
        // A plan-only call always reports 0 launched, and only a launch writes an audit entry.
        out.put("launched", launch ? launched : 0);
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
        // Stats are narrowed to the stage's networks; when the stage lists more than one audience,
        // keys also carry the audience.
        Set<String> nets = new HashSet<>(stage.networks());
        List<String> auds = FunnelStrategyPlanner.audiencesOf(stage);
        boolean perSegment = auds.size() > 1;
        Set<String> wantedAuds = new HashSet<>(auds);
        String stg = stage.stage();
        Map<String, double[]> acc = new LinkedHashMap<>();
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                // The network is platform, else adNetwork; only an absent or null platform falls
                // back, so an empty platform string is skipped.
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                if (net.isBlank() || !nets.contains(net)) continue;
                // Lenient filters: a row without a niche or stage still counts, and only a
                // differing value excludes it.
                if (!niche.isBlank() && n.hasNonNull("niche") && !niche.equals(n.path("niche").asText(""))) continue;
                if (!stg.isBlank() && n.hasNonNull("stage") && !stg.equals(n.path("stage").asText(""))) continue;
                String key = net;
                if (perSegment) {
                    String aud = n.path("audience").asText("");
                    if (aud.isBlank() || !wantedAuds.contains(aud)) continue;
                    // The separator is U+241F; the planner's per-segment stats are looked up under
                    // 'network␟audience' keys built this way.
                    key = net + "\u241f" + aud;
                }
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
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
                // The same network fallback as adStatsBySegment: platform, else adNetwork.
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                double spend = n.path("spend").asDouble(0.0);
                double revenue = n.path("revenue").asDouble(0.0);
                // Negative values reject the whole row; empty rows are skipped.
                if (spend < 0 || revenue < 0) continue;
                // A row with no network and zero amounts adds nothing, so it is skipped rather
                // than counted as an observation.
                if (net.isBlank() && spend == 0 && revenue == 0) continue;
                // overall includes rows with no network, so it can exceed the sum of byNetwork.
                accumulateRoas(overall, spend, revenue);
                if (!net.isBlank()) accumulateRoas(byNetwork.computeIfAbsent(net, k -> new double[3]), spend, revenue);
                String stage = n.path("stage").asText("");
                if (!stage.isBlank()) accumulateRoas(byStage.computeIfAbsent(stage, k -> new double[3]), spend, revenue);
                String audience = n.path("audience").asText("");
                if (!audience.isBlank()) {
                    accumulateRoas(byAudience.computeIfAbsent(audience, k -> new double[3]), spend, revenue);
                    // A segment needs both network and audience; its key uses a middle dot, unlike
                    // the planner's separator.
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

    /** POST — compare each funnel segment's real spend-to-date against the pro-rated plan. */
    void handlePacing(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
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
        if (budget <= 0) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "totalBudget must be > 0"));
            return;
        }
        List<FunnelStrategyPlanner.Stage> stages = new ArrayList<>();
        for (JsonNode st : req.path("stages")) {
            List<String> networks = stringList(st.get("networks"));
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
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;
        int horizonDays = Math.max(1, req.path("horizonDays").asInt(1));
        double minRoas = req.path("minRoas").asDouble(0);
        // elapsedDays is clamped to 1 through horizonDays; e.g. elapsed 12 on a 10-day horizon
        // paces as day 10.
        int elapsedDays = Math.min(horizonDays, Math.max(1, req.path("elapsedDays").asInt(1)));

        String orgId = OrgContext.currentOrDefault();
        FunnelStrategyPlanner.Strategy strategy =
                new FunnelStrategyPlanner.Strategy(req.path("name").asText(""), budget, stages);
        FunnelStrategyPlanner.Plan plan = funnelPlanner.plan(strategy,
                s -> adStatsBySegment(orgId, niche, s), minShare, maxShare, horizonDays, minRoas);

        // Realised spend is keyed 'stage|network|audience' from the event fields, with blanks
        // kept, to match the keys built from the planned campaigns.
        Map<String, double[]> realised = new LinkedHashMap<>(); // key -> [spend, revenue, observations]
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String net = n.path("platform").asText(n.path("adNetwork").asText(""));
                if (net.isBlank()) continue;
                if (!niche.isBlank() && n.hasNonNull("niche") && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0);
                double revenue = n.path("revenue").asDouble(0);
                // Skip negative (bogus) records rather than letting them cancel real spend.
                if (spend < 0 || revenue < 0) continue;
                // An event without a stage or audience gets empty key parts, so it only matches a
                // campaign whose stage and audience are also blank.
                String key = n.path("stage").asText("") + "|" + net + "|" + n.path("audience").asText("");
                double[] a = realised.computeIfAbsent(key, k -> new double[3]);
                a[0] += spend; a[1] += revenue; a[2] += 1;
            } catch (IOException ignored) { /* skip malformed */ }
        }

        // The elapsed fraction of the horizon; e.g. 4 of 10 days gives 0.4.
        double horizonFraction = (double) elapsedDays / horizonDays;
        List<Map<String, Object>> segments = new ArrayList<>();
        // Track which planned (active) segments we rendered, so the second pass only adds segments the plan left out.
        Set<String> activeKeys = new java.util.HashSet<>();
        double totalExpected = 0, totalSpend = 0, totalRevenue = 0;
        for (FunnelStrategyPlanner.Campaign c : plan.campaigns()) {
            activeKeys.add(c.stage() + "|" + c.network() + "|" + c.audience());
            // Campaign budget is treated as a daily amount: the horizon budget is daily times
            // horizonDays, and the expectation to date is daily times elapsedDays.
            double daily = c.budget();
            double plannedHorizon = daily * horizonDays;
            double expectedToDate = daily * elapsedDays;
            double[] r = realised.getOrDefault(c.stage() + "|" + c.network() + "|" + c.audience(), new double[3]);
            double spend = r[0], revenue = r[1];
            int observations = (int) r[2];
            // ROAS is rounded to four decimals; e.g. spend 150 and revenue 345 give 2.3.
            double roas = spend > 0 ? Math.round((revenue / spend) * 10000.0) / 10000.0 : 0.0;
            // Linear projection: 150 spent over 4 days on a 10-day horizon gives 375.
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
            // Example: expected 200 and spend 150 give paceRatio 0.75, which paceStatus reports as
            // UNDER.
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
        // The second pass covers segments the plan left out: stop-loss paused ones, and inactive
        // ones that still have real spend or observations.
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
                    // PAUSED means the planner's paused list names the segment's label; any other
                    // leftover with activity is INACTIVE.
                    row.put("status", stopLossPaused ? "PAUSED" : "INACTIVE");
                    row.put("projectedHorizonSpend", round2(projected));
                    row.put("observations", observations);
                    row.put("stopLossBreached", stopLossPaused);
                    row.put("exploring", false);
                    segments.add(row);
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
        // With no expectation, any spend is OVER. Otherwise below 80% is UNDER and above 120% is
        // OVER; e.g. 150 against 200 is UNDER and 230 against 200 is ON_TRACK.
        if (expectedToDate <= 0) return realisedSpend > 0 ? "OVER" : "ON_TRACK";
        double ratio = realisedSpend / expectedToDate;
        if (ratio < 0.80) return "UNDER";
        if (ratio > 1.20) return "OVER";
        return "ON_TRACK";
    }

    private static void accumulateRoas(double[] acc, double spend, double revenue) {
        // The three-slot [spend, revenue, observations] accumulator shared by the analytics,
        // pacing and influencer readers.
        acc[0] += spend; acc[1] += revenue; acc[2] += 1;
    }

    private static Map<String, Object> roasRow(double[] a) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Spend and revenue are rounded before ROAS is computed, so ROAS comes from the displayed
        // two-decimal values; e.g. 100 and 250 give 2.5.
        double spend = round2(a[0]), revenue = round2(a[1]);
        m.put("spend", spend);
        m.put("revenue", revenue);
        m.put("roas", spend > 0 ? Math.round((revenue / spend) * 10000.0) / 10000.0 : 0.0);
        m.put("observations", (int) a[2]);
        return m;
    }

    private static List<Map<String, Object>> roasRows(Map<String, double[]> grouped, String keyName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Sorted by raw revenue, largest first, before rounding.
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
        // Half-up rounding to two decimals in binary floating point; e.g. 0.456 gives 0.46.
        return Math.round(v * 100.0) / 100.0;
    }

    /** ---------- trust: tracked redirect links ---------- */

    private static Path trackingSecretPath() {
        // The secret file sits in PULSE_DATA_DIR, else the working directory, else '.', and is
        // read when each handler is constructed.
        String dir = System.getenv("PULSE_DATA_DIR");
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
        // Only absolute http or https URLs are accepted, so the redirect can only lead to a web
        // page.
        if (url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "url must be an http(s) URL"));
            return;
        }
        String orgId = OrgContext.currentOrDefault();
        // The owning org is embedded at mint time so the redirect can log the click on that org
        // without any session.
        String path = tracker.mintPath(url,
                req.path("postId").asText(""), req.path("segment").asText(""),
                req.path("angle").asText(""), req.path("platform").asText(""), orgId);
        // The token is the path minus its three-character '/r/' prefix, stripped the same way
        // handleRedirect strips it.
        String token = path.substring("/r/".length());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", token);
        out.put("path", path);
        // Without a Host header, base is empty and trackedUrl is just the relative path.
        String base = publicBase(exchange);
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
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String p = exchange.getRequestURI().getPath(); // e.g. /r/{token}
        // A bare '/r/' gives an empty token, which the resolver rejects, answering 404.
        String token = p.length() > "/r/".length() ? p.substring("/r/".length()) : "";
        // Resolution both checks the signature and recovers the tags; an empty result covers
        // unknown, forged and expired tokens alike.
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
            // A token without an org falls back to OrgContext's current org, whatever it is for
            // this unauthenticated request.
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
        // The destination gets UTM tags from the resolved fields, and no-store keeps caches from
        // bypassing the click log.
        exchange.getResponseHeaders().set("Location", TrackedLinkService.withUtm(r));
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of -1 sends the 302 with no body; the exchange is closed here because no stream
        // was opened.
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
        // Counts every parsed click in the window, which is capped at SCAN_LIMIT; total also
        // includes clicks with blank tags, which the breakdowns skip.
        for (StreamEvent ev : recent(orgId, "link-clicks")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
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

    /**
     * Blank keys are not counted, so untagged clicks raise only the total.
     */
    private static void bump(Map<String, Integer> m, String key) {
        if (key == null || key.isBlank()) return;
        m.merge(key, 1, Integer::sum);
    }

    private static List<Map<String, Object>> countRows(Map<String, Integer> m, String keyName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Highest count first; subtraction is safe because the counts are bounded by the scan
        // window.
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
        // The scheme comes from X-Forwarded-Proto when a proxy sets it, else http; the host comes
        // from the Host header.
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) return "";
        String proto = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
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
            // The body may be {candidates:[...]}, a bare array, or one candidate object; anything
            // else ingests nothing and answers 0.
            JsonNode arr = req.has("candidates") ? req.path("candidates") : req;
            int n = 0;
            if (arr.isArray()) {
                // n counts attempts: a failed publish is only logged by ingestInfluencer, so it
                // still counts here.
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
        // Highest score first; the cast relies on InfluencerScorer.normalize storing score as a
        // Double.
        ranked.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
        Map<String, Object> out = new LinkedHashMap<>();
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
        // Stateless: scores the posted candidates and publishes nothing; a blank market becomes
        // null, matching the GET.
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
            // The handle comes from handle, else username. The key is 'influencer:' plus that
            // handle, so a candidate with neither gets the key 'influencer:'.
            String handle = candidate.path("handle").asText(candidate.path("username").asText(""));
            eventBus.publish(orgId, "influencer-candidates", "influencer:" + handle,
                    MAPPER.writeValueAsString(candidate));
        } catch (Exception pub) {
            log.warn("Resonance influencer ingest failed: {}", pub.toString());
        }
    }

    /**
     * {@code POST} — the "Scout Influencers" action. Scores the pasted
     * candidates, drops those already known and returns the net-new ones
     * sorted by score. Request body: {@code {candidates: [...], market}}.
     */
    void handleScoutInfluencers(HttpExchange exchange) throws IOException {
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
        String market = req.path("market").asText("");
        // A blank market is passed as null so the scorer uses its untuned scoring.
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
        // The dedupe set starts from handles already in the window, which is capped at SCAN_LIMIT,
        // so a handle only older than the window is not known.
        Set<String> known = existingInfluencerHandles(orgId);

        List<Map<String, Object>> discovered = new ArrayList<>();
        int scanned = 0;
        int alreadyKnown = 0;
        if (candidates != null && candidates.isArray()) {
            for (JsonNode c : candidates) {
                scanned++;
                Map<String, Object> scored = InfluencerScorer.normalize(c, market);
                // The handle is taken from the scored record and trimmed, so the spelling
                // InfluencerScorer returns is what gets compared.
                String handle = String.valueOf(scored.getOrDefault("handle", "")).trim();
                // Blank handles are skipped silently: counted in scanned but in neither discovered
                // nor alreadyKnown.
                if (handle.isBlank()) continue;
                // add() also dedupes within the batch: for two candidates with the same handle,
                // the first is ingested and the second counts as already known.
                if (!known.add(handle)) {
                    alreadyKnown++; // already in the corpus — never re-add
                    continue;
                }
                // Persist with the score attached.
                ingestInfluencer(orgId, MAPPER.valueToTree(scored));
                discovered.add(scored);
            }
        }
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
            // Unwraps a nested payload first, so the candidates can sit inside it.
            JsonNode n = payloadOf(MAPPER.readTree(payload));
            JsonNode candidates;
            if (n.has("candidates") && n.get("candidates").isArray()) {
                candidates = n.get("candidates");
            } else if (n.isArray()) {
                candidates = n;
            } else {
                // A single object is wrapped in an array so scoutCycle sees one shape.
                candidates = MAPPER.createArrayNode().add(n); // single bare candidate
            }
            // For an array payload there is no market field, so the market is null.
            String market = n.path("market").asText("");
            scoutCycle(orgId, candidates, market.isBlank() ? null : market);
        } catch (Exception e) {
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
                // Falls back to username, so handles from both spellings of the candidate key are
                // known.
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
        // Reads the raw query and decodes only the value: '+' becomes a space and %XX escapes are
        // resolved, while the key is compared undecoded.
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null && !q.isBlank()) {
            // The first pair wins: for 'a=1&a=2' the value is '1'. A pair with no '=' or an empty
            // name is skipped.
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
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
                // A lenient niche: rows without one still count; only a differing niche excludes a
                // row.
                if (niche != null && !niche.isBlank() && n.hasNonNull("niche")
                        && !niche.equals(n.path("niche").asText(""))) continue;
                double spend = n.path("spend").asDouble(0); // negative ⇒ malformed, never folded in
                double revenue = n.path("revenue").asDouble(0);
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
                // Sorted by ROAS, best first, ties broken by revenue; a handle with zero spend
                // ranks as ROAS 0.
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
        // The same share defaults as platform allocation: 5% and 80% when absent.
        double minShare = req.has("minShare") ? req.path("minShare").asDouble() : 0.05;
        double maxShare = req.has("maxShare") ? req.path("maxShare").asDouble() : 0.80;

        String orgId = OrgContext.currentOrDefault();
        // Influencer handles stand in for platform names, so the platform-keyed allocator needs no
        // changes.
        Map<String, RoasBudgetAllocator.PlatformStat> stats =
                adStatsByInfluencer(orgId, niche, influencers);
        RoasBudgetAllocator.Plan plan =
                adAllocator.allocate(influencers, stats, budget, minShare, maxShare);

        List<Map<String, Object>> allocations = new ArrayList<>();
        for (RoasBudgetAllocator.Allocation a : plan.allocations()) {
            Map<String, Object> m = new LinkedHashMap<>();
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
                // Only the requested handles are pooled; other influencers' rows are ignored.
                if (handle.isBlank() || !wanted.contains(handle)) continue;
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
        PluginConnectivity conn = pluginConnectivity;

        // Step 1 — connect plugins. Lists every connectable plugin with its live
        // connection status. Completes when any core LLM is connected.
        List<Map<String, Object>> plugins = new ArrayList<>();
        List<String> connected = new ArrayList<>();
        // Lists every connectable plugin; with no probe, all of them read as connected.
        for (String pid : ResonancePipelineCatalog.connectablePlugins()) {
            boolean c = conn == null || conn.isConnected(pid);
            Map<String, Object> info = new LinkedHashMap<>(ResonancePipelineCatalog.pluginInfo(pid));
            info.put("connected", c);
            plugins.add(info);
            if (c) connected.add(pid);
        }
        // Step one completes on any connected LLM provider, not on the listed plugins; with no
        // probe it is always done.
        boolean coreConnected = anyLlmConnected(conn);

        // Step 2/3 — pipelines: any created, and any active.
        Map<String, Map<String, Object>> configs = loadConfigs(orgId);
        // Counts come from replayed configs, so a deleted pipeline drops out of both counts.
        int created = configs.size();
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
        // The steps are counted in order; the next step is the first one not done, even if later
        // steps are done.
        for (Map<String, Object> s : steps) {
            if (Boolean.TRUE.equals(s.get("done"))) { doneCount++; continue; }
            if (nextStep == null) nextStep = String.valueOf(s.get("key"));
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("steps", steps);
        out.put("complete", nextStep == null);
        out.put("nextStep", nextStep);
        // Example: two of three steps done gives 67.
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
        // Up to 2000 submissions feed the published count through reconstructState.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 2000);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());
        int postsSubmitted = subs.size();
        int postsPublished = derived.published().size();

        long linkClicks = 0;
        // A window count: with SCAN_LIMIT at 2000, a value of 2000 can mean more clicks;
        // eventScanWindow reports that cap.
        for (StreamEvent ev : recent(orgId, "link-clicks")) {
            linkClicks++;
        }

        Set<String> influencers = new HashSet<>();
        // Distinct handles read from the handle field only.
        for (StreamEvent ev : recent(orgId, "influencer-candidates")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String h = n.path("handle").asText("");
                if (!h.isBlank()) influencers.add(h);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }

        // Sums every row in the window as given, without per-channel grouping.
        double adsSpend = 0;
        double adsRevenue = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                adsSpend += n.path("spend").asDouble(0);
                adsRevenue += n.path("revenue").asDouble(0);
            } catch (IOException ignored) {
                // skip unparseable events
            }
        }

        // Active means a config whose status is exactly 'active'.
        long activePipelines = loadConfigs(orgId).values().stream()
                .filter(c -> "active".equals(String.valueOf(c.get("status")))).count();

        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("postsSubmitted", postsSubmitted);
        usage.put("postsPublished", postsPublished);
        usage.put("linkClicks", linkClicks);
        usage.put("influencersDiscovered", influencers.size());
        usage.put("adsSpend", Math.round(adsSpend * 100.0) / 100.0);
        usage.put("adsRevenue", Math.round(adsRevenue * 100.0) / 100.0);
        usage.put("activePipelines", activePipelines);
        usage.put("eventScanWindow", SCAN_LIMIT);
        return usage;
    }

    /** Which topics a pipeline type writes to. */
    private static List<String> activityTopics(String type) {
        // Influencer-campaign and paid-funnel share topics, so pipelines of those types see the
        // same events and the same freshness.
        return switch (type == null ? "" : type) {
            case "influencer-discovery" -> List.of("influencer-candidates");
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
        List<Map<String, Object>> rows = new ArrayList<>();
        int activeCount = 0, runningCount = 0, idleCount = 0;

        // One row per replayed config, with status defaulting to draft when it is missing.
        for (Map<String, Object> cfg : loadConfigs(orgId).values()) {
            String type = String.valueOf(cfg.get("type"));
            String status = String.valueOf(cfg.getOrDefault("status", "draft"));
            boolean active = "active".equals(status);

            // Freshest event across this pipeline's output topics.
            long lastEventAt = 0;
            long recentCount = 0;
            // Each topic's window is scanned once per pipeline, so the cost grows with configs
            // times topics.
            for (String topic : activityTopics(type)) {
                for (StreamEvent ev : recent(orgId, topic)) {
                    recentCount++;
                    long ts = ev.getTimestampEpochMillis();
                    if (ts > lastEventAt) lastEventAt = ts;
                }
            }

            String health;
            // A paused or draft pipeline is reported as paused whatever its events show, and it
            // stays out of the counts.
            if (!active) {
                health = "paused";
            } else if (lastEventAt > 0 && now - lastEventAt <= HEALTH_FRESH_WINDOW_MS) {
                health = "running";
                runningCount++;
            } else {
                health = "idle";
                idleCount++;
            }
            // The counts feed the roll-up: three active with two running and one idle is degraded;
            // all running is healthy; none running is idle; no active pipeline at all is none.
            if (active) activeCount++;

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", cfg.get("id"));
            row.put("name", cfg.getOrDefault("name", type));
            row.put("type", type);
            row.put("status", status);
            if (cfg.containsKey("pipelineId")) row.put("pipelineId", cfg.get("pipelineId"));
            row.put("health", health);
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

    private long nextConfigVersion() {
        // A strictly increasing stamp, at least the current clock: after 1000, a clock at 900
        // gives 1001 and a clock at 5000 gives 5000.
        return configVersion.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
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
        // The published count uses the same derivation as usageSnapshot over up to 2000
        // submissions.
        List<ResonanceSubmission> subs = store.listByOrg(orgId, 2000);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());
        int published = derived.published().size();

        // The top post comes from the scored window alone, whether or not it was published.
        Map<String, Object> topPost = topPostByVirality(orgId);

        double adsSpend = 0, adsRevenue = 0;
        for (StreamEvent ev : recent(orgId, "ad-insights")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                adsSpend += n.path("spend").asDouble(0);
                adsRevenue += n.path("revenue").asDouble(0);
            } catch (IOException ignored) {}
        }
        // ROAS is rounded to two decimals here, not four as in the ad analytics.
        double roas = adsSpend > 0 ? Math.round((adsRevenue / adsSpend) * 100.0) / 100.0 : 0.0;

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
        // Falls back to the default brand name when none is stored.
        String brandName = String.valueOf(loadBrand(orgId).getOrDefault("brandName", "Resonance"));

        StringBuilder summary = new StringBuilder();
        // Example summary: '3 posts published, $120.5 ad spend at 2.4x ROAS, 1 influencer
        // discovered. Pipelines: healthy (2 active).'
        summary.append(published).append(published == 1 ? " post" : " posts").append(" published");
        if (adsSpend > 0) {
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
        // Starting at −1 lets a score of 0 qualify; a strict comparison keeps the first post met
        // on ties.
        double bestScore = -1;
        for (StreamEvent ev : recent(orgId, "posts-scored")) {
            try {
                JsonNode n = MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                JsonNode v = n.path("virality").path("viralityScore");
                if (!v.isNumber()) continue;
                double score = v.asDouble();
                if (score > bestScore) {
                    bestScore = score;
                    String text = n.path("text").asText("");
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("postId", n.path("postId").asText(""));
                    p.put("viralityScore", Math.round(score * 100.0) / 100.0);
                    p.put("niche", n.path("niche").asText(""));
                    // The snippet is the first 100 characters plus an ellipsis when the text is
                    // longer.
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
        // Fails open when no probe is wired, consistent with the per-plugin checks elsewhere.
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
        // Plugins are checked in catalog order; all LLM providers collapse into one row, placed
        // where the first one appears.
        for (String pid : ResonancePipelineCatalog.requiredPlugins(type)) {
            if (ResonancePipelineCatalog.isLlmProvider(pid)) {
                if (llmHandled) continue; // collapse all LLM providers into one row
                llmHandled = true;
                boolean connected = anyLlmConnected(conn);
                Map<String, Object> info = new LinkedHashMap<>(ResonancePipelineCatalog.llmRequirementInfo());
                info.put("connected", connected);
                rows.add(info);
                if (!connected) { ready = false; missing.add("llm"); }
                continue;
            }
            // The same fail-open rule: with no probe, each plugin counts as connected.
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
        // Shared shape for onboarding steps: key, label, done flag and a detail map.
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
        PluginConnectivity conn = pluginConnectivity;
        List<Map<String, Object>> providers = new ArrayList<>();
        // Each catalog provider gets a connected flag; with no probe, all read as connected.
        for (Map<String, Object> p : ResonancePipelineCatalog.llmProviders()) {
            Map<String, Object> row = new LinkedHashMap<>(p);
            row.put("connected", conn == null || conn.isConnected(String.valueOf(p.get("pluginId"))));
            providers.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // A fixed default provider id; the French note tells users that this local option has no
        // per-token cost, while cloud providers bill per token.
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

        // The type must be one the catalog lists; the 400 answer names the allowed types.
        String type = req.path("type").asText("");
        if (!ResonancePipelineCatalog.types().contains(type)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "type must be one of " + ResonancePipelineCatalog.types()));
            return;
        }
        // The name defaults to the type, so a second unnamed pipeline of the same type collides
        // and answers 409.
        String name = req.path("name").asText(type);
        // A config with the same type and name already exists → 409 with its
        // id instead of creating a duplicate.
        for (Map<String, Object> ex : loadConfigs(orgId).values()) {
            // Names are compared exactly and among live configs only, so a deleted config's name
            // can be reused.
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
        // Settings are stored as given; a missing settings field becomes an empty object.
        cfg.set("settings", req.has("settings") ? req.get("settings") : MAPPER.createObjectNode());
        // New configs start as draft; only the activate action provisions a pipeline.
        cfg.put("status", "draft");
        cfg.put("updatedAt", nextConfigVersion());
        saveConfig(orgId, cfg);
        auditLog.record(user.userId(), "RESONANCE_CONFIG_CREATE", "type=" + type, true);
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
        // The tail is not URL-decoded here, unlike submission ids; it is split at its first slash
        // into id and action.
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/config/pipelines/".length());
        String id = tail;
        String action = "";
        int slash = tail.indexOf('/');
        if (slash >= 0) { id = tail.substring(0, slash); action = tail.substring(slash + 1); }
        if (id.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing config id"));
            return;
        }
        // The id must name a live config of this org, else 404 for every method.
        Map<String, Map<String, Object>> configs = loadConfigs(orgId);
        Map<String, Object> existing = configs.get(id);
        if (existing == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown config: " + id));
            return;
        }
        String method = exchange.getRequestMethod();
        // ── activate / pause ────────────────────────────────────────────────
        if ("POST".equalsIgnoreCase(method) && (action.equals("activate") || action.equals("pause"))) {
            // Works on a tree copy of the replayed map, so the new record carries every stored
            // field.
            ObjectNode cfg = MAPPER.valueToTree(existing);
            boolean activating = action.equals("activate");
            PipelineProvisioner p = provisioner;
            if (activating) {
                // Provisions only when a provisioner exists and the config has no pipeline yet;
                // re-activating an active config does not deploy twice.
                if (p != null && !cfg.has("pipelineId")) {
                    try {
                        String type = cfg.path("type").asText("");
                        JsonNode settings = cfg.has("settings") ? cfg.get("settings") : MAPPER.createObjectNode();
                        // Brand fields are merged into the settings sent to the provisioner only;
                        // the saved config keeps its own settings.
                        settings = withBrand(settings, orgId);
                        String pipelineId = p.activate(type, cfg.path("name").asText(type), settings, user);
                        // A blank or null id from the provisioner is not stored, so the next
                        // activate provisions again.
                        if (pipelineId != null && !pipelineId.isBlank()) cfg.put("pipelineId", pipelineId);
                    } catch (RuntimeException deployFail) {
                        // Surface the deploy failure instead of flipping the
                        // config to 'active'; nothing is saved.
                        log.warn("Resonance config activate: pipeline deploy failed for {}: {}", id, deployFail.toString());
                        PulseHttpServer.sendJsonResponse(exchange, 502,
                                Map.of("error", "Could not deploy the pipeline: " + deployFail.getMessage()));
                        return;
                    }
                }
            } else { // pause
                // Pausing with a provisioner deactivates the recorded pipeline; without one, only
                // the status changes.
                if (p != null && cfg.has("pipelineId")) {
                    try { p.deactivate(cfg.path("pipelineId").asText(""), user); }
                    catch (RuntimeException stopFail) {
                        log.warn("Resonance config pause: pipeline deactivate failed for {}: {}", id, stopFail.toString());
                        PulseHttpServer.sendJsonResponse(exchange, 502,
                                Map.of("error", "Could not pause the pipeline: " + stopFail.getMessage()));
                        return;
                    }
                    // The pipelineId is dropped only after deactivate succeeded. The next activate
                    // then deploys a new pipeline.
                    cfg.remove("pipelineId");
                }
            }
            // Status is saved after the provisioner step succeeded; failures return earlier, with
            // nothing saved.
            cfg.put("status", activating ? "active" : "paused");
            cfg.put("updatedAt", nextConfigVersion());
            saveConfig(orgId, cfg);
            // The audit action is the upper-cased action name, and it includes the pipeline id
            // when one is present.
            auditLog.record(user.userId(), "RESONANCE_CONFIG_" + action.toUpperCase(Locale.ROOT),
                    "id=" + id + (cfg.has("pipelineId") ? " pipeline=" + cfg.path("pipelineId").asText() : ""), true);
            PulseHttpServer.sendJsonResponse(exchange, 200, MAPPER.convertValue(cfg, java.util.Map.class));
            return;
        }
        // ── readiness (live dependency probe) ───────────────────────────────
        if ("GET".equalsIgnoreCase(method) && action.equals("readiness")) {
            // Readiness is probed live against the current connectivity collaborator and stores
            // nothing.
            String type = String.valueOf(existing.get("type"));
            PulseHttpServer.sendJsonResponse(exchange, 200, evaluateReadiness(type, pluginConnectivity));
            return;
        }
        // ── get / update / delete ───────────────────────────────────────────
        if ("GET".equalsIgnoreCase(method)) { PulseHttpServer.sendJsonResponse(exchange, 200, existing); return; }
        // The PUT writes fields as given; only the activate and pause actions call the
        // provisioner, so setting status here does not deploy or stop anything.
        if ("PUT".equalsIgnoreCase(method)) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            ObjectNode cfg = MAPPER.valueToTree(existing);
            if (req.has("name")) cfg.put("name", req.path("name").asText());
            if (req.has("settings")) cfg.set("settings", req.get("settings"));
            // Status is accepted as any text; health and the funnel lookup only treat 'active' as
            // active.
            if (req.has("status")) cfg.put("status", req.path("status").asText());
            cfg.put("updatedAt", nextConfigVersion());
            saveConfig(orgId, cfg);
            PulseHttpServer.sendJsonResponse(exchange, 200, MAPPER.convertValue(cfg, java.util.Map.class));
            return;
        }
        if ("DELETE".equalsIgnoreCase(method)) {
            // Tombstone = a config event with deleted:true; reconstruction drops the id.
            ObjectNode tomb = MAPPER.valueToTree(existing);
            // Deactivate the live pipeline first: a teardown failure answers 502
            // and no tombstone is saved.
            PipelineProvisioner p = provisioner;
            // The pipeline is torn down before the tombstone is published. A throw from deactivate
            // stops the delete, so the config keeps referencing its pipeline.
            if (p != null && tomb.has("pipelineId")) {
                try { p.deactivate(tomb.path("pipelineId").asText(""), user); }
                catch (RuntimeException stopFail) {
                    log.warn("Resonance config delete: pipeline deactivate failed for {}: {}", id, stopFail.toString());
                    PulseHttpServer.sendJsonResponse(exchange, 502,
                            Map.of("error", "Could not deactivate the pipeline: " + stopFail.getMessage()));
                    return;
                }
            }
            // The tombstone keeps the config's fields and gets a new updatedAt so it outranks
            // every earlier record for the id.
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
        // Per id, the record with the newest updatedAt wins, an equal stamp met later replacing
        // the earlier one, and a winning tombstone hides the id.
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
                // An older record for an id already seen is ignored, so stale events cannot revive
                // or overwrite a config.
                if (prev != null && ts < prev[0]) continue;
                seenAt.put(id, new long[] { ts });
                // A newer tombstone removes the id; a later, newer non-deleted record restores it.
                if (n.path("deleted").asBoolean(false)) { deleted.add(id); latest.remove(id); continue; }
                deleted.remove(id);
                latest.put(id, MAPPER.convertValue(n, java.util.Map.class));
            } catch (IOException ignored) {}
        }
        // Removes any id whose final winning record was a tombstone.
        for (String d : deleted) latest.remove(d);
        return latest;
    }

    private void saveConfig(String orgId, JsonNode cfg) {
        try {
            // The key 'config:' plus id gives each config its own key on the topic.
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

        // Updates start from the current effective brand, so fields left out of the body keep
        // their values.
        Map<String, Object> current = loadBrand(orgId);
        for (String key : BRAND_DEFAULTS.keySet()) {
            if (!req.has(key)) continue;
            // Values are trimmed before validation; a blank value is valid and clears the field to
            // ''.
            String value = req.path(key).asText("").trim();
            String error = validateBrandField(key, value);
            if (error != null) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", error)); return; }
            current.put(key, value);
        }
        ObjectNode rec = MAPPER.valueToTree(current);
        // The fixed id 'brand' makes newest-wins replay behave like updating one row.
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
        Map<String, Object> brand = new LinkedHashMap<>(BRAND_DEFAULTS);
        long newest = -1;
        for (StreamEvent ev : recent(orgId, "resonance-branding")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                // Records without an id also count, since a missing id reads as 'brand'; records
                // with another id are skipped.
                if (!"brand".equals(n.path("id").asText("brand"))) continue;
                long ts = n.path("updatedAt").asLong(0);
                if (ts < newest) continue;
                newest = ts;
                for (String key : BRAND_DEFAULTS.keySet()) {
                    if (n.has(key)) brand.put(key, n.path(key).asText(""));
                }
            } catch (IOException ignored) {}
        }
        return brand;
    }

    /**
     * Type-validates a brand field. Returns null when the value is blank or valid, otherwise an
     * error message.
     */
    static String validateBrandField(String key, String value) {
        // Blank always passes, so any field can be cleared.
        if (value.isBlank()) {
            return null;
        }
        switch (key) {
            case "primaryColor", "accentColor" -> {
                // Examples: '#abc' and '#6D28D9' pass; '#abcd' and 'abc' fail.
                return value.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})")
                        ? null : key + " must be a hex color like #6D28D9";
            }
            case "logoUrl", "websiteUrl" -> {
                // http(s) only — rejects javascript:/data: etc.
                return value.matches("https?://\\S+") ? null : key + " must be an http(s) URL";
            }
            case "supportEmail" -> {
                return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                        ? null : "supportEmail must be a valid email";
            }
            default -> {
                // Free-text fields: bound the length only.
                return value.length() <= 200 ? null : key + " must be ≤ 200 characters";
            }
        }
    }

    /**
     * Merges the org's saved {@link #loadBrand brand settings} into request {@code settings}.
     * Values already present in the request win; a "Resonance" brand or product name is skipped.
     */
    private JsonNode withBrand(JsonNode settings, String orgId) {
        // Deep-copies the request settings so the merge never changes the caller's node;
        // non-object settings are replaced by an empty object.
        ObjectNode merged = (settings != null && settings.isObject())
                ? (ObjectNode) settings.deepCopy()
                : MAPPER.createObjectNode();
        Map<String, Object> brand = loadBrand(orgId);
        for (String field : BRAND_PROMPT_FIELDS) {
            Object v = brand.get(field);
            String s = v == null ? "" : String.valueOf(v).trim();
            if (s.isBlank()) continue;
            // The default product and brand names are not pushed into settings, so only
            // org-specific values reach a pipeline.
            if (field.equals("brandName") && s.equals("Resonance")) continue;
            if (field.equals("productName") && s.equals("Resonance")) continue;
            if (!merged.has(field)) merged.put(field, s);
        }
        return merged;
    }

    // ── Agency mode: one workspace managing many client orgs ──
    // An agency only ever acts on the client orgs in its own registry.

    /** {@code /resonance/agency/clients} GET list + POST create. */
    void handleAgencyClients(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String agencyOrg = OrgContext.currentOrDefault();
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method)) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            String name = req.path("name").asText("").trim();
            if (name.isBlank()) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "name is required")); return; }
            // Each client gets a random org id that exists only in this agency's registry.
            String clientOrgId = UUID.randomUUID().toString();
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("clientOrgId", clientOrgId);
            rec.put("name", name);
            // createdAt also serves as the record version for replay, so a later tombstone must
            // outrank it.
            rec.put("createdAt", nextConfigVersion());
            saveAgencyClient(agencyOrg, rec);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_CLIENT_CREATE", "agency=" + agencyOrg + " client=" + clientOrgId, true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId); out.put("name", name); out.put("status", "created");
            PulseHttpServer.sendJsonResponse(exchange, 201, out);
            return;
        }
        if ("GET".equalsIgnoreCase(method)) {
            java.util.List<Map<String, Object>> clients = new ArrayList<>();
            // Every client triggers a full usage and health scan of its own org, so listing costs
            // grow with the number of clients.
            for (Map<String, Object> c : loadAgencyClients(agencyOrg).values()) {
                String clientOrg = String.valueOf(c.get("clientOrgId"));
                Map<String, Object> row = new LinkedHashMap<>(c);
                Map<String, Object> usage = usageSnapshot(clientOrg);
                row.put("postsPublished", usage.get("postsPublished"));
                row.put("adsSpend", usage.get("adsSpend"));
                row.put("adsRevenue", usage.get("adsRevenue"));
                row.put("activePipelines", usage.get("activePipelines"));
                row.put("health", healthSnapshot(clientOrg).get("overall"));
                clients.add(row);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("clients", clients));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /** {@code /resonance/agency/clients/{clientOrgId}[/session|/view-link]}. */
    void handleAgencyClientItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String agencyOrg = OrgContext.currentOrDefault();
        // The tail is split at its first slash into client id and action, with no URL decoding.
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/agency/clients/".length());
        String clientOrgId = tail;
        String action = "";
        int slash = tail.indexOf('/');
        if (slash >= 0) { clientOrgId = tail.substring(0, slash); action = tail.substring(slash + 1); }
        // Tenant boundary: never act on an org outside this agency's own registry.
        Map<String, Map<String, Object>> clients = loadAgencyClients(agencyOrg);
        // Only clients in the caller's own registry are acted on; any other id answers 404.
        Map<String, Object> client = clients.get(clientOrgId);
        if (client == null) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown client workspace"));
            return;
        }
        String method = exchange.getRequestMethod();
        if ("POST".equalsIgnoreCase(method) && action.equals("session")) {
            WorkspaceSession ws = workspaceSession;
            if (ws == null) {
                PulseHttpServer.sendJsonResponse(exchange, 501,
                        Map.of("error", "Workspace sessions are not enabled on this install."));
                return;
            }
            String name = String.valueOf(client.getOrDefault("name", clientOrgId));
            // The session token is minted for the client org; blank or null means failure and
            // answers 502.
            String token = ws.mint(user, clientOrgId, name);
            if (token == null || token.isBlank()) {
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not mint a workspace session."));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AGENCY_WORKSPACE_SESSION",
                    "agency=" + agencyOrg + " client=" + clientOrgId, true);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId);
            out.put("name", name);
            out.put("accessToken", token);
            PulseHttpServer.sendJsonResponse(exchange, 200, out);
            return;
        }
        if ("POST".equalsIgnoreCase(method) && action.equals("view-link")) {
            // Agency-minted client view links expire after 7 days.
            int ttlDays = 7;
            // A signed view token for the client org, valid for seven days, served by
            // handleClientView without login.
            String token = tracker.mintViewToken(clientOrgId, ttlDays);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("clientOrgId", clientOrgId); out.put("path", "/api/resonance/view/" + token);
            out.put("expiresInDays", ttlDays);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_VIEW_LINK", "client=" + clientOrgId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, out);
            return;
        }
        if ("GET".equalsIgnoreCase(method) && action.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 200, clientDashboard(clientOrgId, client));
            return;
        }
        if ("DELETE".equalsIgnoreCase(method) && action.isEmpty()) {
            // A tombstone with a new createdAt, so it outranks the creation record in
            // loadAgencyClients.
            ObjectNode tomb = MAPPER.valueToTree(client);
            tomb.put("deleted", true);
            tomb.put("createdAt", nextConfigVersion());
            saveAgencyClient(agencyOrg, tomb);
            auditLog.record(user.userId(), "RESONANCE_AGENCY_CLIENT_DELETE", "client=" + clientOrgId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("clientOrgId", clientOrgId, "deleted", true));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
    }

    /** Agency-wide roll-up across its registered client workspaces. */
    void handleAgencyRollup(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String agencyOrg = OrgContext.currentOrDefault();
        Map<String, Map<String, Object>> clients = loadAgencyClients(agencyOrg);
        long postsPublished = 0, activePipelines = 0;
        double adsSpend = 0, adsRevenue = 0;
        // Each client adds one full usage scan to the roll-up.
        for (Map<String, Object> c : clients.values()) {
            Map<String, Object> u = usageSnapshot(String.valueOf(c.get("clientOrgId")));
            postsPublished += ((Number) u.get("postsPublished")).longValue();
            activePipelines += ((Number) u.get("activePipelines")).longValue();
            adsSpend += ((Number) u.get("adsSpend")).doubleValue();
            adsRevenue += ((Number) u.get("adsRevenue")).doubleValue();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientCount", clients.size());
        out.put("postsPublished", postsPublished);
        out.put("activePipelines", activePipelines);
        out.put("adsSpend", round2(adsSpend));
        out.put("adsRevenue", round2(adsRevenue));
        // ROAS over summed rounded per-client amounts, rounded to two decimals.
        out.put("adsRoas", adsSpend > 0 ? round2(adsRevenue / adsSpend) : 0);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** {@code /resonance/view/{token}} — signed, non-authenticated read-only client view. */
    void handleClientView(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        // The token after the prefix is the only input; no user or org context is consulted.
        String token = exchange.getRequestURI().getPath().substring("/api/resonance/view/".length());
        Optional<String> clientOrg = tracker.resolveViewToken(token);
        if (clientOrg.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Invalid or expired link"));
            return;
        }
        // A minimal client map gives the dashboard an id but no name, so the name field is left
        // out.
        Map<String, Object> dash = clientDashboard(clientOrg.get(), Map.of("clientOrgId", clientOrg.get()));
        dash.put("readOnly", true);
        PulseHttpServer.sendJsonResponse(exchange, 200, dash);
    }

    /** A client workspace's dashboard: brand, usage and health. */
    private Map<String, Object> clientDashboard(String clientOrgId, Map<String, Object> client) {
        // Dashboards combine brand, usage and health, each rebuilt from the client org's own
        // topics.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("clientOrgId", clientOrgId);
        if (client.get("name") != null) out.put("name", client.get("name"));
        out.put("brand", loadBrand(clientOrgId));
        out.put("usage", usageSnapshot(clientOrgId));
        Map<String, Object> health = healthSnapshot(clientOrgId);
        out.put("health", health.get("overall"));
        out.put("pipelines", health.get("pipelines"));
        return out;
    }

    /** Replays the agency's client registry; the newest record per client wins and tombstones remove it. */
    private Map<String, Map<String, Object>> loadAgencyClients(String agencyOrg) {
        Map<String, long[]> seenAt = new LinkedHashMap<>();
        Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
        Set<String> deleted = new HashSet<>();
        for (StreamEvent ev : recent(agencyOrg, "resonance-agency-clients")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                String id = n.path("clientOrgId").asText("");
                if (id.isBlank()) continue;
                // Uses createdAt as the version, with the same newest-wins and tombstone rules as
                // loadConfigs.
                long ts = n.path("createdAt").asLong(0L);
                long[] prev = seenAt.get(id);
                if (prev != null && ts < prev[0]) continue;
                seenAt.put(id, new long[] {ts});
                if (n.path("deleted").asBoolean(false)) { deleted.add(id); latest.remove(id); }
                else { deleted.remove(id); latest.put(id, MAPPER.convertValue(n, Map.class)); }
            } catch (IOException ignored) {}
        }
        for (String d : deleted) latest.remove(d);
        return latest;
    }

    private void saveAgencyClient(String agencyOrg, JsonNode rec) {
        try {
            // Keyed per client, under the agency's org rather than the client's.
            eventBus.publish(agencyOrg, "resonance-agency-clients",
                    "client:" + rec.path("clientOrgId").asText(""), MAPPER.writeValueAsString(rec));
        } catch (Exception pub) {
            log.warn("Resonance agency-client save failed: {}", pub.toString());
        }
    }

    // ── Identity ──

    /**
     * {@code /resonance/me} — user, org, roles and agency flag. GET reads it; PUT on
     * {@code /agency} toggles agency mode for the org.
     */
    void handleMe(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        String orgId = OrgContext.currentOrDefault();
        // The agency toggle is a PUT on a path ending in '/agency'; everything else must be a GET.
        boolean agencySub = exchange.getRequestURI().getPath().endsWith("/agency");
        if (agencySub && "PUT".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonNode req;
            try { req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange)); }
            catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            // A missing or non-boolean enabled field reads as false.
            boolean enabled = req.path("enabled").asBoolean(false);
            ObjectNode rec = MAPPER.createObjectNode();
            rec.put("isAgency", enabled);
            rec.put("updatedAt", nextConfigVersion());
            try {
                eventBus.publish(orgId, "resonance-account", "flags", MAPPER.writeValueAsString(rec));
            } catch (Exception pub) {
                log.warn("Resonance account-flag save failed: {}", pub.toString());
                PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Could not update agency mode"));
                return;
            }
            auditLog.record(user.userId(), "RESONANCE_AGENCY_MODE", "org=" + orgId + " enabled=" + enabled, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, mePayload(user, orgId));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, mePayload(user, orgId));
    }

    private Map<String, Object> mePayload(JwtClaims user, String orgId) {
        java.util.List<String> roles = new ArrayList<>();
        // Roles are rendered with String.valueOf; null roles give an empty list.
        if (user.roles() != null) for (PulseUser.PulseRole r : user.roles()) roles.add(String.valueOf(r));
        Map<String, Object> me = new LinkedHashMap<>();
        me.put("userId", user.userId());
        me.put("username", user.username());
        me.put("orgId", orgId);
        me.put("orgName", user.orgName());
        me.put("roles", roles);
        me.put("isAgency", isAgency(orgId));
        return me;
    }

    /** Newest agency flag wins. An operator that already manages ≥1 client workspace is agency too. */
    private boolean isAgency(String orgId) {
        // A non-empty client registry makes the org an agency whatever the flag says.
        if (!loadAgencyClients(orgId).isEmpty()) return true;
        boolean flag = false; long newest = -1;
        for (StreamEvent ev : recent(orgId, "resonance-account")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), StandardCharsets.UTF_8)));
                long ts = n.path("updatedAt").asLong(0L);
                // '>=' lets an equal stamp met later win, like the other replays.
                if (ts >= newest) { newest = ts; flag = n.path("isAgency").asBoolean(false); }
            } catch (IOException ignored) {}
        }
        return flag;
    }

    // ── Plugins ──

    /** {@code /resonance/plugins} GET — plugin matrix with connect state + setup fields. */
    void handlePlugins(HttpExchange exchange) throws IOException {
        if (PulseHttpServer.currentUser() == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        PluginAdmin admin = pluginAdmin;
        java.util.List<Map<String, Object>> out = new ArrayList<>();
        for (String pid : ResonancePipelineCatalog.connectablePlugins()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pluginId", pid);
            // Without an admin, the display name comes from the catalog and connected is false.
            row.put("displayName", admin != null ? admin.displayName(pid) : ResonancePipelineCatalog.pluginInfo(pid).get("displayName"));
            // Unlike the connectivity checks elsewhere, a missing admin reports plugins as not
            // connected.
            row.put("connected", admin != null && admin.isConnected(pid));
            java.util.List<Map<String, Object>> fields = admin != null ? admin.configFields(pid) : List.of();
            row.put("configFields", fields);
            if (admin != null) {
                // Non-secret saved values pre-fill the form so editing one field doesn't force retyping
                // the rest. "secretsSet" lists the secrets already saved (never their values).
                Map<String, String> saved = admin.currentConfig(pid);
                Map<String, Object> current = new LinkedHashMap<>();
                java.util.List<String> secretsSet = new ArrayList<>();
                // Secret fields are named in secretsSet without their values; other saved values
                // pre-fill current.
                for (Map<String, Object> f : fields) {
                    String key = String.valueOf(f.get("key"));
                    String val = saved.get(key);
                    if (val == null || val.isBlank()) continue;
                    if ("password".equals(f.get("type"))) secretsSet.add(key);
                    else current.put(key, val);
                }
                row.put("current", current);
                row.put("secretsSet", secretsSet);
            }
            String docs = ResonancePipelineCatalog.pluginInfo(pid).get("credentialDocsUrl");
            if (docs != null) row.put("credentialDocsUrl", docs);
            out.add(row);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("plugins", out));
    }

    /** {@code /resonance/plugins/{pluginId}/connect} POST + {@code /disconnect}. */
    void handlePluginItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed")); return;
        }
        String tail = exchange.getRequestURI().getPath().substring("/api/resonance/plugins/".length());
        int slash = tail.indexOf('/');
        // The tail is split at its first slash into plugin id and action; only connect and
        // disconnect are known.
        String pluginId = slash >= 0 ? tail.substring(0, slash) : tail;
        String action = slash >= 0 ? tail.substring(slash + 1) : "";
        if (pluginId.isBlank()) { PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Missing plugin id")); return; }
        PluginAdmin admin = pluginAdmin;
        // Checked after id parsing, so a missing admin answers 503 for any action.
        if (admin == null) { PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Plugin admin not available")); return; }
        if (action.equals("connect")) {
            Map<String, String> cfg = new LinkedHashMap<>();
            try {
                JsonNode req = MAPPER.readTree(PulseHttpServer.readRequestBody(exchange));
                JsonNode c = req.has("config") ? req.get("config") : req;
                // The config may be nested under 'config' or be the body itself; every value is
                // taken as text, so objects become ''.
                c.fields().forEachRemaining(e -> cfg.put(e.getKey(), e.getValue().asText("")));
            } catch (IOException bad) { PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body")); return; }
            // A secret field left blank means "keep the saved value" — merge it in before connecting,
            // so editing one field never forces retyping the others.
            Map<String, String> existing = admin.currentConfig(pluginId);
            // Blank secret fields are refilled from the saved config before connecting.
            for (Map<String, Object> f : admin.configFields(pluginId)) {
                if (!"password".equals(f.get("type"))) continue;
                String key = String.valueOf(f.get("key"));
                String submitted = cfg.get(key);
                if ((submitted == null || submitted.isBlank()) && existing.containsKey(key)
                        && !existing.get(key).isBlank()) {
                    cfg.put(key, existing.get(key));
                }
            }
            boolean connected;
            // A thrown connect becomes 502; a false result is still a 200 with connected:false.
            try { connected = admin.connect(pluginId, cfg); }
            catch (RuntimeException e) { PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Connect failed: " + e.getMessage())); return; }
            auditLog.record(user.userId(), "RESONANCE_PLUGIN_CONNECT", "plugin=" + pluginId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("pluginId", pluginId, "connected", connected));
            return;
        }
        if (action.equals("disconnect")) {
            try { admin.disconnect(pluginId); }
            catch (RuntimeException e) { PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Disconnect failed: " + e.getMessage())); return; }
            auditLog.record(user.userId(), "RESONANCE_PLUGIN_DISCONNECT", "plugin=" + pluginId, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("pluginId", pluginId, "connected", false));
            return;
        }
        PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown action: " + action));
    }
    // ── Human-in-the-loop review ────────────────────────────────────────────
    // Submissions awaiting review are held as PENDING approvals in the HumanApprovalPlugin; approving
    // re-publishes the held payload, rejecting marks the submission REJECTED. Without the plugin the
    // approve/reject endpoints answer 409.

    /** Shared approve/reject: resume (publish) or abort (terminal reject + audit). */
    private void decide(HttpExchange exchange, JwtClaims user, String orgId, String id,
                        boolean approve) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Without the plugin, review is off and both actions answer 409.
        if (humanApproval == null) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "Human approval is not enabled on this install"));
            return;
        }
        // The org-scoped lookup keeps users from deciding another org's submission.
        java.util.Optional<ResonanceSubmission> sub = store.findById(orgId, id);
        if (sub.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown submission: " + id));
            return;
        }
        // The pending approval for this post — needed both to resolve it and (on approve) to read the
        // frozen draftJson (the exact held payload). Without a pending row the decision is stale.
        String approvalId = pendingApprovalIdFor(id);
        // Without a pending approval, the decision is stale or duplicated and answers 409.
        if (approvalId == null) {
            PulseHttpServer.sendJsonResponse(exchange, 409,
                    Map.of("error", "No pending approval for submission " + id));
            return;
        }
        String feedback = "";
        // Feedback is optional; a malformed body is ignored and the decision proceeds with empty
        // feedback.
        try {
            String body = PulseHttpServer.readRequestBody(exchange);
            if (body != null && !body.isBlank()) {
                feedback = MAPPER.readTree(body).path("feedback").asText("");
            }
        } catch (IOException ignored) {}

        // Resolve the approval row, then act on its result.
        java.util.Map<String, Object> row = humanApproval.resolve(approvalId, approve, user.userId(), feedback);
        // One timestamp is shared by the status update in either branch.
        long now = System.currentTimeMillis();
        if (approve) {
            // Resume publish: re-publish the held payload (the approval's frozen draftJson) onto
            // the routing stage's input, and record APPROVED for audit.
            Object draft = row == null ? null : row.get("draftJson");
            // Approving republishes the frozen draft text unchanged onto the routing input, under
            // the same submission key; a missing or blank draft skips the publish.
            if (draft != null && !((String) draft).isBlank()) {
                eventBus.publish(orgId, APPROVED, "submission:" + id, (String) draft);
            }
            // The stored status changes even when no draft was republished.
            store.updateStatus(orgId, id, "APPROVED", now);
            auditLog.record(user.userId(), "RESONANCE_APPROVED", "id=" + id, true);
        } else {
            store.updateStatus(orgId, id, "REJECTED", now);
            auditLog.record(user.userId(), "RESONANCE_REJECTED", "id=" + id, true);
        }
        // Echo the updated submission with a live derived status (one bounded pass).
        DerivedState derived = reconstructState(orgId, java.util.List.of(id));
        // Falls back to the earlier snapshot if the re-read finds nothing.
        ResonanceSubmission updated = store.findById(orgId, id).orElse(sub.get());
        PulseHttpServer.sendJsonResponse(exchange, 200, view(updated, derived));
    }

    /** The id of the PENDING approval mirroring a submission, or null. Matches by the frozen draftJson's
     *  {@code postId} — linear on the bounded pending queue. Null when approval is off or no such pending row. */
    private String pendingApprovalIdFor(String postId) {
        if (humanApproval == null) return null;
        // Linear in the pending queue, capped at 500; the first approval whose draft carries this
        // postId wins.
        for (java.util.Map<String, Object> a : humanApproval.listApprovals("pending", 500)) {
            if (postId.equals(draftPostId(a.get("draftJson")))) return (String) a.get("id");
        }
        return null;
    }

    /** The {@code postId} embedded in a held approval's frozen draftJson, or null if absent/malformed. */
    private static String draftPostId(Object draftJson) {
        // Accepts only non-blank strings, so other draft types read as not Resonance.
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
        // Up to 500 submissions feed the funnel and the routing mix.
        java.util.List<ResonanceSubmission> subs = store.listByOrg(orgId, 500);
        DerivedState derived = reconstructState(orgId, subs.stream().map(ResonanceSubmission::id).toList());

        // Pipeline funnel — count submissions per fixed-vocabulary status; status derives dynamically
        // from the reconstructed state.
        java.util.Map<String, Integer> funnel = new java.util.LinkedHashMap<>();
        // Every status starts at zero, so the funnel always lists all ten stages in order.
        for (String st : new String[]{"SUBMITTED", "SCORED", "OPTIMIZED", "READY", "HELD",
                "AWAITING_APPROVAL", "APPROVED", "ROUTED", "PUBLISHED", "REJECTED"}) funnel.put(st, 0);
        // Counts derived statuses from effectiveStatus, the same rule the list view uses.
        for (ResonanceSubmission s : subs) funnel.merge(effectiveStatus(s, derived), 1, Integer::sum);

        // Platform routing mix, from the derived routes.
        java.util.Map<String, Integer> allocations = new java.util.LinkedHashMap<>();
        // Counts posts per routed platform from the aggregate route only, not the per-segment
        // variants.
        for (String plat : derived.routedPlatform().values()) allocations.merge(plat, 1, Integer::sum);

        // Engagement-by-label — average engagement rate & views per platform / per niche, folded from the
        // bounded recent insights-in window.
        java.util.Map<String, double[]> perPlatform = new java.util.LinkedHashMap<>();
        java.util.Map<String, double[]> perNiche = new java.util.LinkedHashMap<>();
        // Insights are grouped by platform and by niche; blank labels are skipped by accumulate.
        for (com.cydato.common.event.StreamEvent ev : recent(orgId, "insights-in")) {
            try {
                JsonNode n = payloadOf(MAPPER.readTree(new String(ev.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8)));
                accumulate(perPlatform, n.path("platform").asText(""), n);
                accumulate(perNiche, n.path("niche").asText(""), n);
            } catch (IOException e) { /* skip malformed insight */ }
        }

        java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("funnel", funnel);
        out.put("allocations", allocations);
        out.put("byPlatform", engagementRows(perPlatform, "platform", allocations));
        out.put("byNiche", engagementRows(perNiche, "niche", java.util.Map.of()));
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    /** acc[key] += {count, Σengagement, Σviews}. No-op for a blank key. */
    private static void accumulate(java.util.Map<String, double[]> acc, String key, JsonNode n) {
        // Slots are [count, engagement sum, views sum]; missing values add 0.
        if (key == null || key.isBlank()) return;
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
            // Average engagement over samples; e.g. three events with rates 0.02, 0.04 and 0.06
            // give 0.04.
            m.put("avgEngagementRate", a[0] == 0 ? 0.0 : a[1] / a[0]);
            m.put("totalViews", (long) a[2]);
            if (allocations.containsKey(e.getKey())) m.put("routed", allocations.get(e.getKey()));
            rows.add(m);
        }
        // Highest average engagement first.
        rows.sort((x, y) -> Double.compare(((Number) y.get("avgEngagementRate")).doubleValue(),
                ((Number) x.get("avgEngagementRate")).doubleValue()));
        return rows;
    }

    /** Reconstruct per-post state from a single bounded recent window per derived topic. `published`
     *  checks, for each routed platform, whether a `publish-{platform}-result` event exists. */
    private DerivedState reconstructState(String orgId, java.util.List<String> ids) {
        // No ids means nothing to scan, so the shared EMPTY state is returned without touching the
        // bus.
        if (ids.isEmpty()) return DerivedState.EMPTY;
        Set<String> wanted = new HashSet<>(ids);
        // Five topic windows are indexed by post id, keeping the first event seen per id; the
        // per-segment and per-platform scans follow.
        Map<String, JsonNode> scored = indexByPostId(orgId, "posts-scored", wanted);
        Map<String, JsonNode> optimized = indexByPostId(orgId, "posts-optimized", wanted);
        Map<String, JsonNode> ready = indexByPostId(orgId, "ready-to-publish", wanted);
        Map<String, JsonNode> held = indexByPostId(orgId, "held-for-improvement", wanted);
        Map<String, JsonNode> routed = indexByPostId(orgId, "routed-publish", wanted);

        Map<String, Double> score = new LinkedHashMap<>();
        Map<String, String> media = new LinkedHashMap<>();
        Map<String, JsonNode> analysis = new LinkedHashMap<>();
        // Only scored events yield score, media and analysis; a post scored without a numeric
        // virality gets no score entry.
        for (Map.Entry<String, JsonNode> e : scored.entrySet()) {
            JsonNode n = e.getValue();
            JsonNode v = n.path("virality").path("viralityScore");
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
            // Posts with no recommended platform in their routed event are not counted as routed.
            String plat = e.getValue().path("recommendedPlatform").asText("");
            if (!plat.isBlank()) routedPlatform.put(e.getKey(), plat);
        }

        // Per-segment structures for the multi-variant fan-out. An event with no audienceSegment
        // keys as "general".
        Map<String, Map<String, JsonNode>> optimizedBySeg = indexBySegment(orgId, "posts-optimized", wanted);
        // Two segment scans cover the per-variant optimization and routing.
        Map<String, Map<String, JsonNode>> routedNodesBySeg = indexBySegment(orgId, "routed-publish", wanted);
        Map<String, Map<String, String>> routedBySeg = new LinkedHashMap<>();
        // Gather every platform that has a routed variant so the per-platform publish-result lookups
        // below (aggregate + per-variant) cover the full fan-out.
        Set<String> platforms = new LinkedHashSet<>(routedPlatform.values());
        // Every routed platform is collected so the result topics are looked up once each.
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
        // Each platform costs two scans of its result topic, one by id and one by segment.
        for (String plat : platforms) {
            // A result topic is named 'publish-' plus the platform plus '-result'.
            Map<String, JsonNode> res = indexByPostId(orgId, "publish-" + plat + "-result", wanted);
            // Aggregate check: the post's routed platform has a result.
            for (Map.Entry<String, String> e : routedPlatform.entrySet()) {
                // A post counts as published only when its aggregate routed platform has a result
                // for it.
                if (plat.equals(e.getValue()) && res.containsKey(e.getKey())) published.add(e.getKey());
            }
            // Per-variant check: a variant's routed platform has a result for its segment.
            Map<String, Map<String, JsonNode>> resSeg =
                    indexBySegment(orgId, "publish-" + plat + "-result", wanted);
            for (Map.Entry<String, Map<String, String>> e : routedBySeg.entrySet()) {
                for (Map.Entry<String, String> s : e.getValue().entrySet()) {
                    // A variant counts as published only when its own platform's result topic has
                    // an event for that segment.
                    if (plat.equals(s.getValue()) && resSeg.getOrDefault(e.getKey(), Map.of()).containsKey(s.getKey())) {
                        publishedBySeg.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(s.getKey());
                    }
                }
            }
        }
        // ready and held hold ids only; their nodes are not kept.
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
                // A missing segment keys as 'general'; a present but empty one stays ''.
                String seg = n.path("audienceSegment").asText("general");
                // putIfAbsent keeps the first event per post and segment.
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
                // The first event met per id wins; later ones in the window are ignored.
                if (!postId.isBlank() && wanted.contains(postId) && !byId.containsKey(postId)) {
                    byId.put(postId, n);
                }
            } catch (IOException e) { /* skip malformed event */ }
        }
        return byId;
    }

    /** Unwrap the nested {@code payload} object when present, otherwise return the node itself. */
    private static JsonNode payloadOf(JsonNode n) {
        // Some events wrap their body in 'payload'; a non-object payload is ignored and the node
        // is used as is.
        JsonNode p = n.get("payload");
        return (p != null && p.isObject()) ? p : n;
    }

    /** A single bounded recent window for a derived topic; empty when the bus fails. */
    private java.util.List<StreamEvent> recent(String orgId, String topic) {
        try {
            // Reads at most SCAN_LIMIT (2000) recent events from offset 0; a bus failure gives an
            // empty list, so every aggregate degrades to 'no data' instead of failing.
            return eventBus.getRecentEvents(orgId, topic, SCAN_LIMIT, 0L);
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
        // A stored REJECTED wins over everything, even a later publish result.
        if ("REJECTED".equals(s.status())) return "REJECTED";
        // Derived publish and route win over the stored APPROVED or AWAITING_APPROVAL.
        if (d.published().contains(id)) return "PUBLISHED";
        if (d.routedPlatform().containsKey(id)) return "ROUTED";
        // Stored approval states outrank the enrichment stages, so an awaiting post that also sits
        // in the ready topic shows AWAITING_APPROVAL.
        if ("APPROVED".equals(s.status())) return "APPROVED";
        if ("AWAITING_APPROVAL".equals(s.status())) return "AWAITING_APPROVAL";
        // READY is checked before HELD, so a post in both topics shows READY.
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
        // Status is derived per request from the store and the derived state.
        m.put("status", effectiveStatus(s, d));
        m.put("viralityScore", d.score().get(s.id()));
        JsonNode opt = d.optimization().get(s.id());
        // A null optimization means the post was not optimized in the window.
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
        // Segments from optimized and routed variants, keeping first-seen order.
        java.util.LinkedHashSet<String> segs = new java.util.LinkedHashSet<>();
        segs.addAll(d.optimizedBySeg().getOrDefault(id, Map.of()).keySet());
        segs.addAll(d.routedBySeg().getOrDefault(id, Map.of()).keySet());
        // With no per-segment data there are no variants; an empty list is returned.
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
        // A variant counts as published only when a result for its segment arrived on its own
        // platform.
        if (pub.contains(seg)) return "PUBLISHED";
        // Any route for the segment wins over the aggregate held or ready flags.
        if (plat != null) return "ROUTED";
        // HELD is checked before READY here, the reverse of effectiveStatus, so a post in both
        // topics shows READY overall and HELD per variant.
        if (d.held().contains(id)) return "HELD";
        if (d.ready().contains(id)) return "READY";
        if (d.optimizedBySeg().getOrDefault(id, Map.of()).containsKey(seg)) return "OPTIMIZED";
        return "SCORED";
    }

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
        // With no numeric signal, null is returned, so the view omits the analysis block.
        if (signals.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("signals", signals);
        if (scored.hasNonNull("critique")) m.put("critique", scored.get("critique").asText());
        return m;
    }

    /** The media analysis projection, or {@code null} when no numeric {@code thumbStopPower} is present.
     *  Only present fields are projected (no invented defaults). */
    private static Map<String, Object> mediaAnalysisView(JsonNode scored) {
        // A numeric thumbStopPower is required; other media fields are added only when present.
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
        // Unwraps a nested 'optimization' object when present, else reads the node itself.
        JsonNode opt = node.has("optimization") ? node.get("optimization") : node;
        Map<String, Object> m = new LinkedHashMap<>();
        for (String f : new String[]{"hook", "hashtags", "bestFormat", "bestTimeUtc", "rationale"}) {
            if (opt.has(f)) m.put(f, MAPPER.convertValue(opt.get(f), Object.class));
        }
        return m;
    }

    private static List<String> stringList(JsonNode arr) {
        List<String> out = new ArrayList<>();
        // Null or non-array input gives an empty list; elements are read with asText.
        if (arr != null && arr.isArray()) for (JsonNode n : arr) out.add(n.asText());
        return out;
    }
}
