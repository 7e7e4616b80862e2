/*
 * Maps each batch to one POST of track calls on Segment's batch endpoint, authenticating with
 * basic auth whose username is the write key.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as track calls to Segment's HTTP tracking API batch endpoint. */
public class SegmentSinkConnector extends HttpBatchSinkConnector {

    private String auth;
    private String endpoint;
    private String eventName;
    private String userIdField;

    public SegmentSinkConnector() { super("segment.batch.max", 100, "segment.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        // Write key as username with an empty password; encoded once and reused for every request.
        auth = basicAuth(c.require("segment.write.key"), "");
        endpoint = c.getString("segment.endpoint", "https://api.segment.io/v1/batch");
        eventName = c.getString("segment.event.name", "pulse_event");
        userIdField = c.getString("segment.user.id.field");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("type", "track");
            e.put("event", eventName);
            // Passing null as the last argument lets a record without an id reach the anonymous
            // branch.
            String userId = identity(r, p, userIdField, null);
            if (userId != null) e.put("userId", userId);
            else e.put("anonymousId", r.topic() + "-" + r.partition() + "-" + r.offset());
            e.put("properties", p);
            // ISO text from the inherited iso helper, derived from the record's millisecond
            // timestamp.
            e.put("timestamp", iso(r.timestamp()));
            items.add(e);
        }
        send(postJson(endpoint, Map.of("batch", items)).header("Authorization", auth));
    }
}
