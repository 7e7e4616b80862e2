package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap the 4 unified PVSC pool agents for StreamFlow: three FIREWALL
 * voting agents and one PROCESSING agent, plus the runtime's default mode,
 * embedding service and semantic threshold.
 *
 * <h3>Agent ownership (which guardian does what)</h3>
 *
 * <table>
 *   <tr><th>Role</th><th>Agent</th><th>Responsibility</th></tr>
 *   <tr><td>FIREWALL/schema</td><td>{@code guardian-schema}</td>
 *       <td>forbidden patterns, numeric limits, JSON parsing, per-topic schema (when configured)</td></tr>
 *   <tr><td>FIREWALL/policy</td><td>{@code guardian-policy}</td>
 *       <td>payload bytes &le; limit, hardcoded and configured forbidden patterns, declarative rules</td></tr>
 *   <tr><td>FIREWALL/rate</td><td>{@code guardian-rate}</td>
 *       <td>forbidden patterns, per-topic numeric ranges, global negative / maximum checks</td></tr>
 *   <tr><td>PROCESSING</td><td>{@code system-executor}</td>
 *       <td>hardcoded forbidden-pattern and numeric checks</td></tr>
 * </table>
 *
 * <h3>Configurability</h3>
 *
 * <p>When a {@link GuardianRulesStore} is wired:</p>
 * <ul>
 *   <li>{@code guardian-schema} applies the per-topic schema, if one exists;
 *       rejects unknown fields if {@code allowExtraFields=false}.</li>
 *   <li>{@code guardian-policy} reads {@code maxPayloadBytes}, the configured
 *       forbidden patterns and the declarative rule set; rejects on a matched
 *       {@code reject} action, logs (warn) on any other matched action.</li>
 *   <li>{@code guardian-rate} reads per-topic numeric ranges and the global
 *       negative / maximum settings.</li>
 * </ul>
 *
 * <p>Without a store, every guardian uses the hardcoded fallback.
 * {@code system-executor} always uses the hardcoded checks.</p>
 */
public final class SystemPvscBootstrap {

    private static final Logger log = LoggerFactory.getLogger(SystemPvscBootstrap.class);
    /**
     * The mapper is shared by all validators. It is used only for readTree, which is safe to call
     * concurrently on a configured mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Max payload size (hardcoded fallback when {@code guardian-policy} runs
     * without a {@link GuardianRulesStore}).
     */
    public static final int MAX_PAYLOAD_BYTES = 256 * 1024;

    /** Numeric upper-bound used by the hardcoded numeric checks. */
    public static final long MAX_AMOUNT = 10_000_000L;

    /** Topics the agents are registered for. */
    public static final Set<String> DEFAULT_TOPICS = Set.of(
            "default", "test", "demo",
            "payments", "alerts",
            "validate", "orders");

    public static final String GUARDIAN_SCHEMA = "guardian-schema";
    public static final String GUARDIAN_POLICY = "guardian-policy";
    public static final String GUARDIAN_RATE = "guardian-rate";
    public static final String SYSTEM_EXECUTOR = "system-executor";

    /** Optional override injected via {@link #bootstrap(PvscRuntime, GuardianRulesStore)}. */
    private static volatile GuardianRulesStore rulesStore = null;

    private SystemPvscBootstrap() {}

    /**
     * Bootstrap with hardcoded fallback rules (no rules store wired).
     */
    public static void bootstrap(PvscRuntime runtime) {
        // A null store selects the hardcoded fallback in every guardian.
        bootstrap(runtime, null);
    }

