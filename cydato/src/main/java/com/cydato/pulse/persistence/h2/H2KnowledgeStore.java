/*
 * Persists per-agent knowledge in four H2 tables: facts, detected patterns, profiles and
 * suggestion feedback. initSchema must run against the same DataSource before the instance methods
 * are used, because every query assumes those tables and indexes exist. Writes to facts, patterns
 * and profiles first look for an existing row by a natural key and then update it or insert a new
 * one with a random UUID. Each method opens its own connection per statement. SQL failures are
 * logged and turned into an empty list, zero, false, null or the id that was already chosen, never
 * thrown to the caller.
 */
package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.security.OrgContext;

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

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 backed implementation of {@link KnowledgeStore}. Manages
 * accumulated facts, detected patterns, profiles, and feedback for agents.
 */
public final class H2KnowledgeStore implements KnowledgeStore {

    /**
     * Shared by every method to report SQLExceptions, which are logged here rather than rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(H2KnowledgeStore.class);

    /**
     * Source of a fresh connection for every statement; the class holds no connection or
     * transaction state between calls.
     */
    private final DataSource dataSource;

    /**
     * Fails fast with a NullPointerException naming "dataSource" rather than failing on the first
     * query.
     */
    public H2KnowledgeStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /** Creates the knowledge-related tables if they do not already exist. */
    static void initSchema(DataSource ds) {
        // All DDL runs on one connection and statement. IF NOT EXISTS makes repeated calls
        // harmless, so it can be invoked on every startup. Timestamps are stored as the text form
        // of Instant rather than as SQL time types. Columns named KEY, VALUE, DATA and NAME are
        // quoted identifiers, so every query in this class quotes them the same way and reads them
        // back by those upper-case labels.
        try (Connection conn = ds.getConnection();
                Statement stmt = conn.createStatement()) {

            // 1. Knowledge facts
            stmt.execute("CREATE TABLE IF NOT EXISTS pulse_knowledge (\n"
                    + "    id VARCHAR(36) PRIMARY KEY,\n"
                    + "    agent_id VARCHAR(36) NOT NULL,\n"
                    + "    category VARCHAR(64) NOT NULL,\n"
                    + "    \"KEY\" VARCHAR(512) NOT NULL,\n"
                    + "    \"VALUE\" CLOB NOT NULL,\n"
                    + "    confidence DOUBLE NOT NULL,\n"
                    + "    source VARCHAR(255),\n"
                    + "    created_at VARCHAR(64) NOT NULL,\n"
                    + "    updated_at VARCHAR(64) NOT NULL\n"
                    + ")\n");
            // Matches the agent_id plus category filter used by findKnowledgeId and by the
            // category filter in getKnowledge and countKnowledge.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_knowledge_agent_cat"
                    + " ON pulse_knowledge (agent_id, category)");

            // 2. Detected patterns
            stmt.execute("CREATE TABLE IF NOT EXISTS pulse_patterns (\n"
                    + "    id VARCHAR(36) PRIMARY KEY,\n"
                    + "    agent_id VARCHAR(36) NOT NULL,\n"
                    + "    pattern_type VARCHAR(64) NOT NULL,\n"
                    + "    description VARCHAR(1024) NOT NULL,\n"
                    + "    \"DATA\" CLOB NOT NULL,\n"
                    + "    occurrences INT NOT NULL DEFAULT 1,\n"
                    + "    first_seen VARCHAR(64) NOT NULL,\n"
                    + "    last_seen VARCHAR(64) NOT NULL,\n"
                    + "    confidence DOUBLE NOT NULL\n"
                    + ")\n");
            // Supports the agent_id lookups done by findPatternId and getPatterns.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_patterns_agent"
                    + " ON pulse_patterns (agent_id)");

