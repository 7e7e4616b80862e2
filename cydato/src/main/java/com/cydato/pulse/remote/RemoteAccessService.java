package com.cydato.pulse.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host-side lifecycle coordinator for the remote-access bridge.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Accept a {@link PairingSession} and open a {@link SignalingClient}
 *       WebSocket to the signaling relay.</li>
 *   <li>Handle reconnects with exponential backoff while the session is
 *       still alive (see {@link PairingSession#isExpired}).</li>
 *   <li>Route signaling events to reactive handlers (peer-joined, hangup)
 *       or a pluggable {@link TunnelRequestHandler}.</li>
 *   <li>Close everything on {@link #closeSession(String)} or
 *       service shutdown.</li>
 * </ul>
 *
 * <p>The {@link SignalingClient} is created through a factory, so a custom
 * one can be supplied instead of the real network client.
 */
public final class RemoteAccessService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RemoteAccessService.class);

    /** Default signaling URL. */
    public static final URI DEFAULT_SIGNALING_URI =
            URI.create("wss://signal.relay.example/ws");

    private final URI signalingUri;
    private final DevicePairingService pairingService;
    private final Function<SessionContext, SignalingClient> clientFactory;
    private final ConcurrentHashMap<String, ActiveRoom> rooms = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;
    private volatile boolean closed;

    /**
     * Optional handler for {@code tunnel-request} frames. When {@code null},
     * tunnel frames are logged and ignored.
     */
    private volatile TunnelRequestHandler tunnelHandler;

    public RemoteAccessService(URI signalingUri, DevicePairingService pairingService) {
        // The scheduler thread is a daemon, so pending reconnects never keep the JVM alive. Its
        // single thread runs reconnect attempts one after another.
        this(signalingUri, pairingService, defaultFactory(),
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "remote-access-scheduler");
                    t.setDaemon(true);
                    return t;
                }));
    }

    /** Constructor with a custom {@link SignalingClient} factory and scheduler. */
    public RemoteAccessService(URI signalingUri,
                               DevicePairingService pairingService,
                               Function<SessionContext, SignalingClient> clientFactory,
                               ScheduledExecutorService scheduler) {
        this.signalingUri = Objects.requireNonNull(signalingUri, "signalingUri");
        this.pairingService = Objects.requireNonNull(pairingService, "pairingService");
        this.clientFactory = Objects.requireNonNull(clientFactory, "clientFactory");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * Register a pairing session with the service — opens a signaling
     * WebSocket and keeps reconnecting until {@link #closeSession(String)}
     * is called or the session expires.
     */
    public ActiveRoom register(PairingSession session) {
        if (closed) throw new IllegalStateException("service is closed");
        ActiveRoom room = new ActiveRoom(session);
        // The room is stored before connecting, so closeSession can find it and tear it down while
        // the first connect is still pending.
        ActiveRoom previous = rooms.put(session.roomId(), room);
        if (previous != null) previous.shutdown();
        room.connect();
        return room;
    }

    /** Tear down the session for this room id (signaling WebSocket + state). */
    public void closeSession(String roomId) {
        // Removing before shutdown means a second call for the same id finds nothing and returns
        // quietly. Unknown ids are ignored.
        ActiveRoom room = rooms.remove(roomId);
        if (room != null) room.shutdown();
    }

    /** Number of currently registered sessions. */
    public int activeRoomCount() {
        return rooms.size();
    }

    /** Plug in the tunnel request handler. */
    public void setTunnelHandler(TunnelRequestHandler handler) {
        this.tunnelHandler = handler;
    }

    TunnelRequestHandler tunnelHandler() { return tunnelHandler; }

    @Override
    public void close() {
        // closed is set before the rooms shut down, so a reconnect triggered by the resulting
        // close events sees it and stops. shutdownNow then drops any reconnect tasks still queued.
        closed = true;
        for (ActiveRoom room : rooms.values()) {
            room.shutdown();
        }
        rooms.clear();
        scheduler.shutdownNow();
    }

    // ────────────────────────────────────────────────────────────────────
    // Internal wiring
    // ────────────────────────────────────────────────────────────────────

    /**
     * A live signaling connection for one pairing session. Handles the
     * reconnect loop, reacts to signaling events, and exposes the room id.
     */
    public final class ActiveRoom implements SignalingClient.Listener, AutoCloseable {

        private final PairingSession session;
        private final AtomicInteger backoffAttempts = new AtomicInteger(0);
        private volatile SignalingClient client;
        private volatile ScheduledFuture<?> reconnectTask;
        private volatile boolean terminated;
        private volatile boolean peerSeen;

        private ActiveRoom(PairingSession session) {
            this.session = session;
        }

        void connect() {
            // A scheduled reconnect can still fire after shutdown, and this check keeps it from
            // opening a new socket.
            if (terminated) return;
            SessionContext ctx = new SessionContext(signalingUri, session, this);
            // Every attempt builds a fresh client, which replaces the previous one in this field.
            this.client = clientFactory.apply(ctx);
            if (terminated) {
                this.client.close();
                return;
            }
            this.client.connect().whenComplete((ok, err) -> {
                if (err != null) {
                    log.warn("signaling connect failed roomId={} err={}",
                            session.roomId(), err.toString());
                    scheduleReconnect();
                } else {
                    // A successful connect resets the counter, so the next drop starts again from
                    // about one second.
                    backoffAttempts.set(0);
                }
            });
        }

        /**
         * Called after a failed connect or an unexpected close. Once the session reports expiry,
         * the room gives up for good. It leaves the map only if the map still holds this instance,
         * so a newer room under the same id stays registered.
         */
        private void scheduleReconnect() {
            if (terminated || closed) return;
            if (session.isExpired(Instant.now(), 120L)) {
                log.info("session expired during reconnect; giving up roomId={}",
                        session.roomId());
                terminated = true;
                rooms.remove(session.roomId(), this);
                return;
            }
            // Attempts count from 1, which backoffFor requires.
            int attempt = backoffAttempts.incrementAndGet();
            Duration delay = backoffFor(attempt);
            log.debug("scheduling reconnect in {}ms (attempt {}) roomId={}",
                    delay.toMillis(), attempt, session.roomId());
            reconnectTask = scheduler.schedule(this::connect,
                    delay.toMillis(), TimeUnit.MILLISECONDS);
        }

        void shutdown() {
            // terminated is set before the client closes, so the onClosed callback caused by this
            // close returns early instead of reconnecting. cancel(false) does not interrupt a
            // connect that is already running; the terminated checks in connect cover that case.
            terminated = true;
            if (reconnectTask != null) reconnectTask.cancel(false);
            SignalingClient c = client;
            if (c != null) c.close();
        }

        @Override
        public void close() { shutdown(); }

        // ── SignalingClient.Listener ────────────────────────────────────

        @Override
        public void onConnected() {
            log.info("signaling host-registered roomId={}", session.roomId());
        }

        @Override
        public void onPeerJoined() {
            peerSeen = true;
            log.info("signaling peer-joined roomId={}", session.roomId());
        }

        @Override
        public void onPeerLeft() {
            log.info("signaling peer-left roomId={}", session.roomId());
        }

        @Override
        public void onSdpOffer(JsonNode payload) {
            log.debug("SDP offer received (Jalon 3 will handle this) roomId={}",
                    session.roomId());
        }

        @Override
        public void onSdpAnswer(JsonNode payload) {
            log.debug("SDP answer received (Jalon 3 will handle this) roomId={}",
                    session.roomId());
        }

        @Override
        public void onIceCandidate(JsonNode payload) {
            log.debug("ICE candidate received (Jalon 3b will handle this) roomId={}",
                    session.roomId());
        }

        @Override
        public void onTunnelRequest(JsonNode payload) {
            // Without a handler or an open transport the request is dropped.
            TunnelRequestHandler h = tunnelHandler;
            // Both fields are read once, so the check and the call see the same values. A non-null
            // client may still be disconnected, and sendFrame then returns a failed future.
            SignalingClient transport = client;
            if (h != null && transport != null) {
                h.handle(session.roomId(), payload, transport::sendFrame);
            } else {
                log.debug("tunnel-request ignored (no handler/transport) roomId={}",
                        session.roomId());
            }
        }

        @Override
        public void onHangup() {
            log.info("signaling hangup roomId={}", session.roomId());
            // Shutdown marks the room terminated first, so the close that follows a hangup does
            // not trigger a reconnect. The two-argument remove leaves a different room registered
            // under the same id untouched.
            shutdown();
            rooms.remove(session.roomId(), this);
        }

        @Override
        public void onError(String reason) {
            log.warn("signaling error roomId={} reason={}", session.roomId(), reason);
        }

        @Override
        public void onClosed(int code, String reason) {
            if (terminated) return;   // expected shutdown, no reconnect
            log.info("signaling closed code={} reason={} roomId={}",
                    code, reason, session.roomId());
            scheduleReconnect();
        }

        // True after a peer has joined this room at least once
        // (survives a reconnect bounce).
        public boolean peerSeen() { return peerSeen; }

        public String roomId() { return session.roomId(); }

        public boolean isTerminated() { return terminated; }
    }

    /** Context passed to the client factory. */
    public record SessionContext(URI signalingUri,
                                 PairingSession session,
                                 SignalingClient.Listener listener) {}

    private static Function<SessionContext, SignalingClient> defaultFactory() {
        return ctx -> new SignalingClient(
                ctx.signalingUri(),
                ctx.session().roomId(),
                ctx.session().sharedSecret(),
                ctx.listener());
    }

    /**
     * Exponential backoff: 1s, 2s, 4s, 8s, … capped at 30s, ±20% jitter.
     */
    static Duration backoffFor(int attempt) {
        // attempt must be 1 or more. The shift is capped at 10 so large attempts cannot overflow.
        // From attempt 6 on (1000 << 5 = 32000), the base sits at the 30 s cap.
        long pow = Math.min(1_000L << Math.min(attempt - 1, 10), 30_000L);
        double jitter = 0.8 + Math.random() * 0.4;   // 0.8 … 1.2
        // Jitter is applied after the cap, and the result is clamped to 1 s through 30 s. Attempt
        // 1 gives 800 to 1200 ms, raised to 1000 to 1200. Attempt 3 gives 3200 to 4800. Capped
        // attempts give 24000 to 30000.
        long ms = Math.max(1_000L, (long) (pow * jitter));
        return Duration.ofMillis(Math.min(ms, 30_000L));
    }
}
