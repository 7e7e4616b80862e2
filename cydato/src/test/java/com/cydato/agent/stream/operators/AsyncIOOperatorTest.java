/*
 * Runs the asynchronous enrichment operator against a local HTTP server that answers only customer
 * c1. A success merges the response into the event; a failure is retried and then becomes an error
 * event, or is dropped when configured. A second test checks that when the argument builder fails
 * before the tool is reached, the retry rebuilds the arguments and calls the tool once.
 */
package com.cydato.agent.stream.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.StreamAgentLoader;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AsyncIOOperatorTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The id is e-<customer>, which the error event later reports as originalEventId.
     */
    private static StreamEvent order(String customer) {
        return StreamEvent.builder().id("e-" + customer).topic("orders").type("order")
                .payloadDirect(("{\"customerId\":\"" + customer + "\"}").getBytes(StandardCharsets.UTF_8)).build();
    }

    @Test
    @SuppressWarnings("unchecked")
    void enrichAsyncMergesResponsesAndRetriesFailuresIntoErrorEvents() throws Exception {
        AtomicInteger failedCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/customers/", exchange -> {
            // Only a path ending in /c1 returns a body; every other path gets a bodiless 500 and
            // is counted.
            boolean known = exchange.getRequestURI().getPath().endsWith("/c1");
            if (!known) failedCalls.incrementAndGet();
            byte[] body = known ? "{\"tier\":\"gold\"}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(known ? 200 : 500, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        StreamAgentLoader loader = new StreamAgentLoader(new InMemoryStateStore());
        // {customerId} is filled from the event's JSON field, so c1 requests /customers/c1.
        String url = "http://localhost:" + server.getAddress().getPort() + "/customers/{customerId}";
        try {
            var p = loader.buildPipeline(loader.loadStreamConfig(Map.of("operators", List.of(Map.of("type", "enrich_async",
                    "url", url, "maxRetries", 1, "retryBackoffMs", 0, "timeoutMs", 2000)))), "shop");

            Map<String, Object> enriched = MAPPER.readValue(p.execute(order("c1")).get(0).payloadDirect(), Map.class);
            // Response fields are merged under an _enriched_ prefix, and the original fields are
            // kept.
            assertEquals(Map.of("customerId", "c1", "_enriched_tier", "gold"), enriched);

            // After its retries fail, c2 comes back as an async_io_error event on the input topic
            // plus -errors.
            List<StreamEvent> failed = p.execute(order("c2"));
            assertEquals("orders-errors", failed.get(0).getTopic());
            assertEquals("async_io_error", failed.get(0).getType());
            assertEquals("e-c2", MAPPER.readValue(failed.get(0).payloadDirect(), Map.class).get("originalEventId"));
            // Two server hits: the first call and one retry, since retryBackoffMs 0 adds no wait.
            assertEquals(2, failedCalls.get(), "one retry after the first failure");

            var dropping = loader.buildPipeline(loader.loadStreamConfig(Map.of("operators", List.of(Map.of("type", "enrich_async",
                    "url", url, "maxRetries", 0, "onFailure", "drop")))), "shop");
            // With onFailure drop a failed lookup yields no output at all.
            assertTrue(dropping.execute(order("c3")).isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void mcpCallRetriesWhenArgsBuilderFailsBeforeTheToolIsCalled() throws Exception {
        AtomicInteger builds = new AtomicInteger();
        AtomicInteger calls = new AtomicInteger();
        // The invoker counts tool calls. The argument builder throws on its first run only, and
        // event ids serve as idempotency keys.
        try (AsyncIOOperator op = AsyncIOOperator.mcpCall((tool, args) -> {
                    calls.incrementAndGet();
                    return new AsyncIOOperator.McpInvoker.McpResult(true, "sent", null);
                }, "notify", e -> {
                    if (builds.incrementAndGet() == 1) throw new IllegalStateException("not ready");
                    return Map.of();
                }, "result", AsyncIOOperator.Config.builder().maxRetries(1).retryInitialBackoff(java.time.Duration.ZERO).build(),
                e -> e.getId(), new IdempotencyGuard.InMemory(), null)) {
            // The tool's message sent is written into the result field named in the call.
            Map<String, Object> out = MAPPER.readValue(op.process(order("c1")).get(0).payloadDirect(), Map.class);
            assertEquals(1, calls.get(), "the retry calls the tool once");
            assertEquals("sent", out.get("result"));
        }
    }
}
