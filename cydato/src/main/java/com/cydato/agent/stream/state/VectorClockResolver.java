package com.cydato.agent.stream.state;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vector-clock-aware {@link StateConflictResolver}.
 *
 * <p><b>Decision table.</b> For each record with a vector clock, the
 * remote clock is compared with the local clock stored for the record's key:
 *
 * <ul>
 *   <li>{@link VectorClockMath.Ordering#AFTER AFTER} → apply (remote
 *       strictly happened-after this key's last-applied state).</li>
 *   <li>{@link VectorClockMath.Ordering#BEFORE BEFORE} → skip (remote
 *       is strictly older than what this node has already applied).</li>
 *   <li>{@link VectorClockMath.Ordering#EQUAL EQUAL} → skip (same
 *       logical event, idempotent duplicate).</li>
 *   <li>{@link VectorClockMath.Ordering#CONCURRENT CONCURRENT} →
 *       delegate to the {@link ConcurrentConflictPolicy}.</li>
 * </ul>
 *
 * <p><b>Missing vector clocks.</b> Records that arrive without a vector
 * clock fall through to the wrapped {@link StateConflictResolver} fallback
 * (default: {@link LastWriterWinsResolver}).
 *
 * <p><b>Metrics.</b> Counters useful for operator dashboards:
 *
 * <ul>
 *   <li>{@link #appliedAfterCount} — remote strictly after (or key not yet
 *       seen locally), applied.</li>
 *   <li>{@link #appliedConcurrentAcceptCount} — concurrent, policy accepted
 *       remote.</li>
 *   <li>{@link #skippedBeforeCount} — remote strictly before, dropped.</li>
 *   <li>{@link #skippedEqualCount} — equal vector clock, duplicate dropped.</li>
 *   <li>{@link #skippedConcurrentRejectCount} — concurrent, policy kept
 *       local.</li>
 * </ul>
 *
 * @see VectorClockState
 * @see ConcurrentConflictPolicy
 */
public final class VectorClockResolver implements StateConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(VectorClockResolver.class);

    private final VectorClockState state;
    private final ConcurrentConflictPolicy concurrentPolicy;
    private final StateConflictResolver legacyFallback;

    private final AtomicLong appliedAfter = new AtomicLong(0);
    private final AtomicLong appliedConcurrentAccept = new AtomicLong(0);
    private final AtomicLong skippedBefore = new AtomicLong(0);
    private final AtomicLong skippedEqual = new AtomicLong(0);
    private final AtomicLong skippedConcurrentReject = new AtomicLong(0);

    /** Build a resolver bound to {@code state} with the lexicographic-origin
     *  concurrent policy and an LWW fallback. */
    public VectorClockResolver(VectorClockState state) {
        this(state,
                ConcurrentConflictPolicy.lexicographicOriginWins(),
                new LastWriterWinsResolver());
    }

    public VectorClockResolver(
            VectorClockState state,
            ConcurrentConflictPolicy concurrentPolicy,
            StateConflictResolver legacyFallback) {
        this.state = Objects.requireNonNull(state, "state");
        this.concurrentPolicy = Objects.requireNonNull(concurrentPolicy, "concurrentPolicy");
        this.legacyFallback = Objects.requireNonNull(legacyFallback, "legacyFallback");
    }

    @Override
    public boolean shouldApply(
            StateReplicationRecord remote,
            Map<String, Long> remoteVc) {
        // A null record is never applied.
        if (remote == null) return false;
        // Checkpoint markers always go through.
        if (remote.type() == StateReplicationRecord.Type.CHECKPOINT) return true;
        // Records without a clock are decided entirely by the fallback and never touch the
        // counters here.
        if (remoteVc == null || remoteVc.isEmpty()) {
            // No vector clock on this record — defer to the fallback.
            return legacyFallback.shouldApply(remote);
        }
        Map<String, Long> localKeyVc = state.getKeyVc(remote.key());
        // A key with no stored clock is counted as appliedAfter, so that counter also includes
        // first sightings.
        if (localKeyVc.isEmpty()) {
            // Local has never seen this key — apply unconditionally.
            appliedAfter.incrementAndGet();
            return true;
        }
        // Argument order matters, because the result describes remote relative to local. With the
        // same nodes on both sides, remote {n1=2, n2=1} against local {n1=1, n2=1} is AFTER.
        // Remote {n1=2, n2=0} against {n1=1, n2=1} is CONCURRENT.
        VectorClockMath.Ordering ordering =
                VectorClockMath.compare(remoteVc, localKeyVc);
        switch (ordering) {
            case AFTER -> {
                appliedAfter.incrementAndGet();
                return true;
            }
            case BEFORE -> {
                skippedBefore.incrementAndGet();
                return false;
            }
            case EQUAL -> {
                skippedEqual.incrementAndGet();
                return false;
            }
            case CONCURRENT -> {
                boolean accept = concurrentPolicy.resolveConcurrent(
                        remote, remoteVc, localKeyVc);
                if (accept) {
                    appliedConcurrentAccept.incrementAndGet();
                    log.info("Vector-clock concurrent conflict on agent {} key {} — accepting remote (policy={}, originNodeId={})",
                            remote.agentId(), remote.key(), concurrentPolicy.name(), remote.originNodeId());
                } else {
                    skippedConcurrentReject.incrementAndGet();
                    log.info("Vector-clock concurrent conflict on agent {} key {} — preserving local (policy={}, originNodeId={})",
                            remote.agentId(), remote.key(), concurrentPolicy.name(), remote.originNodeId());
                }
                return accept;
            }
            // Reached only if Ordering gains a constant not handled above.
            default -> throw new IllegalStateException("Unknown ordering: " + ordering);
        }
    }

    @Override
    public void recordLocalWrite(
            String key,
            long timestamp,
            Map<String, Long> vectorClock) {
        if (key == null) return;
        // The per-key clock is stored before the merge, so the next shouldApply for this key
        // compares against exactly this stamp.
        state.setKeyVc(key, vectorClock);
        // Also fold the freshly-stamped vector clock into the node's
        // current knowledge vector.
        if (vectorClock != null && !vectorClock.isEmpty()) {
            // Only a non-empty clock is merged into the node's knowledge vector.
            state.mergeRemote(vectorClock);
        }
        // Forward to the fallback resolver so its scalar state is also
        // maintained.
        legacyFallback.recordLocalWrite(key, timestamp);
    }

    @Override
    public Map<String, Long> tickLocalForOutbound() {
        return state.tickLocal();
    }

    @Override
    public String name() {
        return "vector-clock";
    }

    /** The bound state. */
    public VectorClockState state() {
        return state;
    }

    /** The concurrent-conflict policy. */
    public ConcurrentConflictPolicy concurrentPolicy() {
        return concurrentPolicy;
    }

    // ───────── metrics ─────────

    public long appliedAfterCount() { return appliedAfter.get(); }

    public long appliedConcurrentAcceptCount() { return appliedConcurrentAccept.get(); }

    public long skippedBeforeCount() { return skippedBefore.get(); }

    public long skippedEqualCount() { return skippedEqual.get(); }

    public long skippedConcurrentRejectCount() { return skippedConcurrentReject.get(); }

    /** Total number of concurrent conflicts the resolver has seen. */
    public long concurrentConflictCount() {
        // These are two separate reads, so under concurrent updates the sum may combine counts
        // taken at slightly different moments.
        return appliedConcurrentAccept.get() + skippedConcurrentReject.get();
    }
}
