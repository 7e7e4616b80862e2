/*
 * Creates one ClickUp task per record by posting the records of a batch one by one. The task name
 * comes from the configured payload field, or from the default name when that field yields null,
 * and the whole payload goes into the description as JSON text.
 */
package com.cydato.connect.saas;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.List;
import java.util.Map;

/** Creates one ClickUp task per record in the configured list. */
public class ClickUpSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;
    private String nameField;
    private String defaultName;

    public ClickUpSinkConnector() { super("clickup.batch.max", 50, "clickup.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        token = c.require("clickup.token");
        url = stripSlash(c.getString("clickup.url", "https://api.clickup.com")) + "/api/v2/list/"
                + urlEncode(c.require("clickup.list.id")) + "/task";
        nameField = c.getString("clickup.name.field");
        defaultName = c.getString("clickup.task.name", "Pulse event");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // Each record is its own request, so when one send throws, the tasks posted before it in
        // the batch have already been sent.
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            String name = field(p, nameField);
            send(postJson(url, Map.of("name", name != null ? name : defaultName,
                    "description", MAPPER.writeValueAsString(p))).header("Authorization", token));
        }
    }
}
