/*
 * Connects agent tools to the Stripe REST API over plain HTTP, without an SDK. initialize reads
 * the secret key and builds one HttpClient that every tool shares. Each tool calls stripeGet or
 * stripePost, which send the key as a bearer token and throw on any status of 400 or above. Fields
 * are pulled from the raw response text with regular expressions, through j, jAll or a tool's own
 * pattern, rather than by parsing JSON. Results are rendered as Markdown-style text, with money
 * going through formatAmount; tools need initialize first, and shutdown clears the shared state.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stripe payment processing via the Stripe REST API (no SDK dependency).
 * <p>
 * Provides 8 agent tools for managing customers, payments, payment links,
 * subscriptions, and account balance.
 * <p>
 * Config: {@code secretKey} (Stripe secret key, sk_...)
 */
public final class StripePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(StripePlugin.class);

    /**
     * Used both as the client's connect timeout and as the timeout of every single request, so one
     * call waits at most about 15 seconds per phase.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Request paths are appended to this base as is, so each must start with a slash and carry any
     * query string already encoded.
     */
    private static final String API = "https://api.stripe.com/v1";
    /** Currencies whose Stripe API amounts are whole units, with no minor unit to divide by. */
    private static final java.util.Set<String> ZERO_DECIMAL = java.util.Set.of(
            "bif", "clp", "djf", "gnf", "jpy", "kmf", "krw", "mga", "pyg", "rwf", "ugx", "vnd", "vuv", "xaf", "xof", "xpf");

    /**
     * Set by initialize and cleared by shutdown; tools read both without checks, so a tool run
     * outside that window fails inside its try block and returns a failed result.
     */
    private HttpClient client;
    private String secretKey;

    @Override public String pluginId() { return "stripe"; }
    @Override public String displayName() { return "Stripe"; }
    @Override public String description() {
        return "Manage Stripe payments, customers, and subscriptions. Agents can create payment links, list transactions, and check balances.";
    }
    /**
     * The client check comes first, so after shutdown the null key is never dereferenced and the
     * plugin reports itself as not connected.
     */
    @Override public boolean isConnected() { return client != null && !secretKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.password("secretKey", "Stripe Secret Key (sk_...)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes an empty string, so it meets the same blank check below. The throw
        // happens before any client is built.
        secretKey = config.getOrDefault("secretKey", "");
        if (secretKey.isBlank()) {
            throw new IllegalArgumentException("Stripe requires a Secret Key (sk_...).");
        }
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        log.info("Stripe plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // New tool instances are created on each call; as inner classes they all read this
        // plugin's client and key.
        return List.of(
                new ListCustomersTool(),
                new GetCustomerTool(),
                new CreateCustomerTool(),
                new ListPaymentsTool(),
                new GetPaymentTool(),
                new CreatePaymentLinkTool(),
                new ListSubscriptionsTool(),
                new GetBalanceTool()
        );
    }

    @Override
    public void shutdown() {
        // Clearing both makes isConnected false, and initialize must run again before any tool can
        // reach Stripe.
        client = null;
        secretKey = null;
        log.info("Stripe plugin shut down");
    }

    // ----- tools -----

    private class ListCustomersTool implements McpTool {
        @Override public String name() { return "stripe.list_customers"; }
        @Override public String description() { return "List Stripe customers with name and email."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Only one page of at most 20 customers is requested; no further pages are
                // fetched.
                String json = stripeGet("/customers?limit=20");
                List<String> ids = new ArrayList<>();
                List<String> emails = new ArrayList<>();
                List<String> names = new ArrayList<>();
                // Each customer's fields are read from the text between its id and the next one.
                var idm = Pattern.compile("\"id\"\\s*:\\s*\"(cus_[^\"]+)\"").matcher(json);
                List<Integer> starts = new ArrayList<>();
                // ids and starts stay aligned by index: starts holds the offset in the body where
                // each matching id field begins.
                while (idm.find()) { ids.add(idm.group(1)); starts.add(idm.start()); }
                for (int k = 0; k < starts.size(); k++) {
                    // For example, with ids found at offsets 10 and 400 in a body of 900
                    // characters, the first segment is [10, 400) and the second is [400, 900).
                    String seg = json.substring(starts.get(k), k + 1 < starts.size() ? starts.get(k + 1) : json.length());
                    emails.add(j(seg, "email"));
                    names.add(j(seg, "name"));
                }
                // Checked after the loop; with no ids the starts list is empty, so the loop above
                // does nothing.
                if (ids.isEmpty()) return ToolResult.ok("No customers found.");
                var sb = new StringBuilder();
                for (int i = 0; i < ids.size(); i++) {
                    // A name or email that is absent or null falls back to a placeholder.
                    sb.append("- **").append(names.get(i).isBlank() ? "N/A" : names.get(i)).append("**");
                    sb.append(" (").append(emails.get(i).isBlank() ? "no email" : emails.get(i)).append(")");
                    sb.append(" — `").append(ids.get(i)).append("`\n");
                }
                return ToolResult.ok(ids.size() + " customer(s):\n\n" + sb);
            } catch (Exception e) {
                // When Stripe answers with an error status, the message carries that status and
                // the response body, as built in stripeGet.
                return ToolResult.fail("Failed to list customers: " + e.getMessage());
            }
        }
    }

    private class GetCustomerTool implements McpTool {
        @Override public String name() { return "stripe.get_customer"; }
        @Override public String description() { return "Get details of a Stripe customer by ID."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Customer ID (cus_...)", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing parameter into the text "null", which is why that
            // text is rejected alongside blank input.
            String id = String.valueOf(params.get("id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                // The id is encoded with enc so that reserved characters stay inside the one path
                // segment.
                String json = stripeGet("/customers/" + enc(id));
                String name = j(json, "name");
                String email = j(json, "email");
                String created = j(json, "created");
                String currency = j(json, "currency");
                // The balance is shown as the raw number Stripe returns, not through formatAmount.
                // A blank balance prints as 0, and a blank currency prints as usd.
                String balance = j(json, "balance");
                return ToolResult.ok("Customer **" + id + "**:\n"
                        + "- Name: " + (name.isBlank() ? "N/A" : name) + "\n"
                        + "- Email: " + (email.isBlank() ? "N/A" : email) + "\n"
                        + "- Balance: " + (balance.isBlank() ? "0" : balance) + " " + (currency.isBlank() ? "usd" : currency) + "\n"
                        + "- Created: " + created + "\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to get customer: " + e.getMessage());
            }
        }
    }

    private class CreateCustomerTool implements McpTool {
        @Override public String name() { return "stripe.create_customer"; }
        @Override public String description() { return "Create a new Stripe customer with name and email."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("name", "string", "Customer name", true),
                    new ParameterDef("email", "string", "Customer email address", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            String email = String.valueOf(params.get("email"));
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            if (email.isBlank() || "null".equals(email)) return ToolResult.fail("email is required");
            try {
                // Both values are form-encoded, so an & or = inside a name or email cannot split
                // the body into extra fields.
                String body = "name=" + enc(name) + "&email=" + enc(email);
                String json = stripePost("/customers", body);
                // j takes the first "id" anywhere in the response body.
                String id = j(json, "id");
                log.info("stripe.create_customer: {} ({})", name, id);
                return ToolResult.ok("Customer created: **" + name + "** (`" + id + "`).");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create customer: " + e.getMessage());
            }
        }
    }

    private class ListPaymentsTool implements McpTool {
        @Override public String name() { return "stripe.list_payments"; }
        @Override public String description() { return "List recent payment intents with amount, status, and currency."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The request asks for at most 20 payment intents, and the loop below caps its
                // output at the same number.
                String json = stripeGet("/payment_intents?limit=20");
                List<String> ids = jAll(json, "id");
                if (ids.isEmpty()) return ToolResult.ok("No payment intents found.");
                var sb = new StringBuilder();
                // For each pi_ id, the pattern lazily takes the next amount, currency and status
                // after it, in that order. DOTALL lets the gaps span line breaks in pretty-printed
                // JSON. For example, an intent with amount 1999 and currency usd is listed as
                // "19.99 USD" with its status.
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(pi_[^\"]+)\".*?\"amount\"\\s*:\\s*(\\d+).*?\"currency\"\\s*:\\s*\"([^\"]+)\".*?\"status\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                while (m.find() && count < 20) {
                    count++;
                    sb.append("- `").append(m.group(1)).append("` — **")
                            .append(formatAmount(m.group(2), m.group(3)))
                            .append("** (").append(m.group(4)).append(")\n");
                }
                // The count can be zero even when ids is not, because that list holds every quoted
                // id value, while this pattern needs a pi_ id followed by the three fields.
                if (count == 0) return ToolResult.ok("No payment intents found.");
                return ToolResult.ok(count + " payment(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list payments: " + e.getMessage());
            }
        }
    }

    private class GetPaymentTool implements McpTool {
        @Override public String name() { return "stripe.get_payment"; }
        @Override public String description() { return "Get details of a payment intent by ID."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Payment Intent ID (pi_...)", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = String.valueOf(params.get("id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                String json = stripeGet("/payment_intents/" + enc(id));
                // If a field is absent, j returns an empty string. formatAmount then cannot parse
                // it and returns the empty text followed by the currency.
                String amount = j(json, "amount");
                String currency = j(json, "currency");
                String status = j(json, "status");
                String customer = j(json, "customer");
                String description = j(json, "description");
                return ToolResult.ok("Payment **" + id + "**:\n"
                        + "- Amount: " + formatAmount(amount, currency) + "\n"
                        + "- Status: " + status + "\n"
                        + "- Customer: " + (customer.isBlank() ? "N/A" : customer) + "\n"
                        + "- Description: " + (description.isBlank() ? "N/A" : description) + "\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to get payment: " + e.getMessage());
            }
        }
    }

    private class CreatePaymentLinkTool implements McpTool {
        @Override public String name() { return "stripe.create_payment_link"; }
        @Override public String description() { return "Create a Stripe Payment Link. Creates a price for the given amount and generates a shareable payment URL."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("amount", "number", "Amount in smallest currency unit (e.g. cents)", true),
                    new ParameterDef("currency", "string", "Currency code (e.g. usd, eur)", true),
                    new ParameterDef("description", "string", "Product/payment description", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf sends whatever form the amount parameter arrives in as the literal
            // unit_amount text.
            String amount = String.valueOf(params.get("amount"));
            String currency = String.valueOf(params.get("currency"));
            String description = String.valueOf(params.get("description"));
            if (amount.isBlank() || "null".equals(amount)) return ToolResult.fail("amount is required");
            if (currency.isBlank() || "null".equals(currency)) return ToolResult.fail("currency is required");
            if (description.isBlank() || "null".equals(description)) return ToolResult.fail("description is required");
            try {
                // A price is created first, then a payment link referencing it.
                String priceBody = "unit_amount=" + enc(amount) + "&currency=" + enc(currency.toLowerCase())
                        + "&product_data[name]=" + enc(description);
                // If creating the price fails, stripePost throws and no link is requested. If the
                // link call fails, the price made here already exists in Stripe.
                String priceJson = stripePost("/prices", priceBody);
                String priceId = j(priceJson, "id");
                // The bracketed keys are Stripe's form notation for nested arrays; only the values
                // pass through enc, and the keys are sent literally.
                String linkBody = "line_items[0][price]=" + enc(priceId) + "&line_items[0][quantity]=1";
                String linkJson = stripePost("/payment_links", linkBody);
                String url = j(linkJson, "url");
                String linkId = j(linkJson, "id");
                log.info("stripe.create_payment_link: {} {} ({})", amount, currency, linkId);
                return ToolResult.ok("Payment link created:\n"
                        + "- URL: " + url + "\n"
                        + "- Amount: " + formatAmount(amount, currency) + "\n"
                        + "- ID: `" + linkId + "`\n");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create payment link: " + e.getMessage());
            }
        }
    }

    private class ListSubscriptionsTool implements McpTool {
        @Override public String name() { return "stripe.list_subscriptions"; }
        @Override public String description() { return "List active subscriptions with customer and plan details."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The active-status filter is applied by Stripe, and only one page of at most 20
                // subscriptions is fetched.
                String json = stripeGet("/subscriptions?limit=20&status=active");
                // Each sub_ id is paired with the next customer and status fields that follow it.
                // DOTALL lets the lazy gaps cross line breaks.
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(sub_[^\"]+)\".*?\"customer\"\\s*:\\s*\"([^\"]+)\".*?\"status\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                var sb = new StringBuilder();
                int count = 0;
                while (m.find() && count < 20) {
                    count++;
                    sb.append("- `").append(m.group(1)).append("` — customer: `")
                            .append(m.group(2)).append("` (").append(m.group(3)).append(")\n");
                }
                if (count == 0) return ToolResult.ok("No active subscriptions found.");
                return ToolResult.ok(count + " subscription(s):\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list subscriptions: " + e.getMessage());
            }
        }
    }

    private class GetBalanceTool implements McpTool {
        @Override public String name() { return "stripe.get_balance"; }
        @Override public String description() { return "Get the current Stripe account balance (available and pending)."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                String json = stripeGet("/balance");
                var sb = new StringBuilder("Account balance:\n\n");
                // Only the first amount and currency after the opening of the available array are
                // shown. The sign is kept, so -500 with usd becomes "-5.00 USD".
                var avail = Pattern.compile("\"available\"\\s*:\\s*\\[.*?\"amount\"\\s*:\\s*(-?\\d+).*?\"currency\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(json);
                if (avail.find()) sb.append("- Available: **").append(formatAmount(avail.group(1), avail.group(2))).append("**\n");
                var pending = Pattern.compile("\"pending\"\\s*:\\s*\\[.*?\"amount\"\\s*:\\s*(-?\\d+).*?\"currency\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(json);
                if (pending.find()) sb.append("- Pending: **").append(formatAmount(pending.group(1), pending.group(2))).append("**\n");
                // If neither pattern matches, the result holds only the heading line.
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get balance: " + e.getMessage());
            }
        }
    }

    // ----- HTTP -----

    private String stripeGet(String path) throws Exception {
        // Every GET carries the secret key as a bearer token and the shared per-request timeout.
        var req = HttpRequest.newBuilder()
                .uri(URI.create(API + path))
                .header("Authorization", "Bearer " + secretKey)
                .timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any 4xx or 5xx status becomes an exception carrying the full body. The calling tool
        // catches it and returns it as a failure message.
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Stripe error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    /**
     * The body must already be form-encoded by the caller, with each value passed through enc; it
     * is sent unchanged.
     */
    private String stripePost(String path, String formBody) throws Exception {
        var req = HttpRequest.newBuilder()
                .uri(URI.create(API + path))
                .header("Authorization", "Bearer " + secretKey)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(formBody))
                .build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) {
            throw new RuntimeException("Stripe error (HTTP " + res.statusCode() + "): " + res.body());
        }
        return res.body();
    }

    private static String enc(String s) {
        // This is form encoding in UTF-8, so a space becomes + and characters such as &, = and /
        // become percent escapes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // First value of the given field, quoted or not; empty if absent or null.
    private static String j(String json, String field) {
        // The first occurrence anywhere in the text wins, nested objects included. A quoted value
        // runs to its closing quote; an unquoted one stops at whitespace, comma, } or ], and a
        // JSON null gives an empty string. For example, "amount": 1999, gives 1999 and
        // "currency": "usd" gives usd. The field name goes into the pattern as is, so callers pass
        // plain literal names only.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^\"\\s,}\\]]+))").matcher(json);
        if (!m.find()) return "";
        if (m.group(1) != null) return m.group(1);
        return "null".equals(m.group(2)) ? "" : m.group(2);
    }

    // All quoted string values of the given field, in document order.
    private static List<String> jAll(String json, String field) {
        var list = new ArrayList<String>();
        // Only quoted values of at least one character are collected, so numeric or empty values
        // are skipped. Matches inside nested objects are included.
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        while (m.find()) list.add(m.group(1));
        return list;
    }

    private static String formatAmount(String amountCents, String currency) {
        try {
            // The amount is in the smallest unit and is divided by 100. For example, 1999 with usd
            // gives "19.99 USD"; a zero-decimal currency is shown as is, so 500 with jpy gives
            // "500 JPY". Text that does not parse as a long, including an empty string, is
            // returned raw with the currency.
            long cents = Long.parseLong(amountCents);
            // The zero-decimal set is checked in lower case, and the currency is always shown in
            // upper case on this path.
            if (ZERO_DECIMAL.contains(currency.toLowerCase())) return cents + " " + currency.toUpperCase();
            // String.format uses the default locale, so the decimal separator follows that locale.
            return String.format("%.2f %s", cents / 100.0, currency.toUpperCase());
        } catch (NumberFormatException e) {
            // This fallback keeps the currency in the case it arrived in, unlike the two formatted
            // paths above.
            return amountCents + " " + currency;
        }
    }
}
