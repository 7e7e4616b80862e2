/*
 * Authenticates against a server and stores the resulting JWT as a named credentials profile,
 * which then becomes the active one. Token mode is used when --token is set. Otherwise the
 * username and password, prompted on the console if needed, are posted to the login endpoint, and
 * strField and mapField pull the token, refresh token and active org out of the loosely shaped
 * response. Both paths end by storing the profile, switching to it and saving. Exit 2 covers usage
 * errors and a missing terminal, 1 a 401, and 3 other failures or a reply with no token.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliHttpException;

import java.io.Console;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse login} — obtains a JWT and persists it in the local credentials so
 * subsequent commands run against the named server without repeating auth.
 *
 * <p>Two flavours of flow:
 * <ul>
 *   <li><b>Interactive</b> (default): {@code --username} + password prompts to stdin — what humans use.
 *   <li><b>Token</b>: {@code --token <jwt>} — for CI / service-account / scripted use. Server URL still
 *       required so we know which host the token is for.
 * </ul>
 *
 * <p>The saved profile becomes the active profile automatically.
 */
@CommandLine.Command(name = "login",
        description = "Authenticate against a Pulse server and persist the JWT for subsequent commands.")
public final class LoginCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--server", required = true,
            description = "Pulse server URL (e.g. http://localhost:9090 or https://pulse.example)")
    String server;

    @CommandLine.Option(names = {"--username", "-u"}, description = "Username (omit for token-mode login)")
    String username;

    @CommandLine.Option(names = {"--password", "-p"}, description = "Password — if omitted with --username, prompts on stdin")
    String password;

    @CommandLine.Option(names = "--token", description = "Use a pre-minted JWT (CI / service-account flow) instead of username+password")
    String token;

    @CommandLine.Option(names = "--profile", description = "Credentials profile name (allows juggling multiple Pulse servers)",
            defaultValue = "default")
    String profile;

    @Override
    @SuppressWarnings("unchecked")
    public Integer call() {
        // Passing neither flag is a usage error; when both are given the token branch below wins,
        // and the username is only recorded in the profile.
        if (token == null && username == null) {
            System.err.println("Either --token <jwt> or --username <name> is required. "
                    + "Token mode is preferred for CI; interactive mode for human operators.");
            return 2;
        }

        CliCredentials creds = CliCredentials.load();
        String finalToken;
        String finalRefresh = null;
        String finalUsername = username;
        String finalOrgId = null;
        String finalOrgName = null;

        if (token != null) {
            // Token mode — caller already has a JWT.
            finalToken = token;
        } else {
            // Interactive mode — read the password from the console if not supplied (no echo).
            if (password == null || password.isEmpty()) {
                // System.console() is null when no interactive terminal is attached, as with piped
                // input, so no prompt is possible.
                Console c = System.console();
                if (c == null) {
                    System.err.println("No terminal available to prompt for password. "
                            + "Pass --password explicitly or use --token <jwt>.");
                    return 2;
                }
                char[] pw = c.readPassword("Password for " + username + "@" + server + ": ");
                // readPassword returns null at end of input; that becomes an empty password, which
                // is still sent.
                password = pw == null ? "" : new String(pw);
            }
            try {
                CliClient unauthenticated = new CliClient(server, null);
                // Map.of rejects null values; both are non-null here because this branch requires
                // --username and the password was just filled in.
                Map<String, Object> body = Map.of("username", username, "password", password);
                Map<String, Object> response = unauthenticated.post("/api/auth/login", body,
                        new TypeReference<Map<String, Object>>() {});
                // The token is accepted under any of three names, and the first non-blank string
                // wins; e.g. {"accessToken":"abc"} yields "abc" because "token" is absent.
                finalToken = strField(response, "token", "accessToken", "jwt");
                finalRefresh = strField(response, "refresh", "refreshToken");
                Map<String, Object> activeOrg = mapField(response, "activeOrg");
                if (activeOrg != null) {
                    finalOrgId = strField(activeOrg, "id");
                    finalOrgName = strField(activeOrg, "name");
                }
                // A reply without a usable token exits 3, and nothing is saved.
                if (finalToken == null || finalToken.isBlank()) {
                    System.err.println("Login response carried no JWT — server returned: " + response);
                    return 3;
                }
            } catch (CliHttpException e) {
                System.err.println("Login failed: " + e.getMessage());
                return e.status() == 401 ? 1 : 3;
            }
        }

        // The profile is stored and made active in memory first, so the single save that follows
        // persists both changes.
        creds.put(profile, new CliCredentials.Profile(
                server, finalToken, finalRefresh, finalUsername, finalOrgId, finalOrgName));
        creds.switchProfile(profile);
        creds.save();

        System.out.printf("Logged in to %s as %s%s (profile=%s)%n",
                server,
                finalUsername == null ? "<token user>" : finalUsername,
                finalOrgName == null ? "" : " in org \"" + finalOrgName + "\"",
                profile);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapField(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Non-map values such as a string, a list or null give null, so a malformed activeOrg is
        // ignored instead of failing the cast.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    private static String strField(Map<String, Object> m, String... keys) {
        for (String k : keys) {
            Object v = m.get(k);
            // Blank strings and non-string values are skipped so a later key can still supply the
            // value; null is returned when no key matches.
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }
}
