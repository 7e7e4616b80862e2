/*
 * Starts one core platform sentinel lazily, on first use by isActive, latestReport, reportHistory
 * or observeNow, and turns its health reports into view records. The sentinel watches the running
 * engine, its consumer groups and the largest geo replication lag, read through a new
 * EnterpriseGeoBridge that shares the static handles set by attach. If startup fails, the field
 * stays null, the calls return empty views, and the next call tries again. During mapping, null
 * parts of a report are replaced by empty views or placeholder strings.
 */
package com.cydato.pulse.bridge.health;

import com.cydato.common.config.StreamFlowConfig;
import com.cydato.core.engine.ai.PlatformSentinel;
import com.cydato.core.engine.ai.SentinelPredictor;
import com.cydato.pulse.health.PlatformSentinelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise-tier {@link PlatformSentinelProvider} — starts the core
 * {@link PlatformSentinel} and exposes its
 * {@link PlatformSentinel.HealthReport}s as views.
 *
 * <p>The sentinel is started lazily on first use. The start is
 * guarded by the synchronized init block so concurrent callers
 * share a single live instance.
 */
public final class CorePlatformSentinelProvider implements PlatformSentinelProvider {

    private static final Logger LOG = LoggerFactory.getLogger(CorePlatformSentinelProvider.class);

    /**
     * Written only after start succeeds, so readers never see an unstarted sentinel; volatile
     * makes that write visible to the unlocked fast path in ensureStarted.
     */
    private volatile PlatformSentinel sentinel;
    private final Object initLock = new Object();

    @Override public int priority()    { return 100; }
    @Override public String name()     { return "core-platform-sentinel"; }
    /**
     * Checking whether the provider is active starts the sentinel as a side effect.
     */
    @Override public boolean isActive() {
        PlatformSentinel s = ensureStarted();
        return s != null;
    }

    @Override
    public HealthReportView latestReport() {
        PlatformSentinel s = ensureStarted();
        if (s == null) return HealthReportView.empty();
        PlatformSentinel.HealthReport r = s.getLatestReport();
        return r == null ? HealthReportView.empty() : toView(r);
    }

    @Override
    public List<HealthReportView> reportHistory(int maxCount) {
        PlatformSentinel s = ensureStarted();
        if (s == null) return List.of();
        List<PlatformSentinel.HealthReport> history = s.getReportHistory();
        if (history == null || history.isEmpty()) return List.of();
        // The limit is clamped to at least one and at most the history size: maxCount 0 or a
        // negative value with 5 reports gives 1, and maxCount 10 with 3 reports gives 3.
        int limit = Math.max(1, Math.min(maxCount, history.size()));
        // Latest first. Walk backwards from the end so a
        // capped limit drops the oldest entries.
        List<HealthReportView> out = new ArrayList<>(limit);
        for (int i = history.size() - 1; i >= 0 && out.size() < limit; i--) {
            out.add(toView(history.get(i)));
        }
        return out;
    }

    @Override
    public HealthReportView observeNow() {
        PlatformSentinel s = ensureStarted();
        if (s == null) return HealthReportView.empty();
        // A failing observation is logged by its message only and surfaces as an empty view rather
        // than an exception.
        try {
            PlatformSentinel.HealthReport r = s.observeNow();
            return r == null ? HealthReportView.empty() : toView(r);
        } catch (RuntimeException ex) {
            LOG.warn("PlatformSentinel.observeNow() failed: {}", ex.getMessage());
            return HealthReportView.empty();
        }
    }

    // ── Lazy bootstrap ─────────────────────────────────────────────

    private PlatformSentinel ensureStarted() {
        PlatformSentinel cached = sentinel;
        if (cached != null) return cached;
        synchronized (initLock) {
            // Re-checks under the lock so a thread that waited while another thread started the
            // sentinel returns that instance instead of starting a second one.
            if (sentinel != null) return sentinel;
            try {
                StreamFlowConfig cfg = StreamFlowConfig.fromProperties(new Properties());
                // The lag supplier takes the largest value across remote regions, or 0 when the
                // bridge is detached and the map is empty.
                PlatformSentinel s = new PlatformSentinel(cfg);
                // It watches the embedded engine while one runs, and the geo replication lag.
                s.watch(com.cydato.pulse.bridge.admin.AdminBridgeContext::runningEngine,
                        com.cydato.pulse.bridge.admin.AdminBridgeContext::runningConsumerGroups,
                        () -> new com.cydato.pulse.bridge.geo.EnterpriseGeoBridge().replicationLagMsByRegion()
                                .values().stream().mapToLong(Long::longValue).max().orElse(0L));
                // If start or any earlier step throws, the catch returns null without storing the
                // instance, so the next call builds a new one.
                s.start();
                this.sentinel = s;
                // The logged interval falls back to 30000 ms when the config has no such key.
                LOG.info("PlatformSentinel bridge started (interval={} ms)",
                        cfg.getLong("ai.sentinel.interval.ms", 30_000L));
                return s;
            } catch (Throwable t) {
                LOG.warn("Failed to start PlatformSentinel bridge: {}", t.getMessage());
                return null;
            }
        }
    }

    // ── Mappers ────────────────────────────────────────────────────

    private static HealthReportView toView(PlatformSentinel.HealthReport r) {
        PlatformSentinel.PlatformMetrics m = r.metrics();
        // Null metrics or a null diagnosis map to their empty views, and a null severity is
        // reported as INFO.
        PlatformMetricsView metrics = m == null
                ? PlatformMetricsView.empty()
                : new PlatformMetricsView(
                        m.heapUsedBytes(), m.heapMaxBytes(), m.heapUsagePercent(),
                        m.activeThreads(), m.throughputEventsPerSec(), m.avgLatencyMs(),
                        m.consumerLag(), m.errorRate(), m.replicationLagMs(), m.diskUsedBytes());
        PlatformSentinel.Diagnosis d = r.diagnosis();
        DiagnosisView diag = d == null
                ? DiagnosisView.empty()
                : new DiagnosisView(
                        d.issue(), d.description(),
                        d.severity() == null ? "INFO" : d.severity().name(),
                        d.confidence(), d.recommendation());
        List<PredictionView> preds;
        // Null predictions are skipped, so the output can be shorter than the input list; a null
        // type becomes UNKNOWN, and a null action or time-to-failure becomes an empty string.
        if (r.predictions() == null || r.predictions().isEmpty()) {
            preds = List.of();
        } else {
            preds = new ArrayList<>(r.predictions().size());
            for (SentinelPredictor.Prediction p : r.predictions()) {
                if (p == null) continue;
                String label = p.type() == null ? "UNKNOWN" : p.type().name();
                String description = p.recommendedAction() == null
                        ? "" : p.recommendedAction();
                String horizon = p.estimatedTimeToFailure() == null
                        ? "" : p.estimatedTimeToFailure().toString();
                preds.add(new PredictionView(label, description, p.confidence(), horizon));
            }
        }
        return new HealthReportView(
                r.timestamp(),
                r.status() == null ? "UNKNOWN" : r.status().name(),
                metrics, diag, preds);
    }
}
