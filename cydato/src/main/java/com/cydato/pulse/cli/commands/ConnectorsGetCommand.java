/*
 * Shows one connector entry from the server catalogue. It fetches the whole catalogue, normalises
 * it into rows through the list command's shared extractor, and prints the first row whose type,
 * subType, id, label or displayName exactly equals the argument. An HTTP failure exits with 1 or
 * 3, and no match exits with 4.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "get", description = "Show one connector's schema (filters the catalogue by type or label).")
public final class ConnectorsGetCommand implements Callable<Integer> {

    @Parameters(index = "0", description = "Connector type (e.g. 'kafka-source') or label",
            paramLabel = "<type-or-label>")
    String idOrLabel;

    @Option(names = "--server")
    String server;

    @Option(names = {"--output", "-o"}, defaultValue = "yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);

        Object response;
        try {
            response = client.get("/api/pulse/connectors/catalog", new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to fetch catalogue: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }

        // The list command's extractor is reused so both commands accept the same response shapes;
        // rows from sources or sinks carry an added kind field.
        List<Map<String, Object>> rows = ConnectorsListCommand.extractRows(response);
        for (Map<String, Object> row : rows) {
            // Matching is exact and case-sensitive, and the first match in catalogue order wins,
            // so a label shared by two connectors returns only the earlier one.
            if (idOrLabel.equals(row.get("type"))
                    || idOrLabel.equals(row.get("subType"))
                    || idOrLabel.equals(row.get("id"))
                    || idOrLabel.equals(row.get("label"))
                    || idOrLabel.equals(row.get("displayName"))) {
                // The full untrimmed row is printed, yaml by default, unlike the list view.
                CliOutput.print(CliOutput.parse(output), row, System.out);
                return 0;
            }
        }
        System.err.println("No connector found for '" + idOrLabel + "'. "
                + "List with `pulse connectors list` to see what's available.");
        // Exit code 4 marks "not found", separate from HTTP failures (1 or 3).
        return 4;
    }
}
