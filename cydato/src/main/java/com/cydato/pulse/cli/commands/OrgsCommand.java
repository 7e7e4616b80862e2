package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse orgs <list|switch>} — list and switch the orgs (a.k.a. {@code workspaces} in the UI)
 * the caller belongs to.
 */
@CommandLine.Command(name = "orgs",
        description = "List + switch active organisations (called 'workspaces' in the UI).",
        subcommands = {
                OrgsListCommand.class,
                OrgsSwitchCommand.class,
        })
public final class OrgsCommand implements Runnable {
    @Override
    public void run() {
        // Without a subcommand this prints usage listing list and switch to stdout.
        new CommandLine(this).usage(System.out);
    }
}
