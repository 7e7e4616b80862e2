package com.cydato.pulse.api.template;

import com.cydato.agent.reasoning.ConditionEvaluator;
import com.cydato.pulse.api.ConnectorCatalogHandler;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpToolValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * No-deploy "verify" pass over a {@code PipelineTemplate}'s node graph.
 * Surfaces structural mistakes before the template is run.
 *
 * <p>The analyser is intentionally pure: it never touches a Kafka
 * cluster, never calls an LLM, and never runs a rule against a real
 * event. The only external collaborator is the embedded
 * {@link EmbeddedMcpServer} used to validate {@code mcpTools}
 * references; that collaborator is optional (when it is {@code null}
 * the MCP resolution step is skipped).
 *
 * <p>Issues are bucketed into three severities:
 * <ul>
 *   <li><b>ERROR</b> — the template does not run correctly and the
 *       user should fix it before deploying. Missing source, unknown
 *       engine, broken MCP reference, etc.</li>
 *   <li><b>WARNING</b> — the template will run but probably not how
 *       the user intended. Dead topic, agent with no outputTopic, etc.</li>
 *   <li><b>INFO</b> — purely informational, no action required.
 *       Duplicate sinks, prompts without an output format, etc.</li>
 * </ul>
 */
public final class TemplateStaticAnalyzer {

    /** Recognised agent engines. Anything else falls back to echo. */
    private static final Set<String> VALID_AGENT_ENGINES =
            Set.of("llm", "rule-based", "mcp", "streaming", "stream");

    /** Recognised source engines (= polling connectors). */
    private static final Set<String> VALID_SOURCE_ENGINES =
            Set.of("imap", "mqtt", "webhook", "http", "manual", "scheduler");

    /** Recognised sink notification channels. */
    private static final Set<String> VALID_SINK_CHANNELS =
            Set.of("telegram", "email", "webhook", "dashboard");

    private static final Pattern CONDITION_LEAF =
            Pattern.compile(
                    "^[a-zA-Z_][\\w.]*\\s*(==|!=|<=|>=|<|>|in|contains)\\s*.+$");

    private final EmbeddedMcpServer mcpServer;

    /**
     * mcpServer may be null; analyse then skips MCP tool resolution entirely and reports no
     * MCP_PLUGIN_* or MCP_TOOL_UNKNOWN issues.
     */
    public TemplateStaticAnalyzer(EmbeddedMcpServer mcpServer) {
        this.mcpServer = mcpServer;
    }

    /* ── Output types ──────────────────────────────────────────────── */

    public enum Severity { ERROR, WARNING, INFO }

