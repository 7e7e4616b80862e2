/*
 * Loads each batch into a table through Databricks' SQL statement API. configure resolves the base
 * URL, the warehouse ID, the backquoted table and column names, and the credentials for one of
 * three auth modes. sendBatch posts one parameterised INSERT and then polls the statement until it
 * leaves PENDING or RUNNING. authorization() supplies the header for every request, and in OAuth
 * mode it caches an access token that all calls share under the object's lock.
 */
package com.cydato.connect.databricks;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes records into a Databricks table with the SQL Statement Execution API on
 * the SQL warehouse named by the HTTP path: each batch is one parameterised
 * INSERT of the records' JSON into the payload column.
 */
public class DatabricksSinkConnector extends HttpBatchSinkConnector {

    private static final Pattern IDENT = Pattern.compile("[A-Za-z0-9_]+");

    private String baseUrl;
    private String warehouseId;
    private String table;
    private String column;
    private String authMode;
    private String token;
    private String clientId;
    private String clientSecret;
    private String user;
    private String password;
    private String accessToken;
    private Instant tokenExpiry = Instant.EPOCH;

    public DatabricksSinkConnector() { super("batch.size", 500, "max.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        String url = c.getString("databricks.url", null);
        baseUrl = stripSlash(url != null ? url : "https://" + c.require("databricks.host"));
        String path = c.require("databricks.http.path");
        // The warehouse ID is the last segment of the HTTP path, so /sql/1.0/warehouses/abc123
        // gives abc123; a path with no slash is used whole.
        warehouseId = path.substring(path.lastIndexOf('/') + 1);
        // Each part passes through ident, so the table is always three backquoted segments; the
        // defaults give `main`.`default`.`streamflow_events`.
        table = ident(c.getString("databricks.catalog", "main")) + "." + ident(c.getString("databricks.schema", "default"))
                + "." + ident(c.getString("databricks.table", "streamflow_events"));
        column = ident(c.getString("databricks.column", "payload"));
        authMode = c.getString("databricks.auth.mode", "OAUTH_M2M");
        switch (authMode) {
            case "PAT" -> token = c.require("databricks.token");
            case "OAUTH_M2M" -> {
                clientId = c.require("databricks.oauth.client.id");
                clientSecret = c.require("databricks.oauth.client.secret");
            }
            case "USER_PASSWORD" -> {
                user = c.require("databricks.user");
                password = c.require("databricks.password");
            }
            default -> throw new IllegalArgumentException("Databricks sink: unknown auth mode '" + authMode + "'");
        }
        // Only INSERT is carried out. Any other mode, including the default COPY, is logged and
        // still written as INSERT statements.
        String writeMode = c.getString("databricks.write.mode", "COPY");
        if (!writeMode.equals("INSERT")) {
            log.info("Databricks sink: write mode {} is carried out as batched INSERT statements", writeMode);
        }
    }

    /**
     * Allows only letters, digits and underscores, so the name can be wrapped in backquotes and
     * spliced into the SQL text with no escaping; any other character fails configuration.
     */
    private static String ident(String s) {
        if (!IDENT.matcher(s).matches()) throw new IllegalArgumentException("Databricks sink: invalid identifier '" + s + "'");
        return "`" + s + "`";
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // Record values never enter the SQL text. Each record becomes a named marker, so three
        // records give VALUES (:p0), (:p1), (:p2), and the payload JSON is bound as a STRING
        // parameter under the matching name.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(column).append(") VALUES ");
        List<Map<String, Object>> params = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append("(:p").append(i).append(')');
            params.add(Map.of("name", "p" + i, "value", MAPPER.writeValueAsString(payload(batch.get(i))), "type", "STRING"));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("warehouse_id", warehouseId);
        body.put("statement", sql.toString());
        body.put("parameters", params);
        // The server holds the answer for up to 30 s. A statement still running after that comes
        // back PENDING or RUNNING and is polled below.
        body.put("wait_timeout", "30s");
        JsonNode resp = MAPPER.readTree(send(postJson(baseUrl + "/api/2.0/sql/statements", body)
                .header("Authorization", authorization())).body());
        String state = resp.path("status").path("state").asText();
        // Polls the statement by statement_id every 500 ms. Any final state other than SUCCEEDED
        // throws, with the status cut to 300 characters.
        while (state.equals("PENDING") || state.equals("RUNNING")) {
            Thread.sleep(500);
            resp = MAPPER.readTree(send(request(baseUrl + "/api/2.0/sql/statements/" + resp.path("statement_id").asText())
                    .header("Authorization", authorization()).GET()).body());
            state = resp.path("status").path("state").asText();
        }
        if (!state.equals("SUCCEEDED")) {
            throw new IOException("Databricks statement " + state + ": " + abbreviate(resp.path("status").toString()));
        }
    }

    /**
     * PAT and USER_PASSWORD return fixed headers, and every other mode takes the OAuth branch. The
     * synchronized method keeps concurrent callers from refreshing the cached token at the same
     * time.
     */
    private synchronized String authorization() throws IOException, InterruptedException {
        switch (authMode) {
            case "PAT": return "Bearer " + token;
            case "USER_PASSWORD": return basicAuth(user, password);
            default:
                // Fetches a new client-credentials token when none is cached or when the cached
                // one is within 60 seconds of expiry. An answer without expires_in is treated as
                // valid for 3600 seconds.
                if (accessToken == null || Instant.now().isAfter(tokenExpiry.minusSeconds(60))) {
                    JsonNode t = MAPPER.readTree(send(request(baseUrl + "/oidc/v1/token")
                            .header("Authorization", basicAuth(clientId, clientSecret))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&scope=all-apis"))).body());
                    accessToken = t.path("access_token").asText();
                    tokenExpiry = Instant.now().plusSeconds(t.path("expires_in").asLong(3600));
                }
                return "Bearer " + accessToken;
        }
    }
}
