package com.cydato.pulse.deployment;

/**
 * How this Pulse instance is deployed.
 */
public enum DeploymentMode {
    /**
     * The mode used by DeploymentConfig.defaults() on first boot.
     */
    ALL_LOCAL,
    HYBRID,
    CLOUD_ONLY
}
