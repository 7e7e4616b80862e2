package com.cydato.core.geo;

/** How regions replicate to each other. */
public enum GeoReplicationMode {
    DISABLED,
    ACTIVE_PASSIVE,
    ACTIVE_ACTIVE
}
