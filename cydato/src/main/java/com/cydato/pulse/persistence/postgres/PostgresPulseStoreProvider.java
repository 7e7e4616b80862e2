package com.cydato.pulse.persistence.postgres;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.PulseStoreProvider;

/**
 * Provider for the Postgres backend. Picked when the runtime
 * config contains a {@code jdbc:postgresql:} URL.
 */
public final class PostgresPulseStoreProvider implements PulseStoreProvider {

    @Override
    public boolean accepts(String jdbcUrlOrBasePath) {
        // A null input is rejected, and the prefix match is case-sensitive.
        return jdbcUrlOrBasePath != null
            && jdbcUrlOrBasePath.startsWith("jdbc:postgresql:");
    }

    @Override
    public PulseStore open(String jdbcUrlOrBasePath) {
        // The URL is passed through unchanged, including any query parameters.
        return PostgresPulseStore.open(jdbcUrlOrBasePath);
    }

    @Override
    public String backendId() {
        return "postgres";
    }

    @Override
    public boolean supportsHa() {
        return true;
    }
}
