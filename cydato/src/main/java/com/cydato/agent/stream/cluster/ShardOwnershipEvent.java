package com.cydato.agent.stream.cluster;

import java.util.Set;

/** The partitions of a topic this node owns changed from {@code previous} to {@code current}. */
public record ShardOwnershipEvent(String topic, Set<Integer> previous, Set<Integer> current, long epoch) {}
