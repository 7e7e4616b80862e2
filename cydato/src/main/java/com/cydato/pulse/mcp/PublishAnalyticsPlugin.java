/*
 * Stores one row per social publish outcome in a JDBC table, and exposes that table both as plain
 * Java methods and as four MCP tools that wrap them. A data source must be set through
 * setDataSource, or the deprecated setConnection, before any insert or query. That call also
 * creates the table and indexes, and each insert and query method checks for it through
 * requireConnection. The tool inner classes coerce loosely typed parameter maps with the static
 * helpers at the bottom, call the matching outer method, and serialise the resulting maps to JSON
 * with the shared mapper. Each operation borrows its own connection from the data source and
 * closes it before returning.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.SingleConnectionDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable metrics store for outbound social publishes. Each publish
 * (facebook, tiktok, twitter, linkedin, etc.) is recorded as a row capturing
 * the post-level performance snapshot (impressions,
 * engagement rate, raw engagements, publish status). Agents can
 * query aggregate metrics by platform + time window instead of
 * replaying the events topic.
 *
 * <h3>Schema</h3>
 * {@code pulse_publish_analytics} — one row per publish attempt.
 * Columns: {@code id}, {@code run_id}, {@code source_id},
 * {@code platform}, {@code publish_status}, {@code impressions},
 * {@code engagements}, {@code engagement_rate}, {@code external_post_id},
 * {@code error}, {@code recorded_at}.
 *
 * <p>Auto-creates the table on {@link #setDataSource} (and therefore
 * on {@link #setConnection}).
 */
