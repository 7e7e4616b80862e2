/*
 * Accepts an authenticated POST with a proposed graph, validates it, asks StudioPreviewRunService
 * to start a run, then keeps the exchange open as a Server-Sent Events stream. The run's listener
 * turns each frame into text and puts it on a bounded queue. The request thread drains that queue
 * to the response body, while a shared scheduler thread writes ping comments; both lock on the
 * output stream. The loop stops on an ended frame, a closed run with nothing queued, a disconnect,
 * an interrupt, or a deadline; the finally block then cancels the ping, closes the run and closes
 * the exchange.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-Sent Events controller for the Studio "preview run" flow. The
 * panel POSTs a proposed pipeline graph; the run service installs mock
 * plugins, subscribes to the graph's topics and publishes a sample event,
 * and this handler streams every frame of the run back over SSE.
 *
 * <h3>Wire format (Content-Type: text/event-stream)</h3>
 * <pre>
 * event: started
 * data: {"runId":"prev-…","sourceTopic":"…","nodeCount":2,"edgeCount":1,"mockInstalls":[…],"maxAgeMillis":60000}
 *
 * event: sample-published
 * data: {"topic":"…","offset":0,"size":42}
 *
 * event: event
 * data: {"topic":"…","offset":1,"size":42,"ts":…,"payloadPreview":"…"}
 *
 * event: ended
 * data: {"runId":"prev-…","eventsSeen":7,"ageMillis":60000}
 *
 * :ping
 * (every 15 s)
 * </pre>
 *
 * <p>The stream ends on {@code event: ended}, when the run is closed, or
 * shortly after the service's maximum run age has passed.</p>
 *
 * <p>Permission: {@code pipeline.read}.</p>
 */
public final class StudioPreviewRunHandler {

