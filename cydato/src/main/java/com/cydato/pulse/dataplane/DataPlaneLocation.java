package com.cydato.pulse.dataplane;

import java.util.Objects;

/**
 * Where the data-plane engine lives relative to the Pulse process.
 *
 * @param kind        the topology shape
 * @param description free-form human-readable description; must not be blank
 */
public record DataPlaneLocation(Kind kind, String description) {

    /**
     * The three factories go through this constructor, so every location has a kind and a
     * non-blank description. A whitespace-only description counts as blank and is rejected, as is
     * a null kind or description.
     */
    public DataPlaneLocation {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(description, "description");
        if (description.isBlank()) {
            throw new IllegalArgumentException("description must not be blank");
        }
    }

    /** Convenience factory for {@link Kind#IN_PROCESS}. */
    public static DataPlaneLocation inProcess(String description) {
        return new DataPlaneLocation(Kind.IN_PROCESS, description);
    }

    /** Convenience factory for {@link Kind#EMBEDDED_BRIDGE}. */
    public static DataPlaneLocation embeddedBridge(String description) {
        return new DataPlaneLocation(Kind.EMBEDDED_BRIDGE, description);
    }

    /** Convenience factory for {@link Kind#REMOTE_OUTBOUND}. */
    public static DataPlaneLocation remoteOutbound(String description) {
        return new DataPlaneLocation(Kind.REMOTE_OUTBOUND, description);
    }

    public enum Kind {
        /** Engine runs inside the Pulse process. */
        IN_PROCESS,

        /** Pulse embeds an upstream engine and bridges it. */
        EMBEDDED_BRIDGE,

        /** Pulse talks to a remote engine over the wire. */
        REMOTE_OUTBOUND
    }
}
