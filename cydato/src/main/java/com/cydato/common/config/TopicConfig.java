package com.cydato.common.config;

import com.cydato.common.util.Preconditions;

/**
 * Configuration for a StreamFlow topic.
 *
 * <p>Defines the topic's name, partition count, replication factor,
 * and optional retention policy.</p>
 *
 * @param name              topic name (must not be blank)
 * @param partitions        number of partitions (must be > 0)
 * @param replicationFactor number of replicas per partition (must be > 0)
 * @param retentionPolicy   optional log retention configuration (null = unlimited)
 */
public record TopicConfig(
        String name,
        int partitions,
        int replicationFactor,
        RetentionPolicy retentionPolicy
) {
    /**
     * These checks run before any field is assigned, so an invalid name, partition count or
     * replication factor never produces an instance.
     */
    public TopicConfig {
        Preconditions.requireNonBlank(name, "name");
        Preconditions.requirePositive(partitions, "partitions");
        Preconditions.requirePositive(replicationFactor, "replicationFactor");
        if (retentionPolicy == null) {
            // Null is replaced with unlimited retention, so retentionPolicy() never returns null.
            retentionPolicy = RetentionPolicy.unlimited();
        }
    }

    public TopicConfig(String name, int partitions, int replicationFactor) {
        this(name, partitions, replicationFactor, RetentionPolicy.unlimited());
    }

    /**
     * Creates a topic config with unlimited retention.
     */
    public static TopicConfig of(String name, int partitions, int replicationFactor) {
        return new TopicConfig(name, partitions, replicationFactor);
    }

    /**
     * Creates a topic config with a retention policy.
     */
    public static TopicConfig of(String name, int partitions, int replicationFactor, RetentionPolicy retention) {
        return new TopicConfig(name, partitions, replicationFactor, retention);
    }

    /**
     * Creates a default topic config.
     */
    public static TopicConfig withDefaults(String name) {
        // The defaults are 8 partitions and a replication factor of 3, both of which pass the
        // positivity checks above.
        return new TopicConfig(name, 8, 3);
    }
}
