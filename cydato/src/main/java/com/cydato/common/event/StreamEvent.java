package com.cydato.common.event;

import com.cydato.common.util.Preconditions;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable event record that flows through StreamFlow.
 * <p>
 * Once created, an event cannot be modified — any transformation must
 * produce a new event.
 * </p>
 * <ul>
 *   <li>Payload is stored as raw bytes; the builder and getter clone it
 *       defensively unless the direct variants are used.</li>
 *   <li>Timestamps are exposed both as {@code Instant} and as
 *       {@code long epochMillis}.</li>
 * </ul>
 */
public final class StreamEvent implements Serializable {

    /**
     * Fixed so that serialized events stay readable. Change it only when the field layout changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;
    /**
     * A zero-length array has no elements to change, so one instance is shared by every event
     * without a payload.
     */
    private static final byte[] EMPTY_PAYLOAD = new byte[0];

    private final String id;
    private final String topic;
    private final String type;
    private final String key;
    private final byte[] payload;
    private final Map<String, String> headers;
    private final long timestampEpochMillis;

    // Storage-time routing metadata
    private final int partition;
    private final long offset;

    private StreamEvent(Builder builder) {
        // A missing id gets a fresh random UUID. Two builds from the same builder then yield
        // events that are not equal.
        this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
        // Building fails here when topic or type is blank. Key, payload and headers may all be
        // absent.
        this.topic = Preconditions.requireNonBlank(builder.topic, "topic");
        this.type = Preconditions.requireNonBlank(builder.type, "type");
        this.key = builder.key;
        // A null payload is stored as the shared empty array. Built events therefore never hold a
        // null payload.
        this.payload = builder.payload != null ? builder.payload : EMPTY_PAYLOAD;
        // Headers are copied, so later changes to the builder do not reach this event.
        this.headers = builder.headers.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(builder.headers));
        // Zero or negative means unset and is replaced by the current wall clock. An explicit
        // epoch 0 therefore cannot be stored.
        this.timestampEpochMillis = builder.timestampEpochMillis > 0
                ? builder.timestampEpochMillis
                : System.currentTimeMillis();
        this.partition = builder.partition;
        this.offset = builder.offset;
    }

    /**
     * Creates a copy with new storage-time offset/partition.
     */
    private StreamEvent(StreamEvent source, int partition, long offset) {
        this.id = source.id;
        this.topic = source.topic;
        this.type = source.type;
        this.key = source.key;
        // Payload and headers are shared with the source. This holds only while neither is changed
        // after construction.
        this.payload = source.payload;
        this.headers = source.headers;
        this.timestampEpochMillis = source.timestampEpochMillis;
        this.partition = partition;
        this.offset = offset;
    }

    /** Private no-arg constructor — bypasses builder validation. */
    private StreamEvent() {
        this.id = null;
        this.topic = null;
        this.type = null;
        this.key = null;
        this.payload = null;
        this.headers = null;
        this.timestampEpochMillis = 0;
        this.partition = -1;
        this.offset = -1;
    }

    // --- Getters ---

    /** Unique event identifier (random UUID unless set explicitly). */
    public String getId() {
        return id;
    }

    /** Topic this event belongs to. */
    public String getTopic() {
        return topic;
    }

    /** Semantic event type (e.g., "user.created", "order.placed"). */
    public String getType() {
        return type;
    }

    /** Partition key. Null if unused. */
    public String getKey() {
        return key;
    }

    /** Raw event payload. Returns a defensive copy. */
    public byte[] getPayload() {
        // The copy keeps callers from changing this event's bytes.
        return payload != null ? payload.clone() : EMPTY_PAYLOAD;
    }

    /** Direct payload access without cloning — for read paths that don't mutate. */
    public byte[] payloadDirect() {
        // Returns the internal array. Writing to it changes this event and every copy made by
        // withPartitionAndOffset.
        return payload != null ? payload : EMPTY_PAYLOAD;
    }

    /** Payload size in bytes. */
    public int payloadLength() {
        return payload != null ? payload.length : 0;
    }

    /** Copies payload bytes directly into a ByteBuffer. */
    public void writePayloadTo(ByteBuffer target) {
        if (payload != null && payload.length > 0) {
            // Advances the target's position. Throws BufferOverflowException if fewer than
            // payloadLength() bytes remain.
            target.put(payload);
        }
    }

    /** Arbitrary key-value headers (e.g., correlation-id, schema-version). */
    public Map<String, String> getHeaders() {
        // Unmodifiable, so it can be handed out without a copy.
        return headers;
    }

    /** Creation timestamp. Converted from epochMillis on access. */
    public Instant getTimestamp() {
        return Instant.ofEpochMilli(timestampEpochMillis);
    }

    /** Raw epoch milliseconds. */
    public long getTimestampEpochMillis() {
        return timestampEpochMillis;
    }

    /** Partition assigned by the buffer (-1 if not set). */
    public int getPartition() {
        return partition;
    }

    /** Offset assigned by the buffer (-1 if not set). */
    public long getOffset() {
        return offset;
    }

    /**
     * Creates a new event instance with updated storage-time metadata.
     */
    public StreamEvent withPartitionAndOffset(int partition, long offset) {
        // The id is kept, so the copy is equal to this event and has the same hash.
        return new StreamEvent(this, partition, offset);
    }

    // --- Builder ---

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String topic;
        private String type;
        private String key;
        private byte[] payload;
        private final Map<String, String> headers = new HashMap<>();
        private long timestampEpochMillis;
        /**
         * -1 marks partition and offset as not yet assigned by the buffer.
         */
        private int partition = -1;
        private long offset = -1;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder payload(byte[] payload) {
            // Cloned so later changes to the caller's array do not alter the built event.
            this.payload = payload != null ? payload.clone() : null;
            return this;
        }

        /** Set payload directly without cloning. */
        public Builder payloadDirect(byte[] payload) {
            // The caller must not change the array afterwards, because the event would see the
            // change.
            this.payload = payload;
            return this;
        }

        public Builder header(String key, String value) {
            // Repeated keys overwrite, so the last value wins.
            this.headers.put(key, value);
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder timestampEpochMillis(long millis) {
            this.timestampEpochMillis = millis;
            return this;
        }

        public Builder partition(int partition) {
            this.partition = partition;
            return this;
        }

        public Builder offset(long offset) {
            this.offset = offset;
            return this;
        }

        public StreamEvent build() {
            return new StreamEvent(this);
        }
    }

    // --- Equality / Diagnostics ---

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StreamEvent that)) return false;
        // Event identity is purely by ID
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Payload and headers are left out to keep the output short.
        return "StreamEvent{id='%s', topic='%s', type='%s', key='%s', partition=%d, offset=%d}"
                .formatted(id, topic, type, key, partition, offset);
    }
}
