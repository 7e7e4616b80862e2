/*
 * Drives EnterpriseStreamFlowAdminBridge against an embedded engine in a temporary directory. It
 * covers topics, producing and consuming, consumer group lag and offset resets, partition growth,
 * deletion, namespaces and cluster status. The admin bridge is built with no engine reference and
 * acts on the engine started afterwards. Once that engine is closed, its calls throw
 * IllegalStateException.
 */
package com.cydato.pulse.bridge.admin;

import com.cydato.pulse.bridge.dataplane.EmbeddedStreamFlowEngine;
import com.cydato.pulse.bridge.dataplane.EnterpriseDataPlaneConfig;
import com.cydato.pulse.component.admin.ConsumedRecord;
import com.cydato.pulse.component.admin.ConsumerOptions;
import com.cydato.pulse.component.admin.StreamFlowAdminBridge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EnterpriseStreamFlowAdminBridgeTest {

    @TempDir
    Path dir;

    @Test
    void administersTopicsGroupsAndNamespacesOfTheRunningEngine() {
        StreamFlowAdminBridge admin = new EnterpriseStreamFlowAdminBridge();
        EmbeddedStreamFlowEngine engine = new EmbeddedStreamFlowEngine(EnterpriseDataPlaneConfig.builder()
                .mode(EnterpriseDataPlaneConfig.Mode.EMBEDDED).embeddedDataDir(dir).minimumHeapBytes(0).build());
        engine.start();
        try {
            admin.topics().createTopic("orders", 2, 1, Map.of("retention.ms", "1000"));
            // Creating a topic whose name already exists throws IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> admin.topics().createTopic("orders", 2, 1, Map.of()));
            admin.producer().produce("orders", "k", "v1".getBytes(), Map.of("h", "1"));
            admin.producer().produce("orders", "k", "v2".getBytes(), Map.of());

            List<ConsumedRecord> read = admin.consumer().consume("orders",
                    ConsumerOptions.builder().maxMessages(5).timeoutMillis(50).build());
            assertEquals(List.of("v1", "v2"), read.stream().map(r -> new String(r.payload())).toList());
            assertEquals("1", read.get(0).headers().get("h"));
            assertEquals(2, admin.topics().describeTopic("orders").totalMessages());
            assertEquals("1000", admin.topics().describeTopic("orders").configs().get("retention.ms"));

            // Group "g" has consumed nothing yet, so its lag equals both messages, 2.
            assertEquals(2, admin.groups().describeConsumerGroup("g", "orders").totalLag());
            // Resetting with true leaves a lag of 0, as the assertion shows.
            assertEquals(0, admin.groups().resetOffsets("g", "orders", true).totalLag());
            int p = read.get(0).partition();
            // Setting offset 1 on the partition that holds both records leaves one unread, so the
            // lag becomes 1.
            admin.groups().resetOffsetForPartition("g", "orders", p, 1);
            assertEquals(1, admin.groups().describeConsumerGroup("g", "orders").totalLag());
            assertEquals(List.of("g"), admin.groups().listConsumerGroups());

            admin.topics().updateTopicPartitions("orders", 4);
            assertEquals(4, admin.topics().describeTopic("orders").partitions());
            // Deleting with false throws IllegalStateException. Deleting with true removes the
            // topic and leaves the list empty.
            assertThrows(IllegalStateException.class, () -> admin.topics().deleteTopic("orders", false));
            admin.topics().deleteTopic("orders", true);
            assertEquals(List.of(), admin.topics().listTopics());

            admin.namespaces().createNamespace("fraud", Map.of("team", "risk"), Map.of("maxAgents", 5L));
            admin.namespaces().suspendNamespace("fraud");
            assertEquals("SUSPENDED", admin.namespaces().describeNamespace("fraud").status());
            admin.namespaces().deleteNamespace("fraud");
            // After "fraud" is deleted, only the "default" namespace remains.
            assertEquals(List.of("default"), admin.namespaces().listNamespaces().stream()
                    .map(n -> n.name()).toList());

            assertEquals(0, admin.cluster().clusterStatus().topicCount());
        } finally {
            engine.close();
        }
        // The engine is closed, so admin calls now throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> admin.topics().listTopics());
    }
}
