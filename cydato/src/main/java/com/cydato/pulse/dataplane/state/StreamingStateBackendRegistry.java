package com.cydato.pulse.dataplane.state;

import com.cydato.agent.stream.state.OffHeapTieredStateBackend;
import com.cydato.agent.stream.state.ReplicatedStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateConflictResolver;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.agent.stream.state.StateReplicationPublisher;
import com.cydato.agent.stream.state.TieredStateBackend;
import com.cydato.agent.stream.state.VectorClockResolver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-agent registry of streaming-state backends and their metrics.
 *
 * <p>Maps each agent to its running backend, implementation tag and optional
 * replication consumer, and builds gauge snapshots from them.</p>
 */
public final class StreamingStateBackendRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values and throws on get(null), which is why every
     * lookup checks for a null name first.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Register a backend + its implementation tag for {@code agentName},
     * without a replication consumer.
     *
     * @param agentName          agent identifier — must be non-null
     * @param backend            the running backend the agent uses — must be non-null
     * @param implementationTag  stable per-impl string — must be non-null
     */
    public void register(String agentName, StateBackend backend,
                         String implementationTag) {
        // With no consumer, an active replicated backend reports consumer tag "none" and zero
        // consumer counters.
        register(agentName, backend, implementationTag, null);
    }

    /**
     * Register a backend, its implementation tag and its paired replication
     * consumer for {@code agentName}. Re-registering the same agent overwrites
     * the prior entry.
     *
     * @param agentName          agent identifier — must be non-null
     * @param backend            the running backend the agent uses — must be non-null
     * @param implementationTag  stable per-impl string — must be non-null
     * @param consumer           paired consumer or {@code null}
     */
    public void register(String agentName, StateBackend backend,
                         String implementationTag,
                         StateReplicationConsumer consumer) {
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(implementationTag, "implementationTag");
        // A re-registration replaces the prior entry without closing its backend or consumer.
        entries.put(agentName, new Entry(backend, implementationTag, consumer));
    }

    /**
     * Drop the entry for {@code agentName}. A call for an absent or
     * {@code null} agent is a no-op.
     */
    public void unregister(String agentName) {
        if (agentName == null) return;
        // Only the mapping is removed; the backend is not closed here.
        entries.remove(agentName);
    }

    public int size() {
        return entries.size();
    }

    /**
     * The running {@link StateBackend} for {@code agentName}, or
     * {@code null} when no agent with that id is registered.
     *
     * @param agentName agent identifier to look up
     * @return the running backend, or {@code null} for an unknown agent
     */
    public StateBackend backendFor(String agentName) {
        if (agentName == null) return null;
        Entry entry = entries.get(agentName);
        return entry == null ? null : entry.backend();
    }

    /**
     * The implementation tag this agent was registered with, or
     * {@code null} for an unknown agent.
     *
     * @param agentName agent identifier to look up
     */
    public String implementationTagFor(String agentName) {
        if (agentName == null) return null;
        Entry entry = entries.get(agentName);
        return entry == null ? null : entry.implementationTag();
    }

    /**
     * Snapshot the current per-agent gauges, in the iteration order of the
     * underlying {@link ConcurrentHashMap}.
     */
    public Map<String, Snapshot> snapshot() {
        // LinkedHashMap keeps the order seen during this pass. Iteration is weakly consistent, so
        // concurrent registrations may or may not appear.
        Map<String, Snapshot> out = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.put(e.getKey(), toSnapshot(e.getKey(), e.getValue()));
        }
        return out;
    }

    /**
     * Per-agent snapshot lookup.
     *
     * @param agentName agent identifier to look up
     * @return the snapshot for this agent, or {@code null} if unknown
     */
    public Snapshot snapshotFor(String agentName) {
        if (agentName == null) return null;
        Entry entry = entries.get(agentName);
        return entry == null ? null : toSnapshot(agentName, entry);
    }

    private Snapshot toSnapshot(String agentName, Entry entry) {
        StateBackend backend = entry.backend();
        String tag = entry.implementationTag();

        // Closed-state guard: a probe that throws IllegalStateException marks
        // the backend as closed, and a closed snapshot is reported instead.
        try {
            // Read-only probe; only IllegalStateException is treated as closed, and any other
            // exception from containsKey propagates to the caller.
            backend.containsKey("__probe__");
        } catch (IllegalStateException closed) {
            // A closed snapshot carries zeros for every gauge and -1 for lastCheckpointId.
            return Snapshot.closedSnapshot(agentName, tag);
        }

        // Gauges are read one at a time, not atomically, so under concurrent writes they may
        // reflect slightly different moments.
        long hotSize = backend.hotSize();
        long hotBytes = backend.hotSizeBytes();
        long coldSize = backend.coldSize();
        long coldBytes = backend.coldSizeBytes();
        long lastCheckpoint = backend.lastCheckpointId();

        // ReplicatedStateBackend wraps the concrete tier; the hot budget and
        // eviction count are read from the unwrapped delegate.
        StateBackend unwrapped = unwrap(backend);
        long hotBudgetBytes = readHotBudget(unwrapped);
        long evictions = readEvictionCount(unwrapped);

        // Replication is read from the wrapper, not the unwrapped tier, because only the wrapper
        // exposes publisher and resolver.
        Replication replication = readReplication(backend, entry.consumer());

        return new Snapshot(agentName, tag, /* closed */ false,
                hotSize, hotBytes, hotBudgetBytes,
                coldSize, coldBytes, evictions, lastCheckpoint, replication);
    }

    /**
     * Peek past the {@link ReplicatedStateBackend} wrapper to expose the
     * underlying tier backend.
     */
    private static StateBackend unwrap(StateBackend backend) {
        // Only one ReplicatedStateBackend layer is removed; any other wrapper, such as
        // HistoryCapturingStateBackend, hides the tier, so budget and evictions read 0.
        if (backend instanceof ReplicatedStateBackend rep) {
            return rep.delegate();
        }
        return backend;
    }

    /**
     * Pull the configured hot-tier budget off the concrete backend. Only
     * {@link TieredStateBackend} + {@link OffHeapTieredStateBackend}
     * are read; other impls return {@code 0}.
     */
    private static long readHotBudget(StateBackend backend) {
        if (backend instanceof TieredStateBackend t) {
            return t.hotBudgetBytes();
        }
        if (backend instanceof OffHeapTieredStateBackend o) {
            return o.hotBudgetBytes();
        }
        // 0 here means the budget could not be read, not an empty budget.
        return 0L;
    }

    /**
     * Same rule as readHotBudget: only the two tiered backends report evictions, and all others
     * report 0.
     */
    private static long readEvictionCount(StateBackend backend) {
        if (backend instanceof TieredStateBackend t) {
            return t.evictionCount();
        }
        if (backend instanceof OffHeapTieredStateBackend o) {
            return o.evictionCount();
        }
        return 0L;
    }

    private static Replication readReplication(StateBackend backend,
                                               StateReplicationConsumer consumer) {
        if (backend instanceof ReplicatedStateBackend rep) {
            StateReplicationPublisher publisher = rep.publisher();
            String publisherTag = publisher.name();
            // "none" matches the consumer tag used in INACTIVE.
            String consumerTag = (consumer == null) ? "none" : consumer.name();
            // Vector-clock counters are only available on VectorClockResolver;
            // other resolvers leave them at 0.
            StateConflictResolver resolver = rep.conflictResolver();
            String resolverTag = resolver.name();
            long vcAppliedAfter = 0L;
            long vcAppliedConcurrentAccept = 0L;
            long vcSkippedBefore = 0L;
            long vcSkippedEqual = 0L;
            long vcSkippedConcurrentReject = 0L;
            if (resolver instanceof VectorClockResolver vc) {
                vcAppliedAfter = vc.appliedAfterCount();
                vcAppliedConcurrentAccept = vc.appliedConcurrentAcceptCount();
                vcSkippedBefore = vc.skippedBeforeCount();
                vcSkippedEqual = vc.skippedEqualCount();
                vcSkippedConcurrentReject = vc.skippedConcurrentRejectCount();
            }
            // Arguments must follow the Replication component order; all counters are long, so a
            // swapped position still compiles.
            return new Replication(
                    true, publisherTag, consumerTag, resolverTag,
                    publisher.publishedCount(),
                    publisher.droppedCount(),
                    rep.publishFailures(),
                    (consumer == null) ? 0L : consumer.appliedCount(),
                    (consumer == null) ? 0L : consumer.skippedOwnOriginCount(),
                    (consumer == null) ? 0L : consumer.skippedDedupCount(),
                    (consumer == null) ? 0L : consumer.skippedConflictCount(),
                    (consumer == null) ? 0L : consumer.applyFailureCount(),
                    vcAppliedAfter, vcAppliedConcurrentAccept,
                    vcSkippedBefore, vcSkippedEqual, vcSkippedConcurrentReject);
        }
        // A registered consumer is ignored when the backend is not replicated; its counters are
        // not reported.
        return Replication.INACTIVE;
    }

    /**
     * Immutable per-agent gauge snapshot.
     */
    public record Snapshot(
            String agentName,
            String implementationTag,
            boolean closed,
            long hotSize,
            long hotBytes,
            long hotBudgetBytes,
            long coldSize,
            long coldBytes,
            long evictionCount,
            long lastCheckpointId,
            Replication replication) {

        static Snapshot closedSnapshot(String agentName, String tag) {
            // lastCheckpointId is -1 here while every size, budget and eviction gauge is 0.
            return new Snapshot(agentName, tag, /* closed */ true,
                    0L, 0L, 0L, 0L, 0L, 0L, -1L,
                    Replication.INACTIVE);
        }
    }

    /**
     * Replication counters for an agent.
     *
     * <p>{@code active == false} when the backend is not a
     * {@link ReplicatedStateBackend}; every counter is then 0, the publisher
     * tag is {@code "noop"}, the consumer tag {@code "none"} and the resolver
     * tag {@code "arrival-order"}.</p>
     *
     * <p>Vector-clock counters ({@code vcApplied*}, {@code vcSkipped*})
     * are non-zero only when the conflict resolver is a
     * {@link VectorClockResolver}.</p>
     */
    public record Replication(
            boolean active,
            String publisherTag,
            String consumerTag,
            String conflictResolverTag,
            long publishedCount,
            long droppedCount,
            long publishFailures,
            long appliedCount,
            long skippedOwnOriginCount,
            long skippedDedupCount,
            long skippedConflictCount,
            long applyFailureCount,
            long vcAppliedAfterCount,
            long vcAppliedConcurrentAcceptCount,
            long vcSkippedBeforeCount,
            long vcSkippedEqualCount,
            long vcSkippedConcurrentRejectCount) {

        /**
         * Shared constant; its tags are fixed strings, not taken from any factory.
         */
        public static final Replication INACTIVE = new Replication(
                false, "noop", "none", "arrival-order",
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L);
    }

    /**
     * consumer may be null; backend and implementationTag are never null.
     */
    private record Entry(StateBackend backend, String implementationTag,
                         StateReplicationConsumer consumer) {
    }
}
