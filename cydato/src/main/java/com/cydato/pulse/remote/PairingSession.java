package com.cydato.pulse.remote;

import java.time.Instant;
import java.util.Objects;

/**
 * Short-lived in-memory record describing an in-progress QR pairing handshake.
 * Sessions are not persisted.
 *
 * @param roomId           room identifier (visible in the QR payload)
 * @param sharedSecret     secret HKDF-derived from the pairing token
 * @param pairingToken     one-time token that is redeemed for a {@link PairedDevice}
 * @param createdAt        used by {@link #isExpired(Instant, long)} to enforce the TTL
 * @param requestedBy      label of the user who started the pairing
 */
public record PairingSession(
        String roomId,
        String sharedSecret,
        String pairingToken,
        Instant createdAt,
        String requestedBy
) {
    /**
     * requestedBy is the only component that may be null.
     */
    public PairingSession {
        Objects.requireNonNull(roomId, "roomId");
        Objects.requireNonNull(sharedSecret, "sharedSecret");
        Objects.requireNonNull(pairingToken, "pairingToken");
        Objects.requireNonNull(createdAt, "createdAt");
    }

    /** True once more than {@code ttlSeconds} have passed since {@code createdAt}. */
    public boolean isExpired(Instant now, long ttlSeconds) {
        // The boundary is inclusive: with a TTL of 120, a session is still live at exactly
        // createdAt + 120s and expired just after.
        return now.isAfter(createdAt.plusSeconds(ttlSeconds));
    }
}
