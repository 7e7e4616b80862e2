/*
 * Keeps the data-plane metrics in lock-free counters and gauges and renders them as Prometheus
 * text. Callers push updates through the mutators, which clamp negative durations and lag to zero
 * and ignore non-positive counter increments, so every stored value stays non-negative. The read
 * accessors and render() pull current values from the same fields. render() reuses
 * backendGaugeSnapshot(), abortedByReason() and the inner Histogram's cumulative view rather than
 * walking the raw maps. The backend gauge holds exactly the two entries created in the
 * constructor, and setActiveBackend and the readers depend on both being present.
 */
package com.cydato.pulse.dataplane;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Metric primitives for the data-plane layer. Six metric families total:
 *
 * <table>
 *   <caption>Metric catalogue</caption>
 *   <tr><th>Family</th><th>Type</th><th>Labels</th></tr>
 *   <tr><td>{@code pulse.dataplane.backend}</td>      <td>gauge</td>     <td>{@code name="lite|streamflow"}</td></tr>
 *   <tr><td>{@code pulse.dataplane.switch.duration_ms}</td><td>histogram</td><td>—</td></tr>
 *   <tr><td>{@code pulse.dataplane.switch.events_drained}</td><td>counter</td><td>—</td></tr>
 *   <tr><td>{@code pulse.dataplane.switch.aborted}</td><td>counter</td><td>{@code reason}</td></tr>
 *   <tr><td>{@code pulse.dataplane.events.dropped}</td><td>counter</td><td>—</td></tr>
 *   <tr><td>{@code pulse.dataplane.lag_ms}</td>      <td>gauge</td>     <td>—</td></tr>
 * </table>
 *
 * <p><b>Wire format.</b> {@link #render()} produces Prometheus text
 * exposition output directly, without a metrics-library dependency.
 *
 * <p>{@link #eventsDroppedCount()} is expected to stay at 0; any
 * non-zero value means a switch lost events.
 */
public final class DataPlaneMetrics {

    /** Cutover histogram bucket bounds in milliseconds. */
    static final long[] DEFAULT_SWITCH_DURATION_BUCKETS = new long[] {
        10, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 30000, 60000
    };

    /**
     * Backend names serve as the label values of the backend gauge and as the only keys ever put
     * into backendActive.
     */
    public static final String BACKEND_LITE        = "lite";
    public static final String BACKEND_STREAMFLOW  = "streamflow";

    /**
     * Wire-format names as render() writes them; logicalName maps each back to its dotted form.
     */
    public static final String METRIC_BACKEND                = "pulse_dataplane_backend";
    public static final String METRIC_SWITCH_DURATION_MS     = "pulse_dataplane_switch_duration_ms";
    public static final String METRIC_SWITCH_EVENTS_DRAINED  = "pulse_dataplane_switch_events_drained_total";
    public static final String METRIC_SWITCH_ABORTED         = "pulse_dataplane_switch_aborted_total";
    public static final String METRIC_EVENTS_DROPPED         = "pulse_dataplane_events_dropped_total";
    public static final String METRIC_LAG_MS                 = "pulse_dataplane_lag_ms";

    /** All wire-format metric names. */
    public static final List<String> ALL_METRIC_NAMES = List.of(
        METRIC_BACKEND,
        METRIC_SWITCH_DURATION_MS,
        METRIC_SWITCH_EVENTS_DRAINED,
        METRIC_SWITCH_ABORTED,
        METRIC_EVENTS_DROPPED,
        METRIC_LAG_MS
    );

    // Gauge: pulse.dataplane.backend
    // Rendered as two series keyed by name="lite"|"streamflow"; the
    // active backend carries 1, the other 0.
    private final ConcurrentMap<String, AtomicLong> backendActive = new ConcurrentHashMap<>();

    // Histogram: pulse.dataplane.switch.duration_ms
    private final Histogram switchDurationMs;

    // Counter: pulse.dataplane.switch.events_drained
    private final LongAdder switchEventsDrained = new LongAdder();

    // Counter: pulse.dataplane.switch.aborted{reason}
    private final ConcurrentMap<String, LongAdder> switchAborted = new ConcurrentHashMap<>();

    // Counter: pulse.dataplane.events.dropped — MUST stay zero.
    private final LongAdder eventsDropped = new LongAdder();

    // Gauge: pulse.dataplane.lag_ms
    private final AtomicLong lagMs = new AtomicLong(0L);

    /**
     * Seeds both gauge series so they exist before any switch happens; until setActiveBackend is
     * called, lite reads 1 and streamflow reads 0.
     */
    public DataPlaneMetrics() {
        this.backendActive.put(BACKEND_LITE,        new AtomicLong(1L));
        this.backendActive.put(BACKEND_STREAMFLOW,  new AtomicLong(0L));
        // The histogram keeps a reference to the static bounds array rather than a copy, so its
        // buckets and the le labels in render() come from the same array.
        this.switchDurationMs = new Histogram(DEFAULT_SWITCH_DURATION_BUCKETS);
    }

    /**
     * Mark which backend is currently active. Exactly one of
     * {@code lite} / {@code streamflow} carries a {@code 1}; the
     * other carries {@code 0}.
     *
     * @throws IllegalArgumentException if {@code name} is unknown
     */
    public void setActiveBackend(String name) {
        Objects.requireNonNull(name, "name");
        // Rejecting any other name is what keeps the two get calls below from returning null,
        // since only the two seeded keys exist.
        if (!BACKEND_LITE.equals(name) && !BACKEND_STREAMFLOW.equals(name)) {
            throw new IllegalArgumentException(
                "unknown data-plane backend: " + name);
        }
        // Both series are written from the same name comparison, so setActiveBackend("streamflow")
        // leaves lite at 0 and streamflow at 1.
        backendActive.get(BACKEND_LITE).set(BACKEND_LITE.equals(name) ? 1L : 0L);
        backendActive.get(BACKEND_STREAMFLOW).set(BACKEND_STREAMFLOW.equals(name) ? 1L : 0L);
    }

    /** Observe a switch's total wall-clock duration in ms; negatives count as 0. */
    public void observeSwitchDuration(long ms) {
        // Clamping keeps the histogram sum non-negative; a reading of -3 is recorded as 0 and
        // lands in the le=10 bucket.
        if (ms < 0) ms = 0;
        switchDurationMs.observe(ms);
    }

    /** Increment {@code pulse.dataplane.switch.events_drained}. */
    public void addEventsDrained(long n) {
        // Zero and negative amounts are dropped, so the counter never decreases.
        if (n <= 0) return;
        switchEventsDrained.add(n);
    }

    /**
     * Increment {@code pulse.dataplane.switch.aborted{reason}}.
     * A null or blank reason is recorded as {@code "unknown"}.
     */
    public void incrementAborted(String reason) {
        // Each distinct reason string becomes its own label series; null and blank reasons
        // collapse into a single "unknown" series.
        String r = (reason == null || reason.isBlank()) ? "unknown" : reason;
        // ConcurrentHashMap.computeIfAbsent creates the adder once per reason even when first
        // calls race, so no increment goes to an adder that is then replaced.
        switchAborted.computeIfAbsent(r, k -> new LongAdder()).increment();
    }

    /**
     * Increment {@code pulse.dataplane.events.dropped}.
     *
     * <p>This counter is expected to stay zero; any non-zero value
     * means a switch lost events.
     */
    public void incrementDropped(long n) {
        if (n <= 0) return;
        eventsDropped.add(n);
    }

    /** Set the gauge {@code pulse.dataplane.lag_ms}. */
    public void setLagMs(long ms) {
        // Negative lag is clamped, so setLagMs(-5) stores 0.
        lagMs.set(Math.max(0, ms));
    }

    // === Read accessors ===

    public long backendGauge(String name) {
        // The explicit null check gives an error that names the argument; after it, the lookup
        // fails only for names other than lite and streamflow.
        AtomicLong g = backendActive.get(Objects.requireNonNull(name, "name"));
        if (g == null) {
            throw new IllegalArgumentException("unknown data-plane backend: " + name);
        }
        return g.get();
    }

    public Map<String, Long> backendGaugeSnapshot() {
        // Insertion order puts lite before streamflow, and render() writes the two series in that
        // order.
        Map<String, Long> out = new LinkedHashMap<>();
        out.put(BACKEND_LITE,       backendActive.get(BACKEND_LITE).get());
        out.put(BACKEND_STREAMFLOW, backendActive.get(BACKEND_STREAMFLOW).get());
        return Collections.unmodifiableMap(out);
    }

    public long eventsDrainedCount()              { return switchEventsDrained.sum(); }
    public long eventsDroppedCount()              { return eventsDropped.sum(); }
    public long lagMs()                           { return lagMs.get(); }
    public long switchDurationSampleCount()       { return switchDurationMs.count(); }
    public long switchDurationSum()               { return switchDurationMs.sum(); }
    /**
     * The returned counts already include every lower bucket, and a new array is built on each
     * call.
     */
    public long[] switchDurationBuckets()         { return switchDurationMs.bucketsCumulative(); }
    public long[] switchDurationBucketUpperBoundsMs() {
        // Copied so a caller cannot change the shared bounds that the histogram and render() use.
        return Arrays.copyOf(DEFAULT_SWITCH_DURATION_BUCKETS, DEFAULT_SWITCH_DURATION_BUCKETS.length);
    }

    public Map<String, Long> abortedByReason() {
        // TreeMap sorts by reason, so the returned map and the rendered lines have a stable order
        // regardless of hash layout.
        Map<String, Long> out = new TreeMap<>();
        for (Map.Entry<String, LongAdder> e : switchAborted.entrySet()) {
            out.put(e.getKey(), e.getValue().sum());
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Render the full metric set in Prometheus text exposition
     * format.
     */
    public String render() {
        StringBuilder sb = new StringBuilder(1024);

        sb.append("# HELP ").append(METRIC_BACKEND).append(" Active data-plane backend; 1 = serving, 0 = inactive.\n");
        sb.append("# TYPE ").append(METRIC_BACKEND).append(" gauge\n");
        for (Map.Entry<String, Long> e : backendGaugeSnapshot().entrySet()) {
            sb.append(METRIC_BACKEND).append("{name=\"").append(e.getKey()).append("\"} ")
              .append(e.getValue()).append('\n');
        }

        sb.append("# HELP ").append(METRIC_SWITCH_DURATION_MS)
          .append(" Cutover duration distribution in milliseconds.\n");
        sb.append("# TYPE ").append(METRIC_SWITCH_DURATION_MS).append(" histogram\n");
        // Each le line carries a running total: with samples 5, 120 and 70000, the le=10 through
        // le=100 lines show 1 and the le=250 through le=60000 lines show 2.
        long[] cumulative = switchDurationMs.bucketsCumulative();
        for (int i = 0; i < DEFAULT_SWITCH_DURATION_BUCKETS.length; i++) {
            sb.append(METRIC_SWITCH_DURATION_MS).append("_bucket{le=\"")
              .append(DEFAULT_SWITCH_DURATION_BUCKETS[i]).append("\"} ")
              .append(cumulative[i]).append('\n');
        }
        // +Inf uses the total count instead of the last cumulative bucket because values above
        // 60000 fall into no bucket; in the example above it shows 3.
        sb.append(METRIC_SWITCH_DURATION_MS).append("_bucket{le=\"+Inf\"} ")
          .append(switchDurationMs.count()).append('\n');
        sb.append(METRIC_SWITCH_DURATION_MS).append("_sum ")
          .append(switchDurationMs.sum()).append('\n');
        sb.append(METRIC_SWITCH_DURATION_MS).append("_count ")
          .append(switchDurationMs.count()).append('\n');

        counter(sb, METRIC_SWITCH_EVENTS_DRAINED,
            "Events drained from the old backend during cutover.",
            switchEventsDrained.sum());

        sb.append("# HELP ").append(METRIC_SWITCH_ABORTED)
          .append(" Cutover attempts that aborted, by reason.\n");
        sb.append("# TYPE ").append(METRIC_SWITCH_ABORTED).append(" counter\n");
        Map<String, Long> aborts = abortedByReason();
        // With no aborts recorded, a single reason="none" sample of 0 is written so the family
        // still has a series.
        if (aborts.isEmpty()) {
            sb.append(METRIC_SWITCH_ABORTED).append("{reason=\"none\"} 0\n");
        } else {
            for (Map.Entry<String, Long> e : aborts.entrySet()) {
                // Only reasons are escaped here; backend label values are limited to the two fixed
                // names.
                sb.append(METRIC_SWITCH_ABORTED).append("{reason=\"")
                  .append(escapeLabel(e.getKey())).append("\"} ")
                  .append(e.getValue()).append('\n');
            }
        }

        counter(sb, METRIC_EVENTS_DROPPED,
            "Events dropped during cutover. MUST stay at 0 — non-zero is a P0 incident.",
            eventsDropped.sum());

        sb.append("# HELP ").append(METRIC_LAG_MS)
          .append(" StreamFlow consumer lag in milliseconds.\n");
        sb.append("# TYPE ").append(METRIC_LAG_MS).append(" gauge\n");
        sb.append(METRIC_LAG_MS).append(' ').append(lagMs.get()).append('\n');

        return sb.toString();
    }

    /**
     * Map a wire-format metric name to its logical name
     * ({@code pulse_dataplane_*} → {@code pulse.dataplane.*}).
     * Unknown names are returned unchanged.
     */
    public static String logicalName(String prometheusName) {
        Objects.requireNonNull(prometheusName, "prometheusName");
        // Names not in the list fall through to the default branch unchanged, so "foo_total" stays
        // "foo_total".
        return switch (prometheusName) {
            case METRIC_BACKEND               -> "pulse.dataplane.backend";
            case METRIC_SWITCH_DURATION_MS    -> "pulse.dataplane.switch.duration_ms";
            case METRIC_SWITCH_EVENTS_DRAINED -> "pulse.dataplane.switch.events_drained";
            case METRIC_SWITCH_ABORTED        -> "pulse.dataplane.switch.aborted";
            case METRIC_EVENTS_DROPPED        -> "pulse.dataplane.events.dropped";
            case METRIC_LAG_MS                -> "pulse.dataplane.lag_ms";
            default                           -> prometheusName;
        };
    }

    // === private helpers ===

    private static void counter(StringBuilder sb, String name, String help, long value) {
        // Writes HELP, TYPE and one unlabeled sample, the three-line shape shared by both plain
        // counters.
        sb.append("# HELP ").append(name).append(' ').append(help).append('\n');
        sb.append("# TYPE ").append(name).append(" counter\n");
        sb.append(name).append(' ').append(value).append('\n');
    }

    private static String escapeLabel(String s) {
        // A null key yields an empty label value.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslash, double quote and newline are the characters the Prometheus text format
            // escapes in label values; a reason of a"b is written as a\"b.
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"'  -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                default   -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fixed-bucket histogram; each observation lands in the first
     * bucket whose bound it does not exceed.
     */
    private static final class Histogram {
        /**
         * Bounds must be ascending for observe's first-match search to pick the tightest bucket;
         * buckets[i] then counts only the values above bounds[i-1] and up to bounds[i].
         */
        private final long[] bounds;
        private final LongAdder[] buckets;
        private final LongAdder sum = new LongAdder();
        private final LongAdder count = new LongAdder();

        Histogram(long[] bounds) {
            this.bounds = bounds;
            this.buckets = new LongAdder[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                this.buckets[i] = new LongAdder();
            }
        }

        void observe(long value) {
            // count and sum are updated before the bucket search, so values above the last bound
            // still reach _sum and _count.
            count.increment();
            sum.add(value);
            for (int i = 0; i < bounds.length; i++) {
                // The first bound not below the value wins: 120 passes 10, 50 and 100 and
                // increments the 250 bucket.
                if (value <= bounds[i]) {
                    buckets[i].increment();
                    return;
                }
            }
        }

        long count() { return count.sum(); }
        long sum() { return sum.sum(); }

        /**
         * Turns per-bucket counts into the cumulative form the le lines need by adding each bucket
         * to a running total.
         */
        long[] bucketsCumulative() {
            long[] out = new long[bounds.length];
            long running = 0;
            for (int i = 0; i < bounds.length; i++) {
                running += buckets[i].sum();
                out[i] = running;
            }
            return out;
        }
    }
}
