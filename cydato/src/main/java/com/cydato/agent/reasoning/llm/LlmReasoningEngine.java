/*
 * Turns an agent definition plus an event or chat context into a ReasoningResult by asking an LLM
 * client and parsing its reply. In reason(), the request is authorized first. It then passes a
 * circuit breaker and an optional per-agent rate limiter, and the prompt is built from a cached
 * system prompt, stored per-agent history and the new user prompt. The request is sent with
 * jittered exponential-backoff retries, and the reply's JSON is parsed into tool calls and
 * actions. Breaker counters, the per-agent prompt cache and history, and the usage counters and
 * latency ring buffer are shared by all calls and read by the public getters. Breaker, limiter and
 * call failures come back as zero-confidence results whose text comes from humanizeLlmError.
 */
package com.cydato.agent.reasoning.llm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningAuthorizer;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.llm.LlmClient.LlmRequest;
import com.cydato.agent.reasoning.llm.LlmClient.LlmResponse;
import com.cydato.common.model.AgentDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlmReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(LlmReasoningEngine.class);

    /**
     * Configured once and shared by every call; unknown JSON fields don't fail deserialization.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final LlmClient llmClient;
    private final String model;
    private final double temperature;
    private final int maxTokens;
    private final LlmResilienceConfig resilienceConfig;

    /**
     * Breaker state: failures since the last successful call, when the breaker was last stamped
     * open (0 means not stamped), and a flag that lets one caller at a time re-check an expired
     * window.
     */
    private final AtomicLong consecutiveFailures = new AtomicLong(0);
    private volatile long circuitOpenedAt = 0;
    private final AtomicBoolean halfOpenProbeInFlight = new AtomicBoolean(false);

    /**
     * The third constructor argument makes the map access-ordered, so each lookup counts as a use
     * and the map works as an LRU cache keyed by agent name. Because of the synchronized wrapper,
     * computeIfAbsent runs buildSystemPrompt under the map's lock.
     */
    private final Map<String, String> systemPromptCache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Checked after each insert; the 501st distinct agent evicts the least
                    // recently used one.
                    return size() > 500;
                }
            });

    private static final int MAX_HISTORY_TURNS = 10;
    private static final int MAX_HISTORY_CHARS_PER_AGENT = 1_000_000;
    /**
     * Each agent's list is replaced wholesale inside compute and never changed after it is stored,
     * so reason() can add it to a request without copying under a lock.
     */
    private final ConcurrentHashMap<String, List<LlmRequest.Message>> conversationHistory = new ConcurrentHashMap<>();

    private final AtomicLong totalInputTokens = new AtomicLong(0);
    private final AtomicLong totalOutputTokens = new AtomicLong(0);
    private final AtomicLong totalRequests = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);

    /**
     * Ring buffer of the latest 4096 call latencies. latencyIndex counts every sample ever
     * recorded, and the slot is that count modulo the buffer size.
     */
    private static final int LATENCY_BUFFER_SIZE = 4096;
    private final long[] latencyBuffer = new long[LATENCY_BUFFER_SIZE];
    private final AtomicLong latencyIndex = new AtomicLong(0);

    /**
     * Volatile so that a setter called on one thread is seen by reasoning threads without locking.
     */
    private volatile AgentRateLimiter rateLimiter;
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;

    private volatile LlmCallObserver callObserver;

    /**
     * Longest string kept per value when event context is serialized into the user prompt.
     */
    private static final int MAX_STRING_LENGTH = 10_000;

    public LlmReasoningEngine(LlmClient llmClient, String model, double temperature, int maxTokens) {
        this(llmClient, model, temperature, maxTokens, LlmResilienceConfig.DEFAULT);
    }

    public LlmReasoningEngine(LlmClient llmClient, String model, double temperature, int maxTokens,
                               LlmResilienceConfig resilienceConfig) {
        this.llmClient = Objects.requireNonNull(llmClient, "llmClient");
        this.model = Objects.requireNonNull(model, "model");
        this.temperature = temperature;
        // A non-positive maxTokens falls back to 4096.
        this.maxTokens = maxTokens > 0 ? maxTokens : 4096;
        this.resilienceConfig = Objects.requireNonNull(resilienceConfig, "resilienceConfig");
    }

    public void setRateLimiter(AgentRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        // Passing null restores the permit-all authorizer instead of storing null.
        this.authorizer = authorizer != null ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    public void setCallObserver(LlmCallObserver observer) {
        this.callObserver = observer;
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        log.debug("Agent '{}' starting LLM reasoning (model: {})", agentName, model);

        // Runs before any counter is touched, so a call that stops here leaves the request and
        // error totals unchanged.
        authorizer.authorize(agentName, "llm");

        // An open breaker counts as an error but not as a request, and it doesn't call
        // recordFailure, so rejected calls don't extend the open window.
        if (isCircuitOpen()) {
            totalErrors.incrementAndGet();
            log.warn("Agent '{}' LLM circuit breaker OPEN ({} consecutive failures). "
                            + "Returning fallback. Will retry after {}ms.",
                    agentName, consecutiveFailures.get(), resilienceConfig.circuitBreakerResetMs());
            return fallbackResult(agentName, "Circuit breaker open — LLM provider unavailable");
        }

        // Read once into a local so the null check and tryAcquire use the same limiter even if
        // setRateLimiter runs concurrently. A limiter rejection is an error but not a breaker
        // failure.
        AgentRateLimiter rl = rateLimiter;
        if (rl != null && !rl.tryAcquire(agentName)) {
            totalErrors.incrementAndGet();
            return fallbackResult(agentName,
                    "Rate limited — too many LLM calls for agent '" + agentName + "'");
        }

        // Counted once per reason() call that gets past the breaker and limiter, not once per
        // retry attempt.
        totalRequests.incrementAndGet();

        // Cached by agent name alone, so a changed definition under the same name keeps the old
        // prompt until invalidatePromptCache is called.
        String systemPrompt = systemPromptCache.computeIfAbsent(
                agentName, k -> buildSystemPrompt(definition));
        if (log.isDebugEnabled()) {
            log.debug("Agent '{}' system prompt (first 200 chars): {}",
                    agentName, systemPrompt.substring(0, Math.min(200, systemPrompt.length())));
        }
        String userPrompt = buildUserPrompt(context);
        List<LlmRequest.ToolSpec> toolSpecs = buildToolSpecs(definition);

        List<LlmRequest.Message> messages = new ArrayList<>();
        messages.add(new LlmRequest.Message("system", systemPrompt));
        // The system message always comes first, then earlier turns, then the new user prompt.
        List<LlmRequest.Message> history = conversationHistory.get(agentName);
        if (history != null) {
            messages.addAll(history);
        }
        messages.add(new LlmRequest.Message("user", userPrompt));

        // An empty tool list is sent as null rather than as an empty list.
        LlmRequest request = new LlmRequest(
                model,
                List.copyOf(messages),
                toolSpecs.isEmpty() ? null : toolSpecs,
                temperature,
                maxTokens);

        LlmClient.LlmException lastException = null;
        // Runs maxRetries + 1 attempts. Before attempt n, for n of 1 or more, the base delay is
        // initialBackoffMs × 2^(n−1), scaled by a random factor in [0.5, 1.5). With
        // initialBackoffMs 500, attempt 1 waits 250–750 ms, attempt 2 waits 500–1500 ms and
        // attempt 3 waits 1000–3000 ms.
        for (int attempt = 0; attempt <= resilienceConfig.maxRetries(); attempt++) {
            try {
                if (attempt > 0) {
                    long baseBackoff = resilienceConfig.initialBackoffMs() * (1L << (attempt - 1));
                    long backoff = (long) (baseBackoff * (0.5 + ThreadLocalRandom.current().nextDouble()));
                    log.debug("Agent '{}' LLM retry {}/{} after {}ms backoff",
                            agentName, attempt, resilienceConfig.maxRetries(), backoff);
                    Thread.sleep(backoff);
                }

                long callStartNanos = System.nanoTime();
                LlmResponse response;

                // With a streaming client, chunks are only collected to report a character count;
                // the result is built from the response the stream call returns.
                if (llmClient instanceof StreamingLlmClient streaming) {
                    StringBuilder streamedContent = new StringBuilder();
                    response = streaming.chatCompletionStream(request, chunk -> {
                        if (!chunk.finished()) {
                            streamedContent.append(chunk.text());
                        }
                    });
                    log.debug("Agent '{}' streamed {} chars", agentName, streamedContent.length());
                } else {
                    response = llmClient.chatCompletion(request);
                }
                // Measures only the successful attempt's call, not earlier attempts or backoff
                // sleeps.
                long latencyMs = (System.nanoTime() - callStartNanos) / 1_000_000;
                recordLatency(latencyMs);

                // Any success fully closes the breaker, including a success by the half-open
                // probe.
                consecutiveFailures.set(0);
                circuitOpenedAt = 0;
                halfOpenProbeInFlight.set(false);

                // Token totals grow only when the provider reports usage.
                if (response.usage() != null) {
                    totalInputTokens.addAndGet(response.usage().inputTokens());
                    totalOutputTokens.addAndGet(response.usage().outputTokens());
                }

                if (response.usage() != null) {
                    log.debug("Agent '{}' LLM response received (stop: {}, tokens: {}/{}, attempt: {})",
                            agentName, response.stopReason(),
                            response.usage().inputTokens(), response.usage().outputTokens(),
                            attempt + 1);
                } else {
                    log.debug("Agent '{}' LLM response received (stop: {}, usage: n/a, attempt: {})",
                            agentName, response.stopReason(), attempt + 1);
                }

                // Stored before parsing, so the raw reply text goes into history whether or not it
                // holds valid JSON.
                appendToHistory(agentName, userPrompt, response.content());

                // Token counts of -1 tell the observer that usage wasn't reported.
                notifyObserver(agentName, latencyMs,
                        response.usage() != null ? response.usage().inputTokens() : -1,
                        response.usage() != null ? response.usage().outputTokens() : -1,
                        true, null);

                return parseResponse(response, definition);

            } catch (LlmClient.LlmException e) {
                // Failed attempts don't call recordFailure; a whole reason() call adds at most one
                // to the consecutive-failure count. A non-retryable status leaves the loop at
                // once.
                lastException = e;
                if (!isRetryable(e)) {
                    log.error("Agent '{}' LLM call failed with non-retryable error (status: {}): {}",
                            agentName, e.getStatusCode(), e.getMessage());
                    break;
                }
                log.warn("Agent '{}' LLM call failed (status: {}, attempt: {}/{}): {}",
                        agentName, e.getStatusCode(), attempt + 1,
                        resilienceConfig.maxRetries() + 1, e.getMessage());
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. This path records no breaker failure
                // and sends no observer notice.
                Thread.currentThread().interrupt();
                totalErrors.incrementAndGet();
                return fallbackResult(agentName, "Interrupted during retry backoff");
            } catch (Exception e) {
                // Any other exception, including one from parsing or notifying, ends the call with
                // no retry. It records one breaker failure but sends no observer notice.
                log.error("Agent '{}' LLM reasoning error: {}", agentName, e.getMessage(), e);
                totalErrors.incrementAndGet();
                recordFailure();
                return fallbackResult(agentName, e.getMessage());
            }
        }

        // Reached both when retries run out and when a non-retryable error breaks the loop. The
        // observer is given a latency of 0 because no attempt succeeded.
        totalErrors.incrementAndGet();
        recordFailure();
        String errorMsg = lastException != null ? lastException.getMessage() : "Unknown error";
        log.error("Agent '{}' LLM call failed after {} retries: {}",
                agentName, resilienceConfig.maxRetries() + 1, errorMsg);
        notifyObserver(agentName, 0, -1, -1, false, errorMsg);
        return fallbackResult(agentName, errorMsg);
    }

    private void notifyObserver(String agentName, long latencyMs, long tokensIn,
                                 long tokensOut, boolean success, String error) {
        // Reads the volatile field once, so a concurrent setCallObserver(null) can't turn into a
        // null dereference.
        LlmCallObserver obs = callObserver;
        if (obs == null) return;
        try {
            obs.onLlmCall(new LlmCallObserver.LlmCallRecord(
                    agentName,
                    deriveProviderTag(),
                    model,
                    latencyMs,
                    tokensIn,
                    tokensOut,
                    success,
                    error));
        } catch (RuntimeException ignored) {
            // observer failures must not affect reasoning
        }
    }

    /**
     * An {@link HttpLlmClient} names its provider. For other clients the tag comes from substrings
     * of the client's simple class name, lower-cased. The first match wins, so the order of the
     * checks matters.
     */
    private String deriveProviderTag() {
        if (llmClient instanceof HttpLlmClient http) return http.getProviderName();
        String cls = llmClient.getClass().getSimpleName().toLowerCase();
        if (cls.contains("anthropic")) return "anthropic";
        if (cls.contains("openai")) return "openai";
        if (cls.contains("ollama")) return "ollama";
        if (cls.contains("gemini")) return "gemini";
        // For example, a class named OpenAiTestClient lowercases to "openaitestclient" and is
        // tagged "openai", because that check runs before the "test" check.
        if (cls.contains("mock") || cls.contains("fake") || cls.contains("test")) return "test";
        return "unknown";
    }

    private boolean isRetryable(LlmClient.LlmException e) {
        // A status of -1 is always retried, whatever the configured list of retryable codes holds.
        return e.getStatusCode() == -1
                || resilienceConfig.retryableStatusCodes().contains(e.getStatusCode());
    }

    /**
     * Example with threshold 5 and reset 60 s: the fifth failure stamps the breaker at t=0, and a
     * call at t=30 s sees it open. A call at t=61 s wins the probe, restamps to 61 s and gets
     * false, while callers racing it see 0 s elapsed and stay blocked. If the probe fails,
     * recordFailure raises the count to 6 and restamps the window again.
     */
    private boolean isCircuitOpen() {
        if (consecutiveFailures.get() < resilienceConfig.circuitBreakerThreshold()) {
            return false;
        }
        if (circuitOpenedAt > 0
                && System.currentTimeMillis() - circuitOpenedAt > resilienceConfig.circuitBreakerResetMs()) {
            // compareAndSet lets exactly one caller at a time check the window again and take the
            // probe. The open time is restamped for the probe, so every other caller still sees the
            // circuit as open until the probe succeeds or another reset window passes.
            if (halfOpenProbeInFlight.compareAndSet(false, true)) {
                // Read again after winning the flag, because another caller may have restamped the
                // window between the first check and compareAndSet.
                long openedAt = circuitOpenedAt;
                boolean probe = openedAt > 0
                        && System.currentTimeMillis() - openedAt > resilienceConfig.circuitBreakerResetMs();
                if (probe) {
                    log.info("Circuit breaker half-open — allowing one probe request through");
                    // The failure count stays at the threshold. Only a successful call resets the
                    // count to 0 and clears circuitOpenedAt.
                    circuitOpenedAt = System.currentTimeMillis();
                }
                // Released at once rather than held for the probe's LLM call; the restamped open
                // time is what keeps other callers out.
                halfOpenProbeInFlight.set(false);
                return !probe;
            }
            return true;
        }
        return true;
    }

    /**
     * Example with threshold 3: failures 1 and 2 stamp nothing, failure 3 stamps the open time,
     * and failure 4 and each later one restamp it and log again.
     */
    private void recordFailure() {
        long failures = consecutiveFailures.incrementAndGet();
        halfOpenProbeInFlight.set(false);
        // The open time is stamped when the breaker first opens and restamped on each further
        // failure past the threshold, such as a failed probe. Only a successful call sets it back to 0.
        if (failures >= resilienceConfig.circuitBreakerThreshold()
                && (circuitOpenedAt == 0 || failures > resilienceConfig.circuitBreakerThreshold())) {
            circuitOpenedAt = System.currentTimeMillis();
            log.error("Circuit breaker OPENED after {} consecutive failures", failures);
        }
    }

    /**
     * Picks one of three prompt forms in order: the definition's own system prompt, a multi-line
     * description, or a generated default.
     */
    String buildSystemPrompt(AgentDefinition definition) {
        var sb = new StringBuilder();

        if (definition.getSystemPrompt() != null && !definition.getSystemPrompt().isBlank()) {
            sb.append(definition.getSystemPrompt());

            String prompt = definition.getSystemPrompt();
            // The check is case-sensitive for these two spellings only, so a prompt that mentions
            // only "Json" still gets the format template added.
            boolean userSpecifiedSchema = prompt.contains("JSON")
                    || prompt.contains("json");

            if (!userSpecifiedSchema) {
                sb.append("\n\n")
                        .append("Format your response as JSON:\n")
                        .append("{\"reasoning\": \"Your step-by-step reasoning\", \"confidence\": 0.0 to 1.0, ")
                        .append("\"actions\": [{\"type\": \"emit_event\", \"parameters\": {...}, \"reason\": \"...\"}]}\n");
            } else {
                sb.append('\n');
            }
            return sb.toString();
        }

        // This form asks for Markdown, not JSON. A reply with no {...} pair ends in
        // parseResponse's plain-text path and becomes the reasoning text.
        if (definition.getDescription() != null && definition.getDescription().contains("\n")) {
            sb.append(definition.getDescription()).append("\n\n");
            sb.append("ALWAYS format your responses using Markdown: use ## headers, **bold** for emphasis, ")
                    .append("- bullet lists for features, `inline code` for property names and commands, ")
                    .append("and ```code blocks``` for configuration examples. Be concise and helpful.\n");
            return sb.toString();
        }

        // The default form names the agent, lists its tool and action names, and requests the JSON
        // shape that parseResponse reads.
        sb.append("You are an autonomous agent named '").append(definition.getName()).append("'.\n");
        if (definition.getDescription() != null) {
            sb.append("Description: ").append(definition.getDescription()).append("\n");
        }
        sb.append("\n");

        if (definition.getTools() != null && !definition.getTools().isEmpty()) {
            sb.append("Available tools: ").append(String.join(", ", definition.getTools())).append("\n");
        }
        if (definition.getActions() != null && !definition.getActions().isEmpty()) {
            sb.append("Available actions: ").append(String.join(", ", definition.getActions())).append("\n");
        }

        sb.append("""

                Analyze the event context and decide what actions to take.
                Respond with a JSON object containing:
                {
                  "reasoning": "Your step-by-step reasoning",
                  "confidence": 0.0 to 1.0,
                  "tool_calls": [{"tool": "tool_name", "input": {...}}],
                  "actions": [{"type": "emit_event|api_call", "target": "...", "parameters": {...}, "reason": "..."}]
                }

                Respond ONLY with valid JSON, no markdown fences or extra text.
                """);
        return sb.toString();
    }

    String buildUserPrompt(Map<String, Object> context) {
        try {
            // Chat mode is chosen when the key is present, even if its value is null; otherwise
            // the whole context is serialized as an event.
            if (context.containsKey("user_message")) {
                var prompt = new StringBuilder();

                if (context.get("conversation_history") instanceof List<?> history && !history.isEmpty()) {
                    for (Object entry : history) {
                        String role, content;
                        // Entries that aren't maps, have blank content or have role SYSTEM are
                        // skipped. Role USER (any case) is labelled "User: " and every other role
                        // "Assistant: ", so "model" would become "Assistant: ".
                        if (entry instanceof Map<?, ?> entryMap) {
                            role = String.valueOf(entryMap.get("role") != null ? entryMap.get("role") : "");
                            content = String.valueOf(entryMap.get("content") != null ? entryMap.get("content") : "");
                        } else {
                            continue;
                        }
                        if (content.isBlank()) continue;
                        boolean isUser = "USER".equalsIgnoreCase(role);
                        if ("SYSTEM".equalsIgnoreCase(role)) continue;
                        prompt.append(isUser ? "User: " : "Assistant: ");
                        prompt.append(content).append("\n");
                    }
                }

                // Live data sits between the inlined chat history and the new message, so the
                // question comes last.
                if (context.get("platform_live_data") instanceof String liveData && !liveData.isBlank()) {
                    prompt.append("\n\nHere is the current live platform data to answer the question:\n");
                    prompt.append(liveData).append("\n\n");
                }

                // StringBuilder appends a null value as the text "null".
                prompt.append(context.get("user_message"));
                return prompt.toString();
            }

            // Any failure while building either mode gives a fixed placeholder prompt instead of
            // an exception.
            Map<String, Object> sanitized = sanitizeContext(context);
            return "Event context:\n"
                    + MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(sanitized);
        } catch (Exception e) {
            return "Event context: [serialization error]";
        }
    }

    private Map<String, Object> sanitizeContext(Map<String, Object> context) {
        var sanitized = new LinkedHashMap<String, Object>();
        for (var entry : context.entrySet()) {
            sanitized.put(entry.getKey(), sanitizeValue(entry.getValue()));
        }
        return sanitized;
    }

    /**
     * Recurses into maps and lists; other types, including arrays and sets, pass through
     * unchanged. A 12,000-char string becomes its first 10,000 chars plus "... [truncated]".
     */
    private Object sanitizeValue(Object value) {
        if (value == null) return null;
        if (value instanceof String s) {
            if (s.length() > MAX_STRING_LENGTH) {
                return s.substring(0, MAX_STRING_LENGTH) + "... [truncated]";
            }
            return s;
        }
        if (value instanceof Map<?, ?> map) {
            var result = new LinkedHashMap<String, Object>();
            for (var e : map.entrySet()) {
                // Map keys are turned into strings so the result can be typed Map<String, Object>.
                result.put(String.valueOf(e.getKey()), sanitizeValue(e.getValue()));
            }
            return result;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(this::sanitizeValue).toList();
        }
        return value;
    }

    /**
     * Null tools give an empty list, which reason() sends as no tools. A tool without a schema
     * gets an empty object schema, and one without a description gets "Tool: " plus its name, so
     * "search" gets "Tool: search".
     */
    private List<LlmRequest.ToolSpec> buildToolSpecs(AgentDefinition definition) {
        if (definition.getTools() == null) {
            return List.of();
        }
        Map<String, Map<String, Object>> schemas = definition.getToolSchemas();
        Map<String, String> descriptions = definition.getToolDescriptions();

        List<LlmRequest.ToolSpec> specs = new ArrayList<>();
        for (String toolName : definition.getTools()) {
            Map<String, Object> schema = (schemas != null && schemas.containsKey(toolName))
                    ? schemas.get(toolName)
                    : Map.of("type", "object", "properties", Map.of());
            String description = (descriptions != null && descriptions.containsKey(toolName))
                    ? descriptions.get(toolName)
                    : "Tool: " + toolName;
            specs.add(new LlmRequest.ToolSpec(toolName, description, schema));
        }
        return specs;
    }

    /**
     * Starts from reasoning "" and confidence 0.8, which are returned as they stand when the
     * content is blank. Native tool calls from the response take precedence over tool_calls found
     * in the JSON.
     */
    @SuppressWarnings("unchecked")
    ReasoningResult parseResponse(LlmResponse response, AgentDefinition definition) {
        List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
        List<AgentAction> actions = new ArrayList<>();
        String reasoning = "";
        double confidence = 0.8;

        if (response.toolCalls() != null && !response.toolCalls().isEmpty()) {
            for (LlmResponse.ToolCallResponse tc : response.toolCalls()) {
                toolCalls.add(new ReasoningResult.ToolCall(tc.name(), tc.arguments()));
            }
        }

        String content = response.content();
        if (content != null && !content.isBlank()) {
            try {
                String cleaned = extractJsonObject(content);
                if (cleaned == null || cleaned.isBlank()) {
                    throw new IllegalArgumentException("No JSON object found in LLM response");
                }

                // Any failure from here on, such as no braces, bad JSON or a field of the wrong
                // type, jumps to the plain-text path. Tool calls, actions and confidence already
                // collected stay in the result, because the lists are filled in place.
                Map<String, Object> parsed = MAPPER.readValue(cleaned, new TypeReference<Map<String, Object>>() {});

                // A reasoning key with a null value throws here and sends the reply to the
                // plain-text path.
                reasoning = parsed.getOrDefault("reasoning", "").toString();

                if (parsed.containsKey("confidence")) {
                    // A non-numeric value throws a ClassCastException; the value isn't clamped to
                    // 0..1.
                    confidence = ((Number) parsed.get("confidence")).doubleValue();
                }

                if (toolCalls.isEmpty() && parsed.containsKey("tool_calls")) {
                    List<Map<String, Object>> tcList =
                            (List<Map<String, Object>>) parsed.get("tool_calls");
                    // Each entry must be a map; an entry with a null or blank tool name is
                    // skipped.
                    for (Map<String, Object> tc : tcList) {
                        String toolName = (String) tc.get("tool");
                        if (toolName == null || toolName.isBlank()) {
                            log.warn("Skipping tool call with null/blank name in LLM response");
                            continue;
                        }
                        Map<String, Object> input = tc.containsKey("input")
                                ? (Map<String, Object>) tc.get("input") : Map.of();
                        toolCalls.add(new ReasoningResult.ToolCall(toolName, input));
                    }
                }

                if (parsed.containsKey("actions")) {
                    List<Map<String, Object>> actionList =
                            (List<Map<String, Object>>) parsed.get("actions");
                    for (Map<String, Object> action : actionList) {
                        // Missing fields default to type emit_event, an empty target, empty
                        // parameters and the reason "LLM decision".
                        String type = (String) action.getOrDefault("type", "emit_event");
                        String target = (String) action.getOrDefault("target", "");
                        Map<String, Object> params = action.containsKey("parameters")
                                ? (Map<String, Object>) action.get("parameters") : Map.of();
                        String reason = (String) action.getOrDefault("reason", "LLM decision");
                        actions.add(new AgentAction(type, target, params, reason));
                    }
                } else if (toolCalls.isEmpty() && !parsed.isEmpty()) {
                    var params = new LinkedHashMap<>(parsed);
                    params.remove("reasoning");
                    params.remove("confidence");
                    params.remove("tool_calls");
                    if (!params.isEmpty()) {
                        actions.add(new AgentAction("emit_event", "",
                                params, "Custom-schema response (no `actions` wrapper)"));
                    }
                }
            } catch (Exception e) {
                log.debug("LLM response is plain text (not JSON), using as-is: {}", e.getMessage());
                // The raw reply becomes the reasoning, with any think blocks removed.
                reasoning = content;
                if (reasoning != null && reasoning.contains("<think>")) {
                    reasoning = reasoning.replaceAll("(?s)<think>.*?</think>", "").strip();
                }
                if (reasoning == null || reasoning.isBlank()) {
                    reasoning = content
                            .replaceAll("(?s)<think>.*?</think>", "")
                            .replaceAll("(?s)\\{.*\\}", "")
                            .strip();
                }
                // Covers a reply that is only a think block, which leaves nothing after stripping.
                if (reasoning == null || reasoning.isBlank()) {
                    reasoning = "I processed your request but couldn't format my response properly. Please try again.";
                }
            }
        }

        return new ReasoningResult(reasoning, toolCalls, actions, confidence);
    }

    /**
     * Trims the text, removes think blocks, takes the text inside the first code fence and then
     * returns everything from the first '{' to the last '}'. "```json\n{\"a\":1}\n```" gives start
     * 0, a newline at 7 and content from 8, so the result is {"a":1}. Returns null when no brace
     * pair is found.
     */
    static String extractJsonObject(String content) {
        if (content == null || content.isBlank()) return null;
        String cleaned = content.strip();
        if (cleaned.contains("<think>")) {
            cleaned = cleaned.replaceAll("(?s)<think>.*?</think>", "").strip();
        }
        if (cleaned.contains("```")) {
            int start = cleaned.indexOf("```");
            int contentStart = cleaned.indexOf('\n', start);
            if (contentStart == -1) contentStart = start + 3;
            else contentStart++;
            // If no closing fence follows, the text is left as is and the brace scan runs over all
            // of it.
            int end = cleaned.indexOf("```", contentStart);
            if (end > contentStart) {
                cleaned = cleaned.substring(contentStart, end).strip();
            }
        }
        // The first and last braces span the widest range, so "see {a} and {b}" yields "{a} and
        // {b}", which then fails to parse and goes down the plain-text path.
        int braceStart = cleaned.indexOf('{');
        int braceEnd = cleaned.lastIndexOf('}');
        if (braceStart >= 0 && braceEnd > braceStart) {
            return cleaned.substring(braceStart, braceEnd + 1);
        }
        return null;
    }

    /**
     * Carries no tool calls or actions and a confidence of 0.0; the reasoning text is the
     * user-facing message.
     */
    private ReasoningResult fallbackResult(String agentName, String error) {
        return new ReasoningResult(
                humanizeLlmError(agentName, error),
                List.of(),
                List.of(),
                0.0);
    }

    /**
     * Matches the lowercased error text against substrings in a fixed order, and the first match
     * wins. The engine's own messages are placed on purpose: "Circuit breaker open — LLM provider
     * unavailable" matches none of the earlier checks and reaches the breaker branch, and "HTTP
     * 503 Service Unavailable" reaches the network branch.
     */
    static String humanizeLlmError(String agentName, String raw) {
        if (raw == null || raw.isBlank()) {
            return "Agent '" + agentName + "' could not reach its LLM. "
                    + "Open Settings → LLM and confirm the provider, model, and API key are configured.";
        }
        String r = raw.toLowerCase();
        if (r.contains("401") || r.contains("unauthorized") || r.contains("invalid_api_key") || r.contains("incorrect api key")) {
            return "Agent '" + agentName + "' couldn't authenticate with the LLM provider. "
                    + "Your API key looks invalid or expired — update it in Settings → LLM.";
        }
        if (r.contains("403") || r.contains("forbidden")) {
            return "Agent '" + agentName + "' was denied by the LLM provider (403). "
                    + "Your API key may not have access to this model — verify the plan in your provider dashboard.";
        }
        if (r.contains("invalid model") || r.contains("model_not_found") || r.contains("does not exist") || r.contains("unknown model")) {
            return "Agent '" + agentName + "' is configured with a model the provider doesn't recognise. "
                    + "Open Settings → LLM and pick a valid model for your provider (e.g. gpt-4o-mini for OpenAI, claude-haiku-4-5 for Anthropic).";
        }
        // The local limiter's own message is excluded here so that it falls through to the
        // local-limiter branch below.
        if (!r.startsWith("rate limited — too many llm calls") && (r.contains("429") || r.contains("rate limit") || r.contains("rate_limit") || r.contains("too many requests"))) {
            return "Agent '" + agentName + "' is being rate-limited by the LLM provider. "
                    + "Slow down its trigger frequency, upgrade the provider plan, or try again in a minute.";
        }
        if (r.contains("quota") || r.contains("insufficient_quota") || r.contains("billing") || r.contains("payment")) {
            return "Agent '" + agentName + "' hit its LLM provider quota or has an unpaid bill. "
                    + "Top up the account on the provider's billing page.";
        }
        // Needs "context" together with length, window or token, so a message that only mentions
        // "context" doesn't match.
        if (r.contains("context") && (r.contains("length") || r.contains("window") || r.contains("token"))) {
            return "Agent '" + agentName + "' produced a request too long for its model's context window. "
                    + "Trim the system prompt or pick a model with a larger context (gpt-4o, claude-sonnet-4).";
        }
        if (r.contains("connection") || r.contains("timeout") || r.contains("timed out")
                || r.contains("unreachable") || r.contains("503") || r.contains("502")
                || r.contains("service unavailable")) {
            return "Agent '" + agentName + "' couldn't reach the LLM provider "
                    + "— network blip or service downtime. Try again; if it persists, check the provider's status page.";
        }
        if (r.startsWith("circuit breaker open")) {
            return "Agent '" + agentName + "' temporarily paused — too many recent LLM failures. "
                    + "It will retry in a few minutes; meanwhile fix the underlying error in the logs.";
        }
        if (r.startsWith("rate limited") || r.contains("interrupted during retry")) {
            return "Agent '" + agentName + "' is throttled by the local rate limiter. "
                    + "Reduce its trigger frequency in the agent config.";
        }
        return "Agent '" + agentName + "' had a problem talking to its LLM. "
                + "Check Settings → LLM (provider, model, API key) and try again. Full error in the application logs.";
    }

    private void appendToHistory(String agentName, String userMessage, String assistantResponse) {
        // compute runs atomically per agent and builds a new list, so readers never see one that
        // is half updated. The stored user turn is the whole built prompt, including live data and
        // inlined chat history, not just the user's message.
        conversationHistory.compute(agentName, (k, existing) -> {
            var history = existing != null ? new ArrayList<>(existing) : new ArrayList<LlmRequest.Message>();
            history.add(new LlmRequest.Message("user", userMessage));
            // A blank reply adds only the user turn, so turns aren't always paired.
            if (assistantResponse != null && !assistantResponse.isBlank()) {
                history.add(new LlmRequest.Message("assistant", assistantResponse));
            }
            // Keeps the last 20 messages, so 21 messages drop to 20 by removing the oldest.
            int maxMessages = MAX_HISTORY_TURNS * 2;
            if (history.size() > maxMessages) {
                history = new ArrayList<>(history.subList(history.size() - maxMessages, history.size()));
            }
            int totalChars = history.stream()
                    .mapToInt(m -> m.content() != null ? m.content().length() : 0)
                    .sum();
            // Then drops the oldest messages while the total exceeds 1,000,000 chars, keeping at
            // least two. Sizes 600k, 300k, 200k and 100k total 1.2M; removing the 600k message
            // leaves 600k, and trimming stops.
            while (totalChars > MAX_HISTORY_CHARS_PER_AGENT && history.size() > 2) {
                var removed = history.removeFirst();
                totalChars -= (removed.content() != null ? removed.content().length() : 0);
            }
            return history;
        });
    }

    public void clearHistory(String agentName) {
        conversationHistory.remove(agentName);
    }

    public int getHistorySize(String agentName) {
        var history = conversationHistory.get(agentName);
        // Counts turns as messages divided by two, rounded down, so three stored messages report
        // 1.
        return history != null ? history.size() / 2 : 0;
    }

    public void invalidatePromptCache(String agentName) {
        // The next reason() call for this agent rebuilds the prompt from its current definition.
        systemPromptCache.remove(agentName);
    }

    private void recordLatency(long latencyMs) {
        // getAndIncrement gives each sample its own index, and the modulo wraps writes so that
        // sample 4097 (index 4096) overwrites slot 0.
        int idx = (int) (latencyIndex.getAndIncrement() % LATENCY_BUFFER_SIZE);
        latencyBuffer[idx] = latencyMs;
    }

    /**
     * The percentile is a fraction from 0 to 1, not a number out of 100. With 10 samples, 0.95
     * gives ceil(9.5) − 1 = 9, the largest value, and 0.5 gives 4, the fifth smallest. Indexes out
     * of range are clamped, so 0 gives the smallest and values above 1 give the largest.
     */
    public long getLatencyPercentile(double percentile) {
        long count = Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long[] snapshot = new long[(int) count];
        // Before the buffer wraps, only the filled slots are copied; after it wraps, the whole
        // buffer is copied.
        System.arraycopy(latencyBuffer, 0, snapshot, 0, (int) count);
        Arrays.sort(snapshot);
        int index = (int) Math.ceil(percentile * count) - 1;
        return snapshot[Math.max(0, Math.min(index, snapshot.length - 1))];
    }

    public long getLatencySampleCount() {
        // Counts every sample ever recorded, so it can exceed the 4096 that the buffer holds.
        return latencyIndex.get();
    }


    public String getModel() { return model; }
    public double getTemperature() { return temperature; }
    public int getMaxTokens() { return maxTokens; }
    public long getTotalInputTokens() { return totalInputTokens.get(); }
    public long getTotalOutputTokens() { return totalOutputTokens.get(); }
    public long getTotalRequests() { return totalRequests.get(); }
    public long getTotalErrors() { return totalErrors.get(); }
    public long getConsecutiveFailures() { return consecutiveFailures.get(); }
    /**
     * Reads the breaker without taking the half-open probe slot, so a status check never restarts
     * the reset window. It reports closed once the reset window has passed.
     */
    public boolean isCircuitBreakerOpen() {
        // When the open time is 0, the elapsed time is the whole epoch time, so the breaker
        // reports closed.
        return consecutiveFailures.get() >= resilienceConfig.circuitBreakerThreshold()
                && System.currentTimeMillis() - circuitOpenedAt <= resilienceConfig.circuitBreakerResetMs();
    }
    public LlmResilienceConfig getResilienceConfig() { return resilienceConfig; }
}
