/*
 * Exposes six SharePoint tools to an MCP host, each an inner class that reads its parameters
 * through requireStr and intParam, builds a Graph path with ids URL-encoded by
 * MicrosoftGraphClient.enc, and calls the one shared graph client. Multi-item responses are cut
 * into per-object JSON strings by OutlookPlugin.splitObjects and rendered as Markdown-style text
 * showing names and ids. The ids printed by search_sites, list_libraries, list_files and
 * list_lists are the inputs the other tools ask for. initialize and shutdown pass straight through
 * to the client, and every tool turns a thrown exception into ToolResult.fail carrying the
 * exception message.
 */
package com.cydato.pulse.mcp;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft SharePoint MCP plugin (Graph) — site discovery, document library
 * browsing + text file reads, SharePoint list listing and item creation.
 *
 * <h3>Graph endpoints</h3>
 * <ul>
 *   <li>GET  /sites?search={q}                       → site search</li>
 *   <li>GET  /sites/{sid}/drives                     → document libraries</li>
 *   <li>GET  /sites/{sid}/drive/root/children        → files &amp; folders</li>
 *   <li>GET  /sites/{sid}/drive/items/{id}/children  → files &amp; folders in a folder</li>
 *   <li>GET  /sites/{sid}/drive/items/{id}/content   → file body (text)</li>
 *   <li>GET  /sites/{sid}/lists                      → lists</li>
 *   <li>POST /sites/{sid}/lists/{lid}/items          → create list item</li>
 * </ul>
 *
 * Connection handling is delegated to {@link MicrosoftGraphClient}.
 */
