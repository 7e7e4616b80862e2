package com.cydato.pulse.cli;

import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.cli.commands.AgentsCommand;
import com.cydato.pulse.cli.commands.AppCommand;
import com.cydato.pulse.cli.commands.AuditCommand;
import com.cydato.pulse.cli.commands.BackupCommand;
import com.cydato.pulse.cli.commands.ClusterCommand;
import com.cydato.pulse.cli.commands.CompletionCommand;
import com.cydato.pulse.cli.commands.ConnectorsCommand;
import com.cydato.pulse.cli.commands.CredentialsCommand;
import com.cydato.pulse.cli.commands.DataplaneCommand;
import com.cydato.pulse.cli.commands.DbCommand;
import com.cydato.pulse.cli.commands.DoctorCommand;
import com.cydato.pulse.cli.commands.EnvCommand;
import com.cydato.pulse.cli.commands.EventsCommand;
import com.cydato.pulse.cli.commands.FnCommand;
import com.cydato.pulse.cli.commands.LlmCommand;
import com.cydato.pulse.cli.commands.LoginCommand;
import com.cydato.pulse.cli.commands.LogoutCommand;
import com.cydato.pulse.cli.commands.ManifestCommand;
import com.cydato.pulse.cli.commands.MetricsCommand;
import com.cydato.pulse.cli.commands.NewCommand;
import com.cydato.pulse.cli.commands.ObservabilityCommand;
import com.cydato.pulse.cli.commands.OrgsCommand;
import com.cydato.pulse.cli.commands.PacksCommand;
import com.cydato.pulse.cli.commands.PipelinesCommand;
import com.cydato.pulse.cli.commands.PluginsCommand;
import com.cydato.pulse.cli.commands.ProfilesCommand;
import com.cydato.pulse.cli.commands.PulseDeployCommand;
import com.cydato.pulse.cli.commands.PulseDevCommand;
import com.cydato.pulse.cli.commands.PulseExplainCommand;
import com.cydato.pulse.cli.commands.PulseLogsCommand;
import com.cydato.pulse.cli.commands.QuickstartCommand;
import com.cydato.pulse.cli.commands.RestoreCommand;
import com.cydato.pulse.cli.commands.RolesCommand;
import com.cydato.pulse.cli.commands.SecretCommand;
import com.cydato.pulse.cli.commands.ServerCommand;
import com.cydato.pulse.cli.commands.SsoCommand;
import com.cydato.pulse.cli.commands.TemplatesCommand;
import com.cydato.pulse.cli.commands.UpgradeCommand;
import com.cydato.pulse.cli.commands.UsersCommand;
import com.cydato.pulse.cli.commands.WasmCommand;
import com.cydato.pulse.cli.commands.WhoamiCommand;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import picocli.CommandLine;

/**
 * Root `pulse` command. Picocli builds the command tree from the subcommands list. The help output
 * is grouped by HELP_GROUPS, which matches on each subcommand's registered name, not its class
 * name.
 */
@CommandLine.Command(
        name = "pulse",
        mixinStandardHelpOptions = true,
        scope = CommandLine.ScopeType.INHERIT,
        versionProvider = PulseCli.PicocliVersion.class,
        description = "The real-time backend compiler and StreamFlow orchestrator.",
        subcommands = {
                ServerCommand.class,
                LoginCommand.class,
                LogoutCommand.class,
                WhoamiCommand.class,
                AgentsCommand.class,
                PipelinesCommand.class,
                NewCommand.class,
                QuickstartCommand.class,
                AppCommand.class,
                UsersCommand.class,
                RolesCommand.class,
                SsoCommand.class,
                OrgsCommand.class,
                CredentialsCommand.class,
                PluginsCommand.class,
                ConnectorsCommand.class,
                TemplatesCommand.class,
                WasmCommand.class,
                FnCommand.class,
                PulseDeployCommand.class,
                PulseExplainCommand.class,
                ManifestCommand.class,
                PulseLogsCommand.class,
                EventsCommand.class,
                SecretCommand.class,
                PulseDevCommand.class,
                PacksCommand.class,
                DbCommand.class,
                ClusterCommand.class,
                DataplaneCommand.class,
                ProfilesCommand.class,
                LlmCommand.class,
                DoctorCommand.class,
                EnvCommand.class,
                UpgradeCommand.class,
                ObservabilityCommand.class,
                MetricsCommand.class,
                BackupCommand.class,
                RestoreCommand.class,
                AuditCommand.class,
                CompletionCommand.class,
                CommandLine.HelpCommand.class,
        }
)
public final class PulseCli implements Runnable {

  /**
   * Operator-facing command groupings shown by {@code pulse --help}. Order matters: groups render
   * top-to-bottom in this order; commands within a group render in the listed order. Any
   * registered subcommand that isn't in one of these groups falls into an auto-appended
   * "Ungrouped" section so a forgotten registration is visible (rather than silently dropped).
   *
   * <p>Keep in sync with the {@code subcommands} list above.
   */
  static final Map<String, List<String>> HELP_GROUPS = new LinkedHashMap<>();

