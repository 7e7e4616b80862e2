/*
 * Exposes HubSpot CRM v3 contacts, deals and companies to an MCP host as seven tools: three list
 * records, one fetches a single contact, and three create records. initialize must run before any
 * tool, because it stores the token and builds the HttpClient that hsGet and hsPost share;
 * shutdown clears both again. The tools are inner classes that read this shared state through
 * those two helpers. Responses are read with regular expressions rather than a JSON parser: list
 * tools pair each id with its properties block, and j pulls out single values. Request bodies are
 * assembled as strings with esc, and every tool turns exceptions into a failed ToolResult instead
 * of throwing.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HubSpotPlugin implements McpPlugin {
    private static final Logger log = LoggerFactory.getLogger(HubSpotPlugin.class);
    /**
     * Serves as both the connect timeout on the client and the per-request timeout in hsGet and
     * hsPost.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Every path passed to hsGet or hsPost starts with "/objects/" and is appended to this prefix.
     */
    private static final String API_BASE = "https://api.hubapi.com/crm/v3";

    /**
     * Both fields are set by initialize and nulled by shutdown, and every request reads them.
     */
    private HttpClient client; private String accessToken;

    @Override public String pluginId() { return "hubspot"; }
    @Override public String displayName() { return "HubSpot"; }
    @Override public String description() { return "Manage HubSpot CRM contacts, deals, and companies. Agents can create leads, track deals, and manage company records."; }
    /**
     * Returns false before initialize, after shutdown, and after an initialize that stored a blank
     * token.
     */
    @Override public boolean isConnected() { return client != null && accessToken != null && !accessToken.isBlank(); }
    @Override public List<ConfigField> getConfigFields() {
        return List.of(ConfigField.password("accessToken", "HubSpot Private App Token (from Settings > Integrations > Private Apps)"));
    }

    @Override public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes "", so it is rejected by the blank check below.
        this.accessToken = config.getOrDefault("accessToken", "");
        // The blank token is already stored when this throws, so isConnected reports false
        // afterwards.
        if (accessToken.isBlank()) throw new IllegalArgumentException("HubSpot requires a Private App token.");
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("HubSpot plugin initialized");
    }

    @Override public List<McpTool> getTools() {
        // Builds new tool instances on each call; they keep no state of their own and act on this
        // plugin's client and token.
        return List.of(new ListContactsTool(), new GetContactTool(), new CreateContactTool(),
            new ListDealsTool(), new CreateDealTool(), new ListCompaniesTool(), new CreateCompanyTool());
    }

    @Override public void shutdown() { client = null; accessToken = null; log.info("HubSpot plugin shut down"); }

    /**
     * The path is appended unencoded, so callers must encode any user-supplied segment themselves.
     * Any status of 400 or above throws a RuntimeException that carries the status and the
     * response body, and the tools' catch blocks turn it into "Failed: HubSpot 404: ..." text. I/O
     * and interrupt exceptions from send propagate the same way.
     */
    private String hsGet(String path) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API_BASE + path))
            .header("Authorization", "Bearer " + accessToken).header("Accept", "application/json")
            .timeout(TIMEOUT).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("HubSpot " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Sends json as the request body exactly as given, so the caller must supply well-formed JSON
     * with its string values already escaped. Errors are handled the same way as in hsGet.
     */
    private String hsPost(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(API_BASE + path))
            .header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
            .header("Accept", "application/json").timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("HubSpot " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Backslashes must be doubled first; if the quote step ran first, its inserted backslash would
     * be doubled too. Example: a"b becomes a\"b. Backslash, double quote and newline are
     * rewritten, and any other control character becomes a Unicode escape.
     */
    private static String esc(String s) { return Pattern.compile("[\\x00-\\x1f]").matcher(s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).replaceAll(r -> Matcher.quoteReplacement(String.format("\\u%04x", (int) r.group().charAt(0)))); }
    // Loose regex lookup of the first value for the given JSON key (quoted or bare).
    private static String j(String json, String field) {
        // The field name goes into the pattern unescaped, so it must contain no regex
        // metacharacters. A quoted value is taken whole up to its closing quote, escapes left
        // as-is; a bare value stops at whitespace, comma, } or ]. For example,
        // "firstname":"Mary Ann" yields "Mary Ann". A JSON null yields the text "null", and a
        // missing key yields "".
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // Group 1 holds a quoted value and group 2 a bare one, and exactly one of them is set on a
        // match. Only the first occurrence anywhere in the input is used.
        return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * Extracts the paging cursor from an "after" key inside the "next" object, or returns "" when
     * there is none. The [^}]* part means "after" must appear before the first closing brace
     * inside "next".
     */
    private String parseNextCursor(String json) {
        var m = Pattern.compile("\"next\"\\s*:\\s*\\{[^}]*\"after\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns "" when the key is absent, when its value is null (String.valueOf gives "null"),
     * when the value is blank, or when it is the literal text "null". This lets callers test a
     * single isBlank; for example, amount mapped to null yields "".
     */
    private String optProp(Map<String, Object> params, String key) {
        String val = params.containsKey(key) ? String.valueOf(params.get(key)) : "";
        return (val.isBlank() || "null".equals(val)) ? "" : val;
    }

    private class ListContactsTool implements McpTool {
        @Override public String name() { return "hubspot.list_contacts"; }
        @Override public String description() { return "List HubSpot CRM contacts with email, name, phone, and company."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Asks for at most 20 records and only this first page; no cursor is followed.
                String json = hsGet("/objects/contacts?limit=20&properties=email,firstname,lastname,phone,company");
                StringBuilder sb = new StringBuilder(); int c = 0;
                // Pairs each record id with its following "properties" object.
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\".*?\"properties\"\\s*:\\s*\\{(.*?)\\}", Pattern.DOTALL);
                var m = p.matcher(json);
                // The lazy .*? pairs each numeric id with the next properties block after it. The
                // properties group stops at its first closing brace, so j only searches that flat
                // object. The c < 20 guard caps the output even if more matches turn up.
                while (m.find() && c < 20) {
                    c++; String props = m.group(2);
                    String fn = j(props, "firstname"); String ln = j(props, "lastname"); String em = j(props, "email");
                    sb.append(c).append(". ");
                    if (!fn.isBlank() && !"null".equals(fn)) sb.append(fn).append(" ");
                    if (!ln.isBlank() && !"null".equals(ln)) sb.append(ln);
                    if (!em.isBlank() && !"null".equals(em)) sb.append(" <").append(em).append(">");
                    sb.append(" — ID: `").append(m.group(1)).append("`\n");
                }
                // An empty or unmatched body gives c == 0 and a plain success message, not a
                // failure.
                return c == 0 ? ToolResult.ok("No contacts found.") : ToolResult.ok(c + " contact(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class GetContactTool implements McpTool {
        @Override public String name() { return "hubspot.get_contact"; }
        @Override public String description() { return "Get a HubSpot contact by ID with full details."; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("id", "string", "Contact ID", true)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing id becomes the text "null" through String.valueOf, which the next check
            // rejects.
            String id = String.valueOf(params.get("id"));
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                // Encoding keeps the id to a single path segment, and the properties query names
                // the fields the response should carry.
                String json = hsGet("/objects/contacts/" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "?properties=email,firstname,lastname,phone,company,jobtitle,lifecyclestage");
                // Searching from the "properties" key on keeps j away from top-level keys earlier
                // in the body; if the key is absent, the whole body is searched.
                int ps = json.indexOf("\"properties\""); String props = ps >= 0 ? json.substring(ps) : json;
                StringBuilder sb = new StringBuilder("**Contact** `" + id + "`\n\n");
                // Property key and display label; an empty label appends the value to the previous line.
                for (String[] f : new String[][]{{"firstname","Name"},{"lastname",""},{"email","Email"},{"phone","Phone"},{"company","Company"},{"jobtitle","Title"},{"lifecyclestage","Stage"}}) {
                    // Each non-empty value ends with a newline, so an entry with an empty label
                    // prints on its own line with no label. Example: firstname Mary and lastname
                    // Lee give "**Name**: Mary" followed by a line reading "Lee".
                    String val = j(props, f[0]); if (!val.isBlank() && !"null".equals(val)) { if (!f[1].isBlank()) sb.append("**").append(f[1]).append("**: "); sb.append(val).append("\n"); }
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateContactTool implements McpTool {
        @Override public String name() { return "hubspot.create_contact"; }
        @Override public String description() { return "Create a new HubSpot contact."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("email", "string", "Email address", true),
            new ParameterDef("firstname", "string", "First name", false),
            new ParameterDef("lastname", "string", "Last name", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A missing email becomes "null" here and is rejected before any request is made.
            String email = String.valueOf(params.get("email"));
            if (email.isBlank() || "null".equals(email)) return ToolResult.fail("email is required");
            try {
                // The properties object is built by hand, and each value goes through esc so
                // quotes or control characters cannot break the JSON.
                StringBuilder p = new StringBuilder("\"email\":\"" + esc(email) + "\"");
                String fn = optProp(params, "firstname"); String ln = optProp(params, "lastname");
                if (!fn.isBlank()) p.append(",\"firstname\":\"" + esc(fn) + "\"");
                if (!ln.isBlank()) p.append(",\"lastname\":\"" + esc(ln) + "\"");
                String json = hsPost("/objects/contacts", "{\"properties\":{" + p + "}}");
                // Takes the first "id" key anywhere in the response, or "" if none is found.
                String newId = j(json, "id");
                log.info("hubspot.create_contact: email={}, id={}", email, newId);
                return ToolResult.ok("Contact created. ID: `" + newId + "` (" + email + ")");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ListDealsTool implements McpTool {
        @Override public String name() { return "hubspot.list_deals"; }
        @Override public String description() { return "List HubSpot CRM deals with name, amount, and stage."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Only the first page of up to 20 deals is requested, as with contacts.
                String json = hsGet("/objects/deals?limit=20&properties=dealname,amount,dealstage,closedate");
                StringBuilder sb = new StringBuilder(); int c = 0;
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\".*?\"properties\"\\s*:\\s*\\{(.*?)\\}", Pattern.DOTALL);
                var m = p.matcher(json);
                while (m.find() && c < 20) {
                    c++; String props = m.group(2);
                    String dn = j(props, "dealname"); String amt = j(props, "amount"); String stg = j(props, "dealstage");
                    // Example: name Acme renewal, amount 5000 and stage closedwon give "1. **Acme
                    // renewal** — ID: `12` | $5000 | closedwon". A missing name shows as
                    // "(untitled)", and a missing amount or stage is left out along with its
                    // separator.
                    sb.append(c).append(". **").append(!dn.isBlank() && !"null".equals(dn) ? dn : "(untitled)").append("**");
                    sb.append(" — ID: `").append(m.group(1)).append("`");
                    if (!amt.isBlank() && !"null".equals(amt)) sb.append(" | $").append(amt);
                    if (!stg.isBlank() && !"null".equals(stg)) sb.append(" | ").append(stg);
                    sb.append("\n");
                }
                return c == 0 ? ToolResult.ok("No deals found.") : ToolResult.ok(c + " deal(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateDealTool implements McpTool {
        @Override public String name() { return "hubspot.create_deal"; }
        @Override public String description() { return "Create a new HubSpot deal."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("name", "string", "Deal name", true),
            new ParameterDef("amount", "string", "Amount in dollars", false),
            new ParameterDef("stage", "string", "Deal stage (default: appointmentscheduled)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            // A stage that is absent, blank or "null" falls back to appointmentscheduled, and that
            // value is also echoed in the result.
            String stage = optProp(params, "stage"); if (stage.isBlank()) stage = "appointmentscheduled";
            try {
                StringBuilder p = new StringBuilder("\"dealname\":\"" + esc(name) + "\",\"dealstage\":\"" + esc(stage) + "\"");
                String amt = optProp(params, "amount");
                // The amount is sent as a JSON string with its text unchanged, for example "5000",
                // not as a number.
                if (!amt.isBlank()) p.append(",\"amount\":\"" + esc(amt) + "\"");
                String json = hsPost("/objects/deals", "{\"properties\":{" + p + "}}");
                String newId = j(json, "id");
                log.info("hubspot.create_deal: name={}, id={}", name, newId);
                // The message echoes the raw name and stage, not the escaped forms sent in the
                // request.
                return ToolResult.ok("Deal **" + name + "** created. ID: `" + newId + "` (stage: " + stage + ")");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class ListCompaniesTool implements McpTool {
        @Override public String name() { return "hubspot.list_companies"; }
        @Override public String description() { return "List HubSpot CRM companies with name, domain, and industry."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Only the first page of up to 20 companies is requested.
                String json = hsGet("/objects/companies?limit=20&properties=name,domain,industry,numberofemployees");
                StringBuilder sb = new StringBuilder(); int c = 0;
                var p = Pattern.compile("\"id\"\\s*:\\s*\"(\\d+)\".*?\"properties\"\\s*:\\s*\\{(.*?)\\}", Pattern.DOTALL);
                var m = p.matcher(json);
                while (m.find() && c < 20) {
                    c++; String props = m.group(2);
                    // The lookup for "name" is limited to the properties text, so keys outside
                    // that object cannot match.
                    String cn = j(props, "name"); String dom = j(props, "domain");
                    // A missing or null company name shows as "(unnamed)", and the domain is
                    // appended only when present.
                    sb.append(c).append(". **").append(!cn.isBlank() && !"null".equals(cn) ? cn : "(unnamed)").append("**");
                    sb.append(" — ID: `").append(m.group(1)).append("`");
                    if (!dom.isBlank() && !"null".equals(dom)) sb.append(" | ").append(dom);
                    sb.append("\n");
                }
                return c == 0 ? ToolResult.ok("No companies found.") : ToolResult.ok(c + " company(ies):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateCompanyTool implements McpTool {
        @Override public String name() { return "hubspot.create_company"; }
        @Override public String description() { return "Create a new HubSpot company."; }
        @Override public List<ParameterDef> parameters() { return List.of(
            new ParameterDef("name", "string", "Company name", true),
            new ParameterDef("domain", "string", "Website domain (e.g. acme.com)", false)); }
        @Override public ToolResult execute(Map<String, Object> params) {
            String name = String.valueOf(params.get("name"));
            if (name.isBlank() || "null".equals(name)) return ToolResult.fail("name is required");
            try {
                // Name is required and domain optional; both go through esc before they are placed
                // in the body.
                StringBuilder p = new StringBuilder("\"name\":\"" + esc(name) + "\"");
                String dom = optProp(params, "domain");
                if (!dom.isBlank()) p.append(",\"domain\":\"" + esc(dom) + "\"");
                String json = hsPost("/objects/companies", "{\"properties\":{" + p + "}}");
                // Takes the first "id" key in the creation response, or "" if HubSpot returned
                // none.
                String newId = j(json, "id");
                log.info("hubspot.create_company: name={}, id={}", name, newId);
                return ToolResult.ok("Company **" + name + "** created. ID: `" + newId + "`");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
