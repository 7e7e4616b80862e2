/*
 * Implements `pulse new`: picocli fills the annotated fields, then call() picks one mode in a
 * fixed order: connector listing, template listing, operator reference, template materialization,
 * or the default scaffold. The default scaffold checks the name, language, connectors and every
 * --stage spec before it writes anything. It then writes the handler files, sample.json,
 * pulse.yaml and README.md through write(), which refuses to overwrite an existing file unless
 * --force is set. pulseYaml() and renderStage() build the YAML text from the resolved source,
 * stage list and sinks. fromTemplate() hands the YAML to TemplateMaterializer and writes what it
 * returns instead.
 */
package com.cydato.pulse.cli.commands;

import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.ConnectorSchemas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse new <name>} — scaffold a runnable, deployable Pulse app from
 * nothing but your code. The user writes one file with one job:
 * {@code process(event)}; the platform compiles it server-side and stands up
 * the rest. There is no local toolchain to install — {@code pulse deploy .}
 * compiles the handler to sandboxed wasm for you.
 *
 * <h2>What you get</h2>
 * <pre>
 *   &lt;name&gt;/
 *     process.js        ← your transform (return an object to emit, null to drop)
 *     sample.json       ← a test event (`pulse events send sample.json`)
 *     pulse.yaml        ← declares the app — drives the whole platform wiring
 *     README.md
 * </pre>
 *
 * <h2>The flow this scaffolds</h2>
 * <pre>
 *   pulse new orders      # write the handler + wiring
 *   pulse deploy .             # build + deploy — Pulse does the rest
 *   pulse events send sample.json  # → output through the webhook
 *   pulse logs -f              # watch it process events live
 *   # read results on  GET /api/pulse/x/orders/results   (live: .../live)
 * </pre>
 *
 * Pass {@code --lang python} for a Python handler; the compiler handles it
 * either way.
 */
@Command(name = "new",
        description = "Scaffold a runnable, deployable app from just your code (the golden path).")
public final class NewCommand implements Callable<Integer> {

    /**
     * Optional positional name; when it is absent or blank, firstNonBlank falls back to --name,
     * and in template mode also to the template's id.
     */
    @Parameters(index = "0", arity = "0..1", paramLabel = "NAME",
            description = "App name (letters, digits, '.', '_' or '-'). Also the default folder.")
    String nameArg;

    /** Alternative to the positional for scripts: {@code --name=orders}. */
    @Option(names = {"--name", "-n"}, description = "App name, if not given positionally.")
    String nameOpt;

    /**
     * Raw language value; normalizeLang maps it to "js" or "python", or the run stops with exit
     * code 2. The default means omitting --lang gives a JS handler.
     */
    @Option(names = {"--lang", "-l"}, defaultValue = "js",
            description = "Handler language: js (default) | python. Both compile server-side — "
                    + "no local toolchain needed.")
    String lang;

    /**
     * When absent or blank, the app folder is the app name relative to the working directory, in
     * both the scaffold and template flows.
     */
    @Option(names = {"--dir", "-d"}, description = "Target directory (default: ./<name>)")
    String dir;

    /**
     * Read only by write(): without it, the first existing target file aborts the run with
     * FileExistsException and exit code 3.
     */
    @Option(names = {"--force", "-f"}, description = "Overwrite existing files")
    boolean force;

    /**
     * Resolved through ConnectorSchemas.resolveSource before anything is written. Any non-null
     * value, even a blank one, counts as a conflict with --from-template.
     */
    @Option(names = "--source",
            description = "Wire an input connector instead of the default webhook "
                    + "(e.g. postgres, http-poll). Emits its config block in pulse.yaml. See --list-sources.")
    String source;

    /**
     * Each value is resolved in the given order; one sink renders as a `sink:` block, two or more
     * as a `sinks:` list in pulse.yaml.
     */
    @Option(names = "--sink", arity = "1..*",
            description = "Wire one or more output connectors (e.g. telegram, slack, email). "
                    + "Repeatable. See --list-sinks.")
    List<String> sinks;

    /**
     * Order matters: each spec's 1-based position becomes its Stage index, which numbers the
     * code-stage folders. A non-null list switches on the multi-stage layout and is rejected
     * together with --from-template.
     */
    @Option(names = "--stage", arity = "1..*",
            description = "Build a multi-step pipeline (repeatable, ordered). "
                    + "`<name>` = a code stage (its own handler folder); "
                    + "`<engine>:<name>` = a declarative stage (engine: llm | mcp | rule-based | streaming). "
                    + "e.g. --stage normalize --stage llm:classify")
    java.util.List<String> stages;

