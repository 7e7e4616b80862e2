package com.cydato.pulse.security;

import java.util.Set;

/**
 * Claims extracted from a validated JWT token.
 *
 * @param userId   Pulse user ID (JWT subject)
 * @param username Pulse username
 * @param roles    User's roles
 * @param orgId    Session's organization scope (may be null)
 * @param orgName  Human-readable name of the scoped org (may be null)
 */
public record JwtClaims(
    String userId,
    String username,
    Set<PulseUser.PulseRole> roles,
    String orgId,
    String orgName
) {
    /** Constructor without org scope; orgId and orgName are null. */
    public JwtClaims(String userId, String username, Set<PulseUser.PulseRole> roles) {
        // Without org scope both org fields are null, so callers must handle a session that is not
        // scoped to an organization.
        this(userId, username, roles, null, null);
    }
}
