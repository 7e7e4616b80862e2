/*
 * Connects to a single shop's Admin REST API with a static access token and exposes five MCP tools
 * that read orders, products and customers and create fulfillments. initialize normalises and
 * checks the shop domain, builds the HttpClient and probes /shop.json; isConnected only reports
 * whether that client is set, so a failed probe leaves the plugin disconnected. Each tool builds a
 * request through req, which adds the token header and timeout, then sends it through exec, which
 * throws on any 4xx/5xx status. The tool parses the reply into a Map and re-serialises it as its
 * output. The tools read the client, shopDomain and accessToken fields, so initialize must have
 * succeeded first.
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
 * Shopify plugin. Uses the Shopify Admin API directly over
 * HTTPS (no SDK dependency) with a single-shop custom-app access token.
 *
 * <p>Auth model: the shop's custom-app Admin API access token is the
 * plugin's credential — set {@code shopDomain} and {@code accessToken}
 * once, the plugin issues authenticated Admin API calls on behalf of the
 * shop.</p>
 */
public class ShopifyPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ShopifyPlugin.class);
    /**
     * One static mapper is shared by all instances for parsing Admin API replies and writing
     * request bodies and tool output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice: as the connect timeout of the client and as the per-request timeout set in req.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Inserted into every request path by apiBase, so all tools call the same API version.
     */
    private static final String API_VERSION = "2024-10";

    /**
     * Null until initialize's probe succeeds and again after shutdown; isConnected depends only on
     * this field.
     */
    private HttpClient client;
    private String shopDomain;
    private String accessToken;

    @Override public String pluginId()    { return "shopify"; }
    @Override public String displayName() { return "Shopify"; }
    @Override public String description() {
        return "Read orders / products / customers and push fulfilment updates "
                + "against the Shopify Admin REST API. Use a custom app's Admin API "
                + "access token — avoids OAuth entirely.";
    }
    /**
     * This does not contact the shop; it only reflects the last initialize/shutdown outcome.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text(
                        "shopDomain", "Shop domain",
                        "your-shop.myshopify.com (no https://)",
                        "https://help.shopify.com/en/manual/intro-to-shopify/initial-setup/setup-your-shopify-store/store-details"),
                new ConfigField(
                        "accessToken", "Admin API access token",
                        "password", true,
                        "shpat_… — from a custom app's API credentials",
                        "https://help.shopify.com/en/manual/apps/app-types/custom-apps"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String d = config.get("shopDomain");
        if (d == null || d.trim().isEmpty()) throw new IllegalArgumentException("shopDomain is required");
        shopDomain = d.trim().replaceAll("^https?://", "").replaceAll("/+$", "");
        // The suffix check runs after normalisation, so a value pasted with a scheme still passes.
        if (!shopDomain.endsWith(".myshopify.com"))
            throw new IllegalArgumentException("shopDomain must end with '.myshopify.com' (got: " + shopDomain + ")");
        String t = config.get("accessToken");
        if (t == null || t.trim().isEmpty()) throw new IllegalArgumentException("accessToken is required");
        accessToken = t.trim();
        // Assigned before the probe because exec sends through this field; the catch below resets
        // it to null on failure, keeping isConnected false, and rethrows so the caller sees the
        // HTTP error.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        // Probe with a cheap call so auth failures surface immediately.
        try { exec(req("/shop.json").GET().build()); }
        catch (Exception e) { client = null; throw e; }
        log.info("Shopify plugin initialised ({})", shopDomain);
    }

    @Override
    public List<McpTool> getTools() {
        // A new set of tool instances is built on each call; being inner classes, they all use
        // this plugin's client and token.
        return List.of(new ListOrders(), new GetOrder(), new ListProducts(),
                new ListCustomers(), new CreateFulfillment());
    }

    /**
     * shopDomain is kept, but with the client and token cleared, any tool run afterwards throws
     * inside its try block and returns a failed ToolResult.
     */
    @Override public void shutdown() { client = null; accessToken = null; }

    // -----------------------------------------------------------------
    // HTTP plumbing
    // -----------------------------------------------------------------

    /** Base URL of the shop's Admin API; overridable. */
    protected String apiBase() { return "https://" + shopDomain + "/admin/api/" + API_VERSION; }

    /**
     * The path must begin with "/" and may already carry an encoded query string; the builder is
     * returned without a method so each caller chooses GET or POST.
     */
    private HttpRequest.Builder req(String path) {
        return HttpRequest.newBuilder(URI.create(apiBase() + path))
                .header("X-Shopify-Access-Token", accessToken)
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    /**
     * Any status of 400 or more becomes a RuntimeException holding the status, a hint and the raw
     * body, e.g. "Shopify HTTP 429 (rate limit …): {…}"; there is no retry. Other statuses return
     * the body unchanged.
     */
    private String exec(HttpRequest r) throws Exception {
        HttpResponse<String> res = client.send(r, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            String hint = switch (res.statusCode()) {
                case 401 -> " (access token rejected)";
                case 403 -> " (app lacks required scope — check the custom app's permissions)";
                case 429 -> " (rate limit — Shopify enforces leaky-bucket; back off)";
                default -> "";
            };
            throw new RuntimeException("Shopify HTTP " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /**
     * Maps null to "" so callers test isEmpty for both a missing and an empty value; non-strings
     * become their text, e.g. an id of 12345 gives "12345".
     */
    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }
    /**
     * Form-style URL encoding, so a space becomes '+' and '/' becomes "%2F".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Expects a top-level JSON object; an array or invalid JSON makes Jackson throw, which the
     * tools turn into a failure.
     */
    private static Map<String, Object> json(String body) throws Exception {
        return MAPPER.readValue(body, new TypeReference<>() {});
    }

    /**
     * Re-serialising the parsed Map yields compact JSON; a serialisation error becomes a failed
     * result instead of an exception.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON: " + e.getMessage()); }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, e.g. a bare
     * NullPointerException gives "NullPointerException".
     */
    private static McpTool.ToolResult fail(Throwable t) {
        String m = t.getMessage();
        return McpTool.ToolResult.fail(m == null ? t.getClass().getSimpleName() : m);
    }

    // -----------------------------------------------------------------
    // Tools
    // -----------------------------------------------------------------

    final class ListOrders implements McpTool {
        @Override public String name() { return "shopify.list_orders"; }
        @Override public String description() {
            return "List orders. Defaults to status=any — pass 'open' or 'closed' "
                    + "to filter. Maximum 250 per page.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("status", "string", "any | open | closed | cancelled (default any)", false),
                    new ParameterDef("financial_status", "string", "paid | pending | refunded | …", false),
                    new ParameterDef("fulfillment_status", "string", "unfulfilled | partial | shipped | any", false),
                    new ParameterDef("limit", "integer", "1..250 (default 50)", false));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            // Only numeric values are clamped to 1..250: 500 gives 250 and 0 gives 1, while a
            // string such as "20" is not a Number and falls back to 50.
            int limit = p.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 250)) : 50;
            StringBuilder q = new StringBuilder("?limit=" + limit);
            // The "any" default applies only when the key is absent; an explicit null becomes ""
            // and appendQ omits the status filter.
            appendQ(q, "status", asString(p.getOrDefault("status", "any")));
            appendQ(q, "financial_status", asString(p.get("financial_status")));
            appendQ(q, "fulfillment_status", asString(p.get("fulfillment_status")));
            try {
                // With the defaults the request path is "/orders.json?limit=50&status=any".
                return okJson(json(exec(req("/orders.json" + q).GET().build())));
            } catch (Exception e) { return fail(e); }
        }
    }

    final class GetOrder implements McpTool {
        @Override public String name() { return "shopify.get_order"; }
        @Override public String description() { return "Fetch a single order by numeric id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Order id (numeric)", true));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String id = asString(p.get("id"));
            if (id.isEmpty()) return McpTool.ToolResult.fail("id is required");
            // The id is encoded so characters such as '/' stay inside the one path segment.
            try { return okJson(json(exec(req("/orders/" + enc(id) + ".json").GET().build()))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class ListProducts implements McpTool {
        @Override public String name() { return "shopify.list_products"; }
        @Override public String description() { return "List products (paginated)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("limit", "integer", "1..250 (default 50)", false),
                    new ParameterDef("status", "string", "active | archived | draft — default active", false));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            // Same limit clamping as ListOrders, with 50 as the default for missing or non-numeric
            // input.
            int limit = p.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 250)) : 50;
            StringBuilder q = new StringBuilder("?limit=" + limit);
            // "active" is used only when the key is absent; an explicit null removes the status
            // filter.
            appendQ(q, "status", asString(p.getOrDefault("status", "active")));
            try { return okJson(json(exec(req("/products.json" + q).GET().build()))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class ListCustomers implements McpTool {
        @Override public String name() { return "shopify.list_customers"; }
        @Override public String description() { return "List customers — useful for cohort analysis / segmentation."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("limit", "integer", "1..250 (default 50)", false));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            int limit = p.get("limit") instanceof Number n ? Math.max(1, Math.min(n.intValue(), 250)) : 50;
            // Takes no filters, so the query holds only the clamped limit.
            try { return okJson(json(exec(req("/customers.json?limit=" + limit).GET().build()))); }
            catch (Exception e) { return fail(e); }
        }
    }

    final class CreateFulfillment implements McpTool {
        @Override public String name() { return "shopify.create_fulfillment"; }
        @Override public String description() {
            return "Create a fulfillment on an order — agents ship the goods. "
                    + "Requires the numeric line_item_ids (from shopify.get_order) "
                    + "and a location_id (from your locations admin).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("order_id", "string", "Order id", true),
                    new ParameterDef("location_id", "string", "Fulfillment location id", true),
                    new ParameterDef("tracking_number", "string", "Tracking number", false),
                    new ParameterDef("tracking_company", "string", "Carrier name (e.g. 'USPS', 'UPS')", false),
                    new ParameterDef("notify_customer", "boolean", "Email the customer (default true)", false));
        }
        @Override public ToolResult execute(Map<String, Object> p) {
            String orderId = asString(p.get("order_id"));
            String location = asString(p.get("location_id"));
            if (orderId.isEmpty() || location.isEmpty())
                return McpTool.ToolResult.fail("order_id and location_id are required");
            long locationId;
            // location_id is parsed to a long so it is sent as a JSON number; order_id stays a
            // string and is only encoded into the path.
            try { locationId = Long.parseLong(location); }
            catch (NumberFormatException e) { return McpTool.ToolResult.fail("location_id must be numeric"); }
            Map<String, Object> fulfillment = new LinkedHashMap<>();
            fulfillment.put("location_id", locationId);
            // The flag is true unless the value is Boolean.FALSE, so a missing value, null or the
            // string "false" all notify the customer.
            fulfillment.put("notify_customer", !Boolean.FALSE.equals(p.get("notify_customer")));
            // tracking_info is added only when a tracking number is given; a missing or null
            // company becomes "".
            if (!asString(p.get("tracking_number")).isEmpty()) {
                fulfillment.put("tracking_info", Map.of(
                        "number", asString(p.get("tracking_number")),
                        "company", asString(p.getOrDefault("tracking_company", ""))));
            }
            // The body has the shape
            // {"fulfillment":{"location_id":…,"notify_customer":…,"tracking_info":{…}}}; the
            // LinkedHashMap keeps the outer keys in insertion order.
            var body = Map.of("fulfillment", fulfillment);
            try {
                String raw = exec(req("/orders/" + enc(orderId) + "/fulfillments.json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(
                                MAPPER.writeValueAsString(body), StandardCharsets.UTF_8))
                        .build());
                // As with the read tools, the created fulfillment is parsed and re-serialised as
                // the output.
                return okJson(json(raw));
            } catch (Exception e) { return fail(e); }
        }
    }

    /**
     * Skips null or empty values so unset optional filters leave the URL unchanged; it always
     * prefixes '&' because callers start the query with "?limit=".
     */
    private static void appendQ(StringBuilder q, String k, String v) {
        if (v == null || v.isEmpty()) return;
        q.append('&').append(enc(k)).append('=').append(enc(v));
    }
}
