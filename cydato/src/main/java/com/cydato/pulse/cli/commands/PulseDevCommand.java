package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.PulseCli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse dev [dir]} — the local development loop in one command: a local Pulse
 * ({@code server start --dev}, which reuses one already answering the port and logs the CLI in),
 * then {@code deploy} of the app, then a redeploy whenever a file of the app changes, until
 * interrupted ({@code --no-watch} stops after the first deploy). The steps run the real commands
 * in-process, so each keeps its own logic; the loop's deploys skip the OpenAPI and SDK writes,
 * which would land in the watched folder.
 */
@Command(name = "dev",
        description = "Local dev loop: start a local Pulse (auto-logged-in), deploy the app, redeploy on every change.")
public final class PulseDevCommand implements Callable<Integer> {

    @Parameters(index = "0", arity = "0..1", description = "App directory (default: current dir)")
    String dir = ".";

    @Option(names = {"--port", "-p"}, defaultValue = "9090", description = "Local server HTTP port (default 9090).")
    int port;

    @Option(names = "--data-dir", defaultValue = "./pulse-data",
            description = "Local server data directory (default ./pulse-data).")
    String dataDir;

    @Option(names = "--no-watch", description = "Deploy once and exit instead of redeploying on changes.")
    boolean noWatch;

    @Option(names = "--interval", defaultValue = "1000",
            description = "How often to look for changes, in milliseconds (default 1000).")
    long intervalMillis;

    @Override
    public Integer call() {
        Path root = Path.of(dir);
        if (!Files.isDirectory(root)) {
            CliConsole.errln("Not a directory: " + dir);
            return 2;
        }
        int code = PulseCli.dispatch(new String[] {"server", "start", "--dev",
                "--port", String.valueOf(port), "--data-dir", dataDir});
        if (code != 0) return code;
        List<String> deploy = List.of("deploy", dir, "--server", "http://localhost:" + port,
                "--no-openapi", "--no-sdk");
        code = PulseCli.dispatch(deploy.toArray(new String[0]));
        if (noWatch) return code;

        Path data = Path.of(dataDir).toAbsolutePath().normalize();
        long last = fingerprint(root, data);
        CliConsole.println();
        CliConsole.println("Watching " + root.toAbsolutePath().normalize() + " for changes (Ctrl-C to stop) …");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            long now = fingerprint(root, data);
            if (now == last) continue;
            last = now;
            CliConsole.println();
            CliConsole.println("Change detected — redeploying …");
            code = PulseCli.dispatch(deploy.toArray(new String[0]));
            if (code != 0) CliConsole.errln("Redeploy failed (exit " + code + ") — fix it and save again.");
        }
        return code;
    }

    /**
     * A hash of every file's path, size and modification time under {@code root}, leaving out
     * hidden entries (such as {@code .pulse/}) and the server's data dir.
     */
    static long fingerprint(Path root, Path dataDir) {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> !p.toAbsolutePath().normalize().startsWith(dataDir))
                    .filter(p -> root.relativize(p).toString().isEmpty()
                            || Stream.iterate(root.relativize(p), q -> q != null, Path::getParent)
                                    .noneMatch(q -> q.getFileName().toString().startsWith(".")))
                    .filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return 31L * p.toString().hashCode() + Files.size(p) * 17
                                    + Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            return 0;
                        }
                    }).sum();
        } catch (IOException | java.io.UncheckedIOException e) {
            return 0;
        }
    }
}
