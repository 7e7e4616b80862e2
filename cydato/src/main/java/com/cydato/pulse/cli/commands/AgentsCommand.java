/*
 * Groups the six agent subcommands under one picocli parent; running it without a subcommand
 * prints the agents usage text and does nothing else.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

@CommandLine.Command(
        name = "agents",
        description = "Manage Pulse agents (list / get / create / start / stop / delete).",
        subcommands = {
                AgentsListCommand.class,
                AgentsGetCommand.class,
                AgentsCreateCommand.class,
                AgentsStartCommand.class,
                AgentsStopCommand.class,
                AgentsDeleteCommand.class,
        }
)
public final class AgentsCommand implements Runnable {
    @Override
    public void run() {
        // A fresh CommandLine built on this instance, so the printed usage lists its own
        // subcommands.
        new CommandLine(this).usage(System.out);
    }
}
