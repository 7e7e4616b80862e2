/*
 * Builds a user request body from an optional YAML/JSON spec file plus command-line flags, with
 * each flag that is given overriding the file's value, and requires a username. If no password is
 * supplied, it prompts for one on the console. It then posts the body to /api/pulse/users and
 * prints the server's reply in the chosen format. Exit codes: 0 on success, 2 for input problems,
 * 1 for HTTP 401, 5 for HTTP 409, and 3 for any other HTTP failure.
 */
package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.cli.CliClient;
import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliFileLoader;
import com.cydato.pulse.cli.CliHttpException;
import com.cydato.pulse.cli.CliOutput;

import java.io.Console;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse users create -f <file> | -u <name> -p <pw> [--role R …]} — POST a new user to the legacy
 * admin surface at {@code /api/pulse/users}.
 */
@CommandLine.Command(name = "create",
        description = "Create a new user (legacy role) — assign RBAC roles afterwards with `users assign-roles`.")
public final class UsersCreateCommand implements Callable<Integer> {

    /**
     * When set, the loaded map seeds the request body, and the flags below then replace its keys
     * one by one.
     */
    @CommandLine.Option(names = {"--file", "-f"}, description = "Path to a YAML/JSON file describing the user ('-' for stdin)")
    String file;

    @CommandLine.Option(names = {"--username", "-u"}, description = "Username (overrides the file)")
    String username;

    @CommandLine.Option(names = {"--password", "-p"}, description = "Password — if omitted with --username, prompts on stdin")
    String password;

    /**
     * Sent as "roles" only when at least one --role is given, so leaving the flag off keeps any
     * roles listed in the file.
     */
    @CommandLine.Option(names = "--role", description = "Legacy role to grant (ADMIN/MEMBER/VIEWER) — repeatable")
    List<String> roles;

    @CommandLine.Option(names = "--server", description = "Override the server URL from the active profile")
    String server;

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "Output format: table | json | yaml")
    String output;

    @Override
    public Integer call() {
        Map<String, Object> body;
        if (file != null) {
            try {
                // The loaded map is copied into a mutable, order-keeping map so the flag values
                // can be put into it below. A load failure reported as IllegalArgumentException
                // prints its message and exits 2.
                body = new LinkedHashMap<>(CliFileLoader.load(file));
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 2;
            }
        } else {
            body = new LinkedHashMap<>();
        }
        // CLI flags override anything in the file.
        if (username != null) body.put("username", username);
        if (password != null) body.put("password", password);
        if (roles != null && !roles.isEmpty()) body.put("roles", roles);

        // Only a String value counts, so a number or list under "username" is treated as missing,
        // as is a blank string such as "  ".
        String u = body.get("username") instanceof String s ? s : null;
        if (u == null || u.isBlank()) {
            System.err.println("User spec must include a 'username' (or pass --username).");
            return 2;
        }

        // No password from the flags or the file: prompt interactively so the secret
        // never lands in shell history.
        if (!(body.get("password") instanceof String s) || s.isEmpty()) {
            // Reached when the password is absent, is not a String, or is empty. System.console()
            // is null when no terminal is attached (for example, when input is piped), so the
            // command exits 2 instead of blocking.
            Console c = System.console();
            if (c == null) {
                System.err.println("No terminal available to prompt for password. Pass --password "
                        + "explicitly or set the 'password' field in the file.");
                return 2;
            }
            char[] pw = c.readPassword("Password for new user " + body.get("username") + ": ");
            // readPassword returns null at end of input, and that case stores an empty string.
            body.put("password", pw == null ? "" : new String(pw));
        }

        CliCredentials creds = CliCredentials.load();
        CliClient client = CliClient.fromCredentials(creds, server);
        try {
            Map<String, Object> created = client.post("/api/pulse/users", body,
                    new TypeReference<Map<String, Object>>() {});
            CliOutput.print(CliOutput.parse(output), created, System.out);
            return 0;
        } catch (CliHttpException e) {
            System.err.println("Failed to create user: " + e.getMessage());
            // HTTP 401 maps to exit 1 and HTTP 409 Conflict maps to 5. Every other status gives 3,
            // so scripts can tell these outcomes apart.
            return e.status() == 401 ? 1
                    : e.status() == 409 ? 5
                    : 3;
        }
    }
}
