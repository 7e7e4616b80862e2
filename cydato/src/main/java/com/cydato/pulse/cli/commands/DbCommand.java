package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse db} — persistence-layer operations.
 *
 * <p>Currently one subcommand, {@code migrate}, which copies a Pulse store
 * from one JDBC store to another (e.g. the embedded H2 file →
 * Postgres).</p>
 *
 * <pre>
 * pulse db migrate --from jdbc:h2:file:./pulse-data/pulse --to jdbc:postgresql://host/pulse?user=…&amp;password=…
 * </pre>
 */
@CommandLine.Command(name = "db",
    description = "Persistence-backend operations (migrate H2 -> Postgres).",
    subcommands = DbMigrateCommand.class)
public final class DbCommand implements Runnable {
    @Override
    public void run() {
        // With no subcommand, only the usage is printed and the exit code is 0.
        new CommandLine(this).usage(System.out);
    }
}
