/*
 * Connects to the Mailchimp Marketing API v3 and exposes six tools for listing audiences and
 * members, adding a subscriber, creating and sending a campaign, and reading a campaign report.
 * initialize must run first: it takes the datacenter from the API key's suffix, then builds the
 * base URL, a Basic auth header and the HttpClient, which all the tools share through the outer
 * instance. Each tool checks its parameters, calls mcGet or mcPost, and reads values from the raw
 * JSON text with regular expressions rather than a parser. Results come back as Markdown text in a
 * ToolResult, and any exception becomes a failed result.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mailchimp Marketing API v3 plugin.
 * Manages audiences, subscribers, and email campaigns.
 */
public final class MailchimpPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(MailchimpPlugin.class);
    /**
     * Serves as both the connect timeout on the client and the whole-request timeout on each HTTP
     * request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until initialize finishes and again after shutdown; isConnected uses it as the
     * readiness flag.
     */
    private HttpClient client;
    private String apiKey;
    private String baseUrl;
    /**
     * Built once in initialize and sent unchanged on every GET and POST.
     */
    private String authHeader;

    @Override public String pluginId()    { return "mailchimp"; }
    @Override public String displayName() { return "Mailchimp"; }
    @Override public String description() {
        return "Manage Mailchimp audiences, subscribers, and email campaigns. "
                + "Create and send campaigns, add subscribers, and view campaign reports.";
    }
    /**
     * client is assigned last in initialize, so on a first initialize a key that fails the format
     * check leaves this false even though apiKey is already set.
     */
    @Override public boolean isConnected() { return client != null && apiKey != null && !apiKey.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        // The single field is read by initialize under the key "apiKey"; the text after its last
        // dash picks the datacenter host.
        return List.of(
                ConfigField.password("apiKey", "Mailchimp API Key (includes datacenter suffix like -us21)")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.apiKey = config.getOrDefault("apiKey", "");
        if (apiKey.isBlank()) throw new IllegalArgumentException("Mailchimp requires an API Key.");

        int dashIdx = apiKey.lastIndexOf('-');
        if (dashIdx < 0 || dashIdx == apiKey.length() - 1) {
            throw new IllegalArgumentException("Invalid Mailchimp API key format. Must end with -us21 etc.");
        }
        String dc = apiKey.substring(dashIdx + 1);
        this.baseUrl = "https://" + dc + ".api.mailchimp.com/3.0";
        // HTTP Basic auth with a fixed literal user name and the API key as the password,
        // Base64-encoded over UTF-8 bytes.
        this.authHeader = "Basic " + Base64.getEncoder()
                .encodeToString(("anyuser:" + apiKey).getBytes(StandardCharsets.UTF_8));

        // NORMAL redirect policy follows 3xx responses except those that go from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        log.info("Mailchimp plugin initialized (dc: {})", dc);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances on each call. They are inner classes and read the outer fields only
        // when executed, so tools obtained before initialize still work once it has run.
        return List.of(
                new ListAudiencesTool(),
                new ListMembersTool(),
                new AddMemberTool(),
                new CreateCampaignTool(),
                new SendCampaignTool(),
                new GetCampaignReportTool()
        );
    }

    @Override
    public void shutdown() {
        // With client and apiKey cleared, isConnected turns false; any tool executed afterwards
        // fails inside its try block and returns a failed result.
        client = null;
        apiKey = null;
        baseUrl = null;
        log.info("Mailchimp plugin shut down");
    }

    // ── HTTP helpers ─────────────────────────────────────────────────────────

    private String mcGet(String path) throws Exception {
        // path is appended to baseUrl as given, so callers supply the leading slash and any query
        // string.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or above becomes an exception carrying the status and response body;
        // each tool catches it and returns it as "Failed: …".
        if (res.statusCode() >= 400) throw new RuntimeException("Mailchimp " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private String mcPost(String path, String json) throws Exception {
        // The same request pattern as mcGet, plus a JSON content type and a string body; callers
        // build the JSON themselves with esc.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Mailchimp " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    @SuppressWarnings("unused")
    private String mcPut(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + path))
                .header("Authorization", authHeader)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT)
                .PUT(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Mailchimp " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private static String esc(String s) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled again. Example: a"b becomes a\"b and a line break becomes \n. Only these five
        // characters are escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private static String jsonField(String json, String field) {
        // Returns the first match anywhere in the text, nested objects included, or "" when the
        // field is absent. A quoted value is captured up to its closing quote; an unquoted value
        // stops at whitespace, comma, closing brace or bracket. The field name goes into the regex
        // as is, so callers pass plain names only.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // group(1) is set for a quoted value and group(2) for a bare one: "id":"abc" gives abc,
        // and "emails_sent": 120, gives 120. Escape sequences in a quoted value are returned as
        // they appear, not decoded.
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    // ── Tools ────────────────────────────────────────────────────────────────

    private class ListAudiencesTool implements McpTool {
        @Override public String name()        { return "mailchimp.list_audiences"; }
        @Override public String description() { return "List all Mailchimp audiences with name, member count, and list ID."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // The fields filter trims the response to list id, name, member count and total,
                // and count=50 caps it at 50 audiences.
                String json = mcGet("/lists?count=50&fields=lists.id,lists.name,lists.stats.member_count,total_items");
                StringBuilder sb = new StringBuilder();
                // Lazy, DOTALL matching pairs each id with the next name and then the next
                // member_count. Each find resumes after the count, so audiences are numbered in
                // response order, for example "1. **News** (120 members) — ID: `a1b2`".
                Pattern p = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\".*?\"name\"\\s*:\\s*\"([^\"]+)\".*?\"member_count\"\\s*:\\s*(\\d+)", Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find()) {
                    count++;
                    sb.append(count).append(". **").append(m.group(2)).append("** (")
                            .append(m.group(3)).append(" members) — ID: `").append(m.group(1)).append("`\n");
                }
                if (count == 0) return ToolResult.ok("No audiences found.");
                return ToolResult.ok(count + " audience(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ListMembersTool implements McpTool {
        @Override public String name()        { return "mailchimp.list_members"; }
        @Override public String description() { return "List members of a Mailchimp audience."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("list_id", "string", "Audience/list ID", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing or null entry into the text "null", which is why that
            // literal is rejected along with blank input.
            String listId = String.valueOf(params.get("list_id"));
            if (listId.isBlank() || "null".equals(listId)) {
                return ToolResult.fail("list_id is required");
            }
            try {
                // count=50 limits the page the API returns; the loop's count < 50 check also stops
                // the output at 50 entries.
                String json = mcGet("/lists/" + listId + "/members?count=50");
                StringBuilder sb = new StringBuilder();
                Pattern p = Pattern.compile("\"email_address\"\\s*:\\s*\"([^\"]+)\".*?\"status\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                Matcher m = p.matcher(json);
                int count = 0;
                while (m.find() && count < 50) {
                    count++;
                    sb.append(count).append(". **").append(m.group(1)).append("** [").append(m.group(2)).append("]\n");
                }
                if (count == 0) return ToolResult.ok("No members found.");
                return ToolResult.ok(count + " member(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class AddMemberTool implements McpTool {
        @Override public String name()        { return "mailchimp.add_member"; }
        @Override public String description() { return "Add a subscriber to a Mailchimp audience."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("list_id", "string", "Audience/list ID", true),
                    new ParameterDef("email", "string", "Subscriber email", true),
                    new ParameterDef("first_name", "string", "First name", false),
                    new ParameterDef("last_name", "string", "Last name", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String listId = String.valueOf(params.get("list_id"));
            String email = String.valueOf(params.get("email"));
            if (listId.isBlank() || "null".equals(listId)) return ToolResult.fail("list_id is required");
            if (email.isBlank() || "null".equals(email)) return ToolResult.fail("email is required");

            try {
                // Every new member is sent with status "subscribed"; optional name fields are
                // appended before the closing brace.
                StringBuilder body = new StringBuilder("{\"email_address\":\"" + esc(email) + "\",\"status\":\"subscribed\"");
                // A key present with a null value also yields "null", so the checks below treat it
                // like an absent name.
                String fn = params.containsKey("first_name") ? String.valueOf(params.get("first_name")) : "";
                String ln = params.containsKey("last_name") ? String.valueOf(params.get("last_name")) : "";
                // && binds tighter than ||, so merge_fields is added when either name is usable.
                // With only first_name "Ann" the body ends ,"merge_fields":{"FNAME":"Ann"}}.
                if (!fn.isBlank() && !"null".equals(fn) || !ln.isBlank() && !"null".equals(ln)) {
                    body.append(",\"merge_fields\":{");
                    boolean hasFirst = false;
                    if (!fn.isBlank() && !"null".equals(fn)) { body.append("\"FNAME\":\"").append(esc(fn)).append("\""); hasFirst = true; }
                    if (!ln.isBlank() && !"null".equals(ln)) {
                        // The comma goes in only when FNAME was written, which keeps the object
                        // valid when only LNAME is present.
                        if (hasFirst) body.append(",");
                        body.append("\"LNAME\":\"").append(esc(ln)).append("\"");
                    }
                    body.append("}");
                }
                body.append("}");

                String json = mcPost("/lists/" + listId + "/members", body.toString());
                log.info("mailchimp.add_member: email={}, list={}", email, listId);
                // The ID shown is the first "id" key found anywhere in the response text.
                return ToolResult.ok("Subscriber **" + email + "** added. ID: `" + jsonField(json, "id") + "`");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateCampaignTool implements McpTool {
        @Override public String name()        { return "mailchimp.create_campaign"; }
        @Override public String description() { return "Create a Mailchimp email campaign (draft). Use send_campaign to send it."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("list_id", "string", "Audience ID", true),
                    new ParameterDef("subject", "string", "Email subject line", true),
                    new ParameterDef("from_name", "string", "Sender name", true),
                    new ParameterDef("from_email", "string", "Reply-to email", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String listId = String.valueOf(params.get("list_id"));
            String subject = String.valueOf(params.get("subject"));
            String fromName = String.valueOf(params.get("from_name"));
            String fromEmail = String.valueOf(params.get("from_email"));
            if (listId.isBlank() || "null".equals(listId)) return ToolResult.fail("list_id is required");
            if (subject.isBlank() || "null".equals(subject)) return ToolResult.fail("subject is required");
            if (fromName.isBlank() || "null".equals(fromName)) return ToolResult.fail("from_name is required");
            if (fromEmail.isBlank() || "null".equals(fromEmail)) return ToolResult.fail("from_email is required");

            try {
                // The campaign is created as type "regular" addressed to one audience. from_email
                // is sent as the reply_to setting, and no content is set here.
                String body = "{\"type\":\"regular\",\"recipients\":{\"list_id\":\"" + esc(listId)
                        + "\"},\"settings\":{\"subject_line\":\"" + esc(subject)
                        + "\",\"from_name\":\"" + esc(fromName)
                        + "\",\"reply_to\":\"" + esc(fromEmail) + "\"}}";

                String json = mcPost("/campaigns", body);
                // The first "id" anywhere in the response is taken as the campaign ID that
                // send_campaign expects.
                String id = jsonField(json, "id");
                log.info("mailchimp.create_campaign: id={}", id);
                return ToolResult.ok("Campaign created (draft). ID: `" + id + "`\nUse **mailchimp.send_campaign** to send.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class SendCampaignTool implements McpTool {
        @Override public String name()        { return "mailchimp.send_campaign"; }
        @Override public String description() { return "Send a previously created Mailchimp campaign. Irreversible."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("campaign_id", "string", "Campaign ID to send", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = String.valueOf(params.get("campaign_id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("campaign_id is required");
            try {
                // The send action takes an empty JSON object. The response body is ignored, and
                // the success message is returned only when mcPost did not throw, that is, for a
                // status below 400.
                mcPost("/campaigns/" + id + "/actions/send", "{}");
                log.info("mailchimp.send_campaign: {}", id);
                return ToolResult.ok("Campaign `" + id + "` has been sent.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class GetCampaignReportTool implements McpTool {
        @Override public String name()        { return "mailchimp.get_campaign_report"; }
        @Override public String description() { return "Get delivery report for a campaign (opens, clicks, bounces)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("campaign_id", "string", "Campaign ID", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = String.valueOf(params.get("campaign_id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("campaign_id is required");
            try {
                String json = mcGet("/reports/" + id);
                // An empty string is returned for a missing key, so the Sent row and the heading
                // can show nothing, while missing open and click figures default to "0".
                String emailsSent = jsonField(json, "emails_sent");
                String subject = jsonField(json, "subject_line");

                // Extract nested opens/clicks
                Matcher openMatcher = Pattern.compile("\"opens\"\\s*:\\s*\\{[^}]*\"opens_total\"\\s*:\\s*(\\d+).*?\"unique_opens\"\\s*:\\s*(\\d+).*?\"open_rate\"\\s*:\\s*([\\d.]+)", Pattern.DOTALL).matcher(json);
                String totalOpens = "0", uniqueOpens = "0", openRate = "0";
                if (openMatcher.find()) { totalOpens = openMatcher.group(1); uniqueOpens = openMatcher.group(2); openRate = openMatcher.group(3); }

                // Same approach as for opens, applied to the clicks object with clicks_total,
                // unique_clicks and click_rate.
                Matcher clickMatcher = Pattern.compile("\"clicks\"\\s*:\\s*\\{[^}]*\"clicks_total\"\\s*:\\s*(\\d+).*?\"unique_clicks\"\\s*:\\s*(\\d+).*?\"click_rate\"\\s*:\\s*([\\d.]+)", Pattern.DOTALL).matcher(json);
                String totalClicks = "0", uniqueClicks = "0", clickRate = "0";
                if (clickMatcher.find()) { totalClicks = clickMatcher.group(1); uniqueClicks = clickMatcher.group(2); clickRate = clickMatcher.group(3); }

                StringBuilder sb = new StringBuilder("**Campaign Report** — ").append(subject).append("\n\n");
                sb.append("| Metric | Value |\n|---|---|\n");
                sb.append("| Sent | ").append(emailsSent).append(" |\n");
                // The rate is a fraction scaled to a percentage with one decimal: open_rate 0.4237
                // prints as 42.4%, and the default "0" prints as 0.0%. Opens are shown as unique
                // over total.
                sb.append("| Opens | ").append(uniqueOpens).append("/").append(totalOpens).append(" (").append(String.format("%.1f", Double.parseDouble(openRate)*100)).append("%) |\n");
                sb.append("| Clicks | ").append(uniqueClicks).append("/").append(totalClicks).append(" (").append(String.format("%.1f", Double.parseDouble(clickRate)*100)).append("%) |\n");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
