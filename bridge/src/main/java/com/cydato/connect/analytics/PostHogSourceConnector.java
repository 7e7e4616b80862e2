/*
 * Polls PostHog's events API page by page and turns each event into a source record, using the
 * event timestamp as a cursor. poll fetches up to limit events after the cursor, sorts them by
 * timestamp, emits those newer than the cursor and advances it. A short page means no backlog, so
 * the next fetch waits the poll interval. fetch retries transport errors, 429 and 5xx with capped
 * backoff. commit only records the last committed cursor, and start must run before poll to create
 * the HTTP client.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.source.SourceOffset;
import com.cydato.connect.source.SourceRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads events from PostHog's events API ({@code GET /api/event/?after=…}) with a
 * personal API key. The offset is the timestamp of the newest event read.
 */
public class PostHogSourceConnector {

    private static final Logger log = LoggerFactory.getLogger(PostHogSourceConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String apiKey;
    private String endpoint;
    private int limit;
    private int retryMax;
    private long intervalMs;
    private HttpClient http;
    private Map<String, Object> partition;
    /**
     * Timestamp text of the newest emitted event; sent as the after parameter and compared as a
     * string.
     */
    private volatile String after;
    private volatile String committedAfter;
    /**
     * Wall-clock millis before which poll fetches nothing; 0 initially, so the first poll fetches
     * at once.
     */
    private long nextFetchAt;

    public void initialize(ConnectorConfig c) {
        apiKey = c.require("posthog.personal.api.key");
        endpoint = c.getString("posthog.source.endpoint", "https://app.posthog.com/api/event/");
        after = c.getString("posthog.source.after");
        limit = Math.max(1, c.getInt("posthog.source.limit", 100));
        retryMax = Math.max(0, c.getInt("posthog.retry.max", 4));
        // Not clamped; zero or negative means a short page is followed by an immediate refetch.
        intervalMs = c.getLong("posthog.source.poll.interval.ms", 10_000L);
        partition = Map.of("endpoint", endpoint);
    }

    public void start() {
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    }

    public List<SourceRecord> poll(Duration timeout) throws IOException, InterruptedException {
        // While throttled, sleeps at most the caller's timeout and returns an empty list, so the
        // caller keeps control.
        long wait = nextFetchAt - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(Math.min(wait, timeout.toMillis()));
            return List.of();
        }
        String url = endpoint + (endpoint.contains("?") ? "&" : "?") + "limit=" + limit
                + (after == null ? "" : "&after=" + URLEncoder.encode(after, StandardCharsets.UTF_8));
        JsonNode body = fetch(url);
        List<JsonNode> events = new ArrayList<>();
        body.path("results").forEach(events::add);
        // String order matches time order only while all timestamps share one ISO-8601 format;
        // events without one sort first as "" and are then skipped.
        events.sort(Comparator.comparing(e -> e.path("timestamp").asText("")));
        List<SourceRecord> out = new ArrayList<>(events.size());
        for (JsonNode e : events) {
            String ts = e.path("timestamp").asText(null);
            // Events at or before the cursor are skipped, including ones whose timestamp equals
            // it.
            if (ts == null || (after != null && ts.compareTo(after) <= 0)) continue;
            long ms;
            // An unparsable timestamp still yields a record, stamped with the current time.
            try { ms = Instant.parse(ts).toEpochMilli(); }
            catch (RuntimeException ex) { ms = System.currentTimeMillis(); }
            out.add(new SourceRecord(partition, Map.of("after", ts), "posthog",
                    e.path("distinct_id").asText(null), MAPPER.writeValueAsBytes(e), Map.of(), ms));
            after = ts;
        }
        // With limit 100, a page of 40 events sets the next fetch 10 000 ms ahead; a full page of
        // 100 lets the next poll fetch right away.
        if (events.size() < limit) nextFetchAt = System.currentTimeMillis() + intervalMs;
        return out;
    }

    private JsonNode fetch(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + apiKey).GET().build();
        // Runs up to retryMax + 1 attempts; the delay doubles from 100 ms and caps at 5000 ms,
        // e.g. 100, 200, 400, 800.
        for (int attempt = 0; ; attempt++) {
            HttpResponse<String> resp;
            try {
                resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                if (attempt >= retryMax) throw e;
                Thread.sleep(Math.min(5_000L, 100L << attempt));
                continue;
            }
            int s = resp.statusCode();
            if (s >= 200 && s < 300) return MAPPER.readTree(resp.body());
            // Other 4xx codes fail at once; 429 and 5xx fail only when retries are used up.
            if ((s != 429 && s < 500) || attempt >= retryMax) {
                throw new IOException("PostHog source: HTTP " + s + " from " + url);
            }
            Thread.sleep(Math.min(5_000L, 100L << attempt));
        }
    }

    public void commit(List<SourceOffset> offsets) {
        if (offsets.isEmpty()) return;
        // Takes the last entry's after value, so offsets are expected in poll order.
        Object a = offsets.get(offsets.size() - 1).offset().get("after");
        if (a != null) {
            committedAfter = a.toString();
            log.debug("PostHog source committed after={}", committedAfter);
        }
    }

    public void stop() {
    }

    public void close() {
        if (http != null) {
            http.close();
            http = null;
        }
    }
}
