/*
 * Connects agents to PayPal's REST API. initialize stores a client ID and secret, builds an
 * HttpClient and fetches an OAuth2 client-credentials token, and getTools returns six inner tool
 * objects that call the API through shared helpers. Every tool request goes through ppGet, ppPost
 * or ppPostEmpty, and each of these calls getToken first, so the cached bearer token is renewed
 * when it is close to expiry. Replies are read with regular expressions (j, jAll and per-tool
 * patterns), and request bodies are built by string concatenation with escJson. The client, the
 * credentials and the token are instance state shared by all tools, set by initialize and cleared
 * by shutdown.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin for PayPal API v1/v2 integration.
 *
 * <p>Provides tools for agents to manage payments, invoices, and balances
 * through PayPal's REST API. Uses OAuth2 client credentials flow for authentication.</p>
 */
public final class PayPalPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PayPalPlugin.class);
    /**
     * Serves as both the connect timeout of the client and the per-request timeout of every call,
     * including the token request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final String TOKEN_URL = "https://api-m.paypal.com/v1/oauth2/token";
    /**
     * Reporting endpoints use the v1 base, while invoicing and checkout orders use v2; the tools
     * append their paths to these bases.
     */
    private static final String API_V1 = "https://api-m.paypal.com/v1";
    private static final String API_V2 = "https://api-m.paypal.com/v2";

    /**
     * Null until initialize succeeds, and null again after shutdown or a failed first token
     * request; isConnected reads it.
     */
    private HttpClient client;
    private String clientId;
    private String clientSecret;
    /**
     * Cached bearer token and its absolute expiry instant; refreshToken is the only method that
     * sets them to a fetched value.
     */
    private String accessToken;
    private Instant tokenExpiry;

    @Override public String pluginId()   { return "paypal"; }
    @Override public String displayName() { return "PayPal"; }
    @Override public String description() {
        return "Manage PayPal payments, invoices, and balances. "
                + "Agents can create invoices, send payment requests, and check account balances.";
    }
    /**
     * True only after initialize has stored a non-blank client ID and kept a built client, which
     * happens only if the first token request succeeded.
     */
    @Override public boolean isConnected() { return client != null && !clientId.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("clientId", "PayPal App Client ID",
                        "https://developer.paypal.com/dashboard/applications"),
                ConfigField.password("clientSecret", "PayPal App Secret",
                        "https://developer.paypal.com/dashboard/applications"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Missing keys become empty strings, so the blank checks below reject both absent and
        // whitespace-only values before any network call.
        this.clientId = config.getOrDefault("clientId", "");
        this.clientSecret = config.getOrDefault("clientSecret", "");
        if (clientId.isBlank()) throw new IllegalArgumentException("PayPal requires a Client ID.");
        if (clientSecret.isBlank()) throw new IllegalArgumentException("PayPal requires a Client Secret.");
        // With the NORMAL policy, redirects are followed except those from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // The epoch counts as already expired, so the next refreshToken call requests a new token
        // even if a token from an earlier initialize is still cached.
        this.tokenExpiry = Instant.EPOCH;
        // Fetching the token here tests the credentials at startup. On failure the client is
        // nulled so that isConnected reports false, and the exception still reaches the caller.
        try { refreshToken(); } catch (Exception e) { client = null; throw e; }
        log.info("PayPal plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Each call builds new tool objects; as inner classes, they all share this plugin's client
        // and token.
        return List.of(
                new GetBalanceTool(),
                new ListTransactionsTool(),
                new CreateInvoiceTool(),
                new SendInvoiceTool(),
                new CreatePaymentLinkTool(),
                new GetInvoiceTool());
    }

    @Override
    public void shutdown() {
        // A tool run after this fails inside its own try block and returns a failure result rather
        // than throwing.
        this.client = null;
        this.clientId = null;
        this.clientSecret = null;
        this.accessToken = null;
        log.info("PayPal plugin shut down");
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────

    private synchronized void refreshToken() throws Exception {
        // Returns early while the cached token has more than 60 seconds left, so renewal starts
        // once fewer than 60 seconds remain; for expires_in 32400 the token is reused for 32340
        // seconds. The method is synchronized, so concurrent tools cannot request tokens at the
        // same time.
        if (accessToken != null && Instant.now().isBefore(tokenExpiry.minusSeconds(60))) return;
        // The client-credentials grant authenticates with HTTP Basic: "id:secret" encoded in
        // Base64.
        String credentials = Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(TOKEN_URL))
                .header("Authorization", "Basic " + credentials)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above throws with the response body in the message, and the cached
        // token and expiry stay unchanged.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PayPal OAuth error (HTTP " + res.statusCode() + "): " + res.body());
        }
        String body = res.body();
        // j returns an empty string rather than null when the field is absent, so the checks below
        // test for blanks.
        this.accessToken = j(body, "access_token");
        String expiresIn = j(body, "expires_in");
        // expires_in is a count of seconds, and one hour (3600) is assumed when it is missing.
        this.tokenExpiry = Instant.now().plusSeconds(expiresIn.isBlank() ? 3600 : Long.parseLong(expiresIn));
        // A blank token means the reply had no access_token; during initialize this makes the
        // plugin fail to start.
        if (accessToken.isBlank()) throw new RuntimeException("Failed to obtain PayPal access token");
        log.info("PayPal token refreshed, expires in {}s", expiresIn);
    }

    /**
     * Every API helper calls this first, so renewal happens lazily, just before a request, rather
     * than on a timer.
     */
    private String getToken() throws Exception {
        refreshToken();
        return accessToken;
    }

    /**
     * GET with the bearer token. A status of 400 or above becomes a RuntimeException that carries
     * the body, and each tool's catch turns it into a failure result.
     */
    private String ppGet(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getToken())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PayPal error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    /**
     * Works like ppGet but POSTs jsonBody, which the caller must supply as complete JSON with its
     * values already escaped.
     */
    private String ppPost(String url, String jsonBody) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getToken())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PayPal error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    /**
     * POST with no body, for action endpoints such as sending an invoice; error handling matches
     * ppGet.
     */
    private String ppPostEmpty(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + getToken())
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("PayPal error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    /**
     * Form-style encoding: an ISO instant's colons become %3A, and spaces would become plus signs.
     * It is used for query values and for the invoice id path segment.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String j(String json, String field) {
        // Finds the first occurrence of the field at any nesting depth and captures the characters
        // up to a quote, whitespace, comma, brace or bracket, with the quotes around the value
        // optional. {"expires_in":32400} yields "32400" and {"status":"DRAFT"} yields "DRAFT",
        // while a quoted value stops at its first space. The field name goes into the pattern
        // unescaped, so callers pass plain names.
        Pattern p = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Collects every quoted string value of the field, in document order. Unlike j, it keeps
     * spaces and commas inside the value, but it skips numeric and other unquoted values.
     */
    private static List<String> jAll(String json, String field) {
        List<String> list = new ArrayList<>();
        Pattern p = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher m = p.matcher(json);
        while (m.find()) list.add(m.group(1));
        return list;
    }

    private static String escJson(String s) {
        // The backslash is replaced first, so the backslashes added for quotes and control
        // characters are not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    // ══════════════════════════════════════════════════════════════════════
    //  TOOL IMPLEMENTATIONS
    // ══════════════════════════════════════════════════════════════════════

    private class GetBalanceTool implements McpTool {
        @Override public String name() { return "paypal.get_balance"; }
        @Override public String description() { return "Get the PayPal account balance (available and pending)."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // as_of_time is the current instant, encoded because it contains colons.
                String json = ppGet(API_V1 + "/reporting/balances?as_of_time=" + enc(Instant.now().toString()));
                // Currencies and values are paired by position, the i-th currency_code with the
                // i-th value, so both must appear once per balance entry and in the same order.
                List<String> currencies = jAll(json, "currency_code");
                List<String> values = jAll(json, "value");
                if (currencies.isEmpty()) {
                    return ToolResult.ok("No balance information available.");
                }
                StringBuilder sb = new StringBuilder("PayPal balance:\n\n");
                // The loop stops at the shorter of the two lists, so an unmatched extra entry is
                // dropped.
                for (int i = 0; i < currencies.size() && i < values.size(); i++) {
                    sb.append("- **").append(values.get(i))
                            .append(" ").append(currencies.get(i)).append("**\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get balance: " + e.getMessage());
            }
        }
    }

    private class ListTransactionsTool implements McpTool {
        @Override public String name() { return "paypal.list_transactions"; }
        @Override public String description() { return "List recent PayPal transactions from the last 30 days."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                Instant now = Instant.now();
                // Thirty days as seconds is 30 × 24 × 3600 = 2,592,000, which fits in an int.
                Instant start = now.minusSeconds(30 * 24 * 3600);
                // Only the first page is requested, with at most 20 entries.
                String url = API_V1 + "/reporting/transactions?start_date=" + enc(start.toString())
                        + "&end_date=" + enc(now.toString()) + "&fields=all&page_size=20&page=1";
                String json = ppGet(url);
                // With DOTALL and lazy .*? matching, each match takes a transaction_id and then
                // the nearest following value, currency_code and transaction_status, in that
                // order. The next find resumes after that status.
                Pattern p = Pattern.compile(
                        "\"transaction_id\"\\s*:\\s*\"([^\"]+)\".*?\"value\"\\s*:\\s*\"([^\"]+)\".*?"
                                + "\"currency_code\"\\s*:\\s*\"([^\"]+)\".*?\"transaction_status\"\\s*:\\s*\"([^\"]+)\"",
                        Pattern.DOTALL);
                Matcher m = p.matcher(json);
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // count < 20 mirrors page_size and caps the list even if the pattern finds more
                // matches.
                while (m.find() && count < 20) {
                    count++;
                    sb.append("- `").append(m.group(1)).append("` — **")
                            .append(m.group(2)).append(" ").append(m.group(3))
                            .append("** (").append(m.group(4)).append(")\n");
                }
                if (count == 0) {
                    return ToolResult.ok("No transactions in the last 30 days.");
                }
                return ToolResult.ok(count + " transaction(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list transactions: " + e.getMessage());
            }
        }
    }

    private class CreateInvoiceTool implements McpTool {
        @Override public String name() { return "paypal.create_invoice"; }
        @Override public String description() {
            return "Create a draft PayPal invoice. Use paypal.send_invoice to send it to the recipient.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("recipient", "string", "Recipient email address", true),
                    new ParameterDef("amount", "string", "Amount (e.g. 99.99)", true),
                    new ParameterDef("description", "string", "Item/service description", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing parameter into the text "null", which the checks
            // below reject along with blank strings.
            String recipient = String.valueOf(params.get("recipient"));
            String amount = String.valueOf(params.get("amount"));
            String description = String.valueOf(params.get("description"));
            if (recipient.isBlank() || "null".equals(recipient)) return ToolResult.fail("recipient is required");
            if (amount.isBlank() || "null".equals(amount)) return ToolResult.fail("amount is required");
            if (description.isBlank() || "null".equals(description)) return ToolResult.fail("description is required");
            try {
                // The amount is sent exactly as given, in USD, with quantity 1, and the
                // description fills both the note and the single item name. Each user value passes
                // through escJson, so quotes and newlines are escaped inside the JSON strings.
                String invoiceJson = "{"
                        + "\"detail\":{"
                        + "\"currency_code\":\"USD\","
                        + "\"note\":\"" + escJson(description) + "\""
                        + "},"
                        + "\"primary_recipients\":[{"
                        + "\"billing_info\":{"
                        + "\"email_address\":\"" + escJson(recipient) + "\""
                        + "}"
                        + "}],"
                        + "\"items\":[{"
                        + "\"name\":\"" + escJson(description) + "\","
                        + "\"quantity\":\"1\","
                        + "\"unit_amount\":{"
                        + "\"currency_code\":\"USD\","
                        + "\"value\":\"" + escJson(amount) + "\""
                        + "}"
                        + "}]"
                        + "}";
                String result = ppPost(API_V2 + "/invoicing/invoices", invoiceJson);
                // The first "id" and "href" in the response are taken, or "" if absent. A response
                // without an id gives the last segment of the href, which ends in the invoice id.
                String invoiceId = j(result, "id");
                String href = j(result, "href");
                // For an href ending in /invoices/INV2-ABCD, lastIndexOf('/') + 1 yields
                // "INV2-ABCD"; an href with no slash is kept whole.
                if (invoiceId.isBlank() && !href.isBlank()) invoiceId = href.substring(href.lastIndexOf('/') + 1);
                log.info("paypal.create_invoice: {} to {} ({})", amount, recipient, invoiceId);
                return ToolResult.ok("Invoice created (draft):\n"
                        + "- ID: `" + invoiceId + "`\n"
                        + "- Recipient: " + recipient + "\n"
                        + "- Amount: " + amount + " USD\n"
                        + "- Status: DRAFT — use `paypal.send_invoice` to send.\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create invoice: " + e.getMessage());
            }
        }
    }

    private class SendInvoiceTool implements McpTool {
        @Override public String name() { return "paypal.send_invoice"; }
        @Override public String description() {
            return "Send a draft PayPal invoice to the recipient by email.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Invoice ID (INV2-...)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = String.valueOf(params.get("id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                // The id is URL-encoded as a path segment. The reply body is ignored, so any
                // status below 400 is reported as sent.
                ppPostEmpty(API_V2 + "/invoicing/invoices/" + enc(id) + "/send");
                log.info("paypal.send_invoice: {}", id);
                return ToolResult.ok("Invoice **" + id + "** sent to recipient.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send invoice: " + e.getMessage());
            }
        }
    }

    private class CreatePaymentLinkTool implements McpTool {
        @Override public String name() { return "paypal.create_payment_link"; }
        @Override public String description() {
            return "Create a PayPal payment link (checkout order) that can be shared with a payer.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("amount", "string", "Amount (e.g. 25.00)", true),
                    new ParameterDef("currency", "string", "Currency code (e.g. USD, EUR)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String amount = String.valueOf(params.get("amount"));
            String currency = String.valueOf(params.get("currency"));
            if (amount.isBlank() || "null".equals(amount)) return ToolResult.fail("amount is required");
            if (currency.isBlank() || "null".equals(currency)) return ToolResult.fail("currency is required");
            try {
                // The order has a CAPTURE intent and one purchase unit. The currency is
                // upper-cased both here and in the reply text, so "eur" becomes "EUR".
                String orderJson = "{"
                        + "\"intent\":\"CAPTURE\","
                        + "\"purchase_units\":[{"
                        + "\"amount\":{"
                        + "\"currency_code\":\"" + escJson(currency.toUpperCase()) + "\","
                        + "\"value\":\"" + escJson(amount) + "\""
                        + "}"
                        + "}],"
                        + "\"application_context\":{"
                        + "\"user_action\":\"PAY_NOW\""
                        + "}"
                        + "}";
                String result = ppPost(API_V2 + "/checkout/orders", orderJson);
                // j takes the first id and the first status found anywhere in the reply.
                String orderId = j(result, "id");
                String status = j(result, "status");
                // Extract the approve link
                Pattern linkPattern = Pattern.compile("\"rel\"\\s*:\\s*\"approve\"[^{}]*?\"href\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher linkMatcher = linkPattern.matcher(result);
                String approveUrl = linkMatcher.find() ? linkMatcher.group(1) : "";
                // If rel does not come before href, the second pattern covers links where href
                // comes first within the same object; [^{}] keeps both patterns inside one link
                // object. When neither matches, "N/A" is shown.
                if (approveUrl.isBlank()) {
                    linkPattern = Pattern.compile("\"href\"\\s*:\\s*\"([^\"]+)\"[^{}]*?\"rel\"\\s*:\\s*\"approve\"", Pattern.DOTALL);
                    linkMatcher = linkPattern.matcher(result);
                    approveUrl = linkMatcher.find() ? linkMatcher.group(1) : "N/A";
                }
                log.info("paypal.create_payment_link: {} {} ({})", amount, currency, orderId);
                return ToolResult.ok("Payment link created:\n"
                        + "- Order ID: `" + orderId + "`\n"
                        + "- Amount: " + amount + " " + currency.toUpperCase() + "\n"
                        + "- Status: " + status + "\n"
                        + "- Approval URL: " + approveUrl + "\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create payment link: " + e.getMessage());
            }
        }
    }

    private class GetInvoiceTool implements McpTool {
        @Override public String name() { return "paypal.get_invoice"; }
        @Override public String description() { return "Get details of a PayPal invoice by ID."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Invoice ID (INV2-...)", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = String.valueOf(params.get("id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                String json = ppGet(API_V2 + "/invoicing/invoices/" + enc(id));
                // status and currency_code are their first occurrences in the whole invoice; blank
                // results fall back to "unknown" and "USD" in the reply.
                String status = j(json, "status");
                String currencyCode = j(json, "currency_code");
                // jAll keeps a note that contains spaces whole, where j would cut it at the first
                // space; only the first note is shown.
                String note = jAll(json, "note").stream().findFirst().orElse("");
                // Takes the first quoted value after the first "amount" object opens; the lazy .*?
                // stops there even if that value sits inside a nested object. "N/A" is shown when
                // no such value exists.
                Pattern valuePattern = Pattern.compile("\"amount\"\\s*:\\s*\\{.*?\"value\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher amtMatcher = valuePattern.matcher(json);
                String value = amtMatcher.find() ? amtMatcher.group(1) : "N/A";
                Pattern emailPattern = Pattern.compile("\"primary_recipients\".*?\"email_address\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher emailMatcher = emailPattern.matcher(json);
                // The first email_address after primary_recipients is reported as the recipient.
                String email = emailMatcher.find() ? emailMatcher.group(1) : "N/A";
                return ToolResult.ok("Invoice **" + id + "**:\n"
                        + "- Status: " + (status.isBlank() ? "unknown" : status) + "\n"
                        + "- Amount: " + value + " " + (currencyCode.isBlank() ? "USD" : currencyCode) + "\n"
                        + "- Recipient: " + email + "\n"
                        + "- Note: " + (note.isBlank() ? "N/A" : note) + "\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to get invoice: " + e.getMessage());
            }
        }
    }
}
