/*
 * Checks a streaming job's operator list, given as parsed JSON (Lists and Maps), against a fixed
 * schema per operator kind, and returns either every problem found or a normalised copy of the
 * operators. validate walks the list, resolves each "type" token through TYPE_ALIASES to a
 * canonical kind, looks up its Schema in SCHEMAS, and hands the map to validateOperator.
 * validateOperator runs three passes: unknown keys (with typo hints from suggest and
 * editDistance), required fields and value shapes (checkKind), then value-level rules per kind
 * (checkInvariants). Normalised maps are returned only when no operator produced any issue. Both
 * lookup tables are built once in the static initialiser and then wrapped read-only, so all calls
 * share them without further setup.
 */
package com.cydato.pulse.streaming;

import com.cydato.agent.stream.Aggregators;
import com.cydato.agent.stream.WindowEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Validates a streaming-job operator list. The contract:
 *
 * <ul>
 *   <li>Reject any operator whose {@code type} is not a known kind or alias.</li>
 *   <li>Reject any unknown field inside an operator (catches typos like
 *       {@code conditions} instead of {@code condition}).</li>
 *   <li>Reject missing required fields per operator type.</li>
 *   <li>Reject obvious type mismatches (e.g. {@code condition} as number).</li>
 * </ul>
 *
 * Each {@link Issue} carries the operator index + a one-line human message.
 */
public final class StreamingOperatorValidator {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private StreamingOperatorValidator() {}

    /**
     * index is the zero-based position in the operator list, or -1 when the whole value was not a
     * list. type holds the raw type token, "missing", "unknown", "operators" or the schema's
     * display name. Messages mostly number operators from one ("Operator #3"), while index stays
     * zero-based (2).
     */
    public record Issue(int index, String type, String message) {}
    /**
     * When ok is true, issues is empty and normalised holds one map per input operator, in input
     * order. On failure normalised is empty, so a partly valid list never yields any normalised
     * operators.
     */
    public record Result(boolean ok, List<Issue> issues, List<Map<String, Object>> normalised) {
        /**
         * Stores the given list as is; validate passes in the ArrayList it has just built and
         * owns.
         */
        public static Result ok(List<Map<String, Object>> normalised) {
            return new Result(true, List.of(), normalised);
        }
        public static Result failure(List<Issue> issues) {
            // List.copyOf detaches the result from the caller's list, so later additions to that
            // list do not change this Result.
            return new Result(false, List.copyOf(issues), List.of());
        }
    }

    /**
     * Canonical list of operator {@code type} strings, in camelCase. Lowercase,
     * snake_case and short-form aliases collapse to one of these kinds during
     * normalisation.
     */
    static final List<String> CANONICAL_KINDS = List.of(
            "filter", "map", "flatMap", "keyBy", "window", "cep",
            "enrich", "enrichAsync", "branch",
            "broadcastJoin", "cdcJoin", "mapLlm", "extract", "mcpCall", "mlPredict", "mlTrain",
            "bandit", "wasm", "publish", "explode",
            "reduce", "aggregate", "dedup", "join", "process");

    /**
     * The shape checkKind enforces on a field's value. ANY skips the shape check entirely and
     * leaves any checking of that field to checkInvariants, as with dedup's key or process's
     * timeout.
     */
    private enum Kind {
        STRING, NUMBER, BOOLEAN, MAP_OF_STRINGS, ARRAY_OF_OBJECTS, ARRAY_OF_STRINGS, ANY;
    }

    /**
     * Field rule. Aliases are alternative names accepted for the field; an
     * alias counts as the field being present.
     */
    private record FieldRule(String name, boolean required, Kind kind, List<String> aliases) {
        /**
         * Shorthand for a rule with no aliases. Only cdcJoin's joinKey declares an alias.
         */
        FieldRule(String name, boolean required, Kind kind) { this(name, required, kind, List.of()); }
    }

    /**
     * displayName equals the canonical kind for every entry, and checkInvariants switches on it,
     * so the two must stay in step. extraValidKeys are keys accepted without a FieldRule, so their
     * values get no shape check.
     */
    private record Schema(String displayName, List<FieldRule> fields, Set<String> extraValidKeys) {}

    // ── Per-operator schemas ───────────────────────────────────────────────

    /** Lowercase operator-type token → its canonical kind. */
    private static final Map<String, String> TYPE_ALIASES;

    /**
     * Canonical operator kind → its validation {@link Schema}. Filled at init
     * and then frozen.
     */
    private static final Map<String, Schema> SCHEMAS;

