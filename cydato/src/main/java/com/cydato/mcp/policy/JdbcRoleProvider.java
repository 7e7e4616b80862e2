package com.cydato.mcp.policy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RoleProvider} that queries a JDBC database for role assignments.
 *
 * <p>Expects a table with the following schema:
 * <pre>{@code
 * CREATE TABLE principal_roles (
 *     principal_id VARCHAR(255) NOT NULL,
 *     role_name    VARCHAR(255) NOT NULL,
 *     PRIMARY KEY (principal_id, role_name)
 * );
 * }</pre>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li><strong>dataSource</strong> — a {@link javax.sql.DataSource} providing connections</li>
 *   <li><strong>query</strong> (optional) — SQL query to fetch roles for a principal.
 *       Must use a single {@code ?} parameter for the principal ID and return
 *       the role name in its first column. Defaults to:
 *       {@code SELECT role_name FROM principal_roles WHERE principal_id = ?}</li>
 * </ul>
 *
 * <h3>Example</h3>
 * <pre>{@code
 * HikariDataSource ds = new HikariDataSource();
 * ds.setJdbcUrl("jdbc:postgresql://localhost:5432/streamflow");
 * ds.setUsername("rbac_reader");
 * ds.setPassword("<password>");
 *
 * JdbcRoleProvider provider = JdbcRoleProvider.builder()
 *     .dataSource(ds)
 *     .build();
 * }</pre>
 */
public class JdbcRoleProvider implements RoleProvider {

    private static final Logger log = LoggerFactory.getLogger(JdbcRoleProvider.class);

    public static final String DEFAULT_QUERY =
            "SELECT role_name FROM principal_roles WHERE principal_id = ?";

    private final DataSource dataSource;
    private final String query;

    private JdbcRoleProvider(Builder builder) {
        this.dataSource = Objects.requireNonNull(builder.dataSource, "dataSource is required");
        this.query = builder.query;
    }

    @Override
    public Set<String> resolveRoles(String principalId) {
        log.debug("Resolving roles for principal '{}' via JDBC", principalId);

        Set<String> roles = new LinkedHashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, principalId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String role = rs.getString(1);
                    if (role != null && !role.isBlank()) {
                        roles.add(role.strip());
                    }
                }
            }
        } catch (SQLException e) {
            log.error("JDBC role resolution failed for principal '{}': {}", principalId, e.getMessage());
            throw new BackendUnavailableException("JDBC",
                    "JDBC role resolution failed for principal '" + principalId + "': " + e.getMessage(), e);
        }

        log.debug("Resolved {} role(s) for principal '{}': {}", roles.size(), principalId, roles);
        return Collections.unmodifiableSet(roles);
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link JdbcRoleProvider}.
     */
    public static class Builder {
        private DataSource dataSource;
        private String query = DEFAULT_QUERY;

        /**
         * Set the data source.
         *
         * @param dataSource a JDBC data source (e.g. HikariCP pool)
         * @return this builder
         */
        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * Override the default query for fetching roles.
         * Must use a single {@code ?} parameter for the principal ID
         * and return the role name in its first column.
         *
         * @param query the SQL query
         * @return this builder
         */
        public Builder query(String query) {
            this.query = query;
            return this;
        }

        /**
         * Build the {@link JdbcRoleProvider}.
         *
         * @return a new provider instance
         * @throws NullPointerException if dataSource is not set
         */
        public JdbcRoleProvider build() {
            return new JdbcRoleProvider(this);
        }
    }
}
