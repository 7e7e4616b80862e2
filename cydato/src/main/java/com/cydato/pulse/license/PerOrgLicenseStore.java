package com.cydato.pulse.license;

import com.cydato.pulse.exception.PulseConfigException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-organization license plan overrides, stored in the
 * {@code pulse_org_licenses} table.
 *
 * <p>The resolved plan for an organization is:
 * <ol>
 *   <li>This store, if a row exists for the org.</li>
 *   <li>Otherwise, the supplied instance-level plan.</li>
 * </ol>
 *
 * <p>{@link Source} records where each entry came from. An existing
 * {@link Source#ADMIN_OVERRIDE} row is kept when a {@link Source#INSTANCE}
 * write arrives for the same org.
 */
public final class PerOrgLicenseStore {

    private static final Logger log = LoggerFactory.getLogger(PerOrgLicenseStore.class);

    /**
     * Where a {@link OrgLicense} entry came from. Stored as a string in the
     * DB so values can be added without a schema change.
     */
    public enum Source {
        /** Derived from the instance-wide license. */
        INSTANCE("instance"),
        /** Pushed by the license server. */
        LICENSE_SERVER("license-server"),
        /** Set by an instance admin. */
        ADMIN_OVERRIDE("admin-override");

        private final String wireValue;
        Source(String w) { this.wireValue = w; }
        public String wireValue() { return wireValue; }

        /**
         * Null and unrecognised strings both read as INSTANCE, so such a row is never treated as
         * ADMIN_OVERRIDE and any later upsert replaces it.
         */
        public static Source parse(String s) {
            if (s == null) return INSTANCE;
            return switch (s) {
                case "instance" -> INSTANCE;
                case "license-server" -> LICENSE_SERVER;
                case "admin-override" -> ADMIN_OVERRIDE;
                default -> INSTANCE; // forward-compat: unknown sources fall back to a non-exempt value
            };
        }
    }

    /**
     * Per-org plan record. {@code expiresAt} is nullable (no expiry);
     * when set, callers should treat the plan as {@link LicensePlan#FREE}
     * after that instant — see {@link #effectivePlan(String, LicensePlan, Instant)}.
     */
    public record OrgLicense(
            String orgId,
            LicensePlan plan,
            Instant expiresAt,
            Source source,
            Instant updatedAt,
            String updatedBy) {

        /**
         * A FREE plan is returned as-is, and a null expiry never lapses. The test is strictly
         * after, so the plan still holds at the exact expiry instant. With expiresAt 12:00:00Z, a
         * now of 12:00:00Z gives the plan and 12:00:01Z gives FREE.
         */
        public LicensePlan effectivePlan(Instant now) {
            if (LicensePlan.FREE.equals(plan)) return LicensePlan.FREE;
            if (expiresAt == null) return plan;
            return now.isAfter(expiresAt) ? LicensePlan.FREE : plan;
        }
    }

    private final DataSource dataSource;

    public PerOrgLicenseStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // Runs on construction, so a store is never built without the table. A failure surfaces as
        // PulseConfigException.
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // Instants are stored as ISO-8601 text from Instant.toString and read back with
            // Instant.parse. The plan column holds LicensePlan.name() and source holds
            // Source.wireValue().
            stmt.execute("    CREATE TABLE IF NOT EXISTS pulse_org_licenses (\n"
                    + "        org_id     VARCHAR(36) PRIMARY KEY,\n"
                    + "        plan       VARCHAR(16) NOT NULL,\n"
                    + "        expires_at VARCHAR(64),\n"
                    + "        source     VARCHAR(32) NOT NULL,\n"
                    + "        updated_at VARCHAR(64) NOT NULL,\n"
                    + "        updated_by VARCHAR(36)\n"
                    + "    )\n");
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to init pulse_org_licenses schema", e);
        }
    }

    /**
     * Resolve the effective plan for {@code orgId}. Returns the per-org
     * override if one exists, otherwise the supplied instance-level
     * {@code instancePlan}. Expiry is honoured: an expired row falls
     * straight back to {@link LicensePlan#FREE}.
     */
    public LicensePlan effectivePlan(String orgId, LicensePlan instancePlan, Instant now) {
        // Any row wins over instancePlan, and an expired row resolves to FREE rather than to
        // instancePlan. A blank id and a failed read both come back empty here, so those cases get
        // instancePlan.
        Optional<OrgLicense> override = get(orgId);
        if (override.isEmpty()) return instancePlan;
        return override.get().effectivePlan(now);
    }

    public Optional<OrgLicense> get(String orgId) {
        // Blank ids skip the query entirely.
        if (orgId == null || orgId.isBlank()) return Optional.empty();
        String sql = "SELECT org_id, plan, expires_at, source, updated_at, updated_by "
                + "FROM pulse_org_licenses WHERE org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                return Optional.of(readRow(rs));
            }
        } catch (SQLException e) {
            // Callers cannot tell a read failure from "no row".
            log.warn("Failed to read pulse_org_licenses for org {}", orgId, e);
            return Optional.empty();
        }
    }

    public Map<String, OrgLicense> listAll() {
        String sql = "SELECT org_id, plan, expires_at, source, updated_at, updated_by "
                + "FROM pulse_org_licenses ORDER BY org_id";
        // Insertion order keeps the ORDER BY org_id ordering. On a failure mid-scan, the rows read
        // so far are returned.
        Map<String, OrgLicense> out = new LinkedHashMap<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                OrgLicense row = readRow(rs);
                out.put(row.orgId(), row);
            }
        } catch (SQLException e) {
            log.warn("Failed to list pulse_org_licenses", e);
        }
        return out;
    }

    /**
     * Upsert a plan record. An existing {@link Source#ADMIN_OVERRIDE} row is
     * preserved against an incoming {@link Source#INSTANCE} write.
     */
    public synchronized OrgLicense upsert(String orgId, LicensePlan plan, Instant expiresAt,
                                          Source source, String updatedBy) {
        Objects.requireNonNull(orgId, "orgId");
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(source, "source");

        // Respect admin overrides: an existing ADMIN_OVERRIDE row wins
        // over an incoming INSTANCE write.
        if (source == Source.INSTANCE) {
            // Only INSTANCE writes consult the existing row; LICENSE_SERVER and ADMIN_OVERRIDE
            // writes replace whatever is stored. This read and the MERGE below run under the
            // object's lock, so upserts on the same store cannot interleave between them.
            Optional<OrgLicense> existing = get(orgId);
            if (existing.isPresent() && existing.get().source() == Source.ADMIN_OVERRIDE) {
                // The stored row comes back unchanged: nothing is written and updatedAt is not
                // bumped.
                return existing.get();
            }
        }

        // Kept as a string so the returned record's updatedAt is exactly the stored text parsed
        // back.
        String now = Instant.now().toString();
        String expiresStr = expiresAt == null ? null : expiresAt.toString();
        // H2-style MERGE with KEY inserts, or replaces every column of the row matching org_id. A
        // null expiresAt therefore clears a previous expiry.
        String sql = "MERGE INTO pulse_org_licenses "
                + "(org_id, plan, expires_at, source, updated_at, updated_by) "
                + "KEY (org_id) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            // Stored by enum name and read back with valueOf, so renaming a LicensePlan constant
            // breaks reading existing rows.
            ps.setString(2, plan.name());
            ps.setString(3, expiresStr);
            ps.setString(4, source.wireValue());
            ps.setString(5, now);
            ps.setString(6, updatedBy);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Unlike reads, write failures are thrown to the caller.
            throw new RuntimeException("Failed to upsert pulse_org_licenses for " + orgId, e);
        }
        return new OrgLicense(orgId, plan, expiresAt, source, Instant.parse(now), updatedBy);
    }

    /**
     * Remove the override for {@code orgId}, reverting to the instance-level
     * fallback. Returns true if a row was actually deleted.
     */
    public synchronized boolean clearOverride(String orgId, String clearedBy) {
        // clearedBy is only logged, never stored.
        String sql = "DELETE FROM pulse_org_licenses WHERE org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, orgId);
            int n = ps.executeUpdate();
            if (n > 0) {
                log.info("Cleared per-org license override for {} (cleared by {})", orgId, clearedBy);
                return true;
            }
            return false;
        } catch (SQLException e) {
            log.warn("Failed to clear override for {}", orgId, e);
            // False covers both "no row" and a failed delete.
            return false;
        }
    }

    /**
     * LicensePlan.valueOf and Instant.parse throw unchecked exceptions on unknown plan names or
     * malformed timestamps. The SQLException handlers in get and listAll do not catch them.
     */
    private static OrgLicense readRow(ResultSet rs) throws SQLException {
        String expiresStr = rs.getString("expires_at");
        return new OrgLicense(
                rs.getString("org_id"),
                LicensePlan.valueOf(rs.getString("plan")),
                expiresStr == null ? null : Instant.parse(expiresStr),
                Source.parse(rs.getString("source")),
                Instant.parse(rs.getString("updated_at")),
                rs.getString("updated_by"));
    }
}
