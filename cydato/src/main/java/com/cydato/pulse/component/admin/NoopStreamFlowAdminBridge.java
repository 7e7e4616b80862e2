/*
 * Stands in for a real admin bridge when no provider exists. Each accessor hands back a shared,
 * stateless singleton for its domain, and every method on those singletons throws. Callers can
 * therefore hold the bridge and route through it without null checks, and they fail only when an
 * operation is actually invoked. StreamFlowAdminLoader creates a new instance of this class only
 * when ServiceLoader yields no provider.
 */
package com.cydato.pulse.component.admin;

import java.util.List;
import java.util.Map;

/**
 * No-op SPI used when no {@link StreamFlowAdminBridge} provider
 * is on the classpath.
 *
 * <p><strong>Every operation throws
 * {@link UnsupportedOperationException}</strong> with a stable message
 * explaining that the bridge JAR is missing.
 *
 * <p>{@link #priority()} is 0.
 */
public final class NoopStreamFlowAdminBridge implements StreamFlowAdminBridge {

    /**
     * Package-private, so code in this package can compare a caught exception's message against
     * it. Every refusal from the nested admins carries exactly this text.
     */
    static final String MESSAGE =
        "StreamFlow admin SPI is not available — the optional "
      + "streamflow-pulse-cluster-bridge JAR is not on the classpath. "
      + "Install the bridge JAR to expose topic, consumer-group, cluster "
      + "and namespace administration through Pulse.";

    /**
     * The loader falls back to this class only when no provider exists, so this value is logged
     * but never compared against a real provider's priority.
     */
    @Override public int priority() { return 0; }

    /**
     * Accessors never throw and never return null. The failure is deferred to the first method
     * called on the returned admin, so code that merely wires up the bridge still starts.
     */
    @Override public TopicAdmin         topics()     { return NoopTopicAdmin.INSTANCE; }
    @Override public ConsumerGroupAdmin groups()     { return NoopConsumerGroupAdmin.INSTANCE; }
    @Override public ClusterAdmin       cluster()    { return NoopClusterAdmin.INSTANCE; }
    @Override public NamespaceAdmin     namespaces() { return NoopNamespaceAdmin.INSTANCE; }
    @Override public TestProducer       producer()   { return NoopTestProducer.INSTANCE; }
    @Override public TestConsumer       consumer()   { return NoopTestConsumer.INSTANCE; }

    // ── Per-resource no-op impls — every method throws UnsupportedOperationException ──

    private static final class NoopTopicAdmin implements TopicAdmin {
        /**
         * Eagerly created static singleton; it holds no state, so one instance serves all callers
         * and threads.
         */
        static final NoopTopicAdmin INSTANCE = new NoopTopicAdmin();
        @Override public List<TopicDescription> listTopics() { throw refuse(); }
        @Override public void createTopic(String name, int partitions, int replicationFactor, Map<String, String> configs) { throw refuse(); }
        @Override public TopicDescription describeTopic(String name) { throw refuse(); }
        @Override public void updateTopicPartitions(String name, int newPartitions) { throw refuse(); }
        @Override public void deleteTopic(String name, boolean force) { throw refuse(); }
    }

    private static final class NoopConsumerGroupAdmin implements ConsumerGroupAdmin {
        static final NoopConsumerGroupAdmin INSTANCE = new NoopConsumerGroupAdmin();
        @Override public List<String> listConsumerGroups() { throw refuse(); }
        @Override public ConsumerGroupDescription describeConsumerGroup(String g, String t) { throw refuse(); }
        @Override public ConsumerGroupDescription resetOffsets(String g, String t, boolean toLatest) { throw refuse(); }
        @Override public void resetOffsetForPartition(String g, String t, int p, long o) { throw refuse(); }
    }

    private static final class NoopClusterAdmin implements ClusterAdmin {
        static final NoopClusterAdmin INSTANCE = new NoopClusterAdmin();
        @Override public ClusterStatus clusterStatus() { throw refuse(); }
    }

    private static final class NoopNamespaceAdmin implements NamespaceAdmin {
        static final NoopNamespaceAdmin INSTANCE = new NoopNamespaceAdmin();
        @Override public List<NamespaceDescription> listNamespaces() { throw refuse(); }
        @Override public void createNamespace(String name, Map<String, String> labels, Map<String, Long> quotas) { throw refuse(); }
        @Override public NamespaceDescription describeNamespace(String name) { throw refuse(); }
        @Override public void suspendNamespace(String name) { throw refuse(); }
        @Override public void activateNamespace(String name) { throw refuse(); }
        @Override public void deleteNamespace(String name) { throw refuse(); }
    }

    private static final class NoopTestProducer implements TestProducer {
        static final NoopTestProducer INSTANCE = new NoopTestProducer();
        /**
         * The payload array is never read or cloned, so the caller's bytes stay untouched.
         */
        @Override public ProducedRecordMetadata produce(String topic, String key, byte[] payload, Map<String, String> headers) { throw refuse(); }
    }

    private static final class NoopTestConsumer implements TestConsumer {
        static final NoopTestConsumer INSTANCE = new NoopTestConsumer();
        @Override public List<ConsumedRecord> consume(String topic, ConsumerOptions options) { throw refuse(); }
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw refuse(). The
     * compiler then accepts methods with non-void return types without a dummy return. Each call
     * builds a fresh exception, so its stack trace points at the method actually invoked.
     */
    private static UnsupportedOperationException refuse() {
        return new UnsupportedOperationException(MESSAGE);
    }
}
