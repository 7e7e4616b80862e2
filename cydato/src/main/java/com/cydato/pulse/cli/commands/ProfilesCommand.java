package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse profiles} — list and switch the active credentials profile.
 *
 * <p>A <b>profile</b> is a named login (server, username) stored in
 * {@code CliCredentials}; {@code pulse profiles use <name>} switches the
 * default.
 */
@CommandLine.Command(
        name = "profiles",
        description = "List and switch the active credentials profile (local <-> cloud).",
        subcommands = {
                ProfilesListCommand.class,
                ProfilesUseCommand.class,
        }
)
public final class ProfilesCommand implements Runnable {
    @Override
    public void run() {
        // With no subcommand given, the group only prints its usage.
        new CommandLine(this).usage(System.out);
    }
}