    private static final Logger log = LoggerFactory.getLogger(StudioPreviewRunHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Seconds between ':ping' comment lines; the first ping is also delayed by this amount.
     */
    private static final int HEARTBEAT_SECS = 15;
    /** Hard cap on per-connection queue depth — protects against a runaway producer. */
    private static final int MAX_QUEUE = 1024;

    private final StudioPreviewRunService runService;
    /**
     * One daemon thread shared by every open stream, so pings for all connections are written in
     * turn from the same thread.
     */
    private final ScheduledExecutorService heartbeatPool;

    /**
     * Set by registerRoutes; while it is null, handle skips the pipeline.read permission check.
     */
    private volatile PulseHttpServer server;

    public StudioPreviewRunHandler(StudioPreviewRunService runService) {
        this.runService = Objects.requireNonNull(runService, "runService");
        this.heartbeatPool = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "studio-preview-heartbeat");
            t.setDaemon(true);
            return t;
        });
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/studio/preview-run", this::handle);
    }

    /**
     * Cancels pending pings for every stream, but open streams keep draining their queues until
     * their own loop ends.
     */
    public void shutdown() {
        heartbeatPool.shutdownNow();
    }

    /**
     * Checks run in a fixed order: 401 when unauthenticated, then 405 for non-POST, then the
     * permission check, then 400 for bad JSON or graph shape.
     */
    private void handle(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // When the check returns false, the handler stops and writes nothing more.
        if (server != null &&
                !server.requirePermissionOrLegacyAdmin(exchange, "pipeline.read",
                        "/api/pulse/studio/preview-run")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> req;
        try {
            req = MAPPER.readValue(body, new TypeReference<>() {});
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON: " + e.getMessage()));
            return;
        }

        Object pg = req.get("proposedGraph");
        if (!(pg instanceof Map)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "proposedGraph is required"));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> graph = (Map<String, Object>) pg;
        Object rawNodes = graph.get("nodes");
        Object rawEdges = graph.get("edges");
        if (!(rawNodes instanceof List<?> ln) || ln.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "proposedGraph.nodes must be a non-empty list"));
            return;
        }
        // Entries that are not maps are dropped, so a list such as ["a"] passes the empty check
        // but yields no nodes; start then throws IllegalArgumentException and the client gets 400.
        List<Map<String, Object>> nodes = coerceListOfMaps(ln);
        // Missing or non-list edges become an empty list.
        List<Map<String, Object>> edges = rawEdges instanceof List<?> le
                ? coerceListOfMaps(le) : List.of();

        // A shallow copy; when sampleEvent is absent or not an object it is null, and the service
        // publishes its default payload.
        Map<String, Object> sampleEvent = (req.get("sampleEvent") instanceof Map<?, ?> se)
                ? new LinkedHashMap<>((Map<String, Object>) se) : null;

        StudioPreviewRunService.Run run;
        try {
            // IllegalArgumentException from start is treated as client error (400); any other
            // failure is logged and returned as 500.
            run = runService.start(new StudioPreviewRunService.StartArgs(nodes, edges, sampleEvent));
        } catch (IllegalArgumentException badInput) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", badInput.getMessage()));
            return;
        } catch (Exception e) {
            log.error("studio preview-run start failed", e);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "preview run start failed: " + e.getMessage()));
            return;
        }

        // Streaming response — open the SSE channel
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Connection", "keep-alive");
        // Asks a buffering reverse proxy such as nginx to pass frames through immediately.
        exchange.getResponseHeaders().set("X-Accel-Buffering", "no");
        // A length of 0 tells HttpExchange to use chunked encoding, because the body length is
        // unknown.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        // Tells an EventSource client to wait 5000 ms before reconnecting. This is written before
        // the heartbeat exists, so no lock is needed.
        writeLine(out, "retry: 5000\n\n");

        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(MAX_QUEUE);
        // onEvent delivers started synchronously and may publish the sample at once, so the queue
        // has to exist first. Later frames arrive on broker or watchdog threads.
        run.onEvent((type, payload) -> {
            String line;
            try {
                String json = MAPPER.writeValueAsString(payload);
                line = "event: " + type + "\ndata: " + json + "\n\n";
            } catch (Exception e) {
                // The event type is kept, so the client still sees the frame, with an error marker
                // in place of the payload.
                line = "event: " + type + "\ndata: {\"_err\":\"serialize failed\"}\n\n";
            }
            // Drop oldest if full — keeps the most recent events on screen
            // when we hit back-pressure.
            if (!queue.offer(line)) {
                // With 1024 frames queued, the 1025th evicts the oldest queued frame rather than
                // blocking the producer thread.
                queue.poll();
                queue.offer(line);
            }
        });

        // Locks on out so a ping can't land in the middle of a frame. Write errors are ignored
        // here; the drain loop sees the disconnect on its next write.
        ScheduledFuture<?> heartbeat = heartbeatPool.scheduleAtFixedRate(() -> {
            try {
                synchronized (out) {
                    out.write(":ping\n\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException ignored) {}
        }, HEARTBEAT_SECS, HEARTBEAT_SECS, TimeUnit.SECONDS);

        try {
            // With the default 60000 ms age, the deadline is 65 s after start. The watchdog closes
            // the run at 60 s, which leaves 5 s for the ended frame to drain.
            long deadline = System.currentTimeMillis()
                    + runService.getMaxAgeMillis() + 5_000;
            while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < deadline) {
                // The 2 s timeout bounds how late a closed run or the deadline is noticed.
                String line = queue.poll(2, TimeUnit.SECONDS);
                if (line == null) {
                    if (run.isClosed()) return;
                    continue;
                }
                synchronized (out) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                if (line.startsWith("event: ended")) return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that poll cleared.
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            log.debug("studio preview-run SSE disconnect: {}", ioe.getMessage());
        } finally {
            // false lets a ping that is already being written finish rather than interrupting it.
            heartbeat.cancel(false);
            // Run.close returns early after the first call, so this is harmless when the watchdog
            // already closed the run. It also unsubscribes from the broker.
            run.close();
            try { out.close(); } catch (IOException ignored) {}
            exchange.close();
        }
    }

    /**
     * Keeps only Map elements, each copied into a LinkedHashMap so key order is preserved; raw
     * types are needed because the elements are Map<?, ?>.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> coerceListOfMaps(List<?> raw) {
        List<Map<String, Object>> out = new ArrayList<>(raw.size());
        for (Object o : raw) {
            if (o instanceof Map<?, ?> m) {
                out.add(new LinkedHashMap(m));
            }
        }
        return out;
    }

    /**
     * Write failures are swallowed; a dead connection then surfaces on the drain loop's next
     * write.
     */
    private static void writeLine(OutputStream out, String line) {
        try {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ignored) {}
    }
}
