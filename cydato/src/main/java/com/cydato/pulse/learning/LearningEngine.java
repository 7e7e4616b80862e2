/*
 * Turns each agent event into stored knowledge: learn decodes the payload as UTF-8, records the
 * event time and count in shared per-agent maps, then runs fact extraction, temporal pattern
 * detection and profile updates, in that order. Facts and trends come from the top-level fields of
 * a JSON object payload; a payload that isn't a JSON object goes to a simple text-style check.
 * Pattern detection reads the per-agent timestamp list, which must already hold the current event.
 * Profiles are read, merged and written back under one shared lock. cleanup drops all per-agent
 * state kept in memory.
 */
package com.cydato.pulse.learning;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.KnowledgeStore;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-driven learning engine that extracts knowledge from agent events
 * and stores it in the KnowledgeStore.
 *
 * Processing:
 * - Extract facts from event JSON (stats, metrics, audience data, preferences)
 * - Detect temporal patterns (time-of-day, day-of-week)
 * - Detect anomalies (gaps, bursts)
 * - Detect numeric trends
 * - Update content, platform, and audience profiles
 */
public class LearningEngine {

    private static final Logger log = LoggerFactory.getLogger(LearningEngine.class);
    /**
     * Shared by all calls; unknown properties are ignored, and payloads are read into plain maps.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final KnowledgeStore knowledgeStore;
    private final PulseEventBus eventBus;

    /**
     * Keyed by agentId alone; each value is a synchronized list of event timestamps capped at
     * MAX_TIMESTAMP_HISTORY, oldest dropped first.
     */
    private final ConcurrentHashMap<String, List<Long>> eventTimestamps = new ConcurrentHashMap<>();
    /**
     * Keyed by "agentId:field"; each entry is {receipt wall-clock millis, value}, capped at
     * MAX_NUMERIC_HISTORY. The x value is the time of receipt, not the event timestamp.
     */
    private final ConcurrentHashMap<String, List<double[]>> numericHistory = new ConcurrentHashMap<>();
    /**
     * Running total of events per agent, never trimmed, so the frequency estimate covers the
     * agent's whole history.
     */
    private final ConcurrentHashMap<String, AtomicLong> eventCounts = new ConcurrentHashMap<>();
    /**
     * Timestamp of the first event processed for the agent, which need not be the earliest
     * timestamp seen.
     */
    private final ConcurrentHashMap<String, Long> firstEventTime = new ConcurrentHashMap<>();
    /**
     * One lock for every agent and profile type, so profile merges are serialized across the whole
     * engine.
     */
    private final Object profileLock = new Object();

    private static final int MAX_TIMESTAMP_HISTORY = 1000;
    private static final int MAX_NUMERIC_HISTORY = 500;
    /**
     * Minimum number of stored timestamps before any temporal detection runs, and the minimum size
     * of a peak hour or day bucket.
     */
    private static final int MIN_EVENTS_FOR_PATTERN = 5;
    /**
     * Minimum history size for numeric trends, gap/burst anomalies and the weekday/weekend
     * comparison.
     */
    private static final int MIN_EVENTS_FOR_TREND = 10;

    /**
     * Release per-agent learning state.
     */
    public void cleanup(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Timestamp lists are keyed by the bare agentId, so the equality test is what removes
        // them. The prefix includes the colon, so cleaning up "a" leaves "ab:..." keys alone.
        eventTimestamps.entrySet().removeIf(e -> e.getKey().startsWith(agentId + ":") || e.getKey().equals(agentId));
        // Numeric history keys are always "agentId:field", so the prefix test alone covers them.
        numericHistory.entrySet().removeIf(e -> e.getKey().startsWith(agentId + ":"));
        eventCounts.remove(agentId);
        firstEventTime.remove(agentId);
    }

