package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shadow-mode deployer.
 *
 * <p>Spawns a parallel "shadow" pipeline that mirrors the source events of an existing
 * workload but reads and writes only prefixed topics. Every agent's input and output
 * topic, and every rule/action {@code target}, is rewritten with the given prefix.
 *
 * <p>The shadow uses the same engine + the same rule config as live; only the topics differ.
 *
 * <h3>Lifecycle</h3>
 *
 * {@link #deploy(String, List, String)} returns a shadow handle that the caller must pass
 * to {@link #teardown(ShadowHandle)} when the preview ends. The handle owns the in-process
 * forwarders + the deployed agent IDs; teardown stops them.
 */
public final class ShadowDeployer {

    private static final Logger log = LoggerFactory.getLogger(ShadowDeployer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PulseEventBus    eventBus;
    private final PulseAgentManager agentManager;

    public ShadowDeployer(PulseEventBus eventBus, PulseAgentManager agentManager) {
        this.eventBus     = Objects.requireNonNull(eventBus, "eventBus");
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
    }

    /**
     * Deploy a shadow pipeline mirroring the given AGENT nodes. Source-topic forwarders
     * subscribe to live topics and forward events to {@code prefix + topic}.
     * Each agent's topics are rewritten with the same prefix.
     *
     * @param prefix unique-per-preview prefix; must be non-blank.
     */
    public ShadowHandle deploy(String templateId, List<Map<String, Object>> nodes, String prefix) {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(nodes, "nodes");
        // prefix is prepended with no separator: prefix "pv1-" and topic "orders" give
        // "pv1-orders". Uniqueness across previews is up to the caller.
        if (prefix == null || prefix.isBlank()) throw new IllegalArgumentException("prefix must be non-empty");

        ShadowHandle handle = new ShadowHandle(templateId, prefix);

        // Step 1 — collect live source topics so we can install forwarders to the
        // prefixed topic.
        List<String> sourceTopics = new ArrayList<>();
        for (Map<String, Object> n : nodes) {
            // Source nodes are mirrored by their inputTopic; a blank or missing topic is skipped.
            // The type match is exact and case-sensitive.
            if (!"source".equals(n.get("type"))) continue;
            String inTopic = asString(configOf(n).get("inputTopic"));
            if (inTopic != null && !sourceTopics.contains(inTopic)) sourceTopics.add(inTopic);
        }

        // Step 2 — for each AGENT node, deploy a shadow agent with rewritten topics.
        for (Map<String, Object> n : nodes) {
            if (!"agent".equals(n.get("type"))) continue;
            Map<String, Object> cfg = configOf(n);
            String label   = asString(n.get("label"));
            String engine  = asString(cfg.get("engine"));
            String inTopic  = asString(cfg.get("inputTopic")) == null ? null : prefix + asString(cfg.get("inputTopic"));
            String outTopic = asString(cfg.get("outputTopic")) == null ? null : prefix + asString(cfg.get("outputTopic"));

            // Build the engine config — same rules as live, with rule targets prefixed.
            Map<String, Object> engineConfig = new LinkedHashMap<>();
            // Only rules, systemPrompt, mcpServer and mcpTools carry over into the engine config;
            // other config keys are not copied.
            if (cfg.get("rules") != null) {
                engineConfig.put("rules", prefixRuleTargets(cfg.get("rules"), prefix));
            }
            if (cfg.get("systemPrompt") != null) engineConfig.put("systemPrompt", cfg.get("systemPrompt"));
            if (cfg.get("mcpServer")    != null) engineConfig.put("mcpServer", cfg.get("mcpServer"));
            if (cfg.get("mcpTools")     != null) engineConfig.put("mcpTools", cfg.get("mcpTools"));

            PulseAgentConfig aCfg = new PulseAgentConfig(
                    prefix + label,
                    engine,
                    inTopic,
                    outTopic,
                    "shadow of " + label,
                    1,
                    0.0,
                    engineConfig
            );
            // Agents are deployed and started before any forwarder is installed, so no event is
            // forwarded to a prefixed topic before its shadow agent has started.
            String id;
            try {
                id = agentManager.deploy(aCfg);
                handle.agentIds.add(id);
                agentManager.start(id);
            } catch (RuntimeException ex) {
                teardown(handle);
                throw ex;
            }
            log.info("[shadow {}] deployed agent '{}' \u2192 id={}  ({} \u2192 {})",
                    prefix, label, id, inTopic, outTopic);
        }

        // Step 3 — for each source topic, install a forwarder: subscribe to the live
        // topic, re-publish every event to the prefixed topic.
        for (String src : sourceTopics) {
            String dst = prefix + src;
            // The forwarder catches everything, so a failed re-publish is logged and never
            // propagates into delivery of the live event.
            Consumer<StreamEvent> forwarder = e -> {
                try {
                    // The payload is decoded as UTF-8 and re-published with the source tag
                    // "shadow:" plus the live topic.
                    String payload = new String(e.getPayload(), StandardCharsets.UTF_8);
                    eventBus.publish(dst, "shadow:" + src, payload);
                } catch (Exception ex) {
                    log.warn("[shadow {}] forwarder {} \u2192 {} failed: {}", prefix, src, dst, ex.getMessage());
                }
            };
            eventBus.subscribe(src, forwarder);
            // The same Consumer instance is kept so teardown can unsubscribe exactly what was
            // subscribed.
            handle.forwarders.put(src, forwarder);
            log.info("[shadow {}] forwarder installed {} \u2192 {}", prefix, src, dst);
        }
        return handle;
    }

    /** Drop the forwarders and stop all shadow agents. */
    public void teardown(ShadowHandle handle) {
        // A null handle is a no-op. The handle is not cleared, so a second call repeats
        // unsubscribe and stop for the same entries.
        if (handle == null) return;
        // Forwarders first — they generate new events; stopping them before agents
        // means in-flight events are the smallest.
        for (Map.Entry<String, Consumer<StreamEvent>> entry : handle.forwarders.entrySet()) {
            try {
                // Per-entry try blocks let one failure leave the remaining forwarders and agents
                // still to be handled.
                eventBus.unsubscribe(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.warn("[shadow {}] unsubscribe from {} failed: {}", handle.prefix, entry.getKey(), e.getMessage());
            }
        }
        for (String id : handle.agentIds) {
            try { agentManager.stop(id); }
            catch (Exception e) {
                log.warn("[shadow {}] stop agent {} failed: {}", handle.prefix, id, e.getMessage());
            }
        }
        log.info("[shadow {}] torn down: {} agents + {} forwarders", handle.prefix, handle.agentIds.size(), handle.forwarders.size());
    }

    // ── Internals ───────────────────────────────────────────────────────────────

    /**
     * Rewrite every rule {@code target} and every {@code actions[].target} inside rules to
     * {@code prefix + original} so shadow rules cannot fire actions onto live
     * (un-prefixed) topics. Non-list input is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    private static Object prefixRuleTargets(Object rulesObj, String prefix) {
        // A map or other non-list rules value passes through with its targets unprefixed.
        if (!(rulesObj instanceof List<?> list)) return rulesObj;
        List<Object> out = new ArrayList<>(list.size());
        for (Object r : list) {
            if (!(r instanceof Map<?, ?> m)) { out.add(r); continue; }
            // Each rule is shallow-copied so the caller's rule maps are not changed; nested values
            // other than actions stay shared.
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) m);
            Object target = copy.get("target");
            // Example: target "alerts" with prefix "pv1-" becomes "pv1-alerts". Blank or
            // non-string targets are left as they are.
            if (target instanceof String s && !s.isBlank()) {
                copy.put("target", prefix + s);
            }
            // Action-level targets also need rewriting.
            Object actions = copy.get("actions");
            if (actions instanceof List<?> al) {
                List<Object> prefixedActions = new ArrayList<>(al.size());
                for (Object a : al) {
                    if (a instanceof Map<?, ?> am) {
                        Map<String, Object> acopy = new LinkedHashMap<>((Map<String, Object>) am);
                        Object t2 = acopy.get("target");
                        if (t2 instanceof String s2 && !s2.isBlank()) acopy.put("target", prefix + s2);
                        prefixedActions.add(acopy);
                    } else prefixedActions.add(a);
                }
                copy.put("actions", prefixedActions);
            }
            out.add(copy);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> configOf(Map<String, Object> node) {
        Object cfg = node.get("config");
        // A missing or non-map config reads as an empty map, so every lookup returns null.
        return cfg instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static String asString(Object o) {
        // Blank strings count as absent.
        return o instanceof String s && !s.isBlank() ? s : null;
    }

    /** Handle owned by the caller; holds the deployed agent ids and forwarders. */
    public static final class ShadowHandle {
        public final String templateId;
        public final String prefix;
        final List<String> agentIds        = new ArrayList<>();
        /**
         * Keyed by live source topic; the value is the subscribed forwarder.
         */
        final Map<String, Consumer<StreamEvent>> forwarders = new ConcurrentHashMap<>();

        ShadowHandle(String templateId, String prefix) {
            this.templateId = templateId;
            this.prefix     = prefix;
        }

        /**
         * Returns copies so callers cannot change what teardown will stop.
         */
        public List<String> agentIds() { return List.copyOf(agentIds); }
        public List<String> forwardedTopics() { return List.copyOf(forwarders.keySet()); }
    }

    /**
     * Returns "{}" on any serialisation failure instead of throwing.
     */
    static String handleToJson(ShadowHandle h) {
        try {
            return MAPPER.writeValueAsString(Map.of(
                    "templateId",       h.templateId,
                    "prefix",           h.prefix,
                    "agents",           h.agentIds(),
                    "forwardedTopics",  h.forwardedTopics()
            ));
        } catch (Exception e) { return "{}"; }
    }

    /**
     * Returns an empty map when s does not parse as a JSON object.
     */
    @SuppressWarnings("unused")
    private static Map<String, Object> parseJson(String s) {
        try { return MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {}); }
        catch (Exception e) { return Map.of(); }
    }
}
