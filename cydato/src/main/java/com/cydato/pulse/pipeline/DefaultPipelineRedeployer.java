package com.cydato.pulse.pipeline;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.PipelineWebhookSourceMounter;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.security.OrgContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link PipelineLifecycleManager.PipelineRedeployer} that redeploys a pipeline
 * from a {@link PipelineLifecycleManager.PipelineSnapshot}.
 *
 * <p>This is the <em>resume</em> half of the pause/resume lifecycle. The redeployer
 * re-mounts webhook sources from the snapshot graph, starts each recorded agent
 * that is not already running via {@link PulseAgentManager#start(String)}, and,
 * when enabled, re-mounts sink and source components. All failures are collected
 * and reported together.
 */
public final class DefaultPipelineRedeployer implements PipelineLifecycleManager.PipelineRedeployer {

    private static final Logger log = LoggerFactory.getLogger(DefaultPipelineRedeployer.class);

    private final PulseAgentManager agentManager;
    private final PipelineWebhookSourceMounter webhookMounter;
    /** Optional sink mounter; null = sinks are not re-mounted. */
    private PulseSinkMountManager sinkMountManager;
    /** Feature-flag for the sink half — false by default. */
    private boolean componentsSinkNewRuntimeEnabled = false;
    /** Optional source mounter; null = sources are not re-mounted. */
    private PulseSourceMountManager sourceMountManager;
    /** Feature-flag for the source half — false by default. */
    private boolean componentsSourceNewRuntimeEnabled = false;

    public DefaultPipelineRedeployer(PulseAgentManager agentManager,
                                     PipelineWebhookSourceMounter webhookMounter) {
        // Rejected up front because every resume runs the agent loop; the webhook mounter, by
        // contrast, may be null.
        if (agentManager == null) throw new IllegalArgumentException("agentManager required");
        this.agentManager = agentManager;
        // webhookMounter may be null — webhook sources are then not re-mounted.
        this.webhookMounter = webhookMounter;
    }

    /**
     * Wire the {@code PulseSinkMountManager} that the sink mount path delegates to.
     */
    public void setSinkMountManager(PulseSinkMountManager manager) {
        // Sink mounting also needs setComponentsSinkNewRuntimeEnabled(true); wiring the manager
        // alone mounts nothing.
        this.sinkMountManager = manager;
    }

    /**
     * Toggle sink mounting on resume.
     */
    public void setComponentsSinkNewRuntimeEnabled(boolean enabled) {
        this.componentsSinkNewRuntimeEnabled = enabled;
    }

    /**
     * Wire the {@code PulseSourceMountManager} that the source mount path delegates to.
     * Mirrors {@link #setSinkMountManager(PulseSinkMountManager)}.
     */
    public void setSourceMountManager(PulseSourceMountManager manager) {
        // As with sinks, the source flag must also be turned on before any source is mounted.
        this.sourceMountManager = manager;
    }

    /**
     * Toggle source mounting on resume.
     */
    public void setComponentsSourceNewRuntimeEnabled(boolean enabled) {
        this.componentsSourceNewRuntimeEnabled = enabled;
    }

    @Override
    public void redeploy(PipelineLifecycleManager.PipelineSnapshot snap) {
        // Bind OrgContext to the pipeline's owning org for the duration of the
        // redeploy, then restore the caller's context.
        String previousOrg = OrgContext.get();
        OrgContext.set(snap.orgId());
        // Any exception, including the aggregated failure, leaves through the finally, so the
        // caller's org context is restored on both paths.
        try {
            redeployScoped(snap);
        } finally {
            // A caller with no bound org gets the context cleared rather than set to null, so it
            // is left exactly as it was found.
            if (previousOrg == null) {
                OrgContext.clear();
            } else {
                OrgContext.set(previousOrg);
            }
        }
    }

    /**
     * Steps run in a fixed order: webhook sources, agents, sinks, sources. A failing item is
     * recorded and the rest still run; all failures are thrown once at the end.
     */
    private void redeployScoped(PipelineLifecycleManager.PipelineSnapshot snap) {
        List<String> failures = new ArrayList<>();

        // Re-mount webhook sources recorded in the persisted graph snapshot.
        if (webhookMounter != null && snap.graph() != null) {
            Object nodesObj = snap.graph().get("nodes");
            // A missing or non-list "nodes" value, and any entry that is not a map, is skipped
            // silently and never counted as a failure.
            if (nodesObj instanceof java.util.List<?> nodes) {
                for (Object nodeObj : nodes) {
                    if (!(nodeObj instanceof Map<?, ?> rawNode)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> node = (Map<String, Object>) rawNode;
                    // getOrDefault falls back only when the key is absent; a key present with a
                    // null value yields the text "null".
                    String nodeType = String.valueOf(node.getOrDefault("type", "agent"));
                    String subType  = String.valueOf(node.getOrDefault("subType", ""));
                    if (!PipelineWebhookSourceMounter.isWebhookSource(nodeType, subType)) continue;

                    // A missing or non-map config becomes an empty map, so the mount call still
                    // happens, with no settings.
                    Map<String, Object> nodeConfig = (node.get("config") instanceof Map<?, ?> cfg)
                            ? (Map<String, Object>) cfg : new java.util.LinkedHashMap<>();
                    Object outputTopicObj = nodeConfig.get("outputTopic");
                    if (outputTopicObj == null) outputTopicObj = node.get("outputTopic");
                    // Unlike sinks and sources, an absent webhook outputTopic is not reported
                    // here; "" is passed and the mounter decides.
                    String outputTopic = outputTopicObj == null ? "" : String.valueOf(outputTopicObj);
                    String label = String.valueOf(node.getOrDefault("label", "webhook-source"));
                    try {
                        webhookMounter.mount(snap.id(), snap.orgId(), outputTopic, nodeConfig, label);
                        log.info("Pipeline {} resume: re-mounted webhook source '{}' → {}",
                                snap.id(), label, outputTopic);
                    } catch (Exception e) {
                        // A null exception message shows up as "webhook[label]: null".
                        failures.add("webhook[" + label + "]: " + e.getMessage());
                    }
                }
            }
        }

        for (String agentId : snap.agentIds()) {
            try {
                Map<String, Object> info = agentManager.getAgent(agentId);
                // An agent the manager does not return is reported as not found, and the loop
                // moves on to the next one.
                if (info == null) {
                    failures.add("agent[" + agentId + "]: not found");
                    continue;
                }
                // A missing status becomes "null", which is not "running", so such an agent is
                // started.
                String status = String.valueOf(info.get("status"));
                // Only start agents that are not already running.
                if ("running".equalsIgnoreCase(status)) {
                    continue; // idempotent — nothing to do
                }
                // Skipping running agents lets a resume be repeated without restarting anything.
                agentManager.start(agentId);
            } catch (Exception e) {
                failures.add("agent[" + agentId + "]: " + e.getMessage());
            }
        }

        // Mount sinks from the snapshot graph via PulseSinkMountManager.
        // OFF by default.
        if (componentsSinkNewRuntimeEnabled && sinkMountManager != null && snap.graph() != null) {
            Object nodesObj = snap.graph().get("nodes");
            if (nodesObj instanceof java.util.List<?> nodes) {
                for (Object nodeObj : nodes) {
                    if (!(nodeObj instanceof Map<?, ?> rawNode)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> node = (Map<String, Object>) rawNode;
                    String nodeType = String.valueOf(node.getOrDefault("type", "agent"));
                    if (!"sink".equalsIgnoreCase(nodeType)) continue;
                    String subType = String.valueOf(node.getOrDefault("subType", ""));
                    // Sink nodes with an empty or unsupported subType are skipped, not reported.
                    if (subType.isEmpty() || !sinkMountManager.supports(subType)) continue;

                    Map<String, Object> nodeConfig = (node.get("config") instanceof Map<?, ?> cfg)
                            ? (Map<String, Object>) cfg : new java.util.LinkedHashMap<>();

                    // Prefer node.config.inputTopic; fall back to node.inputTopic.
                    Object inputObj = nodeConfig.get("inputTopic");
                    if (inputObj == null) inputObj = node.get("inputTopic");
                    String inputTopic = inputObj == null ? "" : String.valueOf(inputObj);
                    // A sink with no inputTopic at either level is a failure, and mounting is not
                    // attempted.
                    if (inputTopic.isEmpty()) {
                        // This label falls back to the bare subType, while the mount label below
                        // uses subType + "-sink"; an unlabeled "file" sink reports as sink[file]
                        // but mounts as file-sink.
                        failures.add("sink[" + node.getOrDefault("label", subType)
                                + "]: missing inputTopic in persisted config");
                        continue;
                    }

                    String label = String.valueOf(node.getOrDefault("label", subType + "-sink"));
                    try {
                        // No orgId is passed here, unlike the source mount; OrgContext is already
                        // bound to snap.orgId() at this point.
                        String mountId = sinkMountManager.mount(snap.id(), label, subType, inputTopic, nodeConfig);
                        log.info("Pipeline {} resume: re-mounted sink '{}' [{}] on topic '{}' (mountId={})",
                                snap.id(), label, subType, inputTopic, mountId);
                    } catch (Exception e) {
                        failures.add("sink[" + label + "]: " + e.getMessage());
                    }
                }
            }
        }

        // Mount sources from the snapshot graph. Mirrors the sink half.
        if (componentsSourceNewRuntimeEnabled && sourceMountManager != null && snap.graph() != null) {
            Object nodesObj = snap.graph().get("nodes");
            if (nodesObj instanceof java.util.List<?> nodes) {
                for (Object nodeObj : nodes) {
                    if (!(nodeObj instanceof Map<?, ?> rawNode)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> node = (Map<String, Object>) rawNode;
                    String nodeType = String.valueOf(node.getOrDefault("type", "agent"));
                    if (!"source".equalsIgnoreCase(nodeType)) continue;
                    String subType = String.valueOf(node.getOrDefault("subType", ""));
                    // Same rule as sinks: empty or unsupported subTypes are skipped without a
                    // failure entry.
                    if (subType.isEmpty() || !sourceMountManager.supports(subType)) continue;

                    Map<String, Object> nodeConfig = (node.get("config") instanceof Map<?, ?> cfg)
                            ? (Map<String, Object>) cfg : new java.util.LinkedHashMap<>();

                    // Prefer node.config.outputTopic; fall back to node.outputTopic.
                    Object outputObj = nodeConfig.get("outputTopic");
                    if (outputObj == null) outputObj = node.get("outputTopic");
                    String outputTopic = outputObj == null ? "" : String.valueOf(outputObj);
                    // A source with no outputTopic at either level is a failure and is not
                    // mounted.
                    if (outputTopic.isEmpty()) {
                        failures.add("source[" + node.getOrDefault("label", subType)
                                + "]: missing outputTopic in persisted config");
                        continue;
                    }

                    String label = String.valueOf(node.getOrDefault("label", subType + "-source"));
                    try {
                        String mountId = sourceMountManager.mount(snap.id(), snap.orgId(), label, subType, outputTopic, nodeConfig);
                        log.info("Pipeline {} resume: re-mounted source '{}' [{}] on topic '{}' (mountId={})",
                                snap.id(), label, subType, outputTopic, mountId);
                    } catch (Exception e) {
                        failures.add("source[" + label + "]: " + e.getMessage());
                    }
                }
            }
        }

        if (!failures.isEmpty()) {
            // Example message: "agent[a1]: not found; sink[out]: missing inputTopic in persisted
            // config". Webhooks, agents and mounts that succeeded before the throw are not undone.
            throw new IllegalStateException(String.join("; ", failures));
        }
    }
}
