package com.cydato.common.model;

/**
 * Represents the current execution state of an agent as it processes
 * an incoming event.
 *
 * <p>The happy path runs through the states in declaration order:
 * <pre>
 *   IDLE -> EVENT_RECEIVED -> CONTEXT_LOADING -> REASONING -> TOOL_CALLS
 *   -> DECISION -> ACTION -> IDLE
 * </pre>
 *
 * <p>{@link #ERROR}, {@link #PAUSED} and {@link #STOPPED} are error and control states.
 */
public enum AgentState {

    /** The agent is idle and waiting for the next event. */
    IDLE,

    /** An event has been received. */
    EVENT_RECEIVED,

    /** The agent is loading context. */
    CONTEXT_LOADING,

    /** The agent is reasoning about the event. */
    REASONING,

    /** Tool calls are being executed. */
    TOOL_CALLS,

    /** The agent is deciding the next step. */
    DECISION,

    /** The agent is executing an action. */
    ACTION,

    /** An error occurred during processing. */
    ERROR,

    /** The agent has been paused. */
    PAUSED,

    /** The agent has been stopped. */
    STOPPED
}
