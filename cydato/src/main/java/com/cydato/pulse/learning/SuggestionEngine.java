/*
 * Builds a ranked list of suggestions for one agent from what the knowledge store holds about it:
 * detected patterns, stored knowledge facts and feedback statistics. generateSuggestions reads all
 * three, turns qualifying patterns into timing, content, trend and correlation suggestions, adds
 * fact-based suggestions and anomaly alerts, rescales every score by the feedback acceptance rate,
 * collapses duplicates and sorts by score. feedback writes an accept or reject verdict back to the
 * same store, so the next generateSuggestions call sees the updated statistics. Each suggestion
 * gets a fresh random UUID and the current time, so ids differ between calls even for identical
 * input.
 */
package com.cydato.pulse.learning;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore.DetectedPattern;
import com.cydato.pulse.persistence.stores.KnowledgeStore.FeedbackStats;
import com.cydato.pulse.persistence.stores.KnowledgeStore.KnowledgeFact;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the store reference, so one instance can serve any number of agents.
 */
public class SuggestionEngine {
   private static final Logger log = LoggerFactory.getLogger(SuggestionEngine.class);
   /**
    * Shared by every instance; only used to read pattern data JSON into plain maps.
    */
   private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   private final KnowledgeStore knowledgeStore;
   /**
    * Both thresholds must hold for a pattern to become a regular suggestion: a pattern with
    * confidence 0.9 but only one occurrence is skipped.
    */
   private static final double MIN_PATTERN_CONFIDENCE = 0.5;
   private static final int MIN_PATTERN_OCCURRENCES = 2;

   public SuggestionEngine(KnowledgeStore knowledgeStore) {
      this.knowledgeStore = Objects.requireNonNull(knowledgeStore, "knowledgeStore");
   }

   /**
    * Order matters: scores are adjusted before deduplication, so duplicates are compared on
    * adjusted scores, and sorting comes last so the result is highest score first.
    */
   public List<Suggestion> generateSuggestions(String agentId) {
      Objects.requireNonNull(agentId, "agentId");
      List<DetectedPattern> patterns = knowledgeStore.getPatterns(agentId);
      List<KnowledgeFact> allKnowledge = knowledgeStore.getKnowledge(agentId, null);
      FeedbackStats feedbackStats = knowledgeStore.getFeedbackStats(agentId);
      List<Suggestion> suggestions = new ArrayList<>();

      // Anomaly patterns can pass these thresholds too, but createSuggestionFromPattern returns
      // null for them, so they only enter through the later anomaly loop.
      for(DetectedPattern pattern : patterns) {
         if (pattern.confidence() >= MIN_PATTERN_CONFIDENCE && pattern.occurrences() >= MIN_PATTERN_OCCURRENCES) {
            Suggestion suggestion = this.createSuggestionFromPattern(agentId, pattern);
            if (suggestion != null) {
               suggestions.add(suggestion);
            }
         }
      }

      suggestions.addAll(this.createSuggestionsFromKnowledge(agentId, allKnowledge));

      // Anomalies use their own bar of confidence 0.6 with no occurrence minimum, so a
      // single-occurrence anomaly still yields an alert.
      for(DetectedPattern pattern : patterns) {
         if ("anomaly".equals(pattern.patternType()) && pattern.confidence() >= 0.6) {
            Suggestion alert = this.createAlertFromAnomaly(agentId, pattern);
            if (alert != null) {
               suggestions.add(alert);
            }
         }
      }

      this.adjustScoresFromFeedback(suggestions, feedbackStats);
      suggestions = this.deduplicateSuggestions(suggestions);
      // ArrayList sorting is stable, so suggestions with equal scores keep the order in which they
      // were added.
      suggestions.sort(Comparator.comparingDouble(Suggestion::score).reversed());
      return suggestions;
   }

   /**
    * The text is passed on unchecked and may be null; only the two ids are required.
    */
   public void feedback(String agentId, String suggestionId, boolean accepted, String feedbackText) {
      Objects.requireNonNull(agentId, "agentId");
      Objects.requireNonNull(suggestionId, "suggestionId");
      this.knowledgeStore.recordFeedback(agentId, suggestionId, accepted, feedbackText);
      log.info("Feedback recorded for agent {} suggestion {}: accepted={}", agentId, suggestionId, accepted);
   }

