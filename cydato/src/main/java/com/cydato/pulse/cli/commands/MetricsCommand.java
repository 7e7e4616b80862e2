package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse metrics <list|agent>} — streaming-engine per-agent metrics.
 *
 * <ul>
 *   <li>{@code pulse metrics list [--output table|json|yaml]} — every agent the collector knows</li>
 *   <li>{@code pulse metrics agent <idOrName> [--range 1h]} — full snapshot for one agent</li>
 * </ul>
 */
@CommandLine.Command(name = "metrics",
        description = "Read streaming-engine per-agent metrics (list / per-agent).",
        subcommands = {
                MetricsListCommand.class,
                MetricsAgentCommand.class,
        })
public final class MetricsCommand implements Runnable {
    @Override
    public void run() {
        // Without a subcommand this prints usage for metrics and its list and agent subcommands to
        // stdout, and the exit status stays success.
        new CommandLine(this).usage(System.out);
    }
}
