package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;

/**
 * Pluggable strategy for converting {@link StreamEvent} instances to and from byte arrays.
 *
 * <p>The default implementation uses a compact binary format via NIO ByteBuffer, avoiding
 * the overhead of JSON or Java serialization. Custom implementations can be provided
 * for Avro, Protobuf, or other schemes.
 *
 * <h3>Backward Compatibility</h3>
 * <p>The built-in implementations write a format version byte as the first byte of
 * serialized output. {@link SerializerRegistry} uses this byte to route deserialization
 * to the matching implementation.
 *
 * <h3>V1 Wire Format</h3>
 * <pre>
 * [1 byte: version (0x01)]
 * [2 bytes: id length][id bytes]
 * [2 bytes: topic length][topic bytes]
 * [2 bytes: type length][type bytes]
 * [2 bytes: key length][key bytes]
 * [4 bytes: payload length][payload bytes]
 * [8 bytes: timestamp]
 * [4 bytes: partition]
 * [8 bytes: offset]
 * [2 bytes: header count]
 *   for each header:
 *   [2 bytes: key length][key bytes]
 *   [2 bytes: value length][value bytes]
 * </pre>
 *
 * <h3>V2 Wire Format (adds TLV extension support)</h3>
 * <p>The format identifier {@code streamflow-binary-v2} is registered in the serializer
 * registry for backward-compatible migration. The {@link ProtobufEventSerializer} always
 * writes v1 format; use {@link ProtobufEventSerializerV2#INSTANCE} for v2 output.
 * The {@link SerializerRegistry} can be configured with both versions during migration.
 */
public interface EventSerializer {

    /**
     * Serializes a StreamEvent to a byte array.
     *
     * @param event the event to serialize
     * @return byte array representation including version header
     * @throws EventSerializationException if serialization fails
     */
    byte[] serialize(StreamEvent event);

    /**
     * Deserializes a byte array back into a StreamEvent.
     *
     * @param bytes the serialized event data (with version header)
     * @return the reconstructed StreamEvent
     * @throws EventSerializationException if deserialization fails
     */
    StreamEvent deserialize(byte[] bytes);

    /**
     * Returns a human-readable identifier for this serialization format.
     *
     * @return the format ID string
     */
    String formatId();
}
