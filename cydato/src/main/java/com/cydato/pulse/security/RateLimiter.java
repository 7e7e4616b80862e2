package com.cydato.pulse.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role-aware token-bucket rate limiter for global API endpoints.
 *
 * Each authenticated user gets their own token bucket keyed by userId.
 * The bucket capacity depends on the user's role:
 *   ADMIN  → 120 requests/min
 *   MEMBER →  60 requests/min
 *   VIEWER →  30 requests/min
 *
 * Login requests are rate-limited by IP address:
 *   10 login attempts/min per IP (default)
 *
 * General (non-login) requests have a higher per-IP limit:
 *   120 requests/min per IP (default)
 */
public class RateLimiter {

    private static final Logger log = LoggerFactory.getLogger(RateLimiter.class);

    /**
     * These counts are both the bucket capacity and the tokens refilled per minute.
     */
    private static final Map<PulseUser.PulseRole, Integer> RATE_LIMITS = Map.of(
            PulseUser.PulseRole.ADMIN, 120,
            PulseUser.PulseRole.MEMBER, 60,
            PulseUser.PulseRole.VIEWER, 30
    );

    private static final int DEFAULT_IP_LOGIN_LIMIT = 10;
    private static final int DEFAULT_IP_GENERAL_LIMIT = 120;

    private final ConcurrentHashMap<String, TokenBucket> userBuckets = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TokenBucket> ipBuckets = new ConcurrentHashMap<>();

    private final int ipLoginLimit;
    private final int ipGeneralLimit;

    public RateLimiter() {
        this(DEFAULT_IP_LOGIN_LIMIT, DEFAULT_IP_GENERAL_LIMIT);
    }

    public RateLimiter(int ipLoginLimit, int ipGeneralLimit) {
        this.ipLoginLimit = ipLoginLimit;
        this.ipGeneralLimit = ipGeneralLimit;
    }

    /**
     * Try to acquire a token for an authenticated user.
     * Returns true if allowed, false if the user has exceeded their rate limit.
     */
    public boolean tryAcquire(String userId, PulseUser.PulseRole role) {
        // The fallback of 30 applies only to a role absent from RATE_LIMITS. All three current
        // roles are present.
        int maxTokens = RATE_LIMITS.getOrDefault(role, 30);
        // A user's capacity is fixed when the bucket is first created. A later call with a
        // different role reuses the old bucket and its original capacity.
        TokenBucket bucket = userBuckets.computeIfAbsent(userId, k -> new TokenBucket(maxTokens));
        return bucket.tryConsume();
    }

    /**
     * Try to acquire a token for an authenticated user. Read-only methods
     * (GET/HEAD/OPTIONS) bypass the bucket entirely and are always allowed.
     * Mutations still consume a token.
     */
    public boolean tryAcquire(String method, String userId, PulseUser.PulseRole role) {
        // Read-only requests never touch the map, so they neither consume a token nor create a
        // bucket.
        if (isReadOnly(method)) return true;
        return tryAcquire(userId, role);
    }

    /** True for HTTP methods that don't change state. */
    static boolean isReadOnly(String method) {
        // A null method counts as a mutation and is charged a token.
        if (method == null) return false;
        return "GET".equalsIgnoreCase(method)
                || "HEAD".equalsIgnoreCase(method)
                || "OPTIONS".equalsIgnoreCase(method);
    }

    /**
     * Try to acquire a token for a login attempt from the given IP.
     * Returns true if allowed, false if the IP has exceeded the login rate limit.
     */
    public boolean tryAcquireForLogin(String ipAddress) {
        // The "login:" and "general:" prefixes keep the two buckets for the same IP apart in the
        // shared map.
        String key = "login:" + ipAddress;
        TokenBucket bucket = ipBuckets.computeIfAbsent(key, k -> new TokenBucket(ipLoginLimit));
        boolean allowed = bucket.tryConsume();
        if (!allowed) {
            log.warn("IP rate limit exceeded for login from {}", ipAddress);
        }
        return allowed;
    }

