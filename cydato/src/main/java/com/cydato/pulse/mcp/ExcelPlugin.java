/*
 * Exposes a Microsoft Excel workbook to agents as five tools, all of which call through one shared
 * MicrosoftGraphClient. The client is configured in initialize and released in shutdown, and the
 * plugin reports its connection state. Each tool's execute follows the same path: it reads and
 * trims its string parameters with requireStr, rejects any that are empty, builds a Graph path
 * under workbook(id), and makes a single GET, PATCH or POST. The JSON reply is read with string
 * helpers rather than a parser (OutlookPlugin.splitObjects, MicrosoftGraphClient.extractJson,
 * extractValuesArray). Any exception from the call becomes a failed ToolResult instead of being
 * thrown.
 */
package com.cydato.pulse.mcp;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Excel MCP plugin — workbook/worksheet/range/table access via the
 * Graph workbook API. Reuses {@link MicrosoftGraphClient}.
 *
 * <p>Tools:
 * {@code list_worksheets}, {@code read_range}, {@code update_range},
 * {@code append_row}, {@code add_worksheet}.
 *
 * <p>Range values are passed/returned as a JSON 2-D array string (e.g.
 * {@code [["a",1],["b",2]]}) so the agent can write multi-cell ranges. Graph
 * addresses worksheets/ranges/tables by name; ranges use A1 notation.
 */
