/*
 * Maps each batch handed down by the inherited batching sink to one JSON POST carrying one
 * Amplitude event per record, all with the same configured event type.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as events to Amplitude's HTTP V2 API. */
public class AmplitudeSinkConnector extends HttpBatchSinkConnector {

    private String apiKey;
    private String endpoint;
    private String eventType;
    private String userIdField;

    /**
     * Gives the superclass its batch and retry config keys with defaults 100 and 4.
     */
    public AmplitudeSinkConnector() { super("amplitude.batch.max", 100, "amplitude.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        apiKey = c.require("amplitude.api.key");
        endpoint = c.getString("amplitude.endpoint", "https://api2.amplitude.com/2/httpapi");
        eventType = c.getString("amplitude.event.type", "pulse_event");
        // Optional; null when unset, and passed to identity together with the payload.
        userIdField = c.getString("amplitude.user.id.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("event_type", eventType);
            // identity gets the payload, the configured field and "anonymous" as its last
            // argument.
            e.put("user_id", identity(r, p, userIdField, "anonymous"));
            e.put("time", r.timestamp());
            // Topic, partition and offset, e.g. orders-2-1500, so a resent record keeps the same
            // insert_id.
            e.put("insert_id", r.topic() + "-" + r.partition() + "-" + r.offset());
            e.put("event_properties", p);
            events.add(e);
        }
        // The API key travels in the JSON body rather than in a header.
        send(postJson(endpoint, Map.of("api_key", apiKey, "events", events)));
    }
}
