package com.cydato.pulse.persistence;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.Objects;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Caller-facing {@link DataSource} facade that retries {@link #getConnection()}
 * a few times with a short back-off when the delegate fails with a transient
 * error (pool timeout, connection reset). Other failures pass through at once.
 */
public final class RetryingDataSource implements DataSource {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RetryingDataSource.class);
    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MS = 100;

    private final DataSource delegate;

    public RetryingDataSource(DataSource delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public Connection getConnection() throws SQLException {
        return withRetry(delegate::getConnection);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return withRetry(() -> delegate.getConnection(username, password));
    }

    private interface ConnectionSupplier {
        Connection get() throws SQLException;
    }

    private static Connection withRetry(ConnectionSupplier supplier) throws SQLException {
        for (int attempt = 1; ; attempt++) {
            try {
                return supplier.get();
            } catch (SQLException e) {
                if (attempt >= MAX_ATTEMPTS || !isTransient(e)) throw e;
                log.warn("getConnection attempt {} failed ({}); retrying", attempt, e.getMessage());
                try {
                    Thread.sleep(BACKOFF_MS * attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** Transient JDBC errors and SQLSTATE class 08 (connection exception). */
    static boolean isTransient(SQLException e) {
        if (e instanceof SQLTransientException) return true;
        String state = e.getSQLState();
        return state != null && state.startsWith("08");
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
