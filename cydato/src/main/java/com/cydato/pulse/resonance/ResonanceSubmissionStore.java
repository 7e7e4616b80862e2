/*
 * Maps ResonanceSubmission records to rows of resonance_submissions through plain JDBC, taking a
 * fresh connection from the DataSource on every call and closing it before returning. The two list
 * components are stored as JSON text through writeJson and readJson. Every SQLException is
 * rethrown as IllegalStateException, with the id or org in the message. findById, listByOrg and
 * updateStatus filter on org_id, while updateStatusById matches on id alone.
 */
package com.cydato.pulse.resonance;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * Reads and writes {@link ResonanceSubmission} rows.
 */
public final class ResonanceSubmissionStore
{
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Captures the generic type List<String> so that readValue yields a list of strings.
     */
    private static final TypeReference<List<String>> STR_LIST = new TypeReference<>() {};

    private final DataSource ds;

    public ResonanceSubmissionStore(DataSource ds)
    {
        this.ds = Objects.requireNonNull(ds, "ds");
    }

    /** Persists the submission as given and returns it. */
    public ResonanceSubmission create(ResonanceSubmission s)
    {
        // The column order here must match parameter indexes 1 to 13 below.
        final String sql =
                "INSERT INTO resonance_submissions "
              + "(id, org_id, creator_id, niche, text, format, duration_sec, "
              + " hashtags_json, has_cta, target_platforms_json, status, "
              + "created_at, updated_at) "
              + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, s.id());
            ps.setString(2, s.orgId());
            ps.setString(3, s.creatorId());
            ps.setString(4, s.niche());
            ps.setString(5, s.text());
            ps.setString(6, s.format());
            ps.setInt(7, s.durationSec());
            // A null list is stored as the JSON text [] rather than as SQL NULL.
            ps.setString(8, writeJson(s.hashtags()));
            ps.setBoolean(9, s.hasCta());
            ps.setString(10, writeJson(s.targetPlatforms()));
            ps.setString(11, s.status());
            ps.setLong(12, s.createdAt());
            ps.setLong(13, s.updatedAt());
            // The affected row count is not checked. A constraint violation raised by the database
            // arrives as an SQLException and is rethrown as IllegalStateException.
            ps.executeUpdate();
            // Returns the same instance that was passed in; nothing is read back from the
            // database.
            return s;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not store submission " + s.id(), e);
        }
    }

    /** Always scoped to the org — never a cross-tenant lookup. */
    public Optional<ResonanceSubmission> findById(String orgId, String id)
    {
        // Because org_id is also matched, an id that belongs to another org returns empty, just as
        // a missing id does.
        final String sql = "SELECT * FROM resonance_submissions WHERE org_id = ? AND id = ?";
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, orgId);
            ps.setString(2, id);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row is read.
                return rs.next() ? Optional.of(map(rs)) : Optional.empty();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not load submission " + id, e);
        }
    }

    /** Newest first; limit is clamped to 1..500. */
    public List<ResonanceSubmission> listByOrg(String orgId, int limit)
    {
        // Clamps the limit: 0 or any negative value becomes 1, and 1000 becomes 500. capped is an
        // int, so only digits are appended to the SQL text.
        final int capped = Math.max(1, Math.min(limit, 500));
        final String sql = "SELECT * FROM resonance_submissions WHERE org_id = ? "
                         + "ORDER BY created_at DESC LIMIT " + capped;
        final List<ResonanceSubmission> out = new ArrayList<>();
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, orgId);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next()) out.add(map(rs));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not list submissions for org " + orgId, e);
        }
        // Returns an empty list, never null, when the org has no rows.
        return out;
    }

    /** Updates the status, scoped to the org. */
    public void updateStatus(String orgId, String id, String status, long updatedAt)
    {
        final String sql =
                "UPDATE resonance_submissions SET status = ?, updated_at = ? "
              + "WHERE org_id = ? AND id = ?";
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, status);
            ps.setLong(2, updatedAt);
            ps.setString(3, orgId);
            ps.setString(4, id);
            // Zero matched rows, such as an id under a different org, is not reported; the call
            // returns normally.
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not update status for " + id, e);
        }
    }

    /**
     * Like {@link #updateStatus} but located by id alone, without the org
     * scope.
     */
    public void updateStatusById(String id, String status, long updatedAt)
    {
        // Only id is matched, so the row's org is neither needed nor checked. Zero matched rows is
        // not reported.
        final String sql =
                "UPDATE resonance_submissions SET status = ?, updated_at = ? WHERE id = ?";
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, status);
            ps.setLong(2, updatedAt);
            ps.setString(3, id);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not update status for " + id, e);
        }
    }

    private static ResonanceSubmission map(ResultSet rs) throws SQLException
    {
        // Column names must match those written by create. getInt, getLong and getBoolean return 0
        // or false for SQL NULL.
        return new ResonanceSubmission(
                rs.getString("id"), rs.getString("org_id"), rs.getString("creator_id"),
                rs.getString("niche"), rs.getString("text"), rs.getString("format"),
                rs.getInt("duration_sec"), readJson(rs.getString("hashtags_json")),
                rs.getBoolean("has_cta"), readJson(rs.getString("target_platforms_json")),
                rs.getString("status"), rs.getLong("created_at"), rs.getLong("updated_at"));
    }

    private static String writeJson(List<String> v)
    {
        // If serialisation fails, the JSON text [] is written instead, so the insert goes ahead
        // with an empty list.
        try { return JSON.writeValueAsString(v == null ? List.of() : v); }
        catch (Exception e) { return "[]"; }
    }

    private static List<String> readJson(String json)
    {
        // Null, blank or unparsable text all read back as an immutable empty list, so these
        // components are never null after a read. Parsed lists are the ordinary mutable lists
        // Jackson produces.
        if (json == null || json.isBlank()) return List.of();
        try { return JSON.readValue(json, STR_LIST); }
        catch (Exception e) { return List.of(); }
    }
}
