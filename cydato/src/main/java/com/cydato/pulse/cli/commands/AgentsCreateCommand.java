/*
 * Builds an agent spec from a YAML/JSON file, applies the command-line overrides to it, checks
 * that a name is present and POSTs it to the agents endpoint, then prints the created record in
 * the chosen format. Exit codes: 0 on success, 2 for an unreadable file or a missing name, 1 for
 * HTTP 401, 5 for HTTP 409, 3 for any other HTTP error.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse agents create --file <path>.yaml} — submit a YAML/JSON spec to the server.
 *
 * <p>The CLI ships only name / engineType / inputTopic / outputTopic as overrides on top of
 * the file content. For richer specs, use the file shape directly.
 */
@CommandLine.Command(name = "create", description = "Create a new agent from a YAML/JSON spec.")
public final class AgentsCreateCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--file", "-f"}, required = true,
            description = "Path to a YAML/JSON file describing the agent ('-' for stdin)")
    String file;
    @CommandLine.Option(names = "--name", description = "Override the agent name from the file")
    String name;
    @CommandLine.Option(names = "--engine", description = "Override the engine (rule-based / llm / mcp / streaming)")
    String engine;
    @CommandLine.Option(names = "--input-topic", description = "Override the input topic")
    String inputTopic;
    @CommandLine.Option(names = "--output-topic", description = "Override the output topic")
    String outputTopic;
    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;
    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        try {
            // The loaded map is copied into a LinkedHashMap so the overrides below can be put into
            // it while the file's key order is kept; a load failure arrives as
            // IllegalArgumentException and becomes exit 2.
            body = new LinkedHashMap<>(CliFileLoader.load(file));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 2;
        }
        // The overrides run before the name check, so a file without a name still passes when
        // --name is given; each one replaces the file's value only when its option was supplied.
        if (name != null) body.put("name", name);
        if (engine != null) body.put("engineType", engine);
        if (inputTopic != null) body.put("inputTopic", inputTopic);
        if (outputTopic != null) body.put("outputTopic", outputTopic);
        // Rejects a missing, non-string or blank name, e.g. name: 42 or name: "  ", before any
        // network call; the message lists the keys that were found.
        if (!(body.get("name") instanceof String s) || s.isBlank()) {
            System.err.println("Agent spec must include a 'name' field (or pass --name <value>). Got: " + body.keySet());
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> created = client.post(
                    "/api/pulse/agents",
                    body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), created, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to create agent: " + e.getMessage());
            // 401 gives 1 and 409 gives 5; any other status, e.g. 500, gives 3.
            return e.status() == 401 ? 1 : e.status() == 409 ? 5 : 3;
        }
    }
}
