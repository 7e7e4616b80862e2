/*
 * Covers remote access in three parts: device pairing with one-time tokens persisted to the store,
 * a host room that connects to a WebSocket relay and ends when the relay hangs up, and the tunnel
 * handler that relays a request to a local HTTP server. The relay is faked by serveOneHost, which
 * answers one handshake by hand and records the upgrade request for the assertions.
 */
package com.cydato.pulse.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.JwtService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteAccessServiceTest {

    @TempDir
    Path dir;

    @Test
    void pairingTokenIsRedeemedOnceForAPersistedDevice() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            // fp-1 is passed through into the pairing URL as the f parameter.
            DevicePairingService pairing = new DevicePairingService(store.pairedDevices(), "fp-1");
            DevicePairingService.PairingHandle handle = pairing.start("admin", "pulse.local:8080");
            String token = handle.session().pairingToken();
            // The URL carries the room id, the token and fp-1 as query parameters.
            assertTrue(handle.pairingUrl().startsWith("streamflowmesh://pair?r=" + handle.session().roomId() + "&t=" + token + "&f=fp-1&n="));
            // 0x89 is the first byte of the PNG signature, so the QR code comes back as PNG data.
            assertEquals((byte) 0x89, handle.qrPng()[0]);

            // A wrong token fails without consuming the session, as the next redeem shows.
            assertThrows(NoSuchElementException.class, () -> pairing.redeem("not-the-token", "phone", "ua", "pk"));
            PairedDevice device = pairing.redeem(token, "phone", "ua", "pk");
            assertTrue(device.isActive());
            assertEquals(1, store.pairedDevices().countActive());
            // Redeeming again fails, and the redeemed session has left the live set.
            assertThrows(NoSuchElementException.class, () -> pairing.redeem(token, "phone", "ua", "pk"));
            assertTrue(pairing.liveSessions().isEmpty());
        }
    }

    @Test
    void roomConnectsToTheRelayWithItsSecretAndEndsOnHangup() throws Exception {
        // Starts empty so the contains checks fail rather than throw if the relay never sees a
        // handshake.
        AtomicReference<String> upgrade = new AtomicReference<>("");
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString());
             ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // serveOneHost runs on a virtual thread because accept blocks until the service
            // connects.
            Thread.ofVirtual().start(() -> serveOneHost(relay, upgrade));
            DevicePairingService pairing = new DevicePairingService(store.pairedDevices(), "fp-1");
            PairingSession session = pairing.start("admin", null).session();
            try (RemoteAccessService service = new RemoteAccessService(
                    URI.create("http://127.0.0.1:" + relay.getLocalPort()), pairing)) {
                RemoteAccessService.ActiveRoom room = service.register(session);
                // Polls up to 100 times at 50 ms, about five seconds, for the room to close after
                // the relay's hangup.
                for (int i = 0; i < 100 && service.activeRoomCount() > 0; i++) Thread.sleep(50);
                assertEquals(0, service.activeRoomCount());
                assertTrue(room.peerSeen());
                assertTrue(room.isTerminated());
                // The host joins its room as role=host and sends the session's shared secret as a
                // bearer token; the header check lowercases both sides so case does not matter.
                assertTrue(upgrade.get().contains("GET /ws?room=" + session.roomId() + "&role=host "));
                assertTrue(upgrade.get().toLowerCase().contains("authorization: bearer " + session.sharedSecret().toLowerCase()));
            }
            // A closed service refuses new rooms with IllegalStateException, and the
            // never-redeemed session stays live.
            RemoteAccessService closed = new RemoteAccessService(URI.create("http://127.0.0.1:1"), pairing);
            closed.close();
            assertThrows(IllegalStateException.class, () -> closed.register(session));
            assertFalse(pairing.liveSessions().isEmpty());
        }
    }

    @Test
    void tunnelRelaysARequestWithExpectAndTruncatesALargeResponse() throws Exception {
        HttpServer loopback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Reads the request body, then answers with 300000 zero bytes to force truncation.
        loopback.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] big = new byte[300_000];
            ex.sendResponseHeaders(200, big.length);
            ex.getResponseBody().write(big);
            ex.close();
        });
        loopback.start();
        AtomicReference<String> sent = new AtomicReference<>();
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            // Runnable::run executes submitted work on the calling thread, so sent holds the reply
            // once handle returns.
            TunnelRequestHandler handler = new TunnelRequestHandler(
                    URI.create("http://127.0.0.1:" + loopback.getAddress().getPort()),
                    store.pairedDevices(), new JwtService(dir.resolve("jwt.secret"), 15, 7), Runnable::run);
            // The request targets the redeem path, carries Expect: 100-continue and a base64 body.
            handler.handle("room-1", new ObjectMapper().readTree("{\"id\":\"r1\",\"method\":\"POST\",\"path\":\""
                    + TunnelRequestHandler.REDEEM_PATH + "\",\"headers\":{\"Expect\":\"100-continue\"},\"body\":\"e30=\"}"), sent::set);
        } finally {
            loopback.stop(0);
        }
        // The reply keeps status 200, marks truncation in X-Pulse-Truncated, and has no
        // content-length header, which would not match the cut body.
        JsonNode payload = new ObjectMapper().readTree(sent.get()).path("payload");
        assertEquals(200, payload.path("status").asInt());
        assertEquals("true", payload.path("headers").path("X-Pulse-Truncated").asText());
        payload.path("headers").fieldNames().forEachRemaining(h -> assertFalse("content-length".equalsIgnoreCase(h)));
    }

    /** Minimal WebSocket relay for one host: handshake, then a peer-joined and a hangup frame. */
    private static void serveOneHost(ServerSocket relay, AtomicReference<String> upgrade) {
        try (Socket s = relay.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            StringBuilder head = new StringBuilder();
            String key = null;
            // Reads header lines up to the blank line that ends the HTTP request.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                head.append(line).append('\n');
                // 18 is the length of sec-websocket-key:, so the substring is the client's key.
                if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
            }
            upgrade.set(head.toString());
            // The accept value is the Base64 SHA-1 of the key joined with the fixed WebSocket
            // GUID, as the handshake requires.
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (String frame : new String[] {"{\"type\":\"peer-joined\"}", "{\"type\":\"hangup\"}"}) {
                byte[] b = frame.getBytes(StandardCharsets.UTF_8);
                // 0x81 marks a final text frame; the single unmasked length byte is valid only for
                // payloads under 126 bytes, which both frames are.
                out.write(new byte[] {(byte) 0x81, (byte) b.length});
                out.write(b);
            }
            out.flush();
            // Keeps the socket open until the host disconnects, so the host ends the connection.
            while (in.read() >= 0) { /* drain until the host closes */ }
        } catch (Exception ignored) {
            // the test asserts on what the host saw
        }
    }
}