    static {
        // ── Type token → canonical kind ──────────────────────────────
        Map<String, String> aliases = new LinkedHashMap<>();
        // Keys must be lowercase, because validate lowercases the token before the lookup. For
        // example "FlatMap" becomes "flatmap" and "Flat_Map" becomes "flat_map", and both resolve
        // to flatMap. Every canonical kind needs its own lowercase entry to be reachable. The
        // LinkedHashMap's insertion order is the order aliasesOf reports.
        aliases.put("filter", "filter");
        aliases.put("map", "map");
        aliases.put("flatmap", "flatMap");
        aliases.put("flat_map", "flatMap");
        aliases.put("keyby", "keyBy");
        aliases.put("key_by", "keyBy");
        aliases.put("window", "window");
        aliases.put("cep", "cep");
        // "pattern" is the only extra token for cep, so aliasesOf("cep") returns just that one.
        aliases.put("pattern", "cep");
        aliases.put("enrich", "enrich");
        aliases.put("enrichasync", "enrichAsync");
        aliases.put("enrich_async", "enrichAsync");
        aliases.put("branch", "branch");
        aliases.put("bandit", "bandit");
        aliases.put("wasm", "wasm");
        aliases.put("broadcastjoin", "broadcastJoin");
        aliases.put("broadcast_join", "broadcastJoin");
        aliases.put("cdcjoin", "cdcJoin");
        aliases.put("cdc_join", "cdcJoin");
        // cdcJoin is reachable through three tokens besides "cdcjoin".
        aliases.put("stream_table_cdc_join", "cdcJoin");
        aliases.put("mapllm", "mapLlm");
        aliases.put("map_llm", "mapLlm");
        aliases.put("extract", "extract");
        aliases.put("mcpcall", "mcpCall");
        aliases.put("mcp_call", "mcpCall");
        aliases.put("mlpredict", "mlPredict");
        aliases.put("ml_predict", "mlPredict");
        aliases.put("mltrain", "mlTrain");
        aliases.put("ml_train", "mlTrain");
        aliases.put("explode", "explode");
        // "fanout" is normalised to explode, so the stored "type" becomes "explode".
        aliases.put("fanout", "explode");
        aliases.put("reduce", "reduce");
        aliases.put("aggregate", "aggregate");
        aliases.put("dedup", "dedup");
        // "distinct" is normalised to dedup and then gets dedup's key rules.
        aliases.put("distinct", "dedup");
        aliases.put("join", "join");
        aliases.put("process", "process");
        aliases.put("publish", "publish");
        // The map is wrapped only after it is filled. Class initialisation finishes before any
        // static method runs, so readers always see the full table.
        TYPE_ALIASES = Collections.unmodifiableMap(aliases);

        // ── Canonical kind → Schema ──────────────────────────────────
        Map<String, Schema> schemas = new LinkedHashMap<>();
        // filter needs a string "condition". Any key other than condition, type or name is
        // reported as unknown.
        schemas.put("filter", new Schema("filter",
                List.of(new FieldRule("condition", true, Kind.STRING)),
                Set.of("type", "name")));
        // Both fields are optional here. checkInvariants rejects a map that has neither, so at
        // least one must be given.
        schemas.put("map", new Schema("map",
                List.of(new FieldRule("fields", false, Kind.MAP_OF_STRINGS),
                        new FieldRule("targetType", false, Kind.STRING)),
                Set.of("type", "name")));
        schemas.put("flatMap", new Schema("flatMap",
                List.of(new FieldRule("splitField", true, Kind.STRING)),
                Set.of("type", "name")));
        schemas.put("keyBy", new Schema("keyBy",
                List.of(new FieldRule("field", true, Kind.STRING)),
                Set.of("type", "name")));
        // spec is shape-checked as a string and then parsed in checkInvariants. trigger is ANY and
        // has no further check.
        schemas.put("window", new Schema("window",
                List.of(new FieldRule("spec", true, Kind.STRING),
                        new FieldRule("aggregations", false, Kind.MAP_OF_STRINGS),
                        new FieldRule("outputTopic", false, Kind.STRING),
                        new FieldRule("trigger", false, Kind.ANY)),
                Set.of("type", "name")));
        // Here "name" is a declared rule of kind STRING, so a non-string name is rejected. On most
        // kinds, name is accepted with any value.
        schemas.put("cep", new Schema("cep",
                List.of(new FieldRule("sequence", true, Kind.ARRAY_OF_OBJECTS),
                        new FieldRule("within", false, Kind.STRING),
                        new FieldRule("name", false, Kind.STRING)),
                Set.of("type")));
        // enrich needs both lookupTopic and keyField as strings and has no value-level rules.
        schemas.put("enrich", new Schema("enrich",
                List.of(new FieldRule("lookupTopic", true, Kind.STRING),
                        new FieldRule("keyField", true, Kind.STRING)),
                Set.of("type", "name")));
        // The tuning numbers must be finite numbers. ordering and onFailure are limited to fixed
        // values in checkInvariants.
        schemas.put("enrichAsync", new Schema("enrichAsync",
                List.of(new FieldRule("url",            true,  Kind.STRING),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("queueSize",      false, Kind.NUMBER),
                        new FieldRule("timeoutMs",      false, Kind.NUMBER),
                        new FieldRule("maxRetries",     false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs", false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING)),
                Set.of("type", "name")));
        // checkKind requires a non-empty array of objects. Each object's condition and topic are
        // checked in checkInvariants.
        schemas.put("branch", new Schema("branch",
                List.of(new FieldRule("branches", true, Kind.ARRAY_OF_OBJECTS)),
                Set.of("type", "name")));
        // arms must be a non-empty array of non-blank strings. armPriors is ANY and gets no check,
        // and bandit has no value-level rules.
        schemas.put("bandit", new Schema("bandit",
                List.of(new FieldRule("arms", true, Kind.ARRAY_OF_STRINGS),
                        new FieldRule("policy", false, Kind.STRING),
                        new FieldRule("epsilon", false, Kind.NUMBER),
                        new FieldRule("contextField", false, Kind.STRING),
                        new FieldRule("contextFields", false, Kind.ARRAY_OF_STRINGS),
                        new FieldRule("armField", false, Kind.STRING),
                        new FieldRule("rewardField", false, Kind.STRING),
                        new FieldRule("outputField", false, Kind.STRING),
                        new FieldRule("dropRewardEvents", false, Kind.BOOLEAN),
                        new FieldRule("armPriors", false, Kind.ANY),
                        new FieldRule("priorField", false, Kind.STRING),
                        new FieldRule("priorWeight", false, Kind.NUMBER)),
                Set.of("type", "name")));
        // Same tuning fields as the async kinds. wasm falls to the default branch of
        // checkInvariants, so its ordering and onFailure strings are not compared against fixed
        // values.
        schemas.put("wasm", new Schema("wasm",
                List.of(new FieldRule("module",         true,  Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("queueSize",      false, Kind.NUMBER),
                        new FieldRule("timeoutMs",      false, Kind.NUMBER),
                        new FieldRule("maxRetries",     false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs", false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING)),
                Set.of("type", "name")));
        // As with cep, "name" is a declared STRING rule here, so its extra-key set holds only
        // "type".
        schemas.put("broadcastJoin", new Schema("broadcastJoin",
                List.of(new FieldRule("joinKeyField", true,  Kind.STRING),
                        new FieldRule("streamingTopic", false, Kind.STRING),
                        new FieldRule("name",           false, Kind.STRING),
                        new FieldRule("maxBytes",       false, Kind.NUMBER),
                        new FieldRule("refreshMode",    false, Kind.STRING),
                        new FieldRule("intervalMillis", false, Kind.NUMBER)),
                Set.of("type")));
        // joinKey is optional at rule level, so no missing-required issue is raised for it. The
        // cdcJoin invariant instead requires a non-blank joinKey or keyField.
        schemas.put("cdcJoin", new Schema("cdcJoin",
                // joinKey has the alias "keyField".
                List.of(new FieldRule("source",       true,  Kind.STRING),
                        new FieldRule("joinKey",      false, Kind.STRING, List.of("keyField")),
                        new FieldRule("table",        false, Kind.STRING),
                        new FieldRule("stateBackend", false, Kind.STRING)),
                // Accept "name" + "keyField" as additional valid top-level keys.
                Set.of("type", "name", "keyField")));
        // prompt and outputField are required strings. checkInvariants also rejects them when
        // blank and checks ordering and onFailure.
        schemas.put("mapLlm", new Schema("mapLlm",
                List.of(new FieldRule("prompt",         true,  Kind.STRING),
                        new FieldRule("outputField",    true,  Kind.STRING),
                        new FieldRule("model",          false, Kind.STRING),
                        new FieldRule("temperature",    false, Kind.NUMBER),
                        new FieldRule("maxTokens",      false, Kind.NUMBER),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("queueSize",      false, Kind.NUMBER),
                        new FieldRule("timeoutMs",      false, Kind.NUMBER),
                        new FieldRule("maxRetries",     false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs", false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING),
                        new FieldRule("maxCallsPerSec", false, Kind.NUMBER)),
                Set.of("type", "name")));
        // schema must be an object whose values are all strings. checkInvariants also requires it
        // to be non-empty.
        schemas.put("extract", new Schema("extract",
                List.of(new FieldRule("instruction",    true,  Kind.STRING),
                        new FieldRule("schema",         true,  Kind.MAP_OF_STRINGS),
                        new FieldRule("model",          false, Kind.STRING),
                        new FieldRule("temperature",    false, Kind.NUMBER),
                        new FieldRule("maxTokens",      false, Kind.NUMBER),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING)),
                Set.of("type", "name")));
        // args is ANY for the shape check. checkInvariants still rejects it when it is present and
        // not an object.
        schemas.put("mcpCall", new Schema("mcpCall",
                List.of(new FieldRule("tool",           true,  Kind.STRING),
                        new FieldRule("args",           false, Kind.ANY),
                        new FieldRule("outputField",    false, Kind.STRING),
                        new FieldRule("idempotencyKey", false, Kind.STRING),
                        new FieldRule("idempotencyToken", false, Kind.STRING),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("queueSize",      false, Kind.NUMBER),
                        new FieldRule("timeoutMs",      false, Kind.NUMBER),
                        new FieldRule("maxRetries",     false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs", false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING)),
                Set.of("type", "name")));
        // platforms must be a non-empty array of objects. publish has no value-level rules.
        schemas.put("publish", new Schema("publish",
                List.of(new FieldRule("platforms",        true,  Kind.ARRAY_OF_OBJECTS),
                        new FieldRule("outputField",      false, Kind.STRING),
                        new FieldRule("idempotencyKey",   false, Kind.STRING),
                        new FieldRule("idempotencyToken", false, Kind.STRING),
                        new FieldRule("parallelism",      false, Kind.NUMBER),
                        new FieldRule("queueSize",        false, Kind.NUMBER),
                        new FieldRule("timeoutMs",        false, Kind.NUMBER),
                        new FieldRule("maxRetries",       false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs",   false, Kind.NUMBER),
                        new FieldRule("ordering",         false, Kind.STRING),
                        new FieldRule("onFailure",        false, Kind.STRING)),
                Set.of("type", "name")));
        // inputFields must be a non-empty array of non-blank strings. checkInvariants repeats the
        // non-blank checks and validates ordering and onFailure.
        schemas.put("mlPredict", new Schema("mlPredict",
                List.of(new FieldRule("model",          true,  Kind.STRING),
                        new FieldRule("inputFields",    true,  Kind.ARRAY_OF_STRINGS),
                        new FieldRule("outputField",    true,  Kind.STRING),
                        new FieldRule("parallelism",    false, Kind.NUMBER),
                        new FieldRule("queueSize",      false, Kind.NUMBER),
                        new FieldRule("timeoutMs",      false, Kind.NUMBER),
                        new FieldRule("maxRetries",     false, Kind.NUMBER),
                        new FieldRule("retryBackoffMs", false, Kind.NUMBER),
                        new FieldRule("ordering",       false, Kind.STRING),
                        new FieldRule("onFailure",      false, Kind.STRING)),
                Set.of("type", "name")));
        // mlTrain gets only rule-level checks: required fields, string or number shapes and
        // non-empty inputFields.
        schemas.put("mlTrain", new Schema("mlTrain",
                List.of(new FieldRule("model",           true,  Kind.STRING),
                        new FieldRule("inputFields",     true,  Kind.ARRAY_OF_STRINGS),
                        new FieldRule("labelField",      true,  Kind.STRING),
                        new FieldRule("labelThreshold",  false, Kind.NUMBER),
                        new FieldRule("outputTensorName", false, Kind.STRING),
                        new FieldRule("retrainEvery",    false, Kind.NUMBER),
                        new FieldRule("minRows",         false, Kind.NUMBER),
                        new FieldRule("maxBuffer",       false, Kind.NUMBER)),
                Set.of("type", "name")));
        // explode requires both arrayField and elementField as strings.
        schemas.put("explode", new Schema("explode",
                List.of(new FieldRule("arrayField", true, Kind.STRING),
                        new FieldRule("elementField", true, Kind.STRING)),
                Set.of("type", "name")));
        // function must be a string here. checkInvariants checks it against the allowed set and
        // requires "field" for every function except count.
        schemas.put("reduce", new Schema("reduce",
                // function: sum | min | max | first | last | count | concat
                List.of(new FieldRule("function",    true,  Kind.STRING),
                        new FieldRule("field",       false, Kind.STRING),
                        new FieldRule("key",         false, Kind.STRING),
                        new FieldRule("outputField", false, Kind.STRING),
                        new FieldRule("separator",   false, Kind.STRING)),
                Set.of("type", "name")));
        // aggregations is a required map of strings. checkInvariants also rejects an empty map.
        schemas.put("aggregate", new Schema("aggregate",
                // Each aggregation spec is checked by Aggregators.validateSpec.
                List.of(new FieldRule("aggregations", true,  Kind.MAP_OF_STRINGS),
                        new FieldRule("key",          false, Kind.STRING)),
                Set.of("type", "name")));
        // key is ANY because it may be a string or a list. The dedup invariant requires a
        // non-blank string or a non-empty list.
        schemas.put("dedup", new Schema("dedup",
                // key is a field name or a list of field names.
                List.of(new FieldRule("key",    true,  Kind.ANY),
                        new FieldRule("window", false, Kind.STRING)),
                Set.of("type", "name")));
        // window here is a duration checked with WindowEngine.parseDuration, not a window spec
        // like the window operator's "spec".
        schemas.put("join", new Schema("join",
                // joinType one of: inner | left | right | full.
                List.of(new FieldRule("leftTopic",  true,  Kind.STRING),
                        new FieldRule("rightTopic", true,  Kind.STRING),
                        new FieldRule("window",     true,  Kind.STRING),
                        new FieldRule("on",         false, Kind.STRING),
                        new FieldRule("joinType",   false, Kind.STRING),
                        new FieldRule("outputTopic", false, Kind.STRING)),
                Set.of("type", "name")));
        // timeout is ANY because it may be a string or a number. Its positivity and the allowed
        // timer and onTimeout values are enforced in checkInvariants.
        schemas.put("process", new Schema("process",
                // timeout is a duration string or a positive ms number;
                // onTimeout is 'emit' or 'drop'.
                List.of(new FieldRule("timeout",     true,  Kind.ANY),
                        new FieldRule("key",         false, Kind.STRING),
                        new FieldRule("timer",       false, Kind.STRING),
                        new FieldRule("reset",       false, Kind.BOOLEAN),
                        new FieldRule("passThrough", false, Kind.BOOLEAN),
                        new FieldRule("onTimeout",   false, Kind.STRING),
                        new FieldRule("outputType",  false, Kind.STRING),
                        new FieldRule("stateFields", false, Kind.ARRAY_OF_STRINGS),
                        new FieldRule("outputTopic", false, Kind.STRING)),
                Set.of("type", "name")));
        // Every value in TYPE_ALIASES must have an entry here. validate passes
        // SCHEMAS.get(canonical) straight on, and validateOperator dereferences the schema at
        // once.
        SCHEMAS = Collections.unmodifiableMap(schemas);
    }

    // ── Public API ─────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static Result validate(Object operators) {
        // A null operators value is treated as an empty pipeline: success with no operators.
        if (operators == null) return Result.ok(List.of());
        // Any non-list value, such as an object or a string, fails at once with index -1, and no
        // per-item checks run.
        if (!(operators instanceof List<?> rawList)) {
            return Result.failure(List.of(new Issue(
                    -1, "operators",
                    "config.operators must be an array, got " + describe(operators))));
        }

        // Issues are gathered across all operators, so one call reports every problem rather than
        // stopping at the first.
        List<Issue> issues = new ArrayList<>();
        // Filled as operators pass, but returned only if issues stays empty.
        List<Map<String, Object>> validated = new ArrayList<>();

        for (int i = 0; i < rawList.size(); i++) {
            Object item = rawList.get(i);
            // A non-object item is reported and skipped. The items after it are still checked.
            if (!(item instanceof Map<?, ?> rawMap)) {
                issues.add(new Issue(i, "unknown",
                        "Operator at index " + i + " must be a JSON object, got " + describe(item)));
                continue;
            }
            // The cast is unchecked: keys are expected to be Strings, as a parsed JSON object's
            // keys are.
            Map<String, Object> obj = (Map<String, Object>) rawMap;
            Object rawType = obj.get("type");
            // Covers an absent, non-string or blank type. The Issue's type is the raw text when it
            // was a blank string, so {"type":5} gives "missing" and {"type":" "} gives " ".
            if (!(rawType instanceof String typeStr) || typeStr.isBlank()) {
                issues.add(new Issue(i, rawType instanceof String s ? s : "missing",
                        "Operator at index " + i + " is missing a string \"type\" field."));
                continue;
            }
            // Lowercasing with Locale.ROOT keeps the lookup independent of the default locale. The
            // token is not trimmed, so " filter" with a leading space is unknown.
            String canonical = TYPE_ALIASES.get(typeStr.toLowerCase(Locale.ROOT));
            if (canonical == null) {
                // The hint lists only canonical kinds. Aliases are accepted but never shown.
                issues.add(new Issue(i, typeStr,
                        "Operator #" + (i + 1) + " has unknown type \"" + typeStr
                        + "\" — valid types: " + String.join(", ", CANONICAL_KINDS) + "."));
                continue;
            }

            Schema schema = SCHEMAS.get(canonical);
            // Any issue from the schema passes means this operator is not normalised. Later
            // operators are still validated.
            List<Issue> opIssues = validateOperator(obj, i, schema);
            if (!opIssues.isEmpty()) {
                issues.addAll(opIssues);
                continue;
            }

            // Normalise the type alias to its canonical kind.
            Map<String, Object> normalised = new LinkedHashMap<>(obj);
            // The copy keeps the caller's map unchanged and keeps its key order. Replacing an
            // existing key in a LinkedHashMap keeps its position, so "type" stays where it was,
            // now holding, say, "flatMap" instead of "flat_map".
            normalised.put("type", canonical);

            // Rename field aliases to their canonical field names.
            for (FieldRule rule : schema.fields()) {
                for (String alias : rule.aliases()) {
                    // An alias is renamed only when the canonical key is absent. With
                    // {"keyField":"id"}, joinKey:"id" is appended at the end and keyField is
                    // removed. If both joinKey and keyField are present, both stay as given.
                    if (normalised.containsKey(alias) && !normalised.containsKey(rule.name())) {
                        normalised.put(rule.name(), normalised.get(alias));
                        normalised.remove(alias);
                    }
                }
            }

            validated.add(normalised);
        }

        // A single issue anywhere fails the whole list and discards every normalised map.
        if (!issues.isEmpty()) return Result.failure(issues);
        return Result.ok(validated);
    }

    /**
     * Returns every unknown-key, missing-field and shape issue, plus at most one invariant
     * message, since checkInvariants stops at its first failure. The invariant pass runs even when
     * earlier passes found problems, so one fault can be reported twice. For example, a reduce
     * without "function" gets both a missing-required issue and the reduce invariant message.
     */
    private static List<Issue> validateOperator(Map<String, Object> obj, int index, Schema schema) {
        List<Issue> issues = new ArrayList<>();

        // Copied into a HashSet because extraValidKeys comes from Set.of, which cannot be changed.
        Set<String> validKeys = new HashSet<>(schema.extraValidKeys());
        // Alias → canonical field name.
        Map<String, String> aliasToCanonical = new LinkedHashMap<>();
        for (FieldRule rule : schema.fields()) {
            validKeys.add(rule.name());
            for (String a : rule.aliases()) {
                validKeys.add(a);
                aliasToCanonical.put(a, rule.name());
            }
        }
        // "type" and "name" are allowed on every kind, whatever the schema's extra keys say.
        validKeys.add("type");
        // "name" is accepted on every operator.
        validKeys.add("name");

        // Hints suggest canonical field names only, not aliases.
        List<String> validFieldNames = new ArrayList<>();
        // Only canonical rule names are offered as hints. type, name and aliases are left out
        // unless declared as rules.
        for (FieldRule r : schema.fields()) validFieldNames.add(r.name());

        // 1. Unknown key check
        for (String key : obj.keySet()) {
            // Each unknown key produces its own issue. For filter, "conditions" is one edit away
            // from "condition", so the hint reads "did you mean \"condition\"?".
            if (validKeys.contains(key)) continue;
            String suggestion = suggest(key, validFieldNames);
            // With no close match, the hint lists every canonical field of the schema instead.
            String hint = suggestion != null
                    ? " — did you mean \"" + suggestion + "\"?"
                    : " — valid fields: " + String.join(", ", validFieldNames) + ".";
            issues.add(new Issue(index, schema.displayName(),
                    "Operator #" + (index + 1) + " (" + schema.displayName() + "): unknown field \"" + key + "\"" + hint));
        }

        // 2. Required + kind checks
        for (FieldRule rule : schema.fields()) {
            // Accept either the canonical name OR any declared alias.
            String present = null;
            // containsKey means an explicit null still counts as present. It then fails any
            // non-ANY kind check, so {"condition":null} yields "expected string, got null".
            if (obj.containsKey(rule.name())) {
                present = rule.name();
            } else {
                // Aliases are tried in declared order, and the first one found is the key that
                // gets shape-checked.
                for (String alias : rule.aliases()) {
                    if (obj.containsKey(alias)) { present = alias; break; }
                }
            }
            if (present == null) {
                // Absent optional fields get no checks at all.
                if (rule.required()) {
                    issues.add(new Issue(index, schema.displayName(),
                            "Operator #" + (index + 1) + " (" + schema.displayName() + "): missing required field \"" + rule.name() + "\"."));
                }
                continue;
            }
            Object value = obj.get(present);
            // The message names the key actually used, so a bad alias value is reported under the
            // alias.
            String err = checkKind(value, rule.kind());
            if (err != null) {
                issues.add(new Issue(index, schema.displayName(),
                        "Operator #" + (index + 1) + " (" + schema.displayName() + "): field \""
                        + present + "\" — " + err + "."));
            }
        }

        // 3. Per-operator invariants.
        String inv = checkInvariants(schema.displayName(), obj);
        // At most one invariant message is added, because checkInvariants returns its first
        // failure.
        if (inv != null) {
            issues.add(new Issue(index, schema.displayName(),
                    "Operator #" + (index + 1) + " (" + schema.displayName() + "): " + inv));
        }

        return issues;
    }

    /**
     * Applies rules that go beyond shape, such as allowed values, non-empty content and parseable
     * specs. It returns the first failure message, or null. Most branches check only values of the
     * expected type and silently skip others, since checkKind has already reported those.
     */
    private static String checkInvariants(String displayName, Map<String, Object> obj) {
        switch (displayName) {
            case "window" -> {
                Object spec = obj.get("spec");
                // Only a non-blank string spec is parsed. The parsed result is discarded; what
                // matters is whether parseSpec throws. The exception text is appended to the
                // listed spec forms.
                if (spec instanceof String s && !s.isBlank()) {
                    try { WindowEngine.parseSpec(s, Aggregators.count()); }
                    catch (RuntimeException e) {
                        return "invalid window \"spec\" \"" + s + "\" — use "
                                + "tumbling(60s) | sliding(60s,10s) | session(30s) | count(100) | "
                                + "count_sliding(100,10) | global(). (" + e.getMessage() + ")";
                    }
                }
                // Each non-blank string value is passed to Aggregators.validateSpec. The first
                // entry that throws is reported, and blank or non-string values are skipped here.
                Object aggs = obj.get("aggregations");
                if (aggs instanceof Map<?, ?> am) {
                    for (Map.Entry<?, ?> e : am.entrySet()) {
                        if (e.getValue() instanceof String vs && !vs.isBlank()) {
                            try { Aggregators.validateSpec(vs); }
                            catch (RuntimeException ex) {
                                return "aggregation \"" + e.getKey() + "\" (\"" + vs + "\"): " + ex.getMessage();
                            }
                        }
                    }
                }
                return null;
            }
            case "reduce" -> {
                Object fn = obj.get("function");
                // This catches an absent, non-string or blank function before the set lookup.
                if (!(fn instanceof String fs) || fs.isBlank())
                    return "reduce requires a \"function\" (sum | min | max | first | last | count | concat)";
                Set<String> valid = Set.of("sum", "min", "max", "first", "last", "count", "concat");
                // Matching trims and lowercases, so " SUM " is accepted.
                if (!valid.contains(fs.trim().toLowerCase(Locale.ROOT)))
                    return "reduce.function \"" + fs + "\" — use sum | min | max | first | last | count | concat";
                boolean hasField = obj.get("field") instanceof String fld && !fld.isBlank();
                // Every function except count needs a non-blank "field". {"function":"max"}
                // without one yields "reduce.function max requires a \"field\"".
                if (!"count".equalsIgnoreCase(fs.trim()) && !hasField)
                    return "reduce.function " + fs + " requires a \"field\"";
                return null;
            }
            case "aggregate" -> {
                Object aggs = obj.get("aggregations");
                // checkKind accepts an empty map, so this is where an empty "aggregations" is
                // rejected.
                if (!(aggs instanceof Map<?, ?> am) || am.isEmpty())
                    return "aggregate requires a non-empty \"aggregations\" object (name → spec)";
                // Each spec is checked the same way as in the window branch, and the first spec
                // that throws is reported.
                for (Map.Entry<?, ?> e : am.entrySet()) {
                    if (e.getValue() instanceof String vs && !vs.isBlank()) {
                        try { Aggregators.validateSpec(vs); }
                        catch (RuntimeException ex) {
                            return "aggregation \"" + e.getKey() + "\" (\"" + vs + "\"): " + ex.getMessage();
                        }
                    }
                }
                return null;
            }
            case "dedup" -> {
                Object key = obj.get("key");
                // A list passes as soon as it is non-empty; its elements are not inspected.
                boolean ok = (key instanceof String ks && !ks.isBlank())
                        || (key instanceof List<?> kl && !kl.isEmpty());
                if (!ok) return "dedup requires a non-empty \"key\" (a field name or a list of field names)";
                return null;
            }
            case "process" -> {
                Object to = obj.get("timeout");
                // A duration string must parse and come to more than zero milliseconds, so "0s" is
                // rejected as not positive.
                if (to instanceof String ts && !ts.isBlank()) {
                    try {
                        if (WindowEngine.parseDuration(ts).toMillis() <= 0)
                            return "process.timeout must be positive (e.g. 30s)";
                    } catch (RuntimeException e) {
                        return "process.timeout \"" + ts + "\" is not a valid duration (e.g. 30s, 5m)";
                    }
                } else if (to instanceof Number tn) {
                    if (tn.longValue() <= 0) return "process.timeout must be positive";
                } else {
                    return "process requires a \"timeout\" (a duration like 30s, or a positive ms number)";
                }
                Object timer = obj.get("timer");
                if (timer instanceof String tms && !tms.isBlank()) {
                    // Several spellings of processing time and event time are accepted after
                    // trimming and lowercasing.
                    Set<String> valid = Set.of("processing", "processing_time", "processingtime",
                            "wall", "wallclock", "event", "event_time", "eventtime");
                    if (!valid.contains(tms.trim().toLowerCase(Locale.ROOT)))
                        return "process.timer \"" + tms + "\" — use processing | event";
                }
                Object onTimeout = obj.get("onTimeout");
                if (onTimeout instanceof String ots && !ots.isBlank()) {
                    // "none" and "noop" are also accepted, though the message names only emit and
                    // drop.
                    Set<String> valid = Set.of("emit", "drop", "none", "noop");
                    if (!valid.contains(ots.trim().toLowerCase(Locale.ROOT)))
                        return "process.onTimeout \"" + ots + "\" — use emit | drop";
                }
                return null;
            }
            case "join" -> {
                Object jt = obj.get("joinType");
                if (jt instanceof String jts && !jts.isBlank()) {
                    Set<String> valid = Set.of("inner", "left", "right", "full");
                    if (!valid.contains(jts.trim().toLowerCase(Locale.ROOT)))
                        return "join.joinType \"" + jts + "\" — use inner | left | right | full";
                }
                Object w = obj.get("window");
                // A blank or non-string window is skipped here. The rule-level check already
                // handles absence and wrong types.
                if (w instanceof String ws && !ws.isBlank()) {
                    try { WindowEngine.parseDuration(ws); }
                    catch (RuntimeException e) { return "join.window \"" + ws + "\" is not a valid duration (e.g. 5m, 30s)"; }
                }
                return null;
            }
            case "map" -> {
                // a map with neither fields nor targetType does NOTHING — fail fast.
                Object f = obj.get("fields"), t = obj.get("targetType");
                // A key present with an explicit null value counts as absent here.
                if (f == null && t == null)
                    return "map operator does nothing — provide a \"fields\" object (e.g. {\"out\":\"value\"}) or a \"targetType\" string";
                return null;
            }
            // Async operators check their ordering / onFailure enums.
            case "enrichAsync" -> {
                Object url = obj.get("url");
                // Only a blank string is caught here. An absent url fails the required rule, and a
                // non-string url fails the kind check.
                if (url instanceof String urlStr && urlStr.isBlank())
                    return "enrichAsync requires a non-empty \"url\"";
                Object ordering = obj.get("ordering");
                if (ordering instanceof String orderingStr && !orderingStr.isBlank()) {
                    // Values are compared after trimming and uppercasing, so " unordered " is
                    // accepted. The allowed values match checkAsyncEnums.
                    String upper = orderingStr.trim().toUpperCase(Locale.ROOT);
                    if (!upper.equals("PRESERVE_INPUT") && !upper.equals("UNORDERED"))
                        return "enrichAsync.ordering must be PRESERVE_INPUT or UNORDERED, got \"" + orderingStr + "\"";
                }
                Object onFailure = obj.get("onFailure");
                if (onFailure instanceof String onFailStr && !onFailStr.isBlank()) {
                    String upper = onFailStr.trim().toUpperCase(Locale.ROOT);
                    if (!upper.equals("EMIT_ERROR") && !upper.equals("DROP") && !upper.equals("PASS_THROUGH"))
                        return "enrichAsync.onFailure must be EMIT_ERROR, DROP, or PASS_THROUGH, got \"" + onFailStr + "\"";
                }
                return null;
            }
            case "broadcastJoin" -> {
                // refreshMode enum guard.
                Object mode = obj.get("refreshMode");
                if (mode instanceof String modeStr && !modeStr.isBlank()) {
                    // Compared after trimming and lowercasing, so "CDC" is accepted.
                    String lower = modeStr.trim().toLowerCase(Locale.ROOT);
                    if (!lower.equals("cdc") && !lower.equals("periodic") && !lower.equals("explicit"))
                        return "broadcastJoin.refreshMode must be cdc, periodic, or explicit, got \"" + modeStr + "\"";
                }
                return null;
            }
            case "branch" -> {
                // each branch must have condition+topic nonempty.
                Object branches = obj.get("branches");
                // A non-list value is left to checkKind, which has already reported it.
                if (branches instanceof List<?> branchList) {
                    if (branchList.isEmpty()) {
                        return "branch operator requires a non-empty \"branches\" array";
                    }
                    // The first bad branch ends the check, and its zero-based position is named in
                    // the message.
                    for (int i = 0; i < branchList.size(); i++) {
                        Object b = branchList.get(i);
                        if (!(b instanceof Map<?, ?> bMap)) {
                            return "branch[" + i + "] must be an object with \"condition\" and \"topic\"";
                        }
                        Object cond = bMap.get("condition");
                        Object topic = bMap.get("topic");
                        if (!(cond instanceof String condStr) || condStr.isBlank()) {
                            return "branch[" + i + "] requires a non-empty \"condition\"";
                        }
                        if (!(topic instanceof String topicStr) || topicStr.isBlank()) {
                            return "branch[" + i + "] requires a non-empty \"topic\"";
                        }
                    }
                }
                return null;
            }
            case "cdcJoin" -> {
                // At least one of joinKey or its alias keyField must be set.
                Object joinKey = obj.get("joinKey");
                Object keyField = obj.get("keyField");
                // Either key satisfies the rule, and each must be a non-blank string. A joinKey of
                // 5 together with a blank keyField fails.
                boolean hasJoinKey = joinKey instanceof String jk && !jk.isBlank();
                boolean hasKeyField = keyField instanceof String kf && !kf.isBlank();
                if (!hasJoinKey && !hasKeyField) {
                    return "cdcJoin requires \"joinKey\" (or its alias \"keyField\")";
                }
                return null;
            }
            case "mapLlm" -> {
                Object prompt = obj.get("prompt");
                // The messages use the snake_case label "map_llm", not the canonical kind.
                if (!(prompt instanceof String ps) || ps.isBlank())
                    return "map_llm requires a non-empty \"prompt\"";
                Object outputField = obj.get("outputField");
                if (!(outputField instanceof String of) || of.isBlank())
                    return "map_llm requires a non-empty \"outputField\"";
                // Fixed-value checks for ordering and onFailure come last, after the presence
                // checks.
                String asyncErr = checkAsyncEnums("map_llm", obj);
                if (asyncErr != null) return asyncErr;
                return null;
            }
            case "extract" -> {
                Object instruction = obj.get("instruction");
                if (!(instruction instanceof String is) || is.isBlank())
                    return "extract requires a non-empty \"instruction\"";
                Object sch = obj.get("schema");
                // checkKind already rejects non-string values. This adds the rule that the schema
                // object must be non-empty.
                if (!(sch instanceof Map<?, ?> schMap) || schMap.isEmpty())
                    return "extract requires a non-empty \"schema\" object (field-name → type)";
                String asyncErr = checkAsyncEnums("extract", obj);
                if (asyncErr != null) return asyncErr;
                return null;
            }
            case "mcpCall" -> {
                Object tool = obj.get("tool");
                if (!(tool instanceof String ts) || ts.isBlank())
                    return "mcp_call requires a non-empty \"tool\"";
                Object args = obj.get("args");
                // args may be absent or null. Otherwise it must be an object, though its values
                // are not checked.
                if (args != null && !(args instanceof Map))
                    return "mcp_call \"args\" must be an object (arg-name → value)";
                String asyncErr = checkAsyncEnums("mcp_call", obj);
                if (asyncErr != null) return asyncErr;
                return null;
            }
            case "mlPredict" -> {
                Object model = obj.get("model");
                if (!(model instanceof String ms) || ms.isBlank())
                    return "ml_predict requires a non-empty \"model\"";
                Object inputFields = obj.get("inputFields");
                // Repeats the non-empty check from ARRAY_OF_STRINGS, so a wrong inputFields is
                // reported by both passes.
                if (!(inputFields instanceof List<?> fl) || fl.isEmpty())
                    return "ml_predict requires a non-empty \"inputFields\" array";
                Object outputField = obj.get("outputField");
                if (!(outputField instanceof String of) || of.isBlank())
                    return "ml_predict requires a non-empty \"outputField\"";
                String asyncErr = checkAsyncEnums("ml_predict", obj);
                if (asyncErr != null) return asyncErr;
                return null;
            }
            // Kinds with no case here (filter, flatMap, keyBy, cep, enrich, bandit, wasm, publish,
            // mlTrain, explode) get only the rule-level checks.
            default -> { /* no extra invariants for the simple operators */ }
        }
        return null;
    }

    /**
     * op is only the prefix used in messages. ordering and onFailure are compared trimmed and
     * uppercased, and blank or non-string values are skipped.
     */
    private static String checkAsyncEnums(String op, Map<String, Object> obj) {
        Object ordering = obj.get("ordering");
        if (ordering instanceof String orderingStr && !orderingStr.isBlank()) {
            String upper = orderingStr.trim().toUpperCase(Locale.ROOT);
            if (!upper.equals("PRESERVE_INPUT") && !upper.equals("UNORDERED"))
                return op + ".ordering must be PRESERVE_INPUT or UNORDERED, got \"" + orderingStr + "\"";
        }
        Object onFailure = obj.get("onFailure");
        if (onFailure instanceof String onFailStr && !onFailStr.isBlank()) {
            String upper = onFailStr.trim().toUpperCase(Locale.ROOT);
            if (!upper.equals("EMIT_ERROR") && !upper.equals("DROP") && !upper.equals("PASS_THROUGH"))
                return op + ".onFailure must be EMIT_ERROR, DROP, or PASS_THROUGH, got \"" + onFailStr + "\"";
        }
        return null;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static String checkKind(Object value, Kind kind) {
        // Returns null when the value fits, or a short reason otherwise. ANY returns early, so the
        // switch's default case is not reached for any declared kind.
        if (kind == Kind.ANY) return null;
        return switch (kind) {
            case STRING -> value instanceof String ? null : "expected string, got " + describe(value);
            // Integers and longs pass. A Double that is NaN or infinite fails as "expected number,
            // got number".
            case NUMBER -> value instanceof Number n && Double.isFinite(n.doubleValue())
                    ? null : "expected number, got " + describe(value);
            case BOOLEAN -> value instanceof Boolean ? null : "expected boolean, got " + describe(value);
            // An empty map passes this check. Keys are not checked, and the first non-string value
            // is reported by its key.
            case MAP_OF_STRINGS -> {
                if (!(value instanceof Map<?, ?> map)) yield "expected object of strings, got " + describe(value);
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!(e.getValue() instanceof String)) {
                        yield "expected all values to be strings, \"" + e.getKey()
                              + "\" is " + describe(e.getValue());
                    }
                }
                yield null;
            }
            // An empty list is rejected. The first non-object item is reported by its zero-based
            // position.
            case ARRAY_OF_OBJECTS -> {
                if (!(value instanceof List<?> list)) yield "expected array, got " + describe(value);
                if (list.isEmpty()) yield "expected non-empty array";
                for (int i = 0; i < list.size(); i++) {
                    Object it = list.get(i);
                    if (!(it instanceof Map)) yield "expected array of objects, item " + i + " is " + describe(it);
                }
                yield null;
            }
            case ARRAY_OF_STRINGS -> {
                // Blank strings are rejected too. ["a",""] fails at item 1 with "is string".
                if (!(value instanceof List<?> strList)) yield "expected array of strings, got " + describe(value);
                if (strList.isEmpty()) yield "expected non-empty array";
                for (int i = 0; i < strList.size(); i++) {
                    Object it = strList.get(i);
                    if (!(it instanceof String s) || s.isBlank())
                        yield "expected array of non-empty strings, item " + i + " is " + describe(it);
                }
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Names values by JSON type, so messages read "got array" rather than a Java class name. Other
     * types fall back to the simple class name.
     */
    private static String describe(Object v) {
        if (v == null) return "null";
        if (v instanceof List) return "array";
        if (v instanceof Map) return "object";
        if (v instanceof String) return "string";
        if (v instanceof Number) return "number";
        if (v instanceof Boolean) return "boolean";
        return v.getClass().getSimpleName();
    }

    /**
     * Returns the closest match: a case-insensitive exact match, then an edit
     * distance ≤ 1, then a substring match either way. Null if no plausible match.
     */
    private static String suggest(String input, List<String> validNames) {
        // Each pass scans validNames in declared order, and the first hit wins. With window's
        // fields, "aggregation" is one edit from "aggregations" and matches in the second pass.
        // "output" is five edits from "outputTopic" but is contained in it, so it matches in the
        // third.
        Objects.requireNonNull(input);
        String lower = input.toLowerCase(Locale.ROOT);
        // Exact case-insensitive match — recommend the canonical case.
        for (String v : validNames) {
            if (v.toLowerCase(Locale.ROOT).equals(lower)) return v;
        }
        // Edit distance ≤ 1
        for (String v : validNames) {
            if (editDistance(v.toLowerCase(Locale.ROOT), lower) <= 1) return v;
        }
        // One name contains the other
        for (String v : validNames) {
            String vl = v.toLowerCase(Locale.ROOT);
            if (vl.contains(lower) || lower.contains(vl)) return v;
        }
        return null;
    }

    /**
     * Computes the Levenshtein distance using two rolling rows, in O(|a|·|b|) time and O(|b|)
     * space. "conditions" against "condition" gives 1 (one deletion), and "on" against "no" gives
     * 2.
     */
    private static int editDistance(String a, String b) {
        if (a.equals(b)) return 0;
        if (a.isEmpty()) return b.length();
        if (b.isEmpty()) return a.length();
        int[] prev = new int[b.length() + 1];
        // Row 0 is the cost of building each prefix of b from an empty string: one insertion per
        // character.
        for (int i = 0; i <= b.length(); i++) prev[i] = i;
        for (int i = 1; i <= a.length(); i++) {
            int[] curr = new int[b.length() + 1];
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // Takes the minimum of an insertion (left cell + 1), a deletion (cell above + 1)
                // and a substitution or match (diagonal + cost).
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            // The finished row becomes the previous row for the next character of a, so only two
            // rows are ever held.
            prev = curr;
        }
        return prev[b.length()];
    }

    /** Compact, one-line-per-issue, ready to paste into an exception message. */
    public static String formatIssues(List<Issue> issues) {
        // Returns an empty string for no issues and the bare message for exactly one. For two or
        // more, each message is bulleted on its own line, with no trailing newline.
        if (issues.isEmpty()) return "";
        if (issues.size() == 1) return issues.get(0).message();
        StringBuilder sb = new StringBuilder();
        for (Issue i : issues) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("• ").append(i.message());
        }
        return sb.toString();
    }

    /** Package-private copy of every canonical operator kind the validator accepts. */
    static List<String> canonicalKinds() {
        // Returns a fresh unmodifiable copy on each call, whereas operatorKinds hands out the
        // List.of constant itself, which is already immutable.
        return Collections.unmodifiableList(new ArrayList<>(CANONICAL_KINDS));
    }

    /**
     * Public read-only list of canonical operator {@code type} values, in a
     * stable order. Aliases and snake-case forms are accepted by
     * {@code validate} but not listed here.
     */
    public static List<String> operatorKinds() {
        // Holds canonical kinds only, in the order declared in CANONICAL_KINDS.
        return CANONICAL_KINDS;
    }

    /**
     * Returns every alias registered for a canonical kind, in registration
     * order (e.g. {@code pattern → cep}, {@code flat_map → flatMap}),
     * excluding the lowercase form of the kind itself.
     */
    static String[] aliasesOf(String canonical) {
        // Scans TYPE_ALIASES in insertion order. aliasesOf("cdcJoin") gives "cdc_join" and
        // "stream_table_cdc_join", aliasesOf("filter") gives an empty array, and an unregistered
        // kind also gives an empty array.
        List<String> aliases = new ArrayList<>();
        for (Map.Entry<String, String> e : TYPE_ALIASES.entrySet()) {
            if (e.getValue().equals(canonical) && !e.getKey().equals(canonical.toLowerCase(Locale.ROOT))) {
                aliases.add(e.getKey());
            }
        }
        return aliases.toArray(new String[0]);
    }

    @SuppressWarnings("unused")
    private static List<String> unmod(String[] a) { return List.copyOf(Arrays.asList(a)); }
}
