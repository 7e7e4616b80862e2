package com.cydato.pulse.persistence.stores;

import java.util.List;
import java.util.Optional;

/**
 * SPI for organization (tenant) persistence.
 */
public interface OrganizationStore {

    // ── Organization CRUD ────────────────────────────────────────────────

    /** Create a new root-level organization. */
    Organization create(String name, String slug);

    /**
     * Create an organization with a specific parent (for nested sub-orgs).
     *
     * @param parentOrgId parent organization ID, or {@code null} for a root org
     */
    Organization create(String name, String slug, String parentOrgId);

    /**
     * Delete an organization.
     *
     * @param orgId organization ID
     */
    void delete(String orgId);

    /** List all direct child organizations of the given parent. */
    List<Organization> findChildren(String parentOrgId);

    /**
     * An unknown ID comes back as an empty Optional, not null.
     */
    Optional<Organization> findById(String id);
    /**
     * The slug is a second lookup key alongside the ID.
     */
    Optional<Organization> findBySlug(String slug);
    List<Organization> listAll();
    /**
     * Only the name is passed; this interface has no call that changes a slug, so findBySlug
     * lookups are not affected by renaming through it.
     */
    void updateName(String id, String name);

    /** True if no organizations exist in the system. */
    boolean isEmpty();

    // ── Membership ───────────────────────────────────────────────────────

    /** Add a user to an organization. */
    void addMember(String orgId, String userId, String role);

    /**
     * Remove a member from organization.
     * @param orgId ID of the org to remove member from.
     * @param userId ID of the user to remove from org.
     */
    void removeMember(String orgId, String userId);

    /** Get the user's role in a specific organization. */
    Optional<String> getMemberRole(String orgId, String userId);

    /** List organisations a user belongs to. */
    List<OrgSummary> getOrganizationsForUser(String userId);

    /** List all members of an organization. */
    List<OrgMember> getMembers(String orgId);

    /**
     * Create a default organization for a user.
     */
    Organization createDefaultOrg(String userId);

    // ── Model records ────────────────────────────────────────────────────

    /**
     * @param parentOrgId parent organization ID, or {@code null} for root orgs
     */
    record Organization(String id, String name, String slug, String ownerId, String createdAt, boolean enabled, String parentOrgId) {}

    /**
     * role is a plain string at this level, with no fixed set of values enforced by the type;
     * joinedAt is likewise a string, not a parsed time.
     */
    record OrgMember(String orgId, String userId, String role, String joinedAt) {}

    /**
     * Organization summary for agent/API responses.
     *
     * @param parentOrgId parent organization ID, or {@code null} for root orgs
     */
    record OrgSummary(String id, String name, String slug, String role, int memberCount, String parentOrgId) {}
}
