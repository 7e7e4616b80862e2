package com.cydato.pulse.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.observability.PlatformEventCategory;
import com.cydato.pulse.observability.PlatformEventPublisher;
import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.pvcs.HashBowEmbeddingService;
import com.cydato.pulse.pvcs.OutputRule;
import com.cydato.pulse.security.OrgContext;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseAgentManager implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);
    /**
     * Unknown JSON properties are ignored so that extra payload fields do not fail parsing. The
     * mapper is configured once and shared.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final PulseEventBus eventBus;

    /** Provides stored governance output rules. Null when not wired. Stored
     *  rules are only used when an agent opts in via
     *  {@code governanceUseStoreRules} AND a provider is wired. */
    @FunctionalInterface
    public interface GovernanceRuleProvider {
        java.util.List<OutputRule> rules();
    }

    /** Per-agent state: agentId -> key -> value */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> agentState = new ConcurrentHashMap<>();

    /** Per-agent cognitive feedback store; cleared together with the agent's state. */
    private final CognitiveFeedback cognitiveFeedback = new CognitiveFeedback(1);

    private volatile GovernanceRuleProvider governanceRuleProvider;

    /** Optional sink for platform events (e.g. metacognition reactions).
     *  Null = no events published. */
    private volatile PlatformEventPublisher platformEventPublisher;

    private final DataSource dataSource;
    private final SqlDialect dialect;

    /** Optional handler that requests human approval. Arguments (agentId,
     *  agentName, reason) → an approval id, or null when none is available. */
    @FunctionalInterface
    public interface HumanApprovalRequester {
        String request(String agentId, String agentName, String reason);
    }

    /** Optional external scorer: (agentId, agentName, result, context) → a
     *  support score, or null when no verifier can run. */
    @FunctionalInterface
    public interface ExternalVerifier {
        Double score(String agentId, String agentName, ReasoningResult result,
                     java.util.Map<String, Object> sourceFields);
    }

    private volatile HumanApprovalRequester humanApprovalRequester;
    private volatile ExternalVerifier externalVerifier;
    private volatile CognitiveProfile.SemanticScorer semanticScorer;

    /** Collects the target topics named by an agent's configured rules and
     *  their actions. Blank targets are skipped. */
    static Set<String> collectRuleTargets(PulseAgentConfig agentConfig) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (agentConfig == null || agentConfig.config() == null) return out;
        Object rawRules = agentConfig.config().get("rules");
        if (!(rawRules instanceof java.util.List<?> rules)) return out;
        for (Object r : rules) {
            if (!(r instanceof java.util.Map<?, ?> rule)) continue;
            Object t = rule.get("target");
            // Targets are trimmed, and the set drops duplicates while keeping first-seen order.
            // Non-string targets are ignored.
            if (t instanceof String s && !s.isBlank()) out.add(s.trim());
            Object acts = rule.get("actions");
            if (acts instanceof java.util.List<?> actsList) {
                for (Object a : actsList) {
                    if (!(a instanceof java.util.Map<?, ?> am)) continue;
                    Object at = am.get("target");
                    if (at instanceof String as && !as.isBlank()) out.add(as.trim());
                }
            }
        }
        return out;
    }

    /** Metadata fields written into every emitted envelope. */
    private static boolean isEnvelopeKey(String key) {
        // Reserved envelope metadata names, so callers can tell them apart from payload fields.
        return switch (key) {
            case "agentId", "agentName", "reasoning", "confidence",
                 "source_event_id", "source_topic", "source_key",
                 "action", "reason" -> true;
            default -> false;
        };
    }

    /** Extract the upstream event's source_key, preferring an explicit field
     *  inside the JSON payload and falling back to the envelope's
     *  {@code getKey()}. Non-JSON upstream produces envelope route key
     *  verbatim. */
    private static String extractUpstreamSourceKey(StreamEvent upstream) {
        byte[] raw = upstream.getPayload();
        if (raw != null && raw.length > 0) {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            // Only a payload wrapped in braces is parsed. A source_key that is not a non-empty
            // string, e.g. 42, falls back to the envelope key.
            if (s.startsWith("{") && s.endsWith("}")) {
                try {
                    Map<String, Object> parsed = MAPPER.readValue(s,
                            new TypeReference<Map<String, Object>>() {});
                    Object existing = parsed.get("source_key");
                    if (existing instanceof String str && !str.isEmpty()) return str;
                } catch (Exception ignored) {
                    // Payload looked like JSON but didn't parse - fall through to
                    // envelope key.
                }
            }
        }
        // This may return null when the envelope has no key.
        return upstream.getKey();
    }

    /** Read the agent's {@code passThroughFields} config list. Returns
     *  empty when unset. */
    private static java.util.List<String> readPassThroughFields(PulseAgentConfig agentConfig) {
        // Assumes the agent config map is non-null, unlike collectRuleTargets. Entries are kept
        // untrimmed.
        Object raw = agentConfig.config().get("passThroughFields");
        if (!(raw instanceof java.util.List<?> list)) return java.util.List.of();
        java.util.List<String> out = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof String s && !s.isBlank()) out.add(s);
        }
        return out;
    }

    /**
     * Publish a notification to the pulse.notifications topic.
     */
    private void publishNotification(String agentId, String agentName,
            String reasoning, double confidence, String reason) {
        // Skip the publish entirely when there's no human-meaningful signal
        // to deliver.
        boolean blankReasoning = reasoning == null || reasoning.isBlank();
        boolean blankReason = reason == null || reason.isBlank();
        // A notification is skipped only when both reasoning and reason are blank; either one
        // alone is enough to publish.
        if (blankReasoning && blankReason) {
            return;
        }
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", "Agent Alert: " + agentName);
            String message = reasoning != null ? reasoning : "";
            if (reason != null && !reason.isBlank()) {
                // Reason comes first: reason "limit" with reasoning "spike" gives "limit - spike",
                // and reason alone gives "limit".
                message = reason + (message.isBlank() ? "" : " - " + message);
            }
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("agentName", agentName);
            notification.put("confidence", confidence);
            notification.put("timestamp", System.currentTimeMillis());

            String notificationJson = MAPPER.writeValueAsString(notification);
            eventBus.publish("pulse.notifications", "agent:" + agentName, notificationJson);
        } catch (Exception e) {
            log.warn("Failed to publish notification for agent {}: {}", agentId, e.getMessage());
        }
    }

    /** Publish a cognitive reaction to the agent's {@code .metacognition}
     *  topic and, when wired, to the platform event publisher. */
    private void publishMetacognition(String agentId, String agentName,
                                      String reaction, String reason, double confidence) {
        try {
            Map<String, Object> evt = new LinkedHashMap<>();
            evt.put("agentId", agentId);
            evt.put("agent", agentName);
            evt.put("reaction", reaction);
            evt.put("reason", reason);
            evt.put("confidence", confidence);
            evt.put("ts", System.currentTimeMillis());
            eventBus.publish(agentName + ".metacognition",
                    "agent:" + agentName, MAPPER.writeValueAsString(evt));
        } catch (Exception e) {
            log.debug("Metacognition publish failed for {}: {}", agentName, e.getMessage());
        }
        // The platform publish still runs when the bus publish above failed.
        PlatformEventPublisher pub = platformEventPublisher;
        if (pub != null) {
            try {
                // Map.of rejects null values, so a null reaction fails here and is silently
                // ignored.
                pub.publish(PlatformEventCategory.AGENT_METACOGNITION, agentName,
                        Map.of("reaction", reaction, "confidence", confidence));
            } catch (Exception ignored) {}
        }
    }

    /** Wire the human approval backend. Null clears it. */
    public void setHumanApprovalRequester(HumanApprovalRequester requester) {
        this.humanApprovalRequester = requester;
    }

    /** Wire the external reasoning verifier. Null clears it. */
    public void setExternalVerifier(ExternalVerifier verifier) {
        this.externalVerifier = verifier;
    }

    /** Wire the drift scorer a profile's {@code semantic} modifiers consult.
     *  Null falls back to the built-in hash-BoW embedder. */
    public void setSemanticScorer(CognitiveProfile.SemanticScorer scorer) {
        this.semanticScorer = scorer;
    }

    /** The active drift scorer: the wired one, else the built-in hash-BoW
     *  embedder (created lazily once). */
    private CognitiveProfile.SemanticScorer semanticScorer() {
        CognitiveProfile.SemanticScorer s = semanticScorer;
        // Double-checked locking on the volatile field, so the default embedder is built at most
        // once while it stays unset. Clearing it with setSemanticScorer(null) makes the next call
        // build a new one.
        if (s == null) {
            synchronized (this) {
                s = semanticScorer;
                if (s == null) {
                    HashBowEmbeddingService embedder = new HashBowEmbeddingService();
                    s = (left, right) -> HashBowEmbeddingService.cosineSimilarity(
                            embedder.embed(left), embedder.embed(right));
                    semanticScorer = s;
                }
            }
        }
        return s;
    }

    /** Confidence the governance decides on: the agent's self-report, unless
     *  verification is active, in which case the profile combines it with
     *  whether the result has output, the first emit_event parameters and an
     *  optional external score. */
    private double cognitiveSignal(String agentId, String agentName, CognitiveProfile profile,
                                   ReasoningResult result, Map<String, Object> context) {
        double self = result.getConfidence();
        if (!profile.verificationActive()) {
            return self;
        }
        boolean hasOutput = false;
        Map<String, Object> emitParams = null;
        if (result.getActions() != null) {
            // Only the first emit_event action counts; later ones are ignored for output and
            // parameters.
            for (AgentAction a : result.getActions()) {
                if ("emit_event".equals(a.type())) {
                    hasOutput = true;
                    emitParams = a.parameters();
                    break;
                }
            }
        }
        // Non-blank reasoning counts as output even when no event is emitted.
        if (!hasOutput && result.getReasoning() != null && !result.getReasoning().isBlank()) {
            hasOutput = true;
        }
        Double external = null;
        if (profile.externalVerification()) {
            ExternalVerifier verifier = externalVerifier;
            if (verifier != null) {
                try {
                    external = verifier.score(agentId, agentName, result, context);
                } catch (Exception e) {
                    log.debug("ExternalVerifier failed for {}: {}", agentName, e.getMessage());
                }
            }
        }
        return profile.verifiedConfidence(self, hasOutput, emitParams, external);
    }

    /** Governance output rules for this agent: always the config-inline
     *  {@code governanceOutputRules}, plus the provider's stored rules ONLY
     *  when the agent opts in via {@code governanceUseStoreRules=true}.
     *  Inline rules without a condition are skipped. */
    private List<OutputRule> parseGovernanceRules(PulseAgentConfig agentConfig) {
        if (agentConfig == null || agentConfig.config() == null) return List.of();
        Map<String, Object> cfg = agentConfig.config();
        java.util.List<OutputRule> rules = new ArrayList<>();
        Object raw = cfg.get("governanceOutputRules");
        if (raw instanceof java.util.List<?> list) {
            for (Object o : list) {
                if (!(o instanceof java.util.Map<?, ?> m)) continue;
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> rm = (java.util.Map<String, Object>) m;
                String condition = strOrNull(rm.get("condition"));
                if (condition == null) continue;
                String action = strOrNull(rm.get("action"));
                rules.add(new OutputRule(
                        strOrNull(rm.get("id")), strOrNull(rm.get("name")),
                        rm.get("topic") == null ? "*" : String.valueOf(rm.get("topic")),
                        condition, action == null ? "warn" : action,
                        strOrNull(rm.get("message"))));
            }
        }
        // Stored-rule opt-in: `governanceUseStoreRules` (boolean or "true").
        // Inline and store rules combine (store appended).
        Object useStore = cfg.get("governanceUseStoreRules");
        // Opts in on Boolean true or the text "true" in any case with surrounding blanks, e.g. "
        // TRUE ". "yes" or 1 does not opt in.
        boolean optInStore = Boolean.TRUE.equals(useStore)
                || (useStore != null && "true".equalsIgnoreCase(String.valueOf(useStore).trim()));
        if (optInStore) {
            GovernanceRuleProvider provider = governanceRuleProvider;
            if (provider != null) {
                try {
                    java.util.List<OutputRule> stored = provider.rules();
                    // A provider returning null adds nothing. Stored rules are appended after the
                    // inline ones.
                    if (stored != null) rules.addAll(stored);
                } catch (RuntimeException e) {
                    log.debug("governance rule provider failed for {}: {}", agentConfig.name(), e.getMessage());
                }
            }
        }
        return rules;
    }

    /** Project a reasoning result onto the decision-field view OutputRule
     *  conditions match against: emit_event parameters + confidence +
     *  reasoning. */
    private byte[] governanceDecisionJson(ReasoningResult result) {
        Map<String, Object> view = new LinkedHashMap<>();
        if (result.getActions() != null) {
            for (AgentAction a : result.getActions()) {
                if ("emit_event".equals(a.type()) && a.parameters() != null) {
                    view.putAll(a.parameters());
                    break;
                }
            }
        }
        // Written after the emit parameters, so an emit parameter named confidence or reasoning is
        // overwritten by the result's own values.
        view.put("confidence", result.getConfidence());
        if (result.getReasoning() != null) view.put("reasoning", result.getReasoning());
        try {
            return MAPPER.writeValueAsBytes(view);
        } catch (Exception e) {
            // If serialization fails, rules are evaluated against an empty object instead of
            // aborting governance.
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Run the agent's governance stages: the conscience stage when
     *  metacognition is active, then the configured output rules when any
     *  exist. */
    private AgentGovernance.Verdict evaluateGovernance(String agentId, PulseAgentConfig agentConfig,
                                                       CognitiveProfile profile, ReasoningResult res,
                                                       Map<String, Object> ctx, List<OutputRule> govRules,
                                                       CognitiveProfile.SemanticScorer scorer) {
        AgentGovernance governance = new AgentGovernance();
        if (profile.metacognitionActive()) {
            // The signal, including any external verifier call, is computed once here before the
            // stage is registered, not inside the stage.
            double sig = cognitiveSignal(agentId, agentConfig.name(), profile, res, ctx);
            governance.stage("conscience", () -> {
                CognitiveProfile.ConscienceDecision d = profile.decide(sig, res.getReasoning(), scorer);
                return new AgentGovernance.Verdict(AgentGovernance.fromConscience(d.reaction()),
                        "conscience", d.reason());
            });
        }
        if (!govRules.isEmpty()) {
            // The decision view is serialized once and shared by every rule in the stage.
            byte[] decisionJson = governanceDecisionJson(res);
            String outTopic = agentConfig.outputTopic();
            governance.stage("guardian-rules", () -> evaluateOutputRules(govRules, outTopic, decisionJson));
        }
        return governance.evaluate();
    }

    /** The most severe restricting verdict among the rules that match the
     *  topic and the decision; allow when none does. A rule that throws is
     *  skipped. */
    static AgentGovernance.Verdict evaluateOutputRules(List<OutputRule> rules, String topic, byte[] decisionJson) {
        AgentGovernance.Verdict worst = AgentGovernance.Verdict.allow("guardian-rules");
        for (OutputRule rule : rules) {
            try {
                if (!rule.matchesTopic(topic) || !rule.evaluate(decisionJson)) continue;
                AgentGovernance.Decision d = AgentGovernance.fromRuleAction(rule.action());
                // Actions that do not restrict, such as a plain allow, never replace the current
                // verdict.
                if (!d.restricts()) continue;
                // Without a message, the reason names the rule or its condition, e.g. "output-rule
                // 'cap' matched (confidence < 0.5)".
                String why = rule.message() != null && !rule.message().isBlank()
                        ? rule.message()
                        : "output-rule '" + (rule.name() == null ? rule.condition() : rule.name())
                                + "' matched (" + rule.condition() + ")";
                // Strictly greater, so on equal severity the earlier rule's verdict is kept.
                // Inline rules come before stored ones and win ties.
                if (d.severity() > worst.decision().severity()) {
                    worst = new AgentGovernance.Verdict(d, "guardian-rules", why);
                }
            } catch (RuntimeException ignored) {}
        }
        return worst;
    }

    private static String strOrNull(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v);
        // The literal "null" is treated as absent because String.valueOf turns config nulls into
        // that text.
        return s.isBlank() || "null".equals(s) ? null : s;
    }

    /** Streak maintenance: the profile derives the next streak state from the
     *  emitted confidence; each entry is stored and persisted, and a change of
     *  the prudent flag is logged and published to metacognition. */
    private void updateCognitiveStreak(String agentId, String agentName,
                                       CognitiveProfile profile, double confidence) {
        try {
            ConcurrentHashMap<String, Object> state =
                    agentState.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>());
            // Read before the next state is applied, so the crossover compares old and new values.
            boolean wasPrudent = profile.isPrudent(state);
            Map<String, Object> next = profile.nextStreakState(state, confidence);
            // Each entry is persisted on its own. A failure partway leaves memory and storage with
            // only some of the entries updated.
            for (Map.Entry<String, Object> e : next.entrySet()) {
                state.put(e.getKey(), e.getValue());
                persistStateEntry(agentId, e.getKey(), e.getValue());
            }
            boolean nowPrudent = Boolean.TRUE.equals(next.get("_cog_prudent"));
            if (nowPrudent != wasPrudent) {
                log.info("Agent '{}' cognitive mode → {}", agentName, nowPrudent ? "PRUDENT" : "normal");
                publishMetacognition(agentId, agentName,
                        nowPrudent ? "prudent-on" : "prudent-off",
                        "rolling-confidence streak crossover", confidence);
            }
        } catch (Exception e) {
            log.debug("updateCognitiveStreak failed for {}: {}", agentName, e.getMessage());
        }
    }

    /** Publish an escalation envelope on the profile's escalation topic for
     *  human review. */
    private void escalateForReview(String agentId, PulseAgentConfig agentConfig,
                                   StreamEvent event, ReasoningResult result,
                                   String reason, CognitiveProfile profile) {
        try {
            // The escalation topic is derived by the profile from the agent's output topic.
            String topic = profile.escalationTopic(agentConfig.outputTopic());
            Map<String, Object> esc = new LinkedHashMap<>();
            esc.put("agentId", agentId);
            esc.put("agent", agentConfig.name());
            esc.put("eventId", event.getId());
            esc.put("reason", reason);
            esc.put("confidence", result.getConfidence());
            esc.put("reasoning", result.getReasoning());
            esc.put("ts", System.currentTimeMillis());
            eventBus.publish(topic, "agent:" + agentConfig.name(),
                    MAPPER.writeValueAsString(esc));
            log.info("Agent '{}' escalated event {} to '{}' for review",
                    agentConfig.name(), event.getId(), topic);
        } catch (Exception e) {
            log.warn("Escalation publish failed for {}: {}", agentConfig.name(), e.getMessage());
        }
    }

    private void loadAgentState(String agentId) {
        ConcurrentHashMap<String, Object> state = new ConcurrentHashMap<>();
        boolean bypass = OrgContext.isBypassed();
        // With the org context bypassed, rows are matched by agent id alone across all orgs;
        // otherwise the current org must match too.
        String sql = bypass
                ? "SELECT state_key, state_value FROM pulse_agent_state WHERE agent_id = ?"
                : "SELECT state_key, state_value FROM pulse_agent_state WHERE agent_id = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("state_key");
                    String value = rs.getString("state_value");
                    // Try to restore numeric values
                    try {
                        if (value.contains(".")) {
                            state.put(key, Double.parseDouble(value));
                        } else {
                            state.put(key, Long.parseLong(value));
                        }
                    } catch (NumberFormatException e) {
                        state.put(key, value);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to load state for agent {}: {}", agentId, e.getMessage());
        }
        // This runs even when the query failed, so a failed load replaces any cached map for the
        // agent with an empty one, and feedback is rehydrated from that empty state.
        agentState.put(agentId, state);
        rehydrateCognitiveFeedback(agentId, state);
        if (!state.isEmpty()) {
            log.info("Loaded {} state entries for agent {}", state.size(), agentId);
        }
    }

    private void persistStateEntry(String agentId, String key, Object value) {
        // Dialect-aware upsert via SqlDialect.
        String sql = dialect.upsert(
                "pulse_agent_state",
                List.of("agent_id", "state_key"),
                List.of("state_value", "updated_at", "org_id"));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The five bindings follow the key column list and then the value column list passed
            // to upsert above; change both together.
            ps.setString(1, agentId);
            ps.setString(2, key);
            ps.setString(3, String.valueOf(value));
            ps.setLong(4, System.currentTimeMillis());
            ps.setString(5, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to persist state for agent {} key {}: {}",
                    agentId, key, e.getMessage());
        }
    }

    private void clearAgentState(String agentId) {
        // Memory is cleared before the database. If the delete fails, the rows remain and
        // loadAgentState would bring them back.
        agentState.remove(agentId);
        cognitiveFeedback.clear(agentId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_agent_state WHERE agent_id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to clear state for agent {}: {}", agentId, e.getMessage());
        }
    }

}
