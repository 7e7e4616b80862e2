package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;

import java.util.List;
import java.util.Map;

/**
 * Resolve a user-supplied id-or-name argument to an agent UUID.
 *
 * <p>Agent commands accept a positional that may be either a UUID or a human name. UUIDs
 * short-circuit without an HTTP round-trip; names trigger a list call so the CLI can map
 * name → canonical id before calling the action endpoint.
 *
 * <p>UUID detection is format-only — validation of the id is left to the server.
 */
public final class AgentsResolver {

    private AgentsResolver() {}

    /**
     * @param client the {@link CliClient} configured for the active profile
     * @param idOrName user-supplied positional — UUID or human name
     * @return the canonical agent UUID (the first match when looked up by name)
     * @throws IllegalArgumentException if {@code idOrName} is null / blank, or if a name lookup
     *                                   found no match
     */
    public static String resolve(CliClient client, String idOrName) {
        // Null or blank input is rejected before any HTTP call. Callers map this to exit 4.
        if (idOrName == null || idOrName.isBlank()) {
            throw new IllegalArgumentException("agent id or name required");
        }
        // UUID shape — short-circuit without an HTTP round-trip. Format-only check so the
        // server still owns the "is this a known agent?" decision.
        if (looksLikeUuid(idOrName)) {
            return idOrName;
        }
        // Name lookup — list and find by name (case-sensitive).
        return lookupByName(client, idOrName);
    }

    /**
     * Only the length and hyphen positions are checked. For example,
     * "12345678-aaaa-bbbb-cccc-123456789012" passes. A 36-character name shaped like that is sent
     * as an id and never looked up by name.
     */
    private static boolean looksLikeUuid(String s) {
        // 8-4-4-4-12 layout: only the length and the hyphen positions are checked.
        return s.length() == 36
                && s.charAt(8) == '-'
                && s.charAt(13) == '-'
                && s.charAt(18) == '-'
                && s.charAt(23) == '-';
    }

    private static String lookupByName(CliClient client, String name) {
        // Fetches the whole list on every resolution. A CliHttpException from this call propagates
        // to the caller.
        Object response = client.get("/api/pulse/agents", new TypeReference<Object>() {});
        // Re-use AgentsListCommand's extractRows so name and id resolution share a single
        // shape-normalization path.
        List<Map<String, Object>> rows = AgentsListCommand.extractRows(response);
        for (Map<String, Object> row : rows) {
            // Match is exact and case-sensitive. The first row with that name and a non-null id
            // wins. Matching rows without an id are skipped.
            if (name.equals(row.get("name"))) {
                Object id = row.get("id");
                if (id != null) return id.toString();
            }
        }
        // No match throws IllegalArgumentException, which the agent commands turn into exit 4.
        throw new IllegalArgumentException("No agent found with name '" + name
                + "' in the active org. List with `pulse agents list` to see the available names.");
    }
}
