/*
 * Maps each batch to one POST of a bare JSON array of events for Mixpanel's import endpoint, with
 * the project token both inside each event and as the basic-auth username.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as events to Mixpanel's import API. */
public class MixpanelSinkConnector extends HttpBatchSinkConnector {

    private String token;
    private String endpoint;
    private String eventName;
    private String distinctIdField;

    public MixpanelSinkConnector() { super("mixpanel.batch.max", 100, "mixpanel.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        token = c.require("mixpanel.token");
        endpoint = c.getString("mixpanel.endpoint", "https://api.mixpanel.com/import");
        eventName = c.getString("mixpanel.event.name", "pulse_event");
        distinctIdField = c.getString("mixpanel.distinct.id.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            // Copy of the payload, so the added keys leave p untouched; payload keys named token,
            // time, distinct_id or $insert_id are overwritten.
            Map<String, Object> props = new LinkedHashMap<>(p);
            props.put("token", token);
            // Sent in milliseconds, as the record carries it.
            props.put("time", r.timestamp());
            props.put("distinct_id", identity(r, p, distinctIdField, "anonymous"));
            // Topic-partition-offset, e.g. clicks-0-77, so a re-sent record repeats the same id.
            props.put("$insert_id", r.topic() + "-" + r.partition() + "-" + r.offset());
            events.add(Map.of("event", eventName, "properties", props));
        }
        // Token as username with an empty password.
        send(postJson(endpoint, events).header("Authorization", basicAuth(token, "")));
    }
}
