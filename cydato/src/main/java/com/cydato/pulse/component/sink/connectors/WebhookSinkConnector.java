/*
 * Sends each sink event as one synchronous HTTP request. initialize reads the URL, method,
 * headers, timeout and optional field mapping once and builds one HttpClient that all deliveries
 * share. deliver builds a JSON body from either the raw payload or the mapped fields, sends it and
 * waits for the response, throwing on any status of 400 or above. initialize must run before
 * deliver.
 */
package com.cydato.pulse.component.sink.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.component.FieldMapper;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers PULSE events by issuing an HTTP request to a configured URL.
 *
 * <h2>Config schema</h2>
 * <pre>{@code
 * {
 *   "url":            "https://hooks.example.com/pulse",   // required
 *   "method":         "POST",                              // optional, default POST
 *   "headers": {                                           // optional
 *     "Authorization": "Bearer <token>",
 *     "Content-Type":  "application/json"
 *   },
 *   "timeoutSeconds": 10,                                  // optional, default 10
 *   "fieldMapping": {                                      // optional (see below)
 *     "refId":   "$.refId",
 *     "channel": "$.channelName"
 *   }
 * }
 * }</pre>
 *
 * <h3>Field mapping</h3>
 * If {@code fieldMapping} is empty or absent, the full inbound event
 * payload is posted as the JSON body. Otherwise a new JSON object is built
 * from the mapping (output field name → source JSONPath in the incoming
 * event), and that object is posted instead.
 */
public final class WebhookSinkConnector implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(WebhookSinkConnector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    public static final String TYPE = "webhook";

    private String url;
    private String method;
    private Map<String, String> headers;
    private Duration timeout;
    private Map<String, String> fieldMapping;
    private HttpClient client;

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "Webhook"; }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");

        Object u = config.get("url");
        if (!(u instanceof String s) || s.isBlank()) {
            throw new IllegalArgumentException(
                    "Webhook sink: required config 'url' is missing or blank");
        }
        this.url = s;

        // Uppercased, so "put" is sent as "PUT". Missing or blank means POST.
        this.method = (config.get("method") instanceof String m && !m.isBlank())
                ? m.toUpperCase() : "POST";

        Map<String, Object> rawHeaders = (Map<String, Object>) config.getOrDefault("headers", Map.of());
        Map<String, String> h = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : rawHeaders.entrySet()) {
            if (e.getValue() instanceof String str) h.put(e.getKey(), str);
        }
        // Added only when the key is absent, so a configured Content-Type wins.
        if (!h.containsKey("Content-Type")) h.put("Content-Type", "application/json");
        this.headers = h;

        // A non-number falls back to 10. A fractional value is truncated by intValue, so 2.9
        // becomes 2 seconds. This is the per-request timeout, separate from the fixed connect
        // timeout below.
        int timeoutSeconds = config.get("timeoutSeconds") instanceof Number n ? n.intValue() : 10;
        this.timeout = Duration.ofSeconds(timeoutSeconds);

        Map<String, Object> rawMapping = (Map<String, Object>) config.getOrDefault("fieldMapping", Map.of());
        Map<String, String> mapping = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : rawMapping.entrySet()) {
            if (e.getValue() instanceof String str) mapping.put(e.getKey(), str);
        }
        this.fieldMapping = mapping;

        // The connect timeout is fixed at 5 s regardless of timeoutSeconds.
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        log.info("Webhook sink connector initialised (url={}, method={}, headers={}, fieldMapping={})",
                url, method, headers.keySet(), mapping.keySet());
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Map<String, Object> body;
        // With no mapping the payload is serialised unchanged. Otherwise only mapped keys appear;
        // for example {"refId": "$.refId"} posts {"refId": <resolved value>}. The copy widens
        // Map<String,String> to the Map<String,Object> type that body needs.
        if (fieldMapping.isEmpty()) {
            body = event.payload();
        } else {
            body = new LinkedHashMap<>(FieldMapper.resolveAll(fieldMapping, event.payload()));
        }

        String json = MAPPER.writeValueAsString(body);

        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(timeout)
                .method(method, HttpRequest.BodyPublishers.ofString(json));

        // Headers are applied in config order, with the default Content-Type last when it was
        // added.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            req.header(h.getKey(), h.getValue());
        }

        HttpResponse<String> resp = client.send(req.build(), HttpResponse.BodyHandlers.ofString());
        // Any status below 400 counts as delivered, including redirects the client does not follow
        // by default. 4xx and 5xx throw with the status and response body.
        if (resp.statusCode() >= 400) {
            throw new IOException("Webhook sink: " + method + " " + url
                    + " returned status=" + resp.statusCode()
                    + ", body=" + (resp.body() == null ? "" : resp.body()));
        }
    }

    @Override
    public void close() {
        // Drop the client reference.
        this.client = null;
    }
}
