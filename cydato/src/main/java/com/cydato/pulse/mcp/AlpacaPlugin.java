/*
 * Exposes a set of broker tools that turn tool-call parameter maps into HTTPS requests against a
 * trading endpoint and a market-data endpoint, and return the response JSON as tool results.
 * initialize must run first: it reads the key id and secret, decides paper versus live, resolves
 * both base URLs and builds the shared HttpClient, and every tool reads those fields through
 * tradingReq or dataReq when it executes. Each tool checks and normalises its own parameters,
 * builds a request and sends it through exec, which turns any status of 400 or above into an
 * exception carrying a hint. The parsed body is then re-encoded with okJson, and any exception
 * becomes a failed ToolResult instead of propagating to the caller.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alpaca Markets plugin — equities + crypto broker. Paper trading is the
 * default; live trading is single-flag opt-in (set `paper=false`).
 *
 * <p>Trading base (orders, positions, account):
 * <ul>
 *   <li>paper: {@code https://paper-api.alpaca.markets}</li>
 *   <li>live:  {@code https://api.alpaca.markets}</li>
 * </ul>
 *
 * <p>Market-data base (quotes, bars):
 * <ul>
 *   <li>{@code https://data.alpaca.markets} — shared</li>
 * </ul>
 *
 * <p>Auth is dual-header: {@code APCA-API-KEY-ID} + {@code APCA-API-SECRET-KEY}.
 * Alpaca dashboard (paper): https://app.alpaca.markets/paper/dashboard/overview
 *
 * <p>Tools shipped:
 * <ul>
 *   <li>{@code alpaca.account}         — cash, buying power, equity, pattern-day-trader flag</li>
 *   <li>{@code alpaca.get_quote}       — latest NBBO bid/ask for a symbol</li>
 *   <li>{@code alpaca.get_bars}        — historical OHLCV for signal construction</li>
 *   <li>{@code alpaca.place_order}     — market / limit, buy / sell, day / gtc TIF</li>
 *   <li>{@code alpaca.list_positions}  — all open positions with avg-cost + unrealised P&amp;L</li>
 *   <li>{@code alpaca.list_orders}     — filter by status = open / closed / all</li>
 *   <li>{@code alpaca.cancel_order}    — cancel a resting order by id</li>
 * </ul>
 */
