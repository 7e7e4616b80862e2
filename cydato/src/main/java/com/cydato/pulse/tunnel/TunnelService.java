package com.cydato.pulse.tunnel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloudflare tunnel service with two modes:
 *
 * <ul>
 *   <li><strong>QUICK</strong> (default): ephemeral
 *       {@code *.trycloudflare.com} URL parsed from cloudflared stdout.
 *       The URL changes on every restart.
 *   <li><strong>NAMED</strong>: named tunnel started with a tunnel token.
 *       The advertised URL is the configured hostname.
 * </ul>
 *
 * Mode is selected via two env vars or system properties (NAMED requires both):
 *
 * <ul>
 *   <li>{@code CLOUDFLARED_NAMED_TUNNEL_TOKEN} — the tunnel token.
 *   <li>{@code CLOUDFLARED_NAMED_TUNNEL_HOSTNAME} — the public
 *       hostname cloudflared will route to Pulse. Required because
 *       cloudflared's stdout doesn't echo the hostname on named
 *       tunnels (only on quick-tunnels), so it can't be auto-discovered.
 * </ul>
 *
 * <p>This service:
 *
 * <ul>
 *   <li>Tracks subprocess lifecycle via an {@link AtomicReference}.
 *   <li>Reads stdout line-by-line; QUICK mode parses the public URL
 *       via regex, NAMED mode just declares RUNNING when the subprocess
 *       stays alive past a 1.5 s smoke-test window.
 *   <li>Ring-buffers the last 200 stdout lines for status output.
 *   <li>Tracks restart attempts: cap at 10/hour, min 30 s between
 *       restarts, with a running total.
 *   <li>Fails with an actionable message when the cloudflared
 *       binary is missing — pointing at the install commands, or the
 *       {@code CLOUDFLARED_PATH} env-var override.
 * </ul>
 */
public class TunnelService implements AutoCloseable {

    /**
     * Stderr is merged into stdout at launch, so this single pattern scan also sees cloudflared's
     * error lines.
     */
    private static final Logger log = LoggerFactory.getLogger(TunnelService.class);

    /** cloudflared emits this URL pattern when a quick tunnel starts. */
    private static final Pattern QUICK_TUNNEL_URL =
            Pattern.compile("(https://[a-z0-9-]+\\.trycloudflare\\.com)");

    /**
     * pushLog drops the oldest lines once the deque holds more than this, so status() shows at
     * most 200 lines.
     */
    private static final int LOG_BUFFER_MAX = 200;

    public enum State {
        /** Not running, can be started. */
        STOPPED,
        /** Starting up — waiting for the public URL. */
        STARTING,
        /** Running with a public URL available. */
        RUNNING,
        /** Subprocess is being shut down. */
        STOPPING,
        /** Start failed or cloudflared exited unexpectedly. */
        FAILED
    }

    /** Mode the tunnel was started in. QUICK = ephemeral trycloudflare, NAMED = tunnel token. */
    public enum Mode {
        QUICK,
        NAMED
    }

    private final AtomicReference<State> state = new AtomicReference<>(State.STOPPED);
    private final AtomicReference<Process> process = new AtomicReference<>();
    private final AtomicReference<String> publicUrl = new AtomicReference<>();
    private final AtomicReference<Instant> startedAt = new AtomicReference<>();
    private final AtomicReference<String> lastError = new AtomicReference<>();
    private final AtomicReference<Mode> mode = new AtomicReference<>(Mode.QUICK);
    private final ConcurrentLinkedDeque<String> recentLogs = new ConcurrentLinkedDeque<>();
    /**
     * Used only in QUICK mode, as the local origin cloudflared forwards to.
     */
    private final int targetPort;

    /** Restart-attempt timestamps kept for the 1-hour rate-limit window. */
    private final Deque<Long> restartTimestampsMs = new ConcurrentLinkedDeque<>();
    /**
     * Zero means no restart has been attempted yet, and the throttle check is skipped.
     */
    private final AtomicLong lastRestartAttemptMs = new AtomicLong(0);
    private final AtomicLong restartAttemptsTotal = new AtomicLong(0);

    /**
     * Read through readEnvOrProp: a non-blank env var wins, otherwise the system property of the
     * same name.
     */
    static final String NAMED_TUNNEL_TOKEN_ENV = "CLOUDFLARED_NAMED_TUNNEL_TOKEN";
    static final String NAMED_TUNNEL_HOSTNAME_ENV = "CLOUDFLARED_NAMED_TUNNEL_HOSTNAME";

