package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Late data side output.
 * <p>
 * Implements the side-output pattern: events that arrive after the watermark has
 * passed their window's end time (beyond the allowed lateness period) are routed
 * to a separate side output instead of being included in closed windows.
 *
 * <h3>Event Time Routing Logic</h3>
 * <pre>
 *   Event arrives with event_time T for window [start, end):
 *
 *   1. If event_time &lt; window_end AND watermark &lt; window_end:
 *      → Normal processing
 *
 *   2. If watermark &gt;= window_end AND watermark &lt; window_end + allowed_lateness:
 *      → Late but within allowed lateness
 *
 *   3. If watermark &gt;= window_end + allowed_lateness:
 *      → Beyond lateness (event is routed to the late-data side output)
 * </pre>
 *
 * <h3>Integration Architecture</h3>
 * <pre>
 *   ┌─────────────┐       ┌─ within watermark ──→ Main Pipeline
 *   │  Incoming   │──────→│
 *   │  Event      │       │─ beyond (lateness) ──→ late-data side output
 *   └─────────────┘       │
 *                          └─ explicit condition ──→ Side Output Sink(s)
 * </pre>
 *
 * @see StreamOperators for pipeline operator composition
 */
public final class SideOutput {

    private static final Logger log = LoggerFactory.getLogger(SideOutput.class);

    private SideOutput() {}

    // ════════════════════════════════════════════════════════════════════════
    // SIDE OUTPUT TAG
    // ════════════════════════════════════════════════════════════════════════

    /**
     * OutputTag for type-safe side output declarations.
     * Each tag has a unique ID used for routing; equality is based on the ID only.
     *
     * @param <T> the type of events routed to this output
     */
    public static final class OutputTag<T> {
        private final String id;
        private final Class<T> typeClass;

        public OutputTag(String id, Class<T> typeClass) {
            this.id = Objects.requireNonNull(id, "id");
            this.typeClass = Objects.requireNonNull(typeClass, "typeClass");
        }

