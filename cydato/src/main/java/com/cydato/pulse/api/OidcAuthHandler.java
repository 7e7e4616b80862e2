package com.cydato.pulse.api;

import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.sso.oidc.OidcLoginFlow;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP front-end for {@link OidcLoginFlow}. Two endpoints:
 *
 * <ul>
 *   <li>{@code GET /api/auth/sso/oidc/login?org=<orgId>&returnTo=<path>} -
 *       start an OIDC authorization-code login for the given organization;
 *       responds with {@code 302 Found} directing the user's browser to the
 *       IdP.</li>
 *   <li>{@code GET /api/auth/sso/oidc/callback?code=...&state=...} - IdP
 *       redirect target after authentication. Completes the login through
 *       the flow, mints a Pulse JWT, sets the {@code pulse_session} cookie,
 *       audits {@code SSO_LOGIN_SUCCESS}, and responds with
 *       {@code 303 See Other} redirecting the browser to {@code returnTo}.</li>
 * </ul>
 *
 * <p>{@code returnTo} is restricted to a same-origin path (must start with
 * a single {@code "/"} and must not contain a backslash) so the SSO start
 * URL can't be used as an open redirector.</p>
 */
public final class OidcAuthHandler {

    private static final Logger log = LoggerFactory.getLogger(OidcAuthHandler.class);

    private final OidcLoginFlow flow;
    private final JwtService jwt;
    private final OrganizationStore orgs;
    private final AuditStore audit;

    /**
     * License gate. Null = no gating. Wired via setter.
     */
    private volatile FeatureGate featureGate;

    /**
     * All four collaborators are required. A null argument fails here with a NullPointerException
     * naming the parameter, so the handlers never check them again.
     */
    public OidcAuthHandler(OidcLoginFlow flow, JwtService jwt,
                           OrganizationStore orgs, AuditStore audit) {
        this.flow = Objects.requireNonNull(flow, "flow");
        this.jwt = Objects.requireNonNull(jwt, "jwt");
        this.orgs = Objects.requireNonNull(orgs, "orgs");
        this.audit = Objects.requireNonNull(audit, "audit");
    }

    /**
     * Wire the license feature gate. Once set, every login / callback
     * request is gated on the SSO feature being licensed — refused
     * requests get a 402 + structured upgrade payload before the OIDC
     * dance starts.
     */
    public void setFeatureGate(FeatureGate featureGate) {
        // This may be called after routes are registered, and the volatile field lets request
        // threads see a later change. Passing null turns gating off again.
        this.featureGate = featureGate;
    }

    /**
     * Verify the SSO feature is currently licensed. Returns {@code true}
     * when the request may proceed; on a {@code false} return the handler
     * has already written a 402 response and audited the refusal.
     */
    private boolean enforceLicenseGate(HttpExchange exchange, String stage) throws IOException {
        // The volatile field is read once, so the null check and the call always use the same gate
        // even if the setter runs at the same moment.
        FeatureGate fg = this.featureGate;
        if (fg == null) return true; // unwired path
        try {
            fg.requireSso();
            return true;
        } catch (FeatureGate.FeatureLockedException fle) {
            // The refusal is audited with no user id, since nobody is authenticated yet. The stage
            // value tells a refused login from a refused callback.
            audit.record(null, "SSO_LOGIN_FAILED",
                    "oidc:" + stage, false,
                    "reason=license_required feature=" + fle.feature().name());
            Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("error", "license_required");
            body.put("feature", fle.feature().name());
            body.put("required_tier", "ENTERPRISE");
            body.put("upgrade_url", "https://vendor.example/pricing?feature=" + fle.feature().name());
            body.put("message", fle.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 402, body);
            return false;
        }
    }

