/*
 * Holds all state in a sorted concurrent skip-list map, so scans come back in key order without
 * extra sorting. Checkpoints only record the id; flush does nothing and the cold tier always
 * reports zero.
 */
package com.cydato.agent.stream.state;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** Heap-only {@link StateBackend}: everything is hot, nothing survives a restart. */
public final class InMemoryStateBackend implements StateBackend {

    private final ConcurrentSkipListMap<String, Object> entries = new ConcurrentSkipListMap<>();
    /**
     * Stays -1 until the first markCheckpoint, matching the interface contract.
     */
    private volatile long lastCheckpointId = -1L;

    @Override public Object get(String key) { return entries.get(key); }

    @Override
    public void put(String key, Object value) {
        // The skip-list map rejects null values; a null put removes the key.
        if (value == null) entries.remove(key);
        else entries.put(key, value);
    }

    @Override public void delete(String key) { entries.remove(key); }

    @Override public boolean containsKey(String key) { return entries.containsKey(key); }

    @Override
    public ScanIterator scan(String start, String end) {
        NavigableMap<String, Object> range = entries;
        // subMap gives the half-open range start <= key < end; it throws if start sorts after end.
        if (start != null && end != null) range = entries.subMap(start, true, end, false);
        else if (start != null) range = entries.tailMap(start, true);
        else if (end != null) range = entries.headMap(end, false);
        // Iterators over the skip-list view do not fail on concurrent writes; they may or may not
        // show them.
        Iterator<Map.Entry<String, Object>> it = range.entrySet().iterator();
        return new ScanIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public Map.Entry<String, Object> next() {
                Map.Entry<String, Object> e = it.next();
                // Copying each entry into an immutable one keeps callers from writing into the
                // live map through setValue.
                return new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue());
            }
            @Override public void close() { }
        };
    }

    @Override public ScanIterator iterator() { return scan(null, null); }

    @Override public void markCheckpoint(long snapshotId) { lastCheckpointId = snapshotId; }

    @Override public long lastCheckpointId() { return lastCheckpointId; }

    @Override public void flush() { }

    @Override public long hotSize() { return entries.size(); }

    @Override
    public long hotSizeBytes() {
        long bytes = 0;
        // An estimate of 40 bytes per entry plus two per key character, ignoring values; a key
        // "abc" counts 46.
        for (String k : entries.keySet()) bytes += 40L + k.length() * 2L;
        return bytes;
    }

    @Override public long coldSize() { return 0; }

    @Override public long coldSizeBytes() { return 0; }

    /**
     * Clearing on close discards every entry, so nothing survives it.
     */
    @Override public void close() { entries.clear(); }
}
