package com.cydato.pulse.cli;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The <em>polyglot</em> half of {@code pulse generate}: resolves the {@code openapi-generator}
 * tool and builds the exact argv to run it. The detection / command logic is pure (no process
 * is spawned here) so it is unit-tested.
 *
 * <p>The tool is looked up <b>only on the system PATH</b> ({@link #resolveTool}); when it isn't
 * installed globally, {@code npx @openapitools/openapi-generator-cli generate …} fetches and runs it.
 */
public final class OpenApiGeneratorRunner {

    private OpenApiGeneratorRunner() {}

    /**
     * {@code true} when {@code lang} is one of the <em>native</em> generators {@link AppClientGenerator}
     * handles itself — those never need the external tool. Anything else is left to
     * {@code openapi-generator}.
     */
    public static boolean isNative(String lang) {
        try {
            // Native exactly when Lang.parse accepts the name; only IllegalArgumentException
            // counts as not native.
            AppClientGenerator.Lang.parse(lang);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Resolves how to invoke {@code openapi-generator} given a PATH-presence predicate (injected so
     * this is testable without touching the real process environment). Prefers a global
     * {@code openapi-generator-cli}, then {@code openapi-generator}; otherwise falls back to
     * {@code npx --yes @openapitools/openapi-generator-cli}, provided {@code npx} itself is on PATH.
     * Returns empty when nothing is available.
     */
    public static Optional<List<String>> resolveTool(Predicate<String> onPath) {
        // First match wins: a global install is preferred over npx.
        if (onPath.test("openapi-generator-cli")) return Optional.of(List.of("openapi-generator-cli"));
        if (onPath.test("openapi-generator")) return Optional.of(List.of("openapi-generator"));
        if (onPath.test("npx")) {
            // --yes answers npx's install prompt so a non-interactive run does not wait on it.
            return Optional.of(List.of("npx", "--yes", "@openapitools/openapi-generator-cli"));
        }
        return Optional.empty();
    }

    /** The exact argv to run: {@code <tool> generate -i <specFile> -g <lang> -o <outDir> --skip-validate-spec}. */
    public static List<String> command(List<String> tool, Path specFile, String lang, Path outDir) {
        List<String> c = new ArrayList<>(tool);
        c.add("generate");
        c.add("-i"); c.add(specFile.toString());
        c.add("-g"); c.add(lang);
        c.add("-o"); c.add(outDir.toString());
        // Stops the generator from rejecting the spec on validation errors.
        c.add("--skip-validate-spec");
        return c;
    }

    /** A single copy-pasteable shell line for the install hint (not executed). */
    public static String manualHint(Path specFile, String lang, Path outDir) {
        // Unlike command(), this omits --yes and --skip-validate-spec, and paths are concatenated
        // unquoted.
        return "npx @openapitools/openapi-generator-cli generate -i " + specFile
                + " -g " + lang + " -o " + outDir;
    }

    /** {@code true} when an executable named {@code exe} resolves on {@code PATH} (pure FS probe, no spawn). */
    public static boolean onSystemPath(String exe) {
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) return false;
        for (String dir : path.split(File.pathSeparator)) {
            // Empty PATH entries, e.g. from "a::b", are skipped.
            if (dir.isBlank()) continue;
            Path p = Path.of(dir, exe);
            // Requires the file to exist and be executable by this process; the name is probed
            // exactly as given, with no extension added.
            if (Files.isExecutable(p)) return true;
        }
        return false;
    }
}
