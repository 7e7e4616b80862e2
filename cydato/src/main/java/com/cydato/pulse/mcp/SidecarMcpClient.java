package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.observability.PulseTracer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulse-side IPC client that forwards MCP tool calls into the
 * plugin-host sidecar over loopback HTTP.
 *
 * <h3>Security model</h3>
 * <ul>
 *   <li>Calls go to 127.0.0.1 only.</li>
 *   <li>Tool, catalogue and shutdown calls carry
 *       {@code Authorization: Bearer <token>}.</li>
 * </ul>
 *
 * <h3>Availability model</h3>
 * <ul>
 *   <li>{@link #hasTool(String)} returns {@code false} rather than throwing
 *       when the sidecar is unreachable.</li>
 *   <li>{@link #executeTool(String, Map)} returns a {@link McpTool.ToolResult#fail(String)}
 *       with an explanatory error, never propagates the underlying IO exception.</li>
 * </ul>
 */
public final class SidecarMcpClient {

    private static final Logger log = LoggerFactory.getLogger(SidecarMcpClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final URI baseUri;
    private final String authToken;
    private final HttpClient http;
    /**
     * Applies only to executeTool; the other calls use fixed timeouts of 2 or 5 seconds.
     */
    private final Duration toolTimeout;

    /** Cached snapshot of the sidecar's current tool catalogue. {@code null} = not yet fetched. */
    private final AtomicReference<Map<String, Map<String, Object>>> toolCatalog = new AtomicReference<>(null);
    /** Prevents concurrent catalogue refreshes. */
    private final AtomicBoolean refreshInFlight = new AtomicBoolean(false);

    /** Most recent error message; {@code null} after a successful call. */
    private final AtomicReference<String> lastError = new AtomicReference<>();

    public SidecarMcpClient(int hostPort, String authToken, Duration toolTimeout) {
        // Accepts ports 1 through 65535 only, so the URI is always built from a valid port.
        if (hostPort <= 0 || hostPort > 65535) {
            throw new IllegalArgumentException("hostPort out of range: " + hostPort);
        }
        this.baseUri = URI.create("http://127.0.0.1:" + hostPort);
        this.authToken = Objects.requireNonNull(authToken, "authToken");
        this.toolTimeout = Objects.requireNonNull(toolTimeout, "toolTimeout");
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .build();
    }

    // ── Public surface ──

    /**
     * Executes a tool on the sidecar. IO failures land in the returned
     * {@link McpTool.ToolResult}'s {@code error} field so callers can treat
     * the call uniformly with in-process results.
     */
    public McpTool.ToolResult executeTool(String toolName, Map<String, Object> params) {
        Objects.requireNonNull(toolName, "toolName");
        // A null params map is sent as an empty JSON object rather than null.
        if (params == null) params = Map.of();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("toolName", toolName);
        body.put("params", params);
        // try-with-resources closes the span on every path: the early return, the normal return
        // and the catch.
        try (var span = PulseTracer
                .startSpan("pulse.mcp.call")
                .attr("mcp.tool", toolName)
                .attr("mcp.transport", "sidecar")) {
            byte[] payload = MAPPER.writeValueAsBytes(body);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(baseUri.resolve("/tools/execute"))
                    .header("Authorization", "Bearer " + authToken)
                    .header("Content-Type", "application/json")
                    .timeout(toolTimeout)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                    .build();
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // The status is recorded before it is checked, so failed calls also carry it in the
            // trace.
            span.attr("mcp.http_status", res.statusCode());
            // Any status other than 200, even another 2xx, is a failure and the body is not read.
            if (res.statusCode() != 200) {
                String err = "plugin host returned HTTP " + res.statusCode();
                lastError.set(err);
                span.attr("mcp.outcome", "http_error");
                return McpTool.ToolResult.fail(err);
            }
            Map<String, Object> parsed = MAPPER.readValue(res.body(), new TypeReference<>() {});
            // Only a JSON boolean true counts; a string "true" or a missing field yields success
            // false.
            boolean success = Boolean.TRUE.equals(parsed.get("success"));
            String output = parsed.get("output") == null ? null : String.valueOf(parsed.get("output"));
            String error = parsed.get("error") == null ? null : String.valueOf(parsed.get("error"));
            // Cleared even when the tool itself failed, because the host answered; lastError thus
            // tracks transport problems, not tool errors.
            lastError.set(null);
            span.attr("mcp.outcome", success ? "ok" : "tool_error");
            return new McpTool.ToolResult(success, output, error);
        } catch (Exception e) {
            // Restores the interrupt flag that send cleared, so callers further up can still see
            // the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // This branch also catches JSON errors in the reply, so a malformed body is reported
            // with the same "plugin host unreachable" prefix, e.g. "plugin host unreachable:
            // ConnectException: …".
            String err = "plugin host unreachable: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage());
            lastError.set(err);
            log.warn("executeTool({}) failed: {}", toolName, err);
            return McpTool.ToolResult.fail(err);
        }
    }

    /**
     * Refreshes the tool catalogue from the sidecar. No-op if a refresh is
     * already in flight.
     */
    public void refreshToolCatalog() {
        // A caller that loses this race returns at once without waiting, so it may then see the
        // old or a still-null catalogue.
        if (!refreshInFlight.compareAndSet(false, true)) return;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(baseUri.resolve("/tools"))
                    .header("Authorization", "Bearer " + authToken)
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // A non-200 reply leaves the cached catalogue and lastError as they were.
            if (res.statusCode() != 200) {
                log.warn("refreshToolCatalog: HTTP {}", res.statusCode());
                return;
            }
            Map<String, Object> parsed = MAPPER.readValue(res.body(), new TypeReference<>() {});
            Object tools = parsed.get("tools");
            // A reply without a "tools" list also returns early, keeping the old catalogue and
            // lastError.
            if (!(tools instanceof List<?> list)) return;
            Map<String, Map<String, Object>> next = new LinkedHashMap<>();
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    Object n = m.get("name");
                    // Entries with a missing, non-string or blank name are skipped; for a repeated
                    // name the later descriptor replaces the earlier one but keeps its position.
                    if (n instanceof String name && !name.isBlank()) {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        // Only string keys are copied, which makes the descriptor a Map<String,
                        // Object>.
                        m.forEach((k, v) -> { if (k instanceof String s) entry.put(s, v); });
                        next.put(name, entry);
                    }
                }
            }
            // The whole map is swapped in one set, so readers see either the old catalogue or the
            // new one, never a mix.
            toolCatalog.set(Collections.unmodifiableMap(next));
            lastError.set(null);
            log.debug("Sidecar tool catalog refreshed — {} tool(s)", next.size());
        } catch (Exception e) {
            log.warn("refreshToolCatalog failed: {}", e.getMessage());
            lastError.set("refresh failed: " + e.getMessage());
        } finally {
            // Reset in finally so a failed or early-returning refresh does not block later
            // refreshes.
            refreshInFlight.set(false);
        }
    }

    /**
     * Synchronous hit test. If the catalogue has not been fetched yet, a
     * refresh is attempted first.
     */
    public boolean hasTool(String toolName) {
        // The catalogue is fetched here only while it is null; once loaded, only an explicit
        // refreshToolCatalog call updates it, and a failed first fetch makes each later call
        // retry.
        Map<String, Map<String, Object>> snapshot = toolCatalog.get();
        if (snapshot == null) {
            refreshToolCatalog();
            snapshot = toolCatalog.get();
        }
        return snapshot != null && snapshot.containsKey(toolName);
    }

    public List<Map<String, Object>> listTools() {
        Map<String, Map<String, Object>> snapshot = toolCatalog.get();
        if (snapshot == null) {
            refreshToolCatalog();
            snapshot = toolCatalog.get();
        }
        // Returns an empty list when no catalogue could be loaded; the list is in the order the
        // sidecar listed the tools.
        return snapshot == null ? List.of() : List.copyOf(snapshot.values());
    }

    /**
     * Sends no Authorization header, uses a 2-second timeout and leaves lastError untouched; any
     * exception gives false.
     */
    public boolean isHealthy() {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(baseUri.resolve("/health"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            return res.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null after the last execute or refresh succeeded.
     */
    public String lastError() { return lastError.get(); }

    /** Best-effort fire-and-forget shutdown. */
    public void requestShutdown() {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(baseUri.resolve("/shutdown"))
                    .header("Authorization", "Bearer " + authToken)
                    .timeout(Duration.ofSeconds(2))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            // The response is discarded and its status not checked; failures are logged only at
            // debug level.
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            log.debug("requestShutdown: {}", e.getMessage());
        }
    }
}
