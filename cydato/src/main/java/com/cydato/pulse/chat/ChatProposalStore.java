package com.cydato.pulse.chat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores agent proposals produced during a chat turn so another chat
 * session can pick them up later.
 *
 * <p>Entries are keyed by a generated proposal id, hold the full agent
 * definitions, and expire after a TTL so abandoned proposals don't
 * accumulate.</p>
 *
 * <p>In-memory only — entries do not survive a restart.</p>
 */
public final class ChatProposalStore {

    /** Default TTL: 30 minutes. */
    static final long DEFAULT_TTL_MS = 30L * 60L * 1000L;

    /**
     * A TTL of 1,800,000 ms by default. Any value is accepted unchecked.
     */
    private final long ttlMillis;
    /**
     * Concurrent map, so put, take and peek may run from different chat sessions at once.
     */
    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    public ChatProposalStore() {
        this(DEFAULT_TTL_MS);
    }

    public ChatProposalStore(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /**
     * Stash a proposal so another chat session can pick it up later.
     * Purges expired entries on every put.
     *
     * @return the new proposal id
     */
    public String put(String name,
                      String description,
                      List<Map<String, Object>> agentDefs) {
        purgeExpired();
        // Ids take the first 12 characters of the UUID string: 8 hex digits, a hyphen and 3 more,
        // after the "chatprop-" prefix.
        String id = "chatprop-" + UUID.randomUUID().toString().substring(0, 12);
        store.put(id, new Entry(id, name, description, agentDefs,
                System.currentTimeMillis()));
        return id;
    }

    /**
     * Pop the stored entry, if present and not expired. Removes it on a
     * hit so each proposal is single-use.
     */
    public Entry take(String proposalId) {
        // The purge runs before the lookup, so an expired entry can never be returned.
        purgeExpired();
        if (proposalId == null) return null;
        // remove makes the proposal single-use. Concurrent takes of one id cannot both receive it.
        return store.remove(proposalId);
    }

    /** Read-only peek that leaves the entry in place. */
    public Entry peek(String proposalId) {
        purgeExpired();
        if (proposalId == null) return null;
        return store.get(proposalId);
    }

    /** Number of unexpired entries. */
    public int size() {
        purgeExpired();
        return store.size();
    }

    private void purgeExpired() {
        long cutoff = System.currentTimeMillis() - ttlMillis;
        // The comparison is strict, so an entry exactly ttlMillis old survives until the next
        // millisecond.
        store.entrySet().removeIf(e -> e.getValue().createdAtMillis < cutoff);
    }

    /** Stored proposal payload. */
    public record Entry(
            String proposalId,
            String name,
            String description,
            List<Map<String, Object>> agentDefs,
            long createdAtMillis
    ) {
        /** Build a JSON-ready map of this entry. */
        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("proposalId", proposalId);
            out.put("name", name);
            out.put("description", description);
            out.put("agentDefs", agentDefs);
            out.put("createdAtMillis", createdAtMillis);
            return out;
        }
    }
}
