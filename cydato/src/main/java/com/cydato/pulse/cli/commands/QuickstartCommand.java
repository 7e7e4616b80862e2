package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.LocalDevServer;
import com.cydato.pulse.cli.PulseCli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse quickstart <name>} — onboarding collapsed into one command.
 * It sequences the existing commands, running each in-process, so each
 * command keeps its own logic and flags:
 * <ol>
 *   <li>{@link NewCommand} — scaffold a runnable app into {@code --dir},
 *       unless the folder already exists;</li>
 *   <li>{@code server start --dev} — a local Pulse, only when nothing is
 *       already answering that port;</li>
 *   <li>{@code deploy} — build + deploy the scaffolded app;</li>
 *   <li>{@code events send} — push the app's {@code sample.json} through
 *       the now-running app.</li>
 * </ol>
 *
 * <p>There is no separate login step: the dev server start step leaves the
 * CLI logged in. Fail-fast — any non-zero step exit stops the sequence and
 * the command returns it.
 */
@Command(
        name = "quickstart",
        description = "Guided first run: scaffold -> local server -> deploy -> send an event, in one command."
)
public final class QuickstartCommand implements Callable<Integer> {

    /** One step of the sequence: a human label plus the argv to run. */
    record Step(String label, List<String> argv) {}

    @Parameters(index = "0", arity = "0..1", paramLabel = "NAME",
            description = "App name (default: hello-pulse). Also the folder it scaffolds into.")
    String nameArg;

    @Option(names = {"--lang", "-l"}, defaultValue = "js",
            description = "Handler language for the scaffold: js (default) | python.")
    String lang;

    @Option(names = {"--dir", "-d"},
            description = "Target directory (default: ./<name>).")
    String dir;

    @Option(names = {"--port", "-p"}, defaultValue = "9090",
            description = "Local server HTTP port (default 9090).")
    int port;

    @Option(names = "--data-dir", defaultValue = "./pulse-data",
            description = "Local server data directory (default ./pulse-data).")
    String dataDir;

    @Option(names = "--force",
            description = "Re-scaffold even if the app folder already exists.")
    boolean force;

    @Option(names = "--plan",
            description = "Print the ordered commands and exit — execute nothing (safe preview).")
    boolean plan;

    // ── step execution seam ─────────────────────────────────────────────
    // Each step runs the real CLI command in-process; the runner field can
    // be replaced to run the sequence without executing the commands.

    /** Runs one step's argv and returns its exit code. */
    interface StepRunner {
        int run(List<String> argv);
    }

    /** Default runner: execute the Pulse command in-process. */
    static final StepRunner CLI_RUNNER = argv ->
            new CommandLine(new PulseCli())
                    .execute(argv.toArray(new String[0]));

    /** Runner used for each step; defaults to {@link #CLI_RUNNER}. */
    static StepRunner runner = CLI_RUNNER;

    @Override
    public Integer call() {
        String name = nameArg == null || nameArg.isBlank() ? "hello-pulse" : nameArg;
        // Bad input exits 2 before the server is probed or any step runs. The name also becomes
        // the default folder and appears in the printed URLs.
        if (!name.matches("[A-Za-z0-9._-]+")) {
            CliConsole.errln("Invalid app name '" + name + "'. Use letters, digits, '.', '_' or '-' only.");
            return 2;
        }
        // Only validity is checked here. The raw --lang value, not the normalized one, is passed
        // on to the scaffold step.
        if (NewCommand.normalizeLang(lang) == null) {
            CliConsole.errln("Unknown --lang '" + lang + "'. Supported: js, python.");
            return 2;
        }
        String appDir = (dir == null || dir.isBlank()) ? name : dir;

        // Decide up-front, from the live state, which steps are actually
        // needed — so `--plan` is an honest preview and the real run never
        // re-scaffolds over an existing app or boots a second server.
        boolean serverUp = LocalDevServer.isRunning("http://localhost:" + port);
        // With --force this is always false, so the scaffold step is planned and receives --force.
        boolean folderExists = Files.exists(Path.of(appDir)) && !force;

        List<Step> steps = planSteps(name, appDir, lang, force, port, dataDir, serverUp, folderExists);

        if (plan) {
            CliConsole.println("Quickstart plan for '" + name + "' (nothing executed):");
            for (Step s : steps) {
                CliConsole.println("  pulse " + String.join(" ", s.argv()) + "    # " + s.label());
            }
            CliConsole.println();
            CliConsole.println("Run it: pulse quickstart " + name);
            return 0;
        }

        if (serverUp) {
            CliConsole.println("Reusing the Pulse already running on port " + port + ".");
        }
        if (folderExists) {
            CliConsole.println("Reusing the existing app folder '" + appDir + "' (pass --force to re-scaffold).");
        }

        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            CliConsole.println();
            CliConsole.println("[" + (i + 1) + "/" + steps.size() + "] " + s.label());
            // Order matters: the server must be up before deploy, and deploy must happen before
            // the event send.
            int code = runner.run(s.argv());
            if (code != 0) {
                CliConsole.errln("Step failed (`pulse " + String.join(" ", s.argv())
                        + "` exited " + code + "). Fix it and re-run `pulse quickstart " + name + "`.");
                // The failing step's own exit code is returned unchanged, and later steps are not
                // run.
                return code;
            }
        }

        CliConsole.println();
        CliConsole.println("Done. Your app '" + name + "' is live and processed the sample event.");
        CliConsole.println("  read results : GET  http://localhost:" + port
                + "/api/pulse/x/" + name + "/results");
        CliConsole.println("  live feed    : GET  http://localhost:" + port
                + "/api/pulse/x/" + name + "/live");
        CliConsole.println("  tail logs    : pulse logs -f --data-dir " + dataDir);
        CliConsole.println("  edit + redeploy: edit " + appDir + "/process.* then `pulse deploy " + appDir + "`");
        return 0;
    }

    /**
     * The ordered command sequence quickstart should run, given the live
     * state (steps that are already satisfied are omitted). Pure and
     * side-effect-free — driven entirely by the arguments; {@link #call()}
     * executes exactly this list. Deploy and the event send are always
     * included.
     */
    static List<Step> planSteps(String name, String appDir, String lang, boolean force,
                                int port, String dataDir, boolean serverUp, boolean folderExists) {
        List<Step> steps = new ArrayList<>();

        // --force only reaches the argv on this path, which --force itself guarantees is taken.
        if (!folderExists) {
            List<String> argv = new ArrayList<>(List.of("new", name, "--dir", appDir, "--lang", lang));
            if (force) {
                argv.add("--force");
            }
            steps.add(new Step("scaffold a runnable app", argv));
        }

        if (!serverUp) {
            steps.add(new Step("start a local Pulse (auto-logged-in)",
                    List.of("server", "start", "--dev", "--port", String.valueOf(port),
                            "--data-dir", dataDir)));
        }

        // Deploy and send are never skipped, even when the app folder and the server were both
        // reused.
        steps.add(new Step("build + deploy the app", List.of("deploy", appDir)));
        steps.add(new Step("send the sample event through it",
                List.of("events", "send", appDir + "/sample.json", appDir)));
        return steps;
    }
}
