package com.cydato.pulse.api.template;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.McpPluginFactory;
import com.cydato.pulse.mcp.MockMcpPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-click deploy service. Chains install mocks → build config → create pipeline →
 * pick a sample event → publish it to the source topic, and returns a
 * {@code pipelineId} + {@code monitorUrl}.
 *
 * <p>The service is a plain POJO; callers wire the constructor and supply a
 * {@link PipelineCreator} hook that stores the pipeline definition.
 *
 * <h3>Repeated deploys</h3>
 *
 * Each {@link #quickStart(String, String)} call generates a fresh {@code deployId}, so
 * the same template can be deployed many times without colliding.
 *
 * <h3>Mock reuse</h3>
 *
 * Mocks are installed as {@code {pluginId}:mock}. If a previous quick-start deploy already
 * installed that mock, the next deploy reuses it. Otherwise the service builds a
 * {@link MockMcpPlugin} from {@link McpPluginFactory#create} when possible, or a
 * generic {@link MockMcpPlugin} when the factory can't build the plugin.
 */
public final class QuickStartService {

    private static final Logger log = LoggerFactory.getLogger(QuickStartService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Caller hook that creates a definition in the host's pipeline store. */
    @FunctionalInterface
    public interface PipelineCreator {
        /**
         * @return the new pipelineId. Throws on failure.
         */
        String create(String name,
                      String description,
                      List<Map<String, Object>> nodes,
                      List<Map<String, Object>> edges,
                      String userId);
    }

    private final PipelineTemplateRegistry registry;
    private final TemplateWizardService    wizardService;
    private final EmbeddedMcpServer        mcpServer;
    private final McpPluginFactory         pluginFactory;
    private final TemplateSampleStore      sampleStore;
    private final LiteEventLog             broker;
    private final PipelineCreator          pipelineCreator;

    public QuickStartService(PipelineTemplateRegistry registry,
                             TemplateWizardService wizardService,
                             EmbeddedMcpServer mcpServer,
                             McpPluginFactory pluginFactory,
                             TemplateSampleStore sampleStore,
                             LiteEventLog broker,
                             PipelineCreator pipelineCreator) {
        this.registry        = Objects.requireNonNull(registry, "registry");
        this.wizardService   = Objects.requireNonNull(wizardService, "wizardService");
        this.mcpServer       = Objects.requireNonNull(mcpServer, "mcpServer");
        this.pluginFactory   = Objects.requireNonNull(pluginFactory, "pluginFactory");
        this.sampleStore     = Objects.requireNonNull(sampleStore, "sampleStore");
        this.broker          = Objects.requireNonNull(broker, "broker");
        this.pipelineCreator = Objects.requireNonNull(pipelineCreator, "pipelineCreator");
    }

    /**
     * Run the full quick-start flow.
     *
     * @throws IllegalArgumentException if {@code templateId} is unknown.
     * @throws RuntimeException if the pipeline cannot be created.
     */
    public Result quickStart(String templateId, String userId) {
        // Only templateId is null-checked; userId is passed unchanged to the wizard and to the
        // creator hook.
        Objects.requireNonNull(templateId, "templateId");
        Map<String, Object> template = registry.byId(templateId);
        if (template == null) {
            throw new IllegalArgumentException("Unknown template: " + templateId);
        }

        // 1) Mock install. Each MCP tool reference yields a "{pluginId}:mock" plugin.
        List<MockInstall> mockInstalls = installMocksForTemplate(template);

        // 2) Normalise the template config without any user answers.
        Map<String, Object> normalisedConfig = wizardService.normaliseTemplateConfig(templateId, Map.of(), userId);

        // 3) Substitute nodes with a unique per-deploy id so the new
        //    pipeline doesn't collide with itself if quick-start fires twice.
        String deployId = newDeployId();
        // deployId is the first 8 hex digits of a random UUID. It also appears in the pipeline
        // name, so two deploys of one template get distinct names.
        List<Map<String, Object>> substitutedNodes = wizardService.substituteNodes(templateId, normalisedConfig, deployId);

        // 4) Create the pipeline via the host hook; failure is rethrown to the caller.
        String pipelineName = templateNameOf(template) + " (Quick Start " + deployId + ")";
        String pipelineId;
        try {
            // The pipeline is created with nodes only; the edge list is always empty.
            pipelineId = pipelineCreator.create(pipelineName,
                    "Quick-start deploy of template '" + templateId + "' \u2014 mocks only, no credentials.",
                    substitutedNodes, List.of(), userId);
        } catch (Exception e) {
            log.error("Quick-start pipeline create failed for {}", templateId, e);
            // Any exception from the hook is wrapped with its message. Mocks installed in step 1
            // stay installed when this throws.
            throw new RuntimeException("Pipeline create failed: " + e.getMessage(), e);
        }

        // 5) Resolve + publish the sample event. Best-effort — a broker failure is
        //    reported in the dispatch result instead of being thrown.
        TemplateSampleStore.Sample sample = sampleStore.getOrFallback(templateId);
        // A non-blank topic on the sample overrides every node topic.
        String sourceTopic = resolveSourceTopic(substitutedNodes, sample.topic());
        // publishSample catches every exception, so a Result is returned even when the broker or
        // JSON write fails.
        SampleDispatch dispatch = publishSample(sourceTopic, sample.payload(), templateId);

        // 6) Build the monitor URL as a relative path.
        String monitorUrl = "/pipelines/" + pipelineId + "/monitor";

        // The mock list is copied; the normalised config is passed on as returned by the wizard.
        return new Result(
                pipelineId,
                monitorUrl,
                templateId,
                deployId,
                normalisedConfig,
                List.copyOf(mockInstalls),
                sample.fallback(),
                sample.description(),
                sourceTopic,
                dispatch
        );
    }

    // ── Mock installation ──────────────────────────────────────────────────────

    private List<MockInstall> installMocksForTemplate(Map<String, Object> template) {
        // LinkedHashSet keeps one entry per plugin in first-seen order. Two nodes naming the same
        // plugin get a single mock, and results follow template order.
        Set<String> pluginIds = new LinkedHashSet<>();
        Object rawNodes = template.get("nodes");
        // Missing or mis-typed nodes, config or mcpTools are skipped silently. A template with
        // none yields an empty mock list.
        if (rawNodes instanceof List<?> nodes) {
            for (Object n : nodes) {
                if (!(n instanceof Map<?, ?> node)) continue;
                Object cfg = node.get("config");
                if (!(cfg instanceof Map<?, ?> cMap)) continue;
                Object tools = cMap.get("mcpTools");
                if (!(tools instanceof List<?> toolList)) continue;
                for (Object t : toolList) {
                    if (!(t instanceof String s) || s.isBlank()) continue;
                    // Tool references are split at the first dot: "crm.lookup" gives "crm" and
                    // "a.b.c" gives "a". A reference with no dot or a leading dot (dot <= 0) adds
                    // nothing.
                    int dot = s.indexOf('.');
                    if (dot > 0) pluginIds.add(s.substring(0, dot));
                }
            }
        }

        List<MockInstall> out = new ArrayList<>(pluginIds.size());
        for (String pluginId : pluginIds) {
            String mockId = pluginId + ":mock";
            // If a previous quick-start already installed the mock, record the reuse
            // instead of installing it again.
            if (mcpServer.getPlugin(mockId).isPresent()) {
                out.add(new MockInstall(pluginId, mockId, true, true, null));
                continue;
            }
            try {
                MockMcpPlugin mock = buildMock(pluginId);
                mcpServer.installPlugin(mock, Map.of());
                out.add(new MockInstall(pluginId, mockId, true, false, null));
            } catch (Exception e) {
                log.warn("Quick-start mock install failed for {}: {}", pluginId, e.getMessage());
                out.add(new MockInstall(pluginId, mockId, false, false, e.getMessage()));
            }
        }
        return out;
    }

    /**
     * Never throws for a factory failure; returns either a wrapped real plugin or a generic mock.
     */
    private MockMcpPlugin buildMock(String pluginId) {
        try {
            McpPlugin real = pluginFactory.create(pluginId);
            if (real != null) {
                return new MockMcpPlugin(real);
            }
        } catch (Exception e) {
            // Fall through to the generic mock when the factory can't build the plugin.
            log.debug("Factory could not build {} \u2014 using generic mock: {}", pluginId, e.getMessage());
        }
        // Reached when the factory returns null or throws.
        return new MockMcpPlugin(pluginId, pluginId);
    }

    // ── Source topic resolution ────────────────────────────────────────────────

    private static String resolveSourceTopic(List<Map<String, Object>> nodes, String sampleTopicOverride) {
        // Sample override wins.
        if (sampleTopicOverride != null && !sampleTopicOverride.isBlank()) {
            // Only the override is trimmed; node topics below are returned as stored.
            return sampleTopicOverride.trim();
        }
        // SOURCE node outputTopic > any inputTopic > fallback "quickstart-sample".
        for (Map<String, Object> node : nodes) {
            Object type = node.get("type");
            // String.valueOf makes a null or non-string type fail the match instead of throwing;
            // the match is case-sensitive.
            if (!"source".equals(String.valueOf(type))) continue;
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object t = m.get("outputTopic");
                if (t instanceof String s && !s.isBlank()) return s;
            }
        }
        // Second pass takes the first non-blank inputTopic from a node of any type, in node order.
        for (Map<String, Object> node : nodes) {
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object t = m.get("inputTopic");
                if (t instanceof String s && !s.isBlank()) return s;
            }
        }
        // Used when there is no override and no node topic, including an empty node list.
        return "quickstart-sample";
    }

    // ── Sample publish ─────────────────────────────────────────────────────────

    private SampleDispatch publishSample(String topic, Map<String, Object> payload, String templateId) {
        try {
            // A serialisation failure lands in the same catch as a broker failure.
            byte[] bytes = MAPPER.writeValueAsBytes(payload);
            long offset = broker.publish(topic, bytes);
            log.info("Quick-start: published sample event for {} to topic '{}' at offset {}", templateId, topic, offset);
            return new SampleDispatch(topic, offset, bytes.length, true, null);
        } catch (Exception e) {
            log.warn("Quick-start: failed to publish sample event for {} to '{}': {}", templateId, topic, e.getMessage());
            // offset -1 and byteCount 0 mark an unpublished sample.
            return new SampleDispatch(topic, -1L, 0, false, e.getMessage());
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static String templateNameOf(Map<String, Object> template) {
        // Name falls back to a blank-free "name", then a string "id", then "template".
        Object name = template.get("name");
        if (name instanceof String s && !s.isBlank()) return s;
        Object id = template.get("id");
        return id instanceof String s ? s : "template";
    }

    /**
     * Example: UUID 3f2a9c1e-7b4d-... becomes "3f2a9c1e", 32 random bits.
     */
    private static String newDeployId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /** Result returned to the caller. */
    public record Result(String pipelineId, String monitorUrl, String templateId, String deployId,
                         Map<String, Object> templateConfig,
                         List<MockInstall> mockPlugins,
                         boolean usedGenericSample,
                         String sampleDescription,
                         String sampleTopic,
                         SampleDispatch sampleDispatch) {
        public Map<String, Object> toJson() {
            // LinkedHashMap fixes the JSON key order.
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pipelineId", pipelineId);
            out.put("monitorUrl", monitorUrl);
            out.put("templateId", templateId);
            out.put("deployId", deployId);
            out.put("templateConfig", templateConfig);
            List<Map<String, Object>> mocks = new ArrayList<>(mockPlugins.size());
            for (MockInstall mi : mockPlugins) mocks.add(mi.toJson());
            out.put("mockPlugins", mocks);
            out.put("usedGenericSample", usedGenericSample);
            out.put("sampleDescription", sampleDescription);
            out.put("sampleTopic", sampleTopic);
            // quickStart always supplies a dispatch, so this is never null there.
            out.put("sampleDispatch", sampleDispatch.toJson());
            return out;
        }
    }

    /**
     * installed/reused pairs: true/true reused, true/false newly installed, false/false failed
     * with an error message.
     */
    public record MockInstall(String basePluginId, String mockPluginId, boolean installed, boolean reused, String error) {
        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("basePluginId", basePluginId);
            out.put("mockPluginId", mockPluginId);
            out.put("installed", installed);
            out.put("reused", reused);
            // The error key is present only on failure.
            if (error != null) out.put("error", error);
            return out;
        }
    }

    /**
     * offset is the broker offset on success and -1 on failure.
     */
    public record SampleDispatch(String topic, long offset, int byteCount, boolean published, String error) {
        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("topic", topic);
            out.put("offset", offset);
            out.put("byteCount", byteCount);
            out.put("published", published);
            if (error != null) out.put("error", error);
            return out;
        }
    }

}