    /** Minimum gap between restart attempts. */
    static final long MIN_RESTART_INTERVAL_MS = 30_000L;
    /** Maximum restart attempts per rolling hour; further attempts are refused. */
    static final int RESTART_ATTEMPTS_PER_HOUR_CAP = 10;

    public TunnelService(int targetPort) {
        this.targetPort = targetPort;
    }

    /**
     * Kick off the cloudflared subprocess. Mode is selected by env vars:
     * named-tunnel if {@value #NAMED_TUNNEL_TOKEN_ENV} is set, quick-tunnel
     * otherwise. Blocks for up to 30 s while the stdout-reader thread
     * fills in {@link #publicUrl} (QUICK) or the named tunnel survives
     * its 1.5 s smoke-test window (NAMED).
     *
     * @return the public URL if the tunnel is running, null otherwise
     *     (the reason is available via status())
     */
    public synchronized String start() {
        // A running tunnel is not relaunched; the existing URL is returned.
        if (state.get() == State.RUNNING) {
            return publicUrl.get();
        }
        // Returns null rather than launching a second subprocess.
        if (state.get() == State.STARTING) {
            return null;
        }
        // Reset before any failure path, so status() shows only this attempt's error and logs.
        state.set(State.STARTING);
        lastError.set(null);
        recentLogs.clear();
        // Must be cleared because drainStdout stores a parsed URL only while this is null.
        publicUrl.set(null);

        String binary = CloudflaredLocator.locate();
        if (binary == null) {
            state.set(State.FAILED);
            lastError.set("cloudflared binary not found. Install via 'winget install "
                    + "Cloudflare.cloudflared' on Windows, 'brew install cloudflared' on macOS, "
                    + "or see https://developers.cloudflare.com/cloudflare-one/connections/"
                    + "connect-networks/downloads/. If already installed, set CLOUDFLARED_PATH "
                    + "to the absolute binary path and restart Pulse.");
            log.warn("Tunnel start failed: cloudflared not located");
            return null;
        }

        // readEnvOrProp returns "" rather than null, so isBlank needs no null check here.
        String namedToken = readEnvOrProp(NAMED_TUNNEL_TOKEN_ENV);
        String namedHostname = readEnvOrProp(NAMED_TUNNEL_HOSTNAME_ENV);
        ProcessBuilder pb;
        // Any non-blank token selects NAMED mode, and then a hostname is mandatory.
        if (!namedToken.isBlank()) {
            if (namedHostname.isBlank()) {
                state.set(State.FAILED);
                lastError.set("CLOUDFLARED_NAMED_TUNNEL_TOKEN is set but "
                        + "CLOUDFLARED_NAMED_TUNNEL_HOSTNAME is not. Both are required for "
                        + "named-tunnel mode (the hostname is the URL Pulse advertises in "
                        + "Settings; cloudflared doesn't print it on stdout for named tunnels).");
                log.warn("Tunnel start failed: named tunnel token without hostname env");
                return null;
            }
            mode.set(Mode.NAMED);
            // Stderr is merged so one reader drains both streams and error text lands in
            // recentLogs.
            pb = new ProcessBuilder(
                    binary, "tunnel", "run", "--token", namedToken, "--no-autoupdate")
                    .redirectErrorStream(true);
            // The NAMED URL is known before launch, so a non-null URL cannot signal readiness; the
            // wait loop adds the 1.5 s survival check. Because it is non-null, the reader never
            // overwrites it.
            publicUrl.set(normaliseHostname(namedHostname));
            log.info("Tunnel mode=NAMED, hostname={}", namedHostname);
        } else {
            mode.set(Mode.QUICK);
            pb = new ProcessBuilder(
                    binary, "tunnel", "--url", "http://localhost:" + targetPort,
                    "--no-autoupdate")
                    .redirectErrorStream(true);
            log.info("Tunnel mode=QUICK, ephemeral trycloudflare.com URL");
        }
        final Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            state.set(State.FAILED);
            lastError.set("Located cloudflared at " + binary + " but failed to launch: "
                    + e.getMessage());
            log.warn("Tunnel start failed at exec of {}", binary, e);
            return null;
        }
        process.set(p);
        startedAt.set(Instant.now());

        // Daemon thread, so it never keeps the JVM alive; it ends at EOF, when the subprocess
        // exits.
        Thread reader = new Thread(() -> drainStdout(p), "tunnel-stdout-reader");
        reader.setDaemon(true);
        reader.start();

