package com.cydato.agent.stream.state;

import java.util.Iterator;
import java.util.Map;

/**
 * Keyed state of a streaming agent (window contents, join tables, operator state), with
 * checkpoints. Implementations may keep a hot tier in memory and a cold tier on disk.
 */
public interface StateBackend extends AutoCloseable {

    /** The value, or null when absent. */
    Object get(String key);

    void put(String key, Object value);

    void delete(String key);

    boolean containsKey(String key);

    /** Entries with {@code start <= key < end} in key order; a null bound is open. */
    ScanIterator scan(String start, String end);

    /** All entries in key order. */
    ScanIterator iterator();

    /** Makes the current state durable as checkpoint {@code snapshotId}. */
    void markCheckpoint(long snapshotId);

    /** Id of the last completed checkpoint, -1 if none. */
    long lastCheckpointId();

    void flush();

    long hotSize();

    long hotSizeBytes();

    long coldSize();

    long coldSizeBytes();

    @Override
    void close();

    /** Iterator over state entries that must be closed after use. */
    interface ScanIterator extends Iterator<Map.Entry<String, Object>>, AutoCloseable {
        @Override
        void close();
    }
}
