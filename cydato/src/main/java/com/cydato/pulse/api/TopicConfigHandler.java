/*
 * Serves HTTP endpoints that read and change per-org topic mapping overrides: partition count,
 * retention, replication factor and cleanup policy. dispatch checks the method, the authenticated
 * caller, the permission (only once a server is bound), and the caller's org UUID. It then splits
 * the path into either the org-wide list route or a per-name route and hands off to the list, get
 * or put handler. Each handler works through PulseTopicMapper, writes an audit event, and renders
 * mappings with toJson. registerRoutes must run before live traffic, because it sets the server
 * field that enables the permission check.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.dataplane.topic.CleanupPolicy;
import com.cydato.pulse.dataplane.topic.MappingMode;
import com.cydato.pulse.dataplane.topic.MappingOverrides;
import com.cydato.pulse.dataplane.topic.PulseTopicMapper;
import com.cydato.pulse.dataplane.topic.PulseTopicMapping;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.PulseUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST surface for per-topic Kafka config overrides.
 *
 * <p>Routes under {@code /api/pulse/topics/}:</p>
 * <ul>
 *   <li>{@code GET /api/pulse/topics/{logicalName}/config} — read the
 *       current config for a single logical topic. Returns the mapping
 *       row (resolved physical topic + effective partitions / retention /
 *       rf / cleanupPolicy). Demands {@code agent.read}.</li>
 *   <li>{@code PUT /api/pulse/topics/{logicalName}/config} — update the
 *       override columns ({@code partitions}, {@code retentionMs},
 *       {@code rf}, {@code cleanupPolicy ∈ {DELETE, COMPACT}}).
 *       Invalid input → HTTP 400 with a diagnostic body. Demands
 *       {@code agent.invoke}.</li>
 *   <li>{@code GET /api/pulse/topics/config} — list every mapping for the
 *       caller's org. {@code agent.read}. Same data shape as the
 *       per-topic GET.</li>
 * </ul>
 *
 * <p>All reads/writes are scoped to the active org from the caller's JWT.</p>
 */
public final class TopicConfigHandler {

    private static final Logger log = LoggerFactory.getLogger(TopicConfigHandler.class);
    /**
     * Shared parser, used only to turn PUT bodies into a generic map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * dispatch strips this prefix to get the route remainder, so a request such as
     * /api/pulse/topics/orders/config leaves "orders/config".
     */
    private static final String PREFIX = "/api/pulse/topics/";

    private final PulseTopicMapper topicMapper;
    private final AuditStore auditLog;
    /** Lazily bound — wired in {@link #registerRoutes}. Powers RBAC checks. */
    private PulseHttpServer server;

    public TopicConfigHandler(PulseTopicMapper topicMapper, AuditStore auditLog) {
        this.topicMapper = Objects.requireNonNull(topicMapper, "topicMapper");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
    }

    /**
     * Register the topic-config routes with the HTTP server.
     */
    public void registerRoutes(PulseHttpServer server) {
        // Bound before the route is added, so every request reaching dispatch through this server
        // gets the permission check.
        this.server = server;
        server.addRoute(PREFIX, this::dispatch);
    }

