/*
 * Buffers sink records in memory and writes them to S3 as newline-delimited objects. initialize
 * reads the key format, batch size and server-side encryption headers. start must follow it,
 * because it builds the S3RestClient from the stored config. put writes once the buffer reaches
 * the batch size, flush and stop write whatever is buffered, each write produces one object per
 * topic, and close drops the client and any records still buffered.
 */
package com.cydato.connect.s3;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes records to S3 as newline-delimited JSON objects: records are buffered
 * and each flush (or a full batch) writes one object per topic, named by the key format.
 */
public class S3SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(S3SinkConnector.class);

    private S3RestClient client;
    private String keyFormat;
    private int batchSize;
    /**
     * Built once in initialize and sent with every object put.
     */
    private final Map<String, String> sseHeaders = new LinkedHashMap<>();
    private final List<SinkRecord> buffer = new ArrayList<>();
    private ConnectorConfig config;

    public void initialize(ConnectorConfig c) {
        this.config = c;
        keyFormat = c.getString("s3.key.format", "{topic}/{yyyy}/{MM}/{dd}/{HH}/{uuid}.json");
        // Clamped to at least 1, so a zero or negative setting writes on every put.
        batchSize = Math.max(1, c.getInt("s3.batch.size", 500));
        String sse = c.getString("s3.sse.algorithm", "NONE");
        switch (sse) {
            case "NONE" -> { }
            case "AES256" -> sseHeaders.put("x-amz-server-side-encryption", "AES256");
            case "aws:kms" -> {
                sseHeaders.put("x-amz-server-side-encryption", "aws:kms");
                String kmsKey = c.getString("s3.sse.kms.key.id");
                if (kmsKey != null) sseHeaders.put("x-amz-server-side-encryption-aws-kms-key-id", kmsKey);
            }
            case "AES256-with-customer-key" -> {
                String key = c.require("s3.sse.customer.key");
                // The key must be base64, and a malformed value throws from the decoder during
                // initialize; the MD5 is taken of the decoded bytes, while the header keeps the
                // base64 text.
                byte[] raw = Base64.getDecoder().decode(key);
                sseHeaders.put("x-amz-server-side-encryption-customer-algorithm", "AES256");
                sseHeaders.put("x-amz-server-side-encryption-customer-key", key);
                try {
                    sseHeaders.put("x-amz-server-side-encryption-customer-key-md5",
                            Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(raw)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            default -> throw new IllegalArgumentException("S3 sink: unknown s3.sse.algorithm '" + sse + "'");
        }
    }

    public void start() {
        client = new S3RestClient(config);
    }

    public synchronized void put(Collection<SinkRecord> records) throws Exception {
        if (client == null) throw new IllegalStateException("S3SinkConnector is not started");
        buffer.addAll(records);
        // The check follows the append, so one large put can push the buffer past batchSize, and
        // all of it goes into the same write.
        if (buffer.size() >= batchSize) writeBuffer();
    }

    public synchronized void flush(Map<String, Object> offsets) throws Exception {
        writeBuffer();
    }

    public synchronized void stop() throws Exception {
        // Skipped when never started or already closed, so stop does not fail on a null client.
        if (client != null) writeBuffer();
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
        // Records still buffered at close are discarded without being written.
        buffer.clear();
    }

    private void writeBuffer() throws Exception {
        if (buffer.isEmpty()) return;
        Map<String, ByteArrayOutputStream> byTopic = new LinkedHashMap<>();
        for (SinkRecord r : buffer) {
            // Topics keep their first-seen order; each record adds its raw value bytes and a
            // newline, and a null value leaves an empty line.
            ByteArrayOutputStream out = byTopic.computeIfAbsent(r.topic(), t -> new ByteArrayOutputStream());
            if (r.value() != null) out.write(r.value());
            out.write('\n');
        }
        // The first buffered record's timestamp names the objects of every topic in this write.
        long ts = buffer.get(0).timestamp();
        for (Map.Entry<String, ByteArrayOutputStream> e : byTopic.entrySet()) {
            String key = objectKey(keyFormat, e.getKey(), ts);
            client.put(key, e.getValue().toByteArray(), "application/x-ndjson", sseHeaders);
            log.debug("S3 sink wrote s3://{}/{}", client.bucket(), key);
            // Removing a topic's records right after its put means that if a later topic's put
            // throws, a retry rewrites only the topics not yet stored.
            buffer.removeIf(r -> e.getKey().equals(r.topic()));
        }
        buffer.clear();
    }

    /** Fills the key format's placeholders: {topic}, {yyyy}, {MM}, {dd}, {HH}, {uuid}, {epochMs}. */
    static String objectKey(String format, String topic, long epochMs) {
        // A zero or negative timestamp falls back to the current time, and every field is taken in
        // UTC.
        ZonedDateTime t = Instant.ofEpochMilli(epochMs > 0 ? epochMs : System.currentTimeMillis()).atZone(ZoneOffset.UTC);
        // Placeholders are replaced literally and unknown braces stay as they are. With format
        // {topic}/{HH}/{uuid}.json, topic orders and 3600000 ms, the key is orders/01/ followed by
        // a fresh UUID and .json, so repeated writes within an hour do not collide.
        return format.replace("{topic}", topic)
                .replace("{yyyy}", String.format("%04d", t.getYear()))
                .replace("{MM}", String.format("%02d", t.getMonthValue()))
                .replace("{dd}", String.format("%02d", t.getDayOfMonth()))
                .replace("{HH}", String.format("%02d", t.getHour()))
                .replace("{uuid}", UUID.randomUUID().toString())
                .replace("{epochMs}", Long.toString(t.toInstant().toEpochMilli()));
    }
}
