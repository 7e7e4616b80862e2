package com.cydato.pulse.admin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot, idempotent data-migration that rewrites any persisted
 * {@code pulse_agents.config.engine} (or {@code engineType}) value that
 * names a connector type back to {@code "rule-based"}.
 *
 * <p>The migrator parses {@code pulse_agents.config}, checks the
 * {@code engine} key (falling back to {@code engineType}) against
 * {@link #KNOWN_CONNECTOR_ENGINES}, and rewrites matching rows to
 * {@code rule-based}.
 *
 * <p>Idempotent via a {@code pulse_meta} marker — second boot is a
 * no-op. Never deletes, never adds columns, never mutates anything
 * outside {@code pulse_agents.config}.
 *
 * <p>Operators with custom config (e.g. {@code engine: "code-js"}) are
 * unaffected — the migrator only rewrites recognised connector type
 * names.
 */
public final class SinkSourceEngineReverseReconciler {

    private static final Logger log = LoggerFactory.getLogger(SinkSourceEngineReverseReconciler.class);

    /** Marker in {@code pulse_meta}. Deleting the row makes the migrator run again on next boot. */
    private static final String MARKER_KEY = "sink_source_engine_reverse_v1";

    /** The engine value written to matching rows. */
    private static final String LEGACY_ENGINE = "rule-based";

    /**
     * Connector type names whose {@code engine} values are rewritten.
     * Values outside this list are left intact.
     */
    private static final Set<String> KNOWN_CONNECTOR_ENGINES = Set.of(
            "telegram", "slack", "email", "dashboard",
            "webhook", "kafka-sink",
            "kafka", "postgres", "mongodb", "redis", "elasticsearch", "s3", "file", "http",
            "kafka-source", "webhook-source", "http-source", "file-source",
            "postgres-source", "mongodb-source", "redis-source"
    );

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SinkSourceEngineReverseReconciler() {}

    /**
     * Run the migrator. Returns the number of agent rows whose
     * {@code config.engine} was restored. Returns zero on a re-run.
     */
    public static int reconcile(DataSource agentSource) {
        Objects.requireNonNull(agentSource, "agentSource");
        try (Connection conn = agentSource.getConnection()) {
            ensureMetaTable(conn);
            if (alreadyReconciled(conn)) {
                log.info("Sink/source engine REVERSE reconciler: already done, skipping");
                return 0;
            }
            // A missing table still writes the marker, so a pulse_agents table created later is
            // not scanned unless the marker row is removed.
            if (!tableExists(conn, "pulse_agents")) {
                log.info("Sink/source engine REVERSE reconciler: pulse_agents table absent, skipping");
                writeMarker(conn, "skipped_no_table");
                return 0;
            }

            // An SQLException here skips the marker, so the next boot rescans. Rows already
            // rewritten now say "rule-based" and no longer match.
            int restored = restoreSinks(conn);
            writeMarker(conn, "ok:" + restored + "_agents_restored");
            log.info("Sink/source engine REVERSE reconciler: restored {} agent rows to engine='rule-based'", restored);
            return restored;
        } catch (SQLException sqle) {
            log.error("Sink/source engine REVERSE reconciler failed; affected sinks (Telegram / Dashboard / "
                    + "Slack / Kafka-source / …) will continue to fall through to the echo engine until the "
                    + "operator manually re-deploys each pipeline. cause={}", sqle.getMessage(), sqle);
            return 0;
        }
    }

    /**
     * Walk every agent row, parse the JSON config, and rewrite
     * {@code engine} when it matches one of {@link #KNOWN_CONNECTOR_ENGINES}.
     * Returns the count of rows updated.
     */
    private static int restoreSinks(Connection conn) throws SQLException {
        // Collect every row first, then run the UPDATEs once the ResultSet is closed.
        List<RowToFix> toFix = new ArrayList<>();
        String sel = "SELECT id, config FROM pulse_agents";
        // All rewrites are built in memory before any UPDATE runs, so the ResultSet is closed
        // before the same connection writes.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sel)) {
            while (rs.next()) {
                String id = rs.getString("id");
                String configJson = rs.getString("config");
                String rewritten = rewriteEngineIfBroken(configJson);
                if (rewritten != null) {
                    toFix.add(new RowToFix(id, rewritten));
                }
            }
        }

        if (toFix.isEmpty()) return 0;

        int updated = 0;
        try (PreparedStatement upd = conn.prepareStatement(
                "UPDATE pulse_agents SET config = ? WHERE id = ?")) {
            for (RowToFix row : toFix) {
                upd.setString(1, row.newConfigJson());
                upd.setString(2, row.id());
                // n is 0 when the row vanished after the SELECT. Only rows actually updated are
                // counted.
                int n = upd.executeUpdate();
                if (n > 0) {
                    updated++;
                    log.info("  restored agent {} → engine='rule-based'", row.id());
                }
            }
        }
        return updated;
    }

    /**
     * Parse {@code config} JSON and return a rewritten JSON blob with
     * {@code engine} (and {@code engineType}, if present) set to
     * {@code "rule-based"}, or {@code null} when the row doesn't name a
     * known connector engine (or is malformed JSON — leaves operator
     * data untouched).
     *
     * <p>Package-private so it can be exercised without a database.
     */
    static String rewriteEngineIfBroken(String configJson) {
        if (configJson == null) return null;
        Map<String, Object> root;
        try {
            // Anything that isn't a JSON object fails to bind to a Map and is left untouched.
            root = MAPPER.readValue(configJson, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ex) {
            // Malformed JSON — leave it for the operator to look at.
            return null;
        }
        String engine = asString(root.get("engine"));
        // engineType is read only when engine is missing or JSON null.
        // {"engine":"code-js","engineType":"slack"} stays as it is.
        if (engine == null) engine = asString(root.get("engineType"));
        if (engine == null) return null;
        // The match is case-sensitive, so "Slack" is kept. Non-string values are stringified
        // first, so 5 becomes "5" and is kept.
        if (!KNOWN_CONNECTOR_ENGINES.contains(engine)) return null;

        // Copying keeps every other key and the existing key order. The re-serialised JSON may
        // still differ in whitespace from the stored text.
        Map<String, Object> rewritten = new LinkedHashMap<>(root);
        // engine is always written, so a row that matched only through engineType gains an engine
        // key.
        rewritten.put("engine", LEGACY_ENGINE);
        // Keep engineType in step with engine when present.
        if (rewritten.containsKey("engineType")) {
            rewritten.put("engineType", LEGACY_ENGINE);
        }
        try {
            return MAPPER.writeValueAsString(rewritten);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String asString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private record RowToFix(String id, String newConfigJson) {}

    /** Package-private accessors. */
    static String markerKey() { return MARKER_KEY; }
    /**
     * Returns a fresh mutable copy; changing it doesn't affect the rewrite set.
     */
    static Set<String> knownConnectorEngines() { return new LinkedHashSet<>(KNOWN_CONNECTOR_ENGINES); }

    private static boolean tableExists(Connection conn, String table) {
        // Locale.ROOT keeps case conversion independent of the default locale, for example the
        // Turkish dotless i.
        try (ResultSet rs = conn.getMetaData().getTables(null, null,
                table.toUpperCase(Locale.ROOT), null)) {
            if (rs.next()) return true;
        } catch (SQLException ignored) {}
        try (ResultSet rs = conn.getMetaData().getTables(null, null,
                table.toLowerCase(Locale.ROOT), null)) {
            return rs.next();
        } catch (SQLException ignored) {
            return false;
        }
    }

    private static void ensureMetaTable(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(
                    "CREATE TABLE IF NOT EXISTS pulse_meta ("
                            + "meta_key VARCHAR(128) PRIMARY KEY, "
                            + "meta_value VARCHAR(1024), "
                            + "updated_at BIGINT NOT NULL)");
        }
    }

    private static boolean alreadyReconciled(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT meta_value FROM pulse_meta WHERE meta_key = ?")) {
            ps.setString(1, MARKER_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException sqle) {
            // A failed probe counts as "not done", so the migration runs.
            return false;
        }
    }

    private static void writeMarker(Connection conn, String value) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "MERGE INTO pulse_meta (meta_key, meta_value, updated_at) KEY(meta_key) VALUES (?, ?, ?)")) {
            ps.setString(1, MARKER_KEY);
            ps.setString(2, value);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Fall back to DELETE+INSERT where MERGE INTO isn't supported.
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM pulse_meta WHERE meta_key = ?")) {
                del.setString(1, MARKER_KEY);
                del.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT INTO pulse_meta (meta_key, meta_value, updated_at) VALUES (?, ?, ?)")) {
                ins.setString(1, MARKER_KEY);
                ins.setString(2, value);
                ins.setLong(3, System.currentTimeMillis());
                ins.executeUpdate();
            }
        }
    }
}
