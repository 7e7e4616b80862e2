/*
 * Runs the OAuth 2.0 authorization-code flow with PKCE for a fixed set of providers. authorizeUrl
 * creates a random state and verifier and stores them in the instance's pending map with a
 * ten-minute expiry, then returns the provider URL carrying the S256 challenge. exchange must
 * follow with that same state: it removes the entry, posts the code and verifier to the token
 * endpoint, and returns the access token tagged with the org and plugin it belongs to. Client
 * credentials and optional endpoint overrides are read per provider from the settings map.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OAuth 2.0 authorization-code flow (with PKCE) behind the one-click "sign in with provider"
 * connections of Resonance. App credentials come from settings named
 * {@code RESONANCE_OAUTH_<PROVIDER>_CLIENT_ID} / {@code _CLIENT_SECRET}; the provider endpoints
 * may be overridden with {@code _AUTHORIZE_URL} / {@code _TOKEN_URL}.
 */
public final class ResonanceOAuthService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * 10 * 60,000 ms is 600,000 ms, or ten minutes, which is how long a state issued by
     * authorizeUrl can still be redeemed.
     */
    private static final long STATE_TTL_MS = 10 * 60_000L;

    /** A sign-in provider and the plugin whose connection its token feeds. */
    public record Provider(String id, String pluginId, String authorizeUrl, String tokenUrl,
                           String scope, String tokenConfigKey) {}

    /** The outcome of a code exchange: which org/plugin the token belongs to, and the token. */
    public record TokenResult(String orgId, String pluginId, String tokenConfigKey, String accessToken) {}

    /**
     * What authorizeUrl keeps for exchange: the provider the callback must match, the org the
     * token goes to, the PKCE verifier whose challenge was sent, and the expiry in epoch
     * milliseconds.
     */
    private record PendingState(String provider, String orgId, String verifier, long expiresAt) {}

    /**
     * Insertion order is kept, so providerIds lists providers in the order the static block
     * registers them.
     */
    private static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();

    static {
        add(new Provider("linkedin", "linkedin", "https://www.linkedin.com/oauth/v2/authorization",
                "https://www.linkedin.com/oauth/v2/accessToken", "openid profile w_member_social", "accessToken"));
        add(new Provider("twitter", "twitter", "https://twitter.com/i/oauth2/authorize",
                "https://api.twitter.com/2/oauth2/token", "tweet.read tweet.write users.read offline.access",
                "bearerToken"));
        // The provider id "google" feeds the plugin "youtube", so redirect URIs and settings keys
        // use GOOGLE while TokenResult carries youtube.
        add(new Provider("google", "youtube", "https://accounts.google.com/o/oauth2/v2/auth",
                "https://oauth2.googleapis.com/token", "https://www.googleapis.com/auth/youtube.upload",
                "accessToken"));
        add(new Provider("tiktok", "tiktok", "https://www.tiktok.com/v2/auth/authorize/",
                "https://open.tiktokapis.com/v2/oauth/token/", "user.info.basic,video.publish", "accessToken"));
        add(new Provider("facebook", "facebook", "https://www.facebook.com/v19.0/dialog/oauth",
                "https://graph.facebook.com/v19.0/oauth/access_token",
                "pages_manage_posts,pages_read_engagement", "pageAccessToken"));
        add(new Provider("instagram", "instagram", "https://www.facebook.com/v19.0/dialog/oauth",
                "https://graph.facebook.com/v19.0/oauth/access_token",
                "instagram_basic,instagram_content_publish", "accessToken"));
    }

    private static void add(Provider p) {
        PROVIDERS.put(p.id(), p);
    }

    private final Map<String, String> settings;
    private final String publicBaseUrl;
    private final HttpClient http;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by state; a concurrent map because authorize and callback requests may run on
     * different threads. Entries leave it on redemption or through purgeExpired.
     */
    private final Map<String, PendingState> pending = new ConcurrentHashMap<>();

    /**
     * @param settings      where the app credentials are looked up (e.g. {@code System.getenv()})
     * @param publicBaseUrl the externally reachable base URL of this server, for redirect URIs
     */
    public ResonanceOAuthService(Map<String, String> settings, String publicBaseUrl) {
        this.settings = settings == null ? Map.of() : settings;
        String base = publicBaseUrl == null ? "" : publicBaseUrl.trim();
        this.publicBaseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    public static List<String> providerIds() {
        return List.copyOf(PROVIDERS.keySet());
    }

    public static Optional<Provider> provider(String id) {
        return Optional.ofNullable(id == null ? null : PROVIDERS.get(id));
    }

    public boolean isConfigured(String providerId) {
        // A missing, blank or whitespace-only credential counts as unconfigured, because setting
        // trims values.
        return provider(providerId).isPresent()
                && !setting(providerId, "CLIENT_ID").isBlank()
                && !setting(providerId, "CLIENT_SECRET").isBlank();
    }

    public String redirectUri(String providerId) {
        // Both authorizeUrl and exchange send this value, so they must produce the same string;
        // providerId is inserted without encoding.
        return publicBaseUrl + "/api/resonance/oauth/" + providerId + "/callback";
    }

    /** Builds the provider sign-in URL; the state remembers {@code orgId} for the callback. */
    public String authorizeUrl(String providerId, String orgId) {
        Provider p = provider(providerId).orElseThrow(() -> new IllegalArgumentException("Unknown provider: " + providerId));
        if (!isConfigured(providerId)) throw new IllegalStateException("Provider not configured: " + providerId);
        // Expired states are cleared lazily whenever a new authorization starts, not by a timer.
        purgeExpired();
        // 24 random bytes encode to 32 base64url characters, and the 48-byte verifier to 64,
        // inside the 43–128 length PKCE allows.
        String state = randomToken(24);
        String verifier = randomToken(48);
        pending.put(state, new PendingState(providerId, orgId, verifier, System.currentTimeMillis() + STATE_TTL_MS));
        Map<String, String> q = new LinkedHashMap<>();
        // TikTok names the client id parameter client_key; the value still comes from the
        // CLIENT_ID setting.
        q.put("tiktok".equals(providerId) ? "client_key" : "client_id", setting(providerId, "CLIENT_ID"));
        q.put("response_type", "code");
        q.put("redirect_uri", redirectUri(providerId));
        q.put("scope", p.scope());
        q.put("state", state);
        q.put("code_challenge", challenge(verifier));
        q.put("code_challenge_method", "S256");
        String base = override(providerId, "AUTHORIZE_URL", p.authorizeUrl());
        // An overridden authorize URL may already carry a query string, so the parameters are
        // joined with & in that case.
        return base + (base.contains("?") ? "&" : "?") + form(q);
    }

    /** Redeems an authorization code; the state must have been issued by {@link #authorizeUrl}. */
    public TokenResult exchange(String providerId, String code, String state) throws IOException, InterruptedException {
        Provider p = provider(providerId).orElseThrow(() -> new IllegalArgumentException("Unknown provider: " + providerId));
        // Using remove rather than get consumes the state even when the checks below fail, so a
        // replayed or mismatched callback cannot reuse it.
        PendingState st = pending.remove(state);
        // The provider check stops a state issued for one provider from being redeemed through
        // another provider's callback.
        if (st == null || !st.provider().equals(providerId) || st.expiresAt() < System.currentTimeMillis()) {
            throw new IllegalStateException("Invalid or expired OAuth state");
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("grant_type", "authorization_code");
        f.put("code", code);
        f.put("redirect_uri", redirectUri(providerId));
        f.put("tiktok".equals(providerId) ? "client_key" : "client_id", setting(providerId, "CLIENT_ID"));
        f.put("client_secret", setting(providerId, "CLIENT_SECRET"));
        f.put("code_verifier", st.verifier());
        HttpRequest req = HttpRequest.newBuilder(URI.create(override(providerId, "TOKEN_URL", p.tokenUrl())))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form(f)))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status becomes an IOException that carries the status but not the response
        // body.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Token endpoint answered HTTP " + resp.statusCode());
        }
        JsonNode body = MAPPER.readTree(resp.body());
        JsonNode token = body.path("access_token");
        // Falls back to a token nested under "data" when the top-level field is absent.
        if (token.isMissingNode()) token = body.path("data").path("access_token");
        if (!token.isTextual() || token.asText().isBlank()) {
            throw new IOException("Token endpoint returned no access_token");
        }
        // The org comes from the stored state, not from anything in the callback request.
        return new TokenResult(st.orgId(), p.pluginId(), p.tokenConfigKey(), token.asText());
    }

    private String setting(String providerId, String suffix) {
        // For example, provider "twitter" with suffix "CLIENT_ID" reads
        // RESONANCE_OAUTH_TWITTER_CLIENT_ID; Locale.ROOT keeps upper-casing independent of the
        // default locale.
        String v = settings.get("RESONANCE_OAUTH_" + providerId.toUpperCase(Locale.ROOT) + "_" + suffix);
        return v == null ? "" : v.trim();
    }

    private String override(String providerId, String suffix, String fallback) {
        String v = setting(providerId, suffix);
        return v.isBlank() ? fallback : v;
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // removeIf on the values view deletes the matching entries from the map itself.
        pending.values().removeIf(s -> s.expiresAt() < now);
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String challenge(String verifier) {
        try {
            // The S256 challenge is the unpadded base64url of SHA-256 over the verifier's bytes.
            // The verifier is itself base64url, so ASCII encoding loses nothing.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!sb.isEmpty()) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
