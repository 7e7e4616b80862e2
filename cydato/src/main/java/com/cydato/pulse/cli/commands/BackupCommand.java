package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code backup} — manage encrypted, signed Pulse backups. Run without a subcommand it
 * prints usage.
 *
 * <p>Subcommands:
 * <ul>
 *   <li>{@code list} — every recorded backup with its manifest + SHA-256.</li>
 *   <li>{@code create} — trigger a new backup. Honours {@code --label} for operator-readable
 *       naming and {@code --remote-only} to skip the local retention pin.</li>
 *   <li>{@code delete <backupId>} — confirmation-prompted removal.</li>
 * </ul>
 */
@CommandLine.Command(name = "backup",
        description = "Trigger / list / delete Pulse backups.",
        subcommands = {
                BackupListCommand.class,
                BackupCreateCommand.class,
                BackupDeleteCommand.class
        })
public final class BackupCommand implements Runnable {
    @Override
    public void run() {
        // With no subcommand this prints usage, including the subcommand list, and does nothing
        // else.
        new CommandLine(this).usage(System.out);
    }
}
