package com.cydato.agent.stream.operators;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.common.event.StreamEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async I/O stream operator — per-event lookup against an external
 * service (HTTP, JDBC, LLM, MCP, ML, WASM) run on background virtual
 * threads.
 *
 * <h3>Behaviour</h3>
 * <pre>{@code
 *   - up to `parallelism` lookups in flight at once
 *   - further events wait in a bounded backlog; when it is full the
 *     oldest waiting event is dropped
 *   - each attempt is bounded by `requestTimeout` (default 5s) and
 *     retried up to `maxRetries` times with exponential backoff
 *   - after the last failed attempt the configured FailureBehavior
 *     decides: drop, pass-through, or emit an error event
 * </pre>
 *
 * <h3>API surface</h3>
 * The operator is constructed with a single {@link AsyncLookup} — an
 * {@code event -> CompletableFuture<List<StreamEvent>>} function. The
 * HTTP, JDBC, LLM, MCP, ML and WASM factories are thin adapters that
 * build that future.
 *
 * <h3>Per-event flow</h3>
 * <ol>
 *   <li>{@code process(event)} assigns a sequence number, takes an
 *       in-flight slot (or queues in the backlog) and starts the lookup
 *       on a background virtual thread.</li>
 *   <li>The current call BLOCKS until this event's completion lands.</li>
 *   <li>With {@link Ordering#PRESERVE_INPUT} the call then waits until
 *       all earlier sequence numbers have been emitted; with
 *       {@link Ordering#UNORDERED} it returns immediately.</li>
 * </ol>
 *
 * <h2>Exactly-once at the sink</h2>
 * Async I/O by itself does NOT provide exactly-once semantics; lookups
 * may be retried, so they should tolerate being run more than once on
 * the same payload.
 */
public final class AsyncIOOperator implements StreamOperators.StreamOperator, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AsyncIOOperator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default per-call timeout (5 seconds). */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);
    /** Default parallelism (concurrent in-flight requests). */
    public static final int DEFAULT_PARALLELISM = 10;
    /** Default queue capacity for events waiting for a parallelism slot. */
    public static final int DEFAULT_QUEUE_SIZE = 1_000;
    /** Default number of automatic retries on transient failure. */
    public static final int DEFAULT_MAX_RETRIES = 2;
    /** Default initial retry backoff. */
    public static final Duration DEFAULT_RETRY_BACKOFF = Duration.ofMillis(50);

    /** Output ordering policy. */
    public enum Ordering {
        /** Preserve input order — buffer completions until previous events finish. */
        PRESERVE_INPUT,
        /** Emit as soon as any future completes (lower p99, but reorders output). */
        UNORDERED
    }

    /** What to do when a lookup fails (timeout, 5xx, exception). */
    public enum FailureBehavior {
        /** Drop the event entirely. */
        DROP,
        /** Forward the original event unchanged. */
        PASS_THROUGH,
        /** Emit a structured error event on the input topic suffixed with
         *  {@code -errors}, carrying the original event id + cause message. Default. */
        EMIT_ERROR
    }

    /**
     * Async lookup function. Implementations should:
     * <ul>
     *   <li>Return a {@link CompletableFuture} that completes with the
     *       enriched events (most lookups emit exactly one event:
     *       original enriched with looked-up fields).</li>
     *   <li>Complete exceptionally with a clear cause on failure.</li>
     *   <li>Be idempotent (may be retried on transient failure).</li>
     * </ul>
     */
    @FunctionalInterface
    public interface AsyncLookup {
        CompletableFuture<List<StreamEvent>> apply(StreamEvent event);
    }

    /**
     * Configuration record. Built once; never mutated.
     */
    public static final class Config {
        final int parallelism;
        final int queueSize;
        final Duration requestTimeout;
        final int maxRetries;
        final Duration retryInitialBackoff;
        final Ordering ordering;
        final FailureBehavior failureBehavior;

        private Config(Builder b) {
            this.parallelism = b.parallelism;
            this.queueSize = b.queueSize;
            this.requestTimeout = b.requestTimeout;
            this.maxRetries = b.maxRetries;
            this.retryInitialBackoff = b.retryInitialBackoff;
            this.ordering = b.ordering;
            this.failureBehavior = b.failureBehavior;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private int parallelism = DEFAULT_PARALLELISM;
            private int queueSize = DEFAULT_QUEUE_SIZE;
            private Duration requestTimeout = DEFAULT_TIMEOUT;
            private int maxRetries = DEFAULT_MAX_RETRIES;
            private Duration retryInitialBackoff = DEFAULT_RETRY_BACKOFF;
            private Ordering ordering = Ordering.PRESERVE_INPUT;
            private FailureBehavior failureBehavior = FailureBehavior.EMIT_ERROR;

            public Builder parallelism(int n) {
                if (n < 1) throw new IllegalArgumentException("parallelism must be >= 1");
                this.parallelism = n; return this;
            }
            public Builder queueSize(int n) {
                if (n < 1) throw new IllegalArgumentException("queueSize must be >= 1");
                this.queueSize = n; return this;
            }
            public Builder requestTimeout(Duration d) {
                if (d == null || d.isNegative() || d.isZero())
                    throw new IllegalArgumentException("requestTimeout must be positive");
                this.requestTimeout = d; return this;
            }
            /**
             * Zero turns retries off, so each event gets exactly one attempt.
             */
            public Builder maxRetries(int n) {
                if (n < 0) throw new IllegalArgumentException("maxRetries must be >= 0");
                this.maxRetries = n; return this;
            }
            /**
             * Zero is accepted and makes retries immediate.
             */
            public Builder retryInitialBackoff(Duration d) {
                if (d == null || d.isNegative())
                    throw new IllegalArgumentException("retryInitialBackoff must be >= 0");
                this.retryInitialBackoff = d; return this;
            }
            public Builder ordering(Ordering o) { this.ordering = Objects.requireNonNull(o); return this; }
            public Builder failureBehavior(FailureBehavior fb) {
                this.failureBehavior = Objects.requireNonNull(fb); return this; }
            public Config build() { return new Config(this); }
        }
    }

    // ── Metrics ────────────────────────────────────────────────────────

    /**
     * Per-operator async I/O metrics.
     */
    public static final class Metrics {
        private final AtomicLong submitted = new AtomicLong();
        private final AtomicLong completed = new AtomicLong();
        private final AtomicLong dropped = new AtomicLong();
        private final AtomicLong failed = new AtomicLong();
        private final AtomicLong retried = new AtomicLong();
        private final AtomicLong timedOut = new AtomicLong();
        private final AtomicLong requestLatencySumNs = new AtomicLong();
        private final AtomicLong requestLatencyCount = new AtomicLong();

        public long submitted() { return submitted.get(); }
        public long completed() { return completed.get(); }
        public long dropped() { return dropped.get(); }
        public long failed() { return failed.get(); }
        public long retried() { return retried.get(); }
        public long timedOut() { return timedOut.get(); }
        public double avgRequestLatencyNs() {
            long c = requestLatencyCount.get();
            // Averages every attempt, failed and retried ones included. Returns 0.0 before any
            // attempt has finished.
            return c == 0 ? 0.0 : (double) requestLatencySumNs.get() / c;
        }
    }

    @FunctionalInterface
    public interface RequestLatencyListener {
        void onComplete(long latencyNs, boolean success);
    }

    // ── State ──────────────────────────────────────────────────────────

    private final AsyncLookup lookup;
    private final Config config;
    private final Metrics metrics = new Metrics();
    private volatile RequestLatencyListener latencyListener = (ns, ok) -> {};

    /** In-flight slots — limits concurrency to {@code config.parallelism}.
     *  Acquired via {@link #tryStart(Pending)} and released in {@link #completePending(Pending, List)}. */
    private final Object lock = new Object();
    /**
     * Every put, remove and size check happens under lock, so the check and insert in tryStart act
     * as one step.
     */
    private final ConcurrentHashMap<Long, Pending> inFlight = new ConcurrentHashMap<>();
    private final Deque<Pending> backlog = new ArrayDeque<>();
    private final AtomicLong sequenceCounter = new AtomicLong();
    /** Guards {@code nextEmitSeq} for {@link Ordering#PRESERVE_INPUT}; callers
     *  wait on it until their sequence number is next to emit. */
    private final Object orderingLock = new Object();
    /**
     * The next sequence number allowed out of drainEmit. It is read and written only under
     * orderingLock.
     */
    private long nextEmitSeq = 0;
    /** Sequence numbers whose callers gave up; skipped when the ledger advances. Guarded by orderingLock. */
    private final java.util.Set<Long> abandonedSeqs = new java.util.HashSet<>();
    /** Lifecycle flag — once true, process() returns nothing and waiting callers are released. */
    private volatile boolean closed = false;

    /** Dedicated virtual-thread executor for the submit-side indirection. */
    private final ExecutorService executor;

    // ── Construction ───────────────────────────────────────────────────

    public AsyncIOOperator(AsyncLookup lookup, Config config) {
        this.lookup = Objects.requireNonNull(lookup, "lookup");
        this.config = Objects.requireNonNull(config, "config");
        // Each task gets its own virtual thread, named async-io-op-0, async-io-op-1 and so on.
        this.executor = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("async-io-op-", 0).factory());
    }

    /** Convenience: HTTP GET async lookup against a URI derived from each event. */
    public static AsyncIOOperator http(HttpClient httpClient,
                                        Function<StreamEvent, URI> uriBuilder,
                                        Config config) {
        Objects.requireNonNull(httpClient, "httpClient");
        Objects.requireNonNull(uriBuilder, "uriBuilder");
        AsyncLookup lookup = event -> {
            URI uri = uriBuilder.apply(event);
            // A null URI skips the call and forwards the event unchanged.
            if (uri == null) {
                return CompletableFuture.completedFuture(List.of(event));
            }
            // The request carries the operator's timeout, so both the HTTP client and orTimeout
            // limit the attempt.
            var request = HttpRequest.newBuilder(uri)
                .timeout(config.requestTimeout)
                .GET()
                .build();
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(resp -> mergeHttpResponse(event, resp));
        };
        return new AsyncIOOperator(lookup, config);
    }

    public static AsyncIOOperator http(HttpClient httpClient,
                                        Function<StreamEvent, URI> uriBuilder) {
        return http(httpClient, uriBuilder, Config.builder().build());
    }

    /**
     * Convenience: JDBC lookup. Caller provides a {@link JdbcLookup}
     * that performs a blocking JDBC call; the operator runs it on a
     * virtual thread and wraps the result in a {@link CompletableFuture}
     * + back-pressure.
     */
    public static AsyncIOOperator jdbc(JdbcLookup jdbcLookup, Config config) {
        Objects.requireNonNull(jdbcLookup, "jdbcLookup");
        AsyncLookup lookup = event -> {
            try {
                // The blocking call runs inside apply, on the worker's virtual thread.
                Map<String, Object> row = jdbcLookup.lookup(event);
                // No row, or an empty one, forwards the event unchanged rather than failing.
                if (row == null || row.isEmpty()) {
                    return CompletableFuture.completedFuture(List.of(event));
                }
                StreamEvent enriched = mergeEnrichment(event, row);
                return CompletableFuture.completedFuture(List.of(enriched));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    public static AsyncIOOperator jdbc(JdbcLookup jdbcLookup) {
        return jdbc(jdbcLookup, Config.builder().build());
    }

    /** Blocking JDBC lookup contract — the operator runs this on a virtual thread. */
    @FunctionalInterface
    public interface JdbcLookup {
        Map<String, Object> lookup(StreamEvent event) throws Exception;
    }

    // ── LLM as a data-tier operator ────────────────────────────────────

    /**
     * LLM adapter contract — when a {@code map_llm} or {@code llm_extract}
     * operator needs to call an external model, it delegates the actual
     * transport to one of these adapters. The adapter is responsible
     * for whatever auth, retries, and JSON shaping are needed for its
     * specific provider.
     *
     * <p>Adapters return the model's text response as a single string.
     * For {@code map_llm} the string is written straight to the
     * configured output field. For {@code llm_extract} it's parsed as
     * JSON and the schema-declared fields are pulled out.
     */
    @FunctionalInterface
    public interface LlmInvoker {
        /**
         * Invoke the model with the given request. Implementations
         * MUST be safe to call from virtual threads and MUST not block
         * the calling thread indefinitely.
         *
         * @param request prompt + model id + temperature + max tokens
         * @return the model's text response
         * @throws Exception on transient failure (network, timeout, 5xx) —
         *         the operator's retry policy will decide whether to retry
         */
        String complete(Request request) throws Exception;

        /** Inputs to a single LLM call. */
        record Request(String prompt, String model, Double temperature, Integer maxTokens) {}
    }

    /**
     * Build a single-event-to-single-event LLM mapping operator. Sends
     * the prompt to the invoker, takes the model's text response, and
     * writes it to {@code outputField} in the (JSON) event payload.
     *
     * <p>If the input payload isn't a JSON object, it is kept as text
     * under {@code _original} next to the output field.
     */
    public static AsyncIOOperator llmMap(LlmInvoker llm,
                                          Function<StreamEvent, LlmInvoker.Request> requestBuilder,
                                          String outputField,
                                          Config config) {
        Objects.requireNonNull(llm, "llm");
        Objects.requireNonNull(requestBuilder, "requestBuilder");
        if (outputField == null || outputField.isBlank()) {
            throw new IllegalArgumentException("map_llm requires a non-empty outputField");
        }
        AsyncLookup lookup = event -> {
            try {
                LlmInvoker.Request req = requestBuilder.apply(event);
                String response = llm.complete(req);
                // A null model response is written as an empty string.
                StreamEvent updated = writeField(event, outputField,
                    response == null ? "" : response);
                return CompletableFuture.completedFuture(List.of(updated));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    /**
     * Build an LLM-extraction operator. The {@code schemaFields} list
     * names the JSON keys the operator pulls out of the model's
     * response. The model is expected to return a JSON object that
     * contains those keys; the operator merges them into the event
     * payload under the same names.
     *
     * <p>If the model returns non-JSON or omits a schema field, the
     * field is set to {@code null} so downstream operators see an
     * explicit absence rather than a stale value.
     */
    public static AsyncIOOperator llmExtract(LlmInvoker llm,
                                              Function<StreamEvent, LlmInvoker.Request> requestBuilder,
                                              List<String> schemaFields,
                                              Config config) {
        Objects.requireNonNull(llm, "llm");
        Objects.requireNonNull(requestBuilder, "requestBuilder");
        Objects.requireNonNull(schemaFields, "schemaFields");
        AsyncLookup lookup = event -> {
            try {
                LlmInvoker.Request req = requestBuilder.apply(event);
                String response = llm.complete(req);
                // A reply that is not JSON still succeeds, with every schema field set to null.
                Map<String, Object> extracted = parseSchemaFields(response, schemaFields);
                StreamEvent updated = mergeFields(event, extracted);
                return CompletableFuture.completedFuture(List.of(updated));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    // ── MCP as a data-tier operator ────────────────────────────────────

    /**
     * Model-Context-Protocol invoker — the minimum surface the operator
     * needs is "given a tool name and a JSON argument map, run it and
     * return the result".
     */
    @FunctionalInterface
    public interface McpInvoker {
        McpResult call(String toolName, Map<String, Object> args) throws Exception;

        /** Result of a single MCP tool call. */
        record McpResult(boolean success, String output, String error) {}

        /**
         * Whether an MCP server exposing {@code toolName} is connected and
         * available, WITHOUT invoking it. {@link #publish} uses this to
         * skip targets whose connector can't currently be reached.
         *
         * <p>Defaults to {@code true} (assume reachable).
         */
        default boolean available(String toolName) { return true; }
    }

    /**
     * Build an MCP-tool-call operator. For every event, evaluate
     * {@code argsBuilder} to produce the tool's argument map,
     * call the invoker, and write the tool's response string onto
     * {@code outputField} in the event payload.
     *
     * <p>Idempotency-guarded overload: pass a non-null
     * {@code idempotencyKeyFn} + {@code guard} so a key already claimed
     * in the guard is not called again. When {@code idempotencyTokenArg}
     * is also set, the key is injected into the tool args under that
     * name so the server itself can dedupe.
     */
    public static AsyncIOOperator mcpCall(McpInvoker mcp,
                                           String toolName,
                                           Function<StreamEvent, Map<String, Object>> argsBuilder,
                                           String outputField,
                                           Config config) {
        return mcpCall(mcp, toolName, argsBuilder, outputField, config,
                null, null, null);
    }

    public static AsyncIOOperator mcpCall(McpInvoker mcp,
                                           String toolName,
                                           Function<StreamEvent, Map<String, Object>> argsBuilder,
                                           String outputField,
                                           Config config,
                                           Function<StreamEvent, String> idempotencyKeyFn,
                                           IdempotencyGuard guard,
                                           String idempotencyTokenArg) {
        Objects.requireNonNull(mcp, "mcp");
        Objects.requireNonNull(argsBuilder, "argsBuilder");
        if (toolName == null || toolName.isBlank()) {
            throw new IllegalArgumentException("mcp_call requires a non-empty tool");
        }
        // Dedup needs both a key function and a guard. With either one missing, every event calls
        // the tool.
        final boolean dedup = idempotencyKeyFn != null && guard != null;
        // When set, the claimed key is also sent to the tool under this argument name.
        final boolean apiIdempotent = idempotencyTokenArg != null && !idempotencyTokenArg.isBlank();
        AsyncLookup lookup = event -> {
            String key = dedup ? idempotencyKeyFn.apply(event) : null;
            boolean claimed = false;
            boolean called = false;
            try {
                // A null or blank key bypasses the guard, so this event is called without a claim.
                if (key != null && !key.isBlank()) {
                    // A key that is already claimed is not called again. The event is still
                    // forwarded, marked as a skipped duplicate when an output field is set.
                    if (!guard.begin(key)) {
                        // Already claimed — skip the call and mark the event as a duplicate.
                        StreamEvent skipped = (outputField != null && !outputField.isBlank())
                            ? writeField(event, outputField, "{\"status\":\"skipped-duplicate\"}")
                            : event;
                        return CompletableFuture.completedFuture(List.of(skipped));
                    }
                    claimed = true;
                }
                Map<String, Object> args = argsBuilder.apply(event);
                if (claimed && apiIdempotent) {
                    // Copied before the token is added, so the map returned by argsBuilder is
                    // never modified.
                    args = new java.util.LinkedHashMap<>(args);
                    args.put(idempotencyTokenArg, key);
                }
                called = true;
                McpInvoker.McpResult r = mcp.call(toolName, args);
                // A null result counts as failure, the same as success == false.
                if (r == null || !r.success()) {
                    return onPublishFailure(event, outputField, key, claimed, guard,
                            apiIdempotent, "mcp tool '" + toolName + "' failed: "
                                    + (r != null ? r.error() : "null result"));
                }
                // The claim is marked complete only after the tool reports success.
                if (claimed) guard.complete(key);
                StreamEvent out = (outputField != null && !outputField.isBlank())
                    ? writeField(event, outputField, r.output())
                    : event;
                return CompletableFuture.completedFuture(List.of(out));
            } catch (Exception e) {
                // Exceptions thrown before the tool is called release the claim and fail, so the
                // operator's retry applies. Later ones go through the same claim-aware failure
                // policy as a reported failure.
                if (claimed && !called) {
                    guard.fail(key);
                    claimed = false;
                }
                return onPublishFailure(event, outputField, key, claimed, guard,
                        apiIdempotent, String.valueOf(e));
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    /**
     * Failure policy for the MCP call path. Encodes the dedup trade-off:
     * <ul>
     *   <li><b>Not claimed</b> (no key / no guard) — fail, so the
     *       operator's retry policy applies.</li>
     *   <li><b>API-enforced idempotency</b> ({@code claimed && apiIdempotent})
     *       — release the claim and fail, so the retry re-calls and the
     *       server dedupes via the {@code idempotencyTokenArg} key.</li>
     *   <li><b>No API idempotency but claimed</b> — we can't safely
     *       re-call (a replay would republish). Keep the claim and
     *       surface the ambiguous outcome instead of failing: the event
     *       passes through flagged {@code publish-uncertain} so a human
     *       can reconcile.</li>
     * </ul>
     */
    private static CompletableFuture<List<StreamEvent>> onPublishFailure(
            StreamEvent event, String outputField, String key, boolean claimed,
            IdempotencyGuard guard, boolean apiIdempotent, String error) {
        // With server-side dedup the claim is released, so the operator's retry can claim and call
        // again.
        if (claimed && apiIdempotent) {
            guard.fail(key);
            return CompletableFuture.failedFuture(new RuntimeException(error));
        }
        // Without server-side dedup the claim is kept and the future completes normally. The
        // operator's retry therefore never re-calls, and the ambiguous outcome travels with the
        // event instead.
        if (claimed) {
            String flagged = "{\"status\":\"publish-uncertain\",\"error\":"
                    + jsonString(error) + "}";
            StreamEvent out = (outputField != null && !outputField.isBlank())
                ? writeField(event, outputField, flagged)
                : event;
            return CompletableFuture.completedFuture(List.of(out));
        }
        // Unclaimed calls fail normally and get the full retry and FailureBehavior handling.
        return CompletableFuture.failedFuture(new RuntimeException(error));
    }

    private static String jsonString(String s) {
        // Only backslashes and double quotes are escaped. A null string becomes "".
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    // ── Multi-platform parallel publish ────────────────────────────────

    /** One publish destination: a platform name, the MCP tool that
     *  reaches it, and how to build that tool's args from the event. */
    public record PublishTarget(String platform, String tool,
                                 Function<StreamEvent, Map<String, Object>> argsBuilder) {}

    /**
     * Fan-out publish: for one event, call EVERY target's MCP tool and
     * collect the per-platform outcomes onto a single {@code outputField}
     * JSON array (default {@code publishResults}). A failure on one
     * platform does not abort the others — each result records its own
     * {@code status} (PUBLISHED / FAILED / PUBLISH_UNCERTAIN /
     * SKIPPED_DUPLICATE / SKIPPED_NO_CONNECTOR) and any error. The event
     * is forwarded once, after all targets have been tried.
     *
     * <p>Idempotency: with an {@code idempotencyKeyFn} + {@code guard}
     * (and an optional API {@code idempotencyTokenArg}), each
     * (event, platform) gets its own claim so a replay re-launches only
     * the platforms that didn't already publish.
     */
    public static AsyncIOOperator publish(McpInvoker mcp,
                                           List<PublishTarget> targets,
                                           String outputField,
                                           Config config,
                                           Function<StreamEvent, String> idempotencyKeyFn,
                                           IdempotencyGuard guard,
                                           String idempotencyTokenArg,
                                           String stage,
                                           DeadLetterSink dlq) {
        Objects.requireNonNull(mcp, "mcp");
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("publish requires at least one platform target");
        }
        // Results go to publishResults unless a non-blank field is given.
        final String field = (outputField == null || outputField.isBlank())
            ? "publishResults" : outputField;
        final boolean dedup = idempotencyKeyFn != null && guard != null;
        final boolean apiIdempotent = idempotencyTokenArg != null && !idempotencyTokenArg.isBlank();
        // A missing dead-letter sink is replaced with DeadLetterSink.NONE.
        final DeadLetterSink sink = dlq != null ? dlq : DeadLetterSink.NONE;
        AsyncLookup lookup = event -> {
            String base = dedup ? idempotencyKeyFn.apply(event) : null;
            List<Map<String, Object>> results = new ArrayList<>(targets.size());
            // Targets are called one after another, in list order, on the same worker thread.
            // publishOne catches every Exception, so one platform failing does not stop the rest.
            for (PublishTarget t : targets) {
                results.add(publishOne(mcp, t, event, base, guard, apiIdempotent,
                        idempotencyTokenArg, stage, sink));
            }
            // The receipt holds one entry per target, in target order, and the event is forwarded
            // even when every target failed. Per-platform failures therefore never reach the
            // operator's retry or FailureBehavior.
            StreamEvent out = writeField(event, field, results);
            return CompletableFuture.completedFuture(List.of(out));
        };
        return new AsyncIOOperator(lookup, config);
    }

    /** Publish one target, returning its {platform,status,...} receipt
     *  entry. Records failures to {@code dlq} for triage. */
    private static Map<String, Object> publishOne(McpInvoker mcp, PublishTarget t,
                                                  StreamEvent event, String base,
                                                  IdempotencyGuard guard,
                                                  boolean apiIdempotent,
                                                  String tokenArg,
                                                  String stage, DeadLetterSink dlq) {
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("platform", t.platform());
        // Each platform gets its own claim key: base "evt-7" and platform "blog" give
        // "evt-7:blog". A null or blank base turns dedup off for every target.
        String key = (base == null || base.isBlank()) ? null : base + ":" + t.platform();
        boolean claimed = false;
        boolean called = false;
        try {
            if (key != null) {
                // Already claimed, so this platform is reported as skipped and not called.
                if (!guard.begin(key)) {
                    result.put("status", "SKIPPED_DUPLICATE");
                    return result;
                }
                claimed = true;
            }
            // Preflight: if this platform's MCP connector isn't available,
            // release the claim and skip it; the other platforms still publish.
            if (!mcp.available(t.tool())) {
                // An unreachable connector releases the claim, so a later replay can try this
                // platform again.
                if (claimed) guard.fail(key);
                result.put("status", "SKIPPED_NO_CONNECTOR");
                result.put("tool", t.tool());
                return result;
            }
            // Copied so the token can be added without changing the map the target's argsBuilder
            // returned.
            Map<String, Object> args = new java.util.LinkedHashMap<>(t.argsBuilder().apply(event));
            if (claimed && apiIdempotent) args.put(tokenArg, key);
            called = true;
            McpInvoker.McpResult r = mcp.call(t.tool(), args);
            if (r == null || !r.success()) {
                String err = r != null ? r.error() : "null result";
                // API-enforced: release the claim so a replay re-calls.
                // Otherwise keep the claim (never re-call) and surface the
                // ambiguous outcome for human reconciliation.
                if (claimed && apiIdempotent) guard.fail(key);
                // If the call was claimed without server-side dedup, the claim is kept so a replay
                // never re-calls this platform, and the outcome is reported as uncertain. Every
                // other failure is FAILED.
                String status = (claimed && !apiIdempotent) ? "PUBLISH_UNCERTAIN" : "FAILED";
                result.put("status", status);
                result.put("error", err);
                deadLetter(dlq, stage, t, key, event, status, err);
                return result;
            }
            // Completed only after success, so a platform whose claim was released can still
            // publish on replay.
            if (claimed) guard.complete(key);
            result.put("status", "PUBLISHED");
            if (r.output() != null && !r.output().isBlank()) result.put("output", r.output());
            return result;
        } catch (Exception e) {
            // Exceptions thrown before the call release the claim, so a replay can try this
            // platform again. Later ones follow the same claim and status rules as a reported
            // failure.
            if (claimed && !called) {
                guard.fail(key);
                claimed = false;
            }
            if (claimed && apiIdempotent) guard.fail(key);
            String status = (claimed && !apiIdempotent) ? "PUBLISH_UNCERTAIN" : "FAILED";
            result.put("status", status);
            result.put("error", String.valueOf(e));
            deadLetter(dlq, stage, t, key, event, status, String.valueOf(e));
            return result;
        }
    }

    private static void deadLetter(DeadLetterSink dlq, String stage, PublishTarget t,
                                    String key, StreamEvent event, String status, String error) {
        // Any RuntimeException while building or writing the dead letter is swallowed, so the
        // receipt entry is returned unchanged.
        try {
            String payload = new String(event.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8);
            dlq.deadLetter(new DeadLetterSink.DeadLetter(stage, t.platform(), t.tool(),
                    key, payload, status, error, System.currentTimeMillis()));
        } catch (RuntimeException ignored) { /* sink is best-effort */ }
    }

    // ── ML as a data-tier operator ─────────────────────────────────────

    /**
     * ML predictor adapter contract. The tenant supplies a predictor that
     * knows how to score against whichever inference backend they trust:
     * a local runtime, a remote endpoint, or a toy in-memory model for
     * tests.
     */
    @FunctionalInterface
    public interface MlPredictor {
        /**
         * Score an event. {@code model} is the logical model name from
         * the operator config; the predictor resolves it however it
         * likes (cached handle, on-disk artifact, remote endpoint).
         *
         * @return label map (e.g. {"label": "fraud", "score": 0.97}).
         *         A {@code null} return is written as an empty map.
         */
        Map<String, Object> predict(String model, Map<String, Object> features) throws Exception;
    }

    /** ML training adapter contract: fit {@code model} on a batch of feature rows and labels. */
    @FunctionalInterface
    public interface MlTrainer {
        void train(String model, List<String> featureNames, String labelField,
                   double[][] features, double[] labels) throws Exception;
    }

    /**
     * Build an ML inference operator. For each event:
     * <ol>
     *   <li>Evaluate {@code featureBuilder} to produce the predictor's
     *       input map.</li>
     *   <li>Call {@link MlPredictor#predict}.</li>
     *   <li>Write the prediction map onto {@code outputField} in the
     *       event payload.</li>
     * </ol>
     */
    public static AsyncIOOperator mlPredict(MlPredictor predictor,
                                             String model,
                                             Function<StreamEvent, Map<String, Object>> featureBuilder,
                                             String outputField,
                                             Config config) {
        Objects.requireNonNull(predictor, "predictor");
        Objects.requireNonNull(featureBuilder, "featureBuilder");
        if (model == null || model.isBlank()) {
            throw new IllegalArgumentException("ml_predict requires a non-empty model");
        }
        if (outputField == null || outputField.isBlank()) {
            throw new IllegalArgumentException("ml_predict requires a non-empty outputField");
        }
        AsyncLookup lookup = event -> {
            try {
                Map<String, Object> features = featureBuilder.apply(event);
                Map<String, Object> prediction = predictor.predict(model, features);
                // A null prediction is written as an empty object.
                StreamEvent updated = writeField(event, outputField,
                    prediction == null ? Collections.emptyMap() : prediction);
                return CompletableFuture.completedFuture(List.of(updated));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    // ── WASM as a data-tier operator ───────────────────────────────────

    /**
     * WASM runner contract. The tenant supplies a runner that knows how
     * to load + execute the module referenced by {@code module}, e.g. an
     * embedded WASM runtime or a remote WASM-hosting service.
     *
     * <p>The operator runs the call on a virtual thread and bounds it
     * with the configured request timeout.
     */
    @FunctionalInterface
    public interface WasmRunner {
        /**
         * Process {@code payload} through the WASM module at {@code module}.
         * Returns the module's output bytes. A {@code null} return is
         * interpreted as "module chose to filter this event" and the
         * operator returns an empty list (drop).
         */
        byte[] process(String module, byte[] payload) throws Exception;
    }

    /**
     * Build a WASM function operator. The module contract is conservative
     * — bytes in, bytes out — so the same module ports across runtimes.
     */
    public static AsyncIOOperator wasm(WasmRunner runner, String module, Config config) {
        Objects.requireNonNull(runner, "runner");
        if (module == null || module.isBlank()) {
            throw new IllegalArgumentException("wasm requires a non-empty module");
        }
        AsyncLookup lookup = event -> {
            try {
                // Only the first payloadLength bytes are passed to the runner, as a fresh copy. An
                // empty payload is sent as a zero-length array.
                byte[] payload = event.payloadLength() > 0
                    ? java.util.Arrays.copyOfRange(event.payloadDirect(), 0, event.payloadLength())
                    : new byte[0];
                byte[] out = runner.process(module, payload);
                // A null output drops the event, while a zero-length array is kept as an empty
                // payload.
                if (out == null) {
                    // Module filtered the event; emit nothing.
                    return CompletableFuture.completedFuture(List.of());
                }
                // Module can transform the payload entirely — replace the
                // event's payload buffer with the module's output.
                StreamEvent updated = replacePayload(event, out);
                return CompletableFuture.completedFuture(List.of(updated));
            } catch (Exception e) {
                return CompletableFuture.failedFuture(e);
            }
        };
        return new AsyncIOOperator(lookup, config);
    }

    /** Replace a StreamEvent's payload buffer with the supplied bytes. */
    static StreamEvent replacePayload(StreamEvent input, byte[] payload) {
        // All of the input's metadata is kept; only the payload bytes change.
        return StreamEvent.builder()
            .id(input.getId())
            .topic(input.getTopic())
            .type(input.getType())
            .key(input.getKey())
            .payloadDirect(payload)
            .headers(input.getHeaders())
            .timestampEpochMillis(input.getTimestampEpochMillis())
            .partition(input.getPartition())
            .offset(input.getOffset())
            .build();
    }

    // ── Helpers shared by LLM / MCP / ML / WASM operators ──────────────

    /**
     * Extract the schema fields from a model response. Accepts:
     * <ul>
     *   <li>Pure JSON: {@code {"sentiment":"positive"}} — parsed directly.</li>
     *   <li>Markdown-wrapped: ```` ```json\n{...}\n``` ```` — fence stripped.</li>
     * </ul>
     *
     * @param response  raw model output
     * @param fields    keys to pull out of the parsed object
     * @return map of {key → value} (missing keys → null)
     */
    static Map<String, Object> parseSchemaFields(String response, List<String> fields) {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        Map<String, Object> parsed = null;
        if (response != null && !response.isBlank()) {
            // For example, "```json\n{\"a\":1}\n```" becomes {"a":1} before parsing.
            String json = stripJsonFence(response.trim());
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = MAPPER.readValue(json, Map.class);
                parsed = m;
            } catch (Exception ignored) {
                // fall through with empty parsed → every field null
                parsed = null;
            }
        }
        // Every requested field appears in the result. It is null when the response was blank, was
        // not a JSON object, or lacked the key.
        for (String f : fields) {
            out.put(f, parsed != null ? parsed.get(f) : null);
        }
        return out;
    }

    /** Strip ```` ``` ```` fences and the optional "json" language tag. */
    private static String stripJsonFence(String s) {
        if (s.startsWith("```")) {
            // Everything up to and including the first newline is the fence line plus any language
            // tag.
            int firstNl = s.indexOf('\n');
            if (firstNl > 0) s = s.substring(firstNl + 1);
            // Only a closing fence at the very end is removed. Trailing whitespace was already
            // trimmed by the caller.
            if (s.endsWith("```")) s = s.substring(0, s.length() - 3);
        }
        return s.trim();
    }

    /**
     * Write a single field onto an event's payload JSON. Routed through
     * {@link #mergeFields} so the merge logic has one source of truth.
     */
    static StreamEvent writeField(StreamEvent input, String field, Object value) {
        return mergeFields(input, Collections.singletonMap(field, value));
    }

    /**
     * Merge a map of {field → value} into the event's JSON payload.
     * <ul>
     *   <li>Existing fields with the same name are overwritten.</li>
     *   <li>Non-JSON payloads are wrapped — an object
     *       {@code {"_original": <text>, ...fields}} is synthesised so
     *       no bytes are lost.</li>
     *   <li>{@code _enriched_<name>} prefix conventions are NOT applied
     *       here — the caller decides whether fields should be namespaced.</li>
     * </ul>
     *
     * <p>If serialisation / parsing fails the input is returned unchanged
     * with a warning logged — mirrors {@link #mergeEnrichment}.
     */
    static StreamEvent mergeFields(StreamEvent input, Map<String, Object> fields) {
        try {
            Map<String, Object> merged = new java.util.LinkedHashMap<>();
            if (input.payloadLength() > 0) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> existing = MAPPER.readValue(
                        input.payloadDirect(), 0, input.payloadLength(), Map.class);
                    merged.putAll(existing);
                } catch (Exception nonJson) {
                    // Wrap the original payload so it isn't lost.
                    merged.put("_original",
                        new String(input.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            // Added fields are applied last, so they overwrite existing keys of the same name,
            // _original included.
            merged.putAll(fields);
            byte[] payload = MAPPER.writeValueAsBytes(merged);
            return StreamEvent.builder()
                .id(input.getId())
                .topic(input.getTopic())
                .type(input.getType())
                .key(input.getKey())
                .payloadDirect(payload)
                .headers(input.getHeaders())
                .timestampEpochMillis(input.getTimestampEpochMillis())
                .partition(input.getPartition())
                .offset(input.getOffset())
                .build();
        } catch (Exception e) {
            // A failed merge returns the original event. Callers see no error, and the new fields
            // are lost.
            log.warn("Field merge failed for event {}: {}", input.getId(), e.getMessage());
            return input;
        }
    }

    // ── StreamOperator implementation ──────────────────────────────────

    /**
     * Process one event. <b>BLOCKING</b> within the synchronous
     * operator-chain contract: the call returns when the lookup
     * completes (or finally fails), but the underlying I/O runs on a
     * background virtual thread.
     *
     * <p>{@link Ordering#PRESERVE_INPUT} ordering is enforced via the
     * sequence-number ledger — output emits strictly in input order
     * even when completions are out-of-order.
     */
    @Override
    public List<StreamEvent> process(StreamEvent event) {
        // After close(), every new event is answered with an empty list and takes no sequence
        // number.
        if (closed) return List.of();
        // Sequence numbers start at 0 to match nextEmitSeq. They are taken before the slot check,
        // so output order follows call order, not which lookup starts first.
        long seq = sequenceCounter.getAndIncrement();
        Pending pending = new Pending(seq, event);
        metrics.submitted.incrementAndGet();

        // Try to acquire a slot.
        boolean started = tryStart(pending);
        // An event that misses a slot waits in the backlog until completePending promotes it.
        if (!started) {
            // No free slot → queue it, dropping the oldest backlog entry
            // if the queue is full.
            enqueueOrDropOldest(pending);
        }

        // Block until this event's completion lands.
        try {
            // The completion future only ever completes with a list (lookup result, failure
            // fallback, or empty on drop or close), never exceptionally.
            List<StreamEvent> myResult = pending.completion.get();
            return drainEmit(seq, myResult);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            abandonSeq(seq);
            return List.of();
        } catch (ExecutionException e) {
            // Should not happen — the completion future is never completed exceptionally.
            log.error("Async I/O operator internal completion failure", e.getCause());
            return List.of();
        }
    }

    private boolean tryStart(Pending pending) {
        synchronized (lock) {
            // The slot is reserved under lock. The lookup itself is submitted only after the lock
            // is released.
            if (inFlight.size() >= config.parallelism) return false;
            inFlight.put(pending.sequence, pending);
        }
        submitInFlight(pending);
        return true;
    }

    private void enqueueOrDropOldest(Pending pending) {
        Pending toDrop = null;
        synchronized (lock) {
            // When the backlog is full, the oldest waiting event is evicted, never the new one,
            // and the eviction counts as dropped. With queueSize 1000, the 1001st waiting event
            // pushes out the first.
            if (backlog.size() >= config.queueSize) {
                toDrop = backlog.pollFirst();
                metrics.dropped.incrementAndGet();
            }
            backlog.addLast(pending);
        }
        if (toDrop != null) {
            // Completing the evicted event with an empty list unblocks its process() caller, which
            // then emits nothing. This happens outside the lock.
            toDrop.completion.complete(List.of());
        }
    }

    private void submitInFlight(Pending pending) {
        executor.submit(() -> {
            runWithRetry(pending, 0);
        });
    }

    private void runWithRetry(Pending pending, int attempt) {
        // Each attempt is timed from its own start, so backoff sleeps are not part of any latency
        // sample.
        long startNs = System.nanoTime();
        CompletableFuture<List<StreamEvent>> future;
        try {
            future = lookup.apply(pending.event);
            // A null future from a lookup counts as success, and the original event passes through
            // unchanged.
            if (future == null) {
                future = CompletableFuture.completedFuture(List.of(pending.event));
            }
        } catch (Throwable t) {
            // A lookup that throws synchronously takes the same retry path as one whose future
            // fails.
            future = CompletableFuture.failedFuture(t);
        }

        // Apply timeout to the whole future chain.
        future = future.orTimeout(config.requestTimeout.toMillis(),
            java.util.concurrent.TimeUnit.MILLISECONDS);

        // The timeout chained above is applied again on every attempt, so each try gets the full
        // requestTimeout. Adapters that do their work inside apply() (JDBC, LLM, MCP, ML, WASM,
        // publish) return an already-completed future, so for them it only bounds work still
        // pending after apply returns, such as the HTTP send.
        future.whenComplete((result, error) -> {
            // Latency totals include every attempt, failed ones too. The listener below hears only
            // the final outcome of the event.
            long latencyNs = System.nanoTime() - startNs;
            pending.latencyNanos = latencyNs;
            metrics.requestLatencySumNs.addAndGet(latencyNs);
            metrics.requestLatencyCount.incrementAndGet();

            if (error != null) {
                // The TimeoutException can arrive directly from orTimeout or wrapped one level, so
                // both are checked. Every timed-out attempt is counted, including ones that are
                // later retried.
                boolean isTimeout = error instanceof TimeoutException ||
                                    (error.getCause() instanceof TimeoutException);
                if (isTimeout) metrics.timedOut.incrementAndGet();
                // maxRetries counts retries after the first attempt. With the default of 2, an
                // event gets at most three attempts.
                if (attempt < config.maxRetries) {
                    metrics.retried.incrementAndGet();
                    // Backoff doubles per retry. With the default 50 ms, the first retry waits 50
                    // ms and the second 100 ms. A zero initial backoff retries at once.
                    long backoffMs = config.retryInitialBackoff.toMillis() * (1L << attempt);
                    // The retry is handed back to the executor, so the sleep runs on a virtual
                    // thread rather than on the thread that completed the failed future.
                    executor.submit(() -> {
                        try {
                            if (backoffMs > 0) Thread.sleep(backoffMs);
                            runWithRetry(pending, attempt + 1);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // An interrupt during backoff ends the event through the failure
                            // policy with no further attempt.
                            completePending(pending, applyFailure(pending.event, ie));
                        }
                    });
                } else {
                    metrics.failed.incrementAndGet();
                    // The listener is called once per event, and only when the event succeeds or
                    // runs out of retries.
                    latencyListener.onComplete(latencyNs, false);
                    completePending(pending, applyFailure(pending.event, error));
                }
            } else {
                metrics.completed.incrementAndGet();
                latencyListener.onComplete(latencyNs, true);
                // A null successful result emits nothing.
                completePending(pending, result != null ? result : List.of());
            }
        });
    }

    /**
     * Runs on whichever thread finished the attempt. The slot is freed and a backlog event
     * promoted before this pending is resolved, so the concurrency limit is refilled even while
     * this event's caller is held in drainEmit.
     */
    private void completePending(Pending pending, List<StreamEvent> result) {
        // Promote backlog head into inFlight FIRST so other process()
        // callers can make progress even if downstream resolution lags.
        Pending promote = null;
        synchronized (lock) {
            // Removing first frees the slot that the check below refills. Moves into inFlight only
            // happen under the same lock that tryStart uses, so parallelism is never exceeded.
            inFlight.remove(pending.sequence);
            if (inFlight.size() < config.parallelism && !backlog.isEmpty()) {
                promote = backlog.pollFirst();
                if (promote != null) inFlight.put(promote.sequence, promote);
            }
        }
        // Submitted after the lock is released, as in tryStart.
        try {
            if (promote != null) submitInFlight(promote);
        } finally {
            // Now resolve THIS pending — unblocks its process() caller.
            pending.completion.complete(result);
        }
    }

    /**
     * Release this event's result in input order. For
     * {@link Ordering#UNORDERED} there's no waiting — just return.
     * <p>
     * For {@link Ordering#PRESERVE_INPUT} the calling thread blocks
     * until its sequence number becomes the next one to emit (or the
     * operator is closed).
     */
    private List<StreamEvent> drainEmit(long mySeq, List<StreamEvent> myResult) {
        if (config.ordering == Ordering.UNORDERED) {
            return myResult;
        }
        synchronized (orderingLock) {
            // A PRESERVE_INPUT caller waits here until every lower sequence number has passed,
            // even if its own completion landed first. Dropped and failed events still reach this
            // point with an empty or fallback list, so their sequence numbers are consumed and
            // later callers are not stuck behind them. close() sets closed and notifies, which
            // releases every waiter regardless of order.
            while (nextEmitSeq != mySeq && !closed) {
                try {
                    orderingLock.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    abandonSeq(mySeq);
                    return List.of();
                }
            }
            // Advance the ledger and wake everyone. notifyAll is needed because only the caller
            // holding the new nextEmitSeq can proceed, and any number of others may be waiting.
            nextEmitSeq++;
            while (abandonedSeqs.remove(nextEmitSeq)) nextEmitSeq++;
            orderingLock.notifyAll();
            return myResult;
        }
    }

    /** Gives up mySeq's turn without output, so later callers are not held behind it. */
    private void abandonSeq(long mySeq) {
        if (config.ordering == Ordering.UNORDERED) return;
        synchronized (orderingLock) {
            abandonedSeqs.add(mySeq);
            while (abandonedSeqs.remove(nextEmitSeq)) nextEmitSeq++;
            orderingLock.notifyAll();
        }
    }

    /**
     * Decide the failure path. Returns the events the operator should
     * emit downstream (possibly empty for {@link FailureBehavior#DROP}).
     */
    private List<StreamEvent> applyFailure(StreamEvent input, Throwable cause) {
        // Reached once per event, after retries are exhausted or the backoff sleep is interrupted.
        return switch (config.failureBehavior) {
            case DROP -> List.of();
            case PASS_THROUGH -> List.of(input);
            case EMIT_ERROR -> List.of(buildErrorEvent(input, cause));
        };
    }

    /** Build a structured async_io_error event for a failed lookup. */
    private static StreamEvent buildErrorEvent(StreamEvent input, Throwable cause) {
        try {
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("error", "async_io_failure");
            payload.put("originalEventId", input.getId());
            // A cause without a message is recorded as the string "null".
            payload.put("cause", cause != null ? String.valueOf(cause.getMessage()) : "unknown");
            payload.put("causeType", cause != null ? cause.getClass().getName() : "unknown");
            byte[] bytes = MAPPER.writeValueAsBytes(payload);
            // The error event goes to the input topic plus "-errors" ("orders" becomes
            // "orders-errors"), or to "async-io-errors" when the input has no topic. It gets a
            // fresh timestamp and does not copy the input's id, headers, partition or offset.
            return StreamEvent.builder()
                .topic((input.getTopic() != null ? input.getTopic() : "async-io") + "-errors")
                .type("async_io_error")
                .key(input.getKey())
                .payloadDirect(bytes)
                .timestampEpochMillis(System.currentTimeMillis())
                .build();
        } catch (Exception serializationError) {
            log.error("Failed to serialize async_io_error event", serializationError);
            // This fallback error event has no payload and no key.
            return StreamEvent.builder()
                .topic("async-io-errors")
                .type("async_io_error")
                .timestampEpochMillis(System.currentTimeMillis())
                .build();
        }
    }

    /**
     * Convert an HTTP response into an enriched event by merging the
     * JSON response body onto the original payload. The body is
     * inserted under {@code _enriched_<field>} keys so the original
     * payload's user fields stay intact and downstream SQL can
     * clearly distinguish enrichment vs original.
     */
    private static List<StreamEvent> mergeHttpResponse(
            StreamEvent input, HttpResponse<byte[]> resp) {
        // Any status outside 200–299, or an empty body, fails the attempt; a 204 with no body
        // fails too. Throwing inside thenApply fails the future, which sends the attempt into the
        // retry path.
        if (resp == null || resp.statusCode() / 100 != 2 ||
            resp.body() == null || resp.body().length == 0) {
            throw new RuntimeException(
                "HTTP " + (resp == null ? "?" : resp.statusCode()) + " from lookup");
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = MAPPER.readValue(resp.body(), Map.class);
            return List.of(mergeEnrichment(input, body));
        } catch (Exception parseError) {
            // A body that is not a JSON object, such as an array or plain text, fails the attempt
            // the same way.
            throw new RuntimeException("Failed to parse JSON response body", parseError);
        }
    }

    /**
     * Merge {@code enrichment} into the event's payload under
     * {@code _enriched_<key>} namespacing. If the original payload
     * isn't JSON we wrap it: {@code {"_original": <text>, ...enrichment}}.
     */
    static StreamEvent mergeEnrichment(StreamEvent input, Map<String, Object> enrichment) {
        try {
            Map<String, Object> merged = new java.util.LinkedHashMap<>();
            if (input.payloadLength() > 0) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> existing = MAPPER.readValue(
                        input.payloadDirect(), 0, input.payloadLength(), Map.class);
                    // Only a JSON object parses into the map. Any other payload, a JSON array
                    // included, is kept as text under _original.
                    merged.putAll(existing);
                } catch (Exception nonJson) {
                    merged.put("_original",
                        new String(input.payloadDirect(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, Object> e : enrichment.entrySet()) {
                // Every enrichment key is namespaced, so {"city":"Oslo"} lands as
                // "_enriched_city". Original fields without that prefix are never overwritten.
                merged.put("_enriched_" + e.getKey(), e.getValue());
            }
            byte[] payload = MAPPER.writeValueAsBytes(merged);
            return StreamEvent.builder()
                .id(input.getId())
                .topic(input.getTopic())
                .type(input.getType())
                .key(input.getKey())
                .payloadDirect(payload)
                .headers(input.getHeaders())
                .timestampEpochMillis(input.getTimestampEpochMillis())
                .partition(input.getPartition())
                .offset(input.getOffset())
                .build();
        } catch (Exception e) {
            log.warn("Enrichment merge failed for event {}: {}", input.getId(), e.getMessage());
            // When serialisation fails, the original event is emitted as if no enrichment had
            // happened.
            return input;
        }
    }

    // ── Public observability accessors ──────────────────────────────────

    public Metrics metrics() { return metrics; }

    public int inFlightCount() {
        synchronized (lock) { return inFlight.size(); }
    }

    public int backlogSize() {
        synchronized (lock) { return backlog.size(); }
    }

    public Config config() { return config; }

    public void setLatencyListener(RequestLatencyListener listener) {
        // Null resets to a no-op listener, so the completion path can call it without a null
        // check.
        this.latencyListener = listener != null
            ? listener
            : (ns, ok) -> {};
    }

    // ── Lifecycle ──────────────────────────────────────────────────────

    @Override
    public void close() {
        // Set before shutdown, so process() stops accepting events while workers drain.
        closed = true;
        executor.shutdown();
        try {
            // Running workers get up to two seconds to finish before they are interrupted.
            if (!executor.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        // Drain pending completions — every blocked process() caller wakes.
        synchronized (lock) {
            // Events still in flight or queued are completed with an empty list, so their blocked
            // process() callers return. complete() has no effect on futures already resolved.
            for (Pending p : inFlight.values()) {
                p.completion.complete(List.of());
            }
            for (Pending p : backlog) {
                p.completion.complete(List.of());
            }
            inFlight.clear();
            backlog.clear();
        }
        // Wakes callers parked in drainEmit. They see closed and return without waiting for
        // earlier sequence numbers.
        synchronized (orderingLock) {
            orderingLock.notifyAll();
        }
    }

    // ── Internal types ─────────────────────────────────────────────────

    /** Per-event in-flight slot — completion is shared between the
     *  calling processor-loop thread and the worker that resolves the
     *  future. */
    private static final class Pending {
        final long sequence;
        final StreamEvent event;
        /**
         * Completed once with the list to emit. Later complete() calls, for example from close(),
         * have no effect.
         */
        final CompletableFuture<List<StreamEvent>> completion = new CompletableFuture<>();
        /**
         * Written by the thread that finished the attempt, and overwritten on each retry, so it
         * holds the last attempt's latency.
         */
        volatile long latencyNanos;

        Pending(long sequence, StreamEvent event) {
            this.sequence = sequence;
            this.event = event;
        }
    }

    /** Snapshot of in-flight sequence numbers. */
    List<Long> inFlightSnapshot() {
        synchronized (lock) {
            // Copied under lock, so the snapshot does not change afterwards. Its order follows the
            // map, not the sequence.
            return Collections.unmodifiableList(new ArrayList<>(inFlight.keySet()));
        }
    }
}