    /**
     * Try to acquire a token for a general (non-login) request from the given IP.
     */
    public boolean tryAcquireForIp(String ipAddress) {
        String key = "general:" + ipAddress;
        TokenBucket bucket = ipBuckets.computeIfAbsent(key, k -> new TokenBucket(ipGeneralLimit));
        return bucket.tryConsume();
    }

    /**
     * Expose the current login IP limit for diagnostics.
     */
    public int getIpLoginLimit() {
        return ipLoginLimit;
    }

    /**
     * Expose the current general IP limit for diagnostics.
     */
    public int getIpGeneralLimit() {
        return ipGeneralLimit;
    }

    /**
     * Read-only snapshot of the current per-user bucket state.
     *
     * @param remaining integer tokens currently available (floor)
     * @param capacity  bucket capacity (RATE_LIMITS value for the role)
     * @param retryAfterSec suggested seconds until the next token is
     *                      available; always at least 1
     */
    public record Snapshot(int remaining, int capacity, long retryAfterSec) {}

    /** Inspect the bucket without consuming a token. */
    public Snapshot snapshot(String userId, PulseUser.PulseRole role) {
        int capacity = RATE_LIMITS.getOrDefault(role, 30);
        // Inspecting an unknown user creates a full bucket for them.
        TokenBucket bucket = userBuckets.computeIfAbsent(userId, k -> new TokenBucket(capacity));
        return bucket.snapshot();
    }

    /**
     * Simple token bucket implementation.
     * Capacity = maxTokensPerMinute. Refill rate = maxTokensPerMinute / 60 per second.
     */
    static class TokenBucket {
        private final int maxTokens;
        private final long refillIntervalNanos;
        private double tokens;
        private long lastRefillNanos;

        TokenBucket(int maxTokensPerMinute) {
            this.maxTokens = maxTokensPerMinute;
            this.tokens = maxTokensPerMinute;
            this.refillIntervalNanos = 60_000_000_000L; // 1 minute in nanos
            this.lastRefillNanos = System.nanoTime();
        }

        /**
         * Each bucket locks only itself. computeIfAbsent guarantees one bucket per key, so all
         * callers share this lock.
         */
        synchronized boolean tryConsume() {
            refill();
            // Refill adds fractional tokens, and a request needs a whole token.
            if (tokens >= 1.0) {
                tokens -= 1.0;
                return true;
            }
            return false;
        }

        /** Inspect without consuming. */
        synchronized Snapshot snapshot() {
            refill();
            int remaining = (int) Math.floor(Math.max(0.0, tokens));
            double missing = Math.max(0.0, 1.0 - tokens);
            // tokens accrue at maxTokens-per-minute, so seconds-per-token is 60/maxTokens.
            double secondsPerToken = 60.0 / maxTokens;
            // Worked example with capacity 60 and 0.25 tokens left: remaining is 0, missing is
            // 0.75, seconds-per-token is 1.0, and ceil gives 1. With capacity 30, the same state
            // gives ceil(0.75 * 2) = 2. With at least one token left, missing is 0 and the result
            // is clamped to 1.
            long retryAfter = (long) Math.max(1, Math.ceil(missing * secondsPerToken));
            return new Snapshot(remaining, maxTokens, retryAfter);
        }

        private void refill() {
            // nanoTime values are only meaningful as differences between readings.
            long now = System.nanoTime();
            long elapsed = now - lastRefillNanos;
            if (elapsed > 0) {
                // Example with capacity 60: 500 ms elapsed gives 0.5 / 60 s * 60 = 0.5 tokens.
                double tokensToAdd = (double) elapsed / refillIntervalNanos * maxTokens;
                // The cap means an idle period never banks more than one full minute's allowance.
                tokens = Math.min(maxTokens, tokens + tokensToAdd);
                lastRefillNanos = now;
            }
        }
    }
}