    /** Test seam. */
    void dispatchForTest(HttpExchange exchange) throws IOException {
        // Calls dispatch without registerRoutes, so server stays null and only the authentication
        // check applies.
        dispatch(exchange);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        // The method is checked before authentication, so any method other than GET or PUT gets
        // 405 even without a caller.
        String method = exchange.getRequestMethod().toUpperCase();
        if (!"GET".equals(method) && !"PUT".equals(method)) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Auth + RBAC (RBAC skipped when server is null).
        JwtClaims user = PulseHttpServer.currentUser();
        // No authenticated caller means 401 before any permission or path work.
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // PUT is the only write. It needs agent.invoke, while every GET needs agent.read.
        boolean isWrite = "PUT".equals(method);
        String permission = isWrite ? "agent.invoke" : "agent.read";
        // Legacy role fallback:
        //   agent.read  → {ADMIN, MEMBER, VIEWER}
        //   agent.invoke → {ADMIN, MEMBER}
        PulseUser.PulseRole[] roles = isWrite
                ? new PulseUser.PulseRole[]{PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER}
                : new PulseUser.PulseRole[]{PulseUser.PulseRole.ADMIN, PulseUser.PulseRole.MEMBER, PulseUser.PulseRole.VIEWER};
        // When the check fails, dispatch returns without sending a response of its own.
        if (server != null && !server.requirePermissionOrLegacyRoles(
                exchange, permission, exchange.getRequestURI().getPath(), roles)) {
            return;
        }
        UUID orgId;
        try {
            // A null orgId throws NullPointerException and a malformed one throws
            // IllegalArgumentException. Both are caught, so either gives 400.
            orgId = UUID.fromString(user.orgId());
        } catch (Exception ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Caller orgId is not a UUID"));
            return;
        }

        // The raw path keeps percent-escapes until after the "/config" split, so
        // /api/pulse/topics/a%2Fb/config yields the single name "a/b" rather than a nested path.
        String path = exchange.getRequestURI().getRawPath();
        // Strip /api/pulse/topics/ prefix.
        if (!path.startsWith(PREFIX)) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Not found"));
            return;
        }
        // For /api/pulse/topics/config the remainder is exactly "config", which selects the list
        // route.
        String remainder = path.substring(PREFIX.length());
        // Two route shapes:
        //   /api/pulse/topics/config                → GET list (no trailing /config)
        //   /api/pulse/topics/{name}/config         → GET / PUT (with logical name)
        if ("config".equals(remainder)) {
            // The list route is read-only, so PUT there is refused with 405.
            if (isWrite) {
                PulseHttpServer.sendJsonResponse(exchange, 405,
                        Map.of("error", "Use PUT /api/pulse/topics/{name}/config to write"));
                return;
            }
            handleListConfig(exchange, user, orgId);
            return;
        }
        // Remainders such as "orders" or "orders/settings" fall through to 404.
        if (!remainder.endsWith("/config")) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Path must be /api/pulse/topics/{name}/config or /api/pulse/topics/config"));
            return;
        }
        // "orders/config" becomes "orders". The path /api/pulse/topics//config gives an empty
        // name, which is rejected as blank below.
        String logicalName = remainder.substring(0, remainder.length() - "/config".length());
        // URLDecoder also turns '+' into a space, so a name of "%20" or "+" decodes to blank and
        // gets 400.
        logicalName = URLDecoder.decode(logicalName, StandardCharsets.UTF_8);
        if (logicalName.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Logical topic name required"));
            return;
        }
        if ("GET".equals(method)) {
            handleGetConfig(exchange, user, orgId, logicalName);
        } else {
            handlePutConfig(exchange, user, orgId, logicalName);
        }
    }

    private void handleGetConfig(HttpExchange exchange, JwtClaims user, UUID orgId, String logicalName)
            throws IOException {
        try {
            // An IllegalArgumentException from resolve maps to 400. The read audit event is
            // recorded only when resolve succeeds.
            PulseTopicMapping mapping = topicMapper.resolve(orgId, logicalName, MappingMode.COMPATIBILITY);
            auditLog.record(user.userId(), "TOPIC_CONFIG_READ",
                    "topic:" + logicalName, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, toJson(mapping));
        } catch (IllegalArgumentException badName) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", badName.getMessage(),
                    "logicalName", logicalName));
        }
    }

    private void handlePutConfig(HttpExchange exchange, JwtClaims user, UUID orgId, String logicalName)
            throws IOException {
        // The body is read in full before any field validation.
        String raw = PulseHttpServer.readRequestBody(exchange);
        Map<String, Object> body;
        try {
            // An empty or whitespace body becomes an empty map, so every override is passed as
            // null.
            body = (raw == null || raw.isBlank())
                    ? Map.of()
                    : MAPPER.readValue(raw, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ex) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid JSON body: " + ex.getMessage()));
            return;
        }
        // Each value stays null when its field is absent or not a usable type. Non-numeric strings
        // abort with 400.
        Integer partitions;
        Long retentionMs;
        Integer rf;
        try {
            partitions = asInteger(body.get("partitions"));
            retentionMs = asLong(body.get("retentionMs"));
            rf = asInteger(body.get("rf"));
        } catch (IllegalArgumentException notANumber) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", String.valueOf(notANumber.getMessage())));
            return;
        }
        CleanupPolicy policy = null;
        Object policyRaw = body.get("cleanupPolicy");
        // A non-string cleanupPolicy, such as a number, is treated as absent. Matching ignores
        // case, so "compact" becomes COMPACT.
        if (policyRaw instanceof String s && !s.isBlank()) {
            try {
                policy = CleanupPolicy.valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException notAPolicy) {
                PulseHttpServer.sendJsonResponse(exchange, 400,
                        Map.of("error", "cleanupPolicy must be DELETE or COMPACT, got: " + s));
                return;
            }
        }
        // Fields left null are passed through unchanged; what null means is decided by
        // updateOverrides.
        MappingOverrides overrides = new MappingOverrides(partitions, retentionMs, rf, policy);
        try {
            // Ensure the mapping exists first.
            topicMapper.resolve(orgId, logicalName, MappingMode.COMPATIBILITY);
            // Validation failures from the mapper surface as IllegalArgumentException, which gets
            // a 400 and a failed audit. An IllegalStateException gets a 409.
            topicMapper.updateOverrides(orgId, logicalName, overrides);
        } catch (IllegalArgumentException badInput) {
            auditLog.record(user.userId(), "TOPIC_CONFIG_WRITE_REJECTED",
                    "topic:" + logicalName + " reason:" + badInput.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of(
                    "error", badInput.getMessage(),
                    "logicalName", logicalName));
            return;
        } catch (IllegalStateException raceWithDelete) {
            auditLog.record(user.userId(), "TOPIC_CONFIG_WRITE_GONE",
                    "topic:" + logicalName, false);
            PulseHttpServer.sendJsonResponse(exchange, 409, Map.of(
                    "error", "Mapping vanished mid-update; retry",
                    "logicalName", logicalName));
            return;
        }

        // The mapping is read again so that both the response and the audit show the stored
        // values, not the request's.
        PulseTopicMapping refreshed = topicMapper.resolve(orgId, logicalName, MappingMode.COMPATIBILITY);
        auditLog.record(user.userId(), "TOPIC_CONFIG_WRITE",
                "topic:" + logicalName
                        + " partitions:" + refreshed.partitions()
                        + " retentionMs:" + refreshed.retentionMs()
                        + " rf:" + refreshed.rf()
                        + " policy:" + refreshed.cleanupPolicy(),
                true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toJson(refreshed));
    }

    private void handleListConfig(HttpExchange exchange, JwtClaims user, UUID orgId) throws IOException {
        // Rows follow the set's iteration order. An org with no mappings gives an empty list and a
        // count of 0.
        Set<PulseTopicMapping> mappings = topicMapper.listForOrg(orgId);
        List<Map<String, Object>> rows = new ArrayList<>(mappings.size());
        for (PulseTopicMapping m : mappings) {
            rows.add(toJson(m));
        }
        auditLog.record(user.userId(), "TOPIC_CONFIG_LIST",
                "org:" + orgId + " count:" + rows.size(), true);
        // count repeats the size of topics.
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "orgId", orgId.toString(),
                "topics", rows,
                "count", rows.size()));
    }

    private static Map<String, Object> toJson(PulseTopicMapping m) {
        // LinkedHashMap so the JSON field order is stable.
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are inserted in this order, so clients see orgId first and cleanupPolicy last.
        out.put("orgId", m.orgId().toString());
        out.put("logicalName", m.logicalName());
        out.put("physicalTopic", m.physicalTopic());
        out.put("partitions", m.partitions());
        out.put("retentionMs", m.retentionMs());
        out.put("rf", m.rf());
        out.put("cleanupPolicy", m.cleanupPolicy().name());
        return out;
    }

    private static Integer asInteger(Object o) {
        if (o == null) return null;
        // JSON numbers are narrowed with intValue, so 3.7 becomes 3.
        if (o instanceof Number n) return n.intValue();
        // Strings are trimmed before parsing, so " 12 " gives 12. "12a" throws
        // IllegalArgumentException, which handlePutConfig turns into 400.
        if (o instanceof String s && !s.isBlank()) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("not an integer: " + s);
            }
        }
        // Booleans, lists, maps and blank strings all return null, the same as an absent field.
        return null;
    }

    private static Long asLong(Object o) {
        if (o == null) return null;
        // A long retention such as 604800000 fits here without narrowing.
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s && !s.isBlank()) {
            try {
                // Parsing mirrors asInteger, but over the full long range.
                return Long.parseLong(s.trim());
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("not a long: " + s);
            }
        }
        // Unsupported types count as absent rather than as errors.
        return null;
    }
}
