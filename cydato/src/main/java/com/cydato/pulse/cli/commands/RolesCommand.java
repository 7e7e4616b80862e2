/*
 * Parent command that groups the four role subcommands. Invoked on its own, it only prints its
 * usage text, including those subcommand names, to standard output.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/** {@code pulse roles ...} parent command — RBAC role catalogue for the
 *  active org. */
@Command(
        name = "roles",
        description = "Manage RBAC roles in the active org (list / create / set-permissions / delete).",
        subcommands = {
                RolesListCommand.class,
                RolesCreateCommand.class,
                RolesSetPermissionsCommand.class,
                RolesDeleteCommand.class
        }
)
public final class RolesCommand implements Runnable {

    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }
}
