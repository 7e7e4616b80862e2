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
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.mcp.McpToolValidator;
import com.cydato.pulse.security.OrgContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.common.model.AgentDefinition;
import com.cydato.pulse.cost.CostMeter;
import com.cydato.pulse.metrics.StreamingMetricsCollector;
import com.cydato.pulse.observability.AgentProcessedSampler;
import com.cydato.pulse.observability.LlmCallPlatformEventBridge;
import com.cydato.pulse.observability.PlatformEventPublisher;
import com.cydato.pulse.observability.RuleApplicationPlatformEventBridge;
import com.cydato.pulse.pvcs.GuardianConsensus;
import com.cydato.pulse.pvcs.PvscExecutor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import com.fasterxml.jackson.core.type.TypeReference;
import com.cydato.pulse.pvcs.AgentPool;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.mcp.McpReasoningEngine;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.StreamAgentLoader;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.agent.stream.operators.AsyncIOOperator;
import com.cydato.agent.stream.state.ReplicatedStateBackend;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.agent.stream.state.StateConflictResolver;
import com.cydato.agent.stream.state.StateReplicationConsumer;
import com.cydato.agent.stream.state.StateReplicationPublisher;
import com.cydato.agent.stream.state.VectorClockResolver;
import com.cydato.agent.stream.state.VectorClockState;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.pulse.dataplane.DataPlaneTransport;
import com.cydato.pulse.dataplane.state.HistoryCapturingStateBackend;
import com.cydato.pulse.dataplane.state.StateBackendFactory;
import com.cydato.pulse.dataplane.state.StateHistoryStore;
import com.cydato.pulse.dataplane.state.StateReplicationConsumerFactory;
import com.cydato.pulse.dataplane.state.StateReplicationPublisherFactory;
import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;
import com.cydato.pulse.streaming.StreamingConfig;
import com.cydato.pulse.streaming.StreamingConfigStore;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import com.cydato.pulse.mcp.McpTool;
import com.cydato.pulse.mcp.OrgScopedMcpRuntime;
import com.cydato.pulse.ml.OnnxMlPredictor;
import com.cydato.pulse.ml.ViralityRetrainer;
import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.observability.PlatformEventCategory;
import com.cydato.pulse.pvcs.HashBowEmbeddingService;
import java.util.LinkedHashSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;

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

	private volatile com.cydato.pulse.streaming.StreamingAgentSupervisor streamingSupervisor;
	private volatile com.cydato.pulse.streaming.StreamingMetricsRegistry streamingOrgMetrics;

	/** Where a started streaming agent registers its restore hook and publishes its metrics, per org. */
	public void setStreamingSupervision(com.cydato.pulse.streaming.StreamingAgentSupervisor supervisor,
			com.cydato.pulse.streaming.StreamingMetricsRegistry orgMetrics) {
		this.streamingSupervisor = supervisor;
		this.streamingOrgMetrics = orgMetrics;
	}

	/** A started streaming agent: its restore hook (a restart, which reopens its state) and its metrics. */
	private void superviseStreamingAgent(String agentId, String agentName) {
		var supervisor = streamingSupervisor;
		var orgMetrics = streamingOrgMetrics;
		if (supervisor == null || orgMetrics == null) return;
		String orgId = OrgContext.currentOrDefault();
		supervisor.registerRestoreHook(orgId, agentId, () -> {
			if (!runningAgents.containsKey(agentId)) return com.cydato.pulse.streaming.StreamingAgentSupervisor.RestoreOutcome.NOT_RUNNING;
			stop(agentId);
			start(agentId);
			return runningAgents.containsKey(agentId) ? com.cydato.pulse.streaming.StreamingAgentSupervisor.RestoreOutcome.OK
					: com.cydato.pulse.streaming.StreamingAgentSupervisor.RestoreOutcome.NOT_RUNNING;
		});
		var live = com.cydato.agent.stream.metrics.StreamingMetricsRegistry.global().snapshot(agentName);
		orgMetrics.publish(orgId, agentId, new com.cydato.pulse.streaming.StreamingMetricsRegistry.Snapshot(
				live.hotSizeBytes(), live.coldSizeBytes(), Math.max(0L, live.checkpointLagMillis()) / 1000L,
				supervisor.lastRestoreEpochMillis(orgId, agentId), live.activeShards()));
	}

	/** Closes a streaming agent's engine: its state backends, checkpointers, replication consumer and diagnostics entry. */
	private void closeStreamEngine(String agentId, RunningAgent running) {
		if (!(running.engine() instanceof StreamReasoningEngine sre)) return;
		String agentName = running.config().name();
		var supervisor = streamingSupervisor;
		var orgMetrics = streamingOrgMetrics;
		// A test run's engine for an unsaved config has no id and was never supervised.
		if (agentId != null && supervisor != null && orgMetrics != null) {
			supervisor.unregisterRestoreHook(OrgContext.currentOrDefault(), agentId);
			orgMetrics.evict(OrgContext.currentOrDefault(), agentId);
		}
		sre.shutdown();
		StateReplicationConsumer consumer = replicationConsumers.remove(agentName);
		if (consumer != null) {
			try { consumer.close(); } catch (RuntimeException ex) {
				log.warn("Error closing replication consumer for agent {}: {}", agentName, ex.getMessage());
			}
		}
		if (stateBackendRegistry != null) stateBackendRegistry.unregister(agentName);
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

    // ── Schema ──────────────────────────────────────────────────────────────

    private void initSchema() {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            // pulse_agents must exist before the ALTER statements below modify it.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agents (
                        id VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        config CLOB NOT NULL,
                        status VARCHAR(32) NOT NULL,
                        created_at VARCHAR(64) NOT NULL
                    )
                """);

            // Add system column if missing (backwards-compatible)
            try {
                // Every migration step runs on each boot. Any failure is ignored so boot
                // continues.
                stmt.execute("ALTER TABLE pulse_agents ADD COLUMN IF NOT EXISTS system BOOLEAN DEFAULT FALSE");
            } catch (Exception ignored) {
                // Column may already exist or DB doesn't support IF NOT EXISTS
            }
            // Per-tenant scoping. Existing rows fall under the default org.
            try {
                stmt.execute(
                        "ALTER TABLE pulse_agents ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                       + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'");
            } catch (Exception ignored) {
                // already applied
            }

            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_state (
                        agent_id VARCHAR(36) NOT NULL,
                        state_key VARCHAR(255) NOT NULL,
                        state_value CLOB NOT NULL,
                        updated_at BIGINT NOT NULL,
                        PRIMARY KEY (agent_id, state_key)
                    )
                """);

            // Revision history — one row per deploy / update.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_revisions (
                        agent_id VARCHAR(36) NOT NULL,
                        revision INT NOT NULL,
                        config CLOB NOT NULL,
                        note VARCHAR(512),
                        created_at BIGINT NOT NULL,
                        PRIMARY KEY (agent_id, revision)
                    )
                """);
            // Descending order matches the MAX(revision) lookup per agent in recordRevision().
            stmt.execute("""
                    CREATE INDEX IF NOT EXISTS idx_agent_revisions
                        ON pulse_agent_revisions (agent_id, revision DESC)
                """);
            // Add org_id to older installs so per-tenant lookups work.
            // Existing rows stay owned by the default tenant.
            try { stmt.execute("ALTER TABLE pulse_agent_state ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                    + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'"); } catch (Exception ignored) { }
            try { stmt.execute("ALTER TABLE pulse_agent_revisions ADD COLUMN IF NOT EXISTS org_id VARCHAR(36) "
                    + "NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001'"); } catch (Exception ignored) { }
            // Uniqueness of agent name within org. The constraint is
            // added best-effort so older deployments still boot; deploy()
            // maps the resulting SQLException to a typed conflict.
            try {
                // This statement has no IF NOT EXISTS, so it fails on every boot after the first
                // and the failure is swallowed. If the table already holds duplicate (name,
                // org_id) pairs, the constraint is never added. Duplicate names are then accepted
                // and deploy() never raises AgentNameConflictException.
                stmt.execute("ALTER TABLE pulse_agents ADD CONSTRAINT pulse_agents_uq_name_org "
                        + "UNIQUE (name, org_id)");
            } catch (Exception ignored) {
                // already present or contains pre-existing duplicates
            }
            // Many-to-many link between pipelines and agents.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_pipeline_agents (
                        pipeline_id VARCHAR(36) NOT NULL,
                        agent_id    VARCHAR(36) NOT NULL,
                        org_id      VARCHAR(36) NOT NULL DEFAULT '00000000-0000-0000-0000-000000000001',
                        linked_at   BIGINT NOT NULL,
                        PRIMARY KEY (pipeline_id, agent_id)
                    )
                """);
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_pipeline_agents_pipeline "
                    + "ON pulse_pipeline_agents(pipeline_id)"); } catch (Exception ignored) { }
            // The primary key leads with pipeline_id, so this index serves lookups by agent.
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_pipeline_agents_agent "
                    + "ON pulse_pipeline_agents(agent_id)"); } catch (Exception ignored) { }
            // Ledger of agent status changes.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_state_transitions (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        agent_id        VARCHAR(36) NOT NULL,
                        from_state      VARCHAR(32),
                        to_state        VARCHAR(32) NOT NULL,
                        reason          VARCHAR(1024),
                        actor           VARCHAR(255),
                        transitioned_at VARCHAR(64) NOT NULL
                    )
                """);
            try { stmt.execute("CREATE INDEX IF NOT EXISTS idx_pulse_agent_state_transitions_agent "
                    + "ON pulse_agent_state_transitions(agent_id)"); } catch (Exception ignored) { }

            // Recovery attempt counters, one row per agent.
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_agent_recovery_attempts (
                        agent_id         VARCHAR(36) PRIMARY KEY,
                        attempts         INT NOT NULL DEFAULT 0,
                        last_attempt_at  BIGINT NOT NULL,
                        last_success_at  BIGINT
                    )
                """);
        } catch (SQLException e) {
            // A schema failure is fatal. The SQLException is wrapped unchecked.
            throw new RuntimeException("Failed to initialize pulse_agents schema", e);
        }
    }

    // ── Deploy ──────────────────────────────────────────────────────────────

    /** Write a row to {@code pulse_agent_revisions}. Best-effort — a failure
     *  logs but never blocks the underlying deploy/update. */
    private void recordRevision(String agentId, String configJson, String note) {
        try {
            // Scope the revision ladder by the current org unless the org
            // filter is bypassed.
            boolean bypass = OrgContext.isBypassed();
            String orgId = OrgContext.currentOrDefault();
            // When the org filter is bypassed, the ladder counts revisions from every org for this
            // agent id. The row below is still written under currentOrDefault().
            String selectSql = bypass
                    ? "SELECT COALESCE(MAX(revision), 0) + 1 FROM pulse_agent_revisions WHERE agent_id = ?"
                    : "SELECT COALESCE(MAX(revision), 0) + 1 FROM pulse_agent_revisions "
                       + "WHERE agent_id = ? AND org_id = ?";
            int next;
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(selectSql)) {
                ps.setString(1, agentId);
                if (!bypass) ps.setString(2, orgId);
                try (ResultSet rs = ps.executeQuery()) {
                    // COALESCE turns an agent with no revisions into 1. Revisions 1, 2 and 3 give
                    // 4. The rs.next() fallback of 1 covers a driver that returns no row at all.
                    next = rs.next() ? rs.getInt(1) : 1;
                }
            }
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(
                         "INSERT INTO pulse_agent_revisions "
                                 + "(agent_id, revision, config, note, created_at, org_id) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, agentId);
                ps.setInt(2, next);
                ps.setString(3, configJson);
                ps.setString(4, note);
                ps.setLong(5, System.currentTimeMillis());
                ps.setString(6, orgId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // Only the message is logged, without the stack trace. The deploy or update continues.
            log.warn("Failed to record revision for agent {}: {}", agentId, e.getMessage());
        }
    }

    /**
     * Deploys a new agent, persisting it in STOPPED state.
     *
     * @param agentConfig the agent configuration
     * @return the unique agent ID
     */
    public String deploy(PulseAgentConfig agentConfig) {
        Objects.requireNonNull(agentConfig, "agentConfig");
        // Block self-referential topic wiring before we persist anything.
        // A consumer reading its own output causes infinite
        // publish→read amplification.
        assertNoSelfLoop(agentConfig);
        // A missing MCP tool reference only produces a warning; it does
        // not block the deploy.
        McpToolValidator.ValidationResult mcpValidation = validateMcpTools(agentConfig);
        // Missing MCP tools only log a warning. The agent is still persisted.
        if (!mcpValidation.isValid()) {
            log.warn("Agent '{}' deployed with missing MCP prerequisites: {}",
                    agentConfig.name(), mcpValidation.humanMessage(agentConfig.name()));
        }
        // A random UUID string is exactly 36 characters, matching the VARCHAR(36) id column.
        String agentId = UUID.randomUUID().toString();
        // ISO-8601 text, stored in the VARCHAR(64) created_at column, not as epoch millis.
        String now = Instant.now().toString();

        // Auto-create input and output topics if they don't exist
        autoCreateTopic(agentConfig.inputTopic(), agentConfig.name());
        // Topics are created before the insert below. They stay even if serialization or the
        // insert fails.
        autoCreateTopic(agentConfig.outputTopic(), agentConfig.name());

        // Pre-create every rule target topic as well.
        for (String target : collectRuleTargets(agentConfig)) {
            autoCreateTopic(target, agentConfig.name());
        }

        String configJson;
        String sql;
        try {
            // Jackson serialization happens before a connection is taken. A failure aborts the
            // deploy with no row written.
            configJson = MAPPER.writeValueAsString(agentConfig);
            sql = "INSERT INTO pulse_agents (id, name, config, status, created_at, system, org_id) VALUES (?, ?, ?, ?, ?, ?, ?)";
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize agent config", e);
        }

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, agentConfig.name());
            ps.setString(3, configJson);
            // Every new agent starts STOPPED. Starting it is a separate step.
            ps.setString(4, AgentState.STOPPED.wire());
            ps.setString(5, now);
            // Always false here. deploySystem() and markSystem() set the flag afterwards.
            ps.setBoolean(6, false);
            ps.setString(7, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLIntegrityConstraintViolationException uniq) {
            // The (name, org_id) uniqueness constraint kicked in — surface
            // a typed exception instead of a generic failure.
            throw new AgentNameConflictException(agentConfig.name());
        } catch (SQLException e) {
            // Some JDBC drivers don't use the standard subclass; match
            // integrity violations by SQLState class too.
            String state = e.getSQLState();
            // SQLState class 23 is the SQL-standard integrity constraint violation class. Any such
            // violation on this insert is reported as a name conflict, not only the uniqueness
            // one.
            if (state != null && state.startsWith("23")) {
                throw new AgentNameConflictException(agentConfig.name());
            }
            throw new RuntimeException("Failed to deploy agent: " + agentConfig.name(), e);
        }

        // Seed the revision history. A failure here is logged but does
        // not abort the deploy.
        recordRevision(agentId, configJson, "deploy");

        log.info("Agent deployed: {} (id: {}, engine: {})", agentConfig.name(), agentId, agentConfig.engine());
        // The lifecycle event goes out after the revision, whether or not the revision was
        // recorded.
        emitLifecycle(agentConfig.name(), "deploy", agentConfig.engine(), true, null);

        return agentId;
    }

    /**
     * Deploys an agent and marks it as system-managed.
     */
    public String deploySystem(PulseAgentConfig agentConfig) {
        // The insert and the system flag are separate statements. If the UPDATE fails, the agent
        // stays deployed as non-system and only an error is logged.
        String agentId = deploy(agentConfig);
        // Mark as system in the database
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_agents SET system = TRUE WHERE id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to mark agent {} as system", agentId, e);
        }
        return agentId;
    }

    /**
     * Marks an existing agent as system-managed.
     */
    public void markSystem(String agentId) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE pulse_agents SET system = TRUE WHERE id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Logged at debug here, unlike deploySystem(), which logs at error.
            log.debug("Could not mark agent {} as system", agentId, e);
        }
    }

    /**
     * Validates MCP tool references in an agent config against the
     * embedded MCP server's tool list.
     */
    public McpToolValidator.ValidationResult
            validateMcpTools(PulseAgentConfig agentConfig) {
        // The current value of the volatile mcpServer is passed as is.
        return McpToolValidator.validate(
                agentConfig.config(), mcpServer);
    }

    // ── Self-loop guard ─────────────────────────────────────────────────────

    /**
     * Thrown when an agent's config has {@code outputTopic == inputTopic}.
     * Without this guard the agent subscribes to its own publishes.
     * Carries the agent name and the looping topic.
     */
    public static final class SelfLoopException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        private final String agentName;
        private final String topic;
        public SelfLoopException(String agentName, String topic) {
            // The suggested replacement output topic follows the pulse.<name>.out pattern.
            super("Agent '" + agentName + "' would self-loop: outputTopic == inputTopic == '"
                    + topic + "'. Pick a different output topic "
                    + "(canonical pattern: pulse." + agentName + ".out).");
            this.agentName = agentName;
            this.topic = topic;
        }
        public String agentName() { return agentName; }
        public String topic() { return topic; }
    }

    /**
     * Thrown by {@link #deploy} when a new agent tries to reuse a name
     * already in use in the same org, as reported by the
     * {@code pulse_agents_uq_name_org} constraint.
     */
    public static final class AgentNameConflictException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private final String agentName;
        public AgentNameConflictException(String agentName) {
            super("An agent named '" + agentName + "' already exists in this organisation");
            this.agentName = agentName;
        }
        public String agentName() { return agentName; }
    }

    /**
     * Throws {@link SelfLoopException} when an agent config wires the
     * same topic to both ends. Null / blank values are not checked here;
     * only the case where both are set to the same value is caught.
     */
    static void assertNoSelfLoop(PulseAgentConfig agentConfig) {
        if (agentConfig == null) return;
        String in = agentConfig.inputTopic();
        String out = agentConfig.outputTopic();
        // Null or blank topics are never treated as a loop, so two empty topics pass.
        if (in != null && out != null
                && !in.isBlank() && !out.isBlank()
                && in.equals(out)) {
            throw new SelfLoopException(agentConfig.name(), in);
        }
    }

    /**
     * Boot audit. Walks every persisted agent and checks for the
     * {@code output == input} self-loop. Offending agents are logged at
     * ERROR, get a {@code MISCONFIGURED} status and an operator notice.
     *
     * @return the number of flagged agents
     */
    public int auditAgentsForSelfLoop() {
        int flagged = 0;
        for (Map<String, Object> agent : list()) {
            String agentId = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));
            String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
            String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));
            // A blank input topic is skipped, so two empty topics never count as a loop. Missing
            // keys default to "" and so are skipped too.
            if (inputTopic.isBlank() || !inputTopic.equals(outputTopic)) continue;
            log.error("Agent '{}' (id={}) is misconfigured: outputTopic == "
                    + "inputTopic == '{}'. This would create an infinite "
                    + "publish→read loop. The agent will NOT be started. "
                    + "Edit the agent and set a different output topic "
                    + "(canonical pattern: pulse.{}.out).",
                    agentName, agentId, inputTopic, agentName);
            try {
                // Uses the literal "MISCONFIGURED" rather than an AgentState wire value.
                updateStatus(agentId, "MISCONFIGURED");
            } catch (Exception e) {
                // Don't abort the rest of the audit if a single agent's
                // status update fails.
            }
            emitOperatorNotice(
                    "Agent self-loop detected",
                    "Agent '" + agentName + "' has outputTopic == inputTopic == '"
                    + inputTopic + "'. The agent will not start. Open the Edit "
                    + "form and pick a different output topic.",
                    agentId, agentName);
            // The count includes agents whose status update failed, since the notice is still
            // emitted.
            flagged++;
        }
        if (flagged > 0) {
            log.warn("Boot audit: {} agent(s) flagged with self-loop misconfiguration. "
                    + "They were NOT started. Fix via the Edit form.", flagged);
        }
        return flagged;
    }

    /**
     * Runtime guard before publishing to {@code outputTopic}. If the
     * target equals the agent's own {@code inputTopic}, the publish is
     * dropped, a WARNING is logged and an operator notification is emitted.
     *
     * @return {@code true} if the value was published
     */
    private boolean publishIfNotSelfLoop(String outputTopic, String agentKey,
                                          String value, PulseAgentConfig agentConfig,
                                          String agentId) {
        // The check runs only for a non-blank output and a non-null input. In every other case the
        // value goes straight to the bus.
        if (outputTopic != null && !outputTopic.isBlank()
                && agentConfig.inputTopic() != null
                && outputTopic.equals(agentConfig.inputTopic())) {
            log.warn("Agent self-loop detected: '{}' (id={}) tried to "
                    + "publish to its own input topic '{}'. Configure a "
                    + "different output topic via Edit agent. Drop publish "
                    + "to break the loop.",
                    agentConfig.name(), agentId, outputTopic);
            emitOperatorNotice(
                    "Agent self-loop blocked at runtime",
                    "Agent '" + agentConfig.name() + "' tried to publish to its "
                            + "own input topic '" + outputTopic + "'. The publish was "
                            + "dropped to prevent runaway payload growth. Configure a "
                            + "different output topic via Edit agent.",
                    agentId, agentConfig.name());
            // false tells the caller nothing was published. This is not an error.
            return false;
        }
        eventBus.publish(outputTopic, agentKey, value);
        return true;
    }

    /**
     * Publishes an operator-visible notification on
     * {@code pulse.notifications}. Best-effort: a failure here is logged
     * at debug level and swallowed.
     */
    private void emitOperatorNotice(String title, String message,
                                     String agentId, String agentName) {
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", title);
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("agentName", agentName);
            // Every notice from this method carries error severity.
            notification.put("severity", "error");
            notification.put("timestamp", System.currentTimeMillis());
            String notificationJson = MAPPER.writeValueAsString(notification);
            // The key is "agent:" plus the name, so all notices for one agent share a key.
            eventBus.publish("pulse.notifications", "agent:" + agentName, notificationJson);
        } catch (Exception e) {
            log.debug("Failed to emit operator notice '{}' for agent {}: {}",
                    title, agentId, e.getMessage());
        }
    }

    /**
     * Auto-creates a topic if it does not already exist by publishing a
     * marker message to it.
     */
    private void autoCreateTopic(String topic, String agentName) {
        if (topic == null || topic.isBlank()) {
            return;
        }
        // This is a snapshot of existing topics. The marker publish below is what brings a new
        // topic into existence.
        Map<String, Long> existingTopics = eventBus.getTopics();
        if (!existingTopics.containsKey(topic)) {
            try {
                // The fixed key "system:auto-create" can be rejected by a topic's key policy. That
                // rejection surfaces as an IllegalArgumentException, caught below.
                eventBus.publish(topic, "system:auto-create",
                        "{\"type\":\"topic_created\",\"agent\":\"" + escapeJsonString(agentName) + "\"}");
                log.info("Auto-created topic '{}' for agent '{}'", topic, agentName);
            } catch (IllegalArgumentException policyViolation) {
                // The topic's key policy rejected the marker key. The
                // topic will be created on the first conforming publish.
                log.info("Auto-create marker on '{}' skipped (keyPolicy: {}); "
                        + "topic will materialise on first conforming publish.",
                        topic, policyViolation.getMessage());
            }
        }
    }

    /**
     * Returns a summary of all known topics: topic name, event count, agents using it.
     */
    public List<Map<String, Object>> getTopics() {
        Map<String, Long> busTopics = eventBus.getTopics();
        List<Map<String, Object>> allAgents = list();

        // Build topic → agents mapping
        Map<String, List<Map<String, String>>> topicAgents = new LinkedHashMap<>();
        // Seeding with every bus topic keeps topics that have no agents in the result.
        for (String topic : busTopics.keySet()) {
            topicAgents.put(topic, new ArrayList<>());
        }

        for (Map<String, Object> agent : allAgents) {
            // The agent map holds the topics at its top level (as the graph reads them).
            String inputTopic = agent.get("inputTopic") != null ? String.valueOf(agent.get("inputTopic")) : "";
            String outputTopic = agent.get("outputTopic") != null ? String.valueOf(agent.get("outputTopic")) : "";
            String agentId = String.valueOf(agent.get("id"));
            String agentName = String.valueOf(agent.get("name"));

            // An agent whose input and output are the same topic appears twice under it, once as
            // consumer and once as producer.
            if (!inputTopic.isBlank()) {
                topicAgents.computeIfAbsent(inputTopic, k -> new ArrayList<>())
                        .add(Map.of("id", agentId, "name", agentName, "role", "consumer"));
            }
            if (!outputTopic.isBlank()) {
                topicAgents.computeIfAbsent(outputTopic, k -> new ArrayList<>())
                        .add(Map.of("id", agentId, "name", agentName, "role", "producer"));
            }
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> entry : topicAgents.entrySet()) {
            Map<String, Object> topicInfo = new LinkedHashMap<>();
            topicInfo.put("topic", entry.getKey());
            // Topics known only from agent configs report 0 events.
            topicInfo.put("eventCount", busTopics.getOrDefault(entry.getKey(), 0L));
            topicInfo.put("agents", entry.getValue());
            result.add(topicInfo);
        }

        return result;
    }

    /**
     * Opens a human-approval item for an agent escalation. Null when not wired
     * (escalation then goes through {@code escalateForReview}).
     *
     * @return the approval id
     */
    @FunctionalInterface
    public interface HumanApprovalRequester {
        String request(String proposedOutput, String downstreamTopic, String question);
    }
    private volatile HumanApprovalRequester humanApprovalRequester;

    /**
     * Embedding-based {@link CognitiveProfile.SemanticScorer} for
     * {@code semantic-forbidden} checks; may be null.
     */
    private volatile CognitiveProfile.SemanticScorer semanticScorer;

    /**
     * Starts an agent from its persisted configuration.
     *
     * <p>Pre-flight checks, in order:
     * <ol>
     *   <li>Self-loop guard — refuse if {@code inputTopic == outputTopic}
     *       (status MISCONFIGURED).</li>
     *   <li>MCP tool validation — refuse if tools or plugins are missing
     *       (status BLOCKED).</li>
     * </ol>
     *
     * <p>On success the agent subscribes to its input topic(s), replays
     * events committed after its last offset, and registers itself in
     * the PVSC pool when {@code pvscEnabled=true}.
     *
     * @param agentId id of the agent to start
     * @throws IllegalArgumentException if the agent is not found
     * @throws SelfLoopException if outputTopic == inputTopic
     * @throws IllegalStateException if required MCP tools or plugins are missing
     */
    public void start(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // An agent that is already running returns without reloading its config, so config edits
        // need a stop first.
        if (runningAgents.containsKey(agentId)) {
            log.warn("Agent {} is already running", agentId);
            return;
        }

        PulseAgentConfig agentConfig = loadConfig(agentId);
        if (agentConfig == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }

        /* Self-loop guard. An agent publishing to the topic it consumes would
           re-fire on every one of its own outputs. Flip status to a non-RUNNING
           state, notify the operator and throw a typed exception. */
        if (agentConfig.inputTopic() != null
                && agentConfig.inputTopic().equals(agentConfig.outputTopic())) {
            // Status and notice are written before the throw, so the stored status already shows
            // MISCONFIGURED when the caller catches the exception.
            updateStatus(agentId, "MISCONFIGURED");
            emitOperatorNotice(
                    "Agent self-loop blocked at start",
                    "Agent '" + agentConfig.name() + "' has outputTopic == inputTopic == '"
                            + agentConfig.inputTopic() + "'. The agent will not start. "
                            + "Open the Edit form and pick a different output topic.",
                    agentId,
                    agentConfig.name());
            throw new SelfLoopException(agentConfig.name(), agentConfig.inputTopic());
        }

        McpToolValidator.ValidationResult mcpValidation = validateMcpTools(agentConfig);
        // Missing tools or plugins block the start; plugins that exist but are disconnected only
        // produce the warning below.
        if (mcpValidation.hasMissingTools() || !mcpValidation.missingPlugins().isEmpty()) {
            updateStatus(agentId, "BLOCKED");
            throw new IllegalStateException(mcpValidation.humanMessage(agentConfig.name()));
        }
        if (!mcpValidation.disconnectedPlugins().isEmpty()) {
            /* Plugins exist but are disconnected. Allow the start but warn. */
            log.warn("Agent '{}' starting with disconnected MCP plugin(s): {} — "
                            + "supply credentials in Settings > MCP Plugins",
                    agentConfig.name(),
                    String.join(", ", mcpValidation.disconnectedPlugins()));
        }

        ReasoningEngine engine = createEngine(agentConfig);
        if (engine instanceof LlmReasoningEngine llm) {
            // Cleared by agent name on every start, before any event reaches the engine.
            llm.invalidatePromptCache(agentConfig.name());
            /* Wire the LlmCallObserver bridge once per start when a publisher is set. */
            PlatformEventPublisher pub = this.platformEventPublisher;
            if (pub != null) {
                llm.setCallObserver(new LlmCallPlatformEventBridge(pub));
            }
        }

        /* Wire the RuleApplicationObserver bridge for the rule-based engine. */
        if (engine instanceof RuleBasedReasoningEngine rule) {
            PlatformEventPublisher pub = this.platformEventPublisher;
            if (pub != null) {
                rule.setApplicationObserver(new RuleApplicationPlatformEventBridge(pub));
            }
        }

        // Built once and reused for every event. The PVSC lambdas below build their own definition
        // on each call.
        final AgentDefinition definition = buildAgentDefinition(agentConfig);
        /* Cognitive execution profile, parsed once at start. */
        final CognitiveProfile cognitiveProfile = CognitiveProfile.from(agentConfig.config());
        /* Load persisted per-agent state before wiring the handler. */
        loadAgentState(agentId);

        Consumer<StreamEvent> handler = event -> {
            log.info("Agent '{}' RECEIVED event id={} on topic '{}' (key={})",
                    agentConfig.name(), event.getId(), event.getTopic(),
                    event.getKey() == null ? "" : event.getKey());
            /* Leader gate: standby instances do not process the event. */
            if (!executionLeaderCheck.getAsBoolean()) {
                log.debug("Agent '{}' is a standby for execution — event id={} not processed here (leader-only)",
                        agentConfig.name(), event.getId());
                return;
            }
            /* Cost-attribution context for this event; cleared in the finally
               below so a reused thread doesn't inherit it. */
            String pipelineId = derivePipelineId(agentConfig);
            String eventId = event.getId();
            String nodeId = agentConfig.name();
            var meter = costMeter;
            if (meter != null) {
                // Set only when a meter is present. The meter is read once into a local, so the
                // finally block clears exactly what was set here.
                CostMeter.setContext(new CostMeter.Context(pipelineId, eventId, nodeId));
            }
            /* Per-event trajectory hop accumulator. When the store is wired,
               this node's hop is collected into a ThreadLocal buffer that is
               flushed as a single trajectory at the end of this handler. */
            var tStore = trajectoryStore;
            boolean trajectoryOwner = false;
            long trajectoryStartNs = 0L;
            String hopInputJson = null;
            if (tStore != null) {
                var existingBuffer = TRAJECTORY_BUFFER.get();
                // A call that finds a buffer for the same event id on this thread adds its hop to
                // that buffer and leaves recording to the call that opened it. A different event
                // id discards the old buffer and starts a new one.
                if (existingBuffer == null || !eventId.equals(TRAJECTORY_EVENT_ID.get())) {
                    /* No active buffer, or the buffer belongs to a different
                       event: start a fresh accumulator owned by this call. */
                    TRAJECTORY_BUFFER.set(new ArrayList<>());
                    TRAJECTORY_EVENT_ID.set(eventId);
                    TRAJECTORY_PIPELINE_ID.set(pipelineId);
                    trajectoryOwner = true;
                }
                trajectoryStartNs = System.nanoTime();
                /* Capture the inbound payload as the hop's input. */
                try {
                    byte[] payload = event.getPayload();
                    hopInputJson = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
                } catch (Throwable ignored) {
                    hopInputJson = "";
                }
            }
            // Single-element arrays let the governance branches and the catch block hand the
            // outcome and output to the finally block, since locals captured by the lambda must be
            // effectively final.
            String[] hopOutcomeHolder = {"ok"};
            String[] hopOutputJsonHolder = {""};

            // The outer try exists for its finally: it clears the cost context and flushes the
            // trajectory on every exit, including the SUPPRESS and ESCALATE returns and any Error
            // that the inner catch (Exception only) lets through.
            try {
            try {
                /* Learning engine: observe this event before reasoning. */
                {
                    LearningEngine le = learningEngine;
                    if (le != null) {
                        // Learning failures are logged at debug level and never stop the event.
                        try { le.learn(agentId, event); } catch (Exception ex) {
                            log.debug("Learning engine error for agent {}: {}", agentId, ex.getMessage());
                        }
                    }
                }

                Map<String, Object> context = buildEventContext(event);

                /* Cognitive selection: pick this event's reasoning mode and directive; when
                   feedback is enabled and the mode has enough samples, add a hint built from
                   its track record. */
                String cognitiveMode = cognitiveProfile.selectedMode(context);
                String cognitiveDirective = cognitiveProfile.selectIntelligence(context);
                if (cognitiveDirective != null) {
                    context.put("_cognitive_intelligence", cognitiveDirective);
                }
                if (cognitiveProfile.feedbackEnabled()) {
                    var fbStats = cognitiveFeedback.stats(agentId, cognitiveMode);
                    // No feedback hint is added until the mode has at least feedbackMinSamples
                    // recorded verdicts.
                    if (fbStats.total() >= cognitiveProfile.feedbackMinSamples()) {
                        String fbHint = cognitiveProfile.feedbackDirective(cognitiveMode, fbStats.reliability());
                        if (fbHint != null) context.put("_cognitive_feedback", fbHint);
                    }
                }

                /* Expose the agent's persisted state to the engine, without the
                   internal _cog* bookkeeping keys. */
                Map<String, Object> state = getAgentState(agentId);
                if (!state.isEmpty()) {
                    Map<String, Object> visibleState = new LinkedHashMap<>();
                    for (var e : state.entrySet()) {
                        if (!e.getKey().startsWith("_cog")) visibleState.put(e.getKey(), e.getValue());
                    }
                    if (!visibleState.isEmpty()) context.put("state", visibleState);
                }

                /* Stateful metacognition: add the prudence directive when the persisted
                   state marks the agent as prudent. */
                if (cognitiveProfile.statefulMetacognition() && cognitiveProfile.isPrudent(state)) {
                    context.put("_cognitive_prudence", cognitiveProfile.prudentDirective());
                }

                /* Advance the streaming watermark (through the generator when one is
                   registered) and pass the raw event on. Skipped without a tracker. */
                WindowEngine.WatermarkTracker wt = streamingWatermarks.get(agentConfig.name());
                if (wt != null) {
                    WindowEngine.WatermarkGenerator gen = streamingWatermarkGenerators.get(agentConfig.name());
                    if (gen != null) {
                        // An empty Optional from the generator leaves the watermark unchanged.
                        // Without a generator the event's own timestamp becomes the watermark.
                        gen.onEvent(event).ifPresent(wt::update);
                    } else {
                        wt.update(new WindowEngine.Watermark(event.getTimestampEpochMillis(), agentConfig.name()));
                    }
                    // The raw event is exposed only when a tracker is registered for this agent
                    // name.
                    context.put("__stream_event", event);
                }
                ReasoningResult result = engine.reason(definition, context);

                /* Self-assessment: with metacognition on, derive a cognitive signal from the
                   result; otherwise use the engine's confidence. */
                double cogSignal = (cognitiveProfile.metacognitionActive() || cognitiveProfile.statefulMetacognition())
                        ? cognitiveSignal(agentId, agentConfig.name(), cognitiveProfile, result, context)
                        : result.getConfidence();
                if (cognitiveProfile.statefulMetacognition()) {
                    updateCognitiveStreak(agentId, agentConfig.name(), cognitiveProfile, cogSignal);
                }

                /* Governance: grade the result before it emits. On REFLECT the issue is fed
                   back to the engine once and the new result is re-graded. SUPPRESS and
                   ESCALATE end processing of this event. Skipped when no metacognition,
                   governance rules or feedback apply. */
                List<OutputRule> govRules = parseGovernanceRules(agentConfig);
                // Governance rules are parsed again for every event, not once at start.
                if (cognitiveProfile.metacognitionActive()
                        || !govRules.isEmpty()
                        || cognitiveProfile.feedbackEnabled()) {
                    // The scorer is passed only when the profile asks for semantic-forbidden
                    // checks; otherwise null is passed.
                    CognitiveProfile.SemanticScorer scorer = cognitiveProfile.semanticForbidden()
                            ? semanticScorer() : null;
                    AgentGovernance.Verdict verdict = evaluateGovernance(
                            agentId, agentConfig, cognitiveProfile, result, context, govRules, scorer);
                    // Only one reflection pass is made. If the second verdict is REFLECT again, it
                    // falls through to the switch's default branch and the result is emitted.
                    if (verdict.decision() == AgentGovernance.Decision.REFLECT) {
                        context.put("_cognitive_reflection", "Your previous answer had an issue: "
                                + verdict.reason() + ". Reconsider carefully, correct it, and keep a high "
                                + "confidence only if it is genuinely warranted.");
                        result = engine.reason(definition, context);
                        publishMetacognition(agentId, agentConfig.name(), "reflect",
                                "[" + verdict.stage() + "] " + verdict.reason(), result.getConfidence());
                        verdict = evaluateGovernance(agentId, agentConfig, cognitiveProfile, result,
                                context, govRules, scorer);
                    }
                    /* Record this governed pass's mode + outcome when feedback is enabled. */
                    if (cognitiveProfile.feedbackEnabled()) {
                        // The verdict recorded is the final one, after any reflection pass, and it
                        // is recorded once per event.
                        cognitiveFeedback.record(agentId, cognitiveMode, verdict.decision());
                        persistCognitiveFeedback(agentId, cognitiveMode);
                    }
                    String govReason = "[" + verdict.stage() + "] " + verdict.reason();
                    switch (verdict.decision()) {
                        case SUPPRESS -> {
                            log.info("Agent '{}' governance suppressed output (confidence={}): {}",
                                    agentConfig.name(), result.getConfidence(), govReason);
                            publishMetacognition(agentId, agentConfig.name(), "suppress", govReason, result.getConfidence());
                            hopOutcomeHolder[0] = "suppressed";
                            /* A decision was rendered — reset the failure streak. */
                            {
                                var raSuppress = runningAgents.get(agentId);
                                // A suppression counts as a handled event, so it ends a failure
                                // streak the same way a successful emit does.
                                if (raSuppress != null) raSuppress.consecutiveFailures().set(0);
                            }
                            return;
                        }
                        case ESCALATE -> {
                            /* Prefer a human-approval item when enabled and wired; otherwise
                               escalate for review. */
                            var approver = humanApprovalRequester;
                            if (cognitiveProfile.escalateViaHumanApproval() && approver != null) {
                                // The draft carries no action parameters or reason, only the
                                // reasoning and confidence.
                                String draft = buildEmitPayload(event, agentConfig, agentId,
                                        result.getReasoning(), result.getConfidence(), null, null);
                                String resolvedTopic = agentConfig.outputTopic();
                                String approvalId = null;
                                // If the request throws, the event goes to escalateForReview
                                // instead, and approvalId stays null in the log line below.
                                try {
                                    approvalId = approver.request(draft, resolvedTopic,
                                            "Governance escalation: " + govReason);
                                } catch (Exception apEx) {
                                    log.warn("Agent '{}' human-approval request failed; falling back to escalation topic. Cause: {}",
                                            agentConfig.name(), apEx.getMessage());
                                    escalateForReview(agentId, agentConfig, event, result, govReason, cognitiveProfile);
                                }
                                log.info("Agent '{}' governance escalated to HUMAN APPROVAL (id={}, confidence={}): {}",
                                        agentConfig.name(), approvalId, result.getConfidence(), govReason);
                                publishMetacognition(agentId, agentConfig.name(), "escalate-human", govReason, result.getConfidence());
                            } else {
                                log.info("Agent '{}' governance escalated for review (confidence={}): {}",
                                        agentConfig.name(), result.getConfidence(), govReason);
                                escalateForReview(agentId, agentConfig, event, result, govReason, cognitiveProfile);
                                publishMetacognition(agentId, agentConfig.name(), "escalate", govReason, result.getConfidence());
                            }
                            hopOutcomeHolder[0] = "escalated";
                            /* A decision was rendered — reset the failure streak. */
                            {
                                var raEsc = runningAgents.get(agentId);
                                if (raEsc != null) raEsc.consecutiveFailures().set(0);
                            }
                            return;
                        }
                        // Any decision other than SUPPRESS or ESCALATE continues to the actions
                        // below.
                        default -> { /* any other decision → emit */ }
                    }
                }

                /* ACTIONS — set_state actions update the agent's state; emit_event
                   actions publish downstream. */
                if (!result.getActions().isEmpty()) {
                    for (AgentAction action : result.getActions()) {
                        // Action types other than set_state and emit_event are skipped without a
                        // log.
                        if ("set_state".equals(action.type())) {
                            executeSetState(agentId, action.parameters());
                            continue;
                        }
                        if ("emit_event".equals(action.type())) {
                            /* ROUTING RESOLUTION.
                               - no target: fall back to the configured outputTopic, or treat the
                                 agent as a sink (notification only) when none is configured.
                               - llm proposing a topic other than outputTopic: held to outputTopic
                                 unless config.llmRouting is true (or no outputTopic is set).
                               - otherwise the proposed target is used. */
                            String proposedTarget = action.target() == null ? "" : action.target().trim();
                            String configuredOutput = agentConfig.outputTopic();
                            String engineType = agentConfig.engine() == null ? "rule-based" : agentConfig.engine().toLowerCase();
                            Object llmRoutingFlag = agentConfig.config() == null ? null
                                    : agentConfig.config().get("llmRouting");
                            // llmRouting counts only as a Boolean TRUE; a string "true" leaves
                            // routing held. The engine name is lower-cased first, so "LLM" is
                            // treated as "llm".
                            boolean llmMayRoute = "llm".equals(engineType)
                                    && Boolean.TRUE.equals(llmRoutingFlag);
                            String outputTopic;
                            // A missing or blank target with no outputTopic makes the agent a
                            // sink: it sends a notification but publishes nothing.
                            if (proposedTarget.isEmpty()) {
                                if (configuredOutput == null || configuredOutput.isBlank()) {
                                    log.debug("Agent '{}' [{}] is a sink (no outputTopic, no rule target) " +
                                                    "— skipping publish for event {}.",
                                            agentConfig.name(), engineType, event.getId());
                                    /* Still surface the notification; just don't publish. */
                                    publishNotification(agentId, agentConfig.name(),
                                            result.getReasoning(), result.getConfidence(),
                                            action.reason());
                                    continue;
                                }
                                log.warn("Agent '{}' [{}] emit action has NO target — falling back to configured "
                                                + "outputTopic='{}'. Check config.rules[*].target (top-level) or "
                                                + "config.rules[*].actions[*].target.",
                                        agentConfig.name(), engineType, configuredOutput);
                                outputTopic = configuredOutput;
                            } else if ("llm".equals(engineType) && !llmMayRoute
                                    && !proposedTarget.equals(configuredOutput)) {
                                if (configuredOutput == null || configuredOutput.isBlank()) {
                                    outputTopic = proposedTarget;
                                } else {
                                    log.warn("Agent '{}' [llm] proposed target='{}' but routing will use the "
                                                    + "configured outputTopic='{}'. Set config.llmRouting=true on the "
                                                    + "agent to honour the LLM's chosen target.",
                                            agentConfig.name(), proposedTarget, configuredOutput);
                                    outputTopic = configuredOutput;
                                }
                            } else {
                                outputTopic = proposedTarget;
                            }
                            String outputValue = buildEmitPayload(event, agentConfig, agentId,
                                    result.getReasoning(), result.getConfidence(),
                                    action.parameters(), action.reason());
                            try {
                                /* A self-loop is skipped inside publishIfNotSelfLoop, which then
                                   returns false. */
                                if (!publishIfNotSelfLoop(outputTopic,
                                        "agent:" + agentConfig.name(), outputValue, agentConfig, agentId)) {
                                    continue;
                                }
                            } catch (IllegalArgumentException policyViolation) {
                                /* Key policy rejected the emit — log, don't propagate. */
                                log.warn("Agent '{}' output to '{}' rejected by keyPolicy: {}",
                                        agentConfig.name(), outputTopic, policyViolation.getMessage());
                            }
                            log.info("Agent '{}' PUBLISHED to topic '{}' (action.target='{}', in-event={}, " +
                                            "confidence={})", agentConfig.name(), outputTopic,
                                    proposedTarget, event.getId(), result.getConfidence());
                            publishNotification(agentId, agentConfig.name(),
                                    result.getReasoning(), result.getConfidence(), action.reason());
                        }
                    }
                } else if (result.getReasoning() != null && !result.getReasoning().isBlank()) {
                    /* Reasoning without actions: publish it to the configured output topic,
                       or treat the agent as a sink when none is set. */
                    String configuredOutput = agentConfig.outputTopic();
                    if (configuredOutput != null && !configuredOutput.isBlank()) {
                        String outputValue = buildEmitPayload(event, agentConfig, agentId,
                                result.getReasoning(), result.getConfidence(), null, null);
                        // This stays false after a keyPolicy rejection, so no PUBLISHED line is
                        // logged. The notification below is still sent.
                        boolean published = false;
                        try {
                            published = publishIfNotSelfLoop(configuredOutput, "agent:" + agentConfig.name(),
                                    outputValue, agentConfig, agentId);
                        } catch (IllegalArgumentException policyViolation) {
                            log.warn("Agent '{}' default-emit to '{}' rejected by keyPolicy: {}",
                                    agentConfig.name(), configuredOutput, policyViolation.getMessage());
                        }
                        if (published) {
                            log.info("Agent '{}' PUBLISHED (reasoning-only) to topic '{}' (in-event={}, confidence={})",
                                    agentConfig.name(), configuredOutput, event.getId(), result.getConfidence());
                        }
                    } else {
                        log.debug("Agent '{}' is a sink — reasoning produced but no outputTopic; skipping publish.",
                                agentConfig.name());
                    }
                    // Sent whether or not the reasoning was published.
                    publishNotification(agentId, agentConfig.name(),
                            result.getReasoning(), result.getConfidence(), null);
                } else {
                    /* Blank reasoning and no actions: warn, the engine likely failed. */
                    log.warn("Agent '{}' produced NO OUTPUT for event {} (reasoning blank, no actions) — "
                                    + "check the engine (LLM provider reachable? prompt valid?).",
                            agentConfig.name(), event.getId());
                }
                /* Processed without an exception — reset the consecutive-failure streak. */
                var runningForReset = runningAgents.get(agentId);
                if (runningForReset != null) {
                    runningForReset.consecutiveFailures().set(0);
                }
            } catch (Exception e) {
                log.error("Agent {} failed to process event {}", agentId, event.getId(), e);
                hopOutcomeHolder[0] = "failed:" + e.getClass().getSimpleName();
                hopOutputJsonHolder[0] = e.getMessage() == null ? "" : e.getMessage();
                /* Consecutive-failure counter: after 10 failures in a row, flip the agent
                   to FAILED, emit one operator notice and reset the counter. */
                var runningForFailure = runningAgents.get(agentId);
                if (runningForFailure != null) {
                    int failures = runningForFailure.consecutiveFailures().incrementAndGet();
                    // Example: nine failures followed by a success resets the count to 0. Ten
                    // failures in a row flip the agent to FAILED, send one notice and reset to 0,
                    // so an agent that keeps running and failing gets one notice per ten failures.
                    if (failures >= CONSECUTIVE_FAILURE_THRESHOLD) {
                        log.error("Agent '{}' ({}) crossed consecutive-failure threshold ({}). "
                                        + "Flipping to FAILED and emitting operator notice.",
                                agentConfig.name(), agentId, failures);
                        try {
                            // The lifecycle manager is preferred; without it only the stored
                            // status is set.
                            AgentLifecycleManager lifecycle = lifecycleManager;
                            if (lifecycle != null) {
                                lifecycle.forceTransition(agentId, AgentState.FAILED,
                                        failures + " consecutive engine errors: "
                                                + e.getClass().getSimpleName(), "system");
                            } else {
                                updateStatus(agentId, AgentState.FAILED.wire());
                            }
                        } catch (Exception transitionEx) {
                            log.debug("Failed to record FAILED transition for {}: {}",
                                    agentId, transitionEx.getMessage());
                        }
                        try {
                            emitOperatorNotice(
                                    "Agent failing repeatedly",
                                    "Agent '" + agentConfig.name() + "' has thrown on "
                                            + failures + " consecutive events. "
                                            + "Engine: " + agentConfig.engine()
                                            + ". Last error: "
                                            + (e.getMessage() == null
                                            ? e.getClass().getSimpleName()
                                            : e.getMessage()),
                                    agentId, agentConfig.name());
                        } catch (Exception noticeEx) {
                            log.debug("emitOperatorNotice for {} failed: {}",
                                    agentId, noticeEx.getMessage());
                        }
                        runningForFailure.consecutiveFailures().set(0);
                    }
                }
            }
            } finally {
                /* Clear the cost-attribution ThreadLocal. */
                if (meter != null) {
                    // Clearing errors are ignored so they cannot mask the handler's outcome.
                    try { CostMeter.clearContext(); } catch (Throwable ignored) {}
                }
                /* Trajectory flush: append this node's hop to the buffer and, when
                   this call owns the buffer, record the whole trajectory. */
                if (tStore != null) {
                    try {
                        // Integer division truncates: 2,499,999 ns gives 2 ms. startedAt is
                        // derived backwards from the wall clock, not measured.
                        long durationMs = (System.nanoTime() - trajectoryStartNs) / 1_000_000L;
                        var buf = TRAJECTORY_BUFFER.get();
                        if (buf != null) {
                            long endedAt = System.currentTimeMillis();
                            long startedAt = endedAt - durationMs;
                            String hopEngine = agentConfig.engine() == null ? "rule-based" : agentConfig.engine();
                            // The error text is set only for failed outcomes. Suppressed and
                            // escalated hops carry a null error.
                            String error = hopOutcomeHolder[0].startsWith("failed")
                                    ? hopOutcomeHolder[0] + ": " + hopOutputJsonHolder[0] : null;
                            buf.add(new NodeHop(
                                    nodeId, nodeId, hopEngine,
                                    startedAt, endedAt, durationMs,
                                    hopInputJson == null ? "" : hopInputJson,
                                    hopOutputJsonHolder[0],
                                    List.of(), List.of(),
                                    null, error));
                        }
                        // Only the call that opened the buffer records the trajectory. The hops
                        // are copied before the ThreadLocals are removed, so the next event on
                        // this thread starts empty.
                        if (trajectoryOwner && buf != null) {
                            /* Use the pipeline + event id captured at buffer start. */
                            String pid = TRAJECTORY_PIPELINE_ID.get();
                            String eid = TRAJECTORY_EVENT_ID.get();
                            try {
                                // Falls back to this call's own ids if the captured ones are
                                // missing.
                                tStore.record(pid == null ? pipelineId : pid,
                                        eid == null ? eventId : eid,
                                        null, List.copyOf(buf),
                                        hopOutcomeHolder[0]);
                            } catch (Throwable recordEx) {
                                log.debug("Trajectory store record failed for event {}: {}",
                                        eventId, recordEx.getMessage());
                            }
                            TRAJECTORY_BUFFER.remove();
                            TRAJECTORY_EVENT_ID.remove();
                            TRAJECTORY_PIPELINE_ID.remove();
                        }
                    } catch (Throwable trajEx) {
                        log.debug("Trajectory recording failed: {}", trajEx.getMessage());
                    }
                }
            }
        };

        /* REPLAY ON START. Resume from the last committed offset; the gap is replayed
           after the live handler is attached. */
        long persistedOffset = eventBus.getConsumerOffset(agentId, agentConfig.inputTopic());
        String wrappedTopic = agentConfig.inputTopic();

        /* Bounded cache of received event ids so a replayed or redelivered event
           is processed only once. */
        Cache<String, Boolean> seenIds = Caffeine.newBuilder().maximumSize(100000L)
                .expireAfterWrite(Duration.ofHours(1L)).build();

        /* A zero offset means this agent has never started: mark the topic's existing
           events as seen and commit "now" as the baseline, so the backlog isn't
           processed. Otherwise resume from the persisted offset. */
        boolean firstStart = persistedOffset == 0L;
        long lastOffset;
        if (firstStart) {
            for (StreamEvent existing : eventBus.fetchEventsSince(wrappedTopic, 0L)) {
                seenIds.put(existing.getId(), Boolean.TRUE);
            }
            lastOffset = System.currentTimeMillis();
            eventBus.setConsumerOffset(agentId, wrappedTopic, lastOffset, "first-start-baseline");
        } else {
            lastOffset = persistedOffset;
        }
        // The offset's own event id, so the replay also takes the other events of its millisecond.
        String lastEventId = eventBus.getConsumerOffsetEventId(agentId, wrappedTopic);

        /* Capture the agent's org at start; the handler runs on other threads, so
           the org is bound for each event's processing and cleared after. */
        String agentOrg = OrgContext.currentOrDefault();
        Consumer<StreamEvent> trackingHandler = event -> {
            OrgContext.set(agentOrg);
            try {
                String eventId = event.getId();
                // A duplicate returns here without committing an offset or recording a sample.
                /* Marked as seen BEFORE invoking the handler, in one atomic step, so the live and
                   the replay thread can't both take the same event. */
                if (seenIds.asMap().putIfAbsent(eventId, Boolean.TRUE) != null) {
                    return;
                }
                long dispatchStart = System.nanoTime();
                boolean dispatchOk = true;
                try {
                    handler.accept(event);
                } catch (RuntimeException ex) {
                    dispatchOk = false;
                    throw ex;
                } finally {
                    /* Commit the consumed event's own topic, falling back to the
                       subscription topic. */
                    String evtTopic = event.getTopic() != null && !event.getTopic().isBlank()
                            ? event.getTopic() : wrappedTopic;
                    // Offsets are event timestamps in epoch milliseconds, not sequence numbers,
                    // and each topic is committed separately. This runs whether or not the handler
                    // throws, and also for standby instances, because the leader gate returns
                    // early inside the handler rather than skipping this wrapper.
                    eventBus.setConsumerOffset(agentId, evtTopic, event.getTimestampEpochMillis(), event.getId());
                    var sampler = this.agentProcessedSampler;
                    if (sampler != null) {
                        // Latency covers the whole handler, including time spent on the leader
                        // check and on governance retries.
                        long latencyMs = (System.nanoTime() - dispatchStart) / 1_000_000L;
                        try {
                            sampler.record(agentConfig.name(), agentConfig.engine(),
                                    dispatchOk, latencyMs);
                        } catch (RuntimeException samplerError) {
                            // Sampler errors never break the dispatch path.
                        }
                    }
                }
            } finally {
                // Cleared even for duplicates, so a pooled thread never keeps this agent's org.
                OrgContext.clear();
            }
        };

        // Subscribing before the replay thread starts keeps events that arrive during replay from
        // being missed. The seenIds cache absorbs the overlap.
        int totalAfter = eventBus.subscribe(agentConfig.inputTopic(), trackingHandler);
        log.info("Agent '{}' SUBSCRIBED to topic '{}' (id={}, total subscribers on topic={}, " +
                        "last_offset={})", agentConfig.name(), agentConfig.inputTopic(), agentId,
                totalAfter, lastOffset);

        // Events dispatched between subscribe and this put find no entry, so they neither reset
        // nor increment the failure counter.
        runningAgents.put(agentId, new RunningAgent(engine, trackingHandler, agentConfig));
        updateStatus(agentId, "RUNNING");
        emitLifecycle(agentConfig.name(), "start", agentConfig.engine(), true, null);
        var mc = streamingMetricsCollector;
        if (mc != null) {
            try {
                mc.registerAgent(agentId, agentConfig);
            } catch (RuntimeException ex) {
                log.warn("streaming metrics: failed to register agent {} ({}): {}",
                        agentConfig.name(), agentId, ex.getMessage());
            }
        }
        if (engine instanceof StreamReasoningEngine) superviseStreamingAgent(agentId, agentConfig.name());

        /* REPLAY ASYNC — a virtual thread drains the missed window through the
           dedup-wrapped handler; live events may dispatch meanwhile, seenIds dedups. */
        Thread.ofVirtual().name("agent-replay-" + agentId).start(() -> {
            try {
                List<StreamEvent> missed = eventBus.fetchEventsSince(wrappedTopic, lastOffset, lastEventId);
                if (missed.isEmpty()) return;
                log.info("Agent '{}' REPLAYING {} missed event(s) on topic '{}' since ts={}",
                        agentConfig.name(), missed.size(), wrappedTopic, lastOffset);
                // Replay runs through trackingHandler, so each replayed event is deduplicated and
                // commits its own offset.
                for (StreamEvent ev : missed) trackingHandler.accept(ev);
                log.info("Agent '{}' replay complete on topic '{}'", agentConfig.name(), wrappedTopic);
            } catch (Exception ex) {
                log.error("Agent '{}' replay on topic '{}' failed: {}",
                        agentConfig.name(), wrappedTopic, ex.getMessage(), ex);
            }
        });

        /* ADDITIONAL INPUT TOPICS. Subscribe the same dedup-wrapped trackingHandler to
           each extra topic and replay it. Best-effort per topic — a failing extra topic
           is logged, not fatal. */
        for (String extraTopic : additionalInputTopics(agentConfig)) {
            try {
                /* Make sure the extra input topic exists before subscribing. */
                autoCreateTopic(extraTopic, agentConfig.name());
                long extraOffset;
                if (firstStart) {
                    /* Same baseline as the primary topic: mark existing events as seen
                       and commit the primary's start offset. */
                    for (StreamEvent existing : eventBus.fetchEventsSince(extraTopic, 0L)) {
                        seenIds.put(existing.getId(), Boolean.TRUE);
                    }
                    // The extra topic takes the primary topic's wall-clock baseline, so all topics
                    // start from the same instant.
                    extraOffset = lastOffset;
                    eventBus.setConsumerOffset(agentId, extraTopic, extraOffset, "first-start-baseline");
                } else {
                    /* Resume this topic's own committed cursor; a topic with none gets a fresh baseline. */
                    extraOffset = eventBus.getConsumerOffset(agentId, extraTopic);
                    if (extraOffset == 0L) {
                        for (StreamEvent existing : eventBus.fetchEventsSince(extraTopic, 0L)) {
                            seenIds.put(existing.getId(), Boolean.TRUE);
                        }
                        extraOffset = System.currentTimeMillis();
                        eventBus.setConsumerOffset(agentId, extraTopic, extraOffset, "first-start-baseline");
                    }
                }
                String extraEventId = eventBus.getConsumerOffsetEventId(agentId, extraTopic);
                int extraSubs = eventBus.subscribe(extraTopic, trackingHandler);
                log.info("Agent '{}' also SUBSCRIBED to input topic '{}' (union; subscribers on topic={})",
                        agentConfig.name(), extraTopic, extraSubs);
                // Final copies for capture by the replay lambda.
                final long es = extraOffset; final String et = extraTopic;
                Thread.ofVirtual().name("agent-replay-" + agentId + "-union").start(() -> {
                    try {
                        List<StreamEvent> missed = eventBus.fetchEventsSince(et, es, extraEventId);
                        for (StreamEvent ev : missed) trackingHandler.accept(ev);
                    } catch (Exception ex) {
                        log.error("Agent '{}' union-replay on '{}' failed: {}",
                                agentConfig.name(), et, ex.getMessage(), ex);
                    }
                });
            } catch (RuntimeException subscribeEx) {
                log.error("Agent '{}' could not subscribe additional input topic '{}': {}",
                        agentConfig.name(), extraTopic, subscribeEx.getMessage(), subscribeEx);
            }
        }

        /* PVSC: register the agent in the pool when pvscEnabled, with its domain and
           subDomain from the config. */
        PvscRuntime pvsc = this.pvscRuntime;
        // Any value whose string form is "true", ignoring case, enables PVSC, whether it is a
        // Boolean or a String. Contrast this with llmRouting, which must be a Boolean.
        boolean pvscEnabled = agentConfig.config() != null
                && agentConfig.config().containsKey("pvscEnabled")
                && Boolean.parseBoolean(String.valueOf(agentConfig.config().get("pvscEnabled")));

        if (pvsc != null && pvscEnabled) {
            String inputSchema = agentConfig.inputTopic();
            String outputSchema = agentConfig.outputTopic();
            // For example, engine "llm" and id "a7" give "llm:a7"; a null engine gives "null:a7".
            String logicId = agentConfig.engine() + ":" + agentId;

            /* Guardian: evaluates passport and returns vote */
            GuardianConsensus.Guardian guardianFn = passport -> {
                try {
                    // Map.of rejects null values and the String constructor rejects a null
                    // snapshot. Either failure lands in the catch and becomes a reject vote.
                    Map<String, Object> context = Map.of(
                            "payload", new String(passport.stateSnapshot(), StandardCharsets.UTF_8),
                            "topic", passport.topic(),
                            "messageId", passport.messageId()
                    );
                    ReasoningResult result = engine.reason(buildAgentDefinition(agentConfig), context);
                    // The threshold is inclusive: confidence 0.5 accepts, 0.49 rejects.
                    boolean accept = result.getConfidence() >= 0.5;
                    return accept
                            ? GuardianConsensus.Vote.accept(agentId, "", result.getReasoning())
                            : GuardianConsensus.Vote.reject(agentId, "", result.getReasoning());
                } catch (Exception e) {
                    return GuardianConsensus.Vote.reject(agentId, "", "Guardian error: " + e.getMessage());
                }
            };

            /* Executor: runs full agent logic */
            PvscExecutor executorFn = passport -> {
                try {
                    Map<String, Object> context = Map.of(
                            "payload", new String(passport.stateSnapshot(), StandardCharsets.UTF_8),
                            "topic", passport.topic(),
                            "messageId", passport.messageId()
                    );
                    ReasoningResult result = engine.reason(buildAgentDefinition(agentConfig), context);
                    // The reasoning text fills both fields of the result.
                    return PvscExecutor.ExecutionResult.of(result.getReasoning(), result.getReasoning());
                } catch (Exception e) {
                    // Executor failures are returned as a result, never thrown.
                    return PvscExecutor.ExecutionResult.of("error", "Executor error: " + e.getMessage());
                }
            };

            // Non-null here, because pvscEnabled already required a config map.
            Map<String, Object> cfg = agentConfig.config();
            String domain = cfg.get("domain") != null
                    ? String.valueOf(cfg.get("domain")).trim() : "";
            /* Blank domain falls back to the agent name. */
            if (domain.isEmpty() || "null".equals(domain)) domain = agentConfig.name();
            String subDomain = cfg.get("subDomain") != null
                    ? String.valueOf(cfg.get("subDomain")).trim() : "";
            if ("null".equals(subDomain)) subDomain = "";

            pvsc.registerPoolAgent(agentId,
                    domain,
                    subDomain,
                    inputSchema, outputSchema, logicId,
                    Set.of(agentConfig.inputTopic()),
                    executorFn, guardianFn);
            // Recomputed after every registration, once per PVSC-enabled agent start.
            pvsc.recomputeBootstrap();
            log.info("Agent {} registered in PVSC pool (domain={}, subDomain={}, executor + guardian)",
                    agentConfig.name(), domain, subDomain);
        }

        log.info("Agent started: {} (id: {}, input: {}, output: {}, pvsc: {})",
                agentConfig.name(), agentId, agentConfig.inputTopic(),
                agentConfig.outputTopic(), pvscEnabled);
    }

    /**
     * Start the agent only if it isn't already running.
     *
     * @return false if the agent was already running; otherwise whether it is running after the start
     */
    public boolean startIfNotRunning(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // An agent that is already running returns false without start being called.
        if (runningAgents.containsKey(agentId)) return false;
        start(agentId);
        // The result comes from the map, not from start, so a start that ends without registering
        // the agent returns false.
        return runningAgents.containsKey(agentId);
    }

    /**
     * Stop the agent — release the running-agent record, drop its streaming
     * watermarks, CDC sources and metrics registration, unsubscribe the handler
     * from the input topic and mark it STOPPED.
     *
     * <p>The {@code pulse_agents} row is kept; for a delete use {@link #remove(String)}.
     */
    public void stop(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Removing the record first makes a second concurrent stop take the not-running branch
        // below, so the teardown runs only once.
        RunningAgent running = runningAgents.remove(agentId);
        if (running == null) {
            log.warn("Agent {} is not running", agentId);
            // The status is written even when nothing was in memory, so a row left as RUNNING is
            // still set to STOPPED.
            updateStatus(agentId, "STOPPED");
            return;
        }
        // These maps are keyed by name, not by id.
        streamingWatermarks.remove(running.config().name());
        streamingWatermarkGenerators.remove(running.config().name());
        // Close any CDC sources this agent had open.
        closeCdcSources(running.config().name());
        closeStreamEngine(agentId, running);
        // Drop streaming-metrics state for this agent.
        StreamingMetricsCollector mc = streamingMetricsCollector;
        if (mc != null) {
            // A failure here is logged and the rest of the stop still runs.
            try { mc.unregisterAgent(agentId); }
            catch (RuntimeException ex) { log.warn("streaming metrics: failed to unregister agent {}: {}", agentId, ex.getMessage()); }
        }
        // The return value is the number of subscribers left on the input topic, and it is used
        // only for logging.
        int totalAfter = eventBus.unsubscribe(running.config().inputTopic(), running.handler());
        for (String extraTopic : additionalInputTopics(running.config())) eventBus.unsubscribe(extraTopic, running.handler());
        log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={})",
                running.config().name(), running.config().inputTopic(), agentId, totalAfter);
        updateStatus(agentId, "STOPPED");
        log.info("Agent stopped: {} (id: {})", running.config().name(), agentId);
        emitLifecycle(running.config().name(), "stop", running.config().engine(), true, null);
        // Drop the in-memory counter slot for this agent.
        AgentProcessedSampler dropSampler = agentProcessedSampler;
        // The sampler slot is keyed by name, while the metrics collector above is keyed by id.
        if (dropSampler != null) dropSampler.dropAgent(running.config().name());
    }

    /**
     * Stop the agent (if running), unregister it from the PVSC pool, delete the
     * row and its pipeline links, and clear its state and learning data.
     * Use when the agent should disappear from the system completely.
     *
     * @param agentId the agent to remove
     */
    public void remove(String agentId) {
        Objects.requireNonNull(agentId, "agentId");

        // 1) Stop (unsubscribe handler)
        RunningAgent running = runningAgents.remove(agentId);
        // This placeholder appears in the logs when the agent was not running.
        String agentName = "unknown";
        if (running != null) {
            agentName = running.config().name();
            int totalAfter = eventBus.unsubscribe(
                    running.config().inputTopic(), running.handler());
            log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={}, reason=remove)",
                    agentName, running.config().inputTopic(), agentId, totalAfter);
            log.info("Agent stopped for removal: {} (id: {}, input: {})",
                    agentName, agentId, running.config().inputTopic());
            for (String extraTopic : additionalInputTopics(running.config())) eventBus.unsubscribe(extraTopic, running.handler());
            streamingWatermarks.remove(agentName);
            streamingWatermarkGenerators.remove(agentName);
            closeCdcSources(agentName);
            closeStreamEngine(agentId, running);
            StreamingMetricsCollector mc = streamingMetricsCollector;
            if (mc != null) mc.unregisterAgent(agentId);
        }

        // 2) Unregister from PVSC pool + recompute bootstrap
        PvscRuntime pvsc = pvscRuntime;
        if (pvsc != null) {
            AgentPool pool = pvsc.getAgentPool();
            // The bootstrap is recomputed only when the agent was actually in the pool.
            if (pool.getAgent(agentId) != null) {
                pool.unregister(agentId);
                pvsc.recomputeBootstrap();
                log.info("Agent unregistered from PVSC pool: {} (id: {})", agentName, agentId);
            }
        }

        // 3) Snapshot pipeline-link state before the link rows are deleted, so the
        //    affected pipelines can be reported.
        List<String> affectedPipelineIds = listLinkedPipelineIds(agentId);

        // 4) Remove from H2 + clear state
        String sql = "DELETE FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setString(2, OrgContext.currentOrDefault());
            int deleted = ps.executeUpdate();
            // The handler is already unsubscribed and the pool entry already removed at this
            // point, and the throw does not undo them. The join rows, agent state and learning
            // data are left in place.
            if (deleted == 0) {
                throw new IllegalArgumentException("Agent not found: " + agentId);
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, with the agent id in the message.
            throw new RuntimeException("Failed to remove agent: " + agentId, e);
        }
        // Drop join rows for this agent; failures are ignored.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_pipeline_agents WHERE agent_id = ?")) {
            // The delete filters on agent_id alone, with no org_id condition.
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException ignored) { }
        // Nothing is logged here when the snapshot is empty, whether that is because there were no
        // links or because the query failed.
        if (!affectedPipelineIds.isEmpty()) {
            log.info("Agent removed: {} (id: {}) was linked to {} pipeline(s): {} "
                    + "— join rows cascaded; pipeline-side agent_ids JSON cleanup "
                    + "happens on next pipeline edit.",
                    agentName, agentId, affectedPipelineIds.size(),
                    String.join(", ", affectedPipelineIds));
        }
        // State and learning data are cleared only after the row delete succeeds.
        clearAgentState(agentId);
        LearningEngine le = this.learningEngine;
        if (le != null) le.cleanup(agentId);
        log.info("Agent removed: {} (id: {}) — stopped, unregistered from PVSC, state cleared, "
                        + "learning data cleaned, deleted from H2", agentName, agentId);
    }

    /**
     * Insert a row into {@code pulse_pipeline_agents} linking {@code pipelineId}
     * to {@code agentId}. Repeat calls with the same pair trip the integrity
     * constraint and are ignored.
     */
    public void recordPipelineAgentLink(String pipelineId, String agentId) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        Objects.requireNonNull(agentId, "agentId");
        // The org is resolved once and stored on the link row.
        String org = OrgContext.currentOrDefault();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO pulse_pipeline_agents "
                             + "(pipeline_id, agent_id, org_id, linked_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, pipelineId);
            ps.setString(2, agentId);
            ps.setString(3, org);
            // linked_at holds epoch milliseconds.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException dup) {
            // SQLState class 23 is an integrity-constraint violation (repeat link) — ignored silently.
            String state = dup.getSQLState();
            // Any other failure, including one with a null SQLState, is only logged at debug
            // level. The caller never sees an exception.
            if (state == null || !state.startsWith("23")) {
                log.debug("recordPipelineAgentLink({}, {}) failed: {}",
                        pipelineId, agentId, dup.getMessage());
            }
        }
    }

    /**
     * Drop every join row that links {@code pipelineId} to any agent.
     *
     * @return number of rows deleted (0 if none or on failure)
     */
    public int removePipelineAgentLinks(String pipelineId) {
        Objects.requireNonNull(pipelineId, "pipelineId");
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_pipeline_agents WHERE pipeline_id = ?")) {
            ps.setString(1, pipelineId);
            // The delete is not scoped by org, so it removes every link row for this pipeline id.
            return ps.executeUpdate();
        } catch (SQLException e) {
            log.debug("removePipelineAgentLinks({}) failed: {}", pipelineId, e.getMessage());
            return 0;
        }
    }

    /**
     * Every pipeline that currently references {@code agentId}.
     */
    public List<String> listLinkedPipelineIds(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        List<String> out = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT pipeline_id FROM pulse_pipeline_agents WHERE agent_id = ?")) {
            ps.setString(1, agentId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Forgiving: a failed query yields an empty list.
        }
        // An empty list means either no links or a failed query, and callers cannot tell the two
        // apart.
        return out;
    }

    // --- Query ---

    /**
     * List all agents with their current status.
     */
    public List<Map<String, Object>> list() {
        // Admin: see every org's agents. Tenant: scoped to the resolved org id.
        boolean bypass = OrgContext.isBypassed();
        // Only the tenant branch has a parameter, so the binding below must stay in step with this
        // choice.
        String sql = bypass
                ? "SELECT id, name, config, status, created_at, system FROM pulse_agents ORDER BY created_at DESC"
                : "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE org_id = ? ORDER BY created_at DESC";
        List<Map<String, Object>> agents = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            if (!bypass) {
                stmt.setString(1, OrgContext.currentOrDefault());
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    String agentId = rs.getString("id");
                    agent.put("id", agentId);
                    agent.put("name", rs.getString("name"));
                    String configJson = rs.getString("config");
                    // Config column holds a PulseAgentConfig record: { name, description, engine, inputTopic, outputTopic, config: {...}, ... }
                    Map<String, Object> recordMap = Map.of();
                    try {
                        // A null or malformed config, or JSON that is not an object, leaves
                        // recordMap empty.
                        recordMap = MAPPER.readValue(configJson, new TypeReference<Map<String, Object>>() {});
                    } catch (Exception ignored) {}

                    // Detail config is the nested 'config' field
                    Map<String, Object> engineConfig = recordMap.get("config") instanceof Map
                            ? (Map<String, Object>) recordMap.get("config") : Map.of();
                    // Fallback: unparseable or empty record → surface the raw JSON
                    if (configJson != null && recordMap.isEmpty()) {
                        // In this branch "config" is a raw String rather than a Map, so consumers
                        // must handle both types. For example, a stored "{}" parses to an empty
                        // map and comes back as the string "{}".
                        agent.put("config", configJson);
                    } else {
                        agent.put("config", engineConfig);
                    }

                    // Extract top-level fields from the record wrapper
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // The "engine" key takes precedence over "engineType". If neither is present,
                    // the value is "rule-based".
                    agent.put("engineType", recordMap.getOrDefault("engine",
                            recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));

                    // The in-memory running state overrides the stored status. Listed statuses are
                    // lowercase.
                    agent.put("status", runningAgents.containsKey(agentId) ? "running" : rs.getString("status").toLowerCase());
                    agent.put("createdAt", rs.getString("created_at"));
                    // A system value that cannot be read falls back to false.
                    try { agent.put("system", rs.getBoolean("system")); } catch (SQLException e) { agent.put("system", false); }
                    agents.add(agent);
                }
            }
        } catch (SQLException e) {
            log.error("Failed to list agents", e);
        }
        return agents;
    }

    /**
     * Get a single agent by name. Returns the agent map or null if not found.
     */
    public Map<String, Object> getAgentByName(String name) {
        Objects.requireNonNull(name, "name");
        // The lookup is scoped to the caller's org.
        String sql = "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE name = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is returned.
                if (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    String agentId = rs.getString("id");
                    agent.put("id", agentId);
                    agent.put("name", rs.getString("name"));
                    String configJson = rs.getString("config");
                    Map<String, Object> recordMap = Map.of();
                    try { recordMap = MAPPER.readValue(configJson, new TypeReference<Map<String, Object>>() {}); }
                    catch (Exception ignored) {}
                    // No record wrapper → use the raw JSON.
                    if (configJson != null && recordMap.isEmpty()) {
                        agent.put("config", configJson);
                    } else {
                        agent.put("config", recordMap.get("config") instanceof Map ? recordMap.get("config") : Map.of());
                    }
                    agent.put("engineType", recordMap.getOrDefault("engine", recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // Here the value is uppercase "RUNNING" and the stored status keeps its
                    // original case, unlike list(), which lowercases it.
                    agent.put("status", runningAgents.containsKey(agentId) ? "RUNNING" : rs.getString("status"));
                    agent.put("createdAt", rs.getString("created_at"));
                    // system column may not exist on older schemas — guard with try/catch
                    try { agent.put("system", rs.getBoolean("system")); } catch (SQLException e) { agent.put("system", false); }
                    return agent;
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get agent by name: {}", name, e);
        }
        return null;
    }

    // --- Test Run ---

    /**
     * Test Run an agent using its saved configuration. Runs reasoning once
     * against a synthetic event without publishing anything.
     *
     * <p>If the agent is running its live engine is reused; otherwise a fresh
     * engine is built from the saved config. The synthetic event's {@code topic}
     * is set to the agent's {@code inputTopic}.
     *
     * @param agentId the persisted agent id
     * @param payload synthetic-event payload (string); null → empty payload
     * @return the engine result map, or {@code null} if the agent can't be loaded
     */
    public Map<String, Object> testRun(String agentId, String payload) {
        PulseAgentConfig agentConfig = loadConfig(agentId);
        // An agent whose config cannot be loaded yields null, not an error map.
        if (agentConfig == null) return null;
        return runAgainstEngine(agentConfig, payload, agentId);
    }

    /**
     * Test Run against an unsaved config. A fresh engine is always built, no
     * agent state is added to the context, and {@code usedRunningEngine} is
     * always {@code false}.
     *
     * @param ephemeralConfig parsed config
     * @param payload         synthetic event payload
     * @return engine result map
     */
    public Map<String, Object> testRunEphemeral(PulseAgentConfig ephemeralConfig, String payload) {
        Objects.requireNonNull(ephemeralConfig, "ephemeralConfig");
        // A null id means no stored state is added and the running engine is never reused.
        return runAgainstEngine(ephemeralConfig, payload, /*agentId*/ null);
    }

    /**
     * Shared Test Run logic. Builds (or reuses) the engine for
     * {@code agentConfig}, runs it once against a synthetic event, and returns
     * a flat result map (or an error map if reasoning throws).
     *
     * <p>{@code agentIdForState} may be {@code null} when the config was never
     * persisted — context {@code state} map is omitted in that case.
     */
    private Map<String, Object> runAgainstEngine(PulseAgentConfig agentConfig,
                                                  String payload,
                                                  String agentIdForState) {
        long now = System.currentTimeMillis();
        // A null payload becomes zero bytes.
        byte[] payloadBytes = payload == null
                ? new byte[0]
                : payload.getBytes(StandardCharsets.UTF_8);
        StreamEvent event = StreamEvent.builder()
                .id("test-" + UUID.randomUUID())
                .topic(agentConfig.inputTopic())
                .type("test")
                .key("test")
                .payload(payloadBytes)
                .timestampEpochMillis(now)
                .build();

        AgentDefinition definition = buildAgentDefinition(agentConfig);
        Map<String, Object> context = buildEventContext(event);
        if (agentIdForState != null) {
            // Only non-empty state is added, and it is added as a shallow copy.
            Map<String, Object> state = getAgentState(agentIdForState);
            if (!state.isEmpty()) context.put("state", new LinkedHashMap<>(state));
        }

        // Engine selection: reuse the running agent's engine if alive,
        // else build a fresh one from the config.
        RunningAgent running = agentIdForState != null
                ? runningAgents.get(agentIdForState) : null;
        // A fresh engine registers its CDC sources, replication consumer, state backend and
        // watermarks under the agent's name, so a live agent's of that name are set aside here and
        // put back once the fresh engine is closed after the run.
        String agentName = agentConfig.name();
        List<CdcStreamSource> liveCdcSources = running == null ? cdcSourcesByAgent.remove(agentName) : null;
        StateReplicationConsumer liveConsumer = running == null ? replicationConsumers.remove(agentName) : null;
        StreamingStateBackendRegistry diagnosticsRegistry = stateBackendRegistry;
        StateBackend liveBackend = diagnosticsRegistry != null ? diagnosticsRegistry.backendFor(agentName) : null;
        String liveBackendTag = diagnosticsRegistry != null ? diagnosticsRegistry.implementationTagFor(agentName) : null;
        WindowEngine.WatermarkTracker liveTracker = streamingWatermarks.get(agentName);
        WindowEngine.WatermarkGenerator liveGenerator = streamingWatermarkGenerators.get(agentName);
        // When the agent is running, the test uses the same engine instance that handles live
        // events.
        ReasoningEngine engine = running != null
                ? running.engine()
                : createEngine(agentConfig);

        long startNs = System.nanoTime();
        ReasoningResult result;
        try {
            // Only Exception is caught. Errors propagate to the caller.
            result = engine.reason(definition, context);
        } catch (Exception e) {
            // Integer division truncates. For example, 1_999_999 ns reports as 1 ms.
            long durationMs = (System.nanoTime() - startNs) / 1_000_000;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("agentId", agentIdForState);
            // The class name is used when the message is null, so "error" is never null.
            err.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            err.put("durationMs", durationMs);
            return err;
        } finally {
            // The fresh engine is closed as a stop closes a running agent's.
            if (running == null) {
                closeCdcSources(agentName);
                closeStreamEngine(agentIdForState, new RunningAgent(engine, null, agentConfig));
                if (liveCdcSources != null) cdcSourcesByAgent.put(agentName, liveCdcSources);
                if (liveConsumer != null) replicationConsumers.put(agentName, liveConsumer);
                if (liveBackend != null) diagnosticsRegistry.register(agentName, liveBackend, liveBackendTag, liveConsumer);
                if (liveTracker != null) streamingWatermarks.put(agentName, liveTracker);
                else streamingWatermarks.remove(agentName);
                if (liveGenerator != null) streamingWatermarkGenerators.put(agentName, liveGenerator);
                else streamingWatermarkGenerators.remove(agentName);
            }
        }
        long durationMs = (System.nanoTime() - startNs) / 1_000_000;

        // Flatten into plain maps for the response.
        List<Map<String, Object>> actions = new ArrayList<>();
        if (result.getActions() != null) {
            for (AgentAction a : result.getActions()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("type", a.type());
                if (a.target() != null) m.put("target", a.target());
                if (a.parameters() != null) m.put("parameters", a.parameters());
                actions.add(m);
            }
        }
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        if (result.getToolCalls() != null) {
            for (ReasoningResult.ToolCall tc : result.getToolCalls()) {
                toolCalls.add(Map.of("toolName", tc.toolName(), "input", tc.input()));
            }
        }

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("agentId", agentIdForState);
        resp.put("reasoning", result.getReasoning());
        resp.put("actions", actions);
        resp.put("toolCalls", toolCalls);
        resp.put("confidence", result.getConfidence());
        resp.put("durationMs", durationMs);
        // This flag tells the caller whether the result came from the live engine or a fresh one.
        resp.put("usedRunningEngine", running != null);
        return resp;
    }

    /**
     * Per-agent metrics. Reads the agent's input/output topics from the
     * persisted record and asks the event bus for counts within the last 24h
     * plus the latest write timestamp on each.
     */
    public Map<String, Object> getMetrics(String agentId) {
        Map<String, Object> agent = getAgent(agentId);
        // An unknown agent returns null rather than zeroed metrics.
        if (agent == null) return null;
        String inputTopic = String.valueOf(agent.getOrDefault("inputTopic", ""));
        String outputTopic = String.valueOf(agent.getOrDefault("outputTopic", ""));

        long now = System.currentTimeMillis();
        // The window is 86_400_000 ms.
        long windowMs = 24L * 60L * 60L * 1000L;  // 24h
        long since = now - windowMs;

        long eventsIn  = eventBus.countSince(inputTopic, since);
        long eventsOut = eventBus.countSince(outputTopic, since);
        long lastIn    = eventBus.latestTimestamp(inputTopic);
        long lastOut   = eventBus.latestTimestamp(outputTopic);
        // The last activity is whichever topic was written most recently.
        long lastActivity = Math.max(lastIn, lastOut);

        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("agentId", agentId);
        metrics.put("running", runningAgents.containsKey(agentId));
        metrics.put("windowMs", windowMs);
        metrics.put("eventsInWindow", eventsIn);
        metrics.put("eventsOutWindow", eventsOut);
        metrics.put("lastActivityMs", lastActivity);
        metrics.put("inputTopic", inputTopic);
        metrics.put("outputTopic", outputTopic);
        metrics.put("computedAtMs", now);

        // Cognitive feedback — decision-mode tally + per-mode reliability,
        // only included when the snapshot is non-empty.
        Map<String, CognitiveFeedback.ModeStats> fb = cognitiveFeedback.snapshot(agentId);
        if (!fb.isEmpty()) {
            Map<String, Object> fbView = new LinkedHashMap<>();
            for (Map.Entry<String, CognitiveFeedback.ModeStats> e : fb.entrySet()) {
                CognitiveFeedback.ModeStats s = e.getValue();
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("allow", s.allow());
                row.put("reflect", s.reflect());
                row.put("escalate", s.escalate());
                row.put("suppress", s.suppress());
                row.put("total", s.total());
                row.put("reliability", s.reliability());
                fbView.put(e.getKey(), row);
            }
            metrics.put("cognitiveFeedback", fbView);
        }

        return metrics;
    }

    /**
     * Returns a flattened view of the row, or null when no row matches or any SQLException occurs,
     * so callers cannot tell missing from failed. Under an org bypass the lookup ignores org_id.
     */
    public Map<String, Object> getAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE id = ?"
                : "SELECT id, name, config, status, created_at, system FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                // Only the scoped query has a second placeholder; binding it under bypass would be
                // out of range.
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<String, Object> agent = new LinkedHashMap<>();
                    agent.put("id", rs.getString("id"));
                    agent.put("name", rs.getString("name"));

                    // Config is stored as PulseAgentConfig JSON:
                    // {"name":"x","engine":"rule-based","inputTopic":"y","outputTopic":"z","config":{...},...}
                    // Unpack it so the API response has top-level engineType/inputTopic/config fields.
                    String configJson = rs.getString("config");
                    Map<String, Object> recordMap = Map.of();
                    try {
                        recordMap = MAPPER.readValue(configJson,
                                new TypeReference<Map<String, Object>>() {});
                    } catch (Exception ignored) {
                        // Malformed JSON — recordMap stays empty and the raw value is exposed below.
                    }
                    // A non-null value that parses to nothing, such as a non-JSON string or "{}",
                    // is passed through as the raw string. A null column falls to the else branch
                    // and yields an empty map.
                    if (configJson != null && recordMap.isEmpty()) {
                        // Freeform string config — preserve as-is.
                        agent.put("config", configJson);
                    } else {
                        // Re-expose the inner engine-specific config map at the "config" key.
                        agent.put("config", recordMap.get("config") instanceof Map<?, ?> m ? m : Map.of());
                    }
                    agent.put("description", recordMap.getOrDefault("description", ""));
                    // The "engine" key wins over "engineType"; with neither, the agent is reported
                    // as rule-based.
                    agent.put("engineType", recordMap.getOrDefault("engine", recordMap.getOrDefault("engineType", "rule-based")));
                    agent.put("inputTopic", recordMap.getOrDefault("inputTopic", ""));
                    agent.put("outputTopic", recordMap.getOrDefault("outputTopic", ""));

                    // Prefer the actual in-memory status over the stale DB value
                    agent.put("status", runningAgents.containsKey(agentId) ? "running" : rs.getString("status").toLowerCase());
                    agent.put("createdAt", rs.getString("created_at"));
                    // system flag; defaults to false when the column can't be read.
                    try {
                        // A SQLException here, for example when the column is absent, reports the
                        // agent as non-system instead of failing the whole lookup.
                        agent.put("system", rs.getBoolean("system"));
                    } catch (SQLException ignored) {
                        agent.put("system", false);
                    }
                    return agent;
                }
            }
        } catch (SQLException e) {
            log.error("Failed to get agent: {}", agentId, e);
        }
        return null;
    }

    /**
     * Clones an existing agent's config under a new name. Input/output topics are
     * namespaced to the new name so they don't collide with the source's.
     */
    public String clone(String sourceId, String newName) {
        Objects.requireNonNull(sourceId, "sourceId");
        // Validation happens before any lookup; the trimmed name is what is checked for uniqueness
        // and stored.
        if (newName == null || newName.isBlank()) {
            throw new IllegalArgumentException("New agent name is required");
        }
        String trimmed = newName.trim();
        Map<String, Object> source = getAgent(sourceId);
        if (source == null) {
            throw new IllegalArgumentException("Source agent not found: " + sourceId);
        }
        if (getAgentByName(trimmed) != null) {
            throw new IllegalArgumentException("An agent named '" + trimmed + "' already exists");
        }
        // Pull the rebuilt config map + engineType + description from the source row
        Object configObj = source.get("config");
        // getAgent puts either the inner engine map or a raw string at "config". A string source
        // clones with an empty payload, one instance and a zero budget.
        @SuppressWarnings("unchecked")
        Map<String, Object> sourceConfig = configObj instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        String engine = String.valueOf(source.getOrDefault("engineType", "rule-based"));
        String description = String.valueOf(source.getOrDefault("description", ""));

        // Namespace the cloned topics to the new name so they don't collide
        // with the source agent's topics. Runs of non-alphanumeric characters
        // collapse to hyphens.
        String slug = trimmed.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String inputTopic = slug.isEmpty() ? "cloned" : slug;
        String outputTopic = inputTopic + ".output";

        int instances = sourceConfig.get("instances") instanceof Number n ? n.intValue() : 1;
        double monthlyBudget = sourceConfig.get("monthlyBudget") instanceof Number n ? n.doubleValue() : 0.0;

        // Copied so the removals below never touch the map taken from the source agent.
        Map<String, Object> enginePayload = new LinkedHashMap<>(sourceConfig);
        // Strip fields that belong on the envelope, not the engine payload
        enginePayload.remove("name");
        enginePayload.remove("engine");
        enginePayload.remove("engineType");
        enginePayload.remove("inputTopic");
        enginePayload.remove("outputTopic");
        enginePayload.remove("description");
        enginePayload.remove("instances");
        enginePayload.remove("monthlyBudget");

        PulseAgentConfig clone = new PulseAgentConfig(
                trimmed, engine, inputTopic, outputTopic, description,
                instances, monthlyBudget, enginePayload);
        return deploy(clone);
    }

    /**
     * Updates an existing agent's config, restarting it if currently running.
     */
    public void update(String agentId, PulseAgentConfig newConfig) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(newConfig, "newConfig");

        // Runs before anything is loaded or stopped, so a rejected config leaves the agent
        // untouched.
        assertNoSelfLoop(newConfig);

        // Null covers both a missing row and a config that fails to load or parse, and both are
        // reported as not found.
        PulseAgentConfig oldConfig = loadConfig(agentId);
        if (oldConfig == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        // Snapshot the OLD config BEFORE we start mutating state. Used to
        // restore agent.config if persistence fails after stop() has
        // already fired.
        String oldConfigJson;
        try {
            oldConfigJson = MAPPER.writeValueAsString(oldConfig);
        } catch (Exception e) {
            // If we can't serialise the old config we have nothing safe
            // to roll back to. Surface the error before touching state.
            throw new RuntimeException("Failed to snapshot existing agent config: " + agentId, e);
        }

        boolean wasRunning = runningAgents.containsKey(agentId);
        if (wasRunning) {
            // The agent is stopped before the write. Every failure path after this point must go
            // through recoverAgentWithOldConfig or leave the agent stopped.
            stop(agentId);
        }

        // From here on, a failure restores the old config and restarts
        // the agent if it was running when we got the request.
        String configJson;
        String sql;
        boolean persisted = false;
        try {
            configJson = MAPPER.writeValueAsString(newConfig);
            // Unlike the reads in this class, this statement always filters by org_id, including
            // under bypass.
            sql = "UPDATE pulse_agents SET name = ?, config = ? WHERE id = ? AND org_id = ?";
        } catch (Exception e) {
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "newConfig serialisation failed");
            throw new RuntimeException("Failed to serialize agent config", e);
        }
        try (var conn = dataSource.getConnection()) {
            boolean priorAutoCommit = conn.getAutoCommit();
            // An explicit transaction so that a zero-row match can be rolled back. The caller's
            // auto-commit mode is restored in the finally block below.
            conn.setAutoCommit(false);
            try (var ps = conn.prepareStatement(sql)) {
                ps.setString(1, newConfig.name());
                ps.setString(2, configJson);
                ps.setString(3, agentId);
                ps.setString(4, OrgContext.currentOrDefault());
                // Zero rows means the id does not exist for the current org. It surfaces as
                // IllegalArgumentException, which the outer catch rethrows without recovery.
                int updated = ps.executeUpdate();
                if (updated == 0) {
                    conn.rollback();
                    conn.setAutoCommit(priorAutoCommit);
                    throw new IllegalArgumentException("Agent not found: " + agentId);
                }
                conn.commit();
                persisted = true;
            } catch (SQLException | IllegalArgumentException sqlEx) {
                try { conn.rollback(); } catch (SQLException ignored) {}
                throw sqlEx;
            } finally {
                try { conn.setAutoCommit(priorAutoCommit); } catch (SQLException ignored) {}
            }
        } catch (IllegalArgumentException notFound) {
            // Propagate not-found without triggering the recovery path.
            throw notFound;
        } catch (SQLException e) {
            // Persistence failed — restore the old config so the
            // in-memory agent and the DB row stay coherent, then
            // re-start if the agent was running.
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "persistence UPDATE failed: " + e.getMessage());
            throw new RuntimeException("Failed to update agent: " + agentId, e);
        }
        if (!persisted) {
            // Defensive — the inner block should have either committed
            // or thrown. If we get here something silently bypassed the
            // commit/throw paths, so treat it as a failure.
            recoverAgentWithOldConfig(agentId, wasRunning, oldConfigJson, "persistence completed without commit flag");
            throw new IllegalStateException("update() exited without persisting agent " + agentId);
        }

        // Auto-create topics for the new config BEFORE restarting
        autoCreateTopic(newConfig.inputTopic(), newConfig.name());
        autoCreateTopic(newConfig.outputTopic(), newConfig.name());
        for (String target : collectRuleTargets(newConfig)) {
            autoCreateTopic(target, newConfig.name());
        }

        // Capture the new config as a revision.
        recordRevision(agentId, configJson, "update");

        if (wasRunning) {
            // Only agents that were running when the request arrived are restarted; stopped agents
            // stay stopped.
            start(agentId);
        }
        log.info("Agent updated: {} (id: {})", newConfig.name(), agentId);
    }

    /**
     * Best-effort recovery used when update() has already stopped the
     * agent but subsequent persistence work failed. Writes the old
     * config back to the DB row and — if the agent was running
     * before — restarts it.
     *
     * Every step is guarded; a failure here is logged but does not
     * throw so we can propagate the ORIGINAL error up the stack.
     */
    private void recoverAgentWithOldConfig(String agentId, boolean wasRunning,
                                           String oldConfigJson, String reason) {
        log.error("Agent {} update failed ({}). Restoring previous config.", agentId, reason);
        // Only config is written back; update's name change never committed on any path that
        // reaches here.
        String restoreSql = "UPDATE pulse_agents SET config = ? WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(restoreSql)) {
            ps.setString(1, oldConfigJson);
            ps.setString(2, agentId);
            ps.setString(3, OrgContext.currentOrDefault());
            // Zero rows is logged rather than thrown so the caller's original exception is the one
            // that propagates.
            int restored = ps.executeUpdate();
            if (restored == 0) {
                log.error("Recovery for agent {} could not write back old config (no row matched org_id)", agentId);
            }
        } catch (SQLException restoreEx) {
            log.error("Recovery for agent {} could not write back old config: {}",
                    agentId, restoreEx.getMessage(), restoreEx);
        }
        if (wasRunning) {
            try {
                start(agentId);
            } catch (Exception startEx) {
                log.error("Recovery for agent {} could not restart with old config: {}",
                        agentId, startEx.getMessage(), startEx);
            }
        }
    }

    // ─── Revision history ──────────────────

    /** A single agent config revision. */
    public record Revision(int revision, String configJson, String note, long createdAtMs) {}

    /**
     * Self-repair result. Returned by {@link #repairAgent(String)} so
     * callers can see whether a repair applied and from which revision.
     */
    public record RepairResult(boolean repaired, int fromRevision, String reason) {}

    /**
     * Contract for an external verifier that scores an agent's result.
     */
    @FunctionalInterface
    public interface ExternalVerifier {
        /**
         * The boxed Double allows an implementation to return null as well as a score.
         */
        Double score(String agentId, String predictionId, ReasoningResult result, Map<String, Object> input);
    }

    // ── Self-repair ──────────────────
    //
    // Scans the pulse_agent_revisions history newest-first for a config
    // that looks valid and rolls the agent back to it via restoreRevision.

    /**
     * Tries to auto-repair an agent by rolling back to the most recent
     * revision whose config looks valid for the agent's engine type.
     *
     * @return a {@link RepairResult} describing whether the repair
     *         applied and which revision was selected.
     */
    public RepairResult repairAgent(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        // Reuses getAgent, so the same org scoping or bypass applies, and a lookup error is
        // reported as agent_not_found.
        Map<String, Object> existing = getAgent(agentId);
        if (existing == null) {
            return new RepairResult(false, -1, "agent_not_found");
        }
        // getAgent always fills engineType. It is lowercased so it matches the lowercase cases in
        // revisionLooksValid.
        String engineType = String.valueOf(existing.getOrDefault("engineType",
                existing.getOrDefault("engine", "rule-based"))).toLowerCase();
        // Newest-first order means the first valid hit is the most recent valid revision. A failed
        // listing also comes back empty and reports no_revisions.
        List<Revision> revisions = listRevisions(agentId);
        if (revisions.isEmpty()) {
            return new RepairResult(false, -1, "no_revisions");
        }
        Revision pick = null;
        for (Revision r : revisions) {
            if (revisionLooksValid(r.configJson(), engineType)) {
                pick = r;
                break;
            }
        }
        if (pick == null) {
            return new RepairResult(false, -1, "no_valid_revision");
        }
        // Exceptions from the restore, including update failures, propagate out of repairAgent
        // uncaught.
        restoreRevision(agentId, pick.revision());
        // Label the newest revision (written by the restore) as a repair
        // so the audit trail shows it explicitly.
        try {
            boolean bypass = OrgContext.isBypassed();
            // Overwrites the "rollback to N" note that restoreRevision just set on the
            // highest-numbered revision. The bypass variant binds 3 parameters; the scoped one
            // binds 5.
            String relabelSql = bypass
                    ? "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ?)"
                    : "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND org_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ?)";
            try (var conn = dataSource.getConnection(); var ps = conn.prepareStatement(relabelSql)) {
                ps.setString(1, "repair from " + pick.revision());
                ps.setString(2, agentId);
                if (bypass) ps.setString(3, agentId);
                else { String orgId = OrgContext.currentOrDefault(); ps.setString(3, orgId); ps.setString(4, agentId); ps.setString(5, orgId); }
                ps.executeUpdate();
            }
        } catch (SQLException relabelEx) {
            // A failed relabel does not undo the repair; the result still reports repaired.
            log.warn("Repair revision relabel failed for agent {}: {}", agentId, relabelEx.getMessage());
        }
        return new RepairResult(true, pick.revision(), null);
    }

    /** Validates a candidate revision config against the agent's engine. */
    private static boolean revisionLooksValid(String configJson, String engineType) {
        // Null, blank or unparseable JSON never counts as a valid candidate.
        if (configJson == null || configJson.isBlank()) return false;
        try {
            Map<String, Object> root = MAPPER.readValue(configJson, Map.class);
            Object cfgObj = root.get("config");
            // Envelope-shaped JSON is checked through its inner "config" map. Any other shape is
            // checked at the top level.
            Map<String, Object> cfg = cfgObj instanceof Map ? (Map<String, Object>) cfgObj : root;
            // Example for rule-based: {"config":{"rules":[]}} is rejected and
            // {"config":{"rules":[{}]}} passes. An mcp config passes with either a non-blank
            // mcpServerUrl or a non-empty mcpTools list.
            return switch (engineType) {
                case "rule-based", "rule_based", "rules" -> {
                    Object rules = cfg.get("rules");
                    yield rules instanceof List && !((List<?>) rules).isEmpty();
                }
                case "streaming", "stream" -> {
                    Object ops = cfg.get("operators");
                    yield ops instanceof List && !((List<?>) ops).isEmpty();
                }
                case "llm" -> {
                    Object model = cfg.get("model");
                    yield model instanceof String && !((String) model).isBlank();
                }
                case "mcp" -> {
                    Object url = cfg.get("mcpServerUrl");
                    if (url instanceof String && !((String) url).isBlank()) yield true;
                    Object tools = cfg.get("mcpTools");
                    yield tools instanceof List && !((List<?>) tools).isEmpty();
                }
                // Unrecognised engine types need only a non-empty config map.
                default -> !cfg.isEmpty();
            };
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns revisions newest-first. Empty list if none. */
    public List<Revision> listRevisions(String agentId) {
        // SQL errors are logged and yield an empty list, the same as an agent with no history.
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT revision, config, note, created_at FROM pulse_agent_revisions WHERE agent_id = ? ORDER BY revision DESC"
                : "SELECT revision, config, note, created_at FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ? ORDER BY revision DESC";
        List<Revision> out = new ArrayList<>();
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // created_at is read as a long, matching the epoch-millisecond createdAtMs
                    // field.
                    out.add(new Revision(
                            rs.getInt("revision"),
                            rs.getString("config"),
                            rs.getString("note"),
                            rs.getLong("created_at")));
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to list revisions for agent {}: {}", agentId, e.getMessage());
        }
        return out;
    }

    /**
     * Restores an agent to a previous revision. Triggers update() internally
     * so the restore goes through the same path as a normal edit, and the
     * resulting revision is labelled as a rollback.
     */
    public void restoreRevision(String agentId, int revisionNumber) {
        Objects.requireNonNull(agentId, "agentId");
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT config FROM pulse_agent_revisions WHERE agent_id = ? AND revision = ?"
                : "SELECT config FROM pulse_agent_revisions WHERE agent_id = ? AND revision = ? AND org_id = ?";
        String configJson;
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            ps.setInt(2, revisionNumber);
            if (!bypass) {
                ps.setString(3, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // Thrown inside the try, but as an unchecked exception it escapes the
                    // SQLException handler unchanged.
                    throw new IllegalArgumentException("Revision " + revisionNumber + " not found for agent " + agentId);
                }
                configJson = rs.getString("config");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to read revision: " + revisionNumber, e);
        }
        PulseAgentConfig restored;
        try {
            // Parsed before update() is called, so a malformed revision fails without stopping the
            // agent.
            restored = MAPPER.readValue(configJson, PulseAgentConfig.class);
        } catch (Exception e) {
            throw new RuntimeException("Revision " + revisionNumber + " has a malformed config", e);
        }
        // Goes through the full update path: self-loop check, stop, commit, topic creation, a new
        // revision and restart.
        update(agentId, restored);
        // Mark this as a rollback in the audit trail
        boolean labelBypass = OrgContext.isBypassed();
        String orgId = OrgContext.currentOrDefault();
        String labelSql = labelBypass
                ? "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ?)"
                : "UPDATE pulse_agent_revisions SET note = ? WHERE agent_id = ? AND org_id = ? AND revision = (SELECT MAX(revision) FROM pulse_agent_revisions WHERE agent_id = ? AND org_id = ?)";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(labelSql)) {
            ps.setString(1, "rollback to " + revisionNumber);
            ps.setString(2, agentId);
            if (labelBypass) {
                ps.setString(3, agentId);
            } else {
                ps.setString(3, orgId);
                ps.setString(4, agentId);
                ps.setString(5, orgId);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            // Logged at debug level only; a rollback with an unlabelled revision is still a
            // completed restore.
            log.debug("Could not label rollback revision: {}", e.getMessage());
        }
        log.info("Agent {} rolled back to revision {}", agentId, revisionNumber);
    }

    // ─── Internal helpers ───────────────────

    private PulseAgentConfig loadConfig(String agentId) {
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "SELECT config FROM pulse_agents WHERE id = ?"
                : "SELECT config FROM pulse_agents WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) {
                ps.setString(2, OrgContext.currentOrDefault());
            }
            try (var rs = ps.executeQuery()) {
                if (rs.next()) {
                    String configJson = rs.getString("config");
                    // A parse failure is caught below like a SQL failure, so a corrupt row also
                    // returns null.
                    return MAPPER.readValue(configJson, PulseAgentConfig.class);
                }
            }
        } catch (Exception e) {
            log.error("Failed to load agent config for {}", agentId, e);
        }
        return null;
    }

    private void updateStatus(String agentId, String status) {
        // If a lifecycle manager is wired, dispatch via forceTransition.
        AgentLifecycleManager lifecycle = this.lifecycleManager;
        if (lifecycle != null) {
            AgentState target = AgentState.fromWire(status);
            // True means the lifecycle manager handled the change, and no direct write happens.
            if (lifecycle.forceTransition(agentId, target, "updateStatus", "system")) {
                return;
            }
            // Fall through to a direct DB write if the transition was refused.
        }
        boolean bypass = OrgContext.isBypassed();
        String sql = bypass
                ? "UPDATE pulse_agents SET status = ? WHERE id = ?"
                : "UPDATE pulse_agents SET status = ? WHERE id = ? AND org_id = ?";
        try (var conn = dataSource.getConnection();
             var ps = conn.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, agentId);
            if (!bypass) {
                ps.setString(3, OrgContext.currentOrDefault());
            }
            // The number of rows updated is not checked; an unmatched id is silent, and only SQL
            // errors are logged.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed to update agent status for {}", agentId, e);
        }
    }

    /**
     * Builds the reasoning engine for one agent from its engine field, compared
     * case-insensitively. A null or unrecognised engine ends up on the echo engine. A streaming
     * build that throws is caught and also falls back to echo. In the LLM and rule-based branches,
     * a non-numeric temperature, maxTokens or priority throws ClassCastException out of this
     * method.
     */
    private ReasoningEngine createEngine(PulseAgentConfig agentConfig) {
        String engineType = agentConfig.engine();

        if ("llm".equalsIgnoreCase(engineType)) {
            // Defaults come from PulseConfig; per-agent config values override them.
            String provider = config.getLlmProvider();
            String model = config.getLlmModel();
            String apiKey = config.getLlmApiKey();

            Map<String, Object> agentCfg = agentConfig.config();
            if (agentCfg.containsKey("provider")) {
                String ap = String.valueOf(agentCfg.get("provider"));
                // A per-agent provider of "echo" is ignored here, so the PulseConfig default
                // provider stays in force rather than switching the agent to echo.
                if (ap != null && !ap.isBlank() && !"echo".equalsIgnoreCase(ap)) provider = ap;
            }
            if (agentCfg.containsKey("model")) {
                String am = String.valueOf(agentCfg.get("model"));
                if (am != null && !am.isBlank()) model = am;
            }
            if (agentCfg.containsKey("apiKey")) {
                // Unlike provider and model, any present apiKey replaces the default, even a blank
                // one.
                apiKey = String.valueOf(agentCfg.get("apiKey"));
            }

            double temperature = 0.7;
            int maxTokens = 4096;
            if (agentCfg.containsKey("temperature")) {
                // The value must be a Number. An int such as 1 is accepted and becomes 1.0.
                temperature = ((Number) agentCfg.get("temperature")).doubleValue();
            }
            if (agentCfg.containsKey("maxTokens")) {
                maxTokens = ((Number) agentCfg.get("maxTokens")).intValue();
            }

            // ollama gets a 5 minute request timeout; other providers keep 60s.
            Duration timeout = "ollama".equalsIgnoreCase(provider == null ? "" : provider)
                    ? Duration.ofSeconds(300)
                    : Duration.ofSeconds(60);

            // A host-provided factory takes precedence. Falls back to the
            // default client when no factory is registered, it returns null,
            // or it throws.
            LlmClientFactory factory = this.llmClientFactory;
            if (factory != null) {
                try {
                    // The factory runs before the echo check below, so it also sees a blank or
                    // "echo" provider. A non-null client it returns is used even then.
                    LlmClient injected = factory.create(provider, model, apiKey, timeout);
                    if (injected != null) {
                        // A blank or null model is reported to the engine as "mock-model" on this
                        // path only; the default HTTP path passes the model unchanged.
                        return new LlmReasoningEngine(injected,
                                model != null && !model.isBlank() ? model : "mock-model",
                                temperature, maxTokens);
                    }
                } catch (Exception e) {
                    // Only the message is logged. Execution continues to the echo check and the
                    // default HTTP client.
                    log.warn("Custom LlmClientFactory threw — falling back to default engine: {}", e.getMessage());
                }
            }

            // Only hit the network when a real provider has been selected.
            // "echo" / blank uses the echo engine (no API calls).
            if (provider == null || "echo".equalsIgnoreCase(provider) || provider.isBlank()) {
                return createEchoEngine();
            }

            LlmClient client = new HttpLlmClient(provider, apiKey, config.llmBaseUrl(provider), timeout);
            return new LlmReasoningEngine(client, model, temperature, maxTokens);
        }

        if ("streaming".equalsIgnoreCase(engineType) || "stream".equalsIgnoreCase(engineType)) {
            // Build a stream pipeline from the agent config.
            try {
                // A fresh engine per build, so the existing-backend lookup in backendProvider only
                // sees backends registered during this build.
                StreamReasoningEngine streamEngine = new StreamReasoningEngine();

                // Factories for the per-agent state backend and its replication
                // publisher/consumer, loaded once per pipeline build.
                final StateBackendFactory backendFactory = StateBackendFactory.load();
                final StateReplicationPublisherFactory publisherFactory =
                        StateReplicationPublisherFactory.load();
                final StateReplicationConsumerFactory consumerFactory =
                        StateReplicationConsumerFactory.load();
                // The registry, config store and origin id are captured once here. Setter changes
                // after this point do not reach this pipeline. The history store, by contrast, is
                // read each time the lambda runs.
                final StreamingStateBackendRegistry diagnosticsRegistry = stateBackendRegistry;
                final StreamingConfigStore configStore = streamingConfigStore;
                final String originNodeId = replicationOriginNodeId();

                Function<String, StateBackend> backendProvider = agentNm -> {
                    // Returning the registered backend keeps repeat requests for the same agent
                    // name from creating a second backend, publisher and consumer.
                    StateBackend existing = streamEngine.getStateBackend(agentNm);
                    if (existing != null) {
                        return existing;
                    }
                    // Per-agent tuning from the persisted StreamingConfig, if
                    // any — a positive hotBudgetMb overrides the 64 MB default
                    // for this agent only.
                    long hotBudgetBytes = 64L * 1024L * 1024L;
                    if (configStore != null) {
                        // The org is the one current on the thread that first requests the
                        // backend, not necessarily the org at build time.
                        String orgId = OrgContext.currentOrDefault();
                        Optional<StreamingConfig> cfg = configStore.find(orgId, agentNm);
                        if (cfg.isPresent()) {
                            long mb = cfg.get().hotBudgetMb();
                            if (mb > 0) {
                                // For example, hotBudgetMb=256 gives 268,435,456 bytes. A zero,
                                // negative or absent value keeps the 64 MB default of 67,108,864
                                // bytes.
                                hotBudgetBytes = mb * 1024L * 1024L;
                            }
                        }
                    }
                    // Wrap the configured backend with replication so
                    // mutations are published to peers; the consumer spawned
                    // below applies peers' mutations to the local backend.
                    StateBackend localBackend = backendFactory.create(agentNm, hotBudgetBytes);
                    StateReplicationPublisher publisher = publisherFactory.create(agentNm, originNodeId);
                    ReplicatedStateBackend wrapped =
                            new ReplicatedStateBackend(localBackend, publisher, agentNm, originNodeId);
                    // Concurrent writers are resolved via vector clocks.
                    VectorClockState vcState = new VectorClockState(originNodeId);
                    // The same resolver instance goes to the wrapper and the consumer, so local
                    // writes and remote applies consult one vector-clock state.
                    StateConflictResolver conflictResolver = new VectorClockResolver(vcState);
                    wrapped.setConflictResolver(conflictResolver);
                    // History capture wraps the replicated backend when a
                    // history store is configured.
                    StateBackend historyWrapped =
                            stateHistoryStore != null
                                    ? new HistoryCapturingStateBackend(
                                            wrapped, stateHistoryStore,
                                            OrgContext.currentOrDefault(), agentNm)
                                    : wrapped;
                    // Registered before the consumer is built, so the history-wrapped backend is
                    // what later lookups return.
                    streamEngine.registerStateBackend(agentNm, historyWrapped);
                    StateReplicationConsumer consumer =
                            consumerFactory.create(agentNm, originNodeId, localBackend);
                    consumer.setConflictResolver(conflictResolver);
                    // Replay bootstrap history before live consumption starts.
                    long replayed = consumer.replayFromBootstrap();
                    if (replayed > 0) {
                        log.info("Replayed {} replication records for agent {} before live consumption",
                                replayed, agentNm);
                    }
                    consumer.start();
                    ConcurrentHashMap<String, StateReplicationConsumer> consumers = replicationConsumers;
                    // The manager-wide map outlives this engine, so a re-wire of the same agent
                    // replaces and closes the consumer from the earlier build.
                    StateReplicationConsumer prev = consumers.put(agentNm, consumer);
                    if (prev != null) {
                        try { prev.close(); } catch (RuntimeException ignored) { /* best-effort close */ }
                    }
                    // Publish wiring metadata for diagnostics.
                    if (diagnosticsRegistry != null) {
                        // Diagnostics receive the replicated backend, not the history wrapper.
                        diagnosticsRegistry.register(agentNm, wrapped,
                                backendFactory.implementationTag(), consumer);
                    }
                    return historyWrapped;
                };

                StreamAgentLoader loader = new StreamAgentLoader(streamingStateStore, backendProvider);
                // Events rejected as late are published to the topic the
                // loader supplies, keyed by event key (or id when no key).
                loader.withLateEventSink((lateEventTopic, lateEvent, reason) -> {
                    byte[] raw = lateEvent.payloadDirect();
                    // A null or empty payload is published as "{}".
                    String payload = raw == null || raw.length == 0
                            ? "{}" : new String(raw, StandardCharsets.UTF_8);
                    String key = lateEvent.getKey() != null ? lateEvent.getKey() : lateEvent.getId();
                    eventBus.publish(lateEventTopic, key, payload);
                });
                // Wire the LLM invoker for stream operators, if one is available.
                AsyncIOOperator.LlmInvoker streamLlm = buildStreamingLlmInvoker(agentConfig);
                if (streamLlm != null) {
                    loader.withLlmInvoker(streamLlm);
                }
                // Wire the MCP invoker so stream pipelines can dispatch tool calls.
                AsyncIOOperator.McpInvoker streamMcp = buildStreamingMcpInvoker(agentConfig);
                if (streamMcp != null) {
                    loader.withMcpInvoker(streamMcp);
                    // The shared idempotency guard and the dead-letter sink are wired only when an
                    // MCP invoker exists.
                    loader.withIdempotencyGuard(publishIdempotencyGuard());
                    // Failed records go to the dead-letter store, scoped to the
                    // org current at build time and the agent's input topic.
                    String dlqOrg = OrgContext.currentOrDefault();
                    String dlqTopic = agentConfig.inputTopic();
                    JdbcDeadLetterStore dlqStore = deadLetterStore();
                    loader.withDeadLetterSink(record -> dlqStore.save(dlqOrg, dlqTopic, record));
                }
                // Wire the ML inference invoker.
                AsyncIOOperator.MlPredictor streamMl = buildStreamingMlPredictor(agentConfig);
                if (streamMl != null) {
                    loader.withMlPredictor(streamMl);
                }
                // Wire the ML training invoker.
                AsyncIOOperator.MlTrainer streamMlTrain = buildStreamingMlTrainer(agentConfig);
                if (streamMlTrain != null) {
                    loader.withMlTrainer(streamMlTrain);
                }
                // Wire the WASM runner.
                AsyncIOOperator.WasmRunner streamWasm = buildStreamingWasmRunner(agentConfig);
                if (streamWasm != null) {
                    loader.withWasmRunner(streamWasm);
                }
                // Close CDC sources from a prior wire of the same agent, then
                // open and register the configured ones.
                closeCdcSources(agentConfig.name());
                List<CdcStreamSource> openedCdc = CdcSourceWiring.register(
                        dataPlaneTransport, loader::registerCdcSource,
                        agentConfig.name(), agentConfig.config());
                if (!openedCdc.isEmpty()) {
                    cdcSourcesByAgent.put(agentConfig.name(), openedCdc);
                }
                StreamAgentLoader.StreamPipelineConfig streamCfg =
                        loader.loadStreamConfig(agentConfig.config());
                StreamOperators.StreamPipeline pipeline =
                        loader.buildPipeline(streamCfg, agentConfig.name());
                streamEngine.registerPipeline(agentConfig.name(), pipeline,
                        agentConfig.outputTopic(), agentConfig.inputTopic());

                // Wire event-time path by default. Opt-out via config.eventTime=false.
                Object eventTimeFlag = agentConfig.config().get("eventTime");
                // Only an explicit Boolean false disables event time. An absent key, or a string
                // such as "false", leaves it on.
                boolean useEventTime = !(eventTimeFlag instanceof Boolean b) || b;
                if (useEventTime) {
                    // One tracker is shared by all window operators of this agent.
                    WindowEngine.WatermarkTracker tracker = new WindowEngine.WatermarkTracker();
                    for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                        if (op instanceof StreamOperators.WindowOperator wo) {
                            wo.engine().enableEventTime(tracker);
                        }
                    }
                    streamingWatermarks.put(agentConfig.name(), tracker);
                    // Watermark generator with the configured out-of-orderness
                    // bound (config.maxOutOfOrdernessMs, default 0, never negative).
                    long oooMs = agentConfig.config().get("maxOutOfOrdernessMs") instanceof Number n
                            ? Math.max(0, n.longValue()) : 0L;
                    // The generator is created only when event time is on, so agents with
                    // eventTime=false have neither a tracker nor a generator.
                    streamingWatermarkGenerators.put(agentConfig.name(),
                            new WindowEngine.BoundedOutOfOrdernessGenerator(
                                    Duration.ofMillis(oooMs), agentConfig.name()));
                }

                // When a window fires, publish the aggregated result to the
                // agent's declared output topic.
                String agentName = agentConfig.name();
                String outputTopic = agentConfig.outputTopic();
                String agentKeyForLog = "agent:" + agentName;
                for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                    if (op instanceof StreamOperators.WindowOperator wo) {
                        // Installed on every window operator whether or not event time is enabled.
                        wo.engine().setTimerCallback(result -> {
                            try {
                                Map<String, Object> payload = new LinkedHashMap<>();
                                payload.put("windowStart", result.windowStart());
                                payload.put("windowEnd", result.windowEnd());
                                payload.put("key", result.key());
                                payload.put("eventCount", result.eventCount());
                                if (result.aggregatedState() != null) {
                                    // Aggregated keys are added after the fixed fields, so a key
                                    // named windowStart, windowEnd, key or eventCount overwrites
                                    // them.
                                    payload.putAll(result.aggregatedState());
                                }
                                String payloadJson = MAPPER.writeValueAsString(payload);
                                Map<String, Object> data = new LinkedHashMap<>();
                                data.put("event_id", UUID.randomUUID().toString());
                                data.put("event_type", "window_result");
                                data.put("event_key", result.key());
                                // The window end stands in as the event timestamp of the result.
                                data.put("timestamp", result.windowEnd());
                                data.put("payload", payloadJson);
                                data.put("headers", Map.of());
                                Map<String, Object> emit = new LinkedHashMap<>();
                                // Payload keys are copied first. The fixed keys set afterwards
                                // (event_type, data, agentName and so on) win on any clash.
                                emit.putAll(payload);
                                emit.put("event_type", "window_result");
                                emit.put("data", data);
                                emit.put("agentName", agentName);
                                emit.put("reasoning", "");
                                emit.put("confidence", 1.0);
                                emit.put("source_topic", agentConfig.inputTopic());
                                emit.put("reason", "Stream pipeline output (timer-fired)");
                                String emitJson = MAPPER.writeValueAsString(emit);
                                // A false return means the publish was refused as a self-loop. The
                                // result is dropped and only logged at debug.
                                if (!publishIfNotSelfLoop(outputTopic, agentKeyForLog, emitJson, agentConfig, null)) {
                                    log.debug("Timer-fired window for agent '{}' would self-loop on topic '{}' — dropped.",
                                            agentName, outputTopic);
                                }
                            } catch (Exception e) {
                                log.warn("Failed to publish timer-fired window result for agent '{}': {}",
                                        agentName, e.getMessage(), e);
                            }
                        });
                    }
                }
                // Process operators in the PROCESSING-time domain publish
                // their timer-fired events to the agent's output topic the
                // same way.
                for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
                    // Only processing-time process operators get a callback here. Event-time
                    // process operators are left without one.
                    if (op instanceof StreamOperators.ProcessOperator po
                            && po.domain() == StreamOperators.ProcessOperator.TimerDomain.PROCESSING) {
                        po.setTimerCallback(fired -> {
                            try {
                                Map<String, Object> payload;
                                // A non-empty payload must parse as a JSON object. A parse failure
                                // is caught below and the fired event is dropped with a warning.
                                if (fired.payloadLength() > 0) {
                                    payload = MAPPER.readValue(
                                            new String(fired.payloadDirect(), StandardCharsets.UTF_8),
                                            Map.class);
                                } else {
                                    payload = new LinkedHashMap<>();
                                }
                                Map<String, Object> data = new LinkedHashMap<>();
                                data.put("event_id", UUID.randomUUID().toString());
                                data.put("event_type", fired.getType());
                                data.put("event_key", fired.getKey());
                                data.put("timestamp", fired.getTimestampEpochMillis());
                                // The payload is re-serialised, so the embedded string is the
                                // parsed map, not the original bytes.
                                data.put("payload", MAPPER.writeValueAsString(payload));
                                data.put("headers", Map.of());
                                Map<String, Object> emit = new LinkedHashMap<>();
                                emit.putAll(payload);
                                emit.put("event_type", fired.getType());
                                emit.put("data", data);
                                emit.put("agentName", agentName);
                                emit.put("reasoning", "");
                                emit.put("confidence", 1.0);
                                emit.put("source_topic", agentConfig.inputTopic());
                                emit.put("reason", "Stream pipeline output (process-timer fired)");
                                String emitJson = MAPPER.writeValueAsString(emit);
                                if (!publishIfNotSelfLoop(outputTopic, agentKeyForLog, emitJson, agentConfig, null)) {
                                    log.debug("process-timer fire for agent '{}' would self-loop on topic '{}' — dropped.",
                                            agentName, outputTopic);
                                }
                            } catch (Exception e) {
                                log.warn("Failed to publish process-timer result for agent '{}': {}",
                                        agentName, e.getMessage(), e);
                            }
                        });
                    }
                }
                log.info("Wired streaming reasoning engine for agent '{}': {} operator(s), {} pattern(s), eventTime={}",
                        agentConfig.name(),
                        streamCfg.operators().size(),
                        streamCfg.patterns().size(),
                        useEventTime);
                return streamEngine;
            } catch (Exception e) {
                log.warn("Failed to build stream pipeline for agent '{}' (operators={}, patterns={}): {} — falling back to echo",
                        agentConfig.name(),
                        agentConfig.config().get("operators"),
                        agentConfig.config().get("patterns"),
                        e.getMessage());
                return createEchoEngine();
            }
        }

        if ("rule-based".equalsIgnoreCase(engineType)) {
            RuleBasedReasoningEngine ruleEngine = new RuleBasedReasoningEngine();
            ruleEngine.setDefaultTarget(agentConfig.name(), agentConfig.outputTopic());

            // Load rules from agent config's "rules" list
            Map<String, Object> agentCfg = agentConfig.config();
            Object rulesObj = agentCfg.get("rules");
            if (rulesObj instanceof List<?> rulesList) {
                for (Object ruleObj : rulesList) {
                    if (ruleObj instanceof Map<?, ?> rawMap) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> ruleMap = (Map<String, Object>) rawMap;
                        // A rule with no condition gets the condition string "true".
                        String condition = String.valueOf(ruleMap.getOrDefault("condition", "true"));
                        int priority = ruleMap.containsKey("priority")
                                ? ((Number) ruleMap.get("priority")).intValue() : 0;
                        // The label is passed only for multi-action rules. Single-action rules
                        // ignore it.
                        String label = ruleMap.containsKey("label") ? String.valueOf(ruleMap.get("label")) : null;

                        // If the rule has a multi-action "actions" list, use it
                        if (ruleMap.containsKey("actions") && ruleMap.get("actions") instanceof List<?> actionsList) {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> actions = (List<Map<String, Object>>) actionsList;
                            // Rule-level `target` acts as default for actions without
                            // a non-blank target of their own.
                            Object ruleTarget = ruleMap.get("target");
                            // The rule target is trimmed before use. An action's own non-blank
                            // target is kept exactly as written.
                            if (ruleTarget instanceof String rt && !rt.isBlank()) {
                                List<Map<String, Object>> merged = new ArrayList<>(actions.size());
                                for (Map<String, Object> actionEntry : actions) {
                                    if (actionEntry.containsKey("target")
                                            && actionEntry.get("target") instanceof String s
                                            && !s.isBlank()) {
                                        merged.add(actionEntry);
                                    } else {
                                        // Actions are copied before the target is added, so the
                                        // agent's config map is left unchanged.
                                        Map<String, Object> copy = new LinkedHashMap<>(actionEntry);
                                        copy.put("target", rt.trim());
                                        merged.add(copy);
                                    }
                                }
                                actions = merged;
                            }
                            ruleEngine.addMultiActionRule(agentConfig.name(), condition, actions, label, priority);
                        } else {
                            // Single-action rule
                            String action = String.valueOf(ruleMap.getOrDefault("action", "emit"));
                            // When absent, the target defaults to the agent's output topic.
                            String target = String.valueOf(ruleMap.getOrDefault("target", agentConfig.outputTopic()));
                            ruleEngine.addJsonRule(agentConfig.name(), condition, action, target, priority);
                        }
                    }
                }
            }

            // Store stopOnFirstMatch config
            if (Boolean.TRUE.equals(agentCfg.get("stopOnFirstMatch"))) {
                ruleEngine.setStopOnFirstMatch(agentConfig.name(), true);
            }

            return ruleEngine;
        }

        if ("mcp".equalsIgnoreCase(engineType)) {
            // An MCP agent is only wired when it names a tool, a ToolGateway
            // is set and (if an embedded server is known) the tool is
            // installed; otherwise it falls back to echo with a warning.
            Map<String, Object> agentCfg = agentConfig.config();
            // config.mcpTool wins. Otherwise the first element of config.mcpTools is used.
            String mcpToolName = firstNonBlank(
                    agentCfg.get("mcpTool"),
                    firstElement(agentCfg.get("mcpTools")));

            if (mcpToolName == null) {
                log.warn("Agent '{}' is mcp-engine but has no mcpTool configured — "
                                + "falling back to echo until the operator sets config.mcpTool "
                                + "or config.mcpTools to a tool installed on the MCP server.",
                        agentConfig.name());
                return createEchoEngine();
            }
            if (toolGateway == null) {
                log.warn("Agent '{}' is mcp-engine but no ToolGateway is wired on this "
                                + "PulseAgentManager (call setToolGateway() from the application bootstrap) — falling back to echo.",
                        agentConfig.name());
                return createEchoEngine();
            }
            // With no embedded server set, the install check is skipped and any named tool is
            // accepted.
            if (mcpServer != null && !mcpServer.hasTool(mcpToolName)) {
                log.warn("Agent '{}' references mcp tool '{}' which is not installed "
                                + "on the embedded MCP server — falling back to echo. "
                                + "Install the providing plugin or fix the agent's config.mcpTool value.",
                        agentConfig.name(), mcpToolName);
                return createEchoEngine();
            }

            // Defaults to 30 seconds. Fractional values are truncated, so 2.9 becomes 2.
            Duration mcpTimeout = Duration.ofSeconds(
                    agentCfg.get("mcpTimeoutSeconds") instanceof Number n ? n.intValue() : 30);
            log.info("Wiring MCP reasoning engine for agent '{}' on tool '{}' (timeout={}s)",
                    agentConfig.name(), mcpToolName, mcpTimeout.toSeconds());
            return new McpReasoningEngine(toolGateway, mcpToolName, agentConfig.name(), mcpTimeout);
        }

        // Lower-cased with Locale.ROOT so the set lookup does not depend on the default locale.
        if (engineType != null
                && KNOWN_CONNECTOR_SUBTYPES.contains(engineType.toLowerCase(Locale.ROOT))) {
            // A connector subType in the engine slot is treated as rule-based
            // rather than falling through to echo.
            log.warn("Agent '{}' carries connector subType '{}' as its engine — "
                            + "treating as rule-based to avoid Echo: fall-through. "
                            + "The reverse-reconciler should normally have rewritten this; "
                            + "the agent's persisted config may need a manual repair.",
                    agentConfig.name(), engineType);
            RuleBasedReasoningEngine ruleEngine = new RuleBasedReasoningEngine();
            // A connector subtype gets a rule-based engine with no rules, only the default target.
            ruleEngine.setDefaultTarget(agentConfig.name(), agentConfig.outputTopic());
            return ruleEngine;
        }

        // A null engine reaches here, since equalsIgnoreCase(null) is false for every branch
        // above.
        log.info("Using echo engine for agent type: {}", engineType);
        return createEchoEngine();
    }

    /** Connector subtypes the manager recognises. */
    private static final Set<String> KNOWN_CONNECTOR_SUBTYPES = Set.of("telegram", "slack", "email",
            "dashboard", "webhook", "file", "local-folder", "http-push", "http", "kafka", "kafka-sink", "postgres",
            "postgres-insert", "postgres-sink", "mongodb", "elasticsearch", "redis", "s3", "s3-writer", "mqtt",
            "streamflow", "native", "streamflow-source", "kafka-source", "kafka-consumer", "webhook-source",
            "http-source", "http-poll", "file-source", "manual", "postgres-source", "postgres-poll", "postgres-cdc",
            "mongodb-source", "redis-source", "imap", "email-ingest", "s3-source", "s3-reader", "mqtt-source",
            "mqtt-stream");
    private volatile ExternalVerifier externalVerifier;


    // ── Helper ────────────────────────────────────────────────────────────

    private static String firstNonBlank(Object... values) {
        for (Object v : values) {
            if (v == null) continue;
            // Values are stringified and trimmed. The literal "null" in any case counts as absent,
            // so a null already passed through String.valueOf is skipped.
            String s = String.valueOf(v).trim();
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
        }
        return null;
    }

    private static String firstElement(Object listLike) {
        // Only a non-empty List yields a value. Other types, arrays included, return null.
        if (listLike instanceof List<?> list && !list.isEmpty()) {
            Object first = list.get(0);
            return first == null ? null : String.valueOf(first);
        }
        return null;
    }

    // ── Engine wiring ────────────────────────────────────────────────────

    private ReasoningEngine createEchoEngine() {
        // Deterministic offline engine: returns input as "reasoning"
        return (definition, context) -> {
            // Without user_message, the whole context's toString is echoed. String.valueOf prints
            // "null" for a null message.
            String message = context.containsKey("user_message")
                    ? String.valueOf(context.get("user_message")) : context.toString();
            String reasoning = "Echo: " + message;
            return new ReasoningResult(reasoning, List.of(), List.of(), 1.0);
        };
    }

    // ── LLM invocation inside emit() chain ─────────────────────────────

    /**
     * Build a streaming-time LLM invoker only when the agent's
     * {@code operators:} list declares an LLM operator
     * ({@code mapLLM}, {@code map_llm} or {@code extract}).
     *
     * <p>The agent's provider/model/apiKey win when present; otherwise the
     * manager-level config is used. Returns null when no such operator is
     * declared or no client can be resolved.
     */
    private AsyncIOOperator.LlmInvoker buildStreamingLlmInvoker(PulseAgentConfig agentConfig) {
        if (!declaresLlmOperator(agentConfig)) return null;
        Map<String, Object> agentCfg = agentConfig.config();
        String provider = config.getLlmProvider();
        String model = config.getLlmModel();
        String apiKey = config.getLlmApiKey();
        if (agentCfg.containsKey("provider")) {
            String ap = String.valueOf(agentCfg.get("provider"));
            // A blank or "echo" agent provider does not override; the manager-level provider
            // stays.
            if (!ap.isBlank() && !"echo".equalsIgnoreCase(ap)) provider = ap;
        }
        if (agentCfg.containsKey("model")) {
            String am = String.valueOf(agentCfg.get("model"));
            if (!am.isBlank()) model = am;
        }
        // apiKey is taken whenever the key is present, even if blank, unlike provider and model.
        if (agentCfg.containsKey("apiKey")) apiKey = String.valueOf(agentCfg.get("apiKey"));
        // Ollama can be slow; give it 5 min. Other providers get 60 s.
        Duration timeout = "ollama".equalsIgnoreCase(provider == null ? "" : provider)
                ? Duration.ofSeconds(300)
                : Duration.ofSeconds(60);

        // A client from a custom llmClientFactory, if any, replaces the
        // HttpLlmClient path.
        LlmClient client = null;
        // The volatile field is read once, so the null check and the call use the same factory.
        LlmClientFactory factory = llmClientFactory;
        if (factory != null) {
            try {
                client = factory.create(provider, model, apiKey, timeout);
            } catch (Exception e) {
                log.warn("B-109: custom LlmClientFactory threw for streaming agent {} — {}",
                        agentConfig.name(), e.getMessage());
            }
        }
        if (client == null) {
            // Without a factory client, a blank or echo provider means no streaming LLM. A factory
            // client is still used even when the provider is echo.
            if (provider == null || provider.isBlank() || "echo".equalsIgnoreCase(provider)) return null;
            client = new HttpLlmClient(provider, apiKey, config.llmBaseUrl(provider), timeout);
        }
        LlmClient resolvedClient = client;
        // Model precedence: the request's model, then the agent or manager model, then
        // "mock-model".
        String defaultModel = (model != null && !model.isBlank()) ? model : "mock-model";
        return req -> {
            // Only the prompt is sent, as a single user message; no system prompt is included.
            // Temperature defaults to 0.7 and maxTokens to 1024 when unset.
            LlmClient.LlmRequest request = new LlmClient.LlmRequest(
                    req.model() != null && !req.model().isBlank() ? req.model() : defaultModel,
                    List.of(new LlmClient.LlmRequest.Message("user", req.prompt())),
                    List.of(),
                    req.temperature() != null ? req.temperature().doubleValue() : 0.7,
                    req.maxTokens() != null ? req.maxTokens().intValue() : 1024);
            LlmClient.LlmResponse response = resolvedClient.chatCompletion(request);
            // A null response or content becomes "", so the operator always receives a string.
            return response != null && response.content() != null ? response.content() : "";
        };
    }

    private static boolean declaresLlmOperator(PulseAgentConfig agentConfig) {
        return declaresOperator(agentConfig, "mapllm", "map_llm", "extract");
    }

    /**
     * Lazily build (or return) the {@link IdempotencyGuard} backed by the
     * DataSource.
     */
    private IdempotencyGuard publishIdempotencyGuard() {
        // Double-checked locking. The field is volatile, so a thread that sees a non-null guard
        // sees it fully built. The local copy keeps the fast path to one volatile read, and at
        // most one guard is built per manager.
        IdempotencyGuard g = publishIdempotencyGuard;
        if (g == null) {
            synchronized (this) {
                g = publishIdempotencyGuard;
                if (g == null) {
                    g = new JdbcIdempotencyGuard(dataSource);
                    publishIdempotencyGuard = g;
                }
            }
        }
        return g;
    }

    /**
     * Package-private accessor that lazily builds (or returns) the dead-letter
     * store backed by the DataSource.
     */
    JdbcDeadLetterStore deadLetterStore() {
        // This uses the same lazy pattern as publishIdempotencyGuard, locking on the same monitor.
        JdbcDeadLetterStore s = deadLetterStore;
        if (s == null) {
            synchronized (this) {
                s = deadLetterStore;
                if (s == null) {
                    s = new JdbcDeadLetterStore(dataSource);
                    deadLetterStore = s;
                }
            }
        }
        return s;
    }

    /**
     * Build an {@link AsyncIOOperator.McpInvoker} only when the agent's
     * {@code operators:[]} declares {@code mcpCall(...)} or {@code publish}.
     * The returned invoker delegates to the org-scoped MCP runtime under the
     * current org. Returns null when no such operator is declared or no
     * runtime is set.
     */
    private AsyncIOOperator.McpInvoker buildStreamingMcpInvoker(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mcpcall", "mcp_call", "publish")) return null;
        OrgScopedMcpRuntime runtime = orgScopedMcpRuntime;
        if (runtime == null) return null;
        // The org is read once, when the invoker is built, and captured. Every call then uses that
        // org, even on another thread. The runtime is captured too, so later changes to the field
        // don't reach invokers already built.
        String orgId = OrgContext.currentOrDefault();
        return (tool, args) -> {
            McpTool.ToolResult r = runtime.executeTool(orgId, tool, args);
            return new AsyncIOOperator.McpInvoker.McpResult(r.success(), r.output(), r.error());
        };
    }

    /** ml_predict(model) — scores the event payload features against the org's ONNX model. */
    private AsyncIOOperator.MlPredictor buildStreamingMlPredictor(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mlpredict", "ml_predict")) return null;
        OnnxMlPredictor predictor = mlPredictor;
        if (predictor == null) return null;
        // The org is captured at build time, as for the MCP invoker.
        String orgId = OrgContext.currentOrDefault();
        return (model, features) -> predictor.predict(orgId, model, features);
    }

    /**
     * Build an {@link AsyncIOOperator.MlTrainer} only when the agent's
     * {@code operators:[]} declares {@code mlTrain(...)}. Closes over a fresh
     * {@link ViralityRetrainer} bound to the predictor's store, so retrained
     * models land in the same registry the {@code ml_predict} operator uses.
     * Returns null when the operator is absent or no predictor is set.
     *
     * <p>Each row of {@code X} is paired with the matching label in {@code y}.
     */
    private AsyncIOOperator.MlTrainer buildStreamingMlTrainer(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "mltrain", "ml_train")) return null;
        OnnxMlPredictor predictor = mlPredictor;
        if (predictor == null) return null;
        String orgId = OrgContext.currentOrDefault();
        // Each built trainer gets its own retrainer, sharing the predictor's store.
        ViralityRetrainer retrainer = new ViralityRetrainer(predictor.store());
        return (model, featureNames, outputTensorName, X, y) -> {
            // X and y are paired by index. y needs at least X.length entries or this throws
            // ArrayIndexOutOfBoundsException; extra labels are ignored. An empty X passes zero
            // rows to retrain.
            List<ViralityRetrainer.TrainingRow> rows = new ArrayList<>(X.length);
            for (int i = 0; i < X.length; i++) {
                rows.add(new ViralityRetrainer.TrainingRow(X[i], y[i]));
            }
            retrainer.retrain(orgId, model, featureNames, outputTensorName, rows);
        };
    }

    /** wasm(module) — runs the WASM module against the event payload. */
    private AsyncIOOperator.WasmRunner buildStreamingWasmRunner(PulseAgentConfig agentConfig) {
        if (!declaresOperator(agentConfig, "wasm")) return null;
        ChicoryWasmRunner runner = wasmRunner;
        if (runner == null) return null;
        // The org is captured at build time, as for the MCP invoker.
        String orgId = OrgContext.currentOrDefault();
        return (module, payload) -> runner.process(orgId, module, payload);
    }

    private static boolean declaresOperator(PulseAgentConfig agentConfig, String... types) {
        Object opsObj = agentConfig.config().get("operators");
        if (!(opsObj instanceof List<?> ops)) return false;
        for (Object o : ops) {
            if (!(o instanceof Map<?, ?> opMap)) continue;
            Object t = opMap.get("type");
            if (t instanceof String s) {
                // Types are matched after trimming and lower-casing with Locale.ROOT, so callers
                // must pass lower-case names. "mapLLM" and " MapLlm " both match "mapllm". Entries
                // that are not maps, or have no string type, are ignored. A missing or non-list
                // operators value gives false.
                String lower = s.trim().toLowerCase(Locale.ROOT);
                for (String want : types) {
                    if (lower.equals(want)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Pull the agent's system prompt out of its merged config. The keys are
     * checked in priority order:
     *
     * <ol>
     *   <li>{@code systemPrompt}</li>
     *   <li>{@code instructions}</li>
     *   <li>{@code llmInstructions}</li>
     * </ol>
     *
     * <p>Returns null if none of them holds a non-blank string.
     */
    static String resolveSystemPrompt(Map<String, Object> agentCfg) {
        if (agentCfg == null) return null;
        // The first non-blank string wins. Non-string values, such as a list, are skipped rather
        // than converted.
        for (String key : new String[] { "systemPrompt", "instructions", "llmInstructions" }) {
            Object v = agentCfg.get(key);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    private AgentDefinition buildAgentDefinition(PulseAgentConfig agentConfig) {
        AgentDefinition def = new AgentDefinition();
        def.setName(agentConfig.name());
        def.setDescription(agentConfig.description());
        def.setActions(List.of("emit_event"));
        Map<String, Object> agentCfg = agentConfig.config();
        // Prepend the cognitive-profile preamble, if any, to the resolved prompt.
        String prompt = resolveSystemPrompt(agentCfg);
        String cognitivePreamble = CognitiveProfile.from(agentCfg).composeSystemPromptPreamble();
        if (!cognitivePreamble.isBlank()) {
            String base = prompt == null ? "" : prompt;
            // With both present, the prompt is the preamble, then "\n---\n# TASK\n", then the task
            // prompt. A blank prompt leaves only the preamble.
            def.setSystemPrompt(base.isBlank()
                    ? cognitivePreamble
                    : cognitivePreamble + "\n---\n# TASK\n" + base);
        } else if (prompt != null) {
            def.setSystemPrompt(prompt);
        }
        // Copy the declared tool names onto the definition.
        if (agentCfg.containsKey("tools") && agentCfg.get("tools") instanceof List<?> toolsList) {
            List<String> tools = new ArrayList<>();
            // Each entry is stringified, so a null element becomes "null".
            for (Object t : toolsList) tools.add(String.valueOf(t));
            def.setTools(tools);
        }
        return def;
    }

    private String buildEmitPayload(StreamEvent upstream, PulseAgentConfig agentConfig,
                                    String agentId, String reasoning, double confidence,
                                    Map<String, Object> actionParams, String reason) {
        // Build the emit payload:
        //   1. Parse the upstream body. If it is a JSON object, seed the output
        //      with its fields as the baseline (modulated by pass_through rules).
        //   2. Resolve `${field}` interpolation in the action params against the
        //      parsed upstream root.
        //   3. Stamp the engine fields (agentName / reasoning / confidence /
        //      source_*), then the action and reason.
        //   4. Hoist the resolved action fields onto the top level.
        Map<String, Object> emit = new LinkedHashMap<>();
        // This is never null. A non-object or unparsable body yields an empty map, which turns off
        // pass-through below and leaves every placeholder unresolved.
        Map<String, Object> parsedUpstream = parseUpstreamRoot(upstream, agentConfig);

        List<String> whitelist = readPassThroughFields(agentConfig);
        // "*" acts as a wildcard only when it is the sole entry. In a longer list it is looked up
        // as an ordinary field name.
        boolean wildcard = whitelist.size() == 1 && "*".equals(whitelist.get(0));
        // A rule-based agent with no pass_through list copies the whole upstream object.
        // String.valueOf turns a null engine into "null", which never matches.
        boolean ruleDefault = whitelist.isEmpty()
                && "rule-based".equalsIgnoreCase(String.valueOf(agentConfig.engine()));
        if ((!whitelist.isEmpty() || ruleDefault) && !parsedUpstream.isEmpty()) {
            if (wildcard || ruleDefault) {
                for (Map.Entry<String, Object> entry : parsedUpstream.entrySet()) {
                    // Wildcard and rule-based copies skip keys that isEnvelopeKey accepts. An
                    // explicit whitelist copies its named keys regardless.
                    if (isEnvelopeKey(entry.getKey())) continue;
                    emit.put(entry.getKey(), entry.getValue());
                }
            } else {
                for (String k : whitelist) {
                    if (parsedUpstream.containsKey(k)) {
                        emit.put(k, parsedUpstream.get(k));
                    }
                }
            }
        }

        // Interpolate ${field} references against the parsed upstream root
        // before the params land on the emit payload.
        Map<String, Object> resolvedActionParams = actionParams == null
                ? null
                : interpolatePlaceholdersOnMap(actionParams, parsedUpstream);

        // Engine fields are written after pass-through, so an upstream field of the same name,
        // such as "confidence", is overwritten.
        emit.put("agentId", agentId);
        emit.put("agentName", agentConfig.name());
        emit.put("reasoning", reasoning);
        emit.put("confidence", confidence);
        emit.put("source_event_id", upstream.getId());
        emit.put("source_topic", upstream.getTopic());
        // Surface the upstream key, only when the upstream event actually had one.
        String srcKey = extractUpstreamSourceKey(upstream);
        // Empty keys are skipped as well, so receivers see either a non-empty source_key or none
        // at all.
        if (srcKey != null && !srcKey.isEmpty()) {
            emit.put("source_key", srcKey);
        }
        if (resolvedActionParams != null) emit.put("action", resolvedActionParams);
        if (reason != null) emit.put("reason", reason);
        // Project the resolved action fields onto the top-level payload as
        // well, so receivers can read them without reaching into "action".
        // They are written last, so they win on key collisions.
        if (resolvedActionParams != null) {
            for (Map.Entry<String, Object> entry : resolvedActionParams.entrySet()) {
                if (entry.getKey() == null) continue;
                emit.put(entry.getKey(), entry.getValue());
            }
        }

        try {
            return MAPPER.writeValueAsString(emit);
        } catch (Exception e) {
            log.warn("Agent {} failed to serialise emit payload — falling back to minimal envelope",
                    agentConfig.name(), e);
            try {
                // The fallback holds only agentId, agentName, reasoning and error. The upstream,
                // action and reason values are left out.
                Map<String, Object> fallback = new LinkedHashMap<>();
                fallback.put("agentId", agentId);
                fallback.put("agentName", agentConfig.name());
                // A null reasoning becomes "", so the fallback always carries a reasoning field.
                fallback.put("reasoning", reasoning == null ? "" : reasoning);
                fallback.put("error", "emit-serialisation-failed");
                return MAPPER.writeValueAsString(fallback);
            } catch (Exception inner) {
                // Hard fallback if even the minimal envelope can't serialise.
                return "{\"agentId\":\"" + escapeJsonString(agentId)
                        + "\",\"agentName\":\"" + escapeJsonString(agentConfig.name())
                        + "\",\"error\":\"emit-serialisation-failed\"}";
            }
        }
    }

    /**
     * Parse the upstream body as a JSON object, or return an empty map when
     * it is empty or not a JSON object.
     *
     * <p>Bodies that don't start with '{' and end with '}' after trimming are
     * skipped without invoking Jackson.
     */
    private Map<String, Object> parseUpstreamRoot(StreamEvent upstream, PulseAgentConfig agentConfig) {
        try {
            byte[] raw = upstream.getPayload();
            if (raw == null || raw.length == 0) return Map.of();
            // The body is decoded as UTF-8 and trimmed. The brace check sends arrays, scalars and
            // plain text to the empty result without calling Jackson or logging.
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            if (!s.startsWith("{") || !s.endsWith("}")) return Map.of();
            // A body with matching outer braces but invalid JSON still throws here and is handled
            // by the catch below.
            return MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.debug("Agent {} upstream payload not JSON, skipping pass-through/interpolation: {}",
                    agentConfig.name(), e.getMessage());
            // A parse failure does not fail the emit. Pass-through and interpolation are simply
            // skipped.
            return Map.of();
        }
    }

    /**
     * Resolve `${field}` references in an action map against the upstream
     * JSON root, walking nested maps and lists. When the entire value is a
     * single placeholder, the substituted value retains its native JSON type
     * (number / boolean / object). Mixed text like {@code "Alert: ${amount}"}
     * substitutes inline and always yields a String. Unresolved placeholders
     * stay as literal {@code ${foo}}.
     */
    static Map<String, Object> interpolatePlaceholdersOnMap(Map<String, Object> params,
                                                           Map<String, Object> context) {
        Map<String, Object> resolved = new LinkedHashMap<>(params.size());
        for (var e : params.entrySet()) {
            resolved.put(e.getKey(), interpolateNode(e.getValue(), context));
        }
        return resolved;
    }

    private static Object interpolateNode(Object node, Map<String, Object> context) {
        if (node instanceof String s) return interpolateString(s, context);
        if (node instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>(m.size());
            for (var e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), interpolateNode(e.getValue(), context));
            }
            return out;
        }
        if (node instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (var v : l) out.add(interpolateNode(v, context));
            return out;
        }
        return node;
    }

    private static Object interpolateString(String s, Map<String, Object> context) {
        if (s == null || !s.contains("${")) return s;
        // Whole-value substitution: preserve the child's native type.
        if (s.startsWith("${") && s.endsWith("}") && s.indexOf("${", 2) < 0) {
            String name = s.substring(2, s.length() - 1);
            // A key that is present with a null value returns null here. The inline path below
            // writes an empty string for the same case. Both paths use containsKey, so an explicit
            // upstream null still counts as resolved.
            if (context.containsKey(name)) return context.get(name);
            return s;
        }
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int start = s.indexOf("${", i);
            if (start < 0) { out.append(s, i, s.length()); break; }
            out.append(s, i, start);
            int end = s.indexOf('}', start + 2);
            // An opening "${" with no closing brace is copied through unchanged, e.g. "cost ${x"
            // stays as it is.
            if (end < 0) { out.append(s, start, s.length()); break; }
            String name = s.substring(start + 2, end);
            if (context.containsKey(name)) {
                Object v = context.get(name);
                out.append(v == null ? "" : String.valueOf(v));
            } else {
                // Unknown names keep the full literal, braces included, so "${foo}" reaches the
                // payload as text.
                out.append(s, start, end + 1);
            }
            // Scanning resumes after the closing brace, so substituted text is never rescanned. A
            // value that itself contains "${...}" is emitted literally.
            i = end + 1;
        }
        return out.toString();
    }

    /**
     * Minimal JSON string escaper for the fallback path. Jackson is used in
     * the happy path; this protects the emergency envelope when Jackson itself
     * throws.
     */
    private static String escapeJsonString(String raw) {
        // Null becomes "", so the hand-built fallback string stays valid JSON.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '"'  -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default   -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else          out.append(c);
                }
            }
        }
        return out.toString();
    }

    /** Collects the target topics named by an agent's configured rules and
     *  their actions. Blank targets are skipped. */
    static Set<String> collectRuleTargets(PulseAgentConfig agentConfig) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (agentConfig == null || agentConfig.config() == null) return out;
        Object rawRules = agentConfig.config().get("rules");
        if (!(rawRules instanceof java.util.List<?> rules)) return out;
        for (Object r : rules) {
            if (!(r instanceof java.util.Map<?, ?> rule)) continue;
            Object t = rule.get("target");
            // Targets are trimmed, and the set drops duplicates while keeping first-seen order.
            // Non-string targets are ignored.
            if (t instanceof String s && !s.isBlank()) out.add(s.trim());
            Object acts = rule.get("actions");
            if (acts instanceof java.util.List<?> actsList) {
                for (Object a : actsList) {
                    if (!(a instanceof java.util.Map<?, ?> am)) continue;
                    Object at = am.get("target");
                    if (at instanceof String as && !as.isBlank()) out.add(as.trim());
                }
            }
        }
        return out;
    }

    /** Metadata fields written into every emitted envelope. */
    private static boolean isEnvelopeKey(String key) {
        // Reserved envelope metadata names, so callers can tell them apart from payload fields.
        return switch (key) {
            case "agentId", "agentName", "reasoning", "confidence",
                 "source_event_id", "source_topic", "source_key",
                 "action", "reason" -> true;
            default -> false;
        };
    }

    /** Extract the upstream event's source_key, preferring an explicit field
     *  inside the JSON payload and falling back to the envelope's
     *  {@code getKey()}. Non-JSON upstream produces envelope route key
     *  verbatim. */
    private static String extractUpstreamSourceKey(StreamEvent upstream) {
        byte[] raw = upstream.getPayload();
        if (raw != null && raw.length > 0) {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            // Only a payload wrapped in braces is parsed. A source_key that is not a non-empty
            // string, e.g. 42, falls back to the envelope key.
            if (s.startsWith("{") && s.endsWith("}")) {
                try {
                    Map<String, Object> parsed = MAPPER.readValue(s,
                            new TypeReference<Map<String, Object>>() {});
                    Object existing = parsed.get("source_key");
                    if (existing instanceof String str && !str.isEmpty()) return str;
                } catch (Exception ignored) {
                    // Payload looked like JSON but didn't parse - fall through to
                    // envelope key.
                }
            }
        }
        // This may return null when the envelope has no key.
        return upstream.getKey();
    }

    /** Read the agent's {@code passThroughFields} config list. Returns
     *  empty when unset. */
    private static java.util.List<String> readPassThroughFields(PulseAgentConfig agentConfig) {
        // Assumes the agent config map is non-null, unlike collectRuleTargets. Entries are kept
        // untrimmed.
        Object raw = agentConfig.config().get("passThroughFields");
        if (!(raw instanceof java.util.List<?> list)) return java.util.List.of();
        java.util.List<String> out = new ArrayList<>(list.size());
        for (Object o : list) {
            if (o instanceof String s && !s.isBlank()) out.add(s);
        }
        return out;
    }

    /**
     * Publish a notification to the pulse.notifications topic.
     */
    private void publishNotification(String agentId, String agentName,
            String reasoning, double confidence, String reason) {
        // Skip the publish entirely when there's no human-meaningful signal
        // to deliver.
        boolean blankReasoning = reasoning == null || reasoning.isBlank();
        boolean blankReason = reason == null || reason.isBlank();
        // A notification is skipped only when both reasoning and reason are blank; either one
        // alone is enough to publish.
        if (blankReasoning && blankReason) {
            return;
        }
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", "Agent Alert: " + agentName);
            String message = reasoning != null ? reasoning : "";
            if (reason != null && !reason.isBlank()) {
                // Reason comes first: reason "limit" with reasoning "spike" gives "limit - spike",
                // and reason alone gives "limit".
                message = reason + (message.isBlank() ? "" : " - " + message);
            }
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("agentName", agentName);
            notification.put("confidence", confidence);
            notification.put("timestamp", System.currentTimeMillis());

            String notificationJson = MAPPER.writeValueAsString(notification);
            eventBus.publish("pulse.notifications", "agent:" + agentName, notificationJson);
        } catch (Exception e) {
            log.warn("Failed to publish notification for agent {}: {}", agentId, e.getMessage());
        }
    }

    /** Publish a cognitive reaction to the agent's {@code .metacognition}
     *  topic and, when wired, to the platform event publisher. */
    private void publishMetacognition(String agentId, String agentName,
                                      String reaction, String reason, double confidence) {
        try {
            Map<String, Object> evt = new LinkedHashMap<>();
            evt.put("agentId", agentId);
            evt.put("agent", agentName);
            evt.put("reaction", reaction);
            evt.put("reason", reason);
            evt.put("confidence", confidence);
            evt.put("ts", System.currentTimeMillis());
            eventBus.publish(agentName + ".metacognition",
                    "agent:" + agentName, MAPPER.writeValueAsString(evt));
        } catch (Exception e) {
            log.debug("Metacognition publish failed for {}: {}", agentName, e.getMessage());
        }
        // The platform publish still runs when the bus publish above failed.
        PlatformEventPublisher pub = platformEventPublisher;
        if (pub != null) {
            try {
                // Map.of rejects null values, so a null reaction fails here and is silently
                // ignored.
                pub.publish(PlatformEventCategory.AGENT_METACOGNITION, agentName,
                        Map.of("reaction", reaction, "confidence", confidence));
            } catch (Exception ignored) {}
        }
    }

    /** Wire the human approval backend. Null clears it. */
    public void setHumanApprovalRequester(HumanApprovalRequester requester) {
        this.humanApprovalRequester = requester;
    }

    /** Wire the external reasoning verifier. Null clears it. */
    public void setExternalVerifier(ExternalVerifier verifier) {
        this.externalVerifier = verifier;
    }

    /** Wire the drift scorer a profile's {@code semantic} modifiers consult.
     *  Null falls back to the built-in hash-BoW embedder. */
    public void setSemanticScorer(CognitiveProfile.SemanticScorer scorer) {
        this.semanticScorer = scorer;
    }

    /** The active drift scorer: the wired one, else the built-in hash-BoW
     *  embedder (created lazily once). */
    private CognitiveProfile.SemanticScorer semanticScorer() {
        CognitiveProfile.SemanticScorer s = semanticScorer;
        // Double-checked locking on the volatile field, so the default embedder is built at most
        // once while it stays unset. Clearing it with setSemanticScorer(null) makes the next call
        // build a new one.
        if (s == null) {
            synchronized (this) {
                s = semanticScorer;
                if (s == null) {
                    HashBowEmbeddingService embedder = new HashBowEmbeddingService();
                    s = (left, right) -> HashBowEmbeddingService.cosineSimilarity(
                            embedder.embed(left), embedder.embed(right));
                    semanticScorer = s;
                }
            }
        }
        return s;
    }

    /** Confidence the governance decides on: the agent's self-report, unless
     *  verification is active, in which case the profile combines it with
     *  whether the result has output, the first emit_event parameters and an
     *  optional external score. */
    private double cognitiveSignal(String agentId, String agentName, CognitiveProfile profile,
                                   ReasoningResult result, Map<String, Object> context) {
        double self = result.getConfidence();
        if (!profile.verificationActive()) {
            return self;
        }
        boolean hasOutput = false;
        Map<String, Object> emitParams = null;
        if (result.getActions() != null) {
            // Only the first emit_event action counts; later ones are ignored for output and
            // parameters.
            for (AgentAction a : result.getActions()) {
                if ("emit_event".equals(a.type())) {
                    hasOutput = true;
                    emitParams = a.parameters();
                    break;
                }
            }
        }
        // Non-blank reasoning counts as output even when no event is emitted.
        if (!hasOutput && result.getReasoning() != null && !result.getReasoning().isBlank()) {
            hasOutput = true;
        }
        Double external = null;
        if (profile.externalVerification()) {
            ExternalVerifier verifier = externalVerifier;
            if (verifier != null) {
                try {
                    external = verifier.score(agentId, agentName, result, context);
                } catch (Exception e) {
                    log.debug("ExternalVerifier failed for {}: {}", agentName, e.getMessage());
                }
            }
        }
        return profile.verifiedConfidence(self, hasOutput, emitParams, external);
    }

    /** Governance output rules for this agent: always the config-inline
     *  {@code governanceOutputRules}, plus the provider's stored rules ONLY
     *  when the agent opts in via {@code governanceUseStoreRules=true}.
     *  Inline rules without a condition are skipped. */
    private List<OutputRule> parseGovernanceRules(PulseAgentConfig agentConfig) {
        if (agentConfig == null || agentConfig.config() == null) return List.of();
        Map<String, Object> cfg = agentConfig.config();
        java.util.List<OutputRule> rules = new ArrayList<>();
        Object raw = cfg.get("governanceOutputRules");
        if (raw instanceof java.util.List<?> list) {
            for (Object o : list) {
                if (!(o instanceof java.util.Map<?, ?> m)) continue;
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> rm = (java.util.Map<String, Object>) m;
                String condition = strOrNull(rm.get("condition"));
                if (condition == null) continue;
                String action = strOrNull(rm.get("action"));
                rules.add(new OutputRule(
                        strOrNull(rm.get("id")), strOrNull(rm.get("name")),
                        rm.get("topic") == null ? "*" : String.valueOf(rm.get("topic")),
                        condition, action == null ? "warn" : action,
                        strOrNull(rm.get("message"))));
            }
        }
        // Stored-rule opt-in: `governanceUseStoreRules` (boolean or "true").
        // Inline and store rules combine (store appended).
        Object useStore = cfg.get("governanceUseStoreRules");
        // Opts in on Boolean true or the text "true" in any case with surrounding blanks, e.g. "
        // TRUE ". "yes" or 1 does not opt in.
        boolean optInStore = Boolean.TRUE.equals(useStore)
                || (useStore != null && "true".equalsIgnoreCase(String.valueOf(useStore).trim()));
        if (optInStore) {
            GovernanceRuleProvider provider = governanceRuleProvider;
            if (provider != null) {
                try {
                    java.util.List<OutputRule> stored = provider.rules();
                    // A provider returning null adds nothing. Stored rules are appended after the
                    // inline ones.
                    if (stored != null) rules.addAll(stored);
                } catch (RuntimeException e) {
                    log.debug("governance rule provider failed for {}: {}", agentConfig.name(), e.getMessage());
                }
            }
        }
        return rules;
    }

    /** Project a reasoning result onto the decision-field view OutputRule
     *  conditions match against: emit_event parameters + confidence +
     *  reasoning. */
    private byte[] governanceDecisionJson(ReasoningResult result) {
        Map<String, Object> view = new LinkedHashMap<>();
        if (result.getActions() != null) {
            for (AgentAction a : result.getActions()) {
                if ("emit_event".equals(a.type()) && a.parameters() != null) {
                    view.putAll(a.parameters());
                    break;
                }
            }
        }
        // Written after the emit parameters, so an emit parameter named confidence or reasoning is
        // overwritten by the result's own values.
        view.put("confidence", result.getConfidence());
        if (result.getReasoning() != null) view.put("reasoning", result.getReasoning());
        try {
            return MAPPER.writeValueAsBytes(view);
        } catch (Exception e) {
            // If serialization fails, rules are evaluated against an empty object instead of
            // aborting governance.
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Run the agent's governance stages: the conscience stage when
     *  metacognition is active, then the configured output rules when any
     *  exist. */
    private AgentGovernance.Verdict evaluateGovernance(String agentId, PulseAgentConfig agentConfig,
                                                       CognitiveProfile profile, ReasoningResult res,
                                                       Map<String, Object> ctx, List<OutputRule> govRules,
                                                       CognitiveProfile.SemanticScorer scorer) {
        AgentGovernance governance = new AgentGovernance();
        if (profile.metacognitionActive()) {
            // The signal, including any external verifier call, is computed once here before the
            // stage is registered, not inside the stage.
            double sig = cognitiveSignal(agentId, agentConfig.name(), profile, res, ctx);
            governance.stage("conscience", () -> {
                CognitiveProfile.ConscienceDecision d = profile.decide(sig, res.getReasoning(), scorer);
                return new AgentGovernance.Verdict(AgentGovernance.fromConscience(d.reaction()),
                        "conscience", d.reason());
            });
        }
        if (!govRules.isEmpty()) {
            // The decision view is serialized once and shared by every rule in the stage.
            byte[] decisionJson = governanceDecisionJson(res);
            String outTopic = agentConfig.outputTopic();
            governance.stage("guardian-rules", () -> evaluateOutputRules(govRules, outTopic, decisionJson));
        }
        return governance.evaluate();
    }

    /** The most severe restricting verdict among the rules that match the
     *  topic and the decision; allow when none does. A rule that throws is
     *  skipped. */
    static AgentGovernance.Verdict evaluateOutputRules(List<OutputRule> rules, String topic, byte[] decisionJson) {
        AgentGovernance.Verdict worst = AgentGovernance.Verdict.allow("guardian-rules");
        for (OutputRule rule : rules) {
            try {
                if (!rule.matchesTopic(topic) || !rule.evaluate(decisionJson)) continue;
                AgentGovernance.Decision d = AgentGovernance.fromRuleAction(rule.action());
                // Actions that do not restrict, such as a plain allow, never replace the current
                // verdict.
                if (!d.restricts()) continue;
                // Without a message, the reason names the rule or its condition, e.g. "output-rule
                // 'cap' matched (confidence < 0.5)".
                String why = rule.message() != null && !rule.message().isBlank()
                        ? rule.message()
                        : "output-rule '" + (rule.name() == null ? rule.condition() : rule.name())
                                + "' matched (" + rule.condition() + ")";
                // Strictly greater, so on equal severity the earlier rule's verdict is kept.
                // Inline rules come before stored ones and win ties.
                if (d.severity() > worst.decision().severity()) {
                    worst = new AgentGovernance.Verdict(d, "guardian-rules", why);
                }
            } catch (RuntimeException ignored) {}
        }
        return worst;
    }

    private static String strOrNull(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v);
        // The literal "null" is treated as absent because String.valueOf turns config nulls into
        // that text.
        return s.isBlank() || "null".equals(s) ? null : s;
    }

    /** Streak maintenance: the profile derives the next streak state from the
     *  emitted confidence; each entry is stored and persisted, and a change of
     *  the prudent flag is logged and published to metacognition. */
    private void updateCognitiveStreak(String agentId, String agentName,
                                       CognitiveProfile profile, double confidence) {
        try {
            ConcurrentHashMap<String, Object> state =
                    agentState.computeIfAbsent(agentId, k -> new ConcurrentHashMap<>());
            // Read before the next state is applied, so the crossover compares old and new values.
            boolean wasPrudent = profile.isPrudent(state);
            Map<String, Object> next = profile.nextStreakState(state, confidence);
            // Each entry is persisted on its own. A failure partway leaves memory and storage with
            // only some of the entries updated.
            for (Map.Entry<String, Object> e : next.entrySet()) {
                state.put(e.getKey(), e.getValue());
                persistStateEntry(agentId, e.getKey(), e.getValue());
            }
            boolean nowPrudent = Boolean.TRUE.equals(next.get("_cog_prudent"));
            if (nowPrudent != wasPrudent) {
                log.info("Agent '{}' cognitive mode → {}", agentName, nowPrudent ? "PRUDENT" : "normal");
                publishMetacognition(agentId, agentName,
                        nowPrudent ? "prudent-on" : "prudent-off",
                        "rolling-confidence streak crossover", confidence);
            }
        } catch (Exception e) {
            log.debug("updateCognitiveStreak failed for {}: {}", agentName, e.getMessage());
        }
    }

    /** Publish an escalation envelope on the profile's escalation topic for
     *  human review. */
    private void escalateForReview(String agentId, PulseAgentConfig agentConfig,
                                   StreamEvent event, ReasoningResult result,
                                   String reason, CognitiveProfile profile) {
        try {
            // The escalation topic is derived by the profile from the agent's output topic.
            String topic = profile.escalationTopic(agentConfig.outputTopic());
            Map<String, Object> esc = new LinkedHashMap<>();
            esc.put("agentId", agentId);
            esc.put("agent", agentConfig.name());
            esc.put("eventId", event.getId());
            esc.put("reason", reason);
            esc.put("confidence", result.getConfidence());
            esc.put("reasoning", result.getReasoning());
            esc.put("ts", System.currentTimeMillis());
            eventBus.publish(topic, "agent:" + agentConfig.name(),
                    MAPPER.writeValueAsString(esc));
            log.info("Agent '{}' escalated event {} to '{}' for review",
                    agentConfig.name(), event.getId(), topic);
        } catch (Exception e) {
            log.warn("Escalation publish failed for {}: {}", agentConfig.name(), e.getMessage());
        }
    }

    private void loadAgentState(String agentId) {
        ConcurrentHashMap<String, Object> state = new ConcurrentHashMap<>();
        boolean bypass = OrgContext.isBypassed();
        // With the org context bypassed, rows are matched by agent id alone across all orgs;
        // otherwise the current org must match too.
        String sql = bypass
                ? "SELECT state_key, state_value FROM pulse_agent_state WHERE agent_id = ?"
                : "SELECT state_key, state_value FROM pulse_agent_state WHERE agent_id = ? AND org_id = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, agentId);
            if (!bypass) ps.setString(2, OrgContext.currentOrDefault());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("state_key");
                    String value = rs.getString("state_value");
                    // Try to restore numeric values
                    try {
                        if (value.contains(".")) {
                            state.put(key, Double.parseDouble(value));
                        } else {
                            state.put(key, Long.parseLong(value));
                        }
                    } catch (NumberFormatException e) {
                        state.put(key, value);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to load state for agent {}: {}", agentId, e.getMessage());
        }
        // This runs even when the query failed, so a failed load replaces any cached map for the
        // agent with an empty one, and feedback is rehydrated from that empty state.
        agentState.put(agentId, state);
        rehydrateCognitiveFeedback(agentId, state);
        if (!state.isEmpty()) {
            log.info("Loaded {} state entries for agent {}", state.size(), agentId);
        }
    }

    private void persistStateEntry(String agentId, String key, Object value) {
        // Dialect-aware upsert via SqlDialect.
        String sql = dialect.upsert(
                "pulse_agent_state",
                List.of("agent_id", "state_key"),
                List.of("state_value", "updated_at", "org_id"));
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The five bindings follow the key column list and then the value column list passed
            // to upsert above; change both together.
            ps.setString(1, agentId);
            ps.setString(2, key);
            ps.setString(3, String.valueOf(value));
            ps.setLong(4, System.currentTimeMillis());
            ps.setString(5, OrgContext.currentOrDefault());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to persist state for agent {} key {}: {}",
                    agentId, key, e.getMessage());
        }
    }

    private void clearAgentState(String agentId) {
        // Memory is cleared before the database. If the delete fails, the rows remain and
        // loadAgentState would bring them back.
        agentState.remove(agentId);
        cognitiveFeedback.clear(agentId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM pulse_agent_state WHERE agent_id = ?")) {
            ps.setString(1, agentId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.warn("Failed to clear state for agent {}: {}", agentId, e.getMessage());
        }
    }

    /**
     * Handle SET_STATE DSL operation.
     * Supported operations: set, increment/+1, decrement/-1, clear.
     */
    private void executeSetState(String agentId, Map<String, Object> params) {
        // A missing or blank key makes the whole call a no-op, so nothing is stored or persisted.
        String key = String.valueOf(params.getOrDefault("key", ""));
        if (key.isBlank()) return;

        // The operation defaults to set and is matched case-insensitively below, so "SET" and
        // "Set" behave like "set".
        String operation = String.valueOf(params.getOrDefault("operation", "set"));
        Object rawValue = params.getOrDefault("value", "");

        // The per-agent map is created lazily on the first write, so agents that never use state
        // have no entry.
        ConcurrentHashMap<String, Object> state = agentState.computeIfAbsent(agentId,
                k -> new ConcurrentHashMap<>());

        switch (operation.toLowerCase()) {
            case "set" -> {
                // Try to parse numeric values
                try {
                    String strVal = String.valueOf(rawValue);
                    // A value containing a dot becomes a Double and anything else is tried as a
                    // Long. For example, "3.5" gives 3.5, "42" gives 42L, and "abc" is stored
                    // unchanged as the raw value.
                    if (strVal.contains(".")) {
                        state.put(key, Double.parseDouble(strVal));
                    } else {
                        state.put(key, Long.parseLong(strVal));
                    }
                } catch (NumberFormatException e) {
                    state.put(key, rawValue);
                }
                // The value read back from the map is persisted, so the database gets the parsed
                // number rather than the raw text.
                persistStateEntry(agentId, key, state.get(key));
            }
            case "increment", "+1" -> {
                // An absent key counts from 0L, so the first increment with no value stores 1.
                Object current = state.getOrDefault(key, 0L);
                long increment = 1L;
                // A missing or non-numeric value falls back to a step of 1. A value of "5" on a
                // current 3 gives 8.
                try { increment = Long.parseLong(String.valueOf(rawValue)); } catch (Exception ignored) {}
                long newVal = ((Number) current).longValue() + increment;
                state.put(key, newVal);
                persistStateEntry(agentId, key, newVal);
            }
            case "decrement", "-1" -> {
                Object current = state.getOrDefault(key, 0L);
                long decrement = 1L;
                // The same step rule as increment applies. A value of "2" on a current 3 gives 1,
                // and results may go below zero.
                try { decrement = Long.parseLong(String.valueOf(rawValue)); } catch (Exception ignored) {}
                long newVal = ((Number) current).longValue() - decrement;
                state.put(key, newVal);
                persistStateEntry(agentId, key, newVal);
            }
            case "clear" -> {
                // The in-memory entry is removed before the database delete, so a failed delete
                // only logs a warning while the key is already gone from memory.
                state.remove(key);
                // Remove from database as well
                try (var conn = dataSource.getConnection();
                     var ps = conn.prepareStatement(
                         "DELETE FROM pulse_agent_state WHERE agent_id = ? AND state_key = ?")) {
                    ps.setString(1, agentId);
                    ps.setString(2, key);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    log.warn("Failed to clear state key {} for agent {}", key, agentId, e);
                }
            }
            default -> log.warn("Unknown state operation '{}' for agent {}", operation, agentId);
        }
    }

    /**
     * Get the current state for an agent (used to build event context).
     */
    public Map<String, Object> getAgentState(String agentId) {
        // A known agent gets its live map, so later updates are visible to the caller. An unknown
        // agent gets a fresh empty map that is not registered, so writes to it are not kept.
        return agentState.getOrDefault(agentId, new ConcurrentHashMap<>());
    }

    /**
     * Build event context map from a stream event with rich payload data.
     */
    private Map<String, Object> buildEventContext(StreamEvent event) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("event_id", event.getId());
        context.put("event_topic", event.getTopic());
        context.put("event_type", event.getType());
        context.put("event_key", event.getKey());
        context.put("timestamp", event.getTimestampEpochMillis());

        // Extract payload data — raw text plus the parsed JSON object when it parses
        byte[] payload = event.payloadDirect();
        // An empty payload adds neither "payload" nor "payload_json" to the context.
        if (payload.length > 0) {
            String payloadStr = new String(payload, StandardCharsets.UTF_8);
            context.put("payload", payloadStr);
            // Try to parse the payload as a JSON object
            try {
                // Only a JSON object maps to Map. Arrays, scalars and plain text fail here and
                // leave just the raw "payload" string.
                var jsonPayload = MAPPER.readValue(payloadStr, new TypeReference<Map<String, Object>>() {});
                context.put("payload_json", jsonPayload); // whole parsed JSON
            } catch (Exception ignored) {
                // Not JSON — payload is raw text, fine
            }
        }

        return context;
    }

    /**
     * Set the learning engine.
     */
    public void setLearningEngine(LearningEngine learningEngine) {
        this.learningEngine = learningEngine;
    }

    /**
     * Snapshot of a persisted agent joined against the in-memory
     * {@link #runningAgents} map. {@code liveInMemory} is true only when a
     * {@code RunningAgent} object exists for the agent.
     */
    public record AgentHealth(String id, String name, String persistedStatus, boolean liveInMemory) {}

    /**
     * Returns a point-in-time snapshot of every known agent with its persisted
     * status and whether it is currently running in memory.
     *
     * <p>Only reads pulse_agents + the in-memory map — no writes.</p>
     */
    public List<AgentHealth> healthSnapshot() {
        List<AgentHealth> out = new ArrayList<>();
        // Running ids are copied before the query, so liveInMemory reflects the moment the
        // snapshot started, not each row's read time.
        Set<String> live = new HashSet<>(runningAgents.keySet());
        String sql = "SELECT id, name, status FROM pulse_agents";
        try (var conn = dataSource.getConnection();
             var stmt = conn.createStatement();
             var rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String id = rs.getString("id");
                out.add(new AgentHealth(id, rs.getString("name"),
                        rs.getString("status"), live.contains(id)));
            }
        } catch (SQLException e) {
            // On a database error the rows read so far are returned, possibly none, instead of
            // throwing.
            log.warn("healthSnapshot failed: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Returns true if an agent is currently running in the live runtime.
     */
    public boolean isLiveInMemory(String agentId) {
        return runningAgents.containsKey(agentId);
    }

    /**
     * Returns true when the agent's config loads, its input and output topics
     * differ, and no MCP tools or plugins are missing.
     */
    public boolean isAgentConfigurationValid(String agentId) {
        Objects.requireNonNull(agentId, "agentId");
        PulseAgentConfig cfg;
        try {
            cfg = loadConfig(agentId);
        } catch (Exception ignored) {
            return false;
        }
        if (cfg == null) {
            return false;
        }
        // The same-topic check applies only when both topics are set and the input topic is not
        // blank.
        if (cfg.inputTopic() != null && cfg.outputTopic() != null && !cfg.inputTopic().isBlank()
                && cfg.inputTopic().equals(cfg.outputTopic())) {
            return false;
        }
        try {
            McpToolValidator.ValidationResult v = validateMcpTools(cfg);
            if (v.hasMissingTools()) {
                return false;
            }
            // The config is valid only when there are no missing tools and no missing plugins. Any
            // exception during validation also counts as invalid.
            if (v.missingPlugins().isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.debug("isAgentConfigurationValid({}) failed: {}", agentId, e.getMessage());
            return false;
        }
    }

    /**
     * Publishes an "Agent ready" notification for the agent on the notifications topic.
     */
    public void emitOperatorReady(String agentId, String message) {
        Objects.requireNonNull(agentId, "agentId");
        try {
            Map<String, Object> notification = new LinkedHashMap<>();
            notification.put("channel", "all");
            notification.put("title", "Agent ready");
            notification.put("message", message);
            notification.put("agentId", agentId);
            notification.put("severity", "info");
            notification.put("timestamp", System.currentTimeMillis());
            String notificationJson = MAPPER.writeValueAsString(notification);
            // Failures to serialise or publish are logged at debug level and never reach the
            // caller.
            eventBus.publish("pulse.notifications", "agent:" + agentId, notificationJson);
        } catch (Exception e) {
            log.debug("emitOperatorReady for {} failed: {}", agentId, e.getMessage());
        }
    }

    @Override
    public void close() {
        // Flush streaming windows first, once per distinct engine instance
        Set<StreamReasoningEngine> streamEngines = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RunningAgent ra : runningAgents.values()) {
            if (ra != null && ra.engine() instanceof StreamReasoningEngine sre) {
                streamEngines.add(sre);
            }
        }
        int totalWindowsFlushed = 0;
        // Windows are flushed while handlers are still subscribed, so their results can still be
        // emitted. Unsubscribing first would drop them.
        for (StreamReasoningEngine sre : streamEngines) {
            try {
                totalWindowsFlushed += sre.flushAllWindows();
            } catch (Exception e) {
                log.warn("flushAllWindows on streaming engine failed during close: {}", e.getMessage());
            }
        }
        if (totalWindowsFlushed > 0) {
            log.info("Shutdown flush: emitted {} streaming window result(s) before tearing down subscriptions",
                    totalWindowsFlushed);
        }
        // Keys are copied so entries can be removed while iterating. Each agent is removed before
        // it is unsubscribed, so a failing unsubscribe still drops it from tracking.
        for (String agentId : new ArrayList<>(runningAgents.keySet())) {
            try {
                RunningAgent running = runningAgents.remove(agentId);
                if (running != null) {
                    int totalAfter = eventBus.unsubscribe(running.config().inputTopic(), running.handler());
                    log.info("Agent '{}' UNSUBSCRIBED from topic '{}' (id={}, total subscribers on topic={}, reason=shutdown)",
                            running.config().name(), running.config().inputTopic(), agentId, totalAfter);
                    for (String extraTopic : additionalInputTopics(running.config())) eventBus.unsubscribe(extraTopic, running.handler());
                    closeStreamEngine(agentId, running);
                }
            } catch (Exception e) {
                log.warn("Error unsubscribing agent {} during close", agentId, e);
            }
        }
        // Each consumer is removed before closing, so a consumer whose close throws is not closed
        // again.
        for (String agentName : new ArrayList<>(replicationConsumers.keySet())) {
            StateReplicationConsumer c = replicationConsumers.remove(agentName);
            if (c == null) {
                continue;
            }
            try {
                c.close();
            } catch (RuntimeException ex) {
                log.warn("Error closing replication consumer for agent {} during close", agentName, ex);
            }
        }
        for (String agentName : new ArrayList<>(cdcSourcesByAgent.keySet())) {
            closeCdcSources(agentName);
        }
        log.info("PulseAgentManager closed");
    }

    /**
     * Restarts every agent persisted as running, org by org.
     */
    public void restoreRunningAgents() {
        List<String> orgIds = listDistinctAgentOrgIds();
        int totalRestored = 0;
        int totalSkipped = 0;
        int totalFailed = 0;
        int totalOrphan = 0;
        for (String orgId : orgIds) {
            // restored, skipped, failed, orphan_recovery
            int[] counters = {0, 0, 0, 0};
            OrgContext.scoped(orgId, () -> {
                // Rows are listed inside the org scope, so each pass sees only that org's agents.
                for (Map<String, Object> row : list()) {
                    String agentId = String.valueOf(row.get("id"));
                    String status = String.valueOf(row.get("status"));
                    // A missing status becomes the string "null" and counts as skipped.
                    if (!"running".equalsIgnoreCase(status)) {
                        counters[1]++;
                        continue;
                    }
                    // Agents already live are skipped, so calling restore again does not start
                    // duplicates.
                    if (runningAgents.containsKey(agentId)) {
                        counters[1]++;
                        continue;
                    }
                    try {
                        start(agentId);
                        counters[0]++;
                    } catch (IllegalArgumentException orphan) {
                        counters[3]++;
                        log.warn("Agent restore: orphan_recovery org={} agent={} ({}): {}", orgId, agentId,
                                row.get("name"), orphan.getMessage());
                    } catch (Exception e) {
                        counters[2]++;
                        log.warn("Failed to restore agent {} ({}) in org {}: {}", row.get("name"), agentId, orgId,
                                e.getMessage());
                    }
                }
            });
            totalRestored += counters[0];
            totalSkipped += counters[1];
            totalFailed += counters[2];
            totalOrphan += counters[3];
            log.info("Agent runtime restore (org {}): {} restored, {} skipped, {} failed, {} orphan_recovery", orgId,
                    counters[0], counters[1], counters[2], counters[3]);
        }
        log.info("Agent runtime restore: {} orgs scanned, {} restored, {} skipped, {} failed, {} orphan_recovery",
                orgIds.size(), totalRestored, totalSkipped, totalFailed, totalOrphan);
    }

    /**
     * Returns the default org plus every org that owns agents; ids that are not UUIDs are skipped.
     */
    public Set<UUID> meshConsumerOrgIds() {
        Set<UUID> out = new LinkedHashSet<>();
        // The default org always comes first. The ordered set keeps it first and drops it if the
        // database list repeats it.
        out.add(UUID.fromString("00000000-0000-0000-0000-000000000001"));
        for (String id : listDistinctAgentOrgIds()) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * Distinct org ids that own agents; falls back to the default org when none are found.
     */
    private List<String> listDistinctAgentOrgIds() {
        List<String> orgIds = new ArrayList<>();
        OrgContext.scopedToBootstrap(() -> {
            try (var conn = dataSource.getConnection();
                 var ps = conn.prepareStatement(
                         "SELECT DISTINCT org_id FROM pulse_agents WHERE org_id IS NOT NULL");
                 var rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1);
                    // Null and blank org ids are left out of the result.
                    if (id != null && !id.isBlank()) {
                        orgIds.add(id);
                    }
                }
            } catch (SQLException e) {
                log.warn("listDistinctAgentOrgIds failed, falling back to default org: {}", e.getMessage());
            }
        });
        // A database error and an empty table both fall back to the default org, so restore always
        // scans at least one org. This id must match the one in meshConsumerOrgIds.
        if (orgIds.isEmpty()) {
            orgIds.add("00000000-0000-0000-0000-000000000001");
        }
        return orgIds;
    }
}
