/*
 * Maps each batch to one POST of person events for the Customer.io batch endpoint, authenticating
 * with HTTP basic auth built from the site id and API key.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as person events to the Customer.io Track API v2 batch endpoint. */
public class CustomerIoSinkConnector extends HttpBatchSinkConnector {

    private String auth;
    private String endpoint;
    private String eventName;
    private String idField;

    public CustomerIoSinkConnector() { super("customerio.batch.max", 100, "customerio.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        // Built once at configure time and attached to every request in sendBatch.
        auth = basicAuth(c.require("customerio.site.id"), c.require("customerio.api.key"));
        endpoint = c.getString("customerio.endpoint", "https://track.customer.io/api/v2/batch");
        eventName = c.getString("customerio.event.name", "pulse_event");
        idField = c.getString("customerio.id.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("type", "person");
            // identity receives the configured id field, null when unset, and "anonymous" as its
            // last argument.
            e.put("identifiers", Map.of("id", identity(r, p, idField, "anonymous")));
            e.put("action", "event");
            e.put("name", eventName);
            // The whole record payload becomes the event's attributes.
            e.put("attributes", p);
            // Record timestamps are milliseconds; integer division gives whole seconds, e.g.
            // 12345678 becomes 12345.
            e.put("timestamp", r.timestamp() / 1000);
            items.add(e);
        }
        send(postJson(endpoint, Map.of("batch", items)).header("Authorization", auth));
    }
}
