/*
 * Runs a caller-supplied call under a consecutive-failure circuit breaker and, inside each
 * admitted call, a bounded retry loop with jittered exponential backoff. execute first asks
 * allowRequest whether the breaker admits the call, then loops over attempts and uses isTransient
 * on each exception to choose between retrying and failing at once. An admitted call that ends in
 * a result or an Exception reaches recordSuccess or recordFailure once. Those two methods update
 * the shared state and the failure count under the instance lock, while atomic counters collect
 * metrics read through the getters.
 */
package com.cydato.agent.reasoning;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resilience wrapper for LLM API calls providing retry with exponential backoff and circuit breaking.
 *
 * <p>Three core capabilities:
 * <ul>
 *   <li><b>Retry with backoff</b> — transient failures (timeout, 429, 503) are retried up to
 *       3 times with exponential delay (200ms, 400ms, 800ms + jitter).</li>
 *   <li><b>Circuit breaker</b> — after 5 consecutive failures, short-circuits to fast-fail
 *       for 30s cooldown before testing again. Prevents cascading failures when the
 *       provider is down.</li>
 *   <li><b>Metrics</b> — tracks call attempts, retries, successes, failures,
 *       and circuit breaker state for observability.</li>
 * </ul>
 */
public final class LlmCallResilience {

    private static final Logger log = LoggerFactory.getLogger(LlmCallResilience.class);

    // ── Configuration ───────────────────────────────────────────────────────

    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_BASE_DELAY_MS = 200;
    private static final int DEFAULT_FAILURE_THRESHOLD = 5;
    private static final long DEFAULT_OPEN_DURATION_MS = 30_000;

    /**
     * Set only by the four-argument constructor after clamping, so every instance has at least one
     * attempt, a 10ms base delay, a threshold of one and a 100ms cooldown.
     */
    private final int maxRetries;
    private final long baseDelayMs;
    private final int failureThreshold;
    private final long openDurationMs;

    // ── Circuit breaker state ───────────────────────────────────────────────

    public enum State { CLOSED, OPEN, HALF_OPEN }

    /**
     * Volatile because allowRequest reads it without the lock on its fast path, while
     * recordSuccess, recordFailure and reset write it under the lock.
     */
    private volatile State state = State.CLOSED;
    private volatile long openedAtMs;
    /**
     * Counts failed execute calls, not attempts, since the last success. Three transient attempts
     * that all fail add only one.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Set on the OPEN to HALF_OPEN transition by the caller admitted as the probe, so later callers
     * are rejected.
     */
    private volatile boolean halfOpenProbeInFlight;

    // ── Metrics ──────────────────────────────────────────────────────────────

    private final AtomicLong totalCalls = new AtomicLong(0);
    /**
     * Counts backoff sleeps, which is at most maxRetries per call.
     */
    private final AtomicLong totalRetries = new AtomicLong(0);
    private final AtomicLong totalSuccesses = new AtomicLong(0);
    /**
     * Counts admitted calls that ended in an exception. Rejected calls go to
     * totalCircuitRejections instead, and totalCalls counts both.
     */
    private final AtomicLong totalFailures = new AtomicLong(0);
    private final AtomicLong totalCircuitRejections = new AtomicLong(0);
    /**
     * Incremented only on a CLOSED to OPEN trip. Reopening after a failed probe does not count.
     */
    private final AtomicLong tripsCount = new AtomicLong(0);

    // ── Construction ────────────────────────────────────────────────────────

