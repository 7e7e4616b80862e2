package com.cydato.pulse.api;

import com.cydato.pulse.security.JwtClaims;

/**
 * Mints a PULSE session token from a forwarded workspace identity.
 */
@FunctionalInterface
public interface WorkspaceSession {

    /**
     * Mint a PULSE session from the forwarded identity.
     *
     * @param identity        the forwarded identity claims
     * @param originalRawJwt  the raw forwarded token
     * @param requestId       the inbound request id
     * @return the raw PULSE-minted session token
     */
    String mint(JwtClaims identity, String originalRawJwt, String requestId);
}
