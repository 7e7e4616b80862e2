/*
 * Posts each record as its own Intercom event, named by configuration. The payload goes into
 * metadata, the user id comes from identity with the configured field and an "anonymous" fallback,
 * and the API version is sent as a header on every request.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Submits one Intercom data event per record. */
public class IntercomSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;
    private String version;
    private String eventName;
    private String userIdField;

    public IntercomSinkConnector() { super("intercom.batch.max", 100, "intercom.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        token = c.require("intercom.token");
        url = stripSlash(c.getString("intercom.url", "https://api.intercom.io")) + "/events";
        version = c.getString("intercom.version", "2.11");
        eventName = c.getString("intercom.event.name", "pulse_event");
        userIdField = c.getString("intercom.user.id.field", "user_id");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("event_name", eventName);
            // Integer division turns the record's milliseconds into whole seconds; for example,
            // 1234567 becomes 1234.
            e.put("created_at", r.timestamp() / 1000);
            e.put("user_id", identity(r, p, userIdField, "anonymous"));
            e.put("metadata", p);
            // One request per record, so a batch of N records makes N calls.
            send(postJson(url, e).header("Authorization", "Bearer " + token).header("Intercom-Version", version));
        }
    }
}
