package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The wire-format description of a deployed app: which collections it writes, which
 * ingest sources feed it, which functions wire topics to a persistent stage, where it is
 * placed, and which connector sinks it declares.
 */
public record AppSpec(String id,
                      List<String> collections,
                      List<Source> sources,
                      List<Function> functions,
                      String placementData,
                      String placementCompute,
                      String mcpPack,
                      /**
                       * Optional connector sinks. Empty by default (a plain webhook{@code ->}Wasm
                       * deploy has none).
                       */
                      List<Sink> sinks) {

    /**
     * A connector sink this app declares. {@code kind} names the connector, {@code config}
     * holds its fields.
     */
    public record Sink(String kind, Map<String, Object> config) {
        /**
         * Map.copyOf throws NullPointerException on a null key or value, so a config with a null
         * entry fails here. A null config becomes an empty map.
         */
        public Sink {
            config = config == null ? Map.of() : Map.copyOf(config);
        }
    }

    /**
     * Constructor for a spec with no connector sinks.
     */
    public AppSpec(String id,
                   List<String> collections,
                   List<Source> sources,
                   List<Function> functions,
                   String placementData,
                   String placementCompute,
                   String mcpPack) {
        // Delegates with an empty sink list, so a spec built this way always has non-null, empty
        // sinks.
        this(id, collections, sources, functions, placementData, placementCompute, mcpPack, List.of());
    }

    /**
     * An ingest Source. The default {@code kind} is {@code webhook}, where {@code secret} is the
     * inbound auth. Other kinds are connector sources whose settings live in {@code config};
     * {@code topic} is where the source's records land.
     */
    public record Source(String path, String topic, String secret, String kind, Map<String, Object> config) {
        public Source {
            // A null or blank kind becomes "webhook", so isWebhook() is true for it. Any other
            // kind is stored exactly as given.
            kind = (kind == null || kind.isBlank()) ? "webhook" : kind;
            config = config == null ? Map.of() : Map.copyOf(config);
        }

        /** A plain webhook source (inbound HTTP). */
        public Source(String path, String topic, String secret) {
            this(path, topic, secret, "webhook", Map.of());
        }

        /**
         * The comparison ignores case, so "Webhook" counts as a webhook even though kind keeps its
         * original spelling.
         */
        public boolean isWebhook() {
            return "webhook".equalsIgnoreCase(kind);
        }
    }

    /**
     * There is no compact constructor, so operators and config are held as passed: null stays null
     * and mutable maps stay mutable.
     */
    public record Function(String name,
                           String inputTopic,
                           String outputTopic,
                           String engine,
                           String module,
                           List<Map<String, Object>> operators,
                           Map<String, Object> config,
                           String persist,
                           boolean stream) {
    }

    /**
     * Null lists become empty and every list is copied. List.copyOf rejects null elements. id and
     * mcpPack are not normalised and may be null. Blank placements fall back to h2 and embedded.
     */
    public AppSpec {
        collections = collections == null ? List.of() : List.copyOf(collections);
        sources = sources == null ? List.of() : List.copyOf(sources);
        functions = functions == null ? List.of() : List.copyOf(functions);
        placementData = (placementData == null || placementData.isBlank()) ? "h2" : placementData;
        placementCompute = (placementCompute == null || placementCompute.isBlank()) ? "embedded" : placementCompute;
        sinks = sinks == null ? List.of() : List.copyOf(sinks);
    }

    /**
     * Build the single-function shape: one webhook feeding one Wasm function that writes one
     * persistent collection. The source path defaults to {@code in}. {@code secret} is the
     * webhook's inbound auth; {@code moduleId}/{@code persist} may be null.
     */
    public static AppSpec singleFunction(String appId, String moduleId, String persist, String secret) {
        return singleFunction(appId, moduleId, persist, secret, "in");
    }

    /**
     * Single-function shape with an explicit ingress {@code path} segment. The function's input
     * topic and the sole source topic are both keyed off this segment, so producers and
     * the function agree on the wire.
     */
    public static AppSpec singleFunction(String appId, String moduleId, String persist, String secret,
                                         String ingressPath) {
        // Worked example: appId "orders" with null persist and ingressPath gives collection
        // "decisions", source path "in", input topic "orders.in", output topic "orders.out" and
        // function "orders-fn".
        String col = (persist == null || persist.isBlank()) ? "decisions" : persist;
        String path = (ingressPath == null || ingressPath.isBlank()) ? "in" : ingressPath;
        String inTopic = appId + "." + path;
        String outTopic = appId + ".out";
        Function fn = new Function(
                appId + "-fn", inTopic, outTopic, "wasm", moduleId, List.of(), Map.of(), col, true);
        // The source topic is the same inTopic the function reads, which is what ties the webhook
        // to the function.
        return new AppSpec(appId, List.of(col), List.of(new Source(path, inTopic, secret)),
                List.of(fn), "h2", "embedded", null);
    }

    /** Copy of this spec with the data/compute placement overridden; blank values keep the current ones. */
    public AppSpec withPlacement(String data, String compute) {
        // Goes through the canonical constructor, so the lists are copied again and the defaults
        // are applied again.
        return new AppSpec(id, collections, sources, functions,
                (data == null || data.isBlank()) ? placementData : data,
                (compute == null || compute.isBlank()) ? placementCompute : compute,
                mcpPack, sinks);
    }

    /**
     * Copy of this spec with the MCP pack replaced; a blank value keeps the current one.
     */
    public AppSpec withMcpPack(String pack) {
        return new AppSpec(id, collections, sources, functions, placementData, placementCompute,
                pack == null || pack.isBlank() ? mcpPack : pack, sinks);
    }

    /**
     * Copy of this spec with a connector {@code kind} + {@code config} set on its FIRST
     * source. A blank {@code kind}, or a spec with no sources, returns this unchanged.
     */
    public AppSpec withConnectorSource(String kind, Map<String, Object> config) {
        // The no-op cases return this same instance, not a copy.
        if (kind == null || kind.isBlank() || sources.isEmpty()) {
            return this;
        }
        Source first = sources.get(0);
        List<Source> updated = new ArrayList<>(sources);
        // The connector source carries no inbound secret.
        updated.set(0, new Source(first.path(), first.topic(), "", kind, config));
        return new AppSpec(id, collections, updated, functions, placementData, placementCompute, mcpPack, sinks);
    }

    /**
     * Copy of this spec with the named functions EXPOSED as streams: each listed function that
     * is not already a {@code stream} is promoted to one. A null/empty list returns this unchanged.
     */
    public AppSpec withExposed(Collection<String> stageNames) {
        if (stageNames == null || stageNames.isEmpty()) {
            return this;
        }
        // Names that match no function are ignored without error.
        Set<String> want = new LinkedHashSet<>(stageNames);
        List<Function> fns = new ArrayList<>(functions.size());
        for (Function f : functions) {
            // Functions that are already streams are reused as the same instance, and unlisted
            // ones are untouched. Streams are never demoted.
            if (want.contains(f.name()) && !f.stream()) {
                fns.add(new Function(f.name(), f.inputTopic(), f.outputTopic(), f.engine(), f.module(),
                        f.operators(), f.config(), f.persist(), true));
            } else {
                fns.add(f);
            }
        }
        return new AppSpec(id, collections, sources, fns, placementData, placementCompute, mcpPack, sinks);
    }

    /**
     * Copy of this spec with extra connector {@code sinks} appended to the declared ones.
     * A null/empty list returns this unchanged.
     */
    public AppSpec withConnectorSinks(List<Sink> extra) {
        if (extra == null || extra.isEmpty()) {
            return this;
        }
        // Declared sinks come first and extra follows. Duplicates are kept.
        List<Sink> merged = new ArrayList<>(sinks);
        merged.addAll(extra);
        return new AppSpec(id, collections, sources, functions, placementData, placementCompute, mcpPack, merged);
    }

    /**
     * One step of a Wasm pipeline handed to {@link #pipeline}: the stage's name
     * and the module id its function runs. Steps are chained in order.
     */
    public record Step(String name, String module) {
    }

    /**
     * Per-stage detail for {@link #chain} — the engine and its operators/config, so a chain
     * can mix Wasm stages with rule-based ones. {@code operators} and {@code config} are
     * written to the function as given; both may be empty.
     */
    public record StageDef(String name, String engine, String module,
                           List<Map<String, Object>> operators, Map<String, Object> config) {
        public StageDef {
            operators = operators == null ? List.of() : List.copyOf(operators);
            config = config == null ? Map.of() : Map.copyOf(config);
        }

        /** A convenience for a plain Wasm stage (no operators/config). */
        public static StageDef wasm(String name, String module) {
            return new StageDef(name, "wasm", module, List.of(), Map.of());
        }
    }

    /**
     * Build the multi-function pipeline shape: a single ingest webhook feeds a chain of
     * Wasm functions in one app. Delegates to {@link #chain}.
     */
    public static AppSpec pipeline(String appId, List<Step> steps, String persist, String sourcePath, String secret) {
        // This throws before any conversion happens. Each Step becomes a plain Wasm stage with no
        // operators or config.
        if (steps == null || steps.isEmpty()) {
            throw new IllegalArgumentException("a pipeline needs at least one step");
        }
        List<StageDef> stages = new ArrayList<>();
        for (Step s : steps) {
            stages.add(StageDef.wasm(s.name(), s.module()));
        }
        return chain(appId, stages, persist, sourcePath, secret);
    }

    /**
     * Build the engine-aware chain shape: each stage carries its own engine + operators, so a
     * chain can mix Wasm stages with rule-based ones in a single app. The wires:
     *
     * <pre>
     *   in = appId.&lt;sourcePath&gt;            // sole ingress source topic
     *   stage[i].input  = previous stage's output (or `in` for stage 0)
     *   stage[i].output = appId.&lt;stage.name&gt;.out  // unique per-stage topic
     *   last stage:  persist = col, stream = true
     *   non-last:    persist = null, stream = false
     * </pre>
     *
     * <p>Exactly ONE persistent collection lives on the LAST stage.
     */
    public static AppSpec chain(String appId, List<StageDef> stages, String persist, String sourcePath, String secret) {
        if (stages == null || stages.isEmpty()) {
            throw new IllegalArgumentException("a pipeline needs at least one stage");
        }
        // Worked example: appId "orders", stages "parse" and "score", null persist and null
        // sourcePath. The source topic is "orders.in". parse reads "orders.in" and writes
        // "orders.parse.out". score reads "orders.parse.out", writes "orders.score.out", persists
        // to "decisions" and has stream=true.
        String col = (persist == null || persist.isBlank()) ? "decisions" : persist;
        String srcPath = (sourcePath == null || sourcePath.isBlank()) ? "in" : sourcePath;
        String sourceTopic = appId + "." + srcPath;

        List<Function> fns = new ArrayList<>();
        String inTopic = sourceTopic;
        for (int i = 0; i < stages.size(); i++) {
            StageDef s = stages.get(i);
            boolean last = (i == stages.size() - 1);
            // The output topic is unique only if stage names are distinct. Two stages with the
            // same name would write the same topic.
            String outTopic = appId + "." + s.name() + ".out";
            // A null or blank engine means "wasm".
            String engine = (s.engine() == null || s.engine().isBlank()) ? "wasm" : s.engine();
            fns.add(new Function(
                    s.name(),
                    inTopic,
                    outTopic,
                    engine,
                    s.module(),                   // wasm module id; null for rule-based
                    s.operators(),
                    new LinkedHashMap<>(s.config()),
                    last ? col : null,            // only the final stage emits the artifact
                    last));
            // Each stage's output becomes the next stage's input, which forms a linear chain.
            inTopic = outTopic;
        }
        // Only col is declared, matching the single persist on the last stage.
        return new AppSpec(appId, List.of(col),
                List.of(new Source(srcPath, sourceTopic, secret)),
                fns,
                "h2", "embedded", null);
    }

    /**
     * Entry point for composing a (possibly multi-function) app: {@code
     * AppSpec.builder(id).collection(...).webhook(...).wasm(...).ruleBased(...).build()}.
     */
    public static Builder builder(String id) {
        return new Builder(id);
    }

    /** Fluent builder for a {@link AppSpec}. Collects parts and {@code build()}s an immutable spec. */
    public static final class Builder {
        private final String id;
        private final List<String> collections = new ArrayList<>();
        private final List<Source> sources = new ArrayList<>();
        private final List<Function> functions = new ArrayList<>();
        /**
         * These are the same placement defaults the AppSpec constructor applies.
         */
        private String data = "h2";
        private String compute = "embedded";
        private String mcpPack;

        private Builder(String id) {
            this.id = id;
        }

        public Builder collection(String name) {
            // Linear duplicate check. Insertion order is kept, and a repeated name is dropped.
            if (!collections.contains(name)) {
                collections.add(name);
            }
            return this;
        }

        public Builder webhook(String path, String topic, String secret) {
            sources.add(new Source(path, topic, secret));
            return this;
        }

        /** Append a fully-specified function. Any {@code persist} collection is auto-declared. */
        public Builder function(Function fn) {
            functions.add(fn);
            // Auto-declare the function's persistent collection so `persist` always references
            // a declared collection.
            if (fn.persist() != null && !fn.persist().isBlank() && !collections.contains(fn.persist())) {
                collections.add(fn.persist());
            }
            return this;
        }

        public Builder wasm(String name, String in, String out, String module, String persist, boolean stream) {
            // An empty mutable config and no operators. A Wasm function carries only its module.
            return function(new Function(name, in, out, "wasm", module, List.of(), new LinkedHashMap<>(),
                    persist, stream));
        }

        public Builder ruleBased(String name, String in, String out, List<Map<String, Object>> rules,
                                 String persist, boolean stream) {
            // Rule-based functions carry their rules under config key "rules" with a null module
            // and empty operators. A null rules list is stored as a null value.
            Map<String, Object> cfg = new LinkedHashMap<>();
            cfg.put("rules", rules);
            return function(new Function(name, in, out, "rule-based", null, List.of(), cfg, persist, stream));
        }

        public Builder placement(String data, String compute) {
            if (data != null && !data.isBlank()) {
                this.data = data;
            }
            if (compute != null && !compute.isBlank()) {
                this.compute = compute;
            }
            return this;
        }

        public Builder mcpPack(String pack) {
            // This stores the value as given, null or blank included. withMcpPack ignores a blank
            // value instead.
            this.mcpPack = pack;
            return this;
        }

        public AppSpec build() {
            // Sinks cannot be set through the builder, so a built spec has none. The constructor
            // copies the lists, so further builder calls do not change a spec already built.
            return new AppSpec(id, collections, sources, functions, data, compute, mcpPack);
        }
    }

    /**
     * One shared mapper, used only for tree-to-Map conversion.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parse an app spec from its JSON wire shape (collections, sources, functions, sinks,
     * placement, mcpPack). {@code module} may be absent/null. Throws
     * {@link IllegalArgumentException} if the node is not a JSON object.
     */
    public static AppSpec fromJson(com.fasterxml.jackson.databind.JsonNode n) {
        if (n == null || !n.isObject()) {
            throw new IllegalArgumentException("app spec must be a JSON object");
        }
        List<String> collections = new ArrayList<>();
        if (n.get("collections") != null && n.get("collections").isArray()) {
            // asText() renders non-string elements in their text form, so a number becomes its
            // digits.
            n.get("collections").forEach(c -> collections.add(c.asText()));
        }
        List<Source> sources = new ArrayList<>();
        if (n.get("sources") != null && n.get("sources").isArray()) {
            for (com.fasterxml.jackson.databind.JsonNode s : n.get("sources")) {
                sources.add(new Source(
                        s.path("path").asText(""),
                        s.path("topic").asText(""),
                        s.path("secret").asText(""),
                        s.hasNonNull("kind") ? s.get("kind").asText() : "webhook",
                        mapObject(s.get("config"))));
            }
        }
        List<Function> functions = new ArrayList<>();
        if (n.get("functions") != null && n.get("functions").isArray()) {
            for (com.fasterxml.jackson.databind.JsonNode f : n.get("functions")) {
                functions.add(new Function(
                        f.path("name").asText(""),
                        f.path("inputTopic").asText(""),
                        f.path("outputTopic").asText(""),
                        f.path("engine").asText("wasm"),
                        f.hasNonNull("module") ? f.get("module").asText() : null,
                        mapList(f.get("operators")),
                        mapObject(f.get("config")),
                        f.hasNonNull("persist") ? f.get("persist").asText() : null,
                        f.path("stream").asBoolean(false)));
            }
        }
        List<Sink> sinks = new ArrayList<>();
        if (n.get("sinks") != null && n.get("sinks").isArray()) {
            for (com.fasterxml.jackson.databind.JsonNode s : n.get("sinks")) {
                // Sinks with a missing, null or blank kind are dropped without error.
                String kind = s.hasNonNull("kind") ? s.get("kind").asText() : "";
                if (!kind.isBlank()) {
                    sinks.add(new Sink(kind, mapObject(s.get("config"))));
                }
            }
        }
        // path() never returns null, so an absent placement object still falls through to the
        // h2/embedded defaults below.
        com.fasterxml.jackson.databind.JsonNode placement = n.path("placement");
        return new AppSpec(
                n.path("id").asText(""),
                collections,
                sources,
                functions,
                placement.path("data").asText("h2"),
                placement.path("compute").asText("embedded"),
                n.hasNonNull("mcpPack") ? n.get("mcpPack").asText() : null,
                sinks);
    }

    private static List<Map<String, Object>> mapList(com.fasterxml.jackson.databind.JsonNode arr) {
        if (arr == null || !arr.isArray()) {
            return List.of();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode e : arr) {
            // Each array element is converted to a Map, so elements are expected to be JSON
            // objects.
            out.add(MAPPER.convertValue(e, Map.class));
        }
        return out;
    }

    private static Map<String, Object> mapObject(com.fasterxml.jackson.databind.JsonNode obj) {
        // A non-object config (array, scalar, null) is treated as an empty map.
        if (obj == null || !obj.isObject()) {
            return Map.of();
        }
        return MAPPER.convertValue(obj, Map.class);
    }
}
