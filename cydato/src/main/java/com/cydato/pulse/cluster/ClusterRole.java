/*
 * Lists the four roles a member can hold, as carried in ClusterMember.role and
 * RoleChanged.previous.
 */
package com.cydato.pulse.cluster;

/**
 * Role a Pulse instance holds in the cluster.
 */
public enum ClusterRole {
    LEADER,
    FOLLOWER,
    OBSERVER,
    UNAVAILABLE
}