    /**
     * When non-blank, this takes over the whole run ahead of name validation; see fromTemplate().
     */
    @Option(names = "--from-template",
            description = "Materialize a shipped pipeline template as an editable local app (its full "
                    + "stage chain, prompts and rules). e.g. --from-template kb-grounded-ticket-responder. "
                    + "See --list-templates.")
    String fromTemplate;

    /**
     * The two connector list flags are checked together, so passing both prints sources and then
     * sinks in one run. Either of them takes precedence over --list-templates and
     * --list-operators.
     */
    @Option(names = "--list-sources", description = "List the connectors usable with --source, then exit.")
    boolean listSources;

    @Option(names = "--list-sinks", description = "List the connectors usable with --sink, then exit.")
    boolean listSinks;

    /**
     * Honoured only when neither connector list flag is set.
     */
    @Option(names = "--list-templates", description = "List the templates usable with --from-template, then exit.")
    boolean listTemplates;

    /**
     * Checked after --list-templates, so it prints only when no other list flag is set.
     */
    @Option(names = "--list-operators",
            description = "List every streaming operator, window spec and aggregator usable in a "
                    + "`streaming` stage, then exit.")
    boolean listOperators;

    /**
     * Returns the exit code picocli reports: 0 on success or after a listing, 2 for an invalid
     * argument, 3 when a file already exists or cannot be written.
     */
    @Override
    public Integer call() {
        // Discovery mode — `pulse new --list-sources` shows what --source can wire.
        if (listSources || listSinks) {
            // The schemas are loaded once and shared by both listings.
            ConnectorSchemas schemas = ConnectorSchemas.load();
            if (listSources) {
                CliConsole.println("Sources (--source <kind>):");
                schemas.sources().forEach(c -> CliConsole.println(ConnectorSchemas.summaryLine(c)));
            }
            if (listSinks) {
                CliConsole.println("Sinks (--sink <kind>):");
                schemas.sinks().forEach(c -> CliConsole.println(ConnectorSchemas.summaryLine(c)));
            }
            // Listing modes return before any name check, so they need no app name.
            return 0;
        }
        if (listTemplates) {
            printTemplateList();
            return 0;
        }
        if (listOperators) {
            printOperatorReference();
            return 0;
        }
        // Template mode runs before the name check because a template supplies its own fallback
        // name.
        if (fromTemplate != null && !fromTemplate.isBlank()) {
            return fromTemplate();
        }

        // The positional name wins over --name when both are non-blank.
        String name = firstNonBlank(nameArg, nameOpt);
        // Stage names are held to the same character class, so app names and folder names share
        // one rule; for example `my app` is rejected for its space.
        if (name == null || name.isBlank() || !name.matches("[A-Za-z0-9._-]+")) {
            CliConsole.errln("Invalid app name '" + (name == null ? "" : name)
                    + "'. Use letters, digits, '.', '_' or '-' only, e.g. `pulse new orders`.");
            return 2;
        }
        // The normalized value is "js" or "python" from here on; every later branch compares
        // against those exact strings.
        String language = normalizeLang(lang);
        if (language == null) {
            CliConsole.errln("Unknown --lang '" + lang + "'. Supported: js, python.");
            return 2;
        }

        // All lookups below run before the first write, so an unknown source, sink or stage exits
        // with 2 and leaves the disk untouched.
        ConnectorSchemas schemas = ConnectorSchemas.load();
        ConnectorSchemas.Connector srcConn = null;
        if (source != null && !source.isBlank()) {
            srcConn = schemas.resolveSource(source);
            if (srcConn == null) {
                CliConsole.errln("Unknown --source '" + source + "'. Run `pulse new --list-sources`.");
                return 2;
            }
        }
        // Sinks keep their command-line order; the first unknown one stops the loop.
        List<ConnectorSchemas.Connector> sinkConns = new ArrayList<>();
        if (sinks != null) {
            for (String s : sinks) {
                ConnectorSchemas.Connector sc = schemas.resolveSink(s);
                if (sc == null) {
                    CliConsole.errln("Unknown --sink '" + s + "'. Run `pulse new --list-sinks`.");
                    return 2;
                }
                sinkConns.add(sc);
            }
        }

        List<Stage> stageSpecs = new ArrayList<>();
        if (stages != null) {
            // i is incremented before parsing, so indexes start at 1. Declarative stages use up an
            // index too, so --stage a --stage llm:b --stage c gives the folders 01-a and 03-c.
            int i = 0;
            for (String raw : stages) {
                i++;
                Stage st = parseStage(raw, i);
                // parseStage has already printed the reason, so this only maps the failure to exit
                // code 2.
                if (st == null) {
                    return 2;
                }
                stageSpecs.add(st);
            }
        }

        // Both flows resolve the root the same way; the folder is created lazily by write().
        Path root = Path.of(dir != null && !dir.isBlank() ? dir : name);
        try {
            List<Path> written = new ArrayList<>();
            // The extension follows the normalized language, which can only be js or python here.
            String ext = "python".equals(language) ? "py" : "js";
            if (stageSpecs.isEmpty()) {
                // One-liner path — a single handler at the root.
                written.add(write(root.resolve("process." + ext), handler(language)));
            } else {
                // Multi-stage: each code stage gets its own handler folder.
                for (Stage st : stageSpecs) {
                    // Declarative stages get no handler file; they exist only as entries in
                    // pulse.yaml.
                    if (!st.declarative()) {
                        written.add(write(root.resolve(st.folder()).resolve("process." + ext),
                                stageHandler(language, st.name())));
                    }
                }
            }
            // Every path written is collected so the summary below can list exactly what was
            // created.
            written.add(write(root.resolve("sample.json"), SAMPLE_EVENT));
            // An empty stage list selects pulseYaml's single-transform layout with the root
            // handler.
            written.add(write(root.resolve("pulse.yaml"), pulseYaml(name, srcConn, stageSpecs, sinkConns)));
            written.add(write(root.resolve("README.md"), readme(name, ext)));

            CliConsole.println("Scaffolded app '" + name + "' in " + root + ":");
            for (Path p : written) {
                // relativize prints entries such as process.js or 01-normalize/process.js relative
                // to the app root.
                CliConsole.println("  " + root.relativize(p));
            }
            printNextSteps(root);
            return 0;
        } catch (FileExistsException e) {
            CliConsole.errln(e.getMessage());
            CliConsole.errln("Re-run with --force to overwrite.");
            return 3;
        } catch (IOException e) {
            CliConsole.errln("Failed to scaffold app: " + e.getMessage());
            return 3;
        }
    }

