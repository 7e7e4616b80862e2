package com.cydato.pulse.dataplane.topic;

import java.util.Objects;
import java.util.UUID;

/**
 * One persisted row describing a tenant's logical topic and how Pulse
 * should materialise it on the wire.
 *
 * <p>A mapping is <b>identity</b> for the {@code (orgId, logicalName)}
 * tuple: exactly one physical topic per pair, and two orgs can both have a
 * logical {@code payments} topic without colliding because
 * {@link PulseTopicMapper#physicalTopicName} embeds the org UUID in the
 * physical name.</p>
 *
 * <h3>Why a record</h3>
 * <p>Mapping is a value, and records give us {@code equals}/{@code toString}
 * for free while keeping the seven-field shape explicit. The constructor
 * enforces the same ranges the mapper validates for overrides so an
 * invalid row can never be constructed.</p>
 *
 * @param orgId         the tenant this mapping belongs to (non-null)
 * @param logicalName   the topic name the tenant wrote (non-blank)
 * @param physicalTopic the Kafka topic Pulse actually produces to
 *                      (non-blank, typically
 *                      {@code pulse.<org-uuid>.<logical>})
 * @param partitions    partition count in [1..1000]
 * @param retentionMs   Kafka {@code retention.ms}, in [1h..30d]
 * @param rf            replication factor in [1..7]
 * @param cleanupPolicy Kafka {@code cleanup.policy}
 */
public record PulseTopicMapping(
        UUID orgId,
        String logicalName,
        String physicalTopic,
        int partitions,
        long retentionMs,
        int rf,
        CleanupPolicy cleanupPolicy) {

    /**
     * This runs on every construction, including rows rebuilt by updateOverrides, so no code path
     * can build an out-of-range mapping.
     */
    public PulseTopicMapping {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(logicalName, "logicalName");
        Objects.requireNonNull(physicalTopic, "physicalTopic");
        Objects.requireNonNull(cleanupPolicy, "cleanupPolicy");
        if (logicalName.isBlank()) {
            throw new IllegalArgumentException("logicalName must not be blank");
        }
        // physicalTopic is only checked for blankness, not against the pulse.<org>.<logical>
        // scheme.
        if (physicalTopic.isBlank()) {
            throw new IllegalArgumentException("physicalTopic must not be blank");
        }
        // The range is inclusive, so 1 and 1000 partitions are both valid.
        if (partitions < PulseTopicMapper.MIN_PARTITIONS
                || partitions > PulseTopicMapper.MAX_PARTITIONS) {
            throw new IllegalArgumentException(
                    "partitions out of range [" + PulseTopicMapper.MIN_PARTITIONS
                    + ".." + PulseTopicMapper.MAX_PARTITIONS + "]: " + partitions);
        }
        // The bounds come from PulseTopicMapper, so validateOverrides and this constructor agree.
        // DEFAULT_RETENTION_MS of 86400000 falls inside them.
        if (retentionMs < PulseTopicMapper.MIN_RETENTION_MS
                || retentionMs > PulseTopicMapper.MAX_RETENTION_MS) {
            throw new IllegalArgumentException(
                    "retentionMs out of range [1h..30d]: " + retentionMs);
        }
        // An rf from 1 to 7 inclusive is accepted; resolve uses 1.
        if (rf < PulseTopicMapper.MIN_RF || rf > PulseTopicMapper.MAX_RF) {
            throw new IllegalArgumentException(
                    "rf out of range [" + PulseTopicMapper.MIN_RF
                    + ".." + PulseTopicMapper.MAX_RF + "]: " + rf);
        }
    }
}
