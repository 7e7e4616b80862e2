package com.cydato.pulse.api;

import com.cydato.pulse.security.JwtClaims;

/**
 * Mints a PULSE session token scoped to a client workspace.
 */
@FunctionalInterface
public interface WorkspaceSession {

    /**
     * Mint a PULSE session for the identity, scoped to a client workspace's org.
     *
     * @param identity     the caller's identity claims
     * @param clientOrgId  the client workspace's org id the session is scoped to
     * @param clientName   the client workspace's name
     * @return the raw PULSE-minted session token
     */
    String mint(JwtClaims identity, String clientOrgId, String clientName);
}
