package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.LocalDevServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse server start} — start a local Pulse in the background, with
 * {@code --dev} auto-provisioning a local account and logging the CLI in.
 *
 * <p>The engine is resolved by {@link LocalDevServer#resolveEngineLaunch}.</p>
 */
@CommandLine.Command(name = "start",
        description = "Start a local Pulse in the background (with --dev: auto-login, ready for `pulse deploy`).")
public final class ServerStartCommand implements Callable<Integer> {

    /**
     * Used both for the engine launch and for the localhost URL probed for health, so the two
     * always agree.
     */
    @CommandLine.Option(names = {"--port", "-p"}, defaultValue = "9090",
            description = "HTTP port (default 9090).")
    int port;

    @CommandLine.Option(names = {"--data-dir", "-d"}, defaultValue = "./pulse-data",
            description = "Data directory (default ./pulse-data).")
    String dataDir;

    @CommandLine.Option(names = "--dev",
            description = "Dev mode: auto-provision a local account and log the CLI in.")
    boolean dev;

    @CommandLine.Option(names = "--profile", defaultValue = "default",
            description = "Credentials profile to write the auto-login into.")
    String profile;

    /**
     * Turned into a Duration for the health wait; the default 90 waits up to 90 seconds.
     */
    @CommandLine.Option(names = "--timeout", defaultValue = "90",
            description = "Seconds to wait for the server to become healthy (default 90).")
    int timeoutSeconds;

    @Override
    public Integer call() {
        String baseUrl = "http://localhost:" + port;
        Path data = Path.of(dataDir);

        // Probing first lets a second start reuse a running server instead of launching another
        // one on the same port.
        boolean alreadyUp = LocalDevServer.isRunning(baseUrl);
        if (alreadyUp) {
            CliConsole.println("Pulse already running at " + baseUrl + " — reusing it.");
        } else if (!spawn(baseUrl, data)) {
            return 1; // spawn() already printed the reason
        }

        // freshlyStarted is false when the server was reused, which changes only the first
        // checklist line.
        if (dev) return autoLogin(baseUrl, data, !alreadyUp);

        CliConsole.println("Pulse is running at " + baseUrl + " (data: "
                + data.toAbsolutePath() + ")");
        CliConsole.println("Next: `pulse login --server " + baseUrl + " -u <user>` then `pulse deploy .`");
        CliConsole.println("Stop it with: `pulse server stop --data-dir " + dataDir + "`");
        return 0;
    }

    /** Spawn the engine detached and wait for it to become healthy. */
    private boolean spawn(String baseUrl, Path data) {
        LocalDevServer.EngineLaunch launch = LocalDevServer.resolveEngineLaunch(port, data.toString());
        if (launch == null) {
            CliConsole.errln("Cannot locate the Pulse engine to launch (no app-image launcher "
                    + "and no classpath). Start it manually or run `pulse` from the packaged jar/binary.");
            return false;
        }

        List<String> cmd = launch.command();
        // Engine output goes to <data>/logs/server.out, for example ./pulse-data/logs/server.out
        // with the defaults; its directory must exist before the redirect is set up.
        Path logFile = data.resolve("logs").resolve("server.out");
        try {
            Files.createDirectories(logFile.getParent());
        } catch (IOException e) {
            CliConsole.errln("Could not create the log directory " + logFile.getParent() + ": " + e.getMessage());
            return false;
        }

        CliConsole.println("Starting Pulse on " + baseUrl + " ...");
        Process proc;
        try {
            // stderr is merged into stdout and both go to the log file, so one file holds all
            // engine output.
            ProcessBuilder pb = new ProcessBuilder(cmd)
                    .redirectOutput(logFile.toFile())
                    .redirectErrorStream(true);
            // Variables named in clearEnv are removed from the inherited environment first, then
            // launch.env is added, so a key present in both ends up with the launch value.
            launch.clearEnv().forEach(pb.environment()::remove);
            pb.environment().putAll(launch.env());
            proc = pb.start();
        } catch (IOException e) {
            CliConsole.errln("Failed to launch the engine: " + e.getMessage());
            return false;
        }

        try {
            // A failed pid write is only a warning, and the start goes on to the health wait.
            LocalDevServer.writePidFile(data, proc.pid(), port);
        } catch (IOException e) {
            CliConsole.errln("Warning: could not write the pid file: " + e.getMessage());
        }

        // On timeout the process is left running; exitValue is read only once isAlive is false,
        // since it throws while the process still runs.
        boolean healthy = LocalDevServer.waitForHealthy(baseUrl, Duration.ofSeconds(timeoutSeconds));
        if (!healthy) {
            CliConsole.errln("Pulse did not become healthy within " + timeoutSeconds + "s.");
            if (!proc.isAlive()) {
                CliConsole.errln("The engine process exited (code " + proc.exitValue()
                        + "). See the log: " + logFile.toAbsolutePath());
            } else {
                CliConsole.errln("Still starting — check the log: " + logFile.toAbsolutePath());
            }
            return false;
        }
        return true;
    }

    /** Provision the local dev identity and log the CLI in. */
    private int autoLogin(String baseUrl, Path data, boolean freshlyStarted) {
        LocalDevServer.DevIdentity id;
        try {
            // Identity and login failures each exit 1 with their own message; the
            // IllegalStateException text from provisionAndLogin is shown as-is.
            id = LocalDevServer.loadOrCreateIdentity(data);
        } catch (IOException e) {
            CliConsole.errln("Could not create the local dev identity: " + e.getMessage());
            return 1;
        }
        try {
            LocalDevServer.provisionAndLogin(baseUrl, id, CliCredentials.load(), profile);
        } catch (IllegalStateException e) {
            CliConsole.errln(e.getMessage());
            return 1;
        }

        // Onboarding checklist: each line names a thing that just became
        // true, the last line names the single next step.
        CliConsole.println();
        if (freshlyStarted) {
            // The pid is read back from the pid file; when it cannot be read the suffix is simply
            // left out.
            String pid = LocalDevServer.readPid(data).map(p -> " (PID " + p + ")").orElse("");
            CliConsole.println("  ✓ engine started detached" + pid);
        } else {
            CliConsole.println("  ✓ reusing the engine already running here");
        }
        CliConsole.println("  ✓ workspace ready at " + data.toAbsolutePath());
        CliConsole.println("  ✓ logged in as \"" + id.username() + "\" — profile \"" + profile
                + "\" (JWT cached)");
        CliConsole.println();
        CliConsole.println("OK - Pulse is running at " + baseUrl + ".");
        CliConsole.println("  👉 Next step: pulse deploy .   (or explore with `pulse doctor` / `pulse explain .`)");
        CliConsole.println("  Stop: pulse server stop --data-dir " + dataDir);
        return 0;
    }
}
