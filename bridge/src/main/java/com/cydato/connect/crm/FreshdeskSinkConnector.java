/*
 * Posts each record of a batch as its own Freshdesk ticket, one request at a time. The requester
 * email and the subject come from the record's payload field when one is configured and present,
 * and otherwise from the fixed setting; the description is the whole payload as JSON. configure
 * must run before sendBatch, which reads the fields it sets.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Opens one Freshdesk ticket per record through the Freshdesk API v2. */
public class FreshdeskSinkConnector extends HttpBatchSinkConnector {

    private String ticketsUrl;
    private String auth;
    private String email;
    private String emailField;
    private String subject;
    private String subjectField;
    private int priority;
    private int status;

    /**
     * Gives the base class the keys freshdesk.batch.max and freshdesk.retry.max, with defaults of
     * 50 and 4.
     */
    public FreshdeskSinkConnector() { super("freshdesk.batch.max", 50, "freshdesk.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        ticketsUrl = stripSlash(c.require("freshdesk.url")) + "/api/v2/tickets";
        auth = basicAuth(c.require("freshdesk.api.key"), "X");
        email = c.getString("freshdesk.email");
        emailField = c.getString("freshdesk.email.field");
        // At least one email source is required, because every ticket needs a requester.
        if (email == null && emailField == null) {
            throw new IllegalArgumentException("Freshdesk sink: 'freshdesk.email' or 'freshdesk.email.field' is required");
        }
        subject = c.getString("freshdesk.subject", "Pulse event");
        subjectField = c.getString("freshdesk.subject.field");
        priority = c.getInt("freshdesk.priority", 1);
        status = c.getInt("freshdesk.status", 2);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            // A configured field that is missing from the payload falls back to the fixed email or
            // subject below.
            String requester = field(p, emailField);
            String title = field(p, subjectField);
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("email", requester != null ? requester : email);
            t.put("subject", title != null ? title : subject);
            t.put("description", MAPPER.writeValueAsString(p));
            t.put("priority", priority);
            t.put("status", status);
            // Requests are sent in record order; if one throws, the rest of the batch is not sent
            // by this call.
            send(postJson(ticketsUrl, t).header("Authorization", auth));
        }
    }
}
