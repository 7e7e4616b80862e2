package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse observability <events|cluster>} — read-side observability surface:
 *
 * <ul>
 *   <li>{@code pulse observability events} — summary index of every event category.</li>
 *   <li>{@code pulse observability events <CATEGORY> [--range 1h]} — per-category drilldown.</li>
 *   <li>{@code pulse observability cluster} — single snapshot of the cluster topology.</li>
 * </ul>
 */
@CommandLine.Command(name = "observability",
        description = "Read platform telemetry — event categories + cluster topology.",
        subcommands = {
                ObservabilityEventsCommand.class,
                ObservabilityClusterCommand.class,
        })
public final class ObservabilityCommand implements Runnable {
    @Override
    public void run() {
        // Without a subcommand this prints usage listing events and cluster to stdout, and the
        // exit status stays success.
        new CommandLine(this).usage(System.out);
    }
}
