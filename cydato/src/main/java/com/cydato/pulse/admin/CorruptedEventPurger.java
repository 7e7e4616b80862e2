package com.cydato.pulse.admin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleaner for oversized rows in {@code pulse_events}.
 *
 * <p>The purger:
 *
 * <ol>
 *   <li>Runs {@code SELECT id, topic, "KEY", "VALUE", "TIMESTAMP" FROM pulse_events
 *       WHERE LENGTH("VALUE") > N} against the supplied connection.</li>
 *   <li>Dumps every match into a TSV backup file under {@code backupDir},
 *       so operators can grep event content after the purge.</li>
 *   <li>DELETEs the matching rows.</li>
 *   <li>Logs a single WARN summarising {purgedCount, topicCount,
 *       backupPath}.</li>
 * </ol>
 *
 * <p>Fail-soft: every step traps {@link SQLException} and returns
 * "no work" rather than throwing. If the backup file can't be written
 * the rows are NOT deleted.
 *
 * <p>{@code LENGTH()} counts characters, not bytes, so the threshold is
 * compared against the character length of the value.
 */
public final class CorruptedEventPurger {

    private static final Logger log = LoggerFactory.getLogger(CorruptedEventPurger.class);

    /** Maximum allowed payload size. Anything larger is purged. */
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024; // 1 MB

    /** Payload head-truncation for the backup file. */
    private static final int PAYLOAD_HEAD_BYTES = 256;

    private final Connection connection;
    private final Path backupDir;

    public CorruptedEventPurger(Connection connection, Path backupDir) {
        this.connection = connection;
        this.backupDir = backupDir;
    }

    /** Purge result snapshot for the boot log. */
    public record PurgeResult(int purgedCount, int topicCount, Path backupPath) {
    }