    // ---- --from-template ----------------------------------------------

    /** Materialize a shipped template as an editable local app. */
    private Integer fromTemplate() {
        // Checked before the registry lookup, so a conflicting option fails even when the template
        // id is also unknown.
        if (stages != null || source != null || (sinks != null && !sinks.isEmpty())) {
            CliConsole.errln("--from-template defines the whole pipeline; don't combine it with "
                    + "--stage / --source / --sink. Scaffold from the template, then edit pulse.yaml.");
            return 2;
        }
        com.cydato.pulse.api.template.PipelineTemplateRegistry registry =
                com.cydato.pulse.api.template.PipelineTemplateRegistry.getDefault();
        // The id is trimmed before lookup; a null result means no template has that id.
        java.util.Map<String, Object> template = registry.byId(fromTemplate.trim());
        if (template == null) {
            CliConsole.errln("Unknown template '" + fromTemplate + "'.");
            // Suggestions are only hints; the run still exits with 2.
            List<String> near = suggestTemplates(registry, fromTemplate.trim());
            if (!near.isEmpty()) {
                CliConsole.errln("Did you mean: " + String.join(", ", near) + " ?");
            }
            CliConsole.errln("Run `pulse new --list-templates` to see them all.");
            return 2;
        }
        // The name falls back to the template's own id, so `pulse new --from-template X` works
        // without a name.
        String name = firstNonBlank(nameArg, nameOpt, (String) template.get("id"));
        // The id fallback is checked against the same pattern, so a template id with other
        // characters still needs an explicit name.
        if (name == null || !name.matches("[A-Za-z0-9._-]+")) {
            CliConsole.errln("Invalid app name '" + name + "'. Use letters, digits, '.', '_' or '-'.");
            return 2;
        }

        TemplateMaterializer.Result mat;
        try {
            // Materialization errors arrive as IllegalStateException and are treated as bad input
            // (exit 2), since nothing has been written at that point.
            mat = TemplateMaterializer.materialize(template, name);
        } catch (IllegalStateException e) {
            CliConsole.errln(e.getMessage());
            return 2;
        }

        Path root = Path.of(dir != null && !dir.isBlank() ? dir : name);
        try {
            List<Path> written = new ArrayList<>();
            // Template apps get no handler file: every stage is declarative and lives in the
            // generated pulse.yaml.
            written.add(write(root.resolve("pulse.yaml"), mat.pulseYaml()));
            written.add(write(root.resolve("sample.json"), SAMPLE_EVENT));
            written.add(write(root.resolve("README.md"), templateReadme(name, mat)));

            CliConsole.println("Scaffolded '" + name + "' from template '" + mat.templateName()
                    + "' in " + root + ":");
            for (Path p : written) {
                CliConsole.println("  " + root.relativize(p));
            }
            CliConsole.println();
            // The stage count and the summaries both come from the materializer's result, which is
            // the same list the README numbers.
            CliConsole.println("  Pipeline (" + mat.stageSummaries().size() + " stages):");
            for (String s : mat.stageSummaries()) {
                CliConsole.println("    → " + s);
            }
            // Prerequisites are printed only when there are some; templateReadme repeats them in
            // the README.
            if (!mat.prerequisites().isEmpty()) {
                CliConsole.println();
                CliConsole.println("  Before it runs, install: "
                        + String.join(", ", mat.prerequisites()));
            }
            printNextSteps(root);
            return 0;
        } catch (FileExistsException e) {
            CliConsole.errln(e.getMessage());
            CliConsole.errln("Re-run with --force to overwrite.");
            return 3;
        } catch (IOException e) {
            CliConsole.errln("Failed to scaffold app: " + e.getMessage());
            return 3;
        }
    }

