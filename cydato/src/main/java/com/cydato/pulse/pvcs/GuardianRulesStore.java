/*
 * Keeps guardian validation rules in five SQL tables and answers every read from in-memory caches,
 * which the constructor fills after it creates the tables. Topic schemas live in a concurrent map
 * keyed by topic and are stored as JSON text, so a save updates one map entry directly. Policy and
 * rate-limit settings are instead rebuilt from their tables after each write and published as
 * immutable snapshots through volatile fields. Every write must succeed in SQL before the cache
 * changes, and readers never touch the database. The nested records describe the rule shapes that
 * callers build and that the serialization helpers convert to and from stored text.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL-backed persistent store for guardian validation rules —
 * schemas, policies, and rate limits. Rules survive restarts and are
 * editable at runtime.
 *
 * <p>On construction, the current rules are loaded from SQL into
 * an in-memory cache for fast read access.
 *
 * <p>Tables created if missing:
 * <ul>
 *   <li>{@code pvsc_topic_schemas} — per-topic structural validation rules</li>
 *   <li>{@code pvsc_policy_rules} — individual compliance policy rules</li>
 *   <li>{@code pvsc_policy_config} — global policy config (forbidden patterns, max bytes)</li>
 *   <li>{@code pvsc_rate_limits} — per-topic numeric field bounds</li>
 *   <li>{@code pvsc_rate_config} — global rate config (global max, negatives)</li>
 * </ul>
 */
