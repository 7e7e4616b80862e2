/*
 * Fetches one streaming agent's metrics snapshot and prints it, YAML by default. AgentsResolver
 * first turns the positional argument into an agent id, and then the id and --range are
 * URL-encoded into the metrics path. A 404 is reported as an untracked agent and exits 4, as does
 * an IllegalArgumentException. A 401 or 403 exits 1 and any other HTTP failure exits 3.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse metrics agent <idOrName>} — per-agent snapshot of the streaming-engine
 * metrics collector.
 *
 * <p>Wraps {@code GET /api/pulse/streaming/agents/{id}/metrics}.
 */
@CommandLine.Command(name = "agent",
        description = "Per-agent streaming metrics snapshot (sparklines + top keys + counters).")
public final class MetricsAgentCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", paramLabel = "<id-or-name>", description = "Streaming agent UUID or name")
    String idOrName;

    @CommandLine.Option(names = "--range", defaultValue = "1h", description = "Range: 15m | 1h | 6h | 24h")
    String range;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        try {
            // Resolution runs inside the try, so any CliHttpException or IllegalArgumentException
            // it throws reaches the same handlers as the metrics fetch.
            String id = AgentsResolver.resolve(client, idOrName);
            // URLEncoder uses form encoding, so a space becomes "+" and "/" becomes "%2F", keeping
            // the id a single path segment; "1h" passes through unchanged.
            String path = "/api/pulse/streaming/agents/" + URLEncoder.encode(id, StandardCharsets.UTF_8)
                    + "/metrics?range=" + URLEncoder.encode(range, StandardCharsets.UTF_8);
            Map<String, Object> snap = client.get(path, new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), snap, System.out);
            return 0;
        } catch (CliHttpException e) {
            if (e.status() == 404) {
                System.err.println("Streaming metrics: agent '" + idOrName
                        + "' is not tracked by the collector yet. Either it's not a streaming "
                        + "agent, it hasn't been deployed yet, or it has produced no output.");
                return 4;
            }
            System.err.println("Failed to fetch metrics for '" + idOrName + "': " + e.getMessage());
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }
    }
}
