/*
 * Produces a handoff folder for building a UI with an external generator. The folder holds a
 * pretty-printed copy of the app's OpenAPI descriptor and a Markdown prompt describing
 * conventions, auth and every route. `call()` validates that exactly one of `--app` or `--spec` is
 * set and loads the descriptor from a file or from the server. It then writes both files, and
 * `brief()` renders the prompt by walking the descriptor's paths. The base URL embedded in the
 * prompt is a fixed local default, except when the descriptor was fetched from the server, in
 * which case the client's base URL is used. Exit codes match the scaffold command: 0 for success,
 * 1 for an unauthorised fetch, 2 for bad usage, 4 for an unknown app and 3 for other failures.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code ui-brief} — emits everything needed to have <em>Lovable / v0 / bolt</em> build a UI
 * against the app's API:
 *
 * <ul>
 *   <li>{@code openapi.json} — the app's OpenAPI 3.1 descriptor;</li>
 *   <li>{@code LOVABLE-BRIEF.md} — a self-contained prompt to paste into the tool: the
 *       conventions, the route catalogue, the auth contract and the base URL.</li>
 * </ul>
 *
 * <p>Pulse remains the backend; the chosen tool generates the frontend.
 */
@CommandLine.Command(name = "ui-brief",
        description = "Emit OpenAPI + a paste-ready brief to generate the UI in Lovable / v0 / bolt.")
public final class AppUiBriefCommand implements Callable<Integer> {

    /**
     * Used both to parse the spec file and to pretty-print the descriptor into `openapi.json`.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Path-item keys that name operations; other keys (parameters, summary, servers…) are not routes. */
    private static final Set<String> HTTP_METHODS =
            Set.of("GET", "PUT", "POST", "DELETE", "OPTIONS", "HEAD", "PATCH", "TRACE");

    @CommandLine.Option(names = {"--app", "-a"},
            description = "App id — fetches the descriptor from the server") String app;
    @CommandLine.Option(names = {"--spec", "-s"},
            description = "Path to a saved OpenAPI 3.1 descriptor JSON (offline)") String spec;
    @CommandLine.Option(names = {"--dir", "-d"},
            description = "Target directory (default: ./<app>-ui-brief)") String dir;
    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile") String server;

    @Override
    public Integer call() {
        // Both options set gives 2, neither gives 0, and either case exits with 2 before touching
        // the filesystem or network.
        int given = (app != null && !app.isBlank() ? 1 : 0) + (spec != null && !spec.isBlank() ? 1 : 0);
        if (given != 1) {
            System.err.println("Provide exactly one of --app <id> or --spec < file>.");
            return 2;
        }

        // Stays at this local default in offline `--spec` mode, since there is no client to ask
        // for a base URL.
        String baseUrl = "http://localhost:9090";
        Map<String, Object> docMap;
        String appId;
        try {
            if (spec != null && !spec.isBlank()) {
                Path p = Path.of(spec);
                if (!Files.exists(p)) { System.err.println("Spec file not found: " + spec); return 2; }
                docMap = MAPPER.readValue(Files.readAllBytes(p), new TypeReference<Map<String, Object>>() {});
                appId = (app != null && !app.isBlank()) ? app : appIdFromDoc(docMap);
            } else {
                CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
                docMap = client.get("/api/pulse/apps/" + app + "/openapi",
                        new TypeReference<Map<String, Object>>() {});
                appId = app;
                // After a server fetch, the brief points at the same origin the CLI just talked
                // to.
                baseUrl = client.baseUrl();
            }
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch descriptor: " + e.getMessage());
            // 401 gives exit 1, 404 gives exit 4, and any other status gives exit 3.
            return e.status() == 401 ? 1 : e.status() == 404 ? 4 : 3;
        } catch (IOException e) {
            System.err.println("Failed to read spec: " + e.getMessage());
            return 3;
        }

        // Defaults to a folder named after the app id. For example, an id of "orders" gives
        // "orders-ui-brief".
        Path root = Path.of((dir != null && !dir.isBlank()) ? dir : appId + "-ui-brief");
        try {
            // Creates the root and any missing parents. Unlike the scaffold command, existing
            // files here are overwritten without a `--force` check.
            if (root.getParent() != null) Files.createDirectories(root);
            else Files.createDirectories(root);
            // Writes the descriptor as it was loaded, with indentation added. Map order follows
            // the parsed document, because Jackson reads JSON objects into insertion-ordered maps.
            Files.writeString(root.resolve("openapi.json"),
                    MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(docMap));
            Files.writeString(root.resolve("LOVABLE-BRIEF.md"),
                    brief(appId, baseUrl, docMap));
        } catch (IOException e) {
            System.err.println("Failed to write brief: " + e.getMessage());
            return 3;
        }

        System.out.println("Wrote UI brief for '" + appId + "' to " + root + ":");
        System.out.println("  openapi.json       — attach this in Lovable / v0 / bolt");
        System.out.println("  LOVABLE-BRIEF.md   — paste this as the prompt");
        return 0;
    }

