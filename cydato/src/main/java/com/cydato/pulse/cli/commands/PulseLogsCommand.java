package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code pulse logs} &mdash; show (and optionally follow) the local Pulse
 * server log.
 *
 * <p>Reads {@code <data-dir>/logs/server.out} and falls back to
 * {@code logs/pulse.log}. {@code --lines} shows the trailing N lines first;
 * {@code --follow} then keeps streaming new appends with a small polling
 * tail that restarts from the top of the file when it shrinks.
 */
@Command(
        name = "logs",
        description = "Show (and with -f follow) the local Pulse server log."
)
public final class PulseLogsCommand implements Callable<Integer> {

    @Option(names = {"--data-dir", "-d"}, defaultValue = "./pulse-data",
            description = "Data directory the server was started with (default ./pulse-data).")
    String dataDir;

    @Option(names = {"--lines", "-n"}, defaultValue = "200",
            description = "Number of trailing lines to show first (default 200).")
    int lines;

    @Option(names = {"--follow", "-f"},
            description = "Keep streaming new log output until interrupted.")
    boolean follow;

    /** Poll cadence for {@code --follow}. */
    static final long POLL_MILLIS = 400L;

    @Override
    public Integer call() {
        Path logFile = resolveLog(Path.of(dataDir));
        if (logFile == null) {
            CliConsole.errln("No server log under " + Path.of(dataDir).toAbsolutePath()
                    + "/logs — is Pulse started here? (`pulse server start --dev`)");
            return 1;
        }

        long fromByte;
        try {
            // A negative --lines is treated as 0, so nothing is printed and --follow streams only
            // what is appended from now on.
            fromByte = printTail(logFile, Math.max(0, lines));
        } catch (IOException e) {
            CliConsole.errln("Could not read " + logFile + ": " + e.getMessage());
            return 1;
        }

        if (!follow) {
            return 0;
        }
        return followFrom(logFile, fromByte);
    }

    /**
     * Pick the log to show: {@code server.out} if present, otherwise
     * {@code pulse.log}; {@code null} when neither exists.
     */
    static Path resolveLog(Path data) {
        Path logs = data.resolve("logs");
        Path serverOut = logs.resolve("server.out");
        // server.out wins whenever it exists, even if pulse.log is also present.
        if (Files.isRegularFile(serverOut)) {
            return serverOut;
        }
        Path pulseLog = logs.resolve("pulse.log");
        if (Files.isRegularFile(pulseLog)) {
            return pulseLog;
        }
        return null;
    }

    /**
     * Print the trailing {@code n} lines of {@code file} to stdout and return
     * the byte offset {@link #followFrom} should resume at (the file's size
     * before printing).
     */
    private static long printTail(Path file, int n) throws IOException {
        // The size is taken before the lines are read, and following resumes at this offset rather
        // than at the end of what was printed.
        long size = Files.size(file);
        if (n > 0) {
            // Reads the whole file and keeps only the last n lines.
            List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
            Deque<String> tail = new ArrayDeque<>();
            for (int i = Math.max(0, all.size() - n); i < all.size(); i++) {
                tail.add(all.get(i));
            }
            for (String l : tail) {
                CliConsole.println(l);
            }
        }
        return size;
    }

    private int followFrom(Path file, long startByte) {
        long pos = startByte;
        try {
            // The loop ends only on interrupt or when an IOException is thrown, for example when
            // Files.size fails because the log is gone.
            while (!Thread.currentThread().isInterrupted()) {
                long size = Files.size(file);
                if (size < pos) {
                    // Truncated or rotated under us — re-sync from the start
                    // of the new file.
                    pos = 0;
                }
                if (size > pos) {
                    try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                        raf.seek(pos);
                        // Each poll reads at most 1 << 20 = 1,048,576 bytes, so the int cast
                        // cannot overflow. A 3 MiB backlog drains over three polls with a 400 ms
                        // sleep after each.
                        byte[] buf = new byte[(int) Math.min(size - pos, 1 << 20)];
                        int read = raf.read(buf);
                        if (read > 0) {
                            System.out.print(new String(buf, 0, read, StandardCharsets.UTF_8));
                            System.out.flush();
                            pos += read;
                        }
                    }
                }
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller. Being interrupted is the
                    // normal way to stop following, so it exits 0.
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            return 0;
        } catch (IOException e) {
            CliConsole.errln("Stopped following " + file + ": " + e.getMessage());
            return 1;
        }
    }
}
