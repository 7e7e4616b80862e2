/*
 * Persists per-agent knowledge facts, detected patterns, profiles and suggestion feedback in four
 * SQL tables over one JDBC connection supplied by the caller. The constructor creates the tables
 * and their indexes first, so every other method can assume they exist. The store methods for
 * facts, patterns and profiles each look up an existing row by a natural key. They update that row
 * if found, or insert a new one with a random UUID, while feedback is only ever inserted. Reads
 * map rows into KnowledgeFact, DetectedPattern, Profile and FeedbackStats values. SQL errors after
 * construction are logged, and reads then fall back to empty, null, zero or false results instead
 * of throwing.
 */
package com.cydato.pulse.learning;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.exception.PulseConfigException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides persistent storage and retrieval for Pulse knowledge.
 *
 * <p><strong>Knowledge</strong> — Generic key-value facts.
 * <p><strong>Patterns</strong> — Detected patterns with occurrence counts.
 * <p><strong>Profiles</strong> — Named profiles, one per agent and profile type.
 * <p><strong>Feedback</strong> — Suggestion accept/reject tracking.
 */
public class KnowledgeStore implements AutoCloseable, com.cydato.pulse.persistence.stores.KnowledgeStore {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The single connection every statement is prepared on; the store opens no other connection
     * and shares this one across all four tables.
     */
    private final Connection connection;

    /**
     * Fails fast on a null connection, then creates the schema before returning, so a store exists
     * only once its tables do.
     */
    public KnowledgeStore(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection");
        initSchema();
    }

    /**
     * Each table and index uses IF NOT EXISTS, so building a store again on a database that
     * already holds them changes nothing. Any SQLException stops the remaining statements and is
     * rethrown as PulseConfigException, so construction fails rather than leaving a store without
     * its tables.
     */
    private void initSchema() {
        try (Statement stmt = connection.createStatement()) {
            // Timestamps are kept as text from Instant.toString, not as SQL time types, so sorting
            // and range filters on them compare strings. KEY and VALUE are quoted identifiers;
            // every query below quotes them the same way and reads them back by those uppercase
            // labels.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_knowledge (
                        id VARCHAR(36) PRIMARY KEY,
                        agent_id VARCHAR(36) NOT NULL,
                        category VARCHAR(64) NOT NULL,
                        "KEY" VARCHAR(512) NOT NULL,
                        "VALUE" CLOB NOT NULL,
                        confidence DOUBLE NOT NULL,
                        source VARCHAR(255),
                        created_at VARCHAR(64) NOT NULL,
                        updated_at VARCHAR(64) NOT NULL
                    )
                    """);

            // The composite index covers the agent plus category filter that fact lookups and
            // listings use.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_knowledge_agent_cat
                    ON pulse_knowledge (agent_id, category)
                    """);

