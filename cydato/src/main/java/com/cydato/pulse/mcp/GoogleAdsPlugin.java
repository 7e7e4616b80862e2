/*
 * Drives one Google Ads customer account over the REST API. It creates campaigns with a fresh
 * daily budget, creates a campaign plus an age-targeted ad group, lists ad groups, changes the
 * budget behind an ad group, pauses ads, and reads spend and conversion value per campaign.
 * initialize builds an OAuth token source that refreshes through a refresh token. call posts JSON
 * to the customer's path with the bearer token, the developer token and an optional manager
 * header. On top of call, search runs GAQL queries and mutate sends one operation and returns the
 * created resource name. Campaigns, ad groups and paused ads all end up with status PAUSED.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link McpPlugin} wrapping the Google Ads API (REST) for Resonance paid distribution:
 * campaigns with their daily budget, age-targeted ad groups (all created PAUSED), budget
 * changes, pausing ads, and spend / conversion-value insights normalised to Resonance
 * ad-insights records. Signs in with an OAuth2 refresh token and a developer token.
 */
public final class GoogleAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GoogleAdsPlugin.class);
    private static final String DEFAULT_BASE = "https://googleads.googleapis.com/v21";
    private static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";

    /** Resonance funnel stage → advertising channel. */
    private static final Map<String, String> CHANNEL = Map.of(
            "awareness", "DISPLAY",
            "engagement", "DISPLAY",
            "traffic", "SEARCH",
            "leads", "SEARCH",
            "app_promotion", "SEARCH",
            "sales", "SEARCH");

    /** Google Ads age ranges: type, lowest age, highest age. */
    private static final String[][] AGE_RANGES = {
            {"AGE_RANGE_18_24", "18", "24"}, {"AGE_RANGE_25_34", "25", "34"}, {"AGE_RANGE_35_44", "35", "44"},
            {"AGE_RANGE_45_54", "45", "54"}, {"AGE_RANGE_55_64", "55", "64"}, {"AGE_RANGE_65_UP", "65", "120"}};

    private HttpClient client;
    private OAuthTokenSource tokens;
    private String developerToken;
    private String customerId;
    /**
     * Empty when no manager id is configured, and then call omits the login-customer-id header.
     */
    private String loginCustomerId;
    private String baseUrl;

    @Override public String pluginId()    { return "google-ads"; }
    @Override public String displayName() { return "Google Ads"; }
    @Override public String description() {
        return "Create campaigns and ad groups, adjust daily budgets, pause ads and pull normalised spend/revenue "
                + "insights on Google Ads for Resonance paid distribution.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("developer_token", "Developer token",
                        "https://developers.google.com/google-ads/api/docs/get-started/dev-token"),
                ConfigField.text("client_id", "OAuth2 client id", "….apps.googleusercontent.com"),
                ConfigField.password("client_secret", "OAuth2 client secret"),
                ConfigField.password("oauth_refresh_token", "OAuth2 refresh token",
                        "https://developers.google.com/google-ads/api/docs/oauth/overview"),
                ConfigField.text("customer_id", "Customer id (no dashes)", "1234567890"),
                new ConfigField("login_customer_id", "Manager (MCC) customer id (optional)", "text", false, ""),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE),
                new ConfigField("tokenUrl", "OAuth token URL (optional)", "text", false, DEFAULT_TOKEN_URL));
    }

    @Override
    public void initialize(Map<String, String> config) {
        this.developerToken = PluginHttp.require(config, "developer_token");
        String clientId = PluginHttp.require(config, "client_id");
        String clientSecret = PluginHttp.require(config, "client_secret");
        String refreshToken = PluginHttp.require(config, "oauth_refresh_token");
        // Dashes are stripped, e.g. "123-456-7890" → "1234567890", because the id becomes part of
        // every request path.
        this.customerId = PluginHttp.require(config, "customer_id").replace("-", "");
        this.loginCustomerId = config.getOrDefault("login_customer_id", "").trim().replace("-", "");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        String tokenUrl = PluginHttp.baseUrl(config, "tokenUrl", DEFAULT_TOKEN_URL);
        HttpClient c = PluginHttp.newClient();
        // The initial token has no access token and an expiry of 0, and carries only the refresh
        // token. The lambda below obtains new access tokens from it.
        this.tokens = new OAuthTokenSource(new OAuthTokenSource.Token("", 0L, refreshToken), rt -> {
            // Client id, secret and refresh token are URL-encoded into a form body for the token
            // endpoint.
            String form = "grant_type=refresh_token&client_id=" + PluginHttp.enc(clientId)
                    + "&client_secret=" + PluginHttp.enc(clientSecret) + "&refresh_token=" + PluginHttp.enc(rt);
            JsonNode n = PluginHttp.tree(PluginHttp.send(c, HttpRequest.newBuilder().uri(URI.create(tokenUrl))
                    .timeout(PluginHttp.TIMEOUT).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), "Google OAuth"));
            // A reply without access_token throws, so a failed refresh is not cached as an empty
            // token.
            String access = n.path("access_token").asText("");
            if (access.isEmpty()) throw new RuntimeException("Google OAuth returned no access_token");
            // Expiry is now plus expires_in seconds times 1000, with 3600 s when the field is
            // absent. For example, expires_in 3599 gives now + 3,599,000 ms. The same refresh
            // token is carried forward.
            return new OAuthTokenSource.Token(access,
                    System.currentTimeMillis() + n.path("expires_in").asLong(3600) * 1000L, rt);
        }, 5 * 60_000L);
        // The client is stored last, so isConnected stays false if any required config value is
        // missing.
        this.client = c;
        log.info("Google Ads plugin initialized (customer={})", customerId);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new CreateCampaignTool(), new CreateTargetedCampaignTool(), new ListAdSetsTool(),
                new SetDailyBudgetTool(), new PauseAdTool(), new RoasInsightsTool());
    }

    @Override
    public void shutdown() {
        client = null;
        tokens = null;
        log.info("Google Ads plugin shut down");
    }

    // ---- Helpers --------------------------------------------------------

    private JsonNode call(String path, Object body) throws Exception {
        // Every request, queries included, is a POST under customers/<customerId>.
        HttpRequest.Builder b = PluginHttp.json("POST", baseUrl + "/customers/" + customerId + path, body)
                .header("Authorization", "Bearer " + tokens.token())
                .header("developer-token", developerToken);
        if (!loginCustomerId.isEmpty()) b.header("login-customer-id", loginCustomerId);
        return PluginHttp.tree(PluginHttp.send(client, b.build(), "Google Ads"));
    }

    /**
     * Returns the results array. When it is absent, iterating the missing node yields no rows.
     */
    private JsonNode search(String gaql) throws Exception {
        return call("/googleAds:search", Map.of("query", gaql)).path("results");
    }

    /** Resource name created by a single-operation mutate. */
    private String mutate(String resource, Map<String, Object> operation) throws Exception {
        return call("/" + resource + ":mutate", Map.of("operations", List.of(operation)))
                .path("results").path(0).path("resourceName").asText("");
    }

    /**
     * E.g. "customers/123/campaigns/456" → "456".
     */
    private static String idOf(String resourceName) {
        return resourceName.substring(resourceName.lastIndexOf('/') + 1);
    }

    /** Only digits (and the '~' of composite ids) may enter a GAQL query. */
    private static String numeric(String v, String what) {
        if (!v.matches("\\d+")) throw new IllegalArgumentException(what + " must be numeric: " + v);
        return v;
    }

    /**
     * Keeps each range that overlaps [min, max], meaning its top is ≥ min and its bottom is ≤ max.
     * For min 30 and max 50 this keeps 25_34, 35_44 and 45_54. The defaults 18..65 keep all six.
     * If nothing overlaps, e.g. min 130, the 18–24 range is returned so the list is never empty.
     */
    static List<String> ageRanges(int min, int max) {
        List<String> out = new ArrayList<>();
        for (String[] r : AGE_RANGES) {
            if (Integer.parseInt(r[2]) >= min && Integer.parseInt(r[1]) <= max) out.add(r[0]);
        }
        if (out.isEmpty()) out.add("AGE_RANGE_18_24");
        return out;
    }

    /** Creates the daily budget and the PAUSED campaign; returns {campaign resource, channel}. */
    private String[] createCampaign(Map<String, Object> p) throws Exception {
        String name = PluginHttp.str(p, "name").isEmpty() ? "Resonance campaign" : PluginHttp.str(p, "name");
        // The budget has a floor of 1 and a default of 10, and is sent in micros: 12.5 →
        // 12,500,000.
        double budget = Math.max(PluginHttp.doubleParam(p, "budget", 10), 1);
        // The budget is created first because the campaign references its resource name. Appending
        // the current millis gives repeated campaigns of the same name distinct budget names.
        String budgetRn = mutate("campaignBudgets", Map.of("create", Map.of(
                "name", name + " budget " + System.currentTimeMillis(),
                "amountMicros", String.valueOf(Math.round(budget * 1_000_000)),
                "deliveryMethod", "STANDARD", "explicitlyShared", false)));
        String channel = CHANNEL.getOrDefault(PluginHttp.str(p, "objective").toLowerCase(), "SEARCH");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name);
        c.put("status", "PAUSED");
        c.put("advertisingChannelType", channel);
        c.put("campaignBudget", budgetRn);
        c.put("manualCpc", Map.of());
        c.put("containsEuPoliticalAdvertising", "DOES_NOT_CONTAIN_EU_POLITICAL_ADVERTISING");
        // Network settings are added only for search campaigns.
        if ("SEARCH".equals(channel)) {
            c.put("networkSettings", Map.of("targetGoogleSearch", true, "targetSearchNetwork", true));
        }
        String campaignRn = mutate("campaigns", Map.of("create", c));
        // An empty resource name throws, so the tools report a failure instead of returning an
        // empty campaign id.
        if (campaignRn.isEmpty()) throw new RuntimeException("Google Ads returned no campaign resource name");
        return new String[]{campaignRn, channel};
    }

    private static final List<McpTool.ParameterDef> CAMPAIGN_PARAMS = List.of(
            new McpTool.ParameterDef("name", "string", "Campaign name", false),
            new McpTool.ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
            new McpTool.ParameterDef("budget", "number", "Daily budget in account currency (default 10)", false));

    // ---- Tools ----------------------------------------------------------

    private final class CreateCampaignTool implements McpTool {
        @Override public String name() { return "google-ads.create_campaign"; }
        @Override public String description() { return "Create a Google Ads campaign (PAUSED) with its daily budget."; }
        @Override public List<ParameterDef> parameters() { return CAMPAIGN_PARAMS; }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String[] c = createCampaign(params);
                return PluginHttp.okJson(Map.of("campaignId", idOf(c[0]), "channel", c[1], "status", "PAUSED"));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name() { return "google-ads.create_targeted_campaign"; }
        @Override public String description() {
            return "Create a campaign AND an ad group under it (both PAUSED) targeting an age range. "
                    + "Returns {campaignId, adGroupId}.";
        }
        @Override public List<ParameterDef> parameters() {
            // Copied into an ArrayList because CAMPAIGN_PARAMS is an immutable List.of.
            List<ParameterDef> p = new ArrayList<>(CAMPAIGN_PARAMS);
            p.add(new ParameterDef("age_min", "number", "Minimum target age (default 18)", false));
            p.add(new ParameterDef("age_max", "number", "Maximum target age (default 65)", false));
            return p;
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String[] c = createCampaign(params);
                // The ad group reuses the campaign's name when one is given.
                String name = PluginHttp.str(params, "name").isEmpty() ? "Resonance ad group" : PluginHttp.str(params, "name");
                // The ad group type follows the campaign channel: SEARCH_STANDARD for search,
                // DISPLAY_STANDARD otherwise.
                String adGroupRn = mutate("adGroups", Map.of("create", Map.of("name", name, "campaign", c[0],
                        "status", "PAUSED", "type", "SEARCH".equals(c[1]) ? "SEARCH_STANDARD" : "DISPLAY_STANDARD")));
                List<String> allowed = ageRanges(PluginHttp.intParam(params, "age_min", 18), PluginHttp.intParam(params, "age_max", 65));
                List<Map<String, Object>> ops = new ArrayList<>();
                // Targeting is expressed by exclusion: each age range outside the allowed set gets
                // a negative criterion. For example, 25..40 excludes 18_24, 45_54, 55_64 and
                // 65_UP.
                for (String[] r : AGE_RANGES) {
                    if (allowed.contains(r[0])) continue;
                    ops.add(Map.of("create", Map.of("adGroup", adGroupRn, "negative", true, "ageRange", Map.of("type", r[0]))));
                }
                // All exclusions go out in one mutate. It is skipped when every range is allowed,
                // as with the defaults.
                if (!ops.isEmpty()) call("/adGroupCriteria:mutate", Map.of("operations", ops));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", idOf(c[0]));
                out.put("adGroupId", idOf(adGroupRn));
                out.put("status", "PAUSED");
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListAdSetsTool implements McpTool {
        @Override public String name() { return "google-ads.list_ad_sets"; }
        @Override public String description() { return "List the account's ad groups: {adsets:[{id, name, campaignId, status}]}."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                List<Map<String, Object>> out = new ArrayList<>();
                // Removed ad groups are filtered out. Each row becomes {id, name, campaignId,
                // status}.
                for (JsonNode r : search("SELECT ad_group.id, ad_group.name, ad_group.status, campaign.id "
                        + "FROM ad_group WHERE ad_group.status != 'REMOVED'")) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", r.path("adGroup").path("id").asText());
                    m.put("name", r.path("adGroup").path("name").asText(""));
                    m.put("campaignId", r.path("campaign").path("id").asText(""));
                    m.put("status", r.path("adGroup").path("status").asText(""));
                    out.add(m);
                }
                return PluginHttp.okJson(Map.of("adsets", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class SetDailyBudgetTool implements McpTool {
        @Override public String name() { return "google-ads.set_daily_budget"; }
        @Override public String description() {
            return "Set the daily budget behind an ad group (Google budgets belong to the ad group's campaign).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("adset_id", "string", "Ad group id", true),
                    new ParameterDef("daily_budget_cad", "number", "New daily budget in account currency", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // daily_budget_cad is read first, then daily_budget, and 0 when neither is present.
            double budget = PluginHttp.doubleParam(params, "daily_budget_cad", PluginHttp.doubleParam(params, "daily_budget", 0));
            try {
                // The id is validated inside the try, so a non-numeric id comes back as a failed
                // result.
                String id = numeric(PluginHttp.str(params, "adset_id"), "adset_id");
                if (budget <= 0) return ToolResult.fail("a positive daily_budget_cad is required");
                // Budgets belong to campaigns, so the budget resource is found through the ad
                // group's campaign.
                JsonNode rows = search("SELECT campaign.campaign_budget FROM ad_group WHERE ad_group.id = " + id);
                String budgetRn = rows.path(0).path("campaign").path("campaignBudget").asText("");
                if (budgetRn.isEmpty()) return ToolResult.fail("No budget found for ad group " + id);
                // The update mask limits the change to amount_micros. For example, 25.0 becomes
                // "25000000".
                mutate("campaignBudgets", Map.of("updateMask", "amount_micros", "update",
                        Map.of("resourceName", budgetRn, "amountMicros", String.valueOf(Math.round(budget * 1_000_000)))));
                return PluginHttp.okJson(Map.of("adsetId", id, "dailyBudget", budget));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class PauseAdTool implements McpTool {
        @Override public String name() { return "google-ads.pause_ad"; }
        @Override public String description() { return "Pause one ad (ad id, or adGroupId~adId)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("ad_id", "string", "Ad id or adGroupId~adId", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String adId = PluginHttp.str(params, "ad_id");
            try {
                String rn;
                // A composite "adGroupId~adId" forms the resource name directly. A plain numeric
                // id is first looked up with a query.
                if (adId.matches("\\d+~\\d+")) {
                    rn = "customers/" + customerId + "/adGroupAds/" + adId;
                } else {
                    rn = search("SELECT ad_group_ad.resource_name FROM ad_group_ad WHERE ad_group_ad.ad.id = "
                            + numeric(adId, "ad_id")).path(0).path("adGroupAd").path("resourceName").asText("");
                    if (rn.isEmpty()) return ToolResult.fail("Ad not found: " + adId);
                }
                // Only the status field is updated, to PAUSED.
                mutate("adGroupAds", Map.of("updateMask", "status", "update", Map.of("resourceName", rn, "status", "PAUSED")));
                return PluginHttp.okJson(Map.of("adId", adId, "status", "PAUSED"));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "google-ads.roas_insights"; }
        @Override public String description() {
            return "Campaign spend/conversion value normalised to Resonance ad-insights records {platform, spend, revenue, stage, audience}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("start_date", "string", "YYYY-MM-DD (default 7 days ago)", false),
                    new ParameterDef("end_date", "string", "YYYY-MM-DD (default today)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String end = PluginHttp.str(params, "end_date");
                String start = PluginHttp.str(params, "start_date");
                // LocalDate.parse accepts only ISO YYYY-MM-DD and rewrites the value, so only
                // well-formed dates reach the query text. A malformed date throws
                // DateTimeParseException and becomes a failure. The defaults span the seven days
                // up to today.
                end = end.isEmpty() ? LocalDate.now().toString() : LocalDate.parse(end).toString();
                start = start.isEmpty() ? LocalDate.now().minusDays(7).toString() : LocalDate.parse(start).toString();
                List<Map<String, Object>> out = new ArrayList<>();
                for (JsonNode r : search("SELECT campaign.name, metrics.cost_micros, metrics.conversions_value FROM campaign "
                        + "WHERE segments.date BETWEEN '" + start + "' AND '" + end + "'")) {
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("platform", "google");
                    // Micros become currency rounded to cents: 12,345,678 micros → 1234.5678 →
                    // 1235 → 12.35.
                    rec.put("spend", Math.round(r.path("metrics").path("costMicros").asDouble(0) / 10_000.0) / 100.0);
                    // Conversion value is rounded to two decimals, e.g. 3.14159 → 314.159 → 314 →
                    // 3.14.
                    rec.put("revenue", Math.round(r.path("metrics").path("conversionsValue").asDouble(0) * 100) / 100.0);
                    // The remaining record fields are left to a static helper of another plugin,
                    // which receives the campaign name and this record.
                    TikTokAdsPlugin.nameSegments(r.path("campaign").path("name").asText(""), rec);
                    out.add(rec);
                }
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
