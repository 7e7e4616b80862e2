package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse manifest} — inspect the manifest Pulse synthesizes from an app's code (offline).
 * A parent verb with one current subcommand ({@code export}).
 */
@CommandLine.Command(name = "manifest",
        description = "Inspect the app manifest Pulse synthesizes from your code (offline).",
        subcommands = ManifestExportCommand.class)
public final class ManifestCommand implements Runnable {
    @Override
    public void run() {
        // Without a subcommand this only prints usage to stdout, and the exit status stays
        // success.
        new CommandLine(new ManifestCommand()).usage(System.out);
    }
}
