package com.cydato.pulse.bridge.dataplane;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <b>Dedup helper.</b>
 *
 * <p>Per-agent monotonic sequence counter keyed on {@code agentId}. Producers stamp each
 * event with the next sequence number before publish; consumers track the highest sequence
 * they have acknowledged so a replay does not duplicate downstream side-effects.</p>
 *
 * <p>Callers wanting dedup construct a {@code BridgeEventDedup} alongside the publish path
 * ({@link #stamp(String, Map)}) and consume path ({@link #isReplay(String, long)}
 * / {@link #observe(String, long)}).</p>
 *
 * <h2>Why per-{@code agentId} (not a global counter)</h2>
 * <p>Each agent owns a single producer; a per-agent monotonic sequence is sufficient to
 * detect replays without coordination across agents. A global sequence would require
 * cross-agent serialisation.</p>
 *
 * <h2>State retention</h2>
 * <p>In-memory maps, bounded only by the number of distinct {@code agentId}s seen by this
 * process.</p>
 *
 * <h2>Thread safety</h2>
 * <p>All public methods are thread-safe. The sequence counter is an
 * {@link AtomicLong} behind a {@link ConcurrentHashMap}; the consumed-highest map uses
 * {@link ConcurrentHashMap#computeIfAbsent} plus a compare-and-set loop for atomic
 * high-water updates.</p>
 */
public final class BridgeEventDedup {

    /** Header key the producer writes the agent id under (for the consumer to read back). */
    public static final String HEADER_AGENT_ID = "agentId";

    /** Header key carrying the sequence — used by {@link BridgeEventDedup#stamp} ↔ consumer reader alignment. */
    public static final String HEADER_SEQUENCE_NUMBER = "sequenceNumber";

    /** Per-agentId mint counter — the last sequence the producer has stamped. */
    private final ConcurrentHashMap<String, AtomicLong> sequenceCounters = new ConcurrentHashMap<>();

    /** Per-agentId high-water mark — the highest sequence the consumer has acknowledged. */
    private final ConcurrentHashMap<String, AtomicLong> highestSeen = new ConcurrentHashMap<>();

    /**
     * Mint the next per-agent monotonic sequence number. The first call for a given
     * {@code agentId} returns 1; subsequent calls increment.
     */
    public long nextSequence(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        // computeIfAbsent gives exactly one counter per agent even when first calls race. The
        // counter starts at 0, so the first sequence is 1.
        return sequenceCounters.computeIfAbsent(agentId, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Return a new header map that is {@code original} overlaid with the
     * {@link #HEADER_AGENT_ID} + {@link #HEADER_SEQUENCE_NUMBER} stamps for {@code agentId}.
     *
     * <p>Not idempotent: a fresh sequence is minted on every call. For batch publish where a
     * single sequence should cover many events, mint once via {@link #nextSequence} and use
     * {@link #stamp(String, long, Map)}.</p>
     */
    public Map<String, String> stamp(String agentId, Map<String, String> original) {
        long seq = nextSequence(agentId);
        return stamp(agentId, seq, original);
    }

    /**
     * Stamp with an explicit sequence. Useful when a higher-level batching layer mints
     * one sequence for a group of events.
     */
    public Map<String, String> stamp(String agentId, long sequenceNumber, Map<String, String> original) {
        Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        // Copying keeps the caller's map unmodified and its insertion order. The two puts below
        // overwrite any agentId/sequenceNumber already present in original.
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        if (original != null) {
            copy.putAll(original);
        }
        copy.put(HEADER_AGENT_ID, agentId);
        copy.put(HEADER_SEQUENCE_NUMBER, Long.toString(sequenceNumber));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Has {@code sequenceNumber} already been acknowledged for {@code agentId}? Returns
     * {@code true} when the consumer's high-water mark is >= {@code sequenceNumber}.
     *
     * <p>The dedup gate itself is read-only — the advance happens in {@link #observe}.</p>
     */
    public boolean isReplay(String agentId, long sequenceNumber) {
        // Null is never a replay. A blank id also yields false because observe never stores blank
        // ids.
        if (agentId == null) {
            return false;
        }
        AtomicLong cur = highestSeen.get(agentId);
        // Check-then-observe is not atomic. Two consumers may both get false here; only observe's
        // return value decides which one proceeds.
        return cur != null && sequenceNumber <= cur.get();
    }

    /**
     * Advance the consumer's high-water mark for {@code agentId} to {@code sequenceNumber}
     * if that's a forward progression. A replay cannot regress the mark.
     *
     * <p>Returns {@code true} when the mark advanced (= new event, consume + side-effect),
     * {@code false} when {@code sequenceNumber} was already acknowledged (= replay, drop).</p>
     */
    public boolean observe(String agentId, long sequenceNumber) {
        if (agentId == null || agentId.isBlank()) {
            return true; // No agentId = no dedup contract; pass through.
        }
        // Starting at Long.MIN_VALUE means the first sequence seen for an agent always advances
        // the mark, even 0 or negative.
        AtomicLong cur = highestSeen.computeIfAbsent(agentId, k -> new AtomicLong(Long.MIN_VALUE));
        long prev;
        do {
            prev = cur.get();
            // Equal or lower is a replay. After observing 5, a late 4 is dropped too, not just a
            // repeated 5.
            if (sequenceNumber <= prev) {
                return false;
            }
        } while (!cur.compareAndSet(prev, sequenceNumber));
        return true;
    }

    /**
     * Give back the sequences {@code first..last} that {@link #observe} admitted but whose events
     * were not delivered, so a retry with them is admitted again: the mark steps from {@code last}
     * back to {@code first - 1}. No-op once a later sequence moved the mark.
     */
    public void release(String agentId, long first, long last) {
        AtomicLong cur = agentId == null ? null : highestSeen.get(agentId);
        if (cur != null) {
            cur.compareAndSet(last, first - 1);
        }
    }

    /** Observability: the larger of the minted-for and observed agentId counts. */
    public int trackedAgentCount() {
        // Not the size of the union. Minting only for A while observing only B reports 1.
        return Math.max(sequenceCounters.size(), highestSeen.size());
    }

    /** Read the last sequence minted for {@code agentId}, or 0 if none was minted. */
    public long currentSequence(String agentId) {
        // No null guard: ConcurrentHashMap.get throws NullPointerException for a null key.
        AtomicLong cur = sequenceCounters.get(agentId);
        return cur == null ? 0L : cur.get();
    }

    /**
     * Reset all state. Useful for tests; production callers should not reset in steady
     * state.
     */
    public void reset() {
        // After reset, minting restarts at 1 and previously observed sequences are no longer
        // treated as replays.
        sequenceCounters.clear();
        highestSeen.clear();
    }
}
