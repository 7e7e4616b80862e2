package com.cydato.pulse.dataplane;

import com.cydato.pulse.persistence.stores.AuditStore;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-internal singleton bundling the data-plane wiring.
 *
 * <p>Holds:
 *
 * <ul>
 *   <li>{@link #transport()} — the
 *       {@link SwitchableDataPlaneTransport}.</li>
 *   <li>{@link #metrics()} — {@link DataPlaneMetrics}.</li>
 *   <li>{@link #auditStore()} — the active {@link AuditStore}, may be
 *       {@code null}.</li>
 *   <li>{@link #switcher()} — the {@link DataPlaneSwitcher} built from
 *       the above.</li>
 * </ul>
 *
 * <p>The singleton is either set explicitly via {@link #install}
 * or built lazily by {@link #ensureInstalled()} from
 * {@link DataPlaneTransport#load()}. {@link #get()} returns
 * {@code null} when neither has happened.
 */
public final class DataPlaneRuntime {

    private static final Logger LOG = LoggerFactory.getLogger(DataPlaneRuntime.class);

    /**
     * Holds the process-wide runtime. It is null until install or ensureInstalled runs, and again
     * after reset.
     */
    private static final AtomicReference<DataPlaneRuntime> INSTANCE = new AtomicReference<>();

    private final SwitchableDataPlaneTransport transport;
    private final DataPlaneMetrics metrics;
    private final AuditStore auditStore;
    private final DataPlaneSwitcher switcher;

    private DataPlaneRuntime(SwitchableDataPlaneTransport transport,
                             DataPlaneMetrics metrics,
                             AuditStore auditStore) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        // May be null and is passed on unchanged to the switcher.
        this.auditStore = auditStore;
        this.switcher = new DataPlaneSwitcher(transport, metrics, auditStore);
    }

    public SwitchableDataPlaneTransport transport() { return transport; }
    public DataPlaneMetrics metrics()               { return metrics; }
    /** Returns the wired AuditStore; may be null. */
    public AuditStore auditStore()                  { return auditStore; }
    public DataPlaneSwitcher switcher()             { return switcher; }

    /** Returns the singleton, or {@code null} if not installed. */
    public static DataPlaneRuntime get() { return INSTANCE.get(); }

    /**
     * Return the singleton, lazily building a runtime from
     * {@link DataPlaneTransport#load()} on first call. If another
     * thread installs first, that instance wins.
     */
    public static DataPlaneRuntime ensureInstalled() {
        // Once a runtime exists, no transport is loaded.
        DataPlaneRuntime existing = INSTANCE.get();
        if (existing != null) return existing;
        // Loading and wiring run outside any lock, so racing threads may each build a runtime;
        // only one is kept.
        DataPlaneTransport initial = DataPlaneTransport.load();
        SwitchableDataPlaneTransport switchable = new SwitchableDataPlaneTransport(initial);
        DataPlaneMetrics metrics = new DataPlaneMetrics();
        // Any name other than streamflow maps to lite, because setActiveBackend rejects unknown
        // names.
        String backendName = switch (switchable.activeBackendName()) {
            case "streamflow" ->
                DataPlaneMetrics.BACKEND_STREAMFLOW;
            default -> DataPlaneMetrics.BACKEND_LITE;
        };
        metrics.setActiveBackend(backendName);
        // The lazy path wires no audit store.
        DataPlaneRuntime fresh = new DataPlaneRuntime(switchable, metrics, null);
        // Publishes only if no runtime was installed meanwhile. Otherwise the runtime built here
        // is dropped and the winner is returned.
        if (INSTANCE.compareAndSet(null, fresh)) {
            LOG.info("DataPlaneRuntime: lazy install delegate={}",
                switchable.activeBackendName());
            return fresh;
        }
        return INSTANCE.get();
    }

    /**
     * Replace the singleton with an explicit instance.
     * This method does NOT close the previous instance.
     */
    public static DataPlaneRuntime install(SwitchableDataPlaneTransport transport,
                                           DataPlaneMetrics metrics,
                                           AuditStore audit) {
        DataPlaneRuntime fresh = new DataPlaneRuntime(transport, metrics, audit);
        // Overwrites unconditionally, including a runtime that ensureInstalled built. Later get
        // calls see only this one.
        INSTANCE.set(fresh);
        LOG.info("DataPlaneRuntime: explicit install delegate={}",
            transport.activeBackendName());
        return fresh;
    }

    /** Clear the singleton. */
    public static void reset() { INSTANCE.set(null); }
}