public final class PublishAnalyticsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PublishAnalyticsPlugin.class);
    /**
     * One mapper is shared by all four tool classes to serialise their result maps; a Jackson
     * ObjectMapper that is not reconfigured after construction can be used from several threads at
     * once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Backing store; {@code null} until {@link #setDataSource} is called. */
    private volatile DataSource dataSource;

    /** Wraps a single connection as a data source. See {@link #setDataSource}. */
    @Deprecated
    public void setConnection(Connection connection) {
        // Delegates to setDataSource, so the wrapped connection also goes through schema creation
        // before it is used.
        setDataSource(SingleConnectionDataSource.of(
                Objects.requireNonNull(connection, "connection")));
    }

    public void setDataSource(DataSource dataSource) {
        // The field is volatile, so a data source set on one thread is seen by tool calls on other
        // threads. It is assigned before initSchema runs because initSchema reads the field.
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        initSchema();
    }

    // ── McpPlugin metadata ──

    @Override public String pluginId() { return "publish-analytics"; }
    @Override public String displayName() { return "Publish Analytics"; }
    @Override public String description() {
        return "Durable metrics store for social-media publishes. Agents log "
                + "outcomes; downstream agents and UIs query summary, "
                + "per-platform, and top-N reports instead of replaying the "
                + "events topic.";
    }

    /**
     * Reports true as soon as a data source has been assigned; it does not open a connection to
     * check reachability.
     */
    @Override public boolean isConnected() { return dataSource != null; }

    /**
     * No config fields are exposed because the store is wired in code through setDataSource rather
     * than through plugin configuration.
     */
    @Override
    public List<ConfigField> getConfigFields() { return List.of(); }

    @Override public void initialize(Map<String, String> config) { /* no-op — wired by setDataSource */ }

    @Override public void shutdown() { }

    // ── Tools ──

    @Override
    public List<McpTool> getTools() {
        // Fresh tool instances are built on each call. They are inner classes, so they all share
        // this plugin's dataSource field.
        return List.of(
                new Record(),
                new Summary(),
                new ByPlatform(),
                new TopPerformers());
    }

    // ── Schema ──

    private void initSchema() {
        // Runs on every setDataSource call. Every statement uses IF NOT EXISTS, so repeated calls,
        // or an existing table from an earlier run, leave the data in place.
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {

            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_publish_analytics (
                        id                VARCHAR(36) PRIMARY KEY,
                        run_id            VARCHAR(64),
                        source_id         VARCHAR(36),
                        platform          VARCHAR(32) NOT NULL,
                        publish_status    VARCHAR(16) NOT NULL,
                        impressions       BIGINT DEFAULT 0,
                        engagements       BIGINT DEFAULT 0,
                        engagement_rate   DOUBLE DEFAULT 0.0,
                        external_post_id  VARCHAR(255),
                        error             CLOB,
                        recorded_at       BIGINT NOT NULL
                    )
                    """);

            // This index covers the recorded_at BETWEEN filter used by summary, byPlatform and
            // topPerformers.
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_publish_analytics_recorded
                    ON pulse_publish_analytics (recorded_at DESC)
                    """);

            // This composite index matches topPerformers when a platform filter is given (platform
            // = ? plus the time range), and the platform grouping in byPlatform.
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_publish_analytics_platform
                    ON pulse_publish_analytics (platform, recorded_at DESC)
                    """);

        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so a failed schema setup propagates out of
            // setDataSource to its caller.
            throw new RuntimeException("Failed to init pulse_publish_analytics", e);
        }
    }

    // ── Public Java API (used by both the tools and direct callers) ──

    /**
     * Persist one publish-outcome row. Returns the generated id.
     */
    public String recordPublish(String runId, String sourceId, String platform,
                                String publishStatus, long impressions,
                                long engagements, double engagementRate,
                                String externalPostId, String error) {
        // Fails with IllegalStateException before any argument check if no data source has been
        // set.
        requireConnection();
        // Blank and null are both rejected for platform and status because the columns are NOT
        // NULL and the reports group and filter on them. Record.execute turns these
        // IllegalArgumentExceptions into plain failure messages.
        if (platform == null || platform.isBlank()) {
            throw new IllegalArgumentException("platform is required");
        }
        if (publishStatus == null || publishStatus.isBlank()) {
            throw new IllegalArgumentException("publishStatus is required");
        }
        // A random UUID string is 36 characters, which exactly fits the VARCHAR(36) id column.
        String id = UUID.randomUUID().toString();
        // The recorded timestamp is taken from this process's clock at insert time, not supplied
        // by the caller. The window queries compare against this value.
        long now = System.currentTimeMillis();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ins = conn.prepareStatement(
                     "INSERT INTO pulse_publish_analytics "
                             + "(id, run_id, source_id, platform, publish_status, "
                             + "impressions, engagements, engagement_rate, "
                             + "external_post_id, error, recorded_at) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ins.setString(1, id);
            ins.setString(2, runId);
            ins.setString(3, sourceId);
            // Platform and status are lowercased before storage, so the literal comparisons in the
            // reports ('ok', 'failed', 'partial') and the lowercased platform filter in
            // topPerformers match regardless of the caller's casing; "OK" is stored as "ok".
            ins.setString(4, platform.toLowerCase(Locale.ROOT));
            ins.setString(5, publishStatus.toLowerCase(Locale.ROOT));
            // Counts and rate are stored exactly as passed, with no range check. The tool path
            // sends 0 for any missing or unparsable value.
            ins.setLong(6, impressions);
            ins.setLong(7, engagements);
            ins.setDouble(8, engagementRate);
            ins.setString(9, externalPostId);
            ins.setString(10, error);
            ins.setLong(11, now);
            ins.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to record publish", e);
        }
        return id;
    }

    /**
     * Aggregate publish-outcome metrics within the given
     * epoch-millis window (inclusive on both ends).
     */
    public Map<String, Object> summary(long since, long until) {
        // Both bounds are inclusive because the query uses SQL BETWEEN. A window with since
        // greater than until matches no rows.
        requireConnection();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) AS total, "
                             + "SUM(CASE WHEN publish_status = 'ok' THEN 1 ELSE 0 END) AS succeeded, "
                             + "SUM(CASE WHEN publish_status = 'failed' THEN 1 ELSE 0 END) AS failed, "
                             + "SUM(CASE WHEN publish_status = 'partial' THEN 1 ELSE 0 END) AS partial, "
                             + "AVG(engagement_rate) AS avg_engagement, "
                             + "SUM(impressions) AS total_impressions, "
                             + "SUM(engagements) AS total_engagements "
                             + "FROM pulse_publish_analytics "
                             + "WHERE recorded_at BETWEEN ? AND ?")) {
            ps.setLong(1, since);
            ps.setLong(2, until);
            // An aggregate query without GROUP BY returns one row even when no rows match, so the
            // else branch below serves only as a fallback with the same keys and zero values.
            try (ResultSet rs = ps.executeQuery()) {
                // The LinkedHashMap keeps insertion order, so the JSON keys come out as since,
                // until, then the counts, in the order they are put.
                Map<String, Object> out = new java.util.LinkedHashMap<>();
                out.put("since", since);
                out.put("until", until);
                if (rs.next()) {
                    // On an empty window COUNT is 0 while the SUM columns are SQL NULL. JDBC
                    // getLong returns 0 for NULL, so those counts read as 0 without a wasNull
                    // check.
                    long total = rs.getLong("total");
                    out.put("total", total);
                    out.put("succeeded", rs.getLong("succeeded"));
                    out.put("failed", rs.getLong("failed"));
                    // Any status other than ok, failed or partial is counted in total but in none
                    // of these three buckets, so the buckets can sum to less than total.
                    out.put("partial", rs.getLong("partial"));
                    // AVG is NULL for an empty window; report 0.0 in that case.
                    double avg = rs.getDouble("avg_engagement");
                    out.put("avgEngagementRate", rs.wasNull() ? 0.0 : avg);
                    out.put("totalImpressions", rs.getLong("total_impressions"));
                    out.put("totalEngagements", rs.getLong("total_engagements"));
                    // The success rate is a fraction, not a percentage. For example, 3 ok rows out
                    // of 4 in the window gives 3 * 1.0 / 4 = 0.75, and the total == 0 guard avoids
                    // dividing by zero on an empty window.
                    out.put("successRate",
                            total == 0 ? 0.0 : (rs.getLong("succeeded") * 1.0 / total));
                } else {
                    out.put("total", 0L);
                    out.put("succeeded", 0L);
                    out.put("failed", 0L);
                    out.put("partial", 0L);
                    out.put("avgEngagementRate", 0.0);
                    out.put("totalImpressions", 0L);
                    out.put("totalEngagements", 0L);
                    out.put("successRate", 0.0);
                }
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to build summary", e);
        }
    }

    /**
     * Same aggregate metrics, but bucketed by platform. Returned
     * list is ordered by total (most-used platforms first).
     */
    public List<Map<String, Object>> byPlatform(long since, long until) {
        // This returns an empty list when the window has no rows, because GROUP BY then produces
        // no groups.
        requireConnection();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT platform, "
                             + "COUNT(*) AS total, "
                             + "SUM(CASE WHEN publish_status = 'ok' THEN 1 ELSE 0 END) AS succeeded, "
                             + "AVG(engagement_rate) AS avg_engagement, "
                             + "SUM(impressions) AS total_impressions, "
                             + "SUM(engagements) AS total_engagements "
                             + "FROM pulse_publish_analytics "
                             + "WHERE recorded_at BETWEEN ? AND ? "
                             + "GROUP BY platform "
                             + "ORDER BY total DESC")) {
            ps.setLong(1, since);
            ps.setLong(2, until);
            try (ResultSet rs = ps.executeQuery()) {
                // Each group holds at least one row, so total is never 0 here. The guard below
                // only matters if the query changes.
                while (rs.next()) {
                    Map<String, Object> r = new java.util.LinkedHashMap<>();
                    r.put("platform", rs.getString("platform"));
                    long total = rs.getLong("total");
                    r.put("total", total);
                    long succ = rs.getLong("succeeded");
                    r.put("succeeded", succ);
                    // For example, a platform with 10 rows of which 7 are ok yields successRate
                    // 0.7.
                    r.put("successRate",
                            total == 0 ? 0.0 : succ * 1.0 / total);
                    // AVG ignores NULL rates and is NULL only if every rate in the group is NULL.
                    // Inserts always bind a rate, so the 0.0 fallback only applies to rows written
                    // some other way.
                    double avg = rs.getDouble("avg_engagement");
                    r.put("avgEngagementRate", rs.wasNull() ? 0.0 : avg);
                    r.put("totalImpressions", rs.getLong("total_impressions"));
                    r.put("totalEngagements", rs.getLong("total_engagements"));
                    rows.add(r);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to build by-platform report", e);
        }
        return rows;
    }

    /**
     * Top successful publishes by engagement rate within a single platform
     * (or across all platforms when {@code platformFilter} is null).
     * {@code limit} is clamped to 1..200.
     */
    public List<Map<String, Object>> topPerformers(long since, long until,
                                                   String platformFilter,
                                                   int limit) {
        // Unlike the public Javadoc's null case, an empty-string filter here is bound as-is and
        // matches only rows whose platform is empty. The tool path converts blank input to null
        // first.
        requireConnection();
        // The limit is clamped into 1..200: 0 or -5 becomes 1, 500 becomes 200, and 10 stays 10.
        int cappedLimit = Math.max(1, Math.min(200, limit));
        // The two SQL variants differ only by the platform predicate. That shifts the LIMIT
        // placeholder from index 3 to 4, which the binding branch below must mirror.
        String sql = platformFilter == null
                ? "SELECT * FROM pulse_publish_analytics "
                + "WHERE recorded_at BETWEEN ? AND ? "
                + "AND publish_status = 'ok' "
                + "ORDER BY engagement_rate DESC, engagements DESC "
                + "LIMIT ?"
                : "SELECT * FROM pulse_publish_analytics "
                + "WHERE recorded_at BETWEEN ? AND ? "
                + "AND publish_status = 'ok' "
                + "AND platform = ? "
                + "ORDER BY engagement_rate DESC, engagements DESC "
                + "LIMIT ?";
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, since);
            ps.setLong(2, until);
            if (platformFilter == null) {
                ps.setInt(3, cappedLimit);
            } else {
                // The filter is lowercased to match the lowercased values that recordPublish
                // stores.
                ps.setString(3, platformFilter.toLowerCase(Locale.ROOT));
                ps.setInt(4, cappedLimit);
            }
            // Ties on engagement_rate are broken by raw engagements, and rows tied on both come
            // back in whatever order the database returns them.
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rowToMap(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to build top-performers report", e);
        }
        return rows;
    }

    // ── Internal ──

    private void requireConnection() {
        // Each insert and query method calls this first, so using the plugin before wiring fails
        // fast with a clear state error instead of a NullPointerException on dataSource.
        if (dataSource == null) {
            throw new IllegalStateException(
                    "PublishAnalyticsPlugin has no JDBC connection — call setConnection() first.");
        }
    }

    /**
     * This converts the current row into a camelCase-keyed map in column order. Text columns can
     * be null, while numeric columns read as 0 if the stored value is NULL. It reads only the
     * current row and leaves the cursor where it is.
     */
    private static Map<String, Object> rowToMap(ResultSet rs) throws SQLException {
        Map<String, Object> r = new java.util.LinkedHashMap<>();
        r.put("id", rs.getString("id"));
        r.put("runId", rs.getString("run_id"));
        r.put("sourceId", rs.getString("source_id"));
        r.put("platform", rs.getString("platform"));
        r.put("publishStatus", rs.getString("publish_status"));
        r.put("impressions", rs.getLong("impressions"));
        r.put("engagements", rs.getLong("engagements"));
        r.put("engagementRate", rs.getDouble("engagement_rate"));
        r.put("externalPostId", rs.getString("external_post_id"));
        r.put("error", rs.getString("error"));
        r.put("recordedAt", rs.getLong("recorded_at"));
        return r;
    }

    // ── Tool classes ──

    private final class Record implements McpTool {
        /**
         * Tool names are prefixed with the plugin id so they stay distinct when several plugins
         * register tools together.
         */
        @Override public String name() { return "publish-analytics.record"; }
        @Override public String description() {
            return "Log the outcome of a single publish attempt. Call this "
                    + "from the Publish Tracker (or anywhere a social publish "
                    + "just happened) with { runId, platform, publishStatus: "
                    + "'ok' | 'failed' | 'partial', impressions?, "
                    + "engagements?, engagementRate?, externalPostId?, "
                    + "error? }. Returns the generated id.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("runId", "string",
                            "Pipeline run correlation id", false),
                    new ParameterDef("sourceId", "string",
                            "content-sources id this publish originated from", false),
                    new ParameterDef("platform", "string",
                            "facebook | tiktok | twitter | linkedin | instagram | email", true),
                    new ParameterDef("publishStatus", "string",
                            "'ok' | 'failed' | 'partial'", true),
                    new ParameterDef("impressions", "integer",
                            "Views / reach", false),
                    new ParameterDef("engagements", "integer",
                            "Likes + shares + comments combined", false),
                    new ParameterDef("engagementRate", "number",
                            "Percentage (engagements / impressions * 100)", false),
                    new ParameterDef("externalPostId", "string",
                            "Platform-native post id so users can deep-link", false),
                    new ParameterDef("error", "string",
                            "Failure message when status != ok", false));
        }
        /**
         * Unlike the report tools, this rejects a null map outright. IllegalArgumentExceptions
         * from recordPublish's validation pass through with their own message, while every other
         * failure gets a prefix. That includes the missing-data-source IllegalStateException,
         * wrapped SQL errors and JSON errors.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            if (params == null) return ToolResult.fail("parameters are required");
            try {
                String id = recordPublish(
                        strOrNull(params.get("runId")),
                        strOrNull(params.get("sourceId")),
                        strOrNull(params.get("platform")),
                        strOrNull(params.get("publishStatus")),
                        longOrZero(params.get("impressions")),
                        longOrZero(params.get("engagements")),
                        doubleOrZero(params.get("engagementRate")),
                        strOrNull(params.get("externalPostId")),
                        strOrNull(params.get("error")));
                // Only the generated id is returned, wrapped as a one-key JSON object such as
                // {"id": "..."}.
                return ToolResult.ok(MAPPER.writeValueAsString(Map.of("id", id)));
            } catch (IllegalArgumentException iae) {
                return ToolResult.fail(iae.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("Could not record publish: " + e.getMessage());
            }
        }
    }

    private final class Summary implements McpTool {
        @Override public String name() { return "publish-analytics.summary"; }
        @Override public String description() {
            return "Aggregate metrics over a time window — total publishes, "
                    + "success rate, average engagement rate, total impressions "
                    + "and engagements. Pass since / until as epoch millis "
                    + "(inclusive). Use this before writing next week's briefs "
                    + "so the LLM learns from what worked vs. what didn't.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("since", "integer",
                            "Start of window (epoch millis)", false),
                    new ParameterDef("until", "integer",
                            "End of window (epoch millis)", false));
        }
        /**
         * A null map or missing bounds default to 0 and Long.MAX_VALUE, so a call with no
         * parameters summarises every row ever recorded.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            long since = longOrZero(params == null ? null : params.get("since"));
            // A bound given as a string is parsed as a whole number. A fractional string such as
            // "12.5" fails to parse and falls back to the default here rather than being
            // truncated.
            long until = longOr(params == null ? null : params.get("until"), Long.MAX_VALUE);
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(summary(since, until)));
            } catch (Exception e) {
                return ToolResult.fail("Could not build summary: " + e.getMessage());
            }
        }
    }

    private final class ByPlatform implements McpTool {
        @Override public String name() { return "publish-analytics.by_platform"; }
        @Override public String description() {
            return "Same metrics as publish-analytics.summary, bucketed per "
                    + "platform. Returns a list ordered by total descending so "
                    + "the most-used platforms surface first.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("since", "integer",
                            "Start of window (epoch millis)", false),
                    new ParameterDef("until", "integer",
                            "End of window (epoch millis)", false));
        }
        /**
         * This uses the same open-ended defaults as Summary. The list is wrapped under a "rows"
         * key so the tool always returns a JSON object rather than a bare array.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            long since = longOrZero(params == null ? null : params.get("since"));
            long until = longOr(params == null ? null : params.get("until"), Long.MAX_VALUE);
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("rows", byPlatform(since, until))));
            } catch (Exception e) {
                return ToolResult.fail("Could not build by-platform report: " + e.getMessage());
            }
        }
    }

    private final class TopPerformers implements McpTool {
        @Override public String name() { return "publish-analytics.top_performers"; }
        @Override public String description() {
            return "Top N successful publishes by engagement rate, optionally "
                    + "filtered to a single platform. Handy for an LLM drafting "
                    + "the Writer's next brief: \"here are the 5 posts that "
                    + "performed best — lean into that framing\".";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("platform", "string",
                            "Only rows for this platform (optional)", false),
                    new ParameterDef("since", "integer",
                            "Start of window (epoch millis)", false),
                    new ParameterDef("until", "integer",
                            "End of window (epoch millis)", false),
                    new ParameterDef("limit", "integer",
                            "Max rows (1..200, default 10)", false));
        }
        /**
         * All parameters are optional. With none given, this returns the 10 best ok publishes
         * across all platforms and all time.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            long since = longOrZero(params == null ? null : params.get("since"));
            long until = longOr(params == null ? null : params.get("until"), Long.MAX_VALUE);
            // Only a numeric limit is used; a string such as "5" is ignored and the default 10
            // applies. A numeric value is then clamped to 1..200 by topPerformers.
            int limit = params != null && params.get("limit") instanceof Number n
                    ? n.intValue() : 10;
            // A blank or literal "null" platform becomes null here, which selects the unfiltered
            // query.
            String platform = strOrNull(params == null ? null : params.get("platform"));
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("rows", topPerformers(since, until, platform, limit))));
            } catch (Exception e) {
                return ToolResult.fail("Could not build top-performers report: " + e.getMessage());
            }
        }
    }

    // ── Param helpers ──

    private static String strOrNull(Object v) {
        // Any non-null value is stringified and trimmed: 42 becomes "42" and "  x " becomes "x".
        // The empty string and the literal text "null" both map to null.
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    /**
     * Used where a missing count or a missing since bound should mean zero.
     */
    private static long longOrZero(Object v) { return longOr(v, 0L); }

    /**
     * Numbers are truncated toward zero (12.9 becomes 12). Strings must parse as a whole long
     * after trimming, otherwise the fallback is returned, as for null, blank or any other type.
     */
    private static long longOr(Object v, long fallback) {
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Long.parseLong(s.trim()); }
            catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * This mirrors longOr for doubles, with a fixed 0.0 fallback: "3.5" becomes 3.5, while "abc",
     * blank, null or other types become 0.0.
     */
    private static double doubleOrZero(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && !s.isBlank()) {
            try { return Double.parseDouble(s.trim()); }
            catch (NumberFormatException ignored) { return 0.0; }
        }
        return 0.0;
    }
}
