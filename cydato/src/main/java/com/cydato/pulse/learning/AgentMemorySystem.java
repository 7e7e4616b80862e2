/*
 * Keeps in-memory learning state for agents and users and turns it into labelled text blocks meant
 * for an agent's prompt. Four concurrent maps hold shared facts, per-agent styles, per-user
 * profiles and prompt-evolution records. Style learning and prompt evolution read corrections and
 * acceptance rates from the single owned FeedbackLoop. Writer methods fill the maps, reader
 * methods render them, and buildFullContext joins the readers' output. learnStyleFromCorrections
 * must run before getStyleInstructions or evolvePrompt can use a style for an agent, and all state
 * lasts only as long as the instance.
 */
package com.cydato.pulse.learning;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AgentMemorySystem {

    private static final Logger log = LoggerFactory.getLogger(AgentMemorySystem.class);

    /**
     * Style learning, prompt evolution and buildFullContext all read from this one loop, and
     * getFeedbackLoop hands out the same instance so that feedback recorded by callers reaches
     * them.
     */
    private final FeedbackLoop feedbackLoop = new FeedbackLoop();

    public FeedbackLoop getFeedbackLoop() { return feedbackLoop; }

    // ═══ MÉMOIRE PARTAGÉE ═════════════════════════════════════════════

    /** Connaissances globales accessibles par tous les agents */
    private final Map<String, SharedFact> sharedKnowledge = new ConcurrentHashMap<>();

    /**
     * Immutable, so use counts are raised by replacing the whole record in the map rather than by
     * mutating it.
     */
    public record SharedFact(
            String key, String value, String sourceAgentId,
            Instant learnedAt, int useCount, double confidence) {}

    /** Partage un fait entre tous les agents (domain knowledge globale) */
    public void shareKnowledge(String agentId, String key, String value, double confidence) {
        // Ne pas écraser un fait avec une confiance plus haute
        SharedFact existing = sharedKnowledge.get(key);
        // Equal confidence still overwrites: with 0.8 stored, a new 0.8 replaces it but a new 0.7
        // is dropped. Replacing resets useCount to 0 and learnedAt to now.
        if (existing != null && existing.confidence() > confidence) return;

        sharedKnowledge.put(key, new SharedFact(key, value, agentId, Instant.now(), 0, confidence));
        log.debug("Knowledge shared: agent={}, {}={} (confidence={})", agentId, key, value, confidence);
    }

    /** Récupère les faits partagés pertinents (injectés dans le system prompt) */
    public String getSharedKnowledgeContext(String query) {
        // Returns null instead of a header-only block when there are no facts. The query must be
        // non-null because it is lowercased next.
        if (sharedKnowledge.isEmpty()) return null;

        String queryLower = query.toLowerCase();
        StringBuilder context = new StringBuilder("[Shared Knowledge — facts learned by other agents]\n");
        int matched = 0;

        for (SharedFact fact : sharedKnowledge.values()) {
            // A fact matches when the lowercased query contains its key with dots turned into
            // spaces, or the first space-separated word of its value. Key "client.billing" matches
            // "show client billing terms", and a value starting "Net" matches any query containing
            // "net" as a substring.
            if (queryLower.contains(fact.key().toLowerCase().replace(".", " ")) ||
                    queryLower.contains(fact.value().toLowerCase().split(" ")[0])) {
                context.append(String.format("- %s: %s (learned by %s, confidence=%.0f%%)\n",
                        fact.key(), fact.value(), fact.sourceAgentId(), fact.confidence() * 100));
                // The three-argument replace only succeeds if the map still holds this exact
                // record, so a concurrent overwrite keeps its value and this increment is dropped.
                // ConcurrentHashMap allows this update while its values are being iterated.
                sharedKnowledge.replace(fact.key(), fact, new SharedFact(
                        fact.key(), fact.value(), fact.sourceAgentId(), fact.learnedAt(),
                        fact.useCount() + 1, fact.confidence()));
                matched++;
            }
        }

        // With no match, up to ten facts with the highest useCount are listed without attribution.
        // Since the map was non-empty at the check above, matched becomes positive, e.g. 25 facts
        // give 10 lines and 3 facts give 3.
        if (matched == 0) {
            // Injecter les faits les plus utilisés comme fallback
            sharedKnowledge.values().stream()
                    .sorted(Comparator.comparingInt(SharedFact::useCount).reversed())
                    .limit(10)
                    .forEach(f -> context.append(String.format("- %s: %s\n", f.key(), f.value())));
            matched = Math.min(10, sharedKnowledge.size());
        }

        return matched > 0 ? context.toString() : null;
    }

    // ═══ AGENTS ADAPTATIFS (STYLE APPRIS) ═════════════════════════════

    private final Map<String, AgentStyle> agentStyles = new ConcurrentHashMap<>();

    /**
     * A null tone or format means no preference was detected, and preferredLength is the mean word
     * count of corrected outputs.
     */
    public record AgentStyle(
            String agentId,
            String preferredTone,
            String preferredFormat,
            int preferredLength,
            List<String> avoidPatterns,
            Instant lastUpdated) {}

    /** Apprend le style préféré de l'utilisateur pour un agent */
    public void learnStyleFromCorrections(String agentId) {
        List<FeedbackLoop.Correction> corrections = feedbackLoop.getCorrections(agentId);
        // Below three corrections nothing is learned and any style stored earlier stays in place.
        if (corrections.size() < 3) return;

        String tone = detectPreferredTone(corrections);
        String format = detectPreferredFormat(corrections);
        int len = detectPreferredLength(corrections);
        List<String> avoids = detectAvoidPatterns(corrections);

        AgentStyle style = new AgentStyle(agentId, tone, format, len, avoids, Instant.now());
        // The previous style is replaced whole, since every field is recomputed from the full
        // current correction list.
        agentStyles.put(agentId, style);
        log.info("Style learned for agent {}: tone={}, format={}, length=~{} words, avoid={}",
                agentId, tone, format, len, avoids);
    }

    /** Récupère les instructions de style pour l'agent */
    public String getStyleInstructions(String agentId) {
        AgentStyle style = agentStyles.get(agentId);
        if (style == null) return null;

        StringBuilder sb = new StringBuilder("[User Style Preferences — adapt your output]\n");
        if (style.preferredTone() != null) sb.append("- Tone: ").append(style.preferredTone()).append("\n");
        if (style.preferredFormat() != null) sb.append("- Format: ").append(style.preferredFormat()).append("\n");
        // A length of 0 is left out of the instructions.
        if (style.preferredLength() > 0) sb.append("- Length: approximately ").append(style.preferredLength()).append(" words\n");
        if (style.avoidPatterns() != null && !style.avoidPatterns().isEmpty()) {
            sb.append("- AVOID these phrases/patterns: ").append(String.join(", ", style.avoidPatterns())).append("\n");
        }
        // When every field is empty, only the header line is returned.
        return sb.toString();
    }

    // ═══ MÉMOIRE UTILISATEUR ══════════════════════════════════════════

    private final Map<String, UserProfile> userProfiles = new ConcurrentHashMap<>();

    /**
     * The maps and the decision list are mutable and carried over unchanged when the record is
     * rebuilt, so only lastInteraction changes between versions of a profile.
     */
    public record UserProfile(
            String userId,
            Map<String, String> identity,     // {"role": "CEO", "language": "fr"}
            Map<String, String> preferences,  // {"communication": "direct", "meeting_time": "morning"}
            Map<String, String> relationships, // {"client X": "key contact", "supplier Y": "cheapest"}
            Map<String, String> habits,       // {"morning_routine": "check calendar + reply emails"}
            Map<String, Integer> topicFrequency, // {"java": 150, "react": 80, "config": 200}
            List<String> recentDecisions,     // last 50 decisions with context
            Instant lastInteraction) {

        /**
         * Concurrent collections let concurrent callers update a profile's maps and list in place
         * without extra locking.
         */
        public static UserProfile empty(String userId) {
            return new UserProfile(userId,
                    new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
                    new ConcurrentHashMap<>(), new ConcurrentHashMap<>(),
                    new ConcurrentHashMap<>(), new CopyOnWriteArrayList<>(), Instant.now());
        }
    }

    /** Met à jour le profil utilisateur depuis une interaction */
    public void learnFromInteraction(String userId, String agentId, String input, String output, String topic) {
        // First contact with a user creates an empty profile. A null topic is counted under
        // "general".
        UserProfile profile = userProfiles.computeIfAbsent(userId, UserProfile::empty);

        // Topic frequency
        profile.topicFrequency().merge(topic != null ? topic : "general", 1, Integer::sum);

        // Habit: count interactions per hour of day
        int hour = LocalTime.now().getHour();
        // The hour comes from the system default time zone, e.g. 14:37 gives "active_hour_14".
        String hourKey = "active_hour_" + hour;
        // The habits map stores strings, so counts are kept as decimal text and merge parses and
        // adds, turning "3" into "4". A non-numeric value already under such a key would throw
        // NumberFormatException.
        profile.habits().merge(hourKey, "1", (old, v) -> String.valueOf(Integer.parseInt(old) + 1));

        // Recent decisions
        String decision = agentId + ": " + (output != null ? truncate(output, 100) : "");
        // Each entry holds the agent id and up to 100 characters of output plus "..." when cut.
        // The loop below drops the oldest entries so that at most 50 remain.
        profile.recentDecisions().add(decision);
        while (profile.recentDecisions().size() > 50) profile.recentDecisions().remove(0);

        // Detect relationships (simple pattern matching)
        extractRelationships(profile, input);

        // Records are immutable, so a new one is stored only to refresh lastInteraction. The
        // updates above were already made through the shared collections.
        userProfiles.put(userId, new UserProfile(
                userId, profile.identity(), profile.preferences(), profile.relationships(),
                profile.habits(), profile.topicFrequency(), profile.recentDecisions(), Instant.now()));
    }

    /** Récupère le contexte utilisateur pour injection dans le prompt */
    public String getUserContext(String userId) {
        UserProfile profile = userProfiles.get(userId);
        // Unknown users get null, while a known user always gets at least the header line.
        if (profile == null) return null;

        StringBuilder sb = new StringBuilder("[User Profile — personalize your response]\n");

        if (!profile.identity().isEmpty()) {
            // Maps are printed through their toString, e.g. "Identity: {role=CEO}".
            sb.append("Identity: ").append(profile.identity()).append("\n");
        }
        if (!profile.preferences().isEmpty()) {
            sb.append("Preferences: ").append(profile.preferences()).append("\n");
        }
        if (!profile.relationships().isEmpty()) {
            sb.append("Known contacts: ").append(profile.relationships()).append("\n");
        }

        // Top topics
        profile.topicFrequency().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .forEach(e -> sb.append("Frequent topic: ").append(e.getKey()).append(" (").append(e.getValue()).append("x)\n"));

        // Active hours
        String peakHour = profile.habits().entrySet().stream()
                .filter(e -> e.getKey().startsWith("active_hour_"))
                .max(Comparator.comparingInt(e -> Integer.parseInt(e.getValue())))
                .map(e -> e.getKey().replace("active_hour_", "") + "h")
                .orElse(null);
        // Up to five topics are listed by descending count. The peak hour is the active_hour_ key
        // with the largest parsed count, so "active_hour_9" becomes "9h", and the line is omitted
        // when there are no such keys.
        if (peakHour != null) sb.append("Most active at: ").append(peakHour).append("\n");

        return sb.toString();
    }

    /** Apprend une identité/préférence utilisateur explicitement */
    public void setUserIdentity(String userId, String key, String value) {
        // The profile is created if absent and the key is overwritten. lastInteraction is not
        // refreshed here.
        userProfiles.computeIfAbsent(userId, UserProfile::empty).identity().put(key, value);
    }

    public void setUserPreference(String userId, String key, String value) {
        userProfiles.computeIfAbsent(userId, UserProfile::empty).preferences().put(key, value);
    }

    // ═══ AUTONOMOUS PROMPT EVOLUTION ═════════════════════════════════

    private final Map<String, PromptEvolution> promptEvolutions = new ConcurrentHashMap<>();

    /**
     * originalPrompt is the prompt given at the first evolution. acceptanceRateBefore is copied
     * from the previous record's acceptanceRateAfter, so consecutive records chain together.
     */
    public record PromptEvolution(
            String agentId,
            String originalPrompt,
            String currentPrompt,
            List<String> appliedAdjustments,
            double acceptanceRateBefore,
            double acceptanceRateAfter,
            int evolutionCount) {}

    /** Évolue automatiquement le prompt d'un agent basé sur les feedbacks */
    public String evolvePrompt(String agentId, String currentPrompt) {
        double acceptanceRate = feedbackLoop.getAcceptanceRate(agentId);
        // At 0.85 or above the prompt comes back untouched and no evolution record is written.
        if (acceptanceRate >= 0.85) return currentPrompt; // Assez bon, pas besoin d'évoluer

        List<String> adjustments = new ArrayList<>();

        // 1. Style adaptation
        AgentStyle style = agentStyles.get(agentId);
        if (style != null) {
            // Only "formal", "casual" and "bullet_points" produce adjustments, and these are the
            // only values the detect methods below return.
            if ("formal".equals(style.preferredTone())) {
                adjustments.add("Use a formal, professional tone.");
            } else if ("casual".equals(style.preferredTone())) {
                adjustments.add("Use a casual, friendly tone.");
            }
            if ("bullet_points".equals(style.preferredFormat())) {
                adjustments.add("Structure your response with bullet points.");
            }
            if (style.avoidPatterns() != null) {
                for (String avoid : style.avoidPatterns()) {
                    adjustments.add("NEVER use the phrase: \"" + avoid + "\"");
                }
            }
        }

        // 2. Corrections accumulées
        List<FeedbackLoop.Correction> topErrors = feedbackLoop.getCorrections(agentId).stream()
                .sorted(Comparator.comparingInt(FeedbackLoop.Correction::occurrences).reversed())
                .limit(5)
                .toList();

        // The five corrections with the most occurrences each become one rule, e.g. input pattern
        // "refund" gives "When the input contains 'refund', respond with '…' (not '…')."
        for (FeedbackLoop.Correction c : topErrors) {
            adjustments.add("When the input contains '" + c.inputPattern() +
                    "', respond with '" + c.correctOutput() +
                    "' (not '" + c.wrongOutput() + "').");
        }

        // With no stored style and no corrections, the prompt is returned unchanged and nothing is
        // recorded.
        if (adjustments.isEmpty()) return currentPrompt;

        // The block is appended to whatever prompt is passed in, so passing back an already
        // evolved prompt adds a second block after the first.
        String evolved = currentPrompt + "\n\n[Auto-learned adjustments based on user feedback]\n" +
                String.join("\n", adjustments);

        PromptEvolution prev = promptEvolutions.get(agentId);
        // On the first evolution the count is 1 and the original is this call's prompt. Later
        // calls add one to the count and keep the first original.
        int count = (prev != null) ? prev.evolutionCount() + 1 : 1;
        String original = (prev != null) ? prev.originalPrompt() : currentPrompt;

        // Rates chain: a first call at 0.60 records before 0.60 and after 0.60, then a call at
        // 0.70 records before 0.60 and after 0.70.
        promptEvolutions.put(agentId, new PromptEvolution(
                agentId, original, evolved, adjustments,
                (prev != null) ? prev.acceptanceRateAfter() : acceptanceRate,
                acceptanceRate, count));

        log.info("Prompt evolved for agent {}: {} adjustments (acceptance {}% → target 85%)",
                agentId, adjustments.size(), String.format("%.0f", acceptanceRate * 100));

        return evolved;
    }

    /** Récupère l'évolution du prompt pour un agent */
    public Optional<PromptEvolution> getPromptEvolution(String agentId) {
        // Empty until evolvePrompt has actually changed a prompt for this agent.
        return Optional.ofNullable(promptEvolutions.get(agentId));
    }

    // ═══ CONTEXTE COMPLET POUR INJECTION ═════════════════════════════

    /** Construit le bloc de contexte complet à injecter dans le prompt d'un agent */
    public String buildFullContext(String agentId, String userId, String input) {
        // Sections go in this order: corrections, shared knowledge, style, user profile. Building
        // the context also raises use counts on matched shared facts, and input must be non-null.
        StringBuilder context = new StringBuilder();

        // Corrections de l'agent
        String corrections = feedbackLoop.buildCorrectionContext(agentId, input);
        if (corrections != null) context.append(corrections).append("\n");

        // Connaissances partagées
        String knowledge = getSharedKnowledgeContext(input);
        if (knowledge != null) context.append(knowledge).append("\n");

        // Style appris
        String style = getStyleInstructions(agentId);
        if (style != null) context.append(style).append("\n");

        // Profil utilisateur
        String userCtx = getUserContext(userId);
        if (userCtx != null) context.append(userCtx).append("\n");

        // Null when none of the four sources produced anything.
        return context.isEmpty() ? null : context.toString();
    }

    /** Métriques globales du système de mémoire */
    public Map<String, Object> getMetrics() {
        // LinkedHashMap keeps the keys in insertion order, so metrics print in a stable order. The
        // values are sizes at the moment of the call.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("totalCorrections", feedbackLoop.getTotalCorrections());
        m.put("sharedFacts", sharedKnowledge.size());
        m.put("adaptedAgents", agentStyles.size());
        m.put("userProfiles", userProfiles.size());
        m.put("evolvedPrompts", promptEvolutions.size());
        return m;
    }

    // ═══ UTILS ═══════════════════════════════════════════════════════

    private void extractRelationships(UserProfile profile, String input) {
        String lower = input.toLowerCase();
        // Each pair maps a trigger word, including its trailing space, to the relationship label
        // stored for the name after it.
        String[][] patterns = {
            {"client ", "client"}, {"fournisseur ", "supplier"},
            {"collègue ", "colleague"}, {"ami ", "friend"},
            {"patron ", "boss"}, {"colleague ", "colleague"},
            {"customer ", "customer"}, {"partner ", "partner"}
        };
        for (String[] p : patterns) {
            // Only the first occurrence of each trigger is checked.
            int idx = lower.indexOf(p[0]);
            if (idx >= 0) {
                String after = input.substring(idx + p[0].length()).trim();
                // The name is the first token after the trigger, cut at whitespace or punctuation,
                // so "Call client Nova, today" yields "Nova".
                String name = after.split("[\\s,.!?]")[0];
                // One-letter names are skipped, and putIfAbsent keeps the first label seen for a
                // name stored in lowercase.
                if (name.length() > 1) {
                    profile.relationships().putIfAbsent(name.toLowerCase(), p[1]);
                }
            }
        }
    }

    /**
     * Marker counts are compared, and one correction can count toward both sides. A tie, including
     * zero against zero, gives null.
     */
    private String detectPreferredTone(List<FeedbackLoop.Correction> corrections) {
        long formal = corrections.stream().filter(c -> c.correctOutput().contains("Monsieur") ||
                c.correctOutput().contains("Cordialement") || c.correctOutput().contains("Dear")).count();
        long casual = corrections.stream().filter(c -> c.correctOutput().contains("!") ||
                c.correctOutput().contains("Salut") || c.correctOutput().contains("Hey")).count();
        if (formal > casual) return "formal";
        if (casual > formal) return "casual";
        return null;
    }

    private String detectPreferredFormat(List<FeedbackLoop.Correction> corrections) {
        long bullets = corrections.stream().filter(c -> c.correctOutput().contains("- ") ||
                c.correctOutput().contains("• ")).count();
        // Integer division sets the bar, so with 7 corrections 3 must contain bullets, and with 3
        // corrections 2 must.
        if (bullets > corrections.size() / 3) return "bullet_points";
        return null;
    }

    private int detectPreferredLength(List<FeedbackLoop.Correction> corrections) {
        // Averages word counts and truncates the result, e.g. 10, 15 and 20 words give 15. An
        // empty list gives 0.
        return (int) corrections.stream()
                .mapToInt(c -> c.correctOutput().split("\\s+").length)
                .average().orElse(0);
    }

    private List<String> detectAvoidPatterns(List<FeedbackLoop.Correction> corrections) {
        // Keeps wrong outputs with at least two occurrences, cut to 50 characters, without
        // duplicates, and at most five, in list order.
        return corrections.stream()
                .filter(c -> c.occurrences() >= 2)
                .map(c -> c.wrongOutput().length() > 50 ? c.wrongOutput().substring(0, 50) : c.wrongOutput())
                .distinct()
                .limit(5)
                .toList();
    }

    private static String truncate(String s, int max) {
        // Null becomes an empty string, and longer text gets its first max characters plus "...",
        // up to max + 3 characters in all.
        return s != null && s.length() > max ? s.substring(0, max) + "..." : (s != null ? s : "");
    }
}
