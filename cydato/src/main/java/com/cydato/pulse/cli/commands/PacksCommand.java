package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse packs} — discover and install MCP packs (parent command).
 *
 * <ul>
 *   <li>{@code GET  /api/pulse/templates/mcp-packs} → list all packs.</li>
 *   <li>{@code POST /api/pulse/templates/mcp-packs/{id}/install} → bulk-install
 *       every plugin in the pack.</li>
 * </ul>
 *
 * <p>Subcommands: {@link PacksListCommand}, {@link PacksGetCommand},
 * {@link PacksInstallCommand}.</p>
 */
@CommandLine.Command(
        name = "packs",
        description = "Discover and install MCP packs (list / get / install).",
        subcommands = {
                PacksListCommand.class,
                PacksGetCommand.class,
                PacksInstallCommand.class
        }
)
public final class PacksCommand implements Runnable {

    @Override
    public void run() {
        // This runs only when no subcommand is named. It prints usage to stdout, and picocli
        // dispatches list, get and install itself.
        new CommandLine(this).usage(System.out);
    }
}
