package com.cydato.pulse.dataplane.geo;

/**
 * Thrown when a mutating {@link GeoBridge} operation is invoked but no
 * enterprise implementation is on the classpath. Mapped to HTTP 501 by
 * {@link GeoConfigHandler}.
 */
public final class GeoBridgeUnsupportedException extends RuntimeException {

    /**
     * The message is sent to the client as-is in the 501 body's "error" field.
     */
    public GeoBridgeUnsupportedException(String message) {
        super(message);
    }
}
