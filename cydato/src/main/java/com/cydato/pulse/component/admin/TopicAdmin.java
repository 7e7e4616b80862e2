package com.cydato.pulse.component.admin;

import java.util.List;
import java.util.Map;

/**
 * Topic + partition admin SPI.
 */
public interface TopicAdmin {

    /**
     * Every topic visible to the bridge's broker connection.
     *
     * @return descriptor projection
     */
    List<TopicDescription> listTopics();

    /**
     * Creates a topic.
     *
     * @param name              topic name
     * @param partitions        partition count
     * @param replicationFactor replication factor
     * @param configs           per-topic overrides
     */
    void createTopic(String name, int partitions, int replicationFactor, Map<String, String> configs);

    /**
     * Describes one topic in detail.
     *
     * @param name topic to describe
     */
    TopicDescription describeTopic(String name);

    /**
     * Changes {@code name}'s partition count.
     *
     * @param name              topic
     * @param desiredPartitions new partition count
     */
    void updateTopicPartitions(String name, int desiredPartitions);

    /**
     * Deletes a topic.
     *
     * @param name  topic
     * @param force force the deletion
     */
    void deleteTopic(String name, boolean force);
}
