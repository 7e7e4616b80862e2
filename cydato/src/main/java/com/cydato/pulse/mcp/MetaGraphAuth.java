package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Token handling shared by the Meta Graph plugins (Facebook, Instagram). With an app id and
 * secret, the long-lived token is re-exchanged ({@code fb_exchange_token}) a week before it
 * expires; without them the token is used as given.
 */
final class MetaGraphAuth {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TOKEN_URL = "https://graph.facebook.com/v19.0/oauth/access_token";
    private static final long SKEW_MS = 7L * 24 * 3600_000L;

    private MetaGraphAuth() {}

    static OAuthTokenSource source(HttpClient client, Duration timeout, String accessToken,
                                   String appId, String appSecret, long expiresInSeconds) {
        if (appId == null || appId.isBlank() || appSecret == null || appSecret.isBlank()) {
            return OAuthTokenSource.staticToken(accessToken);
        }
        var initial = new OAuthTokenSource.Token(accessToken,
                System.currentTimeMillis() + expiresInSeconds * 1000L, accessToken);
        return new OAuthTokenSource(initial, current -> {
            String url = TOKEN_URL + "?grant_type=fb_exchange_token"
                    + "&client_id=" + enc(appId) + "&client_secret=" + enc(appSecret)
                    + "&fb_exchange_token=" + enc(current);
            HttpResponse<String> res = client.send(HttpRequest.newBuilder().uri(URI.create(url))
                    .timeout(timeout).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() >= 400) {
                throw new RuntimeException("Meta token exchange failed " + res.statusCode() + ": " + res.body());
            }
            JsonNode n = MAPPER.readTree(res.body());
            String token = n.path("access_token").asText("");
            if (token.isEmpty()) throw new RuntimeException("Meta token exchange returned no access_token");
            long ttl = n.path("expires_in").asLong(expiresInSeconds);
            return new OAuthTokenSource.Token(token, System.currentTimeMillis() + ttl * 1000L, token);
        }, SKEW_MS);
    }

    static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) return fallback;
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
