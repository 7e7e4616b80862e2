/*
 * Serves the HTTP side of the provider sign-in flow. The listing route reports, for the caller's
 * org, whether each provider is configured and whether its plugin is connected. The prefix route
 * splits the path into a provider and an action, then dispatches to start, callback or disconnect.
 * Start asks the service for an authorize URL tied to the current org. The callback carries no
 * user, so the org, plugin and token come from the service's exchange of code and state; the sink
 * stores the token and the browser is sent back to the app with a 302.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP endpoints for the one-click <b>sign-in with &lt;provider&gt;</b> flow.
 *
 * <pre>
 *   GET    /api/resonance/oauth/providers            → list providers + connection status
 *   GET    /api/resonance/oauth/{provider}/start     → { authorizeUrl } (sign-in URL)
 *   GET    /api/resonance/oauth/{provider}/callback  → provider redirects here; we store the
 *                                                      token then 302 back to the app
 *   DELETE /api/resonance/oauth/{provider}           → disconnect
 * </pre>
 *
 * {@code /start}, {@code /providers} and the disconnect require an authenticated
 * user. The {@code /callback} is hit by the provider's redirect (no JWT), so the
 * org comes from the token exchange of the OAuth state instead of the request.
 *
 * <p>The token is stored by a {@link TokenSink}; connectivity is read/cleared
 * via {@link Connectivity}.
 */
public final class ResonanceOAuthHandler {

    private static final Logger log = LoggerFactory.getLogger(ResonanceOAuthHandler.class);

    /**
     * handleItem strips this prefix, so the remainder names the provider and an optional action
     * after the first slash.
     */
    private static final String PREFIX = "/api/resonance/oauth/";

    private final ResonanceOAuthService service;
    private final TokenSink sink;
    private final Connectivity connectivity;
    private final String appRedirectPath;

    public ResonanceOAuthHandler(ResonanceOAuthService service, TokenSink sink,
                                 Connectivity connectivity, String appRedirectPath) {
        this.service = service;
        this.sink = sink;
        this.connectivity = connectivity;
        // A null or blank path falls back to the connections settings page; every callback
        // redirect appends its query string to this value.
        this.appRedirectPath = appRedirectPath == null || appRedirectPath.isBlank()
                ? "/settings/connections" : appRedirectPath;
    }

    /** Wires the routes onto the Pulse HTTP server. */
    public void registerRoutes(PulseHttpServer server) {
        // handleItem would read "providers" after the prefix as a provider id, so the listing gets
        // its own exact path.
        server.addRoute("/api/resonance/oauth/providers", this::handleProviders);
        server.addRoute(PREFIX, this::handleItem);
    }

