/*
 * Exposes MCP tools that drive one LinkedIn advertising account over HTTP: listing, creating and
 * pausing campaigns, changing daily budgets, and reading analytics. initialize must run first,
 * because it validates the account id and token, normalises the API base and builds the HttpClient
 * that every tool reaches through apiGet, apiPost or apiPartialUpdate. The budget-changing tools
 * look up the account currency once, reserve a 30-day forecast through a reflectively called quota
 * backend, and only then send the mutation. Most responses are read with small regex helpers,
 * while the ROAS path parses with Jackson and returns JSON records whose stage and audience come
 * from campaign names.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.cost.FxRateService;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paid LinkedIn campaigns via the LinkedIn Marketing API (REST/JSON with the
 * {@code X-Restli-Protocol-Version: 2.0.0} header on every request).
 *
 * <p>Partial updates (pause, budget changes) are sent as POST with
 * {@code X-HTTP-Method-Override: PARTIAL_UPDATE}. The spend-bearing tools
 * ({@code create_campaign}, {@code set_daily_budget}) reserve a forecast of
 * dailyBudget × 30 from the paid-ads monthly quota, converted to USD cents via
 * the configured {@link FxRateService}, before calling LinkedIn.</p>
 *
 * <p>The optional OAuth client id / secret / refresh token are stored from the
 * config but not used for token refresh.</p>
 */
public final class LinkedInAdsPlugin implements McpPlugin {

    /**
     * Shared Jackson mapper used only by the ROAS path, both to parse campaign and analytics
     * responses into trees and to serialise the resulting records; the other tools read JSON with
     * the regex helpers instead.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Logger log = LoggerFactory.getLogger(LinkedInAdsPlugin.class);

    /**
     * Used twice: as the HttpClient connect timeout in initialize and as the per-request timeout
     * in doSend, so a stalled call is bounded in each phase.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Fallback for api_base_url when it is absent or blank; request paths such as
     * "/v2/adAccounts/…" are appended directly to it.
     */
    private static final String DEFAULT_API_BASE = "https://api.linkedin.com";

    /** Canada geo URN — used as the default targeting unless the caller overrides it. */
    private static final String GEO_CANADA = "urn:li:geo:101174742";

    /**
     * Built in initialize and cleared in shutdown; isConnected treats a null client as
     * disconnected.
     */
    private HttpClient client;
    /**
     * Passed to the quota backend by the reservation signatures that take an org argument and
     * shown in the quota-exhausted message; stays "default" unless setOrgId receives a non-blank
     * value.
     */
    private String orgId = "default";
    /**
     * Numeric account id, URL-encoded into request paths but written as configured into the
     * "urn:li:sponsoredAccount:" account field of create bodies.
     */
    private String adAccountId;
    /**
     * Sent as the Bearer token on every request; initialize rejects an empty value, so after a
     * successful initialize this is non-blank until shutdown.
     */
    private String accessToken;
    /**
     * Held without any trailing slash, so apiBase + "/v2/…" never produces a double slash.
     */
    private String apiBase;

    /**
     * Read from config in initialize and exposed only through the testing accessors at the end of
     * the class; no request in this class sends these three values.
     */
    private String oauthClientId;
    private String oauthClientSecret;
    private String oauthRefreshToken;

    /**
     * Pluggable spend-cap reservation backend. When non-null, each paid-spend
     * tool reserves quota before issuing the LinkedIn mutation. Untyped (Object)
     * and called reflectively so this plugin has no compile dependency on it.
     */
    private Object quotaService;

    /**
     * Discovered ad-account currency — checked lazily on first tool call.
     * Volatile because it's read from concurrent tool calls.
     */
    private volatile String adAccountCurrency;
    /**
     * Gate for discoverAdAccountCurrency: false means the next budget-bearing tool performs the
     * account lookup; initialize sets it back to false.
     */
    private final AtomicBoolean currencyVerified = new AtomicBoolean(false);

    /**
     * Starts as the static implementation so currency conversion works without setup;
     * setFxRateService replaces it, and a null argument leaves the current backend in place.
     */
    private FxRateService fxRateService = new FxRateService.StaticFxRateService();

    @Override public String pluginId() { return "linkedin-ads"; }
    @Override public String displayName() { return "LinkedIn Ads"; }
    @Override
    public String description() {
        return "Run paid LinkedIn campaigns (Sponsored Content, Sponsored Messaging, Text Ads) via the LinkedIn Marketing API. Create campaign groups, launch campaigns, attach creatives, pause spend, adjust daily budgets, and pull spend / impressions / clicks / conversions analytics. Works with any ad-account currency — the paid-ads monthly quota is denominated in USD cents and the plugin converts via the operator's FX-rate backend.";
    }

    @Override
    public boolean isConnected() {
        // Connected means initialize has built a client and stored a non-blank token; shutdown
        // nulls both, so this turns false afterwards.
        return client != null && accessToken != null && !accessToken.isBlank();
    }

