package com.cydato.pulse.cli.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns an already-fetched template payload (a node chain) into a runnable linear {@code pulse.yaml}
 * stage chain.
 *
 * <p>Node→stage mapping (only {@code agent} nodes become runnable stages; the rest become report notes):
 * <ul>
 *   <li>{@code agent} → one stage, all {@code config} copied except routing-graph-only keys
 *       (engine/inputTopic/outputTopic/label/disabledWhen), engine pinned.</li>
 *   <li>{@code source} → a note naming how events get in.</li>
 *   <li>{@code sink} → a note (the {@code dashboard} channel routes via the built-in {@code results}
 *       collection + live feed, other channels need an explicit sink block).</li>
 * </ul>
 *
 * <p>The chain is emitted linearly in node order; a template's branching is flattened, and a user who wants
 * the exact topology adds per-stage {@code inputTopic}/{@code outputTopic} keys.
 */
final class TemplateMaterializer {

    private TemplateMaterializer() {}

    private static final YAMLMapper YAML = new YAMLMapper()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES);

    /** Config keys dropped from a stage — routing-graph fields; the behaviour fields are kept. */
    private static final Set<String> DROP = Set.of("engine", "inputTopic", "outputTopic", "label", "disabledWhen");

    /** The materialized spec plus human-facing metadata for a report. */
    record Result(String pulseYaml, String templateName, List<String> stageSummaries,
                  List<String> prerequisites, String sourceNote, List<String> sinkNotes) {}

    /**
     * @param template the template payload (Map)
     * @param appName  the project name to set on the rendered pulse.yaml
     * @throws IllegalStateException if the template has no {@code agent} node to materialize
     */
    @SuppressWarnings("unchecked")
    static Result materialize(Map<String, Object> template, String appName) {
        // The template's name is preferred, then its id, then appName, so the header and error
        // messages always name something. A blank or non-string name counts as missing.
        final String templateName = str(template.get("name"), str(template.get("id"), appName));
        // Missing or non-list nodes become an empty list, which then fails the no-agent check
        // below rather than rendering an empty chain.
        final List<Map<String, Object>> nodes = template.get("nodes") instanceof List<?> l
                ? (List<Map<String, Object>>) l : List.of();

        // One name set is shared by every agent node, so stage names are unique across the whole
        // document.
        final Set<String> usedNames = new LinkedHashSet<>();
        final List<Map<String, Object>> stages = new ArrayList<>();
        final List<String> stageSummaries = new ArrayList<>();
        String sourceNote = null;
        final List<String> sinkNotes = new ArrayList<>();

        for (Map<String, Object> node : nodes) {
            final String type = str(node.get("type"), "");
            // A node without a config map still yields a stage, holding just name and engine.
            final Map<String, Object> cfg = node.get("config") instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : Map.of();
            final String engine = str(cfg.get("engine"), "");
            // An unlabelled node falls back to its type, so an unlabelled agent slugs to "agent".
            final String label = str(node.get("label"), type);

            switch (type) {
                case "agent" -> {
                    // Two agents labelled "KPI Monitor" become kpi-monitor and kpi-monitor-2.
                    final String name = uniqueName(slug(label), usedNames);
                    final Map<String, Object> stage = new LinkedHashMap<>();
                    stage.put("name", name);
                    // Engine is set before the copy, and "engine" is in DROP, so config never
                    // overrides it. A blank engine becomes rule-based.
                    stage.put("engine", engine.isBlank() ? "rule-based" : engine);
                    // honour the node's real config — only drop routing-graph keys
                    for (var e : cfg.entrySet()) {
                        if (!DROP.contains(e.getKey())) stage.put(e.getKey(), e.getValue());
                    }
                    stages.add(stage);
                    stageSummaries.add(name + " (" + stage.get("engine") + ")");
                }
                // Only one source note is kept; with several source nodes, the last one wins.
                case "source" -> sourceNote = sourceNoteFor(engine, cfg, label);
                case "sink"   -> sinkNotes.add(sinkNoteFor(cfg, label));
                default -> { /* other node types are ignored */ }
            }
        }

        // Fails before rendering, so no spec without stages is ever returned.
        if (stages.isEmpty()) {
            throw new IllegalStateException("template '" + templateName
                    + "' has no runnable agent nodes to materialize");
        }

        // ── assemble pulse.yaml ─────────────────────────────────────────────────────────
        final Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("name", appName);
        doc.put("version", str(template.get("version"), "0.1.0"));
        // The dashboard sink note relies on this results collection.
        doc.put("persist", "results");
        final Object mcpPack = template.get("mcpPack");
        // Only a non-blank string is emitted; any other mcpPack value is left out.
        if (mcpPack instanceof String mp && !mp.isBlank()) doc.put("mcpPack", mp);
        doc.put("stages", stages);

        final String yaml;
        try {
            yaml = YAML.writeValueAsString(doc);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("could not render pulse.yaml for '" + templateName + "': "
                    + e.getMessage(), e);
        }

        // The start marker is disabled on YAML, so this comment block sits directly above the
        // first key.
        final String header = "# pulse.yaml — materialized from the '" + templateName + "' template.\n"
                + "# `pulse deploy .` reads this and stands up the full stage chain below.\n"
                + "# Each stage is a declarative agent (llm | mcp | rule-based | streaming) carrying\n"
                + "# the template's real config — edit the prompts / rules / mcpTools to make it yours.\n"
                + "# Note: the original template's branching is flattened into a linear chain here;\n"
                + "# add explicit inputTopic/outputTopic keys to a stage to restore a branch.\n";

        return new Result(header + yaml, templateName, stageSummaries,
                prerequisites(template), sourceNote, sinkNotes);
    }

    /** {@code prerequisites: [{title, …}]} → the non-blank titles, trimmed. */
    @SuppressWarnings("unchecked")
    private static List<String> prerequisites(Map<String, Object> template) {
        final List<String> out = new ArrayList<>();
        if (template.get("prerequisites") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    final String title = str(m.get("title"), null);
                    if (title != null && !title.isBlank()) out.add(title.trim());
                }
            }
        }
        return out;
    }

    private static String sourceNoteFor(String engine, Map<String, Object> cfg, String label) {
        // A source node with no engine is described as the webhook default.
        final String e = engine.isBlank() ? "webhook" : engine;
        return switch (e) {
            case "webhook" -> "webhook (the default) — POST events to the app ingress, or `pulse events send`.";
            case "scheduler" -> "scheduler — the template polls on a timer. Wire a `scheduler` + `http` connector, "
                    + "or drive it with `pulse events send` while you build.";
            case "imap" -> "imap — the template reads an inbox. Configure the `imap-source` plugin "
                    + "(host/user/password), or `pulse events send` a sample email JSON to test.";
            case "mqtt" -> "mqtt — the template subscribes to a broker topic. Add a `source:` block with "
                    + "`kind: mqtt` once you have broker details (see `pulse new --list-sources`).";
            case "manual" -> "manual — events are pushed by hand: `pulse events send sample.json`.";
            default -> e + " (" + label + ") — see the template's prerequisites below.";
        };
    }

    private static String sinkNoteFor(Map<String, Object> cfg, String label) {
        // A sink without a channel is treated as the dashboard.
        final String channel = str(cfg.get("channel"), "dashboard");
        if ("dashboard".equals(channel)) {
            return label + " → the built-in `results` collection + live SSE feed (already wired).";
        }
        return label + " → channel '" + channel + "'. Add a `sink:` block (see `pulse new --list-sinks`) "
                + "to push there, or read `results` and forward it yourself.";
    }

    /** {@code KPI Monitor - KMI} → {@code kpi-monitor-kmi}; null or blank result → {@code stage}. */
    static String slug(String raw) {
        if (raw == null) return "stage";
        // Runs of anything outside a-z0-9, including non-ASCII letters, collapse to one hyphen,
        // then edge hyphens go. "  Foo__Bar! " becomes foo-bar.
        final String s = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+)|(-+$)", "");
        // A label made only of symbols, such as "!!!", becomes "stage".
        return s.isBlank() ? "stage" : s;
    }

    /** {@code base}, {@code base-2}, {@code base-3}, … — the first name not yet in {@code used}. */
    static String uniqueName(String base, Set<String> used) {
        String name = base;
        int n = 2;
        while (!used.add(name)) name = base + "-" + (n++);
        return name;
    }

    private static String str(Object o, String dflt) {
        // Non-string values such as numbers fall back to the default rather than being converted.
        return (o instanceof String s && !s.isBlank()) ? s : dflt;
    }
}
