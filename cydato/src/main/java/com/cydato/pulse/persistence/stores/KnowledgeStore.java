package com.cydato.pulse.persistence.stores;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Store for agent knowledge - facts, patterns, profiles, and feedback.
 * This is the agent's "long-term memory" that persists across runs.
 */
public interface KnowledgeStore {

    // ── Facts / Insights ────────────────────────────────────────────────

    /** Store a knowledge fact. Returns the generated ID. */
    String store(String agentId, String category, String key, String value, double confidence, String source);

    /** Get all facts for an agent, optionally filtered by category. */
    List<KnowledgeFact> getKnowledge(String agentId, String category);

    /**
     * Paginated query with optional filters.
     *
     * @param category       nullable — when null, no category filter
     * @param minConfidence  minimum confidence of the returned facts
     * @param sinceIso       lower bound for the creation time; null for no lower bound
     * @param limit          page size
     * @param offset         zero-based row offset
     * @return page of matching facts
     */
    List<KnowledgeFact> getKnowledge(String agentId, String category,
                                     double minConfidence, java.time.Instant sinceIso,
                                     int limit, int offset);

    /**
     * Total count of facts matching the same filter set as the paginated query,
     * independent of the page slice.
     */
    long countKnowledge(String agentId, String category,
                        double minConfidence, java.time.Instant sinceIso);

    /** List distinct categories for an agent. */
    List<String> listCategories(String agentId);

    /** Delete a single fact by ID. Returns true if deleted. */
    boolean deleteKnowledge(String id);

    /** Search knowledge by keyword. */
    List<KnowledgeFact> search(String agentId, String query);

    // ── Patterns ────────────────────────────────────────────────────────

    /** Store a detected pattern. Returns the generated ID. */
    String storePattern(String agentId, String patternType, String description, String data, double confidence);

    /** Get all patterns for an agent. */
    List<DetectedPattern> getPatterns(String agentId);

    /** Increment occurrence count when a pattern is re-observed. */
    void updatePatternOccurrence(String id);

    // ── Profiles ─────────────────────────────────────────────────────────

    /** Store or update a profile. Returns the generated ID. */
    String storeProfile(String agentId, String profileType, String name, String data);

    /** Get a profile by name for an agent. */
    Profile getProfile(String agentId, String name);

    /** Get all profiles for an agent. */
    List<Profile> getAllProfiles(String agentId);

    // ── Feedback ─────────────────────────────────────────────────────────

    /** Record user feedback on an agent response. Returns the feedback ID. */
    String recordFeedback(String agentId, String feedbackType, boolean accepted, String context);

    /** Get feedback statistics. */
    FeedbackStats getFeedbackStats(String agentId);

    // ── Record types ──────────────────────────────────────────────────────

    record KnowledgeFact(String id, String agentId, String category, String key, String value,
                         double confidence, String source, String createdAt, String updatedAt) {
        /**
         * One entry per record component, with null components kept as null values rather than
         * omitted.
         */
        public Map<String, Object> toMap() {
            // LinkedHashMap keeps insertion order, so consumers see keys in the order listed here
            // rather than in hash order.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("agentId", agentId);
            m.put("category", category);
            m.put("key", key);
            m.put("value", value);
            // The primitive confidence is boxed to a Double; createdAt and updatedAt stay as the
            // strings the record holds.
            m.put("confidence", confidence);
            m.put("source", source);
            m.put("createdAt", createdAt);
            m.put("updatedAt", updatedAt);
            return m;
        }
    }

    /**
     * occurrences, firstSeen and lastSeen are carried as given; nothing here checks them against
     * each other.
     */
    record DetectedPattern(String id, String agentId, String patternType, String description,
                           String data, int occurrences, String firstSeen, String lastSeen,
                           double confidence) {
        /**
         * Same shape rule as KnowledgeFact.toMap: every component is present, in declaration
         * order, with nulls kept.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("agentId", agentId);
            m.put("patternType", patternType);
            m.put("description", description);
            m.put("data", data);
            m.put("occurrences", occurrences);
            m.put("firstSeen", firstSeen);
            m.put("lastSeen", lastSeen);
            m.put("confidence", confidence);
            return m;
        }
    }

    /**
     * data is held as an opaque string; nothing here parses or validates it.
     */
    record Profile(String id, String agentId, String profileType, String name,
                   String data, String updatedAt) {
        /**
         * Mirrors the record components in order; null fields appear as null entries.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("agentId", agentId);
            m.put("profileType", profileType);
            m.put("name", name);
            m.put("data", data);
            m.put("updatedAt", updatedAt);
            return m;
        }
    }

    /**
     * acceptanceRate is supplied by the constructor caller and is not derived from acceptedCount
     * and totalFeedback here, so the three values are only consistent if built that way.
     */
    record FeedbackStats(long totalFeedback, long acceptedCount, double acceptanceRate,
                         List<String> recentFeedback) {
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("totalFeedback", totalFeedback);
            m.put("acceptedCount", acceptedCount);
            m.put("acceptanceRate", acceptanceRate);
            // The list is put by reference, so later changes to it are visible through the
            // returned map.
            m.put("recentFeedback", recentFeedback);
            return m;
        }
    }
}
