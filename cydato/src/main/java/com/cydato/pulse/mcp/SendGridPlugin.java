/*
 * Connects an MCP host to the SendGrid v3 REST API and offers five tools: plain email, template
 * email, listing marketing contacts, upserting a contact, and summing delivery statistics.
 * initialize stores the API key and builds the shared HttpClient. Every tool then sends its call
 * through sgGet, sgPost or sgPut, which read those two fields, so tools work only between a
 * successful initialize and shutdown. Request bodies are built as JSON text by concatenation with
 * esc, and responses are read with regular expressions rather than a JSON parser. Each tool turns
 * failures into ToolResult.fail instead of throwing.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP plugin for SendGrid. Provides email sending, template usage,
 * contact management, and delivery stats via the SendGrid v3 REST API.
 */
public final class SendGridPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SendGridPlugin.class);
    /**
     * Used twice: as the client's connect timeout and as each request's own timeout in the three
     * helpers.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Paths are appended to this text as they are, so each path must start with a slash and carry
     * its own query string.
     */
    private static final String API = "https://api.sendgrid.com/v3";

    /**
     * Set by initialize and cleared by shutdown; isConnected is derived from this field and
     * apiKey.
     */
    private HttpClient client;
    private String apiKey;

    @Override public String pluginId()   { return "sendgrid"; }
    @Override public String displayName() { return "SendGrid"; }
    @Override public String description() {
        return "Send transactional and marketing emails via SendGrid. " +
               "Manage contacts, use dynamic templates, and retrieve delivery statistics.";
    }
    @Override public boolean isConnected() {
        // A blank key makes initialize throw before the client is built, so this is true only
        // after a successful initialize and before shutdown.
        return client != null && apiKey != null && !apiKey.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The key "apiKey" must match the key that initialize reads from the config map.
        return List.of(
            ConfigField.password("apiKey", "SendGrid API Key (from app.sendgrid.com/settings/api_keys)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes "" so the blank check below rejects an absent value and a
        // whitespace-only value with the same message.
        apiKey = config.getOrDefault("apiKey", "");
        if (apiKey.isBlank()) {
            throw new IllegalArgumentException(
                "SendGrid requires an API Key. Create one at app.sendgrid.com/settings/api_keys.");
        }
        // Built only after the key passes the check, and shared by every request the tools make;
        // redirects are followed except from HTTPS to HTTP.
        client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        log.info("SendGrid plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Creates new tool instances on each call; as inner classes they all read the plugin's
        // current client and apiKey.
        return List.of(
            new SendEmailTool(),
            new SendTemplateTool(),
            new ListContactsTool(),
            new AddContactTool(),
            new GetStatsTool()
        );
    }

    /**
     * After this, isConnected is false and any tool call hits the null client inside a helper;
     * each tool's catch block reports that as a failure.
     */
    @Override public void shutdown() { client = null; apiKey = null; log.info("SendGrid plugin shut down"); }

    // ── Helpers ────────────────────────────────────────────────────

    private String sgGet(String path) throws Exception {
        // Sends a Bearer-authenticated GET. A status of 400 or above becomes a RuntimeException
        // carrying the code and raw body, which the tools copy into their failure text. Any other
        // status returns the body unparsed.
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Accept", "application/json")
            .timeout(TIMEOUT)
            .GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("SendGrid " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Same as sgGet but POSTs the given string as is, so the caller must pass complete, valid
     * JSON.
     */
    private String sgPost(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("SendGrid " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * PUT counterpart of sgPost, used by add_contact to create or update contacts.
     */
    private String sgPut(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(API + path))
            .header("Authorization", "Bearer " + apiKey)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .timeout(TIMEOUT)
            .PUT(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("SendGrid " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Escapes text for use inside a JSON string literal. Backslashes are replaced first so the
     * backslashes added by later replacements are not doubled again: a"b becomes a\"b, not a\\"b.
     * Only backslash, quote, newline, carriage return and tab are rewritten.
     */
    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Checks only the outer braces and the nesting of braces and brackets, skipping everything
     * inside strings; it does not check the full JSON grammar. {"a":[1]} passes. {}{} fails at
     * index 1. {"a":"}"} passes because the brace inside the string is ignored.
     */
    private static boolean isJsonObject(String s) {
        if (!s.startsWith("{") || !s.endsWith("}")) return false;
        StringBuilder open = new StringBuilder();
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                // A backslash inside a string skips the next character, so an escaped quote does
                // not end the string.
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') inStr = true;
            else if (c == '{' || c == '[') open.append(c);
            else if (c == '}' || c == ']') {
                // The closer must match the most recent opener: in {"a":[1}] the brace arrives
                // while '[' is on top, so the check fails.
                if (open.length() == 0 || open.charAt(open.length() - 1) != (c == '}' ? '{' : '[')) return false;
                open.setLength(open.length() - 1);
                // Emptying the stack before the last character means another value follows the
                // first object.
                if (open.length() == 0 && i != s.length() - 1) return false;
            }
        }
        // An unterminated string or an unclosed brace or bracket fails here, for example {"a":"x.
        return !inStr && open.length() == 0;
    }

    /**
     * Returns the first value after the quoted field name, with optional quotes; the value stops
     * at a quote, whitespace, comma, closing brace or bracket. "job_id":"abc-123" gives abc-123,
     * "contact_count": 42 gives 42, and no match gives "". The field is inserted into the regex
     * unescaped, so callers pass plain word names.
     */
    private static String j(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    // ── Tool: send_email ───────────────────────────────────────────

    private class SendEmailTool implements McpTool {
        @Override public String name() { return "sendgrid.send_email"; }
        @Override public String description() {
            return "Send an email via SendGrid. Supports HTML and plain text bodies. " +
                   "The 'from' address must be a verified sender in your SendGrid account.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("to", "string", "Recipient email address", true),
                new ParameterDef("from", "string", "Sender email address (must be verified in SendGrid)", true),
                new ParameterDef("subject", "string", "Email subject line", true),
                new ParameterDef("body", "string", "Email body content", true),
                new ParameterDef("content_type", "string", "Content type: text/html or text/plain (default: text/html)", false)
            );
        }
        /**
         * String.valueOf turns a missing or null parameter into the text "null", hence the "null"
         * checks below; a literal "null" typed by the caller is rejected too.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String from = String.valueOf(params.get("from"));
            String subject = String.valueOf(params.get("subject"));
            String body = String.valueOf(params.get("body"));

            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (from.isBlank() || "null".equals(from)) return ToolResult.fail("from is required");
            if (subject.isBlank() || "null".equals(subject)) return ToolResult.fail("subject is required");
            if (body.isBlank() || "null".equals(body)) return ToolResult.fail("body is required");

            // A content_type that is present but null or blank falls back to text/html, the same
            // as when it is absent.
            String contentType = params.containsKey("content_type") ? String.valueOf(params.get("content_type")) : "text/html";
            if ("null".equals(contentType) || contentType.isBlank()) contentType = "text/html";

            try {
                // Builds one personalization with a single recipient; every caller-supplied value
                // goes through esc so quotes or newlines cannot break the JSON.
                String json = "{\"personalizations\":[{\"to\":[{\"email\":\"" + esc(to) + "\"}]}]," +
                    "\"from\":{\"email\":\"" + esc(from) + "\"}," +
                    "\"subject\":\"" + esc(subject) + "\"," +
                    "\"content\":[{\"type\":\"" + esc(contentType) + "\",\"value\":\"" + esc(body) + "\"}]}";

                // The response body is ignored; success means only that the status was below 400.
                sgPost("/mail/send", json);
                log.info("sendgrid.send_email: to={}, subject={}", to, subject);
                return ToolResult.ok("Email sent to **" + to + "** with subject: " + subject);
            } catch (Exception e) {
                return ToolResult.fail("Failed to send email: " + e.getMessage());
            }
        }
    }

    // ── Tool: send_template ────────────────────────────────────────

    private class SendTemplateTool implements McpTool {
        @Override public String name() { return "sendgrid.send_template"; }
        @Override public String description() {
            return "Send an email using a SendGrid dynamic template. " +
                   "Provide the template ID and dynamic data (JSON) for template variable substitution.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("to", "string", "Recipient email address", true),
                new ParameterDef("from", "string", "Sender email address (verified in SendGrid)", true),
                new ParameterDef("template_id", "string", "Dynamic template ID (e.g. d-abc123def456)", true),
                new ParameterDef("dynamic_data", "string", "JSON object of template variables. Example: {\"name\":\"John\",\"order_id\":\"12345\"}", true),
                new ParameterDef("subject", "string", "Subject line override (optional, template may define its own)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String to = String.valueOf(params.get("to"));
            String from = String.valueOf(params.get("from"));
            String templateId = String.valueOf(params.get("template_id"));
            String dynamicData = String.valueOf(params.get("dynamic_data"));

            // Same missing-or-"null" checks as send_email, applied before any request is made.
            if (to.isBlank() || "null".equals(to)) return ToolResult.fail("to is required");
            if (from.isBlank() || "null".equals(from)) return ToolResult.fail("from is required");
            if (templateId.isBlank() || "null".equals(templateId)) return ToolResult.fail("template_id is required");
            if (dynamicData.isBlank() || "null".equals(dynamicData)) return ToolResult.fail("dynamic_data is required");
            // Stripped before the check because isJsonObject needs the first character to be { and
            // the last to be }; " {\"name\":\"Ann\"}\n" would fail unstripped.
            dynamicData = dynamicData.strip();
            if (!isJsonObject(dynamicData)) return ToolResult.fail("dynamic_data must be a JSON object");

            try {
                StringBuilder body = new StringBuilder();
                // The recipient and dynamic_template_data go in the same personalization object,
                // which is closed right after them.
                body.append("{\"personalizations\":[{\"to\":[{\"email\":\"").append(esc(to)).append("\"}]");
                // Include dynamic_template_data inside personalizations
                body.append(",\"dynamic_template_data\":").append(dynamicData);
                body.append("}]");
                body.append(",\"from\":{\"email\":\"").append(esc(from)).append("\"}");
                body.append(",\"template_id\":\"").append(esc(templateId)).append("\"");

                // Optionally override subject
                String subject = params.containsKey("subject") ? String.valueOf(params.get("subject")) : "";
                if (!subject.isBlank() && !"null".equals(subject)) {
                    body.append(",\"subject\":\"").append(esc(subject)).append("\"");
                }

                body.append("}");

                sgPost("/mail/send", body.toString());
                log.info("sendgrid.send_template: to={}, template={}", to, templateId);
                return ToolResult.ok("Template email sent to **" + to + "** using template " + templateId);
            } catch (Exception e) {
                return ToolResult.fail("Failed to send template email: " + e.getMessage());
            }
        }
    }

    // ── Tool: list_contacts ────────────────────────────────────────

    private class ListContactsTool implements McpTool {
        @Override public String name() { return "sendgrid.list_contacts"; }
        @Override public String description() {
            return "List marketing contacts stored in SendGrid. " +
                   "Returns email, name, and contact ID.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("max_results", "number", "Max contacts to return (default: 20)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Defaults to 20. A present value that is null or not a Number throws inside the
                // try and becomes a failure. Decimals are truncated (5.9 gives 5), and zero or a
                // negative value lists nothing and reports "No contacts found."
                int max = params.containsKey("max_results") ? ((Number) params.get("max_results")).intValue() : 20;
                // A single GET with no paging, so only contacts in this one response can be
                // listed.
                String json = sgGet("/marketing/contacts");

                StringBuilder sb = new StringBuilder();
                // Each match reads id, email, first_name and last_name in that order, with lazy
                // gaps between them; DOTALL lets the gaps cross newlines. Both names may be empty
                // strings.
                Pattern p = Pattern.compile(
                    "\"id\"\\s*:\\s*\"([^\"]+)\".*?" +
                    "\"email\"\\s*:\\s*\"([^\"]+)\".*?" +
                    "\"first_name\"\\s*:\\s*\"([^\"]*)\".*?" +
                    "\"last_name\"\\s*:\\s*\"([^\"]*)\"",
                    Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                // count is checked after find, so the list stops at max entries and count also
                // numbers each entry from 1.
                while (m.find() && count < max) {
                    count++;
                    String firstName = m.group(3);
                    String lastName = m.group(4);
                    // Strip drops the joining space when one name is empty: "" + " " + "Lee" gives
                    // "Lee"; when both are empty the result is blank and the dash is left out.
                    String name = (firstName + " " + lastName).strip();
                    sb.append(count).append(". **").append(m.group(2)).append("**");
                    if (!name.isBlank()) sb.append(" — ").append(name);
                    sb.append("\n   ID: `").append(m.group(1)).append("`\n");
                }

                // Tested before the total is read, so an empty result never shows a total.
                if (count == 0) return ToolResult.ok("No contacts found.");

                // contact_count is taken from anywhere in the response through j and shown only
                // when it is found.
                String contactCount = j(json, "contact_count");
                String totalInfo = contactCount.isBlank() ? "" : " (total: " + contactCount + ")";

                return ToolResult.ok(count + " contact(s)" + totalInfo + ":\n\n" + sb);
            } catch (Exception e) {
                return ToolResult.fail("Failed to list contacts: " + e.getMessage());
            }
        }
    }

    // ── Tool: add_contact ──────────────────────────────────────────

    private class AddContactTool implements McpTool {
        @Override public String name() { return "sendgrid.add_contact"; }
        @Override public String description() {
            return "Add or update a marketing contact in SendGrid. " +
                   "If the contact already exists (by email), their fields are updated. " +
                   "Optionally add the contact to a specific list.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("email", "string", "Contact email address", true),
                new ParameterDef("first_name", "string", "First name (optional)", false),
                new ParameterDef("last_name", "string", "Last name (optional)", false),
                new ParameterDef("list_id", "string", "Marketing list ID to add contact to (optional)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String email = String.valueOf(params.get("email"));
            if (email.isBlank() || "null".equals(email)) return ToolResult.fail("email is required");

            try {
                StringBuilder contact = new StringBuilder();
                // The contact object holds the email plus only those names that are non-blank and
                // not "null".
                contact.append("{\"email\":\"").append(esc(email)).append("\"");

                String firstName = params.containsKey("first_name") ? String.valueOf(params.get("first_name")) : "";
                if (!firstName.isBlank() && !"null".equals(firstName)) {
                    contact.append(",\"first_name\":\"").append(esc(firstName)).append("\"");
                }

                String lastName = params.containsKey("last_name") ? String.valueOf(params.get("last_name")) : "";
                if (!lastName.isBlank() && !"null".equals(lastName)) {
                    contact.append(",\"last_name\":\"").append(esc(lastName)).append("\"");
                }

                contact.append("}");

                StringBuilder body = new StringBuilder();
                // Wraps the single contact in a contacts array; list_ids is added only when a
                // usable list_id was given.
                body.append("{\"contacts\":[").append(contact).append("]");

                String listId = params.containsKey("list_id") ? String.valueOf(params.get("list_id")) : "";
                if (!listId.isBlank() && !"null".equals(listId)) {
                    body.append(",\"list_ids\":[\"").append(esc(listId)).append("\"]");
                }

                body.append("}");

                // The job_id is read from the PUT response and reported only when present; success
                // otherwise depends only on the status code.
                String json = sgPut("/marketing/contacts", body.toString());
                String jobId = j(json, "job_id");

                log.info("sendgrid.add_contact: email={}, job_id={}", email, jobId);
                return ToolResult.ok("Contact **" + email + "** added/updated." +
                    (jobId.isBlank() ? "" : " Job ID: " + jobId));
            } catch (Exception e) {
                return ToolResult.fail("Failed to add contact: " + e.getMessage());
            }
        }
    }

    // ── Tool: get_stats ────────────────────────────────────────────

    private class GetStatsTool implements McpTool {
        @Override public String name() { return "sendgrid.get_stats"; }
        @Override public String description() {
            return "Get SendGrid email delivery statistics: delivered, opened, clicked, bounced, spam reports. " +
                   "Specify a date range (defaults to last 7 days).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("start_date", "string", "Start date in YYYY-MM-DD format (default: 7 days ago)", false),
                new ParameterDef("end_date", "string", "End date in YYYY-MM-DD format (default: today)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing, blank or "null" date is replaced by the defaults below.
            String startDate = params.containsKey("start_date") ? String.valueOf(params.get("start_date")) : "";
            String endDate = params.containsKey("end_date") ? String.valueOf(params.get("end_date")) : "";

            if (startDate.isBlank() || "null".equals(startDate)) {
                // LocalDate.now uses the system default time zone, and toString gives ISO
                // YYYY-MM-DD, the format the parameters describe.
                startDate = LocalDate.now().minusDays(7).toString();
            }
            if (endDate.isBlank() || "null".equals(endDate)) {
                endDate = LocalDate.now().toString();
            }

            try {
                // Dates are URL-encoded so caller text cannot add query parameters. They are not
                // checked as dates here, so a badly formed date surfaces as an API error from
                // sgGet.
                String json = sgGet("/stats?start_date=" + URLEncoder.encode(startDate, StandardCharsets.UTF_8)
                    + "&end_date=" + URLEncoder.encode(endDate, StandardCharsets.UTF_8) + "&aggregated_by=day");

                // Sum each metric over every occurrence in the response
                long totalRequests = 0, totalDelivered = 0, totalOpens = 0;
                long totalClicks = 0, totalBounces = 0, totalSpamReports = 0;

                // Each pattern needs a quote right before the key, so a key such as "unique_opens"
                // does not count toward "opens".
                Pattern reqPattern = Pattern.compile("\"requests\"\\s*:\\s*(\\d+)");
                Pattern delPattern = Pattern.compile("\"delivered\"\\s*:\\s*(\\d+)");
                Pattern openPattern = Pattern.compile("\"opens\"\\s*:\\s*(\\d+)");
                Pattern clickPattern = Pattern.compile("\"clicks\"\\s*:\\s*(\\d+)");
                Pattern bouncePattern = Pattern.compile("\"bounces\"\\s*:\\s*(\\d+)");
                Pattern spamPattern = Pattern.compile("\"spam_reports\"\\s*:\\s*(\\d+)");

                // Runs once per daily entry returned by aggregated_by=day, so a metric's total is
                // the sum of its daily values.
                Matcher rm = reqPattern.matcher(json);
                while (rm.find()) totalRequests += Long.parseLong(rm.group(1));
                Matcher dm = delPattern.matcher(json);
                while (dm.find()) totalDelivered += Long.parseLong(dm.group(1));
                Matcher om = openPattern.matcher(json);
                while (om.find()) totalOpens += Long.parseLong(om.group(1));
                Matcher cm = clickPattern.matcher(json);
                while (cm.find()) totalClicks += Long.parseLong(cm.group(1));
                Matcher bm = bouncePattern.matcher(json);
                while (bm.find()) totalBounces += Long.parseLong(bm.group(1));
                Matcher sm = spamPattern.matcher(json);
                while (sm.find()) totalSpamReports += Long.parseLong(sm.group(1));

                // Rates guard against zero divisors. Delivery rate is relative to requests, while
                // open and click rates are relative to delivered. 200 requests, 190 delivered and
                // 38 opens give 95.0% delivered and 20.0% opened.
                double deliveryRate = totalRequests > 0 ? (totalDelivered * 100.0 / totalRequests) : 0;
                double openRate = totalDelivered > 0 ? (totalOpens * 100.0 / totalDelivered) : 0;
                double clickRate = totalDelivered > 0 ? (totalClicks * 100.0 / totalDelivered) : 0;

                StringBuilder sb = new StringBuilder();
                // Builds a Markdown heading and a two-column table; the three rates appear beside
                // their counts.
                sb.append("**Email Stats** (").append(startDate).append(" to ").append(endDate).append(")\n\n");
                sb.append("| Metric | Count |\n|---|---|\n");
                sb.append("| Requests | ").append(totalRequests).append(" |\n");
                // String.format uses the default locale, so the decimal separator may be a comma
                // on some systems.
                sb.append("| Delivered | ").append(totalDelivered).append(" (").append(String.format("%.1f", deliveryRate)).append("%) |\n");
                sb.append("| Opens | ").append(totalOpens).append(" (").append(String.format("%.1f", openRate)).append("%) |\n");
                sb.append("| Clicks | ").append(totalClicks).append(" (").append(String.format("%.1f", clickRate)).append("%) |\n");
                sb.append("| Bounces | ").append(totalBounces).append(" |\n");
                sb.append("| Spam Reports | ").append(totalSpamReports).append(" |\n");

                // A response with none of these keys still succeeds and shows zeros with 0.0%
                // rates.
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get stats: " + e.getMessage());
            }
        }
    }
}
