package com.cydato.pulse.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.stream.operators.AsyncIOOperator;
import com.cydato.agent.stream.operators.IdempotencyGuard;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.ml.OnnxMlPredictor;
import com.cydato.pulse.ml.ViralityRetrainer;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.wasm.ChicoryWasmRunner;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);
    /**
     * One shared mapper serves every agent. ObjectMapper is thread-safe for reads and writes once
     * it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseConfig config;

    /**
     * Factory for injecting a custom {@link LlmClient} implementation.
     *
     * <p>When it yields a client, that client is used instead of building an
     * {@link HttpLlmClient} from the configured provider.
     */
    @FunctionalInterface
    public interface LlmClientFactory {
        /**
         * A null return falls back to an HttpLlmClient built from the provider. A thrown exception
         * is logged and takes the same path.
         */
        LlmClient create(String provider, String model, String apiKey, Duration timeout);
    }


    /**
     * MCP runtime for the {@code mcpCall} / {@code publish} streaming operators.
     * Null → no MCP invoker is built.
     */
    private volatile OrgScopedMcpRuntime orgScopedMcpRuntime;

    /** Per-org ONNX model predictor. Null → no ml_predict / ml_train hooks are built. */
    private volatile OnnxMlPredictor mlPredictor;

    /** Chicory WASM runner. Null → no wasm hook is built. */
    private volatile ChicoryWasmRunner wasmRunner;

    private final DataSource dataSource;
    private volatile IdempotencyGuard publishIdempotencyGuard;

    /**
     * Dead-letter store, built lazily from the DataSource by
     * {@link #deadLetterStore()}.
     */
    private volatile JdbcDeadLetterStore deadLetterStore;

    /**
     * Optional LLM client factory override. When it yields a client,
     * {@link HttpLlmClient} is not built. Null → default path.
     */
    private volatile LlmClientFactory llmClientFactory;


    /**
     * Callback that requests human approval for an agent's output.
     */
    @FunctionalInterface
    public interface HumanApprovalRequester {
        String request(String agentId, String topic, String payload);
    }

    /**
     * Optional external verifier that scores a source agent's reasoning result.
     */
    @FunctionalInterface
    public interface ExternalVerifier {
        Double score(String agentId, String payload, ReasoningResult result,
                     Map<String, Object> actionParams);
    }

    /** Connector subtypes the manager recognises. */
    private static final Set<String> KNOWN_CONNECTOR_SUBTYPES = Set.of("telegram", "slack", "email",
            "dashboard", "webhook", "file", "local-folder", "http-push", "http", "kafka", "kafka-sink", "postgres",
            "postgres-insert", "postgres-sink", "mongodb", "elasticsearch", "redis", "s3", "s3-writer", "mqtt",
            "streamflow", "native", "streamflow-source", "kafka-source", "kafka-consumer", "webhook-source",
            "http-source", "http-poll", "file-source", "manual", "postgres-source", "postgres-poll", "postgres-cdc",
            "mongodb-source", "redis-source", "imap", "email-ingest", "s3-source", "s3-reader", "mqtt-source",
            "mqtt-stream");

    private volatile HumanApprovalRequester humanApprovalRequester;
    private volatile ExternalVerifier externalVerifier;

    /** Optional semantic scorer for cognitive profiles. */
    private volatile CognitiveProfile.SemanticScorer semanticScorer;


    // ── Helper ────────────────────────────────────────────────────────────

    private static String firstNonBlank(Object... values) {
        for (Object v : values) {
            if (v == null) continue;
            // Values are stringified and trimmed. The literal "null" in any case counts as absent,
            // so a null already passed through String.valueOf is skipped.
            String s = String.valueOf(v).trim();
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
        }
        return null;
    }

    private static String firstElement(Object listLike) {
        // Only a non-empty List yields a value. Other types, arrays included, return null.
        if (listLike instanceof List<?> list && !list.isEmpty()) {
            Object first = list.get(0);
            return first == null ? null : String.valueOf(first);
        }
        return null;
    }

    // ── Engine wiring ────────────────────────────────────────────────────

    private ReasoningEngine createEchoEngine() {
        // Deterministic offline engine: returns input as "reasoning"
        return (definition, context) -> {
            // Without user_message, the whole context's toString is echoed. The cast pins
            // String.valueOf(Object), which prints "null" for a null message.
            String message = context.containsKey("user_message")
                    ? String.valueOf((Object) context.get("user_message")) : context.toString();
            String reasoning = "Echo: " + message;
            return new ReasoningResult(reasoning, List.of(), List.of(), 1.0);
        };
    }

    // ── LLM invocation inside emit() chain ─────────────────────────────

    /**
     * Build a streaming-time LLM invoker only when the agent's
     * {@code operators:} list declares an LLM operator
     * ({@code mapLLM}, {@code map_llm} or {@code extract}).
     *
     * <p>The agent's provider/model/apiKey win when present; otherwise the
     * manager-level config is used. Returns null when no such operator is
     * declared or no client can be resolved.
     */
    private AsyncIOOperator.LlmInvoker buildStreamingLlmInvoker(PulseAgentConfig agentConfig) {
        if (!declaresLlmOperator(agentConfig)) return null;
        Map<String, Object> agentCfg = agentConfig.config();
        String provider = config.getLlmProvider();
        String model = config.getLlmModel();
        String apiKey = config.getLlmApiKey();
        if (agentCfg.containsKey("provider")) {
            String ap = String.valueOf(agentCfg.get("provider"));
            // A blank or "echo" agent provider does not override; the manager-level provider
            // stays.
            if (!ap.isBlank() && !"echo".equalsIgnoreCase(ap)) provider = ap;
        }
        if (agentCfg.containsKey("model")) {
            String am = String.valueOf(agentCfg.get("model"));
            if (!am.isBlank()) model = am;
        }
        // apiKey is taken whenever the key is present, even if blank, unlike provider and model.
        if (agentCfg.containsKey("apiKey")) apiKey = String.valueOf(agentCfg.get("apiKey"));
        // Ollama can be slow; give it 5 min. Other providers get 60 s.
        Duration timeout = "ollama".equalsIgnoreCase(provider == null ? "" : provider)
                ? Duration.ofSeconds(300)
                : Duration.ofSeconds(60);

        // A client from a custom llmClientFactory, if any, replaces the
        // HttpLlmClient path.
        LlmClient client = null;
        // The volatile field is read once, so the null check and the call use the same factory.
        LlmClientFactory factory = llmClientFactory;
        if (factory != null) {
            try {
                client = factory.create(provider, model, apiKey, timeout);
            } catch (Exception e) {
                log.warn("B-109: custom LlmClientFactory threw for streaming agent {} — {}",
                        agentConfig.name(), e.getMessage());
            }
        }
        if (client == null) {
            // Without a factory client, a blank or echo provider means no streaming LLM. A factory
            // client is still used even when the provider is echo.
            if (provider == null || provider.isBlank() || "echo".equalsIgnoreCase(provider)) return null;
            client = new HttpLlmClient(provider, apiKey, null, timeout);
        }
        LlmClient resolvedClient = client;
        // Model precedence: the request's model, then the agent or manager model, then
        // "mock-model".
        String defaultModel = (model != null && !model.isBlank()) ? model : "mock-model";
        return req -> {
            // Only the prompt is sent, as a single user message; no system prompt is included.
            // Temperature defaults to 0.7 and maxTokens to 1024 when unset.
            LlmClient.LlmRequest request = new LlmClient.LlmRequest(
                    req.model() != null && !req.model().isBlank() ? req.model() : defaultModel,
                    List.of(new LlmClient.LlmRequest.Message("user", req.prompt())),
                    List.of(),
                    req.temperature() != null ? req.temperature().doubleValue() : 0.7,
                    req.maxTokens() != null ? req.maxTokens().intValue() : 1024);
            LlmClient.LlmResponse response = resolvedClient.chatCompletion(request);
            // A null response or content becomes "", so the operator always receives a string.
            return response != null && response.content() != null ? response.content() : "";
        };
    }

    private static boolean declaresLlmOperator(PulseAgentConfig agentConfig) {
        return declaresOperator(agentConfig, "mapllm", "map_llm", "extract");
    }

    /**
     * Lazily build (or return) the {@link IdempotencyGuard} backed by the
     * DataSource.
     */
    private IdempotencyGuard publishIdempotencyGuard() {
        // Double-checked locking. The field is volatile, so a thread that sees a non-null guard
        // sees it fully built. The local copy keeps the fast path to one volatile read, and at
        // most one guard is built per manager.
        IdempotencyGuard g = publishIdempotencyGuard;
        if (g == null) {
            synchronized (this) {
                g = publishIdempotencyGuard;
                if (g == null) {
                    g = new JdbcIdempotencyGuard(dataSource);
                    publishIdempotencyGuard = g;
                }
            }
        }
        return g;
    }

    /**
     * Package-private accessor that lazily builds (or returns) the dead-letter
     * store backed by the DataSource.
     */
    JdbcDeadLetterStore deadLetterStore() {
        // This uses the same lazy pattern as publishIdempotencyGuard, locking on the same monitor.
        JdbcDeadLetterStore s = deadLetterStore;
        if (s == null) {
            synchronized (this) {
                s = deadLetterStore;
                if (s == null) {
                    s = new JdbcDeadLetterStore(dataSource);
                    deadLetterStore = s;
                }
            }
        }
        return s;
    }

    /**
     * Build an {@link AsyncIOOperator.McpInvoker} only when the agent's
     * {@code operators:[]} declares {@code mcpCall(...)} or {@code publish}.
     * The returned invoker delegates to the org-scoped MCP runtime under the
     * current org. Returns null when no such operator is declared or no
     * runtime is set.
     */
    private AsyncIOOperator.McpInvoker buildStreamingMcpInvoker(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mcpcall", "mcp_call", "publish")) return null;
        OrgScopedMcpRuntime runtime = orgScopedMcpRuntime;
        if (runtime == null) return null;
        // The org is read once, when the invoker is built, and captured. Every call then uses that
        // org, even on another thread. The runtime is captured too, so later changes to the field
        // don't reach invokers already built.
        String orgId = OrgContext.currentOrDefault();
        return (tool, args) -> {
            McpTool.ToolResult r = runtime.executeTool(orgId, tool, args);
            return new AsyncIOOperator.McpInvoker.McpResult(r.success(), r.output(), r.error());
        };
    }

    /** ml_predict(model) — scores the event payload features against the org's ONNX model. */
    private AsyncIOOperator.MlPredictor buildStreamingMlPredictor(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mlpredict", "ml_predict")) return null;
        OnnxMlPredictor predictor = mlPredictor;
        if (predictor == null) return null;
        // The org is captured at build time, as for the MCP invoker.
        String orgId = OrgContext.currentOrDefault();
        return (model, features) -> predictor.predict(orgId, model, features);
    }

    /**
     * Build an {@link AsyncIOOperator.MlTrainer} only when the agent's
     * {@code operators:[]} declares {@code mlTrain(...)}. Closes over a fresh
     * {@link ViralityRetrainer} bound to the predictor's store, so retrained
     * models land in the same registry the {@code ml_predict} operator uses.
     * Returns null when the operator is absent or no predictor is set.
     *
     * <p>Each row of {@code X} is paired with the matching label in {@code y}.
     */
    private AsyncIOOperator.MlTrainer buildStreamingMlTrainer(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mltrain", "ml_train")) return null;
        OnnxMlPredictor predictor = mlPredictor;
        if (predictor == null) return null;
        String orgId = OrgContext.currentOrDefault();
        // Each built trainer gets its own retrainer, sharing the predictor's store.
        ViralityRetrainer retrainer = new ViralityRetrainer(predictor.store());
        return (model, featureNames, outputTensorName, X, y) -> {
            // X and y are paired by index. y needs at least X.length entries or this throws
            // ArrayIndexOutOfBoundsException; extra labels are ignored. An empty X passes zero
            // rows to retrain.
            List<ViralityRetrainer.TrainingRow> rows = new ArrayList<>(X.length);
            for (int i = 0; i < X.length; i++) {
                rows.add(new ViralityRetrainer.TrainingRow(X[i], y[i]));
            }
            retrainer.retrain(orgId, model, featureNames, outputTensorName, rows);
        };
    }

    /** wasm(module) — runs the WASM module against the event payload. */
    private AsyncIOOperator.WasmRunner buildStreamingWasmRunner(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "wasm")) return null;
        ChicoryWasmRunner runner = wasmRunner;
        if (runner == null) return null;
        // The org is captured at build time, as for the MCP invoker.
        String orgId = OrgContext.currentOrDefault();
        return (module, payload) -> runner.process(orgId, module, payload);
    }

    private static boolean declaresOperator(PulseAgentConfig agentConfig, String... types) {
        Object opsObj = agentConfig.config().get("operators");
        if (!(opsObj instanceof List<?> ops)) return false;
        for (Object o : ops) {
            if (!(o instanceof Map<?, ?> opMap)) continue;
            Object t = opMap.get("type");
            if (t instanceof String s) {
                // Types are matched after trimming and lower-casing with Locale.ROOT, so callers
                // must pass lower-case names. "mapLLM" and " MapLlm " both match "mapllm". Entries
                // that are not maps, or have no string type, are ignored. A missing or non-list
                // operators value gives false.
                String lower = s.trim().toLowerCase(Locale.ROOT);
                for (String want : types) {
                    if (lower.equals(want)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Pull the agent's system prompt out of its merged config. The keys are
     * checked in priority order:
     *
     * <ol>
     *   <li>{@code systemPrompt}</li>
     *   <li>{@code instructions}</li>
     *   <li>{@code llmInstructions}</li>
     * </ol>
     *
     * <p>Returns null if none of them holds a non-blank string.
     */
    static String resolveSystemPrompt(Map<String, Object> agentCfg) {
        if (agentCfg == null) return null;
        // The first non-blank string wins. Non-string values, such as a list, are skipped rather
        // than converted.
        for (String key : new String[] { "systemPrompt", "instructions", "llmInstructions" }) {
            Object v = agentCfg.get(key);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    private AgentDefinition buildAgentDefinition(PulseAgentConfig agentConfig) {
        AgentDefinition def = new AgentDefinition();
        def.setName(agentConfig.name());
        def.setDescription(agentConfig.description());
        def.setActions(List.of("emit_event"));
        Map<String, Object> agentCfg = agentConfig.config();
        // Prepend the cognitive-profile preamble, if any, to the resolved prompt.
        String prompt = resolveSystemPrompt(agentCfg);
        String cognitivePreamble = CognitiveProfile.from(agentCfg).composeSystemPromptPreamble();
        if (!cognitivePreamble.isBlank()) {
            String base = prompt == null ? "" : prompt;
            // With both present, the prompt is the preamble, then "\n---\n# TASK\n", then the task
            // prompt. A blank prompt leaves only the preamble.
            def.setSystemPrompt(base.isBlank()
                    ? cognitivePreamble
                    : cognitivePreamble + "\n---\n# TASK\n" + base);
        } else if (prompt != null) {
            def.setSystemPrompt(prompt);
        }
        // Copy the declared tool names onto the definition.
        if (agentCfg.containsKey("tools") && agentCfg.get("tools") instanceof List<?> toolsList) {
            List<String> tools = new ArrayList<>();
            // Each entry is stringified, so a null element becomes "null".
            for (Object t : toolsList) tools.add(String.valueOf(t));
            def.setTools(tools);
        }
        return def;
    }

    private String buildEmitPayload(StreamEvent upstream, PulseAgentConfig agentConfig,
                                    String agentId, String reasoning, double confidence,
                                    Map<String, Object> actionParams, String reason) {
        // Build the emit payload:
        //   1. Parse the upstream body. If it is a JSON object, seed the output
        //      with its fields as the baseline (modulated by pass_through rules).
        //   2. Resolve `${field}` interpolation in the action params against the
        //      parsed upstream root.
        //   3. Stamp the engine fields (agentName / reasoning / confidence /
        //      source_*), then the action and reason.
        //   4. Hoist the resolved action fields onto the top level.
        Map<String, Object> emit = new LinkedHashMap<>();
        // This is never null. A non-object or unparsable body yields an empty map, which turns off
        // pass-through below and leaves every placeholder unresolved.
        Map<String, Object> parsedUpstream = parseUpstreamRoot(upstream, agentConfig);

        List<String> whitelist = readPassThroughFields(agentConfig);
        // "*" acts as a wildcard only when it is the sole entry. In a longer list it is looked up
        // as an ordinary field name.
        boolean wildcard = whitelist.size() == 1 && "*".equals(whitelist.get(0));
        // A rule-based agent with no pass_through list copies the whole upstream object.
        // String.valueOf turns a null engine into "null", which never matches.
        boolean ruleDefault = whitelist.isEmpty()
                && "rule-based".equalsIgnoreCase(String.valueOf(agentConfig.engine()));
        if ((!whitelist.isEmpty() || ruleDefault) && !parsedUpstream.isEmpty()) {
            if (wildcard || ruleDefault) {
                for (Map.Entry<String, Object> entry : parsedUpstream.entrySet()) {
                    // Wildcard and rule-based copies skip keys that isEnvelopeKey accepts. An
                    // explicit whitelist copies its named keys regardless.
                    if (isEnvelopeKey(entry.getKey())) continue;
                    emit.put(entry.getKey(), entry.getValue());
                }
            } else {
                for (String k : whitelist) {
                    if (parsedUpstream.containsKey(k)) {
                        emit.put(k, parsedUpstream.get(k));
                    }
                }
            }
        }

        // Interpolate ${field} references against the parsed upstream root
        // before the params land on the emit payload.
        Map<String, Object> resolvedActionParams = actionParams == null
                ? null
                : interpolatePlaceholdersOnMap(actionParams, parsedUpstream);

        // Engine fields are written after pass-through, so an upstream field of the same name,
        // such as "confidence", is overwritten.
        emit.put("agentId", agentId);
        emit.put("agentName", agentConfig.name());
        emit.put("reasoning", reasoning);
        emit.put("confidence", confidence);
        emit.put("source_event_id", upstream.getId());
        emit.put("source_topic", upstream.getTopic());
        // Surface the upstream key, only when the upstream event actually had one.
        String srcKey = extractUpstreamSourceKey(upstream);
        // Empty keys are skipped as well, so receivers see either a non-empty source_key or none
        // at all.
        if (srcKey != null && !srcKey.isEmpty()) {
            emit.put("source_key", srcKey);
        }
        if (resolvedActionParams != null) emit.put("action", resolvedActionParams);
        if (reason != null) emit.put("reason", reason);
        // Project the resolved action fields onto the top-level payload as
        // well, so receivers can read them without reaching into "action".
        // They are written last, so they win on key collisions.
        if (resolvedActionParams != null) {
            for (Map.Entry<String, Object> entry : resolvedActionParams.entrySet()) {
                if (entry.getKey() == null) continue;
                emit.put(entry.getKey(), entry.getValue());
            }
        }

        try {
            return MAPPER.writeValueAsString(emit);
        } catch (Exception e) {
            log.warn("Agent {} failed to serialise emit payload — falling back to minimal envelope",
                    agentConfig.name(), e);
            try {
                // The fallback holds only agentId, agentName, reasoning and error. The upstream,
                // action and reason values are left out.
                Map<String, Object> fallback = new LinkedHashMap<>();
                fallback.put("agentId", agentId);
                fallback.put("agentName", agentConfig.name());
                // A null reasoning becomes "", so the fallback always carries a reasoning field.
                fallback.put("reasoning", reasoning == null ? "" : reasoning);
                fallback.put("error", "emit-serialisation-failed");
                return MAPPER.writeValueAsString(fallback);
            } catch (Exception inner) {
                // Hard fallback if even the minimal envelope can't serialise.
                return "{\"agentId\":\"" + escapeJsonString(agentId)
                        + "\",\"agentName\":\"" + escapeJsonString(agentConfig.name())
                        + "\",\"error\":\"emit-serialisation-failed\"}";
            }
        }
    }

    /**
     * Parse the upstream body as a JSON object, or return an empty map when
     * it is empty or not a JSON object.
     *
     * <p>Bodies that don't start with '{' and end with '}' after trimming are
     * skipped without invoking Jackson.
     */
    private Map<String, Object> parseUpstreamRoot(StreamEvent upstream, PulseAgentConfig agentConfig) {
        try {
            byte[] raw = upstream.getPayload();
            if (raw == null || raw.length == 0) return Map.of();
            // The body is decoded as UTF-8 and trimmed. The brace check sends arrays, scalars and
            // plain text to the empty result without calling Jackson or logging.
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            if (!s.startsWith("{") || !s.endsWith("}")) return Map.of();
            // A body with matching outer braces but invalid JSON still throws here and is handled
            // by the catch below.
            return MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.debug("Agent {} upstream payload not JSON, skipping pass-through/interpolation: {}",
                    agentConfig.name(), e.getMessage());
            // A parse failure does not fail the emit. Pass-through and interpolation are simply
            // skipped.
            return Map.of();
        }
    }

    /**
     * Resolve `${field}` references in an action map against the upstream
     * JSON root, walking nested maps and lists. When the entire value is a
     * single placeholder, the substituted value retains its native JSON type
     * (number / boolean / object). Mixed text like {@code "Alert: ${amount}"}
     * substitutes inline and always yields a String. Unresolved placeholders
     * stay as literal {@code ${foo}}.
     */
    static Map<String, Object> interpolatePlaceholdersOnMap(Map<String, Object> params,
                                                           Map<String, Object> context) {
        Map<String, Object> resolved = new LinkedHashMap<>(params.size());
        for (var e : params.entrySet()) {
            resolved.put(e.getKey(), interpolateNode(e.getValue(), context));
        }
        return resolved;
    }

    private static Object interpolateNode(Object node, Map<String, Object> context) {
        if (node instanceof String s) return interpolateString(s, context);
        if (node instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>(m.size());
            for (var e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), interpolateNode(e.getValue(), context));
            }
            return out;
        }
        if (node instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (var v : l) out.add(interpolateNode(v, context));
            return out;
        }
        return node;
    }

    private static Object interpolateString(String s, Map<String, Object> context) {
        if (s == null || !s.contains("${")) return s;
        // Whole-value substitution: preserve the child's native type.
        if (s.startsWith("${") && s.endsWith("}") && s.indexOf("${", 2) < 0) {
            String name = s.substring(2, s.length() - 1);
            // A key that is present with a null value returns null here. The inline path below
            // writes an empty string for the same case. Both paths use containsKey, so an explicit
            // upstream null still counts as resolved.
            if (context.containsKey(name)) return context.get(name);
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int start = s.indexOf("${", i);
            if (start < 0) { out.append(s, i, s.length()); break; }
            out.append(s, i, start);
            int end = s.indexOf('}', start + 2);
            // An opening "${" with no closing brace is copied through unchanged, e.g. "cost ${x"
            // stays as it is.
            if (end < 0) { out.append(s, start, s.length()); break; }
            String name = s.substring(start + 2, end);
            if (context.containsKey(name)) {
                Object v = context.get(name);
                out.append(v == null ? "" : String.valueOf(v));
            } else {
                // Unknown names keep the full literal, braces included, so "${foo}" reaches the
                // payload as text.
                out.append(s, start, end + 1);
            }
            // Scanning resumes after the closing brace, so substituted text is never rescanned. A
            // value that itself contains "${...}" is emitted literally.
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Minimal JSON string escaper for the fallback path. Jackson is used in
     * the happy path; this protects the emergency envelope when Jackson itself
     * throws.
     */
    private static String escapeJsonString(String raw) {
        // Null becomes "", so the hand-built fallback string stays valid JSON.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '"'  -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default   -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else          out.append(c);
                }
            }
        }
        return out.toString();
    }
}
