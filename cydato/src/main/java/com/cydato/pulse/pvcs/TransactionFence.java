package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransactionFence — Concurrency locking via fences on resources.
 *
 * <p>Before a transaction starts, it places fences on the resources it will
 * modify. If another transaction collides with a fence, the configured
 * concurrency strategy for that resource is looked up and reported.
 */
public final class TransactionFence {

    private static final Logger log = LoggerFactory.getLogger(TransactionFence.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    private final PvscConfig config;

    /**
     * A fence represents a lock on a specific resource.
     */
    public record Fence(
            String fenceId,
            String messageId,
            String resource,
            double delta,
            long createdAt,
            long expiresAt
    ) {
        /**
         * Strictly later, so a fence is still live at exactly expiresAt. Expired fences stay in
         * the map until a purge.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Result of a conflict check.
     */
    public record ConflictResult(
            boolean hasConflict,
            List<Fence> conflictingFences,
            Map<String, String> strategy // resource → strategy type
    ) {
        public static ConflictResult noConflict() {
            // Always returns empty immutable collections.
            return new ConflictResult(false, List.of(), Map.of());
        }
    }

    /**
     * Resource-delta map: describes what a transaction intends to modify.
     */
    public record ResourceDelta(String resource, double delta) {}

    // Active fences: fenceId → Fence
    private final ConcurrentHashMap<String, Fence> activeFences = new ConcurrentHashMap<>();

    // Counts
    private final AtomicLong totalFencesCreated = new AtomicLong();
    private final AtomicLong totalConflictsDetected = new AtomicLong();

    public TransactionFence(LiteEventLog broker, PvscConfig config) {
        this.broker = broker;
        this.config = config;
    }

    /**
     * Acquires fences for all resources in the resource-delta map.
     *
     * @param messageId the transaction ID
     * @param deltas    the resource-delta map
     * @param ttlMs     time-to-live for the fences in milliseconds
     * @return list of created fences
     */
    public List<Fence> acquire(String messageId, List<ResourceDelta> deltas, long ttlMs) {
        long now = System.currentTimeMillis();
        // Example: now=1000, ttlMs=500 gives expiresAt=1500. A ttlMs of 0 or less makes the fences
        // expire at once. Every fence from one call shares the same times.
        long expiresAt = now + ttlMs;
        List<Fence> created = new ArrayList<>();

        for (ResourceDelta delta : deltas) {
            // Example: message "tx1", resource "acct-9" gives "FENCE-tx1-acct-9". The same
            // resource repeated for one message replaces the earlier fence, yet the counter still
            // increments. No conflict check happens here; callers use checkConflict first.
            String fenceId = "FENCE-" + messageId + "-" + delta.resource();
            Fence fence = new Fence(fenceId, messageId, delta.resource(), delta.delta(), now, expiresAt);
            activeFences.put(fenceId, fence);
            created.add(fence);
            totalFencesCreated.incrementAndGet();
        }

        // Published even when deltas is empty, with fenceCount 0.
        publishFenceEvent(messageId, created, "ACQUIRED");
        log.debug("Fences acquired for {}: {} resources", messageId, created.size());
        return created;
    }

    /**
     * Releases all fences for a transaction.
     */
    public void release(String messageId) {
        // Scans every fence, expired ones included.
        List<String> toRemove = activeFences.values().stream()
                .filter(f -> f.messageId().equals(messageId))
                .map(Fence::fenceId)
                .toList();
        toRemove.forEach(activeFences::remove);

        if (!toRemove.isEmpty()) {
            // Published only if something was removed. The event carries no resources, so
            // fenceCount is 0.
            publishFenceEvent(messageId, List.of(), "RELEASED");
            log.debug("Fences released for {}: {} fences", messageId, toRemove.size());
        }
    }

    /**
     * Checks if a new transaction's resource-delta map conflicts with active fences.
     *
     * @param messageId the transaction ID
     * @param deltas    the resource-delta map
     * @return conflict result with strategy to apply
     */
    public ConflictResult checkConflict(String messageId, List<ResourceDelta> deltas) {
        // Purges first so expired fences are never reported as conflicts.
        purgeExpired();
        List<Fence> conflicts = new ArrayList<>();
        Map<String, String> strategies = new LinkedHashMap<>();

        for (ResourceDelta delta : deltas) {
            for (Fence fence : activeFences.values()) {
                if (fence.messageId().equals(messageId)) {
                    continue; // same transaction — no conflict with self
                }
                // A resource listed twice in deltas adds the same fence twice. The strategy map
                // keeps one entry per resource.
                if (fence.resource().equals(delta.resource())) {
                    conflicts.add(fence);
                    String strategy = config.concurrencyStrategyFor(delta.resource());
                    strategies.put(delta.resource(), strategy);
                }
            }
        }

        if (!conflicts.isEmpty()) {
            // Counts once per call that finds any conflict, not once per fence.
            totalConflictsDetected.incrementAndGet();
            log.debug("Conflict detected for {}: {} fences on {}",
                    messageId, conflicts.size(), strategies.keySet());
        }

        // The fence list is an immutable copy. The strategy map keeps resource order of first
        // conflict.
        return conflicts.isEmpty()
                ? ConflictResult.noConflict()
                : new ConflictResult(true, List.copyOf(conflicts), strategies);
    }

    /**
     * Gets all active fences for a resource.
     */
    public List<Fence> getActiveFencesForResource(String resource) {
        purgeExpired();
        return activeFences.values().stream()
                .filter(f -> f.resource().equals(resource))
                .toList();
    }

    /**
     * Gets all active fences across all resources.
     */
    public Collection<Fence> getAllActiveFences() {
        purgeExpired();
        // A read-only live view that reflects later acquires and releases.
        return Collections.unmodifiableCollection(activeFences.values());
    }

    /**
     * Does not purge, so expired fences not yet removed are included.
     */
    public int getActiveFenceCount() { return activeFences.size(); }
    public long getTotalFencesCreated() { return totalFencesCreated.get(); }
    public long getTotalConflictsDetected() { return totalConflictsDetected.get(); }

    private void purgeExpired() {
        // Removing through the values view removes the map entries.
        activeFences.values().removeIf(Fence::isExpired);
    }

    private void publishFenceEvent(String messageId, List<Fence> fences, String action) {
        try {
            List<Map<String, Object>> resources = fences.stream()
                    .map(f -> Map.<String, Object>of(
                            "resource", f.resource(),
                            "delta", f.delta()
                    ))
                    .toList();
            // Map.of rejects null values, so a null messageId makes this throw. The event is then
            // only logged, and fence state is unaffected.
            broker.publish("pvsc.fence", MAPPER.writeValueAsBytes(Map.of(
                    "messageId", messageId,
                    "action", action,
                    "fenceCount", fences.size(),
                    "resources", resources,
                    "timestamp", System.currentTimeMillis()
            )));
        } catch (Exception e) {
            log.debug("Failed to publish fence event: {}", e.getMessage());
        }
    }
}
