/*
 * Starts a local HTTP server on a free port and points the built-in webhook channel at it with one
 * extra configured header. It then sends a message and checks that the header's value reached the
 * server.
 */
package com.cydato.pulse.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BuiltinChannelsTest {

    @Test
    void theWebhookChannelSendsItsConfiguredHeaders() throws Exception {
        LinkedBlockingQueue<String> keys = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, which is read back to build the webhook URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", ex -> {
            keys.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Api-Key")));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            PulseChannel webhook = BuiltinChannels.createAll(Map.of("webhook", Map.of(
                    "webhookUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook",
                    "headers", "X-Api-Key: abc123"))).getLast();
            webhook.send("ops", "disk full");
            assertEquals("abc123", keys.poll(5, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
