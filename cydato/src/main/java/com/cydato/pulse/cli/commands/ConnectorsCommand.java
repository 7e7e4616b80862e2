/*
 * Parent of the connector catalogue commands (list and get); invoked alone, it prints its usage.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(
        name = "connectors",
        description = "Inspect the connector catalogue (sources + sinks the server can mount).",
        subcommands = {
                ConnectorsListCommand.class,
                ConnectorsGetCommand.class
        }
)
public final class ConnectorsCommand implements Runnable {
    // This is reached only when no subcommand is given, and it prints the help listing list and
    // get.
    @Override public void run() { new CommandLine(this).usage(System.out); }
}
