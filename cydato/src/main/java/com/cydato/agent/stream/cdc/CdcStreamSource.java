package com.cydato.agent.stream.cdc;

import java.util.function.Consumer;

/** A running change-data-capture subscription that hands each row change to a handler. */
public interface CdcStreamSource extends AutoCloseable {

    /** Starts delivering changes to the handler. */
    void subscribe(Consumer<CdcStreamRecord> handler);

    boolean isRunning();

    long deliveredCount();

    String subscriptionId();

    /** Which engine serves the subscription (e.g. embedded, remote). */
    String modeLabel();

    @Override
    void close();
}
