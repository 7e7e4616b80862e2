package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse packs install <id>} — POST {@code /api/pulse/templates/mcp-packs/{id}/install}.
 *
 * <p>The server response carries a {@code plugins} array plus
 * installedCount/connectedCount/pendingCount/failedCount. Per-plugin status
 * is one of: {@code connected}, {@code pending-credentials}, {@code installed},
 * {@code failed}. We render a one-row-per-plugin table plus a summary line.
 * The exit code is 1 when any plugin failed.</p>
 *
 * <p>404 — pack id unknown (use {@code packs list} to discover).</p>
 */
@CommandLine.Command(
        name = "install",
        description = "Install every plugin in an MCP pack (1-click, like the deploy wizard)."
)
public final class PacksInstallCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0", description = "The pack id (see `pulse packs list`)")
    String id;

    @CommandLine.Option(names = "--server",
            description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"},
            description = "table | json | yaml", defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> resp;
        try {
            CliClient client = CliClient.fromCredentials(CliCredentials.load(), server);
            // The body is an empty JSON object, so the pack id in the path is the only input sent.
            resp = client.post("/api/pulse/templates/mcp-packs/" + id + "/install",
                    Map.of(), new TypeReference<Map<String, Object>>() {});
        } catch (CliHttpException e) {
            // A 404 is checked before the generic handling so an unknown pack exits 2 instead of
            // 3.
            if (e.status() == 404) {
                System.err.println("No MCP pack '" + id + "'. See `pulse packs list`.");
                return 2;
            }
            System.err.println("Failed to install pack: " + e.getMessage());
            return e.status() == 401 ? 1 : 3;
        }
        System.out.println("pack " + id + "  (" + summaryLine(resp) + ")");
        System.out.println();
        CliOutput.print(CliOutput.parse(output), pluginRows(resp), System.out);
        // A missing or non-numeric pendingCount reads as 0, which suppresses the credentials hint.
        int pending = intField(resp, "pendingCount");
        if (pending > 0) {
            System.out.println();
            System.out.println(pending + " plugin(s) need credentials — set them with "
                    + "`pulse credentials set <pluginId> …` (or the deploy wizard), then they "
                    + "connect.");
        }
        // The exit code comes only from the server's failedCount, not from the per-row statuses. A
        // row shown as "failed" with failedCount absent still exits 0.
        return intField(resp, "failedCount") == 0 ? 0 : 1;
    }

    /**
     * Missing counts print as 0. For example, {installedCount: 3} gives "installed=3 connected=0
     * pending=0 failed=0".
     */
    static String summaryLine(Map<String, Object> resp) {
        return "installed=" + intField(resp, "installedCount")
                + " connected=" + intField(resp, "connectedCount")
                + " pending=" + intField(resp, "pendingCount")
                + " failed=" + intField(resp, "failedCount");
    }

    /**
     * A null response or a missing plugins array gives an empty table, not an error.
     */
    static List<Map<String, Object>> pluginRows(Map<String, Object> resp) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object plugins = resp == null ? null : resp.get("plugins");
        if (plugins instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> p) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) p;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("pluginId", m.get("pluginId"));
                    row.put("status", status(m));
                    row.put("error", m.get("error"));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Collapse the per-plugin flags {@code [connected, pending, installed]}
     * into a status word, checked in that order; {@code failed} is anything
     * with none of those flags set.
     */
    static String status(Map<String, Object> plugin) {
        // Only a JSON boolean true counts. A string "true" falls through, and a row with no flags
        // set reads as failed.
        if (Boolean.TRUE.equals(plugin.get("connected"))) return "connected";
        if (Boolean.TRUE.equals(plugin.get("pending"))) return "pending-credentials";
        if (Boolean.TRUE.equals(plugin.get("installed"))) return "installed";
        return "failed";
    }

    static int intField(Map<String, Object> resp, String key) {
        Object v = resp == null ? null : resp.get(key);
        // Any Number is truncated through intValue, so 2.7 becomes 2. Strings such as "3" read as
        // 0.
        return v instanceof Number n ? n.intValue() : 0;
    }
}
