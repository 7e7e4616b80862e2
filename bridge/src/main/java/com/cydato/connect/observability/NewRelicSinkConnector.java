/*
 * Turns each batch of records into custom events for the New Relic Event API. Each record's
 * payload map is copied and tagged with the configured event type and the record's timestamp, and
 * the whole list goes out as one JSON request authenticated by the insert key.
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

/** Sends records as custom events to the New Relic Event API. */
public class NewRelicSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String apiKey;
    private String eventType;

    /**
     * Hands the base class the newrelic.batch.max and newrelic.retry.max key names with the
     * numbers 100 and 4.
     */
    public NewRelicSinkConnector() { super("newrelic.batch.max", 100, "newrelic.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        url = c.require("newrelic.url");
        apiKey = c.require("newrelic.api.key");
        eventType = c.getString("newrelic.event.type", "PulseEvent");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (SinkRecord r : batch) {
            // Copying the payload lets eventType and timestamp be added without altering the map
            // that payload returned; a payload key of the same name is overwritten.
            Map<String, Object> e = new LinkedHashMap<>(payload(r));
            e.put("eventType", eventType);
            e.put("timestamp", r.timestamp());
            events.add(e);
        }
        send(postJson(url, events).header("X-Insert-Key", apiKey));
    }
}
