package com.cydato.pulse.persistence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.sql.DataSource;

/**
 * Backend-specific SQL syntax used by {@link PulseStore} repositories.
 *
 * <p>Resolution is via {@link ServiceLoader}: dialects register themselves
 * via
 * {@code META-INF/services/com.cydato.pulse.persistence.SqlDialect}.
 *
 * <p>Implementations <em>must</em> be stateless and thread-safe.
 */
public interface SqlDialect {

    /**
     * Builds an upsert against {@code table}.
     *
     * @param table           table name (e.g., {@code pulse.users})
     * @param keyColumns      columns that participate in the conflict target
     * @param valueColumns    non-key columns to refresh on conflict
     * @return parameterized SQL statement with {@code ?} placeholders for
     *         every key and value column, in that order
     */
    String upsert(String table, List<String> keyColumns, List<String> valueColumns);

    /**
     * Stable identifier for this dialect's backend.
     *
     * @return lowercase backend id (e.g., {@code "h2"})
     */
    String backend();

    /**
     * Reports whether this dialect recognizes the supplied JDBC product
     * name. Used by {@link #forDataSource(DataSource)}
     * to resolve a dialect without hard-coding the backend list.
     *
     * @param databaseProductName value from
     *                            {@code DatabaseMetaData#getDatabaseProductName()}
     * @return {@code true} iff this dialect drives that product
     */
    boolean accepts(String databaseProductName);

    /**
     * Resolve a dialect for the supplied {@link DataSource} by querying
     * its JDBC metadata and matching the product name against
     * ServiceLoader-discovered dialects.
     *
     * @param dataSource data source to probe
     * @return the matching dialect, never {@code null}
     * @throws IllegalStateException if no dialect on the classpath
     *                               recognizes the backend
     * @throws IllegalStateException (wrapping {@link SQLException}) if
     *                               the JDBC product name is unreadable
     */
    static SqlDialect forDataSource(DataSource dataSource) {
        Objects.requireNonNull(dataSource, "dataSource");
        // The connection is borrowed only to read metadata and is closed again by
        // try-with-resources.
        try (Connection conn = dataSource.getConnection()) {
            final String product = conn.getMetaData().getDatabaseProductName();
            // Checked here so a driver returning null gets a clear message instead of forProduct's
            // requireNonNull failure.
            if (product == null) {
                throw new IllegalStateException(
                    "JDBC driver returned a null databaseProductName");
            }
            return forProduct(product);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to detect SQL dialect", e);
        }
    }

    /**
     * Resolve a dialect for an explicit JDBC product name (no probe).
     *
     * @param databaseProductName product name string
     * @return the matching dialect, never {@code null}
     * @throws IllegalStateException if no dialect on the classpath
     *                               recognizes the product
     */
    static SqlDialect forProduct(String databaseProductName) {
        Objects.requireNonNull(databaseProductName, "databaseProductName");
        // First match in ServiceLoader order wins. Because dialects match by substring, the order
        // decides a product name that several dialects accept.
        for (SqlDialect dialect : Registry.all()) {
            if (dialect.accepts(databaseProductName)) {
                return dialect;
            }
        }
        throw new IllegalStateException(
            "No SqlDialect registered for backend '" + databaseProductName
                + "'. Ship a SqlDialect provider on the classpath "
                + "(META-INF/services/com.cydato.pulse.persistence.SqlDialect).");
    }

    /**
     * Every {@link SqlDialect} visible from the SqlDialect's own
     * classloader, resolved once when the class is initialized.
     */
    final class Registry {
        /**
         * Loaded once, the first time Registry is touched. Dialects that become visible later are
         * never seen, and the list cannot be modified.
         */
        private static final List<SqlDialect> ALL = load();

        private Registry() {}

        private static List<SqlDialect> load() {
            List<SqlDialect> out = new ArrayList<>();
            // Uses SqlDialect's own class loader, not the thread context loader that
            // PulseStore.open relies on, so a dialect visible only to the context loader is not
            // found.
            ServiceLoader<SqlDialect> loader = ServiceLoader.load(
                SqlDialect.class, SqlDialect.class.getClassLoader());
            for (SqlDialect dialect : loader) {
                out.add(dialect);
            }
            return List.copyOf(out);
        }

        static List<SqlDialect> all() {
            return ALL;
        }
    }
}
