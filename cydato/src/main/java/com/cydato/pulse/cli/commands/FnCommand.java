package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * {@code pulse fn} — deploy hosted WASM operators from source. {@code fn deploy}
 * ships <em>source</em> and the <em>server</em> does the toolchain build, so the
 * server must have the target language's toolchain installed.
 */
@Command(name = "fn",
         description = "Deploy hosted WASM operators from source (server-side build).",
         subcommands = { FnDeployCommand.class, FnLanguagesCommand.class })
public final class FnCommand implements Runnable {
    @Override public void run() {
        // Bare `pulse fn` prints usage listing deploy and languages.
        new CommandLine(this).usage(System.out);
    }
}