    void handleProviders(HttpExchange exchange) throws IOException {
        // Authentication is checked before the method, so an anonymous request with a wrong method
        // gets 401, not 405.
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Connection status is per org: the request's org context, or the default when none is
        // set.
        String orgId = OrgContext.currentOrDefault();
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ResonanceOAuthService.providerIds()) {
            // orElseThrow relies on every id from providerIds() resolving through provider().
            ResonanceOAuthService.Provider p = ResonanceOAuthService.provider(id).orElseThrow();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("provider", id);
            row.put("pluginId", p.pluginId());
            row.put("configured", service.isConfigured(id));
            row.put("connected", connectivity.isConnected(orgId, p.pluginId()));
            row.put("redirectUri", service.redirectUri(id));
            out.add(row);
        }
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("providers", out));
    }

    void handleItem(HttpExchange exchange) throws IOException {
        // For example, "/api/resonance/oauth/acme/start" gives provider "acme" and action "start",
        // and "/api/resonance/oauth/acme" gives action "". A deeper path such as "acme/callback/x"
        // yields action "callback/x", which matches no branch and gets 405.
        String tail = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String provider = tail;
        String action = "";
        int slash = tail.indexOf('/');
        if (slash >= 0) {
            provider = tail.substring(0, slash);
            action = tail.substring(slash + 1);
        }
        // The provider is validated before the method, so an unknown provider gets 404 even with a
        // bad method. Every handler below can therefore assume provider() resolves.
        if (provider.isBlank() || ResonanceOAuthService.provider(provider).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown provider"));
            return;
        }
        String method = exchange.getRequestMethod();
        // Only start and disconnect check the user themselves; the callback is reached without a
        // JWT.
        if ("GET".equalsIgnoreCase(method) && action.equals("start")) {
            handleStart(exchange, provider);
        } else if ("GET".equalsIgnoreCase(method) && action.equals("callback")) {
            handleCallback(exchange, provider);
        } else if ("DELETE".equalsIgnoreCase(method) && action.isEmpty()) {
            handleDisconnect(exchange, provider);
        } else {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    // ── GET /{provider}/start → { authorizeUrl }
    private void handleStart(HttpExchange exchange, String provider) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // An unconfigured provider is rejected before any URL is built.
        if (!service.isConfigured(provider)) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", "This provider isn't configured yet. Ask your operator to add the "
                            + "" + provider + " app credentials."));
            return;
        }
        try {
            // Any RuntimeException from building the URL is returned to the caller as a 400
            // carrying its message.
            String url = service.authorizeUrl(provider, OrgContext.currentOrDefault());
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("authorizeUrl", url));
        } catch (RuntimeException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        }
    }

    // ── GET /{provider}/callback → exchange + store, then 302 back to the app
    private void handleCallback(HttpExchange exchange, String provider) throws IOException {
        Map<String, String> q = queryParams(exchange);
        String error = q.get("error");
        // An error reported by the provider is URL-encoded and passed through to the app rather
        // than answered with JSON, since the client is a browser being redirected.
        if (error != null && !error.isBlank()) {
            redirect(exchange, appRedirectPath + "?provider=" + provider + "&error=" + enc(error));
            return;
        }
        String code = q.get("code");
        String state = q.get("state");
        if (code == null || code.isBlank() || state == null || state.isBlank()) {
            redirect(exchange, appRedirectPath + "?provider=" + provider + "&error=missing_code_or_state");
            return;
        }
        try {
            // The org here comes from the exchange result tied to the state, never from
            // OrgContext, which the redirect request cannot carry.
            ResonanceOAuthService.TokenResult t = service.exchange(provider, code, state);
            Map<String, String> config = new LinkedHashMap<>();
            // The config holds one entry, keyed by whatever config key the exchange result names.
            config.put(t.tokenConfigKey(), t.accessToken());
            // The sink's boolean becomes connected=1 or connected=0. A failure in either the
            // exchange or the store lands in the catch below and redirects with exchange_failed.
            boolean connected = sink.store(t.orgId(), t.pluginId(), config);
            redirect(exchange, appRedirectPath + "?provider=" + provider
                    + (connected ? "&connected=1" : "&connected=0"));
        } catch (Exception e) {
            // Only the exception's string form is logged, not the code or state.
            log.warn("OAuth callback failed for {}: {}", provider, e.toString());
            redirect(exchange, appRedirectPath + "?provider=" + provider + "&error=exchange_failed");
        }
    }

    // ── DELETE /{provider} → disconnect
    private void handleDisconnect(HttpExchange exchange, String provider) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // handleItem already validated the provider, so this orElseThrow does not fire.
        String pluginId = ResonanceOAuthService.provider(provider).orElseThrow().pluginId();
        // The reply always reports connected false once disconnect returns, whatever the prior
        // state.
        connectivity.disconnect(OrgContext.currentOrDefault(), pluginId);
        PulseHttpServer.sendJsonResponse(exchange, 200,
                Map.of("provider", provider, "connected", false));
    }

    // --- helpers -----------------------------------------------------------

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        // A length of -1 sends the 302 with no body; close then ends the exchange.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static Map<String, String> queryParams(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q == null || q.isEmpty()) return out;
        // Values are URL-decoded but keys are not, and a repeated key keeps its last value. For
        // example, "a&b=1" gives {a:"", b:"1"}.
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            String v = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
            out.put(k, v);
        }
        return out;
    }

    private static String enc(String s) {
        // Null becomes an empty string, so the redirect gets "error=" rather than "error=null".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Persists a minted access token into an org's connection. */
    public interface TokenSink {
        /**
         * The returned flag becomes the connected=1/0 value in the callback redirect.
         */
        boolean store(String orgId, String pluginId, Map<String, String> config);
    }

    /** Read/clear an org+plugin connection. */
    public interface Connectivity {
        boolean isConnected(String orgId, String pluginId);
        /**
         * Called by the DELETE route for the current org and the provider's plugin id.
         */
        void disconnect(String orgId, String pluginId);
    }
}
