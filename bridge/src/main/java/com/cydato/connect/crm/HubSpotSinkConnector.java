/*
 * Sends a whole batch as one HubSpot batch-create request for the configured object type, which
 * defaults to contacts. Each record becomes an inputs entry whose properties are the payload's
 * non-null values turned into strings.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Creates HubSpot CRM objects from records through the v3 batch-create endpoint. */
public class HubSpotSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;

    public HubSpotSinkConnector() { super("hubspot.batch.max", 100, "hubspot.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        token = c.require("hubspot.token");
        url = stripSlash(c.getString("hubspot.url", "https://api.hubapi.com"))
                + "/crm/v3/objects/" + urlEncode(c.getString("hubspot.object", "contacts")) + "/batch/create";
        // The batch size is capped at 100, whatever value is configured.
        batchMax = Math.min(batchMax, 100);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> inputs = new ArrayList<>();
        for (SinkRecord r : batch) {
            Map<String, Object> props = new LinkedHashMap<>();
            // Null values are dropped, and non-string values are turned into strings; for example,
            // 42 becomes "42".
            payload(r).forEach((k, v) -> { if (v != null) props.put(k, v instanceof String ? v : v.toString()); });
            inputs.add(Map.of("properties", props));
        }
        send(postJson(url, Map.of("inputs", inputs)).header("Authorization", "Bearer " + token));
    }
}
