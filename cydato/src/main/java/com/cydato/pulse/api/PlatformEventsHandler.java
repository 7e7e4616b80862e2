/*
 * Serves read-only JSON summaries and listings of platform events, drawn from the most recent
 * window the event bus keeps on one topic. Each request passes an authentication check, an
 * optional permission gate and a GET-only check, then reads the window once. A "summary" tail
 * counts events and finds the newest timestamp per category. Any other tail names one category,
 * whose events are filtered to a time range and unpacked from their JSON payloads.
 */
package com.cydato.pulse.api;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.observability.PlatformEventCategory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only view of the platform events that {@code BusPlatformEventPublisher} puts on
 * {@link PlatformEventCategory#TOPIC} (keyed by category), over the latest window the bus keeps.
 *
 * <pre>
 *   GET /api/pulse/observability/events/summary            → {categories: [{category, count, lastTs}]}
 *   GET /api/pulse/observability/events/{CATEGORY}?range=1h → {category, range, count, events: [{ts, source, data}]}
 * </pre>
 * Both require {@code org.observability.read}.
 */
public final class PlatformEventsHandler {

    private static final Logger log = LoggerFactory.getLogger(PlatformEventsHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PREFIX = "/api/pulse/observability/events/";
    /** The bus caps one read at 1000 events. */
    private static final int WINDOW = 1000;

    private final PulseEventBus eventBus;
    /**
     * Set by registerRoutes and read once per request; while it is null the permission gate is
     * skipped.
     */
    private volatile PulseHttpServer server;

    public PlatformEventsHandler(PulseEventBus eventBus) {
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute(PREFIX, this::handle);
    }

    void handle(HttpExchange exchange) throws IOException {
        // Checked here because the permission gate, which also answers 401, does not run while no
        // server is registered.
        if (PulseHttpServer.currentUser() == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // The percent-decoded path after PREFIX, e.g. "/api/pulse/observability/events/summary"
        // gives "summary"; it also names the resource in the permission check.
        String tail = URLDecoder.decode(exchange.getRequestURI().getPath().substring(PREFIX.length()), StandardCharsets.UTF_8);
        PulseHttpServer srv = server;
        if (srv != null && !srv.requirePermission(exchange, "org.observability.read", "platform-events:" + tail)) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Read once before branching, so summary counts cover only this window, not all history.
        List<StreamEvent> recent = eventBus.getRecentEvents(PlatformEventCategory.TOPIC, WINDOW);
        if ("summary".equals(tail)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Every category gets a row; one absent from the window reports count 0 and a null
            // lastTs.
            for (PlatformEventCategory c : PlatformEventCategory.values()) {
                long count = 0;
                Long lastTs = null;
                for (StreamEvent e : recent) {
                    if (!c.name().equals(e.getKey())) continue;
                    count++;
                    if (lastTs == null || e.getTimestampEpochMillis() > lastTs) lastTs = e.getTimestampEpochMillis();
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("category", c.name());
                row.put("count", count);
                row.put("lastTs", lastTs);
                rows.add(row);
            }
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("categories", rows));
            return;
        }
        PlatformEventCategory category;
        try {
            // Matching is case-insensitive because the tail is upper-cased; a name with no
            // matching constant throws and becomes a 404.
            category = PlatformEventCategory.valueOf(tail.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown event category: " + tail));
            return;
        }
        String range = "1h";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            // Defaults to "1h" when no range pair is given; if several range= pairs appear, the
            // last one wins.
            for (String pair : query.split("&")) {
                if (pair.startsWith("range=")) range = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        // One or more digits followed by m or h, so "90m" passes while "1d" or "1H" get a 400.
        if (!range.matches("\\d+[mh]")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "range must look like 15m, 1h, 6h or 24h"));
            return;
        }
        // The range becomes an ISO-8601 duration, e.g. "15m" to "PT15M", which is 900000 ms before
        // now.
        long since = System.currentTimeMillis() - Duration.parse("PT" + range.toUpperCase(Locale.ROOT)).toMillis();
        List<Map<String, Object>> events = new ArrayList<>();
        for (StreamEvent e : recent) {
            // Events keep the bus's list order; other categories and events older than since are
            // dropped.
            if (!category.name().equals(e.getKey()) || e.getTimestampEpochMillis() < since) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            try {
                // A payload that fails to parse is logged and skipped, so one bad event does not
                // fail the whole response.
                Map<?, ?> wire = MAPPER.readValue(e.getPayload(), Map.class);
                row.put("ts", wire.get("ts"));
                row.put("source", wire.get("source"));
                row.put("data", wire.get("data"));
            } catch (IOException ex) {
                log.debug("Skipping unreadable platform event {}: {}", e.getId(), ex.getMessage());
                continue;
            }
            events.add(row);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("category", category.name());
        out.put("range", range);
        // Counts only the events that parsed, not every match in the window.
        out.put("count", events.size());
        out.put("events", events);
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }
}
