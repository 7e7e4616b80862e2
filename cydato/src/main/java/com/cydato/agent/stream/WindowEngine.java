package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.stream.dlq.LateEventRouter;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.WatermarkCursor;
import com.cydato.agent.stream.triggers.OnTimeTrigger;
import com.cydato.agent.stream.triggers.WindowContext;
import com.cydato.agent.stream.triggers.WindowTrigger;
import com.cydato.common.event.StreamEvent;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windowed aggregation engine for the streaming runtime.
 * <p>
 * Supports the following window types:
 * <ul>
 *   <li><b>Tumbling</b> — fixed-size, non-overlapping intervals</li>
 *   <li><b>Sliding</b> — fixed-size, overlapping intervals with a slide duration</li>
 *   <li><b>Session</b> — dynamically-sized windows bounded by inactivity gaps</li>
 *   <li><b>Global</b> — single window per key with custom trigger support</li>
 *   <li><b>Count</b> — tumbling/sliding windows based on event count, not time</li>
 * </ul>
 * <p>
 * Each window tracks its start time, end time, aggregated state, and trigger state.
 * Window state is persisted to the {@link AgentStateStore}, to the {@link StateBackend}
 * when one is configured, and to the per-partition state when a
 * {@link PartitionStateManager} is configured.
 * <p>
 * Timer-driven window expiry runs on a single daemon scheduler thread.
 *
 * @see WindowSpec for window configuration
 * @see Aggregators for aggregation functions
 * @see PartitionStateManager for per-partition state isolation
 */