   /**
    * Maps the four known pattern types to their builders; any other type, including "anomaly",
    * yields null, which the caller drops.
    */
   private Suggestion createSuggestionFromPattern(String agentId, DetectedPattern pattern) {
      Suggestion suggestion;
      switch(pattern.patternType()) {
         case "temporal":
            suggestion = this.createTimingSuggestion(agentId, pattern);
            break;
         case "frequency":
            suggestion = this.createFrequencySuggestion(agentId, pattern);
            break;
         case "trend":
            suggestion = this.createTrendSuggestion(agentId, pattern);
            break;
         case "correlation":
            suggestion = this.createCorrelationSuggestion(agentId, pattern);
            break;
         default:
            suggestion = null;
      }

      return suggestion;
   }

   /**
    * The score is confidence times 0.9, so a pattern with confidence 0.8 scores 0.72 before
    * feedback adjustment.
    */
   private Suggestion createTimingSuggestion(String agentId, DetectedPattern pattern) {
      Map<String, Object> patternData = this.parsePatternData(pattern.data());
      String type = "timing";
      String actionType = "schedule";
      Map<String, Object> actionData = new LinkedHashMap<>();
      String title;
      String description;
      // peakHour is checked first, so if the data holds both keys the hour wins and peakDay is
      // ignored.
      if (patternData.containsKey("peakHour")) {
         // A peak hour of 9 renders as "09:00" through the %02d format.
         int peakHour = ((Number)patternData.get("peakHour")).intValue();
         title = String.format("Optimal posting time: %02d:00", peakHour);
         description = String.format("Your audience is most active around %02d:00. Schedule your next content for this time to maximize engagement.", peakHour);
         actionData.put("suggestedHour", peakHour);
         actionData.put("action", "schedule");
      } else if (patternData.containsKey("peakDay")) {
         String peakDay = String.valueOf(patternData.get("peakDay"));
         title = "Best day to publish: " + peakDay;
         description = String.format("Your content performs best on %s. Consider scheduling important posts for this day.", peakDay);
         actionData.put("suggestedDay", peakDay);
         actionData.put("action", "schedule");
      } else {
         // Without either key the action data stays empty, although the action type is still
         // "schedule".
         title = "Timing insight: " + this.truncate(pattern.description(), 60);
         description = pattern.description();
      }

      return new Suggestion(UUID.randomUUID().toString(), agentId, type, title, description, actionType, actionData, pattern.confidence() * 0.9, "Based on analysis of " + pattern.occurrences() + " events: " + pattern.description(), Instant.now().toString());
   }

   /**
    * A missing eventsPerWeek counts as 0.0 and so lands in the "publish more" branch; 0.5 gives
    * the same branch, 20 gives "reduce", and 1 through 14 inclusive count as a steady pace.
    */
   private Suggestion createFrequencySuggestion(String agentId, DetectedPattern pattern) {
      Map<String, Object> patternData = this.parsePatternData(pattern.data());
      String type = "content";
      String actionType = "modify";
      double eventsPerWeek = patternData.containsKey("eventsPerWeek") ? ((Number)patternData.get("eventsPerWeek")).doubleValue() : 0.0;
      String title;
      String description;
      if (eventsPerWeek < 1.0) {
         title = "Consider publishing more frequently";
         description = String.format("You currently average %.1f posts per week. Publishing 2-3 times per week can significantly increase engagement.", eventsPerWeek);
      } else if (eventsPerWeek > 14.0) {
         title = "Consider reducing posting frequency";
         description = String.format("You average %.0f posts per week. Over-posting can reduce per-post engagement. Consider consolidating.", eventsPerWeek);
      } else {
         title = String.format("Current pace: %.1f posts/week", eventsPerWeek);
         description = "Your posting frequency is consistent. " + pattern.description();
      }

      return new Suggestion(UUID.randomUUID().toString(), agentId, type, title, description, actionType, Map.of("currentFrequency", eventsPerWeek), pattern.confidence() * 0.8, "Based on frequency analysis: " + pattern.description(), Instant.now().toString());
   }

