package com.cydato.pulse.api.journey;

import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateWizardService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JourneyService.StepDeployer} backed by the pulse
 * {@link PipelineTemplateRegistry}.
 *
 * <p>For each step we:
 * <ol>
 *   <li>Resolve the template definition by id</li>
 *   <li>Substitute resolved step config into the template's
 *       placeholder values via {@link TemplateWizardService#substituteNodes}</li>
 *   <li>Deploy each template node as a {@link PulseAgentConfig} via
 *       {@link PulseAgentManager#deploy(PulseAgentConfig)}</li>
 *   <li>Start each deployed agent</li>
 *   <li>Return a map containing the deployed agent ids plus the
 *       resolved config</li>
 * </ol>
 *
 * <p>On any deploy error mid-step, agents already deployed in this step
 * are stopped before the error is rethrown.
 */
public final class TemplateBackedStepDeployer implements JourneyService.StepDeployer {

    private static final Logger log = LoggerFactory.getLogger(TemplateBackedStepDeployer.class);

    private final PipelineTemplateRegistry templateRegistry;
    private final TemplateWizardService wizardService;
    private final PulseAgentManager agentManager;
    private final JourneyOutputExtractor outputExtractor;

    public TemplateBackedStepDeployer(PipelineTemplateRegistry templateRegistry,
                                       TemplateWizardService wizardService,
                                       PulseAgentManager agentManager) {
        this(templateRegistry, wizardService, agentManager, JourneyOutputExtractor.NO_OP);
    }

    public TemplateBackedStepDeployer(PipelineTemplateRegistry templateRegistry,
                                       TemplateWizardService wizardService,
                                       PulseAgentManager agentManager,
                                       JourneyOutputExtractor outputExtractor) {
        this.templateRegistry = Objects.requireNonNull(templateRegistry, "templateRegistry");
        this.wizardService = Objects.requireNonNull(wizardService, "wizardService");
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        // A null extractor falls back to NO_OP, so the later extract call never needs a null
        // check.
        this.outputExtractor = outputExtractor == null
                ? JourneyOutputExtractor.NO_OP
                : outputExtractor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> deploy(String templateId, Map<String, Object> resolvedConfig) {
        // An unknown template id fails here, before any agent is deployed.
        Map<String, Object> tpl = templateRegistry.byId(templateId);
        if (tpl == null) {
            throw new IllegalArgumentException("Unknown template: " + templateId);
        }

        // 1. Substitute config into template nodes (or use template defaults if no config)
        List<Map<String, Object>> nodes;
        // With no resolved config, the template's raw nodes are deployed as they are, without
        // placeholder substitution.
        if (resolvedConfig == null || resolvedConfig.isEmpty()) {
            List<Map<String, Object>> raw = (List<Map<String, Object>>) tpl.get("nodes");
            nodes = raw == null ? List.of() : raw;
        } else {
            nodes = wizardService.substituteNodes(templateId, resolvedConfig);
        }
        // An empty node list is rejected before the loop, so there is nothing to roll back.
        if (nodes.isEmpty()) {
            throw new IllegalStateException(
                    "Template '" + templateId + "' has no nodes — cannot deploy");
        }

        // 2. Deploy each node, tracking ids so we can roll back on error
        String slug = templateId.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        List<String> agentIds = new ArrayList<>(nodes.size());
        String previousOutputTopic = null;

        for (int i = 0; i < nodes.size(); i++) {
            Map<String, Object> node = nodes.get(i);
            // A node without a label is named by its position; the third node becomes "agent-2".
            String label = String.valueOf(node.getOrDefault("label", "agent-" + i));
            // A missing or non-Map config is treated as empty, so every topic and engine default
            // applies.
            Map<String, Object> nodeConfig = node.get("config") instanceof Map
                    ? (Map<String, Object>) node.get("config") : Map.of();

            // Nodes are chained: each node reads the previous node's output topic, and only the
            // first reads the step input. For template "Fraud Check" the slug is "fraud-check", so
            // the first input is "pulse.fraud-check.input". An explicit inputTopic overrides
            // either choice.
            String inputTopic = previousOutputTopic != null
                    ? previousOutputTopic
                    : "pulse." + slug + ".input";
            if (nodeConfig.containsKey("inputTopic")) {
                inputTopic = String.valueOf(nodeConfig.get("inputTopic"));
            }
            // The default output topic joins the slug with the slugged label; label "Score Node"
            // gives "pulse.fraud-check.score-node.output".
            String outputTopic = nodeConfig.containsKey("outputTopic")
                    ? String.valueOf(nodeConfig.get("outputTopic"))
                    : "pulse." + slug + "." + label.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".output";

            String engine = nodeConfig.containsKey("engine")
                    ? String.valueOf(nodeConfig.get("engine"))
                    : "rule-based";

            PulseAgentConfig cfg = new PulseAgentConfig(
                    label,              // name
                    engine,              // engine
                    inputTopic,          // inputTopic
                    outputTopic,         // outputTopic
                    "Journey-deployed: " + templateId, // description
                    1,
                    0.0,
                    new LinkedHashMap<>(nodeConfig)
            );

            try {
                String agentId = agentManager.deploy(cfg);
                agentManager.start(agentId);
                agentIds.add(agentId);
                log.info("Journey step deployed agent '{}' (id={}, template={})",
                        label, agentId, templateId);
                // The chain advances only after this node has both deployed and started.
                previousOutputTopic = outputTopic;
            } catch (Exception e) {
                // Roll back anything we already deployed in this step.
                for (String id : agentIds) {
                    // Stop failures are swallowed, so every earlier agent still gets a stop
                    // attempt and the original error is the one rethrown.
                    try { agentManager.stop(id); } catch (Exception ignored) {}
                }
                throw new RuntimeException(
                        "agent '" + label + "' failed to deploy: " + e.getMessage(), e);
            }
        }

        // 3. Start with the resolved config
        Map<String, Object> output = new java.util.LinkedHashMap<>();
        // Keys are layered in order: resolved config first, then extracted output, then the fixed
        // keys below. Later entries overwrite earlier ones with the same name.
        if (resolvedConfig != null) output.putAll(resolvedConfig);

        // 3a. If the template defines a journeyOutput, merge in what the
        //     output extractor returns; extractor failures are only logged.
        @SuppressWarnings("unchecked")
        Map<String, Object> journeyOutputDef = tpl.get("journeyOutput") instanceof Map<?, ?> jod
                ? (Map<String, Object>) jod : null;
        if (journeyOutputDef != null) {
            // By this point the agents are already running, so an extractor failure is logged and
            // the deploy still returns normally.
            try {
                Map<String, Object> extracted = outputExtractor.extract(
                        templateId, resolvedConfig, journeyOutputDef, Map.of());
                // A null or empty extraction leaves the output unchanged.
                if (extracted != null && !extracted.isEmpty()) {
                    output.putAll(extracted);
                }
            } catch (Exception e) {
                log.warn("Journey output extractor threw for '{}': {}", templateId, e.getMessage());
            }
        }

        // These keys are written last, so config or extracted values cannot replace them.
        output.put("templateId", templateId);
        output.put("agentIds", agentIds);
        output.put("agentCount", agentIds.size());
        // Instant.toString gives an ISO-8601 UTC timestamp.
        output.put("deployedAt", Instant.now().toString());
        return output;
    }
}
