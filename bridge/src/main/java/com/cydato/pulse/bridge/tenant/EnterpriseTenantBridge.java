/*
 * Serves the enterprise tenant bridge by handing cluster listing, lookup, scaling, stop and start
 * to a shared ClusterProvisioningService, and HPA reads and updates to a shared K8sHpaClient. Both
 * collaborators sit in static fields, so every instance uses the same pair. attach installs them
 * and detach clears them. Any bridge call made while a field is null first fills it with a
 * Kubernetes-backed default. Installing, clearing and lazy filling all take the class lock, so the
 * defaults are not built twice by racing threads.
 */
package com.cydato.pulse.bridge.tenant;

import com.cydato.common.tenant.ClusterDefinition;
import com.cydato.common.tenant.ClusterProvisioningService;
import com.cydato.core.cluster.provisioning.KubernetesClusterProvisioner;
import com.cydato.pulse.dataplane.tenant.TenantBridge;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnterpriseTenantBridge implements TenantBridge {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseTenantBridge.class);

    /**
     * Shared by all instances and written only inside synchronized static methods; volatile makes
     * a write from attach or detach visible to other threads.
     */
    private static volatile ClusterProvisioningService provisioning;
    private static volatile K8sHpaClient              hpa;

    /**
     * Replaces whatever was installed before, including defaults created lazily. Only the
     * provisioner's simple class name is logged, not the HPA client's settings.
     */
    public static synchronized void attach(ClusterProvisioningService prov, K8sHpaClient hpaClient) {
        provisioning = Objects.requireNonNull(prov, "provisioning");
        hpa          = Objects.requireNonNull(hpaClient, "hpaClient");
        LOG.info("EnterpriseTenantBridge attached (provisioner={}, hpa configured)",
                prov.getClass().getSimpleName());
    }

    // Test-only entry point; same behaviour as attach.
    static synchronized void attachForTests(ClusterProvisioningService prov, K8sHpaClient hpaClient) {
        attach(prov, hpaClient);
    }

    /**
     * Clearing does not switch the bridge off: the next bridge call rebuilds a
     * KubernetesClusterProvisioner and an autodetected HPA client.
     */
    public static synchronized void detach() {
        provisioning = null;
        hpa          = null;
    }

    /**
     * Fills only the fields that are null, so a provisioner installed by attach is kept while a
     * cleared HPA client is autodetected again.
     */
    private static synchronized void ensureBootstrapped() {
        if (provisioning == null) provisioning = new KubernetesClusterProvisioner();
        if (hpa == null)          hpa = K8sHpaClient.autodetect();
    }

    /**
     * Bootstrap and read happen under one lock, so a concurrent detach cannot clear the field
     * between filling it and returning it.
     */
    private static synchronized ClusterProvisioningService currentProvisioning() {
        ensureBootstrapped();
        return provisioning;
    }

    private static synchronized K8sHpaClient currentHpa() {
        ensureBootstrapped();
        return hpa;
    }

    /**
     * Fixed ranking value, name and always-enabled flag; how priority is compared among bridges is
     * left to the TenantBridge caller.
     */
    @Override public int     priority() { return 100; }
    @Override public String  name()     { return "enterprise"; }
    @Override public boolean isEnabled(){ return true; }

    @Override
    public List<ClusterDefinition> listClusters(String tenantId) {
        ensureBootstrapped();
        return currentProvisioning().listClusters(tenantId);
    }

    @Override
    public Optional<ClusterDefinition> getCluster(String clusterId) {
        ensureBootstrapped();
        return currentProvisioning().getCluster(clusterId);
    }

    @Override
    public ClusterDefinition scaleCluster(String clusterId, int newNodeCount) {
        ensureBootstrapped();
        // Zero and negative counts are refused before the provisioner is reached, so 1 is the
        // smallest accepted size; stopCluster is the separate call that halts a cluster.
        if (newNodeCount < 1) {
            throw new IllegalArgumentException(
                    "newNodeCount must be >= 1, got " + newNodeCount);
        }
        return currentProvisioning().scaleCluster(clusterId, newNodeCount);
    }

    @Override
    public ClusterDefinition stopCluster(String clusterId) {
        ensureBootstrapped();
        return currentProvisioning().stopCluster(clusterId);
    }

    @Override
    public ClusterDefinition startCluster(String clusterId) {
        ensureBootstrapped();
        return currentProvisioning().startCluster(clusterId);
    }

    @Override
    public HpaSnapshot getHpa(String namespace, String hpaName) {
        ensureBootstrapped();
        // A missing HPA surfaces as IllegalArgumentException, and auth or transport failures as
        // IllegalStateException, both thrown by the HPA client.
        return currentHpa().get(namespace, hpaName);
    }

    @Override
    public HpaSnapshot updateHpa(String namespace, String hpaName, HpaConfig config) {
        ensureBootstrapped();
        return currentHpa().patch(namespace, hpaName, config);
    }
}