    public LearningEngine(KnowledgeStore knowledgeStore, PulseEventBus eventBus) {
        this.knowledgeStore = Objects.requireNonNull(knowledgeStore, "knowledgeStore");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    /**
     * Process an incoming event and extract knowledge.
     *
     * @param agentId The agent that received the event
     * @param event   The stream event
     */
    public void learn(String agentId, StreamEvent event) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(event, "event");

        try {
            // An empty payload becomes the empty string, which both extractFacts and
            // updateProfiles skip.
            byte[] payloadBytes = event.payloadDirect();
            String payload = payloadBytes.length > 0
                ? new String(payloadBytes, java.nio.charset.StandardCharsets.UTF_8)
                : "";

            // Event time drives the temporal patterns; numeric trends use receipt time instead.
            long timestamp = event.getTimestampEpochMillis();

            // Update event timestamp tracking
            recordTimestamp(agentId, timestamp);
            // Timestamp, count and first time are recorded before detection, so detectPatterns
            // sees the current event.
            eventCounts.computeIfAbsent(agentId, k -> new AtomicLong(0)).incrementAndGet();
            firstEventTime.putIfAbsent(agentId, timestamp);

            // 1. Extract facts from event JSON
            extractFacts(agentId, payload);

            // 2. Detect temporal patterns
            detectPatterns(agentId, event);

            // 3. Update profiles
            updateProfiles(agentId, payload);

        } catch (Exception e) {
            // Any failure ends processing of this event; for example, if the store throws during
            // fact extraction, no patterns or profiles are updated for it. Only the message is
            // logged.
            log.warn("Learning engine failed to process event for agent {}: {}", agentId, e.getMessage());
        }
    }

