package com.cydato.pulse.persistence;

import java.util.Map;
import java.util.Objects;

/**
 * Lightweight in-memory view of the migrator's runtime state, returned by
 * {@link PulseStore#schemaInfo()}.
 *
 * @param backend         human-readable backend id (e.g., {@code "h2"})
 * @param backendVersion  backend version string from JDBC metadata
 * @param schemaVersions  per-concern (schema name) latest applied migration version
 */
public record SchemaInfo(
    String backend,
    String backendVersion,
    Map<String, Integer> schemaVersions
) {
    public SchemaInfo {
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(backendVersion, "backendVersion");
        Objects.requireNonNull(schemaVersions, "schemaVersions");
        // Immutable copy: later changes to the caller's map do not show here, and a null key or
        // value throws NullPointerException.
        schemaVersions = Map.copyOf(schemaVersions);
    }
}
