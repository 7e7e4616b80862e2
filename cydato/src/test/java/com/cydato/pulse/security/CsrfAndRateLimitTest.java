/*
 * Starts a real HTTP server on an ephemeral port with a CSRF filter and a small rate limiter.
 * Requests then show that cookie sessions need a current CSRF token on writes, that bearer callers
 * do not, and that anonymous callers hit limits. A second test checks the role-based per-user
 * buckets directly on the limiter, without a server.
 */
package com.cydato.pulse.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.api.PulseHttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsrfAndRateLimitTest {

    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set only after start, because the port is known only once the server is listening.
     */
    private String base;

    @Test
    void cookieSessionsNeedTheirCsrfTokenAndAnonymousCallersAreThrottledPerIp() throws Exception {
        JwtService jwt = new JwtService(dir.resolve("jwt.secret"), 15, 7);
        // Port 0 lets the system pick a free port, which getPort reads back.
        PulseHttpServer server = new PulseHttpServer(0, jwt);
        CsrfFilter csrf = new CsrfFilter();
        server.setCsrfFilter(csrf);
        // The limits seen below line up with these arguments: two anonymous login posts pass
        // before a 429, and three other anonymous requests pass before a 429.
        server.setRateLimiter(new RateLimiter(2, 3));
        server.addRoute("/api/things", ex -> PulseHttpServer.sendJsonResponse(ex, 200, Map.of("ok", true)));
        server.addRoute("/api/auth/login", ex -> PulseHttpServer.sendJsonResponse(ex, 200, Map.of("ok", true)));
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        try {
            String token = jwt.generateAccessToken(new PulseUser("u1", "ann", "h",
                    EnumSet.of(PulseUser.PulseRole.MEMBER), "now", true), "org-1", "Org");
            String cookie = "pulse_session=" + token;
            // A cookie session may GET without a token, but a POST without X-CSRF-Token answers
            // 403.
            assertEquals(200, call("GET", "/api/things", "Cookie", cookie));
            assertEquals(403, call("POST", "/api/things", "Cookie", cookie));
            String issued = csrf.generateToken("u1");
            assertEquals(200, call("POST", "/api/things", "Cookie", cookie, "X-CSRF-Token", issued));
            // Issuing another token for the same user makes the earlier one stop working, so its
            // reuse answers 403.
            csrf.generateToken("u1");
            assertEquals(403, call("POST", "/api/things", "Cookie", cookie, "X-CSRF-Token", issued));
            // A bearer Authorization header passes the write without any CSRF token.
            assertEquals(200, call("POST", "/api/things", "Authorization", "Bearer " + token));

            assertEquals(200, call("POST", "/api/auth/login"));
            assertEquals(200, call("POST", "/api/auth/login"));
            assertEquals(429, call("POST", "/api/auth/login"));
            for (int i = 0; i < 3; i++) assertEquals(200, call("GET", "/api/things"));
            assertEquals(429, call("GET", "/api/things"));
        } finally {
            server.stop();
            // Stopped in finally, so a failed assertion still frees the port and the filter's
            // resources.
            csrf.shutdown();
        }
    }

    @Test
    void userBucketsFollowTheRoleAndSpareReads() {
        RateLimiter limiter = new RateLimiter();
        // A default limiter gives a VIEWER 30 writes; the DELETE that follows is refused, yet a
        // GET still passes, so reads are not charged to that bucket.
        for (int i = 0; i < 30; i++) assertTrue(limiter.tryAcquire("POST", "viewer", PulseUser.PulseRole.VIEWER));
        assertFalse(limiter.tryAcquire("DELETE", "viewer", PulseUser.PulseRole.VIEWER));
        assertTrue(limiter.tryAcquire("GET", "viewer", PulseUser.PulseRole.VIEWER));
        assertEquals(0, limiter.snapshot("viewer", PulseUser.PulseRole.VIEWER).remaining());
        // An ADMIN who has not been charged yet reports a remaining count of 120.
        assertEquals(120, limiter.snapshot("admin", PulseUser.PulseRole.ADMIN).remaining());
    }

    /**
     * headers alternates name and value, so every call passes an even count; the request has no
     * body, and the response body is discarded so that only the status is returned.
     */
    private int call(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0) b.headers(headers);
        return http.send(b.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
