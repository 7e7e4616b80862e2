/*
 * Groups the subcommands that work on the local secret store: set, list and rm each load it
 * through CliSecrets.load, and set and rm write it back with save only after a change. set takes
 * the value from an argument, a hidden tty prompt or the first stdin line; list prints names only;
 * rm deletes one entry; path prints the default store location. Missing names or values exit 2,
 * and an unknown name on rm exits 1.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliSecrets;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse secret} — manage local deploy secrets referenced as
 * {@code ${secret:NAME}} in {@code pulse.yaml}; see {@link CliSecrets}.
 *
 * <p><b>Values are write-only:</b> {@code set} stores a value, but {@code list} never
 * prints one.
 */
@CommandLine.Command(name = "secret",
        description = "Manage local deploy secrets referenced as $${secret:NAME} in pulse.yaml.",
        subcommands = {
                SecretCommand.Set.class,
                SecretCommand.ListSecrets.class,
                SecretCommand.Rm.class,
                SecretCommand.PathCmd.class,
        })
public final class SecretCommand implements Runnable {

    @Override
    public void run() {
        // Printing usage is the whole action of the bare group; all store changes happen in the
        // subcommands.
        new CommandLine(this).usage(System.out);
    }

    /** {@code pulse secret set NAME [VALUE]} — store a value. */
    @CommandLine.Command(name = "set", description = "Store a secret (value read from arg, stdin, or a prompt).")
    static final class Set implements Callable<Integer> {

        @CommandLine.Parameters(index = "0", paramLabel = "NAME",
                description = "Secret name, e.g. PULSE_TELEGRAM_BOTTOKEN")
        String name;

        // Optional: when omitted, the value is read from piped stdin, or via a hidden
        // prompt on a tty.
        @CommandLine.Parameters(index = "1", arity = "0..1", paramLabel = "VALUE",
                description = "The value. Omit to read it from stdin (piped) or a hidden prompt (interactive).")
        String value;

        @Override
        public Integer call() {
            // A blank name is rejected before any value is read, so the user is never prompted for
            // a secret that cannot be stored.
            if (name == null || name.isBlank()) {
                CliConsole.errln("A secret name is required, e.g. `pulse secret set PULSE_TELEGRAM_BOTTOKEN`.");
                return 2;
            }
            // An explicit VALUE argument skips reading entirely; otherwise read chooses between
            // the hidden prompt and stdin.
            String v = value != null ? value : read(name);
            // An empty string, whether from an empty argument, a blank piped line after strip, or
            // no input at all, stores nothing and exits 2, so an existing secret is never
            // overwritten with an empty value.
            if (v == null || v.isEmpty()) {
                CliConsole.errln("No value provided for '" + name + "'. Nothing stored.");
                return 2;
            }
            CliSecrets store = CliSecrets.load();
            // Checked before put so the message can say Updated when the name was already present
            // and Stored when it is new.
            boolean existed = store.has(name);
            store.put(name, v);
            store.save();
            CliConsole.println((existed ? "Updated" : "Stored") + " secret '" + name
                    + "' in " + store.path());
            return 0;
        }

        /** A tty → hidden prompt; otherwise the first line of stdin. Null on no input. */
        private static String read(String name) {
            // System.console() is null when there is no interactive console, as with piped input,
            // so piped values take the stdin branch below.
            Console console = System.console();
            if (console != null) {
                char[] pw = console.readPassword("Value for %s: ", name);
                // A null from readPassword, at end of input, becomes null here, which call treats
                // as no value.
                return pw == null ? null : new String(pw);
            }
            try {
                BufferedReader r = new BufferedReader(
                        new InputStreamReader(System.in, StandardCharsets.UTF_8));
                // Only the first line is read, and strip removes surrounding whitespace, so "  tok
                // " is stored as "tok"; null means stdin was already at end.
                String line = r.readLine();
                return line == null ? null : line.strip();
            } catch (IOException e) {
                CliConsole.errln("Could not read the value from stdin: " + e.getMessage());
                return null;
            }
        }
    }

    /** {@code pulse secret list} — names only; values stay hidden. */
    @CommandLine.Command(name = "list", description = "List stored secret names (values are never printed).")
    static final class ListSecrets implements Callable<Integer> {
        @Override
        public Integer call() {
            CliSecrets store = CliSecrets.load();
            List<String> names = store.names();
            if (names.isEmpty()) {
                CliConsole.println("No secrets stored. Add one with `pulse secret set <NAME>`.");
                return 0;
            }
            // Plural suffix: one name prints "1 secret in <path>:", three print "3 secrets in
            // <path>:".
            CliConsole.println(names.size() + " secret" + (names.size() == 1 ? "" : "s")
                    + " in " + store.path() + ":");
            // Names are printed in the order the store returns them, one per line with a two-space
            // indent.
            for (String n : names) CliConsole.println("  " + n);
            return 0;
        }
    }

    /** {@code pulse secret rm NAME} — remove a stored secret. */
    @CommandLine.Command(name = "rm", aliases = {"remove", "delete"},
            description = "Remove a stored secret.")
    static final class Rm implements Callable<Integer> {
        @CommandLine.Parameters(index = "0", paramLabel = "NAME", description = "The secret to remove.")
        String name;

        @Override
        public Integer call() {
            if (name == null || name.isBlank()) {
                CliConsole.errln("A secret name is required, e.g. `pulse secret rm PULSE_TELEGRAM_BOTTOKEN`.");
                return 2;
            }
            CliSecrets store = CliSecrets.load();
            // remove reports whether the name was present; an unknown name exits 1 and the store
            // is not saved.
            if (!store.remove(name)) {
                CliConsole.errln("No secret named '" + name + "'.");
                return 1;
            }
            store.save();
            CliConsole.println("Removed secret '" + name + "'.");
            return 0;
        }
    }

    /** {@code pulse secret path} — print the store file location. */
    @CommandLine.Command(name = "path", description = "Print the secret store file location.")
    static final class PathCmd implements Callable<Integer> {
        @Override
        public Integer call() {
            // Uses defaultPath directly and does not load the store.
            CliConsole.println(CliSecrets.defaultPath().toString());
            return 0;
        }
    }
}
