/*
 * Converts a StreamEvent to and from a tagged layout: one version byte, then fields written as a
 * 1-byte tag, a 4-byte big-endian length and the value, closed by an end tag. serialize streams
 * fields through a DataOutputStream into a growing byte array, and deserialize reads tags in a
 * loop until the end tag, filling local variables that are handed to the event builder at the end.
 * The "_correlationId" header is lifted out of the header map into its own tagged field on write
 * and merged back into the headers on read. The class holds no mutable state, so the single
 * INSTANCE can be shared.
 */
package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * V2 TLV (Type-Length-Value) binary serializer for {@link StreamEvent}.
 *
 * <h3>Wire Format v2</h3>
 * <pre>
 * [1 byte: version (0x02)]
 * [TLV fields: tag(1) + length(4) + value(length)]
 *   TAG_ID = 0x01
 *   TAG_TOPIC = 0x02
 *   TAG_TYPE = 0x03
 *   TAG_KEY = 0x04
 *   TAG_PAYLOAD = 0x05
 *   TAG_TIMESTAMP = 0x06
 *   TAG_PARTITION = 0x07
 *   TAG_OFFSET = 0x08
 *   TAG_HEADERS = 0x09 (length-prefixed k-v pairs)
 *   TAG_CORRELATION_ID = 0x0A
 *   TAG_END = 0xFF (marks end of fields)
 * </pre>
 *
 * <p>TLV format allows skipping unknown fields for forward compatibility.
 */
public final class ProtobufEventSerializerV2 implements EventSerializer {

    /**
     * deserialize rejects any first byte other than this one, and SerializerRegistry looks up the
     * serializer for a byte array by this same first byte.
     */
    private static final byte FORMAT_VERSION = 0x02;
    public static final String FORMAT_ID = "streamflow-binary-v2";

    // TLV field tags
    private static final byte TAG_ID = 0x01;
    private static final byte TAG_TOPIC = 0x02;
    private static final byte TAG_TYPE = 0x03;
    private static final byte TAG_KEY = 0x04;
    private static final byte TAG_PAYLOAD = 0x05;
    private static final byte TAG_TIMESTAMP = 0x06;
    private static final byte TAG_PARTITION = 0x07;
    private static final byte TAG_OFFSET = 0x08;
    private static final byte TAG_HEADERS = 0x09;
    private static final byte TAG_CORRELATION_ID = 0x0A;
    /**
     * The cast is needed because 0xFF is outside the signed byte range; the constant becomes -1,
     * which is also what readByte returns for 0xFF, so the comparison in deserialize matches.
     */
    private static final byte TAG_END = (byte) 0xFF;

    public static final ProtobufEventSerializerV2 INSTANCE = new ProtobufEventSerializerV2();

    private ProtobufEventSerializerV2() {}

    @Override
    public byte[] serialize(StreamEvent event) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            DataOutputStream out = new DataOutputStream(baos);

            // Version byte
            out.writeByte(FORMAT_VERSION);

            // Write TLV fields
            writeTlvString(out, TAG_ID, event.getId());
            writeTlvString(out, TAG_TOPIC, event.getTopic());
            writeTlvString(out, TAG_TYPE, event.getType());

            // A null key produces no TLV field at all, so on read the key variable keeps its null
            // default.
            if (event.getKey() != null) {
                writeTlvString(out, TAG_KEY, event.getKey());
            }

            byte[] payload = event.payloadDirect();
            out.writeByte(TAG_PAYLOAD);
            out.writeInt(payload.length);
            out.write(payload);

            out.writeByte(TAG_TIMESTAMP);
            // Fixed-size numbers still carry a length (8, 4, 8), so every field has the same
            // tag-length-value shape and a reader that does not know the tag can skip it.
            out.writeInt(8);
            out.writeLong(event.getTimestampEpochMillis());

            out.writeByte(TAG_PARTITION);
            out.writeInt(4);
            out.writeInt(event.getPartition());

            out.writeByte(TAG_OFFSET);
            out.writeInt(8);
            out.writeLong(event.getOffset());

