package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * Noun group for the AI model (LLM) config. {@code show} reads the current LLM
 * config; {@code set} writes one.
 */
@Command(name = "llm",
         description = "Manage the AI model (LLM): local (ollama) or remote (provider + API key).",
         subcommands = { LlmShowCommand.class, LlmSetCommand.class })
public final class LlmCommand implements Runnable {
    @Override public void run() {
        // Bare `pulse llm` prints usage listing show and set instead of doing anything.
        new CommandLine(this).usage(System.out);
    }
}
