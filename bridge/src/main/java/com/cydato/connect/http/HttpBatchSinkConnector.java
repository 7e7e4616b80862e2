/*
 * Provides the lifecycle and HTTP plumbing the sink connectors share. initialize reads the batch
 * size and retry count under the keys each subclass passes to the constructor, then calls the
 * subclass's configure. start creates the HttpClient, and put slices records into batches and
 * hands each one to sendBatch. Subclasses build requests with request or postJson and send them
 * through send, which applies the timeout and retry policy. Calls must come in the order
 * initialize, start, put, and after stop or close put refuses records.
 */
package com.cydato.connect.http;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the sink connectors that deliver records to an HTTP API: each
 * {@link #put(Collection)} sends its records at once, in requests of at most
 * the configured batch size, retrying 429 / 5xx answers and transport errors
 * with exponential backoff.
 */
public abstract class HttpBatchSinkConnector {

    /**
     * A single mapper is shared by every connector and thread, which Jackson's ObjectMapper allows
     * once it is configured.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final String batchKey;
    private final int defaultBatch;
    private final String retryKey;
    private final int defaultRetries;

    protected ConnectorConfig config;
    protected HttpClient http;
    /**
     * initialize sets this before configure runs, so a subclass may lower it there, as the Zendesk
     * connector does.
     */
    protected int batchMax;
    protected int retryMax;
    /**
     * Applied to every request in send; a subclass may replace it in configure.
     */
    protected Duration requestTimeout = Duration.ofSeconds(30);
    /**
     * Declared volatile so that a stop() from another thread is seen by put.
     */
    private volatile boolean running;

    protected HttpBatchSinkConnector(String batchKey, int defaultBatch, String retryKey, int defaultRetries) {
        this.batchKey = batchKey;
        this.defaultBatch = defaultBatch;
        this.retryKey = retryKey;
        this.defaultRetries = defaultRetries;
    }

    public void initialize(ConnectorConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // A batch setting below 1 becomes 1 and a retry setting below 0 becomes 0, so put always
        // advances and send always tries at least once.
        this.batchMax = Math.max(1, config.getInt(batchKey, defaultBatch));
        this.retryMax = Math.max(0, config.getInt(retryKey, defaultRetries));
        configure(config);
    }

    /** Reads and checks the connector's own settings. */
    protected abstract void configure(ConnectorConfig config);

    /** Sends one batch (at most {@link #batchMax} records). */
    protected abstract void sendBatch(List<SinkRecord> batch) throws Exception;

    public void start() {
        if (config == null) throw new IllegalStateException(getClass().getSimpleName() + ": start() before initialize()");
        // The client is created here rather than in initialize, so send works only after start;
        // close releases it.
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        running = true;
    }

    public void put(Collection<SinkRecord> records) throws Exception {
        if (!running) throw new IllegalStateException(getClass().getSimpleName() + " is not running");
        // Copying into a list lets any Collection be sliced by index.
        List<SinkRecord> list = new ArrayList<>(records);
        // Batches go out one after another in order, so 250 records with batchMax 100 give
        // sendBatch calls of 100, 100 and 50. An exception stops the loop, and earlier batches
        // stay delivered while later ones are never sent.
        for (int i = 0; i < list.size(); i += batchMax) {
            sendBatch(list.subList(i, Math.min(list.size(), i + batchMax)));
        }
    }

    /** Every put is sent before it returns, so there is nothing left to flush. */
    public void flush(Map<String, Object> offsets) {
    }

    /**
     * stop only blocks further puts; the HTTP client stays open until close.
     */
    public void stop() {
        running = false;
    }

    public void close() {
        running = false;
        if (http != null) {
            http.close();
            http = null;
        }
    }

    // ── helpers ────────────────────────────────────────────────────────

    /** Sends a request, retrying 429 / 5xx / transport errors; any other non-2xx throws. */
    protected HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException {
        HttpRequest req = builder.timeout(requestTimeout).build();
        // attempt counts the retries made so far, so with retryMax 3 a request is tried at most
        // four times.
        for (int attempt = 0; ; attempt++) {
            HttpResponse<String> resp;
            try {
                resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                // Transport failures such as timeouts or refused connections are retried, and the
                // last one is rethrown.
                if (attempt >= retryMax) throw e;
                backoff(attempt);
                continue;
            }
            int status = resp.statusCode();
            if (status >= 200 && status < 300) return resp;
            // Any non-2xx status below 500 other than 429 throws at once. A 429 or 5xx throws only
            // once retries are used up, and the message carries at most 300 characters of the
            // body.
            if ((status != 429 && status < 500) || attempt >= retryMax) {
                throw new IOException(getClass().getSimpleName() + ": HTTP " + status + " from "
                        + req.method() + " " + req.uri() + ": " + abbreviate(resp.body()));
            }
            backoff(attempt);
        }
    }

    private static void backoff(int attempt) throws InterruptedException {
        // The wait doubles from 100 ms: 100, 200, 400, 800, 1600, 3200, then a cap of 5000 ms for
        // attempt 6 and later. The shift is capped at 10 so it cannot grow without limit.
        Thread.sleep(Math.min(5_000L, 100L << Math.min(attempt, 10)));
    }

    protected static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url));
    }

    protected static HttpRequest.Builder postJson(String url, Object body) throws IOException {
        return request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
    }

    /**
     * A null password is encoded as empty, so user u gives the Basic value of "u:".
     */
    protected static String basicAuth(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    protected static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    protected static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The record value as a JSON object; a value that is not an object is wrapped as {@code {"value": …}}. */
    public static Map<String, Object> payload(SinkRecord record) throws IOException {
        // A null value gives an empty map. A JSON object becomes an ordered map that keeps its
        // field order, and anything else, such as 42, becomes {value: 42}. A value that is not
        // valid JSON makes readTree throw.
        if (record.value() == null) return new LinkedHashMap<>();
        JsonNode node = MAPPER.readTree(record.value());
        if (node != null && node.isObject()) {
            return MAPPER.convertValue(node, new TypeReference<LinkedHashMap<String, Object>>() { });
        }
        Map<String, Object> wrapped = new LinkedHashMap<>();
        wrapped.put("value", node == null ? null : MAPPER.convertValue(node, Object.class));
        return wrapped;
    }

    /** The text of a payload field (dotted path allowed), or null. */
    public static String field(Map<String, Object> payload, String path) {
        // Walks the map one dotted segment at a time, so customer.id on {customer:{id:7}} gives
        // "7". A blank path, a missing key or a step into a non-map gives null, and a non-string
        // leaf is returned through toString.
        if (path == null || path.isBlank()) return null;
        Object cur = payload;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur == null ? null : cur.toString();
    }

    /** The identity of a record: the configured payload field, else the record key, else the fallback. */
    protected static String identity(SinkRecord record, Map<String, Object> payload, String fieldName, String fallback) {
        String id = field(payload, fieldName);
        if (id == null) id = record.key();
        return id == null ? fallback : id;
    }

    protected static String iso(long epochMs) {
        return Instant.ofEpochMilli(epochMs).toString();
    }

    /**
     * Cuts the text to 300 characters plus an ellipsis to keep error messages bounded; null
     * becomes empty.
     */
    protected static String abbreviate(String s) {
        if (s == null) return "";
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }
}
