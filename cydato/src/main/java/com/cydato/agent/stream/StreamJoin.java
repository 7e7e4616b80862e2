package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream-stream join operator for streaming pipelines.
 *
 * Supports four join types:
 * <ul>
 *   <li><b>INNER</b> — emit only when both streams have matching events within the join window</li>
 *   <li><b>LEFT</b> — emit all left events; include matching right events (or null if no match)</li>
 *   <li><b>RIGHT</b> — emit all right events; include matching left events (or null if no match)</li>
 *   <li><b>FULL</b> — emit all events from both streams; combine matches</li>
 * </ul>
 *
 * Join windows define the time range within which events from both sides
 * are considered for joining. Events outside the window are evicted from
 * the buffer to prevent unbounded state growth.
 *
 * Usage:
 * <pre>{@code
 * // Inner join: match orders with payments within 10 minutes
 * StreamJoin.JoinOperator join = StreamJoin.innerJoin(
 *     "orders",          // left topic
 *     "payments",        // right topic
 *     JoinCondition.onKeys(),  // join on event key
 *     new JoinWindow(Duration.ofMinutes(10))
 * );
 * join.process(orderEvent);  // fed with both streams
 * join.process(paymentEvent);
 * }</pre>
 *
 * @see StreamOperators.StreamPipeline
 */
public final class StreamJoin {

    private static final Logger log = LoggerFactory.getLogger(StreamJoin.class);

    private StreamJoin() {
        // Utility class
    }

    // ===========================================================================
    // Join Types
    // ===========================================================================

    /**
     * Join type enumeration.
     */
    public enum JoinType {
        /** Emit only when both streams have matching events */
        INNER,
        /** Emit all left events; include matching right events */
        LEFT,
        /** Emit all right events; include matching left events */
        RIGHT,
        /** Emit all events from both streams */
        FULL
    }

    // ===========================================================================
    // Join Result
    // ===========================================================================

    /**
     * The result of a join operation.
     *
     * @param left        the left-side event (may be null for RIGHT/FULL with no match)
     * @param right       the right-side event (may be null for LEFT/FULL with no match)
     * @param joinTime    the epoch millis when the join was performed
     */
    public record JoinResult(
            StreamEvent left,
            StreamEvent right,
            long joinTime
    ) {

        /**
         * Indicates whether both sides had a matching event.
         */
        public boolean isFullMatch() {
            // This is false for the null-padded results of LEFT, RIGHT and FULL joins.
            return left != null && right != null;
        }
    }

    // ===========================================================================
    // Join Condition
    // ===========================================================================

    /**
     * A condition that determines whether two events should be joined.
     * Extracts a join key from each event and compares them.
     */
    public static final class JoinCondition {

        private final Function<StreamEvent, String> leftKeyExtractor;
        private final Function<StreamEvent, String> rightKeyExtractor;
        private final BiPredicate<StreamEvent, StreamEvent> predicate;

        public JoinCondition(Function<StreamEvent, String> leftKeyExtractor,
                             Function<StreamEvent, String> rightKeyExtractor,
                             BiPredicate<StreamEvent, StreamEvent> predicate) {
            this.leftKeyExtractor = Objects.requireNonNull(leftKeyExtractor, "leftKeyExtractor");
            this.rightKeyExtractor = Objects.requireNonNull(rightKeyExtractor, "rightKeyExtractor");
            // The predicate may be null. In that case test() accepts every pair whose keys were
            // found equal by the buffer lookup.
            this.predicate = predicate;
        }

        public JoinCondition(Function<StreamEvent, String> leftKeyExtractor,
                             Function<StreamEvent, String> rightKeyExtractor) {
            this(leftKeyExtractor, rightKeyExtractor, null);
        }

        /**
         * Creates a join condition on event key.
         * Join left and right events when their StreamEvent.key values match.
         */
        public static JoinCondition onKeys() {
            return new JoinCondition(
                    StreamEvent::getKey,
                    StreamEvent::getKey
            );
        }

