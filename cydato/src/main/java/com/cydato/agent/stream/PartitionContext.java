package com.cydato.agent.stream;

/** The topic partition whose event the current thread is processing; null when none. */
public record PartitionContext(String topic, int partition) {

    private static final ThreadLocal<PartitionContext> CURRENT = new ThreadLocal<>();

    public static void set(String topic, int partition) {
        CURRENT.set(new PartitionContext(topic, partition));
    }

    public static PartitionContext current() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
