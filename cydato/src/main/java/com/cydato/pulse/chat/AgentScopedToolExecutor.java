/*
 * Exposes a fixed catalogue of ten chat tools that all act on the one agent whose id is given at
 * construction, plus a static builder for the system prompt that frames the chat around that
 * agent. getToolNames, getToolDescriptions and getToolSchemas describe the tools, and execute
 * routes a tool name to a private method. Each tool method reads the agent again from
 * PulseAgentManager, so an agent removed mid-chat produces an error string. Event tools read or
 * publish through PulseEventBus, limited to the agent's input and output topics. Results are
 * pretty-printed JSON, and failures come back as strings starting with "Error:".
 */
package com.cydato.pulse.chat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.event.PulseEventBus;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool executor for chats bound to a single agent. Every method resolves
 * the agent up front and refuses to operate on anything else.
 *
 * <p><strong>No cross-agent surface area</strong>: the only tools are
 * reads/actions on this agent's own config, metrics, state, recent
 * inputs/outputs, and start/stop. Tools that reach other agents' data
 * simply don't exist on this executor.</p>
 */
public final class AgentScopedToolExecutor implements ChatTooling {

    private static final Logger log = LoggerFactory.getLogger(AgentScopedToolExecutor.class);
    /**
     * One mapper serves every call; jsonOrPlain only builds pretty-printing writers from it and
     * never changes its configuration.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Limit bounds shared by clampLimit and the tool schemas. The literal 1..50 in the tool
     * descriptions must be changed together with MAX_LIMIT.
     */
    private static final int DEFAULT_LIMIT = 10;
    private static final int MAX_LIMIT = 50;
    /**
     * The preview is cut on characters of the decoded string, not on bytes.
     */
    private static final int PAYLOAD_PREVIEW_CHARS = 1024;

    /**
     * The only scope this executor has: every manager lookup and every topic choice starts from
     * this id, and nothing lets a caller supply another one.
     */
    private final String agentId;
    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;