   /**
    * Any direction other than "increasing", including the "unknown" default, takes the downward
    * branch; scores are confidence times 0.85.
    */
   private Suggestion createTrendSuggestion(String agentId, DetectedPattern pattern) {
      Map<String, Object> patternData = this.parsePatternData(pattern.data());
      String direction = patternData.containsKey("direction") ? String.valueOf(patternData.get("direction")) : "unknown";
      String metric = patternData.containsKey("metric") ? String.valueOf(patternData.get("metric")) : "metric";
      double changePercent = patternData.containsKey("changePercent") ? ((Number)patternData.get("changePercent")).doubleValue() : 0.0;
      String type;
      String title;
      String description;
      String actionType;
      if ("increasing".equals(direction)) {
         type = "optimization";
         title = String.format("%s is trending up (+%.1f%%)", metric, changePercent);
         description = String.format("Your %s has been increasing at %.1f%% per hour. Keep up what you're doing and analyze what's driving this growth.", metric, changePercent);
         actionType = "alert";
      } else {
         type = "alert";
         title = String.format("%s is trending down (%.1f%%)", metric, changePercent);
         // The title shows the signed value and the description the absolute one, so -12.5 reads
         // "(-12.5%)" in the title and "12.5%" in the text.
         description = String.format("Your %s has been decreasing at %.1f%% per hour. Review recent changes and consider adjustments.", metric, Math.abs(changePercent));
         actionType = "alert";
      }

      return new Suggestion(UUID.randomUUID().toString(), agentId, type, title, description, actionType, Map.of("metric", metric, "direction", direction, "changePercent", changePercent), pattern.confidence() * 0.85, "Trend detected from " + pattern.occurrences() + " data points: " + pattern.description(), Instant.now().toString());
   }

   /**
    * Uses only the pattern's description and counts, not its data map; score is confidence times
    * 0.8.
    */
   private Suggestion createCorrelationSuggestion(String agentId, DetectedPattern pattern) {
      return new Suggestion(UUID.randomUUID().toString(), agentId, "optimization", "Correlation found: " + this.truncate(pattern.description(), 60), pattern.description() + " Consider leveraging this correlation in your content strategy.", "modify", Map.of("correlation", pattern.description()), pattern.confidence() * 0.8, "Correlation detected over " + pattern.occurrences() + " observations", Instant.now().toString());
   }

   /**
    * Keeps the raw pattern data string in the action data instead of parsing it; score is
    * confidence times 0.9.
    */
   private Suggestion createAlertFromAnomaly(String agentId, DetectedPattern pattern) {
      return new Suggestion(UUID.randomUUID().toString(), agentId, "alert", "Anomaly detected: " + this.truncate(pattern.description(), 60), pattern.description() + " This may require your attention.", "alert", Map.of("anomalyType", pattern.patternType(), "details", pattern.data()), pattern.confidence() * 0.9, "Anomaly detected at " + pattern.lastSeen(), Instant.now().toString());
   }

