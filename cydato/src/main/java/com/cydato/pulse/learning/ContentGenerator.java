/*
 * Turns a free-text content request into a GeneratedContent using knowledge facts stored for an
 * agent. generate reads five fact categories from the KnowledgeStore and folds them into a prompt
 * that asks for a JSON reply. It then sends that prompt to an LLM engine, which is built on first
 * use from PulseConfig. When no provider is configured, a template draft is built from style and
 * platform facts instead. Both paths share inferPlatforms to turn platform-insight keys into
 * platform names. Malformed or non-JSON model output degrades to using the raw text as the
 * content.
 */
package com.cydato.pulse.learning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore.KnowledgeFact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI-powered content generator that creates content using LLM reasoning.
 *
 * <p>Generates content based on:
 * <ul>
 *   <li>User's past content patterns and style (from {@code content_style} facts)</li>
 *   <li>Audience engagement data (from {@code audience} and {@code platform_insight} facts)</li>
 *   <li>Specific prompts or themes</li>
 * </ul>
 *
 * <p>If no LLM provider is available, falls back to template-based generation
 * using the user's stored style knowledge.
 */
public class ContentGenerator {

    private static final Logger log = LoggerFactory.getLogger(ContentGenerator.class);
    /**
     * One shared mapper serves every call and every thread; it is used only to read the model
     * reply into a generic map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final KnowledgeStore knowledgeStore;
    private final PulseConfig config;
    /**
     * Stays null until a usable provider is found. It is volatile so the unlocked fast-path read
     * in getOrCreateEngine sees a fully built engine published by another thread.
     */
    private volatile LlmReasoningEngine llmEngine;

    /** Simple static agent definition for the content generation action. */
    private static final AgentDefinition CONTENT_AGENT = new AgentDefinition();
    static {
        // The same static definition, with its single generate_content action, is passed to every
        // reason call.
        CONTENT_AGENT.setName("content-generator");
        CONTENT_AGENT.setDescription("AI content generator that creates content "
                + "based on user style and audience insights.");
        CONTENT_AGENT.setActions(java.util.List.of("generate_content"));
    }

