package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.pulse.cost.FxRateService;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meta (Facebook + Instagram) paid-advertising plugin.
 *
 * <p>It only targets the Graph API surface needed to create or update
 * paid ads, list campaigns and ad sets, and pull spend/click insights.</p>
 *
 * <h3>Quota integration</h3>
 * The spending tools ({@code create_targeted_campaign}, {@code create_ad_set},
 * {@code set_daily_budget}) reserve {@code dailyBudget × 30}, converted to
 * USD cents, of {@code PAID_ADS_USD_CENTS_PER_MONTH} before creating or
 * updating the ad set. If the org's cap is exhausted the tool
 * short-circuits with a friendly error. The quota service is reached via
 * reflection so compile stays decoupled from it.
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Campaigns and ads default to {@code PAUSED}; ad sets are always
 *       created {@code PAUSED}. An operator must promote to ACTIVE
 *       explicitly.</li>
 *   <li>All HTTP calls have a 45-second timeout.</li>
 *   <li>Access token is never logged.</li>
 * </ul>
 */
public final class MetaAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MetaAdsPlugin.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(45);

    private static final String DEFAULT_BASE = "https://graph.facebook.com";
    private static final String DEFAULT_VERSION = "v18.0";

    /**
     * Meta error subcode signalling that the ad account is held for a
     * one-time advertising review. Surfaced as a friendly
     * "open Business Manager → Account Quality" message rather than
     * raw JSON.
     */
    private static final int SUBCODE_AD_REVIEW = 1487749;

    /**
     * Per-ad-account currency cache. Meta returns the currency in the
     * {@code act_<id>?fields=currency} probe; we cache it across
     * calls because the currency for a given ad account never
     * changes. ConcurrentHashMap so concurrent discoverAdAccountCurrency()
     * calls from different tool threads don't race on the same key.
     */
    private static final Map<String, String> CURRENCY_CACHE = new ConcurrentHashMap<>();

    private HttpClient client;
    private String accessToken;
    private String adAccountId;       // bare numeric (no "act_" prefix)
    private String pageId;
    private String instagramActorId;
    private String apiBaseUrl;
    private String apiVersion;
    private Object quotaService;       // quota service, via reflection
    private String orgId = "default-org";

    /**
     * Most recent rate-limit usage snapshot captured from a Graph API
     * response. Tools surface this back to the requesting agent as a
     * {@code "meta": {rate_limit_pct, ...}} field next to the data so
     * consumers can back off before Meta flips the 429 switch. The field
     * is "" until a response carrying a usage header has been seen.
     * See {@link #captureRateLimit}.
     */
    private volatile String lastRateLimitMeta = "";

    private FxRateService fxRateService = new FxRateService.StaticFxRateService();

    @Override public String pluginId()    { return "meta-ads"; }
    @Override public String displayName() { return "Meta Ads (Facebook + Instagram)"; }
    @Override public String description() {
        return "Drive Facebook and Instagram paid ad campaigns through Meta's Marketing API: create campaigns / ad sets / creatives, pause campaigns, set daily budgets, pull spend + click insights. Works with any ad-account currency — paid-ads quota is denominated in USD cents and the plugin converts via the operator's FX-rate backend.";
    }
    @Override public boolean isConnected() {
        return client != null && accessToken != null && !accessToken.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.text("ad_account_id", "Ad account id",
                "Numeric Meta ad account id (with or without 'act_' prefix)"),
            ConfigField.password("access_token",
                "Long-lived page + ads access token (with ads_management scope)"),
            new ConfigField("page_id", "Facebook page id (for creatives)",
                "text", false, "Required for create_ad_creative"),
            new ConfigField("instagram_actor_id", "Instagram actor id (optional)",
                "text", false, "For Instagram placements"),
            new ConfigField("api_base_url", "Graph API base URL",
                "text", false, DEFAULT_BASE),
            new ConfigField("api_version", "Graph API version",
                "text", false, DEFAULT_VERSION));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.accessToken = require(config, "access_token");
        String acct = require(config, "ad_account_id").trim();
        // Accept id with or without "act_" prefix — normalize to bare digits.
        if (acct.startsWith("act_")) acct = acct.substring(4);
        if (!acct.matches("[0-9]+")) {
            throw new IllegalArgumentException(
                    "ad_account_id must be numeric (the digits after 'act_')");
        }
        this.adAccountId = acct;

        this.pageId = config.getOrDefault("page_id", "").trim();
        this.instagramActorId = config.getOrDefault("instagram_actor_id", "").trim();

        String base = config.getOrDefault("api_base_url", DEFAULT_BASE).trim();
        this.apiBaseUrl = base.isEmpty() ? DEFAULT_BASE : base.replaceAll("/+$", "");

        String ver = config.getOrDefault("api_version", DEFAULT_VERSION).trim();
        this.apiVersion = ver.isEmpty() ? DEFAULT_VERSION : ver;

        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("Meta Ads plugin initialised (ad_account=act_{}, version={})",
                this.adAccountId, this.apiVersion);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new ListCampaignsTool(),
                new ListAdSetsTool(),
                new CreateCampaignTool(),
                new CreateTargetedCampaignTool(),
                new CreateAdSetTool(),
                new CreateAdCreativeTool(),
                new CreateAdTool(),
                new PauseCampaignTool(),
                new PauseAdTool(),
                new SetDailyBudgetTool(),
                new GetInsightsTool(),
                new RoasInsightsTool());
    }

    @Override
    public void shutdown() {
        this.client = null;
        this.accessToken = null;
        log.info("Meta Ads plugin shut down");
    }

    // ─── Quota integration (reflection to keep compile decoupled) ─

    /** Inject the running quota service. Best-effort: when null the plugin runs without quota enforcement. */
    public void setQuotaService(Object quotaService) { this.quotaService = quotaService; }

    public void setOrgId(String orgId) {
        if (orgId != null && !orgId.isBlank()) this.orgId = orgId;
    }

    /** Replace the FX-rate backend used for quota conversion; null is ignored. */
    public void setFxRateService(FxRateService fx) {
        if (fx != null) this.fxRateService = fx;
    }

    // ─── Graph API helpers ────────────────────────────────────────

    private String apiBase() {
        return apiBaseUrl + "/" + apiVersion;
    }

    /** GET path (path begins with '/'), appending access_token. Returns the JSON body. */
    private String apiGet(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + path
                        + (path.contains("?") ? "&" : "?")
                        + "access_token=" + enc(accessToken)))
                .timeout(TIMEOUT)
                .GET()
                .build();
        return send(req);
    }

    /**
     * POST form-encoded body to a Graph API path. Primitive values must
     * be passed as Strings; complex values (targeting, object_story_spec)
     * should be pre-serialized as JSON strings.
     */
    private String apiPost(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        if (body.length() > 0) body.append('&');
        body.append("access_token=").append(enc(accessToken));

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBase() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return send(req);
    }

    private String send(HttpRequest req) throws Exception {
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        captureRateLimit(resp);
        if (resp.statusCode() >= 400) {
            throw MetaApiException.parse(resp.statusCode(), resp.body());
        }
        return resp.body();
    }

    /**
     * Parse the {@code X-Business-Use-Case-Usage} header (falling back to
     * {@code X-Ad-Account-Usage}) and stash a snapshot in
     * {@link #lastRateLimitMeta}. The header is a JSON object whose values
     * are either metric bucket objects or lists of them, each carrying
     * some of {@code call_count}, {@code total_cputime}, {@code
     * total_time}, or {@code estimated_time_to_regain_access}. We
     * surface the worst value so dashboards can plot one number.
     *
     * <p>The form of {@code lastRateLimitMeta} is a
     * comma-separated {@code key=value} list, e.g.
     * {@code "rate_limit_pct=68"}. Tools append it as a {@code "meta"}
     * object alongside their data so agents can read it without parsing
     * the data field.</p>
     */
    private void captureRateLimit(HttpResponse<String> resp) {
        String header = resp.headers().firstValue("x-business-use-case-usage")
                .or(() -> resp.headers().firstValue("x-ad-account-usage"))
                .orElse("");
        if (header.isEmpty()) {
            lastRateLimitMeta = "";
            return;
        }
        try {
            JsonNode tree = MAPPER.readTree(header);
            int worst = 0;
            for (JsonNode bucketList : tree) {
                if (bucketList.isArray()) {
                    for (JsonNode bucket : bucketList) {
                        worst = Math.max(worst, extractPct(bucket));
                    }
                } else {
                    worst = Math.max(worst, extractPct(bucketList));
                }
            }
            lastRateLimitMeta = "rate_limit_pct=" + worst;
            if (worst >= 80) {
                log.warn("Meta Marketing API rate-limit at {}% for ad account {} "
                        + "— slow down or batch fewer requests per minute", worst, adAccountId);
            }
        } catch (Exception ignore) {
            // Header parse failure is non-fatal — keep the raw header instead.
            lastRateLimitMeta = "rate_limit_raw=" + header;
        }
    }

    private static int extractPct(JsonNode o) {
        int worst = 0;
        for (String f : new String[] {"call_count", "total_cputime",
                "total_time", "estimated_time_to_regain_access"}) {
            JsonNode v = o.get(f);
            if (v != null && v.isInt()) worst = Math.max(worst, v.intValue());
        }
        return worst;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String require(Map<String, String> cfg, String key) {
        String v = cfg.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("Missing required config: " + key);
        }
        return v;
    }

    // ─── Currency-discovery + quota helper ───────────────────────

    /**
     * Lazy-discover the connected ad account's currency. Issues a
     * cheap {@code GET /act_<id>?fields=currency} probe and caches
     * the result for the process lifetime — account currency never
     * changes between calls. Throws {@link MetaApiException} on a
     * Graph API error and {@link IllegalStateException} when Meta
     * returns no currency; the caller surfaces that as a tool
     * failure rather than silently defaulting to some currency.
     */
    String discoverAdAccountCurrency() throws Exception {
        String cached = CURRENCY_CACHE.get(adAccountId);
        if (cached != null && !cached.isEmpty()) return cached;
        String json = apiGet("/act_" + adAccountId + "?fields=currency");
        String currency = MAPPER.readTree(json).path("currency").asText("");
        if (currency.isEmpty()) {
            throw new IllegalStateException(
                "Meta did not return a currency for ad account " + adAccountId
              + " — cannot reserve paid-ads quota without knowing the account's "
              + "currency. Re-run after verifying the access token has ads_read scope.");
        }
        CURRENCY_CACHE.put(adAccountId, currency);
        return currency;
    }

    /**
     * Reserve daily × 30 of {@code PAID_ADS_USD_CENTS_PER_MONTH}
     * before calling Meta. Returns {@code true} when no quota service
     * is wired in, the quota wiring is unavailable, or the reservation
     * succeeded; {@code false} when the reservation is refused or the
     * monthly amount overflows.
     *
     * <p>Reservation runs in USD cents regardless of the ad account's
     * native currency: the local-currency monthly amount is run through
     * {@link FxRateService#convertToUsdCents} first, so accounts in
     * different currencies track against the same cap.</p>
     *
     * <p>Reflection-only so the plugin compiles without depending on
     * {@code com.cydato.pulse.security.quota.*}. Best-effort: if the
     * quota dimension or the expected service method is missing, we
     * accept the spend rather than blocking a valid operator action on
     * a config-state issue.</p>
     */
    boolean reservePaidAdsQuota(long dailyBudgetLocalMinor, String localCurrency) {
        if (quotaService == null) return true;
        long monthlyLocal;
        try {
            monthlyLocal = Math.multiplyExact(dailyBudgetLocalMinor, 30L);
        } catch (ArithmeticException overflow) {
            log.warn("daily budget overflow on Meta paid-ads quota: daily={}",
                    dailyBudgetLocalMinor);
            return false;
        }
        long monthlyUsdCents = fxRateService.convertToUsdCents(monthlyLocal, localCurrency);
        try {
            // Both lookups are wrapped in try/catch because the enum
            // constant + service method can disappear independently:
            //   ClassNotFoundException — QuotaDimension class missing
            //   IllegalArgumentException — class present, enum value missing
            //   NoSuchFieldError — partial deploy, constant removed
            // Fail-open: catch EACH and return true; the outer catch is
            // the last resort.
            Class<?> dimClass;
            try {
                dimClass = Class.forName("com.cydato.pulse.security.quota.QuotaDimension");
            } catch (ClassNotFoundException notHereYet) {
                return true; // accept; main module predates the dimension.
            }
            Object dim;
            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object resolved = Enum.valueOf((Class) dimClass, "PAID_ADS_USD_CENTS_PER_MONTH");
                dim = resolved;
            } catch (IllegalArgumentException notInEnum) {
                // Partial-deploy seam: main module predates the dimension. Accept.
                return true;
            } catch (NoSuchFieldError notInEnum) {
                return true;
            }
            // Try the known service shapes in turn: tryReserve(dim, amount),
            // tryReserve(orgId, dim, amount), then
            // tryReserveCounter(orgId, dim, current, requested) with zero current.
            Class<?> svcClass = quotaService.getClass();
            try {
                Method m = svcClass.getMethod("tryReserve", dimClass, long.class);
                Object out = m.invoke(quotaService, dim, monthlyUsdCents);
                return Boolean.TRUE.equals(out);
            } catch (NoSuchMethodException ignored) {
                // Fall through to the org-scoped shapes.
            }
            Method m2;
            try {
                m2 = svcClass.getMethod("tryReserve", String.class, dimClass, long.class);
                Object out = m2.invoke(quotaService, orgId, dim, monthlyUsdCents);
                return Boolean.TRUE.equals(out);
            } catch (NoSuchMethodException ignored) {
                Method m3 = svcClass.getMethod("tryReserveCounter",
                        String.class, dimClass, long.class, long.class);
                Object out = m3.invoke(quotaService, orgId, dim, 0L, monthlyUsdCents);
                return Boolean.TRUE.equals(out);
            }
        } catch (Exception e) {
            log.warn("Quota check failed (best-effort) for org {}: {}", orgId, e.getMessage());
            return true; // accept + log on quota-service failure
        }
    }

    /** Wrap a JSON response with the captured rate-limit metadata, when present. */
    private McpTool.ToolResult okWithMeta(String jsonBody) {
        if (lastRateLimitMeta.isEmpty()) return McpTool.ToolResult.ok(jsonBody);
        try {
            ObjectNode wrapper = MAPPER.createObjectNode();
            wrapper.set("data", MAPPER.readTree(jsonBody));
            ObjectNode meta = MAPPER.createObjectNode();
            for (String pair : lastRateLimitMeta.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) meta.put(kv[0].trim(), kv[1].trim());
            }
            wrapper.set("meta", meta);
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(wrapper));
        } catch (Exception e) {
            // Wrapping is best-effort; fall back to raw body on any failure.
            return McpTool.ToolResult.ok(jsonBody);
        }
    }

    // ─── Tools ────────────────────────────────────────────────────

    /** List campaigns (and their budgets in CAD). */
    final class ListCampaignsTool implements McpTool {
        @Override public String name()        { return "meta-ads.list_campaigns"; }
        @Override public String description() {
            return "List all campaigns on the ad account with status, objective, daily / lifetime budget (in CAD dollars) and created_time.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("limit", "number",
                    "Maximum campaigns to return (default 25, max 100)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Cache the account currency as a side-effect of this
                // tool's first call — any subsequent spending tool
                // (create_ad_set, set_daily_budget) reuses the cached
                // value. The value itself doesn't appear in the JSON.
                discoverAdAccountCurrency();
                int limit = clampInt(params.get("limit"), 25, 1, 100);
                String json = apiGet("/act_" + adAccountId
                        + "/campaigns?fields=id,name,status,objective,daily_budget,"
                        + "lifetime_budget,created_time&limit=" + limit);
                JsonNode root = MAPPER.readTree(json);
                JsonNode data = root.path("data");
                ObjectNode out = MAPPER.createObjectNode();
                ArrayNode array = out.putArray("campaigns");
                for (JsonNode c : data) {
                    ObjectNode dst = array.addObject();
                    copyIfPresent(c, dst, "id", "name", "status",
                            "objective", "created_time");
                    if (c.hasNonNull("daily_budget")) {
                        dst.put("daily_budget_cad", centsToCad(c.get("daily_budget").asText()));
                    }
                    if (c.hasNonNull("lifetime_budget")) {
                        dst.put("lifetime_budget_cad", centsToCad(c.get("lifetime_budget").asText()));
                    }
                }
                return okWithMeta(MAPPER.writeValueAsString(out));
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list campaigns: " + e.getMessage());
            }
        }
    }

    /**
     * List ad sets under a given campaign (or across the whole ad account
     * when {@code campaign_id} is omitted). Useful for finding the
     * adset_id to target with {@code set_daily_budget}.
     */
    final class ListAdSetsTool implements McpTool {
        @Override public String name()        { return "meta-ads.list_ad_sets"; }
        @Override public String description() {
            return "List ad sets (id, name, daily_budget, status, campaign_id) — under a campaign_id when given, else across the whole ad account.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaign_id", "string",
                            "Parent campaign id (optional — omit for all account ad sets)", false),
                    new ParameterDef("limit", "number",
                            "Max ad sets (default 50, max 200)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                discoverAdAccountCurrency();
                int limit = clampInt(params.get("limit"), 50, 1, 200);
                String campaignId = asString(params.get("campaign_id"));
                // Account-level when no campaign filter is provided;
                // campaign-level scoped when one is.
                String path = campaignId.isBlank()
                        ? "/act_" + adAccountId + "/adsets"
                        : "/" + campaignId + "/adsets";
                String json = apiGet(path + "?fields=id,name,daily_budget,status,campaign_id"
                        + "&limit=" + limit);
                JsonNode data = MAPPER.readTree(json).path("data");
                ObjectNode out = MAPPER.createObjectNode();
                ArrayNode arr = out.putArray("adsets");
                for (JsonNode adSet : data) {
                    ObjectNode dst = arr.addObject();
                    copyIfPresent(adSet, dst, "id", "name", "status", "campaign_id");
                    if (adSet.hasNonNull("daily_budget")) {
                        dst.put("daily_budget_cad",
                                centsToCad(adSet.get("daily_budget").asText()));
                    }
                }
                return okWithMeta(MAPPER.writeValueAsString(out));
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list ad sets: " + e.getMessage());
            }
        }
    }

    /** Pause a single ad without touching its ad set or campaign. */
    final class PauseAdTool implements McpTool {
        @Override public String name()        { return "meta-ads.pause_ad"; }
        @Override public String description() {
            return "Pause a single ad (status=PAUSED) — kills one creative, leaves its ad set running.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("ad_id", "string",
                    "Ad id to pause", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String adId = asString(params.get("ad_id"));
            if (adId.isBlank()) return ToolResult.fail("ad_id is required");
            try {
                String json = apiPost("/" + adId, Map.of("status", "PAUSED"));
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to pause ad: " + e.getMessage());
            }
        }
    }

    /** Create a top-level campaign (PAUSED by default). */
    final class CreateCampaignTool implements McpTool {
        @Override public String name()        { return "meta-ads.create_campaign"; }
        @Override
        public String description() {
            return "Create a campaign on the ad account. Uses Meta's ODAX objective names "
                 + "(OUTCOME_AWARENESS / OUTCOME_TRAFFIC / OUTCOME_LEADS / OUTCOME_SALES "
                 + "/ OUTCOME_ENGAGEMENT / OUTCOME_APP_PROMOTION). Created PAUSED by default.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string",
                            "Campaign name (visible in Ads Manager)", true),
                    new ParameterDef("objective", "string",
                            "ODAX objective (default OUTCOME_TRAFFIC)", false),
                    new ParameterDef("status", "string",
                            "PAUSED (default) or ACTIVE — ACTIVE bills immediately", false),
                    new ParameterDef("special_ad_categories", "array",
                            "List of special-ad-category strings "
                          + "(CREDIT, EMPLOYMENT, HOUSING, ISSUES_ELECTIONS_POLITICS) — empty by default", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = asString(params.get("name"));
            if (name.isBlank()) return ToolResult.fail("name is required");
            String objective = defaultIfBlank(asString(params.get("objective")),
                                              "OUTCOME_TRAFFIC");
            String status = defaultIfBlank(asString(params.get("status")), "PAUSED");
            if (!isAllowedObjective(objective)) {
                return ToolResult.fail(
                    "objective must be one of OUTCOME_AWARENESS, OUTCOME_TRAFFIC, "
                    + "OUTCOME_LEADS, OUTCOME_SALES, OUTCOME_ENGAGEMENT, OUTCOME_APP_PROMOTION");
            }
            try {
                discoverAdAccountCurrency();
                Map<String, String> form = new LinkedHashMap<>();
                form.put("name", name);
                form.put("objective", objective);
                form.put("status", status);
                // Always sent — an empty list means "no special category."
                form.put("special_ad_categories",
                         specialAdCategoriesJson(params.get("special_ad_categories")));
                String json = apiPost("/act_" + adAccountId + "/campaigns", form);
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create campaign: " + e.getMessage());
            }
        }
    }

    /** Map a Resonance funnel objective to a Meta ODAX campaign objective. */
    static String odaxObjective(String funnel) {
        return switch (funnel == null ? "" : funnel.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "awareness" -> "OUTCOME_AWARENESS";
            case "engagement" -> "OUTCOME_ENGAGEMENT";
            case "leads" -> "OUTCOME_LEADS";
            case "app_promotion" -> "OUTCOME_APP_PROMOTION";
            case "sales" -> "OUTCOME_SALES";
            default -> "OUTCOME_TRAFFIC";
        };
    }

    /** Map a funnel objective to the ad set's optimization goal. */
    static String optimizationGoal(String funnel) {
        return switch (funnel == null ? "" : funnel.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "awareness" -> "REACH";
            case "engagement" -> "POST_ENGAGEMENT";
            case "leads" -> "LEAD_GENERATION";
            case "app_promotion" -> "APP_INSTALLS";
            case "sales" -> "OFFSITE_CONVERSIONS";
            default -> "LINK_CLICKS";
        };
    }

    /**
     * One-shot "launch a targeted campaign": creates a PAUSED campaign carrying
     * the Resonance funnel's ODAX objective, then a PAUSED ad set carrying the
     * mapped optimization goal + the country/age targeting, in a single
     * call. Both are PAUSED so nothing bills until the operator promotes the
     * campaign to ACTIVE. Returns the new ids so the ads can be attached (or
     * the set resumed) afterwards.
     */
    final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name()        { return "meta-ads.create_targeted_campaign"; }
        @Override public String description() {
            return "Create a campaign AND a targeted ad set in one call (both PAUSED): "
                 + "campaign objective + ad-set optimization goal are mapped from the "
                 + "Resonance funnel objective; targeting is geo (countries) + age. "
                 + "Returns {campaignId, adSetId}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string",
                            "Campaign + ad set name", true),
                    new ParameterDef("objective", "string",
                            "Resonance funnel objective: awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number",
                            "Daily budget in account currency", true),
                    new ParameterDef("countries", "string",
                            "ISO country codes, csv (default CA)", false),
                    new ParameterDef("age_min", "number",
                            "Minimum target age (default 18)", false),
                    new ParameterDef("age_max", "number",
                            "Maximum target age (default 65)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = asString(params.get("name"));
            if (name.isBlank()) return ToolResult.fail("name is required");
            double budget;
            try {
                budget = asDouble(params.get("budget"), -1d);
            } catch (RuntimeException e) {
                return ToolResult.fail("budget must be a positive number");
            }
            if (budget <= 0) return ToolResult.fail("budget must be > 0");
            String funnel = asString(params.get("objective"));
            long cents = Math.round(budget * 100d);
            try {
                String accountCurrency = discoverAdAccountCurrency();
                // Quota reservation for the ad set's first month.
                if (!reservePaidAdsQuota(cents, accountCurrency)) {
                    return ToolResult.fail("Paid-ads monthly quota exhausted for this "
                            + "organisation — bump the cap in Settings → Quotas or pick a "
                            + "smaller daily budget.");
                }
                // 1) Campaign — PAUSED, ODAX objective from the funnel.
                Map<String, String> campaign = new LinkedHashMap<>();
                campaign.put("name", name);
                campaign.put("objective", odaxObjective(funnel));
                campaign.put("status", "PAUSED");
                campaign.put("special_ad_categories", "[]");
                String campaignJson = apiPost("/act_" + adAccountId + "/campaigns", campaign);
                String campaignId = MAPPER.readTree(campaignJson).path("id").asText("");
                if (campaignId.isBlank()) {
                    return ToolResult.fail("Meta did not return a campaign id: " + campaignJson);
                }
                // 2) Ad set — PAUSED, mapped optimization goal + targeting.
                Map<String, String> adset = new LinkedHashMap<>();
                adset.put("campaign_id", campaignId);
                adset.put("name", name);
                adset.put("daily_budget", Long.toString(cents));
                adset.put("optimization_goal", optimizationGoal(funnel));
                adset.put("billing_event", "IMPRESSIONS");
                adset.put("status", "PAUSED");
                adset.put("targeting", buildTargeting(params));
                String adsetJson = apiPost("/act_" + adAccountId + "/adsets", adset);
                String adSetId = MAPPER.readTree(adsetJson).path("id").asText("");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", campaignId);
                out.put("adSetId", adSetId);
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create targeted campaign: " + e.getMessage());
            }
        }
    }

    /** Create an ad set under an existing campaign. Quota-gated. */
    final class CreateAdSetTool implements McpTool {
        @Override public String name()        { return "meta-ads.create_ad_set"; }
        @Override
        public String description() {
            return "Create an ad set under a campaign. Targeting defaults to Canada-wide "
                 + "(geo_locations.countries=[\"CA\"]). Daily budget is in CAD dollars; the "
                 + "plugin converts to cents for Meta. The org's PAID_ADS_CAD_MONTH quota is "
                 + "reserved before the call.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaign_id", "string",
                            "Parent campaign id", true),
                    new ParameterDef("name", "string",
                            "Ad set name", true),
                    new ParameterDef("daily_budget_cad", "number",
                            "Daily budget in CAD dollars (e.g. 25 = $25/day)", true),
                    new ParameterDef("optimization_goal", "string",
                            "e.g. LINK_CLICKS, IMPRESSIONS, REACH, LEAD_GENERATION", true),
                    new ParameterDef("billing_event", "string",
                            "IMPRESSIONS (default) or LINK_CLICKS", false),
                    new ParameterDef("age_min", "number",
                            "Minimum target age (default 18)", false),
                    new ParameterDef("age_max", "number",
                            "Maximum target age (default 65)", false),
                    new ParameterDef("countries", "array",
                            "ISO country codes (default [\"CA\"])", false),
                    new ParameterDef("start_time", "string",
                            "ISO8601 start time", false),
                    new ParameterDef("end_time", "string",
                            "ISO8601 end time (optional)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String campaignId = asString(params.get("campaign_id"));
            String name = asString(params.get("name"));
            if (campaignId.isBlank()) return ToolResult.fail("campaign_id is required");
            if (name.isBlank()) return ToolResult.fail("name is required");
            String optGoal = asString(params.get("optimization_goal"));
            if (optGoal.isBlank()) return ToolResult.fail("optimization_goal is required");
            double dailyBudgetCad;
            try {
                dailyBudgetCad = asDouble(params.get("daily_budget_cad"), -1d);
            } catch (RuntimeException e) {
                return ToolResult.fail("daily_budget_cad must be a positive number");
            }
            if (dailyBudgetCad <= 0) {
                return ToolResult.fail("daily_budget_cad must be > 0");
            }
            long cents = Math.round(dailyBudgetCad * 100d);
            try {
                String accountCurrency = discoverAdAccountCurrency();
                if (!reservePaidAdsQuota(cents, accountCurrency)) {
                    return ToolResult.fail("Paid-ads monthly quota exhausted for this "
                            + "organisation — bump the cap in Settings → Quotas or pick a "
                            + "smaller daily budget.");
                }
                Map<String, String> form = new LinkedHashMap<>();
                form.put("campaign_id", campaignId);
                form.put("name", name);
                form.put("daily_budget", Long.toString(cents));
                form.put("optimization_goal", optGoal);
                form.put("billing_event",
                        defaultIfBlank(asString(params.get("billing_event")), "IMPRESSIONS"));
                form.put("status", "PAUSED");
                // Build targeting JSON object inline so callers don't have to.
                form.put("targeting", buildTargeting(params));
                String start = asString(params.get("start_time"));
                if (!start.isBlank()) form.put("start_time", start);
                String end = asString(params.get("end_time"));
                if (!end.isBlank()) form.put("end_time", end);
                String json = apiPost("/act_" + adAccountId + "/adsets", form);
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create ad set: " + e.getMessage());
            }
        }
    }

    /** Create an ad creative — link creative or photo creative. */
    final class CreateAdCreativeTool implements McpTool {
        @Override public String name()        { return "meta-ads.create_ad_creative"; }
        @Override
        public String description() {
            return "Create an ad creative (object_story_spec). Link creatives use link_data; "
                 + "photo creatives use photo_data. The page_id configured on the plugin "
                 + "is used unless overridden.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string",
                            "Creative name", true),
                    new ParameterDef("page_id", "string",
                            "Facebook page id (defaults to plugin config)", false),
                    new ParameterDef("instagram_actor_id", "string",
                            "Instagram actor id (defaults to plugin config)", false),
                    new ParameterDef("link", "string",
                            "Destination URL", false),
                    new ParameterDef("message", "string",
                            "Ad copy", true),
                    new ParameterDef("image_url", "string",
                            "Public URL of creative image (link_data)", false),
                    new ParameterDef("image_hash", "string",
                            "Pre-uploaded image hash (alternative to image_url)", false),
                    new ParameterDef("call_to_action_type", "string",
                            "e.g. LEARN_MORE, SHOP_NOW, SIGN_UP, SUBSCRIBE", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = asString(params.get("name"));
            String message = asString(params.get("message"));
            if (name.isBlank()) return ToolResult.fail("name is required");
            if (message.isBlank()) return ToolResult.fail("message is required");

            String page = defaultIfBlank(asString(params.get("page_id")), pageId);
            if (page.isBlank()) {
                return ToolResult.fail("page_id is required (set in plugin config or per-call)");
            }
            String ig = defaultIfBlank(asString(params.get("instagram_actor_id")), instagramActorId);
            String link = asString(params.get("link"));
            String imageUrl = asString(params.get("image_url"));
            String imageHash = asString(params.get("image_hash"));
            String cta = asString(params.get("call_to_action_type"));

            try {
                discoverAdAccountCurrency();
                ObjectNode story = MAPPER.createObjectNode();
                story.put("page_id", page);
                if (!ig.isBlank()) story.put("instagram_actor_id", ig);

                if (!link.isBlank() || !cta.isBlank()) {
                    // Link creative path
                    ObjectNode linkData = story.putObject("link_data");
                    if (!link.isBlank()) linkData.put("link", link);
                    linkData.put("message", message);
                    if (!imageUrl.isBlank()) linkData.put("picture", imageUrl);
                    if (!imageHash.isBlank()) linkData.put("image_hash", imageHash);
                    if (!cta.isBlank()) {
                        ObjectNode ctaNode = linkData.putObject("call_to_action");
                        ctaNode.put("type", cta);
                        if (!link.isBlank()) {
                            ctaNode.putObject("value").put("link", link);
                        }
                    }
                } else {
                    // Photo creative path (no link, no call to action)
                    ObjectNode photo = story.putObject("photo_data");
                    photo.put("caption", message);
                    if (!imageUrl.isBlank()) photo.put("url", imageUrl);
                    if (!imageHash.isBlank()) photo.put("image_hash", imageHash);
                }

                Map<String, String> form = new LinkedHashMap<>();
                form.put("name", name);
                form.put("object_story_spec", MAPPER.writeValueAsString(story));
                String json = apiPost("/act_" + adAccountId + "/adcreatives", form);
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail(
                        "Failed to create ad creative: " + e.getMessage());
            }
        }
    }

    /** Create an ad tying a creative to an ad set. */
    final class CreateAdTool implements McpTool {
        @Override public String name()        { return "meta-ads.create_ad"; }
        @Override
        public String description() {
            return "Create an ad wiring a creative into an ad set. Created PAUSED by default "
                 + "so nothing bills until the operator promotes it.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Ad name", true),
                    new ParameterDef("adset_id", "string",
                            "Parent ad set id", true),
                    new ParameterDef("creative_id", "string",
                            "Creative id from create_ad_creative", true),
                    new ParameterDef("status", "string",
                            "PAUSED (default) or ACTIVE", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = asString(params.get("name"));
            String adsetId = asString(params.get("adset_id"));
            String creativeId = asString(params.get("creative_id"));
            if (name.isBlank()) return ToolResult.fail("name is required");
            if (adsetId.isBlank()) return ToolResult.fail("adset_id is required");
            if (creativeId.isBlank()) return ToolResult.fail("creative_id is required");
            try {
                discoverAdAccountCurrency();
                Map<String, String> form = new LinkedHashMap<>();
                form.put("name", name);
                form.put("adset_id", adsetId);
                ObjectNode creative = MAPPER.createObjectNode();
                creative.put("creative_id", creativeId);
                form.put("creative", MAPPER.writeValueAsString(creative));
                form.put("status", defaultIfBlank(asString(params.get("status")), "PAUSED"));
                String json = apiPost("/act_" + adAccountId + "/ads", form);
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create ad: " + e.getMessage());
            }
        }
    }

    /** Pause a campaign (status=PAUSED) — always allowed, no quota touch. */
    final class PauseCampaignTool implements McpTool {
        @Override public String name()        { return "meta-ads.pause_campaign"; }
        @Override public String description() {
            return "Pause a campaign (status=PAUSED). Idempotent — re-pausing a paused campaign is a no-op on the API side.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("campaign_id", "string",
                    "Campaign id to pause", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String campaignId = asString(params.get("campaign_id"));
            if (campaignId.isBlank()) return ToolResult.fail("campaign_id is required");
            try {
                String json = apiPost("/" + campaignId, Map.of("status", "PAUSED"));
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to pause campaign: " + e.getMessage());
            }
        }
    }

    /** Update an ad set's daily_budget. Input CAD dollars; converts to cents for the API. */
    final class SetDailyBudgetTool implements McpTool {
        @Override public String name()        { return "meta-ads.set_daily_budget"; }
        @Override
        public String description() {
            return "Update the daily_budget on an ad set. Input is in CAD dollars; converted to cents for Meta. Reserves the projected monthly spend (daily × 30) against the org's PAID_ADS_CAD_MONTH quota before the API call.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("adset_id", "string", "Ad set id", true),
                    new ParameterDef("daily_budget_cad", "number",
                            "New daily budget in CAD dollars", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String adsetId = asString(params.get("adset_id"));
            if (adsetId.isBlank()) return ToolResult.fail("adset_id is required");
            double dollars;
            try { dollars = asDouble(params.get("daily_budget_cad"), -1d); }
            catch (RuntimeException e) {
                return ToolResult.fail("daily_budget_cad must be a positive number");
            }
            if (dollars <= 0) return ToolResult.fail("daily_budget_cad must be > 0");
            long cents = Math.round(dollars * 100d);
            try {
                String accountCurrency = discoverAdAccountCurrency();
                if (!reservePaidAdsQuota(cents, accountCurrency)) {
                    return ToolResult.fail("Paid-ads monthly quota exhausted for this "
                            + "organisation — bump the cap in Settings → Quotas or pick a "
                            + "smaller daily budget.");
                }
                String json = apiPost("/" + adsetId,
                        Map.of("daily_budget", Long.toString(cents)));
                return okWithMeta(json);
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to set daily budget: " + e.getMessage());
            }
        }
    }

    /** Pull aggregated insights (impressions, clicks, spend). */
    final class GetInsightsTool implements McpTool {
        @Override public String name()        { return "meta-ads.get_insights"; }
        @Override public String description() {
            return "Aggregated insights (spend in CAD, impressions, clicks, CTR, CPC, conversion actions) for an ad account, campaign or ad set over last_7d / last_30d / this_month / last_month.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("object_id", "string",
                            "Ad account ('act_…' / numeric), campaign or ad-set id", true),
                    new ParameterDef("date_preset", "string",
                            "last_7d (default), last_30d, this_month, last_month, today, yesterday", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String rawId = asString(params.get("object_id"));
            if (rawId.isBlank()) return ToolResult.fail("object_id is required");
            // Accept bare numeric ad-account ids too: prepend the
            // "act_" prefix when it matches our configured account.
            String id = rawId.startsWith("act_") ? rawId
                    : (rawId.matches("[0-9]+") && rawId.equals(adAccountId) ? "act_" + rawId : rawId);
            String preset = defaultIfBlank(asString(params.get("date_preset")), "last_7d");
            try {
                discoverAdAccountCurrency();
                String json = apiGet("/" + id + "/insights"
                        + "?fields=spend,impressions,clicks,ctr,cpc,actions"
                        + "&date_preset=" + enc(preset));
                JsonNode root = MAPPER.readTree(json);
                JsonNode arr = root.path("data");
                ObjectNode out = MAPPER.createObjectNode();
                out.put("object_id", id);
                out.put("date_preset", preset);
                ArrayNode rows = out.putArray("rows");
                for (JsonNode row : arr) {
                    ObjectNode dst = rows.addObject();
                    // spend is passed through verbatim as Meta returns it.
                    if (row.hasNonNull("spend")) {
                        dst.put("spend_cad", row.get("spend").asText());
                    }
                    copyIfPresent(row, dst, "impressions", "clicks", "ctr", "cpc");
                    if (row.has("actions")) dst.set("actions", row.get("actions"));
                }
                return okWithMeta(MAPPER.writeValueAsString(out));
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get insights: " + e.getMessage());
            }
        }
    }

    /**
     * Campaign spend/revenue insights normalised to Resonance's ad-insights
     * read shape ({platform, spend, revenue, stage}). Revenue is summed from
     * the purchase action_values; stage is derived from the campaign name's
     * leading segment. Backs the ROAS feedback loop.
     */
    final class RoasInsightsTool implements McpTool {
        @Override public String name()        { return "meta-ads.roas_insights"; }
        @Override public String description() {
            return "Campaign spend/revenue normalised to Resonance ad-insights records "
                 + "{platform, spend, revenue, stage} for the ROAS feedback loop.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("level", "string",
                            "account|campaign (default campaign)", false),
                    new ParameterDef("date_preset", "string",
                            "yesterday (default), last_7d, last_30d, today", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String level = defaultIfBlank(asString(params.get("level")), "campaign");
            String preset = defaultIfBlank(asString(params.get("date_preset")), "yesterday");
            try {
                String json = apiGet("/act_" + adAccountId + "/insights"
                        + "?fields=spend,action_values,actions,campaign_name"
                        + "&level=" + enc(level)
                        + "&date_preset=" + enc(preset));
                return okWithMeta(MAPPER.writeValueAsString(normalizeMetaInsights(json)));
            } catch (MetaApiException e) {
                return ToolResult.fail(e.userMessage());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get ROAS insights: " + e.getMessage());
            }
        }
    }

    /**
     * Normalise a raw Meta Graph insights {@code {data: [...]}} response into
     * Resonance's ad-insights read shape. Revenue = the summed purchase
     * action_values; spend is in the account's currency.
     */
    static List<Map<String, Object>> normalizeMetaInsights(String graphJson) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (graphJson == null || graphJson.isBlank()) return out;
        try {
            JsonNode data = MAPPER.readTree(graphJson).path("data");
            if (!data.isArray()) return out;
            for (JsonNode row : data) {
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("platform", "meta");
                rec.put("spend", row.path("spend").asDouble(0.0));
                rec.put("revenue", purchaseActionValue(row.path("action_values")));
                String name = row.path("campaign_name").asText("");
                String stage = metaStageOf(name);
                if (stage != null) rec.put("stage", stage);
                String aud = adNameSegment(name, 1);
                if (aud != null) rec.put("audience", aud);
                out.add(rec);
            }
        } catch (Exception ignored) {
            // best-effort read; callers treat an empty list as "no data"
        }
        return out;
    }

    /** Sum the action_values whose action_type mentions "purchase", rounded to cents. */
    private static double purchaseActionValue(JsonNode actionValues) {
        double sum = 0.0;
        if (actionValues.isArray()) {
            for (JsonNode a : actionValues) {
                String type = a.path("action_type").asText("");
                if (type.contains("purchase")) sum += a.path("value").asDouble(0.0);
            }
        }
        return Math.round(sum * 100.0) / 100.0;
    }

    /** The campaign name's text before the first " · " separator, or null. */
    private static String metaStageOf(String campaignName) {
        int sep = campaignName.indexOf(" · ");
        return sep > 0 ? campaignName.substring(0, sep).trim() : null;
    }

    /**
     * Positional segment of an ad-naming-template {@code "<a> · <b> · <c>"} name,
     * or null if absent. A segment is only returned when at least one more
     * segment follows it.
     */
    static String adNameSegment(String name, int index) {
        if (name == null) return null;
        String[] parts = name.split(" · ");
        return parts.length > index + 1 && !parts[index].isBlank() ? parts[index].trim() : null;
    }

    // ─── Param helpers ────────────────────────────────────────────

    private static String asString(Object v) {
        if (v == null) return "";
        return String.valueOf(v).trim();
    }

    private static double asDouble(Object v, double dflt) {
        if (v == null) return dflt;
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(v.toString().trim()); }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    private static int clampInt(Object v, int dflt, int lo, int hi) {
        if (v == null) return dflt;
        int n;
        if (v instanceof Number num) n = num.intValue();
        else {
            try { n = Integer.parseInt(v.toString().trim()); }
            catch (NumberFormatException e) { return dflt; }
        }
        return Math.max(lo, Math.min(hi, n));
    }

    private static String defaultIfBlank(String v, String dflt) {
        return (v == null || v.isBlank()) ? dflt : v;
    }

    private static boolean isAllowedObjective(String obj) {
        return switch (obj) {
            case "OUTCOME_AWARENESS",
                 "OUTCOME_TRAFFIC",
                 "OUTCOME_LEADS",
                 "OUTCOME_SALES",
                 "OUTCOME_ENGAGEMENT",
                 "OUTCOME_APP_PROMOTION" -> true;
            default -> false;
        };
    }

    private static void copyIfPresent(JsonNode src, ObjectNode dst, String... fields) {
        for (String f : fields) {
            if (src.hasNonNull(f)) dst.set(f, src.get(f));
        }
    }

    /** Convert Meta's "1234" cents string into "12.34" CAD-dollar string. */
    private static String centsToCad(String cents) {
        try {
            long n = Long.parseLong(cents.trim());
            long whole = n / 100;
            long frac = Math.abs(n % 100);
            return whole + "." + (frac < 10 ? "0" + frac : Long.toString(frac));
        } catch (NumberFormatException e) {
            return cents;
        }
    }

    private static String specialAdCategoriesJson(Object raw) throws Exception {
        if (raw == null) return "[]";
        if (raw instanceof List<?> list) {
            List<String> safe = new ArrayList<>();
            for (Object o : list) if (o != null) safe.add(o.toString());
            return MAPPER.writeValueAsString(safe);
        }
        String s = raw.toString().trim();
        if (s.isEmpty() || "[]".equals(s)) return "[]";
        if (s.startsWith("[")) return s;
        // Comma-separated string fallback.
        List<String> safe = new ArrayList<>();
        for (String p : s.split(",")) {
            String t = p.trim();
            if (!t.isEmpty()) safe.add(t);
        }
        return MAPPER.writeValueAsString(safe);
    }

    private static String buildTargeting(Map<String, Object> params) throws Exception {
        ObjectNode targeting = MAPPER.createObjectNode();
        int ageMin = clampInt(params.get("age_min"), 18, 13, 65);
        int ageMax = clampInt(params.get("age_max"), 65, ageMin, 65);
        targeting.put("age_min", ageMin);
        targeting.put("age_max", ageMax);

        ObjectNode geo = targeting.putObject("geo_locations");
        ArrayNode countries = geo.putArray("countries");
        Object raw = params.get("countries");
        List<String> codes = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) if (o != null) codes.add(o.toString().toUpperCase(Locale.ROOT));
        } else if (raw != null) {
            String s = raw.toString().trim();
            if (s.startsWith("[")) {
                for (JsonNode n : MAPPER.readTree(s)) codes.add(n.asText().toUpperCase(Locale.ROOT));
            } else if (!s.isEmpty()) {
                for (String p : s.split(",")) {
                    String t = p.trim();
                    if (!t.isEmpty()) codes.add(t.toUpperCase(Locale.ROOT));
                }
            }
        }
        if (codes.isEmpty()) codes = List.of("CA");
        for (String c : codes) countries.add(c);
        return MAPPER.writeValueAsString(targeting);
    }

    // ─── Diagnostics ──────────────────────────────────────────────

    /** Test seam — drop the per-ad-account currency cache. */
    static void invalidateCurrencyCache() { CURRENCY_CACHE.clear(); }

    /** Test seam — read-only view of the per-ad-account currency cache. */
    static Map<String, String> currencyCacheSnapshot() {
        return Collections.unmodifiableMap(CURRENCY_CACHE);
    }

    /**
     * Test seam — read the most recent rate-limit meta string
     * (e.g. {@code "rate_limit_pct=68"}) or empty when the last
     * response carried no usage header.
     */
    String lastRateLimitMeta() { return lastRateLimitMeta; }

    /**
     * Parsed Meta API error. Concrete fields:
     * <ul>
     *   <li>{@code code} — Meta's integer {@code error.code}</li>
     *   <li>{@code subcode} — Meta's {@code error_subcode} (e.g. {@link MetaAdsPlugin#SUBCODE_AD_REVIEW})</li>
     *   <li>{@code userTitle} — {@code error_user_title}, the human heading</li>
     *   <li>{@code message} — {@code error_user_msg} (or the legacy {@code message})</li>
     * </ul>
     * The {@link #userMessage()} method picks the best single-line
     * surface message for an operator-facing tool result.
     */
    static final class MetaApiException extends RuntimeException {
        private final int status;
        private final int code;
        private final int subcode;
        private final String userTitle;
        private final String message;

        MetaApiException(int status, int code, int subcode,
                         String userTitle, String message) {
            super("Meta API error " + status
                  + " (code=" + code + ", subcode=" + subcode + "): " + message);
            this.status = status;
            this.code = code;
            this.subcode = subcode;
            this.userTitle = userTitle == null ? "" : userTitle;
            this.message = message == null ? "" : message;
        }

        static MetaApiException parse(int status, String body) {
            int code = 0, subcode = 0;
            String userTitle = "", message = "";
            try {
                JsonNode err = MAPPER.readTree(body).path("error");
                if (err.hasNonNull("code")) code = err.get("code").asInt();
                if (err.hasNonNull("error_subcode")) subcode = err.get("error_subcode").asInt();
                if (err.hasNonNull("error_user_title")) userTitle = err.get("error_user_title").asText();
                if (err.hasNonNull("error_user_msg")) message = err.get("error_user_msg").asText();
                if (message.isEmpty() && err.hasNonNull("message")) {
                    message = err.get("message").asText();
                }
            } catch (Exception e) {
                // Body wasn't JSON — surface raw text as the message.
                message = body;
            }
            return new MetaApiException(status, code, subcode, userTitle, message);
        }

        /** Meta error subcode (e.g. {@link MetaAdsPlugin#SUBCODE_AD_REVIEW} = 1487749). 0 when absent. */
        int subcode() { return subcode; }

        /** HTTP status returned by Graph API. */
        int status() { return status; }

        /** Surface-friendly single-line message for a tool result. */
        String userMessage() {
            if (subcode == SUBCODE_AD_REVIEW) {
                return "Meta is holding this account for a one-time advertising review "
                     + "(error subcode 1487749). Open Business Manager → Account Quality and "
                     + "complete the review questionnaire; re-run this tool once Meta marks the "
                     + "account as approved. (" + message + ")";
            }
            if (status == 401 || status == 403 || code == 190) {
                return "Meta access token is invalid or missing the ads_management / "
                     + "ads_read scope — regenerate a long-lived token in Business Manager "
                     + "and reinstall the plugin. (" + message + ")";
            }
            if (status == 429 || code == 17 || code == 80004) {
                return "Meta API rate limit hit — wait a few minutes or reduce the "
                     + "frequency of this tool's calls. (" + message + ")";
            }
            String prefix = userTitle.isEmpty() ? "Meta API error" : userTitle;
            return prefix + ": " + (message.isEmpty() ? "HTTP " + status + " code=" + code
                                                      + " subcode=" + subcode : message);
        }
    }
}