    /** Lists every shipped template with its id, name and category. */
    private static void printTemplateList() {
        com.cydato.pulse.api.template.PipelineTemplateRegistry registry =
                com.cydato.pulse.api.template.PipelineTemplateRegistry.getDefault();
        // The header count comes from registry.size(), while the loop walks registry.all().
        CliConsole.println("Templates (--from-template <id>) — " + registry.size() + " available:");
        for (java.util.Map<String, Object> t : registry.all()) {
            // Missing fields fall back to '?' for the id and an empty name; the category suffix is
            // left out when the key is absent.
            String id = String.valueOf(t.getOrDefault("id", "?"));
            String nm = String.valueOf(t.getOrDefault("name", ""));
            Object cat = t.get("category");
            CliConsole.println("  " + id + "  —  " + nm
                    + (cat != null ? "  (" + cat + ")" : ""));
        }
    }

    // ---- streaming-operator reference ----------------------------------

    /** Window specs listed by {@code --list-operators}. */
    static final List<String> WINDOW_SPECS = List.of(
            "tumbling(60s)", "sliding(60s,10s)", "session(30s)",
            "count(100)", "count_sliding(100,10)", "global()");

    /** Aggregation functions listed by {@code --list-operators}. */
    static final List<String> AGGREGATOR_REFERENCE = List.of(
            "count()", "sum(f)", "avg(f)", "min(f)", "max(f)", "first(f)", "last(f)",
            "stddev(f)", "variance(f)", "distinct_count(f)", "collect_list(f)",
            "countWhere(cond)", "sumWhere(f, cond)", "avgWhere(f, cond)",
            "minWhere(f, cond)", "maxWhere(f, cond)");

    /** The sample event every scaffolded app sends through itself. */
    static final String SAMPLE_EVENT = """
            {
              "id": "evt-1",
              "amount": 4200,
              "customer": "acme"
            }
            """;

    /**
     * Discovery — the streaming-stage operator vocabulary that a declarative
     * {@code streaming} stage's {@code operators:} list accepts.
     */
    private static void printOperatorReference() {
        // Operator kinds come from StreamingOperatorValidator, while the window specs and
        // aggregators come from the constant lists above.
        CliConsole.println("Streaming operators — the `type:` of an entry in a `streaming` "
                + "stage's `operators:` list:");
        CliConsole.println("  " + String.join(", ",
                com.cydato.pulse.streaming.StreamingOperatorValidator.operatorKinds()));
        CliConsole.println();
        CliConsole.println("Window specs — the `spec:` of a `window` operator "
                + "(durations: ms | s | m | h):");
        for (String w : WINDOW_SPECS) {
            CliConsole.println("  " + w);
        }
        CliConsole.println();
        CliConsole.println("Aggregation functions — window `aggregations:` values and the "
                + "`aggregate` operator:");
        for (String a : AGGREGATOR_REFERENCE) {
            CliConsole.println("  " + a);
        }
        CliConsole.println();
        CliConsole.println("  cond (for the *Where aggregators) is a condition expression:");
        // Operators a `cond` expression may use, printed as a single line.
        CliConsole.println("    ==  !=  >  <  >=  <=  contains  IN [\"a\",\"b\"]  matches  &&  ||");
        CliConsole.println("    e.g. countWhere(riskTier == 'HIGH'), "
                + "sumWhere(amount, country IN [\"US\",\"CA\"])");
        CliConsole.println();
        CliConsole.println("A streaming stage reads one or several topics (inputTopic + "
                + "inputTopics: [..]);");
        CliConsole.println("a `join` auto-subscribes its leftTopic/rightTopic. Full matrix:");
        CliConsole.println("  docs/STREAMING-AGENT-CAPABILITIES.md");
    }