        /**
         * Creates a join condition on a specific field of the event JSON payload.
         */
        public static JoinCondition onField(String fieldName) {
            // One extractor serves both sides, so both streams must carry the field under the same
            // name.
            Function<StreamEvent, String> extractor = event -> extractField(event, fieldName);
            return new JoinCondition(extractor, extractor);
        }

        public String extractLeftKey(StreamEvent event) {
            return leftKeyExtractor.apply(event);
        }

        public String extractRightKey(StreamEvent event) {
            return rightKeyExtractor.apply(event);
        }

        /**
         * Tests whether two events satisfy the join condition.
         *
         * @param left  the left-side event
         * @param right the right-side event
         * @return true if the events should be joined
         */
        public boolean test(StreamEvent left, StreamEvent right) {
            if (predicate == null) {
                // Default: keys already matched via the buffer lookup
                return true;
            }
            return predicate.test(left, right);
        }

        /**
         * This falls back to the event key when the payload is empty, is not a JSON object, fails
         * to parse, or lacks the field. A new ObjectMapper is built on every call.
         */
        private static String extractField(StreamEvent event, String fieldName) {
            if (event.payloadLength() == 0) {
                return event.getKey();
            }
            try {
                String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                com.fasterxml.jackson.databind.ObjectMapper mapper =
                        new com.fasterxml.jackson.databind.ObjectMapper();
                java.util.Map<String, Object> fields = mapper.readValue(payload, java.util.Map.class);
                Object value = fields.get(fieldName);
                return value != null ? String.valueOf(value) : event.getKey();
            } catch (Exception e) {
                return event.getKey();
            }
        }
    }

    // ===========================================================================
    // Join Window
    // ===========================================================================

    /**
     * Defines the time range within which events from both streams
     * are considered for joining. Events outside this window are evicted.
     */
    public record JoinWindow(Duration size) {

        public JoinWindow {
            Objects.requireNonNull(size, "size");
            // Zero and negative sizes are rejected, so every window keeps at least some history.
            if (size.isNegative() || size.isZero()) {
                throw new IllegalArgumentException("Join window size must be positive");
            }
        }

        public long sizeMillis() {
            return size.toMillis();
        }
    }

    // ===========================================================================
    // Interval Join
    // ===========================================================================

    /**
     * Interval join: matches left events with right events where the right event's
     * timestamp falls within [left.timestamp + lowerBound, left.timestamp + upperBound].
     */
    public record IntervalJoin(
            Duration lowerBound, // relative to left event timestamp
            Duration upperBound  // relative to left event timestamp
    ) {

        public IntervalJoin {
            Objects.requireNonNull(lowerBound, "lowerBound");
            Objects.requireNonNull(upperBound, "upperBound");
        }

        public long lowerBoundMillis() {
            return lowerBound.toMillis();
        }

        public long upperBoundMillis() {
            return upperBound.toMillis();
        }

        /**
         * Tests whether a right event's timestamp falls within the interval of a left event.
         */
        public boolean matches(long leftTimestamp, long rightTimestamp) {
            // Bounds are inclusive and relative to the left timestamp: left at 1000 with bounds
            // -500 and +2000 matches right timestamps 500 through 3000. If lowerBound is greater
            // than upperBound, no timestamp can match.
            long lower = leftTimestamp + lowerBoundMillis();
            long upper = leftTimestamp + upperBoundMillis();
            return rightTimestamp >= lower && rightTimestamp <= upper;
        }
    }

    // ===========================================================================
    // Join Operator (main implementation)
    // ===========================================================================

    /**
     * Stream-stream join operator.
     *
     * <p>Buffers events from both streams within the join window. When a new event
     * arrives, it is matched against the buffered events from the other stream.
     *
     * <p>Thread-safe: supports concurrent processing from different topic sources.
     */
    public static final class JoinOperator implements StreamOperators.StreamOperator {

