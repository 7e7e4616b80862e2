/*
 * Queries the server's audit log and prints the matching rows. `call()` builds a URL-encoded query
 * string from the optional user, action, since and limit filters. It fetches the log, then
 * normalises the response into a list of row maps, whether the server returned a bare array or one
 * wrapped in an object. Unless `--all-fields` is given, each row is reduced to five fixed columns
 * before rendering in the chosen output format. Exit codes are 1 for 401 or 403, 4 for an
 * `IllegalArgumentException` while building the request, and 3 for other HTTP failures.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Tail the audit log. Filters by {@code --user}, {@code --action},
 * {@code --since}. Output via {@code --output}.
 *
 * <p>Thin pass-through over {@code GET /api/pulse/audit}.
 */
@CommandLine.Command(name = "audit",
        description = "Tail the audit log (filter by --user / --action / --since).")
public final class AuditCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--user", description = "Only events emitted by this user (username or UUID)")
    String userFilter;

    @CommandLine.Option(names = "--action", description = "Only events with this action token (e.g. PIPELINE_UPDATED, IDP_CONFIG_UPDATED)")
    String actionFilter;

    /**
     * Passed to the server verbatim. The 24-hour default is not applied here; with no `--since`,
     * the parameter is simply omitted.
     */
    @CommandLine.Option(names = "--since", description = "ISO timestamp or relative range (1h, 24h, 7d) — defaults to last 24h")
    String since;

    @CommandLine.Option(names = "--limit", description = "Max rows to return (default 100)")
    Integer limit;

    @CommandLine.Option(names = "--server")
    String server;

    @CommandLine.Option(names = "--all-fields")
    boolean allFields;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        StringBuilder qs = new StringBuilder();
        Object response;
        try {
            // The server filters on the user's id; a username is resolved to it first.
            addParam(qs, "user", userFilter == null || userFilter.isBlank() ? null : UsersResolver.resolve(client, userFilter));
            addParam(qs, "action", actionFilter);
            addParam(qs, "since", since);
            if (limit != null) addParam(qs, "limit", limit.toString());
            // The "?" is added only when at least one filter was set, so an unfiltered call hits
            // the bare endpoint.
            response = client.get("/api/pulse/audit" + (qs.length() == 0 ? "" : "?" + qs),
                    new TypeReference<Object>() {});
        } catch (CliHttpException e) {
            System.err.println("Failed to read audit log: " + e.getMessage());
            // Both 401 and 403 exit with 1. Every other HTTP status exits with 3.
            return e.status() == 401 ? 1 : e.status() == 403 ? 1 : 3;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            return 4;
        }

        List<Map<String, Object>> rows = extractRows(response);
        // An empty result still exits 0. It prints a notice instead of an empty table.
        if (rows.isEmpty()) {
            System.out.println("(no audit rows match the filters)");
            return 0;
        }
        // The default view trims each row to when, user, action, target and ok. `--all-fields`
        // passes the server's maps through untouched.
        Object renderable = allFields
                ? rows
                : rows.stream().map(AuditCommand::trim).toList();
        CliOutput.print(CliOutput.parse(output), renderable, System.out);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extractRows(Object response) {
        if (response instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        if (response instanceof Map<?, ?> wrap) {
            // The list may come wrapped in an object; accept any of these keys.
            for (String key : new String[]{"audit", "events", "items"}) {
                Object inner = wrap.get(key);
                if (inner instanceof List) return extractRows(inner);
            }
        }
        return List.of();
    }

    /**
     * Each column falls back across alternative server field names. For example, "user" takes
     * `username`, then `userId`, then "". Because `getOrDefault` only falls back when a key is
     * absent, a key present with a null value shows null.
     */
    private static Map<String, Object> trim(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("when", row.getOrDefault("when", row.getOrDefault("timestamp", "")));
        out.put("user", row.getOrDefault("username", row.getOrDefault("userId", "")));
        out.put("action", row.getOrDefault("action", ""));
        out.put("target", row.getOrDefault("target", row.getOrDefault("resource", "")));
        out.put("ok", row.getOrDefault("success", row.getOrDefault("ok", "")));
        return out;
    }

    /**
     * Skips null or blank values. Keys and values are URL-encoded, and pairs are joined with "&".
     * For example, action "A B" and since "24h" give "action=A+B&since=24h".
     */
    private static void addParam(StringBuilder qs, String key, String value) {
        if (value == null || value.isBlank()) return;
        if (qs.length() > 0) qs.append('&');
        qs.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
}