    /** Wire {@code /api/auth/sso/oidc/login} and {@code /oidc/callback} into the given server. */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/auth/sso/oidc/login", this::handleLogin);
        server.addRoute("/api/auth/sso/oidc/callback", this::handleCallback);
    }

    // ===== GET /api/auth/sso/oidc/login =====

    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // The gate runs before any parameter is read, so an unlicensed install answers 402 even to
        // malformed requests.
        if (!enforceLicenseGate(exchange, "oidc_login_begin")) return;
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String orgId = params.get("org");
        // "/" is used only when the parameter is absent. "returnTo=" arrives as an empty string,
        // which isSafeReturnTo accepts, and it is passed to the flow unchanged.
        String returnTo = params.getOrDefault("returnTo", "/");
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (orgId == null || orgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required parameter: org"));
            return;
        }
        if (!isSafeReturnTo(returnTo)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "returnTo must be a relative path beginning with '/'"));
            return;
        }
        try {
            OidcLoginFlow.LoginRedirect redirect = flow.beginLogin(orgId, returnTo, userAgent);
            exchange.getResponseHeaders().set("Location", redirect.authorizationUrl().toString());
            // A length of -1 tells HttpExchange there is no response body. The 302 sends the
            // browser to the IdP.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
            exchange.close();
            // Success is audited only after the redirect is sent and the exchange closed. The user
            // agent is cut to 60 characters.
            audit.record(null, "SSO_LOGIN_BEGIN", "org:" + orgId, true, "ua=" + abbreviate(userAgent));
        } catch (OidcLoginFlow.SsoConfigException e) {
            log.warn("OIDC login config error for org {}: {}", orgId, e.getMessage());
            audit.record(null, "SSO_LOGIN_FAILED", "org:" + orgId, false,
                    "stage=begin reason=" + e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            log.error("OIDC login unexpected failure for org {}: {}", orgId, e.toString(), e);
            audit.record(null, "SSO_LOGIN_FAILED", "org:" + orgId, false, "stage=begin reason=internal");
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal SSO error"));
        }
    }

    // ===== GET /api/auth/sso/oidc/callback =====

    private void handleCallback(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (!enforceLicenseGate(exchange, "oidc_callback")) return;
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        // The error check comes before code and state are read, so a callback carrying an error is
        // never completed, even if it also carries a code.
        if (params.containsKey("error")) {
            // IdP surfaced an error (access_denied, etc.): log, audit and
            // report it back to the caller.
            String err = params.get("error");
            String desc = params.getOrDefault("error_description", "");
            log.warn("IdP rejected the auth dance: error={} description={}", err, desc);
            audit.record(null, "SSO_LOGIN_FAILED", "callback", false,
                    "idp_error=" + err + " desc=" + desc);
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "IdP returned error: " + err, "description", desc));
            return;
        }
        String code = params.get("code");
        String state = params.get("state");
        try {
            OidcLoginFlow.CompletedLogin out = flow.completeLogin(code, state);
            // An organization that no longer resolves gives a null name, which is passed to the
            // token as is.
            String orgName = orgs.findById(out.orgId()).map(o -> o.name()).orElse(null);
            String token = jwt.generateAccessToken(out.user(), out.orgId(), orgName);
            // Set the session cookie (Secure + HttpOnly + SameSite=Lax).
            String cookie = "pulse_session=" + token
                    + "; Path=/; HttpOnly; Secure; SameSite=Lax"
                    + "; Max-Age=" + 86400;
            // Max-Age 86400 keeps the cookie for 24 hours. Using add rather than set keeps any
            // other Set-Cookie header already on the response.
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
            // A null returnTo from the flow falls back to the site root.
            String redirectTo = out.returnTo() == null ? "/" : out.returnTo();
            exchange.getResponseHeaders().set("Location", redirectTo);
            // 303 makes the browser follow the Location with a GET.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_SEE_OTHER, -1);
            exchange.close();
            audit.record(out.user().id(), "SSO_LOGIN_SUCCESS",
                    "org:" + out.orgId(), true, "user:" + out.user().username());
        } catch (OidcLoginFlow.InvalidCallbackException e) {
            log.warn("OIDC callback invalid: {}", e.getMessage());
            audit.record(null, "SSO_LOGIN_FAILED", "callback", false, "reason=" + e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        } catch (OidcLoginFlow.SsoConfigException e) {
            log.warn("OIDC config error in callback: {}", e.getMessage());
            audit.record(null, "SSO_LOGIN_FAILED", "callback", false, "stage=callback reason=" + e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        } catch (RuntimeException e) {
            log.error("OIDC callback unexpected failure: {}", e.toString(), e);
            audit.record(null, "SSO_LOGIN_FAILED", "callback", false, "stage=callback reason=internal");
            PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Internal SSO error"));
        }
    }

    // ===== Helpers =====

    /**
     * Reject obvious open-redirect attempts. Must be a same-origin path
     * starting with a single {@code '/'} (so {@code "//evil.com/..."} and
     * {@code "https://evil.com/..."} and {@code "javascript:..."} are all
     * refused).
     *
     * @param s candidate
     * @return true if safe to use as a Location
     */
    static boolean isSafeReturnTo(String s) {
        // Null or empty is accepted rather than refused. Example: "/dash" passes, while "//x.com",
        // "/\x.com" and "dash" fail.
        if (s == null || s.isEmpty()) return true;
        if (!s.startsWith("/")) return false;
        if (s.startsWith("//")) return false;
        // Reject backslashes, which some browsers treat like '/'.
        if (s.contains("\\")) return false;
        // Reject control characters, which browsers may strip before resolving the Location.
        if (s.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) return false;
        return true;
    }

    /**
     * Parse a raw query string ({@code "a=1&b=2"}) into a String-keyed map,
     * URL-decoding keys and values as UTF-8. Pairs without a key or without
     * {@code '='} are skipped.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return out;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // eq <= 0 drops both "=x" (empty key) and "flag" (no '='). Example:
            // "a=1&=x&flag&c=%2F+b" gives {a=1, c=/ b}. A repeated key keeps its last value but
            // stays in its first position.
            if (eq <= 0) continue;
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // escape such as "%zz".
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }

    private static String abbreviate(String s) {
        if (s == null) return "";
        // Example: a 100-character value becomes its first 60 characters plus an ellipsis, 61
        // characters in all.
        return s.length() <= 60 ? s : s.substring(0, 60) + "…";
    }
}
