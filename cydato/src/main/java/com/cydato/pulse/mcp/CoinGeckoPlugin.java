/*
 * Exposes CoinGecko market data as four MCP tools that share one HTTP client, API key and base URL
 * held by the plugin instance. initialize must run first, because it sets baseUrl and apiKey and
 * builds the client that req and exec read. Each inner tool class normalises its params with str,
 * enc and coerceInt, builds a path and query, then sends it through req and exec. It parses the
 * JSON body with the shared MAPPER and returns it through okJson. Any exception inside a tool's
 * try block becomes a failure result through fail, so execute reports errors instead of throwing
 * them.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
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
 * <b>CoinGecko plugin</b> — exposes four tools for crypto market data.
 *
 * <h2>Auth</h2>
 * Optional. Without a key the public API at <i>api.coingecko.com</i> is used.
 * With a key the plugin switches to <i>pro-api.coingecko.com</i>. An explicit
 * base URL override takes precedence over both.
 */
public class CoinGeckoPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(CoinGeckoPlugin.class);

    /**
     * One static mapper serves every tool, both for parsing response bodies and for re-encoding
     * the payload returned to the caller.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice: as the connect timeout in initialize and as the per-request timeout in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final String PUBLIC_BASE = "https://api.coingecko.com/api/v3";
    private static final String PRO_BASE = "https://pro-api.coingecko.com/api/v3";

    /**
     * Null until initialize runs and again after shutdown, and isConnected reports exactly this.
     */
    private HttpClient client;
    /**
     * An empty string means no key: req then adds no auth header and initialize picks the public
     * host.
     */
    private String apiKey;
    /**
     * Kept without a trailing slash so that paths beginning with "/" join cleanly in req.
     */
    private String baseUrl;

    @Override public String pluginId()    { return "coingecko"; }
    @Override public String displayName() { return "CoinGecko"; }
    @Override public String description() {
        return "Crypto market data (prices, market caps, trending, OHLC history) via CoinGecko. "
                + "Works without any API key on the public tier; paste a Demo or Pro key for higher "
                + "limits and the Pro host.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Neither field is required, so an empty config still yields a working public-tier setup.
        return List.of(
                new ConfigField("apiKey",
                        "API key (optional — leave blank for public tier)",
                        "password", false, "CG-… or blank"),
                new ConfigField("baseUrl",
                        "API base URL (override — optional)",
                        "text", false, "")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Trimmed so that a key made only of whitespace counts as empty and selects the public
        // tier.
        this.apiKey = config.getOrDefault("apiKey", "").trim();
        String override = config.getOrDefault("baseUrl", "").trim();
        if (!override.isEmpty()) {
            this.baseUrl = override.replaceAll("/+$", "");
        } else {
            // Any non-empty key, a Demo key included, selects the Pro host unless an override was
            // given.
            this.baseUrl = apiKey.isEmpty() ? PUBLIC_BASE : PRO_BASE;
        }
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Logs only the tier label and the URL, never the key itself.
        log.info("CoinGecko plugin initialised (tier={}, baseUrl={})",
                apiKey.isEmpty() ? "public" : "authenticated", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh inner instances on each call; they read the outer fields when execute runs, so a
        // later initialize changes the host and key they use.
        return List.of(new Price(), new Markets(), new Trending(), new History());
    }

    @Override
    public void shutdown() {
        // Clearing client makes isConnected return false.
        this.client = null;
        this.apiKey = null;
        log.info("CoinGecko plugin shut down");
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────

    private HttpRequest.Builder req(String pathAndQuery) {
        // The caller's path must start with "/" and already be encoded. URI.create throws on
        // illegal characters, and each tool's catch turns that into a failure result.
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + pathAndQuery))
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
        if (!apiKey.isEmpty()) {
            // The Pro host gets the pro key header; any other host gets the demo key header.
            String headerName = baseUrl.contains("pro-api") ? "x-cg-pro-api-key" : "x-cg-demo-api-key";
            b.header(headerName, apiKey);
        }
        return b;
    }

    private String exec(HttpRequest request) throws Exception {
        // Blocking call, and the body is read as a string whatever the status.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Every 4xx and 5xx becomes an exception carrying a hint and the raw body, e.g. a 404
        // yields "CoinGecko API 404 (coin id not found …): " followed by the body.
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (API key invalid — verify in CoinGecko dashboard)";
                case 403 -> " (endpoint not available on this tier)";
                case 404 -> " (coin id not found — CoinGecko ids are slugs like 'bitcoin', 'ethereum')";
                case 429 -> " (rate-limited — public tier caps at ~10-30 req/min; paste an API key for higher)";
                default -> "";
            };
            throw new RuntimeException("CoinGecko API " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    private static Map<String, Object> parseObject(String body) throws Exception {
        // Expects a JSON object at the top level, so an array body throws, and the calling tool
        // reports that as a failure.
        return MAPPER.readValue(body, new TypeReference<>() {});
    }

    private static McpTool.ToolResult okJson(Object payload) {
        try {
            // Encoding errors become a failure result rather than an exception escaping from
            // execute.
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the class name when the message is null, e.g. "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Null becomes "", and any other value goes through String.valueOf, so a numeric param turns
     * into its text form.
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v).trim(); }
    /**
     * Form-style encoding: commas become %2C and spaces become "+".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    // ── Tools ────────────────────────────────────────────────────────────────

    /** Spot price for one or more coin ids, priced in one or more vs currencies. */
    final class Price implements McpTool {
        @Override public String name()        { return "coingecko.price"; }
        @Override public String description() {
            return "Spot price for one or more CoinGecko coin ids, quoted in one or more fiat / "
                    + "stablecoin currencies. Returns { coinId: { vsCurrency: price } }. "
                    + "Ids are CoinGecko slugs: 'bitcoin', 'ethereum', 'solana', 'usd-coin', 'tether'.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("ids", "string", "Comma-separated coin ids (e.g. 'bitcoin,ethereum')", true),
                    new ParameterDef("vs_currencies", "string", "Comma-separated quote currencies (default 'usd')", false),
                    new ParameterDef("include_24hr_change", "string", "'true' to include 24h % change", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The whole list goes out as one encoded value: " Bitcoin, Ethereum" becomes "bitcoin,
            // ethereum" and then "bitcoin%2C+ethereum", keeping the inner space.
            String ids = str(params.get("ids")).toLowerCase();
            if (ids.isEmpty()) return ToolResult.fail("ids is required");
            String vs = str(params.get("vs_currencies")).toLowerCase();
            if (vs.isEmpty()) vs = "usd";
            String incl = str(params.get("include_24hr_change")).toLowerCase();
            StringBuilder qs = new StringBuilder("/simple/price?ids=").append(enc(ids))
                    .append("&vs_currencies=").append(enc(vs));
            // Only the exact word true after trim and lowercase adds the flag, so "TRUE" qualifies
            // but "yes" does not.
            if ("true".equals(incl)) qs.append("&include_24hr_change=true");
            try {
                HttpRequest r = req(qs.toString()).GET().build();
                // The parsed object is re-serialised unchanged, so the caller gets the API's own
                // shape.
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /** Top coins by market cap — useful for ranking / top-movers digests. */
    final class Markets implements McpTool {
        @Override public String name()        { return "coingecko.markets"; }
        @Override public String description() {
            return "Top coins by market cap with rich columns: current_price, market_cap, "
                    + "market_cap_rank, total_volume, high_24h, low_24h, price_change_percentage_24h. "
                    + "Use for ranking, top-movers digests, pair-scanning pipelines.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("vs_currency", "string", "Quote currency (default 'usd')", false),
                    new ParameterDef("per_page", "integer", "Coins per page, 1..250 (default 50)", false),
                    new ParameterDef("page", "integer", "Page number (default 1)", false),
                    new ParameterDef("order", "string", "Sort key: market_cap_desc (default), volume_desc, gecko_desc, …", false),
                    new ParameterDef("ids", "string", "Optional comma-separated coin ids to restrict the page to", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String vs = str(params.get("vs_currency")).toLowerCase();
            if (vs.isEmpty()) vs = "usd";
            // Clamped to 1..250: "500" gives 250, 0 gives 1, "abc" gives the default 50.
            int perPage = coerceInt(params.get("per_page"), 50, 1, 250);
            int page = coerceInt(params.get("page"), 1, 1, 1000);
            // Unlike the other text params this one keeps its case.
            String order = str(params.get("order"));
            if (order.isEmpty()) order = "market_cap_desc";
            String ids = str(params.get("ids")).toLowerCase();
            StringBuilder qs = new StringBuilder("/coins/markets?vs_currency=").append(enc(vs))
                    .append("&order=").append(enc(order))
                    .append("&per_page=").append(perPage)
                    .append("&page=").append(page)
                    .append("&sparkline=false");
            if (!ids.isEmpty()) qs.append("&ids=").append(enc(ids));
            try {
                HttpRequest r = req(qs.toString()).GET().build();
                String body = exec(r);
                List<Map<String, Object>> list = MAPPER.readValue(body,
                        new TypeReference<List<Map<String, Object>>>() {});
                // count is the size of the returned list and page echoes the clamped value that
                // was actually requested.
                return okJson(Map.of("coins", list, "count", list.size(), "page", page));
            } catch (Exception e) { return fail(e); }
        }
    }

    /** Trending right now — CoinGecko's hot-search rail. */
    final class Trending implements McpTool {
        @Override public String name()        { return "coingecko.trending"; }
        @Override public String description() {
            return "The top-7 trending coins on CoinGecko right now (by search activity). "
                    + "Great lightweight input for a 'what's the crowd watching today?' digest. "
                    + "Refreshed every few minutes.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        /**
         * Takes no inputs, so params is ignored.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                HttpRequest r = req("/search/trending").GET().build();
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    /** OHLC candles for a coin over a recent window of days. */
    final class History implements McpTool {
        @Override public String name()        { return "coingecko.history"; }
        @Override public String description() {
            return "OHLC candles for a coin id over the last {days} days. Granularity is fixed by "
                    + "CoinGecko: 1d → 30m candles, 7d/14d/30d → 4h, 90d/180d/365d → 4d. Returns "
                    + "rows of [timestamp, open, high, low, close].";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Coin id slug (e.g. 'bitcoin')", true),
                    new ParameterDef("vs_currency", "string", "Quote currency (default 'usd')", false),
                    new ParameterDef("days", "integer", "Window in days: 1 | 7 | 14 | 30 | 90 | 180 | 365 (default 7)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = str(params.get("id")).toLowerCase();
            if (id.isEmpty()) return ToolResult.fail("id is required");
            String vs = str(params.get("vs_currency")).toLowerCase();
            if (vs.isEmpty()) vs = "usd";
            // Any value from 1 to 365 passes through, not only the listed windows; "400" becomes
            // 365 and "3" stays 3.
            int days = coerceInt(params.get("days"), 7, 1, 365);
            // The id is encoded before being placed in the path segment.
            String path = "/coins/" + enc(id) + "/ohlc?vs_currency=" + enc(vs) + "&days=" + days;
            try {
                HttpRequest r = req(path).GET().build();
                String body = exec(r);
                // Each row is kept as a list of numbers, and the first element is the timestamp.
                List<List<Number>> rows = MAPPER.readValue(body,
                        new TypeReference<List<List<Number>>>() {});
                // Echoes the normalised id, currency and days next to the candles.
                return okJson(Map.of("id", id, "vs_currency", vs, "days", days, "ohlc", rows));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── Private parse helpers ───────────────────────────────────────────────

    private static int coerceInt(Object v, int def, int min, int max) {
        // Number inputs are truncated by intValue, e.g. 7.9 becomes 7. A blank string or any other
        // type keeps the default.
        int n = def;
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            // An unparsable string returns the default directly, skipping the clamp.
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return def; }
        }
        // Clamp into [min, max]: with min 1 and max 250, -3 gives 1 and 999 gives 250.
        return Math.max(min, Math.min(max, n));
    }
}
