/*
 * Turns a batch into one composite sObject collections request, with each record typed by the
 * configured object, which defaults to Lead. sendBatch calls login first; login runs a single
 * OAuth2 token grant and caches the access token and instance URL for all later batches. The
 * response is checked entry by entry, and a failure causes an IOException.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates Salesforce sObjects from records through the composite sObject
 * collections API, after an OAuth2 password or refresh-token grant.
 */
public class SalesforceSinkConnector extends HttpBatchSinkConnector {

    private String loginUrl;
    private String clientId;
    private String clientSecret;
    private String username;
    private String password;
    private String refreshToken;
    private String object;
    private String apiVersion;
    private String accessToken;
    private String instanceUrl;

    public SalesforceSinkConnector() { super("salesforce.batch.max", 200, "salesforce.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        loginUrl = stripSlash(c.getString("salesforce.login.url", "https://login.salesforce.com"));
        clientId = c.require("salesforce.client.id");
        clientSecret = c.getString("salesforce.client.secret");
        username = c.getString("salesforce.username");
        password = c.getString("salesforce.password");
        refreshToken = c.getString("salesforce.refresh.token");
        // Either grant must be possible: a refresh token, or both a username and a password.
        if (refreshToken == null && (username == null || password == null)) {
            throw new IllegalArgumentException("Salesforce sink: 'salesforce.refresh.token' or "
                    + "'salesforce.username' + 'salesforce.password' is required");
        }
        object = c.getString("salesforce.object", "Lead");
        apiVersion = c.getString("salesforce.api.version", "v60.0");
        // The batch size is capped at 200, whatever value is configured.
        batchMax = Math.min(batchMax, 200);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> records = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("attributes", Map.of("type", object));
            // The payload is added after the type attributes, so a payload key named attributes
            // replaces them.
            rec.putAll(payload(r));
            records.add(rec);
        }
        // With allOrNone false, each record succeeds or fails on its own, so the results are
        // checked one by one.
        Map<String, Object> body = Map.of("allOrNone", false, "records", records);
        login();
        JsonNode results = MAPPER.readTree(send(postJson(instanceUrl + "/services/data/" + apiVersion
                + "/composite/sobjects", body).header("Authorization", "Bearer " + accessToken)).body());
        for (JsonNode res : results) {
            // An entry without a success field counts as a success; the first failed entry causes
            // an exception that quotes its errors.
            if (!res.path("success").asBoolean(true)) {
                throw new IOException("Salesforce rejected a record: " + abbreviate(res.path("errors").toString()));
            }
        }
    }

    private synchronized void login() throws IOException, InterruptedException {
        // After the first successful grant, login does nothing, because the token is reused.
        if (accessToken != null) return;
        StringBuilder form = new StringBuilder("client_id=").append(urlEncode(clientId));
        if (clientSecret != null) form.append("&client_secret=").append(urlEncode(clientSecret));
        // When a refresh token is configured, the refresh grant is used even if a username and
        // password are also set.
        if (refreshToken != null) {
            form.append("&grant_type=refresh_token&refresh_token=").append(urlEncode(refreshToken));
        } else {
            form.append("&grant_type=password&username=").append(urlEncode(username))
                    .append("&password=").append(urlEncode(password));
        }
        JsonNode t = MAPPER.readTree(send(request(loginUrl + "/services/oauth2/token")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()))).body());
        accessToken = t.path("access_token").asText();
        // If the response has no instance_url, data requests go to the login URL.
        instanceUrl = stripSlash(t.path("instance_url").asText(loginUrl));
    }
}
