package com.cydato.pulse.persistence.migration;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.SatelliteDatabases;
import com.cydato.pulse.persistence.SchemaInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies every row from a source {@link PulseStore} database into a target one with the same
 * schema, e.g. from the embedded {@code H2} store to {@code PostgreSQL}.
 *
 * <p>Every target table is asserted empty before any rows are copied. To retry after a partial
 * failure, the target database has to be wiped (or replaced by a fresh one) before migrating
 * again.
 *
 * <p>After the bulk copy completes on a PostgreSQL target, every sequence-backed column of the
 * copied tables has its sequence reset to {@code MAX(col)} so subsequent inserts don't collide
 * with the migrated rows.
 */
public final class PulseMigrationTool {

    private static final Logger log = LoggerFactory.getLogger(PulseMigrationTool.class);

    /**
     * Table skipped during copy: Flyway's bookkeeping table is maintained separately by each
     * store.
     */
    private static final String FLYWAY_HISTORY = "flyway_schema_history";

    /** Batch size for {@code INSERT} statements. */
    private static final int BATCH_SIZE = 500;

    private PulseMigrationTool() {}

    /**
     * Migrate every row from {@code sourceUrl} into {@code targetUrl}.
     *
     * @param sourceUrl Pulse URL accepted by {@link PulseStore#open(String)} (e.g. an H2 file
     *                  path or a {@code jdbc:h2:...} URL).
     * @param targetUrl Pulse URL pointing at a fresh PostgreSQL database.
     * @return a {@link Result} summarising per-table row counts.
     * @throws MigrationException if any table contains pre-existing rows in the target database.
     */
    public static Result migrate(String sourceUrl, String targetUrl) {
        // Both stores close when this returns or throws, target first, then source.
        try (PulseStore source = PulseStore.open(sourceUrl);
             PulseStore target = PulseStore.open(targetUrl);
             SatelliteDatabases sourceSatellites = SatelliteDatabases.forPulseDbUrl(satelliteBase(sourceUrl));
             SatelliteDatabases targetSatellites = SatelliteDatabases.forPulseDbUrl(satelliteBase(targetUrl))) {
            Result result = migrate(source, target);
            // The satellite databases that the server keeps beside the store.
            List<TableStats> stats = new ArrayList<>(result.tables());
            for (String concern : List.of(SatelliteDatabases.CONCERN_EVENTS, SatelliteDatabases.CONCERN_COST,
                    SatelliteDatabases.CONCERN_TRAJECTORIES, SatelliteDatabases.CONCERN_CREDENTIAL_VAULT,
                    SatelliteDatabases.CONCERN_WORKSPACES)) {
                Connection dst = targetSatellites.connection(concern);
                List<TableStats> copied = copyConcern(concern, sourceSatellites.connection(concern), dst);
                stats.addAll(copied);
                if (targetSatellites.isPostgres()) {
                    try (Statement st = dst.createStatement()) {
                        for (TableStats ts : copied) {
                            if (ts.rowsCopied() > 0) resetSequencesForTable(st, currentSchema(dst), ts.table());
                        }
                    } catch (SQLException ex) {
                        throw new MigrationException("Failed to reset sequences for concern " + concern, ex);
                    }
                }
            }
            return new Result(Collections.unmodifiableList(stats), result.elapsed());
        }
    }

    /** The base that {@link SatelliteDatabases} takes: a PostgreSQL URL, or an H2 path without "jdbc:h2:". */
    private static String satelliteBase(String url) {
        return url.startsWith("jdbc:h2:") ? url.substring("jdbc:h2:".length()) : url;
    }

