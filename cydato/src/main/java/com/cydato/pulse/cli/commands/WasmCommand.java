package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse wasm} — the WASM-operator authoring toolkit. Currently one subcommand, {@code init},
 * which scaffolds a guest project.
 */
@CommandLine.Command(name = "wasm",
        description = "Author sandboxed WASM operators (scaffold a guest module).",
        subcommands = {WasmInitCommand.class})
public final class WasmCommand implements Runnable {
    // Picocli calls run only when no subcommand follows, and a fresh CommandLine on this lists the
    // wasm subcommands.
    @Override
    public void run() {
        // No subcommand given — print help rather than silently doing nothing.
        new CommandLine(this).usage(System.out);
    }
}
