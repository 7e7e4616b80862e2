package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse app docs [<app>]} — open an app's <b>interactive</b> Swagger UI
 * ("Try it out") in the browser, <b>pre-authenticated</b> with the current token.
 *
 * <p>This complements {@code pulse app gen-client} (which writes a <em>typed SDK</em>
 * for your code): {@code docs} opens the explorer the server hosts. The token is passed
 * in the <b>URL fragment</b> ({@code #token=…}), which the browser does not send to the
 * server. Token-less callers get the plain docs page and click <em>Authorize</em> manually.
 * No desktop browser (e.g. a headless host)? {@code --print-url} emits the same
 * pre-authenticated link.
 */
@CommandLine.Command(
        name = "docs",
        description = "Open the app's interactive Swagger UI (Try-it-out), pre-authenticated with your token.")
public final class AppDocsCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", arity = "0..1",
            description = "App id (or use --app).")
    String appPositional;

    @CommandLine.Option(names = {"--app", "-a"}, description = "App id.")
    String app;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile.")
    String server;

    @CommandLine.Option(names = "--print-url",
            description = "Print the pre-authenticated URL (token in the fragment) instead of opening a browser.")
    boolean printUrl;

    @Override
    public Integer call() {
        // A non-blank --app wins over the positional id when both are given.
        String appId = app != null && !app.isBlank() ? app : appPositional;
        if (appId == null || appId.isBlank()) {
            CliConsole.errln("Provide an app id:  pulse app docs <app>");
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        CliCredentials.Profile active = creds.current();
        CliCredentials.Profile prof = active;
        String base;
        // --server replaces the profile's URL. A saved profile registered for that server, if any,
        // supplies the token.
        if (server != null && !server.isBlank()) {
            base = server;
            CliCredentials.Profile match = creds.profileForServer(server);
            prof = match;
        } else {
            base = active != null ? active.server() : null;
        }
        // Exits 1 when neither --server nor the active profile yields a URL.
        if (base == null || base.isBlank()) {
            CliConsole.errln("No server configured. Run `pulse server start --dev` or `pulse login --server <url>`.");
            return 1;
        }
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        String token = prof != null ? prof.token() : null;
        // The token rides in the #token fragment, so it stays client-side.
        String docsUrl = base + "/api/pulse/app-docs/" + appId;
        // With no token or a blank one, the plain docs URL is used. Otherwise the token is
        // URL-encoded so characters such as '&' or '#' cannot cut the fragment short.
        String authUrl = (token == null || token.isBlank())
                ? docsUrl
                : docsUrl + "#token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);

        // --print-url never touches a browser and exits 0 even without a token, in which case it
        // prints the plain URL.
        if (printUrl) {
            CliConsole.println(authUrl);
            return 0;
        }
        // Only docsUrl is echoed to the terminal, so the token never appears in console output.
        if (openInBrowser(authUrl)) {
            CliConsole.println("Opened the Swagger UI for '" + appId + "' in your browser (pre-authenticated).");
            CliConsole.println("  " + docsUrl);
        } else {
            CliConsole.println("Swagger UI for '" + appId + "':");
            CliConsole.println("  " + docsUrl);
            if (token == null || token.isBlank()) {
                CliConsole.println("  (open it, then click Authorize and paste your token)");
            } else {
                CliConsole.println("  (no desktop browser here — run `pulse app docs " + appId
                        + " --print-url` for a pre-authenticated link, or open the URL above and click Authorize)");
            }
        }
        return 0;
    }

    /** Open {@code url} with the platform's default browser. */
    private static boolean openInBrowser(String url) {
        // java.awt.Desktop comes first. Any Throwable here, including a headless environment,
        // drops through to the OS launcher.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop d = Desktop.getDesktop();
                if (d.isSupported(Desktop.Action.BROWSE)) {
                    d.browse(URI.create(url));
                    return true;
                }
            }
        } catch (Throwable t) {
            // fall through to the OS launcher
        }
        // The launcher fallback covers only Windows and macOS; every other OS returns false. True
        // means the process started, not that a page actually opened.
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                return true;
            }
            if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
                return true;
            }
        } catch (Throwable t) {
            // best-effort only
        }
        return false;
    }
}