    public LlmCallResilience() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_BASE_DELAY_MS,
                DEFAULT_FAILURE_THRESHOLD, DEFAULT_OPEN_DURATION_MS);
    }

    public LlmCallResilience(int maxRetries, long baseDelayMs,
                              int failureThreshold, long openDurationMs) {
        // Example: passing -1 retries gives 0, so execute makes exactly one attempt and never
        // sleeps.
        this.maxRetries = Math.max(0, maxRetries);
        this.baseDelayMs = Math.max(10, baseDelayMs);
        this.failureThreshold = Math.max(1, failureThreshold);
        this.openDurationMs = Math.max(100, openDurationMs);
    }

    // ── Core execution ──────────────────────────────────────────────────────

    /**
     * Execute an LLM call with retry and circuit breaker protection.
     *
     * @param callName human-readable name for logging
     * @param action the LLM call to execute
     * @return result from the call
     * @throws LlmCallException if all retries exhausted or circuit open
     */
    public <T> T execute(String callName, Supplier<T> action) {
        totalCalls.incrementAndGet();

        // A rejection happens before any attempt, so it changes neither the failure count nor the
        // breaker state.
        if (!allowRequest()) {
            totalCircuitRejections.incrementAndGet();
            throw new LlmCallException(
                    callName + ": circuit breaker OPEN — " +
                    consecutiveFailures.get() + " consecutive failures, " +
                    "retry after " + remainingOpenMs() + "ms");
        }

        Exception lastException = null;

        // Makes maxRetries + 1 attempts in all. With the defaults that is 4.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                T result = action.get();
                recordSuccess();
                return result;
            } catch (Exception e) {
                lastException = e;
                // A non-transient error is never retried but still counts toward tripping the
                // breaker.
                if (!isTransient(e)) {
                    recordFailure();
                    totalFailures.incrementAndGet();
                    throw new LlmCallException(callName + ": non-transient error", e);
                }

                // There is no sleep after the final attempt. The loop simply ends and falls
                // through to the exhaustion path.
                if (attempt < maxRetries) {
                    // The delay doubles each attempt: attempt 2 with a 200ms base gives 800ms.
                    // Jitter of up to ±200ms gives 600 to 1000ms, floored at 10ms.
                    long delayMs = baseDelayMs * (1L << attempt);
                    // jitter ±25%
                    long jitter = (long) (delayMs * 0.25 * (Math.random() * 2 - 1));
                    delayMs = Math.max(10, delayMs + jitter);

                    totalRetries.incrementAndGet();
                    log.warn("{}: transient error (attempt {}/{}), retrying in {}ms: {}",
                            callName, attempt + 1, maxRetries + 1, delayMs, e.getMessage());

                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so code above still sees the interruption
                        // after this exception unwinds.
                        Thread.currentThread().interrupt();
                        recordFailure();
                        totalFailures.incrementAndGet();
                        throw new LlmCallException(callName + ": interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // Reached only when every attempt failed transiently. lastException is the last attempt's
        // error.
        recordFailure();
        totalFailures.incrementAndGet();
        log.error("{}: all {} retries exhausted", callName, maxRetries + 1);
        throw new LlmCallException(
                callName + ": " + (maxRetries + 1) + " attempts exhausted", lastException);
    }

    // ── Circuit breaker logic ───────────────────────────────────────────────

    private boolean allowRequest() {
        // CLOSED admits without locking. The other states lock so that only one caller can claim
        // the probe.
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> {
                // The lock-free time check keeps waiting callers off the lock. The check is
                // repeated under the lock so that only the first caller after the cooldown flips
                // to HALF_OPEN and becomes the probe.
                if (System.currentTimeMillis() - openedAtMs >= openDurationMs) {
                    synchronized (this) {
                        if (state == State.OPEN
                                && System.currentTimeMillis() - openedAtMs >= openDurationMs) {
                            state = State.HALF_OPEN;
                            halfOpenProbeInFlight = true;
                            log.info("LLM circuit breaker → HALF_OPEN (probing)");
                            yield true;
                        }
                        // A caller that lost the race is admitted only if the probe has already
                        // closed the breaker.
                        yield state == State.CLOSED;
                    }
                }
                yield false;
            }
            case HALF_OPEN -> {
                synchronized (this) {
                    // The flag was set by the caller that made the transition, so later HALF_OPEN
                    // callers are turned away while it stays set.
                    if (!halfOpenProbeInFlight) {
                        halfOpenProbeInFlight = true;
                        yield true;
                    }
                    yield false;
                }
            }
        };
    }

    /**
     * Any success clears the count and closes the breaker from either HALF_OPEN or OPEN.
     */
    private synchronized void recordSuccess() {
        consecutiveFailures.set(0);
        if (state != State.CLOSED) {
            log.info("LLM circuit breaker → CLOSED (success after {} state)", state);
            state = State.CLOSED;
        }
        totalSuccesses.incrementAndGet();
    }

    private synchronized void recordFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        // Example with the default threshold of 5: the fifth failed call in a row trips the
        // breaker and starts the cooldown. Failures while OPEN only raise the count.
        if (state == State.CLOSED && failures >= failureThreshold) {
            state = State.OPEN;
            openedAtMs = System.currentTimeMillis();
            tripsCount.incrementAndGet();
            log.warn("LLM circuit breaker → OPEN ({} consecutive failures, cooldown {}ms)",
                    failures, openDurationMs);
        } else if (state == State.HALF_OPEN) {
            state = State.OPEN;
            openedAtMs = System.currentTimeMillis();
            log.warn("LLM circuit breaker → OPEN (probe failed)");
        }
    }

    static boolean isTransient(Throwable t) {
        // Matching is case-insensitive and uses only this throwable's own message, not its cause.
        // For example, "HTTP 503 Service Unavailable" is treated as transient.
        String msg = t.getMessage() != null ? t.getMessage() : "";
        String lower = msg.toLowerCase();
        return lower.contains("rate limit") ||
               lower.contains("timeout") ||
               lower.contains("timed out") ||
               lower.contains("unavailable") ||
               lower.contains("429") ||
               lower.contains("503") ||
               lower.contains("502") ||
               lower.contains("connection reset") ||
               lower.contains("connection refused") ||
               lower.contains("temporary") ||
               t instanceof SocketTimeoutException ||
               t instanceof ConnectException;
    }

    private long remainingOpenMs() {
        // Clamped at zero, because after the cooldown has passed the raw difference goes negative.
        return Math.max(0, openDurationMs - (System.currentTimeMillis() - openedAtMs));
    }

    // ── Reset / lifecycle ───────────────────────────────────────────────────

    public synchronized void reset() {
        // Leaves all metric counters and tripsCount as they are. Only the breaker state and
        // failure count are cleared.
        state = State.CLOSED;
        consecutiveFailures.set(0);
        log.info("LLM circuit breaker manually reset to CLOSED");
    }

    // ── Metrics accessors ───────────────────────────────────────────────────

    public State getState() { return state; }
    /**
     * Each getter reads one counter on its own, so a set of values read together may not match
     * each other.
     */
    public long getTotalCalls() { return totalCalls.get(); }
    public long getTotalRetries() { return totalRetries.get(); }
    public long getTotalSuccesses() { return totalSuccesses.get(); }
    public long getTotalFailures() { return totalFailures.get(); }
    public long getTotalCircuitRejections() { return totalCircuitRejections.get(); }
    public long getTripsCount() { return tripsCount.get(); }
    public int getConsecutiveFailures() { return consecutiveFailures.get(); }

    // ── Exception ───────────────────────────────────────────────────────────

    public static class LlmCallException extends RuntimeException {
        /**
         * Unchecked, so a Supplier-based call path can throw it without declaring it.
         */
        public LlmCallException(String message) {
            super(message);
        }
        public LlmCallException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
