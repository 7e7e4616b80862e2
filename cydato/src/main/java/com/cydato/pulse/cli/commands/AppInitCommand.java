/*
 * Writes a starter app to disk without contacting a server: a JSON manifest and a Markdown README.
 * Both come from text blocks whose %ID% marker is replaced by the validated name. Files go under
 * --dir, or under a directory named after the app, through write, which applies the --force rule
 * and creates parent directories. On success it lists the written files relative to the root and
 * prints follow-up commands. Exit code 2 means an invalid name; 3 means a refused overwrite or
 * another I/O error.
 */
package com.cydato.pulse.cli.commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse app init --name <app>} — scaffold a deployable App manifest.
 *
 * <p>The scaffold is the <em>full, working</em> App-Platform pattern, not a stub:
 * an {@code items} collection the operator can read back over the
 * Gateway, a rule-based triage agent that scores items over a realtime topic, and
 * a persisted {@code decisions} collection it writes its verdicts into — all
 * wired by a public, secret-gated webhook.
 */
@CommandLine.Command(
        name = "init",
        description = "Scaffold a deployable App manifest (offline).")
public final class AppInitCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--name", "-n"}, required = true,
            description = "App id (letters, digits, '.', '_' or '-')")
    String name;

    @CommandLine.Option(names = {"--dir", "-d"},
            description = "Target directory (default: ./<name>)")
    String dir;

    @CommandLine.Option(names = {"--force", "-f"}, description = "Overwrite existing files")
    boolean force;

    @Override
    public Integer call() {
        // The whole name must match the pattern, so "crm-v2.1" passes while "my app" (space) or
        // "crm/x" (slash) fails with exit code 2. The same value is later substituted into the
        // JSON, the README and the default directory name.
        if (name == null || name.isBlank() || !name.matches("[A-Za-z0-9._-]+")) {
            System.err.println("Invalid --name '" + name + "'. Use letters, digits, '.', '_' or '-' only.");
            return 2;
        }
        // A relative --dir or the default name resolves against the working directory.
        Path root = Path.of(dir != null && !dir.isBlank() ? dir : name);
        try {
            List<Path> written = new ArrayList<>();
            // app.json is written before README.md. If only README.md already exists and --force
            // is off, app.json is still created before the refusal is raised.
            written.add(write(root.resolve("app.json"), manifest(name)));
            written.add(write(root.resolve("README.md"), readme(name)));
            System.out.println("Scaffolded app '" + name + "' in " + root + ":");
            for (Path p : written) {
                // Each path was built by resolving against root, so relativize yields just the
                // file name, e.g. app.json.
                System.out.println("  " + root.relativize(p));
            }
            System.out.println();
            System.out.println("Next steps:");
            System.out.println("  pulse app deploy -f " + root.resolve("app.json"));
            System.out.println("  pulse app gen-client --app " + name
                    + " --lang typescript -o " + name + "Client.ts");
            return 0;
        } catch (FileExistsException e) {
            System.err.println(e.getMessage());
            System.err.println("Re-run with --force to overwrite.");
            return 3;
        } catch (IOException e) {
            System.err.println("Failed to scaffold app: " + e.getMessage());
            return 3;
        }
    }

    /**
     * The manifest. {@code %ID%} is substituted (not {@code String.format}) so the
     * many literal {@code %} placeholders ({@code %ID%.items.in}) read naturally.
     */
    private static String manifest(String id) {
        // replace substitutes every %ID% occurrence. For example, the name crm gives the topics
        // crm.items.in and crm.scored and the secret change-me-crm. The two nodes are linked only
        // by topic: the agent's outputTopic equals the sink's inputTopic. The ingest route and the
        // intake webhook share the agent's inputTopic, so renaming one topic means renaming its
        // partners too.
        return """
                {
                  "id": "%ID%",
                  "collections": ["items", "decisions"],
                  "pipelines": [
                    {
                      "name": "%ID%-triage",
                      "description": "Rule-based agent: flag every item with score > 50 for review, then persist the verdict",
                      "nodes": [
                        {
                          "type": "agent",
                          "label": "Triage",
                          "config": {
                            "engine": "rule-based",
                            "inputTopic": "%ID%.items.in",
                            "outputTopic": "%ID%.scored",
                            "stopOnFirstMatch": true,
                            "rules": [
                              { "condition": "score > 50", "action": "review", "priority": 10 }
                            ]
                          }
                        },
                        {
                          "type": "sink",
                          "subType": "appdata",
                          "label": "Persist decisions",
                          "config": {
                            "inputTopic": "%ID%.scored",
                            "collection": "decisions",
                            "promote": "decision=data.actionTag",
                            "drop": "action,source_key,agentId,agentName,reasoning,confidence,source_event_id,source_topic,reason,data,event_type,event_payload"
                          }
                        }
                      ],
                      "edges": []
                    }
                  ],
                  "routes": [
                    { "path": "items", "kind": "data", "collection": "items" },
                    { "path": "decisions", "kind": "data", "collection": "decisions" },
                    { "path": "ingest", "kind": "pipeline", "topic": "%ID%.items.in" },
                    { "path": "live", "kind": "stream", "topic": "%ID%.scored" }
                  ],
                  "sources": [
                    { "path": "intake", "kind": "webhook", "topic": "%ID%.items.in", "secret": "change-me-%ID%" }
                  ],
                  "placement": { "data": "h2", "compute": "embedded" }
                }
                """.replace("%ID%", id);
    }

    /** README with a walkthrough: deploy → ingest → read back → gen-client. */
    private static String readme(String id) {
        // Uses the same %ID% substitution as the manifest. The doubled backslash in the text block
        // yields one backslash, the shell line continuation in the curl example. The endpoint
        // paths, topic names and secret shown here must stay in step with the manifest, since the
        // two are written from separate literals.
        return """
                # %ID% — a Pulse App

                A per-org, manifest-deployable application. The manifest in `app.json`
                declares everything the platform stands up for you — no service to write.
                Out of the box it wires the **full** App-Platform pattern: a public
                webhook → a rule-based scoring agent → a persisted `decisions` collection
                you can read back over the Gateway.

                ## The flow

                ```
                POST /api/pulse/ingest/%ID%/intake ──► topic %ID%.items.in ──►
                    Triage (rule-based agent, score > 50 → review) ──► topic %ID%.scored ──►
                    appdata sink ──► `decisions` collection ──► GET /api/pulse/x/%ID%/decisions
                ```

                ## What this app exposes once deployed

                - Collection CRUD + query (audited, row-level-secured per org) on
                  `items` and `decisions`, e.g.:
                  - `POST /api/pulse/apps/%ID%/collections/items/records`
                  - `POST /api/pulse/apps/%ID%/collections/items/query`
                - Gateway routes (scoped to the caller's org):
                  - `GET  /api/pulse/x/%ID%/items`     → reads the `items` collection
                  - `GET  /api/pulse/x/%ID%/decisions` → reads the agent's verdicts
                  - `POST /api/pulse/x/%ID%/ingest`    → publishes to topic `%ID%.items.in`
                  - `     /api/pulse/x/%ID%/live`       → realtime stream of scored events
                - A public, secret-gated webhook: `POST /api/pulse/ingest/%ID%/intake`.

                ## Deploy + drive

                ```
                pulse login --server http://localhost:9090
                pulse app deploy -f app.json

                # post an item to the PUBLIC ingress (no login — just the source secret)
                curl -X POST http://localhost:9090/api/pulse/ingest/%ID%/intake \\
                     -H 'X-Pulse-Secret: change-me-%ID%' -d '{"score": 70, "label": "demo"}'

                # read the agent's verdict back (authenticated, org-isolated)
                curl -H "Authorization: Bearer $TOK" http://localhost:9090/api/pulse/x/%ID%/decisions

                # generate a typed client (typescript | python)
                pulse app gen-client --app %ID% --lang typescript -o %ID%Client.ts
                ```

                > Rotate the `secret` in `app.json` before shipping — the scaffold value
                > `change-me-%ID%` is a placeholder, not a credential to commit.

                ## Grow the manifest

                Swap the `rule-based` agent for `engine: llm` (score with a model) or
                `engine: mcp` (call an external service); add `connectors[]`, `mcpPacks[]`,
                `roles[]`; and flip `placement` (`data: pg`, `compute: remote`) to migrate
                the workload from embedded to the native mesh — all without code changes here.
                """.replace("%ID%", id);
    }

    /** Writes one file, refusing to overwrite unless {@code --force}. */
    private Path write(Path target, String content) throws IOException {
        // Existence is checked before any directory is created, so a refusal changes nothing on
        // disk for this file. With --force, Files.writeString truncates and replaces the old
        // content.
        if (Files.exists(target) && !force) {
            throw new FileExistsException("Refusing to overwrite existing file: " + target);
        }
        // For a root of crm and the target crm/app.json, the crm directory is created.
        // createDirectories does nothing if the directory already exists.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.writeString(target, content);
        return target;
    }

    /**
     * Marks the overwrite refusal, so call can report it apart from other I/O errors while write
     * keeps a single throws IOException signature.
     */
    private static final class FileExistsException extends IOException {
        FileExistsException(String message) {
            super(message);
        }
    }
}
