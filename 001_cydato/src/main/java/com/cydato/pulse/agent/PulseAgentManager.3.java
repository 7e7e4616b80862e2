package com.cydato.pulse.agent;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.stream.WindowEngine;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.cost.CostMeter;
import com.cydato.pulse.debug.EventTrajectoryStore;
import com.cydato.pulse.debug.NodeHop;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.lifecycle.AgentLifecycleManager;
import com.cydato.pulse.mcp.McpToolValidator;
import com.cydato.pulse.metrics.StreamingMetricsCollector;
import com.cydato.pulse.observability.AgentProcessedSampler;
import com.cydato.pulse.observability.LlmCallPlatformEventBridge;
import com.cydato.pulse.observability.PlatformEventPublisher;
import com.cydato.pulse.observability.RuleApplicationPlatformEventBridge;
import com.cydato.pulse.pvcs.GuardianConsensus;
import com.cydato.pulse.pvcs.OutputRule;
import com.cydato.pulse.pvcs.PvscExecutor;
import com.cydato.pulse.pvcs.PvscRuntime;
import com.cydato.pulse.security.OrgContext;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PULSE agent lifecycle manager.
 */
public class PulseAgentManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);

    private final PulseEventBus eventBus;

    /**
     * One record per running agent. The failure counter is shared by live and replay dispatch of
     * that agent.
     */
    private record RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler,
                                 PulseAgentConfig config,
                                 AtomicInteger consecutiveFailures) {
        RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler,
                     PulseAgentConfig config) {
            this(engine, handler, config, new AtomicInteger(0));
        }
    }
    /* RUNNING AGENTS — agent-id → running-agent handles. In-memory. */
    private final ConcurrentHashMap<String, RunningAgent> runningAgents = new ConcurrentHashMap<>();
    /**
     * Keyed by agent name, not by agent id, which is how the handler looks these up.
     */
    private final ConcurrentHashMap<String, WindowEngine.WatermarkTracker> streamingWatermarks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, WindowEngine.WatermarkGenerator> streamingWatermarkGenerators = new ConcurrentHashMap<>();

    /* LEARNING ENGINE — optional. Observes each event before the agent reasons over it. */
    private volatile LearningEngine learningEngine;

    /* LIFECYCLE MANAGER — agent state machine; optional. */
    private volatile AgentLifecycleManager lifecycleManager;

    private volatile PvscRuntime pvscRuntime;

    /* COGNITIVE FEEDBACK — per-agent per-mode governance track record. Fed by the
       verdict of every governed pass when feedback is enabled; read to build a hint
       for the next pass in the same mode. */
    private final CognitiveFeedback cognitiveFeedback = new CognitiveFeedback(1);
    private volatile StreamingMetricsCollector streamingMetricsCollector;

    /* PLATFORM EVENT PUBLISHER — bridges the engine-side observer
       interfaces (LlmCallObserver, RuleApplicationObserver) to the
       platform event bus. Applied to each engine at start(). */
    private volatile PlatformEventPublisher platformEventPublisher;

    private volatile AgentProcessedSampler agentProcessedSampler;

    /** Per-event LLM cost attribution; null when not configured. */
    private volatile CostMeter costMeter;

    /** Execution-leadership gate. When it returns false the agent's
     * handler skips processing the event on this instance.
     * Default supplier is {@code () -> true}.
     */
    private volatile BooleanSupplier executionLeaderCheck = () -> true;

    /** Optional event-trajectory store. When set, per-event node hops
     * are accumulated into a {@link ThreadLocal} buffer during the
     * agent's handler and recorded when the event finishes (success
     * or failure). When null, no hops are assembled. */
    private volatile EventTrajectoryStore trajectoryStore;

    /** Per-thread hop accumulator for the event currently being processed. */
    private static final ThreadLocal<List<NodeHop>> TRAJECTORY_BUFFER = new ThreadLocal<>();
    /** The event id the {@link #TRAJECTORY_BUFFER} is currently
     * accumulating hops for; a handler call for a different event id
     * starts a fresh buffer. */
    private static final ThreadLocal<String> TRAJECTORY_EVENT_ID = new ThreadLocal<>();
    /** Pipeline id captured when the buffer was started, paired with
     * {@link #TRAJECTORY_EVENT_ID} for the flush. */
    private static final ThreadLocal<String> TRAJECTORY_PIPELINE_ID = new ThreadLocal<>();

    /** Thrown when an agent's {@code outputTopic} equals its
     * {@code inputTopic}: the agent would publish to the same topic
     * it subscribes to and redeliver every output back into itself.
     * Subclass of {@link IllegalArgumentException} so
     * {@code catch (IllegalArgumentException)} sites still match. */
    public static final class SelfLoopException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        private final String agentName;
        private final String topic;
        public SelfLoopException(String agentName, String topic) {
            super("Agent '" + agentName + "' would self-loop: outputTopic == "
                    + "inputTopic == '" + topic + "'. Pick a different output topic "
                    + "(canonical pattern: pulse." + agentName + ".out).");
            this.agentName = agentName;
            this.topic = topic;
        }
        public String agentName() { return agentName; }
        public String topic() { return topic; }
    }

    /**
     * Opens a human-approval item for an agent escalation. Null when not wired
     * (escalation then goes through {@code escalateForReview}).
     *
     * @return the approval id
     */
    @FunctionalInterface
    public interface HumanApprovalRequester {
        String request(String proposedOutput, String downstreamTopic, String question);
    }
    private volatile HumanApprovalRequester humanApprovalRequester;

    /**
     * Embedding-based {@link CognitiveProfile.SemanticScorer} for
     * {@code semantic-forbidden} checks; may be null.
     */
    private volatile CognitiveProfile.SemanticScorer semanticScorer;

    /**
     * Starts an agent from its persisted configuration.
     *
     * <p>Pre-flight checks, in order:
     * <ol>
     *   <li>Self-loop guard — refuse if {@code inputTopic == outputTopic}
     *       (status MISCONFIGURED).</li>
     *   <li>MCP tool validation — refuse if tools or plugins are missing
     *       (status BLOCKED).</li>
     * </ol>
     *
     * <p>On success the agent subscribes to its input topic(s), replays
     * events committed after its last offset, and registers itself in
     * the PVSC pool when {@code pvscEnabled=true}.
     *
     * @param agentId id of the agent to start
     * @throws IllegalArgumentException if the agent is not found
     * @throws SelfLoopException if outputTopic == inputTopic
     * @throws IllegalStateException if required MCP tools or plugins are missing
     */
    public void start(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // An agent that is already running returns without reloading its config, so config edits
        // need a stop first.
        if (runningAgents.containsKey(agentId)) {
            log.warn("Agent {} is already running", agentId);
            return;
        }

        PulseAgentConfig agentConfig = loadConfig(agentId);
        if (agentConfig == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }

        /* Self-loop guard. An agent publishing to the topic it consumes would
           re-fire on every one of its own outputs. Flip status to a non-RUNNING
           state, notify the operator and throw a typed exception. */
        if (agentConfig.inputTopic() != null
                && agentConfig.inputTopic().equals(agentConfig.outputTopic())) {
            // Status and notice are written before the throw, so the stored status already shows
            // MISCONFIGURED when the caller catches the exception.
            updateStatus(agentId, "MISCONFIGURED");
            emitOperatorNotice(
                    "Agent self-loop blocked at start",
                    "Agent '" + agentConfig.name() + "' has outputTopic == inputTopic == '"
                            + agentConfig.inputTopic() + "'. The agent will not start. "
                            + "Open the Edit form and pick a different output topic.",
                    agentId,
                    agentConfig.name());
            throw new SelfLoopException(agentConfig.name(), agentConfig.inputTopic());
        }

        McpToolValidator.ValidationResult mcpValidation = validateMcpTools(agentConfig);
        // Missing tools or plugins block the start; plugins that exist but are disconnected only
        // produce the warning below.
        if (mcpValidation.hasMissingTools() || !mcpValidation.missingPlugins().isEmpty()) {
            updateStatus(agentId, "BLOCKED");
            throw new IllegalStateException(mcpValidation.humanMessage(agentConfig.name()));
        }
        if (!mcpValidation.disconnectedPlugins().isEmpty()) {
            /* Plugins exist but are disconnected. Allow the start but warn. */
            log.warn("Agent '{}' starting with disconnected MCP plugin(s): {} — "
                            + "supply credentials in Settings > MCP Plugins",
                    agentConfig.name(),
                    String.join(", ", mcpValidation.disconnectedPlugins()));
        }

        ReasoningEngine engine = createEngine(agentConfig);
        if (engine instanceof LlmReasoningEngine llm) {
            // Cleared by agent name on every start, before any event reaches the engine.
            llm.invalidatePromptCache(agentConfig.name());
            /* Wire the LlmCallObserver bridge once per start when a publisher is set. */
            PlatformEventPublisher pub = this.platformEventPublisher;
            if (pub != null) {
                llm.setCallObserver(new LlmCallPlatformEventBridge(pub));
            }
        }

        /* Wire the RuleApplicationObserver bridge for the rule-based engine. */
        if (engine instanceof RuleBasedReasoningEngine rule) {
            PlatformEventPublisher pub2 = this.platformEventPublisher;
            if (pub2 != null) {
                rule.setApplicationObserver(new RuleApplicationPlatformEventBridge(pub2));
            }
        }

        // Built once and reused for every event. The PVSC lambdas below build their own definition
        // on each call.
        final AgentDefinition definition = buildAgentDefinition(agentConfig);
        /* Cognitive execution profile, parsed once at start. */
        final CognitiveProfile cognitiveProfile = CognitiveProfile.from(agentConfig.config());
        /* Load persisted per-agent state before wiring the handler. */
        loadAgentState(agentId);

        Consumer<StreamEvent> handler = event -> {
            log.info("Agent '{}' RECEIVED event id={} on topic '{}' (key={})",
                    agentConfig.name(), event.getId(), event.getTopic(),
                    event.getKey() == null ? "" : event.getKey());
            /* Leader gate: standby instances do not process the event. */
            if (!executionLeaderCheck.getAsBoolean()) {
                log.debug("Agent '{}' is a standby for execution — event id={} not processed here (leader-only)",
                        agentConfig.name(), event.getId());
                return;
            }
            /* Cost-attribution context for this event; cleared in the finally
               below so a reused thread doesn't inherit it. */
            String pipelineId = derivePipelineId(agentConfig);
            String eventId = event.getId();
            String nodeId = agentConfig.name();
            var meter = costMeter;
            if (meter != null) {
                // Set only when a meter is present. The meter is read once into a local, so the
                // finally block clears exactly what was set here.
                CostMeter.setContext(new CostMeter.Context(pipelineId, eventId, nodeId));
            }
            /* Per-event trajectory hop accumulator. When the store is wired,
               this node's hop is collected into a ThreadLocal buffer that is
               flushed as a single trajectory at the end of this handler. */
            var tStore = trajectoryStore;
            boolean trajectoryOwner = false;
            long trajectoryStartNs = 0L;
            String hopInputJson = null;
            if (tStore != null) {
                var existingBuffer = TRAJECTORY_BUFFER.get();
                // A call that finds a buffer for the same event id on this thread adds its hop to
                // that buffer and leaves recording to the call that opened it. A different event
                // id discards the old buffer and starts a new one.
                if (existingBuffer == null || !eventId.equals(TRAJECTORY_EVENT_ID.get())) {
                    /* No active buffer, or the buffer belongs to a different
                       event: start a fresh accumulator owned by this call. */
                    TRAJECTORY_BUFFER.set(new ArrayList<>());
                    TRAJECTORY_EVENT_ID.set(eventId);
                    TRAJECTORY_PIPELINE_ID.set(pipelineId);
                    trajectoryOwner = true;
                }
                trajectoryStartNs = System.nanoTime();
                /* Capture the inbound payload as the hop's input. */
                try {
                    byte[] payload = event.getPayload();
                    hopInputJson = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
                } catch (Throwable ignored) {
                    hopInputJson = "";
                }
            }
            // Single-element arrays let the governance branches and the catch block hand the
            // outcome and output to the finally block, since locals captured by the lambda must be
            // effectively final.
            String[] hopOutcomeHolder = {"ok"};
            String[] hopOutputJsonHolder = {""};

            // The outer try exists for its finally: it clears the cost context and flushes the
            // trajectory on every exit, including the SUPPRESS and ESCALATE returns and any Error
            // that the inner catch (Exception only) lets through.
            try {
            try {
                /* Learning engine: observe this event before reasoning. */
                {
                    LearningEngine le = learningEngine;
                    if (le != null) {
                        // Learning failures are logged at debug level and never stop the event.
                        try { le.learn(agentId, event); } catch (Exception ex) {
                            log.debug("Learning engine error for agent {}: {}", agentId, ex.getMessage());
                        }
                    }
                }

                Map<String, Object> context = buildEventContext(event);

                /* Cognitive selection: pick this event's reasoning mode and directive; when
                   feedback is enabled and the mode has enough samples, add a hint built from
                   its track record. */
                String cognitiveMode = cognitiveProfile.selectedMode(context);
                String cognitiveDirective = cognitiveProfile.selectIntelligence(context);
                if (cognitiveDirective != null) {
                    context.put("_cognitive_intelligence", cognitiveDirective);
                }
                if (cognitiveProfile.feedbackEnabled()) {
                    var fbStats = cognitiveFeedback.stats(agentId, cognitiveMode);
                    // No feedback hint is added until the mode has at least feedbackMinSamples
                    // recorded verdicts.
                    if (fbStats.total() >= cognitiveProfile.feedbackMinSamples()) {
                        String fbHint = cognitiveProfile.feedbackDirective(cognitiveMode, fbStats.reliability());
                        if (fbHint != null) context.put("_cognitive_feedback", fbHint);
                    }
                }

                /* Expose the agent's persisted state to the engine, without the
                   internal _cog* bookkeeping keys. */
                Map<String, Object> state = getAgentState(agentId);
                if (!state.isEmpty()) {
                    Map<String, Object> visibleState = new LinkedHashMap<>();
                    for (var e : state.entrySet()) {
                        if (!e.getKey().startsWith("_cog")) visibleState.put(e.getKey(), e.getValue());
                    }
                    if (!visibleState.isEmpty()) context.put("state", visibleState);
                }

                /* Stateful metacognition: add the prudence directive when the persisted
                   state marks the agent as prudent. */
                if (cognitiveProfile.statefulMetacognition() && cognitiveProfile.isPrudent(state)) {
                    context.put("_cognitive_prudence", cognitiveProfile.prudentDirective());
                }

                /* Advance the streaming watermark (through the generator when one is
                   registered) and pass the raw event on. Skipped without a tracker. */
                WindowEngine.WatermarkTracker wt = streamingWatermarks.get(agentConfig.name());
                if (wt != null) {
                    WindowEngine.WatermarkGenerator gen = streamingWatermarkGenerators.get(agentConfig.name());
                    if (gen != null) {
                        // An empty Optional from the generator leaves the watermark unchanged.
                        // Without a generator the event's own timestamp becomes the watermark.
                        gen.onEvent(event).ifPresent(wt::update);
                    } else {
                        wt.update(new WindowEngine.Watermark(event.getTimestampEpochMillis(), agentConfig.name()));
                    }
                    // The raw event is exposed only when a tracker is registered for this agent
                    // name.
                    context.put("__stream_event", event);
                }
                ReasoningResult result = engine.reason(definition, context);

                /* Self-assessment: with metacognition on, derive a cognitive signal from the
                   result; otherwise use the engine's confidence. */
                double cogSignal = (cognitiveProfile.metacognitionActive() || cognitiveProfile.statefulMetacognition())
                        ? cognitiveSignal(agentId, agentConfig.name(), cognitiveProfile, result, context)
                        : result.getConfidence();
                if (cognitiveProfile.statefulMetacognition()) {
                    updateCognitiveStreak(agentId, agentConfig.name(), cognitiveProfile, cogSignal);
                }

                /* Governance: grade the result before it emits. On REFLECT the issue is fed
                   back to the engine once and the new result is re-graded. SUPPRESS and
                   ESCALATE end processing of this event. Skipped when no metacognition,
                   governance rules or feedback apply. */
                List<OutputRule> govRules = parseGovernanceRules(agentConfig);
                // Governance rules are parsed again for every event, not once at start.
                if (cognitiveProfile.metacognitionActive()
                        || !govRules.isEmpty()
                        || cognitiveProfile.feedbackEnabled()) {
                    // The scorer is passed only when the profile asks for semantic-forbidden
                    // checks; otherwise null is passed.
                    CognitiveProfile.SemanticScorer scorer = cognitiveProfile.semanticForbidden()
                            ? semanticScorer() : null;
                    AgentGovernance.Verdict verdict = evaluateGovernance(
                            agentId, agentConfig, cognitiveProfile, result, context, govRules, scorer);
                    // Only one reflection pass is made. If the second verdict is REFLECT again, it
                    // falls through to the switch's default branch and the result is emitted.
                    if (verdict.decision() == AgentGovernance.Decision.REFLECT) {
                        context.put("_cognitive_reflection", "Your previous answer had an issue: "
                                + verdict.reason() + ". Reconsider carefully, correct it, and keep a high "
                                + "confidence only if it is genuinely warranted.");
                        result = engine.reason(definition, context);
                        publishMetacognition(agentId, agentConfig.name(), "reflect",
                                "[" + verdict.stage() + "] " + verdict.reason(), result.getConfidence());
                        verdict = evaluateGovernance(agentId, agentConfig, cognitiveProfile, result,
                                context, govRules, scorer);
                    }
                    /* Record this governed pass's mode + outcome when feedback is enabled. */
                    if (cognitiveProfile.feedbackEnabled()) {
                        // The verdict recorded is the final one, after any reflection pass, and it
                        // is recorded once per event.
                        cognitiveFeedback.record(agentId, cognitiveMode, verdict.decision());
                        persistCognitiveFeedback(agentId, cognitiveMode);
                    }
                    String govReason = "[" + verdict.stage() + "] " + verdict.reason();
                    switch (verdict.decision()) {
                        case SUPPRESS -> {
                            log.info("Agent '{}' governance suppressed output (confidence={}): {}",
                                    agentConfig.name(), result.getConfidence(), govReason);
                            publishMetacognition(agentId, agentConfig.name(), "suppress", govReason, result.getConfidence());
                            hopOutcomeHolder[0] = "suppressed";
                            /* A decision was rendered — reset the failure streak. */
                            {
                                var raSuppress = runningAgents.get(agentId);
                                // A suppression counts as a handled event, so it ends a failure
                                // streak the same way a successful emit does.
                                if (raSuppress != null) raSuppress.consecutiveFailures().set(0);
                            }
                            return;
                        }
                        case ESCALATE -> {
                            /* Prefer a human-approval item when enabled and wired; otherwise
                               escalate for review. */
                            var approver = humanApprovalRequester;
                            if (cognitiveProfile.escalateViaHumanApproval() && approver != null) {
                                // The draft carries no action parameters or reason, only the
                                // reasoning and confidence.
                                String draft = buildEmitPayload(event, agentConfig, agentId,
                                        result.getReasoning(), result.getConfidence(), null, null);
                                String resolvedTopic = agentConfig.outputTopic();
                                String approvalId = null;
                                // If the request throws, the event goes to escalateForReview
                                // instead, and approvalId stays null in the log line below.
                                try {
                                    approvalId = approver.request(draft, resolvedTopic,
                                            "Governance escalation: " + govReason);
                                } catch (Exception apEx) {
                                    log.warn("Agent '{}' human-approval request failed; falling back to escalation topic. Cause: {}",
                                            agentConfig.name(), apEx.getMessage());
                                    escalateForReview(agentId, agentConfig, event, result, govReason, cognitiveProfile);
                                }
                                log.info("Agent '{}' governance escalated to HUMAN APPROVAL (id={}, confidence={}): {}",
                                        agentConfig.name(), approvalId, result.getConfidence(), govReason);
                                publishMetacognition(agentId, agentConfig.name(), "escalate-human", govReason, result.getConfidence());
                            } else {
                                log.info("Agent '{}' governance escalated for review (confidence={}): {}",
                                        agentConfig.name(), result.getConfidence(), govReason);
                                escalateForReview(agentId, agentConfig, event, result, govReason, cognitiveProfile);
                                publishMetacognition(agentId, agentConfig.name(), "escalate", govReason, result.getConfidence());
                            }
                            hopOutcomeHolder[0] = "escalated";
                            /* A decision was rendered — reset the failure streak. */
                            {
                                var raEsc = runningAgents.get(agentId);
                                if (raEsc != null) raEsc.consecutiveFailures().set(0);
                            }
                            return;
                        }
                        // Any decision other than SUPPRESS or ESCALATE continues to the actions
                        // below.
                        default -> { /* any other decision → emit */ }
                    }
                }

                /* ACTIONS — set_state actions update the agent's state; emit_event
                   actions publish downstream. */
                if (!result.getActions().isEmpty()) {
                    for (AgentAction action : result.getActions()) {
                        // Action types other than set_state and emit_event are skipped without a
                        // log.
                        if ("set_state".equals(action.type())) {
                            executeSetState(agentId, action.parameters());
                            continue;
                        }
                        if ("emit_event".equals(action.type())) {
                            /* ROUTING RESOLUTION.
                               - no target: fall back to the configured outputTopic, or treat the
                                 agent as a sink (notification only) when none is configured.
                               - llm proposing a topic other than outputTopic: held to outputTopic
                                 unless config.llmRouting is true (or no outputTopic is set).
                               - otherwise the proposed target is used. */
                            String proposedTarget = action.target() == null ? "" : action.target().trim();
                            String configuredOutput = agentConfig.outputTopic();
                            String engineType = agentConfig.engine() == null ? "rule-based" : agentConfig.engine().toLowerCase();
                            Object llmRoutingFlag = agentConfig.config() == null ? null
                                    : agentConfig.config().get("llmRouting");
                            // llmRouting counts only as a Boolean TRUE; a string "true" leaves
                            // routing held. The engine name is lower-cased first, so "LLM" is
                            // treated as "llm".
                            boolean llmMayRoute = "llm".equals(engineType)
                                    && Boolean.TRUE.equals(llmRoutingFlag);
                            String outputTopic;
                            // A missing or blank target with no outputTopic makes the agent a
                            // sink: it sends a notification but publishes nothing.
                            if (proposedTarget.isEmpty()) {
                                if (configuredOutput == null || configuredOutput.isBlank()) {
                                    log.debug("Agent '{}' [{}] is a sink (no outputTopic, no rule target) " +
                                                    "— skipping publish for event {}.",
                                            agentConfig.name(), engineType, event.getId());
                                    /* Still surface the notification; just don't publish. */
                                    publishNotification(agentId, agentConfig.name(),
                                            result.getReasoning(), result.getConfidence(),
                                            action.reason());
                                    continue;
                                }
                                log.warn("Agent '{}' [{}] emit action has NO target — falling back to configured "
                                                + "outputTopic='{}'. Check config.rules[*].target (top-level) or "
                                                + "config.rules[*].actions[*].target.",
                                        agentConfig.name(), engineType, configuredOutput);
                                outputTopic = configuredOutput;
                            } else if ("llm".equals(engineType) && !llmMayRoute
                                    && !proposedTarget.equals(configuredOutput)) {
                                if (configuredOutput == null || configuredOutput.isBlank()) {
                                    outputTopic = proposedTarget;
                                } else {
                                    log.warn("Agent '{}' [llm] proposed target='{}' but routing will use the "
                                                    + "configured outputTopic='{}'. Set config.llmRouting=true on the "
                                                    + "agent to honour the LLM's chosen target.",
                                            agentConfig.name(), proposedTarget, configuredOutput);
                                    outputTopic = configuredOutput;
                                }
                            } else {
                                outputTopic = proposedTarget;
                            }
                            String outputValue = buildEmitPayload(event, agentConfig, agentId,
                                    result.getReasoning(), result.getConfidence(),
                                    action.parameters(), action.reason());
                            try {
                                /* A self-loop is skipped inside publishIfNotSelfLoop, which then
                                   returns false. */
                                if (!publishIfNotSelfLoop(outputTopic,
                                        "agent:" + agentConfig.name(), outputValue, agentConfig, agentId)) {
                                    continue;
                                }
                            } catch (IllegalArgumentException policyViolation) {
                                /* Key policy rejected the emit — log, don't propagate. */
                                log.warn("Agent '{}' output to '{}' rejected by keyPolicy: {}",
                                        agentConfig.name(), outputTopic, policyViolation.getMessage());
                            }
                            log.info("Agent '{}' PUBLISHED to topic '{}' (action.target='{}', in-event={}, " +
                                            "confidence={})", agentConfig.name(), outputTopic,
                                    proposedTarget, event.getId(), result.getConfidence());
                            publishNotification(agentId, agentConfig.name(),
                                    result.getReasoning(), result.getConfidence(), action.reason());
                        }
                    }
                } else if (result.getReasoning() != null && !result.getReasoning().isBlank()) {
                    /* Reasoning without actions: publish it to the configured output topic,
                       or treat the agent as a sink when none is set. */
                    String configuredOutput = agentConfig.outputTopic();
                    if (configuredOutput != null && !configuredOutput.isBlank()) {
                        String outputValue = buildEmitPayload(event, agentConfig, agentId,
                                result.getReasoning(), result.getConfidence(), null, null);
                        // This stays false after a keyPolicy rejection, so no PUBLISHED line is
                        // logged. The notification below is still sent.
                        boolean published = false;
                        try {
                            published = publishIfNotSelfLoop(configuredOutput, "agent:" + agentConfig.name(),
                                    outputValue, agentConfig, agentId);
                        } catch (IllegalArgumentException policyViolation) {
                            log.warn("Agent '{}' default-emit to '{}' rejected by keyPolicy: {}",
                                    agentConfig.name(), configuredOutput, policyViolation.getMessage());
                        }
                        if (published) {
                            log.info("Agent '{}' PUBLISHED (reasoning-only) to topic '{}' (in-event={}, confidence={})",
                                    agentConfig.name(), configuredOutput, event.getId(), result.getConfidence());
                        }
                    } else {
                        log.debug("Agent '{}' is a sink — reasoning produced but no outputTopic; skipping publish.",
                                agentConfig.name());
                    }
                    // Sent whether or not the reasoning was published.
                    publishNotification(agentId, agentConfig.name(),
                            result.getReasoning(), result.getConfidence(), null);
                } else {
                    /* Blank reasoning and no actions: warn, the engine likely failed. */
                    log.warn("Agent '{}' produced NO OUTPUT for event {} (reasoning blank, no actions) — "
                                    + "check the engine (LLM provider reachable? prompt valid?).",
                            agentConfig.name(), event.getId());
                }
                /* Processed without an exception — reset the consecutive-failure streak. */
                var runningForReset = runningAgents.get(agentId);
                if (runningForReset != null) {
                    runningForReset.consecutiveFailures().set(0);
                }
            } catch (Exception e) {
                log.error("Agent {} failed to process event {}", agentId, event.getId(), e);
                hopOutcomeHolder[0] = "failed:" + e.getClass().getSimpleName();
                hopOutputJsonHolder[0] = e.getMessage() == null ? "" : e.getMessage();
                /* Consecutive-failure counter: after 10 failures in a row, flip the agent
                   to FAILED, emit one operator notice and reset the counter. */
                var runningForFailure = runningAgents.get(agentId);
                if (runningForFailure != null) {
                    int failures = runningForFailure.consecutiveFailures().incrementAndGet();
                    // Example: nine failures followed by a success resets the count to 0. Ten
                    // failures in a row flip the agent to FAILED, send one notice and reset to 0,
                    // so an agent that keeps running and failing gets one notice per ten failures.
                    if (failures >= 10) {
                        log.error("Agent '{}' ({}) crossed consecutive-failure threshold ({}). "
                                        + "Flipping to FAILED and emitting operator notice.",
                                agentConfig.name(), agentId, failures);
                        try {
                            // The lifecycle manager is preferred; without it only the stored
                            // status is set.
                            AgentLifecycleManager lifecycle = lifecycleManager;
                            if (lifecycle != null) {
                                lifecycle.forceTransition(agentId, AgentState.FAILED,
                                        failures + " consecutive engine errors: "
                                                + e.getClass().getSimpleName(), "system");
                            } else {
                                updateStatus(agentId, AgentState.FAILED.wire());
                            }
                        } catch (Exception transitionEx) {
                            log.debug("Failed to record FAILED transition for {}: {}",
                                    agentId, transitionEx.getMessage());
                        }
                        try {
                            emitOperatorNotice(
                                    "Agent failing repeatedly",
                                    "Agent '" + agentConfig.name() + "' has thrown on "
                                            + failures + " consecutive events. "
                                            + "Engine: " + agentConfig.engine()
                                            + ". Last error: "
                                            + (e.getMessage() == null
                                            ? e.getClass().getSimpleName()
                                            : e.getMessage()),
                                    agentId, agentConfig.name());
                        } catch (Exception noticeEx) {
                            log.debug("emitOperatorNotice for {} failed: {}",
                                    agentId, noticeEx.getMessage());
                        }
                        runningForFailure.consecutiveFailures().set(0);
                    }
                }
            }
            } finally {
                /* Clear the cost-attribution ThreadLocal. */
                if (meter != null) {
                    // Clearing errors are ignored so they cannot mask the handler's outcome.
                    try { CostMeter.clearContext(); } catch (Throwable ignored) {}
                }
                /* Trajectory flush: append this node's hop to the buffer and, when
                   this call owns the buffer, record the whole trajectory. */
                if (tStore != null) {
                    try {
                        // Integer division truncates: 2,499,999 ns gives 2 ms. startedAt is
                        // derived backwards from the wall clock, not measured.
                        long durationMs = (System.nanoTime() - trajectoryStartNs) / 1_000_000L;
                        var buf = TRAJECTORY_BUFFER.get();
                        if (buf != null) {
                            long endedAt = System.currentTimeMillis();
                            long startedAt = endedAt - durationMs;
                            String hopEngine = agentConfig.engine() == null ? "rule-based" : agentConfig.engine();
                            // The error text is set only for failed outcomes. Suppressed and
                            // escalated hops carry a null error.
                            String error = hopOutcomeHolder[0].startsWith("failed")
                                    ? hopOutcomeHolder[0] + ": " + hopOutputJsonHolder[0] : null;
                            buf.add(new NodeHop(
                                    nodeId, nodeId, hopEngine,
                                    startedAt, endedAt, durationMs,
                                    hopInputJson == null ? "" : hopInputJson,
                                    hopOutputJsonHolder[0],
                                    List.of(), List.of(),
                                    null, error));
                        }
                        // Only the call that opened the buffer records the trajectory. The hops
                        // are copied before the ThreadLocals are removed, so the next event on
                        // this thread starts empty.
                        if (trajectoryOwner && buf != null) {
                            /* Use the pipeline + event id captured at buffer start. */
                            String pid = TRAJECTORY_PIPELINE_ID.get();
                            String eid = TRAJECTORY_EVENT_ID.get();
                            try {
                                // Falls back to this call's own ids if the captured ones are
                                // missing.
                                tStore.record(pid == null ? pipelineId : pid,
                                        eid == null ? eventId : eid,
                                        null, List.copyOf(buf),
                                        hopOutcomeHolder[0]);
                            } catch (Throwable recordEx) {
                                log.debug("Trajectory store record failed for event {}: {}",
                                        eventId, recordEx.getMessage());
                            }
                            TRAJECTORY_BUFFER.remove();
                            TRAJECTORY_EVENT_ID.remove();
                            TRAJECTORY_PIPELINE_ID.remove();
                        }
                    } catch (Throwable trajEx) {
                        log.debug("Trajectory recording failed: {}", trajEx.getMessage());
                    }
                }
            }
        };

        /* REPLAY ON START. Resume from the last committed offset; the gap is replayed
           after the live handler is attached. */
        long persistedOffset = eventBus.getConsumerOffset(agentId, agentConfig.inputTopic());
        String wrappedTopic = agentConfig.inputTopic();

        /* Bounded cache of received event ids so a replayed or redelivered event
           is processed only once. */
        Cache<String, Boolean> seenIds = Caffeine.newBuilder().maximumSize(100000L)
                .expireAfterWrite(Duration.ofHours(1L)).build();

        /* A zero offset means this agent has never started: mark the topic's existing
           events as seen and commit "now" as the baseline, so the backlog isn't
           processed. Otherwise resume from the persisted offset. */
        boolean firstStart = persistedOffset == 0L;
        long lastOffset;
        if (firstStart) {
            for (StreamEvent existing : eventBus.fetchEventsSince(wrappedTopic, 0L)) {
                seenIds.put(existing.getId(), Boolean.TRUE);
            }
            lastOffset = System.currentTimeMillis();
            eventBus.setConsumerOffset(agentId, wrappedTopic, lastOffset, "first-start-baseline");
        } else {
            lastOffset = persistedOffset;
        }

        /* Capture the agent's org at start; the handler runs on other threads, so
           the org is bound for each event's processing and cleared after. */
        String agentOrg = OrgContext.currentOrDefault();
        Consumer<StreamEvent> trackingHandler = event -> {
            OrgContext.set(agentOrg);
            try {
                String eventId = event.getId();
                // A duplicate returns here without committing an offset or recording a sample.
                if (seenIds.getIfPresent(eventId) != null) {
                    return;
                }
                /* Mark as seen BEFORE invoking the handler. */
                seenIds.put(eventId, Boolean.TRUE);
                long dispatchStart = System.nanoTime();
                boolean dispatchOk = true;
                try {
                    handler.accept(event);
                } catch (RuntimeException ex) {
                    dispatchOk = false;
                    throw ex;
                } finally {
                    /* Commit the consumed event's own topic, falling back to the
                       subscription topic. */
                    String evtTopic = event.getTopic() != null && !event.getTopic().isBlank()
                            ? event.getTopic() : wrappedTopic;
                    // Offsets are event timestamps in epoch milliseconds, not sequence numbers,
                    // and each topic is committed separately. This runs whether or not the handler
                    // throws, and also for standby instances, because the leader gate returns
                    // early inside the handler rather than skipping this wrapper.
                    eventBus.setConsumerOffset(agentId, evtTopic, event.getTimestampEpochMillis(), event.getId());
                    var sampler = this.agentProcessedSampler;
                    if (sampler != null) {
                        // Latency covers the whole handler, including time spent on the leader
                        // check and on governance retries.
                        long latencyMs = (System.nanoTime() - dispatchStart) / 1_000_000L;
                        try {
                            sampler.record(agentConfig.name(), agentConfig.engine(),
                                    dispatchOk, latencyMs);
                        } catch (RuntimeException samplerError) {
                            // Sampler errors never break the dispatch path.
                        }
                    }
                }
            } finally {
                // Cleared even for duplicates, so a pooled thread never keeps this agent's org.
                OrgContext.clear();
            }
        };

        // Subscribing before the replay thread starts keeps events that arrive during replay from
        // being missed. The seenIds cache absorbs the overlap.
        int totalAfter = eventBus.subscribe(agentConfig.inputTopic(), trackingHandler);
        log.info("Agent '{}' SUBSCRIBED to topic '{}' (id={}, total subscribers on topic={}, " +
                        "last_offset={})", agentConfig.name(), agentConfig.inputTopic(), agentId,
                totalAfter, lastOffset);

        // Events dispatched between subscribe and this put find no entry, so they neither reset
        // nor increment the failure counter.
        runningAgents.put(agentId, new RunningAgent(engine, trackingHandler, agentConfig));
        updateStatus(agentId, "RUNNING");
        emitLifecycle(agentConfig.name(), "start", agentConfig.engine(), true, null);
        var mc = streamingMetricsCollector;
        if (mc != null) {
            try {
                mc.registerAgent(agentId, agentConfig);
            } catch (RuntimeException ex) {
                log.warn("streaming metrics: failed to register agent {} ({}): {}",
                        agentConfig.name(), agentId, ex.getMessage());
            }
        }

        /* REPLAY ASYNC — a virtual thread drains the missed window through the
           dedup-wrapped handler; live events may dispatch meanwhile, seenIds dedups. */
        Thread.ofVirtual().name("agent-replay-" + agentId).start(() -> {
            try {
                List<StreamEvent> missed = eventBus.fetchEventsSince(wrappedTopic, lastOffset);
                if (missed.isEmpty()) return;
                log.info("Agent '{}' REPLAYING {} missed event(s) on topic '{}' since ts={}",
                        agentConfig.name(), missed.size(), wrappedTopic, lastOffset);
                // Replay runs through trackingHandler, so each replayed event is deduplicated and
                // commits its own offset.
                for (StreamEvent ev : missed) trackingHandler.accept(ev);
                log.info("Agent '{}' replay complete on topic '{}'", agentConfig.name(), wrappedTopic);
            } catch (Exception ex) {
                log.error("Agent '{}' replay on topic '{}' failed: {}",
                        agentConfig.name(), wrappedTopic, ex.getMessage(), ex);
            }
        });

        /* ADDITIONAL INPUT TOPICS. Subscribe the same dedup-wrapped trackingHandler to
           each extra topic and replay it. Best-effort per topic — a failing extra topic
           is logged, not fatal. */
        for (String extraTopic : additionalInputTopics(agentConfig)) {
            try {
                /* Make sure the extra input topic exists before subscribing. */
                autoCreateTopic(extraTopic, agentConfig.name());
                long extraOffset;
                if (firstStart) {
                    /* Same baseline as the primary topic: mark existing events as seen
                       and commit the primary's start offset. */
                    for (StreamEvent existing : eventBus.fetchEventsSince(extraTopic, 0L)) {
                        seenIds.put(existing.getId(), Boolean.TRUE);
                    }
                    // The extra topic takes the primary topic's wall-clock baseline, so all topics
                    // start from the same instant.
                    extraOffset = lastOffset;
                    eventBus.setConsumerOffset(agentId, extraTopic, extraOffset, "first-start-baseline");
                } else {
                    /* Resume this topic's own committed cursor. */
                    extraOffset = eventBus.getConsumerOffset(agentId, extraTopic);
                }
                int extraSubs = eventBus.subscribe(extraTopic, trackingHandler);
                log.info("Agent '{}' also SUBSCRIBED to input topic '{}' (union; subscribers on topic={})",
                        agentConfig.name(), extraTopic, extraSubs);
                // Final copies for capture by the replay lambda.
                final long es = extraOffset; final String et = extraTopic;
                Thread.ofVirtual().name("agent-replay-" + agentId + "-union").start(() -> {
                    try {
                        List<StreamEvent> missed = eventBus.fetchEventsSince(et, es);
                        for (StreamEvent ev : missed) trackingHandler.accept(ev);
                    } catch (Exception ex) {
                        log.error("Agent '{}' union-replay on '{}' failed: {}",
                                agentConfig.name(), et, ex.getMessage(), ex);
                    }
                });
            } catch (RuntimeException subscribeEx) {
                log.error("Agent '{}' could not subscribe additional input topic '{}': {}",
                        agentConfig.name(), extraTopic, subscribeEx.getMessage(), subscribeEx);
            }
        }

        /* PVSC: register the agent in the pool when pvscEnabled, with its domain and
           subDomain from the config. */
        PvscRuntime pvsc = this.pvscRuntime;
        // Any value whose string form is "true", ignoring case, enables PVSC, whether it is a
        // Boolean or a String. Contrast this with llmRouting, which must be a Boolean.
        boolean pvscEnabled = agentConfig.config() != null
                && agentConfig.config().containsKey("pvscEnabled")
                && Boolean.parseBoolean(String.valueOf(agentConfig.config().get("pvscEnabled")));

        if (pvsc != null && pvscEnabled) {
            String inputSchema = agentConfig.inputTopic();
            String outputSchema = agentConfig.outputTopic();
            // For example, engine "llm" and id "a7" give "llm:a7"; a null engine gives "null:a7".
            String logicId = agentConfig.engine() + ":" + agentId;

            /* Guardian: evaluates passport and returns vote */
            GuardianConsensus.Guardian guardianFn = passport -> {
                try {
                    // Map.of rejects null values and the String constructor rejects a null
                    // snapshot. Either failure lands in the catch and becomes a reject vote.
                    Map<String, Object> context = Map.of(
                            "payload", new String(passport.stateSnapshot(), StandardCharsets.UTF_8),
                            "topic", passport.topic(),
                            "messageId", passport.messageId()
                    );
                    ReasoningResult result = engine.reason(buildAgentDefinition(agentConfig), context);
                    // The threshold is inclusive: confidence 0.5 accepts, 0.49 rejects.
                    boolean accept = result.getConfidence() >= 0.5;
                    return accept
                            ? GuardianConsensus.Vote.accept(agentId, "", result.getReasoning())
                            : GuardianConsensus.Vote.reject(agentId, "", result.getReasoning());
                } catch (Exception e) {
                    return GuardianConsensus.Vote.reject(agentId, "", "Guardian error: " + e.getMessage());
                }
            };

            /* Executor: runs full agent logic */
            PvscExecutor executorFn = passport -> {
                try {
                    Map<String, Object> context = Map.of(
                            "payload", new String(passport.stateSnapshot(), StandardCharsets.UTF_8),
                            "topic", passport.topic(),
                            "messageId", passport.messageId()
                    );
                    ReasoningResult result = engine.reason(buildAgentDefinition(agentConfig), context);
                    // The reasoning text fills both fields of the result.
                    return PvscExecutor.ExecutionResult.of(result.getReasoning(), result.getReasoning());
                } catch (Exception e) {
                    // Executor failures are returned as a result, never thrown.
                    return PvscExecutor.ExecutionResult.of("error", "Executor error: " + e.getMessage());
                }
            };

            // Non-null here, because pvscEnabled already required a config map.
            Map<String, Object> cfg = agentConfig.config();
            String domain = cfg.get("domain") != null
                    ? String.valueOf(cfg.get("domain")).trim() : "";
            /* Blank domain falls back to the agent name. */
            if (domain.isEmpty() || "null".equals(domain)) domain = agentConfig.name();
            String subDomain = cfg.get("subDomain") != null
                    ? String.valueOf(cfg.get("subDomain")).trim() : "";
            if ("null".equals(subDomain)) subDomain = "";

            pvsc.registerPoolAgent(agentId,
                    domain,
                    subDomain,
                    inputSchema, outputSchema, logicId,
                    Set.of(agentConfig.inputTopic()),
                    executorFn, guardianFn);
            // Recomputed after every registration, once per PVSC-enabled agent start.
            pvsc.recomputeBootstrap();
            log.info("Agent {} registered in PVSC pool (domain={}, subDomain={}, executor + guardian)",
                    agentConfig.name(), domain, subDomain);
        }

        log.info("Agent started: {} (id: {}, input: {}, output: {}, pvsc: {})",
                agentConfig.name(), agentId, agentConfig.inputTopic(),
                agentConfig.outputTopic(), pvscEnabled);
    }

}
