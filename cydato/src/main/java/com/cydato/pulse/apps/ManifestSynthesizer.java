package com.cydato.pulse.apps;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Turns an {@link AppSpec} into a deployable manifest. {@link #synthesize}
 * is pure and side-effect-free.
 *
 * <p>A {@code wasm} or {@code streaming} function maps to a {@code streaming}
 * engine with an operator list; the {@code wasm} module is prepended as the
 * first operator stage. A function whose {@code engine} is anything else
 * passes straight through.
 */
public final class ManifestSynthesizer {

    private final ObjectMapper mapper;

    public ManifestSynthesizer() {
        this(new ObjectMapper());
    }

    public ManifestSynthesizer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Builds the manifest keys in a fixed order: id, collections, pipelines, routes, sources,
     * placement, then mcpPack when set. Throws IllegalArgumentException for a blank id or an empty
     * function list.
     */
    public ObjectNode synthesize(AppSpec spec) {
        if (spec.id() == null || spec.id().isBlank()) {
            throw new IllegalArgumentException("AppSpec.id is required");
        }
        // An empty function list has to be rejected here, because the last-function lookup below
        // would otherwise throw IndexOutOfBoundsException.
        if (spec.functions().isEmpty()) {
            throw new IllegalArgumentException("AppSpec must declare at least one function");
        }

        ObjectNode manifest = mapper.createObjectNode();
        manifest.put("id", spec.id());

        // collections: the union declared + any function that persists, in order
        Set<String> cols = new LinkedHashSet<>(spec.collections());
        // A persist target that is already declared is not added twice, and the set keeps its
        // first position.
        for (AppSpec.Function fn : spec.functions()) {
            if (fn.persist() != null && !fn.persist().isBlank()) cols.add(fn.persist());
        }
        var colArr = manifest.putArray("collections");
        cols.forEach(colArr::add);

        // non-webhook connector sources, indexed by the topic they publish to
        Map<String, AppSpec.Source> connectorByTopic = new LinkedHashMap<>();
        for (AppSpec.Source s : spec.sources()) {
            // If two connector sources share a topic, the later one replaces the earlier, so each
            // function gets at most one source node.
            if (!s.isWebhook()) connectorByTopic.put(s.topic(), s);
        }

        // pipelines: one per function, source → agent → sink(persist)
        var pipelines = manifest.putArray("pipelines");
        // Functions are compared to this by reference, so only this exact instance receives the
        // extra sinks and the "live" route.
        AppSpec.Function lastFn = spec.functions().get(spec.functions().size() - 1);
        for (AppSpec.Function fn : spec.functions()) {
            ObjectNode pipeline = pipelines.addObject();
            pipeline.put("name", fn.name());
            var nodes = pipeline.putArray("nodes");

            AppSpec.Source connector = connectorByTopic.get(fn.inputTopic());
            if (connector != null) {
                ObjectNode source = nodes.addObject();
                source.put("type", "source");
                source.put("subType", connector.kind());
                ObjectNode srcCfg = source.putObject("config");
                srcCfg.put("engine", connector.kind());
                // Config is copied after engine, so a config key named engine overrides it.
                // outputTopic is written afterwards, so the source topic always beats a config key
                // of that name.
                connector.config().forEach((k, v) ->
                        srcCfg.set(k, mapper.valueToTree(v)));
                srcCfg.put("outputTopic", connector.topic());
            }

            ObjectNode agent = nodes.addObject();
            agent.put("type", "agent");
            agent.put("label", capitalize(fn.name()));
            writeEngine(agent.putObject("config"), fn);

            if (fn.persist() != null && !fn.persist().isBlank()) {
                ObjectNode sink = nodes.addObject();
                sink.put("type", "sink");
                sink.put("subType", "appdata");
                ObjectNode sinkCfg = sink.putObject("config");
                sinkCfg.put("inputTopic", fn.outputTopic());
                sinkCfg.put("collection", fn.persist());
            }
            // extra sinks attach to the final function, fed by its output topic
            if (fn == lastFn) {
                for (AppSpec.Sink extra : spec.sinks()) {
                    // Sinks with a null or blank kind are dropped.
                    if (extra.kind() == null || extra.kind().isBlank()) continue;
                    ObjectNode sink = nodes.addObject();
                    sink.put("type", "sink");
                    sink.put("subType", extra.kind());
                    ObjectNode sinkCfg = sink.putObject("config");
                    sinkCfg.put("engine", extra.kind());
                    // As with sources, config may override engine but not inputTopic, which is
                    // always the final function's output topic.
                    extra.config().forEach((k, v) ->
                            sinkCfg.set(k, mapper.valueToTree(v)));
                    sinkCfg.put("inputTopic", fn.outputTopic());
                }
            }
            // No edges are generated, so this is always an empty array.
            pipeline.putArray("edges");
        }

        // routes: live API (data/stream) + webhook ingest endpoints.
        var routes = manifest.putArray("routes");
        // duplicate paths (e.g. a collection literally named "live" colliding
        // with the last function's stream route) keep the first occurrence
        Set<String> usedPaths = new LinkedHashSet<>();
        // Registration order decides path collisions: collection routes come first, then webhook
        // paths, then stream routes.
        for (String c : cols) addRoute(routes, usedPaths, c, "data", n -> n.put("collection", c));
        for (AppSpec.Source s : spec.sources()) {
            if (!s.isWebhook()) continue;
            addRoute(routes, usedPaths, s.path(), "pipeline", n -> n.put("topic", s.topic()));
        }
        List<AppSpec.Function> streaming = spec.functions().stream()
                .filter(AppSpec.Function::stream).toList();
        for (AppSpec.Function fn : streaming) {
            // Only the last declared function maps to "live", and only if it streams. Every other
            // streaming function uses its sanitized name, e.g. "Order Totals" → "order-totals".
            String path = fn == lastFn ? "live" : sanitize(fn.name());
            addRoute(routes, usedPaths, path, "stream", n -> n.put("topic", fn.outputTopic()));
        }

        // sources: top-level webhook ingest block
        var sources = manifest.putArray("sources");
        for (AppSpec.Source s : spec.sources()) {
            if (!s.isWebhook()) continue;
            ObjectNode src = sources.addObject();
            src.put("path", s.path());
            src.put("kind", "webhook");
            src.put("topic", s.topic());
            // A null secret is written as an empty string rather than omitted.
            src.put("secret", s.secret() == null ? "" : s.secret());
        }

        ObjectNode placement = manifest.putObject("placement");
        placement.put("data", spec.placementData());
        placement.put("compute", spec.placementCompute());
        if (spec.mcpPack() != null && !spec.mcpPack().isBlank()) {
            manifest.put("mcpPack", spec.mcpPack());
        }
        return manifest;
    }

    /** Convenience: synthesize and pretty-print as a JSON string. */
    public String synthesizeJson(AppSpec spec) {
        try {
            return mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(synthesize(spec));
        } catch (JsonProcessingException e) {
            // Wraps the checked Jackson exception so callers need not handle it.
            throw new IllegalStateException("failed to serialize synthesized manifest", e);
        }
    }

    /**
     * Write the engine operator stages for a function. {@code streaming}
     * carries an explicit {@code operators:} list; the {@code wasm}
     * capability is preserved by prepending the module as the first stage.
     * Any other engine is a pass-through: its keys (plus declared
     * operators) are written flat, unchanged.
     */
    private void writeEngine(ObjectNode cfg, AppSpec.Function fn) {
        cfg.put("inputTopic", fn.inputTopic());
        cfg.put("outputTopic", fn.outputTopic());
        // A null engine means wasm. Lower-casing with Locale.ROOT makes "WASM" or "Streaming"
        // match whatever the default locale is.
        String engine = fn.engine() == null ? "wasm" : fn.engine().toLowerCase(Locale.ROOT);
        if ("wasm".equals(engine) || "streaming".equals(engine)) {
            cfg.put("engine", "streaming");
            var operators = cfg.putArray("operators");
            // The wasm module becomes stage one, ahead of any declared operators. fn.config() is
            // not written for either of these engines.
            if ("wasm".equals(engine)) {
                ObjectNode op = operators.addObject();
                op.put("type", "wasm");
                op.put("module", fn.module());
            }
            for (Map<String, Object> op : fn.operators()) operators.add(normalizeOperator(op));
            return;
        }
        cfg.put("engine", engine);
        if (fn.config() != null) {
            // These keys are written after inputTopic, outputTopic and engine, so config keys of
            // those names override them. A non-empty operator list below replaces any config key
            // named operators.
            fn.config().forEach((k, v) -> cfg.set(k, mapper.valueToTree(v)));
        }
        if (!fn.operators().isEmpty()) {
            var operators = cfg.putArray("operators");
            for (Map<String, Object> op : fn.operators()) operators.add(normalizeOperator(op));
        }
    }

    /** Operators may be authored as {@code {kind:...}}; the engine wants {@code {type:...}}. */
    private ObjectNode normalizeOperator(Map<String, Object> opMap) {
        // If both type and kind are present, type is kept and kind stays as written.
        ObjectNode op = (ObjectNode) mapper.valueToTree(opMap);
        if (!op.has("type") && op.has("kind")) {
            op.set("type", op.get("kind"));
            op.remove("kind");
        }
        return op;
    }

    /** Adds a route unless its sanitized path is empty or already taken. */
    private void addRoute(ArrayNode routes, Set<String> usedPaths, String path, String kind,
                          RouteExtra extra) {
        String p = sanitize(path);
        // Set.add returns false for a path already taken, so the first route for a path wins. An
        // empty sanitized path yields no route.
        if (p.isEmpty() || !usedPaths.add(p)) return;
        ObjectNode r = routes.addObject();
        r.put("path", p);
        r.put("kind", kind);
        extra.apply(r);
    }

    private interface RouteExtra { void apply(ObjectNode routeNode); }

    private static String capitalize(String s) {
        // Only the first character is upper-cased; null and empty strings come back unchanged.
        return s == null || s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Lower-cases and turns runs of characters outside [a-z0-9-] into single dashes, trimming trailing dashes. */
    private static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            // Leading disallowed characters vanish because nothing precedes them, while literal
            // dashes are kept, so "--a" stays "--a". Example: "Hello World!" → "hello-world-" →
            // "hello-world".
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-') b.append(c);
            else if (b.length() > 0 && b.charAt(b.length() - 1) != '-') b.append('-');
        }
        String out = b.toString();
        while (out.endsWith("-")) out = out.substring(0, out.length() - 1);
        return out;
    }
}
