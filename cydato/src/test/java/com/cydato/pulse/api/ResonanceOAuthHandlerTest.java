/*
 * Runs the provider sign-in flow end to end, with a local HTTP server in the role of the
 * provider's token endpoint. The OAuth service is configured from a map of environment-style keys
 * for a single provider. The handler saves exchanged tokens through a store callback into an
 * in-memory map, and the connectivity hooks read that map and remove entries from it. The test
 * lists providers, starts a sign-in and captures its state, and completes the callback with a
 * code. It then checks the redirect and the stored token, and replays the same state.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sign-in-with-provider flow: start, provider callback, token exchange, stored connection. */
class ResonanceOAuthHandlerTest {

    @TempDir Path tmp;
    private PulseHttpServer server;
    private HttpServer tokenEndpoint;
    private String token;
    /**
     * Keyed by plugin id. The store callback puts the saved config here and the connectivity hooks
     * read and remove it, so a plugin counts as connected exactly while it has an entry.
     */
    private final Map<String, Map<String, String>> stored = new ConcurrentHashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        // Test-only stand-in for the provider's token endpoint: answers any code exchange.
        tokenEndpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        tokenEndpoint.createContext("/token", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a form that has code=good and a code_verifier parameter receives an access
            // token. The status depends on code=good alone, so a good code without a verifier gets
            // 200 with an error body.
            byte[] body = (form.contains("code=good") && form.contains("code_verifier=")
                    ? "{\"access_token\":\"tok-123\"}" : "{\"error\":\"invalid_grant\"}").getBytes();
            ex.sendResponseHeaders(form.contains("code=good") ? 200 : 400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        tokenEndpoint.start();

        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.ADMIN), "now", true));
        server = new PulseHttpServer(0, jwt);
        // The token URL points at the local endpoint's port, so the code exchange never leaves the
        // machine.
        ResonanceOAuthService service = new ResonanceOAuthService(Map.of(
                "RESONANCE_OAUTH_LINKEDIN_CLIENT_ID", "cid",
                "RESONANCE_OAUTH_LINKEDIN_CLIENT_SECRET", "secret",
                "RESONANCE_OAUTH_LINKEDIN_TOKEN_URL",
                "http://localhost:" + tokenEndpoint.getAddress().getPort() + "/token"),
                "http://localhost:8080");
        new ResonanceOAuthHandler(service,
                (org, plugin, config) -> { stored.put(plugin, config); return true; },
                new ResonanceOAuthHandler.Connectivity() {
                    public boolean isConnected(String orgId, String pluginId) { return stored.containsKey(pluginId); }
                    public void disconnect(String orgId, String pluginId) { stored.remove(pluginId); }
                }, "/settings").registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
        tokenEndpoint.stop(0);
    }

    private HttpResponse<String> get(String path, boolean auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (auth) b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signInStoresTheExchangedTokenOnTheProvidersPlugin() throws Exception {
        assertTrue(get("/api/resonance/oauth/providers", true).body()
                .contains("\"provider\":\"linkedin\",\"pluginId\":\"linkedin\",\"configured\":true"));
        // The service map has no keys for this provider, so starting a sign-in for it is refused
        // with 400.
        assertEquals(400, get("/api/resonance/oauth/twitter/start", true).statusCode());

        String start = get("/api/resonance/oauth/linkedin/start", true).body();
        // The start response carries an authorization URL. The state value is cut out of it up to
        // the next ampersand or quote.
        Matcher m = Pattern.compile("state=([^&\"]+)").matcher(start);
        assertTrue(m.find(), start);
        String state = m.group(1);

        // The callback is sent without the bearer token and still succeeds, because the state ties
        // it to the sign-in that was started.
        HttpResponse<String> cb = get("/api/resonance/oauth/linkedin/callback?code=good&state=" + state, false);
        assertEquals(302, cb.statusCode());
        assertEquals("/settings?provider=linkedin&connected=1", cb.headers().firstValue("Location").orElseThrow());
        assertEquals("tok-123", stored.get("linkedin").get("accessToken"));

        // A state is single-use.
        HttpResponse<String> replay = get("/api/resonance/oauth/linkedin/callback?code=good&state=" + state, false);
        // The second use of the same state ends in the exchange_failed redirect instead of
        // producing a new token.
        assertTrue(replay.headers().firstValue("Location").orElseThrow().endsWith("error=exchange_failed"));
    }
}
