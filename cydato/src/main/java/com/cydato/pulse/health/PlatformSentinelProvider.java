package com.cydato.pulse.health;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Exposes the latest platform health snapshot.
 *
 * <p>Implementations are discovered through {@link ServiceLoader}; when none
 * is registered, {@link #load()} falls back to a no-op stub that returns
 * an empty {@link HealthReportView}.</p>
 *
 * <p>Implementations should declare their priority via {@link #priority()}; the
 * {@link #load()} factory chooses the highest-priority registered provider.</p>
 */
public interface PlatformSentinelProvider {

    /**
     * Higher wins. The no-op stub returns 0.
     */
    default int priority() {
        // A provider that keeps this default ties with the no-op stub.
        return 0;
    }

    /** Short identifier, e.g. "noop". */
    String name();

    /** {@code true} when the underlying sentinel is composed and emitting reports. */
    boolean isActive();

    /** Most recent health snapshot, or {@link HealthReportView#empty()} if none. */
    HealthReportView latestReport();

    /** Up to {@code maxCount} recent reports. Empty list when sentinel inactive. */
    List<HealthReportView> reportHistory(int maxCount);

    /** Capture a snapshot of current platform health. */
    HealthReportView observeNow();

    /**
     * Loads the highest-priority {@link PlatformSentinelProvider} registered via
     * {@code META-INF/services/com.cydato.pulse.health.PlatformSentinelProvider},
     * or {@link NoopPlatformSentinelProvider#NoopPlatformSentinelProvider() noop}
     * when none is registered.
     */
    static PlatformSentinelProvider load() {
        // Every registered provider is instantiated, not just the winner. On equal priority the
        // first one in ServiceLoader order wins, because max keeps the earlier element on ties.
        // The no-op stub is used only when nothing is registered.
        return ServiceLoader.load(PlatformSentinelProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .max(Comparator.comparingInt(PlatformSentinelProvider::priority))
                .orElseGet(NoopPlatformSentinelProvider::new);
    }

    // ── Public surface view types ───────────────────────────────────────────

    /**
     * Snapshot view consumed by PULSE's REST endpoints. The stub returns safe
     * defaults via {@link #empty()}.
     */
    record HealthReportView(
            Instant timestamp,
            String status,
            PlatformMetricsView metrics,
            DiagnosisView diagnosis,
            List<PredictionView> predictions
    ) {
        /**
         * The handler serialises this as timestamp 0, status "UNKNOWN", zeroed metrics and no
         * predictions.
         */
        public static HealthReportView empty() {
            return new HealthReportView(
                    Instant.EPOCH,
                    "UNKNOWN",
                    PlatformMetricsView.empty(),
                    DiagnosisView.empty(),
                    List.of());
        }
    }

    /**
     * Performance counters captured at snapshot time.
     */
    record PlatformMetricsView(
            long heapUsedBytes,
            long heapMaxBytes,
            double heapUsagePercent,
            int activeThreads,
            double throughputEventsPerSec,
            double avgLatencyMs,
            long consumerLag,
            double errorRate,
            long replicationLagMs,
            long diskUsedBytes
    ) {
        public static PlatformMetricsView empty() {
            // All counters are zero, including heapMaxBytes, so consumers should not derive a
            // usage ratio from it.
            return new PlatformMetricsView(0L, 0L, 0.0d, 0, 0.0d, 0.0d, 0L, 0.0d, 0L, 0L);
        }
    }

    /** Sentinel's diagnosis output for the current snapshot. */
    record DiagnosisView(
            String issue,
            String description,
            String severity,
            double confidence,
            String recommendation
    ) {
        public static DiagnosisView empty() {
            // Severity "INFO" with zero confidence marks the absence of a diagnosis.
            return new DiagnosisView("none", "", "INFO", 0.0d, "");
        }
    }

    /** A predicted issue with its confidence and horizon. */
    record PredictionView(
            String label,
            String description,
            double confidence,
            String horizon
    ) { }
}
