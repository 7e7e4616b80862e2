/*
 * Exposes Pinterest Ads campaign creation and spend/revenue reporting as three MCP tools that
 * share one plugin instance. initialize reads the token, account id and optional base URL and
 * builds the HTTP client; every tool checks the connected flag before doing anything, so
 * initialize must run first. The create tools build JSON through the static body helpers and POST
 * it through send, which adds bearer auth and a timeout. The insights tool GETs campaign analytics
 * and flattens them with normalizeAnalytics, whose name parsing expects " · "-separated campaign
 * names.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link McpPlugin} wrapping the Pinterest Ads API v5 (Pinterest
 * Business campaigns) as MCP tools, for Resonance paid distribution.
 *
 * <p>Credentials live in {@link McpPlugin.ConfigField}s.</p>
 *
 * <h3>Tools</h3>
 * <ul>
 *   <li>{@code pinterest-ads.create_campaign} — {@code POST
 *       /ad_accounts/{id}/campaigns} with an objective mapped from the
 *       funnel stage. Campaigns are created PAUSED.</li>
 *   <li>{@code pinterest-ads.create_targeted_campaign} — a campaign plus an {@code ad_group} carrying an
 *       age range and all genders. Campaign and ad group are created PAUSED and {@code budget} is the daily cap in account currency.</li>
 *   <li>{@code pinterest-ads.roas_insights} — {@code GET
 *       /ad_accounts/{id}/campaigns/analytics}, normalised to Resonance
 *       ad-insights records {@code {platform, spend, revenue, stage, audience}}.</li>
 * </ul>
 */