            // Headers (includes correlationId if present)
            Map<String, String> headers = event.getHeaders();
            Map<String, String> regularHeaders = new HashMap<>();
            String correlationId = null;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Example: headers {a=1, _correlationId=x} become a TAG_CORRELATION_ID field
                // holding "x" plus a header block that holds only a=1.
                if ("_correlationId".equals(entry.getKey())) {
                    correlationId = entry.getValue();
                } else {
                    regularHeaders.put(entry.getKey(), entry.getValue());
                }
            }

            if (correlationId != null) {
                writeTlvString(out, TAG_CORRELATION_ID, correlationId);
            }

            // When no other headers remain, no TAG_HEADERS field is written and the reader keeps
            // an empty map.
            if (!regularHeaders.isEmpty()) {
                // Write headers as a length-prefixed block of key-value pairs
                ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
                DataOutputStream hOut = new DataOutputStream(headerBuf);
                // Inside the block the count takes 2 bytes and each key and value uses a 2-byte
                // length, unlike the 4-byte lengths of top-level fields.
                hOut.writeShort(regularHeaders.size());
                for (Map.Entry<String, String> entry : regularHeaders.entrySet()) {
                    writeString(hOut, entry.getKey());
                    writeString(hOut, entry.getValue());
                }
                hOut.flush();
                byte[] headerBytes = headerBuf.toByteArray();
                out.writeByte(TAG_HEADERS);
                // The outer length covers the whole nested block, so a reader can take or skip it
                // in one step.
                out.writeInt(headerBytes.length);
                out.write(headerBytes);
            }

            // End marker
            out.writeByte(TAG_END);
            out.flush();

            return baos.toByteArray();
        } catch (IOException e) {
            throw new EventSerializationException("Failed to serialize event " + event.getId(), e);
        }
    }

    @Override
    public StreamEvent deserialize(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

            // Version check
            byte version = in.readByte();
            if (version != FORMAT_VERSION) {
                throw new EventSerializationException(
                        "Expected format version 0x" + String.format("%02X", FORMAT_VERSION)
                                + ", got 0x" + String.format("%02X", version));
            }

            // These values stand in for any tag that is missing: null strings, an empty payload,
            // timestamp 0, and -1 for partition and offset.
            String id = null, topic = null, type = null, key = null;
            byte[] payload = new byte[0];
            long timestamp = 0;
            int partition = -1;
            long offset = -1;
            Map<String, String> headers = new HashMap<>();
            String correlationId = null;

            // If the bytes run out before TAG_END, readByte throws EOFException, which the generic
            // catch below wraps as a deserialization failure.
            while (true) {
                byte tag = in.readByte();
                if (tag == TAG_END) break;

                int length = in.readInt();
                // For a ByteArrayInputStream, available() is the number of unread bytes, so a
                // declared length larger than what is left is rejected before any array is
                // allocated; for example, length 1000 with 10 bytes left fails and names the tag.
                if (length < 0 || length > in.available()) {
                    throw new EventSerializationException(
                            "Invalid field length " + length + " for tag 0x"
                                    + String.format("%02X", tag));
                }

                switch (tag) {
                    case TAG_ID -> id = readFixedString(in, length);
                    case TAG_TOPIC -> topic = readFixedString(in, length);
                    case TAG_TYPE -> type = readFixedString(in, length);
                    case TAG_KEY -> key = readFixedString(in, length);
                    case TAG_PAYLOAD -> {
                        payload = new byte[length];
                        in.readFully(payload);
                    }
                    // The three numeric cases read a fixed 8, 4 and 8 bytes.
                    case TAG_TIMESTAMP -> timestamp = in.readLong();
                    case TAG_PARTITION -> partition = in.readInt();
                    case TAG_OFFSET -> offset = in.readLong();
                    case TAG_HEADERS -> {
                        // readNBytes confines header parsing to the block's declared length, so
                        // the nested count and strings are read only from those bytes.
                        DataInputStream hIn = new DataInputStream(
                                new ByteArrayInputStream(in.readNBytes(length)));
                        short count = hIn.readShort();
                        for (int i = 0; i < count; i++) {
                            String hKey = readString(hIn);
                            String hValue = readString(hIn);
                            headers.put(hKey, hValue);
                        }
                    }
                    case TAG_CORRELATION_ID -> correlationId = readFixedString(in, length);
                    // Unknown tags are passed over by their declared length, so data with newer
                    // fields still loads.
                    default -> {
                        // Skip unknown tags for forward compatibility
                        in.skipNBytes(length);
                    }
                }
            }

            // Adding this last means the dedicated field replaces any "_correlationId" entry that
            // came from the header block.
            if (correlationId != null) {
                headers.put("_correlationId", correlationId);
            }

            return StreamEvent.builder()
                    .id(id)
                    .topic(topic)
                    .type(type)
                    .key(key)
                    .payloadDirect(payload)
                    .headers(headers)
                    .timestampEpochMillis(timestamp)
                    .partition(partition)
                    .offset(offset)
                    .build();
        } catch (EventSerializationException e) {
            // Errors this method already raised are passed on as they are, so they are not wrapped
            // a second time by the catch below.
            throw e;
        } catch (Exception e) {
            throw new EventSerializationException("Failed to deserialize v2 event", e);
        }
    }

    @Override
    public String formatId() {
        return FORMAT_ID;
    }

    public byte currentVersion() {
        return FORMAT_VERSION;
    }

    public boolean canDeserialize(byte versionByte) {
        // v2 can only deserialize its own version
        return versionByte == FORMAT_VERSION;
    }

    /**
     * Used for the top-level string fields, with a 4-byte length; writeString below is the 2-byte
     * form used only inside the header block.
     */
    private static void writeTlvString(DataOutputStream out, byte tag, String value)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(tag);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readFixedString(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Longer values are cut at a character boundary, so the length fits its 16 bits.
        int len = Math.min(bytes.length, 0xFFFF);
        while (len < bytes.length && (bytes[len] & 0xC0) == 0x80) len--;
        // Example: a 70000-byte value starts with len 65535; if bytes[65535] is a continuation
        // byte of the form 10xxxxxx, len steps back until bytes[len] starts a character, so no
        // multi-byte character is split.
        out.writeShort(len);
        out.write(bytes, 0, len);
    }

    private static String readString(DataInputStream in) throws IOException {
        // The length is read unsigned, so values up to 65535 bytes come back whole, matching the
        // writer's limit.
        int len = in.readUnsignedShort();
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
