package com.cydato.pulse.api.journey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.pulse.config.PulseConfig;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JourneyOutputExtractor} that asks an LLM for structured journey
 * outputs.
 *
 * <p>Configuration shape:
 * {@code journeyOutput: {schema: {key: "description"}, promptTemplate: "..."}}.</p>
 *
 * <p>The promptTemplate may include placeholders of the form
 * {@code {{dotted.key}}} that resolve via dotted-path lookup against the
 * resolved agent config. Unresolved placeholders are replaced with empty
 * strings.</p>
 *
 * <p>Provider/API key/model selection reads from {@link PulseConfig}
 * ({@code llmProvider}, {@code llmApiKey}, {@code llmModel}). When the
 * provider is {@code echo} or unconfigured the extractor short-circuits
 * with an empty map rather than calling out.</p>
 */
public final class LlmJourneyOutputExtractor implements JourneyOutputExtractor {

    private static final Logger log = LoggerFactory.getLogger(LlmJourneyOutputExtractor.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Only word characters and dots may sit inside the braces, so a token such as {{a-b}} does not
     * match and stays in the prompt verbatim.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{\\{([\\w.]+)}}");

    private final PulseConfig pulseConfig;
    // Lazily constructed, then cached per (provider,key); rebuilt when
    // either changes.
    private volatile LlmClient cachedClient;
    private volatile String cachedProvider;
    private volatile String cachedApiKey;

    public LlmJourneyOutputExtractor(PulseConfig pulseConfig) {
        this.pulseConfig = Objects.requireNonNull(pulseConfig, "pulseConfig");
    }

    @Override
    public Map<String, Object> extract(String templateId,
                                        Map<String, Object> resolvedConfig,
                                        Map<String, Object> journeyOutputDef) {
        String provider = pulseConfig.getLlmProvider();
        String apiKey = pulseConfig.getLlmApiKey();
        // A blank or "echo" provider returns before the definition is checked, so a malformed
        // journeyOutput goes unreported until a real provider is configured.
        if (provider == null || provider.isBlank() || "echo".equalsIgnoreCase(provider)) {
            // No external LLM configured; skip quietly.
            log.debug("LLM provider not configured; skipping structured output for '{}'",
                    templateId);
            return Map.of();
        }
        Object schemaObj = journeyOutputDef.get("schema");
        Object promptObj = journeyOutputDef.get("promptTemplate");
        // Both guards return an empty map rather than throwing, so callers cannot tell a missing
        // schema from a model that returned nothing.
        if (!(schemaObj instanceof Map<?, ?> schemaMap) || schemaMap.isEmpty()) {
            log.warn("journeyOutput for '{}' missing 'schema' map", templateId);
            return Map.of();
        }
        if (!(promptObj instanceof String prompt) || prompt.isBlank()) {
            log.warn("journeyOutput for '{}' missing 'promptTemplate' string", templateId);
            return Map.of();
        }

        // Placeholders are filled before the schema instructions are appended, so schema
        // descriptions are never scanned for {{...}} tokens.
        String resolvedPrompt = substitutePlaceholders(prompt, resolvedConfig);
        String fullPrompt = buildPrompt(resolvedPrompt, schemaMap);

        LlmClient client = clientFor(provider, apiKey);
        try {
            var response = client.chatCompletion(new LlmClient.LlmRequest(
                    pulseConfig.getLlmModel(),
                    List.of(new LlmClient.LlmRequest.Message("user", fullPrompt)),
                    List.of(),
                    0.2,
                    2000));
            return parseJson(response.content(), schemaMap);
        } catch (RuntimeException e) {
            // Absorb LLM failures — extraction failure must not tank the run.
            log.warn("LLM extraction failed for '{}': {}", templateId, e.getMessage());
            return Map.of();
        }
    }

    private LlmClient clientFor(String provider, String apiKey) {
        // Provider is non-null here because extract rejects a null provider. The key comparison is
        // null-safe because the API key may be unset.
        if (cachedClient != null
                && provider.equals(cachedProvider)
                && (apiKey == null ? cachedApiKey == null : apiKey.equals(cachedApiKey))) {
            return cachedClient;
        }
        // A changed provider or key builds a new client on the next call, so config changes take
        // effect without a restart.
        LlmClient client = new HttpLlmClient(provider, apiKey, null, TIMEOUT);
        cachedClient = client;
        cachedProvider = provider;
        cachedApiKey = apiKey;
        return client;
    }

    /**
     * Substitute {@code {{key.path}}} placeholders against the
     * resolved config map using dotted-path lookup. Missing keys become
     * the empty string.
     */
    static String substitutePlaceholders(String prompt, Map<String, Object> resolvedConfig) {
        Matcher m = PLACEHOLDER.matcher(prompt);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String path = m.group(1);
            // Example: "Hi {{agent.name}}" with {agent: {name: "Bo"}} gives "Hi Bo". A missing
            // path gives "Hi ".
            Object value = resolveDottedKey(path, resolvedConfig);
            // quoteReplacement keeps '$' and '\' in config values literal; without it they would
            // be read as group references. Non-strings go through String.valueOf, so a list
            // becomes "[a, b]".
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    value == null ? "" : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Object resolveDottedKey(String path, Map<String, Object> root) {
        Object cur = root;
        for (String segment : path.split("\\.")) {
            // The walk returns null as soon as a segment lands on a non-map, e.g. "a.b" where a is
            // a string.
            if (!(cur instanceof Map<?, ?> map)) {
                return null;
            }
            cur = ((Map<Object, Object>) map).get(segment);
        }
        return cur;
    }

    private String buildPrompt(String userPrompt, Map<?, ?> schema) {
        StringBuilder sb = new StringBuilder(userPrompt);
        sb.append("\n\nReturn STRICT JSON only — no markdown, no preamble, ");
        sb.append("no comments. The JSON object must contain these keys ");
        sb.append("(values described in plain English):\n");
        for (var e : schema.entrySet()) {
            // Each schema entry becomes one bullet, e.g. summary -> "one sentence" gives -
            // "summary": one sentence.
            sb.append("- \"").append(e.getKey()).append("\": ").append(e.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Pulls the JSON out of the raw LLM response and returns the subset
     * matching the requested schema keys.
     */
    static Map<String, Object> parseJson(String raw, Map<?, ?> schema) {
        if (raw == null || raw.isBlank()) {
            return Map.of();
        }
        // Slicing from the first '{' to the last '}' strips markdown fences or chatter around the
        // object. Stray braces in that chatter make the slice unparseable, and the result is
        // empty.
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        if (start < 0 || end <= start) {
            log.warn("LLM response had no JSON object: {}",
                    raw.length() > 200 ? raw.substring(0, 200) + "..." : raw);
            return Map.of();
        }
        String json = raw.substring(start, end + 1);
        try {
            Map<String, Object> parsed = MAPPER.readValue(json,
                    new TypeReference<Map<String, Object>>() {});
            // Keep only the requested schema keys.
            Map<String, Object> out = new LinkedHashMap<>(schema.size());
            // Every string schema key appears in schema order and maps to null if the model
            // omitted it. Extra keys from the model are dropped, and non-string schema keys are
            // ignored.
            for (Object key : schema.keySet()) {
                if (key instanceof String k) {
                    out.put(k, parsed.get(k));
                }
            }
            return out;
        } catch (Exception e) {
            log.warn("Failed to parse LLM JSON ({}); first 200 chars: {}",
                    e.getMessage(),
                    raw.length() > 200 ? raw.substring(0, 200) + "..." : raw);
            return Map.of();
        }
    }
}
