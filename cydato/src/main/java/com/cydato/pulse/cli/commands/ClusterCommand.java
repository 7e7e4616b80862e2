/*
 * Groups the HA activation subcommands (status, start, confirm, cancel) under one parent command,
 * which on its own only prints help.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(
        name = "cluster",
        description = "Drive the HA activation workflow (status / start / confirm / cancel).",
        subcommands = {
                ClusterStatusCommand.class,
                ClusterStartCommand.class,
                ClusterConfirmCommand.class,
                ClusterCancelCommand.class
        }
)
public final class ClusterCommand implements Runnable {

    // This runs only when no subcommand is named; it wraps this instance in a new command line
    // just to print its usage and subcommand list.
    @Override public void run() { new CommandLine(this).usage(System.out); }
}
