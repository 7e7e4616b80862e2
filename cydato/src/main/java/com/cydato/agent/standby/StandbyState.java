package com.cydato.agent.standby;

/** Life cycle of a standby replica: INITIALIZING → STANDBY → FENCING → PROMOTING → ACTIVE → DEMOTED. */
public enum StandbyState {
    INITIALIZING,
    STANDBY,
    FENCING,
    PROMOTING,
    ACTIVE,
    DEMOTED,
    FAILED
}
