/*
 * Immutable snapshot of one peer, checked when it is built. Record equality covers all five
 * fields, so two snapshots of the same node with different heartbeats are not equal.
 */
package com.cydato.pulse.cluster;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable view of one cluster peer as observed by the local node,
 * identified by {@link #nodeId()}.
 */
public record ClusterMember(
        String nodeId,
        String address,
        ClusterRole role,
        long epoch,
        Instant lastHeartbeat) {

    public ClusterMember {
        Objects.requireNonNull(nodeId, "nodeId");
        if (nodeId.isBlank()) {
            throw new IllegalArgumentException("nodeId must not be blank");
        }
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(role, "role");
        // Epoch 0 is valid and only negatives throw; address, unlike nodeId, may be blank.
        if (epoch < 0) {
            throw new IllegalArgumentException("epoch must be >= 0, was " + epoch);
        }
        Objects.requireNonNull(lastHeartbeat, "lastHeartbeat");
    }
}
