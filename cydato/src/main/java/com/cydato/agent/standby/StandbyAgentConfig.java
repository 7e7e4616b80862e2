package com.cydato.agent.standby;

import java.time.Duration;

/** Settings of standby agent replicas in other regions; a replica count of 0 turns standby off. */
public record StandbyAgentConfig(int replicaCount, Duration heartbeatInterval, Duration failoverTimeout,
                                 StateReplicationMode stateReplicationMode, boolean warmUpOnStandby,
                                 PromotionStrategy promotionStrategy) {

    /** How agent state reaches the replicas. */
    public enum StateReplicationMode { SYNC, ASYNC }

    /** Which replica is promoted on failover. */
    public enum PromotionStrategy { CLOSEST_REGION, LOWEST_LAG, PRIORITY_BASED }

    /** One warm replica, 5 s heartbeats, 30 s failover, async state, closest region first. */
    public static StandbyAgentConfig warmStandby() {
        return new StandbyAgentConfig(1, Duration.ofSeconds(5), Duration.ofSeconds(30),
                StateReplicationMode.ASYNC, true, PromotionStrategy.CLOSEST_REGION);
    }

    public boolean isEnabled() {
        return replicaCount > 0;
    }
}
