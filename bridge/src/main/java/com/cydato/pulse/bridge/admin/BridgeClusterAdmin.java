/*
 * Builds a status snapshot of the single embedded node from the installed context: it sums
 * partition counts and retained record counts over every topic in the event log, then adds JVM,
 * process and memory figures and reports one broker that is also the controller.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.core.engine.EventLog;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.component.admin.ClusterAdmin;
import com.cydato.pulse.component.admin.ClusterStatus;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Status of the embedded single-node cluster: this process is its only broker and controller. */
final class BridgeClusterAdmin implements ClusterAdmin {

    /**
     * Used both as the only broker's id and as the controller id, so the two always match.
     */
    private static final String NODE_ID = "embedded-0";

    private final AdminBridgeContextSupplier supplier;

    BridgeClusterAdmin(AdminBridgeContextSupplier supplier) {
        this.supplier = Objects.requireNonNull(supplier, "supplier");
    }

    @Override
    public ClusterStatus clusterStatus() {
        AdminBridgeContext ctx = AdminBridgeContext.require(supplier);
        EventLog log = ctx.eventLog();
        Map<String, Integer> topics = log.getTopicPartitions();
        int partitions = 0;
        long events = 0;
        for (Map.Entry<String, Integer> t : topics.entrySet()) {
            partitions += t.getValue();
            for (int p = 0; p < t.getValue(); p++) {
                long latest = log.getLatestOffset(t.getKey(), p);
                // A negative latest offset counts as an empty partition; otherwise retained
                // records are latest + 1 minus the earliest offset clamped at zero, e.g. earliest
                // 3 and latest 9 give 7.
                if (latest >= 0) events += latest + 1 - Math.max(0, log.getEarliestOffset(t.getKey(), p));
            }
        }
        Runtime rt = Runtime.getRuntime();
        return new ClusterStatus(
                PulseVersion.current(),
                System.getProperty("java.version"),
                Math.max(0, System.currentTimeMillis() - ctx.startedAtMillis()),
                ProcessHandle.current().pid(),
                rt.availableProcessors(),
                topics.size(),
                partitions,
                events,
                log.getClass().getSimpleName() + " (" + ctx.dataDirectory() + ")",
                rt.totalMemory() - rt.freeMemory(),
                rt.maxMemory(),
                List.of(new ClusterStatus.BrokerInfo(NODE_ID, "localhost", 0, true, "RUNNING")),
                NODE_ID);
    }
}
