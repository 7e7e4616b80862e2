package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.apps.AppSpec;
import com.cydato.pulse.apps.ManifestSynthesizer;
import com.cydato.pulse.cli.CliConsole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * {@code pulse manifest export} — print (or write) the manifest Pulse synthesizes
 * from this app's code, and stop there. It runs the <em>same</em> {@link PulseDeployCommand#plan}
 * pipeline and {@link ManifestSynthesizer} as {@code pulse deploy} but never talks to a server, so
 * the manifest can be inspected before anything is deployed.
 *
 * <p>The manifest's webhook secret is a labelled placeholder (never a real secret).
 */
@CommandLine.Command(name = "export",
        description = "Print (or write with --out) the manifest Pulse synthesizes from your app — offline.")
public final class ManifestExportCommand implements Callable<Integer> {

    /**
     * One shared mapper does both the conversion and the pretty-printing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Placeholder passed in place of a real webhook secret. */
    static final String SECRET_PLACEHOLDER = "whsec-REPLACED-AT-DEPLOY";

    @CommandLine.Parameters(index = "0", arity = "0..1", description = "App directory (default: current dir)")
    String dir = ".";

    @CommandLine.Option(names = {"--name", "-n"}, description = "App name (default: pulse.yaml name, else the directory name)")
    String name;

    @CommandLine.Option(names = {"--persist", "-p"}, description = "Results collection (default: pulse.yaml persist, else 'decisions')")
    String persist;

    @CommandLine.Option(names = {"--out", "-o"}, description = "Write to this file instead of stdout (e.g. app.json)")
    String out;

    @Override
    public Integer call() {
        Path root = Path.of(dir);
        // Exit codes are 2 for a bad directory, config or plan, and 3 for synthesis, rendering or
        // write failures.
        if (!Files.isDirectory(root)) {
            CliConsole.errln("Not a directory: " + dir);
            return 2;
        }
        PulseDeployCommand.AppConfig cfg;
        try {
            cfg = PulseDeployCommand.loadConfig(root);
        } catch (RuntimeException e) {
            CliConsole.errln(e.getMessage());
            return 2;
        }

        // The app name comes from --name first, then the config name, then the directory name.
        // Normalizing first makes "." give the real folder name, e.g. "myapp" rather than ".".
        String appId = firstNonBlank(name, cfg.name(), root.toAbsolutePath().normalize().getFileName().toString());
        String persistCol = firstNonBlank(persist, cfg.persist(), "decisions");
        // The trailing literals mean persistCol and ingressPath are never null.
        String ingressPath = firstNonBlank(cfg.ingress(), "in");

        // Same plan pipeline `pulse deploy` uses, with a placeholder secret.
        AppSpec spec;
        try {
            spec = PulseDeployCommand.plan(root, appId, persistCol, ingressPath, SECRET_PLACEHOLDER, cfg).spec();
        } catch (IllegalStateException e) {
            CliConsole.errln(e.getMessage());
            return 2;
        }

        Map<String, Object> manifest;
        try {
            // The manifest is converted to a plain Map so that apiVersion can be overwritten
            // below.
            manifest = MAPPER.convertValue(new ManifestSynthesizer().synthesize(spec),
                    new TypeReference<Map<String, Object>>() {});
        } catch (RuntimeException e) {
            CliConsole.errln("Could not synthesize the manifest: " + e.getMessage());
            return 3;
        }
        // The config's `version` stamps the manifest's apiVersion.
        if (cfg.version() != null && !cfg.version().isBlank()) {
            // This adds the apiVersion key or replaces whatever the synthesizer emitted.
            manifest.put("apiVersion", cfg.version().trim());
        }

        String json;
        try {
            json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(manifest);
        } catch (RuntimeException | JsonProcessingException e) {
            CliConsole.errln("Could not render the manifest: " + e.getMessage());
            return 3;
        }

        if (out != null && !out.isBlank()) {
            Path target = Path.of(out);
            try {
                // getParent() is null for a bare file name such as app.json, and then no directory
                // is created.
                if (target.getParent() != null) Files.createDirectories(target.getParent());
                // An existing file is overwritten, and a trailing line separator is appended.
                Files.writeString(target, json + System.lineSeparator());
            } catch (Exception e) {
                CliConsole.errln("Could not write " + target + ": " + e.getMessage());
                return 3;
            }
            CliConsole.println("Wrote " + target + "  (" + appId + " — the manifest `pulse deploy` synthesizes)");
            return 0;
        }
        // To stdout: the manifest ONLY, so `pulse manifest export > app.json` captures a clean file.
        CliConsole.println(json);
        return 0;
    }

    /**
     * Returns null when every value is null or blank.
     */
    private static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }
}
