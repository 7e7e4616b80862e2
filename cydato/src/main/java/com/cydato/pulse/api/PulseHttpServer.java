package com.cydato.pulse.api;

import com.cydato.pulse.security.CsrfFilter;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.RateLimiter;
import com.cydato.pulse.security.TokenRevocationStore;
import com.cydato.pulse.security.quota.QuotaDimension;
import com.cydato.pulse.security.quota.QuotaService;
import com.cydato.pulse.security.rbac.PermissionEnforcer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Pulse HTTP server: hosts every API route on the JDK's {@link HttpServer}.
 *
 * <p>Routes are registered by path with {@link #addRoute}. A request goes to the route whose
 * path equals the request path, else to the longest registered path that prefixes it (so a
 * route ending in "/" serves its whole subtree). Each request's caller is read from its
 * {@code Authorization: Bearer} access token (or the SSO session cookie) through {@link JwtService} and is available to the
 * handler via {@link #currentUser()}, and its org claim becomes the request's {@link OrgContext};
 * a request without a valid token runs with no user, and each handler decides whether it answers
 * unauthenticated callers.
 */
public class PulseHttpServer {

    private static final Logger log = LoggerFactory.getLogger(PulseHttpServer.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    /** The caller of the request running on this thread (null when unauthenticated). */
    private static final ThreadLocal<JwtClaims> CURRENT_USER = new ThreadLocal<>();

    /** The cookie the SSO sign-in handlers store the access token in. */
    private static final String SESSION_COOKIE = "pulse_session";

    private final HttpServer server;
    private final JwtService jwtService;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private volatile PermissionEnforcer permissionEnforcer;
    private volatile QuotaService quotaService;
    private volatile TokenRevocationStore tokenRevocationStore;
    private volatile com.cydato.pulse.persistence.stores.PairedDeviceStore pairedDeviceStore;
    private volatile RateLimiter rateLimiter;
    private volatile CsrfFilter csrfFilter;

    public PulseHttpServer(int port, JwtService jwtService) throws IOException {
        this.jwtService = jwtService;
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        this.server.createContext("/", this::dispatch);
        this.server.setExecutor(executor);
    }

    public void setPermissionEnforcer(PermissionEnforcer permissionEnforcer) {
        this.permissionEnforcer = permissionEnforcer;
    }

    public PermissionEnforcer permissionEnforcer() {
        return permissionEnforcer;
    }

    public void setQuotaService(QuotaService quotaService) {
        this.quotaService = quotaService;
    }

    public void setTokenRevocationStore(TokenRevocationStore tokenRevocationStore) {
        this.tokenRevocationStore = tokenRevocationStore;
    }

    /** Tokens of paired devices pass only while their device is active (not revoked). */
    public void setPairedDeviceStore(com.cydato.pulse.persistence.stores.PairedDeviceStore pairedDeviceStore) {
        this.pairedDeviceStore = pairedDeviceStore;
    }

    public void setRateLimiter(RateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    /** The filter that also issues the CSRF tokens (AuthHandler's), so both see one session map. */
    public void setCsrfFilter(CsrfFilter csrfFilter) {
        this.csrfFilter = csrfFilter;
    }

    // ── Routing ─────────────────────────────────────────────────────────

    public void addRoute(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    public void removeRoute(String path) {
        routes.remove(path);
    }

    /** Mounts {@code handler} unless another handler already serves {@code path}. */
    public void addRouteIfAbsent(String path, HttpHandler handler) {
        routes.putIfAbsent(path, handler);
    }

    /** Removes the route only while it still runs {@code handler}. */
    public void removeRoute(String path, HttpHandler handler) {
        routes.remove(path, handler);
    }

    public void start() {
        server.start();
        log.info("Pulse HTTP server listening on port {}", getPort());
    }

    public void stop() {
        stop(0);
    }

    public void stop(int delaySeconds) {
        server.stop(delaySeconds);
        executor.shutdown();
    }

    /** The bound port (useful when constructed with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private HttpHandler findRoute(String path) {
        HttpHandler exact = routes.get(path);
        if (exact != null) return exact;
        String best = null;
        for (String route : routes.keySet()) {
            if (path.startsWith(route) && (best == null || route.length() > best.length())) {
                best = route;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            HttpHandler handler = findRoute(exchange.getRequestURI().getPath());
            if (handler == null) {
                sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
                return;
            }
            JwtClaims caller = authenticate(exchange);
            RateLimiter limiter = rateLimiter;
            if (limiter != null && !withinRateLimit(limiter, exchange, caller)) {
                exchange.getResponseHeaders().set("Retry-After", "60");
                sendJsonResponse(exchange, 429, Map.of("error", "Too many requests"));
                return;
            }
            // Cookie sessions must echo their CSRF token on mutations; bearer calls are exempt.
            CsrfFilter csrf = csrfFilter;
            if (csrf != null && caller != null && !csrf.validateRequest(exchange, caller.userId())) {
                sendJsonResponse(exchange, 403, Map.of("error", "CSRF token missing or invalid"));
                return;
            }
            CURRENT_USER.set(caller);
            // The org scope of every store call in this request comes from the token's org claim.
            if (caller != null && caller.orgId() != null && !caller.orgId().isBlank()) {
                OrgContext.set(caller.orgId());
            }
            handler.handle(exchange);
        } catch (Exception e) {
            log.error("Request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            if (exchange.getResponseCode() == -1) {
                try {
                    sendJsonResponse(exchange, 500, Map.of("error", "Internal server error"));
                } catch (IOException ignored) {
                    // client gone
                }
            }
        } finally {
            CURRENT_USER.remove();
            OrgContext.clear();
            exchange.close();
        }
    }

    /**
     * Login attempts are limited per client address, other anonymous calls per address too, and
     * authenticated mutations per user by role.
     */
    private static boolean withinRateLimit(RateLimiter limiter, HttpExchange exchange, JwtClaims caller) {
        String ip = exchange.getRemoteAddress() == null ? "unknown"
                : exchange.getRemoteAddress().getAddress().getHostAddress();
        if (exchange.getRequestURI().getPath().startsWith("/api/auth/login")) {
            return limiter.tryAcquireForLogin(ip);
        }
        if (caller == null || caller.userId() == null) {
            return limiter.tryAcquireForIp(ip);
        }
        Set<PulseUser.PulseRole> roles = caller.roles() == null ? Set.of() : caller.roles();
        PulseUser.PulseRole role = roles.contains(PulseUser.PulseRole.ADMIN) ? PulseUser.PulseRole.ADMIN
                : roles.contains(PulseUser.PulseRole.MEMBER) ? PulseUser.PulseRole.MEMBER
                : PulseUser.PulseRole.VIEWER;
        return limiter.tryAcquire(exchange.getRequestMethod(), caller.userId(), role);
    }

    /** The access token of a request: its bearer header, else the SSO {@code pulse_session} cookie. */
    private static String accessToken(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return header.substring(7).trim();
        }
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String c = cookie.trim();
                if (c.startsWith(SESSION_COOKIE + "=")) return c.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return null;
    }

    private JwtClaims authenticate(HttpExchange exchange) {
        String token = accessToken(exchange);
        if (jwtService == null || token == null || token.isEmpty()) {
            return null;
        }
        try {
            JwtClaims claims = jwtService.validateAccessToken(token);
            TokenRevocationStore revocations = tokenRevocationStore;
            if (revocations != null) {
                String jti = jwtService.extractAccessTokenJti(token);
                if (jti != null && revocations.isRevoked(jti)) return null;
            }
            var devices = pairedDeviceStore;
            String deviceId = devices == null ? null : jwtService.extractDeviceId(token);
            if (deviceId != null && devices.findById(deviceId).filter(d -> d.isActive()).isEmpty()) return null;
            return claims;
        } catch (RuntimeException e) {
            log.debug("Rejected access token: {}", e.getMessage());
            return null;
        }
    }

    // ── Static helpers for handlers ─────────────────────────────────────

    /** The authenticated caller of the current request, or null. */
    public static JwtClaims currentUser() {
        return CURRENT_USER.get();
    }

    public static String readRequestBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void sendJsonResponse(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ── Permission and quota gates ──────────────────────────────────────
    // Each gate returns true when the request may go on; otherwise it has already answered
    // (401, 403 or 429) and returns false.

    public boolean requirePermission(HttpExchange exchange, String permission, String resource) throws IOException {
        return checkPermission(exchange, permission, resource, null, true);
    }

    public boolean requirePermissionOrLegacyAdmin(HttpExchange exchange, String permission, String resource)
            throws IOException {
        return checkPermission(exchange, permission, resource,
                new PulseUser.PulseRole[] {PulseUser.PulseRole.ADMIN}, false);
    }

    public boolean requirePermissionOrLegacyRoles(HttpExchange exchange, String permission, String resource,
                                                  PulseUser.PulseRole... roles) throws IOException {
        return checkPermission(exchange, permission, resource, roles, false);
    }

    private boolean checkPermission(HttpExchange exchange, String permission, String resource,
                                    PulseUser.PulseRole[] legacyRoles, boolean allowWhenUnwired)
            throws IOException {
        JwtClaims caller = currentUser();
        if (caller == null) {
            sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return false;
        }
        PermissionEnforcer enforcer = permissionEnforcer;
        if (enforcer == null && allowWhenUnwired) {
            return true;
        }
        if (enforcer != null && caller.orgId() != null && caller.userId() != null) {
            if (enforcer.isAllowed(caller.orgId(), caller.userId(), permission)) return true;
        }
        if (legacyRoles != null && caller.roles() != null) {
            for (PulseUser.PulseRole role : legacyRoles) {
                if (caller.roles().contains(role)) return true;
            }
        }
        if (enforcer != null && caller.orgId() != null && caller.userId() != null) {
            try {
                enforcer.requireAllowed(caller.orgId(), caller.userId(), permission, resource);
            } catch (PermissionEnforcer.ForbiddenException denied) {
                // DENY audit row written by the enforcer
            }
        }
        sendJsonResponse(exchange, 403, Map.of("error", "missing_permission", "required", permission));
        return false;
    }

    public boolean requireQuotaCounter(HttpExchange exchange, QuotaDimension dimension,
                                       long currentCount, long delta) throws IOException {
        QuotaService quotas = quotaService;
        if (quotas == null) return true;
        JwtClaims caller = currentUser();
        String orgId = caller == null ? null : caller.orgId();
        if (quotas.tryReserveCounter(orgId, dimension, currentCount, delta)) return true;
        sendJsonResponse(exchange, 429, Map.of(
                "error", "quota_exceeded",
                "dimension", dimension.name(),
                "limit", quotas.limitFor(orgId, dimension),
                "current", currentCount));
        return false;
    }

    public boolean requireQuotaBucket(HttpExchange exchange, QuotaDimension dimension) throws IOException {
        QuotaService quotas = quotaService;
        if (quotas == null) return true;
        JwtClaims caller = currentUser();
        String orgId = caller == null ? null : caller.orgId();
        if (quotas.tryConsumeBucket(orgId, dimension)) return true;
        long retryAfter = quotas.retryAfterSeconds(orgId, dimension);
        exchange.getResponseHeaders().set("Retry-After", Long.toString(retryAfter));
        sendJsonResponse(exchange, 429, Map.of(
                "error", "quota_exceeded",
                "dimension", dimension.name(),
                "retryAfterSeconds", retryAfter));
        return false;
    }
}
