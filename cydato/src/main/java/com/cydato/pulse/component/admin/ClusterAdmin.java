package com.cydato.pulse.component.admin;

/**
 * Read-only cluster-status SPI.
 */
public interface ClusterAdmin {

    /** Cluster status snapshot. */
    ClusterStatus clusterStatus();
}
