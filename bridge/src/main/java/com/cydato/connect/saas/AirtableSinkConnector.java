/*
 * Sends each batch to one Airtable table as a single create-records request, each record's payload
 * becoming its fields, with bearer-token authentication.
 */
package com.cydato.connect.saas;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Creates Airtable records from records' payloads (at most 10 per request, as the API allows). */
public class AirtableSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;

    public AirtableSinkConnector() { super("airtable.batch.max", 10, "airtable.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        token = c.require("airtable.token");
        url = stripSlash(c.getString("airtable.url", "https://api.airtable.com")) + "/v0/"
                + urlEncode(c.require("airtable.base.id")) + "/" + urlEncode(c.require("airtable.table")).replace("+", "%20");
        // The batch limit is capped at 10 whatever the configuration says, so a configured 25
        // still sends 10 per request.
        batchMax = Math.min(batchMax, 10);
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> records = new ArrayList<>();
        for (SinkRecord r : batch) records.add(Map.of("fields", payload(r)));
        // typecast asks Airtable to convert the payload values to the table's field types.
        send(postJson(url, Map.of("records", records, "typecast", true)).header("Authorization", "Bearer " + token));
    }
}
