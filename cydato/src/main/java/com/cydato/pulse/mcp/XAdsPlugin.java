/*
 * Implements McpPlugin for the X Ads REST API with three tools: one creates a paused campaign, one
 * creates a paused campaign with a targeted line item, and one pulls campaign spend and revenue as
 * normalised insight records. initialize copies the config map into the shared token, account and
 * funding fields, builds the single HttpClient and sets connected; every tool's execute refuses to
 * run until connected is true. Request bodies come from static helpers that fill an
 * insertion-ordered map and form-encode it, and one shared ObjectMapper reads every response.
 * Stats come back keyed by campaign id, so the insights tool lists campaigns first and passes the
 * id-to-name map to normalizeStats, which recovers stage and audience from names of the form stage
 * · audience · sku.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XAdsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(XAdsPlugin.class);
    /**
     * One mapper serves every response parse and every JSON result string built in this class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used when config gives a blank apiBaseUrl, and offered as that config field's default value.
     */
    private static final String DEFAULT_BASE = "https://ads-api.twitter.com/12";

    /**
     * These start as empty strings so the isBlank checks and the string concatenation work even
     * before initialize has run.
     */
    private String accessToken = "";
    private String accountId = "";
    private String fundingInstrumentId = "";
    private String apiBaseUrl = DEFAULT_BASE;
    /**
     * Null until initialize runs. The tools reach it only after the connected check, and connected
     * can become true only in initialize, after this client is built.
     */
    private HttpClient http;
    /**
     * Volatile so a shutdown call is seen by tool executions on other threads. It is true only
     * when both the token and the account id were non-blank at initialize.
     */
    private volatile boolean connected;

    @Override public String pluginId() { return "x-ads"; }
    @Override public String displayName() { return "X Ads"; }
    @Override public String description() {
        return "Create campaigns + pull normalised spend/revenue insights on X Ads (Twitter) for Resonance paid distribution.";
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("accessToken", "X Ads OAuth2 bearer token",
                        "https://developer.x.com/en/docs/x-ads-api"),
                ConfigField.text("accountId", "Ads account id", "18ce54..."),
                ConfigField.text("fundingInstrumentId", "Funding instrument id", "lygyi"),
                new ConfigField("apiBaseUrl", "API base URL", "text", false, DEFAULT_BASE));
    }

    @Override
    public void initialize(Map<String, String> config) {
        // A missing key becomes an empty string, and surrounding whitespace is dropped before the
        // blank checks below.
        accessToken = config.getOrDefault("accessToken", "").trim();
        accountId = config.getOrDefault("accountId", "").trim();
        fundingInstrumentId = config.getOrDefault("fundingInstrumentId", "").trim();
        String base = config.getOrDefault("apiBaseUrl", "").trim();
        // Trailing slashes are stripped because paths are appended with a leading slash, so a base
        // ending in "api//" ends in "api". A blank value keeps the current base, so DEFAULT_BASE
        // survives.
        if (!base.isBlank()) apiBaseUrl = base.replaceAll("/+$", "");
        // This 5 s connect timeout applies to every request. sendForm and get add their own 20 s
        // per-request timeout.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // fundingInstrumentId is not required here; campaignBody leaves it out when it is blank.
        connected = !accessToken.isBlank() && !accountId.isBlank();
        log.info("X Ads plugin initialised (account={}, connected={})", accountId, connected);
    }

    @Override public boolean isConnected() { return connected; }
    /**
     * Only the flag is cleared. Credentials and client stay in place, so tools fail fast with the
     * not-configured message until initialize runs again.
     */
    @Override public void shutdown() { connected = false; }

    /**
     * Maps lower-case funnel names to X objective values. Leads and sales share WEBSITE_CLICKS
     * with traffic, and lineItemForm falls back to WEBSITE_CLICKS for any other key. Only line
     * items use this map.
     */
    private static final Map<String, String> OBJECTIVE = Map.of(
            "awareness", "REACH",
            "traffic", "WEBSITE_CLICKS",
            "engagement", "ENGAGEMENTS",
            "leads", "WEBSITE_CLICKS",
            "app_promotion", "APP_INSTALLS",
            "sales", "WEBSITE_CLICKS");

    @Override
    public List<McpTool> getTools() {
        // A fresh set of inner-class tools is created on each call, and each tool reads this
        // plugin's current fields when it executes.
        return List.of(new CreateCampaignTool(), new CreateTargetedCampaignTool(), new RoasInsightsTool());
    }

    /**
     * Form-encoded line item body under the given campaign: funnel objective,
     * promoted-tweets placement, auto bidding, starts PAUSED, optional budget in micro-units.
     */
    static String lineItemForm(String campaignId, Map<String, Object> p) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("campaign_id", campaignId);
        form.put("name", str(p.get("name"), "Resonance line item"));
        // The objective is lower-cased before lookup, so "Awareness" maps to REACH. A missing or
        // blank value defaults to "traffic".
        String objective = str(p.get("objective"), "traffic").toLowerCase();
        form.put("objective", OBJECTIVE.getOrDefault(objective, "WEBSITE_CLICKS"));
        form.put("product_type", "PROMOTED_TWEETS");
        form.put("placements", "ALL_ON_TWITTER");
        form.put("bid_strategy", "AUTO");
        form.put("entity_status", "PAUSED");
        // daily_budget wins when it is a number or parses as one; otherwise budget is tried, then
        // 0. A value of 0 or less leaves the key out. Here the amount goes into the total budget
        // key, so 25.5 is sent as 25500000.
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        if (budget > 0) form.put("total_budget_amount_local_micro",
                String.valueOf(Math.round(budget * 1_000_000)));
        return formEncode(form);
    }

    /**
     * Builds a single AGE criterion for the line item. Its value comes from xAgeValue, so age_min
     * 30 is sent as AGE_OVER_25.
     */
    static String ageTargetingForm(String lineItemId, int ageMin) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("line_item_id", lineItemId);
        form.put("targeting_type", "AGE");
        form.put("targeting_value", xAgeValue(ageMin));
        return formEncode(form);
    }

    /** Map an age floor to the highest matching {@code AGE_OVER_18/21/25/35/50} token;
     *  ages under 18 clamp to {@code AGE_OVER_18}. */
    static String xAgeValue(int ageMin) {
        // Floors are tried from highest down, and the first one not above ageMin wins. 30 skips 50
        // and 35 and returns AGE_OVER_25, while 16 passes none and falls through to the default.
        for (int f : new int[]{50, 35, 25, 21, 18}) {
            if (ageMin >= f) return "AGE_OVER_" + f;
        }
        return "AGE_OVER_18";
    }

    /**
     * targetingValue must already be a location id resolved by firstLocationValue; no lookup
     * happens here.
     */
    static String locationTargetingForm(String lineItemId, String targetingValue) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("line_item_id", lineItemId);
        form.put("targeting_type", "LOCATION");
        form.put("targeting_value", targetingValue);
        return formEncode(form);
    }

    /** Country input as a clean ISO list. Accepts a {@code List} or a comma string;
     *  blanks dropped, codes upper-cased. */
    static List<String> countryList(Object raw) {
        List<String> out = new ArrayList<>();
        // List elements are trimmed and upper-cased but not split, so an element "us,gb" stays one
        // code. Duplicates are kept, and each one triggers its own lookup and criterion request.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !o.toString().isBlank()) out.add(o.toString().trim().toUpperCase());
            }
        } else if (raw != null) {
            // Any other non-null value is read through toString and split on commas, so " us, ,gb
            // " gives [US, GB]. A null value gives an empty list, which means no geo targeting.
            for (String p : raw.toString().split(",")) {
                String t = p.trim();
                if (!t.isEmpty()) out.add(t.toUpperCase());
            }
        }
        return out;
    }

    /** First targeting_value from an X {@code /targeting_criteria/locations} response
     *  (the WOEID for that country), or blank when nothing resolved. The caller skips
     *  a country on blank. */
    static String firstLocationValue(String locationsJson) {
        if (locationsJson == null || locationsJson.isBlank()) return "";
        try {
            JsonNode data = MAPPER.readTree(locationsJson).path("data");
            // A missing or empty data array, like any parse error below, yields blank. The caller
            // records that as a failed lookup for the country.
            if (!data.isArray() || data.size() <= 0) return "";
            // Only the first entry is read, which matches the count=1 the lookup request asks for.
            return data.get(0).path("targeting_value").asText("");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Joins key=value pairs with '&' in insertion order. Both sides go through enc, so spaces
     * become '+' and an '&' or '=' inside a value cannot split a field.
     */
    private static String formEncode(Map<String, String> form) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return b.toString();
    }

    /** Form-encoded X Ads campaign body. */
    static String campaignBody(String fundingInstrumentId, Map<String, Object> p) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", str(p.get("name"), "Resonance campaign"));
        // A blank funding id is left out entirely rather than sent as an empty value.
        if (!fundingInstrumentId.isBlank()) form.put("funding_instrument_id", fundingInstrumentId);
        form.put("entity_status", "PAUSED");
        // Uses the same budget precedence and micro conversion as lineItemForm but sends the
        // amount as the daily budget, so budget 10 gives 10000000.
        double budget = asDouble(p.get("daily_budget"), asDouble(p.get("budget"), 0));
        if (budget > 0) form.put("daily_budget_amount_local_micro",
                String.valueOf(Math.round(budget * 1_000_000)));
        // This is the same encoding loop as formEncode and gives identical output for the same
        // map.
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return b.toString();
    }

    /**
     * Normalise X's {@code /stats/accounts?entity=CAMPAIGN} {@code data} array to the
     * Resonance insight shape {@code [{platform,spend,revenue,stage,audience}]}.
     * X reports money in micro-units (1e6 = 1 unit); spend from {@code billed_charge_local_micro},
     * revenue from the web-conversion sale amount. Stage/audience are recovered from the
     * campaign name via the {@code <stage> · <audience> · <sku>} convention when
     * present (omitted otherwise).
     */
    static List<Map<String, Object>> normalizeStats(String statsJson, Map<String, String> idToName) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (statsJson == null || statsJson.isBlank()) return out;
        // A null map is treated as empty, so records still get spend and revenue but never stage
        // or audience.
        Map<String, String> names = idToName == null ? Map.of() : idToName;
        try {
            JsonNode data = MAPPER.readTree(statsJson).path("data");
            if (!data.isArray()) return out;
            for (JsonNode entry : data) {
                String id = entry.path("id").asText("");
                JsonNode idData = entry.path("id_data");
                // Metrics come from the first id_data element when there is one, otherwise from
                // the entry itself. Later id_data elements are not read.
                JsonNode metrics = idData.isArray() && idData.size() > 0
                        ? idData.get(0).path("metrics") : entry.path("metrics");
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("platform", "x");
                // Each metric is an array of numbers. sumArray adds them and skips nulls, then
                // microToUnits rounds to cents, so [1000000, null, 2500000] gives 3.5.
                rec.put("spend", microToUnits(sumArray(metrics.path("billed_charge_local_micro"))));
                // Revenue uses the first of the two keys that holds an array. If neither does,
                // firstArray returns an empty array and revenue is 0.
                rec.put("revenue", microToUnits(sumArray(firstArray(metrics,
                        "conversion_purchases_sale_amount_local_micro",
                        "conversion_sale_amount_local_micro"))));
                // An id missing from the listing gets an empty name. Both name parsers then return
                // null, so the record carries only platform, spend and revenue.
                String name = names.getOrDefault(id, "");
                String stage = stageOf(name);
                if (stage != null) rec.put("stage", stage);
                String aud = adNameSegment(name, 1);
                if (aud != null) rec.put("audience", aud);
                out.add(rec);
            }
        } catch (Exception e) {
            log.warn("X Ads: failed to parse stats response: {}", e.toString());
        }
        return out;
    }

    /** Map of campaign id \u2192 name from an X {@code /campaigns} listing. */
    static Map<String, String> campaignNames(String campaignsJson) {
        Map<String, String> map = new LinkedHashMap<>();
        if (campaignsJson == null || campaignsJson.isBlank()) return map;
        try {
            JsonNode data = MAPPER.readTree(campaignsJson).path("data");
            if (data.isArray()) {
                for (JsonNode c : data) {
                    String id = c.path("id").asText("");
                    String name = c.path("name").asText("");
                    // Entries without an id are skipped. A repeated id keeps its first position in
                    // the map but takes the later name.
                    if (!id.isBlank()) map.put(id, name);
                }
            }
        } catch (Exception e) {
            log.warn("X Ads: failed to parse campaigns listing: {}", e.toString());
        }
        return map;
    }

    private static double sumArray(JsonNode arr) {
        // A missing metric, which path returns as a MissingNode, or any other non-array gives 0.
        // Non-numeric elements are ignored.
        if (arr == null || !arr.isArray()) return 0;
        double sum = 0;
        for (JsonNode n : arr) {
            if (n.isNumber()) sum += n.asDouble();
        }
        return sum;
    }

    private static JsonNode firstArray(JsonNode metrics, String... keys) {
        for (String k : keys) {
            if (metrics.path(k).isArray()) return metrics.path(k);
        }
        // Returns an empty array rather than null, so sumArray always receives a node and yields
        // 0.
        return MAPPER.createArrayNode();
    }

    private static double microToUnits(double micro) {
        // Divides by one million, then rounds half up to two decimals. For example, 12345678
        // becomes 12.345678, then 1234.5678, which rounds to 1235, giving 12.35.
        return Math.round((micro / 1_000_000.0) * 100.0) / 100.0;
    }

    private static String stageOf(String name) {
        // The separator is space, middle dot, space. Because sep must be above 0, a name without
        // the separator or starting with it has no stage. "TOFU · Gen Z" still yields "TOFU".
        int sep = name == null ? -1 : name.indexOf(" \u00b7 ");
        return sep > 0 ? name.substring(0, sep).trim() : null;
    }

    static String adNameSegment(String name, int index) {
        if (name == null) return null;
        String[] parts = name.split(" \u00b7 ");
        // A segment must follow the one asked for. With index 1, "TOFU · Gen Z · SKU1" gives "Gen
        // Z", but "TOFU · Gen Z" has only two parts and gives null.
        return parts.length > index + 1 && !parts[index].isBlank() ? parts[index].trim() : null;
    }

    /**
     * A blank string counts as absent, so "", "  " and null all return the default.
     */
    private static String str(Object v, String def) { return v != null && !String.valueOf(v).isBlank() ? String.valueOf(v) : def; }
    /**
     * Numbers pass straight through and strings are parsed; unparsable text such as "ten" returns
     * the default instead of throwing.
     */
    private static double asDouble(Object v, double def) {
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? def : Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return def; }
    }
    /**
     * Numbers truncate through intValue, so 20.9 becomes 20, while strings are rounded, so "20.6"
     * becomes 21.
     */
    private static int asInt(Object v, int def) {
        if (v instanceof Number n) return n.intValue();
        try { return v == null ? def : (int) Math.round(Double.parseDouble(String.valueOf(v))); } catch (NumberFormatException e) { return def; }
    }
    /**
     * Form encoding in UTF-8, also used for query values. Commas become %2C and spaces become '+'.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * The caller sets the URI and POST body on the builder; this adds the bearer token, the form
     * content type and a 20 s timeout, then sends synchronously. Error statuses come back as
     * responses, not exceptions, so each caller checks statusCode.
     */
    private HttpResponse<String> sendForm(HttpRequest.Builder req) throws Exception {
        req.header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(20));
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Read-only counterpart of sendForm, with the same bearer header and timeout but no content
     * type.
     */
    private HttpResponse<String> get(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .timeout(Duration.ofSeconds(20)).GET().build();
        return http.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Base for account-scoped paths. The stats URL builds its own path under /stats/accounts/
     * instead.
     */
    private String account() { return apiBaseUrl + "/accounts/" + accountId; }

    /**
     * Posts one campaignBody to the campaigns path and reports the returned id together with a
     * PAUSED status.
     */
    private final class CreateCampaignTool implements McpTool {
        @Override public String name() { return "x-ads.create_campaign"; }
        @Override public String description() {
            return "Create an X Ads campaign (starts PAUSED). The funnel objective is set on line items downstream; the campaign carries the name + daily budget.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("name", "string", "Campaign name", false),
                    new ParameterDef("objective", "string", "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily budget in account currency", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("x-ads not configured (accessToken + accountId)");
            try {
                HttpResponse<String> resp = sendForm(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(fundingInstrumentId, params))));
                // Any status from 400 up becomes a failure that carries the raw response body.
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("X create_campaign HTTP " + resp.statusCode() + ": " + resp.body());
                }
                JsonNode data = MAPPER.readTree(resp.body()).path("data");
                Map<String, Object> out = new LinkedHashMap<>();
                // A 2xx body without data.id yields an empty campaignId rather than a failure. The
                // PAUSED status is the constant sent in the body, not a value read back.
                out.put("campaignId", data.path("id").asText(""));
                out.put("status", "PAUSED");
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("X create_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * Create a campaign and a line item under it, then attach age and geo
     * targeting when a {@code lineItemId} came back. A failed campaign or line
     * item create fails the call; targeting failures are only reported as warnings.
     */
    private final class CreateTargetedCampaignTool implements McpTool {
        @Override public String name() { return "x-ads.create_targeted_campaign"; }
        @Override public String description() {
            return "Create an X Ads campaign AND a targeted line item under it (both PAUSED): "
                    + "the line item carries the funnel objective + promoted-tweets placement, "
                    + "an AGE targeting criterion (floor from age_min), and LOCATION criteria "
                    + "for each country (resolved ISO \u2192 WOEID via X's locations lookup). "
                    + "Returns {campaignId, lineItemId}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Campaign + line item name", false),
                    new ParameterDef("objective", "string",
                            "awareness|traffic|engagement|leads|app_promotion|sales", false),
                    new ParameterDef("budget", "number", "Daily budget in account currency", false),
                    new ParameterDef("age_min", "number", "Minimum target age (default 18)", false),
                    new ParameterDef("countries", "string", "ISO country codes, csv (optional geo)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("x-ads not configured (accessToken + accountId)");
            try {
                // The campaign must exist first because lineItemForm needs its id.
                HttpResponse<String> cResp = sendForm(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/campaigns"))
                        .POST(HttpRequest.BodyPublishers.ofString(campaignBody(fundingInstrumentId, params))));
                if (cResp.statusCode() >= 400) {
                    return ToolResult.fail("X create_campaign HTTP " + cResp.statusCode() + ": " + cResp.body());
                }
                String campaignId = MAPPER.readTree(cResp.body()).path("data").path("id").asText("");
                // A missing id stops the call here, since every later request depends on it.
                if (campaignId.isBlank()) return ToolResult.fail("X did not return a campaign id: " + cResp.body());

                HttpResponse<String> lResp = sendForm(HttpRequest.newBuilder()
                        .uri(URI.create(account() + "/line_items"))
                        .POST(HttpRequest.BodyPublishers.ofString(lineItemForm(campaignId, params))));
                // This returns failure after the campaign has already been created, and that
                // campaign's id is not part of the result.
                if (lResp.statusCode() >= 400) {
                    return ToolResult.fail("X create_line_item HTTP " + lResp.statusCode() + ": " + lResp.body());
                }
                String lineItemId = MAPPER.readTree(lResp.body()).path("data").path("id").asText("");

                List<String> warnings = new ArrayList<>();
                List<String> geoTargeted = new ArrayList<>();
                // A 2xx line item response without an id skips all targeting and adds no warning.
                if (!lineItemId.isBlank()) {
                    HttpResponse<String> tResp = sendForm(HttpRequest.newBuilder()
                            .uri(URI.create(account() + "/targeting_criteria"))
                            .POST(HttpRequest.BodyPublishers.ofString(
                                    ageTargetingForm(lineItemId, asInt(params.get("age_min"), 18)))));
                    if (tResp.statusCode() >= 400) warnings.add("age targeting HTTP " + tResp.statusCode());

                    // Each country gets one lookup and one criterion request, in input order. An
                    // error status or an empty lookup result adds a warning and skips that
                    // country. Only HTTP error statuses become warnings; an exception thrown by a
                    // send reaches the outer catch and fails the whole call.
                    for (String cc : countryList(params.get("countries"))) {
                        // The location lookup is not account-scoped, so it uses apiBaseUrl
                        // directly, and the code is encoded before it goes into the query.
                        HttpResponse<String> loc = get(apiBaseUrl
                                + "/targeting_criteria/locations?location_type=COUNTRIES&country_code="
                                + enc(cc) + "&count=1");
                        String woeid = loc.statusCode() < 400 ? firstLocationValue(loc.body()) : "";
                        if (woeid.isBlank()) { warnings.add("geo lookup failed for " + cc); continue; }
                        HttpResponse<String> gResp = sendForm(HttpRequest.newBuilder()
                                .uri(URI.create(account() + "/targeting_criteria"))
                                .POST(HttpRequest.BodyPublishers.ofString(locationTargetingForm(lineItemId, woeid))));
                        if (gResp.statusCode() >= 400) warnings.add("geo targeting HTTP " + gResp.statusCode() + " for " + cc);
                        else geoTargeted.add(cc);
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("campaignId", campaignId);
                out.put("lineItemId", lineItemId);
                out.put("status", "PAUSED");
                if (!geoTargeted.isEmpty()) out.put("geoTargeted", geoTargeted);
                // Warnings are joined into one string, and geoTargeted lists only the countries
                // whose criterion request succeeded.
                if (!warnings.isEmpty()) out.put("warning", String.join("; ", warnings));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("X create_targeted_campaign failed: " + e.getMessage());
            }
        }
    }

    /**
     * Makes two GET calls: a campaign listing for ids and names, then one account stats request
     * for those ids over the optional time range. normalizeStats then shapes the stats into
     * records.
     */
    private final class RoasInsightsTool implements McpTool {
        @Override public String name() { return "x-ads.roas_insights"; }
        @Override public String description() {
            return "Campaign spend/revenue normalised to Resonance ad-insights records "
                    + "{platform, spend, revenue, stage, audience} for the ROAS feedback loop.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("start_time", "string", "ISO-8601 start (default API default)", false),
                    new ParameterDef("end_time", "string", "ISO-8601 end (default API default)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            if (!connected) return ToolResult.fail("x-ads not configured (accessToken + accountId)");
            try {
                // X stats are keyed by entity id \u2014 list campaigns first to recover the
                // names that carry stage/audience.
                HttpResponse<String> list = get(account() + "/campaigns?count=200");
                if (list.statusCode() >= 400) {
                    return ToolResult.fail("X campaigns HTTP " + list.statusCode() + ": " + list.body());
                }
                // The listing is requested once with count=200, and no further page is fetched.
                Map<String, String> names = campaignNames(list.body());
                // With no campaigns, no stats request is made, and the empty JSON array has the
                // same shape normalizeStats would return.
                if (names.isEmpty()) return ToolResult.ok("[]");

                // The ids are comma-joined and then encoded as one value, so "a,b" is sent as
                // a%2Cb.
                String ids = String.join(",", names.keySet());
                // Requests the BILLING and WEB_CONVERSION metric groups at TOTAL granularity;
                // normalizeStats reads the billed-charge and sale-amount arrays from the reply.
                StringBuilder url = new StringBuilder(apiBaseUrl + "/stats/accounts/" + accountId
                        + "?entity=CAMPAIGN&entity_ids=" + enc(ids)
                        + "&granularity=TOTAL&metric_groups=BILLING,WEB_CONVERSION&placement=ALL_ON_TWITTER");
                String start = str(params.get("start_time"), "");
                String end = str(params.get("end_time"), "");
                // Time bounds are appended only when given; otherwise the request carries no range
                // and the API's default applies.
                if (!start.isBlank()) url.append("&start_time=").append(enc(start));
                if (!end.isBlank()) url.append("&end_time=").append(enc(end));

                HttpResponse<String> resp = get(url.toString());
                if (resp.statusCode() >= 400) {
                    return ToolResult.fail("X stats HTTP " + resp.statusCode() + ": " + resp.body());
                }
                // An unparsable stats body still gives an ok result, holding a partial or empty
                // array rather than a failure.
                return ToolResult.ok(MAPPER.writeValueAsString(normalizeStats(resp.body(), names)));
            } catch (Exception e) {
                return ToolResult.fail("X roas_insights failed: " + e.getMessage());
            }
        }
    }
}
