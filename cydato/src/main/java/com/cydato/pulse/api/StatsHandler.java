/*
 * Serves a GET-only JSON summary of agent, event and notification counts, and builds the same
 * four-key summary as a plain map for in-process callers. Both paths read the agent list, the
 * per-topic event counts and the sent-notification counter from the three collaborators injected
 * at construction. They then put activeAgents, totalAgents, eventsToday and notificationsSent into
 * an insertion-ordered map. The HTTP path also requires an authenticated user; the map path
 * performs no check of its own.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.notification.PulseNotificationHub;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Handler for aggregated statistics about agents, events and notifications.
 */
public class StatsHandler {

    private final PulseAgentManager agentManager;
    private final PulseEventBus eventBus;
    private final PulseNotificationHub notificationHub;

    public StatsHandler(PulseAgentManager agentManager, PulseEventBus eventBus, PulseNotificationHub notificationHub) {
        this.agentManager = Objects.requireNonNull(agentManager, "agentManager");
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
        this.notificationHub = Objects.requireNonNull(notificationHub, "notificationHub");
    }

    /**
     * Register routes on the HTTP server.
     */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/stats", this::handleStats);
    }

    // -- GET /api/pulse/stats -------------------------------------------------

    private void handleStats(HttpExchange exchange) throws IOException {
        // The method is checked before authentication, so an unauthenticated non-GET request gets
        // 405 rather than 401.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }

        // Agent stats
        List<Map<String, Object>> agents = agentManager.list();
        int totalAgents = agents.size();
        // An agent counts as active only when its status value, turned into a string, equals
        // RUNNING ignoring case; a missing status becomes the string "null" and is counted as
        // inactive. For example, three agents with statuses running, STOPPED and none give 1
        // active out of 3.
        int activeAgents = (int) agents.stream()
                .filter(a -> "RUNNING".equalsIgnoreCase(String.valueOf(a.get("status"))))
                .count();

        // Event stats - sum of all topic counts
        Map<String, Long> topicCounts = eventBus.getTopics();
        // Adds every topic's count into one total; an empty topic map gives 0.
        long eventsToday = topicCounts.values().stream().mapToLong(Long::longValue).sum();

        // Notification stats
        long notificationsSent = notificationHub.getNotificationsSentCount();

        // A LinkedHashMap keeps the keys in insertion order, so the JSON fields appear in this
        // order.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("activeAgents", activeAgents);
        stats.put("totalAgents", totalAgents);
        stats.put("eventsToday", eventsToday);
        stats.put("notificationsSent", notificationsSent);

        PulseHttpServer.sendJsonResponse(exchange, 200, stats);
    }

    /**
     * Return the same stats as a map.
     */
    public Map<String, Object> getStatsMap() {
        // Repeats the computation of handleStats without the method or authentication checks, so a
        // field added to one must be added to the other to keep the two outputs alike.
        List<Map<String, Object>> agents = agentManager.list();
        int activeAgents = (int) agents.stream()
                .filter(a -> "RUNNING".equalsIgnoreCase(String.valueOf(a.get("status"))))
                .count();
        Map<String, Long> topicCounts = eventBus.getTopics();
        long eventsToday = topicCounts.values().stream().mapToLong(Long::longValue).sum();
        long notificationsSent = notificationHub.getNotificationsSentCount();

        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("activeAgents", activeAgents);
        stats.put("totalAgents", agents.size());
        stats.put("eventsToday", eventsToday);
        stats.put("notificationsSent", notificationsSent);
        return stats;
    }
}
