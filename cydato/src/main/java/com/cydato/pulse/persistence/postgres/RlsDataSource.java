package com.cydato.pulse.persistence.postgres;

import com.cydato.pulse.security.OrgContext;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Postgres {@link DataSource} wrapper that stamps the current thread's org
 * ({@link OrgContext}) onto each connection it hands out, as the session
 * setting {@code app.current_org_id}, so row-level-security policies can read
 * it with {@code current_setting('app.current_org_id', true)}. A thread with no
 * org set, or in the bootstrap bypass scope, gets an empty value.
 */
final class RlsDataSource implements DataSource {

    static final String ORG_SETTING = "app.current_org_id";

    private final DataSource delegate;

    RlsDataSource(DataSource delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public Connection getConnection() throws SQLException {
        return stamp(delegate.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return stamp(delegate.getConnection(username, password));
    }

    private static Connection stamp(Connection conn) throws SQLException {
        String org = OrgContext.get();
        String value = org == null || OrgContext.isBypassed() ? "" : org;
        try (PreparedStatement ps = conn.prepareStatement("SELECT set_config(?, ?, false)")) {
            ps.setString(1, ORG_SETTING);
            ps.setString(2, value);
            ps.execute();
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return conn;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException { return delegate.getLogWriter(); }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException { delegate.setLogWriter(out); }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException { delegate.setLoginTimeout(seconds); }

    @Override
    public int getLoginTimeout() throws SQLException { return delegate.getLoginTimeout(); }

    @Override
    public Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }
}
