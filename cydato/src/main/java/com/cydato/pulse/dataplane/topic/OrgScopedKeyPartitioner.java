package com.cydato.pulse.dataplane.topic;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.ShardOwnershipEvent;
import com.cydato.pulse.security.OrgContext;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KeyPartitioner} decorator that scopes partition routing by the
 * <em>current</em> {@link OrgContext} value rather than a single orgId
 * baked at construction time.
 *
 * <p>{@link PulseKeyPartitioner} captures one {@code orgId} in its
 * constructor. {@code OrgScopedKeyPartitioner} instead <b>reads the org
 * at every call site</b> and keeps a per-org map of
 * {@link PulseKeyPartitioner}s, delegating everything (hash + cache +
 * mapping lookup) to the per-org instance. The first call for a given org
 * creates its partitioner; later calls reuse it.
 *
 * <h3>Invalidation semantics</h3>
 *
 * <p>The {@link #invalidate(UUID, String)} hook takes the orgId
 * explicitly so handlers that know the tenant can scope their
 * invalidation. {@link #invalidateOrg(UUID)} drops one org's
 * partitioner and {@link #invalidateAll()} drops all of them.
 */
public final class OrgScopedKeyPartitioner implements KeyPartitioner {

    private static final Logger log = LoggerFactory.getLogger(OrgScopedKeyPartitioner.class);

    private final PulseTopicMappingStore store;
    private final int defaultPartitions;
    /**
     * There is one partitioner per org, each with its own partition-count cache. Entries leave
     * only through invalidateOrg or invalidateAll.
     */
    private final Map<UUID, PulseKeyPartitioner> perOrg = new ConcurrentHashMap<>();

    /**
     * @param store             backend used by per-org partitioners
     * @param defaultPartitions fallback partition count for topics with
     *                          no mapping row; must be ≥ 1.
     */
    public OrgScopedKeyPartitioner(PulseTopicMappingStore store, int defaultPartitions) {
        this.store = Objects.requireNonNull(store, "store");
        // This is checked here too, so a bad value fails at construction rather than on the first
        // routed call.
        if (defaultPartitions < 1) {
            throw new IllegalArgumentException(
                    "defaultPartitions must be >= 1, got " + defaultPartitions);
        }
        this.defaultPartitions = defaultPartitions;
    }

    /** Convenience ctor — defaults to a single partition per unknown topic. */
    public OrgScopedKeyPartitioner(PulseTopicMappingStore store) {
        this(store, 1);
    }

    @Override
    public int partitionFor(String key, String topic) {
        return forCurrentOrg().partitionFor(key, topic);
    }

    @Override
    public Set<Integer> shardsForThisNode(String topic) {
        return forCurrentOrg().shardsForThisNode(topic);
    }

    @Override
    public int partitionCount(String topic) {
        return forCurrentOrg().partitionCount(topic);
    }

    /**
     * Returns (minting on demand) the per-org partitioner for the
     * current {@link OrgContext}.
     */
    private PulseKeyPartitioner forCurrentOrg() {
        UUID orgId = resolveOrgId();
        // computeIfAbsent is atomic on ConcurrentHashMap, so racing first calls for an org share
        // one partitioner.
        return perOrg.computeIfAbsent(orgId, id -> {
            log.debug("OrgScopedKeyPartitioner: minting PulseKeyPartitioner for org={}", id);
            return new PulseKeyPartitioner(store, id, defaultPartitions);
        });
    }

    /**
     * Extracts the orgId from the {@link OrgContext} string. Any value
     * that is not a UUID falls back to the sentinel default.
     */
    private static UUID resolveOrgId() {
        String raw = OrgContext.currentOrDefault();
        try {
            // Catching Exception means any parse failure, not only a malformed string, routes to
            // the sentinel org.
            return UUID.fromString(raw);
        } catch (Exception ex) {
            log.debug("OrgScopedKeyPartitioner: OrgContext value '{}' is not a UUID, " +
                    "falling back to the sentinel default", raw);
            // Every non-UUID context shares this one partitioner and its cache.
            return UUID.fromString("00000000-0000-0000-0000-000000000001");
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Invalidation hooks
    // ──────────────────────────────────────────────────────────────

    /**
     * Drops the cached mapping for one {@code (orgId, topic)} pair.
     * No-op if the org has no warm partitioner.
     */
    public void invalidate(UUID orgId, String topic) {
        // Null arguments are ignored so handlers need no checks. An org without a partitioner has
        // nothing cached to drop.
        if (orgId == null || topic == null) return;
        PulseKeyPartitioner p = perOrg.get(orgId);
        if (p != null) p.invalidate(topic);
    }

    /**
     * Drops a whole org's partitioner — call when an org is deleted /
     * moved to another cluster so its cache doesn't leak.
     */
    public void invalidateOrg(UUID orgId) {
        if (orgId == null) return;
        // The next call under this org mints a fresh partitioner whose cache reloads from the
        // store.
        perOrg.remove(orgId);
    }

    /** Drops every per-org cache. */
    public void invalidateAll() {
        perOrg.clear();
    }

    /** Visible-for-test: the number of orgs with a warm partitioner. */
    int cachedOrgCount() {
        return perOrg.size();
    }

    // ──────────────────────────────────────────────────────────────
    // Plumbing — mirror the delegate contract on every method.
    // ──────────────────────────────────────────────────────────────

    @Override
    public String createShuffleTopic(String name, int partitions, long retentionMs) {
        // The delegate is chosen by the org in context at call time, so the same call under
        // another org reaches another partitioner.
        return forCurrentOrg().createShuffleTopic(name, partitions, retentionMs);
    }

    @Override
    public void deleteShuffleTopic(String name) {
        forCurrentOrg().deleteShuffleTopic(name);
    }

    @Override
    public Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback) {
        // The handle comes from the current org's partitioner. Unsubscribe routes by whatever org
        // is in context at that later call.
        return forCurrentOrg().subscribeShardOwnershipChanges(callback);
    }

    @Override
    public void unsubscribeShardOwnershipChanges(Object handle) {
        forCurrentOrg().unsubscribeShardOwnershipChanges(handle);
    }

    @Override
    public String name() {
        return "pulse-mapping-org-scoped";
    }
}
