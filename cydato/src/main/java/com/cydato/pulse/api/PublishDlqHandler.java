package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.agent.JdbcDeadLetterStore;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.OrgContext;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dead-letter browse + replay for the publish stage.
 *
 * <p><b>Routes</b> (registered by {@link #registerRoutes}):
 *
 * <ul>
 *   <li>{@code GET /api/pulse/publish-dlq} — list captured publish failures scoped to the caller's
 *       org (up to 200 entries). The optional {@code all=true} query lifts the pending-only view to
 *       include already-replayed entries. Auth: any authenticated user (401 otherwise).
 *   <li>{@code POST /api/pulse/publish-dlq/{id}/replay} — re-publish the captured payload and mark
 *       the entry replayed. An optional JSON body {@code {"topic": ...}} names the replay topic;
 *       it defaults to the entry's captured {@code sourceTopic} (the publish stage's input topic).
 *       With neither available the request gets 400 naming the missing topic; an invalid JSON
 *       body also gets 400. 404 for an unknown id in this org.
 * </ul>
 */
public final class PublishDlqHandler {

  private static final Logger log = LoggerFactory.getLogger(PublishDlqHandler.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JdbcDeadLetterStore store;
  private final PulseEventBus eventBus;
  private final AuditStore auditLog;

  public PublishDlqHandler(JdbcDeadLetterStore store, PulseEventBus eventBus, AuditStore auditLog) {
    this.store = Objects.requireNonNull(store, "store");
    this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
  }

  public void registerRoutes(PulseHttpServer server) {
    server.addRoute("/api/pulse/publish-dlq", this::handleCollection);
    server.addRoute("/api/pulse/publish-dlq/", this::handleItem);
  }

  void handleCollection(HttpExchange exchange) throws IOException {
    JwtClaims user = PulseHttpServer.currentUser();
    if (user == null) {
      PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
      return;
    }
    if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
      PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      return;
    }
    boolean all = exchange.getRequestURI().getQuery() != null
        && exchange.getRequestURI().getQuery().contains("all=true");
    String orgId = OrgContext.currentOrDefault();
    List<Map<String, Object>> out = new ArrayList<>();
    for (JdbcDeadLetterStore.DlqEntry e : store.list(orgId, 200, all)) {
      out.add(view(e));
    }
    PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("entries", out));
  }

  void handleItem(HttpExchange exchange) throws IOException {
    JwtClaims user = PulseHttpServer.currentUser();
    if (user == null) {
      PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
      return;
    }
    String tail = URLDecoder.decode(
        exchange.getRequestURI().getPath().substring("/api/pulse/publish-dlq/".length()),
        StandardCharsets.UTF_8);
    if (!tail.endsWith("/replay")) {
      PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown dead-letter route"));
      return;
    }
    if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
      PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
      return;
    }
    String id = tail.substring(0, tail.length() - "/replay".length());
    String orgId = OrgContext.currentOrDefault();
    JdbcDeadLetterStore.DlqEntry entry = store.get(orgId, id);
    if (entry == null) {
      PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Unknown dead-letter: " + id));
      return;
    }
    String topic;
    try {
      String body = PulseHttpServer.readRequestBody(exchange);
      topic = (body == null || body.isBlank()) ? null
          : MAPPER.readTree(body).path("topic").asText(null);
    } catch (IOException bad) {
      // A missing or blank body is allowed — the topic defaults below. A present body that is
      // not valid JSON is a client error, surfaced before the replay fires.
      PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Invalid JSON body"));
      return;
    }
    if (topic == null || topic.isBlank()) {
      // Default to the captured input topic of the publish stage. An entry without a captured
      // topic needs one supplied explicitly; that case is rejected below, naming the missing topic.
      topic = entry.sourceTopic();
    }
    if (topic == null || topic.isBlank()) {
      PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
          "No replay topic — this entry has no captured source topic, so supply 'topic' "
              + "(the publish stage's input topic) explicitly"));
      return;
    }
    try {
      eventBus.publish(orgId, topic, "dlq-replay:" + id, entry.payload());
      store.markReplayed(orgId, id, System.currentTimeMillis());
      auditLog.record(user.userId(), "PUBLISH_DLQ_REPLAYED", "id=" + id + " topic=" + topic, true);
      PulseHttpServer.sendJsonResponse(exchange, 200,
          Map.of("id", id, "replayedTo", topic, "status", "REPLAYED"));
    } catch (RuntimeException e) {
      log.warn("Replay of dead-letter {} to topic {} failed: {}", id, topic, e.getMessage());
      PulseHttpServer.sendJsonResponse(exchange, 500, Map.of("error", "Could not replay"));
    }
  }

  private static Map<String, Object> view(JdbcDeadLetterStore.DlqEntry e) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", e.id());
    m.put("stage", e.stage());
    m.put("sourceTopic", e.sourceTopic());
    m.put("platform", e.platform());
    m.put("tool", e.tool());
    m.put("status", e.status());
    m.put("error", e.error());
    m.put("payload", e.payload());
    m.put("createdAt", e.createdAt());
    m.put("replayed", e.replayedAt() != null);
    return m;
  }
}
