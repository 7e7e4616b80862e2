/*
 * Holds a cluster node's settings in final fields, built through a fluent Builder: node id,
 * address, region, a JDBC DataSource, a lock name and two heartbeat durations. The Builder starts
 * region, lock name and both durations with defaults. build() checks every field before passing
 * the Builder to the private constructor, so a built instance never has null fields, a blank node
 * id or lock name, or a zero or negative duration.
 */
package com.cydato.pulse.bridge.cluster;

import java.time.Duration;
import java.util.Objects;

import javax.sql.DataSource;

public final class EnterpriseClusterConfig {

    private final String nodeId;
    private final String address;
    private final String regionId;
    private final DataSource dataSource;
    private final String lockName;
    private final Duration leaseHeartbeat;
    private final Duration peerHeartbeatTimeout;

    /**
     * Only reached from build(), after validation; values are copied, so changing or reusing the
     * Builder afterwards does not affect this instance.
     */
    private EnterpriseClusterConfig(Builder builder) {
        this.nodeId = builder.nodeId;
        this.address = builder.address;
        this.regionId = builder.regionId;
        this.dataSource = builder.dataSource;
        this.lockName = builder.lockName;
        this.leaseHeartbeat = builder.leaseHeartbeat;
        this.peerHeartbeatTimeout = builder.peerHeartbeatTimeout;
    }

    public String nodeId() {
        return nodeId;
    }

    public String address() {
        return address;
    }

    public String regionId() {
        return regionId;
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public String lockName() {
        return lockName;
    }

    public Duration leaseHeartbeat() {
        return leaseHeartbeat;
    }

    public Duration peerHeartbeatTimeout() {
        return peerHeartbeatTimeout;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters accept any value, null included; every check is deferred to build().
     */
    public static final class Builder {
        private String nodeId;
        private String address;
        /**
         * Defaults for the optional fields; nodeId, address and dataSource start null, so build()
         * throws unless they are set.
         */
        private String regionId = "default";
        private DataSource dataSource;
        private String lockName = "pulse-cluster-leader";
        private Duration leaseHeartbeat = Duration.ofSeconds(5);
        private Duration peerHeartbeatTimeout = Duration.ofSeconds(30);

        public Builder nodeId(String value) {
            this.nodeId = value;
            return this;
        }

        public Builder address(String value) {
            this.address = value;
            return this;
        }

        public Builder regionId(String value) {
            this.regionId = value;
            return this;
        }

        public Builder dataSource(DataSource value) {
            this.dataSource = value;
            return this;
        }

        public Builder lockName(String value) {
            this.lockName = value;
            return this;
        }

        public Builder leaseHeartbeat(Duration value) {
            this.leaseHeartbeat = value;
            return this;
        }

        public Builder peerHeartbeatTimeout(Duration value) {
            this.peerHeartbeatTimeout = value;
            return this;
        }

        public EnterpriseClusterConfig build() {
            Objects.requireNonNull(nodeId, "nodeId");
            // Runs after the null check because isBlank on null would throw; whitespace-only ids
            // such as "  " are rejected, while address is only null-checked and may be blank.
            if (nodeId.isBlank()) {
                throw new IllegalArgumentException("nodeId must not be blank");
            }
            Objects.requireNonNull(address, "address");
            Objects.requireNonNull(regionId, "regionId");
            Objects.requireNonNull(dataSource, "dataSource");
            Objects.requireNonNull(lockName, "lockName");
            if (lockName.isBlank()) {
                throw new IllegalArgumentException("lockName must not be blank");
            }
            Objects.requireNonNull(leaseHeartbeat, "leaseHeartbeat");
            // Duration.ZERO and any negative value are rejected, while Duration.ofMillis(1)
            // passes; peerHeartbeatTimeout is held to the same rule below.
            if (leaseHeartbeat.isNegative() || leaseHeartbeat.isZero()) {
                throw new IllegalArgumentException(
                        "leaseHeartbeat must be > 0, was " + leaseHeartbeat);
            }
            Objects.requireNonNull(peerHeartbeatTimeout, "peerHeartbeatTimeout");
            if (peerHeartbeatTimeout.isNegative() || peerHeartbeatTimeout.isZero()) {
                throw new IllegalArgumentException(
                        "peerHeartbeatTimeout must be > 0, was " + peerHeartbeatTimeout);
            }
            // The Builder itself is handed over, and the constructor copies each field from it.
            return new EnterpriseClusterConfig(this);
        }
    }
}
