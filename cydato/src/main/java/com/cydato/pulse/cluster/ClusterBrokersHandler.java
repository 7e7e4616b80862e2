/*
 * Serves two routes that talk to broker control-plane APIs. The GET probes brokers in order, takes
 * the first that answers and gathers its overview, nodes, topics, placement and sentinel data into
 * one JSON reply. The POST forwards a named sentinel action to such a broker. Both handlers pass
 * the same gate: method check, then an authenticated caller, then a permission check through the
 * server stored by registerRoutes. All outbound calls share one HttpClient and go to base URLs
 * built by brokerBases.
 */
package com.cydato.pulse.cluster;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtClaims;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint that aggregates live data from the connected StreamFlow
 * brokers so the cluster console can render per-broker load, sentinel
 * recommendations and user-vs-internal topic counts.
 * <p>
 * Both routes are registered on a {@link PulseHttpServer}. Permission:
 * <ul>
 *   <li>{@code org.observability.read} — read-only cluster summary.</li>
 *   <li>{@code org.admin.streaming-config} — trigger sentinel actions.</li>
 * </ul>
 * Broker hosts come from {@code PULSE_DATAPLANE_REMOTE_BOOTSTRAP}; the API
 * port from {@code PULSE_CLUSTER_API_PORT}. When no broker answers, the
 * summary returns a structured {@code reachable: false} payload.
 */
public final class ClusterBrokersHandler {

