/*
 * Drives the HTTP sink, the multi-step sink and the HTTP source against a local HttpServer started
 * fresh for each test on a free port. The server records every request as "METHOD URI BODY" in
 * calls. It answers by path and method: a created item id for POST /items, 500s for PUTs while
 * putFailures is positive, and a two-page feed linked by a Link header. Push-mode source tests
 * instead bind their own port and post one body to the source.
 */
package com.cydato.pulse.bridge.connector.http;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HTTP sink, multi-step sink and source against stand-in endpoints on localhost. */
class HttpBridgesTest {

    /**
     * A new server and base URL are created before each test and stopped after it, so calls only
     * ever holds the current test's requests.
     */
    private HttpServer server;
    private String base;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Number of upcoming PUT requests to answer with 500. getAndDecrement means a value of 1 fails
     * only the first PUT. Every later PUT sees 0 or less and succeeds, even as the counter keeps
     * going negative.
     */
    private final AtomicInteger putFailures = new AtomicInteger();

    @BeforeEach
    void startStandIn() throws IOException {
        // Port 0 lets the OS pick a free port. base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            byte[] out = new byte[0];
            int status = 200;
            // POST /items is checked first and always returns id 42. A PUT to /items/42 therefore
            // reaches the failure branch. Other requests get an empty 200.
            if (ex.getRequestURI().getPath().equals("/items") && ex.getRequestMethod().equals("POST")) {
                out = "{\"id\":\"42\"}".getBytes(StandardCharsets.UTF_8);
            } else if (ex.getRequestMethod().equals("PUT") && putFailures.getAndDecrement() > 0) {
                status = 500;
            } else if (ex.getRequestURI().getPath().equals("/feed")) {
                // The first feed request has no query: it gets item a and a Link to page 2. The
                // follow-up carries page=2, gets item b and no Link, which ends pagination.
                boolean first = ex.getRequestURI().getQuery() == null;
                if (first) ex.getResponseHeaders().add("Link", "</feed?page=2>; rel=\"next\"");
                out = (first ? "[{\"id\":\"a\"}]" : "[{\"id\":\"b\"}]").getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer there is no response body.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void sinkPostsAJsonArrayWhenBatchingWithBearerAuth() throws Exception {
        // Batch size 10 with one event still has to produce a single POST whose body is a
        // one-element JSON array by the time close returns. The bearer token is configured but not
        // checked, because calls records only method, URI and body.
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("http");
        sink.initialize(Map.of("http.sink.target.url", base + "/hook", "http.sink.batch.size", 10,
                "http.auth.type", "BEARER", "http.auth.token", "t"));
        try {
            sink.deliver(new SinkEvent("t", 0, 1, Map.of("x", 1), Map.of()));
        } finally {
            sink.close();
        }
        assertEquals(List.of("POST /hook [{\"x\":1}]"), calls);
    }

    @Test
    void multiStepCapturesValuesAndResumesAfterTheLastCompletedStep() throws Exception {
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("http-multistep");
        // The create step captures value.id from its response as itemId. fill substitutes it into
        // its URL and takes name from the event. Zero retries make the first 500 surface
        // immediately.
        sink.initialize(Map.of("steps", List.of(
                        Map.of("name", "create", "method", "POST", "url", base + "/items",
                                "capture", Map.of("itemId", "value.id")),
                        Map.of("name", "fill", "method", "PUT", "url", base + "/items/${itemId}",
                                "body", Map.of("name", "${name}"))),
                "http.multistep.max.retries", 0, "http.multistep.idempotency.key", "${orderId}"));
        putFailures.set(1);
        SinkEvent event = new SinkEvent("t", 0, 1, Map.of("orderId", "o-1", "name", "n"), Map.of());
        try {
            // The first delivery does POST and then a failing PUT, so it throws IOException. The
            // second must resume at fill. That gives three calls in all: POST, failed PUT, PUT. A
            // repeated POST would make four.
            assertThrows(IOException.class, () -> sink.deliver(event));
            sink.deliver(event);
        } finally {
            sink.close();
        }
        assertEquals(3, calls.size(), calls.toString());
        assertTrue(calls.get(0).startsWith("POST /items "));
        assertEquals("PUT /items/42 {\"name\":\"n\"}", calls.get(2));
    }

    @Test
    void multiStepAcceptsStepsWrittenAsJsonText() throws Exception {
        SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("http-multistep");
        // The same step list can be given as a JSON string under http.multistep.steps instead of a
        // list under steps.
        sink.initialize(Map.of("http.multistep.steps",
                "[{\"name\":\"create\",\"method\":\"POST\",\"url\":\"" + base + "/items\"}]"));
        try {
            sink.deliver(new SinkEvent("t", 0, 1, Map.of("x", 1), Map.of()));
        } finally {
            sink.close();
        }
        assertEquals(1, calls.size(), calls.toString());
        assertTrue(calls.get(0).startsWith("POST /items "), calls.get(0));
    }

    @Test
    void pollSourceFollowsLinkHeaderPagination() throws Exception {
        List<String> keys = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("http-source");
        // The 60 s poll interval keeps a second poll out of the 5 s window. Both keys must
        // therefore come from following the Link header within one poll.
        source.initialize(new SourceContext("m", null, null, "out", (topic, key, json) -> keys.add(key)),
                Map.of("http.source.url", base + "/feed", "http.source.pagination", "link-header",
                        "http.source.poll.interval.ms", 60_000));
        try {
            source.start();
            long deadline = System.currentTimeMillis() + 5_000;
            while (keys.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        } finally {
            source.close();
        }
        assertEquals(List.of("a", "b"), keys);
    }

    @Test
    void pushSourcePublishesPostedBodies() throws Exception {
        List<String> published = postOneBody(0);
        assertEquals(1, published.size());
        // The posted body appears inside the published JSON as a string-valued payload field,
        // hence the escaped quotes.
        assertTrue(published.get(0).contains("\"payload\":\"{\\\"k\\\":1}\""), published.get(0));
    }

    @Test
    void pushSourcePublishesABodyAgainAfterAFailedPublish() throws Exception {
        // Even when the first publish throws, the body must end up published exactly once.
        assertEquals(1, postOneBody(1).size());
    }

    /** Posts one body to a push-mode source and returns what it published; its first {@code failures} publishes throw. */
    private static List<String> postOneBody(int failures) throws Exception {
        int port;
        // Binding port 0 and closing the socket finds a free port for the source to listen on.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        AtomicInteger left = new AtomicInteger(failures);
        List<String> published = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("http-source");
        source.initialize(new SourceContext("m", null, null, "out", (topic, key, json) -> {
                    // The first `failures` publishes throw, and only later ones are recorded.
                    if (left.getAndDecrement() > 0) throw new IllegalStateException("store unavailable");
                    published.add(json);
                }),
                Map.of("http.source.mode", "push", "http.source.port", port, "http.source.path", "/in"));
        try {
            source.start();
            HttpResponse<Void> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + port + "/in"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"k\":1}")).build(), HttpResponse.BodyHandlers.discarding());
            // The test expects 202 even when the first publish throws.
            assertEquals(202, resp.statusCode());
            long deadline = System.currentTimeMillis() + 5_000;
            while (published.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        } finally {
            source.close();
        }
        return published;
    }
}
