/*
 * Grades dry-run node traces by asking an LLM whether each node met the objective set in its
 * config. judgeAll matches traces to node metadata by label and sends each agent trace with status
 * OK to judge. judge checks isJudgeAvailable, builds a markdown prompt from the node config and
 * the trace, sends it with a fixed system message, and turns the reply into a Judgement. Once the
 * call is attempted, a failed call, an empty reply, or missing or unparseable JSON yields an ERROR
 * Judgement instead of an exception. The only state is the static Jackson mapper plus the config
 * and optional client fixed at construction.
 */
package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.pulse.config.PulseConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-as-Judge for pipeline template dry-runs.
 *
 * <p>Sends a strict prompt comparing a node's stated objective (from its
 * config) against the input + reasoning + actions + output produced by the
 * dry-run, and the LLM returns a structured verdict.
 *
 * <ul>
 *   <li><strong>PASS</strong> — the node accomplished its stated objective.</li>
 *   <li><strong>PARTIAL</strong> — it made progress but missed a requirement.</li>
 *   <li><strong>FAIL</strong> — required behaviour missing.</li>
 *   <li><strong>NOT_APPLICABLE</strong> — no LLM provider configured; judge no-ops.</li>
 *   <li><strong>ERROR</strong> — the LLM call failed or its response could not be parsed.</li>
 * </ul>
 *
 * <p>The judge uses the LLM provider, key and model from {@link PulseConfig},
 * unless a client is injected through the two-argument constructor.
 */
public final class NodeObjectiveJudge {

    private static final Logger log = LoggerFactory.getLogger(NodeObjectiveJudge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Applies only to clients built from config; an injected client keeps its own settings.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    /** Verdict the judge returns. */
    public enum Verdict { PASS, PARTIAL, FAIL, NOT_APPLICABLE, ERROR }

    /** Verdict + free-text reasoning for one node. */
    public record Judgement(
            String nodeLabel,
            Verdict verdict,
            String rationale,
            List<String> suggestions,
            long durationMs) {

        /**
         * A null suggestions list becomes empty, and List.copyOf makes the stored list immutable;
         * it also rejects null elements with a NullPointerException.
         */
        public Judgement {
            suggestions = List.copyOf(suggestions == null ? List.of() : suggestions);
        }

        /**
         * LinkedHashMap keeps the keys in declaration order, and the verdict is written as its
         * enum name, such as "PARTIAL".
         */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nodeLabel", nodeLabel);
            m.put("verdict", verdict.name());
            m.put("rationale", rationale);
            m.put("suggestions", suggestions);
            m.put("durationMs", durationMs);
            return m;
        }
    }

    private final PulseConfig pulseConfig;
    /**
     * When non-null, this client is used for every call, and it makes isJudgeAvailable true
     * whatever provider the config names.
     */
    private final LlmClient override;

    public NodeObjectiveJudge(PulseConfig pulseConfig) {
        this(pulseConfig, null);
    }

    /** When {@code override} is non-null it is used instead of a client built from config. */
    public NodeObjectiveJudge(PulseConfig pulseConfig, LlmClient override) {
        this.pulseConfig = Objects.requireNonNull(pulseConfig, "pulseConfig");
        this.override = override;
    }

    /**
     * Judge a single node's behaviour. Returns {@link Verdict#NOT_APPLICABLE}
     * when no LLM provider is configured: the judge no-ops cleanly instead of
     * throwing.
     */
    public Judgement judge(Map<String, Object> nodeMeta, DryRunExecutor.NodeTrace trace) {
        Objects.requireNonNull(nodeMeta, "nodeMeta");
        Objects.requireNonNull(trace, "trace");

        // The check runs before timing starts, so NOT_APPLICABLE always reports 0 ms and no client
        // is built.
        if (!isJudgeAvailable()) {
            return new Judgement(
                    trace.nodeLabel(),
                    Verdict.NOT_APPLICABLE,
                    "LLM provider not configured — judge disabled",
                    List.of("Configure a provider in Settings > LLM Provider to enable deep checks"),
                    0L);
        }

        // Timing covers client creation, prompt building and the call, but not parsing, because
        // elapsedMs is evaluated as an argument before parseResponse runs.
        long startNs = System.nanoTime();
        try {
            // Without an override, each judge call builds a new client from the current config.
            LlmClient client = (override != null) ? override : buildClient();
            String prompt = buildPrompt(nodeMeta, trace);
            // The system message fixes the grader role and the JSON-only answer, and the user
            // message carries the prompt from buildPrompt.
            LlmClient.LlmResponse resp = client.chatCompletion(new LlmClient.LlmRequest(
                    pulseConfig.getLlmModel(),
                    List.of(
                            new LlmClient.LlmRequest.Message(
                                    "system",
                                    "You are a strict but fair QA engineer grading an automation pipeline node. "
                                            + "Answer only with valid JSON matching the schema the user gives you."),
                            new LlmClient.LlmRequest.Message("user", prompt)),
                    List.of(),
                    0.0,
                    600));
            return parseResponse(trace.nodeLabel(), resp.content(), elapsedMs(startNs));
        } catch (LlmClient.LlmException e) {
            log.warn("Judge LLM call failed for node '{}' (HTTP {}): {}",
                    trace.nodeLabel(), e.getStatusCode(), e.getMessage());
            return new Judgement(trace.nodeLabel(), Verdict.ERROR,
                    "LLM call failed: " + e.getMessage(),
                    List.of("Check the LLM provider configuration and quota"),
                    elapsedMs(startNs));
        } catch (Exception e) {
            log.warn("Judge failed for node '{}'", trace.nodeLabel(), e);
            return new Judgement(trace.nodeLabel(), Verdict.ERROR,
                    "Judge failed: " + e.getMessage(), List.of(), elapsedMs(startNs));
        }
    }