public final class SharePointPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(SharePointPlugin.class);

    /**
     * Single client per plugin instance; the tool classes are non-static inner classes, so every
     * tool reaches this same field and shares its configuration and connection state.
     */
    private final MicrosoftGraphClient graph = new MicrosoftGraphClient();

    // ── McpPlugin identity ────────────────────────────────────────────────

    @Override public String pluginId()    { return "sharepoint"; }
    @Override public String displayName() { return "Microsoft SharePoint"; }
    @Override public String description() {
        return "Discover SharePoint sites, browse document libraries, read files, and read/write SharePoint list items via Microsoft Graph. "
             + "Agents can pull policy documents, look up records, and log entries to lists.";
    }

    /**
     * Connection state is owned by the Graph client, so this reflects whatever initialize and
     * shutdown last did to it.
     */
    @Override public boolean isConnected() { return graph.isConnected(); }

    /**
     * The settings form comes from the client's static field list rather than from this plugin.
     */
    @Override public List<ConfigField> getConfigFields() { return MicrosoftGraphClient.configFields(); }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Config is handed to the client along with the "SharePoint" label; any exception it
        // raises propagates to the caller of initialize.
        graph.initialize(config, "SharePoint");
        log.info("SharePoint plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Builds fresh tool instances on each call and returns them in an immutable List.of list.
        return List.of(new SearchSitesTool(), new ListLibrariesTool(), new ListFilesTool(),
                new ReadFileTool(), new ListListsTool(), new CreateListItemTool());
    }

    @Override
    public void shutdown() { graph.shutdown(); log.info("SharePoint plugin shut down"); }

    // ── Param helpers ─────────────────────────────────────────────────────

    private static String requireStr(Map<String, Object> p, String key) {
        // Normalises a string parameter so callers only need isEmpty(): missing keys, null values,
        // blank text and the literal text "null" all become "", and anything else is trimmed. The
        // "null" check runs before trimming, so " null " comes back as "null".
        Object v = p.get(key);
        if (v == null) return "";
        String s = v.toString();
        return s.isBlank() || "null".equals(s) ? "" : s.trim();
    }

    /**
     * Accepts numbers or numeric text and falls back to def otherwise. A Number is truncated (12.9
     * gives 12), text is trimmed before parsing (" 20 " gives 20), and unparseable text such as
     * "20.5" gives def. There is no range check, so zero or negative values reach the caller.
     */
    private static int intParam(Map<String, Object> p, String key, int def) {
        Object v = p.get(key);
        if (v instanceof Number n) return n.intValue();
        if (v != null) {
            try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    // ── Tools ─────────────────────────────────────────────────────────────

    private class SearchSitesTool implements McpTool {
        @Override public String name() { return "sharepoint.search_sites"; }
        @Override public String description() { return "Find SharePoint sites by keyword. Returns site name, hostname, and the site id needed by the other tools."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("query", "string", "Search keyword", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = requireStr(params, "query");
            if (query.isEmpty()) return ToolResult.fail("query is required");
            try {
                // The keyword is URL-encoded into Graph's site search, and $select trims each
                // result to the four fields read below.
                String json = graph.get("/sites?search=" + MicrosoftGraphClient.enc(query)
                        + "&$select=id,name,displayName,webUrl");
                // The JSON-splitting helper is borrowed from the Outlook plugin; each element is
                // the raw text of one site object.
                List<String> sites = OutlookPlugin.splitObjects(json);
                if (sites.isEmpty()) return ToolResult.ok("No sites found for: " + query);
                StringBuilder sb = new StringBuilder(sites.size() + " site(s):\n\n");
                for (String s : sites) {
                    String name = MicrosoftGraphClient.extractJson(s, "displayName");
                    // Falls back to the short name when a site has no display name.
                    if (name.isBlank()) name = MicrosoftGraphClient.extractJson(s, "name");
                    sb.append("- **").append(name).append("**\n");
                    String web = MicrosoftGraphClient.extractJson(s, "webUrl");
                    // The URL line is left out entirely when webUrl is missing, so each entry is
                    // two or three lines.
                    if (!web.isBlank()) sb.append("   ").append(web).append("\n");
                    // The id is printed in backticks because the library, file and list tools take
                    // it as their site_id.
                    sb.append("   ID: `").append(MicrosoftGraphClient.extractJson(s, "id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to search sites: " + e.getMessage());
            }
        }
    }

    private class ListLibrariesTool implements McpTool {
        @Override public String name() { return "sharepoint.list_libraries"; }
        @Override public String description() { return "List the document libraries (drives) of a SharePoint site."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("site_id", "string", "Site id (from search_sites)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String siteId = requireStr(params, "site_id");
            if (siteId.isEmpty()) return ToolResult.fail("site_id is required");
            try {
                // Lists every drive of the site, not just the default one.
                String json = graph.get("/sites/" + MicrosoftGraphClient.enc(siteId)
                        + "/drives?$select=id,name,driveType");
                List<String> drives = OutlookPlugin.splitObjects(json);
                if (drives.isEmpty()) return ToolResult.ok("Site has no document libraries.");
                StringBuilder sb = new StringBuilder(drives.size() + " document librar(ies):\n\n");
                for (String d : drives) {
                    sb.append("- **").append(MicrosoftGraphClient.extractJson(d, "name")).append("**")
                      .append("\n   ID: `").append(MicrosoftGraphClient.extractJson(d, "id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list libraries: " + e.getMessage());
            }
        }
    }

    private class ListFilesTool implements McpTool {
        @Override public String name() { return "sharepoint.list_files"; }
        @Override public String description() { return "List files and folders in a SharePoint site's default document library (optionally within a folder)."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("site_id", "string", "Site id (from search_sites)", true),
                    new ParameterDef("folder_id", "string", "Folder id (default: library root)", false),
                    new ParameterDef("max_results", "number", "Maximum items (default: 50)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String siteId = requireStr(params, "site_id");
            if (siteId.isEmpty()) return ToolResult.fail("site_id is required");
            String folderId = requireStr(params, "folder_id");
            // Whatever value results is placed directly into $top, so Graph decides how to treat
            // zero or negative counts.
            int max = intParam(params, "max_results", 50);
            try {
                // With no folder_id the default library's root is listed; with folder_id "abc" the
                // path becomes /sites/{sid}/drive/items/abc, and /children is appended below.
                String base = "/sites/" + MicrosoftGraphClient.enc(siteId) + "/drive/"
                        + (folderId.isEmpty() ? "root" : "items/" + MicrosoftGraphClient.enc(folderId));
                String json = graph.get(base + "/children?$top=" + max
                        + "&$select=id,name,size,lastModifiedDateTime,folder,file");
                List<String> items = OutlookPlugin.splitObjects(json);
                if (items.isEmpty()) return ToolResult.ok("Folder is empty.");
                StringBuilder sb = new StringBuilder(items.size() + " item(s):\n\n");
                for (String it : items) {
                    // Graph adds a folder facet only to folder items, so a substring test on the
                    // raw object text stands in for parsing it.
                    boolean isFolder = it.contains("\"folder\"");
                    sb.append(isFolder ? "📁" : "📄").append(" **")
                      .append(MicrosoftGraphClient.extractJson(it, "name")).append("**")
                      .append("\n   ID: `").append(MicrosoftGraphClient.extractJson(it, "id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list files: " + e.getMessage());
            }
        }
    }

    private class ReadFileTool implements McpTool {
        @Override public String name() { return "sharepoint.read_file"; }
        @Override public String description() { return "Read the text content of a file in a SharePoint document library. Best for text, CSV, JSON, Markdown, and code files."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("site_id", "string", "Site id", true),
                    new ParameterDef("file_id", "string", "Drive-item id of the file", true),
                    new ParameterDef("max_length", "number", "Maximum characters (default: 5000)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String siteId = requireStr(params, "site_id");
            String fileId = requireStr(params, "file_id");
            // Both ids are read before either is checked, and a missing site_id is reported ahead
            // of a missing file_id.
            if (siteId.isEmpty()) return ToolResult.fail("site_id is required");
            if (fileId.isEmpty()) return ToolResult.fail("file_id is required");
            int maxLength = intParam(params, "max_length", 5000);
            try {
                // The /content endpoint returns the file body itself, which graph.get hands back
                // as a string, so the text is only readable for text-based files.
                String content = graph.get("/sites/" + MicrosoftGraphClient.enc(siteId)
                        + "/drive/items/" + MicrosoftGraphClient.enc(fileId) + "/content");
                // The cap applies to characters, not bytes. A 7000-character body with the default
                // 5000 keeps its first 5000 characters plus the truncation marker, and a
                // max_length of 0 returns only the marker. A negative max_length makes substring
                // throw, which the catch below reports as a read failure.
                if (content.length() > maxLength) {
                    content = content.substring(0, maxLength) + "\n\n[truncated at " + maxLength + " chars]";
                }
                return ToolResult.ok(content);
            } catch (Exception e) {
                return ToolResult.fail("Failed to read file: " + e.getMessage());
            }
        }
    }

    private class ListListsTool implements McpTool {
        @Override public String name() { return "sharepoint.list_lists"; }
        @Override public String description() { return "List the SharePoint lists on a site."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("site_id", "string", "Site id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String siteId = requireStr(params, "site_id");
            // Uses the same site id as the library tools; list ids shown here feed
            // create_list_item.
            if (siteId.isEmpty()) return ToolResult.fail("site_id is required");
            try {
                String json = graph.get("/sites/" + MicrosoftGraphClient.enc(siteId)
                        + "/lists?$select=id,name,displayName");
                List<String> lists = OutlookPlugin.splitObjects(json);
                if (lists.isEmpty()) return ToolResult.ok("Site has no lists.");
                StringBuilder sb = new StringBuilder(lists.size() + " list(s):\n\n");
                for (String l : lists) {
                    String name = MicrosoftGraphClient.extractJson(l, "displayName");
                    // Same display-name-then-name fallback as the site search output.
                    if (name.isBlank()) name = MicrosoftGraphClient.extractJson(l, "name");
                    sb.append("- **").append(name).append("**")
                      .append("\n   ID: `").append(MicrosoftGraphClient.extractJson(l, "id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list lists: " + e.getMessage());
            }
        }
    }

    private class CreateListItemTool implements McpTool {
        @Override public String name() { return "sharepoint.create_list_item"; }
        @Override public String description() { return "Create an item in a SharePoint list. fields_json is a JSON object of column→value, e.g. {\"Title\":\"Incident 12\",\"Status\":\"Open\"}."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("site_id", "string", "Site id", true),
                    new ParameterDef("list_id", "string", "List id (from list_lists)", true),
                    new ParameterDef("fields_json", "string", "JSON object of column→value", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String siteId = requireStr(params, "site_id");
            String listId = requireStr(params, "list_id");
            String fields = requireStr(params, "fields_json");
            // All three values are read first, then checked in order: site, list, fields.
            if (siteId.isEmpty()) return ToolResult.fail("site_id is required");
            if (listId.isEmpty()) return ToolResult.fail("list_id is required");
            if (fields.isEmpty()) return ToolResult.fail("fields_json is required");
            // Only the leading brace is checked here; the rest of the JSON is not parsed, so
            // malformed content is left for Graph to reject.
            if (!fields.trim().startsWith("{")) {
                return ToolResult.fail("fields_json must be a JSON object, e.g. {\"Title\":\"...\"}");
            }
            try {
                // The caller's text is embedded verbatim as the fields member, so {"Title":"X"}
                // becomes {"fields":{"Title":"X"}}, the shape Graph expects for new list item
                // values.
                String body = "{\"fields\":" + fields + "}";
                String json = graph.post("/sites/" + MicrosoftGraphClient.enc(siteId)
                        + "/lists/" + MicrosoftGraphClient.enc(listId) + "/items", body);
                // The new item's id is pulled from the POST response and both logged and returned
                // to the agent.
                String id = MicrosoftGraphClient.extractJson(json, "id");
                log.info("sharepoint.create_list_item: site={} list={} → {}", siteId, listId, id);
                return ToolResult.ok("List item created. ID: `" + id + "`");
            } catch (Exception e) {
                // Any rejection by Graph, including invalid column names or bad JSON in
                // fields_json, surfaces here as an exception message rather than as a thrown
                // error.
                return ToolResult.fail("Failed to create list item: " + e.getMessage());
            }
        }
    }
}
