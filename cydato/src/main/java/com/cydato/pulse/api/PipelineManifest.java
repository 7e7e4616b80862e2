package com.cydato.pulse.api;

import com.cydato.pulse.mcp.WebhookSourcePlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the per-pipeline ingress manifest — the endpoints a pipeline
 * exposes so external systems can feed it data and observe its outputs.
 *
 * <p>Derived structurally from the pipeline's nodes: a {@code webhook}-engine
 * node is an inbound endpoint, the nodes' input/output topics are the topics
 * flowing through the pipeline, and an {@code mcp} node bound to a
 * human-approval tool means approvals are reachable. Callers pass the nodes
 * in and get a JSON-able map out. URLs are relative.
 */
public final class PipelineManifest {
    /**
     * Tools are matched by name prefix, so every tool under this namespace counts as an approval
     * tool.
     */
    private static final String APPROVAL_TOOL_PREFIX = "human-approval.";

    private PipelineManifest() {}

    /** Manifest for a deployed pipeline without an input example. */
    public static Map<String, Object> build(String id, String name, List<Map<String, Object>> nodes) {
        // Shortcut for a deployed pipeline: deployed is true and no "inputExample" key is emitted.
        return build(id, name, nodes, true, null);
    }

    /**
     * @param id          pipeline id
     * @param name        display name
     * @param nodes       the pipeline's {@code nodes} list, may be null
     * @param deployed    whether the pipeline is deployed
     * @param inputExample sample payload, included in the manifest when non-null
     */
    public static Map<String, Object> build(String id, String name,
                                            List<Map<String, Object>> nodes,
                                            boolean deployed,
                                            Object inputExample) {
        List<Map<String, Object>> ingress = new ArrayList<>();
        Set<String> topics = new LinkedHashSet<>();
        boolean hasApprovals = false;

        if (nodes != null) {
            for (Map<String, Object> node : nodes) {
                // A missing or non-map config becomes an empty map, so every lookup below yields
                // null instead of throwing.
                Map<String, Object> cfg = asMap(node.get("config"));
                String engine = asString(cfg.get("engine"));
                String inputTopic = asString(cfg.get("inputTopic"));
                String outputTopic = asString(cfg.get("outputTopic"));

                // A webhook-engine node is an inbound endpoint.
                if ("webhook".equalsIgnoreCase(engine)) {
                    String seg = WebhookSourcePlugin.normalisePath(asString(cfg.get("path")));
                    Map<String, Object> in = new LinkedHashMap<>();
                    in.put("label", asString(node.get("label")));
                    in.put("method", "POST");
                    in.put("url", "/api/webhooks/" + seg);
                    in.put("topic", inputTopic);
                    ingress.add(in);
                }

                // The LinkedHashSet keeps first-seen order and drops repeats. A topic that is one
                // node's output and the next node's input is listed once.
                addTopic(topics, inputTopic);
                addTopic(topics, outputTopic);

                // Any bound human-approval MCP tool means an egress waits on a human.
                if ("mcp".equalsIgnoreCase(engine) && cfg.get("mcpTools") instanceof List<?> tools) {
                    for (Object t : tools) {
                        if (t instanceof String s && s.startsWith(APPROVAL_TOOL_PREFIX)) {
                            hasApprovals = true;
                            break;
                        }
                    }
                }
            }
        }

        // The approvals block is always present; clients check "enabled" rather than the block's
        // absence.
        Map<String, Object> approvals = new LinkedHashMap<>();
        approvals.put("enabled", hasApprovals);
        approvals.put("queueUrl", "/api/pulse/approvals");
        approvals.put("respondUrlTemplate", "/api/pulse/approvals/{id}/respond");

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("id", id);
        manifest.put("name", name);
        manifest.put("deployed", deployed);
        manifest.put("ingress", ingress);
        manifest.put("topics", new ArrayList<>(topics));
        manifest.put("eventsUrlTemplate", "/api/pulse/events/{topic}");
        manifest.put("approvals", approvals);
        if (inputExample != null) {
            manifest.put("inputExample", inputExample);
        }
        return manifest;
    }

    private static void addTopic(Set<String> topics, String topic) {
        // Skip blank and internal ("__"-prefixed) topics.
        if (topic != null && !topic.isBlank() && !topic.startsWith("__")) {
            topics.add(topic);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        // The cast does not check key types; entries are only read through get.
        return (o instanceof Map<?, ?> m) ? (Map<String, Object>) m : Map.of();
    }

    private static String asString(Object o) {
        // Non-string values are stringified, so a numeric 5 becomes "5". Null stays null, so
        // absent keys remain distinguishable.
        return o == null ? null : String.valueOf(o);
    }
}
