package com.cydato.pulse.bridge.admin;

import com.cydato.common.namespace.NamespaceRegistry;
import com.cydato.core.engine.EventLog;
import com.cydato.core.engine.ShardRouter;
import com.cydato.core.partition.ConsumerGroupManager;
import com.cydato.core.partition.PartitionManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live engine objects the admin surfaces work on. The embedded engine installs one when it has
 * started and resets it on close; until then every admin call fails with
 * {@link IllegalStateException}.
 */
public final class AdminBridgeContext {

    private static volatile AdminBridgeContext current;

    private final EventLog eventLog;
    private final ShardRouter router;
    private final ConsumerGroupManager consumerGroups;
    private final NamespaceRegistry namespaces;
    private final String dataDirectory;
    private final int activeGeneration;
    private final long startedAtMillis = System.currentTimeMillis();
    /** Per-topic config overrides given at creation. */
    private final Map<String, Map<String, String>> topicConfigs = new ConcurrentHashMap<>();

    private AdminBridgeContext(EventLog eventLog, ShardRouter router, ConsumerGroupManager consumerGroups,
                               NamespaceRegistry namespaces,
                               String dataDirectory, int activeGeneration) {
        this.eventLog = Objects.requireNonNull(eventLog, "eventLog");
        this.router = Objects.requireNonNull(router, "router");
        this.consumerGroups = Objects.requireNonNull(consumerGroups, "consumerGroups");
        this.namespaces = Objects.requireNonNull(namespaces, "namespaces");
        this.dataDirectory = dataDirectory;
        this.activeGeneration = activeGeneration;
    }

    /**
     * Installs the context; replaces any earlier one.
     *
     * @param transactionManager transaction coordinator, or {@code null} when transactions are off
     */
    public static void install(EventLog eventLog, ShardRouter router, ConsumerGroupManager consumerGroups,
                               PartitionManager partitionManager, Object transactionManager,
                               NamespaceRegistry namespaces, String dataDirectory, int activeGeneration) {
        current = new AdminBridgeContext(eventLog, router, consumerGroups, namespaces,
                dataDirectory, activeGeneration);
    }

    public static void reset() {
        current = null;
    }

    /** The running engine, or {@code null} while none is installed. */
    public static com.cydato.core.engine.ShardedEventEngine runningEngine() {
        AdminBridgeContext c = current;
        return c == null ? null : c.router.engine();
    }

    /** The running engine's consumer groups, or {@code null} while none is installed. */
    public static ConsumerGroupManager runningConsumerGroups() {
        AdminBridgeContext c = current;
        return c == null ? null : c.consumerGroups;
    }

    /** The installed context, or {@code null}. */
    static AdminBridgeContext current() {
        return current;
    }

    /** The supplier's context; throws when the engine is not running. */
    static AdminBridgeContext require(AdminBridgeContextSupplier supplier) {
        AdminBridgeContext ctx = supplier.get();
        if (ctx == null) {
            throw new IllegalStateException("StreamFlow engine is not running — admin operations are unavailable");
        }
        return ctx;
    }

    EventLog eventLog() { return eventLog; }

    ShardRouter router() { return router; }

    ConsumerGroupManager consumerGroups() { return consumerGroups; }

    NamespaceRegistry namespaces() { return namespaces; }

    String dataDirectory() { return dataDirectory; }

    int activeGeneration() { return activeGeneration; }

    long startedAtMillis() { return startedAtMillis; }

    Map<String, Map<String, String>> topicConfigs() { return topicConfigs; }
}
