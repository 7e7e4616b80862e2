/*
 * Models the four kinds of cluster change a coordinator reports, each an immutable record carrying
 * the affected member and the time the change was observed. Adding a fifth kind means listing it
 * in permits, and exhaustive switches in listeners then stop compiling until they handle it.
 */
package com.cydato.pulse.cluster;

import java.time.Instant;
import java.util.Objects;

/**
 * Vocabulary of cluster-state transitions emitted by {@link ClusterCoordinator}
 * implementations. Sealed so listeners can switch exhaustively without a
 * fall-through default branch.
 */
public sealed interface ClusterEvent permits
        ClusterEvent.MemberJoined,
        ClusterEvent.MemberLeft,
        ClusterEvent.RoleChanged,
        ClusterEvent.EpochAdvanced {

    /** The member whose state changed. */
    ClusterMember member();

    /** When the event was observed. */
    Instant timestamp();

    /** A new member appeared in the cluster view. */
    record MemberJoined(ClusterMember member, Instant timestamp) implements ClusterEvent {
        /**
         * Every record's constructor rejects nulls, so listeners can use member, timestamp and the
         * other fields without checks.
         */
        public MemberJoined {
            Objects.requireNonNull(member, "member");
            Objects.requireNonNull(timestamp, "timestamp");
        }
    }

    /** A member dropped out of the cluster view. */
    record MemberLeft(ClusterMember member, Instant timestamp) implements ClusterEvent {
        public MemberLeft {
            Objects.requireNonNull(member, "member");
            Objects.requireNonNull(timestamp, "timestamp");
        }
    }

    /** A member's role transitioned from {@code previous}. */
    record RoleChanged(ClusterMember member, ClusterRole previous, Instant timestamp) implements ClusterEvent {
        /**
         * The member carries its current role, and previous holds the role it had before; both are
         * required.
         */
        public RoleChanged {
            Objects.requireNonNull(member, "member");
            Objects.requireNonNull(previous, "previous");
            Objects.requireNonNull(timestamp, "timestamp");
        }
    }

    /** The cluster entered a new leadership epoch. */
    record EpochAdvanced(ClusterMember member, long previousEpoch, Instant timestamp) implements ClusterEvent {
        public EpochAdvanced {
            Objects.requireNonNull(member, "member");
            // Zero is allowed, for example for the first advance; only negatives throw, the same
            // rule ClusterMember applies to epoch.
            if (previousEpoch < 0) {
                throw new IllegalArgumentException("previousEpoch must be >= 0, was " + previousEpoch);
            }
            Objects.requireNonNull(timestamp, "timestamp");
        }
    }
}
