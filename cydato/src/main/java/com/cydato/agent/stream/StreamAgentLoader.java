package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.bandit.ContextualBandit;
import com.cydato.agent.reasoning.ConditionEvaluator;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.dlq.LateEventSink;
import com.cydato.agent.stream.operators.AsyncIOOperator;
import com.cydato.agent.stream.operators.BroadcastJoinOperator;
import com.cydato.agent.stream.operators.BroadcastRefreshSource;
import com.cydato.agent.stream.operators.DeadLetterSink;
import com.cydato.agent.stream.operators.IdempotencyGuard;
import com.cydato.agent.stream.operators.StreamTableCDCJoin;
import com.cydato.agent.stream.state.InMemoryStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.triggers.ComposedTrigger;
import com.cydato.agent.stream.triggers.CountTrigger;
import com.cydato.agent.stream.triggers.EarlyTrigger;
import com.cydato.agent.stream.triggers.LateTrigger;
import com.cydato.agent.stream.triggers.OnTimeTrigger;
import com.cydato.agent.stream.triggers.WindowTrigger;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads streaming agent configurations (YAML) and builds stream operator pipelines.
 *
 * <p>Parses the following YAML form:
 * <pre>
 * streaming:
 *   operators:
 *     - type: filter
 *       condition: "eq(event_type, 'OrderPlaced')"
 *     - type: keyBy
 *       field: orderId
 *     - type: window
 *       spec: "tumbling:5m"
 *       aggregations:
 *         count: count
 *         revenue: "sum:amount"
 *   patterns:
 *     - name: abandoned-cart
 *       sequence:
 *         - match: "eq(event_type, 'ItemAdded')"
 *         - match: "eq(event_type, 'PurchaseCompleted')"
 *           follow: notFollowedBy
 *       within: "30m"
 *   state:
 *     changelog: orders-changelog-topic
 * </pre>
 */
public final class StreamAgentLoader {

    private static final Logger log = LoggerFactory.getLogger(StreamAgentLoader.class);

    private final AgentStateStore stateStore;
    private final java.util.function.Function<String, StateBackend> stateBackendProvider;

    /** Registered CDC sources keyed by source id (operator YAML `source`). */
    private final java.util.Map<String, CdcStreamSource> cdcSources = new java.util.concurrent.ConcurrentHashMap<>();

    /** Registered state backends keyed by backend id (operator YAML `stateBackend`). */
    private final java.util.Map<String, StateBackend> stateBackends = new java.util.concurrent.ConcurrentHashMap<>();

    /** Optional runtime LLM provider — null unless the host wires it via {@link #withLlmInvoker}. */
    private AsyncIOOperator.LlmInvoker llmInvoker;

    /**
     * Optional MCP runtime — null unless the host wires it via {@link #withMcpInvoker}. Backs
     * the {@code mcp_call} and {@code publish} streaming operators (Model Context Protocol).
     */
    private AsyncIOOperator.McpInvoker mcpInvoker;

    /** Optional ML predictor — null unless the host wires it via {@link #withMlPredictor}. */
    private AsyncIOOperator.MlPredictor mlPredictor;

    /** Optional ML trainer — null unless the host wires it via {@link #withMlTrainer}. */
    private AsyncIOOperator.MlTrainer mlTrainer;

    /** Optional WASM runner — null unless the host wires it via {@link #withWasmRunner}. */
    private AsyncIOOperator.WasmRunner wasmRunner;

    /** Optional idempotency guard applied to side-effecting operators — null unless wired. */
    private IdempotencyGuard idempotencyGuard;

    /** Optional dead-letter sink applied to side-effecting operators — null unless wired. */
    private DeadLetterSink deadLetterSink;

    /** Optional late-event sink — when wired AND late-DLQ is enabled, late events route here. */
    private LateEventSink lateEventSink;

    public StreamAgentLoader(AgentStateStore stateStore) {
        // Without a provider, broadcastJoin operators cannot be built and window recovery stays
        // off.
        this(stateStore, null);
    }

    public StreamAgentLoader(AgentStateStore stateStore,
                              java.util.function.Function<String, StateBackend> stateBackendProvider) {
        this.stateStore = Objects.requireNonNull(stateStore);
        this.stateBackendProvider = stateBackendProvider;
    }

    /** Wires the runtime LLM provider used by {@code map_llm} / {@code extract} operators. */
    public StreamAgentLoader withLlmInvoker(AsyncIOOperator.LlmInvoker invoker) {
        // Each builder passes the field's current value, so only operators built after this call
        // use the new invoker.
        this.llmInvoker = invoker;
        return this;
    }

    /** Wires an idempotency guard consulted by {@code mcp_call} / {@code publish} operators. */
    public StreamAgentLoader withIdempotencyGuard(IdempotencyGuard guard) {
        this.idempotencyGuard = guard;
        return this;
    }

    /** Wires a dead-letter sink handed to {@code publish} operators. */
    public StreamAgentLoader withDeadLetterSink(DeadLetterSink sink) {
        this.deadLetterSink = sink;
        return this;
    }

    /** Wires the runtime MCP invoker used by {@code mcp_call} / {@code publish} operators. */
    public StreamAgentLoader withMcpInvoker(AsyncIOOperator.McpInvoker invoker) {
        this.mcpInvoker = invoker;
        return this;
    }

    /** Wires a late-event sink consulted by {@code window} operators when late-event DLQ is on. */
    public StreamAgentLoader withLateEventSink(LateEventSink sink) {
        this.lateEventSink = sink;
        return this;
    }

    /** Wires the runtime ML predictor used by {@code ml_predict} operators. */
    public StreamAgentLoader withMlPredictor(AsyncIOOperator.MlPredictor predictor) {
        this.mlPredictor = predictor;
        return this;
    }

    /** Wires the runtime ML trainer used by {@code ml_train} operators. */
    public StreamAgentLoader withMlTrainer(AsyncIOOperator.MlTrainer trainer) {
        this.mlTrainer = trainer;
        return this;
    }

    /** Wires the runtime WASM runner used by {@code wasm} operators. */
    public StreamAgentLoader withWasmRunner(AsyncIOOperator.WasmRunner runner) {
        this.wasmRunner = runner;
        return this;
    }

