/*
 * Exposes six admin surfaces through one StreamFlowAdminBridge. The constructor builds each bridge
 * admin once from a single AdminBridgeContextSupplier, and each accessor returns that same
 * instance, so all callers share it. The no-argument constructor binds the global supplier. The
 * package-private constructor lets code in this package pass a different supplier.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.pulse.component.admin.ClusterAdmin;
import com.cydato.pulse.component.admin.ConsumerGroupAdmin;
import com.cydato.pulse.component.admin.NamespaceAdmin;
import com.cydato.pulse.component.admin.StreamFlowAdminBridge;
import com.cydato.pulse.component.admin.TestConsumer;
import com.cydato.pulse.component.admin.TestProducer;
import com.cydato.pulse.component.admin.TopicAdmin;

/**
 * {@link StreamFlowAdminBridge} impl that wires each admin
 * surface (topics, consumer groups, cluster, namespaces,
 * test producer, test consumer) to a bridge implementation
 * backed by an {@link AdminBridgeContextSupplier}.
 */
public final class EnterpriseStreamFlowAdminBridge
        implements StreamFlowAdminBridge {

    /**
     * Each field is assigned once in the constructor and never replaced, so repeated accessor
     * calls return the same object.
     */
    private final TopicAdmin         topics;
    private final ConsumerGroupAdmin groups;
    private final ClusterAdmin       cluster;
    private final NamespaceAdmin     namespaces;
    private final TestProducer       producer;
    private final TestConsumer       consumer;

    /** Uses the global context supplier. */
    public EnterpriseStreamFlowAdminBridge() {
        this(AdminBridgeContextSupplier.GLOBAL);
    }

    /** Binds every admin surface to the given supplier. */
    EnterpriseStreamFlowAdminBridge(AdminBridgeContextSupplier supplier) {
        // All six admins receive the same supplier instance, so they draw their context from one
        // source.
        this.topics     = new BridgeTopicAdmin(supplier);
        this.groups     = new BridgeConsumerGroupAdmin(supplier);
        this.cluster    = new BridgeClusterAdmin(supplier);
        this.namespaces = new BridgeNamespaceAdmin(supplier);
        this.producer   = new BridgeTestProducer(supplier);
        this.consumer   = new BridgeTestConsumer(supplier);
    }

    /**
     * Returns the constant 100 on every call, whichever supplier the instance was built with.
     */
    @Override
    public int priority() { return 100; }

    @Override
    public TopicAdmin topics() { return topics; }

    @Override
    public ConsumerGroupAdmin groups() { return groups; }

    @Override
    public ClusterAdmin cluster() { return cluster; }

    @Override
    public NamespaceAdmin namespaces() { return namespaces; }

    @Override
    public TestProducer producer() { return producer; }

    @Override
    public TestConsumer consumer() { return consumer; }
}
