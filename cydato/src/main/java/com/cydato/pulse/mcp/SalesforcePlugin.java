/*
 * Connects agent tools to a Salesforce org's REST API. initialize stores a bearer token, builds a
 * versioned base URL and creates an HTTP client; getTools then hands out six inner tool objects
 * that read that shared state through the enclosing instance. Each tool checks its string
 * parameters and calls sfGet, sfPost or sfPatch. It then turns the JSON reply into Markdown with
 * regular expressions rather than a JSON parser. HTTP status 400 or above, or a transport failure,
 * becomes an exception that each tool catches and returns as a failed ToolResult; shutdown clears
 * the shared fields so isConnected reports false.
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

/**
 * Salesforce plugin using the Salesforce REST API via OAuth2.
 *
 * <p>Config: accessToken (OAuth2 Bearer token), instanceUrl (e.g. https://myorg.my.salesforce.com)
 */
public final class SalesforcePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SalesforcePlugin.class);
    /**
     * Serves both as the connect timeout of the client and as the per-request timeout set on every
     * request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Appended to the instance URL in initialize, so every helper path is relative to it: "/query"
     * resolves to instance URL + this prefix + "/query".
     */
    private static final String API_VERSION = "/services/data/v59.0";

    /**
     * Null before initialize and after shutdown; a tool executed in that state fails inside its
     * try block and comes back as a failed result.
     */
    private HttpClient client;
    private String accessToken;
    private String baseUrl;

    @Override public String pluginId() { return "salesforce"; }
    @Override public String displayName() { return "Salesforce"; }
    @Override public String description() {
        return "Query, create, update, and search Salesforce records. Agents can interact with Accounts, Contacts, Leads, Opportunities, and custom objects.";
    }
    /**
     * baseUrl is not checked here because initialize sets it together with the client, and
     * shutdown clears all three.
     */
    @Override public boolean isConnected() { return client != null && accessToken != null && !accessToken.isBlank(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.password("accessToken", "Salesforce OAuth2 Access Token",
                "https://help.salesforce.com/s/articleView?id=sf.remoteaccess_oauth_web_server_flow.htm"),
            ConfigField.text("instanceUrl", "Instance URL",
                "e.g. https://mycompany.my.salesforce.com",
                "https://help.salesforce.com/s/articleView?id=sf.faq_domain_name_what.htm")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key reads as the empty string, which the blank checks below reject with
        // IllegalArgumentException.
        this.accessToken = config.getOrDefault("accessToken", "");
        String instanceUrl = config.getOrDefault("instanceUrl", "");
        if (accessToken.isBlank()) throw new IllegalArgumentException("Salesforce requires an OAuth2 access token.");
        if (instanceUrl.isBlank()) throw new IllegalArgumentException("Salesforce requires an instance URL.");
        if (instanceUrl.endsWith("/")) instanceUrl = instanceUrl.substring(0, instanceUrl.length() - 1);
        this.baseUrl = instanceUrl + API_VERSION;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("Salesforce plugin initialized (instance: {})", instanceUrl);
    }

    /**
     * New tool instances are built on each call, but they hold no state of their own; they read
     * the plugin's token, URL and client at execute time.
     */
    @Override public List<McpTool> getTools() {
        return List.of(new QueryTool(), new GetRecordTool(), new CreateRecordTool(), new UpdateRecordTool(), new SearchTool(), new ListObjectsTool());
    }
    @Override public void shutdown() { this.client = null; this.accessToken = null; this.baseUrl = null; log.info("Salesforce plugin shut down"); }

    // ── API helpers ──

    private String sfGet(String path) throws Exception {
        // The path must start with "/" and already have its parts encoded; it is concatenated, not
        // resolved.
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + accessToken).header("Accept", "application/json")
            .timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Any status of 400 or more becomes a RuntimeException whose message carries the status
        // and raw body, which the tools pass on to the caller; other statuses return the body.
        if (res.statusCode() >= 400) throw new RuntimeException("Salesforce " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * The JSON body is sent exactly as given; no validation or escaping happens here.
     */
    private String sfPost(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
            .header("Accept", "application/json").timeout(TIMEOUT)
            .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Salesforce " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * HttpRequest.Builder has no PATCH shortcut, so the method name is passed explicitly.
     */
    private String sfPatch(String path, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder().uri(URI.create(baseUrl + path))
            .header("Authorization", "Bearer " + accessToken).header("Content-Type", "application/json")
            .header("Accept", "application/json").timeout(TIMEOUT)
            .method("PATCH", HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new RuntimeException("Salesforce " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"); }
    // First scalar value of the given JSON field, or "" if absent
    private static String j(String json, String field) {
        // A quoted value runs to its closing quote; an unquoted value stops at the first
        // whitespace, comma, closing brace or bracket, so "totalSize": 12, yields "12" and
        // "Name":"Acme Corp" yields "Acme Corp". The field name goes into the pattern unescaped,
        // and the first match anywhere in the text wins, however deeply it is nested.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(?:\"([^\"]*)\"|([^\"\\s,}\\]]+))").matcher(json);
        // An explicit JSON null matches the unquoted branch, so "Id":null yields the text "null",
        // not "".
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : "";
    }

    // ── Tools ──

    private class QueryTool implements McpTool {
        @Override public String name() { return "salesforce.query"; }
        @Override public String description() { return "Execute a SOQL query. Example: SELECT Id, Name FROM Account LIMIT 10"; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("soql", "string", "SOQL query string", true)); }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            // String.valueOf turns a missing parameter into the text "null", which is why that
            // text is rejected along with blanks.
            String soql = String.valueOf(p.get("soql"));
            if (soql.isBlank() || "null".equals(soql)) return ToolResult.fail("soql is required");
            try {
                String json = sfGet("/query?q=" + enc(soql));
                // totalSize counts all rows matching the query, which can exceed the records
                // returned in this reply.
                String totalSize = j(json, "totalSize");
                // A false done means more rows remain on the server; this tool only notes that and
                // does not fetch them.
                boolean done = "true".equals(j(json, "done"));
                StringBuilder sb = new StringBuilder("**Query Results**: " + totalSize + " record(s)");
                if (!done) sb.append(" (more available)");
                sb.append("\n\n");
                // Scanning starts at the "records" key so the pattern below only sees record
                // objects, not top-level fields.
                int rs = json.indexOf("\"records\"");
                if (rs >= 0) {
                    // Group 1 is the type inside each attributes object; group 2 is the text up to
                    // the next "attributes" key or the end. For
                    // {"attributes":{"type":"Account","url":"…"},"Id":"001A","Name":"Acme"}, group
                    // 1 is Account and group 2 holds the Id and Name that j then extracts. A
                    // related record that carries its own attributes object starts a new numbered
                    // entry.
                    var m = Pattern.compile("\"attributes\"\\s*:\\s*\\{[^}]*\"type\"\\s*:\\s*\"([^\"]+)\"[^}]*}(.*?)(?=\"attributes\"|$)", Pattern.DOTALL)
                        .matcher(json.substring(rs));
                    int c = 0;
                    // Listing stops after 50 entries even when totalSize reports more.
                    while (m.find() && c < 50) {
                        c++;
                        sb.append(c).append(". **").append(m.group(1)).append("**");
                        String id = j(m.group(2), "Id");
                        String name = j(m.group(2), "Name");
                        if (!id.isBlank()) sb.append(" — ID: `").append(id).append("`");
                        if (!name.isBlank()) sb.append(" — ").append(name);
                        sb.append("\n");
                    }
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Query failed: " + e.getMessage()); }
        }
    }

    private class GetRecordTool implements McpTool {
        @Override public String name() { return "salesforce.get_record"; }
        @Override public String description() { return "Get a Salesforce record by object type and ID."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("object", "string", "SObject type (Account, Contact, etc.)", true),
                new ParameterDef("id", "string", "18-character Salesforce record ID", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            String obj = String.valueOf(p.get("object")), id = String.valueOf(p.get("id"));
            if (obj.isBlank() || "null".equals(obj)) return ToolResult.fail("object is required");
            if (id.isBlank() || "null".equals(id)) return ToolResult.fail("id is required");
            try {
                String json = sfGet("/sobjects/" + enc(obj) + "/" + enc(id));
                StringBuilder sb = new StringBuilder("**" + obj + "** record `" + id + "`\n\n");
                // Matches each letters-and-underscores key not starting with "attributes" or
                // "urls", with a quoted or bare value that ends at a quote, newline, comma, brace
                // or bracket.
                var m = Pattern.compile("\"((?!attributes|urls)[A-Za-z_]+)\"\\s*:\\s*\"?([^\"\\n,}\\]]+)\"?").matcher(json);
                int c = 0;
                while (m.find() && c < 40) { String val = m.group(2).trim();
                    // Null and blank values are skipped without counting, so up to 40 non-empty
                    // fields are printed.
                    if (!"null".equals(val) && !val.isBlank()) { c++; sb.append("**").append(m.group(1)).append("**: ").append(val).append("\n"); } }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreateRecordTool implements McpTool {
        @Override public String name() { return "salesforce.create_record"; }
        @Override public String description() { return "Create a Salesforce record. fields_json example: {\"LastName\":\"Doe\",\"Email\":\"j@x.com\"}"; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("object", "string", "SObject type", true),
                new ParameterDef("fields_json", "string", "JSON object with field values", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            // fields_json is passed through verbatim as the request body.
            String obj = String.valueOf(p.get("object")), fj = String.valueOf(p.get("fields_json"));
            if (obj.isBlank()||"null".equals(obj)) return ToolResult.fail("object is required");
            if (fj.isBlank()||"null".equals(fj)) return ToolResult.fail("fields_json is required");
            try {
                String json = sfPost("/sobjects/" + enc(obj), fj);
                // sfPost already threw on status 400 or above, so this check only rejects a
                // non-error reply whose success field is not true; the raw reply is returned then.
                String newId = j(json, "id");
                if (!"true".equals(j(json, "success"))) return ToolResult.fail("Create failed: " + json);
                log.info("salesforce.create_record: object={}, id={}", obj, newId);
                return ToolResult.ok("**" + obj + "** created. ID: `" + newId + "`");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class UpdateRecordTool implements McpTool {
        @Override public String name() { return "salesforce.update_record"; }
        @Override public String description() { return "Update a Salesforce record. Only specified fields change."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("object", "string", "SObject type", true),
                new ParameterDef("id", "string", "Record ID", true),
                new ParameterDef("fields_json", "string", "JSON with fields to update", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            String obj = String.valueOf(p.get("object")), id = String.valueOf(p.get("id")), fj = String.valueOf(p.get("fields_json"));
            if (obj.isBlank()||"null".equals(obj)) return ToolResult.fail("object is required");
            if (id.isBlank()||"null".equals(id)) return ToolResult.fail("id is required");
            if (fj.isBlank()||"null".equals(fj)) return ToolResult.fail("fields_json is required");
            try {
                // The reply body is ignored; success is inferred from the absence of an exception,
                // meaning a status below 400.
                sfPatch("/sobjects/" + enc(obj) + "/" + enc(id), fj);
                log.info("salesforce.update_record: object={}, id={}", obj, id);
                return ToolResult.ok("**" + obj + "** record `" + id + "` updated.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class SearchTool implements McpTool {
        @Override public String name() { return "salesforce.search"; }
        @Override public String description() { return "SOSL search across objects. Example: FIND {John} RETURNING Contact(Id,Name)"; }
        @Override public List<ParameterDef> parameters() { return List.of(new ParameterDef("sosl", "string", "SOSL search query", true)); }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            String sosl = String.valueOf(p.get("sosl"));
            if (sosl.isBlank()||"null".equals(sosl)) return ToolResult.fail("sosl is required");
            try {
                String json = sfGet("/search?q=" + enc(sosl));
                StringBuilder sb = new StringBuilder("**Search Results**\n\n");
                // Group 1 is the record type from an attributes object; group 2 is the first
                // quoted "Id" value after it, found lazily.
                var m = Pattern.compile("\"attributes\"\\s*:\\s*\\{[^}]*\"type\"\\s*:\\s*\"([^\"]+)\"[^}]*}.*?\"Id\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL)
                    .matcher(json);
                int c = 0;
                while (m.find() && c < 50) {
                    c++;
                    // Cutting the slice at the next attributes object keeps the Name lookup within
                    // this record; when none follows, indexOf gives -1 and the slice runs to the
                    // end.
                    int na = json.indexOf("\"attributes\"", m.end());
                    String slice = na > 0 ? json.substring(m.start(), na) : json.substring(m.start());
                    String name = j(slice, "Name");
                    sb.append(c).append(". **").append(m.group(1)).append("** — `").append(m.group(2)).append("`");
                    if (!name.isBlank()) sb.append(" — ").append(name);
                    sb.append("\n");
                }
                // Zero matches means no record had both a type and a quoted Id.
                if (c == 0) return ToolResult.ok("No results found.");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Search failed: " + e.getMessage()); }
        }
    }

    private class ListObjectsTool implements McpTool {
        @Override public String name() { return "salesforce.list_objects"; }
        @Override public String description() { return "List available Salesforce SObject types with capabilities."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override
        public ToolResult execute(Map<String, Object> p) {
            try {
                String json = sfGet("/sobjects");
                StringBuilder sb = new StringBuilder();
                // Captures name, label, queryable and createable in that order, each found lazily
                // after the previous one. An entry is read correctly only when its keys appear in
                // this order.
                var m = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\".*?\"label\"\\s*:\\s*\"([^\"]+)\".*?\"queryable\"\\s*:\\s*(true|false).*?\"createable\"\\s*:\\s*(true|false)", Pattern.DOTALL)
                    .matcher(json);
                int c = 0;
                while (m.find() && c < 50) {
                    String n = m.group(1);
                    // Names ending in __History, __Share or __Feed are skipped before counting, so
                    // they do not use up any of the 50 listed slots.
                    if (n.endsWith("__History")||n.endsWith("__Share")||n.endsWith("__Feed")) continue;
                    c++;
                    sb.append(c).append(". **").append(m.group(2)).append("** (`").append(n).append("`)");
                    if ("true".equals(m.group(3))) sb.append(" [queryable]");
                    if ("true".equals(m.group(4))) sb.append(" [createable]");
                    sb.append("\n");
                }
                if (c == 0) return ToolResult.ok("No objects found.");
                // The count shown is the number of listed objects after filtering, not the total
                // in the reply.
                return ToolResult.ok(c + " object(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }
}
