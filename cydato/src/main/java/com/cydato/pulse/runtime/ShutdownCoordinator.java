package com.cydato.pulse.runtime;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered shutdown for the long-running background services.
 *
 * <p>Hooks are run in <b>reverse registration order</b>, each on its own
 * daemon thread with a per-hook timeout. A hook that throws or times out
 * is logged and counted as a failure &mdash; shutdown continues so the
 * remaining hooks still get a chance to flush. Total wall budget is at
 * most {@link #perHookTimeout} &times; hook count.</p>
 */
public final class ShutdownCoordinator {

    private static final Logger log = LoggerFactory.getLogger(ShutdownCoordinator.class);

    /**
     * One hook. Implement as a lambda &mdash; the {@link #run()} method
     * is allowed to throw so callers can use {@code AutoCloseable},
     * {@code PreparedStatement}, or other checked-exception sources
     * directly.
     */
    @FunctionalInterface
    public interface Hook {
        void run() throws Exception;
    }

    private static final class Entry {
        final String label;
        final Hook hook;
        /**
         * Written on the hook thread and read on the thread that runs the shutdown.
         */
        volatile Exception failure;
        Entry(String label, Hook hook) {
            this.label = label;
            this.hook = hook;
        }
    }

    /**
     * The synchronized list lets register() be called from any thread. runShutdown() copies it
     * under the same lock.
     */
    private final List<Entry> hooks = Collections.synchronizedList(new ArrayList<>());
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Duration perHookTimeout;

    public ShutdownCoordinator() {
        // The default timeout is 10 s per hook, so five hooks can take up to 50 s.
        this(Duration.ofSeconds(10));
    }

    public ShutdownCoordinator(Duration perHookTimeout) {
        // A zero timeout becomes join(0), which waits without limit. A negative one makes join
        // throw, and that counts as a failure.
        this.perHookTimeout = Objects.requireNonNull(perHookTimeout, "perHookTimeout");
    }

    /**
     * Register an arbitrary shutdown hook. There's no way to remove a
     * hook once added.
     */
    public void register(String label, Hook hook) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(hook, "hook");
        hooks.add(new Entry(label, hook));
    }

    /**
     * Convenience wrapper &mdash; registers a hook that issues
     * {@code SHUTDOWN} on the supplied H2 connection then closes it.
     * A {@code null} connection is ignored; an already-closed one is
     * skipped when the hook runs.
     */
    public void registerH2(String label, Connection conn) {
        Objects.requireNonNull(label, "label");
        // A null connection registers nothing, so it does not appear in registeredHookCount().
        if (conn == null) return;
        register(label, () -> {
            if (conn.isClosed()) return;
            try (Statement s = conn.createStatement()) {
                // A SHUTDOWN error is only logged, and close() is still attempted.
                s.execute("SHUTDOWN");
            } catch (Exception e) {
                log.debug("H2 SHUTDOWN for {} returned: {}", label, e.getMessage());
            }
            try { conn.close(); } catch (Exception e) {
                log.debug("Close {} failed: {}", label, e.getMessage());
            }
        });
    }

    /**
     * Stop everything in reverse registration order. Only the first call
     * runs the hooks; later calls are ignored and return 0.
     *
     * @return the number of hooks that failed or timed out
     */
    public int runShutdown() {
        // Only the first caller runs the hooks. Later callers get 0, the same value as a clean
        // shutdown.
        if (!running.compareAndSet(false, true)) {
            log.debug("Shutdown already in progress — ignoring re-entry");
            return 0;
        }
        Instant start = Instant.now();
        List<Entry> reversed;
        synchronized (hooks) {
            // Hooks registered after this copy is taken never run.
            reversed = new ArrayList<>(hooks);
            Collections.reverse(reversed);
        }
        int failures = 0;
        // Hooks run one after another, so a timed-out hook delays every hook still to come.
        for (Entry e : reversed) {
            Instant t0 = Instant.now();
            try {
                runWithTimeout(e);
                Duration elapsed = Duration.between(t0, Instant.now());
                log.info("Shutdown hook '{}' done in {} ms", e.label, elapsed.toMillis());
            } catch (Exception ex) {
                // A failure is counted and the loop moves on to the next hook.
                failures++;
                log.warn("Shutdown hook '{}' failed: {}", e.label, ex.getMessage());
            }
        }
        Duration total = Duration.between(start, Instant.now());
        log.info("Shutdown complete — {} hook(s), {} failure(s), {} ms",
                reversed.size(), failures, total.toMillis());
        return failures;
    }

    /** Number of hooks registered. */
    public int registeredHookCount() {
        // Counts every registered hook, including ones registered after shutdown began.
        return hooks.size();
    }

    private void runWithTimeout(Entry e) throws Exception {
        // Spawn a daemon thread so a hung hook can't prevent JVM
        // exit. We join() with the timeout and report an overrun as failure.
        Thread t = new Thread(() -> {
            try {
                e.hook.run();
            } catch (Exception ex) {
                e.failure = ex;
            }
        }, "pulse-shutdown-" + e.label);
        t.setDaemon(true);
        t.start();
        // Waits at most the per-hook timeout, in milliseconds.
        t.join(perHookTimeout.toMillis());
        if (t.isAlive()) {
            // Interrupt is only a request. A hook that ignores it keeps running, and only its
            // daemon status stops it blocking JVM exit.
            t.interrupt();
            // A timeout is reported as an InterruptedException, which runShutdown() counts as a
            // failure.
            throw new InterruptedException("timed out after "
                    + perHookTimeout.getSeconds() + "s");
        }
        // The hook's own exception is rethrown on the calling thread so its message is logged.
        if (e.failure != null) throw e.failure;
    }

    /** The timeout applied to each hook. */
    public Duration perHookTimeout() {
        return perHookTimeout;
    }
}
