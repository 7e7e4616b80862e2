package com.cydato.pulse.persistence;

/**
 * Runtime factory for {@link PulseStore} instances, discovered through
 * {@link java.util.ServiceLoader} by {@link PulseStore#open(String)}.
 */
public interface PulseStoreProvider {

    /**
     * Returns {@code true} if this provider can open a {@link PulseStore}
     * against the supplied URL / path.
     *
     * @param jdbcUrlOrBasePath the JDBC URL (or a path it can rewrite into one)
     * @return {@code true} when this provider claims the URL
     */
    boolean accepts(String jdbcUrlOrBasePath);

    /**
     * Open a {@link PulseStore} for the supplied URL. Called only after
     * {@link #accepts(String)} has returned {@code true}.
     *
     * @param jdbcUrlOrBasePath the JDBC URL or base file path
     * @return a freshly-opened {@link PulseStore}
     */
    PulseStore open(String jdbcUrlOrBasePath);

    /**
     * Backend identifier, listed in the error message when no provider
     * accepts a URL.
     *
     * @return backend identifier
     */
    String backendId();

    /**
     * Indicates whether this backend supports multi-node HA.
     *
     * @return {@code true} when the backend supports multi-node HA
     */
    boolean supportsHa();
}