public class AlpacaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(AlpacaPlugin.class);

    /**
     * One mapper is shared by the plugin and all its tools; Jackson's ObjectMapper is thread-safe
     * for reads and writes once configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Fifteen seconds, used both as the client's connect timeout and as the per-request timeout on
     * every request builder.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /**
     * Defaults used only when the matching override config value is empty.
     */
    private static final String PAPER_TRADING_BASE = "https://paper-api.alpaca.markets";
    private static final String LIVE_TRADING_BASE  = "https://api.alpaca.markets";
    private static final String DATA_BASE          = "https://data.alpaca.markets";

    /**
     * Non-null exactly between a completed initialize and shutdown; isConnected reports on this
     * field alone.
     */
    private HttpClient client;
    private String keyId;
    private String secretKey;
    private String tradingBase;
    private String dataBase;
    /**
     * Only selects which default trading base is used; a non-empty tradingBaseUrl override wins
     * whatever this flag says.
     */
    private boolean paper;

    @Override public String pluginId()   { return "alpaca"; }
    @Override public String displayName(){ return "Alpaca Markets"; }
    @Override public String description(){
        return "US equities + crypto broker with a free paper-trading account. Trading tools (place_order, list_positions, account) plus market-data tools "
                + "(get_quote, get_bars) let Pulse templates power real signal → paper-execute loops. Paper is the default — live requires an explicit opt-in.";
    }
    /**
     * No network check is made, so true only means initialize finished and shutdown has not been
     * called since.
     */
    @Override public boolean isConnected(){ return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // keyId and secretKey are enforced by initialize; paper defaults to "true", and the two
        // URL overrides default to empty, meaning the built-in bases are used.
        return List.of(
                ConfigField.password("keyId",     "API key id (PK… or AK…)",
                        "https://app.alpaca.markets/paper/dashboard/overview"),
                ConfigField.password("secretKey", "API secret key",
                        "https://app.alpaca.markets/paper/dashboard/overview"),
                new ConfigField("paper", "Paper trading (true/false)", "text", false, "true",
                        "https://docs.alpaca.markets/docs/paper-trading"),
                new ConfigField("tradingBaseUrl", "Trading API base URL (override)", "text", false, ""),
                new ConfigField("dataBaseUrl",    "Market-data base URL (override)",  "text", false, ""));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // require throws before any other field is set, so a missing key aborts initialisation
        // without creating a client.
        this.keyId     = require(config, "keyId");
        this.secretKey = require(config, "secretKey");

        String paperStr = config.getOrDefault("paper", "true").trim().toLowerCase();
        // Only "false", "0" or "no" select live trading, after trimming and lowercasing, so "
        // False " gives paper=false while a missing key or any other text such as "off" keeps
        // paper trading.
        this.paper = !"false".equals(paperStr) && !"0".equals(paperStr) && !"no".equals(paperStr);

        String tradingOverride = config.getOrDefault("tradingBaseUrl", "").trim();
        String dataOverride    = config.getOrDefault("dataBaseUrl", "").trim();
        // Trailing slashes are stripped because every path starts with "/", so a value ending in
        // "//" loses both slashes and concatenation never yields a doubled slash.
        this.tradingBase = !tradingOverride.isEmpty()
                ? tradingOverride.replaceAll("/+$", "")
                : (paper ? PAPER_TRADING_BASE : LIVE_TRADING_BASE);
        this.dataBase = !dataOverride.isEmpty()
                ? dataOverride.replaceAll("/+$", "")
                : DATA_BASE;

        // The client is created last, after both bases are resolved, so isConnected only turns
        // true once the whole configuration has been read.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
        // Logs the mode and base but neither credential.
        log.info("Alpaca plugin initialised (paper={}, tradingBase={})", paper, tradingBase);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are made on each call; as inner classes they read this plugin's
        // fields at execute time, so they see later re-initialisation or shutdown.
        return List.of(
                new Account(),
                new GetQuote(),
                new GetBars(),
                new PlaceOrder(),
                new ListPositions(),
                new ListOrders(),
                new CancelOrder()
        );
    }

    @Override
    public void shutdown() {
        // Clearing the client makes isConnected false, and tools obtained earlier will then fail
        // on their next execute and return a failed result.
        this.client = null;
        this.keyId = null;
        this.secretKey = null;
        log.info("Alpaca plugin shut down");
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────

    boolean isPaper() { return paper; }

    /**
     * Returns a builder so each caller chooses the HTTP method; path must begin with "/" and
     * already carry any encoded query string, since it is appended to the base as is.
     */
    private HttpRequest.Builder tradingReq(String path) {
        return HttpRequest.newBuilder()
                .uri(URI.create(tradingBase + path))
                .header("APCA-API-KEY-ID", keyId)
                .header("APCA-API-SECRET-KEY", secretKey)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /**
     * Same credential headers and timeout as tradingReq; only the base differs, so quotes and bars
     * go to the market-data host.
     */
    private HttpRequest.Builder dataReq(String path) {
        return HttpRequest.newBuilder()
                .uri(URI.create(dataBase + path))
                .header("APCA-API-KEY-ID", keyId)
                .header("APCA-API-SECRET-KEY", secretKey)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /**
     * Blocks until the full body is read as a string; a status below 400 returns that body
     * unchanged, and callers parse it themselves.
     */
    private String exec(HttpRequest request) throws Exception {
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            // Picks a hint for common statuses, so a 422 yields "Alpaca API 422 (invalid order
            // parameters …): " followed by the raw body, while an unmapped status such as 500 gets
            // an empty hint.
            String hint = switch (res.statusCode()) {
                case 401 -> " (key id / secret rejected — verify in Alpaca dashboard)";
                case 403 -> " (endpoint forbidden — paper key cannot call live, or data tier missing)";
                case 404 -> " (symbol, order id or resource not found)";
                case 422 -> " (invalid order parameters — check qty, side, type, time_in_force)";
                case 429 -> " (rate-limited — Alpaca throttles at ~200 req/min per key)";
                default  -> "";
            };
            throw new RuntimeException("Alpaca API " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Expects a top-level JSON object; an array body would throw a mismatch exception, which is
     * why the list tools parse into a List instead.
     */
    private static Map<String, Object> parseObject(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Re-serialises the parsed payload so every success result is a JSON string; an encoding error
     * becomes a failed result rather than an exception.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception's simple class name when it has no message, so a bare
        // NullPointerException reports "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * Whitespace-only values count as missing, and the returned value is trimmed, so " PK123 " is
     * stored as "PK123".
     */
    private static String require(Map<String, String> config, String key) {
        String v = config.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return v.trim();
    }

    /**
     * Null becomes "", and other values go through String.valueOf then trim, so a Double 2.0
     * becomes "2.0" and " 5 " becomes "5".
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v).trim(); }
    /**
     * Form-style UTF-8 encoding: "BTC/USD" becomes "BTC%2FUSD" and a space becomes "+".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Example: " btc/usd " becomes "BTC/USD", so callers may pass symbols in any case.
     */
    private static String upperSymbol(Object v) { return str(v).toUpperCase(); }

    // ── Tool: alpaca.account ─────────────────────────────────────────────

    final class Account implements McpTool {
        @Override public String name() { return "alpaca.account"; }
        @Override public String description() {
            return "Get the current account snapshot: cash, buying_power, equity, portfolio_value, pattern_day_trader flag, "
                    + "daytrade_count, and status. Use at the start of any pipeline that sizes orders off available capital.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // The account endpoint returns a JSON object, so parseObject can read it directly
                // before it is re-encoded.
                HttpRequest req = tradingReq("/v2/account").GET().build();
                return okJson(parseObject(exec(req)));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.get_quote ───────────────────────────────────────────

    final class GetQuote implements McpTool {
        @Override public String name() { return "alpaca.get_quote"; }
        @Override public String description() {
            return "Latest NBBO quote for an equity symbol. Returns {bid_price, bid_size, ask_price, ask_size, timestamp}. "
                    + "Use for signal entry-zone sanity checks before sizing an order. "
                    + "For crypto, pass a pair like 'BTC/USD'.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("symbol",      "string", "Ticker (e.g. 'AAPL') or crypto pair (e.g. 'BTC/USD')", true),
                    new ParameterDef("asset_class", "string", "'us_equity' (default) or 'crypto'", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // An empty or missing symbol fails here, before any request is built.
            String symbol = upperSymbol(params.get("symbol"));
            if (symbol.isEmpty()) return ToolResult.fail("symbol is required");
            // Only "crypto", in any case, chooses the crypto route; an empty, missing or
            // unrecognised value falls through to the stock route.
            String assetClass = str(params.get("asset_class")).toLowerCase();
            try {
                // The crypto route passes the symbol as a query parameter, while the stock route
                // puts it in the path segment; both are encoded first.
                String path = "crypto".equals(assetClass)
                        ? "/v1beta3/crypto/us/latest/quotes?symbols=" + enc(symbol)
                        : "/v2/stocks/" + enc(symbol) + "/quotes/latest";
                HttpRequest req = dataReq(path).GET().build();
                return okJson(parseObject(exec(req)));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.get_bars ────────────────────────────────────────────

    final class GetBars implements McpTool {
        @Override public String name() { return "alpaca.get_bars"; }
        @Override public String description() {
            return "Historical OHLCV bars for a symbol. Returns up to `limit` bars at the given `timeframe`. "
                    + "Use for simple momentum / gap / breakout rules. "
                    + "Timeframes: '1Min', '5Min', '15Min', '1Hour', '1Day'.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("symbol",    "string",  "Ticker (e.g. 'AAPL')", true),
                    new ParameterDef("timeframe", "string",  "'1Min' | '5Min' | '15Min' | '1Hour' | '1Day' (default '1Day')", false),
                    new ParameterDef("limit",     "integer", "Max bars to return, 1..1000 (default 100)", false),
                    new ParameterDef("start",     "string",  "RFC-3339 start (inclusive), e.g. '2026-04-15T13:30:00Z'", false),
                    new ParameterDef("end",       "string",  "RFC-3339 end (exclusive)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String symbol = upperSymbol(params.get("symbol"));
            if (symbol.isEmpty()) return ToolResult.fail("symbol is required");
            // Any non-empty timeframe is forwarded as given, leaving the server to decide whether
            // it is valid; only an empty one is replaced by "1Day".
            String timeframe = str(params.get("timeframe"));
            if (timeframe.isEmpty()) timeframe = "1Day";
            // A Number is truncated by intValue (12.9 becomes 12), a numeric string is parsed, and
            // an unparsable string or any other type keeps the default of 100.
            int limit = 100;
            Object limObj = params.get("limit");
            if (limObj instanceof Number n) limit = n.intValue();
            else if (limObj instanceof String s && !s.isBlank()) {
                try { limit = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
            }
            // Clamped to 1..1000 whatever was supplied: 0 or -3 become 1, 5000 becomes 1000.
            limit = Math.max(1, Math.min(1000, limit));

            // timeframe and limit are always sent; start and end are appended only when non-empty,
            // so an omitted range lets the server pick its own window.
            StringBuilder qs = new StringBuilder("?timeframe=").append(enc(timeframe))
                    .append("&limit=").append(limit);
            String start = str(params.get("start"));
            if (!start.isEmpty()) qs.append("&start=").append(enc(start));
            String end = str(params.get("end"));
            if (!end.isEmpty()) qs.append("&end=").append(enc(end));
            try {
                // Uses the stock bars path for every symbol; there is no crypto branch here.
                HttpRequest req = dataReq("/v2/stocks/" + enc(symbol) + "/bars" + qs).GET().build();
                return okJson(parseObject(exec(req)));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.place_order ─────────────────────────────────────────

    final class PlaceOrder implements McpTool {
        @Override public String name() { return "alpaca.place_order"; }
        @Override public String description() {
            return "Place a single order. Supports MARKET and LIMIT types, buy/sell, day / gtc time-in-force. "
                    + "Returns the created order object with id / status so a downstream rule-based node can wait for fill or cancel. "
                    + "Paper by default — live requires the operator to flip the plugin's `paper` flag to false on install.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("symbol",        "string", "Ticker ('AAPL') or crypto pair ('BTC/USD')", true),
                    new ParameterDef("side",          "string", "'buy' or 'sell'", true),
                    new ParameterDef("qty",           "number", "Quantity in shares / coins. Mutually exclusive with notional.", false),
                    new ParameterDef("notional",      "number", "Dollar notional (fractional). Mutually exclusive with qty.", false),
                    new ParameterDef("type",          "string", "'market' (default) or 'limit'", false),
                    new ParameterDef("limit_price",   "number", "Required when type=limit. Price at which to rest the order.", false),
                    new ParameterDef("time_in_force", "string", "'day' (default) | 'gtc' | 'ioc' | 'fok'", false),
                    new ParameterDef("client_order_id","string","Idempotency key for retries (optional; Alpaca dedupes on this)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Checks run in order (symbol, side, type, quantity, limit price) and each returns a
            // failure before any request is made.
            String symbol = upperSymbol(params.get("symbol"));
            if (symbol.isEmpty()) return ToolResult.fail("symbol is required");
            String side = str(params.get("side")).toLowerCase();
            if (!"buy".equals(side) && !"sell".equals(side)) {
                return ToolResult.fail("side must be 'buy' or 'sell'");
            }
            String type = str(params.get("type")).toLowerCase();
            if (type.isEmpty()) type = "market";
            if (!"market".equals(type) && !"limit".equals(type)) {
                return ToolResult.fail("type must be 'market' or 'limit'");
            }
            // time_in_force is lowercased and defaulted to "day" but not checked against a list;
            // the server rejects unknown values.
            String tif = str(params.get("time_in_force")).toLowerCase();
            if (tif.isEmpty()) tif = "day";

            Object qtyObj = params.get("qty");
            Object notionalObj = params.get("notional");
            // A value counts as present only if it is non-null and not blank after str, so qty=""
            // is treated as absent.
            boolean hasQty = qtyObj != null && !str(qtyObj).isEmpty();
            boolean hasNotional = notionalObj != null && !str(notionalObj).isEmpty();
            // Rejects both-present and both-absent in one comparison: qty=5 with notional=100
            // gives true == true, and neither given gives false == false; both fail.
            if (hasQty == hasNotional) {
                return ToolResult.fail("exactly one of qty / notional is required");
            }

            // LinkedHashMap keeps insertion order, so the JSON fields are written in the order
            // they are put.
            LinkedHashMap<String, Object> body = new LinkedHashMap<>();
            body.put("symbol", symbol);
            body.put("side", side);
            body.put("type", type);
            body.put("time_in_force", tif);
            // Amounts are sent as strings via str, so a numeric 2.5 is sent as "2.5".
            if (hasQty) body.put("qty", str(qtyObj));
            else body.put("notional", str(notionalObj));
            // limit_price is read only for limit orders; for market orders any supplied value is
            // ignored.
            if ("limit".equals(type)) {
                String lp = str(params.get("limit_price"));
                if (lp.isEmpty()) return ToolResult.fail("limit_price is required for limit orders");
                body.put("limit_price", lp);
            }
            String coid = str(params.get("client_order_id"));
            // The idempotency key is sent only when non-empty, so retries without one may create
            // duplicate orders.
            if (!coid.isEmpty()) body.put("client_order_id", coid);

            try {
                String bodyJson = MAPPER.writeValueAsString(body);
                HttpRequest req = tradingReq("/v2/orders")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(bodyJson))
                        .build();
                // Logged before the request is sent, so a failed order is still logged; with a
                // notional the amount shows as "$100", giving e.g. "BUY $100 AAPL market
                // (paper=true)".
                log.info("alpaca.place_order {} {} {} {} (paper={})",
                        side.toUpperCase(), hasQty ? qtyObj : "$" + notionalObj, symbol, type, paper);
                return okJson(parseObject(exec(req)));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.list_positions ──────────────────────────────────────

    final class ListPositions implements McpTool {
        @Override public String name() { return "alpaca.list_positions"; }
        @Override public String description() {
            return "List all currently open positions with qty, avg_entry_price, current_price, unrealized_pl and unrealized_plpc. "
                    + "Use as the 'current state' input to a portfolio-sizing or risk agent.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // The positions endpoint returns a JSON array, which parseObject cannot read,
                // hence the List type reference below.
                HttpRequest req = tradingReq("/v2/positions").GET().build();
                String body = exec(req);
                List<Map<String, Object>> list = MAPPER.readValue(body, new TypeReference<List<Map<String, Object>>>() {});
                // Wrapped with its size, so no open positions gives positions [] and count 0;
                // Map.of has no defined iteration order, so the two keys may appear in either
                // order.
                return okJson(Map.of("positions", list, "count", list.size()));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.list_orders ─────────────────────────────────────────

    final class ListOrders implements McpTool {
        @Override public String name() { return "alpaca.list_orders"; }
        @Override public String description() {
            return "List orders filtered by status. Default 'open' (working orders). "
                    + "Pass 'closed' for filled/cancelled, 'all' for both. "
                    + "Ordered newest first, limit 1..500 (default 50).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("status", "string",  "'open' (default) | 'closed' | 'all'", false),
                    new ParameterDef("limit",  "integer", "Max orders to return, 1..500 (default 50)", false),
                    new ParameterDef("symbols","string",  "Comma-separated ticker filter (e.g. 'AAPL,MSFT')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Lowercased before checking, so "OPEN" is accepted; an empty status means "open".
            String status = str(params.get("status")).toLowerCase();
            if (status.isEmpty()) status = "open";
            if (!"open".equals(status) && !"closed".equals(status) && !"all".equals(status)) {
                return ToolResult.fail("status must be 'open', 'closed' or 'all'");
            }
            // Same parsing as in get_bars but with a default of 50 and a clamp of 1..500, so 0
            // becomes 1 and 900 becomes 500.
            int limit = 50;
            Object limObj = params.get("limit");
            if (limObj instanceof Number n) limit = n.intValue();
            else if (limObj instanceof String s && !s.isBlank()) {
                try { limit = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
            }
            limit = Math.max(1, Math.min(500, limit));

            StringBuilder qs = new StringBuilder("?status=").append(enc(status))
                    .append("&limit=").append(limit);
            String symbols = str(params.get("symbols"));
            // The whole list is uppercased then encoded, so "aapl,msft" is sent as "AAPL%2CMSFT".
            if (!symbols.isEmpty()) qs.append("&symbols=").append(enc(symbols.toUpperCase()));

            try {
                HttpRequest req = tradingReq("/v2/orders" + qs).GET().build();
                String body = exec(req);
                // Like positions, the orders endpoint returns an array, so it is parsed as a List
                // and wrapped with its count.
                List<Map<String, Object>> list = MAPPER.readValue(body, new TypeReference<List<Map<String, Object>>>() {});
                return okJson(Map.of("orders", list, "count", list.size()));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }

    // ── Tool: alpaca.cancel_order ────────────────────────────────────────

    final class CancelOrder implements McpTool {
        @Override public String name() { return "alpaca.cancel_order"; }
        @Override public String description() {
            return "Cancel a resting order by id. Returns {id, status:'pending_cancel'} on success. "
                    + "Safe to call on already-filled or already-cancelled orders — Alpaca returns 422, "
                    + "which surfaces as a clean tool failure.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("order_id", "string", "Alpaca order id (UUID)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String orderId = str(params.get("order_id"));
            // The trimmed id is required; it is encoded before going into the path segment.
            if (orderId.isEmpty()) return ToolResult.fail("order_id is required");
            try {
                // A cancel for an id the server rejects comes back as a status of 400 or above,
                // which exec turns into an exception and the catch turns into a failed result.
                HttpRequest req = tradingReq("/v2/orders/" + enc(orderId)).DELETE().build();
                String body = exec(req);
                // Empty response body: report the cancel as pending
                if (body == null || body.isBlank()) {
                    // Without this branch parseObject would throw on an empty body, and a
                    // successful cancel would be reported as a failure.
                    return okJson(Map.of("order_id", orderId, "status", "pending_cancel"));
                }
                // A non-empty body is assumed to be a JSON object and is passed through after
                // re-encoding.
                return okJson(parseObject(body));
            } catch (Exception e) { return AlpacaPlugin.fail(e); }
        }
    }
}
