/*
 * Turns the objects under a bucket prefix into source records, paging through the key listing with
 * lastKey as the resume point. initialize reads the settings and builds the partition map, start
 * creates the REST client, and poll then lists up to 100 keys after lastKey, fetches each body and
 * emits one record whose offset is the key. A listing shorter than a full page defers the next
 * listing by the poll interval, and polls before then only sleep. commit moves lastKey forward to
 * the highest committed key and, when enabled, deletes each committed object.
 */
package com.cydato.connect.s3;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the objects of a bucket (under a prefix, optionally by suffix) in key order:
 * one record per object, whose offset is the object key; committed objects are
 * deleted when delete-after-read is set.
 */
public class S3SourceConnector {

    private static final Logger log = LoggerFactory.getLogger(S3SourceConnector.class);
    private static final int MAX_PER_POLL = 100;

    private ConnectorConfig config;
    private S3RestClient client;
    private String prefix;
    private String suffix;
    private long intervalMs;
    private boolean deleteAfter;
    private Map<String, Object> partition;
    /**
     * Written by both poll and commit, so any of them can advance the listing start point.
     */
    private volatile String lastKey;
    /**
     * Epoch milliseconds before which poll does not list; it starts at 0, so the first poll lists
     * at once.
     */
    private long nextListAt;

    public void initialize(ConnectorConfig c) {
        config = c;
        prefix = c.getString("s3.prefix");
        suffix = c.getString("s3.suffix.filter");
        intervalMs = c.getLong("s3.poll.interval.ms", 10_000L);
        deleteAfter = c.getBoolean("s3.delete.after", false);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("bucket", c.require("s3.bucket"));
        // A null prefix is stored as "", so the partition map never holds a null value.
        p.put("prefix", prefix == null ? "" : prefix);
        partition = p;
    }

    public void start() {
        client = new S3RestClient(config);
    }

    public List<SourceRecord> poll(Duration timeout) throws Exception {
        long wait = nextListAt - System.currentTimeMillis();
        if (wait > 0) {
            // The sleep is capped by the caller's timeout: with 8000 ms left and a 1000 ms
            // timeout, poll sleeps 1 s and returns an empty list.
            Thread.sleep(Math.min(wait, timeout.toMillis()));
            return List.of();
        }
        List<S3RestClient.S3Object> objects = client.list(prefix, lastKey, MAX_PER_POLL);
        // A full page of 100 means more keys may follow, so the next poll lists again without
        // waiting.
        if (objects.size() < MAX_PER_POLL) nextListAt = System.currentTimeMillis() + intervalMs;
        List<SourceRecord> out = new ArrayList<>();
        for (S3RestClient.S3Object o : objects) {
            // Keys rejected by the suffix still advance lastKey, so the next listing starts after
            // them.
            if (suffix != null && !o.key().endsWith(suffix)) { lastKey = o.key(); continue; }
            byte[] body;
            try { body = client.get(o.key()); }
            catch (Exception e) {
                // A read failure before any record propagates. A later one returns the partial
                // batch, and lastKey stays at the last key read, so the failed key is listed
                // again.
                if (out.isEmpty()) throw e;
                log.warn("S3 source could not read {}, returning {} records read so far", o.key(), out.size(), e);
                break;
            }
            lastKey = o.key();
            long ts;
            try { ts = Instant.parse(o.lastModified()).toEpochMilli(); }
            catch (RuntimeException e) { ts = System.currentTimeMillis(); }
            out.add(new SourceRecord(partition, Map.of("key", o.key()), client.bucket(), o.key(), body,
                    Map.of("s3.size", Long.toString(o.size())), ts));
        }
        return out;
    }

    public void commit(List<SourceOffset> offsets) throws Exception {
        for (SourceOffset off : offsets) {
            Object key = off.offset().get("key");
            if (key == null) continue;
            // lastKey only moves forward by string order, so committing an older key never rewinds
            // the listing.
            if (lastKey == null || key.toString().compareTo(lastKey) > 0) lastKey = key.toString();
            if (deleteAfter && client != null) {
                client.delete(key.toString());
                log.debug("S3 source deleted {}", key);
            }
        }
    }

    public void stop() {
    }

    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
