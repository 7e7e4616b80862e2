/*
 * Configures an HTTP target and its authentication from connector settings, then turns each batch
 * handed to sendBatch into one JSON request. configure must run first, because it fills the URL,
 * method, timeout and auth fields that sendBatch reads. For OAUTH2, sendBatch gets a
 * client-credentials token through oauthToken, which caches the token in shared fields and
 * refreshes it under a lock shortly before it expires. Requests are built and sent through helpers
 * of the base class.
 */
package com.cydato.connect.http;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends records to an HTTP endpoint: one JSON object per request when the batch
 * size is 1, else a JSON array of up to batch-size objects. Auth: none, bearer,
 * basic, API-key header or OAuth2 client credentials.
 */
public class HttpSinkConnector extends HttpBatchSinkConnector {

    private String targetUrl;
    private String method;
    private String authType;
    private String authHeaderName;
    private String authHeaderValue;
    private String tokenUrl;
    private String clientId;
    private String clientSecret;
    private String scope;
    private String oauthToken;
    /**
     * Starts at the epoch, so the first expiry check sees no valid token.
     */
    private Instant oauthExpiry = Instant.EPOCH;

    /**
     * Hands the base class the batch-size and retry setting keys, with defaults of 1 and 3.
     */
    public HttpSinkConnector() { super("http.sink.batch.size", 1, "http.sink.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        targetUrl = c.require("http.sink.target.url");
        method = c.getString("http.sink.method", "POST").toUpperCase();
        requestTimeout = Duration.ofMillis(c.getLong("http.sink.timeout.ms", 30_000L));
        // Upper-cased so that the switch matches any spelling: "oauth2" becomes "OAUTH2".
        authType = c.getString("http.auth.type", "none").toUpperCase();
        // NONE and OAUTH2 leave authHeaderName null, so sendBatch adds no fixed header for them.
        // OAUTH2 keeps only the credentials that oauthToken needs.
        switch (authType) {
            case "NONE" -> { }
            case "BEARER" -> { authHeaderName = "Authorization"; authHeaderValue = "Bearer " + c.require("http.auth.token"); }
            case "BASIC" -> { authHeaderName = "Authorization";
                authHeaderValue = basicAuth(c.require("http.auth.username"), c.getString("http.auth.password")); }
            case "API_KEY" -> { authHeaderName = c.getString("http.auth.api.key.header", "X-API-Key");
                authHeaderValue = c.require("http.auth.api.key"); }
            case "OAUTH2" -> {
                tokenUrl = c.require("http.auth.oauth2.token.url");
                clientId = c.require("http.auth.oauth2.client.id");
                clientSecret = c.require("http.auth.oauth2.client.secret");
                scope = c.getString("http.auth.oauth2.scope");
            }
            // An unknown type fails at configuration time rather than on the first send.
            default -> throw new IllegalArgumentException("HTTP sink: unknown auth type '" + authType + "'");
        }
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        Object body;
        // With a maximum above 1 the body is always an array, even for a single record. With a
        // maximum of 1 it is a bare object, and batch.get(0) needs at least one record.
        if (batchMax > 1) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (SinkRecord r : batch) items.add(payload(r));
            body = items;
        } else {
            body = payload(batch.get(0));
        }
        HttpRequest.Builder req = request(targetUrl).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
        if (authHeaderName != null) req.header(authHeaderName, authHeaderValue);
        // Asked for on every request, so a send may first trigger a token call.
        if (authType.equals("OAUTH2")) req.header("Authorization", "Bearer " + oauthToken());
        send(req);
    }

    /**
     * Synchronized so that concurrent batches share one refresh instead of each fetching its own
     * token.
     */
    private synchronized String oauthToken() throws IOException, InterruptedException {
        // Refreshes when there is no token yet, or when it is within 30 seconds of expiry. A token
        // valid for 3600 s is replaced after 3570 s.
        if (oauthToken == null || Instant.now().isAfter(oauthExpiry.minusSeconds(30))) {
            String form = "grant_type=client_credentials" + (scope == null ? "" : "&scope=" + urlEncode(scope));
            // The client id and secret go to the token endpoint as basic auth, with the form body
            // built above.
            JsonNode t = MAPPER.readTree(send(request(tokenUrl).header("Authorization", basicAuth(clientId, clientSecret))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))).body());
            // A response without access_token yields an empty string rather than null, because
            // path returns a missing node.
            oauthToken = t.path("access_token").asText();
            // When expires_in is absent, the token is assumed valid for 3600 seconds.
            oauthExpiry = Instant.now().plusSeconds(t.path("expires_in").asLong(3600));
        }
        return oauthToken;
    }
}
