package com.cydato.pulse.agent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.stream.WindowEngine;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.operators.IdempotencyGuard;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.debug.EventTrajectoryStore;
import com.cydato.pulse.debug.NodeHop;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.learning.LearningEngine;
import com.cydato.pulse.lifecycle.AgentLifecycleManager;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.persistence.SqlDialect;
import com.cydato.pulse.pvcs.OutputRule;
import com.cydato.pulse.pvcs.PvscRuntime;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulseAgentManager implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(PulseAgentManager.class);

	/**
	 * Unknown JSON properties are ignored rather than failing deserialization.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final PulseEventBus eventBus;
	private final PulseConfig config;

	private static final String NOTIFICATION_TOPIC = "pulse.notifications";
	public static final int CONSECUTIVE_FAILURE_THRESHOLD = 10;

	private record RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler,
			PulseAgentConfig config, AtomicInteger consecutiveFailures) {
		/**
		 * New agents start with zero consecutive failures. The AtomicInteger is shared by
		 * reference, so copies of the record still update the same counter.
		 */
		RunningAgent(ReasoningEngine engine, Consumer<StreamEvent> handler, PulseAgentConfig config) {
			this(engine, handler, config, new AtomicInteger(0));
		}
	}

	/** Supplies the output rules applied at runtime. */
	@FunctionalInterface
	public interface GovernanceRuleProvider {
		List<OutputRule> rules();
	}

	/** Builds the LLM client used by reasoning engines. */
	@FunctionalInterface
	public interface LlmClientFactory {
		LlmClient create(String provider, String model, String apiKey, java.time.Duration timeout);
	}

	private final ConcurrentHashMap<String, RunningAgent> runningAgents = new ConcurrentHashMap<>();

	// Realtime agent state, one map per agent name.
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> agentState = new ConcurrentHashMap<>();
	private final com.cydato.agent.state.AgentStateStore streamingStateStore =
			new com.cydato.agent.state.InMemoryStateStore();
	private final ConcurrentHashMap<String, WindowEngine.WatermarkTracker> streamingWatermarks = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, WindowEngine.WatermarkGenerator> streamingWatermarkGenerators = new ConcurrentHashMap<>();
	private volatile LearningEngine learningEngine;
	private volatile AgentLifecycleManager lifecycleManager;
	private volatile PvscRuntime pvscRuntime;
	public void setLifecycleManager(AgentLifecycleManager mgr) { this.lifecycleManager = mgr; }
	public AgentLifecycleManager getLifecycleManager() { return lifecycleManager; }

	/** Per-agent, per-mode feedback counters. */
	private final CognitiveFeedback cognitiveFeedback = new CognitiveFeedback(1);
	/** State-key prefix under which feedback counters are persisted. */
	private static final String FEEDBACK_STATE_PREFIX = "_cogfb:";

	private volatile GovernanceRuleProvider governanceRuleProvider;

	private volatile com.cydato.pulse.mcp.EmbeddedMcpServer mcpServer;

	private volatile com.cydato.pulse.mcp.OrgScopedMcpRuntime orgScopedMcpRuntime;

	private volatile com.cydato.pulse.ml.OnnxMlPredictor mlPredictor;

	private volatile com.cydato.pulse.wasm.ChicoryWasmRunner wasmRunner;

	private volatile com.cydato.pulse.dataplane.state.StateHistoryStore stateHistoryStore;

	private volatile com.cydato.mcp.gateway.ToolGateway toolGateway;

	private volatile com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry stateBackendRegistry;

	public Map<String, CognitiveFeedback.ModeStats> cognitiveFeedbackSnapshot(String agentId) {
		return cognitiveFeedback.snapshot(agentId);
	}

	public void setGovernanceRuleProvider(GovernanceRuleProvider provider) {
		this.governanceRuleProvider = provider;
	}

	private void persistCognitiveFeedback(String agentId, String mode) {
		CognitiveFeedback.ModeStats s = cognitiveFeedback.stats(agentId, mode);
		String csv = s.allow() + "," + s.reflect() + "," + s.escalate() + "," + s.suppress();
		// Null mode is stored under the key "_cogfb:default".
		persistStateEntry(agentId, FEEDBACK_STATE_PREFIX + (mode == null ? "default" : mode), csv);
	}

	/** Seeds the feedback counters from persisted state entries. */
	private void rehydrateCognitiveFeedback(String agentId, Map<String, Object> state) {
		if (state == null) return;
		for (Map.Entry<String, Object> e : state.entrySet()) {
			if (!e.getKey().startsWith(FEEDBACK_STATE_PREFIX)) continue;
			// A mode persisted from null comes back as the literal mode "default", not as null.
			String mode = e.getKey().substring(FEEDBACK_STATE_PREFIX.length());
			// The value must be four comma-separated longs in the order persistCognitiveFeedback
			// writes them: allow, reflect, escalate, suppress. For example, "3,1,0,2" seeds
			// allow=3 and suppress=2.
			String[] parts = String.valueOf(e.getValue()).split(",");
			// Entries with the wrong field count, or with non-numeric fields, are skipped without
			// failing the rest.
			if (parts.length != 4) continue;
			try {
				cognitiveFeedback.seed(agentId, mode,
						Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim()),
						Long.parseLong(parts[2].trim()), Long.parseLong(parts[3].trim()));
			} catch (NumberFormatException ignore) {
				// malformed entry — skip it
			}
		}
	}

	public void setPvscRuntime(PvscRuntime p) { this.pvscRuntime = p; }

	public void setMcpServer(com.cydato.pulse.mcp.EmbeddedMcpServer server) {
		this.mcpServer = server;
	}

	public void setOrgScopedMcpRuntime(
			com.cydato.pulse.mcp.OrgScopedMcpRuntime runtime) {
		this.orgScopedMcpRuntime = runtime;
	}

	public void setMlPredictor(com.cydato.pulse.ml.OnnxMlPredictor p) {
		this.mlPredictor = p;
	}

	public void setWasmRunner(com.cydato.pulse.wasm.ChicoryWasmRunner r) {
		this.wasmRunner = r;
	}

	public void setStateHistoryStore(
			com.cydato.pulse.dataplane.state.StateHistoryStore store) {
		this.stateHistoryStore = store;
	}

	public void setDataPlaneTransport(
			com.cydato.pulse.dataplane.DataPlaneTransport transport) {
		this.dataPlaneTransport = transport;
	}

	/** Closes the CDC sources wired to an agent. */
	private void closeCdcSources(String agentName) {
		// Removing before closing makes a second call for the same agent a no-op and keeps sources
		// that are already closed out of the map.
		java.util.List<CdcStreamSource> sources = cdcSourcesByAgent.remove(agentName);
		if (sources == null) return;
		for (CdcStreamSource source : sources) {
			try {
				// One failing close is logged and the loop goes on to close the remaining sources.
				// Only RuntimeException is caught.
				source.close();
			} catch (RuntimeException ex) {
				log.warn("Error closing CDC source for agent {}: {}", agentName, ex.getMessage());
			}
		}
	}

	public void setToolGateway(
			com.cydato.mcp.gateway.ToolGateway toolGateway) {
		this.toolGateway = toolGateway;
	}

	public void setStateBackendRegistry(
			com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry registry) {
		this.stateBackendRegistry = registry;
	}

	private final ConcurrentHashMap<String,
			com.cydato.agent.stream.state.StateReplicationConsumer> replicationConsumers =
			new ConcurrentHashMap<>();

	/** CDC sources keyed by agent name. */
	private final java.util.concurrent.ConcurrentHashMap<String, java.util.List<CdcStreamSource>> cdcSourcesByAgent = new java.util.concurrent.ConcurrentHashMap<>();

	private volatile com.cydato.pulse.dataplane.DataPlaneTransport dataPlaneTransport;

	private volatile com.cydato.pulse.streaming.StreamingConfigStore streamingConfigStore;

	private volatile com.cydato.pulse.metrics.StreamingMetricsCollector streamingMetricsCollector;

	private volatile com.cydato.pulse.observability.PlatformEventPublisher platformEventPublisher;

	private volatile com.cydato.pulse.observability.AgentProcessedSampler agentProcessedSampler;

	/** Cached origin node id used for replication. */
	private volatile String replicationOriginNodeId;

	private final DataSource dataSource;
	private final SqlDialect dialect;
	private volatile IdempotencyGuard publishIdempotencyGuard;
	private volatile JdbcDeadLetterStore deadLetterStore;

	public void setStreamingConfigStore(com.cydato.pulse.streaming.StreamingConfigStore store) {
		this.streamingConfigStore = store;
	}

	public void setStreamingMetricsCollector(
			com.cydato.pulse.metrics.StreamingMetricsCollector collector) {
		this.streamingMetricsCollector = collector;
	}

	public void setPlatformEventPublisher(com.cydato.pulse.observability.PlatformEventPublisher publisher) {
		this.platformEventPublisher = publisher;
	}

	public void setAgentProcessedSampler(
			com.cydato.pulse.observability.AgentProcessedSampler sampler) {
		this.agentProcessedSampler = sampler;
	}

	/** Best-effort lifecycle audit emit — null publisher or failures are silent. */
	private void emitLifecycle(String agentName, String action, String engineType,
			boolean success, String error) {
		// The volatile field is read once into a local, so a concurrent setter cannot null it
		// between the check and the publish.
		com.cydato.pulse.observability.PlatformEventPublisher pub = platformEventPublisher;
		if (pub == null) return;
		try {
			pub.publish(com.cydato.pulse.observability.PlatformEventCategory.AGENT_LIFECYCLE,
					agentName,
					com.cydato.pulse.observability.PlatformEvent.dataBuilder()
							.put("action", action)
							.put("engineType", engineType)
							.put("success", success)
							.put("error", error)
							.build());
		} catch (RuntimeException ignored) {
			// Lifecycle events are observability, not correctness — swallow.
		}
	}

	public void setExecutionLeaderCheck(java.util.function.BooleanSupplier isLeader) {
		// Rejecting null keeps the check callable at every use, so it never needs a null guard.
		this.executionLeaderCheck = java.util.Objects.requireNonNull(isLeader, "isLeader");
	}

	/** Stable per-JVM identity. Prefers the {@code pulse.node.id} system
	 *  property; falls back to {@code <hostname>-<pid>}. */
	private String replicationOriginNodeId() {
		// Double-checked lazy init: the unlocked volatile read serves every call after the first,
		// and the re-check inside the lock stops two racing threads from each computing and
		// publishing an id.
		String cached = this.replicationOriginNodeId;
		if (cached != null) return cached;
		synchronized (this) {
			if (this.replicationOriginNodeId != null) return this.replicationOriginNodeId;
			// A non-blank pulse.node.id wins and is stored trimmed, so " node-a " becomes
			// "node-a".
			String fromProp = System.getProperty("pulse.node.id");
			if (fromProp != null && !fromProp.isBlank()) {
				this.replicationOriginNodeId = fromProp.trim();
				return this.replicationOriginNodeId;
			}
			String host;
			try {
				// If the host name cannot be resolved, "unknown-host" is used instead, so the id
				// still resolves, e.g. "unknown-host-4242". Two such JVMs differ only by pid.
				host = java.net.InetAddress.getLocalHost().getHostName();
			} catch (java.net.UnknownHostException e) {
				host = "unknown-host";
			}
			long pid = ProcessHandle.current().pid();
			this.replicationOriginNodeId = host + "-" + pid;
			return this.replicationOriginNodeId;
		}
	}

	/** Tool-call gateway, or null when not set. */
	public com.cydato.mcp.gateway.ToolGateway getToolGateway() {
		return toolGateway;
	}

	private volatile com.cydato.pulse.cost.CostMeter costMeter;

	public void setCostMeter(com.cydato.pulse.cost.CostMeter meter) {
		this.costMeter = meter;
	}

	/** Whether this node is the execution leader; defaults to always true. */
	private volatile java.util.function.BooleanSupplier executionLeaderCheck = () -> true;

	private volatile LlmClientFactory llmClientFactory;

	/** Per-event trajectory store. */
	private volatile EventTrajectoryStore trajectoryStore;

	public void setLlmClientFactory(LlmClientFactory factory) {
		this.llmClientFactory = factory;
	}

	public void setTrajectoryStore(EventTrajectoryStore store) {
		this.trajectoryStore = store;
	}

	/** Hops recorded for the event currently being processed on this thread. */
	private static final ThreadLocal<java.util.List<NodeHop>> TRAJECTORY_BUFFER = new ThreadLocal<>();
	/** Event id of the event currently being processed (the trajectory key). */
	private static final ThreadLocal<String> TRAJECTORY_EVENT_ID = new ThreadLocal<>();
	/** Pipeline id of the event currently being processed. */
	private static final ThreadLocal<String> TRAJECTORY_PIPELINE_ID = new ThreadLocal<>();

	/** Pipeline id: the declared {@code config.pipelineId} if present, else
	 *  the namespace derived from {@code inputTopic} ({@code pulse.<ns>....}),
	 *  else {@code "(none)"}. */
	static String derivePipelineId(PulseAgentConfig cfg) {
		if (cfg == null) return "(none)";
		if (cfg.config() != null) {
			Object pid = cfg.config().get("pipelineId");
			// A blank declared pipelineId is treated as absent and falls through to the topic.
			if (pid != null && !pid.toString().isBlank()) return pid.toString();
		}
		String topic = cfg.inputTopic();
		// Examples: "pulse.orders.raw" gives "orders", "pulse.orders" gives "orders", "pulse."
		// gives "(none)", and "orders.raw" gives "(none)" because the prefix is missing.
		if (topic != null && topic.startsWith("pulse.")) {
			String tail = topic.substring("pulse.".length());
			int dot = tail.indexOf('.');
			if (dot > 0) return tail.substring(0, dot);
			if (!tail.isBlank()) return tail;
		}
		return "(none)";
	}

	/**
	 * Additional input topics a pipeline subscribes to, beyond the primary
	 * {@code inputTopic}. Unions the explicit {@code config.inputTopics} with
	 * every join side declared in {@code config.operators}. Empty when neither
	 * is present.
	 */
	static java.util.List<String> additionalInputTopics(PulseAgentConfig cfg) {
		// With no config map at all, even a join-free pipeline returns an empty list here.
		if (cfg == null || cfg.config() == null) return java.util.List.of();
		String primary = cfg.inputTopic();
		// The LinkedHashSet keeps first-seen order and drops duplicates, so a topic listed both
		// explicitly and as a join side appears once.
		java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
		Object explicit = cfg.config().get("inputTopics");
		if (explicit instanceof java.util.List<?> list) {
			for (Object o : list) {
				if (o == null) continue;
				String t = String.valueOf(o).trim();
				if (!t.isBlank() && !t.equals(primary)) out.add(t);
			}
		}
		Object operators = cfg.config().get("operators");
		if (operators instanceof java.util.List<?> ops) {
			for (Object opObj : ops) {
				if (!(opObj instanceof Map<?, ?> op)) continue;
				Object type = op.get("type");
				// The join type is matched case-insensitively; operators that are not maps, or
				// have no type, are ignored.
				if (type == null || !"join".equalsIgnoreCase(String.valueOf(type))) continue;
				for (String side : new String[]{"leftTopic", "rightTopic"}) {
					Object t = op.get(side);
					if (t == null) continue;
					String tp = String.valueOf(t).trim();
					// The primary topic is never returned, even when a join names it as one side.
					if (!tp.isBlank() && !tp.equals(primary)) out.add(tp);
				}
			}
		}
		// The returned list is immutable.
		return java.util.List.copyOf(out);
	}

	public PulseAgentManager(PulseEventBus eventBus, Connection connection, PulseConfig config) {
		// Wraps the single connection as a DataSource and delegates, so both constructors share
		// one initialization path.
		this(eventBus, SingleConnectionDataSource.of(connection), config);
	}

	public PulseAgentManager(PulseEventBus eventBus, javax.sql.DataSource agentDataSource,
			PulseConfig config) {
		this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
		this.dataSource = Objects.requireNonNull(agentDataSource, "agentDataSource");
		// The dialect is chosen from the data source given, before the schema is initialised.
		this.dialect = SqlDialect.forDataSource(agentDataSource);
		this.config = Objects.requireNonNull(config, "config");
		// initSchema runs last, after every final field has been assigned and checked for null.
		initSchema();
	}
}
