/*
 * Forgets stored JWT credentials locally and saves the result; nothing is sent to the server. With
 * --all every profile is removed; otherwise one profile is removed, either the one named by
 * --profile or the current one.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliCredentials;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse logout} — forgets the local JWT. Does NOT call the server to revoke — local-only
 * forget.
 */
@CommandLine.Command(name = "logout",
        description = "Forget the JWT for the active profile (or all profiles with --all).")
public final class LogoutCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--profile", description = "Profile to log out from (default: current)")
    String profile;

    @CommandLine.Option(names = "--all", description = "Log out from every profile")
    boolean all;

    @Override
    public Integer call() {
        CliCredentials creds = CliCredentials.load();
        if (all) {
            // The names are copied into an array first, so removals during the loop do not disturb
            // the iteration.
            for (String name : creds.all().keySet().toArray(new String[0])) creds.remove(name);
            creds.save();
            System.out.println("Logged out from all profiles.");
            return 0;
        }
        String target = profile != null ? profile : creds.currentProfileName();
        // The profile counts as already logged out, exiting 0 without saving, only when it has no
        // login and is also absent from the stored profiles.
        if (!creds.profile(target).isLoggedIn() && !creds.all().containsKey(target)) {
            System.out.println("Already logged out from profile " + target);
            return 0;
        }
        creds.remove(target);
        creds.save();
        System.out.println("Logged out from profile " + target);
        return 0;
    }
}