        private final String leftTopic;
        private final String rightTopic;
        private final JoinType joinType;
        private final JoinCondition condition;
        private final long windowMillis;
        private final IntervalJoin intervalJoin;
        private final String outputTopic;

        // Buffers for both sides, keyed by join key for efficient lookup
        private final ConcurrentHashMap<String, List<TimestampedEvent>> leftBuffer = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, List<TimestampedEvent>> rightBuffer = new ConcurrentHashMap<>();

        // Locks for buffer modification
        private final ReentrantReadWriteLock leftLock = new ReentrantReadWriteLock();
        private final ReentrantReadWriteLock rightLock = new ReentrantReadWriteLock();

        public JoinOperator(String leftTopic, String rightTopic, JoinType joinType,
                            JoinCondition condition, JoinWindow window,
                            String outputTopic) {
            this.leftTopic = Objects.requireNonNull(leftTopic);
            this.rightTopic = Objects.requireNonNull(rightTopic);
            this.joinType = Objects.requireNonNull(joinType);
            this.condition = Objects.requireNonNull(condition);
            this.windowMillis = window.sizeMillis();
            this.intervalJoin = null;
            this.outputTopic = outputTopic;
        }

        public JoinOperator(String leftTopic, String rightTopic, JoinType joinType,
                            JoinCondition condition, IntervalJoin intervalJoin,
                            String outputTopic) {
            this.leftTopic = Objects.requireNonNull(leftTopic);
            this.rightTopic = Objects.requireNonNull(rightTopic);
            this.joinType = Objects.requireNonNull(joinType);
            this.condition = Objects.requireNonNull(condition);
            // Interval mode matches on event timestamps but evicts on wall-clock insert time.
            // Retention is twice the larger bound: bounds -5 min and +10 min keep events for
            // 1,200,000 ms. A null interval throws here.
            this.windowMillis = Math.max(Math.abs(intervalJoin.lowerBoundMillis()),
                    Math.abs(intervalJoin.upperBoundMillis())) * 2;
            this.intervalJoin = intervalJoin;
            this.outputTopic = outputTopic;
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            String topic = event.getTopic();
            boolean isLeft = leftTopic.equals(topic);
            boolean isRight = rightTopic.equals(topic);

            // An event whose topic is neither side is returned unchanged and is never buffered. If
            // both topics are the same string, every event is treated as left.
            if (!isLeft && !isRight) {
                // Not from either join topic — pass through
                return List.of(event);
            }

            // Buffer times and join times come from this wall clock, not from event timestamps.
            long now = System.currentTimeMillis();

            // Evict expired events from buffers
            evictExpired(now);

            List<JoinResult> results;
            if (isLeft) {
                results = processLeft(event, now);
            } else {
                results = processRight(event, now);
            }

            // Convert JoinResult records to StreamEvent output
            return resultsToEvents(results, event);
        }

        /**
         * The event is buffered before the other side is scanned. So when a left and a right event
         * arrive at the same moment, at least one of them sees the other, and both may.
         */
        private List<JoinResult> processLeft(StreamEvent event, long now) {
            String key = condition.extractLeftKey(event);
            List<JoinResult> results = new ArrayList<>();

            // Add to left buffer
            leftLock.writeLock().lock();
            try {
                // Lists are synchronizedList, so any iteration over them must hold the list's
                // monitor, as the match and evict loops do.
                leftBuffer.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(new TimestampedEvent(event, now));
            } finally {
                leftLock.writeLock().unlock();
            }

            // Try matching against right buffer
            rightLock.readLock().lock();
            try {
                // Only events with an equal extracted key are candidates; the condition's
                // predicate can only narrow that set further.
                List<TimestampedEvent> rightEvents = rightBuffer.get(key);
                if (rightEvents != null) {
                    synchronized (rightEvents) {
                        for (TimestampedEvent re : rightEvents) {
                            if (isWithinWindow(event, re.event, now, re.insertTime)
                                    && condition.test(event, re.event)) {
                                results.add(new JoinResult(event, re.event, now));
                            }
                        }
                    }
                }
            } finally {
                rightLock.readLock().unlock();
            }

            // For LEFT/FULL joins: if no match, emit with null right
            if (results.isEmpty() && (joinType == JoinType.LEFT || joinType == JoinType.FULL)) {
                results.add(new JoinResult(event, null, now));
            }

            return results;
        }

