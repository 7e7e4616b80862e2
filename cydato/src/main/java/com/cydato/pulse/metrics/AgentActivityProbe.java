/*
 * Reads the platform event stream from the start of a window of whole minutes and keeps only
 * AGENT_PROCESSED events whose JSON payload source equals the given agent. It adds their data
 * counts, success and error counts, count-weighted latency and maximum latency into one bucket per
 * minute. All work happens inside snapshotForAgent using local arrays, so the only field the probe
 * holds is the event bus, and calls share no state. The resulting snapshot can then be projected
 * into a throughput field map through throughputFieldJson.
 */
package com.cydato.pulse.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.observability.PlatformEventCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product-level activity probe.
 *
 * <p>Reads {@code AGENT_PROCESSED} events from the platform
 * stream ({@code __pulse.platform.events}) and reduces them to a
 * per-minute fixed-bucket snapshot for a single agent.
 *
 * <p>Reducing them here is a pure derivation; nothing is written back.
 */
public final class AgentActivityProbe {

    private static final Logger log = LoggerFactory.getLogger(AgentActivityProbe.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Each event's key is compared with this enum constant name, so matching depends on the exact
     * string the category name produces.
     */
    private static final String AGENT_PROCESSED_KEY =
            PlatformEventCategory.AGENT_PROCESSED.name();

    private final PulseEventBus eventBus;

    public AgentActivityProbe(PulseEventBus eventBus) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    /**
     * Build a per-minute snapshot of {@code AGENT_PROCESSED} events whose
     * payload {@code source} equals {@code agentName} in the last
     * {@code rangeMinutes} minutes.
     *
     * @param agentName agent identity (payload {@code source})
     * @param rangeMinutes how many minutes back to inspect (clamped to 1..1440)
     * @return snapshot, or {@code null} when the fetch fails or no platform events match the agent
     */
    public AgentActivitySnapshot snapshotForAgent(String agentName, int rangeMinutes) {
        Objects.requireNonNull(agentName, "agentName");
        // Out-of-range values are clamped: 0 or -5 become 1 and 5000 becomes 1440. The result also
        // sizes every bucket array below.
        int range = Math.max(1, Math.min(rangeMinutes, 1440));
        long now = System.currentTimeMillis();
        long endMinute = now / 60_000L;
        // The window ends with the current, partial minute. For example, now = 125_000 ms gives
        // endMinute 2, and with range 3 that gives startMinute 0 and startMs 0.
        long startMinute = endMinute - range + 1L;
        long startMs = startMinute * 60_000L;

        long[] countByMinute = new long[range];
        long[] successByMinute = new long[range];
        long[] errorByMinute = new long[range];
        long[] latencySumByMinute = new long[range];
        long[] latencyMaxByMinute = new long[range];
        long totalCount = 0;
        long totalSuccess = 0;
        long totalError = 0;
        long latencyMaxOverall = 0;
        long lastMinuteCount = 0;
        boolean anyMatch = false;

        List<StreamEvent> events;
        try {
            events = eventBus.fetchEventsSince("__pulse.platform.events", startMs);
        } catch (Exception ex) {
            log.debug("AgentActivityProbe: fetchEventsSince failed: {}", ex.getMessage());
            // A failed fetch returns null, the same result as finding no matching event, so
            // callers cannot tell the two cases apart.
            return null;
        }

        for (StreamEvent ev : events) {
            if (!AGENT_PROCESSED_KEY.equals(ev.getKey())) continue;
            JsonNode root;
            try {
                root = MAPPER.readTree(ev.getPayload());
            } catch (Exception parseErr) {
                // Payloads that do not parse as JSON are skipped silently.
                continue;
            }
            // asText(null) yields null when source is absent, so the equals check below drops such
            // events.
            String source = root.path("source").asText(null);
            if (!agentName.equals(source)) continue;

            long ts = ev.getTimestampEpochMillis();
            long m = ts / 60_000L;
            int idx = (int) (m - startMinute);
            // Events timestamped before startMinute or after the current minute fall outside the
            // arrays and are ignored.
            if (idx < 0 || idx >= range) continue;

            JsonNode data = root.path("data");
            // Absent or non-numeric data fields count as 0.
            long count = data.path("count").asLong(0);
            long success = data.path("successCount").asLong(0);
            long error = data.path("errorCount").asLong(0);
            long latencyAvg = data.path("latencyAvgMs").asLong(0);
            long latencyMax = data.path("latencyMaxMs").asLong(0);

            countByMinute[idx] += count;
            successByMinute[idx] += success;
            errorByMinute[idx] += error;
            // For example, latencyAvgMs 20 reported for 5 events adds 100 to this minute's sum.
            latencySumByMinute[idx] += latencyAvg * count; // count-weighted for the average below
            if (latencyMax > latencyMaxByMinute[idx]) latencyMaxByMinute[idx] = latencyMax;

            totalCount += count;
            totalSuccess += success;
            totalError += error;
            if (latencyMax > latencyMaxOverall) latencyMaxOverall = latencyMax;
            // This is set even when count is 0, so a snapshot can be returned whose totals are all
            // zero.
            anyMatch = true;
        }

        if (!anyMatch) return null;

        // Compute events-per-minute on the latest non-zero bucket.
        for (int i = range - 1; i >= 0; i--) {
            // Scanning from the newest bucket means a quiet current minute falls back to an older
            // one. With counts [4, 7, 0], the value is 7. If every bucket is 0, it stays 0.
            if (countByMinute[i] > 0) {
                lastMinuteCount = countByMinute[i];
                break;
            }
        }

        List<Point> points = new ArrayList<>(range);
        for (int i = 0; i < range; i++) {
            long minuteStart = (startMinute + i) * 60_000L;
            points.add(new Point(
                    minuteStart,
                    countByMinute[i],
                    successByMinute[i],
                    errorByMinute[i],
                    latencySumByMinute[i],
                    latencyMaxByMinute[i]));
        }

        // The weighted sums are divided by the total count and the result is truncated. For
        // example, bucket sums of 100 and 60 over 8 events give 20.
        long avgLatencyMs = totalCount > 0
                ? (long) ((double) points.stream().mapToLong(p -> p.latencySumMs).sum() / totalCount)
                : 0L;

        // The end is the last millisecond of the current minute, so endMinute 2 gives 179_999.
        return new AgentActivitySnapshot(
                agentName,
                startMinute * 60_000L,
                (endMinute + 1L) * 60_000L - 1L,
                range,
                totalCount,
                totalSuccess,
                totalError,
                avgLatencyMs,
                latencyMaxOverall,
                lastMinuteCount,
                points);
    }

    /** Snapshot returned to consumers. */
    public record AgentActivitySnapshot(
            String agentName,
            long rangeStartMs,
            long rangeEndMs,
            int rangeMinutes,
            long totalEventsInRange,
            long totalSuccessInRange,
            long totalErrorInRange,
            long latencyAvgMs,
            long latencyMaxMs,
            long eventsPerMinute,
            List<Point> points) {

        /**
         * Project the snapshot onto a field-stats shaped JSON map. The field
         * named {@code throughput} carries per-minute event counts, min, max and
         * sum over the non-zero minutes.
         */
        public Map<String, Object> throughputFieldJson() {
            // Each point reports its minute's count as sum, min, max and count alike, so every
            // point is a single-valued sample.
            List<Map<String, Object>> pts = new ArrayList<>(points.size());
            long sum = 0;
            long min = Long.MAX_VALUE;
            long max = 0;
            long cnt = 0;
            for (Point p : points) {
                Map<String, Object> pt = new LinkedHashMap<>();
                pt.put("epochMs", p.epochMs);
                pt.put("sum", p.count);
                pt.put("min", p.count);
                pt.put("max", p.count);
                pt.put("count", p.count);
                pts.add(pt);
                // Only non-zero minutes feed the range aggregates, and cnt counts minutes, not
                // events. For example, counts [0, 3, 5] give sum 8, min 3, max 5 and
                // countOverRange 2.
                if (p.count > 0) {
                    sum += p.count;
                    if (p.count < min) min = p.count;
                    if (p.count > max) max = p.count;
                    cnt += 1;
                }
            }

            Map<String, Object> field = new LinkedHashMap<>();
            field.put("field", "throughput");
            field.put("provenance", "AGENT_PROCESSED platform events");
            field.put("sumOverRange", sum);
            field.put("maxOverRange", max);
            // 0 when no non-zero sample
            field.put("minOverRange", cnt == 0 ? 0L : min);
            field.put("countOverRange", cnt);
            field.put("points", pts);
            return field;
        }
    }

    /** Single per-minute point. */
    public record Point(long epochMs, long count, long successCount, long errorCount,
                        long latencySumMs, long latencyMaxMs) {
    }
}
