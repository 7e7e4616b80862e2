package com.cydato.pulse.security;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable user record for the Pulse dashboard.
 *
 * @param id           unique user id
 * @param username     login name
 * @param passwordHash stored password hash
 * @param roles        set of effective roles (ADMIN, MEMBER, VIEWER)
 * @param createdAt    ISO-8601 instant when the user was first persisted
 * @param enabled      true if the user may sign in
 */
public record PulseUser(
        String id,
        String username,
        String passwordHash,
        Set<PulseUser.PulseRole> roles,
        String createdAt,
        boolean enabled) {

    /**
     * Minimal set of roles for Pulse.
     */
    public enum PulseRole {
        ADMIN,
        MEMBER,
        VIEWER
    }

    /**
     * The roles are copied into an EnumSet, so later changes to the caller's set do not reach this
     * record. A null or empty set becomes an empty set.
     */
    public PulseUser {
        roles = roles == null || roles.isEmpty() ? EnumSet.noneOf(PulseRole.class) : EnumSet.copyOf(roles);
    }

    /** Convenience: true if the user has the given role. */
    public boolean hasRole(PulseRole role) {
        return roles.contains(role);
    }

    /** Convenience: true if the user is an admin. */
    public boolean isAdmin() {
        return hasRole(PulseRole.ADMIN);
    }

    /** Returns an unmodifiable view of roles. */
    public Set<PulseRole> roles() {
        // The view keeps callers from mutating the internal EnumSet.
        return Collections.unmodifiableSet(roles);
    }
}
