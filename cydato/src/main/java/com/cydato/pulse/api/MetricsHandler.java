package com.cydato.pulse.api;

import com.cydato.agent.stream.metrics.StreamingMetricsRegistry;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.backup.BackupService;
import com.cydato.pulse.backup.RestoreService;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.notification.PulseNotificationHub;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.update.UpdateCheckerService;
import com.sun.net.httpserver.HttpExchange;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prometheus-format scrape endpoint at {@code GET /metrics}, plus a JSON
 * view of the streaming-agent metrics.
 *
 * <p>A minimal counter/gauge exporter covering:</p>
 *
 * <ul>
 *   <li><b>Is it up?</b> {@code pulse_up} (gauge: 1 / 0).</li>
 *   <li><b>How long?</b> {@code pulse_uptime_seconds} (gauge).</li>
 *   <li><b>How busy?</b> Agents (total / running / drifted), events,
 *       notifications — counters & gauges drawn straight from the
 *       existing stores.</li>
 *   <li><b>When was the last backup?</b>
 *       {@code pulse_backup_age_seconds} (gauge derived from the mtime of
 *       the first listed backup folder; {@code -1} if no backups exist).</li>
 *   <li><b>DB pool health:</b> per-concern active + idle connection
 *       counts via {@link HikariDataSource#getHikariPoolMXBean()}. Pools
 *       that aren't Hikari-backed emit no pool series.</li>
 * </ul>
 *
 * <p>The format follows the Prometheus text exposition spec: every metric
 * gets a {@code # HELP} and a {@code # TYPE} comment. Numbers are emitted
 * as-is — no histograms or summaries here, just two value types
 * ({@code gauge} / {@code counter}).</p>
 */
public final class MetricsHandler {

    private static final Logger log = LoggerFactory.getLogger(MetricsHandler.class);

    /**
     * Uptime counts from when this handler was constructed, not from JVM start.
     */
    private final Instant bootTime = Instant.now();
    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;
    private final PulseNotificationHub notificationHub;
    private final BackupService backupService;
    private final RestoreService restoreService;
    private final UpdateCheckerService updateChecker;

    /** Late-bound — see {@link #setPulseStore(PulseStore)}. */
    private volatile PulseStore pulseStore;

    /**
     * All six collaborators are required, so a missing one fails here instead of on the first
     * scrape.
     */
    public MetricsHandler(PulseAgentManager agentManager,
                           PulseEventBus eventBus,
                           PulseNotificationHub notificationHub,
                           BackupService backupService,
                           RestoreService restoreService,
                           UpdateCheckerService updateChecker) {
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.notificationHub = Objects.requireNonNull(notificationHub, "notificationHub");
        this.backupService = Objects.requireNonNull(backupService, "backupService");
        this.restoreService = Objects.requireNonNull(restoreService, "restoreService");
        this.updateChecker = Objects.requireNonNull(updateChecker, "updateChecker");
    }

    /**
     * Inject the {@link PulseStore} once it's opened. When {@code null},
     * the DB-pool gauges, the orgs gauge and the audit counter simply don't
     * emit, and {@code pulse_up} reports 1 — the rest of the metrics still
     * work.
     */
    public void setPulseStore(PulseStore store) {
        // The field is volatile, so a scrape on another thread sees the new store as soon as this
        // returns. Passing null turns the store-backed series off again.
        this.pulseStore = store;
    }

    /**
     * Registers {@code /metrics}. The streaming-metrics JSON paths belong to
     * {@link com.cydato.pulse.streaming.StreamingMetricsHandler}.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/metrics", this::handle);
    }

    /**
     * Returning a primitive long lets Snapshot getters be passed as method references without
     * boxing each value.
     */
    @FunctionalInterface
    private interface SnapshotLongAccessor {
        long apply(StreamingMetricsRegistry.Snapshot s);
    }

    /* ── handler ───────────────────────────────────────────────── */

    private void handle(HttpExchange exchange) throws IOException {
        // The method is checked before render, so a non-GET request never touches the stores.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }

        String body;
        try {
            // Agent health, the version, restore status, update status and store health are read
            // without a guard. If any of them throws, the whole scrape answers 503 instead of
            // dropping one series.
            body = render();
        } catch (Exception e) {
            // A failed render answers 503 with an empty body.
            log.warn("Metrics render failed: {}", e.getMessage());
            // A length of 0 makes HttpExchange use chunked encoding, and closing at once ends the
            // response with no bytes.
            exchange.sendResponseHeaders(503, 0L);
            exchange.close();
            return;
        }

        // The declared length must be the UTF-8 byte count, not body.length(). The build_info help
        // text contains a non-ASCII dash, so the two differ.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Type of the Prometheus text exposition format.
        exchange.getResponseHeaders().set("Content-Type",
                "text/plain; version=0.0.4; charset=utf-8");
        // Headers are fixed once this is called, which is why Content-Type is set first.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /* ── streaming metrics JSON (UI Streaming-agents Tab) ─────── */

    /**
     * {@code GET /api/pulse/streaming/metrics/} returns every active streaming
     * agent's snapshot as {@code {"agents":[...],"count":n}}. {@code GET
     * /api/pulse/streaming/metrics/&lt;agentId&gt;} returns just one agent's
     * record. Empty array (not 404) when nothing is actively streaming.
     */
    private void handleStreamingJson(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        String agentId = null;
        // A path without the prefix leaves agentId null and returns the full list.
        int prefix = path.indexOf("/api/pulse/streaming/metrics/");
        if (prefix >= 0) {
            String tail = path.substring(prefix + "/api/pulse/streaming/metrics/".length());
            int q = tail.indexOf('?');
            if (q >= 0) tail = tail.substring(0, q);
            while (tail.endsWith("/")) tail = tail.substring(0, tail.length() - 1);
            // Trailing slashes are trimmed first. ".../metrics/a1//" yields "a1", and a bare
            // ".../metrics/" leaves an empty tail, which selects the all-agents list.
            if (!tail.isEmpty()) {
                // Form-style decoding also turns "+" into a space.
                agentId = URLDecoder.decode(tail, StandardCharsets.UTF_8);
            }
        }

        StreamingMetricsRegistry registry = StreamingMetricsRegistry.global();
        String body;
        // A tail that decodes to whitespace only also falls back to the list.
        if (agentId != null && !agentId.isBlank()) {
            body = registry.snapshot(agentId).toJson();
        } else {
            // snapshotAll is called once, so "count" always equals the number of records in the
            // array.
            Map<String, StreamingMetricsRegistry.Snapshot> snaps = registry.snapshotAll();
            // The capacity is only a sizing hint. Three agents start at 64 + 3 × 256 = 832 chars,
            // and the builder grows past that if needed.
            StringBuilder sb = new StringBuilder(64 + 256 * snaps.size());
            sb.append("{\"agents\":[");
            boolean first = true;
            for (StreamingMetricsRegistry.Snapshot s : snaps.values()) {
                // A comma goes before every record except the first, which keeps the JSON valid
                // for zero, one or many agents.
                if (!first) sb.append(',');
                first = false;
                sb.append(s.toJson());
            }
            sb.append("],\"count\":").append(snaps.size()).append('}');
            body = sb.toString();
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Build the Prometheus exposition body. Package-private (not private)
     * so it can be called without an HttpExchange.
     */
    String render() throws IOException {
        StringBuilder sb = new StringBuilder(2048);

        // ── uptime ────────────────────────────────────────────────
        long uptime = Duration.between(bootTime, Instant.now()).toSeconds();
        // toSeconds truncates, so 59.9 s reports 59.
        gauge(sb, "pulse_uptime_seconds",
                "Seconds since Pulse started.", uptime);

        // ── Build identity: a constant-1 gauge with the version as a label. ──
        sb.append("# HELP pulse_build_info Pulse build metadata — scrape the version label.\n");
        sb.append("# TYPE pulse_build_info gauge\n");
        // The version is escaped so a quote or backslash in it cannot break the sample line.
        sb.append("pulse_build_info{version=\"")
          .append(escapeLabel(PulseVersion.current()))
          .append("\"} 1\n");

        // ── agents ────────────────────────────────────────────────
        List<PulseAgentManager.AgentHealth> agents = agentManager.healthSnapshot();
        int total = agents.size();
        int running = 0;
        int drifted = 0;
        // Only a persisted status of RUNNING (any case) counts. An agent that is live in memory
        // but not marked RUNNING lands in neither gauge, so running + drifted can be below total.
        for (PulseAgentManager.AgentHealth h : agents) {
            boolean intentRunning = "RUNNING".equalsIgnoreCase(h.persistedStatus());
            if (intentRunning && h.liveInMemory()) running++;
            if (intentRunning && !h.liveInMemory()) drifted++;
        }
        gauge(sb, "pulse_agents_total",
                "Agents registered in the database.", total);
        gauge(sb, "pulse_agents_running",
                "Agents with a live event-bus subscription.", running);
        gauge(sb, "pulse_agents_drifted",
                "Agents marked RUNNING in the DB without a live subscription.", drifted);

        // ── events / notifications ────────────────────────────────
        long events = 0;
        // On failure the value stays 0 and the series is still emitted, so an unreachable bus
        // reads as 0 rather than as a missing series.
        try {
            // Sum of the retained event counts across every topic.
            Map<String, Long> topics = eventBus.getTopics();
            // Example: topics {a=3, b=5} give 8.
            events = topics.values().stream().mapToLong(Long::longValue).sum();
        } catch (Exception e) {
            log.debug("events counter unavailable: {}", e.getMessage());
        }
        counter(sb, "pulse_events_total",
                "Events currently retained across every topic.", events);

        long notifications = 0;
        // As with events, a failure here reports 0 instead of omitting the counter.
        try {
            notifications = notificationHub.getNotificationsSentCount();
        } catch (Exception e) {
            log.debug("notifications counter unavailable: {}", e.getMessage());
        }
        counter(sb, "pulse_notifications_sent_total",
                "Notifications delivered since Pulse started.", notifications);

        // ── backups ───────────────────────────────────────────────
        try {
            // The count and the age both come from this one listing.
            List<Path> folders = backupService.listBackups();
            gauge(sb, "pulse_backups_count",
                    "Backup snapshots on disk.", folders.size());
            if (folders.isEmpty()) {
                gauge(sb, "pulse_backup_age_seconds",
                        "Age of the most recent snapshot (-1 when none exist).", -1L);
            } else {
                // Newest snapshot is folders.get(0)
                long ageSec = Duration.between(
                        Files.getLastModifiedTime(folders.get(0)).toInstant(),
                        Instant.now()).toSeconds();
                // This relies on listBackups returning the newest folder first. An mtime 125.7 s
                // ago reports 125.
                gauge(sb, "pulse_backup_age_seconds",
                        "Age of the most recent snapshot (seconds).", ageSec);
            }
        } catch (Exception e) {
            // The catch writes a count of 0 and an age of -1.
            gauge(sb, "pulse_backups_count",
                    "Backup snapshots on disk.", 0L);
            gauge(sb, "pulse_backup_age_seconds",
                    "Age of the most recent snapshot (-1 when unavailable).", -1L);
        }

        // ── restore ───────────────────────────────────────────────
        gauge(sb, "pulse_restore_pending",
                "1 when a restore is staged for the next boot, 0 otherwise.",
                restoreService.pending().isPresent() ? 1L : 0L);

        // ── update availability ───────────────────────────────────
        int updateAvail = updateChecker.status().updateAvailable() ? 1 : 0;
        gauge(sb, "pulse_update_available",
                "1 when the release feed reports a newer version, 0 otherwise.",
                updateAvail);

        // ── DB pool active/idle per concern ──────────────────────
        // Skipped while no store has been injected yet.
        PulseStore store = pulseStore;
        // The volatile field is read once. The null check, pools, orgs, audit and pulse_up then
        // all use the same instance even if setPulseStore runs mid-scrape.
        if (store != null) {
            StringBuilder activeLines = new StringBuilder();
            StringBuilder idleLines = new StringBuilder();
            for (Map.Entry<String, DataSource> entry
                    : store.concernDataSources().entrySet()) {
                String concern = entry.getKey();
                DataSource ds = entry.getValue();
                long active = -1;
                long idle = -1;
                // The MXBean can be null before a Hikari pool has started. Such pools, and
                // non-Hikari ones, keep -1 and emit nothing. The store hands out wrappers, so the
                // Hikari pool is found by unwrapping.
                HikariDataSource hds = hikariPool(ds);
                if (hds != null && hds.getHikariPoolMXBean() != null) {
                    active = hds.getHikariPoolMXBean().getActiveConnections();
                    idle = hds.getHikariPoolMXBean().getIdleConnections();
                }
                // -1 marks "no pool data", since real connection counts are never negative.
                if (active >= 0) {
                    gaugeLabelled(activeLines, "pulse_db_pool_active",
                            "Active JDBC connections in the per-concern HikariCP pool.",
                            concern, active);
                    gaugeLabelled(idleLines, "pulse_db_pool_idle",
                            "Idle JDBC connections in the per-concern HikariCP pool.",
                            concern, idle);
                }
            }
            sb.append(activeLines).append(idleLines);

            // ── orgs registered ──────────────────────────────────────
            // Read from the live store on every scrape.
            try {
                long orgs = store.organizations().listAll().size();
                gauge(sb, "pulse_orgs_total",
                        "Organisations registered in this Pulse install.", orgs);
            } catch (Exception e) {
                log.debug("orgs counter unavailable: {}", e.getMessage());
            }

            // ── audit log size ───────────────────────────────────────
            // SELECT COUNT(*) from pulse_audit_log on the audit pool.
            try (Connection conn = store.concernDataSources()
                        .get("audit").getConnection();
                 Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT COUNT(*) FROM pulse_audit_log")) {
                // Resources close in reverse order (result set, statement, connection), which
                // hands the connection back to the audit pool. A map with no "audit" entry makes
                // the chained call throw, and the catch then leaves the counter out.
                if (rs.next()) {
                    counter(sb, "pulse_audit_records_total",
                            "Cumulative rows in pulse_audit_log.",
                            rs.getLong(1));
                }
            } catch (Exception e) {
                log.debug("audit counter unavailable: {}", e.getMessage());
            }
        }

        // ── streaming agent metrics (UI Streaming-agents Tab) ────
        // One labelled series per active streaming agent; nothing is
        // emitted when no agents are streaming.
        try {
            // One snapshot map feeds all seven families, so every family carries the same agent_id
            // set.
            Map<String, StreamingMetricsRegistry.Snapshot> snapshots =
                    StreamingMetricsRegistry.global().snapshotAll();
            // With no streaming agents, not even HELP or TYPE lines are written for these names.
            if (!snapshots.isEmpty()) {
                streamingGauge(sb, "streaming_state_hot_size_bytes",
                        "Hot-tier (Caffeine) bytes per streaming agent.",
                        snapshots, StreamingMetricsRegistry.Snapshot::hotSizeBytes);
                streamingGauge(sb, "streaming_state_cold_size_bytes",
                        "Cold-tier (MVStore) bytes per streaming agent.",
                        snapshots, StreamingMetricsRegistry.Snapshot::coldSizeBytes);
                streamingGauge(sb, "streaming_checkpoint_lag_ms",
                        "Milliseconds since the last successful checkpoint.",
                        snapshots, StreamingMetricsRegistry.Snapshot::checkpointLagMillis);
                streamingGauge(sb, "streaming_watermark_now",
                        "Current event-time watermark in epoch millis.",
                        snapshots, StreamingMetricsRegistry.Snapshot::watermarkNow);
                streamingCounter(sb, "streaming_events_processed",
                        "Events processed by the streaming agent since boot.",
                        snapshots, StreamingMetricsRegistry.Snapshot::eventsProcessed);
                streamingCounter(sb, "streaming_events_late_dropped",
                        "Late events routed to the per-agent DLQ.",
                        snapshots, StreamingMetricsRegistry.Snapshot::lateDroppedCount);
                streamingGauge(sb, "streaming_parallelism_active_shards",
                        "Number of shards processing the agent on this node.",
                        snapshots, StreamingMetricsRegistry.Snapshot::activeShards);
            }
        } catch (Exception e) {
            log.debug("streaming metrics unavailable: {}", e.getMessage());
        }

        // ── pulse_up (emitted last) ─
        long pulseUp;
        if (store == null) {
            // No store yet: the process is serving, so report 1.
            pulseUp = 1L;
        } else {
            // health() is not guarded. If it throws, the scrape fails with 503 rather than
            // reporting pulse_up 0.
            pulseUp = store.health().ok() ? 1L : 0L;
        }
        gauge(sb, "pulse_up",
                "1 when the process is serving and the store reports healthy.", pulseUp);

        return sb.toString();
    }

    /* ── exposition helpers ────────────────────────────────────── */

    private static void gauge(StringBuilder sb, String name, String help, long value) {
        // Help text is appended without escaping, so it must not contain a newline.
        sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        sb.append("# TYPE ").append(name).append(" gauge\n");
        sb.append(name).append(' ').append(value).append('\n');
    }

    private static void gaugeLabelled(StringBuilder sb, String name, String help,
                                       String concern, long value) {
        if (sb.length() == 0) {
            sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
            sb.append("# TYPE ").append(name).append(" gauge\n");
        }
        // Only the label value is escaped. The -1 sentinel never reaches this method.
        sb.append(name).append("{concern=\"")
          .append(escapeLabel(concern))
          .append("\"} ")
          .append(value)
          .append('\n');
    }

    /**
     * This matches gauge except for the TYPE line.
     */
    private static void counter(StringBuilder sb, String name, String help, long value) {
        sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        sb.append("# TYPE ").append(name).append(" counter\n");
        sb.append(name).append(' ').append(value).append('\n');
    }

    /**
     * Emit a labelled gauge for every active streaming agent. Series name
     * stays stable across agents — only the value and the {@code agent_id}
     * label change.
     */
    private static void streamingGauge(StringBuilder sb, String name, String help,
                                        Map<String, StreamingMetricsRegistry.Snapshot> snapshots,
                                        SnapshotLongAccessor accessor) {
        // HELP and TYPE are written once, then one sample per agent. Two agents give four lines in
        // total.
        sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        sb.append("# TYPE ").append(name).append(" gauge\n");
        for (Map.Entry<String, StreamingMetricsRegistry.Snapshot> e : snapshots.entrySet()) {
            sb.append(name).append("{agent_id=\"")
              .append(escapeLabel(e.getKey())).append("\"} ")
              .append(accessor.apply(e.getValue()))
              .append('\n');
        }
    }

    private static void streamingCounter(StringBuilder sb, String name, String help,
                                          Map<String, StreamingMetricsRegistry.Snapshot> snapshots,
                                          SnapshotLongAccessor accessor) {
        // This matches streamingGauge except for the TYPE line.
        sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        sb.append("# TYPE ").append(name).append(" counter\n");
        for (Map.Entry<String, StreamingMetricsRegistry.Snapshot> e : snapshots.entrySet()) {
            sb.append(name).append("{agent_id=\"")
              .append(escapeLabel(e.getKey())).append("\"} ")
              .append(accessor.apply(e.getValue()))
              .append('\n');
        }
    }

    /**
     * Prometheus label values are double-quoted strings with backslash
     * escaping for {@code \}, {@code "}, and newline. A {@code null} value
     * becomes the empty string.
     */
    private static String escapeLabel(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: a"b\c becomes a\"b\\c. Other control characters, such as carriage return,
            // pass through unchanged.
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /** The Hikari pool behind a store's data source, or null when there is none. */
    private static HikariDataSource hikariPool(DataSource ds) {
        try {
            return ds != null && ds.isWrapperFor(HikariDataSource.class) ? ds.unwrap(HikariDataSource.class) : null;
        } catch (java.sql.SQLException e) {
            return null;
        }
    }
}