    /**
     * Accepts any object; reservePaidAdsBudget locates its tryReserve or tryReserveCounter method
     * by reflection, and passing null turns reservation off so spend tools proceed without a quota
     * check.
     */
    public void setQuotaService(Object quotaService) { this.quotaService = quotaService; }
    public void setOrgId(String orgId) {
        // Blank or null ids are ignored so the org never becomes empty; a value such as "  org-7 "
        // is stored as "org-7".
        if (orgId != null && !orgId.isBlank()) this.orgId = orgId.trim();
    }
    public void setFxRateService(FxRateService fx) {
        if (fx != null) this.fxRateService = fx;
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // Keys here must match those read in initialize; the API base field defaults to
        // DEFAULT_API_BASE and the three OAuth fields are optional.
        return List.of(
                ConfigField.text("ad_account_id", "LinkedIn Ad Account ID (numeric, e.g. 503012345)", "503012345"),
                ConfigField.password("access_token", "OAuth2 Access Token (scopes: r_ads rw_ads r_ads_reporting)"),
                ConfigField.text("oauth_client_id", "OAuth2 Client ID (optional — only for refresh)", ""),
                ConfigField.password("oauth_client_secret", "OAuth2 Client Secret (optional — only for refresh)"),
                ConfigField.password("oauth_refresh_token", "OAuth2 Refresh Token (optional)"),
                ConfigField.text("api_base_url", "API base URL override (defaults to https://api.linkedin.com)", DEFAULT_API_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        // trim maps a missing key (null) to an empty string, so the emptiness checks below cover
        // both absent and blank values.
        this.adAccountId = trim(config.get("ad_account_id"));
        this.accessToken = trim(config.get("access_token"));
        this.oauthClientId = trim(config.getOrDefault("oauth_client_id", ""));
        this.oauthClientSecret = trim(config.getOrDefault("oauth_client_secret", ""));
        this.oauthRefreshToken = trim(config.getOrDefault("oauth_refresh_token", ""));
        String base = trim(config.getOrDefault("api_base_url", DEFAULT_API_BASE));
        if (base.isEmpty()) base = DEFAULT_API_BASE;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.apiBase = base;

        // Both required-value checks throw IllegalArgumentException before the HttpClient is
        // built, so a rejected config never produces a new client.
        if (adAccountId.isEmpty()) {
            throw new IllegalArgumentException("ad_account_id is required");
        }
        if (accessToken.isEmpty()) {
            throw new IllegalArgumentException("access_token is required (OAuth2 token with r_ads, rw_ads, r_ads_reporting)");
        }

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP; the connect timeout reuses
        // the same 30-second limit as each request.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        // Reset the currency-verification flag — API base / account may have changed.
        currencyVerified.set(false);
        // Only the flag is reset. adAccountCurrency keeps its old value, so moneyJson still
        // renders that currency until a budget-bearing tool discovers it again.
        log.info("LinkedIn Ads plugin initialized (account={}, base={})", adAccountId, apiBase);
    }

    @Override
    public List<McpTool> getTools() {
        // Returns fresh tool instances on each call; they are inner classes, so all of them share
        // this plugin's client, token, account id, org id and cached currency.
        return List.of(
                new ListCampaignsTool(),
                new CreateCampaignGroupTool(),
                new CreateCampaignTool(),
                new CreateCreativeTool(),
                new PauseCampaignTool(),
                new SetDailyBudgetTool(),
                new GetAnalyticsTool(),
                new RoasInsightsTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing client and token makes isConnected report false; the cached currency and
        // verification flag are left as they are.
        this.client = null;
        this.accessToken = null;
        log.info("LinkedIn Ads plugin shut down");
    }

    // ================================================================
    // LinkedIn REST dispatch helper
    // ================================================================

    /**
     * GET (read). Returns the raw response body; throws on HTTP status >= 400.
     */
    private String apiGet(String path) throws Exception {
        // Delegates with a null body, which makes doSend issue a plain GET without a Content-Type
        // header.
        return sendBody("GET", path, null);
    }

    /** POST (create) — returns the response body with the created resource's location spliced in. */
    private String apiPost(String path, String jsonBody) throws Exception {
        // The location splicing happens in sendBody only for POST; callers then read the created
        // id with extractCreatedId.
        return sendBody("POST", path, jsonBody);
    }

    /**
     * Partial update sent as POST with the PARTIAL_UPDATE method override.
     * Throws on HTTP status >= 400; the response body is ignored.
     */
    private void apiPartialUpdate(String path, String jsonBody) throws Exception {
        // partialUpdate=true adds the method-override header; callers only learn success or
        // failure, since the response body is never read here.
        HttpResponse<String> response = doSend("POST", path, jsonBody, true);
        if (response.statusCode() >= 400) {
            throw mapError(response);
        }
    }

    /**
     * Shared by GET and POST: any status of 400 or more becomes a LinkedInApiException via
     * mapError, and for POST the created-resource location is merged into the returned JSON.
     */
    private String sendBody(String method, String path, String jsonBody) throws Exception {
        HttpResponse<String> response = doSend(method, path, jsonBody, false);
        if (response.statusCode() >= 400) {
            throw mapError(response);
        }
        String body = response.body();
        // POST-201: LinkedIn returns no body but a Location header pointing at
        // the new resource. Stitch that into the JSON so callers can extract
        // the id uniformly.
        if ("POST".equals(method)) {
            // The Location header is preferred; x-restli-id is consulted only when Location is
            // absent, and an empty string means neither header was sent.
            String loc = response.headers().firstValue("Location")
                    .or(() -> response.headers().firstValue("x-restli-id"))
                    .orElse("");
            if (!loc.isEmpty()) {
                // A blank or "{}" body is replaced outright, because splicing into "{}" would
                // leave a trailing comma, as in {"location":"x",}.
                if (body == null || body.isBlank() || body.equals("{}")) {
                    return "{\"location\":\"" + esc(loc) + "\"}";
                }
                // Body wins for fields, but the Location header is treated as
                // the authoritative "id" source — append it as a top-level field
                // so downstream extractCreatedId() can read it. We do this by
                // splicing the {"location":"…"} entry right after the opening
                // brace of the body.
                String trimmed = body.trim();
                // Example: body {"id":5} with Location urn:x becomes {"location":"urn:x","id":5};
                // a body that does not start with a brace, such as a JSON array, falls through and
                // is returned unchanged.
                if (trimmed.startsWith("{")) {
                    return "{\"location\":\"" + esc(loc) + "\","
                            + trimmed.substring(1);
                }
            }
        }
        // A null body is normalised to an empty string so callers can run the string helpers
        // without null checks.
        return body == null ? "" : body;
    }

    private HttpResponse<String> doSend(String method, String path, String jsonBody,
                                        boolean partialUpdate) throws Exception {
        // path must start with a slash and already carry its query string, URL-encoded where
        // needed; it is appended verbatim to the base.
        String url = apiBase + path;
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("X-Restli-Protocol-Version", "2.0.0")
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
        if (partialUpdate) {
            b.header("X-HTTP-Method-Override", "PARTIAL_UPDATE");
        }
        // A non-null body is sent as UTF-8 JSON with the caller's method; POST without a body gets
        // an explicit empty publisher, and GET uses the builder's GET().
        if (jsonBody != null) {
            b.header("Content-Type", "application/json");
            b.method(method, HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            b.GET();
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody());
        }
        // Blocks until the whole response body has been read into a String; the status is returned
        // unexamined so the caller decides what 400 or more means.
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static LinkedInApiException mapError(HttpResponse<String> response) {
        // Prefers LinkedIn's "message" field; if it is missing the raw body is used, and if that
        // is blank too the text reads like "LinkedIn API HTTP 503". serviceErrorCode may come back
        // as an empty string.
        String body = response.body() == null ? "" : response.body();
        int status = response.statusCode();
        String message = extractJson(body, "message");
        String serviceErrorCode = extractJson(body, "serviceErrorCode");
        if (message.isEmpty()) {
            message = body.isBlank() ? "LinkedIn API HTTP " + status : body;
        }
        return new LinkedInApiException(status, message, serviceErrorCode);
    }

    /**
     * Unchecked, so it propagates out of apiGet and apiPost untouched; most tools catch it ahead
     * of their generic Exception handler to report render() rather than a bare message.
     */
    static final class LinkedInApiException extends RuntimeException {
        final int httpStatus;
        final String serviceErrorCode;

        LinkedInApiException(int httpStatus, String message, String serviceErrorCode) {
            super(message);
            this.httpStatus = httpStatus;
            this.serviceErrorCode = serviceErrorCode;
        }

        String render() {
            // Example: status 401 with message "Invalid token" and code 100 renders "LinkedIn API
            // error 401: Invalid token (serviceErrorCode=100)"; the suffix is dropped when no code
            // was found.
            StringBuilder sb = new StringBuilder("LinkedIn API error ").append(httpStatus)
                    .append(": ").append(getMessage());
            if (serviceErrorCode != null && !serviceErrorCode.isEmpty()) {
                sb.append(" (serviceErrorCode=").append(serviceErrorCode).append(")");
            }
            return sb.toString();
        }
    }

    // ================================================================
    // Ad-account currency discovery
    // ================================================================

    /**
     * Lazy one-time read of the configured ad-account's currency into
     * {@link #adAccountCurrency}. Once cached, no further API calls until the
     * next {@code initialize()}.
     *
     * <p>Throws if the account cannot be read or reports no currency — the
     * paid-ads quota cannot be reserved without knowing what the budget is
     * denominated in.</p>
     */
    private void discoverAdAccountCurrency() {
        // Fast path after one successful lookup; failures leave the flag false, so the next
        // budget-bearing call retries the request.
        if (currencyVerified.get()) return;
        String json;
        try {
            // Any transport or HTTP failure is wrapped in a RuntimeException carrying the account
            // id; the tools catch it and return its message as a failed result.
            json = apiGet("/v2/adAccounts/" + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Failed to read ad account " + adAccountId
                    + " (currency lookup): " + e.getMessage(), e);
        }
        // Tries "currency" first, then "currencyCode"; extractJson returns the first match
        // anywhere in the body, nested objects included.
        String currency = extractJson(json, "currency");
        if (currency.isEmpty()) currency = extractJson(json, "currencyCode");
        if (currency.isEmpty()) {
            throw new RuntimeException("Could not determine ad account currency from LinkedIn response — "
                    + "cannot reserve paid-ads quota without knowing the account's currency. "
                    + "Verify the access token carries the r_ads scope.");
        }
        // Normalised with the root locale, e.g. "cad" becomes "CAD"; the currency is written
        // before the flag, so a thread that sees the flag set also sees the currency.
        adAccountCurrency = currency.toUpperCase(java.util.Locale.ROOT);
        currencyVerified.set(true);
    }

    /**
     * Reserve {@code dailyBudgetLocalCents × 30}, converted to USD cents, from the
     * {@code PAID_ADS_USD_CENTS_PER_MONTH} dimension. The dimension and the
     * reservation method are looked up reflectively so this plugin doesn't have a
     * hard compile dependency on the {@code QuotaDimension} enum.
     *
     * @return false if the forecast overflows, the quota service refuses the
     *         reservation or the reservation call fails; true otherwise (including
     *         when no quota backend is available)
     */
    boolean reservePaidAdsBudget(long dailyBudgetLocalCents, String localCurrency) {
        // With no backend configured the check is skipped and the spend is allowed.
        if (quotaService == null) return true;
        long amountLocal;
        try {
            // Negative budgets are clamped to zero and multiplyExact throws instead of wrapping: a
            // daily 7500 cents gives 225000 local cents, while any daily value above
            // Long.MAX_VALUE / 30 is refused.
            amountLocal = Math.multiplyExact(Math.max(0L, dailyBudgetLocalCents), 30L);
        } catch (ArithmeticException overflow) {
            log.warn("daily budget overflow on LinkedIn paid-ads quota: daily={}",
                    dailyBudgetLocalCents);
            return false;
        }
        // The quota dimension is denominated in USD cents.
        long amountUsdCents = fxRateService.convertToUsdCents(amountLocal, localCurrency);
        try {
            // The enum is loaded by name; if the class is absent, the ClassNotFoundException
            // handler at the end allows the spend.
            Class<?> dimCls = Class.forName(
                    "com.cydato.pulse.security.quota.QuotaDimension");
            Object dim;
            // A missing PAID_ADS_USD_CENTS_PER_MONTH constant makes valueOf throw
            // IllegalArgumentException, which is likewise treated as nothing to enforce.
            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object val = Enum.valueOf(dimCls.asSubclass(Enum.class),
                        "PAID_ADS_USD_CENTS_PER_MONTH");
                dim = val;
            } catch (IllegalArgumentException missing) {
                return true;
            }
            try {
                // Signatures are tried in order: tryReserve(dimension, amount), then
                // tryReserve(orgId, dimension, amount), then tryReserveCounter(orgId, dimension,
                // 0, amount); if none exists the reservation is skipped and the spend allowed.
                Method m = quotaService.getClass().getMethod("tryReserve",
                        dimCls, long.class);
                Object out = m.invoke(quotaService, dim, amountUsdCents);
                // Only an explicit Boolean false refuses; a void method (null result) or any
                // non-Boolean return counts as granted.
                return !(out instanceof Boolean b) || b;
            } catch (NoSuchMethodException e) {
                try {
                    Method m = quotaService.getClass().getMethod("tryReserve",
                            String.class, dimCls, long.class);
                    Object out = m.invoke(quotaService, orgId, dim, amountUsdCents);
                    return !(out instanceof Boolean b) || b;
                } catch (NoSuchMethodException e1) {
                    try {
                        Method m = quotaService.getClass().getMethod("tryReserveCounter",
                                String.class, dimCls, long.class, long.class);
                        // 0L fills the first long slot and the USD-cent amount the second.
                        Object out = m.invoke(quotaService, orgId, dim, 0L, amountUsdCents);
                        return !(out instanceof Boolean b) || b;
                    } catch (NoSuchMethodException ignored) {
                        return true;
                    }
                }
            }
        } catch (ClassNotFoundException | NoSuchFieldError absent) {
            return true;
        } catch (ReflectiveOperationException e) {
            // Other reflective failures, including an InvocationTargetException thrown from inside
            // the backend, refuse the spend rather than allow it.
            log.warn("Paid-ads quota reservation failed: {}", e.getMessage());
            return false;
        }
    }

    // ================================================================
    // JSON helpers
    // ================================================================

    private static String esc(String s) {
        // Null becomes an empty string, so an absent value renders as an empty JSON string
        // literal.
        if (s == null) return "";
        // Backslashes are escaped first. Doing them after quotes would double the backslash added
        // in front of each quote. CR and tab are escaped too.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private static String extractJson(String json, String field) {
        // Regex lookup of the first occurrence of a key anywhere in the text; the quoted form is
        // tried first and its escapes are returned as written, not unescaped. Example:
        // {"id":123,"name":"a\"b"} gives 123 for id and a\"b for name; a missing key gives an
        // empty string.
        if (json == null) return "";
        Matcher qm = Pattern.compile(
                "\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""
        ).matcher(json);
        if (qm.find()) return qm.group(1);
        // Unquoted fallback for numbers, booleans and null: captures up to the next whitespace,
        // comma, closing brace or bracket, so "count": 42} yields 42.
        Matcher nm = Pattern.compile(
                "\"" + Pattern.quote(field) + "\"\\s*:\\s*([^\\s,}\\]]+)"
        ).matcher(json);
        return nm.find() ? nm.group(1) : "";
    }

    /** Convert a dollar amount argument to integer cents (avoid floating-point fuzz). */
    private static long dollarsToCents(Object value, String field) {
        // Null, blank and the text "null" all count as missing; strings are parsed as doubles, so
        // "75.00" and the number 75 both give 7500.
        if (value == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        double d;
        if (value instanceof Number n) {
            d = n.doubleValue();
        } else {
            String s = String.valueOf(value).trim();
            if (s.isEmpty() || "null".equals(s)) {
                throw new IllegalArgumentException(field + " is required");
            }
            try { d = Double.parseDouble(s); }
            catch (NumberFormatException e) {
                throw new IllegalArgumentException(field + " must be a number, got: " + s);
            }
        }
        // Negatives are rejected here, so every cents value this returns is zero or more.
        if (d < 0) throw new IllegalArgumentException(field + " must be >= 0");
        // Rounding absorbs binary error: 19.99 * 100 is slightly below 1999 as a double, and
        // Math.round brings it back to 1999.
        return Math.round(d * 100.0);
    }

    /** Render a cents amount as a LinkedIn {@code Money} JSON snippet in the account currency (CAD if unknown). */
    private String moneyJson(long cents) {
        // Callers pass non-negative cents from dollarsToCents. Example: 7505 renders as amount
        // "75.05" and 7550 as "75.50"; the zero pad keeps a single-digit fraction two wide.
        long whole = cents / 100L;
        long frac = Math.abs(cents % 100L);
        // Before any currency lookup has succeeded the amount is labelled CAD; afterwards the
        // discovered account currency is used.
        String currency = (adAccountCurrency == null || adAccountCurrency.isEmpty())
                ? "CAD" : adAccountCurrency;
        return "{\"currencyCode\":\"" + currency + "\","
                + "\"amount\":\"" + whole + "." + (frac < 10 ? "0" : "") + frac + "\"}";
    }

    private static String stringParam(Map<String, Object> params, String key) {
        // Null, blank and the literal "null" all map to empty, so callers test required parameters
        // with isEmpty().
        Object v = params.get(key);
        if (v == null) return "";
        String s = String.valueOf(v).trim();
        return "null".equals(s) ? "" : s;
    }

    private static String trim(String s) {
        // Null-tolerant trim used for config values, turning absent keys into empty strings.
        return s == null ? "" : s.trim();
    }

    // ================================================================
    // Tool: list_campaigns
    // ================================================================

    private class ListCampaignsTool implements McpTool {
        @Override public String name() { return "linkedin-ads.list_campaigns"; }
        @Override
        public String description() {
            return "List paid campaigns in the configured LinkedIn ad account. "
                    + "Returns id, name, status, objectiveType, dailyBudget for each.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number",
                    "Maximum campaigns (default: 25, max: 100)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // A non-numeric max_results, such as a string, is ignored and the default 25 kept;
            // numbers are clamped to 1..100, so 500 becomes 100 and 0 becomes 1.
            int count = 25;
            if (params.get("max_results") instanceof Number n) {
                count = Math.min(100, Math.max(1, n.intValue()));
            }
            try {
                // One request with q=search and count as the page size; no further pages are
                // fetched.
                String path = "/v2/adAccounts/" + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaigns?q=search&count=" + count;
                String json = apiGet(path);
                return ToolResult.ok(formatCampaignList(json));
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list campaigns: " + e.getMessage());
            }
        }

        private String formatCampaignList(String json) {
            // Hand-rolled scan: locate the "elements" key, match brackets to isolate its array,
            // then cut out each top-level {…} object and read fields from it with extractJson.
            int elementsIdx = json == null ? -1 : json.indexOf("\"elements\"");
            if (elementsIdx < 0) return "No campaigns found.";
            int arrayStart = json.indexOf('[', elementsIdx);
            if (arrayStart < 0) return "No campaigns found.";
            // Find the end of the "elements" array by bracket matching.
            int depth = 0, arrayEnd = arrayStart;
            // depth counts [ and ]; the first ] that brings it back to zero closes the elements
            // array, so arrays nested inside campaign objects are skipped over.
            for (int i = arrayStart; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '[') depth++;
                else if (c == ']' && --depth == 0) { arrayEnd = i; break; }
            }
            String arr = json.substring(arrayStart + 1, arrayEnd);
            StringBuilder sb = new StringBuilder();
            // Walk the top-level array elements, extracting {..} substrings.
            int objDepth = 0, objStart = -1, idx = 0;
            // Braces are counted the same way, so only objects directly inside the array become
            // entries; nested objects stay within their parent's substring and idx numbers the
            // entries from 1.
            for (int i = 0; i < arr.length(); i++) {
                char c = arr.charAt(i);
                if (c == '{') {
                    if (objDepth == 0) objStart = i;
                    objDepth++;
                } else if (c == '}') {
                    if (--objDepth == 0 && objStart >= 0) {
                        idx++;
                        String obj = arr.substring(objStart, i + 1);
                        String id = LinkedInAdsPlugin.extractJson(obj, "id");
                        String name = LinkedInAdsPlugin.extractJson(obj, "name");
                        String status = LinkedInAdsPlugin.extractJson(obj, "status");
                        String objective = LinkedInAdsPlugin.extractJson(obj, "objectiveType");
                        // amount and currencyCode take the first occurrence within this campaign
                        // object; a campaign with no amount anywhere gets no budget line.
                        String amount = LinkedInAdsPlugin.extractJson(obj, "amount");
                        String currency = LinkedInAdsPlugin.extractJson(obj, "currencyCode");
                        sb.append(idx).append(". **").append(name.isEmpty() ? "(unnamed)" : name).append("**\n");
                        sb.append("   ID: `").append(id).append("`");
                        if (!status.isEmpty()) sb.append("  Status: ").append(status);
                        if (!objective.isEmpty()) sb.append("  Objective: ").append(objective);
                        sb.append('\n');
                        if (!amount.isEmpty()) {
                            // An amount without a currencyCode in the same object is shown as CAD.
                            sb.append("   Daily budget: ").append(amount).append(' ')
                              .append(currency.isEmpty() ? "CAD" : currency).append('\n');
                        }
                        sb.append('\n');
                        objStart = -1;
                    }
                }
            }
            // An elements array holding no objects is reported the same way as a missing one.
            if (idx == 0) return "No campaigns found.";
            return idx + " campaign(s):\n\n" + sb;
        }
    }

    // ================================================================
    // Tool: create_campaign_group (non-spending — no quota reservation)
    // ================================================================

    private class CreateCampaignGroupTool implements McpTool {
        @Override public String name() { return "linkedin-ads.create_campaign_group"; }
        @Override
        public String description() {
            return "Create a campaign group (envelope owning the budget + scheduling for one or more campaigns). "
                    + "totalBudget is CAD dollars. Status defaults to DRAFT.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Group name", true),
                    new ParameterDef("totalBudget", "number", "Total CAD budget for the whole group (dollars)", true),
                    new ParameterDef("status", "string",
                            "DRAFT (default), ACTIVE, PAUSED, ARCHIVED, COMPLETED", false),
                    new ParameterDef("runScheduleStart", "number",
                            "Run schedule start (epoch millis)", false),
                    new ParameterDef("runScheduleEnd", "number",
                            "Run schedule end (epoch millis, optional)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Name and budget are validated before the currency lookup or any POST, so bad input
            // fails without a request.
            String name = stringParam(params, "name");
            if (name.isEmpty()) return ToolResult.fail("name is required");
            long totalBudgetCents;
            try {
                totalBudgetCents = dollarsToCents(params.get("totalBudget"), "totalBudget");
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }
            String status = stringParam(params, "status");
            if (status.isEmpty()) status = "DRAFT";
            // No quota is reserved for groups, but the currency lookup still runs so moneyJson
            // labels totalBudget with the account currency instead of the CAD fallback.
            try { discoverAdAccountCurrency(); }
            catch (RuntimeException e) { return ToolResult.fail(e.getMessage()); }

            try {
                // The body is assembled by hand; free-text values go through esc, while
                // adAccountId is inserted as configured.
                StringBuilder body = new StringBuilder("{");
                body.append("\"account\":\"urn:li:sponsoredAccount:").append(adAccountId).append("\",");
                body.append("\"name\":\"").append(esc(name)).append("\",");
                body.append("\"status\":\"").append(esc(status)).append("\",");
                body.append("\"totalBudget\":").append(moneyJson(totalBudgetCents));
                Object start = params.get("runScheduleStart");
                Object end = params.get("runScheduleEnd");
                // runSchedule is written only when at least one bound is a Number; other types are
                // ignored. Start alone gives "runSchedule":{"start":…}, and both bounds are joined
                // by a comma via the wrote flag.
                if (start instanceof Number || end instanceof Number) {
                    body.append(",\"runSchedule\":{");
                    boolean wrote = false;
                    if (start instanceof Number sn) {
                        body.append("\"start\":").append(sn.longValue()); wrote = true;
                    }
                    if (end instanceof Number en) {
                        if (wrote) body.append(',');
                        body.append("\"end\":").append(en.longValue());
                    }
                    body.append('}');
                }
                body.append('}');

                String response = apiPost("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaignGroups", body.toString());
                // The id comes from the spliced location when LinkedIn sent one, otherwise from
                // the body's id field, otherwise it is empty.
                String id = extractCreatedId(response);
                log.info("linkedin-ads.create_campaign_group: id={} name={}", id, name);
                // totalBudgetCents / 100.0 prints as a double, so 150000 cents shows as 1500.0.
                return ToolResult.ok("Campaign group created.\n"
                        + "ID: `" + id + "`\n"
                        + "Name: " + name + "\n"
                        + "Total budget: " + (totalBudgetCents / 100.0) + " CAD\n"
                        + "Status: " + status);
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create campaign group: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // Tool: create_campaign (MUST reserve paid-ads quota)
    // ================================================================

    private class CreateCampaignTool implements McpTool {
        @Override public String name() { return "linkedin-ads.create_campaign"; }
        @Override
        public String description() {
            return "Create a paid campaign under an existing campaign group. "
                    + "Hits PAID_ADS_CAD_MONTH quota with a forecast of dailyBudget * 30. "
                    + "Default targeting: Canada (urn:li:geo:101174742).";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaignGroupUrn", "string",
                            "URN of the parent group (urn:li:sponsoredCampaignGroup:...)", true),
                    new ParameterDef("name", "string", "Campaign name", true),
                    new ParameterDef("objectiveType", "string",
                            "BRAND_AWARENESS / WEBSITE_VISITS / LEAD_GENERATION / WEBSITE_CONVERSIONS", true),
                    new ParameterDef("type", "string",
                            "SPONSORED_UPDATES / TEXT_AD / SPONSORED_INMAILS (default SPONSORED_UPDATES)", false),
                    new ParameterDef("dailyBudget_cad", "number",
                            "Daily budget in CAD dollars (e.g. 75.00)", true),
                    new ParameterDef("costType", "string", "CPM (default) or CPC", false),
                    new ParameterDef("unitCost_cad", "number",
                            "Bid (CAD dollars). Required for CPC, optional for CPM auto-bid.", false),
                    new ParameterDef("geo_urns", "string",
                            "Comma-sep geo URNs (default urn:li:geo:101174742 = Canada)", false),
                    new ParameterDef("industry_urns", "string",
                            "Comma-sep industry URNs (optional)", false),
                    new ParameterDef("job_title_urns", "string",
                            "Comma-sep job-title URNs (optional)", false),
                    new ParameterDef("company_size_urns", "string",
                            "Comma-sep company-size URNs (optional)", false),
                    new ParameterDef("status", "string",
                            "DRAFT (default), ACTIVE, PAUSED, ARCHIVED, COMPLETED", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String groupUrn = stringParam(params, "campaignGroupUrn");
            String name = stringParam(params, "name");
            String objective = stringParam(params, "objectiveType");
            // Required strings are checked before numbers, so the first missing one is the message
            // returned.
            if (groupUrn.isEmpty()) return ToolResult.fail("campaignGroupUrn is required");
            if (name.isEmpty()) return ToolResult.fail("name is required");
            if (objective.isEmpty()) return ToolResult.fail("objectiveType is required");
            String type = stringParam(params, "type");
            if (type.isEmpty()) type = "SPONSORED_UPDATES";
            String costType = stringParam(params, "costType");
            if (costType.isEmpty()) costType = "CPM";
            String status = stringParam(params, "status");
            if (status.isEmpty()) status = "DRAFT";

            long dailyBudgetCents;
            try {
                // Budget parsing precedes the currency lookup and reservation, so a malformed or
                // negative amount fails without consuming quota.
                dailyBudgetCents = dollarsToCents(params.get("dailyBudget_cad"), "dailyBudget_cad");
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }
            Long unitCostCents = null;
            // unitCost_cad is optional, but a present and invalid value fails the call rather than
            // being dropped.
            if (params.get("unitCost_cad") != null) {
                try {
                    unitCostCents = dollarsToCents(params.get("unitCost_cad"), "unitCost_cad");
                } catch (IllegalArgumentException e) {
                    return ToolResult.fail(e.getMessage());
                }
            }
            // costType is matched case-insensitively: "cpc" with no bid or a bid of 0 fails, while
            // CPM accepts a missing bid.
            if ("CPC".equalsIgnoreCase(costType) && (unitCostCents == null || unitCostCents <= 0)) {
                return ToolResult.fail("unitCost_cad is required for CPC bidding");
            }

            // Pre-flight: the account's currency is needed to convert the
            // quota forecast to USD cents.
            try { discoverAdAccountCurrency(); }
            catch (RuntimeException e) { return ToolResult.fail(e.getMessage()); }

            // Reservation precedes the POST; the daily cents are passed and reservePaidAdsBudget
            // multiplies them by 30 and converts to USD cents.
            if (!reservePaidAdsBudget(dailyBudgetCents, adAccountCurrency)) {
                // The forecast shown is in whole local units by integer division: 7550 daily cents
                // gives 7550 * 30 / 100 = 2265.
                return ToolResult.fail("Monthly paid-ads spend quota exhausted for org "
                        + orgId + " (forecast " + (dailyBudgetCents * 30L / 100L) + " "
                        + adAccountCurrency + ", converted to USD via FX)");
            }

            try {
                StringBuilder body = new StringBuilder("{");
                body.append("\"account\":\"urn:li:sponsoredAccount:").append(adAccountId).append("\",");
                body.append("\"campaignGroup\":\"").append(esc(groupUrn)).append("\",");
                body.append("\"name\":\"").append(esc(name)).append("\",");
                body.append("\"objectiveType\":\"").append(esc(objective)).append("\",");
                body.append("\"type\":\"").append(esc(type)).append("\",");
                body.append("\"status\":\"").append(esc(status)).append("\",");
                body.append("\"costType\":\"").append(esc(costType)).append("\",");
                // Money fields carry the discovered account currency, since the lookup above has
                // succeeded by this point.
                body.append("\"dailyBudget\":").append(moneyJson(dailyBudgetCents));
                if (unitCostCents != null) {
                    body.append(",\"unitCost\":").append(moneyJson(unitCostCents));
                }
                // Targeting is always included; without geo_urns it falls back to GEO_CANADA.
                body.append(",\"targetingCriteria\":").append(buildTargetingCriteria(params));
                body.append('}');

                String response = apiPost("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaigns", body.toString());
                // The id comes from the spliced location if present, else the body's id, else
                // empty.
                String id = extractCreatedId(response);

                log.info("linkedin-ads.create_campaign: id={} name={} objective={} daily={} CAD",
                        id, name, objective, dailyBudgetCents / 100.0);
                return ToolResult.ok("Campaign created.\n"
                        + "ID: `" + id + "`\n"
                        + "Name: " + name + "\n"
                        + "Objective: " + objective + "\n"
                        + "Type: " + type + "\n"
                        + "Daily budget: " + (dailyBudgetCents / 100.0) + " CAD\n"
                        + "Status: " + status);
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create campaign: " + e.getMessage());
            }
        }

        private String buildTargetingCriteria(Map<String, Object> params) {
            // Builds an AND of facet ORs: each non-empty list becomes {"or":{facetUrn:[…]}} joined
            // under include.and. Locations are never empty because of the default, so the and
            // array has at least one entry.
            List<String> geoUrns = splitUrns(stringParam(params, "geo_urns"));
            if (geoUrns.isEmpty()) geoUrns = List.of(GEO_CANADA);
            List<String> industryUrns = splitUrns(stringParam(params, "industry_urns"));
            List<String> jobTitleUrns = splitUrns(stringParam(params, "job_title_urns"));
            List<String> companySizeUrns = splitUrns(stringParam(params, "company_size_urns"));

            StringBuilder ors = new StringBuilder();
            appendFacet(ors, "urn:li:adTargetingFacet:locations", geoUrns);
            appendFacet(ors, "urn:li:adTargetingFacet:industries", industryUrns);
            appendFacet(ors, "urn:li:adTargetingFacet:titles", jobTitleUrns);
            appendFacet(ors, "urn:li:adTargetingFacet:staffCountRanges", companySizeUrns);

            return "{\"include\":{\"and\":[" + ors + "]}}";
        }

        private void appendFacet(StringBuilder sb, String facetUrn, List<String> urns) {
            // Empty lists are skipped and a comma is written only after an earlier facet, keeping
            // the array valid when middle facets are absent.
            if (urns.isEmpty()) return;
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"or\":{\"").append(facetUrn).append("\":[");
            for (int i = 0; i < urns.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(esc(urns.get(i))).append('"');
            }
            sb.append("]}}");
        }

        private List<String> splitUrns(String csv) {
            // Splits on commas, trims and drops blanks, e.g. "a, b,,c " gives [a, b, c]; an empty
            // input gives an immutable empty list.
            if (csv == null || csv.isEmpty()) return List.of();
            List<String> out = new ArrayList<>();
            for (String s : csv.split(",")) {
                String t = s.trim();
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        }
    }

    // ================================================================
    // Tool: create_creative (non-spend-bearing)
    // ================================================================

    private class CreateCreativeTool implements McpTool {
        @Override public String name() { return "linkedin-ads.create_creative"; }
        @Override
        public String description() {
            return "Attach a creative (sponsored organic post / dark post / sponsored InMail) "
                    + "to an existing campaign. The reference must be a UGC URN you already own.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaignUrn", "string",
                            "Parent campaign URN (urn:li:sponsoredCampaign:...)", true),
                    new ParameterDef("type", "string",
                            "SPONSORED_STATUS_UPDATE (default) or SPONSORED_INMAIL", false),
                    new ParameterDef("contentReference", "string",
                            "URN of the UGC post to sponsor (urn:li:share:... or urn:li:ugcPost:...)", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Status is fixed to ACTIVE in the body; only type has a default,
            // SPONSORED_STATUS_UPDATE.
            String campaignUrn = stringParam(params, "campaignUrn");
            String reference = stringParam(params, "contentReference");
            String type = stringParam(params, "type");
            if (type.isEmpty()) type = "SPONSORED_STATUS_UPDATE";
            if (campaignUrn.isEmpty()) return ToolResult.fail("campaignUrn is required");
            if (reference.isEmpty()) return ToolResult.fail("contentReference is required");

            try {
                // Body shape: campaign URN, type, status and content.reference, each
                // caller-supplied string escaped; the created id is read as in the other create
                // tools.
                String body = "{\"campaign\":\"" + esc(campaignUrn) + "\","
                        + "\"type\":\"" + esc(type) + "\","
                        + "\"status\":\"ACTIVE\","
                        + "\"content\":{\"reference\":\"" + esc(reference) + "\"}}";
                String response = apiPost("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/creatives", body);
                String id = extractCreatedId(response);
                log.info("linkedin-ads.create_creative: id={} campaign={}", id, campaignUrn);
                return ToolResult.ok("Creative created.\n"
                        + "ID: `" + id + "`\n"
                        + "Campaign: " + campaignUrn + "\n"
                        + "Type: " + type + "\n"
                        + "Reference: " + reference);
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to create creative: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // Tool: pause_campaign (non-spend-bearing)
    // ================================================================

    private class PauseCampaignTool implements McpTool {
        @Override public String name() { return "linkedin-ads.pause_campaign"; }
        @Override
        public String description() {
            return "Pause a paid campaign immediately (PARTIAL_UPDATE with status=PAUSED). "
                    + "Spend stops at the next pacing tick (~5 min).";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("campaignId", "string",
                    "Numeric campaign id", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = stringParam(params, "campaignId");
            if (id.isEmpty()) return ToolResult.fail("campaignId is required");
            try {
                // The Rest.li $set patch names only status, so no other field is sent.
                String body = "{\"patch\":{\"$set\":{\"status\":\"PAUSED\"}}}";
                // Both account and campaign ids are URL-encoded into the path; any status below
                // 400 counts as success because apiPartialUpdate ignores the body.
                apiPartialUpdate("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaigns/" + URLEncoder.encode(id, StandardCharsets.UTF_8), body);
                log.info("linkedin-ads.pause_campaign: id={}", id);
                return ToolResult.ok("Campaign `" + id + "` paused.");
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to pause campaign: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // Tool: set_daily_budget (MUST reserve paid-ads quota)
    // ================================================================

    private class SetDailyBudgetTool implements McpTool {
        @Override public String name() { return "linkedin-ads.set_daily_budget"; }
        @Override
        public String description() {
            return "Change a campaign's daily budget. Hits PAID_ADS_CAD_MONTH quota with a "
                    + "forecast of newBudget * 30. CAD only.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaignId", "string", "Numeric campaign id", true),
                    new ParameterDef("dailyBudget_cad", "number",
                            "New daily budget in CAD dollars (e.g. 100.00)", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = stringParam(params, "campaignId");
            if (id.isEmpty()) return ToolResult.fail("campaignId is required");
            long cents;
            try {
                cents = dollarsToCents(params.get("dailyBudget_cad"), "dailyBudget_cad");
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            }
            // Same order as create_campaign: parse, discover currency, reserve, then patch; a
            // refused reservation returns before LinkedIn is called.
            try { discoverAdAccountCurrency(); }
            catch (RuntimeException e) { return ToolResult.fail(e.getMessage()); }

            if (!reservePaidAdsBudget(cents, adAccountCurrency)) {
                return ToolResult.fail("Monthly paid-ads spend quota exhausted for org "
                        + orgId + " (forecast " + (cents * 30L / 100L) + " "
                        + adAccountCurrency + ", converted to USD via FX)");
            }

            try {
                // The patch names only dailyBudget, rendered by moneyJson in the account currency.
                String body = "{\"patch\":{\"$set\":{\"dailyBudget\":" + moneyJson(cents) + "}}}";
                apiPartialUpdate("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaigns/" + URLEncoder.encode(id, StandardCharsets.UTF_8), body);
                log.info("linkedin-ads.set_daily_budget: id={} new={} CAD", id, cents / 100.0);
                return ToolResult.ok("Daily budget for campaign `" + id + "` set to "
                        + (cents / 100.0) + " CAD.");
            } catch (LinkedInApiException e) {
                return ToolResult.fail(e.render());
            } catch (Exception e) {
                return ToolResult.fail("Failed to set daily budget: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // Tool: get_analytics (non-spending — no quota reservation)
    // ================================================================

    private class GetAnalyticsTool implements McpTool {
        @Override public String name() { return "linkedin-ads.get_analytics"; }
        @Override
        public String description() {
            return "Aggregate analytics (impressions, clicks, spend CAD, conversions) for one "
                    + "or more campaigns over a date range.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("campaignUrns", "string",
                            "Comma-sep campaign URNs (urn:li:sponsoredCampaign:...)", true),
                    new ParameterDef("startDate", "string", "Start date YYYY-MM-DD", true),
                    new ParameterDef("endDate", "string", "End date YYYY-MM-DD (optional, defaults to today)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String urnsCsv = stringParam(params, "campaignUrns");
            String start = stringParam(params, "startDate");
            String end = stringParam(params, "endDate");
            if (urnsCsv.isEmpty()) return ToolResult.fail("campaignUrns is required");
            if (start.isEmpty()) return ToolResult.fail("startDate is required");

            // endDate is optional and sends no end fields when absent; a present but malformed
            // date fails with its own message before any request.
            int[] s = parseYmd(start);
            int[] e = end.isEmpty() ? null : parseYmd(end);
            if (s == null) return ToolResult.fail("startDate must be YYYY-MM-DD");
            if (!end.isEmpty() && e == null) return ToolResult.fail("endDate must be YYYY-MM-DD");

            try {
                // The query is built by hand: date parts as separate dateRange.* parameters, a
                // fixed field list, and campaigns as List(urn1,urn2) with each URN URL-encoded but
                // the List( , ) syntax left literal.
                StringBuilder url = new StringBuilder("/v2/adAnalytics?q=analytics");
                url.append("&pivot=CAMPAIGN");
                url.append("&dateRange.start.year=").append(s[0]);
                url.append("&dateRange.start.month=").append(s[1]);
                url.append("&dateRange.start.day=").append(s[2]);
                if (e != null) {
                    url.append("&dateRange.end.year=").append(e[0]);
                    url.append("&dateRange.end.month=").append(e[1]);
                    url.append("&dateRange.end.day=").append(e[2]);
                }
                url.append("&fields=impressions,clicks,costInLocalCurrency,externalWebsiteConversions");
                url.append("&campaigns=List(");
                // Each URN is trimmed and then encoded, so its colons travel as %3A inside the
                // List(...).
                String[] parts = urnsCsv.split(",");
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) url.append(',');
                    url.append(URLEncoder.encode(parts[i].trim(), StandardCharsets.UTF_8));
                }
                url.append(')');

                String json = apiGet(url.toString());
                return ToolResult.ok(summariseAnalytics(json));
            } catch (LinkedInApiException ex) {
                return ToolResult.fail(ex.render());
            } catch (Exception ex) {
                return ToolResult.fail("Failed to fetch analytics: " + ex.getMessage());
            }
        }

        private String summariseAnalytics(String json) {
            // Scans the whole body with one regex per metric and sums every match, so totals cover
            // all returned rows; rows counts cost matches only.
            double spendTotal = 0;
            long impressionsTotal = 0, clicksTotal = 0, conversionsTotal = 0;
            int rows = 0;
            // Cost may be a quoted or bare decimal; only digits and dots are captured, so negative
            // or exponent forms do not match.
            var costM = java.util.regex.Pattern.compile(
                    "\"costInLocalCurrency\"\\s*:\\s*\"?([0-9.]+)\"?"
            ).matcher(json);
            while (costM.find()) {
                rows++;
                try { spendTotal += Double.parseDouble(costM.group(1)); }
                catch (NumberFormatException ignore) { /* skip non-numeric */ }
            }
            var impM = java.util.regex.Pattern.compile("\"impressions\"\\s*:\\s*([0-9]+)").matcher(json);
            while (impM.find()) {
                try { impressionsTotal += Long.parseLong(impM.group(1)); }
                catch (NumberFormatException ignore) { /* skip non-numeric */ }
            }
            var clkM = java.util.regex.Pattern.compile("\"clicks\"\\s*:\\s*([0-9]+)").matcher(json);
            while (clkM.find()) {
                try { clicksTotal += Long.parseLong(clkM.group(1)); }
                catch (NumberFormatException ignore) { /* skip non-numeric */ }
            }
            var cvM = java.util.regex.Pattern.compile(
                    "\"externalWebsiteConversions\"\\s*:\\s*([0-9]+)"
            ).matcher(json);
            while (cvM.find()) {
                try { conversionsTotal += Long.parseLong(cvM.group(1)); }
                catch (NumberFormatException ignore) { /* skip non-numeric */ }
            }

            // "No data" is reported only when no cost field appeared and the impression and click
            // totals are both zero.
            if (rows == 0 && impressionsTotal == 0 && clicksTotal == 0) {
                return "No analytics data returned for the requested campaigns.";
            }
            // CTR as a percentage, guarded against zero impressions: 50 clicks over 2000
            // impressions gives 2.50.
            double ctr = impressionsTotal == 0 ? 0 : (clicksTotal * 100.0 / impressionsTotal);
            // Locale.ROOT keeps the decimal point a dot; %n inserts the platform line separator,
            // and %% prints a literal percent sign.
            return String.format(java.util.Locale.ROOT,
                    "Aggregate analytics (%d row(s)):%n"
                            + "  Spend:        %.2f CAD%n"
                            + "  Impressions:  %d%n"
                            + "  Clicks:       %d%n"
                            + "  CTR:          %.2f%%%n"
                            + "  Conversions:  %d",
                    rows, spendTotal, impressionsTotal, clicksTotal, ctr, conversionsTotal);
        }
    }

    /**
     * ROAS feedback loop — pulls per-campaign spend/revenue from LinkedIn
     * adAnalytics for the last completed UTC day, joined to the campaign list.
     * Returns {@code [{platform, spend, revenue, stage?, audience?}, …]} as JSON;
     * stage and audience are parsed from the campaign name. Non-spending; any
     * failure is returned as a failed tool result.
     */
    private class RoasInsightsTool implements McpTool {
        @Override public String name() { return "linkedin-ads.roas_insights"; }
        @Override
        public String description() {
            return "Per-campaign spend/revenue normalised to Resonance ad-insights records "
                    + "{platform, spend, revenue, stage} for the ROAS feedback loop.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("count", "number",
                    "Max campaigns to pull analytics for (default 50)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // count is clamped to 1..200, with 50 when absent or non-numeric.
            int count = params.get("count") instanceof Number n
                    ? Math.min(200, Math.max(1, n.intValue())) : 50;
            try {
                String campaignsJson = apiGet("/v2/adAccounts/"
                        + URLEncoder.encode(adAccountId, StandardCharsets.UTF_8)
                        + "/adCampaigns?q=search&count=" + count);
                // Two requests in sequence: the campaign list supplies URNs and names, then one
                // analytics call covers all of them; with no campaigns an empty JSON array is
                // returned without the second call.
                Map<String, String> urnToName = campaignUrnToName(campaignsJson);
                if (urnToName.isEmpty()) return ToolResult.ok("[]");

                // Uses the previous UTC calendar day as both start and end, so results cover one
                // day regardless of the server's time zone.
                LocalDate y = LocalDate.now(ZoneOffset.UTC).minusDays(1);
                StringBuilder url = new StringBuilder("/v2/adAnalytics?q=analytics&pivot=CAMPAIGN");
                url.append("&dateRange.start.year=").append(y.getYear())
                        .append("&dateRange.start.month=").append(y.getMonthValue())
                        .append("&dateRange.start.day=").append(y.getDayOfMonth())
                        .append("&dateRange.end.year=").append(y.getYear())
                        .append("&dateRange.end.month=").append(y.getMonthValue())
                        .append("&dateRange.end.day=").append(y.getDayOfMonth());
                // pivotValues is requested so each row carries the campaign URN used for the name
                // join.
                url.append("&fields=pivotValues,costInLocalCurrency,conversionValueInLocalCurrency");
                url.append("&campaigns=List(");
                int i = 0;
                // Iterates the keys in insertion order; i++ > 0 adds a comma before every URN
                // after the first.
                for (String urn : urnToName.keySet()) {
                    if (i++ > 0) url.append(',');
                    url.append(URLEncoder.encode(urn, StandardCharsets.UTF_8));
                }
                url.append(')');

                String analytics = apiGet(url.toString());
                return ToolResult.ok(
                        MAPPER.writeValueAsString(normalizeLinkedInAnalytics(analytics, urnToName)));
            } catch (Exception e) {
                // LinkedInApiException is not rendered separately here; its message is folded into
                // this generic text like any other failure.
                return ToolResult.fail("Failed to get ROAS insights: " + e.getMessage());
            }
        }
    }

    // ================================================================
    // ROAS helpers
    // ================================================================

    /** Map campaign URN → name from the LinkedIn elements[] responses. Empty-safe. */
    static Map<String, String> campaignUrnToName(String campaignsJson) {
        // LinkedHashMap keeps the element order, which later fixes the order of URNs in the
        // analytics query; elements with a blank or missing id are skipped and an unparseable body
        // yields an empty map.
        Map<String, String> map = new LinkedHashMap<>();
        if (campaignsJson == null || campaignsJson.isBlank()) return map;
        try {
            for (var e : MAPPER.readTree(campaignsJson).path("elements")) {
                String id = e.path("id").asText("");
                if (!id.isBlank()) {
                    // Keys are rebuilt from the id, so id 123 becomes
                    // urn:li:sponsoredCampaign:123, the form compared against pivotValues[0] in
                    // normalizeLinkedInAnalytics.
                    map.put("urn:li:sponsoredCampaign:" + id, e.path("name").asText(""));
                }
            }
        } catch (Exception ignored) { /* graceful degradation */ }
        return map;
    }

    /**
     * Normalise LinkedIn {@code adAnalytics} ({@code elements[].pivotValues[0]}
     * campaign URN + cost + conversionValue) to Resonance ad-insights shape
     * {@code [{platform, spend, revenue, stage?, audience?}, …]}. Stage and
     * audience are only set when the campaign name is known and carries them.
     */
    static List<Map<String, Object>> normalizeLinkedInAnalytics(String analyticsJson,
                                                                Map<String, String> urnToName) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (analyticsJson == null || analyticsJson.isBlank()) return out;
        try {
            // One record per analytics element; rows whose URN is not in the map still produce a
            // record with spend and revenue but no stage or audience.
            for (var el : MAPPER.readTree(analyticsJson).path("elements")) {
                var pivots = el.path("pivotValues");
                String urn = (pivots.isArray() && pivots.size() > 0)
                        ? pivots.get(0).asText("") : "";
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("platform", "linkedin");
                // Missing or non-numeric cost and conversion values become 0, then are rounded to
                // two decimals.
                rec.put("spend", liRound2(el.path("costInLocalCurrency").asDouble(0)));
                rec.put("revenue", liRound2(el.path("conversionValueInLocalCurrency").asDouble(0)));
                String name = urnToName.get(urn);
                String stage = liStageOf(name);
                if (stage != null) {
                    rec.put("stage", stage);
                }
                String aud = liNameSegment(name, 1);
                if (aud != null) {
                    rec.put("audience", aud);
                }
                out.add(rec);
            }
        } catch (Exception ignored) { /* graceful degradation */ }
        return out;
    }

    private static double liRound2(double v) {
        // Two-decimal rounding, e.g. 3.14159 becomes 3.14.
        return Math.round(v * 100.0) / 100.0;
    }

    /** LinkedIn campaign names encode funnel stage as the leading {@code "<Stage> · …"} segment. */
    private static String liStageOf(String campaignName) {
        // Needs a non-empty prefix before the first " · " separator: "Awareness · CFOs" gives
        // "Awareness", while a name starting with the separator or lacking it gives null.
        int sep = campaignName == null ? -1 : campaignName.indexOf(" · ");
        return sep > 0 ? campaignName.substring(0, sep).trim() : null;
    }

    /** Nth {@code " · "}-delimited segment of a campaign name (audience = 1), or null. */
    static String liNameSegment(String campaignName, int index) {
        if (campaignName == null) return null;
        // Requires at least index + 2 segments, so the audience (index 1) needs three: "A · B · C"
        // gives "B", but "A · B" gives null; a blank segment also gives null.
        String[] parts = campaignName.split(" · ");
        return parts.length > index + 1 && !parts[index].isBlank()
                ? parts[index].trim() : null;
    }

    /**
     * LinkedIn returns the URN via either the {@code Location} response header
     * (spliced into the body by {@code sendBody}) or the standard {@code id}
     * field. Try both.
     */
    private static String extractCreatedId(String response) {
        // Blank responses give an empty id; a location value wins over id and is trimmed.
        if (response == null || response.isBlank()) return "";
        String loc = extractJson(response, "location");
        if (!loc.isEmpty()) return loc.trim();
        return extractJson(response, "id");
    }

    private static int[] parseYmd(String s) {
        if (s == null) return null;
        String t = s.trim();
        // Only the digit shape is checked; parts are parsed as written, so a "07" month becomes 7
        // and the three ints are year, month, day.
        if (!t.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        return new int[]{
                Integer.parseInt(t.substring(0, 4)),
                Integer.parseInt(t.substring(5, 7)),
                Integer.parseInt(t.substring(8, 10))
        };
    }

    // ================================================================
    // Test seams
    // ================================================================
    void setAccessTokenForTesting(String token) {
        // Replaces the token without building a client, so isConnected still depends on initialize
        // having run; null is rejected with a NullPointerException.
        this.accessToken = Objects.requireNonNull(token, "token");
    }
    /**
     * Reports whether the currency lookup has succeeded since the last initialize.
     */
    boolean isCurrencyVerifiedForTesting() { return currencyVerified.get(); }
    /**
     * These three let tests confirm the OAuth values were read and trimmed from config.
     */
    String oauthClientIdForTesting() { return oauthClientId; }
    String oauthClientSecretForTesting() { return oauthClientSecret; }
    String oauthRefreshTokenForTesting() { return oauthRefreshToken; }
}
