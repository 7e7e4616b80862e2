package com.cydato.pulse.api.template;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.StreamAgentLoader;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.WindowEngine;
import com.cydato.agent.stream.operators.AsyncIOOperator;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPluginFactory;
import com.cydato.pulse.mcp.McpToolValidator;
import com.cydato.pulse.mcp.MockMcpPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a parsed template definition in topological order and runs each
 * {@code agent} node through the real {@link PulseAgentManager#testRunEphemeral}
 * reasoning path, with a chained context propagating outputs from upstream
 * nodes into downstream inputs. The result is a per-node trace suitable for
 * UI walking — agent reasoning, MCP tool calls, action map, and the next
 * node's input.
 *
 * <p>Source nodes contribute their payload as the seed; sink nodes are
 * recorded but not forwarded. Unless mock mode is on, a template whose
 * required MCP tools aren't deployed (i.e. their plugin is missing or
 * disconnected) fails fast at the dry-run boundary via
 * {@link McpToolValidator}.
 *
 * <h3>Trace shape</h3>
 * Each {@code NodeTrace} carries:
 * <ul>
 *   <li>node label + type</li>
 *   <li>engine name (rule-based / ml-inference / llm / streaming)</li>
 *   <li>input payload (whatever was handed in)</li>
 *   <li>reasoning text from the engine</li>
 *   <li>actions list (each with type + target + parameters)</li>
 *   <li>MCP tool calls</li>
 *   <li>output payload — synthesised from the engine's response,
 *       carrying the first action's {@code parameters} so the next
 *       node in the chain sees the content (not just JSON booleans).</li>
 *   <li>confidence</li>
 *   <li>duration ms</li>
 * </ul>
 *
 * <h3>MCP plugin validation + in-memory mocks (mockMode)</h3>
 * When {@link DryRunRequest#mockMode()} is false (default), a run aborts
 * with {@code success:false} if any agent references a missing or
 * disconnected MCP plugin. The operator gets a full
 * {@link McpValidation} block listing exactly which tools / plugins are
 * the blocker.
 *
 * <p>When {@code mockMode} is true, the executor installs a
 * {@link MockMcpPlugin} under {@code <pluginId>:mock} for any plugin
 * referenced by the template that has no live plugin in the server,
 * then runs the pipeline.
 *
 * <p>Every {@code toolCalls} entry on the resulting {@code NodeTrace}
 * is annotated with {@code "mocked": true} when the tool plugin is an
 * in-memory clone.
 */
public final class DryRunExecutor {

    private static final Logger log = LoggerFactory.getLogger(DryRunExecutor.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Hard cap on dry-run node count so a runaway template can't tie up the API. */
    private static final int MAX_NODES = 96;

    private final PulseAgentManager agentManager;
    /**
     * A null server disables both plugin validation and mock installation.
     */
    private final EmbeddedMcpServer mcpServer;
    /**
     * Optional Deep Check judge. Null disables per-node goal evaluation.
     * Set via {@link #setJudge(NodeObjectiveJudge)}.
     */
    private volatile NodeObjectiveJudge judge;

    /**
     * Optional mock plugin factory. When set, the dry-run executor uses it
     * to build mocks from a real plugin instead of the generic mock built
     * from the requested tool names. Set via
     * {@link #setMockPluginFactory(McpPluginFactory)}.
     */
    private volatile McpPluginFactory mockPluginFactory;

    /**
     * Constructor wired against the embedded MCP server so {@link #execute}
     * can verify agent-required MCP plugins are loaded before spending
     * inference time. Pass {@code null} when MCP is disabled in the running
     * configuration — {@code execute} then skips the plugin check.
     */
    public DryRunExecutor(PulseAgentManager agentManager, EmbeddedMcpServer mcpServer) {
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.mcpServer = mcpServer;
    }

    /**
     * Wires the optional Deep Check judge. Pass {@code null} to disable
     * per-node goal evaluation.
     */
    public void setJudge(NodeObjectiveJudge judge) {
        this.judge = judge;
    }

    /**
     * Wires the MCP plugin factory the executor uses when
     * {@code mockMode=true}. Without this the executor falls back
     * to the generic mocks.
     */
    public void setMockPluginFactory(McpPluginFactory factory) {
        this.mockPluginFactory = factory;
    }

    // ── Public records ────────────────────────────────────────────────

    /**
     * @param nodes         template nodes (original map shape).
     * @param inputPayload  seed payload for the first source node.
     * @param expectations  per-node expectation block handed to
     *                      {@link ExpectationEvaluator}. Null / empty means
     *                      no expectations.
     * @param deepCheck     when {@code true} and a {@link NodeObjectiveJudge}
     *                      is wired, the executor asks it to grade each node.
     * @param mockMode      when {@code true} the executor auto-installs an
     *                      in-memory {@link MockMcpPlugin} clone for every
     *                      MCP plugin the template references but which has
     *                      no live plugin, then runs the pipeline. Tool calls
     *                      served by such a clone carry {@code "mocked": true}.
     */
    public record DryRunRequest(
            List<Map<String, Object>> nodes,
            String inputPayload,
            Map<String, Map<String, Object>> expectations,
            boolean deepCheck,
            boolean mockMode) {
        public DryRunRequest {
            Objects.requireNonNull(nodes, "nodes");
            // List.copyOf rejects null elements and copies only the list, so the node maps inside
            // are shared with the caller. Map.copyOf below likewise rejects null keys and values.
            nodes = List.copyOf(nodes);
            // Only null becomes "{}". An empty or blank payload is kept as given.
            if (inputPayload == null) inputPayload = "{}";
            expectations = expectations == null ? Map.of() : Map.copyOf(expectations);
        }
        // ── Convenience constructors.

        /** 2-arg: nodes + payload (no expectations, no deep check, no mock). */
        public DryRunRequest(List<Map<String, Object>> nodes, String inputPayload) {
            this(nodes, inputPayload, Map.of(), false, false);
        }

        /** 3-arg: nodes + payload + expectations (no deep check, no mock). */
        public DryRunRequest(List<Map<String, Object>> nodes, String inputPayload,
                             Map<String, Map<String, Object>> expectations) {
            this(nodes, inputPayload, expectations, false, false);
        }

        /** 4-arg: nodes + payload + expectations + deepCheck (no mock). */
        public DryRunRequest(List<Map<String, Object>> nodes, String inputPayload,
                             Map<String, Map<String, Object>> expectations, boolean deepCheck) {
            this(nodes, inputPayload, expectations, deepCheck, false);
        }
    }

    /**
     * @param success             {@code true} when no node ended in an ERROR
     *                            status and the run wasn't aborted.
     * @param traces              per-node traces in execution order.
     * @param mcpValidation       block describing missing/disconnected plugins.
     * @param totalDurationMs     wall-clock runtime of the dry run.
     * @param abortReason         populated only when the run was aborted
     *                            before executing any node.
     * @param expectationReport   per-node pass/fail report; null when no
     *                            expectations were declared on the request.
     * @param judgements          per-node deep-check verdicts. Empty when
     *                            deep-check was off; populated only when
     *                            {@link DryRunRequest#deepCheck()} is true
     *                            AND a {@link NodeObjectiveJudge} is wired.
     * @param warnings            non-fatal per-node warnings.
     */
    public record DryRunResult(
            boolean success,
            List<NodeTrace> traces,
            McpValidation mcpValidation,
            long totalDurationMs,
            String abortReason,
            ExpectationEvaluator.Report expectationReport,
            List<NodeObjectiveJudge.Judgement> judgements,
            List<Warning> warnings) {
        public DryRunResult {
            // A null traces list throws, while null judgements or warnings become empty lists.
            traces = List.copyOf(Objects.requireNonNull(traces, "traces"));
            Objects.requireNonNull(mcpValidation, "mcpValidation");
            judgements = List.copyOf(judgements == null ? List.of() : judgements);
            warnings = List.copyOf(warnings == null ? List.of() : warnings);
        }

        /** Five-arg constructor (no report, judgements or warnings). */
        public DryRunResult(boolean success, List<NodeTrace> traces, McpValidation mcpValidation,
                            long totalDurationMs, String abortReason) {
            this(success, traces, mcpValidation, totalDurationMs, abortReason, null, List.of(), List.of());
        }

        /** Six-arg constructor (no judgements). */
        public DryRunResult(boolean success, List<NodeTrace> traces, McpValidation mcpValidation,
                            long totalDurationMs, String abortReason,
                            ExpectationEvaluator.Report expectationReport) {
            this(success, traces, mcpValidation, totalDurationMs, abortReason,
                    expectationReport, List.of(), List.of());
        }

        /** Seven-arg constructor (judgements but no warnings). */
        public DryRunResult(boolean success, List<NodeTrace> traces, McpValidation mcpValidation,
                            long totalDurationMs, String abortReason,
                            ExpectationEvaluator.Report expectationReport,
                            List<NodeObjectiveJudge.Judgement> judgements) {
            this(success, traces, mcpValidation, totalDurationMs, abortReason,
                    expectationReport, judgements, List.of());
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", success);
            m.put("totalDurationMs", totalDurationMs);
            // abortReason is always written, as null on a completed run. The expectations,
            // judgements and warnings blocks are omitted when absent or empty.
            m.put("abortReason", abortReason);
            m.put("mcpValidation", mcpValidation.toJson());
            List<Map<String, Object>> traceJson = new java.util.ArrayList<>(traces.size());
            for (NodeTrace t : traces) traceJson.add(t.toJson());
            m.put("traces", traceJson);
            if (expectationReport != null) {
                m.put("expectations", expectationReport.toJson());
            }
            if (!judgements.isEmpty()) {
                List<Map<String, Object>> arr = new java.util.ArrayList<>(judgements.size());
                for (var j : judgements) arr.add(j.toJson());
                m.put("judgements", arr);
            }
            if (!warnings.isEmpty()) {
                List<Map<String, Object>> arr = new java.util.ArrayList<>(warnings.size());
                for (var w : warnings) arr.add(w.toJson());
                m.put("warnings", arr);
            }
            return m;
        }
    }

    /**
     * A non-fatal issue the UI should surface next to a specific node.
     * Unlike a failed node, a Warning never flips
     * {@code success=true → false} — it is reserved for informational
     * situations that commonly produce false-negative dry-run results
     * (most importantly: LLM agents silently running through the echo
     * fallback when no provider is configured).
     */
    public record Warning(String code, String nodeLabel, String message, String suggestion) {
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", code);
            m.put("nodeLabel", nodeLabel);
            m.put("message", message);
            if (suggestion != null) m.put("suggestion", suggestion);
            return m;
        }
    }

    /**
     * @param nodeLabel       node label as written on the canvas.
     * @param nodeType        agent / source / sink.
     * @param engine          detected engine.
     * @param inputPayload    payload passed into the node.
     * @param reasoning       engine reasoning trace (or null on error).
     * @param actions         action map; each entry has type + parameters.
     * @param toolCalls       per-tool-call detail.
     * @param outputPayload   synthesised JSON for the next stage.
     * @param confidence      0..1.
     * @param durationMs      time spent in the agent engine call.
     * @param status          {@code OK} | {@code SKIPPED_SOURCE} | {@code SKIPPED_SINK} | {@code ERROR}.
     * @param errorMessage    populated when {@code status == ERROR}.
     */
    public record NodeTrace(
            String nodeLabel,
            String nodeType,
            String engine,
            String inputPayload,
            String reasoning,
            List<Map<String, Object>> actions,
            List<Map<String, Object>> toolCalls,
            String outputPayload,
            double confidence,
            long durationMs,
            String status,
            String errorMessage) {
        public NodeTrace {
            // Null action or tool-call lists become empty lists, so toJson never emits null for
            // them.
            actions = List.copyOf(Objects.requireNonNullElse(actions, List.of()));
            toolCalls = List.copyOf(Objects.requireNonNullElse(toolCalls, List.of()));
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeLabel", nodeLabel);
            m.put("nodeType", nodeType);
            m.put("engine", engine);
            m.put("inputPayload", inputPayload);
            m.put("reasoning", reasoning);
            m.put("actions", actions);
            m.put("toolCalls", toolCalls);
            m.put("outputPayload", outputPayload);
            m.put("confidence", confidence);
            m.put("durationMs", durationMs);
            m.put("status", status);
            if (errorMessage != null) m.put("errorMessage", errorMessage);
            return m;
        }
    }

    /**
     * @param ready                does every agent's required MCP toolset
     *                             resolve to loaded plugins?
     * @param missingTools         tool names reported missing by the validator.
     * @param missingPlugins       tools whose plugin is not registered at all.
     * @param disconnectedPlugins  tools whose plugin is registered but not
     *                             connected.
     */
    public record McpValidation(
            boolean ready,
            List<String> missingTools,
            List<String> missingPlugins,
            List<String> disconnectedPlugins) {
        public McpValidation {
            missingTools = List.copyOf(Objects.requireNonNullElse(missingTools, List.of()));
            missingPlugins = List.copyOf(Objects.requireNonNullElse(missingPlugins, List.of()));
            disconnectedPlugins = List.copyOf(Objects.requireNonNullElse(disconnectedPlugins, List.of()));
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ready", ready);
            m.put("missingTools", missingTools);
            m.put("missingPlugins", missingPlugins);
            m.put("disconnectedPlugins", disconnectedPlugins);
            return m;
        }
    }

    // ── Entry point ───────────────────────────────────────────────────

    public DryRunResult execute(DryRunRequest request) {
        Objects.requireNonNull(request, "request");
        long startNs = System.nanoTime();

        List<Map<String, Object>> nodes = request.nodes();
        if (nodes.isEmpty()) {
            return new DryRunResult(false, List.of(),
                    new McpValidation(true, List.of(), List.of(), List.of()),
                    elapsedMs(startNs), "Template has no nodes");
        }
        // Both size checks run before any mock is installed, so an empty or oversized template
        // leaves the MCP server untouched.
        if (nodes.size() > MAX_NODES) {
            return new DryRunResult(false, List.of(),
                    new McpValidation(true, List.of(), List.of(), List.of()),
                    elapsedMs(startNs),
                    "Template exceeds the " + MAX_NODES + "-node dry-run limit");
        }

        // Auto-install in-memory mocks for any referenced MCP plugin that
        // has no live plugin registered. This is ONLY done when
        // mockMode=true — in the default path, missing plugins still abort
        // the dry run below.
        if (request.mockMode() && mcpServer != null) {
            // Mocks go into the shared server, and this class never removes them. Later runs see
            // the existing ':mock' id and skip reinstalling it.
            installMockPluginsForTemplate(nodes);
        }

        McpValidation mcp;
        if (request.mockMode()) {
            // Validation is reported but never aborts the run in mock mode.
            mcp = mcpServer == null
                    ? new McpValidation(true, List.of(), List.of(), List.of())
                    : validateMcpPlugins(nodes);
        } else {
            // A null mcpServer yields a ready result here too, so the run proceeds with no plugin
            // check.
            mcp = validateMcpPlugins(nodes);
            if (!mcp.ready()) {
                return new DryRunResult(false, List.of(), mcp, elapsedMs(startNs),
                        "MCP plugins missing or disconnected — see mcpValidation for details");
            }
        }

        List<Integer> order;
        try {
            // Ordinary cycles are broken by topoOrder rather than reported, so this abort happens
            // only when topoOrder throws.
            order = topoOrder(nodes);
        } catch (IllegalStateException cycle) {
            return new DryRunResult(false, List.of(), mcp, elapsedMs(startNs),
                    "Template contains a cycle: " + cycle.getMessage());
        }

        // Maps a topic to the latest payload written to it. A later writer to the same topic
        // replaces the earlier payload, so nodes that run after it see only the newest one.
        Map<String, String> outputByTopic = new LinkedHashMap<>();
        List<NodeTrace> traces = new java.util.ArrayList<>(nodes.size());
        boolean success = true;

        for (int idx : order) {
            Map<String, Object> node = nodes.get(idx);
            String type = asString(node.get("type"));
            String label = asString(node.get("label"));
            Map<String, Object> cfg = asMap(node.get("config"));
            String engine = asString(cfg.get("engine"));
            String inputTopic = asString(cfg.get("inputTopic"));
            String outputTopic = asString(cfg.get("outputTopic"));

            // A non-source node with no inputTopic, or whose topic nothing has written yet,
            // receives the request seed.
            String inputPayload = pickInputPayload(type, inputTopic, outputByTopic, request.inputPayload());

            if ("source".equals(type)) {
                // The seed is published under inputTopic when present, else under outputTopic.
                // With neither, nothing is published and the trace text shows 'null'.
                String srcTopic = inputTopic != null ? inputTopic : outputTopic;
                if (srcTopic != null) outputByTopic.put(srcTopic, inputPayload);
                traces.add(new NodeTrace(label, type, engine != null ? engine : "",
                        inputPayload, "source injects the seed payload into '" + srcTopic + "'",
                        List.of(), List.of(), inputPayload, 1.0, 0L, "SKIPPED_SOURCE", null));
                continue;
            }
            if ("sink".equals(type)) {
                // The channel falls back to engine, then to 'unknown'. Sinks never write to
                // outputByTopic, so nothing reads from them.
                String channel = asString(cfg.get("channel"));
                if (channel == null) channel = asString(cfg.get("engine"));
                if (channel == null) channel = "unknown";
                Map<String, Object> deliverAction = new LinkedHashMap<>();
                deliverAction.put("type", "deliver");
                deliverAction.put("channel", channel);
                traces.add(new NodeTrace(label, type, channel, inputPayload,
                        "sink would deliver via '" + channel + "'",
                        List.of(deliverAction), List.of(), inputPayload, 1.0, 0L, "SKIPPED_SINK", null));
                continue;
            }

            // agent path
            if ("streaming".equalsIgnoreCase(engine) || "stream".equalsIgnoreCase(engine)) {
                NodeTrace streamTrace = runStreamingNode(label, cfg, inputTopic, outputTopic, inputPayload);
                // An ERROR trace carries a null outputPayload, so a failed streaming node never
                // publishes to its topic.
                if (streamTrace.outputPayload() != null && outputTopic != null) {
                    outputByTopic.put(outputTopic, streamTrace.outputPayload());
                }
                traces.add(streamTrace);
                // The first ERROR stops the loop, and nodes after it get no trace at all.
                if (!"ERROR".equals(streamTrace.status())) continue;
                success = false;
                break;
            }

            PulseAgentConfig ephemeral = ephemeralConfig(label, cfg, inputTopic, outputTopic);
            long nodeStartNs = System.nanoTime();
            Map<String, Object> testResult = agentManager.testRunEphemeral(ephemeral, inputPayload);
            long nodeMs = elapsedMs(nodeStartNs);

            // Any 'error' key counts as failure, even when its value is null.
            if (testResult.containsKey("error")) {
                success = false;
                String err = String.valueOf(testResult.get("error"));
                traces.add(new NodeTrace(label, type, engine != null ? engine : "",
                        inputPayload, null, List.of(), List.of(), null, 0.0, nodeMs, "ERROR", err));
                break;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> actions =
                    (List<Map<String, Object>>) testResult.getOrDefault("actions", List.of());

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> rawToolCalls =
                    (List<Map<String, Object>>) testResult.getOrDefault("toolCalls", List.of());
            // When mockMode is on, decorate tool calls served by a mock
            // with "mocked: true" so the UI can flag them as stubbed.
            List<Map<String, Object>> toolCalls = request.mockMode()
                    ? annotateMockToolCalls(rawToolCalls)
                    : rawToolCalls;

            String reasoning = asString(testResult.get("reasoning"));
            // A missing or non-numeric confidence becomes 0.0. An engine-reported durationMs takes
            // precedence over the locally measured time.
            double confidence = testResult.get("confidence") instanceof Number n
                    ? n.doubleValue() : 0.0;
            long duration = testResult.get("durationMs") instanceof Number d
                    ? d.longValue() : nodeMs;

            // Synthesise output: payload + reasoning + actions, honoring the
            // "passThroughFields" config list as an explicit forwarding contract,
            // so downstream rules can match on the emitted values.
            String emitted = synthesiseOutput(label, reasoning, confidence, actions, inputPayload,
                    passThroughFields(cfg), engine);
            // Without an outputTopic the emitted payload appears only in the trace.
            if (outputTopic != null) outputByTopic.put(outputTopic, emitted);
            traces.add(new NodeTrace(label, type, engine != null ? engine : "",
                    inputPayload, reasoning, actions, toolCalls, emitted, confidence, duration, "OK", null));
        }

        // Expectations, judging and echo warnings all run on whatever traces exist, including
        // those from a run stopped early by an ERROR.
        ExpectationEvaluator.Report report = request.expectations().isEmpty()
                ? null
                : ExpectationEvaluator.evaluate(traces, request.expectations());

        List<NodeObjectiveJudge.Judgement> judgements = List.of();
        if (request.deepCheck() && judge != null) {
            // Pass the original node maps so the judge can read each node's
            // declared configuration alongside its trace.
            judgements = judge.judgeAll(request.nodes(), traces);
        }

        List<Warning> warnings = detectEchoLlmNodes(traces);

        // Note: a failing ExpectationReport does NOT flip `success=false`.
        // The dry-run may have run flawlessly even if one node's output
        // wasn't what was expected; the report carries the per-node result.
        return new DryRunResult(success, traces, mcp, elapsedMs(startNs), null, report, judgements, warnings);
    }

    /**
     * Scans the completed traces for LLM agent nodes that produced an
     * "Echo: ..." reasoning string — the signature of the echo fallback
     * engine. Each match becomes a {@link Warning} so the UI can flag the
     * node. Only fires when the node itself ran cleanly (status=OK).
     */
    private static List<Warning> detectEchoLlmNodes(List<NodeTrace> traces) {
        List<Warning> out = new java.util.ArrayList<>();
        for (NodeTrace t : traces) {
            if (!"agent".equals(t.nodeType())) continue;
            if (!"llm".equalsIgnoreCase(t.engine())) continue;
            if (!"OK".equals(t.status())) continue;
            String r = t.reasoning();
            // The "Echo:" prefix check is case-sensitive, while the "llm" engine check ignores
            // case.
            if (r == null || !r.startsWith("Echo:")) continue;
            out.add(new Warning("LLM_ECHO_MODE", t.nodeLabel(),
                    "No LLM provider is configured, so \"" + t.nodeLabel()
                            + "\" ran through the echo fallback engine. "
                            + "It returned the raw input instead of a classification / decision, which means every downstream rule-based agent that depends on the fields this node was supposed to produce will match nothing.",
                    "Configure a provider in Settings > LLM Provider (Anthropic, OpenAI, or a local Ollama model), "
                            + "OR include the fields the LLM is expected to produce directly in your test input "
                            + "so downstream rules can still fire."));
        }
        return out;
    }

    /**
     * Decorates raw tool-call maps with {@code "mocked": true} when the
     * plugin referenced by their fully-qualified tool name is installed
     * in the embedded MCP server under a {@code :mock} suffix. mockMode
     * auto-install uses the naming convention {@code <pluginId>:mock}, so
     * any toolCall whose real plugin is absent but whose
     * {@code <pluginId>:mock} is present is therefore mocked. Called only
     * in mockMode.
     */
    private List<Map<String, Object>> annotateMockToolCalls(List<Map<String, Object>> toolCalls) {
        if (toolCalls == null || toolCalls.isEmpty() || mcpServer == null) {
            // When there is nothing to annotate, the same list instance is returned; null becomes
            // an empty list.
            return toolCalls == null ? List.of() : toolCalls;
        }
        List<Map<String, Object>> out = new java.util.ArrayList<>(toolCalls.size());
        for (Map<String, Object> tc : toolCalls) {
            // 'toolName' takes precedence over 'name'. With neither present the name is "", which
            // has no dot and passes through unchanged.
            String toolName = String.valueOf(tc.getOrDefault("toolName", tc.getOrDefault("name", "")));
            int dot = toolName.indexOf('.');
            // No dot, or a leading dot, means there is no plugin prefix. Example: "crm.lookup"
            // gives plugin "crm" and looks up "crm:mock".
            if (dot <= 0) {
                out.add(tc);
                continue;
            }
            String pluginId = toolName.substring(0, dot);
            // If the mock clone for this plugin is installed AND the real
            // pluginId is not deployed, treat this tool call as mocked.
            boolean realInstalled = mcpServer.getPlugin(pluginId).isPresent();
            boolean mockInstalled = mcpServer.getPlugin(pluginId + ":mock").isPresent();
            // If a real plugin with this id is present, calls are not flagged, even when a mock
            // also exists.
            if (mockInstalled && !realInstalled) {
                // A copy is decorated so the map returned by the engine is left unmodified.
                Map<String, Object> enriched = new LinkedHashMap<>(tc);
                enriched.put("mocked", true);
                enriched.put("mockPluginId", pluginId + ":mock");
                out.add(enriched);
            } else {
                out.add(tc);
            }
        }
        return out;
    }

    /**
     * Scans every node in the template for MCP plugin references and
     * installs a {@link MockMcpPlugin} clone for any plugin that isn't
     * currently deployed. Mock plugins are named {@code <originalId>:mock}.
     *
     * <p>Discovery covers two shapes:
     * <ol>
     *   <li>Tool names qualified as {@code pluginId.toolName} inside
     *       {@code config.mcpTools}.</li>
     *   <li>Explicit plugin references carried by convention keys on
     *       the node ({@code pluginId}, {@code plugin}, {@code connector},
     *       {@code connectorId}, {@code channel}) — catches nodes that
     *       don't declare tools but do declare a connector.</li>
     * </ol>
     */
    private void installMockPluginsForTemplate(List<Map<String, Object>> nodes) {
        if (mcpServer == null) return;
        // pluginId -> set of declared tool names
        Map<String, java.util.Set<String>> toolsByPlugin = new LinkedHashMap<>();
        for (Map<String, Object> node : nodes) {
            Map<String, Object> cfg = asMap(node.get("config"));
            Object raw = cfg.get("mcpTools");
            if (raw instanceof List<?> list) {
                for (Object t : list) {
                    if (t instanceof String s && !s.isBlank()) {
                        int dot = s.indexOf('.');
                        // Example: "crm.lookup" and "crm.update" both group under "crm".
                        if (dot <= 0) continue;
                        // Builtin filtering applies only to convention-key ids. A plugin named in
                        // mcpTools, such as 'json' from "json.parse", gets a mock whenever no live
                        // plugin has that id.
                        String pluginId = s.substring(0, dot);
                        toolsByPlugin.computeIfAbsent(pluginId, k -> new java.util.LinkedHashSet<>()).add(s);
                    }
                }
            }
        }
        // Pick up any pluginId / connector / channel references that
        // weren't already captured via mcpTools.
        for (String extra : extractAllPluginIdReferences(nodes)) {
            // Ids from convention keys get an empty tool set. If mcpTools already named the
            // plugin, its tool set is kept.
            toolsByPlugin.computeIfAbsent(extra, k -> new java.util.LinkedHashSet<>());
        }

        for (Map.Entry<String, java.util.Set<String>> entry : toolsByPlugin.entrySet()) {
            String pluginId = entry.getKey();
            java.util.Set<String> tools = entry.getValue();
            // Real plugin present → don't mock.
            if (mcpServer.getPlugin(pluginId).isPresent()) continue;
            String mockId = pluginId + ":mock";
            if (mcpServer.getPlugin(mockId).isPresent()) continue; // already installed
            try {
                MockMcpPlugin mock = buildMock(pluginId, tools);
                mcpServer.installPlugin(mock, Map.of());
                log.debug("dry-run mockMode: installed mock for plugin '{}' as '{}' (tools={})",
                        pluginId, mockId, tools);
            } catch (Exception e) {
                // A failed install is logged and skipped, and the run still continues.
                log.warn("dry-run mockMode: failed to install mock for '{}': {}", pluginId, e.getMessage());
            }
        }
    }

    /**
     * Builds the mock. Priority order:
     * <ol>
     *   <li>If a {@link McpPluginFactory} is wired AND it can produce a
     *       real plugin for the id, the mock wraps that plugin.</li>
     *   <li>Otherwise a generic mock is built from the requested tool
     *       names.</li>
     * </ol>
     */
    private MockMcpPlugin buildMock(String pluginId, java.util.Set<String> requestedTools) {
        McpPluginFactory factory = this.mockPluginFactory;
        if (factory != null) {
            try {
                com.cydato.pulse.mcp.McpPlugin real = factory.create(pluginId);
                if (real != null) {
                    // A factory-built plugin takes precedence over the generic mock built from
                    // tool names.
                    return new MockMcpPlugin(real);
                }
            } catch (Exception e) {
                // A factory that throws or returns null falls back to the generic mock.
                log.debug("MockPluginFactory could not build '{}': {} — using generic mock", pluginId, e.getMessage());
            }
        }
        // Fallback — generic mock declaring the requested tool names.
        return new MockMcpPlugin(pluginId, pluginId,
                requestedTools == null ? List.of() : new java.util.ArrayList<>(requestedTools));
    }

    /**
     * Returns whether the given plugin id refers to an in-process,
     * built-in utility plugin — as opposed to an external service.
     *
     * <p>Stateless builtins are never the thing dry-run mockMode should
     * stand in for: they perform pure transforms (text/http/json/…),
     * so no mock is installed for them.
     */
    private static boolean isStatelessBuiltin(String pluginId) {
        if (pluginId == null) return false;
        // collectIfPluginId already requires lowercase, so the ROOT lowercasing matters only to
        // other callers.
        return switch (pluginId.toLowerCase(java.util.Locale.ROOT)) {
            case "text", "http", "web", "json", "regex", "time", "math", "string" -> true;
            default -> false;
        };
    }

    /**
     * Collects plugin-id references from every known convention key on
     * each node and its config. Used so mockMode can stand in for sink
     * delivery channels as well as MCP tool plugins.
     *
     * <p><b>Stateless in-process builtins are filtered out here</b> —
     * see {@link #isStatelessBuiltin(String)}.
     */
    private static java.util.Set<String> extractAllPluginIdReferences(List<Map<String, Object>> nodes) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            collectIfPluginId(node.get("pluginId"), ids);
            Map<String, Object> cfg = asMap(node.get("config"));
            collectIfPluginId(cfg.get("pluginId"), ids);
            collectIfPluginId(cfg.get("plugin"), ids);
            collectIfPluginId(cfg.get("connector"), ids);
            collectIfPluginId(cfg.get("connectorId"), ids);
            collectIfPluginId(cfg.get("channel"), ids);
        }
        return ids;
    }

    private static void collectIfPluginId(Object value, java.util.Set<String> out) {
        if (!(value instanceof String s) || s.isBlank()) return;
        String trimmed = s.trim();
        // This is a full-string match: lowercase letters, digits and hyphens, not starting with a
        // hyphen. "slack" and "my-crm" pass, while "Slack", "my_crm" and "#alerts" are ignored.
        // Because 'channel' is read too, a sink channel such as "email" becomes a mock candidate.
        if (!trimmed.matches("[a-z0-9][a-z0-9-]*")) return; // not a plugin-id shape
        if (isStatelessBuiltin(trimmed)) return;            // in-process builtin; no mock needed
        out.add(trimmed);
    }

    /**
     * Asks {@link McpToolValidator} whether every MCP tool referenced by the
     * template is currently resolvable against the embedded server. Walks
     * {@code config.mcpTools} on each node.
     */
    private McpValidation validateMcpPlugins(List<Map<String, Object>> nodes) {
        if (mcpServer == null) {
            // No MCP server wired — nothing to validate.
            return new McpValidation(true, List.of(), List.of(), List.of());
        }
        // Tool names are deduplicated across nodes and checked in one probe. Plugin references
        // from convention keys are not validated here.
        java.util.Set<String> toolNames = new java.util.LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            Map<String, Object> cfg = asMap(node.get("config"));
            Object raw = cfg.get("mcpTools");
            if (raw instanceof List<?> list) {
                for (Object t : list) {
                    if (t instanceof String s && !s.isBlank()) toolNames.add(s);
                }
            }
        }
        // A template with no mcpTools at all counts as ready.
        if (toolNames.isEmpty()) {
            return new McpValidation(true, List.of(), List.of(), List.of());
        }
        Map<String, Object> probeCfg = Map.of("mcpTools", new java.util.ArrayList<>(toolNames));
        McpToolValidator.ValidationResult v = McpToolValidator.validate(probeCfg, mcpServer);
        return new McpValidation(v.isValid(), v.missingTools(), v.missingPlugins(), v.disconnectedPlugins());
    }

    // ── Topology helpers ──────────────────────────────────────────────

    /**
     * Produces an execution order respecting {@code inputTopic ↔ outputTopic}
     * edges — returning a permutation of indices into {@code nodes}.
     *
     * <p><b>Cycle tolerance:</b> when Kahn's algorithm reaches a state with
     * zero nodes of indegree 0 *before* visiting every node, a cycle
     * exists somewhere among the remaining nodes. We break the tie by
     * picking the remaining node with the smallest current indegree,
     * zero its indegree, and continue. {@link IllegalStateException} is
     * thrown only if no candidate can be picked.
     */
    static List<Integer> topoOrder(List<Map<String, Object>> nodes) {
        int n = nodes.size();
        // Adjacency + indegree, indexed by node position.
        List<java.util.Set<Integer>> adj = new java.util.ArrayList<>(n);
        int[] indeg = new int[n];
        for (int i = 0; i < n; i++) adj.add(new java.util.LinkedHashSet<>());

        for (int i = 0; i < n; i++) {
            String out = asString(asMap(nodes.get(i).get("config")).get("outputTopic"));
            if (out == null) continue;
            for (int j = 0; j < n; j++) {
                if (i == j) continue;
                // Source nodes never receive incoming edges, so they always start at indegree 0
                // and come before the nodes that read their topic.
                if ("source".equals(asString(nodes.get(j).get("type")))) continue;
                String in = asString(asMap(nodes.get(j).get("config")).get("inputTopic"));
                // An edge runs from each node's outputTopic to every other non-source node whose
                // inputTopic matches. Set.add returns false for a repeated pair, so that pair
                // never adds to indeg twice.
                if (out.equals(in) && adj.get(i).add(j)) indeg[j]++;
            }
        }
        // Source nodes without an outputTopic feed whatever subscribes to
        // their inputTopic, so they run before those nodes.
        for (int i = 0; i < n; i++) {
            if (!"source".equals(asString(nodes.get(i).get("type")))) continue;
            Map<String, Object> cfg = asMap(nodes.get(i).get("config"));
            if (asString(cfg.get("outputTopic")) != null) continue;
            String srcTopic = asString(cfg.get("inputTopic"));
            if (srcTopic == null) continue;
            for (int j = 0; j < n; j++) {
                if (i == j) continue;
                if ("source".equals(asString(nodes.get(j).get("type")))) continue;
                String in = asString(asMap(nodes.get(j).get("config")).get("inputTopic"));
                if (srcTopic.equals(in) && adj.get(i).add(j)) indeg[j]++;
            }
        }

        java.util.Deque<Integer> queue = new java.util.ArrayDeque<>();
        for (int i = 0; i < n; i++) if (indeg[i] == 0) queue.add(i);
        List<Integer> order = new java.util.ArrayList<>(n);
        boolean[] emitted = new boolean[n];
        while (order.size() < n) {
            while (!queue.isEmpty()) {
                int u = queue.poll();
                if (emitted[u]) continue; // defensive — tie-break may re-zero
                emitted[u] = true;
                order.add(u);
                for (int v : adj.get(u)) {
                    if (emitted[v]) continue;
                    if (--indeg[v] == 0) queue.add(v);
                }
            }
            if (order.size() == n) break;
            // Cycle residue — pick the remaining node with the smallest
            // current indegree and treat it as an entry point.
            int pick = -1;
            int pickIndeg = Integer.MAX_VALUE;
            // Ties go to the lowest index because the comparison is strict. Example: A(out t1),
            // B(in t1, out t2), C(in t2, out t1). Indeg is B=2 and C=1. Emitting A leaves B=1 and
            // C=1, so B is picked, then C drains, giving A, B, C.
            for (int i = 0; i < n; i++) {
                if (emitted[i]) continue;
                if (indeg[i] < pickIndeg) {
                    pickIndeg = indeg[i];
                    pick = i;
                }
            }
            if (pick < 0) {
                throw new IllegalStateException("topology cycle detected (no candidate to break)");
            }
            // Forcing the picked node's indegree to 0 lets it drain through the inner loop like
            // any entry node. Its successors then decrement normally.
            indeg[pick] = 0;
            queue.add(pick);
        }
        return order;
    }

    private String pickInputPayload(String type, String inputTopic, Map<String, String> outputByTopic, String seed) {
        if ("source".equals(type)) return seed;
        if (inputTopic != null && outputByTopic.containsKey(inputTopic)) return outputByTopic.get(inputTopic);
        return seed;
    }

    // ── Streaming dry-run path ──────────────────────────────────────

    /**
     * Runs a stream/streaming node through a local {@link StreamReasoningEngine}
     * with an in-memory {@link InMemoryStateStore}. Each event in the input is
     * fed through the pipeline sequentially as a {@link StreamEvent}, and any
     * actions are collected into the trace.
     *
     * <p>Window operators are switched to event time driven by a
     * {@link WindowEngine.WatermarkTracker} that advances with each event's
     * timestamp, so windows fire deterministically during replay regardless
     * of the wall-clock time the dry-run runs at.
     *
     * <p>Wasm, MCP and ML calls are stubbed so the dry-run is safe to run
     * without those subsystems being provisioned.
     */
    private NodeTrace runStreamingNode(String label, Map<String, Object> cfg,
                                       String inputTopic, String outputTopic,
                                       String inputPayload) {
        long startNs = System.nanoTime();
        PulseAgentConfig ephemeral = ephemeralConfig(label, cfg, inputTopic, outputTopic);

        // Per-dry-run ephemeral state store so aggregations never leak into the
        // live system's state store.
        AgentStateStore ephemeralStore = new InMemoryStateStore();

        // The Wasm stub returns the payload unchanged. Every MCP call succeeds with a fixed body
        // naming the tool.
        StreamAgentLoader loader = new StreamAgentLoader(ephemeralStore)
                .withWasmRunner((module, payload) -> payload) // passthrough
                .withMcpInvoker((tool, args) -> new AsyncIOOperator.McpInvoker.McpResult(
                        true, "{\"status\":\"dry-run\",\"tool\":\"" + tool + "\"}", null))
                .withMlPredictor((model, features) -> {
                    // Deterministic risk score: mean(|numeric features|) → logistic → simple threshold label.
                    double acc = 0;
                    int n = 0;
                    for (Object v : features.values()) {
                        if (v instanceof Number num) { acc += Math.abs(num.doubleValue()); n++; }
                    }
                    // Example: features {a: 2, b: -4, c: "x"} give acc 6 over n=2, a mean of 3,
                    // and logistic(3 - 1) ≈ 0.881, so HIGH_RISK. A mean of exactly 1 gives 0.5,
                    // which is also HIGH_RISK, as is a map with no numeric features. Non-numeric
                    // values are ignored.
                    double score = n == 0 ? 0.5 : 1.0 / (1.0 + Math.exp(-(acc / n - 1.0)));
                    score = Math.max(0.0, Math.min(1.0, score));
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("score", score);
                    out.put("label", score >= 0.5 ? "HIGH_RISK" : "OK");
                    out.put("model", model);
                    return out;
                });

        WindowEngine.WatermarkTracker watermarkTracker;
        StreamOperators.StreamPipeline pipeline;
        try {
            StreamAgentLoader.StreamPipelineConfig streamCfg = loader.loadStreamConfig(cfg);
            // A config or build failure becomes an ERROR trace instead of propagating to execute.
            pipeline = loader.buildPipeline(streamCfg, ephemeral.name());
        } catch (Exception e) {
            long ms = elapsedMs(startNs);
            return new NodeTrace(label, "agent", "streaming", inputPayload,
                    null, List.of(), List.of(), null, 0.0, ms, "ERROR",
                    "Stream pipeline build failed: " + e.getMessage());
        }

        StreamReasoningEngine streamEngine = new StreamReasoningEngine();
        String emitTopic = outputTopic != null ? outputTopic : "dryrun.stream.out";
        streamEngine.registerPipeline(ephemeral.name(), pipeline, emitTopic);

        // Event-time watermarks so windows close deterministically without
        // relying on wall-clock time during a rapid dry-run replay.
        watermarkTracker = new WindowEngine.WatermarkTracker();
        for (var op : pipeline.getOperators()) {
            // Switch every window operator in the pipeline to event time.
            if (op instanceof StreamOperators.WindowOperator wo) {
                wo.engine().enableEventTime(watermarkTracker);
            }
        }

        // Parse the input payload into events. Each element becomes one
        // StreamEvent fed into the pipeline. A single JSON object becomes a
        // single-event stream.
        List<Map<String, Object>> events = parseEventList(inputPayload);
        List<Map<String, Object>> aggregatedActions = new java.util.ArrayList<>();
        List<Map<String, Object>> emissions = new java.util.ArrayList<>();
        // Events without a timestamp field are spaced from the current wall clock. With the 1000
        // ms default tick, three such events get base, base+1000 and base+2000.
        long syntheticTime = System.currentTimeMillis();
        long stepMillis = parseTickMillis(cfg);

        // Build one synthetic AgentDefinition for the pipeline to key state against.
        AgentDefinition def = new AgentDefinition();
        def.setName(ephemeral.name());

        for (int i = 0; i < events.size(); i++) {
            Map<String, Object> evt = events.get(i);
            long ts = extractTimestamp(evt, syntheticTime + (long) i * stepMillis);
            String eventTopic = inputTopic != null ? inputTopic : "dryrun.stream.in";
            // String.valueOf renders a non-string 'type' value as text rather than rejecting it.
            String eventType = String.valueOf(evt.getOrDefault("type", evt.getOrDefault("event_type", "stream_event")));
            // Only string values are used as keys, with 'key' taking precedence over
            // 'partitionKey'. A numeric key is ignored.
            String eventKey = evt.get("key") instanceof String ks ? ks
                    : evt.get("partitionKey") instanceof String pk ? pk : null;

            byte[] payloadBytes;
            try {
                payloadBytes = MAPPER.writeValueAsBytes(evt);
            } catch (Exception e) {
                // A serialisation failure sends "{}" for this event rather than skipping it.
                payloadBytes = "{}".getBytes();
            }

            StreamEvent streamEvent = StreamEvent.builder()
                    .id("dryrun-" + i)
                    .topic(eventTopic)
                    .type(eventType)
                    .key(eventKey)
                    .payload(payloadBytes)
                    .timestampEpochMillis(ts)
                    .build();

            // Advance the watermark so window operators see event-time progression.
            watermarkTracker.update(new WindowEngine.Watermark(ts, "dryrun"));

            // Context handed to the StreamReasoningEngine.
            Map<String, Object> ctx = new LinkedHashMap<>();
            ctx.put("__stream_event", streamEvent);

            try {
                // The watermark has already been advanced to this event's timestamp before
                // reason() sees the event.
                ReasoningResult result = streamEngine.reason(def, ctx);
                if (result.getActions() != null) {
                    for (AgentAction a : result.getActions()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("type", a.type());
                        if (a.target() != null) m.put("target", a.target());
                        if (a.parameters() != null) m.put("parameters", a.parameters());
                        aggregatedActions.add(m);
                        // Unpack the action parameter shape
                        //   { payload: <stringified-json>, data: {...}, ... }
                        // so downstream next-node agents in the dry run see the
                        // inner state fields directly.
                        if (a.parameters() != null) {
                            Map<String, Object> params = new LinkedHashMap<>(a.parameters());
                            // 1. Copy the pre-parsed 'data' map.
                            Object dataObj = params.get("data");
                            @SuppressWarnings("unchecked")
                            Map<String, Object> innerData = dataObj instanceof Map<?, ?> dm
                                    ? new LinkedHashMap<>((Map<String, Object>) dm)
                                    : new LinkedHashMap<>();
                            // putIfAbsent means existing parameters win over 'data' entries, and
                            // both win over fields parsed from 'payload'. Example: {payload:
                            // "{\"x\":1,\"y\":2}", data: {y: 3}} emits x=1 and y=3.
                            for (var de : innerData.entrySet()) params.putIfAbsent(de.getKey(), de.getValue());
                            // 2. If payload is a JSON object string, parse it and
                            //    merge its top-level keys in.
                            Object payload = params.get("payload");
                            if (payload instanceof String ps) {
                                String pt = ps.trim();
                                if (pt.startsWith("{") && pt.endsWith("}")) {
                                    try {
                                        Map<String, Object> parsed = MAPPER.readValue(pt,
                                                new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                                        for (var pe : parsed.entrySet()) params.putIfAbsent(pe.getKey(), pe.getValue());
                                    } catch (Exception ignored) {
                                        // payload wasn't valid JSON — keep it as a plain string
                                    }
                                }
                            }
                            emissions.add(params);
                        }
                    }
                }
            } catch (Exception e) {
                // On a mid-stream failure, the actions collected from earlier events stay in the
                // ERROR trace.
                long ms = elapsedMs(startNs);
                return new NodeTrace(label, "agent", "streaming", inputPayload,
                        null, aggregatedActions, List.of(), null, 0.0, ms, "ERROR",
                        "Stream pipeline execution failed at event #" + i + ": " + e.getMessage());
            }
        }

        // Flatten the first emission's fields onto the envelope so downstream
        // next-node agents can match on the inner state fields directly.
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("agentName", label);
        envelope.put("engine", "streaming");
        envelope.put("matched", !emissions.isEmpty());
        envelope.put("emissionCount", emissions.size());
        envelope.put("emissions", emissions);
        envelope.put("eventsFed", events.size());
        if (!emissions.isEmpty()) {
            // putIfAbsent keeps the fixed envelope keys (agentName, engine, matched, ...) over
            // same-named emission fields. Emissions after the first are visible only under
            // 'emissions'.
            Map<String, Object> first = emissions.get(0);
            for (var e : first.entrySet()) {
                envelope.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        String emittedJson;
        try {
            emittedJson = MAPPER.writeValueAsString(envelope);
        } catch (Exception e) {
            emittedJson = "{}";
        }

        String reasoning = "Streaming pipeline processed " + events.size()
                + " event(s), produced " + emissions.size() + " emission(s)";
        long nodeMs = elapsedMs(startNs);
        // Streaming traces always report confidence 1.0 and an empty toolCalls list.
        return new NodeTrace(label, "agent", "streaming", inputPayload,
                reasoning, aggregatedActions, List.of(), emittedJson, 1.0, nodeMs, "OK", null);
    }

    private List<Map<String, Object>> parseEventList(String inputPayload) {
        if (inputPayload == null || inputPayload.isBlank()) return List.of();
        String trimmed = inputPayload.trim();
        try {
            if (trimmed.startsWith("[")) {
                List<Object> raw = MAPPER.readValue(trimmed,
                        new com.fasterxml.jackson.core.type.TypeReference<List<Object>>() {});
                List<Map<String, Object>> out = new java.util.ArrayList<>(raw.size());
                for (Object o : raw) {
                    // Non-object array elements are dropped, so [1, {"a":2}] yields one event.
                    if (o instanceof Map<?, ?> m) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> cast = (Map<String, Object>) m;
                        out.add(cast);
                    }
                }
                return out;
            }
            if (trimmed.startsWith("{")) {
                Map<String, Object> parsed = MAPPER.readValue(trimmed,
                        new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                // Allow `{ "events": [ ... ] }` shape too.
                Object events = parsed.get("events");
                // If "events" is present but not a list, the whole object becomes the single
                // event.
                if (events instanceof List<?> list) {
                    List<Map<String, Object>> out = new java.util.ArrayList<>(list.size());
                    for (Object o : list) {
                        if (o instanceof Map<?, ?> m) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> cast = (Map<String, Object>) m;
                            out.add(cast);
                        }
                    }
                    return out;
                }
                return List.of(parsed);
            }
        } catch (Exception e) {
            // Unparseable input yields zero events, so the node still ends OK, with no emissions.
            log.debug("Stream dry-run input not parseable as JSON, treating as zero events: {}", e.getMessage());
        }
        return List.of();
    }

    private static long extractTimestamp(Map<String, Object> evt, long fallback) {
        // Keys are tried in this order, and the first parseable value wins. Numbers are taken as
        // epoch milliseconds without scaling, and fractional values are truncated. Strings may
        // hold integer millis or ISO-8601 instant text; other strings fall through to the next
        // key.
        for (String key : new String[]{"timestamp", "timestampMs", "ts", "eventTime", "event_time"}) {
            Object v = evt.get(key);
            if (v instanceof Number n) return n.longValue();
            if (v instanceof String s) {
                try { return Long.parseLong(s.trim()); } catch (Exception ignore) {}
                try { return java.time.Instant.parse(s.trim()).toEpochMilli(); } catch (Exception ignore) {}
            }
        }
        return fallback;
    }

    private static long parseTickMillis(Map<String, Object> cfg) {
        Object v = cfg == null ? null : cfg.get("dryRunTickMs");
        // Values below 1, such as 0 or -5, become 1 ms, so synthetic timestamps keep strictly
        // increasing.
        if (v instanceof Number n) return Math.max(1, n.longValue());
        if (v instanceof String s) {
            try { return Math.max(1, Long.parseLong(s.trim())); } catch (Exception ignore) {}
        }
        return 1000L; // 1s ticks default
    }

    private PulseAgentConfig ephemeralConfig(String label, Map<String, Object> cfg,
                                             String inputTopic, String outputTopic) {
        // Example: label "Classifier" gives the name "dryrun:Classifier". A null label gives
        // "dryrun:agent", while the description still shows 'null'.
        String name = "dryrun:" + (label != null ? label : "agent");
        String engine = asString(cfg.get("engine"));
        String description = "Ephemeral dry-run agent for node '" + label + "'";
        // Forward the entire config so the engine has every field it needs;
        // only the topics are taken out and passed separately.
        Map<String, Object> engineCfg = new LinkedHashMap<>(cfg);
        // Topics are passed as constructor arguments instead, defaulting to "dryrun.input" and
        // "dryrun.output".
        engineCfg.remove("inputTopic");
        engineCfg.remove("outputTopic");
        return new PulseAgentConfig(
                name,
                engine != null ? engine : "rule-based",
                inputTopic != null ? inputTopic : "dryrun.input",
                outputTopic != null ? outputTopic : "dryrun.output",
                description,
                1,
                0.0,
                engineCfg);
    }

    /**
     * Materialises a flat output payload from the engine signal.
     *
     * <p>Input forwarding:
     * <ol>
     *   <li><b>Whitelist set</b> ({@code passThroughFields} non-empty and not
     *       just {@code "*"}): forward ONLY those fields from the input.</li>
     *   <li><b>{@code "*"} as the sole entry, or empty whitelist</b>: forward
     *       the full input minus the reserved envelope keys.</li>
     * </ol>
     *
     * <p>Order of field application:
     * <ol>
     *   <li>parsed input fields (whitelist filtered, or wildcard)</li>
     *   <li>{@code agentName}, {@code reasoning} and {@code confidence}</li>
     *   <li>the first action's parameters (and their {@code data} map),
     *       surfaced flat so next-node agents can match on them directly,
     *       plus the action's {@code reason}</li>
     *   <li>top-level keys of a JSON-object reasoning string</li>
     * </ol>
     */
    private String synthesiseOutput(String label, String reasoning, double confidence,
                                     List<Map<String, Object>> actions, String inputPayload,
                                     List<String> whitelist, String engineType) {
        Map<String, Object> emitted = new LinkedHashMap<>();
        // 1. Whitelist gate — explicit pass-through fields. An empty
        //    whitelist forwards the whole input, as does `*` as the sole entry.
        boolean engineDefaultsToWildcard = true;
        if (inputPayload != null && !inputPayload.isBlank()) {
            String trimmed = inputPayload.trim();
            // Only a JSON object contributes input fields. Arrays, scalars and unparseable text
            // leave just the envelope.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                try {
                    Map<String, Object> parsed = MAPPER.readValue(trimmed,
                            new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                    // User-opt-in wildcard: `*` as the sole entry.
                    boolean explicitWildcard = whitelist.size() == 1 && "*".equals(whitelist.get(0));
                    boolean implicitWildcard = whitelist.isEmpty() && engineDefaultsToWildcard;
                    if (explicitWildcard || implicitWildcard) {
                        // Forward everything except the reserved engine
                        // envelope keys — those are synthesised fresh below.
                        for (var e : parsed.entrySet()) {
                            // Envelope keys are stripped only in wildcard mode. A strict whitelist
                            // naming "reason" forwards it, though later steps may overwrite it.
                            if (isEnvelopeKey(e.getKey())) continue;
                            emitted.put(e.getKey(), e.getValue());
                        }
                    } else {
                        // Strict whitelist — pick only declared fields.
                        for (String k : whitelist) {
                            if (parsed.containsKey(k)) emitted.put(k, parsed.get(k));
                        }
                    }
                } catch (Exception ignored) {
                    // input wasn't JSON — fall through to envelope only
                }
            }
        }

        // 2. Reasoning + confidence envelope.
        emitted.put("agentName", label);
        // These overwrite any same-named fields forwarded from the input.
        emitted.put("reasoning", reasoning);
        emitted.put("confidence", confidence);

        // 3. Action parameters → flat keys, so the emitted state reflects
        //    what THIS node's first action materialised.
        if (!actions.isEmpty()) {
            Map<String, Object> first = actions.get(0);
            Object params = first.get("parameters");
            if (params != null) {
                // The full parameters map is kept under 'action', and its keys are also flattened
                // onto the payload.
                emitted.put("action", params);
                if (params instanceof Map<?, ?> pm) {
                    for (var e : pm.entrySet()) {
                        if (e.getKey() instanceof String ks) {
                            Object newVal = e.getValue();
                            // If the new value looks like documentation
                            // (a prompt description) AND a field with this
                            // name already exists, keep the existing field.
                            if (!emitted.containsKey(ks) || !looksLikePromptDescription(newVal)) {
                                emitted.put(ks, newVal);
                            }
                        }
                    }
                    Object dataObj = pm.get("data");
                    if (dataObj instanceof Map<?, ?> dataMap) {
                        for (var e : dataMap.entrySet()) {
                            if (e.getKey() instanceof String ks) {
                                Object newVal = e.getValue();
                                // 'data' entries are applied after the top-level parameters and
                                // can overwrite them. Example: with input {severity: "high"}, a
                                // data value "≤ 3 words on severity" looks like prompt text, so
                                // "high" is kept.
                                if (!emitted.containsKey(ks) || !looksLikePromptDescription(newVal)) {
                                    emitted.put(ks, newVal);
                                }
                            }
                        }
                    }
                }
            }
            // Surface the action's natural-language `reason` so the next agent can
            // match against it (e.g. conditions like "reason contains 'threat'").
            Object reason = first.get("reason");
            // The action's reason replaces any value forwarded from the input.
            if (reason != null) emitted.put("reason", reason);
        }

        // 4. Structured output from a JSON reasoning string — merge its
        //    top-level keys directly onto the envelope so downstream
        //    match-field rules can fire on them.
        if (reasoning != null && !reasoning.isBlank()) {
            String trimmed = reasoning.trim();
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                try {
                    Map<String, Object> parsed = MAPPER.readValue(trimmed,
                            new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                    // putAll overwrites everything set above, including agentName and confidence.
                    // For example, reasoning '{"confidence":"low"}' replaces the numeric
                    // confidence.
                    emitted.putAll(parsed);
                } catch (Exception ignored) {
                    // reasoning isn't structured JSON — keep the string as-is
                }
            }
        }

        try {
            // Guard against runaway payloads: past 256 KB, fall back to an
            // envelope-only payload rather than ship it downstream.
            String out = MAPPER.writeValueAsString(emitted);
            // The limit counts UTF-16 chars of the JSON, 262,144 of them. The fallback keeps only
            // agentName, reasoning and confidence.
            if (out.length() <= 256 * 1024) return out;
            log.warn("Dry-run payload for node '{}' exceeded 256 KB ({} bytes) — truncating envelope to envelope-only",
                    label, out.length());
            Map<String, Object> minimal = new LinkedHashMap<>();
            minimal.put("agentName", label);
            minimal.put("reasoning", reasoning);
            minimal.put("confidence", confidence);
            return MAPPER.writeValueAsString(minimal);
        } catch (Exception e) {
            log.warn("Failed to serialise dry-run output for node '{}'", label, e);
            // On failure the next node receives the raw reasoning text, or "" when there is none,
            // as its payload.
            return reasoning == null ? "" : reasoning;
        }
    }

    private static List<String> passThroughFields(Map<String, Object> cfg) {
        Object raw = cfg == null ? null : cfg.get("passThroughFields");
        if (raw instanceof List<?> list) {
            List<String> out = new java.util.ArrayList<>(list.size());
            // Non-string and blank entries are dropped. A non-list value gives an empty whitelist,
            // which means wildcard forwarding.
            for (Object o : list) if (o instanceof String s && !s.isBlank()) out.add(s);
            return out;
        }
        return List.of();
    }

    private static long elapsedMs(long startNs) {
        // Integer division truncates to whole milliseconds, so sub-millisecond steps report 0.
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    private static String asString(Object o) {
        // Blank strings count as absent everywhere, so a "  " topic behaves the same as no topic.
        return o instanceof String s && !s.isBlank() ? s : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // A non-map value yields an immutable empty map, so callers can read keys without a null
        // check.
        return o instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Heuristic guard against overwriting an existing emitted value
     * with text that is clearly documentation / a prompt pasted into
     * an action's parameters (e.g. {@code "one entry per named entity,
     * with the exact string as written in the input"}).
     *
     * <p>A conservative signature match is applied: the string contains
     * a prompt-telltale phrase AND is at least 16 chars long. The
     * {@code "<mocked>"} and {@code "<mocked summary>"} sentinels are
     * always treated as such text.
     */
    private static boolean looksLikePromptDescription(Object v) {
        if (!(v instanceof String s)) return false;
        // <mocked> sentinels are synthetic — an existing value always wins over them.
        if (s.equals("<mocked>") || s.equals("<mocked summary>")) return true;
        // Example: "≤ 3 items per row" is 17 chars and contains "≤ ", so it matches. Any string
        // under 16 chars is never treated as prompt text, apart from the two sentinels.
        if (s.length() < 16) return false;
        String lc = s.toLowerCase(java.util.Locale.ROOT);
        return lc.contains(" iff ")
                || lc.startsWith("iff ")
                || lc.contains("one entry")
                || lc.contains("ranked list")
                || lc.contains("≤ ")
                || lc.contains("≥ ")
                || lc.contains("markdown table")
                || lc.contains("verbatim from input");
    }

    /**
     * Engine envelope keys synthesised by the reasoning stack (NOT fields
     * that came from the upstream input). These are never inherited from a
     * previous agent's output, so upstream action metadata doesn't leak
     * into downstream agents.
     */
    private static boolean isEnvelopeKey(String key) {
        if (key == null) return false;
        return switch (key) {
            case "agentId", "agentName", "reasoning", "confidence",
                 "source_event_id", "source_topic", "source_key",
                 "action", "reason" -> true;
            default -> false;
        };
    }

}
