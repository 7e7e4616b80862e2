package com.cydato.agent.reasoning.llm;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smart LLM router that decides between local Gemma and cloud providers (OpenAI/Anthropic)
 * based on query complexity and escalation history.
 *
 * <p><b>Routing decision flow:</b></p>
 * <ol>
 *   <li>Estimate query complexity (token count, pattern detection)</li>
 *   <li>Simple queries (short completions, classification) → try local Gemma first</li>
 *   <li>If Gemma answers without escalating → return result</li>
 *   <li>If Gemma escalates or fails → retry on OpenAI</li>
 *   <li>Complex queries (long generation, reasoning) → route to cloud directly</li>
 *   <li>If the active plan lacks smart routing → every query takes the simple route</li>
 * </ol>
 *
 * <p><b>Escalation learning:</b> Tracks which query patterns frequently escalate
 * and automatically routes them directly to cloud, saving the wasted local attempt.</p>
 *
 * <p><b>Cost tracking:</b> Approximates cumulative cloud API cost from the token
 * usage reported by each cloud response.</p>
 *
 * <p><b>Properties:</b>
 * <ul>
 *   <li>{@code ai.llm.routing.local.enabled=true} - enable local-first routing</li>
 *   <li>{@code ai.llm.routing.local.max.tokens=100} - token count above which local is skipped</li>
 *   <li>{@code ai.llm.routing.escalation.threshold=0.3} - escalation rate above which local is auto-skipped</li>
 * </ul>
 *
 * @see GemmaLocalLlmClient
 */
