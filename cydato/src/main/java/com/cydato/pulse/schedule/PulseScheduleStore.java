/*
 * Persists schedule records in a relational table through JDBC, opening a connection from the data
 * source for each call and closing it when the call ends. The constructor creates the table and
 * adds the org column before any other method can run. Update, find, findAll and delete each check
 * OrgContext.isBypassed(): when bypassed, the SQL matches on id alone; otherwise it adds an org_id
 * condition bound to OrgContext.currentOrDefault(). Insert always stamps that org id on the new
 * row. Instants are stored as epoch milliseconds, and SQL NULL stands for a missing next or last
 * run time.
 */
package com.cydato.pulse.schedule;

import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.security.OrgContext;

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

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed store for {@link PulseSchedule} rows.
 *
 * <p>Creates the {@code pulse_schedules} table with a single
 * CREATE TABLE IF NOT EXISTS in the constructor.
 *
 * <p>Obtains a connection from the data source per call. Reads and writes are
 * scoped to the current org unless {@link OrgContext} is bypassed.
 */
public final class PulseScheduleStore {

    private static final Logger log = LoggerFactory.getLogger(PulseScheduleStore.class);

    private final DataSource dataSource;

    public PulseScheduleStore(Connection connection) {
        // Wraps the single connection so the rest of the class only deals with a DataSource.
        this(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")));
    }

    public PulseScheduleStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // Schema setup runs inside the constructor, so a database that cannot be reached or
        // written makes construction throw IllegalStateException instead of failing on the first
        // call.
        initSchema();
    }

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement s = conn.createStatement()) {
            s.execute("""
                CREATE TABLE IF NOT EXISTS pulse_schedules (
                    id          VARCHAR(36) PRIMARY KEY,
                    name        VARCHAR(255) NOT NULL,
                    pipeline_id VARCHAR(36),
                    topic       VARCHAR(255) NOT NULL,
                    kind        VARCHAR(16) NOT NULL,
                    expression  VARCHAR(255) NOT NULL,
                    timezone    VARCHAR(64) NOT NULL,
                    payload     CLOB,
                    status      VARCHAR(16) NOT NULL,
                    created_at  BIGINT NOT NULL,
                    updated_at  BIGINT NOT NULL,
                    next_run_at BIGINT,
                    last_run_at BIGINT
                )
                """);
            // Org-scope the schedule store; existing rows inherit the default org id.
            try {
                // The org column is added in its own try block, so a database that rejects this
                // ALTER still keeps the table created above. Rows that already exist get the
                // column default as their org.
                s.execute("ALTER TABLE pulse_schedules ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'");
            } catch (SQLException ignored) {
                // Failure to add the column is ignored.
            }
        } catch (SQLException e) {
            // Schema failures surface as unchecked exceptions, the same way every other method
            // here reports SQL errors.
            throw new IllegalStateException("Failed to init pulse_schedules schema", e);
        }
    }

    /** Insert a new schedule row. Caller assigns id + timestamps. */
    public void insert(PulseSchedule s) {
        final String sql =
                "INSERT INTO pulse_schedules (org_id, id, name, pipeline_id, topic, kind, expression, "
                + "timezone, payload, status, created_at, updated_at, next_run_at, last_run_at) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The org id takes placeholder 1, so bind starts at 2 and fills the thirteen remaining
            // columns in the order the INSERT lists them.
            ps.setString(1, OrgContext.currentOrDefault());
            bind(ps, s, /*startAt*/ 2);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to insert schedule " + s.id(), e);
        }
    }

    /** Update an existing schedule row (status, next_run_at, etc.). */
    public void update(PulseSchedule s) {
        // Bypass is read once, so the SQL text and the binding of placeholder 13 always agree
        // within this call.
        final boolean bypass = OrgContext.isBypassed();
        final String sql =
                "UPDATE pulse_schedules SET name=?, pipeline_id=?, topic=?, kind=?, "
                + "expression=?, timezone=?, payload=?, status=?, updated_at=?, "
                + "next_run_at=?, last_run_at=? WHERE id=?"
                + (bypass ? "" : " AND org_id=?");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, s.name());
            ps.setString(2, s.pipelineId());
            ps.setString(3, s.topic());
            ps.setString(4, s.kind().name());
            ps.setString(5, s.expression());
            ps.setString(6, s.timezone());
            ps.setString(7, s.payload());
            ps.setString(8, s.status());
            // The UPDATE sets neither created_at nor org_id, so a row keeps its creation time and
            // its org after insert. updated_at is taken from the record as given.
            ps.setLong(9, s.updatedAt().toEpochMilli());
            setNullableLong(ps, 10, s.nextRunAt());
            setNullableLong(ps, 11, s.lastRunAt());
            ps.setString(12, s.id());
            if (!bypass) {
                ps.setString(13, OrgContext.currentOrDefault());
            }
            int rows = ps.executeUpdate();
            // A zero count means no row has this id in the current org, or in any org when
            // bypassed. It is only logged, not thrown.
            if (rows == 0) {
                log.warn("update() found no schedule row with id={} for current org", s.id());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update schedule " + s.id(), e);
        }
    }

    public Optional<PulseSchedule> find(String id) {
        final boolean bypass = OrgContext.isBypassed();
        final String sql = bypass
                ? "SELECT * FROM pulse_schedules WHERE id=?"
                : "SELECT * FROM pulse_schedules WHERE id=? AND org_id=?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            if (!bypass) ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                // id is the primary key, so at most one row matches. Without bypass, a row from
                // another org reads as empty.
                return rs.next() ? Optional.of(readRow(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read schedule " + id, e);
        }
    }

    public List<PulseSchedule> findAll() {
        final boolean bypass = OrgContext.isBypassed();
        List<PulseSchedule> out = new ArrayList<>();
        // Rows are listed newest first by creation time. When bypassed, rows from every org are
        // returned in one list.
        final String sql = bypass
                ? "SELECT * FROM pulse_schedules ORDER BY created_at DESC"
                : "SELECT * FROM pulse_schedules WHERE org_id=? ORDER BY created_at DESC";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            if (!bypass) ps.setString(1, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readRow(rs));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to list schedules", e);
        }
        return out;
    }

    /**
     * Deleting an id that does not exist, or that belongs to another org, changes no row and
     * raises nothing.
     */
    public void delete(String id) {
        final boolean bypass = OrgContext.isBypassed();
        final String sql = bypass
                ? "DELETE FROM pulse_schedules WHERE id=?"
                : "DELETE FROM pulse_schedules WHERE id=? AND org_id=?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id);
            if (!bypass) ps.setString(2, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete schedule " + id, e);
        }
    }

    /**
     * startIdx lets insert put org_id ahead of these fields. The order of the set calls below must
     * match the INSERT column list.
     */
    private static void bind(PreparedStatement ps, PulseSchedule s, int startIdx) throws SQLException {
        int i = startIdx;
        ps.setString(i++, s.id());
        ps.setString(i++, s.name());
        ps.setString(i++, s.pipelineId());
        ps.setString(i++, s.topic());
        ps.setString(i++, s.kind().name());
        ps.setString(i++, s.expression());
        ps.setString(i++, s.timezone());
        ps.setString(i++, s.payload());
        ps.setString(i++, s.status());
        ps.setLong(i++, s.createdAt().toEpochMilli());
        ps.setLong(i++, s.updatedAt().toEpochMilli());
        setNullableLong(ps, i++, s.nextRunAt());
        setNullableLong(ps, i++, s.lastRunAt());
    }

    /**
     * Binds an absent Instant as an SQL NULL typed BIGINT, matching the column type, and any other
     * value as epoch milliseconds.
     */
    private static void setNullableLong(PreparedStatement ps, int idx, Instant value) throws SQLException {
        if (value == null) ps.setNull(idx, java.sql.Types.BIGINT);
        else               ps.setLong(idx, value.toEpochMilli());
    }

    /**
     * kind is written with Kind.name(), so valueOf maps it back. A stored value that names no
     * constant throws IllegalArgumentException.
     */
    private static PulseSchedule readRow(ResultSet rs) throws SQLException {
        return new PulseSchedule(
                rs.getString("id"),
                rs.getString("name"),
                rs.getString("pipeline_id"),
                rs.getString("topic"),
                PulseSchedule.Kind.valueOf(rs.getString("kind")),
                rs.getString("expression"),
                rs.getString("timezone"),
                rs.getString("payload"),
                rs.getString("status"),
                Instant.ofEpochMilli(rs.getLong("created_at")),
                Instant.ofEpochMilli(rs.getLong("updated_at")),
                readInstant(rs, "next_run_at"),
                readInstant(rs, "last_run_at"));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what separates a missing time from a real
     * value of 0. For example, a NULL next_run_at gives null, not 1970-01-01T00:00:00Z.
     */
    private static Instant readInstant(ResultSet rs, String col) throws SQLException {
        long v = rs.getLong(col);
        return rs.wasNull() ? null : Instant.ofEpochMilli(v);
    }
}
