/*
 * Reads the current AI-model settings with one GET and prints the returned map in the format
 * chosen by --output, which defaults to table. A 401 exits 1, any other HTTP failure exits 3, and
 * success exits 0.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse llm show} — read the active AI-model / provider settings.
 *
 * <p>Backed by {@code GET /api/pulse/settings/llm}. Read-only. {@code --server} and
 * {@code --output} are declared locally.
 */
@CommandLine.Command(name = "show",
        description = "Show the active AI model (provider, model, key configured?).")
public final class LlmShowCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table", description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        try {
            // A non-null --server is passed along as the override for the URL in the loaded
            // profile.
            CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
            Map<String, Object> llm = client.get("/api/pulse/settings/llm",
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), llm, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to read LLM settings: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
    }
}
