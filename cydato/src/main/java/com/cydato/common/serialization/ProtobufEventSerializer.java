package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;
import com.cydato.common.util.ThreadLocalBufferPool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Compact binary serializer for {@link StreamEvent} using NIO ByteBuffer.
 *
 * <p>This implementation uses length-prefixed fields to keep per-message
 * overhead small, without requiring a .proto compiler.
 */
public final class ProtobufEventSerializer implements EventSerializer {

    /**
     * Written as the first byte of every output. SerializerRegistry routes on it, so it must stay
     * distinct from the V2 version byte.
     */
    private static final byte FORMAT_VERSION = 0x01;
    public static final String FORMAT_ID = "streamflow-binary-v1";

    public static final ProtobufEventSerializer INSTANCE = new ProtobufEventSerializer();

    private ProtobufEventSerializer() {}

    @Override
    public byte[] serialize(StreamEvent event) {
        try {
            // The size is computed up front and must match what writeEvent emits byte for byte,
            // because the result array is allocated at exactly this length.
            int size = serializedSize(event);
            ByteBuffer buf = ThreadLocalBufferPool.acquire(size);

            // Write data first
            writeEvent(event, buf);

            // Copy exact bytes from buffer
            byte[] result = new byte[size];
            // flip sets the limit to the bytes just written and rewinds to 0, so get copies the
            // encoded event from its first byte.
            buf.flip();
            buf.get(result);

            return result;
        } catch (Exception e) {
            throw new EventSerializationException(
                    "Failed to serialize event " + event.getId(), e);
        }
    }

    /**
     * Serializes the event directly into a caller-provided ByteBuffer.
     * The buffer must have sufficient capacity (use {@link #serializedSize(StreamEvent)} to check).
     *
     * @param event the event to serialize
     * @param target the buffer to write into (must have remaining() >= serializedSize(event))
     * @throws EventSerializationException if serialization fails
     */
    public void serializeInto(StreamEvent event, ByteBuffer target) {
        try {
            writeEvent(event, target);
        } catch (Exception e) {
            throw new EventSerializationException(
                    "Failed to serialize event " + event.getId(), e);
        }
    }

    /**
     * Returns the exact serialized byte size of the given event, including
     * the version header. Allows callers to pre-allocate exact-size buffers.
     *
     * @param event the event to measure
     * @return serialized size in bytes
     */
    public int serializedSize(StreamEvent event) {
        // Each step must follow writeEvent's field order and widths. Example: id "e1", topic "t",
        // type "x", null key, 3-byte payload, no headers gives 1 + 4 + 3 + 3 + 2 + 7 + 8 + 4 + 8 +
        // 2 = 42.
        int size = 0;
        // Version byte
        size += 1;
        // id: 2-byte length prefix + encoded bytes
        size += 2 + encodedLength(event.getId());
        // topic: 2-byte length prefix + encoded bytes
        size += 2 + encodedLength(event.getTopic());
        // type: 2-byte length prefix + encoded bytes
        size += 2 + encodedLength(event.getType());
        // key: 2-byte length prefix + encoded bytes (0 if null)
        size += 2 + (event.getKey() != null ? encodedLength(event.getKey()) : 0);
        // payload: 4-byte length prefix + raw bytes
        size += 4 + event.payloadLength();
        // timestamp: 8 bytes
        size += 8;
        // partition: 4 bytes
        size += 4;
        // offset: 8 bytes
        size += 8;
        // header count: 2 bytes
        size += 2;
        // headers
        for (Map.Entry<String, String> h : event.getHeaders().entrySet()) {
            // Each header entry costs two 2-byte prefixes plus its encoded key and value.
            size += 2 + encodedLength(h.getKey());
            size += 2 + encodedLength(h.getValue());
        }
        return size;
    }

    public byte currentVersion() {
        return FORMAT_VERSION;
    }

    /**
     * This accepts only its own version byte. Other versions must go through SerializerRegistry.
     */
    public boolean canDeserialize(byte versionByte) {
        // v1 can only deserialize its own version
        return versionByte == FORMAT_VERSION;
    }

