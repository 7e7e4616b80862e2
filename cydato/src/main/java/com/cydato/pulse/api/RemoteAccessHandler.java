package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.PairedDeviceStore;
import com.cydato.pulse.persistence.stores.UserStore;
import com.cydato.pulse.remote.DevicePairingService;
import com.cydato.pulse.remote.PairedDevice;
import com.cydato.pulse.remote.RemoteAccessService;
import com.cydato.pulse.security.JwtService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote-access pairing + paired-device management endpoints.
 *
 * <ul>
 *   <li>{@code POST /api/pulse/remote-access/pair} — starts a pairing session and returns a QR
 *       PNG plus the pairing URL it encodes. JWT-gated. Body: empty.
 *   <li>{@code GET /api/pulse/remote-access/devices} — list paired devices
 *       ({@code ?includeRevoked=true} includes revoked ones).
 *   <li>{@code DELETE /api/pulse/remote-access/devices/{id}} — revoke a device.
 *   <li>{@code POST /api/pulse/remote-access/redeem} — exchange a pairing token for a device JWT.
 * </ul>
 *
 * <p><b>QR delivery:</b> The PAIR endpoint returns the QR PNG as a base64 string under
 * {@code qrPngBase64}, plus a ready-to-render data URL under {@code qrDataUrl}, so the response
 * stays JSON and the data URL can go directly into an {@code <img src=...>}.
 */
public final class RemoteAccessHandler {