            // occurrences starts at 1 for a new pattern and is raised only by storePattern on a
            // repeat or by updatePatternOccurrence.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_patterns (
                        id VARCHAR(36) PRIMARY KEY,
                        agent_id VARCHAR(36) NOT NULL,
                        pattern_type VARCHAR(64) NOT NULL,
                        description VARCHAR(1024) NOT NULL,
                        "DATA" CLOB NOT NULL,
                        occurrences INT NOT NULL DEFAULT 1,
                        first_seen VARCHAR(64) NOT NULL,
                        last_seen VARCHAR(64) NOT NULL,
                        confidence DOUBLE NOT NULL
                    )
                    """);

            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_patterns_agent
                    ON pulse_patterns (agent_id)
                    """);

            // Nothing in the schema makes agent_id and profile_type unique; storeProfile keeps one
            // row per pair by updating whenever findProfileId finds a match.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_profiles (
                        id VARCHAR(36) PRIMARY KEY,
                        agent_id VARCHAR(36) NOT NULL,
                        profile_type VARCHAR(64) NOT NULL,
                        "NAME" VARCHAR(255) NOT NULL,
                        "DATA" CLOB NOT NULL,
                        updated_at VARCHAR(64) NOT NULL
                    )
                    """);

            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_profiles_agent_type
                    ON pulse_profiles (agent_id, profile_type)
                    """);

            // feedback_text may be NULL; the statistics query skips both NULL and empty texts when
            // collecting recent feedback.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_feedback (
                        id VARCHAR(36) PRIMARY KEY,
                        agent_id VARCHAR(36) NOT NULL,
                        suggestion_id VARCHAR(36) NOT NULL,
                        accepted BOOLEAN NOT NULL,
                        feedback_text CLOB,
                        created_at VARCHAR(64) NOT NULL
                    )
                    """);

            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_feedback_agent
                    ON pulse_feedback (agent_id)
                    """);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize knowledge store schema", e);
        }
    }

    // ── Generic Knowledge Facts ─────────────────────────────────

    @Override
    public String store(String agentId, String category, String key, String value,
                        double confidence, String source) {
        // agentId, category, key and value must be non-null, while source may be null and is
        // stored as given. A fact is identified by the triple of agent, category and key. Storing
        // the same triple twice rewrites the first row's value, confidence, source and updated_at
        // and returns its id, leaving created_at untouched.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");

        // One timestamp is taken up front so a newly inserted row gets identical created_at and
        // updated_at values.
        final String now = Instant.now().toString();
        // A null result means either that no row matched or that the lookup failed; both cases
        // lead to an insert.
        String existingId = findKnowledgeId(agentId, category, key);

        if (existingId != null) {
            final String sql = "UPDATE pulse_knowledge SET \"VALUE\" = ?, confidence = ?, source = ?, updated_at = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, value);
                ps.setDouble(2, confidence);
                ps.setString(3, source);
                ps.setString(4, now);
                ps.setString(5, existingId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.error("Failed to update knowledge fact for agent {}", agentId, e);
            }
            return existingId;
        }

        // New facts get a random UUID string, whose 36 characters fit the id column exactly.
        final String id = UUID.randomUUID().toString();
        final String sql = "INSERT INTO pulse_knowledge (id, agent_id, category, \"KEY\", \"VALUE\", "
                + "confidence, source, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, category);
            ps.setString(4, key);
            ps.setString(5, value);
            ps.setDouble(6, confidence);
            ps.setString(7, source);
            ps.setString(8, now);
            ps.setString(9, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Insert failures are logged rather than thrown, and the generated id is returned
            // either way.
            log.error("Failed to store knowledge fact for agent {}", agentId, e);
        }
        return id;
    }

    /**
     * Returns the id of the first row matching agent, category and key, or null when none matches
     * or the query fails. store keeps each triple to one row by updating whenever this finds a
     * match.
     */
    private String findKnowledgeId(String agentId, String category, String key) {
        final String sql = "SELECT id FROM pulse_knowledge WHERE agent_id = ? AND category = ? AND \"KEY\" = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, category);
            ps.setString(3, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("id");
                }
            }
        } catch (SQLException e) {
            log.error("Failed to find knowledge id for agent {}", agentId, e);
        }
        return null;
    }

    @Override
    public List<KnowledgeFact> getKnowledge(String agentId, String category) {
        // Delegates with every filter switched off: a confidence of 0.0 and a null since add no
        // clauses, and Integer.MAX_VALUE with offset 0 returns all of the agent's rows, newest
        // update first.
        return getKnowledge(agentId, category, 0.0, null, Integer.MAX_VALUE, 0);
    }

    @Override
    public List<KnowledgeFact> getKnowledge(String agentId, String category,
                                             double minConfidence, Instant since,
                                             int limit, int offset) {
        Objects.requireNonNull(agentId, "agentId");

        // The WHERE clause and its bound values grow together, so args.get(i) always lines up with
        // placeholder i + 1. For example, a category plus a since value binds agent_id, category
        // and since, then limit and offset, as parameters 1 to 5.
        StringBuilder where = new StringBuilder(" WHERE agent_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(agentId);

        // A null or blank category means facts from all categories are returned.
        if (category != null && !category.isBlank()) {
            where.append(" AND category = ?");
            args.add(category);
        }
        // Only a positive minimum adds a clause, so 0.0 or any negative value keeps facts of every
        // confidence.
        if (minConfidence > 0.0) {
            where.append(" AND confidence >= ?");
            args.add(minConfidence);
        }
        // since is turned into its Instant.toString text and compared as a string against the
        // stored updated_at text.
        if (since != null) {
            where.append(" AND updated_at >= ?");
            args.add(since.toString());
        }

        // Rows come back newest update first, so limit and offset page through the most recently
        // changed facts.
        String sql = "SELECT id, agent_id, category, \"KEY\", \"VALUE\", confidence, source, "
                + "created_at, updated_at FROM pulse_knowledge" + where
                + " ORDER BY updated_at DESC LIMIT ? OFFSET ?";

        // limit and offset are appended last because their placeholders come last in the SQL
        // string, after all optional filters.
        args.add(limit);
        args.add(offset);

        List<KnowledgeFact> facts = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                // setObject lets one loop bind strings, doubles and ints alike without checking
                // each argument's type.
                ps.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    facts.add(new KnowledgeFact(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("category"),
                            rs.getString("KEY"),
                            rs.getString("VALUE"),
                            rs.getDouble("confidence"),
                            rs.getString("source"),
                            rs.getString("created_at"),
                            rs.getString("updated_at")
                    ));
                }
            }
        } catch (SQLException e) {
            // On error the facts read so far are returned, which may be none.
            log.error("Failed to filter knowledge for agent {}", agentId, e);
        }
        return facts;
    }

    /**
     * Builds the same optional filters as the paged getKnowledge, without limit or offset, so a
     * total for paging can be taken from it. The two WHERE builders must be changed together to
     * keep counts and pages consistent. Returns 0 if the query fails or yields no row.
     */
    @Override
    public long countKnowledge(String agentId, String category, double minConfidence, Instant since) {
        Objects.requireNonNull(agentId, "agentId");

        StringBuilder where = new StringBuilder(" WHERE agent_id = ?");
        List<Object> args = new ArrayList<>();
        args.add(agentId);

        if (category != null && !category.isBlank()) {
            where.append(" AND category = ?");
            args.add(category);
        }
        if (minConfidence > 0.0) {
            where.append(" AND confidence >= ?");
            args.add(minConfidence);
        }
        if (since != null) {
            where.append(" AND updated_at >= ?");
            args.add(since.toString());
        }

        final String sql = "SELECT COUNT(*) FROM pulse_knowledge" + where;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to count knowledge for agent {}", agentId, e);
        }
        return 0;
    }

    @Override
    public List<String> listCategories(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // DISTINCT with ORDER BY lists each of the agent's categories once, sorted; an agent with
        // no facts gets an empty list.
        final String sql = "SELECT DISTINCT category FROM pulse_knowledge WHERE agent_id = ? ORDER BY category";
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to list categories for agent {}", agentId, e);
        }
        return out;
    }

    @Override
    public boolean deleteKnowledge(String factId) {
        Objects.requireNonNull(factId, "factId");
        final String sql = "DELETE FROM pulse_knowledge WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, factId);
            // True only when at least one row was removed, so an unknown id yields false, as does
            // a failed statement.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Failed to delete knowledge fact {}", factId, e);
            return false;
        }
    }

    /**
     * Matches the query case-insensitively as a substring of either the key or the value, by
     * lowering both the columns and the query. Results are ordered by confidence, highest first,
     * and are limited to one agent.
     */
    @Override
    public List<KnowledgeFact> search(String agentId, String query) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(query, "query");
        final String sql = "SELECT id, agent_id, category, \"KEY\", \"VALUE\", confidence, source, "
                + "created_at, updated_at FROM pulse_knowledge "
                + "WHERE agent_id = ? AND (LOWER(\"KEY\") LIKE ? OR LOWER(\"VALUE\") LIKE ?) "
                + "ORDER BY confidence DESC";
        // A query of Foo becomes %foo% and matches a key such as myfoobar; an empty query becomes
        // %% and matches every fact of the agent.
        String pattern = "%" + query.toLowerCase() + "%";
        List<KnowledgeFact> facts = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, pattern);
            ps.setString(3, pattern);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    facts.add(new KnowledgeFact(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("category"),
                            rs.getString("KEY"),
                            rs.getString("VALUE"),
                            rs.getDouble("confidence"),
                            rs.getString("source"),
                            rs.getString("created_at"),
                            rs.getString("updated_at")
                    ));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to search knowledge for agent {}", agentId, e);
        }
        return facts;
    }

    // ── Pattern Storage & Retrieval ──────────────────────────────

    @Override
    public String storePattern(String agentId, String type, String description,
                               String data, double confidence) {
        // A pattern is identified by agent, type and description. A repeat adds one to occurrences
        // and replaces last_seen, confidence and data, while first_seen keeps the first call's
        // time. For example, storing the same pair three times leaves one row with occurrences at
        // 3, and the same id is returned each time.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(description, "description");

        final String now = Instant.now().toString();
        String existingId = findPatternId(agentId, type, description);

        if (existingId != null) {
            final String sql = "UPDATE pulse_patterns SET occurrences = occurrences + 1, "
                    + "last_seen = ?, confidence = ?, \"DATA\" = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, now);
                ps.setDouble(2, confidence);
                // A null data is stored as an empty JSON object because the DATA column is NOT
                // NULL; the insert below uses the same default.
                ps.setString(3, data != null ? data : "{}");
                ps.setString(4, existingId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.error("Failed to update pattern for agent {}", agentId, e);
            }
            return existingId;
        }

        final String id = UUID.randomUUID().toString();
        // occurrences is written as the literal 1 and both first_seen and last_seen take the same
        // timestamp for a new pattern.
        final String sql = "INSERT INTO pulse_patterns (id, agent_id, pattern_type, description, "
                + "\"DATA\", occurrences, first_seen, last_seen, confidence) "
                + "VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, type);
            ps.setString(4, description);
            ps.setString(5, data != null ? data : "{}");
            ps.setString(6, now);
            ps.setString(7, now);
            ps.setDouble(8, confidence);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to store pattern for agent {}", agentId, e);
        }
        return id;
    }

    /**
     * Returns the first matching pattern id or null, either on no match or on a failed query;
     * storePattern treats both as a new pattern.
     */
    private String findPatternId(String agentId, String type, String description) {
        final String sql = "SELECT id FROM pulse_patterns WHERE agent_id = ? AND pattern_type = ? AND description = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, type);
            ps.setString(3, description);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("id");
                }
            }
        } catch (SQLException e) {
            log.error("Failed to find pattern id for agent {}", agentId, e);
        }
        return null;
    }

    @Override
    public List<DetectedPattern> getPatterns(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Ordered by confidence, with occurrences breaking ties among patterns of equal
        // confidence; both descending.
        final String sql = "SELECT id, agent_id, pattern_type, description, \"DATA\", occurrences, "
                + "first_seen, last_seen, confidence FROM pulse_patterns "
                + "WHERE agent_id = ? ORDER BY confidence DESC, occurrences DESC";
        List<DetectedPattern> patterns = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    patterns.add(new DetectedPattern(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("pattern_type"),
                            rs.getString("description"),
                            rs.getString("DATA"),
                            rs.getInt("occurrences"),
                            rs.getString("first_seen"),
                            rs.getString("last_seen"),
                            rs.getDouble("confidence")
                    ));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get patterns for agent {}", agentId, e);
        }
        return patterns;
    }

    /**
     * Raises the count and last_seen of one pattern by id without touching its confidence or data.
     * An unknown id updates no row and raises no error.
     */
    @Override
    public void updatePatternOccurrence(String patternId) {
        Objects.requireNonNull(patternId, "patternId");
        final String now = Instant.now().toString();
        final String sql = "UPDATE pulse_patterns SET occurrences = occurrences + 1, last_seen = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, now);
            ps.setString(2, patternId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to update pattern occurrence for {}", patternId, e);
        }
    }

    // ── Profile Storage & Retrieval ────────────────────────────

    @Override
    public String storeProfile(String agentId, String type, String name, String data) {
        // Profiles are keyed by agent and type only. Storing a different name for an existing type
        // therefore renames and overwrites that row rather than adding a second profile. A null
        // data becomes an empty JSON object in both branches.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(name, "name");

        final String now = Instant.now().toString();
        String existingId = findProfileId(agentId, type);

        if (existingId != null) {
            final String sql = "UPDATE pulse_profiles SET \"NAME\" = ?, \"DATA\" = ?, updated_at = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, name);
                ps.setString(2, data != null ? data : "{}");
                ps.setString(3, now);
                ps.setString(4, existingId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.error("Failed to update profile for agent {}", agentId, e);
            }
            return existingId;
        }

        final String id = UUID.randomUUID().toString();
        final String sql = "INSERT INTO pulse_profiles (id, agent_id, profile_type, \"NAME\", "
                + "\"DATA\", updated_at) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, type);
            ps.setString(4, name);
            ps.setString(5, data != null ? data : "{}");
            ps.setString(6, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to store profile for agent {}", agentId, e);
        }
        return id;
    }

    /**
     * Returns the first profile id for the agent and type, or null when none exists or the query
     * fails.
     */
    private String findProfileId(String agentId, String type) {
        final String sql = "SELECT id FROM pulse_profiles WHERE agent_id = ? AND profile_type = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("id");
                }
            }
        } catch (SQLException e) {
            log.error("Failed to find profile id for agent {}", agentId, e);
        }
        return null;
    }

    /**
     * Returns null both when the agent has no profile of this type and when the query fails, so
     * callers cannot tell the two apart from the result.
     */
    @Override
    public Profile getProfile(String agentId, String type) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");
        final String sql = "SELECT id, agent_id, profile_type, \"NAME\", \"DATA\", updated_at "
                + "FROM pulse_profiles WHERE agent_id = ? AND profile_type = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Profile(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("profile_type"),
                            rs.getString("NAME"),
                            rs.getString("DATA"),
                            rs.getString("updated_at")
                    );
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get profile for agent {} type {}", agentId, type, e);
        }
        return null;
    }

    @Override
    public List<Profile> getAllProfiles(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        final String sql = "SELECT id, agent_id, profile_type, \"NAME\", \"DATA\", updated_at "
                + "FROM pulse_profiles WHERE agent_id = ? ORDER BY profile_type";
        List<Profile> profiles = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    profiles.add(new Profile(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("profile_type"),
                            rs.getString("NAME"),
                            rs.getString("DATA"),
                            rs.getString("updated_at")
                    ));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get profiles for agent {}", agentId, e);
        }
        return profiles;
    }

    // ── Feedback Storage ───────────────────────────────────────

    @Override
    public String recordFeedback(String agentId, String suggestionId, boolean accepted, String feedbackText) {
        // Every call inserts a new row, so feedback for the same suggestion recorded twice counts
        // twice in the statistics. feedbackText may be null; it is then left out of the
        // recent-feedback list.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(suggestionId, "suggestionId");

        final String id = UUID.randomUUID().toString();
        final String now = Instant.now().toString();
        final String sql = "INSERT INTO pulse_feedback (id, agent_id, suggestion_id, "
                + "accepted, feedback_text, created_at) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, suggestionId);
            ps.setBoolean(4, accepted);
            ps.setString(5, feedbackText);
            ps.setString(6, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to record feedback for agent {} suggestion {}", agentId, suggestionId, e);
        }
        return id;
    }

    @Override
    public FeedbackStats getFeedbackStats(String agentId) {
        // Runs two independent queries, so a failure in one still lets the other's results through
        // to the returned statistics.
        Objects.requireNonNull(agentId, "agentId");
        long total = 0;
        long accepted = 0;
        List<String> recentFeedback = new ArrayList<>();

        // COALESCE turns the NULL that SUM gives over zero rows into 0, so an agent with no
        // feedback reads as 0 total and 0 accepted.
        final String countSql = "SELECT COUNT(*) as total, COALESCE(SUM(CASE WHEN accepted = TRUE THEN 1 ELSE 0 END), 0) as accepted_count "
                + "FROM pulse_feedback WHERE agent_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(countSql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    total = rs.getLong("total");
                    accepted = rs.getLong("accepted_count");
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get feedback stats for agent {}", agentId, e);
        }

        // Collects up to 10 of the newest non-empty feedback texts, newest first by their
        // created_at text.
        final String recentSql = "SELECT feedback_text FROM pulse_feedback "
                + "WHERE agent_id = ? AND feedback_text IS NOT NULL AND feedback_text <> '' "
                + "ORDER BY created_at DESC LIMIT 10";
        try (PreparedStatement ps = connection.prepareStatement(recentSql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    recentFeedback.add(rs.getString("feedback_text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get recent feedback for agent {}", agentId, e);
        }

        // Dividing only when total is positive avoids a 0/0 result; for example, 3 accepted out of
        // 4 gives 0.75, and no rows give 0.0.
        double acceptanceRate = total > 0 ? (double) accepted / total : 0.0;
        return new FeedbackStats(total, accepted, acceptanceRate, recentFeedback);
    }

    /**
     * Only logs: the connection given to the constructor is not closed here, so closing it is left
     * to whoever supplied it.
     */
    @Override
    public void close() {
        log.info("KnowledgeStore closed");
    }
}