   /**
    * Groups facts by category, keeping first-seen order, then builds at most one audience
    * suggestion, at most one style suggestion and one suggestion per qualifying platform fact.
    */
   private List<Suggestion> createSuggestionsFromKnowledge(String agentId, List<KnowledgeFact> facts) {
      List<Suggestion> suggestions = new ArrayList<>();
      Map<String, List<KnowledgeFact>> byCategory = new LinkedHashMap<>();

      for(KnowledgeFact fact : facts) {
         byCategory.computeIfAbsent(fact.category(), (k) -> new ArrayList<>()).add(fact);
      }

      List<KnowledgeFact> audienceFacts = byCategory.getOrDefault("audience", List.of());
      // A single audience fact is not enough; at least two are needed, and each value is cut to 30
      // characters.
      if (audienceFacts.size() >= 2) {
         StringBuilder audienceDesc = new StringBuilder("Audience insights available: ");

         for(KnowledgeFact fact : audienceFacts) {
            audienceDesc.append(fact.key()).append("=").append(this.truncate(fact.value(), 30)).append(", ");
         }

         // The regex strips the trailing ", " left by the loop; the score is a fixed 0.7 rather
         // than derived from fact confidence.
         suggestions.add(new Suggestion(UUID.randomUUID().toString(), agentId, "audience", "Audience profile updated", audienceDesc.toString().replaceAll(", $", "") + ". Use these insights to tailor your content.", "modify", Map.of("factsCount", audienceFacts.size()), 0.7, "Based on " + audienceFacts.size() + " audience data points", Instant.now().toString()));
      }

      List<KnowledgeFact> styleFacts = byCategory.getOrDefault("content_style", List.of());
      if (!styleFacts.isEmpty()) {
         StringBuilder styleDesc = new StringBuilder("Your content style: ");

         for(KnowledgeFact fact : styleFacts) {
            styleDesc.append(fact.key()).append("=").append(fact.value()).append(", ");
         }

         // Style values are not truncated, unlike audience values; the fixed score of 0.65 places
         // it just below the audience suggestion.
         suggestions.add(new Suggestion(UUID.randomUUID().toString(), agentId, "content", "Content style profile available", styleDesc.toString().replaceAll(", $", "") + ". The content generator will use this to match your style.", "modify", Map.of("styleAttributes", styleFacts.size()), 0.65, "Based on analysis of " + styleFacts.size() + " content attributes", Instant.now().toString()));
      }

      List<KnowledgeFact> platformFacts = byCategory.getOrDefault("platform_insight", List.of());
      if (!platformFacts.isEmpty()) {
         for(KnowledgeFact fact : platformFacts) {
            // Each platform fact of confidence 0.7 or more becomes its own suggestion scored at
            // confidence times 0.75, so 0.8 gives 0.6.
            if (fact.confidence() >= 0.7) {
               suggestions.add(new Suggestion(UUID.randomUUID().toString(), agentId, "optimization", "Platform insight: " + fact.key(), fact.key() + ": " + fact.value(), "modify", Map.of("platform", fact.key(), "insight", fact.value()), fact.confidence() * 0.75, "Observed from platform data", Instant.now().toString()));
            }
         }
      }

      return suggestions;
   }

   /**
    * Replaces list entries in place with rebuilt suggestions, since only the score changes.
    */
   private void adjustScoresFromFeedback(List<Suggestion> suggestions, FeedbackStats stats) {
      // With fewer than three feedback entries the scores are left untouched.
      if (stats.totalFeedback() >= 3L) {
         double acceptanceRate = stats.acceptanceRate();
         // Scales scores between 0.5x (nothing accepted) and 1.5x (everything accepted)
         double multiplier = 0.5 + acceptanceRate;

         for(int i = 0; i < suggestions.size(); ++i) {
            Suggestion s = suggestions.get(i);
            // Capped at 1.0: a 0.72 score with an acceptance rate of 0.9 gives 0.72 times 1.4,
            // about 1.008, stored as 1.0.
            double adjustedScore = Math.min(1.0, s.score() * multiplier);
            suggestions.set(i, new Suggestion(s.id(), s.agentId(), s.type(), s.title(), s.description(), s.actionType(), s.actionData(), adjustedScore, s.reasoning(), s.createdAt()));
         }

      }
   }

   private List<Suggestion> deduplicateSuggestions(List<Suggestion> suggestions) {
      Map<String, Suggestion> seen = new LinkedHashMap<>();

      // Keeps the highest-scoring suggestion per type and title
      for(Suggestion s : suggestions) {
         String dedupeKey = s.type() + "|" + s.title();
         Suggestion existing = seen.get(dedupeKey);
         // The comparison is strict, so on a tie, for example two scores both capped at 1.0, the
         // earlier suggestion is kept.
         if (existing == null || s.score() > existing.score()) {
            seen.put(dedupeKey, s);
         }
      }

      // Insertion order of first occurrence per key is kept, though a later winner's data replaces
      // the earlier one in that slot.
      return new ArrayList<>(seen.values());
   }

   /**
    * Returns an empty map for null or blank input and for any parse failure, so callers fall back
    * to their defaults instead of failing.
    */
   private Map<String, Object> parsePatternData(String data) {
      if (data != null && !data.isBlank()) {
         try {
            return MAPPER.readValue(data, new TypeReference<Map<String, Object>>() {
            });
         } catch (Exception e) {
            return Map.of();
         }
      } else {
         return Map.of();
      }
   }

   /**
    * Returns "" for null; a 70-character text with maxLen 60 becomes its first 60 characters plus
    * "...", 63 in all.
    */
   private String truncate(String text, int maxLen) {
      if (text == null) {
         return "";
      } else {
         return text.length() <= maxLen ? text : text.substring(0, maxLen) + "...";
      }
   }
}
