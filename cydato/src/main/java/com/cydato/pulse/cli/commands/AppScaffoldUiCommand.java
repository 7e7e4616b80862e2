/*
 * Generates a frontend project for one app from its OpenAPI descriptor and writes it to disk.
 * `call()` first checks that exactly one of `--app` or `--spec` is set. It then loads the
 * descriptor as a map, either from a local JSON file or from the server. From that map it builds a
 * TypeScript client, passes the client into the UI generator, and writes each returned file under
 * the target directory. Exit codes are 0 for success, 1 for an unauthorised fetch, 2 for bad usage
 * or a missing spec file, 4 for an unknown app and 3 for any other failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.apps.AppUiGenerator;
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
 * {@code scaffold-ui} — write a <em>bespoke</em> Vite + React + Tailwind (shadcn-style) frontend
 * for a Pulse App Platform application.
 *
 * <p>The descriptor is either fetched from the server ({@code --app}) or read from a saved
 * OpenAPI file ({@code --spec}); generation is delegated to {@link AppUiGenerator} +
 * {@link AppClientGenerator}.
 */
@CommandLine.Command(name = "scaffold-ui",
        description = "Scaffold a bespoke Vite+React+Tailwind (shadcn-style) frontend for an app.")
public final class AppScaffoldUiCommand implements Callable<Integer> {

    /**
     * One shared Jackson mapper. It parses the spec file into a map and converts that map into the
     * tree form the UI generator takes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @CommandLine.Option(names = {"--app", "-a"},
            description = "App id — fetches the descriptor from the server") String app;
    @CommandLine.Option(names = {"--spec", "-s"},
            description = "Path to a saved OpenAPI 3.1 descriptor JSON (offline)") String spec;
    @CommandLine.Option(names = {"--dir", "-d"},
            description = "Target directory (default: ./<app>-ui)") String dir;
    @CommandLine.Option(names = {"--force", "-f"},
            description = "Overwrite existing files") boolean force;
    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile") String server;

    @Override
    public Integer call() {
        // Counts the non-blank options out of `--app` and `--spec`. Both set gives 2 and neither
        // gives 0, and both are rejected with exit code 2 before any I/O happens.
        int given = (app != null && !app.isBlank() ? 1 : 0) + (spec != null && !spec.isBlank() ? 1 : 0);
        if (given != 1) {
            System.err.println("Provide exactly one of --app <id> or --spec < file>.");
            return 2;
        }

        Map<String, Object> docMap;
        String appId;
        try {
            if (spec != null && !spec.isBlank()) {
                Path p = Path.of(spec);
                // A missing file is reported as bad usage (2), not as a read failure (3). An
                // unreadable or malformed file still reaches the `IOException` handler below.
                if (!Files.exists(p)) { System.err.println("Spec file not found: " + spec); return 2; }
                docMap = MAPPER.readValue(Files.readAllBytes(p), new TypeReference<Map<String, Object>>() {});
                appId = (app != null && !app.isBlank()) ? app : appIdFromDoc(docMap);
            } else {
                CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
                docMap = client.get("/api/pulse/apps/" + app + "/openapi",
                        new TypeReference<Map<String, Object>>() {});
                appId = app;
            }
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch descriptor: " + e.getMessage());
            // Maps the HTTP status to an exit code: 401 gives 1, 404 gives 4, and every other
            // status gives 3.
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        } catch (IOException e) {
            System.err.println("Failed to read spec: " + e.getMessage());
            return 3;
        }

        // The same descriptor is used in two shapes: the client generator reads the raw map, while
        // the UI generator reads this `JsonNode` tree.
        JsonNode descriptor = MAPPER.valueToTree(docMap);
        // The TypeScript client source has to exist first, because its text is handed to the UI
        // generator as an input.
        String clientTs = AppClientGenerator.generate(appId, docMap, AppClientGenerator.Lang.TYPESCRIPT);
        Map<String, String> files = AppUiGenerator.generate(appId, descriptor, clientTs, null);

        // With no `--dir`, the output goes to a folder named after the app id, relative to the
        // working directory. For example, an id of "orders" gives "orders-ui".
        Path root = Path.of((dir != null && !dir.isBlank()) ? dir : appId + "-ui");
        try {
            for (Map.Entry<String, String> e : files.entrySet()) {
                Path target = root.resolve(e.getKey());
                // Each file is checked just before it is written, so hitting an existing file
                // stops the loop with exit 3. Any files written earlier in this run stay on disk.
                if (Files.exists(target) && !force) {
                    System.err.println("Refusing to overwrite existing file: " + target);
                    System.err.println("Re-run with --force to overwrite.");
                    return 3;
                }
                if (target.getParent() != null) Files.createDirectories(target.getParent());
                // Writes UTF-8 text. With `--force`, an existing file is truncated and replaced.
                Files.writeString(target, e.getValue());
            }
        } catch (IOException e) {
            System.err.println("Failed to scaffold UI: " + e.getMessage());
            return 3;
        }

        System.out.println("Scaffolded bespoke UI for '" + appId + "' in " + root
                + " (" + files.size() + " files).");
        System.out.println("Next: cd " + root + " && npm install"
                + " && VITE_PULSE_URL=http://localhost:9090 npm run dev");
        return 0;
    }

    /**
     * Derives an app id from `info.title`. The title is trimmed, and a trailing " api" (any case)
     * is dropped. For example, "  Orders API " becomes "Orders", while a bare "API" is kept
     * unchanged because it lacks the leading space. If there is no title string, "app" is
     * returned.
     */
    private static String appIdFromDoc(Map<String, Object> doc) {
        if (doc.get("info") instanceof Map<?, ?> info && info.get("title") instanceof String t) {
            String s = t.trim();
            return s.toLowerCase(Locale.ROOT).endsWith(" api") ? s.substring(0, s.length() - 4).trim() : s;
        }
        return "app";
    }
}
