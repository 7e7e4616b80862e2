package com.cydato.mcp.gateway;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.config.McpConfig;
import com.cydato.mcp.security.RbacManager;
import com.cydato.mcp.tool.Tool;
import com.cydato.mcp.tool.ToolRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade for executing tools with RBAC enforcement and Virtual Thread
 * support.
 *
 * <p>
 * {@code ToolGateway} is the single entry point through which all tool
 * invocations must flow. It enforces role-based access control before
 * delegating
 * to the underlying {@link Tool} and provides both synchronous and asynchronous
 * execution modes.
 *
 * <p>
 * Thread safety: all public methods are safe for concurrent invocation. Async
 * execution runs on Virtual Threads (one per task, no platform-thread limit),
 * which is ideal for the blocking I/O typical of tool calls.
 */
public class ToolGateway implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(ToolGateway.class);

	// Input key names that are marked as redacted in log output
	private static final Set<String> SENSITIVE_KEYS = Set.of("password", "token", "secret", "key", "credential",
			"api_key", "apikey", "authorization", "auth", "bearer");

	private final ToolRegistry registry;
	private final RbacManager rbacManager;
	private final ExecutorService virtualThreadPool;
	private final boolean rbacEnabled;
	private final Duration asyncTimeout;

	// Lightweight execution metrics
	private final LongAdder totalExecutions = new LongAdder();
	private final LongAdder failedExecutions = new LongAdder();
	private final LongAdder deniedExecutions = new LongAdder();
	private final LongAdder timeoutExecutions = new LongAdder();

	/**
	 * Constructs a gateway with default configuration.
	 *
	 * @param registry    the tool registry to resolve tool names against; must not
	 *                    be
	 *                    {@code null}
	 * @param rbacManager the RBAC manager used for access control; must not be
	 *                    {@code null}
	 */
	public ToolGateway(ToolRegistry registry, RbacManager rbacManager) {
		this(registry, rbacManager, new McpConfig());
	}

	/**
	 * Constructs a gateway with explicit configuration.
	 *
	 * @param registry    the tool registry; must not be {@code null}
	 * @param rbacManager the RBAC manager; must not be {@code null}
	 * @param config      MCP configuration; must not be {@code null}
	 */
	public ToolGateway(ToolRegistry registry, RbacManager rbacManager, McpConfig config) {
		if (registry == null)
			throw new IllegalArgumentException("registry must not be null");
		if (rbacManager == null)
			throw new IllegalArgumentException("rbacManager must not be null");
		if (config == null)
			throw new IllegalArgumentException("config must not be null");

		this.registry = registry;
		this.rbacManager = rbacManager;
		// One virtual thread is created per submitted task, so there is no pool size to tune and
		// concurrency is bounded only by callers. close() shuts this executor down.
		this.virtualThreadPool = Executors.newVirtualThreadPerTaskExecutor();
		this.rbacEnabled = config.isRbacEnabled();
		// This timeout applies only to executeAsync and executeBatchAsync; execute() itself runs
		// with no time limit.
		this.asyncTimeout = Duration.ofMillis(config.getAsyncTimeoutMs());
	}

	// ─── Synchronous execution
	// ────────────────────────────────────────────────────

	/**
	 * Executes a tool synchronously on the calling thread.
	 *
	 * <p>
	 * Flow: (1) check RBAC → (2) resolve tool → (3) execute → (4) record metrics.
	 *
	 * @param agentName the identity of the calling agent; must not be blank
	 * @param toolName  the name of the tool to invoke; must not be blank
	 * @param input     the tool inputs
	 * @return a {@link ToolResult} containing the execution outcome
	 */
	public ToolResult execute(String agentName, String toolName, Map<String, Object> input) {
		// Validate inputs
		if (agentName == null || agentName.isBlank()) {
			// Argument failures return before totalExecutions is incremented, so they never show
			// up in the metrics.
			return ToolResult.failure(toolName != null ? toolName : "unknown", "agentName must not be null or blank",
					Duration.ZERO);
		}
		if (toolName == null || toolName.isBlank()) {
			return ToolResult.failure("unknown", "toolName must not be null or blank", Duration.ZERO);
		}

		Instant start = Instant.now();
		// This is counted before the RBAC check, so denied and not-found calls are included in the
		// total.
		totalExecutions.increment();

		// Step 1: RBAC check
		if (rbacEnabled && !rbacManager.canExecuteTool(agentName, toolName)) {
			log.warn("Agent '{}' denied access to tool '{}'", agentName, toolName);
			// A denial is counted here only, not in failedExecutions, so the two counters never
			// overlap for a single call.
			deniedExecutions.increment();
			return ToolResult.failure(toolName,
					"Access denied: agent '%s' does not have permission to execute tool '%s'".formatted(agentName,
							toolName),
					Duration.ZERO);
		}

		// Step 2: Resolve tool
		Tool tool = registry.get(toolName).orElse(null);
		// RBAC runs before lookup, so with RBAC enabled an unregistered name that the agent may
		// not use is reported as denied rather than not found. A missing tool counts as a failure.
		if (tool == null) {
			failedExecutions.increment();
			return ToolResult.failure(toolName, "Tool '%s' not found in registry".formatted(toolName), Duration.ZERO);
		}

		// Step 3: Execute
		try {
			// This guard means sanitizeKeys only builds its string when debug logging is on.
			if (log.isDebugEnabled()) {
				log.debug("Agent '{}' executing tool '{}' with input keys: {}", agentName, toolName,
						sanitizeKeys(input));
			}
			ToolResult result = tool.execute(input);
			Duration elapsed = Duration.between(start, Instant.now());

			// A tool that returns success() == false without throwing is counted as failed, the
			// same as a thrown exception.
			if (result.success()) {
				log.debug("Tool '{}' executed by agent '{}' in {}ms (success)", toolName, agentName, elapsed.toMillis());
			} else {
				log.warn("Tool '{}' executed by agent '{}' in {}ms (failure: {})", toolName, agentName,
						elapsed.toMillis(), result.errorMessage());
				failedExecutions.increment();
			}
			return result;

		} catch (Exception e) {
			Duration elapsed = Duration.between(start, Instant.now());
			log.error("Tool '{}' execution failed for agent '{}'", toolName, agentName, e);
			failedExecutions.increment();
			// This reports the real elapsed time up to the throw, unlike the early failures above,
			// which report Duration.ZERO.
			return ToolResult.failure(toolName, "Execution error: " + e.getMessage(), elapsed);
		}
	}

	// ─── Asynchronous execution
	// ───────────────────────────────────────────────

	/**
	 * Executes a tool asynchronously on a Virtual Thread.
	 *
	 * <p>
	 * The returned future completes with a {@link ToolResult}; a timeout
	 * ({@link TimeoutException}) or other async error is turned into a failure
	 * result.
	 *
	 * @param agentName the calling agent identity
	 * @param toolName  the name of the tool to invoke
	 * @param input     the tool inputs
	 * @return a future completing with the tool result
	 */
	public CompletableFuture<ToolResult> executeAsync(String agentName, String toolName, Map<String, Object> input) {
		// The timeout covers both queueing and execution. orTimeout only completes the future
		// exceptionally and does not interrupt the supplier, so a timed-out tool keeps running on
		// its virtual thread.
		return CompletableFuture.supplyAsync(() -> execute(agentName, toolName, input), virtualThreadPool)
				.orTimeout(asyncTimeout.toMillis(), TimeUnit.MILLISECONDS).exceptionally(ex -> {
					String name = toolName != null ? toolName : "unknown";
					// Unwrap CompletionException (infrastructure) but preserve domain exceptions
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					if (cause instanceof TimeoutException) {
						timeoutExecutions.increment();
					}
					// A timeout increments both timeoutExecutions and failedExecutions.
					failedExecutions.increment();
					// The reported duration is always the configured timeout, even for errors that
					// are not timeouts.
					return ToolResult.failure(name, "Async execution failed: " + cause.getMessage(), asyncTimeout);
				});
	}

	/**
	 * Executes multiple tool calls asynchronously, each on its own Virtual Thread.
	 *
	 * <p>
	 * All calls are independent: a failure in one does not affect the others. The
	 * caller must inspect each result via {@link ToolResult#success()}.
	 *
	 * @param agentName the calling agent identity
	 * @param toolCalls the list of tool calls (tool name + input map) to execute
	 * @return a future completing with a list of results in the same order as input
	 */
	public CompletableFuture<List<ToolResult>> executeBatchAsync(String agentName, List<ToolCall> toolCalls) {
		// A null or empty list returns an already-completed empty list without using the executor
		// or touching any counter.
		if (toolCalls == null || toolCalls.isEmpty()) {
			return CompletableFuture.completedFuture(List.of());
		}

		List<CompletableFuture<ToolResult>> futures = new ArrayList<>(toolCalls.size());
		for (ToolCall call : toolCalls) {
			// Every call is submitted before any is awaited, so all of them run concurrently, each
			// with its own timeout.
			futures.add(executeAsync(agentName, call.toolName(), call.input()));
		}

		// Each future already maps its errors to a failure result, so allOf completes normally.
		// join() below then returns at once without throwing, and the results keep the order of
		// toolCalls.
		return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(v -> {
			List<ToolResult> results = new ArrayList<>(futures.size());
			for (CompletableFuture<ToolResult> f : futures) {
				results.add(f.join());
			}
			return results;
		});
	}

	// ─── Metrics
	// ──────────────────────────────────────────────────────────────────

	/**
	 * Returns a snapshot of basic execution statistics.
	 *
	 * @return a {@link MetricsSnapshot} with current counters
	 */
	public MetricsSnapshot getMetrics() {
		// Each counter is summed separately, so under concurrent calls the snapshot is not
		// consistent across counters.
		return new MetricsSnapshot(totalExecutions.sum(), failedExecutions.sum(), deniedExecutions.sum(),
				timeoutExecutions.sum());
	}

	// ─── Lifecycle
	// ───────────────────────────────────────────────────────────────

	/**
	 * Shuts down the virtual thread executor. After calling this method, async
	 * execution is no longer available.
	 */
	@Override
	public void close() {
		virtualThreadPool.shutdown();
		try {
			// This waits up to 5 seconds for running tasks, then interrupts them.
			if (!virtualThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
				virtualThreadPool.shutdownNow();
			}
		} catch (InterruptedException e) {
			virtualThreadPool.shutdownNow();
			// The interrupt flag is restored so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	// ─── Internal helpers
	// ─────────────────────────────────────────────────────

	/**
	 * Returns a safe representation of the input keys for logging (values omitted).
	 */
	private String sanitizeKeys(Map<String, Object> input) {
		if (input == null)
			return "null";
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (String key : input.keySet()) {
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(key);
			// The whole key is matched exactly, ignoring case. For example, "API_KEY" is marked
			// but "db_password" is not. Values are never printed for any key.
			if (SENSITIVE_KEYS.contains(key.toLowerCase())) {
				sb.append("=***REDACTED***");
			}
		}
		sb.append("}");
		return sb.toString();
	}

	// ─── Value types
	// ───────────────────────────────────────────────────────────────

	/**
	 * Represents a single tool invocation with its name and inputs.
	 *
	 * @param toolName the name of the tool
	 * @param input    the tool inputs
	 */
	public record ToolCall(String toolName, Map<String, Object> input) {
	}

	/**
	 * A point-in-time snapshot of execution metrics.
	 *
	 * @param totalExecutions   total number of tool invocations attempted
	 * @param failedExecutions  number of failed executions
	 * @param deniedExecutions  number of RBAC-denied executions
	 * @param timeoutExecutions number of timed-out async executions
	 */
	public record MetricsSnapshot(long totalExecutions, long failedExecutions, long deniedExecutions,
			long timeoutExecutions) {
	}
}
