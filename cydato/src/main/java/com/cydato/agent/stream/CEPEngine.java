/*
 * Tracks partial matches of each registered pattern per event key and advances them as events
 * arrive, returning the patterns an event completes. For each pattern, processEvent may first
 * sweep expired partials across all keys, at most once per time limit of event time. It then
 * updates the key's list inside ConcurrentHashMap.compute: it advances or drops existing partials,
 * adds followedByAny branches, and starts a new partial when the event fits the first step. When a
 * PartitionStateManager and a partition context are present, the number of active partials per
 * slot is mirrored into partition state.
 */
package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Complex event processing: detects sequences of events, per event key, such as "A then B within
 * 5 minutes". Steps are joined with relaxed contiguity (unrelated events in between are
 * skipped); {@code followedByAny} also keeps waiting for later matches of the same step;
 * {@code notFollowedBy} drops a partial match when its event shows up before the next step.
 */
public class CEPEngine {

    /**
     * A copy-on-write list, so addPattern during processing does not disturb an iteration in
     * progress; each event sees the patterns present when its loop began.
     */
    private final List<Pattern> patterns = new CopyOnWriteArrayList<>();
    /** Partial matches by pattern name and event key. */
    private final Map<String, List<Partial>> partials = new ConcurrentHashMap<>();
    /** Event time of the last sweep for expired partial matches, by pattern name. */
    private final Map<String, Long> sweptAt = new ConcurrentHashMap<>();
    /**
     * Null leaves partition state untouched; it may be set at any time.
     */
    private volatile PartitionStateManager partitionStateManager;

    public void addPattern(Pattern pattern) {
        patterns.add(Objects.requireNonNull(pattern, "pattern"));
    }

    public void setPartitionStateManager(PartitionStateManager partitionStateManager) {
        this.partitionStateManager = partitionStateManager;
    }

    /** Number of partial matches still waiting for events. */
    public int activeMatchCount() {
        int n = 0;
        for (List<Partial> l : partials.values()) n += l.size();
        return n;
    }

    /** Feeds one event; returns the patterns it completed. */
    public List<PatternMatch> processEvent(StreamEvent event) {
        long ts = event.getTimestampEpochMillis();
        // A null key uses the empty-string slot, so all keyless events match against each other.
        String key = event.getKey() != null ? event.getKey() : "";
        List<PatternMatch> matches = new ArrayList<>();
        for (Pattern p : patterns) {
            // The slot is the pattern name, a slash, then the key; pruneExpired selects a
            // pattern's slots by this prefix.
            String slot = p.name + "/" + key;
            Long last = sweptAt.get(p.name);
            // Sweeps by event time. Example: with within 5 minutes and a sweep at ts 0, the next
            // sweep comes only with an event after ts 300000. Keys that get no new events are
            // still cleared, without scanning on every event, and an older timestamp never
            // triggers a sweep.
            if (p.within != null && (last == null || ts - last > p.within.toMillis())) {
                sweptAt.put(p.name, ts);
                // Runs before compute, because a compute function must not update other mappings
                // of the same map.
                pruneExpired(p, ts);
            }
            partials.compute(slot, (k, current) -> {
            List<Partial> list = current != null ? current : new ArrayList<>();
            // Held while the list is read and changed; pruneExpired takes the same lock.
            synchronized (list) {
                // Branches are added only after the loop, so they do not receive this same event
                // and the loop's iterator is not invalidated.
                List<Partial> branches = new ArrayList<>();
                for (Iterator<Partial> it = list.iterator(); it.hasNext(); ) {
                    Partial partial = it.next();
                    // A partial older than within, measured by this event's time, is dropped
                    // before it can advance.
                    if (p.within != null && ts - partial.startTime > p.within.toMillis()) {
                        it.remove();
                        continue;
                    }
                    Step step = p.steps.get(partial.next);
                    // A notFollowedBy step is checked together with the step after it. The
                    // forbidden event drops the partial, and a match of the following step moves
                    // past the forbidden one and is accepted below. Any other event leaves the
                    // partial waiting, and with no step after it the partial can only wait or
                    // expire.
                    if (step.kind == Kind.NOT_FOLLOWED_BY) {
                        if (step.matches(event)) {
                            it.remove();
                            continue;
                        }
                        if (partial.next + 1 >= p.steps.size()) continue;
                        step = p.steps.get(partial.next + 1);
                        if (!step.matches(event)) continue;
                        partial.next++;
                    } else if (!step.matches(event)) {
                        continue;
                    }
                    // followedByAny leaves a copy waiting at this step, so a later event can
                    // complete another match. Example: with A followedByAny B, the events A, B1,
                    // B2 give the matches {A, B1} and {A, B2}.
                    if (step.kind == Kind.FOLLOWED_BY_ANY) branches.add(partial.copy());
                    partial.accept(step, event);
                    if (partial.next >= p.steps.size()) {
                        // Map.copyOf gives an immutable map that does not keep the step order of
                        // the partial's LinkedHashMap; matchTime is this event's time.
                        matches.add(new PatternMatch(p.name, Map.copyOf(partial.events), ts));
                        it.remove();
                    }
                }
                list.addAll(branches);
                // Any event that matches the first step also starts a new partial, even if it just
                // advanced others. A one-step pattern with times 1 completes at once and is never
                // stored.
                Step first = p.steps.get(0);
                if (first.matches(event)) {
                    Partial partial = new Partial(ts);
                    partial.accept(first, event);
                    if (partial.next >= p.steps.size()) {
                        matches.add(new PatternMatch(p.name, Map.copyOf(partial.events), ts));
                    } else {
                        list.add(partial);
                    }
                }
                recordPartitionState(slot, list.size());
                // Returning null removes the empty slot from the map.
                return list.isEmpty() ? null : list;
            }
            });
        }
        return matches;
    }