    /**
     * Bootstrap with an optional {@link GuardianRulesStore}. When non-null,
     * the three FIREWALL validators consult it for per-topic / per-deployment
     * rules; when null, hardcoded fallback constants are used.
     */
    public static void bootstrap(PvscRuntime runtime, GuardianRulesStore store) {
        // This throws before the store is assigned, so a failed call leaves the previous store in
        // place.
        if (runtime == null) throw new IllegalArgumentException("runtime must not be null");
        // The store is a static field shared by every runtime. Calling bootstrap again replaces
        // the store used by validators already registered on earlier runtimes.
        rulesStore = store;

        // ── 3 FIREWALL / voting agents ──
        runtime.registerFirewallAgent(
                GUARDIAN_SCHEMA, "firewall", "schema", "json",
                "vote", "schema-validator-v1",
                DEFAULT_TOPICS,
                PvscExecutor.passthrough(),
                SystemPvscBootstrap::validateSchema);

        runtime.registerFirewallAgent(
                GUARDIAN_POLICY, "firewall", "policy", "json",
                "vote", "policy-validator-v1",
                DEFAULT_TOPICS,
                PvscExecutor.passthrough(),
                SystemPvscBootstrap::validatePolicy);

        runtime.registerFirewallAgent(
                GUARDIAN_RATE, "firewall", "rate", "json",
                "vote", "rate-validator-v1",
                DEFAULT_TOPICS,
                PvscExecutor.passthrough(),
                SystemPvscBootstrap::validateRate);

        // ── 1 PROCESSING agent ──
        runtime.registerPoolAgent(
                SYSTEM_EXECUTOR, "firewall", "processing", "json", "json",
                "system-executor-v1",
                DEFAULT_TOPICS,
                PvscExecutor.passthrough(),
                SystemPvscBootstrap::validateSystemExecutor);

        // ── Runtime configuration ──
        runtime.setDefaultMode(Matchmaker.Mode.PVSC_FLEXIBLE);
        runtime.setEmbeddingService(new HashBowEmbeddingService(256));
        runtime.getConsensus().setSemanticThreshold(0.1);

        log.info("PVSC bootstrap: 4 unified pool agents ({}, {}, {}, {}) " +
                 "mode=PVSC_FLEXIBLE semantic=HashBow topics={} store={}",
                GUARDIAN_SCHEMA, GUARDIAN_POLICY, GUARDIAN_RATE, SYSTEM_EXECUTOR,
                DEFAULT_TOPICS, store != null ? "configurable" : "hardcoded");
    }

    /**
     * Returns the currently wired store, or null when running on hardcoded
     * fallbacks.
     */
    public static GuardianRulesStore getRulesStore() {
        return rulesStore;
    }

    /**
     * Swap the rules store at runtime.
     */
    public static void setRulesStore(GuardianRulesStore store) {
        // Takes effect on the next validator call. Validations already in progress keep the store
        // they read.
        rulesStore = store;
    }

    // ─── HARDCODED CHECKS ────────────────────────────────────────────────

    /**
     * Hardcoded forbidden patterns, matched against the lowercased payload.
     * Configured patterns from the rules store are checked in addition to these
     * by {@code guardian-policy}.
     */
    private static final String[] FORBIDDEN_PATTERNS = {
            "drop table", "delete from", "<script>", "../../",
            "exec(", "eval(", "system(", "cmd.exe", "/bin/sh",
            "select * from"
    };

    /** Returns the first match message or {@code null} for clean payloads. */
    private static String checkForbiddenPatterns(byte[] state) {
        if (state == null || state.length == 0) return null;
        // The fixed patterns are all lowercase, so lowercasing the payload makes matching
        // case-insensitive. For example, "DROP TABLE" matches "drop table".
        String lower = new String(state, StandardCharsets.UTF_8).toLowerCase();
        for (String p : FORBIDDEN_PATTERNS) {
            if (lower.contains(p)) return "Forbidden pattern detected: " + p;
        }
        return null;
    }

    /**
     * Numeric-bounds check on the {@code amount/value/price/qty} fields:
     * rejects negatives and values above {@link #MAX_AMOUNT}.
     */
    private static String checkNumericLimitsHardcoded(byte[] state) {
        if (state == null || state.length == 0) return null;
        try {
            JsonNode root = MAPPER.readTree(new String(state, StandardCharsets.UTF_8));
            // Only the top level of an object is inspected. Arrays, scalars and nested objects
            // pass, and numbers sent as strings are not checked.
            if (!root.isObject()) return null;
            for (String f : new String[]{"amount", "value", "price", "qty"}) {
                JsonNode n = root.get(f);
                if (n != null && n.isNumber()) {
                    double v = n.asDouble();
                    if (v < 0) return "Negative " + f + ": " + v;
                    // The bound is inclusive: 10,000,000 passes and 10,000,000.01 is rejected.
                    // Fields are checked in the order amount, value, price, qty, and the first
                    // failure is reported.
                    if (v > MAX_AMOUNT) return f + " exceeds limit: " + v + " > " + MAX_AMOUNT;
                }
            }
        } catch (Exception ignored) {
            // Non-JSON payloads skip numeric checks
        }
        return null;
    }