    private static final Logger log = LoggerFactory.getLogger(RemoteAccessHandler.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** TTL for a freshly redeemed device JWT. */
    public static final int DEVICE_TOKEN_TTL_DAYS = 30;

    private final DevicePairingService pairingService;
    private final PairedDeviceStore deviceStore;
    private final RemoteAccessService accessService;
    private final AuditStore auditLog;
    private final JwtService jwtService;
    private final UserStore userStore;
    private final String pulseHostname;
    // Set when routes are registered, read at request time.
    private volatile PulseHttpServer server;

    public RemoteAccessHandler(DevicePairingService pairingService,
                               PairedDeviceStore deviceStore,
                               RemoteAccessService accessService,
                               AuditStore auditLog,
                               JwtService jwtService,
                               UserStore userStore,
                               String pulseHostname) {
        this.pairingService = Objects.requireNonNull(pairingService, "pairingService");
        this.deviceStore = Objects.requireNonNull(deviceStore, "deviceStore");
        this.accessService = Objects.requireNonNull(accessService, "accessService");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.jwtService = Objects.requireNonNull(jwtService, "jwtService");
        this.userStore = Objects.requireNonNull(userStore, "userStore");
        this.pulseHostname = pulseHostname == null ? "pulse" : pulseHostname;
    }

    /**
     * Constructor without the redeem-endpoint dependencies. The PAIR + DEVICES endpoints work;
     * the REDEEM path is registered but returns 503 with an error explaining what's missing.
     */
    RemoteAccessHandler(DevicePairingService pairingService,
                        PairedDeviceStore deviceStore,
                        RemoteAccessService accessService,
                        AuditStore auditLog,
                        String pulseHostname) {
        this.pairingService = Objects.requireNonNull(pairingService, "pairingService");
        this.deviceStore = Objects.requireNonNull(deviceStore, "deviceStore");
        this.accessService = Objects.requireNonNull(accessService, "accessService");
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.jwtService = null;
        this.userStore = null;
        this.pulseHostname = pulseHostname == null ? "pulse" : pulseHostname;
    }

    public void registerRoutes(PulseHttpServer server) {
        this.server = server;
        server.addRoute("/api/pulse/remote-access/pair", this::handlePair);
        server.addRoute("/api/pulse/remote-access/devices", this::handleDevicesCollection);
        server.addRoute("/api/pulse/remote-access/devices/", this::handleDevicesItem);
        // Device-JWT redeem. This endpoint is unauthenticated at the HTTP layer: the
        // pairingToken in the body is the credential.
        server.addRoute("/api/pulse/remote-access/redeem", this::handleRedeem);
    }

    // ── POST /api/pulse/remote-access/pair ──────────────────────────────────────

    void handlePair(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Requires the org.update_settings permission (or the legacy admin check).
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "org.update_settings", "/api/pulse/remote-access/pair")) {
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        final DevicePairingService.PairingHandle handle;
        try {
            handle = pairingService.start(user.userId(), pulseHostname);
            accessService.register(handle.session());
        } catch (RuntimeException e) {
            log.warn("pair failed for user={}: {}", user.userId(), e.getMessage());
            auditLog.record(user.userId(), "REMOTE_ACCESS_PAIR_FAILED", e.getMessage(), false);
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Pairing failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(), "REMOTE_ACCESS_PAIR_STARTED",
                "roomId=" + handle.session().roomId(), true);

        // One response carries the PNG (base64 in qrPngBase64), a data URL ready for an
        // <img src=...>, and the pairing URL itself.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("roomId", handle.session().roomId());
        body.put("pairingUrl", handle.pairingUrl());
        body.put("qrPngBase64", Base64.getEncoder().encodeToString(handle.qrPng()));
        body.put("qrDataUrl", "data:image/png;base64,"
                + Base64.getEncoder().encodeToString(handle.qrPng()));
        body.put("ttlSeconds", handle.ttlSeconds());
        body.put("createdAt", handle.session().createdAt().toString());
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ── GET /api/pulse/remote-access/devices ────────────────────────────────────

    void handleDevicesCollection(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Requires the org.update_settings permission (or the legacy admin check).
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "org.update_settings", exchange.getRequestURI().getPath())) {
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        boolean includeRevoked = "true".equalsIgnoreCase(queryParam(exchange, "includeRevoked"));
        List<PairedDevice> devices = deviceStore.listAll(includeRevoked);
        List<Map<String, Object>> json = devices.stream().map(d -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", d.id());
            m.put("name", d.name());
            m.put("userAgent", d.userAgent());
            m.put("addedAt", instantToString(d.addedAt()));
            m.put("lastSeenAt", instantToString(d.lastSeenAt()));
            m.put("revokedAt", instantToString(d.revokedAt()));
            m.put("active", d.isActive());
            return m;
        }).toList();
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "devices", json,
                "activePairingSessions", pairingService.liveSessions().size()));
    }

    // ── DELETE /api/pulse/remote-access/devices/{id} ─────────────────────────────

    void handleDevicesItem(HttpExchange exchange) throws IOException {
        var user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Requires the org.update_settings permission (or the legacy admin check).
        if (server != null && !server.requirePermissionOrLegacyAdmin(
                exchange, "org.update_settings", exchange.getRequestURI().getPath())) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/remote-access/devices/";
        if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Device id missing"));
            return;
        }
        String deviceId = path.substring(prefix.length());
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (deviceStore.findById(deviceId).isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404, Map.of("error", "Device not found"));
            return;
        }
        deviceStore.revoke(deviceId);
        auditLog.record(user.userId(), "REMOTE_ACCESS_DEVICE_REVOKED",
                "deviceId=" + deviceId, true);
        PulseHttpServer.sendJsonResponse(exchange, 200, Map.of(
                "status", "revoked", "deviceId", deviceId));
    }

    // ── POST /api/pulse/remote-access/redeem ────────────────────────────────────

    /**
     * The phone claims a pairing ticket for a device JWT. <b>Unauthenticated at the HTTP
     * layer</b>: the {@code pairingToken} in the body is the credential. Body:
     * {@code { pairingToken, deviceName?, userAgent?, pubkeyFingerprint? }}.
     *
     * <p>On a valid token: redeems the session into a paired device, looks up the originating
     * admin, mints a device JWT for that admin and device, records a success audit row keyed to
     * the admin, and returns the JWT. Invalid or expired tokens get HTTP 401 with an opaque body
     * and record a failed audit row keyed to the originating admin if known, else
     * {@code unknown}. If the originating admin no longer exists, the device is revoked and the
     * response is 410.
     */
    void handleRedeem(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (jwtService == null || userStore == null) {
            // Constructed without the redeem dependencies — answer 503 with a clear message.
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of(
                    "error", "Redeem endpoint not available — server started without a user store / JWT service"));
            return;
        }

        Map<String, Object> body;
        try {
            body = JSON.readValue(exchange.getRequestBody(), new TypeReference<>() {});
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error",
                    "invalid JSON body: " + e.getMessage()));
            return;
        }
        String pairingToken = stringField(body, "pairingToken");
        if (pairingToken == null || pairingToken.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "pairingToken is required"));
            return;
        }

        // Find the session that backed this token BEFORE redeeming so the audit row and JWT can
        // be attributed to the originating admin's userId. Constant-time compare.
        Optional<String> requestedBy = pairingService.liveSessions().stream()
                .filter(s -> constantTimeEquals(s.pairingToken(), pairingToken))
                .map(s -> s.requestedBy())
                .findFirst();

        final PairedDevice device;
        try {
            device = pairingService.redeem(pairingToken,
                    stringField(body, "deviceName"),
                    stringField(body, "userAgent"),
                    stringField(body, "pubkeyFingerprint"));
        } catch (NoSuchElementException e) {
            // Opaque rejection — does not distinguish "expired" from "never existed".
            auditLog.record(requestedBy.orElse("unknown"), "REMOTE_ACCESS_REDEEM_FAILED",
                    "invalid_or_expired_token", false);
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error",
                    "pairing token invalid or expired"));
            return;
        }

        // Look up the admin who originated the session so the JWT carries the right user.
        // If that admin has since been deleted, refuse.
        String adminUserId = requestedBy.orElseThrow(() -> new IllegalStateException(
                "session was redeemed but requestedBy was lost"));
        var admin = userStore.findById(adminUserId);
        if (admin.isEmpty()) {
            // No admin can back this device's JWT, so revoke the just-paired device.
            deviceStore.revoke(device.id());
            PulseHttpServer.sendJsonResponse(exchange, 410, Map.of("error",
                    "originating admin no longer exists"));
            return;
        }

        String deviceJwt = jwtService.generateDeviceToken(
                admin.get(), device.id(), DEVICE_TOKEN_TTL_DAYS);
        Instant expiresAt = Instant.now()
                .plus(DEVICE_TOKEN_TTL_DAYS, ChronoUnit.DAYS);

        auditLog.record(adminUserId, "REMOTE_ACCESS_DEVICE_REDEEMED",
                "deviceId=" + device.id() + " name=" + device.name(), true);

        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("deviceId", device.id());
        resp.put("deviceName", device.name());
        resp.put("deviceJwt", deviceJwt);
        resp.put("expiresAt", expiresAt.toString());
        PulseHttpServer.sendJsonResponse(exchange, 200, resp);
    }

    private static String stringField(Map<String, Object> body, String key) {
        if (body == null) return null;
        Object v = body.get(key);
        return v instanceof String s && !s.isBlank() ? s : null;
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        if (x.length != y.length) return false;
        int diff = 0;
        for (int i = 0; i < x.length; i++) diff |= x[i] ^ y[i];
        return diff == 0;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    // Returns the URL-decoded value of the named query parameter, or null if absent.
    private static String queryParam(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return null;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq >= 0 && name.equals(part.substring(0, eq))) {
                return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String instantToString(Instant i) {
        return i == null ? null : i.toString();
    }

    /** Writes raw PNG bytes as a 200 response. */
    static void writePng(HttpExchange exchange, byte[] png) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(png);
        }
    }

}