    @Override
    public StreamEvent deserialize(byte[] bytes) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);

            // Version check
            byte version = buf.get();
            if (!canDeserialize(version)) {
                throw new EventSerializationException(
                        "Unsupported format version: " + version + " (supported: " + FORMAT_VERSION + "). "
                                + "Use SerializerRegistry for multi-version deserialization.");
            }

            // Read fields
            String id = readString(buf);
            String topic = readString(buf);
            String type = readString(buf);
            String keyStr = readString(buf);
            // A null key is written as a zero-length string, so an empty key also reads back as
            // null.
            String key = keyStr.isEmpty() ? null : keyStr;

            int payloadLen = buf.getInt();
            // The length is checked against the bytes left before allocating, so a corrupt length
            // fails here instead of allocating a huge array.
            if (payloadLen < 0 || payloadLen > buf.remaining()) {
                throw new EventSerializationException(
                        "Invalid payload length " + payloadLen);
            }
            byte[] payload = new byte[payloadLen];
            buf.get(payload);

            long timestamp = buf.getLong();
            int partition = buf.getInt();
            long offset = buf.getLong();

            short headerCount = buf.getShort();
            // A negative count makes the HashMap constructor throw, and the outer catch reports
            // that as a deserialization failure. Duplicate header keys keep the last value.
            Map<String, String> headers = new HashMap<>(headerCount);
            for (int i = 0; i < headerCount; i++) {
                String hKey = readString(buf);
                String hValue = readString(buf);
                headers.put(hKey, hValue);
            }

            return StreamEvent.builder()
                    .id(id)
                    .topic(topic)
                    .type(type)
                    .key(key)
                    .payloadDirect(payload)   // zero-copy: payload is freshly allocated
                    .headers(headers)
                    .timestampEpochMillis(timestamp)
                    .partition(partition)
                    .offset(offset)
                    .build();
        } catch (EventSerializationException e) {
            // Rethrown unchanged so version and length errors keep their own message instead of
            // being wrapped.
            throw e;
        } catch (Exception e) {
            throw new EventSerializationException("Failed to deserialize event", e);
        }
    }

    @Override
    public String formatId() {
        return FORMAT_ID;
    }

    // ──────────────────────────────────────────────────────────────────
    // Internal helpers
    // ──────────────────────────────────────────────────────────────────

    private void writeEvent(StreamEvent event, ByteBuffer buf) {
        byte[] idBytes = event.getId().getBytes(StandardCharsets.UTF_8);
        byte[] topicBytes = event.getTopic().getBytes(StandardCharsets.UTF_8);
        byte[] typeBytes = event.getType().getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = event.getKey() != null
                ? event.getKey().getBytes(StandardCharsets.UTF_8) : null;

        // This field order is the wire format. serializedSize and deserialize depend on it.
        buf.put(FORMAT_VERSION);
        writeBytes(buf, idBytes);
        writeBytes(buf, topicBytes);
        writeBytes(buf, typeBytes);

        if (keyBytes != null) {
            writeBytes(buf, keyBytes);
        } else {
            // A null key becomes a zero-length prefix, the same bytes as an empty key.
            buf.putShort((short) 0);
        }

        byte[] payload = event.payloadDirect();
        buf.putInt(payload.length);
        buf.put(payload);

        buf.putLong(event.getTimestampEpochMillis());
        buf.putInt(event.getPartition());
        buf.putLong(event.getOffset());

        Map<String, String> headers = event.getHeaders();
        buf.putShort((short) headers.size());
        for (Map.Entry<String, String> h : headers.entrySet()) {
            writeBytes(buf, h.getKey().getBytes(StandardCharsets.UTF_8));
            writeBytes(buf, h.getValue().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes a length-prefixed byte sequence: 2-byte length followed by data.
     */
    private static void writeBytes(ByteBuffer buf, byte[] bytes) {
        buf.putShort((short) bytes.length);
        buf.put(bytes);
    }

    /**
     * Reads a length-prefixed byte sequence and decodes it as UTF-8.
     */
    private static String readString(ByteBuffer buf) {
        int len = buf.getShort() & 0xFFFF;
        if (len == 0) return "";
        byte[] bytes = new byte[len];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns the UTF-8 encoded byte length without allocating a byte array
     * for pure-ASCII strings (the common case for IDs, topics, types).
     * Falls back to actual encoding for non-ASCII strings.
     */
    private static int encodedLength(String s) {
        // Chars up to 0x7F take one UTF-8 byte each, so the length is the char count. Example:
        // "héllo" has 5 chars, but é takes 2 bytes, so the result is 6 via the fallback.
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) > 0x7F) {
                return s.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return len; // ASCII = 1 byte per char
    }
}
