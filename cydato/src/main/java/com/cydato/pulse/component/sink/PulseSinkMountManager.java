package com.cydato.pulse.component.sink;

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
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry + lifecycle owner for all {@link SinkConnector}s currently mounted against
 * Pulse / Streamflow's {@link PulseEventBus}.
 *
 * <p>Sinks are mounted when a pipeline starts and unmounted when it stops. The manager
 * builds connector instances via {@link Supplier}-based factories registered up-front,
 * so connectors that have state (connections, pooled clients, etc.) don't leak
 * across mount/unmount cycles.
 *
 * <p>Unmounting all sinks for a given {@code pipelineId} happens via
 * {@link #unmountAll(String)}.
 */
public final class PulseSinkMountManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseSinkMountManager.class);

    private final PulseEventBus eventBus;

    /** Connector factories keyed by {@link SinkConnector#connectorType()}. */
    private final Map<String, Supplier<SinkConnector>> factories = new ConcurrentHashMap<>();

    /** Currently mounted sinks keyed by mount id. */
    private final Map<String, SinkMount> mounts = new ConcurrentHashMap<>();

    /** Pipeline-id → mount ids. Used to unmount all mounts on pipeline stop. */
    private final Map<String, List<String>> byPipeline = new ConcurrentHashMap<>();

    public PulseSinkMountManager(PulseEventBus eventBus) {
        // Required because every SinkMount subscribes and publishes through this bus.
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    /**
     * Register a connector factory for the given connector type, replacing any
     * factory already registered for it.
     */
    public void registerConnector(String connectorType, Supplier<SinkConnector> factory) {
        Objects.requireNonNull(connectorType, "connectorType");
        Objects.requireNonNull(factory, "factory");
        // Replacing a factory affects only later mounts. Already mounted sinks keep the connector
        // instance they were built with.
        factories.put(connectorType, factory);
        log.info("Sink connector registered: {}", connectorType);
    }

    /** Does the runtime have a connector for the given {@code connectorType} id? */
    public boolean supports(String connectorType) {
        // ConcurrentHashMap rejects null keys, so a null type is answered with false instead of a
        // NullPointerException.
        return connectorType != null && factories.containsKey(connectorType);
    }

    /** Types supported by currently registered connectors. */
    public Collection<String> registeredConnectors() {
        // This is a read-only live view, so later registrations and close() show up in it.
        return Collections.unmodifiableSet(factories.keySet());
    }

    /**
     * Build a throwaway {@link SinkConnector} instance, e.g. for pre-flight checks.
     * Returns {@code null} if the type has no registered factory.
     *
     * <p>The caller is responsible for calling {@link SinkConnector#close()} on the
     * returned connector after any use.
     */
    public SinkConnector peekConnector(String connectorType) {
        // The null guard avoids ConcurrentHashMap's NullPointerException. Each call builds a new,
        // uninitialized instance.
        Supplier<SinkConnector> factory = connectorType == null ? null : factories.get(connectorType);
        return factory == null ? null : factory.get();
    }

    /**
     * Build + initialize a sink, then subscribe it to its input topic. Caller should
     * keep the returned {@code mountId} to unmount the sink when the pipeline stops.
     *
     * <p>If {@code initialize(config)} throws, the instantiated connector is closed and
     * the original exception is rethrown.
     */
    public String mount(String pipelineId, String label, String connectorType, String inputTopic,
                        Map<String, Object> config) {
        // pipelineId may be null. Such a mount is not tracked per pipeline and is removed only
        // through unmount(mountId).
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(connectorType, "connectorType");
        Objects.requireNonNull(inputTopic, "inputTopic");
        Objects.requireNonNull(config, "config");

        Supplier<SinkConnector> factory = factories.get(connectorType);
        if (factory == null) {
            throw new IllegalArgumentException("no SinkConnector factory registered for connectorType='"
                + connectorType + "' — registered: " + factories.keySet());
        }

        // Construct + initialize before any manager state changes. If init throws we
        // close the partially-built connector and propagate.
        final SinkConnector connector = factory.get();
        try {
            connector.initialize(config);
        } catch (RuntimeException ex) {
            try {
                connector.close();
            } catch (Exception ignored) {
                // Best-effort cleanup; the original init failure is the actionable error.
            }
            // Only RuntimeException triggers the close. An Error propagates without closing the
            // connector.
            throw ex;
        }

        String mountId = SinkMount.newId();
        SinkMount mount = new SinkMount(mountId, label, inputTopic, connector, eventBus);
        // The mount is stored before start(). If start() throws, it is still listed, and
        // unmount(mountId) can still close it.
        mounts.put(mountId, mount);

        // Track the mount under its pipeline so unmountAll(pipelineId) can find it.
        if (pipelineId != null) {
            // The first mount of a pipeline creates its id list. Later mounts append to it.
            byPipeline.compute(pipelineId, (k, list) -> {
                List<String> ids = list != null ? list : Collections.synchronizedList(new ArrayList<>());
                ids.add(mountId);
                return ids;
            });
        }
        mount.start();

        log.info("Sink mounted: pipelineId={}, label='{}', connector={}, inputTopic={}, mountId={}",
            pipelineId, label, connectorType, inputTopic, mountId);
        return mountId;
    }

    /** Tear down a single mount. Returns {@code false} if the mountId is unknown. */
    public boolean unmount(String mountId) {
        // Removing first means a second unmount of the same id returns false, so this path closes
        // a mount only once.
        SinkMount mount = mounts.remove(mountId);
        if (mount == null) {
            return false;
        }
        try {
            // A close failure is logged, and the mount still counts as unmounted.
            mount.close();
        } catch (Exception e) {
            log.warn("Error closing sink mount {}: {}", mountId, e.getMessage());
        }
        // This scans every pipeline's list, so the cost grows with total mounts. Emptied lists
        // stay in the map.
        byPipeline.values().forEach(list -> list.remove(mountId));
        return true;
    }

    /** Unmount every sink attached to the given pipeline. */
    public int unmountAll(String pipelineId) {
        // The list is detached and copied before the loop, so unmount()'s list.remove cannot make
        // iteration fail with ConcurrentModificationException.
        List<String> ids = byPipeline.remove(pipelineId);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (String id : new ArrayList<>(ids)) {
            // Only mounts that were still present and got closed add to the count.
            if (unmount(id)) {
                n++;
            }
        }
        return n;
    }

    public Optional<SinkMount> getMount(String mountId) {
        return Optional.ofNullable(mounts.get(mountId));
    }

    public Collection<SinkMount> getAllMounts() {
        // This is a live read-only view, so mounts added or removed later show up in it.
        return Collections.unmodifiableCollection(mounts.values());
    }

    /**
     * Point-in-time snapshot of all active mounts, safe to serialize into API responses.
     * Each entry carries the mount's identity + lifecycle state + delivery counters.
     * Returned maps are plain JSON-encodable — no live references.
     */
    public List<Map<String, Object>> snapshotStatuses() {
        // Rows come in the map's unspecified iteration order. A mount added or removed during the
        // loop may or may not appear.
        List<Map<String, Object>> out = new ArrayList<>(mounts.size());
        for (SinkMount m : mounts.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("mountId", m.id());
            row.put("label", m.label());
            row.put("connectorType", m.connectorType());
            row.put("inputTopic", m.inputTopic());
            row.put("running", m.isRunning());
            row.put("delivered", m.deliveredCount());
            row.put("failed", m.failedCount());
            out.add(row);
        }
        return out;
    }

    @Override
    public void close() {
        // The keys are copied so the loop covers a fixed set while unmount() removes entries.
        List<String> all = new ArrayList<>(mounts.keySet());
        for (String id : all) {
            unmount(id);
        }
        byPipeline.clear();
        // Once factories are cleared, mount() throws IllegalArgumentException for every type until
        // factories are registered again.
        factories.clear();
    }

    /** Test-only diagnostic: returns a snapshot of the pipeline → mount mapping. */
    Map<String, List<String>> pipelineMappingsForTest() {
        // Only the outer map is copied. The id lists inside are the live ones.
        return new HashMap<>(byPipeline);
    }
}
