/*
 * Maps each batch onto one of three Datadog intake APIs, chosen by datadog.endpoint. configure
 * fixes the URL from the site and the endpoint. sendBatch builds the JSON shape that endpoint
 * expects and hands it to post. post adds the API key header, gzips the body when enabled, and
 * sends it through the base class's retrying send.
 */
package com.cydato.connect.datadog;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Sends records to Datadog as logs (/api/v2/logs), metric points (/api/v2/series:
 * the payload's {@code metric} and {@code value}, else the topic and 1) or events (/api/v1/events).
 */
public class DatadogSinkConnector extends HttpBatchSinkConnector {

    private String apiKey;
    private String endpoint;
    private String url;
    private String hostname;
    private String service;
    private boolean gzip;

    public DatadogSinkConnector() { super("batch.size", 100, "max.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        apiKey = c.require("datadog.api.key");
        String site = c.getString("datadog.site", "datadoghq.com");
        endpoint = c.getString("datadog.endpoint", "LOGS");
        // An unknown endpoint fails here even when datadog.url is set, because this switch runs
        // before the override below.
        url = switch (endpoint) {
            case "LOGS" -> "https://http-intake.logs." + site + "/api/v2/logs";
            case "METRICS" -> "https://api." + site + "/api/v2/series";
            case "EVENTS" -> "https://api." + site + "/api/v1/events";
            default -> throw new IllegalArgumentException("Datadog sink: unknown datadog.endpoint '" + endpoint + "'");
        };
        url = c.getString("datadog.url", url);
        hostname = c.getString("datadog.hostname", "streamflow");
        service = c.getString("datadog.service", "streamflow-connect");
        gzip = c.getBoolean("datadog.gzip.enabled", true);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // The endpoint was checked in configure, so the default branch here means LOGS.
        switch (endpoint) {
            case "METRICS" -> {
                List<Map<String, Object>> series = new ArrayList<>();
                for (SinkRecord r : batch) {
                    Map<String, Object> p = payload(r);
                    Object value = p.get("value");
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("metric", p.getOrDefault("metric", r.topic()));
                    // Record timestamps are epoch milliseconds and points take seconds, so 5500 ms
                    // becomes 5. A missing or non-numeric value is sent as 1.0, and the metric
                    // name falls back to the topic.
                    s.put("points", List.of(Map.of("timestamp", r.timestamp() / 1000,
                            "value", value instanceof Number n ? n.doubleValue() : 1.0)));
                    s.put("resources", List.of(Map.of("type", "host", "name", hostname)));
                    s.put("tags", List.of("service:" + service));
                    series.add(s);
                }
                post(Map.of("series", series));
            }
            case "EVENTS" -> {
                // Each event goes in its own request, so a batch of n records makes n posts. A
                // failure partway through leaves the earlier events already sent.
                for (SinkRecord r : batch) {
                    Map<String, Object> p = payload(r);
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("title", p.getOrDefault("title", r.topic()).toString());
                    e.put("text", MAPPER.writeValueAsString(p));
                    e.put("date_happened", r.timestamp() / 1000);
                    e.put("host", hostname);
                    e.put("tags", List.of("service:" + service));
                    post(e);
                }
            }
            default -> {
                // All log entries go in one JSON array, and each message is the whole payload
                // written as a JSON string.
                List<Map<String, Object>> logs = new ArrayList<>();
                for (SinkRecord r : batch) {
                    Map<String, Object> l = new LinkedHashMap<>();
                    l.put("ddsource", "streamflow");
                    l.put("hostname", hostname);
                    l.put("service", service);
                    l.put("message", MAPPER.writeValueAsString(payload(r)));
                    logs.add(l);
                }
                post(logs);
            }
        }
    }

    /**
     * The body is serialised once, and when gzip is on the bytes are replaced by their compressed
     * form. Closing the GZIPOutputStream in the try block writes the gzip trailer before
     * toByteArray reads the buffer.
     */
    private void post(Object body) throws Exception {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        HttpRequest.Builder req = request(url).header("DD-API-KEY", apiKey).header("Content-Type", "application/json");
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(bytes); }
            bytes = out.toByteArray();
            req.header("Content-Encoding", "gzip");
        }
        send(req.POST(HttpRequest.BodyPublishers.ofByteArray(bytes)));
    }
}