    /**
     * Null arguments fail with NullPointerException and a whitespace-only id such as "  " fails
     * with IllegalArgumentException, so the tool methods never see a blank agentId.
     */
    public AgentScopedToolExecutor(String agentId,
                                   PulseAgentManager agentManager,
                                   PulseEventBus eventBus) {
        this.agentId = Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    public String agentId() {
        return agentId;
    }

    // ── Tool catalogue ───────────────────────────────────────────────────────

    @Override
    public List<String> getToolNames() {
        // Each name here must also appear as a description key, a schema key and a case in
        // execute's switch; adding a tool means touching all four. The unknown-tool error in
        // execute also prints this list.
        return List.of(
                "get_my_status",
                "get_my_config",
                "get_my_metrics",
                "query_my_state",
                "list_my_recent_inputs",
                "list_my_recent_outputs",
                "inspect_event",
                "replay_event",
                "pause_me",
                "resume_me"
        );
    }

    @Override
    public Map<String, String> getToolDescriptions() {
        // LinkedHashMap keeps insertion order, so descriptions reach the model in the order they
        // are put here.
        Map<String, String> d = new LinkedHashMap<>();
        d.put("get_my_status",
                "Get this agent's current runtime state — running or stopped, persisted status, "
              + "last activity timestamp. No parameters.");
        d.put("get_my_config",
                "Get this agent's full configuration — engine, input topic, output topic, "
              + "description, and the engine-specific blob (rules / systemPrompt / mcpTools). "
              + "No parameters.");
        d.put("get_my_metrics",
                "Get this agent's metrics over the last 24 hours: eventsIn, eventsOut, lastActivity. "
              + "No parameters.");
        d.put("query_my_state",
                "Read this agent's persistent state map (the bag of values it accumulates across events "
              + "via set_state actions). No parameters. Returns an empty object when the agent has "
              + "never written state.");
        d.put("list_my_recent_inputs",
                "List the most recent events delivered to this agent's input topic. "
              + "Parameters: limit (integer, 1..50, default 10).");
        d.put("list_my_recent_outputs",
                "List the most recent events this agent emitted on its output topic. "
              + "Parameters: limit (integer, 1..50, default 10).");
        d.put("inspect_event",
                "Get the full payload for a specific event by id. Only events on this agent's "
              + "input or output topic are accessible. Parameters: eventId (string, required).");
        d.put("replay_event",
                "Re-publish a past event back to this agent's input topic so the agent processes it "
              + "again. WARNING: this re-runs every downstream side effect (notifications, MCP calls, "
              + "emits) — use it for debugging or after fixing a rule, not for retries that would "
              + "double-charge. Only events that originally landed on the input topic can be replayed. "
              + "Parameters: eventId (string, required).");
        d.put("pause_me",
                "Stop this agent. The configuration is unchanged; resume_me re-arms it. No parameters.");
        d.put("resume_me",
                "Start this agent if it is currently stopped. No parameters.");
        return d;
    }

    @Override
    public Map<String, Map<String, Object>> getToolSchemas() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        // The six tools without parameters share this one schema instance; Map.of returns an
        // immutable map, so sharing it cannot leak changes between tools.
        Map<String, Object> empty = Map.of("type", "object", "properties", Map.of());
        out.put("get_my_status", empty);
        out.put("get_my_config", empty);
        out.put("get_my_metrics", empty);
        out.put("query_my_state", empty);
        out.put("pause_me", empty);
        out.put("resume_me", empty);
        // "required" is empty, so limit may be omitted; clampLimit then supplies DEFAULT_LIMIT.
        // The maximum follows MAX_LIMIT, but the description text "1..50" is a literal.
        out.put("list_my_recent_inputs", Map.of(
                "type", "object",
                "properties", Map.of(
                        "limit", Map.of("type", "integer", "minimum", 1, "maximum", MAX_LIMIT,
                                "description", "Number of events to return (1..50, default 10).")
                ),
                "required", List.of()));
        out.put("list_my_recent_outputs", Map.of(
                "type", "object",
                "properties", Map.of(
                        "limit", Map.of("type", "integer", "minimum", 1, "maximum", MAX_LIMIT,
                                "description", "Number of events to return (1..50, default 10).")
                ),
                "required", List.of()));
        // Even though the schema marks eventId as required, inspectEvent and replayEvent still
        // check it through stringArg, because the arguments come from the model.
        out.put("inspect_event", Map.of(
                "type", "object",
                "properties", Map.of(
                        "eventId", Map.of("type", "string",
                                "description", "ID of the event to fetch.")
                ),
                "required", List.of("eventId")));
        out.put("replay_event", Map.of(
                "type", "object",
                "properties", Map.of(
                        "eventId", Map.of("type", "string",
                                "description", "ID of an existing event on this agent's input topic.")
                ),
                "required", List.of("eventId")));
        return out;
    }

    // ── Execution ────────────────────────────────────────────────────────────

    @Override
    public String execute(String toolName, Map<String, Object> args) {
        // A null argument map becomes an empty one, so the helpers can call args.get without a
        // null check.
        if (args == null) args = Map.of();
        try {
            // Switching on a null toolName throws NullPointerException, which the catch below
            // turns into an error string like any other runtime failure.
            return switch (toolName) {
                case "get_my_status" -> getStatus();
                case "get_my_config" -> getConfig();
                case "get_my_metrics" -> getMetrics();
                case "query_my_state" -> queryState();
                case "list_my_recent_inputs" -> listInputs(args);
                case "list_my_recent_outputs" -> listOutputs(args);
                case "inspect_event" -> inspectEvent(args);
                case "replay_event" -> replayEvent(args);
                case "pause_me" -> pause();
                case "resume_me" -> resume();
                // Listing the valid names in the error gives the model what it needs to retry with
                // a correct tool.
                default -> "Error: unknown tool '" + toolName
                        + "' — this chat is scoped to one agent and only exposes: "
                        + String.join(", ", getToolNames());
            };
        } catch (RuntimeException e) {
            // Any RuntimeException from the manager, the bus or a cast inside a tool is logged and
            // returned as text, so a failing tool does not abort the chat turn.
            log.warn("Agent-scoped tool {} failed for agent {}: {}",
                    toolName, agentId, e.getMessage());
            return "Error: " + e.getMessage();
        }
    }

