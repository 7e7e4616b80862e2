package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.LocalDevServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse server stop} — stop the background Pulse started by
 * {@code pulse server start}.
 *
 * <p>Best-effort stop via the recorded pid file. Asks the process to
 * terminate and waits a few seconds for a graceful exit, escalating to
 * {@code destroyForcibly} if the process lingers. With nothing to stop it
 * exits 0 and prints a friendly note; a stale pid record (a dead pid, or one
 * now held by a process that is not the engine) is cleared.</p>
 */
@CommandLine.Command(name = "stop",
        description = "Stop the background Pulse started by `pulse server start`.")
public final class ServerStopCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--data-dir", "-d"}, defaultValue = "./pulse-data",
            description = "Data directory the server was started with (default ./pulse-data).")
    String dataDir;

    @Override
    public Integer call() {
        Path data = Path.of(dataDir);
        // The pid comes from the record in this data dir, so a different --data-dir than at start
        // reports nothing to stop.
        Optional<Long> pid = LocalDevServer.readPid(data);
        if (pid.isEmpty()) {
            System.out.println("No running Pulse recorded for data dir " + data.toAbsolutePath()
                    + " (no .pulse-server.json).");
            return 0;
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(pid.get());
        // An unknown or dead pid is a stale record: it is cleared and the command exits 0.
        if (handle.isEmpty() || !handle.get().isAlive()) {
            System.out.println("Pulse (pid " + pid.get() + ") is not running — clearing stale record.");
            LocalDevServer.clearPidFile(data);
            return 0;
        }

        ProcessHandle proc = handle.get();
        // After a crash or a reboot the pid may belong to another process: one that does not run
        // the engine is left alone, and the record is stale.
        if (!isPulseEngine(proc)) {
            System.out.println("Pid " + pid.get() + " is not a Pulse engine — clearing stale record.");
            LocalDevServer.clearPidFile(data);
            return 0;
        }
        // Graceful request first, up to 8 s; then a forced kill with up to 4 s more, about 12 s at
        // most.
        proc.destroy();
        boolean exited = waitForExit(proc, 8);
        if (!exited) {
            proc.destroyForcibly();
            waitForExit(proc, 4);
        }
        // The record is cleared even if the forced kill has not finished within its wait.
        LocalDevServer.clearPidFile(data);
        System.out.println("Stopped Pulse (pid " + pid.get() + ").");
        return 0;
    }

    /**
     * Whether the process runs the engine as {@code pulse server start} launches it: the
     * app-image launcher, or a java command line naming PulseLauncher. Linux reports only the
     * first 4 KiB of a command line, which a long class path fills before the class name; such a
     * line, reported without its argument list, counts when its executable is the java that
     * start runs.
     */
    private static boolean isPulseEngine(ProcessHandle proc) {
        ProcessHandle.Info info = proc.info();
        Optional<String> appImage = LocalDevServer.appImageLauncher();
        return (appImage.isPresent() && info.command().equals(appImage))
                || info.commandLine().map(c -> c.contains("com.cydato.pulse.PulseLauncher")).orElse(false)
                || (info.arguments().isEmpty() && info.command().equals(Optional.of(LocalDevServer.javaBinary())));
    }

    private static boolean waitForExit(ProcessHandle proc, int seconds) {
        // nanoTime gives a monotonic deadline unaffected by clock changes; the process is polled
        // every 150 ms.
        long deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (System.nanoTime() < deadline) {
            if (!proc.isAlive()) return true;
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and report the current state without waiting further.
                Thread.currentThread().interrupt();
                return !proc.isAlive();
            }
        }
        return !proc.isAlive();
    }
}
