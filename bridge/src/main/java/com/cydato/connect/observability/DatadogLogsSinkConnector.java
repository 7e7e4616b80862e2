/*
 * Turns each record into a Datadog log entry and posts the batch as one JSON array with the API
 * key in a header. The constructor gives the base class the batch-size and retry setting names,
 * with defaults 100 and 4. configure requires the API key and defaults the URL, source and
 * service. sendBatch builds the entries.
 */
package com.cydato.connect.observability;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as log entries to the Datadog Logs intake API v2. */
public class DatadogLogsSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String apiKey;
    private String source;
    private String service;
    private String tags;
    private String hostname;

    public DatadogLogsSinkConnector() { super("datadog.logs.batch.max", 100, "datadog.logs.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        apiKey = c.require("datadog.logs.api.key");
        url = c.getString("datadog.logs.url", "https://http-intake.logs.datadoghq.com/api/v2/logs");
        source = c.getString("datadog.logs.source", "pulse");
        service = c.getString("datadog.logs.service", "pulse");
        tags = c.getString("datadog.logs.tags");
        hostname = c.getString("datadog.logs.hostname");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("ddsource", source);
            l.put("service", service);
            // Tags and hostname are left out of each entry when they are not configured.
            if (tags != null) l.put("ddtags", tags);
            if (hostname != null) l.put("hostname", hostname);
            // The payload is serialized to a JSON string, so message holds text rather than a
            // nested object.
            l.put("message", MAPPER.writeValueAsString(payload(r)));
            l.put("topic", r.topic());
            logs.add(l);
        }
        send(postJson(url, logs).header("DD-API-KEY", apiKey));
    }
}
