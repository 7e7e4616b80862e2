/*
 * Sends a partial update of the AI-model settings to the server with one PUT, carrying only the
 * provider, model and key options that hold text. call resolves the key first, reading stdin when
 * it is "-". buildBody then drops blank or missing fields, and the command stops with exit code 2
 * before any network call if nothing remains. HTTP failures exit 1 for a 401 and 3 otherwise; on
 * success a summary is printed with the key masked.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "set",
        description = "Set the AI model: --provider (ollama/openai/anthropic/…), --model, --api-key.")
public final class LlmSetCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--provider", description = "LLM provider (e.g. ollama, openai, anthropic, gemini)")
    String provider;

    @CommandLine.Option(names = "--model", description = "Model name (e.g. gemma4, gpt-4o, claude-sonnet-4)")
    String model;

    @CommandLine.Option(names = "--api-key", description = "API key for a remote provider ('-' reads it from stdin)")
    String apiKey;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        // --api-key - reads the secret from stdin.
        String key = apiKey;
        // The stdin line is trimmed, and empty input yields "", which buildBody drops, so
        // "--api-key -" with nothing piped in acts as if no key were given.
        if ("-".equals(key)) key = readStdinLine();

        Map<String, Object> body = buildBody(provider, model, key);
        if (body.isEmpty()) {
            System.err.println("Nothing to set. Pass at least one of --provider, --model, --api-key.");
            return 2;
        }
        try {
            CliClient.fromCredentials(CliCredentials.load(), server)
                    .put("/api/pulse/settings/llm", body, new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to update the AI model: " + e.getMessage());
            // A 401 exits 1 and every other HTTP failure exits 3, the same mapping llm show and
            // login use.
            return e.status() == 401 ? 1 : 3;
        }
        System.out.println("AI model updated:"
                + (provider != null ? " provider=" + provider : "")
                + (model != null ? " model=" + model : "")
                + ((key != null && !key.isBlank()) ? " apiKey=****" : ""));
        System.out.println("Verify with: pulse llm show");
        return 0;
    }

    /** Builds the PUT body, including only the fields actually provided. */
    static Map<String, Object> buildBody(String provider, String model, String apiKey) {
        // LinkedHashMap keeps insertion order, so the JSON lists provider, model, apiKey in that
        // order; e.g. buildBody(" openai ", null, "  ") gives {provider=openai}.
        Map<String, Object> body = new LinkedHashMap<>();
        if (provider != null && !provider.isBlank()) body.put("provider", provider.trim());
        if (model != null && !model.isBlank()) body.put("model", model.trim());
        if (apiKey != null && !apiKey.isBlank()) body.put("apiKey", apiKey);  // not trimmed
        return body;
    }

    private static String readStdinLine() {
        try (Scanner sc = new Scanner(System.in)) {
            // Returns "" when stdin is already at end of input.
            return sc.hasNextLine() ? sc.nextLine().trim() : "";
        }
    }
}