public final class WindowEngine implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WindowEngine.class);

    /**
     * Callback invoked when a window is complete and its aggregated state is ready.
     */
    @FunctionalInterface
    public interface WindowCallback {
        /**
         * Called when a window fires (closes) with the aggregated results.
         *
         * @param result the window completion result
         */
        void onWindowFired(WindowResult result);
    }

    /**
     * Result of a window firing, containing aggregated state and metadata.
     *
     * @param key         the partition key for this window
     * @param windowStart epoch millis when the window started
     * @param windowEnd   epoch millis when the window ended
     * @param aggregatedState the aggregated state map
     * @param eventCount  number of events in this window
     */
    public record WindowResult(
            String key,
            long windowStart,
            long windowEnd,
            Map<String, Object> aggregatedState,
            long eventCount
    ) {}

    /**
     * Window specification — sealed to ensure exhaustive pattern matching.
     */
    public sealed interface WindowSpec
            permits WindowSpec.Tumbling, WindowSpec.Sliding, WindowSpec.Session,
                    WindowSpec.Global, WindowSpec.CountTumbling, WindowSpec.CountSliding {
        /**
         * Tumbling window: fixed size, no overlap.
         *
         * @param size     window duration
         * @param aggregator the aggregation function to apply
         */
        record Tumbling(Duration size, Aggregators.Aggregator aggregator) implements WindowSpec {}

        /**
         * Sliding window: fixed size, overlapping intervals.
         *
         * @param size     window duration
         * @param slide    slide interval
         * @param aggregator the aggregation function to apply
         */
        record Sliding(Duration size, Duration slide, Aggregators.Aggregator aggregator) implements WindowSpec {}

        /**
         * Session window: dynamically sized, bounded by inactivity gaps.
         *
         * @param gap      maximum inactivity gap before the session closes
         * @param aggregator the aggregation function to apply
         */
        record Session(Duration gap, Aggregators.Aggregator aggregator) implements WindowSpec {}

        /**
         * Global window: single window per key with a custom trigger.
         * The window never closes on its own; events accumulate indefinitely
         * until the trigger fires.
         *
         * @param aggregator the aggregation function to apply
         * @param trigger    the trigger that determines when the aggregated result emits
         */
        record Global(Aggregators.Aggregator aggregator, CustomTrigger trigger) implements WindowSpec {
            /** Global window with the never-firing trigger. */
            public Global(Aggregators.Aggregator aggregator) {
                this(aggregator, CustomTrigger.NEVER);
            }
        }

        /**
         * Tumbling count window: fires every N events.
         *
         * @param count      number of events per window
         * @param aggregator the aggregation function to apply
         */
        record CountTumbling(long count, Aggregators.Aggregator aggregator) implements WindowSpec {
            public CountTumbling {
                if (count <= 0) throw new IllegalArgumentException("Count must be positive");
            }
        }

        /**
         * Sliding count window: fires every slide events, contains last count events.
         *
         * @param count      number of events per window
         * @param slide      number of events to advance between fires
         * @param aggregator the aggregation function to apply
         */
        record CountSliding(long count, long slide, Aggregators.Aggregator aggregator) implements WindowSpec {
            public CountSliding {
                if (count <= 0 || slide <= 0) throw new IllegalArgumentException("Count and slide must be positive");
                // slide <= count keeps the buffer trim non-negative: after a fire, at least count
                // - slide events remain.
                if (slide > count) throw new IllegalArgumentException("Slide must be <= count");
            }
        }
    }

    /**
     * Result of a trigger evaluation.
     * Determines what action to take when trigger conditions are checked.
     */
    public enum TriggerResult {
        /** Trigger continues — no action taken. */
        CONTINUE,
        /** Emit window results but keep window state for further elements. */
        FIRE,
        /** Emit window results and remove window state. New elements start a fresh window. */
        FIRE_AND_PURGE,
        /** Remove window state without emitting results. */
        PURGE
    }

    /**
     * Custom trigger for global windows.
     *
     * @see TriggerResult
     * @see WindowSpec.Global
     */
    public interface CustomTrigger {
        /**
         * Called for every element added to the global window.
         *
         * @param event the incoming event
         * @param windowStart the window start time
         * @param windowEnd the window end time (Long.MAX_VALUE for global)
         * @return the trigger decision for this element
         */
        TriggerResult onElement(com.cydato.common.event.StreamEvent event, long windowStart, long windowEnd);

        /**
         * Called when processing-time timers fire (wall-clock based).
         *
         * @param time the processing time in epoch millis
         * @param windowStart the window start time
         * @param windowEnd the window end time (Long.MAX_VALUE for global)
         * @return the trigger decision for this timer event
         */
        TriggerResult onProcessingTime(long time, long windowStart, long windowEnd);

        /**
         * Called when event-time timers fire (watermark based).
         *
         * @param watermark the current watermark in epoch millis
         * @param windowStart the window start time
         * @param windowEnd the window end time (Long.MAX_VALUE for global)
         * @return the trigger decision for this timer event
         */
        TriggerResult onEventTime(long watermark, long windowStart, long windowEnd);

        /** Default trigger that never fires — global windows never emit on time alone. */
        CustomTrigger NEVER = new CustomTrigger() {
            @Override
            public TriggerResult onElement(com.cydato.common.event.StreamEvent event, long windowStart, long windowEnd) {
                return TriggerResult.CONTINUE;
            }
            @Override
            public TriggerResult onProcessingTime(long time, long windowStart, long windowEnd) {
                return TriggerResult.CONTINUE;
            }
            @Override
            public TriggerResult onEventTime(long watermark, long windowStart, long windowEnd) {
                return TriggerResult.CONTINUE;
            }
        };

        /**
         * Creates a trigger that fires when the watermark passes the window end time.
         */
        static CustomTrigger eventTimeTrigger() {
            return new CustomTrigger() {
                @Override
                public TriggerResult onElement(com.cydato.common.event.StreamEvent event, long windowStart, long windowEnd) {
                    return TriggerResult.CONTINUE;
                }
                @Override
                public TriggerResult onProcessingTime(long time, long windowStart, long windowEnd) {
                    return TriggerResult.CONTINUE;
                }
                @Override
                public TriggerResult onEventTime(long watermark, long windowStart, long windowEnd) {
                    // This fires as soon as the watermark reaches windowEnd. For global windows
                    // windowEnd is Long.MAX_VALUE, so only that watermark fires.
                    return watermark >= windowEnd ? TriggerResult.FIRE_AND_PURGE : TriggerResult.CONTINUE;
                }
            };
        }

        /**
         * Creates a count trigger. The given {@code maxCount} is not evaluated;
         * every callback returns {@link TriggerResult#CONTINUE}.
         */
        static CustomTrigger countTrigger(long maxCount) {
            return new CustomTrigger() {
                @Override
                public TriggerResult onElement(com.cydato.common.event.StreamEvent event, long windowStart, long windowEnd) {
                    return TriggerResult.CONTINUE;
                }
                @Override
                public TriggerResult onProcessingTime(long time, long windowStart, long windowEnd) {
                    return TriggerResult.CONTINUE;
                }
                @Override
                public TriggerResult onEventTime(long watermark, long windowStart, long windowEnd) {
                    return TriggerResult.CONTINUE;
                }
            };
        }
    }

    // ---- Configuration-driven window parsing ----

    /**
     * Parses a window specification from a configuration string.
     * <p>
     * Supported formats:
     * <ul>
     *   <li>{@code tumbling(5000)} — tumbling window with 5-second size</li>
     *   <li>{@code sliding(10000,2000)} — sliding window: 10s size, 2s slide</li>
     *   <li>{@code session(60000)} — session window with 60-second gap</li>
     *   <li>{@code global()} — global window (for custom triggers)</li>
     *   <li>{@code count(1000)} — tumbling count window (1000 events)</li>
     *   <li>{@code count_sliding(1000,100)} — sliding count window (1000 events, 100-slide)</li>
     * </ul>
     * Duration values may have an optional suffix: {@code ms} (millis), {@code s} (seconds),
     * {@code m} (minutes), {@code h} (hours). Default is millis.
     *
     * @param spec       the window specification string
     * @param aggregator the aggregator to use in the window
     * @return the parsed WindowSpec
     * @throws IllegalArgumentException if the spec is malformed
     */
    public static WindowSpec parseSpec(String spec, Aggregators.Aggregator aggregator) {
        Objects.requireNonNull(spec);
        var trimmed = spec.trim().toLowerCase();

        int parenStart = trimmed.indexOf('(');
        // The type is the text before the first '(' after trimming and lowercasing. Whitespace
        // before the '(' is kept, so "tumbling (5000)" is an unknown type.
        if (parenStart < 0 || !trimmed.endsWith(")")) {
            throw new IllegalArgumentException("Invalid window spec: " + spec);
        }

        String type = trimmed.substring(0, parenStart);
        String args = trimmed.substring(parenStart + 1, trimmed.length() - 1);

        return switch (type) {
            // Durations are not range-checked here; a size or slide under 1 ms fails later, when
            // windows are computed.
            case "tumbling" -> new WindowSpec.Tumbling(parseDuration(args), aggregator);
            case "sliding" -> {
                // split drops trailing empty strings, so "sliding(1000,)" has one part and is
                // rejected.
                String[] parts = args.split(",");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Sliding window requires size,slide: " + spec);
                }
                yield new WindowSpec.Sliding(parseDuration(parts[0].trim()), parseDuration(parts[1].trim()), aggregator);
            }
            case "session" -> new WindowSpec.Session(parseDuration(args), aggregator);
            // Arguments are ignored for global windows, so "global(x)" is accepted.
            case "global" -> new WindowSpec.Global(aggregator);
            // parseLong errors surface as NumberFormatException, an IllegalArgumentException.
            // Range checks come from the record constructors.
            case "count" -> new WindowSpec.CountTumbling(Long.parseLong(args.trim()), aggregator);
            case "count_sliding", "countsliding" -> {
                String[] parts = args.split(",");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Count sliding window requires count,slide: " + spec);
                }
                yield new WindowSpec.CountSliding(Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()), aggregator);
            }
            default -> throw new IllegalArgumentException("Unknown window type: " + type);
        };
    }

    /** Parses a human-friendly duration string with optional suffix into a Duration. */
    public static Duration parseDuration(String s) {
        var trimmed = s.trim().toLowerCase();
        // "ms" must be tested before "s", because "250ms" also ends in "s" and would otherwise
        // reach the seconds branch and fail to parse "250m". Examples: "250ms" is 250 ms, "5s" is
        // 5_000 ms, "2m" is 120_000 ms, "1h" is 3_600_000 ms, and a bare "1500" is 1_500 ms. A
        // fraction such as "1.5s" throws NumberFormatException, which is an
        // IllegalArgumentException.
        if (trimmed.endsWith("ms")) {
            return Duration.ofMillis(Long.parseLong(trimmed.substring(0, trimmed.length() - 2)));
        }
        if (trimmed.endsWith("s")) {
            return Duration.ofSeconds(Long.parseLong(trimmed.substring(0, trimmed.length() - 1)));
        }
        if (trimmed.endsWith("m")) {
            return Duration.ofMinutes(Long.parseLong(trimmed.substring(0, trimmed.length() - 1)));
        }
        if (trimmed.endsWith("h")) {
            return Duration.ofHours(Long.parseLong(trimmed.substring(0, trimmed.length() - 1)));
        }
        // Default: milliseconds
        return Duration.ofMillis(Long.parseLong(trimmed));
    }

    // ---- Event-time watermarks ----

    /**
     * Represents a watermark timestamp used for event-time processing.
     * <p>
     * Watermarks indicate that all events with timestamps <= the watermark
     * timestamp have been observed (within an acceptable lateness threshold).
     *
     * @param timestamp the watermark timestamp in epoch millis
     * @param sourceId  identifies the source that emitted this watermark
     * @see WatermarkTracker
     * @see WatermarkGenerator
     */
    public record Watermark(long timestamp, String sourceId) {
        public Watermark {
            // The tracker keys its per-source map by sourceId, so null is refused up front.
            Objects.requireNonNull(sourceId, "sourceId");
        }
    }

    /**
     * Tracks the advancing watermark per source and drives event-time window
     * firing. Per source, a watermark with a lower timestamp than the current
     * one is ignored. Thread-safe.
     */
    public static final class WatermarkTracker {

        private final ConcurrentHashMap<String, Long> sourceWatermarks = new ConcurrentHashMap<>();

        /**
         * Updates the watermark for a given source. Watermarks are monotonically
         * increasing — a lower value is silently ignored.
         *
         * @param watermark the watermark to apply
         */
        public void update(Watermark watermark) {
            // merge with Math::max keeps each source's watermark from moving back, even under
            // concurrent updates for the same source.
            sourceWatermarks.merge(watermark.sourceId(), watermark.timestamp(), Math::max);
        }

        /**
         * Returns the minimum across all active source watermarks, representing the
         * global event-time progress. Thread-safe — safe for concurrent reads.
         *
         * @return the global watermark, or Long.MIN_VALUE if no sources are tracked
         */
        public long getGlobalWatermark() {
            if (sourceWatermarks.isEmpty()) {
                // Long.MIN_VALUE means no progress, so a test such as endTime <= watermark fails
                // for every real window.
                return Long.MIN_VALUE;
            }
            long min = Long.MAX_VALUE;
            for (long wm : sourceWatermarks.values()) {
                if (wm < min) min = wm;
            }
            return min;
        }

        /**
         * Returns the last watermark timestamp received from a specific source.
         *
         * @param sourceId the source identifier
         * @return the source watermark, or Long.MIN_VALUE if not tracked
         */
        public long getSourceWatermark(String sourceId) {
            return sourceWatermarks.getOrDefault(sourceId, Long.MIN_VALUE);
        }

        /**
         * Returns the number of tracked sources.
         */
        public int sourceCount() {
            return sourceWatermarks.size();
        }

        /**
         * Clears all tracked sources.
         */
        public void reset() {
            sourceWatermarks.clear();
        }
    }

    /**
     * Strategy interface for generating watermarks from event streams.
     * Implementations track event timestamps and decide when to emit a new watermark.
     */
    public interface WatermarkGenerator {
        /**
         * Called for each incoming event. Returns a watermark if this event
         * advances the watermark, or empty if no new watermark should be emitted.
         *
         * @param event the incoming stream event
         * @return an optional watermark to emit
         */
        Optional<Watermark> onEvent(com.cydato.common.event.StreamEvent event);

        /**
         * Called periodically by the runtime. Returns the current watermark
         * if the generator has state to report.
         *
         * @return an optional watermark to emit
         */
        Optional<Watermark> onPeriodicEmit();
    }

    /**
     * Boundary watermark generator that emits a watermark equal to the maximum
     * event timestamp seen across all events, minus a static allowed-lateness
     * duration. Tracks the maximum timestamp seen, using monotonic update
     * (never moves backward).
     */
    public static final class BoundedOutOfOrdernessGenerator implements WatermarkGenerator {

        private final long maxOutOfOrdernessMs;
        private final String sourceId;
        private volatile long maxTimestamp = Long.MIN_VALUE;

        /**
         * @param maxOutOfOrderness the allowed lateness duration
         * @param sourceId          the source identifier for watermarks
         */
        public BoundedOutOfOrdernessGenerator(Duration maxOutOfOrderness, String sourceId) {
            this.maxOutOfOrdernessMs = Objects.requireNonNull(maxOutOfOrderness).toMillis();
            this.sourceId = Objects.requireNonNull(sourceId);
        }

        public BoundedOutOfOrdernessGenerator(Duration maxOutOfOrderness) {
            this(maxOutOfOrderness, "default");
        }

        @Override
        public Optional<Watermark> onEvent(com.cydato.common.event.StreamEvent event) {
            long eventTs = event.getTimestampEpochMillis();
            if (eventTs > maxTimestamp) {
                maxTimestamp = eventTs;
            }
            // Example: a maximum of 10_000 with lateness 2_000 gives 8_000. A watermark is emitted
            // for every event, even one older than the maximum, in which case the previous value
            // repeats.
            long wmTs = (maxTimestamp - maxOutOfOrdernessMs);
            return Optional.of(new Watermark(wmTs, sourceId));
        }

        @Override
        public Optional<Watermark> onPeriodicEmit() {
            // MIN_VALUE means no event has been seen yet, and subtracting the lateness from it
            // would overflow.
            if (maxTimestamp == Long.MIN_VALUE) {
                return Optional.empty();
            }
            return Optional.of(new Watermark(maxTimestamp - maxOutOfOrdernessMs, sourceId));
        }
    }

    /**
     * Monotonous timestamps watermark generator — assumes events arrive in
     * perfect timestamp order (no out-of-orderness). Emits a watermark equal
     * to the latest event timestamp.
     */
    public static final class MonotonousTimestampsGenerator implements WatermarkGenerator {

        private final String sourceId;
        private volatile long lastTimestamp = Long.MIN_VALUE;

        public MonotonousTimestampsGenerator(String sourceId) {
            this.sourceId = Objects.requireNonNull(sourceId);
        }

        public MonotonousTimestampsGenerator() {
            this("default");
        }

        @Override
        public Optional<Watermark> onEvent(com.cydato.common.event.StreamEvent event) {
            long eventTs = event.getTimestampEpochMillis();
            // Using >= lets an equal timestamp emit again. An older event emits nothing and does
            // not move the watermark back.
            if (eventTs >= lastTimestamp) {
                lastTimestamp = eventTs;
                return Optional.of(new Watermark(eventTs, sourceId));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Watermark> onPeriodicEmit() {
            if (lastTimestamp == Long.MIN_VALUE) {
                return Optional.empty();
            }
            return Optional.of(new Watermark(lastTimestamp, sourceId));
        }
    }

    /**
     * Enables event-time processing on this WindowEngine. When enabled,
     * windows fire when the watermark exceeds the window end time rather than
     * on a wall-clock timer.
     *
     * @param tracker the watermark tracker governing event-time progress
     */
    public void enableEventTime(WatermarkTracker tracker) {
        // The tracker cannot be cleared once set. Windows opened before this call keep their
        // eviction timers.
        this.watermarkTracker = Objects.requireNonNull(tracker);
    }

    /**
     * Sets the side output for late data.
     *
     * @param lateDataOutput the late data side output (may be null to disable)
     */
    public void setLateDataSideOutput(SideOutput.LateDataSideOutput lateDataOutput) {
        this.lateDataSideOutput = lateDataOutput;
    }

    /**
     * Sets the late event router. When set, late events that miss window
     * assignment are handed to it for routing.
     */
    public void setLateEventRouter(LateEventRouter router) {
        this.lateEventRouter = router;
    }

    /** Returns the late event router, or null if not configured. */
    public LateEventRouter getLateEventRouter() {
        return lateEventRouter;
    }

    /**
     * Processes a watermark advance — fires all windows whose end time has been
     * passed by the new watermark. This is the core driver of event-time window
     * semantics: windows close when the watermark says it's safe to do so.
     *
     * @param watermark the new watermark
     * @return a list of window results for all windows that fired
     */
    public List<WindowResult> onWatermark(Watermark watermark) {
        WatermarkTracker wt = watermarkTracker;
        // Without a tracker the watermark is not recorded at all, so it does not count later if
        // enableEventTime is called.
        if (wt == null) {
            return List.of();
        }
        wt.update(watermark);
        // The global watermark is the minimum over all sources, so one lagging source holds back
        // firing for every key. A source that has never reported does not take part.
        long globalWm = wt.getGlobalWatermark();
        var now = System.currentTimeMillis();
        WindowTrigger trig = trigger;

        List<WindowResult> results = new ArrayList<>();
        for (var keyEntry : keyWindows.entrySet()) {
            String key = keyEntry.getKey();
            ConcurrentHashMap<Long, WindowState> windowMap = keyEntry.getValue();

            synchronized (lockFor(key)) {
                var it = windowMap.entrySet().iterator();
                while (it.hasNext()) {
                    var entry = it.next();
                    WindowState ws = entry.getValue();

                    // This is an identity comparison: only the shared OnTimeTrigger.INSTANCE takes
                    // the default path, and any other trigger object is consulted as a custom
                    // trigger.
                    if (trig == OnTimeTrigger.INSTANCE) {
                        // Default path: fire when watermark passes window end
                        if (ws.endTime <= globalWm) {
                            results.add(fireWindow(key, ws));
                            // Removal and timer cancellation happen under the key lock. The
                            // eviction timer and flushAll remove under the same lock and skip a
                            // window that is already gone, so neither can fire it a second time.
                            // An early ticker for this window sees it missing on its next tick and
                            // cancels itself.
                            it.remove();
                            cancelTimer(entry.getKey());
                        }
                    } else {
                        // Custom trigger path: consult the trigger at each watermark advance
                        if (ws.endTime <= globalWm) {
                            // Window closing — fire and purge regardless
                            results.add(fireWindow(key, ws));
                            // onPurge is called only after the result has been built from the
                            // still-intact state.
                            trig.onPurge(key, ws.startTime, ws.endTime);
                            it.remove();
                            cancelTimer(entry.getKey());
                        } else {
                            // Window still open — let trigger decide
                            WindowContext ctx = new WindowContext(
                                    null, key, ws.startTime, ws.endTime, ws.eventCount,
                                    globalWm, now, ws.lastFireTime);
                            com.cydato.agent.stream.triggers.TriggerResult decision = trig.shouldFire(ctx);
                            switch (decision) {
                                case FIRE -> {
                                    results.add(fireWindow(key, ws));
                                    // FIRE keeps the aggregator, so later fires of this window
                                    // include events already emitted. lastFireTime lets the
                                    // trigger see when the window last fired.
                                    ws.lastFireTime = now;
                                }
                                case FIRE_AND_PURGE -> {
                                    results.add(fireWindow(key, ws));
                                    trig.onPurge(key, ws.startTime, ws.endTime);
                                    it.remove();
                                    cancelTimer(entry.getKey());
                                }
                                default -> { /* CONTINUE — no action */ }
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /** Returns the current global watermark, or Long.MIN_VALUE if event-time is not enabled. */
    public long currentWatermark() {
        WatermarkTracker wt = watermarkTracker;
        return wt != null ? wt.getGlobalWatermark() : Long.MIN_VALUE;
    }

    // =========================================================================
    // Constructor
    // =========================================================================

    public WindowEngine(String agentName, AgentStateStore stateStore) {
        this.agentName = Objects.requireNonNull(agentName);
        this.stateStore = Objects.requireNonNull(stateStore);
        // A single daemon thread runs every eviction timer and early ticker in turn. One slow
        // callback therefore delays all the others, and the thread does not keep the JVM alive.
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "window-timer-" + agentName);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Sets the partition-aware state manager. When set, new window state
     * is also written to the per-partition state for the current partition,
     * enabling recovery on rebalance.
     *
     * @param manager the partition state manager
     */
    public void setPartitionStateManager(PartitionStateManager manager) {
        this.partitionStateManager = manager;
    }

    /**
     * Attaches a state backend. When set, window state is also written to it
     * on every update and can be restored via {@link #restoreFromBackend()}.
     *
     * @param backend the state backend
     */
    public void setStateBackend(StateBackend backend) {
        this.stateBackend = backend;
    }

    /**
     * Returns the attached state backend, or null if none is configured.
     */
    public StateBackend getStateBackend() {
        return stateBackend;
    }

    /**
     * Persists the given watermark and snapshot ID to the attached state backend
     * so the runtime can resume from this cursor after a restart.
     */
    public void persistWatermark(long watermarkMillis, long snapshotId) {
        StateBackend backend = stateBackend;
        if (backend != null) {
            new WatermarkCursor(watermarkMillis, snapshotId).save(backend);
        }
    }

    /**
     * Loads the persisted watermark cursor. Returns
     * {@link WatermarkCursor#initial()} when the backend is not configured.
     */
    public WatermarkCursor loadWatermark() {
        StateBackend backend = stateBackend;
        if (backend == null) {
            return WatermarkCursor.initial();
        }
        return WatermarkCursor.load(backend);
    }

    /**
     * Restores open windows from the attached {@link StateBackend} on engine
     * startup. Initialization should call this before the event ingress loop
     * starts so the engine resumes with its pre-crash windows.
     *
     * @return the number of windows restored
     */
    public int restoreFromBackend() {
        StateBackend backend = stateBackend;
        if (backend == null) {
            return 0;
        }
        // Scan the agent-scoped prefix for `__window/<agent>/...` entries.
        String prefix = "__window/" + agentName + "/";
        // '/' + 1 is '0', so upper is "__window/<agent>0", the smallest string above every key
        // that starts with prefix. For agent a1 the range runs from "__window/a1/" to
        // "__window/a10".
        String upper = prefix.substring(0, prefix.length() - 1)
                + (char) (prefix.charAt(prefix.length() - 1) + 1);
        int restored = 0;
        try (var it = backend.scan(prefix, upper)) {
            while (it.hasNext()) {
                var entry = it.next();
                if (!(entry.getValue() instanceof Map<?, ?> stateMap)) continue;
                // Key layout: __window/<agent>/<windowKey>/<windowId>
                String tail = entry.getKey().substring(prefix.length());
                // lastIndexOf keeps window keys that contain '/' whole. A slash at position 0
                // means an empty window key, which is skipped.
                int slash = tail.lastIndexOf('/');
                if (slash <= 0) continue;
                String windowKey = tail.substring(0, slash);
                long windowId;
                try {
                    windowId = Long.parseLong(tail.substring(slash + 1));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Missing or non-numeric fields become 0.
                long startTime = numericAsLong(stateMap.get("__startTime"));
                long endTime = numericAsLong(stateMap.get("__endTime"));
                long count = numericAsLong(stateMap.get("__eventCount"));

                // Restored windows keep their persisted ids and get no timer or ticker. The id
                // generator moves past them, so a new window does not take a restored one's id.
                WindowState ws = WindowState.recovered(windowId, startTime, endTime,
                        toStringObjectMap(stateMap), count);
                keyWindows.computeIfAbsent(windowKey, k -> new ConcurrentHashMap<>()).put(windowId, ws);
                windowIdGen.accumulateAndGet(windowId, Math::max);
                restored++;
            }
        }
        log.info("Restored {} windows for agent {} from state backend", restored, agentName);
        return restored;
    }

    private static long numericAsLong(Object v) {
        if (v instanceof Number n) return n.longValue();
        return 0L;
    }

    private static Map<String, Object> toStringObjectMap(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            if (e.getKey() instanceof String k) out.put(k, e.getValue());
        }
        return out;
    }

    /**
     * Sets the callback invoked when a timer-driven window fires.
     *
     * @param callback the window callback
     */
    public void setTimerCallback(WindowCallback callback) {
        this.timerCallback = callback;
    }

    /**
     * Sets the trigger that determines when this engine's windows fire.
     * This hook is consulted during {@link #advance} and {@link #onWatermark}
     * calls and can cause windows to fire before their end time. The default is
     * {@link OnTimeTrigger#INSTANCE}, which relies on normal event-time
     * semantics.
     *
     * @param trigger the trigger to use, or null to reset to the default
     */
    public void setTrigger(WindowTrigger trigger) {
        // null resets to the shared default instance, which the identity checks against
        // OnTimeTrigger.INSTANCE rely on.
        this.trigger = (trigger != null) ? trigger : OnTimeTrigger.INSTANCE;
    }

    /** Returns the currently attached trigger. */
    public WindowTrigger getTrigger() {
        return trigger;
    }

    // =========================================================================
    // Core advance method — the main entry point
    // =========================================================================

    /**
     * Advances the window engine with a new event for the given key.
     * Creates, merges, or updates windows as needed and returns any windows
     * that have closed (fired) as a result of this event.
     *
     * @param key         the partition key for this event
     * @param event       the incoming stream event
     * @param spec        the window specification
     * @return a list of window results for windows that fired on this event
     */
    public List<WindowResult> advance(String key, StreamEvent event, WindowSpec spec) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(event);
        Objects.requireNonNull(spec);

        // The timestamp is read before the lock is taken. The global and count handlers do not
        // receive it.
        long eventTime = event.getTimestampEpochMillis();
        // Serialize state access per key so window merges + aggregator updates
        // from multiple threads cannot interleave mid-update.
        synchronized (lockFor(key)) {
            return switch (spec) {
                case WindowSpec.Tumbling tumbling ->
                        advanceTumbling(key, event, eventTime, tumbling);
                case WindowSpec.Sliding sliding ->
                        advanceSliding(key, event, eventTime, sliding);
                case WindowSpec.Session session ->
                        advanceSession(key, event, eventTime, session);
                case WindowSpec.Global global ->
                        advanceGlobal(key, event, global);
                case WindowSpec.CountTumbling countTumbling ->
                        advanceCountTumbling(key, event, countTumbling);
                case WindowSpec.CountSliding countSliding ->
                        advanceCountSliding(key, event, countSliding);
            };
        }
    }

    // =========================================================================
    // Metrics & lifecycle
    // =========================================================================

    /** Returns the number of currently active (unfired) windows. */
    public int activeWindowCount() {
        // This reads without key locks, so the result is a snapshot, and count-sliding buffers are
        // not included.
        int count = 0;
        for (ConcurrentHashMap<Long, WindowState> windowMap : keyWindows.values()) {
            count += windowMap.size();
        }
        return count;
    }

    /**
     * Fires every still-open window as if its watermark had already advanced
     * past its end time. Intended for the shutdown path so buffered aggregator
     * state reaches downstream sinks instead of being dropped. The configured
     * {@link #timerCallback} is invoked for each fired window. Returns the
     * number of windows fired.
     *
     * <p>Each key is processed under its per-key lock; individual windows are
     * removed from the index as they are fired to avoid double-firing a
     * concurrent timer.
     */
    public int flushAll() {
        var cb = timerCallback;
        int fired = 0;
        // Keys and ids are copied so that windows can be removed while iterating.
        for (String key : new ArrayList<>(keyWindows.keySet())) {
            synchronized (lockFor(key)) {
                ConcurrentHashMap<Long, WindowState> windowMap = keyWindows.get(key);
                if (windowMap == null) continue;
                for (Long windowId : new ArrayList<>(windowMap.keySet())) {
                    // remove returns null when a timer or ticker fired the window first, so
                    // nothing fires twice.
                    WindowState ws = windowMap.remove(windowId);
                    if (ws == null) continue;
                    cancelTimer(windowId);
                    // A failed fire is logged and skipped; the window stays removed and is not
                    // counted. Early tickers for flushed windows cancel themselves on their next
                    // tick.
                    try {
                        WindowResult result = fireWindow(key, ws);
                        if (cb != null) cb.onWindowFired(result);
                        fired++;
                    } catch (RuntimeException e) {
                        log.warn("flushAll: window fire failed for agent={} key={} windowId={}: {}",
                                agentName, key, windowId, e.getMessage());
                    }
                }
            }
        }
        if (fired > 0) {
            log.info("WindowEngine.flushAll: agent={} flushed {} active window(s) at shutdown",
                    agentName, fired);
        }
        return fired;
    }

    /**
     * Releases resources held by this engine.
     */
    @Override
    public void close() {
        // shutdownNow drops queued timers without firing them. Call flushAll first if open windows
        // must reach downstream.
        timer.shutdownNow();
        pendingTimers.values().forEach(f -> f.cancel(false));
        pendingTimers.clear();
        earlyTickerFutures.values().forEach(f -> f.cancel(false));
        earlyTickerFutures.clear();
    }

    /**
     * Restores window state for a partition that has been assigned to this instance.
     * Scans the partition state for window entries and creates the corresponding
     * WindowState objects so ongoing aggregations continue.
     *
     * @param topic     the partition topic
     * @param partition the partition number
     */
    public void restoreWindowsFromPartition(String topic, int partition) {
        PartitionStateManager psm = this.partitionStateManager;
        if (psm == null) return;

        Set<String> stateKeys = Set.copyOf(psm.stateKeys(topic, partition));
        int restored = 0;
        for (String stateKey : stateKeys) {
            if (!stateKey.startsWith("window/")) continue;

            // Parse key: "window/<eventKey>/<windowId>"
            String tail = stateKey.substring("window/".length());
            int slash = tail.lastIndexOf('/');
            if (slash <= 0) continue;

            String eventKey = tail.substring(0, slash);
            try {
                // The persisted id is only validated; the window receives a fresh id below.
                Long.parseLong(tail.substring(slash + 1));
            } catch (NumberFormatException e) {
                continue;
            }

            Object rawState = psm.getState(topic, partition, stateKey);
            if (!(rawState instanceof Map<?, ?> rawMap)) continue;

            @SuppressWarnings("unchecked")
            Map<String, Object> stateMap = (Map<String, Object>) rawMap;
            Long startTime = (stateMap.get("__startTime") instanceof Number n) ? n.longValue() : null;
            Long endTime = (stateMap.get("__endTime") instanceof Number n) ? n.longValue() : null;
            if (startTime == null || endTime == null) continue;

            Map<String, Object> aggMap = stateMap.get("aggregator") instanceof Map<?, ?> m ?
                    (Map<String, Object>) m : null;
            if (aggMap == null) continue;

            Aggregators.Aggregator aggregator;
            try {
                aggregator = Aggregators.fromMap(aggMap);
            } catch (Exception e) {
                log.warn("Failed to restore aggregator for window {}: {}", stateKey, e.getMessage());
                continue;
            }

            int eventCount = (stateMap.get("__eventCount") instanceof Number n) ? n.intValue() : 0;
            long newWid = windowIdGen.incrementAndGet();
            WindowState ws = new WindowState(newWid, startTime, endTime, aggregator);
            ws.eventCount = eventCount;
            // Metadata entries such as __startTime are copied too, unlike recovered(), which
            // strips them. ConcurrentHashMap rejects null values, so a persisted null entry throws
            // NullPointerException here.
            ws.state.putAll(stateMap); // copies all persisted entries

            ConcurrentHashMap<Long, WindowState> windowMap =
                    keyWindows.computeIfAbsent(eventKey, k -> new ConcurrentHashMap<>());
            windowMap.put(newWid, ws);
            // Store the persisted entry under the new id so that firing the window removes it.
            psm.removeState(topic, partition, stateKey);
            psm.putState(topic, partition, "window/" + eventKey + "/" + newWid, stateMap);

            // Only schedule eviction if the window hasn't already passed
            WatermarkTracker wt = watermarkTracker;
            // With a tracker no timer is set, and the next onWatermark fires the window. Without a
            // tracker, a window whose end has already passed also gets no timer, so only a sweep
            // or flushAll closes it.
            if (wt != null && endTime <= wt.getGlobalWatermark()) {
                // event-time watermark already past window end — will fire on next watermark advance
                log.debug("Restored window {}/{} already past watermark, keeping for next watermark advance",
                        eventKey, newWid);
            } else if (wt == null && endTime > System.currentTimeMillis()) {
                scheduleEviction(eventKey, newWid, endTime);
            }
            // Restored windows that are still open also get an early-fire ticker.
            if (endTime > System.currentTimeMillis()) {
                scheduleEarlyTicker(eventKey, newWid, endTime);
            }
            restored++;
        }
        if (restored > 0) {
            log.info("Restored {} windows from partition {}/{} for agent '{}'",
                    restored, topic, partition, agentName);
        }
    }

    // =========================================================================
    // Internal window advancement methods
    // =========================================================================

    /**
     * Per-key buffer of recent events for count-sliding windows. A window
     * fires over the last {@code count} buffered events once at least
     * {@code count} events are buffered and the per-key event counter is a
     * multiple of {@code slide}.
     */
    private final ConcurrentHashMap<String, java.util.List<com.cydato.common.event.StreamEvent>> countSlidingBuffer = new ConcurrentHashMap<>();

    /** Counts how many events have been added per key to the count-sliding buffer. */
    private final ConcurrentHashMap<String, Long> countSlidingAdvanceCounter = new ConcurrentHashMap<>();

    private List<WindowResult> advanceTumbling(String key, StreamEvent event,
                                                long eventTime, WindowSpec.Tumbling spec) {
        long windowSizeMs = spec.size().toMillis();
        // Integer division snaps the event to a multiple of the size. For example, eventTime
        // 12_345 with size 5_000 gives start 10_000 and end 15_000. A size below 1 ms makes
        // windowSizeMs 0, and the division throws ArithmeticException.
        long windowStart = eventTime / windowSizeMs * windowSizeMs;
        long windowEnd = windowStart + windowSizeMs;

        ConcurrentHashMap<Long, WindowState> windowMap =
                keyWindows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());

        List<WindowResult> results = new ArrayList<>();
        WatermarkTracker wt = watermarkTracker;
        long watermarkMs = (wt != null) ? wt.getGlobalWatermark() : Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        WindowTrigger trig = trigger;

        // Consult the trigger for each open window in this key before routing this event.
        var it = windowMap.entrySet().iterator();
        // This sweep runs before the lateness check, so even a late event lets other windows of
        // this key fire.
        while (it.hasNext()) {
            var entry = it.next();
            WindowState ws = entry.getValue();
            WindowContext ctx = new WindowContext(null, key,
                    ws.startTime, ws.endTime, ws.eventCount,
                    watermarkMs == Long.MIN_VALUE ? Long.MIN_VALUE : watermarkMs,
                    now, ws.lastFireTime);
            // When OnTime is active and watermark has reached the window end, preserve the
            // classic fire-at-watermark semantics (then purge).
            boolean defaultFireByTime = (trig == OnTimeTrigger.INSTANCE)
                    && ws.endTime <= ((watermarkMs != Long.MIN_VALUE) ? watermarkMs : eventTime);
            // Under a custom trigger, a tumbling window past its end is not forced closed here. It
            // stays open until the trigger, the eviction timer or onWatermark closes it.
            com.cydato.agent.stream.triggers.TriggerResult decision = defaultFireByTime
                    ? com.cydato.agent.stream.triggers.TriggerResult.FIRE_AND_PURGE
                    : trig.shouldFire(ctx);
            switch (decision) {
                case FIRE -> {
                    results.add(fireWindow(key, ws));
                    ws.lastFireTime = now;
                }
                case FIRE_AND_PURGE -> {
                    results.add(fireWindow(key, ws));
                    trig.onPurge(key, ws.startTime, ws.endTime);
                    it.remove();
                    cancelTimer(entry.getKey());
                }
                default -> { /* CONTINUE — no action */ }
            }
        }

        // If we have event-time tracking, check if this event is late.
        // "Late" means windowEnd <= watermark — the window that would contain
        // this event has already passed the watermark, so the event is not
        // added to any window.
        if (wt != null && windowEnd <= wt.getGlobalWatermark()) {
            SideOutput.LateDataSideOutput lateOut = lateDataSideOutput;
            if (lateOut != null) {
                lateOut.classify(event, windowEnd, wt.getGlobalWatermark());
            }
            // Route through the LateEventRouter only when configured
            LateEventRouter router = lateEventRouter;
            if (router != null) {
                router.classifyAndRoute(agentName, event, wt.getGlobalWatermark());
            }
            log.debug("Late event for agent={}, key={}, eventTime={}, watermark={}",
                    agentName, key, eventTime, wt.getGlobalWatermark());
            return results;
        }

        // Find existing window or create a new one
        WindowState current = null;
        for (WindowState ws : windowMap.values()) {
            if (ws.startTime == windowStart && ws.endTime == windowEnd) {
                current = ws;
                break;
            }
        }

        if (current == null) {
            long wid = windowIdGen.incrementAndGet();
            current = new WindowState(wid, windowStart, windowEnd,
                    spec.aggregator().copy());
            windowMap.put(wid, current);

            // Schedule timer to fire when window closes (only for processing-time)
            if (wt == null) {
                scheduleEviction(key, wid, windowEnd);
            }
            // Independently of the watermark strategy, schedule a wall-clock
            // ticker at the trigger's declared period (none if the period is <= 0).
            scheduleEarlyTicker(key, wid, windowEnd);
        }

        // Feed event into aggregator
        feedAggregator(current, event);

        // Persist state for recovery
        persistWindowState(key, current);

        // Consult a non-default trigger, which may fire a partial window before time-end.
        if (trig != OnTimeTrigger.INSTANCE) {
            WindowContext ctx = new WindowContext(event, key,
                    current.startTime, current.endTime, current.eventCount,
                    watermarkMs, now, current.lastFireTime);
            com.cydato.agent.stream.triggers.TriggerResult decision = trig.shouldFire(ctx);
            switch (decision) {
                case FIRE -> {
                    results.add(fireWindow(key, current));
                    current.lastFireTime = now;
                }
                case FIRE_AND_PURGE -> {
                    results.add(fireWindow(key, current));
                    trig.onPurge(key, current.startTime, current.endTime);
                    windowMap.remove(current.id);
                    cancelTimer(current.id);
                }
                default -> { /* CONTINUE */ }
            }
        }
        return results;
    }

    private List<WindowResult> advanceSliding(String key, StreamEvent event,
                                               long eventTime, WindowSpec.Sliding spec) {
        long windowSizeMs = spec.size().toMillis();
        long slideMs = spec.slide().toMillis();

        // An event belongs to all windows that started in the last windowSizeMs
        long earliestStart = Math.max(0L, ((eventTime - windowSizeMs) / slideMs + 1) * slideMs);

        ConcurrentHashMap<Long, WindowState> windowMap =
                keyWindows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());

        List<WindowResult> results = new ArrayList<>();
        WatermarkTracker wt = watermarkTracker;
        long fireThreshold = (wt != null) ? wt.getGlobalWatermark() : eventTime;
        long watermarkMs = (wt != null) ? wt.getGlobalWatermark() : Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        WindowTrigger trig = trigger;

        // Consult the trigger for each open window before routing. Preserve
        // the classical OnTime behavior (fire at watermark cross-over + evict)
        // when the default trigger is active.
        var it = windowMap.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            WindowState ws = entry.getValue();
            if (trig == OnTimeTrigger.INSTANCE) {
                if (ws.endTime <= fireThreshold) {
                    results.add(fireWindow(key, ws));
                    it.remove();
                    cancelTimer(entry.getKey());
                }
            } else {
                WindowContext ctx = new WindowContext(null, key,
                        ws.startTime, ws.endTime, ws.eventCount,
                        watermarkMs, now, ws.lastFireTime);
                // With a custom trigger, a sliding window at or past the threshold is purged
                // without asking the trigger.
                com.cydato.agent.stream.triggers.TriggerResult decision = (ws.endTime <= fireThreshold)
                        ? com.cydato.agent.stream.triggers.TriggerResult.FIRE_AND_PURGE
                        : trig.shouldFire(ctx);
                switch (decision) {
                    case FIRE -> {
                        results.add(fireWindow(key, ws));
                        ws.lastFireTime = now;
                    }
                    case FIRE_AND_PURGE -> {
                        results.add(fireWindow(key, ws));
                        trig.onPurge(key, ws.startTime, ws.endTime);
                        it.remove();
                        cancelTimer(entry.getKey());
                    }
                    default -> { /* CONTINUE */ }
                }
            }
        }

        // If we have event-time tracking, check if the latest window containing
        // this event would be entirely before the watermark
        long latestWindowEnd = earliestStart + windowSizeMs;
        // The newest window holding the event starts at the slide boundary at or below eventTime.
        // In the example above it starts at 12_000 and ends at 22_000. If even that end is at or
        // below the watermark, every window holding the event has already passed, so the event is
        // treated as late.
        latestWindowEnd = (eventTime / slideMs * slideMs) + windowSizeMs;
        if (wt != null && latestWindowEnd <= wt.getGlobalWatermark()) {
            SideOutput.LateDataSideOutput lateOut = lateDataSideOutput;
            if (lateOut != null) {
                lateOut.classify(event, latestWindowEnd, wt.getGlobalWatermark());
            }
            // Route through the LateEventRouter when configured
            LateEventRouter router = lateEventRouter;
            if (router != null) {
                router.classifyAndRoute(agentName, event, wt.getGlobalWatermark());
            }
            return results;
        }

        // Add event to all applicable windows
        for (long wStart = earliestStart; wStart <= eventTime; wStart += slideMs) {
            long wEnd = wStart + windowSizeMs;
            // Older windows holding the event can be past the threshold while newer ones are not.
            // The event is added only to those still open.
            if (wEnd <= fireThreshold) {
                // This window is past the threshold — skip
                continue;
            }

            WindowState target = null;
            for (WindowState ws : windowMap.values()) {
                if (ws.startTime == wStart && ws.endTime == wEnd) {
                    target = ws;
                    break;
                }
            }

            if (target == null) {
                long wid = windowIdGen.incrementAndGet();
                target = new WindowState(wid, wStart, wEnd, spec.aggregator().copy());
                windowMap.put(wid, target);

                // Sliding windows get an eviction timer only in processing time, and they never
                // get an early-fire ticker.
                if (wt == null) {
                    scheduleEviction(key, wid, wEnd);
                }
            }

            feedAggregator(target, event);
            persistWindowState(key, target);

            if (trig != OnTimeTrigger.INSTANCE) {
                WindowContext ctx = new WindowContext(event, key,
                        target.startTime, target.endTime, target.eventCount,
                        watermarkMs, now, target.lastFireTime);
                com.cydato.agent.stream.triggers.TriggerResult decision = trig.shouldFire(ctx);
                switch (decision) {
                    case FIRE -> {
                        results.add(fireWindow(key, target));
                        target.lastFireTime = now;
                    }
                    case FIRE_AND_PURGE -> {
                        results.add(fireWindow(key, target));
                        trig.onPurge(key, target.startTime, target.endTime);
                        windowMap.remove(target.id);
                        cancelTimer(target.id);
                    }
                    default -> { /* CONTINUE */ }
                }
            }
        }

        return results;
    }

    /**
     * Session windows never consult the engine trigger. They close on their eviction timer, on a
     * later event beyond end + gap, or through onWatermark or flushAll.
     */
    private List<WindowResult> advanceSession(String key, StreamEvent event,
                                               long eventTime, WindowSpec.Session spec) {
        long gapMs = spec.gap().toMillis();

        ConcurrentHashMap<Long, WindowState> windowMap =
                keyWindows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());

        List<WindowResult> results = new ArrayList<>();
        List<Long> mergeable = new ArrayList<>();

        // Find all sessions that overlap with this event's gap range
        for (var entry : windowMap.entrySet()) {
            WindowState ws = entry.getValue();
            // Event overlaps if it's within the session's extended range
            if (eventTime >= ws.startTime - gapMs && eventTime <= ws.endTime + gapMs) {
                mergeable.add(entry.getKey());
            }
        }

        // Any sessions that are completely closed by this event get fired
        // (but don't close sessions that this event might extend)
        var it = windowMap.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            WindowState ws = entry.getValue();
            if (!mergeable.contains(entry.getKey())) {
                // Only sessions that the event lies beyond are fired. A session lying entirely
                // after the event, such as one reached by an out-of-order event earlier than start
                // - gap, stays open. Here the event's own time serves as the clock; the eviction
                // timer is the other way a session closes.
                if (eventTime > ws.endTime + gapMs) {
                    results.add(fireWindow(key, ws));
                    it.remove();
                    cancelTimer(entry.getKey());
                }
            }
        }

        if (mergeable.isEmpty()) {
            // No overlapping session — create a new one
            long wid = windowIdGen.incrementAndGet();
            WindowState ws = new WindowState(wid,
                    eventTime, eventTime + gapMs, spec.aggregator().copy());
            feedAggregator(ws, event);
            windowMap.put(wid, ws);
            // Session timers are scheduled whether or not event time is enabled.
            scheduleEviction(key, wid, ws.endTime);
            persistWindowState(key, ws);
        } else if (mergeable.size() == 1) {
            // Single session overlaps — extend it
            WindowState ws = windowMap.get(mergeable.getFirst());
            if (ws != null) {
                ws.startTime = Math.min(ws.startTime, eventTime);
                ws.endTime = Math.max(ws.endTime, eventTime + gapMs);
                feedAggregator(ws, event);
                // Extending a session replaces its timer with one for the new end. The window
                // keeps its id.
                cancelTimer(mergeable.getFirst());
                scheduleEviction(key, mergeable.getFirst(), ws.endTime);
                persistWindowState(key, ws);
            }
        } else {
            // Multiple sessions overlap — merge them all
            long mergedStart = eventTime;
            long mergedEnd = eventTime + gapMs;
            // Merged state starts from a fresh aggregator copy and absorbs each overlapping
            // session's aggregator. The old ids are removed, their timers cancelled and their
            // backend entries deleted, and the merged session receives a new id.
            Aggregators.Aggregator mergedAgg = spec.aggregator().copy();
            long mergedCount = 0;

            for (long wid : mergeable) {
                WindowState ws = windowMap.remove(wid);
                if (ws != null) {
                    mergedStart = Math.min(mergedStart, ws.startTime);
                    mergedEnd = Math.max(mergedEnd, ws.endTime);
                    mergedAgg.merge(ws.aggregator);
                    mergedCount += ws.eventCount;
                    cancelTimer(wid);
                    deleteWindowState(key, wid);
                }
            }

            // Create a single merged session
            long newWid = windowIdGen.incrementAndGet();
            WindowState merged = new WindowState(newWid, mergedStart, mergedEnd, mergedAgg);
            merged.eventCount = mergedCount;
            feedAggregator(merged, event);
            windowMap.put(newWid, merged);
            scheduleEviction(key, newWid, mergedEnd);
            persistWindowState(key, merged);
        }

        return results;
    }

    private List<WindowResult> advanceGlobal(String key, StreamEvent event, WindowSpec.Global spec) {
        ConcurrentHashMap<Long, WindowState> windowMap =
                keyWindows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        List<WindowResult> results = new ArrayList<>();

        // The global window spans [0, Long.MAX_VALUE]
        WindowState globalWindow = null;
        for (WindowState ws : windowMap.values()) {
            // The global window is found by its fixed bounds [0, Long.MAX_VALUE]. It gets no timer
            // or ticker.
            if (ws.startTime == 0L && ws.endTime == Long.MAX_VALUE) {
                globalWindow = ws;
                break;
            }
        }

        if (globalWindow == null) {
            long wid = windowIdGen.incrementAndGet();
            globalWindow = new WindowState(wid, 0L, Long.MAX_VALUE, spec.aggregator().copy());
            windowMap.put(wid, globalWindow);
        }

        feedAggregator(globalWindow, event);
        persistWindowState(key, globalWindow);

        TriggerResult triggerResult = spec.trigger().onElement(event, 0L, Long.MAX_VALUE);
        switch (triggerResult) {
            // FIRE emits the window and keeps accumulating, so each later fire includes every
            // event since the last purge.
            case FIRE -> results.add(fireWindow(key, globalWindow));
            case FIRE_AND_PURGE -> {
                results.add(fireWindow(key, globalWindow));
                windowMap.values().removeIf(ws -> ws.startTime == 0L && ws.endTime == Long.MAX_VALUE);
            }
            // PURGE drops the state without emitting it. The next event starts a fresh window with
            // a new id.
            case PURGE -> windowMap.values().removeIf(ws -> ws.startTime == 0L && ws.endTime == Long.MAX_VALUE);
            default -> { /* CONTINUE */ }
        }
        return results;
    }

    private List<WindowResult> advanceCountTumbling(String key, StreamEvent event,
                                                     WindowSpec.CountTumbling spec) {
        ConcurrentHashMap<Long, WindowState> windowMap =
                keyWindows.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        List<WindowResult> results = new ArrayList<>();

        // Use the first window that has not yet reached the count
        WindowState current = null;
        for (WindowState ws : windowMap.values()) {
            // At most one window per key is below the count at any time, because a full window is
            // removed right after it fires.
            if (ws.eventCount < spec.count()) {
                current = ws;
                break;
            }
        }

        if (current == null) {
            long wid = windowIdGen.incrementAndGet();
            long startTime = event.getTimestampEpochMillis();
            // endTime stays Long.MAX_VALUE until the window fills, so a watermark does not close
            // it. No timer is scheduled for count windows.
            current = new WindowState(wid, startTime, Long.MAX_VALUE, spec.aggregator().copy());
            windowMap.put(wid, current);
        }

        feedAggregator(current, event);

        if (current.eventCount >= spec.count()) {
            // Window is full — close it at this event's timestamp and fire
            current.endTime = event.getTimestampEpochMillis();
            results.add(fireWindow(key, current));
            windowMap.remove(current.id);
        } else {
            persistWindowState(key, current);
        }
        return results;
    }

    private List<WindowResult> advanceCountSliding(String key, StreamEvent event,
                                                    WindowSpec.CountSliding spec) {
        List<StreamEvent> buffer = countSlidingBuffer.computeIfAbsent(key,
                k -> Collections.synchronizedList(new ArrayList<>()));
        buffer.add(event);
        long advanceCount = countSlidingAdvanceCounter.merge(key, 1L, Long::sum);

        List<WindowResult> results = new ArrayList<>();
        // Example with count 5 and slide 2. The sixth event fires over events 2–6, and trimming
        // keeps events 3–6. The seventh event does not fire because the counter is odd. The eighth
        // fires over events 4–8. The counter never resets, so fires follow every slide-th event
        // per key once enough events are buffered.
        if (buffer.size() >= spec.count() && advanceCount % spec.slide() == 0L) {
            // Aggregate the last `count` events in a fresh aggregator
            int fromIndex = buffer.size() - (int) spec.count();
            List<StreamEvent> windowEvents = new ArrayList<>(buffer.subList(fromIndex, buffer.size()));
            Aggregators.Aggregator agg = spec.aggregator().copy();
            long minTs = Long.MAX_VALUE;
            long maxTs = Long.MIN_VALUE;
            for (StreamEvent windowEvent : windowEvents) {
                feedAggregatorFromEvent(agg, windowEvent);
                long ts = windowEvent.getTimestampEpochMillis();
                if (ts < minTs) minTs = ts;
                if (ts > maxTs) maxTs = ts;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> aggState = (agg.result() instanceof Map<?, ?> m) ?
                    (Map<String, Object>) m : Map.of("value", agg.result());
            // Start and end are the smallest and largest timestamps in the slice, not the first
            // and last in arrival order, and the count is always spec.count(). Count-sliding
            // buffers are never placed in keyWindows or persisted, so activeWindowCount, flushAll
            // and both restore paths do not see them.
            results.add(new WindowResult(key, minTs, maxTs, aggState, windowEvents.size()));

            // Drop the oldest `slide` events, keeping the newest `trimTo`
            int trimTo = buffer.size() - (int) spec.slide();
            if (trimTo >= 0 && trimTo < buffer.size()) {
                List<StreamEvent> trimmed = new ArrayList<>(buffer.subList(buffer.size() - trimTo, buffer.size()));
                buffer.clear();
                buffer.addAll(trimmed);
            }
        }
        return results;
    }

    // =========================================================================
    // Aggregator feeding
    // =========================================================================

    @SuppressWarnings("unchecked")
    private void feedAggregator(WindowState ws, StreamEvent event) {
        // The count rises before addEvent, so if the aggregator throws, the count already includes
        // the event.
        ws.eventCount++;
        ws.aggregator.addEvent(extractFields(event));
        // Store result in window state for persistence
        ws.state.put("aggregator", ws.aggregator.toMap());
        ws.state.put("eventCount", ws.eventCount);
    }

    private void feedAggregatorFromEvent(Aggregators.Aggregator agg, StreamEvent event) {
        agg.addEvent(extractFields(event));
    }

    private static Map<String, Object> extractFields(StreamEvent event) {
        // Headers go in first, so top-level payload fields with the same name replace them. An
        // empty payload leaves only the headers.
        Map<String, Object> fields = new LinkedHashMap<>(event.getHeaders());

        // Attempt to parse payload as a JSON object and merge its top-level
        // fields so aggregators can reference payload data directly.
        if (event.payloadLength() > 0) {
            try {
                String payloadStr = new String(event.payloadDirect(),
                        StandardCharsets.UTF_8);
                ObjectMapper mapper =
                        new ObjectMapper();
                // JSON that is not an object, such as an array, also fails here and falls back to
                // the raw string.
                Map<String, Object> payloadFields = mapper.readValue(payloadStr, Map.class);
                fields.putAll(payloadFields);
            } catch (Exception e) {
                // Not JSON — expose the raw payload string
                fields.put("payload", new String(event.payloadDirect(),
                        StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // =========================================================================
    // Window firing
    // =========================================================================

    private WindowResult fireWindow(String key, WindowState ws) {
        // Remove from partition-aware state (this window is complete)
        PartitionContext ctx = PartitionContext.current();
        // Partition state is removed only when a PartitionContext is current on the calling
        // thread. This method does not remove the window from keyWindows; callers do that.
        if (ctx != null && partitionStateManager != null) {
            partitionStateManager.removeState(ctx.topic(), ctx.partition(),
                    "window/" + key + "/" + ws.id);
        }
        // The backend copy goes too, so restoreFromBackend does not bring a fired window back. A
        // window kept open after FIRE is written again on its next event.
        deleteWindowState(key, ws.id);

        // A non-Map result is wrapped as {"value": result}. Map.of rejects null, so a null result
        // throws NullPointerException.
        @SuppressWarnings("unchecked")
        Map<String, Object> aggState = (ws.aggregator.result() instanceof Map<?, ?> m) ?
                (Map<String, Object>) m : Map.of("value", ws.aggregator.result());

        var result = new WindowResult(key, ws.startTime, ws.endTime,
                aggState, ws.eventCount);

        log.debug("Window fired: agent={}, key={}, start={}, end={}, events={}",
                agentName, key, ws.startTime, ws.endTime, ws.eventCount);

        return result;
    }

    // =========================================================================
    // State persistence
    // =========================================================================

    private void persistWindowState(String key, WindowState ws) {
        // Metadata is written after the copy, so any "__" entries in ws.state are overwritten.
        Map<String, Object> fullState = new LinkedHashMap<>(ws.state);
        // Include window metadata
        fullState.put("__windowId", ws.id);
        fullState.put("__startTime", ws.startTime);
        fullState.put("__endTime", ws.endTime);
        fullState.put("__eventCount", ws.eventCount);

        // Write to partition-aware state (if available)
        PartitionContext ctx = PartitionContext.current();
        if (ctx != null && partitionStateManager != null) {
            partitionStateManager.putState(ctx.topic(), ctx.partition(),
                    "window/" + key + "/" + ws.id, fullState);
        }

        // restoreFromBackend parses this layout, __window/<agent>/<key>/<id>.
        // restoreWindowsFromPartition parses the partition layout window/<key>/<id>.
        String stateKey = "__window/" + agentName + "/" + key + "/" + ws.id;
        stateStore.putMemory(agentName, stateKey, fullState);

        // Also persist to the state backend when wired. Values that are not
        // Serializable are converted to their toString().
        StateBackend backend = stateBackend;
        if (backend != null) {
            backend.put(stateKey, sanitiseForSerialization(fullState));
        }
    }

    /** Deletes a window's entry from the state backend, when one is attached. */
    private void deleteWindowState(String key, long windowId) {
        StateBackend backend = stateBackend;
        if (backend != null) {
            backend.delete("__window/" + agentName + "/" + key + "/" + windowId);
        }
    }

    /**
     * Returns a map suitable for {@link StateBackend#put} — null values and values
     * that implement {@link Serializable} are kept verbatim; anything
     * else is replaced by its {@code String.valueOf(value)}.
     */
    private static LinkedHashMap<String, Object> sanitiseForSerialization(Map<String, Object> in) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(in.size());
        for (var e : in.entrySet()) {
            Object v = e.getValue();
            // Serializable containers such as LinkedHashMap are kept whole, and their contents are
            // not checked.
            if (v == null || v instanceof Serializable) {
                out.put(e.getKey(), v);
            } else {
                out.put(e.getKey(), String.valueOf(v));
            }
        }
        return out;
    }

    // =========================================================================
    // Timer management
    // =========================================================================

    /**
     * Per-key serialization monitors, so that concurrent updates to the same
     * key's windows and aggregator state do not interleave.
     */
    private final ConcurrentHashMap<String, Object> keyLocks = new ConcurrentHashMap<>();

    /**
     * Lock objects are never removed, so every caller for a key synchronizes on the same monitor.
     */
    private Object lockFor(String key) {
        return keyLocks.computeIfAbsent(key, k -> new Object());
    }

    private void scheduleEviction(String key, long windowId, long endTime) {
        // The delay is clamped at zero, so a window whose end has already passed fires on the next
        // scheduler turn. After close() the executor rejects new tasks with
        // RejectedExecutionException, so creating a timed window then throws.
        long delayMs = Math.max(0, endTime - System.currentTimeMillis());
        var future = timer.schedule(() -> {
            synchronized (lockFor(key)) {
                ConcurrentHashMap<Long, WindowState> windowMap = keyWindows.get(key);
                if (windowMap != null) {
                    // Removal under the key lock decides which path fires a window. If the sweep,
                    // a watermark or flushAll removed it first, this returns null and nothing
                    // fires.
                    WindowState ws = windowMap.remove(windowId);
                    if (ws != null) {
                        WindowResult result = fireWindow(key, ws);
                        pendingTimers.remove(windowId);
                        cancelEarlyTicker(windowId);
                        var cb = timerCallback;
                        if (cb != null) {
                            // The callback runs on the timer thread while the key lock is held.
                            cb.onWindowFired(result);
                        }
                    }
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        pendingTimers.put(windowId, future);
    }

    // =========================================================================
    // Per-trigger early-fire ticker —
    // schedules periodic wall-clock checks for any trigger that declares a
    // positive wallClockPeriodMs(). The ticker calls trigger.shouldFire(...) on
    // every tick; on FIRE the window result is emitted and the window kept,
    // on FIRE_AND_PURGE it is emitted and evicted.
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> earlyTickerFutures = new ConcurrentHashMap<>();

    private void scheduleEarlyTicker(String key, long windowId, long windowEnd) {
        WindowTrigger trig = trigger;
        // The trigger is captured when the ticker is scheduled, so a later setTrigger does not
        // change tickers already running. A period of zero or less means no ticker.
        long period = trig.wallClockPeriodMs();
        if (period <= 0) return;
        // Don't double-schedule on re-entry with the same window id.
        if (earlyTickerFutures.containsKey(windowId)) return;
        // The first tick comes one full period after scheduling.
        var future = timer.scheduleAtFixedRate(() -> {
            try {
                synchronized (lockFor(key)) {
                    ConcurrentHashMap<Long, WindowState> winMap = keyWindows.get(key);
                    if (winMap == null) { cancelEarlyTicker(windowId); return; }
                    WindowState ws = winMap.get(windowId);
                    if (ws == null) { cancelEarlyTicker(windowId); return; }
                    long now = System.currentTimeMillis();
                    WindowContext ctx = new WindowContext(null, key,
                            ws.startTime, ws.endTime, ws.eventCount,
                            Long.MIN_VALUE, now, ws.lastFireTime);
                    com.cydato.agent.stream.triggers.TriggerResult decision = trig.shouldFire(ctx);
                    switch (decision) {
                        case FIRE -> {
                            WindowResult result = fireWindow(key, ws);
                            ws.lastFireTime = now;
                            var cb = timerCallback;
                            if (cb != null) cb.onWindowFired(result);
                        }
                        case FIRE_AND_PURGE -> {
                            WindowResult result = fireWindow(key, ws);
                            ws.lastFireTime = now;
                            winMap.remove(windowId);
                            // cancel(false) does not interrupt the tick in progress, so the rest
                            // of this branch still runs.
                            cancelEarlyTicker(windowId);
                            cancelTimer(windowId);
                            trig.onPurge(key, ws.startTime, ws.endTime);
                            var cb = timerCallback;
                            if (cb != null) cb.onWindowFired(result);
                        }
                        default -> { /* CONTINUE */ }
                    }
                }
            } catch (Throwable t) {
                // A fixed-rate task stops repeating once a run throws, so every failure is caught
                // here to keep the ticker alive.
                log.warn("EarlyTicker fire failed for key={} windowId={}: {}", key, windowId, t.getMessage());
            }
        }, period, period, TimeUnit.MILLISECONDS);
        earlyTickerFutures.put(windowId, future);
    }

    private void cancelEarlyTicker(long windowId) {
        var f = earlyTickerFutures.remove(windowId);
        if (f != null) f.cancel(false);
    }

    private void cancelTimer(long windowId) {
        var future = pendingTimers.remove(windowId);
        if (future != null) {
            future.cancel(false);
        }
    }

    // =========================================================================
    // Internal window state — mutable container for aggregation state
    // =========================================================================

    private static final class WindowState {
        final long id;
        /**
         * These fields change under the key lock but are also read on the scheduler thread.
         */
        volatile long startTime;
        volatile long endTime;
        final Aggregators.Aggregator aggregator;
        volatile long eventCount;
        /** Timestamp (epoch millis) when this window last fired; Long.MIN_VALUE if never. */
        volatile long lastFireTime = Long.MIN_VALUE;
        final Map<String, Object> state;

        WindowState(long id, long startTime, long endTime, Aggregators.Aggregator aggregator) {
            this.id = id;
            this.startTime = startTime;
            this.endTime = endTime;
            this.aggregator = aggregator;
            this.state = new ConcurrentHashMap<>();
        }

        /**
         * Factory used when restoring windows from the {@link StateBackend}.
         * The aggregator is rebuilt from the persisted {@code aggregator} entry. The {@link #eventCount} is
         * preserved. If a {@code customState} map is provided it is copied in
         * (minus metadata keys starting with {@code __}).
         */
        @SuppressWarnings("unchecked")
        static WindowState recovered(long id, long startTime, long endTime,
                                     Map<String, Object> customState, long eventCount) {
            // The aggregator is rebuilt from the persisted "aggregator" entry, and metadata keys
            // starting with "__" are dropped.
            Aggregators.Aggregator agg = null;
            if (customState != null && customState.get("aggregator") instanceof Map<?, ?> m) {
                try {
                    agg = Aggregators.fromMap((Map<String, Object>) m);
                } catch (Exception e) {
                    log.warn("Failed to restore aggregator for window {}: {}", id, e.getMessage());
                }
            }
            WindowState ws = new WindowState(id, startTime, endTime, agg);
            ws.eventCount = eventCount;
            if (customState != null) {
                for (var e : customState.entrySet()) {
                    if (e.getKey() != null && !e.getKey().startsWith("__")) {
                        ws.state.put(e.getKey(), e.getValue());
                    }
                }
            }
            return ws;
        }
    }

    // =========================================================================
    // Fields
    // =========================================================================

    private final String agentName;
    private final AgentStateStore stateStore;
    private volatile PartitionStateManager partitionStateManager;
    /** Optional state backend to which window state is persisted on every
     *  update. When null no backend-level persistence is performed.
     *  Set via {@link #setStateBackend(StateBackend)}. */
    private volatile StateBackend stateBackend;
    private final ScheduledExecutorService timer;
    private final AtomicLong windowIdGen = new AtomicLong(0);

    /** key -> active windows, keyed by window ID */
    private final ConcurrentHashMap<String, ConcurrentHashMap<Long, WindowState>> keyWindows =
            new ConcurrentHashMap<>();

    /** windowId -> scheduled eviction/fire timer */
    private final ConcurrentHashMap<Long, ScheduledFuture<?>> pendingTimers =
            new ConcurrentHashMap<>();

    /** Callback for timer-driven window firing */
    private volatile WindowCallback timerCallback;

    /**
     * Trigger that decides when this engine's windows should emit results.
     * Defaults to {@link OnTimeTrigger#INSTANCE} — the classic behaviour of
     * firing once at the window end (driven by watermark or eviction timer).
     * Any other trigger is consulted on every element and may partial-fire.
     */
    private volatile WindowTrigger trigger = OnTimeTrigger.INSTANCE;

    /** Optional watermark tracker for event-time processing (null = processing-time only). */
    private volatile WatermarkTracker watermarkTracker;

    /** Optional side output for late data tagging. */
    private volatile SideOutput.LateDataSideOutput lateDataSideOutput;

    /** Optional late event router; when set, late events are also passed to it
     *  in addition to {@link #lateDataSideOutput}. */
    private volatile LateEventRouter lateEventRouter;
}
