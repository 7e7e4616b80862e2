package com.cydato.pulse.pvcs;

import com.cydato.pulse.exception.PulseConfigException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-backed persistent store for guardian reputation data.
 *
 * <p>Stores guardian reputation metrics in the {@code guardian_reputation} table.</p>
 */
public final class ReputationStore implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ReputationStore.class);

    private final Connection connection;

    /**
     * Creates a new ReputationStore backed by the given JDBC connection.
     *
     * <p>Automatically creates the {@code guardian_reputation} table
     * if it does not exist.</p>
     *
     * @param connection JDBC connection
     */
    public ReputationStore(Connection connection) {
        // The store does not own this connection. close() leaves it open, and every method here
        // uses it directly.
        this.connection = Objects.requireNonNull(connection, "connection");
        // Unlike the other methods, schema failures are thrown as PulseConfigException, so a store
        // is never constructed without its table.
        initSchema();
    }

    /**
     * Creates the guardian_reputation table if it does not exist.
     */
    private void initSchema() {
        try (Statement stmt = connection.createStatement()) {
            // IF NOT EXISTS lets the constructor run again against an existing database without
            // error.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS guardian_reputation (
                        guardian_id VARCHAR(255) PRIMARY KEY,
                        domain VARCHAR(255),
                        acceptance_rate DOUBLE NOT NULL DEFAULT 0.0,
                        total_votes INT NOT NULL DEFAULT 0,
                        minority_rate DOUBLE NOT NULL DEFAULT 0.0,
                        excluded BOOLEAN NOT NULL DEFAULT FALSE,
                        last_updated TIMESTAMP NOT NULL
                    )
                """);
            // This index backs the excluded = TRUE lookup in loadExcludedGuardianIds.
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_reputation_excluded
                    ON guardian_reputation (excluded)
                """);
        } catch (SQLException e) {
            throw new PulseConfigException("Failed to initialize guardian_reputation schema", e);
        }
    }

    /**
     * Saves a guardian's reputation record.
     *
     * <p>Uses MERGE ... KEY for upsert semantics.</p>
     *
     * @param record the reputation record to save
     */
    public void save(ReputationRecord record) {
        Objects.requireNonNull(record, "record");
        // MERGE INTO ... KEY is the H2 upsert form. An existing guardian_id row has every column
        // overwritten; otherwise a row is inserted.
        String sql = """
                MERGE INTO guardian_reputation (guardian_id, domain, acceptance_rate, total_votes,
                                               minority_rate, excluded, last_updated)
                KEY (guardian_id)
                VALUES (?, ?, ?, ?, ?, ?, ?)
            """;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, record.guardianId());
            ps.setString(2, record.domain());
            ps.setDouble(3, record.acceptanceRate());
            ps.setInt(4, record.totalVotes());
            ps.setDouble(5, record.minorityRate());
            ps.setBoolean(6, record.excluded());
            // lastUpdated must be non-null. Timestamp.from rejects null with an exception that the
            // SQLException handler below does not catch.
            ps.setTimestamp(7, Timestamp.from(record.lastUpdated()));
            ps.executeUpdate();
        } catch (SQLException e) {
            // Errors are logged and swallowed, so callers get no signal that the write failed.
            log.error("Failed to save reputation for guardian {}", record.guardianId(), e);
        }
    }

    /**
     * Loads a guardian's reputation record by guardian ID.
     *
     * @param guardianId the guardian identifier
     * @return the reputation record, or empty if not found
     */
    public Optional<ReputationRecord> load(String guardianId) {
        Objects.requireNonNull(guardianId, "guardianId");
        String sql = """
                SELECT guardian_id, domain, acceptance_rate, total_votes, minority_rate,
                       excluded, last_updated
                FROM guardian_reputation
                WHERE guardian_id = ?
            """;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, guardianId);
            try (ResultSet rs = ps.executeQuery()) {
                // guardian_id is the primary key, so at most one row can match.
                if (rs.next()) {
                    return Optional.of(fromResultSet(rs));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to load reputation for guardian {}", guardianId, e);
        }
        // Reached both when no row exists and after a logged SQL error; the caller sees the same
        // result in both cases.
        return Optional.empty();
    }

    /**
     * Loads all reputation records.
     *
     * @return list of all reputation records
     */
    public List<ReputationRecord> loadAll() {
        String sql = """
                SELECT guardian_id, domain, acceptance_rate, total_votes, minority_rate,
                       excluded, last_updated
                FROM guardian_reputation
                ORDER BY guardian_id
            """;

        // Rows come back sorted by guardian_id. If an error occurs mid-read, the rows gathered so
        // far are returned.
        List<ReputationRecord> records = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                records.add(fromResultSet(rs));
            }
        } catch (SQLException e) {
            log.error("Failed to load all reputation records", e);
        }
        return records;
    }

    /**
     * Loads guardian IDs of all excluded guardians.
     *
     * @return list of excluded guardian IDs
     */
    public List<String> loadExcludedGuardianIds() {
        String sql = "SELECT guardian_id FROM guardian_reputation WHERE excluded = TRUE";
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getString("guardian_id"));
            }
        } catch (SQLException e) {
            log.error("Failed to load excluded guardian IDs", e);
        }
        // An SQL error yields an empty or partial list, which looks the same as having no excluded
        // guardians.
        return ids;
    }

    /**
     * Marks a guardian as excluded in the persistent store.
     *
     * @param guardianId the guardian identifier
     */
    public void markExcluded(String guardianId) {
        Objects.requireNonNull(guardianId, "guardianId");
        String sql = "UPDATE guardian_reputation SET excluded = TRUE, last_updated = ? WHERE guardian_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.from(Instant.now()));
            ps.setString(2, guardianId);
            int updated = ps.executeUpdate();
            // Zero rows means the guardian had no record. A placeholder is inserted instead:
            // already excluded, domain "unknown", with rates and votes set to zero.
            if (updated == 0) {
                // Record doesn't exist yet, create it
                save(new ReputationRecord(guardianId, "unknown", 0.0, 0, 0.0, true, Instant.now()));
            }
        } catch (SQLException e) {
            log.error("Failed to mark guardian {} as excluded", guardianId, e);
        }
    }

    /**
     * Deletes a guardian's reputation record.
     *
     * @param guardianId the guardian identifier
     */
    public void delete(String guardianId) {
        Objects.requireNonNull(guardianId, "guardianId");
        String sql = "DELETE FROM guardian_reputation WHERE guardian_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, guardianId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to delete reputation for guardian {}", guardianId, e);
        }
    }

    /**
     * Maps a ResultSet row to a ReputationRecord.
     */
    private ReputationRecord fromResultSet(ResultSet rs) throws SQLException {
        // A null last_updated is mapped to the current time instead of a null Instant.
        return new ReputationRecord(
                rs.getString("guardian_id"),
                rs.getString("domain"),
                rs.getDouble("acceptance_rate"),
                rs.getInt("total_votes"),
                rs.getDouble("minority_rate"),
                rs.getBoolean("excluded"),
                Optional.ofNullable(rs.getTimestamp("last_updated"))
                        .map(Timestamp::toInstant)
                        .orElse(Instant.now())
        );
    }

    /**
     * Logs the closing of the store; the connection itself is left open.
     */
    @Override
    public void close() {
        // Only logs. Whoever supplied the connection remains responsible for closing it.
        log.info("ReputationStore closed");
    }

    /**
     * DTO representing a guardian reputation record.
     *
     * @param guardianId     guardian identifier
     * @param domain         guardian's domain
     * @param acceptanceRate rate of accept votes (0.0 - 1.0)
     * @param totalVotes     cumulative vote count
     * @param minorityRate   rate of minority opinions
     * @param excluded       whether the guardian is excluded
     * @param lastUpdated    timestamp of the last update
     */
    public record ReputationRecord(
            String guardianId,
            String domain,
            double acceptanceRate,
            int totalVotes,
            double minorityRate,
            boolean excluded,
            Instant lastUpdated
    ) {
    }
}
