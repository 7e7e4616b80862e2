package com.cydato.pulse.component.admin;

/**
 * Multi-resource facade over StreamFlow's admin surface — one accessor per
 * admin domain.
 *
 * <p>{@link StreamFlowAdminLoader#activate()} picks the
 * highest-{@link #priority()} provider from the classpath; when none is
 * present, {@link NoopStreamFlowAdminBridge} is used.
 */
public interface StreamFlowAdminBridge {

    /** Higher wins under {@link StreamFlowAdminLoader#activate()} dispatch. */
    int priority();

    /** Topic + partition admin surface. */
    TopicAdmin topics();

    /** Consumer-group + offset-reset surface. */
    ConsumerGroupAdmin groups();

    /** Cluster-status source. */
    ClusterAdmin cluster();

    /** StreamFlow namespace surface. */
    NamespaceAdmin namespaces();

    /** One-shot test-message produce. */
    TestProducer producer();

    /** One-shot test-message consume. */
    TestConsumer consumer();
}