public class SmartLlmRouter implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(SmartLlmRouter.class);

    /**
     * Query complexity classification.
     */
    public enum Complexity {
        /** Short prompts, classification, yes/no — good for local model. */
        SIMPLE,
        /** Medium-length prompts, extraction, summarization. */
        MEDIUM,
        /** Long prompts, complex reasoning, code generation — needs cloud. */
        COMPLEX
    }

    private final GemmaLocalLlmClient gemmaClient;
    private final LlmClient openaiClient;
    private final LlmClient anthropicClient;
    private final LlmClient ollamaClient;
    private final boolean localEnabled;
    private final int localMaxTokens;
    private final double escalationThreshold;

    // Cost and request counters (per-instance)
    private final AtomicLong localCostMillicents = new AtomicLong(0);
    private final AtomicLong cloudCostMillicents = new AtomicLong(0);
    private final AtomicLong totalRequests = new AtomicLong(0);
    private final AtomicLong gemmaRequests = new AtomicLong(0);
    private final AtomicLong openaiRequests = new AtomicLong(0);
    private final AtomicLong anthropicRequests = new AtomicLong(0);
    private final AtomicLong ollamaRequests = new AtomicLong(0);

    // Escalation learning: pattern prefix → [requests, escalations]
    private final ConcurrentHashMap<String, long[]> escalationHistory = new ConcurrentHashMap<>();
    private static final int MAX_PATTERN_ENTRIES = 10000;

    private SmartLlmRouter(Builder builder) {
        this.gemmaClient = builder.gemmaClient;
        this.openaiClient = builder.openaiClient;
        this.anthropicClient = builder.anthropicClient;
        this.ollamaClient = builder.ollamaClient;
        this.localEnabled = builder.localEnabled;
        this.localMaxTokens = builder.localMaxTokens;
        this.escalationThreshold = builder.escalationThreshold;
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        // Counted before routing, so requests that end in an exception are included.
        totalRequests.incrementAndGet();

        // Extract the user prompt for complexity estimation
        String userPrompt = extractUserPrompt(request.messages());
        Complexity complexity = estimateComplexity(userPrompt);
        // The key is computed once and shared by the skip check and the recording, so both use the
        // same fingerprint.
        String patternKey = extractPatternKey(userPrompt);

        log.debug("Smart routing: complexity={}, pattern='{}', prompt length={}",
                complexity, patternKey, userPrompt.length());

        // Check if smart LLM routing is available on the active plan
        if (!ActivePlan.has(FeatureGate.Feature.SMART_LLM_ROUTING)) {
            log.debug("Smart LLM routing not available on {} plan, using simple route", ActivePlan.get());
            return routeSimple(request, patternKey);
        }

        return switch (complexity) {
            case SIMPLE -> routeSimple(request, patternKey);
            case MEDIUM -> routeMedium(request);
            case COMPLEX -> routeComplex(request);
        };
    }

    /**
     * Estimate query complexity based on prompt characteristics.
     *
     * <p>Heuristics:
     * <ul>
     *   <li>Null, blank or very short prompts (30 tokens or fewer) → SIMPLE</li>
     *   <li>Contains "explain in detail", "step by step", "write a", "generate", "implement",
     *       "refactor", "debug" and similar → COMPLEX</li>
     *   <li>Contains "classify", "extract", "yes/no", "true/false" and similar, within the
     *       local token limit → SIMPLE</li>
     *   <li>Up to 200 tokens → MEDIUM</li>
     *   <li>Longer than 200 tokens → COMPLEX</li>
     * </ul>
     */
    public Complexity estimateComplexity(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return Complexity.SIMPLE;
        }

        int tokenEstimate = GemmaLocalLlmClient.estimateTokenCount(prompt);
        String lower = prompt.toLowerCase();

        // Very short prompts are almost always simple (yes/no, classify, extract)
        if (tokenEstimate <= 30) {
            return Complexity.SIMPLE;
        }

        // Check for complex indicators
        boolean hasComplexIndicators = lower.contains("explain in detail")
                || lower.contains("step by step")
                || lower.contains("write a")
                || lower.contains("generate")
                || lower.contains("implement")
                || lower.contains("analyze in depth")
                || lower.contains("compare and contrast")
                || lower.contains("refactor")
                || lower.contains("debug")
                || lower.contains("translate the following");

        // Complex indicators are checked before simple ones, so a prompt with both is COMPLEX. All
        // matching is by substring, so "matches" or "selection" also count.
        if (hasComplexIndicators) {
            return Complexity.COMPLEX;
        }

        // Check for simple indicators
        boolean hasSimpleIndicators = lower.contains("classify")
                || lower.contains("extract")
                || lower.contains("filter")
                || lower.contains("yes/no")
                || lower.contains("true/false")
                || lower.contains("label")
                || lower.contains("category")
                || lower.contains("detect")
                || lower.contains("match")
                || lower.contains("select")
                || lower.contains("is this")
                || lower.contains("does this");

        // Simple indicators apply only within localMaxTokens. With the default 100, a 150-token
        // "classify" prompt falls through to MEDIUM.
        if (hasSimpleIndicators && tokenEstimate <= localMaxTokens) {
            return Complexity.SIMPLE;
        }

        // Length-based fallback
        if (tokenEstimate <= 200) {
            return Complexity.MEDIUM;
        }

        return Complexity.COMPLEX;
    }

    /**
     * Simple queries: try local Gemma first, escalate to OpenAI if needed.
     */
    private LlmResponse routeSimple(LlmRequest request, String patternKey) {
        // Check if we should skip local based on escalation history
        if (localEnabled && gemmaClient != null && !shouldSkipGemma(patternKey)) {
            try {
                // Counted before the call, so failed and escalated attempts are included.
                gemmaRequests.incrementAndGet();
                LlmResponse response = gemmaClient.chatCompletion(request);

                if (GemmaLocalLlmClient.isEscalated(response)) {
                    // Gemma escalated — record and fall back to OpenAI
                    recordEscalation(patternKey, true);
                    log.debug("Gemma escalated for pattern '{}', falling back to OpenAI", patternKey);
                    // Escalation hands over to the medium route, which can itself fall through to
                    // the complex chain.
                    return routeMedium(request);
                }

                // Gemma handled it successfully
                recordEscalation(patternKey, false);
                return response;
            } catch (Exception e) {
                log.warn("Gemma local inference failed: {}, falling back", e.getMessage());
                recordEscalation(patternKey, true);
                return routeMedium(request);
            }
        }

        // Gemma not available or pattern auto-skipped → route to medium
        return routeMedium(request);
    }

    /**
     * Medium queries: prefer OpenAI, fall back to the complex route.
     */
    private LlmResponse routeMedium(LlmRequest request) {
        if (openaiClient != null) {
            try {
                openaiRequests.incrementAndGet();
                LlmResponse response = openaiClient.chatCompletion(request);
                trackCloudCost(request, response, 0.15, 0.60); // pricing per 1M tokens
                return response;
            } catch (LlmClient.LlmException e) {
                log.warn("OpenAI failed (status {}), trying Anthropic: {}", e.getStatusCode(), e.getMessage());
            }
        }

        return routeComplex(request);
    }

    /**
     * Complex queries: prefer Anthropic, fall back to Ollama, then OpenAI.
     */
    private LlmResponse routeComplex(LlmRequest request) {
        if (anthropicClient != null) {
            try {
                anthropicRequests.incrementAndGet();
                LlmResponse response = anthropicClient.chatCompletion(request);
                trackCloudCost(request, response, 3.0, 15.0); // pricing per 1M tokens
                return response;
            } catch (LlmClient.LlmException e) {
                log.warn("Anthropic failed (status {}), trying Ollama: {}", e.getStatusCode(), e.getMessage());
            }
        }

        if (ollamaClient != null) {
            try {
                ollamaRequests.incrementAndGet();
                return ollamaClient.chatCompletion(request);
            } catch (LlmClient.LlmException e) {
                log.error("Ollama fallback also failed (status {}): {}", e.getStatusCode(), e.getMessage());
                // Rethrown here, so the OpenAI attempt below never follows an Ollama failure.
                throw e;
            }
        }

        // Reached only when Anthropic was configured and threw, and no Ollama is set. An
        // LlmException from this call propagates.
        if (openaiClient != null && anthropicClient != null) {
            // Anthropic failed and no Ollama is configured — last try on OpenAI
            openaiRequests.incrementAndGet();
            LlmResponse response = openaiClient.chatCompletion(request);
            trackCloudCost(request, response, 0.15, 0.60);
            return response;
        }

        throw new LlmClient.LlmException("No LLM providers available for routing", -1);
    }

    /**
     * Check if we should skip the local model based on historical escalation rate.
     */
    private boolean shouldSkipGemma(String patternKey) {
        // An empty key is never recorded, so such prompts always try Gemma first.
        if (patternKey.isEmpty()) return false;

        long[] stats = escalationHistory.get(patternKey);
        // At least 5 recorded attempts are needed before a pattern can be skipped. The comparison
        // is strict: 2 escalations of 6 (0.33) exceed the default 0.3, but 3 of 10 (0.30) do not.
        if (stats == null || stats[0] < 5) {
            return false; // Not enough data to decide
        }

        double escalationRate = (double) stats[1] / stats[0];
        boolean skip = escalationRate > escalationThreshold;

        if (skip) {
            log.debug("Auto-skip Gemma for pattern '{}' (escalation rate {}/{}={}%, threshold={}%)",
                    patternKey, stats[1], stats[0],
                    String.format("%.1f", escalationRate * 100),
                    String.format("%.1f", escalationThreshold * 100));
        }

        return skip;
    }

    /**
     * Record whether a query type escalated.
     */
    private void recordEscalation(String patternKey, boolean escalated) {
        if (patternKey.isEmpty()) return;

        // Bound memory
        if (escalationHistory.size() > MAX_PATTERN_ENTRIES) {
            var it = escalationHistory.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }

        // compute runs atomically per key on ConcurrentHashMap, so the two counters of one pattern
        // are updated together. stats[0] counts attempts and stats[1] counts escalations, so
        // stats[1] <= stats[0].
        escalationHistory.compute(patternKey, (k, stats) -> {
            if (stats == null) {
                stats = new long[]{0, 0};
            }
            stats[0]++; // total requests
            if (escalated) stats[1]++; // total escalations
            return stats;
        });
    }

    /**
     * Extract a stable pattern key from the prompt for escalation tracking.
     * Uses the first 3 words longer than two characters as a simple fingerprint.
     */
    static String extractPatternKey(String prompt) {
        if (prompt == null || prompt.isBlank()) return "";

        // Simple pattern: first 3 words (lowercased)
        String[] words = prompt.strip().toLowerCase().split("\\s+");
        int count = 0;
        StringBuilder key = new StringBuilder();
        for (String word : words) {
            if (word.length() > 2) { // skip very short words
                if (count > 0) key.append('_');
                key.append(word);
                count++;
                if (count >= 3) break;
            }
        }
        return key.toString();
    }

    /**
     * Track approximate cloud API cost based on token usage and per-token pricing.
     */
    private void trackCloudCost(LlmRequest request, LlmResponse response,
                                 double inputPricePerMillion, double outputPricePerMillion) {
        if (response.usage() == null) return;

        // Converts dollars per million tokens into millicents (1 dollar = 100,000 millicents). For
        // example, 2,000 input tokens at 0.15 give 0.002 × 0.15 × 100,000 = 30, and 500 output
        // tokens at 0.60 give 30, so 60 millicents (0.06 cents) in total. The long cast truncates
        // each part, so 10 input tokens at 0.15 (0.15 millicents) add nothing.
        long inputCost = (long) (response.usage().inputTokens() / 1_000_000.0
                * inputPricePerMillion * 100_000); // convert to millicents
        long outputCost = (long) (response.usage().outputTokens() / 1_000_000.0
                * outputPricePerMillion * 100_000);

        cloudCostMillicents.addAndGet(inputCost + outputCost);
    }

    /**
     * Extract the user message content from the request messages.
     */
    private String extractUserPrompt(List<LlmRequest.Message> messages) {
        if (messages == null || messages.isEmpty()) return "";

        // Find the last user message
        for (int i = messages.size() - 1; i >= 0; i--) {
            LlmRequest.Message msg = messages.get(i);
            if ("user".equalsIgnoreCase(msg.role())) {
                return msg.content() != null ? msg.content() : "";
            }
        }

        // No user message found — use last message
        LlmRequest.Message last = messages.getLast();
        return last.content() != null ? last.content() : "";
    }

    // ---- Observability ----

    /** Total requests routed. */
    public long getTotalRequests() { return totalRequests.get(); }

    /** Requests handled by local Gemma. */
    public long getGemmaRequests() { return gemmaRequests.get(); }

    /** Requests routed to OpenAI. */
    public long getOpenaiRequests() { return openaiRequests.get(); }

    /** Requests routed to Anthropic. */
    public long getAnthropicRequests() { return anthropicRequests.get(); }

    /** Requests routed to Ollama. */
    public long getOllamaRequests() { return ollamaRequests.get(); }

    /** Approximate cloud cost in US cents. */
    public double getCloudCostCents() { return cloudCostMillicents.get() / 1000.0; }

    /** Approximate local cost (always 0). */
    public double getLocalCostCents() { return 0.0; }

    /** Number of unique query patterns being tracked. */
    public int getTrackedPatterns() { return escalationHistory.size(); }

    /** Escalation rate for a specific pattern (-1.0 if no data). */
    public double getEscalationRate(String patternKey) {
        long[] stats = escalationHistory.get(patternKey);
        if (stats == null || stats[0] == 0) return -1.0;
        return (double) stats[1] / stats[0];
    }

    /** Clear escalation history. */
    public void resetLearning() {
        escalationHistory.clear();
    }

    /** Whether local routing is enabled. */
    public boolean isLocalEnabled() { return localEnabled; }

    /** Configured local max token threshold. */
    public int getLocalMaxTokens() { return localMaxTokens; }

    /** Configured escalation threshold. */
    public double getEscalationThreshold() { return escalationThreshold; }

    // ---- Builder ----

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private GemmaLocalLlmClient gemmaClient;
        private LlmClient openaiClient;
        private LlmClient anthropicClient;
        private LlmClient ollamaClient;
        private boolean localEnabled = true;
        private int localMaxTokens = 100;
        private double escalationThreshold = 0.3;

        private Builder() {}

        public Builder gemma(GemmaLocalLlmClient client) {
            this.gemmaClient = client;
            return this;
        }

        public Builder openai(LlmClient client) {
            this.openaiClient = client;
            return this;
        }

        public Builder anthropic(LlmClient client) {
            this.anthropicClient = client;
            return this;
        }

        public Builder ollama(LlmClient client) {
            this.ollamaClient = client;
            return this;
        }

        public Builder localEnabled(boolean enabled) {
            this.localEnabled = enabled;
            return this;
        }

        public Builder localMaxTokens(int maxTokens) {
            this.localMaxTokens = maxTokens;
            return this;
        }

        public Builder escalationThreshold(double threshold) {
            // Clamps to [0, 1]. For example, 1.5 becomes 1.0 (Gemma is never skipped), and 0.0
            // skips a pattern after any escalation once it has 5 attempts.
            this.escalationThreshold = Math.max(0.0, Math.min(1.0, threshold));
            return this;
        }

        /**
         * Configure from properties.
         */
        public Builder fromProperties(Properties props) {
            if (props.containsKey("ai.llm.routing.local.enabled")) {
                // Any value other than "true", ignoring case, disables local routing.
                this.localEnabled = Boolean.parseBoolean(
                        props.getProperty("ai.llm.routing.local.enabled"));
            }
            if (props.containsKey("ai.llm.routing.local.max.tokens")) {
                try {
                    this.localMaxTokens = Integer.parseInt(
                            props.getProperty("ai.llm.routing.local.max.tokens"));
                } catch (NumberFormatException ignored) {}
            }
            if (props.containsKey("ai.llm.routing.escalation.threshold")) {
                try {
                    this.escalationThreshold = Double.parseDouble(
                            props.getProperty("ai.llm.routing.escalation.threshold"));
                } catch (NumberFormatException ignored) {}
            }
            return this;
        }

        public SmartLlmRouter build() {
            // A Gemma-only router is accepted. An escalated or failed local attempt then ends in
            // the "No LLM providers" exception, because there is no cloud or Ollama fallback.
            if (gemmaClient == null && openaiClient == null
                    && anthropicClient == null && ollamaClient == null) {
                throw new IllegalStateException(
                        "At least one LLM provider must be configured in SmartLlmRouter");
            }
            return new SmartLlmRouter(this);
        }
    }
}
