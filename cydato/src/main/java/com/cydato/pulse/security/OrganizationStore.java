/*
 * Persists organizations and their memberships in two SQL tables on a connection the caller
 * supplies, and creates those tables when the store is constructed. Creating an organization
 * checks that any parent exists, derives a unique slug from the name, inserts the row and then
 * enrolls the owner as an ADMIN member through the same upsert that addMember exposes. Lookups and
 * listings map rows through a single mapper. Deleting removes the member rows and then the
 * organization row in one transaction. All methods share the one connection and wrap SQLException
 * in RuntimeException.
 */
package com.cydato.pulse.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OrganizationStore — SQL-backed store for organizations and membership management.
 * <p>
 * Users can belong to multiple organizations.
 * <p>
 * The class itself holds no mutable state beyond the shared connection.
 */
public final class OrganizationStore implements AutoCloseable,
        com.cydato.pulse.persistence.stores.OrganizationStore {

    private static final Logger log = LoggerFactory.getLogger(OrganizationStore.class);

    /**
     * Every method runs on this connection, and close never closes it. Because delete switches its
     * auto-commit mode for a while, work that other threads run on it during a delete falls inside
     * that transaction.
     */
    private final Connection connection;

    /**
     * The schema step runs on every construction; the IF NOT EXISTS clauses make repeat runs
     * no-ops against tables that already exist.
     */
    public OrganizationStore(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "connection must not be null");
        initSchema();
    }

    /**
     * The created_at and joined_at columns hold Instant.toString() text, so ORDER BY casts them to
     * a timestamp; the text alone misorders instants whose fractions differ in length.
     */
    private void initSchema() {
        // parent_org_id is nullable and has no foreign key, so the parent check in create is the
        // only link to a parent row; the user_id index serves getOrganizationsForUser, while the
        // composite primary key already covers lookups by org_id.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_organizations (
                        id VARCHAR(36) PRIMARY KEY,
                        org_name VARCHAR(255) NOT NULL,
                        slug VARCHAR(255) UNIQUE NOT NULL,
                        owner_id VARCHAR(36) NOT NULL,
                        created_at VARCHAR(64) NOT NULL,
                        enabled BOOLEAN NOT NULL DEFAULT TRUE,
                        parent_org_id VARCHAR(36)
                    )
                    """);
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_org_members (
                        org_id VARCHAR(36) NOT NULL,
                        user_id VARCHAR(36) NOT NULL,
                        member_role VARCHAR(32) NOT NULL,
                        joined_at VARCHAR(64) NOT NULL,
                        PRIMARY KEY (org_id, user_id)
                    )
                    """);
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_org_members_user ON pulse_org_members (user_id)
                    """);
        } catch (SQLException e) {
            // A schema failure surfaces from the constructor, so no store object is returned.
            throw new RuntimeException("Failed to initialize organization schema", e);
        }
    }

    // ---- Organization CRUD ----

    /** Create a new top-level organization. */
    @Override
    public Organization create(String name, String ownerId) {
        // A null parent marks the organization as top-level.
        return create(name, ownerId, null);
    }

    /** Create a new organization, optionally nested under a parent. */
    @Override
    public Organization create(String name, String ownerId, String parentOrgId) {
        // Null or blank names are rejected before any database work; ownerId is only checked for
        // null, not for an existing user.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(ownerId, "ownerId must not be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // Optional parent must exist (when provided).
        if (parentOrgId != null && findById(parentOrgId).isEmpty()) {
            // The parent is looked up with findById, which ignores the enabled flag, so a disabled
            // parent still qualifies.
            throw new IllegalArgumentException("parent organization does not exist: " + parentOrgId);
        }
        String id = UUID.randomUUID().toString();
        String slug = toSlug(name);
        // toSlug strips everything but ASCII letters, digits, whitespace and hyphens, so a name
        // like "!!!" yields an empty slug and falls back to "org".
        if (slug.isEmpty()) {
            slug = "org";
        }
        // Ensure uniqueness by appending a counter if needed
        String uniqueSlug = slug;
        // Suffixes count up from 1 until findBySlug finds nothing: if "ops" and "ops-1" exist, the
        // loop tries "ops", then "ops-1", then settles on "ops-2". The UNIQUE slug column still
        // rejects a duplicate inserted by another caller between this check and the insert; that
        // surfaces as the RuntimeException below.
        int suffix = 1;
        while (findBySlug(uniqueSlug).isPresent()) {
            uniqueSlug = slug + "-" + suffix++;
        }
        // Instant.toString text is stored as is, and the ORDER BY clauses cast it back to a
        // timestamp.
        String now = Instant.now().toString();
        // The returned object is built before the insert, but the caller only receives it after
        // both the insert and the owner's membership upsert succeed.
        Organization org = new Organization(id, name, uniqueSlug, ownerId, now, true, parentOrgId);

        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO pulse_organizations (id, org_name, slug, owner_id, created_at, enabled, parent_org_id) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, uniqueSlug);
            ps.setString(4, ownerId);
            ps.setString(5, now);
            ps.setBoolean(6, true);
            ps.setString(7, parentOrgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create organization: " + name, e);
        }

        // Owner is automatically an ADMIN member
        addMember(id, ownerId, "ADMIN");
        log.info("Organization created: {} (slug={}, owner={})", name, uniqueSlug, ownerId);
        return org;
    }

    /**
     * Return all orgs that have {@code parentOrgId} as their parent,
     * ordered by creation time.
     */
    @Override
    public List<Organization> findChildren(String parentOrgId) {
        // Top-level organizations have a NULL parent, which "= ?" never matches, so this query
        // cannot list them; null is therefore rejected up front.
        Objects.requireNonNull(parentOrgId, "parentOrgId must not be null");
        List<Organization> orgs = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id "
                + "FROM pulse_organizations WHERE parent_org_id = ? ORDER BY CAST(created_at AS TIMESTAMP WITH TIME ZONE)")) {
            ps.setString(1, parentOrgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) orgs.add(mapOrg(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list child orgs of: " + parentOrgId, e);
        }
        return orgs;
    }

    /**
     * Delete an organization row AND all of its members in one transaction.
     * {@code OrganizationStore} only owns the {@code pulse_organizations} and
     * {@code pulse_org_members} tables; child organizations are not touched.
     */
    @Override
    public void delete(String orgId) {
        // Deleting an unknown id affects zero rows in both statements and still commits without
        // error.
        Objects.requireNonNull(orgId, "orgId must not be null");
        try {
            // The caller's auto-commit mode is saved so the finally block restores it. If the
            // caller already had auto-commit off, the commit below also commits any work it left
            // pending.
            boolean prevAuto = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Member rows go first, so no membership is left pointing at an organization that
                // no longer exists.
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM pulse_org_members WHERE org_id = ?")) {
                    ps.setString(1, orgId);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM pulse_organizations WHERE id = ?")) {
                    ps.setString(1, orgId);
                    ps.executeUpdate();
                }
                connection.commit();
            } catch (SQLException e) {
                // Rolling back undoes the member deletion if the organization delete fails; the
                // rethrown exception is then wrapped by the outer catch.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(prevAuto);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to delete organization: " + orgId, e);
        }
    }

    @Override
    public Optional<Organization> findById(String id) {
        // Disabled organizations are returned too; only getOrganizationsForUser filters on
        // enabled.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id FROM pulse_organizations WHERE id = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapOrg(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to find org by id: " + id, e);
        }
    }

    @Override
    public Optional<Organization> findBySlug(String slug) {
        // Besides direct lookups, create calls this repeatedly while probing for a free slug.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id FROM pulse_organizations WHERE slug = ?")) {
            ps.setString(1, slug);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapOrg(rs));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to find org by slug: " + slug, e);
        }
    }

    @Override
    public List<Organization> listAll() {
        // Every row is returned, including disabled and child organizations.
        List<Organization> orgs = new ArrayList<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id FROM pulse_organizations ORDER BY CAST(created_at AS TIMESTAMP WITH TIME ZONE)")) {
            while (rs.next()) {
                orgs.add(mapOrg(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list organizations", e);
        }
        return orgs;
    }

    @Override
    public void updateName(String orgId, String newName) {
        // The slug keeps the value derived from the original name. An unknown id updates nothing
        // and raises no error, and unlike create there is no blank-name check.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE pulse_organizations SET org_name = ? WHERE id = ?")) {
            ps.setString(1, newName);
            ps.setString(2, orgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update org name", e);
        }
    }

    @Override
    public boolean isEmpty() {
        // COUNT(*) always yields exactly one row, so rs.next() is not checked.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM pulse_organizations")) {
            rs.next();
            return rs.getInt(1) == 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to check if org store is empty", e);
        }
    }

    // ---- Membership ----

    @Override
    public void addMember(String orgId, String userId, String role) {
        // Use MERGE (upsert) to be idempotent
        try (PreparedStatement ps = connection.prepareStatement(
                "MERGE INTO pulse_org_members (org_id, user_id, member_role, joined_at) VALUES (?, ?, ?, ?)")) {
            // MERGE matches on the (org_id, user_id) primary key, so calling it again for the same
            // pair overwrites member_role and resets joined_at to now rather than failing. The
            // role string is stored as given, with no validation.
            ps.setString(1, orgId);
            ps.setString(2, userId);
            ps.setString(3, role);
            ps.setString(4, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to add member to org", e);
        }
    }

    @Override
    public void removeMember(String orgId, String userId) {
        // Removing the owner's membership leaves owner_id on the organization row unchanged.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM pulse_org_members WHERE org_id = ? AND user_id = ?")) {
            ps.setString(1, orgId);
            ps.setString(2, userId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to remove member from org", e);
        }
    }

    @Override
    public Optional<String> getMemberRole(String orgId, String userId) {
        // An empty result means the user has no membership row for that organization.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT member_role FROM pulse_org_members WHERE org_id = ? AND user_id = ?")) {
            ps.setString(1, orgId);
            ps.setString(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getString("member_role"));
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get member role", e);
        }
    }

    @Override
    public List<OrgSummary> getOrganizationsForUser(String userId) {
        List<OrgSummary> result = new ArrayList<>();
        // The join keeps one row per organization the user belongs to, together with that user's
        // role. The correlated subquery counts all members of each organization, the user
        // included, so the count is at least 1. Disabled organizations are excluded.
        String sql = """
                SELECT o.id, o.org_name, o.slug, o.parent_org_id, m.member_role,
                       (SELECT COUNT(*) FROM pulse_org_members m2 WHERE m2.org_id = o.id) AS member_count
                FROM pulse_organizations o
                JOIN pulse_org_members m ON o.id = m.org_id
                WHERE m.user_id = ? AND o.enabled = TRUE
                ORDER BY CAST(o.created_at AS TIMESTAMP WITH TIME ZONE)
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new OrgSummary(
                            rs.getString("id"),
                            rs.getString("org_name"),
                            rs.getString("slug"),
                            rs.getString("member_role"),
                            rs.getInt("member_count"),
                            rs.getString("parent_org_id")
                    ));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get orgs for user: " + userId, e);
        }
        return result;
    }

    @Override
    public List<OrgMember> getMembers(String orgId) {
        List<OrgMember> result = new ArrayList<>();
        // Members are returned oldest-first by joined_at; an upsert through addMember moves a
        // member's position, because it resets that timestamp.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT org_id, user_id, member_role, joined_at FROM pulse_org_members WHERE org_id = ? ORDER BY CAST(joined_at AS TIMESTAMP WITH TIME ZONE)")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new OrgMember(
                            rs.getString("org_id"),
                            rs.getString("user_id"),
                            rs.getString("member_role"),
                            rs.getString("joined_at")
                    ));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get members for org: " + orgId, e);
        }
        return result;
    }

    /**
     * Create a default organization for a user and return it.
     * Always a top-level org (no parent).
     */
    @Override
    public Organization createDefaultOrg(String ownerId) {
        // The fixed name gives the slug "my-organization"; a second default organization gets
        // "my-organization-1" through the suffix loop in create.
        return create("My Organization", ownerId);
    }

    // ---- Helpers ----

    private Organization mapOrg(ResultSet rs) throws SQLException {
        // The column labels match the SELECT lists in findById, findBySlug, listAll and
        // findChildren; a query that omits one of them fails here with an SQLException.
        return new Organization(
                rs.getString("id"),
                rs.getString("org_name"),
                rs.getString("slug"),
                rs.getString("owner_id"),
                rs.getString("created_at"),
                rs.getBoolean("enabled"),
                rs.getString("parent_org_id")
        );
    }

    /**
     * Convert a human-readable name to a URL-friendly slug.
     * "Operations Team" → "operations-team"
     */
    private static String toSlug(String name) {
        // Example: "  R&D Team -- West " becomes "  r&d team -- west ", then "  rd team -- west "
        // after stripping, "-rd-team---west-" after collapsing whitespace, "-rd-team-west-" after
        // merging hyphens, and finally "rd-team-west" once the edge hyphens are trimmed.
        return name.toLowerCase()
                .replaceAll("[^a-z0-9\\s-]", "")
                .replaceAll("\\s+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }

    /**
     * Only a log line is written; the store keeps working afterwards, since the connection stays
     * open.
     */
    @Override
    public void close() {
        // The connection is owned by the caller -- do not close it here.
        log.info("OrganizationStore closed");
    }
}
