package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse pipelines} — manage Pulse pipelines (parent command).
 *
 * <p>Subcommands talk to the {@code /api/pulse/pipelines} REST surface:</p>
 *
 * <ul>
 *   <li>{@link PipelinesListCommand}</li>
 *   <li>{@link PipelinesGetCommand} — GET {id} (resolves name → id)</li>
 *   <li>{@link PipelinesDeployCommand} — POST (or PUT when {@code --update-existing} and name matches)</li>
 *   <li>{@link PipelinesDeleteCommand} — DELETE {id}</li>
 * </ul>
 *
 * <p>The parent prints usage when run with no subcommand.</p>
 */
@CommandLine.Command(
        name = "pipelines",
        description = "Manage Pulse pipelines (list / get / deploy / delete).",
        subcommands = {
                PipelinesListCommand.class,
                PipelinesGetCommand.class,
                PipelinesDeployCommand.class,
                PipelinesDeleteCommand.class
        }
)
public final class PipelinesCommand implements Runnable {

    // This is reached only when no verb is named. A new verb must also be registered in the
    // subcommands list above for picocli to dispatch it.
    @Override
    public void run() {
        // No subcommand given — print usage so the user sees the verb surface.
        new CommandLine(this).usage(System.out);
    }
}
