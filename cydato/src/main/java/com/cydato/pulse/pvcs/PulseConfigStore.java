/*
 * Persists the PVSC configuration and domain definitions as rows in two database tables, so values
 * changed at runtime can be reloaded after a restart. Construction resolves a SQL dialect from the
 * data source and creates both tables if they are missing, so every other method can assume they
 * exist. Config values go through putConfig as string key-value rows: persistAll writes each
 * PvscConfig field under a fixed key, and restoreInto reads them back with getAllConfig and parses
 * each into its setter. Domains are upserted as one row each, with their sub-domains stored as a
 * JSON list, and restoreDomainsInto rebuilds them and registers each into a DomainRegistry. Each
 * operation borrows its own connection from the data source and closes it before returning.
 */
package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.exception.PulseConfigException;
import com.cydato.pulse.persistence.SingleConnectionDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent configuration store — writes PVSC/domain config to the database
 * so that runtime changes survive application restarts.
 *
 * <p>Two tables (created on construction if missing):
 * <ul>
 *   <li>{@code pulse_pvsc_config} — key-value pairs for all PVSC config params</li>
 *   <li>{@code pulse_domains} — persisted domain definitions</li>
 * </ul>
 */
public final class PulseConfigStore implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseConfigStore.class);
    /**
     * One mapper is shared by all instances for the JSON text in both tables: the rejection lists
     * and the sub-domain lists.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Every method takes a fresh connection from here inside try-with-resources, so no connection
     * is held between calls.
     */
    private final javax.sql.DataSource dataSource;
    /**
     * Resolved once in the constructor; only used to build the upsert statements for the two
     * tables.
     */
    private final com.cydato.pulse.persistence.SqlDialect dialect;

    // ── Construction ─────────────────────────────────────────────────────────

    /** Connection-holder constructor — wraps the connection in a single-connection data source. */
    public PulseConfigStore(Connection connection) {
        // Wraps the single connection so the rest of the class uses the same data-source path as
        // the pooled constructor.
        this(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection must not be null")));
    }

    /** Pool-backed constructor. */
    public PulseConfigStore(javax.sql.DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // The dialect must be set before initSchema runs; the constructor order here keeps that
        // true.
        this.dialect = com.cydato.pulse.persistence.SqlDialect.forDataSource(dataSource);
        // Runs on every construction; the IF NOT EXISTS clauses make repeated runs leave existing
        // tables and rows untouched.
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement()) {
            // Config values are stored as text of any length (CLOB), with updated_at holding an
            // ISO-8601 instant string rather than a SQL timestamp.
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS pulse_pvsc_config (
                            config_key VARCHAR(128) PRIMARY KEY,
                            config_value CLOB NOT NULL,
                            updated_at VARCHAR(64) NOT NULL
                        )
                    """);
            // Sub-domains are not a separate table; each domain row carries them as a JSON array
            // in sub_domains_json.
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS pulse_domains (
                            domain_key VARCHAR(255) PRIMARY KEY,
                            display_name VARCHAR(255) NOT NULL,
                            pvsc_role VARCHAR(32) NOT NULL,
                            sub_domains_json CLOB NOT NULL,
                            updated_at VARCHAR(64) NOT NULL
                        )
                    """);
        } catch (SQLException e) {
            // Schema failure is rethrown, so a store that cannot create its tables is never
            // constructed.
            throw new PulseConfigException("Failed to initialize PulseConfigStore schema", e);
        }
    }

    // ── Config key-value ─────────────────────────────────────────────────────

    /** Persists a single config value. Upsert via the dialect-aware UPSERT clause. */
    public void putConfig(String key, String value) {
        // Key column first, then value columns; the parameters below are bound in that same order
        // (key, value, updated_at), so a new column must be added to both lists and bindings
        // together.
        String sql = dialect.upsert(
                "pulse_pvsc_config",
                java.util.List.of("config_key"),
                java.util.List.of("config_value", "updated_at"));
        // An existing key is overwritten in place, so writing the same key twice leaves one row
        // holding the latest value and timestamp.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            ps.setString(2, value);
            // Each write records its own time, so keys saved by one persistAll call can carry
            // slightly different timestamps.
            ps.setString(3, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to persist config: " + key, e);
        }
    }

    /** Reads a persisted config value, or empty if not yet saved. */
    public Optional<String> getConfig(String key) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT config_value FROM pulse_pvsc_config WHERE config_key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // At most one row can match because config_key is the primary key; a missing key
                // gives an empty Optional rather than an exception.
                return rs.next() ? Optional.of(rs.getString("config_value")) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to read config: " + key, e);
        }
    }

    /** Reads all persisted PVSC config values. */
    public Map<String, String> getAllConfig() {
        // Keeps rows in the order the database returns them; there is no ORDER BY, so that order
        // is not guaranteed.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        try (Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT config_key, config_value FROM pulse_pvsc_config")) {
            while (rs.next()) {
                result.put(rs.getString("config_key"), rs.getString("config_value"));
            }
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to load all config", e);
        }
        return result;
    }

    // ── Bulk persist from PvscConfig ─────────────────────────────────────────

    /** Persists all current PvscConfig values to the database. */
    public void persistAll(PvscConfig config) {
        // The stored key names must match the keys restoreInto looks for; some differ from the
        // accessor names (sentinelAutoResolveEnabled is saved as autoResolveEnabled).
        putConfig("guardianCount",                  String.valueOf(config.guardianCount()));
        putConfig("threshold",                      String.valueOf(config.threshold()));
        putConfig("ttlPerGuardianMs",               String.valueOf(config.ttlPerGuardianMs()));
        putConfig("degradationMode",                config.degradationMode());
        putConfig("autoResolveEnabled",             String.valueOf(config.sentinelAutoResolveEnabled()));
        putConfig("autoResolveMinConfidence",        String.valueOf(config.sentinelAutoResolveMinConfidence()));
        putConfig("minorityRateWarning",             String.valueOf(config.sentinelMinorityRateWarning()));
        putConfig("minorityRateCritical",            String.valueOf(config.sentinelMinorityRateCritical()));
        putConfig("humanEscalationDeadlineMs",       String.valueOf(config.humanEscalationDeadlineMs()));
        putConfig("humanEscalationReminderMs",       String.valueOf(config.humanEscalationReminderMs()));
        putConfig("concurrencyDefaultStrategy",      config.concurrencyDefaultStrategy());
        putConfig("splitBrainMinSlotRatio",          String.valueOf(config.splitBrainMinSlotRatio()));
        putConfig("poolExhaustionWaitTimeoutMs",     String.valueOf(config.poolExhaustionWaitTimeoutMs()));
        putConfig("poolExhaustionAllowCrossPoolSubstitute", String.valueOf(config.poolExhaustionAllowCrossPoolSubstitute()));
        putConfig("poolExhaustionAllowHumanAsGuardian",     String.valueOf(config.poolExhaustionAllowHumanAsGuardian()));

        // Persist rejection lists as JSON
        try {
            // Only a serialization failure is caught and logged here; a database failure on these
            // two keys propagates from putConfig as PulseConfigException.
            putConfig("criticalRejections",  MAPPER.writeValueAsString(config.criticalRejections()));
            // Values are JSON arrays of strings, for example ["a","b"], which restoreInto reads
            // back as List<String>.
            putConfig("advisoryRejections",  MAPPER.writeValueAsString(config.advisoryRejections()));
        } catch (JsonProcessingException e) {
            // On a serialization failure neither rejection key is written by this call, and the
            // earlier fifteen keys stay saved.
            log.error("Failed to serialize rejection lists: {}", e.getMessage());
        }
        // Fifteen scalar keys plus the two rejection lists make the seventeen counted here.
        log.debug("PVSC config persisted to H2 (17 keys)");
    }

    /** Restores persisted config values into a PvscConfig instance.
     *  If no persisted values exist, the YAML defaults are used as-is. */
    @SuppressWarnings("unchecked")
    public void restoreInto(PvscConfig config) {
        // Loads every row at once, then sets only the fields whose key is present.
        Map<String, String> all = getAllConfig();
        // No rows means nothing was ever persisted, so the config object keeps whatever values it
        // already had.
        if (all.isEmpty()) {
            log.info("No persisted PVSC config found — using defaults from pvsc-config.yml");
            return;
        }

        // Keys that are absent leave their field unchanged, so a database saved with fewer keys
        // still restores the rest.
        try {
            if (all.containsKey("guardianCount"))
                config.setGuardianCount(Integer.parseInt(all.get("guardianCount")));
            if (all.containsKey("threshold"))
                config.setThreshold(Double.parseDouble(all.get("threshold")));
            if (all.containsKey("ttlPerGuardianMs"))
                config.setTtlPerGuardianMs(Long.parseLong(all.get("ttlPerGuardianMs")));
            if (all.containsKey("degradationMode"))
                config.setDegradationMode(all.get("degradationMode"));
            // Boolean.parseBoolean yields false for any text other than a case-insensitive "true",
            // so a malformed value becomes false without error.
            if (all.containsKey("autoResolveEnabled"))
                config.setAutoResolveEnabled(Boolean.parseBoolean(all.get("autoResolveEnabled")));
            if (all.containsKey("autoResolveMinConfidence"))
                config.setAutoResolveMinConfidence(Double.parseDouble(all.get("autoResolveMinConfidence")));
            if (all.containsKey("minorityRateWarning"))
                config.setMinorityRateWarning(Double.parseDouble(all.get("minorityRateWarning")));
            if (all.containsKey("minorityRateCritical"))
                config.setMinorityRateCritical(Double.parseDouble(all.get("minorityRateCritical")));
            if (all.containsKey("humanEscalationDeadlineMs"))
                config.setHumanEscalationDeadlineMs(Long.parseLong(all.get("humanEscalationDeadlineMs")));
            if (all.containsKey("humanEscalationReminderMs"))
                config.setHumanEscalationReminderMs(Long.parseLong(all.get("humanEscalationReminderMs")));
            if (all.containsKey("concurrencyDefaultStrategy"))
                config.setConcurrencyDefaultStrategy(all.get("concurrencyDefaultStrategy"));
            if (all.containsKey("splitBrainMinSlotRatio"))
                config.setSplitBrainMinSlotRatio(Double.parseDouble(all.get("splitBrainMinSlotRatio")));
            if (all.containsKey("poolExhaustionWaitTimeoutMs"))
                config.setPoolExhaustionWaitTimeoutMs(Long.parseLong(all.get("poolExhaustionWaitTimeoutMs")));
            if (all.containsKey("poolExhaustionAllowCrossPoolSubstitute"))
                config.setPoolExhaustionAllowCrossPoolSubstitute(Boolean.parseBoolean(all.get("poolExhaustionAllowCrossPoolSubstitute")));
            if (all.containsKey("poolExhaustionAllowHumanAsGuardian"))
                config.setPoolExhaustionAllowHumanAsGuardian(Boolean.parseBoolean(all.get("poolExhaustionAllowHumanAsGuardian")));

            // The anonymous TypeReference carries the generic List<String> type to Jackson.
            if (all.containsKey("criticalRejections"))
                config.setCriticalRejections(MAPPER.readValue(all.get("criticalRejections"),
                        new TypeReference<List<String>>() {}));
            if (all.containsKey("advisoryRejections"))
                config.setAdvisoryRejections(MAPPER.readValue(all.get("advisoryRejections"),
                        new TypeReference<List<String>>() {}));

            log.info("PVSC config restored from H2 ({} keys)", all.size());
        } catch (Exception e) {
            // Any parse failure stops the restore at that key: setters already called keep their
            // restored values, later keys keep their current ones, and nothing is rethrown.
            log.error("Failed to restore PVSC config from H2: {}", e.getMessage());
        }
    }

    // ── Domain persistence ───────────────────────────────────────────────────

    /** Persists a domain definition. */
    public void saveDomain(DomainDefinition domain) {
        try {
            // Each sub-domain becomes a {key, displayName} object, in the iteration order of the
            // subDomains map; Map.of rejects null values, so a sub-domain with a null key or name
            // fails the save.
            String subsJson = MAPPER.writeValueAsString(
                    domain.subDomains().values().stream()
                            .map(s -> Map.of("key", s.key(), "displayName", s.displayName()))
                            .toList());
            // Same binding order as putConfig: domain_key, then the four value columns.
            String sql = dialect.upsert(
                    "pulse_domains",
                    java.util.List.of("domain_key"),
                    java.util.List.of("display_name", "pvsc_role", "sub_domains_json", "updated_at"));
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, domain.key());
                ps.setString(2, domain.displayName());
                // The role is stored in its lowercase YAML form, for example "compliance".
                ps.setString(3, domain.pvscRole().yamlValue());
                ps.setString(4, subsJson);
                ps.setString(5, java.time.Instant.now().toString());
                ps.executeUpdate();
            }
            log.debug("Domain persisted: {} (role={})", domain.key(), domain.pvscRole());
        } catch (Exception e) {
            // Serialization, SQL and any other failure are all rethrown as PulseConfigException.
            throw new PulseConfigException("Failed to persist domain: " + domain.key(), e);
        }
    }

    /** Restores all persisted domains into the registry. */
    @SuppressWarnings("unchecked")
    public void restoreDomainsInto(DomainRegistry registry) {
        try (Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT domain_key, display_name, pvsc_role, sub_domains_json FROM pulse_domains")) {
            int count = 0;
            while (rs.next()) {
                String key = rs.getString("domain_key");
                String displayName = rs.getString("display_name");
                String roleStr = rs.getString("pvsc_role");
                String subsJson = rs.getString("sub_domains_json");

                PvscRole role;
                try {
                    // The stored YAML form is uppercased to match the enum constant, so
                    // "compliance" becomes COMPLIANCE; an unrecognised value falls back to
                    // STANDARD instead of failing.
                    role = PvscRole.valueOf(roleStr.toUpperCase());
                } catch (IllegalArgumentException e) {
                    role = PvscRole.STANDARD;
                }

                LinkedHashMap<String, DomainDefinition.SubDomainDefinition> subDomains = new LinkedHashMap<>();
                // A bad sub-domain JSON is logged and the domain is still registered, with
                // whatever sub-domains were added before the failure.
                try {
                    List<Map<String, String>> subsList = MAPPER.readValue(subsJson,
                            new TypeReference<List<Map<String, String>>>() {});
                    for (Map<String, String> sub : subsList) {
                        String sk = sub.get("key");
                        // A sub-domain saved without a displayName uses its key as the name.
                        String sn = sub.getOrDefault("displayName", sk);
                        subDomains.put(sk, new DomainDefinition.SubDomainDefinition(sk, sn));
                    }
                } catch (Exception e) {
                    log.warn("Failed to parse sub-domains for {}: {}", key, e.getMessage());
                }

                // Registers the rebuilt domain in the given registry.
                registry.register(new DomainDefinition(key, displayName, role, subDomains));
                count++;
            }
            if (count > 0) {
                log.info("Restored {} domains from H2 into registry", count);
            }
        } catch (SQLException e) {
            // A database error is logged, not thrown; domains registered before the error stay in
            // the registry.
            log.error("Failed to restore domains from H2: {}", e.getMessage());
        }
    }

    /** Deletes a persisted domain. */
    public void deleteDomain(String domainKey) {
        // Deleting a key that has no row changes nothing and does not raise an error.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_domains WHERE domain_key = ?")) {
            ps.setString(1, domainKey);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to delete domain: " + domainKey, e);
        }
    }

    @Override
    public void close() {
        // Only logs; the data source and any connection it wraps are left for their owner to
        // close.
        log.info("PulseConfigStore closed");
    }
}
