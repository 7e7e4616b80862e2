/*
 * Groups the template gallery verbs; run without a subcommand it only prints usage, so all real
 * work lives in the list and get subcommands.
 */
package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * Parent command — {@code pulse templates list|get}.
 */
@CommandLine.Command(
        name = "templates",
        description = "Browse the pipeline template gallery (deploy via `pulse pipelines deploy`).",
        subcommands = {
                TemplatesListCommand.class,
                TemplatesGetCommand.class,
        })
public final class TemplatesCommand implements Runnable {

    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }
}
