/*
 * Builds an ordered map of the active profile, server, user and workspace from the stored
 * credentials. When a server URL is known, it asks that server for its version and LLM settings,
 * then prints everything in the chosen format. Each remote lookup turns an HTTP error into a
 * placeholder string, so the command prints a result and returns 0 whether or not the server
 * answers.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * {@code pulse env} — a one-glance view of the active context (profile, server, user,
 * workspace, LLM, versions).
 *
 * <p>The LLM section is fetched live ({@code GET /api/pulse/settings/llm}). Server-unreachable
 * or not-logged-in degrade to a hint rather than failing.
 */
@Command(name = "env", description = "Show the active context: profile, server, user, workspace, LLM, version.")
public final class EnvCommand implements Callable<Integer> {

    @Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "table", description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliCredentials.Profile p = creds.current();

        Map<String, Object> env = new LinkedHashMap<>();
        env.put("profile", creds.currentProfileName());
        // The --server override wins over the profile's server, and a null or blank profile value
        // shows as "(none)".
        env.put("server", server != null ? server : orNone(p.server()));
        env.put("user", orNone(p.username()));
        env.put("workspace", orNone(p.orgName()));

        // Uses the same precedence as the displayed value but without the "(none)" substitution,
        // so a missing or blank URL takes the not-logged-in branch instead of making a request.
        String serverUrl = server != null ? server : p.server();
        String llm = "(server unreachable)";
        String serverVersion = "(server unreachable)";
        if (serverUrl != null && !serverUrl.isBlank()) {
            // Passes the raw override, which is null when absent, so the client can fall back to
            // the profile's server.
            CliClient client = CliClient.fromCredentials(creds, server);
            serverVersion = fetchServerVersion(client);
            llm = fetchLlm(client);
        } else {
            llm = "(not logged in)";
            serverVersion = "(not logged in)";
        }
        env.put("llm", llm);
        // Joins both versions as "server X · cli Y", using "|" in place of the dot when the
        // console lacks Unicode.
        env.put("version",
                "server " + serverVersion + (CliConsole.unicode() ? " · cli " : " | cli ") + PulseVersion.current());

        CliOutput.print(CliOutput.parse(output), env, System.out);
        return 0;
    }

    private static String fetchServerVersion(CliClient client) {
        try {
            Map<String, Object> health = client.get("/health", new TypeReference<Map<String, Object>>() {});
            Object v = health.get("version");
            // A health reply with no "version" key yields "(unknown)". Only CliHttpException is
            // caught here.
            return v == null ? "(unknown)" : String.valueOf(v);
        } catch (CliHttpException e) {
            return "(server unreachable)";
        }
    }

    private static String fetchLlm(CliClient client) {
        try {
            Map<String, Object> m = client.get("/api/pulse/settings/llm", new TypeReference<Map<String, Object>>() {});
            Object provider = m.get("provider");
            Object model = m.get("model");
            // A blank or absent provider counts as unconfigured even when a model is set. Provider
            // A with model B yields "A / B", and with no model just "A".
            if (provider == null || String.valueOf(provider).isBlank()) return "(not configured)";
            return provider + (model != null ? " / " + model : "");
        } catch (CliHttpException e) {
            // 401 gets a login hint, and any other HTTP status becomes "(unavailable)".
            return e.status() == 401 ? "(login to view)" : "(unavailable)";
        }
    }

    private static String orNone(String v) {
        return (v == null || v.isBlank()) ? "(none)" : v;
    }
}
