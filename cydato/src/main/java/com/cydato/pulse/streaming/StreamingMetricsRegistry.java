package com.cydato.pulse.streaming;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registry of per-agent streaming metrics.
 *
 * <p>Publishers store updated {@link Snapshot} records here; the
 * REST handler in this package ({@code StreamingMetricsHandler})
 * reads from the same map when serving {@code /metrics}
 * requests.</p>
 *
 * <p>Per-org indexing is implicit in the {@code orgId|agentId}
 * composite key — there is no global "list every agent for every
 * org" query. Lookups outside the caller's orgId are simply misses.</p>
 *
 * <p>The registry is lock-light: each {@link Snapshot} is published
 * via a non-locked {@link AtomicReference}. Concurrent publishers
 * for the same {@code (orgId, agentId)} are last-writer-wins.</p>
 */
public final class StreamingMetricsRegistry {

    /**
     * Snapshot of the five dashboard metrics for one agent.
     *
     * <p>An agent with no published metrics reads as {@code Snapshot.EMPTY}.</p>
     */
    public record Snapshot(
            long hotBytes,
            long coldBytes,
            long snapshotLagSeconds,
            long lastRecoveryEpochMillis,
            int activeShards
    ) {
        /**
         * Shared instance; a reader cannot tell it apart from a published snapshot whose values
         * are all zero.
         */
        public static final Snapshot EMPTY = new Snapshot(0L, 0L, 0L, 0L, 0);
    }

    /**
     * Keyed by "orgId|agentId". Holding an AtomicReference per key lets publish swap the snapshot
     * without replacing the map entry.
     */
    private final ConcurrentMap<String, AtomicReference<Snapshot>> snapshots =
            new ConcurrentHashMap<>();

    /** Publish (or overwrite) the latest snapshot for {@code (orgId, agentId)}. */
    public void publish(String orgId, String agentId, Snapshot snapshot) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(snapshot, "snapshot");
        // computeIfAbsent creates at most one holder per key, so concurrent first publishes share
        // it. The EMPTY seed is overwritten at once, and the last set wins.
        snapshots.computeIfAbsent(key(orgId, agentId),
                k -> new AtomicReference<>(Snapshot.EMPTY))
                .set(snapshot);
    }

    /**
     * Read the current snapshot for {@code (orgId, agentId)}.
     * Returns {@link Snapshot#EMPTY} if no publisher has touched the
     * key.
     */
    public Snapshot snapshot(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        AtomicReference<Snapshot> ref = snapshots.get(key(orgId, agentId));
        // A key that was never published, or was evicted, reads as EMPTY rather than null.
        return ref == null ? Snapshot.EMPTY : ref.get();
    }

    /** Whether metrics are tracked for {@code (orgId, agentId)}. */
    public boolean isKnown(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        // Unlike snapshot(), this separates a key published with all zeros (known) from a missing
        // key (unknown).
        return snapshots.containsKey(key(orgId, agentId));
    }

    /**
     * Snapshot view of one org's metrics map. The returned
     * {@link Map} is a snapshot copy — subsequent publishes do not
     * mutate it.
     */
    public Map<String, Snapshot> snapshotsForOrg(String orgId) {
        Objects.requireNonNull(orgId, "orgId");
        Map<String, Snapshot> out = new LinkedHashMap<>();
        // The trailing "|" keeps org "a" from matching keys that belong to org "ab".
        String prefix = orgId + "|";
        // ConcurrentHashMap iteration never throws on concurrent change. Entries published or
        // evicted during the scan may or may not appear, and order follows the map, not publish
        // time.
        for (Map.Entry<String, AtomicReference<Snapshot>> e : snapshots.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                String agentId = e.getKey().substring(prefix.length());
                out.put(agentId, e.getValue().get());
            }
        }
        return out;
    }

    /** Remove a previously-tracked agent from the registry. */
    public void evict(String orgId, String agentId) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(agentId, "agentId");
        // After eviction, reads return EMPTY and the agent drops out of per-org lists until it is
        // published again.
        snapshots.remove(key(orgId, agentId));
    }

    /** Test hook — clear every tracked agent. */
    public void clearForTest() {
        snapshots.clear();
    }

    private static String key(String orgId, String agentId) {
        return orgId + "|" + agentId;
    }
}
