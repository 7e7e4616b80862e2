/*
 * Parent of the per-plugin credentials commands (list, get, set, verify, delete); invoked alone,
 * it prints usage.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(
        name = "credentials",
        description = "Manage per-plugin credentials (list / get / set / verify / delete).",
        subcommands = {
                CredentialsListCommand.class,
                CredentialsGetCommand.class,
                CredentialsSetCommand.class,
                CredentialsVerifyCommand.class,
                CredentialsDeleteCommand.class
        }
)
public final class CredentialsCommand implements Runnable {
    // This is reached only when no subcommand is named, and it prints the help listing the five
    // subcommands.
    @Override public void run() { new CommandLine(this).usage(System.out); }
}
