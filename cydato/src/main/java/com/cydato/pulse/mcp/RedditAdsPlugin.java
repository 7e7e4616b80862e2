/*
 * Exposes two tools over an account-scoped Reddit Ads REST API: one creates a campaign, the other
 * pulls a report and reshapes its rows into spend and revenue records. initialize stores the
 * token, account id and base URL, builds the HttpClient and sets the connected flag that both
 * tools check before calling out; shutdown only clears that flag. Requests go through send, which
 * adds bearer auth, the JSON content type and a 20-second timeout, against URLs built by
 * account(). The static helpers campaignBody and normalizeReports build the requests and parse the
 * responses without touching the network.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reddit Ads MCP plugin — thin tools over the Reddit Ads API v3 (account-scoped
 * REST, OAuth bearer). Creates campaigns and returns spend/revenue as normalised
 * records for the Resonance ROAS feedback loop.
 */
public final class RedditAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(RedditAdsPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DEFAULT_BASE = "https://ads-api.reddit.com/api/v3";

    /** funnel objective -> Reddit Ads objective. */
    private static final Map<String, String> OBJECTIVE = Map.of(
            "awareness", "IMPRESSIONS", "traffic", "CLICKS", "engagement", "CLICKS",
            "leads", "LEAD_GENERATION", "app_promotion", "APP_INSTALLS", "sales", "CONVERSIONS");

    private String accessToken = "";
    private String accountId = "";
    private String apiBaseUrl = DEFAULT_BASE;
    private HttpClient http;
    /**
     * Volatile so a shutdown on one thread is seen by tool calls on another; set true only when
     * both token and account id were non-blank at initialize.
     */
    private volatile boolean connected;

    @Override public String pluginId() { return "reddit-ads"; }
    @Override public String displayName() { return "Reddit Ads"; }
    @Override public String description() {
        return "Create campaigns + pull normalised spend/revenue insights on Reddit Ads for Resonance paid distribution.";
    }

    @Override public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessToken", "Reddit Ads OAuth access token", "https://ads-api.reddit.com/docs/"),
                ConfigField.text("accountId", "Ad account id", "t2_abc123 / a2_…"),
                new ConfigField("apiBaseUrl", "API base URL", "text", false, DEFAULT_BASE));
    }

    @Override public void initialize(Map<String, String> config) {
        accessToken = config.getOrDefault("accessToken", "").trim();
        accountId = config.getOrDefault("accountId", "").trim();
        String base = config.getOrDefault("apiBaseUrl", "").trim();
        // A blank value leaves the current base untouched rather than resetting it, and trailing
        // slashes are removed so account() does not produce a double slash.
        if (!base.isBlank()) apiBaseUrl = base.replaceAll("/+$", "");
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // Missing credentials do not throw; the plugin loads but reports itself disconnected, and
        // both tools refuse to run.
        connected = !accessToken.isBlank() && !accountId.isBlank();
        log.info("Reddit Ads plugin initialised (account={}, connected={})", accountId, connected);
    }

    @Override public boolean isConnected() { return connected; }
    @Override public void shutdown() { connected = false; }

    @Override public List<McpTool> getTools() {
        return List.of(new CreateCampaignTool(), new RoasInsightsTool());
    }

    // ── Pure helpers ───────────────────────────────────────────────────────

    static String campaignBody(Map<String, Object> p) {
        // Builds the create-campaign JSON from raw tool params; a missing or blank name or
        // objective falls back to "Resonance campaign" and "traffic".
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", str(p.get("name"), "Resonance campaign"));
        String objective = str(p.get("objective"), "traffic").toLowerCase();
        data.put("objective", OBJECTIVE.getOrDefault(objective, "CLICKS"));
        // Every created campaign starts paused, and the tool result reports this status without
        // reading it back from the response.
        data.put("configured_status", "PAUSED");
        // daily_budget takes precedence over budget; an absent or non-numeric value becomes 0, and
        // then no spend cap is sent.
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0d));
        // Converts currency units to micro-units, e.g. a budget of 25.5 becomes a spend_cap of
        // 25500000.
        if (budget > 0) data.put("spend_cap", Math.round(budget * 1_000_000d));
        try {
            return MAPPER.writeValueAsString(Map.of("data", data));
        } catch (Exception e) {
            // Falls back to an empty data object so the method returns some JSON body instead of
            // throwing.
            return "{\"data\":{}}";
        }
    }

    /** Normalise Reddit report rows to {platform, spend, revenue, stage, audience} (units, 2dp). */
    static List<Map<String, Object>> normalizeReports(String reportsJson) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (reportsJson == null || reportsJson.isBlank()) return out;
        try {
            JsonNode root = MAPPER.readTree(reportsJson);
            JsonNode rows = root.path("data");
            // Accepts either data as a plain array of rows or data as an object whose metrics
            // field is the array; any other shape yields an empty list.
            if (rows.isObject() && rows.path("metrics").isArray()) rows = rows.get("metrics");
            if (!rows.isArray()) return out;
            for (JsonNode row : rows) {
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("platform", "reddit");
                rec.put("spend", microToUnits(row.path("spend")));
                rec.put("revenue", revenueOf(row));
                // Prefers campaign_name, then name, then an empty string, which stageOf and
                // adNameSegment then read as having no segments.
                String name = row.path("campaign_name").asText(row.path("name").asText(""));
                String stage = stageOf(name);
                if (stage != null) rec.put("stage", stage);
                String aud = adNameSegment(name, 1);
                if (aud != null) rec.put("audience", aud);
                out.add(rec);
            }
        } catch (Exception e) {
            log.warn("Reddit Ads: failed to parse reports response: {}", e.toString());
        }
        return out;
    }

    private static double microToUnits(JsonNode spend) {
        if (spend.isMissingNode() || spend.isNull()) return 0d;
        // Turns micro-units into currency rounded to cents: 12345678 is 12.345678, times 100 is
        // 1234.5678, which rounds to 1235 and returns 12.35; a missing or null value becomes 0.
        return Math.round((spend.asDouble(0) / 1_000_000d) * 100d) / 100d;
    }

    private static double revenueOf(JsonNode row) {
        // Reads conversion_value when that key exists, otherwise conversions_value; if neither
        // exists, the missing node becomes 0.
        JsonNode v = row.has("conversion_value") ? row.path("conversion_value") : row.path("conversions_value");
        return microToUnits(v);
    }

    private static String stageOf(String name) {
        // Takes the text before the first " · " separator as the stage, e.g. "Awareness · Devs ·
        // A" gives "Awareness"; a name that starts with the separator or lacks it gives null.
        int sep = name == null ? -1 : name.indexOf(" · ");
        return sep > 0 ? name.substring(0, sep).trim() : null;
    }

    static String adNameSegment(String name, int index) {
        if (name == null) return null;
        String[] parts = name.split(" · ");
        // Needs at least index + 2 segments, so with index 1 "Awareness · Devs · A" gives "Devs"
        // while "Awareness · Devs" gives null; a blank segment also gives null.
        return parts.length > index + 1 && !parts[index].isBlank() ? parts[index].trim() : null;
    }

    private static String str(Object v, String def) {
        return v == null || String.valueOf(v).isBlank() ? def : String.valueOf(v);
    }

    private static double asDouble(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        // Null and parse failures both return the default; numbers pass straight through as
        // doubles.
        try { return v == null ? def : Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        // Callers supply only the URI and method; this adds the bearer token, the JSON content
        // type and a 20-second request timeout, and any transport exception reaches the tool's
        // catch.
        return http.send(req
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Content-Type", "application/json")
                        .timeout(Duration.ofSeconds(20))
                        .build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * For example, a base of ".../api/v3" and account "a2_x" give ".../api/v3/ad_accounts/a2_x".
     */
    private String account() { return apiBaseUrl + "/ad_accounts/" + accountId; }

    // ── Tools ──────────────────────────────────────────────────────────────

    private final class CreateCampaignTool implements McpTool {
        @Override public String name() { return "reddit-ads.create_campaign"; }
        @Override public String description() { return "Create a Reddit Ads campaign (starts PAUSED), objective mapped from the funnel."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Campaign name", false),
                    new ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily spend cap in account currency", false));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            // Checks the flag rather than the client, so calls after shutdown fail here with the
            // configuration message.
            if (!connected) return ToolResult.fail("reddit-ads not configured (accessToken + accountId)");
            try {
                HttpResponse<String> resp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(params))));
                // Any status below 400 is parsed as success; a missing data.id yields an empty
                // campaignId rather than a failure.
                if (resp.statusCode() >= 400)
                    return ToolResult.fail("Reddit create_campaign HTTP " + resp.statusCode() + ": " + resp.body());
                JsonNode data = MAPPER.readTree(resp.body()).path("data");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", data.path("id").asText(""));
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Reddit create_campaign failed: " + e.getMessage());
            }
        }
    }

    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "reddit-ads.roas_insights"; }
        @Override public String description() { return "Campaign spend/revenue normalised to Resonance ad-insights records {platform, spend, revenue, stage} for the ROAS feedback loop."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("date_range", "string", "e.g. YESTERDAY, LAST_7 (default YESTERDAY)", false));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("reddit-ads not configured (accessToken + accountId)");
            try {
                // Asks for spend, conversion value and campaign name, broken down per campaign id
                // in GMT, with date_range passed through as given or YESTERDAY by default.
                Map<String, Object> body = Map.of("data", Map.of(
                        "breakdowns", List.of("CAMPAIGN_ID"),
                        "fields", List.of("spend", "conversion_value", "campaign_name"),
                        "time_zone_id", "GMT",
                        "date_range", str(params.get("date_range"), "YESTERDAY")));
                HttpResponse<String> resp = send(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/reports"))
                        .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body))));
                if (resp.statusCode() >= 400)
                    return ToolResult.fail("Reddit reports HTTP " + resp.statusCode() + ": " + resp.body());
                // The result is a JSON array of normalised records; an unparsable body becomes an
                // empty array instead of a failure.
                return ToolResult.ok(MAPPER.writeValueAsString(normalizeReports(resp.body())));
            } catch (Exception e) {
                return ToolResult.fail("Reddit roas_insights failed: " + e.getMessage());
            }
        }
    }
}
