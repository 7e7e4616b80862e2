/*
 * Drives the TikTok Marketing API for one advertiser: creating campaigns and ad groups, changing
 * ad-group budgets, pausing ads and reading campaign spend and revenue. Every request goes through
 * call, which sends the access token header, turns TikTok's in-body error codes into exceptions
 * and returns only the data node. createCampaign is shared by the two create tools. ageGroups and
 * nameSegments are pure helpers used to build ad-group targeting and to label insight rows.
 * Everything the tools create starts disabled, and initialize must run first to set the token,
 * advertiser id, base URL and client.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link McpPlugin} wrapping the TikTok Marketing API (v1.3) for Resonance paid distribution:
 * campaigns and ad groups (created disabled), ad-group daily budgets, pausing ads, and spend /
 * revenue insights normalised to Resonance ad-insights records.
 */
public final class TikTokAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(TikTokAdsPlugin.class);
    private static final String DEFAULT_BASE = "https://business-api.tiktok.com/open_api/v1.3";

    /** Resonance funnel stage → TikTok objective. */
    private static final Map<String, String> OBJECTIVE = Map.of(
            "awareness", "REACH",
            "traffic", "TRAFFIC",
            "engagement", "ENGAGEMENT",
            "leads", "LEAD_GENERATION",
            "app_promotion", "APP_PROMOTION",
            "sales", "WEB_CONVERSIONS");

    /** TikTok age groups: label, lowest age, highest age. */
    private static final String[][] AGE_GROUPS = {
            {"AGE_13_17", "13", "17"}, {"AGE_18_24", "18", "24"}, {"AGE_25_34", "25", "34"},
            {"AGE_35_44", "35", "44"}, {"AGE_45_54", "45", "54"}, {"AGE_55_100", "55", "100"}};

    /**
     * Non-null only between initialize and shutdown, which isConnected relies on.
     */
    private HttpClient client;
    private String accessToken;
    /**
     * Every request body or query names this advertiser, so one plugin instance works on one
     * account.
     */
    private String advertiserId;
    private String baseUrl;

    @Override public String pluginId()    { return "tiktok-ads"; }
    @Override public String displayName() { return "TikTok Ads"; }
    @Override public String description() {
        return "Create campaigns and ad groups, adjust daily budgets, pause ads and pull normalised spend/revenue "
                + "insights on TikTok Ads for Resonance paid distribution.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("access_token", "Marketing API access token",
                        "https://business-api.tiktok.com/portal/docs"),
                ConfigField.text("advertiser_id", "Advertiser id", "7012345678901234567"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.accessToken = PluginHttp.require(config, "access_token");
        this.advertiserId = PluginHttp.require(config, "advertiser_id");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        this.client = PluginHttp.newClient();
        log.info("TikTok Ads plugin initialized (advertiser={})", advertiserId);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new CreateCampaignTool(), new CreateTargetedCampaignTool(), new ListAdSetsTool(),
                new SetDailyBudgetTool(), new PauseAdTool(), new RoasInsightsTool());
    }

    @Override
    public void shutdown() {
        client = null;
        log.info("TikTok Ads plugin shut down");
    }

    // ---- Helpers --------------------------------------------------------

    /** Calls the API; TikTok answers HTTP 200 with a non-zero {@code code} on errors. Returns {@code data}. */
    private JsonNode call(String method, String path, Object body) throws Exception {
        // The token goes in an Access-Token header rather than in Authorization.
        JsonNode n = PluginHttp.tree(PluginHttp.send(client, PluginHttp.json(method, baseUrl + path, body)
                .header("Access-Token", accessToken).build(), "TikTok Ads"));
        // A missing code reads as 0 and counts as success; any non-zero code raises an exception
        // carrying the code and message.
        if (n.path("code").asInt(0) != 0) {
            throw new RuntimeException("TikTok Ads error " + n.path("code").asInt() + ": " + n.path("message").asText());
        }
        // When the response has no data field, path returns a missing node, so callers' later
        // path(...).asText("") calls yield empty strings instead of throwing.
        return n.path("data");
    }

    /** The TikTok age groups overlapping {@code [min,max]}; all adult groups when none does. */
    static List<String> ageGroups(int min, int max) {
        List<String> out = new ArrayList<>();
        for (String[] g : AGE_GROUPS) {
            // A group is kept when its range overlaps [min,max]: its top age reaches min and its
            // bottom age does not exceed max. For example 20..30 gives AGE_18_24 and AGE_25_34,
            // and the defaults 18..65 give the five adult groups.
            if (Integer.parseInt(g[2]) >= min && Integer.parseInt(g[1]) <= max) out.add(g[0]);
        }
        // When nothing overlaps, as with 10..12 or a reversed range like 60..20, every adult group
        // is used and AGE_13_17 is left out.
        if (out.isEmpty()) out.addAll(List.of("AGE_18_24", "AGE_25_34", "AGE_35_44", "AGE_45_54", "AGE_55_100"));
        return out;
    }

    private String createCampaign(Map<String, Object> p) throws Exception {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("advertiser_id", advertiserId);
        // An empty name gets a fixed default name.
        c.put("campaign_name", PluginHttp.str(p, "name").isEmpty() ? "Resonance campaign" : PluginHttp.str(p, "name"));
        // The objective is lowercased before lookup, and unknown or empty values map to TRAFFIC,
        // so "Sales" gives WEB_CONVERSIONS and "video" gives TRAFFIC.
        c.put("objective_type", OBJECTIVE.getOrDefault(PluginHttp.str(p, "objective").toLowerCase(), "TRAFFIC"));
        double budget = PluginHttp.doubleParam(p, "budget", 0);
        // A positive budget sets a daily budget; a zero, negative or absent budget selects the
        // infinite budget mode and sends no budget value.
        if (budget > 0) {
            c.put("budget_mode", "BUDGET_MODE_DAY");
            c.put("budget", budget);
        } else {
            c.put("budget_mode", "BUDGET_MODE_INFINITE");
        }
        // Campaigns are created disabled, so nothing here starts delivery.
        c.put("operation_status", "DISABLE");
        String id = call("POST", "/campaign/create/", c).path("campaign_id").asText("");
        // A missing campaign_id is treated as failure, so the caller never gets an empty id.
        if (id.isEmpty()) throw new RuntimeException("TikTok Ads returned no campaign_id");
        return id;
    }

    /**
     * Base parameters of create_campaign, which create_targeted_campaign extends with targeting
     * fields.
     */
    private static final List<McpTool.ParameterDef> CAMPAIGN_PARAMS = List.of(
            new McpTool.ParameterDef("name", "string", "Campaign name", false),
            new McpTool.ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
            new McpTool.ParameterDef("budget", "number", "Daily budget in account currency", false));

    // ---- Tools ----------------------------------------------------------

    private final class CreateCampaignTool implements McpTool {
        /**
         * Returns the new id together with DISABLE, the status the campaign was created with.
         */
        @Override public String name() { return "tiktok-ads.create_campaign"; }
        @Override public String description() { return "Create a TikTok Ads campaign (disabled), objective mapped from the funnel stage."; }
        @Override public List<ParameterDef> parameters() { return CAMPAIGN_PARAMS; }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                return PluginHttp.okJson(Map.of("campaignId", createCampaign(params), "status", "DISABLE"));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name() { return "tiktok-ads.create_targeted_campaign"; }
        @Override public String description() {
            return "Create a campaign AND an ad group under it (both disabled) targeting an age range and all genders. "
                    + "budget is the ad group's daily budget. Returns {campaignId, adGroupId}.";
        }
        @Override public List<ParameterDef> parameters() {
            List<ParameterDef> p = new ArrayList<>(CAMPAIGN_PARAMS);
            p.add(new ParameterDef("age_min", "number", "Minimum target age (default 18)", false));
            p.add(new ParameterDef("age_max", "number", "Maximum target age (default 65)", false));
            p.add(new ParameterDef("location_ids", "array", "TikTok location ids to target", false));
            return p;
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // The campaign gets a copy of the arguments without budget, so it is created in
                // infinite budget mode and the budget applies to the ad group alone.
                Map<String, Object> campaignParams = new LinkedHashMap<>(params);
                campaignParams.remove("budget");
                // An error after this point leaves the campaign already created, while the failure
                // result does not include its id.
                String campaignId = createCampaign(campaignParams);
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("advertiser_id", advertiserId);
                g.put("campaign_id", campaignId);
                // The ad group reuses the given name, with its own default when none is given.
                g.put("adgroup_name", PluginHttp.str(params, "name").isEmpty() ? "Resonance ad group" : PluginHttp.str(params, "name"));
                g.put("placement_type", "PLACEMENT_TYPE_AUTOMATIC");
                // location_ids are forwarded only when given as a non-empty list; any other type
                // is ignored.
                if (params.get("location_ids") instanceof List<?> loc && !loc.isEmpty()) g.put("location_ids", loc);
                // Age bounds default to 18 and 65 and pass through ageGroups, so the targeting
                // always holds at least one group.
                g.put("age_groups", ageGroups(PluginHttp.intParam(params, "age_min", 18), PluginHttp.intParam(params, "age_max", 65)));
                g.put("gender", "GENDER_UNLIMITED");
                g.put("budget_mode", "BUDGET_MODE_DAY");
                // The ad-group budget defaults to 20 and is raised to at least 1; for example 0.5
                // or 0 becomes 1.
                g.put("budget", Math.max(PluginHttp.doubleParam(params, "budget", 20), 1));
                g.put("schedule_type", "SCHEDULE_FROM_NOW");
                // The start time is the current UTC time in yyyy-MM-dd HH:mm:ss form, matching the
                // from-now schedule type.
                g.put("schedule_start_time", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                g.put("optimization_goal", "CLICK");
                g.put("billing_event", "CPC");
                g.put("bid_type", "BID_TYPE_NO_BID");
                g.put("operation_status", "DISABLE");
                // adgroup_id is returned as received, as an empty string when the response lacks
                // it.
                String adGroupId = call("POST", "/adgroup/create/", g).path("adgroup_id").asText("");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", campaignId);
                out.put("adGroupId", adGroupId);
                out.put("status", "DISABLE");
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListAdSetsTool implements McpTool {
        @Override public String name() { return "tiktok-ads.list_ad_sets"; }
        @Override public String description() { return "List the advertiser's ad groups: {adsets:[{id, name, campaignId, budget, status}]}."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("campaign_id", "string", "Only ad groups of this campaign", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Requests one page of up to 100 ad groups; further pages are not fetched.
                String path = "/adgroup/get/?page_size=100&advertiser_id=" + PluginHttp.enc(advertiserId);
                String campaign = PluginHttp.str(params, "campaign_id");
                if (!campaign.isEmpty()) {
                    // The filter is the JSON object {"campaign_ids":[id]}, serialised and then
                    // URL-encoded into the query string.
                    path += "&filtering=" + PluginHttp.enc(PluginHttp.MAPPER.writeValueAsString(Map.of("campaign_ids", List.of(campaign))));
                }
                List<Map<String, Object>> out = new ArrayList<>();
                for (JsonNode g : call("GET", path, null).path("list")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", g.path("adgroup_id").asText());
                    m.put("name", g.path("adgroup_name").asText(""));
                    m.put("campaignId", g.path("campaign_id").asText(""));
                    // Missing fields read as empty strings or 0 rather than failing the listing.
                    m.put("budget", g.path("budget").asDouble(0));
                    m.put("status", g.path("operation_status").asText(""));
                    out.add(m);
                }
                return PluginHttp.okJson(Map.of("adsets", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class SetDailyBudgetTool implements McpTool {
        @Override public String name() { return "tiktok-ads.set_daily_budget"; }
        @Override public String description() { return "Set an ad group's daily budget (account currency)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("adset_id", "string", "Ad group id", true),
                    new ParameterDef("daily_budget_cad", "number", "New daily budget", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "adset_id");
            // daily_budget_cad is read first, then daily_budget as a fallback, then 0; so a call
            // with only daily_budget 15 sets 15.
            double budget = PluginHttp.doubleParam(params, "daily_budget_cad", PluginHttp.doubleParam(params, "daily_budget", 0));
            // Zero or negative budgets are refused before any request.
            if (id.isEmpty() || budget <= 0) return ToolResult.fail("adset_id and a positive daily_budget_cad are required");
            try {
                // The update body takes a list of per-ad-group budgets; this sends a list of one.
                call("POST", "/adgroup/budget/update/", Map.of("advertiser_id", advertiserId,
                        "budget", List.of(Map.of("adgroup_id", id, "budget", budget))));
                return PluginHttp.okJson(Map.of("adsetId", id, "dailyBudget", budget));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class PauseAdTool implements McpTool {
        @Override public String name() { return "tiktok-ads.pause_ad"; }
        @Override public String description() { return "Pause (disable) one ad."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("ad_id", "string", "Ad id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "ad_id");
            if (id.isEmpty()) return ToolResult.fail("ad_id is required");
            try {
                // Sends DISABLE for a single ad, addressed by ad id rather than by ad group.
                call("POST", "/ad/status/update/", Map.of("advertiser_id", advertiserId,
                        "ad_ids", List.of(id), "operation_status", "DISABLE"));
                return PluginHttp.okJson(Map.of("adId", id, "status", "DISABLE"));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    /** Stage (first " · " segment) and audience (second, when a third follows) of a campaign name. */
    static void nameSegments(String name, Map<String, Object> rec) {
        // Splits on space, middle dot, space. For example "awareness · students · v2" gives stage
        // awareness and audience students, "awareness · students" gives only a stage, and a name
        // without the separator adds neither key.
        if (name == null) return;
        String[] parts = name.split(" \u00b7 ");
        if (parts.length > 1 && !parts[0].isBlank()) rec.put("stage", parts[0].trim());
        if (parts.length > 2 && !parts[1].isBlank()) rec.put("audience", parts[1].trim());
    }

    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "tiktok-ads.roas_insights"; }
        @Override public String description() {
            return "Campaign spend/revenue normalised to Resonance ad-insights records {platform, spend, revenue, stage, audience}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("start_date", "string", "YYYY-MM-DD (default 7 days ago)", false),
                    new ParameterDef("end_date", "string", "YYYY-MM-DD (default today)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String end = PluginHttp.str(params, "end_date");
            String start = PluginHttp.str(params, "start_date");
            // Default dates use the system default time zone: end is today and start is seven days
            // before it.
            if (end.isEmpty()) end = LocalDate.now().toString();
            if (start.isEmpty()) start = LocalDate.now().minusDays(7).toString();
            try {
                // Requests one page of up to 200 campaign rows, broken down by campaign_id, with
                // name, spend and purchase value as metrics; the JSON arrays are URL-encoded into
                // the query.
                String path = "/report/integrated/get/?report_type=BASIC&data_level=AUCTION_CAMPAIGN&page_size=200"
                        + "&advertiser_id=" + PluginHttp.enc(advertiserId)
                        + "&start_date=" + PluginHttp.enc(start) + "&end_date=" + PluginHttp.enc(end)
                        + "&dimensions=" + PluginHttp.enc("[\"campaign_id\"]")
                        + "&metrics=" + PluginHttp.enc("[\"campaign_name\",\"spend\",\"total_purchase_value\"]");
                List<Map<String, Object>> out = new ArrayList<>();
                for (JsonNode row : call("GET", path, null).path("list")) {
                    JsonNode m = row.path("metrics");
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("platform", "tiktok");
                    // Amounts are rounded to cents: a spend of 12.345 becomes Math.round(1234.5) /
                    // 100.0 = 12.35, and missing metrics give 0.0.
                    rec.put("spend", Math.round(m.path("spend").asDouble(0) * 100) / 100.0);
                    rec.put("revenue", Math.round(m.path("total_purchase_value").asDouble(0) * 100) / 100.0);
                    // The stage and audience keys appear only when the campaign name follows the
                    // separator pattern.
                    nameSegments(m.path("campaign_name").asText(""), rec);
                    out.add(rec);
                }
                // Returns a bare JSON list of records, not an object wrapping them.
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
