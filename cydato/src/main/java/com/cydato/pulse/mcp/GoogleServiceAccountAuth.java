package com.cydato.pulse.mcp;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;

/**
 * Google service-account sign-in shared by the BigQuery and Firestore plugins: a JWT signed
 * with the account's private key is exchanged at the account's {@code token_uri} for an access
 * token (OAuth2 JWT-bearer grant), renewed five minutes before it expires.
 */
final class GoogleServiceAccountAuth {

    private static final String DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token";

    private GoogleServiceAccountAuth() {}

    /** The key JSON itself, or the content of the key file a path (GOOGLE_APPLICATION_CREDENTIALS) names. */
    static String keyJson(String jsonOrPath) throws java.io.IOException {
        return jsonOrPath.startsWith("{") ? jsonOrPath : java.nio.file.Files.readString(java.nio.file.Path.of(jsonOrPath));
    }

    /**
     * @param serviceAccountJson the JSON key file of the service account
     * @param scope              the OAuth scope requested
     * @param tokenUrlOverride   a token endpoint to use instead of the key's token_uri (blank: none)
     */
    static OAuthTokenSource source(HttpClient client, String serviceAccountJson, String scope,
                                   String tokenUrlOverride) throws Exception {
        JsonNode key = PluginHttp.MAPPER.readTree(serviceAccountJson);
        String email = key.path("client_email").asText("");
        String pem = key.path("private_key").asText("");
        if (email.isBlank() || pem.isBlank()) {
            throw new IllegalArgumentException("serviceAccountJson must hold client_email and private_key");
        }
        RSAPrivateKey privateKey = PluginHttp.rsaPrivateKey(pem);
        String tokenUri = tokenUrlOverride != null && !tokenUrlOverride.isBlank() ? tokenUrlOverride.trim()
                : key.path("token_uri").asText(DEFAULT_TOKEN_URI);
        return new OAuthTokenSource(new OAuthTokenSource.Token("", 0L, ""), ignored -> {
            Instant now = Instant.now();
            String assertion = JWT.create().withIssuer(email).withAudience(tokenUri)
                    .withClaim("scope", scope).withIssuedAt(now).withExpiresAt(now.plusSeconds(3600))
                    .sign(Algorithm.RSA256(null, privateKey));
            String form = "grant_type=" + PluginHttp.enc("urn:ietf:params:oauth:grant-type:jwt-bearer")
                    + "&assertion=" + PluginHttp.enc(assertion);
            String body = PluginHttp.send(client, HttpRequest.newBuilder().uri(URI.create(tokenUri))
                    .timeout(PluginHttp.TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), "Google OAuth");
            JsonNode n = PluginHttp.tree(body);
            String token = n.path("access_token").asText("");
            if (token.isEmpty()) throw new RuntimeException("Google token response has no access_token");
            return new OAuthTokenSource.Token(token,
                    System.currentTimeMillis() + n.path("expires_in").asLong(3600) * 1000L, "");
        }, 5 * 60_000L);
    }
}
