package com.cydato.pulse.component.source;

import com.cydato.pulse.event.PulseEventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory registry of {@link SourceConnector} factories and the
 * {@link SourceMount} instances they spawn.
 *
 * <h3>Registration</h3>
 * Callers register a factory per connector type via
 * {@link #registerConnector(String, Supplier)}; the factory produces a
 * fresh connector instance per mount.
 *
 * <h3>Mount lifecycle</h3>
 * <ol>
 *   <li>{@link #mount(String, String, String, String, String, Map)} — instantiate
 *       a new {@link SourceConnector} from the registered factory, hand
 *       it a fresh {@link SourceContext}, call {@code initialize()} then
 *       {@code start()}. Returns the mount id.</li>
 *   <li>The active {@link SourceMount} runs until {@link #unmount(String)}
 *       or {@link #close()}.</li>
 * </ol>
 *
 * <h3>Mapping pipeline ↔ mount</h3>
 * Mounts created with a pipeline id are indexed by that pipeline, so
 * {@link #unmountAll(String)} can tear them down together.
 */
public final class PulseSourceMountManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseSourceMountManager.class);

    private final PulseEventBus eventBus;
    /**
     * Keys cannot be null in these maps, so lookups with a null key must be guarded, as supports
     * and peekConnector do.
     */
    private final Map<String, Supplier<SourceConnector>> factories = new ConcurrentHashMap<>();
    private final Map<String, SourceMount> mounts                  = new ConcurrentHashMap<>();
    /** pipelineId → list of mount ids, used for bulk unmount. */
    private final Map<String, List<String>> byPipeline             = new ConcurrentHashMap<>();

    public PulseSourceMountManager(PulseEventBus eventBus) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    // -----------------------------------------------------------------
    // Factory registry
    // -----------------------------------------------------------------

    public void registerConnector(String connectorType, Supplier<SourceConnector> factory) {
        Objects.requireNonNull(connectorType, "connectorType");
        Objects.requireNonNull(factory, "factory");
        // Registering the same type again replaces the factory. Mounts created by the old factory
        // keep running.
        factories.put(connectorType, factory);
        log.info("Source connector registered: {}", connectorType);
    }

    public boolean supports(String connectorType) {
        // The null check is required because ConcurrentHashMap.containsKey throws on a null key.
        return connectorType != null && factories.containsKey(connectorType);
    }

    public Collection<String> registeredConnectors() {
        return Collections.unmodifiableSet(factories.keySet());
    }

    /**
     * Every call produces a new connector from the factory. It is neither initialised nor started
     * here, and the manager does not track it.
     */
    public SourceConnector peekConnector(String connectorType) {
        Supplier<SourceConnector> factory = connectorType == null ? null : factories.get(connectorType);
        return factory == null ? null : factory.get();
    }

    // -----------------------------------------------------------------
    // Mount lifecycle
    // -----------------------------------------------------------------

    /**
     * Instantiate + initialise + start a new source.
     *
     * @param pipelineId     owning pipeline ID, or {@code null} for orphans.
     * @param orgId          organisation the published events belong to.
     * @param label          human-friendly descriptor.
     * @param connectorType  registered connector key.
     * @param outputTopic    topic the source publishes to.
     * @param config         connector-specific config map.
     * @return the freshly minted mount id.
     * @throws Exception if the factory throws, the connector throws on
     *                   {@code initialize()}, or {@code start()} fails.
     */
    public String mount(String pipelineId,
                        String orgId,
                        String label,
                        String connectorType,
                        String outputTopic,
                        Map<String, Object> config) throws Exception {
        // pipelineId and orgId may be null. A null pipelineId keeps the mount out of the pipeline
        // index.
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(connectorType, "connectorType");
        Objects.requireNonNull(outputTopic, "outputTopic");
        Objects.requireNonNull(config, "config");

        Supplier<SourceConnector> factory = factories.get(connectorType);
        if (factory == null) {
            throw new IllegalArgumentException(
                    "no SourceConnector factory registered for connectorType='" + connectorType
                            + "' — registered: " + factories.keySet());
        }

        // The id is minted before the connector exists so the context can carry it.
        String mountId = SourceMount.newId();
        SourceConnector connector = factory.get();

        // The lambda captures orgId, so every event this mount publishes goes to the bus under the
        // mount's org.
        SourceContext ctx = new SourceContext(
                mountId, pipelineId, orgId, outputTopic,
                (topic, key, payloadJson) ->
                        eventBus.publish(orgId, topic, key, payloadJson));

        // Initialise + start. Either failure tears down the partially-built
        // mount before re-throwing.
        try {
            // initialize declares no checked exceptions, so only unchecked ones are caught, closed
            // and rethrown.
            connector.initialize(ctx, config);
        } catch (RuntimeException ex) {
            try { connector.close(); } catch (Exception ignore) {}
            throw ex;
        }

        SourceMount mount = new SourceMount(mountId, label, outputTopic, connector);
        try {
            // If connector.start throws, the mount has already marked itself running. mount.close
            // therefore calls the connector's stop and then its close.
            mount.start();
        } catch (Exception ex) {
            try { mount.close(); } catch (Exception ignore) {}
            throw ex;
        }

        // The mount is recorded only after it has started, so a failed mount never appears in
        // getMount, getAllMounts or snapshots.
        mounts.put(mountId, mount);
        if (pipelineId != null) {
            byPipeline.compute(pipelineId, (k, list) -> {
                List<String> ids = list == null ? new CopyOnWriteArrayList<>() : list;
                ids.add(mountId);
                return ids;
            });
        }

        log.info("Source mounted: pipelineId={}, label='{}', connector={}, outputTopic={}, mountId={}",
                pipelineId, label, connectorType, outputTopic, mountId);
        return mountId;
    }

    public boolean unmount(String mountId) {
        // Removing first means that when two callers race on the same id, only one gets true and
        // the mount is closed once.
        SourceMount mount = mounts.remove(mountId);
        if (mount == null) {
            return false;
        }
        try {
            mount.close();
        } catch (Exception e) {
            // A failed close is logged only. The mount still counts as removed.
            log.warn("Error closing source mount {}: {}", mountId, e.getMessage());
        }
        // Drop the mount from any pipeline index it appeared in.
        byPipeline.values().forEach(list -> list.remove(mountId));
        return true;
    }

    /**
     * Unmount every mount attributed to {@code pipelineId}.
     *
     * @return the number of mounts torn down.
     */
    public int unmountAll(String pipelineId) {
        // The index entry is removed before the loop. Ids already unmounted individually were
        // dropped from this list by unmount, so the count covers only mounts this call closed.
        List<String> ids = byPipeline.remove(pipelineId);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (String id : ids) {
            if (unmount(id)) {
                n++;
            }
        }
        return n;
    }

    public Optional<SourceMount> getMount(String mountId) {
        return Optional.ofNullable(mounts.get(mountId));
    }

    public Collection<SourceMount> getAllMounts() {
        // This is a read-only live view, so it reflects later mounts and unmounts.
        return Collections.unmodifiableCollection(mounts.values());
    }

    /** Status snapshot of every mount. */
    public List<Map<String, Object>> snapshotStatuses() {
        List<Map<String, Object>> out = new ArrayList<>(mounts.size());
        for (SourceMount m : mounts.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("mountId",       m.id());
            row.put("label",         m.label());
            row.put("connectorType", m.connectorType());
            row.put("outputTopic",   m.outputTopic());
            row.put("running",       m.isRunning());
            out.add(row);
        }
        return out;
    }

    /**
     * Tear down all mounts and clear all state.
     */
    @Override
    public void close() {
        // Copy the ids first, since unmount removes entries from the map.
        List<String> all = new ArrayList<>(mounts.keySet());
        for (String id : all) {
            unmount(id);
        }
        // Factories are cleared too. Any connector type must be registered again before this
        // manager can mount it.
        byPipeline.clear();
        factories.clear();
    }

    // -----------------------------------------------------------------
    // Test seams
    // -----------------------------------------------------------------

    Map<String, List<String>> pipelineMappingsForTest() {
        // Only the outer map is copied. The id lists inside are the live ones.
        return new HashMap<>(byPipeline);
    }
}
