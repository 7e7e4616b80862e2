/*
 * Writes a shell completion script built from the full pulse command tree, either to stdout or to
 * a file given with --output. Bash gets the generated completer directly. Zsh gets a short
 * bashcompinit preamble followed by the same bash script. Fish and unknown names print guidance
 * and exit with 2, and a file write failure exits with 3.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.PulseCli;

import java.util.concurrent.Callable;

import picocli.AutoComplete;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        name = "completion",
        description = "Emit a shell completion script (bash / zsh)."
)
public final class CompletionCommand implements Callable<Integer> {

    @Parameters(index = "0", paramLabel = "<shell>",
            description = "Shell name: bash | zsh | fish")
    String shell;

    @Option(names = {"--output", "-o"},
            description = "Write the script to this file instead of stdout")
    String outputFile;

    @Override
    public Integer call() {
        // Lowercasing with the root locale keeps "BASH" or "Zsh" matching regardless of the user's
        // locale; a missing shell becomes an empty string and falls to the unknown-shell branch.
        String shellLower = shell == null ? "" : shell.toLowerCase(java.util.Locale.ROOT);
        String script;
        switch (shellLower) {
            case "bash" -> script = bashScript();
            case "zsh"  -> script = zshScript();
            // Fish is accepted as a name but has no generated script, so it exits with 2 after
            // suggesting how to reuse the bash script.
            case "fish" -> {
                System.err.println("fish: picocli doesn't ship a native fish generator. "
                        + "Use the bash script + bass: `bass source <(pulse completion bash)` "
                        + "or install kubectl-style fish completion separately.");
                return 2;
            }
            default -> {
                System.err.println("Unknown shell '" + shell + "'. Supported: bash, zsh, fish.");
                return 2;
            }
        }

        if (outputFile != null) {
            try {
                java.nio.file.Path p = java.nio.file.Path.of(outputFile);
                // A bare file name such as "pulse.bash" has no parent, so directories are created
                // only when the path names one.
                if (p.getParent() != null) {
                    java.nio.file.Files.createDirectories(p.getParent());
                }
                java.nio.file.Files.writeString(p, script);
                System.out.println("Wrote " + script.length() + " bytes of " + shellLower
                        + " completion to " + outputFile);
                System.out.println();
                // Activation hints differ per shell; only bash and zsh can reach this point, since
                // every other name has already returned.
                if ("bash".equals(shellLower)) {
                    System.out.println("To activate in this shell:");
                    System.out.println("  source " + outputFile);
                    System.out.println("To activate on every new shell:");
                    System.out.println("  echo 'source " + outputFile + "' >> ~/.bashrc");
                } else if ("zsh".equals(shellLower)) {
                    System.out.println("To activate in this shell:");
                    System.out.println("  source " + outputFile);
                    System.out.println("Or drop the file into a directory on $fpath, e.g.:");
                    System.out.println("  mkdir -p ~/.zsh/completions");
                    System.out.println("  mv " + outputFile + " ~/.zsh/completions/_pulse");
                    System.out.println("  # then in ~/.zshrc: fpath=(~/.zsh/completions $fpath)");
                }
            } catch (java.io.IOException e) {
                System.err.println("Failed to write to " + outputFile + ": " + e.getMessage());
                return 3;
            }
        } else {
            // Without --output the script goes straight to stdout, so it can be sourced through
            // process substitution.
            System.out.println(script);
        }
        return 0;
    }

    /**
     * Bash completion generated from the picocli command tree
     * via {@link AutoComplete#bash(String, CommandLine)}.
     */
    static String bashScript() {
        // AutoComplete walks the command tree of a root command instance.
        CommandLine root = new CommandLine(new PulseCli());
        // Building a fresh root command makes the completer cover every pulse command, not just
        // this subcommand's branch.
        return AutoComplete.bash("pulse", root);
    }

    /**
     * Zsh wrapper: zsh ships a bash-compatible completion shim
     * ({@code bashcompinit}). Source this file to enable picocli's
     * generated bash completion in zsh too, with no duplication.
     */
    static String zshScript() {
        // The exported flag makes compinit and bashcompinit run only once per shell, and once for
        // child shells that inherit the variable, before the bash completer is appended.
        return """
                # Pulse CLI completion for zsh.
                # Activates the bash-compatible completion via bashcompinit,
                # then sources the bash completer that picocli generates.
                if [[ -z "$BASH_COMPLETION_COMPAT_LOADED" ]]; then
                  autoload -U +X compinit && compinit
                  autoload -U +X bashcompinit && bashcompinit
                  export BASH_COMPLETION_COMPAT_LOADED=1
                fi

                """ + bashScript();
    }
}