    /**
     * Template ids that share a name fragment with {@code query} — a best-effort
     * "did you mean": a plain substring check in either direction, capped at 5.
     */
    private static List<String> suggestTemplates(
            com.cydato.pulse.api.template.PipelineTemplateRegistry registry, String query) {
        // Both sides are lowercased with Locale.ROOT, so matching ignores case the same way in
        // every locale. For example, the query 'Ticket' matches the id
        // 'kb-grounded-ticket-responder', and 'kb-grounded-ticket-responder-v2' matches it the
        // other way round.
        String q = query.toLowerCase(java.util.Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (java.util.Map<String, Object> t : registry.all()) {
            String id = String.valueOf(t.getOrDefault("id", ""));
            String lid = id.toLowerCase(java.util.Locale.ROOT);
            if (lid.contains(q) || q.contains(lid)) {
                hits.add(id);
                // Stops at five hits, taken in registry order.
                if (hits.size() == 5) {
                    break;
                }
            }
        }
        return hits;
    }

    /** A template app's README — the stage chain, the prereqs, the commands. */
    private static String templateReadme(String name, TemplateMaterializer.Result mat) {
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(name).append(" — from the '").append(mat.templateName()).append("' template\n\n")
          .append("A code-first Pulse app materialized from a shipped pipeline template. Every stage is\n")
          .append("declarative (llm / mcp / rule-based / streaming) and lives in `pulse.yaml` — no local\n")
          .append("toolchain, nothing to compile. `pulse deploy .` stands up the whole chain.\n\n")
          .append("## The pipeline\n\n```\n");
        // The source line is optional; stages are numbered from 1 and the sinks follow them, all
        // inside one fenced block.
        if (mat.sourceNote() != null) {
            sb.append("source: ").append(mat.sourceNote()).append('\n');
        }
        int i = 1;
        for (String s : mat.stageSummaries()) {
            sb.append("  ").append(i++).append(". ").append(s).append('\n');
        }
        for (String note : mat.sinkNotes()) {
            sb.append("sink:   ").append(note).append('\n');
        }
        sb.append("```\n\n");
        // The install section appears only when the template lists prerequisites.
        if (!mat.prerequisites().isEmpty()) {
            sb.append("## Install before deploying\n\n")
              .append("This template needs these providers/plugins wired in **Settings → Data Sources**\n")
              .append("(the deploy wizard offers a 1-click MCP pack for the tool plugins):\n\n");
            for (String p : mat.prerequisites()) {
                sb.append("- ").append(p).append('\n');
            }
            sb.append('\n');
        }
        sb.append("## Run it\n\n```\n")
          .append("pulse server start --dev        # a local Pulse, auto-logged-in (skip if one's up)\n")
          .append("pulse explain .                 # inspect the plan it wired\n")
          .append("pulse deploy .                  # build + deploy — Pulse does the rest\n")
          .append("pulse events send sample.json   # push the sample event through it\n")
          .append("pulse logs -f                   # watch it process events live\n")
          .append("```\n\n")
          .append("## Make it yours\n\n")
          .append("- Edit the `systemPrompt` / `rules` / `mcpTools` of any stage in `pulse.yaml`.\n")
          .append("- The chain is linear in stage order; add `inputTopic`/`outputTopic` to a stage to\n")
          .append("  restore the template's original branching.\n")
          .append("- `pulse manifest export` prints the exact app.json this ships.\n");
        return sb.toString();
    }

    /** Normalize the {@code --lang} value to a supported key, else {@code null}. */
    static String normalizeLang(String raw) {
        // null and blank both map to "js", matching the option's default; for example " PY "
        // becomes "python" and "ruby" returns null.
        String l = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (l) {
            case "js", "javascript", "" -> "js";
            case "py", "python" -> "python";
            default -> null;
        };
    }

    /** The starter handler for {@code language}. */
    static String handler(String language) {
        // Both starters compute score = min(100, round(amount / 100)) and set level to high at 70
        // or more and medium at 30 or more. For SAMPLE_EVENT, amount 4200 gives score 42 and level
        // medium.
        if ("python".equals(language)) {
            return """
                    def process(event):
                        \"\"\"Runs for every event your app receives.

                        Return a dict to emit it downstream; return None to drop it.
                        This starter scores an event by its `amount` and tags a level —
                        replace the body with your own logic.
                        \"\"\"
                        amount = float(event.get("amount", 0) or 0)
                        score = min(100, round(amount / 100))
                        level = "high" if score >= 70 else "medium" if score >= 30 else "low"
                        return {**event, "score": score, "level": level}
                    """;
        }
        // JS starter, exported as process so the platform can find it by that name in process.js.
        return """
                // process(event) runs for every event your app receives.
                // Return an object to emit it downstream; return null to drop it.
                // This starter scores an event by its `amount` and tags a level —
                // replace the body with your own logic.
                export function process(event) {
                  const amount = Number(event.amount ?? 0);
                  const score = Math.min(100, Math.round(amount / 100));
                  const level = score >= 70 ? "high" : score >= 30 ? "medium" : "low";
                  return { ...event, score, level };
                }
                """;
    }

    /** One pipeline stage — declarative or code. */
    record Stage(boolean declarative, String engine, String name, int index) {
        /** A code stage's folder, ordered by position ({@code 01-normalize}). */
        String folder() {
            // Zero-padded to two digits so folder listings sort in pipeline order, e.g. index 3
            // with the name normalize gives 03-normalize; from index 100 on the number has three
            // digits.
            return String.format(Locale.ROOT, "%02d-%s", index, name);
        }
    }

    /** The declarative engines a {@code --stage <engine>:<name>} may name. */
    private static final java.util.Map<String, String> ENGINE_ALIASES = java.util.Map.of(
            "llm", "llm", "mcp", "mcp",
            "rule-based", "rule-based", "rule", "rule-based", "rules", "rule-based",
            "streaming", "streaming", "stream", "streaming");

    /**
     * Parse one {@code --stage} spec. {@code name} (bare) is a CODE stage with
     * its own handler folder; {@code <engine>:<name>} is a DECLARATIVE stage in
     * {@code pulse.yaml}. Returns {@code null} on a bad spec (warning the user).
     */
    Stage parseStage(String raw, int index) {
        // A null spec is treated as empty and falls through to the invalid-spec error.
        String v = raw == null ? "" : raw.trim();
        int colon = v.indexOf(':');
        // colon > 0 requires text before the colon; a spec like ':x' takes the code-stage path and
        // fails its pattern because ':' is not allowed.
        if (colon > 0) {
            // Only the engine part is lowercased, so 'LLM:Classify' resolves to engine llm with
            // the name Classify.
            String enginePart = v.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String nm = v.substring(colon + 1).trim();
            // Aliases collapse shorthand to canonical names, e.g. 'rule' and 'rules' both become
            // rule-based, which is the value renderStage switches on.
            String engine = ENGINE_ALIASES.get(enginePart);
            if (engine == null) {
                CliConsole.errln("Unknown stage engine '" + enginePart + "' in --stage '" + raw
                        + "'. Use llm | mcp | rule-based | streaming, or `<name>` for a code stage.");
                return null;
            }
            // The stage name must also pass the app-name pattern; 'llm:a:b' fails because its
            // second colon stays in the name.
            if (!nm.matches("[A-Za-z0-9._-]+")) {
                CliConsole.errln("Invalid stage name '" + nm + "' in --stage '" + raw + "'.");
                return null;
            }
            return new Stage(true, engine, nm, index);
        }
        if (!v.matches("[A-Za-z0-9._-]+")) {
            CliConsole.errln("Invalid --stage '" + raw + "'. Use `<name>` (code) or `<engine>:<name>` (declarative).");
            return null;
        }
        // Code stages carry no engine; folder() derives their directory from the name and index.
        return new Stage(false, null, v, index);
    }

    /** The starter handler for a CODE stage. */
    static String stageHandler(String language, String stageName) {
        // Stage names hold only letters, digits, '.', '_' and '-', so substituting them into the
        // quoted literals cannot break the generated source.
        if ("python".equals(language)) {
            return """
                    def process(event):
                        \"\"\"Stage "%NAME%" of your pipeline. Transform the event and return a dict
                        for the next stage; return None to drop it. Replace the body with your logic.\"\"\"
                        return {**event, "stage": "%NAME%"}
                    """.replace("%NAME%", stageName);
        }
        return """
                // Stage "%NAME%" of your pipeline. Transform the event and return an object for the
                // next stage; return null to drop it. Replace the body with your own logic.
                export function process(event) {
                  return { ...event, stage: "%NAME%" };
                }
                """.replace("%NAME%", stageName);
    }

    /**
     * {@code pulse.yaml} — the whole platform wiring, declared.
     * {@code source} replaces the default webhook ingress; {@code sinks} adds
     * output delivery alongside {@code results}; {@code stageSpecs} (non-empty)
     * switches to a multi-step {@code stages:} list with each code stage in its own
     * folder. All three null/empty → the minimal one-liner.
     */
    static String pulseYaml(String name, ConnectorSchemas.Connector source,
            List<Stage> stageSpecs, List<ConnectorSchemas.Connector> sinks) {
        // multi decides the layout: a `stages:` list and no TRANSFORM comment when true, the
        // auto-discovered root handler when false.
        boolean multi = stageSpecs != null && !stageSpecs.isEmpty();
        StringBuilder sb = new StringBuilder();
        // The header names the ingress: the source's kind when one is set, otherwise the webhook.
        sb.append("# pulse.yaml — declares your app. `pulse deploy .` reads this, compiles your\n")
          .append("# handler(s) into sandboxed wasm module(s) on the server, and stands up the\n")
          .append("# ").append(source == null ? "webhook ingress" : source.kind() + " source")
          .append(", the `results` collection, and the gateway routes.\n")
          .append("name: ").append(name).append('\n')
          .append("version: \"0.1.0\"\n")
          .append("persist: results\n");
        // The TRANSFORM note is emitted only for the single-handler layout, where process.js or
        // process.py sits at the root.
        if (!multi) {
            sb.append("\n# TRANSFORM — your process(event) in process.js (or process.py) runs on\n")
              .append("# every event. It's auto-discovered from this folder; no handler: field needed.\n");
        }
        // renderYamlBody supplies the connector's config lines at a two-space indent under
        // `source:`.
        if (source != null) {
            sb.append("\n# INPUT — poll/receive events from this connector instead of the default webhook.\n")
              .append("source:\n")
              .append(ConnectorSchemas.renderYamlBody(source, "  "));
        }
        if (multi) {
            sb.append("\n# PIPELINE — each event flows through these stages, in order.\n")
              .append("stages:\n");
            for (Stage st : stageSpecs) {
                sb.append(renderStage(st));
            }
        }
        // Null and empty sink lists both skip the output section.
        if (sinks != null && !sinks.isEmpty()) {
            sb.append("\n# OUTPUT — push each ").append(multi ? "final" : "transformed")
              .append(" event to these connector(s), alongside `results`.\n");
            // A single sink uses the singular key and a plain indent; several sinks use a YAML
            // list.
            if (sinks.size() == 1) {
                sb.append("sink:\n")
                  .append(ConnectorSchemas.renderYamlBody(sinks.get(0), "  "));
            } else {
                sb.append("sinks:\n");
                for (ConnectorSchemas.Connector c : sinks) {
                    // Render at the list-item indent, then put the first line under the "  - " bullet.
                    String body = ConnectorSchemas.renderYamlBody(c, "    ");
                    // The body is rendered at four spaces. The first line drops its four-space
                    // prefix and follows the four-character '  - ' bullet, so the lines after it
                    // stay aligned as fields of the same list item.
                    int firstNl = body.indexOf('\n');
                    sb.append("  - ").append(body.substring(4, firstNl + 1))
                      .append(body.substring(firstNl + 1));
                }
            }
        }
        return sb.toString();
    }

    /** One {@code stages:} item — a code stage names its folder; a declarative
     *  stage is emitted with a minimal, commented-by-engine config. */
    private static String renderStage(Stage st) {
        // A code stage is only a reference to its numbered folder, e.g. '  - handler:
        // 01-normalize'.
        if (!st.declarative()) {
            return "  - handler: " + st.folder() + "    # code stage - your handler in " + st.folder() + "/\n";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("  - name: ").append(st.name()).append('\n')
          .append("    engine: ").append(st.engine()).append('\n');
        // The engine here is always a canonical value from ENGINE_ALIASES, so each case matches
        // one of its targets.
        switch (st.engine()) {
            case "llm" -> sb
                    .append("    systemPrompt: \"You are a helpful assistant. Transform the event and return JSON.\"\n")
                    .append("    temperature: 0.2\n")
                    .append("    maxTokens: 512\n");
            case "rule-based" -> sb
                    .append("    rules:\n")
                    .append("      - condition: \"score >= 70\"   # any expression over the event\n")
                    .append("        action: \"flag\"\n");
            case "mcp" -> sb
                    .append("    # MCP stage - declare mcpTools: [...] and reference an mcpPack.\n")
                    .append("    # See docs/PULSE-SOURCE-SINK-MODEL.md.\n");
            // The streaming starter partitions by customer and sums amount, both fields of
            // SAMPLE_EVENT, so the sample has data to aggregate.
            case "streaming" -> sb
                    .append("    # Full stream processor (Flink / Kafka-Streams parity, minus SQL).\n")
                    .append("    # `pulse new --list-operators` lists every operator, window spec & aggregator.\n")
                    .append("    operators:\n")
                    .append("      - type: keyBy\n")
                    .append("        field: customer            # partition the stream by this field\n")
                    .append("      - type: window\n")
                    .append("        spec: tumbling(60s)        # tumbling|sliding(60s,10s)|session(30s)|count(100)|global()\n")
                    .append("        aggregations:\n")
                    .append("          events: \"count()\"\n")
                    .append("          revenue: \"sum(amount)\"\n")
                    .append("          highValue: \"countWhere(level == 'high')\"   # conditional count\n");
            default -> { /* engine already validated by parseStage */ }
        }
        return sb.toString();
    }

    /** Minimal one-liner yaml (webhook + results, no sink). */
    static String pulseYaml(String name) {
        // Passes empty lists, so this minimal form takes the single-handler branch with no source
        // and no sinks.
        return pulseYaml(name, null, List.of(), List.of());
    }

    /** Source/sink form (no stages). */
    static String pulseYaml(String name, ConnectorSchemas.Connector source,
            List<ConnectorSchemas.Connector> sinks) {
        // Delegates with an empty stage list, so the result keeps the single-handler layout while
        // still adding the source and sink blocks.
        return pulseYaml(name, source, List.of(), sinks);
    }

    /**
     * %NAME% and %EXT% are replaced throughout, so the gateway paths use the app name and the file
     * references use js or py.
     */
    private static String readme(String name, String ext) {
        return """
                # %NAME% — a Pulse app

                A code-first Pulse app: you wrote a `process(event)` handler; the platform
                does everything else. `pulse deploy .` compiles `process.%EXT%` to a
                sandboxed wasm module **on the server** (no local toolchain), then stands up
                a public webhook, a live SSE feed, and a `results` collection you can read back.

                ## The flow

                ```
                pulse events send sample.json ─► webhook ingress ─► process(event)
                    ─► results collection  +  live SSE feed
                ```

                ## Run it

                ```
                pulse server start --dev        # a local Pulse, auto-logged-in (skip if one's up)
                pulse deploy .                  # build + deploy — Pulse does the rest
                pulse events send sample.json   # push the sample event through it
                pulse logs -f                   # watch it process events live
                ```

                After `pulse deploy .`, read the results back over the gateway:

                ```
                GET /api/pulse/x/%NAME%/results   # the processed events
                GET /api/pulse/x/%NAME%/live      # realtime SSE stream
                ```

                ## Next

                - Edit `process.%EXT%` — return an object to emit, `null` to drop an event.
                - `pulse debug .` runs the handler locally over `sample.json` (fast loop, no deploy).
                - `pulse explain .` prints the execution plan; `pulse manifest export` prints the app.json.
                """.replace("%NAME%", name).replace("%EXT%", ext);
    }

    /** Print the life-cycle commands in order. */
    private void printNextSteps(Path root) {
        // The same steps close both the scaffold flow and the template flow.
        CliConsole.println();
        CliConsole.println("  Next:");
        CliConsole.println("    cd " + root);
        CliConsole.println("    pulse server start --dev        # a local Pulse, auto-logged-in (skip if one's up)");
        CliConsole.println("    pulse deploy .                  # build + deploy - Pulse does the rest");
        CliConsole.println("    pulse events send sample.json   # push the sample event through it");
        CliConsole.println("    pulse logs -f                   # watch it process events live");
    }

    /** Write {@code content} to {@code target}, refusing to clobber unless --force. */
    private Path write(Path target, String content) throws IOException {
        // The check runs per file, so with --force only the scaffolded files are replaced and
        // other files in the folder are left alone.
        if (Files.exists(target) && !force) {
            throw new FileExistsException("Refusing to overwrite existing file: " + target);
        }
        // Creates the app root and any stage folder such as 01-normalize when first needed.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // Files.writeString encodes as UTF-8 and truncates a file that already exists.
        Files.writeString(target, content);
        return target;
    }

    /**
     * Returns the first argument that is non-null and not blank, else null; for example (null, "
     * ", "orders") gives "orders".
     */
    private static String firstNonBlank(String... vals) {
        for (String v : vals) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    /** Thrown when a scaffolded file already exists and --force wasn't passed. */
    private static final class FileExistsException extends IOException {
        /**
         * Subclassing IOException lets write() keep its throws clause while callers still catch
         * this case on its own to suggest --force.
         */
        FileExistsException(String message) {
            super(message);
        }
    }
}
