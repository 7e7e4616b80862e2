/*
 * Exposes a Notion workspace to an MCP host as ten tools. The tools cover search, reading and
 * writing pages, database queries, block content and two-step archival. initialize stores the
 * integration token and builds a shared HttpClient. Each tool is a non-static inner class, so it
 * reads that client and token from the plugin instance that created it. Every tool checks its
 * parameters, builds a JSON body by string concatenation and sends it through nGet, nPost or
 * nPatch. It then reads the reply with regular expressions into Markdown-style text, and any
 * exception becomes a failed ToolResult rather than propagating.
 */
package com.cydato.pulse.mcp;

import com.cydato.pulse.exception.McpPluginException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notion MCP Plugin — pages, databases, and content via Notion API.
 *
 * Setup: Create integration at notion.so/my-integrations, get token,
 * then share pages/databases with the integration.
 */
public final class NotionPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(NotionPlugin.class);
    /**
     * Used both as the connect timeout of the client and as the per-request timeout in each
     * helper, so one slow call can block a tool for up to 30 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Every helper prefixes its path with this base, so paths passed in must start with a slash,
     * as in "/pages/" + id.
     */
    private static final String API = "https://api.notion.com/v1";
    /**
     * Sent as the Notion-Version header on every request; it fixes which API response shape the
     * regex parsers below are written against.
     */
    private static final String NOTION_VERSION = "2022-06-28";

    /**
     * Null until initialize succeeds and again after shutdown; isConnected and every HTTP helper
     * depend on it being set.
     */
    private HttpClient client;
    private String token;

    @Override public String pluginId() { return "notion"; }
    @Override public String displayName() { return "Notion"; }
    @Override public String description() { return "Manage Notion pages and databases. Create, read, update pages. Query databases, add entries, append content blocks."; }
    /**
     * The client check comes first, so after shutdown, when token is also null, token is never
     * dereferenced.
     */
    @Override public boolean isConnected() { return client != null && !token.isBlank(); }
    @Override
    public List<ConfigField> getConfigFields() {
        // The key "token" must match the key initialize reads from the config map.
        return List.of(ConfigField.password("token", "Notion Integration Token (from notion.so/my-integrations)"));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key gives "", so the blank check below covers both an absent and an empty
        // token.
        token = config.getOrDefault("token", "");
        if (token.isBlank()) throw new IllegalArgumentException("Notion requires an Integration Token. Create one at notion.so/my-integrations.");
        // NORMAL redirect handling means 3xx replies are followed, so the helpers only ever see
        // the final status code.
        client = HttpClient.newBuilder().connectTimeout(TIMEOUT).followRedirects(HttpClient.Redirect.NORMAL).build();
        log.info("Notion plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Creates fresh tool instances on each call, all bound to this plugin's current client and
        // token.
        return List.of(
                new SearchTool(), new GetPageTool(), new CreatePageTool(), new UpdatePageTool(),
                new QueryDatabaseTool(), new AddDatabaseEntryTool(),
                new GetBlockChildrenTool(), new AppendBlocksTool(),
                new RequestDeleteTool(), new ArchivePageTool()
        );
    }

    /**
     * Tools already handed out still reference this plugin, so a later execute hits a null client,
     * and the tool's catch turns that into a failed result.
     */
    @Override public void shutdown() { client = null; token = null; log.info("Notion plugin shut down"); }

    // ==================== HTTP helpers ====================

    private String nGet(String path) throws Exception {
        // Sends an authenticated GET and returns the raw body. A status of 400 or more throws
        // McpPluginException carrying the status and body text, which the calling tool folds into
        // its failure message.
        var req = HttpRequest.newBuilder().uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token)
                .header("Notion-Version", NOTION_VERSION)
                .timeout(TIMEOUT).GET().build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new McpPluginException("Notion " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Same contract as nGet, but POSTs the given JSON string unchanged with a JSON content type;
     * the caller must supply well-formed JSON.
     */
    private String nPost(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token)
                .header("Notion-Version", NOTION_VERSION)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT).POST(HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new McpPluginException("Notion " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * PATCH variant built with method("PATCH", ...), because HttpRequest.Builder has no dedicated
     * PATCH shortcut; error handling matches nGet.
     */
    private String nPatch(String path, String json) throws Exception {
        var req = HttpRequest.newBuilder().uri(URI.create(API + path))
                .header("Authorization", "Bearer " + token)
                .header("Notion-Version", NOTION_VERSION)
                .header("Content-Type", "application/json")
                .timeout(TIMEOUT).method("PATCH", HttpRequest.BodyPublishers.ofString(json)).build();
        var res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() >= 400) throw new McpPluginException("Notion " + res.statusCode() + ": " + res.body());
        return res.body();
    }

    /**
     * Escapes a value for use inside a JSON string literal. Backslashes are replaced first so the
     * backslashes added for quotes and control characters are not doubled again; for example, a"b
     * becomes a\"b.
     */
    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Returns the first value of the named field in text order, or "" if absent. Quotes around the
     * value are optional, so numbers and booleans match too. A match stops at a quote, whitespace,
     * comma, brace or bracket, so any later nested field with the same name is ignored.
     */
    private static String j(String json, String field) {
        var m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\"\\s,}\\]]+)\"?").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Takes the first plain_text inside the first "title" array, using a lazy DOTALL match that
     * may span lines. It returns "" when no title is found, and callers then show "Untitled".
     */
    private static String extractTitle(String json) {
        // Notion titles are nested: "title": [{..., "plain_text": "..."}]
        var m = Pattern.compile("\"title\"\\s*:\\s*\\[\\s*\\{.*?\"plain_text\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    // ==================== Tools ====================

    private class SearchTool implements McpTool {
        @Override public String name() { return "notion.search"; }
        @Override public String description() { return "Search Notion pages and databases by title. Returns matching pages and databases accessible by the integration."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string", "Search text", true),
                    new ParameterDef("filter_type", "string", "page or database (optional, searches both by default)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf turns a missing parameter into the text "null", which is why that
            // literal is rejected alongside blank input.
            String query = String.valueOf(params.get("query"));
            if (query.isBlank() || "null".equals(query)) return ToolResult.fail("query is required");
            try {
                // The body is built as a prefix that is left open, then optional members are
                // added, and the closing brace comes last in the page_size step.
                StringBuilder body = new StringBuilder("{\"query\":\"" + esc(query) + "\"");
                String filterType = params.containsKey("filter_type") ? String.valueOf(params.get("filter_type")) : "";
                if (!filterType.isBlank() && !"null".equals(filterType)) {
                    // Produces a filter such as {"value":"page","property":"object"}; the
                    // filter_type text is inserted without esc.
                    body.append(",\"filter\":{\"value\":\"").append(filterType).append("\",\"property\":\"object\"}");
                }
                // Asks Notion for at most 10 hits, matching the display cap in the loop below.
                body.append(",\"page_size\":10}");

                String json = nPost("/search", body.toString());
                StringBuilder sb = new StringBuilder();

                // Each match takes a page or database "object" with the "id" right after it and the
                // next "plain_text" after that, in text order. The lazy .*? stops each match at its
                // title, so the next find starts after it.
                Pattern p = Pattern.compile("\"object\"\\s*:\\s*\"(page|database)\"\\s*,\\s*\"id\"\\s*:\\s*\"([^\"]+)\".*?\"plain_text\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = p.matcher(json);
                int count = 0;
                // The count check caps the listing at 10 even if the reply holds more matches.
                while (m.find() && count < 10) {
                    count++;
                    String type = m.group(1);
                    String icon = "database".equals(type) ? "🗄️" : "📄";
                    sb.append(count).append(". ").append(icon).append(" **").append(m.group(3)).append("**");
                    sb.append(" (").append(type).append(")");
                    sb.append("\n   ID: `").append(m.group(2)).append("`\n\n");
                }

                // Zero matches, including a reply whose shape the pattern does not fit, is
                // reported as a successful empty search, not a failure.
                if (count == 0) return ToolResult.ok("No results for: " + query);
                return ToolResult.ok(count + " result(s):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Search failed: " + e.getMessage()); }
        }
    }

    private class GetPageTool implements McpTool {
        @Override public String name() { return "notion.get_page"; }
        @Override public String description() { return "Get a Notion page's properties and metadata."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("page_id", "string", "Notion page ID or URL", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Accepts a raw ID or any text containing one, such as a page URL, and normalises it
            // through extractPageId.
            String pageId = extractPageId(String.valueOf(params.get("page_id")));
            if (pageId.isBlank()) return ToolResult.fail("page_id is required");
            try {
                String json = nGet("/pages/" + pageId);
                String title = extractTitle(json);
                // These fields are read with j, so each one is the first occurrence in the reply
                // and is "" when absent. The URL line is skipped when empty, but the timestamps
                // are printed even if blank.
                String url = j(json, "url");
                String createdTime = j(json, "created_time");
                String lastEdited = j(json, "last_edited_time");

                StringBuilder sb = new StringBuilder();
                sb.append("**").append(title.isBlank() ? "Untitled" : title).append("**\n\n");
                sb.append("Created: ").append(createdTime).append("\n");
                sb.append("Last edited: ").append(lastEdited).append("\n");
                if (!url.isBlank()) sb.append("URL: ").append(url).append("\n");
                sb.append("ID: `").append(pageId).append("`");
                return ToolResult.ok(sb.toString());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class CreatePageTool implements McpTool {
        @Override public String name() { return "notion.create_page"; }
        @Override public String description() { return "Create a new Notion page. Provide a parent page ID or database ID, a title, and optional body content."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("parent_id", "string", "Parent page ID or database ID", true),
                    new ParameterDef("title", "string", "Page title", true),
                    new ParameterDef("content", "string", "Page body text (optional)", false),
                    new ParameterDef("parent_type", "string", "page_id or database_id (default: page_id)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The parent ID goes through extractPageId, so a page URL works as a parent too.
            String parentId = extractPageId(String.valueOf(params.get("parent_id")));
            String title = String.valueOf(params.get("title"));
            if (parentId.isBlank()) return ToolResult.fail("parent_id is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");

            // A parent_type key present with a null value also falls back to page_id. Any other
            // text is used as the parent key as given, for example database_id.
            String parentType = params.containsKey("parent_type") ? String.valueOf(params.get("parent_type")) : "page_id";
            if ("null".equals(parentType)) parentType = "page_id";
            String content = params.containsKey("content") ? String.valueOf(params.get("content")) : "";

            try {
                // Build request body with properties
                StringBuilder body = new StringBuilder("{\"parent\":{\"" + parentType + "\":\"" + parentId + "\"},");
                // With no content, the body is complete here and ends in three closing braces: the
                // title property, properties and the root object.
                body.append("\"properties\":{\"title\":{\"title\":[{\"text\":{\"content\":\"").append(esc(title)).append("\"}}]}}}");

                // Add content blocks if provided
                if (!content.isBlank() && !"null".equals(content)) {
                    // Dropping the final brace reopens the root object so children can be added.
                    // The appended text then closes the children array and the root again, so both
                    // paths send balanced JSON.
                    body.deleteCharAt(body.length() - 1); // remove trailing }
                    body.append(",\"children\":[{\"object\":\"block\",\"type\":\"paragraph\",");
                    // The content becomes a single paragraph block, so line breaks stay inside
                    // that one paragraph as escaped \n.
                    body.append("\"paragraph\":{\"rich_text\":[{\"text\":{\"content\":\"").append(esc(content)).append("\"}}]}}]}");
                }

                String json = nPost("/pages", body.toString());
                // j returns the first "id" in the reply text; url is "" if the reply lacks it, and
                // the message then ends with an empty line.
                String pageId = j(json, "id");
                String url = j(json, "url");
                log.info("notion.create_page: {} → {}", title, pageId);
                return ToolResult.ok("Page **" + title + "** created.\nID: `" + pageId + "`\n" + url);
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class UpdatePageTool implements McpTool {
        @Override public String name() { return "notion.update_page"; }
        @Override public String description() { return "Update a Notion page's properties. Set property values by name."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("page_id", "string", "Page ID", true),
                    new ParameterDef("properties_json", "string",
                            "JSON object of properties to update. Example: {\"Status\":{\"select\":{\"name\":\"Done\"}}}", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String pageId = extractPageId(String.valueOf(params.get("page_id")));
            String propsJson = String.valueOf(params.get("properties_json"));
            if (pageId.isBlank()) return ToolResult.fail("page_id is required");
            // properties_json must already be a JSON object; it is spliced in as the value of
            // "properties" without parsing or escaping.
            if (propsJson.isBlank() || "null".equals(propsJson)) return ToolResult.fail("properties_json is required");

            try {
                // The PATCH reply body is discarded; success means only that Notion returned a
                // status below 400.
                nPatch("/pages/" + pageId, "{\"properties\":" + propsJson + "}");
                return ToolResult.ok("Page `" + pageId + "` updated.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class QueryDatabaseTool implements McpTool {
        @Override public String name() { return "notion.query_database"; }
        @Override public String description() { return "Query a Notion database. Filter and sort entries. Returns page titles and property values."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("database_id", "string", "Database ID", true),
                    new ParameterDef("filter_json", "string",
                            "Notion filter JSON (optional). Example: {\"property\":\"Status\",\"select\":{\"equals\":\"Active\"}}", false),
                    new ParameterDef("max_results", "number", "Max results (default: 10)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String dbId = extractPageId(String.valueOf(params.get("database_id")));
            if (dbId.isBlank()) return ToolResult.fail("database_id is required");
            Object maxParam = params.get("max_results");
            int max = 10;
            // A numeric value is truncated by intValue, so 2.7 becomes 2. Text is trimmed and
            // parsed, so " 25 " becomes 25. Anything else fails before any request is sent.
            if (maxParam instanceof Number) max = ((Number) maxParam).intValue();
            else if (maxParam != null) {
                try { max = Integer.parseInt(String.valueOf(maxParam).trim()); }
                catch (NumberFormatException e) { return ToolResult.fail("max_results must be a number"); }
            }

            try {
                // For max 25 with a filter, this produces {"page_size":25,"filter":{...}}, with
                // filter_json spliced in raw.
                StringBuilder body = new StringBuilder("{\"page_size\":" + max);
                String filter = params.containsKey("filter_json") ? String.valueOf(params.get("filter_json")) : "";
                if (!filter.isBlank() && !"null".equals(filter)) {
                    body.append(",\"filter\":").append(filter);
                }
                body.append("}");

                String json = nPost("/databases/" + dbId + "/query", body.toString());
                StringBuilder sb = new StringBuilder();

                // Parse results — extract page IDs and title properties
                Pattern entryPattern = Pattern.compile("\"id\"\\s*:\\s*\"([a-f0-9-]+)\".*?\"plain_text\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = entryPattern.matcher(json);
                int count = 0;
                // The same max limits both the requested page size and the number of lines
                // printed.
                while (m.find() && count < max) {
                    count++;
                    sb.append(count).append(". **").append(m.group(2)).append("**");
                    sb.append(" — ID: `").append(m.group(1)).append("`\n");
                }

                if (count == 0) return ToolResult.ok("No entries found.");
                return ToolResult.ok(count + " entry(ies):\n\n" + sb);
            } catch (Exception e) { return ToolResult.fail("Query failed: " + e.getMessage()); }
        }
    }

    private class AddDatabaseEntryTool implements McpTool {
        @Override public String name() { return "notion.add_database_entry"; }
        @Override public String description() { return "Add a new entry (row) to a Notion database. Provide property values as JSON."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("database_id", "string", "Database ID", true),
                    new ParameterDef("title", "string", "Entry title (for the Name/Title property)", true),
                    new ParameterDef("properties_json", "string",
                            "Additional properties as JSON (optional). Example: {\"Status\":{\"select\":{\"name\":\"New\"}}}", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // The database ID goes through extractPageId, so a database URL is accepted the same
            // way as a page URL.
            String dbId = extractPageId(String.valueOf(params.get("database_id")));
            String title = String.valueOf(params.get("title"));
            if (dbId.isBlank()) return ToolResult.fail("database_id is required");
            if (title.isBlank() || "null".equals(title)) return ToolResult.fail("title is required");

            try {
                StringBuilder body = new StringBuilder("{\"parent\":{\"database_id\":\"" + dbId + "\"},");
                // The title is always written to a property named "Name". The properties object is
                // left open here so extra members can follow it.
                body.append("\"properties\":{\"Name\":{\"title\":[{\"text\":{\"content\":\"").append(esc(title)).append("\"}}]}");

                // Merge additional properties
                String extraProps = params.containsKey("properties_json") ? String.valueOf(params.get("properties_json")) : "";
                // Only text starting with "{" is merged. Its first and last characters are cut off
                // and the inner members are spliced after Name, so {"Status":{...}} adds
                // ,"Status":{...}.
                if (!extraProps.isBlank() && !"null".equals(extraProps) && extraProps.startsWith("{")) {
                    String inner = extraProps.substring(1, extraProps.length() - 1);
                    if (!inner.isBlank()) body.append(",").append(inner);
                }

                // Closes the properties object and then the root object opened in the first
                // append.
                body.append("}}");

                String json = nPost("/pages", body.toString());
                String pageId = j(json, "id");
                log.info("notion.add_database_entry: {} → {}", title, pageId);
                return ToolResult.ok("Entry **" + title + "** added. ID: `" + pageId + "`");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class GetBlockChildrenTool implements McpTool {
        @Override public String name() { return "notion.get_block_children"; }
        @Override public String description() { return "Read the content blocks of a Notion page. Returns paragraphs, headings, lists, code blocks, and other content."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("page_id", "string", "Page or block ID", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String pageId = extractPageId(String.valueOf(params.get("page_id")));
            if (pageId.isBlank()) return ToolResult.fail("page_id is required");
            try {
                // Reads only the first 50 child blocks; page_size is passed in the query string
                // because this is a GET.
                String json = nGet("/blocks/" + pageId + "/children?page_size=50");
                StringBuilder sb = new StringBuilder();

                // Extract plain_text content from all block types
                Pattern textPattern = Pattern.compile("\"object\"\\s*:\\s*\"block\".*?\"type\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"\\1\"\\s*:\\s*\\{(?:(?!\"object\"\\s*:\\s*\"block\").)*?\"plain_text\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
                var m = textPattern.matcher(json);
                int count = 0;
                while (m.find()) {
                    String type = m.group(1);
                    // Regex capture leaves JSON escapes as literal backslash-n pairs; those become
                    // real line breaks, while other escapes stay as written.
                    String text = m.group(2).replace("\\n", "\n");
                    switch (type) {
                        case "heading_1" -> sb.append("# ").append(text).append("\n\n");
                        case "heading_2" -> sb.append("## ").append(text).append("\n\n");
                        case "heading_3" -> sb.append("### ").append(text).append("\n\n");
                        case "bulleted_list_item" -> sb.append("- ").append(text).append("\n");
                        // count rises only for numbered items and is never reset, so numbering
                        // runs across every numbered list on the page.
                        case "numbered_list_item" -> { count++; sb.append(count).append(". ").append(text).append("\n"); }
                        case "to_do" -> sb.append("- [ ] ").append(text).append("\n");
                        case "code" -> sb.append("```\n").append(text).append("\n```\n\n");
                        default -> sb.append(text).append("\n\n");
                    }
                }

                // An empty result covers both a page with no blocks and blocks where no plain_text
                // was found.
                if (sb.isEmpty()) return ToolResult.ok("Page is empty.");
                // strip removes the trailing blank lines that each block format appends.
                return ToolResult.ok(sb.toString().strip());
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    private class AppendBlocksTool implements McpTool {
        @Override public String name() { return "notion.append_blocks"; }
        @Override public String description() { return "Append content to a Notion page. Adds paragraphs, headings, bullet lists, or to-do items at the end of the page."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("page_id", "string", "Page ID to append to", true),
                    new ParameterDef("content", "string", "Text content to append", true),
                    new ParameterDef("block_type", "string", "paragraph, heading_2, bulleted_list_item, to_do (default: paragraph)", false)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String pageId = extractPageId(String.valueOf(params.get("page_id")));
            String content = String.valueOf(params.get("content"));
            if (pageId.isBlank()) return ToolResult.fail("page_id is required");
            if (content.isBlank() || "null".equals(content)) return ToolResult.fail("content is required");

            // blockType names both the block's type and its content key, for example
            // "heading_2":{...}, so only types whose payload is a rich_text object fit this body.
            String blockType = params.containsKey("block_type") ? String.valueOf(params.get("block_type")) : "paragraph";
            if ("null".equals(blockType)) blockType = "paragraph";

            try {
                String body = "{\"children\":[{\"object\":\"block\",\"type\":\"" + blockType + "\",\""
                        + blockType + "\":{\"rich_text\":[{\"text\":{\"content\":\"" + esc(content) + "\"}}]}}]}";
                // Appends exactly one block per call, at the end of the page or block's children.
                nPatch("/blocks/" + pageId + "/children", body);
                return ToolResult.ok("Content appended to page.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    // ==================== Delete tools ====================

    private class RequestDeleteTool implements McpTool {
        @Override public String name() { return "notion.request_delete"; }
        @Override
        public String description() {
            return "PROPOSE Notion pages for archival (Notion doesn't permanently delete via API). Wait for user confirmation before calling notion.archive_page.";
        }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("page_ids", "string", "Comma-separated page IDs", true),
                    new ParameterDef("reason", "string", "Reason for archival", true)
            );
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String idsStr = String.valueOf(params.get("page_ids"));
            // getOrDefault only covers a missing key; a null value still becomes "null", which the
            // reason check below filters out.
            String reason = String.valueOf(params.getOrDefault("reason", ""));
            if (idsStr.isBlank() || "null".equals(idsStr)) return ToolResult.fail("page_ids is required");

            // The count shown in the header is the number of comma-split pieces, including any
            // empty piece between two commas.
            String[] ids = idsStr.split(",");
            StringBuilder sb = new StringBuilder("**Proposed for archival** (" + ids.length + " pages):\n\n");
            for (String pid : ids) {
                String id = extractPageId(pid.trim());
                // Each ID is looked up separately, and a failed lookup marks only that ID with a
                // question mark instead of aborting the whole proposal.
                try {
                    String json = nGet("/pages/" + id);
                    String title = extractTitle(json);
                    sb.append("- 📄 **").append(title.isBlank() ? "Untitled" : title).append("** — ID: `").append(id).append("`\n");
                } catch (Exception e) {
                    sb.append("- ❓ ID: `").append(id).append("`\n");
                }
            }
            if (!reason.isBlank() && !"null".equals(reason)) sb.append("\n**Reason**: ").append(reason).append("\n");
            sb.append("\n⚠️ **Please confirm**: Archive these pages?");
            // Sends no change to Notion; it only returns the list for the user to confirm before
            // archive_page is called.
            return ToolResult.ok(sb.toString());
        }
    }

    private class ArchivePageTool implements McpTool {
        @Override public String name() { return "notion.archive_page"; }
        @Override public String description() { return "Archive (soft-delete) a Notion page. ONLY after user confirmed."; }
        @Override
        public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("page_id", "string", "Page ID to archive", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String pageId = extractPageId(String.valueOf(params.get("page_id")));
            if (pageId.isBlank()) return ToolResult.fail("page_id is required");
            try {
                // Setting archived to true is a reversible soft delete in Notion; the tool never
                // asks for a permanent removal.
                nPatch("/pages/" + pageId, "{\"archived\":true}");
                log.info("notion.archive_page: {}", pageId);
                return ToolResult.ok("Page `" + pageId + "` archived.");
            } catch (Exception e) { return ToolResult.fail("Failed: " + e.getMessage()); }
        }
    }

    /** Extract a Notion page ID from a URL or raw ID string. */
    private static String extractPageId(String input) {
        // Also catches the "null" text produced by String.valueOf on a missing parameter, so
        // callers can test the result with isBlank alone.
        if (input == null || input.isBlank() || "null".equals(input)) return "";
        // Find the first 32-char hex ID or 36-char dashed ID; normalize 32-char forms to dashed
        var urlMatch = Pattern.compile("([a-f0-9]{32}|[a-f0-9-]{36})").matcher(input);
        if (urlMatch.find()) {
            String id = urlMatch.group(1).replace("-", "");
            // A 32-digit ID, whether found bare or rebuilt from a dashed match, is returned in
            // 8-4-4-4-12 form. For example, 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef.
            if (id.length() == 32) {
                return id.substring(0, 8) + "-" + id.substring(8, 12) + "-"
                        + id.substring(12, 16) + "-" + id.substring(16, 20) + "-" + id.substring(20);
            }
            // A 36-character match that does not reduce to 32 hex digits after its dashes are
            // removed is returned unchanged.
            return urlMatch.group(1);
        }
        // With no recognisable ID, the trimmed input is used as is, and the API call then decides
        // whether it is valid.
        return input.trim();
    }
}