    private void extractFacts(String agentId, String payload) {
        if (payload == null || payload.isBlank()) return;

        Map<String, Object> jsonData;
        try {
            // The payload must be a JSON object; an array, a scalar or plain text fails here and
            // goes to the catch.
            jsonData = MAPPER.readValue(payload, new TypeReference<>() {});
        } catch (Exception e) {
            // Check if it's an article-like text for style analysis
            if (payload.length() > 10 && payload.length() < 5000) {
                // Only texts longer than 10 and shorter than 5000 characters get style analysis;
                // the rest are dropped.
                analyzeTextStyle(agentId, payload);
            }
            return;
        }

        // Only top-level entries are examined; a nested object is stored as its String.valueOf
        // form by the classifiers below.
        for (var entry : jsonData.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) continue;

            // Extract numeric stats
            if (value instanceof Number num) {
                // A field may also match several classifiers below and be stored once per matching
                // category.
                double numVal = num.doubleValue();

                // Store as statistic fact
                String metricKey = agentId + ":" + key;
                // Every numeric field becomes a "stat" fact. For example, {"likes": 42} stores
                // "42.0" under "likes", and the engagement check below also stores
                // "engagement_likes".
                knowledgeStore.store(agentId, "stat", key, String.valueOf(numVal), 0.9, "event_extraction");

                // Track numeric history for trend detection
                List<double[]> history = numericHistory.computeIfAbsent(metricKey,
                    k -> Collections.synchronizedList(new ArrayList<>()));
                // Adding and trimming form one step, so the list is locked explicitly even though
                // it is synchronized.
                synchronized (history) {
                    history.add(new double[]{System.currentTimeMillis(), numVal});
                    if (history.size() > MAX_NUMERIC_HISTORY) {
                        // Keeps the newest 500 samples.
                        history.removeFirst();
                    }
                }

                // Detect trends
                if (history.size() >= MIN_EVENTS_FOR_TREND) {
                    // detectNumericTrend checks the size again under the list lock.
                    detectNumericTrend(agentId, key, history);
                }
            }

            // Extract engagement metrics
            if (isEngagementField(key) && value instanceof Number engagementNumber) {
                knowledgeStore.store(agentId, "stat", "engagement_" + key,
                    String.valueOf(engagementNumber.doubleValue()), 0.85, "event_extraction");
            }

            // Extract audience data
            if (isAudienceField(key)) {
                // Non-numeric values such as strings are accepted here as well and stored as their
                // String.valueOf form.
                knowledgeStore.store(agentId, "audience", key, String.valueOf(value), 0.8, "event_extraction");
            }

            // Extract platform data
            if (isPlatformField(key)) {
                knowledgeStore.store(agentId, "platform_insight", key, String.valueOf(value), 0.8, "event_extraction");
            }

            // Extract preferences
            if (isPreferenceField(key)) {
                knowledgeStore.store(agentId, "preference", key, String.valueOf(value), 0.75, "event_extraction");
            }
        }
    }

    private void detectPatterns(String agentId, StreamEvent event) {
        List<Long> timestamps = eventTimestamps.get(agentId);
        // Needs at least MIN_EVENTS_FOR_PATTERN timestamps before any temporal work is done.
        if (timestamps == null || timestamps.size() < MIN_EVENTS_FOR_PATTERN) return;

        // Held for all four detectors, so recordTimestamp on another thread cannot change the list
        // while it is iterated.
        synchronized (timestamps) {
            // Detect time-of-day pattern
            detectTimeOfDayPattern(agentId, timestamps);

            // Detect day-of-week pattern
            detectDayOfWeekPattern(agentId, timestamps);

            // Detect frequency (events per day/week for this agent's stream)
            detectFrequencyPattern(agentId);

            // Detect anomalies (gaps in expected pattern)
            detectAnomalies(agentId, timestamps);
        }
    }

    private void detectTimeOfDayPattern(String agentId, List<Long> timestamps) {
        int[] hourCounts = new int[24];
        for (long ts : timestamps) {
            // Hours use the JVM's default time zone, so the peak hour moves if the host zone
            // changes.
            int hour = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(ts), ZoneId.systemDefault()).getHour();
            hourCounts[hour]++;
        }

        // Find peak hour
        int peakHour = 0;
        int maxCount = 0;
        for (int h = 0; h < 24; h++) {
            // Strict comparison, so on a tie the earliest hour wins.
            if (hourCounts[h] > maxCount) {
                maxCount = hourCounts[h];
                peakHour = h;
            }
        }

        // With 20 timestamps and 8 in the 14:00 hour, fraction is 0.4 and confidence 0.9,
        // described as "Events peak at 14:00 (40% of events)". A fraction of 0.5 or more hits the
        // 0.95 cap.
        if (maxCount >= MIN_EVENTS_FOR_PATTERN) {
            double fraction = (double) maxCount / timestamps.size();
            double confidence = Math.min(0.95, 0.5 + fraction);

            String description = String.format("Events peak at %02d:00 (%d%% of events)",
                peakHour, (int)(fraction * 100));
            // Locale.ROOT keeps a decimal point in the JSON whatever the host locale.
            String data = String.format(Locale.ROOT, "{\"peakHour\":%d,\"count\":%d,\"fraction\":%.2f}",
                peakHour, maxCount, fraction);

            // Stored again on every qualifying event, keyed by type and description.
            knowledgeStore.storePattern(agentId, "temporal", description, data, confidence);
        }
    }

    private void detectDayOfWeekPattern(String agentId, List<Long> timestamps) {
        int[] dayCounts = new int[7]; // MON=0 .. SUN=6
        for (long ts : timestamps) {
            DayOfWeek dow = LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(ts), ZoneId.systemDefault()).getDayOfWeek();
            // DayOfWeek values run 1 (Monday) to 7 (Sunday), hence the shift to a zero-based
            // index.
            dayCounts[dow.getValue() - 1]++;
        }

        // Find peak day
        int peakDay = 0;
        int maxCount = 0;
        for (int d = 0; d < 7; d++) {
            if (dayCounts[d] > maxCount) {
                maxCount = dayCounts[d];
                peakDay = d;
            }
        }

        // Weekday vs weekend
        int weekdayTotal = 0, weekendTotal = 0;
        // Indices 0 to 4 are Monday to Friday, and 5 and 6 are the weekend.
        for (int d = 0; d < 5; d++) weekdayTotal += dayCounts[d];
        for (int d = 5; d < 7; d++) weekendTotal += dayCounts[d];

        if (maxCount >= MIN_EVENTS_FOR_PATTERN) {
            DayOfWeek peak = DayOfWeek.of(peakDay + 1);
            double fraction = (double) maxCount / timestamps.size();
            // Capped at 0.9, below the time-of-day cap of 0.95.
            double confidence = Math.min(0.9, 0.5 + fraction);

            String dayName = peak.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            String description = String.format("Most activity on %s (%d%% of events)",
                dayName, (int)(fraction * 100));
            String data = String.format("{\"peakDay\":\"%s\",\"count\":%d,\"weekdayTotal\":%d,\"weekendTotal\":%d}",
                dayName, maxCount, weekdayTotal, weekendTotal);

            knowledgeStore.storePattern(agentId, "temporal", description, data, confidence);
        }

        // Weekday vs weekend comparison
        if (timestamps.size() >= MIN_EVENTS_FOR_TREND) {
            // Totals are divided by day counts so the comparison is per day. For example, 60
            // weekday and 10 weekend events give 12 against 5, a ratio of 2.4, so the weekday
            // message is stored. If either total is zero, nothing is stored.
            double avgWeekday = weekdayTotal / 5.0;
            double avgWeekend = weekendTotal / 2.0;
            if (avgWeekday > 0 && avgWeekend > 0) {
                double ratio = avgWeekday / avgWeekend;
                if (ratio > 2.0) {
                    knowledgeStore.storePattern(agentId, "temporal",
                        String.format("Weekday activity is %.1fx higher than weekends", ratio),
                        String.format(Locale.ROOT, "{\"weekdayAvg\":%.1f,\"weekendAvg\":%.1f,\"ratio\":%.1f}",
                            avgWeekday, avgWeekend, ratio),
                        0.8);
                } else if (ratio < 0.5) {
                    // A ratio below 0.5 is reported inverted, so the stored ratio is always above
                    // 2.
                    knowledgeStore.storePattern(agentId, "temporal",
                        String.format("Weekend activity is %.1fx higher than weekdays", 1.0/ratio),
                        String.format(Locale.ROOT, "{\"weekdayAvg\":%.1f,\"weekendAvg\":%.1f,\"ratio\":%.1f}",
                            avgWeekday, avgWeekend, 1.0/ratio),
                        0.8);
                }
            }
        }
    }

    private void detectFrequencyPattern(String agentId) {
        AtomicLong count = eventCounts.get(agentId);
        Long firstTime = firstEventTime.get(agentId);
        if (count == null || firstTime == null) return;

        long totalEvents = count.get();
        // Elapsed time runs from the first event's timestamp to the current wall clock.
        long elapsedMs = System.currentTimeMillis() - firstTime;
        if (elapsedMs <= 0 || totalEvents < MIN_EVENTS_FOR_PATTERN) return;

        // For example, 30 events over 5 days give 6 per day; 5 events over 10 days give 0.5 per
        // day, reported as "Average 3.5 events per week".
        double eventsPerDay = totalEvents / (elapsedMs / 86_400_000.0);
        double eventsPerWeek = eventsPerDay * 7;

        String description;
        if (eventsPerDay >= 1) {
            description = String.format("Average %.1f events per day", eventsPerDay);
        } else {
            description = String.format("Average %.1f events per week", eventsPerWeek);
        }

        String data = String.format(Locale.ROOT, "{\"totalEvents\":%d,\"eventsPerDay\":%.2f,\"eventsPerWeek\":%.2f}",
            totalEvents, eventsPerDay, eventsPerWeek);

        knowledgeStore.storePattern(agentId, "frequency", description, data, 0.85);
    }

    private void detectAnomalies(String agentId, List<Long> timestamps) {
        if (timestamps.size() < MIN_EVENTS_FOR_TREND) return;

        // Sorted copy, so events that arrive out of order still give non-negative intervals.
        List<Long> sorted = new ArrayList<>(timestamps);
        sorted.sort(Long::compareTo);

        // Calculate intervals between events
        List<Long> intervals = new ArrayList<>();
        for (int i = 1; i < sorted.size(); i++) {
            intervals.add(sorted.get(i) - sorted.get(i - 1));
        }

        if (intervals.isEmpty()) return;

        // Calculate mean and standard deviation
        double mean = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double variance = intervals.stream()
            .mapToDouble(interval -> Math.pow(interval - mean, 2))
            .average().orElse(0);
        double stdDev = Math.sqrt(variance);

        // Identical intervals give zero deviation and no z-score.
        if (stdDev <= 0) return;

        // Check for anomalous gaps (>3 sigma)
        long lastInterval = intervals.getLast();
        // The last interval is the one between the two largest timestamps after sorting, which
        // need not involve the event just received.
        double zScore = (lastInterval - mean) / stdDev;

        if (zScore > 3.0) {
            String description = String.format("Unusual gap detected: %.0f seconds (avg: %.0f seconds)",
                lastInterval / 1000.0, mean / 1000.0);
            String data = String.format(Locale.ROOT, "{\"gapMs\":%d,\"avgIntervalMs\":%.0f,\"zScore\":%.2f}",
                lastInterval, mean, zScore);

            // Confidence grows with the excess over 3 sigma: z = 4 gives 0.7, and z of 6.5 or more
            // gives the 0.95 cap.
            knowledgeStore.storePattern(agentId, "anomaly", description, data, Math.min(0.95, 0.6 + (zScore - 3.0) * 0.1));
        } else if (zScore < -2.0) {
            // Burst detection (events too close together)
            String description = String.format("Event burst detected: %.0f second interval (avg: %.0f seconds)",
                lastInterval / 1000.0, mean / 1000.0);
            String data = String.format(Locale.ROOT, "{\"intervalMs\":%d,\"avgIntervalMs\":%.0f,\"zScore\":%.2f}",
                lastInterval, mean, zScore);

            // A z-score of -3 gives 0.6 + 0.1 = 0.7.
            knowledgeStore.storePattern(agentId, "anomaly", description, data, Math.min(0.95, 0.6 + Math.abs(zScore + 2.0) * 0.1));
        }
    }

    /**
     * Least-squares slope of value against hours since the first retained sample, reported
     * relative to the mean.
     */
    private void detectNumericTrend(String agentId, String metricName, List<double[]> history) {
        synchronized (history) {
            if (history.size() < MIN_EVENTS_FOR_TREND) return;

            // Linear regression
            int n = history.size();
            double sumX = 0, sumY = 0, sumXY = 0, sumX2 = 0;
            // Measuring x from the first sample keeps the sums small.
            double firstTs = history.getFirst()[0];

            for (double[] point : history) {
                double x = (point[0] - firstTs) / 3600000.0; // Hours since first sample
                double y = point[1];
                sumX += x;
                sumY += y;
                sumXY += x * y;
                sumX2 += x * x;
            }

            double denom = n * sumX2 - sumX * sumX;
            // The denominator is zero when all x values are equal, for example when every sample
            // arrived in the same millisecond.
            if (Math.abs(denom) < 1e-10) return;

            double slope = (n * sumXY - sumX * sumY) / denom;

            // Calculate percentage change per hour
            double meanY = sumY / n;
            // A mean near zero would make the percentage unbounded, so no trend is reported.
            if (Math.abs(meanY) < 1e-10) return;

            double changePerHour = slope;
            // For example, a mean of 100 and a slope of 2 per hour give 2%, "increasing",
            // confidence 0.52. Changes above 50% are clamped, so confidence tops out at 0.95.
            double changePercent = (changePerHour / meanY) * 100;

            // Only report significant trends (>1% per hour)
            if (Math.abs(changePercent) > 1.0) {
                String direction = changePercent > 0 ? "increasing" : "decreasing";
                double confidence = Math.min(0.95, 0.5 + Math.min(Math.abs(changePercent), 50) / 100.0);

                String description = String.format("%s is %s (%.1f%% per hour)",
                    metricName, direction, Math.abs(changePercent));
                // The metric name is JSON-escaped for the data string; the description uses it as
                // is.
                String data = String.format(Locale.ROOT,
                    "{\"metric\":\"%s\",\"direction\":\"%s\",\"changePerHour\":%.4f,\"changePercent\":%.2f,\"mean\":%.2f,\"samples\":%d}",
                    new String(JsonStringEncoder.getInstance().quoteAsString(metricName)), direction, changePerHour, changePercent, meanY, n);

                knowledgeStore.storePattern(agentId, "trend", description, data, confidence);
            }
        }
    }

    /**
     * Parses the payload again on its own; a payload that isn't a JSON object leaves the profiles
     * untouched.
     */
    private void updateProfiles(String agentId, String payload) {
        if (payload == null || payload.isBlank()) return;

        Map<String, Object> jsonData;
        try {
            jsonData = MAPPER.readValue(payload, new TypeReference<>() {});
        } catch (Exception e) {
            return;
        }

        // Collect content-related fields for the content profile
        Map<String, Object> contentProfile = new LinkedHashMap<>();
        boolean hasContentData = false;

        for (var entry : jsonData.entrySet()) {
            // Matching uses plain substrings of the lower-cased key, save "age", which must be a
            // whole word. The original key is stored. For example, "message" feeds the content
            // profile but not the audience profile.
            String key = entry.getKey().toLowerCase();
            Object value = entry.getValue();

            // These audience words differ from isAudienceField, which also accepts "audience" and
            // "region" and leaves out nothing listed here.
            if (hasWord(entry.getKey(), "age") || key.contains("gender") || key.contains("country")
                || key.contains("language") || key.contains("location") || key.contains("demographic")) {
                try {
                    // Each matching key is merged separately, so one payload can cause several
                    // read-write cycles on the same profile.
                    mergeIntoProfile(agentId, "audience", "Audience Profile", entry.getKey(), value);
                } catch (Exception e) {
                    // A failed key is logged at debug level, and the remaining keys are still
                    // processed.
                    log.debug("Failed to update audience profile for agent {}: {}", agentId, e.getMessage());
                }
            }

            if (key.contains("content") || key.contains("title") || key.contains("text")
                || key.contains("body") || key.contains("post") || key.contains("message")) {
                // The content profile holds only this payload's content keys; unlike audience and
                // platform, it is not merged with the stored profile here.
                contentProfile.put(entry.getKey(), value);
                hasContentData = true;
            }

            // The substring "source" also matches keys such as "resource".
            if (key.contains("platform") || key.contains("channel") || key.contains("source")) {
                try {
                    mergeIntoProfile(agentId, "platform", "Platform Profile", entry.getKey(), value);
                } catch (Exception e) {
                    log.debug("Failed to update platform profile for agent {}: {}", agentId, e.getMessage());
                }
            }
        }

        if (hasContentData) {
            try {
                // Written only when at least one content key was found.
                knowledgeStore.storeProfile(agentId, "content", "Content Profile", MAPPER.writeValueAsString(contentProfile));
            } catch (Exception e) {
                log.debug("Failed to store content profile for agent {}: {}", agentId, e.getMessage());
            }
        }
    }

    /** Merges one key into the stored profile of this type; the read and the write share profileLock. */
    private void mergeIntoProfile(String agentId, String type, String name, String key, Object value) throws Exception {
        // With no stored profile, the merge starts from an empty object. An existing key is
        // overwritten with the new value.
        synchronized (profileLock) {
            KnowledgeStore.Profile existing = knowledgeStore.getProfile(agentId, type);
            Map<String, Object> data = MAPPER.readValue(existing != null ? existing.data() : "{}", new TypeReference<>() {});
            data.put(key, value);
            knowledgeStore.storeProfile(agentId, type, name, MAPPER.writeValueAsString(data));
        }
    }

    private void analyzeTextStyle(String agentId, String text) {
        // Simplified text style analysis
        if (text.contains("- ") || text.contains("* ") || text.contains("1.")) {
            // Plain substring tests, so any "1." counts as a list, including a decimal number.
            knowledgeStore.store(agentId, "content_style", "uses_lists", "true", 0.7, "text_analysis");
        }
        // Needs more than two exclamation marks in the text.
        if (text.contains("!") && text.chars().filter(c -> c == '!').count() > 2) {
            knowledgeStore.store(agentId, "content_style", "tone", "enthusiastic", 0.6, "text_analysis");
        }
        long hashtagCount = text.chars().filter(c -> c == '#').count();
        if (hashtagCount > 0) {
            knowledgeStore.store(agentId, "content_style", "uses_hashtags", "true", 0.8, "text_analysis");
            // Stores the hashtag count of this text alone, not an average across texts.
            knowledgeStore.store(agentId, "content_style", "avg_hashtags", String.valueOf(hashtagCount), 0.7, "text_analysis");
        }
        String lengthPreference;
        // Words are runs split on whitespace: fewer than 50 is short, 50 to 199 medium, 200 or
        // more long.
        int wordCount = text.split("\\s+").length;
        if (wordCount < 50) lengthPreference = "short";
        else if (wordCount < 200) lengthPreference = "medium";
        else lengthPreference = "long";
        // Stored for every analyzed text, unlike the flags above, which are set only when found.
        knowledgeStore.store(agentId, "content_style", "content_length_preference", lengthPreference, 0.65, "text_analysis");

        long questionCount = text.chars().filter(c -> c == '?').count();
        if (questionCount > 0) {
            knowledgeStore.store(agentId, "content_style", "uses_questions", "true", 0.7, "text_analysis");
        }
        if (text.contains("http://") || text.contains("https://")) {
            knowledgeStore.store(agentId, "content_style", "includes_links", "true", 0.8, "text_analysis");
        }
    }

    private void recordTimestamp(String agentId, long timestamp) {
        List<Long> timestamps = eventTimestamps.computeIfAbsent(agentId,
            k -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (timestamps) {
            // Add and trim run under the list lock, so the cap holds with concurrent callers.
            timestamps.add(timestamp);
            if (timestamps.size() > MAX_TIMESTAMP_HISTORY) {
                // Drops the oldest entry, so the list keeps the 1000 most recently received
                // timestamps.
                timestamps.removeFirst();
            }
        }
    }

    private boolean isEngagementField(String key) {
        String lower = key.toLowerCase();
        // All field classifiers match substrings of the lower-cased key, so compound names such as
        // "total_views" qualify. Only "age" must be a whole word, so "message" is no audience field.
        return lower.contains("engagement") || lower.contains("likes") || lower.contains("views")
            || lower.contains("clicks") || lower.contains("shares") || lower.contains("comments")
            || lower.contains("impressions") || lower.contains("reach") || lower.contains("followers")
            || lower.contains("subscribers") || lower.contains("reactions");
    }

    private boolean isAudienceField(String key) {
        String lower = key.toLowerCase();
        // hasWord uses the original key, since it relies on case to split camel-case words.
        return lower.contains("audience") || lower.contains("demographic") || hasWord(key, "age")
            || lower.contains("gender") || lower.contains("country") || lower.contains("language")
            || lower.contains("location") || lower.contains("region");
    }

    /**
     * Whether the key holds the word, split at non-alphanumerics and at camel case. For example,
     * "age_group" and "userAge" hold "age", "usage" and "message" do not.
     */
    private static boolean hasWord(String key, String word) {
        // Splits at runs of non-alphanumerics and before an uppercase letter that follows a
        // lowercase letter or digit, then compares each part ignoring case; "AGE" and "age-range"
        // match.
        return List.of(key.split("[^A-Za-z0-9]+|(?<=[a-z0-9])(?=[A-Z])")).stream().anyMatch(word::equalsIgnoreCase);
    }

    private boolean isPlatformField(String key) {
        String lower = key.toLowerCase();
        // Besides "platform" and "channel", several social network names count as platform fields.
        return lower.contains("platform") || lower.contains("twitter") || lower.contains("linkedin")
            || lower.contains("facebook") || lower.contains("instagram") || lower.contains("youtube")
            || lower.contains("tiktok") || lower.contains("channel");
    }

    private boolean isPreferenceField(String key) {
        String lower = key.toLowerCase();
        // Substring matches, so "formatted" or "stone" also count as preference fields.
        return lower.contains("preference") || lower.contains("setting") || lower.contains("schedule")
            || lower.contains("frequency") || lower.contains("format") || lower.contains("tone")
            || lower.contains("style") || lower.contains("template");
    }
}
