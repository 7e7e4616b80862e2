/*
 * Runs the S3 sink and S3 source connectors from the bridge factory against a local HTTP server
 * that keeps objects in a sorted concurrent map and answers path-style requests under /bucket.
 * Each test starts its own server on a free port and points the connector endpoint at it. It then
 * polls the map or the published list until the expected state appears or five seconds pass. The
 * tests cover a write-then-read round trip with deletion on, a failed publish retried before the
 * object is deleted, and a prefix setting that filters the listing.
 */
package com.cydato.pulse.bridge.connector.s3;

import com.cydato.pulse.bridge.connector.EnterpriseConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.component.source.SourceConnector;
import com.cydato.pulse.component.source.SourceContext;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S3 sink then S3 source against a path-style in-memory stand-in of the S3 REST API on localhost. */
class S3BridgesTest {

    @Test
    void sinkWritesAnObjectThatTheSourceReadsBack() throws Exception {
        // Sorted so a listing returns keys in a stable order. Concurrent because the server's
        // handler thread writes it while the test thread reads it.
        Map<String, byte[]> objects = new ConcurrentSkipListMap<>();
        List<String> auth = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bucket", ex -> {
            auth.add(ex.getRequestHeaders().getFirst("Authorization"));
            // The key is the decoded path after /bucket with one leading slash removed. For
            // example, /bucket/orders/a.json gives orders/a.json, while /bucket or /bucket/ gives
            // an empty key, which means a listing.
            String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/bucket".length()), StandardCharsets.UTF_8)
                    .replaceFirst("^/", "");
            byte[] out = new byte[0];
            switch (ex.getRequestMethod()) {
                case "PUT" -> objects.put(key, ex.getRequestBody().readAllBytes());
                case "DELETE" -> objects.remove(key);
                // Any other method is treated as a read. An empty key lists every stored object in
                // a single page with IsTruncated false, and any other key returns that object's
                // bytes.
                default -> {
                    if (key.isEmpty()) {
                        StringBuilder xml = new StringBuilder("<ListBucketResult><IsTruncated>false</IsTruncated>");
                        objects.forEach((k, v) -> xml.append("<Contents><Key>").append(k).append("</Key><Size>")
                                .append(v.length).append("</Size><LastModified>2026-01-01T00:00:00.000Z</LastModified></Contents>"));
                        out = xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        out = objects.get(key);
                    }
                }
            }
            // A length of -1 tells HttpServer that no body follows, which covers PUT, DELETE and
            // empty objects. A positive length must match the bytes written next.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // One map configures both connectors. The second half of the test relies on
        // s3.delete.after to see the object removed once the source has read it.
        Map<String, Object> cfg = Map.of("region", "us-east-1", "bucket", "bucket",
                "endpoint", "http://127.0.0.1:" + server.getAddress().getPort(),
                "accessKey", "AKIDEXAMPLE", "secretKey", "secret", "s3.delete.after", true);
        try {
            SinkConnector sink = new EnterpriseConnectorBridgeFactory().createSink("s3");
            sink.initialize(cfg);
            try {
                // The topic orders and the timestamp 1_700_000_000_000 ms are what the key
                // assertion below is built from.
                sink.deliver(new SinkEvent("orders", 0, 1_700_000_000_000L, Map.of("id", 7), Map.of()));
            } finally {
                sink.close();
            }
            assertEquals(1, objects.size());
            String key = objects.keySet().iterator().next();
            // The key must be the topic, then year, month, day and hour segments taken from the
            // event timestamp, then a name ending in .json.
            assertTrue(key.startsWith("orders/2023/11/14/22/") && key.endsWith(".json"), key);
            // The sink must sign with the AWS Signature Version 4 scheme, with a credential scope
            // starting at the configured access key.
            assertTrue(auth.get(0).startsWith("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/"), auth.get(0));

            List<String> published = new CopyOnWriteArrayList<>();
            SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("s3-source");
            source.initialize(new SourceContext("m", null, null, "out", (t, k, json) -> published.add(json)), cfg);
            try {
                source.start();
                // Both a publish and the delete must have happened before the assertions can pass,
                // so the loop waits for both and gives up after five seconds.
                long deadline = System.currentTimeMillis() + 5_000;
                while ((published.isEmpty() || !objects.isEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(20);
            } finally {
                source.close();
            }
            assertEquals(1, published.size());
            // The Java literal is the text {\"id\":7}, so the published JSON must carry the
            // object's content as an escaped JSON string.
            assertTrue(published.get(0).contains("{\\\"id\\\":7}"), published.get(0));
            assertTrue(objects.isEmpty(), "read object is deleted after commit");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anObjectWhosePublishFailedIsPublishedAgainBeforeItIsDeleted() throws Exception {
        Map<String, byte[]> objects = new ConcurrentSkipListMap<>(Map.of("orders/1.json", "{\"id\":1}".getBytes(StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bucket", ex -> {
            String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/bucket".length()), StandardCharsets.UTF_8)
                    .replaceFirst("^/", "");
            byte[] out = new byte[0];
            if (ex.getRequestMethod().equals("DELETE")) objects.remove(key);
            else if (!key.isEmpty()) out = objects.get(key);
            else {
                StringBuilder xml = new StringBuilder("<ListBucketResult><IsTruncated>false</IsTruncated>");
                objects.forEach((k, v) -> xml.append("<Contents><Key>").append(k).append("</Key><Size>")
                        .append(v.length).append("</Size><LastModified>2026-01-01T00:00:00.000Z</LastModified></Contents>"));
                out = xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // getAndDecrement returns 1 on the first attempt, which throws, and 0 on the second, which
        // goes through: exactly one failure.
        AtomicInteger failures = new AtomicInteger(1);
        List<Boolean> inBucketAtAttempt = new CopyOnWriteArrayList<>();
        List<String> published = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("s3-source");
        try {
            // Each attempt records whether the object is still in the bucket before it fails or
            // succeeds.
            source.initialize(new SourceContext("m", null, null, "out", (t, k, json) -> {
                inBucketAtAttempt.add(objects.containsKey("orders/1.json"));
                if (failures.getAndDecrement() > 0) throw new IllegalStateException("bus unavailable");
                published.add(json);
            }), Map.of("region", "us-east-1", "bucket", "bucket", "endpoint", "http://127.0.0.1:" + server.getAddress().getPort(),
                    "accessKey", "AKIDEXAMPLE", "secretKey", "secret", "s3.delete.after", true));
            source.start();
            long deadline = System.currentTimeMillis() + 5_000;
            while (objects.containsKey("orders/1.json") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        } finally {
            source.close();
            server.stop(0);
        }
        assertEquals(1, published.size(), "the object is published once the failed publish is retried");
        // Two true entries show that two attempts were made and the DELETE came after both.
        assertEquals(List.of(true, true), inBucketAtAttempt, "the object stays in the bucket until it is published");
        assertTrue(!objects.containsKey("orders/1.json"), "a published object is deleted");
    }

    @Test
    void theLegacyPrefixLimitsTheReadToObjectsUnderIt() throws Exception {
        Map<String, byte[]> objects = new ConcurrentSkipListMap<>(Map.of("events/1.json", "{\"id\":1}".getBytes(StandardCharsets.UTF_8),
                "other/2.json", "{\"id\":2}".getBytes(StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bucket", ex -> {
            String key = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/bucket".length()), StandardCharsets.UTF_8)
                    .replaceFirst("^/", "");
            // getRawQuery gives null for a request with no query, and String.valueOf turns that
            // into the text null, so such a request gets an empty prefix.
            String query = URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
            // Keeps the text after prefix= up to the next ampersand; for example,
            // a=1&prefix=events/&b=2 yields events/.
            String prefix = query.contains("prefix=") ? query.replaceFirst(".*prefix=([^&]*).*", "$1") : "";
            byte[] out = objects.get(key);
            if (key.isEmpty()) {
                StringBuilder xml = new StringBuilder("<ListBucketResult><IsTruncated>false</IsTruncated>");
                objects.forEach((k, v) -> {
                    if (k.startsWith(prefix)) xml.append("<Contents><Key>").append(k).append("</Key><Size>").append(v.length)
                            .append("</Size><LastModified>2026-01-01T00:00:00.000Z</LastModified></Contents>");
                });
                out = xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        List<String> published = new CopyOnWriteArrayList<>();
        SourceConnector source = new EnterpriseConnectorBridgeFactory().createSource("s3-source");
        try {
            source.initialize(new SourceContext("m", null, null, "out", (t, k, json) -> published.add(json)),
                    Map.of("region", "us-east-1", "bucket", "bucket", "prefix", "events/",
                            "endpoint", "http://127.0.0.1:" + server.getAddress().getPort(), "accessKey", "AKIDEXAMPLE", "secretKey", "secret"));
            source.start();
            long deadline = System.currentTimeMillis() + 5_000;
            while (published.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
            // Keeps the source running 300 ms past the first publish, so that a wrongly listed
            // other/2.json would have time to be published and fail the size check.
            Thread.sleep(300);
        } finally {
            source.close();
            server.stop(0);
        }
        assertEquals(1, published.size(), published.toString());
        assertTrue(published.get(0).contains("events/1.json"), published.get(0));
    }
}
