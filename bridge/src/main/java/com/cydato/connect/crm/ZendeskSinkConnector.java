/*
 * Turns each batch of records into one create_many request. configure builds the endpoint URL and
 * a Basic header from the email plus a /token suffix and the API token. sendBatch makes one ticket
 * per record, taking the subject from the configured payload field when it has a value and the
 * fixed subject otherwise. Each ticket's comment body is the payload written as JSON.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Opens Zendesk tickets from records through the tickets/create_many endpoint. */
public class ZendeskSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String auth;
    private String subject;
    private String subjectField;

    public ZendeskSinkConnector() { super("zendesk.batch.max", 100, "zendesk.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        url = stripSlash(c.require("zendesk.url")) + "/api/v2/tickets/create_many.json";
        auth = basicAuth(c.require("zendesk.email") + "/token", c.require("zendesk.token"));
        subject = c.getString("zendesk.subject", "Pulse event");
        subjectField = c.getString("zendesk.subject.field");
        // This runs after the base class has read zendesk.batch.max, so any larger setting is cut
        // to 100; a setting of 250 gives batches of 100.
        batchMax = Math.min(batchMax, 100);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> tickets = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            String title = field(p, subjectField);
            tickets.add(Map.of("subject", title != null ? title : subject,
                    "comment", Map.of("body", MAPPER.writeValueAsString(p))));
        }
        send(postJson(url, Map.of("tickets", tickets)).header("Authorization", auth));
    }
}
