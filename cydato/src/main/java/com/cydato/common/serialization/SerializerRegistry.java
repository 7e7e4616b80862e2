package com.cydato.common.serialization;

import com.cydato.common.event.StreamEvent;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry that holds multiple {@link EventSerializer} implementations keyed by
 * format version byte, enabling seamless multi-version deserialization.
 *
 * <p>During format migrations, this registry allows the consumer to handle
 * events serialized by older producers while the producer writes in the
 * new format.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * SerializerRegistry registry = new SerializerRegistry(ProtobufEventSerializer.INSTANCE);
 * registry.register((byte) 0x01, ProtobufEventSerializer.INSTANCE);
 * registry.register((byte) 0x02, ProtobufEventSerializerV2.INSTANCE);
 *
 * // Deserialize routes to the correct serializer based on the version byte
 * StreamEvent event = registry.deserialize(bytes);
 * }</pre>
 *
 * @see EventSerializer
 */
public final class SerializerRegistry implements EventSerializer {

    private static final Logger log = LoggerFactory.getLogger(SerializerRegistry.class);

    /**
     * Keyed by the first byte of the serialized data. A ConcurrentHashMap allows registering while
     * other threads deserialize.
     */
    private final Map<Byte, EventSerializer> serializersByVersion = new ConcurrentHashMap<>();
    private final EventSerializer defaultSerializer;

    /**
     * Creates a registry with a default serializer used for serialization.
     *
     * @param defaultSerializer the serializer to use for serialize() calls
     */
    public SerializerRegistry(EventSerializer defaultSerializer) {
        this.defaultSerializer = Objects.requireNonNull(defaultSerializer, "defaultSerializer");
    }

    /**
     * Registers a serializer for a specific format version.
     *
     * @param versionByte   the format version byte (e.g., 0x01, 0x02)
     * @param serializer    the serializer that handles this version
     * @return this registry for chaining
     */
    public SerializerRegistry register(byte versionByte, EventSerializer serializer) {
        // Registering the same byte again replaces the earlier serializer. ConcurrentHashMap
        // rejects a null serializer with NullPointerException.
        serializersByVersion.put(versionByte, serializer);
        log.info("Registered serializer '{}' for version 0x{}", serializer.formatId(),
                String.format("%02X", versionByte));
        return this;
    }

    @Override
    public byte[] serialize(StreamEvent event) {
        // This always uses the default serializer, whatever is registered. Its version must also
        // be registered for this registry to read its own output.
        return defaultSerializer.serialize(event);
    }

    @Override
    public StreamEvent deserialize(byte[] bytes) {
        // This is checked before reading the first byte, so empty input gives a clear error
        // instead of an index exception.
        if (bytes == null || bytes.length == 0) {
            throw new EventSerializationException("Cannot deserialize empty or null data");
        }

        byte version = bytes[0];
        EventSerializer serializer = serializersByVersion.get(version);

        if (serializer == null) {
            throw new EventSerializationException(
                    "No serializer registered for format version 0x"
                            + String.format("%02X", version)
                            + ". Registered versions: " + registeredVersions());
        }

        // The whole array is passed on, version byte included, because each serializer checks the
        // version itself.
        return serializer.deserialize(bytes);
    }

    @Override
    public String formatId() {
        return "streamflow-registry";
    }

    /**
     * Returns the registered format versions as a sorted list of hex strings.
     */
    public String registeredVersions() {
        // The hex strings are fixed-width and uppercase, so sorting them as text orders them by
        // unsigned value. For example, 0x0A sorts before 0x10, and byte -1 shows as 0xFF last.
        return serializersByVersion.keySet().stream()
                .map(b -> "0x" + String.format("%02X", b))
                .sorted()
                .toList()
                .toString();
    }

    /**
     * Returns the number of registered serializers.
     */
    public int size() {
        return serializersByVersion.size();
    }

    /**
     * Creates a pre-configured registry with all available serializers.
     * v1 binary is set as the default serializer.
     */
    public static SerializerRegistry defaultRegistry() {
        // v1 is written while both v1 and v2 are read.
        return new SerializerRegistry(ProtobufEventSerializer.INSTANCE)
                .register((byte) 0x01, ProtobufEventSerializer.INSTANCE)
                .register((byte) 0x02, ProtobufEventSerializerV2.INSTANCE);
    }

    /**
     * Creates a pre-configured registry where v2 is the default serializer.
     * Use this during migration to write v2 while reading both v1 and v2.
     */
    public static SerializerRegistry v2Registry() {
        return new SerializerRegistry(ProtobufEventSerializerV2.INSTANCE)
                .register((byte) 0x01, ProtobufEventSerializer.INSTANCE)
                .register((byte) 0x02, ProtobufEventSerializerV2.INSTANCE);
    }
}
