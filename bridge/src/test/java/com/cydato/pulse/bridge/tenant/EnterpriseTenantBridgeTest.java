/*
 * Drives the tenant bridge against a local Kubernetes API server that holds one
 * HorizontalPodAutoscaler document and is configured with a token. A static hook attaches a
 * cluster provisioner and an HPA client to the bridge, and tearDown detaches them. Reading,
 * updating, cluster scaling and a token mismatch are checked in order in one test.
 */
package com.cydato.pulse.bridge.tenant;

import com.cydato.common.tenant.ClusterDefinition;
import com.cydato.core.cluster.provisioning.KubernetesClusterProvisioner;
import com.cydato.pulse.dataplane.tenant.TenantBridge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EnterpriseTenantBridgeTest {

    /**
     * The bridge's snapshot reads currentReplicas 2 from status and the CPU target 80 from the
     * spec metrics; maxReplicas starts at 3.
     */
    private static final String HPA = """
            {"metadata":{"namespace":"tenant-a","name":"sf"},
             "spec":{"scaleTargetRef":{"kind":"StatefulSet","name":"sf-broker"},"minReplicas":1,"maxReplicas":3,
                     "metrics":[{"type":"Resource","resource":{"name":"cpu","target":{"type":"Utilization","averageUtilization":80}}}]},
             "status":{"currentReplicas":2,"desiredReplicas":2,
                     "currentMetrics":[{"type":"Resource","resource":{"name":"cpu","current":{"averageUtilization":55}}}]}}""";

    @AfterEach
    void tearDown() {
        EnterpriseTenantBridge.detach();
    }

    @Test
    void scalesThroughTheHpaClient() throws Exception {
        try (FakeKubernetesApiServer k8s = new FakeKubernetesApiServer("sa-token")) {
            k8s.put("tenant-a", "sf", HPA);
            KubernetesClusterProvisioner provisioner = new KubernetesClusterProvisioner();
            ClusterDefinition cluster = provisioner.provisionCluster(ClusterDefinition.createDedicated(
                    "tenant-a", "main", 2, ClusterDefinition.MachineType.SMALL, "eu", "tenant-a"));
            EnterpriseTenantBridge.attachForTests(provisioner, new K8sHpaClient(k8s.url(), "sa-token"));
            EnterpriseTenantBridge bridge = new EnterpriseTenantBridge();

            TenantBridge.HpaSnapshot before = bridge.getHpa("tenant-a", "sf");
            assertEquals(2, before.currentReplicas());
            assertEquals(80, before.targetCpuUtilization());

            // The new config has a first value of 2, a maximum of 10 and a CPU target of 60. Both
            // the returned snapshot and the document stored on the server must then show
            // maxReplicas 10.
            TenantBridge.HpaSnapshot after = bridge.updateHpa("tenant-a", "sf", new TenantBridge.HpaConfig(2, 10, 60));
            assertEquals(10, after.maxReplicas());
            assertEquals(60, after.targetCpuUtilization());
            assertEquals(10, k8s.get("tenant-a", "sf").path("spec").path("maxReplicas").asInt());
            assertThrows(IllegalArgumentException.class, () -> bridge.getHpa("tenant-a", "missing"));

            assertEquals(5, bridge.scaleCluster(cluster.id(), 5).nodeCount());
            assertThrows(IllegalArgumentException.class, () -> bridge.scaleCluster(cluster.id(), 0));

            // With a client whose token the server does not accept, reads fail with
            // IllegalStateException rather than returning a snapshot.
            EnterpriseTenantBridge.attachForTests(provisioner, new K8sHpaClient(k8s.url(), "wrong"));
            assertThrows(IllegalStateException.class, () -> bridge.getHpa("tenant-a", "sf"));
        }
    }
}
