package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse plugins} — manage MCP plugins (list / get / install /
 * uninstall / test / tools).
 *
 * <p>Backed by the REST surface at {@code /api/pulse/mcp/plugins/*}.
 */
@CommandLine.Command(
        name = "plugins",
        description = "Manage MCP plugins (list / get / install / uninstall / test / tools).",
        subcommands = {
                PluginsListCommand.class,
                PluginsGetCommand.class,
                PluginsInstallCommand.class,
                PluginsUninstallCommand.class,
                PluginsTestCommand.class,
                PluginsToolsCommand.class
        }
)
public final class PluginsCommand implements Runnable {

    // With no subcommand given, the group only prints its usage.
    @Override
    public void run() {
        new CommandLine(this).usage(System.out);
    }
}
