package com.cydato.mcp.observability;

import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured tracer for MCP tool calls integrated with OpenTelemetry.
 *
 * <p>
 * Wraps the full lifecycle of a tool call — start, end, success, failure,
 * denial — with <b>both</b> metrics and OpenTelemetry distributed tracing
 * spans, and records each call in the audit log.
 *
 * <h3>Context propagation</h3>
 * The {@link #traceStart(ToolCallRequest)} method creates an OTel {@link Span}
 * and enters its scope, making it the <b>current active span</b>.
 * {@link #traceEnd} later ends the span it finds as the current span.
 */
public class ToolCallTracer {

    private static final Logger log = LoggerFactory.getLogger(ToolCallTracer.class);

    private final ToolCallMetrics metrics;
    private final ToolCallAuditLog auditLog;
    private final Tracer otelTracer;
    private final ThreadLocal<Scope> currentScope = new ThreadLocal<>();

    public ToolCallTracer(ToolCallMetrics metrics, ToolCallAuditLog auditLog) {
        this.metrics = metrics;
        this.auditLog = auditLog;
        // The tracer is taken from the global OpenTelemetry instance at construction time. If none
        // is registered by then, a no-op tracer is returned and spans are not exported.
        this.otelTracer = GlobalOpenTelemetry.getTracer("streamflow-mcp", "1.0.0");
    }

    /**
     * Mark the start of a tool call.
     *
     * <p>
     * Creates an OTel span and enters its scope (making it the current
     * active span). The caller should later call {@link #traceEnd} to
     * close the span.
     *
     * @param request the incoming tool call request
     * @return the timestamp when the call started
     */
    public Instant traceStart(ToolCallRequest request) {
        // This instant is also the audit record's timestamp and the base for the duration in
        // traceEnd.
        Instant start = Instant.now();

        // ─── OpenTelemetry span ───────────────────────────────────────
        // Scoped span — becomes the current span for this thread.
        @SuppressWarnings("resource")
        Span span = otelTracer.spanBuilder("mcp.tool/" + request.toolName())
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute("mcp.call_id", request.callId())
                .setAttribute("mcp.tool_name", request.toolName())
                .setAttribute("mcp.graph_id", request.callerGraph())
                .setAttribute("mcp.execution_id", request.executionId())
                .setAttribute("mcp.node_id", request.nodeId())
                .setAttribute("mcp.correlation_id", request.correlationId())
                .setAttribute("mcp.environment", request.environment())
                .startSpan();
        // Enter scope — makes this span the current span in the OTel context
        currentScope.set(span.makeCurrent());

        // ─── Logging + metrics ────────────────────────────────────────
        log.info("[MCP-TRACE] START call_id={} tool={} graph={} node={} execution={} correlation={} env={}",
                request.callId(), request.toolName(), request.callerGraph(),
                request.nodeId(), request.executionId(), request.correlationId(),
                request.environment());

        // traceEnd finds the span through Span.current(). It must therefore run on the same thread
        // as traceStart, with no other span made current in between.
        metrics.recordCallStart(request.toolName());
        return start;
    }

    /**
     * Mark the end of a tool call.
     *
     * @param request   the original request
     * @param response  the response from the target McpServer
     * @param startTime the timestamp captured by {@link #traceStart}
     */
    public void traceEnd(ToolCallRequest request, ToolCallResponse response, Instant startTime) {
        // For example, a start at 10:00:00.000 and an end at 10:00:01.250 give 1250 ms.
        Duration duration = Duration.between(startTime, Instant.now());

        // Build augmented metadata
        Map<String, String> meta = new LinkedHashMap<>(response.metadata());
        // The response metadata is copied first, so adding content_blocks leaves the response's
        // own map unchanged.
        meta.put("content_blocks", String.valueOf(response.content().size()));

        ToolCallRecord record = new ToolCallRecord(
                request.callId(), request.toolName(), request.callerGraph(),
                request.executionId(), request.environment(),
                request.nodeId(), request.correlationId(), !response.isError(),
                duration, response.isError() ? extractError(response) : null,
                startTime, meta);

        // ─── OpenTelemetry: end span + record status ──────────────────
        Span span = Span.current();
        // If no span is current, Span.current() returns an invalid span and these calls have no
        // effect.
        span.setAttribute("mcp.duration_ms", duration.toMillis());
        span.setAttribute("mcp.success", !response.isError());

        if (response.isError()) {
            String errorMsg = record.errorMessage();
            // Timeouts are recognised only by the text "timed out" in the extracted error. Any
            // other wording is recorded as a plain failure.
            boolean isTimeout = errorMsg != null && errorMsg.contains("timed out");

            span.setStatus(StatusCode.ERROR, record.errorMessage());
            span.setAttribute("mcp.error_message", record.errorMessage());

            log.warn("[MCP-TRACE] FAIL  call_id={} tool={} graph={} node={} correlation={} duration={}ms error={}",
                    request.callId(), request.toolName(), request.callerGraph(),
                    request.nodeId(), request.correlationId(),
                    duration.toMillis(), record.errorMessage());

            if (isTimeout) {
                metrics.recordCallTimeout(request.toolName(), duration);
            } else {
                metrics.recordCallFailure(request.toolName(), duration);
            }
        } else {
            span.setStatus(StatusCode.OK);

            log.info("[MCP-TRACE] OK    call_id={} tool={} graph={} node={} correlation={} duration={}ms",
                    request.callId(), request.toolName(), request.callerGraph(),
                    request.nodeId(), request.correlationId(), duration.toMillis());

            metrics.recordCallSuccess(request.toolName(), duration);
        }
        // The span is ended only after its status and attributes are set.
        span.end();
        Scope scope = currentScope.get();
        if (scope != null) {
            currentScope.remove();
            scope.close();
        }

        auditLog.record(record);
    }

    /**
     * Mark a tool call as denied (policy enforcement, auth failure, etc.).
     *
     * @param request the original request
     * @param reason  human-readable denial reason
     */
    public void traceDenied(ToolCallRequest request, String reason) {
        // ─── OpenTelemetry span (denied) ──────────────────────────────
        Span span = otelTracer.spanBuilder("mcp.tool/" + request.toolName() + "/denied")
                .setSpanKind(SpanKind.CLIENT)
                .setAttribute("mcp.call_id", request.callId())
                .setAttribute("mcp.tool_name", request.toolName())
                .setAttribute("mcp.graph_id", request.callerGraph())
                .setAttribute("mcp.node_id", request.nodeId())
                .setAttribute("mcp.correlation_id", request.correlationId())
                .setAttribute("mcp.denied", true)
                .setAttribute("mcp.denied_reason", reason)
                .startSpan();
        // This span is started and ended right here and is never made current, so it does not
        // affect traceEnd.
        span.setStatus(StatusCode.ERROR, "DENIED: " + reason);
        span.end();

        log.warn("[MCP-TRACE] DENY  call_id={} tool={} graph={} node={} correlation={} reason={}",
                request.callId(), request.toolName(), request.callerGraph(),
                request.nodeId(), request.correlationId(), reason);

        // Denials go to recordCallDenied only, never to the failure or timeout metrics.
        metrics.recordCallDenied(request.toolName());

        // Also persist denial to audit log
        auditLog.record(new ToolCallRecord(
                request.callId(), request.toolName(), request.callerGraph(),
                request.executionId(), request.environment(),
                request.nodeId(), request.correlationId(), false,
                Duration.ZERO, "DENIED: " + reason,
                Instant.now(), Map.of("denied", "true")));
    }

    private String extractError(ToolCallResponse response) {
        // The error text comes from the first block of type "text". If there is none, it is
        // "unknown error".
        return response.content().stream()
                .filter(b -> "text".equals(b.type()))
                .map(b -> b.data().toString())
                .findFirst()
                .orElse("unknown error");
    }
}