            // 3. Profiles
            stmt.execute("CREATE TABLE IF NOT EXISTS pulse_profiles (\n"
                    + "    id VARCHAR(36) PRIMARY KEY,\n"
                    + "    agent_id VARCHAR(36) NOT NULL,\n"
                    + "    profile_type VARCHAR(64) NOT NULL,\n"
                    + "    \"NAME\" VARCHAR(255) NOT NULL,\n"
                    + "    \"DATA\" CLOB NOT NULL,\n"
                    + "    updated_at VARCHAR(64) NOT NULL\n"
                    + ")\n");
            // Matches the agent_id plus profile_type lookup that findProfileId and getProfile use
            // to find the single profile of a type.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_profiles_agent_type"
                    + " ON pulse_profiles (agent_id, profile_type)");

            // 4. Feedback
            stmt.execute("CREATE TABLE IF NOT EXISTS pulse_feedback (\n"
                    + "    id VARCHAR(36) PRIMARY KEY,\n"
                    + "    agent_id VARCHAR(36) NOT NULL,\n"
                    + "    suggestion_id VARCHAR(36) NOT NULL,\n"
                    + "    accepted BOOLEAN NOT NULL,\n"
                    + "    feedback_text CLOB,\n"
                    + "    created_at VARCHAR(64) NOT NULL\n"
                    + ")\n");
            // Supports the per-agent aggregate and recent-text queries in getFeedbackStats.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_feedback_agent"
                    + " ON pulse_feedback (agent_id)");

        } catch (SQLException e) {
            // The first failing statement stops the rest, and the error surfaces as a
            // configuration failure rather than a logged message, unlike the data methods below.
            throw new PulseConfigException("Failed to initialize knowledge store schema", e);
        }
    }

    // ---- KnowledgeStore implementation -----------------------------------

    @Override
    public String store(String agentId, String category, String key, String value,
                         double confidence, String source) {
        // Source is not checked because its column is nullable, so a null source is stored as SQL
        // NULL.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");

        // A single timestamp is taken so that a new row gets identical created_at and updated_at
        // values.
        String now = Instant.now().toString();

        // Check for existing fact with same agent_id, category, and key
        String existingId = findKnowledgeId(agentId, category, key);
        // The triple of agent, category and key acts as the fact's identity. Storing the same
        // triple again overwrites value, confidence, source and updated_at, while keeping the
        // original id and created_at.
        if (existingId != null) {
            String sql = "UPDATE pulse_knowledge SET \"VALUE\" = ?, confidence = ?, "
                    + "source = ?, updated_at = ? WHERE id = ?";
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, value);
                ps.setDouble(2, confidence);
                ps.setString(3, source);
                ps.setString(4, now);
                ps.setString(5, existingId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.error("Failed to update knowledge fact for agent {}", agentId, e);
            }
            // The existing id is returned even if the UPDATE failed; the failure shows only in the
            // log.
            return existingId;
        }

        // A new fact gets a random UUID string, which fits the VARCHAR(36) id column.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO pulse_knowledge (id, agent_id, category, \"KEY\", "
                + "\"VALUE\", confidence, source, created_at, updated_at, org_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, category);
            ps.setString(4, key);
            ps.setString(5, value);
            ps.setDouble(6, confidence);
            ps.setString(7, source);
            ps.setString(8, now);
            ps.setString(9, now);
            // Each new row is tagged with the organisation from OrgContext.currentOrDefault() at
            // the time of the call; updates leave that tag unchanged.
            ps.setString(10, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to store knowledge fact for agent {}", agentId, e);
        }

        // The generated id is returned whether or not the INSERT succeeded.
        return id;
    }

    /**
     * Returns the id of an existing knowledge fact, or null if none found.
     */
    private String findKnowledgeId(String agentId, String category, String key) {
        // Exact, case-sensitive match on all three columns; if several rows share the triple, the
        // first row the database returns wins.
        String sql = "SELECT id FROM pulse_knowledge WHERE agent_id = ? "
                + "AND category = ? AND \"KEY\" = ?";
        // The nested try blocks close the ResultSet, the statement and then the connection in that
        // order before the id is returned.
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, agentId);
                ps.setString(2, category);
                ps.setString(3, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("id");
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Failed to find knowledge id for agent {}", agentId, e);
        }
        // Null means no match or a failed lookup; store treats both as a cue to insert a new row.
        return null;
    }

    @Override
    public List<KnowledgeFact> getKnowledge(String agentId, String category) {
        // Unfiltered convenience form: no confidence floor, no time bound, and all rows from the
        // start, newest first.
        return getKnowledge(agentId, category, 0.0, null, Integer.MAX_VALUE, 0);
    }

    @Override
    public List<KnowledgeFact> getKnowledge(String agentId, String category,
            double minConfidence, java.time.Instant since, int limit, int offset) {
        Objects.requireNonNull(agentId, "agentId");

        // The WHERE clause and args grow in step, so the nth "?" always lines up with
        // args.get(n-1); any new filter must append to both together.
        StringBuilder where = new StringBuilder(" WHERE agent_id = ?");
        java.util.List<Object> args = new java.util.ArrayList<>();
        args.add(agentId);
        // A null or blank category means all categories rather than a match on the empty string.
        if (category != null && !category.isBlank()) {
            where.append(" AND category = ?");
            args.add(category);
        }
        // Only a positive floor adds a filter; 0.0 or a negative value returns facts of any
        // confidence.
        if (minConfidence > 0.0) {
            where.append(" AND confidence >= ?");
            args.add(minConfidence);
        }
        // The bound is compared as text against the stored Instant.toString() values of
        // updated_at.
        if (since != null) {
            where.append(" AND updated_at >= ?");
            args.add(since.toString());
        }
        String sql = "SELECT id, agent_id, category, \"KEY\", \"VALUE\", confidence, "
                + "source, created_at, updated_at FROM pulse_knowledge"
                + where
                + " ORDER BY updated_at DESC LIMIT ? OFFSET ?";
        // Limit and offset are added last because their placeholders come after every WHERE
        // placeholder in the SQL.
        args.add(limit);
        args.add(offset);

        List<KnowledgeFact> facts = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                // setObject lets the driver bind each entry by its runtime type: String, Double or
                // Integer.
                ps.setObject(i + 1, args.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    facts.add(readFact(rs));
                }
            }
        } catch (SQLException e) {
            // After an error the method returns whatever rows were already read, possibly none.
            log.error("Failed to filter knowledge for agent {}", agentId, e);
        }
        return facts;
    }

    @Override
    public long countKnowledge(String agentId, String category, double minConfidence, java.time.Instant since) {
        Objects.requireNonNull(agentId, "agentId");
        // The filters mirror getKnowledge exactly, so the count matches the pages. For example,
        // with 25 matching facts, limit 10 and offset 20 return 5 rows while this returns 25.
        StringBuilder where = new StringBuilder(" WHERE agent_id = ?");
        java.util.List<Object> args = new java.util.ArrayList<>();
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
        // No ORDER BY, LIMIT or OFFSET here, so only the WHERE placeholders are bound.
        String sql = "SELECT COUNT(*) FROM pulse_knowledge" + where;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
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
        // Zero is returned both when nothing matches and when the query fails.
        return 0L;
    }

    @Override
    public List<String> listCategories(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        List<String> out = new ArrayList<>();
        // DISTINCT with ORDER BY yields each category once, in sorted order.
        String sql = "SELECT DISTINCT category FROM pulse_knowledge WHERE agent_id = ? ORDER BY category";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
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
        String sql = "DELETE FROM pulse_knowledge WHERE id = ?";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, factId);
            // True only when a row was actually removed; an unknown id yields false, as does a SQL
            // error.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            log.error("Failed to delete knowledge fact {}", factId, e);
        }
        return false;
    }

    @Override
    public List<KnowledgeFact> search(String agentId, String query) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(query, "query");

        String sql = "SELECT id, agent_id, category, \"KEY\", \"VALUE\", "
                + "confidence, source, created_at, updated_at "
                + "FROM pulse_knowledge "
                + "WHERE agent_id = ? "
                + "AND (LOWER(\"KEY\") LIKE ? OR LOWER(\"VALUE\") LIKE ?) "
                + "ORDER BY confidence DESC";

        // Lower-casing both the pattern and the columns makes this a case-insensitive substring
        // match. For example, "Port" becomes "%port%" and matches a key such as "db.PORT".
        String pattern = "%" + query.toLowerCase() + "%";
        List<KnowledgeFact> facts = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            // The same pattern is bound twice, so a hit in either the key or the value selects the
            // fact.
            ps.setString(1, agentId);
            ps.setString(2, pattern);
            ps.setString(3, pattern);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    facts.add(readFact(rs));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to search knowledge for agent {}", agentId, e);
        }
        return facts;
    }

    /**
     * The column labels must match the SELECT lists in getKnowledge and search, which both read
     * the same nine columns.
     */
    private static KnowledgeFact readFact(ResultSet rs) throws SQLException {
        return new KnowledgeFact(
                rs.getString("id"),
                rs.getString("agent_id"),
                rs.getString("category"),
                rs.getString("KEY"),
                rs.getString("VALUE"),
                rs.getDouble("confidence"),
                rs.getString("source"),
                rs.getString("created_at"),
                rs.getString("updated_at"));
    }

    @Override
    public String storePattern(String agentId, String type, String description,
                                String data, double confidence) {
        // Data is not required here; a null value is replaced with "{}" below because the DATA
        // column is NOT NULL.
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(description, "description");

        String now = Instant.now().toString();

        // Check for existing pattern with same agent, type, and description
        String existingId = findPatternId(agentId, type, description);
        // A pattern's identity is agent, type and exact description. A repeat sighting bumps
        // occurrences and replaces last_seen, confidence and data, while first_seen stays as first
        // recorded.
        if (existingId != null) {
            String sql = "UPDATE pulse_patterns SET occurrences = occurrences + 1, "
                    + "last_seen = ?, confidence = ?, \"DATA\" = ? WHERE id = ?";
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, now);
                ps.setDouble(2, confidence);
                ps.setString(3, data != null ? data : "{}");
                ps.setString(4, existingId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.error("Failed to update pattern for agent {}", agentId, e);
            }
            // The existing id is returned even if the increment failed.
            return existingId;
        }

        // New patterns start with occurrences fixed at 1 in the SQL, and first_seen equal to
        // last_seen.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO pulse_patterns (id, agent_id, pattern_type, "
                + "description, \"DATA\", occurrences, first_seen, last_seen, confidence, org_id) "
                + "VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, type);
            ps.setString(4, description);
            ps.setString(5, data != null ? data : "{}");
            ps.setString(6, now);
            ps.setString(7, now);
            ps.setDouble(8, confidence);
            ps.setString(9, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to store pattern for agent {}", agentId, e);
        }

        return id;
    }

    /**
     * Returns the id of an existing pattern, or null if none found.
     */
    private String findPatternId(String agentId, String type, String description) {
        // The description must match exactly, so any change in wording produces a separate pattern
        // row.
        String sql = "SELECT id FROM pulse_patterns WHERE agent_id = ? "
                + "AND pattern_type = ? AND description = ?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, agentId);
                ps.setString(2, type);
                ps.setString(3, description);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("id");
                    }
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

        // Highest confidence comes first, and ties are broken by the higher occurrence count.
        String sql = "SELECT id, agent_id, pattern_type, description, \"DATA\", "
                + "occurrences, first_seen, last_seen, confidence "
                + "FROM pulse_patterns WHERE agent_id = ? "
                + "ORDER BY confidence DESC, occurrences DESC";

        List<DetectedPattern> patterns = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The nine values are passed in the order of the DetectedPattern constructor,
                    // which matches the SELECT column list.
                    patterns.add(new DetectedPattern(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("pattern_type"),
                            rs.getString("description"),
                            rs.getString("DATA"),
                            rs.getInt("occurrences"),
                            rs.getString("first_seen"),
                            rs.getString("last_seen"),
                            rs.getDouble("confidence")));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get patterns for agent {}", agentId, e);
        }
        return patterns;
    }

    @Override
    public void updatePatternOccurrence(String patternId) {
        // Unlike a repeat storePattern, this bumps occurrences and last_seen only, leaving
        // confidence and data unchanged; an unknown id updates nothing and raises no error.
        Objects.requireNonNull(patternId, "patternId");

        String now = Instant.now().toString();
        String sql = "UPDATE pulse_patterns SET occurrences = occurrences + 1, "
                + "last_seen = ? WHERE id = ?";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, now);
            ps.setString(2, patternId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to update pattern occurrence for {}", patternId, e);
        }
    }

    @Override
    public String storeProfile(String agentId, String type, String name, String data) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(name, "name");

        String now = Instant.now().toString();

        // Check for existing profile with same agent_id and profile_type
        String existingId = findProfileId(agentId, type);
        // An agent holds at most one profile per type here. Name is not part of the key, so
        // storing the same type with a new name renames the existing profile rather than adding
        // one.
        if (existingId != null) {
            String sql = "UPDATE pulse_profiles SET \"NAME\" = ?, \"DATA\" = ?, "
                    + "updated_at = ? WHERE id = ?";
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement ps = conn.prepareStatement(sql)) {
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

        // A new profile has only updated_at, with no created time column.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO pulse_profiles (id, agent_id, profile_type, "
                + "\"NAME\", \"DATA\", updated_at, org_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, type);
            ps.setString(4, name);
            ps.setString(5, data != null ? data : "{}");
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to store profile for agent {}", agentId, e);
        }

        return id;
    }

    /**
     * Returns the id of an existing profile, or null if none found.
     */
    private String findProfileId(String agentId, String type) {
        // Returns the first matching row's id; the key is agent and profile type only.
        String sql = "SELECT id FROM pulse_profiles WHERE agent_id = ? AND profile_type = ?";
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, agentId);
                ps.setString(2, type);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("id");
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Failed to find profile id for agent {}", agentId, e);
        }
        return null;
    }

    @Override
    public Profile getProfile(String agentId, String type) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(type, "type");

        String sql = "SELECT id, agent_id, profile_type, \"NAME\", \"DATA\", updated_at "
                + "FROM pulse_profiles WHERE agent_id = ? AND profile_type = ?";
        // Null means no profile of that type exists or the query failed; callers cannot tell these
        // apart.
        try (Connection conn = dataSource.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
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
                                rs.getString("updated_at"));
                    }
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

        // Profiles come back sorted by type, one per type for rows written through storeProfile.
        String sql = "SELECT id, agent_id, profile_type, \"NAME\", \"DATA\", updated_at "
                + "FROM pulse_profiles WHERE agent_id = ? ORDER BY profile_type";

        List<Profile> profiles = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    profiles.add(new Profile(
                            rs.getString("id"),
                            rs.getString("agent_id"),
                            rs.getString("profile_type"),
                            rs.getString("NAME"),
                            rs.getString("DATA"),
                            rs.getString("updated_at")));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get profiles for agent {}", agentId, e);
        }
        return profiles;
    }

    @Override
    public String recordFeedback(String agentId, String suggestionId,
                                  boolean accepted, String feedbackText) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(suggestionId, "suggestionId");

        // Feedback is append-only: each call inserts a new row, even for the same suggestion, and
        // never checks for an earlier answer.
        String id = UUID.randomUUID().toString();
        String now = Instant.now().toString();

        String sql = "INSERT INTO pulse_feedback (id, agent_id, suggestion_id, "
                + "accepted, feedback_text, created_at, org_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, agentId);
            ps.setString(3, suggestionId);
            ps.setBoolean(4, accepted);
            // feedbackText may be null, which the nullable column allows; getFeedbackStats skips
            // such rows when listing recent text.
            ps.setString(5, feedbackText);
            ps.setString(6, now);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to record feedback for agent {} suggestion {}", agentId, suggestionId, e);
        }

        return id;
    }

    @Override
    public FeedbackStats getFeedbackStats(String agentId) {
        Objects.requireNonNull(agentId, "agentId");

        // COALESCE turns the NULL that SUM yields over zero rows into 0, so an agent with no
        // feedback reads as 0 accepted out of 0.
        String statsSql = "SELECT COUNT(*) AS total, "
                + "COALESCE(SUM(CASE WHEN accepted = TRUE THEN 1 ELSE 0 END), 0) AS accepted_count "
                + "FROM pulse_feedback WHERE agent_id = ?";

        long total = 0;
        long accepted = 0;
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(statsSql)) {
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

        // The second query uses its own connection, so a failure in the first still lets recent
        // text load. It takes the ten newest non-empty texts, newest first.
        String recentSql = "SELECT feedback_text FROM pulse_feedback "
                + "WHERE agent_id = ? AND feedback_text IS NOT NULL AND feedback_text <> '' "
                + "ORDER BY created_at DESC LIMIT 10";

        List<String> recentFeedback = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement ps = conn.prepareStatement(recentSql)) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    recentFeedback.add(rs.getString("feedback_text"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get recent feedback for agent {}", agentId, e);
        }

        // Guards against division by zero. For example, 3 accepted out of 4 gives 0.75, and 0
        // total gives 0.0.
        double acceptanceRate = total > 0 ? (double) accepted / total : 0.0;
        return new FeedbackStats(total, accepted, acceptanceRate, recentFeedback);
    }
}