  static {
    // Each name must equal a registered command name exactly. A name with no registered command is
    // filtered out silently. A group whose names all miss is omitted entirely.
    HELP_GROUPS.put("Development loop", List.of(
        "new", "quickstart", "explain", "manifest", "server", "deploy", "dev", "events", "secret",
        "fn", "wasm", "app"));
    HELP_GROUPS.put("Pipelines & agents", List.of("pipelines", "agents"));
    HELP_GROUPS.put("Context & identity", List.of("login", "logout", "whoami", "profiles", "orgs"));
    HELP_GROUPS.put("Intelligence & plugins", List.of("llm", "packs", "plugins", "connectors", "templates"));
    HELP_GROUPS.put("Data & infrastructure", List.of("db", "cluster", "dataplane"));
    HELP_GROUPS.put("Observability & ops", List.of("doctor", "env", "logs", "observability", "metrics", "audit", "backup", "restore"));
    HELP_GROUPS.put("Admin", List.of("users", "roles", "sso", "credentials"));
    HELP_GROUPS.put("Other", List.of("upgrade", "completion", "help"));
  }

  // Goes through newCommandLine() so bare `pulse` gets the grouped command list and the empty
  // heading, not picocli's flat list.
  @Override
  public void run() {
    // Bare `pulse` with no subcommand prints help so the user sees what's available.
    newCommandLine().usage(System.out);
  }

  /**
   * Build a configured {@link CommandLine} with the grouped commands-list renderer installed.
   */
  static CommandLine newCommandLine() {
    // AUTO emits ANSI colours only when picocli detects a capable terminal. Auto width wraps help
    // text to the terminal width.
    CommandLine cli = new CommandLine(new PulseCli())
        .setUsageHelpAutoWidth(true)
        .setColorScheme(CommandLine.Help.defaultColorScheme(CommandLine.Help.Ansi.AUTO));

    // Override only the "commandList" section so we render grouped blocks instead of
    // picocli's flat list. All other sections (header, description, options, etc.) inherit
    // picocli's default.
    cli.getHelpSectionMap().put("commandList", (CommandLine.IHelpSectionRenderer) PulseCli::renderGroupedCommandList);

    // Pin the picocli heading to empty so our own group labels (rendered as part of the body)
    // don't conflict with a redundant "Commands:" line above them.
    cli.getCommandSpec().usageMessage().commandListHeading("");
    return cli;
  }

  /** Render the grouped command list. Called by picocli during {@code --help}. */
  static String renderGroupedCommandList(CommandLine.Help help) {
    // Keys include aliases as well as canonical names, so the raw key set can list one command
    // more than once.
    Map<String, CommandLine> subs = help.commandSpec().subcommands();
    // subs is a LinkedHashMap with aliases pointing to the same CommandLine entry as the
    // canonical name. We want to iterate canonical entries only — match by .getCommandName()
    // since aliases register a different key with the same value.
    Set<String> primaries = new LinkedHashSet<>();
    // Only entries whose key is the command's own name are kept. Insertion order is preserved, but
    // the display order comes from HELP_GROUPS anyway.
    for (Map.Entry<String, CommandLine> e : subs.entrySet()) {
      if (e.getKey().equals(e.getValue().getCommandName())) {
        primaries.add(e.getKey());
      }
    }

    StringBuilder sb = new StringBuilder();
    // Tracks every name printed under a group, so the orphan pass below can find the rest. A name
    // listed in two groups prints twice but counts once.
    Set<String> shown = new HashSet<>();
    for (Map.Entry<String, List<String>> group : HELP_GROUPS.entrySet()) {
      List<String> names = group.getValue().stream().filter(primaries::contains).toList();
      if (names.isEmpty()) continue;
      sb.append('\n').append(group.getKey()).append(":\n");
      for (String n : names) {
        shown.add(n);
        // %-13s pads names to 13 columns; for example "db" gets 11 trailing spaces, then one
        // separator space. A longer name pushes its description further right. %n emits the
        // platform line separator.
        sb.append(String.format("  %-13s %s%n", n, firstDescription(subs.get(n))));
      }
    }
    // Catch any command that was added to subcommands but not assigned a group — surfaces it under
    // "Ungrouped" so the next-step contributor sees the gap instead of the command silently
    // vanishing from help output.
    List<String> orphans = primaries.stream().filter(name -> !shown.contains(name)).sorted().toList();
    if (!orphans.isEmpty()) {
      sb.append("\nUngrouped:\n");
      for (String n : orphans) {
        sb.append(String.format("  %-13s %s%n", n, firstDescription(subs.get(n))));
      }
    }
    // The footer is always appended, even if no group or orphan was printed.
    sb.append("\nUse \"pulse <command> --help\" for more information about a specific command.\n");
    return sb.toString();
  }

  // Returns only the first description line, with picocli's %n markers turned into spaces. Returns
  // an empty string when no description is set.
  private static String firstDescription(CommandLine cmd) {
    String[] desc = cmd.getCommandSpec().usageMessage().description();
    if (desc == null || desc.length == 0) return "";
    return desc[0].replace("%n", " ").trim();
  }

  /** Reads the version from {@link com.cydato.pulse.PulseVersion}. */
  public static final class PicocliVersion implements CommandLine.IVersionProvider {
    @Override
    public String[] getVersion() {
      // Produces a single line: "Pulse v" followed by PulseVersion.current().
      return new String[]{"Pulse v" + PulseVersion.current()};
    }
  }

  /** The `pulse` command line's entry point: runs {@link #dispatch} and exits with its code. */
  public static void main(String[] args) {
    System.exit(dispatch(args));
  }

  /** Run the CLI with the provided argv; returns the integer exit code. */
  public static int dispatch(String[] args) {
    // Builds a fresh configured instance on every call, so each dispatch gets its own parse state.
    // The return value is picocli's exit code.
    return newCommandLine().execute(args);
  }
}
