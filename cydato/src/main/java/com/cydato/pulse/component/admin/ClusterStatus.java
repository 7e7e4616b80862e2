package com.cydato.pulse.component.admin;

import java.util.List;

/**
 * Cluster-status snapshot.
 *
 * <p>{@code null} strings default to {@code "unknown"} ({@code "-"} for
 * {@code controllerId}); counts and uptime must not be negative.
 *
 * @param version       StreamFlow server build version
 * @param javaVersion   JVM version string
 * @param uptimeMillis  server uptime in milliseconds
 * @param pid           OS process id of the JVM
 * @param cores         number of available processors
 * @param topicCount    number of registered topics
 * @param partitionCount total partitions across all topics
 * @param totalEvents   total event count across all topics
 * @param ioBackend     I/O backend name
 * @param heapUsedBytes current heap used
 * @param heapMaxBytes  max heap (−Xmx)
 * @param brokers       broker membership list
 * @param controllerId  node id of the controller, or {@code "-"} when not set
 */
public record ClusterStatus(
        String version,
        String javaVersion,
        long uptimeMillis,
        long pid,
        int cores,
        int topicCount,
        int partitionCount,
        long totalEvents,
        String ioBackend,
        long heapUsedBytes,
        long heapMaxBytes,
        List<BrokerInfo> brokers,
        String controllerId) {

    /**
     * Null strings become placeholders and brokers becomes an unmodifiable copy, so these
     * accessors never return null.
     */
    public ClusterStatus {
        version       = (version       == null) ? "unknown" : version;
        javaVersion   = (javaVersion   == null) ? "unknown" : javaVersion;
        ioBackend     = (ioBackend     == null) ? "unknown" : ioBackend;
        controllerId  = (controllerId  == null) ? "-"       : controllerId;
        // List.copyOf rejects null broker entries.
        brokers       = (brokers       == null) ? List.of() : List.copyOf(brokers);
        // Only these values are range-checked; pid and the heap figures are accepted as given.
        if (uptimeMillis < 0)   throw new IllegalArgumentException("uptimeMillis must be >= 0, was " + uptimeMillis);
        // At least one core is required, so an all-zero snapshot is rejected.
        if (cores < 1)          throw new IllegalArgumentException("cores must be >= 1, was " + cores);
        if (topicCount < 0)     throw new IllegalArgumentException("topicCount must be >= 0, was " + topicCount);
        if (partitionCount < 0) throw new IllegalArgumentException("partitionCount must be >= 0, was " + partitionCount);
        if (totalEvents < 0)    throw new IllegalArgumentException("totalEvents must be >= 0, was " + totalEvents);
    }

    /**
     * One row of the broker membership table.
     *
     * @param nodeId    node id rendered as a string
     * @param host      broker host
     * @param kafkaPort Kafka protocol port
     * @param controller whether this broker currently holds the controller role
     * @param state     broker state; {@code "UNKNOWN"} when not set
     */
    public record BrokerInfo(
            String nodeId,
            String host,
            int kafkaPort,
            boolean controller,
            String state) {
        public BrokerInfo {
            // nodeId is the only mandatory broker field; a missing host becomes "" and a missing
            // state becomes "UNKNOWN".
            if (nodeId == null || nodeId.isBlank()) throw new IllegalArgumentException("nodeId must not be blank");
            host  = (host  == null) ? ""      : host;
            state = (state == null) ? "UNKNOWN" : state;
        }
    }
}
