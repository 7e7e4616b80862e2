/*
 * Lists the locally stored credentials profiles without contacting a server: rows builds one map
 * per profile from CliCredentials, marking the current one, and call prints them or a setup hint
 * when there are none.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliCredentials;
import com.cydato.pulse.cli.CliOutput;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "list",
        description = "List credentials profiles; the active one is marked."
)
public final class ProfilesListCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"--output", "-o"}, defaultValue = "table",
            description = "table | json | yaml")
    String output;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        List<Map<String, Object>> rows = rows(creds);
        // An empty profile store is not an error; the hint names two ways to create a profile and
        // the exit code is 0.
        if (rows.isEmpty()) {
            System.out.println("(no profiles yet — `pulse login --server <url> -u <user>` "
                    + "or `pulse server start --dev`)");
            return 0;
        }
        CliOutput.print(CliOutput.parse(output), rows, System.out);
        return 0;
    }

    /**
     * Static and package-visible so the rows can be built from any CliCredentials instance; rows
     * follow the iteration order of creds.all() with columns active, profile, server, username,
     * loggedIn.
     */
    static List<Map<String, Object>> rows(CliCredentials creds) {
        String current = creds.currentProfileName();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, CliCredentials.Profile> e : creds.all().entrySet()) {
            CliCredentials.Profile p = e.getValue();
            Map<String, Object> row = new LinkedHashMap<>();
            // At most one row gets "*", since map keys are unique; none does if the current name
            // is not among the keys.
            row.put("active", e.getKey().equals(current) ? "*" : "");
            row.put("profile", e.getKey());
            row.put("server", p.server());
            row.put("username", p.username());
            row.put("loggedIn", p.isLoggedIn());
            rows.add(row);
        }
        return rows;
    }
}
