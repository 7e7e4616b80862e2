package com.cydato.connect.cdc;

import java.util.List;

/** A change-data-capture engine, polled table by table from a cursor. */
public interface CdcEngine extends AutoCloseable {

    /** The events read in one poll and the cursor to poll from next. */
    record PollResult(List<ChangeEvent> events, CdcCursor newCursor) { }

    void start();

    /**
     * Reads at most {@code chunkSize} changes of {@code table} after {@code cursor}, more only where
     * the cursor could not resume between them (rows that share a timestamp).
     */
    PollResult pollOnce(String table, CdcCursor cursor, int chunkSize);

    @Override
    void close();
}
