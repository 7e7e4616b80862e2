/*
 * Reads a pipeline spec file, requires a non-blank string name and a non-empty nodes list, then
 * creates the pipeline with POST. With --update-existing it first looks up a pipeline by that name
 * and PUTs the spec there. All validation happens before credentials are loaded, so a bad spec
 * exits 2 without any network call. A failed name lookup falls back to POST, and HTTP errors exit
 * 1 on 401 and 3 otherwise.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse pipelines deploy -f spec.yaml [--update-existing]} — POST
 * {@code /api/pulse/pipelines} (create) or PUT (replace).
 *
 * <p>Behaviour on the {@code --update-existing} flag:</p>
 *
 * <ul>
 *   <li>absent (default) — POST always.</li>
 *   <li>present — resolve the spec's name to an existing pipeline; if found
 *       PUT the spec to it, otherwise POST.</li>
 * </ul>
 */
@CommandLine.Command(
        name = "deploy",
        description = "Deploy a pipeline from a YAML/JSON spec (POST new, or PUT existing)."
)
public final class PipelinesDeployCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--file", "-f"}, required = true,
            description = "Path to a YAML/JSON file describing the pipeline ('-' for stdin)")
    String file;

    @CommandLine.Option(names = "--update-existing",
            description = "If a pipeline with the same name already exists, PUT it instead of POST'ing a new one")
    boolean updateExisting;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "Output format: table | json | yaml", defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        try {
            // The copy into a LinkedHashMap keeps the file's key order in the request body. A load
            // failure surfaces as IllegalArgumentException and exits 2.
            body = new LinkedHashMap<>(CliFileLoader.load(file));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        Object nameObj = body.get("name");
        // The pattern variable s binds the name used for resolution and messages below. A
        // non-string name such as 42 is rejected here.
        if (!(nameObj instanceof String s) || s.isBlank()) {
            System.err.println("Pipeline spec must include a 'name' field. Got: " + body.keySet());
            return 2;
        }
        // Validate the `nodes` array at the edge so a typo fails on the CLI
        // instead of round-tripping.
        Object nodesObj = body.get("nodes");
        if (!(nodesObj instanceof List<?> nodes) || nodes.isEmpty()) {
            System.err.println("Pipeline spec must include a non-empty 'nodes' array.");
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        try {
            if (updateExisting) {
                try {
                    // Any IllegalArgumentException raised in this inner block is taken to mean no
                    // pipeline has this name.
                    String id = PipelinesResolver.resolve(client, s);
                    Map<String, Object> updated = client.put(
                            "/api/pulse/pipelines/" + URLEncoder.encode(id, StandardCharsets.UTF_8),
                            body, new TypeReference<Map<String, Object>>() {});
                    // The server's PUT response is rendered first, followed by a plain
                    // confirmation line carrying the resolved id.
                    CliOutput.print(CliOutput.parse(output), updated, System.out);
                    System.out.println("Updated pipeline " + s + " (id=" + id + ")");
                    return 0;
                } catch (IllegalArgumentException notFound) {
                    // No existing pipeline with this name → fall through to POST.
                    System.out.println("No existing pipeline named '" + s + "' — creating fresh.");
                }
            }
            // Reached when the flag is absent or the name did not resolve. An HTTP error from the
            // PUT goes to the outer catch and does not fall back to POST.
            Map<String, Object> created = client.post("/api/pulse/pipelines", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), created, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to deploy pipeline: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
    }
}