public final class GuardianRulesStore implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GuardianRulesStore.class);
    /**
     * Shared by all instances and never reconfigured; a configured Jackson ObjectMapper can be
     * used from several threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // ===== Schema Types =====

    public record TopicSchema(
            String topic,
            Map<String, FieldRule> requiredFields,
            Map<String, FieldRule> optionalFields,
            boolean allowExtraFields,
            KeyPolicy keyPolicy
    ) {
        /**
         * Builds a schema with a null key policy. serializeSchema leaves a null policy out of the
         * stored JSON, and deserializeSchema reads its absence back as null.
         */
        public TopicSchema(String topic, Map<String, FieldRule> requiredFields,
                           Map<String, FieldRule> optionalFields, boolean allowExtraFields) {
            this(topic, requiredFields, optionalFields, allowExtraFields, null);
        }
    }

    /**
     * Constraint on an event's key: whether a key must be present, an optional regular expression
     * it must fully match, and a description that is appended to any error text.
     */
    public record KeyPolicy(
            boolean required,
            String pattern,
            String description
    ) {
        public static KeyPolicy required(String description) {
            return new KeyPolicy(true, null, description);
        }

        public static KeyPolicy requiredPattern(String pattern, String description) {
            return new KeyPolicy(true, pattern, description);
        }

        /**
         * Returns an error message when the key breaks the policy, or empty when it passes. A null
         * key counts as empty. The pattern is checked only for a non-empty key, so an optional key
         * may be absent but must match when given. String.matches requires the whole key to match:
         * with pattern "[A-Z]{3}-\\d+", key "ABC-12" passes and "ABC-12x" yields the mismatch
         * message. The pattern is compiled again on every call.
         */
        public Optional<String> validate(String key) {
            String safeKey = key == null ? "" : key;
            if (required && safeKey.isEmpty()) {
                // The description is added in parentheses only when it is non-blank, for example
                // "Topic requires an event key (order id)".
                String suffix = description == null || description.isBlank()
                        ? "" : " (" + description + ")";
                return Optional.of("Topic requires an event key" + suffix);
            }
            if (pattern != null && !pattern.isBlank() && !safeKey.isEmpty()) {
                try {
                    if (!safeKey.matches(pattern)) {
                        String suffix = description == null || description.isBlank()
                                ? "" : " (" + description + ")";
                        return Optional.of("Event key '" + safeKey + "' does not match required pattern '"
                                + pattern + "'" + suffix);
                    }
                } catch (java.util.regex.PatternSyntaxException ignored) {
                    // An invalid pattern is treated as no constraint.
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Constraints for one field. The boxed types let null mean that a bound or list is not set,
     * and each factory below fills only the parts that fit its type.
     */
    public record FieldRule(
            String type,
            Double min,
            Double max,
            Integer minLength,
            Integer maxLength,
            List<String> allowedValues
    ) {
        public static FieldRule ofType(String type) {
            return new FieldRule(type, null, null, null, null, null);
        }

        public static FieldRule number(Double min, Double max) {
            return new FieldRule("number", min, max, null, null, null);
        }

        public static FieldRule string(Integer minLength, Integer maxLength) {
            return new FieldRule("string", null, null, minLength, maxLength, null);
        }

        /**
         * List.copyOf takes an immutable snapshot of the allowed values and throws
         * NullPointerException for a null list or a null element.
         */
        public static FieldRule enumOf(String type, List<String> allowed) {
            return new FieldRule(type, null, null, null, null, List.copyOf(allowed));
        }
    }

    // ===== Policy Types =====

    public record PolicyRuleSet(
            List<String> forbiddenPatterns,
            int maxPayloadBytes,
            List<PolicyRule> rules
    ) {
        /**
         * 262_144 is 256 × 1024 bytes. reloadPolicies starts from the same value when the stored
         * config has no size.
         */
        public static PolicyRuleSet defaults() {
            return new PolicyRuleSet(List.of(), 262_144, List.of());
        }
    }

    /**
     * Stored as one row per rule in pvsc_policy_rules. All fields are kept as text and this store
     * does not interpret them; a null id gets a random UUID when saved.
     */
    public record PolicyRule(
            String id,
            String name,
            String topic,
            String condition,
            String action,
            String message
    ) {}

    // ===== Rate Limit Types =====

    public record RateLimitConfig(
            double globalMaxAmount,
            boolean rejectNegatives,
            Map<String, TopicRateLimit> perTopic
    ) {
        /**
         * These are the same defaults that reloadRateLimits falls back to for any missing config
         * key.
         */
        public static RateLimitConfig defaults() {
            return new RateLimitConfig(10_000_000.0, true, Map.of());
        }
    }

    /**
     * Maps a field name to its bounds for one topic; instances published by reloadRateLimits hold
     * immutable maps.
     */
    public record TopicRateLimit(
            Map<String, NumericLimit> fieldLimits
    ) {}

    /**
     * Bounds for one numeric field; setRateLimit rejects a min greater than max but allows the two
     * to be equal.
     */
    public record NumericLimit(
            double min,
            double max
    ) {}

    // ===== In-Memory Cache =====

    private final ConcurrentHashMap<String, TopicSchema> schemaCache = new ConcurrentHashMap<>();
    /**
     * Replaced by a new immutable PolicyRuleSet on each successful reload, and volatile makes the
     * new snapshot visible to readers without locking. It holds the defaults until a reload
     * succeeds.
     */
    private volatile PolicyRuleSet policyCache = PolicyRuleSet.defaults();
    /**
     * Published the same way as policyCache: replaced whole, never changed in place.
     */
    private volatile RateLimitConfig rateLimitCache = RateLimitConfig.defaults();

    private final DataSource dataSource;
    /**
     * Chosen once from the data source and used to build the upsert statement for each write.
     */
    private final SqlDialect dialect;

    public GuardianRulesStore(Connection connection) {
        // Rejects a null connection up front with a clear message, then delegates so that both
        // constructors share the same setup.
        this(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection must not be null")));
    }

    /**
     * Tables are created before the caches load; if they were missing, the reload queries would
     * fail, be logged, and leave the caches empty or at defaults. If table creation fails,
     * PulseConfigException escapes and no instance is returned.
     */
    public GuardianRulesStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.dialect = SqlDialect.forDataSource(dataSource);
        initSchema();
        reloadCache();
    }

    private void initSchema() {
        // Each CREATE uses IF NOT EXISTS, so constructing again against the same database keeps
        // existing rows. A failure skips the remaining statements.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // schema_json holds the JSON from serializeSchema, which omits the topic because the
            // topic is the key; updated_at holds Instant.toString text.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pvsc_topic_schemas (
                        topic VARCHAR(255) PRIMARY KEY,
                        schema_json CLOB NOT NULL,
                        updated_at VARCHAR(64) NOT NULL
                    )
                    """);
            // The column sizes limit condition and message to 1024 characters and action to 32.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pvsc_policy_rules (
                        id VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        topic VARCHAR(255) NOT NULL,
                        condition VARCHAR(1024) NOT NULL,
                        action VARCHAR(32) NOT NULL,
                        message VARCHAR(1024) NOT NULL
                    )
                    """);
            // Key-value rows. The recognised keys are forbiddenPatterns, stored as a JSON array,
            // and maxPayloadBytes, stored as decimal text.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pvsc_policy_config (
                        config_key VARCHAR(64) PRIMARY KEY,
                        config_value CLOB NOT NULL
                    )
                    """);
            // The composite key allows one min/max pair per field per topic, so saving the same
            // pair again overwrites it.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pvsc_rate_limits (
                        topic VARCHAR(255) NOT NULL,
                        field VARCHAR(255) NOT NULL,
                        min_value DOUBLE NOT NULL,
                        max_value DOUBLE NOT NULL,
                        PRIMARY KEY (topic, field)
                    )
                    """);
            // The recognised keys are globalMaxAmount and rejectNegatives; both are stored as text
            // and parsed on reload.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pvsc_rate_config (
                        config_key VARCHAR(64) PRIMARY KEY,
                        config_value VARCHAR(255) NOT NULL
                    )
                    """);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize guardian rules schema", e);
        }
    }

    /**
     * The three reloads are independent and each catches its own failures, so one unreadable table
     * does not stop the others from loading.
     */
    private void reloadCache() {
        reloadSchemas();
        reloadPolicies();
        reloadRateLimits();
    }

    /**
     * Empties the map before querying, so topics removed from SQL disappear. Rows whose JSON
     * cannot be read are logged by deserializeSchema and skipped, and the other topics stay
     * usable.
     */
    private void reloadSchemas() {
        schemaCache.clear();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT topic, schema_json FROM pvsc_topic_schemas");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String topic = rs.getString("topic");
                String json = rs.getString("schema_json");
                TopicSchema schema = deserializeSchema(topic, json);
                if (schema != null) {
                    schemaCache.put(topic, schema);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to reload schema cache: {}", e.getMessage());
        }
    }

    /**
     * Rebuilds the whole policy snapshot from two queries and publishes it only if both succeed.
     * On any exception, such as malformed JSON or a non-numeric size, it logs the error and keeps
     * the previous snapshot. synchronized makes concurrent reloads run one at a time.
     */
    private synchronized void reloadPolicies() {
        try {
            List<String> forbiddenPatterns = new ArrayList<>();
            int maxPayloadBytes = 262_144;

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT config_key, config_value FROM pvsc_policy_config");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("config_key");
                    String value = rs.getString("config_value");
                    // Unknown keys are ignored, and missing keys keep the defaults set above.
                    switch (key) {
                        case "forbiddenPatterns" -> forbiddenPatterns = MAPPER.readValue(value,
                                new TypeReference<>() {});
                        case "maxPayloadBytes" -> maxPayloadBytes = Integer.parseInt(value);
                    }
                }
            }

            List<PolicyRule> rules = new ArrayList<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT id, name, topic, condition, action, message FROM pvsc_policy_rules");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rules.add(new PolicyRule(
                            rs.getString("id"),
                            rs.getString("name"),
                            rs.getString("topic"),
                            rs.getString("condition"),
                            rs.getString("action"),
                            rs.getString("message")
                    ));
                }
            }

            // List.copyOf makes the published lists immutable, so readers cannot alter the shared
            // snapshot.
            this.policyCache = new PolicyRuleSet(List.copyOf(forbiddenPatterns), maxPayloadBytes, List.copyOf(rules));
        } catch (Exception e) {
            log.error("Failed to reload policy cache: {}", e.getMessage());
        }
    }

    /**
     * Follows the same steps as reloadPolicies: start from defaults, apply config rows, then add
     * per-field limits, keeping the old snapshot on any exception.
     */
    private synchronized void reloadRateLimits() {
        try {
            double globalMax = 10_000_000.0;
            boolean rejectNeg = true;
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT config_key, config_value FROM pvsc_rate_config");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    switch (rs.getString("config_key")) {
                        case "globalMaxAmount" -> globalMax = Double.parseDouble(rs.getString("config_value"));
                        // Boolean.parseBoolean returns true only for "true", ignoring case; any
                        // other stored text reads as false.
                        case "rejectNegatives" -> rejectNeg = Boolean.parseBoolean(rs.getString("config_value"));
                    }
                }
            }

            Map<String, TopicRateLimit> perTopic = new HashMap<>();
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "SELECT topic, field, min_value, max_value FROM pvsc_rate_limits");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String topic = rs.getString("topic");
                    String field = rs.getString("field");
                    double min = rs.getDouble("min_value");
                    double max = rs.getDouble("max_value");
                    // Groups rows by topic into mutable maps while reading. For example, rows
                    // (payments, amount, 0, 500) and (payments, fee, 0, 20) produce one
                    // TopicRateLimit that holds both fields.
                    perTopic.computeIfAbsent(topic, k -> new TopicRateLimit(new HashMap<>()))
                            .fieldLimits().put(field, new NumericLimit(min, max));
                }
            }

            // Copies each inner map and then the outer map into immutable maps, so neither readers
            // nor later reloads can change the published config.
            this.rateLimitCache = new RateLimitConfig(globalMax, rejectNeg,
                    Map.copyOf(perTopic.entrySet().stream()
                            .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    entry -> new TopicRateLimit(
                                            Map.copyOf(entry.getValue().fieldLimits()))))));
        } catch (Exception e) {
            log.error("Failed to reload rate limit cache: {}", e.getMessage());
        }
    }

    // ===== Schema Operations =====

    public void saveSchema(TopicSchema schema) {
        Objects.requireNonNull(schema, "schema must not be null");
        Objects.requireNonNull(schema.topic(), "topic must not be null");
        if (schema.topic().isBlank()) {
            throw new IllegalArgumentException("topic must not be blank");
        }

        // Writes the row first and updates the cache only after executeUpdate succeeds, so a
        // failed write leaves the cached schema unchanged. Parameters are bound as topic, JSON,
        // timestamp, which requires dialect.upsert to place the key column before the update
        // columns, in the order listed.
        try {
            String json = serializeSchema(schema);
            String sql = dialect.upsert(
                    "pvsc_topic_schemas",
                    List.of("topic"),
                    List.of("schema_json", "updated_at"));

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema.topic());
                ps.setString(2, json);
                ps.setString(3, Instant.now().toString());
                ps.executeUpdate();
            }
            // The caller's object goes into the cache as given, and its maps are not copied here,
            // unlike schemas loaded through deserializeSchema.
            schemaCache.put(schema.topic(), schema);
            log.info("Schema saved for topic: {} ({} required, {} optional fields)",
                    schema.topic(), schema.requiredFields().size(), schema.optionalFields().size());
        } catch (Exception e) {
            // Any failure in this block, including serialization, is wrapped in
            // PulseConfigException with the topic in the message.
            throw new PulseConfigException("Failed to save schema for topic: " + schema.topic(), e);
        }
    }

    /**
     * Reads only the cache; ConcurrentHashMap.get throws NullPointerException for a null topic.
     */
    public Optional<TopicSchema> getSchema(String topic) {
        return Optional.ofNullable(schemaCache.get(topic));
    }

    /**
     * Returns an immutable copy of the current values, in no defined order.
     */
    public List<TopicSchema> getAllSchemas() {
        return List.copyOf(schemaCache.values());
    }

    /**
     * Deleting an absent topic changes nothing and still logs. The cache entry is removed only
     * after the SQL delete succeeds.
     */
    public void deleteSchema(String topic) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pvsc_topic_schemas WHERE topic = ?")) {
            ps.setString(1, topic);
            ps.executeUpdate();
            schemaCache.remove(topic);
            log.info("Schema deleted for topic: {}", topic);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to delete schema for topic: " + topic, e);
        }
    }

    // ===== Policy Operations =====

    public void savePolicyRule(PolicyRule rule) {
        Objects.requireNonNull(rule, "rule must not be null");
        // A null id becomes a random 36-character UUID, which fits the id column. The generated id
        // is not returned, so callers find it through getPolicyRuleSet; an existing id makes the
        // upsert replace that rule.
        String id = rule.id() != null ? rule.id() : UUID.randomUUID().toString();
        String sql = dialect.upsert(
                "pvsc_policy_rules",
                List.of("id"),
                List.of("name", "topic", "condition", "action", "message"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, rule.name());
            ps.setString(3, rule.topic());
            ps.setString(4, rule.condition());
            ps.setString(5, rule.action());
            ps.setString(6, rule.message());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to save policy rule: " + rule.name(), e);
        }
        // Reloads the whole policy table rather than patching the cache, so the snapshot matches
        // SQL. A reload failure is only logged, so this method can return normally with a stale
        // snapshot.
        reloadPolicies();
        log.info("Policy rule saved: {} (topic={}, action={})", rule.name(), rule.topic(), rule.action());
    }

    public void deletePolicyRule(String ruleId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pvsc_policy_rules WHERE id = ?")) {
            ps.setString(1, ruleId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to delete policy rule: " + ruleId, e);
        }
        // Runs only when the delete succeeded; deleting an unknown id leaves the table unchanged.
        reloadPolicies();
        log.info("Policy rule deleted: {}", ruleId);
    }

    /**
     * Stores the list as one JSON array under forbiddenPatterns, replacing the previous list
     * entirely. An empty list clears it, and the patterns are not compiled or checked here.
     */
    public void setForbiddenPatterns(List<String> patterns) {
        Objects.requireNonNull(patterns, "patterns must not be null");
        try {
            String json = MAPPER.writeValueAsString(patterns);
            upsertPolicyConfig("forbiddenPatterns", json);
        } catch (Exception e) {
            throw new PulseConfigException("Failed to save forbidden patterns", e);
        }
        reloadPolicies();
    }

    /**
     * Zero and negative sizes are rejected before any write. The value is stored as decimal text
     * that reloadPolicies reads back with Integer.parseInt.
     */
    public void setMaxPayloadBytes(int maxBytes) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxPayloadBytes must be positive");
        }
        upsertPolicyConfig("maxPayloadBytes", String.valueOf(maxBytes));
        reloadPolicies();
    }

    /**
     * Returns the current immutable snapshot without querying SQL.
     */
    public PolicyRuleSet getPolicyRuleSet() {
        return policyCache;
    }

    // ===== Rate Limit Operations =====

    public void setRateLimit(String topic, String field, double min, double max) {
        // Equal bounds are allowed; for example, min 5 and max 5 pin a field to one value. The
        // write replaces any earlier limit for the same topic and field, and the cache is rebuilt
        // afterwards.
        Objects.requireNonNull(topic, "topic must not be null");
        Objects.requireNonNull(field, "field must not be null");
        if (min > max) {
            throw new IllegalArgumentException("min must be <= max");
        }
        String sql = dialect.upsert(
                "pvsc_rate_limits",
                List.of("topic", "field"),
                List.of("min_value", "max_value"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, topic);
            ps.setString(2, field);
            ps.setDouble(3, min);
            ps.setDouble(4, max);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to save rate limit", e);
        }
        reloadRateLimits();
        log.info("Rate limit set: topic={} field={} min={} max={}", topic, field, min, max);
    }

    /**
     * No null checks are made here. Deleting an absent pair is harmless, and the rate cache is
     * rebuilt from SQL afterwards.
     */
    public void deleteRateLimit(String topic, String field) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pvsc_rate_limits WHERE topic = ? AND field = ?")) {
            ps.setString(1, topic);
            ps.setString(2, field);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to delete rate limit", e);
        }
        reloadRateLimits();
    }

    public void setGlobalMaxAmount(double max) {
        if (max <= 0) {
            throw new IllegalArgumentException("globalMaxAmount must be positive");
        }
        // String.valueOf produces text that Double.parseDouble reads back to the same value; for
        // example, 1.0E7 is stored as "1.0E7".
        upsertRateConfig("globalMaxAmount", String.valueOf(max));
        reloadRateLimits();
    }

    public void setRejectNegatives(boolean reject) {
        // Stored as "true" or "false", which reloadRateLimits parses back.
        upsertRateConfig("rejectNegatives", String.valueOf(reject));
        reloadRateLimits();
    }

    /**
     * Returns the current immutable snapshot without querying SQL.
     */
    public RateLimitConfig getRateLimitConfig() {
        return rateLimitCache;
    }

    // ===== SQL Helpers =====

    private void upsertPolicyConfig(String key, String value) {
        // Binds key then value, matching the key column and the single update column passed to
        // dialect.upsert, so an existing key gets its value replaced. Errors surface as
        // PulseConfigException before the caller's reload runs.
        String sql = dialect.upsert(
                "pvsc_policy_config",
                List.of("config_key"),
                List.of("config_value"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to upsert policy config: " + key, e);
        }
    }

    private void upsertRateConfig(String key, String value) {
        // Works like upsertPolicyConfig but writes to pvsc_rate_config, whose value column holds
        // at most 255 characters.
        String sql = dialect.upsert(
                "pvsc_rate_config",
                List.of("config_key"),
                List.of("config_value"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to upsert rate config: " + key, e);
        }
    }

    // ===== Serialization =====

    private String serializeSchema(TopicSchema schema) {
        // Builds an ordered map so the JSON keys always appear in the same order, and leaves out
        // the topic because it is the row key. Jackson writes each FieldRule with all its
        // components, nulls included. keyPolicy is written only when present, and its pattern and
        // description are omitted when null, for example {"required":true,"description":"order
        // id"}.
        try {
            var map = new LinkedHashMap<String, Object>();
            map.put("requiredFields", schema.requiredFields());
            map.put("optionalFields", schema.optionalFields());
            map.put("allowExtraFields", schema.allowExtraFields());
            if (schema.keyPolicy() != null) {
                var kp = new LinkedHashMap<String, Object>();
                kp.put("required", schema.keyPolicy().required());
                if (schema.keyPolicy().pattern() != null) {
                    kp.put("pattern", schema.keyPolicy().pattern());
                }
                if (schema.keyPolicy().description() != null) {
                    kp.put("description", schema.keyPolicy().description());
                }
                map.put("keyPolicy", kp);
            }
            return MAPPER.writeValueAsString(map);
        } catch (Exception e) {
            throw new PulseConfigException("Failed to serialize schema", e);
        }
    }

    /**
     * Returns null instead of throwing when the JSON cannot be read, which makes reloadSchemas
     * skip that topic. A missing allowExtraFields defaults to true, while a present but
     * non-boolean value reads as false. Map.copyOf makes the field maps immutable but drops their
     * insertion order.
     */
    private TopicSchema deserializeSchema(String topic, String json) {
        try {
            Map<String, Object> map = MAPPER.readValue(json, new TypeReference<>() {});
            Map<String, FieldRule> required = deserializeFieldRules(
                    castToMapOfMaps(map.get("requiredFields")));
            Map<String, FieldRule> optional = deserializeFieldRules(
                    castToMapOfMaps(map.get("optionalFields")));
            boolean allowExtra = map.containsKey("allowExtraFields")
                    ? Boolean.TRUE.equals(map.get("allowExtraFields"))
                    : true;
            KeyPolicy keyPolicy = null;
            Object kpRaw = map.get("keyPolicy");
            // A missing required flag means false, and a non-string pattern or description becomes
            // null instead of causing a failure.
            if (kpRaw instanceof Map<?, ?> kpMap) {
                boolean kpRequired = Boolean.TRUE.equals(kpMap.get("required"));
                String kpPattern = kpMap.get("pattern") instanceof String s ? s : null;
                String kpDesc = kpMap.get("description") instanceof String s ? s : null;
                keyPolicy = new KeyPolicy(kpRequired, kpPattern, kpDesc);
            }
            return new TopicSchema(topic, Map.copyOf(required), Map.copyOf(optional),
                    allowExtra, keyPolicy);
        } catch (Exception e) {
            log.error("Failed to deserialize schema for topic {}: {}", topic, e.getMessage());
            return null;
        }
    }

    /**
     * A missing section becomes an empty map. The cast is unchecked, so a value of the wrong shape
     * is not caught here; it fails later with ClassCastException, which deserializeSchema catches.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> castToMapOfMaps(Object obj) {
        if (obj == null) return Map.of();
        return (Map<String, Map<String, Object>>) obj;
    }

    /**
     * Rebuilds each FieldRule from its JSON properties. "type" defaults to "string" only when the
     * key is absent, so an explicit null stays null. Bounds may arrive as any JSON number or as
     * numeric text.
     */
    @SuppressWarnings("unchecked")
    private Map<String, FieldRule> deserializeFieldRules(Map<String, Map<String, Object>> raw) {
        var result = new LinkedHashMap<String, FieldRule>();
        for (var entry : raw.entrySet()) {
            Map<String, Object> props = entry.getValue();
            String type = (String) props.getOrDefault("type", "string");
            Double min = toDouble(props.get("min"));
            Double max = toDouble(props.get("max"));
            Integer minLen = toInteger(props.get("minLength"));
            Integer maxLen = toInteger(props.get("maxLength"));
            // The cast is unchecked, and List.copyOf throws on a null element, which discards the
            // whole schema for that topic.
            List<String> allowed = (List<String>) props.get("allowedValues");
            result.put(entry.getKey(), new FieldRule(type, min, max, minLen, maxLen,
                    allowed != null ? List.copyOf(allowed) : null));
        }
        return result;
    }

    /**
     * Numbers are converted directly and other values are parsed from their text; for example,
     * "2.5" gives 2.5, while non-numeric text throws NumberFormatException.
     */
    private Double toDouble(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Number n) return n.doubleValue();
        return Double.valueOf(obj.toString());
    }

    private Integer toInteger(Object obj) {
        if (obj == null) return null;
        // intValue truncates toward zero, so a stored 3.9 becomes 3.
        if (obj instanceof Number n) return n.intValue();
        return Integer.valueOf(obj.toString());
    }

    @Override
    public void close() {
        // Releases no connections or other resources and only logs sizes. The rate-limit count is
        // the number of topics with limits, not the number of fields.
        log.info("GuardianRulesStore closed (schemas={}, policyRules={}, rateLimits={})",
                schemaCache.size(), policyCache.rules().size(), rateLimitCache.perTopic().size());
    }
}
