package com.cydato.pulse.deployment;

import java.util.List;
import java.util.Objects;

/**
 * Immutable deployment configuration, persisted by {@link DeploymentConfigStore}.
 * Null fields are replaced with defaults by the compact constructor.
 *
 * @param mode                see {@link DeploymentMode}.
 * @param haEnabled           whether HA is active.
 * @param peers               HA peer addresses.
 * @param advisoryLockKey     Postgres advisory-lock name used for leader election.
 * @param replicaJdbcUrl      JDBC URL of the replica. Empty when not configured.
 * @param controlPlaneUrl     control-plane URL. Empty when not configured.
 * @param bootstrapTokenRef   reference to the stored bootstrap token, not the raw value.
 */
public record DeploymentConfig(
        DeploymentMode mode,
        boolean haEnabled,
        List<String> peers,
        String advisoryLockKey,
        String replicaJdbcUrl,
        String controlPlaneUrl,
        String bootstrapTokenRef) {

    /**
     * mode is the only required field. Every other null gets a default, so a JSON file missing a
     * field still loads.
     */
    public DeploymentConfig {
        Objects.requireNonNull(mode, "mode");
        // Immutable copy: later changes to the caller's list don't leak in, and null elements are
        // rejected.
        peers = peers == null ? List.of() : List.copyOf(peers);
        // Falls back to the same lock name as defaults(), so every node derives the same lock key.
        advisoryLockKey = advisoryLockKey == null ? "pulse-cluster-leader" : advisoryLockKey;
        // Empty string, never null, means "not configured", so callers test isEmpty() only.
        replicaJdbcUrl = replicaJdbcUrl == null ? "" : replicaJdbcUrl;
        controlPlaneUrl = controlPlaneUrl == null ? "" : controlPlaneUrl;
        bootstrapTokenRef = bootstrapTokenRef == null ? "" : bootstrapTokenRef;
    }

    /** Sensible first-boot defaults — ALL_LOCAL, no HA, no replica, no control-plane, defaulted lock key. */
    public static DeploymentConfig defaults() {
        return new DeploymentConfig(
                DeploymentMode.ALL_LOCAL,
                false,
                List.of(),
                "pulse-cluster-leader",
                "",
                "",
                "");
    }
}
