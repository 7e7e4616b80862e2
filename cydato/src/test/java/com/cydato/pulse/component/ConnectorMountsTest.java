/*
 * Runs the sink and source mount managers end to end over an in-memory event bus, with local HTTP
 * servers standing in for the far endpoints. Each test registers or loads connectors, mounts one
 * against a bus topic, publishes or pushes an event, and reads what arrived through a blocking
 * queue with a timeout. The webhook test also forces failed deliveries into the mount's
 * dead-letter topic and checks that unmounting stops delivery. The Telegram test checks the path
 * and JSON body sent to the bot API, and the bridge test checks that a pushed HTTP request becomes
 * a bus event.
 */
package com.cydato.pulse.component;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.component.bridge.ConnectorBridgeLoader;
import com.cydato.pulse.component.sink.PulseSinkMountManager;
import com.cydato.pulse.component.sink.SinkMount;
import com.cydato.pulse.channel.TelegramBotRegistry;
import com.cydato.pulse.component.sink.connectors.TelegramSinkConnector;
import com.cydato.pulse.component.sink.connectors.WebhookSinkConnector;
import com.cydato.pulse.component.source.PulseSourceMountManager;
import com.cydato.pulse.event.PulseEventBus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConnectorMountsTest {

    /**
     * Each call names a new H2 in-memory database with a random UUID, so buses in different tests
     * share no rows; DB_CLOSE_DELAY=-1 keeps that database alive after its last connection closes.
     */
    private static PulseEventBus bus() throws Exception {
        return new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:mounts-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"));
    }

    @Test
    void webhookSinkMountDeliversMappedEventsAndDeadLettersFailures() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the OS choose a free port, and the real port is read back through getAddress
        // when the mount URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", ex -> {
            // The status is read before the body is handed to the test, which may change it next.
            int code = status.get();
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        PulseEventBus bus = bus();
        PulseSinkMountManager sinks = new PulseSinkMountManager(bus);
        sinks.registerConnector(WebhookSinkConnector.TYPE, WebhookSinkConnector::new);
        try {
            // The field mapping copies only the event's id into a key named ref, so the secret
            // field of the published payload is not sent, as the next assertion checks.
            String mountId = sinks.mount("p1", "notify", "webhook", "orders",
                    Map.of("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook",
                            "fieldMapping", Map.of("ref", "$.id")));
            bus.publish("orders", "k", "{\"id\":\"A1\",\"secret\":\"x\"}");
            assertEquals("{\"ref\":\"A1\"}", received.poll(10, TimeUnit.SECONDS));

            // The DLQ subscriber is attached before the server starts answering 500, so the
            // dead-lettered event already has a listener when it is published.
            LinkedBlockingQueue<StreamEvent> dlq = new LinkedBlockingQueue<>();
            SinkMount mount = sinks.getMount(mountId).orElseThrow();
            bus.subscribe(mount.dlqTopic(), dlq::add);
            status.set(500);
            bus.publish("orders", "k", "{\"id\":\"B2\"}");
            assertNotNull(dlq.poll(15, TimeUnit.SECONDS), "a failing delivery ends in the sink's DLQ");
            // Counts are per mount: A1 was delivered and B2 was dead-lettered.
            assertEquals(1, mount.deliveredCount());
            assertEquals(1, mount.deadLetteredCount());

            // unmountAll returns how many mounts pipeline p1 had; afterwards an event on orders
            // reaches the webhook within half a second no more.
            assertEquals(1, sinks.unmountAll("p1"));
            received.clear();
            bus.publish("orders", "k", "{\"id\":\"C3\"}");
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
            // A connector type that was never registered is rejected with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> sinks.mount(null, "x", "nope", "t", Map.of()));
        } finally {
            sinks.close();
            server.stop(0);
        }
    }

    @Test
    void telegramSinkMountSendsMappedMessagesWithResolvedButtonsToTheBotApi() throws Exception {
        LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
        HttpServer botApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        botApi.createContext("/", ex -> {
            calls.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        botApi.start();
        PulseEventBus bus = bus();
        PulseSinkMountManager sinks = new PulseSinkMountManager(bus);
        sinks.registerConnector(TelegramSinkConnector.TYPE, TelegramSinkConnector::new);
        try {
            // The mount takes chatId and message from the event's chat and text fields, plus one
            // inline button whose callback data comes from parkId, so P7 should appear in the sent
            // keyboard.
            sinks.mount("p3", "notify-ops", "telegram", "parks", Map.of(
                    "botToken", "123456:ABC",
                    "apiBase", "http://127.0.0.1:" + botApi.getAddress().getPort() + "/bot",
                    "fieldMapping", Map.of("chatId", "$.chat", "message", "$.text"),
                    "inlineKeyboard", List.of(List.of(Map.of("text", "Park", "callbackData", "$.parkId")))));
            // Mounting registers the bot under the part of its token before the colon, here
            // 123456.
            assertNotNull(TelegramBotRegistry.getInstance().lookupByShortId("123456"), "buttons route callbacks to this bot");
            bus.publish("parks", "k", "{\"chat\":\"42\",\"text\":\"Truck at gate\",\"parkId\":\"P7\"}");
            String call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull(call);
            // The request path is apiBase followed by the full token and the sendMessage method.
            assertTrue(call.startsWith("/bot123456:ABC/sendMessage "), call);
            // The handler stored the path and body joined by the first space, so everything after
            // it is the JSON body.
            JsonNode body = new ObjectMapper().readTree(call.substring(call.indexOf(' ') + 1));
            assertEquals("42", body.get("chat_id").asText());
            assertEquals("Truck at gate", body.get("text").asText());
            assertEquals("P7", body.at("/reply_markup/inline_keyboard/0/0/callback_data").asText());
        } finally {
            sinks.close();
            // The bot registry is a process-wide singleton, so it is cleared to keep this bot out
            // of later tests.
            TelegramBotRegistry.getInstance().clear();
            botApi.stop(0);
        }
    }

    @Test
    void bridgeSourceMountPublishesPushedEventsOnItsTopic() throws Exception {
        PulseEventBus bus = bus();
        PulseSinkMountManager sinks = new PulseSinkMountManager(bus);
        PulseSourceMountManager sources = new PulseSourceMountManager(bus);
        // Activating the bridge loader registers bridged connector types with both managers;
        // http-source must be supported before it can be mounted.
        new ConnectorBridgeLoader(sinks, sources).activate();
        assertTrue(sources.supports("http-source"));

        int port;
        // A throwaway socket finds a free port and closes at once, so the push source can bind
        // that port.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        LinkedBlockingQueue<StreamEvent> inbound = new LinkedBlockingQueue<>();
        bus.subscribe("leads", inbound::add);
        String mountId = sources.mount("p2", null, "inbound", "http-source", "leads",
                Map.of("http.source.mode", "push", "http.source.port", port, "http.source.path", "/in"));
        try {
            HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + port + "/in"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"lead\":\"ada\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(resp.statusCode() < 300, "push accepted: " + resp.statusCode());
            StreamEvent e = inbound.poll(10, TimeUnit.SECONDS);
            assertNotNull(e);
            assertTrue(new String(e.getPayload(), StandardCharsets.UTF_8).contains("ada"));
        } finally {
            // Unmounting runs in finally, so the mount is removed even when an assertion above
            // fails; it returns true because the mount existed.
            assertTrue(sources.unmount(mountId));
            sources.close();
            sinks.close();
        }
    }
}
