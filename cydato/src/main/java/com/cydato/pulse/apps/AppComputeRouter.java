package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Placement-aware delivery for app-internal event publishes.
 *
 * <p>When an app's manifest declares {@code placement.compute: remote},
 * this router prefers the data-plane transport's mesh producer
 * ({@link DataPlaneTransport#publishToMesh}) so the app's event stays
 * on a {@link DataPlaneTransport#supportsMeshPublish() mesh-capable} transport
 * end-to-end, rather than being re-driven out through the embedded bus. Default
 * ({@code embedded}), or {@code remote} with no mesh transport active, delivers
 * via in-process {@link PulseEventBus#publish}.
 *
 * <p><b>Honest degradation.</b> {@code remote} is a request, not a placement
 * verdict; the effective target reported here is never {@code remote} unless the
 * transport independently confirms it.
 */
public final class AppComputeRouter {

    /** Where an app-internal publish was (or would be) delivered. */
    public enum Target { EMBEDDED, REMOTE }

    private final AppStore appStore;
    private final PulseEventBus eventBus;
    private final ObjectMapper mapper = new ObjectMapper();

    private final AtomicLong embeddedCount = new AtomicLong();
    private final AtomicLong remoteCount = new AtomicLong();
    private final AtomicLong downgradedCount = new AtomicLong();

    public AppComputeRouter(AppStore appStore, PulseEventBus eventBus) {
        this.appStore = appStore;
        this.eventBus = eventBus;
    }

    /**
     * Publish {@code value} (with {@code key}) to the app's logical {@code topic}
     * within {@code orgId}, over the mesh when the app is {@code remote} and a
     * mesh transport is live, else in-process.
     *
     * @return the target actually used (truthful — {@link Target#REMOTE} only
     *     when the record genuinely left on a mesh-capable transport)
     */
    public Target publish(String orgId, String appId, String topic, String key, String value) {
        // The manifest is read and parsed on every publish, so a placement change applies from the
        // next call.
        boolean wantsRemote = wantsRemote(appId);
        // Read once, so the capability check and the mesh publish use the same transport.
        DataPlaneTransport transport = eventBus.currentDataPlaneTransport();
        if (wantsRemote && transport != null && transport.supportsMeshPublish()) {
            // Uses the same logical-to-physical mapping that AppMeshConsumer subscribes on, so the
            // record comes back into the bus under this org and topic.
            String physical = eventBus.physicalTopicFor(orgId, topic);
            transport.publishToMesh(
                    DataPlaneTransport.MeshRecord.of(physical, key, value.getBytes(StandardCharsets.UTF_8)));
            remoteCount.incrementAndGet();
            return Target.REMOTE;
        }
        // Also the path for unknown apps and unparseable manifests.
        eventBus.publish(orgId, topic, key, value);
        embeddedCount.incrementAndGet();
        // A downgrade is counted as embedded too, so downgradedCount never exceeds embeddedCount.
        if (wantsRemote) downgradedCount.incrementAndGet();
        return Target.EMBEDDED;
    }

    /**
     * The honest target an app-internal publish would use right now: REMOTE only
     * when the app is {@code remote} AND a mesh transport is live
     * ({@link DataPlaneTransport#supportsMeshPublish()}).
     */
    public Target effectiveTarget(String appId) {
        if (wantsRemote(appId)) {
            DataPlaneTransport t = eventBus.currentDataPlaneTransport();
            if (t != null && t.supportsMeshPublish()) return Target.REMOTE;
        }
        return Target.EMBEDDED;
    }

    /** True when the app's manifest declares {@code placement.compute: remote}. */
    private boolean wantsRemote(String appId) {
        Optional<DeployedApp> app = appStore.get(appId);
        if (app.isEmpty()) return false;
        try {
            JsonNode placement = mapper.readTree(app.get().manifest()).get("placement");
            // A missing compute value defaults to embedded. Only the exact lowercase string
            // "remote" opts in.
            return placement != null && "remote".equals(placement.path("compute").asText("embedded"));
        } catch (Exception e) {
            // A missing app or an unreadable manifest is treated as embedded.
            return false;
        }
    }

    /** Records that took the embedded fast path (process-lifetime counter). */
    public long embeddedCount() {
        return embeddedCount.get();
    }

    /** Records genuinely placed on a mesh-capable transport. */
    public long remoteCount() {
        return remoteCount.get();
    }

    /** {@code remote} requests that degraded to embedded/local because no mesh transport was live. */
    public long downgradedCount() {
        return downgradedCount.get();
    }
}
