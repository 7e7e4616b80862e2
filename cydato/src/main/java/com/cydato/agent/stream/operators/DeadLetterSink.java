package com.cydato.agent.stream.operators;

/** Receives events a publishing operator finally gave up on. */
@FunctionalInterface
public interface DeadLetterSink {

    /** Discards dead letters. */
    DeadLetterSink NONE = deadLetter -> { };

    void deadLetter(DeadLetter deadLetter);

    /** A failed publish: the stage, its target platform and tool, the event key and payload, and why. */
    record DeadLetter(String stage, String platform, String tool, String key, String payload,
                      String status, String error, long timestamp) {}
}