    /**
     * Variant for callers that already have open {@link PulseStore} handles.
     * The caller retains ownership of the stores and is responsible for closing them.
     */
    static Result migrate(PulseStore source, PulseStore target) {
        SchemaInfo srcInfo = source.schemaInfo();
        SchemaInfo dstInfo = target.schemaInfo();
        log.info("PulseMigrationTool: {} -> {}", srcInfo.backend(), dstInfo.backend());

        Map<String, DataSource> sourceConcerns = source.concernDataSources();
        Map<String, DataSource> targetConcerns = target.concernDataSources();

        // Concern sets must match exactly before anything is written; the sorted sets keep the
        // error message stable, e.g. "source-only=[a, b] target-only=[]".
        if (!sourceConcerns.keySet().equals(targetConcerns.keySet())) {
            Set<String> srcOnly = new TreeSet<>(sourceConcerns.keySet());
            srcOnly.removeAll(targetConcerns.keySet());
            Set<String> dstOnly = new TreeSet<>(targetConcerns.keySet());
            dstOnly.removeAll(sourceConcerns.keySet());
            throw new MigrationException(
                    "Source and target stores expose different concerns. source-only="
                            + srcOnly + " target-only=" + dstOnly);
        }

        // The target may already hold the bootstrap sentinel organization
        // (00000000-0000-0000-0000-000000000001). Copying the source's sentinel row onto the
        // same primary key would fail, so only that row is deleted here; the "target tables
        // are empty" precondition still holds for any real rows.
        evictTargetBootstrapSentinel(targetConcerns);

        // Timing starts after the sentinel eviction and covers both the row copy and the sequence
        // reset.
        long startNanos = System.nanoTime();
        List<TableStats> stats = new ArrayList<>();

        // Each concern commits in its own transaction, so a failure in a later concern leaves
        // earlier concerns committed in the target.
        for (var e : sourceConcerns.entrySet()) {
            String concern = e.getKey();
            DataSource src = e.getValue();
            // Never null here because the key sets were checked equal above.
            DataSource dst = targetConcerns.get(concern);
            List<TableStats> concernStats = copyConcern(concern, src, dst);
            stats.addAll(concernStats);
        }

        // PG-specific: align sequences so subsequent inserts on the target don't collide with
        // the migrated rows. Only fires when target is PostgreSQL.
        if ("postgresql".equals(dstInfo.backend())) {
            resetPostgresSequences(targetConcerns, stats);
        }

        Duration elapsed = Duration.ofNanos(System.nanoTime() - startNanos);
        log.info("PulseMigrationTool: done in {} ms, {} rows across {} tables",
                elapsed.toMillis(), stats.stream().mapToInt(TableStats::rowsCopied).sum(),
                stats.size());
        return new Result(Collections.unmodifiableList(stats), elapsed);
    }

    /**
     * Delete the well-known bootstrap sentinel organization row from the target's {@code main}
     * concern. No other rows are touched.
     */
    private static void evictTargetBootstrapSentinel(Map<String, DataSource> targetConcerns) {
        // A target without a "main" concern has no sentinel to evict.
        DataSource main = targetConcerns.get("main");
        if (main == null) {
            return;
        }
        String sentinelId = "00000000-0000-0000-0000-000000000001";
        try (var conn = main.getConnection();
             var ps = conn.prepareStatement(
                     "DELETE FROM pulse_organizations WHERE id = ?")) {
            ps.setString(1, sentinelId);
            // Zero deleted rows is the normal case for a target that was never bootstrapped.
            int deleted = ps.executeUpdate();
            if (deleted > 0) {
                log.info("evicted bootstrap sentinel org from target before migration");
            }
            // The bootstrap also seeded the sentinel's role definitions; they go with it.
            try (var roles = conn.prepareStatement("DELETE FROM pulse_role_definitions WHERE org_id = ?")) {
                roles.setString(1, sentinelId);
                roles.executeUpdate();
            }
        } catch (SQLException e) {
            // Surface-as-warning so a missing table doesn't fail the whole migration —
            // the next assertTargetEmpty pass will catch a leftover sentinel.
            log.warn("could not evict bootstrap sentinel from target: {}", e.getMessage());
        }
    }