    /**
     * Builds one Markdown bullet per operation, in descriptor order, then fills the prompt
     * template. Non-map path items or operations are skipped, and a descriptor without a `paths`
     * map yields "_(none)_".
     */
    private static String brief(String appId, String baseUrl, Map<String, Object> doc) {
        StringBuilder routes = new StringBuilder();
        Object pathsObj = doc.get("paths");
        if (pathsObj instanceof Map<?, ?> paths) {
            for (Map.Entry<?, ?> e : paths.entrySet()) {
                String path = String.valueOf(e.getKey());
                if (e.getValue() instanceof Map<?, ?> ops) {
                    for (Map.Entry<?, ?> oe : ops.entrySet()) {
                        // Operation keys are matched case-insensitively by upper-casing them. Keys
                        // outside `HTTP_METHODS`, such as "parameters", produce no bullet.
                        String verb = String.valueOf(oe.getKey()).toUpperCase(Locale.ROOT);
                        if (!HTTP_METHODS.contains(verb)) continue;
                        String summary = "";
                        boolean stream = false;
                        if (oe.getValue() instanceof Map<?, ?> op) {
                            Object s = op.get("summary");
                            if (s != null) summary = String.valueOf(s);
                            // Only a real JSON boolean `true` marks a stream. The string "true"
                            // does not.
                            stream = Boolean.TRUE.equals(op.get("x-pulse-stream"));
                        }
                        // Example: a GET on "/orders" with summary "List orders" and a stream flag
                        // renders as "- `GET /orders` (SSE stream) — List orders". A blank summary
                        // drops the dash part.
                        routes.append("- `").append(verb).append(' ').append(path).append('`')
                                .append(stream ? " (SSE stream)" : "")
                                .append(summary.isBlank() ? "" : " — " + summary).append('\n');
                    }
                }
            }
        }

        String template = """
                # Build a UI for "%ID%" (Pulse App Platform)

                Paste this prompt into **Lovable / v0 / bolt** and attach `openapi.json` from this
                folder. You'll get a frontend of their quality; **Pulse remains the backend**
                (collections, pipelines, agents, public ingress) — the UI just calls the API below.

                ## Prompt to paste

                > Build a polished, production-grade React + TypeScript + Tailwind dashboard for the
                > "%ID%" application. The API is described by the attached OpenAPI 3.1 document.
                > Conventions:
                > - GET routes under `/api/pulse/x/%ID%/…` return `{ records: [{ id, doc }] }` — render
                >   them as tables; show `priority`/`status`/`risk`/`stage` fields as coloured badges.
                > - A GET route marked `x-pulse-stream: true` is Server-Sent Events — render a live feed.
                > - POST routes under `/api/pulse/x/%ID%/…` accept a JSON body — render them as forms.
                > - Collection CRUD lives under `/api/pulse/apps/%ID%/collections/{c}/…`.
                > Make it look like a real product: a sidebar, a header, KPI stat cards, charts where
                > useful, empty/loading/error states, light + dark themes.

                ## API base URL

                `%BASE%`  — the UI should call the API at this origin (or proxy `/api` to it).

                ## Auth contract

                Pulse uses a JWT. Obtain one and send it as `Authorization: Bearer <token>`:

                ```
                POST %BASE%/api/auth/login   { "username": "...", "password": "..." }
                → { "accessToken": "<JWT>", ... }      # send accessToken as the Bearer token
                ```

                Public ingress endpoints (if the app declares `sources[]`) are the exception — they
                take a per-source secret header `X-Pulse-Secret`, not a JWT.

                ## Routes

                %ROUTES%
                """;
        // `replace` substitutes every occurrence, since `%ID%` appears several times. The routes
        // are inserted last, so any placeholder-like text inside a summary is not rescanned for
        // `%ID%` or `%BASE%`.
        return template
                .replace("%ID%", appId)
                .replace("%BASE%", baseUrl)
                .replace("%ROUTES%", routes.toString().isBlank() ? "_(none)_" : routes.toString());
    }

    /**
     * Same rule as in the scaffold command. The title is trimmed, and a trailing " api" is removed
     * case-insensitively, so "Orders API" gives "Orders". Without `info.title` the id is "app".
     */
    private static String appIdFromDoc(Map<String, Object> doc) {
        if (doc.get("info") instanceof Map<?, ?> info && info.get("title") instanceof String t) {
            String s = t.trim();
            return s.toLowerCase(Locale.ROOT).endsWith(" api") ? s.substring(0, s.length() - 4).trim() : s;
        }
        return "app";
    }
}