        public String getId() { return id; }
        public Class<T> getTypeClass() { return typeClass; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OutputTag<?> that)) return false;
            // Only the id counts: two tags with the same id and different type classes are equal,
            // and the collector gives them one shared buffer.
            return id.equals(that.id);
        }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return "OutputTag{" + id + "}"; }
    }

    // ════════════════════════════════════════════════════════════════════════
    // SIDE OUTPUT COLLECTOR
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Thread-safe collector that accumulates side-output events keyed by tag ID.
     */
    public static final class SideOutputCollector {

        private final ConcurrentHashMap<String, List<StreamEvent>> sideOutputs = new ConcurrentHashMap<>();

        /** Emit an event to a specific side output tag. */
        public <T> void emit(OutputTag<T> tag, StreamEvent event) {
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(event, "event");
            // The buffer is created once per id, atomically. CopyOnWriteArrayList copies on every
            // add, so emitting costs more as a buffer grows, while peek can copy without locking.
            sideOutputs.compute(tag.getId(), (k, list) -> {
                List<StreamEvent> buffer = list != null ? list : new CopyOnWriteArrayList<>();
                buffer.add(event);
                return buffer;
            });
        }

        /** Drain all events for a specific side output (clears the buffer). */
        public List<StreamEvent> drain(OutputTag<?> tag) {
            // Removing the whole buffer means the next emit for this tag starts a new one. An
            // unknown tag gives an empty immutable list.
            List<StreamEvent> events = sideOutputs.remove(tag.getId());
            return events != null ? List.copyOf(events) : List.of();
        }

        /** Peek at current events without draining. */
        public List<StreamEvent> peek(OutputTag<?> tag) {
            List<StreamEvent> events = sideOutputs.get(tag.getId());
            return events != null ? List.copyOf(events) : List.of();
        }

        /** Get all side output tag IDs that currently have a buffer. */
        public Set<String> activeTagIds() {
            // This is a snapshot; tags that were drained or never emitted to are absent.
            return Set.copyOf(sideOutputs.keySet());
        }

        /** Clear all accumulated side outputs. */
        public void clear() {
            sideOutputs.clear();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // LATE DATA DETECTION
    // ════════════════════════════════════════════════════════════════════════

    /** Reserved side-output tag for late/beyond-lateness events. */
    public static final OutputTag<StreamEvent> LATE_DATA_TAG =
            new OutputTag<>("__late_data", StreamEvent.class);

    /**
     * Allowed lateness configuration for window operators.
     *
     * @param duration maximum lateness allowed after window end
     *                 (events between window_end and window_end + duration are still processed)
     */
    public record AllowedLateness(Duration duration) {
        /**
         * Zero is allowed, and NONE uses it. With zero lateness the within-lateness case in
         * classify can never match.
         */
        public AllowedLateness {
            Objects.requireNonNull(duration, "duration");
            if (duration.isNegative()) {
                throw new IllegalArgumentException("Allowed lateness must be non-negative");
            }
        }

        public static final AllowedLateness NONE = new AllowedLateness(Duration.ZERO);

        public long toMillis() { return duration.toMillis(); }
    }

    /**
     * Classifies events by lateness and routes beyond-lateness events to a side output.
     */
    public static final class LateDataSideOutput {

        private final SideOutputCollector collector;
        private final AllowedLateness allowedLateness;
        private final OutputTag<StreamEvent> tag;

        public LateDataSideOutput(SideOutputCollector collector, AllowedLateness allowedLateness) {
            this(collector, allowedLateness, LATE_DATA_TAG);
        }

        public LateDataSideOutput(SideOutputCollector collector, AllowedLateness allowedLateness,
                                   OutputTag<StreamEvent> tag) {
            this.collector = Objects.requireNonNull(collector, "collector");
            this.allowedLateness = Objects.requireNonNull(allowedLateness, "allowedLateness");
            this.tag = Objects.requireNonNull(tag, "tag");
        }

        /**
         * Checks whether a late event should be side-outputted (beyond allowed lateness).
         * Classification:
         * <ol>
         *   <li>event_time &lt; window_end, watermark &lt; window_end → WITHIN_WINDOW</li>
         *   <li>watermark &gt;= window_end AND watermark &lt; window_end + lateness → WITHIN_LATENESS</li>
         *   <li>watermark &gt;= window_end + lateness → BEYOND_LATENESS (side-output)</li>
         *   <li>anything else → WITHIN_WINDOW (normal processing)</li>
         * </ol>
         *
         * @param event          the incoming stream event
         * @param windowEnd      the end timestamp of the window this event belongs to
         * @param currentWatermark the current watermark
         * @return               the lateness classification
         */
        public LateStatus classify(StreamEvent event, long windowEnd, long currentWatermark) {
            // Example: windowEnd 1000, lateness 500. Watermark 900 gives WITHIN_WINDOW, 1200 gives
            // WITHIN_LATENESS, and 1500 gives BEYOND_LATENESS because the upper bound is
            // inclusive. The checks run in this order.
            long eventTime = event.getTimestampEpochMillis();

            // Case 1: event arrived before window closed (normal processing)
            if (eventTime < windowEnd && currentWatermark < windowEnd) {
                return LateStatus.WITHIN_WINDOW;
            }

            // Case 2: window has closed, but within allowed lateness grace period
            if (currentWatermark >= windowEnd && currentWatermark < windowEnd + allowedLateness.toMillis()) {
                return LateStatus.WITHIN_LATENESS;
            }

            // Case 3: beyond allowed lateness → route to side output
            if (currentWatermark >= windowEnd + allowedLateness.toMillis()) {
                // This is the only case with a side effect. The event is buffered here and
                // returned later by drainLateEvents.
                collector.emit(tag, event);
                log.debug("Late event routed to side output: event_time={}, window_end={}, watermark={}",
                         eventTime, windowEnd, currentWatermark);
                return LateStatus.BEYOND_LATENESS;
            }

            // Otherwise: treat as normal processing
            return LateStatus.WITHIN_WINDOW;
        }

        /**
         * Gets the pending beyond-lateness events and drains the side output buffer.
         *
         * @return list of late events
         */
        public List<StreamEvent> drainLateEvents() {
            // Instances sharing a collector and the default tag also drain each other's late
            // events.
            return collector.drain(tag);
        }

        /** Gets the allowed lateness configuration. */
        public AllowedLateness getAllowedLateness() { return allowedLateness; }
    }

    /** Classification of an event's lateness relative to the window. */
    public enum LateStatus {
        /** Event arrived before window end — normal processing. */
        WITHIN_WINDOW,
        /** Event arrived after window end but within allowed lateness. */
        WITHIN_LATENESS,
        /** Event arrived beyond allowed lateness — routed to side output. */
        BEYOND_LATENESS
    }

    // ════════════════════════════════════════════════════════════════════════
    // CONDITIONAL BRANCHING OPERATOR
    // ════════════════════════════════════════════════════════════════════════

    /**
     * A StreamOperator that routes events to side-output tags based on
     * conditional predicates.
     * <p>
     * Every route whose predicate matches receives the event. If at least one route
     * matched, the event is removed from the main pipeline; otherwise it passes through.
     */
    public static final class SideOutputOperator implements StreamOperators.StreamOperator {

        private final List<Route> routes;
        private final SideOutputCollector collector;

        /**
         * @param routes  list of predicate → side-output tag mappings
         * @param collector  the collector for side-output events
         */
        public SideOutputOperator(List<Route> routes, SideOutputCollector collector) {
            // List.copyOf rejects null routes and fixes the route list at construction.
            this.routes = List.copyOf(Objects.requireNonNull(routes, "routes"));
            this.collector = Objects.requireNonNull(collector, "collector");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            boolean routed = false;
            // Every route is tested with no short-circuit: an event matching two routes is emitted
            // to both, and a tag listed twice gets it twice. An exception from a predicate
            // propagates, and the event stays in the buffers of routes already matched.
            for (Route route : routes) {
                if (route.predicate().test(event)) {
                    collector.emit(route.tag(), event);
                    routed = true;
                }
            }
            // Routed events are consumed by side outputs; others pass through
            return routed ? List.of() : List.of(event);
        }

        /**
         * Gets the side output collector for draining accumulated events.
         *
         * @return the underlying side-output collector
         */
        public SideOutputCollector getCollector() { return collector; }

        /**
         * @param tag        the side output that receives matching events
         * @param predicate  returns true if the event matches this route
         */
        public record Route(OutputTag<StreamEvent> tag, Predicate<StreamEvent> predicate) {
            public Route {
                Objects.requireNonNull(tag, "tag");
                Objects.requireNonNull(predicate, "predicate");
            }

        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ════════════════════════════════════════════════════════════════════════

    /** Creates a new side-output collector (convenience factory). */
    public static SideOutputCollector collector() {
        return new SideOutputCollector();
    }

    /** Creates a new output tag (convenience factory). */
    public static OutputTag<StreamEvent> tag(String id) {
        return new OutputTag<>(id, StreamEvent.class);
    }

    /** Creates an AllowedLateness config. */
    public static AllowedLateness allowedLateness(Duration duration) {
        return new AllowedLateness(duration);
    }

    /** Creates a LateDataSideOutput with the reserved late-data tag. */
    public static LateDataSideOutput lateDataOutput(SideOutputCollector collector, Duration allowedLateness) {
        // A null duration is rejected by the AllowedLateness constructor.
        return new LateDataSideOutput(collector, new AllowedLateness(allowedLateness));
    }
}
