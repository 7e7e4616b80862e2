package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external build command (e.g. {@code cargo build ...}) with a constrained environment
 * and bounded runtime and log capture.
 *
 * <p>This is not OS-level sandboxing. The controls are: a wall-clock timeout that forcibly
 * destroys the process, an allow-listed (not inherited-whole) environment, and a bounded log
 * capture.
 */
public final class SandboxedProcessRunner {

    private static final Logger log = LoggerFactory.getLogger(SandboxedProcessRunner.class);

    /**
     * The only environment variables a build command inherits from the server's own environment.
     * Everything else is dropped so a build does not see other values from the server's environment.
     */
    private static final List<String> ENV_ALLOWLIST =
            List.of("PATH", "HOME", "LANG", "LC_ALL", "TMPDIR", "CARGO_HOME", "RUSTUP_HOME", "USER");

    /** Hard cap on captured combined stdout+stderr, per {@link #run} call. */
    private final int maxLogChars;

    public SandboxedProcessRunner() {
        // Default cap: 512 * 1024 = 524,288 chars.
        this(512 * 1024);
    }

    public SandboxedProcessRunner(int maxLogChars) {
        // Zero or a negative value falls back to the 524,288-char default instead of disabling
        // capture.
        this.maxLogChars = maxLogChars > 0 ? maxLogChars : 512 * 1024;
    }

    /** Result of one {@link #run} call. {@code timedOut} implies {@code exitCode == -1}. */
    public record Result(int exitCode, String log, boolean timedOut) {
        public boolean success() {
            // A timed-out run is never a success, whatever its exit code.
            return exitCode == 0 && !timedOut;
        }
    }

    /**
     * Runs {@code command} with {@code workingDir} as its working directory and a scrubbed
     * environment containing only {@link #ENV_ALLOWLIST} variables present in this server's own
     * environment, plus {@code extraEnv} (e.g. {@code CARGO_NET_OFFLINE}) merged on top.
     *
     * @throws IOException if the process cannot be started at all (binary not found, permissions)
     */
    public Result run(List<String> command, Path workingDir, Map<String, String> extraEnv, Duration timeout)
            throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDir.toFile());
        // stderr is merged into stdout so one pump thread drains both and the log keeps their
        // interleaving.
        pb.redirectErrorStream(true);

        Map<String, String> env = pb.environment();
        // ProcessBuilder starts from a copy of this JVM's environment; clearing it first is what
        // makes the allow-list exclusive.
        env.clear();
        Map<String, String> parent = System.getenv();
        Map<String, String> scrubbed = new LinkedHashMap<>();
        for (String key : ENV_ALLOWLIST) {
            String v = parent.get(key);
            if (v != null) {
                scrubbed.put(key, v);
            }
        }
        if (extraEnv != null) {
            // extraEnv goes in after the allow-listed values, so it overrides them on a key clash.
            // Null is treated as empty.
            scrubbed.putAll(extraEnv);
        }
        env.putAll(scrubbed);

        log.debug("build exec: {} (cwd={})", command, workingDir);
        Process proc = pb.start();

        StringBuilder out = new StringBuilder();
        // Drain on a separate thread so a process that floods its output can never fill the OS pipe
        // buffer and block while we wait for it.
        Thread pump = new Thread(() -> drain(proc.getInputStream(), out), "wasm-build-log-pump");
        // A daemon pump cannot keep the JVM alive if it is still blocked on a read.
        pump.setDaemon(true);
        pump.start();

        boolean finished;
        try {
            finished = proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            proc.destroyForcibly();
            // An interrupt kills the process and reports a timeout. The pump is not joined, so the
            // log holds only what was captured so far.
            return new Result(-1, appendTruncationNotice(out) + "\n[interrupted]", true);
        }

        if (!finished) {
            proc.descendants().forEach(ProcessHandle::destroyForcibly);
            proc.destroyForcibly();
            try {
                // Gives the forced kill up to 5 s to take effect so the pipe closes and the pump
                // can reach EOF.
                proc.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The join is bounded at 2 s, so a stuck pump delays the caller by at most that long.
            joinQuietly(pump);
            return new Result(-1, appendTruncationNotice(out) + "\n[timed out after " + timeout.toMillis() + " ms — build killed]", true);
        }

        joinQuietly(pump);
        return new Result(proc.exitValue(), appendTruncationNotice(out), false);
    }

    private void drain(InputStream in, StringBuilder sink) {
        byte[] buf = new byte[8192];
        int n;
        try (InputStream stream = in) {
            while ((n = stream.read(buf)) != -1) {
                synchronized (sink) {
                    // The check runs before appending, so the buffer can overshoot the cap by up
                    // to one 8192-byte chunk. appendTruncationNotice trims that overshoot.
                    if (sink.length() >= maxLogChars) {
                        // Keep draining the pipe (so the process can't block on a full OS buffer)
                        // but stop accumulating.
                        continue;
                    }
                    sink.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            synchronized (sink) {
                // A read error ends capture but is recorded in the log instead of being thrown to
                // the waiting caller.
                sink.append("\n[log capture error: ").append(e.getMessage()).append(']');
            }
        }
    }

    private String appendTruncationNotice(StringBuilder out) {
        // Locks on the same builder the pump appends to, so the snapshot is not taken mid-append.
        synchronized (out) {
            String s = out.toString();
            if (s.length() >= maxLogChars) {
                // Trims the one-chunk overshoot. A log of exactly maxLogChars chars also gets the
                // notice.
                return s.substring(0, maxLogChars) + "\n[log truncated at " + maxLogChars + " chars]";
            }
            return s;
        }
    }

    private static void joinQuietly(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Overload with no extra environment. */
    public Result run(List<String> command, Path workingDir, Duration timeout) throws IOException {
        // Passes an empty map, so the command sees only the allow-listed variables.
        return run(command, workingDir, new LinkedHashMap<>(), timeout);
    }

    /** Builds a mutable command list from the given parts. */
    public static List<String> commandOf(String... parts) {
        // List.of makes a fixed copy and rejects null parts; wrapping it gives callers a list they
        // can append to.
        return new ArrayList<>(List.of(parts));
    }
}
