package com.cydato.agent.stream.dlq;

import com.cydato.common.event.StreamEvent;

/** Receives events quarantined as too late, with the dead-letter topic they belong to. */
@FunctionalInterface
public interface LateEventSink {

    void route(String dlqTopic, StreamEvent event, String reason);
}
