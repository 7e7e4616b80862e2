/*
 * Builds client source for one app. It parses the target language, then takes an OpenAPI document
 * either from a local JSON file or from the server. It passes that document with an app id to
 * AppClientGenerator.generate and writes the result to a file or to stdout. Each failure returns
 * early with its own exit code: 2 for bad arguments or a missing spec file, 1 for HTTP 401, 4 for
 * HTTP 404 or a descriptor the generator rejects, and 3 for other HTTP, read or write failures.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.cli.AppClientGenerator;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse app gen-client} — generate a typed, per-app SDK (TypeScript or Python)
 * from the app's OpenAPI descriptor. Render is client-side ({@link AppClientGenerator}).
 *
 * <p>Two sources, keeping the tool offline/scriptable:
 * <ul>
 *   <li>{@code --spec <file>} — a saved descriptor JSON; no server round-trip.</li>
 *   <li>{@code --app <id>} — fetch {@code GET /api/pulse/apps/<id>/openapi} with the saved
 *       CLI credentials.</li>
 * </ul>
 */
@CommandLine.Command(
        name = "gen-client",
        description = "Generate a typed client from an app's OpenAPI descriptor (TypeScript or Python).")
public final class AppGenClientCommand implements Callable<Integer> {

    /**
     * One mapper is reused for every --spec read; as a plain ObjectMapper it parses JSON, not
     * YAML.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @CommandLine.Option(names = {"--app", "-a"},
            description = "App id — fetches GET /api/pulse/apps/<app>/openapi from the server")
    String app;

    @CommandLine.Option(names = {"--spec", "-s"},
            description = "Path to a saved OpenAPI 3.1 descriptor JSON (offline; no server)")
    String spec;

    @CommandLine.Option(names = {"--lang", "-l"}, required = true,
            description = "Target: typescript | python | postman (a Postman v2.1 collection)")
    String lang;

    @CommandLine.Option(names = {"--out", "-o"},
            description = "Write the client here (default: stdout)")
    String out;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        AppClientGenerator.Lang language;
        try {
            language = AppClientGenerator.Lang.parse(lang);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        boolean hasApp = app != null && !app.isBlank();
        boolean hasSpec = spec != null && !spec.isBlank();
        // This is true when both sources or neither are given, e.g. --app crm --spec api.json, or
        // no source at all. Either case is a usage error and returns 2.
        if (hasApp == hasSpec) {
            System.err.println("Provide exactly one of --app <id> (fetch from server) or --spec < file> (offline).");
            return 2;
        }

        Map<String, Object> doc;
        String appId;
        try {
            if (hasSpec) {
                Path p = Path.of(spec);
                if (!Files.exists(p)) {
                    System.err.println("Spec file not found: " + spec);
                    return 2;
                }
                // Malformed JSON raises a Jackson exception, which is an IOException. It therefore
                // reaches the read-failure handler below and gives exit code 3.
                doc = MAPPER.readValue(Files.readAllBytes(p), new TypeReference<Map<String, Object>>() {});
                appId = hasApp ? app : appIdFromDoc(doc);
            } else {
                CliCredentials creds = CliCredentials.load();
                CliClient client = CliClient.fromCredentials(creds, server);
                // The app id is appended to the request path as given, without URL encoding.
                doc = client.get("/api/pulse/apps/" + app + "/openapi", new TypeReference<Map<String, Object>>() {});
                appId = app;
            }
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch descriptor: " + e.getMessage());
            // Status mapping: 401 gives 1, 404 gives 4, and anything else gives 3.
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        } catch (java.io.IOException e) {
            System.err.println("Failed to read spec file: " + e.getMessage());
            return 3;
        }

        String source;
        try {
            source = AppClientGenerator.generate(appId, doc, language);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }

        if (out != null && !out.isBlank()) {
            try {
                Path target = Path.of(out);
                // A bare file name such as client.ts has no parent, so no directories are created.
                // Otherwise any missing parent directories are created first. Files.writeString
                // replaces an existing file's content.
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.writeString(target, source);
                System.out.println("Wrote " + language.name().toLowerCase(Locale.ROOT)
                        + " client for '" + appId + "' to " + out);
            } catch (java.io.IOException e) {
                System.err.println("Failed to write client: " + e.getMessage());
                return 3;
            }
        } else {
            // Uses print rather than println, so the generated source reaches stdout unchanged and
            // can be redirected into a file.
            System.out.print(source);
        }
        return 0;
    }

    /** Derives the app id from {@code "<App> API"} (e.g. "Helpdesk API" → "Helpdesk"). */
    private static String appIdFromDoc(Map<String, Object> doc) {
        // Trims the title, drops a trailing " api" in any letter case, and trims again: "
        // Helpdesk API " becomes "Helpdesk". A title of just "API" lacks the leading space and
        // stays "API". Without a string info.title the id falls back to "app".
        Object info = doc.get("info");
        if (info instanceof Map<?, ?> infoMap && infoMap.get("title") instanceof String title) {
            String t = title.trim();
            if (t.toLowerCase(Locale.ROOT).endsWith(" api")) {
                return t.substring(0, t.length() - 4).trim();
            }
            return t;
        }
        return "app";
    }
}