public final class ExcelPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ExcelPlugin.class);

    /**
     * One client per plugin instance, held by the outer class; the non-static tool classes reach
     * it through their enclosing instance, so every tool shares its configuration and connection.
     */
    private final MicrosoftGraphClient graph = new MicrosoftGraphClient();

    @Override public String pluginId() { return "excel"; }
    @Override public String displayName() { return "Microsoft Excel"; }
    @Override public String description() {
        return "Read and write cells, ranges, tables, and worksheets in Excel "
                + "workbooks stored on OneDrive or SharePoint. Agents can pull figures, "
                + "append rows, and update ranges via the Microsoft Graph workbook API.";
    }
    @Override public boolean isConnected() { return graph.isConnected(); }
    @Override public List<ConfigField> getConfigFields() { return MicrosoftGraphClient.configFields(); }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // The config map is handed straight to the shared client; getConfigFields advertises that
        // same client's field list, so the keys stay consistent.
        graph.initialize(config, "Excel");
        log.info("Excel plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool objects are built on every call, but each is bound to this plugin, so all of
        // them use the same graph field.
        return List.of(new ListWorksheetsTool(),
                new ReadRangeTool(),
                new UpdateRangeTool(),
                new AppendRowTool(),
                new AddWorksheetTool());
    }

    @Override
    public void shutdown() {
        graph.shutdown();
        log.info("Excel plugin shut down");
    }

    /**
     * Despite its name this never throws: a missing key, null, blank text or the literal text
     * "null" all become "", and callers treat "" as absent. Anything else goes through toString
     * and is trimmed, so " Sheet1 " gives "Sheet1" and an Integer 5 gives "5".
     */
    private static String requireStr(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null) return "";
        String s = v.toString();
        return (s.isBlank() || "null".equals(s)) ? "" : s.trim();
    }

    /** Workbook root for a drive item: /me/drive/items/{id}/workbook. */
    private static String workbook(String itemId) {
        // The item id goes through enc before it is joined into the path, and every tool builds
        // its URL on top of this root.
        return "/me/drive/items/" + MicrosoftGraphClient.enc(itemId) + "/workbook";
    }

    // ─── list_worksheets ───────────────────────────────────────

    private class ListWorksheetsTool implements McpTool {
        @Override public String name() { return "excel.list_worksheets"; }

        @Override public String description() {
            return "List the worksheets (tabs) in an Excel workbook.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workbook_id", "string",
                    "Drive-item id of the .xlsx file", true));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "workbook_id");
            if (id.isEmpty()) return ToolResult.fail("workbook_id is required");
            try {
                // $select limits the reply to the fields read below; only name and visibility are
                // used.
                String json = graph.get(workbook(id)
                        + "/worksheets?$select=id,name,position,visibility");
                // Each element of the split list is read as one worksheet object, and its count
                // heads the output.
                List<String> sheets = OutlookPlugin.splitObjects(json);
                if (sheets.isEmpty()) return ToolResult.ok("Workbook has no worksheets.");
                StringBuilder sb = new StringBuilder(sheets.size() + " worksheet(s):\n\n");
                for (String s : sheets) {
                    sb.append("- **").append(MicrosoftGraphClient.extractJson(s, "name")).append("**");
                    String vis = MicrosoftGraphClient.extractJson(s, "visibility");
                    // A suffix is shown only when visibility is non-blank and not "Visible", so a
                    // hidden sheet named Data renders as "- **Data** (Hidden)".
                    if (!vis.isBlank() && !"Visible".equals(vis)) sb.append(" (").append(vis).append(")");
                    sb.append("\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list worksheets: " + e.getMessage());
            }
        }
    }

    // ─── read_range ────────────────────────────────────────────

    private class ReadRangeTool implements McpTool {
        @Override public String name() { return "excel.read_range"; }

        @Override public String description() {
            return "Read the values of an A1-style range from a worksheet "
                    + "(e.g. sheet 'Sheet1', range 'A1:C10'). Returns the cell values.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workbook_id", "string", "Drive-item id of the .xlsx file", true),
                    new ParameterDef("worksheet", "string", "Worksheet name", true),
                    new ParameterDef("range", "string", "A1 range, e.g. A1:C10", true));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "workbook_id");
            String sheet = requireStr(params, "worksheet");
            String range = requireStr(params, "range");
            if (id.isEmpty()) return ToolResult.fail("workbook_id is required");
            if (sheet.isEmpty()) return ToolResult.fail("worksheet is required");
            if (range.isEmpty()) return ToolResult.fail("range is required");
            // The A1 address sits inside single quotes in the range(address='...') segment, and
            // both the sheet name and the address are passed through enc first.
            try {
                String json = graph.get(workbook(id)
                        + "/worksheets/" + MicrosoftGraphClient.enc(sheet)
                        + "/range(address='" + MicrosoftGraphClient.enc(range) + "')"
                        + "?$select=address,values,text");
                // Pull out the "values" 2-D array as its raw JSON text.
                String values = extractValuesArray(json);
                // The address shown is taken from the reply rather than echoed from the input; the
                // values are printed as raw JSON text.
                String address = MicrosoftGraphClient.extractJson(json, "address");
                return ToolResult.ok("Range **" + address + "**:\n\n" + values);
            } catch (Exception e) {
                return ToolResult.fail("Failed to read range: " + e.getMessage());
            }
        }
    }

    // ─── update_range ──────────────────────────────────────────

    private class UpdateRangeTool implements McpTool {
        @Override public String name() { return "excel.update_range"; }

        @Override public String description() {
            return "Write a 2-D array of values to an A1 range. The values_json shape "
                    + "must match the range dimensions, e.g. [[1,2],[3,4]] for a 2x2 range.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workbook_id", "string", "Drive-item id of the .xlsx file", true),
                    new ParameterDef("worksheet", "string", "Worksheet name", true),
                    new ParameterDef("range", "string", "A1 range, e.g. A1:B2", true),
                    new ParameterDef("values_json", "string",
                            "JSON 2-D array of values matching the range, e.g. [[\"a\",1],[\"b\",2]]", true));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "workbook_id");
            String sheet = requireStr(params, "worksheet");
            String range = requireStr(params, "range");
            String values = requireStr(params, "values_json");
            if (id.isEmpty()) return ToolResult.fail("workbook_id is required");
            if (sheet.isEmpty()) return ToolResult.fail("worksheet is required");
            if (range.isEmpty()) return ToolResult.fail("range is required");
            if (values.isEmpty()) return ToolResult.fail("values_json is required");
            // This is only a prefix check on the first character. The text is spliced unparsed
            // into the request body, so malformed JSON or a shape that does not match the range
            // surfaces as a Graph error caught below.
            if (!values.trim().startsWith("[")) {
                return ToolResult.fail("values_json must be a JSON array of arrays, e.g. [[1,2],[3,4]]");
            }
            try {
                // For values_json [[1,2],[3,4]] the body is {"values":[[1,2],[3,4]]}.
                String body = "{\"values\":" + values + "}";
                graph.patch(workbook(id)
                                + "/worksheets/" + MicrosoftGraphClient.enc(sheet)
                                + "/range(address='" + MicrosoftGraphClient.enc(range) + "')",
                        body);
                log.info("excel.update_range: {} {}!{}", id, sheet, range);
                // The success message echoes the input sheet and range; the PATCH reply is not
                // read.
                return ToolResult.ok("Range **" + sheet + "!" + range + "** updated.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to update range: " + e.getMessage());
            }
        }
    }

    // ─── append_row ────────────────────────────────────────────

    private class AppendRowTool implements McpTool {
        @Override public String name() { return "excel.append_row"; }

        @Override public String description() {
            return "Append a row to a named Excel table. values_json is a single-row "
                    + "JSON array, e.g. [\"Alice\",42,\"2026-06-06\"]. "
                    + "The table must already exist in the workbook.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workbook_id", "string", "Drive-item id of the .xlsx file", true),
                    new ParameterDef("table", "string", "Table name (e.g. Table1)", true),
                    new ParameterDef("values_json", "string",
                            "Single-row JSON array, e.g. [\"Alice\",42]", true));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "workbook_id");
            String table = requireStr(params, "table");
            String values = requireStr(params, "values_json");
            if (id.isEmpty()) return ToolResult.fail("workbook_id is required");
            if (table.isEmpty()) return ToolResult.fail("table is required");
            if (values.isEmpty()) return ToolResult.fail("values_json is required");
            if (!values.trim().startsWith("[")) {
                return ToolResult.fail("values_json must be a JSON array, e.g. [\"Alice\",42]");
            }
            try {
                // The single row is wrapped in an outer array to make the 2-D shape the rows/add
                // call receives, so ["Alice",42] becomes {"values":[["Alice",42]]}.
                String body = "{\"values\":[" + values + "]}";
                graph.post(workbook(id)
                        + "/tables/" + MicrosoftGraphClient.enc(table)
                        + "/rows/add", body);
                log.info("excel.append_row: {} table {}", id, table);
                // Only the table name from the input is reported; the POST reply is ignored.
                return ToolResult.ok("Row appended to table **" + table + "**.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to append row: " + e.getMessage());
            }
        }
    }

    // ─── add_worksheet ─────────────────────────────────────────

    private class AddWorksheetTool implements McpTool {
        @Override public String name() { return "excel.add_worksheet"; }

        @Override public String description() { return "Add a new worksheet (tab) to a workbook."; }

        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("workbook_id", "string", "Drive-item id of the .xlsx file", true),
                    new ParameterDef("name", "string", "New worksheet name", true));
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "workbook_id");
            String name = requireStr(params, "name");
            if (id.isEmpty()) return ToolResult.fail("workbook_id is required");
            if (name.isEmpty()) return ToolResult.fail("name is required");
            try {
                // The name is escaped with esc because it is concatenated inside a JSON string
                // literal, where a quote in the name would otherwise end the string early.
                String json = graph.post(workbook(id) + "/worksheets/add",
                        "{\"name\":\"" + MicrosoftGraphClient.esc(name) + "\"}");
                log.info("excel.add_worksheet: {} → {}", id, name);
                // The name reported is read back from the reply, not from the input.
                return ToolResult.ok("Worksheet **"
                        + MicrosoftGraphClient.extractJson(json, "name") + "** added.");
            } catch (Exception e) {
                return ToolResult.fail("Failed to add worksheet: " + e.getMessage());
            }
        }
    }

    // ─── helpers ───────────────────────────────────────────────

    /** Pull the {@code "values":[[...]]} array out of a workbook range JSON,
     *  returned as its raw JSON text. */
    static String extractValuesArray(String json) {
        // Locates the first occurrence of the quoted key text "values", then the first '[' after
        // it, and returns the bracket-balanced slice starting there.
        int i = json.indexOf("\"values\"");
        // "(no values)" is returned as readable text for the agent instead of an error when the
        // key or its array is missing.
        if (i < 0) return "(no values)";
        int start = json.indexOf('[', i);
        if (start < 0) return "(no values)";
        // Depth starts at 0 and the first character examined is the opening '[', so it becomes 1
        // at once; the slice ends when it falls back to 0. For {"values":[["a]",1],["b",2]]} it
        // goes 1, 2, ignores the ']' inside "a]", then 1, 2, 1, 0, and returns [["a]",1],["b",2]].
        int depth = 0;
        boolean inStr = false;
        for (int p = start; p < json.length(); p++) {
            char c = json.charAt(p);
            if (inStr) {
                // Inside a string, a backslash skips the next character, so an escaped quote such
                // as \" does not end the string and brackets after it stay ignored.
                if (c == '\\') p++;
                else if (c == '"') inStr = false;
            }
            else if (c == '"') inStr = true;
            else if (c == '[') depth++;
            else if (c == ']' && --depth == 0) return json.substring(start, p + 1);
        }
        // If the brackets never balance, everything from the opening '[' to the end of the text is
        // returned.
        return json.substring(start);
    }
}
