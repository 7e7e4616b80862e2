package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;

import java.util.List;
import java.util.Map;

/**
 * Resolves a user-supplied pipeline reference — UUID or human-typed name —
 * to the pipeline's UUID.
 *
 * <p>Heuristic: if the input has the UUID shape (36 chars with dashes at the
 * 8-4-4-4-12 positions), it's passed through untouched. Otherwise we list
 * pipelines via {@code GET /api/pulse/pipelines} and return the id of the
 * first row whose {@code name} matches; no match is an error.
 */
public final class PipelinesResolver {

    private PipelinesResolver() {}

    public static String resolve(CliClient client, String idOrName) {
        // Null or blank input fails before any request is made.
        if (idOrName == null || idOrName.isBlank()) {
            throw new IllegalArgumentException("pipeline id or name required");
        }
        // Anything of UUID shape is used as an id with no server call, so a 36-character name with
        // dashes at 8, 13, 18 and 23 is never looked up by name.
        if (looksLikeUuid(idOrName)) {
            return idOrName;
        }
        return lookupByName(client, idOrName);
    }

    private static boolean looksLikeUuid(String s) {
        // Length and dash positions only; cheap heuristic, no UUID.fromString needed.
        if (s.length() != 36) return false;
        if (s.charAt(8) != '-' || s.charAt(13) != '-' || s.charAt(18) != '-' || s.charAt(23) != '-') {
            return false;
        }
        return true;
    }

    /**
     * Names match exactly and case-sensitively, and the first match wins. A matching row without
     * an id is skipped and the search goes on. HTTP errors from the list call are not caught here.
     */
    private static String lookupByName(CliClient client, String name) {
        Object response = client.get("/api/pulse/pipelines", new TypeReference<Object>() {});
        List<Map<String, Object>> rows = PipelinesListCommand.extractRows(response);
        for (Map<String, Object> row : rows) {
            if (name.equals(row.get("name"))) {
                Object id = row.get("id");
                if (id != null) return id.toString();
            }
        }
        throw new IllegalArgumentException(
                "No pipeline found with name '" + name + "' in the active org. "
                        + "List with `pulse pipelines list` to see the available names.");
    }
}