    private static final Logger log = LoggerFactory.getLogger(ClusterBrokersHandler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static final String PATH_BROKERS = "/api/pulse/cluster/brokers";
    static final String PATH_REMEDIATE = "/api/pulse/cluster/brokers/remediate";

    private static final int DEFAULT_API_PORT = 8080;
    /**
     * CONNECT_TIMEOUT bounds connection setup on the shared client. REQUEST_TIMEOUT bounds every
     * single request, including reachability probes.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofMillis(1500);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMillis(2500);

    private final HttpClient http;
    /** Optional explicit broker base URL override. */
    private volatile List<String> brokerBaseOverride;
    /**
     * Set by registerRoutes. While it is still null, both handlers skip the permission check and
     * enforce only authentication.
     */
    private PulseHttpServer server;

    public ClusterBrokersHandler() {
        // The client is built once per handler and reused for every probe, fetch and remediation
        // call.
        this.http = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    public void registerRoutes(PulseHttpServer server) {
        // Both routes are bound to this instance, so they share the client and any broker
        // override.
        this.server = server;
        server.addRoute(PATH_REMEDIATE, this::handleRemediate);
        server.addRoute(PATH_BROKERS, this::handleBrokers);
    }

    /**
     * Pin the broker URLs instead of deriving them from
     * {@code PULSE_DATAPLANE_REMOTE_BOOTSTRAP}. Pass {@code null} to clear.
     */
    public void setBrokerBaseOverride(List<String> bases) {
        // The list is stored as given, not copied. Each request reads it once through the volatile
        // field, so a change applies from the next request on.
        this.brokerBaseOverride = bases;
    }

    // ---- GET /api/pulse/cluster/brokers ----

    void handleBrokers(HttpExchange exchange) throws IOException {
        // The method check runs before authentication, so a wrong verb gets 405 even with no
        // logged-in caller.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        // When the check fails, this handler returns without writing a response itself.
        if (server != null && !server.requirePermission(exchange, "org.observability.read", "cluster:brokers")) {
            return;
        }

        List<String> bases = brokerBases();
        // An empty list means no override and an unset or blank bootstrap variable. It still
        // answers 200 with reachable false rather than an error status.
        if (bases.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                    "reachable", false,
                    "hint", "No mesh brokers configured — set PULSE_DATAPLANE_REMOTE_BOOTSTRAP."));
            return;
        }

        // Only the first broker that answers 200 is used, and every fetch below goes to that one
        // base.
        String reachableBase = firstReachable(bases);
        Map<String, Object> body = new LinkedHashMap<>();
        if (reachableBase == null) {
            body.put("reachable", false);
            body.put("triedBases", bases);
            body.put("hint", "No broker ControlPlaneApi reachable — check the api.port ("
                    + apiPort() + ") and the security group from this host.");
            PulseHttpServer.sendJsonResponse(exchange, 200, body);
            return;
        }

        body.put("reachable", true);
        body.put("source", reachableBase);
        // Each fetch stands alone: a failing or non-200 endpoint leaves null under its key while
        // the others still fill in. The fetches run one after another, each bounded by
        // REQUEST_TIMEOUT.
        body.put("overview", fetchJson(reachableBase + "/api/v1/cluster/overview"));
        body.put("nodes", fetchJson(reachableBase + "/api/v1/cluster/nodes"));
        // Kept in a local because the same tree also feeds deriveUserCounts below.
        JsonNode topicsJson = fetchJson(reachableBase + "/api/v1/topics");
        body.put("topics", topicsJson);
        body.put("placement", fetchJson(reachableBase + "/api/v1/cluster/placement"));

        // Derived user-vs-internal counts so the UI doesn't have to
        // re-parse the full topic list.
        body.put("derived", deriveUserCounts(topicsJson));

        Map<String, Object> sentinel = new LinkedHashMap<>();
        sentinel.put("health", fetchJson(reachableBase + "/api/v1/sentinel/health"));
        sentinel.put("approvals", fetchJson(reachableBase + "/api/v1/sentinel/approvals"));
        sentinel.put("predictions", fetchJson(reachableBase + "/api/v1/sentinel/predictions"));
        body.put("sentinel", sentinel);

        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ---- POST /api/pulse/cluster/brokers/remediate ----

    void handleRemediate(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims caller = PulseHttpServer.currentUser();
        if (caller == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Authentication required"));
            return;
        }
        if (server != null
                && !server.requirePermission(exchange, "org.admin.streaming-config", "cluster:remediate")) {
            return;
        }

        String action;
        // An absent "action" field becomes an empty string through asText(""), which the check
        // below rejects.
        try (InputStream in = exchange.getRequestBody()) {
            JsonNode req = MAPPER.readTree(in.readAllBytes());
            action = req.path("action").asText("");
        } catch (JsonProcessingException | RuntimeException e) {
            // Both malformed JSON and runtime failures while reading the body end in 400.
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "invalid JSON body"));
            return;
        }
        // The action becomes a path segment of the broker URL, so only letters, digits,
        // underscore, dot and hyphen are allowed. For example, "rebalance" passes, while "a/b" or
        // "a b" gets 400.
        if (action.isBlank() || !action.matches("[A-Za-z0-9_.-]+")) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
                    "action is required (alphanumeric/_/-/. only)"));
            return;
        }

        // Reachability is probed again on every request, so the target broker can differ between
        // calls.
        String base = firstReachable(brokerBases());
        if (base == null) {
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of(
                    "error", "no_broker_reachable"));
            return;
        }

        try {
            // The POST carries no body; the action in the path alone selects what the broker runs.
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(
                            URI.create(base + "/api/v1/sentinel/actions/" + action))
                    .timeout(REQUEST_TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build(),
                    HttpResponse.BodyHandlers.ofString());
            log.info("cluster remediate user={} action={} broker={} status={}",
                    caller.userId(), action, base, resp.statusCode());
            // The broker's status is relayed unchanged. For example, a broker 409 makes this reply
            // 409 with triggered false.
            int status = resp.statusCode() == 200 ? 200 : resp.statusCode();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("triggered", resp.statusCode() == 200);
            out.put("action", action);
            out.put("brokerStatus", resp.statusCode());
            out.put("brokerResponse", safeJson(resp.body()));
            PulseHttpServer.sendJsonResponse(exchange, status, out);
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of(
                    "error", "remediation_failed", "detail", String.valueOf(e.getMessage())));
        }
    }

    // ---- helpers ----

    private List<String> brokerBases() {
        // The field is read once into a local, so a concurrent setBrokerBaseOverride cannot swap
        // lists between the null check and the return.
        List<String> override = brokerBaseOverride;
        if (override != null) return override;
        String bootstrap = System.getenv("PULSE_DATAPLANE_REMOTE_BOOTSTRAP");
        if (bootstrap == null || bootstrap.isBlank()) return List.of();
        int port = apiPort();
        List<String> out = new ArrayList<>();
        for (String entry : bootstrap.split(",")) {
            String e = entry.trim();
            // Empty pieces, such as the one after a trailing comma, are skipped.
            if (e.isEmpty()) continue;
            int colon = e.lastIndexOf(':');
            String host = colon > 0 ? e.substring(0, colon) : e;
            out.add("http://" + host + ":" + port);
        }
        return out;
    }

    /**
     * Unset, blank or non-numeric values fall back to DEFAULT_API_PORT. Surrounding spaces are
     * trimmed, so " 9000 " gives 9000.
     */
    private int apiPort() {
        String raw = System.getenv("PULSE_CLUSTER_API_PORT");
        if (raw == null || raw.isBlank()) return DEFAULT_API_PORT;
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_API_PORT;
        }
    }

    /**
     * Scans the bases in list order with a GET on the overview endpoint, discarding the body.
     * Connection errors, timeouts and non-200 answers all move on to the next base. An interrupt
     * stops the scan and returns null, just as if no broker answered.
     */
    private String firstReachable(List<String> bases) {
        for (String base : bases) {
            try {
                HttpResponse<Void> resp = http.send(HttpRequest.newBuilder(
                                URI.create(base + "/api/v1/cluster/overview"))
                        .timeout(REQUEST_TIMEOUT)
                        .GET()
                        .build(),
                        HttpResponse.BodyHandlers.discarding());
                if (resp.statusCode() == 200) return base;
            } catch (IOException e) {
                // try next
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a parsed tree only for a 200 with parseable JSON. Any other status, I/O error,
     * timeout or unparseable body gives null, so callers never see an exception.
     */
    private JsonNode fetchJson(String url) {
        try {
            HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(url))
                            .timeout(REQUEST_TIMEOUT)
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (resp.statusCode() != 200) return null;
            return MAPPER.readTree(resp.body());
        } catch (IOException ex) {
            return null;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Returns null when the topics fetch failed or has no "topics" array. A missing name reads as
     * "" and so counts as a user topic. For example, __consumer_offsets (50 partitions) and orders
     * (3 partitions, 1200 events) give userTopics 1, userPartitions 3, userEvents 1200,
     * internalTopics 1, internalPartitions 50.
     */
    private static Map<String, Object> deriveUserCounts(JsonNode topicsJson) {
        if (topicsJson == null) return null;
        JsonNode arr = topicsJson.get("topics");
        if (arr == null || !arr.isArray()) return null;
        int userTopics = 0;
        int internalTopics = 0;
        long userPartitions = 0;
        long internalPartitions = 0;
        long userEvents = 0;
        for (JsonNode t : arr) {
            String name = t.path("name").asText("");
            int partitions = t.path("partitions").asInt(0);
            long events = t.path("totalEvents").asLong(0);
            // A double-underscore prefix marks a topic internal; for internal topics only
            // partitions are summed, never events.
            boolean internal = name.startsWith("__");
            if (internal) {
                internalTopics++;
                internalPartitions += partitions;
            } else {
                userTopics++;
                userPartitions += partitions;
                userEvents += events;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userTopics", userTopics);
        out.put("userPartitions", userPartitions);
        out.put("userEvents", userEvents);
        out.put("internalTopics", internalTopics);
        out.put("internalPartitions", internalPartitions);
        return out;
    }

    /**
     * A null or blank body gives null. Parseable JSON becomes a tree so it nests in the reply;
     * anything else is returned as the raw string.
     */
    private static Object safeJson(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            return MAPPER.readTree(body);
        } catch (IOException e) {
            return body;
        }
    }
}
