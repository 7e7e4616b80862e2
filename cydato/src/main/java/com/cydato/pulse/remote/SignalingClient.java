/*
 * Opens one WebSocket to the signaling relay as the host of a room, sending the shared secret as a
 * bearer Authorization header. Inbound text fragments are joined into whole messages, parsed as
 * JSON and routed by their "type" field to one Listener callback. Outbound JSON goes through
 * sendFrame on the socket held in an atomic reference, and close clears that reference before
 * sending a normal close. The closed flag and the reference together stop a socket that finishes
 * opening after close from ever triggering onConnected. Delivery is pull-based: each handler asks
 * for exactly one more message before returning.
 */
package com.cydato.pulse.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal WebSocket client that connects to the signaling relay and
 * exchanges JSON frames. Transport only — {@link RemoteAccessService}
 * owns the reconnect loop and receives events through {@link Listener}.
 *
 * <h3>Frame limit</h3>
 * {@link #MAX_FRAME_BYTES} — the client aborts the socket if an inbound
 * frame exceeds this size.
 */
public class SignalingClient implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SignalingClient.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Compared against the character count in partial, so a joined message may hold up to 128 *
     * 1024 = 131072 characters.
     */
    private static final int MAX_FRAME_BYTES = 128 * 1024;

    /**
     * Lifecycle hooks. Implementations must not block.
     */
    public interface Listener {
        /** Called once the WebSocket is open. */
        default void onConnected() {}
        default void onPeerJoined() {}
        default void onPeerLeft() {}
        default void onSdpOffer(JsonNode payload) {}
        default void onSdpAnswer(JsonNode payload) {}
        default void onIceCandidate(JsonNode payload) {}
        /** Incoming tunnel request from the peer. */
        default void onTunnelRequest(JsonNode payload) {}
        default void onTunnelResponse(JsonNode payload) {}
        default void onHangup() {}
        default void onError(String reason) {}
        default void onClosed(int code, String reason) {}
    }

    private final URI baseUri;
    private final String roomId;
    private final String sharedSecret;
    private final Listener listener;
    private final HttpClient http;
    private final AtomicReference<WebSocket> webSocket = new AtomicReference<>();
    private volatile boolean closed;
    /**
     * Holds the fragments of the current text message until one arrives with last=true; it is
     * emptied after dispatch and after an oversize abort.
     */
    private final StringBuilder partial = new StringBuilder();

    public SignalingClient(URI baseUri, String roomId, String sharedSecret, Listener listener) {
        this(baseUri, roomId, sharedSecret, listener,
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build());
    }

    /** Inject a custom HttpClient. */
    SignalingClient(URI baseUri, String roomId, String sharedSecret,
                    Listener listener, HttpClient http) {
        this.baseUri = Objects.requireNonNull(baseUri, "baseUri");
        this.roomId = Objects.requireNonNull(roomId, "roomId");
        this.sharedSecret = Objects.requireNonNull(sharedSecret, "sharedSecret");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.http = Objects.requireNonNull(http, "http");
    }

    /** Build the full ws:// URI: {@code scheme://host[:port]/ws?room=...&role=host}. */
    private URI buildWsUri() {
        String scheme = baseUri.getScheme().equalsIgnoreCase("https") ? "wss" : "ws";
        String authority = baseUri.getAuthority();
        String path = baseUri.getPath();
        // An empty or root path falls back to /ws; any other path is kept unchanged.
        if (path == null || path.isEmpty() || path.equals("/")) path = "/ws";
        // roomId is joined in without encoding, so URI.create throws IllegalArgumentException if
        // it holds characters not legal in a URI.
        String q = "room=" + roomId + "&role=host";
        return URI.create(scheme + "://" + authority + path + "?" + q);
    }

    /**
     * Open the WebSocket and return a future completing once the
     * connection is established.
     */
    public CompletableFuture<Void> connect() {
        URI wsUri = buildWsUri();
        log.info("signaling connect uri={} roomId={}", wsUri, roomId);
        return http.newWebSocketBuilder()
            .header("Authorization", "Bearer " + sharedSecret)
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(wsUri, new WsAdapter())
            .thenAccept(ws -> {
                webSocket.set(ws);
                // If close() ran while the handshake was in flight, getAndSet(null) makes sure
                // only one side handles this socket; it is aborted and onConnected is skipped.
                if (closed) {
                    WebSocket late = webSocket.getAndSet(null);
                    if (late != null) late.abort();
                    return;
                }
                listener.onConnected();
            });
    }

    /** Send one text frame; fails if not connected. */
    public CompletableFuture<WebSocket> sendFrame(String json) {
        // Reads the reference once so a concurrent close() cannot clear it between the null check
        // and the send.
        WebSocket ws = webSocket.get();
        if (ws == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("not connected"));
        }
        // Sends the whole message as one final text frame; the returned future fails if the send
        // fails.
        return ws.sendText(json, true)
            .toCompletableFuture();
    }

    @Override
    public void close() {
        // Set before taking the socket so a connect that completes at the same time sees it and
        // aborts its socket.
        closed = true;
        WebSocket ws = webSocket.getAndSet(null);
        if (ws != null) {
            try {
                // The close handshake is not awaited; a failure or the 2 second timeout is turned
                // into null and dropped.
                ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye")
                    .orTimeout(2, TimeUnit.SECONDS)
                    .exceptionally(e -> null);
            } catch (Exception e) {
                // Already dead — ignore.
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // WebSocket listener
    // ────────────────────────────────────────────────────────────────────

    private final class WsAdapter implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket ws) {
            // The WebSocket delivers nothing until asked, and every later handler asks for exactly
            // one more message.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(
                WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            // Checked before looking at last, so a fragmented message is rejected as soon as its
            // running total passes the limit rather than at its end.
            if (partial.length() > MAX_FRAME_BYTES) {
                String msg = "inbound frame exceeds " + MAX_FRAME_BYTES + " bytes";
                listener.onError(msg);
                ws.abort();
                // Cleared so the next connection on this client does not start with leftover text.
                partial.setLength(0);
                return null;
            }
            if (!last) {
                ws.request(1);
                return null;
            }
            // For example, fragments "{\"type\":" and "\"hangup\"}" are joined here and dispatched
            // once.
            String frame = partial.toString();
            partial.setLength(0);
            dispatch(frame);
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // No further request is made after a close; the listener decides whether to reconnect.
            listener.onClosed(statusCode, reason);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Errors after close(), such as those caused by the abort or the dying socket, are not
            // reported.
            if (closed) return;
            listener.onError(error.getMessage());
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            return SignalingClient.this.onBinary(ws, data, last);
        }
    }

    private void dispatch(String rawFrame) {
        try {
            JsonNode node = JSON.readTree(rawFrame);
            // A missing "type" reads as an empty string, which ends up in the default branch and
            // is only logged.
            String type = node.path("type").asText();
            JsonNode payload = node.path("payload");
            switch (type) {
                case "peer-joined" -> listener.onPeerJoined();
                case "peer-left" -> listener.onPeerLeft();
                case "sdp-offer" -> listener.onSdpOffer(payload);
                case "sdp-answer" -> listener.onSdpAnswer(payload);
                case "ice-candidate" -> listener.onIceCandidate(payload);
                case "tunnel-request" -> listener.onTunnelRequest(payload);
                case "tunnel-response" -> listener.onTunnelResponse(payload);
                case "hangup" -> listener.onHangup();
                // asText("unknown") returns the fallback when "reason" is missing or null.
                case "error" -> listener.onError(node.path("reason").asText("unknown"));
                default -> log.debug("unknown signaling type '{}'", type);
            }
        } catch (Exception e) {
            // Both JSON parse failures and exceptions thrown by a listener callback are reported
            // as a bad frame.
            listener.onError("bad frame: " + e.getMessage());
        }
    }

    // Rejects binary frames: the protocol is text-only.
    private CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
        // Any binary message, whole or fragment, aborts the connection.
        listener.onError("binary frames not permitted");
        ws.abort();
        return null;
    }

    public boolean isConnected() {
        WebSocket ws = webSocket.get();
        // Counts as connected only while a socket is stored and neither direction is closed.
        return ws != null && !ws.isInputClosed() && !ws.isOutputClosed();
    }
}
