package com.cydato.pulse.chat;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory store for pending write/destructive tool calls awaiting
 * user confirmation in the Pulse chat UI.
 *
 * <p>A {@link PulsePendingAction} is stored here until it is
 * {@link #consume consumed}; the caller then executes the calls it contains.</p>
 *
 * <p>Expired entries are purged by {@link #purgeExpired()}, which {@link #size()}
 * calls, so no scheduler is required.</p>
 */
public final class PulsePendingActionStore {

    /** 5-minute TTL. */
    public static final long TTL_MS = 5 * 60 * 1000L;

    /**
     * Keyed by actionId. Storing a second action with the same id replaces the first.
     */
    private final ConcurrentHashMap<String, PulsePendingAction> byId = new ConcurrentHashMap<>();

    /**
     * Store a pending action. Previous pending actions for the same session are
     * not automatically cleared — each has its own expiry.
     */
    public void store(PulsePendingAction action) {
        // This does not purge expired entries. Expired entries stay until purgeExpired or size
        // runs.
        byId.put(action.actionId(), action);
    }

    /**
     * Atomically remove and return the pending action identified by {@code actionId}
     * if it belongs to {@code userId} and has not yet expired. The entry is removed
     * even when the user does not match or it has expired.
     *
     * @return the matching {@link PulsePendingAction}, or empty if not found,
     *         mismatched user, or expired
     */
    public Optional<PulsePendingAction> consume(String actionId, String userId) {
        // ConcurrentHashMap rejects null keys, so a null id must return before reaching remove.
        if (actionId == null || userId == null) return Optional.empty();
        // Removing before the checks means two concurrent confirms of one id can never both
        // succeed.
        PulsePendingAction action = byId.remove(actionId);
        if (action == null) return Optional.empty();
        // Enforce per-user scoping — a confirm cannot target another user's pending action.
        if (!userId.equals(action.userId())) return Optional.empty();
        if (action.isExpired(System.currentTimeMillis())) return Optional.empty();
        return Optional.of(action);
    }

    /** Remove expired entries — safe to call from any thread. */
    public void purgeExpired() {
        long now = System.currentTimeMillis();
        byId.entrySet().removeIf(e -> e.getValue().isExpired(now));
    }

    /** Returns the number of stored, unexpired pending actions. */
    public int size() {
        // Purging first keeps expired entries out of the count. An entry can still expire right
        // after it is counted.
        purgeExpired();
        return byId.size();
    }
}
