package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/** {@code pulse restore ...} parent command: shows the in-progress restore
 *  ({@code status}) or uploads a signed manifest to queue one
 *  ({@code upload}). */
@Command(
        name = "restore",
        description = "Manage in-progress restores (status / upload).",
        subcommands = {
                RestoreStatusCommand.class,
                RestoreUploadCommand.class
        }
)
public final class RestoreCommand implements Runnable {

    @Override
    public void run() {
        // A bare `pulse restore` only prints usage with its subcommands to stdout and makes no
        // request.
        new CommandLine(this).usage(System.out);
    }
}