    /**
     * Run the purge end-to-end. Fail-soft — never throws.
     *
     * @return a {@link PurgeResult} summarising what happened. A zero
     *         purge is a normal result (no corrupted rows found).
     */
    public PurgeResult purge() {
        // Keyed by row id so a row is counted once.
        Map<String, CorruptedRow> doomed = new LinkedHashMap<>();
        String selectSql = "SELECT id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\" "
                + "FROM pulse_events "
                + "WHERE LENGTH(\"VALUE\") > ?";
        try (PreparedStatement ps = connection.prepareStatement(selectSql)) {
            // The bound is 1024 * 1024 = 1,048,576. Only rows strictly longer than that match, so
            // a value of exactly 1,048,576 characters is kept.
            ps.setInt(1, MAX_PAYLOAD_BYTES);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString("id");
                    String topic = rs.getString("topic");
                    String key = rs.getString("KEY");
                    String value = rs.getString("VALUE");
                    long ts = rs.getLong("TIMESTAMP");
                    // byteSize is the UTF-8 length, so it can exceed the character length the
                    // query filtered on. For example, 1,048,577 two-byte characters record
                    // 2,097,154.
                    int byteSize = value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
                    // The backup keeps only the first 256 chars of each payload. A null VALUE gets
                    // an empty head and a byteSize of 0.
                    String head = value == null ? ""
                            : (value.length() > PAYLOAD_HEAD_BYTES ? value.substring(0, PAYLOAD_HEAD_BYTES) : value);
                    // Keying by id means a repeated id overwrites the earlier entry. Insertion
                    // order keeps backup lines and deletes in scan order.
                    doomed.put(id, new CorruptedRow(id, topic, key, ts, byteSize, head));
                }
            }
        } catch (SQLException e) {
            log.warn("CorruptedEventPurger: failed to scan pulse_events for oversized rows: {}",
                    e.getMessage());
            // A failed scan returns the same zero result as "nothing found". Only the WARN log
            // tells them apart.
            return new PurgeResult(0, 0, null);
        }

        if (doomed.isEmpty()) {
            log.info("CorruptedEventPurger: no oversized events found (> {} bytes).", MAX_PAYLOAD_BYTES);
            return new PurgeResult(0, 0, null);
        }

        // Backup-then-delete: if the backup write fails we refuse the delete.
        Path backupPath = writeBackup(doomed);
        // A null path only comes from the IOException branch, so no row is deleted without a
        // written backup file.
        if (backupPath == null) {
            log.warn("CorruptedEventPurger: backup write failed — refusing to delete {} oversized rows. "
                    + "Fix the data dir permissions and retry on next boot.", doomed.size());
            return new PurgeResult(0, 0, null);
        }

        int purged = 0;
        // Deleting by id one row at a time means a row already gone adds 0, so purged can be less
        // than doomed.size().
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM pulse_events WHERE id = ?")) {
            for (String id : doomed.keySet()) {
                ps.setString(1, id);
                purged += ps.executeUpdate();
            }
        } catch (SQLException e) {
            // The loop stops at the first failure. purged counts only rows deleted before it, and
            // the result still reports them with the backup path.
            log.warn("CorruptedEventPurger: DELETE failed mid-batch after purging {} of {} rows: {}",
                    purged, doomed.size(), e.getMessage());
        }

        // This counts distinct topics over every scanned row, including rows whose delete failed.
        // A null topic counts as one topic.
        int topicCount = (int) doomed.values().stream().map(CorruptedRow::topic).distinct().count();
        log.warn("Purged {} corrupted events (> {} bytes) from {} topics. Backup: {}",
                purged, MAX_PAYLOAD_BYTES, topicCount, backupPath.toAbsolutePath());
        return new PurgeResult(purged, topicCount, backupPath);
    }

    /** Write a TSV backup of every doomed row. Returns the path on success, {@code null} on failure. */
    private Path writeBackup(Map<String, CorruptedRow> doomed) {
        // The stamp has one-second resolution. Two runs in the same second resolve to the same
        // file, and newBufferedWriter without options truncates it.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"));
        Path file = backupDir.resolve("pulse-events-corrupted-backup-" + stamp + ".tsv");
        try {
            Files.createDirectories(backupDir);
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                w.write("id\ttopic\tkey\ttimestamp\tbyteSize\tpayloadHead");
                w.newLine();
                for (CorruptedRow row : doomed.values()) {
                    w.write(safe(row.id()));
                    w.write('\t');
                    w.write(safe(row.topic()));
                    w.write('\t');
                    w.write(safe(row.key()));
                    w.write('\t');
                    w.write(Long.toString(row.timestamp()));
                    w.write('\t');
                    w.write(Integer.toString(row.byteSize()));
                    w.write('\t');
                    w.write(safe(row.payloadHead()));
                    w.newLine();
                }
            }
            return file;
        } catch (IOException e) {
            log.warn("CorruptedEventPurger: failed to write backup TSV to {}: {}",
                    file.toAbsolutePath(), e.getMessage());
            return null;
        }
    }

    /** Strip tabs / newlines so the TSV stays parseable. */
    private static String safe(String v) {
        // A null field and an empty field look the same in the file.
        if (v == null) return "";
        return v.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** One row of the scan — held long enough to write a backup line. */
    private record CorruptedRow(String id, String topic, String key, long timestamp, int byteSize, String payloadHead) {
    }

    /**
     * Convenience entry-point. Returns silently when the
     * {@code pulse_events} table doesn't exist.
     *
     * @param connection a connection on the data DB
     * @param backupDir resolved backup directory
     */
    public static PurgeResult runIfTableExists(Connection connection, Path backupDir) {
        boolean tableExists = false;
        try (Statement s = connection.createStatement();
             ResultSet rs = s.executeQuery(
                     "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
                             + "WHERE UPPER(TABLE_NAME) = 'PULSE_EVENTS'")) {
            // The name is matched case-insensitively through UPPER(TABLE_NAME).
            if (rs.next()) tableExists = true;
        } catch (SQLException e) {
            // A failed probe leaves tableExists false, so the purge is skipped with only a DEBUG
            // line.
            log.debug("CorruptedEventPurger: table-existence probe failed: {}", e.getMessage());
        }
        if (!tableExists) {
            log.debug("CorruptedEventPurger: pulse_events table not present — skipping.");
            return new PurgeResult(0, 0, null);
        }
        return new CorruptedEventPurger(connection, backupDir).purge();
    }
}
