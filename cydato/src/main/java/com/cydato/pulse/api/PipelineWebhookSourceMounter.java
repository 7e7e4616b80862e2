package com.cydato.pulse.api;

import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.WebhookSourcePlugin;
import com.cydato.pulse.security.quota.QuotaService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounts a {@link WebhookSourcePlugin} per webhook-source node on a pipeline
 * and scopes the plugins to the pipeline lifecycle. Each plugin publishes
 * inbound requests into the {@link PulseEventBus} on the pipeline's topic.
 *
 * <h3>Auto-generated path fallback</h3>
 *
 * <p>If the connector config has no {@code path} field, the mounter
 * synthesises a stable fallback from {@code (pipelineId, nodeLabel)}:
 * shape {@code {pipelineId-prefix-8}-{slug(nodeLabel)}}, so every webhook
 * source has a reachable URL.
 *
 * <h3>Lifecycle</h3>
 *
 * <ul>
 *   <li>{@link #mount} installs a plugin for a pipeline.</li>
 *   <li>{@link #unmountAll} shuts down every plugin installed for a
 *       pipeline.</li>
 * </ul>
 *
 * @see WebhookSourcePlugin
 */
public class PipelineWebhookSourceMounter {

    private static final Logger log = LoggerFactory.getLogger(PipelineWebhookSourceMounter.class);

    private final PulseHttpServer httpServer;
    private final PulseEventBus eventBus;

    /**
     * QuotaService handed to every webhook plugin mounted from now on.
     * May be null.
     */
    private QuotaService quotaService;

    /**
     * Active webhook plugins per pipelineId. The inner list is only
     * mutated inside {@link ConcurrentHashMap#compute}.
     */
    private final ConcurrentHashMap<String, List<WebhookSourcePlugin>> byPipeline =
            new ConcurrentHashMap<>();

    public PipelineWebhookSourceMounter(PulseHttpServer httpServer,
                                        PulseEventBus eventBus) {
        this.httpServer = httpServer;
        this.eventBus = eventBus;
    }

    /**
     * Wire the shared {@link QuotaService} into every plugin we mount
     * from now on.
     */
    public void setQuotaService(QuotaService quotaService) {
        // This is read only when mount builds a plugin. Plugins already mounted keep whatever they
        // were given before.
        this.quotaService = quotaService;
    }

    /**
     * Mounts a webhook source. When the connector config carries a
     * {@code path} field, the plugin mounts at that path. Otherwise the
     * mounter derives a deterministic fallback path from
     * {@code pipelineId} so every webhook always has a reachable URL.
     *
     * <p>Returns the plugin's full mount route (under
     * {@code /api/webhooks/}) for logging / response surfacing.
     *
     * @param pipelineId      stable pipeline UUID
     * @param topic           the topic the plugin publishes to
     * @param connectorConfig raw per-node config
     */
    public String mount(String pipelineId, String topic,
                        Map<String, Object> connectorConfig) {
        return mount(pipelineId, null, topic, connectorConfig, null);
    }

    /**
     * Overload that sets the mounting org on the plugin. Prefer the
     * 5-arg overload.
     */
    public String mount(String pipelineId, String orgId, String topic,
                        Map<String, Object> connectorConfig) {
        return mount(pipelineId, orgId, topic, connectorConfig, null);
    }

    /**
     * Full overload: carries both orgId and the human-readable
     * node label so the fallback auto-generated path can incorporate a
     * slug of the label. Pass {@code null} when the label is unknown,
     * in which case the fallback becomes {@code {pipeline-id-prefix-8}}.
     */
    public String mount(String pipelineId, String orgId, String topic,
                        Map<String, Object> connectorConfig,
                        String nodeLabel) {
        // The constructor accepts nulls, so the dependencies are checked here, before any config
        // is adapted or plugin built.
        if (httpServer == null || eventBus == null) {
            throw new IllegalStateException("PipelineWebhookSourceMounter "
                    + "is missing httpServer/eventBus dependencies");
        }

        // The fallback is always computed, but adaptConnectorConfig uses it only when the config's
        // path is blank.
        String fallback = autoGeneratePath(pipelineId, nodeLabel);
        Map<String, String> pluginConfig =
                adaptConnectorConfig(connectorConfig, topic, fallback);
        String suppliedPath = asString(connectorConfig.get("path"));
        if (suppliedPath.isBlank() && !fallback.isBlank()) {
            log.info("Pipeline {} webhook source '{}' path auto-generated as "
                            + "{} (no path field in connector config / template)",
                    pipelineId,
                    nodeLabel == null ? "(unnamed)" : nodeLabel,
                    "/api/webhooks/" + WebhookSourcePlugin.normalisePath(fallback));
        }

        WebhookSourcePlugin plugin = new WebhookSourcePlugin();
        plugin.setHttpServer(httpServer);
        plugin.setEventBus(eventBus);
        plugin.setQuotaService(quotaService);
        plugin.setOrgId(orgId);
        // The plugin is initialised before it is recorded, so if initialize throws, nothing is
        // added to byPipeline and unmountAll will never see it.
        plugin.initialize(pluginConfig);

        // compute runs atomically per key, so concurrent mounts for the same pipeline cannot lose
        // each other's entries. The list is only touched inside this lambda.
        byPipeline.compute(pipelineId, (k, existing) -> {
            List<WebhookSourcePlugin> list = existing != null ? existing : new CopyOnWriteArrayList<>();
            list.add(plugin);
            return list;
        });

        // This uses the resolved path, either supplied or fallback, so the returned route points
        // at the fallback when the config had no path.
        String mountedRoute =
                "/api/webhooks/" + WebhookSourcePlugin.normalisePath(pluginConfig.get("path"));
        log.info("Pipeline {} mounted webhook source at {} \u2192 topic {}",
                pipelineId, mountedRoute, topic);
        return mountedRoute;
    }

    /**
     * Generate a deterministic fallback path from a pipeline + node
     * pair. The format is stable so re-activating the same pipeline
     * yields the same URL.
     *
     * <p>Composition rules:
     * <ul>
     *   <li>{@code pipelineId-prefix-8 + "-" + slugified-node-label}
     *       when both are available</li>
     *   <li>just {@code pipelineId-prefix-8} when no label</li>
     *   <li>just the slug when the pipelineId is missing</li>
     *   <li>{@code "webhook"} when both are missing</li>
     * </ul>
     *
     * <p>Slugification lowercases, replaces runs of non-alphanumerics
     * with a single dash, and trims leading/trailing dashes.
     *
     * @param pipelineId stable pipeline UUID (or null)
     * @param nodeLabel  human-readable node label (or null)
     * @return short stable path slug
     */
    private static String autoGeneratePath(String pipelineId,
                                           String nodeLabel) {
        String pid = pipelineId == null ? "" : pipelineId.trim();
        String pidShort = pid.length() > 8 ? pid.substring(0, 8) : pid;
        // Example: pipelineId "a1b2c3d4-5678-90ab" with label "  Order Events! " gives
        // "a1b2c3d4-order-events". A label of only punctuation, such as "---", slugs to empty, so
        // the result is just "a1b2c3d4". Ids of 8 characters or fewer are kept whole.
        String slug = nodeLabel == null ? "" :
                nodeLabel.trim().toLowerCase()
                        .replaceAll("[^a-z0-9]+", "-")
                        .replaceAll("^-+|-+$", "");
        if (slug.isEmpty()) {
            return pidShort.isEmpty() ? "webhook" : pidShort;
        }
        if (pidShort.isEmpty()) {
            return slug;
        }
        return pidShort + "-" + slug;
    }

    /**
     * Uninstall every webhook plugin owned by this pipeline.
     * Idempotent; subsequent calls return an empty list.
     */
    public List<String> unmountAll(String pipelineId) {
        // Removing first means a mount that races with this call starts a fresh list instead of
        // adding to one being torn down.
        List<WebhookSourcePlugin> plugins = byPipeline.remove(pipelineId);
        if (plugins == null || plugins.isEmpty()) return List.of();

        List<String> torn = new ArrayList<>(plugins.size());
        // A failing shutdown is logged and skipped so the remaining plugins still shut down. Only
        // successful shutdowns add an entry, so the returned list can be shorter than the count
        // logged below.
        for (WebhookSourcePlugin p : plugins) {
            try {
                p.shutdown();
                torn.add("(unmounted)");
            } catch (Exception e) {
                log.warn("Pipeline {} webhook source teardown failed",
                        pipelineId, e);
            }
        }
        log.info("Pipeline {} unmounted {} webhook sources",
                pipelineId, plugins.size());
        return torn;
    }

    /** Set of currently-mounted topics. */
    public Set<String> getMountedTopics() {
        // Topics are deduplicated across all pipelines, null and blank topics are dropped, and the
        // result cannot be modified.
        return byPipeline.values().stream()
                .flatMap(Collection::stream)
                .map(WebhookSourcePlugin::getTopic)
                .filter(t -> t != null && !t.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Map the per-node editor config to the {@link WebhookSourcePlugin}
     * contract without a fallback path. Visible for tests.
     */
    static Map<String, String> adaptForTesting(
            Map<String, Object> connectorConfig, String topic) {
        return adaptConnectorConfig(connectorConfig, topic);
    }

    private static Map<String, String> adaptConnectorConfig(
            Map<String, Object> connectorConfig, String topicOverride) {
        return adaptConnectorConfig(connectorConfig, topicOverride, "");
    }

    /**
     * Overload that lets the caller supply a fallback path used when
     * {@code connectorConfig.path} is absent. The 2-arg overload
     * delegates here with an empty fallback.
     *
     * <p>If both {@code connectorConfig.path} and {@code fallbackPath}
     * are blank the call throws {@link IllegalArgumentException}.
     */
    private static Map<String, String> adaptConnectorConfig(
            Map<String, Object> connectorConfig, String topicOverride,
            String fallbackPath) {
        Map<String, String> out = new LinkedHashMap<>();
        String path = asString(connectorConfig.get("path"));
        if (path.isBlank()) {
            path = fallbackPath == null ? "" : fallbackPath.trim();
        }
        if (path.isBlank()) {
            throw new IllegalArgumentException(
                    "webhook source node is missing required 'path' field");
        }
        out.put("path", path);
        // The topic always comes from the caller. A topic key inside connectorConfig is never
        // read.
        String id = topicOverride;
        out.put("topic", id);

        // A missing key, a key mapped to null and an empty string all end up as "none".
        String authType = asString(connectorConfig.getOrDefault("authType", "none"))
                .toLowerCase().trim();
        if (authType.isEmpty()) authType = "none";
        out.put("authType", authType);
        // The secret is always present in the plugin config, as "" when authSecret is absent.
        out.put("secret", asString(connectorConfig.get("authSecret")));

        // The signature settings are added only when non-blank, so the plugin sees them as absent
        // instead of empty.
        String sigHeader = asString(connectorConfig.get("signatureHeader"));
        if (!sigHeader.isBlank()) out.put("signatureHeader", sigHeader);
        String sigScheme = asString(connectorConfig.get("signatureScheme"));
        if (!sigScheme.isBlank()) out.put("signatureScheme", sigScheme);

        return out;
    }

    /** True iff the node is a webhook source handled by this mounter. */
    public static boolean isWebhookSource(String nodeType, String subType) {
        return "source".equalsIgnoreCase(nodeType)
                && "webhook".equalsIgnoreCase(subType);
    }

    /** Number of plugins mounted for a pipeline. */
    int mountedCount(String pipelineId) {
        List<WebhookSourcePlugin> list = byPipeline.get(pipelineId);
        return list == null ? 0 : list.size();
    }

    private static String asString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    @SuppressWarnings("unused")
    private static Map<String, Object> emptyMap() { return new HashMap<>(); }
}
