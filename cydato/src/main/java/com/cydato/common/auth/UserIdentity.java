package com.cydato.common.auth;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents an authenticated user identity with identity provider metadata
 * and tenant-scoped role assignment.
 *
 * <p>Immutable value object. Use {@link #create} to construct new instances.
 *
 * @param id          unique user identifier (UUID)
 * @param email       user's email address
 * @param name        user's display name
 * @param avatarUrl   URL to user's avatar image
 * @param provider    the identity provider
 * @param providerId  the user's unique ID at the provider
 * @param tenantId    the tenant this user belongs to
 * @param role        the user's role within the tenant
 * @param createdAt   when the user identity was created
 * @param lastLoginAt when the user last authenticated
 */
public record UserIdentity(
        String id,
        String email,
        String name,
        String avatarUrl,
        OAuthProvider provider,
        String providerId,
        String tenantId,
        Role role,
        Instant createdAt,
        Instant lastLoginAt
) {

    /** Supported identity providers. */
    public enum OAuthProvider {
        GOOGLE,
        GITHUB,
        LDAP,
        LOCAL
    }

    /** User roles within a tenant, ordered by decreasing privilege. */
    public enum Role {
        /** Highest privilege. */
        OWNER,
        /** Manage resources and infrastructure. */
        ADMIN,
        /** Manage resources. */
        MEMBER,
        /** Lowest privilege. */
        VIEWER
    }

    /** Canonical constructor with validation. */
    public UserIdentity {
        Objects.requireNonNull(id, "id must not be null");
        Objects.requireNonNull(email, "email must not be null");
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(provider, "provider must not be null");
        Objects.requireNonNull(providerId, "providerId must not be null");
        Objects.requireNonNull(tenantId, "tenantId must not be null");
        Objects.requireNonNull(role, "role must not be null");
        Objects.requireNonNull(createdAt, "createdAt must not be null");
        Objects.requireNonNull(lastLoginAt, "lastLoginAt must not be null");
    }

    /**
     * Create a new UserIdentity with a generated UUID and the current timestamp.
     *
     * @param email      user's email address
     * @param name       user's display name
     * @param avatarUrl  URL to avatar image (may be null)
     * @param provider   identity provider
     * @param providerId provider-specific user ID
     * @param tenantId   the tenant to assign the user to
     * @param role       the user's initial role
     * @return a new UserIdentity
     */
    public static UserIdentity create(String email, String name, String avatarUrl,
                                      OAuthProvider provider, String providerId,
                                      String tenantId, Role role) {
        Instant now = Instant.now();
        return new UserIdentity(
                UUID.randomUUID().toString(),
                email, name, avatarUrl,
                provider, providerId, tenantId, role,
                now, now
        );
    }

    /**
     * Create a copy with an updated last-login timestamp.
     */
    public UserIdentity withLastLogin() {
        return new UserIdentity(id, email, name, avatarUrl, provider, providerId,
                tenantId, role, createdAt, Instant.now());
    }

    /**
     * Create a copy with the tenant and role changed.
     */
    public UserIdentity withTenant(String newTenantId, Role newRole) {
        return new UserIdentity(id, email, name, avatarUrl, provider, providerId,
                newTenantId, newRole, createdAt, lastLoginAt);
    }

    /**
     * Create a copy with the role changed.
     */
    public UserIdentity withRole(Role newRole) {
        return new UserIdentity(id, email, name, avatarUrl, provider, providerId,
                tenantId, newRole, createdAt, lastLoginAt);
    }

    /**
     * Check if this user has at least the given role privilege level.
     * Higher-privilege roles pass checks for lower roles.
     */
    public boolean hasRole(Role minimumRole) {
        return this.role.ordinal() <= minimumRole.ordinal();
    }

    /**
     * Check if this user can manage resources in their tenant (MEMBER, ADMIN, or OWNER).
     */
    public boolean canManageResources() {
        return hasRole(Role.MEMBER);
    }

    /**
     * Check if this user can manage infrastructure in their tenant (ADMIN or OWNER).
     */
    public boolean canManageInfrastructure() {
        return hasRole(Role.ADMIN);
    }

    @Override
    public String toString() {
        return "UserIdentity{id='%s', email='%s', name='%s', provider=%s, tenant='%s', role=%s}"
                .formatted(id, email, name, provider, tenantId, role);
    }
}