    /**
     * Copies all user tables of one concern in a single target transaction: either every table's
     * rows commit or none do.
     */
    private static List<TableStats> copyConcern(String concern, DataSource src, DataSource dst) {
        try (Connection srcConn = src.getConnection();
             Connection dstConn = dst.getConnection()) {
            return copyConcern(concern, srcConn, dstConn);
        } catch (SQLException ex) {
            throw new MigrationException("Failed to open connections for concern " + concern, ex);
        }
    }

    private static List<TableStats> copyConcern(String concern, Connection srcConn, Connection dstConn) {
        // Table names come from the source; one that the target lacks is left out below.
        List<String> tables = new ArrayList<>(listUserTables(srcConn));
        // A table that its store creates at run time on H2 has no counterpart in the target's
        // migrations: on PostgreSQL the server keeps that store on the embedded H2 database in the
        // data dir, so its rows stay where they are.
        List<String> targetTables = listUserTables(dstConn);
        for (String table : List.copyOf(tables)) {
            if (!targetTables.contains(table)) {
                tables.remove(table);
                log.info("table {}.{} has no counterpart in the target; it stays in the source", concern, table);
            }
        }
        if (tables.isEmpty()) {
            return List.of();
        }
        List<TableStats> out = new ArrayList<>(tables.size());
        // Runs before auto-commit is turned off, so a non-empty target stops the concern
        // before any insert.
        assertTargetEmpty(concern, dstConn, tables);
        try {
            dstConn.setAutoCommit(false);
            for (String table : tables) {
                int rows = copyTable(concern, table, srcConn, dstConn);
                out.add(new TableStats(concern, table, rows));
            }
            dstConn.commit();
        } catch (SQLException | RuntimeException ex) {
            safeRollback(dstConn);
            throw new MigrationException(
                    "Failed to copy concern " + concern + ": " + ex.getMessage(), ex);
        }
        return out;
    }

    /**
     * Does not commit: rows stay in the caller's open transaction until the whole concern
     * succeeds.
     */
    private static int copyTable(String concern, String table, Connection src, Connection dst)
            throws SQLException {
        List<String> columns = listColumns(src, table);
        if (columns.isEmpty()) {
            log.warn("table {}.{} has no columns — skipping", concern, table);
            return 0;
        }
        // Each side quotes a column under the name its own database stores (matched ignoring
        // case); the table name is left unquoted and is case-folded by each database.
        Map<String, String> targetNames = new LinkedHashMap<>();
        for (String c : listColumns(dst, table)) targetNames.put(c.toLowerCase(Locale.ROOT), c);
        String colCsv = String.join(", ", columns.stream().map(c -> "\"" + c + "\"").toList());
        String targetCsv = String.join(", ", columns.stream()
                .map(c -> "\"" + targetNames.getOrDefault(c.toLowerCase(Locale.ROOT), c) + "\"").toList());
        String placeholders = String.join(", ", Collections.nCopies(columns.size(), "?"));
        // The explicit column list keeps result column i aligned with placeholder i of the insert.
        String selectSql = "SELECT " + colCsv + " FROM " + table;
        String insertSql = "INSERT INTO " + table + " (" + targetCsv + ") VALUES (" + placeholders + ")";

        int rowsCopied = 0;
        try (Statement srcStmt = src.createStatement();
             ResultSet rs = srcStmt.executeQuery(selectSql);
             PreparedStatement ins = dst.prepareStatement(insertSql)) {
            ResultSetMetaData md = rs.getMetaData();
            int colCount = md.getColumnCount();
            int inBatch = 0;
            while (rs.next()) {
                for (int i = 1; i <= colCount; i++) {
                    // Passing the source column's SQL type lets nulls be bound with a type.
                    // Character and binary LOBs are copied by value: bound as LOB objects, the
                    // PostgreSQL driver would store large-object OIDs in TEXT/BYTEA columns.
                    int type = md.getColumnType(i);
                    if (type == Types.CLOB || type == Types.NCLOB) {
                        ins.setString(i, rs.getString(i));
                    } else if (type == Types.BLOB) {
                        ins.setBytes(i, rs.getBytes(i));
                    } else {
                        ins.setObject(i, rs.getObject(i), type);
                    }
                }
                ins.addBatch();
                inBatch++;
                rowsCopied++;
                // Flushes every 500 rows: 1,234 rows run as batches of 500, 500 and then 234 after
                // the loop.
                if (inBatch >= BATCH_SIZE) {
                    ins.executeBatch();
                    inBatch = 0;
                }
            }
            if (inBatch > 0) {
                ins.executeBatch();
            }
        }
        // The count is of rows sent, not yet committed.
        log.info("copied {} rows  {}.{}", rowsCopied, concern, table);
        return rowsCopied;
    }