public final class PinterestAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PinterestAdsPlugin.class);
    /**
     * One shared mapper serves every tool and helper; it is only used to read and write trees and
     * maps, never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_BASE = "https://api.pinterest.com/v5";

    /** Map a Resonance funnel stage to a Pinterest campaign objective. */
    private static final Map<String, String> OBJECTIVE = Map.of(
            "awareness", "AWARENESS",
            "traffic", "WEB_SESSIONS",
            "engagement", "CONSIDERATION",
            "leads", "WEB_CONVERSIONS",
            "app_promotion", "WEB_CONVERSIONS",
            "sales", "CATALOG_SALES");

    /**
     * Empty defaults keep connected false until initialize supplies real values.
     */
    private String accessToken = "";
    private String accountId = "";
    private String apiBaseUrl = DEFAULT_BASE;
    private HttpClient http;
    /**
     * Volatile so a shutdown on one thread is seen by tool calls running on others.
     */
    private volatile boolean connected;

    @Override public String pluginId() { return "pinterest-ads"; }
    @Override public String displayName() { return "Pinterest Ads"; }
    @Override public String description() {
        return "Create campaigns + pull normalised spend/revenue insights on Pinterest Ads for Resonance paid distribution.";
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // Only the base URL is marked optional and defaults to the public v5 endpoint; the token
        // and account id decide whether the plugin counts as connected.
        return List.of(
                ConfigField.password("accessToken", "Pinterest Ads OAuth access token", "https://developers.pinterest.com/docs/api/v5/"),
                ConfigField.text("accountId", "Ad account id", "549..."),
                new ConfigField("apiBaseUrl", "API base URL", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.accessToken = config.getOrDefault("accessToken", "").trim();
        this.accountId = config.getOrDefault("accountId", "").trim();
        String base = config.getOrDefault("apiBaseUrl", "").trim();
        if (!base.isBlank()) this.apiBaseUrl = base.replaceAll("/+$", "");
        // The 5-second limit covers only connecting; send sets a separate 20-second limit for each
        // whole request.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // Both values must be non-blank; a missing one leaves every tool returning a "not
        // configured" failure instead of calling the API.
        this.connected = !accessToken.isBlank() && !accountId.isBlank();
        log.info("Pinterest Ads plugin initialised (account={}, connected={})", accountId, connected);
    }

    @Override public boolean isConnected() { return connected; }
    /**
     * Only clears the flag, so later tool calls fail fast; the client and credentials stay in
     * place.
     */
    @Override public void shutdown() { this.connected = false; }

    @Override
    public List<McpTool> getTools() {
        // A fresh tool object is made on each call; they are inner classes and read this plugin's
        // fields directly.
        return List.<McpTool>of(new CreateCampaignTool(), new CreateTargetedCampaignTool(), new RoasInsightsTool());
    }

    // ---- Pure helpers ---------------------------------------------------

    /** Pinterest ad-group age buckets: label, lowest age, highest age. */
    private static final String[][] AGE_BUCKETS = {
            {"18-24","18","24"}, {"25-34","25","34"}, {"35-44","35","44"},
            {"45-49","45","49"}, {"50-54","50","54"}, {"55-64","55","64"}, {"65+","65","120"}};

    /** The Pinterest age buckets overlapping {@code [min,max]}; falls back to 18-24 when none does. */
    static List<String> ageBuckets(int min, int max) {
        // Buckets are kept in table order, so the result is always youngest first.
        List<String> out = new ArrayList<>();
        for (String[] b : AGE_BUCKETS) {
            int lo = Integer.parseInt(b[1]), hi = Integer.parseInt(b[2]);
            // A bucket is kept when it overlaps the range at all, not only when it fits inside it:
            // ageBuckets(30, 50) gives 25-34, 35-44, 45-49 and 50-54, and the defaults (18, 65)
            // select all seven, since 65 reaches into "65+".
            if (hi >= min && lo <= max) out.add(b[0]);
        }
        // A range touching no bucket, such as (10, 15), or an inverted one such as (40, 30), still
        // yields ["18-24"], so the targeting list is never empty.
        if (out.isEmpty()) out.add("18-24");
        return out;
    }

    /**
     * Body for {@code POST /ad_groups} attached to a campaign: daily budget in
     * account currency → micro units, a targeting spec with the age-bucket range
     * and all genders, created PAUSED.
     */
    static String adGroupBody(String accountId, String campaignId, Map<String, Object> p) {
        Map<String, Object> g = new java.util.LinkedHashMap<>();
        g.put("ad_account_id", accountId);
        g.put("campaign_id", campaignId);
        g.put("name", str(p.get("name"), "Resonance ad group"));
        g.put("status", "PAUSED");
        g.put("billing_event", "IMPRESSION");
        // daily_budget wins over budget; if daily_budget is missing or not numeric the budget
        // value is used, and 0 if neither parses.
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        // A budget of 12.5 becomes 12,500,000 micro units; zero or negative budgets leave the
        // field out entirely.
        if (budget > 0) g.put("budget_in_micro_currency", Math.round(budget * 1_000_000));
        g.put("auto_targeting_enabled", true);
        Map<String, Object> targeting = new java.util.LinkedHashMap<>();
        // Missing ages default to 18 and 65; see asInt for how fractional values are treated.
        targeting.put("AGE_BUCKET", ageBuckets(asInt(p.get("age_min"), 18), asInt(p.get("age_max"), 65)));
        // Gender targeting is fixed to every value; callers cannot narrow it.
        targeting.put("GENDER", java.util.List.of("male", "female", "unknown"));
        g.put("targeting_spec", targeting);
        // The ad group is sent as a one-element JSON array; if serialisation throws, an empty
        // array is posted instead.
        try { return MAPPER.writeValueAsString(java.util.List.of(g)); }
        catch (Exception e) { return "[]"; }
    }

    /** Body for {@code POST /ad_accounts/{id}/campaigns}; budget → micro units, created PAUSED. */
    static String campaignBody(String accountId, Map<String, Object> p) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("ad_account_id", accountId);
        c.put("name", str(p.get("name"), "Resonance campaign"));
        // Lower-casing lets "Sales" or "SALES" match; a missing objective is treated as traffic.
        String objective = str(p.get("objective"), "traffic").toLowerCase();
        // Unknown stage names fall back to WEB_SESSIONS, the same objective that traffic maps to.
        c.put("objective_type", OBJECTIVE.getOrDefault(objective, "WEB_SESSIONS"));
        c.put("status", "PAUSED");
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        // Same conversion as the ad group budget, but sent as the campaign's daily cap, e.g. 40
        // gives 40,000,000.
        if (budget > 0) c.put("daily_spend_cap", Math.round(budget * 1_000_000));
        // Also wrapped in a one-element array, with an empty array if serialisation fails.
        try { return MAPPER.writeValueAsString(List.of(c)); }
        catch (Exception e) { return "[]"; }
    }

    /** Flatten Pinterest campaign analytics into normalised ad-insights records. */
    static List<Map<String, Object>> normalizeAnalytics(String analyticsJson) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Null or blank input yields an empty list rather than an error.
        if (analyticsJson == null || analyticsJson.isBlank()) return out;
        try {
            JsonNode root = MAPPER.readTree(analyticsJson);
            // Accepts a bare array, an object with "data", or an object with "items"; any other
            // shape reaches the next check as a non-array and returns empty.
            JsonNode rows = root.isArray() ? root
                    : root.has("data") ? root.get("data") : root.path("items");
            if (!rows.isArray()) return out;
            for (JsonNode row : rows) {
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("platform", "pinterest");
                // Each metric tries the upper-case analytics column first, then lower-case or
                // plain fallbacks, and counts as 0 when none is a JSON number.
                rec.put("spend", microToUnits(firstNumber(row, "SPEND_IN_MICRO_DOLLAR",
                        "spend_in_micro_dollar", "spend")));
                // Revenue prefers checkout value, then total conversions value; only the checkout
                // column is requested by the insights tool.
                rec.put("revenue", microToUnits(firstNumber(row, "TOTAL_CHECKOUT_VALUE_IN_MICRO_DOLLAR",
                        "TOTAL_CONVERSIONS_VALUE_IN_MICRO_DOLLAR", "conversion_value")));
                // Falls back to an empty string, so stageOf and adNameSegment then return null and
                // the record simply lacks stage and audience.
                String name = firstText(row, "CAMPAIGN_NAME", "campaign_name", "name");
                String stage = stageOf(name);
                if (stage != null) rec.put("stage", stage);
                // For "awareness · women 25-34 · v1" the stage is "awareness" and the audience
                // "women 25-34".
                String aud = adNameSegment(name, 1);
                if (aud != null) rec.put("audience", aud);
                out.add(rec);
            }
        } catch (Exception e) {
            // A parse error is logged, not thrown; records already added before the failure are
            // still returned.
            log.warn("Pinterest Ads: failed to parse analytics response: {}", e.toString());
        }
        return out;
    }

    private static double microToUnits(double micro) {
        // Converts micro units to currency rounded to cents: 12,345,678 becomes 12.345678, times
        // 100 rounds to 1235, giving 12.35.
        return Math.round((micro / 1_000_000.0) * 100) / 100.0;
    }

    private static double firstNumber(JsonNode row, String... keys) {
        // Numbers held in JSON strings are skipped, so "5000" as text falls through to the next
        // key.
        for (String k : keys) if (row.path(k).isNumber()) return row.path(k).asDouble();
        return 0;
    }

    private static String firstText(JsonNode row, String... keys) {
        for (String k : keys) {
            // A missing or null node yields the default "", so absent keys are skipped like blank
            // ones.
            String v = row.path(k).asText("");
            if (!v.isBlank()) return v;
        }
        return "";
    }

    private static String stageOf(String name) {
        // The separator must have spaces on both sides; a name starting with it gives sep 0 and no
        // stage.
        int sep = name == null ? -1 : name.indexOf(" \u00b7 ");
        return sep > 0 ? name.substring(0, sep).trim() : null;
    }

    /**
     * Read the {@code idx}-th "&nbsp;·&nbsp;"-delimited segment of a campaign /
     * ad-group name. {@code 0} is the stage, {@code 1} the audience. Null when
     * the name carries no such segment followed by another one.
     */
    static String adNameSegment(String name, int idx) {
        if (name == null) return null;
        String[] parts = name.split(" \u00b7 ");
        // A segment needs another after it: "a · b · c" gives "b" for index 1, while "a · b" gives
        // null, so the final segment is never returned.
        return parts.length > idx + 1 && !parts[idx].isBlank() ? parts[idx].trim() : null;
    }

    /**
     * Null and blank values both take the default; any other object is used through
     * String.valueOf.
     */
    private static String str(Object v, String def) { return v == null || String.valueOf(v).isBlank() ? def : String.valueOf(v); }
    /**
     * Numbers pass straight through; strings are parsed, and unparsable text returns the default
     * instead of throwing.
     */
    private static double asDouble(Object v, double def) { if (v instanceof Number n) return n.doubleValue(); try { return v == null ? def : Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return def; } }

    private static int asInt(Object v, int def) {
        // Numeric inputs are truncated while numeric strings are rounded: 29.9 gives 29, but
        // "29.9" gives 30.
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? def : (int) Math.round(Double.parseDouble(String.valueOf(v))); } catch (NumberFormatException e) { return def; }
    }

    // ---- HTTP -----------------------------------------------------------

    private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        // Every request carries the bearer token and a JSON content type, GETs included, and is
        // limited to 20 seconds overall.
        return http.send(req.header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * All endpoints hang off this account path, built from the trimmed base URL and account id.
     */
    private String account() { return apiBaseUrl + "/ad_accounts/" + accountId; }

    /**
     * Encodes query values as UTF-8 form data; the commas in the analytics column list become %2C.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ---- MCP tools ------------------------------------------------------

    private final class CreateCampaignTool implements McpTool {
        @Override public String name() { return "pinterest-ads.create_campaign"; }
        @Override public String description() { return "Create a Pinterest Ads campaign (starts PAUSED), objective mapped from the funnel."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("name", "string", "Campaign name", false),
                    new ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily spend cap in account currency", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Checked on every call, so tools created before initialize or after shutdown fail
            // without network access.
            if (!connected) return ToolResult.fail("pinterest-ads not configured (accessToken + accountId)");
            try {
                HttpResponse<String> resp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(accountId, params))));
                // Any 4xx or 5xx status is returned as a failure carrying the raw response body.
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("Pinterest create_campaign HTTP " + resp.statusCode() + ": " + resp.body());
                }
                // A body without an "items" array leaves an empty object, so the lookups below
                // fall through to "".
                JsonNode items = MAPPER.readTree(resp.body()).path("items");
                JsonNode first = items.isArray() && items.size() > 0 ? items.get(0) : MAPPER.createObjectNode();
                // The id is taken from items[0].data.id, else items[0].id; unlike the targeted
                // tool, an empty id is still reported as success here.
                String id = first.path("data").path("id").asText(first.path("id").asText(""));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", id);
                // The status echoes what was requested in the body, not a value read from the
                // response.
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Pinterest create_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * Creates a campaign <b>and</b> a targeted ad group under it. The age/gender
     * targeting lives on the ad group, so {@code age_min/age_max} (+ all genders)
     * only take effect through this path. Both start PAUSED; {@code budget} is the
     * daily cap in account currency.
     */
    private final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name() { return "pinterest-ads.create_targeted_campaign"; }
        @Override public String description() {
            return "Create a Pinterest campaign AND a targeted ad group under it (both PAUSED): objective is "
                    + "mapped from the funnel; targeting is age (age_min/age_max) + all genders. Returns "
                    + "{campaignId, adGroupId}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("name", "string", "Campaign + ad group name", false),
                    new ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily budget in account currency", false),
                    new ParameterDef("age_min", "number", "Minimum target age (default 18)", false),
                    new ParameterDef("age_max", "number", "Maximum target age (default 65)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("pinterest-ads not configured (accessToken + accountId)");
            try {
                // The campaign is created first because the ad group body needs its id.
                HttpResponse<String> cResp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(accountId, params))));
                if (cResp.statusCode() >= 400) {
                    return ToolResult.fail("Pinterest create_campaign HTTP " + cResp.statusCode() + ": " + cResp.body());
                }
                JsonNode items = MAPPER.readTree(cResp.body()).path("items");
                JsonNode first = items.isArray() && items.size() > 0 ? items.get(0) : MAPPER.createObjectNode();
                String campaignId = first.path("data").path("id").asText(first.path("id").asText(""));
                // Stops before the second call, since an ad group cannot be attached without a
                // campaign id.
                if (campaignId.isBlank()) {
                    return ToolResult.fail("Pinterest did not return a campaign id: " + cResp.body());
                }
                HttpResponse<String> gResp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/ad_groups"))
                        .POST(HttpRequest.BodyPublishers.ofString(adGroupBody(accountId, campaignId, params))));
                // Returns failure without removing the campaign created above, so a paused
                // campaign may remain with no ad group.
                if (gResp.statusCode() >= 400) {
                    return ToolResult.fail("Pinterest create_ad_group HTTP " + gResp.statusCode() + ": " + gResp.body());
                }
                JsonNode gItems = MAPPER.readTree(gResp.body()).path("items");
                JsonNode gFirst = gItems.isArray() && gItems.size() > 0 ? gItems.get(0) : MAPPER.createObjectNode();
                // Same id lookup as for the campaign; an empty ad group id is still returned as
                // success.
                String adGroupId = gFirst.path("data").path("id").asText(gFirst.path("id").asText(""));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", campaignId);
                out.put("adGroupId", adGroupId);
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Pinterest create_targeted_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * Reports spend and revenue per analytics row for a date window, feeding the insights records
     * described by its tool description.
     */
    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "pinterest-ads.roas_insights"; }
        @Override public String description() { return "Campaign spend/revenue normalised to Resonance ad-insights records {platform, spend, revenue, stage, audience} for the ROAS feedback loop."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("start_date", "string", "YYYY-MM-DD (default 7 days ago)", false),
                    new ParameterDef("end_date", "string", "YYYY-MM-DD (default today)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("pinterest-ads not configured (accessToken + accountId)");
            try {
                // Defaults use the system clock and zone: today, and seven days before it;
                // supplied dates are passed on without validation.
                String end = str(params.get("end_date"), LocalDate.now().toString());
                String start = str(params.get("start_date"), LocalDate.now().minusDays(7).toString());
                // Only three columns are requested, and granularity TOTAL asks for one total per
                // campaign rather than daily rows.
                String url = account() + "/campaigns/analytics?start_date=" + enc(start) + "&end_date=" + enc(end)
                        + "&granularity=TOTAL&columns=" + enc("SPEND_IN_MICRO_DOLLAR,TOTAL_CHECKOUT_VALUE_IN_MICRO_DOLLAR,CAMPAIGN_NAME");
                HttpResponse<String> resp = send(HttpRequest.newBuilder().uri(URI.create(url)).GET());
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("Pinterest analytics HTTP " + resp.statusCode() + ": " + resp.body());
                }
                // A body that fails to parse still succeeds here, as an empty JSON array, because
                // normalizeAnalytics logs instead of throwing.
                return ToolResult.ok(MAPPER.writeValueAsString(normalizeAnalytics(resp.body())));
            } catch (Exception e) {
                return ToolResult.fail("Pinterest roas_insights failed: " + e.getMessage());
            }
        }
    }
}