    /** Run the common deny-list checks in one call. */
    private static String runCommonChecks(byte[] state) {
        // Pattern matches are reported before numeric violations when both apply.
        String inj = checkForbiddenPatterns(state);
        if (inj != null) return inj;
        return checkNumericLimitsHardcoded(state);
    }

    // ─── CONFIGURED helpers (when a GuardianRulesStore is wired) ─────────

    /**
     * Check a payload against the configured {@code forbiddenPatterns}
     * list (case-insensitive). Returns the first match or null.
     */
    private static String checkConfiguredForbiddenPatterns(
            byte[] state, GuardianRulesStore.PolicyRuleSet policySet) {
        if (state == null || state.length == 0) return null;
        // An empty configured list skips decoding the payload.
        if (policySet.forbiddenPatterns().isEmpty()) return null;
        String lower = new String(state, StandardCharsets.UTF_8).toLowerCase();
        for (String p : policySet.forbiddenPatterns()) {
            // Configured patterns are lowercased at match time. The message keeps the pattern as
            // configured.
            if (lower.contains(p.toLowerCase())) {
                return "Forbidden pattern detected: " + p;
            }
        }
        return null;
    }

    /**
     * Evaluate a tiny expression DSL like {@code amount > 10000} or
     * {@code currency == "EUR"} against a JSON root. Supports the six
     * comparison operators {@code >, <, >=, <=, ==, !=} on numeric fields and
     * {@code ==, !=} on string fields. Returns false when the field is missing,
     * the number cannot be parsed, or no operator applies.
     */
    static boolean evaluateCondition(String condition, JsonNode root) {
        // A null, blank, or non-object input always yields false, so a rule with such a condition
        // never fires.
        if (condition == null || condition.isBlank() || root == null || !root.isObject()) {
            return false;
        }
        String trimmed = condition.trim();
        // Try longer-prefix operators first so ">=" wins over ">".
        String[] ops = {">=", "<=", "!=", "==", ">", "<"};
        for (String op : ops) {
            int idx = trimmed.indexOf(op);
            // The match must be at index greater than 0, so there is a field name before the
            // operator. The first operator found in the ops order is the one used.
            if (idx > 0) {
                String field = trimmed.substring(0, idx).trim();
                String rhs = trimmed.substring(idx + op.length()).trim();
                // Quotes are stripped only when they wrap both ends. With `currency == "EUR"`,
                // this gives field "currency" and rhs EUR.
                if (rhs.startsWith("\"") && rhs.endsWith("\"")) {
                    rhs = rhs.substring(1, rhs.length() - 1);
                }
                JsonNode lhs = root.get(field);
                // A missing field makes every condition false, including "!=".
                if (lhs == null) return false;
                if (lhs.isNumber()) {
                    try {
                        double lv = lhs.asDouble();
                        double rv = Double.parseDouble(rhs);
                        return switch (op) {
                            case ">"  -> lv > rv;
                            case "<"  -> lv < rv;
                            case ">=" -> lv >= rv;
                            case "<=" -> lv <= rv;
                            // This is exact double equality, so `amount == 0.3` does not match a
                            // value computed as 0.1 + 0.2.
                            case "==" -> lv == rv;
                            case "!=" -> lv != rv;
                            default   -> false;
                        };
                    } catch (NumberFormatException ignored) {
                        return false;
                    }
                }
                // Fields that are neither numbers nor text do not match here, and the loop moves
                // on to the remaining operators, which normally ends in false.
                if (lhs.isTextual()) {
                    String lv = lhs.asText();
                    return switch (op) {
                        case "==" -> lv.equals(rhs);
                        case "!=" -> !lv.equals(rhs);
                        default   -> false;
                    };
                }
            }
        }
        return false;
    }

    // ─── VALIDATORS ──────────────────────────────────────────────────────

    static GuardianConsensus.Vote validateSchema(ContextPassport passport) {
        byte[] state = passport.stateSnapshot();
        // An empty payload is treated as a control message and skips every check, including JSON
        // parsing.
        if (state == null || state.length == 0) {
            return GuardianConsensus.Vote.accept(GUARDIAN_SCHEMA, "",
                    "Empty payload accepted as control message");
        }
        // Common floor first (forbidden patterns + extreme numeric).
        String common = runCommonChecks(state);
        if (common != null) return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "", common);

