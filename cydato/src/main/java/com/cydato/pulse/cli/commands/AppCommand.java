package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse app} — groups the App Platform subcommands (init / deploy / list / gen-client /
 * scaffold-ui / gen-ui / ui-brief / docs). Without a subcommand it prints its usage.
 */
@CommandLine.Command(
        name = "app",
        description = "Build, deploy and bind App Platform apps (init / deploy / list / gen-client / scaffold-ui / gen-ui / ui-brief / docs).",
        subcommands = {
                AppInitCommand.class,
                AppDeployCommand.class,
                AppListCommand.class,
                AppGenClientCommand.class,
                AppScaffoldUiCommand.class,
                AppGenUiCommand.class,
                AppUiBriefCommand.class,
                AppDocsCommand.class,
        }
)
public final class AppCommand implements Runnable {

    @Override
    public void run() {
        // With no subcommand, prints this group's usage through a standalone CommandLine, which
        // uses picocli's default layout rather than the grouped renderer.
        new CommandLine(this).usage(System.out);
    }
}
