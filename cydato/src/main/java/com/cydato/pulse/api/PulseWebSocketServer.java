/*
 * Serves a hand-built WebSocket endpoint over a plain ServerSocket. start() runs an accept loop on
 * a virtual thread, and each connection goes to handleConnection, which parses the HTTP upgrade
 * headers, checks the JWT when a JwtService is set, and answers the handshake. Duplex-path
 * connections go to runDuplexSession, which publishes inbound frames to a PulseEventBus input
 * topic and routes matching output-topic events back. All other connections join the shared
 * clients list, which a single scheduled thread pushes stats and optional supplier frames to every
 * second. sendFrame locks each WsClient, so broadcasts, chat replies and pongs from different
 * threads never interleave bytes on one socket.
 */
package com.cydato.pulse.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.chat.PulseConversationEngine;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.security.JwtService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw WebSocket server implementing RFC 6455 without external deps.
 * <p>
 * Broadcasts stats every 1 second to all connected Pulse GUI clients.
 * Client messages are parsed: {"type":"chat", ...} sends full response,
 * {"type":"subscribe",...} accepted but ignored.
 * <p>
 * Auth: accepts JWT via query parameter ?token=... in the WebSocket upgrade URL.
 * Validates the token using JwtService if available.
 */
public class PulseWebSocketServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PulseWebSocketServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * RFC 6455 fixes this GUID. The handshake appends it to the client's Sec-WebSocket-Key, SHA-1
     * hashes the result and Base64-encodes it to form Sec-WebSocket-Accept.
     */
    private static final String WS_MAGIC = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final int port;
    private final JwtService jwtService;
    private final StatsHandler statsHandler;
    private final PulseConversationEngine conversationEngine;
    /**
     * Copy-on-write lets the broadcast thread iterate while connection threads add and remove
     * entries without a ConcurrentModificationException. It holds only regular sessions, never
     * duplex ones.
     */
    private final List<WsClient> clients = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    /**
     * Every loop in this class checks this flag. It is volatile because start() and close() write
     * it while the accept, handler and duplex threads read it.
     */
    private volatile boolean running;
    /**
     * Created in start() and null before that, which is why close() checks it.
     */
    private ScheduledExecutorService broadcastScheduler;

    // Optional suppliers for extra frames pushed alongside the stats stream.
    private volatile Supplier<List<Map<String, Object>>> agentsSupplier;
    private volatile Supplier<Map<String, Object>> clusterTopologySupplier;
    private volatile Supplier<Map<String, Object>> selfHealingSupplier;
    private volatile Supplier<Map<String, Object>> streamingMetricsIndexSupplier;

    // —— full-duplex tunnel (GET /api/pulse/agents/{id}/duplex) ——
    private volatile PulseEventBus duplexEventBus;
    /**
     * Maps an agent id to its topics. Each duplex session calls it once, inside OrgContext scope
     * when the caller's token carried an org id.
     */
    private volatile Function<String, DuplexRoute> duplexRouteResolver;
    /**
     * Duplex sockets are kept apart from clients so broadcast never sends them stats frames, yet
     * close() can still shut them down.
     */
    private final List<Socket> duplexClients = new CopyOnWriteArrayList<>();
    /** Bounded sourceEventId -> correlationId map; stale entries dropped once the cap is hit. */
    private static final int MAX_INFLIGHT = 100_000;

    /** Input/output topics resolved for an agent by the duplex tunnel. */
    public record DuplexRoute(String inputTopic, String outputTopic) {}

    /**
     * jwtService, statsHandler and conversationEngine may each be null. A null jwtService skips
     * token checks, a null statsHandler broadcasts an empty stats map, and a null
     * conversationEngine makes chat requests be dropped. No socket is opened until start().
     */
    public PulseWebSocketServer(int port, JwtService jwtService, StatsHandler statsHandler,
                                PulseConversationEngine conversationEngine) {
        this.port = port;
        this.jwtService = jwtService;
        this.statsHandler = statsHandler;
        this.conversationEngine = conversationEngine;
    }

    /**
     * Enables the full-duplex agent tunnel. Inbound WS {@code send} frames are published
     * to the resolved input topic; downstream events on the output topic whose
     * {@code source_event_id} matches an in-flight publish are forwarded back to that client
     * as {@code {"type":"output", ...}}.
     */
    public void setDuplexSupport(PulseEventBus eventBus,
                                 Function<String, DuplexRoute> routeResolver) {
        // Each duplex session reads both fields once when it starts, so a later call affects only
        // sessions opened afterwards.
        this.duplexEventBus = eventBus;
        this.duplexRouteResolver = routeResolver;
    }

    /** Optional: supplies the list of registered agents, pushed with each broadcast. */
    public void setAgentsSupplier(Supplier<List<Map<String, Object>>> supplier) {
        // Read on every broadcast tick. A null list sends no agents frame, but an empty list still
        // sends one with empty data.
        this.agentsSupplier = supplier;
    }

    /** Optional: push cluster topology periodically. */
    public void setClusterTopologySupplier(Supplier<Map<String, Object>> supplier) {
        this.clusterTopologySupplier = supplier;
    }

    /** Optional: push self-healing data periodically. */
    public void setSelfHealingSupplier(Supplier<Map<String, Object>> supplier) {
        this.selfHealingSupplier = supplier;
    }

    /** Optional: push the streaming metrics index periodically. */
    public void setStreamingMetricsIndexSupplier(Supplier<Map<String, Object>> supplier) {
        this.streamingMetricsIndexSupplier = supplier;
    }

    public void start() throws IOException {
        // Set before the accept thread starts so that its while loop does not exit at once.
        running = true;
        // Binding happens here. If the port is taken, the IOException propagates before any accept
        // or broadcast thread exists.
        serverSocket = new ServerSocket(port);
        log.info("Pulse WebSocket server started on port {}", port);

        Thread.startVirtualThread(() -> {
            while (running) {
                try {
                    // Blocks until a client connects. When close() closes serverSocket, accept
                    // throws; with running already false the error is not logged and the loop
                    // ends.
                    Socket socket = serverSocket.accept();
                    // Each connection gets its own virtual thread, so a slow handshake or a long
                    // read loop never holds up accepting others.
                    Thread.startVirtualThread(() -> handleConnection(socket));
                } catch (IOException e) {
                    if (running) log.debug("WS accept error: {}", e.getMessage());
                }
            }
        });

        // A daemon thread, so the broadcast schedule alone does not keep the JVM running.
        broadcastScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-ws-broadcast");
            t.setDaemon(true);
            return t;
        });
        // The first tick comes one second after start, then one every second. broadcast returns
        // early while no clients are connected.
        broadcastScheduler.scheduleAtFixedRate(this::broadcast, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Closes only regular clients; duplex sockets and the listening socket stay open. Each closed
     * socket makes its handler's blocked read fail, so that handler's finally block runs. The
     * result counts the sockets whose close did not throw.
     */
    public int closeAllClients() {
        int closed = 0;
        for (WsClient c : clients) {
            try { c.socket.close(); closed++; } catch (IOException ignored) {}
        }
        clients.clear();
        return closed;
    }

    @Override
    public void close() {
        // Cleared first so that the accept loop and the handler loops treat the socket errors
        // caused below as shutdown and skip logging them.
        running = false;
        if (broadcastScheduler != null) broadcastScheduler.shutdownNow();
        for (WsClient c : clients) {
            try { c.socket.close(); } catch (IOException ignored) {}
        }
        clients.clear();
        for (Socket s : duplexClients) {
            try { s.close(); } catch (IOException ignored) {}
        }
        duplexClients.clear();
        // Closing the listening socket unblocks accept() in the accept thread, which then sees
        // running false and exits.
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
    }

    public int getPort() { return port; }

    private void handleConnection(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // Parse HTTP upgrade request
            String wsKey = null;
            String token = null;
            String requestTarget = null;
            // Header bytes are read one at a time up to the blank line. This way no bytes of the
            // first WebSocket frame are pulled into a buffer before the frame loop reads the same
            // stream.
            StringBuilder line = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    // Dropping a trailing CR lets both CRLF and bare LF line endings work.
                    if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                        line.setLength(line.length() - 1);
                    }
                    String l = line.toString();
                    line.setLength(0);
                    if (l.isEmpty()) break;
                    // The header name is matched case-insensitively. The length check (more than
                    // 18 characters) skips a header whose value is empty.
                    if (l.length() > 18 && l.substring(0, 18).equalsIgnoreCase("Sec-WebSocket-Key:")) {
                        wsKey = l.substring(18).trim();
                    }
                    // Extract original request-target (path + query) from "GET /path HTTP/1.1"
                    if (l.startsWith("GET ")) {
                        // For "GET /api/pulse/agents/a1/duplex?token=abc HTTP/1.1", the space
                        // before HTTP ends the target, giving
                        // "/api/pulse/agents/a1/duplex?token=abc". If no second space exists, the
                        // rest of the line is used.
                        int sp = l.indexOf(' ', 4);
                        requestTarget = sp > 4 ? l.substring(4, sp) : l.substring(4);
                        // Extract token query parameter for JWT auth
                        int ti = requestTarget.indexOf("token=");
                        if (ti >= 0) {
                            // The token runs from after "token=" up to the next '&' or the end of
                            // the target. For "?token=a%2Bb&x=1" this takes "a%2Bb", which
                            // URL-decodes to "a+b".
                            int te = requestTarget.indexOf('&', ti + 6);
                            if (te < 0) te = requestTarget.length();
                            token = URLDecoder.decode(
                                    requestTarget.substring(ti + 6, te), StandardCharsets.UTF_8);
                        }
                    }
                } else {
                    line.append((char) b);
                }
            }

            // With no key this is not a WebSocket upgrade. The socket is closed without any HTTP
            // response.
            if (wsKey == null) { socket.close(); return; }

            // Resolve the authenticated user id, requiring a valid JWT when a JwtService is configured.
            String userId = "ws-user";
            String orgId = null;
            if (jwtService != null) {
                if (token == null || token.isBlank()) {
                    // Missing token -> reject the upgrade.
                    socket.close();
                    return;
                }
                try {
                    // A null result and a thrown exception both reject the upgrade, by closing the
                    // socket with no HTTP reply.
                    JwtClaims claims = jwtService.validateAccessToken(token);
                    if (claims == null) {
                        socket.close();
                        return;
                    }
                    if (claims.userId() != null && !claims.userId().isBlank()) {
                        userId = claims.userId();
                    }
                    orgId = claims.orgId();
                } catch (Exception e) {
                    // Invalid/expired token -> reject the upgrade.
                    socket.close();
                    return;
                }
            }

            // WebSocket handshake
            String acceptKey = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest(
                            (wsKey + WS_MAGIC).getBytes(StandardCharsets.UTF_8)));
            // The 101 reply goes out before any duplex routing decision. A duplex request whose
            // agent cannot be resolved therefore still gets an open WebSocket and receives its
            // error as a text frame.
            String resp = "HTTP/1.1 101 Switching Protocols\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + acceptKey + "\r\n\r\n";
            out.write(resp.getBytes(StandardCharsets.UTF_8));
            out.flush();

            // Full-duplex agent tunnel — GET /api/pulse/agents/{id}/duplex
            String duplexAgentId = parseDuplexAgentId(requestTarget);
            if (duplexAgentId != null) {
                runDuplexSession(socket, in, out, duplexAgentId, orgId, userId);
                return;
            }

            // Registered only after the handshake succeeds, so broadcast never writes frames to a
            // socket still mid-upgrade.
            WsClient client = new WsClient(socket, out, userId);
            clients.add(client);
            log.info("Pulse WS client connected (total: {})", clients.size());

            // Send initial welcome frame
            sendFrame(client, 0x1, "{\"type\":\"connected\"}".getBytes(StandardCharsets.UTF_8));

            // Read messages
            socket.setSoTimeout(60000);
            while (running && !socket.isClosed()) {
                int b1;
                // The 60-second read timeout only wakes the loop so it can recheck running and the
                // socket state. Idle clients are not disconnected.
                try { b1 = in.read(); } catch (SocketTimeoutException e) { continue; }
                if (b1 == -1) break;
                int b2 = in.read();
                if (b2 == -1) break;

                // The low four bits of the first byte are the opcode; FIN and the RSV bits are
                // ignored. The second byte carries the mask flag (top bit) and a 7-bit length.
                int opcode = b1 & 0x0F;
                boolean masked = (b2 & 0x80) != 0;
                long len = b2 & 0x7F;
                // A length of 126 means a 16-bit big-endian length follows, and 127 means a 64-bit
                // one. For example, the bytes 0x01 0x2C give 300.
                if (len == 126) { len = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF); }
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | (in.read() & 0xFF);
                }

                byte[] mask = new byte[4];
                if (masked) in.readNBytes(mask, 0, 4);
                byte[] payload = in.readNBytes((int) len);
                if (masked) {
                    // The payload is XOR-unmasked with the 4-byte key, cycling by index: byte i
                    // uses mask[i % 4].
                    for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                }

                // The close payload is echoed back as the close reply. The loop then exits and the
                // finally block closes the socket.
                if (opcode == 0x8) { try { sendFrame(client, 0x8, payload); } catch (IOException ignored) {} break; } // close
                if (opcode == 0x9) { sendFrame(client, 0xA, payload); continue; } // ping -> pong
                if (opcode != 0x1) continue; // binary, fragments ignored

                // Runs on this reader thread. Only chat work is handed to other virtual threads,
                // so a slow model call does not delay pong replies.
                handleMessage(client, new String(payload, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (running) log.debug("Pulse WS client error: {}", e.getMessage());
        } finally {
            // Removal matches on socket identity, so a client that broadcast or closeAllClients
            // already removed is simply not found.
            clients.removeIf(c -> c.socket == socket);
            try { socket.close(); } catch (IOException ignored) {}
            log.info("Pulse WS client disconnected (remaining: {})", clients.size());
        }
    }

    // ──────────────────── Full-duplex agent tunnel ────────────────────

    /**
     * Extracts the agent id from an upgrade request-target of the form
     * {@code /api/pulse/agents/{id}/duplex} (optionally followed by a query string).
     * Returns {@code null} when the request is not a duplex-tunnel request.
     */
    static String parseDuplexAgentId(String requestTarget) {
        if (requestTarget == null) return null;
        int q = requestTarget.indexOf('?');
        String path = q >= 0 ? requestTarget.substring(0, q) : requestTarget;
        String prefix = "/api/pulse/agents/";
        String suffix = "/duplex";
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) return null;
        // For "/api/pulse/agents/my%20agent/duplex?x=1", the query is cut off and the middle
        // segment "my%20agent" decodes to "my agent". "/api/pulse/agents//duplex" yields an empty
        // id and returns null.
        String id = path.substring(prefix.length(), path.length() - suffix.length());
        // The '/' test runs before decoding, so an encoded slash (%2F) is accepted and appears as
        // '/' in the returned id.
        if (id.isEmpty() || id.contains("/")) return null;
        return URLDecoder.decode(id, StandardCharsets.UTF_8);
    }

    /**
     * Runs one duplex-tunnel session after the WebSocket upgrade. Resolves the agent routing,
     * subscribes to the agent's output topic, and services inbound {@code send} frames by
     * publishing them to the input topic.
     */
    private void runDuplexSession(Socket socket, InputStream in, OutputStream out,
                                  String agentId, String orgId, String userId) {
        // The fields are copied to locals so this session uses one consistent bus and resolver,
        // even if setDuplexSupport runs at the same time.
        PulseEventBus bus = duplexEventBus;
        Function<String, DuplexRoute> resolver = duplexRouteResolver;
        WsClient dc = new WsClient(socket, out, userId);

        if (bus == null || resolver == null) {
            trySendText(dc, "{\"type\":\"error\",\"error\":\"duplex not enabled on this server\"}");
            try { socket.close(); } catch (IOException ignored) {}
            return;
        }
        // The agent is looked up in the caller's org.
        DuplexRoute[] resolved = new DuplexRoute[1];
        if (orgId != null && !orgId.isBlank()) {
            com.cydato.pulse.security.OrgContext.scoped(orgId, () -> resolved[0] = resolver.apply(agentId));
        } else {
            resolved[0] = resolver.apply(agentId);
        }
        DuplexRoute route = resolved[0];
        // All four checks must pass. A blank topic counts the same as a missing one.
        if (route == null || route.inputTopic() == null || route.inputTopic().isBlank()
                || route.outputTopic() == null || route.outputTopic().isBlank()) {
            trySendText(dc, errorFrame("unknown agent or agent has no input/output topic: " + agentId));
            try { socket.close(); } catch (IOException ignored) {}
            return;
        }
        final String inputTopic = route.inputTopic();
        final String outputTopic = route.outputTopic();

        // In-flight map: published sourceEventId (StreamEvent.id) -> client correlationId.
        final ConcurrentHashMap<String, String> inflight = new ConcurrentHashMap<>();

        // Output consumer: forward downstream events back to this client when
        // payload.source_event_id matches an in-flight publish.
        Consumer<StreamEvent> consumer = ev -> {
            try {
                Object sid = readPayloadField(ev, "source_event_id");
                if (sid == null) return;
                // remove rather than get means each published event is forwarded at most once. A
                // second output event citing the same source id is dropped.
                String correlationId = inflight.remove(String.valueOf(sid));
                if (correlationId == null) return;
                Map<String, Object> frame = new LinkedHashMap<>();
                frame.put("type", "output");
                frame.put("correlationId", correlationId);
                frame.put("event", eventToMap(ev));
                trySendText(dc, MAPPER.writeValueAsString(frame));
            } catch (Exception ignored) {
                // never let a downstream push break the bus
            }
        };
        // The subscription is in place before any inbound frame is read, so replies to this
        // session's publishes cannot arrive before it exists.
        bus.subscribe(outputTopic, consumer);
        duplexClients.add(socket);
        log.info("Pulse WS duplex session open agent={} in={} out={} (duplex clients: {})",
                agentId, inputTopic, outputTopic, duplexClients.size());

        try {
            trySendText(dc, "{\"type\":\"connected\",\"mode\":\"duplex\",\"agentId\":\""
                    + agentId.replace("\"", "") + "\"}");
            socket.setSoTimeout(60000);
            while (running && !socket.isClosed()) {
                int b1;
                try { b1 = in.read(); } catch (SocketTimeoutException e) { continue; }
                if (b1 == -1) break;
                int b2 = in.read();
                if (b2 == -1) break;

                int opcode = b1 & 0x0F;
                boolean masked = (b2 & 0x80) != 0;
                long len = b2 & 0x7F;
                if (len == 126) { len = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF); }
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | (in.read() & 0xFF);
                }
                byte[] mask = new byte[4];
                if (masked) in.readNBytes(mask, 0, 4);
                byte[] payload = in.readNBytes((int) len);
                // Same unmasking as the regular loop: byte i is XORed with mask[i % 4].
                if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];

                if (opcode == 0x8) { try { sendFrame(dc, 0x8, payload); } catch (IOException ignored) {} break; }
                if (opcode == 0x9) { sendFrame(dc, 0xA, payload); continue; }
                if (opcode != 0x1) continue;

                // The caller's orgId is passed through so that publishes go out org-scoped
                // whenever the token carried an org.
                handleDuplexMessage(dc, new String(payload, StandardCharsets.UTF_8), bus, inputTopic, orgId, inflight);
            }
        } catch (Exception e) {
            if (running) log.debug("Pulse WS duplex error agent={}: {}", agentId, e.getMessage());
        } finally {
            // Unsubscribing in finally means the bus stops calling this consumer however the loop
            // ends, including on read errors and server shutdown.
            bus.unsubscribe(outputTopic, consumer);
            duplexClients.remove(socket);
            try { socket.close(); } catch (IOException ignored) {}
            log.info("Pulse WS duplex session closed agent={} (remaining duplex: {})", agentId, duplexClients.size());
        }
    }

    /** Handles one inbound duplex text frame: {@code send}, {@code ping}, or unknown. */
    private void handleDuplexMessage(WsClient dc, String message,
                                     PulseEventBus bus, String inputTopic,
                                     String orgId, ConcurrentHashMap<String, String> inflight) {
        try {
            Map<?, ?> msg = MAPPER.readValue(message, Map.class);
            // A missing or non-string type defaults to send, so a bare {"payload":{...}} message
            // publishes.
            String t = msg.get("type") instanceof String ts ? ts : "send";
            if ("ping".equals(t)) { trySendText(dc, "{\"type\":\"pong\"}"); return; }
            if (!"send".equals(t)) {
                trySendText(dc, errorFrame("unknown duplex message type: " + t));
                return;
            }
            Object payloadObj = msg.get("payload");
            if (payloadObj == null) {
                trySendText(dc, "{\"type\":\"error\",\"error\":\"send requires a 'payload' object\"}");
                return;
            }
            // A missing, non-string or blank correlationId is replaced by a random UUID. The ack
            // returns it so the client can match later output frames.
            String correlationId = msg.get("correlationId") instanceof String c && !c.isBlank()
                    ? c : UUID.randomUUID().toString();
            // A string payload is published as-is. Objects, arrays, numbers and booleans are
            // re-serialized to JSON text first.
            String value = payloadObj instanceof String s ? s : MAPPER.writeValueAsString(payloadObj);
            StreamEvent ev = (orgId != null && !orgId.isBlank())
                    ? bus.publish(orgId, inputTopic, correlationId, value)
                    : bus.publish(inputTopic, correlationId, value);
            // bounded in-flight map; drop stale entries if we somehow blow the cap
            if (inflight.size() > MAX_INFLIGHT) inflight.clear();
            // Keyed by the bus-assigned event id, which is the value that downstream events must
            // carry back as source_event_id.
            inflight.put(ev.getId(), correlationId);
            trySendText(dc, MAPPER.writeValueAsString(
                    Map.of("type", "ack", "correlationId", correlationId, "eventId", ev.getId())));
        } catch (Exception e) {
            // Every failure, whether unparsable JSON or a publish error, produces this same
            // generic error frame; the session stays open.
            trySendText(dc, "{\"type\":\"error\",\"error\":\"invalid duplex frame\"}");
        }
    }

    /** Builds a {@code {"type":"error","error":...}} frame with the message properly JSON-encoded. */
    private static String errorFrame(String error) {
        // LinkedHashMap keeps "type" ahead of "error" in the output, and Jackson escapes quotes or
        // control characters inside the message.
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("type", "error");
        frame.put("error", error);
        try {
            return MAPPER.writeValueAsString(frame);
        } catch (Exception e) {
            // This constant fallback keeps the result valid JSON even if serialization fails.
            return "{\"type\":\"error\",\"error\":\"error\"}";
        }
    }

    /** Reads a single top-level field from a JSON-object event payload, or null. */
    private static Object readPayloadField(StreamEvent ev, String field) {
        byte[] payload = ev.getPayload();
        if (payload == null || payload.length == 0) return null;
        try {
            // Both a non-JSON payload and a JSON value that is not an object return null, so the
            // duplex consumer ignores such events.
            Map<?, ?> m = MAPPER.readValue(payload, Map.class);
            return m.get(field);
        } catch (Exception notJson) {
            return null;
        }
    }

    /** Converts a {@link StreamEvent} into a JSON-serializable map (parsing the byte payload). */
    private static Map<String, Object> eventToMap(StreamEvent ev) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", ev.getId());
        out.put("topic", ev.getTopic());
        out.put("type", ev.getType());
        out.put("key", ev.getKey());
        byte[] bytes = ev.getPayload();
        Object payload = null;
        if (bytes != null && bytes.length > 0) {
            try {
                // A JSON-object payload is embedded as a nested object. Anything else, including a
                // JSON array, becomes a UTF-8 string, and a null or empty payload stays null.
                payload = MAPPER.readValue(bytes, Map.class);
            } catch (Exception notJson) {
                payload = new String(bytes, StandardCharsets.UTF_8);
            }
        }
        out.put("payload", payload);
        return out;
    }

    /** Best-effort text-frame send that swallows IO errors (used from pushes + loops). */
    private void trySendText(WsClient client, String text) {
        try { sendFrame(client, 0x1, text.getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) {}
    }

    /**
     * Dispatches on the "type" field. Chat and confirm requests missing required fields are
     * dropped silently, and unknown types get no reply.
     */
    private void handleMessage(WsClient client, String message) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> msg = MAPPER.readValue(message, Map.class);
            // A non-string type throws ClassCastException, which the catch below logs as an
            // invalid message.
            String type = (String) msg.get("type");
            if ("chat".equals(type)) {
                String sessionId = (String) msg.get("sessionId");
                String content = (String) msg.get("message");
                String locale = msg.get("locale") instanceof String l ? l : null;
                if (sessionId != null && content != null && conversationEngine != null) {
                    // A separate virtual thread lets the reader loop keep serving frames, so pongs
                    // can arrive before a slower chat reply.
                    Thread.startVirtualThread(() -> handleChat(client, sessionId, content, locale));
                }
            } else if ("chat_confirm".equals(type)) {
                String sessionId = (String) msg.get("sessionId");
                String actionId = (String) msg.get("actionId");
                Object confirmed = msg.get("confirmed");
                // Only actionId and a Boolean confirmed are required; sessionId may be null here.
                if (actionId != null && confirmed instanceof Boolean cb && conversationEngine != null) {
                    Thread.startVirtualThread(() -> handleChatConfirm(client, sessionId, actionId, cb));
                }
            } else if ("subscribe".equals(type)) {
                log.debug("WS client subscribed");
            } else if ("ping".equals(type)) {
                sendText(client, "{\"type\":\"pong\"}");
            }
        } catch (Exception e) {
            log.debug("Invalid WS message: {}", message);
        }
    }

    private void handleChat(WsClient client, String sessionId, String message, String locale) {
        try {
            // Forward locale to the engine.
            Map<String, Object> result = conversationEngine.chat(
                    client.userId, sessionId, message, null, null, locale);
            // A null result sends no frames at all, not even chat_done.
            if (result != null) {
                String content = "";
                // The reply text comes from the first non-null key among content, response and
                // reply, or is empty if none is set.
                if (result.get("content") != null) content = String.valueOf(result.get("content"));
                else if (result.get("response") != null) content = String.valueOf(result.get("response"));
                else if (result.get("reply") != null) content = String.valueOf(result.get("reply"));
                // Send as token chunk
                sendText(client, MAPPER.writeValueAsString(Map.of(
                        "type", "chat_token", "sessionId", sessionId, "content", content)));
                // Send action frame if present
                if ("pending_confirmation".equals(result.get("actionType"))) {
                    LinkedHashMap<String, Object> action = new LinkedHashMap<>();
                    // Sent only when actionType is "pending_confirmation". The client answers with
                    // a chat_confirm message carrying this actionId, which handleChatConfirm
                    // processes.
                    action.put("type", "chat_action");
                    action.put("sessionId", sessionId);
                    action.put("actionId", result.get("actionId"));
                    action.put("toolName", result.get("toolName"));
                    action.put("riskLevel", result.get("riskLevel"));
                    action.put("confirmationMessage", result.get("confirmationMessage"));
                    action.put("toolCallCount", result.get("toolCallCount"));
                    sendText(client, MAPPER.writeValueAsString(action));
                }
                // Send completion frame
                LinkedHashMap<String, Object> done = new LinkedHashMap<>();
                // Sent last. All frames for one chat come from this single thread, so the client
                // always sees chat_token, then an optional chat_action, then chat_done.
                done.put("type", "chat_done");
                done.put("sessionId", sessionId);
                if (result.get("messageId") != null) done.put("messageId", result.get("messageId"));
                if (result.get("toolCalls") != null) done.put("toolCalls", result.get("toolCalls"));
                sendText(client, MAPPER.writeValueAsString(done));
            }
        } catch (Exception e) {
            try {
                sendText(client, MAPPER.writeValueAsString(Map.of(
                        "type", "chat_error",
                        "sessionId", sessionId,
                        "error", e.getMessage() != null ? e.getMessage() : "Unknown error")));
            } catch (Exception ignored) {}
        }
    }

    private void handleChatConfirm(WsClient client, String sessionId, String actionId, boolean confirmed) {
        try {
            Map<String, Object> result = conversationEngine.confirmAction(client.userId, actionId, confirmed);
            LinkedHashMap<String, Object> frame = new LinkedHashMap<>();
            frame.put("type", "chat_confirm_result");
            frame.put("sessionId", sessionId);
            // The result is copied in after type and sessionId, so result keys with those names
            // overwrite them. A null result throws and is reported as chat_error.
            frame.putAll(result);
            sendText(client, MAPPER.writeValueAsString(frame));
        } catch (Exception e) {
            try {
                LinkedHashMap<String, Object> err = new LinkedHashMap<>();
                err.put("type", "chat_error");
                err.put("sessionId", sessionId);
                err.put("error", e.getMessage() != null ? e.getMessage() : "Unknown error");
                sendText(client, MAPPER.writeValueAsString(err));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Serializes a supplier snapshot into a {@code {"type":..., "data":...}} text frame payload.
     * Returns {@code null} when the supplier is absent, yields an empty snapshot, or errors —
     * callers push no frame in that case.
     */
    private byte[] snapshotToFrame(String type, Supplier<Map<String, Object>> supplier) {
        if (supplier == null) return null;
        try {
            Map<String, Object> data = supplier.get();
            // An empty map counts as unavailable, so that snapshot type sends no frame on this
            // tick.
            if (data == null || data.isEmpty()) return null;
            String json = MAPPER.writeValueAsString(Map.of("type", type, "data", data));
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.debug("WS observability supplier '{}' unavailable: {}", type, e.getMessage());
            return null;
        }
    }

    private void broadcast() {
        // Returns before polling any supplier, so suppliers are not called while nobody is
        // connected.
        if (clients.isEmpty()) return;
        try {
            Map<?, ?> stats = statsHandler != null ? statsHandler.getStatsMap() : Map.of();
            String json = MAPPER.writeValueAsString(Map.of("type", "stats", "data", stats));
            byte[] payload = json.getBytes(StandardCharsets.UTF_8);

            // Pre-serialize the optional observability frames once per tick.
            byte[] agentsPayload = null;
            Supplier<List<Map<String, Object>>> supplier = this.agentsSupplier;
            if (supplier != null) {
                try {
                    List<Map<String, Object>> agents = supplier.get();
                    if (agents != null) {
                        String agentsJson = MAPPER.writeValueAsString(Map.of("type", "agents", "data", agents));
                        agentsPayload = agentsJson.getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    log.debug("Agents snapshot unavailable: {}", e.getMessage());
                }
            }
            byte[] clusterPayload = snapshotToFrame("cluster-topology", clusterTopologySupplier);
            byte[] selfHealingPayload = snapshotToFrame("self-healing", selfHealingSupplier);
            byte[] metricsIndexPayload = snapshotToFrame("streaming-metrics-index", streamingMetricsIndexSupplier);

            // Every client receives frames in a fixed order: stats, agents, cluster-topology,
            // self-healing, then streaming-metrics-index. A write failure on any frame drops that
            // client, and the loop moves on to the next one.
            for (WsClient client : clients) {
                try {
                    sendFrame(client, 0x1, payload); // text frame
                    if (agentsPayload != null) sendFrame(client, 0x1, agentsPayload);
                    if (clusterPayload != null) sendFrame(client, 0x1, clusterPayload);
                    if (selfHealingPayload != null) sendFrame(client, 0x1, selfHealingPayload);
                    if (metricsIndexPayload != null) sendFrame(client, 0x1, metricsIndexPayload);
                } catch (IOException e) {
                    // Removing during iteration is allowed on the copy-on-write list; the loop
                    // keeps walking its snapshot.
                    clients.remove(client);
                    try { client.socket.close(); } catch (IOException ignored) {}
                }
            }
        } catch (Exception e) {
            log.debug("WS broadcast error: {}", e.getMessage());
        }
    }

    private void sendText(WsClient client, String text) throws IOException {
        sendFrame(client, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Server frames are always unmasked, unfragmented and sent with FIN set. Lengths are encoded
     * as follows: 100 bytes as a single length byte, 300 bytes as 126 plus 0x01 0x2C, and 70000
     * bytes as 127 plus an 8-byte big-endian length.
     */
    private void sendFrame(WsClient client, int opcode, byte[] payload) throws IOException {
        // Locking the WsClient stops the broadcast thread, chat threads and the reader loop from
        // interleaving partial frames on one stream.
        synchronized (client) {
            OutputStream out = client.out;
            out.write(0x80 | opcode); // FIN + opcode
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write((payload.length >> 8) & 0xFF);
                out.write(payload.length & 0xFF);
            } else {
                out.write(127);
                ByteBuffer buf = ByteBuffer.allocate(8);
                buf.putLong(payload.length);
                out.write(buf.array());
            }
            out.write(payload);
            out.flush();
        }
    }

    /**
     * A per-connection handle that also serves as the lock sendFrame takes. Duplex sessions build
     * one too, but it is never added to clients.
     */
    private static class WsClient {
        final Socket socket;
        final OutputStream out;
        final String userId;
        WsClient(Socket socket, OutputStream out, String userId) {
            this.socket = socket; this.out = out; this.userId = userId;
        }
    }
}
