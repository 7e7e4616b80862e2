/*
 * Asks the server to produce a UI project for one app and writes the returned files under a local
 * directory. The request carries the optional design brief. The response must hold a non-empty
 * files map from relative path to content, plus an llm flag that only changes the summary message.
 * Each path is checked against the target root and refused if the file already exists without
 * --force; otherwise it is written with its parent directories created. Exit codes: 0 on success,
 * 1 for HTTP 401, 4 for 404, and 3 for any other failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse app gen-ui} — ask the server to generate a <em>bespoke</em>
 * React/Tailwind UI for an app and extract it into a runnable project. Unlike
 * {@code pulse app gen-client} (a generic typed SDK), this generation runs on the
 * server because it needs the server's LLM provider; without one the server
 * falls back to a deterministic screen.
 */
@CommandLine.Command(
        name = "gen-ui",
        description = "Generate a bespoke React/Tailwind UI for an app via the server's LLM (Lovable-style).")
public final class AppGenUiCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--app", "-a"}, required = true, description = "App id")
    String app;

    @CommandLine.Option(names = {"--prompt", "-p"},
            description = "Design brief for the LLM (e.g. \"a dark CRM dashboard with a sidebar\")")
    String prompt;

    @CommandLine.Option(names = {"--dir", "-d"},
            description = "Target directory (default: ./<app>-ui)")
    String dir;

    @CommandLine.Option(names = {"--force", "-f"}, description = "Overwrite existing files")
    boolean force;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @Override
    public Integer call() {
        CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
        Map<String, Object> resp;
        try {
            // Map.of rejects null values, so an absent --prompt is sent as an empty string.
            resp = client.post("/api/pulse/apps/" + app + "/gen-ui",
                    Map.of("prompt", prompt == null ? "" : prompt),
                    new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to generate UI: " + e.getMessage());
            return e.status() == 401 ? 1 : (e.status() == 404 ? 4 : 3);
        }
        Object filesObj = resp == null ? null : resp.get("files");
        // A missing, non-map or empty files value ends with exit code 3 before anything is
        // written.
        if (!(filesObj instanceof Map<?, ?> files) || files.isEmpty()) {
            System.err.println("Server returned no files.");
            return 3;
        }
        // Only a Boolean true counts. A missing flag or the string "true" selects the fallback
        // wording.
        boolean llm = resp.get("llm") instanceof Boolean b && b;
        // The default directory is the app id plus -ui, e.g. --app crm gives crm-ui, resolved
        // against the working directory.
        Path root = Path.of(dir != null && !dir.isBlank() ? dir : app + "-ui");
        try {
            Path base = root.toAbsolutePath().normalize();
            for (Map.Entry<?, ?> e : files.entrySet()) {
                Path target = root.resolve(String.valueOf(e.getKey()));
                Path normalized = target.toAbsolutePath().normalize();
                // Both paths are made absolute and normalized, so ".." segments are resolved
                // before the comparison. A key like "../x" or "/etc/x" lands outside base. A key
                // of "" or "." resolves to the root itself. Either case stops the run with exit
                // code 3, and files written before that entry remain.
                if (!normalized.startsWith(base) || normalized.equals(base)) {
                    System.err.println("Server returned a file path outside " + root + ": " + e.getKey());
                    return 3;
                }
                // Checked file by file in the map's iteration order, so a conflict part-way
                // through leaves the files already written in place.
                if (Files.exists(target) && !force) {
                    System.err.println("Refusing to overwrite existing file: " + target);
                    System.err.println("Re-run with --force to overwrite.");
                    return 3;
                }
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.writeString(target, String.valueOf(e.getValue()));
            }
        } catch (IOException e) {
            System.err.println("Failed to write UI: " + e.getMessage());
            return 3;
        }
        System.out.println("Generated bespoke UI for '" + app + "' in " + root
                + " (" + files.size() + " files, screen="
                + (llm ? "LLM-authored" : "deterministic fallback — no LLM provider configured") + ").");
        System.out.println("Next: cd " + root + " && npm install && VITE_PULSE_URL=http://localhost:9090 npm run dev");
        return 0;
    }
}