    /**
     * Judge every agent-typed node with status OK. Returns a list in the same
     * order as {@code traces} (filtered to those nodes). Other nodes are
     * silently skipped.
     */
    public List<Judgement> judgeAll(List<Map<String, Object>> nodes, List<DryRunExecutor.NodeTrace> traces) {
        Objects.requireNonNull(nodes, "nodes");
        Objects.requireNonNull(traces, "traces");
        // Nodes without a String label are dropped, and on a duplicate label the later node wins
        // because put overwrites.
        Map<String, Map<String, Object>> metaByLabel = new LinkedHashMap<>();
        for (Map<String, Object> n : nodes) {
            Object label = n.get("label");
            if (label instanceof String s) metaByLabel.put(s, n);
        }
        List<Judgement> out = new ArrayList<>(traces.size());
        for (DryRunExecutor.NodeTrace trace : traces) {
            // Both filters compare with the constant first, so a trace with a null type or status
            // is skipped rather than throwing.
            if (!"agent".equals(trace.nodeType())) continue;
            if (!"OK".equals(trace.status())) continue;
            // A trace with no matching node gets empty metadata, so its prompt has no objective,
            // rules or tools, but it is still judged.
            Map<String, Object> meta = metaByLabel.getOrDefault(trace.nodeLabel(), Map.of());
            out.add(judge(meta, trace));
        }
        return out;
    }

    // -- Internals -----------------------------------------------------------

    private String buildPrompt(Map<String, Object> nodeMeta, DryRunExecutor.NodeTrace trace) {
        // A missing or non-map config is treated as empty; the unchecked cast assumes String keys.
        Map<String, Object> cfg = nodeMeta.get("config") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        StringBuilder sb = new StringBuilder(1024);
        sb.append("Grade the behaviour of the pipeline node below.\n\n");
        sb.append("## Node\n");
        sb.append("- label: ").append(trace.nodeLabel()).append('\n');
        sb.append("- engine: ").append(trace.engine()).append('\n');
        // asString drops non-string and blank values, so an empty systemPrompt adds no objective
        // line.
        String systemPrompt = asString(cfg.get("systemPrompt"));
        if (systemPrompt != null) {
            sb.append("- stated objective (systemPrompt):\n```\n").append(systemPrompt).append("\n```\n");
        }
        // jsonOrString serialises with Jackson and falls back to String.valueOf if serialisation
        // throws.
        Object rules = cfg.get("rules");
        if (rules != null) {
            sb.append("- rules:\n```json\n").append(jsonOrString(rules)).append("\n```\n");
        }
        Object mcpTools = cfg.get("mcpTools");
        if (mcpTools != null) {
            sb.append("- mcpTools: ").append(jsonOrString(mcpTools)).append('\n');
        }
        sb.append("\n## Run\n");
        // The input payload is appended without a null check, and StringBuilder writes a null as
        // the text null.
        sb.append("- input payload:\n```json\n").append(trace.inputPayload()).append("\n```\n");
        if (trace.reasoning() != null && !trace.reasoning().isBlank()) {
            sb.append("- reasoning:\n```\n").append(trace.reasoning()).append("\n```\n");
        }
        // actions() and toolCalls() are called without null checks, so the trace must supply
        // non-null collections.
        if (!trace.actions().isEmpty()) {
            sb.append("- actions:\n```json\n").append(jsonOrString(trace.actions())).append("\n```\n");
        }
        if (!trace.toolCalls().isEmpty()) {
            sb.append("- tool calls (planned):\n```json\n").append(jsonOrString(trace.toolCalls())).append("\n```\n");
        }
        if (trace.outputPayload() != null) {
            sb.append("- output payload:\n```json\n").append(trace.outputPayload()).append("\n```\n");
        }
        // The schema offers only PASS, PARTIAL and FAIL; NOT_APPLICABLE and ERROR are only ever
        // set locally.
        sb.append("\n## Task\n");
        sb.append("Did the node accomplish its stated objective on this run?\n");
        sb.append("Return strict JSON (no markdown, no prose outside JSON) matching:\n");
        sb.append("{\n");
        sb.append("  \"verdict\": \"PASS\" | \"PARTIAL\" | \"FAIL\",\n");
        sb.append("  \"rationale\": \"<2-4 sentences explaining the verdict>\",\n");
        sb.append("  \"suggestions\": [\"<concrete fix>\", ...]\n");
        sb.append("}\n");
        sb.append("Use PASS when the output clearly satisfies the objective.\n");
        sb.append("Use PARTIAL when it gets the gist but misses a field, format, or edge case.\n");
        sb.append("Use FAIL when the node did not do what the objective describes.\n");
        return sb.toString();
    }

