package com.cydato.agent.reasoning.llm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-agent rate limiter for LLM calls using a simple token bucket.
 *
 * <p>Each agent has a configurable max number of calls per time window.
 */
public class AgentRateLimiter {

    private static final Logger log = LoggerFactory.getLogger(AgentRateLimiter.class);

    /** Maximum calls allowed per agent within the refill interval. */
    private final int maxTokens;

    /** Time in milliseconds between token refills. */
    private final long refillIntervalMs;

    /** Per-agent token buckets. */
    private final ConcurrentHashMap<String, TokenBucket> buckets = new ConcurrentHashMap<>();

    /**
     * Creates a rate limiter with the specified token bucket parameters.
     *
     * @param maxTokens        maximum calls allowed in one refill interval
     * @param refillIntervalMs time window in milliseconds
     */
    public AgentRateLimiter(int maxTokens, long refillIntervalMs) {
        // Zero tokens would reject every call.
        if (maxTokens < 1) {
            throw new IllegalArgumentException("maxTokens must be >= 1, got: " + maxTokens);
        }
        // Windows shorter than 100 ms are rejected.
        if (refillIntervalMs < 100) {
            throw new IllegalArgumentException("refillIntervalMs must be >= 100, got: " + refillIntervalMs);
        }
        this.maxTokens = maxTokens;
        this.refillIntervalMs = refillIntervalMs;
    }

    /**
     * Attempts to acquire a token for the given agent.
     *
     * @param agentName the agent requesting a call
     * @return {@code true} if the call is allowed, {@code false} if rate limited
     */
    public boolean tryAcquire(String agentName) {
        // Buckets are created lazily, so an agent's first window starts at its first call.
        TokenBucket bucket = buckets.computeIfAbsent(agentName, k -> new TokenBucket(maxTokens, refillIntervalMs));
        boolean acquired = bucket.tryConsume();
        if (!acquired) {
            log.warn("Agent '{}' rate limited ({} calls/{} ms window)", agentName, maxTokens, refillIntervalMs);
        }
        return acquired;
    }

    /**
     * Returns the remaining token count for an agent.
     *
     * @param agentName the agent name
     * @return remaining tokens (0 if exhausted)
     */
    public int remainingTokens(String agentName) {
        TokenBucket bucket = buckets.get(agentName);
        // An agent that has never called gets a full count, and no bucket is created for it.
        if (bucket == null) return maxTokens;
        // Refilled first so an expired window reports a full count rather than a stale one.
        bucket.refill();
        return (int) bucket.tokens.get();
    }

    /**
     * Resets the rate limit counter for an agent.
     *
     * @param agentName the agent to reset
     */
    public void reset(String agentName) {
        // The next call creates a fresh, full bucket for this agent.
        buckets.remove(agentName);
    }

    /**
     * Resets all rate limit counters.
     */
    public void resetAll() {
        buckets.clear();
    }

    /** Returns the maximum calls allowed per window. */
    public int getMaxTokens() { return maxTokens; }

    /** Returns the refill interval in milliseconds. */
    public long getRefillIntervalMs() { return refillIntervalMs; }

    // 内部逻辑 — 令牌桶实现

    private static class TokenBucket {
        private final int maxTokens;
        private final long refillIntervalMs;
        private final AtomicLong tokens;
        private volatile long lastRefillTime;

        TokenBucket(int maxTokens, long refillIntervalMs) {
            this.maxTokens = maxTokens;
            this.refillIntervalMs = refillIntervalMs;
            this.tokens = new AtomicLong(maxTokens);
            this.lastRefillTime = System.currentTimeMillis();
        }

        boolean tryConsume() {
            refill();
            // getAndUpdate returns the prior value. The call succeeds only if that value was
            // positive, and the clamp keeps the count from going below zero under contention.
            return tokens.getAndUpdate(t -> t > 0 ? t - 1 : 0) > 0;
        }

        synchronized void refill() {
            long now = System.currentTimeMillis();
            long elapsed = now - lastRefillTime;
            // The bucket refills completely and is not proportional to elapsed time. Example: with
            // 5 tokens and 1000 ms, calls 1–5 succeed, call 6 fails, and the first call at 1000 ms
            // or later sees 5 again.
            if (elapsed >= refillIntervalMs) {
                tokens.set(maxTokens);
                // The window restarts at the refill call, not on fixed boundaries, so idle time is
                // never carried forward.
                lastRefillTime = now;
            }
        }
    }
}
