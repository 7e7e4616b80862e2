package com.cydato.pulse.dataplane.topic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Provisioning hook for {@link PulseTopicMapper}.
 *
 * <p>Lets the resolver ask the underlying Kafka/Redpanda cluster to
 * create the physical topic idempotently as part of the resolve step.
 *
 * <h3>Why optional</h3>
 *
 * <p>Deployments without an admin client pointed at the brokers can use
 * the default implementation, {@link #NOOP}, which makes every
 * {@link #ensureTopic} a no-op.
 *
 * <h3>Contract</h3>
 *
 * <ul>
 *   <li>{@link #ensureTopic} is idempotent: returning
 *       {@link Outcome#CREATED} once and
 *       {@link Outcome#EXISTED} thereafter for the same
 *       spec is normal.</li>
 *   <li>{@link #ensureTopic} only creates. Growing partitions is done
 *       separately through {@link #increasePartitions} (see
 *       {@link PulseTopicMapper#updateOverrides}).</li>
 *   <li>A failed create should not throw. Return
 *       {@link Outcome#FAILED} with a reason string instead.</li>
 * </ul>
 */
public interface PhysicalTopicAdmin {

    /** Outcome of an {@link #ensureTopic} call. */
    enum Outcome {
        /** Physical topic did not exist; brokers accepted the create. */
        CREATED,
        /** Physical topic already existed; idempotent no-op. */
        EXISTED,
        /** Admin reports provisioning is disabled for this deployment. */
        UNSUPPORTED,
        /** Provisioning attempted but failed; {@code detail} has the reason. */
        FAILED
    }

    /**
     * Result of {@link #ensureTopic}. {@code detail} is empty for
     * success outcomes and a short human-readable reason for
     * {@link Outcome#FAILED}.
     */
    record TopicProvisionResult(String topic, Outcome outcome, String detail) {
        /**
         * This compact constructor also runs for the factories, so every result carries a topic,
         * an outcome and a non-null detail.
         */
        public TopicProvisionResult {
            Objects.requireNonNull(topic, "topic");
            Objects.requireNonNull(outcome, "outcome");
            // A null detail becomes empty so callers can log it without a null check.
            detail = detail == null ? "" : detail;
        }

        public static TopicProvisionResult created(String topic) {
            return new TopicProvisionResult(topic, Outcome.CREATED, "");
        }

        public static TopicProvisionResult existed(String topic) {
            return new TopicProvisionResult(topic, Outcome.EXISTED, "");
        }

        public static TopicProvisionResult unsupported(String topic) {
            return new TopicProvisionResult(topic, Outcome.UNSUPPORTED, "");
        }

        public static TopicProvisionResult failed(String topic, String detail) {
            return new TopicProvisionResult(topic, Outcome.FAILED, detail);
        }

        /** Is this a success outcome (CREATED or EXISTED)? */
        public boolean ok() {
            // UNSUPPORTED is not a success, so results from NOOP never report ok.
            return outcome == Outcome.CREATED || outcome == Outcome.EXISTED;
        }
    }

    /**
     * Desired shape of a physical topic. Derived from a mapping but
     * kept separate so implementations cannot mutate the mapping
     * itself, and to make the broker config directives
     * ({@link #brokerConfigs()}) reviewable in one place.
     */
    record TopicSpec(
            String name,
            int partitions,
            int rf,
            long retentionMs,
            boolean compact) {

        public TopicSpec {
            Objects.requireNonNull(name, "name");
            // Only name, partitions and rf are checked. retentionMs may be zero or negative, and
            // brokerConfigs handles that case.
            if (name.isBlank()) {
                throw new IllegalArgumentException("topic name must not be blank");
            }
            // These checks apply even when a spec is built directly rather than through from.
            if (partitions < 1) {
                throw new IllegalArgumentException(
                        "partitions must be >= 1, got " + partitions);
            }
            if (rf < 1) {
                throw new IllegalArgumentException("rf must be >= 1, got " + rf);
            }
        }

        /** Convenience factory from a mapping. */
        public static TopicSpec from(PulseTopicMapping mapping) {
            Objects.requireNonNull(mapping, "mapping");
            // Values are copied as they are; the mapping constructor has already enforced its
            // ranges.
            return new TopicSpec(
                    mapping.physicalTopic(),
                    mapping.partitions(),
                    mapping.rf(),
                    mapping.retentionMs(),
                    mapping.cleanupPolicy() == CleanupPolicy.COMPACT);
        }

        /** Broker-side config directives the creator should apply. */
        public Map<String, String> brokerConfigs() {
            // LinkedHashMap keeps cleanup.policy first in iteration order.
            var out = new LinkedHashMap<String, String>();
            out.put("cleanup.policy", compact ? "compact" : "delete");
            // A non-positive retention leaves out retention.ms, so the broker's own default
            // applies. Example: compact with 3600000 gives {cleanup.policy=compact,
            // retention.ms=3600000}.
            if (retentionMs > 0) {
                out.put("retention.ms", Long.toString(retentionMs));
            }
            // Partitions and rf are not included; they are spec fields, not topic configs.
            return out;
        }
    }

    /** Is the admin usable? {@link #NOOP} always answers {@code false}. */
    boolean isActive();

    /**
     * Ensure the physical topic described by {@code spec} exists on
     * the broker. Must be safe to call repeatedly.
     */
    TopicProvisionResult ensureTopic(TopicSpec spec);

    /**
     * List all physical topic names this admin can see on the cluster.
     * Implementations that cannot enumerate may return an empty list.
     */
    List<String> listTopics();

    /**
     * Describe a physical topic's current shape on the cluster.
     * Returns {@link Optional#empty()} when the topic does not exist
     * (or when the admin cannot describe it).
     */
    Optional<TopicDescription> describeTopic(String physicalTopic);

    /**
     * Increase the broker partition count for an existing topic to
     * {@code newPartitionCount}. Idempotent: if the topic already
     * has that many partitions (or more, because a race), implementations
     * should return {@code false} rather than throwing. Never shrinks —
     * Kafka does not support partition shrink.
     *
     * @return {@code true} when a grow was issued; {@code false} if the
     *         topic was already at least that big or the admin is NOOP
     */
    boolean increasePartitions(String physicalTopic, int newPartitionCount);

    /**
     * Broker-level description of a physical topic — the subset we
     * need to diff against a {@link PulseTopicMapping}.
     */
    record TopicDescription(String name, int partitions, int rf) {
        public TopicDescription {
            // Only the name is checked; partitions and rf are passed through unvalidated.
            Objects.requireNonNull(name, "name");
        }
    }

    /**
     * Default implementation — every call is a no-op; {@link #ensureTopic}
     * returns {@link TopicProvisionResult#unsupported}. Wire this into
     * {@link PulseTopicMapper} when there is no admin client in the
     * deployment so library code can always call
     * {@code pta.ensureTopic(spec)} without a null check.
     */
    PhysicalTopicAdmin NOOP = new PhysicalTopicAdmin() {
        // Because this is inactive, PulseTopicMapper returns before calling ensureTopic or
        // increasePartitions on it.
        @Override public boolean isActive() { return false; }
        @Override public TopicProvisionResult ensureTopic(TopicSpec spec) {
            return TopicProvisionResult.unsupported(spec.name());
        }
        @Override public List<String> listTopics() { return List.of(); }
        @Override public Optional<TopicDescription> describeTopic(String physicalTopic) {
            return Optional.empty();
        }
        @Override public boolean increasePartitions(String physicalTopic, int newPartitionCount) {
            // Returning false matches the documented NOOP case, so callers log no grow.
            return false;
        }
    };
}