    // ── Implementations ──────────────────────────────────────────────────────

    private String getStatus() {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        // In-memory liveness and the persisted status come from separate sources and are reported
        // side by side, so the model can see when they disagree.
        boolean live = agentManager.isLiveInMemory(agentId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("agentId", agentId);
        out.put("name", agent.get("name"));
        out.put("liveInMemory", live);
        out.put("persistedStatus", agent.get("status"));
        // When the manager has no metrics, the reply holds only id, name, liveness and persisted
        // status.
        Map<String, Object> metrics = agentManager.getMetrics(agentId);
        if (metrics != null) {
            // A missing lastActivityMs counts as 0. Casting to Number accepts either Integer or
            // Long, while a non-numeric value throws ClassCastException, which execute catches.
            long lastActivity = ((Number) metrics.getOrDefault("lastActivityMs", 0L)).longValue();
            out.put("lastActivityMs", lastActivity);
            // Zero means no recorded activity, so lastActivityIso is null and idleSeconds is left
            // out. For activity 90,500 ms ago, toSeconds truncates and gives 90.
            out.put("lastActivityIso", lastActivity > 0
                    ? Instant.ofEpochMilli(lastActivity).toString() : null);
            if (lastActivity > 0) {
                out.put("idleSeconds",
                        Duration.between(
                                Instant.ofEpochMilli(lastActivity),
                                Instant.now()).toSeconds());
            }
        }
        return jsonOrPlain(out);
    }

    private String getConfig() {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        // Copy only the configuration fields, skipping anything else on the agent map.
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys missing from the agent map are skipped rather than written as null, so the reply
        // only lists fields the agent actually has.
        for (String k : new String[]{"id", "name", "engineType", "inputTopic", "outputTopic",
                "description", "config"}) {
            if (agent.containsKey(k)) out.put(k, agent.get(k));
        }
        return jsonOrPlain(out);
    }

    private String getMetrics() {
        // A null metrics map is treated the same as a missing agent.
        Map<String, Object> metrics = agentManager.getMetrics(agentId);
        if (metrics == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        return jsonOrPlain(metrics);
    }

    /** Return the agent's persistent state map together with its size. */
    private String queryState() {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        // Agent existence is checked first, so a removed agent gets the clear "no longer exists"
        // message rather than whatever the state lookup would do.
        Map<String, Object> state = agentManager.getAgentState(agentId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("agentId", agentId);
        out.put("size", state.size());
        out.put("state", state);
        return jsonOrPlain(out);
    }

    /**
     * Re-publish a past event (currently on this agent's input topic) back
     * onto the same topic so the agent processes it again.
     *
     * <p>The replay is published as a new event with the original key and
     * payload. The side effects of re-running the agent are real, so the
     * response carries a warning about them.</p>
     */
    private String replayEvent(Map<String, Object> args) {
        // stringArg trims, so an eventId of "   " counts as missing and gets the required error.
        String eventId = stringArg(args, "eventId");
        if (eventId == null) {
            return "Error: eventId is required.";
        }
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        // A missing inputTopic key defaults to the empty string, which the blank check below
        // rejects.
        String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
        if (inputTopic.isBlank()) {
            return "Error: this agent has no input topic — nothing to replay onto.";
        }
        // Only the input topic is searched, and findOnTopic looks at the 200 most recent events
        // there, so older input events cannot be replayed.
        StreamEvent original = findOnTopic(inputTopic, eventId);
        if (original == null) {
            // Only input-topic events can be replayed; output events are never re-emitted.
            return "Error: event '" + eventId + "' is not on this agent's input topic '"
                    + inputTopic + "'. Only original input events can be replayed.";
        }
        // Re-publish through the bus so the normal delivery path runs again.
        byte[] payload = original.getPayload();
        // The payload is decoded as UTF-8 because publish takes a String. A null payload is
        // replayed as an empty body, and byte sequences that are not valid UTF-8 are replaced
        // during decoding.
        String body = payload == null ? "" : new String(
                payload, StandardCharsets.UTF_8);
        // Only topic, key and body are passed, so the bus assigns the new event its own id; the
        // reply reports both the original and the new id.
        StreamEvent published = eventBus.publish(
                inputTopic,
                original.getKey(),
                body);
        log.info("Agent '{}' chat replayed event {} → new id {} on topic {}",
                agent.get("name"), eventId, published.getId(), inputTopic);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("originalEventId", eventId);
        out.put("replayedEventId", published.getId());
        out.put("topic", inputTopic);
        // Reports the byte length of the original payload, 0 when it was null, not the length of
        // the decoded body.
        out.put("payloadBytes", payload == null ? 0 : payload.length);
        out.put("warning", "Re-published as a new event — every downstream subscriber "
                + "sees it again, including any side effects (notifications, MCP calls, emits).");
        return jsonOrPlain(out);
    }

    /**
     * listInputs and listOutputs differ only in which topic key they read; listEvents does the
     * rest.
     */
    private String listInputs(Map<String, Object> args) {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) return "Error: this agent (id=" + agentId + ") no longer exists.";
        return listEvents(String.valueOf(agent.getOrDefault("inputTopic", "")), args);
    }

    private String listOutputs(Map<String, Object> args) {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) return "Error: this agent (id=" + agentId + ") no longer exists.";
        return listEvents(String.valueOf(agent.getOrDefault("outputTopic", "")), args);
    }

    private String listEvents(String topic, Map<String, Object> args) {
        // A missing topic key arrives here as "" from getOrDefault, so the blank check covers both
        // a missing key and an empty one.
        if (topic == null || topic.isBlank()) {
            return "Error: this agent has no topic configured for that direction.";
        }
        int limit = clampLimit(args.get("limit"));
        // The bus may return fewer events than limit, so count reports the size actually returned,
        // not the limit requested.
        List<StreamEvent> events = eventBus.getRecentEvents(topic, limit);
        List<Map<String, Object>> out = new ArrayList<>(events.size());
        for (StreamEvent e : events) {
            out.add(summariseEvent(e));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("topic", topic);
        body.put("count", out.size());
        body.put("events", out);
        return jsonOrPlain(body);
    }

    private String inspectEvent(Map<String, Object> args) {
        String eventId = stringArg(args, "eventId");
        if (eventId == null) {
            return "Error: eventId is required.";
        }
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) {
            return "Error: this agent (id=" + agentId + ") no longer exists.";
        }
        // A blank topic makes findOnTopic return null without querying the bus, so an agent with
        // only one topic is still searched on that one.
        String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
        String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));
        // Look only on this agent's input/output topics. Asking for an event
        // id that lives on any other topic returns "not found", so the chat
        // never learns that such an event exists.
        StreamEvent found = findOnTopic(inputTopic, eventId);
        if (found == null) {
            found = findOnTopic(outputTopic, eventId);
        }
        if (found == null) {
            return "Error: event '" + eventId + "' is not on this agent's input or output "
                    + "topic. The chat is scoped — use the platform Pulse assistant for "
                    + "cross-topic lookups.";
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", found.getId());
        out.put("topic", found.getTopic());
        out.put("key", found.getKey());
        out.put("type", found.getType());
        out.put("timestamp", found.getTimestampEpochMillis());
        out.put("timestampIso", found.getTimestamp().toString());
        out.put("headers", found.getHeaders());
        // Unlike summariseEvent, the payload here is decoded in full with no character limit.
        byte[] payload = found.getPayload();
        out.put("payloadBytes", payload == null ? 0 : payload.length);
        // Full payload here (this is an explicit inspect call).
        out.put("payload", payload == null ? null
                : new String(payload, StandardCharsets.UTF_8));
        return jsonOrPlain(out);
    }

