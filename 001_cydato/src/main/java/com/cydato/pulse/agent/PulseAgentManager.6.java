package com.cydato.pulse.agent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.reasoning.mcp.McpReasoningEngine;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.StreamAgentLoader;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.WindowEngine;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.operators.AsyncIOOperator;
import com.cydato.agent.stream.operators.IdempotencyGuard;
import com.cydato.agent.stream.state.ReplicatedStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateConflictResolver;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.agent.stream.state.StateReplicationPublisher;
import com.cydato.agent.stream.state.VectorClockResolver;
import com.cydato.agent.stream.state.VectorClockState;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.state.HistoryCapturingStateBackend;
import com.cydato.pulse.dataplane.state.StateBackendFactory;
import com.cydato.pulse.dataplane.state.StateHistoryStore;
import com.cydato.pulse.dataplane.state.StateReplicationConsumerFactory;
import com.cydato.pulse.dataplane.state.StateReplicationPublisherFactory;
import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.streaming.StreamingConfig;
import com.cydato.pulse.streaming.StreamingConfigStore;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Pulse agents: among other things, builds the reasoning engine
 * (LLM, rule-based, MCP, streaming or echo) for each agent configuration.
 */
public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);

    /**
     * Shared by the timer callbacks of every streaming agent. Unknown properties are ignored on
     * read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseEventBus eventBus;
    private final PulseConfig config;

    /**
     * Optional host-provided hook that constructs the {@link LlmClient}
     * used by LLM-engine agents. When set and returning non-null, the
     * manager wraps it in {@link LlmReasoningEngine} instead of using the
     * default HTTP client.
     */
    @FunctionalInterface
    public interface LlmClientFactory {
        /**
         * Build an {@link LlmClient} for an agent.
         *
         * @param provider provider id resolved for the agent
         * @param model    model name resolved for the agent
         * @param apiKey   API key resolved for the agent (may be null)
         * @param timeout  request timeout
         * @return configured {@link LlmClient}, or null to let the manager use the default
         */
        LlmClient create(String provider, String model, String apiKey, Duration timeout);
    }

    /** State store handed to the stream agent loader for streaming agents. */
    private final AgentStateStore streamingStateStore = new InMemoryStateStore();

    /** Per-agent watermark tracker for event-time window triggering. */
    private final ConcurrentHashMap<String, WindowEngine.WatermarkTracker> streamingWatermarks =
            new ConcurrentHashMap<>();

    /** Per-agent bounded-out-of-orderness watermark generator. */
    private final ConcurrentHashMap<String, WindowEngine.WatermarkGenerator> streamingWatermarkGenerators =
            new ConcurrentHashMap<>();

    /**
     * Optional embedded MCP server. When set, it is used to check that the
     * tool an MCP-engine agent references is installed on this node.
     */
    private volatile EmbeddedMcpServer mcpServer;

    /**
     * Optional state-history store. When set, each streaming agent's state
     * backend is wrapped in a {@link HistoryCapturingStateBackend}.
     */
    private volatile StateHistoryStore stateHistoryStore;

    /** Gateway used by MCP-engine agents to call tools. */
    private volatile ToolGateway toolGateway;

    /** Optional registry that records per-agent state backend wiring for diagnostics. */
    private volatile StreamingStateBackendRegistry stateBackendRegistry;

    /**
     * Replication consumers spawned per-agent so that each local pipeline
     * observes remote nodes' mutations. Keyed by agent name so a re-wire
     * can close the prior consumer.
     */
    private final ConcurrentHashMap<String, StateReplicationConsumer> replicationConsumers =
            new ConcurrentHashMap<>();

    /**
     * CDC sources opened by this manager, keyed by agent name. Each entry
     * is a list because a single agent might own multiple sources.
     */
    private final ConcurrentHashMap<String, List<CdcStreamSource>> cdcSourcesByAgent =
            new ConcurrentHashMap<>();

    /** Optional data-plane transport used when opening CDC sources. */
    private volatile DataPlaneTransport dataPlaneTransport;

    /**
     * Optional streaming-config store. When wired, each agent's persisted
     * {@link StreamingConfig} is looked up at backend-creation time (in the
     * {@code backendProvider} lambda below) and its {@code hotBudgetMb}
     * overrides the default hot budget.
     */
    private volatile StreamingConfigStore streamingConfigStore;

    /** Origin node id stamped on replication records this instance emits. */
    private volatile String replicationOriginNodeId;

    /** Idempotency guard shared by streaming agents' async-IO operators. */
    private volatile IdempotencyGuard publishIdempotencyGuard;

    /** Dead-letter store used by streaming agents. */
    private volatile JdbcDeadLetterStore deadLetterStore;

    /** Optional host-provided factory for building per-agent
     *  {@link LlmClient}s. See {@link LlmClientFactory}. */
    private volatile LlmClientFactory llmClientFactory;

    /**
     * Builds the reasoning engine for one agent from its engine field, compared
     * case-insensitively. A null or unrecognised engine ends up on the echo engine. A streaming
     * build that throws is caught and also falls back to echo. In the LLM and rule-based branches,
     * a non-numeric temperature, maxTokens or priority throws ClassCastException out of this
     * method.
     */
    private ReasoningEngine createEngine(PulseAgentConfig agentConfig) {
        String engineType = agentConfig.engine();

        if ("llm".equalsIgnoreCase(engineType)) {
            // Defaults come from PulseConfig; per-agent config values override them.
            String provider = config.getLlmProvider();
            String model = config.getLlmModel();
            String apiKey = config.getLlmApiKey();

            Map<String, Object> agentCfg = agentConfig.config();
            if (agentCfg.containsKey("provider")) {
                String ap = String.valueOf(agentCfg.get("provider"));
                // A per-agent provider of "echo" is ignored here, so the PulseConfig default
                // provider stays in force rather than switching the agent to echo.
                if (ap != null && !ap.isBlank() && !"echo".equalsIgnoreCase(ap)) provider = ap;
            }
            if (agentCfg.containsKey("model")) {
                String am = String.valueOf(agentCfg.get("model"));
                if (am != null && !am.isBlank()) model = am;
            }
            if (agentCfg.containsKey("apiKey")) {
                // Unlike provider and model, any present apiKey replaces the default, even a blank
                // one.
                apiKey = String.valueOf(agentCfg.get("apiKey"));
            }

            double temperature = 0.7;
            int maxTokens = 4096;
            if (agentCfg.containsKey("temperature")) {
                // The value must be a Number. An int such as 1 is accepted and becomes 1.0.
                temperature = ((Number) agentCfg.get("temperature")).doubleValue();
            }
            if (agentCfg.containsKey("maxTokens")) {
                maxTokens = ((Number) agentCfg.get("maxTokens")).intValue();
            }

            // ollama gets a 5 minute request timeout; other providers keep 60s.
            Duration timeout = "ollama".equalsIgnoreCase(provider == null ? "" : provider)
                    ? Duration.ofSeconds(300)
                    : Duration.ofSeconds(60);

            // A host-provided factory takes precedence. Falls back to the
            // default client when no factory is registered, it returns null,
            // or it throws.
            LlmClientFactory factory = this.llmClientFactory;
            if (factory != null) {
                try {
                    // The factory runs before the echo check below, so it also sees a blank or
                    // "echo" provider. A non-null client it returns is used even then.
                    LlmClient injected = factory.create(provider, model, apiKey, timeout);
                    if (injected != null) {
                        // A blank or null model is reported to the engine as "mock-model" on this
                        // path only; the default HTTP path passes the model unchanged.
                        return new LlmReasoningEngine(injected,
                                model != null && !model.isBlank() ? model : "mock-model",
                                temperature, maxTokens);
                    }
                } catch (Exception e) {
                    // Only the message is logged. Execution continues to the echo check and the
                    // default HTTP client.
                    log.warn("Custom LlmClientFactory threw — falling back to default engine: {}", e.getMessage());
                }
            }

            // Only hit the network when a real provider has been selected.
            // "echo" / blank uses the echo engine (no API calls).
            if (provider == null || "echo".equalsIgnoreCase(provider) || provider.isBlank()) {
                return createEchoEngine();
            }

            LlmClient client = new HttpLlmClient(provider, apiKey, null, timeout);
            return new LlmReasoningEngine(client, model, temperature, maxTokens);
        }

        if ("streaming".equalsIgnoreCase(engineType) || "stream".equalsIgnoreCase(engineType)) {
            // Build a stream pipeline from the agent config.
            try {
                // A fresh engine per build, so the existing-backend lookup in backendProvider only
                // sees backends registered during this build.
                StreamReasoningEngine streamEngine = new StreamReasoningEngine();

                // Factories for the per-agent state backend and its replication
                // publisher/consumer, loaded once per pipeline build.
                final StateBackendFactory backendFactory = StateBackendFactory.load();
                final StateReplicationPublisherFactory publisherFactory =
                        StateReplicationPublisherFactory.load();
                final StateReplicationConsumerFactory consumerFactory =
                        StateReplicationConsumerFactory.load();
                // The registry, config store and origin id are captured once here. Setter changes
                // after this point do not reach this pipeline. The history store, by contrast, is
                // read each time the lambda runs.
                final StreamingStateBackendRegistry diagnosticsRegistry = stateBackendRegistry;
                final StreamingConfigStore configStore = streamingConfigStore;
                final String originNodeId = replicationOriginNodeId();

                Function<String, StateBackend> backendProvider = agentNm -> {
                    // Returning the registered backend keeps repeat requests for the same agent
                    // name from creating a second backend, publisher and consumer.
                    StateBackend existing = streamEngine.getStateBackend(agentNm);
                    if (existing != null) {
                        return existing;
                    }
                    // Per-agent tuning from the persisted StreamingConfig, if
                    // any — a positive hotBudgetMb overrides the 64 MB default
                    // for this agent only.
                    long hotBudgetBytes = 64L * 1024L * 1024L;
                    if (configStore != null) {
                        // The org is the one current on the thread that first requests the
                        // backend, not necessarily the org at build time.
                        String orgId = OrgContext.currentOrDefault();
                        Optional<StreamingConfig> cfg = configStore.find(orgId, agentNm);
                        if (cfg.isPresent()) {
                            long mb = cfg.get().hotBudgetMb();
                            if (mb > 0) {
                                // For example, hotBudgetMb=256 gives 268,435,456 bytes. A zero,
                                // negative or absent value keeps the 64 MB default of 67,108,864
                                // bytes.
                                hotBudgetBytes = mb * 1024L * 1024L;
                            }
                        }
                    }
                    // Wrap the configured backend with replication so
                    // mutations are published to peers; the consumer spawned
                    // below applies peers' mutations to the local backend.
                    StateBackend localBackend = backendFactory.create(agentNm, hotBudgetBytes);
                    StateReplicationPublisher publisher = publisherFactory.create(agentNm, originNodeId);
                    ReplicatedStateBackend wrapped =
                            new ReplicatedStateBackend(localBackend, publisher, agentNm, originNodeId);
                    // Concurrent writers are resolved via vector clocks.
                    VectorClockState vcState = new VectorClockState(originNodeId);
                    // The same resolver instance goes to the wrapper and the consumer, so local
                    // writes and remote applies consult one vector-clock state.
                    StateConflictResolver conflictResolver = new VectorClockResolver(vcState);
                    wrapped.setConflictResolver(conflictResolver);
                    // History capture wraps the replicated backend when a
                    // history store is configured.
                    StateBackend historyWrapped =
                            stateHistoryStore != null
                                    ? new HistoryCapturingStateBackend(
                                            wrapped, stateHistoryStore,
                                            OrgContext.currentOrDefault(), agentNm)
                                    : wrapped;
                    // Registered before the consumer is built, so the history-wrapped backend is
                    // what later lookups return.
                    streamEngine.registerStateBackend(agentNm, historyWrapped);
                    StateReplicationConsumer consumer =
                            consumerFactory.create(agentNm, originNodeId, localBackend);
                    consumer.setConflictResolver(conflictResolver);
                    // Replay bootstrap history before live consumption starts.
                    long replayed = consumer.replayFromBootstrap();
                    if (replayed > 0) {
                        log.info("Replayed {} replication records for agent {} before live consumption",
                                replayed, agentNm);
                    }
                    consumer.start();
                    ConcurrentHashMap<String, StateReplicationConsumer> consumers = replicationConsumers;
                    // The manager-wide map outlives this engine, so a re-wire of the same agent
                    // replaces and closes the consumer from the earlier build.
                    StateReplicationConsumer prev = consumers.put(agentNm, consumer);
                    if (prev != null) {
                        try { prev.close(); } catch (RuntimeException ignored) { /* best-effort close */ }
                    }
                    // Publish wiring metadata for diagnostics.
                    if (diagnosticsRegistry != null) {
                        // Diagnostics receive the replicated backend, not the history wrapper.
                        diagnosticsRegistry.register(agentNm, wrapped,
                                backendFactory.implementationTag(), consumer);
                    }
                    return historyWrapped;
                };

                StreamAgentLoader loader = new StreamAgentLoader(streamingStateStore, backendProvider);
                // Events rejected as late are published to the topic the
                // loader supplies, keyed by event key (or id when no key).
                loader.withLateEventSink((lateEventTopic, lateEvent, reason) -> {
                    byte[] raw = lateEvent.payloadDirect();
                    // A null or empty payload is published as "{}".
                    String payload = raw == null || raw.length == 0
                            ? "{}" : new String(raw, StandardCharsets.UTF_8);
                    String key = lateEvent.getKey() != null ? lateEvent.getKey() : lateEvent.getId();
                    eventBus.publish(lateEventTopic, key, payload);
                });
                // Wire the LLM invoker for stream operators, if one is available.
                AsyncIOOperator.LlmInvoker streamLlm = buildStreamingLlmInvoker(agentConfig);
                if (streamLlm != null) {
                    loader.withLlmInvoker(streamLlm);
                }
                // Wire the MCP invoker so stream pipelines can dispatch tool calls.
                AsyncIOOperator.McpInvoker streamMcp = buildStreamingMcpInvoker(agentConfig);
                if (streamMcp != null) {
                    loader.withMcpInvoker(streamMcp);
                    // The shared idempotency guard and the dead-letter sink are wired only when an
                    // MCP invoker exists.
                    loader.withIdempotencyGuard(publishIdempotencyGuard());
                    // Failed records go to the dead-letter store, scoped to the
                    // org current at build time and the agent's input topic.
                    String dlqOrg = OrgContext.currentOrDefault();
                    String dlqTopic = agentConfig.inputTopic();
                    JdbcDeadLetterStore dlqStore = deadLetterStore();
                    loader.withDeadLetterSink(record -> dlqStore.save(dlqOrg, dlqTopic, record));
                }
                // Wire the ML inference invoker.
                AsyncIOOperator.MlPredictor streamMl = buildStreamingMlPredictor(agentConfig);
                if (streamMl != null) {
                    loader.withMlPredictor(streamMl);
                }
                // Wire the ML training invoker.
                AsyncIOOperator.MlTrainer streamMlTrain = buildStreamingMlTrainer(agentConfig);
                if (streamMlTrain != null) {
                    loader.withMlTrainer(streamMlTrain);
                }
                // Wire the WASM runner.
                AsyncIOOperator.WasmRunner streamWasm = buildStreamingWasmRunner(agentConfig);
                if (streamWasm != null) {
                    loader.withWasmRunner(streamWasm);
                }
                // Close CDC sources from a prior wire of the same agent, then
                // open and register the configured ones.
                closeCdcSources(agentConfig.name());
                List<CdcStreamSource> openedCdc = CdcSourceWiring.register(
                        dataPlaneTransport, loader::registerCdcSource,
                        agentConfig.name(), agentConfig.config());
                if (!openedCdc.isEmpty()) {
                    cdcSourcesByAgent.put(agentConfig.name(), openedCdc);
                }
                StreamAgentLoader.StreamPipelineConfig streamCfg =
                        loader.loadStreamConfig(agentConfig.config());
                StreamOperators.StreamPipeline pipeline =
                        loader.buildPipeline(streamCfg, agentConfig.name());
                streamEngine.registerPipeline(agentConfig.name(), pipeline,
                        agentConfig.outputTopic(), agentConfig.inputTopic());

                // Wire event-time path by default. Opt-out via config.eventTime=false.
                Object eventTimeFlag = agentConfig.config().get("eventTime");
                // Only an explicit Boolean false disables event time. An absent key, or a string
                // such as "false", leaves it on.
                boolean useEventTime = !(eventTimeFlag instanceof Boolean b) || b;
                if (useEventTime) {
                    // One tracker is shared by all window operators of this agent.
                    WindowEngine.WatermarkTracker tracker = new WindowEngine.WatermarkTracker();
                    for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                        if (op instanceof StreamOperators.WindowOperator wo) {
                            wo.engine().enableEventTime(tracker);
                        }
                    }
                    streamingWatermarks.put(agentConfig.name(), tracker);
                    // Watermark generator with the configured out-of-orderness
                    // bound (config.maxOutOfOrdernessMs, default 0, never negative).
                    long oooMs = agentConfig.config().get("maxOutOfOrdernessMs") instanceof Number n
                            ? Math.max(0, n.longValue()) : 0L;
                    // The generator is created only when event time is on, so agents with
                    // eventTime=false have neither a tracker nor a generator.
                    streamingWatermarkGenerators.put(agentConfig.name(),
                            new WindowEngine.BoundedOutOfOrdernessGenerator(
                                    Duration.ofMillis(oooMs), agentConfig.name()));
                }

                // When a window fires, publish the aggregated result to the
                // agent's declared output topic.
                String agentName = agentConfig.name();
                String outputTopic = agentConfig.outputTopic();
                String agentKeyForLog = "agent:" + agentName;
                for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                    if (op instanceof StreamOperators.WindowOperator wo) {
                        // Installed on every window operator whether or not event time is enabled.
                        wo.engine().setTimerCallback(result -> {
                            try {
                                Map<String, Object> payload = new LinkedHashMap<>();
                                payload.put("windowStart", result.windowStart());
                                payload.put("windowEnd", result.windowEnd());
                                payload.put("key", result.key());
                                payload.put("eventCount", result.eventCount());
                                if (result.aggregatedState() != null) {
                                    // Aggregated keys are added after the fixed fields, so a key
                                    // named windowStart, windowEnd, key or eventCount overwrites
                                    // them.
                                    payload.putAll(result.aggregatedState());
                                }
                                String payloadJson = MAPPER.writeValueAsString(payload);
                                Map<String, Object> data = new LinkedHashMap<>();
                                data.put("event_id", UUID.randomUUID().toString());
                                data.put("event_type", "window_result");
                                data.put("event_key", result.key());
                                // The window end stands in as the event timestamp of the result.
                                data.put("timestamp", result.windowEnd());
                                data.put("payload", payloadJson);
                                data.put("headers", Map.of());
                                Map<String, Object> emit = new LinkedHashMap<>();
                                // Payload keys are copied first. The fixed keys set afterwards
                                // (event_type, data, agentName and so on) win on any clash.
                                emit.putAll(payload);
                                emit.put("event_type", "window_result");
                                emit.put("data", data);
                                emit.put("agentName", agentName);
                                emit.put("reasoning", "");
                                emit.put("confidence", 1.0);
                                emit.put("source_topic", agentConfig.inputTopic());
                                emit.put("reason", "Stream pipeline output (timer-fired)");
                                String emitJson = MAPPER.writeValueAsString(emit);
                                // A false return means the publish was refused as a self-loop. The
                                // result is dropped and only logged at debug.
                                if (!publishIfNotSelfLoop(outputTopic, agentKeyForLog, emitJson, agentConfig, null)) {
                                    log.debug("Timer-fired window for agent '{}' would self-loop on topic '{}' — dropped.",
                                            agentName, outputTopic);
                                }
                            } catch (Exception e) {
                                log.warn("Failed to publish timer-fired window result for agent '{}': {}",
                                        agentName, e.getMessage(), e);
                            }
                        });
                    }
                }
                // Process operators in the PROCESSING-time domain publish
                // their timer-fired events to the agent's output topic the
                // same way.
                for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                    // Only processing-time process operators get a callback here. Event-time
                    // process operators are left without one.
                    if (op instanceof StreamOperators.ProcessOperator po
                            && po.domain() == StreamOperators.ProcessOperator.TimerDomain.PROCESSING) {
                        po.setTimerCallback(fired -> {
                            try {
                                Map<String, Object> payload;
                                // A non-empty payload must parse as a JSON object. A parse failure
                                // is caught below and the fired event is dropped with a warning.
                                if (fired.payloadLength() > 0) {
                                    payload = MAPPER.readValue(
                                            new String(fired.payloadDirect(), StandardCharsets.UTF_8),
                                            Map.class);
                                } else {
                                    payload = new LinkedHashMap<>();
                                }
                                Map<String, Object> data = new LinkedHashMap<>();
                                data.put("event_id", UUID.randomUUID().toString());
                                data.put("event_type", fired.getType());
                                data.put("event_key", fired.getKey());
                                data.put("timestamp", fired.getTimestampEpochMillis());
                                // The payload is re-serialised, so the embedded string is the
                                // parsed map, not the original bytes.
                                data.put("payload", MAPPER.writeValueAsString(payload));
                                data.put("headers", Map.of());
                                Map<String, Object> emit = new LinkedHashMap<>();
                                emit.putAll(payload);
                                emit.put("event_type", fired.getType());
                                emit.put("data", data);
                                emit.put("agentName", agentName);
                                emit.put("reasoning", "");
                                emit.put("confidence", 1.0);
                                emit.put("source_topic", agentConfig.inputTopic());
                                emit.put("reason", "Stream pipeline output (process-timer fired)");
                                String emitJson = MAPPER.writeValueAsString(emit);
                                if (!publishIfNotSelfLoop(outputTopic, agentKeyForLog, emitJson, agentConfig, null)) {
                                    log.debug("process-timer fire for agent '{}' would self-loop on topic '{}' — dropped.",
                                            agentName, outputTopic);
                                }
                            } catch (Exception e) {
                                log.warn("Failed to publish process-timer result for agent '{}': {}",
                                        agentName, e.getMessage(), e);
                            }
                        });
                    }
                }
                log.info("Wired streaming reasoning engine for agent '{}': {} operator(s), {} pattern(s), eventTime={}",
                        agentConfig.name(),
                        streamCfg.operators().size(),
                        streamCfg.patterns().size(),
                        useEventTime);
                return streamEngine;
            } catch (Exception e) {
                log.warn("Failed to build stream pipeline for agent '{}' (operators={}, patterns={}): {} — falling back to echo",
                        agentConfig.name(),
                        agentConfig.config().get("operators"),
                        agentConfig.config().get("patterns"),
                        e.getMessage());
                return createEchoEngine();
            }
        }

        if ("rule-based".equalsIgnoreCase(engineType)) {
            RuleBasedReasoningEngine ruleEngine = new RuleBasedReasoningEngine();
            ruleEngine.setDefaultTarget(agentConfig.name(), agentConfig.outputTopic());

            // Load rules from agent config's "rules" list
            Map<String, Object> agentCfg = agentConfig.config();
            Object rulesObj = agentCfg.get("rules");
            if (rulesObj instanceof List<?> rulesList) {
                for (Object ruleObj : rulesList) {
                    if (ruleObj instanceof Map<?, ?> rawMap) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> ruleMap = (Map<String, Object>) rawMap;
                        // A rule with no condition gets the condition string "true".
                        String condition = String.valueOf(ruleMap.getOrDefault("condition", "true"));
                        int priority = ruleMap.containsKey("priority")
                                ? ((Number) ruleMap.get("priority")).intValue() : 0;
                        // The label is passed only for multi-action rules. Single-action rules
                        // ignore it.
                        String label = ruleMap.containsKey("label") ? String.valueOf(ruleMap.get("label")) : null;

                        // If the rule has a multi-action "actions" list, use it
                        if (ruleMap.containsKey("actions") && ruleMap.get("actions") instanceof List<?> actionsList) {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> actions = (List<Map<String, Object>>) actionsList;
                            // Rule-level `target` acts as default for actions without
                            // a non-blank target of their own.
                            Object ruleTarget = ruleMap.get("target");
                            // The rule target is trimmed before use. An action's own non-blank
                            // target is kept exactly as written.
                            if (ruleTarget instanceof String rt && !rt.isBlank()) {
                                List<Map<String, Object>> merged = new ArrayList<>(actions.size());
                                for (Map<String, Object> actionEntry : actions) {
                                    if (actionEntry.containsKey("target")
                                            && actionEntry.get("target") instanceof String s
                                            && !s.isBlank()) {
                                        merged.add(actionEntry);
                                    } else {
                                        // Actions are copied before the target is added, so the
                                        // agent's config map is left unchanged.
                                        Map<String, Object> copy = new LinkedHashMap<>(actionEntry);
                                        copy.put("target", rt.trim());
                                        merged.add(copy);
                                    }
                                }
                                actions = merged;
                            }
                            ruleEngine.addMultiActionRule(agentConfig.name(), condition, actions, label, priority);
                        } else {
                            // Single-action rule
                            String action = String.valueOf(ruleMap.getOrDefault("action", "emit"));
                            // When absent, the target defaults to the agent's output topic.
                            String target = String.valueOf(ruleMap.getOrDefault("target", agentConfig.outputTopic()));
                            ruleEngine.addJsonRule(agentConfig.name(), condition, action, target, priority);
                        }
                    }
                }
            }

            // Store stopOnFirstMatch config
            if (Boolean.TRUE.equals(agentCfg.get("stopOnFirstMatch"))) {
                ruleEngine.setStopOnFirstMatch(agentConfig.name(), true);
            }

            return ruleEngine;
        }

        if ("mcp".equalsIgnoreCase(engineType)) {
            // An MCP agent is only wired when it names a tool, a ToolGateway
            // is set and (if an embedded server is known) the tool is
            // installed; otherwise it falls back to echo with a warning.
            Map<String, Object> agentCfg = agentConfig.config();
            // config.mcpTool wins. Otherwise the first element of config.mcpTools is used.
            String mcpToolName = firstNonBlank(
                    agentCfg.get("mcpTool"),
                    firstElement(agentCfg.get("mcpTools")));

            if (mcpToolName == null) {
                log.warn("Agent '{}' is mcp-engine but has no mcpTool configured — "
                                + "falling back to echo until the operator sets config.mcpTool "
                                + "or config.mcpTools to a tool installed on the MCP server.",
                        agentConfig.name());
                return createEchoEngine();
            }
            if (toolGateway == null) {
                log.warn("Agent '{}' is mcp-engine but no ToolGateway is wired on this "
                                + "PulseAgentManager (call setToolGateway() from the application bootstrap) — falling back to echo.",
                        agentConfig.name());
                return createEchoEngine();
            }
            // With no embedded server set, the install check is skipped and any named tool is
            // accepted.
            if (mcpServer != null && !mcpServer.hasTool(mcpToolName)) {
                log.warn("Agent '{}' references mcp tool '{}' which is not installed "
                                + "on the embedded MCP server — falling back to echo. "
                                + "Install the providing plugin or fix the agent's config.mcpTool value.",
                        agentConfig.name(), mcpToolName);
                return createEchoEngine();
            }

            // Defaults to 30 seconds. Fractional values are truncated, so 2.9 becomes 2.
            Duration mcpTimeout = Duration.ofSeconds(
                    agentCfg.get("mcpTimeoutSeconds") instanceof Number n ? n.intValue() : 30);
            log.info("Wiring MCP reasoning engine for agent '{}' on tool '{}' (timeout={}s)",
                    agentConfig.name(), mcpToolName, mcpTimeout.toSeconds());
            return new McpReasoningEngine(toolGateway, mcpToolName, agentConfig.name(), mcpTimeout);
        }

        // Lower-cased with Locale.ROOT so the set lookup does not depend on the default locale.
        if (engineType != null
                && KNOWN_CONNECTOR_SUBTYPES.contains(engineType.toLowerCase(Locale.ROOT))) {
            // A connector subType in the engine slot is treated as rule-based
            // rather than falling through to echo.
            log.warn("Agent '{}' carries connector subType '{}' as its engine — "
                            + "treating as rule-based to avoid Echo: fall-through. "
                            + "The reverse-reconciler should normally have rewritten this; "
                            + "the agent's persisted config may need a manual repair.",
                    agentConfig.name(), engineType);
            RuleBasedReasoningEngine ruleEngine = new RuleBasedReasoningEngine();
            // A connector subtype gets a rule-based engine with no rules, only the default target.
            ruleEngine.setDefaultTarget(agentConfig.name(), agentConfig.outputTopic());
            return ruleEngine;
        }

        // A null engine reaches here, since equalsIgnoreCase(null) is false for every branch
        // above.
        log.info("Using echo engine for agent type: {}", engineType);
        return createEchoEngine();
    }

}
