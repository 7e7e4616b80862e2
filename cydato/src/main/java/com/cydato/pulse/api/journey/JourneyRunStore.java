package com.cydato.pulse.api.journey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed persistence for {@link JourneyRun}.
 *
 * <p><strong>Storage shape.</strong> Single wide row per run; step
 * outputs + initial input are CLOB JSON columns. The upsert statement
 * is built by {@link SqlDialect}.
 *
 * <p><strong>Read-through semantics.</strong>
 * {@link JourneyService} keeps an in-memory map as a hot cache;
 * this store is the recovery path on cold start.
 *
 * <p><strong>No-DS mode.</strong> The static {@link #IN_MEMORY}
 * sentinel no-ops every write and returns empty for every read.
 */
public final class JourneyRunStore {

    private static final Logger log = LoggerFactory.getLogger(JourneyRunStore.class);
    /**
     * One mapper serves every instance and thread; Jackson mappers can be shared once configured,
     * and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared no-op store. Every instance-method call short-circuits —
     * writes are silent, reads return empty.
     */
    public static final JourneyRunStore IN_MEMORY = new JourneyRunStore();

    private final DataSource dataSource;
    private final SqlDialect dialect;
    /**
     * True only for IN_MEMORY, where dataSource and dialect are null, so every public method must
     * test it before touching either.
     */
    private final boolean inMemoryNoop;

    /**
     * Construct a real, JDBC-backed store over a single connection.
     * Table creation is idempotent.
     */
    public JourneyRunStore(Connection connection) {
        // The null check runs before wrapping, so a null connection fails here with the parameter
        // named.
        this(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")));
    }

    public JourneyRunStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // The dialect is resolved once per store; upsert depends on it for the statement text.
        this.dialect = SqlDialect.forDataSource(dataSource);
        this.inMemoryNoop = false;
        // The schema is created during construction, so a store that exists has its table; a
        // failure ends construction instead.
        initSchema();
    }

    /**
     * Singleton no-op constructor — used by {@link #IN_MEMORY}. Every
     * write silently returns; every read returns empty.
     */
    private JourneyRunStore() {
        this.dataSource = null;
        this.dialect = null;
        this.inMemoryNoop = true;
    }

    private void initSchema() {
        try (Connection c = dataSource.getConnection();
                Statement s = c.createStatement()) {
            // Single wide row. The CLOB columns (initial_input_json +
            // step_outputs_json) hold JSON serialised through Jackson.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS journey_runs (
                        id                  VARCHAR(36) PRIMARY KEY,
                        journey_id          VARCHAR(128) NOT NULL,
                        user_id             VARCHAR(128),
                        status              VARCHAR(16)  NOT NULL,
                        current_step_index  INT          NOT NULL,
                        total_steps         INT          NOT NULL,
                        initial_input_json  CLOB,
                        step_outputs_json   CLOB,
                        error_message       CLOB,
                        started_at          BIGINT       NOT NULL,
                        updated_at          BIGINT       NOT NULL
                    )
                    """);
            // Add org_id if missing. Failures here are swallowed so
            // re-boots are safe.
            try {
                // Rows that existed before this column was added receive the fixed default org id.
                // Only this statement's exception is ignored; a CREATE TABLE failure still aborts
                // construction below.
                s.execute("ALTER TABLE journey_runs ADD COLUMN IF NOT EXISTS "
                        + "org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'");
            } catch (SQLException ignored) {
                // Column already present or ALTER unsupported; keep going.
            }
        } catch (SQLException se) {
            // Unchecked, so the constructors need no throws clause.
            throw new IllegalStateException("Failed to init journey_runs schema", se);
        }
    }

    /** Upsert the latest state of {@code run}. Idempotent on {@code id}. */
    public void upsert(JourneyRun run) {
        // Must precede the dialect call, because the dialect is null in no-op mode.
        if (inMemoryNoop) {
            return;
        }
        // Dialect-specific upsert keyed on id; we always pass the complete row.
        String sql = dialect.upsert(
                "journey_runs",
                List.of("id"),
                List.of("journey_id", "user_id", "status", "current_step_index",
                        "total_steps", "initial_input_json", "step_outputs_json",
                        "error_message", "started_at", "updated_at", "org_id"));
        // Bind indexes follow the column lists above, key first: id=1, journey_id=2 … org_id=12. A
        // column added to either list needs a matching index below.
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, run.id());
            ps.setString(2, run.journeyId());
            if (run.userId() == null) {
                // user_id is nullable, so NULL is bound with an explicit type rather than passing
                // a null string.
                ps.setNull(3, java.sql.Types.VARCHAR);
            } else {
                ps.setString(3, run.userId());
            }
            ps.setString(4, run.status().name());
            ps.setInt(5, run.currentStepIndex());
            ps.setInt(6, run.totalSteps());
            ps.setString(7, writeJson(run.initialInput()));
            ps.setString(8, writeJson(run.stepOutputs()));
            if (run.errorMessage() == null) {
                // Same typed-NULL handling for the nullable error_message CLOB.
                ps.setNull(9, java.sql.Types.CLOB);
            } else {
                ps.setString(9, run.errorMessage());
            }
            // Stored as epoch milliseconds, so sub-millisecond precision is lost on rehydration.
            ps.setLong(10, run.startedAt().toEpochMilli());
            ps.setLong(11, run.updatedAt().toEpochMilli());
            // org_id comes from the org context current at write time, not from the run.
            ps.setString(12, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to upsert journey run " + run.id(), e);
        }
    }

    /**
     * Read the latest persisted state for {@code id}, or empty if no
     * row exists.
     *
     * <p>Bypass-aware — when the org context is bypassed any caller
     * sees the row. Otherwise the read pins to the caller's current
     * (or default) org.
     */
    public Optional<JourneyRun> find(String id) {
        if (inMemoryNoop) {
            return Optional.empty();
        }
        // The bypass flag picks both the SQL text and how many parameters are bound; the two
        // branches must stay in step.
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT * FROM journey_runs WHERE id=?"
                : "SELECT * FROM journey_runs WHERE id=? AND org_id=?";
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (ResultSet rs = ps.executeQuery()) {
                // id is the primary key, so at most one row can match.
                return rs.next() ? Optional.of(readRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read journey run " + id, e);
        }
    }

    /**
     * Read every run visible to the caller's effective org scope,
     * newest first.
     *
     * <p>Same bypass + default-org rules as {@link #find(String)}.
     * Used by {@link JourneyService}'s constructor to warm its
     * in-memory cache.
     */
    public List<JourneyRun> findAll() {
        if (inMemoryNoop) {
            return List.of();
        }
        boolean bypass = OrgContext.isBypassed();
        List<JourneyRun> out = new ArrayList<>();
        // Newest first by started_at; rows with equal start times come back in no fixed order.
        String sql = bypass
                ? "SELECT * FROM journey_runs ORDER BY started_at DESC"
                : "SELECT * FROM journey_runs WHERE org_id=? ORDER BY started_at DESC";
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            if (!bypass) {
                ps.setString(1, OrgContext.currentOrDefault());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(readRow(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to list journey runs", e);
        }
        return out;
    }

    /** Hard-delete a run row. */
    public void delete(String id) {
        if (inMemoryNoop) {
            return;
        }
        // Same org-filter shape as find/findAll.
        boolean bypass = OrgContext.isBypassed();
        // A missing row, or one in another org, deletes nothing and raises no error; the update
        // count is not checked.
        String sql = bypass
                ? "DELETE FROM journey_runs WHERE id=?"
                : "DELETE FROM journey_runs WHERE id=? AND org_id=?";
        try (Connection c = dataSource.getConnection();
                PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete journey run " + id, e);
        }
    }

    // --- Row mapping + JSON helpers ---

    private static JourneyRun readRow(ResultSet rs) throws SQLException {
        // rehydrate takes total_steps before current_step_index, the reverse of the upsert column
        // list.
        Map<String, Object> initialInput = readJsonMap(rs.getString("initial_input_json"));
        Map<String, Map<String, Object>> stepOutputs =
                readJsonStepOutputs(rs.getString("step_outputs_json"));
        return JourneyRun.rehydrate(
                rs.getString("id"),
                rs.getString("journey_id"),
                rs.getString("user_id"),
                rs.getInt("total_steps"),
                rs.getInt("current_step_index"),
                JourneyRun.Status.valueOf(rs.getString("status")),
                initialInput,
                stepOutputs,
                rs.getString("error_message"),
                Instant.ofEpochMilli(rs.getLong("started_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    private static String writeJson(Object value) {
        try {
            // Null is written as "{}" rather than SQL NULL, so JSON columns written here are never
            // null.
            return MAPPER.writeValueAsString(value == null ? Map.of() : value);
        } catch (Exception e) {
            // An unserialisable value fails the upsert rather than overwriting the stored column.
            throw new IllegalStateException("Failed to serialise journey-run JSON column", e);
        }
    }

    private static Map<String, Object> readJsonMap(String raw) {
        if (raw == null || raw.isBlank()) {
            // Null, blank or unparsable input all yield the same immutable empty map.
            return Map.of();
        }
        try {
            return MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.warn("Failed to parse initial_input_json: {}", e.getMessage());
            return Map.of();
        }
    }

    private static Map<String, Map<String, Object>> readJsonStepOutputs(String raw) {
        if (raw == null || raw.isBlank()) {
            // Every path returns a mutable LinkedHashMap, so the rehydrated run can keep recording
            // step outputs.
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> top = MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
            Map<String, Map<String, Object>> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : top.entrySet()) {
                // Entries whose value is not a JSON object, e.g. "s1": 5, are dropped. The cast is
                // sound because JSON object keys are always strings.
                if (e.getValue() instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> typed = (Map<String, Object>) m;
                    out.put(e.getKey(), typed);
                }
            }
            return out;
        } catch (Exception e) {
            log.warn("Failed to parse step_outputs_json: {}", e.getMessage());
            return new LinkedHashMap<>();
        }
    }
}
