/*
 * Persists cost events and per-pipeline alert rules over a single JDBC connection, and answers the
 * aggregate queries that read them back. Construction detects the SQL dialect from the
 * connection's product name, then creates tables and indexes, so later methods can assume the
 * schema exists outside Postgres. Event writes and every read catch SQLException and return zero
 * or whatever rows were collected, most after logging a warning. Schema creation and alert upsert
 * or delete throw IllegalStateException instead. The injected Clock fixes "now" for the
 * trailing-window queries and for alert update stamps, and the explicit-window queries take
 * half-open [from, to) Instant ranges.
 */
package com.cydato.pulse.cost;

import com.cydato.pulse.persistence.H2Dialect;
import com.cydato.pulse.persistence.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed store for {@link CostEvent}s and per-pipeline cost alert rules.
 * The schema is created on construction unless the backend is Postgres.
 *
 * <p>Multi-dialect: the alert upsert uses {@link SqlDialect#upsert}; the other
 * statements are plain SQL strings shared by all backends.
 */
public final class CostEventStore {

    private static final Logger log = LoggerFactory.getLogger(CostEventStore.class);

    /**
     * Shared by every method. Statements are opened per call and closed by try-with-resources, but
     * the connection itself is never closed here.
     */
    private final Connection connection;
    /**
     * Sets the end of the trailing windows in avgCostPerEventOnNode and eventsObserved, and the
     * updated_at stamp in upsertAlert.
     */
    private final Clock clock;
    /**
     * Resolved once at construction. It decides whether initSchema runs and how the alert upsert
     * SQL is built.
     */
    private final SqlDialect dialect;

    /** Lightweight DTO for the daily-series endpoint. */
    public record DailyTotal(LocalDate date, long costUsdCents) {}

    /**
     * Uses the UTC system clock, so trailing windows end at the real current instant.
     */
    public CostEventStore(Connection connection) {
        this(connection, Clock.systemUTC());
    }

    /**
     * The dialect must be detected before initSchema runs, because initSchema skips DDL when the
     * backend reports postgresql. A failing DDL statement makes this constructor throw.
     */
    public CostEventStore(Connection connection, Clock clock) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.clock      = Objects.requireNonNull(clock, "clock");
        this.dialect    = detectDialect(connection);
        initSchema();
    }

    /**
     * Any failure reading the metadata or resolving the product name falls back to H2. A store
     * therefore always has a dialect, and it will then attempt the H2-style DDL.
     */
    private static SqlDialect detectDialect(Connection c) {
        try {
            return SqlDialect.forProduct(c.getMetaData().getDatabaseProductName());
        } catch (Exception e) {
            return H2Dialect.INSTANCE;
        }
    }

    private void initSchema() {
        // The Postgres schema is not created here.
        if ("postgresql".equals(dialect.backend())) return;
        // IF NOT EXISTS makes construction repeatable against an existing database. The statements
        // run in order, so the table exists before its indexes are created.
        try (Statement st = connection.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_cost_events (
                  id BIGINT AUTO_INCREMENT PRIMARY KEY,
                  pipeline_id VARCHAR(128) NOT NULL,
                  event_id VARCHAR(128) NOT NULL,
                  node_id VARCHAR(256) NOT NULL,
                  vendor VARCHAR(64) NOT NULL,
                  operation VARCHAR(128) NOT NULL,
                  quantity BIGINT NOT NULL,
                  unit VARCHAR(32) NOT NULL,
                  cost_usd_cents BIGINT NOT NULL,
                  cost_estimate BOOLEAN NOT NULL,
                  ts TIMESTAMP NOT NULL
                )
                """);
            // The pipeline-first index matches the per-pipeline window filters used by most reads.
            // The ts-only index below matches pipelinesByCost, which filters on time alone.
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_cost_events_pipeline_ts
                  ON pulse_cost_events (pipeline_id, ts DESC)
                """);
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_cost_events_ts
                  ON pulse_cost_events (ts DESC)
                """);
            // Per-pipeline cost alert rules.
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_cost_alerts (
                  pipeline_id VARCHAR(128) NOT NULL,
                  rule_kind VARCHAR(64) NOT NULL,
                  vendor VARCHAR(64) NOT NULL DEFAULT '',
                  threshold_value BIGINT NOT NULL,
                  enabled BOOLEAN NOT NULL DEFAULT TRUE,
                  updated_at TIMESTAMP NOT NULL,
                  PRIMARY KEY (pipeline_id, rule_kind, vendor)
                )
                """);
        } catch (SQLException e) {
            // Unlike the query methods, schema failure is fatal, so construction fails instead of
            // leaving each later call to fail on its own.
            throw new IllegalStateException("Failed to init pulse_cost_events schema", e);
        }
    }

    /** Append a single event. Fire-and-forget — never throws on store failure. */
    public void record(CostEvent ev) {
        // A null event fails fast with NullPointerException. Only SQLException from the insert is
        // caught below.
        Objects.requireNonNull(ev, "ev");
        final String sql = "INSERT INTO pulse_cost_events "
                + "(pipeline_id, event_id, node_id, vendor, operation, quantity, unit, "
                + "cost_usd_cents, cost_estimate, ts) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ev.pipelineId());
            ps.setString(2, ev.eventId());
            ps.setString(3, ev.nodeId());
            ps.setString(4, ev.vendor());
            ps.setString(5, ev.operation());
            ps.setLong(6, ev.quantity());
            ps.setString(7, ev.unit());
            ps.setLong(8, ev.costUsdCents());
            ps.setBoolean(9, ev.costEstimate());
            // The event's Instant is stored as a JDBC Timestamp. Reads convert it back with
            // toInstant, and every window filter compares against this column.
            ps.setTimestamp(10, Timestamp.from(ev.timestamp()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // The event is dropped after this warning with no retry, so callers never see
            // persistence errors.
            log.warn("Failed to persist cost event for pipeline {}: {}",
                    ev.pipelineId(), e.getMessage());
        }
    }

    public long totalCents(String pipelineId, Instant from, Instant to) {
        // COALESCE turns an empty window into 0 rather than NULL. For example, events of 120 and
        // 35 cents inside [from, to) give 155, while an event at exactly 'to' is excluded.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COALESCE(SUM(cost_usd_cents),0) FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND ts >= ? AND ts < ?")) {
            ps.setString(1, pipelineId);
            ps.setTimestamp(2, Timestamp.from(from));
            ps.setTimestamp(3, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            log.warn("totalCents failed: {}", e.getMessage());
            return 0L;
        }
    }

    public Map<String, Long> byVendor(String pipelineId, Instant from, Instant to) {
        // LinkedHashMap keeps the SQL order, so iteration runs from the most to the least
        // expensive vendor (ORDER BY 2 sorts on the summed column). On failure, the entries read
        // so far are still returned.
        Map<String, Long> out = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT vendor, SUM(cost_usd_cents) FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND ts >= ? AND ts < ? "
                        + "GROUP BY vendor ORDER BY 2 DESC")) {
            ps.setString(1, pipelineId);
            ps.setTimestamp(2, Timestamp.from(from));
            ps.setTimestamp(3, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            log.warn("byVendor failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Returns one row per UTC day from the day of {@code from} through the day
     * of {@code to}, each with that day's total cost of events in
     * {@code [from, to)}. Days with no events return a row with 0 (dense series).
     */
    public List<DailyTotal> dailySeries(String pipelineId, Instant from, Instant to) {
        // Bucket by UTC day in Java.
        Map<LocalDate, long[]> bucket = new LinkedHashMap<>();
        // Rows are summed per UTC date into single-element long arrays, so computeIfAbsent hands
        // back a mutable counter in one step.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT ts, cost_usd_cents FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND ts >= ? AND ts < ? "
                        + "ORDER BY ts ASC")) {
            ps.setString(1, pipelineId);
            ps.setTimestamp(2, Timestamp.from(from));
            ps.setTimestamp(3, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    LocalDate d = rs.getTimestamp(1).toInstant()
                            .atZone(ZoneOffset.UTC).toLocalDate();
                    bucket.computeIfAbsent(d, k -> new long[1])[0] += rs.getLong(2);
                }
            }
        } catch (SQLException e) {
            log.warn("dailySeries failed: {}", e.getMessage());
        }
        // Walk every day up to and including the day of 'to' so the series is dense.
        List<DailyTotal> out = new ArrayList<>();
        // The day range comes from the two instants, not from the query rows, so every calendar
        // day is emitted even when the query fails. For example, from at 22:00 on day D and to at
        // 01:00 on day D+2 yield three rows. If to is exactly midnight of D+2, that last row is
        // still emitted but is always 0, because ts < to. If to precedes from, the list is empty.
        LocalDate cur = from.atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate end = to.atZone(ZoneOffset.UTC).toLocalDate();
        while (!cur.isAfter(end)) {
            long v = bucket.containsKey(cur) ? bucket.get(cur)[0] : 0L;
            out.add(new DailyTotal(cur, v));
            cur = cur.plusDays(1);
        }
        return out;
    }

    /** Top-N most expensive events for the pipeline on [from, to). */
    public List<CostEvent> topEvents(String pipelineId, Instant from, Instant to, int limit) {
        // A non-positive limit returns an empty immutable list without querying. Positive values
        // also size the ArrayList up front.
        if (limit <= 0) return List.of();
        List<CostEvent> out = new ArrayList<>(limit);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT pipeline_id, event_id, node_id, vendor, operation, "
                        + "quantity, unit, cost_usd_cents, cost_estimate, ts "
                        + "FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND ts >= ? AND ts < ? "
                        + "ORDER BY cost_usd_cents DESC, ts DESC LIMIT ?")) {
            ps.setString(1, pipelineId);
            ps.setTimestamp(2, Timestamp.from(from));
            ps.setTimestamp(3, Timestamp.from(to));
            // The limit is bound as the LIMIT parameter, and events of equal cost come newest
            // first.
            ps.setInt(4, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows go back through the CostEvent constructor, so its normalisation and
                    // non-negative checks apply again. An IllegalArgumentException from it is not
                    // caught here. Ids stored by record were already normalised and read back
                    // unchanged.
                    out.add(new CostEvent(
                            rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5),
                            rs.getLong(6), rs.getString(7),
                            rs.getLong(8), rs.getBoolean(9),
                            rs.getTimestamp(10).toInstant()));
                }
            }
        } catch (SQLException e) {
            log.warn("topEvents failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Cross-pipeline breakdown: one row per pipeline with at least one event
     * in the window, ordered by cost DESC.
     */
    public record PipelineTotal(String pipelineId, long costUsdCents, long eventCount) {}

    public List<PipelineTotal> pipelinesByCost(Instant from, Instant to) {
        List<PipelineTotal> out = new ArrayList<>();
        // COUNT(*) counts rows, so an event id recorded on several rows counts once per row,
        // unlike eventsObserved, which counts distinct ids.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT pipeline_id, SUM(cost_usd_cents), COUNT(*) FROM pulse_cost_events "
                        + "WHERE ts >= ? AND ts < ? GROUP BY pipeline_id ORDER BY 2 DESC")) {
            ps.setTimestamp(1, Timestamp.from(from));
            ps.setTimestamp(2, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new PipelineTotal(rs.getString(1), rs.getLong(2), rs.getLong(3)));
                }
            }
        } catch (SQLException e) {
            log.warn("pipelinesByCost failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Average cost per distinct {@code eventId} for {@code nodeId} over the
     * trailing {@code days} window: the sum of all matching rows divided by the
     * number of distinct event ids. Returns 0 if there are no rows or the query fails.
     */
    public long avgCostPerEventOnNode(String pipelineId, String nodeId, int days) {
        // Non-positive days short-circuit to 0 without touching the database.
        if (days <= 0) return 0L;
        Instant to = clock.instant();
        // The long cast keeps days times 86,400 from overflowing int; 24,856 days already exceeds
        // Integer.MAX_VALUE seconds.
        Instant from = to.minusSeconds((long) days * 86_400L);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COALESCE(SUM(cost_usd_cents),0), COUNT(DISTINCT event_id) "
                        + "FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND node_id = ? AND ts >= ? AND ts < ?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, nodeId);
            ps.setTimestamp(3, Timestamp.from(from));
            ps.setTimestamp(4, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return 0L;
                long sum = rs.getLong(1);
                long events = rs.getLong(2);
                if (events <= 0) return 0L;
                // Integer division truncates, so 1,000 cents over 3 distinct events returns 333.
                return Math.max(0L, sum / events);
            }
        } catch (SQLException e) {
            log.warn("avgCostPerEventOnNode failed: {}", e.getMessage());
            return 0L;
        }
    }

    /**
     * Distinct event ids observed for a pipeline over the trailing {@code days}
     * window, so several cost rows sharing an event count once. Returns 0 on failure.
     */
    public long eventsObserved(String pipelineId, int days) {
        if (days <= 0) return 0L;
        Instant to = clock.instant();
        // Uses the same trailing window as avgCostPerEventOnNode, which ends at the clock's
        // current instant and excludes it.
        Instant from = to.minusSeconds((long) days * 86_400L);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(DISTINCT event_id) FROM pulse_cost_events "
                        + "WHERE pipeline_id = ? AND ts >= ? AND ts < ?")) {
            ps.setString(1, pipelineId);
            ps.setTimestamp(2, Timestamp.from(from));
            ps.setTimestamp(3, Timestamp.from(to));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            // Failure returns 0 without a log entry. CostForecaster then treats the pipeline as
            // having no history and skips the actual-cost lookup.
            return 0L;
        }
    }

    // ─── Alert rule accessors ─────────────────────────────────────────────────

    public record AlertRule(String pipelineId, String ruleKind, String vendor,
                            long thresholdValue, boolean enabled, Instant updatedAt) {
    }

    public void upsertAlert(String pipelineId, String ruleKind, String vendor,
                            long thresholdValue, boolean enabled) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(ruleKind, "ruleKind");
        // Null becomes '' and the vendor is lowercased because vendor is part of the primary key.
        // deleteAlert applies the same mapping, so both address the same row.
        String v = vendor == null ? "" : vendor.toLowerCase();
        // The conflict columns are the full primary key. The six parameters below are bound in the
        // order the columns appear across the two lists, with updated_at taken from the injected
        // clock.
        String sql = dialect.upsert("pulse_cost_alerts",
                java.util.List.of("pipeline_id", "rule_kind", "vendor"),
                java.util.List.of("threshold_value", "enabled", "updated_at"));
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, pipelineId);
            ps.setString(2, ruleKind);
            ps.setString(3, v);
            ps.setLong(4, thresholdValue);
            ps.setBoolean(5, enabled);
            ps.setTimestamp(6, Timestamp.from(clock.instant()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // Alert writes throw rather than log, so a caller learns the rule was not saved.
            throw new IllegalStateException("Failed to upsert alert", e);
        }
    }

    /**
     * pipelineId is echoed from the argument rather than read back. Rows come ordered by rule
     * kind, then vendor, and a failure returns the rows read so far.
     */
    public List<AlertRule> listAlerts(String pipelineId) {
        List<AlertRule> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT rule_kind, vendor, threshold_value, enabled, updated_at "
                        + "FROM pulse_cost_alerts WHERE pipeline_id = ? ORDER BY rule_kind, vendor")) {
            ps.setString(1, pipelineId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new AlertRule(pipelineId, rs.getString(1), rs.getString(2),
                            rs.getLong(3), rs.getBoolean(4), rs.getTimestamp(5).toInstant()));
                }
            }
        } catch (SQLException e) {
            log.warn("listAlerts failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * A missing row is not an error, since the update count is ignored. A null pipelineId or
     * ruleKind is bound as SQL NULL, which matches nothing.
     */
    public void deleteAlert(String pipelineId, String ruleKind, String vendor) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM pulse_cost_alerts WHERE pipeline_id = ? AND rule_kind = ? AND vendor = ?")) {
            ps.setString(1, pipelineId);
            ps.setString(2, ruleKind);
            ps.setString(3, vendor == null ? "" : vendor.toLowerCase());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete alert", e);
        }
    }
}
