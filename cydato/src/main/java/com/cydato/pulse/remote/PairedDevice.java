package com.cydato.pulse.remote;

import java.time.Instant;

/**
 * A mobile device that completed a QR pairing.
 *
 * <p>{@code revokedAt} doubles as a soft-delete marker — a revoked device
 * keeps its row but is no longer active.
 */
public record PairedDevice(
        String id,
        String name,
        String userAgent,
        String pubkeyFingerprint,
        Instant addedAt,
        Instant lastSeenAt,
        Instant revokedAt
) {
    /**
     * Only revokedAt decides activity; lastSeenAt has no effect.
     */
    public boolean isActive() {
        return revokedAt == null;
    }
}
