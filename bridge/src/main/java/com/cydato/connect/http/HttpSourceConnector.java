/*
 * Produces source records from HTTP in one of two modes fixed by initialize. In poll mode, poll()
 * fetches a URL on a schedule and follows pagination. In push mode, start() opens an embedded
 * server whose handler queues each POST or PUT body. The calls go initialize, start, then poll
 * repeatedly, with stop and close at the end. Poll mode carries its place between calls in nextUrl
 * and nextFetchAt: a pending page is fetched at once, while the base URL waits out the interval.
 * Push mode passes records from the server thread to poll() through a bounded queue.
 */
package com.cydato.connect.http;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP source. In poll mode it GETs the source URL every poll interval and
 * follows pagination (an RFC 5988 {@code Link: rel="next"} header, or a cursor
 * read at a JSON pointer and sent back as a query parameter); a JSON array (or
 * the array at the records pointer) gives one record per element, any other body
 * one record. In push mode it listens on a port and path and turns each POSTed
 * body into a record.
 */
public class HttpSourceConnector {

    private static final Logger log = LoggerFactory.getLogger(HttpSourceConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Captures the target of a Link entry such as <items?page=2>; rel=next, with or without quotes
     * around next. [^,]* keeps the match inside one comma-separated entry.
     */
    private static final Pattern NEXT_LINK = Pattern.compile("<([^>]+)>\\s*;[^,]*rel=\"?next\"?");

    private String mode;
    private String url;
    private long intervalMs;
    private String pagination;
    private String cursorPointer;
    private String cursorParam;
    private String recordsPointer;
    private int port;
    private String path;
    private String topic;
    private Map<String, Object> partition;

    private HttpClient http;
    private HttpServer server;
    /**
     * Bounded at 10,000 records. When it is full, onPush answers 503 instead of blocking the
     * server thread.
     */
    private final LinkedBlockingQueue<SourceRecord> pushed = new LinkedBlockingQueue<>(10_000);
    /**
     * Gives each pushed record a rising seq number as its offset.
     */
    private final AtomicLong pushSeq = new AtomicLong();
    /**
     * Null means no pending page, so the next fetch goes to the base URL after the interval.
     */
    private volatile String nextUrl;
    private long nextFetchAt;
    private volatile Map<String, Object> committed = Map.of();

    public void initialize(ConnectorConfig c) {
        mode = c.getString("http.source.mode", "poll");
        topic = c.getString("http.topic", "http-inbound");
        if (mode.equals("poll")) {
            url = c.require("http.source.url");
            intervalMs = c.getLong("http.source.poll.interval.ms", 5_000L);
            pagination = c.getString("http.source.pagination", "none");
            cursorPointer = c.getString("http.source.cursor.pointer", "/next_cursor");
            cursorParam = c.getString("http.source.cursor.param", "cursor");
            recordsPointer = c.getString("http.source.records.pointer");
            // Keyed by the base URL, so every page of one source shares a partition.
            partition = Map.of("url", url);
        } else if (mode.equals("push")) {
            port = c.getInt("http.source.port", 8080);
            path = c.getString("http.source.path", "/webhook");
            // For example, port 8080 and path /webhook give the partition value "8080/webhook".
            partition = Map.of("listener", port + path);
        } else {
            throw new IllegalArgumentException("HTTP source: unknown mode '" + mode + "'");
        }
    }

    public void start() {
        if (mode.equals("poll")) {
            // The client is created only in poll mode, which is why close checks it for null.
            http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            return;
        }
        try {
            // Backlog 0 asks for the system default. Port 0 binds a free port, which boundPort
            // reports.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("HTTP source: cannot listen on port " + port, e);
        }
        server.createContext(path, this::onPush);
        server.start();
        log.info("HTTP source listening on port {} path {}", server.getAddress().getPort(), path);
    }

    /** The port the push listener is bound to (the configured one, or the one chosen for port 0). */
    public int boundPort() {
        // Returns -1 before start, after stop, and always in poll mode.
        return server == null ? -1 : server.getAddress().getPort();
    }

    private void onPush(HttpExchange ex) throws IOException {
        // The exchange is closed on every path, including the 405 reply.
        try (ex) {
            if (!ex.getRequestMethod().equals("POST") && !ex.getRequestMethod().equals("PUT")) {
                // The length -1 sends the status with no response body.
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Map<String, String> headers = new HashMap<>();
            // Header names are lower-cased and only the first value is kept. This lets x-event-key
            // be found whatever case the sender used.
            ex.getRequestHeaders().forEach((k, v) -> { if (!v.isEmpty()) headers.put(k.toLowerCase(), v.get(0)); });
            long seq = pushSeq.incrementAndGet();
            // offer does not block; it returns false when the queue is full.
            boolean accepted = pushed.offer(new SourceRecord(partition, Map.of("seq", seq), topic,
                    headers.get("x-event-key"), body, headers, System.currentTimeMillis()));
            // 202 means the record was queued, not yet delivered downstream.
            ex.sendResponseHeaders(accepted ? 202 : 503, -1);
        }
    }

    public List<SourceRecord> poll(Duration timeout) throws Exception {
        if (mode.equals("push")) {
            List<SourceRecord> out = new ArrayList<>();
            // Waits up to the timeout for a first record, then takes up to 499 more without
            // waiting, so one batch holds at most 500.
            SourceRecord first = pushed.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (first == null) return out;
            out.add(first);
            pushed.drainTo(out, 499);
            return out;
        }
        // A pending next page is fetched at once, ignoring the poll interval.
        String target = nextUrl;
        if (target == null) {
            long wait = nextFetchAt - System.currentTimeMillis();
            if (wait > 0) {
                // Sleeps no longer than the timeout and returns empty so that the caller regains
                // control. With 3000 ms left and a 1000 ms timeout, it sleeps 1000 ms.
                Thread.sleep(Math.min(wait, timeout.toMillis()));
                return List.of();
            }
            target = url;
        }
        final String fetched = target;
        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(fetched)).timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
        // On a non-2xx reply, pagination is dropped and the base URL is retried one interval later
        // before the error is thrown.
        if (resp.statusCode() / 100 != 2) {
            nextUrl = null;
            nextFetchAt = System.currentTimeMillis() + intervalMs;
            throw new IOException("HTTP source: HTTP " + resp.statusCode() + " from " + target);
        }
        JsonNode json = null;
        // A body that is not JSON leaves json null. This turns off cursor pagination and array
        // splitting, so the whole body becomes one record.
        try { json = MAPPER.readTree(resp.body()); } catch (Exception ignored) { /* not JSON */ }
        nextUrl = switch (pagination) {
            case "link-header" -> resp.headers().allValues("Link").stream().map(NEXT_LINK::matcher)
                    .filter(Matcher::find).map(m -> URI.create(fetched).resolve(m.group(1)).toString()).findFirst().orElse(null);
            case "cursor" -> {
                JsonNode cur = json == null ? null : json.at(cursorPointer);
                // The cursor is always appended to the base URL, not to the page URL, so an
                // earlier cursor is never repeated. Base "/items?limit=10" with cursor "a b" gives
                // "/items?limit=10&cursor=a+b".
                yield cur == null || cur.isMissingNode() || cur.isNull() || cur.asText().isEmpty() ? null
                        : url + (url.contains("?") ? "&" : "?") + cursorParam + "="
                        + URLEncoder.encode(cur.asText(), StandardCharsets.UTF_8);
            }
            default -> null;
        };
        // The interval restarts only when there is no next page, so a chain of pages is read back
        // to back.
        if (nextUrl == null) nextFetchAt = System.currentTimeMillis() + intervalMs;
        // A records pointer that finds nothing yields a missing node, which is not an array, so
        // the whole body becomes one record.
        JsonNode items = json == null ? null : recordsPointer != null ? json.at(recordsPointer) : json;
        List<SourceRecord> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Every record from one page carries that page's URL as its offset.
        Map<String, Object> offset = Map.of("url", target);
        if (items != null && items.isArray()) {
            for (JsonNode item : items) {
                // An item's id field, when present, becomes the record key. Items without one,
                // including non-objects, get a null key.
                JsonNode id = item.path("id");
                out.add(new SourceRecord(partition, offset, topic, id.isMissingNode() ? null : id.asText(),
                        MAPPER.writeValueAsBytes(item), Map.of(), now));
            }
        } else if (!resp.body().isEmpty()) {
            // An empty non-array body produces no record.
            out.add(new SourceRecord(partition, offset, topic, null, resp.body().getBytes(StandardCharsets.UTF_8), Map.of(), now));
        }
        return out;
    }

    public void commit(List<SourceOffset> offsets) {
        // Keeps only the last offset in the list.
        if (!offsets.isEmpty()) committed = offsets.get(offsets.size() - 1).offset();
    }

    public void stop() {
        if (server != null) {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
            server = null;
        }
    }

    public void close() {
        stop();
        if (http != null) {
            http.close();
            http = null;
        }
        // Records that were queued but never polled are dropped.
        pushed.clear();
    }
}
