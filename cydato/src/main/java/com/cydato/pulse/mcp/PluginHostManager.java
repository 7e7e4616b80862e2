package com.cydato.pulse.mcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawns and supervises the plugin host sidecar JVM.
 *
 * <p>Owns: host process, bearer token, {@link SidecarMcpClient}.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #start()} — launch the host JAR, wait up to the startup
 *       budget for the ready marker, then refresh the tool catalog.</li>
 *   <li>{@link #stop()} — request shutdown over RPC, wait, then destroy
 *       the process (forcibly if it still does not exit).</li>
 * </ol>
 */
public final class PluginHostManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PluginHostManager.class);

    /** Stdout marker the host prints once it's accepting JSON-RPC. */
    static final String READY_MARKER_PREFIX = "PULSE_PLUGIN_HOST_READY port=";

    private final Path javaExe;
    private final Path hostJar;
    private final Path pluginsDir;
    private final Duration startupBudget;

    private Process process;
    private SidecarMcpClient client;
    private String authToken;
    private int boundPort = -1;

    /**
     * @param javaExe        path to the {@code java} binary that will run the host.
     * @param hostJar        path to the plugin host fat-jar.
     * @param pluginsDir     where plugin fat-jars live; created if missing.
     * @param startupBudget  how long to wait for the ready marker.
     */
    public PluginHostManager(Path javaExe, Path hostJar, Path pluginsDir, Duration startupBudget) {
        this.javaExe        = Objects.requireNonNull(javaExe,        "javaExe");
        this.hostJar        = Objects.requireNonNull(hostJar,        "hostJar");
        this.pluginsDir     = Objects.requireNonNull(pluginsDir,     "pluginsDir");
        this.startupBudget  = Objects.requireNonNull(startupBudget,  "startupBudget");
    }

    /**
     * Spawn the host process and wait for the ready marker. Returns once
     * the host is reachable at {@code 127.0.0.1:boundPort}; afterwards
     * {@link #client()} is non-null and the tool catalog has been refreshed.
     */
    public synchronized void start() throws IOException, InterruptedException {
        // An alive host makes start() a no-op, while a dead one is relaunched.
        if (process != null && process.isAlive()) {
            log.info("PluginHostManager.start() called but sidecar is already alive");
            return;
        }
        if (!Files.isExecutable(javaExe)) {
            throw new IOException("java executable not found / not executable: " + javaExe);
        }
        if (!Files.isRegularFile(hostJar)) {
            throw new IOException("plugin host JAR not found: " + hostJar);
        }
        Files.createDirectories(pluginsDir);

        // Bearer token shared with the host. 32 bytes from SecureRandom, hex-encoded.
        authToken = generateToken();

        // Build the launch command.
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe.toString());
        cmd.add("-Xms32m");
        cmd.add("-Xmx128m");
        cmd.add("-jar");
        cmd.add(hostJar.toString());
        cmd.add("--plugins-dir");
        cmd.add(pluginsDir.toString());

        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The token goes through the environment rather than the command, so the command logged
        // below never contains it.
        pb.environment().put("PULSE_PLUGIN_HOST_TOKEN", authToken);
        // Only stdout is piped, since the ready marker is read from it. Stderr goes straight to
        // this process's stderr.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

        log.info("Spawning plugin host: {}", String.join(" ", cmd));
        process = pb.start();

        // Wait for ready marker. Use a thread to tail stdout so we can
        // pick up the marker line and stop blocking on inputstream reads.
        boundPort = waitForReadyMarker();
        // stop() tears down the half-started process. The client is still null, so no shutdown RPC
        // is sent.
        if (boundPort < 0) {
            stop();
            throw new IOException(
                "plugin host did not print ready marker within " + startupBudget.toMillis() + "ms");
        }

        client = new SidecarMcpClient(boundPort, authToken, Duration.ofSeconds(30));
        log.info("Plugin host ready on 127.0.0.1:{}", boundPort);

        // First discovery round — populate the tool catalog.
        client.refreshToolCatalog();
    }

    /**
     * Throws before start() succeeds and again after stop().
     */
    public SidecarMcpClient client() {
        if (client == null) throw new IllegalStateException("PluginHostManager not started yet");
        return client;
    }

    public boolean isHealthy() {
        return process != null && process.isAlive() && client != null && client.isHealthy();
    }

    /**
     * -1 while no host is running.
     */
    public int boundPort() { return boundPort; }

    /**
     * Takes up to about 4 s after the RPC: 2 s for a graceful exit, then destroy(), another 2 s,
     * then destroyForcibly(). An interrupt restores the flag and kills the process at once.
     */
    public synchronized void stop() {
        if (process == null) return;
        try {
            if (client != null) client.requestShutdown();
        } catch (Exception e) {
            log.debug("requestShutdown failed: {}", e.getMessage());
        }
        try {
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
        log.info("Plugin host process exited (code={})",
                 process.isAlive() ? "pending" : process.exitValue());
        // Clearing state lets start() launch a fresh host.
        process = null;
        client = null;
        boundPort = -1;
    }

    @Override
    public void close() { stop(); }

    // ── Internals ──────────────────────────────────────────────────────

    /** Block (up to startupBudget) for the host to print its ready marker.
     *  Returns the bound port, or -1 if the marker did not appear in time. */
    private int waitForReadyMarker() throws IOException {
        // nanoTime is monotonic, so wall-clock changes do not stretch or shrink the budget.
        long deadline = System.nanoTime() + startupBudget.toNanos();
        // One-element array so the lambda can write the port back.
        int[] port = { -1 };
        Object signal = new Object();
        // The reader keeps running after the marker, relaying host output to the log and draining
        // the pipe until the host closes stdout.
        Thread.ofVirtual().name("plugin-host-stdout").start(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // For example, "PULSE_PLUGIN_HOST_READY port=41234" yields 41234. A malformed
                    // port leaves -1, so the waiter wakes, sees -1 and keeps waiting.
                    if (line.startsWith(READY_MARKER_PREFIX)) {
                        try {
                            port[0] = Integer.parseInt(
                                line.substring(READY_MARKER_PREFIX.length()).trim());
                        } catch (NumberFormatException nfe) {
                            log.warn("Malformed ready marker: {}", line);
                        }
                        synchronized (signal) { signal.notifyAll(); }
                    } else {
                        log.info("[plugin-host] {}", line);
                    }
                }
            } catch (IOException e) {
                log.debug("plugin-host stdout reader exited: {}", e.getMessage());
            }
        });

        process.onExit().thenRun(() -> { synchronized (signal) { signal.notifyAll(); } });
        synchronized (signal) {
            // Loops to recheck after timeouts and spurious wakeups. It leaves when the port is
            // found, the deadline passes, the thread is interrupted, or the host exits.
            while (port[0] < 0) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                try {
                    // wait(0) would block with no timeout, so the remaining time is rounded up to
                    // at least 1 ms.
                    if (process.isAlive()) signal.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (!process.isAlive()) {
                    log.error("Plugin host process died before printing ready marker (exit={})",
                              process.exitValue());
                    break;
                }
            }
        }
        return port[0];
    }

    /**
     * 32 random bytes give a 64-character hex token.
     */
    private static String generateToken() {
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }
}
