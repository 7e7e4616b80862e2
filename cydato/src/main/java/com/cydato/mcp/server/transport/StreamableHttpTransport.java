/*
 * Serves MCP over one HTTP context path with the JDK HttpServer, running each exchange on its own
 * virtual thread. A POST body is parsed as one JSON-RPC message and passed to the handler. The
 * reply is the JSON response, or 202 when the handler returns null. A GET adds the exchange to a
 * shared set of open server-sent-event streams. notificationSender() writes to that set, and
 * stop() closes it before stopping the server.
 */
package com.cydato.mcp.server.transport;

import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP streamable HTTP transport: a POST carries one JSON-RPC message and gets the response as JSON;
 * a GET opens a server-sent event stream that carries server notifications.
 */
public class StreamableHttpTransport implements McpTransport {

    private static final Logger log = LoggerFactory.getLogger(StreamableHttpTransport.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String host;
    private final int port;
    private final String path;
    private final Set<HttpExchange> streams = ConcurrentHashMap.newKeySet();
    private volatile HttpServer server;

    public StreamableHttpTransport(String host, int port, String path) {
        this.host = host;
        this.port = port;
        this.path = path;
    }

    @Override
    public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) {
        try {
            // A backlog of 0 lets the system pick its default. A bind failure becomes
            // IllegalStateException, so start() never returns without a server.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind MCP HTTP transport on " + host + ":" + port, e);
        }
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext(path, exchange -> {
            try {
                switch (exchange.getRequestMethod().toUpperCase()) {
                    case "POST" -> handlePost(exchange, handler);
                    case "GET" -> openStream(exchange);
                    default -> {
                        exchange.sendResponseHeaders(405, -1);
                        exchange.close();
                    }
                }
            } catch (RuntimeException e) {
                // An exception thrown by the handler in a POST lands here rather than in the
                // parse-error branch. It comes before any headers are sent, so the client sees the
                // connection closed with no response.
                log.error("MCP HTTP request failed", e);
                exchange.close();
            }
        });
        server.start();
        log.info("MCP streamable HTTP transport listening on {}:{}{}", host, getPort(), path);
    }

    private void handlePost(HttpExchange exchange, Function<JsonRpcMessage, JsonRpcMessage> handler) throws IOException {
        JsonRpcMessage response;
        try {
            response = handler.apply(mapper.readValue(exchange.getRequestBody().readAllBytes(), JsonRpcMessage.class));
        } catch (IOException e) {
            response = JsonRpcMessage.error(null, -32700, "Parse error: " + e.getMessage());
        }
        // A null response marks a notification. It is answered with 202 and no body, since -1
        // means no content length.
        if (response == null) {
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
            return;
        }
        byte[] body = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void openStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // A length of 0 means an open-ended chunked body. The exchange is not closed here, so the
        // stream stays open until stop() or a failed write closes it.
        exchange.sendResponseHeaders(200, 0);
        // The flush sends the headers to the client now rather than with the first event.
        exchange.getResponseBody().flush();
        streams.add(exchange);
    }

    @Override
    public void stop() {
        for (HttpExchange stream : streams) {
            stream.close();
        }
        streams.clear();
        HttpServer s = server;
        if (s != null) {
            // stop(0) does not wait for exchanges in progress. Clearing the field makes getPort()
            // fall back to the configured port.
            s.stop(0);
            server = null;
        }
    }

    /** The bound port (useful when constructed with port 0). */
    public int getPort() {
        HttpServer s = server;
        // For example, a transport built with port 0 returns the ephemeral port while it runs and
        // 0 again after stop().
        return s != null ? s.getAddress().getPort() : port;
    }

    /** Sends server-initiated notifications to every open event stream. */
    public Consumer<JsonRpcMessage> notificationSender() {
        return message -> {
            byte[] event;
            try {
                // Compact Jackson output has no raw newlines, so the whole message fits on one
                // data line of the SSE frame.
                event = ("event: message\ndata: " + mapper.writeValueAsString(message) + "\n\n")
                        .getBytes(StandardCharsets.UTF_8);
            } catch (IOException e) {
                log.warn("Cannot serialise notification {}: {}", message.getMethod(), e.getMessage());
                return;
            }
            for (HttpExchange stream : streams) {
                try {
                    OutputStream os = stream.getResponseBody();
                    // A per-stream lock, so two notifications sent at the same time do not
                    // interleave their bytes on one stream.
                    synchronized (stream) {
                        os.write(event);
                        os.flush();
                    }
                } catch (IOException e) {
                    // A failed write drops only that stream. The loop goes on to the others, which
                    // the concurrent key set allows during iteration.
                    streams.remove(stream);
                    stream.close();
                }
            }
        };
    }
}
