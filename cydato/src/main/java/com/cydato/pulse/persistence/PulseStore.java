package com.cydato.pulse.persistence;

import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.persistence.stores.UserStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.sql.DataSource;

/**
 * High-level facade over the per-concern repositories and connection pools.
 */
public interface PulseStore extends AutoCloseable {

    /** User repository. */
    UserStore users();

    /** Organization repository. */
    OrganizationStore organizations();

    /** Audit repository. */
    AuditStore audit();

    /** Knowledge repository. */
    KnowledgeStore knowledge();

    /** Paired-device repository. */
    PairedDeviceStore pairedDevices();

    /** Connection pool for the chat datasource. */
    DataSource chatDataSource();

    /** Connection pool for the agent datasource. */
    DataSource agentDataSource();

    /** Connection pool for the PVSC configuration datasource. */
    DataSource pvscConfigDataSource();

    /** Connection pool for the guardian rule store. */
    DataSource guardianRulesDataSource();

    /** Connection pool for the dead letter queue. */
    DataSource dlqDataSource();

    /** Connection pool for the pipeline datasource. */
    DataSource pipelineDataSource();

    /** Connection pool for the uploads store. */
    DataSource uploadsDataSource();

    /** Connection pool for the schedule store. */
    DataSource scheduleDataSource();

    /** Connection pool for the journey-runs store. */
    DataSource journeyRunsDataSource();

    /** Connection pool for the MCP-installs store. */
    DataSource mcpInstallsDataSource();

    /** Connection pool for the content-sources store. */
    DataSource contentSourcesDataSource();

    /** Connection pool for the approvals store. */
    DataSource approvalsDataSource();

    /** Connection pool for the publish-analytics store. */
    DataSource publishAnalyticsDataSource();

    /** Connection pool for the resonance store. */
    DataSource resonanceDataSource();

    /** Connection pool for the auth datasource. */
    DataSource authDataSource();

    /** Connection pool for the apps datasource. */
    DataSource appsDataSource();

    /** Connection pool for the app datasource. */
    DataSource appDataSource();

    /**
     * Eagerly destroy connections that have outlived their idle-timeout
     * window. The default implementation does nothing.
     */
    default void evictIdleConnections() {
        // No-op default.
    }

    /**
     * Per-concern data sources, keyed by concern name.
     *
     * @return map of concern name to data source
     */
    Map<String, DataSource> concernDataSources();

    // ---- Schema introspection ----

    /** Returns basic schema / backend introspection. */
    SchemaInfo schemaInfo();

    // ---- Health ----

    /** Returns the current health snapshot. */
    HealthStatus health();

    /**
     * Redeclared without a throws clause, so try-with-resources callers do not have to handle
     * checked exceptions.
     */
    @Override
    void close();

    /** Minimal health view. */
    record HealthStatus(boolean ok, String detail) {}

    // ------------------------------------------------------------------
    // Backend-agnostic factory
    // ------------------------------------------------------------------

    /**
     * Open a {@link PulseStore} for the supplied JDBC URL or directory
     * path. Resolution is runtime-pluggable via {@link PulseStoreProvider}:
     * the JDK {@link java.util.ServiceLoader} finds the registered
     * providers, each is asked whether it {@link PulseStoreProvider#accepts(String)
     * accepts} the URL, and the first match opens the store.
     */
    static PulseStore open(String jdbcUrlOrBasePath) {
        // Null or blank input is rejected before any provider is consulted.
        if (jdbcUrlOrBasePath == null || jdbcUrlOrBasePath.isBlank()) {
            throw new IllegalArgumentException("jdbcUrlOrBasePath must not be null or blank");
        }
        // Providers are asked in ServiceLoader discovery order, and the first one that accepts
        // wins. When two providers claim the same URL, the result depends on classpath order.
        for (PulseStoreProvider provider : ServiceLoader.load(PulseStoreProvider.class)) {
            if (provider.accepts(jdbcUrlOrBasePath)) {
                // An exception thrown by the chosen provider propagates. Later providers are not
                // tried as a fallback.
                return provider.open(jdbcUrlOrBasePath);
            }
        }
        // Build the failure message off the registered provider list so an
        // operator sees which backends are available.
        List<String> registered = new ArrayList<>();
        // A fresh ServiceLoader creates new provider instances. They are used only to list backend
        // ids, in discovery order, for the error message.
        for (PulseStoreProvider p : ServiceLoader.load(PulseStoreProvider.class)) {
            registered.add(p.backendId());
        }
        throw new IllegalArgumentException("No PulseStoreProvider accepts URL '"
            + jdbcUrlOrBasePath + "'. Registered backends: " + registered
            + ". Add the backend's JAR to the classpath or pick a URL one of "
            + "the registered providers accepts.");
    }

    /**
     * Returns every {@link PulseStoreProvider} found by {@code ServiceLoader}.
     *
     * @return unmodifiable list of registered providers (discovery order)
     */
    static List<PulseStoreProvider> registeredProviders() {
        // Each call loads new provider instances. The list is read-only, but the providers in it
        // are not.
        List<PulseStoreProvider> out = new ArrayList<>();
        for (PulseStoreProvider provider : ServiceLoader.load(PulseStoreProvider.class)) {
            out.add(provider);
        }
        return Collections.unmodifiableList(out);
    }
}
