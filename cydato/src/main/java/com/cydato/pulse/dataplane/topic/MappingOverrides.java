package com.cydato.pulse.dataplane.topic;

import java.util.Objects;

/**
 * Partial update of a mapping — any {@code null} field is left unchanged.
 * Drives {@link PulseTopicMapper#updateOverrides}.
 */
public record MappingOverrides(
        Integer partitions,
        Long retentionMs,
        Integer rf,
        CleanupPolicy cleanupPolicy) {

    /** No-op overrides. */
    public static MappingOverrides empty() {
        // All fields are null here. updateOverrides still rewrites the row with its current values
        // and calls provisioning again.
        return new MappingOverrides(null, null, null, null);
    }

    /** Convenience factory for the common "just bump partitions" case. */
    public static MappingOverrides partitions(int partitions) {
        return new MappingOverrides(partitions, null, null, null);
    }

    public static MappingOverrides retention(long retentionMs) {
        return new MappingOverrides(null, retentionMs, null, null);
    }

    public static MappingOverrides replicationFactor(int rf) {
        return new MappingOverrides(null, null, rf, null);
    }

    public static MappingOverrides cleanupPolicy(CleanupPolicy policy) {
        // Null is rejected because a null policy means "leave unchanged", which would make this
        // factory a silent no-op.
        return new MappingOverrides(null, null, null, Objects.requireNonNull(policy));
    }
}
