package com.cydato.pulse.cli.commands;

import com.cydato.pulse.apps.AppSpec;
import com.cydato.pulse.cli.CliConsole;
import com.cydato.pulse.cli.CliOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * {@code pulse explain [dir]} — print the execution plan {@code pulse deploy} would wire for an
 * app, offline: its shape, the ingress, each stage (engine, module, topics, persistence), the
 * handler folders the server would build, connector sources and sinks, and placement. It runs the
 * same {@link PulseDeployCommand#loadConfig} / {@link PulseDeployCommand#plan} as deploy and
 * {@code manifest export}, and never talks to a server.
 */
@Command(name = "explain",
        description = "Explain the execution plan `pulse deploy` would wire for an app — offline.")
public final class PulseExplainCommand implements Callable<Integer> {

    @Parameters(index = "0", arity = "0..1", description = "App directory (default: current dir)")
    String dir = ".";

    @Option(names = {"--name", "-n"}, description = "App name (default: pulse.yaml name, else the directory name)")
    String name;

    @Option(names = {"--persist", "-p"}, description = "Results collection (default: pulse.yaml persist, else 'decisions')")
    String persist;

    @Option(names = {"--output", "-o"}, description = "text (default) | json | yaml")
    String output;

    @Override
    public Integer call() {
        Path root = Path.of(dir);
        if (!Files.isDirectory(root)) {
            CliConsole.errln("Not a directory: " + dir);
            return 2;
        }
        PulseDeployCommand.AppPlan plan;
        String appId;
        try {
            PulseDeployCommand.AppConfig cfg = PulseDeployCommand.loadConfig(root);
            appId = firstNonBlank(name, cfg.name(), root.toAbsolutePath().normalize().getFileName().toString());
            String persistCol = firstNonBlank(persist, cfg.persist(), "decisions");
            plan = PulseDeployCommand.plan(root, appId, persistCol, firstNonBlank(cfg.ingress(), "in"),
                    ManifestExportCommand.SECRET_PLACEHOLDER, cfg);
        } catch (RuntimeException e) {
            CliConsole.errln(e.getMessage());
            return 2;
        }
        AppSpec spec = plan.spec();
        Map<String, Object> view = describe(plan);
        if (output != null && !output.isBlank() && !"text".equalsIgnoreCase(output)) {
            CliOutput.print(CliOutput.parse(output), view, System.out);
            return 0;
        }

        CliConsole.println("App " + appId + " — " + view.get("shape"));
        for (AppSpec.Source s : spec.sources()) {
            CliConsole.println(s.isWebhook()
                    ? "  in    : POST /api/pulse/ingest/" + appId + "/" + s.path() + "  → topic " + s.topic()
                    : "  in    : " + s.kind() + " connector → topic " + s.topic());
        }
        int i = 0;
        for (AppSpec.Function f : spec.functions()) {
            CliConsole.println("  " + (++i) + ". " + f.name() + "  [" + f.engine()
                    + (f.module() != null ? " " + f.module() : "") + "]  " + f.inputTopic() + " → " + f.outputTopic()
                    + (f.persist() != null ? "  persist " + f.persist() : "")
                    + (f.stream() ? "  (live SSE)" : ""));
        }
        for (PulseDeployCommand.ModuleBuild b : plan.builds()) {
            CliConsole.println("  build : " + b.moduleId() + " ← " + b.dir());
        }
        for (AppSpec.Sink s : spec.sinks()) CliConsole.println("  out   : " + s.kind() + " connector");
        if (!spec.collections().isEmpty()) {
            CliConsole.println("  store : " + String.join(", ", spec.collections()));
        }
        CliConsole.println("  place : data " + spec.placementData() + ", compute " + spec.placementCompute()
                + (spec.mcpPack() != null ? ", mcp pack " + spec.mcpPack() : ""));
        return 0;
    }

    /** The plan as plain data (shape, sources, stages, builds, sinks, storage, placement). */
    static Map<String, Object> describe(PulseDeployCommand.AppPlan plan) {
        AppSpec spec = plan.spec();
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("app", spec.id());
        view.put("shape", spec.functions().size() == 1
                ? "single function" : "pipeline of " + spec.functions().size() + " stages");
        List<Map<String, Object>> sources = new ArrayList<>();
        for (AppSpec.Source s : spec.sources()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", s.kind());
            m.put("path", s.path());
            m.put("topic", s.topic());
            sources.add(m);
        }
        view.put("sources", sources);
        List<Map<String, Object>> stages = new ArrayList<>();
        for (AppSpec.Function f : spec.functions()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", f.name());
            m.put("engine", f.engine());
            m.put("module", f.module());
            m.put("inputTopic", f.inputTopic());
            m.put("outputTopic", f.outputTopic());
            m.put("persist", f.persist());
            m.put("stream", f.stream());
            stages.add(m);
        }
        view.put("stages", stages);
        view.put("builds", plan.builds().stream()
                .map(b -> Map.of("module", b.moduleId(), "dir", b.dir().toString())).toList());
        view.put("sinks", spec.sinks().stream().map(AppSpec.Sink::kind).toList());
        view.put("collections", spec.collections());
        view.put("placement", Map.of("data", spec.placementData(), "compute", spec.placementCompute()));
        return view;
    }

    private static String firstNonBlank(String... vals) {
        for (String v : vals) if (v != null && !v.isBlank()) return v;
        return null;
    }
}
