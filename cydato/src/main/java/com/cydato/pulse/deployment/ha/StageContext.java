package com.cydato.pulse.deployment.ha;

import com.cydato.pulse.deployment.DeploymentConfig;
import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.PulseStore;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Context passed to every {@link UpgradeStage}.
 *
 * <p>Scratchpad is a per-context map: stages that generate
 * operator-installed artifacts (e.g. the LB Caddyfile) write
 * them there.
 */
public final class StageContext {

    private final DeploymentConfig desired;
    private final FeatureGate featureGate;
    private final PulseStore pulseStore;
    /**
     * A ConcurrentHashMap, so writes from any thread are visible to later readers. Null keys and
     * values are rejected.
     */
    private final Map<String, String> scratchpad = new ConcurrentHashMap<>();

    public StageContext(DeploymentConfig desired,
                        FeatureGate featureGate,
                        PulseStore pulseStore) {
        // Only desired and featureGate are required. A null pulseStore makes StorageBackendStage
        // block.
        this.desired = Objects.requireNonNull(desired, "desired");
        this.featureGate = Objects.requireNonNull(featureGate, "featureGate");
        this.pulseStore = pulseStore;
    }

    public DeploymentConfig desired() { return desired; }
    public FeatureGate featureGate() { return featureGate; }

    /** May be null. */
    public PulseStore pulseStore() { return pulseStore; }

    /** Per-context scratchpad — stages write generated artifacts here. */
    public Map<String, String> scratchpad() { return scratchpad; }
}