        // Polls every 200 ms, so at most about 150 checks before giving up.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (System.currentTimeMillis() < deadline) {
            String url = publicUrl.get();
            // QUICK is ready once the reader has parsed a URL. NAMED is ready once more than 1.5 s
            // have passed since launch.
            if (url != null && (mode.get() == Mode.QUICK
                    || System.currentTimeMillis() - startedAt.get().toEpochMilli() > 1_500L)) {
                // Liveness is rechecked after the window, so a token rejected within 1.5 s reports
                // FAILED, not RUNNING.
                if (!p.isAlive()) {
                    state.set(State.FAILED);
                    lastError.set("cloudflared exited within 1.5s of start. Most common causes: "
                            + "invalid named-tunnel token, expired credential, no network path "
                            + "to api.cloudflare.com. Check the recent logs.");
                    return null;
                }
                state.set(State.RUNNING);
                log.info("Tunnel started ({}): {}", mode.get(), url);
                return url;
            }
            if (!p.isAlive()) {
                state.set(State.FAILED);
                lastError.set("cloudflared exited before producing a URL. Check the recent "
                        + "logs for the actual error message.");
                log.warn("Tunnel start failed: cloudflared exited early");
                return null;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                state.set(State.FAILED);
                lastError.set("interrupted while waiting for tunnel URL");
                try { p.destroy(); } catch (Exception ignored) {}
                return null;
            }
        }
        state.set(State.FAILED);
        lastError.set("Timed out after 30 s waiting for the tunnel URL. Check that your network "
                + "can reach api.trycloudflare.com.");
        try { p.destroy(); } catch (Exception ignored) {}
        return null;
    }

    /**
     * Example: env "  " with property " x " yields "x"; neither set yields "".
     */
    private static String readEnvOrProp(String name) {
        String v = System.getenv(name);
        if (v != null && !v.isBlank()) return v.trim();
        v = System.getProperty(name);
        return v == null ? "" : v.trim();
    }

    private static String normaliseHostname(String raw) {
        String s = raw.trim();
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            return "https://" + s;
        }
        return s;
    }

    /** Stop the subprocess if running. Idempotent. */
    public synchronized void stop() {
        // From FAILED this still runs, clearing the process, URL and start time while keeping
        // lastError.
        if (state.get() == State.STOPPED) {
            return;
        }
        state.set(State.STOPPING);
        Process p = process.get();
        if (p != null && p.isAlive()) {
            // destroy asks the process to exit and waitFor blocks until it does; on interrupt it
            // is killed forcibly and the interrupt flag is restored.
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                p.destroyForcibly();
            }
        }
        process.set(null);
        publicUrl.set(null);
        startedAt.set(null);
        state.set(State.STOPPED);
        log.info("Tunnel stopped");
    }

    /** Snapshot for status display and diagnostics. */
    public Map<String, Object> status() {
        // Not synchronized: each field is read separately, so the map's values may come from
        // different moments.
        Process p = process.get();
        boolean alive = p != null && p.isAlive();
        State s = state.get();
        // Reconcile state vs liveness — if the subprocess died under us,
        // surface FAILED rather than leaving a stale RUNNING.
        if (s == State.RUNNING && !alive) {
            // compareAndSet avoids overwriting a transition made by another thread, and keeps a
            // more specific error already recorded.
            state.compareAndSet(State.RUNNING, State.FAILED);
            lastError.compareAndSet(null,
                    "cloudflared subprocess exited unexpectedly");
            s = State.FAILED;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", s.name());
        out.put("publicUrl", publicUrl.get() == null ? "" : publicUrl.get());
        out.put("startedAt", startedAt.get() == null ? "" : startedAt.get().toString());
        out.put("lastError", lastError.get() == null ? "" : lastError.get());
        // The array is a copy, so callers never see later buffer changes.
        out.put("recentLogs", recentLogs.toArray(new String[0]));
        out.put("targetPort", targetPort);
        out.put("mode", mode.get().name());
        out.put("binaryHint", "Install: winget install Cloudflare.cloudflared (Windows) / "
                + "brew install cloudflared (macOS) / see Cloudflare's download page for Linux.");
        out.put("restartAttemptsTotal", restartAttemptsTotal.get());
        out.put("restartAttemptsLastHour", restartAttemptsLastHour());
        return out;
    }

    /**
     * Try to restart the tunnel, subject to caps:
     * <ul>
     *   <li>Min 30 s between attempts
     *   <li>Cap of 10 attempts per rolling 1-hour window, beyond which
     *       restarts are refused
     *   <li>QUICK-mode restarts are refused unless the tunnel is stopped,
     *       because the URL won't be the same one a webhook receiver
     *       was given.
     * </ul>
     *
     * @return the new public URL if the restart succeeded, or null if
     *     refused / failed. Callers should check status() for the
     *     last error message.
     */
    public synchronized String restartWithBackoff() {
        // Prune first, so the cap check below counts only attempts from the last hour.
        long now = System.currentTimeMillis();
        long hourAgo = now - 3_600_000L;
        // Prune old timestamps from the deque.
        while (!restartTimestampsMs.isEmpty()) {
            Long oldest = restartTimestampsMs.peekFirst();
            // Timestamps are appended in increasing order, so pruning can stop at the first entry
            // inside the window.
            if (oldest == null || oldest >= hourAgo) break;
            restartTimestampsMs.pollFirst();
        }
        // Refused attempts are not recorded, so refusals never extend the window.
        if (restartTimestampsMs.size() >= RESTART_ATTEMPTS_PER_HOUR_CAP) {
            lastError.set("Restart cap reached: "
                    + RESTART_ATTEMPTS_PER_HOUR_CAP + " attempts in the last hour. "
                    + "Check cloudflared logs / token validity before re-enabling.");
            log.warn("Tunnel restart refused: hourly cap {} reached",
                    RESTART_ATTEMPTS_PER_HOUR_CAP);
            return null;
        }
        long lastAttempt = lastRestartAttemptMs.get();
        long sinceLast = now - lastAttempt;
        // Example: 12 000 ms since the last attempt is refused; 18 s more are needed.
        if (lastAttempt > 0 && sinceLast < MIN_RESTART_INTERVAL_MS) {
            lastError.set("Restart throttled — last attempt was " + sinceLast
                    + " ms ago, min interval is " + MIN_RESTART_INTERVAL_MS + " ms.");
            log.info("Tunnel restart throttled: {} ms since last attempt (min {} ms)",
                    sinceLast, MIN_RESTART_INTERVAL_MS);
            return null;
        }
        Mode m = mode.get();
        // QUICK restarts are allowed only from STOPPED, where no advertised URL is lost.
        if (m == Mode.QUICK && state.get() != State.STOPPED) {
            // Quick-tunnel restart always changes the URL, so it has to
            // go through stop()/start() as a deliberate choice.
            lastError.set("Auto-restart refused in QUICK mode — the URL changes on every "
                    + "restart, which would break every webhook config that pasted the "
                    + "previous URL. Use NAMED mode for restart-safe webhooks.");
            return null;
        }
        // Recorded before the restart runs, so a failed start still counts toward the cap and the
        // throttle.
        restartTimestampsMs.addLast(now);
        lastRestartAttemptMs.set(now);
        restartAttemptsTotal.incrementAndGet();
        // Stop the current subprocess, then start again.
        Process p = process.get();
        if (p != null && p.isAlive()) {
            p.destroy();
            try { p.waitFor(); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                p.destroyForcibly();
            }
        }
        // Set directly rather than through stop(), so start() below does not return early on
        // RUNNING.
        state.set(State.STOPPED);
        process.set(null);
        publicUrl.set(null);
        return start();
    }

    /** Total restart attempts since service construction. */
    public long restartAttemptsTotal() {
        return restartAttemptsTotal.get();
    }

    /** Public URL to advertise via /version, or null if the tunnel is not running. */
    public String publicUrlForVersionPayload() {
        // In NAMED mode publicUrl is set before the smoke test passes; gating on RUNNING keeps
        // that URL unadvertised until then.
        if (state.get() != State.RUNNING) {
            return null;
        }
        return publicUrl.get();
    }

    /** Returns the mode currently in effect (QUICK/NAMED). */
    public String currentMode() {
        return mode.get().name();
    }

    /** Restart attempts logged in the rolling one-hour window. */
    public int restartAttemptsLastHour() {
        // Unlike restartWithBackoff, this counts without pruning the deque.
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        int count = 0;
        for (Long ts : restartTimestampsMs) {
            if (ts >= hourAgo) count++;
        }
        return count;
    }

    @Override
    public void close() {
        stop();
    }

    private void drainStdout(Process p) {
        try (InputStream is = p.getInputStream();
             BufferedReader br = new BufferedReader(
                     new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                pushLog(line);
                Matcher m = QUICK_TUNNEL_URL.matcher(line);
                // Only the first match is kept; later matching lines never replace it.
                if (m.find() && publicUrl.get() == null) {
                    publicUrl.set(m.group(1));
                }
            }
        } catch (IOException e) {
            log.debug("Tunnel stdout reader closed: {}", e.getMessage());
        }
    }

    private void pushLog(String line) {
        recentLogs.add(line);
        while (recentLogs.size() > LOG_BUFFER_MAX) {
            recentLogs.pollFirst();
        }
    }
}
