/*
 * Stores organizations and their memberships in two SQL tables, pulse_organizations and
 * pulse_org_members, and takes a fresh connection from the DataSource for every operation. create
 * validates its input, derives a unique slug, inserts the organization row, enrolls the owner
 * through addMember, seeds roles through RoleBootstrap and writes an Owner grant, each step on its
 * own connection with no transaction around them. Reads turn rows into Organization values through
 * mapOrg, and delete removes members, role grants and the organization inside one transaction.
 * Timestamps are kept as Instant text, and initSchema must have created the tables before any
 * other method runs.
 */
package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.security.OrgContext;
import com.cydato.pulse.security.rbac.RoleBootstrap;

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

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 (SQL) implementation of {@link OrganizationStore}.
 *
 * <p>Tables are created by {@link #initSchema(DataSource)}.
 */
public final class H2OrganizationStore implements OrganizationStore {

    private static final Logger log = LoggerFactory.getLogger(H2OrganizationStore.class);

    /**
     * Every method borrows its own connection from this pool and closes it with
     * try-with-resources, so the store keeps no connection between calls.
     */
    private final DataSource dataSource;
    /** Resolved once at construction from the {@link DataSource}; used to
     *  build dialect-specific upsert SQL. */
    private final SqlDialect dialect;

    /**
     * Creates a new store backed by the given {@link DataSource}.
     *
     * @param dataSource the JDBC datasource; must not be null
     */
    public H2OrganizationStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.dialect = SqlDialect.forDataSource(dataSource);
    }

    /**
     * Idempotent schema bootstrap for the organization tables. The
     * {@code parent_org_id} column is nullable so top-level organizations
     * need no parent.
     *
     * @param dataSource target JDBC datasource
     */
    static void initSchema(DataSource dataSource) {
        // Both CREATE statements use IF NOT EXISTS, so calling this on every startup leaves
        // existing tables and rows untouched. Timestamps are VARCHAR columns holding
        // Instant.toString text, which is why the queries below cast them before ordering.
        try (java.sql.Connection conn = dataSource.getConnection();
             java.sql.Statement stmt = conn.createStatement()) {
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
            // Membership is keyed on (org_id, user_id), so a user has at most one member_role per
            // organization, and addMember relies on this key for its upsert.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_org_members (
                        org_id VARCHAR(36) NOT NULL,
                        user_id VARCHAR(36) NOT NULL,
                        member_role VARCHAR(32) NOT NULL,
                        joined_at VARCHAR(64) NOT NULL,
                        PRIMARY KEY (org_id, user_id)
                    )
                    """);
            // The secondary index on user_id serves getOrganizationsForUser, which filters
            // memberships by user rather than by the leading org_id key column.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_org_members_user ON pulse_org_members (user_id)");
        } catch (SQLException e) {
            // Wraps the checked SQLException in an unchecked one, as most methods below do.
            throw new RuntimeException("Failed to initialize organization schema", e);
        }
    }

    @Override
    public Organization create(String name, String ownerId) {
        // Delegates with a null parent, which produces a top-level organization.
        return create(name, ownerId, null);
    }

    @Override
    public Organization create(String name, String ownerId, String parentOrgId) {
        // A null name or owner throws NullPointerException and a blank name throws
        // IllegalArgumentException, all before any row is written.
        Objects.requireNonNull(name, "name must not be null");
        Objects.requireNonNull(ownerId, "ownerId must not be null");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // Only presence is tested, at the cost of one findById query, so a parent that exists but
        // is disabled is still accepted.
        if (parentOrgId != null) {
            // Reject dangling parent references at write time.
            if (findById(parentOrgId).isEmpty()) {
                throw new IllegalArgumentException(
                        "parent organization does not exist: " + parentOrgId);
            }
        }

        String id = UUID.randomUUID().toString();
        // toSlug keeps only lowercase ASCII letters, digits and hyphens, so a name made entirely
        // of other characters, such as punctuation or non-Latin script, gives an empty slug and
        // falls back to org.
        String slug = toSlug(name);
        if (slug.isEmpty()) {
            slug = "org";
        }

        // Ensure slug uniqueness by appending a suffix if needed
        String uniqueSlug = slug;
        int suffix = 1;
        // Each candidate costs one query: if acme and acme-1 are taken, the loop tries acme, then
        // acme-1, and settles on acme-2. The suffix is always added to the base slug, never to an
        // earlier candidate.
        while (findBySlug(uniqueSlug).isPresent()) {
            uniqueSlug = slug + "-" + suffix++;
        }

        // One ISO-8601 string serves as both created_at and the Owner grant's granted_at, so the
        // two record the same instant.
        String now = Instant.now().toString();
        // Built from the local values rather than read back after the insert, so the returned
        // object matches what was bound below.
        Organization org = new Organization(id, name, uniqueSlug, ownerId, now, true, parentOrgId);

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_organizations (id, org_name, slug, owner_id, created_at, enabled, parent_org_id) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, name);
            ps.setString(3, uniqueSlug);
            ps.setString(4, ownerId);
            ps.setString(5, now);
            ps.setBoolean(6, true);
            ps.setString(7, parentOrgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A slug or primary key conflict surfaces here as a RuntimeException, and no
            // membership, seed roles or grant exist yet for the failed organization.
            throw new RuntimeException("Failed to create organization: " + name, e);
        }

        // Add the owner as the first member with ADMIN role
        addMember(id, ownerId, "ADMIN");

        // Seed the standard roles for the new org.
        RoleBootstrap.ensureSeedRoles(dataSource, id);

        // Grant the creator the Owner Role explicitly (additive on top of
        // the pulse_org_members.ADMIN row).
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_user_roles (org_id, user_id, role_name, granted_by, granted_at) "
                             + "VALUES (?, ?, 'Owner', ?, ?)")) {
            // The role name Owner is a literal in the SQL. The owner is bound both as grantee and
            // as granter, and granted_at reuses the creation time.
            ps.setString(1, id);
            ps.setString(2, ownerId);
            ps.setString(3, ownerId); // self-granted at creation
            ps.setString(4, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Non-fatal: the org itself is already created.
            log.warn("Failed to grant Owner role to creator of org {}: {}", id, e.getMessage());
        }

        // Reached even when the Owner grant failed, because that failure is only logged, so
        // callers get the organization either way.
        log.info("Organization created: {} (slug={}, owner={})", name, uniqueSlug, ownerId);
        return org;
    }

    @Override
    public Optional<Organization> findById(String id) {
        // id is the primary key, so at most one row matches. A null id binds SQL NULL, which
        // equals nothing, so the result is Optional.empty.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id "
                             + "FROM pulse_organizations WHERE id = ?")) {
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
        // slug is UNIQUE, so at most one row matches. create calls this in a loop while it looks
        // for a free slug.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id "
                             + "FROM pulse_organizations WHERE slug = ?")) {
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
        List<Organization> orgs = new ArrayList<>();
        // The cast makes the order chronological. Instant.toString leaves out a zero fraction, so
        // an instant exactly on a second ends in its seconds digits then Z. As text, that sorts
        // after a later instant in the same second that prints a fraction, because a period comes
        // before Z. Disabled organizations are included.
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id "
                             + "FROM pulse_organizations ORDER BY CAST(created_at AS TIMESTAMP WITH TIME ZONE)")) {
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
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_organizations SET org_name = ? WHERE id = ?")) {
            // Unlike create, this does no validation and leaves the slug unchanged. An unknown
            // orgId updates no row and raises nothing.
            ps.setString(1, newName);
            ps.setString(2, orgId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update org name", e);
        }
    }

    @Override
    public boolean isEmpty() {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM pulse_organizations")) {
            // COUNT(*) without GROUP BY always returns exactly one row, so the result of next() is
            // not checked.
            rs.next();
            return rs.getInt(1) == 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to check if org store is empty", e);
        }
    }

    @Override
    public void addMember(String orgId, String userId, String role) {
        // The setString calls below assume the placeholders follow the column order given here:
        // org_id, user_id, member_role, joined_at. Reordering either list here needs a matching
        // change in the bindings.
        String sql = dialect.upsert(
                "pulse_org_members",
                List.of("org_id", "user_id"),
                List.of("member_role", "joined_at"));

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            ps.setString(2, userId);
            ps.setString(3, role);
            // joined_at is taken at call time, not passed in by the caller.
            ps.setString(4, Instant.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to add member to org", e);
        }
    }

    @Override
    public void removeMember(String orgId, String userId) {
        // Only the membership row is deleted; this method does not touch grants in
        // pulse_user_roles, and removing a non-member is a silent no-op.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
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
        // Reads the role from the membership table, for example ADMIN for an owner enrolled by
        // create. An empty result means the user is not a member.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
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
        // Each row pairs one membership of the user with its organization. The correlated subquery
        // counts every member of that organization, the user included, so an organization whose
        // only member is its creator reports 1. Disabled organizations are filtered out here,
        // although listAll returns them.
        String sql = """
                SELECT o.id, o.org_name, o.slug, o.parent_org_id, m.member_role,
                       (SELECT COUNT(*) FROM pulse_org_members m2 WHERE m2.org_id = o.id) AS member_count
                FROM pulse_organizations o
                JOIN pulse_org_members m ON o.id = m.org_id
                WHERE m.user_id = ? AND o.enabled = TRUE
                ORDER BY CAST(o.created_at AS TIMESTAMP WITH TIME ZONE)
                """;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new OrgSummary(
                            rs.getString("id"),
                            rs.getString("org_name"),
                            rs.getString("slug"),
                            rs.getString("member_role"),
                            rs.getInt("member_count"),
                            rs.getString("parent_org_id")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get orgs for user: " + userId, e);
        }
        return result;
    }

    @Override
    public List<Organization> findChildren(String parentOrgId) {
        // Returns direct children only; grandchildren need a further call per child. A null parent
        // would bind parent_org_id = NULL, which matches nothing, so it is rejected up front.
        Objects.requireNonNull(parentOrgId, "parentOrgId must not be null");
        List<Organization> orgs = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, org_name, slug, owner_id, created_at, enabled, parent_org_id "
                             + "FROM pulse_organizations WHERE parent_org_id = ? ORDER BY CAST(created_at AS TIMESTAMP WITH TIME ZONE)")) {
            ps.setString(1, parentOrgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    orgs.add(mapOrg(rs));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list child orgs of: " + parentOrgId, e);
        }
        return orgs;
    }

    @Override
    public void delete(String orgId) {
        Objects.requireNonNull(orgId, "orgId must not be null");
        // Run the deletion in bootstrap scope.
        OrgContext.scopedToBootstrap(() -> deleteInternal(orgId));
    }

    private void deleteInternal(String orgId) {
        // All three deletes share one connection so they commit or roll back together. Autocommit
        // is switched off for the work and restored in finally, before the connection closes, so
        // the pooled connection goes back in its earlier mode.
        try (java.sql.Connection conn = dataSource.getConnection()) {
            boolean prevAuto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pulse_org_members WHERE org_id = ?")) {
                    ps.setString(1, orgId);
                    ps.executeUpdate();
                }
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pulse_user_roles WHERE org_id = ?")) {
                    ps.setString(1, orgId);
                    ps.executeUpdate();
                } catch (java.sql.SQLException ignored) {
                    // Failure to clear role grants does not abort the deletion.
                }
                // An id that does not exist affects no rows and still commits normally.
                try (java.sql.PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pulse_organizations WHERE id = ?")) {
                    ps.setString(1, orgId);
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (java.sql.SQLException e) {
                // A failure in the member or organization delete undoes all of the work. The
                // exception is then rethrown and wrapped by the outer catch.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(prevAuto);
            }
        } catch (java.sql.SQLException e) {
            throw new RuntimeException("Failed to delete organization: " + orgId, e);
        }
    }

    @Override
    public List<OrgMember> getMembers(String orgId) {
        List<OrgMember> result = new ArrayList<>();
        // Uses the same timestamp cast as listAll, so members come back in real join order,
        // earliest first.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT org_id, user_id, member_role, joined_at "
                             + "FROM pulse_org_members WHERE org_id = ? ORDER BY CAST(joined_at AS TIMESTAMP WITH TIME ZONE)")) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new OrgMember(
                            rs.getString("org_id"),
                            rs.getString("user_id"),
                            rs.getString("member_role"),
                            rs.getString("joined_at")));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get members for org: " + orgId, e);
        }
        return result;
    }

    @Override
    public Organization createDefaultOrg(String ownerId) {
        // The name is fixed, so repeated calls produce the slugs my-organization,
        // my-organization-1 and so on.
        return create("My Organization", ownerId);
    }

    /* ------------------------------------------------------------------ */
    /*  Helpers                                                            */
    /* ------------------------------------------------------------------ */

    private static Organization mapOrg(ResultSet rs) throws SQLException {
        // Columns are read by name, so every SELECT feeding this must list all seven organization
        // columns. parent_org_id comes back null for top-level organizations.
        return new Organization(
                rs.getString("id"),
                rs.getString("org_name"),
                rs.getString("slug"),
                rs.getString("owner_id"),
                rs.getString("created_at"),
                rs.getBoolean("enabled"),
                rs.getString("parent_org_id"));
    }

    private static String toSlug(String name) {
        // Lower-cases the name, strips everything but a-z, digits, whitespace and hyphens, turns
        // each run of whitespace into one hyphen, collapses repeated hyphens and trims one from
        // each end. For example, "  Acme & Co. -Labs " becomes "  acme  co -labs ", then
        // "-acme-co--labs-", then "-acme-co-labs-", and finally "acme-co-labs".
        return name.toLowerCase()
                .replaceAll("[^a-z0-9\\s-]", "")
                .replaceAll("\\s+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }
}
