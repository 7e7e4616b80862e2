package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.security.OrgContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-internal mesh consumer for {@code placement.compute: remote} apps.
 *
 * <p>When an app is {@code remote} AND the transport is
 * {@link DataPlaneTransport#supportsMeshPublish() mesh-capable}, this opens a
 * group consumer ({@link DataPlaneTransport#subscribeMesh}) on each of the app's
 * declared pipeline/stream topics and re-drives records into the local
 * {@link PulseEventBus#publish}, so in-process subscribers on the local bus
 * receive the mesh's events. This is the inbound half of
 * {@link AppComputeRouter#publish}.
 *
 * <p><b>Honest degradation.</b> An app that is {@code embedded}, or a transport
 * without mesh support, holds no consumer, and local apps are untouched.
 */
public final class AppMeshConsumer {

    private final AppStore appStore;
    private final PulseEventBus eventBus;
    private final ObjectMapper mapper = new ObjectMapper();

    /** Live consumers keyed by {@code orgId|appId|topic}. */
    private final ConcurrentHashMap<String, DataPlaneTransport.MeshSubscription> subs = new ConcurrentHashMap<>();

    public AppMeshConsumer(AppStore appStore, PulseEventBus eventBus) {
        this.appStore = appStore;
        this.eventBus = eventBus;
    }

    /**
     * Reconcile consumers for one app: open consumers on each declared topic if
     * the app is {@code remote} and the transport is mesh-capable, otherwise
     * close anything held (also when the app no longer exists).
     */
    public void reconcile(String orgId, String appId) {
        Optional<DeployedApp> app = appStore.get(appId);
        if (app.isEmpty()) {
            // A deleted app still releases any consumers it held.
            closeApp(orgId, appId);
            return;
        }
        reconcileApp(orgId, app.get());
    }

    /** Reconcile every stored app across all orgs; returns how many apps were seen. */
    public int reconcileAll() {
        List<AppStore.OrgApp> all = new ArrayList<>();
        // The listing spans every org, so it runs in bootstrap scope. Reconciliation runs
        // afterwards, outside that scope.
        OrgContext.scopedToBootstrap(() -> all.addAll(appStore.listAll()));
        for (AppStore.OrgApp oa : all) {
            reconcileApp(oa.orgId(), oa.app());
        }
        return all.size();
    }

    private void reconcileApp(String orgId, DeployedApp app) {
        boolean remote = isRemote(app);
        DataPlaneTransport t = eventBus.currentDataPlaneTransport();
        boolean meshLive = t != null && t.supportsMeshPublish();
        if (remote && meshLive) {
            Set<String> topics = topicsOf(app);
            for (String topic : topics) {
                subscribe(orgId, app.appId(), topic, t);
            }
            // Consumers for topics the app no longer declares are closed and dropped.
            String prefix = orgId + "|" + app.appId() + "|";
            subs.entrySet().removeIf(e -> {
                String k = e.getKey();
                if (k.startsWith(prefix) && !topics.contains(k.substring(prefix.length()))) {
                    try { e.getValue().close(); } catch (RuntimeException ignored) { }
                    return true;
                }
                return false;
            });
            return;
        }
        // Not remote, or no mesh transport → hold no consumer (honest degradation).
        closeApp(orgId, app.appId());
    }

    /**
     * Open a consumer re-driving {@code logicalTopic} into the local bus for an
     * app. Idempotent. Returns {@code true} if a consumer was already held or the
     * new one is active; {@code false} on a transport without mesh support.
     */
    public boolean subscribe(String orgId, String appId, String logicalTopic) {
        DataPlaneTransport t = eventBus.currentDataPlaneTransport();
        // Without a live mesh transport, nothing is opened and nothing is recorded.
        if (t == null || !t.supportsMeshPublish()) return false;
        return subscribe(orgId, appId, logicalTopic, t);
    }

    private boolean subscribe(String orgId, String appId, String logicalTopic, DataPlaneTransport t) {
        String key = key(orgId, appId, logicalTopic);
        // Keyed by org, app and logical topic, so a repeat call keeps the held consumer instead of
        // opening a second one.
        if (subs.containsKey(key)) return true;
        String physical = eventBus.physicalTopicFor(orgId, logicalTopic);
        // All consumers of one app share the group name "pulse-app-" followed by the app id.
        DataPlaneTransport.MeshSubscription sub = t.subscribeMesh(physical, "pulse-app-" + appId, rec -> {
            // Re-drive the mesh event into the local bus so in-process
            // subscribers see it.
            String value = rec.value() == null
                    ? "" : new String(rec.value(), StandardCharsets.UTF_8);
            // Publishes straight to the local bus rather than through AppComputeRouter, so a mesh
            // record is not sent back out to the mesh. A null value arrives as an empty string.
            eventBus.publish(orgId, logicalTopic, rec.key(), value);
        });
        // A null subscription is not stored, so a later reconcile tries again.
        if (sub == null) return false;
        DataPlaneTransport.MeshSubscription held = subs.putIfAbsent(key, sub);
        if (held != null) {
            // Another call stored a consumer first; keep that one and close this one.
            try { sub.close(); } catch (RuntimeException ignored) { }
            return true;
        }
        return sub.isActive();
    }

    /** Close and drop every consumer held for one app. */
    public void closeApp(String orgId, String appId) {
        // The trailing separator stops app "a" from matching keys of app "ab".
        String prefix = orgId + "|" + appId + "|";
        subs.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(prefix)) {
                // A failing close is ignored, so the entry is still dropped and the remaining ones
                // still get closed.
                try { e.getValue().close(); } catch (RuntimeException ignored) { }
                return true;
            }
            return false;
        });
    }

    /** Number of live consumers held. */
    public int activeSubscriptionCount() {
        return subs.size();
    }

    // ---- helpers ----

    private boolean isRemote(DeployedApp app) {
        try {
            JsonNode placement = mapper.readTree(app.manifest()).get("placement");
            // Same rule as AppComputeRouter: only the exact string "remote" opts in, and a bad
            // manifest means embedded.
            return placement != null && "remote".equals(placement.path("compute").asText("embedded"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Logical (unprefixed) topics from the manifest's pipeline/stream routes. */
    private Set<String> topicsOf(DeployedApp app) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JsonNode routes = mapper.readTree(app.manifest()).get("routes");
            if (routes != null && routes.isArray()) {
                for (JsonNode r : routes) {
                    // Only pipeline and stream routes with a non-blank topic count. Duplicates
                    // collapse and declaration order is kept.
                    String kind = r.path("kind").asText("");
                    String topic = r.path("topic").asText("");
                    if ((kind.equals("pipeline") || kind.equals("stream")) && !topic.isBlank()) {
                        out.add(topic);
                    }
                }
            }
        } catch (Exception ignored) { }
        // An unparseable manifest yields no topics, so a remote app with such a manifest holds no
        // consumer.
        return out;
    }

    private String key(String orgId, String appId, String topic) {
        return orgId + "|" + appId + "|" + topic;
    }
}