        private List<JoinResult> processRight(StreamEvent event, long now) {
            String key = condition.extractRightKey(event);
            List<JoinResult> results = new ArrayList<>();

            // Add to right buffer
            rightLock.writeLock().lock();
            try {
                rightBuffer.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(new TimestampedEvent(event, now));
            } finally {
                rightLock.writeLock().unlock();
            }

            // Try matching against left buffer
            leftLock.readLock().lock();
            try {
                List<TimestampedEvent> leftEvents = leftBuffer.get(key);
                if (leftEvents != null) {
                    synchronized (leftEvents) {
                        for (TimestampedEvent le : leftEvents) {
                            if (isWithinWindow(le.event, event, le.insertTime, now)
                                    && condition.test(le.event, event)) {
                                results.add(new JoinResult(le.event, event, now));
                            }
                        }
                    }
                }
            } finally {
                leftLock.readLock().unlock();
            }

            // For RIGHT/FULL joins: if no match, emit with null left
            if (results.isEmpty() && (joinType == JoinType.RIGHT || joinType == JoinType.FULL)) {
                results.add(new JoinResult(null, event, now));
            }

            return results;
        }

        /**
         * The argument order is left event, right event, left insert time, right insert time.
         * Callers pass 'now' in the slot for the side that just arrived.
         */
        private boolean isWithinWindow(StreamEvent left, StreamEvent right,
                                        long leftInsert, long rightInsert) {
            if (intervalJoin != null) {
                return intervalJoin.matches(left.getTimestampEpochMillis(),
                        right.getTimestampEpochMillis());
            }
            // Window mode compares wall-clock insert times, not event timestamps. With a 10-minute
            // window (600,000 ms), events inserted 600,000 ms apart still match, and events
            // 600,001 ms apart do not.
            long timeDiff = Math.abs(leftInsert - rightInsert);
            return timeDiff <= windowMillis;
        }

        private void evictExpired(long now) {
            evictBuffer(leftBuffer, leftLock, now);
            evictBuffer(rightBuffer, rightLock, now);
        }

