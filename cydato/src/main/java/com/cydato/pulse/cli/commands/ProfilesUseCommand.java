/*
 * Switches the active credentials profile and saves the change, without logging in again; an
 * unknown name exits 2 and lists the available names.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliCredentials;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "use",
        description = "Switch the active profile (no re-login)."
)
public final class ProfilesUseCommand implements Callable<Integer> {

    @CommandLine.Parameters(index = "0",
            description = "The profile to activate (see `pulse profiles list`)")
    String name;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        if (!creds.hasProfile(name)) {
            System.err.println("No profile '" + name + "'. Available: "
                    + String.join(", ", creds.all().keySet())
                    + "\n(create one with `pulse login --server <url> -u <user> --profile " + name + "`)");
            return 2;
        }
        // The switch runs only for a known name, and save() is called after it so the newly
        // selected profile is what gets written.
        creds.switchProfile(name);
        creds.save();
        CliCredentials.Profile p = creds.current();
        // Shows "(no server)" when the profile's server is null and appends a login hint when
        // isLoggedIn() is false.
        System.out.printf("Active profile: %s → %s%s%n",
                name, p.server() == null ? "(no server)" : p.server(),
                p.isLoggedIn() ? "" : "  (not logged in — run `pulse login`)");
        return 0;
    }
}