    /**
     * One finding from the analyser.
     *
     * @param severity   error / warning / info
     * @param nodeLabel  author-facing label of the offending node, or
     *                   {@code null} for graph-level issues
     *                   (e.g. "no source node")
     * @param code       machine-readable code (e.g. {@code SOURCE_NO_ENGINE})
     * @param message    human-readable explanation
     * @param suggestion optional fix suggestion, omitted from JSON when {@code null}
     */
    public record Issue(
            Severity severity,
            String nodeLabel,
            String code,
            String message,
            String suggestion) {

        /**
         * nodeLabel is always written, as null for graph-level issues, while suggestion is left
         * out when null; LinkedHashMap keeps the JSON key order stable.
         */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("severity", severity.name());
            m.put("nodeLabel", nodeLabel);
            m.put("code", code);
            m.put("message", message);
            if (suggestion != null) m.put("suggestion", suggestion);
            return m;
        }
    }

    /**
     * Aggregated report with per-severity counts.
     */
    public record Report(List<Issue> issues) {
        /**
         * A null list throws; List.copyOf also rejects null elements and returns an unmodifiable
         * copy, so later changes to the caller's list do not reach the report.
         */
        public Report {
            issues = List.copyOf(Objects.requireNonNull(issues, "issues"));
        }

        /**
         * Counts are recomputed on every call by scanning all issues; nothing is cached.
         */
        public long errorCount() {
            return issues.stream().filter(i -> i.severity() == Severity.ERROR).count();
        }

        public long warningCount() {
            return issues.stream().filter(i -> i.severity() == Severity.WARNING).count();
        }

        public long infoCount() {
            return issues.stream().filter(i -> i.severity() == Severity.INFO).count();
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("errorCount", errorCount());
            m.put("warningCount", warningCount());
            m.put("infoCount", infoCount());
            List<Map<String, Object>> arr = new ArrayList<>(issues.size());
            for (Issue i : issues) arr.add(i.toJson());
            m.put("issues", arr);
            return m;
        }
    }

    /* ── Public API ────────────────────────────────────────────────── */

    /**
     * Run every analyser pass over the supplied node graph and return
     * the aggregated {@link Report}. Problems in the node content are
     * reported as issues, not exceptions.
     *
     * @param nodes raw node maps as parsed by the API layer; each map
     *              has at least {@code type}/{@code label}/{@code config}
     */
    public Report analyse(List<Map<String, Object>> nodes) {
        // A null list throws; everything wrong inside the nodes becomes an Issue instead.
        Objects.requireNonNull(nodes, "nodes");
        List<Issue> out = new ArrayList<>();

        // An empty graph returns this single error only; the graph-level checks never run, so
        // NO_SOURCE is not added on top.
        if (nodes.isEmpty()) {
            out.add(new Issue(Severity.ERROR, null, "EMPTY_TEMPLATE",
                    "Template has no nodes",
                    "Add at least one source, agent and sink"));
            return new Report(out);
        }

        // Pass 1 — index nodes by role + bucket their input/output topics.
        boolean hasSource = false;
        // produced topics: union of every source.inputTopic + every agent.outputTopic
        Set<String> producedTopics = new LinkedHashSet<>();
        // first producer of every topic (dead topic detection)
        Map<String, String> topicProducer = new LinkedHashMap<>();
        // consumed-by-sink topics
        List<String> sinkInputs = new ArrayList<>();
        // mcpTools referenced by any agent
        Set<String> mcpTools = new LinkedHashSet<>();

        // The index i is zero-based and is what MISSING_LABEL and the '#i' fallback label show.
        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = nodes.get(i);
            String type = asString(node.get("type"));
            String label = asString(node.get("label"));
            Map<String, Object> cfg = asMap(node.get("config"));

            if (label == null) {
                out.add(new Issue(Severity.ERROR, null, "MISSING_LABEL",
                        "Node #" + i + " has no label",
                        "Every node must have a non-empty 'label' field"));
                // The '#i' fallback lives only in this pass; Pass 2 rereads the raw label, so its
                // issues carry null for an unlabelled node.
                label = "#" + i;
            }
            if (type == null) {
                out.add(new Issue(Severity.ERROR, label, "MISSING_TYPE",
                        "Node '" + label + "' has no type",
                        "Set 'type' to one of: source, agent, sink"));
                // Untyped nodes register no topics, so anything they would produce is not counted
                // when Pass 2 looks for orphan inputs.
                continue;
            }
            // asMap turns a missing or non-map config into an empty map, so both cases land here
            // and the node is skipped like an untyped one.
            if (cfg.isEmpty()) {
                out.add(new Issue(Severity.ERROR, label, "MISSING_CONFIG",
                        "Node '" + label + "' has no config object",
                        "Every node needs a 'config' block"));
                continue;
            }

            // asString maps blank strings to null, so an engine, channel or topic of whitespace is
            // treated exactly like a missing one.
            String engine       = asString(cfg.get("engine"));
            String channel      = asString(cfg.get("channel"));
            // Sinks with a connector subType (jdbc, kafka, postgres …)
            // are checked against the connector catalogue instead of
            // the notification channels.
            String subType      = asString(node.get("subType"));
            String inputTopic   = asString(cfg.get("inputTopic"));
            String outputTopic  = asString(cfg.get("outputTopic"));

            // Type matching is exact and case-sensitive: 'Source' falls to UNKNOWN_TYPE, whereas
            // engines, channels and subTypes are compared case-insensitively.
            switch (type) {
                case "source" -> {
                    hasSource = true;
                    checkSource(out, label, engine, inputTopic);
                    if (inputTopic != null) {
                        producedTopics.add(inputTopic);
                        // putIfAbsent keeps the first producer in array order; a DEAD_OUTPUT_TOPIC
                        // warning names that node even when later nodes write the same topic.
                        topicProducer.putIfAbsent(inputTopic, label);
                    }
                }
                // Sinks only consume, so they add nothing to producedTopics.
                case "sink" -> checkSink(out, label, channel, subType, inputTopic, sinkInputs);
                case "agent" -> {
                    checkAgent(out, label, engine, inputTopic, outputTopic, cfg, mcpTools);
                    if (outputTopic != null) {
                        producedTopics.add(outputTopic);
                        topicProducer.putIfAbsent(outputTopic, label);
                    }
                    // Streaming engine's per-branch outputs are first-class
                    // topic producers — register them so the orphan check
                    // down in Pass 2 doesn't flag downstream agents that
                    // subscribe to a branch.
                    for (String branchTopic : branchTopics(cfg)) {
                        producedTopics.add(branchTopic);
                        topicProducer.putIfAbsent(branchTopic, label);
                    }
                }
                default -> out.add(new Issue(Severity.ERROR, label, "UNKNOWN_TYPE",
                        "Node '" + label + "' has unknown type '" + type + "'",
                        "Use one of: source, agent, sink"));
            }
        }

        // Pass 2 — graph-level checks. Done after the per-node pass so
        // we can resolve forward-references (a sink whose inputTopic is
        // produced by an agent declared later in the array, etc.).
        if (!hasSource) {
            out.add(new Issue(Severity.ERROR, null, "NO_SOURCE",
                    "Template has no source node — nothing will feed the pipeline",
                    "Add a {type: source, config: {engine: webhook, inputTopic: ...}} node"));
        }

        // Every inputTopic must have an upstream producer.
        for (Map<String, Object> node : nodes) {
            String type = asString(node.get("type"));
            // A source's inputTopic is the topic it publishes to, so it is never checked for an
            // upstream producer. Untyped nodes are still checked here, although Pass 1 registered
            // none of their topics.
            if ("source".equals(type)) continue;
            Map<String, Object> cfg = asMap(node.get("config"));
            String in = asString(cfg.get("inputTopic"));
            if (in == null) continue;
            if (!producedTopics.contains(in)) {
                String label = asString(node.get("label"));
                out.add(new Issue(Severity.ERROR, label, "ORPHAN_INPUT_TOPIC",
                        "Node '" + label + "' consumes topic '" + in
                                + "' but no upstream node produces it",
                        "Add a source (or wire an upstream agent's outputTopic) to feed '" + in + "'"));
            }
        }

        // Dead outputs: produced topics that no non-source node consumes.
        Set<String> consumedTopics = new LinkedHashSet<>();
        // Only source nodes are excluded, so a node with an unknown or missing type still counts
        // as a consumer of its inputTopic.
        for (Map<String, Object> node : nodes) {
            Map<String, Object> cfg = asMap(node.get("config"));
            String in = asString(cfg.get("inputTopic"));
            if (in != null && !"source".equals(asString(node.get("type")))) {
                consumedTopics.add(in);
            }
        }
        // One warning per topic, attributed to its first producer; a source whose inputTopic
        // nobody reads is reported here too.
        for (var entry : topicProducer.entrySet()) {
            if (consumedTopics.contains(entry.getKey())) continue;
            out.add(new Issue(Severity.WARNING, entry.getValue(), "DEAD_OUTPUT_TOPIC",
                    "Topic '" + entry.getKey() + "' produced by '"
                            + entry.getValue() + "' has no consumer",
                    "Add a sink on '" + entry.getKey()
                            + "' or remove the output"));
        }

        // MCP tool resolution.
        if (mcpServer != null && !mcpTools.isEmpty()) {
            // The pooled tool names are wrapped in an agent-shaped config so the validator can
            // take them; the set has already removed duplicates across agents and the list keeps
            // first-reference order.
            Map<String, Object> probe = Map.of("mcpTools", new ArrayList<>(mcpTools));
            McpToolValidator.ValidationResult v =
                    McpToolValidator.validate(probe, mcpServer);
            // These issues carry no node label because the tools are pooled from all agents before
            // validation.
            for (String missing : v.missingPlugins()) {
                out.add(new Issue(Severity.ERROR, null, "MCP_PLUGIN_MISSING",
                        "MCP plugin '" + missing + "' is referenced by this template but not installed",
                        "Install the plugin from Settings > MCP Plugins"));
            }
            for (String disc : v.disconnectedPlugins()) {
                out.add(new Issue(Severity.ERROR, null, "MCP_PLUGIN_DISCONNECTED",
                        "MCP plugin '" + disc + "' is installed but missing credentials",
                        "Open Settings > MCP Plugins > " + disc + " and enter the required API keys"));
            }
            for (String tool : v.missingTools()) {
                out.add(new Issue(Severity.ERROR, null, "MCP_TOOL_UNKNOWN",
                        "MCP tool '" + tool + "' is not exposed by any installed plugin",
                        "Check the plugin documentation for the correct tool name"));
            }
        }

        return new Report(out);
    }

    /* ── Per-node checks ───────────────────────────────────────────── */

    private void checkSource(List<Issue> out, String label, String engine, String inputTopic) {
        // Engine and inputTopic are checked independently, so one source can yield two errors.
        if (engine == null) {
            out.add(new Issue(Severity.ERROR, label, "SOURCE_NO_ENGINE",
                    "Source '" + label + "' has no engine",
                    "Set engine to one of: " + String.join(", ", VALID_SOURCE_ENGINES)));
        } else if (!VALID_SOURCE_ENGINES.contains(engine.toLowerCase(Locale.ROOT))) {
            // The message shows the engine as written; only the membership test is lower-cased.
            out.add(new Issue(Severity.ERROR, label, "SOURCE_INVALID_ENGINE",
                    "Source '" + label + "' uses engine '" + engine + "' — sources don't run reasoning engines",
                    "Use a connector engine: " + String.join(", ", VALID_SOURCE_ENGINES)));
        }
        if (inputTopic == null) {
            out.add(new Issue(Severity.ERROR, label, "SOURCE_NO_INPUT_TOPIC",
                    "Source '" + label + "' has no inputTopic",
                    "inputTopic is where the source publishes its events"));
        }
    }

    /**
     * sinkInputs is shared across the whole pass, so duplicate detection depends on array order:
     * the first sink on a topic is silent and every later one gets SINK_DUPLICATE.
     */
    private void checkSink(List<Issue> out, String label, String channel, String subType,
                            String inputTopic, Collection<String> sinkInputs) {
        // A sink can either drive a notification channel (telegram /
        // email / webhook / dashboard) OR a connector sink (kafka /
        // jdbc / postgres / …). When a subType is set it takes
        // precedence over the channel.
        boolean hasChannel = channel != null && !channel.isBlank();
        boolean hasSubType = subType != null && !subType.isBlank();
        // With a subType the channel is never looked at, so an invalid channel next to a valid
        // subType produces no issue.
        if (hasSubType) {
            // Connector sink — the subType must be in the known sink catalogue.
            if (!ConnectorCatalogHandler.knownSinkSubTypes().contains(subType.toLowerCase(Locale.ROOT))) {
                out.add(new Issue(Severity.ERROR, label, "SINK_UNKNOWN_SUBTYPE",
                        "Sink '" + label + "' uses connector subType '" + subType
                                + "' that isn't a known sink connector",
                        "Use a registered sink connector subType (e.g. kafka, jdbc, postgres, s3, "
                                + "mongodb, redis, elasticsearch, webhook, slack) or a "
                                + "notification channel: " + String.join(", ", VALID_SINK_CHANNELS)));
            }
        } else if (!hasChannel) {
            out.add(new Issue(Severity.ERROR, label, "SINK_NO_CHANNEL",
                    "Sink '" + label + "' has no channel or subType",
                    "Set channel to one of: " + String.join(", ", VALID_SINK_CHANNELS)
                            + " — or a connector subType (kafka, jdbc, s3, …)"));
        } else if (!VALID_SINK_CHANNELS.contains(channel.toLowerCase(Locale.ROOT))) {
            out.add(new Issue(Severity.ERROR, label, "SINK_INVALID_CHANNEL",
                    "Sink '" + label + "' uses channel '" + channel + "'",
                    "Use one of: " + String.join(", ", VALID_SINK_CHANNELS)
                            + " — or move it to a connector subType (kafka, jdbc, s3, …)"));
        }
        if (inputTopic == null) {
            out.add(new Issue(Severity.ERROR, label, "SINK_NO_INPUT_TOPIC",
                    "Sink '" + label + "' has no inputTopic",
                    "inputTopic tells the sink which topic to read"));
        } else if (sinkInputs.contains(inputTopic)) {
            out.add(new Issue(Severity.INFO, label, "SINK_DUPLICATE",
                    "Another sink already consumes '" + inputTopic + "'",
                    "Duplicate sinks are OK when fan-out is intentional"));
        }
        // Recorded after the duplicate test so a sink is never compared with itself; topics are
        // compared exactly, case included.
        if (inputTopic != null) sinkInputs.add(inputTopic);
    }

    /**
     * Extract the topic fan-out from a streaming-agent's
     * {@code branch} operators. Returns an empty list for every
     * other agent engine.
     */
    private static List<String> branchTopics(Map<String, Object> cfg) {
        List<String> topics = new ArrayList<>();
        // analyse itself always passes a non-null map, since asMap never returns null.
        if (cfg == null) return topics;
        String engine = asString(cfg.get("engine"));
        if (!"streaming".equalsIgnoreCase(engine) && !"stream".equalsIgnoreCase(engine)) {
            return topics;
        }
        // Malformed operators, branches or topics are skipped silently here; checkAgent raises the
        // operator errors. The returned list is not de-duplicated.
        if (!(cfg.get("operators") instanceof List<?> ops)) return topics;
        for (Object opObj : ops) {
            if (!(opObj instanceof Map<?, ?> opMap)) continue;
            if (!"branch".equalsIgnoreCase(asString(opMap.get("type")))) continue;
            if (!(opMap.get("branches") instanceof List<?> branches)) continue;
            for (Object b : branches) {
                if (!(b instanceof Map<?, ?> bm)) continue;
                String topic = asString(bm.get("topic"));
                if (topic != null) topics.add(topic);
            }
        }
        return topics;
    }

    /**
     * Common checks (engine, topics) run for every agent, then one engine-specific block chosen
     * case-insensitively, then the PVSC flag check. Tool names found are added to the caller's set
     * for graph-level resolution.
     */
    private void checkAgent(List<Issue> out, String label, String engine,
                             String inputTopic, String outputTopic,
                             Map<String, Object> cfg, Set<String> mcpTools) {
        // 'stream' and 'streaming' are both accepted and handled by the same block below.
        if (engine == null) {
            out.add(new Issue(Severity.ERROR, label, "AGENT_NO_ENGINE",
                    "Agent '" + label + "' has no engine",
                    "Set engine to one of: " + String.join(", ", VALID_AGENT_ENGINES)));
        } else if (!VALID_AGENT_ENGINES.contains(engine.toLowerCase(Locale.ROOT))) {
            out.add(new Issue(Severity.ERROR, label, "AGENT_INVALID_ENGINE",
                    "Agent '" + label + "' uses unknown engine '" + engine + "' — falls back to echo",
                    "Use llm (needs systemPrompt), rule-based (needs rules) or mcp (needs mcpTools)"));
        }
        if (inputTopic == null) {
            out.add(new Issue(Severity.ERROR, label, "AGENT_NO_INPUT_TOPIC",
                    "Agent '" + label + "' has no inputTopic",
                    "Every agent needs an inputTopic to consume from"));
        }
        // Agents with `branch` operators publish to per-branch
        // topics; the top-level outputTopic is optional in that case.
        boolean hasBranchTargets = !branchTopics(cfg).isEmpty();
        // A streaming agent with at least one branch topic counts as having an output; any other
        // engine needs outputTopic.
        if (outputTopic == null && !hasBranchTargets) {
            out.add(new Issue(Severity.WARNING, label, "AGENT_NO_OUTPUT_TOPIC",
                    "Agent '" + label + "' has no outputTopic — it won't feed anything downstream",
                    "Set outputTopic or mark the agent as terminal"));
        }

        if ("llm".equalsIgnoreCase(engine)) {
            String prompt = asString(cfg.get("systemPrompt"));
            if (prompt == null) {
                out.add(new Issue(Severity.ERROR, label, "LLM_NO_SYSTEM_PROMPT",
                        "LLM agent '" + label + "' has no systemPrompt",
                        "Describe the agent's role, the expected output format, and edge cases"));
            } else {
                // Length is counted on the prompt as given, surrounding whitespace included, since
                // asString does not trim.
                if (prompt.length() < 40) {
                    out.add(new Issue(Severity.WARNING, label, "LLM_TRIVIAL_PROMPT",
                            "LLM agent '" + label + "' has a very short systemPrompt (< 40 chars)",
                            "A good prompt explicitly states the role, inputs, outputs, and format"));
                }
                String lower = prompt.toLowerCase(Locale.ROOT);
                // Plain substring test: any one of the three words anywhere, including inside
                // 'returns' or 'outputs', is enough.
                if (!lower.contains("json") && !lower.contains("return") && !lower.contains("output")) {
                    out.add(new Issue(Severity.INFO, label, "LLM_NO_FORMAT_SPEC",
                            "LLM prompt for '" + label + "' doesn't mention an output format",
                            "Ask for structured JSON so downstream rule-based nodes can parse it"));
                }
            }
        } else if ("rule-based".equalsIgnoreCase(engine)) {
            Object rawRules = cfg.get("rules");
            // A non-list value and an empty list are both reported as RULES_EMPTY.
            if (!(rawRules instanceof List<?> list) || list.isEmpty()) {
                out.add(new Issue(Severity.ERROR, label, "RULES_EMPTY",
                        "Rule-based agent '" + label + "' has no rules",
                        "Add at least one {condition, action, label} rule"));
            } else {
                // Duplicates are matched on the exact condition text, so conditions differing only
                // in spacing count as distinct. Rule numbers in messages are zero-based.
                Set<String> seenConditions = new LinkedHashSet<>();
                for (int r = 0; r < list.size(); r++) {
                    Object ruleObj = list.get(r);
                    if (!(ruleObj instanceof Map<?, ?> map)) {
                        out.add(new Issue(Severity.ERROR, label, "RULE_NOT_OBJECT",
                                "Rule #" + r + " on '" + label + "' is not an object", null));
                        continue;
                    }
                    String cond = asString(map.get("condition"));
                    String action = asString(map.get("action"));
                    if (cond == null) {
                        out.add(new Issue(Severity.ERROR, label, "RULE_NO_CONDITION",
                                "Rule #" + r + " on '" + label + "' has no condition", null));
                        // Without a condition the remaining checks are skipped for this rule.
                        continue;
                    }
                    // A rule may carry `actions: [...]` instead of a
                    // single `action` field. A rule with neither is a
                    // silent no-op, so it is surfaced as a warning.
                    if (action == null && !map.containsKey("actions")) {
                        // Only the presence of the actions key is tested; its value, even empty or
                        // null, is not inspected.
                        out.add(new Issue(Severity.WARNING, label, "RULE_NO_ACTION",
                                "Rule #" + r + " on '" + label + "' has no action — it matches but does nothing", null));
                    }
                    // An invalid condition still goes through the duplicate check below.
                    if (!looksLikeCondition(cond)) {
                        out.add(new Issue(Severity.ERROR, label, "RULE_INVALID_CONDITION",
                                "Rule #" + r + " on '" + label + "': condition '" + cond
                                        + "' doesn't look like 'field op value'",
                                "Use e.g. 'priority == \"URGENT\"' or 'amount > 1000'"));
                    }
                    if (!seenConditions.add(cond)) {
                        out.add(new Issue(Severity.WARNING, label, "RULE_DUPLICATE",
                                "Rule #" + r + " on '" + label + "' repeats condition '" + cond + "'",
                                "Merge the duplicate or change the condition"));
                    }
                }
            }
        } else if ("mcp".equalsIgnoreCase(engine)) {
            Object raw = cfg.get("mcpTools");
            if (!(raw instanceof List<?> list) || list.isEmpty()) {
                out.add(new Issue(Severity.ERROR, label, "MCP_NO_TOOLS",
                        "MCP agent '" + label + "' has no mcpTools",
                        "List the tool names the agent is allowed to call"));
            } else {
                // Only non-blank strings are collected; a non-empty list holding no usable names
                // passes MCP_NO_TOOLS but contributes nothing to resolution.
                for (Object t : list) if (t instanceof String s && !s.isBlank()) mcpTools.add(s);
            }
        } else if ("streaming".equalsIgnoreCase(engine)
                || "stream".equalsIgnoreCase(engine)) {
            // A streaming agent needs an `operators` pipeline or CEP
            // `patterns`; having neither is reported as an error.
            Object opsRaw = cfg.get("operators");
            Object patternsRaw = cfg.get("patterns");
            // Each must be a non-empty list; any other value or an empty list counts as absent.
            boolean hasOps = (opsRaw instanceof List<?> ops) && !ops.isEmpty();
            boolean hasPatterns = (patternsRaw instanceof List<?> ps) && !ps.isEmpty();
            if (!hasOps && !hasPatterns) {
                out.add(new Issue(Severity.ERROR, label, "STREAM_EMPTY",
                        "Streaming agent '" + label + "' has neither operators[] nor patterns[]",
                        "Add at least one operator (filter / keyBy / window / aggregate) or one CEP pattern"));
            }
            if (hasOps) {
                // This cast holds because hasOps is true only when opsRaw is a List.
                List<?> opList = (List<?>) opsRaw;
                for (int i = 0; i < opList.size(); i++) {
                    Object opObj = opList.get(i);
                    if (!(opObj instanceof Map<?, ?> opMap)) {
                        out.add(new Issue(Severity.ERROR, label, "STREAM_OP_NOT_OBJECT",
                                "Operator #" + i + " on '" + label + "' is not an object", null));
                        continue;
                    }
                    Object t = opMap.get("type");
                    // Only the presence of a type is checked, not whether it is one of the names
                    // in the suggestion.
                    if (!(t instanceof String ts) || ts.isBlank()) {
                        out.add(new Issue(Severity.ERROR, label, "STREAM_OP_NO_TYPE",
                                "Operator #" + i + " on '" + label + "' has no 'type'",
                                "Set type to one of: filter, map, keyBy, window, aggregate, having, flatMap, cep, enrich, branch"));
                    }
                }
            }
        }

        // PVSC sanity: pvscEnabled on a non-LLM agent is suspicious.
        if (Boolean.TRUE.equals(cfg.get("pvscEnabled")) && !"llm".equalsIgnoreCase(engine)) {
            // Reached only for a Boolean true; a string such as "true" does not trigger this
            // warning.
            out.add(new Issue(Severity.WARNING, label, "PVSC_ON_NON_LLM",
                    "Agent '" + label + "' has pvscEnabled=true but engine '" + engine
                            + "' doesn't support PVSC",
                    "PVSC only applies to llm agents — remove the flag or switch engine"));
        }
    }

    /* ── Helpers ───────────────────────────────────────────────────── */

    /** True when {@code cond} is non-blank and accepted by {@link ConditionEvaluator#parse(String)}. */
    static boolean looksLikeCondition(String cond) {
        if (cond == null) return false;
        String trimmed = cond.trim();
        if (trimmed.isEmpty()) return false;
        // Any exception from the runtime parser, checked or unchecked, means malformed; the parsed
        // result is discarded.
        try {
            // Delegate to the runtime condition parser.
            ConditionEvaluator.parse(trimmed);
            return true;
        } catch (Exception malformedExpr) {
            return false;
        }
    }

    /**
     * Blank strings become null so every missing-field check also catches whitespace-only values.
     */
    private static String asString(Object o) {
        return (o instanceof String s && !s.isBlank()) ? s : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // The cast is unchecked: keys are not verified to be strings. Non-map values give an
        // immutable empty map.
        return (o instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();
    }
}
