package com.cydato.pulse.security;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-session CSRF synchronizer-pattern filter for cookie-bearer clients.
 *
 * <p>Validates that mutating HTTP requests ({@code POST}, {@code PUT},
 * {@code DELETE}, {@code PATCH}) carry an {@code X-CSRF-Token} header that
 * matches the token bound to the caller's session. Bearer-authenticated
 * callers ({@code Authorization: Bearer …}) skip CSRF.
 *
 * <p>Token lifetime is fixed at 24 hours from issue. The
 * {@link #evictExpiredTokens()} sweeper runs hourly so the in-memory map
 * doesn't grow unboundedly. Callers minting tokens should bind them to a
 * stable session identifier (see {@link #generateToken(String)}).
 *
 * <p>Random source is {@link SecureRandom} with {@value #TOKEN_BYTES} bytes
 * (256 bits).
 */
public final class CsrfFilter {

    private static final Logger log = LoggerFactory.getLogger(CsrfFilter.class);
    private static final String CSRF_HEADER = "X-CSRF-Token";
    private static final int TOKEN_BYTES = 32;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final Set<String> PROTECTED_METHODS = Set.of("POST", "PUT", "DELETE", "PATCH");
    private static final Set<String> EXEMPT_PATHS = Set.of(
            "/api/auth/login",
            "/api/auth/register",
            "/api/auth/refresh",
            "/api/auth/users-exist",
            "/health");

    record TokenEntry(String token, long createdAt) {}

    private static final long TOKEN_TTL_MS = TimeUnit.HOURS.toMillis(24);
    private final ConcurrentHashMap<String, TokenEntry> sessionTokens = new ConcurrentHashMap<>();
    /** Hourly sweeper that drops tokens older than {@link #TOKEN_TTL_MS}. */
    private final ScheduledExecutorService cleanupScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "csrf-token-cleanup");
                t.setDaemon(true);
                return t;
            });

    public CsrfFilter() {
        // Sweep expired tokens every hour.
        cleanupScheduler.scheduleAtFixedRate(
                this::evictExpiredTokens, 1, 1, TimeUnit.HOURS);
    }

    /**
     * Generate a per-session CSRF token. The token is bound
     * to {@code sessionId} for {@link #TOKEN_TTL_MS}. Subsequent mutating
     * calls from the same session echo the token in the {@value #CSRF_HEADER} header.
     *
     * @param sessionId stable session identifier
     * @return Base64-encoded URL-safe random token (256 bits)
     */
    public String generateToken(String sessionId) {
        byte[] bytes = new byte[TOKEN_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Replaces any earlier token for the session, so an older token stops validating at once.
        // A null sessionId throws, since ConcurrentHashMap rejects null keys.
        sessionTokens.put(sessionId, new TokenEntry(token, System.currentTimeMillis()));
        log.debug("CSRF token generated for session {}", sessionId);
        return token;
    }

    /**
     * Validates that the request either:
     * 1. Uses a method other than POST, PUT, DELETE or PATCH, or
     * 2. Targets a path starting with an exempt prefix (login, register, refresh, users-exist, health), or
     * 3. Uses Authorization: Bearer header (bearer clients exempt), or
     * 4. Carries a valid, unexpired X-CSRF-Token header matching the session's token
     *
     * @return true if the request is valid, false if CSRF check failed
     */
    public boolean validateRequest(HttpExchange exchange, String sessionId) {
        // The method is upper-cased so that lowercase method names are still checked.
        String method = exchange.getRequestMethod().toUpperCase();

        // Safe methods don't need CSRF protection
        if (!PROTECTED_METHODS.contains(method)) {
            return true;
        }

        String path = exchange.getRequestURI().getPath();

        // Exempt paths (auth endpoints)
        if (EXEMPT_PATHS.stream().anyMatch(path::startsWith)) {
            return true;
        }

        // Bearer clients are exempt
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the exact, case-sensitive "Bearer " prefix is checked. This filter does not look at
        // the bearer value itself.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return true;
        }

        // Validate CSRF token
        String clientToken = exchange.getRequestHeaders().getFirst(CSRF_HEADER);
        if (clientToken == null || clientToken.isBlank()) {
            log.warn("CSRF validation failed: missing {} header on {} {}", CSRF_HEADER, method, path);
            return false;
        }

        TokenEntry entry = sessionTokens.get(sessionId);
        if (entry == null) {
            log.warn("CSRF validation failed: no server token for session {}", sessionId);
            return false;
        }

        // Check token expiry
        if (System.currentTimeMillis() - entry.createdAt() > TOKEN_TTL_MS) {
            sessionTokens.remove(sessionId);
            log.warn("CSRF validation failed: token expired for session {}", sessionId);
            return false;
        }

        // Constant-time comparison to prevent timing attacks
        boolean valid = constantTimeEquals(clientToken, entry.token());
        if (!valid) {
            log.warn("CSRF validation failed: token mismatch for session {} on {} {}", sessionId, method, path);
        }
        return valid;
    }

    /** Get the current CSRF token for a session. */
    public String getToken(String sessionId) {
        TokenEntry entry = sessionTokens.get(sessionId);
        return entry != null ? entry.token() : null;
    }

    /** Invalidate a session's CSRF token. */
    public void invalidateSession(String sessionId) {
        sessionTokens.remove(sessionId);
    }

    /** Number of active CSRF sessions (for monitoring). */
    public int activeSessionCount() {
        return sessionTokens.size();
    }

    /**
     * Set the CSRF token in the response headers for a given session.
     * The client should include this token on subsequent mutating requests.
     */
    public void attachTokenToResponse(HttpExchange exchange, String sessionId) {
        TokenEntry entry = sessionTokens.get(sessionId);
        if (entry != null) {
            // Nothing is set when the session has no token. An expired token is still attached
            // until it is evicted.
            exchange.getResponseHeaders().set(CSRF_HEADER, entry.token());
        }
    }

    /** Evict expired tokens (run hourly by the cleanup scheduler). */
    private void evictExpiredTokens() {
        long now = System.currentTimeMillis();
        int before = sessionTokens.size();
        sessionTokens.entrySet().removeIf(e -> now - e.getValue().createdAt() > TOKEN_TTL_MS);
        int evicted = before - sessionTokens.size();
        if (evicted > 0) {
            log.info("CSRF token cleanup: evicted {} expired tokens, {} remaining", evicted, sessionTokens.size());
        }
    }

    /** Shut down the cleanup scheduler. */
    public void shutdown() {
        // After shutdown, expired tokens are removed only when validateRequest meets them.
        cleanupScheduler.shutdownNow();
    }

    /** Constant-time string comparison to prevent timing side-channel attacks. */
    private static boolean constantTimeEquals(String a, String b) {
        // Only the length check returns early. For equal lengths every character is compared, and
        // issued tokens are always 43 characters.
        if (a.length() != b.length()) return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }
}
