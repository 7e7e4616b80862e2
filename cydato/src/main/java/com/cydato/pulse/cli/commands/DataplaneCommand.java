package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse dataplane} — inspect / switch the event-mesh data plane on the
 * engine you talk to.
 *
 * <p>The data plane runs either on the <b>embedded</b> (lite, in-JVM) engine or
 * on a <b>remote</b> StreamFlow mesh. This command lets an operator see which
 * one an engine is on and cut the data plane over between them.</p>
 *
 * <pre>
 * pulse dataplane status
 * pulse dataplane remote --bootstrap b1:9092,b2:9092 [--tls] [--sasl-…]
 * pulse dataplane embedded
 * </pre>
 *
 * <p>Each subcommand calls an admin endpoint on the engine
 * ({@code /api/pulse/admin/data-plane/*}).</p>
 */
@CommandLine.Command(name = "dataplane",
        description = "Inspect / switch the event-mesh data plane (status / remote / embedded).",
        subcommands = {
                DataplaneStatusCommand.class,
                DataplaneRemoteCommand.class,
                DataplaneEmbeddedCommand.class
        })
public final class DataplaneCommand implements Runnable {
    // Invoked only when no subcommand is given. It prints the usage and finishes normally, so the
    // exit code stays 0.
    @Override
    public void run() { new CommandLine(this).usage(System.out); }
}