    private void pruneExpired(Pattern p, long now) {
        String prefix = p.name + "/";
        long limit = p.within.toMillis();
        for (String slot : partials.keySet()) {
            if (!slot.startsWith(prefix)) continue;
            partials.computeIfPresent(slot, (k, list) -> {
                synchronized (list) {
                    // Same limit as in processEvent, with age counted from the partial's first
                    // event.
                    list.removeIf(partial -> now - partial.startTime > limit);
                    return list.isEmpty() ? null : list;
                }
            });
        }
    }

    /**
     * The key is cep/ plus the slot, and a count of 0 removes the entry instead of storing it.
     */
    private void recordPartitionState(String slot, int active) {
        PartitionContext ctx = PartitionContext.current();
        PartitionStateManager psm = partitionStateManager;
        if (ctx == null || psm == null) return;
        if (active == 0) psm.removeState(ctx.topic(), ctx.partition(), "cep/" + slot);
        else psm.putState(ctx.topic(), ctx.partition(), "cep/" + slot, active);
    }

    /** Decides whether an event satisfies a step. */
    @FunctionalInterface
    public interface PatternCondition {
        boolean test(StreamEvent event);
    }

    enum Kind { BEGIN, FOLLOWED_BY, FOLLOWED_BY_ANY, NOT_FOLLOWED_BY }

    static final class Step {
        final String name;
        final Kind kind;
        /**
         * The default condition accepts every event, and times defaults to 1.
         */
        PatternCondition condition = e -> true;
        int times = 1;

        Step(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }

        boolean matches(StreamEvent event) {
            return condition.test(event);
        }
    }

    private static final class Partial {
        final long startTime;
        /**
         * next is the index of the step the partial waits for; count is the number of events
         * accepted for that step so far.
         */
        int next;
        int count;
        final Map<String, StreamEvent> events = new LinkedHashMap<>();

        Partial(long startTime) {
            this.startTime = startTime;
        }

        void accept(Step step, StreamEvent event) {
            count++;
            // With times above 1 each event is keyed name#n. Example: times(3) on step fail stores
            // fail#1, fail#2 and fail#3, then moves on to the next step.
            events.put(step.times > 1 ? step.name + "#" + count : step.name, event);
            if (count >= step.times) {
                next++;
                count = 0;
            }
        }

        Partial copy() {
            Partial p = new Partial(startTime);
            p.next = next;
            p.count = count;
            // The event map is copied, but the events inside it are shared.
            p.events.putAll(events);
            return p;
        }
    }

    /** A sequence of steps with an optional time limit from first to last event. */
    public static final class Pattern {
        /**
         * name is also the first step's name, since PatternBuilder passes the same string to both.
         */
        final String name;
        final List<Step> steps;
        /**
         * Null means no time limit: nothing expires and no sweep runs.
         */
        final Duration within;

        private Pattern(String name, List<Step> steps, Duration within) {
            this.name = name;
            // The step list is copied, but the Step objects are not.
            this.steps = List.copyOf(steps);
            this.within = within;
        }

        public String name() { return name; }

        /** Starts a pattern whose first step is named {@code name}. */
        public static PatternBuilder begin(String name) {
            return new PatternBuilder(name);
        }
    }

    /** Builds a pattern step by step; {@code where}, {@code times} apply to the latest step. */
    public static final class PatternBuilder {
        private final String name;
        private final List<Step> steps = new ArrayList<>();
        private Duration within;

        PatternBuilder(String name) {
            this.name = name;
            // The first step has kind BEGIN, but processEvent checks only its condition, as for
            // any other step.
            steps.add(new Step(name, Kind.BEGIN));
        }

        public PatternBuilder followedBy(String stepName) { return add(stepName, Kind.FOLLOWED_BY); }

        public PatternBuilder followedByAny(String stepName) { return add(stepName, Kind.FOLLOWED_BY_ANY); }

        public PatternBuilder notFollowedBy(String stepName) { return add(stepName, Kind.NOT_FOLLOWED_BY); }

        public PatternBuilder where(PatternCondition condition) {
            // Applies to the most recently added step, so call it right after begin or followedBy.
            steps.getLast().condition = Objects.requireNonNull(condition, "condition");
            return this;
        }

        /**
         * A step needs this many matching events before the partial moves on.
         */
        public PatternBuilder times(int times) {
            if (times < 1) throw new IllegalArgumentException("times must be >= 1");
            steps.getLast().times = times;
            return this;
        }

        public PatternBuilder within(Duration duration) {
            this.within = duration;
            return this;
        }

        public Pattern build() {
            return new Pattern(name, steps, within);
        }

        private PatternBuilder add(String stepName, Kind kind) {
            steps.add(new Step(stepName, kind));
            return this;
        }
    }

    /** A completed pattern: the events of each step, by step name, and when it completed. */
    public record PatternMatch(String patternName, Map<String, StreamEvent> matchedEvents, long matchTime) {}
}
