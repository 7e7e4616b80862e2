package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.broker.LiteSegment;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpPlugin;
import com.cydato.pulse.mcp.McpPluginFactory;
import com.cydato.pulse.mcp.MockMcpPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process logic behind the Studio "preview run" SSE endpoint.
 * <p>
 * The user submits a proposed pipeline graph. We:
 *   <ol>
 *     <li>Install an in-process {@link MockMcpPlugin} for every plugin
 *         referenced by the graph's {@code mcpTools}, reusing a mock that
 *         is already installed.</li>
 *     <li>Wire a {@link LiteEventLog#subscribe(String, java.util.function.BiConsumer)}
 *         callback on each input/output topic so every routed event fires an
 *         {@code event} frame.</li>
 *     <li>Publish a sample event to the graph's source topic.</li>
 *     <li>Tear the run down after {@code maxAgeMillis} via a watchdog, in
 *         case the client never disconnects cleanly.</li>
 *   </ol>
 *
 * <h3>Event types emitted</h3>
 * <pre>
 * started           { runId, sourceTopic, nodeCount, edgeCount, mockInstalls: [...], maxAgeMillis }
 * sample-published  { topic, offset, size }
 * sample-failed     { topic, error }
 * event             { topic, offset, size, ts, payloadPreview }
 * ended             { runId, eventsSeen, ageMillis }
 * </pre>
 */
public final class StudioPreviewRunService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StudioPreviewRunService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Hard ceiling on every preview run — auto-extinguish after this duration. */
    private static final long DEFAULT_MAX_AGE_MS = 60_000L;

    private final EmbeddedMcpServer mcpServer;
    private final McpPluginFactory pluginFactory;
    private final LiteEventLog broker;
    private final long maxAgeMillis;

    private final ScheduledExecutorService scheduler;
    /** Runs not yet closed; close() walks this. */
    private final List<Run> activeRuns = new CopyOnWriteArrayList<>();

    public StudioPreviewRunService(EmbeddedMcpServer mcpServer,
                                   McpPluginFactory pluginFactory,
                                   LiteEventLog broker) {
        this(mcpServer, pluginFactory, broker, DEFAULT_MAX_AGE_MS);
    }

    public StudioPreviewRunService(EmbeddedMcpServer mcpServer,
                                   McpPluginFactory pluginFactory,
                                   LiteEventLog broker,
                                   long maxAgeMillis) {
        this.mcpServer = Objects.requireNonNull(mcpServer, "mcpServer");
        this.pluginFactory = Objects.requireNonNull(pluginFactory, "pluginFactory");
        this.broker = Objects.requireNonNull(broker, "broker");
        this.maxAgeMillis = maxAgeMillis;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "studio-preview-watchdog");
            t.setDaemon(true);
            return t;
        });
    }

    public long getMaxAgeMillis() { return maxAgeMillis; }

    int activeRunCount() { return activeRuns.size(); }

    /**
     * Front-door entrypoint. The handler invokes this, builds a {@link Run}
     * and pumps SSE frames from its event queue.
     */
    public Run start(StartArgs args) {
        Objects.requireNonNull(args, "args");
        if (args.nodes == null || args.nodes.isEmpty()) {
            throw new IllegalArgumentException("proposedGraph.nodes is required");
        }

        String runId = "prev-" + UUID.randomUUID().toString().substring(0, 8);
        List<MockInstall> installs = installMocks(args.nodes);
        Set<String> emitTopics = topicsOfNodes(args.nodes, "outputTopic");
        Set<String> inputTopics = topicsOfNodes(args.nodes, "inputTopic");
        String sourceTopic = resolveSampleTopic(args.nodes);
        if (sourceTopic == null) {
            // No topic in the graph: seed a run-private topic instead.
            sourceTopic = "studio-preview." + runId + ".source";
        }
        emitTopics.add(sourceTopic);
        inputTopics.add(sourceTopic);
        Run run = new Run(runId, args.nodes, args.edges,
                installs, emitTopics, inputTopics,
                sourceTopic, System.currentTimeMillis());
        activeRuns.add(run);
        scheduler.schedule(run::closeIfActive, maxAgeMillis, TimeUnit.MILLISECONDS);

        // The run has already subscribed to its topics; the sample is
        // published when the first listener attaches (onEvent), so that
        // listener sees sample-published and the sample's event frame.
        run.pendingSample.set(encodeSample(args.sampleEvent));
        return run;
    }

    /** Closes every active run and stops the watchdog. */
    @Override
    public void close() {
        for (Run run : activeRuns) {
            try { run.close(); } catch (Exception ignored) {}
        }
        activeRuns.clear();
        scheduler.shutdownNow();
    }

    // ── internals ────────────────────────────────────────────────────────

    private byte[] encodeSample(Map<String, Object> sample) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("source", "studio-preview");
        payload.put("ts", System.currentTimeMillis());
        if (sample != null) payload.putAll(sample); else payload.put("hello", "from studio preview");
        try {
            return MAPPER.writeValueAsBytes(payload);
        } catch (Exception e) {
            return "{}".getBytes();
        }
    }

    private List<MockInstall> installMocks(List<Map<String, Object>> nodes) {
        Set<String> pluginIds = new LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            // mcpTools is the per-node declaration the panel ships; fall
            // back to config.mcpTools if it is missing.
            Object tools = node.get("mcpTools");
            if (tools == null && node.get("config") instanceof Map<?, ?> cfg) {
                tools = cfg.get("mcpTools");
            }
            if (tools instanceof List<?> tl) {
                for (Object t : tl) {
                    if (t instanceof String s && !s.isBlank()) {
                        int dot = s.indexOf('.');
                        if (dot > 0) pluginIds.add(s.substring(0, dot));
                        else pluginIds.add(s);
                    }
                }
            }
        }

        List<MockInstall> out = new ArrayList<>();
        for (String id : pluginIds) {
            String mockId = id + ":mock";
            if (mcpServer.getPlugin(mockId).isPresent()) {
                out.add(new MockInstall(id, mockId, true, true, null));
                continue;
            }
            try {
                // Build a mock around the real plugin if the factory can
                // create it, otherwise a synthetic one — either way we get
                // an in-process mock to respond to the graph's tool calls.
                MockMcpPlugin mock = buildMock(id);
                mcpServer.installPlugin(mock, Map.of());
                out.add(new MockInstall(id, mockId, true, false, null));
            } catch (Exception e) {
                log.warn("studio-preview: mock install failed for {}: {}", id, e.getMessage());
                out.add(new MockInstall(id, mockId, false, false, e.getMessage()));
            }
        }
        return out;
    }

    private MockMcpPlugin buildMock(String pluginId) {
        // Best-effort: ask the factory for the plugin and wrap it in a mock.
        // If that fails, synthesise a placeholder mock so the preview never
        // refuses to start.
        try {
            McpPlugin real = pluginFactory.create(pluginId);
            if (real != null) return new MockMcpPlugin(real);
        } catch (Exception e) {
            log.debug("Factory could not build {}: {}", pluginId, e.getMessage());
        }
        return new MockMcpPlugin(pluginId, pluginId);
    }

    private static Set<String> topicsOfNodes(List<Map<String, Object>> nodes, String key) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> node : nodes) {
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object t = m.get(key);
                if (t instanceof String s && !s.isBlank()) out.add(s);
            }
        }
        return out;
    }

    /** Pick the topic to seed with the sample event — prefer the source's outputTopic. */
    private static String resolveSampleTopic(List<Map<String, Object>> nodes) {
        for (Map<String, Object> node : nodes) {
            String type = String.valueOf(node.getOrDefault("type", ""))
                    .toLowerCase(Locale.ROOT);
            if (!"source".equals(type)) continue;
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object t = m.get("outputTopic");
                if (t instanceof String s && !s.isBlank()) return s;
            }
        }
        // Fallback: first node with an inputTopic, anywhere.
        for (Map<String, Object> node : nodes) {
            Object cfg = node.get("config");
            if (cfg instanceof Map<?, ?> m) {
                Object t = m.get("inputTopic");
                if (t instanceof String s && !s.isBlank()) return s;
            }
        }
        return null;
    }

    // ── inputs + 'Run' handle ────────────────────────────────────────────

    public static final class StartArgs {
        public final List<Map<String, Object>> nodes;
        public final List<Map<String, Object>> edges;
        public final Map<String, Object>       sampleEvent;
        public StartArgs(List<Map<String, Object>> nodes,
                         List<Map<String, Object>> edges,
                         Map<String, Object> sampleEvent) {
            this.nodes = nodes;
            this.edges = edges == null ? List.of() : edges;
            this.sampleEvent = sampleEvent;
        }
    }

    public record MockInstall(String pluginId, String mockPluginId,
                              boolean installed, boolean reused, String error) {
        public Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("pluginId", pluginId);
            out.put("mockPluginId", mockPluginId);
            out.put("installed", installed);
            out.put("reused", reused);
            out.put("error", error);
            return out;
        }
    }

    public final class Run implements AutoCloseable {
        private final String runId;
        private final List<Map<String, Object>> nodes;
        private final List<Map<String, Object>> edges;
        private final List<MockInstall> installs;
        private final Set<String> emitTopics;
        private final Set<String> inputTopics;
        private final String sourceTopic;
        private final long startedAt;
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final AtomicLong eventsSeen = new AtomicLong();
        private final java.util.concurrent.atomic.AtomicReference<byte[]> pendingSample
                = new java.util.concurrent.atomic.AtomicReference<>();
        private final Map<String, BiConsumer<String, LiteSegment.LiteEvent>> subscriptions
                = new LinkedHashMap<>();
        private final List<BiConsumer<String, Map<String, Object>>> listeners
                = new CopyOnWriteArrayList<>();

        Run(String runId, List<Map<String, Object>> nodes,
            List<Map<String, Object>> edges,
            List<MockInstall> installs,
            Set<String> emitTopics, Set<String> inputTopics,
            String sourceTopic, long startedAt) {
            this.runId = runId;
            this.nodes = nodes;
            this.edges = edges;
            this.installs = installs;
            this.emitTopics = emitTopics;
            this.inputTopics = inputTopics;
            this.sourceTopic = sourceTopic;
            this.startedAt = startedAt;

            // Subscribe to every topic that any node emits to OR is
            // declared input from; raw events are streamed as-is.
            Set<String> all = new LinkedHashSet<>(emitTopics);
            all.addAll(inputTopics);
            for (String topic : all) {
                BiConsumer<String, LiteSegment.LiteEvent> sub = (t, evt) -> {
                    eventsSeen.incrementAndGet();
                    Map<String, Object> rec = new LinkedHashMap<>();
                    rec.put("topic", t);
                    rec.put("offset", evt.offset());
                    rec.put("size", evt.payload() == null ? 0 : evt.payload().length);
                    rec.put("ts", System.currentTimeMillis());
                    try {
                        String json = new String(evt.payload());
                        rec.put("payloadPreview", json.length() > 400 ? json.substring(0, 397) + "..." : json);
                    } catch (Exception ignored) {}
                    for (BiConsumer<String, Map<String, Object>> l : listeners) {
                        try { l.accept("event", rec); } catch (Exception ignored) {}
                    }
                };
                broker.subscribe(topic, sub);
                subscriptions.put(topic, sub);
            }
        }

        public String runId() { return runId; }
        public String sourceTopic() { return sourceTopic; }
        public List<MockInstall> mockInstalls() { return installs; }
        public long eventsSeen() { return eventsSeen.get(); }
        public boolean isClosed() { return closed.get(); }
        public long ageMillis() { return System.currentTimeMillis() - startedAt; }

        public Run onEvent(BiConsumer<String, Map<String, Object>> listener) {
            listeners.add(listener);
            // Send the "started" frame to the new listener so SSE
            // bootstrapping is consistent.
            Map<String, Object> started = new LinkedHashMap<>();
            started.put("runId", runId);
            started.put("sourceTopic", sourceTopic);
            started.put("nodeCount", nodes.size());
            started.put("edgeCount", edges.size());
            List<Map<String, Object>> mocks = new ArrayList<>();
            for (MockInstall mi : installs) mocks.add(mi.toJson());
            started.put("mockInstalls", mocks);
            started.put("maxAgeMillis", maxAgeMillis);
            try { listener.accept("started", started); } catch (Exception ignored) {}
            byte[] sample = pendingSample.getAndSet(null);
            if (sample != null) publishSample(broker, sample, sourceTopic);
            return this;
        }

        void publishSample(LiteEventLog broker, byte[] sample, String topic) {
            try {
                long offset = broker.publish(topic, sample);
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("topic", topic);
                rec.put("offset", offset);
                rec.put("size", sample.length);
                for (BiConsumer<String, Map<String, Object>> l : listeners) {
                    try { l.accept("sample-published", rec); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("topic", topic);
                rec.put("error", e.getMessage());
                for (BiConsumer<String, Map<String, Object>> l : listeners) {
                    try { l.accept("sample-failed", rec); } catch (Exception ignored) {}
                }
            }
        }

        void closeIfActive() { try { close(); } catch (Exception ignored) {} }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) return;
            for (Map.Entry<String, BiConsumer<String, LiteSegment.LiteEvent>> e
                    : subscriptions.entrySet()) {
                try { broker.unsubscribe(e.getKey(), e.getValue()); } catch (Exception ignored) {}
            }
            subscriptions.clear();
            Map<String, Object> ended = new LinkedHashMap<>();
            ended.put("runId", runId);
            ended.put("eventsSeen", eventsSeen.get());
            ended.put("ageMillis", ageMillis());
            for (BiConsumer<String, Map<String, Object>> l : listeners) {
                try { l.accept("ended", ended); } catch (Exception ignored) {}
            }
            listeners.clear();
            activeRuns.remove(this);
        }
    }
}