        // JSON parse — needed to evaluate per-topic schema.
        String json = new String(state, StandardCharsets.UTF_8);
        JsonNode root;
        try {
            // Unlike the other guardians, this one rejects non-JSON payloads. The parse in the
            // numeric check above swallows failures, so this is the first place invalid JSON
            // surfaces.
            root = MAPPER.readTree(json);
        } catch (Exception e) {
            return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "",
                    "Invalid JSON: " + e.getMessage());
        }

        // No store wired → just confirm JSON parsing.
        GuardianRulesStore store = rulesStore;
        if (store == null) {
            return GuardianConsensus.Vote.accept(GUARDIAN_SCHEMA, "", "Valid JSON");
        }

        // Store wired → enforce per-topic schema.
        String topic = passport.topic();
        Optional<GuardianRulesStore.TopicSchema> schemaOpt = store.getSchema(topic);
        if (schemaOpt.isEmpty()) {
            // No schema configured for this topic — accept pass-through.
            return GuardianConsensus.Vote.accept(GUARDIAN_SCHEMA, "", "Valid JSON");
        }

        // A non-object root, such as an array, is rejected inside validateAgainstSchema.
        return validateAgainstSchema(root, schemaOpt.get());
    }

    /**
     * Apply a {@link GuardianRulesStore.TopicSchema} to a parsed JSON tree.
     * Returns ACCEPT once every required field exists with the right type
     * (and within bounds when configured), every optional field that
     * <i>is</i> present passes the same checks, and (when
     * {@code allowExtraFields=false}) no unknown fields are present.
     */
    private static GuardianConsensus.Vote validateAgainstSchema(
            JsonNode root, GuardianRulesStore.TopicSchema schema) {
        if (!root.isObject()) {
            return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "",
                    "Expected JSON object, got " + root.getNodeType());
        }

        // Required: every entry must be present + typed + within bounds.
        for (var entry : schema.requiredFields().entrySet()) {
            String name = entry.getKey();
            GuardianRulesStore.FieldRule rule = entry.getValue();
            JsonNode child = root.get(name);
            // An explicit JSON null counts as missing for required fields.
            if (child == null || child.isNull()) {
                return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "",
                        "Missing required field: " + name);
            }
            String typeErr = validateFieldType(name, child, rule);
            if (typeErr != null) return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "", typeErr);
            String boundsErr = validateFieldConstraints(name, child, rule);
            if (boundsErr != null) return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "", boundsErr);
        }

        // Optional: only validate when present.
        for (var entry : schema.optionalFields().entrySet()) {
            String name = entry.getKey();
            GuardianRulesStore.FieldRule rule = entry.getValue();
            JsonNode child = root.get(name);
            // An explicit JSON null for an optional field is treated as absent and skipped.
            if (child == null || child.isNull()) continue;
            String typeErr = validateFieldType(name, child, rule);
            if (typeErr != null) return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "", typeErr);
            String boundsErr = validateFieldConstraints(name, child, rule);
            if (boundsErr != null) return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "", boundsErr);
        }

        // Extra-field check.
        if (!schema.allowExtraFields()) {
            // Only top-level field names are compared against required plus optional names.
            Set<String> known = new HashSet<>();
            known.addAll(schema.requiredFields().keySet());
            known.addAll(schema.optionalFields().keySet());
            var it = root.fieldNames();
            while (it.hasNext()) {
                String name = it.next();
                if (!known.contains(name)) {
                    return GuardianConsensus.Vote.reject(GUARDIAN_SCHEMA, "",
                            "Extra field not allowed: " + name);
                }
            }
        }

        return GuardianConsensus.Vote.accept(GUARDIAN_SCHEMA, "",
                "Schema validation passed for topic: " + schema.topic());
    }

    private static String validateFieldType(String name, JsonNode child,
                                             GuardianRulesStore.FieldRule rule) {
        // A null or unrecognised type accepts any node kind, but constraints below still apply
        // according to the actual node kind.
        if (rule.type() == null) return null;
        return switch (rule.type()) {
            case "string"  -> child.isTextual()  ? null : "Field " + name + " expected string, got " + child.getNodeType();
            case "number"  -> child.isNumber()   ? null : "Field " + name + " expected number, got " + child.getNodeType();
            case "boolean" -> child.isBoolean()  ? null : "Field " + name + " expected boolean, got " + child.getNodeType();
            case "object"  -> child.isObject()   ? null : "Field " + name + " expected object, got " + child.getNodeType();
            case "array"   -> child.isArray()    ? null : "Field " + name + " expected array, got " + child.getNodeType();
            default        -> null;
        };
    }

    private static String validateFieldConstraints(String name, JsonNode child,
                                                    GuardianRulesStore.FieldRule rule) {
        // Bounds follow the node's actual kind: min and max apply only to numbers, while length
        // and allowedValues apply only to text. A rule's bounds for the other kind are ignored.
        if (child.isNumber()) {
            double v = child.asDouble();
            if (rule.min() != null && v < rule.min()) {
                return "Field " + name + " value " + v + " below minimum " + rule.min();
            }
            if (rule.max() != null && v > rule.max()) {
                return "Field " + name + " value " + v + " above maximum " + rule.max();
            }
        }
        if (child.isTextual()) {
            String s = child.asText();
            // Length is counted in UTF-16 chars, so a character outside the BMP counts as 2.
            if (rule.minLength() != null && s.length() < rule.minLength()) {
                return "Field " + name + " length " + s.length() + " below minimum " + rule.minLength();
            }
            if (rule.maxLength() != null && s.length() > rule.maxLength()) {
                return "Field " + name + " length " + s.length() + " above maximum " + rule.maxLength();
            }
            if (rule.allowedValues() != null && !rule.allowedValues().contains(s)) {
                return "Field " + name + " value '" + s + "' not in allowed values: "
                        + rule.allowedValues();
            }
        }
        return null;
    }

    /**
     * Size is checked first, so oversized payloads are rejected before being decoded or parsed.
     */
    static GuardianConsensus.Vote validatePolicy(ContextPassport passport) {
        byte[] state = passport.stateSnapshot();
        // Only a null payload short-circuits here. A zero-length payload goes through the size and
        // pattern checks, which it passes.
        if (state == null) {
            return GuardianConsensus.Vote.accept(GUARDIAN_POLICY, "", "Empty payload");
        }

        // No store wired → use the hardcoded payload-size limit.
        GuardianRulesStore store = rulesStore;
        if (store == null) {
            if (state.length > MAX_PAYLOAD_BYTES) {
                return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "",
                        "Payload too large: " + state.length + " > " + MAX_PAYLOAD_BYTES);
            }
            String common = runCommonChecks(state);
            if (common != null) return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "", common);
            return GuardianConsensus.Vote.accept(GUARDIAN_POLICY, "",
                    "Policy check passed (" + state.length + " bytes)");
        }

        // Store wired → topic-aware policy: hardcoded floor + configured limits + DSL rules.
        GuardianRulesStore.PolicyRuleSet policySet = store.getPolicyRuleSet();
        // The configured limit replaces MAX_PAYLOAD_BYTES when a store is wired, so it can be
        // larger or smaller than 262,144 bytes.
        int limit = policySet.maxPayloadBytes();
        if (state.length > limit) {
            return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "",
                    "Payload too large: " + state.length + " > " + limit);
        }
        // Hardcoded floor (always applied).
        String inj = checkForbiddenPatterns(state);
        if (inj != null) return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "", inj);
        // Configured forbidden patterns layered on the floor.
        String cfg = checkConfiguredForbiddenPatterns(state, policySet);
        if (cfg != null) return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "", cfg);

        // Document-level rules: parse JSON, evaluate against scoped topic.
        if (!policySet.rules().isEmpty()) {
            String topic = passport.topic();
            try {
                // Any parse or evaluation failure skips all remaining rules and falls through to
                // accept. The size and pattern checks above have already applied.
                JsonNode root = MAPPER.readTree(new String(state, StandardCharsets.UTF_8));
                for (GuardianRulesStore.PolicyRule r : policySet.rules()) {
                    if (!"*".equals(r.topic()) && !r.topic().equals(topic)) continue;
                    if (!evaluateCondition(r.condition(), root)) continue;
                    // Every matching rule is evaluated in list order. Non-reject actions log and
                    // continue, and the first matching reject stops evaluation, so warnings from
                    // earlier rules are still logged.
                    if ("reject".equalsIgnoreCase(r.action())) {
                        return GuardianConsensus.Vote.reject(GUARDIAN_POLICY, "",
                                r.message() != null ? r.message()
                                                    : "Policy rule violated: " + r.name());
                    }
                    // Any other action only logs a warning.
                    log.warn("Policy warning [{}]: {} (topic={})", r.name(), r.message(), topic);
                }
            } catch (Exception e) {
                // Non-JSON payload or malformed — skip rule check.
                log.debug("Failed to parse payload for policy rules: {}", e.getMessage());
            }
        }

        return GuardianConsensus.Vote.accept(GUARDIAN_POLICY, "",
                "Policy check passed (" + state.length + " bytes)");
    }

    /**
     * The forbidden-pattern check runs before the store is consulted, so it applies in both modes.
     * Non-JSON payloads are accepted after that check.
     */
    static GuardianConsensus.Vote validateRate(ContextPassport passport) {
        byte[] state = passport.stateSnapshot();
        if (state == null || state.length == 0) {
            return GuardianConsensus.Vote.accept(GUARDIAN_RATE, "", "Empty payload");
        }
        // Forbidden-pattern check is always-on.
        String inj = checkForbiddenPatterns(state);
        if (inj != null) return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "", inj);

        // No store wired → use the hardcoded common checks.
        GuardianRulesStore store = rulesStore;
        if (store == null) {
            String common = runCommonChecks(state);
            if (common != null) return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "", common);
            return GuardianConsensus.Vote.accept(GUARDIAN_RATE, "", "Numeric ranges OK");
        }

        // Store wired → per-topic ranges + global defaults.
        GuardianRulesStore.RateLimitConfig config = store.getRateLimitConfig();
        String topic = passport.topic();
        try {
            JsonNode root = MAPPER.readTree(new String(state, StandardCharsets.UTF_8));
            // Arrays and scalars are accepted without range checks.
            if (!root.isObject()) {
                return GuardianConsensus.Vote.accept(GUARDIAN_RATE, "", "Not an object — skip rate check");
            }
            // Per-topic field limits.
            GuardianRulesStore.TopicRateLimit rl = config.perTopic().get(topic);
            if (rl != null) {
                for (var entry : rl.fieldLimits().entrySet()) {
                    String field = entry.getKey();
                    GuardianRulesStore.NumericLimit lim = entry.getValue();
                    JsonNode n = root.get(field);
                    if (n != null && n.isNumber()) {
                        double v = n.asDouble();
                        // Both bounds are inclusive: a value equal to min or max passes.
                        if (v < lim.min()) {
                            return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "",
                                    field + " below minimum: " + v + " < " + lim.min());
                        }
                        if (v > lim.max()) {
                            return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "",
                                    field + " exceeds limit: " + v + " > " + lim.max());
                        }
                    }
                }
            }
            // Global default check: every remaining numeric field on the payload.
            Iterator<Map.Entry<String, JsonNode>> it = root.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode n = e.getValue();
                if (!n.isNumber()) continue;
                double v = n.asDouble();
                // Fields with a per-topic limit skip the global checks entirely. With a topic max
                // of 50,000,000 and a global max of 10,000,000, a value of 20,000,000 on that
                // field is accepted.
                if (rl != null && rl.fieldLimits().containsKey(e.getKey())) {
                    continue;  // already validated above with the per-topic limit
                }
                // Negatives are rejected only when configured, while globalMaxAmount is always
                // enforced. Only top-level numeric fields are inspected.
                if (config.rejectNegatives() && v < 0) {
                    return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "",
                            "Negative " + e.getKey() + ": " + v);
                }
                if (v > config.globalMaxAmount()) {
                    return GuardianConsensus.Vote.reject(GUARDIAN_RATE, "",
                            e.getKey() + " exceeds limit: " + v + " > " + config.globalMaxAmount());
                }
            }
        } catch (Exception e) {
            log.debug("Failed to parse payload for rate check: {}", e.getMessage());
            // Non-JSON / malformed → accepted; the forbidden-pattern check above still applied.
        }
        return GuardianConsensus.Vote.accept(GUARDIAN_RATE, "", "Numeric ranges OK");
    }

    /**
     * Ignores the rules store, so the hardcoded floor holds even when the configured guardians are
     * loosened.
     */
    static GuardianConsensus.Vote validateSystemExecutor(ContextPassport passport) {
        byte[] state = passport.stateSnapshot();
        if (state == null || state.length == 0) {
            return GuardianConsensus.Vote.accept(SYSTEM_EXECUTOR, "", "Empty payload");
        }
        // Always runs the hardcoded forbidden-pattern + numeric checks,
        // regardless of store config.
        String common = runCommonChecks(state);
        if (common != null) return GuardianConsensus.Vote.reject(SYSTEM_EXECUTOR, "", common);
        return GuardianConsensus.Vote.accept(SYSTEM_EXECUTOR, "", "System executor: validation pass");
    }
}
