/*
 * Maps each batch to one JSON POST of track events, each with an identity, the configured event
 * name, an ISO-formatted timestamp and the record payload as properties; the app id is sent in the
 * body.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as server-side events to Heap's track API (bulk form). */
public class HeapSinkConnector extends HttpBatchSinkConnector {

    private String appId;
    private String endpoint;
    private String eventName;
    private String identityField;

    public HeapSinkConnector() { super("heap.batch.max", 100, "heap.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        appId = c.require("heap.app.id");
        endpoint = c.getString("heap.endpoint", "https://heapanalytics.com/api/track");
        eventName = c.getString("heap.event.name", "pulse_event");
        // Optional; when null, identity is still called and given "anonymous" as its last
        // argument.
        identityField = c.getString("heap.identity.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("identity", identity(r, p, identityField, "anonymous"));
            e.put("event", eventName);
            // Converted from the record's epoch milliseconds by the inherited iso helper.
            e.put("timestamp", iso(r.timestamp()));
            e.put("properties", p);
            events.add(e);
        }
        send(postJson(endpoint, Map.of("app_id", appId, "events", events)));
    }
}
