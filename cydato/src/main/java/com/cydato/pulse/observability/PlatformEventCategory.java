package com.cydato.pulse.observability;

/**
 * Categories of platform-wide events, tagged so consumers can filter:
 * <ul>
 *   <li>{@link #AGENT_PROCESSED}    — per-agent per-second processing samples</li>
 *   <li>{@link #AGENT_LIFECYCLE}    — agent status transitions</li>
 *   <li>{@link #RULE_APPLIED}       — rule fires</li>
 *   <li>{@link #LLM_CALL}           — per-call LLM accounting</li>
 *   <li>{@link #MCP_INVOKED}        — MCP tool dispatches</li>
 *   <li>{@link #TOPIC_ACTIVITY}     — topic activity</li>
 *   <li>{@link #SLEEP_WAKE}         — sleep / wake events</li>
 *   <li>{@link #CLUSTER_CHANGE}     — cluster membership, role and epoch changes</li>
 *   <li>{@link #DIAGNOSIS}          — platform sentinel diagnoses</li>
 *   <li>{@link #AGENT_METACOGNITION} — agent reflection / self-improvement events</li>
 * </ul>
 *
 * <p>The topic name {@link #TOPIC} is the single point of truth for the
 * platform event topic.
 */
public enum PlatformEventCategory {
    /**
     * Constant names go on the wire: BusPlatformEventPublisher uses name() as both the bus key and
     * the JSON category field, so renaming a constant changes what consumers filter on.
     */
    AGENT_PROCESSED,
    AGENT_LIFECYCLE,
    RULE_APPLIED,
    LLM_CALL,
    MCP_INVOKED,
    TOPIC_ACTIVITY,
    SLEEP_WAKE,
    CLUSTER_CHANGE,
    DIAGNOSIS,
    /** Agent reflection / self-improvement events. */
    AGENT_METACOGNITION;

    /**
     * The on-bus topic that carries every {@link PlatformEvent}. Filter by
     * the {@link PlatformEvent#category()} field to read a single feed.
     */
    public static final String TOPIC = "__pulse.platform.events";
}
