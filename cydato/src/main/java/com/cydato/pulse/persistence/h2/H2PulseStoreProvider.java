package com.cydato.pulse.persistence.h2;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.persistence.PulseStoreProvider;

/**
 * H2 backend provider for {@link PulseStoreProvider}.
 *
 * <p>Accepts either a JDBC URL starting with {@code jdbc:h2:} or a bare path
 * (no {@code jdbc:} prefix).
 */
public final class H2PulseStoreProvider implements PulseStoreProvider {

    @Override
    public boolean accepts(String jdbcUrlOrBasePath) {
        // A null input is rejected instead of throwing.
        if (jdbcUrlOrBasePath == null) return false;
        if (jdbcUrlOrBasePath.startsWith("jdbc:h2:")) return true;
        // bare path: no "jdbc:" prefix → H2 default
        return !jdbcUrlOrBasePath.startsWith("jdbc:");
    }

    @Override
    public PulseStore open(String jdbcUrlOrBasePath) {
        // Example: "jdbc:h2:/data/pulse" becomes "/data/pulse". A bare path passes through
        // unchanged.
        String basePath = jdbcUrlOrBasePath.startsWith("jdbc:h2:")
                ? jdbcUrlOrBasePath.substring("jdbc:h2:".length())
                : jdbcUrlOrBasePath;
        // "jdbc:h2:file:<path>" names the same file as "jdbc:h2:<path>"; the path resolver takes
        // the path alone.
        if (basePath.startsWith("file:")) basePath = basePath.substring("file:".length());
        return H2PulseStore.open(basePath);
    }

    @Override
    public String backendId() {
        return "h2";
    }

    @Override
    public boolean supportsHa() {
        // Every store is a local H2 file.
        return false;
    }
}