    /**
     * Registers a {@link CdcStreamSource} for reference by {@code cdcJoin} operators
     * via the YAML {@code source} field.
     */
    public StreamAgentLoader registerCdcSource(String id, CdcStreamSource source) {
        // Registering an existing id replaces the earlier source. Operators that were already
        // built keep the source they were given.
        cdcSources.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(source, "source"));
        return this;
    }

    /**
     * Registers a {@link StateBackend} for reference by {@code cdcJoin} operators
     * via the YAML {@code stateBackend} field. The same backend id may be shared
     * across multiple CDC joins.
     */
    public StreamAgentLoader registerStateBackend(String id, StateBackend backend) {
        stateBackends.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(backend, "backend"));
        return this;
    }

    /** Returns the registered CDC source for the given id, or {@code null} if unknown. */
    public CdcStreamSource getCdcSource(String id) {
        // ConcurrentHashMap rejects null keys, so a null id throws NullPointerException instead of
        // returning null.
        return cdcSources.get(id);
    }

    /** Returns the registered state backend for the given id, or {@code null} if unknown. */
    public StateBackend getStateBackend(String id) {
        return stateBackends.get(id);
    }

    /**
     * Parses the streaming section of an agent YAML config.
     */
    public StreamPipelineConfig loadStreamConfig(Map<String, Object> yaml) {
        Objects.requireNonNull(yaml, "yaml");

        // A missing or non-list section becomes an empty list, so a config with no operators still
        // loads.
        List<Map<String, Object>> operatorConfigs = getList(yaml, "operators");
        List<Map<String, Object>> patternConfigs = getList(yaml, "patterns");

        Map<String, Object> stateConfig = getMap(yaml, "state");
        String changelog = null;
        if (stateConfig != null) {
            // A non-string changelog value fails here with a ClassCastException.
            changelog = (String) stateConfig.get("changelog");
        }

        // Optional per-agent pipeline parallelism.
        // Accepts a number or a numeric string; anything < 1 is ignored (treated as unset).
        Integer parallelism = null;
        Object parRaw = yaml.get("parallelism");
        // intValue truncates, so 2.9 becomes 2 and 0.5 becomes 0. A result of 0 is then ignored.
        if (parRaw instanceof Number n) {
            int p = n.intValue();
            if (p >= 1) parallelism = p;
        } else if (parRaw instanceof String s && !s.isBlank()) {
            try {
                // Surrounding whitespace is tolerated, so " 4 " reads as 4.
                int p = Integer.parseInt(s.trim());
                if (p >= 1) parallelism = p;
            } catch (NumberFormatException ignored) {
                log.warn("Ignoring non-numeric 'parallelism' value: {}", s);
            }
        }

        return new StreamPipelineConfig(operatorConfigs, patternConfigs, changelog, parallelism);
    }

    /**
     * Builds the operator pipeline from parsed config.
     */
    public StreamOperators.StreamPipeline buildPipeline(StreamPipelineConfig config, String agentName) {
        Objects.requireNonNull(config);
        Objects.requireNonNull(agentName);

        List<StreamOperators.StreamOperator> operators = new ArrayList<>();

        // Build operators from config
        for (Map<String, Object> opConfig : config.operators()) {
            // Operators keep their YAML order, and patterns are appended after all of them.
            operators.add(buildOperator(opConfig, agentName));
        }

        // Build CEP patterns as operators
        for (Map<String, Object> patternConfig : config.patterns()) {
            operators.add(buildPatternOperator(patternConfig));
        }

        // CDC joins start only after the whole pipeline has been built.
        for (StreamOperators.StreamOperator op : operators) {
            if (op instanceof StreamTableCDCJoin cdcJoin) {
                cdcJoin.start();
            }
        }

        log.info("Built stream pipeline for agent '{}': {} operators, {} patterns",
            agentName, config.operators().size(), config.patterns().size());

        return new StreamOperators.StreamPipeline(operators);
    }

    // ==================== Operator Builders ====================

    private StreamOperators.StreamOperator buildOperator(Map<String, Object> config, String agentName) {
        String type = (String) config.get("type");
        if (type == null) {
            throw new IllegalArgumentException("Operator config missing 'type'");
        }

        // The type is lowercased, so "keyBy" and "key_by" both match. Camel-case names therefore
        // reach the same builder as their snake_case aliases.
        return switch (type.toLowerCase()) {
            case "filter" -> buildFilterOperator(config);
            case "map" -> buildMapOperator(config);
            case "flatmap", "flat_map" -> buildFlatMapOperator(config);
            case "keyby", "key_by" -> buildKeyByOperator(config);
            case "window" -> buildWindowOperator(config, agentName);
            case "cep", "pattern" -> buildCEPOperator(config);
            case "enrich" -> buildEnrichOperator(config, agentName);
            case "enrichasync", "enrich_async" -> buildAsyncEnrichOperator(config);
            case "mapllm", "map_llm" -> buildMapLlmOperator(config);
            case "extract" -> buildExtractOperator(config);
            case "mcpcall", "mcp_call" -> buildMcpCallOperator(config);
            case "publish" -> buildPublishOperator(config, agentName);
            case "mlpredict", "ml_predict" -> buildMlPredictOperator(config);
            case "wasm" -> buildWasmOperator(config);
            case "bandit" -> buildBanditOperator(config);
            case "mltrain", "ml_train" -> buildMlTrainOperator(config);
            case "explode", "fanout" -> buildExplodeOperator(config);
            case "reduce" -> buildReduceOperator(config);
            case "aggregate" -> buildAggregateOperator(config);
            case "dedup", "distinct" -> buildDedupOperator(config);
            case "join" -> buildJoinOperator(config);
            case "process" -> buildProcessOperator(config);
            case "branch" -> buildBranchOperator(config);
            case "broadcastjoin", "broadcast_join" -> buildBroadcastJoinOperator(config, agentName);
            case "cdcjoin", "cdc_join", "stream_table_cdc_join" -> buildCdcJoinOperator(config, agentName);
            default -> throw new IllegalArgumentException("Unknown operator type: " + type);
        };
    }

    /**
     * {@code enrichAsync} — async HTTP enrichment. {@code {fieldName}} placeholders in the
     * {@code url} are filled per event from the event context (URL-encoded).
     */
    private AsyncIOOperator buildAsyncEnrichOperator(Map<String, Object> config) {
        String url = (String) config.get("url");
        if (url == null || url.isBlank()) {
            throw new IllegalArgumentException("enrichAsync operator requires 'url'");
        }

        AsyncIOOperator.Config.Builder cfgBuilder = AsyncIOOperator.Config.builder();
        Object parallelism = config.get("parallelism");
        if (parallelism instanceof Number n) cfgBuilder.parallelism(n.intValue());
        Object queueSize = config.get("queueSize");
        if (queueSize instanceof Number n) cfgBuilder.queueSize(n.intValue());
        Object timeoutMs = config.get("timeoutMs");
        if (timeoutMs instanceof Number n) cfgBuilder.requestTimeout(java.time.Duration.ofMillis(n.longValue()));
        Object maxRetries = config.get("maxRetries");
        if (maxRetries instanceof Number n) cfgBuilder.maxRetries(n.intValue());
        Object retryBackoffMs = config.get("retryBackoffMs");
        if (retryBackoffMs instanceof Number n) cfgBuilder.retryInitialBackoff(java.time.Duration.ofMillis(n.longValue()));
        Object ordering = config.get("ordering");
        if (ordering instanceof String s && !s.isBlank()) {
            // An unknown ordering or onFailure name makes valueOf throw IllegalArgumentException,
            // so the pipeline build fails instead of using a default.
            cfgBuilder.ordering(AsyncIOOperator.Ordering.valueOf(s.trim().toUpperCase()));
        }
        Object onFailure = config.get("onFailure");
        if (onFailure instanceof String s && !s.isBlank()) {
            cfgBuilder.failureBehavior(AsyncIOOperator.FailureBehavior.valueOf(s.trim().toUpperCase()));
        }

        // Each enrichAsync operator gets its own client. The 10 s connect timeout is separate from
        // the per-request timeoutMs.
        java.net.http.HttpClient httpClient = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();

        // Resolves the URL template per event; an unparseable result yields null.
        java.util.function.Function<com.cydato.common.event.StreamEvent, java.net.URI> uriBuilder = (event) -> {
            String resolved = substituteEventFields(url, event);
            try {
                return java.net.URI.create(resolved);
            } catch (Exception badUri) {
                log.warn("enrichAsync: invalid URL '{}' (raw='{}'): {}", resolved, url, badUri.getMessage());
                return null;
            }
        };

        return AsyncIOOperator.http(httpClient, uriBuilder, cfgBuilder.build());
    }

    /**
     * {@code map_llm} — AI map. Calls the configured LLM once per event and writes the model's
     * output to the configured {@code outputField}.
     *
     * <pre>
     * {type: map_llm, prompt: "Summarize: {body}", outputField: summary, model: gemini-2.5-flash,
     *  parallelism: 4, timeoutMs: 15000, onFailure: PASS_THROUGH}
     * </pre>
     */
    private AsyncIOOperator buildMapLlmOperator(Map<String, Object> config) {
        if (llmInvoker == null) {
            throw new IllegalArgumentException("map_llm operator requires an LLM provider — none is configured on this agent");
        }
        String prompt = (String) config.get("prompt");
        if (prompt == null || prompt.isBlank()) {
            throw new IllegalArgumentException("map_llm operator requires 'prompt'");
        }
        String outputField = (String) config.get("outputField");
        if (outputField == null || outputField.isBlank()) {
            throw new IllegalArgumentException("map_llm operator requires 'outputField'");
        }
        String model = (String) config.get("model");
        // An absent temperature or maxTokens stays null in the request.
        Double temperature = config.get("temperature") instanceof Number n ? n.doubleValue() : null;
        Integer maxTokens = config.get("maxTokens") instanceof Number n ? n.intValue() : null;

        java.util.function.Function<com.cydato.common.event.StreamEvent,
                AsyncIOOperator.LlmInvoker.Request> requestBuilder = event -> new AsyncIOOperator.LlmInvoker.Request(
                    substitutePromptFields(prompt, event), model, temperature, maxTokens);
        return AsyncIOOperator.llmMap(llmInvoker, requestBuilder, outputField, buildAsyncConfig(config));
    }

    /**
     * {@code extract} — AI structured extraction. Asks the LLM to return a JSON object matching
     * the supplied {@code schema}, whose keys are the extracted fields.
     *
     * <pre>
     * {type: extract, instruction: "Pull the product fields", schema:
     *  {productType: string, size: string, quantity: number}, model: gemini-2.5-flash}
     * </pre>
     */
    private AsyncIOOperator buildExtractOperator(Map<String, Object> config) {
        if (llmInvoker == null) {
            throw new IllegalArgumentException("extract operator requires an LLM provider — none is configured on this agent");
        }
        String instruction = (String) config.get("instruction");
        if (instruction == null || instruction.isBlank()) {
            throw new IllegalArgumentException("extract operator requires 'instruction'");
        }
        Object schemaObj = config.get("schema");
        if (!(schemaObj instanceof Map<?, ?> schemaMap) || schemaMap.isEmpty()) {
            throw new IllegalArgumentException("extract operator requires a non-empty 'schema' object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> schema = (Map<String, Object>) schemaMap;
        // schemaFields follows the key order of the parsed schema map, which is also the order in
        // which the prompt lists the fields.
        List<String> schemaFields = new ArrayList<>(schema.keySet());

        String model = (String) config.get("model");
        // Extraction defaults to temperature 0.0, unlike map_llm, which leaves the temperature
        // unset when absent.
        Double temperature = config.get("temperature") instanceof Number n ? n.doubleValue() : 0.0;
        Integer maxTokens = config.get("maxTokens") instanceof Number n ? n.intValue() : null;

        StringBuilder schemaDesc = new StringBuilder();
        for (var e : schema.entrySet()) {
            if (schemaDesc.length() > 0) schemaDesc.append(", ");
            schemaDesc.append('"').append(e.getKey()).append("\" (").append(e.getValue()).append(')');
        }
        // The instruction text also passes through placeholder substitution, and {__payload__} is
        // replaced with the raw event payload.
        String promptTemplate = instruction
                + "\n\nRespond with ONLY a JSON object containing exactly these fields: "
                + schemaDesc
                + ".\nEvent: {__payload__}";

        java.util.function.Function<com.cydato.common.event.StreamEvent,
                AsyncIOOperator.LlmInvoker.Request> requestBuilder = event -> new AsyncIOOperator.LlmInvoker.Request(
                    substitutePromptFields(promptTemplate, event), model, temperature, maxTokens);
        return AsyncIOOperator.llmExtract(llmInvoker, requestBuilder, schemaFields, buildAsyncConfig(config));
    }

    /**
     * {@code mcp_call} — MCP tool invocation. Calls the configured MCP tool once per event and
     * writes the tool's result to the configured {@code outputField}.
     * Any {@code {fieldRef}} placeholders inside the {@code args} map are resolved against the
     * inbound event.
     *
     * <pre>
     * {type: mcp_call, tool: send_email, args: {to: "{customerEmail}"},
     *  idempotencyKey: "{orderId}", outputField: emailResult, parallelism: 4,
     *  timeoutMs: 5000, onFailure: PASS_THROUGH}
     * </pre>
     */
    private AsyncIOOperator buildMcpCallOperator(Map<String, Object> config) {
        if (mcpInvoker == null) {
            throw new IllegalArgumentException(
                    "mcp_call operator requires an MCP runtime — none is configured on this agent");
        }
        String tool = (String) config.get("tool");
        if (tool == null || tool.isBlank()) {
            throw new IllegalArgumentException("mcp_call operator requires 'tool'");
        }
        Object argsObj = config.get("args");
        // A missing or non-map args value calls the tool with no arguments.
        Map<String, Object> argTemplate = argsObj instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        String outputField = (String) config.get("outputField");

        java.util.function.Function<com.cydato.common.event.StreamEvent, Map<String, Object>> argsBuilder =
                event -> {
                    Map<String, Object> resolved = new LinkedHashMap<>();
                    for (var e : argTemplate.entrySet()) {
                        Object v = e.getValue();
                        resolved.put(e.getKey(),
                                v instanceof String s ? substitutePromptFields(s, event) : v);
                    }
                    return resolved;
                };

        // idempotency — dedupes side-effecting MCP tool calls by a per-event key
        java.util.function.Function<com.cydato.common.event.StreamEvent, String> idemKeyFn = null;
        IdempotencyGuard guard = null;
        String idemKeyTemplate = (String) config.get("idempotencyKey");
        if (idemKeyTemplate != null && !idemKeyTemplate.isBlank()) {
            idemKeyFn = event -> substitutePromptFields(idemKeyTemplate, event);
            // When no guard is wired, each operator gets its own in-memory guard. Dedupe then only
            // covers calls made through that operator instance. Without an idempotencyKey, no
            // guard is used at all.
            guard = idempotencyGuard != null ? idempotencyGuard : new IdempotencyGuard.InMemory();
        }
        // The token name is passed through even when no idempotencyKey is set.
        String idempotencyTokenArg = (String) config.get("idempotencyToken");

        return AsyncIOOperator.mcpCall(mcpInvoker, tool, argsBuilder, outputField,
                buildAsyncConfig(config), idemKeyFn, guard, idempotencyTokenArg);
    }

    /**
     * {@code publish} — bounded fanout. Publishes the event to every configured
     * platform {@code (tool, args)} pair in one async stage:
     *
     * <pre>
     * {type: publish,
     *  platforms: [
     *    {platform: x,        tool: create_tweet,          args: {text: "{headline}", link: "{url}"}},
     *    {platform: telegram, tool: send_channel_message,  args: {text: "{headline}"}},
     *    {platform: reddit,   tool: create_post,           args: {sub: news, t: "{headline}"}}
     *  ],
     *  outputField: publishResults,
     *  idempotencyKey: "{eventId}",
     *  idempotencyToken: publishToken,
     *  parallelism: 8,
     *  maxRetries: 3, retryBackoffMs: 500,
     *  onFailure: PASS_THROUGH }
     * </pre>
     *
     * The configured {@link #withDeadLetterSink(DeadLetterSink) dead-letter sink} is handed to
     * the operator.
     */
    private AsyncIOOperator buildPublishOperator(Map<String, Object> config, String agentName) {
        if (mcpInvoker == null) {
            throw new IllegalArgumentException(
                    "publish operator requires an MCP runtime — none is configured on this agent");
        }
        Object platformsObj = config.get("platforms");
        if (!(platformsObj instanceof List<?> rawPlatforms) || rawPlatforms.isEmpty()) {
            throw new IllegalArgumentException("publish operator requires a non-empty 'platforms' list");
        }
        List<AsyncIOOperator.PublishTarget> targets = new ArrayList<>();
        for (Object po : rawPlatforms) {
            if (!(po instanceof Map<?, ?> pm)) {
                throw new IllegalArgumentException("each publish platform must be an object {platform, tool, args}");
            }
            Map<String, Object> p = (Map<String, Object>) pm;
            String platform = (String) p.get("platform");
            String tool = (String) p.get("tool");
            if (platform == null || platform.isBlank() || tool == null || tool.isBlank()) {
                throw new IllegalArgumentException("publish platform requires 'platform' and 'tool'");
            }
            Map<String, Object> argTemplate = p.get("args") instanceof Map<?, ?> a
                    ? (Map<String, Object>) a : Map.of();
            java.util.function.Function<com.cydato.common.event.StreamEvent, Map<String, Object>>
                    argsBuilder = event -> {
                        Map<String, Object> resolved = new LinkedHashMap<>();
                        for (var e : argTemplate.entrySet()) {
                            Object v = e.getValue();
                            resolved.put(e.getKey(),
                                    v instanceof String s ? substitutePromptFields(s, event) : v);
                        }
                        return resolved;
                    };
            // Targets keep the order in which the platforms list declares them.
            targets.add(new AsyncIOOperator.PublishTarget(platform, tool, argsBuilder));
        }
        String outputField = (String) config.get("outputField");
        String idemKeyTemplate = (String) config.get("idempotencyKey");
        String idempotencyTokenArg = (String) config.get("idempotencyToken");
        java.util.function.Function<com.cydato.common.event.StreamEvent, String> idemKeyFn = null;
        IdempotencyGuard guard = null;
        if (idemKeyTemplate != null && !idemKeyTemplate.isBlank()) {
            idemKeyFn = event -> substitutePromptFields(idemKeyTemplate, event);
            // One guard serves every platform target of this publish operator.
            guard = idempotencyGuard != null ? idempotencyGuard : new IdempotencyGuard.InMemory();
        }
        return AsyncIOOperator.publish(mcpInvoker, targets, outputField, buildAsyncConfig(config),
                idemKeyFn, guard, idempotencyTokenArg, agentName, deadLetterSink);
    }

    /**
     * {@code ml_predict} — streaming ML inference. Calls the configured {@link
     * AsyncIOOperator.MlPredictor MlPredictor} once per event with the {@code inputFields}
     * pulled out of the event, and writes the prediction to the configured {@code outputField}.
     * Reuses {@link AsyncIOOperator}'s async config like the other enrichment operators.
     *
     * <pre>
     * {type: ml_predict, model: viral-v1, inputFields: [followers, kAge],
     *  outputField: viralityScore, parallelism: 4, timeoutMs: 2000, onFailure: PASS_THROUGH}
     * </pre>
     */
    private AsyncIOOperator buildMlPredictOperator(Map<String, Object> config) {
        if (mlPredictor == null) {
            throw new IllegalArgumentException(
                    "ml_predict operator requires an ML inference runtime — none is configured on this agent");
        }
        String model = (String) config.get("model");
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("ml_predict operator requires 'model'");
        }
        Object rawFields = config.get("inputFields");
        if (!(rawFields instanceof List<?> fieldList) || fieldList.isEmpty()) {
            throw new IllegalArgumentException("ml_predict operator requires a non-empty 'inputFields' array");
        }
        List<String> inputFields = new ArrayList<>(fieldList.size());
        for (Object f : fieldList) {
            // Non-string entries are converted with String.valueOf, so a YAML number 5 becomes the
            // field name "5".
            if (f == null || String.valueOf(f).isBlank()) {
                throw new IllegalArgumentException("ml_predict 'inputFields' must not contain blank entries");
            }
            inputFields.add(String.valueOf(f).trim());
        }
        String outputField = (String) config.get("outputField");
        if (outputField == null || outputField.isBlank()) {
            throw new IllegalArgumentException("ml_predict operator requires 'outputField'");
        }

        // Feature builder: plain field names are read from the flat event context; dotted or
        // indexed paths are resolved against the parsed payload map, parsed at most once per event.
        java.util.function.Function<com.cydato.common.event.StreamEvent,
                Map<String, Object>> featureBuilder = event -> {
            Map<String, Object> ctx = eventToContext(event);
            // Lazily-built payload map; only paid for path-style fields.
            Map<String, Object> payloadMap = null;
            Map<String, Object> features = new LinkedHashMap<>();
            for (String f : inputFields) {
                Object value;
                // Plain names are read from eventToContext, so they can also reach metadata such
                // as "key" and header entries. Dotted or indexed names only see the parsed
                // payload.
                if (f.indexOf('.') < 0 && f.indexOf('[') < 0) {
                    value = ctx.get(f);
                } else {
                    // The payload is parsed at most once per event, and only if some input field
                    // is path-style.
                    if (payloadMap == null) payloadMap = parsePayloadMap(event);
                    value = resolvePath(payloadMap, f);
                }
                // A missing feature is still put with a null value, so every configured input
                // field appears as a key.
                features.put(f, value);
            }
            return features;
        };

        return AsyncIOOperator.mlPredict(mlPredictor, model, featureBuilder, outputField,
                buildAsyncConfig(config));
    }

    /** JSON payload → {@code Map<String,Object>}, empty map on missing/unparseable payload. */
    private static Map<String, Object> parsePayloadMap(com.cydato.common.event.StreamEvent event) {
        // A missing, non-JSON or non-object payload gives an empty map, so every path-style
        // feature resolves to null.
        if (event.payloadLength() <= 0) return Map.of();
        try {
            com.fasterxml.jackson.databind.ObjectMapper om = new com.fasterxml.jackson.databind.ObjectMapper();
            @SuppressWarnings("unchecked")
            Map<String, Object> m = om.readValue(event.payloadDirect(), 0, event.payloadLength(), Map.class);
            return m;
        } catch (Exception nonJson) {
            return Map.of();
        }
    }

    /** {@code wasm} — runs each event through the configured WASM {@code module}. */
    private AsyncIOOperator buildWasmOperator(Map<String, Object> config) {
        if (wasmRunner == null) {
            throw new IllegalArgumentException(
                    "wasm operator requires a WASM runtime — none is configured on this agent");
        }
        String module = (String) config.get("module");
        if (module == null || module.isBlank()) {
            throw new IllegalArgumentException("wasm operator requires 'module'");
        }
        return AsyncIOOperator.wasm(wasmRunner, module, buildAsyncConfig(config));
    }

    /** Async config fields shared by the LLM, MCP, ML and WASM operators. */
    private static AsyncIOOperator.Config buildAsyncConfig(Map<String, Object> config) {
        AsyncIOOperator.Config.Builder b = AsyncIOOperator.Config.builder();
        if (config.get("parallelism") instanceof Number n) b.parallelism(n.intValue());
        if (config.get("queueSize") instanceof Number n) b.queueSize(n.intValue());
        if (config.get("timeoutMs") instanceof Number n) b.requestTimeout(java.time.Duration.ofMillis(n.longValue()));
        if (config.get("maxRetries") instanceof Number n) b.maxRetries(n.intValue());
        if (config.get("retryBackoffMs") instanceof Number n) b.retryInitialBackoff(java.time.Duration.ofMillis(n.longValue()));
        if (config.get("ordering") instanceof String s && !s.isBlank()) {
            // Matching is case-insensitive, but an unknown name throws IllegalArgumentException
            // and fails the build.
            b.ordering(AsyncIOOperator.Ordering.valueOf(s.trim().toUpperCase()));
        }
        if (config.get("onFailure") instanceof String s && !s.isBlank()) {
            b.failureBehavior(AsyncIOOperator.FailureBehavior.valueOf(s.trim().toUpperCase()));
        }
        return b.build();
    }

    /**
     * Renders a prompt template by substituting {@code {fieldName}} placeholders against the
     * event context. Same shape as {@link #substituteEventFields(String, com.cydato.common.event.StreamEvent)},
     * without URL-encoding; {@code {__payload__}} inserts the raw payload text.
     */
    private static String substitutePromptFields(String template,
                                                  com.cydato.common.event.StreamEvent event) {
        if (template == null) return null;
        // A template with no '{' is returned as is, without building the event context.
        if (!template.contains("{")) return template;
        Map<String, Object> ctx = eventToContext(event);
        StringBuilder out = new StringBuilder(template.length() + 64);
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            if (open < 0) { out.append(template, i, template.length()); break; }
            int close = template.indexOf('}', open + 1);
            // An unclosed '{' stops substitution, and the rest of the template is copied
            // literally. For example, "Hi {name" stays "Hi {name".
            if (close < 0) { out.append(template, i, template.length()); break; }
            out.append(template, i, open);
            // Placeholders have no escape. Any brace pair is treated as a field name after
            // trimming, so "{ orderId }" equals "{orderId}". A literal JSON snippet such as {"a":
            // 1} is looked up as a field, is not found, and disappears from the output.
            String field = template.substring(open + 1, close).trim();
            if ("__payload__".equals(field)) {
                // The raw payload text is inserted as is and is not escaped for the surrounding
                // text.
                out.append(payloadAsCompactJson(event));
            } else {
                Object value = ctx.get(field);
                // A missing or null field renders as an empty string. Non-string values go through
                // String.valueOf, so a number 3 becomes "3".
                out.append(value != null ? String.valueOf(value) : "");
            }
            i = close + 1;
        }
        return out.toString();
    }

    /** Returns the event's payload as a string, or {@code "{}"} on a missing payload. */
    private static String payloadAsCompactJson(com.cydato.common.event.StreamEvent event) {
        // The bytes are decoded as UTF-8 and are not checked to be JSON. An empty payload renders
        // as "{}".
        if (event.payloadLength() <= 0) return "{}";
        // The payload text is returned verbatim, without a re-serialize round-trip.
        return new String(event.payloadDirect(), 0, event.payloadLength(),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Substitutes {@code {fieldName}} placeholders in the URL template with values drawn
     * from the event context. Missing fields render as empty strings. Each substituted value
     * is URL-encoded (UTF-8).
     */
    private static String substituteEventFields(String template,
                                                 com.cydato.common.event.StreamEvent event) {
        // The template is never null here, because buildAsyncEnrichOperator rejects a missing url
        // before the lambda is created.
        if (!template.contains("{")) return template;
        Map<String, Object> ctx = eventToContext(event);
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            if (open < 0) { out.append(template, i, template.length()); break; }
            int close = template.indexOf('}', open + 1);
            if (close < 0) { out.append(template, i, template.length()); break; }
            out.append(template, i, open);
            String field = template.substring(open + 1, close).trim();
            Object value = ctx.get(field);
            if (value != null) {
                // URLEncoder uses form encoding. For example, "a b&c" becomes "a+b%26c". Only
                // substituted values are encoded; the literal parts of the template are left as
                // written.
                out.append(java.net.URLEncoder.encode(String.valueOf(value),
                        java.nio.charset.StandardCharsets.UTF_8));
            }
            i = close + 1;
        }
        return out.toString();
    }

    /**
     * Builds a {@code cdcJoin} (StreamTableCDCJoin) operator from YAML config:
     *
     * <pre>
     * - type: stream_table_cdc_join
     *   source: postgres-orders-cdc       # registered CdcStreamSource id
     *   table: orders
     *   joinKey: orderId                  # or keyField
     *   stateBackend: rocksdb-es1         # registered StateBackend id (default: in-memory)
     * </pre>
     *
     * <p>The referenced {@code source} must already be registered via
     * {@link #registerCdcSource(String, CdcStreamSource)}; an unknown {@code stateBackend}
     * falls back to an in-memory backend. The operator is started by {@code buildPipeline} once
     * every operator of the pipeline has been built.
     */
    private StreamTableCDCJoin buildCdcJoinOperator(Map<String, Object> config, String agentName) {
        String sourceId = (String) config.get("source");
        // getOrDefault falls back to keyField only when joinKey is absent. An explicit joinKey:
        // null is rejected below.
        String joinKey = (String) config.getOrDefault("joinKey", config.get("keyField"));
        String tableName = (String) config.get("table");
        String backendId = (String) config.get("stateBackend");

        if (sourceId == null || joinKey == null) {
            throw new IllegalArgumentException(
                    "cdcJoin operator requires 'source' and 'joinKey' (or 'keyField') fields");
        }
        CdcStreamSource source = cdcSources.get(sourceId);
        if (source == null) {
            throw new IllegalArgumentException(
                    "cdcJoin operator references unknown CDC source '" + sourceId
                            + "' — register it via StreamAgentLoader.registerCdcSource() first");
        }
        StateBackend backend = backendId != null ? stateBackends.get(backendId) : null;
        if (backend == null) {
            // An unknown or missing backend id gets a fresh in-memory backend, which is not shared
            // with other joins.
            backend = new InMemoryStateBackend();
        }
        // Example: agent "orders" with source "pg" gives "orders.cdcJoin.pg".
        String opName = agentName + ".cdcJoin." + sourceId;
        StreamTableCDCJoin op = new StreamTableCDCJoin(opName, tableName, joinKey, source, backend);
        // The join is started by buildPipeline once every operator has been built.
        log.info("Built CDC join operator '{}' (source={}, table={}, joinKey={}, backend={})",
                opName, sourceId, tableName, joinKey, backendId == null ? "in-memory" : backendId);
        return op;
    }

    private StreamOperators.FilterOperator buildFilterOperator(Map<String, Object> config) {
        String condition = (String) config.get("condition");
        if (condition == null) {
            throw new IllegalArgumentException("Filter operator requires 'condition'");
        }

        Function<Map<String, Object>, Boolean> conditionFn = ConditionEvaluator.parse(condition);
        return new StreamOperators.FilterOperator(event -> {
            Map<String, Object> context = eventToContext(event);
            try {
                // A condition that throws is treated as false, so the event is filtered out.
                return conditionFn.apply(context);
            } catch (Exception e) {
                log.debug("Filter condition '{}' failed: {}", condition, e.getMessage());
                return false;
            }
        });
    }

    /**
     * Builds the {@code bandit} streaming operator — contextual multi-armed-bandit adaptive routing.
     *
     * <p>Self-contained: one operator both <em>learns</em> and <em>decides</em>. Each event is
     * inspected for reward feedback ({@code rewardField} alongside {@code armField}) — when present
     * the per-context reward table is updated. The event then emits a chosen {@code arm}
     * (written to {@code outputField}, default {@code "recommendedArm"}) plus the per-arm
     * {@code scores} map (written to {@code outputField + "Scores"}), so downstream
     * {@code branch} operators can route on {@code recommendedArm}.
     *
     * <p>The policy is epsilon-greedy or UCB1 — see {@link ContextualBandit}.
     *
     * <pre>
     * {type: bandit, policy: epsilon, epsilon: 0.15,
     *  contextField: userSegment, arms: [premium, standard, eco],
     *  armField: chosenArm, rewardField: latencyReward, outputField: recommendedArm}
     * </pre>
     */
    static StreamOperators.FlatMapOperator buildBanditOperator(Map<String, Object> config) {
        String policyStr = String.valueOf(config.getOrDefault("policy", "ucb1")).trim().toLowerCase();
        // Any policy starting with "eps" selects epsilon-greedy. Everything else, including
        // misspellings, falls back to UCB1.
        ContextualBandit.Policy policy = policyStr.startsWith("eps")
                ? ContextualBandit.Policy.EPSILON_GREEDY
                : ContextualBandit.Policy.UCB1;
        double epsilon = config.get("epsilon") instanceof Number n ? n.doubleValue() : 0.10;
        ContextualBandit bandit = new ContextualBandit(policy, epsilon);

        String contextField = String.valueOf(config.getOrDefault("contextField", "context"));
        String armField = String.valueOf(config.getOrDefault("armField", "arm"));
        String rewardField = String.valueOf(config.getOrDefault("rewardField", "reward"));
        String outputField = String.valueOf(config.getOrDefault("outputField", "recommendedArm"));
        // contextFields (composite key) takes precedence over single contextField
        List<String> contextFields = config.get("contextFields") instanceof List<?> cl
                ? cl.stream().map(String::valueOf).map(String::trim).filter(s -> !s.isEmpty()).toList()
                : List.of();
        if (contextFields.isEmpty()) {
            // A contextFields list that is missing, non-list or all blank falls back to the single
            // contextField, whose default is "context".
            contextFields = List.of(contextField);
        }
        final List<String> ctxFields = contextFields;

        List<String> arms = config.get("arms") instanceof List<?> l
                ? l.stream().map(String::valueOf).toList() : List.of();
        if (arms.isEmpty()) {
            throw new IllegalArgumentException("bandit operator requires a non-empty 'arms' list");
        }
        // dropRewardEvents: on a reward event (an arm that executed + a reward value) the bandit
        // still learns, but the event is dropped instead of being emitted with a recommendedArm.
        boolean dropRewardEvents = Boolean.parseBoolean(String.valueOf(config.getOrDefault("dropRewardEvents", "false")));
        // Prior-biased selection: armPriors maps a prior-key value (a category on the event) to a
        // map of arm -> a-priori score. When configured with a priorField and a positive
        // priorWeight, selection blends the bandit's learned score with the prior at priorWeight;
        // otherwise the plain learned policy is used.
        Map<String, Map<String, Double>> armPriors = parseArmPriors(config.get("armPriors"));
        String priorField = String.valueOf(config.getOrDefault("priorField", "")).trim();
        double priorWeight = config.get("priorWeight") instanceof Number n ? n.doubleValue() : 0.0;
        // The prior blend is used only when all three conditions hold: at least one valid prior
        // row, a non-blank priorField, and a positive priorWeight.
        final boolean usePrior = !armPriors.isEmpty() && !priorField.isEmpty() && priorWeight > 0;

        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        return new StreamOperators.FlatMapOperator(event -> {
            try {
                Map<String, Object> payload = event.payloadLength() > 0
                        ? mapper.readValue(event.payloadDirect(), 0, event.payloadLength(), Map.class)
                        : new java.util.LinkedHashMap<>();
                String context = banditContext(payload, ctxFields);

                // Learn from a reward event (an arm that executed + a reward value).
                Object rewardVal = payload.get(rewardField);
                Object armVal = payload.get(armField);
                // A reward event needs both a numeric reward and a non-null arm. A non-numeric
                // reward such as "0.8" as a string is not learned from.
                boolean wasReward = rewardVal instanceof Number && armVal != null;
                if (wasReward) {
                    // The update is applied before selection, so the decision on this same event
                    // already reflects its reward.
                    bandit.update(context, String.valueOf(armVal), ((Number) rewardVal).doubleValue());
                    // Drop the reward event when configured; the learning above was already applied.
                    if (dropRewardEvents) {
                        // The reward has already been learned at this point. Returning an empty
                        // list drops the event from the stream.
                        return java.util.List.<com.cydato.common.event.StreamEvent>of();
                    }
                }

                // Decide: prior-biased when a prior is configured, otherwise the plain learned policy.
                String chosen = usePrior
                        ? bandit.select(context, arms, banditPrior(payload, priorField, armPriors, arms), priorWeight)
                        : bandit.select(context, arms);
                // The chosen arm overwrites any payload field that has the same name as
                // outputField. The scores go under outputField + "Scores", for example
                // "recommendedArmScores".
                payload.put(outputField, chosen);
                var scores = new java.util.LinkedHashMap<String, Object>();
                bandit.scores(context, arms).forEach(
                        (k, v) -> scores.put(k, v == null || v.isInfinite() || v.isNaN() ? null : v));
                payload.put(outputField + "Scores", scores);

                return java.util.List.<com.cydato.common.event.StreamEvent>of(
                        com.cydato.common.event.StreamEvent.builder()
                                .id(event.getId()).topic(event.getTopic()).type(event.getType())
                                .key(event.getKey())
                                .payloadDirect(mapper.writeValueAsBytes(payload))
                                .headers(event.getHeaders())
                                .timestampEpochMillis(event.getTimestampEpochMillis())
                                .partition(event.getPartition()).offset(event.getOffset())
                                .build());
            } catch (Exception e) {
                log.debug("bandit operator failed (passing event through): {}", e.getMessage());
                // A non-JSON payload, a JSON array payload or a bandit error emits the original
                // event unchanged, without a recommended arm.
                return java.util.List.<com.cydato.common.event.StreamEvent>of(event);
            }
        });
    }

    /**
     * Builds the composite context key from one or more context fields. Single field → the raw value;
     * multiple → values joined by {@code |} (e.g. "us-east|gold"), treating missing fields as "default".
     */
    static String banditContext(Map<String, Object> payload, List<String> contextFields) {
        if (contextFields.size() == 1) {
            // With a single field, its raw value is the key. A field that is present but null
            // renders as "null", not "default", because getOrDefault only substitutes the default
            // for an absent key.
            return String.valueOf(payload.getOrDefault(contextFields.get(0), "default"));
        }
        var sb = new StringBuilder();
        // Example: fields [region, tier] with region "us-east" and tier missing give
        // "us-east|default".
        for (int i = 0; i < contextFields.size(); i++) {
            if (i > 0) sb.append('|');
            sb.append(String.valueOf(payload.getOrDefault(contextFields.get(i), "default")));
        }
        return sb.toString();
    }

    /** Normalizes the YAML {@code armPriors} map: prior-key value → (arm → score), dropping malformed entries. */
    static Map<String, Map<String, Double>> parseArmPriors(Object raw) {
        Map<String, Map<String, Double>> out = new java.util.HashMap<>();
        if (!(raw instanceof Map<?, ?> rows)) return out;
        for (var e : rows.entrySet()) {
            if (!(e.getValue() instanceof Map<?, ?> row)) continue;
            Map<String, Double> r = new java.util.HashMap<>();
            for (var c : row.entrySet()) {
                // Non-numeric scores are dropped, and a category that ends up with no numeric
                // score is dropped entirely.
                if (c.getValue() instanceof Number nv) r.put(String.valueOf(c.getKey()), nv.doubleValue());
            }
            if (!r.isEmpty()) out.put(String.valueOf(e.getKey()), r);
        }
        return out;
    }

    /**
     * Resolves the seeded prior for one event: merges the prior rows of every category listed in the
     * {@code priorField} value ({@code "cat"} or {@code ["a","b"]}), keeping the <b>max</b> score per
     * arm. Returns an empty map when the field is absent or unmapped.
     */
    static Map<String, Double> banditPrior(Map<String, Object> payload, String priorField,
                                           Map<String, Map<String, Double>> armPriors, List<String> arms) {
        List<String> keys = new ArrayList<>();
        Object v = payload.get(priorField);
        if (v instanceof List<?> l) {
            // A list-valued prior field contributes every non-null entry as a category. A scalar
            // value contributes one category.
            for (Object o : l) if (o != null) keys.add(String.valueOf(o));
        } else if (v != null) {
            keys.add(String.valueOf(v));
        }
        Map<String, Double> out = new java.util.HashMap<>();
        for (String key : keys) {
            Map<String, Double> row = armPriors.get(key);
            if (row == null) continue;
            for (String arm : arms) {
                Double w = row.get(arm);
                // Across several categories the highest score per arm wins. If category "a" gives
                // premium 0.4 and category "b" gives premium 0.7, premium gets 0.7. Scores for
                // names that are not in arms are ignored.
                if (w != null) out.merge(arm, w, Math::max);
            }
        }
        return out;
    }

    /**
     * Builds the {@code ml_train} streaming operator — continuous in-stream ML training.
     *
     * <p>Each labeled event supplies a feature row (the declared {@code inputFields}) and a
     * supervised {@code labelField}. The operator buffers a sliding window of recent rows
     * and, every {@code retrainEvery} labeled events, calls the host-wired
     * {@link AsyncIOOperator.MlTrainer} to train {@code model} on the buffered rows.
     * Events pass through unchanged.
     */
    StreamOperators.FlatMapOperator buildMlTrainOperator(Map<String, Object> config) {
        String model = String.valueOf(config.getOrDefault("model", "")).trim();
        if (model.isEmpty()) {
            throw new IllegalArgumentException("ml_train operator requires 'model'");
        }
        Object rawFields = config.get("inputFields");
        if (!(rawFields instanceof List<?> fl) || fl.isEmpty()) {
            throw new IllegalArgumentException("ml_train operator requires a non-empty 'inputFields' array");
        }
        List<String> inputFields = new ArrayList<>(fl.size());
        for (Object f : fl) {
            String s = f == null ? "" : String.valueOf(f).trim();
            if (s.isEmpty()) {
                throw new IllegalArgumentException("ml_train 'inputFields' must not contain blank entries");
            }
            inputFields.add(s);
        }
        String labelField = String.valueOf(config.getOrDefault("labelField", "label")).trim();
        if (labelField.isEmpty()) {
            throw new IllegalArgumentException("ml_train operator requires 'labelField'");
        }
        String outputTensorName = String.valueOf(config.getOrDefault("outputTensorName", "viralityScore")).trim();
        Double labelThreshold = config.get("labelThreshold") instanceof Number n ? n.doubleValue() : null;
        // A retrainEvery below 1 is raised to 1. Once minRows rows are buffered, this retrains on
        // every labeled event.
        int retrainEvery = config.get("retrainEvery") instanceof Number n ? Math.max(1, n.intValue()) : 50;
        int minRows = config.get("minRows") instanceof Number n ? Math.max(1, n.intValue()) : 8;
        // maxBuffer is raised to at least minRows so that the buffer can ever hold enough rows to
        // train. For example, maxBuffer 3 with minRows 8 becomes 8.
        int maxBuffer = config.get("maxBuffer") instanceof Number n
                ? Math.max(minRows, n.intValue()) : 5000;

        // The trainer is captured when the operator is built. If none is wired, ml_train does not
        // fail the build; it passes every event through unchanged.
        final AsyncIOOperator.MlTrainer trainer = mlTrainer;
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        var featBuf = new java.util.ArrayDeque<double[]>();
        var labelBuf = new java.util.ArrayDeque<Double>();
        // The counter is held in a one-element array so the lambda can update it. Like the deques
        // and the lock, it is shared by every event this operator instance processes.
        int[] sinceTrain = {0};
        Object lock = new Object();

        return new StreamOperators.FlatMapOperator(event -> {
            if (trainer != null) {
                try {
                    Map<String, Object> payload = event.payloadLength() > 0
                            ? mapper.readValue(event.payloadDirect(), 0, event.payloadLength(), Map.class)
                            : new java.util.LinkedHashMap<String, Object>();
                    Object labelVal = resolveField(payload, labelField);
                    // Only events that carry a numeric label are buffered. All other events pass
                    // through without touching the training state.
                    if (labelVal instanceof Number ln) {
                        double[] feats = new double[inputFields.size()];
                        for (int i = 0; i < inputFields.size(); i++) {
                            Object v = resolveField(payload, inputFields.get(i));
                            // A feature that is missing or non-numeric is recorded as 0.0, so
                            // every row has exactly inputFields.size() columns.
                            feats[i] = v instanceof Number nv ? nv.doubleValue() : 0.0;
                        }
                        double raw = ln.doubleValue();
                        // With labelThreshold 0.5, a raw label of 0.7 becomes 1.0, 0.5 also
                        // becomes 1.0, and 0.49 becomes 0.0. Without a threshold the raw value is
                        // clamped to [0, 1], so 1.7 becomes 1.0 and -0.2 becomes 0.0.
                        double label = labelThreshold != null
                                ? (raw >= labelThreshold ? 1.0 : 0.0)
                                : Math.max(0.0, Math.min(1.0, raw));

                        double[][] snapshot = null;
                        double[] ySnap = null;
                        synchronized (lock) {
                            featBuf.addLast(feats);
                            labelBuf.addLast(label);
                            // Both deques are trimmed together so that the feature row and the
                            // label at each position keep belonging to the same event. The oldest
                            // rows go first once maxBuffer is exceeded.
                            while (featBuf.size() > maxBuffer) { featBuf.removeFirst(); labelBuf.removeFirst(); }
                            sinceTrain[0]++;
                            // The counter keeps growing while fewer than minRows rows are
                            // buffered, so the first training happens as soon as both limits are
                            // met. With the defaults (retrainEvery 50, minRows 8), training runs
                            // at the 50th labeled event. With minRows 100, it first runs at the
                            // 100th, and then the counter resets.
                            if (sinceTrain[0] >= retrainEvery && featBuf.size() >= minRows) {
                                sinceTrain[0] = 0;
                                // The rows are copied while the lock is held, so training works on
                                // a stable snapshot. Later events can keep appending to the deques
                                // while the trainer runs.
                                snapshot = featBuf.toArray(new double[0][]);
                                ySnap = new double[labelBuf.size()];
                                int k = 0;
                                for (double d : labelBuf) ySnap[k++] = d;
                            }
                        }
                        // Training runs outside the lock, so a slow trainer does not block other
                        // events from being buffered.
                        if (snapshot != null) {
                            try {
                                // A failed retrain is only logged. The counter has already been
                                // reset, so the next attempt comes after another retrainEvery
                                // labeled events.
                                trainer.train(model, inputFields, outputTensorName, snapshot, ySnap);
                            } catch (Exception te) {
                                log.warn("ml_train retrain failed (continuing): {}", te.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    log.debug("ml_train operator failed (passing event through): {}", e.getMessage());
                }
            }
            // The input event is always emitted unchanged, whether the row was buffered, skipped
            // or failed.
            return java.util.List.<com.cydato.common.event.StreamEvent>of(event);
        });
    }

    /** Builds the {@code explode} streaming operator — array fan-out. */
    StreamOperators.FlatMapOperator buildExplodeOperator(Map<String, Object> config) {
        String arrayField = String.valueOf(config.getOrDefault("arrayField", "")).trim();
        if (arrayField.isEmpty()) {
            throw new IllegalArgumentException("explode operator requires 'arrayField'");
        }
        String elementField = String.valueOf(config.getOrDefault("elementField", "")).trim();
        if (elementField.isEmpty()) {
            throw new IllegalArgumentException("explode operator requires 'elementField'");
        }
        com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
        return new StreamOperators.FlatMapOperator(event -> {
            try {
                Map<String, Object> payload = event.payloadLength() > 0
                        ? mapper.readValue(event.payloadDirect(), 0, event.payloadLength(), Map.class)
                        : new java.util.LinkedHashMap<String, Object>();
                Object arr = resolveField(payload, arrayField);
                // A scalar value is treated as a one-element list. A missing or null value leaves
                // the event unchanged.
                List<?> elems = arr instanceof List<?> l ? l : (arr != null ? List.of(arr) : List.of());
                if (elems.isEmpty()) return List.<com.cydato.common.event.StreamEvent>of(event);
                List<com.cydato.common.event.StreamEvent> out = new ArrayList<>(elems.size());
                for (Object el : elems) {
                    // Null elements are skipped. If every element is null, the original event is
                    // emitted.
                    if (el == null) continue;
                    // Each copy keeps every payload field, including the array itself, unless
                    // elementField names the same field.
                    Map<String, Object> copy = new java.util.LinkedHashMap<>(payload);
                    copy.put(elementField, el);
                    // The element is appended to the id. Event "e1" with [a, b] yields "e1#a" and
                    // "e1#b". Repeated elements produce repeated ids.
                    out.add(com.cydato.common.event.StreamEvent.builder()
                            .id(event.getId() + "#" + el)
                            .topic(event.getTopic()).type(event.getType()).key(event.getKey())
                            .payloadDirect(mapper.writeValueAsBytes(copy))
                            .headers(event.getHeaders())
                            .timestampEpochMillis(event.getTimestampEpochMillis())
                            .partition(event.getPartition()).offset(event.getOffset())
                            .build());
                }
                return out.isEmpty() ? List.<com.cydato.common.event.StreamEvent>of(event) : out;
            } catch (Exception e) {
                log.debug("explode operator failed (passing event through): {}", e.getMessage());
                return List.<com.cydato.common.event.StreamEvent>of(event);
            }
        });
    }

    /** Resolves a plain or dotted/indexed path against the payload. */
    private static Object resolveField(Map<String, Object> payload, String field) {
        if (field.indexOf('.') < 0 && field.indexOf('[') < 0) return payload.get(field);
        return resolvePath(payload, field);
    }

    private StreamOperators.MapOperator buildMapOperator(Map<String, Object> config) {
        @SuppressWarnings("unchecked")
        Map<String, String> fieldMappings = (Map<String, String>) config.get("fields");
        String targetType = (String) config.getOrDefault("targetType", null);

        return new StreamOperators.MapOperator(event -> {
            // With neither field mappings nor targetType, the same event instance is returned
            // untouched.
            if ((fieldMappings == null || fieldMappings.isEmpty()) && targetType == null) {
                return event;
            }

            // Field projection: rebuild the payload from ONLY the configured fields, sourced from the
            // event's JSON payload. Source names may be dotted paths.
            byte[] outPayload = event.payloadDirect();
            if (fieldMappings != null && !fieldMappings.isEmpty()) {
                try {
                    com.fasterxml.jackson.databind.ObjectMapper mapper =
                            new com.fasterxml.jackson.databind.ObjectMapper();
                    Map<String, Object> source = event.payloadLength() > 0
                            ? mapper.readValue(event.payloadDirect(), 0, event.payloadLength(), Map.class)
                            : new java.util.LinkedHashMap<String, Object>();
                    Map<String, Object> projected = new java.util.LinkedHashMap<>();
                    for (var entry : fieldMappings.entrySet()) {
                        // Each entry maps an output name to a source path, for example {name:
                        // "person.name"}. Fields whose path resolves to null are left out of the
                        // projected payload.
                        Object value = resolvePath(source, entry.getValue());
                        if (value != null) projected.put(entry.getKey(), value);
                    }
                    outPayload = mapper.writeValueAsBytes(projected);
                } catch (Exception e) {
                    // On a parse failure the original payload bytes are kept, but targetType is
                    // still applied below.
                    log.debug("Map projection failed (keeping original payload): {}", e.getMessage());
                }
            }

            return StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(targetType != null ? targetType : event.getType())
                .key(event.getKey())
                .payloadDirect(outPayload)
                .headers(event.getHeaders())
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .build();
        });
    }

    /**
     * Resolves a dotted field path ({@code person.name}, {@code address.city}) against a nested
     * payload map — dot-walking into nested maps so a projection can pull fields out of nested
     * objects. A plain, undotted path is a direct map lookup (the common fast path).
     */
    static Object resolvePath(Map<String, Object> source, String path) {
        // A null source, a null path or an empty path resolves to null instead of throwing.
        if (source == null || path == null || path.isEmpty()) return null;
        // Fast path: no dots and no brackets — a direct top-level lookup.
        if (path.indexOf('.') < 0 && path.indexOf('[') < 0) {
            return source.get(path);
        }
        // Dotted/indexed path: split on '.', then walk each segment as a name + bracket-index.
        String[] segments = path.split("\\.");
        Object cursor = source;
        for (String seg : segments) {
            cursor = resolveSegment(cursor, seg);
            // The walk stops at the first missing step. Any absent intermediate object therefore
            // resolves the whole path to null.
            if (cursor == null) return null;
        }
        return cursor;
    }

    /**
     * Resolves one path segment — a field name plus zero or more bracket indices — against
     * {@code cursor}: name → map key (skipped if blank, i.e. a leading {@code [0]}); each
     * {@code [i]} indexes the list the previous step produced. Negative indices count from the
     * end (Python-style). Returns {@code null} on any type mismatch / out-of-range instead of
     * throwing, so a missing field projects to absent rather than failing the event.
     */
    @SuppressWarnings("unchecked")
    private static Object resolveSegment(Object cursor, String segment) {
        if (cursor == null || segment == null || segment.isEmpty()) return null;
        int bracketStart = segment.indexOf('[');
        if (bracketStart < 0) {                                 // plain field name
            // A plain name is looked up only when the cursor is a map. Stepping into a string,
            // number or list by name yields null.
            return cursor instanceof Map<?, ?> m ? ((Map<String, Object>) m).get(segment) : null;
        }
        Object current;
        // A segment that starts with '[' indexes the cursor itself. For example, a path "[0].id"
        // only matches when the cursor is already a list, so against a payload map it yields null.
        if (bracketStart == 0) {                                // leading [i] — cursor is already a list
            current = cursor;
        } else {                                                // name[i]… — map value, then indexed
            String name = segment.substring(0, bracketStart);
            if (!(cursor instanceof Map<?, ?> m)) return null;
            current = ((Map<String, Object>) m).get(name);
        }
        int idx = bracketStart;
        // The loop walks the bracket pairs one after another. idx always points at a '[', so each
        // pass indexes into the list that the previous pass produced.
        while (idx >= 0 && idx < segment.length()) {
            int close = segment.indexOf(']', idx);
            // An unclosed bracket such as "items[0" yields null rather than throwing.
            if (close < 0) return null;                         // unbalanced '[' → no match
            String raw = segment.substring(idx + 1, close).trim();
            int index;
            try {
                // A non-numeric or empty index such as "[x]" or "[]" fails to parse and yields
                // null.
                index = Integer.parseInt(raw);
            } catch (NumberFormatException nfe) {
                return null;                                    // non-numeric index → no match
            }
            // Indexing anything that is not a list yields null. This also covers a name whose map
            // value is missing.
            if (!(current instanceof List<?> list)) return null;
            int size = list.size();
            // Negative indices count back from the end of the list. With a list of size 3, [-1]
            // resolves to 2 and [-3] to 0. Both [-4] (which resolves to -1) and [3] fall outside
            // the range and yield null.
            int resolved = index < 0 ? size + index : index;    // Python-style negative
            if (resolved < 0 || resolved >= size) return null;
            current = list.get(resolved);
            idx = close + 1;
            // Any non-'[' trailing garbage (e.g. "]]" or "x") is still malformed.
            if (idx < segment.length() && segment.charAt(idx) != '[') return null;
        }
        return current;
    }

    private StreamOperators.FlatMapOperator buildFlatMapOperator(Map<String, Object> config) {
        String splitField = (String) config.get("splitField");

        return new StreamOperators.FlatMapOperator(event -> {
            if (splitField == null) {
                return List.of(event);
            }

            try {
                com.fasterxml.jackson.databind.ObjectMapper mapper =
                    new com.fasterxml.jackson.databind.ObjectMapper();
                String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                Map<String, Object> fields = mapper.readValue(payload, Map.class);

                Object splitValue = fields.get(splitField);
                // Only a list value splits the event. An empty list returns no events at all, so
                // the input is dropped. A missing or non-list value passes the event through.
                if (splitValue instanceof List<?> list) {
                    List<StreamEvent> result = new ArrayList<>();
                    for (Object item : list) {
                        Map<String, Object> itemPayload = new LinkedHashMap<>(fields);
                        itemPayload.put(splitField, item);
                        byte[] itemBytes = mapper.writeValueAsBytes(itemPayload);
                        result.add(StreamEvent.builder()
                            .topic(event.getTopic()).type(event.getType())
                            .key(event.getKey()).payloadDirect(itemBytes)
                            .headers(event.getHeaders())
                            .timestampEpochMillis(event.getTimestampEpochMillis())
                            .build());
                    }
                    return result;
                }
            } catch (Exception e) {
                log.debug("FlatMap split failed for field '{}'", splitField, e);
            }
            return List.of(event);
        });
    }

    private StreamOperators.KeyByOperator buildKeyByOperator(Map<String, Object> config) {
        String field = (String) config.get("field");
        if (field == null) {
            throw new IllegalArgumentException("KeyBy operator requires 'field'");
        }
        return StreamOperators.KeyByOperator.fromField(field);
    }

    StreamOperators.WindowOperator buildWindowOperator(Map<String, Object> config, String agentName) {
        String specStr = (String) config.get("spec");
        if (specStr == null) {
            throw new IllegalArgumentException("Window operator requires 'spec'");
        }

        // Parse aggregations
        @SuppressWarnings("unchecked")
        Map<String, String> aggregationSpecs = (Map<String, String>) config.get("aggregations");

        Aggregators.CompositeAggregator composite = Aggregators.composite();
        if (aggregationSpecs != null) {
            for (var entry : aggregationSpecs.entrySet()) {
                composite.add(entry.getKey(), Aggregators.parse(entry.getValue()));
            }
        } else {
            // Without aggregations, the window emits a single "count" aggregate.
            composite.add("count", Aggregators.count());
        }

        WindowEngine.WindowSpec windowSpec = WindowEngine.parseSpec(specStr, composite);
        // Each window operator gets its own engine, sharing only the loader's state store.
        WindowEngine windowEngine = new WindowEngine(agentName, stateStore);

        String outputTopic = (String) config.get("outputTopic");

        // Optional custom trigger
        Object triggerCfg = config.get("trigger");
        if (triggerCfg != null) {
            WindowTrigger trig = parseTrigger(triggerCfg);
            if (trig != null) {
                windowEngine.setTrigger(trig);
            }
        }

        // Opt-in recovery: when enabled AND a state-backend provider was supplied at loader
        // construction, wire the backend and restore previously persisted windows.
        if (Boolean.getBoolean("pulse.window.recovery.enabled") && stateBackendProvider != null) {
            StateBackend backend = stateBackendProvider.apply(agentName);
            if (backend != null) {
                windowEngine.setStateBackend(backend);
                int restored = windowEngine.restoreFromBackend();
                if (restored > 0) {
                    log.info("Window recovery: agent '{}' rehydrated {} window(s) from the state backend",
                            agentName, restored);
                }
            }
        }

        // Opt-in late-event dead-letter routing: when enabled AND a late-event sink was supplied,
        // late events are handed to a LateEventRouter backed by that sink. Default off.
        if (Boolean.getBoolean("pulse.window.lateDlq.enabled") && lateEventSink != null) {
            windowEngine.setLateEventRouter(new com.cydato.agent.stream.dlq.LateEventRouter(lateEventSink));
            log.info("Late-event DLQ enabled for agent '{}' → topic '{}'", agentName,
                    com.cydato.agent.stream.dlq.LateEventRouter.dlqTopicFor(agentName));
        }

        return new StreamOperators.WindowOperator(windowEngine, windowSpec, outputTopic);
    }

    /**
     * Parses a {@code trigger} YAML config block into a {@link WindowTrigger}.
     * Supports both shorthand string form and structured maps.
     *
     * <p>Shorthand:
     * <pre>
     * trigger: ontime | on_time | default | late
     * </pre>
     *
     * <p>Structured:
     * <pre>
     * trigger:
     *   type: ontime | early | late | count | composed
     *   period: "30s"          # for early
     *   grace:  "1m"           # for late
     *   threshold: 100         # for count
     *   op: both | either      # for composed
     *   left: {...}            # for composed
     *   right: {...}           # for composed
     * </pre>
     */
    private WindowTrigger parseTrigger(Object cfg) {
        if (cfg instanceof String s) {
            return switch (s.trim().toLowerCase()) {
                case "ontime", "on_time", "default" -> OnTimeTrigger.INSTANCE;
                case "late" -> new LateTrigger();
                default -> {
                    log.warn("Unknown trigger shorthand '{}', falling back to OnTime", s);
                    yield OnTimeTrigger.INSTANCE;
                }
            };
        }
        if (cfg instanceof Map<?, ?> raw) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) raw;
            String type = String.valueOf(map.getOrDefault("type", "ontime")).toLowerCase();
            return switch (type) {
                case "ontime", "on_time", "default" -> OnTimeTrigger.INSTANCE;
                case "early" -> {
                    // An early trigger without a period fires every "1s".
                    String period = String.valueOf(map.getOrDefault("period", "1s"));
                    yield new EarlyTrigger(WindowEngine.parseDuration(period));
                }
                case "late" -> {
                    Object g = map.get("grace");
                    yield g != null
                            ? new LateTrigger(WindowEngine.parseDuration(String.valueOf(g)))
                            : new LateTrigger();
                }
                case "count" -> {
                    Object t = map.get("threshold");
                    // "count" is accepted as an alias for "threshold".
                    if (t == null) t = map.get("count");
                    if (t == null) {
                        log.warn("Count trigger requires 'threshold', falling back to OnTime");
                        yield OnTimeTrigger.INSTANCE;
                    }
                    // The threshold must read as an integer. A YAML value of 100.0 renders as
                    // "100.0", and parseLong throws NumberFormatException.
                    yield new CountTrigger(Long.parseLong(String.valueOf(t)));
                }
                case "composed", "compose" -> {
                    String op = String.valueOf(map.getOrDefault("op", "either")).toLowerCase();
                    WindowTrigger l = parseTrigger(map.get("left"));
                    WindowTrigger r = parseTrigger(map.get("right"));
                    if (l == null || r == null) {
                        log.warn("Composed trigger needs 'left' and 'right', falling back to OnTime");
                        yield OnTimeTrigger.INSTANCE;
                    }
                    // Any op other than "both" composes with either.
                    yield op.equals("both") ? ComposedTrigger.both(l, r) : ComposedTrigger.either(l, r);
                }
                default -> {
                    log.warn("Unknown trigger type '{}', falling back to OnTime", type);
                    yield OnTimeTrigger.INSTANCE;
                }
            };
        }
        log.warn("Trigger config must be a string or map, got {}", cfg == null ? "null" : cfg.getClass().getSimpleName());
        // A null result leaves the engine's existing trigger in place.
        return null;
    }

    private StreamOperators.CEPOperator buildCEPOperator(Map<String, Object> config) {
        String patternName = (String) config.getOrDefault("name", "cep-pattern");

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> sequence = (List<Map<String, Object>>) config.get("sequence");
        String withinStr = (String) config.get("within");

        CEPEngine.PatternBuilder builder = CEPEngine.Pattern.begin(patternName);

        if (sequence != null && !sequence.isEmpty()) {
            buildPatternSequence(builder, sequence);
        }

        if (withinStr != null) {
            builder.within(WindowEngine.parseDuration(withinStr));
        }

        return new StreamOperators.CEPOperator(builder.build());
    }

    private StreamOperators.StreamOperator buildPatternOperator(Map<String, Object> config) {
        return buildCEPOperator(config);
    }

    private StreamOperators.EnrichOperator buildEnrichOperator(Map<String, Object> config,
                                                                String agentName) {
        String lookupTopic = (String) config.get("lookupTopic");
        String keyField = (String) config.get("keyField");
        if (lookupTopic == null || keyField == null) {
            throw new IllegalArgumentException("Enrich operator requires 'lookupTopic' and 'keyField'");
        }
        return new StreamOperators.EnrichOperator(lookupTopic, keyField, stateStore, agentName);
    }

    /**
     * Builds a {@link BroadcastJoinOperator} from a YAML operator entry of the form:
     *
     * <pre>
     * - type: broadcastJoin
     *   name: prices
     *   streamingTopic: events
     *   joinKeyField: product_id
     *   refreshMode: explicit        # explicit | periodic | cdc (default: explicit)
     *   intervalMillis: 30000        # only when refreshMode == periodic
     *   maxBytes: 1073741824         # optional, default 1 GiB
     * </pre>
     *
     * @throws IllegalStateException if no {@link StateBackend} provider was supplied
     *                               at loader construction — the deploy-time caller
     *                               should use {@link #StreamAgentLoader(AgentStateStore,
     *                               java.util.function.Function)}.
     */
    private BroadcastJoinOperator buildBroadcastJoinOperator(Map<String, Object> config,
                                                             String agentName) {
        // The check runs before any field is read, so a missing provider fails even for an
        // otherwise valid entry.
        if (stateBackendProvider == null) {
            throw new IllegalStateException(
                "broadcastJoin operator requires a StateBackend provider — "
                + "construct StreamAgentLoader with the 2-arg constructor "
                + "(e.g. StateBackends::defaultBackend) for agent '" + agentName + "'");
        }
        String name = (String) config.getOrDefault("name", "broadcast-join");
        String streamingTopic = (String) config.get("streamingTopic");
        String joinKeyField = (String) config.get("joinKeyField");
        if (joinKeyField == null) {
            throw new IllegalArgumentException(
                "broadcastJoin operator requires 'joinKeyField' on agent '" + agentName + "'");
        }
        // The default is 1073741824 bytes, which is 2^30 (1 GiB). A non-numeric maxBytes throws
        // ClassCastException.
        long maxBytes = config.containsKey("maxBytes")
            ? ((Number) config.get("maxBytes")).longValue()
            : 1073741824L;

        // The loader does not own a data source for the broadcast side: periodic refresh uses an
        // empty supplier and cdc a blocking placeholder, so applications drive refresh themselves.
        String refreshMode = ((String) config.getOrDefault("refreshMode", "explicit")).toLowerCase();
        BroadcastRefreshSource refreshSource = switch (refreshMode) {
            case "periodic" -> {
                // The periodic default is 30_000 ms, which is 30 s.
                long intervalMs = config.containsKey("intervalMillis")
                    ? ((Number) config.get("intervalMillis")).longValue()
                    : 30_000L;
                yield BroadcastRefreshSource.periodic(java.util.Collections::emptyList, intervalMs);
            }
            case "cdc" -> BroadcastRefreshSource.cdc(() -> {
                // Placeholder: blocks until interrupted and never yields a change.
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                return null;
            });
            default -> BroadcastRefreshSource.explicit();
        };

        return BroadcastJoinOperator.builder()
            .agentId(agentName)
            .name(name)
            .streamingTopic(streamingTopic)
            .joinKeyField(joinKeyField)
            .stateBackend(stateBackendProvider.apply(agentName))
            .refreshSource(refreshSource)
            .maxBytes(maxBytes)
            .build();
    }

    // ==================== Reduce / Aggregate ====================

    /**
     * Builds a keyed {@code reduce} operator from the YAML surface:
     * <pre>
     * {type: reduce, key: "{region}", field: value, function: sum, outputField: total}
     * </pre>
     * {@code function} is one of {sum, min, max, first, last, count, concat}; {@code separator}
     * is passed through as well.
     */
    private StreamOperators.ReduceOperator buildReduceOperator(Map<String, Object> config) {
        String field = (String) config.get("field");
        String fnStr = (String) config.get("function");
        if (fnStr == null || fnStr.isBlank()) {
            throw new IllegalArgumentException(
                    "reduce operator requires 'function' (sum | min | max | first | last | count | concat)");
        }
        StreamOperators.ReduceOperator.Fn fn;
        try {
            // Locale.ROOT keeps the uppercasing independent of the JVM default locale.
            fn = StreamOperators.ReduceOperator.Fn.valueOf(fnStr.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("reduce operator has unknown function '" + fnStr
                    + "' — use sum | min | max | first | last | count | concat");
        }
        return new StreamOperators.ReduceOperator(
                field, fn,
                (String) config.get("key"),
                (String) config.get("outputField"),
                (String) config.get("separator"));
    }

    /**
     * Builds an {@code aggregate} operator from the YAML surface:
     * <pre>
     * {type: aggregate, key: "{userId}", aggregations: {totalOrders: "count", avgValue: "avg:value"}}
     * </pre>
     * {@code aggregations} is an output-field → spec map.
     */
    private StreamOperators.AggregateOperator buildAggregateOperator(Map<String, Object> config) {
        Object aggsObj = config.get("aggregations");
        if (!(aggsObj instanceof Map<?, ?> raw) || raw.isEmpty()) {
            throw new IllegalArgumentException("aggregate operator requires a non-empty 'aggregations' map");
        }
        Map<String, String> specs = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            specs.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return new StreamOperators.AggregateOperator(specs, (String) config.get("key"));
    }

    // ==================== Dedup ====================

    /**
     * Builds a keyed {@code dedup} operator:
     * <pre>
     * {type: dedup, key: orderId, window: 1h}
     * </pre>
     * {@code key} is a field (a comma-separated string or a list of fields) that identifies a
     * duplicate; {@code window} is the suppression horizon (a duration like {@code 1h} /
     * {@code 30m}, or a raw number of millis), 0 when omitted.
     */
    private StreamOperators.DedupOperator buildDedupOperator(Map<String, Object> config) {
        Object keyObj = config.get("key");
        java.util.List<String> keyFields = new java.util.ArrayList<>();
        if (keyObj instanceof String s && !s.isBlank()) {
            // Commas separate fields and blanks are dropped, so "a, b,,c" gives [a, b, c].
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) keyFields.add(part.trim());
            }
        } else if (keyObj instanceof java.util.List<?> l) {
            for (Object o : l) {
                if (o != null && !String.valueOf(o).isBlank()) keyFields.add(String.valueOf(o).trim());
            }
        }
        if (keyFields.isEmpty()) {
            throw new IllegalArgumentException("dedup operator requires a non-empty 'key' (a field or list of fields)");
        }
        long windowMillis = 0L;
        Object window = config.get("window");
        if (window instanceof String ws && !ws.isBlank()) {
            windowMillis = WindowEngine.parseDuration(ws).toMillis();
        } else if (window instanceof Number n) {
            // A numeric window is taken as milliseconds, and an omitted window stays 0.
            windowMillis = n.longValue();
        }
        return new StreamOperators.DedupOperator(keyFields, windowMillis);
    }

    // ==================== Stream-Stream Join (interval join) ====================

    /**
     * Builds a {@code join} operator — a stream-stream interval join that correlates
     * two topics within a time window:
     * <pre>
     * {type: join, leftTopic: orders, rightTopic: payments, on: orderId,
     *  joinType: left, window: 30m, outputTopic: enriched}
     * </pre>
     * {@code joinType} is inner|left|right|full (default inner); {@code on} is a field name or
     * {@code keys} to match on the event key (default).
     */
    private StreamJoin.JoinOperator buildJoinOperator(Map<String, Object> config) {
        String leftTopic = str(config.get("leftTopic"));
        String rightTopic = str(config.get("rightTopic"));
        if (leftTopic == null || rightTopic == null) {
            throw new IllegalArgumentException("join operator requires 'leftTopic' and 'rightTopic'");
        }
        String windowStr = str(config.get("window"));
        // str returns null for non-strings, so a numeric window such as 300000 is rejected as
        // missing.
        if (windowStr == null) {
            throw new IllegalArgumentException("join operator requires a 'window' (e.g. 5m)");
        }
        StreamJoin.JoinType type = StreamJoin.JoinType.INNER;
        String typeStr = str(config.get("joinType"));
        if (typeStr != null) {
            try {
                type = StreamJoin.JoinType.valueOf(typeStr.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("join.joinType '" + typeStr + "' — use inner | left | right | full");
            }
        }
        String on = str(config.get("on"));
        // A blank on, or "keys" in any case, joins on the event key.
        StreamJoin.JoinCondition condition = (on == null || on.isBlank() || on.equalsIgnoreCase("keys"))
                ? StreamJoin.JoinCondition.onKeys()
                : StreamJoin.JoinCondition.onField(on);
        StreamJoin.JoinWindow window = new StreamJoin.JoinWindow(WindowEngine.parseDuration(windowStr));
        return new StreamJoin.JoinOperator(leftTopic, rightTopic, type, condition, window,
                str(config.get("outputTopic")));
    }

    // ==================== Process (timers) ====================

    /**
     * Builds a {@code process} operator — a keyed timer/state operator.
     *
     * <pre>
     * {type: process, key: "{orderId}", timeout: 30s, timer: processing,
     *  onTimeout: emit, outputType: esme_timeout, outputTopic: alerts}
     * </pre>
     *
     * <p>{@code timeout} is a duration or a number of millis and must be positive; {@code timer}
     * is {@code processing} (default) or {@code event}; {@code reset} and {@code passThrough}
     * default to true; {@code onTimeout} is {@code emit} (default) or {@code drop};
     * {@code stateFields} is a list or comma-separated string of fields.
     */
    private StreamOperators.ProcessOperator buildProcessOperator(Map<String, Object> config) {
        long timeoutMillis;
        String timeoutStr = str(config.get("timeout"));
        if (timeoutStr != null) {
            timeoutMillis = WindowEngine.parseDuration(timeoutStr).toMillis();
        } else if (config.get("timeout") instanceof Number n) {
            timeoutMillis = n.longValue();
        } else {
            throw new IllegalArgumentException("process operator requires a 'timeout' (e.g. 30s)");
        }
        // Zero and negative timeouts such as "0s" or -5 are rejected.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("process.timeout must be positive");
        }

        StreamOperators.ProcessOperator.TimerDomain domain =
                StreamOperators.ProcessOperator.TimerDomain.PROCESSING;
        String timer = str(config.get("timer"));
        if (timer != null) {
            domain = switch (timer.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "processing", "processing_time", "processingtime", "wall", "wallclock" ->
                        StreamOperators.ProcessOperator.TimerDomain.PROCESSING;
                case "event", "event_time", "eventtime" -> StreamOperators.ProcessOperator.TimerDomain.EVENT;
                default -> throw new IllegalArgumentException("process.timer '" + timer
                        + "' — use processing | event");
            };
        }

        // Only a real Boolean false turns these off. The string "false" leaves both flags true.
        boolean reset = !(config.get("reset") instanceof Boolean b) || b;
        boolean passThrough = !(config.get("passThrough") instanceof Boolean p) || p;

        boolean emitOnTimeout = true;
        String onTimeout = str(config.get("onTimeout"));
        if (onTimeout != null) {
            String t = onTimeout.trim().toLowerCase(java.util.Locale.ROOT);
            // "none" and "noop" are accepted as aliases for "drop".
            if (t.equals("drop") || t.equals("none") || t.equals("noop")) {
                emitOnTimeout = false;
            } else if (!t.equals("emit")) {
                throw new IllegalArgumentException("process.onTimeout '" + onTimeout + "' — use emit | drop");
            }
        }

        java.util.List<String> stateFields = new java.util.ArrayList<>();
        Object sf = config.get("stateFields");
        if (sf instanceof java.util.List<?> l) {
            for (Object o : l) if (o != null && !String.valueOf(o).isBlank()) stateFields.add(String.valueOf(o).trim());
        } else if (sf instanceof String s && !s.isBlank()) {
            for (String part : s.split(",")) if (!part.trim().isEmpty()) stateFields.add(part.trim());
        }

        return new StreamOperators.ProcessOperator(
                str(config.get("key")), domain, timeoutMillis, reset, passThrough,
                emitOnTimeout, str(config.get("outputType")), stateFields,
                str(config.get("outputTopic")));
    }

    /** Returns the (non-blank) string value of {@code o}, or {@code null}. */
    private static String str(Object o) {
        // Blank strings and non-strings both map to null, so callers treat them as absent.
        return (o instanceof String s && !s.isBlank()) ? s : null;
    }

    private StreamOperators.BranchOperator buildBranchOperator(Map<String, Object> config) {
        @SuppressWarnings("unchecked")
        List<Map<String, String>> branches = (List<Map<String, String>>) config.get("branches");
        if (branches == null || branches.isEmpty()) {
            throw new IllegalArgumentException("Branch operator requires 'branches'");
        }

        List<java.util.function.Predicate<StreamEvent>> conditions = new ArrayList<>();
        List<String> topics = new ArrayList<>();

        for (Map<String, String> branch : branches) {
            String condition = branch.get("condition");
            String topic = branch.get("topic");
            if (condition == null || topic == null) {
                throw new IllegalArgumentException("Each branch requires 'condition' and 'topic'");
            }
            Function<Map<String, Object>, Boolean> condFn = ConditionEvaluator.parse(condition);
            conditions.add(event -> {
                Map<String, Object> ctx = eventToContext(event);
                // A condition that throws counts as not matching. Conditions and topics stay
                // index-aligned, so the branch at position i routes to topics.get(i).
                try { return condFn.apply(ctx); } catch (Exception e) { return false; }
            });
            topics.add(topic);
        }

        return new StreamOperators.BranchOperator(conditions, topics);
    }

    // ==================== CEP pattern builder ====================

    private void buildPatternSequence(CEPEngine.PatternBuilder builder, List<Map<String, Object>> sequence) {
        boolean first = true;
        for (Map<String, Object> step : sequence) {
            String matchCondition = (String) step.get("match");
            if (matchCondition == null) {
                // A step without a match is skipped entirely, including its times and within.
                continue;
            }

            Function<Map<String, Object>, Boolean> condFn = ConditionEvaluator.parse(matchCondition);
            CEPEngine.PatternCondition patternCond = event -> {
                Map<String, Object> ctx = eventToContext(event);
                try { return condFn.apply(ctx); } catch (Exception e) { return false; }
            };

            // The first usable step opens the pattern, so its follow value is ignored.
            if (!first) {
                String followType = (String) step.getOrDefault("follow", "followedBy");
                // The default name uses the step's position in the full list, including skipped
                // steps. indexOf finds the first equal map, so two identical steps share a name.
                String stepName = (String) step.getOrDefault("name", "step-" + sequence.indexOf(step));

                switch (followType.toLowerCase()) {
                    case "followedbyany" -> builder.followedByAny(stepName);
                    case "notfollowedby" -> builder.notFollowedBy(stepName);
                    default -> builder.followedBy(stepName);
                }
            }

            Object timesObj = step.get("times");
            if (timesObj instanceof Number n) {
                builder.times(n.intValue());
            }

            Object withinObj = step.get("within");
            if (withinObj instanceof String ws) {
                builder.within(WindowEngine.parseDuration(ws));
            }

            // The condition is attached after the follow call, so it belongs to the step that call
            // opened.
            builder.where(patternCond);
            first = false;
        }
    }

    // ==================== Helpers ====================

    /**
     * Builds the per-event evaluation context: event metadata (with and without the
     * {@code event_} prefix), the timestamp, the raw payload string, the top-level fields of a
     * JSON-object payload, and the headers as {@code header.*} entries.
     */
    static Map<String, Object> eventToContext(StreamEvent event) {
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("event_id", event.getId());
        ctx.put("event_type", event.getType());
        ctx.put("event_topic", event.getTopic());
        ctx.put("event_key", event.getKey());

        // Also put without event_ prefix for simpler conditions
        ctx.put("type", event.getType());
        ctx.put("topic", event.getTopic());
        ctx.put("key", event.getKey());
        ctx.put("timestamp", event.getTimestampEpochMillis());

        if (event.payloadLength() > 0) {
            String payloadStr = new String(event.payloadDirect(), StandardCharsets.UTF_8);
            ctx.put("payload", payloadStr);
            try {
                ObjectMapper mapper = new ObjectMapper();
                // A payload that is valid JSON but not an object, such as an array, fails to read
                // as a Map. In that case only the raw "payload" string is exposed.
                Map<String, Object> fields = mapper.readValue(payloadStr, Map.class);
                // Payload fields are added after the metadata, so a payload key such as "type" or
                // "timestamp" overrides the event's own value in conditions and templates.
                ctx.putAll(fields);
            } catch (Exception e) {
                // Non-JSON payload: only the raw string is exposed.
            }
        }

        // Headers as header.* prefixed
        for (var entry : event.getHeaders().entrySet()) {
            // Headers are added last, so "header.<name>" always reflects the event header even if
            // the payload has a key with that exact name.
            ctx.put("header." + entry.getKey(), entry.getValue());
        }

        return ctx;
    }

    private static List<Map<String, Object>> getList(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof List<?> list) {
            // Auto-flatten the size-1 double-wrap shape, where the operator list arrives
            // wrapped in an extra outer list (`[[op, op, ...]]`).
            if (list.size() == 1 && list.get(0) instanceof List) {
                log.warn("Streaming config field '{}' was double-wrapped (size-1 outer list containing "
                       + "the operators array). Auto-flattening; please re-save the agent to clean up "
                       + "the persisted shape.", key);
                // This accepts the shape [[op1, op2]] as [op1, op2]. A normal list with a single
                // operator map is not affected.
                return (List<Map<String, Object>>) list.get(0);
            }
            // The element types are not checked here. A non-map entry fails later, when
            // buildPipeline iterates the operators.
            return (List<Map<String, Object>>) list;
        }
        return List.of();
    }

    private static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Map<?, ?> m) {
            return (Map<String, Object>) m;
        }
        return null;
    }

    // ==================== Config record ====================

    /**
     * Parsed streaming pipeline configuration.
     */
    public record StreamPipelineConfig(
        List<Map<String, Object>> operators,
        List<Map<String, Object>> patterns,
        String changelog,
        /**
         * Per-agent pipeline parallelism read off {@code parallelism} in the source YAML.
         * May be null when the YAML doesn't declare it.
         */
        Integer parallelism
    ) {
        public StreamPipelineConfig {
            // List.copyOf makes both lists immutable and throws on a null element. It copies only
            // the list, so the operator maps inside are shared with the caller.
            operators = operators != null ? List.copyOf(operators) : List.of();
            patterns = patterns != null ? List.copyOf(patterns) : List.of();
            // loadStreamConfig already drops values below 1, so this only rejects callers that
            // build the record directly.
            if (parallelism != null && parallelism < 1) {
                throw new IllegalArgumentException("parallelism must be >= 1 when set, got " + parallelism);
            }
        }

        /** Constructor for callers that don't set parallelism. */
        public StreamPipelineConfig(List<Map<String, Object>> operators,
                                     List<Map<String, Object>> patterns,
                                     String changelog) {
            this(operators, patterns, changelog, null);
        }
    }
}
