/*
 * Starts an HttpServer on an OS-chosen loopback port with one catch-all context. Every incoming
 * request is recorded first, then answered by the first registered route whose method matches
 * exactly and whose path starts with the route's prefix; anything unmatched gets a plain-text 404.
 * Tests register routes with on or json, point the client under test at url(), and afterwards
 * inspect requests or last to see what was sent. Both lists are copy-on-write because the handler
 * thread writes them while the test thread reads them.
 */
package com.cydato.pulse.mcp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test-only stand-in for a vendor HTTP API on localhost: each route (method + path prefix)
 * answers from a function of the request, and every request is recorded for assertions.
 */
final class StandInHttpServer implements AutoCloseable {

    record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
        /**
         * Compares every header name ignoring case and returns only the first value of the first
         * matching name, or null when none matches.
         */
        String header(String name) {
            for (var e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    record Response(int status, String contentType, String body) {
        /**
         * Always status 200; routes that need other statuses build a Response through on.
         */
        static Response json(String body) { return new Response(200, "application/json", body); }
    }

    private final HttpServer server;
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {method, path prefix, handler}, kept in registration order; the first match
     * wins, so a short prefix registered early shadows longer ones added later.
     */
    private final List<Object[]> routes = new CopyOnWriteArrayList<>();

    StandInHttpServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url() reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), Map.copyOf(ex.getRequestHeaders()), body);
            // Recording happens before routing, so requests that end in the 404 are captured too.
            requests.add(req);
            Response res = new Response(404, "text/plain", "no route for " + req.method() + " " + req.path());
            for (Object[] r : routes) {
                if (req.method().equals(r[0]) && req.path().startsWith((String) r[1])) {
                    @SuppressWarnings("unchecked")
                    Function<Request, Response> f = (Function<Request, Response>) r[2];
                    res = f.apply(req);
                    break;
                }
            }
            byte[] out = res.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", res.contentType());
            // An empty body must be announced as length -1 (no body) because 0 would mean chunked;
            // for example, body "" sends -1 and nothing is written.
            ex.sendResponseHeaders(res.status(), out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    StandInHttpServer on(String method, String pathPrefix, Function<Request, Response> handler) {
        routes.add(new Object[]{method, pathPrefix, handler});
        return this;
    }

    StandInHttpServer json(String method, String pathPrefix, String body) {
        return on(method, pathPrefix, r -> Response.json(body));
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /**
     * Walks from newest to oldest, so a repeated call to the same prefix returns the latest
     * request; null when none matched.
     */
    Request last(String pathPrefix) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path().startsWith(pathPrefix)) return requests.get(i);
        }
        return null;
    }

    @Override public void close() { server.stop(0); }
}
