/*
 * Turns campaign requests into Snapchat Marketing API calls and turns stats responses into flat
 * spend and revenue records. Configuration arrives through initialize, which sets the token,
 * account id, base URL and HTTP client and decides the connected flag that every tool checks
 * first. Each of the three inner tools builds a URL from account(), gets its JSON body or record
 * list from one of the static builders or normalisers, and sends it through send, which adds the
 * bearer token. Campaigns and ad squads are always created PAUSED, and budgets go out as whole
 * micro units.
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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapchat Marketing API paid-distribution plugin: CREATE campaigns
 * (POST /campaigns) and normalise spend/revenue
 * (GET /stats?breakdown=campaign) into the ROAS loop. Snap stats are in
 * MICRO currency (divide by 1e6). The REST-body and stats normalisers are
 * pure static methods.
 */
public final class SnapchatAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SnapchatAdsPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_BASE = "https://adsapi.snapchat.com/v1";

    /**
     * Funnel stage to campaign objective; any stage not listed falls back to WEB_VIEW in
     * campaignBody.
     */
    private static final Map<String, String> OBJECTIVE = Map.of(
            "awareness", "BRAND_AWARENESS", "traffic", "WEB_VIEW",
            "engagement", "ENGAGEMENT", "leads", "LEAD_GENERATION",
            "app_promotion", "APP_INSTALL", "sales", "WEB_CONVERSION");

    /**
     * Empty until initialize runs; a blank token or account id keeps connected false.
     */
    private String accessToken = "";
    private String accountId = "";
    /**
     * Replaced only by a non-blank configured value, so a blank setting keeps the current base.
     */
    private String apiBaseUrl = DEFAULT_BASE;

    /**
     * Null until initialize; tools only reach send when connected is true, and that happens only
     * after this client is built.
     */
    private HttpClient http;
    /**
     * Volatile so a shutdown on one thread is seen by tool calls running on others.
     */
    private volatile boolean connected;

    @Override public String pluginId() { return "snapchat-ads"; }
    @Override public String displayName() { return "Snapchat Ads"; }
    @Override public String description() {
        return "Create campaigns + pull normalised spend/revenue insights on Snapchat Ads for Resonance paid distribution.";
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("accessToken", "Snapchat Marketing API access token",
                    "https://developers.snap.com/api/marketing-api/Ads-API/introduction"),
            ConfigField.text("accountId", "Ad account id", "8adc3db7-..."),
            new ConfigField("apiBaseUrl", "API base URL", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // Missing keys become empty strings, so trim never sees null.
        this.accessToken = config.getOrDefault("accessToken", "").trim();
        this.accountId = config.getOrDefault("accountId", "").trim();
        String base = config.getOrDefault("apiBaseUrl", "").trim();
        // Trailing slashes are stripped because account() appends "/adaccounts/...", so "…/v1//"
        // becomes "…/v1".
        if (!base.isBlank()) this.apiBaseUrl = base.replaceAll("/+$", "");
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // Both values must be non-blank; the token is not checked against the API here, so
        // connected only means configured.
        this.connected = !accessToken.isBlank() && !accountId.isBlank();
        log.info("Snapchat Ads plugin initialised (account={}, connected={})", accountId, connected);
    }

    @Override public boolean isConnected() { return connected; }
    /**
     * Only clears the flag, so later tool calls fail fast with the not-configured message; the
     * HTTP client is left as is.
     */
    @Override public void shutdown() { connected = false; }

    /** Funnel → Snapchat optimization goal. */
    private static final Map<String, String> OPTIMIZATION = Map.of(
            "awareness", "IMPRESSIONS",
            "traffic", "SWIPES",
            "engagement", "SWIPES",
            "leads", "PIXEL_SIGNUP",
            "app_promotion", "APP_INSTALLS",
            "sales", "PIXEL_PURCHASE");

    @Override
    public List<McpTool> getTools() {
        return List.of(new CreateCampaignTool(), new CreateTargetedCampaignTool(), new RoasInsightsTool());
    }

    /** ISO country codes for a targeting request; defaults to US. */
    static List<String> countryCodes(Object raw) {
        List<String> out = new java.util.ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !o.toString().isBlank()) out.add(o.toString().trim().toLowerCase());
            }
        } else if (raw != null) {
            for (String p : raw.toString().split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) out.add(t.toLowerCase());
            }
        }
        // Keeps the geos list non-empty so the ad squad always carries at least one country.
        if (out.isEmpty()) out.add("us");
        return out;
    }

    /** Pure: POST /adsquads JSON — geo + age targeting, PAUSED, budget in micro units. */
    static String adSquadBody(String campaignId, Map<String, Object> p) {
        Map<String, Object> sq = new java.util.LinkedHashMap<>();
        sq.put("campaign_id", campaignId);
        sq.put("name", str(p.get("name"), "Resonance ad squad"));
        sq.put("type", "SNAP_ADS");
        String objective = str(p.get("objective"), "traffic").toLowerCase();
        sq.put("optimization_goal", OPTIMIZATION.getOrDefault(objective, "IMPRESSIONS"));
        sq.put("placement_v2", Map.of("config", "AUTOMATIC"));
        sq.put("billing_event", "IMPRESSION");
        sq.put("auto_bid", true);
        sq.put("status", "PAUSED");
        // daily_budget wins over budget; a missing, unparseable, zero or negative value leaves the
        // budget field out entirely.
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        // A budget of 25.5 becomes 25500000 micro units; Math.round avoids float drift such as
        // 25499999.99.
        if (budget > 0) sq.put("daily_budget_micro", Math.round(budget * 1_000_000));
        java.util.List<Map<String, Object>> geos = new java.util.ArrayList<>();
        for (String cc : countryCodes(p.get("countries"))) {
            geos.add(Map.of("country_code", cc));
        }
        Map<String, Object> demo = new java.util.LinkedHashMap<>();
        // Ages are sent as strings; asInt rounds string input ("30.6" gives 31) but truncates
        // numeric input (30.6 gives 30).
        demo.put("min_age", String.valueOf(asInt(p.get("age_min"), 18)));
        demo.put("max_age", String.valueOf(asInt(p.get("age_max"), 65)));
        Map<String, Object> targeting = new java.util.LinkedHashMap<>();
        targeting.put("geos", geos);
        targeting.put("demographics", java.util.List.of(demo));
        sq.put("targeting", targeting);
        try {
            // Wrapped as {"adsquads":[…]}, the list shape the create endpoint is sent; on a
            // serialisation failure the body becomes an empty list.
            return MAPPER.writeValueAsString(Map.of("adsquads", java.util.List.of(sq)));
        } catch (Exception e) {
            return "{\"adsquads\":[]}";
        }
    }

    /** Pure: the campaign-create JSON body. Status PAUSED, budget in micro units. */
    static String campaignBody(String accountId, Map<String, Object> p) {
        Map<String, Object> c = new java.util.LinkedHashMap<>();
        c.put("ad_account_id", accountId);
        c.put("name", str(p.get("name"), "Resonance campaign"));
        String objective = str(p.get("objective"), "traffic").toLowerCase();
        c.put("objective", OBJECTIVE.getOrDefault(objective, "WEB_VIEW"));
        c.put("status", "PAUSED");
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        if (budget > 0) c.put("daily_budget_micro", Math.round(budget * 1_000_000));
        try {
            // Serialises {"campaigns":[…]}, and the tools read the id back from the same wrapper
            // in the response.
            return MAPPER.writeValueAsString(Map.of("campaigns", java.util.List.of(c)));
        } catch (Exception e) {
            return "{\"campaigns\":[]}";
        }
    }

    /** Pure: Snap {@code total_stats[...]/timeseries_stats[...]} → normalized records (micro ÷ 1e6). */
    static List<Map<String, Object>> normalizeStats(String statsJson) {
        List<Map<String, Object>> out = new java.util.ArrayList<>();
        if (statsJson == null || statsJson.isBlank()) return out;
        try {
            JsonNode root = MAPPER.readTree(statsJson);
            // Looks for rows under total_stats, then timeseries_stats, then a bare top-level
            // array, and otherwise iterates an empty array.
            JsonNode rows = root.path("total_stats");
            if (!rows.isArray()) rows = root.path("timeseries_stats");
            if (!rows.isArray()) rows = root.isArray() ? root : MAPPER.createArrayNode();
            for (JsonNode node : rows) {
                // Rows may be wrapped in a total_stat or timeseries_stat object, and the fields
                // below are read from inside that wrapper.
                if (node.has("total_stat")) node = node.get("total_stat");
                else if (node.has("timeseries_stat")) node = node.get("timeseries_stat");
                JsonNode stats = node.path("stats");
                Map<String, Object> rec = new java.util.LinkedHashMap<>();
                rec.put("platform", "snapchat");
                rec.put("spend", microToUnits(firstNumber(stats, "spend")));
                // Revenue takes the first numeric value among the three purchase-value keys, so a
                // row with only the web value still counts; if none is numeric, revenue is 0.
                rec.put("revenue", microToUnits(firstNumber(
                        stats, "conversion_purchases_value", "conversion_purchases_value_web",
                        "conversion_purchases_value_app")));
                String name = firstText(node, "campaign_name", "name");
                // With a name of "TOFU · Gen Z · v1", stage is "TOFU" and audience is "Gen Z"; a
                // name without separators adds neither key.
                String stage = stageOf(name);
                if (stage != null) rec.put("stage", stage);
                String aud = adNameSegment(name, 1);
                if (aud != null) rec.put("audience", aud);
                out.add(rec);
            }
        } catch (Exception e) {
            log.warn("Snapchat Ads: failed to parse stats response: {}", e.toString());
        }
        return out;
    }

    /**
     * Converts to units and rounds to two decimals: 12345678 micro gives 12.345678, then 1234.5678
     * after scaling by 100, which rounds to 1235 and returns 12.35.
     */
    private static double microToUnits(double micro) {
        return Math.round((micro / 1_000_000.0) * 100.0) / 100.0;
    }

    /**
     * Only JSON number nodes count; a numeric string such as "123" is skipped, and if no key
     * matches the result is 0.
     */
    private static double firstNumber(JsonNode row, String... keys) {
        for (String k : keys) {
            if (row.path(k).isNumber()) return row.path(k).asDouble();
        }
        return 0;
    }

    /**
     * Missing or blank keys move on to the next one; the result is "" rather than null, which
     * stageOf and adNameSegment both handle.
     */
    private static String firstText(JsonNode row, String... keys) {
        for (String k : keys) {
            String v = row.path(k).asText("");
            if (!v.isBlank()) return v;
        }
        return "";
    }

    private static String stageOf(String name) {
        // The separator is space, middle dot, space; sep > 0 requires text before it, so a name
        // that starts with the separator has no stage.
        int sep = name == null ? -1 : name.indexOf(" \u00b7 ");
        return sep > 0 ? name.substring(0, sep).trim() : null;
    }

    /** Segment {@code index} of a {@code " · "}-separated name; null when absent, blank or the last segment. */
    static String adNameSegment(String name, int index) {
        if (name == null) return null;
        String[] parts = name.split(" \u00b7 ");
        return parts.length > index + 1 && !parts[index].isBlank() ? parts[index].trim() : null;
    }

    private static String str(Object v, String def) {
        // Blank strings count as absent, so an empty name or objective gets the default.
        return (v == null || String.valueOf(v).isBlank()) ? def : String.valueOf(v);
    }

    private static double asDouble(Object v, double def) {
        // Numbers are used directly; strings are parsed, and unparseable text falls back to the
        // default instead of throwing.
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? def : Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
    }

    private static int asInt(Object v, int def) {
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? def : (int) Math.round(Double.parseDouble(String.valueOf(v))); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Sets the bearer token, the JSON content type and a 20-second per-request timeout, on top of
     * the 5-second connect timeout from initialize. It throws on I/O failure or interruption, and
     * each tool catches that and returns a fail result.
     */
    private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        return http.send(
                req.header("Authorization", "Bearer " + accessToken)
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(20)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Base for every endpoint; relies on initialize having removed trailing slashes from
     * apiBaseUrl.
     */
    private String account() {
        return apiBaseUrl + "/adaccounts/" + accountId;
    }

    /**
     * Creates one PAUSED campaign and returns its id; unlike the targeted tool it does not fail
     * when the id comes back blank.
     */
    private final class CreateCampaignTool implements McpTool {
        @Override public String name() { return "snapchat-ads.create_campaign"; }

        @Override
        public String description() {
            return "Create a Snapchat Ads campaign (starts PAUSED), objective mapped from the funnel.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Campaign name", false),
                    new ParameterDef("objective", "string",
                            "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily budget in account currency", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("snapchat-ads not configured (accessToken + accountId)");
            try {
                HttpResponse<String> resp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(accountId, params))));
                // Any 4xx or 5xx status returns the raw response body in the failure message; 2xx
                // and 3xx go on to parsing.
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("Snapchat create_campaign HTTP " + resp.statusCode()
                            + ": " + resp.body());
                }
                JsonNode campaigns = MAPPER.readTree(resp.body()).path("campaigns");
                // Reads campaigns[0].campaign; an empty or missing array gives an empty object, so
                // campaignId becomes "".
                JsonNode first = campaigns.isArray() && campaigns.size() > 0
                        ? campaigns.get(0).path("campaign") : MAPPER.createObjectNode();
                Map<String, Object> out = new java.util.LinkedHashMap<>();
                out.put("campaignId", first.path("id").asText(""));
                // Status is reported from the request body, which always sets PAUSED; it is not
                // read back from the response.
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Snapchat create_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * One-call targeted launch on Snap. Snap ad SETS are "adsquads"
     * (not adsets, not ad groups): geo ({@code country_code}) and demographic
     * ({@code min_age}/{@code max_age}) targeting live in
     * {@code targeting.geos} / {@code targeting.demographics}.
     */
    private final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name() { return "snapchat-ads.create_targeted_campaign"; }

        @Override public String description() {
            return "Create a Snapchat campaign AND a targeted ad squad under it "
                    + "(both PAUSED): optimization goal is mapped from the funnel; "
                    + "targeting is geo (countries) + age (age_min/age_max). "
                    + "Returns {campaignId, adSquadId}.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Campaign + ad squad name", false),
                    new ParameterDef("objective", "string",
                            "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily budget in account currency", false),
                    new ParameterDef("countries", "string", "ISO country codes, csv (default US)", false),
                    new ParameterDef("age_min", "number", "Minimum target age (default 18)", false),
                    new ParameterDef("age_max", "number", "Maximum target age (default 65)", false));
        }

        /**
         * Makes two POSTs in order, first the campaign and then an ad squad under the returned
         * campaign id, and stops at the first failure. A campaign created by the first call is not
         * removed if the ad squad call fails.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("snapchat-ads not configured (accessToken + accountId)");
            try {
                HttpResponse<String> cResp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(accountId, params))));
                if (cResp.statusCode() >= 400) return ToolResult.fail(
                        "Snapchat create_campaign HTTP " + cResp.statusCode() + ": " + cResp.body());
                JsonNode cFirst = MAPPER.readTree(cResp.body()).path("campaigns");
                cFirst = cFirst.isArray() && cFirst.size() > 0 ? cFirst.get(0).path("campaign") : MAPPER.createObjectNode();
                String campaignId = cFirst.path("id").asText("");
                // The ad squad body needs a real campaign_id, so a 2xx reply without an id stops
                // here instead of sending an ad squad with a blank parent.
                if (campaignId.isBlank()) return ToolResult.fail("Snapchat did not return a campaign id: " + cResp.body());

                HttpResponse<String> sResp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/adsquads"))
                        .POST(HttpRequest.BodyPublishers.ofString(adSquadBody(campaignId, params))));
                if (sResp.statusCode() >= 400) return ToolResult.fail(
                        "Snapchat create_adsquad HTTP " + sResp.statusCode() + ": " + sResp.body());
                JsonNode sFirst = MAPPER.readTree(sResp.body()).path("adsquads");
                // Parsed like the campaign reply, from adsquads[0].adsquad; a missing id gives an
                // empty adSquadId but still returns ok.
                sFirst = sFirst.isArray() && sFirst.size() > 0 ? sFirst.get(0).path("adsquad") : MAPPER.createObjectNode();

                Map<String, Object> out = new java.util.LinkedHashMap<>();
                out.put("campaignId", campaignId);
                out.put("adSquadId", sFirst.path("id").asText(""));
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Snapchat create_targeted_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * Fetches campaign-level stats for the account and returns them as normalised records,
     * serialised as a JSON array.
     */
    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "snapchat-ads.roas_insights"; }
        @Override
        public String description() {
            return "Campaign spend/revenue normalised to Resonance ad-insights records {platform, spend, revenue, stage, audience} for the ROAS feedback loop.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("granularity", "string", "TOTAL|DAY (default TOTAL)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("snapchat-ads not configured (accessToken + accountId)");
            try {
                // Defaults to TOTAL; whatever is supplied is URL-encoded rather than checked
                // against TOTAL or DAY.
                String gran = str(params.get("granularity"), "TOTAL");
                String url = account() + "/stats?granularity=" + URLEncoder.encode(gran, StandardCharsets.UTF_8)
                        + "&fields=spend,conversion_purchases_value&breakdown=campaign";
                HttpResponse<String> resp = send(HttpRequest.newBuilder().uri(URI.create(url)).GET());
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("Snapchat stats HTTP " + resp.statusCode() + ": " + resp.body());
                }
                // A 2xx body that cannot be parsed still returns ok with an empty array, because
                // normalizeStats logs parse errors instead of throwing.
                return ToolResult.ok(MAPPER.writeValueAsString(normalizeStats(resp.body())));
            } catch (Exception e) {
                return ToolResult.fail("Snapchat roas_insights failed: " + e.getMessage());
            }
        }
    }
}
