/*
 * Groups the user and role-assignment verbs under one parent; invoked without a subcommand it
 * prints its usage to standard output and does nothing else.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * Parent for user / RBAC role verbs.
 */
@CommandLine.Command(
        name = "users",
        description = "Manage Pulse users (list / create / delete / assign RBAC roles).",
        subcommands = {
                UsersListCommand.class,
                UsersCreateCommand.class,
                UsersDeleteCommand.class,
                UsersAssignRolesCommand.class,
                UsersGetRolesCommand.class,
        }
)
public final class UsersCommand implements Runnable {
    @Override public void run() {
        new CommandLine(this).usage(System.out);
    }
}
