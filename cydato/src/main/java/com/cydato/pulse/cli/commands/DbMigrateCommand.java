/*
 * Runs an offline copy of the Pulse store between two JDBC URLs. It rejects identical URLs, shows
 * both URLs with passwords masked, and asks for a y/yes answer unless --yes is given. It then
 * calls the migration tool and prints one row per copied table plus a total. Exit 2 means
 * identical URLs, 1 a failed migration, and 0 success or a declined prompt.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.persistence.migration.PulseMigrationTool;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse db migrate --from <H2 jdbc> --to <Postgres jdbc>} — copies
 * the Pulse store from one JDBC store to another, asking for confirmation
 * before the copy unless {@code --yes} is given, and prints per-table row
 * counts afterwards.
 */
@CommandLine.Command(name = "migrate",
    description = "Copy the Pulse store between JDBC backends (e.g. H2 → Postgres). Offline; stop Pulse first.")
public final class DbMigrateCommand implements Callable<Integer> {

    @CommandLine.Option(names = "--from", required = true,
        description = "Source JDBC URL (e.g. jdbc:h2:file:./pulse-data/pulse)")
    String from;

    @CommandLine.Option(names = "--to", required = true,
        description = "Target JDBC URL (e.g. jdbc:postgresql://host:5432/pulse?user=…&password=…)")
    String to;

    @CommandLine.Option(names = "--yes",
        description = "Skip the confirmation prompt (for scripts / CI).")
    boolean yes;

    @Override
    public Integer call() {
        // Plain string equality, so URLs that differ only in case or parameter order count as
        // different stores.
        if (from.equals(to)) {
            System.err.println("--from and --to are the same URL; nothing to migrate.");
            return 2;
        }
        System.out.println("Migrating the Pulse store:");
        System.out.println("  from : " + redact(from));
        System.out.println("  to   : " + redact(to));
        // With --yes the && stops before confirm(), so no console is needed.
        if (!yes && !confirm()) {
            System.out.println("Aborted.");
            // A declined or impossible confirmation exits 0, the same as success, so the exit code
            // alone does not show whether anything was copied.
            return 0;
        }
        PulseMigrationTool.Result result;
        try {
            result = PulseMigrationTool.migrate(from, to);
        } catch (PulseMigrationTool.MigrationException e) {
            System.err.println("Migration failed: " + e.getMessage());
            return 1;
        } catch (RuntimeException e) {
            System.err.println("Migration failed: " + e.getMessage());
            return 1;
        }
        long total = 0L;
        System.out.println();
        System.out.printf("%-20s %-32s %10s%n", "concern", "table", "rows");
        // rowsCopied is summed into a long. For example, tables with 3 and 5 rows print two lines
        // and then "Done: 8 row(s) across 2 table(s)".
        for (PulseMigrationTool.TableStats t : result.tables()) {
            System.out.printf("%-20s %-32s %10d%n", t.concern(), t.table(), t.rowsCopied());
            total += t.rowsCopied();
        }
        System.out.println();
        System.out.printf("Done: %d row(s) across %d table(s) in %d ms.%n",
            total, result.tables().size(), result.elapsed().toMillis());
        System.out.println();
        System.out.println("Next: point Pulse at the target and restart —");
        System.out.println("  export PULSE_DB_URL=\"" + to + "\"   # then start Pulse");
        return 0;
    }

    private boolean confirm() {
        java.io.Console console = System.console();
        // With no console (piped input, CI) this counts as a decline, so the caller prints
        // "Aborted." and exits 0.
        if (console == null) {
            System.err.println("No terminal to confirm on. Re-run with --yes to proceed non-interactively.");
            return false;
        }
        String answer = console.readLine("Proceed with the copy? [y/N] ");
        // Only "y" or "yes", in any letter case and without surrounding spaces, confirms. Enter
        // alone, " y", any other text or null at end of input declines.
        return answer != null && (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes"));
    }

    /** Redacts {@code password=…} and a {@code //user:pass@} password from a JDBC URL for display. */
    static String redact(String jdbcUrl) {
        if (jdbcUrl == null) return "";
        // The first pass masks password= values up to '&' or ';', so "?user=a&password=s3&x=1"
        // becomes "?user=a&password=***&x=1". The second pass masks user:pass@ after "//", so
        // "//bob:pw@host/db" becomes "//bob:***@host/db".
        return jdbcUrl.replaceAll("(?i)(password=)[^&;]*", "$1***").replaceAll("(//[^/@\\s:]*:)[^/\\s]*@", "$1***@");
    }
}
