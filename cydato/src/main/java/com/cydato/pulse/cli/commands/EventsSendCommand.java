/*
 * Sends one event body to an app's ingress URL with java.net.http, authenticating with the ingress
 * secret header. Each coordinate is resolved from the command-line flag first, then the app
 * directory's ingress state, then a fallback: "in" for the path and the active profile's server
 * for the base URL. The body is read before anything else, so an unreadable file fails first. A
 * missing app id, secret or server also returns 2, while network errors and non-2xx replies return
 * 1.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.AppLocalState;
import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse events send} — POST a JSON event file to a deployed app's ingress
 * ({@code POST {server}/api/pulse/ingest/{app}/{path}} with header
 * {@code X-Pulse-Secret}). The ingress coordinates are read from the
 * {@code .pulse/ingress.json} in the app directory, so a dev runs:
 *
 * <pre>  cd my-app && pulse events send event.json</pre>
 *
 * {@code --app}/{@code --secret}/{@code --server}/{@code --path} override the
 * discovered values. A clear error explains a missing state or a rejected secret.
 */
@Command(name = "send", description = "POST a JSON event file to a deployed app's ingress (reads .pulse/ingress.json).")
public final class EventsSendCommand implements Callable<Integer> {

    @Parameters(index = "0", description = "JSON event file to send ('-' for stdin).")
    String file;

    @Parameters(index = "1", arity = "0..1", description = "App directory holding .pulse/ingress.json (default: current dir).")
    String dir = ".";

    @Option(names = "--app", description = "App id (default: from .pulse/ingress.json).") String app;
    @Option(names = "--secret", description = "Ingress secret (default: from .pulse/ingress.json).") String secret;
    @Option(names = "--server", description = "Server base URL (default: ingress state, else active profile).") String server;
    @Option(names = "--path", description = "Ingress path (default: from state, else 'in').") String path;

    @Override
    public Integer call() {
        byte[] body;
        try {
            body = readBody();
        } catch (IOException e) {
            CliConsole.errln("Could not read event " + file + ": " + e.getMessage());
            return 2;
        }
        Optional<AppLocalState.Ingress> state = AppLocalState.readIngress(Path.of(dir));
        // A blank flag is treated like an absent one, so --app "" falls through to the state file.
        String appId = firstNonBlank(app, state.map(AppLocalState.Ingress::app).orElse(null));
        String sec = firstNonBlank(secret, state.map(AppLocalState.Ingress::secret).orElse(null));
        String ingressPath = firstNonBlank(path, state.map(AppLocalState.Ingress::path).orElse(null), "in");
        // activeServer() runs as an argument before firstNonBlank, so credentials are loaded even
        // when --server or the state supplies the URL.
        String base = firstNonBlank(server, state.map(AppLocalState.Ingress::server).orElse(null), activeServer());

        if (appId == null) {
            CliConsole.errln("No app id — run this from a deployed app dir (with .pulse/ingress.json), or pass --app.");
            return 2;
        }
        if (sec == null) {
            CliConsole.errln("No ingress secret — deploy the app first (writes .pulse/ingress.json), or pass --secret (printed by `pulse deploy`).");
            return 2;
        }
        if (base == null || base.isBlank()) {
            CliConsole.errln("No server URL — pass --server, or `pulse login` / `pulse server start --dev` first.");
            return 2;
        }

        String url = trimSlash(base) + "/api/pulse/ingest/" + appId + "/" + ingressPath;
        HttpResponse<String> res;
        try {
            // The body bytes are sent unchanged, with no JSON check. The request times out after
            // 15 seconds, and a timeout arrives as an IOException in the catch below.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("X-Pulse-Secret", sec)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CliConsole.errln("Could not reach " + url + ": " + e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            CliConsole.errln("Interrupted while sending to " + url);
            return 1;
        }
        // Integer division accepts any 2xx; for example, 204 / 100 == 2.
        if (res.statusCode() / 100 == 2) {
            CliConsole.println("✓ sent to " + appId + "  →  " + res.body());
            return 0;
        }
        // 401 gets a dedicated message pointing at the secret, while every other status prints its
        // code and the response body.
        if (res.statusCode() == 401) {
            CliConsole.errln("Rejected (401): invalid or missing ingress secret for " + appId
                    + ". Re-deploy or pass the current --secret.");
            return 1;
        }
        CliConsole.errln("Ingress returned " + res.statusCode() + ": " + res.body());
        return 1;
    }

    private byte[] readBody() throws IOException {
        if ("-".equals(file)) return System.in.readAllBytes();
        Path p = Path.of(file);
        // Directories and missing paths are rejected with "not a file", which call() reports with
        // exit 2.
        if (!Files.isRegularFile(p)) throw new IOException("not a file");
        return Files.readAllBytes(p);
    }

    private static String activeServer() {
        var active = CliCredentials.load().current();
        return active == null ? null : active.server();
    }

    private static String firstNonBlank(String... vals) {
        // Returns the first argument that is non-null and not blank, or null when there is none.
        // With "in" as the last argument, the ingress path is never null.
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }

    private static String trimSlash(String s) {
        return s.replaceAll("/+$", "");
    }
}
