/*
 * Rebuilds a plain argument array from the parsed options and hands it to PulseLauncher.main, so
 * the bare server command runs the engine in this same process instead of detaching it. Each
 * option is forwarded only when it was set, and the hidden positional arguments follow at the end.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.PulseLauncher;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * {@code pulse server ...} — server lifecycle parent.
 *
 * <p>With no subcommand, falls back to the raw engine launcher (forwards
 * the given CLI args to {@link PulseLauncher#main}).
 */
@CommandLine.Command(name = "server",
        description = "Start the Pulse server (legacy launcher mode).",
        subcommands = {
                ServerStartCommand.class,
                ServerStopCommand.class
        })
public final class ServerCommand implements Runnable {

    // Kept as text and forwarded unchanged; this command does not parse or range-check it.
    @CommandLine.Option(names = {"--port", "-p"}, description = "HTTP port (default 9090, range 1-65535)")
    String port;

    @CommandLine.Option(names = {"--data-dir", "-d"}, description = "Data directory (default ~/.streamflow-pulse)")
    String dataDir;

    // Boolean flags are forwarded by name only when true; --air-gapped and --unrestricted are not
    // checked against each other here.
    @CommandLine.Option(names = "--headless", description = "Don't open the browser at startup")
    boolean headless;

    @CommandLine.Option(names = "--air-gapped", description = "Enforce air-gap mode (default)")
    boolean airGapped;

    @CommandLine.Option(names = "--unrestricted", description = "Dev mode — disable air-gap")
    boolean unrestricted;

    @CommandLine.Option(names = "--no-plugins", description = "Disable dynamic plugin loading")
    boolean noPlugins;

    @CommandLine.Option(names = "--plugin-host-jre", description = "Plugin-host JRE path")
    String pluginHostJre;

    @CommandLine.Option(names = "--plugin-host-jar", description = "Plugin-host JAR path")
    String pluginHostJar;

    @CommandLine.Option(names = "--plugins-dir", description = "Custom plugins directory")
    String pluginsDir;

    /**
     * Catch-all for positional args, forwarded to the engine as-is after
     * the declared options.
     */
    @CommandLine.Parameters(hidden = true)
    List<String> extra;

    @Override
    public void run() {
        // The order is fixed: options in declaration order, then extra, so `server -p 8080
        // --headless foo` yields [--port, 8080, --headless, foo].
        List<String> args = new ArrayList<>();
        if (port != null) { args.add("--port"); args.add(port); }
        if (dataDir != null) { args.add("--data-dir"); args.add(dataDir); }
        if (headless) args.add("--headless");
        if (airGapped) args.add("--air-gapped");
        if (unrestricted) args.add("--unrestricted");
        if (noPlugins) args.add("--no-plugins");
        if (pluginHostJre != null) { args.add("--plugin-host-jre"); args.add(pluginHostJre); }
        if (pluginHostJar != null) { args.add("--plugin-host-jar"); args.add(pluginHostJar); }
        if (pluginsDir != null) { args.add("--plugins-dir"); args.add(pluginsDir); }
        if (extra != null) args.addAll(extra);
        // The engine receives the list exactly as if it had been typed on its own command line.
        PulseLauncher.main(args.toArray(new String[0]));
    }
}