    /**
     * No engine is built here; creation waits for the first generate call, so config changes made
     * before then still take effect.
     */
    public ContentGenerator(KnowledgeStore knowledgeStore, PulseConfig config) {
        this.knowledgeStore = Objects.requireNonNull(knowledgeStore, "knowledgeStore");
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * Generate content for the given agent based on knowledge and a prompt.
     *
     * @param agentId the user's agent identifier
     * @param prompt  what content to generate (e.g., "a tweet about AI trends")
     * @return generated content with metadata
     */
    public GeneratedContent generate(String agentId, String prompt) {
        // A null argument throws NullPointerException before any store access or prompt building.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(prompt, "prompt");

        // Gather all relevant knowledge
        var styleKnowledge = knowledgeStore.getKnowledge(agentId, "content_style");
        // Each category is fetched separately, and each result list drives its own prompt section;
        // an empty list simply omits that section.
        var audienceKnowledge = knowledgeStore.getKnowledge(agentId, "audience");
        var platformInsights = knowledgeStore.getKnowledge(agentId, "platform_insight");
        var preferences = knowledgeStore.getKnowledge(agentId, "preference");
        var stats = knowledgeStore.getKnowledge(agentId, "stat");

        // Build the enhanced prompt with all context
        String enhancedPrompt = buildPromptWithContext(prompt,
                styleKnowledge, audienceKnowledge, platformInsights, preferences, stats);

        // Try LLM-based generation
        LlmReasoningEngine engine = getOrCreateEngine();
        // A null engine means the provider is missing, blank or echo. The fallback uses only the
        // style and platform facts; the enhanced prompt is not used there.
        if (engine == null) {
            return generateWithoutLlm(agentId, prompt, styleKnowledge, platformInsights);
        }

        // Reason via LLM
        Map<String, Object> context = new LinkedHashMap<>();
        // The whole enhanced prompt, schema and context included, travels as the single
        // user_message entry of the reasoning context.
        context.put("user_message", enhancedPrompt);
        ReasoningResult result = engine.reason(CONTENT_AGENT, context);
        // The reasoning text is treated as the raw model reply and handed to the JSON parser
        // below.
        return parseGeneratedContent(result.getReasoning(), agentId, platformInsights);
    }

    /**
     * Builds the prompt in a fixed order: the JSON schema, then style, audience, platform,
     * preference and stat sections, then the request and a JSON-only instruction. Each fact
     * becomes a line of the form "- key: value".
     */
    private String buildPromptWithContext(String prompt,
            List<KnowledgeFact> styleKnowledge,
            List<KnowledgeFact> audienceKnowledge,
            List<KnowledgeFact> platformInsights,
            List<KnowledgeFact> preferences,
            List<KnowledgeFact> stats) {

        StringBuilder sb = new StringBuilder();
        sb.append("Generate content based on the following request. ");
        sb.append("Return a JSON response with these fields:\n");
        sb.append("{\n");
        sb.append("  \"content\": \"The generated content text\",\n");
        sb.append("  \"suggestedPlatforms\": [\"platform1\", \"platform2\"],\n");
        sb.append("  \"suggestedPublishTime\": \"Best time to publish (e.g., Tuesday 9:00 AM)\",\n");
        sb.append("  \"suggestedHashtags\": [\"#hashtag1\", \"#hashtag2\"],\n");
        sb.append("  \"tone\": \"detected/chosen tone\",\n");
        // An integer example here lines up with the Number check used when the reply is parsed.
        sb.append("  \"estimatedEngagement\": 50\n");
        sb.append("}\n\n");

        // Add user style context
        if (!styleKnowledge.isEmpty()) {
            sb.append("=== User's Content Style ===\n");
            for (KnowledgeFact fact : styleKnowledge) {
                sb.append("- ").append(fact.key()).append(": ").append(fact.value()).append("\n");
            }
            sb.append("\n");
        }

        // Add audience context
        if (!audienceKnowledge.isEmpty()) {
            sb.append("=== Audience Insights ===\n");
            for (KnowledgeFact fact : audienceKnowledge) {
                sb.append("- ").append(fact.key()).append(": ").append(fact.value()).append("\n");
            }
            sb.append("\n");
        }

        // Add platform insights
        if (!platformInsights.isEmpty()) {
            sb.append("=== Platform Insights ===\n");
            for (KnowledgeFact fact : platformInsights) {
                sb.append("- ").append(fact.key()).append(": ").append(fact.value()).append("\n");
            }
            sb.append("\n");
        }

        // Add preferences
        if (!preferences.isEmpty()) {
            sb.append("=== User Preferences ===\n");
            for (KnowledgeFact fact : preferences) {
                sb.append("- ").append(fact.key()).append(": ").append(fact.value()).append("\n");
            }
            sb.append("\n");
        }

        // Add recent stats
        if (!stats.isEmpty()) {
            sb.append("=== Performance Stats ===\n");
            int statCount = 0;
            for (KnowledgeFact fact : stats) {
                sb.append("- ").append(fact.key()).append(": ").append(fact.value()).append("\n");
                // The pre-increment stops the loop right after the tenth line, so 25 stat facts
                // yield only the first 10 in list order.
                if (++statCount >= 10) break; // Limit stats
            }
            sb.append("\n");
        }

        sb.append("=== Content Request ===\n");
        sb.append(prompt).append("\n\n");
        sb.append("Use the above context to generate content that matches the user's "
                + "style and resonates with their audience. ");
        // Despite this instruction, the parser still strips code fences, since replies may include
        // them anyway.
        sb.append("Respond ONLY with valid JSON, no markdown fences or extra text.");

        return sb.toString();
    }

    private GeneratedContent parseGeneratedContent(String response, String agentId,
            List<KnowledgeFact> platformInsights) {
        // An empty or blank reply gives a fixed message with no platforms at all, rather than
        // inferred ones.
        if (response == null || response.isBlank()) {
            return new GeneratedContent("Unable to generate content. Please try a more specific prompt.",
                    List.of(), null, List.of(), "neutral", 0);
        }

        try {
            // Strip markdown fences if present
            String cleaned = response.strip();
            // Only a reply that starts with a fence is cleaned. For example, "```json\n{...}\n```"
            // loses the opening fence with its language tag and the closing fence, leaving
            // "{...}".
            if (cleaned.startsWith("```")) {
                cleaned = cleaned.replaceAll("^```(?:json)?\\s*", "").replaceAll("```\\s*$", "").strip();
            }

            // Malformed JSON, or JSON that is not an object, throws here and lands in the catch
            // below.
            Map<String, Object> parsed = MAPPER.readValue(cleaned, new TypeReference<Map<String, Object>>() {});

            // A missing content key falls back to the whole raw reply. A key present with a JSON
            // null becomes the string "null".
            String content = String.valueOf(parsed.getOrDefault("content", response));
            // Platforms suggested by the model win; only when the key is absent are they inferred
            // from the stored insights.
            @SuppressWarnings("unchecked")
            List<String> platforms = parsed.containsKey("suggestedPlatforms")
                    ? (List<String>) parsed.get("suggestedPlatforms")
                    : inferPlatforms(platformInsights);
            // Stays null when the model omits it, matching the fallback path, which never suggests
            // a time.
            String publishTime = parsed.containsKey("suggestedPublishTime")
                    ? String.valueOf(parsed.get("suggestedPublishTime")) : null;
            @SuppressWarnings("unchecked")
            List<String> hashtags = parsed.containsKey("suggestedHashtags")
                    ? (List<String>) parsed.get("suggestedHashtags") : List.of();
            String tone = parsed.containsKey("tone")
                    ? String.valueOf(parsed.get("tone")) : "neutral";
            // Fractions are truncated (72.9 becomes 72). A null or non-numeric value gives 0.
            Object engagementValue = parsed.get("estimatedEngagement");
            int estimatedEngagement = engagementValue instanceof Number
                    ? ((Number) engagementValue).intValue() : 0;

            return new GeneratedContent(content, platforms, publishTime, hashtags, tone, estimatedEngagement);

        } catch (Exception e) {
            // Any failure while parsing or reading fields ends here. The raw reply, fences
            // included, becomes the content, with inferred platforms, neutral tone and zero
            // engagement.
            log.debug("Could not parse LLM response as JSON, using raw text: {}", e.getMessage());
            // Use the raw response as the content
            return new GeneratedContent(response,
                    inferPlatforms(platformInsights), null, List.of(), "neutral", 0);
        }
    }

    /**
     * Fallback generation without LLM — uses template-based approach from patterns.
     */
    private GeneratedContent generateWithoutLlm(String agentId, String prompt,
            List<KnowledgeFact> styleKnowledge, List<KnowledgeFact> platformInsights) {

        // Produces a fill-in-the-blanks draft rather than finished text; the bracketed parts are
        // meant for the user to replace.
        StringBuilder content = new StringBuilder();
        content.append("Content draft based on your request:\n\n");
        content.append("Topic: ").append(prompt).append("\n\n");

        // Extract style hints
        String lengthPref = "medium";
        boolean usesLists = false;
        boolean usesHashtags = false;

        // The list and hashtag flags turn on only for a value of exactly "true", compared
        // case-sensitively, and once set they stay on.
        for (KnowledgeFact fact : styleKnowledge) {
            if ("content_length_preference".equals(fact.key())) lengthPref = fact.value();
            if ("uses_lists".equals(fact.key()) && "true".equals(fact.value())) usesLists = true;
            if ("uses_hashtags".equals(fact.key()) && "true".equals(fact.value())) usesHashtags = true;
        }

        content.append("[This is a template draft. Configure an LLM provider for AI-generated content.]\n\n");

        if (usesLists) {
            content.append("Key points:\n");
            content.append("- Point 1: [Your first key insight about ").append(prompt).append("]\n");
            content.append("- Point 2: [Supporting detail]\n");
            content.append("- Point 3: [Call to action]\n");
        } else {
            content.append("[Write your content about ").append(prompt).append(" here]\n");
        }

        // Extract hashtags from prompt keywords
        List<String> hashtags = new ArrayList<>();
        if (usesHashtags) {
            // The prompt is lowercased before splitting, so the tags come out lowercase. For
            // example, "Cloud security tips for startups" gives #cloud, #security, #tips and
            // #startups; "for" is dropped because it is only 3 characters.
            String[] words = prompt.toLowerCase().split("\\s+");
            for (String word : words) {
                String tagWord = word.replaceAll("[^a-zA-Z0-9]", "");
                if (tagWord.length() > 3 && !isCommonWord(tagWord)) {
                    // Punctuation is stripped before the length and common-word checks, so
                    // "ai!!" is skipped as 2 characters.
                    hashtags.add("#" + tagWord);
                    // At most five tags are kept, taken in word order.
                    if (hashtags.size() >= 5) break;
                }
            }
        }

        // Detect tone from style knowledge
        String tone = "neutral";
        // Unlike the flag loop, the first tone fact wins, because the loop breaks on it.
        for (KnowledgeFact fact : styleKnowledge) {
            if ("tone".equals(fact.key())) {
                tone = fact.value();
                break;
            }
        }

        List<String> suggestedPlatforms = inferPlatforms(platformInsights);

        return new GeneratedContent(
                content.toString(),
                suggestedPlatforms,
                null, // No timing suggestion without LLM
                hashtags,
                tone,
                0 // No engagement estimate without data
        );
    }

    /**
     * Maps insight keys to known platform names by case-insensitive substring match. One key can
     * yield several names, and the LinkedHashSet removes duplicates while keeping first-seen
     * order.
     */
    private List<String> inferPlatforms(List<KnowledgeFact> platformInsights) {
        if (platformInsights == null || platformInsights.isEmpty()) {
            return List.of("general");
        }

        java.util.Set<String> platforms = new java.util.LinkedHashSet<>();
        for (KnowledgeFact fact : platformInsights) {
            String key = fact.key().toLowerCase();
            if (key.contains("twitter") || key.contains("x.com")) platforms.add("twitter");
            if (key.contains("linkedin")) platforms.add("linkedin");
            if (key.contains("facebook")) platforms.add("facebook");
            if (key.contains("instagram")) platforms.add("instagram");
            if (key.contains("youtube")) platforms.add("youtube");
            if (key.contains("tiktok")) platforms.add("tiktok");
            // A raw key is kept only while nothing has been collected yet. So ["engagement_rate",
            // "linkedin_peak"] gives [engagement_rate, linkedin], but ["linkedin_peak",
            // "engagement_rate"] gives [linkedin].
            if (platforms.isEmpty()) {
                platforms.add(fact.key());
            }
        }
        return platforms.isEmpty() ? List.of("general") : new ArrayList<>(platforms);
    }

    /**
     * Uses double-checked locking, so at most one engine is built and shared across threads.
     */
    private LlmReasoningEngine getOrCreateEngine() {
        if (llmEngine != null) return llmEngine;
        synchronized (this) {
            // The re-check under the lock stops a second thread, which waited on the lock, from
            // building another engine.
            if (llmEngine != null) return llmEngine;

            String provider = config.getLlmProvider();
            // The null return is not cached. Each later call takes the lock, re-reads the config
            // and logs this message again.
            if (provider == null || provider.isBlank()
                    || "echo".equalsIgnoreCase(provider)) {
                log.info("No LLM provider configured for content generation. "
                        + "Using template fallback.");
                return null;
            }

            String apiKey = config.getLlmApiKey();
            String model = config.getLlmModel();
            if (model == null || model.isBlank()) {
                // A blank or missing model name falls back to gpt-4.
                model = "gpt-4";
            }

            // The client uses a 120-second timeout; the API key is passed through unchecked, even
            // when null.
            LlmClient client = new HttpLlmClient(provider, apiKey, null, Duration.ofSeconds(120));
            // The field is assigned only after the engine is fully constructed, so fast-path
            // readers never see a half-built object.
            llmEngine = new LlmReasoningEngine(client, model, 0.7, 4096);
            log.info("ContentGenerator LLM engine initialized (provider: {}, model: {})",
                    provider, model);
            return llmEngine;
        }
    }

    /**
     * An exact-match lookup against lowercase words; callers pass already lowercased,
     * punctuation-stripped words. The set is rebuilt on every call.
     */
    private boolean isCommonWord(String word) {
        return java.util.Set.of("the", "and", "for", "that", "this", "with", "from",
                "about", "your", "have", "will", "been", "what", "when", "where",
                "which", "they", "their", "there", "would", "could", "should",
                "these", "those", "into", "some", "more", "than", "then", "also",
                "just", "like", "very", "much", "each", "every", "most", "such",
                "only", "over", "after", "before").contains(word);
    }
}
