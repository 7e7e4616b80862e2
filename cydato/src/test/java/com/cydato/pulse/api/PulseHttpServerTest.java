/*
 * Tests the HTTP server's own behaviour with no product handlers: route matching, bearer and
 * cookie authentication, permission gates, quota limits, CSRF checks and login rate limiting.
 * Setup registers small lambda routes that report which route matched or who the current user is,
 * then starts the server on a free port. Tests that need a quota service, a CSRF filter, a rate
 * limiter or an extra route attach it to the server while it is already running. Tokens come from
 * the same JwtService the server verifies with, so only the role changes between calls.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.license.LicensePlan;
import com.cydato.pulse.security.CsrfFilter;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.RateLimiter;
import com.cydato.pulse.security.quota.CounterResolver;
import com.cydato.pulse.security.quota.QuotaDimension;
import com.cydato.pulse.security.quota.QuotaService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PulseHttpServerTest {

    @TempDir Path tmp;
    private PulseHttpServer server;
    private JwtService jwt;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        server = new PulseHttpServer(0, jwt);
        // The bare path and the same path with a trailing slash are separate routes. The slash
        // form matches deeper paths as a prefix, which lets the first test tell an exact match
        // from a prefix match.
        server.addRoute("/api/x", ex -> PulseHttpServer.sendJsonResponse(ex, 200, Map.of("route", "exact")));
        server.addRoute("/api/x/", ex -> PulseHttpServer.sendJsonResponse(ex, 200, Map.of("route", "prefix")));
        server.addRoute("/api/whoami", ex -> {
            // currentUser is null when the request had no usable token. A malformed one such as
            // not-a-jwt also yields null, so whoami answers none.
            JwtClaims u = PulseHttpServer.currentUser();
            PulseHttpServer.sendJsonResponse(ex, 200, Map.of("user", u == null ? "none" : u.username()));
        });
        server.addRoute("/api/admin", ex -> {
            // When the gate returns false this handler sends nothing, so the 401 and 403 that the
            // test sees come from the gate itself.
            if (server.requirePermissionOrLegacyAdmin(ex, "org.admin", "admin")) {
                PulseHttpServer.sendJsonResponse(ex, 200, Map.of("ok", true));
            }
        });
        // This route lets the first test check that an exception thrown by a handler reaches the
        // client as status 500.
        server.addRoute("/api/boom", ex -> { throw new IllegalStateException("boom"); });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (token != null) b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String token(PulseUser.PulseRole role) {
        return jwt.generateAccessToken(new PulseUser("u1", "alice", "x", EnumSet.of(role), "now", true));
    }

    @Test
    void routesExactThenLongestPrefixAndAnswers404Or500() throws Exception {
        assertTrue(get("/api/x", null).body().contains("exact"));
        assertTrue(get("/api/x/42/detail", null).body().contains("prefix"));
        assertEquals(404, get("/api/nothing", null).statusCode());
        assertEquals(500, get("/api/boom", null).statusCode());
        // Once the prefix route is removed, /api/x/42 is answered by the exact /api/x route, so a
        // path under a registered route still falls back to it.
        server.removeRoute("/api/x/");
        assertTrue(get("/api/x/42", null).body().contains("exact"));
    }

    @Test
    void bearerTokenBecomesTheCurrentUser() throws Exception {
        assertTrue(get("/api/whoami", token(PulseUser.PulseRole.MEMBER)).body().contains("alice"));
        assertTrue(get("/api/whoami", null).body().contains("none"));
        assertTrue(get("/api/whoami", "not-a-jwt").body().contains("none"));
    }

    @Test
    void permissionGateAnswers401And403AndLetsAdminsThrough() throws Exception {
        assertEquals(401, get("/api/admin", null).statusCode());
        assertEquals(403, get("/api/admin", token(PulseUser.PulseRole.VIEWER)).statusCode());
        assertEquals(200, get("/api/admin", token(PulseUser.PulseRole.ADMIN)).statusCode());
    }

    @Test
    void hardQuotaBreachAnswers429() throws Exception {
        server.setQuotaService(new QuotaService(DriverManager.getConnection("jdbc:h2:mem:quota-test;DB_CLOSE_DELAY=-1"),
                () -> LicensePlan.FREE, null, new CounterResolver(), null));
        server.addRoute("/api/upload", ex -> {
            // With the FREE plan, a counter of Long.MAX_VALUE / 2 is far past the limit. The
            // request is refused with 429, and the response body names STORAGE_BYTES.
            if (server.requireQuotaCounter(ex, QuotaDimension.STORAGE_BYTES, Long.MAX_VALUE / 2, 1L)) {
                PulseHttpServer.sendJsonResponse(ex, 200, Map.of("ok", true));
            }
        });
        HttpResponse<String> r = get("/api/upload", token(PulseUser.PulseRole.ADMIN));
        assertEquals(429, r.statusCode());
        assertTrue(r.body().contains("STORAGE_BYTES"));
    }

    @Test
    void cookieSessionsNeedTheirCsrfTokenOnMutationsAndLoginsAreRateLimited() throws Exception {
        CsrfFilter csrf = new CsrfFilter();
        server.setCsrfFilter(csrf);
        // With this limiter, the third login request in a row gets 429. The whoami requests sent
        // earlier do not use up the allowance.
        server.setRateLimiter(new RateLimiter(2, 100));
        server.addRoute("/api/auth/login", ex -> PulseHttpServer.sendJsonResponse(ex, 200, Map.of()));
        // The session cookie carries the same JWT a bearer header would. A GET with only the
        // cookie is accepted, but a POST is refused with 403 until it carries an X-CSRF-Token
        // header.
        String cookie = "pulse_session=" + token(PulseUser.PulseRole.MEMBER);
        URI whoami = URI.create("http://localhost:" + server.getPort() + "/api/whoami");

        HttpRequest.Builder post = HttpRequest.newBuilder(whoami).header("Cookie", cookie)
                .POST(HttpRequest.BodyPublishers.noBody());
        assertTrue(http.send(HttpRequest.newBuilder(whoami).header("Cookie", cookie).build(),
                HttpResponse.BodyHandlers.ofString()).body().contains("alice"));
        assertEquals(403, http.send(post.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // The CSRF token is generated for the user id inside the JWT, u1, not for the username.
        String csrfToken = csrf.generateToken("u1");
        assertEquals(200, http.send(post.header("X-CSRF-Token", csrfToken).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        assertEquals(200, get("/api/auth/login", null).statusCode());
        assertEquals(200, get("/api/auth/login", null).statusCode());
        assertEquals(429, get("/api/auth/login", null).statusCode());
    }
}
