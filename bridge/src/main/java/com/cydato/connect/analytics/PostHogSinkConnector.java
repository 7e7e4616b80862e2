/*
 * Maps each batch to one POST on PostHog's batch capture endpoint, one event per record with the
 * configured name, a distinct id, the payload as properties and an ISO timestamp; the project API
 * key is sent in the body.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as events to PostHog's batch capture endpoint. */
public class PostHogSinkConnector extends HttpBatchSinkConnector {

    private String apiKey;
    private String endpoint;
    private String eventName;
    private String distinctIdField;

    public PostHogSinkConnector() { super("posthog.batch.max", 100, "posthog.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        apiKey = c.require("posthog.api.key");
        endpoint = c.getString("posthog.endpoint", "https://app.posthog.com/batch/");
        eventName = c.getString("posthog.event.name", "pulse_event");
        distinctIdField = c.getString("posthog.distinct.id.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("event", eventName);
            // identity gets the configured field, null when unset, and "anonymous" as its last
            // argument.
            e.put("distinct_id", identity(r, p, distinctIdField, "anonymous"));
            e.put("properties", p);
            // ISO text from the inherited iso helper, derived from the record's millisecond
            // timestamp.
            e.put("timestamp", iso(r.timestamp()));
            events.add(e);
        }
        send(postJson(endpoint, Map.of("api_key", apiKey, "batch", events)));
    }
}
