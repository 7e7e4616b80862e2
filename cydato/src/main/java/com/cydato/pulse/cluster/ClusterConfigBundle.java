/*
 * Holds the settings a coordinator backend receives through configure, and checks them when built,
 * so a bundle that exists always has a non-blank node id and lock name, a data source and two
 * positive durations.
 */
package com.cydato.pulse.cluster;

import java.time.Duration;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * Configuration bundle handed to a {@link ClusterCoordinator} backend.
 */
public record ClusterConfigBundle(
        String nodeId,
        String address,
        String regionId,
        DataSource dataSource,
        String lockName,
        Duration leaseHeartbeat,
        Duration peerHeartbeatTimeout) {

    public ClusterConfigBundle {
        Objects.requireNonNull(nodeId, "nodeId");
        if (nodeId.isBlank()) {
            throw new IllegalArgumentException("nodeId must not be blank");
        }
        // The address is only null-checked, so a blank address is accepted.
        Objects.requireNonNull(address, "address");
        // A null or blank regionId is replaced by "default" rather than rejected, so regionId() is
        // never null or blank.
        regionId = (regionId == null || regionId.isBlank()) ? "default" : regionId;
        Objects.requireNonNull(dataSource, "dataSource");
        Objects.requireNonNull(lockName, "lockName");
        if (lockName.isBlank()) {
            throw new IllegalArgumentException("lockName must not be blank");
        }
        Objects.requireNonNull(leaseHeartbeat, "leaseHeartbeat");
        // Both durations must be strictly positive. For example, Duration.ZERO or a negative value
        // throws, while one millisecond passes.
        if (leaseHeartbeat.isNegative() || leaseHeartbeat.isZero()) {
            throw new IllegalArgumentException("leaseHeartbeat must be > 0");
        }
        Objects.requireNonNull(peerHeartbeatTimeout, "peerHeartbeatTimeout");
        if (peerHeartbeatTimeout.isNegative() || peerHeartbeatTimeout.isZero()) {
            throw new IllegalArgumentException("peerHeartbeatTimeout must be > 0");
        }
    }
}