    private Judgement parseResponse(String label, String content, long durationMs) {
        // A null, empty or whitespace-only reply becomes ERROR before any parsing.
        if (content == null || content.isBlank()) {
            return new Judgement(label, Verdict.ERROR,
                    "LLM returned an empty response", List.of(), durationMs);
        }
        // The model is told NOT to add prose, but defensively pick the first
        // JSON object we can find.
        String json = extractJsonObject(content);
        // The first 180 characters of the reply go into the rationale, so the caller can see what
        // the model said.
        if (json == null) {
            return new Judgement(label, Verdict.ERROR,
                    "LLM response did not contain a JSON object: "
                            + content.substring(0, Math.min(180, content.length())),
                    List.of(), durationMs);
        }
        try {
            // The extracted text starts with '{', so a successful read gives a map; malformed JSON
            // throws and lands in the catch below.
            Map<String, Object> parsed = MAPPER.readValue(json, new TypeReference<>() { });
            // An unrecognised verdict becomes ERROR, but the model's rationale and suggestions are
            // still kept.
            Verdict verdict = parseVerdict(parsed.get("verdict"));
            String rationale = parsed.get("rationale") instanceof String s ? s : "LLM returned no rationale";
            List<String> suggestions = new ArrayList<>();
            Object rawSuggestions = parsed.get("suggestions");
            if (rawSuggestions instanceof List<?> list) {
                // Only string entries are kept, so ["add id", 3] yields ["add id"]; a non-list
                // value yields no suggestions.
                for (Object o : list) if (o instanceof String s) suggestions.add(s);
            }
            return new Judgement(label, verdict, rationale, suggestions, durationMs);
        } catch (Exception e) {
            return new Judgement(label, Verdict.ERROR,
                    "Could not parse LLM response: " + e.getMessage(),
                    List.of(), durationMs);
        }
    }

    private static Verdict parseVerdict(Object raw) {
        if (!(raw instanceof String s)) return Verdict.ERROR;
        // Matching is case-insensitive, so "pass" maps to PASS; Locale.ROOT keeps the upper-casing
        // independent of the default locale.
        return switch (s.toUpperCase(Locale.ROOT)) {
            case "PASS" -> Verdict.PASS;
            case "PARTIAL" -> Verdict.PARTIAL;
            case "FAIL" -> Verdict.FAIL;
            default -> Verdict.ERROR;
        };
    }

    /** Find the balanced {...} object starting at the first '{' in the text. */
    static String extractJsonObject(String text) {
        // Scans from the first '{' and counts depth, ignoring braces inside strings. For `ok
        // {"a":"}","b":{"c":1}} end`, the quoted brace is skipped, depth goes 1, 2, 1, 0, and
        // `{"a":"}","b":{"c":1}}` is returned.
        if (text == null) return null;
        int start = text.indexOf('{');
        if (start < 0) return null;
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            // The escape check comes before the quote check, so `\"` inside a string does not end
            // it.
            if (escape) { escape = false; continue; }
            if (c == '\\') { escape = true; continue; }
            if (c == '"') { inString = !inString; continue; }
            if (inString) continue;
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                // The method returns at the first point where depth is back to zero, so any
                // trailing text is ignored.
                if (depth == 0) return text.substring(start, i + 1);
            }
        }
        // Reached when the braces never balance, for example a reply cut off mid-object.
        return null;
    }

    /** Whether a judge call can be made: an injected client or a configured, non-echo provider. */
    public boolean isJudgeAvailable() {
        // "echo" is rejected in any letter case, for example "Echo", and so is a blank or null
        // provider.
        if (override != null) return true;
        String provider = pulseConfig.getLlmProvider();
        return provider != null && !provider.isBlank() && !"echo".equalsIgnoreCase(provider);
    }

    private LlmClient buildClient() {
        String provider = pulseConfig.getLlmProvider();
        String apiKey = pulseConfig.getLlmApiKey();
        // Provider and key are read from the config on each call, and the client uses the
        // 30-second DEFAULT_TIMEOUT.
        return new HttpLlmClient(provider, apiKey, null, DEFAULT_TIMEOUT);
    }

    private static String asString(Object o) {
        return (o instanceof String s && !s.isBlank()) ? s : null;
    }

    private static String jsonOrString(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    /**
     * Integer division truncates, so 1,999,999 ns reports 1 ms.
     */
    private static long elapsedMs(long startNs) {
        return (System.nanoTime() - startNs) / 1_000_000L;
    }
}
