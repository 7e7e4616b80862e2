/*
 * Streams each batch into one BigQuery table with an insertAll POST, authenticating through a
 * service-account key. configure builds the insert URL and loads the RSA key from inline JSON, a
 * file path or the GOOGLE_APPLICATION_CREDENTIALS variable. sendBatch wraps every record as a row
 * with a stable insertId, attaches a bearer token from token() and fails the batch when rows are
 * rejected. token() exchanges a signed JWT for an access token and caches it for all calls until a
 * minute before it expires.
 */
package com.cydato.connect.bigquery;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Streams records into a BigQuery table through {@code tabledata.insertAll},
 * authenticated with a service-account key (OAuth2 JWT-bearer grant).
 */
public class BigQuerySinkConnector extends HttpBatchSinkConnector {

    private static final String SCOPE = "https://www.googleapis.com/auth/bigquery.insertdata";

    private String insertUrl;
    private boolean skipInvalidRows;
    private boolean ignoreUnknownValues;
    private String clientEmail;
    private RSAPrivateKey privateKey;
    private String tokenUri;
    /**
     * Cached bearer token shared by all batches; EPOCH expiry makes the first call fetch one.
     */
    private String accessToken;
    private Instant tokenExpiry = Instant.EPOCH;

    /**
     * Unlike the other sinks, these keys carry no bigquery. prefix: batch.size defaults to 500 and
     * max.retries to 3.
     */
    public BigQuerySinkConnector() { super("batch.size", 500, "max.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        // Any trailing slash is removed by stripSlash before path segments are appended.
        String api = stripSlash(c.getString("bigquery.endpoint", "https://bigquery.googleapis.com/bigquery/v2"));
        // Project, dataset and table names are URL-encoded as path segments.
        insertUrl = api + "/projects/" + urlEncode(c.require("bigquery.project"))
                + "/datasets/" + urlEncode(c.require("bigquery.dataset"))
                + "/tables/" + urlEncode(c.require("bigquery.table")) + "/insertAll";
        skipInvalidRows = c.getBoolean("bigquery.skip.invalid.rows", false);
        ignoreUnknownValues = c.getBoolean("bigquery.ignore.unknown.values", false);
        // Overrides the inherited request timeout: 30 seconds unless timeout.seconds is set.
        requestTimeout = Duration.ofSeconds(c.getLong("timeout.seconds", 30));
        try {
            String json = c.getString("bigquery.credentials.json");
            // Resolution order: inline JSON first, then the path key, then the environment
            // variable as that key's default.
            if (json == null) {
                String path = c.getString("bigquery.credentials.path", System.getenv("GOOGLE_APPLICATION_CREDENTIALS"));
                if (path == null) {
                    throw new IllegalArgumentException("BigQuery sink: 'bigquery.credentials.json' or "
                            + "'bigquery.credentials.path' (or GOOGLE_APPLICATION_CREDENTIALS) is required");
                }
                json = Files.readString(Path.of(path));
            }
            JsonNode key = MAPPER.readTree(json);
            clientEmail = key.path("client_email").asText();
            tokenUri = key.path("token_uri").asText("https://oauth2.googleapis.com/token");
            // Strips the PEM BEGIN/END lines and all whitespace, leaving the base64 body that
            // PKCS8EncodedKeySpec expects.
            String pem = key.path("private_key").asText()
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("BigQuery sink: unreadable service-account credentials: " + e.getMessage(), e);
        }
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Topic-partition-offset, e.g. logs-1-900, lets BigQuery deduplicate a row resent by a
            // retry.
            row.put("insertId", r.topic() + "-" + r.partition() + "-" + r.offset());
            row.put("json", payload(r));
            rows.add(row);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("skipInvalidRows", skipInvalidRows);
        body.put("ignoreUnknownValues", ignoreUnknownValues);
        body.put("rows", rows);
        // A cached or fresh token is attached to each request, and the response is parsed to check
        // for row errors.
        JsonNode resp = MAPPER.readTree(send(postJson(insertUrl, body)
                .header("Authorization", "Bearer " + token())).body());
        // With skipInvalidRows the service keeps the valid rows and errors are tolerated;
        // otherwise any rejection fails the whole batch.
        if (resp.path("insertErrors").size() > 0 && !skipInvalidRows) {
            throw new IOException("BigQuery insertAll rejected rows: " + abbreviate(resp.path("insertErrors").toString()));
        }
    }

    /**
     * synchronized so concurrent batches share one refresh instead of each requesting a token.
     */
    private synchronized String token() throws IOException, InterruptedException {
        // Reused until 60 s before expiry: with expires_in 3600 the token is refreshed after 3540
        // s.
        if (accessToken != null && Instant.now().isBefore(tokenExpiry.minusSeconds(60))) return accessToken;
        Instant now = Instant.now();
        // The assertion is issued by the service account, aimed at the token endpoint, limited to
        // the insert-data scope and valid for one hour.
        String assertion = JWT.create().withIssuer(clientEmail).withAudience(tokenUri)
                .withClaim("scope", SCOPE).withIssuedAt(Date.from(now))
                .withExpiresAt(Date.from(now.plusSeconds(3600)))
                .sign(Algorithm.RSA256(null, privateKey));
        // The JWT is base64url text, so it goes into the form without encoding.
        String form = "grant_type=" + urlEncode("urn:ietf:params:oauth:grant-type:jwt-bearer") + "&assertion=" + assertion;
        JsonNode t = MAPPER.readTree(send(request(tokenUri).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))).body());
        accessToken = t.path("access_token").asText();
        // Measured from before the request was sent, so the cached expiry errs early; a missing
        // expires_in counts as 3600 s.
        tokenExpiry = now.plusSeconds(t.path("expires_in").asLong(3600));
        return accessToken;
    }
}
