package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google BigQuery MCP plugin — runs standard-SQL queries (with named parameters), lists datasets
 * and tables, and streams rows into a table, through the BigQuery REST API v2 signed in as a
 * service account.
 */
public final class BigQueryPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(BigQueryPlugin.class);
    private static final String DEFAULT_BASE = "https://bigquery.googleapis.com/bigquery/v2";
    private static final String SCOPE = "https://www.googleapis.com/auth/bigquery";

    private HttpClient client;
    private OAuthTokenSource tokens;
    private String projectId;
    private String baseUrl;

    @Override public String pluginId()    { return "bigquery"; }
    @Override public String displayName() { return "Google BigQuery"; }
    @Override public String description() {
        return "Query BigQuery with SQL, browse datasets and tables, and insert rows.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("projectId", "GCP project id", "my-project-123"),
                ConfigField.password("serviceAccountJson", "Service account key (JSON)",
                        "https://console.cloud.google.com/iam-admin/serviceaccounts"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false, DEFAULT_BASE),
                new ConfigField("tokenUrl", "OAuth token URL (optional; default: the key's token_uri)", "text", false, ""));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        this.projectId = PluginHttp.require(config, "projectId");
        String key = GoogleServiceAccountAuth.keyJson(PluginHttp.requireAny(config, "serviceAccountJson", "credentialsJson"));
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", DEFAULT_BASE);
        HttpClient c = PluginHttp.newClient();
        this.tokens = GoogleServiceAccountAuth.source(c, key, SCOPE, config.getOrDefault("tokenUrl", ""));
        this.client = c;
        log.info("BigQuery plugin initialized (project={})", projectId);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new QueryTool(), new ListDatasetsTool(), new ListTablesTool(), new InsertRowsTool());
    }

    @Override
    public void shutdown() {
        client = null;
        tokens = null;
        log.info("BigQuery plugin shut down");
    }

    private JsonNode call(String method, String path, Object body) throws Exception {
        return PluginHttp.tree(PluginHttp.send(client, PluginHttp.json(method, baseUrl + "/projects/"
                + PluginHttp.enc(projectId) + path, body).header("Authorization", "Bearer " + tokens.token()).build(), "BigQuery"));
    }

    /** Query rows as maps keyed by column name ({@code {f:[{v}]}} → {@code {name: value}}). */
    static List<Map<String, Object>> rows(JsonNode response) {
        List<String> names = new ArrayList<>();
        for (JsonNode f : response.path("schema").path("fields")) names.add(f.path("name").asText());
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode r : response.path("rows")) {
            Map<String, Object> row = new LinkedHashMap<>();
            JsonNode cells = r.path("f");
            for (int i = 0; i < names.size() && i < cells.size(); i++) {
                JsonNode v = cells.get(i).path("v");
                row.put(names.get(i), v.isNull() || v.isMissingNode() ? null
                        : v.isValueNode() ? v.asText() : PluginHttp.MAPPER.convertValue(v, Object.class));
            }
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> queryParameter(String name, Object value) {
        String type = value instanceof Boolean ? "BOOL"
                : value instanceof Integer || value instanceof Long ? "INT64"
                : value instanceof Number ? "FLOAT64" : "STRING";
        return Map.of("name", name, "parameterType", Map.of("type", type),
                "parameterValue", Map.of("value", String.valueOf(value)));
    }

    private final class QueryTool implements McpTool {
        @Override public String name() { return "bigquery.query"; }
        @Override public String description() {
            return "Run a standard-SQL query. Values go in params and are referenced as @name in the SQL. "
                    + "Returns {totalRows, rows:[{column: value}]}.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("sql", "string", "Standard SQL", true),
                    new ParameterDef("params", "object", "Named query parameters {name: value}", false),
                    new ParameterDef("maxResults", "integer", "Max rows returned (default 100)", false),
                    new ParameterDef("location", "string", "Dataset location (e.g. US, EU)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String sql = PluginHttp.str(params, "sql");
            if (sql.isEmpty()) return ToolResult.fail("sql is required");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("query", sql);
            body.put("useLegacySql", false);
            int max = Math.max(1, PluginHttp.intParam(params, "maxResults", 100));
            body.put("maxResults", max);
            body.put("timeoutMs", 30_000);
            String location = PluginHttp.str(params, "location");
            if (!location.isEmpty()) body.put("location", location);
            if (params.get("params") instanceof Map<?, ?> qp && !qp.isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>();
                qp.forEach((k, v) -> list.add(queryParameter(String.valueOf(k), v)));
                body.put("parameterMode", "NAMED");
                body.put("queryParameters", list);
            }
            try {
                JsonNode n = call("POST", "/queries", body);
                for (int i = 0; i < 20 && !n.path("jobComplete").asBoolean(true); i++) {
                    JsonNode job = n.path("jobReference");
                    n = call("GET", "/queries/" + PluginHttp.enc(job.path("jobId").asText())
                            + "?maxResults=" + max + "&timeoutMs=10000"
                            + (job.hasNonNull("location") ? "&location=" + PluginHttp.enc(job.path("location").asText()) : ""), null);
                }
                if (!n.path("jobComplete").asBoolean(true)) {
                    return ToolResult.fail("BigQuery job " + n.path("jobReference").path("jobId").asText() + " did not finish in time");
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("totalRows", n.path("totalRows").asLong(0));
                out.put("rows", rows(n));
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListDatasetsTool implements McpTool {
        @Override public String name() { return "bigquery.list_datasets"; }
        @Override public String description() { return "List the datasets of the project."; }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                List<String> out = new ArrayList<>();
                for (JsonNode d : call("GET", "/datasets?all=false", null).path("datasets")) {
                    out.add(d.path("datasetReference").path("datasetId").asText());
                }
                return PluginHttp.okJson(Map.of("datasets", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListTablesTool implements McpTool {
        @Override public String name() { return "bigquery.list_tables"; }
        @Override public String description() { return "List the tables of a dataset."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("dataset", "string", "Dataset id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String dataset = PluginHttp.str(params, "dataset");
            if (dataset.isEmpty()) return ToolResult.fail("dataset is required");
            try {
                List<Map<String, Object>> out = new ArrayList<>();
                for (JsonNode t : call("GET", "/datasets/" + PluginHttp.enc(dataset) + "/tables", null).path("tables")) {
                    out.add(Map.of("table", t.path("tableReference").path("tableId").asText(),
                            "type", t.path("type").asText("")));
                }
                return PluginHttp.okJson(Map.of("tables", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class InsertRowsTool implements McpTool {
        @Override public String name() { return "bigquery.insert_rows"; }
        @Override public String description() { return "Stream rows (JSON objects keyed by column) into a table."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("dataset", "string", "Dataset id", true),
                    new ParameterDef("table", "string", "Table id", true),
                    new ParameterDef("rows", "array", "Rows to insert [{column: value}]", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String dataset = PluginHttp.str(params, "dataset");
            String table = PluginHttp.str(params, "table");
            if (dataset.isEmpty() || table.isEmpty() || !(params.get("rows") instanceof List<?> rows) || rows.isEmpty()) {
                return ToolResult.fail("dataset, table and a non-empty rows array are required");
            }
            List<Map<String, Object>> wrapped = new ArrayList<>();
            for (Object r : rows) wrapped.add(Map.of("json", r));
            try {
                JsonNode n = call("POST", "/datasets/" + PluginHttp.enc(dataset) + "/tables/" + PluginHttp.enc(table)
                        + "/insertAll", Map.of("rows", wrapped));
                if (n.path("insertErrors").size() > 0) {
                    return ToolResult.fail("BigQuery rejected rows: " + n.path("insertErrors"));
                }
                return PluginHttp.okJson(Map.of("inserted", wrapped.size()));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