    /**
     * Enumerate user tables in the connection's current schema, sorted. Skips Flyway
     * bookkeeping. Returns lowercase names.
     */
    private static List<String> listUserTables(Connection conn) {
        List<String> tables = new ArrayList<>();
        try {
            String schemaFilter = currentSchema(conn);
            DatabaseMetaData md = conn.getMetaData();
            // Only base tables are listed, so views are excluded.
            try (ResultSet rs = md.getTables(conn.getCatalog(), schemaFilter, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
                    String name = rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT);
                    if (FLYWAY_HISTORY.equalsIgnoreCase(name)) {
                        continue;
                    }
                    tables.add(name);
                }
            }
        } catch (SQLException e) {
            throw new MigrationException("Failed to list tables: " + e.getMessage(), e);
        }
        // Sorting fixes the copy order and the order of the returned stats.
        Collections.sort(tables);
        return tables;
    }

    private static List<String> listColumns(Connection conn, String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        DatabaseMetaData md = conn.getMetaData();
        // The table is matched ignoring case (H2 stores unquoted names upper-case, PostgreSQL
        // lower-case); column names are returned as stored. No match skips the table with 0 rows.
        try (ResultSet rs = md.getColumns(conn.getCatalog(), currentSchema(conn), "%", "%")) {
            while (rs.next()) {
                if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    cols.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        return cols;
    }

    private static String currentSchema(Connection conn) throws SQLException {
        // A null schema disables schema filtering in the metadata lookups.
        String s = conn.getSchema();
        return s == null ? null : s;
    }

    private static void assertTargetEmpty(String concern, Connection dst, List<String> tables) {
        for (String table : tables) {
            try (Statement st = dst.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
                if (rs.next() && rs.getLong(1) > 0L) {
                    throw new MigrationException(
                            "Target table " + concern + "." + table + " is not empty (count="
                                    + rs.getLong(1) + "). Refusing to migrate into a non-empty database.");
                }
            } catch (SQLException ex) {
                throw new MigrationException(
                        "Target table " + concern + "." + table + " is unreadable: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * A failed rollback is only logged, so the exception that caused it is the one the caller
     * sees.
     */
    private static void safeRollback(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException rb) {
            log.warn("rollback failed: {}", rb.getMessage());
        }
    }

    /** Reset every sequence backing a column of the migrated tables on the target. */
    private static void resetPostgresSequences(
            Map<String, DataSource> concerns, List<TableStats> stats) {
        // Group stats by concern → table list. Only reset tables we copied rows into.
        Map<String, List<String>> tablesByConcern = new LinkedHashMap<>();
        for (TableStats ts : stats) {
            // Tables with no copied rows keep their sequences untouched.
            if (ts.rowsCopied() > 0) {
                tablesByConcern.computeIfAbsent(ts.concern(), k -> new ArrayList<>()).add(ts.table());
            }
        }
        for (var e : tablesByConcern.entrySet()) {
            DataSource ds = concerns.get(e.getKey());
            if (ds == null) {
                continue;
            }
            try (var conn = ds.getConnection();
                 var st = conn.createStatement()) {
                String schema = currentSchema(conn);
                for (String table : e.getValue()) {
                    resetSequencesForTable(st, schema, table);
                }
            } catch (SQLException ex) {
                throw new MigrationException(
                        "Failed to reset sequences for concern " + e.getKey(), ex);
            }
        }
    }

    /**
     * Sets each nextval-defaulted column's sequence of one table from the table's current maximum.
     */
    private static void resetSequencesForTable(Statement st, String schema, String table)
            throws SQLException {
        String qualified = schema == null ? table : schema + "." + table;
        // Find sequence-backed columns: those whose default is a nextval(...) clause.
        List<String> serialCols = new ArrayList<>();
        String sql = "SELECT column_name FROM information_schema.columns "
                + "WHERE table_schema = COALESCE(?, current_schema()) AND table_name = ? "
                + "AND column_default LIKE 'nextval(%'";
        try (var ps = st.getConnection().prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    serialCols.add(rs.getString(1));
                }
            }
        }
        for (String col : serialCols) {
            // setval to MAX(col) so nextval() returns MAX(col)+1. Without any value the sequence
            // is set to 1 with is_called=false, so nextval() returns 1.
            String setvalSql = "SELECT setval(pg_get_serial_sequence('" + qualified + "', '"
                    + col + "'), COALESCE((SELECT MAX(" + col + ") FROM " + qualified
                    + "), 1), (SELECT MAX(" + col + ") IS NOT NULL FROM " + qualified + "))";
            // With MAX(id)=42 this runs setval(seq, 42, true) and the next insert gets 43; the
            // logged value is what setval returns.
            try (var rs = st.executeQuery(setvalSql)) {
                if (rs.next()) {
                    log.info("reset sequence {}.{} -> {}", qualified, col, rs.getLong(1));
                }
            }
        }
    }

    /** Per-table copy statistics, surfaced in the {@link Result} summary. */
    public record TableStats(String concern, String table, int rowsCopied) {}

    /** Summary returned from a successful migration. */
    public record Result(List<TableStats> tables, Duration elapsed) {
        public int totalRows() {
            return tables.stream().mapToInt(TableStats::rowsCopied).sum();
        }
    }

    /** Thrown when the migration cannot proceed (concern mismatch, target non-empty, SQL failure). */
    public static final class MigrationException extends RuntimeException {
        public MigrationException(String message) {
            super(message);
        }

        public MigrationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * CLI entry point. Invoked as
     * {@code java -cp ... com.cydato.pulse.persistence.migration.PulseMigrationTool
     *  --source <h2-url> --target <postgres-url>}.
     */
    public static void main(String[] args) {
        String source = null;
        String target = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // Each flag takes the following argument as its value; a repeated flag keeps the
                // last one.
                case "--source" -> source = i + 1 < args.length ? args[++i] : null;
                case "--target" -> target = i + 1 < args.length ? args[++i] : null;
                case "--help", "-h" -> {
                    printUsage();
                    // Help returns normally, so the process exits with status 0.
                    return;
                }
                default -> {
                    System.err.println("Unknown argument: " + args[i]);
                    printUsage();
                    // Usage errors exit with 2 and migration failures with 1, so scripts can tell
                    // them apart.
                    System.exit(2);
                }
            }
        }
        if (source == null || target == null) {
            System.err.println("Missing --source or --target");
            printUsage();
            System.exit(2);
        }
        // Only MigrationException is reported here; other exceptions propagate out of main.
        try {
            Result result = migrate(source, target);
            System.out.printf(
                    "Migrated %d rows across %d tables in %d ms%n",
                    result.totalRows(), result.tables().size(), result.elapsed().toMillis());
            for (TableStats ts : result.tables()) {
                System.out.printf("  %-20s %-32s %8d%n", ts.concern(), ts.table(), ts.rowsCopied());
            }
        } catch (MigrationException e) {
            System.err.println("Migration failed: " + e.getMessage());
            if (e.getCause() != null) {
                System.err.println("  cause: " + e.getCause().getMessage());
            }
            System.exit(1);
        }
    }

    private static void printUsage() {
        System.err.println("Usage: PulseMigrationTool --source <h2-url> --target <postgres-url>");
        System.err.println("  --source   jdbc:h2:<base-path>   (or bare path for legacy installs)");
        System.err.println("  --target   jdbc:postgresql://host:port/db?user=...&password=...");
    }
}
