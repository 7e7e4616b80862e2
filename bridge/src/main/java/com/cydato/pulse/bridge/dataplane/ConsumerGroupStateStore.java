package com.cydato.pulse.bridge.dataplane;

import java.util.Optional;

/**
 * <b>Persistence contract for consumer-group snapshots.</b>
 *
 * <h2>Contract</h2>
 * <ul>
 *   <li>{@link #load} returns the most recently {@link #save}d snapshot for the key;
 *       absent rows return {@link Optional#empty()}.</li>
 *   <li>{@link #save} upserts (overwrites) the snapshot for the key.</li>
 *   <li>{@link #delete} evicts the snapshot for the key.</li>
 * </ul>
 */
public interface ConsumerGroupStateStore {

    /** Persist (overwrite) the snapshot stored under {@code agentId}. */
    void save(String agentId, ConsumerGroupSnapshot snapshot);

    /** Load the snapshot stored under {@code agentId}; {@link Optional#empty()} when absent. */
    Optional<ConsumerGroupSnapshot> load(String agentId);

    /** Evict the snapshot stored under {@code agentId}. */
    void delete(String agentId);
}
