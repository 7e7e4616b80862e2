/*
 * Loads records into one column of a Snowflake table through the SQL API statements endpoint.
 * configure checks the database, schema, table and column names against a plain identifier
 * pattern, because they are spliced into the SQL text. It then keeps an OAuth token or, without
 * one, loads an RSA key and derives its public-key fingerprint for key-pair JWTs. sendBatch builds
 * one multi-row INSERT whose rows are bound JSON strings, adds the session context and auth
 * headers, and treats a 202 reply as a failure.
 */
package com.cydato.connect.snowflake;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Writes records into a Snowflake table through the SQL API v2: each batch is one
 * INSERT … SELECT PARSE_JSON(column1) FROM VALUES with bound JSON text. Authenticates
 * with an OAuth token or a key-pair JWT.
 */
public class SnowflakeSinkConnector extends HttpBatchSinkConnector {

    /**
     * Only letters, digits, '_' and '$' are allowed, so "MY_DB" passes while a name with a dot,
     * quote or space is rejected.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z0-9_$]+");

    private String url;
    private String account;
    private String user;
    private RSAPrivateKey privateKey;
    private String publicKeyFingerprint;
    private String oauthToken;
    private String table;
    private String column;
    private String warehouse;
    private String database;
    private String schema;
    private String role;

    public SnowflakeSinkConnector() { super("snowflake.batch.max", 500, "snowflake.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        // The account is upper-cased for the JWT claims but lower-cased for the default host, so
        // "myacct" gives host myacct.snowflakecomputing.com and claim account MYACCT.
        account = c.require("snowflake.account").toUpperCase(Locale.ROOT);
        url = stripSlash(c.getString("snowflake.url", "https://" + account.toLowerCase(Locale.ROOT)
                + ".snowflakecomputing.com")) + "/api/v2/statements";
        database = ident(c.require("snowflake.database"));
        schema = ident(c.getString("snowflake.schema", "PUBLIC"));
        table = ident(c.require("snowflake.table"));
        column = ident(c.getString("snowflake.column", "PAYLOAD"));
        warehouse = c.getString("snowflake.warehouse");
        role = c.getString("snowflake.role");
        oauthToken = c.getString("snowflake.oauth.token");
        // The key-pair settings are read only when no OAuth token is set, so the user and the key
        // are required only in that mode.
        if (oauthToken == null) {
            user = c.require("snowflake.user").toUpperCase(Locale.ROOT);
            try {
                // Drops the PEM header and footer lines and all whitespace, leaving the base64
                // body of the PKCS#8 key.
                String pem = c.require("snowflake.private.key").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                KeyFactory kf = KeyFactory.getInstance("RSA");
                // The CRT form is needed because it exposes the public exponent; any other key
                // type fails the cast and is reported as unreadable below.
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
                privateKey = key;
                // The public key is rebuilt from the modulus and public exponent, and its X.509
                // encoding is hashed with SHA-256 and base64-encoded after "SHA256:" to form the
                // fingerprint used in the JWT issuer.
                byte[] pub = kf.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
                publicKeyFingerprint = "SHA256:" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pub));
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Snowflake sink: unreadable private key: " + e.getMessage(), e);
            }
        }
    }

    private static String ident(String s) {
        if (!IDENT.matcher(s).matches()) throw new IllegalArgumentException("Snowflake sink: invalid identifier '" + s + "'");
        return s;
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // Identifiers can be spliced here because ident checked them, while record data only
        // travels as bindings.
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(database).append('.').append(schema).append('.')
                .append(table).append(" (").append(column).append(") SELECT PARSE_JSON(column1) FROM VALUES ");
        Map<String, Object> bindings = new LinkedHashMap<>();
        for (int i = 0; i < batch.size(); i++) {
            sql.append(i == 0 ? "(?)" : ", (?)");
            // Bindings are keyed "1".."n" to match the placeholders in order: three records give
            // VALUES (?), (?), (?) with TEXT bindings 1, 2 and 3, each turned into a VARIANT by
            // PARSE_JSON.
            bindings.put(Integer.toString(i + 1), Map.of("type", "TEXT", "value", MAPPER.writeValueAsString(payload(batch.get(i)))));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statement", sql.toString());
        body.put("bindings", bindings);
        body.put("database", database);
        body.put("schema", schema);
        if (warehouse != null) body.put("warehouse", warehouse);
        if (role != null) body.put("role", role);
        body.put("timeout", 60);
        var req = postJson(url, body).header("Accept", "application/json");
        if (oauthToken != null) {
            req.header("Authorization", "Bearer " + oauthToken).header("X-Snowflake-Authorization-Token-Type", "OAUTH");
        } else {
            req.header("Authorization", "Bearer " + keyPairJwt()).header("X-Snowflake-Authorization-Token-Type", "KEYPAIR_JWT");
        }
        var resp = send(req);
        // A 202 reply carries a statement handle instead of a finished result, so it is raised as
        // an IOException and the batch counts as failed.
        if (resp.statusCode() == 202) {
            JsonNode r = MAPPER.readTree(resp.body());
            throw new IOException("Snowflake statement still running after 60 s: " + r.path("statementHandle").asText());
        }
    }

    private String keyPairJwt() {
        // The qualified name is ACCOUNT.USER, both upper-cased in configure; the issuer appends
        // the key fingerprint to it.
        String qualified = account + "." + user;
        Instant now = Instant.now();
        // A fresh token is signed for each batch and expires 3540 s (59 minutes) after issue;
        // signing needs only the private key, so the public key is passed as null.
        return JWT.create().withIssuer(qualified + "." + publicKeyFingerprint).withSubject(qualified)
                .withIssuedAt(Date.from(now)).withExpiresAt(Date.from(now.plusSeconds(3540)))
                .sign(Algorithm.RSA256(null, privateKey));
    }
}
