package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;

import java.util.List;
import java.util.Map;

/**
 * Helper that resolves an operator-friendly user identifier to the user's id. Accepts either a UUID
 * (returned as-is) or a username, in which case it lists every user and matches by username.
 */
public final class UsersResolver {

    private UsersResolver() { }

    public static String resolve(CliClient client, String idOrUsername) {
        if (idOrUsername == null || idOrUsername.isBlank()) {
            throw new IllegalArgumentException("user id or username required");
        }
        // Shape alone decides here. Hex digits are not checked, and a matching value skips the
        // lookup entirely.
        if (looksLikeUuid(idOrUsername)) {
            return idOrUsername;
        }
        return lookupByUsername(client, idOrUsername);
    }

    private static boolean looksLikeUuid(String s) {
        // Canonical UUID layout: 36 chars, four hyphens at positions 8/13/18/23.
        return s.length() == 36
                && s.charAt(8) == '-'
                && s.charAt(13) == '-'
                && s.charAt(18) == '-'
                && s.charAt(23) == '-';
    }

    private static String lookupByUsername(CliClient client, String username) {
        // The whole user list is fetched on each call, with nothing cached between calls.
        Object response = client.get("/api/pulse/users", new TypeReference<Object>() {});
        List<Map<String, Object>> rows = UsersListCommand.extractRows(response);
        for (Map<String, Object> row : rows) {
            // The match is exact and case-sensitive. The first match with a non-null id wins, and
            // a match without an id keeps scanning.
            if (username.equals(row.get("username"))) {
                Object id = row.get("id");
                if (id != null) return id.toString();
            }
        }
        throw new IllegalArgumentException(
                "No user found with username '" + username + "' in the active org. "
                        + "List with `pulse users list` to see the available usernames.");
    }
}