    /**
     * pause does not check liveness first and calls stop either way; its own catch prefixes the
     * message with "pause failed" before execute's handler would see it.
     */
    private String pause() {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) return "Error: this agent (id=" + agentId + ") no longer exists.";
        try {
            agentManager.stop(agentId);
            return "Paused agent '" + agent.get("name") + "'. Use resume_me to start it again.";
        } catch (RuntimeException e) {
            return "Error: pause failed — " + e.getMessage();
        }
    }

    private String resume() {
        Map<String, Object> agent = agentManager.getAgent(agentId);
        if (agent == null) return "Error: this agent (id=" + agentId + ") no longer exists.";
        // Liveness is checked before start, so asking to resume a running agent returns a message
        // instead of calling start a second time.
        if (agentManager.isLiveInMemory(agentId)) {
            return "Agent '" + agent.get("name") + "' is already running — nothing to do.";
        }
        try {
            agentManager.start(agentId);
            // The topic named in the reply comes from the agent map read before start, not from
            // the started agent.
            return "Resumed agent '" + agent.get("name") + "'. It is now live and listening on "
                    + agent.get("inputTopic") + ".";
        } catch (RuntimeException e) {
            return "Error: resume failed — " + e.getMessage();
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static int clampLimit(Object raw) {
        // A value below 1 falls back to DEFAULT_LIMIT, not 1, and larger values are capped: 0 or
        // -5 gives 10 and 75 gives 50. A double 3.9 truncates through intValue to 3.
        if (raw instanceof Number n) {
            int v = n.intValue();
            if (v < 1) return DEFAULT_LIMIT;
            return Math.min(v, MAX_LIMIT);
        }
        // Numeric strings are trimmed and parsed the same way, so " 20 " gives 20 and "abc" falls
        // through to DEFAULT_LIMIT. Booleans and other types also get DEFAULT_LIMIT.
        if (raw instanceof String s && !s.isBlank()) {
            try {
                int v = Integer.parseInt(s.trim());
                if (v < 1) return DEFAULT_LIMIT;
                return Math.min(v, MAX_LIMIT);
            } catch (NumberFormatException ignored) {}
        }
        return DEFAULT_LIMIT;
    }

    /**
     * Non-string values are converted with toString, so a numeric eventId of 42 becomes "42".
     * Values that are empty after trimming count as absent.
     */
    private static String stringArg(Map<String, Object> args, String key) {
        Object v = args.get(key);
        if (v == null) return null;
        String s = v.toString().trim();
        return s.isEmpty() ? null : s;
    }

    /** Walk recentEvents on the given topic looking for matching id; the
     *  search is capped at the 200 most recent events. */
    private StreamEvent findOnTopic(String topic, String eventId) {
        // A blank topic returns null without querying the bus.
        if (topic == null || topic.isBlank()) return null;
        // The 200-event window does not depend on MAX_LIMIT; an id older than the 200 most recent
        // events on the topic is reported as not found even though it exists.
        for (StreamEvent e : eventBus.getRecentEvents(topic, 200)) {
            if (eventId.equals(e.getId())) return e;
        }
        return null;
    }

    /**
     * Builds the short form used by the list tools. payloadBytes counts bytes while the preview is
     * cut on characters, so a 3,000-byte ASCII payload shows 1,024 characters plus the truncation
     * marker.
     */
    private static Map<String, Object> summariseEvent(StreamEvent e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.getId());
        m.put("key", e.getKey());
        m.put("type", e.getType());
        m.put("timestamp", e.getTimestampEpochMillis());
        m.put("timestampIso", e.getTimestamp().toString());
        byte[] p = e.getPayload();
        m.put("payloadBytes", p == null ? 0 : p.length);
        if (p != null) {
            String text = new String(p, StandardCharsets.UTF_8);
            // Only text longer than 1,024 characters is cut; text of exactly 1,024 characters is
            // left as it is, with no marker.
            if (text.length() > PAYLOAD_PREVIEW_CHARS) {
                text = text.substring(0, PAYLOAD_PREVIEW_CHARS) + "…(truncated)";
            }
            m.put("payloadPreview", text);
        }
        return m;
    }

    /**
     * Any serialization exception falls back to String.valueOf, so callers always get a string,
     * though in Map toString form instead of JSON.
     */
    private static String jsonOrPlain(Object body) {
        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(body);
        } catch (Exception e) {
            return String.valueOf(body);
        }
    }

    /**
     * Build the system-prompt fragment the LLM sees, framing the chat
     * around this one agent.
     */
    public static String buildSystemPrompt(Map<String, Object> agent) {
        // Missing keys fall back to readable defaults, for example "this agent" as the name and
        // "rule-based" as the engine, so the prompt never contains an empty name.
        String name = String.valueOf(agent.getOrDefault("name", "this agent"));
        String engine = String.valueOf(agent.getOrDefault("engineType", "rule-based"));
        String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
        String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));
        String desc = String.valueOf(agent.getOrDefault("description", ""));

        StringBuilder sb = new StringBuilder();
        sb.append("You are the helper for the agent named **").append(name).append("**.\n");
        sb.append("This conversation is BOUND to that ONE agent — you are NOT the platform-wide ");
        sb.append("Pulse assistant. Always speak in the first person about ").append(name);
        sb.append(" — say things like \"my config\", \"my last events\", \"I am ");
        sb.append(name).append(", a `").append(engine).append("` agent\". ");
        sb.append("Mention the agent's name in your first reply so the user has zero ambiguity.\n\n");

        sb.append("**Agent profile**\n");
        sb.append("- Name: ").append(name).append("\n");
        sb.append("- Engine: ").append(engine).append("\n");
        // The output topic is only listed when an input topic exists; with no input topic the
        // profile says "(none configured)" and leaves out the output topic even if one is set.
        if (!inputTopic.isBlank()) {
            sb.append("- Input topic: `").append(inputTopic).append("`\n");
            if (!outputTopic.isBlank()) {
                sb.append("- Output topic: `").append(outputTopic).append("`\n");
            }
        } else {
            sb.append("- Input topic: (none configured)\n");
        }
        if (!desc.isBlank()) {
            // strip removes leading and trailing whitespace so a padded description does not break
            // the bullet line.
            sb.append("- Role description: ").append(desc.strip()).append("\n");
        }

        // This paragraph tells the model that the scoping is enforced by the platform, which
        // matches the tools above: each one reads only this agent's id and its own two topics.
        sb.append("\nEvery tool call you make is scoped to this agent's environment — ");
        sb.append("you only see ").append(name).append("'s config, events, and metrics, never any ");
        sb.append("other agent's data. The platform enforces this, so don't apologise for ");
        sb.append("not having cross-agent visibility — politely redirect those questions ");
        sb.append("to the main sidebar assistant.\n\n");

        sb.append("**What you can do**\n");
        sb.append("- Inspect this agent's config, recent inputs / outputs, current status, metrics\n");
        sb.append("- Pause / resume this agent\n");
        sb.append("- Replay or trigger a test event\n\n");

        sb.append("**What you CANNOT do** (politely redirect to the main sidebar assistant if asked)\n");
        sb.append("- CANNOT create new agents\n");
        sb.append("- CANNOT modify platform settings\n");
        sb.append("- CANNOT look at other agents' data\n\n");

        // Each numbered rule is built from several appends with no newline between them, so it
        // reaches the model as one line; only the final append of each rule ends it with "\n".
        sb.append("**Hard rules for your replies — these are non-negotiable**\n");
        sb.append("1. NEVER paste raw JSON, raw object dumps, or code fences containing JSON ");
        sb.append("   in your reply. Tool outputs are for YOU to read, not for the user. ");
        sb.append("   Always summarise into natural sentences with the relevant numbers or ");
        sb.append("   names quoted inline (e.g. `running for 12 hours, 47 events processed`).\n");
        sb.append("2. NEVER mention internal IDs (UUIDs, agentId, sessionId) unless the user ");
        sb.append("   explicitly asks for them — they're noise.\n");
        sb.append("3. Keep replies to 2–4 short sentences unless the user asks for detail.\n");
        sb.append("4. If a tool fails, explain what couldn't be retrieved in plain English; ");
        sb.append("   do NOT relay the raw error message.\n");

        return sb.toString();
    }
}
