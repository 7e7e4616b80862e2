package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.cli.CliConsole;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse upgrade} — check for (and, per install channel, apply) the latest Pulse CLI release.
 *
 * <p>Asks the download proxy for the latest version ({@code <proxy>/latest-pulse-cli}), compares it to the
 * running {@link PulseVersion#current()}, and reports a result. It always prints the upgrade command and can
 * auto-run it for managed channels ({@code --run}).
 *
 * <p>The proxy supplies the latest version only, so the upgrade commands are built locally from the detected
 * channel. The proxy base can be overridden via {@code PULSE_DL_BASE}.
 *
 * <p><b>Flags.</b>
 * <ul>
 *   <li>{@code --check} — print the update status only and set the exit code ({@link #EXIT_UPDATE_AVAILABLE}
 *       = 10 when an update exists, 0 when up-to-date, 1 when the proxy is unreachable). For scripts / CI.</li>
 *   <li>{@code --run} — after printing the status, execute the command on the {@code NPM} and {@code BREW}
 *       channels, and on {@code CURL_SH} outside Windows. Other channels still just print. A running dev build
 *       never auto-runs (and never detects as an update).</li>
 *   <li>bare — report status + the command, run nothing.</li>
 * </ul>
 *
 * <p><b>Exit codes.</b> {@code 0} up-to-date (or dev build / nothing run), {@code 1}
 * proxy-unreachable with {@code --check}, {@link #EXIT_UPDATE_AVAILABLE} =
 * {@code 10} when {@code --check} finds an update, or the upgrade command's own exit code when {@code --run}
 * actually ran it.
 */
@CommandLine.Command(name = "upgrade",
        aliases = {"update"},
        description = "Update the Pulse CLI to the latest published version (detects your install channel).")
public final class UpgradeCommand implements Callable<Integer> {

    /** {@code --check} found an update available. 1 is reserved for "update server unreachable". */
    public static final int EXIT_UPDATE_AVAILABLE = 10;

    private static final String DEFAULT_PROXY = "https://updates.pulse-cli.example";
    private static final String INSTALL_HOST  = "https://get.pulse-cli.example";
    private static final ObjectMapper MAPPER  = new ObjectMapper();

    /** Report whether an update is available and set the exit code; don't print the run hint or run anything. */
    @CommandLine.Option(names = "--check", description = "Only report whether an update is available; exit 10 if so (for scripts).")
    boolean checkOnly;

    /** After the status line, actually run the upgrade for these install channels. */
    @CommandLine.Option(names = "--run", description = "Actually run the upgrade for your channel (npm/Homebrew, or curl|sh re-install on Unix).")
    boolean run;

    /** How this CLI was installed — drives WHICH command we suggest. */
    public enum Channel { CURL_SH, NPM, SCOOP, BREW, JAR, UNKNOWN }

    @Override
    public Integer call() {
        // Any os.name containing "win" counts as Windows, which selects PowerShell commands and
        // shell.
        final boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        final String current = PulseVersion.current();

        // jpackage sets jpackage.app-path only in a packaged launcher; jar runs use the classpath.
        final Channel channel = detectChannel(System.getProperty("jpackage.app-path"),
                System.getProperty("java.class.path"), windows);
        // Computed before the fetch so the offline path can still print it.
        final String cmd = upgradeCommand(channel, windows);

        final String latest = fetchLatestVersion(proxyBase());
        if (latest == null) {
            CliConsole.errln("Could not reach the update server (" + proxyBase()
                    + "). You are on Pulse v" + current + ".");
            CliConsole.println("To upgrade when back online:");
            CliConsole.println("  " + cmd);
            // --check exits non-zero when unreachable so a script doesn't mistake "offline" for "up-to-date".
            return checkOnly ? 1 : 0;
        }

        final boolean callerIsDev = isDev(current);
        // Dev builds never compare. Only a strictly newer latest counts, so an equal or older one
        // means up-to-date.
        final boolean updateAvailable = !callerIsDev && PulseVersion.compare(latest, current) > 0;

        // --check returns here, before any --run handling, even when both flags are given.
        if (checkOnly) {
            if (callerIsDev) {
                CliConsole.println("Running a dev build (v" + current + "); latest release is v" + latest + ".");
                return 0;
            }
            CliConsole.println(updateAvailable
                    ? "Update available: v" + current + " -> v" + latest
                    : "Pulse v" + current + " is the latest.");
            return updateAvailable ? EXIT_UPDATE_AVAILABLE : 0;
        }

        // A dev build is never reported as outdated; just point at the release install command.
        if (callerIsDev) {
            CliConsole.println("You're running a dev build (v" + current + "). Latest release is v" + latest + ".");
            CliConsole.println("Install the release with:");
            CliConsole.println("  " + cmd);
            return 0;
        }
        if (!updateAvailable) {
            CliConsole.println("Pulse v" + current + " is already the latest. Nothing to do.");
            return 0;
        }
        CliConsole.println("Update available: v" + current + " -> v" + latest + " (channel: " + label(channel) + ")");
        if (run) {
            if (!canAutoRun(channel, windows)) {
                CliConsole.println("This channel can't be upgraded automatically. Run:");
                CliConsole.println("  " + cmd);
                return 0;
            }
            CliConsole.println("Running: " + cmd);
            // Blocks until the command finishes; its exit code becomes this command's exit code.
            final int code = runShell(cmd, windows);
            if (code == 0) CliConsole.println("Done. Verify with: pulse --version");
            else {
                CliConsole.errln("Upgrade command exited with code " + code + ". Run it manually:");
                CliConsole.errln("  " + cmd);
            }
            return code;
        }
        CliConsole.println("Upgrade with:");
        CliConsole.println("  " + cmd);
        // The --run hint is shown only for channels that canAutoRun accepts.
        if (canAutoRun(channel, windows)) CliConsole.println("...or let me run it:  pulse upgrade --run");
        return 0;
    }

    /** {@code PULSE_DL_BASE} override or the default proxy, trailing slashes trimmed. */
    static String proxyBase() {
        final String env = System.getenv("PULSE_DL_BASE");
        if (env != null && !env.isBlank()) {
            // All trailing slashes go, so "base//" becomes "base" and the "/latest-pulse-cli" join
            // has one slash.
            String b = env.trim();
            while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
            return b;
        }
        return DEFAULT_PROXY;
    }

    /** A blank, {@code dev} or snapshot version counts as a dev build. */
    static boolean isDev(String current) {
        if (current == null || current.isBlank()) return true;
        final String c = current.toLowerCase(Locale.ROOT);
        // Case-insensitive, so "1.2.0-SNAPSHOT" is a dev build. "dev" must match the whole string.
        return c.equals("dev") || c.contains("snapshot");
    }

    /** Sniff the install channel from the runtime location. */
    static Channel detectChannel(String appPath, String classpath, boolean windows) {
        // The app path wins over the classpath. Backslashes are turned into slashes and everything
        // is lowercased so Windows paths match these markers. Checks run in order, so a
        // node_modules path under a brew prefix detects as NPM.
        final String hint = normalize(appPath != null && !appPath.isBlank() ? appPath : classpath);
        if (hint != null) {
            if (hint.contains("/node_modules/") && hint.contains("pulse-cli")) return Channel.NPM;
            if (hint.contains("/scoop/")) return Channel.SCOOP;
            if (hint.contains("/cellar/pulse") || hint.contains("/homebrew/") || hint.contains("/linuxbrew/"))
                return Channel.BREW;
            if (hint.contains("/.pulse/")) return Channel.CURL_SH;
        }
        // A packaged launcher in no recognised directory is assumed to be a curl|sh install.
        if (appPath != null && !appPath.isBlank()) return Channel.CURL_SH;
        // Only a classpath whose whole string ends in .jar counts as JAR.
        if (classpath != null && classpath.toLowerCase(Locale.ROOT).endsWith(".jar")) return Channel.JAR;
        return Channel.UNKNOWN;
    }

    private static String normalize(String path) {
        if (path == null || path.isBlank()) return null;
        return path.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    /** The copy-paste upgrade command for a channel. */
    static String upgradeCommand(Channel channel, boolean windows) {
        return switch (channel) {
            case CURL_SH  -> windows
                    ? "irm " + INSTALL_HOST + "/install.ps1 | iex"
                    : "curl -fsSL " + INSTALL_HOST + " | sh";
            case NPM      -> "npm i -g @example-org/pulse-cli@latest";
            case SCOOP    -> "scoop update pulse";
            case BREW     -> "brew upgrade pulse";
            // Jar and unknown installs get the same reinstall command as curl|sh.
            case JAR, UNKNOWN -> windows
                    ? "irm " + INSTALL_HOST + "/install.ps1 | iex"
                    : "curl -fsSL " + INSTALL_HOST + " | sh";
        };
    }

    /** Whether {@code --run} may execute this channel's command: curl|sh re-install outside Windows, npm, and brew.
     *  Scoop/jar/unknown only print. */
    static boolean canAutoRun(Channel channel, boolean windows) {
        return switch (channel) {
            // The Windows reinstall is only printed, never run.
            case CURL_SH  -> !windows;
            case NPM, BREW -> true;
            case SCOOP, JAR, UNKNOWN -> false;
        };
    }

    static String label(Channel c) {
        return switch (c) {
            case CURL_SH -> "curl|sh";   case NPM -> "npm";      case SCOOP -> "scoop";
            case BREW -> "homebrew";     case JAR -> "jar";      case UNKNOWN -> "unknown";
        };
    }

    /** GET {@code <base>/latest-pulse-cli} → {@code {"version":"…"}}; null on any failure (unreachable/garbled). */
    private String fetchLatestVersion(String base) {
        try {
            // A new client is built per call. The 10s connect and 10s request timeouts keep an
            // offline check from hanging.
            final HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            final HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/latest-pulse-cli"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json")
                    .header("User-Agent", "pulse-cli/" + PulseVersion.current())
                    .GET().build();
            final HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any non-2xx status is treated the same as unreachable.
            if (resp.statusCode() / 100 != 2) return null;
            final JsonNode n = MAPPER.readTree(resp.body());
            // A missing or blank version field is treated as failure, not as an empty version.
            final String v = n.path("version").asText("");
            return v.isBlank() ? null : v.trim();
        } catch (Exception ignored) {
            return null; // offline / timeout / bad JSON — the check is informational, never fail on it
        }
    }

    /** Run {@code cmd} via the platform shell so pipes resolve, inheriting stdio. Returns its exit code. */
    private int runShell(String cmd, boolean windows) {
        try {
            // Runs through a shell so the piped install commands resolve.
            final ProcessBuilder pb = windows
                    ? new ProcessBuilder("powershell", "-NoProfile", "-Command", cmd)
                    : new ProcessBuilder("sh", "-c", cmd);
            // Inherits stdio so progress and any prompts reach the user.
            pb.inheritIO();
            return pb.start().waitFor();
        } catch (Exception e) {
            CliConsole.errln("Could not launch the upgrade: " + e.getMessage());
            return 1;
        }
    }
}
