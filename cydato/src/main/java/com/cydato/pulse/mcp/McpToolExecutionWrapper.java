package com.cydato.pulse.mcp;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tool execution decorator around {@link EmbeddedMcpServer}.
 *
 * <p>Adds three reliability concerns: a per-call <i>timeout</i>,
 * N-attempt <i>retry with exponential backoff</i>, and a per-tool
 * <i>circuit breaker</i>. Composed on top of the raw
 * {@link EmbeddedMcpServer#executeTool} call so plugin
 * implementers don't each carry the same reliability shim.
 *
 * <p><b>Circuit breaker.</b> Tracks consecutive failures per tool
 * name. After {@code failureThreshold} consecutive failures the
 * breaker OPENS and {@link #executeTool} short-circuits to a
 * fail {@link McpTool.ToolResult} for {@code openWindowMs}
 * without dispatching to the underlying server. After the open
 * window a HALF_OPEN request is allowed through; success
 * resets the breaker, failure re-opens it for another window.
 *
 * <p>The breaker state is in-memory and per-tool; a restart resets
 * every breaker to CLOSED.
 *
 * <p><b>Timeout.</b> Each attempt runs on a shared cached
 * {@link ExecutorService} via {@link Future#get(long,
 * TimeUnit)}. When the timeout fires we cancel the future
 * (interrupting the worker thread) and surface a timeout
 * failure to the retry policy.
 *
 * <p><b>Public API.</b> Mirrors {@link EmbeddedMcpServer}'s
 * {@code executeTool} signature.
 */
public final class McpToolExecutionWrapper implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(McpToolExecutionWrapper.class);

    /** Configurable policy. Immutable. */
    public record McpToolWrapperConfig(
            long defaultTimeoutMs,
            int maxRetries,
            long retryBaseBackoffMs,
            long retryMaxBackoffMs,
            int failureThreshold,
            long openWindowMs,
            Map<String, Long> perToolTimeoutMs
    ) {
        public McpToolWrapperConfig {
            // The checks guarantee a positive timeout and window, at least one attempt, and a base
            // backoff no larger than the cap.
            if (defaultTimeoutMs <= 0) throw new IllegalArgumentException("defaultTimeoutMs > 0");
            if (maxRetries < 0) throw new IllegalArgumentException("maxRetries >= 0");
            if (retryBaseBackoffMs < 0) throw new IllegalArgumentException("retryBaseBackoffMs >= 0");
            if (retryMaxBackoffMs < retryBaseBackoffMs) {
                throw new IllegalArgumentException("retryMaxBackoffMs >= retryBaseBackoffMs");
            }
            if (failureThreshold <= 0) throw new IllegalArgumentException("failureThreshold > 0");
            if (openWindowMs <= 0) throw new IllegalArgumentException("openWindowMs > 0");
            // Defensive immutable copy; a null map becomes empty. Map.copyOf rejects null keys or
            // values.
            perToolTimeoutMs = perToolTimeoutMs == null ? Map.of() : Map.copyOf(perToolTimeoutMs);
        }

        public static McpToolWrapperConfig defaults() {
            // Defaults give 3 attempts per call with sleeps of 100 ms then 200 ms. One call can
            // therefore take about 90.3 s in the worst case.
            return new McpToolWrapperConfig(
                    30_000L,  // 30 s default timeout
                    2,        // 2 retries
                    100L,     // 100 ms base backoff
                    5_000L,   // 5 s max backoff
                    5,        // open after 5 consecutive fails
                    60_000L,  // 1 min open window
                    Map.of()
            );
        }
    }

    enum BreakerPhase { CLOSED, OPEN, HALF_OPEN }

    /** Per-tool breaker bookkeeping. The breaker is a soft-state advisory
     *  check, so atomic/volatile fields without stricter ordering suffice. */
    static final class BreakerState {
        final AtomicInteger consecutiveFailures = new AtomicInteger(0);
        final AtomicLong openedAtMs = new AtomicLong(0L);
        /**
         * Each phase change is a plain write, not a compare-and-set. Calls that arrive together
         * after the window can therefore all be admitted as probes.
         */
        volatile BreakerPhase phase = BreakerPhase.CLOSED;
    }

    private final EmbeddedMcpServer delegate;
    private final McpToolWrapperConfig config;
    private final ExecutorService timeoutExecutor;
    private final ConcurrentHashMap<String, BreakerState> breakers = new ConcurrentHashMap<>();

    /**
     * Optional sink fired when a breaker transitions into OPEN from a
     * non-OPEN phase. {@code null} = no alert pipeline; the breaker-OPEN
     * state still surfaces in the logs and {@link #phaseFor(String)}.
     *
     * <p>The sink is invoked from the calling thread of {@link #executeTool};
     * implementers should not block.
     */
    private volatile BiConsumer<String, String> operatorAlertSink;

    public McpToolExecutionWrapper(EmbeddedMcpServer delegate) {
        this(delegate, McpToolWrapperConfig.defaults());
    }

    public McpToolExecutionWrapper(EmbeddedMcpServer delegate, McpToolWrapperConfig config) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.config = Objects.requireNonNull(config, "config");
        // Daemon threads keep the pool from holding the JVM open. The cached pool starts a thread
        // per concurrent attempt, and a timed-out task that ignores interrupts keeps its thread.
        this.timeoutExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mcp-tool-wrapper");
            t.setDaemon(true);
            return t;
        });
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /**
     * Install an operator-alert sink. Pass {@code null} to remove. The
     * sink is called as {@code sink.accept(toolName, message)} when a
     * breaker opens.
     */
    public void setOperatorAlertSink(BiConsumer<String, String> sink) {
        this.operatorAlertSink = sink;
    }

    /**
     * Dispatch {@code toolName} through the wrapper. Returns the same
     * {@link McpTool.ToolResult} shape the delegate returns. On circuit
     * open, returns a fail result without dispatching. On exhausted
     * retries, returns a fail result describing the last failure.
     */
    public McpTool.ToolResult executeTool(String toolName, Map<String, Object> params) {
        Objects.requireNonNull(toolName, "toolName");
        // One BreakerState per distinct tool name; entries are never removed.
        BreakerState state = breakers.computeIfAbsent(toolName, k -> new BreakerState());

        // (1) Circuit-breaker pre-check
        if (state.phase == BreakerPhase.OPEN) {
            long age = System.currentTimeMillis() - state.openedAtMs.get();
            if (age < config.openWindowMs) {
                log.debug("Circuit breaker OPEN for tool {} (age {} ms < window {} ms) — short-circuit",
                        toolName, age, config.openWindowMs);
                return McpTool.ToolResult.fail(
                        "circuit open for tool '" + toolName + "' (last failure "
                                + age + " ms ago, window " + config.openWindowMs + " ms)"
                );
            }
            // Window elapsed — admit a HALF_OPEN probe.
            state.phase = BreakerPhase.HALF_OPEN;
            log.info("Circuit breaker for tool {} transitioning OPEN → HALF_OPEN after {} ms",
                    toolName, age);
        }

        // The timeout applies to each attempt, not to the whole call including retries.
        long timeoutMs = config.perToolTimeoutMs.getOrDefault(toolName, config.defaultTimeoutMs);
        Throwable lastFailure = null;
        String lastErrorOutput = null;

        // (2) Retry loop
        for (int attempt = 0; attempt <= config.maxRetries; attempt++) {
            try {
                McpTool.ToolResult result = invokeWithTimeout(toolName, params, timeoutMs);
                if (result.success()) {
                    onSuccess(state);
                    return result;
                }
                // Tool returned a failure result. Treat the same as a
                // throw for breaker purposes.
                lastErrorOutput = result.error();
                lastFailure = null;
                log.debug("Tool {} returned failure on attempt {}: {}",
                        toolName, attempt, lastErrorOutput);
            } catch (TimeoutException timeout) {
                lastFailure = timeout;
                log.warn("Tool {} timed out after {} ms on attempt {}",
                        toolName, timeoutMs, attempt);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return McpTool.ToolResult.fail(
                        "interrupted while running tool '" + toolName + "'"
                );
            } catch (Throwable throwable) {
                lastFailure = throwable;
                log.warn("Tool {} threw on attempt {}: {}",
                        toolName, attempt, throwable.getMessage());
            }

            // Sleep before next attempt unless this was the last one.
            if (attempt < config.maxRetries) {
                // Doubles per attempt up to the cap. With base 100 ms and cap 5000 ms: 100, 200,
                // 400, …, 3200, then 5000.
                long backoff = Math.min(
                        config.retryBaseBackoffMs * (1L << attempt),
                        config.retryMaxBackoffMs
                );
                // A base backoff of 0 retries back-to-back.
                if (backoff > 0) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag. This early return skips onFailure, so an
                        // interrupted call never counts toward the breaker.
                        Thread.currentThread().interrupt();
                        return McpTool.ToolResult.fail(
                                "interrupted while retrying tool '" + toolName + "'"
                        );
                    }
                }
            }
        }

        // (3) Exhausted retries — bump breaker
        onFailure(state, toolName);
        // The breaker is bumped once per executeTool call, not per attempt. With defaults it opens
        // after 5 failed calls, which is 15 attempts.
        String reason = lastFailure != null
                ? "tool '" + toolName + "' failed after " + (config.maxRetries + 1)
                        + " attempts: " + lastFailure.getClass().getSimpleName()
                        + ": " + lastFailure.getMessage()
                : "tool '" + toolName + "' failed after " + (config.maxRetries + 1)
                        + " attempts: " + (lastErrorOutput != null ? lastErrorOutput : "unknown");
        return McpTool.ToolResult.fail(reason);
    }

    // ── Internal: timed invocation ─────────────────────────────────────────

    private McpTool.ToolResult invokeWithTimeout(
            String toolName, Map<String, Object> params, long timeoutMs) throws Exception {
        Future<McpTool.ToolResult> future = timeoutExecutor.submit(
                () -> delegate.executeTool(toolName, params)
        );
        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // cancel(true) only interrupts the worker. A delegate that ignores interrupts keeps
            // running after the timeout is reported.
            future.cancel(true);
            throw timeout;
        } catch (InterruptedException ie) {
            future.cancel(true);
            throw ie;
        } catch (ExecutionException ee) {
            // Unwrap the underlying cause so the retry log shows the
            // real failure rather than the wrapping ExecutionException.
            Throwable cause = ee.getCause();
            // Rethrows the cause itself, Error included; the catch (Throwable) in executeTool
            // handles both.
            if (cause instanceof Exception ex) throw ex;
            if (cause instanceof Error err) throw err;
            throw ee;
        }
    }

    // ── Internal: breaker bookkeeping ──────────────────────────────────────

    private void onSuccess(BreakerState state) {
        // Any success clears the failure count, whatever the phase.
        state.consecutiveFailures.set(0);
        if (state.phase != BreakerPhase.CLOSED) {
            state.phase = BreakerPhase.CLOSED;
            state.openedAtMs.set(0L);
        }
    }

    private void onFailure(BreakerState state) {
        onFailure(state, null);
    }

    private void onFailure(BreakerState state, String toolName) {
        int n = state.consecutiveFailures.incrementAndGet();
        BreakerPhase priorPhase = state.phase;
        // Once the count reaches the threshold, each further failed call sets openedAtMs again,
        // restarting the open window.
        if (priorPhase == BreakerPhase.HALF_OPEN || n >= config.failureThreshold) {
            state.phase = BreakerPhase.OPEN;
            state.openedAtMs.set(System.currentTimeMillis());
            log.warn("Circuit breaker OPEN after {} consecutive failures (phase was {})",
                    n, priorPhase);
            // Surface the transition into OPEN to operators; skipped when
            // the breaker was already OPEN.
            BiConsumer<String, String> sink = this.operatorAlertSink;
            // Alerts only on entry into OPEN. A sink exception is logged and swallowed, so the
            // caller still gets the normal fail result.
            if (sink != null && priorPhase != BreakerPhase.OPEN) {
                try {
                    sink.accept(toolName == null ? "(unknown)" : toolName,
                            "MCP circuit breaker opened after " + n
                                    + " consecutive failures (window=" + config.openWindowMs + "ms)");
                } catch (RuntimeException re) {
                    log.warn("Operator-alert sink threw on breaker-open notification for tool {}: {}",
                            toolName, re.getMessage());
                }
            }
        }
    }

    // ── Diagnostics (test/observability helpers) ───────────────────────────

    BreakerPhase phaseFor(String toolName) {
        BreakerState s = breakers.get(toolName);
        // A tool never called reads as CLOSED with zero failures.
        return s == null ? BreakerPhase.CLOSED : s.phase;
    }

    int failuresFor(String toolName) {
        BreakerState s = breakers.get(toolName);
        return s == null ? 0 : s.consecutiveFailures.get();
    }

    /** Reset the breaker for {@code toolName} — for admin/ops use. */
    public void resetBreaker(String toolName) {
        BreakerState s = breakers.get(toolName);
        // Resetting a tool that has no breaker entry does nothing.
        if (s != null) {
            s.consecutiveFailures.set(0);
            s.openedAtMs.set(0L);
            s.phase = BreakerPhase.CLOSED;
        }
    }

    @Override
    public void close() {
        // Interrupts running attempts. Later submits are rejected with a RuntimeException, which
        // executeTool treats as a failed attempt, so every call after close fails and feeds the
        // breaker.
        timeoutExecutor.shutdownNow();
    }
}