        private void evictBuffer(ConcurrentHashMap<String, List<TimestampedEvent>> buffer,
                                  ReentrantReadWriteLock lock, long now) {
            lock.writeLock().lock();
            try {
                Iterator<Map.Entry<String, List<TimestampedEvent>>> it = buffer.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, List<TimestampedEvent>> entry = it.next();
                    List<TimestampedEvent> events = entry.getValue();
                    synchronized (events) {
                        // The comparison is strict, so an entry exactly windowMillis old survives
                        // this pass.
                        events.removeIf(te -> now - te.insertTime > windowMillis);
                    }
                    if (events.isEmpty()) {
                        // Empty key lists are dropped so that distinct keys do not accumulate.
                        // This runs under the write lock, which the insert paths also take, so no
                        // add can land in a list while it is being removed.
                        it.remove();
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * No results yields no output, so an unmatched INNER event is consumed silently. A result
         * that fails to serialize is logged and skipped, and the remaining results are still
         * emitted.
         */
        private List<StreamEvent> resultsToEvents(List<JoinResult> results, StreamEvent originalEvent) {
            if (results.isEmpty()) {
                return List.of();
            }

            List<StreamEvent> output = new ArrayList<>();
            for (JoinResult jr : results) {
                // Create a joined event containing both sides
                try {
                    com.fasterxml.jackson.databind.ObjectMapper mapper =
                            new com.fasterxml.jackson.databind.ObjectMapper();

                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("joinType", joinType.name());
                    payload.put("joinTime", jr.joinTime());
                    payload.put("leftEvent", jr.left() != null ? jr.left().getId() : null);
                    payload.put("rightEvent", jr.right() != null ? jr.right().getId() : null);
                    // A payload that parses as a JSON object is nested as a map. Anything else,
                    // including JSON arrays, is nested as the raw UTF-8 string. A side with an
                    // empty payload gets no entry.
                    if (jr.left() != null && jr.left().payloadLength() > 0) {
                        try {
                            Map<String, Object> leftData = mapper.readValue(
                                    new String(jr.left().payloadDirect(), StandardCharsets.UTF_8),
                                    Map.class);
                            payload.put("left", leftData);
                        } catch (Exception e) {
                            payload.put("left", new String(jr.left().payloadDirect(), StandardCharsets.UTF_8));
                        }
                    }
                    if (jr.right() != null && jr.right().payloadLength() > 0) {
                        try {
                            Map<String, Object> rightData = mapper.readValue(
                                    new String(jr.right().payloadDirect(), StandardCharsets.UTF_8),
                                    Map.class);
                            payload.put("right", rightData);
                        } catch (Exception e) {
                            payload.put("right", new String(jr.right().payloadDirect(), StandardCharsets.UTF_8));
                        }
                    }

                    // With no output topic set, results go to the arriving event's topic plus
                    // "-joined", so "orders" becomes "orders-joined". The factory methods always
                    // pass null here.
                    String topic = outputTopic != null ? outputTopic : originalEvent.getTopic() + "-joined";
                    // The key comes from the left side if present, otherwise from the right side.
                    String key = jr.left() != null ? jr.left().getKey()
                            : (jr.right() != null ? jr.right().getKey() : originalEvent.getKey());

                    byte[] payloadBytes = mapper.writeValueAsBytes(payload);

                    output.add(StreamEvent.builder()
                            .topic(topic)
                            .type("join_result")
                            .key(key)
                            .payloadDirect(payloadBytes)
                            .timestampEpochMillis(jr.joinTime())
                            .build());
                } catch (Exception e) {
                    log.error("Failed to serialize join result", e);
                }
            }
            return output;
        }

        /**
         * Returns the total number of buffered events across both sides.
         */
        public int bufferedEventCount() {
            // This counts everything still buffered, including entries past the window that no
            // process() call has evicted yet. It does not take the buffer locks.
            int count = 0;
            for (List<TimestampedEvent> list : leftBuffer.values()) {
                count += list.size();
            }
            for (List<TimestampedEvent> list : rightBuffer.values()) {
                count += list.size();
            }
            return count;
        }

        // Internal timestamped event wrapper
        private record TimestampedEvent(StreamEvent event, long insertTime) {
        }
    }

    // ===========================================================================
    // Builder Factory Methods
    // ===========================================================================

    /**
     * Creates an inner join operator.
     *
     * @param leftTopic  the left stream input topic
     * @param rightTopic the right stream input topic
     * @param condition  the join condition
     * @param window     the join window
     * @return a JoinOperator configured for inner join
     */
    public static JoinOperator innerJoin(String leftTopic, String rightTopic,
                                          JoinCondition condition, JoinWindow window) {
        // The output topic is null, so results go to "<arriving topic>-joined".
        return new JoinOperator(leftTopic, rightTopic, JoinType.INNER, condition, window, null);
    }

    /**
     * Creates a left join operator.
     */
    public static JoinOperator leftJoin(String leftTopic, String rightTopic,
                                         JoinCondition condition, JoinWindow window) {
        return new JoinOperator(leftTopic, rightTopic, JoinType.LEFT, condition, window, null);
    }

    /**
     * Creates an interval join operator.
     */
    public static JoinOperator intervalJoin(String leftTopic, String rightTopic,
                                              JoinCondition condition, IntervalJoin interval) {
        // An interval join is always INNER; unmatched events produce nothing.
        return new JoinOperator(leftTopic, rightTopic, JoinType.INNER, condition, interval, null);
    }
}
